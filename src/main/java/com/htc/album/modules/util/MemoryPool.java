/*
 * Holds one pool of bitmap drawables keyed by URI, counting entries overall in mCount and per
 * cache set ID, and marking each stored drawable held while it is in the pool. Entries leave
 * through remove, freeInvisibleRange, free, release, or removeBitmapDrawables, which the manager's
 * trim calls. remove, freeInvisibleRange and free report each non-recycled drawable to the
 * listener and un-hold it. A visible range set by setVisibleRange and checked through the
 * listener's isInRange decides which keys count as out of range. A read-write lock guards the map
 * and counters; free and release swap the map out under the lock and tear the old one down after
 * unlocking.
 */
package com.htc.album.modules.util;

import android.util.SparseIntArray;

import com.htc.album.AlbumUtility.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class MemoryPool{

    /**
     * Null only after release; every method that reads it checks for that first.
     */
    HashMap<String, GalleryBitmapDrawable> mMemoryPool = null;
    /**
     * Per cache set ID entry counts, read by the manager's trim limit check through getCount.
     */
    CacheSetCounter mCacheSetCounter = new CacheSetCounter();
    int mPoolID = -1;
    int mMaxCount = 0;
    /**
     * Live entry count; put never compares it with mMaxCount, only the manager's trim does.
     */
    int mCount = 0;
    /**
     * -1 marks an unset range; with either bound negative, freeInvisibleRange empties the whole
     * pool and getOutOfRangeKeys returns null.
     */
    int mActiveStart = -1;
    int mActiveEnd = -1;
    boolean mTrimFromEnd = false;
    MemoryPool.MemoryPoolListener mListener = null;
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public MemoryPool(int poolID, int maxCount){
        this.mPoolID = poolID;
        this.mMaxCount = maxCount;
        this.mMemoryPool = new HashMap<String, GalleryBitmapDrawable>(maxCount);
    }

    public void setListener(MemoryPool.MemoryPoolListener listener){
        mListener = listener;
    }

    public int getID(){
        return mPoolID;
    }

    public boolean contains(String uri) {
        readLock.lock();
        try {
            if (mMemoryPool == null) return false;
            return mMemoryPool.containsKey(uri);
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Rejects drawables that are not available. Example: putting key "a" twice. The first put
     * raises mCount to 1 and counts its cache set. The second gets the old drawable back, uncounts
     * its cache set and un-holds it, leaves mCount at 1, then counts the new drawable's cache set.
     */
    public boolean put(String uri, GalleryBitmapDrawable bitmapDrawable){
        boolean isSuccess = false;
        writeLock.lock();
        try {
            if(mMemoryPool == null || uri == null || bitmapDrawable == null) return false;
            if(!bitmapDrawable.isAvailable()) return false;

            bitmapDrawable.setHeld(true);
            GalleryBitmapDrawable dropBitmapDrawable = mMemoryPool.put(uri, bitmapDrawable);
            if(dropBitmapDrawable != null){
                mCacheSetCounter.decrease(dropBitmapDrawable.getCacheSetID());
                dropBitmapDrawable.setHeld(false);
            }else{
                mCount++;
            }
            mCacheSetCounter.increase(bitmapDrawable.getCacheSetID());

            isSuccess = true;
        } finally {
            writeLock.unlock();
        }

        return isSuccess;
    }

    public void freeInvisibleRange() {
        boolean needFreeMemoryPool = false;
        readLock.lock();
        try {
            if (mActiveStart < 0 || mActiveEnd < 0)
                needFreeMemoryPool = true;
        } finally {
            readLock.unlock();
        }

        if (needFreeMemoryPool) {
            free();
            return;
        }

        // Read without the lock purely as a quick exit when the pool is empty.
        if (mCount <= 0) return;// non object inside

        // Keys are gathered under the read lock and removed under the write lock; a key removed in
        // between makes releaseAt return false, so mCount drops only by removals actually done.
        ArrayList<String> removalKeys = new ArrayList<String>();
        readLock.lock();
        try {
            if (mMemoryPool == null)
                return;

            String uri;
            boolean isRemoveAsN;
            MemoryPoolListener listener;
            for (Iterator<String> iter = mMemoryPool.keySet().iterator(); iter.hasNext();) {
                uri = iter.next();
                isRemoveAsN = true;// remove as default
                listener = mListener;
                // With no listener every key counts as out of range, so the whole pool is emptied.
                if(listener != null)
                    isRemoveAsN = !listener.isInRange(mPoolID, uri, mActiveStart, mActiveEnd);
                if(isRemoveAsN)
                    removalKeys.add(uri);
            }
        } finally {
            readLock.unlock();
        }

        writeLock.lock();
        try {
            int countRemoval = remove(mMemoryPool, removalKeys);
            mCount -= countRemoval;
        } finally {
            writeLock.unlock();
        }
    }

    public void free() {
        Log.d("MemoryPool", "[free] ++ ");
        HashMap<String, GalleryBitmapDrawable> memoryPool = null;
        writeLock.lock();
        try {
            if(mCount <= 0 || mMemoryPool == null)
                return;
            memoryPool = mMemoryPool;
            // A fresh map and reset counters are installed under the lock, and the old entries are
            // released after unlocking so listener callbacks run without holding it.
            mMemoryPool = new HashMap<String, GalleryBitmapDrawable>(mMaxCount);
            mCount = 0;
            mCacheSetCounter.clear();
        } finally {
            writeLock.unlock();
        }

        removeAll(memoryPool);
        Log.d("MemoryPool", "[free] -- ");
    }

    /**
     * Keys are copied into a list first because releaseAt removes entries from this same map,
     * which would break iterating its key set directly.
     */
    private void removeAll(HashMap<String, GalleryBitmapDrawable> memoryPool){
        if(memoryPool != null) {
            Iterator<String> iter = memoryPool.keySet().iterator();
            ArrayList<String> memoryKeys = new ArrayList<String>(memoryPool.size());
            String uri;
            while (iter.hasNext()) {
                uri = iter.next();
                memoryKeys.add(uri);
            }

            remove(memoryPool, memoryKeys);

            memoryPool.clear();
        }
    }

    /**
     * Returns null when the range is unset or empty, for example start 10 and end 10. An empty
     * list is also possible, and then removeBitmapDrawables returns null and nothing is trimmed.
     */
    public ArrayList<String> getOutOfRangeKeys(){
        ArrayList<String> outOfRangeKeys = null;

        readLock.lock();
        try {
            if(mMemoryPool == null) return null;
            if(mActiveStart < 0 || mActiveEnd < 0) return null;
            if(mActiveStart >= mActiveEnd) return null;

            String uri;
            outOfRangeKeys = new ArrayList<String>(12);
            boolean isRemoveAsN;
            MemoryPoolListener listener;
            for(Iterator<String> iter = mMemoryPool.keySet().iterator(); iter.hasNext();){
                uri = iter.next();
                isRemoveAsN = true;// remove as default
                listener = mListener;
                if(listener != null)
                    isRemoveAsN = !listener.isInRange(mPoolID, uri, mActiveStart, mActiveEnd);
                if(isRemoveAsN)
                    outOfRangeKeys.add(uri);
            }
        } finally {
            readLock.unlock();
        }
        return outOfRangeKeys;
    }

    /**
     * Unlike releaseAt, this neither un-holds nor notifies; the manager does both after dropping
     * its own lock. Keys not present are skipped and not counted.
     */
    public HashMap<String, GalleryBitmapDrawable> removeBitmapDrawables(ArrayList<String> removeKeys){
        HashMap<String, GalleryBitmapDrawable> removedBitmapDrawables = null;
        if(removeKeys == null || removeKeys.size()<=0) return null;

        writeLock.lock();
        try {
            if(mMemoryPool == null) return null;

            removedBitmapDrawables = new HashMap<String, GalleryBitmapDrawable>(removeKeys.size());
            int countRemoval = 0;
            GalleryBitmapDrawable bitmapDrawable;
            for (String removeUri : removeKeys) {
                bitmapDrawable = mMemoryPool.remove(removeUri);
                if(bitmapDrawable != null){
                    mCacheSetCounter.decrease(bitmapDrawable.getCacheSetID());
                    removedBitmapDrawables.put(removeUri, bitmapDrawable);
                    countRemoval++;
                }
            }

            mCount -= countRemoval;
        } finally {
            writeLock.unlock();
        }
        return removedBitmapDrawables;
    }

    /**
     * Returns how many of the keys were actually present and released, which callers subtract from
     * mCount.
     */
    private int remove(HashMap<String, GalleryBitmapDrawable> memoryPool, ArrayList<String> removeKeys){
        int countRemoval = 0;
        if(memoryPool != null && removeKeys != null){
            boolean isAvailable;
            for (String removeUri : removeKeys) {
                isAvailable = releaseAt(memoryPool, removeUri);
                if(isAvailable)
                    countRemoval++;
            }
        }
        return countRemoval;
    }

    /**
     * mCount is checked before locking as a quick exit for an empty pool.
     */
    public void remove(String uri){
        if(mCount <= 0) return;
        if(uri == null) return;

        writeLock.lock();
        try {
            if(mMemoryPool == null) return;

            boolean isAvailable = releaseAt(mMemoryPool, uri);
            if(isAvailable)
                mCount--;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * A stored drawable found recycled is removed on the spot and reported as a miss.
     */
    public GalleryBitmapDrawable get(String uri){
        GalleryBitmapDrawable bitmapDrawable = null;
        if(mCount <= 0) return null;
        if(uri == null) return null;

        readLock.lock();
        try {
            if(mMemoryPool == null) return null;

            bitmapDrawable = mMemoryPool.get(uri);
        } finally {
            readLock.unlock();
        }

        if(bitmapDrawable != null){
            // fire a removal here.
            if(bitmapDrawable.isRecycled()){
                remove(uri);
                bitmapDrawable = null;
            }
        }
        return bitmapDrawable;
    }

    /**
     * Only stores the bounds; nothing is freed until freeInvisibleRange or a trim reads them.
     */
    public void setVisibleRange(int activeStart, int activeEnd, boolean trimFromEnd){
        writeLock.lock();
        try {
            mActiveStart = activeStart;
            mActiveEnd = activeEnd;
            mTrimFromEnd = trimFromEnd;
        }finally {
            writeLock.unlock();
        }
    }

    /**
     * Cache sets never stored in this pool read as 0.
     */
    public int getCount(int cacheSetID) {
        return mCacheSetCounter.get(cacheSetID);
    }

    private boolean releaseAt(HashMap<String, GalleryBitmapDrawable> memoryPool, String uri){
        if(memoryPool == null) return false;
        if(uri == null) return false;

        boolean isAvailable = false;
        GalleryBitmapDrawable bitmapDrawable = memoryPool.remove(uri);
        if(bitmapDrawable != null){
            // Only the live map's entries are still counted; maps detached by free or release had
            // their counts cleared already, and decreasing again would push them below zero.
            if(memoryPool == mMemoryPool)
                mCacheSetCounter.decrease(bitmapDrawable.getCacheSetID());
            isAvailable = true;
            if(!bitmapDrawable.isRecycled()) {
                MemoryPoolListener listener = mListener;
                if(listener != null)
                    listener.onMemoryReleased(mPoolID, uri);

                bitmapDrawable.setHeld(false);
            }
        }
        return isAvailable;
    }

    /**
     * The listener is cleared first, so releasing the old entries fires no callbacks. The map
     * becomes null, which turns later calls into no-ops or empty results.
     */
    public void release() {
        Log.d("MemoryPool", "[release] ++ ");
        mListener = null;
        HashMap<String, GalleryBitmapDrawable> memoryPool = null;
        writeLock.lock();
        try {
            memoryPool = mMemoryPool;
            mMemoryPool = null;
            mCount = 0;
            mCacheSetCounter.clear();
        } finally {
            writeLock.unlock();
        }

        removeAll(memoryPool);
    }

    /**
     * Snapshot under the read lock; the copy shares the drawables but later changes to the pool do
     * not alter it.
     */
    HashMap<String, GalleryBitmapDrawable> dumpMap(){
        HashMap<String, GalleryBitmapDrawable> map = null;
        readLock.lock();
        try {
            if (mMemoryPool == null) return null;
            map = new HashMap<String, GalleryBitmapDrawable>(mMemoryPool);
        } finally {
            readLock.unlock();
        }
        return map;
    }
    /**
     * This interfaces notify the removed memory object
     * @see MemoryPool
     */
    public interface MemoryPoolListener {
        /**
         * Receives the pool ID and key when a non-recycled drawable leaves through remove,
         * freeInvisibleRange or free, or an available one is dropped by the manager's trim.
         */
        public void onMemoryReleased(int poolID, String uri);
        /**
         * Returning false marks the key for removal; without a listener every key is treated as
         * out of range.
         */
        public boolean isInRange(int poolID, String uri, int activeStart, int activeEnd);
    }

    /**
     * Has its own monitor because getCount reads it without taking the pool lock; IDs never seen
     * read as 0.
     */
    class CacheSetCounter {
        private SparseIntArray mCacheSetCount = new SparseIntArray();
        private Object mLocker = new Object();

        public void increase(int cacheSetID) {
            synchronized (mLocker) {
                int count = mCacheSetCount.get(cacheSetID, 0);
                mCacheSetCount.put(cacheSetID, count + 1);
            }
        }

        public void decrease(int cacheSetID) {
            synchronized (mLocker) {
                int count = mCacheSetCount.get(cacheSetID, 0);
                mCacheSetCount.put(cacheSetID, count - 1);
            }
        }

        public int get(int cacheSetID) {
            synchronized (mLocker) {
                return mCacheSetCount.get(cacheSetID, 0);
            }
        }

        public void clear() {
            synchronized (mLocker) {
                mCacheSetCount.clear();
            }
        }
    }
}
