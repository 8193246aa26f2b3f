/*
 * Describes one media item from a DLNA server for the album views, supplying display data through
 * the interface methods and through a GalleryMedia wrapper that is created on first use. The image
 * bytes come from an ImageProvider that callers attach with setReferenceImageProvider.
 * getDisplayImageParcelFileDescriptor reads that provider's cache and records whether the
 * full-size file was found. isCorrupted and setIsCorrupt consult that record when the media
 * quality is 1. Only the index, ID, name, URIs and type cross a Parcel, so every other field
 * starts at its default on the receiving side.
 */
package com.htc.album.TabPluginDLNA;

import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.sunny.IMediaDataDLNA;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.InputStream;

public class DLNAMediumInfo implements Parcelable, IMediaDataDLNA, Comparable<DLNAMediumInfo> {

    private static final String LOG_TAG = DLNAMediumInfo.class.getName();

    public int mIndex;
    public long mIndexID;

    public String mID;
    public String mName;
    public String mUriThumb;
    public String mUri;
    public String mType;

    /**
     * Read through isCorrupted, which hides this flag while a quality-1 item has no full-size file
     * cached.
     */
    public boolean mIsCorrupt;

    /**
     * When true, getDisplayImageParcelFileDescriptor uses only the thumbnail URI and never looks
     * at mUri.
     */
    public boolean mIsThumbOnly;
    private int mQuality;

    private int mItemWidth;
    private int mItemHeight;
    /**
     * Set by each call to getDisplayImageParcelFileDescriptor that is not in thumbnail-only mode.
     * It is true only when the full-size file at mUri was found in the provider cache.
     */
    private boolean mIsHQFileReady;

    /**
     * Created by the first getGalleryMedia call and reused afterwards.
     */
    private GalleryMediaDLNAMediumInfo mWrapMediumInfo;

    public ImageProvider mImageProvider;

    public DLNAMediumInfo() {
        mIndex = 0;
        mIndexID = 0;

        mID = null;
        mName = null;
        mUriThumb = null;
        mUri = null;
        mType = null;

        mImageProvider = null;

        mIsCorrupt = false;
        mIsThumbOnly = false;
        mQuality = 0;

        mItemWidth = 0;
        mItemHeight = 0;

        mIsHQFileReady = false;

        mWrapMediumInfo = null;
    }

    /**
     * Fields not read from the parcel keep Java defaults (0, false, null), the same values the
     * no-argument constructor sets.
     */
    protected DLNAMediumInfo(Parcel in) {
        readFromParcel(in);
    }

    @Override
    public int compareTo(DLNAMediumInfo obj) {
        // The parameter type already guarantees instanceof for any non-null argument, so only a
        // null argument takes this branch, and it compares as equal.
        if (!(obj instanceof DLNAMediumInfo)) {
            return 0;
        }
        // A missing name sorts before any present name.
        if (null == mName || null == obj.mName) {
            return (null == mName) ? ((null == obj.mName) ? 0 : -1) : 1;
        }
        // Case-insensitive, so "beach" sorts before "Canyon" even though plain String order puts
        // uppercase 'C' before 'b'.
        return mName.compareToIgnoreCase(obj.mName);
    }

