/*
 * Local albums fragment that gives the collection base an AlbumsCollectionManager and names
 * SceneLocalFolder2D as the scene to open.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.album.modules.collection.CollectionManager;

public class FragmentMainLocalAlbums extends FragmentMainLocalBaseTierOne
{
    @Override
    public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context)
    {
        return new AlbumsCollectionManager(context);
    }
    @Override
    protected String onJumpToScene() {
        return "SceneLocalFolder2D";
    }

}
