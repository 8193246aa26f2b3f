/*
 * Models one album collection: its identity, display fields and cover, which can be set directly,
 * restored from a Parcel, from preferences or from formatted text, or copied from a media-manager
 * Collection through bindData. Loading runs doLoadData, then makeList, then either
 * partialUpdateList (a PartialUpdateListener that is reused and publishes batches) or expandList
 * (a new BlockingExpandListener that collects everything). Both listeners start an asynchronous
 * expand tagged with a task id and block the caller in waitForResult until unlock or a 30 second
 * timeout. Results go into mTempImageList through updateTempList and become mImageList only when
 * checkCommitChange runs. The delete methods remove media and record them with the partial
 * listener, so later merges drop them.
 */
package com.htc.album.modules.collection;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.ObjectWriter.SimpleObjectFormatter;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.ImageManager.IImageList;
import com.htc.opensense2.album.util.MediaList;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Two sets of fields are serialised. Parcel and formatted text each carry their own subset, and
 * compareTo orders collections by display name without regard to case.
 */
public class GalleryCollection extends SimpleObjectFormatter implements Parcelable, ICollection, Comparable<GalleryCollection> {

    /**
     * Read and cleared by makeList. When true, the next load forces a collection update and the
     * flag drops back to false, so one request triggers one forced update.
     */
    private boolean mForceReload = false;
	/**
	 * -1 until a constructor, bindData, parcel, preferences or readFrom sets it. isVirtual, isTag
	 * and isAlbumsFolder compare it with 2, 4, 5 and 0.
	 */
	protected int mSourceType = -1;

    protected String mId = null;
    protected String mType = null;
    protected String mDisplayName = null;
    protected String mDateDisplayName = null;
    protected int mLevel = 7;
    protected int mPhotoCnt = 0;
    /**
     * bindData also tests for 785: it copies the bound collection's media type only while this
     * field still holds 785.
     */
    protected int mSupportedMediaTypes = 785;
    protected int mSupportedServiceTypes = 31; // by default show all collections
    /**
     * Filled only by bindData, and only when the bound collection has a cover.
     */
    protected int mContainsMediaTypes = 0;
    protected String mFilter = null;
    protected String mCustomWhere = null;
    /**
     * The committed list that getters such as getPhotoCount, getCoverGalleryMedia and
     * getMediaObjectList read. Only checkCommitChange and release replace it.
     */
    protected ImageManager.IImageList mImageList = null;
    protected boolean mIsVisible = true;
    protected CoverMedia mCoverMedia = null;

    /**
     * Rebuilt by bindData only when the bound collection returns a non-empty cover list. Otherwise
     * the previous value stays.
     */
    protected CoverMediaList mCoverList = null;
    /**
     * Holds the previously committed list while caching is enabled. Access is guarded by
     * mLockCache.
     */
    private ImageManager.IImageList mImageListCache;
    /**
     * The pending list from the latest load. It waits here until checkCommitChange moves it into
     * mImageList. Access is guarded by mLockCommit.
     */
    private ImageManager.IImageList mTempImageList;
    /**
     * Read and written under mLockCache, except in clone, which copies it directly.
     */
    private boolean mEnableImageListCache;
    private final Object mLockCache = new Object();

    protected int mSortOrder = ImageManager.SORT_DEFAULT_ORDER;

    protected Collection mDataCollection = null;
    /**
     * Refreshed after every makeList and lazily by getExportedBundle(CollectionManager).
     */
    protected Bundle mExportedBundle = null;

    /**
     * Neither the Parcel nor the formatted text carries it, so an instance built from a Parcel has
     * a null context.
     */
    protected transient Context mContext;

    /**
     * Set by updateTempList and cleared by checkCommitChange and release. It tells
     * checkCommitChange whether mTempImageList holds something to commit.
     */
    private boolean mIsNeedCommitChange = false;
    private final Object mLockCommit = new Object();

    /**
     * Kept so release can wake a thread blocked inside the last expandList.
     */
    BlockingExpandListener mBlockingExpandListener = null;
    OnImageListUpdateListener mOnImageListUpdateListener = null;

    /**
     * Callback for newly published lists. The state passed is 10001 for a partial batch and 10002
     * when the list is complete or final.
     */
    public interface OnImageListUpdateListener {
        public void OnListUpdated(int state);
    }

    public GalleryCollection() {
    }

    public GalleryCollection(Context context) {
        mContext = context;
    }

    /**
     * setProperties runs last, so it decides mDisplayName and replaces the default media types
     * with 1023 (an override in a subclass may do otherwise).
     */
    public GalleryCollection(Context context, int sourceType, String type, String id,
            String displayName) {
        mContext = context;
        mSourceType = sourceType;
        mType = type;
        mId = id;
        setProperties(context, displayName);
    }

    public GalleryCollection(Context context, String type, String id,
            String displayName) {
        // Uses source type 0, the type that isAlbumsFolder reports as an albums folder.
        this(context, 0, type, id, displayName);
    }

    /**
     * Takes every field it can from the media-manager collection. The context must be set first
     * because bindData passes it to the cover list.
     */
    public GalleryCollection(Context context, Collection collection) {
        mContext = context;
        bindData(collection);
    }

    /**
     * A null collection is ignored and all previous values are kept. Count, contained types and
     * cover list change only when the collection has a cover, so a collection without a cover
     * keeps its old counts. Example: after setProperties has set 1023, a bound collection's media
     * type is ignored, because 1023 is not 785.
     */
    public void bindData(Collection collection) {
        if (collection != null) {
            mDataCollection = collection;
            mSourceType = mDataCollection.getSourceType();
            mType = mDataCollection.getCollectionType();
            mId = mDataCollection.getId();
            mDisplayName = mDataCollection.getName();
            mLevel = mDataCollection.getLevel();
            // Visibility is the inverse of the collection's hiding flag.
            mIsVisible = !mDataCollection.isHiding();

            if (mSupportedMediaTypes == 785)
                mSupportedMediaTypes = mDataCollection.getMediaType();

            MediaObject coverImage = mDataCollection.getCoverMedia();
            if (coverImage != null) {
                mCoverMedia = new CoverMedia(this, coverImage);

                mContainsMediaTypes = mDataCollection.getContainsMediaType();
                mPhotoCnt = mDataCollection.getTotalCount();

                ArrayList<MediaObject> coverlist = mDataCollection.getCoverMediaList(null);
                if (coverlist != null && coverlist.size() > 0) {
                    mCoverList = new CoverMediaList(this);
                    mCoverList.appendMMMedia(mContext, coverlist, false);
                }
            }
        }
    }

    /**
     * True only for the four online collection type strings. supportPhysicalManagement uses it to
     * refuse file operations.
     */
    public boolean isCloud() {
        return "collection_online_facebook".equals(mType)
                || "collection_online_googledrive".equals(mType)
                || "collection_online_dropbox".equals(mType)
                || "collection_online_flickr".equals(mType);
    }

    public CoverMediaList getCoverList() {
        return mCoverList;
    }


    // Should override
    public void merge(GalleryCollection oldCollection) {

    }


    /**
     * Hook used by the five-argument constructor. The base version stores the name and widens the
     * supported media types to 1023.
     */
    protected void setProperties(Context context, String givenName) {
        mDisplayName = givenName;
        mSupportedMediaTypes = 1023;
    }

    public void setVisible(boolean isVisible) {
        mIsVisible = isVisible;
    }

    public boolean isVisible() {
        // Camera-shot collections always report visible, whatever setVisible stored.
        return "collection_camera_shots".equals(mType) ? true
                : mIsVisible;
    }

