/*
 * Matches location caches to GeoPhotos that have the same file size and almost the same
 * coordinates, then hands the matched caches to a CacheDbHelper to be rewritten.
 * calculateFixedCacheList groups the map's photos by size and picks the closest candidate for each
 * cache. It removes that candidate from both the size group and the caller's map, so a photo is
 * matched at most once. It then reports the pair to the callback and stores the photo's id on the
 * cache as its fixed id. Matched caches collect in an instance list that
 * fixCachesWithIncorrectPhotoId passes on, so that call must come after the calculation.
 */
package com.htc.mediamanager.providers.location;

import android.content.Context;
import android.util.LongSparseArray;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.location.GeoPhoto;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CacheFixer {

    private static final String TAG = CacheFixer.class.getSimpleName();
    /**
     * Accumulates across calls to calculateFixedCacheList and holds only caches whose fixed photo
     * id has been set.
     */
    private List<LocationCache> mCacheListNeedFix = new ArrayList<LocationCache>();
    /**
     * Receives caches with no photo of equal size or none within the coordinate tolerance.
     */
    private List<LocationCache> mCacheListNotMatched = new ArrayList<LocationCache>();
    private CacheMatchedCallback mCacheMatchedCallback = null;
    
    public CacheFixer(CacheMatchedCallback callback) {
        mCacheMatchedCallback = callback;
    }
    
    public List<GeoPhoto> calculateFixedCacheList(List<? extends LocationCache> unmatchedCacheList,
            Map<String, GeoPhoto> id2GeoPhotoMap) {
        LOG.D(TAG, ">>>>calculateFixedCacheList");
        LongSparseArray<List<GeoPhoto>> size2GeoPhotosMap = initSize2GeoPhotosMap(
                id2GeoPhotoMap);
        List<GeoPhoto> cachePointList = new ArrayList<GeoPhoto>();

        for (LocationCache cache : unmatchedCacheList) {
            // The key is the file size; null means no remaining photo has that size.
            List<GeoPhoto> geoPhotos = size2GeoPhotosMap.get(cache.getPhotoSize());
            if (geoPhotos == null) {
                mCacheListNotMatched.add(cache);
                continue;
            }
            GeoPhoto bestMatchGeoPhoto = calculateBestMatchedGeoPhoto(geoPhotos,
                    cache.getPhotoLatitude(), cache.getPhotoLongitude());
            if (bestMatchGeoPhoto != null) { 
                // Removing the match means a second cache with the same size and place can only
                // take a different candidate. The caller's map also shrinks, since its keys are
                // String.valueOf of the photo id.
                geoPhotos.remove(bestMatchGeoPhoto);
                id2GeoPhotoMap.remove(String.valueOf(bestMatchGeoPhoto.getPhotoId()));
                
                mCacheMatchedCallback.onCacheMatched(bestMatchGeoPhoto, cache);
                cachePointList.add(bestMatchGeoPhoto);
                cache.setFixedPhotoId(String.valueOf(bestMatchGeoPhoto.getPhotoId()));
                mCacheListNeedFix.add(cache);
            } else {
                mCacheListNotMatched.add(cache);
            }
        }
        LOG.D(TAG, "fix " + cachePointList.size() + " caches");
        LOG.D(TAG, "<<<<calculateFixedCacheList");
        return cachePointList;
    }
    
    private LongSparseArray<List<GeoPhoto>> initSize2GeoPhotosMap(
            Map<String, GeoPhoto> id2GeoPhotoMap) {
        long photoSize;
        List<GeoPhoto> geoPhotos;
        LongSparseArray<List<GeoPhoto>> size2GeoPhotosMap = 
                new LongSparseArray<List<GeoPhoto>>();
        
        // Photos that share a file size end up in one list, in the map's iteration order.
        for (GeoPhoto unGroupedPoint : id2GeoPhotoMap.values()) {
            photoSize = unGroupedPoint.getFileSize();
            geoPhotos = size2GeoPhotosMap.get(photoSize);
            if (geoPhotos == null) {
                geoPhotos = new LinkedList<GeoPhoto>();
                geoPhotos.add(unGroupedPoint);
                size2GeoPhotosMap.put(photoSize, geoPhotos);
            } else { 
                geoPhotos.add(unGroupedPoint); 
            }
        }
        return size2GeoPhotosMap;
    }
    
    private GeoPhoto calculateBestMatchedGeoPhoto(List<GeoPhoto> geoPhotoCandidates,
            double photoLatitude, double photoLongitude) {
        double deltaLatitude = 0;
        double deltaLongitude = 0;
        double deltaTotal = 0;
        GeoPhoto bestMatchGeoPhoto = null;
        double minDelta = Double.MAX_VALUE;
        
        // A candidate counts only if latitude and longitude each differ by less than 1e-05. For a
        // cache at (25.0, 121.0), a photo at (25.000004, 121.000003) scores 0.000007, while one at
        // (25.00002, 121.0) is skipped.
        for (GeoPhoto testedGeoPhoto : geoPhotoCandidates) {
            deltaLatitude = Math.abs(photoLatitude - testedGeoPhoto.getLatitude());
            if (deltaLatitude >= 1e-05) { continue; }
            deltaLongitude = Math.abs(photoLongitude - testedGeoPhoto.getLongitude());
            if (deltaLongitude >= 1e-05) { continue; }
            deltaTotal = deltaLatitude + deltaLongitude;
            // A strict improvement is needed, so on equal scores the earlier candidate stays.
            if (deltaTotal >= minDelta) { continue; }
            bestMatchGeoPhoto = testedGeoPhoto;
            minDelta = deltaTotal;
        }
        return bestMatchGeoPhoto;
    }
    
    public void fixCachesWithIncorrectPhotoId(Context context, CacheDbHelper dbHelper) {
        dbHelper.fixCacheWithIncorrectPhotoId(mCacheListNeedFix);
    }
    
}
