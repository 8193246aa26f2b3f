/*
 * GalleryMedia that also carries the id of the collection it was picked from. The id is written
 * after the parent's fields when parceled, and CREATOR rebuilds it through readFromParcel.
 */
package com.htc.album.picker;

import android.os.Parcel;
import android.os.Parcelable;

import com.htc.opensense2.album.util.GalleryMedia;

public class PickerItemMedia extends GalleryMedia {

	public static final Parcelable.Creator<PickerItemMedia> CREATOR = new Parcelable.Creator<PickerItemMedia>() {
		@Override
		public PickerItemMedia createFromParcel(Parcel in) {
			return (new PickerItemMedia(in));
		}

		@Override
		public PickerItemMedia[] newArray(int size) {
			return (new PickerItemMedia[size]);
		}
	};
	
	String mCId;
	
	public PickerItemMedia(){}
	
	public PickerItemMedia(String cId, GalleryMedia gm){
		super(gm);
		mCId = cId;
	}
	@Override
	public void update(GalleryMedia gm) {
		super.update(gm);
		// A plain update has no collection, so the id becomes empty rather than stale.
		mCId = "";
	}
	
	public void update(String cId,GalleryMedia gm){
		super.update(gm);
		mCId= cId;
	}

	private PickerItemMedia(Parcel in) { 
		readFromParcel(in);
	}
	
	@Override
	public void readFromParcel(Parcel in){
		// Order must mirror writeToParcel: parent fields first, then the id.
		super.readFromParcel(in);
		mCId = in.readString();
		return;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		super.writeToParcel(dest,flags);
		dest.writeString(mCId);
		return;
	}
	
	public String getCollectionId(){
		return mCId;
	}
	

}
