/*
 * Location cache row for the city table, adding a grouping key, display name, locale and country
 * code to the fields of LocationCache. The values are fixed at construction and read back by
 * CityCacheDbHelper when a row is rewritten.
 */
package com.htc.mediamanager.providers.location;

public class CityCache extends LocationCache {
    
    private String mGroupingKey = null;
    private String mDisplayName = null;
    private String mLocale = null;
    private String mCountryCode = null;
    
    /**
     * The argument order differs from the superclass: photoId follows displayName and fileSize
     * comes before the coordinates.
     */
    public CityCache(long recordId, String groupingKey, String displayName, String photoId, 
            String locale, String countryCode, long fileSize, double photoLatitude, 
            double photoLongitude) {
        super(recordId, photoId, photoLatitude, photoLongitude, fileSize);
        mGroupingKey = groupingKey;
        mDisplayName = displayName;
        mLocale = locale;
        mCountryCode = countryCode;
    }
    
    public String getGroupingKey() { return mGroupingKey; }
    public String getDisplayName() { return mDisplayName; }
    public String getLocale() { return mLocale; }
    public String getConutryCode() { return mCountryCode; }

}
