package com.htc.opensense2.album.util;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.lib1.GIFImageParser;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImageManager {
    private static final boolean VERBOSE = Constants.DEBUG;
    private static final String[] sAcceptableImageTypes = new String[]{};
    /**
     * The order of this array fixes the cursor column positions that ImageList resolves by name.
     */
    private static final String[] IMAGE_PROJECTION = {"_id", "_data", "date_added", "date_modified", "datetaken",
            "orientation", "mime_type", "_size", "favorite", "latitude", "longitude", "is_drm", "htc_type", "title"};

    /**
     * A list of images and their thumbnails.
     */
    public interface IImageList {
        /**
         * Return the number of images in this list.
         *
         * @return The total count of images.
         */
        int getCount();

        /**
         * Get the nth image from this list.
         *
         * @param n The position of the image.
         *
         * @return The nth image.
         */
        GalleryMedia getMediaAt(int n);

        /**
         * Find the image with the given filename.
         *
         * @param filepath The canonical path.
         *
         * @return The image.
         */
        GalleryMedia getImageForFilePath(String filepath);

        /**
         * Find the image with the given uri.
         *
         * @param uri The external uri.
         *
         * @return The image.
         */
        GalleryMedia getImageForUri(Uri uri);

        /**
         * Populate a list with the most recent images.
         * @param recentPics The list to populate.
         */
        void getImages(List<GalleryMedia> recentPics);

        /**
         * Release any resources associated with this list.
         */
        void closeCursor();

        /**
         * Returns true if this list has been released.
         */
        boolean isReleased();

        /**
         * Returns the number of images in the list which belong to the ZOE category.
         */
        int getZoeCount();

        /**
         * Returns the sort base of this list.
         */
        int getSortBase();
    }

    // For DRM video
    class DrmVideo extends DrmMedia {

        protected DrmVideo(long id, Context ctx, ContentResolver cr,BaseImageList container, int cursorRow) {
            super(id, ctx, cr, container, cursorRow);
        }

        protected DrmVideo(Context ctx, MediaObject mmMedia) {
            super(ctx, mmMedia);
        }

        @Override
        public boolean isVideo() {
            return true;
        }

        @Override
        public boolean isGif() {
            return false;
        }

        @Override
        public int getDrmType() {
            // -1 means not yet read. A null path returns -1 without caching, so the next call
            // tries again. The helper is released right after the single read.
            if (mDrmType != -1) {
                return mDrmType;
            }
            String dataPath = getDataPath();
            if (dataPath == null) {
                return -1;
            }
            DrmManagerHelper drm = new DrmManagerHelper(mContext, dataPath);
            mDrmType = drm.getDrmNType();
            drm.release();
            return mDrmType;
        }

        @Override
        public String getMimeType() {
            if (mMimeType != null) {
                return mMimeType;
            }
            mMimeType = null;
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return null;
            }
            // The cursor is shared by every item of the container. The lock must cover both
            // moveToPosition and the read, or another item could move the position in between.
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mMimeType = c.getString(mContainer.indexMimeType());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mMimeType;
        }

        @Override
        public long getDateTaken() {
            if (mDateTaken != -1) {
                return mDateTaken;
            }
            int index = mContainer.indexDateAdded();
            if (index < 0) {
                return 0;
            }
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                // An unusable cursor returns -1 uncached, while a missing date-added index returns
                // 0. A failed row move leaves -1 cached as "not read".
                return -1;
            }
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mDateTaken = c.getLong(mContainer.indexDateTaken());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mDateTaken;
        }

        @Override
        protected InputStream decryptDrmMedia() {
            InputStream ins = null;
            try {
                // Content is opened only when the DRM state is 0; any other state, or any
                // exception, yields null.
                if (getDrmStateWithoutDialog() == 0) {
                    ins = DrmManager.getDrmVideoContent(mContext, getDataPath());
                }
            } catch (Exception e) {
                Log.w("ImageManager", "error when decoed drm file", e);
            }
            return ins;
        }
        
        @Override
        protected InputStream decryptDrmMediaWithoutDialog() {
            // Video has no dialog-free path, so this always returns null.
            return null;
        }

        //should use drm video library
        @Override
        public int getDecoderType() {
            // Overrides the 2 returned by DrmMedia.
            return 3;
        }
        

        @Override
        public String getDisplayImageUri() {
            Uri uri = null;
            // Without state 0 or a data path there is no play URI, and null is returned.
            if(getDrmStateWithoutDialog()==0) {
                String dataPath = getDataPath();
                if(dataPath==null) {
                    return null;
                }
                uri = DrmManager.getDrmVideoPlayUri(dataPath);
            }
            return uri==null?null:(uri.toString());
        }
    }

    // For DRM image
    class DrmImage extends DrmMedia {    
        
        protected DrmImage(long id, Context ctx,ContentResolver cr, BaseImageList container, int cursorRow) {
            super(id, ctx, cr, container, cursorRow);
        }
        
        protected DrmImage(Context ctx, MediaObject mmMedia) {
            super(ctx, mmMedia);
        }

        @Override
        public int getFrameCount(){
            try {
                // The whole decrypted file is read into memory just to count frames. If the item
                // is not a GIF, the count stays -1 and every call decrypts again.
                if(mGifFrameCount == -1) {
                    InputStream ins = decryptDrmMediaWithoutDialog();
                    byte bytes[] = decodeToByteArray(ins);
                    getGifFrame(bytes);
                }
            }catch (Exception e) {
                Log.w("ImageManager", "getFrameCount fail. "+e);
                // Reset to -1 so a later call retries instead of keeping a partial result.
                mGifFrameCount = -1;
            }
            return mGifFrameCount;
        }

        @Override
        public int getWidth() {
            if(mWidth != -1) return mWidth;
            // Only DRM type 1 is measured; for other types the size stays -1. One bounds-only
            // decode at full scale fills both width and height, so getHeight can then return from
            // cache.
            if(getDrmType() == 1) {
                InputStream ins = decryptDrmMedia();
                if(ins!=null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(ins,null,options);
                    mWidth = options.outWidth;
                    mHeight = options.outHeight;
                }
            }
            return mWidth;
        }

        @Override
        public int getHeight() {
            if(mHeight != -1) return mHeight;
            if(getDrmType() == 1) {
                InputStream ins = decryptDrmMedia();
                if(ins!=null) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 1;
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(ins,null,options);
                    mWidth = options.outWidth;
                    mHeight = options.outHeight;
                }
            }
            return mHeight;
        }
     
        /**
         * Returns null only for a null stream. After an OutOfMemoryError or a read exception, the
         * finally block still returns whatever bytes were read, possibly a truncated file.
         */
        private byte[] decodeToByteArray(InputStream inputStream) {
            byte[] byte_return = null;
            if (inputStream == null) {
                return null;
            }
            ByteArrayOutputStream byteout = new ByteArrayOutputStream();
            try {
                byte[] inStreamBuffer = new byte[1024];
                int count;
                while ((count = inputStream.read(inStreamBuffer)) != -1) {
                    byteout.write(inStreamBuffer, 0, count);
                }
            } catch (OutOfMemoryError e) {
                Log.w("ImageManager", "Out of memeory. "+this.getUri());
            } catch (Exception ex) {
                Log.i("ImageManager", ex.toString());
            } finally {
                try {
                    byte_return = byteout.toByteArray();
                    byteout.close();
                } catch (IOException ex) {
                    Log.i("ImageManager", "[decodeToByteArray] " + ex);
                }
            }
            return byte_return;
        }

        @Override
        protected InputStream decryptDrmMediaWithoutDialog() {
            InputStream ins = null;
            try {
                if(getDrmStateWithoutDialog()==0) {
                    // Same content as decryptDrmMedia, because getDrmStateWithoutDialog simply
                    // returns getDrmState.
                    byte[] image = DrmManager.getDrmImageContent(mContext, null, getDataPath());
                    if(image!=null) {
                        ins = new ByteArrayInputStream(image);
                    }
                }
            } catch (Exception e) {
                Log.w("ImageManager", "error when decoed drm file", e);
            }
            return ins;
        }
        
        @Override
        protected InputStream decryptDrmMedia() {
            InputStream ins = null;
            try {
                if(getDrmStateWithoutDialog()==0) {
                    byte[] image = DrmManager.getDrmImageContent(mContext, null, getDataPath());
                    if(image!=null) {
                        ins = new ByteArrayInputStream(image);
                    }
                }
            } catch (Exception e) {
                Log.w("ImageManager", "error when decoed drm file", e);
            }
            return ins;
        }

        @Override
        public String getMimeType() {
            if (mMimeType != null) {
                return mMimeType;
            }
            mMimeType = null;
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return null;
            }
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mMimeType = c.getString(mContainer.indexMimeType());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mMimeType;
        }

        @Override
        public int getDrmType() {
            if (mDrmType != -1) {
                return mDrmType;
            }
            String dataPath = getDataPath();
            if (dataPath == null) {
                return -1;
            }
            DrmManagerHelper drm = new DrmManagerHelper(mContext, dataPath);
            mDrmType = drm.getDrmNType();
            drm.release();
            return mDrmType;
        }

        @Override
        public long getDateTaken() {
            if (mDateTaken != -1) {
                return mDateTaken;
            }
            int index = mContainer.indexDateAdded();
            if (index < 0) {
                return 0;
            }
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                return -1;
            }
            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        mDateTaken = c.getLong(mContainer.indexDateTaken());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return mDateTaken;
        }
        
    }
    // For DRM image and video
    public abstract class DrmMedia extends Image {

        protected Context mContext;
        protected int mDrmState = -1;
        protected int mDrmType = -1;
        protected String mTitle = null;

        protected abstract InputStream decryptDrmMedia();

        public abstract int getDrmType();
        
        //decrypt without download right dialog
        protected abstract InputStream decryptDrmMediaWithoutDialog();

        protected DrmMedia(long id, Context ctx, ContentResolver cr, BaseImageList container, int cursorRow) {
            super(id, cr, container, cursorRow, 0);
            mContext = ctx;
        }
        
        protected DrmMedia(Context ctx, MediaObject mmMedia) {
            super(mmMedia);
            mContext = ctx;
            // The MediaObject path gets no resolver, so it is taken from the context; this
            // requires a non-null ctx.
            mContentResolver = mContext.getContentResolver();
        }

        public int getFrameCount() {
            return mGifFrameCount;
        }

        // Reads the GIF frame count once from the decrypted data.
        protected void getGifFrame(byte[] data) {
            try {
                // The frame count is set at most once, and only for GIF data. A parse failure
                // leaves it at -1.
                if (mGifFrameCount == -1 && data != null && isGif()) {
                    GIFImageParser parser = null;
                    try {
                        parser = new GIFImageParser();
                        parser.setRawData(data);
                        mGifFrameCount = parser.frameCount();
                    } catch (IllegalArgumentException e) {
                        Log.w("ImageManager", "[getGifFrame] setRawData/frameCount " + e.getMessage());
                    } catch (IllegalStateException e) {
                        Log.w("ImageManager", "[getGifFrame] setRawData/frameCount " + e.getMessage());
                    } catch (OutOfMemoryError e) {
                        Log.w("ImageManager", "[getGifFrame] setRawData/frameCount " + e.getMessage());
                    } finally {
                        // The parser is released on every path, including the caught errors.
                        if (parser != null) {
                            parser.release();
                        }
                    }
                }
            } catch (Throwable undeclared$) {
                // rethrow$ casts through a generic type parameter, so the same throwable, checked
                // or not, leaves this method unchanged without a throws clause. Only the three
                // errors caught inside are absorbed.
                throw rethrow$(undeclared$);
            }
        }
        
        @Override
        public boolean isDrm() {
            return true;
        }
        
        @Override
        public String getTitle() {
            // A title is cached once found. With no usable cursor, the superclass title is cached
            // instead. A failed row move returns null uncached.
            if (this.mTitle != null) {
                return this.mTitle;
            }
            
            Cursor c = getCursor();
            if (c == null || c.isClosed()) {
                this.mTitle = super.getTitle();
                return this.mTitle;
            }

            synchronized(c) {
                try {
                    if (c.moveToPosition(getRow())) {
                        this.mTitle = c.getString(mContainer.indexTitle());
                    }
                } catch (Exception e) {
                    Log.w("ImageManager", e.getMessage(), e);
                }
            }
            return this.mTitle;
        }
        
        /** DRM media use the title as display name. **/
        @Override
        public String getDisplayName() {
            return getTitle();
        }
        
        @Override
        public boolean isSharable(Context ctx) {
            // Only DRM type 3 may be shared.
            return getDrmType()==3;
        }

        public int getDrmState() {
            // -1 marks the state as unchecked. setDrmStateToNonCheck sets it back so the next call
            // queries again.
            if (mDrmState == -1) {
                mDrmState = updateDrmState(false);
            }
            return mDrmState;
        }
        //get DRM state without check download right dialog
        public int getDrmStateWithoutDialog() {
            return getDrmState();
        }

        public void setDrmStateToNonCheck() {
            Log.d("ImageManager", "set drm state to non-checked");
            mDrmState = -1;
        }
        
        public int updateDrmState(boolean withDownloadRightDialog) {
            String path= getDataPath();
            // With no context or no path, the previous state, possibly -1, is kept and returned.
            if(mContext != null && path != null) {
                mDrmState = DrmManager.getDrmImageState(mContext, null, path);
            }
            return mDrmState;
        }

        @Override
        public int getDecoderType() {
            return 2;
        }
        
        @Override
        public InputStream getDisplayImageInputStream() {
        	return decryptDrmMedia();
        }
        
        @Override
        public int getContentType() {
            return getDrmType();
        }

        @Override
        public boolean isGifPlayable() {
            if (isGif()) {
                try {
                    // Counting frames decrypts the whole file, so running out of memory is treated
                    // as "not playable".
                    return getFrameCount() > 1;
                } catch (OutOfMemoryError e) {
                    Log.w("ImageManager", "out of memory", e);
                }
                return false;
            } else {
                return false;
            }
        }
        
        public boolean isDrmStateSuccess() {
            return getDrmStateWithoutDialog() == 0;
        }
        
        /*
         DRM don't have burst status 
         */
        @Override
        public boolean isBurstPhoto() {
            return false;
        }
        /*
         DRM don't have selfie status 
         */
        @Override
        public boolean isSelfie() {
            return false;
        }

        /**
         * The unchecked cast to T is erased at runtime, so the original throwable is thrown as is.
         * The RuntimeException return type lets callers write "throw rethrow$(...)" so the
         * compiler sees the branch end.
         */
        private <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
            throw (T) thrown;
        }
    }


    class ImageList extends BaseImageList {

        /**
         * Indexes are looked up by column name in IMAGE_PROJECTION, so reordering that array moves
         * them together.
         */
        final int INDEX_ID = indexOf(IMAGE_PROJECTION, "_id");
        final int INDEX_DATA = indexOf(IMAGE_PROJECTION, "_data");
        final int INDEX_ISDRM = indexOf(IMAGE_PROJECTION, "is_drm");
        final int INDEX_MIME_TYPE = indexOf(IMAGE_PROJECTION, "mime_type");
        final int INDEX_DATE_TAKEN = indexOf(IMAGE_PROJECTION, "datetaken");
        final int INDEX_ORIENTATION = indexOf(IMAGE_PROJECTION, "orientation");
        final int INDEX_FAVORITE = indexOf(IMAGE_PROJECTION, "favorite");
        final int INDEX_DATE_ADDED = indexOf(IMAGE_PROJECTION, "date_added");
        final int INDEX_BUCKET_DISPLAY_NAME = indexOf(IMAGE_PROJECTION, "bucket_display_name");
        final int INDEX_DATE_MODIFIED = indexOf(IMAGE_PROJECTION, "date_modified");
        final int INDEX_LATITUDE = indexOf(IMAGE_PROJECTION, "latitude");
        final int INDEX_LONGITUDE = indexOf(IMAGE_PROJECTION, "longitude");
        final int INDEX_HTC_TYPE = indexOf(IMAGE_PROJECTION, "htc_type");
        final int INDEX_TITLE = indexOf(IMAGE_PROJECTION, "title");
        boolean mIsRegistered = false;

        protected String[] mWhereClauseArgs = null;
        protected int mLimitOffset;
        protected int mLimitCount;
        byte[] mInputStreamBuffer = new byte[16384];
        byte[] mTempStorage = new byte[16384];

        public ImageList(Context ctx, ContentResolver cr, Uri uri, int sort, String bucketID,String whereStatement, String[] whereClauseArgs, String typeFilter) {
            this(ctx, cr, uri, sort, bucketID, whereStatement, whereClauseArgs, typeFilter, 0, 0);
        }

        //limitOffset and limitCount restrict the query to a range of rows.
        public ImageList(Context ctx, ContentResolver cr, Uri uri, int sort, String bucketID, String whereStatement, String[] whereClauseArgs, String typeFilter, int limitOffset, int limitCount) {
            super(ctx, cr, uri, sort, bucketID, whereStatement, typeFilter);

            // Limit offset must great than or equal zero and limit count must great than zero,
            // otherwise we consider it as not specified.
            mLimitOffset = (limitOffset >= 0) ? limitOffset : -1;
            mLimitCount = (limitCount < 0 ? 0 : limitCount);
            mBaseUri = uri;
            mSort = sort;
            mContentResolver = cr;

            mWhereClauseArgs = whereClauseArgs;
            // createCursor reads mWhereClauseArgs, mSort, mBaseUri and mContentResolver, so all of
            // them must be assigned before this line.
            mCursor = createCursor();
            if (mCursor == null) {
              Log.w("ImageManager", "unable to create image cursor for " + mBaseUri);
            } else {
              if (VERBOSE) {
                  Log.v("ImageManager", "for " + mBaseUri.toString()
                     + " got cursor " + mCursor
                     + " with length "
                     + (mCursor != null ? mCursor.getCount() : "-1"));
              }
            }
        }

        /**
         * Build where clause to query database
         */
        protected String whereClause() {

            String whereClause = getWhereClause(mContext, true,mTypeFilter);
            // Pieces are prepended, giving "(bucket_id = ...) and <statement> and <base clause>".
            // Only the bucket id is escaped; the statement is inserted as given.
            if (mWhereStatement != null) {
                whereClause = mWhereStatement + " and " + whereClause;
            }
            if ( mBucketId != null ) {
                String szBucketID = "(bucket_id = " + DatabaseUtils.sqlEscapeString(mBucketId) + ")";
                whereClause = szBucketID + " and " + whereClause;
            }
            return whereClause;
        }

        /**
         * Build whereClauseArgs to query database
         */
        protected String[] whereClauseArgs() {
            // A null or empty caller array falls back to an empty one, which binds nothing. The
            // composed clause must then contain no '?' placeholders.
            if (mWhereClauseArgs != null && mWhereClauseArgs.length != 0) {
                return mWhereClauseArgs;
            }
            return sAcceptableImageTypes;
        }

        /**
         * Build sort order to query database
         */
        protected String sortOrder() {
            // Sort 1 means ascending; any other value means descending. _id breaks ties among
            // equal datetaken values in the same direction, so the row order stays stable.
            String dateOrder = (mSort == 1) ? " ASC" : " DESC";
            return "datetaken" + dateOrder + ",_id" + dateOrder;
        }

        /**
         * This func is used to create cursor to query images according to real uri and necessary param
         */
        protected Cursor createCursor() {

          Cursor c = null;

          String szWhereClause = whereClause();
          String[] szWhereClauseArgs = whereClauseArgs();

          String szSortOrder = sortOrder();

          // The LIMIT rides on the sort order string because this query call has no limit
          // argument. For example, offset 20 and count 50 with descending sort give "datetaken
          // DESC,_id DESC LIMIT 20,50".
          if( mLimitCount > 0 ) {
              szSortOrder = szSortOrder + " LIMIT " + mLimitOffset + "," + mLimitCount;
          }

          long startTime = SystemClock.elapsedRealtime();
          try {
              // Any query failure is logged and yields a null cursor. The constructor then only
              // warns, so callers must handle a list with no cursor.
              c = mContentResolver.query(
                      mBaseUri, IMAGE_PROJECTION, szWhereClause,
                      szWhereClauseArgs, szSortOrder);
          } catch(Exception e) {
              Log.d2("ImageManager", "[ImageManager][createCursor] e = " + e);
          }
          if (Constants.DEBUG) {
              int count = -1;
              if (c != null) {
                  count = c.getCount();
              }

              long endTime = SystemClock.elapsedRealtime();
              Log.d("ImageManager", "[ImageList][createCursor] query: " + (endTime - startTime)
                      + " szSortOrder=" + szSortOrder
                      + " getCount=" + count);
          }
          return c;
        }

        @Override
        protected int indexMediaType() {
            // -1 marks a column this projection does not provide.
            return -1;
        }

        @Override
        protected int indexIsDrm() {
            return INDEX_ISDRM;
        }

        @Override
        protected int indexDateModified() {
            return INDEX_DATE_MODIFIED;
        }

        @Override
        protected int indexData() {
            return INDEX_DATA;
        }

        @Override
        protected int indexMimeType() {
            return INDEX_MIME_TYPE;
        }

        @Override
        protected int indexDateTaken() {
            return INDEX_DATE_TAKEN;
        }

        @Override
        protected int indexDateAdded() {
            return INDEX_DATE_ADDED;
        }

        @Override
        protected int indexOrientation() {
            return INDEX_ORIENTATION;
        }

        @Override
        protected int indexFavorite() {
            return INDEX_FAVORITE;
        }

        @Override
        protected int indexLatitude() {
            return INDEX_LATITUDE;
        }

        @Override
        protected int indexLongitude() {
            return INDEX_LONGITUDE;
        }

        @Override
        protected int indexHtcType() {
            return INDEX_HTC_TYPE;
        }

        @Override
        protected int indexTitle() {
            return INDEX_TITLE;
        }

        @Override
        protected int indexDisplayName() {
            return -1;
        }

        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList list, long timestamp, int index, int orientation, boolean isHtcPanoramaPhoto, int mediaType) {
            // Always builds a plain Image. The passed resolver, the panorama flag and the media
            // type are not used here.
            return new Image(id, mContentResolver, this, timestamp, index,orientation);
        }
        

    }

}
