/*
 * Extends MediaObject with bucket, virtual folder, album and filter values plus a duplicate hash.
 * The constructor passes the shared values to the MediaObject constructor and keeps the five extra
 * ones here. The hash is set apart from construction through setDupHash1.
 */
package com.htc.mediamanager.crawler;

import com.htc.lib1.mediamanager.MediaObject;

public class MediaObjectEx extends MediaObject {
    private String  mBucketId;
    private String  mBucketDisplayName;
    private String  mVfoler;
    private String  mCAlbum;
    private int     mHtcFilter;

    /**
     * Stays 0 until setDupHash1 is called; LocalMediaLoader sets it from the deduplicate_hash1
     * column.
     */
    private long mDupHash1;

    public MediaObjectEx(long id, int favorite, int duplicateType, int internalMediaType,
                           int degreeRotated, long date, long fileSize, String dataPath,
                           String mimeType, int serviceType, String thumbnailPath,
                           int width, int height, float latitude, float longitude,
                           String title, String displayName, long duration, String streamId,
                           String bucketId, String bucketDisplayName,
                           String vFolder, String cAlbum, int htcFilter,
                           long dbDateTaken, long dbDateModify, long dbDateAdded, long dbDateUser) {
        super(id, favorite, duplicateType, internalMediaType, degreeRotated, date, fileSize, dataPath,
              mimeType, serviceType, thumbnailPath, width, height, latitude, longitude, title,
              displayName, duration, streamId, dbDateTaken, dbDateModify, dbDateAdded, dbDateUser);

        mBucketId = bucketId;
        mBucketDisplayName = bucketDisplayName;
        mVfoler = vFolder;
        mCAlbum = cAlbum;
        mHtcFilter = htcFilter;
    }

    public String getBucketId() {
        return mBucketId;
    }

    public String getBucketDisplayName() {
        return mBucketDisplayName;
    }

    public String getVfoler() {
        return mVfoler;
    }

    public String getCAlbum() {
        return mCAlbum;
    }


    public void setDupHash1(long val) {
        mDupHash1 = val;
    }

}
