/*
 * Wraps a connection to the media manager service and turns its asynchronous grouping results into
 * lists of album collections for one bound listener. A caller first binds a level and a listener,
 * then calls requestCollectionList, which starts a grouping task and remembers its id in the
 * shared running task. Service callbacks arrive on the inner listener classes; they drop results
 * whose task id or level no longer match, build the list under the task lock, and hand it to the
 * listener through notifyUpdate. Almost every service call first checks that the service is alive
 * and, if not, blocks in Init until a connection callback wakes it, then checks again. The rest
 * are one-shot pass-throughs for editing collections, dates, tags, services and share thumbnails.
 */
package com.htc.album.modules.collection;

import static com.htc.opensense2.album.AlbumCommon.Constants.DEBUG;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CollectionName;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Subclasses choose the data source type and how each service collection becomes a C; everything
 * else, including task bookkeeping and listener dispatch, lives here.
 */
@SuppressWarnings("deprecation")
public abstract class CollectionManager<C extends AlbumCollection> {
    protected static final String TAG = "CollectionManager";
    /**
     * Public and not final, so any code can change this shared default.
     */
    public static int SOURCE_DEFAULT = 1023;

    /**
     * Passed as the source type to grouping, name refresh and logging; a value of 1 makes requests
     * carry the network-access flag.
     */
    abstract protected int getDataSourceType();
    /**
     * Called once per non-null service collection while building each list handed to the listener.
     */
    abstract protected C doCreateCollection(Context context, Collection dc);

    protected Context mContext = null;
    protected MediaManager mMediaManager = null;
    /**
     * Starts true so the first collection request asks the service to force a reload; each request
     * consumes the flag and setDirty raises it again.
     */
    protected boolean mIsDirty = true;

    /**
     * Init and unlock both take this lock, so a connection callback cannot signal between
     * connect() and await() and be missed; await releases it while waiting.
     */
    protected ReentrantLock mLocker = new ReentrantLock();
    protected Condition mLockerCondition = mLocker.newCondition();
    /**
     * Shared by requestCollectionList and the callbacks under mTaskLocker; its task id decides
     * which grouping results are still wanted.
     */
    protected MMTask mRunningTask = new MMTask();

    /**
     * Read under mTaskLocker by the callbacks; null makes them ignore results.
     */
    protected OnCollectionListUpdateListener<C> mListener = null;
    /**
     * Guards the running task, mListener, mGroupLevel, the callback list, the id map and the
     * display-name listener, so a bind or new request cannot interleave with a callback.
     */
    protected Object mTaskLocker = new Object();
    /**
     * Separate lock that only orders register and unregister of the collection-change listener.
     */
    private Object mOnChangeLocker = new Object();
    private boolean mIsRegistedOnCollectionChangeListener = false; 

    /**
     * Set by release; if the service connects afterwards, onServiceConnected tears the connection
     * down again.
     */
    private boolean mIsReleased = false;
    private boolean mIsServiceConnected = false;
    protected long mConnectTimeStart = 0;
    /**
     * Every callback here wakes any thread blocked in Init, whether the connection succeeded,
     * dropped or failed, so Init never waits past the first status change.
     */
    public class MMServiceStatusListener implements MediaManager.onMMServiceStatusListener {
        @Override
        public void onServiceConnected() {
            // Cost is measured from mConnectTimeStart, which Init sets just before connect().
            Log.d2(TAG, "[MMFlow][onServiceConnected] Cost = ", (SystemClock.elapsedRealtime() - mConnectTimeStart));
            mIsServiceConnected = true;
            // The flag is set before waking Init, so a woken caller that checks service state sees
            // the connection.
            unlock();
            // release does not disconnect while the service is not yet connected, so a release
            // that came first is repeated here once a connection exists.
            if (mIsReleased) {
                release();
            }
        }

        @Override
        public void onServiceDisconnected() {
            Log.d2(TAG, "[MMFlow][onServiceDisconnected]");
            // After this, release skips stopGrouping and disconnect.
            mIsServiceConnected = false;
            unlock();
        }

        @Override
        public void onServiceConnectionError(final String errorReason) {
            Log.d2(TAG, "[MMFlow][onServiceConnectionError] errorReason = ", errorReason);
            // The connected flag is left as it was; the woken Init caller then finds the service
            // not alive and the calling method returns its failure value.
            unlock();
        }
    }

    /**
     * Each Init registers a new instance, so the list accumulated in mCollections starts empty
     * again after every reconnect.
     */
    public class MMCollectiionChangedListener implements MediaManager.onGroupInfoChangeListener {
        /**
         * Accumulates pages of one grouping task; shared between the list and status callbacks
         * through the task lock.
         */
        protected ArrayList<Collection> mCollections = null;

        @Override
        public void onCollectionListUpdate(final int taskID, final ArrayList<Collection> collectionList, final int mode, final int level, final Bundle extras) {
            synchronized (mTaskLocker) {
                Log.d2("MMFlow", "[MMFlow][onCollectionListUpdate] taskID = ", taskID, ", mode = ", mode, ", level = ", level, ", sizeof(collectionList) = ", collectionList == null ? null : collectionList.size());
                // Results for another level are dropped, so a bind to a new level silences a task
                // started for the old one.
                if (level != mGroupLevel) {
                    Log.d2("MMFlow", "[MMFlow][onCollectionListUpdate] mGroupLevel = ", mGroupLevel, ", level = ", level, ", skip.");
                    return;
                }

                // Copied once so the same listener is checked and used even if bind runs right
                // after the lock is released.
                OnCollectionListUpdateListener<C> listener = mListener;
                // A stale task id, a missing listener, or a null or empty page leaves the
                // accumulated list unchanged.
                if (mRunningTask.mTaskID != taskID || listener == null || collectionList == null || collectionList.size() == 0)
                    return;

                // Mode 0 replaces everything seen so far and mode 1 appends, so a list of 1,500
                // sent as 1,000 then 500 ends with 1,500 entries; any other mode is only logged.
                if (mode == 0) {
                    mCollections = new ArrayList<Collection>();//clear previous data.
                    mCollections.addAll(collectionList);
                } else if (1 == mode) { //append
                    // Relies on an earlier mode-0 page or the start status to have created the
                    // list.
                    mCollections.addAll(collectionList);
                } else {
                    Log.w2("MMFlow", "[MMFlow][onCollectionListUpdate] mode = ", mode);
                }

                // 400: part of the list is available
                if (mRunningTask.mNeedPartialLoad)
                    notifyUpdate(listener, level, mCollections, 400);
            }
        }

