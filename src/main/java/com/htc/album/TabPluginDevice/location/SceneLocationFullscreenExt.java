/*
 * Location full-screen scene variant that differs only in the scene id it reports.
 */
package com.htc.album.TabPluginDevice.location;

public class SceneLocationFullscreenExt extends SceneLocationFullscreen
{
    @Override
    public String sceneIdentity() {
        return "SceneLocationFullscreenExt";
    }
}
