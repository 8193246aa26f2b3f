/*
 * Adapter for the tag picker scene. It keeps the base tag loading but turns off both the loading
 * dialog and the full collection cache.
 */
package com.htc.album.picker.tag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.tags.AdapterTagBase;
import com.htc.album.modules.collection.CollectionManager;

import java.util.ArrayList;

public class PickerTagAdapter extends AdapterTagBase {

    public PickerTagAdapter(Activity activity, Handler handler,
            int iServiceTypes, int iMediaTypes, Bundle travelBundle,
            CollectionManager<? extends AlbumCollection> mgr) {
        super(activity, handler, iServiceTypes, iMediaTypes, travelBundle, mgr);
    }

    @Override
    public String getIdentity() {
        // Same string that PickerTagScene.adapterIdentity returns.
        return "PickerTagAdapter";
    }

    @Override
    protected boolean showSceneLoadingDialog() { //disable Progress dialog
        // The scene shows its own progress indicator instead, through onShowHideProgressLoading.
        return false;
    }

    @Override
    protected String getCacheUID() {
        return "picker_tag";
    }

    @Override
    protected String getCacheServiceID() {
        return "picker_tag";
    }

    @Override
    protected ArrayList<AlbumCollection> onLoadFullCache(Context context) {
        // Returning null here, with a write method that does nothing, means this adapter never
        // supplies a cached collection list and never saves one.
        return null;
    }

    @Override
    protected void onWriteFullCache(Context context, ArrayList<AlbumCollection> collections) {
        //do nothing
    }
}
