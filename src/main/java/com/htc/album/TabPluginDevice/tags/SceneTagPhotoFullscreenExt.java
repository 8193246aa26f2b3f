/*
 * Full-screen tag scene variant that differs only in its scene name, "SceneTagPhotoFullscreenExt".
 */
package com.htc.album.TabPluginDevice.tags;

public class SceneTagPhotoFullscreenExt extends SceneTagPhotoFullscreen{
	public static final String SCENE_NAME = SceneTagPhotoFullscreen.SCENE_NAME + "Ext";
	public SceneTagPhotoFullscreenExt(){
		super();
	}
	@Override
    public String sceneIdentity(){
        return SCENE_NAME;
    }
}
