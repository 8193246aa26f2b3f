/*
 * Thumbnail scene for a single timeline collection, built on the local photo thumbnail scene. It
 * tags the bundle for the next fragment with this scene's id under "from_scene". It builds the
 * action bar subtitle from the collection's date name and photo count, and names the fullscreen
 * and folder scenes to move to.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.os.Bundle;

import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;
import com.htc.album.modules.collection.GalleryCollection;

public class TimelineThumbnail2D extends SceneLocalPhotoThumbnail2D {

    @Override
    protected Bundle getBundleForNextFragment(long id, String path, int nIndex, GalleryCollection c) {
        Bundle bundle = super.getBundleForNextFragment(id, path, nIndex, c);
        bundle.putString("from_scene", sceneIdentity());
        return bundle;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        // Sense mode 2 gets no subtitle; otherwise a date name "March" with 12 photos gives "March
        // (12)", and a null date name gives "(12)".
        if (getCurrentSenseMode() != 2) {
            GalleryCollection timeC = mAdapter.getCollection();
            if (timeC != null) {
                String title = timeC.getDateDisplayName();
                if (title != null) {
                    return title + " (" + timeC.getPhotoCount() + ")";
                } else {
                    return "(" + timeC.getPhotoCount() + ")";
                }
            }
        } 
        return null;
    }

    @Override
    public String sceneIdentity() {
        return "TimelineThumbnail2D"; }
    @Override
    protected String getFullscreenSceneId() { 
        return "TimelineFullscreenScene"; }
    
    @Override
    protected String getFolderSceneId() {
        // The folder scene id comes from the layout manager rather than a fixed string.
        return TimelineLayoutManager.getTimelineSceneId();
    }
    
}
