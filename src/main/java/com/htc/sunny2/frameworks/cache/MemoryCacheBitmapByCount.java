/*
 * A count-limited bitmap cache keyed by string, where each item carries a list position that is
 * compared against a visible range set through setVisibleRange. When room is needed, eviction
 * prefers the item whose position lies furthest outside that range, below it first and then above
 * it. An item released while still inside the range keeps its bitmap and is parked as a weak
 * reference in a pending list. removeInvisibleRange later recycles the parked bitmaps that have
 * fallen out of the range. pull drops entries whose bitmap was already recycled, and clear
 * recycles bitmaps both in the cache and in the pending list.
 */
package com.htc.sunny2.frameworks.cache;

import android.graphics.Bitmap;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MemoryCacheBitmapByCount extends MemoryCacheByCount<String, MemoryCacheBitmapByCount.CacheItem> {

    /**
     * Items released while their position was visible, held weakly so the list does not keep them
     * alive; entries whose referent was cleared stay here until clear.
     */
    private ArrayList<WeakReference<CacheItem>> mNeedRecycleBitmapList;

    /**
     * position is compared against the inclusive visible range; type is read by the parent push,
     * where type 5 refuses to replace an existing key.
     */
    public static class CacheItem{
        public Bitmap bmp;
        public int position;
        public int type;
    }

    /**
     * Inclusive bounds; both start at 0, so until setVisibleRange is called only position 0 counts
     * as visible.
     */
    private int mVisibleStart = 0;
    private int mVisibleEnd = 0;


    public MemoryCacheBitmapByCount(int count) {
        super(count);
        mNeedRecycleBitmapList = new ArrayList<WeakReference<CacheItem>>();
    }

    @Override
    public CacheItem pull(String key) {
        CacheItem item = super.pull(key);
        // A recycled bitmap cannot be drawn, so the entry is dropped through remove, which also
        // decrements the count and passes the item through releaseItemResource.
        if(item != null && item.bmp != null && item.bmp.isRecycled()) {
            remove(key); //remove from cache if bitmap has been recycled.
            item = null;
        }

        return item;
    }

    @Override
    protected void releaseItemResource(CacheItem item) {
        if(item != null && item.bmp != null) {

            // Example: with range 10..20, an item at 15 goes to the pending list with its bitmap
            // intact, while an item at 25 only loses the cache's reference, without recycle being
            // called.
            if(item.position >= mVisibleStart && item.position <= mVisibleEnd) {
                if (Constants.DEBUG) Log.d("MemCache", "Bitmap " + item.position + ", push to list (" + mVisibleStart + " -> " + mVisibleEnd + ")");
                mNeedRecycleBitmapList.add(new WeakReference<MemoryCacheBitmapByCount.CacheItem>(item));
            } else {
                item.bmp = null; //release memory
            }

        }
    }

    @Override
    public void clear() {

        // Bitmaps must be recycled while still reachable through mItems, before the parent clear
        // resets the queue and the count.
        for(String key: mItems.keySet()){
            CacheItem item = mItems.get(key);

            if(item != null && item.bmp != null){
                item.bmp.recycle();
            }
        }
        super.clear();

        // Parked items are not in mItems, so they need their own pass; the list is emptied
        // afterwards so that no reference is recycled twice.
        for(WeakReference<CacheItem> wr: mNeedRecycleBitmapList) {
            if(wr != null) {
                CacheItem item = wr.get();
                
                if(item != null && item.bmp != null) {
                    item.bmp.recycle();
                }
            }
        }
        mNeedRecycleBitmapList.clear();
    }

    @Override
    protected boolean removeTheLowestPriorityItem() throws OutOfCapacityException {
        // Scans every queued key for the smallest and largest positions, then evicts one of those
        // two extremes.
        if(mItems.size() > 0 && mKeyQueues.size() > 0) {
            int upper = -1, lower = -1;
            String upperKey, lowerKey;
            upperKey =  lowerKey = mKeyQueues.get(0);

            //loop all existing items in cache to find upper bound position and lower bound position
            for(String key: mKeyQueues) {
                if(key != null) {
                    CacheItem item = mItems.get(key);
                    if(item != null) {
                        int pos = item.position;

                        // The first item found seeds both bounds. Because of the else-if, a
                        // position lower than the current lower bound is never also tested against
                        // the upper bound.
                        if(upper == -1 && upper == lower) {
                            upper = pos;
                            lower = pos;
                            upperKey = lowerKey = key;
                            continue;
                        }

                        if(pos < lower) {
                            lower = pos;
                            lowerKey = key;
                        } else if (pos > upper) {
                            upper = pos;
                            upperKey = key;
                        }
                    }
                }
            }

            if (Constants.DEBUG)  Log.d("MemCache", "[removeTheLowestPriorityItem] upper : " + upper + ", lower " + lower );

            //pick the lower or upper bound item if it lies outside the visible range
            String keyToRemove;
            // Example: with positions 3, 8 and 12 and range 5..10, key 3 is removed; with
            // positions 6, 8 and 12, lower is not below 5 but 12 exceeds 10, so key 12 is removed;
            // with all positions inside the range, the queue head is removed.
            if(lower < mVisibleStart) {
                    keyToRemove = lowerKey;
            } else if(upper > mVisibleEnd) {
                    keyToRemove = upperKey;
            } else {
                //this should never happen
                if (Constants.DEBUG) {
                    Log.i("MemCache", "[removeTheLowestPriorityItem] No space outside visible range. (" + mVisibleStart + " ~ " + mVisibleEnd + ")");
                }
                keyToRemove = mKeyQueues.get(0); //force remove first item
            }

            mKeyQueues.remove(keyToRemove);

            //remove the item and release its bitmap
            if (keyToRemove != null) {
                // releaseItemResource decides whether the evicted bitmap is parked or dropped,
                // based on the current visible range.
                CacheItem item = mItems.remove(keyToRemove);
                if(item != null && item.bmp != null){
                    releaseItemResource(item);
                } else {
                    //this should never happen
                    Log.i("MemCache", "Index " + keyToRemove + " do not exists. (" + this.mVisibleStart + " ~ " + this.mVisibleEnd + ")");
                }
            }

            // Decremented whether or not an item was found, so the count follows the queue removal
            // above.
            mTop--;
        }
        return true;
    }

    public void removeInvisibleRange() {
        // Iterates over a copy because remove(key) edits mKeyQueues; editing the list being
        // iterated would throw ConcurrentModificationException.
        ArrayList<String> list = (ArrayList<String>)mKeyQueues.clone();

        for(String key: list) {
            CacheItem item = mItems.get(key);
            if(item == null || (item.position < mVisibleStart || item.position > mVisibleEnd ) ) {
                remove(key);
            }
        }

        int cnt = 0;
        // Walks backwards so that remove(i) never shifts an index not yet visited; items still
        // visible, or already collected, stay in the list.
        for(int i = mNeedRecycleBitmapList.size() - 1; i >= 0; i--) {
            WeakReference<CacheItem> wr = mNeedRecycleBitmapList.get(i);

            CacheItem item = wr.get();
            if(item != null && item.bmp != null) {
                if (item.position < mVisibleStart || item.position > mVisibleEnd) {
                    item.bmp.recycle(); //recycle bitmap.
                    mNeedRecycleBitmapList.remove(i); //remove from array list.

                    ++cnt;
                }
            }
        }

        if (cnt > 0 && Constants.DEBUG) Log.d("MemCache", "Remove " + cnt + " needed recycled bitmap");
    }

    /**
     * Both bounds are inclusive; call this before removeInvisibleRange or an eviction so that
     * positions are judged against the current window.
     */
    public void setVisibleRange(int startPos, int endPos) {
        this.mVisibleStart = startPos;
        this.mVisibleEnd = endPos;
    }
}
