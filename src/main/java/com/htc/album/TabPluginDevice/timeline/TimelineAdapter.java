/*
 * Supplies the timeline list of collections to the shared collection-list adapter. It creates a
 * TimelineCollectionManager, sorts collections newest first, and reads and writes its lists
 * through AlbumCacher under the "timeline" name and a subclass-supplied UID. A nested listener
 * receives display names as they are retrieved, stores them on the matching collection and posts
 * handler messages, which onMessage routes to a lazily created TimelineNameRetrieveHelper. Extras
 * from the launching code steer loading: one flag picks preload or full cache, and a time decides
 * whether a new preload list is accepted. Before each update it totals media counts across the
 * buffered list, and the background load may build an exported bundle of all timeline media.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.CollectionListBaseAdapter;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CollectionUtils;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class TimelineAdapter extends CollectionListBaseAdapter<TimelineCollection> {

    private static final String TAG = "TimelineAdapter";
    /* package */static final String COLLECTION_TIME = "timeline_collection_time";
    /* package */static final String COLLECTION_IN_PRELOAD = "timeline_collection_in_preload_range";
    /**
     * Passed to every preload-cache read and write and to the existence check, which keeps them on
     * one cache entry apart from the full cache, which uses 6 in that position.
     */
    private static final int CACHE_EXP = 7;
    private static final int CACHE_NUM = 13;
    /**
     * Delay in milliseconds for the coalesced name-refresh message.
     */
    private static final int UPDATE_NAME_NOTIFICATION_DELAY = 100;

    /**
     * A non-static inner class, so it reads the adapter's mList and mAdapterHandler directly. A
     * callback may arrive after the list has changed, so names are applied only after position, id
     * and type are checked again.
     */
    public class TimelineDisplayNameUpdateHandler implements CollectionManager.OnTimelineNameRetrieveListener {

        @Override
        public void onTimelineNameRetrieved(int position, final String id, final String type, final String timelineDisplayName, final String dateName,
                final String locale) {

            // Out-of-range positions are dropped with a log; for example, position 5 with an mList
            // of size 5 fails the position >= size test.
            if ((position < 0) || (mList == null) || (position >= mList.size())) {
                Log.d2(TAG, "[onTimelineNameRetrieved][NG] index = ", position, ", name = ", timelineDisplayName, ", locale = ", locale, ", mList.size() = ",
                        (mList == null) ? null : mList.size());
                return;
            }

            try {
                // The cast assumes list items are GalleryCollection; a ClassCastException or any
                // other error here falls into the catch below and is only logged.
                GalleryCollection childItem = (GalleryCollection) mList.get(position);
                // The id and type must both match the item now at this position, so a name
                // retrieved for a list that was reloaded or reordered is not applied to the wrong
                // item.
                if ((childItem == null)
                        || (id == null) || (type == null)
                        || !id.equals(childItem.getId())
                        || !type.equals(childItem.getType())) {
                    Log.d2(TAG, "[onTimelineNameRetrieved] isNull(collection) = ", childItem == null, ", collectionID = ", id, ", collectionType = ", type,
                            ", collection.getId() = ", (childItem == null) ? null : childItem.getId(),
                            ", collection.getType() = ", (childItem == null) ? null : childItem.getType());

                    return;
                }

                childItem.setDisplayName(timelineDisplayName);
                childItem.setDateDisplayName(dateName);

                // Coalesce repeated name updates into one delayed refresh
                mAdapterHandler.removeMessages(124356);
                mAdapterHandler.sendEmptyMessageDelayed(124356, UPDATE_NAME_NOTIFICATION_DELAY);

            } catch (Exception e) {
                Log.w2(TAG, "[onTimelineNameRetrieved] e = ", e);
            }
        }

        @Override
        public void onTimelineNameRetrieveStart() {
            // Message code 100071, like 100072 from onTimelineNameRetrieveError, is handled by
            // this adapter's onMessage, which passes it to the retrieve helper.
            mAdapterHandler.sendEmptyMessage(100071);
        }

        @Override
        public void onTimelineNameRetrieveComplete() {
            // Rewrites the cache once retrieval finishes, so the names and dates stored on items
            // by onTimelineNameRetrieved are saved too.
            requestWriteCache();
            Log.d2(TAG, "[onTimelineNameRetrieveComplete] write cache again to save location info");
        }

        @Override
        public void onTimelineNameRetrieveError() {
            mAdapterHandler.sendEmptyMessage(100072);
        }

    }

    /**
     * Created on the first 100071 or 100072 message and then kept; onUnloadData releases it but
     * keeps the reference, so later messages reuse the same instance.
     */
    private TimelineNameRetrieveHelper mTimelineNameRetrieveHelper = null;

    /**
     * Holds the result of the last requestPreloadCache call. It starts true, so requestFullCache
     * answers false until preload has been asked about.
     */
    private boolean mRequestPreLoad = true;
    /**
     * Handed to the collection manager in onBindCollectionMgr; the manager gets whatever value
     * this holds at bind time.
     */
    protected TimelineDisplayNameUpdateHandler mNameUpdateListener = null;
    /**
     * Set only in onLoadCollectionListInBackground, and keeps its last value when a later load
     * skips building it.
     */
    private Bundle mTimelineMediaExportedBundle = null;
    private Activity mActivity = null;
    // Media counts summed over all collections, used for sharing
    protected int mLocalImageCount = -1;
    protected int mLocalVideoCount = -1;
    protected int mCloudImageCount = -1;
    protected int mCloudVideoCount = -1;
    protected int mDrmImageCount = -1;
    protected int mDrmVideoCount = -1;

    public TimelineAdapter(Activity activity, Handler sceneHandler, int serviceType, int mediaTypes, Bundle extras, CollectionManager<? extends AlbumCollection> collectionManager) {
        super(activity, sceneHandler, serviceType, mediaTypes, extras, collectionManager);

        mActivity = activity;

    }

    @Override
    public void onBindCollectionMgr() {
        super.onBindCollectionMgr();

        if (mCollectionManager != null) {
            // The listener is set for any manager type, while the cover and sub-collection flags
            // below apply only to a TimelineCollectionManager.
            mCollectionManager.setTimelineNameRetrieveListener(mNameUpdateListener);
        }
        if ((mCollectionManager != null) && (mCollectionManager instanceof TimelineCollectionManager)) {
            TimelineCollectionManager mgr = (TimelineCollectionManager) mCollectionManager;
            mgr.setIsReturnCoverList(isReturnCoverList());
            mgr.setIsReturnSubCollectionList(isReturnSubCollectionList());
        }
    }

    /**
     * Exactly one of this and isReturnSubCollectionList is true: level 3 asks for sub-collections,
     * and every other level asks for covers.
     */
    private boolean isReturnCoverList() {
        return (3 != getLevel());
    }

    private boolean isReturnSubCollectionList() {
        return (3 == getLevel());
    }

    @Override
    public ArrayList<TimelineCollection> onNewCollectionList() {
        return new ArrayList<TimelineCollection>();
    }

    @Override
    protected CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context, Bundle bundle) {
        return new TimelineCollectionManager(context);
    }

    @Override
    public boolean onMessage(Message msg) {
        // Returns true for the two retrieval codes handled here; any other code returns whatever
        // super.onMessage returns.
        boolean retVal = true;
        switch (msg.what) {
            case 100071:
            case 100072:
                if (null == mTimelineNameRetrieveHelper) {
                    mTimelineNameRetrieveHelper = new TimelineNameRetrieveHelper();
                }
                mTimelineNameRetrieveHelper.handleMessage(msg, mContext);
                break;
            default:
                retVal = super.onMessage(msg);
                break;
        }
        return retVal;
    }

    @Override
    public void onUnloadData() {
        // The null check covers the case where no retrieval message ever arrived and the helper
        // was never created.
        if (mTimelineNameRetrieveHelper != null) {
            mTimelineNameRetrieveHelper.release();
        }

        super.onUnloadData();
    }

    public int getPositionForTime(long time) {
        return getPositionForTime(mList, time);
    }

    /**
     * Relies on the list being newest first, as sortCollections produces, and returns the last
     * index whose time is not older than the given time. With times 50, 40, 30, 20 and time 35,
     * indexes 0 and 1 pass and 30 stops the scan, giving 1. Time 60 stops at index 0 and gives -1,
     * as do a null list and a non-positive time.
     */
    private int getPositionForTime(ArrayList<TimelineCollection> list, long time) {
        int index = -1;
        if ((list == null) || (time <= 0)) {
            return index;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
            boolean hasException = false;
            TimelineCollection group = null;

            try {
                group = list.get(i);
            } catch (Exception e) {
                hasException = true;
                Log.w(TAG, "[HTCAlbum][TimelineAdapter][getPositionForTime] " + e);
            }

            // A failed get discards any index found so far and reports -1.
            if (hasException) {
                index = -1;
                break;
            }

            // Null entries are skipped; they neither end the scan nor change the index.
            if (group != null) {
                if (time > group.getTime()) {
                    break;
                } else {
                    index = i;
                }
            }
        }
        return index;
    }

    @Override
    protected int getPreloadCacheSize() {
        // Also bounds allowPreloadCacheUpdate, which accepts only indexes 0 to 6 for this size.
        return 8;
    }

    @Override
    protected ArrayList<TimelineCollection> onLoadPreloadCache(Context context, AlbumCacher.IFileCacheHeader iFileCacheHeader) {
        // The preload read passes CACHE_EXP and the caller's header, while onLoadFullCache passes
        // 6 in that position and no header; both share the "timeline" name, getCacheUID() and
        // CACHE_NUM.
        @SuppressWarnings("unchecked")
        ArrayList<TimelineCollection> resultList = (ArrayList<TimelineCollection>) AlbumCacher.readCache(mContext, "timeline", getCacheUID(), CACHE_EXP, CACHE_NUM, true,
                iFileCacheHeader);
        if (Constants.DEBUG) Log.d2(TAG, "[TimelineAdapter][onLoadPreloadCache] sizeof(resultList) = ", (resultList == null) ? null : resultList.size());

        return resultList;
    }

    @Override
    protected ArrayList<TimelineCollection> onLoadFullCache(Context context) {
        @SuppressWarnings("unchecked")
        ArrayList<TimelineCollection> resultList = (ArrayList<TimelineCollection>) AlbumCacher
                .readCache(mContext, "timeline", getCacheUID(), 6, CACHE_NUM, true, null);
        if (Constants.DEBUG) Log.d2(TAG, "[TimelineAdapter][onLoadFullCache] sizeof(resultList) = ", (resultList != null) ? resultList.size() : null);

        return resultList;
    }

    @Override
    protected void onWritePreloadCache(Context context, ArrayList<TimelineCollection> list, int numToCache) {
        if (Constants.DEBUG) Log.d2(TAG, "[TimelineAdapter][onWritePreloadCache] sizeof(list) = ", (list == null) ? null : list.size(), ", limit = ", numToCache);

        // Uses CACHE_EXP, so onLoadPreloadCache and the existence check in showSceneLoadingDialog
        // find this entry; numToCache is passed along as the limit that is logged above.
        AlbumCacher.writeCache(mContext, "timeline", getCacheUID(), list, CACHE_EXP, CACHE_NUM, numToCache);
    }

    @Override
    protected void onWriteFullCache(Context context, ArrayList<TimelineCollection> list) {
        if (Constants.DEBUG) Log.d2(TAG, "[TimelineAdapter][onWriteFullCache] sizeof(list) = ", (list == null) ? null : list.size());

        // Uses 6, like onLoadFullCache, so full-cache reads and writes go to the same entry, apart
        // from the preload one.
        AlbumCacher.writeCache(mContext, "timeline", getCacheUID(), list, 6, CACHE_NUM);
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        // This method and onNotifyUpdateComplete both post the focus update, so a refresh through
        // either path triggers it.
        postFocusSelectionUpdate();
    }

    @Override
    public void onNotifyUpdateComplete() {
        super.onNotifyUpdateComplete();

        postFocusSelectionUpdate();

    }

    private void postFocusSelectionUpdate() {
        // Message 5038 is posted only when the last load came from the preload cache, the full
        // cache or the latest data; any other state posts nothing.
        SceneAdapter.RETRIEVER_MODE nLoadState = getLastLoadState();
        if ((nLoadState == SceneAdapter.RETRIEVER_MODE.CACHE) ||
                (nLoadState == SceneAdapter.RETRIEVER_MODE.FULLCACHE) ||
                (nLoadState == SceneAdapter.RETRIEVER_MODE.LATEST)) {
            onPostMessage(5038, null, 0);
        } // else do nothing
    }

    @Override
    protected boolean requestPreloadCache() {
        // The in-preload flag defaults to true and is removed from extras after it is read, so it
        // affects only one load, and later loads fall back to preload.
        boolean requestPreload = true;
        if (mExtras != null) {
            requestPreload = mExtras.getBoolean(COLLECTION_IN_PRELOAD, true);
            mExtras.remove(COLLECTION_IN_PRELOAD);
        }

        mRequestPreLoad = requestPreload;

        return requestPreload;
    }

    @Override
    protected boolean requestFullCache() {

        // The inverse of the last requestPreloadCache answer, so it is only meaningful after
        // requestPreloadCache has run for the same load.
        return !mRequestPreLoad;
    }

    @Override
    protected boolean allowPreloadCacheUpdate(ArrayList<TimelineCollection> newList) {
        boolean result = true;
        if (mExtras != null) {
            // With no positive selection time, any new list is accepted.
            long time = mExtras.getLong(COLLECTION_TIME, 0);
            if (time > 0) {
                int index = getPositionForTime(newList, time);

                // The selected item must sit in the first seven slots. With a preload size of 8,
                // index 6 passes, while index 7 or a time that is not found (-1) rejects the
                // update.
                if ((index > -1) && (index < (getPreloadCacheSize() - 1))) {
                    result = true;
                } else {
                    if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][TimelineAdapter][allowPreloadCacheUpdate] skip index: " + index);
                    result = false;
                }
            } // else do nothing
        } // else do nothing

        return result;
    }


    @Override
    protected boolean showSceneLoadingDialog() {
        // A loading dialog is shown only when no list is buffered yet and no preload cache file
        // exists for this UID.
        if (mBufferList == null) {
            if (!AlbumCacher.isFileCacheExist(mContext, "timeline", getCacheUID(), CACHE_EXP)) {
                return true;
            } // else do nothing
        } // else do nothing

        return false;
    }

    @Override
    protected ArrayList<TimelineCollection> sortCollections(HashMap<String, TimelineCollection> collectionsPool) {
        ArrayList<TimelineCollection> finalList = new ArrayList<TimelineCollection>(collectionsPool.values());
        // Sorts newest first by time, the order getPositionForTime depends on. The pool's keys are
        // dropped, so each stored value becomes one entry.
        java.util.Collections.sort(finalList, CollectionUtils.getComparatorByTimeDesc());
        return finalList;
    }

    @Override
    protected boolean isSatisfyPartialLoadCondition(ArrayList<TimelineCollection> newList) {

        // Returns true in every case; the checks below only gather values for the debug log.
        if( (mExtras != null) && (newList != null) && (newList.size() > 0) ){
            long selectionTime = mExtras.getLong(TimelineAdapter.COLLECTION_TIME, Long.MIN_VALUE);
            final TimelineCollection lastItem = newList.get(newList.size() - 1);
            if( (selectionTime > 0) && (lastItem != null) ){
                final long latestTimeInList = lastItem.getTime();
                if (Constants.DEBUG) {
                    Log.d2(TAG, "[TimelineAdapter][restoreVisibleFocusItem][PartialLoadFlow] Skip Update List selectionTime = ",selectionTime, ", latestTimeInList = ", latestTimeInList, ", name = ", ((GalleryCollection)lastItem).getDisplayName(), ", size = ", newList.size());
                }
            }
        }

        return true;
    }


    @Override
    protected void onLoadCollectionListInBackground(Bundle extras, Bundle miscData) {
        if(mActivity != null){
            // The exported bundle is built only when the share introduction should be shown and
            // checkShareIntroductionExist accepts the introduction intent; otherwise the field
            // keeps its earlier value.
            boolean isshown = ShoeboxHelper.isShowShareIntroduction(mActivity);
            boolean canDoShare = false;
            if(isshown){
                final Intent intent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
                canDoShare = ShoeboxHelper.checkShareIntroductionExist(mActivity, intent);
            }
            if( canDoShare && isshown ){
                // Built from the activity with the same string for all three identifying
                // arguments, then turned into a bundle through this adapter's collection manager.
                GalleryCollection mTimelineMediaCollection = (GalleryCollection)CollectionMaker.makeCollection(mActivity, 1, 
                        "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS");
                if(mTimelineMediaCollection != null){
                    mTimelineMediaExportedBundle = mTimelineMediaCollection.getExportedBundle(getCollectionManager());
                }
                else{
                    Log.d(TAG, "[TimelineAdapter][onLoadCollectionListInBackground] mTimelineMediaCollection is null");
                }
            }
        }
        else{
            Log.d(TAG, "[TimelineAdapter][onLoadCollectionListInBackground] mActivity is null");
        } 
        // The base load runs whether the bundle step succeeded, failed or was skipped.
        super.onLoadCollectionListInBackground(extras, miscData);
    }


    public Bundle getTimelineMediaExportedBundle() {
        return mTimelineMediaExportedBundle;
    }

    @Override
    protected void onPreNotifyUpdate() {
        // Totals are built in locals and assigned together at the end, so the fields change only
        // after the whole buffered list is summed. For two collections with 3 and 4 local images,
        // mLocalImageCount becomes 7.
        int localImageCount = 0;
        int localVideoCount = 0;
        int cloundImageCount = 0;
        int cloundVideoCount = 0;
        int drmImageCount = 0;
        int drmVideoCount = 0;
        
        for(TimelineCollection collection : mBufferList){
            localImageCount += collection.getLocalImageCount();
            localVideoCount += collection.getLocalVideoCount();
            cloundImageCount += collection.getCloudImageCount();
            cloundVideoCount += collection.getCloudVideoCount();
            drmImageCount += collection.getDrmImageCount();
            drmVideoCount += collection.getDrmVideoCount();
        }
        
        mLocalImageCount = localImageCount;
        mLocalVideoCount = localVideoCount;
        mCloudImageCount = cloundImageCount;
        mCloudVideoCount = cloundVideoCount;
        mDrmImageCount = drmImageCount;
        mDrmVideoCount = drmVideoCount;
    }
    
    public int getLocalImageCount(){ return mLocalImageCount;}
    public int getLocalVideoCount(){ return mLocalVideoCount;}
    public int getCloudImageCount(){ return mCloudImageCount;}
    public int getCloudVideoCount(){ return mCloudVideoCount;}
    public int getDrmImageCount(){ return mDrmImageCount;}
    public int getDrmVideoCount(){ return mDrmVideoCount;}
    
    /**
     * Key that separates this adapter's cache files; every cache read, write and existence check
     * here passes it with the "timeline" name.
     */
    abstract protected String getCacheUID();

}
