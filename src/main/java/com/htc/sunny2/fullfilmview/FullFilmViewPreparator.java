package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskGallery;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.MediaDecodeItem;
import com.htc.sunny2.common.MediaDecoderManager;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;
import java.util.concurrent.ConcurrentLinkedQueue;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.SystemClock;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.modules.download.ImageDownloadManager;
import com.htc.opensense2.album.cache.CacheCountMgr;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.SunnyEnvironment;
import com.htc.sunny2.common.ItrCacheEncodeTask;
import com.htc.sunny2.frameworks.cache.CacheClientMgr;
import com.htc.album.imagelib.ImageLib;
import com.htc.sunny2.RenderThreadTask;
import com.htc.album.Sunny;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.common.ItrCacheDecodeTask;
import com.htc.opensense2.album.sunny.IMediaDataQualityRank;
import com.htc.sunny2.common.IterationDecodeTask;
import com.htc.sunny2.common.VideoDecodeItem;
import java.util.List;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.sunny2.common.ImageDecoder;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Implements PostReleaseListener so that the iteration thread, once it has ended after release,
 * calls postReleaseOnThreadEnd, which is where the cache manager is torn down.
 */
public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener {

    /**
     * Receives each tile whose bitmap a preparation step has turned into a new, already realized
     * texture; the call happens inside the LOCK block of onProcessPreparation, so the listener
     * should not block.
     */
    public interface TileTextureReadyListener {
        public void onTileTextureReadyIRT(TileDecodeItem item);
    }

    /**
     * Without a listener, queued tile bitmaps are not uploaded; the step only drops its reference
     * to the bitmap.
     */
    public void setTileTextureReadyListener(TileTextureReadyListener listener) {
        this.mTileTextureReadyListener = listener;
    }

    /**
     * Receives a GIF frame after the single shared mAnimationGifTextureHandle has been rebuilt
     * from it; the next frame releases and replaces that texture, so the listener should not hold
     * the previous one.
     */
    public interface AnimationGifTextureReadyListener {
        public void onAnimationGifTextureReadyIRT(AnimationGifDecodeItem animationGifDecodeItem);
    }

    public void setAnimationGifTextureReadyListener(AnimationGifTextureReadyListener listener) {
        // A null listener makes every queued GIF frame be dropped without upload.
        this.mAnimationGifTextureReadyListener = listener;
    }

    /**
     * notifyLoadingStatus calls this only when the status differs from the last one sent, and does
     * so while holding mLock.
     */
    public interface LoadingNotifyListener {
        /**
         * This callback notifies load status.
         *
         * @param status new loading status
         */
        public void onLoadingStatusChange(int status);
    }

    /**
     * updateDecodeStatus passes 1 when a texture is stored, -1 when decoding fails (several
     * failure paths skip this for DRM items), and 0 for an item whose extreme-quality texture was
     * handed to another item.
     */
    public interface DecodeStatusListener {
        /**
         *
         * You can use this callback to change your decode priority on the fly.
         *
         * @param index
         *            This is the index you decode.
         * @param status
         *            New decode status of the item.
         */
        public void onDecodeStatusUpdated(int index, int status);
    }

    /**
     * Log tag; most logging here uses GetName() from the base class instead.
     */
    protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
	/**
	 * Guards listener callbacks and mOldLoadingStatus; separate from LOCK, which guards decode
	 * state, so a status callback never waits on a whole preparation step.
	 */
	protected final Object mLock = new Object();
    protected LoadingNotifyListener mLoadingNotifyListener;
    protected TileTextureReadyListener mTileTextureReadyListener;
    protected AnimationGifTextureReadyListener mAnimationGifTextureReadyListener;
    /**
     * Starts at 0, which matches neither 1 nor 2, so the first status of either kind always
     * reaches the listener.
     */
    protected int mOldLoadingStatus = 0;
    /**
     * Notified with updateDecodeStatus under mLock.
     */
    protected DecodeStatusListener mDecodeStatusListener;

    /**
     * Set true only at the end of a successful init; bind, setVisibleRange, queryTexture and the
     * preparation step refuse to work while it is false.
     */
    protected boolean bInitial=false;

    // begin index of texture array
    protected int mBeginIndex = 0;
    // end index of texture array
    protected int mEndIndex = 0;
    /**
     * Texture window: item indexes allowed to hold LQ textures, mTextureMaxCount wide, placed
     * around the visible range by setVisibleRange and refresh; textures outside it are the first
     * to be evicted.
     */
    protected int mTopIndex = 0;
    protected int mBottomIndex = 0;
    /**
     * Offline window: the visible range widened by 6 on each side and clamped to the texture
     * window; MediaDecoderManager receives it, and items marked offline-decode outside it are
     * skipped by the LQ search.
     */
    protected int mOffLineTop = 0;
    protected int mOffLineBottom = 0;

    /**
     * Long and short side of the real display regardless of orientation; used as the prefer size
     * for screen-quality decodes and video thumbnails.
     */
    protected int mScreenLongDimension = 0;
    protected int mScreenShortDimension = 0;
    /**
     * Bit 0 of FULL_FILM_FLAG; when set, LQ decodes shrink to 256x256 and a separate HQ map, pool
     * and window are used, and extreme-quality requests become possible.
     */
    protected boolean mEnableQualityOptions = false;
    /**
     * Size of both the HQ pool and the HQ window, so at most three HQ textures exist at a time.
     */
    protected int mHQTextureCount = 3;
    /**
     * HQ window, mHQTextureCount wide, inside which HQ textures are kept and searched for.
     */
    protected int mTopIndexHQ = 0;
    protected int mBottomIndexHQ = 0;

    private final int mPreDownloadCount = 3;

    // maximum texture number
    protected int    mTextureMaxCount = 0;
    /**
     * Value taken from init; bind lowers mTextureMaxCount to the item count, and refresh restores
     * it from here before clamping again, so switching to a longer list can enlarge the pool.
     */
    protected int    mTextureMaxCount_backup = 0;
    // media list
    protected IMediaList mMediaList = null;
    // environment handle
    protected int    mSunnyEnvironment = 0;

    // when we update thumbnail, put texture:index pair
    protected TextureMap mTextureMap = null;
    // same as mTextureMap but for HQ decoder
    protected TextureMap mTextureMapHQ = null;

    // pass it through Queue between UI thread and decoding thread
    protected DecodeItem decodeItem = null;
    // a toggle to stop decoding
    protected boolean bStop = false;
    // A texture of ERROR Bitmap
    protected Texture failTextureHandle=null;
    // A texture of Extreme Small Bitmap
    protected Texture extremeTextureHandle=null;
    /**
     * Index of the item whose texture currently sits in extremeTextureHandle, or -1; refresh
     * re-points it when the same item moves.
     */
    protected int extremeQualityDecodedItemIndex=-1;
    /**
     * Display identifier of that item; queryTexture with quality 2 matches against it, so the
     * texture follows the item rather than the index.
     */
    protected String extremeQualityDecodedItemID = null;
    /**
     * Pending extreme request set by setExtremeQualityItemIndex and consumed by findEQToDecode; -1
     * means none.
     */
    protected int extremeQualityToDecodeItemIndex=-1;

    /**
     * Spare LQ textures that exist but are not mapped to any item, sized mTextureMaxCount in bind;
     * when put returns false because it is full, callers release the texture and decrement
     * mTexturesCount.
     */
    protected TexturePool mTexturePool = null;
    // same as mTexturePool but for HQ decoder
    protected TexturePool mTexturePoolHQ = null;
    /**
     * Held by init, deInit, notifyDataItemChanged and the main body of onProcessPreparation, so an
     * item change cannot interleave with a decode step.
     */
    protected final Object LOCK = new Object();
    /**
     * Prefer size for the next original-file decode, chosen per quality in decodeOriginalFile and
     * possibly recomputed in ImageCallbackListener once the source size is known.
     */
    protected int mImageWidth = 0;
    protected int mImageHeight = 0;
    protected int mScaleType = 0;
    // cache set for reading from cache manager
    protected int mCacheSet = 0;
    // mark cache's enable or disable state
    protected boolean isCacheEnabled = false;
    /**
     * Cache item of the cache task in mTask, either a pull from or a push to IteratorCacheManager;
     * while it is non-null and caching is on, a busy step polls with processCache instead of
     * decodeIterator.
     */
    protected CacheItem cacheItem = null;
    // if media list exist
    protected boolean bMediaListExist = false;
    protected Object lockVideo = new Object();
    protected Object lockTextureMap = new Object();

    // this count is used to calculate the number of allocated textures
    protected int mTexturesCount = 0;
    /**
     * HQ textures created and not yet released; findAHQTextureToReuse creates a new one only while
     * this is below mHQTextureCount.
     */
    protected int mTexturesHQCount = 0;

    /**
     * Per-index flags for the current list; of them, only offLineDecode is set and read, marking
     * items handed to MediaDecoderManager.
     */
    protected ItemsAttributes mItemsAttributes = new ItemsAttributes();
    /**
     * HQ counterpart, reset and cleared alongside the LQ attributes.
     */
    protected ItemsAttributes mItemsAttributesHQ = new ItemsAttributes();
    /**
     * Thumbnails finished by MediaDecoderManager; UpdateMediaListener adds to it and
     * processMediaThumbnail removes one per step, hence a concurrent queue.
     */
    protected ConcurrentLinkedQueue<CacheItem> mTasks = new ConcurrentLinkedQueue<CacheItem>();
	// Tiling
    protected ConcurrentLinkedQueue<TileDecodeItem> mTileTasks = new ConcurrentLinkedQueue<TileDecodeItem>();
	// playback'Animation gif
    protected ConcurrentLinkedQueue<AnimationGifDecodeItem> mAnimationGifTasks = new ConcurrentLinkedQueue<AnimationGifDecodeItem>();
    /**
     * One texture reused for every animated GIF frame; purgeTextureAnimationGif replaces it before
     * each frame is uploaded.
     */
    protected Texture mAnimationGifTextureHandle = null;
    /**
     * Display identifier of the item shown in the GIF texture; queryTexture with quality 5 returns
     * the texture only for that identifier.
     */
    protected String mAnimationGifDecodedItemID = null;
    // Media Decoder Manager
    protected MediaDecoderManager mMediaDecoderManager = null;
    /**
     * Created in init and registered with the decoder in bind; unbind unregisters it so late
     * results are not queued for a dropped list.
     */
    protected UpdateMediaListener mUpdateMediaListener = null;

    /**
     * Sign picks the search order in findAnItemToDecode: 0 or positive tries the following index
     * first, negative the preceding one.
     */
    protected int mDirection;

    /**
     * While true, no HQ texture is searched for, and an HQ decode in flight is abandoned at the
     * next step.
     */
    protected boolean bIsFullScreenViewInSpeedyFu = false;
	// the stop flag to trigger stop HQ decode feature after zoom in GP
    protected boolean bStopHQDecodeSincePurge = false;

	// the beginIndex(index) change flag to trigger remove and reset stop HQ decode sign variable
    protected boolean bIndexChangeFlag = false;
    /**
     * When non-zero, each preparation step does nothing until elapsedRealtime reaches this value.
     */
    protected long mDecodeIdleBeforeTimeMillis = 0;
    /**
     * Time when polling first found mTask still running; after 2000 ms more the iteration thread
     * is asked to resume. 0 means not waiting.
     */
    protected long mTaskWaitingTime = 0;

    /**
     * One-shot request consumed by the next setVisibleRange, which raises the media decoder's
     * priority if the last visible item is a video.
     */
    private boolean mRaisePriorityOnce = false;

    /**
     * From IS_ENABLE_HALF_PREFER_SIZE; halves screen-quality prefer sizes and moves the
     * extreme-quality search from before to after the visible range scan.
     */
    private boolean mIsEnableHalfPreferSize = false;

    // whether a double-tap zoom is in progress
    private boolean mIsDoubleTapZooming=false;

    // for redirect data
    private int mRedirectDataIndex = -1;
    /**
     * Display identifier saved with the redirected index by refresh; the redirected item is always
     * decoded from its original file, never from the cache.
     */
    private String mRedirectDataIdentifier = null;
    /**
     * HQ texture of the redirected item, taken out of the HQ map and not counted in
     * mTexturesHQCount until a recover refresh maps it again.
     */
    private Texture mRedirectDataTextureHQ = null;

    // for redirect zoeFrames
    private int mRedirectZoeIndex = -1;
    private int mRedirectZoeCoverIndex = -1;

    /**
     * Deadline for retrying a failed video thumbnail at mBeginIndex, or -1 when off; armed 2000 ms
     * after each failure, up to 3 times, counted by mRetryCountForFailVideo.
     */
    private long mTimerForRetryFailVideo = -1;
    private int mRetryCountForFailVideo = 0;
    /**
     * Indexes whose video thumbnail is queued in MediaDecoderManager; while an index is here its
     * fail placeholder is not cleared for a retry.
     */
    private SparseArray<Boolean> mRetryDecodeVideoArray = new SparseArray<Boolean>();

    /**
     * Worker thread that runs cache pull, cache push and decode tasks; created and started in
     * init, released in deInit.
     */
    private IterationTaskThread mIterationTaskThread = null;
    /**
     * The one task in flight for decodeItem; steps poll its status instead of blocking.
     */
    private IterationTask mTask=null;
    /**
     * Not read or written anywhere in this class's code; tasks go straight to
     * mIterationTaskThread.
     */
    protected ConcurrentLinkedQueue<IterationTask> mTaskQueue = new ConcurrentLinkedQueue<IterationTask>();
    /**
     * Passed to original-file decode tasks so a cancelled task frees its cache item.
     */
    private CallbackListener mCallbackListener = new CallbackListener();
    /**
     * Memory cache count for IteratorCacheManager, capped at 3 in bind.
     */
    private int mMemCacheSize = 0;
    /**
     * From FULL_FILE_CAHCE_SIZE; bind creates the cache manager only when this is positive.
     */
    private int mFileCacheSize = 0;
    protected Context mContext = null;
    protected SunnyContext mSunnyContext = null;
    /**
     * Created on the first bind with a file cache size, released only through
     * postReleaseOnThreadEnd.
     */
    private IteratorCacheManager mIteratorCacheManager = null;
    /**
     * With 1, HQ decodes use SPECIFIC_HQ_SIZE_* from the init bundle in place of the screen size;
     * any non-zero value is also copied into HQ cache items' mFlag.
     */
    protected int mSpecificHQCacheFlag = 0;

    /**
     * Set by the four-argument init; the first step after bind uses it once to seed an LQ texture
     * from the background image, then clears it.
     */
    protected SSurfaceViewInitBackgroundCallback mSSurfaceViewInitBackgroundCallback = null;

    /**
     * Created in init with mImageDownloadCallback; cloud decode tasks and CloudDispatcher use it.
     */
    private IImageDownloadManager mImageDownloadMgr = null;
    /**
     * Started in init; deInit releases it before anything else.
     */
    private CloudDispatcher mCloudDispatcher = null;

    /**
     * Value given to setScrollState; pre-download and retry downloads run only while it is 0.
     */
    private int mScrollState = 0;
    /**
     * True from init until the first setScrollState; while true, findAnItemToDecode asks for each
     * visible item's HQ texture right after its LQ texture.
     */
    private boolean mRaiseDecodePriorityForCurrentIndex = false;

    /**
     * Told about download start, success, error and cancel; may be null.
     */
    private SceneLocalPhotoFullscreen.ILoadingStatusCallback mDownloadStateCallback = null;

    /**
     * The single decode in progress, where contentIndex -1 means the decoder is idle; its fields
     * are filled over several steps and cleared by reset once the texture is stored or the work is
     * abandoned.
     */
    protected class DecodeItem {
        // for get media information...
        private int contentIndex = -1;

        //same with mIdentifier of CacheItem
        private String contentIdentifier = null;
        private Texture textureHandle = null;
        private int iteratorHandle = 0;
        private int sourceType = -1;
        /**
         * 0, 1 or 2 as listed before onProcessPreparation; selects the map, pool, target size and
         * cache set.
         */
        private int targetQuality = 0;
        /**
         * Decoded size; ImageCallbackListener sets it together with the source size.
         */
        private int mWidth = -1;
        private int mHeight = -1;
        /**
         * Original image size, -1 while unknown; setTexture then falls back to the uploaded
         * bitmap's size.
         */
        private int mSourceWidth = -1;
        private int mSourceHeight = -1;
        /**
         * True when onLoadComplete should size the decode to the screen: set for HQ, and for LQ
         * when quality options are off.
         */
        private boolean mIsScreenQuality = false;
        /**
         * Video, isZoe and cloud flags copied from the media item in decodeOriginalFile and passed
         * on to the decode task's cache item.
         */
        private boolean mIsVideo = false;
        private boolean mIsZoe = false;
        private boolean mIsCloud = false;

        /**
         * Returns every field to the idle state; it does not release or pool textureHandle, so
         * callers put the texture back before calling it.
         */
        public void reset() {
            contentIndex = -1;
            contentIdentifier = null;
            textureHandle = null;
            iteratorHandle = 0;
            sourceType = -1;
            targetQuality = 0;
            mWidth = -1;
            mHeight = -1;
            mSourceWidth = -1;
            mSourceHeight = -1;
            mIsScreenQuality = false;
            mIsVideo = false;
            mIsZoe = false;
            mIsCloud = false;
        }
    }

    /**
     * Records a finished cloud thumbnail download on the GalleryMedia at dataIndex, but only if
     * listUri still equals that item's thumbnail URL, so a result for a list position that now
     * holds another item is ignored.
     */
    private IImageDownloadCallback mImageDownloadCallback = new IImageDownloadCallback() {
        @Override
        public void onDownloadSuccess(int dataIndex, String listUri, int quality, Uri sdcardUri, Bundle bd) {
            // Ignored after pausePreparator or deInit so no item changes once preparation has
            // stopped.
            if(mIsPaused || bStop){
                return;
            }
            // Read once into a local so a concurrent unbind that nulls mMediaList cannot hit
            // between the check and the use.
            IMediaList ml = mMediaList;
            if (ml != null) {
                Object o = ml.getItem(dataIndex);
                if (o != null && o instanceof GalleryMedia) {
                    GalleryMedia media = (GalleryMedia) o;
                    String thumbnailUrl = media.getThumbnailUrl();

                    if (listUri != null) {
                        // The identity test is a shortcut for the same string object; equals
                        // covers distinct but equal strings.
                        if ((listUri == thumbnailUrl) || (listUri.equals(thumbnailUrl))) {
                            // The downloaded file's URI becomes the item's cached thumbnail, which
                            // later cache checks prefer over the remote URI.
                            media.setCacheThumbnailUri(sdcardUri);
                            // A success clears any earlier token-expired mark, so retries are
                            // allowed again.
                            media.resetTokenExpired();
                            if (mDownloadStateCallback != null) {
                                mDownloadStateCallback.onDownloadSuccess(dataIndex, thumbnailUrl, quality, sdcardUri, bd);
                            }
                        }

                    }
                }
            }

        }

        @Override
        public void onDownloadError(int dataIndex, String listUri, int quality, Bundle bd) {
            // Same guard as for success: nothing changes while paused or stopped.
            if(mIsPaused || bStop){
                return;
            }
            IMediaList ml = mMediaList;
            if (ml != null) {
                Object o = ml.getItem(dataIndex);
                if (o != null && o instanceof GalleryMedia) {
                    GalleryMedia media = (GalleryMedia) o;
                    String thumbnailUrl = media.getThumbnailUrl();

                    if (listUri != null) {
                        if ((listUri == thumbnailUrl) || (listUri.equals(thumbnailUrl))) {
                            // Clearing the cached URI makes later checks fall back to the remote
                            // thumbnail URI.
                            media.setCacheThumbnailUri(null);
                            // Expiry is read from the error bundle; an expired token makes
                            // retryDownloadMedia skip this item until a success resets it.
                            if (PPDownloadUtil.isTokenExpired(bd)) {
                                media.tokenExpired();
                            } else {
                                media.resetTokenExpired();
                            }
                            // The error is forwarded with the URL the download used, not the
                            // item's current URL.
                            if (mDownloadStateCallback != null) {
                                mDownloadStateCallback.onDownloadError(dataIndex, listUri, quality, bd);
                            }
                        }
                    }
                }
            }
        }
    };

    private ImageCallbackListener mImageCallbackListener = new ImageCallbackListener();
    private CacheItem tempItem = null;
    private boolean mIsPaused = false;
    private final Object LOCK_PAUSE = new Object();
    private boolean mEnableDecodeLQFromExif = false;
    protected boolean mIsSceneLocalPhotoZoeFrames = false;

    /**
     * Consumed by the next setVisibleRange, whether or not that call raises anything.
     */
    public void raisePriorityOnce() {
        this.mRaisePriorityOnce=true;
    }

    /**
     * Holds mLock so the listener cannot change mid-call; the listener runs on the caller's thread
     * while mLock is held.
     */
    protected void updateDecodeStatus(int itemIndex, int decodeStatus) {
        synchronized (mLock) {
            if (null != mDecodeStatusListener) {
                mDecodeStatusListener.onDecodeStatusUpdated(itemIndex, decodeStatus);
            }
        }
    }

    /**
     * Status 1 turns on the base class's always-request-after-process flag so steps keep coming
     * while there is work, and status 2 turns it off; repeats of the current status are dropped.
     */
    protected void notifyLoadingStatus(int newStatus) {
        synchronized (mLock) {
            if (this.mOldLoadingStatus != newStatus) {
                if (mLoadingNotifyListener != null)
                    mLoadingNotifyListener.onLoadingStatusChange(newStatus);
                if (newStatus == 1) {
                    if (Constants.DEBUG) {
                        Log.i(TAG, "RenderThread FullFilmView preparation start");
                    }
                    setAlwaysRequestRenderThreadRunningAfterProcess(true);
                } else if (newStatus == 2) {
                    if (Constants.DEBUG) {
                        Log.i(TAG, "RenderThread FullFilmView preparation end");
                    }
                    setAlwaysRequestRenderThreadRunningAfterProcess(false);
                }
                this.mOldLoadingStatus = newStatus;
            }
        }
    }

    /**
     * The flag starts off, so no extra steps are requested before the first status 1.
     */
    public FullFilmViewPreparator(Object _env, String _name) {
        super(_env, _name);
        setAlwaysRequestRenderThreadRunningAfterProcess(false);
    }

    /**
     * Only cancellation needs work: a cancelled gallery task's CacheItem is released so its bitmap
     * is not held; start and end need no action here.
     */
    private class CallbackListener implements IterationTask.TaskCallbackListener {
        @Override
        public void onTaskStart(IterationTask task) {
        }

        @Override
        public void onTaskEnd(Bundle bd, IterationTask task) {
        }

        @Override
        public void onTaskCancel(IterationTask task) {

            // A null task or a task without a cache item is only logged.
            if (null == task) {
                Log.e(TAG + "_CallbackListener",
                        "[HtcAlbum][FullFilmViewPreparator][CallbackListener][onTaskCancel]null task");
                return;
            }

            CacheItem item = null;

            if (task instanceof IterationTaskGallery) {
                IterationTaskGallery iterationTaskGallery = (IterationTaskGallery) task;
                item = iterationTaskGallery.getCacheItem();
            }

            if (null == item) {
                Log.e(TAG + "_CallbackListener",
                        "[HtcAlbum][FullFilmViewPreparator][CallbackListener][onTaskCancel]null item");
                return;
            }

            item.release();
        }
    }

    // stores decoded items from the media decoder until they are processed
    protected class UpdateMediaListener implements MediaDecoderManager.IMediaUpdateListener{
        /**
         * Only queues the decoded thumbnail; the texture upload waits for processMediaThumbnail in
         * a preparation step.
         */
        @Override
        public void onMediaDecodeEnd(MediaDecodeItem media) {
            mTasks.add(media);
        }
    }

    /**
     * Drops every texture an item holds: LQ and HQ textures leave their maps and go back to their
     * pools, or are released and uncounted if a pool is missing or full; an extreme texture for
     * this item is replaced by an empty one. The shared fail texture is left in place. onExpired
     * is sent first without a null check, so callers invoke this only when mUpdateListener is set.
     */
    private void removeTextureCache(int indexItem) {
        // remove old texture
        mUpdateListener.onExpired(0, indexItem, null);

        Texture oldHandle;
        if (mTextureMap != null) {
            oldHandle = mTextureMap.get(indexItem);
            if(oldHandle != null && oldHandle != this.failTextureHandle) {
                this.mTextureMap.remove(indexItem);
                if(this.mTexturePool == null) {
                    Log.w(GetName(), "removeTextureCache NG - mTexturePool is null");
                    oldHandle.release();
                    this.mTexturesCount--;
                }else if(!this.mTexturePool.put(oldHandle)) {
                    Log.w(GetName(), "removeTextureCache NG - mTexturePool is full");
                    oldHandle.release();
                    this.mTexturesCount--;
                }
            }
        }

        // HQ textures exist only with quality options on.
        if (true == this.mEnableQualityOptions && mTextureMapHQ != null) {
            oldHandle = mTextureMapHQ.get(indexItem);
            if(oldHandle != null && oldHandle != this.failTextureHandle) {
                mTextureMapHQ.remove(indexItem);

                if(this.mTexturePoolHQ == null) {
                    Log.w(GetName(), "removeTextureCache NG - mTexturePoolHQ is null");
                    oldHandle.release();
                    this.mTexturesHQCount--;
                }else if(!this.mTexturePoolHQ.put(oldHandle)) {
                    Log.w(GetName(), "removeTextureCache NG - mTexturePoolHQ is full");
                    oldHandle.release();
                    this.mTexturesHQCount--;
                }
            }
        }

        // remove the extreme quality texture of this item
        if (extremeQualityDecodedItemIndex == indexItem) {
            if(extremeTextureHandle != null ){
                extremeTextureHandle.release();
            }
            // A new empty texture replaces the released one so extremeTextureHandle is never left
            // null for the next extreme decode.
            extremeTextureHandle = Texture.createTexture(mSunnyContext);
            setExtremeQualityItemIndex(-1);
        }
    }

    // takes one decoded thumbnail from the queue and uploads it as a texture
    protected boolean processMediaThumbnail(long limitedTimeMillis) {
        // Returns true when a queued thumbnail was consumed so the caller ends the step, false
        // when the queue was empty or the item was rejected so the caller may start a new decode.
        // Items outside the texture window are only pushed to the cache; items inside it are
        // uploaded only if their map slot still holds the fail placeholder.
        if (mTasks.isEmpty()){
            return false;
        }

        CacheItem cacheItem = null;
        if (!mTasks.isEmpty()) {
            cacheItem = mTasks.remove();
        }

        if (cacheItem == null) {
            Log.w(TAG, "[FullFilmViewPreparator][processMediaThumbnail] cacheItem is null!");
            return false;
        }
        
        //Check if this decode item has been sent to the media controller,
        //if so, remove it from the set
        removeVideoItemIsSent(cacheItem.mPosition);

        // Status 2 is logged as not decoded; notifyDataItemChanged clears the slot and its cache
        // entries so the search requests the item again. LOCK is already held here, and Java
        // monitors are reentrant, so the nested synchronized block does not deadlock.
        if ( true == cacheItem.isStatus(2) ) {
            Log.d(GetName(), "processMediaThumbnail - NotifyDataItemChanged for this item is not decoded");

            notifyDataItemChanged(0, cacheItem.getPosition());

            return false;
        }
        
        // Outside the texture window no texture is used, but with caching on the bitmap is still
        // encoded into the cache through an ItrCacheEncodeTask so a later visit can pull it.
        if ((cacheItem.mPosition < mTopIndex) || (cacheItem.mPosition > mBottomIndex)) {
            Log.d(GetName(), "Video thumbnail not in range");
            if(isCacheEnabled){
                decodeItem.contentIndex = cacheItem.mPosition;
                decodeItem.contentIdentifier = cacheItem.mIdentifier;
                decodeItem.mWidth = cacheItem.mCacheWidth;
                decodeItem.mHeight = cacheItem.mCacheHeight;
                decodeItem.mSourceWidth = cacheItem.mSourceWidth;
                decodeItem.mSourceHeight = cacheItem.mSourceHeight;
                decodeItem.targetQuality = cacheItem.mTargetQuality;
                // aquire media item
                IMediaDataGallery mediaItem = (IMediaDataGallery)mMediaList.getItem(decodeItem.contentIndex);

                // if item is null, just return
                if (mediaItem == null) {
                    // The item vanished from the list, so the thumbnail is dropped and the queue
                    // entry counts as consumed.
                    decodeItem.reset();
                    return true;
                }
                
                this.cacheItem = cacheItem;
                this. cacheItem.updateIOType(CacheItem.IOTYPE.PUSH);

                this.cacheItem.mOrientation = mediaItem.getDegreesRotated();
                // 17 for non-DRM items when quality options are on, otherwise 1; the value is
                // handed to the encode task unchanged.
                int cacheSourceType = mEnableQualityOptions && !mediaItem.isDrm()? 17: 1;

                ItrCacheEncodeTask task = new ItrCacheEncodeTask();
                task.setTaskIndex(decodeItem.contentIndex);
                task.setCacheItem(this.cacheItem);
                task.setCacheSourceType(cacheSourceType);
                task.setIteratorCacheManager(mIteratorCacheManager);
                if (mIterationTaskThread != null && task != null) {
                    mTask = task;
                    mIterationTaskThread.addTask(mTask);
                }
            } else {
                decodeItem.reset();
                return false;
            }
            return true;
        }
        
        // Only pooled textures are used here and none is created, so an empty pool drops the
        // thumbnail and frees its bitmap.
        Texture textureHandle = mTexturePool.get(); 
        if(null == textureHandle){
            Log.e(GetName(), "No reusable texture");
            if(cacheItem.mCacheBmp != null) {
                cacheItem.mCacheBmp.recycle();
                cacheItem.mCacheBmp = null;
            }
            if (cacheItem != null) {
                cacheItem.release();
            }
            return true;
        }

        // get decoded bitmap
        Bitmap bmp = cacheItem.mCacheBmp;

        if(bmp != null) {
            decodeItem.contentIndex = cacheItem.mPosition;
            decodeItem.contentIdentifier = cacheItem.mIdentifier;
            decodeItem.textureHandle = textureHandle;
            decodeItem.mWidth = cacheItem.mCacheWidth;
            decodeItem.mHeight = cacheItem.mCacheHeight;
            decodeItem.mSourceWidth = cacheItem.mSourceWidth;
            decodeItem.mSourceHeight = cacheItem.mSourceHeight;
            decodeItem.targetQuality = cacheItem.mTargetQuality;

            // The slot is expected to hold the fail placeholder that
            // setupCurrentTaskToMediaDecodeThread put there while the video was queued; any other
            // content means the slot was refilled meanwhile.
            Texture oldTexture = mTextureMap.remove(decodeItem.contentIndex);

            if (oldTexture == failTextureHandle) {
                // setTexture reads decodeItem, filled above, to choose the texture, the map slot
                // and the source size.
                cacheItem.mCacheBmp = bmp;

                //set texture for cache
                setTexture(bmp);

                // After the upload the same bitmap is pushed to the cache; decodeItem stays busy
                // until processCache sees the encode task finish and resets it, so only one task
                // runs at a time.
                if(isCacheEnabled){
                    IMediaDataGallery mediaItem = (IMediaDataGallery)mMediaList.getItem(decodeItem.contentIndex);
                    if (mediaItem == null) {
                        decodeItem.reset();
                        return true;
                    }
                    this.cacheItem = cacheItem;
                    this.cacheItem.updateIOType(CacheItem.IOTYPE.PUSH);
                    this.cacheItem.mOrientation = mediaItem.getDegreesRotated();
                    int cacheSourceType = mEnableQualityOptions && !mediaItem.isDrm()? 17: 1;

                    ItrCacheEncodeTask task = new ItrCacheEncodeTask();
                    task.setTaskIndex(decodeItem.contentIndex);
                    task.setCacheItem(this.cacheItem);
                    task.setCacheSourceType(cacheSourceType);
                    task.setIteratorCacheManager(mIteratorCacheManager);
                    if (mIterationTaskThread != null && task != null) {
                        mTask = task;
                        mIterationTaskThread.addTask(mTask);
                    }
                } else {
                    decodeItem.reset();
                }
            } else {
                // The new thumbnail loses to whatever now occupies the slot, and the pooled
                // texture goes back.
                Log.e(TAG, "oldTexture not fail texture");
                // put texture back to pool
                if(!mTexturePool.put(textureHandle)) {
                    Log.e(GetName(), "processMediaThumbnail NG - mTexturePool is full");
                    textureHandle.release();
                    mTexturesCount --;
                }
                
                if (cacheItem != null) {
                    cacheItem.release();
                }
                
                decodeItem.reset();
                return false;
            }

            return true;
        }else{//some case will return null bitmap, error texture will display
            // put texture back to pool
            if(!mTexturePool.put(textureHandle)) {
                Log.e(GetName(), "processMediaThumbnail NG - mTexturePool is full");
                textureHandle.release();
                mTexturesCount --;
            }
            Log.e(GetName(), "get null bitmap");
            boolean bNotifyFail = true;
            int itemIndex = cacheItem.mPosition;
            IMediaDataGallery mediaItem = (IMediaDataGallery)mMediaList.getItem(itemIndex);
            if(mediaItem != null) {
                if(mediaItem.isDrm()) {
                    // disable fail item notify
                    bNotifyFail = false;
                }
            }
            if(bNotifyFail) {
                updateDecodeStatus(itemIndex, -1);
            }

            //if fails to get texture, notify the listener
            if(mUpdateListener != null){
                int result = 0;

                if(bNotifyFail) {
                    removeTextureCache(itemIndex);
                }

                mUpdateListener.onFailed(result, itemIndex, null);
            }

            // retry the current item a few times
            if (itemIndex == mBeginIndex && mRetryCountForFailVideo < 3) {
                mTimerForRetryFailVideo = SystemClock.elapsedRealtime() + 2000;
                // A negative sum disarms the timer rather than counting an attempt.
                if (mTimerForRetryFailVideo < 0) {
                    mTimerForRetryFailVideo = -1;
                } else {
                    mRetryCountForFailVideo++;
                    Log.i(TAG, "startTimerForRetryFailVideo, index = " + itemIndex + " count = " + mRetryCountForFailVideo + " timer = " + mTimerForRetryFailVideo);
                }
            }

            // Posts a cloud download retry when decodeItem describes a cloud item.
            verifyCloudCache();
        }

        return true;
    }

    /**
     * Stores the background callback first so the first step after bind can use it.
     */
    public void init(Context context, SunnyContext sunnyContext, Bundle values, SSurfaceViewInitBackgroundCallback callback) {
        mSSurfaceViewInitBackgroundCallback = callback;
        init(context, sunnyContext, values);
    }

    // Init Preparator with the options passed in values
    public void init(Context context, SunnyContext sunnyContext, Bundle values) {
        // Reads TEXTURE_MAX_COUNT (default and maximum 36), IS_ENABLE_HALF_PREFER_SIZE, CACHE_SET,
        // FULL_FILE_CAHCE_SIZE, FULL_FILM_FLAG and SPECIFIC_HQ_*, then starts the iteration thread
        // and the cloud dispatcher. An early return leaves bInitial false, so bind and every step
        // do nothing. values is read without a null check.
        if (context == null) {
            Log.e(GetName(), "Context is null");

            bInitial = false;
            return;
        }else{ mContext = context; }

        mSunnyContext = sunnyContext;

        final Point ptScreenSize = LayoutConstants.getRealScreenDisplayDimension(context);

        if (ptScreenSize != null) {
            // Orders the sides so both orientations give the same pair; for example 1080x1920
            // gives long 1920 and short 1080.
            if(ptScreenSize.x > ptScreenSize.y){
                mScreenLongDimension = ptScreenSize.x;
                mScreenShortDimension = ptScreenSize.y;
            }else{
                mScreenLongDimension = ptScreenSize.y;
                mScreenShortDimension = ptScreenSize.x;
            }

        }

        if(Constants.DEBUG) {
            Log.i(GetName(), "Screen Size " + mScreenLongDimension + " " + mScreenShortDimension);
        }

        // Values above 36 are clamped, so 50 becomes 36; 0 is rejected further down.
        int optionTextureCount = values.getInt("TEXTURE_MAX_COUNT", 36);
        if(optionTextureCount > 36){
            optionTextureCount = 36;
        }
        mIsEnableHalfPreferSize = values.getBoolean("IS_ENABLE_HALF_PREFER_SIZE", false);

        // Raised HQ priority for the current index lasts until the first setScrollState.
        mRaiseDecodePriorityForCurrentIndex = true;

        synchronized (LOCK) {
            mSunnyEnvironment = SunnyEnvironment.instance().getHandler();
            // Without an environment handle no textures can be made, so init stops here.
            if (mSunnyEnvironment == 0) {
                Log.e(GetName(), "Environment handle is 0");

                bInitial = false;
                return;
            }

            mTextureMaxCount = optionTextureCount;

            if (mTextureMaxCount == 0) {
                Log.e(GetName(), "TexturePreparationMaxCount is 0");

                bInitial = false;
                return;
            }

            mTextureMaxCount_backup = mTextureMaxCount;

            mCacheSet = values.getInt("CACHE_SET", 11);

            // The one decodeItem is created here and reused, via reset, for every decode until
            // deInit.
            decodeItem = new DecodeItem();
           
            // Get File Cache Size
            mFileCacheSize = values.getInt("FULL_FILE_CAHCE_SIZE", 0);
           
            mMediaDecoderManager = new MediaDecoderManager();
            
            mUpdateMediaListener = new UpdateMediaListener();
 
            bInitial = true;
            bStop = false;

            // Only bit 0 of this flag is read.
            int FullFilmFlag = values.getInt("FULL_FILM_FLAG", 0);

            mEnableQualityOptions = (FullFilmFlag & 1) != 0;

            mSpecificHQCacheFlag = values.getInt("SPECIFIC_HQ_CACHE_FLAG", 0);
            // With flag 1 the HQ size comes from the bundle, each side falling back to the screen
            // side when its key is missing.
            if (mSpecificHQCacheFlag == 1) {
                mScreenLongDimension = values.getInt("SPECIFIC_HQ_SIZE_LONG_SIDE", mScreenLongDimension);
                mScreenShortDimension = values.getInt("SPECIFIC_HQ_SIZE_SHORT_SIDE", mScreenShortDimension);
            }

            // The thread is named after this preparator and started under LOCK, before bInitial
            // can be observed as true by a step.
            mIterationTaskThread = new IterationTaskThread("ItrTaskThread " + GetName());
            mIterationTaskThread.beginThread();
        }

        mImageDownloadMgr = new ImageDownloadManager(context, mImageDownloadCallback);

        // HandlerThread with the given priority value; initHandler has to follow start because it
        // needs the thread's Looper.
        mCloudDispatcher = new CloudDispatcher("CloudDispatcher", 10);
        mCloudDispatcher.start();
        mCloudDispatcher.initHandler();
    }

    public void setDownloadStateCallback(SceneLocalPhotoFullscreen.ILoadingStatusCallback callback) {
        mDownloadStateCallback = callback;
    }

    /**
     * Maps the caller's state to the download manager's: 0 stays 0, 1 and 2 become 1, anything
     * else becomes 2, which also reports a cancel for the current item. Any call ends the raised
     * HQ priority for the current index.
     */
    public void setScrollState(int state) {
        mScrollState = state;
        mRaiseDecodePriorityForCurrentIndex = false;

        // Uses the stored mScrollState, so a move away from 0 stops queued pre-downloads before
        // the manager hears of it.
        startPreDownload();

        // map to the download manager's scroll states
        if (0 == mScrollState) {
            state = 0;
        } else if (1 == mScrollState || 2 == mScrollState) {
            state = 1;
        } else {
            //error state
            state = 2;
        }

        if (mImageDownloadMgr != null) {
            mImageDownloadMgr.setScrollState(state);
        }

        if (2 == state && mDownloadStateCallback != null) {
            mDownloadStateCallback.onDownloadCancel(mBeginIndex);
        }
    }

    /**
     * Posts one pre-download pass while scrolling is at 0; otherwise drops pending pre-download
     * and retry messages.
     */
    private void startPreDownload() {
        if (null != mCloudDispatcher) {
            if (0 == mScrollState) {
                mCloudDispatcher.postDownloadRequest();
            } else {
                mCloudDispatcher.stopDownloadRequest();
            }
        }
    }
    
    /**
     * Reads decodeItem as it is at call time, so it must run before decodeItem.reset; the display
     * identifier is used as the download token.
     */
    public void verifyCloudCache() {
        if (decodeItem.mIsCloud && null != mCloudDispatcher) {
            mCloudDispatcher.postRetryRequest(decodeItem.contentIndex, decodeItem.targetQuality, decodeItem.contentIdentifier);
        }
    }

    /**
     * Attaches a list: creates the LQ pool and map sized to it, the HQ ones when quality options
     * are on, resets the windows to the start, creates the fail and extreme textures and starts
     * the media decoder. A second bind unbinds first. A null or empty list leaves bMediaListExist
     * false, so steps return early.
     */
    @Override
    public void bind(int medialistIdx, IMediaList mediaList, int priority) {
        if(Constants.DEBUG) {
            Log.d(GetName(), "bind+");
        }
        if(!bInitial) {
            Log.e(GetName(), "Not initialize");
            return;
        }
        
        if(bMediaListExist) {
            //Do unbind to prevent occur issue when meddia list changed.
            unbind(medialistIdx);
        }

        if (null == mIteratorCacheManager) {
            // The cache manager is created once, on the first bind with a positive file cache
            // size, and kept until deInit.
            if (mContext != null && mFileCacheSize > 0) {
                // if the received value is greater than 3, then make it as 3
                mMemCacheSize = (mMemCacheSize > 3) ? 3 : mMemCacheSize;
                mIteratorCacheManager = new IteratorCacheManager(mMemCacheSize);
                mIteratorCacheManager.enableFileCache(mContext, mFileCacheSize);
                CacheClientMgr.GetMgr().SetCacheCountClient(CacheCountMgr.getMgr());
            }
        }

        mMediaList = mediaList;
        if(null == mMediaList){
            Log.e(GetName(), "MediaList is null");
            bMediaListExist = false;
            return;
        }

        if(mMediaList.getCount() == 0){
            Log.e(GetName(), "MediaList has no media");
            bMediaListExist = false;
            return;
        }
        
        int itemCount = mMediaList.getCount();
        
        // make sure texture pool is not bigger than item count
        if(mTextureMaxCount > itemCount) {
            mTextureMaxCount = itemCount;
        }
       
        // Only logged; the new pool and map simply replace any left over.
        if(mTexturePool != null|| mTextureMap != null) {
            Log.e(GetName(), "bind() NG - not null texture pool or map");
        }

        mTexturePool = new TexturePool(mTextureMaxCount);
        mTextureMap = new TextureMap(itemCount);

        mItemsAttributes.reset(GetName() + ".ItemsAttributes", itemCount);

        mBeginIndex = 0;

        // The initial visible range covers up to 15 items: 0..14, or 0..count-1 for a shorter
        // list.
        if (itemCount > 15) {
            mEndIndex = 14;
        } else {
            mEndIndex = itemCount - 1;
        }

        mTopIndex = 0;
        // The texture window starts at 0 with mTextureMaxCount slots, for example 0..35, and is
        // clamped so it never goes below 0.
        mBottomIndex = mTopIndex + mTextureMaxCount - 1;
        mBottomIndex = mBottomIndex < 0 ? 0 : mBottomIndex;

        if (mEnableQualityOptions) {
            mTextureMapHQ = new TextureMap(itemCount);

            mTexturePoolHQ = new TexturePool(mHQTextureCount);

            mItemsAttributesHQ.reset(GetName() + ".ItemsAttributes", itemCount);

            mBottomIndexHQ = mTopIndexHQ + mHQTextureCount - 1;

            mTopIndexHQ = 0;

            mBottomIndexHQ = mBottomIndexHQ < 0 ? 0 : mBottomIndexHQ;
        }
        
        // Clears all cache sets and creates set 11 for LQ and set 12 for HQ; runs only if
        // isCacheEnabled is already true here, as after an earlier bind or setCacheEnabled, since
        // the flag is set further down.
        if (null != mIteratorCacheManager
            && isCacheEnabled){        

              //To clear all cache sets
              mIteratorCacheManager.clear();    
            
              mIteratorCacheManager.newMemoryCacheSet(11, mMemCacheSize);
              mIteratorCacheManager.newMemoryCacheSet(12,0);            
        }

        bMediaListExist = true;

        // allocate fail texture
        failTextureHandle = Texture.createTexture(mSunnyContext);
        // extremeTextureHandle is the single texture reused for every extreme decode; the fail
        // texture is a shared marker that map slots hold and that code compares by identity, never
        // drawing into it or pooling it.
        extremeTextureHandle = Texture.createTexture(mSunnyContext);

        // Caching is turned on whenever a cache manager exists, except in scene frames mode.
        if (null != mIteratorCacheManager && !mIsSceneLocalPhotoZoeFrames) {
            isCacheEnabled = true;
            if(Constants.DEBUG) {
                Log.i(GetName(), "Cache Setup M:" + mMemCacheSize + ",300 H:0,30");
            }
        }

        if(mMediaDecoderManager != null){
            mMediaDecoderManager.setMediaUpdateListener(mUpdateMediaListener);
            // The decoder starts with the initial visible range; setVisibleRange later sends the
            // widened offline window.
            mMediaDecoderManager.runMediaDecoder();
            mMediaDecoderManager.setVisibleRange(mBeginIndex, mEndIndex);
        }

        mDirection = 0;
        if(Constants.DEBUG) {
            Log.d(GetName(), "bind-, item count " + itemCount);
        }
    }

    /**
     * Undoes bind: cancels work, returns the in-flight texture, releases every mapped, pooled,
     * fail, extreme, GIF and redirect texture, clears all queues and drops the list. The iteration
     * thread, cache manager and decoder manager stay alive for a later bind.
     */
    @Override
    public void unbind(int sourceID) {
        if(Constants.DEBUG)
        Log.d(GetName(), "unbind+");
        if (null == decodeItem) {
            Log.e(GetName(), "decodeItem is null");
        } else if (decodeItem.contentIndex != -1) {
            if (mIterationTaskThread != null) {
                mIterationTaskThread.cancelAllTask();
            }
            // The in-flight texture is in no map, so it is returned to its pool here, before the
            // maps are torn down.
            if (decodeItem.textureHandle != null
                    && decodeItem.textureHandle != failTextureHandle) {
                if (mEnableQualityOptions) {
                    if (decodeItem.targetQuality == 0 && mTexturePool != null) {
                        if (!mTexturePool.put(decodeItem.textureHandle)) {
                            Log.e(GetName(), "unbind NG - mTexturePool is full");
                            decodeItem.textureHandle.release();
                            mTexturesCount--;
                        }
                    }

                    if (decodeItem.targetQuality == 1 && mTexturePoolHQ != null) {
                        if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
                            Log.e(GetName(), "unbind NG - mTexturePoolHQ is full");
                            decodeItem.textureHandle.release();
                            mTexturesHQCount--;
                        }
                    }
                } else {
                    if (!mTexturePool.put(decodeItem.textureHandle)) {
                        Log.e(GetName(), "unbind NG - mTexturePool is full");
                        decodeItem.textureHandle.release();
                        mTexturesCount--;
                    }
                }
            }
            decodeItem.reset();
        }

        if(mMediaDecoderManager != null){
            // Pending video jobs for the old list are dropped and the listener detached so no late
            // results land in mTasks.
            mMediaDecoderManager.remvoeAllTask();
            mMediaDecoderManager.setMediaUpdateListener(null);
            clearVideoItemIsSentArray();
        }
        if (mIteratorCacheManager != null) {
            // Lets the cache manager free entries outside its visible range.
            mIteratorCacheManager.freeInvisibleRange();
        }
        if (mIterationTaskThread != null) {
            mIterationTaskThread.cancelAllTask();
        }
        mItemsAttributes.clear();
        mItemsAttributesHQ.clear();
        if (null != cacheItem) {
            cacheItem.release();
            cacheItem = null;
        }

        // Each mapped texture is released and expired to the listener; the shared fail texture is
        // skipped here and released once below.
        if (null != mTextureMap) {
            Log.e(GetName(), "Release mTextureMap+");
            int s = mTextureMap.getContentListItemsCount();
            for (int i = 0; i < s; i++) {
                Texture teTextureIndex = mTextureMap.get(i);
                if (teTextureIndex != null
                        && teTextureIndex != failTextureHandle) {
                    if (mUpdateListener != null) {
                        mUpdateListener.onExpired(0, i, null);
                    }
                    teTextureIndex.release();
                    mTexturesCount--;
                }
            }
            mTextureMap = null;
            Log.e(GetName(), "Release mTextureMap-");
        }
        if (null != mTextureMapHQ) {
            int s = mTextureMapHQ.getContentListItemsCount();
            for (int i = 0; i < s; i++) {
                Texture teTextureIndex = mTextureMapHQ.get(i);
                if (teTextureIndex != null
                        && teTextureIndex != failTextureHandle) {
                    if ( mUpdateListener != null ) {
                        mUpdateListener.onExpired(0, i, null);
                    }
                    teTextureIndex.release();
                    mTexturesHQCount--;
                }
            }

            mTextureMapHQ = null;
        }

        if (mTexturePool != null) {
            Log.e(GetName(), "Release mTexturePool");
            // textureCounts is read before the loop because each get decrements it.
            int s = mTexturePool.textureCounts;

            for (int i = 0; i < s; i++) {
                Texture teTextureIndex = mTexturePool.get();
                if (teTextureIndex != null
                        && teTextureIndex != failTextureHandle) {
                    teTextureIndex.release();
                    mTexturesCount--;
                }
            }
            mTexturePool = null;
        }
        if (mTexturePoolHQ != null) {
            Log.e(GetName(), "Release mTexturePool");
            int s = mTexturePoolHQ.textureCounts;
            for (int i = 0; i < s; i++) {
                Texture teTextureIndex = mTexturePoolHQ.get();
                if (teTextureIndex != null
                        && teTextureIndex != failTextureHandle) {
                    teTextureIndex.release();
                    mTexturesHQCount--;
                }
            }
            mTexturePoolHQ = null;
        }

        if (null != failTextureHandle) {
            failTextureHandle.release();
            failTextureHandle = null;
        }
        // The listener is told the extreme item expired before its texture goes.
        if (null != extremeTextureHandle) {
            if ( mUpdateListener != null ) {
                mUpdateListener.onExpired(0, extremeQualityDecodedItemIndex, null);
            }
            extremeTextureHandle.release();
            extremeTextureHandle = null;
        }
        extremeQualityDecodedItemIndex = -1;
        extremeQualityDecodedItemID = null;
        extremeQualityToDecodeItemIndex = -1;

        // Queued thumbnails own bitmaps, so each is released rather than just cleared.
        if (!mTasks.isEmpty()) {
            for (CacheItem memoryItem : mTasks) {
                memoryItem.release();
            }
            mTasks.clear();
            Log.e(GetName(), "Clear MediaDecode tasks.");
        }

        if(!mTileTasks.isEmpty()){
            mTileTasks.clear();
        }

        if(!mAnimationGifTasks.isEmpty()){
            mAnimationGifTasks.clear();
        }

        if(null != mAnimationGifTextureHandle){
            mAnimationGifTextureHandle.release();
            mAnimationGifTextureHandle = null;
        }
        mAnimationGifDecodedItemID = null;

        if(null != mRedirectDataTextureHQ){
            mRedirectDataTextureHQ.release();
            mRedirectDataTextureHQ = null;
        }
        mRedirectDataIdentifier = null;
        mRedirectDataIndex = -1;
        mRedirectZoeIndex = -1;

        if (mMediaList != null) {
            Log.e(GetName(), "Release mContentList");
            bMediaListExist = false;
            mMediaList = null;
        }
        // Without a list there is no work, so steps are no longer requested.
        setAlwaysRequestRenderThreadRunningAfterProcess(false);
    }
    /**
     * Stops everything init started; the cloud thread and download manager go first, outside LOCK,
     * then under LOCK bStop makes every later step return false and the iteration and decoder
     * threads are released.
     */
    @Override
    public void deInit() {
        if(Constants.DEBUG){
        Log.d(GetName(), "ThumbnailPreparator_deInit +");
        }
        if(mCloudDispatcher != null){
            mCloudDispatcher.release();
            mCloudDispatcher = null;
        }
        if(mImageDownloadMgr != null){
            mImageDownloadMgr.release();
            mImageDownloadMgr = null;
        }
        synchronized (LOCK) {
            // A second deInit, or one after a failed init, returns here after only the cloud parts
            // are released.
            if (bInitial == false) {
                Log.d(GetName(), "bInitial is false, ThumbnailPreparator_deInit -");
                return;
            }
            bStop = true;
            // the cache manager is released in postReleaseOnThreadEnd once the thread has ended
            if (mIterationTaskThread != null ){
                // Registering this object means postReleaseOnThreadEnd runs after the thread ends.
                mIterationTaskThread.setPostReleaseListener(this);
                mIterationTaskThread.release();
                mIterationTaskThread = null;
            }

            if(mMediaDecoderManager != null){
                mMediaDecoderManager.release();
                mMediaDecoderManager = null;
                clearVideoItemIsSentArray();
            }
            mUpdateMediaListener = null;

            if(decodeItem != null){
                decodeItem.reset();
                decodeItem = null;
            }

            if(tempItem != null){
                tempItem.release();
                tempItem = null;
            }
            Log.d(GetName(), "Release mUpdateListener");
            // Later steps check mUpdateListener for null before calling it.
            mUpdateListener = null;
            mContext = null;
        }
        mSunnyContext = null;
        ImageLib.sInstance().printResourceLog();

    }

    @Override
    public void postReleaseOnThreadEnd(){
        Log.d(GetName(), "postReleaseOnThreadEnd");
        if (mIteratorCacheManager != null) {
            mIteratorCacheManager.release();
            mIteratorCacheManager = null;
        }
    }

    /**
     * Invalidates one item: if it is being decoded, its task is cancelled and its texture
     * returned; then its LQ and HQ textures leave the maps and its cache entries are removed, so
     * the next search decodes it again without a stale cache hit.
     */
    @Override
    public void notifyDataItemChanged(int sourceID,int changeIndex) {
        if (Constants.DEBUG)
                Log.d(GetName(), "notifyDataItemChanged+, " + changeIndex );
        synchronized (LOCK) {
            // After deInit nothing is touched.
            if (bStop == true) {
                return;
            }

            if (decodeItem == null) {
                return;
            }

            if (decodeItem.contentIndex == changeIndex){
                int currentIndex = decodeItem.contentIndex;
                Texture currentTextureHandle = decodeItem.textureHandle;

                if (mIterationTaskThread != null && mTask != null) {
                    mIterationTaskThread.cancelTask(mTask);
                }
                if (mUpdateListener != null) {
                    mUpdateListener.onExpired(0, currentIndex, null);
                }
                if (isCacheEnabled && null != cacheItem) {
                    if ( null != cacheItem) {
                        cacheItem.release();
                        cacheItem = null;
                    }
                }
                // Extreme quality only clears the pending request, since its texture is
                // extremeTextureHandle and stays owned by the preparator.
                if (currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle
                        && decodeItem.targetQuality == 0) {
                    if (!mTexturePool.put(currentTextureHandle)) {
                        Log.e(GetName(), "notifyDataItemChanged NG - mTexturePool is full");
                        currentTextureHandle.release();
                        mTexturesCount--;
                    }
                } else if (currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle
                        && decodeItem.targetQuality == 1) {
                    if (!mTexturePoolHQ.put(currentTextureHandle)) {
                        Log.e(GetName(), "notifyDataItemChanged NG - mTexturePoolHQ is full");
                        currentTextureHandle.release();
                        mTexturesHQCount--;
                    }
                } else if(currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle
                        && decodeItem.targetQuality == 2){
                     extremeQualityToDecodeItemIndex = -1;
                }
                decodeItem.reset();
            }
            if (mTextureMap != null) {
                Texture currentTextureHandle = mTextureMap.remove(changeIndex);
                if (currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle) {
                    if (null == mTexturePool) {
                        Log.e(GetName(), "notifyDataItemChanged NG - mTexturePool is null");
                        currentTextureHandle.release();
                        mTexturesCount--;
                    } else if (!mTexturePool.put(currentTextureHandle)) {
                        Log.e(GetName(), "notifyDataItemChanged NG - mTexturePool is full");
                        currentTextureHandle.release();
                        mTexturesCount--;
                    }
                }
                if (mIteratorCacheManager != null && null != mMediaList) {
                    IMediaDataGallery item = (IMediaDataGallery) mMediaList.getItem(changeIndex);
                    if (null != item) {
                            // A REMOVE item built from the file path, modification date and size
                            // names the cache entry to delete.
                            mIteratorCacheManager.removeCache(new CacheItem(
                                CacheItem.IOTYPE.REMOVE, mCacheSet, item.getDisplayImageFilePath(),
                                item.getDateModified(), (int) item.getSize(), changeIndex));
                    } else
                        Log.e(GetName(), "notifyDataItemChanged NG - mMediaList is null");
                }
            } else {
                Log.e(GetName(), "notifyDataItemChanged NG - TextureMap is  null");
            }

            if (mEnableQualityOptions) {
                if (mTextureMapHQ != null) {
                    Texture currentTextureHandle = mTextureMapHQ
                            .remove(changeIndex);
                    if (currentTextureHandle != null
                            && currentTextureHandle != failTextureHandle) {
                        if (null == mTexturePoolHQ) {
                            Log.e(GetName(), "notifyDataItemChanged NG - mTexturePoolHQ is null");
                            currentTextureHandle.release();
                            mTexturesHQCount--;
                        } else if (!mTexturePoolHQ.put(currentTextureHandle)) {
                            Log.e(GetName(), "notifyDataItemChanged NG - mTexturePoolHQ is full");
                            currentTextureHandle.release();
                            mTexturesHQCount--;
                        }
                    }
                    if(mIteratorCacheManager != null && null != mMediaList){
                        IMediaDataGallery item = (IMediaDataGallery) mMediaList.getItem(changeIndex);
                        if(null != item){
                            mIteratorCacheManager.removeCache(new CacheItem(CacheItem.IOTYPE.REMOVE, mCacheSet,
                                    item.getDisplayImageFilePath(), item.getDateModified(), (int)item.getSize(),changeIndex));
                        }else
                            Log.e(GetName(), "notifyDataItemChanged NG - mMediaList is null");
                    }



                } else {
                    Log.e(GetName(),"notifyDataItemChanged NG - TextureMapHQ is  null");
                }
            }
        }
        if (Constants.DEBUG)
            Log.d(GetName(), "notifyDataItemChanged-");
    }

    /**
     * No work is needed; the next step continues from the unchanged decodeItem.
     */
    @Override
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
    }

    /**
     * Runs one step and, if it throws, abandons the current decode (cancel the task, release the
     * cache item, return the texture) so decodeItem is not left stuck on a half-done item; the
     * step then reports true so steps continue.
     */
    @Override
    public boolean onProcessPreparationIRT(long limitedTimeMillis) {
        boolean result = true;
        try {
            result = onProcessPreparation(limitedTimeMillis);
        } catch (Exception e) {
            Log.e(TAG, "onProcessPreparationIRT NG -Unexpected Exception, reset decodeItem and status", e);
            if (decodeItem.contentIndex != -1) {
                Texture currentTextureHandle = decodeItem.textureHandle;

                if (mIterationTaskThread != null && mTask != null) {
                    mIterationTaskThread.cancelTask(mTask);
                }
                if (isCacheEnabled && null != cacheItem) {
                    if ( null != cacheItem) {
                        cacheItem.release();
                        cacheItem = null;
                    }
                }
                if (currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle
                        && decodeItem.targetQuality == 0) {
                    if (!mTexturePool.put(currentTextureHandle)) {
                        Log.e(GetName(), "notifyDataItemChanged NG - mTexturePool is full");
                        currentTextureHandle.release();
                        mTexturesCount--;
                    }
                } else if (currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle
                        && decodeItem.targetQuality == 1) {
                    if (!mTexturePoolHQ.put(currentTextureHandle)) {
                        Log.e(GetName(), "notifyDataItemChanged NG - mTexturePoolHQ is full");
                        currentTextureHandle.release();
                        mTexturesHQCount--;
                    }
                } else if(currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle
                        && decodeItem.targetQuality == 2){
                     extremeQualityToDecodeItemIndex = -1;
                }
                decodeItem.reset();
            }
        }
        return result;
    }

    // Target quality: 0 = default, 1 = high, 2 = extreme.
    // Loading status: 1 = working, 2 = idle.
    @SuppressWarnings("deprecation")
    @Override protected boolean onProcessPreparation(final long limitedTimeMillis)
    {
        // Does at most one unit of work per call and returns; false is returned when stopped or
        // when no spare texture exists for a failed slot, true otherwise. Stages run in order:
        // stop, pause and idle checks, background seeding, one tile, one GIF frame, expiry of the
        // current decode, the retry timer, then starting a new decode or polling the running one.
        if(bStop)
        {
            Log.e(GetName(), "onProcessPreparationIRT_Force stop");
            notifyLoadingStatus(2);
            mSSurfaceViewInitBackgroundCallback = null;
            return false;
        }
        synchronized (LOCK_PAUSE)
        {
            // Paused steps report idle but still return true, so work resumes after
            // resumePreparator without a new bind.
            if(mIsPaused)
            {
                notifyLoadingStatus(2);
                mSSurfaceViewInitBackgroundCallback = null;
                return true;
            }
        }
        // While an idle deadline is set, steps do nothing; it ends once the deadline passes or the
        // clock reads under 2000 ms since boot. The debug log fires only when the low milliseconds
        // fall in the first 20 of each 200.
        if(mDecodeIdleBeforeTimeMillis != 0L)
        {
            long currentTimeMills = SystemClock.elapsedRealtime();
            if(currentTimeMills >= mDecodeIdleBeforeTimeMillis ||
                    (currentTimeMills < 2000L))
            {
                mDecodeIdleBeforeTimeMillis = 0L;
            }
            if(( ((int)currentTimeMills ) % 200) < 20 && Constants.DEBUG)
            {
                Log.i(GetName(), "Decode Idle");
            }

            return true;
        }

        if(bInitial == false)
        {
            Log.e(GetName(), "onProcessPreparationIRT_Not initialize");
            return true;
        }

        if(bMediaListExist == false)
        {
            return true;
        }

        // The background image seeds an LQ texture only on the first step after bind that finds
        // the callback set.
        if(mSSurfaceViewInitBackgroundCallback != null)
        {
            useBackgroundImageTextureAsLastImageLQ();
            mSSurfaceViewInitBackgroundCallback = null;
        }

        if(mUpdateListener == null)
        {
            Log.e(GetName(), "onProcessPreparationIRT_mUpdateListener is null");
        }

        // The deadline is checked between stages so one step never runs long past it.
        if (isTimeExpired(limitedTimeMillis))
        {
            return true;
        }

        if(bStop)
        {
            Log.e(GetName(), "Stop preparator");
            notifyLoadingStatus(2);
            return false;
        }

        synchronized (LOCK)
        {
            final boolean hasTileTaskDone;
            // One tile per step: its bitmap becomes a new texture realized right away and the
            // listener takes it; with no listener only the bitmap reference is dropped.
            if(!mTileTasks.isEmpty())
            {
                notifyLoadingStatus(1);

                TileDecodeItem tileItem = mTileTasks.remove();
                if(tileItem.bitmap != null)
                {
                    if( mTileTextureReadyListener != null)
                    {
                        tileItem.texture = Texture.createTexture(mSunnyContext, tileItem.bitmap);
                        Sunny.Texture_Realize(tileItem.texture.getHandler());
                        mTileTextureReadyListener.onTileTextureReadyIRT(tileItem);
                    }
                    else
                    {
                        tileItem.bitmap = null;
                    }
                }
                hasTileTaskDone = true;
            }
            else
            {
                hasTileTaskDone = false;
            }
            if (isTimeExpired(limitedTimeMillis))
            {
                return true;
            }

            final boolean hasAnimationDone;
            // One GIF frame per step; purgeTextureAnimationGif releases the previous frame's
            // texture before the new bitmap is uploaded.
            if(!mAnimationGifTasks.isEmpty())
            {
                notifyLoadingStatus(1);

                AnimationGifDecodeItem animationGifDecodeItem = mAnimationGifTasks.remove();
                if(animationGifDecodeItem.bitmap != null)
                {
                    if( mAnimationGifTextureReadyListener != null)
                    {
                        purgeTextureAnimationGif();

                        Sunny.Texture_SetupByAndroidBitmapAndRealize(mAnimationGifTextureHandle.getHandler(), animationGifDecodeItem.bitmap);
                        mAnimationGifTextureHandle.setWidth( animationGifDecodeItem.bitmap.getWidth() );
                        mAnimationGifTextureHandle.setHeight( animationGifDecodeItem.bitmap.getHeight() );

                        mAnimationGifTextureHandle.setSourceWidth( animationGifDecodeItem.sourceBitmapWidth );
                        mAnimationGifTextureHandle.setSourceHeight( animationGifDecodeItem.sourceBitmapHeight );

                        animationGifDecodeItem.texture = mAnimationGifTextureHandle;
                        mAnimationGifDecodedItemID = animationGifDecodeItem.displayImageIdentifier;

                        mAnimationGifTextureReadyListener.onAnimationGifTextureReadyIRT(animationGifDecodeItem);
                    }
                    else
                    {
                        animationGifDecodeItem.bitmap = null;
                    }
                }
                hasAnimationDone = true;
            }
            else
            {
                hasAnimationDone = false;
            }
            if (isTimeExpired(limitedTimeMillis))
            {
                return true;
            }

            // decodeItem is null only after deInit, so this reports idle.
            if (decodeItem == null)
            {
                Log.e(GetName(), "DecodeItem is null");
                notifyLoadingStatus(2);
                return true;
            }

            // The current decode is abandoned when its item left the texture window, when an
            // extreme decode's item left the visible range, or when an HQ decode runs while
            // bIsFullScreenViewInSpeedyFu is set.
            if((decodeItem.contentIndex != -1 && (decodeItem.contentIndex > mBottomIndex || decodeItem.contentIndex < mTopIndex))
            || (decodeItem.contentIndex != -1 && decodeItem.targetQuality == 2 &&
                    (decodeItem.contentIndex > mEndIndex || decodeItem.contentIndex < mBeginIndex))
            || (bIsFullScreenViewInSpeedyFu == true && decodeItem.targetQuality == 1 ))
            {
                Log.w(GetName(), "DecodeItem is expired " + mBottomIndex + " " + decodeItem.contentIndex + " " + mTopIndex);

                // Cancel the running iteration task
                if(mIterationTaskThread != null && mTask != null)
                    mIterationTaskThread.cancelTask(mTask);

                if(isCacheEnabled && cacheItem != null && cacheItem != null)
                {
                    // Cancel cacheItem
                    cacheItem.release();
                    cacheItem = null;
                }

                if(decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle && decodeItem.targetQuality == 0)
                {
                    if(!mTexturePool.put(decodeItem.textureHandle))
                    {
                        Log.e(GetName(), "onProcessPreparationIRT NG - mTexturePool is full");
                        decodeItem.textureHandle.release();
                        mTexturesCount--;
                    }
                }
                else if(decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle && decodeItem.targetQuality == 1)
                {
                    if(!mTexturePoolHQ.put(decodeItem.textureHandle))
                    {
                        Log.e(GetName(), "onProcessPreparationIRT NG - mTexturePoolHQ is full");
                        decodeItem.textureHandle.release();
                        mTexturesHQCount--;
                    }
                }
                else if(decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle && decodeItem.targetQuality == 2)
                {
                    // The extreme texture stays owned here; only the request is dropped.
                    extremeQualityToDecodeItemIndex = -1;
                }

                decodeItem.reset();
            }

            // Once the step deadline passes the armed time, the current video's fail placeholder
            // is removed so the search below finds its slot empty.
            if(0 < mTimerForRetryFailVideo && mTimerForRetryFailVideo < limitedTimeMillis)
            {
                removeCurrentVideoFailTexture();
                mTimerForRetryFailVideo = -1;
            }

            // Decode something
            if(decodeItem.contentIndex == -1) // Decoder is idle
            {
                // Process thumbnail if needed
                if((mMediaDecoderManager != null &&
                		mMediaDecoderManager.getCount() > 0) || mTasks.size() > 0)
                {
                    // Work is queued, so steps must keep coming even if no new decode starts.
                    notifyLoadingStatus(1);
                }

                // Queued video thumbnails are handled before any new decode is started.
                if(processMediaThumbnail(limitedTimeMillis))
                {
                    return true;
                }

                // findAnItemToDecode also sets decodeItem.targetQuality for the index it returns.
                decodeItem.contentIndex = findAnItemToDecode();
                if(decodeItem.contentIndex == -1) // No item need to decode
                {
                    // Idle is reported only when nothing is queued, this step handled no tile or
                    // GIF frame, and no video retry is pending.
                    if(mMediaDecoderManager.getCount() == 0 &&
                            mTasks.size() == 0 &&
                            mTileTasks.isEmpty() == true &&
                            hasTileTaskDone == false &&
                           	hasAnimationDone == false &&
                            isTimerForRetryDecodeVideoStop() )
                    {
                        notifyLoadingStatus(2);
                    }

                    return true;
                }

                notifyLoadingStatus(1);

                // Extreme decodes always draw into extremeTextureHandle; LQ and HQ get a new,
                // evicted or pooled texture.
                if(decodeItem.targetQuality == 0)
                    decodeItem.textureHandle = findATextureToReuse(decodeItem.contentIndex);
                else if(decodeItem.targetQuality == 1)
                    decodeItem.textureHandle = findAHQTextureToReuse(decodeItem.contentIndex);
                else if(decodeItem.targetQuality == 2) {
                    decodeItem.textureHandle = extremeTextureHandle;
                }

                // Null means the texture limit is reached, nothing outside the window could be
                // evicted and the pool is empty; the item is dropped and searched for again next
                // step.
                if(decodeItem.textureHandle == null) // Texture in CacheMap is full
                {
                    Log.w(GetName(), "Texture cache is full." +
                            "i=" + decodeItem.contentIndex + "," +
                            "q=" + decodeItem.targetQuality + "," +
                            "LM=" + (mTextureMap == null? "null" : mTextureMap.size()) + "," +
                            "HM=" + (mTextureMapHQ == null? "null" : mTextureMapHQ.size()) + "," +
                            "LP=" + (mTexturePool == null? "null" : mTexturePool.textureCounts) + "," +
                            "HP=" + (mTexturePoolHQ == null? "null" : mTexturePoolHQ.textureCounts) + "," +
                            "LC=" + mTexturesCount + "," +
                            "HC=" + mTexturesHQCount);

                    decodeItem.reset();

                    return true;
                }

                // The shared fail texture must never be drawn into, so a pooled texture takes its
                // place.
                if(decodeItem.textureHandle == failTextureHandle)
                {
                    // Failed texture: take a reusable one from the pool instead
                    Texture reusableTextureHandle = null;
                    if(decodeItem.targetQuality == 0)
                        reusableTextureHandle = mTexturePool.get();
                    else if(decodeItem.targetQuality == 1)
                        reusableTextureHandle = mTexturePoolHQ.get();

                    if(reusableTextureHandle == null)
                    {
                        Log.e(GetName(), "No reusable texture");
                        notifyLoadingStatus(2);

                        return false;
                    }

                    decodeItem.textureHandle = reusableTextureHandle;
                }

                // Original-file decode when caching is off, for extreme quality, which is never
                // cached, and for the redirected item; otherwise LQ and HQ first try their cache
                // sets.
                if(!isCacheEnabled || decodeItem.targetQuality == 2 || decodeItem.contentIndex == mRedirectDataIndex)
                {
                    if(Constants.DEBUG)
                        Log.d(GetName(), "[HTCAlbum][onProcessPreparation] source, redirectItem ? " + (decodeItem.contentIndex == mRedirectDataIndex));
                    return decodeOriginalFile(limitedTimeMillis);
                }
                else if(decodeItem.targetQuality == 0)
                    return decodeFromCache(limitedTimeMillis);
                else if(decodeItem.targetQuality == 1)
                    return decodeFromCacheHQ(limitedTimeMillis);
            }
            else
            {
                notifyLoadingStatus(1);
            }

            // Resume item to decode
            if(isCacheEnabled && cacheItem != null)
            {
                int ret = 0;
                processCache(ret, limitedTimeMillis);
                return true;
            }
            else
            {
                return decodeIterator(limitedTimeMillis);
            }
        }
    }

    /**
     * limitedTimeMillis is an elapsedRealtime deadline, not a duration.
     */
    protected boolean isTimeExpired(long limitedTimeMillis)
    {
    	return SystemClock.elapsedRealtime() >= limitedTimeMillis;
    }

    // Returns the index of the item to decode in extreme quality, or -1 if there is none
    private int findEQToDecode()
    {
        // A pending request for an item whose display identifier matches the extreme texture
        // already decoded is marked done by moving its index to extremeQualityDecodedItemIndex, so
        // a list reorder does not cause a second decode; otherwise the request index is returned
        // with quality 2.
        int index = -1;
        if(mEnableQualityOptions && extremeQualityToDecodeItemIndex != -1)
        {
            String extremeQualityToDecodeItemId = null;
            if(mMediaList != null)
            {
                IMediaData mediaData = (IMediaData) mMediaList.getItem(extremeQualityToDecodeItemIndex);
                if(mediaData != null)
                {
                    extremeQualityToDecodeItemId = mediaData.getDisplayImageIdentifier();
                }
            }
            if(extremeQualityToDecodeItemId != null && extremeQualityToDecodeItemId.equals(extremeQualityDecodedItemID))
            {
                if(Constants.DEBUG)
                    Log.d(TAG, "[findEQToDecode]extremeQualityToDecodeItemIndex, " + extremeQualityToDecodeItemIndex + " has already decoded");
                extremeQualityDecodedItemIndex = extremeQualityToDecodeItemIndex;
                extremeQualityToDecodeItemIndex = -1;
            }
            else
            {
                decodeItem.targetQuality = 2;
                if(Constants.DEBUG)
                    Log.d(TAG, "[findEQToDecode]extremeQualityToDecodeItemIndex = " + extremeQualityToDecodeItemIndex);
                index = extremeQualityToDecodeItemIndex;
            }
        }
        return index;
    }

    // Quality 0 is the LQ texture, quality 1 the HQ texture
    protected int findAnItemToDecode() {
        // Picks the next index and quality: a pending extreme request (first, or after the visible
        // scan with half prefer size), then per visible item its LQ, its HQ when raised, the LQ of
        // its neighbours in decode direction, then its HQ; then it walks outward from the visible
        // range for missing LQ and, inside the HQ window, HQ. Example: visible 5..5, direction 0,
        // LQ of 5 present, not raised: LQ 6, LQ 4, HQ 5, then the outer walk from 6 and 4. Returns
        // -1 when nothing is missing.
        int searchIndex = -1;

        if (!mIsEnableHalfPreferSize) {
            searchIndex = findEQToDecode();
            if (-1 != searchIndex)
                return searchIndex;
        }

        // Find the item which (texture or HQ-texture) is missing
        for (int i = mBeginIndex; i <= mEndIndex; i++) {
            if ((queryTexture(i, 0) == null)) {
                // Items handed to the media decoder are left to it unless they lie inside the
                // offline window.
                if (!isOffLineDecodeAndNotInOffLineVisibleRange(i)) {
                    searchIndex = i;
                    decodeItem.targetQuality = 0;
                    return searchIndex;
                }
            }
            //LQ texture already exist
            if (mEnableQualityOptions && !bIsFullScreenViewInSpeedyFu) {
                // Only while raised does the current item's HQ come before its neighbours' LQ.
                if (mRaiseDecodePriorityForCurrentIndex) { // we need to raise HQ texture priority of current index
                    if(queryTexture(i, 1) == null) {
                        searchIndex = i;
                        decodeItem.targetQuality = 1;
                        return searchIndex;
                    }

                    if (mIsEnableHalfPreferSize) {
                        searchIndex = findEQToDecode();
                        if (-1 != searchIndex)
                            return searchIndex;
                    }
                }
                // end holds i - 1 and begin holds i + 1.
                int end = i - 1;
                int begin = i + 1;

                if (mDirection >= 0) {
                    if (begin <= mBottomIndex && begin >= mTopIndex) {
                        if (queryTexture(begin, 0) == null) {
                            searchIndex = begin;
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                    if (end <= mBottomIndex && end >= mTopIndex) {
                        if (queryTexture(end, 0) == null) {
                            searchIndex = end;
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                } else {
                    if (end <= mBottomIndex && end >= mTopIndex) {
                        if (queryTexture(end, 0) == null) {
                            searchIndex = end;
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                    if (begin <= mBottomIndex && begin >= mTopIndex) {
                        if (queryTexture(begin, 0) == null) {
                            searchIndex = begin;
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                }

                if( queryTexture(i, 1) == null) {
                    searchIndex = i;
                    decodeItem.targetQuality = 1;
                    return searchIndex;
                }
            }
        }

        if (mIsEnableHalfPreferSize) {
            searchIndex = findEQToDecode();
            if (-1 != searchIndex)
                return searchIndex;
        }

        // Separate HQ cursors let HQ checks lag behind the LQ cursors, since each cursor advances
        // only after its own slot is found filled.
        int searchIndexHQ = mBeginIndex - 1;
        int searchIndexHQNext = mEndIndex + 1;

        // Check LQ or HQ texture, to keep loading both side of texture
        searchIndex = mBeginIndex - 1;
        int searchIndexNext = mEndIndex + 1;

        int loopCount = 0;
        int itemCount = mMediaList.getCount();

        // Runs while either LQ cursor is still inside the texture window; each pass checks the
        // next-index side first when mDirection is 0 or positive and the previous-index side first
        // otherwise.
        while ((searchIndex >= mTopIndex &&
                searchIndex <= mBottomIndex) ||
                (searchIndexNext <= mBottomIndex &&
                searchIndexNext >= mTopIndex)) {

            if (mDirection >= 0) {
                if (searchIndexNext <= mBottomIndex && searchIndexNext >= mTopIndex) {
                    // check for LQ texture
                    if ((queryTexture(searchIndexNext, 0) == null)) {
                        if (!isOffLineDecodeAndNotInOffLineVisibleRange(searchIndexNext)) {
                            searchIndex = searchIndexNext;
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                    searchIndexNext++;
                }
                if (searchIndex >= mTopIndex && searchIndex <= mBottomIndex) {
                    // check for LQ texture
                    if ((queryTexture(searchIndex, 0) == null)) {
                        if (!isOffLineDecodeAndNotInOffLineVisibleRange(searchIndex)) {
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                    searchIndex--;
                }

                if (searchIndexHQNext <= mBottomIndex && searchIndexHQNext >= mTopIndex) {
                    // HQ cursors stop advancing while bIsFullScreenViewInSpeedyFu or
                    // bStopHQDecodeSincePurge is set, since no HQ is wanted then.
                    if (!bIsFullScreenViewInSpeedyFu && !bStopHQDecodeSincePurge) {
                        // Check for HQ texture.
                        if (mEnableQualityOptions &&
                                searchIndexHQNext >= mTopIndexHQ &&
                                searchIndexHQNext <= mBottomIndexHQ) {

                            if (null == queryTexture(searchIndexHQNext, 1)) {
                                // HQ texture not in texture map, decode it.
                                searchIndex = searchIndexHQNext;
                                decodeItem.targetQuality = 1;
                                return searchIndex;
                            }
                        }
                        searchIndexHQNext++;
                    }
                }
                if (searchIndexHQ >= mTopIndex && searchIndexHQ <= mBottomIndex) {
                    if (!bIsFullScreenViewInSpeedyFu && !bStopHQDecodeSincePurge) {
                        // Check for HQ texture.
                        if (mEnableQualityOptions && searchIndexHQ >= mTopIndexHQ &&
                                searchIndexHQ <= mBottomIndexHQ) {

                            if (null == queryTexture(searchIndexHQ, 1)) {
                                // HQ texture not in texture map, decode it.
                                searchIndex = searchIndexHQ;
                                decodeItem.targetQuality = 1;
                                return searchIndex;
                            }
                        }
                        searchIndexHQ--;
                    }
                }
            } else {
                if (searchIndex >= mTopIndex && searchIndex <= mBottomIndex) {
                    // check for LQ texture
                    if ((queryTexture(searchIndex, 0) == null)) {
                        if (!isOffLineDecodeAndNotInOffLineVisibleRange(searchIndex)) {
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                    searchIndex--;
                }
                if (searchIndexNext <= mBottomIndex && searchIndexNext >= mTopIndex) {
                    // check for LQ texture
                    if ((queryTexture(searchIndexNext, 0) == null)) {
                        if (!isOffLineDecodeAndNotInOffLineVisibleRange(searchIndexNext)) {
                            searchIndex = searchIndexNext;
                            decodeItem.targetQuality = 0;
                            return searchIndex;
                        }
                    }
                    searchIndexNext++;
                }

                if (searchIndexHQ >= mTopIndex && searchIndexHQ <= mBottomIndex) {
                    if (!bIsFullScreenViewInSpeedyFu && !bStopHQDecodeSincePurge) {
                        // Check for HQ texture.
                        if (mEnableQualityOptions && searchIndexHQ >= mTopIndexHQ &&
                                searchIndexHQ <= mBottomIndexHQ) {

                            if (null == queryTexture(searchIndexHQ, 1)) {
                                // HQ texture not in texture map, decode it.
                                searchIndex = searchIndexHQ;
                                decodeItem.targetQuality = 1;
                                return searchIndex;
                            }
                        }
                        searchIndexHQ--;
                    }
                }
                if (searchIndexHQNext <= mBottomIndex && searchIndexHQNext >= mTopIndex) {
                    if (!bIsFullScreenViewInSpeedyFu && !bStopHQDecodeSincePurge) {
                        // Check for HQ texture.
                        if (mEnableQualityOptions && searchIndexHQNext >= mTopIndexHQ &&
                                searchIndexHQNext <= mBottomIndexHQ) {

                            if (null == queryTexture(searchIndexHQNext, 1)) {
                                // HQ texture not in texture map, decode it.
                                searchIndex = searchIndexHQNext;
                                decodeItem.targetQuality = 1;
                                return searchIndex;
                            }
                        }
                        searchIndexHQNext++;
                    }
                }
            }

            // loopCount caps the passes at the item count so a range that never empties cannot
            // spin forever.
            loopCount++;
            if(loopCount > itemCount) {
                Log.e(GetName(), "loop count is bigger than mediaList count, break while, item count " + itemCount);
                break;
            }
        }
        //in case bottom is smaller than top
        if(mBottomIndex < mTopIndex)
            Log.e(GetName(), "bottom is smaller than top");

        return -1;
    }

    /**
     * True for an item queued to the media decoder that lies outside the offline window, so the LQ
     * search skips it rather than decoding it through a second path.
     */
    protected boolean isOffLineDecodeAndNotInOffLineVisibleRange(int index) {
        return (mItemsAttributes.isOffLineDecode(index) &&
                (index < mOffLineTop || index > mOffLineBottom));
    }

    /**
     * New textures are created while fewer than mTextureMaxCount exist; after that, the texture of
     * a mapped item outside the texture window is taken over and the listener told it expired,
     * falling back to the pool. Example: limit 36 reached, window 10..45, item 3 still mapped: its
     * texture is reused.
     */
    protected Texture findATextureToReuse(int decodeIndex) {
        Texture candidateTexture = null;
        if (mTexturesCount < mTextureMaxCount) {
            mTexturesCount++;
            candidateTexture = Texture.createTexture(mSunnyContext);
        } else {
            int removeIndex = mTextureMap.findAValidIndexNotInRange(mTopIndex, mBottomIndex);
            if (removeIndex != -1) {
                candidateTexture = mTextureMap.remove(removeIndex);
                if (mUpdateListener != null) {
                    mUpdateListener.onExpired(0, removeIndex, null);
                }
            }
            // An evicted slot may hold the fail marker, which cannot be reused, so the pool is
            // tried instead.
            if (candidateTexture == failTextureHandle || candidateTexture == null) {
                candidateTexture = mTexturePool.get();
            }
        }
        return candidateTexture;
    }

    /**
     * Same scheme for HQ with at most mHQTextureCount textures and the HQ window; an evicted HQ
     * item gets onExpired followed by onReady.
     */
    protected Texture findAHQTextureToReuse(int decodeIndex) {
        Texture candidateTexture = null;
        if (mTexturesHQCount < mHQTextureCount) {
            mTexturesHQCount++;
            candidateTexture = Texture.createTexture(mSunnyContext);
        } else {
            int removeIndex = mTextureMapHQ.findAValidIndexNotInRange(mTopIndexHQ, mBottomIndexHQ);
            if (removeIndex != -1) {
                candidateTexture = mTextureMapHQ.remove(removeIndex);
                if (mUpdateListener != null) {
                    mUpdateListener.onExpired(0, removeIndex, null);
                    mUpdateListener.onReady(0, removeIndex, null);
                }
            }
            if (candidateTexture == failTextureHandle || candidateTexture == null) {
                candidateTexture = mTexturePoolHQ.get();
            }
        }
        return candidateTexture;
    }

    /**
     * Starts a cache pull for an LQ texture: switches the manager to set 11 if needed, builds a
     * PULL item keyed by display identifier, modification date and size, and queues an
     * ItrCacheDecodeTask. Returns true; processCache collects the result in later steps. A missing
     * media item marks the slot failed.
     */
    protected boolean decodeFromCache(long beginTime) {
        IMediaDataGallery mediaItem = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
        if (mediaItem == null) {
            Log.e(GetName(), "MediaItem is null, index = " + decodeItem.contentIndex);
            setFailTextureToCache(true);
            decodeItem.reset();
        } else {
            // 1.Check item identifier and date modified
            mediaItem.getDisplayImageFilePath();
            decodeItem.contentIdentifier = mediaItem.getDisplayImageIdentifier();
            if (mIteratorCacheManager.getCacheKey() != 11) {
                mIteratorCacheManager.switchCacheSet(11,
                        mMemCacheSize, 300, 16, false);
            }
            cacheItem = new CacheItem(CacheItem.IOTYPE.PULL, 11,
                    decodeItem.contentIdentifier,
                    mediaItem.getDateModified(),
                    (int) mediaItem.getSize(),
                    decodeItem.contentIndex);

            // Known source dimensions are passed with the pull; otherwise 0 is used.
            if (mediaItem.alreadyHasDisplayImageDimension()) {
                cacheItem.mSourceWidth = mediaItem.getDisplayImageWidth();
                cacheItem.mSourceHeight = mediaItem.getDisplayImageHeight();
            } else {
                cacheItem.mSourceWidth = 0;
                cacheItem.mSourceHeight = 0;
            }
            // 2. Create decode task
            cacheItem.mMediaItem = mediaItem;

            cacheItem.mIdentifier = decodeItem.contentIdentifier;
            // Native bitmaps are requested, which processCache prefers when a handle is present.
            cacheItem.mUseNativeBitmap = true;
            cacheItem.mIsVideo = mediaItem.isVideo();
            cacheItem.mIsZoe = mediaItem.isZoe();
            cacheItem.mIsCloud = mediaItem.isCloud();
            ItrCacheDecodeTask task = new ItrCacheDecodeTask();
            // Only cloud items are given the download manager.
            if (mediaItem.isCloud()) {
                task.setImageDownloadMgr(mImageDownloadMgr);
            }
            task.setTaskIndex(decodeItem.contentIndex);
            task.setCacheItem(cacheItem);
            task.setIteratorCacheManager(mIteratorCacheManager);
            task.enableDecodeSourceWidthHeight();
            // mTask is replaced only when the thread exists; the busy step later polls whatever
            // mTask holds.
            if (mIterationTaskThread != null && task != null) {
                mTask = task;
                mIterationTaskThread.addTask(mTask);
            }
        }
        return true;
    }

    /**
     * Same as decodeFromCache but for HQ: set 12 with its own sizes, and mSpecificHQCacheFlag
     * copied into the item.
     */
    protected boolean decodeFromCacheHQ(long beginTime) {
        IMediaDataGallery mediaItem = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
        if (mediaItem == null) {
            Log.e(GetName(), "[decodeFromCacheHQ] MediaItem is null, index = " + decodeItem.contentIndex);
            setFailTextureToCache(true);
            decodeItem.reset();
        } else {

            mediaItem.getDisplayImageFilePath();
            decodeItem.contentIdentifier = mediaItem.getDisplayImageIdentifier();
            if (mIteratorCacheManager.getCacheKey() != 12) {
                mIteratorCacheManager.switchCacheSet(12, 0, 30,
                        32, false);
            }
            cacheItem = new CacheItem(CacheItem.IOTYPE.PULL, 12,
                    decodeItem.contentIdentifier,
                    mediaItem.getDateModified(),
                    (int) mediaItem.getSize(),
                    decodeItem.contentIndex);

            if (mediaItem.alreadyHasDisplayImageDimension()) {
                cacheItem.mSourceWidth = mediaItem.getDisplayImageWidth();
                cacheItem.mSourceHeight = mediaItem.getDisplayImageHeight();
            }else{
                cacheItem.mSourceWidth = 0;
                cacheItem.mSourceHeight = 0;
            }

            if (mSpecificHQCacheFlag != 0) {
                cacheItem.mFlag = mSpecificHQCacheFlag;
            }

            // 2. Create decode task
            cacheItem.mMediaItem = mediaItem;

            cacheItem.mIdentifier = decodeItem.contentIdentifier;
            cacheItem.mUseNativeBitmap = true;
            cacheItem.mIsVideo = mediaItem.isVideo();
            cacheItem.mIsZoe = mediaItem.isZoe();
            cacheItem.mIsCloud = mediaItem.isCloud();
            ItrCacheDecodeTask task = new ItrCacheDecodeTask();
            if (mediaItem.isCloud()) {
                task.setImageDownloadMgr(mImageDownloadMgr);
            }
            task.setTaskIndex(decodeItem.contentIndex);
            task.setCacheItem(cacheItem);
            task.setIteratorCacheManager(mIteratorCacheManager);
            task.enableDecodeSourceWidthHeight();
            if (mIterationTaskThread != null && task != null) {
                mTask = task;
                mIterationTaskThread.addTask(mTask);
            }
        }
        return true;
    }

    /**
     * Polls mTask for the current cache item. Finished: a failed pull falls back to
     * decodeOriginalFile, a failed push is dropped; a successful pull uploads the native or Java
     * bitmap, a pull without a bitmap also falls back, and a push just ends. Cancelled: the
     * texture goes back to its pool. Running: after 2000 ms of waiting the iteration thread is
     * asked to resume.
     */
    protected void processCache(int quality, long beginTime) {
        if (mTask == null) {
            Log.e(GetName(), "[processCache] IteratorTask is null");
            return;
        }

        // Task is done, disable thread and reset decodeItem to the idle state.
        if (mTask.isTaskFinished()) {
            mTaskWaitingTime = 0;
            boolean isTaskFailed = false;
            if (mTask instanceof ItrCacheDecodeTask) {
                isTaskFailed = ((ItrCacheDecodeTask) mTask).isFailed();
            } else if (mTask instanceof ItrCacheEncodeTask) {
                isTaskFailed = ((ItrCacheEncodeTask) mTask).isFailed();
            } else {
                Log.e(TAG, "[ProcessCache] unknown task");
            }
            // The task is released once its failure flag has been read.
            mTask.release();

            if (isTaskFailed) {
                // A failed pull is a cache miss: decodeItem keeps its index, quality and texture,
                // so decodeOriginalFile continues with them.
                if (cacheItem.mIOType == CacheItem.IOTYPE.PULL) {
                    if (cacheItem != null) {
                        cacheItem.release();
                        cacheItem = null;
                    }
                    // Decode the original file directly
                    decodeOriginalFile(beginTime);
                } else { // IOTYPE.PUSH
                    Log.e(GetName(), "Error on encode cache");
                    decodeItem.reset();
                    if (cacheItem != null) {
                        cacheItem.release();
                        cacheItem = null;
                    }
                }
            } else {
                if (cacheItem.mIOType == CacheItem.IOTYPE.PULL) {
                    Bitmap bmp = cacheItem.mCacheBmp;
                    int nativeBitmapHandle = cacheItem.getNativeBitmapHandleWithoutNew();
                    // The native bitmap handle is used in preference to the Java bitmap.
                    if (nativeBitmapHandle != 0) {
                        decodeItem.contentIdentifier = cacheItem.mIdentifier;
                        decodeItem.mSourceWidth = cacheItem.mSourceWidth;
                        decodeItem.mSourceHeight = cacheItem.mSourceHeight;
                        setTexture(nativeBitmapHandle);
                    } else if (bmp != null) {
                        decodeItem.contentIdentifier = cacheItem.mIdentifier;
                        decodeItem.mSourceWidth = cacheItem.mSourceWidth;
                        decodeItem.mSourceHeight = cacheItem.mSourceHeight;
                        setTexture(bmp);
                    } else {
                        // No bitmap from the cache
                        if (cacheItem != null) {
                            cacheItem.release();
                            cacheItem = null;
                        }
                        // Decode the original file directly
                        decodeOriginalFile(beginTime);
                        return;
                    }
                }

                // After a pull upload or a finished push the decode is complete and the decoder
                // becomes idle.
                decodeItem.reset();
                if (cacheItem != null) {
                    cacheItem.release();
                    cacheItem = null;
                }
            }
        } else if (IterationTask.TaskStatus.CANCEL == mTask.getTaskStatus()) {
            // Task is cancelled by other thread, set decodeItem to the idle state.
            mTaskWaitingTime = 0;
            mTask.release();
            // ATTENTION, here we have to check if texture is ok to use!!!
            if (decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle) {
                if (decodeItem.targetQuality == 0) {
                    if (mTexturePool != null) {
                        if (!mTexturePool.put(decodeItem.textureHandle)) {
                            Log.e(GetName(), "setTexture NG - mTexturePool is full");
                            decodeItem.textureHandle.release();
                            mTexturesCount--;
                        }
                    } else {
                        decodeItem.textureHandle.release();
                        mTexturesCount--;
                    }
                } else if (decodeItem.targetQuality == 1) {
                    if (mTexturePoolHQ != null) {
                        if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
                            Log.e(GetName(), "setTexture NG - mTexturePoolHQ is full");
                            decodeItem.textureHandle.release();
                            mTexturesHQCount--;
                        }
                    } else {
                        decodeItem.textureHandle.release();
                        mTexturesHQCount--;
                    }
                }
                decodeItem.textureHandle = null;
            }

            decodeItem.reset();
            if (cacheItem != null) {
                cacheItem.release();
                cacheItem = null;
            }
        } else {
            // Example: a first poll at 10000 records the time; a poll after 12000 calls
            // resumeThread and restarts the wait.
            if (mTaskWaitingTime == 0) {
                mTaskWaitingTime = SystemClock.elapsedRealtime();
            } else {
                if ((SystemClock.elapsedRealtime() > mTaskWaitingTime + 2000)) {
                    Log.e(TAG, "Task waiting time over time limit, request resume thread");
                    if (mIterationTaskThread != null) {
                        mIterationTaskThread.resumeThread();
                        mTaskWaitingTime = 0;
                    }
                }
            }

        }
    }

	/**
	 * Sets up an original-file decode for decodeItem: local videos that are not isZoe go to the
	 * media decoder, and everything else becomes an IterationDecodeTask on a PUSH tempItem sized
	 * by quality (screen size, 256x256 LQ with quality options, or 2048x2048 extreme).
	 * decodeIterator collects the result. Always returns true.
	 */
	protected boolean decodeOriginalFile(long limitTime) {
		IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
		if (currentMediaData == null) {
			Log.e(GetName(), "MediaItem is null");
			setFailTextureToCache(true);
			decodeItem.reset();
		} else {

			currentMediaData.getDisplayImageFilePath();
			boolean isVideo = currentMediaData.isVideo();
			boolean isDrm = currentMediaData.isDrm();
			boolean isCloud = currentMediaData.isCloud();
			currentMediaData.getMediaMimeType();
			decodeItem.mIsScreenQuality = false;
			int colorDepth = 16;
			boolean isZOE = currentMediaData.isZoe();
			decodeItem.mIsZoe = isZOE;
			decodeItem.mIsVideo = isVideo;
			decodeItem.mIsCloud = isCloud;

			mScaleType = 1;
			// 8706 includes bit 0x2000, the bit decodeIterator tests to read the result as a
			// native bitmap handle; LQ may add 0x1010 when decoding from Exif is enabled.
			int decodeFlag = 8706;
			mImageWidth = mScreenLongDimension;
			mImageHeight = mScreenShortDimension;

			if (decodeItem.targetQuality == 0) {

				if (mEnableDecodeLQFromExif) {
					decodeFlag |= 0x1010;
				}

				if (mEnableQualityOptions) {
					// With quality options, LQ is a small decode at colour depth 16; HQ, extreme
					// and LQ without options use 32.
					mImageWidth = 256;
					mImageHeight = 256;

				} else {
					decodeItem.mIsScreenQuality = true;
					colorDepth = 32;
				}

			} else if (decodeItem.targetQuality == 1) {
				decodeItem.mIsScreenQuality = true;
				colorDepth = 32;

			} else if (decodeItem.targetQuality == 2) {
				mImageWidth = 2048;
				mImageHeight = 2048;
				colorDepth = 32;

				// Below full HD, an extreme decode purges every HQ texture but the current one and
				// stops HQ decoding until resetStopHQDecodeSincePurge.
				if (!LayoutConstants.isFULLHDOrHigher(mContext)) {
					bStopHQDecodeSincePurge = true;
					purgeTextureMapHQ(decodeItem.contentIndex);
				}
			}

			// Items implementing IMediaDataQualityRank count as online and are never sent to the
			// media decoder.
			boolean isOnlineMedia = currentMediaData instanceof IMediaDataQualityRank;
			if (isVideo && !isZOE && !isOnlineMedia && !isCloud) {
				setupCurrentTaskToMediaDecodeThread(currentMediaData);

			} else {

				decodeItem.contentIdentifier = currentMediaData.getDisplayImageIdentifier();

				/* Add decode task to thread */
				int type = -1; // default fallback image cache enum

				// Cache type 11 or 12 matches the cache sets for LQ and HQ; extreme keeps -1.
				if (decodeItem.targetQuality == 0) {
					type = 11;
				} else if (decodeItem.targetQuality == 1) {
					type = 12;
				}

				// Only one tempItem exists at a time; the previous one is released before it is
				// replaced.
				if (tempItem != null) {
					tempItem.release();
					tempItem = null;
				}

				tempItem = new CacheItem(CacheItem.IOTYPE.PUSH, type, currentMediaData.getDisplayImageFilePath(),
						currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex, null);
				tempItem.mimeType = currentMediaData.getMediaMimeType();
				tempItem.mIsNeedGetDRMContentStream = isDrm;

				tempItem.mMediaItem = currentMediaData;
				tempItem.mUri = currentMediaData.getDisplayImageUri();
				tempItem.mSourceType = currentMediaData.getDecoderType();

				tempItem.mTargetQuality = decodeItem.targetQuality;
				tempItem.mTargetHeight = mImageHeight;
				tempItem.mTargetWidth = mImageWidth;
				tempItem.mIdentifier = decodeItem.contentIdentifier;

				if (mSpecificHQCacheFlag != 0 && decodeItem.targetQuality == 1) {
					tempItem.mFlag = mSpecificHQCacheFlag;
				}
				tempItem.mIsVideo = decodeItem.mIsVideo;
				tempItem.mIsZoe = decodeItem.mIsZoe;
				tempItem.mIsCloud = decodeItem.mIsCloud;

				IterationDecodeTask task = new IterationDecodeTask();

				if(currentMediaData.isCloud()) {
					task.setImageDownloadMgr(mImageDownloadMgr);
				}
				
				task.setTaskIndex(decodeItem.contentIndex);
				task.setCallbackListener(this.mCallbackListener);
				task.setCacheItem(tempItem);
				task.setColorDepth(colorDepth);
				// The decoder reports the source size through mImageCallbackListener, which may
				// change the prefer size for this decode.
				task.setImageDecoderCallbackListener(mImageCallbackListener, decodeItem.contentIndex);
				task.setDecodeFlag(decodeFlag);

				// Set Redirect zoe data
				if (isVideo && isZOE && decodeItem.contentIndex == mRedirectDataIndex
						&& decodeItem.contentIdentifier != null && decodeItem.contentIdentifier.equals(mRedirectDataIdentifier)) {
					task.setZoeIndex(mRedirectZoeIndex);

				} else if (isVideo && isZOE && mIsSceneLocalPhotoZoeFrames) {
					decodeItem.contentIdentifier = currentMediaData.getDisplayImageIdentifier() + decodeItem.contentIndex;
					tempItem.mIdentifier = decodeItem.contentIdentifier;
					task.setZoeIndex(decodeItem.contentIndex);
				}

				if (mIterationTaskThread != null && task != null) {
					mTask = task;
					mIterationTaskThread.addTask(mTask);
				}
			}
		}

		return true;
	}

	/**
	 * Hands an LQ video thumbnail to MediaDecoderManager: builds a VideoDecodeItem in cache set 11
	 * with a source chosen by getDecoderType, marks the index as offline-decoded and sent, and
	 * puts the fail texture in the slot as a placeholder that processMediaThumbnail later
	 * replaces. Other qualities only get the fail texture. decodeItem is reset on every path.
	 */
	protected void setupCurrentTaskToMediaDecodeThread(IMediaDataGallery mediaItem) {
		if (decodeItem.targetQuality == 0) {
			MediaDecodeItem item = null;

			// A non-video keeps 4097, so item stays null and the slot gets a silent fail texture.
			int type = 4097;
			if (mediaItem.isVideo()) {
				type = 8193;
			}

			switch (type) {
				case 8193:
					item = new VideoDecodeItem(CacheItem.IOTYPE.PULL, 11, mediaItem.getDisplayImageFilePath(),
							mediaItem.getDateModified(), (int) mediaItem.getSize(), decodeItem.contentIndex);
					((VideoDecodeItem) item).setContext(mContext);
					((VideoDecodeItem) item).setIsDrm(mediaItem.isDrm());
					break;

				default:
					break;
			}

			boolean bFail = false;
			if (item == null) {
				Log.w(GetName(), "setupCurrentTaskToMediaDecodeThread: MediaDecodeItem is null");
				setFailTextureToCache(false);
				decodeItem.reset();
				return;
			}

			int sourceType = mediaItem.getDecoderType();
			item.mSourceType = sourceType;
			if (sourceType == 1) // 1: file descriptor, 3: uri string, otherwise file path
			{
				if (mediaItem.getDisplayImageParcelFileDescriptor() != null) {
					item.mParcelFileDescriptor = mediaItem.getDisplayImageParcelFileDescriptor();
				} else {
					bFail = true;
					Log.e(GetName(), "setupCurrentTaskToMediaDecodeThread: AssetFileDescriptor is null");
				}
			} else if (sourceType == 3) {
				String uri = mediaItem.getDisplayImageUri();
				if (uri == null || uri.trim().length() == 0) {
					bFail = true;
					Log.e(GetName(), "setupCurrentTaskToMediaDecodeThread: Uri is null");
				} else {
					item.mUri = uri;
				}
			} else {
				String filepath = mediaItem.getDisplayImageFilePath();
				if (filepath == null || filepath.trim().length() == 0) {
					bFail = true;
				}
			}

			item.mimeType = mediaItem.getMediaMimeType();
			// Video thumbnails target the full screen size whatever the quality options.
			item.mTargetWidth = mScreenLongDimension;
			item.mTargetHeight = mScreenShortDimension;
			item.mIdentifier = decodeItem.contentIdentifier;

			if (!bFail) {
				if (decodeItem.targetQuality == 0) {
					mMediaDecoderManager.addTask(item);
				}

				mItemsAttributes.setOffLineDecode(item.mPosition, true);
				// false places the placeholder without a fail notification or cache removal.
				setFailTextureToCache(false);
				setVideoItemIsSent(item.mPosition);
			} else {
				boolean bNotifyFail = true;
				if (mediaItem != null) {
					if (mediaItem.isDrm()) {
						bNotifyFail = false;
					}
				}
				// A missing source fails the item; DRM items fail silently.
				setFailTextureToCache(bNotifyFail);
			}

		} else {
			Log.d(GetName(), "setupCurrentTaskToMediaDecodeThread - Not supported Quality");
			setFailTextureToCache(false);
		}

		decodeItem.reset();
	}

	/**
	 * Polls the original-file task and returns false only when stopped. While running it tracks
	 * waiting time; a cancelled task returns the texture. When finished the result is uploaded
	 * and, with caching on and not extreme, pushed to the cache by a new ItrCacheEncodeTask that
	 * processCache finishes; otherwise the decode ends.
	 */
	protected boolean decodeIterator(long limitTime) {
		if (isTimeExpired(limitTime)) {
			return true;
		} else if (bStop) {
			return false;
		} else if (mTask == null) {
			Log.e(GetName(), "[decodeIterator] IteratorTask is null");
			return true;
		}

		// During a double-tap zoom an extreme decode is not polled, so its result waits until
		// zooming ends.
		if (mIsDoubleTapZooming && decodeItem.targetQuality == 2) {
			return true;

		} else if (!mTask.isTaskFinished()) {

			if (IterationTask.TaskStatus.CANCEL == mTask.getTaskStatus()) {
				mTaskWaitingTime = 0;
				mTask.release();

				if (decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle) {
					if (decodeItem.targetQuality == 0) {
						if (mTexturePool != null) {
							if (!mTexturePool.put(decodeItem.textureHandle)) {
								Log.e(GetName(), "setTexture NG - mTexturePool is full");
								decodeItem.textureHandle.release();

								mTexturesCount--;
							}

						} else {
							decodeItem.textureHandle.release();
							mTexturesCount--;
						}

					} else if (decodeItem.targetQuality == 1) {
						if (mTexturePoolHQ != null) {
							if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
								Log.e(GetName(), "setTexture NG - mTexturePoolHQ is full");
								decodeItem.textureHandle.release();

								mTexturesHQCount--;
							}

						} else {
							decodeItem.textureHandle.release();
							mTexturesHQCount--;
						}
					}

					decodeItem.textureHandle = null;
				}

				decodeItem.reset();

			} else {
				if (mTaskWaitingTime == 0) {
					mTaskWaitingTime = SystemClock.elapsedRealtime();
				} else {
					if (SystemClock.elapsedRealtime() > mTaskWaitingTime + 2000) {
						Log.e(TAG, "Task waiting time over time limit, request resume thread");
						if (mIterationTaskThread != null) {
							mIterationTaskThread.resumeThread();
							mTaskWaitingTime = 0;
						}
					}
				}
			}

			return true;

		} else {
			mTaskWaitingTime = 0;
		}

		boolean bNativeMemory = false;
		// The native path is chosen by bit 0x2000 of the task's decode flag, as set in
		// decodeOriginalFile.
		if (mTask instanceof IterationDecodeTask && (((IterationDecodeTask) mTask).getDecodeFlag() & 0x2000) != 0) {
			bNativeMemory = true;
		}
		mTask.release();

		Bitmap bmp = null;
		int nativebmpHandler = 0;

		if (bNativeMemory) {
			nativebmpHandler = tempItem.getNativeBitmapHandleWithoutNew();

		} else {
			bmp = tempItem.mCacheBmp;
		}

		if (bNativeMemory) {
			if (nativebmpHandler != 0) {
				setTexture(nativebmpHandler);

				// The native path does not cache the redirected item.
				if (isCacheEnabled && decodeItem.targetQuality != 2 && decodeItem.contentIndex != mRedirectDataIndex) {
					if (mMediaList != null) {
						IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);

						if (currentMediaData != null) {
							if (decodeItem.targetQuality == 0) {
								cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 11, currentMediaData.getDisplayImageFilePath(),
										currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex);

								// ImageLib swaps the decoded native bitmap into the new cache
								// item's handle before the push.
								ImageLib.sInstance().swapNativeBitmap(cacheItem.getNativeBitmapHandle(), tempItem.getNativeBitmapHandle());
							} else {
								cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 12, currentMediaData.getDisplayImageFilePath(),
										currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex);

								ImageLib.sInstance().swapNativeBitmap(cacheItem.getNativeBitmapHandle(), tempItem.getNativeBitmapHandle());
							}

							if (mSpecificHQCacheFlag != 0 && decodeItem.targetQuality == 1) {
								cacheItem.mFlag = mSpecificHQCacheFlag;
							}
							cacheItem.mOrientation = currentMediaData.getDegreesRotated();

							int sourceType = 1;
							// non-DRM items use cache source type 17 when quality options are enabled
							if (!currentMediaData.isDrm() && mEnableQualityOptions) {
								sourceType = 17;
							}

							ItrCacheEncodeTask task = new ItrCacheEncodeTask();
							task.setTaskIndex(decodeItem.contentIndex);
							task.setCacheItem(cacheItem);
							task.setCacheSourceType(sourceType);
							task.setIteratorCacheManager(mIteratorCacheManager);

							// decodeItem stays busy with cacheItem set, so the following steps
							// call processCache, which resets it when the push ends.
							if (mIterationTaskThread != null && task != null) {
								mTask = task;
								mIterationTaskThread.addTask(mTask);
							}
						} else {
							Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator] Save cache failed, MediaItem is null");
							tempItem.release();
							decodeItem.reset();
						}

					} else {
						Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator] Save cache failed, MediaList is null");
						tempItem.release();
						decodeItem.reset();
					}
				} else {
					tempItem.release();
					decodeItem.reset();

					if (Constants.DEBUG) {
						Log.i(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator] No save cache or not EQ or RedirectItem, decode end");
					}
				}

			} else {
				// A zero native handle means the decode failed; DRM items fail silently.
				boolean bNotifyFail = true;
				IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
				if (currentMediaData != null) {
					if (currentMediaData.isDrm()) {
						bNotifyFail = false;
					}
				}
				setFailTextureToCache(bNotifyFail);
				decodeItem.reset();
			}

		} else {
			if (bmp != null) {
				setTexture(bmp);

			} else {
				boolean bNotifyFail = true;
				IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);
				if (currentMediaData != null) {
					if (currentMediaData.isDrm()) {
						bNotifyFail = false;
					}
				}
				setFailTextureToCache(bNotifyFail);
				decodeItem.reset();
				return true;
			}

			if (isCacheEnabled && decodeItem.targetQuality != 2) {
				if (mMediaList != null) {
					IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);

					if (currentMediaData != null) {
						if (decodeItem.targetQuality == 0) {
							cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 11, currentMediaData.getDisplayImageFilePath(),
									currentMediaData.getDateModified(), (int) currentMediaData.getSize(), decodeItem.contentIndex, bmp);
						} else {
							cacheItem = new CacheItem(CacheItem.IOTYPE.PUSH, 12,
									currentMediaData.getDisplayImageFilePath(), currentMediaData.getDateModified(), (int) currentMediaData.getSize(),
									decodeItem.contentIndex, bmp);
						}

						if (mSpecificHQCacheFlag != 0 && decodeItem.targetQuality == 1) {
							cacheItem.mFlag = mSpecificHQCacheFlag;
						}
						cacheItem.mOrientation = currentMediaData.getDegreesRotated();
						cacheItem.mIdentifier = decodeItem.contentIdentifier;

						int sourceType = 1;
						// non-DRM items use cache source type 17 when quality options are enabled
						if (!currentMediaData.isDrm() && mEnableQualityOptions) {
							sourceType = 17;
						}

						ItrCacheEncodeTask task = new ItrCacheEncodeTask();
						task.setTaskIndex(decodeItem.contentIndex);
						task.setCacheItem(cacheItem);
						task.setCacheSourceType(sourceType);
						task.setIteratorCacheManager(mIteratorCacheManager);

						if (mIterationTaskThread != null && task != null) {
							mTask = task;
							mIterationTaskThread.addTask(mTask);
						}
					} else {
						Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator]mediaItem is null");
					}
				} else {
					Log.w(GetName(), "[HTCAlbum][FullFilmViewPreparator][decodeIterator]mediaItem is null");
				}
			} else {
				// No cache push: the Java bitmap is recycled right away, its pixels already
				// uploaded by setTexture.
				decodeItem.reset();
				bmp.recycle();
			}
		}

		return true;
	}

	/**
	 * Uploads bmp into decodeItem.textureHandle, records its size and stores it through
	 * postSetTexture; a null bitmap goes to setNullTexture.
	 */
	protected void setTexture(Bitmap bmp) {
		if (bmp == null) {
			Log.e(GetName(), "bmp is null");
			setNullTexture();
		} else {
			Texture texture = decodeItem.textureHandle;

			Sunny.Texture_SetupByAndroidBitmapAndRealize(texture.getHandler(), bmp);
			texture.setWidth(bmp.getWidth());
			texture.setHeight(bmp.getHeight());

			int mSourceWidth = decodeItem.mSourceWidth;
			int mSourceHeight = decodeItem.mSourceHeight;

			// -1 on both sides means the source size is unknown; a 1920x1080 bitmap then reports
			// 1920x1080 as source size.
			if (mSourceWidth == -1 && mSourceHeight == -1) {
				mSourceWidth = bmp.getWidth();
				mSourceHeight = bmp.getHeight();
			}
			postSetTexture(texture, mSourceWidth, mSourceHeight);
		}
	}

	/**
	 * Returns the unused texture to its pool and reports the item ready without a texture; non-DRM
	 * items also get status -1. No fail marker is placed, so the search may pick the item again.
	 */
	private void setNullTexture() {
		if (decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle) {
			if (decodeItem.targetQuality == 0) {
				if (mTexturePool != null) {
					if (!mTexturePool.put(decodeItem.textureHandle)) {
						Log.e(GetName(), "setTexture NG - mTexturePool is full");
						decodeItem.textureHandle.release();

						mTexturesCount--;
					}

				} else {
					decodeItem.textureHandle.release();
					mTexturesCount--;
				}

			} else if (decodeItem.targetQuality == 1) {
				if (mTexturePoolHQ != null) {
					if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
						Log.e(GetName(), "setTexture NG - mTexturePoolHQ is full");
						decodeItem.textureHandle.release();

						mTexturesHQCount--;
					}

				} else {
					decodeItem.textureHandle.release();
					mTexturesHQCount--;
				}
			}

			decodeItem.textureHandle = null;
		}

		boolean bNotifyFail = true;
		IMediaDataGallery currentMediaData = (IMediaDataGallery) mMediaList.getItem(decodeItem.contentIndex);

		if (currentMediaData != null) {
			if (currentMediaData.isDrm()) {
				bNotifyFail = false;
			}
		}

		if (bNotifyFail) {
			updateDecodeStatus(decodeItem.contentIndex, -1);
		}

		if (mUpdateListener != null) {
			mUpdateListener.onReady(0, decodeItem.contentIndex, null);
		}
	}

	/**
	 * Stores the realized texture: LQ and HQ go into their maps at contentIndex, pooling any
	 * different texture already there; extreme moves the decoded index and identifier and clears
	 * the request. Status 1 and onReady follow, plus status 0 and expire/ready for a different
	 * previous extreme item. textureHandle is cleared last because the map now owns the texture.
	 */
	private void postSetTexture(Texture pTexture, int nWidth, int nHeight) {
		pTexture.setSourceWidth(nWidth);
		pTexture.setSourceHeight(nHeight);
		pTexture.setIdentifier(decodeItem.contentIdentifier);
		Texture oriTextureHandle = null;

		int previousDecodedItemIndex = -1;
		
		if (mTextureMap != null && decodeItem.targetQuality == 0){	
			oriTextureHandle = mTextureMap.get(decodeItem.contentIndex);
			if (oriTextureHandle == null) {
                mTextureMap.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
            } else if (oriTextureHandle == decodeItem.textureHandle) {
                mTextureMap.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
			} else {
				if (mTexturePool != null) {
					Texture removeTexture = mTextureMap.remove(decodeItem.contentIndex);
					if (removeTexture != null) {
						if (!mTexturePool.put(removeTexture)) {
							Log.e(GetName(), "setTexture NG - mTexturePool is full");
							removeTexture.release();
							mTexturesCount--;
						}
					}

					mTextureMap.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
				}
			}
        } else if (mTextureMapHQ != null && decodeItem.targetQuality == 1) { // HQ
            oriTextureHandle = mTextureMapHQ.get(decodeItem.contentIndex);
            if (oriTextureHandle == null) {
                mTextureMapHQ.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
            } else if (oriTextureHandle == decodeItem.textureHandle) {
                mTextureMapHQ.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
            } else {
                if (mTexturePoolHQ != null) {
                    Texture removeTexture = mTextureMapHQ.remove(decodeItem.contentIndex);
                    if (removeTexture != null) {
                        if (!mTexturePoolHQ.put(removeTexture)) {
                            Log.e(GetName(), "setTexture NG - mTexturePoolHQ is full");
                            removeTexture.release();
                            mTexturesCount--;
                        }
                    }
                    mTextureMapHQ.put(decodeItem.contentIndex, decodeItem.textureHandle, decodeItem.contentIdentifier);
                }
            }
        } else if (decodeItem.targetQuality == 2) {
            previousDecodedItemIndex = extremeQualityDecodedItemIndex;
            extremeQualityDecodedItemIndex = decodeItem.contentIndex;
            extremeQualityDecodedItemID = decodeItem.contentIdentifier;

            extremeQualityToDecodeItemIndex = -1;

            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][FullFilmViewPreparator][setTexture]EQ, extremeQualityDecodedItemIndex = " + extremeQualityDecodedItemIndex);
            }

            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][FullFilmViewPreparator][setTexture]width = " + nWidth + ", height = " + nHeight);
            }
		}else if (decodeItem.targetQuality == 0){
			Log.e(GetName(), "Add decodeItem to mTextureMap is Error");
			decodeItem.textureHandle.release();
            mTexturesCount--;
        }else if(decodeItem.targetQuality == 1){
        	Log.e(GetName(), "Add decodeItem to mTextureMapHQ is Error");
        	decodeItem.textureHandle.release();
            mTexturesHQCount--;
        }
		updateDecodeStatus(decodeItem.contentIndex,1);

        if (decodeItem.targetQuality == 2 && previousDecodedItemIndex != -1) {
            updateDecodeStatus(previousDecodedItemIndex, 0);
        }

        if (mUpdateListener != null) {
            mUpdateListener.onReady(0, decodeItem.contentIndex, null);
            if (decodeItem.targetQuality == 2 && previousDecodedItemIndex != -1) {
                if (previousDecodedItemIndex != decodeItem.contentIndex) {
                    mUpdateListener.onExpired(0, previousDecodedItemIndex, null);
                    mUpdateListener.onReady(0, previousDecodedItemIndex, null);
                }
            }
        }
		decodeItem.textureHandle = null;
	}

	/**
	 * Same as the Bitmap variant, but uploads from a native bitmap handle and reads its size
	 * through ImageLib.
	 */
	protected void setTexture(int nativeBitmapHandle) {
		if (0 != nativeBitmapHandle) {
			Texture textureHandle = decodeItem.textureHandle;
			Sunny.Texture_SetupByNativeBitmapAndRealize(textureHandle.getHandler(), nativeBitmapHandle);

			int width = ImageLib.sInstance().getNativeBitmapWidth(nativeBitmapHandle);
			int height = ImageLib.sInstance().getNativeBitmapHeight(nativeBitmapHandle);
			textureHandle.setWidth(width);
			textureHandle.setHeight(height);

            // fall back to the bitmap size when the source size is unknown
            int sourceWidth = decodeItem.mSourceWidth;
            int sourceHeight = decodeItem.mSourceHeight;
            if( sourceWidth == -1 && sourceHeight == -1) {
                sourceWidth = width;
                sourceHeight = height;
            }

			postSetTexture(textureHandle, sourceWidth, sourceHeight);
		} else {
			Log.e(GetName(), "nativeBitmapHandle is 0");
			setNullTexture();
		}
	}

	/**
	 * Marks decodeItem's slot failed by putting the shared fail texture into the LQ or HQ map if
	 * the slot is empty, and returns decodeItem's own texture. With bReleaseTexture true it first
	 * removes the item's textures and sends -1 and onFailed; with false the marker is a silent
	 * placeholder. The marker makes queryTexture return non-null, so the search skips the item
	 * until the slot is cleared.
	 */
	protected void setFailTextureToCache(boolean bReleaseTexture) {
        if ((true == bReleaseTexture) && (mUpdateListener != null)) {
            // Removing first replaces a real texture in the slot with the fail marker instead of
            // keeping the stale image.
            removeTextureCache(decodeItem.contentIndex);
        }

        if (decodeItem.targetQuality == 0 && mTextureMap != null) {
			Texture oriTextureHandle = mTextureMap.get(decodeItem.contentIndex);
			if (oriTextureHandle == null) {
                if (bReleaseTexture) {
                    updateDecodeStatus(decodeItem.contentIndex,-1);
                    if (mUpdateListener != null) {
                        mUpdateListener.onFailed(0, decodeItem.contentIndex, null);
                    }
                }
				mTextureMap.put(decodeItem.contentIndex, failTextureHandle, "TextureForFail");
            }
        }
        
        if (decodeItem.targetQuality == 1 && mTextureMapHQ != null){
			Texture oriTextureHandle = mTextureMapHQ.get(decodeItem.contentIndex);
			if (oriTextureHandle == null) { 
                if (bReleaseTexture) {
                    updateDecodeStatus(decodeItem.contentIndex,-1);
                    if (mUpdateListener != null) {
                        mUpdateListener.onFailed(0, decodeItem.contentIndex, null);
                    }
                }
				mTextureMapHQ.put(decodeItem.contentIndex, failTextureHandle, "TextureForFail");
            }
        }

        if (decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle) {
            if (mTexturePool != null && decodeItem.targetQuality == 0) {
				if (!mTexturePool.put(decodeItem.textureHandle)) {
                	decodeItem.textureHandle.release();
                    mTexturesCount--;
				}
            } else if (mTexturePoolHQ != null && decodeItem.targetQuality == 1) {
                if (!mTexturePoolHQ.put(decodeItem.textureHandle)) {
                    decodeItem.textureHandle.release();
                    mTexturesCount--;
                }
            } else {
            	if(decodeItem.targetQuality == 0){
                	decodeItem.textureHandle.release();
                    mTexturesCount--;
            	} else if(decodeItem.targetQuality == 1){
            		decodeItem.textureHandle.release();
            		mTexturesHQCount--;
            	} else {
            		// For extreme quality only the pending request is dropped.
            		extremeQualityToDecodeItemIndex = -1;
            	}
            }
			decodeItem.textureHandle = null;
        }

        verifyCloudCache();
    }
	
	/**
	 * Records the visible range and recomputes the texture, HQ and offline windows, consumes the
	 * one-shot priority raise, and allows a fresh retry when the current index changed. Example:
	 * 100 items, 36 textures, visible 50..50: 35/2 = 17, so top 33 and bottom 68; HQ: 2/2 = 1, so
	 * 49..51.
	 */
	@Override
	public void setVisibleRange(int client, int beginIndex, int endIndex) {
		Log.d(GetName(), "range i="+client+",f="+beginIndex+",l="+endIndex);
		if (bInitial == false){
			Log.e(GetName(), "Not initialize");
            return;
		}
		// Reversed or negative ranges are rejected and the previous range stays.
		if(beginIndex > endIndex || beginIndex < 0 || endIndex<0){
			Log.e(GetName(), "Visible range setting error. beginIndex = " + beginIndex + ", endIndex = " + endIndex);
			return;
		}
		
		int oldBeginIndex = mBeginIndex;

		mBeginIndex = beginIndex;
		mEndIndex = endIndex;

		int visibleCount = mEndIndex - mBeginIndex + 1;
		if(visibleCount < 0){
			Log.e(GetName(), "visible range is 0");
			return;
		}

		if(mMediaList != null){
			int totalCount = mMediaList.getCount();
			// Indexes past the end are clamped to the last item.
			if(mBeginIndex > totalCount - 1){
				Log.w(GetName(), "beginIndex bigger than content list count, old index = " + mBeginIndex);
				mBeginIndex = totalCount - 1;
			}
			if(mEndIndex > totalCount -1){
				Log.w(GetName(), "endIndex bigger than content list count, old index = " + mEndIndex);
				mEndIndex = totalCount - 1;
			}
            
            IMediaData mediaItem = (IMediaData)mMediaList.getItem(mEndIndex);
            if (mMediaDecoderManager != null && mRaisePriorityOnce == true) {
                 if (mediaItem != null && mediaItem.isVideo()) {
                     mMediaDecoderManager.raisePriorityOnce();
                 }
            }

            mRaisePriorityOnce = false;

            if (mTextureMaxCount > totalCount) { // item number smaller than target cnt
                mTopIndex = 0;
                mBottomIndex = totalCount - 1;
            }
			
			int handleTargetCount = mTextureMaxCount - visibleCount;
			if(handleTargetCount >= 0){
				mTopIndex = mBeginIndex - handleTargetCount / 2;
				if (mTopIndex < 0) {
					mTopIndex = 0;
				} else if (mTopIndex > totalCount - 1) {
					mTopIndex = totalCount - mTextureMaxCount + 1;
				}

				// Near the end the window slides back: visible 98..99 of 100 gives top 81, bottom
				// 116, clamped to bottom 99 and top 64.
				mBottomIndex = mTopIndex + mTextureMaxCount - 1;
				if (mBottomIndex > totalCount - 1) {
					mBottomIndex = totalCount - 1;
					mTopIndex = mBottomIndex - mTextureMaxCount + 1;
				}
			}else{
				// With more visible items than textures, the window collapses to 0..0.
				mBottomIndex = 0;
				mTopIndex = 0;
				Log.e(GetName(), "top = bottom = 0");
			}

			if(mEnableQualityOptions){// HQ
				if (mHQTextureCount > totalCount) { // item number smaller than target cnt
	                mTopIndexHQ = 0;
	                mBottomIndexHQ = totalCount - 1;
	            }

				int handleTargetCountHQ = mHQTextureCount - visibleCount;
				if(handleTargetCountHQ >= 0){
					mTopIndexHQ = mBeginIndex - handleTargetCountHQ / 2;
					if (mTopIndexHQ < 0) {
						mTopIndexHQ = 0;
					} else if (mTopIndexHQ > totalCount - 1) {
						mTopIndexHQ = totalCount - mHQTextureCount + 1;
					}

					mBottomIndexHQ = mTopIndexHQ + mHQTextureCount - 1;
					if (mBottomIndexHQ > totalCount - 1) {
						mBottomIndexHQ = totalCount - 1;
						mTopIndexHQ = mBottomIndexHQ - mHQTextureCount + 1;
					}
				}else{
					mBottomIndexHQ = 0;
					mTopIndexHQ = 0;
					Log.e(GetName(), "top = bottom = 0");
				}
			}
            if(null != mIteratorCacheManager){
                mIteratorCacheManager.setVisibleRange(mBeginIndex, mEndIndex);
            }

            // decode window: visible range extended by 6 items, clamped to the texture range
            if (mMediaDecoderManager != null) {
                // Example: visible 50..50 in window 33..68 gives an offline window of 44..56.
                mOffLineTop = mBeginIndex - 6;
               if (mOffLineTop < mTopIndex) {
                    mOffLineTop = mTopIndex;
                }
                mOffLineBottom = mEndIndex + 6;
                if (mOffLineBottom > mBottomIndex) {
                    mOffLineBottom = mBottomIndex;
                }
                mMediaDecoderManager.setVisibleRange(mOffLineTop, mOffLineBottom);
            }

            {
                // A new current index gets a fresh retry: its fail placeholder is cleared and the
                // retry counter reset.
                if (oldBeginIndex != mBeginIndex) {
                    retryCurrentFailVideo();
                }
            }

            startPreDownload();
		}else{
			Log.e(GetName(), "mMediaList is null, contentCount is 0");
		}
	}

	@Override
	public void setDecodeDirection(int nDirection){
		if(mDirection != nDirection)
		{
			mDirection = nDirection;
		}
	}
    public void setFullScreenViewSpeedyFuFlag(boolean isSpeedyFu) {
        bIsFullScreenViewInSpeedyFu = isSpeedyFu;
    }

	/**
	 * QUALITY in pref picks 0, 1, 2 or 5; the fail marker is reported as null so callers draw
	 * nothing for a failed item.
	 */
	public Texture get(int client, int index, Bundle pref){	
        int extremeQuality = 0;
        if ( pref != null ) {
            extremeQuality = pref.getInt("QUALITY", 0);
        }

        Texture p = queryTexture(index, extremeQuality);
        if (p == failTextureHandle) {
            p = null;
        }
        return p;
	}
	
	/**
	 * Returns the fail marker itself for failed slots, which is how the search skips them. Without
	 * quality options only the LQ map is read whatever the quality. Extreme and GIF textures match
	 * by display identifier, so they follow an item to a new index.
	 */
	protected Texture queryTexture(int index, int quality) {
		Texture result = null;
		if (bInitial == false || bMediaListExist == false) {
			Log.e(GetName(),"Preparator not initialize or no MediaList");
			return result;
		}
        
        if(mEnableQualityOptions){
            if ( quality == 5){// Animation Gif support
                String displayItemId = getDisplayImageId(index);
                if (displayItemId != null && displayItemId.equals(mAnimationGifDecodedItemID)) {
                    if (mAnimationGifTextureHandle != null) {
                        if(mAnimationGifTextureHandle.getHandler() !=0){
                            if (Constants.DEBUG) {
                                Log.d(TAG, "[queryTexture]Animation Gif,index = " + index +",id=" + displayItemId);
                            }
                            result = mAnimationGifTextureHandle;
                        }
                    }   
                }
            }else if(quality == 2){
                String displayItemId = getDisplayImageId(index);
                if (null != displayItemId && displayItemId.equals(extremeQualityDecodedItemID)) {
                    result = extremeTextureHandle;
                }
            }else if(quality == 1 && mTextureMapHQ != null){
                result = mTextureMapHQ.get(index);
			}else if (quality == 0 && mTextureMap != null) {
				result = mTextureMap.get(index);
			}
        }else{
            if(mTextureMap != null)
			    result = mTextureMap.get(index);
        }
        return result;
	}


    /**
     * -1 clears both the request and the decoded state and returns true. Otherwise the request is
     * taken only for non-videos and for videos that are isZoe or cloud; other videos, a null item
     * or no list return false. Synchronized on this, not LOCK.
     */
    public boolean setExtremeQualityItemIndex(int index) {
        synchronized (this) {
            if (index == -1) {
                extremeQualityToDecodeItemIndex = index;
                extremeQualityDecodedItemIndex = index;
                extremeQualityDecodedItemID = null;
                return true;
            }else if (mMediaList != null){
                IMediaData mediaItem = (IMediaData)mMediaList.getItem(index);
                if(mediaItem != null && (!mediaItem.isVideo() ||
                                         (mediaItem.isVideo() && (mediaItem.isZoe() || mediaItem.isCloud())))) {
                    
                    extremeQualityToDecodeItemIndex = index;

                    if (Constants.DEBUG) {
                        Log.d(TAG, "[HtcAlbum][FullFilmViewPreparator][setExtremeQualityItemIndex]extremeQualityToDecodeItemIndex = " + extremeQualityToDecodeItemIndex);
                    }
                    
                    return true;
                }
            }
        }
        
        return false;
    }

	/**
	 * Releases every LQ texture except the one for currentIdx and expires each to the listener;
	 * fail markers stay. Scans from the map's minimum to maximum valid index, clamped to its
	 * capacity.
	 */
	public void purgeTextureMap(int currentIdx) {
		
        if (mTextureMap != null) {
			StringBuffer bStr = new StringBuffer(200);
            bStr.append("[HtcAlbum][FullFilmViewPreparator][purgeTextureMap]current idx=").append(currentIdx);
			bStr.append(", mTextureMap remove idx=");
            
			int totalCount = mTextureMap.getContentListItemsCount();
			int minValidIndex = mTextureMap.getMinValidIndex();
			int maxValidIndex = mTextureMap.getMaxValidIndex();
			if (minValidIndex < 0) minValidIndex = 0;
			if (maxValidIndex >= totalCount) maxValidIndex = totalCount - 1;
            
			for (int i = minValidIndex; i <= maxValidIndex; i++) {
                if (currentIdx != i) {
                    Texture t = mTextureMap.get(i);
					if (t != null && t!= failTextureHandle) {
                        mTextureMap.remove(i);
                        t.release();
                        mTexturesCount--;

                        if(mUpdateListener != null) {
                            mUpdateListener.onExpired(0, i, null);
                        }

						bStr.append(i).append(",");
                    }
                }
			}
		}
	}

	// HQ
	public void purgeTextureMapHQ(int currentIdx) {
		
        // Same as purgeTextureMap for HQ; each purged item also gets onReady so it can be shown
        // again.
        if (mTextureMapHQ != null) {
			StringBuffer bStr = new StringBuffer(200);
            bStr.append("[HtcAlbum][FullFilmViewPreparator][purgeTextureMapHQ]current idx=").append(currentIdx);
			bStr.append(", mTextureMapHQ remove idx=");
            
			int totalCount = mTextureMapHQ.getContentListItemsCount();
			int minValidIndex = mTextureMapHQ.getMinValidIndex();
			int maxValidIndex = mTextureMapHQ.getMaxValidIndex();
			if (minValidIndex < 0) minValidIndex = 0;
			if (maxValidIndex >= totalCount) maxValidIndex = totalCount - 1;
            
			for (int i = minValidIndex; i <= maxValidIndex; i++) {
                if (currentIdx != i) {
                    Texture t = mTextureMapHQ.get(i);
					if (t != null && t!= failTextureHandle) {
                        mTextureMapHQ.remove(i);
                        t.release();
                        mTexturesHQCount--;

                        if(mUpdateListener != null) {
                            mUpdateListener.onExpired(0, i, null);
                            mUpdateListener.onReady(0, i, null);
                        }

						bStr.append(i).append(",");
                    }
                }
			}
		}
	}

    /**
     * Cancels an extreme decode in flight and replaces the extreme texture with an empty one, then
     * tells the previously decoded item to expire and refresh.
     */
    public void purgeTextureEQ() {
        if (decodeItem != null && decodeItem.contentIndex != -1 && decodeItem.targetQuality == 2) {
            if (mIterationTaskThread != null && mTask != null) {
                mIterationTaskThread.cancelTask(mTask);
            }
            
            if (isCacheEnabled && cacheItem != null) {
                cacheItem.release();
                cacheItem = null;
            }
            decodeItem.reset();
        }

        if (extremeTextureHandle != null) {
            extremeTextureHandle.release();
        }
        // extremeTextureHandle stays non-null so the next extreme decode has a target.
        extremeTextureHandle = Texture.createTexture(mSunnyContext);

        int originalIndex = extremeQualityDecodedItemIndex;
        setExtremeQualityItemIndex(-1);
        if(mUpdateListener != null && -1 != originalIndex) {
            mUpdateListener.onExpired(0, originalIndex, null);
            mUpdateListener.onReady(0, originalIndex, null);
        } else {
            Log.w(TAG, "[HtcAlbum][FullFilmViewPreparator][purgeTextureEQ]mUpdateListener = " + mUpdateListener +
                ", extremeQualityDecodedItemIndex = " + extremeQualityDecodedItemIndex
            );
        }
    }

    /**
     * Returns null when there is no list or no item at index.
     */
    private String getDisplayImageId(int index){
        String displayItemId = null;
        IMediaData mediaItem = null;
        if (mMediaList != null) {
            mediaItem = (IMediaData) mMediaList.getItem(index);
            if (mediaItem != null) {
                displayItemId = mediaItem.getDisplayImageIdentifier();
            }
        }
        return displayItemId;
    }
	
	/**
	 * Runs before every new frame, so afterwards the handle is always a fresh non-null texture for
	 * the upload.
	 */
	public void purgeTextureAnimationGif() {

		if (Constants.DEBUG)
			Log.d(TAG, "[purgeTextureAnimationGif]id =" + mAnimationGifDecodedItemID + ",textuer=" + mAnimationGifTextureHandle);

		if (mAnimationGifTextureHandle != null)
			mAnimationGifTextureHandle.release();

		mAnimationGifTextureHandle = Texture.createTexture(mSunnyContext);	
		mAnimationGifDecodedItemID = null;

	}

	/**
	 * Clears fail markers at targetIndex in both maps so the search retries it; if it is the
	 * current index and no extreme request is pending, an extreme decode is requested too.
	 */
	public void resetFailTexture(int currentIndex, int targetIndex) {
		boolean resetFailLQ = false;
		boolean resetFailHQ = false;
		boolean resetFailEQ = false;
		
		if (null != mTextureMap) {
			Texture textureLQHandle = mTextureMap.get(targetIndex);
			if (textureLQHandle == failTextureHandle) {
				mTextureMap.remove(targetIndex);
				resetFailLQ = true;
			}
		}
		
		if (null != mTextureMapHQ) {
			Texture textureHQHandle = mTextureMapHQ.get(targetIndex);
			if (textureHQHandle == failTextureHandle) {
				mTextureMapHQ.remove(targetIndex);
				resetFailHQ = true;
			}
		}
		
		if (currentIndex == targetIndex && -1 == extremeQualityToDecodeItemIndex) {
			setExtremeQualityItemIndex(targetIndex);
			resetFailEQ = true;
		}
		
		if (Constants.DEBUG && (resetFailLQ || resetFailHQ || resetFailEQ)) {
			Log.d2(TAG, "[resetFailTexture] ", targetIndex, ", LQ: ", resetFailLQ, ", HQ: ", resetFailHQ, ", EQ: ", resetFailEQ);
		}
	}

	/**
	 * Plain refresh with no redirect, recover or refresh index.
	 */
	@Override
	public List<Texture> refresh(int mediaListIdx, IMediaList medialist,
			int priority, boolean isAutoReleaseTexture)

	{
		return refresh(mediaListIdx, medialist, priority, isAutoReleaseTexture, false, false, -1, null);
	}

	public List<Texture> refresh(int mediaListIdx, IMediaList medialist,	
			int priority, boolean isAutoReleaseTexture, boolean isRedirect, 
			boolean isRecover, int redirectDataIndex, String redirectDataIdentifier) {
		return refresh(mediaListIdx, medialist, priority, isAutoReleaseTexture, 
				isRedirect, isRecover, redirectDataIndex, redirectDataIdentifier, -1);
	}
	
	/**
	 * Maps the items around the visible range in the texturemap.
	 */
	public List<Texture> refresh(int mediaListIdx, IMediaList medialist, 
			int priority, boolean isAutoReleaseTexture, boolean isRedirect, 
			boolean isRecover, int redirectDataIndex, String redirectDataIdentifier, int refreshIndex) {
		
		// Bind to a medialist firstly
		
		if (mMediaList == null || medialist == null || bMediaListExist == false) {
			Log.e(TAG, "refresh() - null mediaList " + (mMediaList != null) + " "
					+ (medialist != null) + " " + bMediaListExist);
		}

		// Binds on first use, abandons the decode in flight and all queued work, then rebuilds the
		// maps for the new list: textures whose display identifier appears in the new texture
		// window move to their new index and the rest are released. Always returns null.
		if (medialist != null && !bMediaListExist) {
			bind(0, medialist, 0);
		}

		int itemCounts;

		// Nothing exists in the new medialist
		if (medialist != null && medialist.getCount() == 0) {
			Log.w(TAG, "refresh() - new media list count is 0");
			return null;
		}

		/**
		 * Release the previous visible item whose texture is decoded and not fail.
		 */
		
		if (null == decodeItem) 
			Log.w(GetName(), "decodeItem is null");
		else if (decodeItem.contentIndex != -1) {
			// let's remove all tasks
			if (mIterationTaskThread != null) {
				// Every task is cancelled because the old indexes no longer mean the same items.
				mIterationTaskThread.cancelAllTask();
			}

			if ( decodeItem.textureHandle != null && decodeItem.textureHandle != failTextureHandle	) {
				if (mEnableQualityOptions) {
					if (decodeItem.targetQuality == 0) {
						// To mTexturePool
						if (mTexturePool == null || ! mTexturePool.put( decodeItem.textureHandle ) ) {
							Log.w(GetName(), "refresh NG - EnableQualityOptions, mTexturePool is null or full, null? " + (mTexturePool == null) );
							decodeItem.textureHandle.release();
							mTexturesCount--;
						}
					}
	
					if (decodeItem.targetQuality == 1) {
						if (mTexturePoolHQ == null || !mTexturePoolHQ.put( decodeItem.textureHandle)) {
							Log.w(GetName(), "refresh NG - EnableQualityOptions, mTexturePoolHQ is null or full, null? " + (mTexturePoolHQ == null) );
							decodeItem.textureHandle.release();
							mTexturesHQCount--;
						}
					}
				} else {
					// To texture pool
					if (mTexturePool == null || ! mTexturePool.put( decodeItem.textureHandle) ) {
						Log.w(GetName(), "refresh NG - mTexturePool is null or full, null? " + (mTexturePool == null) );
						decodeItem.textureHandle.release();
						mTexturesCount--;
					}
				}
			}
			decodeItem.reset();
		}

		if (mMediaDecoderManager != null) {
			mMediaDecoderManager.remvoeAllTask();
			clearVideoItemIsSentArray();
		}

		if (mIteratorCacheManager != null)
			mIteratorCacheManager.freeInvisibleRange();
		
		if (!mTasks.isEmpty()) {
			for (CacheItem memoryItem : mTasks) {
				memoryItem.release();
			}
			mTasks.clear();
		}

		if (null != cacheItem) {
			cacheItem.release();
			cacheItem = null ;
		}
		
		// refreshIndex moves the visible range to that single item before the windows are
		// recomputed.
		if (refreshIndex != -1)
			setVisibleRange(0, refreshIndex, refreshIndex);

		int intervalCount = mEndIndex - mBeginIndex + 1;

		// dimension is 0
		if (intervalCount < 0) {
			Log.e(GetName(), "visible range is 0");
			return null;
		}

		// medialist is null
		if (medialist == null) {
			Log.w(GetName(), "[]FullFilmViewPreparator][refresh]medialist is null");
			return null;
		}

		itemCounts = medialist.getCount();

		if (mBeginIndex > itemCounts - 1)
			mBeginIndex = itemCounts - 1;

		if (mEndIndex > itemCounts - 1)
			mEndIndex = itemCounts - 1;

		// textures count is more than medialist count
		if (mTextureMaxCount > itemCounts) {
			mTopIndex = 0;
			mBottomIndex = itemCounts - 1;
		}

		// Same centring as setVisibleRange: 36 textures and a visible range of 1 put top 17 items
		// before mBeginIndex.
		int difference = mTextureMaxCount - intervalCount;

		if (difference >= 0) {
			// textures are in the middle
			mTopIndex = mBeginIndex - difference / 2;

			if (mTopIndex < 0)
				mTopIndex = 0;
			else if (mTopIndex > itemCounts - 1)
				mTopIndex = itemCounts - mTextureMaxCount + 1;

			mBottomIndex = mTopIndex + mTextureMaxCount - 1;

			if (mBottomIndex > itemCounts - 1) {
				mBottomIndex = itemCounts - 1;
				mTopIndex = mBottomIndex - mTextureMaxCount + 1;
			}
		} else {
			mTopIndex = mBottomIndex = 0;
			Log.e(GetName(), "top = bottom = 0");
		}

		if (mEnableQualityOptions) {

			if (mHQTextureCount > itemCounts) {
				mTopIndexHQ = 0;
				mBottomIndexHQ = itemCounts - 1;
			}

			if (mHQTextureCount - intervalCount >= 0) {
				mTopIndexHQ = mBeginIndex - (mHQTextureCount - intervalCount)
						/ 2;

				if (mTopIndexHQ < 0)
					mTopIndexHQ = 0;
				else if (mTopIndexHQ > itemCounts - 1)
					mTopIndexHQ = itemCounts - mHQTextureCount + 1;

				mBottomIndexHQ = mTopIndexHQ + mHQTextureCount - 1;

				if (mBottomIndexHQ > itemCounts - 1) {
					mBottomIndexHQ = itemCounts - 1;
					mTopIndexHQ = mBottomIndexHQ - mHQTextureCount + 1;
				}
			} else {
				mTopIndexHQ = mBottomIndexHQ = 0;
				Log.e(GetName(), "top = bottom = 0");
			}
		}

		// save the redirect data
		if (isRedirect) {
			mRedirectDataIdentifier = redirectDataIdentifier;
			mRedirectDataIndex = redirectDataIndex;
			if (Constants.DEBUG)
				Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRedirect, " +
						"set mRedirectDataIdentifier = "+mRedirectDataIdentifier+", mRedirectDataIndex = "+mRedirectDataIndex);
		}
		
		/**
		 * Create the media list mapping
		 */
		TextureMap oldMap = mTextureMap;
		int count = 0;
		mTextureMap = new TextureMap(itemCounts);

		// Uses IMediaData identifiers to map to the textures

		if (oldMap != null) {
			Texture texture;
			int size = oldMap.size();

			// put the old textures into the new textureMap
			for (int i = mTopIndex; i <= mBottomIndex; i++) {

				IMediaData mediaData = (IMediaData) medialist.getItem(i);

				if (null == mediaData) {
					Log.e(GetName(), "refresh NG - null media data");
					continue;
				}

				String uri = mediaData.getDisplayImageIdentifier();

				// Zoe frames of one scene folder may share the same display identifier,
				// so the index is appended to keep them apart
				if (mediaData.isVideo() && mediaData.isZoe() && mIsSceneLocalPhotoZoeFrames)
					uri = uri + i;
				
				// TextureMap removes by identifier, so a texture follows its item; an item that
				// moved from 12 to 11 keeps its texture.
				texture = oldMap.remove(uri);

				if (texture != null) {
					mTextureMap.put(i, texture, uri);
					count++;
				}
			}

			size = oldMap.getContentListItemsCount();

			// Dispose unused textures
			for (int i = 0; i < size; i++) {
				texture = oldMap.get(i);

				if (texture != null && texture != failTextureHandle) {
					texture.release();
					if (mUpdateListener != null) {
						mUpdateListener.onExpired(0, i, null);
						mUpdateListener.onReady(0, i, null);
					}

					mTexturesCount--;
				}
			}
		}

		if (mEnableQualityOptions) {
			TextureMap oldMapHQ = mTextureMapHQ;
			mTextureMapHQ = new TextureMap(itemCounts);
			count = 0;

			// Uses IMediaData identifiers to map to the textures

			if (oldMapHQ != null) {
				Texture texture;
				
				// The redirected item's HQ texture is taken out first and kept aside, uncounted,
				// for a later recover refresh.
				if (isRedirect && mRedirectDataIdentifier != null) {
					texture = oldMapHQ.remove(mRedirectDataIdentifier);
					if (texture != null) {
						mRedirectDataTextureHQ = texture;
						if (Constants.DEBUG)
							Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRedirect, found texture for mRedirectDataIdentifier = "
									+mRedirectDataIdentifier+", texture = "+texture);
						mTexturesHQCount--;
					}
				}

				int size = oldMapHQ.size();
				
				// put the old textures into the new textureMap
				for (int i = mTopIndex; i <= mBottomIndex; i++) 
				{
					IMediaData mediaData = (IMediaData) medialist.getItem(i);

					if (null == mediaData) {
						Log.e(GetName(), "refresh NG - null media data");
						continue;
					}
					// Redirect, might have the same data index from different source,
					// so make sure clean the floating old data
					if (isRecover && i == mRedirectDataIndex) {
						texture = oldMapHQ.remove(mRedirectDataIdentifier);
						if (texture != null) {
							if (Constants.DEBUG)
								Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRecover, releasing "+i+"th texture = "+texture+" in oldMapHQ.");
							texture.release();
							mTexturesHQCount--;
							if (mUpdateListener != null) {
								mUpdateListener.onExpired(0, i, null);
								mUpdateListener.onReady(0, i, null);
							}
						}
					}
					
					String uri = mediaData.getDisplayImageIdentifier();
					
					// Zoe frames of one scene folder may share the same display identifier,
					// so the index is appended to keep them apart
					if (mediaData.isVideo() && mediaData.isZoe() && mIsSceneLocalPhotoZoeFrames)
						uri = uri + i;

					texture = oldMapHQ.remove(uri);

					if (texture != null) {
						// A redirected index never keeps an HQ texture from the old map.
						if (i == mRedirectDataIndex) {
							if (Constants.DEBUG)
								Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]is mRedirectDataIndex, releasing "+i+"th texture = "+texture+" in oldMapHQ.");
							texture.release();
							mTexturesHQCount--;
							if (mUpdateListener != null) {
								mUpdateListener.onExpired(0, i, null);
								mUpdateListener.onReady(0, i, null);
							}
						} else {
							mTextureMapHQ.put(i, texture, uri);
							count++;
						}
					}
					else {
						// On recover the parked HQ texture returns to the redirected index if the
						// identifiers match, is counted again, and the redirect state is cleared.
						if (isRecover && i == mRedirectDataIndex && 
								mediaData.getDisplayImageIdentifier().equals(mRedirectDataIdentifier)) {
							if (Constants.DEBUG)
								Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]isRecover, mRedirectDataIdentifier = "+mRedirectDataIdentifier
										+", mRedirectDataIndex = "+mRedirectDataIndex+", mRedirectDataTextureHQ = "+mRedirectDataTextureHQ);
							mTextureMapHQ.put(mRedirectDataIndex, mRedirectDataTextureHQ, mediaData.getDisplayImageIdentifier());
							mTexturesHQCount++;
							count++;

							if (mUpdateListener != null) {
								mUpdateListener.onExpired(0, i, null);
								mUpdateListener.onReady(0, i, null);
							}

							mRedirectDataIndex = -1;
							mRedirectDataTextureHQ = null;
							mRedirectDataIdentifier = null;
						}
					}
				}
				
				size = oldMapHQ.getContentListItemsCount();

				// Dispose unused textures
				for (int i = 0; i < size; i++) {
					texture = oldMapHQ.get(i);

					if (texture != null && texture != failTextureHandle) {
						if (Constants.DEBUG)
							Log.i(TAG, "[HtcAlbum][FullFilmViewPreparator][refresh]releasing "+i+"th texture = "+texture+" in oldMapHQ.");
						
						texture.release();
						if (mUpdateListener != null) {
							mUpdateListener.onExpired(0, i, null);
							mUpdateListener.onReady(0, i, null);
						}

						mTexturesHQCount--;
					}
				}
			}

			// to clear the EQ before create new one
			int indexToNotify = -1;

			// The extreme texture survives if the current item has the same identifier, with only
			// its index updated; otherwise it is released, replaced by an empty one and the
			// request cleared.
			if (-1 != extremeQualityDecodedItemIndex) {

				IMediaData mediaData = (IMediaData) medialist
						.getItem(mBeginIndex);
				if (null == mediaData) {
					Log.w(TAG,
							"[HtcAlbum][FullFilmViewPreparator][refresh]null mediaData on = "
									+ mBeginIndex);

				} else {

					String extremeQualityItemID = mediaData.getDisplayImageIdentifier();

					// if the extreme quality item is changed,then purge the texture
					if (extremeQualityItemID != null && extremeQualityItemID.equals(extremeQualityDecodedItemID)) {
						if (extremeQualityDecodedItemIndex != mBeginIndex) {
							if (Constants.DEBUG)
								Log.d(TAG,
										"[HtcAlbum][FullFilmViewPreparator][refresh]"
												+ "EQ decoded index update from "
												+ extremeQualityDecodedItemIndex
												+ " to " + mBeginIndex);
							extremeQualityDecodedItemIndex = mBeginIndex;
						}
					} else {

						if (Constants.DEBUG) {
							Log.d(TAG,
									"[HtcAlbum][FullFilmViewPreparator][refresh]"
											+ "releasing EQ on "
											+ extremeQualityDecodedItemIndex
											+ ", current item id = "
											+ extremeQualityItemID
											+ ", decoded item id = "
											+ extremeQualityDecodedItemID);
						}
						
						indexToNotify = extremeQualityDecodedItemIndex;

						if (mUpdateListener != null) {
							mUpdateListener.onExpired(0, indexToNotify, null);
						}

						if (extremeTextureHandle != null) {
							extremeTextureHandle.release();
						}

						extremeTextureHandle = Texture.createTexture(mSunnyContext);
						
						// mark the extreme quality item is dirty
						setExtremeQualityItemIndex(-1);

						if (mUpdateListener != null) {
							mUpdateListener.onReady(0, indexToNotify ,null);
						}
					}
				}
			}
		}

		mMediaList = medialist;

		// restore the configured max texture count
		mTextureMaxCount = mTextureMaxCount_backup;

		// no more textures than items
		if (mTextureMaxCount > itemCounts)
			mTextureMaxCount = itemCounts;

		// The pool only grows: a larger pool is made and the old spare textures moved in; it is
		// never shrunk here.
		if (mTexturePool != null) {
			// enlarges the texture pool
			if (mTexturePool.getPoolSize() < mTextureMaxCount) {
				TexturePool oldPool = mTexturePool;
				mTexturePool = new TexturePool(mTextureMaxCount);
				Texture newTexture;

				// copy old textures
				while (true) {
					newTexture = oldPool.get();
					if (newTexture == null) {
						break;
					} else {
						mTexturePool.put(newTexture);
					}
				}
			}
		} else {
			Log.w(GetName(), "[refresh] TexturePool is null.");
		}
		// Attributes are reset for the new item count, which also drops every offline-decode mark.
		mItemsAttributes.reset(GetName() + ".ItemsAttributes", itemCounts);
		mItemsAttributesHQ.reset(GetName() + ".ItemsAttributes", itemCounts);

		if (Constants.DEBUG)
			Log.i(GetName(), "refresh-");
		return null;
	}

	/**
	 * mIsPaused is set under LOCK_PAUSE, which steps read; the media decoder is paused and pending
	 * cloud downloads cancelled.
	 */
	@Override
	public void pausePreparator() {
		synchronized (LOCK_PAUSE) {
			mIsPaused = true;
		}

		if (mMediaDecoderManager != null)
			mMediaDecoderManager.requestResumeTask(false);
		pauseDownload();
	}

	/**
	 * Clears the pause and restarts pre-download if scrolling is at 0.
	 */
	@Override
	public void resumePreparator() {
		
		synchronized (LOCK_PAUSE) {
			mIsPaused = false;
		}
		
		if (mMediaDecoderManager != null)
			mMediaDecoderManager.requestResumeTask(true);
		resumeDownload();
	}
	
	private void resumeDownload() {
		startPreDownload();
	}

	private void pauseDownload() {
		if (mCloudDispatcher != null) {
			mCloudDispatcher.stopDownloadRequest();
			mCloudDispatcher.postCancelAllRequest();
		}
	}
	
	// set true to decode the LQ texture from exif
	public void enableDecodeLQFromExif(boolean enabled)
	{
		// Adds 0x1010 to the LQ decode flag in decodeOriginalFile.
		mEnableDecodeLQFromExif = enabled;
	}
	
	public void setIsSceneLocalPhotoZoeFrames(boolean isSceneLocalPhotoZoeFrames) {
		mIsSceneLocalPhotoZoeFrames = isSceneLocalPhotoZoeFrames;
	}
	
	public void setCacheEnabled(boolean enable)
	{
		// Read by bind and by every decode choice; bind may also set it.
		isCacheEnabled = enable;
		
	}

	/**
	 * Puts the background texture into the LQ map so that item appears at once. The index comes
	 * from the callback, or the last item when it is -1; if the texture identifier differs, the
	 * item is found by its source file path as a file URI. The texture is released whenever it is
	 * not used, and counted in mTexturesCount when the map takes it.
	 */
	private void useBackgroundImageTextureAsLastImageLQ()
	{
        int lastItemIndex = mSSurfaceViewInitBackgroundCallback.getInitBkgTextureIndex_IRT();
        if (lastItemIndex == -1) {
            lastItemIndex = mMediaList.getCount() - 1; //we do fake image for the last one
        }

		String pathFromCamera = mSSurfaceViewInitBackgroundCallback.getInitBkgSourceFilePath_IRT();

		Texture texture = mSSurfaceViewInitBackgroundCallback.getInitBackgroundTexture_IRT();
		
		if (texture == null)
		{
			Log.w(GetName(), "[useBackgroundImageTextureAsLastImageLQ] Texture is null");
			return;
		}

		IMediaData mediaData = ((IMediaData) mMediaList.getItem(lastItemIndex));
		final String textureIdentifier = texture.getIdentifier();
		if (mTextureMap != null && mediaData != null && textureIdentifier != null)
		{
			String identifier = mediaData.getDisplayImageIdentifier();
			if (!textureIdentifier.equals(identifier)) {
                int pos = -1;
                // The lookup by path works only for a MediaListAdapter list.
                if (null != pathFromCamera && mMediaList instanceof MediaListAdapter) {
                    Uri uri = Uri.parse("file://" + pathFromCamera);
                    Log.d(GetName(), "[useBackgroundImageTextureAsLastImageLQ]start query");
                    long startTime = SystemClock.elapsedRealtime();
                    pos = ((MediaListAdapter) mMediaList).queryPosByUri(uri);
                    Log.d(GetName(), "[useBackgroundImageTextureAsLastImageLQ]find pos= " + pos
                            + ",query time =" + (SystemClock.elapsedRealtime() - startTime));
                }

                if (pos > -1) {
                   lastItemIndex = pos;
                } else {
                    Log.e(GetName(), "[useBackgroundImageTextureAsLastImageLQ] Identifier not the same");
                    texture.release();
                    return;
                }
			}

			Texture oriTextureHandle = mTextureMap.get(lastItemIndex);

			// An existing LQ texture wins over the background copy.
			if (oriTextureHandle != null)
			{
				Log.e(GetName(), "[useBackgroundImageTextureAsLastImageLQ] Original LQ has texture");
				texture.release();
			}
			else
			{
				notifyLoadingStatus(1);
				mTextureMap.put(lastItemIndex, texture, textureIdentifier);
				
				mTexturesCount++;
				
				updateDecodeStatus(lastItemIndex, 1);
                if (mUpdateListener != null) {
                        Bundle data = new Bundle();
                        data.putBoolean("key_set_fullfilm_view_visible_for_fake_image", true);
                        mUpdateListener.onReady(0, lastItemIndex, data);
                }
			}
			
		}
		else
		{
			Log.e(GetName(), "[useBackgroundImageTextureAsLastImageLQ] MediaData or TextureMap or Texture Identifier is null");
			texture.release();
			return;
		}
	}

	// Tiling
	public void addTileTask(TileDecodeItem item) 
	{
		// Consumed one per step, inside LOCK.
		mTileTasks.add(item);
	}

    public void addAnimationGifTask(AnimationGifDecodeItem item)
    {
        // Consumed one per step; each frame replaces the GIF texture.
        mAnimationGifTasks.add(item);
    }
	
    public void resetStopHQDecodeSincePurge() {
    	// Only below full HD, and only after an index change, is HQ decoding turned back on.
    	if(!LayoutConstants.isFULLHDOrHigher(mContext) && bIndexChangeFlag) {
    		bStopHQDecodeSincePurge = false;
    	}
    }

    public void setPreparatorIndexChangeFlag(boolean bFlag) {
    	// On full HD or higher the flag is never set, so purges never block HQ there.
    	if(!LayoutConstants.isFULLHDOrHigher(mContext)) {
    		bIndexChangeFlag = bFlag;
    	}
    }

    public void setIsDoubleTapZooming(boolean bFlag) {
    	// While set, an extreme decode in flight is not polled.
    	mIsDoubleTapZooming = bFlag;
    }

    /**
     * Clears the current video's fail placeholder and resets the timer and counter, giving 3 fresh
     * attempts.
     */
    public void retryCurrentFailVideo() {
    	removeCurrentVideoFailTexture();
    	clearRetryVideoTimerAndCounter();
	}
	
	/**
	 * Clears the fail marker at the current index only for local videos that are not isZoe or
	 * cloud and are not queued in the media decoder, so the next search queues them again.
	 */
	private void removeCurrentVideoFailTexture() {
		TextureMap textureMapLQ = mTextureMap;
		int currentIndex = mBeginIndex;
		if(null == textureMapLQ) {
			return;
		}
		if(textureMapLQ.get(currentIndex) == failTextureHandle) {
			if(true == getVideoItemIsSent(currentIndex)) {
				Log.i(TAG, "[removeCurrentVideoFailTexture] index =" + currentIndex + " is sent ");
				return;
			}
			if(null == mMediaList) {
				return;
			}
			IMediaData mediaData = (IMediaData) mMediaList.getItem(currentIndex);
			if(null == mediaData) {
				return;
			}
			// ZOE/CLOUD does not support retry
			if(null != mediaData && (mediaData.isVideo() && (!mediaData.isZoe()) && (!mediaData.isCloud()))) {
				textureMapLQ.remove(currentIndex);
				Log.i(TAG, "[removeCurrentVideoFailTexture] index =" + currentIndex);
			}
		}
	}
	
	private void clearRetryVideoTimerAndCounter() {
		// -1 disarms the timer and 0 restores all attempts.
		mTimerForRetryFailVideo = -1;
    	mRetryCountForFailVideo = 0;
	}

	// the retry is over when the timer is cleared or retried more than 3 times
	private boolean isTimerForRetryDecodeVideoStop() {
		// A timer of -1 counts as stopped; a pending timer, such as 52000, keeps the loading
		// status from going idle.
		return mTimerForRetryFailVideo <= -1 || mRetryCountForFailVideo > 3;
	}

    private void setVideoItemIsSent(int key) {
		// Marks the index as queued so removeCurrentVideoFailTexture leaves its placeholder alone.
		mRetryDecodeVideoArray.put(key, true);
		Log.d(TAG, "[setVideoItemIsSent] key = " + key);
	}
	
	private boolean getVideoItemIsSent(int key) {
		// Missing keys read as false.
		Boolean ret = mRetryDecodeVideoArray.get(key, false);
		return ret.booleanValue();
	}
	
	private void removeVideoItemIsSent(int key) {
		mRetryDecodeVideoArray.delete(key);
		Log.d(TAG, "[removeVideoItemIsSent] key = " + key);
	}
	
	private void clearVideoItemIsSentArray() {
		mRetryDecodeVideoArray.clear();
		Log.d(TAG, "[clearVideoItemIsSentArray]");
	}
	
	/**
	 * Called with the source size so it can set the prefer size: screen-sized and oriented to the
	 * image (optionally halved) for screen quality; for extreme, a panorama gets an area budget of
	 * 2048x2048 capped by the GPU texture limit; an LQ panorama gets screen size; otherwise the
	 * size from decodeOriginalFile.
	 */
	private class ImageCallbackListener implements ImageDecoder.ImageDecoderCallbackListener {
		@Override
		public void onLoadComplete(ImageDecoder imageDecoder, int index, int width, int height) {
			if(!bStop) {
				// The source size recorded here later becomes the texture's source size.
				decodeItem.mWidth  = decodeItem.mSourceWidth  = width;
				decodeItem.mHeight = decodeItem.mSourceHeight = height;
				if (decodeItem.mIsScreenQuality) {
	                if (width >= height) {
	                	if (mIsEnableHalfPreferSize) {
	                		imageDecoder.setPreferSize(mScreenLongDimension / 2, mScreenShortDimension / 2);
	                	} else {
	                		imageDecoder.setPreferSize(mScreenLongDimension, mScreenShortDimension);
	                	}
	                } else {
	                	if (mIsEnableHalfPreferSize) {
	                		imageDecoder.setPreferSize(mScreenShortDimension / 2, mScreenLongDimension / 2);
	                	} else {
	                		imageDecoder.setPreferSize(mScreenShortDimension, mScreenLongDimension);
	                	}
	                }
                } else if (decodeItem.targetQuality == 2) {
					// Example 8000x1000: the short side 1000 > 250 and 8000 > 4000, so it is a
					// panorama. With a 4096 limit, fit = min(4096/8000, 4096/1000) = 0.512, area =
					// sqrt(2048*2048/8000000) ≈ 0.724, so scale 0.512 gives 4096x512.
					boolean isHugeEnoughForPanorama = Math.min(width, height) > 250; // use min dimension
					boolean isLandscapePanoramaFuzzy = width > height && width > height * 4;
					boolean isPortraitPanoramaFuzzy = height > width && height > width * 4;
					boolean isPanoramaFuzzy = isLandscapePanoramaFuzzy || isPortraitPanoramaFuzzy;
					if (isHugeEnoughForPanorama && isPanoramaFuzzy) {
						// do not limit image size by preference screen size + 4K alignment
						float max_texture_size = Sunny.getMaxTextureSize();
						if (Constants.DEBUG) Log.d(TAG, "[FullFilmViewPreparator][onLoadComplete] getMaxTextureSize:" + max_texture_size);
						float max_image_width = 2048;
						float max_image_height = 2048;
						if (max_texture_size > 0) {
							// The limit is capped at 4096 even on GPUs that report more; a
							// non-positive report keeps 2048.
							if (max_texture_size > 4096) {
								max_texture_size = 4096;
							}
							max_image_width = max_texture_size;
							max_image_height = max_texture_size;
						}
						float max_scale_to_fit_texture = Math.min(max_image_width / width, max_image_height / height);
						float max_scale_to_limit_area = (float)Math.sqrt(2048.0 * 2048.0 / ((double) height * width));
						float max_scale_to_limit_area_and_texture  = Math.min(max_scale_to_fit_texture, max_scale_to_limit_area);
						mImageWidth  = (int)Math.min(Math.max(width  * max_scale_to_limit_area_and_texture, 1), max_image_width);
						mImageHeight = (int)Math.min(Math.max(height * max_scale_to_limit_area_and_texture, 1), max_image_height);
					} else { // limit image size to preference screen size
		                // Only with half prefer size is a non-panorama extreme decode brought down
		                // to the screen; otherwise it stays 2048x2048.
		                if (mIsEnableHalfPreferSize) {
		                	if (width >= height) {
		                		mImageWidth = mScreenLongDimension;
		                		mImageHeight = mScreenShortDimension;
		                	} else {
		                		mImageWidth = mScreenShortDimension;
		                		mImageHeight = mScreenLongDimension;
		                	}
		                }
		        	}
					imageDecoder.setPreferSize(mImageWidth, mImageHeight);
				} else {
                    if (decodeItem.targetQuality == 0) {
                        // LQ panorama: landscape, taller than 250 and wider than 1.78 times its
                        // height; 3000x1000 is 3.0 times wide, so it gets the screen size instead
                        // of 256x256.
                        boolean bIsPanoramic = (width >= height) && 
                                               (height > 250) && 
                                               (width > height * 1.78);
                        if (!bIsPanoramic) {
                            imageDecoder.setPreferSize(mImageWidth, mImageHeight);
                        } else if (mIsEnableHalfPreferSize) {
                            imageDecoder.setPreferSize(mScreenLongDimension / 2, mScreenShortDimension / 2);
                        } else {
                            imageDecoder.setPreferSize(mScreenLongDimension, mScreenShortDimension);
                        }
                    } else {
                        imageDecoder.setPreferSize(mImageWidth, mImageHeight);
                    }
                } 
			}
		}
	}
	
	/**
	 * Background thread for cloud thumbnails: message 10000 runs one pre-download pass and 10001
	 * retries one item. Posting methods read mThreadHandler into a local, so after release they do
	 * nothing.
	 */
	private class CloudDispatcher extends HandlerThread {
		private Handler mThreadHandler = null;
		
		public CloudDispatcher(String name, int priority) {
			super(name, priority);
		}
		
		public void initHandler(){
			mThreadHandler = new Handler(getLooper()){
				@Override
				public void handleMessage(Message msg){
					// Messages not handled, or dropped while paused or stopped, fall to the
					// default Handler.
					if(!onMessage(msg))
						super.handleMessage(msg);
				}
			};
		}
		
		// 10000: pre-download request, 10001: retry request
		private boolean onMessage(Message msg) {
			// While paused or stopped every message is dropped.
			if (mIsPaused || bStop)
				return false;
			boolean ret = true;
			switch (msg.what) {
			case 10000:
				preDownloadMedias();
				break;
			case 10001: {
				int index = msg.arg1;
				int quality = msg.arg2;
				String medias_token = (String) msg.obj;
				retryDownloadMedia(index, quality, medias_token);
				break;
			}
			default:
				ret = false;
				break;
			}
			return ret;
		}
		
		/**
		 * Pending messages are removed before the looper quits, and the handler is cleared first
		 * so no new ones are posted.
		 */
		public void release() {
			Handler handler = mThreadHandler;
			mThreadHandler = null;
			if (handler != null) {
				handler.removeMessages(10000);
				handler.removeMessages(10001);
			}
			quit();
		}
		
		public void postDownloadRequest() {
			Handler threadHandler = mThreadHandler;
			// At most one pre-download pass is queued at a time.
			if (threadHandler != null && !threadHandler.hasMessages(10000)) {
				threadHandler.sendEmptyMessage(10000);
			}
		}
		
		public void stopDownloadRequest() {
			Handler threadHandler = mThreadHandler;
			if (threadHandler != null) {
				threadHandler.removeMessages(10000);
				threadHandler.removeMessages(10001);
			}
		}
		
		/**
		 * Runs on the caller's thread, not the dispatcher's, and reports a cancel for the current
		 * index.
		 */
		public void postCancelAllRequest() {
			IImageDownloadManager mgr = mImageDownloadMgr;
			if (mgr != null) mgr.cancelAll();
			if (mDownloadStateCallback != null) {
				mDownloadStateCallback.onDownloadCancel(mBeginIndex);
			}
		}
		
		/**
		 * Re-downloads one item's thumbnail unless its token expired or it is already downloading:
		 * an existing cache file is reported as a success if not yet recorded; otherwise it
		 * downloads when the item is the current or an adjacent index inside the texture window
		 * and scrolling is at 0.
		 */
		private void retryDownloadMedia(int index, int quality, String medias_token) {
			IMediaList list = mMediaList;
			IImageDownloadManager mgr = mImageDownloadMgr;
			if (list != null && mgr != null && medias_token != null) {
				Object obj = list.getItem(index);
				if (obj != null && obj instanceof GalleryMedia) {
					GalleryMedia media = (GalleryMedia) obj;
					if (!media.isTokenExpired() && !mgr.isDownloading(index)) {
						boolean dps_required = true;
						Uri cache_uri = media.getCacheThumbnailUri();
						Uri thumb_uri = (cache_uri != null) ? cache_uri : media.getThumbnailUri();
						if (mgr.checkCacheExists(index, thumb_uri)) {
							if (cache_uri == null) {
								if (Constants.DEBUG)
									Log.d2(TAG, "[retryDownloadMedia] cloud cache exist, index: ", index, ", uri: ", thumb_uri);
								IImageDownloadCallback cb = mImageDownloadCallback;
								if (cb != null) cb.onDownloadSuccess(index, medias_token, quality, thumb_uri, null);
							}
							dps_required = false;
						} else {
							// The retry is abandoned if the list was replaced meanwhile.
							if (list != mMediaList) return;
							if (Constants.DEBUG)
								Log.d2(TAG, "[retryDownloadMedia] no cloud cache, index: ", index, ", uri: ", thumb_uri);
							media.setCacheThumbnailUri(null);
						}
						if (dps_required) {
							int begin_index = mBeginIndex;
							// Example: current 20 in window 0..35 allows 19..21; current 0 allows
							// 0..1.
							int start_index = ((begin_index - 1) < (mTopIndex)) ? (mTopIndex) : (begin_index - 1);
							int end_index = ((begin_index + 1) > (mBottomIndex)) ? (mBottomIndex) : (begin_index + 1);
							if (start_index <= index && index <= end_index) {
								if (mScrollState == 0
									&& !mIsPaused && !bStop) {
									boolean ret = mImageDownloadMgr.download(index, medias_token, thumb_uri, quality, null);
									if (ret && mDownloadStateCallback != null) {
										mDownloadStateCallback.onDownloadStart(index, medias_token);
									}
								}
							}
						}
					}
				}
			}
		}
		
		/**
		 * Walks outward over the current item and its two neighbours, clamped to the texture
		 * window, stopping early on scrolling, pause, stop or a list change. Example: current 0 in
		 * window 0..35 checks 0 and 1, then stops since -1 is below the window and 2 above the
		 * clamped end.
		 */
		private void preDownloadMedias() {
			IMediaList mediaList = mMediaList;
			if (mImageDownloadMgr == null || mediaList == null) return;
			// preload
			int start = mBeginIndex;
			int end = start + 1;
			int startIndex = (start - 1) < (mTopIndex)? (mTopIndex) : (start - 1);
			int endIndex = (start + 1) > (mBottomIndex)? (mBottomIndex) : (start + 1);
			while(((start >= startIndex) || (end <= endIndex))
				&& mScrollState == 0 && !mIsPaused && !bStop
				&& mediaList == mMediaList) {
				if (start >= startIndex ) {
					Object obj = mediaList.getItem(start);
					if ( obj!= null && obj instanceof GalleryMedia) {
						requestDownload(start, 0, (GalleryMedia)obj);
					}
				}
				start--;
				
				if (end <= endIndex ) {
					Object obj = mediaList.getItem(end);
					if ( obj!= null && obj instanceof GalleryMedia) {
						requestDownload(end, 0, (GalleryMedia)obj);
					}
				}
				end++;
			}
		}
		
		/**
		 * Downloads a cloud item's thumbnail when its LQ or HQ texture is missing or failed.
		 * Returns true when it acted on the item, even if the cache already held the file, and
		 * false when it skipped it.
		 */
		private boolean requestDownload(int nIndex, int quality, GalleryMedia media) {
			boolean ret = false;
			IImageDownloadManager mgr = mImageDownloadMgr;
			if (mgr == null || media == null || !media.isCloud())
				return ret;
			String medias_token = media.getThumbnailUrl();
			if (null == medias_token || medias_token.equals("")) {
				Log.w2(TAG, "[requestDownload]: invalid thumb url: ", nIndex);
				return ret;
			}
			
			if (mgr.isDownloading(nIndex))
				return ret;
			
			Texture LQTextureHandle = queryTexture(nIndex, 0);
			Texture HQTextureHandle = queryTexture(nIndex, 1);
			if (		(LQTextureHandle == null || LQTextureHandle == failTextureHandle)
					|| (HQTextureHandle == null || HQTextureHandle == failTextureHandle)) {
				ret = true;
				boolean dps_required = true;
				Uri cache_uri = media.getCacheThumbnailUri();
				Uri thumb_uri = (cache_uri != null) ? cache_uri : media.getThumbnailUri();
				// An existing cache file counts as done; the success callback runs only if the
				// item has not recorded a cache URI yet.
				if (mgr.checkCacheExists(nIndex, thumb_uri)) {
					if (cache_uri == null) {
						if (Constants.DEBUG)
							Log.d2(TAG, "[requestDownload] cloud cache exist, index: ", nIndex, ", uri: ", thumb_uri);
						IImageDownloadCallback cb = mImageDownloadCallback;
						if (cb != null) cb.onDownloadSuccess(nIndex, medias_token, quality, thumb_uri, null);
					}
					dps_required = false;
				} else {
					media.setCacheThumbnailUri(null);
				}
				if (dps_required) {
					boolean rc = mImageDownloadMgr.download(nIndex, medias_token, thumb_uri, quality, null);
					if (rc && mDownloadStateCallback != null) {
						mDownloadStateCallback.onDownloadStart(nIndex, medias_token);
					}
				}
			}
			return ret;
		}
		
		/**
		 * The token is required because the retry compares it with the item's thumbnail URL.
		 */
		public void postRetryRequest(int index, int quality, String medias_token) {
			Handler threadHandler = mThreadHandler;
			if (threadHandler != null && medias_token != null) {
				Message msg = Message.obtain();
				msg.what = 10001;
				msg.arg1 = index;
				msg.arg2 = quality;
				msg.obj = medias_token;
				threadHandler.sendMessage(msg);
			}
		}
	}
	
	/**
	 * Fixed-size array of spare textures: get takes the first filled slot and put fills the first
	 * empty one, returning false when full; textureCounts tracks the filled slots.
	 */
	protected class TexturePool {
		private Texture[] mTexturePool = null;
		private int textureCounts = 0;

		public TexturePool(int textureCacheSize) {
			// Java already fills new arrays with null; the loop only repeats that.
			mTexturePool = new Texture[textureCacheSize];
			for(int i=0; i<textureCacheSize; i++)
				mTexturePool[i] = null;
		}

		public Texture get(){
			Texture handle = null;
			
			for(int i=0; i<mTexturePool.length ; i++)
			{
				if (mTexturePool[i] != null)
				{
					handle = mTexturePool[i];
					mTexturePool[i] = null;
					textureCounts --;
					break;
				}
			}
			return handle;
		}

		public boolean put(Texture txHandle){
			for(int i=0; i<mTexturePool.length ; i++)
			{
				if (mTexturePool[i] == null)
				{
					mTexturePool[i] = txHandle;
					textureCounts ++;
					return true;
				}
			 }
			return false;
		}

		public int getPoolSize() {
			return mTexturePool.length;
		}
	}
	
	/**
	 * Per-index attribute records created on first write; out-of-range indexes are logged and
	 * ignored, and reads for them return false.
	 */
	protected static class ItemsAttributes {

		private class ItemAttributes {
			public boolean textureDirty = false;
			public boolean offLineDecode = false;
			public boolean fileCacheNotSaved = false;
		}

		private String name = "FullFilmViewPreparator.ItemsAttributes";

		private int itemsCount = 0;

		private ItemAttributes[] itemsAttributes = null;

		public ItemsAttributes() {
		}

		/**
		 * Replaces the array with count empty slots, dropping the old records.
		 */
		public void reset(String debugName, int count) {
			clear();

			name = debugName;
			itemsCount = count;
			itemsAttributes = new ItemAttributes[itemsCount];
		}

		public void clear() {
			if (itemsAttributes != null) {
				for (int i = 0; i < itemsCount; ++i) {
					itemsAttributes[i] = null;
				}
			}
			itemsAttributes = null;
			itemsCount = 0;
		}
		
		/**
		 * Creates the record on first use, so untouched items cost no memory.
		 */
		public void setOffLineDecode(int index , boolean value)
		{
			if (index < 0 || index >= itemsCount) { 
				Log.e(name, "setOffLineDecode NG - error index " + index + "/" + itemsCount);
				return;
			}
			
			if (itemsAttributes[index] == null)
			{
				itemsAttributes[index] = new ItemAttributes();
			}
			itemsAttributes[index].offLineDecode = value; 
		}
		
		public boolean isOffLineDecode(int index)
		{
			if ((index < 0) || (index >= itemsCount))
			{
				Log.e(name, "isOffLineDecode NG - error index " + index + "/" + itemsCount);
				return false ;
			}
			
			if (itemsAttributes[index] != null)
				return itemsAttributes[index].offLineDecode ; 
			else
				return false; 
		}
		
	}

}
