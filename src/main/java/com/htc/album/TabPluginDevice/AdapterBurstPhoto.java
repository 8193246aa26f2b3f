/*
 * Media list adapter for a burst collection that only fixes the two base constructor flags to
 * false and true and reports its identity.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Handler;

import com.htc.album.modules.collection.GalleryCollection;

public class AdapterBurstPhoto extends MediaListAdapter {
    
    public AdapterBurstPhoto(Activity activity, Handler handler, GalleryCollection collection){
        super(activity, handler, collection, false, true);
    }

    @Override
    public String getIdentity() {
        return "AdapterBurstPhoto";
    }
}
