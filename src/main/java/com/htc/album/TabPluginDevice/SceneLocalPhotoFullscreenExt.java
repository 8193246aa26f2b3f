package com.htc.album.TabPluginDevice;

/**
 * Sub-class of SceneLocalPhotoFullscreen to be dedicated as external caller of fullscreen features
 */
public class SceneLocalPhotoFullscreenExt extends SceneLocalPhotoFullscreen{

    /**
     * This identity keeps the external entry apart from its parent scene.
     */
    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoFullscreenExt";
    }
}
