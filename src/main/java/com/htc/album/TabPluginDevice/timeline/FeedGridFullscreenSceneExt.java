/*
 * Fullscreen timeline scene that changes back navigation for launches with the camera view-photo
 * action. Instead of the base back handling, it opens the GridScene fragment with the adapter's
 * collection and the index being viewed.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

public class FeedGridFullscreenSceneExt extends FeedGridFullscreenScene {
    @Override
    public String sceneIdentity() {
        return "FeedGridFullscreenSceneExt";
    }

    @Override
    protected void onPostBack() {
        Intent intent = mSceneControl.activityIntent();
        String action = null;
        if (intent != null)
            action = intent.getAction();
        // Any other action, or no intent, uses the base back handling.
        if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) {
            Bundle bundle = null;
            // With no adapter or collection the fragment switch still happens, with a null bundle.
            if (mAdapter != null) {
                GalleryCollection gcoll = mAdapter.getCollection();
                Collection coll = null;
                if (gcoll != null)
                    coll = gcoll.getData();
                if (coll != null) {
                    Log.d2("FeedGridFullscreenSceneExt", "Put collection for ui plugin");
                    bundle = new Bundle();
                    bundle.putParcelable("collection_data", coll);
                    int selectedPosition = mMainView.getSelectedItemPosition();
                    bundle.putInt("last_viewed_photo_index", selectedPosition);
                    int boundary = selectedPosition + 1;
                    // The intro animation runs only when the previous orientation was landscape
                    // and the viewed item is among the first five. Position 4 gives boundary 5 and
                    // true; position 5 gives 6 and false.
                    if ((getOldOrientation() == Configuration.ORIENTATION_LANDSCAPE) && (boundary <= 5)) {
                        bundle.putBoolean("start_intro_animation", true);
                    } else {
                        bundle.putBoolean("start_intro_animation", false);
                    }
                }
            }
            gotoFragment(bundle, "GridScene", true);
        } else {
            super.onPostBack();
        }
    }
}
