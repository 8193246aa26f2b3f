package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

/** Stand-in for the media-manager client library's CloudTagCollectionInfo: a tag of a medium (name, type), as MMService reports it. */
public class CloudTagCollectionInfo implements Parcelable {
    private final String mName;
    private final int mType;

    public CloudTagCollectionInfo(String name, int type) {
        mName = name;
        mType = type;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeInt(mType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CloudTagCollectionInfo> CREATOR = new Parcelable.Creator<CloudTagCollectionInfo>() {
        @Override
        public CloudTagCollectionInfo createFromParcel(Parcel in) {
            return new CloudTagCollectionInfo(in.readString(), in.readInt());
        }

        @Override
        public CloudTagCollectionInfo[] newArray(int size) {
            return new CloudTagCollectionInfo[size];
        }
    };

    public String getCloudTagName() { return mName; }
    public int getCloudTagType() { return mType; }
}
