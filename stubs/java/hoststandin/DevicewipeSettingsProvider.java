// Stand-in for the device-wipe app's settings provider (content://com.htc.devicewipe.provider.settings):
// keeps the preference rows apps write into it (QUERY_ID, PACKAGE_NAME, PREFERENCE_NAME,
// PREFERENCE_VALUE) in an in-memory SQLite table and returns them on query.
package hoststandin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Holds rows in one in-memory SQLite table, lost with the process; the uri is ignored by every
 * call, and update always throws UnsupportedOperationException.
 */
public class DevicewipeSettingsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE settings (QUERY_ID TEXT, PACKAGE_NAME TEXT, PREFERENCE_NAME TEXT, PREFERENCE_VALUE)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("settings", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = mDb.insert("settings", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mDb.delete("settings", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("rows are only added");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