        @Override
        public void onGroupStatusChanged(final int taskID, final int status, final int level, final Bundle extras) {
            synchronized (mTaskLocker) {
                Log.d2("MMFlow", "[MMFlow][onStatusChanged] taskID = ", taskID, ", status = ", status, ", level = ", level);
                if (level != mGroupLevel) {
                    Log.d2("MMFlow", "[MMFlow][onStatusChanged] mGroupLevel = ", mGroupLevel, ", level = ", level, ", skip.");
                    return;
                }

                OnCollectionListUpdateListener<C> listener = mListener;
                if (mRunningTask.mTaskID != taskID || listener == null)
                    return;

                // The status that the log names as completed hands over the full list; 2004
                // reports an error and 2001 resets the list and reports a start.
                if (2003 == status) {
                    Log.d2("MMFlow", "[MMFlow][onStatusChanged][GROUP_STATE_COMPLETED] Cost = ", (SystemClock.elapsedRealtime() - mRunningTask.mGroupingTimeStart), ", sizeof(mCollections) = ", mCollections == null ? null : mCollections.size());
                    final ArrayList<Collection> collections = mCollections;
                    // Clearing here is what ends a forced reload; a dirty request superseded
                    // before completing keeps the flag set for the next request.
                    mRunningTask.mIsDirtyRequest = false;
                    // Maps each collection id to its index in this completed list, so
                    // onDisplayNameUpdated can turn names into positions. Built even before the
                    // adapter sets its name listener (it does so only when bound, which may come
                    // after the grouping completed).
                    onGenerateIDMapping(collections);
                    // 600: the whole list is available
                    notifyUpdate(listener, level, collections, 600);

                } else if(2004 == status) {
                    // No list is delivered for this status; mCollections keeps whatever pages
                    // arrived.
                    listener.onUpdateError();
                    
                }else if(2001 == status) {
                    // Starting from an empty list means pages from an earlier run of the same
                    // manager cannot leak into this one.
                    mCollections = new ArrayList<Collection>();//clear previous data.
                    listener.onUpdateStart();
                }
            }
        }
    }

    /**
     * Callbacks are made while mTaskLocker is held, so implementations that call back into this
     * manager's locked methods on another thread would wait for them to return.
     */
    public interface OnCollectionListUpdateListener<C extends AlbumCollection> {
        public void onUpdateStart();
        /**
         * The state is 400 for a partial list and 600 for the complete one; the list may be null
         * when no collections were passed in.
         */
        public boolean onUpdate(final int state, final ArrayList<C> collectionList);
        public void onUpdateError();
    }

    /**
     * Only the latest request's values are kept; each requestCollectionList overwrites every field
     * except the dirty flag, which it ORs in.
     */
    public static class MMTask {
        public int mTaskID = -1;
        public int mMediaType = 1023;
        public int mLevel = 7;
        public long mGroupingTimeStart = 0;
        public Bundle mExtras = null;
        /**
         * Copied from the customization feature item on each request; when false, only the
         * completed list reaches the listener.
         */
        public boolean mNeedPartialLoad = false;
        /**
         * Stays true from a dirty request until a grouping task completes, so the force-reload
         * flag survives superseded requests.
         */
        public boolean mIsDirtyRequest = false;
        protected MMTask(){}
    }

    /**
     * The service is not connected here; the first call that needs it connects lazily through
     * Init.
     */
    public CollectionManager(final Context context){
        mContext = context;
        mMediaManager = new MediaManager(mContext);
    }

    /**
     * Taking the task lock makes a level change atomic with respect to callbacks, which compare
     * each result's level with mGroupLevel.
     */
    public void bind(final int level, OnCollectionListUpdateListener<C> listener) {
        synchronized (mTaskLocker) {
            mGroupLevel = level;
            mListener = listener;
        }
    }

    /**
     * Not synchronized; the next requestCollectionList reads and clears the flag.
     */
    public void setDirty(){
        mIsDirty = true;
    }

    /**
     * Blocks the calling thread until a service status callback or release signals, with no
     * timeout, so it must not be called from the thread that delivers those callbacks.
     */
    protected void Init(){
        // Held across listener setup and connect() so the callback's signal waits until await()
        // has released the lock.
        mLocker.lock();
        mConnectTimeStart = SystemClock.elapsedRealtime();
        final boolean enableDataListCache = enableDataListCache();
        // Listeners are installed before connect() so no early callback is lost.
        mMediaManager.setMMServiceStatusListener(new MMServiceStatusListener());
        mMediaManager.setGroupInfoChangeListener(new MMCollectiionChangedListener());
        mMediaManager.setDisplayNameUpdateListener(new MMDisplayNameUpdateListener());
        mMediaManager.enableCache(enableDataListCache);
        // The result is only logged; callers learn the outcome by checking isMMServiceReady after
        // Init returns.
        int result = mMediaManager.connect();

        Log.d2(TAG, "[MMFlow][Init] init MediaManager sourceType = ", getDataSourceType(), ", enableDataListCache = ", enableDataListCache, ", mConnectTimeStart = ", mConnectTimeStart, ", result = ", result);
        try {
            // wait until the service connection callback signals
            mLockerCondition.await();
        } catch (Exception ex) {
            // An interrupt ends the wait early; the caller then sees whatever state the service is
            // in.
            Log.w2(TAG, "[MMFlow][Init] ex = ", ex);
        } finally {
            mLocker.unlock();
        }
    }

    /**
     * Subclasses override this to turn on the service's data-list cache; it is read once per Init.
     */
    protected boolean enableDataListCache() {
        return false;
    }

    /**
     * Wakes every thread waiting in Init; it is called from each status callback and from release.
     */
    private void unlock(){
        mLocker.lock();
        try {
            mLockerCondition.signalAll();
        } catch(Exception ex) {
        } finally {
            mLocker.unlock();
        }
    }

    /**
     * Safe to call before connection: it wakes waiting callers, marks the manager released, and
     * disconnects now only if connected, otherwise onServiceConnected repeats it.
     */
    public void release(){
        Log.d2(TAG, "[MMFlow][release] sourceType = ", getDataSourceType(), ", enableDataListCache = ", enableDataListCache(), ", mIsServiceConnected = ", mIsServiceConnected, ", code = ", hashCode());
        // Woken Init callers return before the released flag is set, then find the service state
        // and proceed or fail on their own.
        unlock();
        mIsReleased = true;
        try {
            MediaManager mediaManager = mMediaManager;
            // Any exception from the service calls is caught and logged, so release never throws.
            if (mediaManager != null && mIsServiceConnected) {
                mediaManager.stopGrouping();
                mediaManager.disConnect();
                mediaManager.setGroupInfoChangeListener(null);
                mediaManager.setMMServiceStatusListener(null);
                mediaManager.setDisplayNameUpdateListener(null);
            }
        }catch(Exception ex) {
            Log.d2(TAG, "[release] e, ", ex);
        }
    }

