/*
 * Keeps a set of bitmap pools keyed by integer pool ID and coordinates inserting, looking up,
 * range updates and trimming across them. Before each insert, put runs trimMemory. If the target
 * pool is full, or one of its cache sets has reached a limit set by setCacheSetSize, trimMemory
 * asks that pool for its keys outside the visible range and removes those keys from every pool. It
 * then un-holds the removed drawables and notifies the listener once the manager lock is released.
 * A read-write lock guards the pool map: addPool and release take the write lock, and the other
 * calls take the read lock and rely on each pool's own locking.
 */
package com.htc.album.modules.util;

import android.util.SparseArray;
import android.util.SparseIntArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MemoryCacheManager {
    /**
     * Pools keyed by pool ID; release sets this to null, and every public method that uses it
     * checks for that and returns early.
     */
    SparseArray<MemoryPool> mPoolSets = null;
    /**
     * Handed to each pool only when addPool creates it, so a listener set later reaches only pools
     * added afterwards; releaseBitmapDrawables also reads it directly for trim notifications.
     */
    MemoryPool.MemoryPoolListener mListener = null;
    /**
     * Guards the pool map itself rather than pool contents: only addPool and release change the
     * map and take the write lock, while per-pool work runs under the read lock because each
     * MemoryPool locks its own entries.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    /**
     * Turned on by the first setCacheSetSize call; while off, a trim starts only when a pool's
     * count reaches its max count.
     */
    private boolean mTrimByCacheSetID = false;
    /**
     * Maps cache set ID to the per-pool entry count at which trimming starts; an ID with no entry
     * reads as 0, which skips the check.
     */
    private SparseIntArray mCacheSetTrimThreshold = null;

    public MemoryCacheManager(){
        mPoolSets = new SparseArray<MemoryPool>(5);
    }

    public void release(){
        writeLock.lock();
        try {
            // Nulling the field before tearing down means every call made after release returns
            // early instead of touching released pools.
            SparseArray<MemoryPool> pools = mPoolSets;
            mPoolSets = null;
            if(pools == null) return;

            MemoryPool pool;
            int size = pools.size();
            for(int i=0; i<size; i++){
                pool = pools.valueAt(i);
                if(pool != null){
                    // The listener is dropped before the pool releases its entries, so this
                    // teardown produces no onMemoryReleased callbacks.
                    pool.setListener(null);
                    pool.release();
                }
            }
            pools.clear();

            SparseIntArray cacheSetTrimThreshold = mCacheSetTrimThreshold;
            mCacheSetTrimThreshold = null;
            if (cacheSetTrimThreshold != null)
                cacheSetTrimThreshold.clear();

            mTrimByCacheSetID = false;
        } finally {
            writeLock.unlock();
        }
    }

    public void setListener(MemoryPool.MemoryPoolListener listener){
        mListener = listener;
    }

    /**
     * Non-positive sizes are rejected before locking, and an ID that already has a pool keeps it
     * unchanged, so a second call with a different maxCount does not resize anything.
     */
    public void addPool(int poolID, int maxCount) {
        if(maxCount <= 0){
            Log.w("MemoryCacheManager", "[addPool] maxCount is invalid.");
            return;
        }

        writeLock.lock();
        try {
            if(mPoolSets == null) return;
            MemoryPool pool = mPoolSets.get(poolID);
            if(pool != null) return;

            pool = new MemoryPool(poolID, maxCount);
            pool.setListener(mListener);
            mPoolSets.put(poolID, pool);
        } finally {
            writeLock.unlock();
        }
    }

    public MemoryPool getPool(int poolID){
        readLock.lock();
        try {
            if(mPoolSets == null) return null;
            return mPoolSets.get(poolID);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Example: after setCacheSetSize(7, 2), putting a new key into a pool that already holds two
     * entries with cache set ID 7 trims that pool even below its max count; calling again for ID 7
     * overwrites the limit.
     */
    public void setCacheSetSize(int cacheSetID, int maxCount){
        if (maxCount <= 0) {
            Log.w("MemoryCacheManager", "[setCacheSetSize] maxCount <= 0");
            return;
        }

        mTrimByCacheSetID = true;
        if (mCacheSetTrimThreshold == null)
            mCacheSetTrimThreshold = new SparseIntArray();

        mCacheSetTrimThreshold.put(cacheSetID, maxCount);
        if (Constants.DEBUG) Log.d2("MemoryCacheManager", "[setCacheSetSize] cacheSet=", cacheSetID, ", count=", maxCount);
    }

    private void trimMemory(int poolID, int cacheSetID, String key) {
        SparseArray<HashMap<String, GalleryBitmapDrawable>> removalBitmapDrawables = null;

        readLock.lock();
        try {
            if(mPoolSets == null) return;

            int size = mPoolSets.size();
            if (size <= 0) return;

            MemoryPool pool = mPoolSets.get(poolID);
            if (pool == null) return;

            // The key is already stored, so put will replace it without raising the count and no
            // room is needed.
            if (pool.contains(key)) return;

            boolean needTrim = false;
            // Example: with mMaxCount 3 and mCount 3, a new key forces a trim; with mCount 2 only
            // the cache-set limit can force one.
            if (pool.mCount >= pool.mMaxCount) {
                needTrim = true;
            } else {
                if (true == mTrimByCacheSetID && mCacheSetTrimThreshold != null) {
                    int trimThreshold = mCacheSetTrimThreshold.get(cacheSetID, 0);
                    if (trimThreshold > 0) {
                        int count = pool.getCount(cacheSetID);
                        if (count >= trimThreshold)
                            needTrim = true;
                    }
                }
            }

            if (!needTrim) return;

            // Out-of-range keys come from the target pool only, but are removed from every pool
            // below, so a URI leaves all pools together. Null means the pool has no usable visible
            // range; nothing is removed and the insert still goes ahead uncapped.
            ArrayList<String> removalKeys = pool.getOutOfRangeKeys();
            if (removalKeys == null) return;

            MemoryPool memoryPool = null;
            // Removed drawables are collected per pool ID so they can be un-held and reported
            // after the read lock is dropped.
            removalBitmapDrawables = new SparseArray<HashMap<String, GalleryBitmapDrawable>>(size);
            for (int i = 0; i < size; i++) {
                memoryPool = mPoolSets.valueAt(i);
                if (memoryPool != null)
                    removalBitmapDrawables.put(memoryPool.getID(), memoryPool.removeBitmapDrawables(removalKeys));
            }
        } finally {
            readLock.unlock();
        }

        // Runs outside the manager lock so listener callbacks never execute while it is held.
        releaseBitmapDrawables(removalBitmapDrawables);
    }

    /**
     * Un-holds each removed drawable that is not recycled and, if it is still available, reports
     * its pool ID and key to the manager listener; recycled and null entries are skipped without a
     * callback. Both the inner maps and the outer array are cleared afterwards.
     */
    private void releaseBitmapDrawables(SparseArray<HashMap<String, GalleryBitmapDrawable>> removalBitmapDrawables){
        if(removalBitmapDrawables != null){
            MemoryPool.MemoryPoolListener listener = mListener;
            int size = removalBitmapDrawables.size();
            for (int i=0; i<size; i++) {
                int poolID = removalBitmapDrawables.keyAt(i);
                HashMap<String, GalleryBitmapDrawable> bitmapDrawables = removalBitmapDrawables.valueAt(i);

                if(bitmapDrawables != null) {
                    String key;
                    GalleryBitmapDrawable bitmapDrawable;
                    for (Map.Entry<String, GalleryBitmapDrawable> entry : bitmapDrawables.entrySet()) {
                        key = entry.getKey();
                        bitmapDrawable = entry.getValue();
                        if(bitmapDrawable == null) continue;

                        if(!bitmapDrawable.isRecycled()){
                            bitmapDrawable.setHeld(false);

                            if(listener != null && bitmapDrawable.isAvailable())
                                listener.onMemoryReleased(poolID, key);
                        }
                    }
                    bitmapDrawables.clear();
                }
            }

            removalBitmapDrawables.clear();
        }
    }

    public boolean put(int poolID, String uri, GalleryBitmapDrawable bitmapDrawable){
        boolean isSuccess = false;
        if(bitmapDrawable != null && uri != null){
            // Trimming comes first, using the new drawable's cache set ID, so room is made before
            // the entry is counted; a null drawable or URI skips both steps and yields false.
            trimMemory(poolID, bitmapDrawable.getCacheSetID(), uri);

            readLock.lock();
            try {
                if(mPoolSets == null) return false;
                MemoryPool pool = mPoolSets.get(poolID);
                if(pool!=null)
                    isSuccess = pool.put(uri, bitmapDrawable);
            } finally {
                readLock.unlock();
            }
        }
        return isSuccess;
    }

    public GalleryBitmapDrawable get(int poolID, String uri){
        GalleryBitmapDrawable bitmapDrawable = null;
        if(uri != null){
            readLock.lock();
            try {
                if(mPoolSets == null) return null;
                MemoryPool pool = mPoolSets.get(poolID);
                if(pool!=null)
                    bitmapDrawable = pool.get(uri);
            } finally {
                readLock.unlock();
            }
        }
        return bitmapDrawable;
    }

    /**
     * Every pool gets the same bounds; they only take effect when a trim or freeInvisibleRange
     * later measures entries against them.
     */
    public void setVisibleRange(int activeStart, int activeEnd, boolean trimFromEnd){
        readLock.lock();
        try {
            if(mPoolSets == null) return;

            int size = mPoolSets.size();
            MemoryPool pool;
            for(int i=0; i<size; i++){
                pool = mPoolSets.valueAt(i);
                pool.setVisibleRange(activeStart, activeEnd, trimFromEnd);
            }
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Drops the named pool's out-of-range entries, or all of them when that pool's range is unset;
     * unknown IDs are ignored.
     */
    public void freeInvisibleRange(int poolID){
        readLock.lock();
        try {
            if(mPoolSets == null) return;

            MemoryPool pool = mPoolSets.get(poolID);
            if(pool!=null)
                pool.freeInvisibleRange();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Empties the named pool entirely, reporting each released drawable through that pool's
     * listener; unknown IDs are ignored.
     */
    public void free(int poolID){
        readLock.lock();
        try {
            if(mPoolSets == null) return;

            MemoryPool pool = mPoolSets.get(poolID);
            if(pool==null) return;

            pool.free();
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Removes the URI from every pool, each reporting the release to its own listener.
     */
    public void remove(String uri) {
        readLock.lock();
        try {
            if (mPoolSets == null) return;

            int size = mPoolSets.size();
            MemoryPool pool;
            for (int i = 0; i < size; i++) {
                pool = mPoolSets.valueAt(i);
                pool.remove(uri);
            }
        } finally {
            readLock.unlock();
        }
    }

    public void remove(int poolID, String uri){
        readLock.lock();
        try {
            if(mPoolSets == null) return;

            MemoryPool pool = mPoolSets.get(poolID);
            if(pool == null) return;
            pool.remove(uri);
        } finally {
            readLock.unlock();
        }
    }

}
