/*
 * Wraps one gallery item, local or cloud, as flat fields filled from a MediaObject, from another
 * GalleryMedia, or from a Parcel. It answers kind questions (video, DRM, burst, raw shot and so
 * on) by bit tests on mMediaType, mFavoriteValue, mHtcType and mServiceType. Cloud status comes
 * from mServiceType and changes how the id, URI, thumbnail source and decoder type are derived, so
 * the service type must be in place before those are read. Lazily computed values, the GIF frame
 * count and the parsed thumbnail Uri, are cached in fields after their first computation.
 * writeToParcel and readFromParcel must keep the same field order.
 */
package com.htc.opensense2.album.util;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;
import android.provider.MediaStore.Files;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.ObjectWriter.SimpleObjectFormatter;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.GIFImageParser;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.InputStream;
import java.util.Calendar;

public class GalleryMedia extends SimpleObjectFormatter implements android.os.Parcelable, IGalleryMedia {
    protected String mContentId = null;
    protected boolean mCorrupt = false;
    /**
     * -1 means the GIF has not been parsed yet; isGifPlayable calls prepareGifInfo only while the
     * value is still -1.
     */
    protected int mGifFrameCount = -1;
    /**
     * Bit field: bit 1 is the highlight flag, 0x10 and 0x20 feed the burst and continuous-cover
     * checks, and 0x40 and 0x80 feed isZoe and isZoeCover.
     */
    protected int mFavoriteValue = 0;
    protected String mDataPath = null;
    protected String mMimeType = null;
    protected String mDisplayName = null;
    /**
     * Sort key returned by getSortBase; -1 until a MediaObject or parcel fills it.
     */
    protected long mDateTime = -1;
    protected long mDateTaken = -1;
    protected long mDateModified = -1;
    protected long mDateAdded = -1;
    protected long mDateUser = -1;
    protected int mDegree = 0;
    protected int mMediaType = 0;
    protected long mSize = 0;
    protected long mId = 0;
    /**
     * Bit field tested by isZoe, isPanoramaPlus, isSlowMotion, isSelfie, isRawShot, isSemiVideo
     * and the other kind checks.
     */
    protected int mHtcType = 0;
    protected boolean mIsFile = false;
    /**
     * Service type bit field; the default 1 shares no bit with the 0x1e mask in isCloud, so a new
     * item counts as local.
     */
    protected int mServiceType = 1;
    protected String mThumbnailUrl = null;
    protected Uri mCacheThumbnailUri = null;
    /**
     * Parsed from getThumbnailUrl on the first getThumbnailUri call for a cloud item and reused
     * afterwards.
     */
    protected Uri mThumbnailUri = null;
    protected boolean mTokenExpired = false;
    protected String mBestSharableUrl = null;
    protected MediaObject mMMMedia = null;
    /**
     * 255 lies outside any real latitude or longitude, so an item with no location keeps a value
     * that no real coordinate equals.
     */
    protected double mLatitude = 255;
    protected double mLongitude = 255;
    /**
     * -1 marks an unknown display dimension; alreadyHasDisplayImageDimension needs both width and
     * height set.
     */
    protected int mWidth = -1;
    protected int mHeight = -1;
    protected boolean mIsFake = false;

    public GalleryMedia() {
    }

    /**
     * Used only by CREATOR; all state comes from readFromParcel.
     */
    private GalleryMedia(android.os.Parcel in) {
        readFromParcel(in);
    }

    /**
     * Creates a media item from the fields of the given MediaObject.
     * Cloud items get a negative ID.
     *
     * @param med
     *            MediaObject
     */
    public GalleryMedia(MediaObject med) {
        mMMMedia = med;

        mDataPath = med.getDataPath();
        mMimeType = med.getMimeType();
        mDateTime = med.getDateTime();
        mDateTaken = med.getDBDateTaken();
        mDateModified = med.getDBDateModify();
        mDateAdded = med.getDBDateAdded();
        mDateUser = med.getDBDateUser();
        mDegree = med.getDegreeRotated();
        mMediaType = med.getMediaType();
        mSize = med.getFileSize();
        mId = med.getId();
        mFavoriteValue = med.getFavorite();
        mHtcType = med.getHtcType();
        mServiceType = med.getServiceType();
        mThumbnailUrl = med.getThumbnailPath();
        mContentId = med.getDocId();
        mLatitude = med.getLatitude();
        mLongitude = med.getLongitude();
        // Display dimensions are not taken from the MediaObject; they start unknown and are filled
        // later by setDisplayImageDimension.
        mWidth = -1;
        mHeight = -1;
        // Moves cloud ids into the negative range, so a non-negative cloud id never equals a
        // non-negative local id: id 0 becomes -1, and id 5 becomes -6.
        if (isCloud())
            mId = -(mId + 1);
    }

