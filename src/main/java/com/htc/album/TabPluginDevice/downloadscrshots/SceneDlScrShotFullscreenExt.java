/*
 * Variant of the download-and-screenshot full-screen scene that differs only in the scene id it
 * reports.
 */
package com.htc.album.TabPluginDevice.downloadscrshots;

public class SceneDlScrShotFullscreenExt extends SceneDlScrShotFullscreen
{
    @Override
    public String sceneIdentity()
    {
        return "SceneDlScrShotFullscreenExt";
    }
}
