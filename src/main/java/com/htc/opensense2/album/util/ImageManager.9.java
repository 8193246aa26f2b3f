package com.htc.opensense2.album.util;
import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.GIFImageParser;
import java.io.IOException;

public class ImageManager {

    /**
     * Each flag field is a cache with three states: -1 not read yet, 0 false, 1 true. The is
     * methods fill it lazily, and the setAs methods always overwrite it.
     */
    public abstract class BaseImage extends GalleryMedia {

        protected int mZoe = -1;
        protected int mZoeCover = -1;
        protected int mPanoramaPlus = -1;
        protected int mSlowMotion = -1;
        protected int m3DMacro = -1;
        protected int mDualLens = -1;
        protected int mSelfie = -1;
        protected int mSelfieCover = -1;
        private long mSortBase = -1;
        protected ContentResolver mContentResolver;
        protected BaseImageList mContainer;
        protected int mCursorRow;

        @Override
        public void setAsSelfie(long htcType, boolean forceSet) {

            // selfie flag bit of the htc type
            if ((htcType & 0x800L) == 0x800L) {
                mSelfie = 1;
            } else {
                mSelfie = 0;
            }

            // selfie cover flag bit of the htc type
            if ((htcType & 0x1000L) == 0x1000L) {
                mSelfieCover = 1;
            } else {
                mSelfieCover = 0;
            }

        }

        @Override
        public boolean isPanoramaPlus() {

            // Panorama plus is bit 0x8 of the htc type. Slow motion is 0x4, dual lens 0x20, 3D
            // macro 0x40, selfie 0x800 and selfie cover 0x1000.
            if (mPanoramaPlus == -1) {
                long htcType = this.getHTCType();
                if ((htcType & 8L) == 8L) {
                    mPanoramaPlus = 1;
                } else {
                    mPanoramaPlus = 0;
                }
            }
            return mPanoramaPlus == 1;
        }

        @Override
        public void setAsPanoramaPlus(long htcType, boolean forceSet) {
            // Without a container this setter leaves the cached flag unchanged.
            if (mContainer != null) {
                if ((htcType & 8L) == 8L) {
                    mPanoramaPlus = 1;
                } else {
                    mPanoramaPlus = 0;
                }
            }
        }

        @Override
        public boolean isSlowMotion() {
            if (mSlowMotion == -1) {
                long htcType = this.getHTCType();

                if ((htcType & 4L) == 4L) {
                    mSlowMotion = 1;
                } else {
                    mSlowMotion = 0;
                }
            }
            return mSlowMotion == 1;
        }

        @Override
        public void setAsSlowMotion(long htcType, boolean forceSet) {
            if ((htcType & 4L) == 4L) {
                mSlowMotion = 1;
            } else {
                mSlowMotion = 0;
            }
        }

        @Override
        public boolean is3DMacro() {
            if (m3DMacro == -1) {
                long htcType = this.getHTCType();

                if ((htcType & 0x40L) == 0x40L) {
                    m3DMacro = 1;
                } else {
                    m3DMacro = 0;
                }
            }
            return m3DMacro == 1;
        }

        @Override
        public void setAs3DMacro(long htcType, boolean forceSet) {
            if ((htcType & 0x40L) == 0x40L) {
                m3DMacro = 1;
            } else {
                m3DMacro = 0;
            }

        }

        @Override
        public boolean isDualLens() {
            if (mDualLens == -1) {
                long htcType = this.getHTCType();

                if ((htcType & 0x20L) == 0x20L) {
                    mDualLens = 1;
                } else {
                    mDualLens = 0;
                }
            }
            return mDualLens == 1;
        }

        @Override
        public void setAsDualLens(long htcType, boolean forceSet) {
            if ((htcType & 0x20L) == 0x20L) {
                mDualLens = 1;
            } else {
                mDualLens = 0;
            }
        }

        /**
         * Zoe bits come from the favorite column, not the htc type, so 0x40 here is not the 3D
         * macro bit.
         */
        @Override
        public void setAsZoe(int favorite, boolean forceSet) {

            // zoe flag bit of the favorite column
            if ((favorite & 0x40) == 0x40) {
                mZoe = 1;
            } else {
                mZoe = 0;
            }

            // zoe cover flag bit of the favorite column
            if ((favorite & 0x80) == 0x80) {
                mZoeCover = 1;
            } else {
                mZoeCover = 0;
            }
        }

        @Override
        public boolean isZoe() {
            if (mZoe == -1) {
                initZoe();
            }
            return mZoe == 1;
        }

        @Override
        public boolean isZoeCover() {
            boolean ret = false;
            // The cover flag counts only for a Zoe item. isZoe has already run initZoe when
            // needed.
            if (isZoe()) {
                if (mZoeCover == -1) {
                    initZoe();
                }
                ret = mZoeCover == 1;
            }
            return ret;
        }

