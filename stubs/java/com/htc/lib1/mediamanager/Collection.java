package com.htc.lib1.mediamanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import java.util.ArrayList;

/**
 * Stand-in for the media-manager client library's Collection: a Parcelable group of media (album,
 * event, location, tag) as MMService builds it and sends it to its clients.
 */
public class Collection implements Parcelable, Comparable<Collection> {
    protected String mCollectionType;
    protected String mId;
    protected String mName;
    protected String mNameLocale;
    protected String mDateName;
    protected int mSourceType;
    protected int mMediaType;
    protected int mContainsMediaType;
    protected int mLevel;
    protected long mTime;
    protected float mLatitude = 255.0F;
    protected float mLongitude = 255.0F;
    protected CoverImage mCoverImage;
    protected MediaObject mCoverMedia;
    protected ArrayList<MediaObject> mCoverMediaList;
    protected ArrayList<Collection> mSubCollectionList;
    private Bundle mBundleExtra;
    private int mImageCount;
    private int mVideoCount;
    private int mDrmImageCount;
    private int mDrmVideoCount;
    private int mOnlineImageCount;
    private int mOnlineVideoCount;
    private boolean mVisibility = true;
    private int mTaggedType;

    public Collection(String collectionType, String id, String name) {
        mCollectionType = collectionType;
        mId = id;
        mName = name;
    }

    public Collection(Collection c) {
        mCollectionType = c.mCollectionType;
        mId = c.mId;
        mName = c.mName;
        mNameLocale = c.mNameLocale;
        mDateName = c.mDateName;
        mSourceType = c.mSourceType;
        mMediaType = c.mMediaType;
        mContainsMediaType = c.mContainsMediaType;
        mLevel = c.mLevel;
        mTime = c.mTime;
        mLatitude = c.mLatitude;
        mLongitude = c.mLongitude;
        mCoverImage = c.mCoverImage;
        mCoverMedia = c.mCoverMedia;
        mCoverMediaList = c.mCoverMediaList == null ? null : new ArrayList<MediaObject>(c.mCoverMediaList);
        mSubCollectionList = c.mSubCollectionList == null ? null : new ArrayList<Collection>(c.mSubCollectionList);
        mBundleExtra = c.mBundleExtra == null ? null : new Bundle(c.mBundleExtra);
        mImageCount = c.mImageCount;
        mVideoCount = c.mVideoCount;
        mDrmImageCount = c.mDrmImageCount;
        mDrmVideoCount = c.mDrmVideoCount;
        mOnlineImageCount = c.mOnlineImageCount;
        mOnlineVideoCount = c.mOnlineVideoCount;
        mVisibility = c.mVisibility;
        mTaggedType = c.mTaggedType;
    }

