/*
 * Describes a collection of Zoe media whose item list is fetched from ImageManager. Two flags
 * choose between a photo, video or combined list, and the cover file path is passed along in the
 * request bundle. The cover path is carried through clone, preferences and the parcel. The
 * photo-only, video-only and v2 flags are carried through clone and the parcel but not through
 * preferences. Parcel reads and writes must keep the same field order.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.ImageManager;

public class ZoeCollection extends AlbumCollection {
    /**
     * Used by the Android parcel mechanism to rebuild collections written by writeToParcel.
     */
    public static final Parcelable.Creator<ZoeCollection> CREATOR = new Parcelable.Creator<ZoeCollection>() {
        public ZoeCollection createFromParcel(Parcel in) {
            return new ZoeCollection(in);
        }

        public ZoeCollection[] newArray(int size) {
            return new ZoeCollection[size];
        }
    };

    private String mCoverPath = null;
    private boolean mZoePhotoOnly = false;
    private boolean mZoeVideoOnly = false;
    private boolean mIsZoeV2 = false;
    /**
     * Passed as the sort argument to every ImageManager list call in makeList.
     */
    protected int mSortOrder = 1;

    protected ZoeCollection() {
    }

    public ZoeCollection(Context context,String coverPath) {
        // The id and name arguments receive the same string, and the third argument is empty.
        super(context,"com.htc.HTCAlbum.ZOE", "com.htc.HTCAlbum.ZOE", "");
        mCoverPath =coverPath;
    }

    /**
     * Skips the context-based setup, so every field comes from the parcel.
     */
    protected ZoeCollection(Parcel in) {
        readFromParcel(in);
    }

    public void setZoePhotoOnly(boolean zoePhotoOnly) {
        this.mZoePhotoOnly = zoePhotoOnly;
    }

    public void setZoeVideoOnly(boolean zoeVideoOnly) {
        this.mZoeVideoOnly = zoeVideoOnly;
    }

    public void setIsZoeV2(boolean isZoeV2) {
        this.mIsZoeV2 = isZoeV2;
    }

    public boolean getIsZoeV2() {
        return mIsZoeV2;
    }
    @Override
    protected void setProperties(Context context, String givenName) {        
        this.mDisplayName = givenName;
        // Both masks get the same value, so the collection claims to contain every type it
        // supports.
        mSupportedMediaTypes = 1023;
        mContainsMediaTypes = 1023;
    }

    @Override
    protected ImageManager.IImageList makeList(Context context, CollectionManager<? extends AlbumCollection> manager, Bundle bundle) {
        // A null bundle is replaced so the cover path can always be attached; a bundle passed in
        // by the caller is modified in place.
        if (bundle == null) {
        	bundle = new Bundle();
        }
        
        bundle.putString("key_Zoe_CoverFilePath", mCoverPath);
        // Photo-only with video-only false picks the photo list, and video-only with photo-only
        // false picks the video list. With both flags set or neither set, the combined list is
        // used.
        return (mZoePhotoOnly && !mZoeVideoOnly) ? ImageManager.instance().getZoePhotoList(context, mSortOrder, mId, bundle) : (mZoeVideoOnly && !mZoePhotoOnly) ? ImageManager.instance().getZoeVideoList(context, mSortOrder, mId, bundle) : ImageManager.instance().zoeMediaList(context,mSortOrder,mId, bundle);        
    }

    @Override
    public void clone(GalleryCollection collection) {
        
        super.clone(collection);
        // Subclass fields are copied only from another ZoeCollection, and mSortOrder is left as it
        // is.
        if (collection instanceof ZoeCollection) {
            ZoeCollection bsC = (ZoeCollection)collection;
            mCoverPath =bsC.mCoverPath;
            mIsZoeV2 = bsC.mIsZoeV2;
            mZoePhotoOnly = bsC.mZoePhotoOnly;
            mZoeVideoOnly = bsC.mZoeVideoOnly;
        }
    }

    @Override
    public boolean isReady(){
        return true;
    }

    @Override
    protected void onSaveToPerference(SharedPreferences.Editor editor) {
        super.onSaveToPerference(editor);
        // Only the cover path is persisted; the three flags are neither saved nor loaded here.
        editor.putString("key_Zoe_CoverFilePath", mCoverPath);
    }

    @Override
    protected void onLoadFromPreference(SharedPreferences pref) {
        super.onLoadFromPreference(pref);
        // A missing entry yields null, which is the same as having no cover path.
        mCoverPath = pref.getString("key_Zoe_CoverFilePath", null);
    }

    @Override
    public void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        mCoverPath = in.readString();
        // Each flag was written as 1 or 0, and any nonzero int reads as true.
        mZoePhotoOnly = in.readInt() != 0;
        mZoeVideoOnly = in.readInt() != 0;
        mIsZoeV2 = in.readInt() != 0;
    }

    /**
     * After the superclass fields, mCoverPath and the photo-only, video-only and v2 flags are
     * written. readFromParcel must read in the same order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeString(mCoverPath);
        out.writeInt(mZoePhotoOnly ? 1 : 0);
        out.writeInt(mZoeVideoOnly ? 1 : 0);
        out.writeInt(mIsZoeV2 ? 1 : 0);
    }
}
