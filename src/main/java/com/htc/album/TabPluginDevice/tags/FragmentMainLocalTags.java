/*
 * Tags tab fragment: it reuses the local albums fragment but uses a TagsCollectionManager and
 * names SceneLocalTagsFolder as the scene to open and SceneTagError as the error scene.
 */
package com.htc.album.TabPluginDevice.tags;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.FragmentMainLocalAlbums;
import com.htc.album.modules.collection.CollectionManager;

public class FragmentMainLocalTags extends FragmentMainLocalAlbums{
    public FragmentMainLocalTags() {
        super();
    }

    @Override
    protected String onJumpToScene() {
        return SceneLocalTagsFolder.SCENE_NAME;
    }
    
    @Override
	protected String getErrorSceneIdentify() {
		return SceneTagError.SCENE_NAME;
	}
    @Override
	public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context) {
		// Each call returns a new manager with no shared state.
		return new TagsCollectionManager(context);
	}    
}
