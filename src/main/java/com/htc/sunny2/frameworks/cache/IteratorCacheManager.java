/*
 * Layers a keyed set of count-based memory caches over an optional file cache for CacheTask
 * bitmaps. push and pull take a performanceFactor bit mask that chooses the tiers, checking memory
 * first. When a file-cache pull or executeCacheTask succeeds, the file cache's current task is
 * copied into memory if its mCacheType is 2. switchCacheSet selects or rebuilds the memory cache
 * for a key and switches the file cache set, while setVisibleRange tells the current memory cache
 * which positions are on screen. Bitmap lookups, inserts and removals hold mLocker.
 */
package com.htc.sunny2.frameworks.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.HashMap;
import java.util.Iterator;

public class IteratorCacheManager  {
	private static final String LOG_TAG = IteratorCacheManager.class.getName();

	/**
	 * A positive size enables the memory tier and creates the default set under key -1. With 0 or
	 * less the memory tier stays disabled for the object's life, since nothing else sets
	 * mEnableMemCache.
	 */
	public IteratorCacheManager(int defaultCacheSize) {
		
		if (defaultCacheSize > 0) {
			mEnableMemCache	= true;
			newMemoryCacheSet(-1, defaultCacheSize);
		}
	}
	
	/**
	 * Creates the cache even when the memory tier is disabled, replacing any cache already under
	 * the key. The return value says whether the memory tier is enabled, not whether creation
	 * worked.
	 */
	public boolean newMemoryCacheSet(int cacheKey, int cacheSize) {
		newMemoryCache(cacheKey, cacheSize);
		return mEnableMemCache;
	}
	
	/**
	 * A size of 0 or less disables the file tier but keeps any existing mFileCache object.
	 */
	public boolean enableFileCache(Context ctx, int defaultCacheSize) {
		mEnableFileCache = defaultCacheSize > 0;
		
		if (mEnableFileCache) {
			mFileCache = new IteratorFileCacheManager(ctx, defaultCacheSize);
		}
		
		return mEnableFileCache;
	}
	
	// Result codes: 3 = prepare, 4 = success. Source flags: 0x1 = memory cache, 0x10 = file cache.
	public int push(CacheTask task, int performanceFactor, long checkTime) {
		// Starts at 3 (prepare). The memory bit 0x1 sets 4 (success), and if the file bit 0x10 is
		// also set, the file cache's result replaces it. For example, factor 0x11 with the file
		// tier on returns whatever mFileCache.push returns.
		int retResultValue = 3;
		
		if ((performanceFactor & 1) != 0) {
			pushMemBitmap(task);
			retResultValue = 4;		//No matter the task is in memory cache set or not, the result is always success
		}
		
		if (mEnableFileCache && mFileCache != null && (performanceFactor & 0x10) != 0) {
			retResultValue = mFileCache.push(task, checkTime);
		}
		
		return retResultValue;		//result code
	}

	/**
	 * A memory hit stores the bitmap in task.mCacheBmp and skips the file cache. On a miss with
	 * bit 0x10 set, the file cache's result is returned, and a 4 is copied into memory by
	 * saveToMemCache. For example, factor 0x1 with a miss returns 3.
	 */
	public int pull(CacheTask task, int performanceFactor, long checkTime) {
		Bitmap bmp = null;
		int retResultValue = 3;

		if ((performanceFactor & 1) != 0) {
			bmp = pullMemBitmap(task);
			
			if (bmp != null) {
				retResultValue = 4;
				
				if (task != null) {
					task.mCacheBmp = bmp;
				}
			}
			
			//bmp can be null
		}
		
		if (null==bmp && mEnableFileCache && mFileCache != null && (performanceFactor & 0x10) != 0) {
			retResultValue = mFileCache.pull(task, checkTime);
			saveToMemCache(retResultValue);
		}
		
		return retResultValue;		//result code
	}
	
	/**
	 * Runs the file cache's pending work whenever mFileCache exists, even if the file tier is
	 * disabled. Returns 3 when there is no file cache.
	 */
	public int executeCacheTask(long checkTime) {
		int retResultValue = 3;
		
		if(mFileCache != null)
			retResultValue = mFileCache.execute(checkTime);
			
		saveToMemCache(retResultValue);
		
		return retResultValue;
	}
	
	/**
	 * Only a success code (4) together with a file-cache task of mCacheType 2 is copied into the
	 * memory cache. The returned flag says whether that happened, and the callers here ignore it.
	 */
	private boolean saveToMemCache(int retResultValue) {
		boolean isMemory = false;
		
		if (mEnableFileCache && mFileCache != null) {
			if (4 == retResultValue) {
				final CacheTask task = mFileCache.getCacheTask();
				
				if (task != null && task.mCacheType == 2) {
					pushMemBitmap(task);
					isMemory = true;
				}
			}
		}
		
		return isMemory;
	}
	
