package com.htc.mediamanager.providers.mediacollection;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.IBaseProvider;
import com.htc.mediamanager.providers.media.MediaManagerProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class MediaCollectionProvider implements IBaseProvider {

    private static final String TAG = "MCP";
    /**
     * Set once by the constructor and used only by applyBatch, which hands the operations back to
     * the host.
     */
    private MediaManagerProvider mHost = null;

    /* TABLE */
    private static final String TABLE_NAME_ALBUMS = "albums";
    private static final String TABLE_NAME_GROUPS = "groups";
    private static final String TABLE_NAME_ADDRESSES = "addresses";
    private static final String TABLE_NAME_CLOUD_TAG_INFO = "cloud_tag_info";
    private static final String TABLE_NAME_CLOUD_TAG_CONTENT = "cloud_tag_content";

    /* URI MATCH */
    private static final String AUTHORITY = "mediamanager";
    /**
     * Match codes returned by mUriMatcher: each even value is a whole-table URI and the next odd
     * value is the same table's single-row form, so getTableName maps both of a pair to one table.
     */
    private static final int IMG_ALBUMS = 0;          // ALBUMS
    private static final int IMG_ALBUMS_ROW = 1;      // ALBUMS RECORD
    private static final int IMG_GROUPS = 2;          // GROUPS
    private static final int IMG_GROUPS_ROW = 3;      // GROUPS RECORD
    private static final int IMG_ADDRESSES = 4;       // ADDRESSES
    private static final int IMG_ADDRESSES_ROW = 5;   // ADDRESSES RECORD
    private static final int IMG_CLOUD_TAG_INFO = 6;
    private static final int IMG_CLOUD_TAG_INFO_ROW = 7;
    private static final int IMG_CLOUD_TAG_CONTENT = 8;
    private static final int IMG_CLOUD_TAG_CONTENT_ROW = 9;

    /* DATABASE */
    private static final String DATABASE_NAME = "mediacollection.db";
    /**
     * Opening an existing file with a lower stored version runs DatabaseHelper.onUpgrade, which
     * creates the cloud tag tables for any version below 5.
     */
    private static final int DATABASE_VERSION = 5;
    /**
     * Null until onCreate runs; every data method reaches the database only through this helper.
     */
    private DatabaseHelper mDatabaseHelper = null;

    private Context mContext = null;

    public MediaCollectionProvider(MediaManagerProvider host) {
        mHost = host;
    }

    public static class Albums {
        private static final Uri mUri = Uri
                .parse("content://mediamanager/albums");

        /**
         * Returns the content uri of the albums table.
         * 
         * @return Uri the content uri of the albums table.
         */
        public static final Uri getContentUri() {
            return mUri;
        }
    }

    /**
     * Parallel to COLUMN_TYPE_ALBUMS: the i-th name gets the i-th type. If the two arrays differ
     * in length, generateCreateTableSql returns null and the table is skipped with only a warning
     * logged. Every table's first column is "_id", the value BaseColumns._ID names, which the
     * row-URI selections match on.
     */
    public static final String[] COLUMN_NAME_ALBUMS = {
            "_id",
            "bucket_id",
            "type",
            "storage_type",
            "storage_root",
            "bucket_path",
            "media_type",
            "filter",
    };
    private static final String[] COLUMN_TYPE_ALBUMS = {
            "integer primary key autoincrement",
            "text",
            "text",
            "text",
            "text",
            "text",
            "integer",
            "integer",
    };

    public static class Groups {
        private static final Uri mUri = Uri
                .parse("content://mediamanager/groups");

        /**
         * Returns the content uri of the groups table.
         * 
         * @return Uri the content uri of the groups table.
         */
        public static final Uri getContentUri() {
            return mUri;
        }
    }

    public static final String[] COLUMN_NAME_GROUPS = {
            "_id",
            "group_id",
            "subset",
            "name",
            "filter",
    };
    private static final String[] COLUMN_TYPE_GROUPS = {
            "integer primary key autoincrement",
            "text",
            "text",
            "text",
            "integer",
    };

    /**
     * Constants are declared in the same order as COLUMN_NAME_GROUPS, so each ordinal() equals
     * that column's position in the array; keep the two in step when adding a column.
     */
    public enum COLUMN_INDEX_GROUPS {
        _id, group_id, subset, name, filter
    }

    public static final String[] COLUMN_NAME_ADDRESSES = {
            "_id",
            "location_key",
            "locale",
            "latitude",
            "longitude",
            "display_name",
    };
    private static final String[] COLUMN_TYPE_ADDRESSES = {
            "integer primary key autoincrement",
            "integer",
            "text",
            "double",
            "double",
            "text",
    };

    public static class Addresses {
        private static final Uri mUri = Uri
                .parse("content://mediamanager/addresses");

        /**
         * Returns the content uri of the addresses table.
         * 
         * @return Uri the content uri of the addresses table.
         */
        public static final Uri getContentUri() {
            return mUri;
        }
    }

    public static class CloudTagInfo {
        private static final Uri mUri = Uri
                .parse("content://mediamanager/cloud_tag_info");

        public static final Uri getContentUri() {
            return mUri;
        }
    }

    public static final String[] COLUMN_NAME_CLOUD_TAG_INFO = {
        "_id",
        "tag_id",
        "source_type",
        "tag_name",
    };

    private static final String[] COLUMN_TYPE_CLOUD_TAG_INFO = {
        "integer primary key autoincrement",
        "text",
        "integer",
        "text",
    };

    public static class CloudTagContent {
        private static final Uri mUri = Uri
                .parse("content://mediamanager/cloud_tag_content");

        public static final Uri getContentUri() {
            return mUri;
        }
    }

    public static final String[] COLUMN_NAME_CLOUD_TAG_CONTENT = {
        "_id",
        "mp_id",
        "tag_id",
    };

    private static final String[] COLUMN_TYPE_CLOUD_TAG_CONTENT = {
        "integer primary key autoincrement",
        "integer",
        "text",
    };

    /**
     * Built with NO_MATCH as the root code, so a URI that was never registered matches -1 and
     * falls through every case in getTableName.
     */
    private static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    private static String getTableName(Uri uri) {
        String res = null;
        switch (mUriMatcher.match(uri)) {
        case MediaCollectionProvider.IMG_ALBUMS:
        case MediaCollectionProvider.IMG_ALBUMS_ROW:
            res = TABLE_NAME_ALBUMS;
            break;
        case MediaCollectionProvider.IMG_GROUPS:
        case MediaCollectionProvider.IMG_GROUPS_ROW:
            res = TABLE_NAME_GROUPS;
            break;
        case MediaCollectionProvider.IMG_ADDRESSES:
        case MediaCollectionProvider.IMG_ADDRESSES_ROW:
            res = TABLE_NAME_ADDRESSES;
            break;
        case MediaCollectionProvider.IMG_CLOUD_TAG_INFO:
        case MediaCollectionProvider.IMG_CLOUD_TAG_INFO_ROW:
            res = TABLE_NAME_CLOUD_TAG_INFO;
            break;
        case MediaCollectionProvider.IMG_CLOUD_TAG_CONTENT:
        case MediaCollectionProvider.IMG_CLOUD_TAG_CONTENT_ROW:
            res = TABLE_NAME_CLOUD_TAG_CONTENT;
            break;
        }
        return res;
    }

    static {
        // "#" matches only a numeric segment, so "albums/12" gives IMG_ALBUMS_ROW, while
        // "albums/abc" matches nothing and is rejected as an unknown table.
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_ALBUMS,
                MediaCollectionProvider.IMG_ALBUMS);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_ALBUMS
                + "/#", MediaCollectionProvider.IMG_ALBUMS_ROW);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPS,
                MediaCollectionProvider.IMG_GROUPS);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_GROUPS
                + "/#", MediaCollectionProvider.IMG_GROUPS_ROW);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_ADDRESSES,
                MediaCollectionProvider.IMG_ADDRESSES);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_ADDRESSES
                + "/#", MediaCollectionProvider.IMG_ADDRESSES_ROW);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_CLOUD_TAG_INFO,
                MediaCollectionProvider.IMG_CLOUD_TAG_INFO);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_CLOUD_TAG_INFO
                + "/#", MediaCollectionProvider.IMG_CLOUD_TAG_INFO_ROW);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_CLOUD_TAG_CONTENT,
                MediaCollectionProvider.IMG_CLOUD_TAG_CONTENT);
        mUriMatcher.addURI(AUTHORITY, TABLE_NAME_CLOUD_TAG_CONTENT
                + "/#", MediaCollectionProvider.IMG_CLOUD_TAG_CONTENT_ROW);
    }

    @Override
    public boolean onCreate(Context context) {

        // The SQLiteOpenHelper constructor does not open the file; creation or upgrade happens on
        // the first getWritableDatabase call in a data method.
        mContext = context;
        mDatabaseHelper = new DatabaseHelper(mContext, DATABASE_NAME, null,
                DATABASE_VERSION);
        return false;
    }

    /**
     * Returns the new row's URI, or null when the table is unknown or no row was inserted.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {

        Uri result = null;
        Uri resultUri = null;
        String tableName = getTableName(uri);
        if (tableName != null) {
            long curRowId = -1;
            try {
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                // SQLiteDatabase.insert returns -1 on failure, so only a positive row id produces
                // a URI.
                curRowId = db.insert(tableName, null, values);

                if (curRowId > 0) {
                    resultUri = Uri.withAppendedPath(uri, +curRowId + "");
                    mContext.getContentResolver().notifyChange(resultUri, null);
                }
                result = resultUri;
            } catch (Exception e) {
                e.printStackTrace();
                // resultUri is set before notifyChange runs, so if the notification throws, the
                // caller still gets the row URI; a failure before that returns null.
                result = resultUri;
            }
        }

        return result;
    }

    @Override
    public int delete(Uri uri, String where, String[] whereArgs) {

        int numOfRowsDeleted = 0;
        String tableName = getTableName(uri);
        int uriSize = uri.getPathSegments().size();
        LOG.V(TAG, "[MCP] delete=" + uri);
        if (tableName != null) {
            try {
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                // Check the uri info by getPathSegments.
                if (uriSize >= 2) {
                    String con_uri = uri.getPathSegments().get(1);
                    // The id is written into the SQL text itself, so whereArgs bind only to
                    // placeholders in the caller's where. Example: where "type=?" on albums/5
                    // becomes "_id='5' AND type=?".
                    String selectionWithID = BaseColumns._ID + "='" + con_uri + "'";
                    if (where != null) {
                        selectionWithID += " AND " + where;
                    }
                    LOG.D(TAG, "[MCP] selectionWithID = " + where);
                    // Without the _id condition a row URI would delete every row matching where,
                    // or the whole table when where is null.
                    numOfRowsDeleted = db.delete(tableName, selectionWithID, whereArgs);
                } else {
                    numOfRowsDeleted = db.delete(tableName, where, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Observers of the request URI are told only when at least one row went away; unknown
            // tables and exceptions both leave the count at 0.
            if (numOfRowsDeleted > 0) {
                // notify all cursors
                mContext.getContentResolver().notifyChange(uri, null);
            }
        }
        return numOfRowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] whereArgs) {

        LOG.V(TAG, "[MCP] update uri " + uri);
        String tableName = getTableName(uri);
        // Same path-segment rule as delete: two or more segments mean a row URI, and segment 1 is
        // its _id.
        int uriSize = uri.getPathSegments().size();
        int count = 0;
        if (tableName == null) {
            LOG.W(TAG, "[MCP] Can't find the db table");
        } else {
            try {
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();
                // Check the uri info by getPathSegments.
                if (uriSize >= 2) {
                    String con_uri = uri.getPathSegments().get(1);
                    LOG.V(TAG, "[MCP] update uri  with ID " + con_uri);
                    // Limits the update to the addressed row; the caller's where is ANDed after it
                    // and its whereArgs fill only that part.
                    String selectionWithID = BaseColumns._ID + "='" + con_uri + "'";
                    if (where != null) {
                        selectionWithID += " AND " + where;
                    }
                    LOG.D(TAG, "[MCP] selectionWithID = " + selectionWithID);
                    count = db.update(tableName, values, selectionWithID,
                            whereArgs);
                } else {
                    // Whole-table URI: the caller's where is used as given, and null updates every
                    // row.
                    count = db.update(tableName, values, where, whereArgs);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returns 0 when the table is unknown or the database call throws, because the exception
        // is only printed.
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs,
            String sortOrder) {

        LOG.V(TAG, "[MCP] query uri " + uri);
        Cursor cursor = null;
        String tableName = getTableName(uri);
        String groupBy = null;
        // Path size picks between the row form and the table form, as in delete and update.
        int uriSize = uri.getPathSegments().size();

        if (tableName == null) {
            cursor = null;
        } else {
            try {
                SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

                // Check the uri info by getPathSegments.
                if (uriSize >= 2) {
                    String con_uri = uri.getPathSegments().get(1);
                    LOG.V(TAG, "[MCP] query uri  with ID " + con_uri);
                    String selectionWithID = BaseColumns._ID + "='" + con_uri + "'";
                    if (selection != null) {
                        selectionWithID += " AND " + selection;
                    }
                    LOG.V(TAG, "[MCP] selectionWithID = " + selectionWithID);
                    // groupBy is always null and having is passed as null, so rows are never
                    // grouped here.
                    cursor = db.query(tableName, projection, selectionWithID,
                            selectionArgs,
                            groupBy, null, sortOrder);
                } else {
                    cursor = db.query(tableName, projection, selection,
                            selectionArgs,
                            groupBy, null, sortOrder);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Null for an unknown table or a failed query, so callers must check for null before using
        // the cursor.
        return cursor;
    }

    /* DATABASE OPEN HELPER */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /**
         * Kept so onUpgrade can reach the default shared preferences.
         */
        private Context mContext;

        public DatabaseHelper(Context context, String name,
                SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
            mContext = context;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            LOG.V(TAG, "[DatabaseHelper] onCreate");
            String sql = null;
            sql = generateCreateTableSql(TABLE_NAME_ALBUMS,
                    COLUMN_NAME_ALBUMS, COLUMN_TYPE_ALBUMS);
            if (sql != null) {
                db.execSQL(sql);
                LOG.D(TAG, "[DatabaseHelper] create TABLE_NAME_EVENTS");
            } else {
                LOG.W(TAG, "[DatabaseHelper] create TABLE_NAME_EVENTS failed");
            }
            sql = generateCreateTableSql(TABLE_NAME_GROUPS,
                    COLUMN_NAME_GROUPS, COLUMN_TYPE_GROUPS);
            if (sql != null) {
                db.execSQL(sql);
                LOG.D(TAG, "[DatabaseHelper] create TABLE_NAME_GROUPS");
            } else {
                LOG.W(TAG, "[DatabaseHelper] create TABLE_NAME_GROUPS failed");
            }
            sql = generateCreateTableSql(TABLE_NAME_ADDRESSES,
                    COLUMN_NAME_ADDRESSES, COLUMN_TYPE_ADDRESSES);
            if (sql != null) {
                db.execSQL(sql);
                LOG.D(TAG, "[DatabaseHelper] create TABLE_NAME_ADDRESSES");
            } else {
                LOG.W(TAG, "[DatabaseHelper] create TABLE_NAME_ADDRESSES failed");
            }

            sql = generateCreateTableSql(TABLE_NAME_CLOUD_TAG_INFO,
                COLUMN_NAME_CLOUD_TAG_INFO, COLUMN_TYPE_CLOUD_TAG_INFO);
            if (sql != null) {
              db.execSQL(sql);
              LOG.D(TAG, "[DatabaseHelper] create TABLE_NAME_TAGTYPE");
            } else {
              LOG.W(TAG, "[DatabaseHelper] create TABLE_NAME_TAGTYPE failed");
            }

            sql = generateCreateTableSql(TABLE_NAME_CLOUD_TAG_CONTENT,
                COLUMN_NAME_CLOUD_TAG_CONTENT, COLUMN_TYPE_CLOUD_TAG_CONTENT);
            if (sql != null) {
              db.execSQL(sql);
              LOG.D(TAG, "[DatabaseHelper] create TABLE_NAME_TAGID");
            } else {
              LOG.W(TAG, "[DatabaseHelper] create TABLE_NAME_TAGID failed");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            LOG.D(TAG, "[DatabaseHelper] onUpgrade oldVersion : " + oldVersion + " newVersion " + newVersion);

            // Only databases that start at version 1 get a boolean flag written to the default
            // shared preferences; the code that reads it is elsewhere.
            if (oldVersion == 1 && newVersion >= 2) {
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
                if (prefs != null) {
                    LOG.D(TAG, "REAL MMP set flag for doing data migration from sense 55 to sense 60");

                    SharedPreferences.Editor edit = prefs.edit().putBoolean("PREFS_KEY_FOTA_55_TO_60REAL", true);
                    edit.apply();
                }
            }
            // CREATE TABLE IF NOT EXISTS leaves existing tables alone, so this step cannot alter
            // one; changing the columns of a table that already exists needs its own upgrade
            // branch.
            if (oldVersion < 5) {
                // the cloud tag tables were added in version 5
                String sql = generateCreateTableSql(TABLE_NAME_CLOUD_TAG_INFO,
                    COLUMN_NAME_CLOUD_TAG_INFO, COLUMN_TYPE_CLOUD_TAG_INFO);
                if (sql != null) {
                    db.execSQL(sql);
                    LOG.D(TAG, "[DatabaseHelper] create TABLE_NAME_TAGTYPE");
                } else {
                    LOG.W(TAG, "[DatabaseHelper] create TABLE_NAME_TAGTYPE failed");
                }

                sql = generateCreateTableSql(TABLE_NAME_CLOUD_TAG_CONTENT,
                    COLUMN_NAME_CLOUD_TAG_CONTENT, COLUMN_TYPE_CLOUD_TAG_CONTENT);
                if (sql != null) {
                    db.execSQL(sql);
                    LOG.D(TAG, "[DatabaseHelper] create TABLE_NAME_TAGID");
                } else {
                    LOG.W(TAG, "[DatabaseHelper] create TABLE_NAME_TAGID failed");
                }
            }
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Do nothing
        }
    }

    /**
     * Private Utilities
     */
    private static String generateCreateTableSql(String tablename,
            String[] fields,
            String[] fields_type) {
        String res = "";
        String temp = "";
        String split = ", ";

        // Mismatched arrays return null instead of pairing a name with the wrong type.
        if (fields.length != fields_type.length) {
            res = null;
        } else {
            for (int i = 0; i < fields.length; ++i) {
                res += fields[i] + " " + fields_type[i] + split;
            }
            res = "CREATE TABLE IF NOT EXISTS " + tablename
                    + " ("
                    + res.substring(temp.length(), res.length()
                            - split.length())
                    + ")";
        }
        return res;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentArray) {
        return 0;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        return null;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) {
        SQLiteDatabase db = null;
        ContentProviderResult[] result = null;
        try {
            db = mDatabaseHelper.getWritableDatabase();
            db.beginTransaction();
            result = mHost.applyBatchHelper(operations);
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            result = null;
        } finally {
            db.endTransaction();
        }
        return result;
    }
}