    /**
     * Registers at most once; a second call while registered, or a null listener, does nothing but
     * log.
     */
    public void registerOnCollectionChangeListener(MediaManager.onCollectionChangeListener listener) {
        try {
            synchronized (mOnChangeLocker) {
                if ((listener != null) && (mMediaManager != null)
                    && (!mIsRegistedOnCollectionChangeListener)) {
                    mMediaManager.registerOnCollectionChangeListener(listener);
                    mIsRegistedOnCollectionChangeListener = true;
                }
                Log.d2(TAG, "[doRegisterOnCollectionChangeListener] collectionManager = ", hashCode(), ", isRegisted = ", mIsRegistedOnCollectionChangeListener, " isNull(mMediaManager) == ", (mMediaManager == null));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The flag keeps the service from being asked to unregister when nothing is registered.
     */
    public void unRegisterOnCollectionChangeListener() {
        try {
            synchronized (mOnChangeLocker) {
                Log.d2(TAG, "[unRegisterOnCollectionChangeListener] collectionManager = ", hashCode(),
                    ", mIsRegisterOnCollectionChange = ", mIsRegistedOnCollectionChangeListener);
                if ((mMediaManager != null) && (true == mIsRegistedOnCollectionChangeListener)) {
                    mMediaManager.unRegisterOnCollectionChangeListener();
                    mIsRegistedOnCollectionChangeListener = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Level of the bound listener; requests and callbacks for any other level are skipped.
     */
    private int mGroupLevel = 7;
    /**
     * Unlike the other service calls this one does not connect first, so it needs a live service;
     * a null extras becomes a new bundle, while a given one is written to.
     */
    public void requestUpdateCollectionName(final int level, final Bundle extras) {
        final Bundle In = (extras == null ? new Bundle() : extras);
        final boolean isNetworkAcessEnable = GallerySettingsHelper.isAutoRetrieveEnabled(mContext);
        In.putBoolean("key_boolean_allow_network_access", isNetworkAcessEnable);// let MMP auto retrieve.
        boolean result = mMediaManager.requestUpdateCollectionName(getDataSourceType(), level, In);
        if (DEBUG) Log.d2(TAG, "[requestUpdateCollectionName] sourceType = ", getDataSourceType(), ", level = ", level, ", isNetworkAcessEnable = ", isNetworkAcessEnable, ", result = ", result);
    }

    /**
     * Returns false when the service cannot be reached or the level no longer matches the bound
     * one; otherwise starts a grouping task whose results arrive later on the listener.
     */
    public boolean requestCollectionList(int serviceType, int mediaType, int level, Bundle extras) {
        Log.d2(TAG, "[MMFlow][requestCollectionList][+] mMediaType = ", mediaType, ", level = ", level);
        // Connects lazily; the second check catches a connection that failed or was released.
        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            Log.w2(TAG, "[MMFlow][requestCollectionList] MM not ready.");
            return false;
        }

        // Works on a copy so the caller's bundle is not changed, then drops keys that carry
        // collection data, selections and streams, which the grouping request does not use.
        final Bundle In = (extras != null ? new Bundle(extras) : new Bundle());
        In.remove("collection_info");
        In.remove("collection_data");
        In.remove(Intent.EXTRA_STREAM);
        In.remove("key_selected_media");
        In.remove("key_selected_media_parcel");
        In.remove("key_source_image");
        final int sourceType = getDataSourceType();
        // Read only for the debug log.
        final int mode = In.getInt("filter", 0);

        // Consumed here, before the level check below, so each dirty mark forces reload on one
        // request.
        final boolean isDirty = mIsDirty;
        mIsDirty = false;
        In.putBoolean("key_boolean_request_collection_name", true);
        // Subclass hook that may add to the bundle before the filter keys are read from it.
        onPreLoadCollectionList(mContext, level, mediaType, In);

        // The custom where clause and the mime-type filter are joined into one SQL filter.
        final String condSQL = In.getString("key_custom_where");
        final String mimeTypeS = In.getString("MimeTypeFilter");
        String mimeTypeSQL = (mimeTypeS == null ? null : AlbumObjectManager.getSQLFilterMimeTypes(mimeTypeS));
        final String filter = ImageManager.appendWhere(mimeTypeSQL, condSQL);

        if (filter != null) {
            // The filter goes under one of three keys: the files key when the mime filter names
            // any of the three listed kinds, else the video key when mediaType shares no bit with
            // 257, else the image key when it shares none with 528, else the files key.
            if ((mimeTypeS != null) && ((mimeTypeS.contains("media/dual_lens_with_depthmap_only"))
                    || (mimeTypeS.contains("media/dual_lens_with_depthmap_and_face"))
                    || (mimeTypeS.contains("media/request_media_with_face_only")))) {
                In.putString("key_custom_files_where", filter);
            } else if (0 == (mediaType & 257)) {
                In.putString("key_custom_video_where", filter);
            } else if (0 == (mediaType & 528)) {
                In.putString("key_custom_image_where", filter);
            } else {
                    In.putString("key_custom_files_where", filter);
            }
        }

        boolean isNetworkAcessEnable = false;
        // Only source type 1 gets the network-access flag, taken from the auto-retrieve setting.
        if (1 == sourceType){//request web albums
            isNetworkAcessEnable =  GallerySettingsHelper.isAutoRetrieveEnabled(mContext);
            In.putBoolean("key_boolean_allow_network_access", isNetworkAcessEnable);// let MMP auto retrieve.
        }

        // The cloud check runs first, so with cloud disabled every request uses service type 1,
        // even one that asked for 0.
        if (!enableCloud())
            serviceType = 1;

        // A zero service type is replaced by 31 when cloud is enabled.
        if (serviceType == 0)
            serviceType = 31;

        In.putInt("key_integer_service_type", serviceType);
        if (DEBUG) Log.d2(TAG, "LEnd,mode=", mode, ", sourceType = ", sourceType, ", serviceType = ", serviceType, ", mediaType = ", mediaType, ", sqlF = ", filter, ", isNetworkAcessEnable = ", isNetworkAcessEnable, ", isDirty = ", isDirty);
        // Page size for partial loading; 1000 unless a subclass overrides getPartialLoadSize.
        In.putInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", getPartialLoadSize());
        In.putBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false);

        // Everything from the level check to startGrouping runs under the task lock, so a callback
        // cannot compare against a half-updated task.
        synchronized (mTaskLocker) {
            // bind may have moved to another level since this request was issued, in which case
            // nothing is started.
            if (level != mGroupLevel) {
                Log.d2(TAG, "[MMFlow][requestCollectionList] mGroupLevel = ", mGroupLevel, ", level = ", level, ", skip.");
                return false;
            }

            // ORed rather than assigned, so an earlier dirty request that never completed still
            // forces this one to reload.
            mRunningTask.mIsDirtyRequest |= isDirty;
            In.putBoolean("key_boolean_force_reload", mRunningTask.mIsDirtyRequest);
            mRunningTask.mNeedPartialLoad = CustFeatureItem.enableCollectionListPartialLoad();
            mRunningTask.mGroupingTimeStart = SystemClock.elapsedRealtime();
            mRunningTask.mMediaType = mediaType;
            mRunningTask.mLevel = level;
            // A fresh task id makes callbacks for any earlier task fail the id check and be
            // ignored.
            mRunningTask.mTaskID = mMediaManager.genTaskId(null);
            In.putInt("key_int_task_id", mRunningTask.mTaskID);
            mRunningTask.mExtras = In;
            // The returned id is only logged; callbacks are matched against the id generated
            // above.
            final int retTaskID = mMediaManager.startGrouping(sourceType, mediaType, level, In);
            
            Log.d2(TAG, "[requestCollectionList][-] mTaskID = ", mRunningTask.mTaskID, ", retTaskID = ", retTaskID, ", isDirty = ", isDirty,
                    ", MMTask.mIsDirtyRequest = ", mRunningTask.mIsDirtyRequest,
                    ", groupingStart = ", mRunningTask.mGroupingTimeStart,
                    ", extras = ", (In == null ? null : In.toString()),
                    ", [PartialLoadFlow] mNeedPartialLoad = ", mRunningTask.mNeedPartialLoad, ", level = ", mRunningTask.mLevel);
        }
        return true;
    }

    /**
     * Empty hook; subclasses may add keys to out_extras before the filter is built.
     */
    protected void onPreLoadCollectionList(Context context, final int level, final int sources, final Bundle out_extras) {
    }

    /**
     * Subclasses may change the page size sent with each collection request.
     */
    protected int getPartialLoadSize() {
        return 1000;
    }

    private boolean enableCloud() {
        return CustFeatureItem.isEnableCloud();
    }

    /**
     * Returns -1 when ids, target or its data are null or the service cannot be reached; otherwise
     * returns the service's result.
     */
    public int addToCollection(long[] mediaIDs, GalleryCollection out_collection, final Bundle extras){
        Collection collection = null;
        // The assignment inside the condition leaves collection null in the log below when
        // out_collection itself was null.
        if (mediaIDs != null && out_collection != null && (collection = out_collection.getData()) != null) {
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                return -1;
            }

            long timeStart = SystemClock.elapsedRealtime();
            final int result = mMediaManager.addToCollection(mediaIDs, collection, extras);
            long Cost = SystemClock.elapsedRealtime() - timeStart;
            Log.d2(TAG, "[addToCollection] timeCost = ", Cost, ", result = ", result);
            return result;
        }

        Log.w2(TAG, "[removeFromCollection] isNull(media) = ", (mediaIDs == null)
            , "isNull(target) = ", (out_collection == null), ", isNull(dataCollection) = ", (collection == null));
        return -1;
    }

    /**
     * Same flow as addToCollection, but for cloud media object ids.
     */
    public int addCloudToCollection(String[] MOIDs, GalleryCollection out_collection, final Bundle extras){
        Collection collection = null;
        if (MOIDs != null && out_collection != null && (collection = out_collection.getData()) != null) {
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                return -1;
            }

            long timeStart = SystemClock.elapsedRealtime();
            final int result = mMediaManager.addToCollection_Cloud(MOIDs, collection, extras);
            long Cost = SystemClock.elapsedRealtime() - timeStart;
            Log.d2(TAG, "[addCloudToCollection] timeCost = ", Cost, ", result = ", result);
            return result;
        }

        Log.w2(TAG, "[addCloudToCollection] isNull(cloudIds) = ", (MOIDs == null)
            , "isNull(target) = ", (out_collection == null), ", isNull(dataCollection) = ", (collection == null));
        return -1;
    }

    /**
     * Returns nothing, so a caller cannot tell a skipped rename from one the service rejected.
     */
    public void renameCollection(AlbumCollection source, final String newName, final Bundle extras){
        Collection collection = null;
        if (source == null || (collection = source.getData()) == null) {
            Log.w2(TAG, "[renameFolder] isNull(target)", (source == null), ", isNull(dataCollection) = ", (collection == null));
            return;
        }

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            return;
        }

        long timeStart = SystemClock.elapsedRealtime();
        mMediaManager.renameCollection(collection, newName, extras);
        long Cost = SystemClock.elapsedRealtime() - timeStart;
        Log.d2(TAG, "[renameCollection] timeCost = ", Cost);
    }

    /**
     * A null mediaIDs array is not rejected here; it is passed to the service as is.
     */
    public int removeFromCollection(long[] mediaIDs, GalleryCollection collection, final Bundle extras){
        Collection dc = null;
        // Only the target collection and its data are required.
        if (collection != null && (dc = collection.getData()) != null) {
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                return -1;
            }

            long timeStart = SystemClock.elapsedRealtime();
            final int result = mMediaManager.removeFromCollection(mediaIDs, dc, extras);
            long Cost = SystemClock.elapsedRealtime() - timeStart;
            Log.d2(TAG, "[removeFromCollection] timeCost = ", Cost, ", result = ", result);
            return result;
        }

        Log.w2(TAG, "[removeFromCollection] isNull(target) = ", (collection == null), ", isNull(dataCollection) = ", (dc == null));
        return -1;
    }

    /**
     * Same flow as removeFromCollection, for cloud media object ids; a null id array is passed
     * through.
     */
    public int removeCloudFromCollection(String[] MOIDs, GalleryCollection collection, final Bundle extras){
        Collection dc = null;
        if (collection != null && (dc = collection.getData()) != null) {
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                return -1;
            }

            long timeStart = SystemClock.elapsedRealtime();
            final int result = mMediaManager.removeFromCollection_Cloud(MOIDs, dc, extras);
            long Cost = SystemClock.elapsedRealtime() - timeStart;
            Log.d2(TAG, "[removeCloudFromCollection] timeCost = ", Cost, ", result = ", result);
            return result;
        }

        Log.w2(TAG, "[removeCloudFromCollection] isNull(target) = ", (collection == null), ", isNull(dataCollection) = ", (dc == null));
        return -1;
    }

