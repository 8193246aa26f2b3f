/*
 * Puts a MediaCacheManager in front of a data provider and adds one extra slot at position 0 for a
 * header, so the inner manager sees count + 1 items. Calls coming in from outside are shifted up
 * by one before they are forwarded. The inner manager's data and bitmap callbacks come back
 * through this object and are shifted down by one before they reach the outer provider and
 * listener. The header slot therefore shows up as index -1 on the outer side.
 */
package com.htc.album.modules.util;

import android.content.Context;

import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;

public class ThumbnailHeaderWrapMediaCacheManager<M extends GalleryMedia> implements  IMediaCacheManager, MediaCacheManager.CacheDataProvider, MediaCacheManager.IBitmapRetrieverListener {

	private MediaCacheManager.CacheDataProvider mDataProvider = null;
	private MediaCacheManager.IBitmapRetrieverListener mBitmapListener = null;
	private MediaCacheManager mCacheManager = null;

	public ThumbnailHeaderWrapMediaCacheManager(Context context, MediaCacheManager.IBitmapRetrieverListener listener,
			MediaCacheManager.CacheDataProvider dataProvider) {

		mDataProvider = dataProvider;
		mBitmapListener = listener;
		// This object is passed as both listener and provider, so every inner-manager callback is
		// translated here; the outer objects never reach the inner manager.
		mCacheManager = new MediaCacheManager(context, this, this);
	}

	@Override
	public void setOnBitmapRetrieverListener(MediaCacheManager.IBitmapRetrieverListener listener) {
		mBitmapListener = listener;
	}

	@Override
	public void addCacheSet(int cacheSetID) {
		mCacheManager.addCacheSet(cacheSetID);
	}

	@Override
	public void setLQPoolSize(int maxCount) {
		mCacheManager.setLQPoolSize(maxCount);
	}

	@Override
	public void setHQPoolSize(int maxCount) {
		mCacheManager.setHQPoolSize(maxCount);
	}

	@Override
	public void startPrecacheAt(int startIndex, boolean isScrolling) {
		int wrapIndex = 0;
		if (startIndex != 0) {
			// Start index 0 stays at inner slot 0, so the header is precached too; any other index
			// n becomes n + 1, e.g. 5 becomes 6.
			wrapIndex = startIndex + 1;
		}
		mCacheManager.startPrecacheAt(wrapIndex, isScrolling);
	}

	@Override
	public void resetIndexTable()
	{
		mCacheManager.resetIndexTable();
		// Requests inner slot 0, the header, right after the reset; the returned drawable is
		// discarded.
		mCacheManager.getBitmap(0);
	}

	@Override
	public GalleryBitmapDrawable getBitmap(int index)
	{
		// Caller index 0 is the first real item, which is inner slot 1.
		int wrapIndex = index + 1;
		return mCacheManager.getBitmap(wrapIndex);
	}

	@Override
	public void refresh(int index, boolean isForceUpdate)  {
		int wrapIndex = index + 1;
		mCacheManager.refresh(wrapIndex, isForceUpdate);
	}

	@Override
	public void refresh(String cacheKey, boolean isForceUpdate) {
		// A cache key carries no position, so no shift is applied.
		mCacheManager.refresh(cacheKey, isForceUpdate);
	}

	@Override
	public void setScrollState(int nScrollState) {
		mCacheManager.setScrollState(nScrollState);
	}

	@Override
	public void resume() {
		mCacheManager.resume();
	}

	@Override
	public void pause() {
		mCacheManager.pause();
	}

	@Override
	public void release() {
		mCacheManager.release();
	}

	@Override
	public void catchAccessTokenExpiredError(boolean catchError) {
		mCacheManager.catchAccessTokenExpiredError(catchError);
	}
	
	@Override
	public ArrayList<Integer> getIndexMap(String cachekey)
	{
		ArrayList<Integer> indexMap = mCacheManager.getIndexMap(cachekey);
	
		ArrayList<Integer> wrapIndexMap = null;
		
		// A null inner map stays null rather than becoming an empty list.
		if(indexMap == null)
			wrapIndexMap = null;
		else
		{
			final int size = indexMap.size();
			wrapIndexMap = new ArrayList<Integer>();
			
			for (int i = 0; i < size; i++) {
					// Converts each inner slot back to a caller index; a key held by the header
					// slot comes back as -1.
					wrapIndexMap.add(indexMap.get(i) - 1);
			}
		}
		
		
		return wrapIndexMap;
	}
	
	@Override
	public int getCacheSetID(int index, int decodeLevel) {
		int cacheSetID = -1;
		if (mDataProvider != null) {
			int wrapIndex = index - 1;
			cacheSetID = mDataProvider.getCacheSetID(wrapIndex, decodeLevel);
		}

		return cacheSetID;
	}

	@Override
	public int getCount() {
		int count = 0;
		if (mDataProvider != null) {
			// With no provider the count is 0, not 1, so the header slot exists only while a
			// provider is set.
			count = mDataProvider.getCount() + 1; // +1 for wrap header
			
		}
		return count;
	}

	@Override
	public GalleryMedia getMediaAt(int index) {
		GalleryMedia media = null;
        
		if (mDataProvider != null) {
			// 0 is for header.
			int wrapIndex = index - 1;
			media = mDataProvider.getMediaAt(wrapIndex);
		}


		return media;
	}

	@Override
	public int getOnScreenItemSize() {
		int size = 0;
		if (mDataProvider != null) {
			size = mDataProvider.getOnScreenItemSize();
		}
		return size;
	}

	@Override
	public boolean allowParallelDecodeAt(int index) {
		boolean isAllow = false;
		if (mDataProvider != null) {
			// 0 is for header.
			int wrapIndex = index - 1;
			isAllow = mDataProvider.allowParallelDecodeAt(wrapIndex);
		}
		return isAllow;
	}

	@Override
	public int getScanPageSize() {
		int pageSize = 0;
		if (mDataProvider != null) {
			pageSize = mDataProvider.getScanPageSize();
		}
		return pageSize;
	}

	@Override
	public void onBitmapReleased(int index, int quality) {
		if (mBitmapListener != null) {
			// Callbacks for the header slot reach the outer listener as index -1.
			int wrapIndex = index - 1;
			mBitmapListener.onBitmapReleased(wrapIndex, quality);
		}
	}

	@Override
	public void onBitmapUpdate(int index, GalleryBitmapDrawable bitmapDrawable,
			int sourceWidth, int sourceHeight, int quality) {

		if (mBitmapListener != null){
			int wrapIndex = index - 1;
			mBitmapListener.onBitmapUpdate(wrapIndex, bitmapDrawable, sourceWidth, sourceHeight, quality);
		}
	}
}
