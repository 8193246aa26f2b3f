/*
 * Builds a one-item collection around a single image URI and MIME type instead of a folder-backed
 * album. makeList wraps the URI in a single-image list. For JPEGs it reads EXIF and panorama
 * metadata to tag the item's type, then hands the MIME type to the item. clone copies the URI and
 * MIME type so a copy builds the same list. isReady reports true at once because nothing is loaded
 * in advance.
 */
package com.htc.album.addons;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.media.HtcExifInterface;
import com.htc.lib1.panoviewer.DataRetriever;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

import java.io.IOException;

public class SingleCollection extends AlbumCollection {
	Uri mImageUri = null;

	public SingleCollection(Context context, Uri imageUri, String mimeType) {
		// The same fixed string is passed for all three base constructor arguments, so none of
		// them depends on the URI or MIME type.
		super(context, "com.htc.HTCAlbum.SINGLE", "com.htc.HTCAlbum.SINGLE", "com.htc.HTCAlbum.SINGLE");
		mImageUri = imageUri;
		mMimeType = mimeType;
	}

	@Override
	protected void setProperties(Context context, String path) {
		// The path supplied by the base class becomes the display name unchanged.
		mDisplayName = path;
		mSupportedMediaTypes = 271;
	}

	@Override
	protected ImageManager.IImageList makeList(Context context, CollectionManager<? extends AlbumCollection> cm, Bundle extras) {
		// Item 0 is read because the list is built from this single URI.
		ImageManager.IImageList imageList = ImageManager.makeSingleImageList(mImageUri, context, 1);
		if (imageList!=null) {
			GalleryMedia gm = imageList.getMediaAt(0);
			
			// if the uri is a 3D macro image, set it to 3D macro type
			if (gm!=null && context != null && mImageUri != null && "image/jpeg".equalsIgnoreCase(mMimeType)) {
				ParcelFileDescriptor pfd = null;
				try {
					ContentResolver resolver = context.getContentResolver();
					pfd = resolver.openFileDescriptor(mImageUri, "r");
					HtcExifInterface he = new HtcExifInterface(pfd);
					int Macro3D = he.getAttributeInt("Macro3D", 0);
					if (Macro3D != 0) {
						if(Constants.DEBUG) Log.d("SingleCollection", " image is 3D macro !");
						gm.setAs3DMacro(64L, false);
					}
				} catch (Exception e) {
					Log.w("SingleCollection", " "+e.toString());
				}
				// The descriptor is closed outside the try so it is released even when opening
				// EXIF or reading the attribute throws.
				if (pfd != null) {
					try {
						pfd.close();
					} catch (IOException ioe) {
						Log.w("SingleCollection", " "+ioe.toString());
					}
				}
			}
			
			if (context != null && gm != null && "image/jpeg".equalsIgnoreCase(mMimeType)) {
				DataRetriever dr = new DataRetriever();
				long time_1 = SystemClock.elapsedRealtime();
				// A zero return from setDataSource counts as success, and only then is the
				// panorama flag read. Release is called whether or not the source was set.
				if (0 == dr.setDataSource(context, gm.getUri())) {
					boolean isPanoramaPlus = dr.extractMetaDataAsBoolean("ISPANORAMA");
					if (isPanoramaPlus) {
						if(Constants.DEBUG ) Log.e("SingleCollection", "[SingleCollection][makeList] image is panoramaplus !");
						gm.setAsPanoramaPlus(8L, false);
					}
				}
				if (Constants.DEBUG) {
					long time_2 = SystemClock.elapsedRealtime();
					Log.d("SingleCollection", "[SingleCollection][makeList] check panoramaplus time = " + (time_2 - time_1));
				}
				dr.Release();
			}
			// Only the URI-backed item type takes a MIME type here. For GIFs, isGifPlayable is
			// then called on the item.
			if (gm instanceof ImageManager.SingleImageList.UriImage) {
				((ImageManager.SingleImageList.UriImage)gm).setMimeType(mMimeType);
				if (gm.isGif()) {
					((ImageManager.SingleImageList.UriImage)gm).isGifPlayable();
				}
			}
		}
		return imageList;
	}

	@Override
	public void clone(GalleryCollection collection) {
		super.clone(collection);
		// Fields are copied only when the source is also a SingleCollection. Other collection
		// types leave this object's URI and MIME type as they were.
		if (collection instanceof SingleCollection) {
			SingleCollection cloned = (SingleCollection) collection;
			mImageUri = cloned.mImageUri;
			mMimeType = cloned.mMimeType;
		}
	}

	@Override
	public boolean isReady() {
		return true; 
	}
	
	String mMimeType = null;
}
