/*
 * Picker fragment that always starts at PickerFolderScene and supplies an albums collection
 * manager. Storage checks, picker mode and error handling come from PickerFolderBaseFragment.
 */
package com.htc.album.picker;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.AlbumsCollectionManager;
import com.htc.album.modules.collection.CollectionManager;

public class PickerFolderFragment extends PickerFolderBaseFragment
{

    @Override
    protected String onJumpToScene() {
        return "PickerFolderScene";
    }

    @Override
    public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context) {
        return new AlbumsCollectionManager(context);
    }
}
