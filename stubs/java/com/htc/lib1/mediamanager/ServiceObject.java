/*
 * Carries one service's name, type, state and filter flags through a Parcel in a fixed order.
 * setFiltered marks the filter as modified only when the value actually changes.
 */
package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the media-manager client library's ServiceObject: a media source service (name,
 * type, state, filtered flag) as MMService reports it. The filter flag remembers whether the
 * client changed it.
 */
public class ServiceObject implements Parcelable {
    private final String mName;
    private final int mType;
    private final int mState;
    private boolean mFiltered;
    private boolean mFilterModified;

    private ServiceObject(Parcel in) {
        mName = in.readString();
        mType = in.readInt();
        mState = in.readInt();
        mFiltered = in.readInt() != 0;
        mFilterModified = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mName);
        out.writeInt(mType);
        out.writeInt(mState);
        out.writeInt(mFiltered ? 1 : 0);
        out.writeInt(mFilterModified ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<ServiceObject> CREATOR = new Parcelable.Creator<ServiceObject>() {
        @Override
        public ServiceObject createFromParcel(Parcel in) {
            return new ServiceObject(in);
        }

        @Override
        public ServiceObject[] newArray(int size) {
            return new ServiceObject[size];
        }
    };

    public String getName() { return mName; }
    public int getType() { return mType; }
    public int getState() { return mState; }
    public boolean isFiltered() { return mFiltered; }
    public boolean isFilterModified() { return mFilterModified; }

    public void setFiltered(boolean filtered) {
        if (filtered != mFiltered) {
            mFiltered = filtered;
            mFilterModified = true;
        }
    }
}
