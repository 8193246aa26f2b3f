/*
 * Serves content URIs for a location cache kept in its own SQLite database with City, Place and
 * Map tables. A static UriMatcher maps each path to a code, and each CRUD method switches on that
 * code to pick a table, throwing IllegalArgumentException for any code it does not handle. The
 * host provider constructs this object and must call onCreate(Context) first, because that stores
 * the context and creates the database helper that every other method uses. Delete and update
 * notify observers of the URI, and query registers its cursor for those notifications. Batch
 * operations are handed back to the host inside a transaction on this database.
 */
package com.htc.mediamanager.providers.location;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.IBaseProvider;
import com.htc.mediamanager.providers.media.MediaManagerProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;

public class LocationCacheProvider implements IBaseProvider {
    private static final String TAG = LocationCacheProvider.class.getSimpleName();

    // Match codes for the location cache URIs
    private static final int URI_CITY = 10;
    private static final int URI_PLACE = 20;
    private static final int URI_PLACE_GROUP = 30;
    private static final int URI_MAP = 40;

    /**
     * Shared by all instances and filled once by the static block under the authority
     * "mediamanager"; a path that was never registered matches NO_MATCH and ends in the default
     * branch of each switch.
     */
    private static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private DatabaseHelper mDatabaseHelper;
    private Context mContext;
    private MediaManagerProvider mHost = null;

    static {
        // Runs at class load, so the matcher is complete before any instance can call match.
        addCityUri();
        addPlaceUri();
        addMapUri();
    }

    private static void addCityUri() {
        sUriMatcher.addURI("mediamanager", "location_city", URI_CITY);
    }

    private static void addPlaceUri() {
        sUriMatcher.addURI("mediamanager", "location_place", URI_PLACE);
        sUriMatcher.addURI("mediamanager", "location_place_group", URI_PLACE_GROUP);
    }

    private static void addMapUri() {
        sUriMatcher.addURI("mediamanager", "location_map", URI_MAP);
    }

