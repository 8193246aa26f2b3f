/*
 * Fragment that hosts the search scenes. It opens SceneSearchCategory first and builds that scene
 * itself, passing any other scene id to the base factory. It supplies no collection manager of its
 * own and returns null.
 */
package com.htc.album.AlbumSearch;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.FragmentCollectionManagerBase;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

public class FragmentMainLocalSearch extends FragmentCollectionManagerBase {

	@Override
	public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context) {
		return null;
	}

	@Override
	protected String onJumpToScene() {
		return "SceneSearchCategory";
	}
	
	@Override
	public ISunnyScene sceneFactory(String scene) {
		
		ISunnyScene new_scene = null;
		
		// The equals check also matches strings that are not the same object as the literal; a
		// null scene falls through to the base factory.
		if ("SceneSearchCategory" == scene || "SceneSearchCategory".equals(scene)) {
			new_scene = new SceneSearchCategory();
		} else {
			new_scene = super.sceneFactory(scene);
		}
		
		return new_scene;
	}
}
