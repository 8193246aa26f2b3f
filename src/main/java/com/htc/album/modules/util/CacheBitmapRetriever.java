/*
 * Produces a bitmap for one CacheTask on a background worker, trying the file cache before
 * decoding from source. runTaskInBackground looks up the cache-set settings by the task's custom
 * ID, makes sure the task has a drawable from the bitmap getter, and then tries decodeFromCache
 * and, on a miss, decodeFromSource. onPostProcessInBackground then writes a successful, freshly
 * decoded result to the file cache and tells the cache client manager about it. The mReadFromCache
 * and mWriteToCache flags carry the decision between these steps: a cache hit clears mWriteToCache
 * so the same entry is not written back.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.cache.CacheClientMgr;
import com.htc.sunny2.frameworks.cache.CacheTask;
import com.htc.sunny2.frameworks.cache.IteratorFileCacheManager;

import java.lang.ref.WeakReference;

public class CacheBitmapRetriever extends TaskWorker<CacheTask>
{

    /**
     * Starts true and is narrowed by the cache set's read switch in runTaskInBackground; a
     * subclass constructor can clear it to turn off cache reads entirely.
     */
    protected boolean mReadFromCache = true;
    protected boolean mWriteToCache = true;
    /**
     * Held weakly so a pending task does not keep the Context alive; once it is collected, the
     * cache-client calls are skipped.
     */
    protected WeakReference<Context> mRefContext = null;

    protected MediaCacheManager.IBitmapGetter mBitmapGetter = null;
    
    protected MediaCacheManager.IMediaContentGetter mMediaContentGetter = null;

    /**
     * Leaves mRefContext null and no task assigned, so a subclass must set both before the worker
     * runs.
     */
    protected CacheBitmapRetriever() {
    }
    
    public CacheBitmapRetriever(Context context, CacheTask task, TaskListener<CacheTask> listener)
    {
        super(listener);
        mTask = task;
        mRefContext = new WeakReference<Context>(context);
    }

    protected void setMediaContentGetter(MediaCacheManager.IMediaContentGetter decodeMediaGetter) {
        this.mMediaContentGetter = decodeMediaGetter;
    }
    
    protected void setBitmapGetter(MediaCacheManager.IBitmapGetter bitmapGetter) {
        this.mBitmapGetter = bitmapGetter;
    }
    
    @Override
    protected void onPostProcessInBackground()
    {
        // Writes only on result 0, when writing is still allowed (not cleared by a cache hit or by
        // the set's settings) and the task was not cancelled.
        if (mResult == 0 && mWriteToCache && !isCancelled())
        {
            GalleryBitmapDrawable bmpDrawable = mTask.mBitmapDrawable;
            // A recycled drawable means its bitmap was released after decoding, so nothing is
            // pushed to the file cache.
            if(bmpDrawable != null && bmpDrawable.isRecycled())
            {
                Log.d("CacheBitmapRetriever", "[onPostProcessInBackground] bmpDrawable was recycled.");
                return;
            }
            
            // Writes to slot index 0, the same index decodeFromCache pulls from.
            IteratorFileCacheManager fileCacheMgr = new IteratorFileCacheManager(mTask.mFactor);
            fileCacheMgr.push(mTask, 0);

            try
            {
                Context context = mRefContext.get();
                if (context != null)
                {
                    // Any exception from the cache client is swallowed, so bookkeeping failures
                    // never change the decode outcome.
                    CacheClientMgr.GetMgr().asynAddCache(mTask.mFilePath, mTask.mCacheOutputPath, mTask.mCacheSet, mTask.mFileCacheSize, context);
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    // Returns 0 on success, 1 when cancelled, 2 on failure.
    @Override
    protected int runTaskInBackground()
    {
        // Starts as failure, so every early return and an unknown cache set report 2.
        int result = 2;

        if (isCancelled())
        {
            result = 1;
        }
        else
        {
            Bitmap decodeBmp = null;
            MediaCacheManager.CacheSetInfo cacheSetInfo = MediaCacheManager.getCacheSetInfo(mTask.mCustomCacheSetID);
            if (cacheSetInfo != null)
            {
                if (mBitmapGetter == null)
                {
                    Log.w("CacheBitmapRetriever", "[runTaskInBackground] BitmapGetter is null");
                    return result;
                }
                
                // Keeps a drawable already attached to the task and only asks the getter for one
                // sized by the set's width, height and color depth.
                if (mTask.mBitmapDrawable == null)
                {
                    mTask.mBitmapDrawable = mBitmapGetter.getBitmap(cacheSetInfo.mFileCacheSetID, cacheSetInfo.mWidth, cacheSetInfo.mHeight, cacheSetInfo.mColorDepth);
                }
                
                if(mTask.mBitmapDrawable == null)
                {
                    Log.w("CacheBitmapRetriever", "[runTaskInBackground] mBitmapDrawable is null");
                    return result;
                }
                
                // Both switches must allow reading; a worker that set mReadFromCache false in its
                // constructor never reads, whatever the set says.
                mReadFromCache = cacheSetInfo.mEnableReadFileCache && mReadFromCache ? true : false;
                if (mReadFromCache)
                {
                    decodeBmp = decodeFromCache();
                }

                // The source is decoded only after a cache miss; the write switch is narrowed
                // here, so a cache hit never reaches this point and leaves writing off.
                if (!isCancelled() && decodeBmp == null)
                {
                    mWriteToCache = cacheSetInfo.mEnableWriteFileCache && mWriteToCache ? true : false;
                    decodeBmp = decodeFromSource(cacheSetInfo);
                }

                // Cancellation is checked again after decoding, so a late cancel wins and the
                // decoded bitmap is not stored in the task.
                if (isCancelled())
                {
                    result = 1;
                }
                else if (decodeBmp == null)
                {
                    result = 2;
                }
                else
                {
                    result = 0;
                    mTask.mCacheBmp = decodeBmp;
                }
            }

        }
        
        return result;
    }

    protected Bitmap decodeFromCache()
    {
        IteratorFileCacheManager fileCacheMgr = new IteratorFileCacheManager(mTask.mFactor);
        // Only a pull result of 4 is taken as a hit, and on it the method returns mTask.mCacheBmp.
        if (fileCacheMgr.pull(mTask, 0) == 4)
        {
            try
            {
                Context context = mRefContext.get();
                if (context != null)
                {
                    CacheClientMgr.GetMgr().asynUpdateCache(mTask.mFilePath, mTask.mCacheOutputPath, mTask.mCacheSet, context);
                }
            }
            catch (Exception e)
            {
            }
            // Clearing mWriteToCache keeps onPostProcessInBackground from rewriting the entry that
            // was just read.
            mTask.mLoadFromExif = false;
            mWriteToCache = false;

            return mTask.mCacheBmp;
        }
        return null;
    }

    /**
     * Returns null here, so without an override a cache miss ends with result 2.
     */
    protected Bitmap decodeFromSource(MediaCacheManager.CacheSetInfo cacheSetInfo)
    {
        return null;
    }

    @Override
    public String getTaskID()
    {
        // Joins cache set and file path, so the same file in two sets gets two IDs; null when no
        // task is attached.
        return mTask == null ? null : mTask.mCacheSet + mTask.mFilePath;
    }
    
    @Override
    public void release() {
        super.release();
        
        // Also drops both getters so a released worker keeps no reference to them.
        mBitmapGetter = null;
        mMediaContentGetter = null;
    }
}
