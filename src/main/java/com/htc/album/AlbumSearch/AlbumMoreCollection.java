/*
 * Selectable, non-separator entry of type collection_album_more, labelled with the virtual albums
 * separator string; its cover is created on first request and reused afterwards.
 */
package com.htc.album.AlbumSearch;

import android.content.Context;

import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CoverMedia;

public class AlbumMoreCollection extends AlbumCollection {

	public AlbumMoreCollection(Context context, int source_type) {
		super(context, source_type,
				"collection_album_more",
				"collection_album_more",
				context.getString(R.string.virtual_albums_separator));
	}
	
	@Override
	public boolean isSeparator() {
		return false;
	}

	@Override
	public CoverMedia getCover() {
		if (mCoverMedia == null) {
			mCoverMedia = new CoverMedia(this);
		}
		return mCoverMedia;
	}
}
