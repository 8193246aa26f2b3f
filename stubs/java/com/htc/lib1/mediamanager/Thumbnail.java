package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the media-manager client library's Thumbnail: a thumbnail item attached to a
 * MediaObject. The code only carries it along, so it holds nothing.
 */
public class Thumbnail implements Parcelable {
    @Override
    public void writeToParcel(Parcel out, int flags) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Thumbnail> CREATOR = new Parcelable.Creator<Thumbnail>() {
        @Override
        public Thumbnail createFromParcel(Parcel in) {
            return new Thumbnail();
        }

        @Override
        public Thumbnail[] newArray(int size) {
            return new Thumbnail[size];
        }
    };
}
