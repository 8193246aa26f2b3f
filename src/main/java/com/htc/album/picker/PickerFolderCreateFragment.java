/*
 * Picker fragment that starts the virtual album scene when the intent action is
 * ACTION_PICK_VIRTUAL_ALBUM, and the folder create scene otherwise. It is backed by an albums
 * collection manager. It enters the gallery view stack when its view is created and leaves it when
 * the view is destroyed, so the two calls stay paired.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.AlbumsCollectionManager;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.modules.collection.CollectionManager;

public class PickerFolderCreateFragment extends PickerFolderBaseFragment
{

    /**
     * A null action goes to the else branch because equals is called on the constant.
     */
    @Override
    protected String onJumpToScene() {
        Activity activity = getActivity();
        Intent intent = activity.getIntent();
        String action = intent.getAction();
        if("com.htc.album.ACTION_PICK_VIRTUAL_ALBUM".equals(action))
        {
            return "PickerVirtualAlbumScene";
        }
        else
        {
            return PickerFolderCreateScene.SCENE_IDENTITY;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result =  super.onCreateView(inflater, container, savedInstanceState);
        GalleryViewStack.getInstance().enterViewStack(getActivity(), "PickerFolderCreateFragment");
        return result;
    }

    @Override
    public void onDestroyView() {
        GalleryViewStack.getInstance().leaveViewStack(getActivity(), "PickerFolderCreateFragment");
        super.onDestroyView();
    }

    @Override
    public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context) {
        return new AlbumsCollectionManager(context);
    }
}
