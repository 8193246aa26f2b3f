/*
 * Media-list activity that asks for an action-bar overlay and turns off status bar translucency.
 */
package com.htc.album.TabPluginDLNA;

public class ActivityMainDLNAFullscreen extends ActivityMainMediaList {
    private final String LOG_TAG = "ActivityMainDLNAFullscreen";

    @Override
    public boolean onEnableActionBarOverlay() {
        return true;
    }

    @Override
    public boolean enableStatusBarTranslucent() {
        return false;
    }
}
