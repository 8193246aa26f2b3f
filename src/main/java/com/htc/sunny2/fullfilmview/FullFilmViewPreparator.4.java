package com.htc.sunny2.fullfilmview;
import android.os.SystemClock;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.common.MediaDecoderManager;
import com.htc.sunny2.common.TextureMap;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;
import java.util.concurrent.ConcurrentLinkedQueue;

public class FullFilmViewPreparator extends Preparator implements com.htc.sunny2.common.IterationTaskThread.PostReleaseListener
{
    protected static final String TAG = FullFilmViewPreparator.class.getSimpleName();

    protected AnimationGifTextureReadyListener mAnimationGifTextureReadyListener;

    protected TileTextureReadyListener mTileTextureReadyListener;

    protected boolean isCacheEnabled;
    protected com.htc.sunny2.common.CacheItem cacheItem;

    protected boolean bStop;
    protected boolean bInitial = false;

    protected boolean bMediaListExist;

    protected int mBeginIndex = 0;
    protected int mEndIndex = 0;
    protected int mTopIndex = 0;
    protected int mBottomIndex = 0;

    protected boolean mEnableQualityOptions = false;
    protected IMediaList mMediaList;
    protected TextureMap mTextureMap;
    protected TextureMap mTextureMapHQ;

    protected int extremeQualityDecodedItemIndex;
    protected String extremeQualityDecodedItemID;
    protected int extremeQualityToDecodeItemIndex;
    protected Texture extremeTextureHandle;

    protected boolean bIsFullScreenViewInSpeedyFu;

    protected DecodeItem decodeItem;

