/*
 * Activity hosting the location full-screen view. Its fragment factory returns a new
 * LocationsFragmentFullscreen whatever scene id is passed. It requests an overlaid action bar, no
 * translucent status bar, and registration of the file operation and image rotation listeners.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Fragment;

import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;

public class ActivityMainLocationFullscreen extends ActivityMediaOutputBase
{

    @Override
    public Fragment fragmentFactory(String mSceneID) {
        return new LocationsFragmentFullscreen();
    }

    @Override
    public boolean onEnableActionBarOverlay() {
        return true;
    }

    @Override
    protected boolean requestRegisterFileOperationListener() {
        return true;
    }

    @Override
    public boolean enableStatusBarTranslucent() {
        return false;
    }

    @Override
    protected boolean enableRegisterImageRotatedListener() {
        return true;
    }
}
