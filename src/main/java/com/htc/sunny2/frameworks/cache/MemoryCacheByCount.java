/*
 * A count-limited cache on top of MemoryCacheBase that keeps an insertion-ordered key queue and a
 * counter mTop next to the parent's item map. push appends new keys and bumps the count before
 * handing the item to the parent. checkCapacity reports whether the count is within the threshold,
 * and removeTheLowestPriorityItem evicts the key at the front of the queue. releaseItemResource is
 * the subclass hook called on eviction, replacement and removal. Queue edits in push, remove and
 * clear run under the parent's lock, while the mTop changes in remove and clear, and the parent
 * calls, happen outside it.
 */
package com.htc.sunny2.frameworks.cache;

import com.htc.album.AlbumUtility.Log;

import java.util.ArrayList;

public class MemoryCacheByCount<KEY, T> extends MemoryCacheBase<KEY, T> {

    // keys at the front of the queue are removed first
    protected ArrayList<KEY> mKeyQueues; // key queues
    private int mCount; // item count threshold, will remove items when over the count.
    /**
     * Tracks the number of queued keys; push, remove, eviction and clear each adjust it alongside
     * the queue.
     */
    protected int mTop; // current item count

    public MemoryCacheByCount(int count)
    {
        mKeyQueues = new ArrayList<KEY>();
        mCount = count;
        mTop = 0;
    }

    @Override
    public boolean push(KEY key, T item) {
        boolean bRet = false;
        if(key != null && item != null) {
            try
            {
                mLock.lock();

                // A new key goes to the back of the queue, making it the last to be evicted. A
                // known key proceeds only when the new item differs by equals.
                if(!mKeyQueues.contains(key)) {
                    bRet = mKeyQueues.add(key);
                    mTop++;
                } else {
                    T oldValue = mItems.get(key);
                    if (item == null || !item.equals(oldValue)) {
                        // A type 5 item never replaces a known key. If a stored item exists it is
                        // kept and a warning is logged; if the key is queued with no stored item,
                        // the key is taken off the queue. Both cases return false.
                        if (item instanceof MemoryCacheBitmapByCount.CacheItem && ((MemoryCacheBitmapByCount.CacheItem)item).type == 5) {
                            if (oldValue != null) {
                                Log.w("MemoryCache", "Key exists. " + key);
                            } else {
                                mKeyQueues.remove(key);
                            }
                            return false;
                        }
                        if (oldValue != null) {
                            Log.w("MemoryCache", "Key exists. remove old item.");
                            // The old item is released before the parent push overwrites it. Queue
                            // position and count stay unchanged, so a replacement keeps its
                            // original eviction order.
                            releaseItemResource(oldValue);
                        }

                        bRet = true;
                    }
                }
            }
            finally
            {
                mLock.unlock();
            }

            // The parent push runs after the lock is released.
            if(bRet){ // add item in super class
                super.push(key, item);
            }
        }
        return bRet;
    }

    @Override
    protected boolean checkCapacity(T item) {
        // Example: with a count of 3, three items pass; a fourth push raises mTop to 4 and this
        // returns false.
        return mTop <= mCount;
    }

    @Override
    protected boolean removeTheLowestPriorityItem() throws OutOfCapacityException {

        if(mItems.size() > 0 && mKeyQueues.size() > 0) {
            // The front key is the oldest insertion.
            KEY key = mKeyQueues.get(0);

            T item = mItems.get(key);
            if(item == null) {
                // Throws before touching the queue or the count when the head key has no stored
                // item.
                throw new OutOfCapacityException("item null");
            }

            // remove in super class
            mItems.remove(key);
            mKeyQueues.remove(0);

            //do sth by sub class. (ex. release resource)
            releaseItemResource(item);

            mTop--;
        }
        return true;
    }

    @Override
    public void remove(KEY key) {

        if(key == null) {
            return;
        }

        // get item
        T item = mItems.get(key);
        // Unknown keys return early so that mTop is not decremented for them.
        if(item == null) {
            return;
        }

        // remove sth, ex: release resource
        try
        {
            mLock.lock();

            releaseItemResource(item);

            mKeyQueues.remove(key);
        }
        finally
        {
            mLock.unlock();
        }

        mTop--;

        // remove in super class
        super.remove(key);
    }

    @Override
    public void clear() {
        try
        {
            mLock.lock();

            mKeyQueues.clear();
        }
        finally
        {
            mLock.unlock();
        }

        super.clear();
        mTop = 0;
    }

    /*
     * Used to release item resource in sub class.
     * For example, recycle bitmap.
     */
    protected void releaseItemResource (T item) {
    }

    public int getCapacity() {
        return mCount;
    }
}
