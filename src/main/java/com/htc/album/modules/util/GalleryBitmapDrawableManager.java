/*
 * Keeps numbered pools of reusable bitmap drawables and, when counting is switched on, tracks for
 * each pool how many drawables sit in the pool and how many were passed to the memory cache. A
 * caller first registers a pool with addReusePool, then takes drawables with getReuseBitmap and
 * gives them back with pushReusePool, while pushMemoryPool forwards a drawable to the
 * MemoryCacheManager. Two read-write locks guard the pool map and the counter map separately, and
 * each method unlocks the pool lock before taking the counter lock, so the two are never held at
 * once. clearReuseBitmaps empties every pool but keeps it registered; after release, adds do
 * nothing, gets return null, pushes return -1 and memory pushes return false.
 */
package com.htc.album.modules.util;

import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GalleryBitmapDrawableManager {

    /**
     * Maps pool ID to its pool; only release sets it to null, so every method checks it for null
     * while holding the lock.
     */
    protected SparseArray<GalleryBitmapDrawablePool> mReusePools     = null;
    private final ReentrantReadWriteLock             rwlReusePool    = new ReentrantReadWriteLock();
    private final Lock                               rlReusePool     = rwlReusePool.readLock();
    private final Lock                               wlReusePool     = rwlReusePool.writeLock();

    private MemoryCacheManager                       mMemoryCache    = null;
    
    /**
     * Created only when counting is enabled and keyed by the same pool IDs as mReusePools; null
     * otherwise and after release.
     */
    protected SparseArray<GalleryBitmapDrawableCounter> mCounters = null;   
    private final ReentrantReadWriteLock             rwlCounters     = new ReentrantReadWriteLock();
    private final Lock                               rlCounters      = rwlCounters.readLock();
    private final Lock                               wlCounters      = rwlCounters.writeLock();
    /**
     * Static, so it is shared by every instance and the most recently constructed manager decides
     * whether all of them count.
     */
    private static boolean mUseBitmapCounting = false;

    public GalleryBitmapDrawableManager(MemoryCacheManager memoryCache, boolean isUseBitmapCounting) {
        mMemoryCache = memoryCache;
        mUseBitmapCounting = isUseBitmapCounting;
        mReusePools = new SparseArray<GalleryBitmapDrawablePool>();
        // Without counting the counter map is never allocated, and every counter block below is
        // skipped by the flag check.
        if (mUseBitmapCounting) {
            mCounters = new SparseArray<GalleryBitmapDrawableCounter>();
        }
    }

    /**
     * Registering an ID that already exists is ignored, so the first pool's size, color depth and
     * capacity stay in force.
     */
    public void addReusePool(int poolID, int width, int height, int colorDepth, int capacity) {
        GalleryBitmapDrawablePool bitmapPool = null;
        wlReusePool.lock();
        try {
            if (mReusePools == null) {
                return;
            }

            bitmapPool = mReusePools.get(poolID);
            if (bitmapPool != null) {
                // Returning inside the try also skips the counter step below, so an existing
                // pool's counts are not reset.
                return;
            }

            if (Constants.DEBUG) {
                Log.d2("GalleryBitmapDrawableManager", "[addReusePool] PoolID:",poolID,
                        		" width:",width," height:",height," capacity:",capacity);
            }

            bitmapPool = new GalleryBitmapDrawablePool(width, height, colorDepth, capacity);
            mReusePools.put(poolID, bitmapPool);
        } finally {
            wlReusePool.unlock();
        }
        
        // The counter is added only after the pool lock is released, so for a short time a pool
        // can exist without its counter; the counter calls tolerate that by checking for null.
        if (mUseBitmapCounting) {
            wlCounters.lock();
            try{
                if (mCounters == null) {
                    return;
                }

                GalleryBitmapDrawableCounter bitmapCounter = new GalleryBitmapDrawableCounter(poolID);
                mCounters.put(poolID, bitmapCounter);
            }finally {
                wlCounters.unlock();
            }
        }
    }

    /**
     * Returns null when the ID has no pool, the pool is empty or the polled drawable is already
     * recycled.
     */
    public GalleryBitmapDrawable getReuseBitmap(int poolID) {
        GalleryBitmapDrawable resultBitmap = null;
        // A read lock is enough because the map itself is only read here; the pool does its own
        // locking around the poll.
        rlReusePool.lock();
        try {
            if (mReusePools == null) {
                return resultBitmap;
            }

            GalleryBitmapDrawablePool bitmapPool = mReusePools.get(poolID);
            if(bitmapPool == null) {
                return resultBitmap;
            }

            resultBitmap = bitmapPool.getBitmap();
        } finally {
            rlReusePool.unlock();
        }
        
        // The count drops for every drawable that left the pool, including one discarded below as
        // recycled, which keeps the count equal to the pool's contents.
        if (mUseBitmapCounting && resultBitmap != null) {
            rlCounters.lock();
            try{
                if (mCounters != null) {
                    GalleryBitmapDrawableCounter bitmapCounter = mCounters.get(poolID);
                    if (bitmapCounter != null) {
                        bitmapCounter.dereaseRuesePoolCount();
                    }
                }
            }finally {
                rlCounters.unlock();
            }
        }
        if (resultBitmap != null) {
            if (resultBitmap.isRecycled()) {
                Log.w("GalleryBitmapDrawableManager","[getReuseBitmap] bitmap is recycled! BitmapDrawable:"+resultBitmap.hashCode());
                resultBitmap = null;
            }
        }
        return resultBitmap;
    }


    /**
     * Returns the pool's pushBitmap result: 0 when stored, -2 when that drawable is already
     * queued, and -1 for a null or recycled drawable, an unknown ID, a size or color-depth
     * mismatch or a full pool.
     */
    public int pushReusePool(GalleryBitmapDrawable bitmapDrawable, int poolID) {
        int pushResult = -1;
        if (bitmapDrawable == null) {
            return pushResult;
        }
        // Recycled drawables are refused before any lock is taken, so they never enter a pool.
        if (bitmapDrawable.isRecycled()) {
            Log.w("GalleryBitmapDrawableManager","[pushReusePool] bitmap is recycled! BitmapDrawable:"+bitmapDrawable.hashCode());
            return pushResult;
        }

        rlReusePool.lock();
        try {
            if (mReusePools == null) {
                return pushResult;
            }

            GalleryBitmapDrawablePool bitmapPool = mReusePools.get(poolID);
            if(bitmapPool == null) {
                return pushResult;
            }

            pushResult = bitmapPool.pushBitmap(bitmapDrawable);
        } finally {
            rlReusePool.unlock();
        }
        
        // Only a successful push (0) is counted, so rejected drawables leave the reuse count
        // unchanged.
        if (mUseBitmapCounting && pushResult == 0) {
            rlCounters.lock();
            try{
                if (mCounters != null) {                
                    GalleryBitmapDrawableCounter bitmapCounter = mCounters.get(poolID);
                    if (bitmapCounter != null) {
                        bitmapCounter.increaseRuesePoolCount();
                    }
                }
            }finally {
                rlCounters.unlock();
            }
        }

        return pushResult;
    }

    /**
     * Returns what MemoryCacheManager.put returns; the counter is touched only when counting is
     * on, the put succeeded and addToCache is true.
     */
    public boolean pushMemoryPool(GalleryBitmapDrawable bitmapDrawable, int quality, String key,boolean addToCache) {
        boolean result = false;
        // Reading the field once into a local keeps a concurrent release, which nulls the field,
        // from causing a null dereference between the check and the put.
        MemoryCacheManager memoryCache = mMemoryCache;
        if (memoryCache == null) {
            return result;
        }

        result= memoryCache.put(quality, key, bitmapDrawable);
        
        if (mUseBitmapCounting && result) {
            if (addToCache) {
                rlCounters.lock();
                try{
                    if (mCounters != null) {
                        if (bitmapDrawable != null) {
                            // The counter is looked up by the drawable's getCacheSetID, so it is
                            // counted only when that value equals a registered pool ID.
                            GalleryBitmapDrawableCounter bitmapCounter = mCounters.get(bitmapDrawable.getCacheSetID());
                            if (bitmapCounter != null) {
                                bitmapCounter.increaseMemoryPoolCount();  
                                bitmapCounter.printCount(quality);
                            }
                        }
                    }
                }finally {
                    rlCounters.unlock();
                }
            }
        }
        
        return result;
    }

    /**
     * Releases and removes every drawable in every pool but keeps the pools registered for reuse;
     * reuse counts are reset to zero while memory counts are kept.
     */
    public void clearReuseBitmaps() {
        wlReusePool.lock();
        try {
            if (mReusePools != null) {
                final int size = mReusePools.size();
                for (int index = 0; index < size; index++) {
                    final GalleryBitmapDrawablePool pool = mReusePools.valueAt(index);
                    if (pool != null) {
                        pool.clearBitmaps();
                    }
                }
            }
        } finally {
            wlReusePool.unlock();
        }
        
        if (mUseBitmapCounting) {
            wlCounters.lock();
            try{
                if (mCounters != null) {
                    final int size = mCounters.size();
                    for (int index = 0; index < size; index++) {
                        final GalleryBitmapDrawableCounter counter = mCounters.valueAt(index);
                        if (counter != null) {
                            counter.clearReusePoolCount();
                            // Here the loop index is passed where other callers pass a quality, so
                            // the logged quality is the counter's position in the map.
                            counter.printCount(index);
                        }
                    }
                }
            }finally {
                wlCounters.unlock();
            }
        }
    }

    /**
     * Nulls the pool map first under the write lock so concurrent callers see null and return
     * early, then releases each pool from the detached reference.
     */
    public void release() {
        wlReusePool.lock();
        SparseArray<GalleryBitmapDrawablePool> pools = null;
        try {
            pools = mReusePools;
            mReusePools = null;

            if (pools != null) {
                final int size = pools.size();
                for (int index = 0; index < size; index++) {
                    final GalleryBitmapDrawablePool pool = pools.valueAt(index);
                    if (pool != null) {
                        pool.release();
                    }
                }
                pools.clear();
            }
        } finally {
            wlReusePool.unlock();
        }

        // The counter map is cleared whether or not counting was enabled, since it is simply null
        // when counting is off.
        wlCounters.lock();
        try{
            if (mCounters != null) {
                mCounters.clear();
                mCounters = null;
            }
        }finally {
            wlCounters.unlock();
        }
        mMemoryCache = null;
    }
    
    /**
     * Holds the two counts for one pool; each count has its own read-write lock so reuse and
     * memory updates do not block each other.
     */
    class GalleryBitmapDrawableCounter{
        private int                    mPoolID = -1;
        private int                    mInRuesePoolCount  = 0;
        private int                    mInMemoryPoolCount = 0;
        private final ReentrantReadWriteLock rwlReuse = new ReentrantReadWriteLock();
        private final ReentrantReadWriteLock rwlMemory = new ReentrantReadWriteLock();
        private final Lock                   rlReuse = rwlReuse.readLock();
        private final Lock                   wlReuse = rwlReuse.writeLock();
        private final Lock                   rlMemory = rwlMemory.readLock();
        private final Lock                   wlMemory = rwlMemory.writeLock();
        
        GalleryBitmapDrawableCounter(int pollID){
            mPoolID = pollID;
        }

        public void increaseRuesePoolCount() {
            wlReuse.lock();
            try{
                mInRuesePoolCount++;
                if (Constants.DEBUG) {
                    Log.d2("GalleryBitmapDrawableCounter", "[increaseRuesePoolCount] PoolID:",mPoolID," mInRuesePoolCount:",mInRuesePoolCount);
                }
            }finally {
                wlReuse.unlock();
            }
        }
        
        public void dereaseRuesePoolCount() {
            wlReuse.lock();
            try{
                mInRuesePoolCount--;
                if (Constants.DEBUG) {
                    Log.d2("GalleryBitmapDrawableCounter", "[dereaseRuesePoolCount] PoolID:",mPoolID," dereaseRuesePoolCount:",mInRuesePoolCount);
                }
            }finally {
                wlReuse.unlock();
            }
        }        
        
        public void clearReusePoolCount() {
            wlReuse.lock();
            try{
                mInRuesePoolCount = 0;
                if (Constants.DEBUG) {
                    Log.d2("GalleryBitmapDrawableCounter", "[clearReusePoolCount] PoolID:",mPoolID," mInRuesePoolCount:",mInRuesePoolCount);
                }
            }finally {
                wlReuse.unlock();
            }
        }
        
        public void increaseMemoryPoolCount() {
            wlMemory.lock();
            try{
                mInMemoryPoolCount++;
                if (Constants.DEBUG) {
                    Log.d2("GalleryBitmapDrawableCounter", "[increaseMemoryPoolCount] PoolID:",mPoolID," mInMemoryPoolCount:",mInMemoryPoolCount);
                }
            }finally {
                wlMemory.unlock();
            }
        }
        
        /**
         * Takes both read locks so the logged total is the sum of two counts read while neither
         * can change.
         */
        public void printCount(int quality) {            
            rlReuse.lock();
            rlMemory.lock();            
            try{
                Log.d2("GalleryBitmapDrawableCounter", "[printCount] PoolID:",mPoolID," quality:",quality," Total:",mInRuesePoolCount+mInMemoryPoolCount,
                        " memory:",mInMemoryPoolCount," reuse:",mInRuesePoolCount);
            }finally {
                rlReuse.unlock();
                rlMemory.unlock();
            }
        }
    }
}
