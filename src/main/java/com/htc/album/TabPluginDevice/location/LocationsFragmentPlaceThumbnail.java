/*
 * Place thumbnail location fragment that opens SceneLocationThumbnail2D and keeps a
 * LocationsFragmentPlaceThumbnail entry on the gallery view stack while its view exists.
 */
package com.htc.album.TabPluginDevice.location;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.helper.GalleryViewStack;

public class LocationsFragmentPlaceThumbnail extends LocationsFragment
{
    @Override
    protected String onJumpToScene() {
        return "SceneLocationThumbnail2D";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        // The entry is pushed after the parent creates the view and removed in onDestroyView
        // before the parent's teardown, always under the same tag.
        GalleryViewStack.getInstance().enterViewStack(this.getActivity(), "LocationsFragmentPlaceThumbnail");
        return view;
    }

    @Override
    public void onDestroyView() {
        GalleryViewStack.getInstance().leaveViewStack(this.getActivity(), "LocationsFragmentPlaceThumbnail");
        super.onDestroyView();
    }
}
