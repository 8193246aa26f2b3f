// Stand-in for the DLNA middle layer's content provider, authority "dlna": the code queries browse
// rows from content://dlna/server and opens thumbnails/images as content://dlna/images/...
// Rows are written by the HtcDLNAServiceManager stand-in; files are served from cacheDir/dlna.
package hoststandin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Keeps browse rows in one in-memory SQLite table, server, so nothing outlives the process; each
 * row call accepts only the path /server. openFile serves /images/<name> read-only from the
 * canonical cacheDir/dlna folder, and a name resolving outside it or to a non-file gives
 * FileNotFoundException.
 */
public class DLNAProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE server (serve_id TEXT, container TEXT, file_type TEXT, index_id INTEGER,"
                + " content_id TEXT, content_name TEXT, uri_path TEXT)");
        return true;
    }

    private static void checkRows(Uri uri) {
        if (!"/server".equals(uri.getPath())) throw new IllegalArgumentException("unknown uri " + uri);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        checkRows(uri);
        return mDb.query("server", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        checkRows(uri);
        long id = mDb.insert("server", null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        checkRows(uri);
        return mDb.delete("server", selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        checkRows(uri);
        return mDb.update("server", values, selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = uri.getPath();
        if (path == null || !path.startsWith("/images/")) throw new FileNotFoundException(uri.toString());
        try {
            File root = new File(getContext().getCacheDir(), "dlna").getCanonicalFile();
            File file = new File(root, path.substring("/images/".length())).getCanonicalFile();
            if (!file.getPath().startsWith(root.getPath() + File.separator) || !file.isFile()) {
                throw new FileNotFoundException(uri.toString());
            }
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            throw new FileNotFoundException(uri + ": " + e);
        }
    }
}
