/*
 * Holds one media row as unchanging fields plus a mutable rank and thumbnail list, and sends it
 * between processes by writing every field to a Parcel in a fixed order. The Parcel constructor
 * reads the fields back in that same order, and an int flag tells whether a thumbnail list
 * follows. The copy constructor puts the thumbnails into a new ArrayList, so adding items to the
 * copy leaves the source's list alone. The two comparators order rows by date time, then by id.
 */
package com.htc.lib1.mediamanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

/**
 * Stand-in for the media-manager client library's MediaObject: one photo or video row as MMService
 * reads it from the media-manager provider and sends it to its clients (Parcelable).
 */
public class MediaObject implements Parcelable {
    private final long mId;
    private final int mFavorite;
    private final int mHtcType;
    private final int mMediaType;
    private final int mDegreeRotated;
    private final long mDateTime;
    private final long mFileSize;
    private final String mDataPath;
    private final String mMimeType;
    private final int mServiceType;
    private final String mThumbnailPath;
    private final int mWidth;
    private final int mHeight;
    private final float mLatitude;
    private final float mLongitude;
    private final String mTitle;
    private final String mDisplayName;
    private final long mDuration;
    private final String mDocId;
    private final long mDBDateTaken;
    private final long mDBDateModify;
    private final long mDBDateAdded;
    private final long mDBDateUser;
    private float mShoeboxRank;
    private ArrayList<Thumbnail> mThumbnails;

    public MediaObject(long id, int favorite, int htcType, int mediaType, int degreeRotated, long date,
            long fileSize, String dataPath, String mimeType, int serviceType, String thumbnailPath,
            int width, int height, float latitude, float longitude, String title, String displayName,
            long duration, String docId, long dbDateTaken, long dbDateModify, long dbDateAdded,
            long dbDateUser) {
        mId = id;
        mFavorite = favorite;
        mHtcType = htcType;
        mMediaType = mediaType;
        mDegreeRotated = degreeRotated;
        mDateTime = date;
        mFileSize = fileSize;
        mDataPath = dataPath;
        mMimeType = mimeType;
        mServiceType = serviceType;
        mThumbnailPath = thumbnailPath;
        mWidth = width;
        mHeight = height;
        mLatitude = latitude;
        mLongitude = longitude;
        mTitle = title;
        mDisplayName = displayName;
        mDuration = duration;
        mDocId = docId;
        mDBDateTaken = dbDateTaken;
        mDBDateModify = dbDateModify;
        mDBDateAdded = dbDateAdded;
        mDBDateUser = dbDateUser;
    }

    public MediaObject(MediaObject o) {
        this(o.mId, o.mFavorite, o.mHtcType, o.mMediaType, o.mDegreeRotated, o.mDateTime, o.mFileSize,
                o.mDataPath, o.mMimeType, o.mServiceType, o.mThumbnailPath, o.mWidth, o.mHeight,
                o.mLatitude, o.mLongitude, o.mTitle, o.mDisplayName, o.mDuration, o.mDocId,
                o.mDBDateTaken, o.mDBDateModify, o.mDBDateAdded, o.mDBDateUser);
        mShoeboxRank = o.mShoeboxRank;
        mThumbnails = o.mThumbnails == null ? null : new ArrayList<Thumbnail>(o.mThumbnails);
    }