    /**
     * Returns null when context is null or the service cannot be reached.
     */
    public AlbumCollection createCollection(Context context, String name, final Bundle extras, int fromSource, String toType) {
        if (context == null) {
            Log.w2(TAG, "[createCollection] isNull(context) = ", (context == null));
            return null;
        }

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            return null;
        }

        long timeStart = SystemClock.elapsedRealtime();
        // Always creates at level 7, whatever level the manager is bound to.
        Collection dc = mMediaManager.createCollection(fromSource, toType, name, 7, extras);
        long Cost = SystemClock.elapsedRealtime() - timeStart;
        Log.d2(TAG, "[createCollection] timeCost = ", Cost);
        // The service result is wrapped by the maker, which receives it even when it is null.
        return CollectionMaker.makeCollection(context, dc);
    }

    /**
     * Returns out_collection itself, refreshed from the service unless its data is already cached;
     * returns null only for a null input or an unreachable service.
     */
    public GalleryCollection updateCollection(GalleryCollection out_collection, int mediaType, Bundle extras) {
        if (out_collection == null) {
            return null;
        }

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            Log.w2(TAG, "[MMFlow][updateCollection] MM not ready.");
            return null;
        }

        // A true force-update flag in extras bypasses the cache check below.
        final boolean updateCollection = (extras == null) ? false : extras.getBoolean("key_boolean_force_update_collection", false);
        Collection dataCollection = out_collection.getData();
        // Data from any source type other than 2 counts as a cache hit, so only type-2 collections
        // or collections without data are fetched again.
        if (dataCollection != null && dataCollection.getSourceType() != 2 && !updateCollection)
            return out_collection;//hit cache.

        // The caller's bundle is used and written to directly when given.
        Bundle In = (extras == null ? new Bundle() : extras);
        In.putBoolean("quick_get_collection", true);
        In.putBoolean("key_boolean_request_collection_name", true);
        boolean isNetworkAcessEnable = false;
        final int sourceType = out_collection.getSourceType();
        if (1 == sourceType) {// request web albums
            isNetworkAcessEnable = GallerySettingsHelper.isAutoRetrieveEnabled(mContext);
            In.putBoolean("key_boolean_allow_network_access", isNetworkAcessEnable);// let MMP auto retrieve.
        }

        final long timeStart = SystemClock.elapsedRealtime();
        final String type = out_collection.getType();
        final String id = out_collection.getId();
        // The lookup uses the source type, type and id held by out_collection, not by its bound
        // data.
        Collection c = mMediaManager.getCollection(sourceType, type, id, In);
        final long timeCost = SystemClock.elapsedRealtime() - timeStart;
        if (c != null) {
            if (DEBUG) {
                Log.d2(TAG, "[MMFlow][updateCollection] getCollection from MM, sourceType = ", c.getSourceType(), ", collectionType = ", c.getCollectionType(),
                    ", Id = ", c.getId(), ", time = ", c.getTime(), ", cost = ", timeCost, ", collection = ", c, ", isNetworkAcessEnable = ", isNetworkAcessEnable, ", forceReload = ", updateCollection);
            }
            // Binding the result replaces the collection's data in place, so references held by
            // callers see the update.
            out_collection.bindData(c);
        }else{
            Log.w2(TAG, "[MMFlow][updateCollection] Unable to getCollection() from MM, sourceType = ", sourceType
            , ", collectionType = ", type, ", Id = ", id, ", cost = ", timeCost
            , ", collection = ", c, ", isNetworkAcessEnable = ", isNetworkAcessEnable);
            // On a failed lookup the exported bundle is emptied and the count set to zero, but any
            // previously bound data is kept.
            out_collection.setExportedBundle(new Bundle());
            out_collection.setPhotoCount(0);
        }
        return out_collection;
    }

    /**
     * The service manager is created in the constructor, so the null branch covers only a subclass
     * clearing it.
     */
    public boolean isMMServiceReady() {
        return (mMediaManager == null ? false : mMediaManager.isServiceAlive());
    }

    /**
     * Returns 0 when the service cannot be reached.
     */
    public int genTaskId() {
        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            Log.w2(TAG, "[MMFlow][genTaskId] MM not ready.");
            return 0;
        }

        return mMediaManager.genTaskId(null);
    }

    /**
     * Returns the caller's taskId, not the one the service returns, and 0 when collection is null
     * or the service is unreachable; extras must be non-null because it is written to directly.
     */
    public int expand(Collection collection, int taskId, int serviceType, int mediaType, Bundle extras, MediaManager.onExpandResultListener listener) {
        if (collection == null)
            return 0;
        
        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            Log.w2(TAG, "[MMFlow][expand] MM not ready.");
            return 0;
        }

        // Replaces any earlier expand listener, so only the latest expand call's listener receives
        // results.
        mMediaManager.setExpandResultListener(listener);
        // Same service-type rule as requestCollectionList: cloud disabled forces 1, otherwise 0
        // becomes 31.
        if (!enableCloud())
            serviceType = 1;

        if (serviceType == 0)
            serviceType = 31;

        // Unlike requestCollectionList, this edits the caller's bundle in place rather than a
        // copy.
        extras.putInt("key_integer_service_type", serviceType);
        extras.remove("collection_info");
        extras.remove("collection_data");
        extras.remove("key_source_image");
        extras.remove("key_selected_media_parcel");
        extras.remove("key_selected_media");
        extras.remove("key_selected_media_parcel");
        extras.remove(Intent.EXTRA_STREAM);
        // Results are matched by the caller's task id, which the expand listener receives.
        extras.putInt("key_int_task_id", taskId);

        extras.putBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE", false);
        final int retTaskID = mMediaManager.expand(collection, mediaType, extras);
        Log.d2(TAG, "[thumbupdate][MMFlow][expand] taskId = ", taskId, ", retTaskID = ", retTaskID, ", sourceType = ", collection.getSourceType(), ", serviceType = ", serviceType, ", collectionType = ", collection.getCollectionType(), ", mediaType = ", mediaType, ", collection.getId = ", collection.getId(), ", extras = ", (extras == null ? null : extras.toString()));
        return taskId;
    }

    /**
     * Set and read only under mTaskLocker; null makes display-name callbacks return after logging.
     */
    private OnTimelineNameRetrieveListener mDisplayNameListener = null;
    /**
     * Positions passed to onTimelineNameRetrieved are indexes in the last completed collection
     * list, taken from mIDMap.
     */
    public interface OnTimelineNameRetrieveListener {
        void onTimelineNameRetrieveStart();
        void onTimelineNameRetrieveComplete();
        void onTimelineNameRetrieved(int position, String id, String collectionType, String name, String dateName, String locale);
        void onTimelineNameRetrieveError();
    }

    /**
     * May be set after a grouping task has already completed; the id map built at completion still
     * serves later name updates.
     */
    public void setTimelineNameRetrieveListener(OnTimelineNameRetrieveListener l) {
        synchronized (mTaskLocker) {
            mDisplayNameListener = l;
            Log.d2(TAG, "[CollectionManager][setTimelineNameRetrieveListener] mGroupLevel = ", mGroupLevel, " isNull(listener) = ", (l == null));
        }
    }

    /**
     * Rebuilt at each completed grouping, under mTaskLocker; null until the first completion.
     */
    HashMap<String, Integer> mIDMap = null;
    /**
     * With a null list the map is empty, so every later name lookup misses.
     */
    private void onGenerateIDMapping(final ArrayList<Collection> collections) {
        final int size = (collections == null ? 0 : collections.size());
        mIDMap = new HashMap<String, Integer>(size);
        // Indexes count null entries too; a duplicate id keeps the later index, so ids a, b, a map
        // a to 2.
        for (int i = 0; i < size; i++) {
            Collection e = collections.get(i);
            if (e != null) {
                mIDMap.put(e.getId(), i);
            }
        }
    }

    /**
     * Both callbacks run under mTaskLocker and swallow exceptions, so a failing display listener
     * only produces a log line.
     */
    private class MMDisplayNameUpdateListener implements MediaManager.onDisplayNameUpdateListener {
        @Override
        public void onDisplayNameRetrieverStateChange(final int taskID, final int state) {
            try {
                synchronized (mTaskLocker) {
                    final OnTimelineNameRetrieveListener displayListener = mDisplayNameListener;
                    if (displayListener == null) {
                        Log.d2(TAG, "[MMFlow][onDisplayNameRetrieverStateChange] taskID = ", taskID, ", state = ", state, ", isNull(displayListener) = ", (displayListener == null));
                        return;
                    }

                    // 1000, 1001 and 1002 map to start, error and complete; any other state is
                    // only logged.
                    switch(state) {
                    case 1000:
                        displayListener.onTimelineNameRetrieveStart();
                        break;
                    case 1001:
                        displayListener.onTimelineNameRetrieveError();
                        break;
                    case 1002:
                        displayListener.onTimelineNameRetrieveComplete();
                        break;
                    default:
                        break;
                    }
                    Log.d2(TAG, "[onDisplayNameRetrieverStateChange] taskID = ", taskID, ", state = ", state);
                }
            }catch(Exception e) {
                Log.d2(TAG, "[onDisplayNameRetrieverStateChange] e = ", e);
            }
        }

        @Override
        public void onDisplayNameUpdated(final int taskID, final int level, final ArrayList<CollectionName> collectionNames, final Bundle extras) {
            try {
                synchronized (mTaskLocker) {
                    final OnTimelineNameRetrieveListener displayListener = mDisplayNameListener;
                    final HashMap<String, Integer> mapping = mIDMap;
                    // Compared with the running task's level, set by the last request, rather than
                    // the bound level.
                    if (mRunningTask.mLevel != level || collectionNames == null || collectionNames.size() == 0 || displayListener == null) {
                        Log.d2(TAG, "[MMFlow][onDisplayNameUpdated] level = ", level, ", mLevel = ", mRunningTask.mLevel, ", mIDMap = ", (mapping == null ? null : mapping.size()), ", sizeof(nameList) = ", collectionNames == null ? null : collectionNames.size(), ", isNull(displayListener) = ", (displayListener == null));
                        return;
                    }

                    for (CollectionName c : collectionNames) {
                        if (c != null) {
                            String collectionId = c.getCollectionID();
                            // With no map yet every name is reported at position -1; with a map,
                            // ids not in the last completed list give null and are skipped.
                            final Integer position = (mapping == null ? Integer.valueOf(-1) : mapping.get(collectionId));

                            if (position != null) {
                                displayListener.onTimelineNameRetrieved(position, c.getCollectionID(), c.getCollectionType(), c.getDisplayName(), c.getDateName(), c.getLocale());
                            }
                        }
                    }
                }
            }catch(Exception e) {
                Log.d2(TAG, "[onDisplayNameUpdated] e = ", e);
            }
        }
    }

    /**
     * Converts service collections into subclass collections in their order, skipping null
     * entries, then calls the listener on the calling thread.
     */
    protected void notifyUpdate(OnCollectionListUpdateListener<C> listener, final int level, ArrayList<Collection> collections, final int state) {
        ArrayList<C> CollectionList = null;
        // A null list is passed on to the listener as null rather than as an empty list.
        if (collections != null) {
            CollectionList = new ArrayList<C>(collections.size());
            for (Collection dc : collections) {
                if (dc == null)
                    continue;

                if (DEBUG) {
                    MediaObject cover = dc.getCoverMedia();
                    ArrayList<MediaObject> mos = dc.getCoverMediaList(null);
                    Log.d2(TAG, "LC,type=", dc.getCollectionType(), ",id=", dc.getId(), ",level=", dc.getLevel(), ",name=", dc.getName(), ",date=", dc.getDateName()
                    , ",locale=", dc.getNameLocale(), ",lat=", dc.getLatitude(), ",lng=", dc.getLongitude(), ",cnt=", dc.getTotalCount(), ",cover=", (cover != null ? cover.getDataPath() : "null"), ",coverList=", (mos != null ? mos.size() : "null"));
                }

                // Called under mTaskLocker when reached from the callbacks, so a slow subclass
                // conversion holds up bind and new requests.
                C c = doCreateCollection(mContext,dc);
                CollectionList.add(c);
            }
        }
        // The listener's boolean result is ignored.
        listener.onUpdate(state, CollectionList);
    }

    /**
     * Static, so it needs no connected manager; exceptions are caught and the elapsed time is
     * logged either way.
     */
    public static final void cloneSources(Context context, Uri sourceUri, ArrayList<Uri> targetUris, Bundle opt) {
        long Cost = SystemClock.elapsedRealtime();
        try {
            MediaManager.cloneSources(context, sourceUri, targetUris, opt);
        }catch(Exception e) {
            Log.d2("[cloneSources] ex", e);
        }finally{
            Cost = SystemClock.elapsedRealtime() - Cost;
            Log.d2("[cloneSources] Cost = ", Cost);
        }
    }

    /**
     * Cached after the first non-null result and never refreshed; a null result is not cached and
     * is fetched again next call.
     */
    String[] mVirtualAlbumsOrder = null;
    public String[] getVirtualAlbumsOrder() {
        if (mVirtualAlbumsOrder != null)
            return mVirtualAlbumsOrder;

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            Log.w2(TAG, "[MMFlow][getVirtualAlbumsOrder] MM not ready.");
            return null;
        }

        // Fetched only once the service is confirmed alive.
        mVirtualAlbumsOrder = mMediaManager.getVirtualAlbumSortList();
        return mVirtualAlbumsOrder;
    }

    /**
     * Returns null for a null collection or an unreachable service; otherwise the service's
     * bundle.
     */
    public Bundle exportCollectionToBundle(Collection c, int type, Bundle extras) {
        if (c == null)
            return null;

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            Log.w2(TAG, "[MMFlow][exportCollectionToBundle] MM not ready.");
            return null;
        }

        return mMediaManager.exportCollectionToBundle(c, type, extras);
    }

    /**
     * Returns false on any failure, including exceptions, which are caught and logged.
     */
    public boolean updateCollectionDateTime(GalleryCollection gCollection, int year, int month, int day ) {
        boolean updateResult = false;
        try{
            if (gCollection == null) {
                Log.w2(TAG, "[EditDateFlow][updateCollectionDateTime] gCollection is null." );
                return updateResult;
            }
    
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                Log.w2(TAG, "[EditDateFlow][updateCollectionDateTime] MM not ready.");
                return updateResult;
            }

            // A collection without data is first refreshed through updateCollection so the date
            // change has something to act on.
            Collection mDataCollection = gCollection.getData();
            if (mDataCollection == null) {
                // Passing null extras means no force flag, which is fine here because the data is
                // missing and the cache check cannot hit.
                updateCollection(gCollection, gCollection.getSupportedMediaTypes(), null);
                mDataCollection = gCollection.getData();
                if (mDataCollection == null) {
                    Log.w2(TAG, "[EditDateFlow][updateCollectionDateTime] mDataCollection not ready." );
                    return updateResult;
                }
            }

            long timeStart = SystemClock.elapsedRealtime();
            updateResult = mMediaManager.updateCollectionDateTime(mDataCollection, year, month, day, null);
            long Cost = SystemClock.elapsedRealtime() - timeStart;
            if (DEBUG) Log.d2(TAG, "[EditDateFlow][updateCollectionDateTime] retval = ", updateResult, ", MM-TimeCost = ", Cost, ", year = ", year, ", month = ", month, ", day = ", day);
        }catch(Exception e) {
            Log.w2(TAG, "[EditDateFlow][updateCollectionDateTime] e = ", e);
        }
        return updateResult;
    }

    /**
     * Returns false for a null list, an unreachable service or any exception; an empty list is
     * passed on as an empty array.
     */
    public boolean updateMediaObjectDateTime(ArrayList<GalleryMedia> medias, int year, int month, int day) {
        boolean updateResult = false;
        try{
            if (medias == null) {
                Log.w2(TAG, "[EditDateFlow][updateMediaObjectDateTime][MediaObjects] medias is null." );
                return updateResult;
            }
    
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                Log.w2(TAG, "[EditDateFlow][updateMediaObjectDateTime][MediaObjects] MM not ready.");
                return updateResult;
            }

            // Builds an array matching the list one to one, so a media without data contributes a
            // null entry at its index.
            final int size = medias.size();
            MediaObject[] mediaObjects = new MediaObject[size];
            for (int i = 0; i < size; i++) {
                GalleryMedia gm = medias.get(i);
                mediaObjects[i] = gm.getData();
            }

            long timeStart = SystemClock.elapsedRealtime();
            updateResult = mMediaManager.updateMediaObjectDateTime(mediaObjects, year, month, day, null);
            long Cost = SystemClock.elapsedRealtime() - timeStart;
            if (DEBUG) Log.d2(TAG, "[EditDateFlow][updateMediaObjectDateTime][MediaObjects] retval = ", updateResult, ", MM-TimeCost = ", Cost, ", year = ", year, ", month = ", month, ", day = ", day);
        }catch(Exception e) {
            Log.w2(TAG, "[EditDateFlow][updateMediaObjectDateTime][MediaObjects] e = ", e);
        }
        return updateResult;
    }

    /**
     * Returns null for a null media, an unreachable service, a failed lookup or an exception.
     */
    public ArrayList<ServiceObject> getAssociatedServices(final GalleryMedia media) {
        ArrayList<ServiceObject> services = null;
        try {
            if (media == null) {
                Log.w2(TAG, "[HTCAlbum][CollectionManager][getAssociatedServices]: skip 1");
                return services;
            }
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                Log.w2(TAG, "[HTCAlbum][CollectionManager][getAssociatedServices]: skip 2");
                return services;
            }
            long timeStart = SystemClock.elapsedRealtime();
            // Asks the service which services hold duplicates of this media's data.
            services = mMediaManager.getDupServices(media.getData(), null);
            long Cost = SystemClock.elapsedRealtime() - timeStart;

            if (services != null) {
                if (DEBUG) Log.d2(TAG, "[HTCAlbum][CollectionManager][getAssociatedServices]: MM-TimeCost = ", Cost, ", count: ",services.size());
            } else {
                if (DEBUG) Log.d2(TAG, "[HTCAlbum][CollectionManager][getAssociatedServices]: MM-TimeCost = ", Cost, ", empty. ");
            }
        }catch(Exception e) {
            Log.w2(TAG, "[HTCAlbum][CollectionManager][getAssociatedServices]: ", e);
        }
        return services;
    }

    /**
     * Returns null on failure or when the service lists nothing; otherwise a list, possibly empty,
     * of services whose state is 2.
     */
    public ArrayList<ServiceObject> getCloudLinkedServices() {
        if (DEBUG) Log.d(TAG, "[HTCAlbum][CollectionManager][getCloudLinkedServices]");
        ArrayList<ServiceObject> services = null;
        try {
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                Log.w2(TAG, "[HTCAlbum][CollectionManager][getCloudLinkedServices] MM not ready.");
                return services;
            }
        
            MediaManager mediaManager = mMediaManager;
            if (mediaManager != null){
                // Queried with service type 30.
                final ArrayList<ServiceObject> sss = mediaManager.getServices(30, null);
                if (sss == null){
                    Log.w2(TAG, "[HTCAlbum][CollectionManager][getCloudLinkedServices] getServices fail.");
                } else {
                    int size = sss.size();
                    if (DEBUG) Log.d2(TAG, "[HTCAlbum][CollectionManager][getCloudLinkedServices]size=",size);
                    if (size>0){
                        services = new ArrayList<ServiceObject>(size);
                        for (int i=0; i<size; i++){
                            final ServiceObject so = sss.get(i);
                            if (so != null){
                                if (DEBUG) Log.d2(TAG, "[HTCAlbum][CollectionManager][getCloudLinkedServices]", so.getName(), ",", so.getState(), ",",so.getType(), ",",so.isFiltered());
                                // Only services in state 2 are kept; null entries are skipped.
                                if (so.getState() == 2){
                                    services.add(so);
                                }
                            }
                        }
                    }
                }
            }
        }catch(Exception e) {
            Log.w2(TAG, "[HTCAlbum][CollectionManager][getCloudLinkedServices] e = ", e);
        }
        return services;
    }

    /**
     * Called back with the value the service reports as shown after a filter change.
     */
    public static interface OnServiceFilteredListener {
        public void onFiltered(int shown, Bundle extras);
    }

    /**
     * Each call installs a new state listener on the service, replacing the previous one, then
     * applies the show and hide values.
     */
    public void setServiceFiltered(final int show, final int hide, final OnServiceFilteredListener listener) {
        if (DEBUG) Log.d(TAG, "[HTCAlbum][CollectionManager][setServiceFiltered]" + show + "," + hide);
        try {
            if (!isMMServiceReady()) {
                Init();
            }

            if (!isMMServiceReady()) {
                Log.w2(TAG, "[HTCAlbum][CollectionManager][setServiceFiltered] MM not ready.");
                return;
            }

            MediaManager mediaManager = mMediaManager;
            if (mediaManager != null){
            
                // The wrapper checks for a null listener, so a caller may pass null and still
                // apply the filter.
                mediaManager.setServiceStateListener(new MediaManager.onServiceStateListener(){
                    @Override
                    public void onFiltered(final int shownServices, final Bundle extras){
                        if (listener != null)
                            listener.onFiltered(shownServices, extras);
                    }
                });
        
                mediaManager.setServiceFiltered(show, hide, null);
            }
        }catch(Exception e) {
            Log.w2(TAG, "[HTCAlbum][CollectionManager][setServiceFiltered] e = ", e);
        }
    }

    /**
     * Returns null for a null media object or an unreachable service; otherwise the service's
     * result, which may itself be null.
     */
    public ArrayList<CloudTagCollectionInfo> getMediaTags(MediaObject mo, Bundle extras) {
        ArrayList<CloudTagCollectionInfo> result = null;
        if (mo == null) {
            Log.w(TAG, "[getMediaTags] MediaObject is Null");
            return result;
        }

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            return result;
        }

        long timeStart = SystemClock.elapsedRealtime();
        result = mMediaManager.getMediaTags(mo, extras);
        long Cost = SystemClock.elapsedRealtime() - timeStart;
        Log.d2(TAG, "[getMediaTags] timeCost = ", Cost, ", result = ", result);
     return result;
    }

    /**
     * Both the source and the new name must be non-null; returns false otherwise or when the
     * service cannot be reached.
     */
    public boolean updateTagByCollection(Collection source, String targetName, Bundle extras){
        boolean result = false;
        if (source == null || targetName == null) {
            Log.w2(TAG, "[updateTagByCollection] isNull(source) = ", (source == null), ", isNull(targetName) = ", (targetName == null));
            return result;
        }

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            return result;
        }

        long timeStart = SystemClock.elapsedRealtime();
        result = mMediaManager.updateTagByCollection(source, targetName, extras);
        long Cost = SystemClock.elapsedRealtime() - timeStart;
        Log.d2(TAG, "[updateTagByCollection] timeCost = ", Cost, ", result = ", result);
        return result;
    }

    /**
     * Returns null for a null uri, a uri whose id parses as negative, an unreachable service or a
     * missing media object.
     */
    public GalleryMedia loadMedia(Uri uri, Bundle extras) {
        if (uri == null)
            return null;

        // The id is checked before connecting, so a malformed uri never triggers Init.
        final long targetId = MediaProviderHelper.parseId(uri);
        if (targetId < 0) {
            Log.w2(TAG, "[loadMedia] Invalidate uri, ", uri);
            return null;
        }

        if (!isMMServiceReady()) {
            Init();
        }

        if (!isMMServiceReady()) {
            return null;
        }

        long timeStart = SystemClock.elapsedRealtime();
        MediaObject mediaObject = mMediaManager.getMediaObjectById(targetId, null);
        long Cost = SystemClock.elapsedRealtime() - timeStart;
        Log.d2(TAG, "[loadMedia] timeCost = ", Cost);

        if (mediaObject == null) {
            Log.w2(TAG, "[loadMedia] Unable to load media from MM, uri = ", uri);
            return null;
        }

        return new GalleryMedia(mediaObject);
    }

    /**
     * Returns uris for all inputs when a batch size works, otherwise the last attempt's partial
     * list or null; rejects a null context or list and non-positive sizes.
     */
    public static ArrayList<Uri> getBestFitShareUri(Context context, ArrayList<MediaObject> in, int w, int h) {
        if ((context == null) || (in == null) || (w <= 0) || (h <= 0)) {
            Log.d2(TAG, "[getBestFitShareUri][NG] isNull(context) = ", (context == null), ", isNull(in) = ", (in == null), ", desiredWidth = ", w, ", desiredHeight = ", h);
            return null;
        }

        Log.d2(TAG, "[getBestFitShareUri] in.size = ", in.size(), ", w = ", w, ", h = ", h);

        ArrayList<Uri> out = null;
        // halve the batch size until every media gets a uri
        int factor = 400;
        // Tries batch sizes 400, 200, 100, 50, 25, 12, 6, 3 and 1, at most nine attempts; 1 halves
        // to 0 and ends the loop.
        do {
            try{
                // An exception in one attempt leaves out as it was from the previous attempt, then
                // the loop tries a smaller batch.
                out = batchGetBestFitShareUri(context, in, w, h, factor);
            }catch(Exception e) {
                Log.w(TAG, "[getBestFitShareUri][NG] ", e);
            }
            Log.d2(TAG, "[getBestFitShareUri] batchSize = ", factor, ", out.size = ", (out == null ? null : out.size()));
            // Success means exactly one uri per input; a shorter or longer result counts as
            // failure.
            if (out != null && out.size() == in.size()) {
                break;
            }

            factor /= 2;
        }while(factor >= 1);

        return out;
    }

    /**
     * Splits the input into consecutive chunks of batchSize and concatenates the per-chunk
     * results; with 1,000 inputs and batch 400 the chunks are 400, 400 and 200.
     */
    private static ArrayList<Uri> batchGetBestFitShareUri(Context context, ArrayList<MediaObject> in, int w, int h, final int batchSize) {
        final int size = in.size();
        ArrayList<Uri> out = null;
        // An input no larger than one batch is sent in a single call.
        if(size <= batchSize) {
            out = retrieveThumbnailPath(context, in, w, h);
        }else {
            out = new ArrayList<Uri>(size);
            MediaObject mo = null;
            ArrayList<MediaObject> sub = new ArrayList<MediaObject>(batchSize);
            for(int i = 0; i < size; i++) {
                mo = in.get(i);
                if(mo == null) {
                   Log.d2(TAG, "[batchGetBestFitShareUri][NG] mo null, i = ", i);
                }

                // Null entries are logged but still sent, so positions in the request match the
                // input.
                sub.add(mo);
                // The second condition flushes the final, shorter chunk.
                if(sub.size() >= batchSize || i == size - 1) {
                    ArrayList<Uri> subOut = retrieveThumbnailPath(context, sub, w, h);
                    // Any failed chunk discards the whole result, so the caller retries every
                    // chunk with a smaller batch.
                    if (subOut == null) {
                        Log.d2(TAG, "[batchGetBestFitShareUri] partialUriList is null. index = ", i);
                        return null;
                    }

                    out.addAll(subOut);
                    sub.clear();
                }
            }
        }

        return out;
    }

    /**
     * Makes one provider call on the media manager store's files uri; a null result bundle or a
     * missing list both give null.
     */
    private static ArrayList<Uri> retrieveThumbnailPath(Context context, ArrayList<MediaObject> in, int w, int h) {
        final ContentResolver resolver = context.getContentResolver();
        Bundle bndIn = new Bundle(3);
        bndIn.putInt("MMP_KEY_INT_DESIRE_THUMBNAIL_WIDTH", w);
        bndIn.putInt("MMP_KEY_INT_DESIRE_THUMBNAIL_HEIGHT", h);
        // The same key names both the call method and the list in the request and the reply.
        bndIn.putParcelableArrayList("MMP_CALL_COMMAND_RETRIEVE_THUMBNAIL_PATH", in);
        // The provider call runs synchronously on the calling thread.
        final Bundle bndOut = resolver.call(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "MMP_CALL_COMMAND_RETRIEVE_THUMBNAIL_PATH", null, bndIn);
        if(bndOut == null) {
             Log.d2(TAG, "[retrieveThumbnailPath] resultBundle is null.");
             return null;
        }

        // The reply list is returned as is; whether its size matches the request is checked by the
        // caller.
        ArrayList<Uri> subOut = bndOut.getParcelableArrayList("MMP_CALL_COMMAND_RETRIEVE_THUMBNAIL_PATH");
        if(subOut == null) {
             Log.d2(TAG, "[retrieveThumbnailPath] partialUriList is null.");
             return null;
        }

        if (DEBUG) Log.d2(TAG, "[retrieveThumbnailPath] mediaObjectList = ", in.size(), ", uriList = ", subOut.size());
        return subOut;
    }

}
