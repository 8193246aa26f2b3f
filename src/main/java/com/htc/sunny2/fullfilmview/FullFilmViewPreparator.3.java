package com.htc.sunny2.fullfilmview;

import android.content.Context;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.imagelib.ImageLib;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.RenderThreadTask;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.MediaDecoderManager;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Preparator for the full film view. It keeps decoded textures in a normal and an HQ texture map,
 * and recycles them through matching texture pools. mTexturesCount and mTexturesHQCount count live
 * textures, so each release() of a pooled or mapped texture is paired with a decrement.
 */
public class FullFilmViewPreparator extends Preparator implements IterationTaskThread.PostReleaseListener {

    protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
    protected boolean bInitial = false;
    protected boolean mEnableQualityOptions = false;
    protected IMediaList mMediaList;
    protected TextureMap mTextureMap;
    protected TextureMap mTextureMapHQ;
    protected DecodeItem decodeItem;
    protected boolean bStop;
    protected Texture failTextureHandle;
    protected Texture extremeTextureHandle;
    protected int extremeQualityDecodedItemIndex;
    protected String extremeQualityDecodedItemID;
    protected int extremeQualityToDecodeItemIndex;
    protected TexturePool mTexturePool;
    protected TexturePool mTexturePoolHQ;
    protected final Object LOCK;
    protected int mCacheSet;
    protected boolean isCacheEnabled;
    protected CacheItem cacheItem;
    protected boolean bMediaListExist;
    protected int mTexturesCount;
    protected int mTexturesHQCount;
    protected ItemsAttributes mItemsAttributes;
    protected ItemsAttributes mItemsAttributesHQ;
    protected ConcurrentLinkedQueue<CacheItem> mTasks;
    protected ConcurrentLinkedQueue<TileDecodeItem> mTileTasks;
    protected ConcurrentLinkedQueue<AnimationGifDecodeItem> mAnimationGifTasks;
    protected Texture mAnimationGifTextureHandle;
    protected String mAnimationGifDecodedItemID;
    protected MediaDecoderManager mMediaDecoderManager;
    protected UpdateMediaListener mUpdateMediaListener;
    private int mRedirectDataIndex;
    private String mRedirectDataIdentifier;
    private Texture mRedirectDataTextureHQ;
    private int mRedirectZoeIndex;
    private IterationTaskThread mIterationTaskThread;
    private IterationTask mTask;
    protected Context mContext;
    protected SunnyContext mSunnyContext;
    private IteratorCacheManager mIteratorCacheManager;
    private IImageDownloadManager mImageDownloadMgr;
    private CloudDispatcher mCloudDispatcher;
    private CacheItem tempItem;

