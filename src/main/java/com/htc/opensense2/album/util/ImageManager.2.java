package com.htc.opensense2.album.util;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.drm.DrmManagerHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.List;

/**
 * Holds the cursor-backed media lists and the media objects they create; each list builds its
 * query from its own projection, where clause and sort order.
 */
public class ImageManager {
    private static final boolean VERBOSE = Constants.DEBUG;
    private static final String[] sAcceptableImageTypes = new String[0];
    /**
     * CustAllMediaList uses this array as its query projection and also finds its
     * ALL_MEDIA_INDEX_* positions in it by name, so the two always line up. A name removed here
     * leaves its index lookup without a match.
     */
    public static final String[] ALL_MEDIA_PROJECTION = {"_id", "_data", "date_added", "date_modified", "datetaken",
            "orientation", "_display_name", "mime_type", "favorite", "latitude", "longitude", "is_drm", "htc_type",
            "title", "media_type"};

    public static interface IImageList {
        /**
         * 	Get image for specific position.
         * 	
         *  @param index
         *  		The index of the item to be retrieved.
         *  @return GalleryMedia at the index
         */
    	public abstract GalleryMedia getMediaAt(int index);

        public abstract void closeCursor();

        public abstract boolean isReleased();

        /**
         *  Get image for assigned image uri.
         *  
         *  @param uri
         *  		The image uri.
         *  @return GalleryMedia for specific media uri
         */
        public abstract GalleryMedia getImageForUri(Uri uri);

        public abstract GalleryMedia getImageForFilePath(String filePath);

        public void getImages(List<GalleryMedia> images);

        public int getCount();
        public int getZoeCount();
        public int getSortBase();
    }

    /**
     * Queries the external files table with a where clause and arguments from the caller, plus an
     * optional LIMIT. It counts images, videos and DRM items as updateCount is called for each
     * item made.
     */
    private class CustAllMediaList extends BaseImageList {

        private final int ALL_MEDIA_INDEX_ID = indexOf(ALL_MEDIA_PROJECTION, "_id");
        private final int ALL_MEDIA_INDEX_DATA = indexOf(ALL_MEDIA_PROJECTION, "_data");
        private final int ALL_MEDIA_INDEX_DATE_ADDED = indexOf(ALL_MEDIA_PROJECTION, "date_added");
        private final int ALL_MEDIA_INDEX_DATE_MODIFIED = indexOf(ALL_MEDIA_PROJECTION, "date_modified");
        private final int ALL_MEDIA_INDEX_DATE_TAKEN = indexOf(ALL_MEDIA_PROJECTION, "datetaken");
        private final int ALL_MEDIA_INDEX_ORIENTATION = indexOf(ALL_MEDIA_PROJECTION, "orientation");
        private final int ALL_MEDIA_INDEX_DISPLAY_NAME = indexOf(ALL_MEDIA_PROJECTION, "_display_name");
        private final int ALL_MEDIA_INDEX_MIME_TYPE = indexOf(ALL_MEDIA_PROJECTION, "mime_type");
        private final int ALL_MEDIA_INDEX_FAVORITE = indexOf(ALL_MEDIA_PROJECTION, "favorite");
        private final int ALL_MEDIA_INDEX_LATITUDE = indexOf(ALL_MEDIA_PROJECTION, "latitude");
        private final int ALL_MEDIA_INDEX_LONGITUDE = indexOf(ALL_MEDIA_PROJECTION, "longitude");
        private final int ALL_MEDIA_INDEX_ISDRM = indexOf(ALL_MEDIA_PROJECTION, "is_drm");
        private final int ALL_MEDIA_INDEX_HTC_TYPE = indexOf(ALL_MEDIA_PROJECTION, "htc_type");
        private final int ALL_MEDIA_INDEX_TITLE = indexOf(ALL_MEDIA_PROJECTION, "title");
        private final int ALL_MEDIA_INDEX_MEDIA_TYPE = indexOf(ALL_MEDIA_PROJECTION, "media_type");

        private String mWhereClauseArgs[] = null;
        private int mImageCount = 0;
        private int mVideoCount = 0;
        private int mDRMImgCount = 0;
        private int mDRMVideoCount = 0;
        private int mLimitOffset;
        private int mLimitCount;

