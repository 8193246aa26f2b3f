package com.htc.opensense2.album.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ImageManager
{
    /**
     * 2 gives descending order and 1 gives ascending, as read by compareTo and sortOrder. Header
     * grid view builds default to descending.
     */
    public static final int SORT_DEFAULT_ORDER = CustFeatureItem.enableHeaderGridView() ? 2 : 1;

    private static class UpdateContinuousShotInfo {
        public int favorite;
        public long htcType;
        /**
         * Both fields start at zero, and that is the value written if nothing is read into them.
         */
        public UpdateContinuousShotInfo() {
            favorite = 0;
            htcType = 0;
        }
    }

    public interface IImageList {
        public GalleryMedia getMediaAt (int i);
        public int getCount ();
        public void getImages (List<GalleryMedia> outList);
        public boolean isReleased ();
        public GalleryMedia getImageForUri (Uri uri);
        public GalleryMedia getImageForFilePath (String filePath);
        public int getSortBase();
        public void closeCursor ();
        public int getZoeCount();
    }

    public class SingleImageList extends BaseImageList {
        /**
         * Column positions are looked up once in SINGLE_IMAGE_PROJECTION. DrmUriImage reads the
         * cursor by these positions.
         */
        final int INDEX_DATA = indexOf(SINGLE_IMAGE_PROJECTION, "_data");
        final int INDEX_DATE_ADDED = indexOf(SINGLE_IMAGE_PROJECTION, "date_added");
        final int INDEX_DATE_TAKEN = indexOf(SINGLE_IMAGE_PROJECTION, "datetaken");
        final int INDEX_MIME_TYPE = indexOf(SINGLE_IMAGE_PROJECTION, "mime_type");
        final int INDEX_SIZE = indexOf(SINGLE_IMAGE_PROJECTION, "_size");
        final int INDEX_TITLE = indexOf(SINGLE_IMAGE_PROJECTION, "title");
        final int INDEX_DISPLAY_NAME = indexOf(SINGLE_IMAGE_PROJECTION, "_display_name");
        final int INDEX_BUCKET_DISPLAY_NAME = indexOf(SINGLE_IMAGE_PROJECTION, "bucket_display_name");
        private Context mChildContext;
        private Uri mUri;

        class DrmUriImage extends DrmMedia {
            private String mDataPath;
            private long mFileSize;
            private String mMimeType;
            private String mTitle;
            private String mDisplayName;
            private boolean mIsVideo;
            private boolean mIsGif = false;
            private int mDrmType;
            private long mAddedTime;
            private long mTakenTime;
            private String mBucketName;

            protected DrmUriImage(long id, ContentResolver cr, BaseImageList container, int cursorRow, Uri uri, String filePath) {
                super(id, SingleImageList.this.mChildContext, cr, container, cursorRow);
                // This writes the enclosing list's URI, not a per-item field. Every DrmUriImage in
                // the same list therefore reports whichever URI was passed last.
                SingleImageList.this.mUri = uri;
                Cursor c = getCursor();
                if (c != null) {
                    try {
                        // Only the first row of the list's cursor is read. Any exception leaves
                        // the remaining fields at their defaults: null strings and zero numbers.
                        if (c.moveToFirst()) {
                            mDataPath = c.getString(SingleImageList.this.INDEX_DATA);
                            mFileSize = c.getLong(SingleImageList.this.INDEX_SIZE);
                            mDisplayName = c.getString(SingleImageList.this.INDEX_DISPLAY_NAME);
                            mMimeType = c.getString(SingleImageList.this.INDEX_MIME_TYPE);
                            mTitle = c.getString(SingleImageList.this.INDEX_TITLE);
                            mAddedTime = c.getLong(SingleImageList.this.INDEX_DATE_ADDED);
                            mBucketName = c.getString(SingleImageList.this.INDEX_BUCKET_DISPLAY_NAME);
                            mTakenTime = c.getLong(SingleImageList.this.INDEX_DATE_TAKEN);
                            DrmManagerHelper helper = new DrmManagerHelper(SingleImageList.this.mChildContext, mDataPath);
                            mDrmType = helper.getDrmNType();
                            helper.release();
                        }
                    } catch(Exception e) {
                        Log.w("ImageManager", e.getMessage(), e);
                    }

                } else {
                    // Without a cursor, the DRM type and MIME type are only resolved when a URI
                    // was given. Otherwise they stay 0 and null, and isVideo and isGif stay false.
                    mDataPath = filePath;
                    if (SingleImageList.this.mUri != null) {
                        DrmManagerHelper helper = new DrmManagerHelper(SingleImageList.this.mChildContext, SingleImageList.this.mUri, mDataPath);
                        mDrmType = helper.getDrmNType();
                        mMimeType = helper.acquireOriginalMimeType();
                        helper.release();
                    }
                    if (mDataPath ==  null || mDataPath.trim().isEmpty()){
                        Log.w("ImageManager", "DrmUriImage: error when identify drm file: mUri: "+SingleImageList.this.mUri);
                    }
                    mDisplayName = "";
                    mBucketName = "";
                    mTitle = "";
                }

                if (mMimeType != null) {
                    // Any MIME type containing "video" counts as video, but only the exact
                    // "image/gif" counts as a GIF.
                    if (mMimeType.contains("video")) {
                        mIsVideo = true;
                    }
                    if ("image/gif".equals(mMimeType)) {
                        mIsGif = true;
                    }
                }
            }

            @Override
            public boolean isDrmUriMedia() {
                return true;
            }

            @Override
            public int updateDrmState(boolean withDownloadRightDialog) {
                String dataPath = getDataPath();
                Uri uri = getUri();
                // The state is refreshed only when a context and data path are present. Otherwise
                // the previous mDrmState is returned unchanged.
                if (mContext != null && dataPath != null) {
                    mDrmState = DrmManager.getDrmImageState(mContext, uri, dataPath);
                }
                return mDrmState;
            }

            @Override
            protected InputStream decryptDrmMedia() {
                try {
                    // Content is only decrypted when the state read without a dialog is 0. The
                    // whole decrypted file is held in memory as a byte array.
                    if (getDrmStateWithoutDialog() == 0) {
                        byte[] data = null;
                        Context context = SingleImageList.this.mChildContext;
                        String dataPath = getDataPath();
                        if (context != null && dataPath != null) {
                            data = DrmManager.getDrmImageContent(context, SingleImageList.this.mUri, dataPath);
                            if (data != null) {
                                return new ByteArrayInputStream(data);
                            }
                            return null;
                        }
                    }
                } catch (Exception ex) {
                    Log.w("ImageManager", "error when decoed drm file", ex);
                }
                return null;
            }

            @Override
            protected InputStream decryptDrmMediaWithoutDialog() {
                try {
                    if (getDrmStateWithoutDialog() == 0) {
                        // Unlike decryptDrmMedia, this path does not check the context or data
                        // path for null before asking DrmManager.
                        byte[] data = DrmManager.getDrmImageContent(SingleImageList.this.mChildContext, SingleImageList.this.mUri, getDataPath());
                        if (data != null) {
                            return new ByteArrayInputStream(data);
                        }
                        return null;
                    }
                } catch (Exception ex) {
                    Log.w("ImageManager", "error when decoed drm file", ex);
                }
                return null;

            }

            private byte[] decodeToByteArray(InputStream is) {
                if(is == null) {
                    return null;
                }

                // The content is copied in 1 KB chunks. On out-of-memory or a read error, the
                // bytes gathered so far are returned instead of null.
                ByteArrayOutputStream fs = new ByteArrayOutputStream();
                try {

                    byte[] data = new byte[1024];
                    while(true) {
                        int count = is.read(data);
                        if(count == -1) {
                            break;
                        }
                        fs.write(data, 0, count);
                    }
                    fs.close();
                    return fs.toByteArray();
                } catch(OutOfMemoryError e) {
                    Log.w("ImageManager", "Out of memory. " + getUri());
                } catch (Exception e) {
                    Log.i("ImageManager", e.toString());
                }
                return fs.toByteArray();
            }

            @Override
            public int getDrmType() {
                return mDrmType;
            }

            @Override
            public String getMimeType() {
                return mMimeType;
            }


            @Override
            public String getDataPath() {
                return mDataPath;
            }

            @Override
            public String getDisplayName() {
                return mDisplayName;
            }

            @Override
            public int getFrameCount() {
                try {
                    // -1 means the frame count has not been computed. Computing it decrypts and
                    // buffers the whole file. Any failure resets the count to -1, so the next call
                    // tries again.
                    if(mGifFrameCount == -1) {
                        InputStream is = decryptDrmMediaWithoutDialog();
                        byte[] data = decodeToByteArray(is);
                        getGifFrame(data);
                    }
                } catch(OutOfMemoryError e) {
                    Log.w("ImageManager", "Out of memory. " + getUri());
                    mGifFrameCount = -1;
                } catch (Exception e) {
                    Log.w("ImageManager", "Exception. " + e);
                    mGifFrameCount = -1;
                }
                return mGifFrameCount;
            }

            @Override
            public String getTitle() {
                return mTitle;
            }

            @Override
            public boolean isDrm() {
                return true;
            }

            @Override
            public int getDegreesRotated() {
                return 0;
            }

            @Override
            public boolean isVideo() {
                return mIsVideo;
            }

            @Override
            public boolean isGif() {
                return mIsGif;
            }

            @Override
            public void setDegreesRotated(int degrees) {
            }

            @Override
            public InputStream fullSizeImageData() {
                return decryptDrmMedia();
            }

            @Override
            public long Id() {
            	return 0L;
            }

            @Override
            public Uri getUri() {
                return SingleImageList.this.mUri;
            }

            @Override
            public String getBucketId() {
                return mBucketName;
            }

            @Override
            public IImageList getContainer() {
                return null;
            }

            @Override
            Cursor getCursor() {
                return SingleImageList.this.mCursor;
            }

            @Override
            public long getDateAdded() {
                return mAddedTime;
            }

            @Override
            public long getDateModified() {
                return mAddedTime;
            }

            @Override
            public long getDateTaken() {
                return mTakenTime;
            }

            @Override
            public int getHeight() {
                // -1 means unknown. Only DRM type 1 is decoded here, and any other type keeps
                // returning -1. One bounds-only decode fills both width and height, so the
                // matching getter will not decode again.
                if(mHeight != -1) {
                    return mHeight;
                } else {
                    if(getDrmType() == 1) {
                        InputStream is = decryptDrmMedia();
                        if(is != null) {
                            // Decode bounds only to read the dimensions
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inJustDecodeBounds makes BitmapFactory fill outWidth and outHeight
                            // without allocating pixels.
                            options.inSampleSize = 1;
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, options);

                            mWidth = options.outWidth;
                            mHeight = options.outHeight;
                        }
                    }

                    return mHeight;
                }
            }

            @Override
            public double getLatitude() {
                return 0;
            }

            @Override
            public double getLongitude() {
                return 0;
            }

            @Override
            public int getRow() {
                return 0;
            }

            @Override
            public long getSize() {
                return mFileSize;
            }

            @Override
            public long getSortBase() {
                return mAddedTime;
            }

            @Override
            public int getWidth() {
                if(mWidth != -1) {
                    return mWidth;
                } else {
                    if(getDrmType() == 1) {
                        InputStream is = decryptDrmMedia();
                        if(is != null) {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inSampleSize = 1;
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeStream(is, null, options);

                            mWidth = options.outWidth;
                            mHeight = options.outHeight;
                        }
                    }

                    return mWidth;
                }
            }

        }
    }

    public abstract static class SimpleBaseImage extends GalleryMedia {
        private long mSortBase = -1;

        @Override
        public int compareTo(Object o) {
            return compareTo(((GalleryMedia) o));
        }
        @Override
        public int compareTo(GalleryMedia another) {
            int result = 1;
            long mySortBase = getSortBase();
            long anotherSortBase = another.getSortBase();
            if (mySortBase == anotherSortBase) {
                String myFull = getDataPath();
                String anotherFull = another.getDataPath();
                if (myFull == null || anotherFull == null) return 0;
                result = myFull.compareTo(anotherFull);
                // Equal sort bases are ordered by data path so the result is stable. Order 2
                // reverses that too, so the ties run the same way as the main order. If either
                // path is null the two are treated as equal.
                if (SORT_DEFAULT_ORDER == 2) {
                    result = -result;
                }
            } else {
                // Order 1 sorts ascending by sort base and any other order sorts descending. For
                // example, bases 5 and 9 give -1 under order 1 and 1 under order 2.
                if (SORT_DEFAULT_ORDER == 1) {
                    result = (mySortBase > anotherSortBase) ? 1 : ((mySortBase == anotherSortBase) ? 0 : -1);
                } else {
                    result = (anotherSortBase > mySortBase) ? 1 : ((anotherSortBase == mySortBase) ? 0 : -1);
                }
            }
            return result;
        }
        @Override
        public long getSortBase() {
            // -1 marks "not computed yet". A result of 0 (no dates at all) is still cached,
            // because it is not -1.
            if (mSortBase != -1) {
                return mSortBase;
            }

            // Fall back from date taken to date modified, then date added (seconds to ms)
            mSortBase = getDateTaken();
            // Date taken is already in milliseconds, but date modified and date added are in
            // seconds. For example, a modified time of 1000 s becomes a sort base of 1,000,000 ms.
            if (mSortBase == 0) mSortBase = getDateModified() * 1000;
            if (mSortBase == 0) mSortBase = getDateAdded() * 1000;

            return mSortBase;
        }
    }

    public static class ImageListUber implements IImageList, IMediaList{
        int[] mSkipCounts = null;
        protected ArrayList<GalleryMedia> mCache;
        private ArrayList<IImageList> mSubList;
        ArrayList<Long> mSkipList = null;
        protected GalleryMedia mLatestImage=null;
        protected int mImageCount;
        protected int mVideoCount;
        protected int mDrmImageCount;
        protected int mCloudImageCount=0;
        protected int mCloudVideoCount=0;
        protected int mDrmVideoCount;
        protected int mDrmNonShareImageCount;
        protected int mDrmNonShareVideoCount;
        protected int mZoeCount=0;
        protected int mSort=SORT_DEFAULT_ORDER;

        public ImageListUber(){}

        public ImageListUber(ArrayList<IImageList> sublist, int sort) {
            mSubList = sublist;
            mSort = sort;
            mImageCount = 0;
            mVideoCount = 0;
            mDrmImageCount = 0;
            mDrmNonShareImageCount = 0;
            mDrmNonShareVideoCount = 0;
            mDrmVideoCount = 0;
            mZoeCount = 0;
            mCache = new ArrayList<GalleryMedia>();
            long makeListTime=0;
            long t1;
            long sortTime;

            // All sublists are appended into one cache and sorted once at the end. This is why
            // binarySearch and getMediaAt can treat mCache as ordered.
            for (IImageList list : sublist) {
                t1 = SystemClock.elapsedRealtime();
                list.getImages(mCache);
                if (list instanceof CustAllMediaList) {
                    CustAllMediaList allList = (CustAllMediaList) list;
                    mDrmImageCount = allList.getDRMImgCount();
                    mDrmVideoCount = allList.getDRMVideoCount();
                    // Non-shareable counts equal the DRM counts, so the sharable counts exclude
                    // every DRM item.
                    mDrmNonShareImageCount = mDrmImageCount;
                    mDrmNonShareVideoCount = mDrmVideoCount;
                    mImageCount += allList.getImageCount();
                    mVideoCount += allList.getVideoCount();
                    mZoeCount += list.getZoeCount();
                } else if (list instanceof ImageList) {
                    mImageCount += list.getCount();
                    // Zoe items in an ImageList are also counted as videos, and Zoe items in a
                    // VideoList as images.
                    mVideoCount += list.getZoeCount();
                    mZoeCount += list.getZoeCount();
                } else if (list instanceof VideoList) {
                    mVideoCount += list.getCount();
                    mImageCount += list.getZoeCount();
                    mZoeCount += list.getZoeCount();
                }
                long partialTime = SystemClock.elapsedRealtime()-t1;
                Log.i("ImageManager", "[ImageListUber] makePartialListTime = "+partialTime+","+list);
                makeListTime+=partialTime;
            }

    		t1 = SystemClock.elapsedRealtime();
            Collections.sort(mCache);
            sortTime = SystemClock.elapsedRealtime()-t1;
            Log.i("ImageManager", "makeListTime = "+ makeListTime +"ms, sort time = "+sortTime+"ms ("+mCache.size()+"p)");
        }

        public int getNonDrmImageCount() {
            return (mImageCount - mDrmImageCount);
        }

        public int getSharableImageCount() {
            return mImageCount - mDrmNonShareImageCount;
        }

        public int getSharableVideoCount() {
            return mVideoCount - mDrmNonShareVideoCount;
        }

        public int getDrmContentCount() {
            return (mDrmImageCount + mDrmVideoCount);
        }

        public int getVideoCount() {
            return mVideoCount;
        }

        @Override
        public void closeCursor() {
            // Every sublist's cursor is closed and then the cache is emptied, so getCount returns
            // 0 afterwards.
            IImageList[] sublist = mSubList.toArray(new IImageList[1]);
            if (sublist != null) {
                for (IImageList i : sublist) {
                    if (i != null) {
                        i.closeCursor();
                    }
                }
            }
            mCache.clear();
        }

        @Override
        public boolean isReleased() {
            IImageList[] sublist = mSubList.toArray(new IImageList[1]);
            if (sublist != null) return sublist[0].isReleased();
            return true;
        }

        @Override
        public int getCount() {
            if (mCache == null) return 0;
            synchronized (mCache) {
                return mCache.size();
            }
        }

        public int binarySearch(GalleryMedia cmp) {
            synchronized (mCache) {
                // This is only valid because mCache was sorted with the same compareTo in the
                // constructor. A missing item gives a negative insertion point.
                int result = Collections.binarySearch(mCache, cmp);
                return result;
            }
        }

        @Override
        public GalleryMedia getMediaAt(int index) {
            synchronized (mCache) {
                // Out-of-range indexes return null and log a warning instead of throwing. getCount
                // locks the same monitor again, which is allowed because Java locks are reentrant.
                if (index < 0 || index >= getCount()) {
                    Log.w("ImageManager", "index " + index + " out of range max is " + (getCount() - 1));
                    return null;
                }
                GalleryMedia result = mCache.get(index);
                return result;
            }
        }

        @Override
        public void getImages(List<GalleryMedia> outList) {
            if (outList == null) return;
            synchronized (mCache) {
                outList.addAll(mCache);
            }
        }

        @Override
        public GalleryMedia getImageForUri(Uri uri) {
            IImageList[] subList= mSubList.toArray(new IImageList[1]);
            // Sublists are asked in order and the first match wins. If none match, the URI's path
            // is used for a file path lookup.
            for (int i=0;i<subList.length; i++) {
                GalleryMedia image = subList[i].getImageForUri(uri);
                if (image != null) return image;
            }
            return getImageForFilePath(uri.getPath());
        }

        @Override
        public GalleryMedia getImageForFilePath(String filePath) {
            IImageList[] subList= mSubList.toArray(new IImageList[1]);
            for (int i=0;i<subList.length; i++) {
                GalleryMedia image = subList[i].getImageForFilePath(filePath);
                if (image != null) return image;
            }
            return null;
        }

        @Override
        public IMediaData getItem (int itemIndex) {
            return getMediaAt(itemIndex);
        }

        @Override
        public int getZoeCount() {
            return mZoeCount;
        }

        @Override
        public int getSortBase() {
            return 0;
        }
    }

    //Zoe ImageList
    public class ZoeImageList extends ImageList {
        public ZoeImageList(Context ctx, ContentResolver cr,
                Uri baseUri, int sort, String bucketId, String whereClause,
                String[] whereClauseArgs, String mimeTypeFilter) {
            super(ctx, cr, baseUri, sort, bucketId, whereClause, whereClauseArgs, mimeTypeFilter);
        }

        @Override
        protected String sortOrder() {
            String data = "_data";
            // Zoe items are ordered by file path, ascending for sort 1 and descending otherwise.
            return data + (mSort == 1 ? " ASC" : " DESC");
        }

        @Override
        protected String whereClause() {
            // The bucket condition comes first, then the caller's where statement, then the Zoe
            // clause, all joined with "and".
            String where = AlbumObjectManager.getZoeWhereClause(257, null);
            if (mWhereStatement != null) {
                where=mWhereStatement+" and "+where;
            }
            if(mBucketId != null) {
                String szBucketID = "(" + "bucket_id" + " = '" + mBucketId +"')";
                where = szBucketID + " and " + where;
            }

            return where;
        }

        public int getCoverIndex() {
            int count = getCount();
            // Returns the position of the first item flagged as a Zoe cover, or -1 when there is
            // none.
            for (int i = 0;i < count;i++) {
                GalleryMedia image = getImageAt(i);
                if ((image != null)&&(image.isZoeCover()))
                    return i;
            }
            return -1;
        }
    }

    public class SelfieImageList extends BurstPhotoImageList {
        public SelfieImageList(Context ctx, ContentResolver cr,
                Uri baseUri, int sort, String bucketId, String whereClause,
                String[] whereClauseArgs, String mimeTypeFilter) {
            super(ctx, cr, baseUri, sort, bucketId, whereClause, whereClauseArgs, mimeTypeFilter);
        }

        @Override
        protected String getContinuousShotWhereClause() {
            return AlbumObjectManager.getSelfieWhereClause(mContext, 257, null);
        }

        @Override
        protected boolean shouldUpdateHtcType() {
            return true;
        }

        @Override
        protected void updateHtcTypeForExpand(ContentValues contentValues, long htcType) {
            if (contentValues == null) {
                Log.w("ImageManager", "[updateHtcTypeContentValues]illegal value ");
            } else {
                // Clears bits 0x1000 and 0x800 of htc_type and keeps every other bit. For example,
                // 0x1801 becomes 0x0001.
                contentValues.put("htc_type", Long.valueOf(htcType & ~0x1000L & ~0x800L));
            }
        }

        @Override
        protected long setContentValueForRemoveCover(ContentValues values, Uri imageUri) {
            // With a null argument nothing is written and 0 is returned.
            if (values == null || imageUri == null) {
                Log.w("ImageManager", "[updateHtcTypeContentValues]illegal value ");
                return 0L;
            }
            UpdateContinuousShotInfo updateInfo = new UpdateContinuousShotInfo();
            getFieldFavoiteAndHtcType(imageUri, updateInfo);
            // Only bit 0x1000 is cleared here, and bit 0x800 is kept. For example, 0x1801 becomes
            // 0x0801.
            updateInfo.htcType &= ~0x1000L;
            values.put("htc_type", Long.valueOf(updateInfo.htcType));
            if (Constants.DEBUG) {
                Log.d("ImageManager", "[setContentValueForRemoveCover]htctype,uri = " + updateInfo.htcType + "," + imageUri);
            }
            return updateInfo.htcType;
        }

        @Override
        protected void updateImage(GalleryMedia image, long fieldValue) {
            // The new value is applied to the cached item so it matches what was written to the
            // content values.
            image.setAsSelfie(fieldValue, false);
        }

        @Override
        protected long setContentValueForNewCover(ContentValues values, Uri imageUri, boolean isDeleteOther,
                boolean bIsFavorite) {
            UpdateContinuousShotInfo updateInfo = new UpdateContinuousShotInfo();
            getFieldFavoiteAndHtcType(imageUri, updateInfo);
            // When the other items are kept, bit 0x1000 is set, for example 0x0801 becomes 0x1801.
            // When they are deleted, both 0x1000 and 0x800 are cleared, for example 0x1801 becomes
            // 0x0001.
            if (!isDeleteOther) {
                updateInfo.htcType |= 0x1000L;
            } else {
                updateInfo.htcType &= ~0x1000L;
                updateInfo.htcType &= ~0x800L;
            }
            // Favorite is only ever set here, never cleared. An item that was already a favorite
            // stays one.
            if (bIsFavorite) {
                updateInfo.favorite |= 1;
            }
            // Both htc_type and favorite are always written. The returned htc_type is what
            // updateImage later applies to the in-memory item.
            values.put("htc_type", Long.valueOf(updateInfo.htcType));
            values.put("favorite", Integer.valueOf(updateInfo.favorite));
            if (Constants.DEBUG) {
                Log.d("ImageManager", "[setContentValueForNewCover]favorite,htctype,uri = " + updateInfo.favorite + ","
                        + updateInfo.htcType + "," + imageUri);
            }
            return updateInfo.htcType;
        }
    }

    public class BurstPhotoImageList extends ImageList {
        private final int MAX_UPDATE_BATCH = 20;

        public BurstPhotoImageList(Context ctx, ContentResolver cr,
                Uri baseUri, int sort, String bucketId, String whereClause,
                String[] whereClauseArgs, String mimeTypeFilter) {
            super(ctx, cr, baseUri, sort, bucketId, whereClause, whereClauseArgs, mimeTypeFilter);
        }

        @Override
        protected String sortOrder() {
            // Burst items are ordered by file path, ascending for sort 1 and descending otherwise.
            return "_data" + (mSort == 1 ? " ASC" : " DESC");
        }

        protected String getContinuousShotWhereClause() {
            return AlbumObjectManager.getBurstPhotoWhereClause(mContext, 257, null);
        }
    }
}
