package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;
import android.os.SystemClock;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.ItrCacheDecodeTask;
import com.htc.sunny2.common.ItrCacheEncodeTask;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;

public class FullFilmViewPreparator extends Preparator
        implements IterationTaskThread.PostReleaseListener {

    protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();
    protected int mBeginIndex = 0, mEndIndex = 0; // beginIndex to endIndex, for current decode quality
    protected int mTopIndex = 0, mBottomIndex = 0;// The range of all decoded texture
    protected int mOffLineTop = 0, mOffLineBottom = 0;
    protected boolean mEnableQualityOptions = false;
    protected int mHQTextureCount = 3, mTopIndexHQ = 0, mBottomIndexHQ = 0;
    protected int mTextureMaxCount;
    protected IMediaList mMediaList;
    protected TextureMap mTextureMap;
    protected TextureMap mTextureMapHQ;
    protected DecodeItem decodeItem;
    protected Texture failTextureHandle;
    protected TexturePool mTexturePool;
    protected TexturePool mTexturePoolHQ;
    protected CacheItem cacheItem;
    protected int mTexturesCount, mTexturesHQCount;
    protected ItemsAttributes mItemsAttributes;
    protected int mDirection;
    protected boolean bIsFullScreenViewInSpeedyFu = false;
    protected boolean bStopHQDecodeSincePurge;
    private boolean mRaiseDecodePriorityForCurrentIndex;

    // Quality 0 is the LQ texture, quality 1 the HQ texture
    protected int findAnItemToDecode() {
        int searchIndex = -1;

        if (!mIsEnableHalfPreferSize) {
            searchIndex = findEQToDecode();
            if (-1 != searchIndex)
                return searchIndex;
        }

        // Find the item which (texture or HQ-texture) is missing
        for (int i = mBeginIndex; i <= mEndIndex; i++) {
            if ((queryTexture(i, 0) == null)) {
                // An offline-decode item outside the offline visible window is not decoded at LQ
                // here. It can still be picked later once mOffLineTop..mOffLineBottom covers it.
                if (!isOffLineDecodeAndNotInOffLineVisibleRange(i)) {
                    searchIndex = i;
                    decodeItem.targetQuality = 0;
                    return searchIndex;
                }
            }
            //LQ texture already exist
            if (mEnableQualityOptions && !bIsFullScreenViewInSpeedyFu) {
                // With raised priority, the HQ texture of this index comes before the LQ textures
                // of its neighbours. With half prefer size on, EQ work also comes before them.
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
                // end and begin are the indexes just before and after i. Each is used only inside
                // mTopIndex..mBottomIndex, so index 0 or the last item never looks past the list.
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

                // HQ of an index in the current range is requested only after its LQ and both
                // neighbours' LQ exist.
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

        // The HQ cursors start at the same place as the LQ cursors but move on their own. An LQ
        // hit returns early without moving the HQ cursors, so LQ work around the range always
        // comes before HQ work at the same distance.
        int searchIndexHQ = mBeginIndex - 1;
        int searchIndexHQNext = mEndIndex + 1;

        // Check LQ or HQ texture, to keep loading both side of texture
        searchIndex = mBeginIndex - 1;
        int searchIndexNext = mEndIndex + 1;

        int loopCount = 0;
        int itemCount = mMediaList.getCount();

        // Only the LQ cursors keep this loop alive. Once both LQ cursors leave
        // mTopIndex..mBottomIndex, any HQ cursor still inside the range is not checked.
        while ((searchIndex >= mTopIndex &&
                searchIndex <= mBottomIndex) ||
                (searchIndexNext <= mBottomIndex &&
                searchIndexNext >= mTopIndex)) {

            // Forward or unset direction looks at the higher index first. Backward looks at the
            // lower index first, so the side the user is moving toward fills sooner.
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

                // An HQ cursor stops moving while SpeedyFu or the purge flag blocks HQ decoding.
                // It moves past indexes outside mTopIndexHQ..mBottomIndexHQ without queueing them,
                // so HQ work stays within the smaller HQ window.
                if (searchIndexHQNext <= mBottomIndex && searchIndexHQNext >= mTopIndex) {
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

            // Each pass moves each cursor by at most one step, so the pass count is capped at the
            // media count. With an empty list, itemCount is 0 and the loop stops after the first
            // pass.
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
     * True only for offline-decode items outside the inclusive range mOffLineTop..mOffLineBottom.
     * For example, with a range of 4..6, index 7 gives true and index 5 gives false.
     */
    protected boolean isOffLineDecodeAndNotInOffLineVisibleRange(int index) {
        return (mItemsAttributes.isOffLineDecode(index) &&
                (index < mOffLineTop || index > mOffLineBottom));
    }

    /**
     * New textures are created until mTextureMaxCount is reached. After that, a texture is taken
     * from an index outside mTopIndex..mBottomIndex, and the listener is told that index expired.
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
            // The fail texture is a shared marker, not a texture owned by one index, so it is
            // never reused for a decode. In that case, or when nothing could be evicted, the pool
            // is used instead.
            if (candidateTexture == failTextureHandle || candidateTexture == null) {
                candidateTexture = mTexturePool.get();
            }
        }
        return candidateTexture;
    }

    /**
     * Same as findATextureToReuse, but for HQ textures, capped by mHQTextureCount (3 by default)
     * and evicted only outside mTopIndexHQ..mBottomIndexHQ.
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
                    // onExpired and then onReady are both sent for the evicted HQ index, so the
                    // listener is told that index changed again after losing its HQ texture.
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

    protected int mSpecificHQCacheFlag;

    /**
     * Queues an asynchronous cache read for decodeItem.contentIndex. Both branches return true,
     * and the result is collected later by processCache.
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
            // LQ reads use cache set 11. The set is switched only when another set is active, to
            // avoid switching again on every decode.
            if (mIteratorCacheManager.getCacheKey() != 11) {
                mIteratorCacheManager.switchCacheSet(11,
                        mMemCacheSize, 300, 16, false);
            }
            cacheItem = new CacheItem(CacheItem.IOTYPE.PULL, 11,
                    decodeItem.contentIdentifier,
                    mediaItem.getDateModified(),
                    (int) mediaItem.getSize(),
                    decodeItem.contentIndex);

            if (mediaItem.alreadyHasDisplayImageDimension()) {
                cacheItem.mSourceWidth = mediaItem.getDisplayImageWidth();
                cacheItem.mSourceHeight = mediaItem.getDisplayImageHeight();
            } else {
                // Width and height 0 mark the source size as unknown.
                // enableDecodeSourceWidthHeight below asks the task to fill them in.
                cacheItem.mSourceWidth = 0;
                cacheItem.mSourceHeight = 0;
            }
            // 2. Create decode task
            cacheItem.mMediaItem = mediaItem;

            cacheItem.mIdentifier = decodeItem.contentIdentifier;
            cacheItem.mUseNativeBitmap = true;
            cacheItem.mIsVideo = mediaItem.isVideo();
            cacheItem.mIsZoe = mediaItem.isZoe();
            cacheItem.mIsCloud = mediaItem.isCloud();
            ItrCacheDecodeTask task = new ItrCacheDecodeTask();
            // Only cloud items get the download manager.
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

    private boolean mIsEnableHalfPreferSize;
    private IterationTaskThread mIterationTaskThread;
    private IterationTask mTask;
    private int mMemCacheSize;
    protected SunnyContext mSunnyContext;
    private IteratorCacheManager mIteratorCacheManager;
    private IImageDownloadManager mImageDownloadMgr;
    protected long mTaskWaitingTime;

    /**
     * HQ version of decodeFromCache. It uses cache set 12 with memory size 0, and may carry
     * mSpecificHQCacheFlag.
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

            // A flag of 0 leaves the CacheItem default flag unchanged.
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
     * Polled repeatedly while a task is pending. Each call either finishes the task, handles a
     * cancel, or runs the stall watchdog.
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
            // The task is released before its result is used. Only cacheItem, which keeps its own
            // bitmap references, is read afterward.
            mTask.release();

            if (isTaskFailed) {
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
                    // The native bitmap handle is preferred over the Java Bitmap when both exist.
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
                        // Returns early so that decodeItem, which decodeOriginalFile now uses, is
                        // not reset below.
                        return;
                    }
                }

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
                // Cleared so that decodeItem.reset() below does not keep a texture that now
                // belongs to the pool or was released.
                decodeItem.textureHandle = null;
            }

            decodeItem.reset();
            if (cacheItem != null) {
                cacheItem.release();
                cacheItem = null;
            }
        } else {
            // mTaskWaitingTime of 0 means no wait is being timed. The first poll of a running task
            // starts the clock.
            if (mTaskWaitingTime == 0) {
                mTaskWaitingTime = SystemClock.elapsedRealtime();
            } else {
                // After more than 2000 ms of waiting, the worker thread is resumed and the clock
                // restarts. If there is no thread, the clock is not reset, so this logs again on
                // every later poll.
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
}
