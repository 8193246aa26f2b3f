/*
 * Album collection built around a single GalleryMedia. Its display name becomes the collection
 * name, and its image list is a RawMediaList over that media. It always reports ready.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.modules.collection.CollectionManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.RawMediaList;

public class RawMediaCollection  extends AlbumCollection {
	protected GalleryMedia mRawMedia = null;
	
	public RawMediaCollection(){
		
	}
	
	public RawMediaCollection(Context context, GalleryMedia media){
		// The same constant string is passed for all three identifying arguments.
		super(context, "com.htc.HTCAlbum.RAW_MEDIA", "com.htc.HTCAlbum.RAW_MEDIA", "com.htc.HTCAlbum.RAW_MEDIA");
		this.mRawMedia = media;
	}
	
	@Override
	protected void setProperties(Context context, String uri) {
		this.mDisplayName = "";
		if(mRawMedia!=null){
			this.mDisplayName = this.mRawMedia.getDisplayName();
		}
		// The contained-types mask is set equal to the supported mask.
		this.mSupportedMediaTypes = 257;
		this.mContainsMediaTypes = this.mSupportedMediaTypes;
	}

	@Override
	protected ImageManager.IImageList makeList(final Context context, CollectionManager<? extends AlbumCollection> owner, Bundle options) {
		// Returns null when no media was given, as with the no-argument constructor.
		return this.mRawMedia==null?null:(new RawMediaList(context, this.mRawMedia));
	}

	@Override
	public boolean isReady() {
		return true;
	}
}
