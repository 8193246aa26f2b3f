/*
 * Tag tab fragment for the picker; it supplies a TagsCollectionManager for tag collections and
 * names the scene to open first.
 */
package com.htc.album.picker.tag;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.tags.TagsCollectionManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.picker.PickerFolderBaseFragment;

public class PickerTagFragment extends PickerFolderBaseFragment {

    @Override
    public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context) {
        return new TagsCollectionManager(context);
    }

    @Override
    protected String onJumpToScene() {
        // A plain literal, so it has to match PickerTagScene.sceneIdentity exactly.
        return "PickerTagScene";
    }
}
