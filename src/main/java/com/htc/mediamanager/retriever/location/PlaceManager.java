/*
 * Turns a list of geotagged photos into place collections. Photos that match a PlaceCache record
 * take that record's place id and name and are grouped by id into PlaceGroups; the rest are
 * grouped by day in doSameDateGrouping. Call buildGroupsFromPlaceCache (or
 * getAllPlaceCollectionList) before doSameDateGrouping, because initCachedGroup clears both group
 * lists and getCachedCenterList removes matched photos from mUngroupedGeoPhotos; getCollectionList
 * then turns the groups into Collection objects. Cache records that carry a wrong city or photo id
 * are gathered during matching and written back by fixIncorrectPlaceCaches, and the CacheFixer
 * reports its own matches through onCacheMatched.
 */
package com.htc.mediamanager.retriever.location;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.location.CacheFixer;
import com.htc.mediamanager.providers.location.CacheMatchedCallback;
import com.htc.mediamanager.providers.location.LocationCache;
import com.htc.mediamanager.providers.location.PlaceCache;
import com.htc.mediamanager.providers.location.PlaceCacheDbHelper;
import com.htc.mediamanager.retriever.utils.DateTimeManager;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class PlaceManager implements CacheMatchedCallback
{
    private final static String TAG = PlaceManager.class.getSimpleName();

    private Context mContext;
    private String mCityId;
    /**
     * Photos not yet tied to a cached place; getCachedCenterList replaces this list with whatever
     * photos are left unmatched.
     */
    private List<GeoPhoto> mUngroupedGeoPhotos = new ArrayList<GeoPhoto>();
    /**
     * Cached groups from initCachedGroup, followed by the day groups that doSameDateGrouping
     * appends.
     */
    private List<LocationGroup> mGroupList = new ArrayList<LocationGroup>();
    /**
     * Maps a place id (city id and grouping key joined by "_*_") to its merged PlaceGroup; it is
     * never cleared.
     */
    private Map<String, PlaceGroup> mPlaceMap = new HashMap<String, PlaceGroup>();
    /**
     * Day groups are also kept here so that getPlaceList can append them after the size-sorted
     * cached places instead of merging them into mPlaceMap.
     */
    private List<LocationGroup> mUnknownGroups = new ArrayList<LocationGroup>(); // to avoid mess the cache group
    /**
     * Ids of places whose cache record is marked user-local-added; place2Collection flags these in
     * the bundle.
     */
    private Set<String> mUserLocalAddedIdSet = new HashSet<String>();
    /**
     * Record ids of matched caches whose belonged city is "unknown"; fixIncorrectPlaceCaches
     * writes mCityId into them and then empties the list.
     */
    private List<Long> mPlaceCacheIdListNeedFix = new ArrayList<Long>();
    private CacheFixer mCacheFixer;

    public PlaceManager(Context context, List<GeoPhoto> unGroupedGeoPhotos)
    {
        this(context, unGroupedGeoPhotos, null);
    }

    /**
     * A null cityId means each cache's own belonged city goes into the place ids. The photo list
     * is held by reference until getCachedCenterList replaces it.
     */
    public PlaceManager(Context context, List<GeoPhoto> unGroupedGeoPhotos, String cityId)
    {
        mContext = context;
        // The fixer gets this object as its callback, so photos it matches are relabelled through
        // onCacheMatched.
        mCacheFixer = new CacheFixer(this);
        this.mUngroupedGeoPhotos = unGroupedGeoPhotos;
        this.mCityId = cityId;
    }

    public void buildGroupsFromPlaceCache(List<PlaceCache> preciseCacheList)
    {
        List<GeoPhoto> cachedCenterList = getCachedCenterList(preciseCacheList);
        LOG.D(TAG, "get real cache point size:" + cachedCenterList.size());

        initCachedGroup(cachedCenterList);

        LOG.D(TAG, "test all points whether it is in the cached group");
        // initCachedGroup makes one LocationGroup per id, but mPlaceMap keeps entries from any
        // earlier call, so a group can join an existing PlaceGroup.
        for (LocationGroup unmergedGroup : mGroupList) //To merge cluster
        {
            String placeId = unmergedGroup.getCenterPhoto().getId();
            if (mPlaceMap.containsKey(placeId))
            {
                PlaceGroup placeGroup = mPlaceMap.get(placeId);
                placeGroup.addGroup(unmergedGroup);
            } else
            {
                PlaceGroup placeGroup = new PlaceGroup(unmergedGroup);
                mPlaceMap.put(placeId, placeGroup);
            }
        }
    }

    /**
     * Online photos are keyed by doc id and local photos by photo id as a string, while each cache
     * is looked up by its photo id as a string. If two photos share a key, the later one replaces
     * the earlier, which then appears in no list.
     */
    private List<GeoPhoto> getCachedCenterList(List<PlaceCache> placeCacheList)
    {
        LOG.D(TAG, ">>>>getCachedCenterList");
        Map<String, GeoPhoto> ungroupedPointMap = new HashMap<String, GeoPhoto>();
        for (GeoPhoto ungroupedPoint : mUngroupedGeoPhotos)
        {
            if (ungroupedPoint.isOnline())
            {
                ungroupedPointMap.put(ungroupedPoint.getDocId(), ungroupedPoint);
            } else
            {
                ungroupedPointMap.put(String.valueOf(ungroupedPoint.getPhotoId()), ungroupedPoint);
            }
        }
        List<GeoPhoto> cachePointList = new ArrayList<GeoPhoto>();
        List<PlaceCache> unmatchedCityCacheList = new ArrayList<PlaceCache>();
        for (PlaceCache cache : placeCacheList)
        {
            GeoPhoto geoPhoto = ungroupedPointMap.get(String.valueOf(cache.getPhotoId()));
            if (geoPhoto != null)
            {
                // Only caches that matched a photo are queued for the city id fix; unmatched ones
                // go to the CacheFixer instead.
                if (isPlaceCacheNeedToFix(cache))
                {
                    mPlaceCacheIdListNeedFix.add(cache.getRecordId());
                }
                setGeoPhotoFromCache(geoPhoto, cache);
                // Removing the matched photo means a second cache with the same photo id cannot
                // claim it and falls into the unmatched list.
                ungroupedPointMap.remove(String.valueOf(cache.getPhotoId()));
                cachePointList.add(geoPhoto);
            } else
            {
                unmatchedCityCacheList.add(cache);
            }
        }
        // Unmatched caches get a second chance against the photos still left in the map; the
        // fixer's results count as cached points.
        cachePointList.addAll(mCacheFixer.calculateFixedCacheList(unmatchedCityCacheList, ungroupedPointMap));
        // Whatever the map holds after the fixer has run becomes the input for day grouping.
        // HashMap order is unspecified, but doSameDateGrouping sorts its groups by date.
        this.mUngroupedGeoPhotos = new ArrayList<GeoPhoto>(ungroupedPointMap.values());
        LOG.D(TAG, "<<<<getCachedCenterList");
        return cachePointList;
    }

    private void setGeoPhotoFromCache(GeoPhoto geoPhoto, PlaceCache cache)
    {
        // A set mCityId overrides the cache's city: for city "c1" and grouping key "k" the id is
        // "c1_*_k".
        geoPhoto.setId(constructPlaceCollectionId(mCityId != null ? mCityId : cache.getBelongedCity(), cache.getGroupingKey()));
        geoPhoto.setName(cache.getDisplayName());
        if (cache.isUserLocalAdded())
        {
            mUserLocalAddedIdSet.add(geoPhoto.getId());
        }
    }

    private boolean isPlaceCacheNeedToFix(PlaceCache cache)
    {
        // A cache is flagged only when its own city is "unknown" and the manager's city is not.
        if ("unknown".equals(mCityId)) //should not fix when cityId is unknown
            return false;
        return "unknown".equals(cache.getBelongedCity());
    }

    /**
     * Photos with the same id are pooled; the first one becomes the group's center and supplies
     * the group's city name.
     */
    private void initCachedGroup(List<GeoPhoto> cachedCenterList)
    {
        LOG.D(TAG, ">>>>initCachedGroup");
        mGroupList.clear();
        mUnknownGroups.clear();
        Map<String, LocationGroup> placeGroupMap = new HashMap<String, LocationGroup>();
        for (GeoPhoto cachedCenterPoint : cachedCenterList)
        {
            LocationGroup group = placeGroupMap.get(cachedCenterPoint.getId());
            if (group == null)
            {
                group = new LocationGroup(cachedCenterPoint);
                group.setCity(cachedCenterPoint.getName());
                group.setGroupRetrievedStatus(GroupRetrievedStatus.RETRIEVED);
                mGroupList.add(group);
                placeGroupMap.put(group.getCenterPhoto().getId(), group);
            } else
            {
                group.addPoint(cachedCenterPoint);
            }
        }
        LOG.D(TAG, "<<<<initCachedGroup");
    }

    public void doSameDateGrouping()
    {
        // The formatter is reset when the system date setting changes, so the pattern read on the
        // next line is current.
        if(DateTimeManager.isSystemDateChanged(mContext))
        {
            DateTimeManager.resetEventDateFormater();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat(DateTimeManager.getEventDateFormat_day(mContext));
        // The raw offset ignores daylight saving time, so near midnight during DST a photo can
        // fall into the neighbouring day.
        SameDateGrouper grouper = new SameDateGrouper(dateFormat, TimeZone.getDefault().getRawOffset());
        LOG.D(TAG, "pre-group with " + mUngroupedGeoPhotos.size() + " points");
        List<LocationGroup> sameDataGroups = grouper.group(mCityId, mUngroupedGeoPhotos);
        LOG.D(TAG, "pre-group result:" + sameDataGroups.size() + " groups");
        sortGroupListByDate(sameDataGroups);

        // This must run after initCachedGroup, which would otherwise clear these groups.
        mUnknownGroups.addAll(sameDataGroups); // remember all unknown groups
        LOG.D(TAG, "pregrouping group size:" + sameDataGroups.size());
        mGroupList.addAll(sameDataGroups);
    }

    private List<PlaceGroup> getPlaceList()
    {
        LOG.D(TAG, ">>>>getPlaceList");
        List<PlaceGroup> placeGroupList = new ArrayList<PlaceGroup>(mPlaceMap.values());
        // Only the cached places are sorted by size. The day groups follow them in the descending
        // date order set by doSameDateGrouping, each wrapped as its own PlaceGroup.
        sortGroupListBySize(placeGroupList);
        for (LocationGroup area : mUnknownGroups)
        {
            PlaceGroup placeGroup = new PlaceGroup(area);
            placeGroup.setCity(area.getGroupName());
            placeGroupList.add(placeGroup);
        }
        LOG.D(TAG, "placeList size:" + placeGroupList.size());
        LOG.D(TAG, "<<<<getPlaceList");
        return placeGroupList;
    }

    private void sortGroupListByDate(List<? extends Group> groupList)
    {
        Collections.sort(groupList, new GroupDateComparator());
    }

    private void sortGroupListBySize(List<? extends Group> groupList)
    {
        Collections.sort(groupList, new GroupSizeComparator());
    }

    private static class GroupDateComparator implements Comparator<Group>
    {
        @Override
        public int compare(Group lhs, Group rhs)
        {
            // Negating Long.compare, which returns -1, 0 or 1, sorts the newest latest-photo first
            // with no overflow.
            return -Long.compare(lhs.getLatestPhoto().getPhotoTime(), rhs.getLatestPhoto().getPhotoTime());  //descending
        }
    }

    /**
     * Every collection here carries mCityId, even when it is null.
     */
    public ArrayList<Collection> getCollectionList()
    {
        ArrayList<Collection> collectionList = new ArrayList<Collection>();
        List<PlaceGroup> placeGroupList = getPlaceList();
        LOG.D(TAG, "city id:" + mCityId);
        for (PlaceGroup placeGroup : placeGroupList)
        {
            collectionList.add(place2Collection(placeGroup, mCityId));
        }
        return collectionList;
    }

    /**
     * Uses the group's center photo for the id, name and coordinates, and its latest photo for the
     * cover and time. The bundle carries the two where clauses used to query the group's files.
     */
    private Collection place2Collection(PlaceGroup placeGroup, String cityId)
    {
        GeoPhoto centerPoint = placeGroup.getCenterPhoto();
        GeoPhoto coverPhoto = placeGroup.getLatestPhoto();
        Bundle bundle = new Bundle();
        Pair<String, String> wherePair = placeGroup.getWhereClause();
        bundle.putString("key_custom_files_where", wherePair.first);
        bundle.putString("online_db_where", wherePair.second);
        bundle.putDouble("Loc_latitude", centerPoint.getLatitude());
        bundle.putDouble("Loc_longitude", centerPoint.getLongitude());
        bundle.putBoolean("is_poi_set", placeGroup.isNameRetrieved());

        // The flag is put only when true, so readers must treat a missing key as false.
        if (mUserLocalAddedIdSet.contains(centerPoint.getId()))
        {
            bundle.putBoolean("user_local_added", true);
        }
        bundle.putString("city_id", cityId);
        Collection placeCollection = new Collection("collection_location_place", centerPoint.getId(), centerPoint.getName());
        placeCollection.setTime(coverPhoto.getPhotoTime());
        placeCollection.setSourceType(3);
        placeCollection.setLevel(5);

        placeCollection
                .setCoverMedia(coverPhoto.getCoverMediaObject());

        //set count
        int containMediaType = 0;
        for (GeoPhoto geoPhoto : placeGroup.getPhotoList())
        {
            placeCollection.addCount(geoPhoto.getMediaType(), geoPhoto.getServiceType());
            // ORs each photo's media type bits together, so the collection records every kind of
            // media it holds.
            containMediaType |= geoPhoto.getMediaType();
        }
        placeCollection.setContainsMediaType(containMediaType);
        placeCollection.setBundleExtra(bundle);
        placeCollection.setLatitude((float) centerPoint.getLatitude());
        placeCollection.setLongitude((float) centerPoint.getLongitude());
        return placeCollection;
    }

    /**
     * Only cached places result, because initCachedGroup empties mUnknownGroups. Each place's city
     * id is read back from its latest photo's id instead of mCityId.
     */
    public ArrayList<Collection> getAllPlaceCollectionList(List<PlaceCache> allPlaceCacheList)
    {
        buildGroupsFromPlaceCache(allPlaceCacheList);
        ArrayList<Collection> allPlaceCollectionList = new ArrayList<Collection>();
        for (PlaceGroup placeGroup : getPlaceList())
        {
            //Get cityId from coverPhoto related cache
            String cityId = parseCityIdFrom(placeGroup.getLatestPhoto().getId());
            allPlaceCollectionList.add(place2Collection(placeGroup, cityId));
        }
        return allPlaceCollectionList;
    }

    /**
     * Splits on the literal "_*_". "c1_*_k" gives "c1". "c1_*_" gives null, because split drops
     * the trailing empty token and leaves one token. A string with no separator also gives null.
     */
    public static String parseCityIdFrom(String placeCollectionId)
    {
        String cityId = null;
        if (!TextUtils.isEmpty(placeCollectionId))
        {
            String[] tokens = placeCollectionId.split(Pattern.quote("_*_"));
            if (tokens.length >= 2)
            {
                cityId = tokens[0];
            }
        }
        return cityId;
    }

    public static String constructPlaceCollectionId(String cityId, String placeGroupingKey)
    {
        StringBuilder sb = new StringBuilder();
        // A null cityId is appended as the text "null".
        sb.append(cityId).append("_*_").append(placeGroupingKey);
        return sb.toString();
    }

    public void fixIncorrectPlaceCaches(PlaceCacheDbHelper placeCacheDbHelper)
    {
        if (mPlaceCacheIdListNeedFix.isEmpty())
        {
            LOG.D(TAG, "no place cache need to adjust city id");
        } else
        {
            placeCacheDbHelper.fixPlaceCachesWithIncorrectCityId(mCityId, mPlaceCacheIdListNeedFix);
            // Clearing the list keeps a second call from rewriting the same records; the photo id
            // fix below runs on every call.
            mPlaceCacheIdListNeedFix.clear();
        }
        mCacheFixer.fixCachesWithIncorrectPhotoId(mContext, placeCacheDbHelper);
    }


    @Override
    public void onCacheMatched(GeoPhoto geoPhoto, LocationCache locationCache)
    {
        setGeoPhotoFromCache(geoPhoto, (PlaceCache) locationCache);
    }
}
