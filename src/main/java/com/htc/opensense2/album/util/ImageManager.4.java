package com.htc.opensense2.album.util;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.GIFImageParser;
import com.htc.lib1.media.HtcExifInterface;
import com.htc.opensense2.album.AlbumCommon.Constants;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class ImageManager {
    private static final boolean VERBOSE = Constants.DEBUG;

    public class SingleImageList extends BaseImageList{
        /**
         * Column positions come from SINGLE_IMAGE_PROJECTION, so the cursor returned by
         * getCursor() must follow that projection's column order.
         */
        final int INDEX_ID             = indexOf(SINGLE_IMAGE_PROJECTION, "_id");
        final int INDEX_DATA           = indexOf(SINGLE_IMAGE_PROJECTION, "_data");
        final int INDEX_DATE_ADDED     = indexOf(SINGLE_IMAGE_PROJECTION, "date_added");
        final int INDEX_DATE_MODIFIED  = indexOf(SINGLE_IMAGE_PROJECTION, "date_modified");
        final int INDEX_DATE_TAKEN     = indexOf(SINGLE_IMAGE_PROJECTION, "datetaken");
        final int INDEX_ORIENTATION    = indexOf(SINGLE_IMAGE_PROJECTION, "orientation");
        final int INDEX_MIME_TYPE      = indexOf(SINGLE_IMAGE_PROJECTION, "mime_type");
        final int INDEX_SIZE           = indexOf(SINGLE_IMAGE_PROJECTION, "_size");
        final int INDEX_LATITUDE       = indexOf(SINGLE_IMAGE_PROJECTION, "latitude");
        final int INDEX_LONGITUDE      = indexOf(SINGLE_IMAGE_PROJECTION, "longitude");
        final int INDEX_TITLE          = indexOf(SINGLE_IMAGE_PROJECTION, "title");
        final int INDEX_DISPLAY_NAME   = indexOf(SINGLE_IMAGE_PROJECTION, "_display_name");

        private ContentResolver mContentResolver;
        private Uri mUri;
        private Context mChildContext;

        /**
         * An image backed by one URI. Each property is read from getCursor() when that cursor is
         * open, and otherwise it is derived from the URI or the file itself.
         */
        public class UriImage extends SimpleBaseImage {
            private String mMimeType = null;
            private String mDataPath = null;
            private long mSize = -1;
            protected int mPanoramaPlus = -1;
            protected int m3DMacro = -1;

            UriImage() {
            }

            @Override
            public long Id() {
                long id = 0;
                if ((mUri != null) && "content".equals(mUri.getScheme())
                    && "mediamanager".equals(mUri.getAuthority())) {
                    id = ContentUris.parseId(mUri);
                }else{
                    Cursor cursor = getCursor();
                    if (cursor != null && !cursor.isClosed()) {
                        id = cursor.getInt(INDEX_ID);
                    }
                }
                return id;
            }

            @Override
            public boolean isSharable(Context context) {
                return true;
            }

            @Override
            public Uri getUri() {
                return mUri;
            }

            @Override
            public String getDataPath(){
                if ( mDataPath != null) {
                    return mDataPath;
                }
                setupProperties();
                return mDataPath;
            }

            /**
             * Returns null when the file or content cannot be opened, so callers must check for
             * null. The caller owns the stream and must close it.
             */
            InputStream getInputStream() {
                InputStream imageDataStream = null;
                try {
                    if (mUri.getScheme() !=null && mUri.getScheme().equals("file")){
                        String path = mUri.getPath();
                        if(VERBOSE)Log.v("ImageManager", "path is " + path);
                        imageDataStream = new FileInputStream(mUri.getPath());
                    } else {
                        imageDataStream = mContentResolver.openInputStream(mUri);
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                }
                return imageDataStream;
            }

            ParcelFileDescriptor getPFD() {
                ParcelFileDescriptor pfd = null;
                try {
                    final String scheme = mUri.getScheme();
                    if ("file".equals(scheme) || "http".equals(scheme)
                        || "https".equals(scheme)) {
                        // The path already resolved by setupProperties is preferred over the URI
                        // path. Every failure returns null, and the caller must close a returned
                        // descriptor.
                        final String filePath = (mDataPath != null) ? mDataPath : mUri.getPath();
                        pfd = ParcelFileDescriptor.open(new File(filePath),
                            ParcelFileDescriptor.MODE_READ_ONLY);
                    } else {
                        pfd = mContentResolver.openFileDescriptor(mUri, "r");
                    }
                } catch (FileNotFoundException ex) {
                    ex.printStackTrace();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return pfd;
            }

            private int getRotateDegree() {
                int rotateDegree = 0;
                ParcelFileDescriptor pfd = null;
                if (mUri != null) {
                    // An open cursor's orientation column wins over EXIF. Without one, a file URI
                    // reads EXIF by path and returns early, and any other scheme reads it through
                    // a descriptor that is closed below. Every failure yields 0.
                    final Cursor cursor = getCursor();
                    if (cursor != null && !cursor.isClosed()) {
                        rotateDegree = cursor.getInt(INDEX_ORIENTATION);
                    } else {
                        if ("file".equals(mUri.getScheme())) {
                            ExifInterface exif = null;
                            String filePath = getDataPath();
                            if (filePath == null) {
                                return 0;
                            }
                            try {
                                exif = new ExifInterface(filePath);
                                final int degreeFromExif = exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION, 0);
                                return checkExifInterfaceRotateDegree(degreeFromExif);
                            } catch (Exception ignore) {
                                return 0;
                            }

                        } else {
                            pfd = getPFD();
                        }
                        if (pfd == null) {
                            return 0;
                        }
                        try {
                            final HtcExifInterface exifInterface = new HtcExifInterface(pfd);
                            final int degreeFromExif = exifInterface.getAttributeInt(
                                ExifInterface.TAG_ORIENTATION, 0);
                            rotateDegree = checkExifInterfaceRotateDegree(degreeFromExif);
                        } catch (Exception ex) {
                            Log.i("ImageManager", ex.toString());
                        }

                        try {
                            pfd.close();
                        } catch (IOException ex) {
                            Log.i("ImageManager", ex.toString());
                        }
                    }
                }
                return rotateDegree;
            }

            /**
             * Maps EXIF orientation codes to clockwise degrees. Mirrored, transposed, normal and
             * unknown codes all map to 0, so only pure rotations are reported.
             */
            private int checkExifInterfaceRotateDegree(final int degreeFromExif) {
                int rotateDegree = 0;
                switch (degreeFromExif) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        rotateDegree = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        rotateDegree = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        rotateDegree = 270;
                        break;
                    default:
                        break;
                }
                return rotateDegree;
            }

            @Override
            public InputStream getDisplayImageInputStream() {
                InputStream tmpInputStream = getInputStream();
                return tmpInputStream;
            }

            @Override
            public ParcelFileDescriptor getDisplayImageParcelFileDescriptor() {
                return getPFD();
            }

            private byte[] decodeToByteArray(InputStream in) {
                if (in == null)
                    return null;
                ByteArrayOutputStream buf = new ByteArrayOutputStream();
                try {
                    byte[] temp_buffer = new byte[1024];
                    int read_len = 0;
                    // Reads in 1024-byte chunks. On a read error the bytes read so far are
                    // returned, so the result can be partial. The stream is not closed here and
                    // stays owned by the caller.
                    while ((read_len = in.read(temp_buffer)) != -1) {
                        buf.write(temp_buffer, 0, read_len);
                    }
                    buf.close();
                } catch (Exception e) {
                    Log.i("ImageManager", e.toString());
                }

                return buf.toByteArray();
            }

            @Override
            public InputStream fullSizeImageData() {
                InputStream tmpInputStream = getInputStream();
                return tmpInputStream;
            }

            @Override
            public long getDateModified() {
                // Returns 0 when no cursor is open, and the same holds for the other date getters.
                long value = 0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    value = cursor.getLong(INDEX_DATE_MODIFIED);
                }
                return value;
            }

            @Override
            public long getDateAdded() {
                long value = 0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    value = cursor.getLong(INDEX_DATE_ADDED);
                }
                return value;
            }

            @Override
            public long getDateTaken() {
                long value = 0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    value = cursor.getLong(INDEX_DATE_TAKEN);
                }
                return value;
            }

            // 255.0 is returned when no location is known
            @Override
            public double getLatitude() {
                double latitude = 255.0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    latitude = cursor.getDouble(INDEX_LATITUDE);
                }
                return latitude;
            }

            @Override
            public double getLongitude() {
                // Uses the same 255.0 fallback as latitude.
                double longitude = 255.0;
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    longitude = cursor.getDouble(INDEX_LONGITUDE);
                }
                return longitude;
            }

            @Override
            public String getTitle() {
                // Without an open cursor the full URI string serves as the title.
                String title = mUri.toString();
                Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()){
                    title = cursor.getString(INDEX_TITLE);
                }
                return title;
            }

            @Override
            public String getDisplayName() {
                // The default is a single space rather than an empty string.
                String name = " ";
                if (mUri == null) {
                    return name;
                }
                final String uriName = mUri.toString();
                final String scheme = mUri.getScheme();
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    name = cursor.getString(INDEX_DISPLAY_NAME);
                } else {
                    if ("file".equals(scheme) && uriName != null && !uriName.isEmpty()) {
                        int start = uriName.lastIndexOf('/');
                        int end = uriName.lastIndexOf('.');
                        if (-1 != start && -1 != end && end > start) {
                            name = uriName.substring(start + 1, end);
                        }
                    }
                }
                return name;
            }

            private BitmapFactory.Options snifBitmapOptions() {
                BitmapFactory.Options options = null;
                ParcelFileDescriptor test = null;
                try {
                    test = getPFD();
                    if (test != null) {
                        options = new BitmapFactory.Options();
                        // Only the header is decoded and no pixels are allocated. The descriptor
                        // is closed in finally on every path, and null is returned when none could
                        // be opened.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFileDescriptor(test.getFileDescriptor(), null,
                            options);
                    }
                } finally {
                    if (test != null) {
                        try {
                            test.close();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                return options;
            }

            @Override
            public String getMimeType() {
                if (mMimeType != null) {
                    return mMimeType;
                }
                setupProperties();
                return mMimeType;
            }

            @Override
            public void setMimeType(String mime) {
                if (mime != null) {
                    // Locale.US keeps the lowercasing independent of the device locale, so
                    // "IMAGE/JPEG" becomes "image/jpeg". A null argument leaves the current value
                    // untouched.
                    mMimeType = mime.toLowerCase(Locale.US);
                }
            }

            @Override
            public long getSize() {
                long size = -1;
                // -1 marks both "not read yet" and "unknown", so an unknown size is queried again
                // on every call.
                if (mSize != -1) {
                    return mSize;
                }
                final Cursor cursor = getCursor();
                if (cursor != null && !cursor.isClosed()) {
                    size = cursor.getLong(INDEX_SIZE);
                }
                mSize = size;
                return mSize;
            }

            private void setupProperties() {
                // With no URI, non-null placeholders are stored so that the null checks in
                // getDataPath and getMimeType treat the result as cached.
                if (mUri == null) {
                    mDataPath = " ";
                    mMimeType = "";
                } else {
                    Cursor cursor = getCursor();
                    if (cursor != null && !cursor.isClosed()) {
                        mMimeType = cursor.getString(INDEX_MIME_TYPE);
                        mDataPath = cursor.getString(INDEX_DATA);
                    } else {
                        if ("file".equals(mUri.getScheme())) {
                            mDataPath = mUri.getPath();
                        }
                    }
                    // Runs when the cursor had no MIME type or there was no cursor. It sniffs the
                    // type from the image header, and an empty string is cached when no descriptor
                    // could be opened.
                    if (mMimeType == null) {
                        BitmapFactory.Options options = snifBitmapOptions();
                        mMimeType = options != null ? options.outMimeType : "";
                    }

                    // decoder type 5 is the http/https case
                    if (mDataPath == null && getDecoderType() != 5) {
                        mDataPath = mUri.toString();
                    }
                }
            }

            @Override
            public String getBucketId() {
                return null;
            }

            @Override
            public int getWidth() {
                // Each call reopens the image and decodes its header again, because nothing is
                // cached. 0 is returned when no descriptor is available.
                BitmapFactory.Options options = snifBitmapOptions();
                return options != null ? options.outWidth : 0;
            }

            @Override
            public int getHeight() {
                BitmapFactory.Options options = snifBitmapOptions();
                return options != null ? options.outHeight : 0;
            }

            @Override
            public boolean isVideo() {
                String mimeType = getMimeType();
                // This is a substring match, so any MIME type containing "video" counts as video.
                return mimeType != null ? mimeType.contains("video") : false;
            }

            @Override
            public boolean isDrm() {
                return false;
            }

            @Override
            public int getDegreesRotated() {
                return getRotateDegree();
            }

            @Override
            public int getDecoderType() {
                // The mediamanager authority is checked before the scheme. Any scheme other than
                // file, http or https gets type 1.
                if ("mediamanager".equals(mUri.getAuthority())
                    || "file".equals(mUri.getScheme())) {
                    return 0;
                } else if ("http".equals(mUri.getScheme())
                    || "https".equals(mUri.getScheme())) {
                    return 5;
                } else {
                    return 1;
                }
            }

            @Override
            public boolean isGifPlayable() {
                if (isGif()) {
                    // A count of -1 means not yet parsed. A failed parse leaves it at -1, so the
                    // next call reads and parses the whole stream again.
                    if (mGifFrameCount == -1) {
                        InputStream is = null;
                        GIFImageParser parser = null;
                        try {
                            byte[] GIFbytes = null;
                            is = getDisplayImageInputStream();
                            GIFbytes = decodeToByteArray(is);
                            if (GIFbytes == null)
                                return false;
                            parser = new GIFImageParser();
                            parser.setRawData(GIFbytes);
                            mGifFrameCount = parser.frameCount();
                        } catch (IllegalArgumentException e) {
                            Log.w("ImageManager", "[isGifPlayable] Illegal Argument " + e.getMessage());
                        } catch (IllegalStateException e) {
                            Log.w("ImageManager", "[isGifPlayable] Illegal State " + e.getMessage());
                        } catch (OutOfMemoryError e) {
                            Log.w("ImageManager", "[isGifPlayable] out of memory", e);
                        } finally {
                            if (parser != null)
                                parser.release();
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (Exception ex) {
                                    Log.i("ImageManager", "[isGifPlayable] Exception when clase is, " + ex);
                                }
                            }
                        }
                    }
                    // A single-frame GIF is a still image and is not playable.
                    return (mGifFrameCount > 1 ? true : false);
                } else {
                    return false;
                }
            }

            @Override
            public boolean isPanoramaPlus() {
                if (mPanoramaPlus == 1) {
                    return true;
                }
                return false;
            }

            @Override
            public void setAsPanoramaPlus(final long htcType, final boolean updateHtcType) {
                if (mChildContext != null) {
                    // Only bit 8 is tested and other bits are ignored, so 0x48 and 0x08 both set
                    // the flag. When mChildContext is null the flag keeps its previous value,
                    // which stays -1 if it was never set, and isPanoramaPlus then returns false.
                    if ((htcType & 8L) == 8L) {
                        mPanoramaPlus = 1;
                    } else {
                        mPanoramaPlus = 0;
                    }
                }
            }

            @Override
            public boolean is3DMacro() {
                if (m3DMacro == 1) {
                    return true;
                }
                return false;
            }

            @Override
            public void setAs3DMacro(final long htcType, final boolean updateHtcType) {
                // Only bit 0x40 is tested, so 0x48 sets the flag and 0x08 clears it. The flag is
                // -1 until this is first called.
                if ((htcType & 0x40L) == 0x40L) {
                    m3DMacro = 1;
                } else {
                    m3DMacro = 0;
                }
            }

            // Rethrows any throwable without declaring it
            private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
                throw (T) thrown;
            }
        }
    }
}
