/*
 * Two-level map per client identify, then per source type, plus a separate set of clients that
 * have caching turned on. Every method synchronizes on the instance, so the maps can be shared
 * across threads.
 */
package com.htc.mediamanager;

import com.htc.lib1.mediamanager.Collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/** Per-client (identify) in-memory cache of the last grouped collection lists, one per source type. */
public class CacheHelper {
    /**
     * setCache and loadCache never consult this set; callers check isCacheEnable themselves.
     */
    private final HashSet<String> mEnabled = new HashSet<String>();
    private final HashMap<String, HashMap<Integer, ArrayList<Collection>>> mCache =
            new HashMap<String, HashMap<Integer, ArrayList<Collection>>>();

    public synchronized void setCacheEnable(String identify, boolean enable) {
        if (enable) {
            mEnabled.add(identify);
        } else {
            mEnabled.remove(identify);
            // Turning caching off also drops that client's lists; turning it on keeps any that
            // exist.
            mCache.remove(identify);
        }
    }

    public synchronized boolean isCacheEnable(String identify) {
        return mEnabled.contains(identify);
    }

    public synchronized void setCache(String identify, ArrayList<Collection> list, int sourceType) {
        HashMap<Integer, ArrayList<Collection>> bySource = mCache.get(identify);
        if (bySource == null) {
            bySource = new HashMap<Integer, ArrayList<Collection>>();
            mCache.put(identify, bySource);
        }
        // Replaces any earlier list for this source; the list is stored by reference, so later
        // changes by the caller show up in the cache.
        bySource.put(sourceType, list);
    }

    /** A copy of the cached list, or null when there is none. */
    public synchronized ArrayList<Collection> loadCache(String identify, int sourceType) {
        HashMap<Integer, ArrayList<Collection>> bySource = mCache.get(identify);
        ArrayList<Collection> list = bySource != null ? bySource.get(sourceType) : null;
        // Shallow copy: callers may add or remove entries freely, but the Collection objects are
        // shared.
        return list != null ? new ArrayList<Collection>(list) : null;
    }

    public synchronized void clear(String identify) {
        // Drops the lists but leaves the enabled flag as it is.
        mCache.remove(identify);
    }
}