    public GalleryMedia(GalleryMedia gMedia) {
        // Fills this new item through update; a null argument leaves every field at its default.
        update(gMedia);
    }

    /**
     * Copies the listed fields from newMedia and shares its MediaObject reference rather than
     * cloning it; a null argument is logged in debug builds and otherwise ignored.
     */
    public void update(GalleryMedia newMedia) {
        if (null == newMedia) {
            if (Constants.DEBUG)
                Log.d("GalleryMedia", "media is null");
            return;
        }

        mContentId = newMedia.mContentId;
        mMMMedia = newMedia.mMMMedia;
        mDataPath = newMedia.mDataPath;
        mMimeType = newMedia.mMimeType;
        mDisplayName = newMedia.mDisplayName;
        mDateTime = newMedia.mDateTime;
        mDateTaken = newMedia.mDateTaken;
        mDateModified = newMedia.mDateModified;
        mDateAdded = newMedia.mDateAdded;
        mDateUser = newMedia.mDateUser;
        mDegree = newMedia.mDegree;
        mMediaType = newMedia.mMediaType;
        mSize = newMedia.mSize;
        mId = newMedia.mId;
        mFavoriteValue = newMedia.mFavoriteValue;
        mHtcType = newMedia.mHtcType;
        mCorrupt = newMedia.mCorrupt;
        mGifFrameCount = newMedia.mGifFrameCount;
        mServiceType = newMedia.mServiceType;
        mThumbnailUrl = newMedia.mThumbnailUrl;
        mCacheThumbnailUri = newMedia.mCacheThumbnailUri;
        mTokenExpired = newMedia.mTokenExpired;
        mLatitude = newMedia.mLatitude;
        mLongitude = newMedia.mLongitude;
        mWidth = newMedia.mWidth;
        mHeight = newMedia.mHeight;
        mBestSharableUrl = newMedia.mBestSharableUrl;
    }

    public String getContentId() {
        return mContentId;
    }

    /**
     * Delegates to the MediaObject and returns null when there is none or when the call throws,
     * logging either case.
     */
    public Calendar getDisplayCalendar() {
        Calendar calendar = null;
        try {
            if (null != mMMMedia)
                calendar = mMMMedia.getDisplayCalendar();
            else
                Log.d2("GalleryMedia", "[getDisplayCalendar][NG] mMMMedia is null");
        } catch (Exception e) {
            Log.d2("GalleryMedia", "[getDisplayCalendar][NG] e = ", e.getMessage());
        }
        return calendar;
    }

    public boolean isHighlight() {
        // Only bit 1 is the highlight flag; for example, 0x11 reads as highlighted and also as a
        // burst photo.
        return (mFavoriteValue & 1) != 0;
    }

    public void setHighlight(boolean favorite) {
        if (favorite)
            mFavoriteValue |= 1;
        else {
            // Clears only bit 1, so other flags survive: 0x11 becomes 0x10.
            mFavoriteValue &= ~1;
        }
    }

    public java.io.InputStream fullSizeImageData() {
        return null;
    }

    public long Id() {
        return mId;
    }

    /**
     * Cloud items use their decoded data path as the URI, so their negative id is never appended.
     * Local items append Id() to the native-file content URI after setAsFile, or to the general
     * file content URI otherwise.
     */
    public Uri getUri() {
        return isCloud() ? Uri.parse(Uri.decode(mDataPath)) : (isFile() ? ContentUris.withAppendedId(MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI, Id())
                : ContentUris.withAppendedId(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI, Id()));
    }

    public ImageManager.IImageList getContainer() {
        return null;
    }

    @Override
    public long getDateTaken() {
        return mDateTaken;
    }

    @Override
    public long getDateModified() {
        return mDateModified;
    }

