/*
 * Separator entry that heads a search category; its type, key and name are all
 * collection_album_separator, and it counts how many items its category shows.
 */
package com.htc.album.AlbumSearch;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CoverMedia;

public class AlbumCategoryCollection extends AlbumCollection {

    /**
     * Starts at 3 and grows by 5 on each more() call, so one call gives 8 and two give 13.
     */
    private int mMoreItem = 3;
	public AlbumCategoryCollection(Context context, int source_type) {
		super(context, source_type,
				"collection_album_separator",
				"collection_album_separator",
				"collection_album_separator");
	}
	
	@Override
	public boolean isSeparator() {
		return true;
	}

	@Override
	public CoverMedia getCover() {
		if (mCoverMedia == null) {
			mCoverMedia = new CoverMedia(this);
		}
		return mCoverMedia;
	}
	
	public void more() {
	    mMoreItem += 5;
	}
	public int getMore() {
	    return mMoreItem;
	}
}
