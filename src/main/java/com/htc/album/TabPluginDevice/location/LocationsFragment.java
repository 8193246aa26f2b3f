/*
 * Base fragment for the location screens. It creates the three location scenes by id and passes
 * any other id to the parent factory. It starts mJumpToScene with the activity intent's extras,
 * and it finishes the activity when the foreground scene reports an error code of 0.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

public abstract class LocationsFragment extends FragmentMainLocalBase
{
    @Override
    public ISunnyScene sceneFactory(String sceneIdentity) {
        // The == test matches the same String instance, and equals covers equal text held in
        // another instance; a null id fails both tests and goes to the parent factory.
        if ("SceneLocationFullscreen" == sceneIdentity || "SceneLocationFullscreen".equals(sceneIdentity)) {
            ISunnyScene scene = new SceneLocationFullscreen();
            return scene;
        } else if ("SceneLocationFullscreenExt" == sceneIdentity || "SceneLocationFullscreenExt".equals(sceneIdentity)) {
            ISunnyScene scene = new SceneLocationFullscreenExt();
            return scene;
        } else if ("SceneLocationThumbnail2D" == sceneIdentity || "SceneLocationThumbnail2D".equals(sceneIdentity)) {
            ISunnyScene scene = new SceneLocationThumbnail2D();
            return scene;
        } else {
            return super.sceneFactory(sceneIdentity);
        }
    }

    @Override
    public boolean onCreateScene() {
        // getActivity() is dereferenced, so this assumes the fragment is attached; getExtras()
        // returns null when the intent has no extras.
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();
        mContentView.startScene(bundle, mJumpToScene);
        return true;
    }

    @Override
    protected void onHandleSceneErrorReport(Object extra) {
        ISunnyScene scene = mContentView.getForegroundScene();
        if (scene == null) {
            Log.w("LocationsFragment", "[HTCAlbum][LocationsFragment][onHandleSceneErrorReport]: exit 1");
            return;
        }

        // The extra must be a Bundle carrying scene_identifier and scene_error_report.
        Bundle bundle = (Bundle)extra;
        String szSceneIdentity = bundle.getString("scene_identifier");
        int nReport = bundle.getInt("scene_error_report");
        // A report from a scene that is not in the foreground is ignored with a warning. For the
        // foreground scene, only a report of 0 finishes the activity; other values do nothing.
        if (scene.sceneIdentity() != null && scene.sceneIdentity().equals(szSceneIdentity)) {
            if (nReport == 0) {
                if (Constants.DEBUG) {
                    Log.d2("LocationsFragment", "[HTCAlbum][LocationsFragment][onHandleSceneErrorReport]: ",
                            szSceneIdentity, " : ", nReport);
                }

                Activity activity = getActivity();
                if (activity != null)
                    activity.finish();
            }
        } else {
            Log.w("LocationsFragment", "[HTCAlbum][LocationsFragment][onHandleSceneErrorReport]: exit 2");
        }
    }
}
