/*
 * Serves one content URI, authority "mediamanager" with path "cloud/" plus the Files table name,
 * from a private SQLite file cloud.db at schema version 1. onCreate must run first, because it
 * sets the context and the database helper that every other method uses. insert, update, delete
 * and query check the URI, open the database, act on the single table, then tell observers about
 * any change. bulkInsert inserts rows while ignoring conflicts and falls back to updating by
 * _docid, all in one transaction. applyBatch wraps the host provider's applyBatchHelper in a
 * transaction on this database.
 */
package com.htc.mediamanager.providers.cloud;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.lib1.mediamanager.MediaManagerStore.MediaManagerCloudContract;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.media.IBaseProvider;
import com.htc.mediamanager.providers.media.MediaManagerProvider;

import java.io.FileNotFoundException;
import java.util.ArrayList;

public class CloudProvider implements IBaseProvider {
    private static final String TAG = CloudProvider.class.getSimpleName();

    private static final int CLOUD = 1;

    /**
     * Static, so it is shared by every instance. Only the registered path yields CLOUD (1);
     * anything else gives NO_MATCH (-1), which each method rejects with a match < 0 check.
     */
    private static UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    private MediaManagerProvider mHost;
    private Context mContext;
    private DatabaseHelper mDatabaseHelper;

    static {
        // The path has no "#" wildcard, so a URI with a row id appended, such as the ones insert
        // returns, does not match here and gets the no-match result.
        mUriMatcher.addURI("mediamanager", "cloud/" + MediaManagerCloudContract.Files.TAG ,CLOUD);
    }

    public CloudProvider(MediaManagerProvider host) {
        mHost = host;
    }