    // Target quality: 0 = default, 1 = high, 2 = extreme.
    // Loading status: 1 = working, 2 = idle.
    @SuppressWarnings("deprecation")
    @Override protected boolean onProcessPreparation(final long limitedTimeMillis)
    {
        // Each pass is bounded by limitedTimeMillis and does at most one unit of each kind of
        // work. Returning false ends preparation (stop, or no reusable texture); true asks for
        // another pass.
        if(bStop)
        {
            Log.e(GetName(), "onProcessPreparationIRT_Force stop");
            notifyLoadingStatus(2);
            mSSurfaceViewInitBackgroundCallback = null;
            return false;
        }
        synchronized (LOCK_PAUSE)
        {
            if(mIsPaused)
            {
                notifyLoadingStatus(2);
                mSSurfaceViewInitBackgroundCallback = null;
                return true;
            }
        }
        if(mDecodeIdleBeforeTimeMillis != 0L)
        {
            long currentTimeMills = SystemClock.elapsedRealtime();
            // The idle window ends once its deadline is reached. It is also cleared during the
            // first 2 seconds of uptime. Either way this pass still does no work.
            if(currentTimeMills >= mDecodeIdleBeforeTimeMillis ||
                    (currentTimeMills < 2000L))
            {
                mDecodeIdleBeforeTimeMillis = 0L;
            }
            // Sampled by clock so the idle log shows only on calls landing in the first 20 ms of
            // each 200 ms.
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

        if(mSSurfaceViewInitBackgroundCallback != null)
        {
            useBackgroundImageTextureAsLastImageLQ();
            mSSurfaceViewInitBackgroundCallback = null;
        }

        if(mUpdateListener == null)
        {
            Log.e(GetName(), "onProcessPreparationIRT_mUpdateListener is null");
        }

        // limitedTimeMillis is an absolute elapsedRealtime deadline, so time already spent above
        // counts against it.
        if (isTimeExpired(limitedTimeMillis))
        {
            return true;
        }

        // Checked again because the background texture step above may have taken time.
        if(bStop)
        {
            Log.e(GetName(), "Stop preparator");
            notifyLoadingStatus(2);
            return false;
        }

        synchronized (LOCK)
        {
            final boolean hasTileTaskDone;
            if(!mTileTasks.isEmpty())
            {
                notifyLoadingStatus(1);

                // Only one tile per pass. If nobody listens, the bitmap is dropped and no texture
                // is made.
                TileDecodeItem tileItem = mTileTasks.remove();
                if(tileItem.bitmap != null)
                {
                    if( mTileTextureReadyListener != null)
                    {
                        // The texture is created and realized before the listener is told, so the
                        // listener gets a usable handle.
                        tileItem.texture = Texture.createTexture(mSunnyContext, tileItem.bitmap);
                        Sunny.Texture_Realize(tileItem.texture.getHandler());
                        mTileTextureReadyListener.onTileTextureReadyIRT(tileItem);
                    }
                    else
                    {
                        tileItem.bitmap = null;
                    }
                }
                // Set even when the tile had no bitmap, so the idle check below still treats this
                // pass as busy.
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
            if(!mAnimationGifTasks.isEmpty())
            {
                notifyLoadingStatus(1);

                AnimationGifDecodeItem animationGifDecodeItem = mAnimationGifTasks.remove();
                if(animationGifDecodeItem.bitmap != null)
                {
                    if( mAnimationGifTextureReadyListener != null)
                    {
                        // A single GIF texture handle is reused, so the previous frame is purged
                        // before the new bitmap is uploaded.
                        purgeTextureAnimationGif();

                        Sunny.Texture_SetupByAndroidBitmapAndRealize(mAnimationGifTextureHandle.getHandler(), animationGifDecodeItem.bitmap);
                        mAnimationGifTextureHandle.setWidth( animationGifDecodeItem.bitmap.getWidth() );
                        mAnimationGifTextureHandle.setHeight( animationGifDecodeItem.bitmap.getHeight() );

                        mAnimationGifTextureHandle.setSourceWidth( animationGifDecodeItem.sourceBitmapWidth );
                        mAnimationGifTextureHandle.setSourceHeight( animationGifDecodeItem.sourceBitmapHeight );

                        animationGifDecodeItem.texture = mAnimationGifTextureHandle;
                        // Remembers which item the GIF texture now shows.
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

            if (decodeItem == null)
            {
                Log.e(GetName(), "DecodeItem is null");
                notifyLoadingStatus(2);
                return true;
            }

            // An item in progress is dropped if it left the visible window
            // (mTopIndex..mBottomIndex). An extreme-quality item is also dropped if it left
            // mBeginIndex..mEndIndex. High quality is dropped while bIsFullScreenViewInSpeedyFu is
            // set. contentIndex -1 means idle and never expires.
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

                // Unused textures go back to their pool. If the pool is full the texture is
                // released and the live count lowered, so the count keeps matching the textures
                // that exist.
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
                    // The extreme texture is the single extremeTextureHandle and is not pooled.
                    // Clearing the pending index keeps findEQToDecode from choosing the same item
                    // again.
                    extremeQualityToDecodeItemIndex = -1;
                }

                decodeItem.reset();
            }

            // Fires once the retry time falls before this pass's deadline; -1 disarms it. A value
            // of 0 or below is never acted on.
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
                    notifyLoadingStatus(1);
                }

                // Thumbnail work takes priority: if it ran, no full image is started this pass.
                if(processMediaThumbnail(limitedTimeMillis))
                {
                    return true;
                }

                decodeItem.contentIndex = findAnItemToDecode();
                if(decodeItem.contentIndex == -1) // No item need to decode
                {
                    // Loading is reported idle only when no decoder or thumbnail work is pending,
                    // no tile is queued, this pass did no tile or GIF work, and the video retry
                    // timer is stopped.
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

                // Texture source depends on quality: reuse pools for default and high, the one
                // dedicated handle for extreme.
                if(decodeItem.targetQuality == 0)
                    decodeItem.textureHandle = findATextureToReuse(decodeItem.contentIndex);
                else if(decodeItem.targetQuality == 1)
                    decodeItem.textureHandle = findAHQTextureToReuse(decodeItem.contentIndex);
                else if(decodeItem.targetQuality == 2) {
                    decodeItem.textureHandle = extremeTextureHandle;
                }

                // No texture is available, so the item is abandoned and tried again on a later
                // pass.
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

                // failTextureHandle is shared and must not be drawn into. A pooled texture is used
                // instead. Extreme quality has no pool, so that case ends preparation.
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

                // Extreme quality and the redirect item always decode from the source file. The
                // cache is only used for default and high quality.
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
     * The deadline is inclusive: reaching it exactly counts as expired.
     */
    protected boolean isTimeExpired(long limitedTimeMillis)
    {
    	return SystemClock.elapsedRealtime() >= limitedTimeMillis;
    }

    // Returns the index of the item to decode in extreme quality, or -1 if there is none
    private int findEQToDecode()
    {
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
                // Moves the pending index to decoded and clears the pending one, so this returns
                // -1.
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

    protected Texture failTextureHandle;

    protected TexturePool mTexturePool;
    protected TexturePool mTexturePoolHQ;
    /**
     * Held for a whole preparation pass, which covers the task queues and decodeItem.
     */
    protected final Object LOCK;

    protected Texture mAnimationGifTextureHandle;
    protected String mAnimationGifDecodedItemID;
    protected MediaDecoderManager mMediaDecoderManager;
    protected long mDecodeIdleBeforeTimeMillis;
    protected ConcurrentLinkedQueue<CacheItem> mTasks;
    protected ConcurrentLinkedQueue<TileDecodeItem> mTileTasks;
    protected ConcurrentLinkedQueue<AnimationGifDecodeItem> mAnimationGifTasks;

    protected int mTexturesCount;
    protected int mTexturesHQCount;

    /**
     * Positive values are a retry time in the elapsedRealtime base. -1 means disarmed.
     */
    private long mTimerForRetryFailVideo;

    private int mRedirectDataIndex;

    private IterationTaskThread mIterationTaskThread;
    private IterationTask mTask;
    protected SunnyContext mSunnyContext;
    protected SSurfaceViewInitBackgroundCallback mSSurfaceViewInitBackgroundCallback;

    private boolean mIsPaused;
    private final Object LOCK_PAUSE;
}