        public CustAllMediaList(Context context, ContentResolver cr, String where, String[] whereClauseArgs, int sort, int limitOffset, int limitCount) {
            super(context, cr, MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, sort, null, where, null);
            mWhereClauseArgs = whereClauseArgs;
            // A negative count becomes 0, which leaves LIMIT out in createCursor. A negative
            // offset is stored as -1.
            if(limitCount<0) limitCount=0;
            if(limitOffset<0) limitOffset=-1;
            mLimitOffset = limitOffset;
            mLimitCount = limitCount;
            // Built only after mLimitOffset and mLimitCount are set, because createCursor reads
            // them. A null cursor is only logged here, while VideoList throws in the same case.
            mCursor = createCursor();
            if (mCursor == null) {
                Log.w("ImageManager", "[CustAllMediaList]unable to create cursor for " + mBaseUri);
            } else if (VERBOSE) {
                Log.v("ImageManager", "[CustAllMediaList]" + mBaseUri.toString() 
                        + " got cursor " + mCursor + " with length " + ((mCursor != null) ? mCursor.getCount() : "-1"));
            }
        }
        
        private Cursor createCursor() {
            String szWhereClause = whereClause();
            String szWhereClauseArgs[] = whereClauseArgs();
            String szSortOrder = sortOrder();
            // The query call used takes no limit argument, so LIMIT goes on the end of the sort
            // order. Offset 40 and count 20 give "<order> LIMIT 40,20".
            if(mLimitCount>0)
                szSortOrder = szSortOrder+" LIMIT "+mLimitOffset+","+mLimitCount;
            
            long time1 = SystemClock.elapsedRealtime();
            Cursor ret = null;
            
            // createCursor returns null when there is no resolver or when the query throws; any
            // exception is logged and not rethrown.
            try {
                if (mContentResolver != null) {
                    ret = mContentResolver.query(mBaseUri, ALL_MEDIA_PROJECTION, szWhereClause, szWhereClauseArgs, szSortOrder);
                }
            } catch (Exception e) {
                Log.d2("ImageManager", "[ImageManager][createCursor] e = " + e);
            }
            
            if(Constants.DEBUG) Log.d("ImageManager","[CustAllMediaList][createCursor] query: "+(SystemClock.elapsedRealtime()-time1)+" szSortOrder="+szSortOrder+" getCount="+((ret == null) ? -1 : ret.getCount()));
            return ret;
        }
        
        private int getImageCount() {
            return mImageCount;
        }

        private int getDRMImgCount() {
            return mDRMImgCount;
        }

        private int getVideoCount() {
            return mVideoCount;
        }

        private int getDRMVideoCount() {
            return mDRMVideoCount;
        }

        private String whereClause() {
            return mWhereStatement;
        }

        private String[] whereClauseArgs() {
            return mWhereClauseArgs;
        }

        private String sortOrder() {
            return AlbumObjectManager.getSortOrder(mSort);
        }

        /**
         * Types 1 and 3 choose between the DRM and plain classes using the drm flag. Any other
         * type is logged and gives null. Images are given mContentResolver, while videos are given
         * the cr argument.
         */
        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList list, long miniThumbId, int index, int rotation, boolean drm, int htcMediaType) {
            // media type 1 is an image, 3 is a video
            switch(htcMediaType){
            case 1:
                return drm ? new DrmImage(id, mContext, mContentResolver, this, index)
                : new Image(id, mContentResolver, this, miniThumbId, index, rotation);
            case 3:
                return drm ? new DrmVideo(id, mContext, mContentResolver, this, index)
                : new VideoObject(id, cr, this, miniThumbId, index);
            default:
                Log.w("ImageManager", "[make]unknown media type:"+htcMediaType);
                return null;
            }
        }

