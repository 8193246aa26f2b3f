/*
 * Adapts the timeline adapter for pickers by keeping a file cache of timeline collections under
 * the service name picker_timeline. The cache key joins the adapter's own cache UID with the one
 * PickerFolderHelper derives from mMediaTypes. Reading and requesting a write both stop early when
 * the extras disable the file list cache. The full-cache hooks do nothing, and no loading dialog
 * is shown.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.album.picker.PickerUtil;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

public abstract class PickerTimelimeBaseAdapter extends TimelineAdapter {

    public PickerTimelimeBaseAdapter(Activity activity, Handler sceneHandler, int serviceType, int mediaTypes, Bundle extras,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(activity, sceneHandler, serviceType, mediaTypes, extras, collectionManager);
    }

    /**
     * Appending the media-type part lets the key change with mMediaTypes, to the extent the
     * helper's string changes.
     */
    private String getPickerTimeLineCacheUID() {
        return getCacheUID() + PickerFolderHelper.getCacheUID(mMediaTypes);
    }

    @Override
    protected ArrayList<TimelineCollection> onLoadPreloadCache(Context context, AlbumCacher.IFileCacheHeader header) {
        // Returning null here means no preload list is read from disk.
        if (PickerUtil.isDisableFileListCache(mExtras)) {
            Log.d2("PickerTimelimeBaseAdapter", "[onLoadPreloadCache] ignore read file cache.");
            return null;
        }

        String service = "picker_timeline";
        String uid = getPickerTimeLineCacheUID();
        // Uses mContext rather than the context parameter. The read passes 7 and 13, the same
        // values onWritePreloadCache writes with, so read and write must stay in step.
        @SuppressWarnings("unchecked")
        ArrayList<TimelineCollection> list = (ArrayList<TimelineCollection>) AlbumCacher.readCache(mContext, service, uid,
                7, 13, true,
                null);
        if (Constants.DEBUG) Log.d2("PickerTimelimeBaseAdapter", "[", "onLoadPreloadCache", "] service = ", service, ", uid = ", uid,
                ", sizeof(list) = ", list == null ? null : Integer.valueOf(list.size()));

        return list;
    }

    @Override
    protected void onWritePreloadCache(Context context, ArrayList<TimelineCollection> list, int limit) {
        // Uses the same service name and UID as onLoadPreloadCache, so a written list can be read
        // back. This method itself does not check the disable flag.
        String service = "picker_timeline";
        String uid = getPickerTimeLineCacheUID();

        if (Constants.DEBUG) Log.d2("PickerTimelimeBaseAdapter", "[", "onWritePreloadCache", "] service = ", service, ", uid = ", uid,
                ", sizeof(list) = ", list == null ? null : Integer.valueOf(list.size()));
        AlbumCacher.writeCache(mContext, service, uid, list, 7,
                13, getPreloadCacheSize());
    }

    @Override
    protected synchronized boolean requestWriteCache(ArrayList<TimelineCollection> items) {
        if (PickerUtil.isDisableFileListCache(mExtras)) {
            Log.d2("PickerTimelimeBaseAdapter", "[", "requestWriteCache", "] ignore write file cache.");
            return false;
        }
        return super.requestWriteCache(items);
    }

    @Override
    protected void onWriteFullCache(Context context, ArrayList<TimelineCollection> list) {
    }

    @Override
    protected ArrayList<TimelineCollection> onLoadFullCache(Context context) {
        return null;
    }

    @Override
    protected boolean showSceneLoadingDialog() {
        return false;
    }

}
