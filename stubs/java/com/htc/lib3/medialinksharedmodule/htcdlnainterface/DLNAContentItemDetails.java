// Stand-in for the HTC DLNA middle layer's item details: read from the media file that the
// HtcDLNAServiceManager stand-in serves or shows on a renderer (bounds decode for photos,
// MediaMetadataRetriever for videos). Unknown fields stay null or 0.
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.text.format.DateFormat;

import java.io.File;

public class DLNAContentItemDetails {
    private final String mPath;
    private final String mFileName;
    private final String mType;
    private final String mNameDMS;
    private final String mThumbnailPath;
    private final String mDate;
    private final long mSize;
    private String mResolution;
    private String mTitle;
    private String mArtist;
    private String mAlbum;
    private String mGenre;
    private String mComposer;
    private String mDiscNumber;
    private String mTrackNumber;
    private long mDuration;
    private long mFps;
    private long mBitRate;

    public DLNAContentItemDetails(File file, String mimeType, String nameDMS, String thumbnailPath) {
        mPath = file.getAbsolutePath();
        mFileName = file.getName();
        mType = mimeType;
        mNameDMS = nameDMS;
        mThumbnailPath = thumbnailPath;
        mSize = file.length();
        mDate = DateFormat.format("yyyy-MM-dd HH:mm:ss", file.lastModified()).toString();
        int dot = mFileName.lastIndexOf('.');
        mTitle = dot > 0 ? mFileName.substring(0, dot) : mFileName;
        if (mimeType.startsWith("image/")) {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(mPath, opts);
            if (opts.outWidth > 0 && opts.outHeight > 0) mResolution = opts.outWidth + "x" + opts.outHeight;
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mPath);
            mDuration = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
            mBitRate = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE));
            mFps = number(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CAPTURE_FRAMERATE));
            String w = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String h = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            if (w != null && h != null) mResolution = w + "x" + h;
            String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
            if (title != null) mTitle = title;
            mArtist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            mAlbum = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            mGenre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            mComposer = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_COMPOSER);
            mDiscNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER);
            mTrackNumber = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER);
        } catch (RuntimeException e) {
            // not a readable video: only the file facts are known
        } finally {
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }

    private static long number(String value) {
        try {
            return value == null ? 0 : (long) Double.parseDouble(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public long getContentDuration() { return mDuration; }
    public String getContentPath() { return mPath; }
    public String getContentDate() { return mDate; }
    public long getContentSize() { return mSize; }
    public String getContentResolution() { return mResolution; }
    public String getContentType() { return mType; }
    public String getContentStatus() { return null; } // the stand-in server keeps no item status
    public long getContentFps() { return mFps; }
    public long getContentBitRate() { return mBitRate; }
    public String getContentTitle() { return mTitle; }
    public String getContentArtist() { return mArtist; }
    public String getContentAlbum() { return mAlbum; }
    public String getContentGenre() { return mGenre; }
    public String getContentComposer() { return mComposer; }
    public String getContentDiscNumber() { return mDiscNumber; }
    public String getContentTrackNumber() { return mTrackNumber; }
    public String getFileName() { return mFileName; }
    public String getNameDMS() { return mNameDMS; }
    public String getThumbnailPath() { return mThumbnailPath; }
}
