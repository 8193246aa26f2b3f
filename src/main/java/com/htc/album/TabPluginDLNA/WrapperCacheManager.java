/*
 * Subclasses CacheManager, passing the context and memory cache size straight to the parent
 * constructor and adding no behavior of its own.
 */
package com.htc.album.TabPluginDLNA;

import android.content.Context;

import com.htc.opensense2.album.cache.CacheManager;

public class WrapperCacheManager extends CacheManager {
    private static final String LOG_TAG = WrapperCacheManager.class.getSimpleName();

    public WrapperCacheManager(Context context, int memCacheSize) {
        super(context, memCacheSize);
    }
}
