/*
 * Builds the list of place caches for one city, or for every city, by reading two content
 * providers and merging them. Local rows come from the location_place table through
 * parsePlaceCacheFromCursor. Cloud rows come from the cloud files table, whose poi column holds a
 * city label followed by a JSON object; PoiParser turns each one into a PlaceCache whose photo id
 * is the cloud document id. Cloud entries whose photo id also appears locally are dropped, and the
 * result lists local entries first, then the remaining cloud ones. Writes go the other way,
 * through prepareContentValueByCache and the city-id repair update.
 */
package com.htc.mediamanager.providers.location;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PlaceCacheDbHelper extends CacheDbHelper {
    private static final String TAG = PlaceCacheDbHelper.class.getSimpleName();
    public static final Uri CONTENT_URI = Uri.parse("content://mediamanager/location_place");
    private static final Uri PLACE_GROUP_CONTENT_URI = Uri.parse("content://mediamanager/location_place_group");

    /**
     * Column list for the local place table. Declaration order is the projection order, because
     * allColumn() walks values() and each *_INDEX constant is the ordinal. Inserting or reordering
     * a constant therefore shifts the cursor indexes read in queryPlaceCache together with the
     * projection.
     */
    private enum PlaceCacheDbColumn {
        RECORD_ID("_id"),
        PHOTO_SIZE("_size"),
        PHOTO_LATITUDE("photo_latitude"),
        PHOTO_LONGITUDE("photo_longitude"),
        DISPLAY_NAME("place_name"),
        GROUPING_KEY("place_id"),
        BELONGED_CITY("city_id"),
        PHOTO_ID("photo_id"),
        LATITUDE("latitude"),
        LONGITUDE("longitude"),
        USER_LOCAL_ADDED("user_local_added");
        private final String mDbColumnName;

        PlaceCacheDbColumn(String dbColumnName) {
            mDbColumnName = dbColumnName;
        }

        @Override
        public String toString() {
            return mDbColumnName;
        }

        private int index() {
            return ordinal();
        }

        static String[] allColumn() {
            int size = values().length;
            String[] r = new String[size];
            PlaceCacheDbColumn[] values = PlaceCacheDbColumn.values();
            for (int i = 0; i < size; i++) {
                r[i] = values[i].toString();
            }
            return r;
        }

        /**
         * Resolved once at class initialisation from the ordinals; for example DISPLAY_NAME is the
         * fifth constant, so DISPLAY_NAME_INDEX is 4.
         */
        static final int RECORD_ID_INDEX = RECORD_ID.index();
        static final int PHOTO_SIZE_INDEX = PHOTO_SIZE.index();
        static final int PHOTO_LATITUDE_INDEX = PHOTO_LATITUDE.index();
        static final int PHOTO_LONGITUDE_INDEX = PHOTO_LONGITUDE.index();
        static final int DISPLAY_NAME_INDEX = DISPLAY_NAME.index();
        static final int GROUPING_KEY_INDEX = GROUPING_KEY.index();
        static final int BELONGED_CITY_INDEX = BELONGED_CITY.index();
        static final int PHOTO_ID_INDEX = PHOTO_ID.index();
        static final int LATITUDE_INDEX = LATITUDE.index();
        static final int LONGITUDE_INDEX = LONGITUDE.index();
        static final int USER_LOCAL_ADDED_INDEX = USER_LOCAL_ADDED.index();
    }

    /**
     * Uses the same ordinal-equals-projection-position scheme for the cloud files table; only
     * these five columns are read from a cloud row.
     */
    private enum SyncBackPoiColumn {
        DOC_ID("_docid"),
        POI("poi"),
        PHOTO_SIZE("file_size"),
        PHOTO_LATITUDE("latitude"),
        PHOTO_LONGITUDE("longitude");
        private final String mDbColumnName;

        SyncBackPoiColumn(String dbColumnName) {
            mDbColumnName = dbColumnName;
        }

        @Override
        public String toString() {
            return mDbColumnName;
        }

        private int index() {
            return ordinal();
        }

        static String[] allColumn() {
            int size = values().length;
            String[] r = new String[size];
            SyncBackPoiColumn[] values = SyncBackPoiColumn.values();
            for (int i = 0; i < size; i++) {
                r[i] = values[i].toString();
            }
            return r;
        }

        static final int DOC_ID_INDEX = DOC_ID.index();
        static final int POI_INDEX = POI.index();
        static final int PHOTO_SIZE_INDEX = PHOTO_SIZE.index();
        static final int PHOTO_LATITUDE_INDEX = PHOTO_LATITUDE.index();
        static final int PHOTO_LONGITUDE_INDEX = PHOTO_LONGITUDE.index();
    }

    public PlaceCacheDbHelper(ContentResolver resolver) {
        super(resolver);
    }

    /**
     * Returns an empty list, not null, when cityId is null. Otherwise local entries keep their _id
     * order, and the deduplicated cloud entries follow in whatever order the HashMap yields them.
     */
    public List<PlaceCache> getPlaceCacheList(String cityId) {
        List<PlaceCache> placeCacheList = new ArrayList<>();
        LOG.D(TAG, ">>>>getPlaceCacheList");
        if (null == cityId) {
            LOG.W(TAG, "city id is null");
            return placeCacheList;
        }
        List<PlaceCache> placeCachesFromLocalDb = getPlaceCacheListFromLocalPlaceCacheDb(cityId);
        List<PlaceCache> placeCachesFromCloudDb = getPlaceCacheFromCloudDb(cityId);
        placeCachesFromCloudDb = getDeDuplicateCloudCacheList(placeCachesFromCloudDb, placeCachesFromLocalDb);
        placeCacheList.addAll(placeCachesFromLocalDb);
        placeCacheList.addAll(placeCachesFromCloudDb);
        return placeCacheList;
    }

    /**
     * Matches rows filed under the given city or under "unknown", and skips rows without a name or
     * with a negative photo_id. Rows are sorted by _id ascending, since getKeyId() names that
     * column.
     */
    private List<PlaceCache> getPlaceCacheListFromLocalPlaceCacheDb(String cityId) {
        Cursor resultCursor = getContentResolver().query(
                                  CONTENT_URI,
                                  PlaceCacheDbColumn.allColumn(),
                                  PlaceCacheDbColumn.DISPLAY_NAME
                                  + " IS NOT NULL AND ("
                                  + PlaceCacheDbColumn.BELONGED_CITY + " IN (? ,?) ) AND "
                                  + PlaceCacheDbColumn.PHOTO_ID + " >= 0",
                                  new String[] { cityId, "unknown" },
                                  getKeyId() + " ASC");
        return parsePlaceCacheFromCursor(resultCursor);
    }

    /**
     * A null cursor yields an empty list. If a row throws while being read, the rows already
     * parsed are kept and the rest are lost. The finally block closes the cursor on every path,
     * including the early return for an empty result.
     */
    private List<PlaceCache> parsePlaceCacheFromCursor(Cursor resultCursor) {
        LOG.D(TAG, ">>>>parsePlaceCacheFromCursor");
        List<PlaceCache> placeCacheList = new ArrayList<>();
        if (null != resultCursor) {
            try {
                if (resultCursor.moveToFirst()) {
                    do {
                        placeCacheList.add(queryPlaceCache(resultCursor));
                    } while (resultCursor.moveToNext());
                } else {
                    return placeCacheList;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOG.W(TAG, e.getMessage());
            } finally {
                resultCursor.close();
            }
            LOG.D(TAG, "<<<<parsePlaceCacheFromCursor");
        }
        return placeCacheList;
    }

    private PlaceCache queryPlaceCache(Cursor resultCursor) {
        long recordId = resultCursor.getInt(PlaceCacheDbColumn.RECORD_ID_INDEX);
        String displayedName = resultCursor.getString(PlaceCacheDbColumn.DISPLAY_NAME_INDEX);
        String placeGroupId = resultCursor.getString(PlaceCacheDbColumn.GROUPING_KEY_INDEX);
        String belongedCity = resultCursor.getString(PlaceCacheDbColumn.BELONGED_CITY_INDEX);
        String photoIdString = resultCursor.getString(PlaceCacheDbColumn.PHOTO_ID_INDEX);
        double photoIdLatitude = resultCursor.getDouble(PlaceCacheDbColumn.LATITUDE_INDEX);
        double photoIdLongitude = resultCursor.getDouble(PlaceCacheDbColumn.LONGITUDE_INDEX);
        // Any stored value other than 1, including 0, reads as false, matching the 1 or 0 written
        // by prepareContentValueByCache.
        boolean isLocalAdded = (1 == resultCursor.getInt(PlaceCacheDbColumn.USER_LOCAL_ADDED_INDEX));
        double photoLatitude = resultCursor.getDouble(PlaceCacheDbColumn.PHOTO_LATITUDE_INDEX);
        double photoLongitude = resultCursor.getDouble(PlaceCacheDbColumn.PHOTO_LONGITUDE_INDEX);
        long photoSize = resultCursor.getLong(PlaceCacheDbColumn.PHOTO_SIZE_INDEX);
        return new PlaceCache(recordId, displayedName,
                              placeGroupId, belongedCity,
                              photoIdString,
                              photoIdLatitude, photoIdLongitude,
                              isLocalAdded,
                              photoLatitude, photoLongitude,
                              photoSize);

    }

    /**
     * The LIKE patterns are prefix matches on the poi text, so they can also hit cities whose
     * label merely starts with cityId; for example, cityId "12" also matches a poi beginning
     * "123{". The loop below keeps only entries whose parsed city equals cityId or "unknown"
     * exactly. cityId is non-null here because the only caller returns early on null.
     */
    private List<PlaceCache> getPlaceCacheFromCloudDb(String cityId) {
        Cursor resultCursor = getContentResolver().query(
                                  MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
                                  SyncBackPoiColumn.allColumn(),
                                  MPSQLDescriptions.OR(
                                      SyncBackPoiColumn.POI + " LIKE ? ",
                                      SyncBackPoiColumn.POI + " LIKE ? "),
                                  new String[] { cityId + "%", "unknown" + "%" },
                                  null);

        List<PlaceCache> placeCacheList = parsePlaceCacheFromCloudCursor(resultCursor);
        List<PlaceCache> validPlaceCacheList = new ArrayList<>();
        for (PlaceCache placeCache : placeCacheList) {
            if (cityId.equals(placeCache.getBelongedCity()) || "unknown".equals(placeCache.getBelongedCity())) {
                validPlaceCacheList.add(placeCache);
            }
        }
        return validPlaceCacheList;
    }

    /**
     * The cursor starts before the first row, so moveToNext visits every row. Rows whose poi is
     * empty or fails to parse give null and are left out. As with the local parser, a thrown
     * exception keeps the earlier rows, and the finally block closes the cursor.
     */
    private List<PlaceCache> parsePlaceCacheFromCloudCursor(Cursor resultCursor) {
        List<PlaceCache> placeCacheList = new ArrayList<>();
        if (null != resultCursor) {
            try {
                int resultCount = resultCursor.getCount();
                if (resultCount > 0) {
                    while (resultCursor.moveToNext()) {
                        PlaceCache placeCache = queryPlaceCacheInCloudDb(resultCursor);
                        if (null != placeCache) {
                            placeCacheList.add(queryPlaceCacheInCloudDb(resultCursor));
                        }
                    }
                } else {
                    return placeCacheList;
                }
            } catch (Exception e) {
                e.printStackTrace();
                LOG.W(TAG, e.getMessage());
            } finally {
                resultCursor.close();
            }
        }
        return placeCacheList;
    }

    /**
     * The cloud document id is handed to PoiParser as the photo id, which lets deduplication
     * compare it with the local photo_id column.
     */
    private PlaceCache queryPlaceCacheInCloudDb(Cursor resultCursor) {
        String docId = resultCursor.getString(SyncBackPoiColumn.DOC_ID_INDEX);
        String poiString = resultCursor.getString(SyncBackPoiColumn.POI_INDEX);
        PlaceCache placeCache = null;
        if (!TextUtils.isEmpty(poiString)) {
            double photoLatitude = resultCursor.getDouble(SyncBackPoiColumn.PHOTO_LATITUDE_INDEX);
            double photoLongitude = resultCursor.getDouble(SyncBackPoiColumn.PHOTO_LONGITUDE_INDEX);
            long photoSize = resultCursor.getLong(SyncBackPoiColumn.PHOTO_SIZE_INDEX);
            placeCache = PoiParser.parse(poiString, docId, photoLatitude, photoLongitude, photoSize);
        }
        return placeCache;
    }

    /**
     * Keys cloud entries by photo id, so two cloud entries with the same id collapse into the
     * later one. It then removes every key that a local entry also has. For example, cloud ids 5
     * and 7 with local id 5 leave only the cloud entry for 7. The local list itself is not
     * changed.
     */
    private List<PlaceCache> getDeDuplicateCloudCacheList(List<PlaceCache> cloudPlaceCacheList, List<PlaceCache> placeCacheList) {
        Map<String, PlaceCache> placeCacheMap = new HashMap<>();
        for (PlaceCache cloudPlaceCache : cloudPlaceCacheList) {
            placeCacheMap.put(cloudPlaceCache.getPhotoId(), cloudPlaceCache);
        }
        for (PlaceCache placeCache : placeCacheList) {
            if (placeCacheMap.containsKey(placeCache.getPhotoId())) {
                LOG.D(TAG, "duplicate cache with doc id: " + placeCache.getPhotoId());
                placeCacheMap.remove(placeCache.getPhotoId());
            }
        }
        return new ArrayList<>(placeCacheMap.values());
    }

    /**
     * Performs the same local-first merge as getPlaceCacheList, but with no city filter.
     */
    public List<PlaceCache> getAllPlaceCacheList() {
        List<PlaceCache> placeCacheList = new ArrayList<>();
        List<PlaceCache> placeCachesFromLocalDb = getAllPlaceCacheFromLocalPlaceCacheDb();
        List<PlaceCache> placeCachesFromCloudDb = getAllPlaceCacheFromCloudDb();
        placeCachesFromCloudDb = getDeDuplicateCloudCacheList(placeCachesFromCloudDb, placeCachesFromLocalDb);

        placeCacheList.addAll(placeCachesFromLocalDb);
        placeCacheList.addAll(placeCachesFromCloudDb);
        return placeCacheList;
    }

    /**
     * Unlike the per-city query, this one does not exclude negative photo_id values; it only skips
     * unnamed rows.
     */
    private List<PlaceCache> getAllPlaceCacheFromLocalPlaceCacheDb() {
        Cursor resultCursor = getContentResolver().query(
                                  CONTENT_URI,
                                  PlaceCacheDbColumn.allColumn(),
                                  PlaceCacheDbColumn.DISPLAY_NAME + " IS NOT NULL",
                                  null,
                                  getKeyId() + " ASC");
        return parsePlaceCacheFromCursor(resultCursor);
    }

    /**
     * Keeps only cloud rows whose poi is neither null nor an empty string.
     */
    private List<PlaceCache> getAllPlaceCacheFromCloudDb() {
        Cursor resultCursor = getContentResolver().query(
                                  MediaManagerStore.MediaManagerCloudContract.Files.getContentUri(),
                                  SyncBackPoiColumn.allColumn(),
                                  MPSQLDescriptions.AND(
                                      SyncBackPoiColumn.POI + " IS NOT ? ",
                                      SyncBackPoiColumn.POI + " IS NOT NULL"),
                                  new String[]{ "" },
                                  null);

        return parsePlaceCacheFromCloudCursor(resultCursor);
    }

    /**
     * Does nothing for an empty city id or a null or empty id list. Otherwise it sets city_id on
     * the rows picked by the where clause built from the id list. That clause must carry its own
     * values, since no selection arguments are passed. A failing update is printed and swallowed,
     * and the updated row count is only logged.
     */
    public void fixPlaceCachesWithIncorrectCityId(String cityId, List<Long> placeCacheIdList) {
        if (TextUtils.isEmpty(cityId) || null == placeCacheIdList || placeCacheIdList.isEmpty()) {
            return;
        }
        int updatedRows = 0;
        ContentValues contentValues = new ContentValues();
        contentValues.put(PlaceCacheDbColumn.BELONGED_CITY.toString(), cityId);
        try {
            updatedRows = getContentResolver().update(CONTENT_URI, contentValues, createWhereClauseByPhotoIdList(placeCacheIdList), null);
            LOG.D(TAG, "correct " + updatedRows + " place caches");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * These overrides give the inherited CacheDbHelper code this table's URI, its _id key column
     * and its photo_id column.
     */
    @Override
    Uri getContentUri() {
        return CONTENT_URI;
    }

    @Override
    String getKeyId() {
        return PlaceCacheDbColumn.RECORD_ID.toString();
    }

    @Override
    String getKeyPhotoId() {
        return PlaceCacheDbColumn.PHOTO_ID.toString();
    }

    /**
     * Casts to PlaceCache, so passing any other LocationCache type throws ClassCastException.
     * Every column except _id is filled. photo_id takes getFixedPhotoId() rather than
     * getPhotoId(), and the boolean flag is stored as 1 or 0.
     */
    @Override
    ContentValues prepareContentValueByCache(LocationCache locationCache) {
        ContentValues contentValues = new ContentValues();
        PlaceCache placeCache = (PlaceCache) locationCache;

        contentValues.put(PlaceCacheDbColumn.DISPLAY_NAME.toString(), placeCache.getDisplayName());
        contentValues.put(PlaceCacheDbColumn.GROUPING_KEY.toString(), placeCache.getGroupingKey());
        contentValues.put(PlaceCacheDbColumn.BELONGED_CITY.toString(), placeCache.getBelongedCity());

        contentValues.put(PlaceCacheDbColumn.PHOTO_ID.toString(), placeCache.getFixedPhotoId());
        contentValues.put(PlaceCacheDbColumn.USER_LOCAL_ADDED.toString(), placeCache.isUserLocalAdded() ? 1 : 0);
        contentValues.put(PlaceCacheDbColumn.LATITUDE.toString(), placeCache.getLatitude());
        contentValues.put(PlaceCacheDbColumn.LONGITUDE.toString(), placeCache.getLongitude());

        contentValues.put(PlaceCacheDbColumn.PHOTO_LATITUDE.toString(), placeCache.getPhotoLatitude());
        contentValues.put(PlaceCacheDbColumn.PHOTO_LONGITUDE.toString(), placeCache.getPhotoLongitude());
        contentValues.put(PlaceCacheDbColumn.PHOTO_SIZE.toString(), placeCache.getPhotoSize());

        return contentValues;
    }
}
