/*
 * Keeps items in a ConcurrentHashMap keyed by KEY, and push is the only path that consults
 * capacity. Subclasses override checkCapacity and removeTheLowestPriorityItem, which the base
 * always lets succeed. pull, remove and clear act on the map directly, without the lock.
 */
package com.htc.sunny2.frameworks.cache;

import com.htc.album.AlbumUtility.Log;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class MemoryCacheBase<KEY,T> {
	public MemoryCacheBase() {
		mItems = new ConcurrentHashMap<KEY, T>();		
		mLock = new ReentrantLock(true);		//Use fair lock
	}

	/**
	 * Returns false for null arguments, for an equal item already stored, or when six evictions
	 * still leave no room. A different item for an existing key replaces it without a capacity
	 * check. Capacity work runs under the fair lock, but the map write happens after unlocking.
	 */
	public boolean push(KEY key, T item) {
		if (key == null || item == null)
			return false;

		boolean addToMap = true;	//add, or replace an existing key
		boolean bSuccess = false;
		try {
			mLock.lock();
			if (mItems.containsKey(key)) {
				T tmp = mItems.get(key);
				if (item.equals(tmp)) {
					return false;
				} else {
					addToMap = false;
				}
			} else {				//not in map
				int limit = 0;
				int LOOP_LIMIT = 5;
				while (checkCapacity(item) == false) {
					removeTheLowestPriorityItem();
					if (++limit > LOOP_LIMIT) {
						Log.w(CACHETAG ,"push fail. buffer full");
						return false;
					}
				}
			}
			bSuccess = true;
		} catch (OutOfCapacityException ex) {
			Log.w(CACHETAG, "OutOfCapacity", ex);
			return false;
		} finally {
			mLock.unlock();
		}

		if (bSuccess) {
			if (addToMap) {
				mItems.put(key, item);
			} else {
				mItems.replace(key, item);
			}
		}
		return true;
	}

	public T pull(KEY key) {
		return key == null ? null : mItems.get(key);
	}

	public void clear() {
		mItems.clear();
	}

	public void remove(KEY key) {
		mItems.remove(key);	
	}

	protected boolean checkCapacity(T item) throws OutOfCapacityException {
		return true;
	}
	
	protected boolean removeTheLowestPriorityItem() throws OutOfCapacityException {
		return true;
	}
	
	protected int mRangeMin = 0;
	protected int mRangeMax = 0;
	protected ConcurrentHashMap<KEY, T> mItems;
	protected ReentrantLock mLock = null;
	public final String CACHETAG = "Cache";
}