        /**
         * Fills the Zoe flags from three sources in turn: the cached favorite value, the shared
         * cursor row, then a one-row query by uri. Without a container nothing is read, so both
         * flags stay -1 and each call tries again.
         */
        private void initZoe() {
            if (mContainer != null) {
                // Both flags are set to 0 first, so if every source fails they read as false and
                // isZoe does not retry.
                mZoe = 0;
                mZoeCover = 0;
                boolean ready = false;
                int nValue = -1;
                if (mFavoriteValue != -1) {
                    setAsZoe(mFavoriteValue, false);
                    ready = true;
                } else {
                    Cursor cur = this.getCursor();
                    if (cur != null) {
                        // The cursor is shared by the container's items, so the move and the read
                        // must happen under the same lock, or another item could move the cursor
                        // between them.
                        synchronized (cur) {
                            try {
                                if (cur.moveToPosition(this.getRow())) {
                                    nValue = cur.getInt(mContainer.indexFavorite());
                                    setAsZoe(nValue, false);
                                    ready = true;
                                }
                            } catch (Exception ex) {

                                Log.w("ImageManager", ex.getMessage(), ex);
                                ready = false;
                            }
                        }
                    }
                }
                // Reached only when neither the cached value nor the cursor row gave a value.
                if (!ready) {
                    Cursor cursor = null;
                    try {
                        cursor = mContentResolver.query(getUri(), new String[] {
                            "favorite"
                        }, null, null, null);
                        if (cursor != null && cursor.moveToFirst()) {
                            nValue = cursor.getInt(0);
                            setAsZoe(nValue, false);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    } finally {
                        if (cursor != null) {
                            cursor.close();
                        }
                    }
                }
            }
        }

        @Override
        public long getSize() {
            // -1 means the size is not known yet, so a failed read is tried again on the next
            // call.
            if (mSize != -1) {
                return mSize;
            }
            if (mContainer == null) {
                return super.getSize();
            }
            long val = -1;
            Cursor cur = getCursor();
            if (cur != null) {
                synchronized (cur) {
                    int index = -1;
                    if (this.isVideo()) {
                        index = cur.getColumnIndex("_size");
                    } else {
                        index = cur.getColumnIndex("_size");
                    }
                    // Once the cursor has a _size column, its result is returned as it is, even
                    // -1. The query below runs only with no cursor or no such column.
                    if (index >= 0) {
                        try {
                            if (cur.moveToPosition(getRow())) {
                                mSize = cur.getLong(index);
                            }
                        } catch (Exception ex) {

                            Log.w("ImageManager", ex.getMessage(), ex);
                            mSize = -1;
                        }
                        return mSize;
                    }
                }
            }
            // Query SIZE from db
            Cursor cursor = null;
            try {
                cursor = mContentResolver
                        .query(getUri(), new String[] {
                            "_size"
                        }, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    val = cursor.getLong(0);
                }
            } catch (Exception ex) {
                Log.w("ImageManager", "[getSize] Got exception during query image size, " + ex);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            // A failed query stores -1, which leaves the size unread for the next call.
            mSize = val;
            return mSize;
        }

        @Override
        public double getLatitude() {
            if (mContainer == null) {
                return super.getLatitude();
            }
            // 255 marks a missing location
            double val = 255.0D;
            // A negative index means the column is not in the container's projection, so the
            // default stays.
            if (mContainer.indexLatitude() >= 0) {
                Cursor cur = getCursor();
                if (cur != null && !cur.isClosed()) {
                    synchronized (cur) {
                        try {
                            cur.moveToPosition(this.getRow());
                            val = cur.getDouble(mContainer.indexLatitude());
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            return val;
        }

        @Override
        public double getLongitude() {
            if (mContainer == null) {
                return super.getLongitude();
            }
            // 255 marks a missing location
            double val = 255.0D;
            if (mContainer.indexLongitude() >= 0) {
                Cursor cur = getCursor();
                if (cur != null && !cur.isClosed()) {
                    synchronized (cur) {
                        try {
                            cur.moveToPosition(this.getRow());
                            val = cur.getDouble(mContainer.indexLongitude());
                        } catch (Exception ex) {

                        }
                    }
                }
            }
            return val;
        }

        @Override
        public String getTitle() {
            if (mContainer == null) {
                return super.getTitle();
            }
            String title = null;
            Cursor cur = getCursor();
            // With no usable cursor the title is null. With a cursor, an empty or missing title
            // falls back to the id as text.
            if (cur != null && !cur.isClosed()) {
                synchronized (cur) {
                    try {
                        if (cur.moveToPosition(this.getRow())
                                && mContainer.indexTitle() != -1) {
                            title = cur.getString(mContainer.indexTitle());
                        }
                    } catch (Exception ex) {

                        Log.w("ImageManager", ex.getMessage(), ex);
                    }
                }
                if (title == null || title.length() <= 0) {
                    title = String.valueOf(mId);
                }
            } else {
                title = null;
            }
            return title;
        }

        @Override
        public String getDisplayName() {
            if (mContainer == null) {
                return super.getDisplayName();
            }
            String displayName = null;

            // Query DISPLAY_NAME from db
            if (mContainer.indexDisplayName() < 0) {
                Cursor cursor = null;
                try {
                    cursor = mContentResolver.query(getUri(),
                            new String[] {
                                "_display_name"
                            }, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } catch (Exception ex) {
                    Log.w("ImageManager", "[getDisplayName] Got exception during querying the display name, "
                            + ex);
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }

                return String.valueOf(mId);
            }
            Cursor cur = getCursor();
            // With no usable cursor the result is null, not the id.
            if (cur == null || cur.isClosed())
                return null;
            synchronized (cur) {
                try {
                    if (cur.moveToPosition(this.getRow())) {
                        displayName = cur.getString(mContainer.indexDisplayName());
                    }
                } catch (Exception ex) {

                    Log.w("ImageManager", ex.getMessage(), ex);
                }
            }

            if (displayName == null || displayName.length() <= 0) {
                displayName = String.valueOf(mId);
            }
            return displayName;
        }

        @Override
        public int getRow() {
            return mCursorRow;
        }

        /**
         * Reads only the image header (inJustDecodeBounds), so no pixels are loaded. A missing
         * descriptor or an exception stores 0x0, which is cached because it is not -1. An
         * undecodable header leaves BitmapFactory's -1, so the next call tries again.
         */
        protected void setDimension() {
            ParcelFileDescriptor fd = null;
            try {
                Uri uri = getUri();
                fd = mContentResolver.openFileDescriptor(uri, "r");
                if (fd == null) {
                    mWidth = 0;
                    mHeight = 0;
                } else {
                    BitmapFactory.Options opts = new BitmapFactory.Options();
                    opts.inJustDecodeBounds = true;
                    BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
                    mWidth = opts.outWidth;
                    mHeight = opts.outHeight;
                }
            } catch (IOException ex) {
                ex.printStackTrace();
                mWidth = 0;
                mHeight = 0;
            } catch (Exception ex) {
                ex.printStackTrace();
                mWidth = 0;
                mHeight = 0;
            } finally {
                // The descriptor is closed on every path, including after an exception.
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }

        @Override
        public int getWidth() {
            // -1 means the value has not been read yet
            if (mWidth != -1) {
                return mWidth;
            }
            setDimension();
            return mWidth;
        }

        @Override
        public int getHeight() {
            // One setDimension call fills both width and height.
            if (mHeight != -1) {
                return mHeight;
            }
            setDimension();
            return mHeight;
        }

        /**
         * Media with mMMMedia uses the parent's sort key. Otherwise date taken is used as it is,
         * and the modified and added dates are multiplied by 1000, e.g. 1,400,000,000 becomes
         * 1,400,000,000,000. Each fallback is tried only while the value is still 0 or less.
         */
        @Override
        public long getSortBase() {
            if (mMMMedia != null) {
                return super.getSortBase();
            }
            if (mSortBase != -1) {
                return mSortBase;
            }

            mSortBase = getDateTaken();

            if (mSortBase <= 0) {
                mSortBase = getDateModified() * 1000;
            }

            if (mSortBase <= 0) {
                mSortBase = getDateAdded() * 1000;
            }

            // Keeps mDateTime equal to the sort key that was chosen.
            mDateTime = mSortBase;

            return mSortBase;
        }

        // Check if the GIF file is 1. GIF 2. Playable (is Image / Multiple
        // frame)
        @Override
        public boolean isGifPlayable() {
            if (!isGif())
                return false;
            // -1 means not counted yet. If the parser throws, the count stays -1 and the file is
            // parsed again on the next call. OutOfMemoryError is caught too, so a large GIF reads
            // as not playable.
            if (mGifFrameCount == -1) {
                GIFImageParser parser = null;
                try {
                    parser = new GIFImageParser();
                    parser.setDataPath(getDataPath());
                    mGifFrameCount = parser.frameCount();
                } catch (IllegalArgumentException e) {
                    Log.w("ImageManager", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());
                } catch (IllegalStateException e) {
                    Log.w("ImageManager", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());
                } catch (OutOfMemoryError e) {
                    Log.w("ImageManager", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());
                } finally {
                    // The parser is released even when setDataPath or frameCount throws.
                    if (parser != null) {
                        parser.release();
                    }
                }
            }
            // Only a GIF with more than one frame is playable.
            return mGifFrameCount > 1;
        }

        @Override
        public long getHTCType() {
            if (mContainer == null) {
                return super.getHTCType();
            }
            long ret = 0;
            Cursor cur = getCursor();
            if (cur != null && !cur.isClosed()) {
                synchronized (cur) {
                    try {
                        if (cur.moveToPosition(this.getRow())) {
                            int index = mContainer.indexHtcType();
                            if (index >= 0)
                                ret = cur.getLong(index);
                        }
                    } catch (Exception ex) {

                        Log.w("ImageManager", ex.getMessage(), ex);
                    }
                }
            } else {
                ret = 0;
            }
            return ret;
        }
    }
}
