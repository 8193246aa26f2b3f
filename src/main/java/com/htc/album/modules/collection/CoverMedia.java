/*
 * Represents a gallery collection's cover image as a GalleryMedia that can be flattened to a
 * Parcel or to a header-capped string list and restored again. Both formats carry the same twelve
 * fields in the same order, so a field added to one writer must be added to its matching reader at
 * the same position. The owning collection is not serialized; when it is attached, it supplies the
 * display name and the Context used to read DRM image bytes.
 */
package com.htc.album.modules.collection;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Comparator;

public class CoverMedia extends GalleryMedia implements Parcelable {
    
    /**
     * Rebuilds covers through the Parcel constructor, which leaves mCollection null.
     */
    public final static Parcelable.Creator<CoverMedia> CREATOR = new Creator<CoverMedia>() {

        @Override
        public CoverMedia createFromParcel(Parcel source) {
            return new CoverMedia(source);
        }

        @Override
        public CoverMedia[] newArray(int size) {
            return new CoverMedia[size];
        }
    };

    protected CoverMedia(Parcel in) {
        this.readFromParcel(in);
    }

    public CoverMedia(GalleryCollection collection) {
        mCollection = collection;
    }

    /**
     * Copies the media fields from another cover through the superclass while attaching this copy
     * to the given, possibly different, collection.
     */
    public CoverMedia(GalleryCollection collection, CoverMedia coverMedia) {
        super(coverMedia);
        mCollection = collection;
    }

    public CoverMedia(GalleryCollection collection, MediaObject coverImage) {
        super(coverImage);
        mCollection = collection;
    }

    public GalleryCollection getCollection() {
        return mCollection;
    }

    @Override
    public String getDisplayName() {
        // Shows the collection's name rather than the media's own name whenever a collection is
        // attached.
        return (mCollection != null) ? mCollection.getDisplayName() : super.getDisplayName();
    }

    @Override
    public String toFormatedString() {
        // The order of these entries defines the string format, and readFrom reads them back by
        // the same indexes; null path, MIME type, thumbnail URL or content id values are passed to
        // capAllHeader as they stand.
        ArrayList<String> data = new ArrayList<String>();
        data.add(mDataPath);
        data.add(mMimeType);
        data.add(String.valueOf(mDateTime));
        data.add(String.valueOf(mDegree));
        data.add(String.valueOf(mMediaType));
        data.add(String.valueOf(mSize));
        data.add(String.valueOf(mId));
        data.add(String.valueOf(mFavoriteValue));
        data.add(String.valueOf(mHtcType));
        data.add(String.valueOf(mServiceType));
        data.add(mThumbnailUrl);
        data.add(mContentId);

        return capAllHeader(data);
    }

    @Override
    public void readFrom(boolean isVersionChange, int newVer, int oldVer,
            String input) throws Exception {
        // A null result leaves every field unchanged; the version arguments are not consulted
        // here.
        ArrayList<String> data = removeAllHeader(input);
        if (data == null) {
            return;
        }

        // Starts at -1 so the pre-increments read indexes 0 through 11; a list with fewer than
        // twelve entries, or a non-numeric entry where a number is parsed, makes get or parse
        // throw out of readFrom.
        int i = -1;

        mDataPath =  data.get(++i);
        mMimeType =  data.get(++i);
        mDateTime =  Long.parseLong(data.get(++i));
        mDegree  =   Integer.parseInt(data.get(++i));
        mMediaType = Integer.parseInt(data.get(++i));
        mSize = Long.parseLong(data.get(++i));
        mId   = Long.parseLong(data.get(++i));
        mFavoriteValue = Integer.parseInt(data.get(++i));
        mHtcType = Integer.parseInt(data.get(++i));
        mServiceType = Integer.parseInt(data.get(++i));
        mThumbnailUrl = data.get(++i);
        mContentId = data.get(++i);
    }

    @Override
    public void readFromParcel(Parcel in) {
        // Reads in exactly the order writeToParcel writes, since any mismatch would shift every
        // later field.
        mDataPath = in.readString();
        mMimeType  = in.readString();
        mDateTime  = in.readLong();
        mDegree    = in.readInt();
        mMediaType = in.readInt();
        mSize      = in.readLong();
        mId        = in.readLong();
        mFavoriteValue = in.readInt();
        mHtcType = in.readInt();
        mServiceType = in.readInt();
        mThumbnailUrl = in.readString();
        mContentId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int arg1) {
        out.writeString(mDataPath);
        out.writeString(mMimeType);
        out.writeLong(mDateTime);
        out.writeInt(mDegree);
        out.writeInt(mMediaType);
        out.writeLong(mSize);
        out.writeLong(mId);
        out.writeInt(mFavoriteValue);
        out.writeInt(mHtcType);
        out.writeInt(mServiceType);
        out.writeString(mThumbnailUrl);
        out.writeString(mContentId);
    }

    /**
     * Set only by the constructors that take a collection, so it is null for covers restored from
     * a Parcel.
     */
    GalleryCollection mCollection = null;

    @Override
    public InputStream getDisplayImageInputStream() {

        InputStream is = null;
        // A parcel-created cover has no collection
        Context context = (mCollection != null) ? mCollection.getContext() : null;

        // A stream is produced only when a context exists and the media is a non-video DRM item;
        // all other cases, including plain images, return null.
        if(context == null) {
            Log.e("CoverMedia", "[getDisplayImageInputStream] Null context when get input stream");
        }
        else if(true == isVideo()) {
            Log.w("CoverMedia", "[getDisplayImageInputStream] Drm video should use getDisplayImageUri to decode");
        }
        else if(true == isDrm()) {
            try {
                // Loads the whole decrypted image into memory and wraps it; a null byte array or
                // any exception yields a null stream.
                byte[] data = DrmManager.getDrmImageContent(context, null, getDataPath());
                is = (data != null) ? (new ByteArrayInputStream(data)) : null;
            }
            catch(Exception ex) {
                Log.e("CoverMedia", "[getDisplayImageInputStream] error when decoed drm file", ex);
            }

        }

        return is;
    }
    
    private static ComparatorByTimeDesc mComparator = null;
    
    private static class ComparatorByTimeDesc implements Comparator<CoverMedia> {

        @Override
        public int compare(CoverMedia sit, CoverMedia dst) {
            return CoverMedia.compare(sit, dst);
        }
    }
    
    /**
     * Delegates the ordering to ImageManager.compareImage with the fixed argument 2.
     */
    public static int compare(CoverMedia sit, CoverMedia dst) {
        return ImageManager.compareImage(sit, dst, 2);
    }
}
