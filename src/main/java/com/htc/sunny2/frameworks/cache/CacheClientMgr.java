/*
 * Forwards cache naming, path, storage-space and cache-update calls to one ICacheClientMgr
 * installed through SetCacheCountClient and reached through the shared instance from GetMgr. Each
 * method checks the static client first. Until a client is set, the name and path queries return
 * an empty string, the space check returns false and the other calls do nothing.
 */
package com.htc.sunny2.frameworks.cache;

import android.content.Context;

public class CacheClientMgr {
	protected static CacheClientMgr mMgr = new CacheClientMgr();
	public static ICacheClientMgr mIClient = null;
	
	public static CacheClientMgr GetMgr() {
		return mMgr;
	}
	
	/**
	 * The field is static, so this replaces the client for every caller. Passing null turns all
	 * forwarding off.
	 */
	public static void SetCacheCountClient( ICacheClientMgr iCache) {
		mIClient = iCache;
	}
	
	public String GetCacheName(CacheTask task) {
		if (mIClient == null)
			return "";
		return mIClient.GetCacheName(task);
	}
	
	public String GetCacheFullPath(CacheTask task) {
		if (mIClient == null)
			return "";
		return mIClient.GetCacheFullPath(task);
	}
	
	public void updateExtraContent(CacheTask task) {
		if (mIClient != null) {
			mIClient.updateExtraContent(task);
		}
	}
	
	public void initCacheMgr(Context contex){
		if (mIClient != null) {
			mIClient.initCacheMgr(contex);
		}
	}
	
	public void deInitCacheMgr(Context contex){
		if (mIClient != null) {
			mIClient.deInitCacheMgr(contex);
		}
	}
	
	public boolean isStorageSpaceAvailable(CacheTask task){
		if (mIClient == null)
			return false;
		return mIClient.isStorageSpaceAvailable(task);
	}
	
	public void asynUpdateCache(String name, String path, int cacheType, Context context){
		if (mIClient != null) {
			mIClient.asynUpdateCache(name, path, cacheType, context);
		}
	}
	
	public void asynAddCache(String name, String path, int cacheType, int size, Context context){
		if (mIClient != null) {
			mIClient.asynAddCache(name, path, cacheType, size, context);
		}
	}
}
