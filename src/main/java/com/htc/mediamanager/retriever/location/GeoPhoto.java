/*
 * Holds one geotagged media item: its coordinates and photo id, which the constructor fixes, plus
 * size, media-store metadata, dates, city names, locale and owning group, all filled in later
 * through setters. getCoverMediaObject copies these fields into a MediaObject for display.
 * isNewerThan orders two items by photo time, then by file path. getPhotoUniqueId picks between
 * the doc id and the numeric photo id depending on the service-type bits.
 */
package com.htc.mediamanager.retriever.location;

import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.Thumbnail;

import java.util.ArrayList;

/**
 * Location info of a photo shown on a map.
 */

public class GeoPhoto {

    /**
     * English city name, as toString labels it; LocaleCityNameRetrieveHookAction copies it into
     * mName when a lookup finds no localized result.
     */
    private String mId;
    private long mPhotoId;
    /**
     * Localized city name, set only when the looked-up city matches the system language or as the
     * fallback copy of mId.
     */
    private String mName;

    private int mWidth;
    private int mHeight;

    /**
     * Group this photo was placed in; it is set from outside and only stored here.
     */
    private LocationGroup mBelongedGroup;

    // For mapped from a MediaObject
    private int mServiceType = 1;
    private String mTitle;
    private String mDisplayName;
    private long mDuration;
    private String mDocId;
    private long mFileSize;
    private int mMediaType;
    private int mFavorite;
    private String mMimeType;
    private int mHtcType;
    private String mFilePath;
    private String mThumbnailPath;
    private double mLatitude;
    private double mLongitude;
    private long mPhotoTime;
    private long mDateUser;
    private long mDateTaken;
    private long mDateModified;
    private long mDateAdded;
    private int mOrientation;
    private ArrayList<Thumbnail> mThumbnailList;
    private String mCountryCode;
    private String mLocale;

    /**
     * Latitude, longitude and photo id have no setters, so they stay fixed for the object's life.
     */
    public GeoPhoto(double latitude, double longitude, long photoId) {
        mLatitude = latitude;
        mLongitude = longitude;
        mPhotoId = photoId;
    }

    public void setWidthAndHeight(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }

    public void setTitleAndDisplayName(String title, String displayName) {
        mTitle =title;
        mDisplayName = displayName;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDisplayName() {
        return mDisplayName;
    }

    public void setDuration(long duration) {
        mDuration = duration;
    }

    public long getDuration() {
        return mDuration;
    }

    public int getServiceType() {
        return mServiceType;
    }

    /**
     * 0x1e is binary 11110, so bit 0 (the local bit that GeoPhotoLoader tests) is excluded; with
     * the default service type 1, 1 & 0x1e is 0 and the result is false.
     */
    public boolean isOnline() {
        // any of the online service bits
        return (getServiceType() & 0x1e) > 0;
    }

    public String getDocId() {
        return mDocId;
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void setFileSize(long fileSize) {
        mFileSize = fileSize;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setMediaType(int type) {
        mMediaType = type;
    }

    public int getFavorite() {
        return mFavorite;
    }

    public void setFavorite(int favorite) {
        mFavorite = favorite;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public int getHtcType() {
        return mHtcType;
    }

    public void setHtcType(int htcType) {
        mHtcType = htcType;
    }

    public void setFilePath(String path) {
        mFilePath = path;
    }

    public String getFilePath() {
        return mFilePath;
    }
    public String getCountryCode() {
        return mCountryCode;
    }

    public void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    public String getCurrentLocale() {
        return mLocale;
    }

    public void setCurrentLocale(String mLocale) {
        this.mLocale = mLocale;
    }

    public String getId() {
        return mId;
    }
    public void setId(String id) {
        this.mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public long getPhotoId() {
        return mPhotoId;
    }

    /**
     * Online items are identified by doc id and local ones by the numeric photo id turned into
     * text; with service type 1 this yields, for example, "42" for photo id 42.
     */
    public String getPhotoUniqueId() {
        return isOnline() ? getDocId() : String.valueOf(getPhotoId());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("eng city:").append(mId);
        sb.append(", locale city:").append(mName);

        sb.append(", current locale:").append(getCurrentLocale());

        return sb.toString();
    }

    /**
     * Later photo time wins; equal times fall back to lexicographic file-path order, so times 100
     * and 100 with paths "b" and "a" give true. Identical paths give false. When the times tie,
     * both file paths must be non-null, or compareTo throws a NullPointerException.
     */
    public boolean isNewerThan(GeoPhoto other) {
        boolean result = true;
        if (getPhotoTime() > other.getPhotoTime()) result = true;
        else if (getPhotoTime() < other.getPhotoTime()) result = false;
        else {
            if (mFilePath.compareTo(other.mFilePath) > 0) {
                result = true;
            } else {
                result = false;
            }
        }
        return result;
    }

    public void setBelongedGroup(LocationGroup group) {
        mBelongedGroup = group;
    }

    public LocationGroup getBelongedGroup() {
        return mBelongedGroup;
    }

    public void setOrientation(int orientation) {
        mOrientation = orientation;
    }

    public int getOrientation() {
        return mOrientation;
    }

    /**
     * Arguments are positional and must follow MediaObject's constructor order; latitude and
     * longitude are narrowed from double to float, and the four database dates are passed straight
     * from their fields.
     */
    public MediaObject getCoverMediaObject() {
        MediaObject object = new MediaObject(getPhotoId(),
                this.getFavorite(),
                getHtcType(),
                getMediaType(),
                getOrientation(),
                getPhotoTime(),
                getFileSize(),
                getFilePath(),
                getMimeType(),
                getServiceType(),
                getThumbnailPath(),
                getWidth(),
                getHeight(),
                (float) getLatitude(),
                (float) getLongitude(),
                getTitle(),
                getDisplayName(),
                getDuration(),
                getDocId(),
                mDateTaken,
                mDateModified,
                mDateAdded,
                mDateUser);
        // The thumbnail list is attached only when present, so the MediaObject gets no thumbnail
        // items otherwise.
        if (mThumbnailList != null) {
            object.addThumbnailItems(mThumbnailList);
        }
        return object;
    }

    /**
     * Photo time drives isNewerThan and becomes the MediaObject's time argument; it is separate
     * from the taken, modified, added and user dates.
     */
    public long getPhotoTime() {
        return mPhotoTime;
    }

    public void setPhotoTime(long time) {
        mPhotoTime = time;
    }

    public void setDateUser(long dateUser) {
        mDateUser = dateUser;
    }

    /**
     * Sets the three media-store dates together; they are read only by getCoverMediaObject.
     */
    public void setPhotoDbTime(long taken, long modified, long added) {
        mDateTaken = taken;
        mDateModified = modified;
        mDateAdded = added;
    }
}