	/**
	 * Removes the entry by cache set and file path from memory, then from the file cache if that
	 * tier is enabled. task must not be null.
	 */
	public void removeCache(CacheTask task) {
		removeMemBitmap(task.mCacheSet, task.mFilePath);
		if (mEnableFileCache && mFileCache != null) {
			mFileCache.remove(task);
		}
	}
	
	/**
	 * Empties only the current memory cache. Other cache sets and the file cache are untouched.
	 */
	public void clear() {
		if (mMemCache != null) {
			mMemCache.clear();
		}
	}

	/**
	 * Clears every memory cache set but keeps the sets in the map, then releases the file cache.
	 */
	public void release() {		
		Log.i(LOG_TAG, "[release] Release now...");
		
		HashMap<Integer,MemoryCacheBitmapByCount> cacheSet;
		synchronized(mMemCacheSet) {
			cacheSet = mMemCacheSet;
		}
		Iterator<MemoryCacheBitmapByCount> iter = cacheSet.values().iterator();
		while(iter.hasNext()) {
			iter.next().clear();
		}
		
		if (mEnableFileCache && mFileCache != null) {
			mFileCache.release();
		}
	}
	
	/**
	 * Switches to the key's cache. If that cache exists with the same capacity, it is trimmed
	 * instead of rebuilt: only the invisible range is freed when isPreloadSensePerformance is
	 * true, otherwise everything is cleared. A missing cache or a different size creates a fresh
	 * one. For example, with capacity 60 and a new size of 60 the cache is kept, while a new size
	 * of 80 replaces it.
	 */
	public void resetMemoryCacheSize(int cacheKey, int memCacheSize, int encodeConstantCount, int bitmapPerformanceFactor, boolean isPreloadSensePerformance) {
		boolean isNew = false;
		
		if (mEnableMemCache) {
			switchCache(cacheKey);
			isNew = true;
			if (mMemCache != null) {
				isNew = memCacheSize != mMemCache.getCapacity() ? true : false;
			}
			
			if (!isNew) {
				//Free invisible's cache
				if (isPreloadSensePerformance) {
					freeInvisibleRange();
				} else {
					mMemCache.clear();
				}
			}
			
			if (isNew) {
				newMemoryCache(cacheKey, memCacheSize);
			}
		}
		
		if (mEnableFileCache) {
			mFileCache.switchCacheSet(cacheKey, encodeConstantCount, bitmapPerformanceFactor);
		}
	}
	
	public void switchCacheSet(int cacheKey, int memoryCacheSetSize, int encodeConstantCount, int bitmapPerformanceFactor, boolean isPreloadSensePerformance) {
		resetMemoryCacheSize(cacheKey, memoryCacheSetSize, encodeConstantCount, bitmapPerformanceFactor, isPreloadSensePerformance);
	}
	
	/**
	 * Shifts the range into 0..mMaxSize while keeping its length where possible. For example,
	 * start -3 and end 7 becomes 0..10. With mMaxSize 8, start 4 and end 12 gives an offset of 4,
	 * so the range becomes 0..8.
	 */
	public void setVisibleRange(int start, int end) {
		mVisibleStart = start;
		mVisibleEnd = end;
		if ( mVisibleStart < 0 ){
			//shift the range so it starts at 0
			mVisibleEnd = mVisibleEnd + (-mVisibleStart) ;
			mVisibleStart = 0 ;
		}
		
		if ( mMaxSize > 0 && mVisibleEnd > mMaxSize ){
			//shift the range back so it ends at mMaxSize
			int offset = mVisibleEnd-mMaxSize ;
			mVisibleEnd = mMaxSize;
			mVisibleStart = mVisibleStart - offset ;
			if ( mVisibleStart < 0 ) mVisibleStart = 0;
		}
        if (mEnableMemCache) {
            MemoryCacheBitmapByCount memCache = mMemCache;
            if (memCache != null) {
                memCache.setVisibleRange(mVisibleStart, mVisibleEnd);
            } else {
                Log.w(LOG_TAG, "[setVisibleRange] null memory cache set assigned!!");
            }

        }
    }
	
	//Returns true if a memory cache already exists for the key
	private boolean switchCache(int cacheKey) {
		// Sets the current key even when no cache exists for it, leaving mMemCache null.
		// resetMemoryCacheSize then creates a cache in that case.
		synchronized(mLocker) {
			
			if (Constants.DEBUG) {
				Log.e(LOG_TAG, "[switchCache] Switch key from " + mMemCacheKey +  " to " + cacheKey);
			}
			
			mMemCache = null;
			mMemCacheKey = cacheKey;
			
			if (mMemCacheSet.size() > 0) mMemCache = mMemCacheSet.get(mMemCacheKey);
			
			return mMemCache != null;
		}
	}
	
