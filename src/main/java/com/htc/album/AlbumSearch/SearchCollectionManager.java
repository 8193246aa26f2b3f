/*
 * Runs keyword searches through the media-manager service and turns its asynchronous replies into
 * album collections for one bound listener at the fixed search level. search() connects on demand
 * through Init(), builds a request bundle, and records the request's task ID and start time in
 * mRunningTask under mTaskLocker. MMonSearchResultListener then receives result batches and status
 * changes, and it drops any status whose task ID differs from the running one. Status 2001 starts
 * mCollections as an empty list and status 2003 hands mCollections to notifyUpdate.
 */
package com.htc.album.AlbumSearch;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;

import java.util.ArrayList;

public class SearchCollectionManager extends CollectionManager<AlbumCollection> {
    private static final String LOG_TAG = "SearchCollectionManager";

    /**
     * Level under which every search result is bound and reported; bind() uses it in place of
     * whatever level the caller passes.
     */
    public static int LEVEL_SEARCH = 7;
    /**
     * Value returned by getDataSourceType() and logged by Init().
     */
    public static int SOURCE_TYPE_SEARCH = -1556;

    @Override
    public void bind(int level, OnCollectionListUpdateListener<AlbumCollection> listener) {
        // level ignored, always binds the search level
        super.bind(LEVEL_SEARCH, listener);
    }

    public SearchCollectionManager(Context c) {
        super(c);
    }

    @Override
    protected void Init() {
        // await() needs this lock held and releases it while waiting; taking it before connect()
        // means a signaller that also takes mLocker cannot signal before this thread is waiting.
        mLocker.lock();
        mConnectTimeStart = SystemClock.elapsedRealtime();
        // Both listeners are registered before connect(), so callbacks raised during connection
        // have somewhere to go.
        mMediaManager.setMMServiceStatusListener(new MMServiceStatusListener());
        mMediaManager.setSearchResultListener(new MMonSearchResultListener());
        int result = mMediaManager.connect();
        Log.d2(LOG_TAG, "[SearchFlow][Init] init MediaManager sourceType = ", getDataSourceType(),
                ", mConnectTimeStart = ", mConnectTimeStart, ", result = ", result);
        try {
            // Block until the locker condition is signalled
            mLockerCondition.await();
        } catch (Exception e) {
            // An interrupt or other failure only ends the wait; search() re-checks
            // isMMServiceReady() afterwards and gives up if the service is still not ready.
            Log.d2(LOG_TAG, "[SearchFlow][Init] ex = ", e);
        } finally {
            mLocker.unlock();
        }
    }

    /**
     * Start search
     *
     * @param key    keyword for search
     * @param extras Extra bundle
     */
    public boolean search(String key, Bundle extras) {
        // Returns false for a null or empty key, or when the service is still not ready after one
        // Init() attempt; otherwise it returns true once the request is sent, whatever ticket the
        // service returns.
        Log.d2(LOG_TAG, "[SearchFlow][search][+] searchKeyword = ", key);

        // Validation
        if (null == key || 0 == key.length()) {
            return false;
        }

        // Init() blocks the calling thread until mLockerCondition is signalled.
        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            Log.w2(LOG_TAG, "[SearchFlow][search] MM not ready.");
            return false;
        }

        Bundle retBundle = null;
        // The request is built on a copy, so the removals and additions below leave the caller's
        // bundle unchanged.
        if (null != extras) {
            retBundle = new Bundle(extras);
        } else {
            retBundle = new Bundle();
        }

        retBundle.remove("collection_info");
        retBundle.remove("collection_data");

        // The dirty flag is read and cleared together, so only the first search after the manager
        // is marked dirty asks for a forced reload.
        boolean isForceReload = mIsDirty;
        mIsDirty = false;
        retBundle.putBoolean("key_boolean_force_reload", isForceReload);

        // Check preference if to enable access cloud
        boolean bIsAccessCloud = GallerySettingsHelper.isAutoRetrieveEnabled(mContext);
        retBundle.putBoolean("key_boolean_allow_network_access", bIsAccessCloud);
        retBundle.putInt("key_search_partial_update_size", 1000);

