/*
 * Full-screen location fragment. It opens SceneLocationFullscreen, or the Ext variant for a
 * view-folder intent, and it enables 3D scenes. It keeps an entry on the gallery view stack while
 * its view exists and restores saved scene state before the parent's onCreate runs.
 */
package com.htc.album.TabPluginDevice.location;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.OnSaveInstanceHelper;

public class LocationsFragmentFullscreen extends LocationsFragment
{

    @Override
    protected String onJumpToScene() {
        return "SceneLocationFullscreen";
    }

    @Override
    protected String onJumpSceneByCallerIntent(Intent intent) {
        if (intent == null)
            return null;
        String action = intent.getAction();
        // Example: the action com.htc.album.action.VIEW_FOLDER returns SceneLocationFullscreenExt,
        // while a null intent, a missing action or any other action returns null.
        if (action != null && "com.htc.album.action.VIEW_FOLDER".equals(action)) {
            return "SceneLocationFullscreenExt";
        } else {
            return null;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The stack entry is added after the parent builds the view and removed in onDestroyView
        // under the same tag, so enter and leave calls stay paired.
        GalleryViewStack.getInstance().enterViewStack(this.getActivity(), "LocationsFragmentFullscreen");
        return view;
    }

    @Override
    public void onDestroyView() {
        GalleryViewStack.getInstance().leaveViewStack(this.getActivity(), "LocationsFragmentFullscreen");
        super.onDestroyView();
    }

    @Override
    public boolean enable3DScene() {
        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Only a recreated fragment has saved state; the restore runs before super.onCreate, so
        // the parent's onCreate comes after it.
        if (savedInstanceState != null) {
            OnSaveInstanceHelper.restoreSceneState(getActivity(), getArguments(), "restore_id_fullscreen", savedInstanceState);
        }
        super.onCreate(savedInstanceState);
    }
}