	public void freeInvisibleRange() {
		synchronized(mLocker) {
			Log.e(LOG_TAG, "[freeInvisibleRange] CacheKey = " + mMemCacheKey + ", visible range = " + mVisibleStart + " ~ " + mVisibleEnd);
			if (mMemCache != null) {
				mMemCache.removeInvisibleRange();
			}
		}
	}
	
	private void removeMemoryCache(int cacheKey) {
		// Clears the cache's bitmaps before dropping it from the set.
		synchronized(mLocker) {
			Log.e(LOG_TAG, "[removeMemoryCache] Remove cache key " + cacheKey);
			MemoryCacheBitmapByCount cache = getMemCache(cacheKey);
			if (cache != null) {
				cache.clear();
				mMemCacheSet.remove(cacheKey);
			}
		}
	}
	
	/**
	 * Discards any old cache under the key, then makes the new cache both stored in the set and
	 * current.
	 */
	private void newMemoryCache(int cacheKey, int cacheSize) {
		removeMemoryCache(cacheKey);
		
		Log.e(LOG_TAG, "[newMemoryCache] New cache key " + cacheKey + " with size " + cacheSize);
		
		mMemCache = new MemoryCacheBitmapByCount(cacheSize);
		mMemCacheKey = cacheKey;
		mMemCacheSet.put(mMemCacheKey, mMemCache);
	}
	
	public int getCacheKey() {
		return mMemCacheKey;
	}
	
	/**
	 * Stores the task's bitmap under its file path, in the cache for its mCacheSet. A null bitmap
	 * is still stored, after a warning with a stack trace.
	 */
	private void pushMemBitmap(CacheTask task) {
		if (mEnableMemCache) {
			synchronized(mLocker) {
				MemoryCacheBitmapByCount mcache = getMemCache(task.mCacheSet);
				if (mcache != null) {
					MemoryCacheBitmapByCount.CacheItem memItem = new MemoryCacheBitmapByCount.CacheItem();
					memItem.position = task.mPosition;
					memItem.bmp = task.mCacheBmp;
					memItem.type = task.mCacheSet;
					
					if(memItem.bmp==null)
						Log.w("CacheManager", "pushMemBitmap bmp=null", new Exception("pos="+memItem.position+", type="+memItem.type));
					
					mcache.push(task.mFilePath, memItem);
				}
			}
		}
	}

	/**
	 * Returns null when the memory tier is off, when no cache matches the task's set, or when the
	 * path is absent.
	 */
	private Bitmap pullMemBitmap(CacheTask task) {
		if (mEnableMemCache) {
			synchronized(mLocker) {
				MemoryCacheBitmapByCount mcache = getMemCache(task.mCacheSet);
				if (mcache != null) {
					MemoryCacheBitmapByCount.CacheItem item = mcache.pull(task.mFilePath);
					if (item != null)
						return item.bmp;
				}
			}
		}
		
		return null;
	}
	
	private void removeMemBitmap(int cacheKey, String key) {
		if (mEnableMemCache) {
			synchronized(mLocker) {
				MemoryCacheBitmapByCount mcache = getMemCache(cacheKey);
				if (mcache != null)
					mcache.remove(key);
			}
		}
	}

	//Falls back to the default cache set (-1) when it is the only one
	private MemoryCacheBitmapByCount getMemCache(int cacheKey) {
		// Falling back also resets mMemCacheKey to -1, though mMemCache itself is unchanged. For
		// example, if only set -1 exists and key 5 is requested, the -1 cache is returned.
		MemoryCacheBitmapByCount retCache = mMemCacheSet.get(cacheKey);
		
		if (retCache == null && mMemCacheSet.size() == 1) {
			retCache= mMemCacheSet.get(-1);
			mMemCacheKey = -1;
		}
		
		return retCache;
	}
	
	/**
	 * Set only by the constructor. When false, every memory push, pull and remove is skipped.
	 */
	private boolean mEnableMemCache = false;
	private int  	mMemCacheKey;
	private MemoryCacheBitmapByCount mMemCache;
	private boolean mEnableFileCache;
	private IteratorFileCacheManager mFileCache = null; 
	
	/**
	 * Upper bound used by setVisibleRange. A value of 0 or less means no upper clamp.
	 */
	private int mMaxSize = -1;
	private int  mVisibleStart = 0 ;
	private int  mVisibleEnd = 0 ;

	/**
	 * Memory caches by cache-set key. Key -1 is the default set built by the constructor.
	 */
	private HashMap<Integer,MemoryCacheBitmapByCount> mMemCacheSet = new HashMap<Integer,MemoryCacheBitmapByCount>();
	
	private final Object mLocker = new Object();
}
