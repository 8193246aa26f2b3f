/*
 * Second-tier local fragment that accepts any non-null caller intent and records onJumpToScene as
 * the scene to open. It has no collection manager.
 */
package com.htc.album.TabPluginDevice;

import android.content.Intent;

abstract public class FragmentMainLocalBaseTierTwo extends FragmentMainLocalBase
{
    private final String LOG_TAG = FragmentMainLocalBaseTierTwo.class.getSimpleName();

    @Override
    protected boolean checkCallerIntent(Intent scIntent) {
        if (scIntent == null) {
            return false;
        } else {
            mJumpToScene = onJumpToScene();
            return true;
        }
    }
}
