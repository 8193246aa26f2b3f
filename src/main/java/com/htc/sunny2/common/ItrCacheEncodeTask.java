/*
 * Runs one cache push for a CacheItem: onSetup hands the item to the IteratorCacheManager with the
 * current source type, and onIterate advances that work under a 200 ms deadline while the result
 * code is 1 or 2. While the item is attached its bitmap is marked as not recyclable, and onCancel
 * and onEnd mark it recyclable again.
 */
package com.htc.sunny2.common;

import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.cache.IteratorCacheManager;

public class ItrCacheEncodeTask extends IterationTaskGallery {
	private IteratorCacheManager mIteratorCacheManager = null;
    /**
     * Starts at 3, the failed value, so onIterate returns false until onSetup stores the push
     * result.
     */
    private int mResultCode = 3;
    /**
     * Defaults to 17 and is set back to 17 by release; setCacheSourceType changes it for the next
     * push.
     */
    private int mSourceType = 17;
    private long mStartTime = 0;
    private boolean mIsSetup = false;

    public ItrCacheEncodeTask() {
        super();
        mID = 2;
    }
    
    @Override
    public void setCacheItem(CacheItem cacheItem) {
        super.setCacheItem(cacheItem);
        if (null != mCacheItem) {
            // Keeps the bitmap from being recycled while it is pushed; onCancel and onEnd undo
            // this.
            mCacheItem.setAllowRecycleBitmap(false);
        }
    }

    @Override
    public boolean onIterate() {
        boolean shouldContinue = false;

        if (shouldContinue()) {
            if (null != mIteratorCacheManager) {
                mResultCode = mIteratorCacheManager.executeCacheTask(getTimeLimit());
            }
            shouldContinue = shouldContinue();
        }
        return shouldContinue;
    }

    @Override
    public void onSetup() {
        if (null != mIteratorCacheManager) {
            mIsSetup = true;
            mStartTime = SystemClock.elapsedRealtime();
            mResultCode = mIteratorCacheManager.push(mCacheItem, mSourceType, getTimeLimit());
        }
    }

    @Override
    public void onCancel() {
        if (null != mIteratorCacheManager && mIsSetup) {
            // Drives the manager once with a deadline of -1, and only if setup ran.
            mIteratorCacheManager.executeCacheTask(-1);
        }
        if (mCacheItem != null) {
            mCacheItem.setAllowRecycleBitmap(true);
        }
    }

    @Override
    public void onEnd() {
        if (DEBUG) {
            Log.d("ItrCacheEncodeTask", "[ItrCacheEncodeTask][onEnd] Total spent " + (SystemClock.elapsedRealtime() - mStartTime));
        }
        if (mCacheItem != null) {
            mCacheItem.setAllowRecycleBitmap(true);
        }
    }

    private long getTimeLimit() {
        return SystemClock.elapsedRealtime() + 200L;
    }

    private boolean shouldContinue() {
        return (mResultCode == 1 || mResultCode == 2);
    }
    
    public boolean isFailed() {
        return mResultCode == 3;
    }
    
    @Override
    public void release() {
        if (null != mIteratorCacheManager) {
            mResultCode = 3;
        }
        mIsSetup = false;
        mSourceType = 17;
        mIteratorCacheManager = null;
        super.release();
    }
    
    public void setCacheSourceType(int cacheSourceType) {
        mSourceType = cacheSourceType;
    }
 
    public void setIteratorCacheManager(IteratorCacheManager iteratorCacheManager) {
        mIteratorCacheManager = iteratorCacheManager;
    }
}
