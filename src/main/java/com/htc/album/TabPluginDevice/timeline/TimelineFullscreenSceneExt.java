/*
 * Timeline fullscreen scene with its own identity; both thumbnail-scene lookups return
 * TimelineThumbnail2D.
 */
package com.htc.album.TabPluginDevice.timeline;

public class TimelineFullscreenSceneExt extends TimelineFullscreenScene {

    @Override
    public String sceneIdentity() {
        return "TimelineFullscreenSceneExt";
    }
    
    @Override
    protected String getThumbnailSceneId() {
        return "TimelineThumbnail2D";
    }    

    @Override
    protected String getThumbnailSceneId(String hotAlbumName) {
        return "TimelineThumbnail2D";
    }

	
}
