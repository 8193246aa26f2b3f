/*
 * Holds one cached place as a value object: its name, grouping key, city and coordinates, plus
 * whether the user added it locally. The id, photo id, photo coordinates and size go to
 * LocationCache. With no setters, the fields stay fixed after construction.
 */
package com.htc.mediamanager.providers.location;

public class PlaceCache extends LocationCache {
    private String mGroupingKey;
    private String mBelongedCity;
    private String mDisplayName;
    private double mLatitude;
    private double mLongitude;
    private boolean mIsUserLocalAdded;
    /**
     * The place's own latitude and longitude are kept here, apart from photo_latitude and
     * photo_longitude, which the superclass receives.
     */
    public PlaceCache(long id, String displayName, String grouping_key, String belonged_city, String photo_id,
                      double latitude, double longitude, boolean is_user_local_added, double photo_latitude, double photo_longitude, long size) {
        super(id, photo_id, photo_latitude, photo_longitude, size);
        this.mDisplayName = displayName;
        this.mGroupingKey = grouping_key;
        this.mBelongedCity = belonged_city;
        this.mLatitude = latitude;
        this.mLongitude = longitude;
        this.mIsUserLocalAdded = is_user_local_added;
    }
    public String getGroupingKey(){
        return mGroupingKey;
    }
    public String getBelongedCity(){
        return mBelongedCity;
    }
    public String getDisplayName(){
        return mDisplayName;
    }
    public double getLatitude() {
        return mLatitude;
    }
    public double getLongitude() {
        return mLongitude;
    }
    public boolean isUserLocalAdded() {
        return mIsUserLocalAdded;
    }
}
