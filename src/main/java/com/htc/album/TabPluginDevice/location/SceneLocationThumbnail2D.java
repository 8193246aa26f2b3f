/*
 * A location-specific thumbnail scene built on the local photo thumbnail scene, which mainly
 * changes what back does according to the action of the intent that launched the activity. For a
 * plain location-photo launch it finishes the activity. For a launch from DMC it first opens a map
 * view or a place tab view, chosen by the type of the adapter's LocationsCollection, and then
 * finishes. Every other case, including a missing scene control, intent or activity, is left to
 * the superclass. It also tags the bundle passed to the fullscreen fragment with this scene's
 * identity.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

public class SceneLocationThumbnail2D extends SceneLocalPhotoThumbnail2D {
    @Override
    public String sceneIdentity() {
        return "SceneLocationThumbnail2D";
    }

    @Override
    protected String getFullscreenSceneId() {
        return "SceneLocationFullscreen";
    }

    /**
     * Returns true when this scene consumed the back press itself; any case it does not handle
     * goes to the superclass, whose result is returned.
     */
    @Override
    public boolean onBackPressed() {
        final boolean ret = true;
        // Without a scene control, its launch intent or its activity there is nothing to branch
        // on, so the default handling is kept.
        if (mSceneControl == null || mSceneControl.activityIntent() == null
                || mSceneControl.activityReference() == null) {
            return super.onBackPressed();
        }
        Intent intent = mSceneControl.activityIntent();
        Activity activity = mSceneControl.activityReference();

        // Sense mode 2 keeps the default back handling
        if (getCurrentSenseMode() == 2) {
            return super.onBackPressed();
        }

        if ("com.htc.album.action.LAUNCH_LOCATION_PHOTO".equals(intent.getAction())) {
            activity.finish();
            return ret;

        } else if ("com.htc.album.action.LAUNCH_LOCATION_PHOTO_FROM_DMC".equals(intent.getAction())) {
            // The map or place view is started before finishing, so leaving this scene lands the
            // user in that view instead of simply closing.
            CallMapFromGalleryLauncher(activity);
            activity.finish();
            return ret;
        }

        return super.onBackPressed();
    }

    @Override
    protected boolean onPostBackPressed(boolean isBackKey) {
        final boolean ret = true;
        if (mSceneControl == null || mSceneControl.activityIntent() == null
                || mSceneControl.activityReference() == null) {
            return super.onPostBackPressed(isBackKey);
        }

        Intent intent = mSceneControl.activityIntent();
        Activity activity = mSceneControl.activityReference();
        String action = intent.getAction();

        // Sense mode 2 keeps the default back handling
        if (getCurrentSenseMode() == 2) {
            return super.onPostBackPressed(isBackKey);
        }

        if ("com.htc.album.action.LAUNCH_LOCATION_PHOTO".equals(action)
                || "com.htc.album.action.LAUNCH_LOCATION_TIER".equals(action)) {
            activity.finish();
            return ret;

        } else if ("com.htc.album.action.LAUNCH_LOCATION_PHOTO_FROM_DMC".equals(action)) {
            CallMapFromGalleryLauncher(activity);
            activity.finish();
            return ret;
        }

        return super.onPostBackPressed(isBackKey);
    }

    /**
     * Picks the destination from the collection type: "collection_location_map" opens the map view
     * and "collection_location_place" opens the place tab view. Any other type does nothing and
     * logs nothing; a non-location collection, or a missing activity or adapter, is only logged.
     */
    public void CallMapFromGalleryLauncher(Activity activity) {
        if (activity != null && mAdapter != null) {
            GalleryCollection galleryCollection = mAdapter.getCollection();
            if (galleryCollection instanceof LocationsCollection) {
                LocationsCollection locationColection = (LocationsCollection) galleryCollection;
                String type = locationColection.getType();
                if (type.equals("collection_location_map")) {
                    gotoMapView(activity, locationColection);
                } else if (type.equals("collection_location_place")) {
                    gotoPlaceTabView(activity, locationColection);
                }
            } else {
                Log.w2("SceneLocationThumbnail2D", "[CallMapFromGalleryLauncher][NG] galleryCollection = ", galleryCollection);
            }
        } else {
            Log.w2("SceneLocationThumbnail2D", "[CallMapFromGalleryLauncher][NG] activity = ", activity, ", mAdapter = ", mAdapter);
        }
    }

    /**
     * Hands the raw data collection to the map view action with should_relaunch_gallery set to
     * true; a missing data collection is only logged.
     */
    protected void gotoMapView(Activity activity, LocationsCollection locationColection) {
        if (locationColection == null) {
            Log.w2("SceneLocationThumbnail2D", "[gotoMapView][NG] locationCollection = null");
            return;
        }
        final Collection dataCollection = locationColection.getData();
        if (dataCollection != null) {
            Intent intent = new Intent("com.htc.albummapview.action.LAUNCH_LOCATION_VIEW");
            intent.putExtra("collection_data", dataCollection);
            intent.putExtra("should_relaunch_gallery", true);
            // A failed start, for example when no activity handles the map action, is logged and
            // swallowed, so the caller still goes on to finish its activity.
            try {
                activity.startActivity(intent);
            } catch (Exception ex) {
                Log.w("SceneLocationThumbnail2D", "[gotoMapView][NG] " + ex);
            }
        } else {
            Log.w2("SceneLocationThumbnail2D", "[gotoMapView][NG] dataCollection = ", dataCollection);
        }
    }

    protected void gotoPlaceTabView(Activity activity, LocationsCollection locationColection) {
        if (locationColection == null) {
            Log.w2("SceneLocationThumbnail2D", "[gotoPlaceTabView][NG] locationCollection = null");
            return;
        }
        // The place view receives a city-level collection derived from the location collection,
        // not the location collection itself; when none can be derived, nothing is launched.
        GalleryCollection cityCollection = locationColection.getCollectionCity(activity);
        if (cityCollection == null) {
            Log.w2("SceneLocationThumbnail2D", "[gotoPlaceTabView][NG] cityCollection = null");
            return;
        }

        Intent intent = new Intent("com.htc.album.action.VIEW_PLACE");
        intent.putExtra("collection_info", cityCollection);
        // With CLEAR_TOP, if the place view activity is already in the task, the activities above
        // it are cleared instead of a second copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        try {
            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.w("SceneLocationThumbnail2D", "[gotoPlaceTabView][NG] " + ex);
        }
    }

    @Override
    protected Bundle getBundleForNextFragment(long photoId, String photoPath, int nIndex, GalleryCollection _collectionFull) {
        // Adds "from_scene" = "SceneLocationThumbnail2D" to the superclass bundle so the next
        // fragment can tell it was opened from this scene.
        Bundle bundle =  super.getBundleForNextFragment(photoId, photoPath, nIndex, _collectionFull);
        bundle.putString("from_scene", sceneIdentity());
        return bundle;
    }
    
    @Override
    public boolean requestFooterBar() {
        return true;
    }

    /**
     * The footer bar is requested but starts hidden.
     */
    @Override
    public boolean onDefaultFooterBarOn() {
        return false;
    }    
}
