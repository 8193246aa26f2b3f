/*
 * A separator collection whose type, id and display name are all "collection_album_separator".
 * getCover creates a CoverMedia wrapping this collection on first use.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.album.modules.collection.CoverMedia;

public class AlbumSeparatorCollection extends AlbumCollection {
	public AlbumSeparatorCollection(Context context) {
		super(context, "collection_album_separator",
				"collection_album_separator", "collection_album_separator");
	}

	@Override
	public boolean isSeparator() {
		return true;
	}

	@Override
	public CoverMedia getCover() {
		// Later calls return the same cover object.
		if (mCoverMedia == null) {
			CoverMedia gm = new CoverMedia(this);
			mCoverMedia = gm;
		}

		return mCoverMedia;
	}
}