    /**
     * Wraps the given cover in a new CoverMedia bound to this collection. A null argument leaves
     * the current cover in place, so this cannot clear it. Only release sets it to null.
     */
    public void setCover(CoverMedia cover) {
        if (cover != null) {
            mCoverMedia = new CoverMedia(this, cover);
        }
    }

    public CoverMedia getCover() {
        return mCoverMedia;
    }

    public void setCoverOrientation(int orientation) {
        if (mCoverMedia != null) {
            mCoverMedia.setDegreesRotated((orientation));
        }
    }

    public Context getContext() {
        return mContext;
    }

    protected void setPhotoCount(int count) {
        mPhotoCnt = count;
    }

    /**
     * Prefers the live count of the committed list and stores it back into mPhotoCnt. Without a
     * committed list it returns the last count that was bound, parcelled or read.
     */
    public int getPhotoCount() {
        if (mImageList != null) {
            mPhotoCnt = mImageList.getCount();
        }
        return mPhotoCnt;
    }

    /**
     * For any non-null argument the instanceof test is true, so comparison is by display name
     * ignoring case. A null argument compares as equal (0).
     */
    public int compareTo(GalleryCollection g) {
        int compare = 0;
        if (g instanceof GalleryCollection)
            compare = mDisplayName.compareToIgnoreCase(g.mDisplayName);

        return compare;
    }

    public int getContainedMediaTypes() {
        return mContainsMediaTypes;
    }

    public void setSupportedMediaTypes(int types) {
        mSupportedMediaTypes = types;
    }

    public int getSupportedMediaTypes() {
        return mSupportedMediaTypes;
    }

    public void setSupportedServiceType(int type) {
        mSupportedServiceTypes = type;
    }

    public int getSupportedServiceType() {
        return mSupportedServiceTypes;
    }

    @Override
    public String getDisplayName() {
        return mDisplayName;
    }

    protected GalleryCollection(Parcel source) {
        readFromParcel(source);
    }

    /**
     * Also writes the name into the bound media-manager collection, if there is one, so both stay
     * in step.
     */
    public void setDisplayName(String name) {
        mDisplayName = name;
        if (mDataCollection != null){
        	mDataCollection.setName(mDisplayName);
        }
    }

    /**
     * Same mirroring as setDisplayName, for the date name. The date name is not parcelled or
     * formatted.
     */
    public void setDateDisplayName(String name) {
        mDateDisplayName = name;
        if (mDataCollection != null){
        	mDataCollection.setDateName(mDateDisplayName);
        }
    }

    public String getDateDisplayName() {
        return mDateDisplayName;
    }

    public String getId() {
        return mId;
    }

    public String getType() {
        return mType;
    }

    @Override
    public long getTime() {
        return 0L;
    }

    public void setFilter(String filter) {
        mFilter = filter;
    }

    /**
     * Read by getCustWhere during makeList, so it affects only loads started after this call.
     */
    public void setCustomWhere(String customWhere) {
        mCustomWhere = customWhere;

        if (Constants.DEBUG)
            Log.d2("GalleryCollection", "[setCustomWhere] mCustomWhere = ", mCustomWhere);
    }

    /**
     * Reads in exactly the order writeToParcel writes, and any change must be made to both
     * methods. The cover is read only when the preceding int is 1. Visibility, service types, sort
     * order, date name and image lists are not carried and keep their defaults.
     */
    public void readFromParcel(Parcel in) {
        mSourceType = in.readInt();
        mId = in.readString();
        mType = in.readString();
        mDisplayName = in.readString();
        mLevel = in.readInt();
        mPhotoCnt = in.readInt();
        mSupportedMediaTypes = in.readInt();
        mContainsMediaTypes = in.readInt();
        mFilter = in.readString();
        mCustomWhere = in.readString();
        mDataCollection = in.readParcelable(Collection.class.getClassLoader());
        if (in.readInt() == 1)
            mCoverMedia = in.readParcelable(CoverMedia.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mSourceType);
        out.writeString(mId);
        out.writeString(mType);
        out.writeString(mDisplayName);
        out.writeInt(mLevel);
        out.writeInt(mPhotoCnt);
        out.writeInt(mSupportedMediaTypes);
        out.writeInt(mContainsMediaTypes);
        out.writeString(mFilter);
        out.writeString(mCustomWhere);
        out.writeParcelable(mDataCollection, flags);
        // Presence flag for the optional cover, checked by readFromParcel before it reads one.
        out.writeInt(mCoverMedia == null ? 0 : 1);
        if (mCoverMedia != null)
            out.writeParcelable(mCoverMedia, flags);
    }

    /**
     * Always creates the base GalleryCollection class, whatever class wrote the parcel.
     */
    public static final Parcelable.Creator<GalleryCollection> CREATOR = new Parcelable.Creator<GalleryCollection>() {
        public GalleryCollection createFromParcel(Parcel in) {
            return new GalleryCollection(in);
        }

        public GalleryCollection[] newArray(int size) {
            return new GalleryCollection[size];
        }
    };

    /**
     * The base version handles nothing and returns false.
     */
    public boolean onFolderClicked(Activity activity) {

        return false;

    }

    /**
     * Disabling closes and drops the current cache immediately. Enabling has no effect until the
     * next checkCommitChange moves the outgoing list into the cache.
     */
    public final void enableDataCache(boolean enable) {
        synchronized (mLockCache) {
            mEnableImageListCache = enable;
            if (!mEnableImageListCache && mImageListCache != null) {
                mImageListCache.closeCursor();
                mImageListCache = null;
            }
        }
    }

    /**
     * Closes and drops the cache but leaves the enable flag as it is, so later commits can fill it
     * again.
     */
    public final void releaseListDataCache() {
        synchronized (mLockCache) {
            Log.i("GalleryCollection", "[releaseListDataCache] mImageListCache=" + mImageListCache);
            if (mImageListCache != null) {
                mImageListCache.closeCursor();
                mImageListCache = null;
            }
        }
    }

    /**
     * Replaces the pending list and closes the cursor of the one it displaces, then marks a commit
     * as needed. The listener is called after mLockCommit has been released, and only when
     * commitNow is true and a listener is registered. A null list is accepted, and the log shows a
     * null size for it.
     */
    void updateTempList(IImageList list, boolean commitNow, int state) {
        synchronized (mLockCommit) {
            if (mTempImageList != null) {
                mTempImageList.closeCursor();
                mTempImageList = null;
            }
            mTempImageList = list;
            mIsNeedCommitChange = true;            
        }
        
        Log.w2("GalleryCollection", "[thumbupdate][updateTempList] state = ",state, 
                ", callback = ", commitNow, 
                ", list.size = ", list != null ? list.getCount() : null);
        
        if (commitNow && mOnImageListUpdateListener != null) {
            mOnImageListUpdateListener.OnListUpdated(state);
        }
    }

    /**
     * Synchronized on the instance, so one collection runs one load at a time. The caller's bundle
     * loses the awaiting keys, so an awaited media id or path applies to a single load. The copy
     * still carries those keys for this load.
     */
    public final synchronized IImageList doLoadData(Context context,
            CollectionManager<? extends AlbumCollection> collectionManager, Bundle bundle) {
        Bundle newBundle = null;
        if (bundle != null) { // work on a copy, the awaiting keys are consumed from the original
            newBundle = new Bundle(bundle);

            bundle.remove("key_awaiting_media_id");
            bundle.remove("key_awaiting_file_path");
        } else {
            newBundle = new Bundle();
        }

        IImageList ret = makeList(context, collectionManager, newBundle);
        // PartialUpdateListener.expand sets this key when it starts a real expand, and in that
        // case it has already published through updateTempList. The quick-load and blocking paths
        // do not set it, so their result is published here without notifying the listener.
        boolean fromPartial = newBundle.getBoolean("key_load_from_partial", false);
        if (!fromPartial) {
            updateTempList(ret, false, 10002);
        }

        return ret;
    }

