/*
 * Decodes gallery thumbnails and caches them in memory pools keyed by quality (1 low, 2 high, 4
 * extra), under a cache key built from each item's source URI. The UI thread asks for bitmaps by
 * index and reports the first visible index. A background PrecacheDispatcher thread turns that
 * index into visible and precache ranges, walks them level by level and submits
 * CacheBitmapRetriever tasks to a two-thread image pool or a single-thread video pool; cloud items
 * are downloaded first through the image download manager. When a task finishes, CacheTaskListener
 * stores the drawable and posts a message to the UI Handler, which maps the key back to every
 * index through a UriIndexer and calls the IBitmapRetrieverListener. mTaskQueue and
 * mCacheTaskQueue are shared with worker threads and locked on themselves, and the static
 * CACHE_SETS table is shared by all instances; construct on a looper thread, set pool sizes and
 * call addCacheSet before precaching, and call release last.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.util.SparseArray;
import android.util.SparseBooleanArray;
import android.util.SparseIntArray;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.album.modules.download.ImageDownloadManager;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheCountMgr;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.cache.CacheClientMgr;
import com.htc.sunny2.frameworks.cache.CacheTask;
import com.htc.sunny2.frameworks.cache.IteratorFileCacheManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * M is the media type the data provider returns. Every lookup goes index → M → source URI → cache
 * key, so indexes whose media resolve to the same key share one queued decode and one cached
 * drawable.
 */
public class MediaCacheManager <M extends GalleryMedia> implements IMediaCacheManager {
    public static interface IMediaCacheManagerHost {
        public MediaCacheManager<GalleryMedia> getMediaCacheManager();
    }
    
    /**
     * Gives the manager its view of the data set. Many calls to it are wrapped in try/catch, where
     * an exception counts as a missing item, a zero size or an invalid cache set.
     */
    @SuppressWarnings("unused")
    public static interface CacheDataProvider <GM extends GalleryMedia> {
        
        public GM getMediaAt(int index);
        /**
         * Maps an index and a decode level (1 up to the max decode level) to a cache set
         * registered through addCacheSet. A return of -1 or -2 means there is nothing to decode:
         * the precache and predownload paths skip the item, and cached lookups return null.
         */
        public int getCacheSetID(int index, int quality);
        public int getCount();
        /**
         * getOnScreenItemSize times getScanPageSize gives the number of items the dispatcher keeps
         * precached. A zero from either of them, or from getCount, stops resetDecodeRange from
         * changing the ranges at all.
         */
        public int getOnScreenItemSize();
        public int getScanPageSize();
        /**
         * When this returns true the cache key gets a "PARALLEL" prefix, so the same URI can be
         * cached under two separate keys depending on the index that asked for it.
         */
        public boolean allowParallelDecodeAt(int index);
    };
    
    /**
     * Called on the thread that constructed the manager. onBitmapUpdate carries either a decoded
     * drawable or one of the shared CORRUPT_BITMAP or TOKEN_EXPIRED_BITMAP sentinels, which come
     * with a 0 × 0 source size. onBitmapReleased reports that no pool holds a bitmap for the index
     * any more.
     */
    public static interface IBitmapRetrieverListener {
        public void onBitmapUpdate(int index, GalleryBitmapDrawable bitmap, int orgWidth, int orgHeight, int quality);
        public void onBitmapReleased(int index, int quality);
    };
    
    /**
     * Lets a retriever obtain the destination bitmap for a decode. The implementation in
     * mBitmapGetter takes a recycled bitmap from the reuse pool first and allocates a new one only
     * when none is available.
     */
    public static interface IBitmapGetter {
        public GalleryBitmapDrawable getBitmap(int cacheSetID, int width, int height, int colorDepth);
    }
    
    /**
     * Resolves a task to readable content for retrievers: a downloaded file path for source type
     * 6, or a file descriptor for source types 1 and 3. See mMediaContentGetter for the cases that
     * return null.
     */
    public static interface IMediaContentGetter {
        public String getFilePath(CacheTask task);
        public ParcelFileDescriptor getParcelFileDescriptor(CacheTask task);
    }
    
    /**
     * Decode settings for one cache set ID. mQuality selects the memory pool (1 or 2) that a
     * result goes into. mFileCacheSetID is the ID passed to the reuse pool and to setCacheSetSize,
     * so several cache sets, for example 110 and 111 (both 24), are registered under one file
     * cache set ID.
     */
    public static class CacheSetInfo {
        public int mID = -1;
        public int mFileCacheSetID = -1;
        public int mWidth = 200;
        public int mHeight = 200;
        /**
         * Field initializers run top to bottom, so this copies the default 200 and stays 200 when
         * mWidth is changed later. In addCacheSet only set 112, which also enables
         * mEnableVideoCustomSize, assigns the video size explicitly.
         */
        public int mVideoWidth = mWidth;
        public int mVideoHeight = mHeight;
        public int mQuality = 1;
        public int mDecodeType = 2;
        /**
         * -1 means unspecified. createBitmapDrawablePool then uses 16, and mBitmapGetter allocates
         * RGB_565 for any depth other than 32.
         */
        public int mColorDepth = -1;
        public int mReuseBitmapCount = 50;
        public boolean mEnableWriteFileCache = false;
        public boolean mEnableReadFileCache = false;
        public boolean mEnableMemoryCache = true;
        public boolean mRotateByOrientation = true;
        public boolean mReadFromExif = false;
        public boolean mEnableVideoCustomSize = false;
        public boolean mEnableQualityUpgrade = false;
        public boolean mEnableUpdateGifPlayable = false;
        public boolean mSkipVideoDecode = false;
    }
    
    // cache storage pools
    private MemoryCacheManager mMemoryCache = null;
    
    // worker thread tasks
    protected TaskPool mImageTaskPool = null;
    protected TaskPool mVideoTaskPool = null;
    /**
     * Owned by the UI thread: getBitmap(int) adds entries, and resetIndexTable swaps in a freshly
     * built instance. The precache thread keeps a separate indexer of its own.
     */
    protected UriIndexer mUiUriIndexer = null; //Store cachekey -> index mapping
    /**
     * Keys of decode tasks that are queued or running, each mapped to its index. precacheMediaAt
     * refuses a key that is already present, and doPrecacheMedias waits for this map to empty
     * before moving to the next decode level. removeTask clears an entry when its task completes.
     */
    protected HashMap<String, Integer> mTaskQueue = null; // cachekey -> index
    /**
     * Index of each queued or running retriever, which removeOutOfRangeTask uses to find and
     * cancel tasks that scrolled out of the visible range. A second task at the same index
     * replaces the earlier entry.
     */
    protected SparseArray<CacheBitmapRetriever> mCacheTaskQueue = null; // index -> task
    protected GalleryBitmapDrawableManager mBitmapDrawableManager = null;
    
    // listeners
    protected IBitmapRetrieverListener mBitmapListener = null;
    protected CacheDataProvider<M> mDataProvider = null;
    protected CacheTaskListener mCacheListener = null;
    protected Handler mHandler = null;
    
    // gallery states
    protected Context mContext = null;
    
    // decode settings
    private int mFactor = 1920;
    /**
     * Sizes given to setLQPoolSize and setHQPoolSize, plus one for the extra-quality pool. -1
     * means not configured, and a pool counts as enabled only while its size is positive.
     */
    private int mLQMemCount = -1;
    private int mHQMemCount = -1;
    private int mEQMemCount = -1;
    /**
     * doPrecacheMedias and doPreDownloadMedias run levels from 1 up to this value;
     * setMaxDecodeLevel caps it at 5.
     */
    private int mMaxDecodeLevel = 2;    // default max decode level is 2
    /**
     * pause sets this flag and resume clears it. The precache thread and the download callbacks
     * read it to drop work while the manager is paused.
     */
    private boolean mIsPaused = false;
    /**
     * When true, resetDecodeRange centres the precache range on the visible start instead of
     * building it page by page.
     */
    private boolean mFullscreenModeEnabled = false;

    /**
     * Maps each index to the highest quality delivered to the listener since the last reset.
     * onMessage drops a result whose quality is below the recorded value, so a late low-quality
     * result cannot replace a high-quality one already shown.
     */
    private SparseIntArray mQualityTable = null;
    
    private MemoryCacheListener mMemoryCacheListener = null;
    /**
     * resetIndexTable sets this flag and the next startPrecacheAt consumes it. It is passed on as
     * resetCorruption, so that pass ignores cached CORRUPT_BITMAP entries and decodes those items
     * again.
     */
    private boolean mRedecodeCorruptMedia = false;
    
    // download states
    private int mStartIndex = -1;
    private IImageDownloadManager mImageDownloadMgr = null;
    
    // scroll state, 0 is idle
    private int mScrollState = 0;

    /**
     * When true, download errors that PPDownloadUtil reports as an expired token become
     * TOKEN_EXPIRED_BITMAP updates through message 10004.
     */
    private boolean mCatchAccessTokenExpiredError = false;
    
    /**
     * Created by the first startPrecacheAt and set to null by release. Callers copy it into a
     * local before use, so a concurrent release cannot null it between the check and the call.
     */
    PrecacheDispatcher mPrecacheDispatcher  = null;
    
    /**
     * Inclusive index ranges used on the precache thread, with the precache range normally
     * extending around the visible one. All four start at -1, so before the first reset no
     * non-negative index is in range.
     */
    private static class DecodeRanger {
        public int mPrecacheStartIndex = -1;
        public int mPrecacheEndIndex = -1;
        
        public int mVisibleStartIndex = -1;
        public int mVisibleEndIndex = -1;
    }
    
    /**
     * Memory pool callbacks can arrive on any thread. This listener records the constructing
     * thread. Releases reported from other threads are posted to the Handler as message 10002, and
     * range questions from other threads are answered from the precache thread's indexer instead
     * of the UI one.
     */
    private class MemoryCacheListener implements MemoryPool.MemoryPoolListener {
        
        private Thread mUIThread = null;
        public MemoryCacheListener() {
            mUIThread = Thread.currentThread();
        }
        
        @Override
        public void onMemoryReleased(int poolID, String key) {
            if (mUIThread == Thread.currentThread()) {
                releaseBitmaps(poolID, key);
            } else {
                Message message = Message.obtain();
                message.what = 10002; // release bitmaps
                message.arg1 = poolID;
                message.obj = key;
                sendMessage(message);
            }
        }
        
        @Override
        public boolean isInRange(int poolID, String key, int startIndex, int endIndex) {
            boolean ret = false;
            if (mUIThread == Thread.currentThread()) {
                final UriIndexer uriIndexer = mUiUriIndexer;
                if (null != uriIndexer) {
                    ret = uriIndexer.isInRange(key, startIndex, endIndex);
                }
            } else {
                final PrecacheDispatcher dispatcher = mPrecacheDispatcher;
                if (null != dispatcher) {
                    ret = dispatcher.isInRange(key, startIndex, endIndex);
                }
            }
            return ret;
        }
    }
    
    /**
     * Shared 1 × 1 RGB_565 placeholders, told apart by their corrupt and token-expired flags. The
     * failure path stores CORRUPT_BITMAP in the pools under the item's key. precacheMediaAt then
     * finds a cached entry and does not decode the item again, except in a pass that checks for
     * corrupt entries.
     */
    public static final GalleryBitmapDrawable CORRUPT_BITMAP;
    public static final GalleryBitmapDrawable TOKEN_EXPIRED_BITMAP;
    static {
        Bitmap bmp = null;
        
        bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        CORRUPT_BITMAP = new GalleryBitmapDrawable(bmp);
        CORRUPT_BITMAP.setCorrupt(true);
        
        bmp = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
        TOKEN_EXPIRED_BITMAP = new GalleryBitmapDrawable(bmp);
        TOKEN_EXPIRED_BITMAP.setTokenExpired(true);
    }
    
    /**
     * Static, so every manager instance shares it. addCacheSet builds it lazily and clears it when
     * the screen density changes. Apart from getCacheSetInfo and setCacheSetSize, lookups
     * dereference it without a null check, so addCacheSet must run before precaching or refresh.
     */
    private static SparseArray<CacheSetInfo> CACHE_SETS = null;
    private static int CACHE_SETS_DENSITYDPI = 0;
       
    /**
     * The no-argument Handler binds to the calling thread's looper, and MemoryCacheListener
     * records the calling thread. The manager must therefore be built on the looper thread that
     * will receive the listener callbacks.
     */
    public MediaCacheManager(Context context, IBitmapRetrieverListener bitmapRetrieverListener, CacheDataProvider<M> dataProvider) {
        Log.w("CacheMgr", "init");
        
        mContext = context;
        mBitmapListener = bitmapRetrieverListener;
        mDataProvider = dataProvider;
        mCacheListener = new CacheTaskListener();
        // Videos are submitted to their own single-thread pool, so they never occupy the two image
        // workers.
        mImageTaskPool = new TaskPool(2, "Gallery-image-worker");
        mVideoTaskPool = new TaskPool(1, "Gallery-video-worker");
        mTaskQueue = new HashMap<String, Integer>();
        mCacheTaskQueue = new SparseArray<CacheBitmapRetriever>();
        mMemoryCacheListener = new MemoryCacheListener();
        mMemoryCache = new MemoryCacheManager();
        mMemoryCache.setListener(mMemoryCacheListener);
        mFactor = IteratorFileCacheManager.GetCacheTaskFactorParam(mContext);

        CacheClientMgr.SetCacheCountClient(CacheCountMgr.getMgr());
        CacheClientMgr.GetMgr().initCacheMgr(mContext);
        
        mImageDownloadMgr = new ImageDownloadManager(context, mImageDownloadCallback);
        mUiUriIndexer = new UriIndexer();
        mQualityTable = new SparseIntArray();
        mBitmapDrawableManager = new GalleryBitmapDrawableManager(mMemoryCache, false);
        
        // Routes messages 10000–10004 to onMessage; messages it does not consume fall back to the
        // default Handler behaviour.
        mHandler = new Handler() {
            
            @Override
            public void handleMessage(Message msg) {
                if (!onMessage(msg)) {
                    super.handleMessage(msg);
                }
            }
        };
    }
    
    @Override
    public void catchAccessTokenExpiredError(boolean isCatched) {
        mCatchAccessTokenExpiredError = isCatched;
    }
    
    public void setDataProvider(CacheDataProvider<M> dataProvider) {
        mDataProvider = dataProvider;
    }
    
    /**
     * Example: a level of 7 becomes 5. There is no lower bound, and a level below 1 makes the
     * level loops in doPrecacheMedias and doPreDownloadMedias run zero times.
     */
    public void setMaxDecodeLevel(int level) {
        if(level > 5) { // max retrieve level
            level = 5;
        }
        mMaxDecodeLevel = level;
    }
    
    /**
     * Any non-zero state counts as scrolling. A touch scroll (1) cancels downloads outside the
     * on-screen window, and a return to idle (0) restarts predownload from the current start
     * index. The state is also forwarded to the download manager.
     */
    @Override
    public void setScrollState(int scrollState) {
        mScrollState = scrollState;
        startPreDownloadAt(!(0 == scrollState));
        
        IImageDownloadManager temp = mImageDownloadMgr;
        if(null != temp) {
            temp.setScrollState(scrollState);
        }
    }
    
