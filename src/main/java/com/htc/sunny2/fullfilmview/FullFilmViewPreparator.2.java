package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.album.modules.download.ImageDownloadManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheCountMgr;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.SunnyEnvironment;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.ItrCacheEncodeTask;
import com.htc.sunny2.common.MediaDecodeItem;
import com.htc.sunny2.common.MediaDecoderManager;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.frameworks.cache.CacheClientMgr;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Decoded thumbnails arrive through UpdateMediaListener into mTasks. processMediaThumbnail takes
 * one per call and either uploads it into a pooled texture or, when it lies outside the texture
 * window, pushes it to the iterator cache.
 */
public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener{
    protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();

    protected boolean bInitial = false;
    
    // begin index of texture array
    protected int mBeginIndex = 0;
    
    // end index of texture array
    protected int mEndIndex = 0;

    protected int mTopIndex = 0;

    protected int mBottomIndex = 0;

    protected int mScreenLongDimension = 0;

    protected int mScreenShortDimension = 0;

    protected boolean mEnableQualityOptions = false;

    protected int mHQTextureCount = 3;

    protected int mTopIndexHQ = 0;

    protected int mBottomIndexHQ = 0;

    // maximum texture number
    protected int mTextureMaxCount;
    protected int mTextureMaxCount_backup;
    
    // media list
    protected IMediaList mMediaList;

    // environment handle
    protected int mSunnyEnvironment;

    // when we update thumbnail, put texture:index pair
    protected TextureMap mTextureMap;

    // same as mTextureMap but for HQ decoder
    protected TextureMap mTextureMapHQ;

    // pass it through Queue between UI thread and decoding thread
    protected DecodeItem decodeItem;

    // a toggle to stop decoding
    protected boolean bStop;

    // A texture of ERROR Bitmap
    protected Texture failTextureHandle;

    // A texture of Extreme Small Bitmap
    protected Texture extremeTextureHandle;

    protected TexturePool mTexturePool;

    // same as mTexturePool but for HQ decoder
    protected TexturePool mTexturePoolHQ;

    protected final Object LOCK;

    // cache set for reading from cache manager
    protected int mCacheSet;

    // mark cache's enable or disable state
    protected boolean isCacheEnabled;

    protected CacheItem cacheItem;

    // if media list exist
    protected boolean bMediaListExist;

    // this count is used to calculate the number of allocated textures
    protected int mTexturesCount;

    protected ItemsAttributes mItemsAttributes;
    protected ItemsAttributes mItemsAttributesHQ;

    protected ConcurrentLinkedQueue<CacheItem> mTasks ;

    // Media Decoder Manager
    protected MediaDecoderManager mMediaDecoderManager;

    protected UpdateMediaListener mUpdateMediaListener;

    protected int mDirection;

    private boolean mIsEnableHalfPreferSize;

    private long mTimerForRetryFailVideo;

    private int mRetryCountForFailVideo;

    private IterationTaskThread mIterationTaskThread;

    private IterationTask mTask;

    private int mMemCacheSize;

    private int mFileCacheSize;

    protected Context mContext;

    protected SunnyContext mSunnyContext;

    private IteratorCacheManager mIteratorCacheManager;

    protected int mSpecificHQCacheFlag;

    protected SSurfaceViewInitBackgroundCallback mSSurfaceViewInitBackgroundCallback;

    private IImageDownloadManager mImageDownloadMgr;

    private CloudDispatcher mCloudDispatcher;

    private int mScrollState;

    private boolean mRaiseDecodePriorityForCurrentIndex;

    private SceneLocalPhotoFullscreen.ILoadingStatusCallback mDownloadStateCallback;

    private IImageDownloadCallback mImageDownloadCallback;

    protected boolean mIsSceneLocalPhotoZoeFrames;

    protected class DecodeItem {
        // for get media information...
        private int contentIndex = -1;

        //same with mIdentifier of CacheItem
        private String contentIdentifier = null;

        private Texture textureHandle = null;

        private int iteratorHandle = 0;

        private int sourceType = -1;

        private int targetQuality = 0;

        private int mWidth = -1;
        private int mHeight = -1;

        private int mSourceWidth = -1;
        private int mSourceHeight = -1;

        private boolean mIsScreenQuality = false;

        private boolean mIsVideo = false;

        private boolean mIsZoe = false;

        private boolean mIsCloud = false;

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

    // stores decoded items from the media decoder until they are processed
    protected class UpdateMediaListener implements MediaDecoderManager.IMediaUpdateListener{

        @Override
        public void onMediaDecodeEnd(MediaDecodeItem mediaDecodeItem) {
            // This runs on the decoder's side. The concurrent queue lets processMediaThumbnail
            // drain it without taking LOCK. Every decoded item is assumed to be a CacheItem.
            mTasks.add((CacheItem)mediaDecodeItem);
        }
    }

    // takes one decoded thumbnail from the queue and uploads it as a texture
    protected boolean processMediaThumbnail(long limitedTimeMillis) {
        // False means no thumbnail was uploaded or pushed this call, including when the queue is
        // empty.
        if (mTasks.isEmpty()){
            return false;
        }

        CacheItem cacheItem = null;
        if (!mTasks.isEmpty()) {
            // remove() throws on an empty queue, hence the second emptiness check.
            cacheItem = mTasks.remove();
        }

        if (cacheItem == null) {
            Log.w(TAG, "[FullFilmViewPreparator][processMediaThumbnail] cacheItem is null!");
            return false;
        }
        
        //Check if this decode item has been sent to the media controller,
        //if so, remove it from the set
        removeVideoItemIsSent(cacheItem.mPosition);

        // Per the log, status 2 marks an item that was not decoded, so only a change notification
        // is sent and nothing is uploaded.
        if ( true == cacheItem.isStatus(2) ) {
            Log.d(GetName(), "processMediaThumbnail - NotifyDataItemChanged for this item is not decoded");

            notifyDataItemChanged(0, cacheItem.getPosition());

            return false;
        }
        
        // Items outside the texture window mTopIndex..mBottomIndex never get a texture. With cache
        // enabled their bitmap is handed to the iteration task thread as a PUSH encode task.
        // Without cache the item is dropped and false is returned.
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
                    decodeItem.reset();
                    return true;
                }
                
                this.cacheItem = cacheItem;
                this. cacheItem.updateIOType(CacheItem.IOTYPE.PUSH);

                this.cacheItem.mOrientation = mediaItem.getDegreesRotated();
                // Source type 17 is used only when quality options are on and the item is not DRM.
                // Otherwise it is 1.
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
        
        // With the pool empty, the bitmap is recycled and the item released. True is still
        // returned because the item was consumed, and it is not queued again.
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

            // Only an index whose current texture is the fail placeholder accepts this bitmap. Any
            // other mapping, including no mapping at all, sends the pooled texture back and
            // releases the item. The old entry is removed from the map in both cases.
            Texture oldTexture = mTextureMap.remove(decodeItem.contentIndex);

            if (oldTexture == failTextureHandle) {
                cacheItem.mCacheBmp = bmp;

                //set texture for cache
                setTexture(bmp);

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
            // DRM items with no bitmap are not marked failed and keep their texture cache, but
            // onFailed still fires, always with result 0.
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
                if (mTimerForRetryFailVideo < 0) {
                    mTimerForRetryFailVideo = -1;
                } else {
                    mRetryCountForFailVideo++;
                    Log.i(TAG, "startTimerForRetryFailVideo, index = " + itemIndex + " count = " + mRetryCountForFailVideo + " timer = " + mTimerForRetryFailVideo);
                }
            }

            verifyCloudCache();
        }

        return true;
    }

    /**
     * This stores the callback first, then runs the normal init.
     */
    public void init(Context context, SunnyContext sunnyContext, Bundle values, SSurfaceViewInitBackgroundCallback callback) {
        mSSurfaceViewInitBackgroundCallback = callback;
        init(context, sunnyContext, values);
    }

    // Init Preparator with the options passed in values
    public void init(Context context, SunnyContext sunnyContext, Bundle values) {
        // A null context leaves bInitial false, so bind later returns without doing anything.
        if (context == null) {
            Log.e(GetName(), "Context is null");

            bInitial = false;
            return;
        }else{ mContext = context; }

        mSunnyContext = sunnyContext;

        // Long and short sides do not depend on orientation, e.g. 1080x1920 gives long 1920 and
        // short 1080. If no size comes back, both keep their previous values.
        final Point ptScreenSize = LayoutConstants.getRealScreenDisplayDimension(context);

        if (ptScreenSize != null) {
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

        // The texture count defaults to 36 and is capped at 36. A count of 0 fails init.
        int optionTextureCount = values.getInt("TEXTURE_MAX_COUNT", 36);
        if(optionTextureCount > 36){
            optionTextureCount = 36;
        }
        mIsEnableHalfPreferSize = values.getBoolean("IS_ENABLE_HALF_PREFER_SIZE", false);

        mRaiseDecodePriorityForCurrentIndex = true;

        synchronized (LOCK) {
            mSunnyEnvironment = SunnyEnvironment.instance().getHandler();
            // A handle of 0 aborts init with bInitial false, before decodeItem and the decoder
            // manager are created.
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

            // This keeps the requested count, because bind lowers mTextureMaxCount to the item
            // count.
            mTextureMaxCount_backup = mTextureMaxCount;

            mCacheSet = values.getInt("CACHE_SET", 11);

            decodeItem = new DecodeItem();
           
            // Get File Cache Size
            mFileCacheSize = values.getInt("FULL_FILE_CAHCE_SIZE", 0);
           
            mMediaDecoderManager = new MediaDecoderManager();
            
            mUpdateMediaListener = new UpdateMediaListener();
 
            bInitial = true;
            bStop = false;

            int FullFilmFlag = values.getInt("FULL_FILM_FLAG", 0);

            // Bit 0 of FULL_FILM_FLAG turns on quality options, which make bind build the HQ pool
            // and map.
            mEnableQualityOptions = (FullFilmFlag & 1) != 0;

            mSpecificHQCacheFlag = values.getInt("SPECIFIC_HQ_CACHE_FLAG", 0);
            // Flag 1 replaces the screen sides with explicit HQ sizes, each defaulting to the
            // measured side.
            if (mSpecificHQCacheFlag == 1) {
                mScreenLongDimension = values.getInt("SPECIFIC_HQ_SIZE_LONG_SIDE", mScreenLongDimension);
                mScreenShortDimension = values.getInt("SPECIFIC_HQ_SIZE_SHORT_SIDE", mScreenShortDimension);
            }

            // Each init call creates and starts a new iteration thread.
            mIterationTaskThread = new IterationTaskThread("ItrTaskThread " + GetName());
            mIterationTaskThread.beginThread();
        }

        // The download manager and cloud dispatcher are created outside LOCK, once per init call.
        mImageDownloadMgr = new ImageDownloadManager(context, mImageDownloadCallback);

        mCloudDispatcher = new CloudDispatcher("CloudDispatcher", 10);
        mCloudDispatcher.start();
        mCloudDispatcher.initHandler();
    }

    public void setDownloadStateCallback(SceneLocalPhotoFullscreen.ILoadingStatusCallback callback) {
        mDownloadStateCallback = callback;
    }

    /**
     * Any scroll state change clears the current-index priority boost. A pre-download is posted
     * only while the state is 0.
     */
    public void setScrollState(int state) {
        mScrollState = state;
        mRaiseDecodePriorityForCurrentIndex = false;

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
     * This does nothing unless decodeItem is marked cloud. It retries with decodeItem's current
     * index, quality and identifier.
     */
    public void verifyCloudCache() {
        if (decodeItem.mIsCloud && null != mCloudDispatcher) {
            mCloudDispatcher.postRetryRequest(decodeItem.contentIndex, decodeItem.targetQuality, decodeItem.contentIdentifier);
        }
    }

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

        // The cache manager is created once, and only with a context and a positive file cache
        // size. The memory size is clamped to at most 3, so 5 becomes 3.
        if (null == mIteratorCacheManager) {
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

        // An empty list leaves bMediaListExist false and allocates nothing.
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
       
        if(mTexturePool != null|| mTextureMap != null) {
            Log.e(GetName(), "bind() NG - not null texture pool or map");
        }

        mTexturePool = new TexturePool(mTextureMaxCount);
        mTextureMap = new TextureMap(itemCount);

        mItemsAttributes.reset(GetName() + ".ItemsAttributes", itemCount);

        mBeginIndex = 0;

        // The visible range starts at 0..14 when there are more than 15 items, otherwise
        // 0..count-1, e.g. 0..7 for 8 items.
        if (itemCount > 15) {
            mEndIndex = 14;
        } else {
            mEndIndex = itemCount - 1;
        }

        mTopIndex = 0;
        // The texture window starts as 0..mTextureMaxCount-1, e.g. 0..9 for 10 textures, and is
        // never below 0.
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
        extremeTextureHandle = Texture.createTexture(mSunnyContext);

        // Caching turns on only when a cache manager exists and the scene is not Zoe frames.
        if (null != mIteratorCacheManager && !mIsSceneLocalPhotoZoeFrames) {
            isCacheEnabled = true;
            if(Constants.DEBUG) {
                Log.i(GetName(), "Cache Setup M:" + mMemCacheSize + ",300 H:0,30");
            }
        }

        if(mMediaDecoderManager != null){
            mMediaDecoderManager.setMediaUpdateListener(mUpdateMediaListener);
            mMediaDecoderManager.runMediaDecoder();
            mMediaDecoderManager.setVisibleRange(mBeginIndex, mEndIndex);
        }

        mDirection = 0;
        if(Constants.DEBUG) {
            Log.d(GetName(), "bind-, item count " + itemCount);
        }
    }
}
