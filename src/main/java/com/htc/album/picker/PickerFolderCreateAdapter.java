/*
 * Folder list adapter for choosing a destination folder. It writes nothing to the preload cache
 * and trims each background list to the filters held in mExtras. Those filters are the album kind,
 * an excluded bucket ID, and an optional rule that regular folders must be on external storage.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.util.ArrayList;

public class PickerFolderCreateAdapter extends PickerFolderAdapter {

    @Override
    public String getIdentity()
    {
        return "PickerFolderCreateAdapter";
    }

    public PickerFolderCreateAdapter(Activity activity, Handler handle, int sc, int mc, Bundle data,CollectionManager<? extends AlbumCollection> mCollectionManager)
    {
        super(activity, handle, sc, mc , data,mCollectionManager);
    }

    /**
     * Left empty so this picker writes nothing to the preload cache.
     */
    @Override
    protected void onWritePreloadCache(Context context, ArrayList<AlbumCollection> members, int snapShotCount) {
        // No pre-fetch for Picker Mode.
    }

    /**
     * Edits members in place. A null or empty list is left unchanged.
     */
    @Override
    public void onBackgroundListReadyNotify(ArrayList<AlbumCollection> members)
    {
        if (members == null) {
            return;
        }

        int count = members.size();
        if (count <= 0)
        {
            return;
        }

        // Get the albums filter.
        String filterBucketID = mExtras.getString("filter_folder_bucketid");
        // getInt returns 0 for a missing key. Only the value 2 keeps just the virtual collections;
        // 0, 1 or any other value keeps just collection_regular_bucket types.
        int albumsFilterVal = mExtras.getInt("KEY_INTEGER_ALBUMS_FILTER");
        boolean onlySelectExternalStorageFolder = mExtras.getBoolean("key_only_select_external_storage_folder", false);
        boolean virtualAlbumsOnly = (albumsFilterVal == 2);
        boolean physicalAlbumOnly = !virtualAlbumsOnly;

        // Matches are collected first and removed afterwards with removeAll, so removal never
        // shifts the indices the loop is walking.
        ArrayList<AlbumCollection> removeList = new ArrayList<AlbumCollection>(count);
        for (int i = 0; i < count; ++i)
        {
            AlbumCollection mm = members.get(i);
            String type = mm.getType();
            String id = mm.getId();

            boolean isLocalFolder = ("collection_regular_bucket".equals(type));
            if ((physicalAlbumOnly && !isLocalFolder)
                || (virtualAlbumsOnly && !mm.isVirtual())
                || (filterBucketID != null && filterBucketID.equals(id))
                || (onlySelectExternalStorageFolder&& isLocalFolder && !isCollectionOnExternalStorage(mm)) )
            {
                removeList.add(mm);
            }
        }

        if (removeList.size() > 0)
        {
            members.removeAll(removeList);
        }
    }

    /**
     * Decides by the cover media's data path. A null collection or null cover counts as not
     * external, so such folders are dropped when the external-only filter is on.
     */
    private boolean isCollectionOnExternalStorage(AlbumCollection mm)
    {
        boolean bRet = false;
        do
        {
            if(null == mm)
            {
                Log.w("PickerFolderCreateAdapter","[isCollectionOnExternalStorage] collection is null");
                break;
            }
            CoverMedia coverMedia = mm.getCover();
            if(null == coverMedia)
            {
                Log.w("PickerFolderCreateAdapter","[isCollectionOnExternalStorage] coverMedia is null");
                break;
            }
            bRet = DeviceStorageManager.isFileOnExternalStorage(coverMedia.getDataPath());
        } while(false);
        return bRet;
    }

}
