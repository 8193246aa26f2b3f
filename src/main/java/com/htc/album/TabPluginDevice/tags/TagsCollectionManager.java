/*
 * Collection manager for tags. It reports data source type 5 and a partial load size of 50, and it
 * builds each item through CollectionMaker.
 */
package com.htc.album.TabPluginDevice.tags;

import android.content.Context;

import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.Collection;

public class TagsCollectionManager extends CollectionManager<TagsCollection> {

	public TagsCollectionManager(Context context) {
		super(context);
	}

	@Override
	protected TagsCollection doCreateCollection(Context context, Collection collection) {
		// The cast throws ClassCastException if the maker returns anything other than a
		// TagsCollection.
		return (TagsCollection)CollectionMaker.makeCollection(context, collection);
	}

	@Override
	protected int getDataSourceType() {
		return 5;
	}

	@Override
	protected int getPartialLoadSize() {
		// The base class asks for this partial load size, so 50 is returned.
		return 50;
	}
}
