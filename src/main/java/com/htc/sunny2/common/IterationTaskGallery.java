/*
 * Adds the cache item a gallery task works on and the download manager used to find cloud files.
 */
package com.htc.sunny2.common;

import com.htc.album.modules.download.IImageDownloadManager;

public abstract class IterationTaskGallery extends IterationTask {

	protected int mID = -1;
	protected CacheItem mCacheItem = null;
	protected IImageDownloadManager mDownloadMgr = null;

	public void setImageDownloadMgr(IImageDownloadManager pDownloadMgr) {
		mDownloadMgr = pDownloadMgr;
	}

	public void setCacheItem(CacheItem inputCacheItem) {
		mCacheItem = inputCacheItem;
	}

	public CacheItem getCacheItem() {
		return mCacheItem;
	}

	@Override
	public void release() {
		// Drops the item's media reference before detaching the item, then clears the index and
		// bundle.
		if (mCacheItem != null)
			mCacheItem.mMediaItem = null;
		mCacheItem = null;
		mDownloadMgr = null;
		mBundle = null;
		mIdx = -1;
		super.release();
	}
}
