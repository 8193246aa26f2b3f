/*
 * Error scene for the download-and-screenshot view, built on the shared local error scene. It
 * hides the footer bar and shows a drawer title only when the drawer is enabled. It reopens the
 * thumbnail scene with cache loading disabled, and it reports the DLSCRSHOT view when the previous
 * scene was the tags folder.
 */
package com.htc.album.TabPluginDevice.downloadscrshots;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.SceneLocalError;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;

public class SceneDlScrShotError extends SceneLocalError {

    @Override
    public String sceneIdentity() {
        return "SceneDlScrShotError";
    }

    @Override
    public boolean requestFooterBar() {
        return false;
    }

    @Override
    public String onUpdateActionBarTitle(){
        String title="";
        ISunnyActionBar actionBar=this.actionBar();
        // With no action bar, or with the drawer disabled, the title stays the empty string.
        if(actionBar!=null&&true==actionBar.isDrawerEnabled()){
            Activity activity = mSceneControl.activityReference();
            title = activity.getResources().getString(R.string.gallery_drawer_download_scrshots);
        }
        return title;
    }


    @Override
    protected void startOpeningScene(Intent intent) {
        if (mSceneControl == null) {
            Log.w("SceneDlScrShotError", "[HTCAlbum][SceneTagError][startOpeningScene]: mSceneControl is null");
            return;
        }

        Bundle bundle = new Bundle();
        // Sets the disable_load_cache extra to true on the bundle handed to the thumbnail scene
        // being opened.
        bundle.putBoolean("disable_load_cache", true);
        this.mSceneControl.gotoScene(bundle, "SceneDlScrShotThumbnail2D", true);
    }

    @Override
    protected CustAlbumCollection.ALBUM_COLLECTION getCurrentView() {
        if (mSceneBundle != null){
            String value = mSceneBundle.getString("scenelocalerror_previous_scene");
            // Only the tags-folder previous scene is mapped here; a missing bundle, a missing key
            // or any other value falls back to the parent's choice.
            if ("SceneLocalTagsFolder".equals(value))
                return CustAlbumCollection.ALBUM_COLLECTION.DLSCRSHOT;
        }

        return super.getCurrentView();
    }

}
