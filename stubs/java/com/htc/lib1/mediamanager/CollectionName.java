package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the media-manager client library's CollectionName: a display name that MMService
 * found for a collection (by id and type), sent back through IonDisplayNameUpdateListener.
 */
public class CollectionName implements Parcelable {
    private final String mId;
    private final String mCollectionType;
    private final String mName;
    private final String mNameLocale;
    private final float mLatitude;
    private final float mLongitude;
    private final String mDateName;

    public CollectionName(String id, String collectionType, String name, String nameLocale,
            float latitude, float longitude, String dateName) {
        mId = id;
        mCollectionType = collectionType;
        mName = name;
        mNameLocale = nameLocale;
        mLatitude = latitude;
        mLongitude = longitude;
        mDateName = dateName;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mId);
        out.writeString(mCollectionType);
        out.writeString(mName);
        out.writeString(mNameLocale);
        out.writeFloat(mLatitude);
        out.writeFloat(mLongitude);
        out.writeString(mDateName);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<CollectionName> CREATOR = new Parcelable.Creator<CollectionName>() {
        @Override
        public CollectionName createFromParcel(Parcel in) {
            return new CollectionName(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readFloat(), in.readFloat(), in.readString());
        }

        @Override
        public CollectionName[] newArray(int size) {
            return new CollectionName[size];
        }
    };

    public String getCollectionID() { return mId; }
    public String getCollectionType() { return mCollectionType; }
    public String getDisplayName() { return mName; }
    public String getLocale() { return mNameLocale; }
    public String getDateName() { return mDateName; }
}