        // don't retrieve cloud media object titles
        retBundle.putBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false);

        // onSearchStatusChanged takes the same lock, so a status for the new task ID cannot be
        // handled until mRunningTask holds both the ID and the start time.
        synchronized (mTaskLocker) {
            mRunningTask.mNeedPartialLoad = CustFeatureItem.enableCollectionListPartialLoad();
            mRunningTask.mGroupingTimeStart = SystemClock.elapsedRealtime();

            // The task ID is made locally and placed in the bundle before search(), so callbacks
            // can be matched against mRunningTask.mTaskID; the ticket that search() returns is
            // only logged.
            mRunningTask.mTaskID = mMediaManager.genTaskId(null);
            retBundle.putInt("key_int_task_id", mRunningTask.mTaskID);
            mRunningTask.mExtras = retBundle;

            int ticketID = mMediaManager.search(key, retBundle);

            Log.d2(LOG_TAG, "[SearchFlow][search][-] mTaskID = ", mRunningTask.mTaskID, ", retTaskID = ", ticketID, ", groupingStart = ",
                    mRunningTask.mGroupingTimeStart, ", extras = ", (retBundle == null) ? null : retBundle.toString());
        }
        return true;
    }

    @Override
    protected AlbumCollection doCreateCollection(Context context, Collection collection) {
        return CollectionMaker.makeCollection(context, collection);
    }

    @Override
    protected int getDataSourceType() {
        return SOURCE_TYPE_SEARCH;
    }

    /**
     * Result batches are passed to the inherited onCollectionListUpdate under LEVEL_SEARCH; status
     * changes are handled here.
     */
    public class MMonSearchResultListener extends MMCollectiionChangedListener implements MediaManager.onSearchResultListener {
        @Override
        public void onSearchResult(int ticketID, ArrayList<Collection> arrayList, int mode, Bundle extra) {
            super.onCollectionListUpdate(ticketID, arrayList, mode, LEVEL_SEARCH, extra);
        }

        @Override
        public void onSearchStatusChanged(int mTaskID, int status, Bundle extras) {
            synchronized (mTaskLocker) {
                Log.d2("SearchFlow", "[SearchFlow][onSearchStatusChanged] taskID = ", mTaskID, ", status = ", status);

                OnCollectionListUpdateListener<AlbumCollection> listener = mListener;
                ArrayList<Collection> mediaObjects;
                // Example: if one search gets task 5 and a second gets task 6, a late 2003 for
                // task 5 matches this branch and is dropped.
                if (mRunningTask.mTaskID != mTaskID) {
                    mediaObjects = null;
                } else if (null == listener) {
                    mediaObjects = null;
                } else if (2003 == status) { // query done
                    mediaObjects = mCollections;

                    notifyUpdate(listener, LEVEL_SEARCH, mediaObjects, 600);
                } else if (2001 == status) {
                    // Starts the task with an empty mCollections, which the 2003 branch later
                    // passes to the listener.
                    mCollections = new ArrayList<Collection>();

                    listener.onUpdateStart();
                } else if (2004 == status) {
                    listener.onUpdateError();
                } else if (2000 == status || 2002 == status || 2005 == status) {
                    String source = "SearchFlow";
                    // Elapsed time since search() recorded mGroupingTimeStart, logged for statuses
                    // that change nothing.
                    long cost = SystemClock.elapsedRealtime() - mRunningTask.mGroupingTimeStart;
                    Log.d2(source, "[ + LOG_TAG +][onSearchStatusChanged][Idle/Searching/Cancel] status = ", status, ", Cost = ", cost);
                } else {
                    String source = "SearchFlow";
                    long cost = SystemClock.elapsedRealtime() - mRunningTask.mGroupingTimeStart;
                    Log.d2(source, "[ + LOG_TAG +][onSearchStatusChanged][UNKNOWN_STATE] status = ", status, ", Cost = ", cost);
                }
            }
        }
    }
}