    protected Collection(Parcel in) {
        mCollectionType = in.readString();
        mId = in.readString();
        mName = in.readString();
        mNameLocale = in.readString();
        mDateName = in.readString();
        mSourceType = in.readInt();
        mMediaType = in.readInt();
        mContainsMediaType = in.readInt();
        mLevel = in.readInt();
        mTime = in.readLong();
        mLatitude = in.readFloat();
        mLongitude = in.readFloat();
        mCoverImage = in.readInt() != 0 ? CoverImage.CREATOR.createFromParcel(in) : null;
        mCoverMedia = in.readInt() != 0 ? MediaObject.CREATOR.createFromParcel(in) : null;
        mCoverMediaList = in.readInt() != 0 ? in.createTypedArrayList(MediaObject.CREATOR) : null;
        mSubCollectionList = in.readInt() != 0 ? in.createTypedArrayList(CREATOR) : null;
        mBundleExtra = in.readBundle(Collection.class.getClassLoader());
        mImageCount = in.readInt();
        mVideoCount = in.readInt();
        mDrmImageCount = in.readInt();
        mDrmVideoCount = in.readInt();
        mOnlineImageCount = in.readInt();
        mOnlineVideoCount = in.readInt();
        mVisibility = in.readInt() != 0;
        mTaggedType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(mCollectionType);
        out.writeString(mId);
        out.writeString(mName);
        out.writeString(mNameLocale);
        out.writeString(mDateName);
        out.writeInt(mSourceType);
        out.writeInt(mMediaType);
        out.writeInt(mContainsMediaType);
        out.writeInt(mLevel);
        out.writeLong(mTime);
        out.writeFloat(mLatitude);
        out.writeFloat(mLongitude);
        out.writeInt(mCoverImage != null ? 1 : 0);
        if (mCoverImage != null) mCoverImage.writeToParcel(out, flags);
        out.writeInt(mCoverMedia != null ? 1 : 0);
        if (mCoverMedia != null) mCoverMedia.writeToParcel(out, flags);
        out.writeInt(mCoverMediaList != null ? 1 : 0);
        if (mCoverMediaList != null) out.writeTypedList(mCoverMediaList);
        out.writeInt(mSubCollectionList != null ? 1 : 0);
        if (mSubCollectionList != null) out.writeTypedList(mSubCollectionList);
        out.writeBundle(mBundleExtra);
        out.writeInt(mImageCount);
        out.writeInt(mVideoCount);
        out.writeInt(mDrmImageCount);
        out.writeInt(mDrmVideoCount);
        out.writeInt(mOnlineImageCount);
        out.writeInt(mOnlineVideoCount);
        out.writeInt(mVisibility ? 1 : 0);
        out.writeInt(mTaggedType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Collection> CREATOR = new Parcelable.Creator<Collection>() {
        @Override
        public Collection createFromParcel(Parcel in) {
            return new Collection(in);
        }

        @Override
        public Collection[] newArray(int size) {
            return new Collection[size];
        }
    };

    /** Newer collections first. */
    public static final java.util.Comparator<Collection> COMPARATOR_BY_TIME_DESC = new java.util.Comparator<Collection>() {
        @Override
        public int compare(Collection l, Collection r) {
            return l.mTime < r.mTime ? 1 : (l.mTime > r.mTime ? -1 : 0);
        }
    };

    /** Newer collections first; equal times by collection type, then id. */
    @Override
    public int compareTo(Collection c) {
        if (mTime != c.mTime) {
            return mTime < c.mTime ? 1 : -1;
        }
        int r = compare(mCollectionType, c.mCollectionType);
        return r != 0 ? r : compare(mId, c.mId);
    }

    private static int compare(String a, String b) {
        return a == null ? (b == null ? 0 : -1) : (b == null ? 1 : a.compareTo(b));
    }

    /** Counts one item by its media-manager media type (1, 14, 16, 224, 256, 512). */
    public void addCount(int mediaType, int serviceType) {
        switch (mediaType) {
            case 1: mImageCount++; break;
            case 14: mDrmImageCount++; break;
            case 16: mVideoCount++; break;
            case 224: mDrmVideoCount++; break;
            case 256: mOnlineImageCount++; break;
            case 512: mOnlineVideoCount++; break;
            default: break;
        }
    }

    public int getTotalCount() {
        return mImageCount + mVideoCount + mDrmImageCount + mDrmVideoCount + mOnlineImageCount + mOnlineVideoCount;
    }

    /** The grid key of its location (GeoInfoHelper). */
    public long getLocationKey() {
        return com.htc.lib1.mediamanager.utils.GeoInfoHelper.genLocationKey(mLatitude, mLongitude);
    }

    public String getCollectionType() { return mCollectionType; }
    public String getId() { return mId; }
    public void setId(String id) { mId = id; }
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }
    public String getNameLocale() { return mNameLocale; }
    public void setNameLocale(String locale) { mNameLocale = locale; }
    public String getDateName() { return mDateName; }
    public void setDateName(String dateName) { mDateName = dateName; }
    public int getSourceType() { return mSourceType; }
    public void setSourceType(int sourceType) { mSourceType = sourceType; }
    public int getMediaType() { return mMediaType; }
    public void setMediaType(int mediaType) { mMediaType = mediaType; }
    public int getContainsMediaType() { return mContainsMediaType; }
    public void setContainsMediaType(int mediaType) { mContainsMediaType = mediaType; }
    public int getLevel() { return mLevel; }
    public void setLevel(int level) { mLevel = level; }
    public long getTime() { return mTime; }
    public void setTime(long time) { mTime = time; }
    public float getLatitude() { return mLatitude; }
    public void setLatitude(float latitude) { mLatitude = latitude; }
    public float getLongitude() { return mLongitude; }
    public void setLongitude(float longitude) { mLongitude = longitude; }
    public CoverImage getCover() { return mCoverImage; }
    public void setCover(CoverImage cover) { mCoverImage = cover; }

    /** The cover from a row bundle of the provider (MediaStore column keys); none when it has no _id. */
    public void setCover(Bundle row) {
        if (row == null || !row.containsKey("_id")) {
            mCoverImage = null;
            return;
        }
        int mediaType = row.getInt("media_type") == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO ? 16 : 1;
        mCoverImage = new CoverImage(row.getLong("_id"), row.getInt("favorite"), row.getInt("htc_type"), mediaType,
                row.getInt("orientation"), row.getLong("date_modified"), row.getLong("_size"),
                row.getString("_data"), row.getString("mime_type"));
    }
    public MediaObject getCoverMedia() { return mCoverMedia; }
    public void setCoverMedia(MediaObject mo) { mCoverMedia = mo; }
    public ArrayList<MediaObject> getCoverMediaList(Bundle extras) { return mCoverMediaList; }
    public void setCoverMediaList(ArrayList<MediaObject> list) { mCoverMediaList = list; }
    public ArrayList<Collection> getSubCollectionList() { return mSubCollectionList; }
    public Bundle getBundleExtra() { return mBundleExtra; }
    public void setBundleExtra(Bundle extra) { mBundleExtra = extra; }
    public int getImageCount() { return mImageCount; }
    public void setImageCount(int count) { mImageCount = count; }
    public int getVideoCount() { return mVideoCount; }
    public void setVideoCount(int count) { mVideoCount = count; }
    public int getDrmImageCount() { return mDrmImageCount; }
    public void setDrmImageCount(int count) { mDrmImageCount = count; }
    public int getDrmVideoCount() { return mDrmVideoCount; }
    public void setDrmVideoCount(int count) { mDrmVideoCount = count; }
    public int getOnlineImageCount() { return mOnlineImageCount; }
    public void setOnlineImageCount(int count) { mOnlineImageCount = count; }
    public int getOnlineVideoCount() { return mOnlineVideoCount; }
    public void setOnlineVideoCount(int count) { mOnlineVideoCount = count; }
    public boolean isHiding() { return !mVisibility; }
    public void setVisibility(boolean visible) { mVisibility = visible; }
    public void setTaggedType(int type) { mTaggedType = type; }
}