    /**
     * Read order must match writeToParcel exactly: an int, a long, then five strings.
     */
    public void readFromParcel(Parcel in) {
        mIndex = in.readInt();
        mIndexID = in.readLong();
        mID = in.readString();
        mName = in.readString();
        mUriThumb = in.readString();
        mUri = in.readString();
        mType = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mIndex);
        out.writeLong(mIndexID);
        out.writeString(mID);
        out.writeString(mName);
        out.writeString(mUriThumb);
        out.writeString(mUri);
        out.writeString(mType);
    }

    public static final Parcelable.Creator<DLNAMediumInfo> CREATOR = new Parcelable.Creator<DLNAMediumInfo>() {
        @Override
        public DLNAMediumInfo createFromParcel(Parcel in) {
            return new DLNAMediumInfo(in);
        }

        @Override
        public DLNAMediumInfo[] newArray(int size) {
            return new DLNAMediumInfo[size];
        }
    };

    /**
     * A request to mark a quality-1 item corrupt is ignored until its full-size file has been
     * found; any other request is stored. Example: with quality 1 and no HQ file, true leaves the
     * flag unchanged, while false is stored.
     */
    public void setIsCorrupt(boolean bIsCorrupt) {
        if ((1 != getMediaQuality())
                || !bIsCorrupt || mIsHQFileReady) {
            mIsCorrupt = bIsCorrupt;
        }
    }

    public void setReferenceImageProvider(ImageProvider imageProvider) {
        mImageProvider = imageProvider;
    }

    public void setThumbnailOnly(boolean bThumbnailOnly) {
        mIsThumbOnly = bThumbnailOnly;
    }

    public String getThumbnailPath() {
        return mUriThumb;
    }

    /*
     * Implement: IMediaDataDLNA
     */
    @Override
    public String getDisplayImageIdentifier() {
        return mID;
    }

    @Override
    public int getDecoderType() {
        return 1;
    }

    @Override
    public String getDisplayImageFilePath() {
        // Returns mID, the same value as getDisplayImageIdentifier.
        return mID;
    }

    @Override
    public ParcelFileDescriptor getDisplayImageParcelFileDescriptor() {
        // Stays null when no provider is attached or no cached file is found.
        ParcelFileDescriptor parcelFileDescriptor = null;
        if (null != mImageProvider) {
            AssetFileDescriptor afd = null;
            // Thumbnail-only mode needs mUriThumb, and a missing URI or a cache miss returns null
            // without trying mUri.
            if (mIsThumbOnly) {
                if (null == mUriThumb) {
                    if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG)
                        Log.w(LOG_TAG, "[HTCAlbum][DLNAMediumInfo][getDisplayImageParcelFileDescriptor]: " + mIndex
                                + " : urithumb null");
                    return parcelFileDescriptor;
                }
                if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG)
                    Log.d(LOG_TAG,
                            "[HTCAlbum][DLNAMediumInfo][getMediaParcelFileDescriptor]: thumb: " + mIndex);
                afd = mImageProvider.getCachedFile(mUriThumb);
                if (null == afd) {
                    if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG)
                        Log.w(LOG_TAG, "[HTCAlbum][DLNAMediumInfo][getDisplayImageParcelFileDescriptor]: " + mIndex
                                + " : afd null, " + mUriThumb);
                    return parcelFileDescriptor;
                }
            } else {
                // Reset before the lookup so a result from an earlier call cannot survive a cache
                // miss on this call.
                mIsHQFileReady = false;
                if (null != mUri) {
                    afd = mImageProvider.getCachedFile(mUri);

                    if (null == afd) {
                        if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG)
                            Log.d(LOG_TAG, "[HTCAlbum][DLNAMediumInfo][getDisplayImageParcelFileDescriptor]: full: " + mIndex
                                    + ", " + mUri);
                    } else {
                        mIsHQFileReady = true;
                    }
                }

                // Falls back to the thumbnail when mUri is null or its file is not cached, and
                // mIsHQFileReady stays false in that case.
                if (null == afd && null != mUriThumb) {
                    afd = mImageProvider.getCachedFile(mUriThumb);
                    if (null == afd) {
                        if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG)
                            Log.d(LOG_TAG, "[HTCAlbum][DLNAMediumInfo][getDisplayImageParcelFileDescriptor]: thumb: " + mIndex
                                    + ", " + mUriThumb);
                    }
                }
            }

            if (null != afd) {
                // Only the descriptor inside the AssetFileDescriptor is returned; its start offset
                // and length are not passed on.
                parcelFileDescriptor = afd.getParcelFileDescriptor();
            }
        }
        return parcelFileDescriptor;
    }

    @Override
    public InputStream getDisplayImageInputStream() {
        return null;
    }

    @Override
    public String getDisplayImageUri() {
        if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG)
            Log.d(LOG_TAG, "[HTCAlbum][DLNAMediumInfo][getDisplayImageUri]: " + mIndex);
        return null;
    }

    public void setDispalyImageWidth(int nWidth) {
        mItemWidth = nWidth;
    }

    @Override
    public int getDisplayImageWidth() {
        return mItemWidth;
    }

    public void setDisplayImageHeight(int nHeight) {
        mItemHeight = nHeight;
    }

    @Override
    public int getDisplayImageHeight() {
        return mItemHeight;
    }

    @Override
    public boolean alreadyHasDisplayImageDimension() {
        // Both values must be non-zero, so a width set while the height is still 0 counts as
        // having no dimension.
        return (0 != mItemWidth && 0 != mItemHeight);
    }

    @Override
    public void setDisplayImageDimension(int width, int height) {
        mItemWidth = width;
        mItemHeight = height;
    }

    @Override
    public int getDegreesRotated() {
        return 0;
    }

    @Override
    public int getContentType() {
        return 0;
    }

    @Override
    public boolean isDrm() {
        return false;
    }

    @Override
    public boolean isVideo() {
        // Video is decided only by mType equalling the string "4"; null or any other value means
        // not video.
        return "4".equals(mType);
    }

    @Override
    public boolean isGifPlayable() {
        return false;
    }

    @Override
    public boolean isCorrupted() {
        // A quality-1 item reports not corrupted until its full-size file has been found, whatever
        // mIsCorrupt holds.
        if ((1 == getMediaQuality()) && !mIsHQFileReady) {
            return false;
        }
        return mIsCorrupt;
    }

    @Override
    public long getSize() {
        return 0;

    }

    @Override
    public long getDateModified() {
        return 0;
    }

    @Override
    public long getDateTaken() {
        return 0;
    }

    @Override
    public String getMediaMimeType() {
        return null;
    }

    @Override
    public String getDisplayName() {
        return mName;
    }

    public void setMediaQuality(int nQuality) {
        mQuality = nQuality;
    }

    @Override
    public int getMediaQuality() {
        return mQuality;
    }

    @Override
    public boolean isZoe() {
        return false;
    }

    /**
     * Returns the same wrapper instance on every call. The wrapper holds a reference back to this
     * object, so later field changes show through it.
     */
    public GalleryMedia getGalleryMedia() {
        if (null == mWrapMediumInfo) {
            mWrapMediumInfo = new GalleryMediaDLNAMediumInfo(this);
        }

        return mWrapMediumInfo;
    }

    @Override
    public boolean isPanoramaPlus() {
        return false;
    }

    @Override
    public boolean is3DMacro() {
        return false;

    }

    @Override
    public boolean isCloud() {
        return false;
    }

    @Override
    public Uri getCacheThumbnailUri() {
        return null;
    }

    @Override
    public boolean isTokenExpired() {
        return false;
    }

    @Override
    public Uri getThumbnailUri() {
        return null;
    }

    /**
     * GalleryMedia view over a DLNAMediumInfo that reports decoder type 3 and a URI built from the
     * thumbnail, rather than the outer item's own values.
     */
    public static class GalleryMediaDLNAMediumInfo extends GalleryMedia {

        private DLNAMediumInfo mMedium;
        private String mDataPath;

        public GalleryMediaDLNAMediumInfo(DLNAMediumInfo medium) {
            mMedium = medium;
            mDataPath = null;
        }

        @Override
        public int getDecoderType() {
            return 3;
        }

        @Override
        public String getDisplayImageUri() {
            String szThumb = null;
            if (null != mMedium && null != mMedium.mUriThumb) {
                Uri uri = Uri.parse(mMedium.mUriThumb);

                if (null == uri.getScheme()) {
                    uri = Uri.parse("content://dlna");
                    uri = Uri.withAppendedPath(uri, mMedium.mUriThumb);
                }
                szThumb = uri.toString();
            }

            return szThumb;
        }

        @Override
        public boolean isVideo() {
            // Always false here, even when the outer item's mType marks it as video.
            return false;
        }

        @Override
        public boolean isGifPlayable() {
            return false;
        }

        @Override
        public String getDisplayName() {
            // Returns null when the wrapper was built with a null medium.
            return (null == mMedium) ? null : mMedium.getDisplayName();
        }
    }
}