    @Override
    public boolean onCreate(Context context) {
        mContext = context;
        // The constructor does not open the file. The database is created or opened on the first
        // getWritableDatabase or getReadableDatabase call, and at that point
        // DatabaseHelper.onCreate builds the schema if the file is new.
        mDatabaseHelper = new DatabaseHelper(context, "cloud.db",
                null, 1);
        LOG.D(TAG, "onCreate DatabaseHelper");
        return false;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri retUri = null;

        int match = mUriMatcher.match(uri);
        if( match < 0)
            return retUri;
        SQLiteDatabase db;
        // Opening can throw, for example on a full disk or a corrupt file. The error is logged and
        // null is returned, so callers never see the exception.
        try {
            db = mDatabaseHelper.getWritableDatabase();
        } catch (Exception e) {
            LOG.E(TAG, "insert fail", e);
            return retUri;
        }

        switch (match) {
            case CLOUD:
                try {
                    // With CONFLICT_NONE, a duplicate _docid or a missing _docid or service_type
                    // makes insertWithOnConflict throw SQLException. The catch leaves retUri null,
                    // so nothing is notified.
                    retUri = insertCloud(db, uri, null, values, SQLiteDatabase.CONFLICT_NONE);
                } catch (SQLException e) {
                    LOG.E(TAG, "insert fail", e);
                }
                break;
        }

        // Observers get the new row's URI, meaning the table URI with the row id appended.
        if (retUri != null) {
            notifyChange(retUri);
        }

        return retUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;

        int match = mUriMatcher.match(uri);
        if( match < 0)
            return count;
        SQLiteDatabase db;
        try {
            db = mDatabaseHelper.getWritableDatabase();
        } catch (Exception e) {
            LOG.E(TAG, "delete fail", e);
            return count;
        }

        switch (match) {
            case CLOUD:
                // The selection is passed through as given. A null selection deletes every row in
                // the table, and the returned count decides whether observers are notified.
                count = db.delete(MediaManagerCloudContract.Files.TAG, selection, selectionArgs);
                break;
        }

        if (count > 0) {
            notifyChange(uri);
        }

        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = 0;

        int match = mUriMatcher.match(uri);
        if( match < 0)
            return count;
        SQLiteDatabase db;
        try {
            db = mDatabaseHelper.getWritableDatabase();
        } catch (Exception e) {
            LOG.E(TAG, "update fail", e);
            return count;
        }

        switch (match) {
            case CLOUD:
                // As with delete, a null selection updates every row. Observers are notified on
                // the table URI only when at least one row changed.
                count = db.update(MediaManagerCloudContract.Files.TAG, values, selection, selectionArgs);
                break;
        }

        if (count > 0) {
            notifyChange(uri);
        }

        return count;
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operation)
                                                    throws OperationApplicationException {
        SQLiteDatabase db;
        try {
            // This open is checked on its own, so a failure returns null before any transaction
            // starts.
            db = mDatabaseHelper.getWritableDatabase();
        } catch (Exception e) {
            LOG.E(TAG, "applyBatch fail", e);
            return null;
        }

        ContentProviderResult[] results;

        try {
            db = mDatabaseHelper.getWritableDatabase();
            // If applyBatchHelper throws, setTransactionSuccessful is skipped and endTransaction
            // rolls the transaction back, then the exception reaches the caller. No URI check is
            // done here.
            db.beginTransaction();
            results = mHost.applyBatchHelper(operation);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        return results;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;

        int match = mUriMatcher.match(uri);
        if( match < 0)
            return cursor;
        SQLiteDatabase db;
        try {
            db = mDatabaseHelper.getReadableDatabase();
        } catch (Exception e) {
            LOG.E(TAG, "query fail", e);
            return null;
        }

        switch (match) {
            case CLOUD:
                // The limit comes from the URI, as in "<uri>?limit=20", and becomes the SQL LIMIT
                // clause. When it is absent it stays null, meaning no limit.
                String limit = uri.getQueryParameter("limit");
                if (limit != null) {
                    LOG.D(TAG, "Query Cloud DB, limit: " + limit);
                }
                cursor = db.query(MediaManagerCloudContract.Files.TAG, projection,
                        selection, selectionArgs, null, null, sortOrder, limit);
                break;
        }

        if (cursor != null) {
            // Ties the cursor to the queried URI so the notifyChange calls in this class can
            // signal its observers to reload.
            cursor.setNotificationUri(mContext.getContentResolver(), uri);
        }

        return cursor;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] valuesArray) {
        int counter = 0;

        LOG.D(TAG, "bulkInsert");

        int match = mUriMatcher.match(uri);
        if( match < 0)
            return counter;
        // Unlike the other entry points, this open is not guarded, so a failure to open the
        // database reaches the caller.
        SQLiteDatabase db = mDatabaseHelper.getWritableDatabase();

        try {
            // All rows share one transaction and commit together. Each row's insert failure is
            // caught inside the loop, so one bad row does not undo the others.
            db.beginTransaction();
            for (ContentValues contentValues : valuesArray) {
                Uri ret = null;
                try {
                    switch (match) {
                        case CLOUD:
                            // CONFLICT_IGNORE makes an existing _docid, or a NOT NULL violation,
                            // return -1 instead of throwing. insertCloud then yields null, which
                            // sends the row to the update path below.
                            ret = insertCloud(db, uri, null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
                            break;
                    }
                } catch (Exception e) {
                    LOG.D(TAG, "fail to insert cloud by " + e.getMessage());
                }

                if (ret != null) {
                    counter++;
                } else {
                    // the row already exists, so update it by its document id instead
                    LOG.D(TAG, "bulkInsert - try update");
                    String docid = (String)contentValues.get("_docid");

                    if (docid != null) {
                        // Existing rows are updated with every column in the supplied values,
                        // matched by _docid. Example: three rows where two are new and one has a
                        // stored _docid give 2 inserts and 1 update, so counter is 3. If that
                        // third row lacked _docid, counter would be 2.
                        if (updateCloud(db, contentValues, "_docid=?", new String[] {docid}) > 0) {
                            LOG.D(TAG, "bulkInsert - try update - success");
                            counter++;
                        } else {
                            LOG.D(TAG, "bulkInsert - try update - fail");
                        }
                    } else {
                        LOG.D(TAG, "bulkInsert - docid is null");
                    }
                }
            }

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        // A single notification on the table URI covers the whole batch, rather than one per row.
        if (counter > 0) {
            notifyChange(uri);
        }

        LOG.D(TAG, "bulkInsert - counter: " + counter);

        return counter;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return null;
    }

    private Uri insertCloud(SQLiteDatabase db, Uri uri, String nullColumHack, ContentValues values, int conflictAlgorithm) {
        Uri retUri = null;

        // Every caller passes a null nullColumHack. The result is the new row id, or -1 when a
        // conflict was ignored.
        long _id = db.insertWithOnConflict(MediaManagerCloudContract.Files.TAG, nullColumHack, values, conflictAlgorithm);

        if (_id >= 0) {
            // Example: a table URI with returned id 42 becomes that URI plus "/42". Any negative
            // id leaves the result null.
            retUri = ContentUris.withAppendedId(uri, _id);
        }

        return retUri;
    }

    private int updateCloud(SQLiteDatabase db, ContentValues values, String whereClause, String[] whereArgs) {
        // Runs on whatever database handle it is given, so inside bulkInsert it joins the caller's
        // open transaction.
        return db.update(MediaManagerCloudContract.Files.TAG, values, whereClause, whereArgs);
    }

    private void notifyChange(Uri uri) {
        // Passing a null observer means every observer registered for the URI is told, including
        // the one that made the change.
        mContext.getContentResolver().notifyChange(uri, null);
    }

    /**
     * Schema setup and upgrades share one stepwise method, keyed by version. Overriding
     * onDowngrade with an empty body stops SQLiteOpenHelper's default, which throws when the
     * stored version is higher than 1.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            updateDatabase(db, 0, 1);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldV, int newV) {
            LOG.V(TAG, "onUpgrade");
            updateDatabase(db, oldV, newV);
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // do nothing
        }

        private void updateDatabase(SQLiteDatabase db, int oldV, int newV) {
            // This block runs only when the starting version is below 1, which means a brand-new
            // file. Each block is gated on the version it upgrades from, so it runs once per
            // database.
            if (oldV < 1) {
                // The UNIQUE NOT NULL constraint on _docid is what makes repeated inserts conflict
                // and drives bulkInsert's update fallback. service_type is the only other required
                // column.
                db.execSQL("CREATE TABLE " + MediaManagerCloudContract.Files.TAG + " ("
                        + "_id INTEGER PRIMARY KEY, "
                        + "_docid TEXT UNIQUE NOT NULL, "
                        + "title TEXT, "
                        + "doc_name TEXT, "
                        + "service_type INTEGER NOT NULL, "
                        + "mime_type TEXT, "
                        + "_data TEXT, "
                        + "width INTEGER, "
                        + "height INTEGER, "
                        + "thumbnails TEXT, "
                        + "datetime INTEGER, "
                        + "is_localtime INTEGER, "
                        + "longitude DOUBLE, "
                        + "latitude DOUBLE, "
                        + "file_size INTEGER, "
                        + "duration INTEGER, "
                        + "deduplicate_hash1 INTEGER, "                    // 64bit
                        + "deduplicate_hash2 INTEGER, "                    // 64bit
                        + "deduplicate_hash3 INTEGER, "                    // 64bit
                        + "whiteboard_value INTEGER, "
                        + "date_user INTEGER, "
                        + "poi TEXT, "
                        + "duplicate INTEGER, "
                        + "_display_name TEXT, "
                        + "media_type INTEGER, "
                        + "c_album TEXT, "
                        + "v_folder TEXT, "
                        + "favorite INTEGER, "
                        + "htc_type INTEGER, "
                        + "htc_filter INTEGER "
                        + ");");
                db.execSQL("CREATE INDEX path_index ON " + MediaManagerCloudContract.Files.TAG + "(" + "_data" + ");");
                db.execSQL("CREATE INDEX media_type_index ON " + MediaManagerCloudContract.Files.TAG + "(" + "media_type" + ");");
                db.execSQL("CREATE INDEX _docid_index ON " + MediaManagerCloudContract.Files.TAG + "(" + "_docid" + ");");
                // Only deduplicate_hash1 is indexed. Lookups on the other two hash columns scan
                // the table.
                db.execSQL("CREATE INDEX deduplicate_hash_index ON " + MediaManagerCloudContract.Files.TAG + "(" + "deduplicate_hash1" + ");");
            }
        }
    }

}
