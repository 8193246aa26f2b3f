/*
 * Extends the gallery collection with six media counts: local, cloud and DRM, each split into
 * images and videos. bindData fills the counts from a media-manager Collection, and clone copies
 * them from another AlbumCollection. They are written to a Parcel after the superclass fields, and
 * to a headered string after the superclass's own formatted string. writeToParcel and
 * readFromParcel must keep the same field order, and so must toFormatedString and readFrom. merge
 * keeps the larger photo count and the cover picked by getLatestCover.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

import java.util.ArrayList;

public class AlbumCollection extends GalleryCollection
{
	public AlbumCollection()
	{
	}

	public AlbumCollection(Context context)
	{
		super(context);
	}

	public AlbumCollection(Context context, int sourceType, String type, String id, String displayName)
	{
		super(context, sourceType, type, id, displayName);
	}

	public AlbumCollection(Context context, Collection inCollection)
	{
		super(context, inCollection);
		// bindData fills the six counts from inCollection and also repeats the superclass binding
		// through super.bindData.
		bindData(inCollection);
	}

	protected AlbumCollection(Parcel in)
	{
		// No context is passed to the superclass here; every field comes from the Parcel, in the
		// order writeToParcel wrote it.
		readFromParcel(in);
	}

	public AlbumCollection(Context context, String type, String id, String displayName)
	{
		super(context, type, id, displayName);
	}

	/**
	 * AlbumSeparatorCollection overrides this to return true, which is how separator entries are
	 * told apart from real albums.
	 */
	public boolean isSeparator()
	{
		return false;
	}

	@Override
	public void merge(GalleryCollection inCollection)
	{
		if (inCollection != null)
		{
			// The photo count only grows: with 10 here and 12 incoming it becomes 12, and with 8
			// incoming it stays 10.
			if (inCollection.getPhotoCount() > mPhotoCnt)
			{
				setPhotoCount(inCollection.getPhotoCount());
			}
			CoverMedia localCover = getLatestCover(mCoverMedia, inCollection.getCover());
			// This is an identity check, so setCover runs only when getLatestCover picked the
			// incoming cover.
			if (localCover != mCoverMedia)
			{
				setCover(localCover);
			}
		}
	}

	/**
	 * A null side yields the other side, and both null yields null. Otherwise CoverMedia.compare
	 * decides: a result of 0 or less keeps leftCover, so a tie favours the left argument.
	 */
	public static CoverMedia getLatestCover(CoverMedia leftCover, CoverMedia rightCover)
	{
		CoverMedia coverMedia, rsCover = null;
		coverMedia = leftCover;
		if (rightCover != null)
		{
			if (leftCover == null)
			{
				rsCover = rightCover;
			}
			else
			{
				int dateWeight;
				dateWeight = CoverMedia.compare(coverMedia, rightCover);
				if (dateWeight <= 0)
				{
					rsCover = coverMedia;
				}
				else
				{
					rsCover = rightCover;
				}
			}
		}
		else
		{
			rsCover = coverMedia;
		}
		return rsCover;
	}

	/**
	 * Every count starts at -1, meaning not yet bound, and stays there if bindData receives null.
	 */
	protected int mLocalImageCount = -1;

	protected int mLocalVideoCount = -1;

	protected int mCloudImageCount = -1;

	protected int mCloudVideoCount = -1;

	protected int mDrmImageCount = -1;

	protected int mDrmVideoCount = -1;

	@Override
	public void bindData(Collection inCollection)
	{
		if (inCollection != null)
		{
			super.bindData(inCollection);
			mLocalImageCount = inCollection.getImageCount();
			mLocalVideoCount = inCollection.getVideoCount();
			mCloudImageCount = inCollection.getOnlineImageCount();
			mCloudVideoCount = inCollection.getOnlineVideoCount();
			mDrmImageCount = inCollection.getDrmImageCount();
			mDrmVideoCount = inCollection.getDrmVideoCount();
		}
	}

	public int getLocalImageCount()
	{
		return mLocalImageCount;
	}

	public int getLocalVideoCount()
	{
		return mLocalVideoCount;
	}

	public int getCloudImageCount()
	{
		return mCloudImageCount;
	}

	public int getCloudVideoCount()
	{
		return mCloudVideoCount;
	}

	public int getDrmImageCount()
	{
		return mDrmImageCount;
	}

	public int getDrmVideoCount()
	{
		return mDrmVideoCount;
	}

	@SuppressWarnings(
	{
			"unchecked"
	})
	@Override
	public String toFormatedString()
	{
		// The order of additions defines the string layout: the superclass string first, then the
		// six counts exactly as readFrom reads them back.
		ArrayList al = new ArrayList();
		al.add(super.toFormatedString());
		al.add(String.valueOf(mLocalImageCount));
		al.add(String.valueOf(mLocalVideoCount));
		al.add(String.valueOf(mCloudImageCount));
		al.add(String.valueOf(mCloudVideoCount));
		al.add(String.valueOf(mDrmImageCount));
		al.add(String.valueOf(mDrmVideoCount));
		return capAllHeader(al);
	}

	@Override
	public void readFrom(boolean isVersionChange, int newVer, int oldVer, String strInput) throws Exception
	{
		// The first entry goes to the superclass. The six counts are read only when
		// isVersionChange is false, so after a version change they keep their current values (-1
		// on a new object). A non-numeric entry makes parseInt throw.
		ArrayList al = removeAllHeader(strInput);
		int idx = 0;
		if (al != null)
		{
			super.readFrom(isVersionChange, newVer, oldVer, (String) al.get(idx++));
			if (isVersionChange == false)
			{
				mLocalImageCount = Integer.parseInt((String) al.get(idx++));
				mLocalVideoCount = Integer.parseInt((String) al.get(idx++));
				mCloudImageCount = Integer.parseInt((String) al.get(idx++));
				mCloudVideoCount = Integer.parseInt((String) al.get(idx++));
				mDrmImageCount = Integer.parseInt((String) al.get(idx++));
				mDrmVideoCount = Integer.parseInt((String) al.get(idx++));
			}
		}
	}

	@Override
	public void clone(GalleryCollection inCollection)
	{
		super.clone(inCollection);
		// When the source is a plain GalleryCollection, only the superclass fields are copied and
		// the counts are left unchanged.
		if (inCollection instanceof AlbumCollection)
		{
			AlbumCollection albumC = (AlbumCollection) inCollection;
			mLocalImageCount = albumC.mLocalImageCount;
			mLocalVideoCount = albumC.mLocalVideoCount;
			mCloudImageCount = albumC.mCloudImageCount;
			mCloudVideoCount = albumC.mCloudVideoCount;
			mDrmImageCount = albumC.mDrmImageCount;
			mDrmVideoCount = albumC.mDrmVideoCount;
		}
	}

	@Override
	public void readFromParcel(Parcel in)
	{
		// The counts must be read in the same order writeToParcel wrote them, or they land in the
		// wrong fields.
		super.readFromParcel(in);
		mLocalImageCount = in.readInt();
		mLocalVideoCount = in.readInt();
		mCloudImageCount = in.readInt();
		mCloudVideoCount = in.readInt();
		mDrmImageCount = in.readInt();
		mDrmVideoCount = in.readInt();
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		super.writeToParcel(out, flags);
		out.writeInt(mLocalImageCount);
		out.writeInt(mLocalVideoCount);
		out.writeInt(mCloudImageCount);
		out.writeInt(mCloudVideoCount);
		out.writeInt(mDrmImageCount);
		out.writeInt(mDrmVideoCount);
	}

	/**
	 * createFromParcel goes through the protected Parcel constructor, which calls readFromParcel.
	 */
	public static final Parcelable.Creator<AlbumCollection> CREATOR = new Parcelable.Creator<AlbumCollection>()
	{
		@Override
		public AlbumCollection createFromParcel(Parcel in)
		{
			return new AlbumCollection(in);
		}

		@Override
		public AlbumCollection[] newArray(int size)
		{
			return new AlbumCollection[size];
		}
	};
}