    /**
     * Opens location_cache.db at schema version 2; the file is created or upgraded lazily, on the
     * first getReadableDatabase or getWritableDatabase call.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "location_cache.db", null, 2);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // Builds the full version-2 layout, including _size and the photo coordinates, so a
            // fresh install never passes through onUpgrade.
            db.execSQL("CREATE TABLE " + "City" + " ("
                    + "_id" + " INTEGER PRIMARY KEY, "
                    + "photo_id" + " INTEGER,"
                    + "real_city" + " TEXT,"
                    + "possible_city" + " TEXT,"
                    + "locale_real_city" + " TEXT,"
                    + "locale_possible_city" + " TEXT,"
                    + "current_locale" + " TEXT,"
                    + "country_code" + " TEXT,"
                    + "latitude" + " DOUBLE,"
                    + "longitude" + " DOUBLE,"
                    + "_size" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "Place" + " ("
                    + "_id" + " INTEGER PRIMARY KEY, "
                    + "place_name" + " TEXT,"
                    + "place_id" + " TEXT, "
                    + "city_id" + " TEXT,"
                    + "photo_id" + " INTEGER,"
                    + "user_local_added" + " INTEGER,"
                    + "latitude" + " DOUBLE,"
                    + "longitude" + " DOUBLE,"
                    + "photo_latitude" + " DOUBLE,"
                    + "photo_longitude" + " DOUBLE,"
                    + "_size" + " INTEGER" + ");");

            db.execSQL("CREATE TABLE " + "Map" + " ("
                    + "_id" + " INTEGER PRIMARY KEY, "
                    + "map_id" + " TEXT,"
                    + "map_name" + " TEXT,"
                    + "where_clause" + " TEXT,"
                    + "photo_size" + " INTEGER" + ");");
        }

        /**
         * An empty override replaces SQLiteOpenHelper's default, which throws on a downgrade, so
         * opening the file at a lower version leaves the existing tables and data as they are.
         */
        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do NOT drop prev table here.
        }


        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            if (newVersion <= oldVersion)
                return;
            // Only the target version is checked: going from 1 to 2 runs the case-2 block, which
            // adds _size to City and photo_latitude, photo_longitude and _size to Place, giving
            // the same columns that onCreate builds. Any other target version does nothing.
            switch (newVersion) {
                case 2:
                    LOG.D(TAG, "Upgrade database.");
                    StringBuilder sqlAlterCityTable = new StringBuilder("ALTER TABLE ");
                    sqlAlterCityTable.append("City");
                    sqlAlterCityTable.append(" ADD COLUMN ");
                    sqlAlterCityTable.append("_size");
                    sqlAlterCityTable.append(" INTEGER");
                    db.execSQL(sqlAlterCityTable.toString());

                    StringBuilder sqlAlterPlaceLatitude = new StringBuilder("ALTER TABLE ");
                    sqlAlterPlaceLatitude.append("Place");
                    sqlAlterPlaceLatitude.append(" ADD COLUMN ");
                    sqlAlterPlaceLatitude.append("photo_latitude");
                    sqlAlterPlaceLatitude.append(" DOUBLE");
                    db.execSQL(sqlAlterPlaceLatitude.toString());

                    StringBuilder sqlAlterPlaceLongitude = new StringBuilder("ALTER TABLE ");
                    sqlAlterPlaceLongitude.append("Place");
                    sqlAlterPlaceLongitude.append(" ADD COLUMN ");
                    sqlAlterPlaceLongitude.append("photo_longitude");
                    sqlAlterPlaceLongitude.append(" DOUBLE");
                    db.execSQL(sqlAlterPlaceLongitude.toString());

                    StringBuilder sqlAlterPlaceSize = new StringBuilder("ALTER TABLE ");
                    sqlAlterPlaceSize.append("Place");
                    sqlAlterPlaceSize.append(" ADD COLUMN ");
                    sqlAlterPlaceSize.append("_size");
                    sqlAlterPlaceSize.append(" INTEGER");
                    db.execSQL(sqlAlterPlaceSize.toString());
                    break;
                default:
            }
        }
    }

    /**
     * Keeps the owning provider, which applyBatch calls back into; no database work happens until
     * onCreate runs.
     */
    public LocationCacheProvider(MediaManagerProvider host) {
        mHost = host;
    }

    /**
     * Must run before any other method: until it runs, the helper is null and there is no context
     * for change notifications. It returns false whatever happens.
     */
    @Override
    public boolean onCreate(Context context) {
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(getContext());
        return false;
    }

    private Context getContext() {
        return mContext;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        // Only City, Place and Map can be deleted from; the grouped place URI and unknown paths
        // throw before anything is notified.
        final int uriType = sUriMatcher.match(uri);
        int count = 0;
        switch (uriType) {
            case URI_CITY:
                count = db.delete("City", selection, selectionArgs);
                break;
            case URI_PLACE:
                count = db.delete("Place", selection, selectionArgs);
                break;
            case URI_MAP:
                count = db.delete("Map", selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Observers are notified even when no row matched and count is 0.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        final int uriType = sUriMatcher.match(uri);
        String tableName = null;
        Uri res = null;
        switch (uriType) {
            case URI_CITY:
                tableName = "City";
                break;
            case URI_PLACE:
                tableName = "Place";
                break;
            case URI_MAP:
                tableName = "Map";
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        long newRowId = db.insert(tableName, null, contentValues);
        if (newRowId > -1) {
            res = Uri.withAppendedPath(uri, "" + newRowId);
        }
        return res;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        final int uriType = sUriMatcher.match(uri);
        String groupBy = null;
        switch (uriType) {
            case URI_CITY:
                queryBuilder.setTables("City");
                break;
            case URI_PLACE:
                queryBuilder.setTables("Place");
                break;
            // Reads the same Place table but groups rows by place_name, so each distinct name
            // yields a single row.
            case URI_PLACE_GROUP:
                queryBuilder.setTables("Place");
                groupBy = "place_name";
                break;
            case URI_MAP:
                queryBuilder.setTables("Map");
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // The map lists exactly the requested columns, each mapped to itself, so every requested
        // name passes through unchanged. With a null projection no map is set and all columns are
        // returned.
        if (projection != null) {
            HashMap<String, String> map = new HashMap<>();
            for (String p : projection)
                map.put(p, p);
            queryBuilder.setProjectionMap(map);
        }

        SQLiteDatabase db = mDatabaseHelper.getReadableDatabase();
        Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, groupBy, null, sortOrder);
        // A later notifyChange on this URI, such as the one sent by delete or update, reaches
        // observers registered on the returned cursor.
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        final int uriType = sUriMatcher.match(uri);
        int count = 0;
        // Only City and Place accept updates; Map, the grouped place URI and unknown paths throw.
        switch (uriType) {
            case URI_CITY:
                count = db.update("City", values, selection, selectionArgs);
                break;
            case URI_PLACE:
                count = db.update("Place", values, selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        LOG.D(TAG, ">>>>bulkInsert");
        String tableName;
        final int uriType = sUriMatcher.match(uri);
        switch (uriType) {
            case URI_PLACE:
                tableName = "Place";
                break;

            case URI_CITY:
                tableName = "City";
                break;

            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }

        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
        int numInserted = 0;
        db.beginTransaction();
        try {
            for (ContentValues cv : values) {
                long newID = db.insertOrThrow(tableName, null, cv);
                // Failures already throw, so this log only covers a returned id of 0 or below.
                if (newID <= 0) {
                    LOG.D(TAG, "Failed to insert row into " + uri);
                }
            }
            db.setTransactionSuccessful();
            numInserted = values.length;
        } finally {
            db.endTransaction();
        }
        LOG.D(TAG, "<<<<bulkInsert");
        return numInserted;
    }

    /**
     * Runs the host's applyBatchHelper inside a transaction opened on this database. Any
     * exception, including OperationApplicationException, is caught, printed and turned into a
     * null result. Because setTransactionSuccessful is then skipped, endTransaction in the finally
     * block rolls the transaction back.
     */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        LOG.D(TAG, ">>>>applyBatch");
        ContentProviderResult[] res = null;
        SQLiteDatabase db = null;
        try {
            db = mDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            res = mHost.applyBatchHelper(operations);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            db.endTransaction();
        }

        LOG.D(TAG, "<<<<applyBatch");
        return res;
    }

    /**
     * No file access is offered: each call returns null without throwing.
     */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return null;
    }
}
