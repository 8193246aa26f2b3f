/*
 * Reads and writes the city location cache table at CONTENT_URI and supplies the column names and
 * row values that CacheDbHelper needs for its delete-and-reinsert repair. New rows come from
 * GeoPhotos in insertCityCacheList. Rows are read back into CityCache objects through a projection
 * whose column positions are fixed by the CityCacheDbColumn enum. updateLocaleCity rewrites a
 * row's display name and locale, keyed by photo id.
 */
package com.htc.mediamanager.providers.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.location.GeoPhoto;

import java.util.ArrayList;
import java.util.List;

public class CityCacheDbHelper extends CacheDbHelper {
    
    public static final Uri CONTENT_URI = Uri.parse("content://mediamanager/location_city");
    
    public CityCacheDbHelper(ContentResolver contentReslver) {
        super(contentReslver);
    }

    /**
     * Builds one ContentValues per GeoPhoto: the photo id comes from getPhotoUniqueId and the
     * grouping key from getId. No record id is written. Returns the count that bulkInsert reports.
     */
    public int insertCityCacheList(List<GeoPhoto> points) {
        ContentValues[] contentValuesArray = new ContentValues[points.size()];
        for (int i = 0; i < points.size(); i++) {
            GeoPhoto point = points.get(i);
            ContentValues cv = new ContentValues();
            cv.put(CityCacheDbColumn.PHOTO_ID.toString(), point.getPhotoUniqueId());
            cv.put(CityCacheDbColumn.COUNTRY_CODE.toString(), point.getCountryCode());
            cv.put(CityCacheDbColumn.LOCALE.toString(), point.getCurrentLocale());
            cv.put(CityCacheDbColumn.GROUPING_KEY.toString(), point.getId());
            cv.put(CityCacheDbColumn.DISPLAY_NAME.toString(), point.getName());
            cv.put(CityCacheDbColumn.PHOTO_LATITUDE.toString(), point.getLatitude());
            cv.put(CityCacheDbColumn.PHOTO_LONGITUDE.toString(), point.getLongitude());
            cv.put(CityCacheDbColumn.PHOTO_SIZE.toString(), point.getFileSize());
            contentValuesArray[i] = cv;
        }
        return getContentResolver().bulkInsert(CONTENT_URI, contentValuesArray);
    }
    
    public List<CityCache> getCityCacheList() {
        List<CityCache> cityCacheList = new ArrayList<CityCache>();
        
        // Keeps only rows with a grouping key and a photo id of at least 0, so rows marked -1 stay
        // hidden until enableMarkedCaches resets them to 0. Results are ordered by record id.
        Cursor cursor = getContentResolver().query(
                CONTENT_URI, 
                CityCacheDbColumn.allColumn(), 
                CityCacheDbColumn.GROUPING_KEY + 
                " IS NOT NULL AND " + 
                CityCacheDbColumn.PHOTO_ID + " >= 0" + 
                appendAdditionalWhereClause(),
                null, 
                CityCacheDbColumn.RECORD_ID + " ASC");
        
        try {
            // A null cursor or an empty result both yield an empty list, and the cursor is closed
            // in every case.
            if (cursor != null && cursor.moveToFirst()) {
                do { cityCacheList.add(queryCityCache(cursor)); } while (cursor.moveToNext());
            }
        } finally { if (cursor != null) { cursor.close(); } }
        return cityCacheList;
    }

    private String appendAdditionalWhereClause() {
        // In the China region, rows whose grouping key is 'unknown' are excluded as well;
        // elsewhere nothing is appended.
        if (Constants.isChinaRegion()) {
            return " AND " + ignoreUnknownCityWhereClause();
        }
        return "";
    }

    private String ignoreUnknownCityWhereClause() {
        return CityCacheDbColumn.GROUPING_KEY + " != 'unknown'";
    }
    
    /**
     * Returns false only when photoId is null; otherwise it returns true whatever number of rows
     * the update matched.
     */
    public boolean updateLocaleCity(String photoId, String localeCityName, String localeChanged) {
        boolean isLocaleChanged = false;
        if (photoId == null) { return isLocaleChanged; }
        
        ContentValues contentValues = new ContentValues();
        contentValues.put(CityCacheDbColumn.DISPLAY_NAME.toString(), localeCityName);
        contentValues.put(CityCacheDbColumn.LOCALE.toString(), localeChanged);
        // Every row carrying that photo id is updated, with the id passed as a bound argument.
        getContentResolver().update(CONTENT_URI, contentValues, 
                CityCacheDbColumn.PHOTO_ID + " = ?", new String[] { photoId });
        isLocaleChanged = true;
        return isLocaleChanged;
    }