    /**
     * Tears down all per-list state. Textures go back to their pools or are released, queues are
     * emptied, and the index fields return to -1, so a later bind starts from nothing.
     */
    @Override
    public void unbind(int sourceID) {
        if(Constants.DEBUG)
        Log.d(GetName(), "unbind+");
        if (null == decodeItem) {
            Log.e(GetName(), "decodeItem is null");
        } else if (decodeItem.contentIndex != -1) {
            // Pending iteration tasks are cancelled before the decode texture is pooled or
            // released.
            if (mIterationTaskThread != null) {
                mIterationTaskThread.cancelAllTask();
            }
            // failTextureHandle is one shared placeholder. It is never pooled or released per
            // item, only once further down.
            if (decodeItem.textureHandle != null
                    && decodeItem.textureHandle != failTextureHandle) {
                // targetQuality 0 returns to mTexturePool and 1 to mTexturePoolHQ. Other values
                // return to no pool here, and extremeTextureHandle is released on its own below.
                if (mEnableQualityOptions) {
                    if (decodeItem.targetQuality == 0 && mTexturePool != null) {
                        // put() failing means the pool is full. The texture is then destroyed and
                        // the live count drops by one instead.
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
                    // Without quality options every texture belongs to the normal pool.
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
            mMediaDecoderManager.remvoeAllTask();
            mMediaDecoderManager.setMediaUpdateListener(null);
            clearVideoItemIsSentArray();
        }
        if (mIteratorCacheManager != null) {
            mIteratorCacheManager.freeInvisibleRange();
        }
        if (mIterationTaskThread != null) {
            mIterationTaskThread.cancelAllTask();
        }
        // Both attribute sets are cleared whether or not quality options are enabled.
        mItemsAttributes.clear();
        mItemsAttributesHQ.clear();
        if (null != cacheItem) {
            cacheItem.release();
            cacheItem = null;
        }

        if (null != mTextureMap) {
            Log.e(GetName(), "Release mTextureMap+");
            // Listeners get onExpired for an index before its texture is released, so they drop
            // their reference first.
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
            // The pool size is read once before draining. Each get() hands out one texture to
            // release.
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

        // The placeholder is released only after the maps and pools are drained. Those loops
        // compare against it, and nulling it first would release the shared placeholder for every
        // slot holding it and drop the counts wrongly.
        if (null != failTextureHandle) {
            failTextureHandle.release();
            failTextureHandle = null;
        }
        if (null != extremeTextureHandle) {
            if ( mUpdateListener != null ) {
                mUpdateListener.onExpired(0, extremeQualityDecodedItemIndex, null);
            }
            extremeTextureHandle.release();
            extremeTextureHandle = null;
        }
        // -1 and null mark "no extreme-quality item".
        extremeQualityDecodedItemIndex = -1;
        extremeQualityDecodedItemID = null;
        extremeQualityToDecodeItemIndex = -1;

        if (!mTasks.isEmpty()) {
            // Queued cache items hold resources and are released before the queue is cleared. Tile
            // and GIF queues are only cleared.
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
        // -1 marks no redirect item.
        mRedirectDataIndex = -1;
        mRedirectZoeIndex = -1;

        if (mMediaList != null) {
            Log.e(GetName(), "Release mContentList");
            bMediaListExist = false;
            mMediaList = null;
        }
        setAlwaysRequestRenderThreadRunningAfterProcess(false);
    }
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
            if (bInitial == false) {
                Log.d(GetName(), "bInitial is false, ThumbnailPreparator_deInit -");
                return;
            }
            // bStop makes notifyDataItemChanged return at once from here on.
            bStop = true;
            // the cache manager is released in postReleaseOnThreadEnd once the thread has ended
            if (mIterationTaskThread != null ){
                // The listener is set before release() so that postReleaseOnThreadEnd can run when
                // the thread ends.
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
            mUpdateListener = null;
            mContext = null;
        }
        // mSunnyContext is cleared even when bInitial is false, unlike the fields cleared under
        // LOCK.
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

    @Override
    public void notifyDataItemChanged(int sourceID,int changeIndex) {
        if (Constants.DEBUG)
                Log.d(GetName(), "notifyDataItemChanged+, " + changeIndex );
        synchronized (LOCK) {
            if (bStop == true) {
                return;
            }

            if (decodeItem == null) {
                return;
            }

            // Only when the changed item is the one being decoded are its task cancelled and its
            // texture handed back, by target quality.
            if (decodeItem.contentIndex == changeIndex){
                int currentIndex = decodeItem.contentIndex;
                Texture currentTextureHandle = decodeItem.textureHandle;

                if (mIterationTaskThread != null && mTask != null) {
                    mIterationTaskThread.cancelTask(mTask);
                }
                if (mUpdateListener != null) {
                    mUpdateListener.onExpired(0, currentIndex, null);
                }
                // The inner null check repeats the outer one.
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
                     // An extreme-quality texture is not pooled. Clearing the target index keeps
                     // the changed item from being taken as the pending extreme-quality decode.
                     extremeQualityToDecodeItemIndex = -1;
                }
                decodeItem.reset();
            }
            // The map entry is removed whether or not the item was the current decode item.
            if (mTextureMap != null) {
                Texture currentTextureHandle = mTextureMap.remove(changeIndex);
                if (currentTextureHandle != null
                        && currentTextureHandle != failTextureHandle) {
                    // With no pool the texture cannot be recycled, so it is released and counted
                    // down.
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
                // The cache entry is keyed by the item's path, modification date, size and index.
                // Removing it keeps the next decode from reading the old image from cache.
                if (mIteratorCacheManager != null && null != mMediaList) {
                    IMediaDataGallery item = (IMediaDataGallery) mMediaList.getItem(changeIndex);
                    if (null != item) {
                            mIteratorCacheManager.removeCache(new CacheItem(
                                CacheItem.IOTYPE.REMOVE, mCacheSet, item.getDisplayImageFilePath(),
                                item.getDateModified(), (int) item.getSize(), changeIndex));
                    } else
                        Log.e(GetName(), "notifyDataItemChanged NG - mMediaList is null");
                }
            } else {
                Log.e(GetName(), "notifyDataItemChanged NG - TextureMap is  null");
            }

            // HQ textures exist only when quality options are enabled.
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

    @Override
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
    }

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
                     // Extreme-quality textures are not pooled; only the pending target index is
                     // cleared.
                     extremeQualityToDecodeItemIndex = -1;
                }
                decodeItem.reset();
            }
        }
        return result;
    }

}