    @Override
    public void setOnBitmapRetrieverListener(IBitmapRetrieverListener listener) {
        mBitmapListener = listener;
    }
    
    /**
     * Registers one cache set for this manager. CACHE_SETS remembers the density it was built at.
     * If the density has changed, every stored set is discarded, only the requested ID is rebuilt
     * with LayoutConstants sizes at the new density, and other IDs must be added again. An ID
     * already in the static table still gets a reuse pool in this instance's drawable manager.
     */
    @Override
    public void addCacheSet(int cacheSetID) {
        Context context = mContext;
        int dpi = CACHE_SETS_DENSITYDPI;
        // Without a usable context the remembered density is kept, so a missing configuration
        // never clears the table.
        if(null != context && null != context.getResources() && null != context.getResources().getConfiguration()) {
            dpi = context.getResources().getConfiguration().densityDpi;
        }
        if(null == CACHE_SETS) {
            CACHE_SETS_DENSITYDPI = dpi;
            CACHE_SETS = new SparseArray<CacheSetInfo>();
        } else if(dpi != CACHE_SETS_DENSITYDPI) {
            Log.i("CacheMgr", "[addCacheSet] dpi changed from " + CACHE_SETS_DENSITYDPI + " to " + dpi);
            CACHE_SETS_DENSITYDPI = dpi;
            CACHE_SETS.clear();
        }
        CacheSetInfo info = CACHE_SETS.get(cacheSetID);
        if (info != null) { // exist
            createBitmapDrawablePool(info);
        } else {
            // Each known ID picks a layout size, a quality level and a file cache set. The sets
            // come in pairs: several quality 1 sets read EXIF thumbnails, while every quality 2
            // set here leaves EXIF reading off and skips real videos through mSkipVideoDecode.
            switch (cacheSetID) {
                case 110:
                    info = new CacheSetInfo();
                    info.mID = 110;
                    info.mFileCacheSetID = 24;
                    info.mWidth = LayoutConstants.getParamsListItemWidthPort(mContext);
                    info.mHeight = LayoutConstants.getParamsListItemHeightPort(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = true;
                    info.mEnableQualityUpgrade = true;
                    info.mDecodeType = 4;
                    break;
                case 111:
                    info = new CacheSetInfo();
                    info.mID = 111;
                    info.mFileCacheSetID = 24;
                    info.mWidth = LayoutConstants.getParamsListItemWidthPort(mContext);
                    info.mHeight = LayoutConstants.getParamsListItemHeightPort(mContext);
                    info.mQuality = 2;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = true;
                    info.mDecodeType = 4;
                    info.mSkipVideoDecode = true;
                    break;
                case 112:
                    info = new CacheSetInfo();
                    info.mID = 112;
                    info.mFileCacheSetID = 28;
                    info.mWidth = LayoutConstants.getScreenDisplayWidthPort(mContext);
                    info.mHeight = LayoutConstants.getParamsTimelineHighlightItemHeightPort(mContext);
                    // This is the only set with a separate video size, taken from the long and
                    // short display edges, while its images use the portrait width and the
                    // highlight height.
                    info.mEnableVideoCustomSize = true;
                    info.mVideoWidth = LayoutConstants.getScreenDisplayLong(mContext);
                    info.mVideoHeight = LayoutConstants.getScreenDisplayShort(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    break;
                case 113:
                    info = new CacheSetInfo();
                    info.mID = 113;
                    info.mFileCacheSetID = 36;
                    info.mWidth = LayoutConstants.getScreenDisplayLong(mContext);
                    info.mHeight = LayoutConstants.getScreenDisplayShort(mContext);
                    info.mQuality = 2;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    info.mSkipVideoDecode = true;
                    break;
                case 114:
                case 126:
                case 134:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 28;
                    info.mWidth = LayoutConstants.getScreenDisplayWidthPort(mContext);
                    info.mHeight = LayoutConstants.getParamsTimelineHighlightItemHeightPort(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = true;
                    info.mEnableQualityUpgrade = true;
                    // The GIF flag makes requestDecode ask the retriever to count frames when the
                    // media's frame count is unknown (-1). onBitmapRetrieved writes the count back
                    // to the media and marks drawables with more than one frame as playable.
                    if (cacheSetID == 134) {
                        info.mEnableUpdateGifPlayable = true;
                    }
                    info.mDecodeType = 4;
                    break;
                case 115:
                case 127:
                case 135:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 28;
                    info.mWidth = LayoutConstants.getScreenDisplayWidthPort(mContext);
                    info.mHeight = LayoutConstants.getParamsTimelineHighlightItemHeightPort(mContext);
                    info.mQuality = 2;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = true;
                    if (cacheSetID == 135) {
                        info.mEnableUpdateGifPlayable = true;
                    }
                    info.mDecodeType = 4;
                    info.mSkipVideoDecode = true;
                    break;
                case 128:
                case 136:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 33;
                    info.mWidth = LayoutConstants.getParamsTimelineHighlightItemWidthLand(mContext);
                    info.mHeight = LayoutConstants.getParamsTimelineHighlightItemHeightLand(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = true;
                    info.mEnableQualityUpgrade = true;
                    if (cacheSetID == 136) {
                        info.mEnableUpdateGifPlayable = true;
                    }
                    info.mDecodeType = 4; 
                    break;
                case 129:
                case 137:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 33;
                    info.mWidth = LayoutConstants.getParamsTimelineHighlightItemWidthLand(mContext);
                    info.mHeight = LayoutConstants.getParamsTimelineHighlightItemHeightLand(mContext);
                    info.mQuality = 2;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = true;
                    if (cacheSetID == 137) {
                        info.mEnableUpdateGifPlayable = true;
                    }
                    info.mDecodeType = 4;
                    info.mSkipVideoDecode = true;
                    break;
                case 139:
                case 140:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 28;
                    info.mWidth = LayoutConstants.getScreenDisplayWidthPort(mContext);
                    info.mHeight = LayoutConstants.getParamsTimelineHighlightItemHeightPort(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = false;
                    info.mEnableReadFileCache = false;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    break;
                case 141:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 33;
                    info.mWidth = LayoutConstants.getParamsTimelineHighlightItemWidthLand(mContext);
                    info.mHeight = LayoutConstants.getParamsTimelineHighlightItemHeightLand(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = false;
                    info.mEnableReadFileCache = false;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    break;
                case 142:
                    info = new CacheSetInfo();
                    info.mID = 142;
                    info.mFileCacheSetID = 24;
                    info.mWidth = LayoutConstants.getParamsListItemWidthPort(mContext);
                    info.mHeight = LayoutConstants.getParamsListItemHeightPort(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = false;
                    info.mEnableReadFileCache = false;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    break;
                case 117:
                case 130:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 10;
                    info.mWidth = LayoutConstants.getAlbumAllTabGridWidthMax(mContext);
                    info.mHeight = LayoutConstants.getAlbumAllTabGridHeightMax(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = true;
                    info.mEnableQualityUpgrade = true;
                    if (cacheSetID == 117) {
                        info.mEnableUpdateGifPlayable = true;
                    }
                    info.mDecodeType = 4;
                    // Grid sets keep 100 reusable bitmaps instead of the default 50.
                    info.mReuseBitmapCount = 100;
                    break;
                case 123:
                case 131:
                    info = new CacheSetInfo();
                    info.mID = cacheSetID;
                    info.mFileCacheSetID = 10;
                    info.mWidth = LayoutConstants.getAlbumAllTabGridWidthMax(mContext);
                    info.mHeight = LayoutConstants.getAlbumAllTabGridHeightMax(mContext);
                    info.mQuality = 2;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = true;
                    if (cacheSetID == 123) {
                        info.mEnableUpdateGifPlayable = true;
                    }
                    info.mDecodeType = 4;
                    info.mSkipVideoDecode = true;
                    info.mReuseBitmapCount = 100;
                    break;
                case 121:
                    info = new CacheSetInfo();
                    info.mID = 121;
                    info.mFileCacheSetID = 121;
                    info.mWidth = LayoutConstants.getAlbumAllTabGridWidthMax(mContext);
                    info.mHeight = LayoutConstants.getAlbumAllTabGridHeightMax(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = false;
                    info.mEnableReadFileCache = false;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    break;
                case 133:
                    info = new CacheSetInfo();
                    info.mID = 133;
                    info.mFileCacheSetID = 133;
                    info.mWidth = LayoutConstants.getSqrThumbnailSize(mContext);
                    info.mHeight = LayoutConstants.getSqrThumbnailSize(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = false;
                    // This set reads existing file cache entries but never writes new ones.
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = true;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    break;
                case 122:
                    info = new CacheSetInfo();
                    info.mID = 122;
                    info.mFileCacheSetID = 25;
                    info.mWidth = LayoutConstants.getSqrThumbnailSize(mContext);
                    info.mHeight = LayoutConstants.getSqrThumbnailSize(mContext);
                    info.mQuality = 2;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = true;
                    info.mDecodeType = 4;
                    info.mSkipVideoDecode = true;
                    break;
                case 132:
                    info = new CacheSetInfo();
                    info.mID = 132;
                    info.mFileCacheSetID = 25;
                    info.mWidth = LayoutConstants.getSqrThumbnailSize(mContext);
                    info.mHeight = LayoutConstants.getSqrThumbnailSize(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = true;
                    info.mEnableReadFileCache = true;
                    info.mReadFromExif = true;
                    info.mEnableQualityUpgrade = true;
                    info.mDecodeType = 4;
                    break;
                case 138:
                    info = new CacheSetInfo();
                    info.mID = 138;
                    info.mFileCacheSetID = 36;
                    info.mWidth = LayoutConstants.getScreenDisplayLong(mContext);
                    info.mHeight = LayoutConstants.getScreenDisplayShort(mContext);
                    info.mQuality = 1;
                    info.mEnableWriteFileCache = false;
                    info.mEnableReadFileCache = false;
                    info.mReadFromExif = false;
                    info.mEnableQualityUpgrade = false;
                    info.mDecodeType = 4;
                    break;
                default:
                    break;
            }
            // An unknown ID leaves info null, so nothing is stored and no reuse pool is created.
            if (info != null) {
                CACHE_SETS.put(cacheSetID, info);
                createBitmapDrawablePool(info);
            }
        }
    }
    
    /**
     * Creates a reuse pool keyed by the file cache set ID, sized to the set's dimensions, with the
     * color depth defaulting to 16 bits and mReuseBitmapCount passed as the pool's count. It does
     * nothing after release, once the drawable manager is null.
     */
    private void createBitmapDrawablePool(CacheSetInfo info) {
        if (null == info) return;
        final GalleryBitmapDrawableManager temp = mBitmapDrawableManager;
        if (null == temp) return;
        temp.addReusePool(info.mFileCacheSetID, 
                          info.mWidth, 
                          info.mHeight, 
                          -1 == info.mColorDepth ? 16 : info.mColorDepth, 
                          info.mReuseBitmapCount);
    }
    
    private boolean isEQEnabled() {
        return (mEQMemCount > 0);
    }
    
    
    /**
     * Quality numbers double as pool IDs: LQ is pool 1, HQ is pool 2, and lookups also try the
     * extra-quality pool 4. resetDecodeRange needs the pool for a level, so a level whose pool was
     * never added keeps the previous ranges.
     */
    @Override
    public void setHQPoolSize(int size) {
        mHQMemCount = size;
        mMemoryCache.addPool(2, size);
    }

    private boolean isHQEnabled() {
        return (mHQMemCount > 0);
    }

    @Override
    public void setLQPoolSize(int size) {
        mLQMemCount = size;
        mMemoryCache.addPool(1, size);
    }

    private boolean isLQEnabled() {
        return (mLQMemCount > 0);
    }
    
    /**
     * Translates the cache set ID to its file cache set ID before passing the limit on. It does
     * nothing for an unknown ID or before the first addCacheSet.
     */
    public void setCacheSetSize(int cacheSetID, int maxSizeInMB) {
        if ((CACHE_SETS == null) ||  (mMemoryCache == null))
            return ;
        
        CacheSetInfo info = CACHE_SETS.get(cacheSetID);        
        if (info != null) {
            mMemoryCache.setCacheSetSize(info.mFileCacheSetID, maxSizeInMB);
        }
    }
        
    /**
     * After release mHandler is null, so results posted later are dropped.
     */
    protected void sendMessage(Message message) {
        final Handler handler = mHandler;
        if (null != handler) {
            handler.sendMessage(message);
        }
    }

    /**
     * Runs on the Handler thread. Returning true marks the message as consumed; 10002, 10003 and
     * unknown codes return false and also reach the default handler.
     */
    protected boolean onMessage(Message msg) {
        switch (msg.what) {
            case 10000: { // task done
                    int index = msg.arg1;
                    int quality = msg.arg2;
                    if (false == (msg.obj instanceof String)) {
                        Log.d2("CacheMgr", "[onMessage]MSG_TASK_DONE Invalid object index=", index, " quality=", quality);
                        break;
                    }
                    String cacheKey = (String) msg.obj;
                    
                    ArrayList<Integer> indexMap = null;
                    final UriIndexer uriIndexer = mUiUriIndexer;
                    if(null != uriIndexer){
                    	indexMap = uriIndexer.getIndexMap(cacheKey);
                    }

                    if (null == indexMap) break;
                    GalleryBitmapDrawable bmpDrawable = null;
                    final MemoryCacheManager temp = mMemoryCache;
                    if(null != temp) {
                        bmpDrawable = temp.get(quality, cacheKey);
                    }
                    // The entry can be evicted between the post and this point, and in that case
                    // nothing is delivered.
                    if (null == bmpDrawable) break;
                    
                    // Only the index in arg1 is checked and recorded, but every index mapped to
                    // the key is notified. Example: index 5 showed quality 2, so the table holds
                    // 2. A late quality 1 result for index 5 fails 1 >= 2 and is only logged,
                    // while another quality 2 result passes and is delivered again.
                    final int indexQuality = mQualityTable.get(index, 0);
                    if (Constants.DEBUG) {
                        Bitmap bmp = bmpDrawable.getBitmap();
                        Log.d2("CacheMgr", "Done ", index, ",", quality, " iq=", indexQuality, " bmp=", (bmp != null ? bmp.hashCode() : "null"));
                    }
                    if(quality >= indexQuality) {
                        mQualityTable.put(index, quality);
                        final int size = indexMap.size();
                        for (int i = 0; i < size; i++) {
                            index = indexMap.get(i);
                            final IBitmapRetrieverListener tempMIBL = mBitmapListener;
                            if (null != tempMIBL) {
                                tempMIBL.onBitmapUpdate(index, bmpDrawable, bmpDrawable.getSourceWidth(), bmpDrawable.getSourceHeight(), quality);
                            }
                        }
                    } else {
                        Log.d2("CacheMgr", "[onMessage][MSG_TASK_DONE] index=", index, " better quality=", quality, " indexQuality=",indexQuality);
                    }
                }
                break;
            case 10001: { // task failed
                    int index = msg.arg1;
                    int quality = msg.arg2;
                    if (false == (msg.obj instanceof String)) {
                        Log.d2("CacheMgr", "[onMessage]MSG_TASK_FAILED Invalid object,index=", index, ",quality=", quality);
                        break;
                    }
                    String cacheKey = (String) msg.obj;
                    ArrayList<Integer> indexMap = null;
                    final UriIndexer uriIndexer = mUiUriIndexer;
                    if(null != uriIndexer){
                    	indexMap = uriIndexer.getIndexMap(cacheKey);
                    }

                    if (null == indexMap){
                        Log.d2("CacheMgr", "[onMessage]MSG_TASK_FAILED No mapping indexMap=", index, ",quality=", quality);
                        break;
                    }
                    // Every index that shares the key gets CORRUPT_BITMAP with a 0 × 0 source
                    // size. The quality table is left unchanged, so a later good result is still
                    // accepted.
                    final int size = indexMap.size();
                    for (int i = 0; i < size; i++) {
                        index = indexMap.get(i);
                        final IBitmapRetrieverListener tempMIBL = mBitmapListener;
                        if (null != tempMIBL) {
                            tempMIBL.onBitmapUpdate(index, CORRUPT_BITMAP, 0, 0, quality);
                        }
                    }
                }
                break;
            case 10002: { // release bitmaps
                    Object object = msg.obj;
                    if (object != null && object instanceof String) {
                        String cacheKey = (String) object;
                        int poolID = msg.arg1;
                        releaseBitmaps(poolID, cacheKey);
                    }                    
                }
                return false;
            // pause posts this 500 ms after it runs. It drops the whole extra-quality pool, trims
            // the HQ and LQ pools to their visible range and empties the reuse bitmaps. resume
            // removes a pending shrink, so a quick pause and resume keeps the caches.
            case 10003: { // shrink
                    Log.d("CacheMgr", "Shrink");
                    final MemoryCacheManager tempMCM = mMemoryCache;
                    if (null != tempMCM) {
                        if (isEQEnabled()) {
                            tempMCM.free(4);
                        }
                        if (isHQEnabled()) {
                            tempMCM.freeInvisibleRange(2);
                        }
                        tempMCM.freeInvisibleRange(1);
                    }
                    final GalleryBitmapDrawableManager temp = mBitmapDrawableManager;
                    if(null != temp) {
                        temp.clearReuseBitmaps();
                    }
                }
                return false;
            // arg2 carries the download type from onDownloadError and is passed to the listener as
            // the quality.
            case 10004: { // token expired
                    int index = msg.arg1;
                    int quality = msg.arg2;
                    Object object = msg.obj;
                    if (object != null && object instanceof String) {
                        String cacheKey = (String) object;
                        
                        final UriIndexer uriIndexer = mUiUriIndexer;
                        if(null != uriIndexer){
                            ArrayList<Integer> indexMap = uriIndexer.getIndexMap(cacheKey);
                            if(null != indexMap){
                                final int size = indexMap.size();
                                for (int i = 0; i < size; i++) {
                                    index = indexMap.get(i);
                                    final IBitmapRetrieverListener tempMIBL = mBitmapListener;
                                    if (null != tempMIBL) {
                                        tempMIBL.onBitmapUpdate(index, TOKEN_EXPIRED_BITMAP, 0, 0, quality);
                                    }
                                }     
                                // This break leaves the switch once the indexes are notified, so
                                // the no-mapping log below runs only when the indexer has no entry
                                // for the key.
                                break;
                            }
                        }
                        
                        if(Constants.DEBUG){
                            Log.d2("CacheMgr", "[onMessage] MSG_TASK_TOKEN_EXPIRED No mapping indexMap=", index, ",quality=", quality);
                        }  
                        break;                      
                    }     
                    if (Constants.DEBUG) {
                        Log.d2("CacheMgr", "[onMessage] MSG_TASK_TOKEN_EXPIRED Invalid object,index=", index, ",quality=", quality);
                    }             
               }
                break;
            default:
                return false;
        }
        return true;
    }
    
    
    /**
     * Called when a pool drops a key. Each index that shares the key is handled separately, and an
     * exception for one index is logged so the remaining indexes are still processed.
     */
    private void releaseBitmaps(int poolID, String cacheKey) {
        final UriIndexer uriIndexer = mUiUriIndexer;
        if(null != uriIndexer){
            final ArrayList<Integer> indexMap = uriIndexer.getIndexMap(cacheKey);
            if (indexMap == null || indexMap.size() <= 0) return;
            int index = 0;
            for (int i = 0, size = indexMap.size(); i < size; i++) {
                index = indexMap.get(i);
                try {
                    releaseBitmap(index, poolID);
                } catch (Exception exp) {
                    Log.w2("CacheMgr", "[releaseBitmaps] releaseBitmap fail, pool id: ", poolID, ", index: ", index);
                }
            }
        }
    }
    
    /**
     * Sets the memory cache's visible range without trimming from the end. pause calls it with the
     * on-screen window before the delayed shrink.
     */
    public void setVisibleRange(final int start, final int end) {
        final MemoryCacheManager tempMCM = mMemoryCache;
        if (null != tempMCM) {
            tempMCM.setVisibleRange(start, end, false);
        }
    }
    
        
    /**
     * Entry point for a new first visible index. The first call starts the dispatcher thread. The
     * quality table is then cleared so results of any quality are accepted again, the
     * corrupt-reset request from resetIndexTable is handed over once, and predownload is restarted
     * or trimmed according to isScrolling.
     */
    @Override
    public void startPrecacheAt(final int startIndex, final boolean isScrolling) {
        mStartIndex = startIndex;
        
        if (mPrecacheDispatcher == null) {
            // background thread priority
            mPrecacheDispatcher = new PrecacheDispatcher("MediaPrecacheDispatcher", 10);
            // start() must come before initHandler: getLooper returns null for a thread that has
            // not started, and blocks until the looper is ready once it has.
            mPrecacheDispatcher.start();
            mPrecacheDispatcher.initHandler();
        }
        
        final SparseIntArray temp = mQualityTable;
        if (null != temp) {
            temp.clear();
        }
        final PrecacheDispatcher tempPAST = mPrecacheDispatcher;
        if (tempPAST != null) {
            tempPAST.resetPrecacheRange(startIndex, mRedecodeCorruptMedia);
        }
        mRedecodeCorruptMedia = false;
          
        startPreDownloadAt(isScrolling);
    }
    /** Precaches again from the current start index, e.g. after items moved within the screen. */
    public void restartPrecache(final boolean isScrolling) {
        // Does nothing until startPrecacheAt has recorded a start index.
        if (mStartIndex >= 0) {
            startPrecacheAt(mStartIndex, isScrolling);
        }
    }

    /**
     * Stops scanning and predownload and cancels all downloads. Decode tasks already queued stay
     * in the worker pools.
     */
    public void stopPreCache() {
        if (mPrecacheDispatcher != null) {
            mPrecacheDispatcher.stopPrecache();
            mPrecacheDispatcher.stopPreDownload();
        }
        requestCancelAll();
    }
    

    /**
     * Example: during a touch scroll with mStartIndex 40, 12 items on screen and 100 items,
     * cancelInvisibleIndex receives 40 and 52. With only 8 items, num is capped to 8 and it
     * receives 40 and 48. Non-idle states other than touch scroll change nothing, and idle
     * restarts predownload from mStartIndex.
     */
    private void startPreDownloadAt( final boolean isScrolling) {
        if (isScrolling) {
            if (1 == mScrollState) { // touch scroll
                IImageDownloadManager downloadMgr = mImageDownloadMgr;
                if (null != downloadMgr) {
                    final CacheDataProvider<M> dataProvider = mDataProvider;
                    if (dataProvider != null) {
                        int num = dataProvider.getOnScreenItemSize();
                        final int count = dataProvider.getCount();
                        if (num > count) num = count;
                        downloadMgr.cancelInvisibleIndex(mStartIndex, mStartIndex + num);
                    }
                }
            }
        } else if (0 == mScrollState) { // idle
            final PrecacheDispatcher tempPAST = mPrecacheDispatcher;
            if (tempPAST != null) {  
                tempPAST.resetPreDownloadRange(mStartIndex);
            }
        }
    }
    
    /**
     * Returns null before the first addCacheSet or for an unregistered ID.
     */
    public static CacheSetInfo getCacheSetInfo(int cacheSetID) {
        if (CACHE_SETS == null) return null;
        CacheSetInfo info = CACHE_SETS.get(cacheSetID);
        return (info != null) ? info : null;
    }
    
    /**
     * Picks the string that identifies the decode source by decoder type: a file path for 0, a
     * content URI for 1 and 3, the thumbnail URL for 6, and for 2 a path only when the media is
     * DRM. Any other type, an exception, or a non-DRM type 2 gives null, which leaves the item
     * without a cache key.
     */
    protected String getSourceUri(M media) {
        if (media == null) return null;
        
        String uri = null;
        try {
            switch (media.getDecoderType()) {
                case 0:
                    uri = media.getDisplayImageFilePath();
                    break;
                case 1:
                    uri = media.getDisplayImageUri();
                    break;
                case 2:
                    if (media.isDrm()) {
                        uri = media.getDisplayImageFilePath();
                    }
                    break;
                case 3:
                    uri = media.getDisplayImageUri();
                    break;
                case 6:
                    uri = media.getThumbnailUrl();
                    break;
                default:
                    Log.w("CacheMgr", "[HTCAlbum][MediaCacheManager][getSourceUri] unknown source type: " + media.getDecoderType());
                    break;
            }
        } catch (Exception exp) {
            Log.d2("CacheMgr", "[getSourceUri] Invalid media");
        }
        return uri;
    }
    
    /**
     * Example: URI u becomes "PARALLEL" + u when the provider allows parallel decoding at that
     * index, and stays u otherwise or when the provider throws. Because of this, refresh and
     * examineMemory remove both forms of a key.
     */
    private String getCacheKey(int index, String media) {
        if (media == null) return null;
        
        String key = media;
        final CacheDataProvider<M> temp = mDataProvider;
        if(null != temp) {
            boolean parallel = false;
            try{
                parallel = temp.allowParallelDecodeAt(index);
            }catch(Exception e) {
                parallel = false;
                if (Constants.DEBUG) Log.w("CacheMgr", "[getCacheKey] NG", e);
            }
            if(parallel) {
                key = "PARALLEL" + key;
            }
        }
        return key;        
    }
    
    /**
     * Called after a task completes. Clearing the key lets the item be requested again and lets
     * doPrecacheMedias advance a level once the map is empty. The follow-up precache message, with
     * a budget of one decode, keeps the scan moving as tasks finish.
     */
    private void removeTask(int index, String cacheKey) {
        
        synchronized(mTaskQueue) {
            
            final HashMap<String, Integer> temp = mTaskQueue;
            if(null != temp){
                final Integer queueindex = temp.get(cacheKey);
                if(null != queueindex) {
                    temp.remove(cacheKey);
                }
            }
        }
            
        synchronized(mCacheTaskQueue) {
            
            final SparseArray<CacheBitmapRetriever> temp = mCacheTaskQueue;
            if(null != temp){
                temp.remove(index);
            }
        }
        
        requestPrecacheMedias(1);
    }

    @Override
    public ArrayList<Integer> getIndexMap(final String cachekey){
        ArrayList<Integer> ret = null;
        
        if(null != cachekey){
            final UriIndexer temp = mUiUriIndexer;
            if(null != temp){
                ret = temp.getIndexMap(cachekey);
            }
        }
        
        return ret;
    }
    
    /**
     * Drops the key from the memory cache and forgets the recorded quality of each index mapped to
     * it, so the next result for those indexes is accepted at any quality. Returns true only when
     * the UI indexer knows the key.
     */
    public boolean removeCache(String cachekey) {
        boolean result = false;
        final MemoryCacheManager temp = mMemoryCache;
        if (null != temp) {
            temp.remove(cachekey);
            final UriIndexer uriIndexer = mUiUriIndexer;
            if (null != uriIndexer) {
                ArrayList<Integer> indexList = uriIndexer.getIndexMap(cachekey);
                if(null != indexList) {
                    // remove quality table
                    for(Integer i : indexList){                
                        mQualityTable.delete(i.intValue());
                    }
                    result = true;
                }
            }
        }
        return result;
    }
    
    /**
     * UI-side lookup that does not start a decode. It first records key → index in the UI indexer,
     * so later results for this key reach this index. It then returns the best cached entry,
     * trying extra, then high, then low quality.
     */
    @Override
    public GalleryBitmapDrawable getBitmap(final int index) {
        GalleryBitmapDrawable bmpDrawable = null;
        
        final CacheDataProvider<M> cdp = mDataProvider;
        if (null == cdp) return null;
        
        M media = null;
        try {
            media = cdp.getMediaAt(index);
        } catch (Exception exp) {
            media = null;
            if (Constants.DEBUG) Log.w("CacheMgr", "[getBitmap] fail index=" + index, exp);
        }
        
        if (media == null) return null;
        final MemoryCacheManager tempMCM = mMemoryCache;
        if (null != tempMCM) {            
            String mediaUri = getSourceUri(media);
            String cacheKey = getCacheKey(index, mediaUri);
            final UriIndexer tempUI = mUiUriIndexer;
            if(null != tempUI && null != cacheKey) {
            	tempUI.put(cacheKey, index);
            }
            if(isEQEnabled()) {
                bmpDrawable = tempMCM.get(4, cacheKey);
            }            
            if (null == bmpDrawable && isHQEnabled()) {
                bmpDrawable = tempMCM.get(2, cacheKey);
            }
            if(null == bmpDrawable) {
                bmpDrawable = tempMCM.get(1, cacheKey);
            }
        }
        
        return bmpDrawable;
    }
    
    /**
     * Cache lookup limited by the cache set's quality. A quality 2 set accepts an extra- or
     * high-quality entry but not a low-quality one, so at level 2 an item with only an LQ bitmap
     * is still decoded. Returns null for null media or for cache set -1 or -2.
     */
    private GalleryBitmapDrawable getBitmap(M media, int cacheSetID, int index, boolean checkCorruptCache) {
        if(media == null || cacheSetID == -1 || cacheSetID == -2) return null;
        GalleryBitmapDrawable bmpDrawable = null;
        
        CacheSetInfo info = CACHE_SETS.get(cacheSetID);
        if(null == info) return null;
        
        int quality = info.mQuality;
        
        final MemoryCacheManager tempMCM = mMemoryCache;
        if (null != tempMCM) {
            final boolean isRealVideo = (true == media.isVideo()  &&  false == media.isZoe() && false == media.isCloud());
            String mediaUri = getSourceUri(media);            
            String cacheKey = getCacheKey(index, mediaUri);
            if(isEQEnabled()) {
                bmpDrawable = tempMCM.get(4, cacheKey);
            }
            if(null == bmpDrawable && isHQEnabled() && 2 >= quality) {
                bmpDrawable = tempMCM.get(2, cacheKey);
            }
            if(null == bmpDrawable && 1 >= quality) {
                bmpDrawable = tempMCM.get(1, cacheKey);
            }
            // With checkCorruptCache, a stored CORRUPT_BITMAP counts as a miss. This is how a
            // corrupt-reset pass and a forced refresh get such items decoded again.
            if (checkCorruptCache && null != bmpDrawable && bmpDrawable.isCorrupt()) {
                bmpDrawable = null;
            }
            if (isRealVideo && null != bmpDrawable && bmpDrawable.isCorrupt() ) {
                final PrecacheDispatcher temp = mPrecacheDispatcher;
                if (null != temp && temp.isInVisibleRange(index)) { 
                    // corrupt video cache is not used within the visible range
                    bmpDrawable = null; 
                }
            }
        }
        
        return bmpDrawable;
    }
    
    /**
     * Builds a CacheTask from the media and submits it. If reading any media property throws,
     * nothing is queued and false is returned. Real videos, meaning videos that are neither Zoe
     * nor cloud items, go to the video pool.
     */
    private boolean requestDecode(final int index, final M media, final CacheSetInfo info) {
        if(null == media) return false;
        
        String mediaUri = getSourceUri(media);
        String cacheKey = getCacheKey(index, mediaUri);
        CacheTask cache = null;

        try {
            long mediaFileSize = media.getSize();
            cache = new CacheTask(info.mFileCacheSetID,
                                media.getDecoderType(), 
                                mediaUri, 
                                media.getMimeType(), 
                                media.getSortBase(),
                                mediaFileSize,
                                index,
                                media.getDegreesRotated());
            cache.mIsVideo = media.isVideo();
            if (cache.mIsVideo) {
                cache.mOrientation = 0; // undefined orientation
            }
            cache.mIsZoe = media.isZoe();
            cache.mIsDrm = media.isDrm();
            // DRM URI media decode from the media's own URI rather than from the source string.
            if( true == media.isDrmUriMedia() )
                cache.mUri = media.getUri();
            
            cache.mIsCloud = media.isCloud();
            if (cache.mIsCloud) {
                cache.mThumbUri = media.getCacheThumbnailUri();
            }
            // A frame count of -1 means unknown, so the retriever is asked to find it.
            // onBitmapRetrieved copies the result back onto the media.
            if (info.mEnableUpdateGifPlayable && media.isGif()) {
                cache.mGifFrameCount = media.getGifFrameCount();
                if (cache.mGifFrameCount == -1) {
                    cache.mUpdateGifPlayable = true;
                }
            }
        } catch (Exception exp) {
            return false;
        }     
        cache.mFactor = mFactor;
        cache.mQuality = info.mQuality;
        cache.mCustomCacheSetID = info.mID;
        cache.mCacheKey = cacheKey;
        
        final boolean isRealVideo = (true == cache.mIsVideo  &&  false == cache.mIsZoe && false == cache.mIsCloud);
        
        // onNewRetriever records the task in mTaskQueue and mCacheTaskQueue, so the key counts as
        // queued from this point.
        final CacheBitmapRetriever task = onNewRetriever(cache, cacheKey, info.mQuality, isRealVideo);
        if (null == task) return false;

        boolean ret = submitTask(task, isRealVideo, null);
        if (!Constants.DEBUG) return ret;
        
        if (ret) {
            Log.d2("CacheMgr", "[requestDecode] submitTask index: ", index, ", quality: ", info.mQuality, ", cache set: ", info.mID, ", key: ", cacheKey);
        }
        return ret;
    }  
    
    
    /**
     * Starts a thumbnail download for a cloud item, unless that index is already downloading or
     * PPDownloadUtil finds and saves a usable cached URI. The quality is passed as the callback
     * flag, comes back as nCallbackFlag in onDownloadSuccess, and becomes the level of the
     * follow-up precache. Returns true only when the download manager accepts a download.
     */
    private boolean requestDownload(final int nIndex, final int quality, final M media) {
        boolean ret = false;
        
        final IImageDownloadManager downloadMgr = mImageDownloadMgr;
        if (null == downloadMgr || null == media || false == media.isCloud()) {
            return false;
        }
        
        if (downloadMgr.isDownloading(nIndex)) {
            return false;
        }
        
        String url = null;
        if (PPDownloadUtil.getAndSaveAvailableCacheUri(mImageDownloadMgr, nIndex, media) == null) {
            //Download thumbnail
            url = media.getThumbnailUrl();
            if (null == url || 0 == url.length()) {
                Log.w2("CacheMgr", "[requestDownload]: invalid thumb url: ", nIndex);
            } else {
                ret = downloadMgr.download(nIndex, url, media.getThumbnailUri(), quality, null);
            }
        }
               
        return ret;
    }
    
    private void requestCancelAll(){
        final IImageDownloadManager downloadMgr = mImageDownloadMgr;
        if (null != downloadMgr) {
            downloadMgr.cancelAll();
        }
    }
    
    
    /**
     * Picks the retriever for the task's source type: for 0, video or image by isVideo; for 1,
     * image; for 2, DRM only; for 3, DRM video or no-cache; for 6, image from a downloaded
     * thumbnail, when a download manager and a thumbnail URI exist. When nothing fits, it returns
     * null before registering anything. Otherwise the key and index are recorded as queued, and
     * the content and bitmap getters are attached.
     */
    protected CacheBitmapRetriever onNewRetriever(CacheTask cache, String cacheKey, int quality, boolean isVideo) {  
        
        if(null == cache || null == cacheKey) return null;
        
        CacheBitmapRetriever task = null;
        switch (cache.mSourceType) {
            case 0: {
                    if (isVideo) {
                        task = new VideoBitmapRetriever(mContext, cache);
                    } else {
                        task = new ImageBitmapRetriever(mContext, cache);
                    }
                }
                break;
            case 1:
                task = new ImageBitmapRetriever(mContext, cache);
                break;
            case 2:
                if (cache.mIsDrm) {
                    task = new DrmBitmapRetriever(mContext, cache);
                }
                break;
            case 3:
                if (cache.mIsDrm && cache.mIsVideo) {
                    task = new DrmVideoBitmapRetriever(mContext, cache);
                } else {
                    task = new NoCacheBitmapRetriever(mContext, cache);
                }
                break;
            case 6:
                IImageDownloadManager downloadMgr = mImageDownloadMgr;
                if (null != downloadMgr && null != cache.mThumbUri) {
                    task = new ImageBitmapRetriever(mContext, cache);
                }
                break;
            default:
                break;
        }
        
        if (task == null) return null;
        
        
        synchronized (mTaskQueue) {
            
            final HashMap<String, Integer> temp = mTaskQueue;
            if (null != temp) {
                // The position is the index the task was built for; a key already present is
                // overwritten with this index.
                temp.put(cacheKey, cache.mPosition);
            }
        }
        
        synchronized (mCacheTaskQueue) {
            
            task.setCacheKey(cacheKey);
            final SparseArray<CacheBitmapRetriever> temp = mCacheTaskQueue;
            if (null != temp) {
                temp.put(cache.mPosition, task);
            } 
        }      
                
        task.setMediaContentGetter(mMediaContentGetter);
        task.setBitmapGetter(mBitmapGetter);
        
        return task; 
    }
    
    
         
    protected void requestPrecacheMedias(int count) {
        final PrecacheDispatcher tempPAST = mPrecacheDispatcher;
        if (tempPAST != null) {
            tempPAST.precacheMedias(count);
        }
    }
    
    protected void requestPrecacheTargetMedia(final int index, final int quality) {
        final PrecacheDispatcher temp = mPrecacheDispatcher;
        if(temp != null) {
            temp.precacheTargetMedia(index, quality);
        }
    }
    
    /**
     * Returns false only when the task is null or the pool is gone after release. The extras
     * travel with the task and come back to onBitmapRetrieved through onTaskDone.
     */
    protected boolean submitTask(CacheBitmapRetriever task, boolean isVideo, Bundle extras) {
        boolean ret = false;
        
        TaskPool pool = null;
        if(isVideo) {
            pool = mVideoTaskPool;
        } else {
            pool = mImageTaskPool;  // treat all non videos as image.
        }
        
        if (null != task && null != pool) {
            task.setExtras(extras);
            pool.submitTask(task, mCacheListener);
            ret = true;
        }
        return ret;
    }
        
    /**
     * Rebuilds the UI key → index map for the on-screen window after the data set changes.
     * Example: mStartIndex 30 with 12 items on screen scans 30–41, skipping indexes with no media
     * or whose lookup throws. The new indexer replaces the old one in a single assignment, so
     * readers see one complete map or the other.
     */
    @Override
    public void resetIndexTable(){
        Log.d("CacheMgr", "[resetIndexTable]");
        final CacheDataProvider<M> cdp = mDataProvider;
        if (null == cdp) return;
            
        int screenSize = 0;
        try {
            screenSize = cdp.getOnScreenItemSize();
        } catch (Exception exp) {
            screenSize = 0;
            if (Constants.DEBUG) Log.w("CacheMgr", "[resetIndexTable] fail to getOnScreenItemSize", exp);
        }
        
        if (screenSize == 0) return;
        
        // Makes the next startPrecacheAt decode again the items stored as corrupt.
        mRedecodeCorruptMedia = true;
        final UriIndexer uriIndexer = new UriIndexer();
        final int start = mStartIndex;
        final int end = start + screenSize;
        HashMap<String, Integer> updateCouldItem = new HashMap<String, Integer>(screenSize);
        
        for(int i = start; i < end; i++) {  
            M media = null;
            try {
                media = cdp.getMediaAt(i);
            } catch (Exception exp) {
                media = null;
                if (Constants.DEBUG) Log.w("CacheMgr", "[resetIndexTable] fail getMediaAt index=" + i, exp);
            }

            if (media != null) {
                String cachaURI = getSourceUri(media);
                String key = getCacheKey(i, cachaURI);
                uriIndexer.put(key, i);
                
                // build cloud update map
                if (media.isCloud()) {
                    String url = media.getThumbnailUrl();
                    // Maps each visible cloud thumbnail URL to its index; when two items share a
                    // URL, the later index is kept. The map goes to cancelInvisibleUrl below.
                    updateCouldItem.put(url,i);
                }
            }
        }
                
        mUiUriIndexer = uriIndexer;
        
        final SparseIntArray qualityTable = mQualityTable;
        if (qualityTable != null) {
            qualityTable.clear();
        }
        
        // Both requests run later on the precache thread. examineMemory drops keys found in the LQ
        // pool that fall outside the precache range, and the precache indexer is rebuilt for the
        // current range.
        final PrecacheDispatcher tempPAST = mPrecacheDispatcher;
        if(null != tempPAST) {
            //Notify memory cache to purge
            tempPAST.requestExamineMemory();
            tempPAST.requestIndexTableReset();
        }
        
        final IImageDownloadManager downloadMgr = mImageDownloadMgr;
        if (null != downloadMgr) {
            downloadMgr.cancelInvisibleUrl(updateCouldItem);
        }
    }
    
    /**
     * The mIsPaused check lets this run once per pause. It pins the memory cache's visible range
     * to the on-screen window, stops scanning, decoding and downloads, and schedules shrink
     * message 10003 for 500 ms later, replacing one already pending. Example: start 90, 12 on
     * screen and 95 items give the range 90–94.
     */
    @Override
    public void pause() {  
        Log.w("CacheMgr", "pause");
        if (false == mIsPaused) {
            mIsPaused = true;
            int onScreenItemCount = 0;
            int count = 0;
            try {
                if(mDataProvider != null){
                    onScreenItemCount = mDataProvider.getOnScreenItemSize();
                    count = mDataProvider.getCount();
                }
            } catch (Exception exp) {
                onScreenItemCount = count = 0;
                if (Constants.DEBUG) Log.w("CacheMgr", "[pause] count = 0", exp);
            }
            
            // Nothing is pinned before the first startPrecacheAt or when the data set is empty.
            if (-1 != mStartIndex && count > 0) {                
                int visibleStartIndex = mStartIndex;
                int visibleEndIndex = visibleStartIndex + onScreenItemCount - 1;                
                if(visibleEndIndex >= count) {
                    // avoid index out of bounds
                    visibleEndIndex = count - 1;
                }
                if (Constants.DEBUG) Log.d2("CacheMgr", "pause ", visibleStartIndex, "-", visibleEndIndex);
                setVisibleRange(visibleStartIndex, visibleEndIndex);
            }
                                    
            pauseDecode();
            pauseDownload();
            
            if(null != mHandler) {
                mHandler.removeMessages(10003);
                mHandler.sendEmptyMessageDelayed(10003, 500L);
            }
        }
    }
    
    /**
     * The pools stop and drop their waiting tasks. The keys of those tasks stay in mTaskQueue
     * until resumeDecode clears both queues.
     */
    private void pauseDecode() {
        if (mPrecacheDispatcher != null) {
            mPrecacheDispatcher.stopPrecache();
        }
        
        if (mImageTaskPool != null) {
            mImageTaskPool.pause();
            mImageTaskPool.clearWaitingTasks();
        }
        
        if (mVideoTaskPool != null) {
            mVideoTaskPool.pause();
            mVideoTaskPool.clearWaitingTasks();
        }
    }

    private void pauseDownload() {
        if (mPrecacheDispatcher != null) { 
            mPrecacheDispatcher.stopPreDownload();
        }
        requestCancelAll();
    }

    /**
     * Acts only after pause. It cancels the pending shrink, resumes the pools, clears the task
     * bookkeeping and restarts precaching from the last visible start with corrupt entries decoded
     * again, then restarts predownload.
     */
    @Override
    public void resume() {
        Log.w("CacheMgr", "resume");
        if (mIsPaused) {
            mIsPaused = false;
            
            if(null != mHandler) {
                mHandler.removeMessages(10003);
            }
            
            resumeDecode();
            resumeDownload();
        }
    }
    
    private void resumeDecode() {
        if (null != mImageTaskPool) {
            mImageTaskPool.resume();
        }
        
        if (null != mVideoTaskPool) {
            mVideoTaskPool.resume();
        }
                
        // The queues are cleared after the pools resume and before precaching restarts, so keys of
        // tasks dropped during pause do not make precacheMediaAt treat those items as still
        // queued.
        if (null != mTaskQueue) {            
            synchronized (mTaskQueue) {
                mTaskQueue.clear();
            }
        } 
        
        if (null != mCacheTaskQueue) {            
            synchronized (mCacheTaskQueue) {
                mCacheTaskQueue.clear();
            }
        } 
        
        final PrecacheDispatcher tempPAST = mPrecacheDispatcher;
        if (tempPAST != null) {
            tempPAST.resumePrecache();
        }
    }    
    
    private void resumeDownload() {  
        final PrecacheDispatcher tempPAST = mPrecacheDispatcher;
        if (tempPAST != null) {
            tempPAST.resumePreDownload();
        }
    }

    
    /**
     * Refreshes each index that the UI indexer maps to the key; an unknown key does nothing.
     */
    @Override
    public void refresh(String key, boolean forceDecode) { 
        
        final UriIndexer indexer = mUiUriIndexer;
        if (null == indexer) return;
        
        ArrayList<Integer> indexList = indexer.getIndexMap(key);
        
        if(indexList != null){   
            for(Integer i : indexList){
                refresh(i.intValue(), forceDecode);
            }
        }       
    }

    
    /**
     * Refreshes one index using its level-1 cache set. Without forceDecode, a cached entry is
     * reused unless it is missing or corrupt, and a done message carrying its quality is posted so
     * the listener receives it again. Otherwise the plain and PARALLEL keys are dropped from each
     * enabled pool, the recorded quality is forgotten, and a decode is requested if no entry
     * remains.
     */
    @Override
    public void refresh(final int index, boolean forceDecode) { 
        
        final CacheDataProvider<M> cdp = mDataProvider;
        if (null == cdp) return;
        
        M media = null;
        try {
            media = cdp.getMediaAt(index);
        } catch (Exception exp) {
            media = null;
            if (Constants.DEBUG) Log.w("CacheMgr", "[refresh] fail getMediaAt index=" + index, exp);
        }
        
        if (null == media) return;
        
        int cacheSetID = -1;
        try {
            cacheSetID = cdp.getCacheSetID(index, 1);
        } catch (Exception exp) {
            cacheSetID = -2;
            if (Constants.DEBUG) Log.d2("CacheMgr", "[refresh]invalidate cacheset id=" + index, exp);
        }     
        // -2 means the provider threw. A -1 passes this check but finds no cache set below, so the
        // cached entries are dropped and no decode is requested.
        if (-2 == cacheSetID) return;
        
        int quality = 1;
        GalleryBitmapDrawable bmpDrawable = null;
        
        final MemoryCacheManager tempMCM = mMemoryCache;
        if(null == tempMCM) return;
        
        String mediaUri = getSourceUri(media);
        String paralleluri = "PARALLEL" + mediaUri;
        if (!forceDecode) {
            bmpDrawable = getBitmap(media, cacheSetID, index, false);
            forceDecode = (null == bmpDrawable || bmpDrawable.isCorrupt());
            quality = (null == bmpDrawable ? 1 : bmpDrawable.getQuality());
        }
        if (forceDecode) {  
            if(isEQEnabled()) {
                tempMCM.remove(4, mediaUri);
                tempMCM.remove(4, paralleluri);
            }
            if(isHQEnabled()) {
                tempMCM.remove(2, mediaUri);
                tempMCM.remove(2, paralleluri);
            }
            tempMCM.remove(1, mediaUri);
            tempMCM.remove(1, paralleluri);
            
            final SparseIntArray qualityTable = mQualityTable;
            if (qualityTable != null) {
                qualityTable.delete(index);
            }
            
            bmpDrawable = getBitmap(media, cacheSetID, index, true);
            if(bmpDrawable == null && mediaUri != null){
                CacheSetInfo info = CACHE_SETS.get(cacheSetID);
                if(null != info) {
                    requestDecode(index, media, info);
                }
            }
        } 
        
        //Only update UI when no new task was created
        if (!forceDecode) {
            final Message msg = Message.obtain();
            msg.what = 10000;
            msg.arg1 = index;
            // The entry's own quality lets onMessage read the same pool. Example: an HQ entry
            // gives arg2 = 2, so onMessage reads pool 2.
            msg.arg2 = quality;
            msg.obj = getCacheKey(index, mediaUri);
            sendMessage(msg);
        }
    }
    
    
    /**
     * Called when a pool drops an index's entry. If another pool still holds one, the listener
     * gets that drawable with its own quality; for example, when HQ is evicted while LQ remains,
     * the LQ entry is sent. onBitmapReleased is sent only when nothing is left.
     */
    private void releaseBitmap(int index, int quality) {
        final IBitmapRetrieverListener listener = mBitmapListener;
        Log.d2("CacheMgr", "Release ", index, ",", quality);
        if(null != listener) {
            final GalleryBitmapDrawable bmpDrawable = getBitmap(index);
            if (null != bmpDrawable) {
                listener.onBitmapUpdate(index, bmpDrawable, bmpDrawable.getSourceWidth(), bmpDrawable.getSourceHeight(), bmpDrawable.getQuality());
            } else {
                listener.onBitmapReleased(index, quality);
            }
        }
    }

    
    /**
     * Tears down in this order: the cache manager, the references, the dispatcher (whose release
     * message frees the memory cache on the dispatcher thread), the task bookkeeping, the pending
     * Handler messages, the worker pools, the indexer, the drawable manager and the download
     * manager. Each field is nulled before its release, so code that copies it into a local sees
     * null rather than a released object.
     */
    @Override
    public void release() {
        Log.d("CacheMgr", "[release]");
        
        CacheClientMgr.GetMgr().deInitCacheMgr(mContext);
        mContext = null;
        mBitmapListener = null;
        mDataProvider = null;
        
        PrecacheDispatcher tempPAST = mPrecacheDispatcher;
        mPrecacheDispatcher = null;
        if(null != tempPAST) {
            tempPAST.release();
        }
        
        synchronized (mTaskQueue) {            
            mTaskQueue.clear();
        }
        synchronized (mCacheTaskQueue) {
            mCacheTaskQueue.clear();
        }
        
        final Handler temp = mHandler;
        if(null != temp) {
            temp.removeMessages(10003);
            temp.removeMessages(10000);
            temp.removeMessages(10001);
            temp.removeMessages(10002);
            temp.removeMessages(10004);
        }
        mHandler = null;
        
        TaskPool pool = mImageTaskPool;
        mImageTaskPool = null;
        if(null != pool) {
            pool.release();
        }
        pool = mVideoTaskPool;
        mVideoTaskPool = null;
        if(null != pool) {
            pool.release();
        }
        
        UriIndexer temp2 = mUiUriIndexer;
        mUiUriIndexer = null;
        if(null != temp2) {
            temp2.clear();
        }
        
        GalleryBitmapDrawableManager temp3 = mBitmapDrawableManager;
        mBitmapDrawableManager = null;
        if(null != temp3) {
            temp3.release();
        }

        if (null != mImageDownloadMgr) {
        	mImageDownloadMgr.release();
        	mImageDownloadMgr = null;
        }
    }
    
    /**
     * A completed task reaches onTaskDone and then onPostTaskDone. The processing flag spans both
     * calls. Afterwards the bookkeeping is removed, onCacheSaved runs, and the drawable is handed
     * back for reuse when onBitmapRetrieved marked it reusable.
     */
    private class CacheTaskListener implements TaskListener<CacheTask> {
        @Override
        public void onTaskDone(Task<CacheTask> task) {
            CacheTask cache = task.get();
            if (null != cache) {
                GalleryBitmapDrawable bmpDrawable = cache.mBitmapDrawable;
                if (null != bmpDrawable) {
                    // set flag that indicates the recycler is processing the bitmap
                    bmpDrawable.setProcessing(true);
                }
                onBitmapRetrieved(cache, task.getResult(), task.getExtras());
            }
        }
        
        @Override
        public void onPostTaskDone(Task<CacheTask> task) {  
            CacheTask cache = task.get();
            if (null != cache) {
                // The bookkeeping is removed first, so the precache message this triggers can
                // queue the same key again.
                removeTask(cache.mPosition, cache.mCacheKey);
            
                onCacheSaved(cache, task.getResult());

                GalleryBitmapDrawable bmpDrawable = cache.mBitmapDrawable;
                if (null != bmpDrawable) {
                    // reset flag to allow recycle bitmap
                    bmpDrawable.setProcessing(false);
                    cache.mBitmapDrawable = null;
                    if (true == cache.mBitmapCanReuse) {
                        bmpDrawable.reuse();
                    }
                }
            
            }
            task.release();
        }
    }
    
    /**
     * Result codes as handled here: 1 is ignored, 0 is success, 3 is a missing cloud thumbnail,
     * and anything else is a failure. Code 2 is rewritten first. A DRM item without success state
     * becomes 0; otherwise the bitmap is marked reusable, a cloud item whose cached thumbnail is
     * gone becomes 3, and any other item stays 2 and ends as a failure.
     */
    protected void onBitmapRetrieved(CacheTask cache, int result, Bundle extras) {  
        if (1 == result) return;
    
        int quality = cache.mQuality;
        int index = cache.mPosition;
        String cacheKey = cache.mCacheKey;
        M media = null;
        final CacheDataProvider<M> temp = mDataProvider;
        if (null != temp) {
            media = temp.getMediaAt(index);
            if (media != null && cache.mUpdateGifPlayable) {
                media.setGifFrameCount(cache.mGifFrameCount);
            }
        }
        
        
        if (2 == result) {
            if ((cache.mIsDrm && !cache.mIsDrmStateSuccess)) {
                // drm file without success state is not saved
                result = 0;
            } else {
                cache.mBitmapCanReuse = true;
                if (cache.mIsCloud && null != mImageDownloadMgr && null != cache.mThumbUri) {
                    if (!mImageDownloadMgr.checkCacheExists(index, cache.mThumbUri)) {
                        result = 3;
                        //clean cache path
                        if (null != media) {
                            media.setCacheThumbnailUri(null);
                        }
                    }
                }
            }
        }
        
        // Results outside the precache range are neither cached nor reported, and their bitmap
        // goes straight back for reuse.
        final PrecacheDispatcher tempPAST = mPrecacheDispatcher; 
        if (tempPAST != null && !tempPAST.isInPrecacheRange(index)) {
            // out of precache range, the bitmap can be reused
            cache.mBitmapCanReuse = true;
        } else {
            final Message msg = Message.obtain();
            msg.what = (0 == result) ? 10000 : 10001;
            msg.arg1 = index;
            msg.arg2 = quality;
            msg.obj = cacheKey;  // use cacheKey instead of CacheTask            
            Log.d2("CacheMgr", "Retrieved", " ", index, ",", quality, ",", cache.mCustomCacheSetID, " bmp=", (cache.mCacheBmp != null ? cache.mCacheBmp.hashCode() : "null"), " ef=", (cache.mLoadFromExif ? 1 : 0), " r=",result);
            
            final MemoryCacheManager tempMCM = mMemoryCache;
            if (null != tempMCM) {
                if (0 == result)   {   
                    final GalleryBitmapDrawable bitmapDrawable = cache.mBitmapDrawable;
                    if (null == bitmapDrawable) {
                        Log.w("CacheMgr", "[onBitmapRetrieved] bitmapDrawable is null");
                        return;
                    }

                    final GalleryBitmapDrawableManager tempBDM = mBitmapDrawableManager;
                    if (null == tempBDM) {
                        cache.mBitmapCanReuse = true;
                        return;
                    }
                    
                    // Every flag is set explicitly here, since the drawable may be a reused one.
                    bitmapDrawable.setQuality(quality);
                    bitmapDrawable.setSourceDimention(cache.mSourceWidth, cache.mSourceHeight);
                    bitmapDrawable.setCorrupt(false);
                    bitmapDrawable.setTokenExpired(false);
                    bitmapDrawable.setDrm(cache.mIsDrm);
                    bitmapDrawable.setDrmStateSuccess(cache.mIsDrmStateSuccess);                    
                    if (cache.mGifFrameCount > 1) {
                        bitmapDrawable.setGifPlayable(true);
                    }
                    bitmapDrawable.setAvailable(true);
                    
                    // When the push fails, returning here also skips the done message, so the
                    // listener is never told about a bitmap that no pool holds.
                    if (!tempBDM.pushMemoryPool(bitmapDrawable, quality, cacheKey, true)) {
                        // no one holds the bitmap drawable, recycle it.
                        cache.mBitmapCanReuse = true;
                        return;
                    }
                    
                    // Quality sharing applies when both the LQ and HQ pools exist and the set
                    // allows upgrades. Example: a quality 1 decode of key K is relabelled quality
                    // 2 and also pushed into pool 2, so a later quality 2 lookup for K finds it
                    // there and skips the decode. An HQ result is likewise copied into pool 1.
                    // Results loaded from EXIF are not shared this way.
                    if (cache.mLoadFromExif)   {         
                        // no-op                           
                    } else if (isHQEnabled() && isLQEnabled()) {
                        if( 1 == quality )
                        {
                            CacheSetInfo info = CACHE_SETS.get(cache.mCustomCacheSetID);
                            if(null != info && info.mEnableQualityUpgrade){
                                // upgrade from LQ to HQ                                
                                bitmapDrawable.setQuality(2);
                                tempBDM.pushMemoryPool(bitmapDrawable, 2, cacheKey, false);
                            }
                        }
                        else if( 2 <= quality )
                        {
                            CacheSetInfo info = CACHE_SETS.get(cache.mCustomCacheSetID);
                            if(null != info && info.mEnableQualityUpgrade){
                                tempBDM.pushMemoryPool(bitmapDrawable, 1, cacheKey, false);  
                            }
                        }
                    }             
                    
                } else if (3 == result) { 
                    if (Constants.DEBUG) {
                        Log.d2("CacheMgr", "[onBitmapRetrieved] cloud cache not found index: ", index, ", uri: ", cache.mThumbUri);
                    }

                    // Asks the dispatcher to download the thumbnail again at this level. No
                    // message is posted, so the listener keeps its current image.
                    if (tempPAST != null && media != null) {
                        tempPAST.retryPreDownloadTask(index, quality);
                    }
                    return;
                } else {    
                    // A visible real video is retried up to three times with a 2 s delay before it
                    // is marked corrupt, and nothing is posted while a retry is pending.
                    if (cache.mIsVideo && !cache.mIsZoe && !cache.mIsCloud && tempPAST != null) {
                        if (tempPAST.retryTask(cache)) {
                            return;
                        }
                    }
                    
                    // put corrupt bitmap for task error case.
                    tempMCM.put(1, cacheKey, CORRUPT_BITMAP);
                    if(isHQEnabled()) {
                        tempMCM.put(2, cacheKey, CORRUPT_BITMAP);
                    }
                    if(isEQEnabled()) {
                        tempMCM.put(4, cacheKey, CORRUPT_BITMAP);
                    }
                }
                
                sendMessage(msg);
            }
        }
    }

    
    /**
     * Hook for subclasses, called after the task's bookkeeping is removed; it does nothing here.
     */
    protected void onCacheSaved(CacheTask task, int retureCode) {
        return;
    }
 
	// Download
	private IImageDownloadCallback mImageDownloadCallback = new IImageDownloadCallback() {
		// Ignored while paused, or when the index now holds media with a different thumbnail URL.
		// Otherwise it records the downloaded file on the media and asks the dispatcher to
		// precache that index at the level carried in nCallbackFlag.
		@Override
		public void onDownloadSuccess (int nIndex, String url, int nCallbackFlag, Uri uriCache, Bundle extras) {
			if ( mIsPaused) { return; }
			
			CacheDataProvider<M> tempDP = mDataProvider;
			if (null == tempDP) { return; }
			
			M media = tempDP.getMediaAt(nIndex);
			if (null == media) { return; }
			
			String urlThumb = media.getThumbnailUrl();
			if (null == url || !((url == urlThumb) || url.equals(urlThumb))) {  
			    return;
			}
           
	        media.setCacheThumbnailUri(uriCache);

            requestPrecacheTargetMedia(nIndex, nCallbackFlag);
		}

		// Reacts only to an expired token, and only when catching is enabled and the manager is
		// not paused. For decoder type 6, getSourceUri returns the thumbnail URL, which was just
		// checked equal to url, so getCacheKey(nIndex, url) gives the same key the UI indexer
		// maps.
		@Override
		public void onDownloadError (int nIndex, String url, int downloadType, Bundle extras) {
			if ( !mIsPaused && mCatchAccessTokenExpiredError && PPDownloadUtil.isTokenExpired( extras) ) {
				CacheDataProvider<M> tempDP = mDataProvider;
				if (null == tempDP) { return; }
				
				M media = tempDP.getMediaAt(nIndex);
				if(null == media) { return; }		
				
				String urlThumb = media.getThumbnailUrl();
				if(null == url || !((url == urlThumb) || url.equals(urlThumb))){
				    return;
				}
				
				String uri = getCacheKey( nIndex, url);
				if( null != uri ) {
					Message msg = Message.obtain();
					msg.what = 10004; // token expired
					msg.arg1 = nIndex;
					msg.arg2 = downloadType;
					msg.obj = uri;
					sendMessage(msg);
				}
			}
		}
	};

	/**
	 * Takes a recycled bitmap from the reuse pool for cacheSetID first; otherwise it allocates
	 * ARGB_8888 for a depth of 32 and RGB_565 for any other depth. An out-of-memory error is
	 * logged and null is returned. The listener attached at the end lets the drawable push itself
	 * back into the reuse pool later.
	 */
	private IBitmapGetter mBitmapGetter = new IBitmapGetter() {
        @Override
        public GalleryBitmapDrawable getBitmap(int cacheSetID, int width, int height, int colorDepth) {
            GalleryBitmapDrawable bmpDrawable = null;
            
            final GalleryBitmapDrawableManager temp = mBitmapDrawableManager;
            if(null != temp) {
                bmpDrawable = temp.getReuseBitmap(cacheSetID);
            }
            
            if (null == bmpDrawable) {
                try {
                    Bitmap.Config config = (colorDepth == 32 ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                    Bitmap bm = Bitmap.createBitmap(width, height, config);
                    bmpDrawable = new GalleryBitmapDrawable(bm);
                } catch (OutOfMemoryError err) {
                    bmpDrawable = null;
                    final String msg = err.getMessage();
                    Log.w("CacheMgr", "[getBitmap] OutOfMemoryError:" + msg);
                } catch (Exception exp) { 
                    bmpDrawable = null;
                    final String msg = exp.getMessage();
                    Log.w("CacheMgr", "[getBitmap] error:" + msg);
                }
            }
            
            if (null != bmpDrawable) {
                bmpDrawable.setBitmapDrawableManagerListener(mBitmapDrawableManagerListener, cacheSetID);
            }    
            
            return bmpDrawable;
        }
    
    };
    
    /**
     * getFilePath answers only for source type 6, with the downloaded file from the download
     * manager. getParcelFileDescriptor returns the media's own descriptor for type 1 and opens
     * mFilePath read-only through the content resolver for type 3, except for DRM video. Failures
     * give null.
     */
    private IMediaContentGetter mMediaContentGetter = new IMediaContentGetter() {

        @Override
        public String getFilePath(CacheTask task) {
            String path = null;
            if(null == task) {
                path = null;
            } else if (6 == task.mSourceType) {
                IImageDownloadManager downloadMgr = mImageDownloadMgr;
                if (null != downloadMgr) {
                    path = downloadMgr.getFilePath(task.mPosition, task.mThumbUri);
                }
            } else {
                Log.w2("CacheMgr", "[getFilePath] unknow source... index: ", task.mPosition, ", type: ", task.mSourceType);
            }
            return path;
        };
        
        @Override
        public ParcelFileDescriptor getParcelFileDescriptor(CacheTask task) {
            ParcelFileDescriptor fd = null;
            final Context context = mContext;
            if(null != context && null != task) {
                switch(task.mSourceType) {
                    case 1:
                        do {
                            final CacheDataProvider<M> temp = mDataProvider;
                            if(null != temp){
                                M media = temp.getMediaAt(task.mPosition);
                                if(null != media){
                                    fd = media.getDisplayImageParcelFileDescriptor();
                                }
                            }
                        } while(false);
                        break;
                    case 3:
                        if(task.mIsDrm && task.mIsVideo) {
                            // we don't want fileDescriptor for DRM video.
                            break;
                        }
                        do {
                            try {
                                fd = context.getContentResolver().openFileDescriptor(Uri.parse(task.mFilePath), "r");
                            } catch (Exception exp) {
                                fd = null;
                                if (Constants.DEBUG) Log.d2("CacheMgr", "[getParcelFileDescriptor]i=", task.mPosition, " q=", task.mQuality, " error:" + exp.getMessage());
                            }
                        } while(false);
                        break;
                    default:
                        Log.w2("CacheMgr", "[getParcelFileDescriptor] unknow source... index: ", task.mPosition, ", type: ", task.mSourceType);
                        break;
                }
            }
            
            return fd;
        }
    };

    /**
     * Returns -1 for a null or recycled drawable or after release; otherwise it returns the
     * drawable manager's result.
     */
    private GalleryBitmapDrawable.IBitmapDrawableManagerListener mBitmapDrawableManagerListener 
        = new GalleryBitmapDrawable.IBitmapDrawableManagerListener() {
        
        @Override
        public int pushReusePool(GalleryBitmapDrawable bmpDrawable, int poolID) {
            int ret = -1;
            if (null != bmpDrawable && !bmpDrawable.isRecycled()) {
                do {
                    final GalleryBitmapDrawableManager temp = mBitmapDrawableManager;
                    if(null == temp) break;
                    ret = temp.pushReusePool(bmpDrawable, poolID);
                } while(false);
            }  
            return ret;
        }
    };

    /**
     * Counts retries per cache key. Example: retry returns true while the count goes to 1, 2 and
     * 3; the fourth call computes 4, returns false and leaves the stored count at 3. stopPrecache
     * clears the counters, so counts start again with each new precache range.
     */
    public class RetryHelper {

        private HashMap<String, Integer> mRetryCounter = null;
        private Object mLocker = new Object();
        
        public RetryHelper() {
            mRetryCounter = new HashMap<String, Integer>();
        }
        
        public int getRetryCount(String key) {
            Integer count = null;
            synchronized (mLocker) {
                if(null != mRetryCounter) {
                    count = mRetryCounter.get(key);
                }
            }
            return (count != null ? count.intValue() : 0);
        }
        
        public boolean retry(String key) {
            int count = getRetryCount(key);
            count++;
            if (count > 3) {
                return false;
            }
            
            synchronized (mLocker) {
                if(null != mRetryCounter) {
                    mRetryCounter.put(key, count);
                }
            }
            return true;
        }
        
        public void clear() {
            synchronized (mLocker) {
                if(null != mRetryCounter) {
                    mRetryCounter.clear();
                }
            }
        }
        
        public void release() {
            synchronized (mLocker) {
                if(null != mRetryCounter) {
                    mRetryCounter.clear();
                }
                mRetryCounter = null;
            }
        }
    }
    
    /**
     * Background HandlerThread that owns the ranges, the scan cursor and the precache indexer. Its
     * posting methods only enqueue messages or set break flags, so the UI and worker threads can
     * call them, while the scanning itself runs in onMessage on this thread.
     */
    private class PrecacheDispatcher extends HandlerThread {
        
        private UriIndexer mPreCacheUriIndexer = null;
        DecodeRanger mDecodeRanger = null;
        Handler mThreadHandler = null;
        /**
         * Scan state kept between messages: the next index to try, the current decode level, and
         * the scan direction (true after the start index moved down). The fields below add break
         * flags for scanning and predownload, the released flag, and whether cached corrupt
         * entries are ignored in this pass.
         */
        int mNextPrecacheIndex = -1;
        int mNextDecodeLevel = 1;
        boolean mTrimMediaFromEnd = false;
        boolean mBreakPrecache = false;
        boolean mBreakPreDownload = false;
        boolean mReleased = false;
        boolean mResetCorruptMedia = false;
        private SparseBooleanArray mDownloadedIndexMap = null;
        /**
         * Reused buffer holding up to 200 task indexes to cancel.
         */
        private int[] mRemovalKeys = null;
        private RetryHelper mRetryHelper = null;
        private static final int MAX_ERROR_RETRY_DELAY = 2000;
        
        /**
         * Results of precacheMediaAt. Only REQUEST_DECODE counts against a message's decode
         * budget.
         */
        private final int PRECACHE_RESULT_FAIL = 1000;
        private final int PRECACHE_RESULT_REQUEST_DECODE = 1001;
        private final int PRECACHE_RESULT_HAS_BITMAP = 1002;

        public PrecacheDispatcher(String threadName, int prio) {
            super(threadName, prio);
            mDecodeRanger = new DecodeRanger();
            mRetryHelper = new RetryHelper();
            mPreCacheUriIndexer = new UriIndexer();
        }
        
        public boolean isInPrecacheRange(int index) {
            return index >= mDecodeRanger.mPrecacheStartIndex && index <= mDecodeRanger.mPrecacheEndIndex;
        }
        
        public boolean isInVisibleRange(int index) {
            return index >= mDecodeRanger.mVisibleStartIndex && index <= mDecodeRanger.mVisibleEndIndex;
        }
        
        /**
         * Reads the precache indexer for whichever thread asks; an exception there is logged and
         * treated as out of range.
         */
        public boolean isInRange(String key, int startIndex, int endIndex){
            boolean ret = false;
            
            final UriIndexer temp = mPreCacheUriIndexer;
            if(null != temp){
                try{
                    ret = temp.isInRange(key, startIndex, endIndex);
                }catch(Exception ex){
                    Log.w("CacheMgr", "[isInRange] " + ex);
                }
                
            }
            
            return ret;
        }


        /**
         * Recomputes the visible and precache ranges around start for one decode level. It needs
         * the data provider, the memory cache and that level's pool, plus a non-zero page size,
         * count and scan page size; if any of these is missing, the ranges stay as they were.
         */
        private void resetDecodeRange(DecodeRanger ranger, int start, int quality) {
            if (null == ranger) return;
            
            final CacheDataProvider<M> dataProvider = mDataProvider;
            if(null == dataProvider) return;
            
            final MemoryCacheManager memoryCache = mMemoryCache;
            if (null == memoryCache) return;
            
            final MemoryPool pool = memoryCache.getPool(quality);
            if (null == pool) return;
            
            int pageItemSize = 0;
            try {
                pageItemSize = dataProvider.getOnScreenItemSize();
            } catch (Exception exp) {
                pageItemSize = 0;
                if (Constants.DEBUG) Log.w("CacheMgr", "resetDecodeRange fail at getOnScreenItemSize", exp);
            }
            if (0 == pageItemSize) return;

            int count = 0;
            try {
                count = dataProvider.getCount();   	
            } catch (Exception exp) {
                count = 0;
                if (Constants.DEBUG) Log.w("CacheMgr", "resetDecodeRange fail at getCount", exp);
            }
            if (0 == count) return;
            
            int cachePageSize = 0;
            try {
                cachePageSize = dataProvider.getScanPageSize();     
            } catch (Exception exp) {
                if (Constants.DEBUG) Log.w("CacheMgr", "resetDecodeRange fail at getCachePageSize", exp);
            }
            if (0 == cachePageSize) return;
            
            // Example: 12 items on screen and a scan page size of 4 give 48 items to precache.
            int precacheCount = pageItemSize * cachePageSize;
            
            ranger.mVisibleStartIndex = start;            
			ranger.mPrecacheStartIndex = ranger.mVisibleStartIndex;
			ranger.mVisibleEndIndex = ranger.mVisibleStartIndex + pageItemSize - 1;
			ranger.mPrecacheEndIndex = ranger.mVisibleEndIndex;			
			int deltaPrecount = precacheCount;  
						 
            // Fullscreen mode centres the range. With 5 items to precache, the remaining 4 are
            // split 2 on each side, so start 10 gives 8–12. With 4 items, the odd one goes to the
            // end when scrolling forward (9–12) or to the start when scrolling back (8–11).
            if (mFullscreenModeEnabled) {
                deltaPrecount -= 1;
                int remain = deltaPrecount % 2;
                int size = deltaPrecount/2;                
                ranger.mPrecacheStartIndex = ranger.mVisibleStartIndex - size;
                ranger.mPrecacheEndIndex = ranger.mVisibleStartIndex + size;
                if (false == mTrimMediaFromEnd) {                    
                    ranger.mPrecacheEndIndex += remain;
                } else {
                    ranger.mPrecacheStartIndex -= remain;
                }
               
            } else {                
                // Forward scan adds one page after the visible one, then one page before it, then
                // everything left after the end. Example: start 100, 12 on screen, 48 in total:
                // visible 100–111, end 123, start 88, then the last 12 push the end to 135, giving
                // 88–135. A scan page size of 1 leaves the precache range equal to the visible
                // one.
                if (false == mTrimMediaFromEnd) {
                    // set end index at start first.
                    deltaPrecount -= pageItemSize;
                    if(deltaPrecount > 0){
                        ranger.mPrecacheEndIndex = ranger.mVisibleEndIndex + pageItemSize;
                    }else{
                       ranger.mVisibleEndIndex += deltaPrecount;
                       ranger.mPrecacheEndIndex = ranger.mVisibleEndIndex; 
                    }
                    
                    if(deltaPrecount > 0){
                        deltaPrecount -= pageItemSize;
                        if(deltaPrecount > 0){
                            ranger.mPrecacheStartIndex = ranger.mVisibleStartIndex - pageItemSize;
                        }                        
                    }
                    
                    if(deltaPrecount > 0){
                        deltaPrecount -= pageItemSize;
                        if(deltaPrecount > 0){
                            ranger.mPrecacheEndIndex +=  deltaPrecount;
                        }                        
                    }
                                                          
                } else {
                    // Backward mirror: one page before, one page after, then the rest before the
                    // start. The same numbers give 76–123.
                    deltaPrecount -= pageItemSize;
                    if(deltaPrecount > 0){
                        ranger.mPrecacheStartIndex = ranger.mVisibleStartIndex - pageItemSize;
                    }else{
                       ranger.mVisibleEndIndex += deltaPrecount;
                       ranger.mPrecacheEndIndex = ranger.mVisibleEndIndex; 
                    }
                    
                    if(deltaPrecount > 0){
                        deltaPrecount -= pageItemSize;
                        if(deltaPrecount > 0){
                            ranger.mPrecacheEndIndex = ranger.mVisibleEndIndex + pageItemSize;
                        }                        
                    }
                    
                    if(deltaPrecount > 0){
                        deltaPrecount -= pageItemSize;
                        if(deltaPrecount > 0){
                            ranger.mPrecacheStartIndex -= deltaPrecount;
                        }                        
                    }    
                }
            }
            
            // Clamps the ranges to the data set; the visible start is not clamped.
            if (ranger.mPrecacheStartIndex < 0) {
                ranger.mPrecacheStartIndex = 0;
            }
            if (ranger.mVisibleEndIndex >= count) {
                ranger.mVisibleEndIndex = count -1;
            }
            if (ranger.mPrecacheEndIndex >= count) {
                ranger.mPrecacheEndIndex = count -1;
            }
            
            // Remove out of range tasks.
            removeOutOfRangeTask();
            // The memory cache receives the precache range, not the visible one, together with the
            // scan direction.
            memoryCache.setVisibleRange(ranger.mPrecacheStartIndex, ranger.mPrecacheEndIndex, mTrimMediaFromEnd);
            
            Log.d2("CacheMgr", "Reset q=", quality, " s=", pageItemSize, " v=", ranger.mVisibleStartIndex, "-", ranger.mVisibleEndIndex, " p=", ranger.mPrecacheStartIndex, "-", ranger.mPrecacheEndIndex);
        }
        
        private final static int MAX_CANCEL_TASKS_ARRAY_SIZE = 200;
        /**
         * Cancels queued tasks whose index has left the visible range, not just the precache
         * range. Indexes are collected under the lock first, at most 200 per call, and cancelled
         * one by one afterwards. Only a task that the pool actually removes loses its bookkeeping
         * and is released; other tasks are left alone.
         */
        private void removeOutOfRangeTask() {
            // reuse the key array to avoid building a new map
            int count = 0;
            if (mRemovalKeys == null) {
                mRemovalKeys = new int[MAX_CANCEL_TASKS_ARRAY_SIZE];
            }
            Arrays.fill(mRemovalKeys, -1);
            
            if (mCacheTaskQueue != null) {
                synchronized (mCacheTaskQueue) {
                    int mapSize = mCacheTaskQueue.size();
                    for (int i = 0; i < mapSize; i++) {
                        int index = mCacheTaskQueue.keyAt(i);
                        if (!isInVisibleRange(index)) {
                            mRemovalKeys[count++] = index;
                            if (count >= MAX_CANCEL_TASKS_ARRAY_SIZE) {
                                break;
                            }
                        }
                    }
                }
            
                // cancel out of range tasks
                for (int i = 0; i < count; i++) {
                    int key = mRemovalKeys[i];
                    Object obj = null;
                    synchronized (mCacheTaskQueue) {
                        obj = mCacheTaskQueue.get(key);
                    }
                    // A missing entry, already removed by a finished task, is skipped.
                    if(!(obj instanceof CacheBitmapRetriever)){
                        Log.d2("CacheMgr", "[removeOutOfRangeTask] not a CacheBitmapRetriever object" );
                    	continue;
                    }
                    CacheBitmapRetriever cache = ((CacheBitmapRetriever) obj);
                    
                    Boolean removeSuccess = false;
                    TaskPool pool = null;
                    if(cache instanceof VideoBitmapRetriever) {
                        pool = mVideoTaskPool;
                    } else {
                        pool = mImageTaskPool;
                    }
                    
                    if(null != pool) {
                        removeSuccess = pool.removeTask(cache);
                    }
                    if(removeSuccess && null != mTaskQueue && null != mCacheTaskQueue){
                        String cacheKey = cache.getCacheKey();
                        synchronized (mTaskQueue) {                            
                            // remove task from task queue
                            mTaskQueue.remove(cacheKey);
                        }
                        synchronized (mCacheTaskQueue) { 
                            mCacheTaskQueue.remove(key);
                        }
                        
                        cache.release();
                    }
                }
            }
        }
        
        
        /**
         * Must run after start(), since getLooper waits for this thread's looper.
         */
        public void initHandler(){
            mThreadHandler = new Handler(getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                	if (!onMessage(msg)) {
                		super.handleMessage(msg);
                	}
                }
            };
        }
        /**
         * Returns true for messages it consumed; 20006 and unknown codes return false.
         */
        private boolean onMessage(Message msg) {
            boolean ret = false;
            switch(msg.what) {
                case 20003: { // reset precache range
                    if (true == mReleased) {
                        ret = true;
                        break;
                    }
                    int index = msg.arg2;
                    mNextDecodeLevel = 1; 
                    // Example: visible start 100 and a new index 88 mean the list moved up, so
                    // scanning trims from the end and begins at the visible end. An index of 112
                    // switches to forward scanning, and 100 keeps the previous direction.
                    boolean isSameDirection = (mDecodeRanger.mVisibleStartIndex == index);
                    boolean isScrollDown = (mDecodeRanger.mVisibleStartIndex < index);
                    
                    if (isSameDirection) {
                        // do not change direction
                    } else {
                        mTrimMediaFromEnd = !isScrollDown;
                    }
                    
                    // A reset restarts at level 1.
                    resetDecodeRange(mDecodeRanger, index, mNextDecodeLevel);
                    mNextPrecacheIndex = (mTrimMediaFromEnd ? mDecodeRanger.mVisibleEndIndex : mDecodeRanger.mVisibleStartIndex);
                    mBreakPrecache = false;
                    Object obj = msg.obj;
                    // A true Boolean turns mResetCorruptMedia on. A false one leaves the current
                    // setting, which is cleared only when all levels are done.
                    if (obj instanceof Boolean) {                    
                        if (((Boolean)obj)) {
                            mResetCorruptMedia = true;
                        }
                    }
                }
                // fall through: start precaching in the new range
                case 20002: // do precache
                    // A reset falls through to here with arg1 = 2 from resetPrecacheRange; plain
                    // precache messages from removeTask carry 1.
                    if (false == mReleased) {
                        doPrecacheMedias((int)msg.arg1);
                    }
                    ret = true;
                    break;
                case 20004: { // retry task
                    if (true == mReleased) {
                        ret = true;
                        break;
                    }
                    if (!mBreakPrecache && msg.obj instanceof CacheTask) {
                        CacheTask task = (CacheTask) msg.obj;                    
                        // A retried task is submitted again only while it is still visible and
                        // scanning has not been stopped. It bypasses precacheMediaAt, whose
                        // retry-count check refuses a real video that has already been retried.
                        if (isInVisibleRange(task.mPosition)) {
                            boolean isRealVideo = (true == task.mIsVideo && !task.mIsZoe && !task.mIsCloud);
                            final CacheBitmapRetriever retriever = onNewRetriever(task, task.mCacheKey, task.mQuality, isRealVideo);
                            if (null != retriever) {
                                MediaCacheManager.this.submitTask(retriever, isRealVideo, null);
                                Log.i("CacheMgr", "retry task " + task.mPosition + "," + task.mQuality + "," + task.mCustomCacheSetID);
                            }
                        }
                    }
                    ret = true;
                    break;
                }
                // precacheQuit posts this at the front of the queue. The memory cache is released
                // on this thread and the looper quits, discarding any messages still queued.
                case 20005: // release
                    final MemoryCacheManager temp = mMemoryCache;
                    mMemoryCache = null;
                    if(null != temp) {
                        temp.release();
                    }
                    
                    final UriIndexer temp2 = mPreCacheUriIndexer;
                    mPreCacheUriIndexer = null;
                    if(null != temp2) {
                        temp2.clear();
                    }
                    
                    quit();
                    ret = true;
                    break;
                case 20006: { // examine memory
                    examineMemory();
                    ret = false;
                } break;
                case 20007: { // precache target
                    if (false == mReleased) {
                        int index = (int) msg.arg1;
                        int quality = (int) msg.arg2; 
                        doPrecacheTargetMedia(index, quality);
                    }
                    ret = true;
                }break;
                case 20008: { // reset index table
                    if (false == mReleased) {
                        resetPreCacheIndexTable();
                    }
                    ret = true;
                }break;
                case 20100: // do predownload
                    if (false == mReleased) {
                        mBreakPreDownload = false;
                        int index = (int) msg.arg1;
                        doPreDownloadMedias(index);
                    }
                    ret = true;
                    break;
                case 20101: { // predownload media
                    if(false == mReleased) {
                        int index = (int) msg.arg1;
                        int cacheLevel = (int) msg.arg2;
                        preDownloadMediaAt(index, cacheLevel);
                    }
                    ret = true;
                } break;
                default:
                    ret = false;
                    break;
            }
            return ret;            
        }

        /**
         * Frees memory for items that have left the precache range. It dumps the LQ pool's map,
         * removes every key produced by the precache range, and drops each remaining key, plain
         * and with the PARALLEL prefix, from the memory cache. Example: pool keys A, B and C, with
         * A and C in range, remove B and "PARALLEL" + B.
         */
        private void examineMemory() {
            final CacheDataProvider<M> dataProvider = mDataProvider;
            if (null == dataProvider) return;
            
            final MemoryCacheManager memoryCache = mMemoryCache;
            if (null == memoryCache) return;
            
            final MemoryPool pool = memoryCache.getPool(1);
            final HashMap<String, GalleryBitmapDrawable> bmpMap = (null != pool ? pool.dumpMap() : null);
            if (null == bmpMap || bmpMap.size() <= 0) return;
            
            int start = mDecodeRanger.mPrecacheStartIndex;
            int end = mDecodeRanger.mPrecacheEndIndex;
            
            for (int i = start; i <= end; i++) {
                M media = dataProvider.getMediaAt(i);
                if (media != null) {
                    String cachaURI = getSourceUri(media);
                    if (cachaURI != null) {
                        String key = getCacheKey(i, cachaURI);
                        bmpMap.remove(key);
                    }
                }
            }

            if (bmpMap.size() > 0) {
                Iterator<String> itor = bmpMap.keySet().iterator();
                while (itor.hasNext()) {
                    String key = itor.next();
                    if (key != null) {
                        memoryCache.remove(key);
                        
                        String paralleuri = "PARALLEL" + key;
                        memoryCache.remove(paralleuri);
                    }
                }
            }
        }

        /**
         * Rebuilds the precache indexer for the precache range and swaps it in with one
         * assignment.
         */
        private void resetPreCacheIndexTable() {
            final CacheDataProvider<M> dataProvider = mDataProvider;
            if (null == dataProvider) return;
            
            final UriIndexer uriIndexer = new UriIndexer();
            final int start = mDecodeRanger.mPrecacheStartIndex;
            final int end = mDecodeRanger.mPrecacheEndIndex;       
            
            for(int i = start; i <= end; i++) {
                M media = null;
                try {
                    media = dataProvider.getMediaAt(i);
                } catch (Exception exp) {
                    if (Constants.DEBUG) Log.w("CacheMgr", "[resetPreCacheIndexTable] fail getMediaAt index=" + i, exp);
                }

                if (media != null) {
                    String cachaURI = getSourceUri(media);
                    String key = getCacheKey(i, cachaURI);
                    uriIndexer.put(key, i);
                }
            }
            
            mPreCacheUriIndexer = uriIndexer;
        }
        
        /**
         * Scans the precache range at the current level, requesting up to precacheCount decodes.
         * In forward order the cursor runs from the visible start up to the precache end, then
         * from just below the visible start down to the precache start; backward order mirrors
         * this. Example: visible 100–111, precache 88–135, budget 2: 100 and 101 are queued and
         * the cursor stops at 102. Each finished task then posts a budget of 1, and the scan
         * continues from there.
         */
        private void doPrecacheMedias(int precacheCount) {
            int precacheProcessCount = 0;
            int start = mDecodeRanger.mPrecacheStartIndex;
            int end = mDecodeRanger.mPrecacheEndIndex;
            int visibleStart = mDecodeRanger.mVisibleStartIndex;
            int visibleEnd = mDecodeRanger.mVisibleEndIndex;
            int n = mNextPrecacheIndex;
            int l = mNextDecodeLevel;
            // The cursor is already past its last position in this direction, so nothing remains
            // at this level.
            boolean exhausted = ((!mTrimMediaFromEnd && n < start) || (mTrimMediaFromEnd && n > end));
            
            
            while(l <= mMaxDecodeLevel && !mBreakPrecache && !mReleased) {
                if (exhausted) {
                    // wait for queued tasks before moving to the next level.
                    final int queueSize;
                    synchronized(mTaskQueue) {
                        queueSize = mTaskQueue.size();
                    }
                    // Leaving here waits for queued tasks: each finished task posts another
                    // precache message, and the last one finds the queue empty and moves the level
                    // on.
                    if(queueSize > 0) {
                        break;
                    }
                    
                    l++;    // move to next level.
                    mNextDecodeLevel = l;
                    // A level change recomputes the ranges for the new level's pool, resets the
                    // budget to 2 and puts the cursor back at the visible start or end.
                    resetDecodeRange(mDecodeRanger, visibleStart, mNextDecodeLevel);
                    precacheCount = 2;
                    
                    // get values
                    start = mDecodeRanger.mPrecacheStartIndex;
                    end = mDecodeRanger.mPrecacheEndIndex;
                    visibleStart = mDecodeRanger.mVisibleStartIndex;
                    visibleEnd = mDecodeRanger.mVisibleEndIndex;
                    if(mTrimMediaFromEnd) {
                        n = visibleEnd;
                    } else {
                        n = visibleStart;
                    }
                    if (Constants.DEBUG) Log.d2("CacheMgr", "To lv=", l);
                }
                
                // Past the maximum level every level is done, so the corrupt-reset request ends
                // with this pass.
                if(l > mMaxDecodeLevel) {
                    mResetCorruptMedia = false;
                    break;
                }
                
                exhausted = false;
                if(mTrimMediaFromEnd) {
                    // scan down from the cursor to the precache start
                    while(n >= start && n <= visibleEnd && !mBreakPrecache) {
                        if(mReleased) break;
                        final int tempResult = precacheMediaAt(n, l);
                        n--;
                        if(PRECACHE_RESULT_REQUEST_DECODE == tempResult) {
                            precacheProcessCount++;
                            if (precacheProcessCount >= precacheCount) {
                                break;
                            }                            
                        }
                    }
                    
                    // If the budget is not spent, the scan jumps to just after the visible end and
                    // continues towards the precache end.
                    if (precacheProcessCount < precacheCount) {
                        if (n < start) {
                            // inverse direction to next cursor
                            n = visibleEnd + 1;    // end cursor
                        }
                        while(n <= end && !mBreakPrecache) {
                            if(mReleased) break;
                            int tempResult = precacheMediaAt(n, l);
                            n++;
                            if(PRECACHE_RESULT_REQUEST_DECODE == tempResult) {
                                precacheProcessCount++;
                                if (precacheProcessCount >= precacheCount) {
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (n > end) {
                        // order change to next level
                        exhausted = true;
                    }
                } else {
                    // scan up from the cursor to the precache end
                    while(n >= visibleStart && n <= end && !mBreakPrecache) {
                        if(mReleased) break;
                        final int tempResult = precacheMediaAt(n, l);
                        n++;
                        if(PRECACHE_RESULT_REQUEST_DECODE == tempResult) {
                            precacheProcessCount++;
                            if (precacheProcessCount >= precacheCount) {
                                break;
                            }
                        }
                    }
                    
                    if (precacheProcessCount < precacheCount) {
                        if (n > end) {
                            // inverse direction to next cursor
                            n = visibleStart - 1;    // start cursor
                        }
                        while(n >= start && !mBreakPrecache) {
                            if(mReleased) break;
                            int tempResult = precacheMediaAt(n, l);
                            n--;
                            if(PRECACHE_RESULT_REQUEST_DECODE == tempResult) {
                                precacheProcessCount++;
                                if (precacheProcessCount >= precacheCount) {
                                    break;
                                }
                            }
                        }
                    }
                    
                    if (n < start) {
                        // order change to next level
                        exhausted = true;
                    }
                }
                
                if (Constants.DEBUG) Log.d2("CacheMgr", "Dec lv=", l, ",n=", n, ",e=", exhausted ? 1 : 0);
                
                // The loop also ends when the budget is met before the range is exhausted.
                if (precacheProcessCount >= precacheCount) break;
            }
            
            // Saved so that the next message resumes where this one stopped.
            mNextPrecacheIndex = n;
        }
        
        /**
         * Runs only while the list is idle and predownload is not stopped. For each level from 1
         * up to the maximum it walks from index to the visible end. An index that already has a
         * bitmap, or whose download started, is skipped at later levels.
         */
        private void doPreDownloadMedias(int index) {          
            if (0 != mScrollState || mBreakPreDownload || mReleased) {
                return;
            }
            
            int start = 1;
            int s1 = mDecodeRanger.mVisibleStartIndex;
            int s2 = mDecodeRanger.mVisibleEndIndex;
            int max = s2 - s1;
            if(max <= 0) {
                return;
            }
            
            if(mDownloadedIndexMap == null) {
            	mDownloadedIndexMap = new SparseBooleanArray(max);
            } else {
            	mDownloadedIndexMap.clear();
            }
            
            for (int level = start; level <= mMaxDecodeLevel; level++) {
                for (int i = index; i <= s2; i++) {
                    if (0 != mScrollState || mBreakPreDownload || mReleased) {
                        break;
                    }                    
                    if (mDownloadedIndexMap.get(i, false)) continue;

                    boolean isPrecache = preDownloadMediaAt(i, level);
                    if (isPrecache) {
                    	mDownloadedIndexMap.put(i, true);
                    }
                    
                }
            } 
        }
        
        /**
         * Called after a download succeeds, and handles only an index inside the precache range.
         * If a bitmap is already cached, a done message is posted for it; otherwise
         * precacheMediaAt may request a decode, whose result arrives later.
         */
        private void doPrecacheTargetMedia(int targetIndex, int quality) {

        	if(mBreakPreDownload || mReleased) return;

        	CacheDataProvider<M> tempDP = mDataProvider;
            if (null == tempDP) return;
            
            M media = tempDP.getMediaAt(targetIndex);
            if (null == media) return;

            int start = mDecodeRanger.mPrecacheStartIndex;
            int end = mDecodeRanger.mPrecacheEndIndex;
            if (targetIndex >= start && end >= targetIndex) {
	            int ret = precacheMediaAt(targetIndex, quality);
	            if( PRECACHE_RESULT_HAS_BITMAP == ret) {
	                String uri = getSourceUri(media);
	                String cacheKey = getCacheKey(targetIndex, uri);
	                if(null != cacheKey) {
	                    if(Constants.DEBUG){
	                        Log.d("CacheMgr", "[doPrecacheTargetMedia] has bitmap already, index: " + targetIndex);
	                    }	                    
	                    Message msg = Message.obtain();
	                    msg.what = 10000; // task done
	                    msg.arg1 = targetIndex;
	                    msg.arg2 = quality;
	                    msg.obj = cacheKey;  // use cacheKey instead of CacheTask
	                    sendMessage(msg);
	                }
	            }
            }
        }
        
        /**
         * Returns true when the item already has a usable bitmap or a download was started.
         * Non-cloud items and missing media return false through requestDownload.
         */
        private boolean preDownloadMediaAt(int index, int quality) {
            // check state
            boolean ok = false;
            if (mIsPaused) return false;
            // check data provider
            final CacheDataProvider<M> dataProvider = mDataProvider;
            if (null == dataProvider) {
                if (Constants.DEBUG) Log.d2("CacheMgr", "[preDownloadMediaAt] index=", index, " no dataProvider");
                return false;
            }
            
            int cacheSetID = -1;
            try {
                cacheSetID = dataProvider.getCacheSetID(index, quality);
            } catch (Exception exp) {
                cacheSetID = -2;
                if (Constants.DEBUG) Log.d2("CacheMgr", "[preDownloadMediaAt] index=", index, " invalidate cacheset ", exp);
            }     
            if (-2 == cacheSetID || -1 == cacheSetID) {
                return false;
            }

            final CacheSetInfo info = CACHE_SETS.get(cacheSetID);
            if (null == info) return false;

            // check media
            M media = null;
            try {
                media = dataProvider.getMediaAt(index);
            } catch (Exception exp) {               
                if (Constants.DEBUG) Log.w("CacheMgr", "[preDownloadMediaAt] fail getMediaAt index=" + index, exp);
            }           
            
            // With mResetCorruptMedia set, a cached corrupt entry counts as missing, so a cloud
            // item stored as corrupt is downloaded again.
            GalleryBitmapDrawable bmpDrawable = getBitmap(media, cacheSetID, index, mResetCorruptMedia);
            if(bmpDrawable != null){
                ok = true;
            } else {
                ok = requestDownload(index, quality, media);
            }
            return ok;
        }
        

        /**
         * Runs an index through the checks below and then either reports a cached bitmap or
         * requests a decode. Any item fails while its key is already queued. Cloud items fail
         * without a local thumbnail. Real videos fail in sets with mSkipVideoDecode and once a
         * retry has been counted.
         */
        private int precacheMediaAt(int index, int quality) {
            // check state
            if (mIsPaused) return PRECACHE_RESULT_FAIL;
            // check data provider
            final CacheDataProvider<M> dataProvider = mDataProvider;
            if (null == dataProvider) {
                if (Constants.DEBUG)  Log.d2("CacheMgr", "[precacheMediaAt]index=", index, " no dataProvider");
                return PRECACHE_RESULT_FAIL;
            }
            
            int cacheSetID = -1;
            try {
                cacheSetID = dataProvider.getCacheSetID(index, quality);
            } catch (Exception exp) {
                cacheSetID = -2;
                if (Constants.DEBUG) Log.d2("CacheMgr", "[precacheMediaAt]id=", index, " invalidate cacheset", exp);
            }     
            if (-2 == cacheSetID || -1 == cacheSetID) {
                return PRECACHE_RESULT_FAIL;
            }

            final CacheSetInfo info = CACHE_SETS.get(cacheSetID);
            if (null == info) return PRECACHE_RESULT_FAIL;

            // check media
            M media = null;
            try {
                media = dataProvider.getMediaAt(index);
            } catch (Exception exp) {               
                media = null;
                if (Constants.DEBUG) Log.w("CacheMgr", "[precacheMediaAt] fail getMediaAt index=" + index, exp);
            }
            
            if (media == null) {
                if (Constants.DEBUG) Log.d2("CacheMgr", "[precacheMediaAt]index=", index, " no media");
                return PRECACHE_RESULT_FAIL;
            }
            
            if (media.isCloud()) {
                IImageDownloadManager imageDownload = mImageDownloadMgr;
                if (PPDownloadUtil.getAndSaveAvailableCacheUri(imageDownload, index, media) == null) {
                    return PRECACHE_RESULT_FAIL;
                }
            }
            
            final boolean isRealVideo = (true == media.isVideo()  &&  false == media.isZoe() && false == media.isCloud());
            
            if(isRealVideo && info.mSkipVideoDecode){
                return PRECACHE_RESULT_FAIL;
            }
                        
            if(media.isCorrupted()){ // no need to precache corrupted media again
                Log.d2("CacheMgr", "[precacheMediaAt]index=", index, " media corrupted");
                return PRECACHE_RESULT_FAIL;
            }
            
            // check media uri
            String mediaUri = getSourceUri(media);
            if(null == mediaUri) return PRECACHE_RESULT_FAIL;
            
            String cacheKey = getCacheKey(index, mediaUri);
            // A real video that has already failed is left to the delayed retry path.
            if(isRealVideo && null != cacheKey) {
                final RetryHelper retryHelper = mRetryHelper;
                if (null != retryHelper && retryHelper.getRetryCount(cacheKey) > 0) {
                    return PRECACHE_RESULT_FAIL;
                }
            }
            // check precache queue
            synchronized(mTaskQueue){
                final HashMap<String, Integer> tempMap = mTaskQueue;
                if(null != tempMap) {
                   final Integer queueindex = tempMap.get(cacheKey);           
                   if(null != queueindex) {
                        return PRECACHE_RESULT_FAIL;
                   }
                }
            }
            
         
            // This maps the key to its index in the precache indexer, which the memory listener
            // consults for calls from non-UI threads.
            final UriIndexer uriIndexer = mPreCacheUriIndexer;
            if(null != uriIndexer && null != cacheKey) {
            	uriIndexer.put(cacheKey, index);
            }
            
            boolean ok = true;
            int ret = PRECACHE_RESULT_FAIL;
            
            GalleryBitmapDrawable bmpDrawable = getBitmap(media, cacheSetID, index, mResetCorruptMedia);
            if (bmpDrawable != null) {
            	ret = PRECACHE_RESULT_HAS_BITMAP;
            } else {
                ok = requestDecode(index, media, info);   
                ret = ok ? PRECACHE_RESULT_REQUEST_DECODE : PRECACHE_RESULT_FAIL;
            }                          
                  
            return ret;
        } 
               
        /**
         * These posting methods can be called from any thread, and the work runs on this thread.
         */
        public void precacheMedias(int count) {
            if(null != mThreadHandler){
                Message msg = Message.obtain();
                msg.what = 20002; // do precache
                msg.arg1 = count;
                mThreadHandler.sendMessage(msg);
            }
        }
        
        public void precacheTargetMedia(int index, int quality) {
            if(null != mThreadHandler) {
                Message msg = Message.obtain();
                msg.what = 20007; // precache target
                msg.arg1 = index;
                msg.arg2 = quality;
                mThreadHandler.sendMessage(msg);
            }
        }
        
        /**
         * Replaces any pending rebuild, so only one rebuild runs.
         */
        public void requestIndexTableReset() {
            if (null != mThreadHandler) {
                mThreadHandler.removeMessages(20008);
                mThreadHandler.sendEmptyMessage(20008);
            }
            
        }
        
        /**
         * Returns false before initHandler; release then quits the thread directly.
         */
        public boolean precacheQuit() {
            boolean ret = false;
            if (null != mThreadHandler) {
                Message msg = Message.obtain();
                msg.what = 20005; // release
                mThreadHandler.sendMessageAtFrontOfQueue(msg);
                ret = true;
            }
            return ret;
        }
        
        /**
         * stopPreDownload sets the break flag and drops pending predownload messages. The 20100
         * handler clears the flag again, so only this newest request runs.
         */
        public void resetPreDownloadRange(int index){
            if (null != mThreadHandler) {
                stopPreDownload();
                
                Message msg = Message.obtain();
                msg.what = 20100; // do predownload
                msg.arg1 = index;
                mThreadHandler.sendMessage(msg);
            }
        }
        
        public void retryPreDownloadTask(int index, int level) {
            if (null != mThreadHandler) {
                Message msg = Message.obtain();
                msg.what = 20101; // predownload media
                msg.arg1 = index;
                msg.arg2 = level;
                mThreadHandler.sendMessage(msg);
            }
        }
        
        /**
         * stopPrecache sets mBreakPrecache, which stops a scan in progress, and drops pending
         * reset, precache and target messages, so only the latest range is scanned.
         */
        public void resetPrecacheRange(int index, boolean resetCorruption) {
            if (null != mThreadHandler) {
                // stop precache and cancel running task.
                stopPrecache();
                                
                Message msg = Message.obtain();
                msg.what = 20003; // reset precache range
                msg.obj = resetCorruption; 
                msg.arg1 = 2; // precache limit for the first pass
                msg.arg2 = index;
                mThreadHandler.sendMessage(msg);
            }
        }
        
        /**
         * Restarts from the last visible start with corrupt entries decoded again, after clearing
         * mReleased.
         */
        public void resumePrecache(){
            if(null != mDecodeRanger) {
                mReleased = false;
                resetPrecacheRange(mDecodeRanger.mVisibleStartIndex, true);
            }
        }
        
        /**
         * Also clears the retry counters and any pending retries.
         */
        public void stopPrecache(){
            mBreakPrecache = true;
            clearRetryTask();
            final Handler temp = mThreadHandler;
            if(null != temp){
                temp.removeMessages(20003);
                temp.removeMessages(20002);
                temp.removeMessages(20007);
            }
        }
        
        public void resumePreDownload(){
            resetPreDownloadRange(mDecodeRanger.mVisibleStartIndex);
        }
        
        public void stopPreDownload(){
            mBreakPreDownload = true;
            final Handler temp = mThreadHandler;
            if(null != temp) {
                temp.removeMessages(20100);
                temp.removeMessages(20101);
            }
        }
        
        public void requestExamineMemory() {
            if(null != mThreadHandler){
                mThreadHandler.sendEmptyMessage(20006);
            }
        }
        
        /**
         * Marks the thread released so that queued handlers do nothing, then quits through the
         * front-of-queue release message.
         */
        public void release() {
            stopPrecache();
            stopPreDownload();
            RetryHelper temp = mRetryHelper;
            mRetryHelper = null;
            if(null != temp) {
                temp.release();
            }
            
            mReleased = true;
            
            if(!precacheQuit()){
                quit();
            }
        }
        
        private void clearRetryTask() {
            final RetryHelper temp = mRetryHelper;
            if(null != temp) {
                temp.clear();
            }
            final Handler temp2 = mThreadHandler;
            if (null != temp2) {
                temp2.removeMessages(20004);
            }
        }

        /**
         * Schedules a decode retry for a visible task after MAX_ERROR_RETRY_DELAY ms while
         * RetryHelper allows it. Returns true only when a retry message was posted.
         */
        public boolean retryTask(final CacheTask task) {
            boolean ret = false;
            
            if (null == task || null == task.mCacheKey) return ret;
            
            final String cacheKey = task.mCacheKey;
            if (true == isInVisibleRange(task.mPosition)){
                final RetryHelper temp = mRetryHelper;
                if(null != temp) {
                    if(temp.retry(cacheKey)) {
                        final Message msg = Message.obtain();
                        msg.what = 20004; // retry task
                        msg.obj = task;
                        final Handler temp2 = mThreadHandler;
                        if(null != temp2) {
                            temp2.sendMessageDelayed(msg, MAX_ERROR_RETRY_DELAY);
                            ret = true;
                        }
                    }
                }
            }
            
            return ret;
        }
    }
}