    /**
     * Maps each field to its column name. index() is the ordinal, and allColumn() lists the
     * columns in declaration order. The *_INDEX constants therefore match cursor positions only
     * for queries that use allColumn() as the projection.
     */
    private enum CityCacheDbColumn {
        RECORD_ID("_id"),
        PHOTO_ID("photo_id"),
        GROUPING_KEY("real_city"),
        DISPLAY_NAME("locale_real_city"),
        LOCALE("current_locale"),
        COUNTRY_CODE("country_code"),
        PHOTO_SIZE("_size"),
        PHOTO_LATITUDE("latitude"),
        PHOTO_LONGITUDE("longitude");
        
        /**
         * These static fields are initialised after the constants exist, so calling index() here
         * is valid.
         */
        static final int RECORD_ID_INDEX = RECORD_ID.index();
        static final int PHOTO_ID_INDEX = PHOTO_ID.index();
        static final int GROUPING_KEY_INDEX = GROUPING_KEY.index();
        static final int DISPLAY_NAME_INDEX = DISPLAY_NAME.index();
        static final int LOCALE_INDEX = LOCALE.index();
        static final int COUNTRY_CODE_INDEX = COUNTRY_CODE.index();
        static final int PHOTO_SIZE_INDEX = PHOTO_SIZE.index();
        static final int PHOTO_LATITUDE_INDEX = PHOTO_LATITUDE.index();
        static final int PHOTO_LONGITUDE_INDEX = PHOTO_LONGITUDE.index();
        private final String mDbColumnName;
        
        private CityCacheDbColumn(String dbColumnName) { mDbColumnName = dbColumnName; }
        
        @Override
        public String toString() { return mDbColumnName; }
        
        private int index() { return ordinal(); }
        
        static String[] allColumn() { 
            final int columnSize = values().length;
            String[] array = new String[columnSize];
            CityCacheDbColumn[] dbColumn = values();
            for (int i = 0; i < columnSize; i++) {
                array[i] = dbColumn[i].toString();
            }
            return array;
        }
    }
    
    /**
     * Relies on the projection from getCityCacheList; a query with a different column list would
     * read the wrong positions.
     */
    private CityCache queryCityCache(Cursor cursor) {
        long recordId = cursor.getInt(CityCacheDbColumn.RECORD_ID_INDEX);
        String photoId = cursor.getString(CityCacheDbColumn.PHOTO_ID_INDEX);
        String groupingKey = cursor.getString(CityCacheDbColumn.GROUPING_KEY_INDEX);
        String locale = cursor.getString(CityCacheDbColumn.LOCALE_INDEX);
        String displayName = cursor.getString(CityCacheDbColumn.DISPLAY_NAME_INDEX);
        String countryCode = cursor.getString(CityCacheDbColumn.COUNTRY_CODE_INDEX);
        long fileSize = cursor.getLong(CityCacheDbColumn.PHOTO_SIZE_INDEX);
        double photoLatitude = cursor.getDouble(CityCacheDbColumn.PHOTO_LATITUDE_INDEX);
        double photoLongitude = cursor.getDouble(CityCacheDbColumn.PHOTO_LONGITUDE_INDEX);
        return new CityCache(recordId, groupingKey, displayName, photoId, locale, countryCode,
                fileSize, photoLatitude, photoLongitude);
    }
    
    /**
     * Supplies "_id", which CacheDbHelper uses in its IN-clause delete.
     */
    @Override
    String getKeyId() { return CityCacheDbColumn.RECORD_ID.toString(); }

    @Override
    String getKeyPhotoId() { return CityCacheDbColumn.PHOTO_ID.toString(); }

    @Override
    Uri getContentUri() { return CONTENT_URI; }

    @Override
    ContentValues prepareContentValueByCache(LocationCache cache) {
        // Any LocationCache that is not a CityCache causes a ClassCastException here.
        CityCache cityCache = (CityCache) cache;
        ContentValues cv = new ContentValues();
        // Writes the fixed photo id set by CacheFixer rather than the original id; the record id
        // is left out of the new row.
        cv.put(CityCacheDbColumn.PHOTO_ID.toString(), cityCache.getFixedPhotoId());
        cv.put(CityCacheDbColumn.COUNTRY_CODE.toString(), cityCache.getConutryCode());
        cv.put(CityCacheDbColumn.LOCALE.toString(), cityCache.getLocale());
        cv.put(CityCacheDbColumn.GROUPING_KEY.toString(), cityCache.getGroupingKey());
        cv.put(CityCacheDbColumn.DISPLAY_NAME.toString(), cityCache.getDisplayName());
        cv.put(CityCacheDbColumn.PHOTO_LATITUDE.toString(), cityCache.getPhotoLatitude());
        cv.put(CityCacheDbColumn.PHOTO_LONGITUDE.toString(), cityCache.getPhotoLongitude());
        cv.put(CityCacheDbColumn.PHOTO_SIZE.toString(), cityCache.getPhotoSize());
        return cv;
    }
    
}
