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

public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener {

    public interface TileTextureReadyListener {
        public void onTileTextureReadyIRT(TileDecodeItem item);
    }

    public void setTileTextureReadyListener(TileTextureReadyListener listener) {
        this.mTileTextureReadyListener = listener;
    }

    public interface AnimationGifTextureReadyListener {
        public void onAnimationGifTextureReadyIRT(AnimationGifDecodeItem animationGifDecodeItem);
    }

    public void setAnimationGifTextureReadyListener(AnimationGifTextureReadyListener listener) {
        this.mAnimationGifTextureReadyListener = listener;
    }

    public interface LoadingNotifyListener {
        /**
         * This callback notifies load status.
         *
         * @param status new loading status
         */
        public void onLoadingStatusChange(int status);
    }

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

    protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
	protected final Object mLock = new Object();
    protected LoadingNotifyListener mLoadingNotifyListener;
    protected TileTextureReadyListener mTileTextureReadyListener;
    protected AnimationGifTextureReadyListener mAnimationGifTextureReadyListener;
    protected int mOldLoadingStatus = 0;
    protected DecodeStatusListener mDecodeStatusListener;

    protected boolean bInitial=false;

    protected int mBeginIndex = 0;
    protected int mEndIndex = 0;
    protected int mTopIndex = 0;
    protected int mBottomIndex = 0;
    protected int mOffLineTop = 0;
    protected int mOffLineBottom = 0;

    protected int mScreenLongDimension = 0;
    protected int mScreenShortDimension = 0;
    protected boolean mEnableQualityOptions = false;
    protected int mHQTextureCount = 3;
    protected int mTopIndexHQ = 0;
    protected int mBottomIndexHQ = 0;

    /**
     * Number of items downloaded ahead of the current one. It is final and not changed at run
     * time.
     */
    private final int mPreDownloadCount = 3;

    protected int    mTextureMaxCount = 0;
    protected int    mTextureMaxCount_backup = 0;
    protected IMediaList mMediaList = null;
    protected int    mSunnyEnvironment = 0;

    protected TextureMap mTextureMap = null;
    protected TextureMap mTextureMapHQ = null;

    protected DecodeItem decodeItem = null;
    protected boolean bStop = false;
    protected Texture failTextureHandle=null;
    protected Texture extremeTextureHandle=null;
    /**
     * -1 means no item currently holds the extreme-quality texture.
     */
    protected int extremeQualityDecodedItemIndex=-1;
    protected String extremeQualityDecodedItemID = null;
    /**
     * -1 means no extreme-quality decode is pending.
     */
    protected int extremeQualityToDecodeItemIndex=-1;

    protected TexturePool mTexturePool = null;
    protected TexturePool mTexturePoolHQ = null;
    protected final Object LOCK = new Object();
    protected int mImageWidth = 0;
    protected int mImageHeight = 0;
    protected int mScaleType = 0;
    protected int mCacheSet = 0;
    protected boolean isCacheEnabled = false;
    protected CacheItem cacheItem = null;
    protected boolean bMediaListExist = false;
    protected Object lockVideo = new Object();
    protected Object lockTextureMap = new Object();

    protected int mTexturesCount = 0;
    protected int mTexturesHQCount = 0;

    protected ItemsAttributes mItemsAttributes = new ItemsAttributes();
    protected ItemsAttributes mItemsAttributesHQ = new ItemsAttributes();
    protected ConcurrentLinkedQueue<CacheItem> mTasks = new ConcurrentLinkedQueue<CacheItem>();
    protected ConcurrentLinkedQueue<TileDecodeItem> mTileTasks = new ConcurrentLinkedQueue<TileDecodeItem>();
    protected ConcurrentLinkedQueue<AnimationGifDecodeItem> mAnimationGifTasks = new ConcurrentLinkedQueue<AnimationGifDecodeItem>();
    protected Texture mAnimationGifTextureHandle = null;
    protected String mAnimationGifDecodedItemID = null;
    protected MediaDecoderManager mMediaDecoderManager = null;
    protected UpdateMediaListener mUpdateMediaListener = null;

    protected int mDirection;

    protected boolean bIsFullScreenViewInSpeedyFu = false;
    protected boolean bStopHQDecodeSincePurge = false;

    protected boolean bIndexChangeFlag = false;
    protected long mDecodeIdleBeforeTimeMillis = 0;
    protected long mTaskWaitingTime = 0;

    private boolean mRaisePriorityOnce = false;

    private boolean mIsEnableHalfPreferSize = false;

    // whether a double-tap zoom is in progress
    private boolean mIsDoubleTapZooming=false;

    // for redirect data
    private int mRedirectDataIndex = -1;
    private String mRedirectDataIdentifier = null;
    private Texture mRedirectDataTextureHQ = null;

    // for redirect zoeFrames
    private int mRedirectZoeIndex = -1;
    private int mRedirectZoeCoverIndex = -1;

    private long mTimerForRetryFailVideo = -1;
    private int mRetryCountForFailVideo = 0;
    /**
     * Keyed by item index. SparseArray avoids boxing the int keys.
     */
    private SparseArray<Boolean> mRetryDecodeVideoArray = new SparseArray<Boolean>();

    private IterationTaskThread mIterationTaskThread = null;
    private IterationTask mTask=null;
    protected ConcurrentLinkedQueue<IterationTask> mTaskQueue = new ConcurrentLinkedQueue<IterationTask>();
    private CallbackListener mCallbackListener = new CallbackListener();
    private int mMemCacheSize = 0;
    private int mFileCacheSize = 0;
    protected Context mContext = null;
    protected SunnyContext mSunnyContext = null;
    private IteratorCacheManager mIteratorCacheManager = null;
    protected int mSpecificHQCacheFlag = 0;

    protected SSurfaceViewInitBackgroundCallback mSSurfaceViewInitBackgroundCallback = null;

    private IImageDownloadManager mImageDownloadMgr = null;
    private CloudDispatcher mCloudDispatcher = null;

    private int mScrollState = 0;
    private boolean mRaiseDecodePriorityForCurrentIndex = false;

    private SceneLocalPhotoFullscreen.ILoadingStatusCallback mDownloadStateCallback = null;

    protected class DecodeItem {
        private int contentIndex = -1;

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

        /**
         * Restores the same defaults as the field initializers, so a reused DecodeItem cannot
         * carry state over from a previous decode. -1 marks an unset index or size.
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

    private IImageDownloadCallback mImageDownloadCallback = new IImageDownloadCallback() {
        @Override
        public void onDownloadSuccess(int dataIndex, String listUri, int quality, Uri sdcardUri, Bundle bd) {
            // Results arriving while paused or stopped are dropped and not queued, so nothing
            // updates the list after stop.
            if(mIsPaused || bStop){
                return;
            }
            // Read once into a local, so a concurrent reassignment of mMediaList cannot turn the
            // null check stale.
            IMediaList ml = mMediaList;
            if (ml != null) {
                Object o = ml.getItem(dataIndex);
                if (o != null && o instanceof GalleryMedia) {
                    GalleryMedia media = (GalleryMedia) o;
                    String thumbnailUrl = media.getThumbnailUrl();

                    if (listUri != null) {
                        // Only a result for the media's current thumbnail URL is applied. A
                        // finished download for an older URL is ignored. listUri is non-null here,
                        // so equals() also copes with a null thumbnail URL.
                        if ((listUri == thumbnailUrl) || (listUri.equals(thumbnailUrl))) {
                            media.setCacheThumbnailUri(sdcardUri);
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
            // Same pause and stop guard as onDownloadSuccess.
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
                            media.setCacheThumbnailUri(null);
                            // An error clears the cached URI. The token-expired flag follows the
                            // error bundle, set or cleared, so a later retry sees the latest
                            // state.
                            if (PPDownloadUtil.isTokenExpired(bd)) {
                                media.tokenExpired();
                            } else {
                                media.resetTokenExpired();
                            }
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
    /**
     * Guards mIsPaused, which the download callbacks read before touching the media list.
     */
    private final Object LOCK_PAUSE = new Object();
    private boolean mEnableDecodeLQFromExif = false;
    protected boolean mIsSceneLocalPhotoZoeFrames = false;

    public void raisePriorityOnce() {
        this.mRaisePriorityOnce=true;
    }

    /**
     * Runs under mLock, the same lock as notifyLoadingStatus, so the decode-status and
     * loading-status callbacks never run at the same time.
     */
    protected void updateDecodeStatus(int itemIndex, int decodeStatus) {
        synchronized (mLock) {
            if (null != mDecodeStatusListener) {
                mDecodeStatusListener.onDecodeStatusUpdated(itemIndex, decodeStatus);
            }
        }
    }

    /**
     * Reports only real changes of status. Status 1 keeps the render thread running after each
     * process pass, and status 2 lets it idle. Any other value is only passed to the listener.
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

    public FullFilmViewPreparator(Object _env, String _name) {
        super(_env, _name);
        // The render thread is not kept running until loading status 1 is reported.
        setAlwaysRequestRenderThreadRunningAfterProcess(false);
    }

    private class CallbackListener implements IterationTask.TaskCallbackListener {
        @Override
        public void onTaskStart(IterationTask task) {
        }

        @Override
        public void onTaskEnd(Bundle bd, IterationTask task) {
        }

        @Override
        public void onTaskCancel(IterationTask task) {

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

    protected class UpdateMediaListener implements MediaDecoderManager.IMediaUpdateListener{
        @Override
        public void onMediaDecodeEnd(MediaDecodeItem media) {
            // Decoded media is queued and not handled here. The concurrent queue lets this
            // callback add from any thread.
            mTasks.add(media);
        }
    }

    /**
     * Evicts every cached texture of one item. The listener is told first, so it stops drawing the
     * item before its textures are reused. Evicted textures go back to their pool when possible
     * and are released otherwise.
     */
    private void removeTextureCache(int indexItem) {
        // remove old texture
        mUpdateListener.onExpired(0, indexItem, null);

        Texture oldHandle;
        if (mTextureMap != null) {
            oldHandle = mTextureMap.get(indexItem);
            // The shared failure texture is left in the map and is never pooled or released,
            // because other items may show the same handle.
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

        // The HQ map is only looked at while quality options are on. HQ textures cached while the
        // option was off stay put.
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
            // A fresh empty texture replaces the released one, so this field never points at a
            // released texture. The index is reset to -1, meaning no item owns it.
            extremeTextureHandle = Texture.createTexture(mSunnyContext);
            setExtremeQualityItemIndex(-1);
        }
    }

}