    public long getDateAdded() {
        return mDateAdded;
    }

    /**
     * Should equivalent to MMMedia#getDateTime
     */
    public long getSortBase() {
        // Returns mDateTime, which the MediaObject constructor takes from getDateTime.
        return mDateTime;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getDataPath() {
        return mDataPath;
    }

    /**
     * Get the MediaObject this media was created from, if any.
     *
     * @return MediaObject
     */
    public MediaObject getData() {
        return mMMMedia;
    }

    public String getBucketId() {
        return null;
    }

    public int getHeight() {
        return mHeight;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    public String getTitle() {
        return null != mMMMedia ? mMMMedia.getTitle() : null;
    }

    public void setDisplayName(String displayName) {
        mDisplayName = displayName;
    }

    @Override
    public String getDisplayName() {
        // A name given through setDisplayName wins; otherwise the MediaObject's name is used, or
        // null when there is no MediaObject.
        return null != mDisplayName ? mDisplayName : (null != mMMMedia ? mMMMedia.getDisplayName() : null);
    }

    public int getRow() {
        return 0;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean hasLatLong() {
        return ImageManager.isValidateLatLng(getLatitude(), getLongitude());
    }

    @Override
    public boolean isDrm() {
        // Media type 14 or 224 counts as DRM; isVideo also accepts 224, so that type is a DRM
        // video.
        return (mMediaType == 14) || (mMediaType == 224);
    }

    public boolean isDrmUriMedia() {
        return false;
    }

    @Override
    public boolean isVideo() {
        // True if any bit of 0x210 is set, or if the type is exactly 224, which has none of those
        // bits. For example, 0x10 is a video and 14 is not.
        return (mMediaType & 0x210) != 0 ? true : (mMediaType == 224);
    }

    public void setAsFile() {
        mIsFile = true;
    }

    public boolean isFile() {
        return mIsFile;
    }

    public void setSize(long size) {
        mSize = size;
    }

    @Override
    public long getSize() {
        return mSize;
    }

    public boolean isGif() {
        final String mime = getMimeType();
        return ("image/gif".equals(mime));
    }

    public void setId(long id) {
        mId = id;
    }

    public void setMimeType(String mimeType) {
        mMimeType = mimeType;
    }

    public int getMediaType() {
        return mMediaType;
    }

    public void setDataPath(String path) {
        mDataPath = path;
    }

    @Override
    public int getDegreesRotated() {
        if (Constants.DEBUG)
            Log.d("GalleryMedia", "[HTCAlbum]" + this.getClass().getName() + " [getDegreesRotated] mDegree = " + mDegree);
        return mDegree;
    }

    public void setDegreesRotated(int deg) {
        mDegree = deg;
    }

    @Override
    public boolean isCorrupted() {
        // Video, cloud and fake items never report corruption, even when mCorrupt is set.
        return (!isVideo() && !isCloud() && !isFake()) ? mCorrupt : false;
    }

    public void fileCorrupted() {
        mCorrupt = true;
    }

    public void resetFileCorrupted() {
        mCorrupt = false;
    }

    public boolean isSharable(Context ctx) {
        // Cloud videos, DRM items and semi-videos are never sharable. The raw mCorrupt and
        // mTokenExpired flags are tested instead of isCorrupted and isTokenExpired, so a set flag
        // blocks sharing for any item kind.
        return (isCloud() && isVideo()) || isDrm() || (isSemiVideo(ctx)) || mCorrupt || mTokenExpired ? false : true;
    }

    public void setGalleryBitmapDrawableState(GalleryBitmapDrawable bitmapDrawable) {
        // Both flags are cleared first, so a null or healthy drawable resets the state. Corruption
        // is checked before token expiry, so at most one flag ends up set.
        this.mCorrupt = false;
        this.mTokenExpired = false;
        if (bitmapDrawable != null) {
            if (bitmapDrawable.isCorrupt()) {
                this.mCorrupt = true;
            } else if (bitmapDrawable.isTokenExpired()) {
                this.mTokenExpired = true;
            }
        }
    }

    public void tokenExpired() {
        mTokenExpired = true;
    }

    public void resetTokenExpired() {
        mTokenExpired = false;
    }

    @Override
    public boolean isTokenExpired() {
        // Local items never report an expired token, even if the flag was set.
        return isCloud() ? mTokenExpired : false;
    }

    public void setFake(boolean bSet) {
        mIsFake = bSet;
    }

    public boolean isFake() {
        return mIsFake;
    }

    public void setAsFavorite(int favoriteFieldValue, boolean bNotifyUpdate) {
    }

    public void setAsBurstPhoto(int favoriteFieldValue, boolean bNotifyUpdate) {
    }

    public boolean isBurstPhoto() {
        return (mFavoriteValue & 0x10) != 0;
    }

    /**
     * True when favorite bits 0x20 and 0x10 are both set, or when mHtcType bits 0x1000 and 0x800
     * are both set; one bit of a pair alone is not enough.
     */
    public boolean isContinuousPhotoCover() {
        // Note: continuous photo cover includes burst shot and selfie covers
        return ((mFavoriteValue & 0x20) != 0 && (mFavoriteValue & 0x10) != 0)
                || ((mHtcType & 0x1000L) != 0 && (mHtcType & 0x800L) != 0);
    }

    public void setAsZoe(int favoriteFieldValue, boolean bNotifyUpdate) {
    }

    @Override
    public boolean isZoe() {
        return isZoe(mFavoriteValue, this.mHtcType);
    }

    public final static boolean isZoe(int favoriteFieldValue, int htcTypeFieldValue) {
        // Either favorite bit 0x40 or mHtcType bit 1 is enough. The method is static, so callers
        // can test raw column values without an instance.
        return (((favoriteFieldValue & 0x40) != 0) || ((htcTypeFieldValue & 1L) == 1L));
    }

    public boolean isZoeCover() {
        // Tests favorite bit 0x80 rather than 0x40, but mHtcType bit 1 makes an item both isZoe
        // and a Zoe cover.
        return (((mFavoriteValue & 0x80) != 0) || ((mHtcType & 1L) == 1L));
    }

    @Override
    public boolean isPanoramaPlus() {
        return ((mHtcType & 8L) == 8L);
    }

    public boolean isDualLens() {
        return ((mHtcType & 0x20L) == 0x20L);
    }

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public boolean isGifPlayable() {
        // Only local, non-video items with MIME type image/gif are checked. The frame count is
        // parsed once and cached; a count of 1 or less gives false, and so does -1 after a failed
        // parse.
        return !isVideo() &&  !isCloud() && isGif() ? ((mGifFrameCount == -1 ? prepareGifInfo() : mGifFrameCount) > 1) : false;
    }

    private int prepareGifInfo() {
        GIFImageParser giffParser = null;
        try {
            giffParser = new GIFImageParser();
            giffParser.setDataPath(this.getDataPath());
            // Storing the count here lets later calls skip parsing. If setDataPath or frameCount
            // throws, mGifFrameCount keeps its previous value.
            this.mGifFrameCount = giffParser.frameCount();

        } catch (IllegalArgumentException e) {
            Log.w("GalleryMedia", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());

        } catch (IllegalStateException e) {
            Log.w("GalleryMedia", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());

        } catch (OutOfMemoryError e) {
            Log.w("GalleryMedia", "[isGifPlayable] setDataPath/frameCount " + e.getMessage());

        } finally {
            // The parser is released on every path, including after an OutOfMemoryError.
            if (null != giffParser)
                giffParser.release();
        }
        // After a failed first parse this returns -1, which isGifPlayable treats as not playable,
        // and the next call parses again.
        return mGifFrameCount;
    }

    @Override
    public boolean alreadyHasDisplayImageDimension() {
        return (-1 != mWidth && -1 != mHeight);
    }

    @Override
    public void setDisplayImageDimension(int w, int h) {
        mWidth = w;
        mHeight = h;
    }

    @Override
    public String getMediaMimeType() {
        return getMimeType();
    }

    @Override
    public String getDisplayImageIdentifier() {
        // Cloud items are decoded from their thumbnail URL, local ones from their file path.
        return isCloud() ? getThumbnailUrl() : getDataPath();
    }
    @Override
    public int getDecoderType() {
        // Cloud items give 6 whatever their DRM state. Otherwise a DRM video gives 3, a DRM image
        // gives 2, and anything else gives 0.
        return isCloud() ? 6 : (isDrm() ? (isVideo() ? 3 : 2) : 0);
    }
    @Override
    public String getDisplayImageFilePath() {
        return isCloud() ? getThumbnailUrl() : getDataPath();
    }

    @Override
    public ParcelFileDescriptor getDisplayImageParcelFileDescriptor() {
        return null;
    }

    @Override
    public InputStream getDisplayImageInputStream() {
        return null;
    }

    public boolean isSurroundSound() {
        Log.d("GalleryMedia", "[HtcAlbum][isSurroundSound()][mHtcType]:" + mHtcType);
        return (mHtcType & 0x400000L) == 0x400000L;
    }

    @Override
    public String getDisplayImageUri() {
        Uri uri = null;
        // DRM videos get a play URI from DrmManager instead of the content URI; a null result
        // becomes a null string.
        if (isDrm() && isVideo()) {
            uri = DrmManager.getDrmVideoPlayUri(mDataPath);

        } else {
            uri = getUri();
        }
        return uri == null ? null : uri.toString();
    }

    @Override
    public int getDisplayImageWidth() {
        return getWidth();
    }

    @Override
    public int getDisplayImageHeight() {
        return getHeight();
    }

    /************************************
     * SimpleObjectFormatter
     ************************************/
    @Override
    public String toFormatedString() {
        return null;
    }

    @Override
    public void readFrom(boolean bMatchStructureVersion, int newStructureVersion, int pramStructureVersion, String prameters) throws Exception {
    }

    public int getGifFrameCount() {
        return mGifFrameCount;
    }

    public void setGifFrameCount(int gifFrameCount) {
        this.mGifFrameCount = gifFrameCount;
    }

    public long getHTCType() {
        return mHtcType;
    }

    public void setAsPanoramaPlus(long htcType, boolean bNotifyUpdate) {
    }

    public boolean isSlowMotion() {
        return ((mHtcType & 4L) == 4L);
    }

    public void setAsSlowMotion(long htcType, boolean bNotifyUpdate) {
    }

    @Override
    public boolean is3DMacro() {
        return ((mHtcType & 0x40L) == 0x40L);
    }

    public void setAs3DMacro(long htcType, boolean bNotifyUpdate) {
    }

    public void setAsDualLens(long htcType, boolean bNotifyUpdate) {
    }

    public boolean isSelfie() {
        return ((mHtcType & 0x800L) != 0);
    }

    public void setAsSelfie(long htcType, boolean bNotifyUpdate) {
    }

    public boolean isMediaGroup() {
        // Any of the three cover kinds counts as a group; the raw-shot case also depends on a
        // feature switch.
        return (isZoeCover() || isContinuousPhotoCover() || isRawShot());
    }

    /*************************************
     *
     * Cloud data
     *
     ************************************/
    public int getServiceType() {
        return mServiceType;
    }

    /**
     * Any bit of 0x1e marks a cloud item. For example, the default service type 1 is local, while
     * 2 or 4 is cloud.
     */
    @Override
    public boolean isCloud() {
        // any of the cloud service bits marks a cloud item
        return (mServiceType & 0x1e) != 0;
    }

    public String getThumbnailUrl() {
        // Local items use their file path as the thumbnail source.
        return isCloud() ? mThumbnailUrl : mDataPath;
    }

    @Override
    public Uri getThumbnailUri() {
        // Local items always get null. Cloud items parse the URL once; a null URL leaves the cache
        // empty, so parsing is tried again on the next call.
        Uri uri = null;
        if (isCloud()) {
            if (mThumbnailUri == null) {
                String url = getThumbnailUrl();
                if (url != null)
                    mThumbnailUri = Uri.parse(url);
            }
            uri = mThumbnailUri;
        }
        return uri;
    }

    @Override
    public Uri getCacheThumbnailUri() {
        // Local items use their content URI as the cache thumbnail.
        return (isCloud() ? mCacheThumbnailUri : getUri());
    }

    public void setCacheThumbnailUri(Uri path) {
        mCacheThumbnailUri = path;
    }

    public boolean supportVisualSearch(Context ctx) {
        // A video passes only when it is also isZoe. Corrupted and DRM items never pass, and the
        // feature switch must be on.
        return (CustFeatureItem.enableVisualSearch(ctx) && (!isVideo() || isZoe()) && !isCorrupted() && !isDrm());
    }

    public boolean supportDLNA() {
        return !isDrm() && !isCloud();
    }

    public int getGroupSize(Context ctx) {
        // Stays 1, the cover alone, when ctx is null, when the item is not a continuous cover, or
        // when no list comes back.
        int count = 1;
        if(null != ctx)
            if (isContinuousPhotoCover()) {
    	        final String path = getDataPath();
    	        final Bundle bundle = new Bundle();
    	        bundle.putString("key_BurstShot_CoverFilePath", path);
    	        ImageManager.IImageList list = null;
    	        // Burst is tested before selfie, so an item with both flags is counted through
    	        // burstImages. getBucketId returns null in this class.
    	        if (isBurstPhoto())
                    list = ImageManager.instance().burstImages(ctx, 1, getBucketId(), bundle);
                else if (isSelfie())
                    list = ImageManager.instance().selfieImages(ctx, 1, bundle);
                if(null != list){
    	            count = list.getCount();
    	            // The list's cursor is closed as soon as the count has been read.
    	            list.closeCursor();
                }
            }
        return count;
    }

    public boolean isRawShot() {
        // Needs the raw feature switch plus both mHtcType bits 0x8000 and 0x80000.
        return (CustFeatureItem.enableRawFeatures() && (mHtcType & 0x8000L) != 0 && (mHtcType & 0x80000L) != 0);
    }

    public boolean isSemiVideo(Context ctx) {
        // Needs the semi-video feature switch, a video media type and mHtcType bit 0x200000.
        return (CustFeatureItem.isSupportSemiVideo(ctx) && isVideo() && ((mHtcType & 0x200000L) != 0));
    }

    @Override
    public boolean equals(Object another) {
        if (null == another) {
            return false;

        } else if (another == this) {
            return true;

        } else if (another instanceof GalleryMedia) {
            // Equality is by URI: two items with the same URI are equal even when other fields
            // differ, and a null URI on either side gives false.
            final Uri tUri = getUri();
            final Uri aUri = (null != tUri) ? ((GalleryMedia) another).getUri() : null;
            return null != aUri && tUri.equals(aUri);

        } else {
            return false;
        }
    }

    @Override
    public int compareTo(Object another) {
        return compareTo((GalleryMedia) another);
    }

    public int compareTo(GalleryMedia another) {
        int type = ImageManager.SORT_DEFAULT_ORDER;
        try {
            // getContainer returns null in this class, so the default sort order is used unless a
            // subclass supplies a container; any exception also falls back to the default.
            type = (getContainer() != null) ? getContainer().getSortBase() : ImageManager.SORT_DEFAULT_ORDER;
        } catch (Exception e) {
            type = ImageManager.SORT_DEFAULT_ORDER;
        }
        return ImageManager.compareImage(this, another, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(android.os.Parcel dest, int flags) {
        dest.writeString(mContentId);
        // Booleans are written as the ints 1 or 0; readFromParcel maps only 1 back to true.
        dest.writeInt(mCorrupt ? 1 : 0);
        dest.writeInt(mGifFrameCount);
        dest.writeInt(mFavoriteValue);
        dest.writeString(mDataPath);
        dest.writeString(mMimeType);
        dest.writeString(mDisplayName);
        dest.writeLong(mDateTime);
        dest.writeLong(mDateTaken);
        dest.writeLong(mDateModified);
        dest.writeInt(mDegree);
        dest.writeInt(mMediaType);
        dest.writeLong(mSize);
        dest.writeLong(mId);
        dest.writeInt(mHtcType);
        dest.writeInt(mServiceType);
        dest.writeString(mThumbnailUrl);
        // writeParcelable records the class along with the value, so readFromParcel can rebuild it
        // with the matching class loader.
        dest.writeParcelable(mCacheThumbnailUri, 0);
        dest.writeString(mBestSharableUrl);
        dest.writeParcelable(mMMMedia, 0);
        dest.writeDouble(mLatitude);
        dest.writeDouble(mLongitude);
        dest.writeInt(mWidth);
        dest.writeInt(mHeight);
        dest.writeInt(mIsFake ? 1 : 0);
        dest.writeInt(mTokenExpired ? 1 : 0);
    }

    /**
     * Reads in exactly the order writeToParcel writes; changing one method without the other
     * shifts every later field.
     */
    protected void readFromParcel(android.os.Parcel from) {
        mContentId = from.readString();
        mCorrupt = (1 == from.readInt());
        mGifFrameCount = from.readInt();
        mFavoriteValue = from.readInt();
        mDataPath = from.readString();
        mMimeType = from.readString();
        mDisplayName = from.readString();
        mDateTime = from.readLong();
        mDateTaken = from.readLong();
        mDateModified = from.readLong();
        mDegree = from.readInt();
        mMediaType = from.readInt();
        mSize = from.readLong();
        mId = from.readLong();
        mHtcType = from.readInt();
        mServiceType = from.readInt();
        mThumbnailUrl = from.readString();
        mCacheThumbnailUri = from.readParcelable(Uri.class.getClassLoader());
        mBestSharableUrl = from.readString();
        mMMMedia = from.readParcelable(MediaObject.class.getClassLoader());
        mLatitude = from.readDouble();
        mLongitude = from.readDouble();
        mWidth = from.readInt();
        mHeight = from.readInt();
        mIsFake = from.readInt() == 1;
        mTokenExpired = from.readInt() == 1;
    }
    public static final android.os.Parcelable.Creator<GalleryMedia> CREATOR = new android.os.Parcelable.Creator<GalleryMedia>() {
        public GalleryMedia createFromParcel(android.os.Parcel in) {
            return new GalleryMedia(in);
        }

        public GalleryMedia[] newArray(int size) {
            return new GalleryMedia[size];
        }
    };

    /************************************
     *
     * Utilities
     *
     ************************************/
    private static final String getRawDNGDataPath(String originalMediaPath) {
        // String.replace changes every ".jpg" in the path and is case-sensitive: "/DCIM/IMG_1.jpg"
        // becomes "/DCIM/IMG_1.dng", while ".JPG" is left as it is.
        return originalMediaPath == null ? null : originalMediaPath.replace(".jpg", ".dng");
    }

    /**
     * Looks up the DNG twin of a raw shot in the media store by its exact data path and builds a
     * bare file item from the row's id and size. Returns null for items that are not raw shots,
     * when no row matches, and when the query fails.
     */
    public GalleryMedia getRawDNGMedia(Context ctx) {
        GalleryMedia dngMedia = null;
        final boolean isRawShot = isRawShot();
        if (isRawShot) {
            final String rawDngPath = getRawDNGDataPath(getDataPath());
            Cursor cursor = null;
            try {
                // query DNG file from MM db
                final String[] projection = {Files.FileColumns._ID, Files.FileColumns.SIZE};
                final String selection = Files.FileColumns.DATA + " = ?";
                final String[] selectionArgs = new String[]
                        {rawDngPath};

                ContentResolver builtinResolver = ctx.getContentResolver();
                cursor = builtinResolver.query(MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI, projection, selection,
                        selectionArgs,
                        null);
                if (null != cursor) {
                    // Only the first matching row is used.
                    if (cursor.moveToNext()) {
                        final long dngID = cursor.getLong(0);
                        final long sizeBytes = cursor.getLong(1);
                        dngMedia = new GalleryMedia();
                        dngMedia.setAsFile();
                        dngMedia.setId(dngID);
                        dngMedia.setSize(sizeBytes);
                        dngMedia.setDataPath(rawDngPath);
                    }
                } else
                    Log.d2("GalleryMedia", "[getRawDNGMedia] cursor NG. selection = ", selection, ", selectionArgs = ", selectionArgs);
            } catch (Exception ex) {
                Log.d2("GalleryMedia", "[getRawDNGMedia] Failed to load DNG, path = ", rawDngPath, ", ex: ", ex);
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        } else {
            Log.d2("GalleryMedia", "[getRawDNGMedia] not rawshot. OriginalMediaPath = ", getDataPath(), ", isRawShot = ", isRawShot);
        }
        return dngMedia;
    }

    /**
     * Long.MIN_VALUE marks that no list id has been assigned; the accessors are package-private,
     * so only code in this package can set or read it.
     */
    private long mListId = Long.MIN_VALUE;
    void setListId(long listId){
        mListId = listId;
    }
    long getListId(){
        return mListId;
    }
}
