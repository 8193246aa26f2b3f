package com.htc.mediamanager.providers.location;

import com.htc.mediamanager.retriever.location.GeoPhoto;

/**
 * Notified once for each cache that CacheFixer pairs with a photo.
 */
public interface CacheMatchedCallback {

    /**
     * Called when a {@link LocationCache} is matched to an valid {@link GeoPhoto}.
     * @param validCachePoint matched valid {@link GeoPhoto}.
     * @param unmatchedCache to be matched {@link LocationCache}.
     */
    public void onCacheMatched(GeoPhoto validCachePoint, LocationCache unmatchedCache);
    
}
