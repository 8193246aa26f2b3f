/*
 * A GalleryMedia whose parcel holds only the content id, id and service type. update copies those
 * same three fields from another GalleryMedia and ignores null. CREATOR rebuilds an instance
 * through the protected constructor, which calls readFromParcel.
 */
package com.htc.album.helper;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.opensense2.album.util.GalleryMedia;

public class VirtualGalleryMedia extends GalleryMedia {

	public static final Parcelable.Creator<VirtualGalleryMedia> CREATOR = new Parcelable.Creator<VirtualGalleryMedia>() {
		@Override
		public VirtualGalleryMedia createFromParcel(Parcel in) {
			return new VirtualGalleryMedia(in);
		}

		@Override
		public VirtualGalleryMedia[] newArray(int size) {
			return new VirtualGalleryMedia[size];
		}
	};
	
	public VirtualGalleryMedia(GalleryMedia gMedia) {
		super(gMedia);
	}

	@Override
	public void update(GalleryMedia gMedia) {
		if (gMedia != null) {
			mContentId = gMedia.getContentId();
			mId = gMedia.Id();
			mServiceType = gMedia.getServiceType();
		}
	}
	
    protected VirtualGalleryMedia(Parcel in) {
		super();
		readFromParcel(in);
	}

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    	// The write order here must match the read order in readFromParcel.
    	dest.writeString(mContentId);
    	dest.writeLong(mId);
    	dest.writeInt(mServiceType);
    }

	@Override
	protected void readFromParcel(Parcel in) {
		mContentId = in.readString();
		mId = in.readLong();
		mServiceType = in.readInt();
	}
}
