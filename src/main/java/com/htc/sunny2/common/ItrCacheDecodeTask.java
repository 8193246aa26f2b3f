/*
 * Runs one cache pull for a CacheItem as a stepwise task. onSetup can first fill in the item's
 * source width and height by reading only the image header, then asks the IteratorCacheManager to
 * pull the item. Each onIterate call advances the manager's work under a 200 ms deadline. The
 * result code is the state these steps share: 1 or 2 means another step follows, 4 means finished
 * and 3 means failed.
 */
package com.htc.sunny2.common;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.ZoeInfoRetriever;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;

/*
 * Decode source image
 */
public class ItrCacheDecodeTask extends IterationTaskGallery {
	private IteratorCacheManager mIteratorCacheManager = null;
    /**
     * Starts at 3, the failed value, so onIterate returns false until onSetup stores a code from
     * the manager.
     */
    private int mResultCode = 3;
    private long mStartTime = 0;
    /**
     * Set only once onSetup has reached the pull; onCancel uses it to leave the manager alone when
     * nothing was started.
     */
    private boolean mIsSetup = false;
    /**
     * Off by default; enableDecodeSourceWidthHeight turns it on and release turns it off again.
     */
    private boolean mDoDecodeSourceWH = false;

	public ItrCacheDecodeTask() {
		super();
        mID = 1;
    }
    
	@Override
    public boolean onIterate() {
        boolean shouldContinue = false;

        if (shouldContinue()) {
            if (null != mIteratorCacheManager) {
                // Each step is bounded by a deadline 200 ms from now, and the code it returns
                // decides whether another step follows.
                mResultCode = mIteratorCacheManager.executeCacheTask(getTimeLimit());
            }
            shouldContinue = shouldContinue();
        }
        return shouldContinue;
    }

	@Override
    public void onSetup() {
        if (null != mIteratorCacheManager && null != mCacheItem) {
            mStartTime = SystemClock.elapsedRealtime();
            // Only a size still at 0 is probed, so an item already marked -1 by an earlier failed
            // probe is not probed again.
            if (mDoDecodeSourceWH && (mCacheItem.mSourceWidth == 0 || mCacheItem.mSourceHeight == 0)) {
                String oriPath = mCacheItem.mFilePath;
                String filePath = oriPath;
                boolean isZoeV2 = false;
                // For a video item flagged as Zoe, the size is read from its cover image when one
                // exists; otherwise the original path is decoded.
                if (mCacheItem.mIsVideo && mCacheItem.mIsZoe) {
                    isZoeV2 = true;
                    String coverFilePath = ZoeInfoRetriever.getExistedZoeCoverImagePath(filePath);
                    if (coverFilePath != null) {
                        filePath = coverFilePath;
                    }
                }
                getSourceWidthHeight(filePath);

                // Fall back to the Zoe metadata when the cover image gives no valid size
                if (isZoeV2 && (mCacheItem.mSourceWidth == -1 || mCacheItem.mSourceHeight == -1)) {
                    ZoeInfoRetriever zi = new ZoeInfoRetriever();
                    // The metadata is read from the original video path, not from the cover path.
                    zi.setDataSource(oriPath);
                    mCacheItem.mSourceWidth = zi.getPhotoWidth();
                    mCacheItem.mSourceHeight = zi.getPhotoHeight();
                    zi.release();
                }

                if (DEBUG) {
                    Log.d2("ItrCacheDecodeTask", "Path ", oriPath, ", w/h ", mCacheItem.mSourceWidth, "/", mCacheItem.mSourceHeight);
                }
            }
            mIsSetup = true;
            // Source type 17 is the same value the encode task uses as its default source type.
            mResultCode = mIteratorCacheManager.pull(mCacheItem, 17, getTimeLimit());
        } else {
            Log.w("ItrCacheDecodeTask", "IteratorCacheManager or CacheItem is null");
        }
    }

    private void getSourceWidthHeight(String filePath) {
        // Get source width/height
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is decoded, so outWidth and outHeight are filled without allocating
        // pixels.
        options.inJustDecodeBounds = true;
        // Workaround for download image
        if (mCacheItem != null && mCacheItem.mIsCloud) {
            String cacheFilePath = null;
            if (mDownloadMgr != null) {
                Uri thumbUri = mCacheItem.mMediaItem.getCacheThumbnailUri();
                if (thumbUri == null) {
                    thumbUri = mCacheItem.mMediaItem.getThumbnailUri();
                }
                cacheFilePath = mDownloadMgr.getFilePath(mIdx, thumbUri);
            }
            filePath = cacheFilePath;
        }
        try {
            BitmapFactory.decodeFile(filePath, options);
            mCacheItem.mSourceWidth = options.outWidth;
            mCacheItem.mSourceHeight = options.outHeight;
        } catch (Exception e) {
             Log.w("ItrCacheDecodeTask", "[getSourceWidthHeight] decodeFile Exception: Get original image width height error, " + e);
            mCacheItem.mSourceWidth = -1;
            mCacheItem.mSourceHeight = -1;
        }

        // Check for zero width/height
         if (mCacheItem.mSourceWidth == 0 || mCacheItem.mSourceHeight == 0) {
             // A zero in either dimension marks both as -1, the value the exception path also
             // uses, so callers only need to test for -1; for example 640x0 becomes -1x-1.
             mCacheItem.mSourceWidth = -1;
             mCacheItem.mSourceHeight = -1;
             Log.w("ItrCacheDecodeTask", "[getSourceWidthHeight] got zero value of source width/height, reset to invalid value. ");
        }
    }

    @Override
    public void onCancel() {
        if (null != mIteratorCacheManager && mIsSetup) {
            // Drives the manager once more with -1 in place of a clock deadline and ignores the
            // returned code.
            mIteratorCacheManager.executeCacheTask(-1);
        }
    }

    @Override
    public void onEnd() {
        if (DEBUG) {
            if (isFinished()) {
                if (null != mIteratorCacheManager && null != mCacheItem) {
                    Bitmap bmp = mCacheItem.mCacheBmp;
                    if (null != bmp) {
                        Log.d2("ItrCacheDecodeTask", "[onEnd]with bmp");
                    }
                }
            }

            long processTime = SystemClock.elapsedRealtime() - mStartTime;
            // Only runs that take longer than 10 ms are logged.
            if (processTime > 10) {
                Log.d2("ItrCacheDecodeTask", "Spent ", processTime);
            }
        }
    }
    
    private long getTimeLimit() {
        // An absolute deadline on the elapsedRealtime clock, 200 ms ahead of the call.
        return SystemClock.elapsedRealtime() + 200L;
    }

    private boolean shouldContinue() {
        return (mResultCode == 1 || mResultCode == 2);
    }
    
    public boolean isFinished() {
        return mResultCode == 4;
    }
    
    public boolean isFailed() {
        return mResultCode == 3;
    }
    
    @Override
    public void release() {
        if (null != mIteratorCacheManager) {
            // The code goes back to the failed value only when a manager was attached.
            mResultCode = 3;
        }
        mIsSetup = false;
        mDoDecodeSourceWH = false;
        mIteratorCacheManager = null;
        super.release();
    }
    
	public void setIteratorCacheManager(IteratorCacheManager iteratorCacheManager) {
		mIteratorCacheManager = iteratorCacheManager;
	}

    public void enableDecodeSourceWidthHeight() {
        mDoDecodeSourceWH = true;
    }
}
