/*
 * Loads a media list that excludes zoe items and keeps an array of the loaded media ids. It also
 * records where a chosen startup photo falls in that list. setStartupPhotoID must be called before
 * the background load for getStartupIndex to report a match.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

public class LocalPhotoDMCAdapter extends MediaListAdapter {
    protected int[] mPhotoIDs = null;
    protected int mStartUpPhotoID  = -1;
    protected int mStartUpIndex = -1;

    public LocalPhotoDMCAdapter(Activity context, Handler handler, GalleryCollection inputCollection, boolean enableDataCache) {
        super(context, handler, inputCollection, false, enableDataCache);
        // Replaces any bundle set by the superclass constructor; the exclusion flag goes into the
        // new bundle.
        mDataBundle = new Bundle();
        mDataBundle.putBoolean("key_exclude_zoe", true);
        inputCollection.setSupportedServiceType((1));
    }

    public LocalPhotoDMCAdapter(Activity context, Handler handler, GalleryCollection inputCollection) {
        this(context, handler, inputCollection, false);
    }

    @Override
    public String getIdentity() {
        return "LocalPhotoDMCAdapter";
    }

    public void setStartupPhotoID(int id) {
        mStartUpPhotoID = id;
    }

    public int getStartupIndex() {
        return mStartUpIndex;
    }
    public int[] getPhotoIDs() {
        return mPhotoIDs;
    }

    @Override
    protected Integer onLoadDataInBackground(Integer type) {
        if (null == mDataBundle) {
            mDataBundle = new Bundle();
        }

        // Both queries are narrowed to non-zoe items before the superclass runs the load.
        mDataBundle.putString("key_custom_image_where", AlbumObjectManager.SQL_IMAGE_WHERE_NO_ZOE);
        mDataBundle.putString("key_custom_video_where", AlbumObjectManager.SQL_VIDEO_WHERE_NO_ZOE_V2 );
        Integer ret = super.onLoadDataInBackground(type);
        ImageManager.IImageList il = mCollection.getTempImageList();
        if (il != null) {
            final int total = il.getCount();
            final int[] item = new int[total];
            // Ids are narrowed from the media id to int. If the startup id appears more than once,
            // the last match wins. If it never appears, mStartUpIndex keeps its earlier value, -1
            // at first.
            for (int i = 0; i < total; i++) {
                GalleryMedia media = il.getMediaAt(i);
                item[i] = (int)media.Id();
                if((mStartUpPhotoID != -1) && (item[i] == mStartUpPhotoID ))
                    mStartUpIndex = i;
            }
            mPhotoIDs = item;
        }

        return ret;
    }

}