    /**
     * mIsNeedCommitChange is read without a lock. A commit that arrives after this read waits for
     * the next call. Consumers must call this method to make a loaded list visible through
     * getImageList.
     */
    public final void checkCommitChange() {

        boolean commitChange = mIsNeedCommitChange;

        if (Constants.DEBUG)
            Log.d("GalleryCollection", "[checkCommitChange]commit change "
                    + commitChange);

        if (commitChange) {

            // The cache must take the outgoing list before mImageList is overwritten below,
            // otherwise the previous list would be lost instead of cached.
            synchronized (mLockCache) {
                if (true == mEnableImageListCache) {
                    if (Constants.DEBUG)
                        Log.d("GalleryCollection",
                                "[checkCommitChange]cache: " + mImageListCache
                                        + " -> " + mImageList);
                    if (mImageListCache != null) {
                        mImageListCache.closeCursor();
                    }
                    mImageListCache = mImageList;
                }
            }

            if (Constants.DEBUG)
                Log.d("GalleryCollection", "[checkCommitChange]content: "
                        + mImageList + " -> " + mTempImageList);

            synchronized (mLockCommit) {
                mImageList = mTempImageList;
                mTempImageList = null;
                mIsNeedCommitChange = false;
            }
        }
    }

    public IImageList getImageList() {
        return mImageList;
    }

    public IImageList getTempImageList() {
        return mTempImageList;
    }

    /**
     * Returns null when context or manager is null, and also when any step throws, since the catch
     * keeps whatever was assigned so far. The collection is refreshed first when it is not ready,
     * when its source type is 2, or on a forced reload. Partial loading is the default but is used
     * only when an update listener is registered, because only the listener receives later
     * batches.
     */
    protected IImageList makeList(Context context,
            CollectionManager<? extends AlbumCollection> collectionManager, Bundle bundle) {
        IImageList il = null;
        if (context == null || collectionManager == null) {
            Log.w("GalleryCollection", "[thumbupdate][makeList]: invalid params");
            return il;
        }
        final int sourceType = this.getSourceType();
        // Copied to a local so the flag can be cleared at once while this call still knows that it
        // forced the update.
        final boolean isForceReload = mForceReload;
        if (isForceReload) {
            if (bundle == null) {
                bundle = new Bundle();
            }
            bundle.putBoolean("key_boolean_force_update_collection", true);
            mForceReload = false;
        }

        // Refresh the collection first when it is not ready yet, is virtual,
        // or a reload is forced.
        if (!isReady() || sourceType == 2
                || isForceReload) {
            collectionManager.updateCollection(this, mSupportedMediaTypes, bundle);
        }

        try {
            long start = SystemClock.elapsedRealtime();
            // Defaults to true when the key is absent. A null bundle that was not replaced above
            // makes this throw, and the catch then yields a null result.
            boolean quickLoad = bundle.getBoolean(
					"key_request_Partial_load", true);
			// Stored back as false in the same bundle that the collection manager calls below
			// receive.
			bundle.putBoolean("key_request_Partial_load", false);
			
            bundle.putString("key_custom_files_where", getCustWhere());

            if (quickLoad && mOnImageListUpdateListener != null) {
                il = partialUpdateList(collectionManager, bundle);
            } else {
                il = expandList(collectionManager, bundle);
            }

            // Exported only after the expand has finished, so the bundle reflects the collection
            // as refreshed by onCollectionUpdated during the expand.
            mExportedBundle = collectionManager.exportCollectionToBundle(
                    mDataCollection, mSupportedMediaTypes, bundle);
            long end = SystemClock.elapsedRealtime();

			Log.d2("GalleryCollection", "[makeList] timeCost = ", end - start, ", forceReload = ", isForceReload);
        } catch (Exception e) {
            Log.e("GalleryCollection", "[makeList]", e);
        }

        return il;
    }

    /**
     * Blocks until the expand reports its end status or 30 seconds pass. The returned list is null
     * if no start status or first batch arrived in that time.
     */
    protected IImageList expandList(CollectionManager<? extends AlbumCollection> collectionManager,
            Bundle bundle) {
        Log.d2("GalleryCollection", "[expandList] ++");

        if (collectionManager == null) {
            Log.w("GalleryCollection", "[expandList]: invalid params");
            return null;
        }

        // A fresh listener per call keeps task ids and lists from earlier loads apart. The field
        // lets release unlock it.
        mBlockingExpandListener = new BlockingExpandListener();

        mBlockingExpandListener.expand(collectionManager, this, mSupportedServiceTypes,
                mSupportedMediaTypes, bundle);
        Log.d2("GalleryCollection", "[expandList] --");
        return mBlockingExpandListener.getMediaList();

    }

    public void setOnImageListUpdateListener(OnImageListUpdateListener listener) {
        mOnImageListUpdateListener = listener;
    }

    /**
     * Reused across loads. Its media list persists, and each expand changes that list by merging
     * instead of rebuilding it. It can publish intermediate batches through updateTempList. When
     * an awaited time, media id or file path is set and the full count has not been reached, a
     * batch is published only once it contains the awaited item.
     */
    private static class PartialUpdateListener extends BlockingExpandListener {

        /**
         * Long.MIN_VALUE, -1 and null mean nothing is awaited. Checks treat only values above
         * zero, or a non-null path, as awaiting.
         */
        long mAwaitingTime = Long.MIN_VALUE;
        long mAwaitingMediaId = -1L;
        String mAwaitingFilePath = null;
        /**
         * Set once a batch reaches the target count. The end status then skips a second
         * publication of the same list.
         */
        boolean mIsUpdateCompleted = false;
        Uri mNewAddedUri = null;

        public PartialUpdateListener() {
            super();
            // Starts with an empty list, so the first clone in expand or onExpandStatusChanged has
            // something to copy.
            mMediaList = new MediaList();
        }

        public void setAwaitingTime(long time) {
            synchronized (mLocker) {
                mAwaitingTime = time;
                Log.d2("GalleryCollection",
                        "[thumbupdate][PartialUpdateListener][setAwatingTime][PartialLoadFlow] mAwaitingTime = ",
                        mAwaitingTime);
            }
        }

        public void setAwaitingMediaId(long id) {
            synchronized (mLocker) {
                mAwaitingMediaId = id;
                Log.d2("GalleryCollection",
                        "[thumbupdate][PartialUpdateListener][setAwatingMediaId][PartialLoadFlow] mAwaitingMediaId = ",
                        mAwaitingMediaId);
            }
        }

        public void setAwaitingFilePath(String filePath) {
            synchronized (mLocker) {
                mAwaitingFilePath = filePath;
                Log.d2("GalleryCollection",
                        "[thumbupdate][PartialUpdateListener][setAwaitingFilePath][PartialLoadFlow] mAwaitingFilePath = ",
                        mAwaitingFilePath);
            }
        }

        /**
         * Callbacks for any task other than the current one are ignored. Status 2001 starts a
         * merge on a cloned list. Status 2003 or 2004 ends the merge, removes recorded deletions,
         * publishes with state 10002 unless a batch already completed, clears the awaited targets
         * and releases the waiter.
         */
        @Override
        public void onExpandStatusChanged(int nTaskId, int state, Bundle bundle) {
            synchronized (mLocker) {
                if (mTaskId != nTaskId) {
                    Log.w2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][PartialUpdateListener][onExpandStatusChanged] task not match nTaskId = ",
                            nTaskId, " state = ", state);
                    return;
                }

