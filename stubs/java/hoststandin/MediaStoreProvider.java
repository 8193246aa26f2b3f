/*
 * Keeps image and video rows in an in-memory SQLite "files" table and answers the media store's
 * content URIs from it. onCreate builds the table, listens for file-scheme scan broadcasts and
 * runs scanVolume, which drops rows whose files are gone and then walks external storage. scan and
 * insert both fill rows through readMetadata, so scanned and inserted rows carry the same derived
 * columns. The static scanFile reaches the provider through sInstance, which is set in onCreate.
 * query, update, delete and getType all filter through where, which puts the URI's media type and
 * id ahead of the caller's selection: for example, images/media/5 with "title=?" gives
 * "media_type=1 AND _id=5 AND (title=?)".
 */
package hoststandin;

// Stands in for the host's system media store (android's MediaProvider on authority "media" with its
// media scanner), which Robolectric lacks. Register it like the host does:
//   Robolectric.buildContentProvider(MediaStoreProvider.class).create(providerInfo with authority "media")

import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
import static android.provider.MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Locale;

public class MediaStoreProvider extends ContentProvider {
    private static final int FILES = 1, FILES_ID = 2, IMAGES = 3, IMAGES_ID = 4, VIDEO = 5, VIDEO_ID = 6, SCANNER = 7;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "none/media_scanner", SCANNER); // before the "*" volume entries: no backtracking
        // Every volume name matches "*", so internal, external and any other volume share this one
        // table and one id sequence, whereas the platform's provider keeps internal and external
        // volumes apart.
        MATCHER.addURI("media", "*/file", FILES);
        MATCHER.addURI("media", "*/file/#", FILES_ID);
        MATCHER.addURI("media", "*/images/media", IMAGES);
        MATCHER.addURI("media", "*/images/media/#", IMAGES_ID);
        MATCHER.addURI("media", "*/video/media", VIDEO);
        MATCHER.addURI("media", "*/video/media/#", VIDEO_ID);
    }
    private static final Uri FILES_URI = Uri.parse("content://media/external/file");
    private static final Uri IMAGES_URI = Uri.parse("content://media/external/images/media");
    private static final Uri VIDEO_URI = Uri.parse("content://media/external/video/media");

    private static MediaStoreProvider sInstance;
    private SQLiteOpenHelper mHelper;
    private volatile String mScanningVolume;

    @Override
    public boolean onCreate() {
        // in memory: the host's store lives outside the app
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT UNIQUE COLLATE NOCASE, _size INTEGER, title TEXT, _display_name TEXT,"
                        + " date_added INTEGER, date_modified INTEGER, media_type INTEGER DEFAULT 0, mime_type TEXT,"
                        + " width INTEGER, height INTEGER, orientation INTEGER DEFAULT 0, bucket_id TEXT,"
                        + " bucket_display_name TEXT, datetaken INTEGER, latitude DOUBLE, longitude DOUBLE,"
                        + " is_drm INTEGER DEFAULT 0, duration INTEGER,"
                        // the vendor media store's own columns, which the media manager reads (migration)
                        + " v_folder TEXT, c_album TEXT, favorite INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        sInstance = this;
        IntentFilter filter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        filter.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent.getData() != null) {
                    scan(new File(intent.getData().getPath()));
                }
            }
        }, filter, Context.RECEIVER_EXPORTED);
        scanVolume();
        return true;
    }

    /** Scans the whole emulated external storage, as the host does at boot / mount, with its broadcasts. */
    public void scanVolume() {
        File root = Environment.getExternalStorageDirectory();
        Uri volume = Uri.fromFile(root);
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_STARTED, volume));
        mScanningVolume = "external";
        try {
            // rows whose files are gone are dropped
            ArrayList<String> gone = new ArrayList<String>();
            try (Cursor c = mHelper.getReadableDatabase().query("files", new String[]{"_data"}, null, null, null, null, null)) {
                while (c.moveToNext()) {
                    if (c.getString(0) != null && !new File(c.getString(0)).exists()) {
                        gone.add(c.getString(0));
                    }
                }
            }
            for (String path : gone) {
                scan(new File(path));
            }
            scan(root);
        } finally {
            mScanningVolume = null;
        }
        getContext().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, volume));
    }

    /** Same contract as MediaScannerConnection.scanFile: scans each path, reports its content URI (null if none). */
    public static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        // The scan runs synchronously on the caller's thread and the callback fires before this
        // returns, whereas MediaScannerConnection.scanFile scans in the background and calls back
        // later; until a provider has been created, every path reports a null URI.
        for (String path : paths) {
            Uri uri = sInstance != null ? sInstance.scan(new File(path)) : null;
            if (callback != null) {
                callback.onScanCompleted(path, uri);
            }
        }
    }

    /** Brings the rows of a file (or a folder tree) in line with the storage; returns the file's URI. */
    private Uri scan(File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null && !new File(file, ".nomedia").exists()) {
                for (File child : children) {
                    if (!child.getName().startsWith(".")) {
                        scan(child);
                    }
                }
            }
            return null;
        }
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String path = file.getAbsolutePath();
        long id = -1;
        try (Cursor c = db.query("files", new String[]{"_id"}, "_data=?", new String[]{path}, null, null, null)) {
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        }
        ContentValues values = file.isFile() ? readMetadata(file) : null;
        if (values == null) {
            if (id >= 0) {
                db.delete("files", "_id=" + id, null);
                notifyChange(ContentUris.withAppendedId(FILES_URI, id));
            }
            return null;
        }
        if (id >= 0) {
            db.update("files", values, "_id=" + id, null);
        } else {
            values.put("date_added", System.currentTimeMillis() / 1000);
            id = db.insert("files", null, values);
        }
        Uri uri = ContentUris.withAppendedId(values.getAsInteger("media_type") == MEDIA_TYPE_IMAGE ? IMAGES_URI : VIDEO_URI, id);
        notifyChange(uri);
        return uri;
    }

    /** What the media scanner reads from an image or video file; null for other files. */
    private static ContentValues readMetadata(File file) {
        String name = file.getName();
        String mime = mimeTypeOf(name);
        // Audio (for example an mp3, which MimeTypeMap maps to audio/mpeg) ends up as
        // MEDIA_TYPE_NONE, so readMetadata returns null and audio files never get rows, whereas
        // the platform's scanner indexes audio.
        int mediaType = mime == null ? MEDIA_TYPE_NONE : mime.startsWith("image/") ? MEDIA_TYPE_IMAGE : mime.startsWith("video/") ? MEDIA_TYPE_VIDEO : MEDIA_TYPE_NONE;
        if (mediaType == MEDIA_TYPE_NONE) {
            return null;
        }
        ContentValues v = new ContentValues();
        File parent = file.getParentFile();
        v.put("_data", file.getAbsolutePath());
        v.put("_size", file.length());
        v.put("_display_name", name);
        v.put("title", name.lastIndexOf('.') > 0 ? name.substring(0, name.lastIndexOf('.')) : name);
        v.put("date_modified", file.lastModified() / 1000);
        v.put("datetaken", file.lastModified());
        v.put("media_type", mediaType);
        v.put("mime_type", mime);
        v.put("bucket_id", String.valueOf(parent.getPath().toLowerCase(Locale.ROOT).hashCode()));
        v.put("bucket_display_name", parent.getName());
        if (mediaType == MEDIA_TYPE_IMAGE) {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), o);
            if (o.outWidth > 0) {
                v.put("width", o.outWidth);
                v.put("height", o.outHeight);
            }
            try {
                ExifInterface exif = new ExifInterface(file);
                switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90: v.put("orientation", 90); break;
                    case ExifInterface.ORIENTATION_ROTATE_180: v.put("orientation", 180); break;
                    case ExifInterface.ORIENTATION_ROTATE_270: v.put("orientation", 270); break;
                    default: v.put("orientation", 0);
                }
                long taken = exif.getDateTimeOriginal() > 0 ? exif.getDateTimeOriginal() : exif.getDateTime();
                if (taken > 0) {
                    v.put("datetaken", taken);
                }
                float[] latLong = new float[2];
                if (exif.getLatLong(latLong)) {
                    v.put("latitude", (double) latLong[0]);
                    v.put("longitude", (double) latLong[1]);
                }
            } catch (Exception e) {
                // not an EXIF carrier (png, gif, ...): no EXIF values
            }
        } else {
            try (MediaMetadataRetriever r = new MediaMetadataRetriever()) {
                r.setDataSource(file.getPath());
                putLong(v, "duration", r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                putLong(v, "width", r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                putLong(v, "height", r.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            } catch (Exception e) {
                // unreadable container: size and dates only
            }
        }
        return v;
    }

    private static void putLong(ContentValues v, String key, String value) {
        if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
            v.put(key, Long.parseLong(value));
        }
    }

    private static String mimeTypeOf(String name) {
        String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT) : "";
        switch (ext) {
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "gif": return "image/gif";
            case "bmp": return "image/x-ms-bmp";
            case "webp": return "image/webp";
            case "dng": return "image/x-adobe-dng";
            case "mp4": return "video/mp4";
            case "3gp": return "video/3gpp";
            case "webm": return "video/webm";
            case "mkv": return "video/x-matroska";
            default: return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
    }

    /** The selection for a URI: its media type and id, then the caller's selection. */
    private static String where(Uri uri, int match, String selection) {
        StringBuilder w = new StringBuilder();
        if (match == IMAGES || match == IMAGES_ID) {
            w.append("media_type=1");
        } else if (match == VIDEO || match == VIDEO_ID) {
            w.append("media_type=3");
        }
        if (match == FILES_ID || match == IMAGES_ID || match == VIDEO_ID) {
            w.append(w.length() > 0 ? " AND " : "").append("_id=").append(ContentUris.parseId(uri));
        }
        if (!TextUtils.isEmpty(selection)) {
            w.append(w.length() > 0 ? " AND (" : "(").append(selection).append(')');
        }
        return w.length() > 0 ? w.toString() : null;
    }

    private int match(Uri uri) {
        int match = MATCHER.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int match = match(uri);
        if (match == SCANNER) {
            MatrixCursor c = new MatrixCursor(new String[]{"volume"});
            if (mScanningVolume != null) {
                c.addRow(new Object[]{mScanningVolume});
            }
            return c;
        }
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        qb.setTables("files");
        Cursor c = qb.query(mHelper.getReadableDatabase(), projection, where(uri, match, selection), selectionArgs,
                null, null, sortOrder, uri.getQueryParameter("limit"));
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = match(uri);
        ContentValues values = new ContentValues();
        String path = initialValues.getAsString("_data");
        // what the scanner reads from the file, overridden by the caller's values
        ContentValues scanned = path != null && new File(path).isFile() ? readMetadata(new File(path)) : null;
        if (scanned != null) {
            values.putAll(scanned);
        }
        values.putAll(initialValues);
        if (scanned != null) { // derived from the path, as the platform's provider does
            values.put("bucket_id", scanned.getAsString("bucket_id"));
            values.put("bucket_display_name", scanned.getAsString("bucket_display_name"));
        }
        if (match == IMAGES || match == VIDEO) {
            values.put("media_type", match == IMAGES ? MEDIA_TYPE_IMAGE : MEDIA_TYPE_VIDEO);
        }
        if (!values.containsKey("date_added")) {
            values.put("date_added", System.currentTimeMillis() / 1000);
        }
        long id = mHelper.getWritableDatabase().insert("files", null, values);
        if (id < 0) {
            return null;
        }
        Uri itemUri = ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
        notifyChange(itemUri);
        return itemUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("files", values, where(uri, match(uri), selection), selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    /** Deletes the rows and, as the host does, their files. */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        String where = where(uri, match(uri), selection);
        try (Cursor c = db.query("files", new String[]{"_data"}, where, selectionArgs, null, null, null)) {
            while (c.moveToNext()) {
                File file = c.getString(0) != null ? new File(c.getString(0)) : null;
                if (file != null && file.isFile()) {
                    file.delete();
                }
            }
        }
        int count = db.delete("files", where, selectionArgs);
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        int match = match(uri);
        if (match != FILES_ID && match != IMAGES_ID && match != VIDEO_ID) {
            return null;
        }
        try (Cursor c = query(uri, new String[]{"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String path = null;
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (c.moveToFirst()) {
                path = c.getString(0);
            }
        }
        if (path == null) {
            throw new FileNotFoundException("No file for " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    /** Given a descriptor (FileUtils.convertToModernFd, as ExifInterface opens a file), answers with the same file in its
     *  original format: no transcoding here, so a descriptor of the same file. */
    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeTypeFilter, Bundle opts) throws FileNotFoundException {
        ParcelFileDescriptor given = opts != null ? opts.getParcelable("file_descriptor", ParcelFileDescriptor.class) : null;
        if (given == null) {
            return super.openTypedAssetFile(uri, mimeTypeFilter, opts);
        }
        try {
            return new AssetFileDescriptor(ParcelFileDescriptor.dup(given.getFileDescriptor()), 0, AssetFileDescriptor.UNKNOWN_LENGTH);
        } catch (java.io.IOException e) {
            throw new FileNotFoundException(e.toString());
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }
}
