/*
 * Holds a set of count-bounded bitmap memory caches keyed by an int, one of which is current in
 * mMemCache/mMemCacheKey. The constructor creates the default cache under key -1. push and pull
 * act only when bit 0 of source is set, and they look up the cache for the given key under
 * mLocker. resetMemoryCacheSize first makes the key current, then keeps that cache (trimmed or
 * cleared) when its capacity already matches, or replaces it with a new one.
 */
package com.htc.opensense2.album.cache;

import android.content.Context;
import android.graphics.Bitmap;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.cache.MemoryCacheBitmapByCount;

import java.util.HashMap;

public class CacheManager {

    private static final String LOG_TAG = CacheManager.class.getName();
    
    /**
     * The current cache, whose key is mMemCacheKey; set by switchCache, newMemoryCache and the
     * fallback in getMemCache.
     */
    private MemoryCacheBitmapByCount mMemCache; // memory cache: 1st priority for UI
    // rendering.
    private int mMemCacheKey;
    
	private int mMaxSize = -1;
	
	// memory caches by cache key
	private HashMap<Integer, MemoryCacheBitmapByCount> mMemCacheSet = new HashMap<Integer, MemoryCacheBitmapByCount>();
	private int mVisibleStart = 0;
	private int mVisibleEnd = 0;
	
	private final Object mLocker = new Object();
	private boolean mEnableMemCache = true;
	
	public static final int getMaxListViewMemBuffer(Context context) {
		return LayoutConstants.getCacheManagerMaxMemBufferListview(context);
	}

	public CacheManager(Context context, int maxMemorySize) {
        newMemoryCache(-1, maxMemorySize);
	}
	
	public void push(Bitmap input, int positon, 
			int cacheKey, String id, 
			long modifiedTime, int fileSize, int source)
	{
		// bit 0 of source: memory cache
		if ((source & 1) != 0)
			pushMemBitmap(cacheKey, id, positon, input);
	}
	
	/**
	 * Returns null when bit 0 of source is clear or the id is not cached; modifiedTime and
	 * fileSize do not affect the result.
	 */
	public Bitmap pull(String id, int pos, long modifiedTime, int fileSize, int cacheKey, int source){
		Bitmap bm = null;
        if ((source & 1) != 0) {
            bm = pullMemBitmap(cacheKey, id, pos);
        }
		return bm;
	}
	
	/**
	 * Clears only the current cache; other caches in the set keep their bitmaps.
	 */
	public void clear(){
		if (mMemCache!=null){
			mMemCache.clear();
		}
	}
	
	public void resetMemoryCacheSize(int cacheKey, int maxMemorySize, boolean isMemoryCleaning)
	{
		// recreate the cache when its size changes, otherwise clear it
		boolean isClear = true;
		// An unknown key leaves mMemCache null, so isClear stays true and a new cache is built for
		// that key.
		this.switchCache(cacheKey);
		
		if(this.mMemCache != null) {
			// For example, a current capacity of 40 with a request of 40 keeps the cache, and a
			// request of 60 replaces it.
			isClear = maxMemorySize != mMemCache.getCapacity();
			if (!isClear) {
				isClear = false;
				if (isMemoryCleaning) {
					freeInvisibleRange();
				} else {
					mMemCache.clear();
				}
			}
		}
		if (isClear) {
			newMemoryCache(cacheKey, maxMemorySize);
		}
	}

	/**
	 * The key is recorded even when no cache exists for it; the return value tells whether one was
	 * found.
	 */
	private boolean switchCache(int targetCacheKey) {
		synchronized (mLocker) {
			Log.e(LOG_TAG, "[switchCache] Switch key from " + this.mMemCacheKey + " to " + targetCacheKey);
			this.mMemCache = null;
			this.mMemCacheKey = targetCacheKey;
			if (mMemCacheSet.size() > 0) {
				mMemCache = mMemCacheSet.get(mMemCacheKey);	// null if not acquired
			}
			return (this.mMemCache != null);
		}
	}
	
