/*
 * Full-screen scene for location photos that chooses its thumbnail scene id from the source tag.
 */
package com.htc.album.TabPluginDevice.location;

import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;

public class SceneLocationFullscreen extends SceneLocalPhotoFullscreen
{
    @Override
    public String sceneIdentity() {
        return "SceneLocationFullscreen";
    }

    @Override
    protected String getThumbnailSceneId() {
        return "SceneLocationThumbnail2D";
    }

    @Override
    protected String getThumbnailSceneId(String strSourceTag) {
        String defaultId = getThumbnailSceneId();
        // Example: the tag collection_location_city yields SceneLocationThumbnail2D_City, and any
        // other tag, including null, yields SceneLocationThumbnail2D.
        if ("collection_location_city".equals(strSourceTag)) {
            return "SceneLocationThumbnail2D_City";
        } else {
            return defaultId;
        }
    }
}
