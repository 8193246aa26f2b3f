/*
 * Declares what CacheClientMgr forwards to its installed client: cache names and paths for a task,
 * extra task fields, setup and teardown with a Context, storage checks and asynchronous cache
 * updates.
 */
package com.htc.sunny2.frameworks.cache;

import android.content.Context;

public interface ICacheClientMgr {
	public String GetCacheName(CacheTask task);
	public String GetCacheFullPath(CacheTask task);
	public void updateExtraContent(CacheTask task);
	public void initCacheMgr(Context contex);
	public void deInitCacheMgr(Context contex);
	public boolean isStorageSpaceAvailable(CacheTask task);
	public void asynUpdateCache(String name, String path, int cacheType, Context context);
	public void asynAddCache(String name, String path, int cacheType, int size, Context context);
}
