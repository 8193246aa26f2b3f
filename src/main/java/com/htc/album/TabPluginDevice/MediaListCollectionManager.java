/*
 * Collection manager that builds its AlbumCollection entries through CollectionMaker and reports
 * the source type of the GalleryCollection passed to the constructor.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

public class MediaListCollectionManager extends CollectionManager<AlbumCollection>{

	private GalleryCollection mCollection = null;
	
	public MediaListCollectionManager(Context context, GalleryCollection collection) {
		super(context);
		this.mCollection = collection;
	}

	@Override
	protected AlbumCollection doCreateCollection(Context context,
			Collection collection) {
		return CollectionMaker.makeCollection(context, collection);
	}

	@Override
	protected int getDataSourceType(){
		// The collection given at construction must be non-null; otherwise this call throws.
		return mCollection.getSourceType();
	}
}
