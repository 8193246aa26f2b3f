/*
 * Fullscreen photo scene for the timeline; it differs from its base by its scene identity and by a
 * DMC bundle that records which timeline scene launched it.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;

public class TimelineFullscreenScene extends SceneLocalPhotoFullscreen {

    @Override
    public String sceneIdentity() {
        return "TimelineFullscreenScene";
    }

    @Override
    protected Bundle onDMCCusomizeBundle() {
        // For timeline, set the launching scene id to DMC bundle.
        Bundle extras = null;
        // A null scene bundle or a missing from_scene key gives null here.
        String fromScene = (mSceneBundle == null) ? null : mSceneBundle.getString("from_scene");
        //only care about timeline
        if ( "EventsScene".equals(fromScene) 
                    || "GridScene".equals(fromScene)
                    || "FeedScene".equals(fromScene)) {
            // Only EventsScene, GridScene and FeedScene match, so YearScene and any other source
            // return null instead of a bundle.
            extras = new Bundle();
            extras.putString("key_string_dmc_launch_scene_id", fromScene);
        }
        Log.d2("TimelineFullscreenScene", "[DMCFlow][saveDMCFromScene] extras = ", extras);
        
        return extras;
    }    
}
