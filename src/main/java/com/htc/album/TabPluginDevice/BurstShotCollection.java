/*
 * Defines a burst-shot album collection that adds a cover file path to the state its parent keeps.
 * The path is carried through each persistence route. It goes into the bundle used to build the
 * image list, is saved to and loaded from SharedPreferences under getCoverPathKey(), and is
 * written to the parcel after the parent's fields. getCoverImage scans the loaded image list for
 * the first item flagged as the continuous-photo cover.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.R;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

public class BurstShotCollection extends AlbumCollection {
	
	/**
	 * Null until set by a constructor, setCoverPath, clone, a preference load or a parcel read.
	 */
	protected String mCoverPath = null;
	/**
	 * Sort order handed to burstImages; nothing in this class changes it.
	 */
	protected int mSortOrder = 1;
	/**
	 * -1 means no next cover id has been set; this class only stores and returns it.
	 */
	protected long mNextCoverId = -1L;
	
	protected BurstShotCollection(){}//do nothing for CREATOR
	
	protected BurstShotCollection(Context context, String displayName, String bucketID, String coverPath)
	{
		// bucketID is not used; the parent always receives the fixed burst-shots string.
		super(context, displayName, "com.htc.HTCAlbum.BURST_SHOTS", "");
		mCoverPath = coverPath;
	}
	
	protected BurstShotCollection(Parcel in) {
		// The parent's fields are read first and the cover path last, matching writeToParcel.
		readFromParcel(in);
	}
	
	/**
	 * Default One will create BurstShots collection.
	 * @param coverPath
	 */
	public BurstShotCollection(Context context, String bucketID, String coverPath)
	{
		// The fixed string is passed as the display name, and bucketID is dropped here too.
		this(context, "com.htc.HTCAlbum.BURST_SHOTS", "com.htc.HTCAlbum.BURST_SHOTS", coverPath);
	}
	
	public void setCoverPath(String coverPath) {
		mCoverPath = coverPath;
	}
	
	@Override
	protected void setProperties(Context context, String displayName) {
		// The displayName argument is ignored because the label always comes from a string
		// resource, and both media-type masks get the same value.
		mDisplayName = context.getString(R.string.header_bar_burst_shots);
		mSupportedMediaTypes = 257;
		mContainsMediaTypes = 257;
	}
	
	public void setNextCoverId(long coverId) {
		mNextCoverId = coverId;
	}
	
	public long getNextCoverId() {
		return mNextCoverId;
	}
	
	@Override
	protected ImageManager.IImageList makeList(Context context, CollectionManager<? extends AlbumCollection> mgr, Bundle bundle)
	{
		// A null bundle is replaced so the cover path can always be attached; a bundle the caller
		// supplies is changed in place.
		if (bundle == null) {
			bundle = new Bundle();
		}
		bundle.putString(getCoverPathKey(), mCoverPath);
		return ImageManager.instance().burstImages(context, mSortOrder, mId, bundle);
	}
	
	@Override
	public boolean isReady() {
		return true;
	}
	
	public GalleryMedia getCoverImage()
	{
		GalleryMedia image = null;
		// Checks indices 0 to count-1 and returns the first flagged item, or null. For example,
		// with 3 photos and only index 2 flagged, indices 0 and 1 are checked and index 2 is
		// returned.
		final int count = getPhotoCount();
		ImageManager.IImageList imageList = getImageList();
		for( int index = 0; index < count; index++ ) {
			image = imageList.getMediaAt(index);
			if (image.isContinuousPhotoCover()) {
				return image;
			}
		}
		return null;
	}
	
	@Override
	public void clone(GalleryCollection collection)
	{
		super.clone(collection);
		// Only another BurstShotCollection supplies a cover path; for other types mCoverPath keeps
		// its current value.
		if (collection instanceof BurstShotCollection) {
			BurstShotCollection bsC = (BurstShotCollection) collection;
			mCoverPath = bsC.mCoverPath;
		}
	}
	
	@Override
	protected void onSaveToPerference(SharedPreferences.Editor paramEditor) {
		super.onSaveToPerference(paramEditor);
		paramEditor.putString(getCoverPathKey(), mCoverPath);
	}

	/**
	 * Subclasses can override this to store the path under another key in both preferences and the
	 * list bundle.
	 */
	protected String getCoverPathKey()
	{
		return "key_BurstShot_CoverFilePath";
	}

	@Override
	protected void onLoadFromPreference(SharedPreferences paramSharedPreferences) {
		super.onLoadFromPreference(paramSharedPreferences);
		// A missing key yields null, the same as the field's initial value.
		mCoverPath = paramSharedPreferences.getString(getCoverPathKey(), null);
	}

	public void readFromParcel(Parcel in)
	{
		super.readFromParcel(in);
		// This must read in the same order that writeToParcel writes.
		mCoverPath = in.readString();
	}

	public void writeToParcel(Parcel out, int arg1)
	{
		super.writeToParcel(out, arg1);
		out.writeString(mCoverPath);
	}
	
	public static final Parcelable.Creator<BurstShotCollection> CREATOR = new Parcelable.Creator<BurstShotCollection>()
	{
		public BurstShotCollection createFromParcel(Parcel in)
		{
			return new BurstShotCollection(in);
		}
		public BurstShotCollection[] newArray(int size)
		{
			return new BurstShotCollection[size];
		}
	};
}
