/*
 * A multi-select picker scene that lists the downloads-and-screenshots smart collection. The
 * single-select scene in this package repeats the same collection, animation and title logic.
 */
package com.htc.album.picker.downloadscrshots;

import android.app.Activity;

import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.picker.PickerMultiItemScene;

public class PickerMultiDlScrShotScene extends PickerMultiItemScene {
    public static final String SCENE_IDENTITY = "PickerMultiDlScrShotScene";

    @Override
    public String sceneIdentity() {
        return SCENE_IDENTITY;
    }

    @Override
    protected GalleryCollection onCreateCollection() {
        // Uses the activity reference with no null check, so mSceneControl must be set before the
        // collection is created.
        return CollectionMaker.makeSmartCollection(mSceneControl.activityReference(),
                "collection_album_download_and_screenshots");
    }

    @Override
    public void onBindAdapter() {
        super.onBindAdapter();

        //Disable grid view animation
        if(mMainView != null){
            mMainView.enableGridViewAnimation(4, false);
        }
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String szText = "";
        // Stays empty unless the scene control, adapter and collection are all present and the
        // activity is live and not finishing.
        if (mSceneControl != null && mAdapter != null) {
            GalleryCollection col = mAdapter.getCollection();
            Activity activity = mSceneControl.activityReference();
            if (activity != null && !activity.isFinishing() && col != null) {
                szText = col.getDisplayName();
            }
        }
        return szText;
    }

}
