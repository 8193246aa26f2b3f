/*
 * Adapter for the list of local albums. It reads and writes a preload cache and a full cache under
 * the same name pair, taking out a separator entry before writing. Sorting puts the manager's
 * virtual albums first, in the manager's order, followed by all other albums by name ascending.
 * Removing an item also drops a separator left at the top or bottom of the list. onPreNotifyUpdate
 * sums media counts across the buffered list, and when a customization flag is on, the background
 * load also prepares an exported bundle for an all-media collection.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CollectionUtils;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

public class AdapterLocalFolder extends CollectionListBaseAdapter<AlbumCollection> {

    protected ISceneDisplayControl mSceneControl = null;
    /**
     * Null until the background load exports the all-media collection; set only when the
     * customization, activity and introduction checks all pass.
     */
    private Bundle mMediaExportedBundle = null;
    private Activity mActivity = null;
    /**
     * These three counts are -1 until onPreNotifyUpdate first runs; after that they hold sums
     * taken from mBufferList.
     */
    private int mSharableImageCount = -1;
    private int mSharableVideoCount = -1;
    private int mDrmContentCount = -1;

    public AdapterLocalFolder(Activity activity, Handler handler, int collectionType,
            int filter, Bundle externalParams,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(activity, handler, collectionType, filter, externalParams, collectionManager);
        mActivity = activity;
    }

    @Override
    public void setSceneDisplayControl(ISceneDisplayControl sceneCtrl) {
        mSceneControl = sceneCtrl;
    }

    @Override
    public String getIdentity() {
        return "AdapterLocalFolder";
    }

    @Override
    protected ArrayList<AlbumCollection> onLoadPreloadCache(Context context,
            AlbumCacher.IFileCacheHeader header) {
        // The preload read passes the file header and the same arguments as onWritePreloadCache;
        // the full-cache pair uses 6 in place of 7. The raw cast means the element type is not
        // checked here.
        return (ArrayList) AlbumCacher.readCache(context,
                "local",
                "local",
                7,
                13,
                true,
                header);
    }

    @Override
    protected ArrayList<AlbumCollection> onLoadFullCache(Context context) {
        // The full-cache read passes no header, unlike the preload read.
        return (ArrayList) AlbumCacher.readCache(context,
                "local",
                "local",
                6,
                13,
                true,
                null);
    }

    @Override
    protected void onWritePreloadCache(Context context, ArrayList<AlbumCollection> outputList, final int cacheCount) {
        if (null != outputList) {
            // remove the SeparatorCollection, and then cache data
            removeSeparatorFromList(outputList);

            // cache even if the list is empty
            AlbumCacher.writeCache(context, "local",
                    "local",
                    outputList,
                    7,
                    13,
                    cacheCount);
            // debug log
            Log.d2("AdapterLocalFolder", "[onWritePreloadCache] size = ",
                    (outputList== null)? null : outputList.size());
        }
    }

    @Override
    protected void onWriteFullCache(Context context, ArrayList<AlbumCollection> outputList) {
        if (null != outputList) {
            // remove the SeparatorCollection, and then cache data
            removeSeparatorFromList(outputList);

            // cache even if the list is empty
            AlbumCacher.writeCache(context, "local",
                    "local",
                    outputList,
                    6,
                    13);
            // debug log
            Log.d2("AdapterLocalFolder", "[onWriteFullCache] size = ",
                    (outputList == null)? null : outputList.size());
        }
    }

    /**
     * Scans for the first AlbumSeparatorCollection and removes it by object reference, so a list
     * with two separators keeps the second. Example: [A, sep, B] becomes [A, B].
     */
    protected void removeSeparatorFromList(ArrayList<AlbumCollection> outputList) {
        if(null != outputList) {
            AlbumCollection itemRemove = null;
            for (AlbumCollection albumC : outputList) {
                if (albumC instanceof AlbumSeparatorCollection) {
                    itemRemove = albumC;
                    break;
                }
            }

            if (null != itemRemove) {
                outputList.remove(itemRemove);
            }
        }
    }

    @Override
    public int getLevel() {
        return 7;
    }

    @Override
    public void removeItem(int pos) {
        super.removeItem(pos);
        // Runs after the base removal so a separator is not left at an edge. Example: [A, sep, B]
        // minus A gives [sep, B], and the top check then leaves [B]. For [A, sep] minus A, the top
        // check empties the list and the size guard in the last check skips it.
        removeSeparatorIfTop();
        removeSeparatorIfLast();
    }

    @Override
    public void removeItem(String targetCollectionType, String targetID) {
        super.removeItem(targetCollectionType, targetID);
        removeSeparatorIfTop();
        removeSeparatorIfLast();
    }
    
    private void removeSeparatorIfTop() {
        // On an empty mList, get(0) throws; the catch logs the exception and leaves the list as it
        // is.
        try {
            AlbumCollection firstOne = mList.get(0);
            if (firstOne.isSeparator()) {
                mList.remove(0);
            }
        } catch (Exception e) {
            Log.w2("AdapterLocalFolder", "[removeSeparatorIfTop] e, ", e);
        }            
    }
    
    private void removeSeparatorIfLast() {
        try {
            int size = mList.size();
            // The size guard avoids index -1 on an empty list.
            if (size > 0) {
                int lastIndex = size - 1;
                AlbumCollection lastOne = mList.get(lastIndex);
                if (lastOne.isSeparator()) {
                   mList.remove(lastIndex);
                }
            }            
        } catch (Exception e) {
            Log.w2("AdapterLocalFolder", "[removeSeparatorIfLast] e, ", e);
        }
    }

    @Override
    public ArrayList<AlbumCollection> onNewCollectionList() {
        return new ArrayList<AlbumCollection>();
    }

    @Override
    protected ArrayList<AlbumCollection> sortCollections(HashMap<String, AlbumCollection> all) {
        // A null manager or a null order array skips the first stage, so every album is then
        // sorted by name.
        String[] collectionIDs = (null == mCollectionManager)? null : mCollectionManager.getVirtualAlbumsOrder();

        // Sort rule:
        // A. system albums: by predefined collectionIDs order
        // B. regular albums, by name ASC
        ArrayList<AlbumCollection> outputList = new ArrayList<AlbumCollection>(all.size());

        // add system albums, by given ids sequence
        if (null != collectionIDs) {
            for (String collectionId : collectionIDs) {
                // remove() takes each matched album out of the caller's map so it is not added
                // again among the regular albums; ids with no entry are skipped. Example: order
                // [x, y] and map {y, a, b} give y, then a and b by name.
                AlbumCollection album = all.remove(collectionId);
                if (null != album) {
                    outputList.add(album);
                }
            }
        }

        // regular bucket
        ArrayList<AlbumCollection> allRegulars = new ArrayList<AlbumCollection>(all.values());

        // sorted by name ASC
        Collections.sort(allRegulars, CollectionUtils.getComparatorByNameASC());

        // add regular buckets
        outputList.addAll(allRegulars);

        return outputList;
    }

    @Override
    protected void onLoadCollectionListInBackground(Bundle externalParams, Bundle outputParams) {
        // Export the all-media collection when the share introduction is shown
        if (true == CustFeatureItem.enableChinaSenseCustomization()) {
            if (mActivity != null) {
                boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(mActivity);
                boolean bExist = false;
                
                // The introduction intent is checked only when the introduction should be shown,
                // and both conditions must hold to build the collection.
                if (isShowIntroduction) {
                    Intent intent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
                    bExist = ShoeboxHelper.checkShareIntroductionExist(mActivity, intent);
                }

                if (bExist && isShowIntroduction) {
                    // Builds a collection whose type and ids are all "collection_all_media", with
                    // source type 0, and exports it through this adapter's collection manager.
                    GalleryCollection mMediaCollection = CollectionMaker.makeCollection(mActivity,
                            0,
                            "collection_all_media",
                            "collection_all_media",
                            "collection_all_media");
                    if (mMediaCollection != null) {
                        mMediaExportedBundle = mMediaCollection.getExportedBundle(getCollectionManager());
                    }
                    else {
                        Log.d("AdapterLocalFolder","[AdapterLocalFolder][onLoadCollectionListInBackground] mMediaCollection is null");
                    }
                }

            }
            else {
                Log.d("AdapterLocalFolder", "[AdapterLocalFolder][onLoadCollectionListInBackground] mActivity is null");
            }
        }
        // The export work runs before the base background load, in the same background call.
        super.onLoadCollectionListInBackground(externalParams, outputParams);
    }

    /**
     * Returns null until an export has happened.
     */
    public Bundle getMediaExportedBundle() {
        return mMediaExportedBundle;
    }
    
    @Override
    protected void onPreNotifyUpdate() {
        // The counts restart at zero on each call, so the fields reflect only the current
        // mBufferList. The sharable counts add local and cloud, and the DRM count adds images and
        // videos. Example: two albums with 3 and 2 local images and 1 and 0 cloud images give a
        // sharable image count of 6.
        int localImageCount = 0;
        int localVideoCount = 0;
        int cloudImageCount = 0;
        int cloudVideoCount = 0;
        int drmImageCount =0;
        int drmVideoCount = 0;

        for (AlbumCollection collection: mBufferList) {
            localImageCount += collection.getLocalImageCount();
            localVideoCount += collection.getLocalVideoCount();
            cloudImageCount += collection.getCloudImageCount();
            cloudVideoCount += collection.getCloudVideoCount();
            drmImageCount += collection.getDrmImageCount();
            drmVideoCount += collection.getDrmVideoCount();
        }
        
        mSharableImageCount = localImageCount + cloudImageCount;
        mSharableVideoCount = localVideoCount + cloudVideoCount;
        mDrmContentCount = drmImageCount + drmVideoCount;
    }
    
    public int getSharableImageCount() {
        return mSharableImageCount;
    }
    
    public int getSharableVideoCount() {
        return mSharableVideoCount;
    }
    
    public int getDrmContentCount() {
        return mDrmContentCount;
    }

}