    protected MediaObject(Parcel in) {
        this(in.readLong(), in.readInt(), in.readInt(), in.readInt(), in.readInt(), in.readLong(),
                in.readLong(), in.readString(), in.readString(), in.readInt(), in.readString(),
                in.readInt(), in.readInt(), in.readFloat(), in.readFloat(), in.readString(),
                in.readString(), in.readLong(), in.readString(), in.readLong(), in.readLong(),
                in.readLong(), in.readLong());
        mShoeboxRank = in.readFloat();
        mThumbnails = in.readInt() != 0 ? in.createTypedArrayList(Thumbnail.CREATOR) : null;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(mId);
        out.writeInt(mFavorite);
        out.writeInt(mHtcType);
        out.writeInt(mMediaType);
        out.writeInt(mDegreeRotated);
        out.writeLong(mDateTime);
        out.writeLong(mFileSize);
        out.writeString(mDataPath);
        out.writeString(mMimeType);
        out.writeInt(mServiceType);
        out.writeString(mThumbnailPath);
        out.writeInt(mWidth);
        out.writeInt(mHeight);
        out.writeFloat(mLatitude);
        out.writeFloat(mLongitude);
        out.writeString(mTitle);
        out.writeString(mDisplayName);
        out.writeLong(mDuration);
        out.writeString(mDocId);
        out.writeLong(mDBDateTaken);
        out.writeLong(mDBDateModify);
        out.writeLong(mDBDateAdded);
        out.writeLong(mDBDateUser);
        out.writeFloat(mShoeboxRank);
        out.writeInt(mThumbnails != null ? 1 : 0);
        if (mThumbnails != null) out.writeTypedList(mThumbnails);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<MediaObject> CREATOR = new Parcelable.Creator<MediaObject>() {
        @Override
        public MediaObject createFromParcel(Parcel in) {
            return new MediaObject(in);
        }

        @Override
        public MediaObject[] newArray(int size) {
            return new MediaObject[size];
        }
    };

    /** Older first; equal times by id. */
    public static final Comparator<MediaObject> COMPARATOR_BY_TIME_ASC = new Comparator<MediaObject>() {
        @Override
        public int compare(MediaObject l, MediaObject r) {
            if (l.mDateTime != r.mDateTime) {
                return l.mDateTime < r.mDateTime ? -1 : 1;
            }
            return l.mId < r.mId ? -1 : (l.mId > r.mId ? 1 : 0);
        }
    };

    /** Newer first; equal times by id, higher first. */
    public static final Comparator<MediaObject> COMPARATOR_BY_TIME_DESC = new Comparator<MediaObject>() {
        @Override
        public int compare(MediaObject l, MediaObject r) {
            return COMPARATOR_BY_TIME_ASC.compare(r, l);
        }
    };

    /** The date time as a calendar of the default time zone. */
    public Calendar getDisplayCalendar() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(mDateTime);
        return c;
    }

    public void addThumbnailItems(ArrayList<Thumbnail> thumbnails) {
        if (thumbnails == null) return;
        if (mThumbnails == null) mThumbnails = new ArrayList<Thumbnail>();
        mThumbnails.addAll(thumbnails);
    }

    public long getId() { return mId; }
    public int getFavorite() { return mFavorite; }
    public int getHtcType() { return mHtcType; }
    public int getMediaType() { return mMediaType; }
    public int getDegreeRotated() { return mDegreeRotated; }
    public long getDateTime() { return mDateTime; }
    public long getFileSize() { return mFileSize; }
    public String getDataPath() { return mDataPath; }
    public String getMimeType() { return mMimeType; }
    public int getServiceType() { return mServiceType; }
    public String getThumbnailPath() { return mThumbnailPath; }
    public int getWidth() { return mWidth; }
    public int getHeight() { return mHeight; }
    public float getLatitude() { return mLatitude; }
    public float getLongitude() { return mLongitude; }
    public String getTitle() { return mTitle; }
    public String getDisplayName() { return mDisplayName; }
    public long getDuration() { return mDuration; }
    public String getDocId() { return mDocId; }
    public long getDBDateTaken() { return mDBDateTaken; }
    public long getDBDateModify() { return mDBDateModify; }
    public long getDBDateAdded() { return mDBDateAdded; }
    public long getDBDateUser() { return mDBDateUser; }
    public float getShoeboxRank() { return mShoeboxRank; }
    public void setShoeboxRank(float rank) { mShoeboxRank = rank; }
}
