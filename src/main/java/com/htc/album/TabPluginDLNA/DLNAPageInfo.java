/*
 * Holds the placeholder entry for a page boundary in a DLNA browse list: a direction and three
 * item indices from which a caller learns where the next browse starts and where it stops. The
 * IMediaDataDLNA methods report an item with no image, name, size or dimensions, and its
 * GalleryMedia wrapper likewise has no URI. Only the direction and the three indices cross a
 * Parcel; the intermediate flag, text and background are not carried.
 */
package com.htc.album.TabPluginDLNA;

import android.net.Uri;
import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.htc.opensense2.album.sunny.IMediaDataDLNA;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.InputStream;

public class DLNAPageInfo implements Parcelable, IMediaDataDLNA {

    /**
     * Read by getBrowseBound: 1 selects the top index, -1 selects the bottom index, and any other
     * value gives a bound of 0.
     */
    private int mDirection;
    private long mIndexTop;
    private long mIndexMid;
    private long mIndexBot;

    /**
     * Set and read only through setIntermediate and getIntermediate, and never written to a
     * Parcel.
     */
    private boolean mIsIntermediate;
    private String mText;
    private int mBgIcon;

    private GalleryMediaDLNAPageInfo mWrapPageInfo;

    public DLNAPageInfo() {
        mDirection = 0;
        mIndexTop = 0;
        mIndexMid = 0;
        mIndexBot = 0;

        mIsIntermediate = false;
        mText = null;
        mBgIcon = 0;
        mWrapPageInfo = null;
    }

    /**
     * Fields absent from the parcel stay at Java defaults, the same values the no-argument
     * constructor sets.
     */
    protected DLNAPageInfo(Parcel in) {
        readFromParcel(in);
    }

    public void setIntermediate(boolean bIsIntermediate) {
        mIsIntermediate = bIsIntermediate;
    }

    public boolean getIntermediate() {
        return mIsIntermediate;
    }

    public void setDirection(int nDirection) {
        mDirection = nDirection;
    }

    public int getDirection() {
        return mDirection;
    }

    public void setTopIndex(long lIndex) {
        mIndexTop = lIndex;
    }

    public long getTopIndex() {
        return mIndexTop;
    }

    public void setMidIndex(long lIndex) {
        mIndexMid = lIndex;
    }

    public long getMidIndex() {
        return mIndexMid;
    }

    public void setBottomIndex(long lIndex) {
        mIndexBot = lIndex;
    }

    public long getBottomIndex() {
        return mIndexBot;
    }

    /**
     * The browse always starts from the middle index, whichever direction is set.
     */
    public long getBrowseStart() {
        return mIndexMid;
    }

    /**
     * Example: with top 10, mid 25 and bottom 40, direction 1 gives 10, direction -1 gives 40, and
     * direction 0 gives 0.
     */
    public long getBrowseBound() {
        long lBound = 0;
        if (1 == mDirection) {
            lBound = mIndexTop;
        }
        else if (-1 == mDirection) {
            lBound = mIndexBot;
        }

        return lBound;
    }

    /**
     * Read order must match writeToParcel: the int direction, then top, middle and bottom as
     * longs.
     */
    public void readFromParcel(Parcel in) {
        mDirection = in.readInt();
        mIndexTop = in.readLong();
        mIndexMid = in.readLong();
        mIndexBot = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mDirection);
        out.writeLong(mIndexTop);
        out.writeLong(mIndexMid);
        out.writeLong(mIndexBot);
    }

    public static final Parcelable.Creator<DLNAPageInfo> CREATOR = new Parcelable.Creator<DLNAPageInfo>() {
        @Override
        public DLNAPageInfo createFromParcel(Parcel in) {
            return new DLNAPageInfo(in);
        }

        @Override
        public DLNAPageInfo[] newArray(int size) {
            return new DLNAPageInfo[size];
        }
    };

    @Override
    public int getMediaQuality() {
        return 0;
    }

    public void setCenterText(String szText) {
        mText = szText;
    }

    public void setBackground(int bgIcon) {
        mBgIcon = bgIcon;
    }

    @Override
    public String getDisplayImageIdentifier() {
        return null;
    }

    @Override
    public int getDecoderType() {
        return 0;
    }

    @Override
    public int getDegreesRotated() {
        return 0;
    }

    /**
     * Content type -1, unlike the 0 that DLNAMediumInfo reports.
     */
    @Override
    public int getContentType() {
        return -1;
    }

    @Override
    public String getDisplayImageFilePath() {
        return null;
    }

    @Override
    public ParcelFileDescriptor getDisplayImageParcelFileDescriptor() {
        return null;
    }

    @Override
    public InputStream getDisplayImageInputStream() {
        return null;
    }

    @Override
    public String getDisplayImageUri() {
        return null;
    }

    @Override
    public boolean alreadyHasDisplayImageDimension() {
        return false;
    }

    /**
     * Ignores the values, so alreadyHasDisplayImageDimension stays false and both sizes stay 0.
     */
    @Override
    public void setDisplayImageDimension(int width, int height) {
    }

    @Override
    public int getDisplayImageWidth() {
        return 0;
    }

    @Override
    public int getDisplayImageHeight() {
        return 0;
    }

    @Override
    public boolean isDrm() {
        return false;
    }

    @Override
    public boolean isVideo() {
        return false;
    }

    @Override
    public boolean isGifPlayable() {
        return false;
    }

    @Override
    public boolean isCorrupted() {
        return false;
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
        return null;
    }

    @Override
    public boolean isZoe() {
        return false;
    }

    /**
     * Creates the wrapper on the first call and returns that same instance afterwards.
     */
    public GalleryMediaDLNAPageInfo getGalleryMedia() {
        if (null == mWrapPageInfo) {
            mWrapPageInfo = new GalleryMediaDLNAPageInfo(this);
        }

        return mWrapPageInfo;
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
     * GalleryMedia for a page entry: decoder type 3 like the medium wrapper, but with a null
     * display URI.
     */
    public static class GalleryMediaDLNAPageInfo extends GalleryMedia {

        private DLNAPageInfo mPageInfo;

        public GalleryMediaDLNAPageInfo(DLNAPageInfo pageInfo) {
            mPageInfo = pageInfo;
        }

        @Override
        public int getDecoderType() {
            return 3;
        }

        @Override
        public String getDisplayImageUri() {
            return null;
        }

    }
}
