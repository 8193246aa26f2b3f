/*
 * Full-screen photo scene for the download-and-screenshot view; it reports its own scene id and
 * names SceneDlScrShotThumbnail2D as its thumbnail scene.
 */
package com.htc.album.TabPluginDevice.downloadscrshots;

import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;

public class SceneDlScrShotFullscreen extends SceneLocalPhotoFullscreen {

    @Override
    public String sceneIdentity() {
        return "SceneDlScrShotFullscreen";
    }

    @Override
    protected String getThumbnailSceneId() {
        return "SceneDlScrShotThumbnail2D";
    }
}
