/*
 * Activity hosting the location place thumbnail view; every scene id yields a new
 * LocationsFragmentPlaceThumbnail, and it asks to register the file operation listener.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Fragment;

import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;

public class ActivityMainLocationThumbnail extends ActivityMediaOutputBase
{

    @Override
    public Fragment fragmentFactory(String mSceneID) {
        return new LocationsFragmentPlaceThumbnail();
    }

    @Override
    protected boolean requestRegisterFileOperationListener() {
        return true;
    }
}