        /**
         * A Zoe item counts once as an image and once as a video, and it adds to both DRM counters
         * when it is DRM. With 2 plain photos and 1 Zoe item, mImageCount is 3 and mVideoCount is
         * 1. Unknown types are counted nowhere.
         */
        @Override
        protected void updateCount(GalleryMedia image, boolean isDrm, int htcMediaType) {
            if(image.isZoe()){
                mImageCount++;
                mVideoCount++;
                if (isDrm) {
                    mDRMImgCount++;
                    mDRMVideoCount++;
                }
            }
            else
            switch(htcMediaType){
            case 1:
                mImageCount++;
                if (isDrm) {
                    mDRMImgCount++;
                }
                break;
            case 3:
                mVideoCount++;
                if (isDrm) {
                    mDRMVideoCount++;
                }
                break;
            default:
                Log.w("ImageManager", "[updateCount]unknown media type:"+htcMediaType);
            }
        }

        @Override
        public void closeCursor() {
            super.closeCursor();

            // The DRM cache is released only if updateCount saw a DRM item, so a list whose items
            // were never made leaves the cache alone.
            if ((mDRMImgCount + mDRMVideoCount) > 0) {
                DrmManagerHelper.releaseCache();
            }
        }

        @Override
        protected int indexOrientation() {
            return ALL_MEDIA_INDEX_ORIENTATION;
        }
        @Override
        protected int indexDateTaken() {
            return ALL_MEDIA_INDEX_DATE_TAKEN;
        }
        @Override
        protected int indexMimeType() {
            return ALL_MEDIA_INDEX_MIME_TYPE;
        }
        @Override
        protected int indexData() {
            return ALL_MEDIA_INDEX_DATA;
        }
        @Override
        protected int indexLatitude() {
            return ALL_MEDIA_INDEX_LATITUDE;
        }
        @Override
        protected int indexLongitude() {
            return ALL_MEDIA_INDEX_LONGITUDE;
        }
        @Override
        protected int indexTitle() {
            return ALL_MEDIA_INDEX_TITLE;
        }
        @Override
        protected int indexDisplayName() {
            return ALL_MEDIA_INDEX_DISPLAY_NAME;
        }
        @Override
        protected int indexFavorite() {
            return ALL_MEDIA_INDEX_FAVORITE;
        }
        @Override
        protected int indexHtcType() {
            return ALL_MEDIA_INDEX_HTC_TYPE;
        }
        @Override
        protected int indexDateAdded() {
            return ALL_MEDIA_INDEX_DATE_ADDED;
        }
        @Override
        protected int indexDateModified() {
            return ALL_MEDIA_INDEX_DATE_MODIFIED;
        }
        @Override
        protected int indexIsDrm() {
            return ALL_MEDIA_INDEX_ISDRM;
        }
        @Override
        protected int indexMediaType() {
            return ALL_MEDIA_INDEX_MEDIA_TYPE;
        }
    }

    /**
     * A video row. Width and height stay at -1 until a frame is decoded the first time either one
     * is asked for.
     */
    class VideoObject extends BaseImage {

        protected VideoObject(long id, ContentResolver cr, BaseImageList container, long miniThumbId, int index) {
            super(id, cr, container, index, miniThumbId);
        }

        @Override
        public boolean isSharable(Context context) {
            if (mCorrupt)
                return false;

            return true;
        }

        @Override
        public InputStream fullSizeImageData() {
            InputStream stream = null;
            try {
                stream = mContentResolver.openInputStream(getUri());
            } catch (IOException e) {
                Log.w("ImageManager", "[fullSizeImageData] Got exception during openInputStream, " + e);
            }
            return stream;
        }

        @Override
        public long Id() {
            return mId;
        }

        /**
         * One decode fills both mWidth and mHeight, so a getHeight call afterwards returns without
         * decoding again. On failure fileCorrupted() is called and 0 is returned, and no size is
         * stored.
         */
        @Override
        public int getWidth() {
            if (isCorrupted())
                return 0;
            if (mWidth != -1)
                return mWidth;
            
            final MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            if (mediaRetriever != null) {
                try {
                    mediaRetriever.setDataSource(getDataPath());
                    // A negative time lets the retriever return any frame it treats as
                    // representative, instead of one at a set position.
                    Bitmap bmp = mediaRetriever.getFrameAtTime(-1);
                    mWidth = bmp.getWidth();
                    mHeight = bmp.getHeight();
                } catch (Exception ex) {
                    Log.w("ImageManager", "video get width fail", ex);
                    fileCorrupted();
                    return 0;
                } finally {
                    // Released in finally so the retriever is freed on both the success path and
                    // the failure path.
                    mediaRetriever.release();
                }
            }
            return mWidth;
        }

        /**
         * Mirrors getWidth: a single decode fills both dimensions, and a failure returns 0 without
         * storing a size.
         */
        @Override
        public int getHeight() {
            if (isCorrupted())
                return 0;
            if (mHeight != -1)
                return mHeight;
            
            final MediaMetadataRetriever mediaRetriever = new MediaMetadataRetriever();
            if (mediaRetriever != null) {
                try {
                    mediaRetriever.setDataSource(getDataPath());
                    Bitmap bmp = mediaRetriever.getFrameAtTime(-1);
                    mHeight = bmp.getHeight();
                    mWidth = bmp.getWidth();
                } catch (Exception ex) {
                    Log.w("ImageManager", "video get height fail", ex);
                    fileCorrupted();
                    return 0;
                } finally {
                    mediaRetriever.release();
                }
            }
            return mHeight;
        }

        @Override
        public boolean isDrm() {
            return false;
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
        public String toString() {
            String sRet = "";

            sRet += mId;

            return sRet;
        }
        
        @Override
        public boolean isBurstPhoto(){
            return false;
        }
        
        private boolean mZoeInited = false;
        private boolean mIsZoe = false;
        @Override
        public boolean isZoe() {
            // The flag is cached after the first successful read of htc_type. If getHTCType
            // throws, mZoeInited stays false, so the next call tries again and this call returns
            // the previous mIsZoe (false at first).
            if(mZoeInited)
                return mIsZoe;
            try{
                long htc_type = getHTCType();
                mZoeInited = true;
                // the lowest htc_type bit marks a Zoe item
                mIsZoe = (htc_type & 1L)==1L;
            }
            catch(Exception e){
                mZoeInited=false;
            }
            return mIsZoe;
        }
        @Override
        public boolean isZoeCover() {
            return isZoe();
        }        
        @Override
        public boolean isCorrupted() {
            // only Zoe items fall back to the base corruption check
            return isVideo() && !isZoe() ? false : super.isCorrupted();
        }
    }
    
    /**
     * The constructor throws UnsupportedOperationException when the query returns null, so a
     * VideoList that was built always has a cursor.
     */
    class VideoList extends BaseImageList {
        /**
         * The projection has no orientation or media_type column, which is why indexOrientation
         * and indexMediaType return -1.
         */
        protected final String sProjection[] = { 
                "_id", 
                "_data", 
                "date_added",
                "date_modified", 
                "datetaken",
                "title",
                "_display_name", 
                "latitude", 
                "longitude", 
                "mime_type",
                "_size", 
                "favorite", 
                "htc_type",
                "is_drm", 
        };

        final int INDEX_ID = indexOf(sProjection, "_id");
        final int INDEX_DATA = indexOf(sProjection, "_data");
        final int INDEX_DATE_MODIFIED = indexOf(sProjection, "date_modified");
        final int INDEX_DATE_TAKEN = indexOf(sProjection, "datetaken");
        final int INDEX_TITLE = indexOf(sProjection, "title");
        final int INDEX_DISPLAY_NAME = indexOf(sProjection, "_display_name");
        final int INDEX_MIME_TYPE = indexOf(sProjection, "mime_type");
        final int INDEX_LATITUDE = indexOf(sProjection, "latitude");
        final int INDEX_LONGITUDE = indexOf(sProjection, "longitude");
        final int INDEX_DATE_ADDED = indexOf(sProjection, "date_added");
        final int INDEX_BUCKET_DISPLAY_NAME = indexOf(sProjection, "bucket_display_name");
        final int INDEX_FAVORITE = indexOf(sProjection, "favorite");
        final int INDEX_HTC_TYPE = indexOf(sProjection, "htc_type");
        final int INDEX_IS_DRM = indexOf(sProjection, "is_drm");

        protected String mWhereClauseArgs[] = null;

        public VideoList(Context context, ContentResolver cr, Uri watchUri, int sortMethod, String bucketId, String extraWhere, String[] whereClauseArgs, String typeFilter) {
            super(context, cr, watchUri, sortMethod, bucketId, extraWhere, typeFilter);

            mWhereClauseArgs = whereClauseArgs;
            
            // whereClause, whereClauseArgs and sortOrder can be overridden, and they run here
            // inside the constructor. A subclass override therefore runs before that subclass's
            // own fields are set, and may read only inherited state.
            mCursor = cr.query(watchUri, sProjection, whereClause(), whereClauseArgs(), sortOrder());
            if (VERBOSE) {
                Log.v("ImageManager", "for " + mUri.toString()
                        + " got cursor " + mCursor + " with length " + ((mCursor != null) ? mCursor.getCount() : -1));
            }
            if (mCursor == null) {
                throw new UnsupportedOperationException();
            }
        }

        /**
         * Joins the base filter, the extra where and the bucket with " and ", adding the joiner
         * only after an earlier condition. A base "A", where "B" and bucket 7 give "A and B and
         * bucket_id = '7'".
         */
        protected String whereClause() {
            String str = ImageManager.getWhereClause(mContext, false, mTypeFilter);
            if (mWhereStatement != null) {
                if (!"".equals(str)) {
                    str += " and ";
                }
                str += mWhereStatement;
            }
            if (mBucketId != null) {
                if (!"".equals(str)) {
                    str += " and ";
                }
                str += "bucket_id = '" + mBucketId + "'";
            }
            return str;
        }

        /**
         * Null or empty arguments fall back to sAcceptableImageTypes, which is an empty array. The
         * where clause must then contain no '?' placeholders.
         */
        protected String[] whereClauseArgs() {
            if (mWhereClauseArgs != null && mWhereClauseArgs.length != 0)
                return mWhereClauseArgs;
            else
                return sAcceptableImageTypes;
        }

        @Override
        protected int indexOrientation() {
            return -1;
        }
        @Override
        protected int indexDateTaken() {
            return INDEX_DATE_TAKEN;
        }
        @Override
        protected int indexMimeType() {
            return INDEX_MIME_TYPE;
        }
        @Override
        protected int indexData() {
            return INDEX_DATA;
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
        protected int indexTitle() {
            return INDEX_TITLE;
        }
        @Override
        protected int indexDisplayName() {
            return INDEX_DISPLAY_NAME;
        }
        @Override
        protected int indexFavorite() {
            return INDEX_FAVORITE;
        }
        @Override
        protected int indexDateAdded() {
            return INDEX_DATE_ADDED;
        }
        @Override
        protected int indexDateModified() {
            return INDEX_DATE_MODIFIED;
        }
        @Override
        protected int indexHtcType() {
            return INDEX_HTC_TYPE;
        }
        @Override
        protected int indexIsDrm() {
            return INDEX_IS_DRM;
        }
        @Override
        protected int indexMediaType() {
            return -1;
        }

        /**
         * Always makes a VideoObject, whatever drm and htcMediaType say.
         */
        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList list, long miniThumbId, int index, int rotation, boolean drm, int htcMediaType) {
            return new VideoObject(id, cr, this, miniThumbId, index);
        }

        /**
         * mSort 1 sorts ascending and any other value sorts descending. _id breaks ties between
         * equal datetaken values, so the order stays fixed; mSort 1 gives "datetaken ASC,_id ASC".
         */
        protected String sortOrder() {
            final String DESC = " DESC";
            final String ASC = " ASC";

            String ret = mSort == 1 ? ASC : DESC;
            ret = "datetaken" + ret + "," + "_id" + ret;
            return ret;
        }
    }

    private static class ZoeV2Comparator implements Comparator<GalleryMedia> {

        @Override
        public int compare(GalleryMedia image1, GalleryMedia image2) {
            return image1.isVideo() ? 1 : -1;
        }

    }

    /**
     * Runs the VideoList query with its own where clause and makes every row a ZoeVideoObject, so
     * isZoe is true whatever htc_type holds. The where arguments are inherited and must match the
     * placeholders in mWhereStatement.
     */
    public class ZoeVideoList extends VideoList {
		public ZoeVideoList(Context context, ContentResolver cr,
				            Uri watchUri, int sort, String bucketId,
				            String where, String[] whereClauseArgs, String typeFilter) {
			super(context, cr, watchUri, sort, bucketId, where, whereClauseArgs, typeFilter);
		}
		
        @Override
        protected GalleryMedia make(long id, ContentResolver cr, IImageList container, long miniThumbId, int index, int rotation, boolean drm, int htcMediaType) {
            return new ZoeVideoObject(id, cr, this, miniThumbId, index);
        }        			
                       
        @Override
        protected String whereClause() {
        	String szZoeWhrClause="";
        	szZoeWhrClause=AlbumObjectManager.getZoeWhereClause(528, null);
			
        	if(this.mWhereStatement!=null){
        		szZoeWhrClause = this.mWhereStatement+" and "+szZoeWhrClause;
        	}
            if (mBucketId != null) {
                String szBucketID = ("(" + "bucket_id" + " = '" + mBucketId + "')");            	
        		szZoeWhrClause = szBucketID+" and "+szZoeWhrClause;
            }        
            return szZoeWhrClause;            
        }

    }
    /**
     * isZoe is fixed to true without reading htc_type, so isCorrupted always uses the base check
     * and updateCount counts the item as both image and video.
     */
    public class ZoeVideoObject extends VideoObject {
        protected ZoeVideoObject(long id, ContentResolver cr, VideoList container, long miniThumbId, int index) {
            super(id, cr, container, miniThumbId, index);
        }

        @Override
        public boolean isZoe() {
            return true;
        }        
    }
    /**
     * mContentResolver and mUri here hide the inherited fields of the same names, so code in this
     * class sees only these copies.
     */
    public class SingleImageList extends BaseImageList {
        private Context mChildContext;
        private ContentResolver mContentResolver;
        private GalleryMedia mSingleImage;
        private Uri mUri;
        private boolean mDrm;

        private final String[] SINGLE_IMAGE_PROJECTION = new String[] {
                "_id", 
                "_data", 
                "date_added",
                "date_modified", 
                "datetaken",
                "orientation", 
                "mime_type",
                "_size",
                "favorite",
                "latitude",
                "longitude",
                "is_drm",
                "title",
                "_display_name",
                "bucket_display_name",
                "htc_type"
        };
        final int INDEX_ID = indexOf(SINGLE_IMAGE_PROJECTION, "_id");
        final int INDEX_DATA = indexOf(SINGLE_IMAGE_PROJECTION, "_data");
        final int INDEX_DATE_ADDED = indexOf(SINGLE_IMAGE_PROJECTION, "date_added");
        final int INDEX_DATE_MODIFIED = indexOf(SINGLE_IMAGE_PROJECTION, "date_modified");
        final int INDEX_DATE_TAKEN = indexOf(SINGLE_IMAGE_PROJECTION, "datetaken");
        final int INDEX_ORIENTATION = indexOf(SINGLE_IMAGE_PROJECTION, "orientation");
        final int INDEX_MIME_TYPE = indexOf(SINGLE_IMAGE_PROJECTION, "mime_type");
        final int INDEX_SIZE = indexOf(SINGLE_IMAGE_PROJECTION, "_size");
        final int INDEX_FAVORITE = indexOf(SINGLE_IMAGE_PROJECTION, "favorite");
        final int INDEX_LATITUDE = indexOf(SINGLE_IMAGE_PROJECTION, "latitude");
        final int INDEX_LONGITUDE = indexOf(SINGLE_IMAGE_PROJECTION, "longitude");
        final int INDEX_IS_DRM = indexOf(SINGLE_IMAGE_PROJECTION, "is_drm");
        final int INDEX_TITLE = indexOf(SINGLE_IMAGE_PROJECTION, "title");
        final int INDEX_DISPLAY_NAME = indexOf(SINGLE_IMAGE_PROJECTION, "_display_name");
        final int INDEX_BUCKET_DISPLAY_NAME = indexOf(SINGLE_IMAGE_PROJECTION, "bucket_display_name");
        final int INDEX_HTC_TYPE = indexOf(SINGLE_IMAGE_PROJECTION, "htc_type");


    }
}
