/*
 * Holds one cache row's record id, photo id, coordinates and file size. It also carries a fixed
 * photo id that is null until CacheFixer sets it after a match. When a row is reinserted,
 * CityCacheDbHelper writes this fixed id in place of the original photo id.
 */
package com.htc.mediamanager.providers.location;

public class LocationCache {
    
    private long mRecordId = -1;
    private String mPhotoId = null;
    private double mPhotoLatitude = 0;
    private double mPhotoLongitude = 0;
    /**
     * The constructor always overwrites these defaults, so -1 is not a state that construction can
     * leave behind.
     */
    private long mPhotoSize = -1;
    private String mFixedPhotoId;
    
    public LocationCache(long recordId, String photoId, 
            double photoLatitude, double photoLongitude, long photoSize) {
        mRecordId = recordId;
        mPhotoId = photoId;
        mPhotoLatitude = photoLatitude;
        mPhotoLongitude = photoLongitude;
        mPhotoSize = photoSize;
    }
    
    public long getRecordId() { return mRecordId; }
    public String getPhotoId() { return mPhotoId; }
    public void setFixedPhotoId(String photoId) { mFixedPhotoId = photoId; }
    public String getFixedPhotoId() { return mFixedPhotoId; }
    public double getPhotoLatitude() { return mPhotoLatitude; }
    public double getPhotoLongitude() { return mPhotoLongitude; }
    public long getPhotoSize() { return mPhotoSize; }
    
}
