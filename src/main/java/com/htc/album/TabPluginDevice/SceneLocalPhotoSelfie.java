package com.htc.album.TabPluginDevice;

/**
 * Sub-class of SceneLocalPhotoBurstShot to be dedicated as selfie scene
 */
public class SceneLocalPhotoSelfie extends SceneLocalPhotoBurstShot {

    /**
     * This scene differs from its burst-shot parent only by its identity.
     */
    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoSelfie";
    }
}
