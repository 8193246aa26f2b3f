/*
 * Lets a fragment expose the CollectionManager that holds its AlbumCollection items.
 */
package com.htc.album.modules.collection;

import com.htc.album.TabPluginDevice.AlbumCollection;

public interface IFragmentCollectionManager {
    CollectionManager<? extends AlbumCollection> getCollectionManager();
}