                Log.d2("GalleryCollection", "[", mTaskId, "]"
                        + "[thumbupdate][PartialUpdateListener][onExpandStatusChanged] nTaskId = ",
                        nTaskId, ", state = ", state);

                GalleryCollection c = mCollection;
                if (c == null) {
                    return;
                }

                if (state == 2001) {
                    mMediaList = mMediaList.clone();
                    mMediaList.mergeStart();
                    mIsUpdateCompleted = false;
                } else if (state == 2003
                        || state == 2004) {

                    mMediaList.mergeEnd();

                    // drop media that were deleted in the meantime
                    if (mDeletedList != null) {
                        mMediaList.removeItems(mDeletedList);
                        Log.w2("GalleryCollection", "[", mTaskId, "]"
                                + "[thumbupdate][onExpandStatusChanged] delete cache removed!! size = ",
                                mDeletedList.size());
                    }

                    if (!mIsUpdateCompleted) {
                        // The listener is notified only when no thread is blocked in
                        // waitForResult. A blocked caller gets this list as the return value of
                        // its load.
                        c.updateTempList(mMediaList, !mIsUpdateLocked,
                                10002);
                    }

                    if (Constants.DEBUG) {
                        Log.w2("GalleryCollection", "[", mTaskId, "]"
                                + "[thumbupdate][onExpandStatusChanged] reset target, mediaList -> finalList, mIsUpdateCompleted = ",
                                mIsUpdateCompleted, ", mIsUpdateLocked = ", mIsUpdateLocked,
                                ", updateList = ", mMediaList.getCount());
                    }

                    mAwaitingTime = Long.MIN_VALUE;
                    mAwaitingMediaId = -1L;
                    mAwaitingFilePath = null;
                    unlock();
                }
            }
        }

        /**
         * Mode 0 marks the first batch of a new expand: it sets the target count from the
         * collection total and appends in place. Later modes clone before appending. For example,
         * with 350 items and a first batch of 100 and nothing awaited, the first batch is
         * published as 10001 and unlocks the caller. Later batches publish with notification until
         * the count reaches 350 and the state becomes 10002.
         */
        @Override
        public void onExpandResult(int nTaskId, ArrayList<MediaObject> mediaObjectList, int mode,
                Bundle bundle) {
            synchronized (mLocker) {
                if (mTaskId != nTaskId) {
                    Log.w2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][PartialUpdateListener][onExpandResult] task not match nTaskId = ",
                            nTaskId, ", mode = ", mode);
                    return;
                }
                GalleryCollection c = mCollection;
                if (c == null) {
                    Log.w2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][PartialUpdateListener][onExpandResult] collection is null. nTaskId = ",
                            nTaskId, ", mode = ", mode);
                    return;
                }

                // Only mode 0 fetches a new target count, so later batches are measured against
                // the total read at the start.
                boolean isNewMode = (mode == 0);
                if (isNewMode) {
                    Collection mmC = c.getData();
                    int travelCount = mmC.getTotalCount();
                    mMediaList.setTargetCount(travelCount);
                    Log.w2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][onExpandResult] setTargetCount = ", travelCount);
                } else {
                    mMediaList = mMediaList.clone();
                }

                Context context = c.getContext();
                mMediaList.appendMMMedia(context, mediaObjectList, mExcludeZoe);

                // reset the awaiting targets when nobody is waiting
                if (!mIsUpdateLocked) {
                    mAwaitingTime = Long.MIN_VALUE;
                    mAwaitingMediaId = -1L;
                    mAwaitingFilePath = null;
                }

                boolean isTargetAchieved = mMediaList.isTargetAchieved();
                boolean isAwaiting = false;
                boolean allowPartialUpdate = false;

                // Publishing is allowed right away when the target is reached or nothing is
                // awaited. Otherwise it stays false until the awaited checks below find the item.
                do { // fetching done, no need to check other condition
                    if (isTargetAchieved) {
                        allowPartialUpdate = true;
                        break;
                    }

                    // check awating list
                    if (mAwaitingTime > 0 || mAwaitingMediaId > 0 || mAwaitingFilePath != null) {
                        isAwaiting = true;
                    }

                    if (!isAwaiting) {
                        allowPartialUpdate = true;
                        break;
                    }
                } while (false);

                Log.w2("GalleryCollection", "[", mTaskId, "]"
                        + "[thumbupdate][onExpandResult] mode = ", mode, ", Updating = ",
                        mediaObjectList.size(), ", isTargetAchieved = ", isTargetAchieved,
                        ", isAwaiting = ", isAwaiting, ", allowPartialUpdate = ",
                        allowPartialUpdate);

                // drop media that were deleted in the meantime
                if (mDeletedList != null) {
                    mMediaList.removeItems(mDeletedList);
                    Log.w2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][onExpandResult] delete cache removed!!");
                    if (isNewMode) {
                        mDeletedList.clear();
                        mDeletedList = null;
                    }
                }

                if (isAwaiting) {
                    // Publishes once the sort base of the media fetched here is at most the
                    // awaited time. For example, an awaited time of 5000 with a sort base of 4800
                    // publishes, while 5200 keeps waiting. A null media also keeps waiting.
                    if (mAwaitingTime > 0) {
                        // check the last media in the list against the awaited time
                        GalleryMedia lastMedia = mMediaList.getMediaAt(-111111);
                        if (lastMedia != null) {
                            allowPartialUpdate = lastMedia.getSortBase() <= mAwaitingTime;
                        }

                        if (allowPartialUpdate) {
                            Log.w2("GalleryCollection", "[", mTaskId, "]"
                                    + "[thumbupdate][onExpandResult] mAwaitingTime found!!");
                        }
                    } else if (mAwaitingMediaId > 0) {
                    	
                    	GalleryMedia updateMedia = mMediaList.getMediaById(mAwaitingMediaId, 
                    			1); 
                        if(updateMedia != null){
                        	allowPartialUpdate = true;
                        	Log.w2("GalleryCollection", "[", mTaskId, "]"
                                    + "[thumbupdate][onExpandResult] mAwaitingMediaId found!!");
                        }

                    }else if (mAwaitingFilePath != null) {
                        // need to check media in updating media list.
                        for (MediaObject mo : mediaObjectList) {
                            if ((mo.getServiceType() & 0x1e) == 0) {
                                String path = mo.getDataPath();
                                if (mAwaitingFilePath.equals(path)) {
                                    allowPartialUpdate = true;
                                    Log.w2("GalleryCollection", "[", mTaskId, "]"
                                            + "[thumbupdate][onExpandResult] mAwaitingFilePath found!!");
                                    break;
                                }
                            }
                        }
                    }
                }

                mIsUpdateCompleted = isTargetAchieved;
                int state = isTargetAchieved ? 10002
                        : 10001;

                if (allowPartialUpdate) {
                    c.updateTempList(mMediaList, !mIsUpdateLocked, state);
                }

                // The caller is unlocked on the first batch, on an awaited match or on completion.
                // After any publication the awaited targets are reset, so an awaited item holds
                // back at most one publication.
                if (allowPartialUpdate) {
                    if (isNewMode || isAwaiting || isTargetAchieved) {
                        unlock();
                        Log.w2("GalleryCollection", "[", mTaskId, "]"
                                + "[thumbupdate][onExpandResult] unlock now!!");
                    }

                    // reset the awaiting targets
                    mAwaitingTime = Long.MIN_VALUE;
                    mAwaitingMediaId = -1L;
                    mAwaitingFilePath = null;
                }
            }
        }

        /**
         * A null argument is ignored. The record is created on first use and is used for filtering
         * in onExpandStatusChanged and onExpandResult.
         */
        public void updateDeleteList(GalleryMedia g) {
            synchronized (mLocker) {
                if (g != null) {
                    if (mDeletedList == null) {
                        mDeletedList = new ArrayList<GalleryMedia>();
                    }
                    mDeletedList.add(g);
                }
            }
        }

        /**
         * Bulk form of the method above. It adds every element of the list, including null
         * entries.
         */
        public void updateDeleteList(ArrayList<GalleryMedia> g) {
            synchronized (mLocker) {
                if (g != null) {
                    if (mDeletedList == null) {
                        mDeletedList = new ArrayList<GalleryMedia>();
                    }
                    mDeletedList.addAll(g);
                }
            }
        }

        /**
         * Returns the live list, not a copy. It may be null when nothing has been recorded since
         * the last mode 0 batch.
         */
        public ArrayList<GalleryMedia> getDeletedList() {
            synchronized (mLocker) {
                return mDeletedList;
            }
        }

        /**
         * Each of these three setters switches on quick load, so the next expand applies the
         * change to the local list instead of asking the manager.
         */
        public void setDeleteResult(ArrayList<GalleryMedia> deleteResult) {
            synchronized (mLocker) {
                mEnableQuickLoad = true;
                mDeleteResult = deleteResult;
            }
        }

        public void setRemoveResult(ArrayList<GalleryMedia> removeResult) {
            synchronized (mLocker) {
                mEnableQuickLoad = true;
                mRemoveResult = removeResult;
            }
        }

        public void setNewAddedUri(Uri newUri) {
            synchronized (mLocker) {
                mEnableQuickLoad = true;
                mNewAddedUri = newUri;
            }
        }

        /**
         * mLocker is held only while the expand is set up. waitForResult runs outside it, because
         * both callbacks synchronize on mLocker and could not deliver while the caller held it.
         * The quick path changes a clone of the list, sets task id -1 so callbacks from the
         * previous expand no longer match, and returns -1 without waiting.
         */
        @Override
        public int expand(CollectionManager collectionManager, GalleryCollection collection,
                int serviceTypeFlag, int mediaTypeFlag, Bundle bundle) {
            int ret;
            synchronized (mLocker) {
                setCollection(collection);
                if (mEnableQuickLoad) {
                    mEnableQuickLoad = false;
                    mMediaList = mMediaList.clone();

                    ArrayList<GalleryMedia> delResult = mDeleteResult;
                    mDeleteResult = null;
                    if (delResult != null) {
                        setTaskId(-1);
                        mMediaList.removeItems(delResult);
                        // Deleted items also go into the deletion record, so the next real expand
                        // filters them out. Removed items are not recorded.
                        updateDeleteList(delResult);
                        Log.w("GalleryCollection", "[thumbupdate] expand with delete result");
                    }

                    ArrayList<GalleryMedia> removeResult = mRemoveResult;
                    mRemoveResult = null;
                    if (removeResult != null) {
                        setTaskId(-1);
                        mMediaList.removeItems(removeResult);
                        Log.w("GalleryCollection", "[thumbupdate] expand with remove result");
                    }

                    Uri newUri = mNewAddedUri;
                    mNewAddedUri = null;
                    if (newUri != null) {
                        setTaskId(-1);

                        GalleryMedia gm = null;
                        try {
                            // A failure to load the new media is logged and skipped, and the list
                            // is then returned without it.
                            gm = collectionManager.loadMedia(newUri, null);
                        } catch (Exception e) {
                            Log.w("GalleryCollection", "[thumbupdate] Fail to load new added media, ex: ", e);
                        }
                        if (gm != null) {
                            mMediaList.appendMedia(gm);
                            mMediaList.sort();
                            Log.w("GalleryCollection", "[thumbupdate] expand with new added media");
                        }
                    }

                    return -1;
                } else {
					// doLoadData reads this key to learn that publication already happened here.
					bundle.putBoolean("key_load_from_partial",
							true);

                    ret = collectionManager.genTaskId();
                    setTaskId(ret);
                    collectionManager.expand(collection.getData(), mTaskId, serviceTypeFlag,
                            mediaTypeFlag, bundle, this);
                }
            }

            waitForResult();
            return ret;
        }
    }

    /**
     * Collects all batches of one task into a fresh list and releases the waiting caller when the
     * end status arrives. Every callback checks the task id, so results from an older task cannot
     * leak into the current list.
     */
    public static class BlockingExpandListener implements MediaManager.onExpandResultListener {

        private ReentrantLock waitLock = new ReentrantLock();
        private Condition lockSession = waitLock.newCondition();
        // Set by unlock(), cleared by setTaskId: a result that arrives before waitForResult is not lost.
        private volatile boolean mUnlocked = false;
        protected MediaList mMediaList = null;
        protected int mTaskId = -1;
        protected GalleryCollection mCollection = null;
        protected boolean mExcludeZoe = false;
        /**
         * True only while a thread is inside waitForResult. PartialUpdateListener uses it to
         * decide whether to notify the collection's listener or to leave the result to the blocked
         * caller.
         */
        protected boolean mIsUpdateLocked = false;
        protected ArrayList<GalleryMedia> mDeletedList = null;
        protected ArrayList<GalleryMedia> mDeleteResult = null;
        protected ArrayList<GalleryMedia> mRemoveResult = null;
        /**
         * Guards the listener fields against the callback threads. waitLock is a separate lock, so
         * waiting never holds mLocker.
         */
        protected Object mLocker = new Object();
        protected boolean mEnableQuickLoad = false;

        public void setCollection(GalleryCollection collection) {
            synchronized (mLocker) {
                mCollection = collection;
            }
        }

        /**
         * Without the reset, an unlock from the previous task would make the next waitForResult
         * return at once.
         */
        public void setTaskId(int nTaskId) {
            synchronized (mLocker) {
                if (Constants.DEBUG) {
                    Log.d2("GalleryCollection", "[thumbupdate][setTaskId] newTaskID = ", nTaskId,
                            ", previousTaskId = ", mTaskId);
                }
                mTaskId = nTaskId;
                mUnlocked = false;
            }
        }

        /**
         * Once set, the flag stays true for the life of this listener. Every later append passes
         * it to the media list.
         */
        public void setExcludeZoe() {
            mExcludeZoe = true;
        }

        /**
         * The bundle must be non-null. The task id is assigned and the collection registered
         * before the manager call, so callbacks arriving during that call already match. The wait
         * then happens outside mLocker.
         */
        public int expand(CollectionManager collectionManager, GalleryCollection collection,
                int serviceTypeFlag, int mediaTypeFlag, Bundle bundle) {
            int ret;
            synchronized (mLocker) {
                boolean excludeZoe = bundle.getBoolean("key_exclude_zoe");
                if (excludeZoe) {
                    setExcludeZoe();
                }

                ret = collectionManager.genTaskId();
                setTaskId(ret);
                setCollection(collection);
                collectionManager.expand(collection.getData(), ret, serviceTypeFlag,
                        mediaTypeFlag, bundle, this);
            }

            waitForResult();
            return ret;
        }

        @Override
        public void onExpandStatusChanged(int nTaskId, int state, Bundle bundle) {
            synchronized (mLocker) {
                if (mTaskId != nTaskId) {
                    Log.d2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][BlockingExpandListener][onExpandStatusChanged] task not match, nTaskId = ",
                            nTaskId, ", state = ", state);
                    return;
                }

                Log.d2("GalleryCollection", "[", mTaskId, "]"
                        + "[thumbupdate][BlockingExpandListener][onExpandStatusChanged] state = ", state);

                // A start status discards any earlier list. The end statuses 2003 and 2004 release
                // the caller.
                if (state == 2001) {
                    mMediaList = new MediaList();
                } else if (state == 2003 || state == 2004) {
                    unlock();
                }
            }
        }

        @Override
        public void onExpandResult(int nTaskId, ArrayList<MediaObject> mediaObjectList, int mode,
                Bundle bundle) {
            synchronized (mLocker) {
                if (mTaskId != nTaskId) {
                    Log.d2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][BlockingExpandListener][onExpandResult] task not match, nTaskId = ",
                            nTaskId, ", mode = ", mode, ", list = ", mediaObjectList.size());
                    return;
                }

                Log.d2("GalleryCollection", "[", mTaskId, "]"
                        + "[thumbupdate][BlockingExpandListener][onExpandResult] mode = ", mode,
                        ", list = ", mediaObjectList.size());

                if (mode == 0) {
                    // A mode 0 batch also starts a new list. The context stays null when no
                    // collection has been registered.
                    mMediaList = new MediaList();
                }

                Context context = null;
                if (mCollection != null) {
                    context = mCollection.getContext();
                }
                mMediaList.appendMMMedia(context, mediaObjectList, mExcludeZoe);
            }
        }

        /**
         * This is how a running expand refreshes the collection: the new data is rebound into the
         * registered collection, which updates counts, cover and visibility.
         */
        @Override
        public void onCollectionUpdated(int nTaskId, Collection c, Bundle bundle) {
            synchronized (mLocker) {
                if (mTaskId == nTaskId && c != null) {
                    if (Constants.DEBUG) {
                        int totalCount = c.getTotalCount();
                        MediaObject cover = c.getCoverMedia();
                        String coverPath = cover == null ? null : cover.getDataPath();
                        Log.w2("GalleryCollection", "[", mTaskId, "]"
                                + "[thumbupdate][BlockingExpandListener][onCollectionUpdated] totalCount = ",
                                totalCount, ", coverPath = ", coverPath, ", isNull(cover) = ", cover == null);
                    }

                    if (mCollection != null) {
                        mCollection.bindData(c);
                    }
                } else {
                    Log.d2("GalleryCollection", "[", mTaskId, "]"
                            + "[thumbupdate][onCollectionUpdated] isNull(c) = ", c == null,
                            ", mTaskId = ", mTaskId, ", nTaskId = ", nTaskId);
                }
            }
        }

        public IImageList getMediaList() {
            synchronized (mLocker) {
                return mMediaList;
            }
        }

        // blocks until unlock() is called or 30 seconds have passed
        public void waitForResult() {
            waitLock.lock();
            try {
                mIsUpdateLocked = true;
                if (!mUnlocked) {
                    lockSession.await(30000L, TimeUnit.MILLISECONDS);
                }
                mIsUpdateLocked = false;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } finally {
                waitLock.unlock();
            }
        }

        /**
         * release also calls this, so a load blocked on a collection being released returns early.
         */
        public void unlock() {
            waitLock.lock();
            try {
                // Wakes every waiter; a waitForResult of the same task that comes later returns at once.
                mUnlocked = true;
                lockSession.signalAll();
            } finally {
                waitLock.unlock();
            }
        }
    }

    /**
     * Created on first partial load and reused afterwards. The delete, quick-load and
     * getDeletedList methods do nothing, or return null, until it exists.
     */
    PartialUpdateListener mPartialUpdateListener = null;

    /**
     * Requires a registered update listener, because only that listener receives the batches that
     * arrive after the caller returns. The first batch is requested at 100 items and later batches
     * at up to 1000. Awaited values are set only when present in the bundle. An awaited time of 0
     * is passed on but never counts as awaiting, because the listener checks for values above
     * zero.
     */
    protected IImageList partialUpdateList(
            CollectionManager<? extends AlbumCollection> collectionManager, Bundle bundle) {
        Log.d2("GalleryCollection", "[thumbupdate][partialUpdateList] ++");

        if (collectionManager == null || (mOnImageListUpdateListener == null)) {
            Log.w("GalleryCollection", "[thumbupdate][partialUpdateList]: invalid params");
            return null;
        }

        int firstSize = 100;
        int maxSize = 1000;

        bundle.putInt("KEY_INTEGER_FIRST_PARTIAL_LOAD_SIZE", firstSize);
        bundle.putInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", maxSize);

        if (mPartialUpdateListener == null) {
            mPartialUpdateListener = new PartialUpdateListener();
        }

        long awaitingTime = bundle.getLong("timeline_collection_time",
                Long.MIN_VALUE);
        if (awaitingTime >= 0) {
            mPartialUpdateListener.setAwaitingTime(awaitingTime);
        }

        long awaitingMediaId = bundle.getLong(
                "key_awaiting_media_id",
                -1L);
        if (awaitingMediaId > 0) {
            mPartialUpdateListener.setAwaitingMediaId(awaitingMediaId);
        }

		String awaitingFilePath = bundle.getString(
				"key_awaiting_file_path", null);
        if (awaitingFilePath != null) {
            mPartialUpdateListener.setAwaitingFilePath(awaitingFilePath);
        }

        boolean excludeZoe = bundle.getBoolean("key_exclude_zoe");
        if (excludeZoe) {
            mPartialUpdateListener.setExcludeZoe();
        }

        int newTaskID = mPartialUpdateListener.expand(collectionManager, this,
                mSupportedServiceTypes, mSupportedMediaTypes, bundle);

        Log.d2("GalleryCollection", "[thumbupdate][partialUpdateList] --, id = ", newTaskID);
        // On the quick path this is the locally changed list. Otherwise it is whatever had been
        // merged when the caller was released.
        return mPartialUpdateListener.getMediaList();
    }

    public String getDataCollectionType() {
        return mType;
    }

    /**
     * Combines the MIME-type filter with the custom where clause. An empty custom clause is
     * ignored. The result is null when neither is set, and makeList puts it into the bundle as
     * key_custom_files_where.
     */
    protected String getCustWhere() {
        String sqlFilter = null;
        if (mFilter != null) {
            sqlFilter = AlbumObjectManager.getSQLFilterMimeTypes(mFilter);
        }

        if (mCustomWhere != null && mCustomWhere.length() > 0) {
            sqlFilter = ImageManager.appendWhere(sqlFilter, mCustomWhere);
        }

        if (Constants.DEBUG)
            Log.d2("GalleryCollection", "[getCustWhere] sqlFilter = ", sqlFilter);

        return sqlFilter;
    }

    /**
     * Virtual and tag collections only detach media from the collection, split into local ids and
     * cloud ids. Highlight collections lose nothing here. Other collections delete the local rows
     * from the external files provider. Whatever the branch, the whole list is then recorded with
     * the partial listener so merges drop these items.
     */
    public final void onBulkDeleteIBT(ContentResolver resolver,
            CollectionManager<? extends AlbumCollection> collectionManager,
            ArrayList<GalleryMedia> deletes) {
        int size = 0;
        if (deletes != null) {
            size = deletes.size();
        }

        if (isVirtual() || isTag()) {
            if (collectionManager == null) {
                return;
            }

            long[] localIds = null;
            String[] cloudIds = null;

            boolean isCloudMediaExist = true;
            boolean isLocalMediaExist = true;

            // Arrays are sized for the worst case and then trimmed. For example, with local 5,
            // cloud "a", null, local 9, the local array of 4 holds 5 and 9 with l=2 and is cut to
            // [5, 9], and the cloud array becomes ["a"].
            if (size > 0) {
                int l = 0;
                int c = 0;
                for (int i = 0; i < size; i++) {
                    GalleryMedia g = deletes.get(i);

                    if (g == null) {
                        continue;
                    }

                    if (g.isCloud()) {
                        if (cloudIds == null)
                            cloudIds = new String[size];
                        cloudIds[c++] = g.getContentId();
                    } else {
                        if (localIds == null)
                            localIds = new long[size];
                        localIds[l++] = g.Id();
                    }
                }

                isCloudMediaExist = (c > 0);
                if (isCloudMediaExist && c != cloudIds.length) {
                    String[] newCloudIds = new String[c];
                    System.arraycopy(cloudIds, 0, newCloudIds, 0, c);
                    cloudIds = newCloudIds;
                }
                isLocalMediaExist = (l > 0);
                if (isLocalMediaExist && l != localIds.length) {
                    long[] newLocalIds = new long[l];
                    System.arraycopy(localIds, 0, newLocalIds, 0, l);
                    localIds = newLocalIds;
                }
            }

            if (isLocalMediaExist) {
                collectionManager.removeFromCollection(localIds, (AlbumCollection) this, null);
            }

            if (isCloudMediaExist) {
                collectionManager.removeCloudFromCollection(cloudIds, (AlbumCollection) this, null);
            }
        } else if (!"collection_highlight".equals(mType)) { // normal case
            if (size <= 0 || resolver == null) {
                return;
            }

            // Builds a where clause such as "_id in ( 5,9 )". deleteCharAt removes the comma after
            // the last id. Cloud items are skipped because they have no local row.
            StringBuilder where = new StringBuilder();
            where.append("_id" + " in ( ");
            for (GalleryMedia g : deletes) {
                if (g == null) {
                    continue;
                }

                if (!g.isCloud()) {
                    where.append(g.Id()).append(",");
                }
            }
            where.deleteCharAt(where.length() - 1);
            where.append(" )");

            Uri deleteUri = MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI;

            try {
                resolver.delete(deleteUri, where.toString(), null);
            } catch (Exception ex) {
                Log.d2("GalleryCollection", "[onBulkDeleteIBT] e = ", ex);
            }
        }

        try {
            // update deleted list to partial listener
            if (mPartialUpdateListener != null) {
                mPartialUpdateListener.updateDeleteList(deletes);
            }
        } catch (Exception ex) {
            Log.d2("GalleryCollection", "[onBulkDeleteIBT] e2 = ", ex);
        }
    }

    static final String[] FavoriteProjection = new String[] { "favorite" };

    /**
     * A null media returns at once. Virtual and tag collections detach the single id. Highlight
     * collections do not delete: they clear bit 1 of the media's favorite value, so 3 becomes 2.
     * Other collections delete the provider row, and for file entries also the file on disk. Every
     * path that gets past its early returns records the media with the partial listener.
     */
    public final void onDeleteIBT(ContentResolver resolver,
            CollectionManager<? extends AlbumCollection> collectionManager, GalleryMedia g) {
        if (g == null) {
            return; // invalid parameter
        }

        if (isVirtual() || isTag()) {
            if (collectionManager == null) {
                return;
            }

            if (g.isCloud()) {
                String[] ids = new String[] {
                    g.getContentId()
                };
                collectionManager.removeCloudFromCollection(ids, this, null);
            } else {
                long[] ids = new long[] {
                    g.Id()
                };
                collectionManager.removeFromCollection(ids, this, null);
            }

        } else if ("collection_highlight".equals(mType)) {
            if (mContext == null || g.isCloud()) {
                return;
            }

            Cursor cursor = null;
            try {
                Uri curUri = g.getUri();

                cursor = resolver.query(curUri, FavoriteProjection, null, null, null);

                int favorite = 0;
                // A missing row leaves favorite at 0, and 0 is then written.
                if (cursor.moveToNext()) {
                    favorite = cursor.getInt(0);
                }

                ContentValues cv = new ContentValues();
                cv.put("favorite", favorite & ~1);
                resolver.update(curUri, cv, null, null);
                cv.clear();
            } catch (Exception e) {
                Log.d2("GalleryCollection", "[onDeleteIBT] e1 = ", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        } else { // normal case
            if (mContext == null || g.isCloud()) {
                return;
            }

            StringBuilder whereGroup = new StringBuilder();
            whereGroup.append("_id" + " in (");
            whereGroup.append(g.Id()).append(")");

            Uri deleteUri = MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI;
            // File entries live under a different content URI, and their file on disk is removed
            // after the row is deleted.
            if (true == g.isFile()) {
                deleteUri = MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI;
            }

            try {
                resolver.delete(deleteUri, whereGroup.toString(), null);

                if (true == g.isFile()) {
                    File file = new File(g.getDataPath());

                    if (file.exists()) {
                        file.delete();
                    }
                }
            } catch (Exception e) {
                Log.d2("GalleryCollection", "[onDeleteIBT] e2 = ", e);
            }
        }

        try{
            // update deleted list to partial listener
            if (mPartialUpdateListener != null) {
                mPartialUpdateListener.updateDeleteList(g);
            }
        }catch(Exception e){
            Log.d2("GalleryCollection", "[onDeleteIBT] e3 = ", e);
        }
    }

    /**
     * Closes the committed and pending lists and drops the cache. It wakes any thread blocked in
     * either listener, so a running load returns early, and clears the cover. Listeners and
     * identity fields are kept.
     */
    public void release() {
        synchronized (mLockCommit) {
            if (mImageList != null) {
                mImageList.closeCursor();
                mImageList = null;
            }

            if (mTempImageList != null) {
                mTempImageList.closeCursor();
                mTempImageList = null;
            }
            mIsNeedCommitChange = false;
        }

        releaseListDataCache();

        if (mBlockingExpandListener != null) {
            mBlockingExpandListener.unlock();
        }

        if (mPartialUpdateListener != null) {
            mPartialUpdateListener.unlock();
        }
        mCoverMedia = null;
    }

    /**
     * Copies identity and display fields, cover (re-wrapped as a new CoverMedia) and the cache
     * flag. The bound data collection is shared by reference. Image lists, service types, date
     * name and listeners are not copied.
     */
    public void clone(GalleryCollection g) {
        if (g != null) {
            setCover(g.mCoverMedia);
            mLevel = g.mLevel;
            mDisplayName = g.mDisplayName;
            mPhotoCnt = g.mPhotoCnt;
            mFilter = g.mFilter;
            mCustomWhere = g.mCustomWhere;
            mSourceType = g.mSourceType;
            mId = g.mId;
            mType = g.mType;
            mContainsMediaTypes = g.mContainsMediaTypes;
            mSupportedMediaTypes = g.mSupportedMediaTypes;
            mIsVisible = g.mIsVisible;
            mEnableImageListCache = g.mEnableImageListCache;

            mSortOrder = g.mSortOrder;
            mDataCollection = g.mDataCollection;
        }
    }

    /**
     * Uses fixed keys, so each save overwrites whatever collection was saved before. apply writes
     * asynchronously.
     */
    public final void saveToPerference() {
        final SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(mContext);
        final SharedPreferences.Editor editor = pf.edit();
        onSaveToPerference(editor);
        editor.apply();
    }

    /**
     * Subclasses can add keys here. loadFromPerference reads the same four keys back.
     */
    protected void onSaveToPerference(SharedPreferences.Editor editor) {
        editor.putInt("collection_source", this.getSourceType());
        editor.putString("folder_type", this.mType);
        editor.putString("key_bucket_id", this.mId);
        editor.putString("key_folder_name", this.mDisplayName);
    }

    public final void loadFromPerference() {
        final SharedPreferences pf = PreferenceManager.getDefaultSharedPreferences(mContext);
        onLoadFromPreference(pf);
    }

    /**
     * Missing keys give source type 0 and empty strings for type, id and name.
     */
    protected void onLoadFromPreference(SharedPreferences pf) {
        this.mSourceType = pf.getInt("collection_source", 0);
        this.mType = pf.getString("folder_type", "");
        this.mId = pf.getString("key_bucket_id", "");
        this.mDisplayName = pf.getString("key_folder_name", "");
    }

    /**
     * Writes ten tokens in a fixed order that readFrom consumes by index. The cover token is empty
     * when there is no cover.
     */
    @Override
    public String toFormatedString() {

        final ArrayList<String> ret = new ArrayList<String>();

        ret.add(String.valueOf(mSourceType));
        ret.add(mId);
        ret.add(mType);
        ret.add(mDisplayName);
        ret.add(String.valueOf(mLevel));
        ret.add(String.valueOf(mPhotoCnt));
        ret.add(String.valueOf(mSupportedMediaTypes));
        ret.add(String.valueOf(mContainsMediaTypes));
        ret.add(String.valueOf(mIsVisible ? 1 : 0));
        ret.add(mCoverMedia == null ? "" : mCoverMedia.toFormatedString());

        return capAllHeader(ret);
    }

    /**
     * Text from another version is ignored and every field stays unchanged. The index advances in
     * the same order as toFormatedString wrote. An empty cover token keeps any existing cover, and
     * a non-empty one creates a cover on demand before parsing into it.
     */
    @Override
    public void readFrom(boolean bVersionChanged, int newVersion,
            int prevVersion, String text) throws Exception {

        int i = 0;

        final ArrayList<String> tokens = removeAllHeader(text);
        if (tokens == null || bVersionChanged) {
            return;
        }

        mSourceType = Integer.parseInt(tokens.get(i++));
        mId = tokens.get(i++);
        mType = tokens.get(i++);
        mDisplayName = tokens.get(i++);
        mLevel = Integer.parseInt(tokens.get(i++));
        mPhotoCnt = Integer.parseInt(tokens.get(i++));
        mSupportedMediaTypes = Integer.parseInt(tokens.get(i++));
        mContainsMediaTypes = Integer.parseInt(tokens.get(i++));
        mIsVisible = Integer.parseInt(tokens.get(i++)) == 1;

        if (tokens.get(i) != null && tokens.get(i).length() > 0) {
            if (this.mCoverMedia == null) {
                this.mCoverMedia = new CoverMedia(this);
            }
            this.mCoverMedia.readFrom(bVersionChanged, newVersion,
                    prevVersion, tokens.get(i++));
        }
    }

    /**
     * Identifies the collection by source, type and id only.
     */
    public final Intent getOutputIntent() {
        final Intent intent = new Intent();
        intent.putExtra("collection_source", getSourceType());
        intent.putExtra("collection_type", getType());
        intent.putExtra("collection_id", getId());

        return intent;
    }

    /*
     * return true, if application support physical operations.ex. make a copy,
     * move, delete. return false, if collection is virtual or cloud, or
     * operation currently is not supported.
     */
    public boolean supportPhysicalManagement() {
        if (!FileOperationManager.ENABLE_FILEOPERATION)
            return false;

        return !isVirtual() && !isCloud();
    }

    public Collection getData() {
        return mDataCollection;
    }

    public final int getSourceType() {
        return mSourceType;
    }

    /**
     * Taken from the first item of the committed list, not from mCoverMedia. Null until a list has
     * been committed.
     */
    public GalleryMedia getCoverGalleryMedia() {
        if (mImageList == null) {
            return null;
        }

        return mImageList.getMediaAt(0);
    }

    public void setExportedBundle(Bundle bundle) {
        mExportedBundle = bundle;
    }

    public Bundle getExportedBundle() {
        return mExportedBundle;
    }

    /**
     * Returns the cached bundle when there is one. Without a manager it returns that same field,
     * which is then null. Otherwise it refreshes the collection, and if binding failed it falls
     * back to the last bundle.
     */
    public Bundle getExportedBundle(CollectionManager<? extends AlbumCollection> collectionManager) {
        Bundle ret = null;

        if (mExportedBundle != null) {
            ret = mExportedBundle;
        } else if (collectionManager == null) {
            ret = mExportedBundle;
        } else {
            collectionManager.updateCollection(this, mSupportedMediaTypes, null);

            if (mDataCollection == null) {
                Log.w2("GalleryCollection", "[getExportedBundle]"
                        + " Failed to getCollection from MM, type = ", mType, ", id = ", mId,
                        ", source = ", mSourceType);
                ret = mExportedBundle; // return last known data
            } else {
                mExportedBundle = collectionManager.exportCollectionToBundle(mDataCollection,
                        mSupportedMediaTypes, null);
                ret = mExportedBundle;
            }
        }

        return ret;
    }

    public int getLevel() {
        return mLevel;
    }

    /**
     * A collection is ready once a media-manager collection has been bound. makeList refreshes
     * collections that are not ready before it loads.
     */
    public boolean isReady() {
        return mDataCollection != null;
    }

    /**
     * Tags need source type 5 together with one of the two cloud tag type strings.
     */
    public boolean isTag() {
        return isServiceTag() || isUserTag();
    }

    public boolean isServiceTag() {
        return getSourceType() == 5
                && "collection_cloudtag_service".equals(mType);
    }

    public boolean isUserTag() {
        return getSourceType() == 5
                && "collection_cloudtag_user".equals(mType);
    }

    /**
     * Source types 2 and 4 count as virtual. Delete methods only detach media from such
     * collections, and they report no physical management.
     */
    public boolean isVirtual() {
        final int type = getSourceType();
        return type == 2
                || type == 4;
    }

    /**
     * Highlight collections count as removable only with source type 0.
     */
    public boolean supportRemove() {
        return isVirtual()
                || (getSourceType() == 0
                && "collection_highlight".equals(getType()));
    }

    public boolean isAlbumsFolder() {
        boolean ret = false;
        final int type = getSourceType();
        if (type == 0) {
            ret = true;
        }
        return ret;
    }

    /**
     * Delegates to the partial listener, so it returns null before any partial load has run.
     */
    public ArrayList<GalleryMedia> getDeletedList() {
        return mPartialUpdateListener == null ? null : mPartialUpdateListener.getDeletedList();
    }

    /**
     * These three setters do nothing until a partial load has created the listener. Once set, the
     * next partial load applies the change locally and returns immediately.
     */
    public void setDeleteResult(ArrayList<GalleryMedia> deleteResult) {
        if (mPartialUpdateListener != null) {
            mPartialUpdateListener.setDeleteResult(deleteResult);
        }
    }

    public void setRemoveResult(ArrayList<GalleryMedia> removeResult) {
        if (mPartialUpdateListener != null) {
            mPartialUpdateListener.setRemoveResult(removeResult);
        }
    }

    public void setNewAddedUri(Uri uri) {
        if (mPartialUpdateListener != null) {
            mPartialUpdateListener.setNewAddedUri(uri);
        }
    }

    /**
     * 
     * @param size
     *            the size of the list you want, if size > real list size, it
     *            will return real list size
     * @return the media object arraylist desired, return null if no data at the
     *         time
     */
    public ArrayList<MediaObject> getMediaObjectList(int size) {
        if (mImageList == null) {
            return null;
        }

        // With size 50 and a count of 30, 30 items are read. Items whose media or data is null are
        // skipped, so the result can be shorter. A negative size makes the ArrayList constructor
        // throw.
        int listSize = Math.min(size, mImageList.getCount());

        ArrayList<MediaObject> returnList = new ArrayList<MediaObject>(listSize);

        for (int i = 0; i < listSize; i++) {
            GalleryMedia gMedia = mImageList.getMediaAt(i);
            MediaObject obj = gMedia == null ? null : gMedia.getData();
            if (obj != null) {
                returnList.add(obj);
            }
        }

        return returnList;
    }
}