	public void freeInvisibleRange() {
		synchronized (mLocker) {
			Log.e(LOG_TAG, "[freeInvisibleRange] CacheKey = " + mMemCacheKey + ", visible range = " + mVisibleStart + " ~ " + mVisibleEnd);
			
			if (mMemCache != null) {
				mMemCache.removeInvisibleRange();
			}
		}
	}
	
	/**
	 * Lookup uses getMemCache's fallback. If cacheKey is absent and the set holds a single cache
	 * under -1, that cache is cleared while remove(cacheKey) leaves the map unchanged.
	 */
	private void removeMemoryCache(int cacheKey) {
        synchronized (mLocker) {
        	Log.e(LOG_TAG, "[removeMemoryCache] Remove cache key " + cacheKey);
        	MemoryCacheBitmapByCount existedCache = this.getMemCache(cacheKey);
			if (existedCache != null)	// null if not acquired
			{
				existedCache.clear();
				mMemCacheSet.remove(cacheKey);
			}
        }
	}
	
	/**
	 * Removing first clears any cache already stored under this key before the new one replaces
	 * it. The put happens outside mLocker.
	 */
	private void newMemoryCache(int cacheKey, int maxMemorySize) {
		removeMemoryCache(cacheKey);
		Log.e(LOG_TAG, "[newMemoryCache] New cache key " + cacheKey + " with size " + maxMemorySize);
		mMemCache = new MemoryCacheBitmapByCount(maxMemorySize);
        mMemCacheKey = cacheKey;
        mMemCacheSet.put(mMemCacheKey, mMemCache);
	}
    
	/**
	 * Matches the key the constructor passes to newMemoryCache.
	 */
	public int getDefaultCacheKey() {
    	return -1;
    }
    
    private void pushMemBitmap(int cacheKey, String id, int pos, Bitmap bm) {
        if (mEnableMemCache) {
            synchronized (mLocker) {
                MemoryCacheBitmapByCount cache = this.getMemCache(cacheKey);	// null if not acquired
                if(cache != null){
                    MemoryCacheBitmapByCount.CacheItem item = new MemoryCacheBitmapByCount.CacheItem();
                    item.position = pos;
                    item.bmp = bm;
                    item.type = cacheKey;
                    // A null bitmap is still stored; the logged exception only records a stack
                    // trace of the caller.
                    if(bm==null){
						{
                    		Exception throwable = new Exception("pos="+pos+", type="+cacheKey);
	                    	Log.w("CacheManager", "pushMemBitmap bmp=null", throwable);
						}
                    }
                    cache.push(id, item);
                }
            }
        }
    }

    private Bitmap pullMemBitmap(int cacheKey, String id, int position) {
    	Bitmap bm = null;
        if (mEnableMemCache) {
            synchronized (mLocker) {
            	// check if target cache exists
            	MemoryCacheBitmapByCount cache = this.getMemCache(cacheKey);
            	if(cache != null){
            		MemoryCacheBitmapByCount.CacheItem item = cache.pull(id);
            		if (item != null) {
            			bm = item.bmp;
            		}
            	}
            }
        }
        return bm;
    }
    
    /**
     * Every shown caller holds mLocker. When the key is missing and exactly one cache exists, this
     * falls back to the -1 cache and sets mMemCacheKey to -1, even if that lookup also returns
     * null.
     */
    private MemoryCacheBitmapByCount getMemCache(int cacheKey) {
    	MemoryCacheBitmapByCount existedCache = mMemCacheSet.get(cacheKey);
    	if ( existedCache == null && mMemCacheSet.size() == 1) {
    		existedCache = mMemCacheSet.get(mMemCacheKey = this.getDefaultCacheKey());	// replace null by the one and the only
    	}
    	return existedCache;
    }
}
