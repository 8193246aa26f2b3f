/*
 * Full-screen photo scene for tag albums. It registers its own scene name and returns to the tag
 * thumbnail scene. It adds four bits to the base more-menu exclusion mask, and when the collection
 * is a service tag it removes footer button 2.
 */
package com.htc.album.TabPluginDevice.tags;

import android.content.Context;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.util.GalleryMedia;

public class SceneTagPhotoFullscreen extends SceneLocalPhotoFullscreen{
	public static final String SCENE_NAME = "SceneTagPhotoFullscreen";

	public SceneTagPhotoFullscreen() {
		super();
	}
	@Override
    public String sceneIdentity() {
        return SCENE_NAME;
	}
	@Override
    protected String getThumbnailSceneId() {
		return SceneTagPhotoThumbnail2D.SCENE_NAME;
	}
	@Override
	protected int makeMoreMenuExclusion(GalleryMedia photo, GalleryCollection collection, Context context){
		// The base mask is kept, and these four bits are ORed on for every photo.
		int exclusion = super.makeMoreMenuExclusion(photo, collection, context);

		exclusion = exclusion | 0x200000 | 0x100000 | 0x1000000 | 0x10000000;
		return exclusion;
	}
	
	@Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
		super.onRefreshFooterBar(footer);
		final MediaListAdapter adapter = mAdapter;
		// The footer is left as the base set it when the adapter, the scene control or the
		// activity is missing.
		if (adapter == null || mSceneControl == null || mSceneControl.activityReference() == null) return;
		
		GalleryCollection collection = adapter.getCollection();
		// A missing collection or a non-service tag keeps button 2.
		if (collection != null && collection.isServiceTag()) {
			footer.removeButton(2);
		}
	}
}
