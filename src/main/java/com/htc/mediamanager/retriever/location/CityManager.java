/*
 * Turns a set of geotagged photos into city collections. buildGroupsFromCache first matches cached
 * city records to photos, assigns nearby photos to those cached groups and merges groups by
 * English city name. doNearLocationGrouping then clusters the leftover photos into unknown groups
 * queued for lookup. Callers drain that queue with consumeUnretrievedGroup, which reverse-geocodes
 * an English name and then a locale name. They can also drain a second queue, built by
 * calculateIncorrectLocaleCityNameGroupList, to refresh names stored in another locale.
 * saveUncachedPoints writes new results to the cache database, and getCollectionList turns the
 * city map plus all unknown groups into Collection objects.
 */
package com.htc.mediamanager.retriever.location;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.providers.location.CacheFixer;
import com.htc.mediamanager.providers.location.CacheMatchedCallback;
import com.htc.mediamanager.providers.location.CityCache;
import com.htc.mediamanager.providers.location.CityCacheDbHelper;
import com.htc.mediamanager.providers.location.LocationCache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

public class CityManager implements CacheMatchedCallback{
	private static final String TAG = CityManager.class.getSimpleName();
	private Context mContext;
	private List<GeoPhoto> mUngroupedGeoPhotos;
	private List<LocationGroup> mGroupList;
	/**
	 * Groups keyed by English city name, which is the center photo id; one city can span several
	 * location groups.
	 */
	private Map<String, CityGroup> mCityMap;   
	/**
	 * Groups with no city name yet, whether cached as unknown or still awaiting lookup;
	 * getCityList folds them into one extra collection.
	 */
	private List<LocationGroup> mUnknownGroups;
	private Queue<LocationGroup> mUnretrievedGroupQueue;
	private Queue<LocationGroup> mIncorrectLocaleCityNameGroupList;
	/**
	 * Maps an English name to its locale name, so groups sharing an English name skip a second
	 * geocode.
	 */
	private Map<String, String> mEnglish2LocaleCityNameMap;
	/**
	 * Center photos with new lookup results, written out and cleared by saveUncachedPoints.
	 */
	private List<GeoPhoto> mUncachedGeoPhotos;
	private EnglishCityNameRetrieveHookAction mEnglishCityNameRetrieveHookAction;
	private LocaleCityNameRetrieveHookAction mLocaleCityNameRetrieveHookAction;
	private CacheFixer mCacheFixer;
	
	public CityManager(Context context, List<GeoPhoto> unGroupedGeoPhotos){
		mCityMap = new HashMap<String, CityGroup>();
		mGroupList = new ArrayList<LocationGroup>();
		mUnknownGroups = new ArrayList<LocationGroup>();
		mUnretrievedGroupQueue = new LinkedList<LocationGroup>();
		mIncorrectLocaleCityNameGroupList = new LinkedList<LocationGroup>();
		mEnglish2LocaleCityNameMap = new HashMap<String, String>();
		mUngroupedGeoPhotos = new ArrayList<GeoPhoto>();
		mUncachedGeoPhotos =  new ArrayList<GeoPhoto>();
		mContext = context;
		mEnglishCityNameRetrieveHookAction = new EnglishCityNameRetrieveHookAction();
		mLocaleCityNameRetrieveHookAction = new LocaleCityNameRetrieveHookAction(mContext.getResources());
		mCacheFixer = new CacheFixer(this);
		// The caller's list is held as given; getCachedCenterList later replaces it with a new
		// list of the photos no cache entry matched.
		mUngroupedGeoPhotos = unGroupedGeoPhotos;
	}
		
	/**
	 * Must run before doNearLocationGrouping, because initCachedGroup clears the group lists that
	 * method appends to.
	 */
	public void buildGroupsFromCache(List<CityCache> preciseCacheList){
		List<GeoPhoto> cachedCenterList = getCachedCenterList(preciseCacheList);
		LOG.D(TAG, "get real cache point size:" + cachedCenterList.size());
		
		initCachedGroup(cachedCenterList); 
		LOG.D(TAG, "test all points whether it is in the cached group");
		doNearLocationGroupingWithPreLoadGroups(); 
		
		for (LocationGroup unmergedGroup : mGroupList){
			String englishCityName = unmergedGroup.getCenterPhoto().getId();
			// Unknown cached groups already sit in mUnknownGroups, so they stay out of the city
			// map.
			if (!englishCityName.equals("unknown")){
				String localeCityName = unmergedGroup.getCenterPhoto().getName();
				// group all locationgroup that has same name
				if (mCityMap.containsKey(englishCityName)){
					CityGroup cityGroup = mCityMap.get(englishCityName);
					cityGroup.addGroup(unmergedGroup);
				}
				else{
					CityGroup cityGroup = new CityGroup(unmergedGroup);
					mCityMap.put(englishCityName, cityGroup);
				}
				// The first locale name seen for an English name is kept; later groups with the
				// same name don't overwrite it.
				if (!mEnglish2LocaleCityNameMap.containsKey(englishCityName)){
					mEnglish2LocaleCityNameMap.put(englishCityName, localeCityName);
				}
			}
		}
	}
	
	// get cache center list
	private List<GeoPhoto> getCachedCenterList(List<CityCache> cityCacheList){
		LOG.D(TAG,">>>>getCachedCenterList");
		// Keyed by photo unique id; cache entries carry a numeric photo id, which is converted
		// with String.valueOf for the lookup.
		Map<String, GeoPhoto> ungroupedPointMap = new HashMap<String, GeoPhoto>();
		for (GeoPhoto ungroupedPoint : mUngroupedGeoPhotos){
			ungroupedPointMap.put(ungroupedPoint.getPhotoUniqueId(), ungroupedPoint);
		}
		List<GeoPhoto> cachePointList = new ArrayList<GeoPhoto>();
		List<CityCache> unmatchedCityCacheList = new ArrayList<CityCache>();
		for (CityCache cache : cityCacheList){
			GeoPhoto geoPhoto = ungroupedPointMap.get(String.valueOf(cache.getPhotoId()));
			// photo-id fail case
			if (null == geoPhoto){
				unmatchedCityCacheList.add(cache);
				continue;
			}
			setGeoPhotoByCache(geoPhoto, cache);
			// add the point to group
			ungroupedPointMap.remove(String.valueOf(cache.getPhotoId()));
			cachePointList.add(geoPhoto);
		}
		// Unmatched entries are handed to the cache fixer together with the still-unmatched
		// photos, and the photos it returns are added as extra centers.
		cachePointList.addAll(mCacheFixer.calculateFixedCacheList(unmatchedCityCacheList, ungroupedPointMap));
		// Whatever remains in the map becomes the ungrouped list, in hash-map order.
		mUngroupedGeoPhotos = new ArrayList<GeoPhoto>(ungroupedPointMap.values());
		LOG.D(TAG, "ungroup photo size:"+mUngroupedGeoPhotos.size());
		LOG.D(TAG,"<<<<getCachedCenterList");
		return cachePointList;
	}
	
	private void setGeoPhotoByCache(GeoPhoto geoPhoto,CityCache cache ){
		// The grouping key is the English city name and serves as the group id used for merging.
		geoPhoto.setId(cache.getGroupingKey());
		String currentLocale = LocaleUtil.getLocaleString(Locale.getDefault());
		// A stored display name is used only when it was saved in the current locale. Otherwise
		// the English key is shown and the photo is tagged English, so
		// calculateIncorrectLocaleCityNameGroupList can later queue it for a locale lookup.
		if (!TextUtils.isEmpty(cache.getDisplayName()) && currentLocale.equals(cache.getLocale())){
			geoPhoto.setName(cache.getDisplayName());
			geoPhoto.setCurrentLocale(currentLocale);
		}
		else{
			geoPhoto.setName(cache.getGroupingKey());
			geoPhoto.setCurrentLocale(Locale.ENGLISH.toString());
		}
		geoPhoto.setCountryCode(cache.getConutryCode());
	}
	
	
	private void initCachedGroup(List<GeoPhoto> cachedCenterList){
		mGroupList.clear();        // add all cached group to location group list
		mUnknownGroups.clear(); 
		for (GeoPhoto cachedCenterPoint : cachedCenterList){
			LocationGroup group = new LocationGroup(cachedCenterPoint);
			group.setCity(cachedCenterPoint.getName());
			// A cached unknown counts as looked up but empty, so it is not geocoded again yet
			// still appears under the unrecognized collection.
			if (cachedCenterPoint.getId().equals("unknown")){
				group.setGroupRetrievedStatus(GroupRetrievedStatus.RETRIEVED_WITHOUT_RESULT);
				mUnknownGroups.add(group);
			} else {
				group.setGroupRetrievedStatus(GroupRetrievedStatus.RETRIEVED);
			}
			mGroupList.add(group);
		}
	}
		
	private void doNearLocationGroupingWithPreLoadGroups(){
		LOG.D(TAG, ">>>>doNearLocationGroupingWithPreLoadGroups");
		//Test each ungrouped point whether it is in the cached group
		List<GeoPhoto> remainedUngroupedPoints = new ArrayList<GeoPhoto>();
		for (GeoPhoto p : mUngroupedGeoPhotos){
			boolean isGrouped = false;
			for (LocationGroup group : mGroupList){
				if (group.isInsideGroup(p)){
					// A point with no owning group joins this one. A point already owned by
					// another group instead adds that group to this group's exclusive list, which
					// the where clause receives beside the view range.
					if (p.getBelongedGroup() == null){
						group.addPoint(p);
						isGrouped = true;
					}
					else{
						group.addExclusiveGroup(p.getBelongedGroup());
					}
				}
			}
			// Only points actually added leave the ungrouped list; points merely inside a group's
			// range stay for near-location grouping.
			if (!isGrouped)
				remainedUngroupedPoints.add(p);
			}
		mUngroupedGeoPhotos = remainedUngroupedPoints;
		LOG.D(TAG, "<<<<doNearLocationGroupingWithPreLoadGroups");
		}

	
	public void doNearLocationGrouping(){
		NearLocationGrouper grouper = new NearLocationGrouper();
		LOG.D(TAG, "pre-group with "+ mUngroupedGeoPhotos.size()+" points");
		// Existing groups are passed in alongside the leftover points; each returned group is new
		// and has no city yet.
		List<LocationGroup> pregroupingGroups = grouper.group(mUngroupedGeoPhotos, mGroupList);
		LOG.D(TAG, "pre-group result:"+pregroupingGroups.size()+" groups");
		
		mUnretrievedGroupQueue.clear();        // initialize the Unretrieved Group information
		String currentLocale = LocaleUtil.getLocaleString(Locale.getDefault());
		for (LocationGroup group : pregroupingGroups){
			GeoPhoto center = group.getCenterPhoto();
			// Centers start as unknown in the current locale, so a group whose lookup never
			// succeeds still carries a consistent placeholder.
			center.setId("unknown");
			center.setName("unknown");
			center.setCurrentLocale(currentLocale);
			group.setCity("unknown");
			group.setGroupRetrievedStatus(GroupRetrievedStatus.UNRETRIEVED);
		}
		LOG.D(TAG, "pregrouping group size:"+pregroupingGroups.size());
		// Each new group enters all three lists: the queue drives lookups, and the unknown list
		// keeps it out of the city map until it is named.
		mUnretrievedGroupQueue.addAll(pregroupingGroups);     // add unretrieved group to the queue
		mUnknownGroups.addAll(pregroupingGroups);             // add unretrieved group to the group with unknown name
		mGroupList.addAll(pregroupingGroups);                 // add unretrieved group to the whole group list
	}
	
	public boolean hasUnretrievedGroup(){
		return !mUnretrievedGroupQueue.isEmpty();
	}

	public boolean hasIncorrectLocaleCityNameGroup(){
		return !mIncorrectLocaleCityNameGroupList.isEmpty();
	}

	/**
	 * Call only while hasUnretrievedGroup returns true, because poll returns null on an empty
	 * queue and the next line dereferences it. Each call handles exactly one group and does not
	 * requeue it.
	 */
	public void consumeUnretrievedGroup(NameRetriever retriever, Locale currentLocale) {
		String currentLocaleString = LocaleUtil.getLocaleString(currentLocale);
		LocationGroup group = mUnretrievedGroupQueue.poll();
		GeoPhoto geoPhoto = group.getCenterPhoto();
		GroupRetrievedStatus retrievedStatus = retriever.retrieveCityName(geoPhoto, mEnglishCityNameRetrieveHookAction);
		group.setGroupRetrievedStatus(retrievedStatus);
		group.setCity(geoPhoto.getName());
		// A failed English lookup leaves the group in mUnknownGroups and nothing is cached, so a
		// later run can try it again.
		if (retrievedStatus == GroupRetrievedStatus.UNRETRIEVED)
			return;
		else if (retrievedStatus == GroupRetrievedStatus.RETRIEVED_WITHOUT_RESULT){
			LOG.D(TAG, "English reverse geo coding result is empty");
			mUncachedGeoPhotos.add(geoPhoto);
			return;
		}
				
		mUnknownGroups.remove(group);
		String englishCityName = geoPhoto.getId();
				
		// A hit reuses an earlier locale name for this English name; for example, two separate
		// groups both named by the same English city cost one locale geocode between them.
		if (mEnglish2LocaleCityNameMap.containsKey(englishCityName)){
			LOG.D(TAG, "got benefit from caching city name map");
			String localeCityName = mEnglish2LocaleCityNameMap.get(englishCityName);
			geoPhoto.setName(localeCityName);
			geoPhoto.setCurrentLocale(currentLocaleString);
			group.setCity(localeCityName);
		}
		else{
			// set the locale city name 
			retrievedStatus = retriever.retrieveLocaleCityName(geoPhoto, mLocaleCityNameRetrieveHookAction);
			// Only a successful locale lookup is remembered; otherwise the group keeps whatever
			// name the locale hook wrote.
			if(retrievedStatus == GroupRetrievedStatus.RETRIEVED)
				mEnglish2LocaleCityNameMap.put(englishCityName, geoPhoto.getName());
			group.setCity(geoPhoto.getName());
		}
			
		// group all locationgroup that has same name
		if (mCityMap.containsKey(englishCityName)){
			CityGroup cityGroup = mCityMap.get(englishCityName);
			cityGroup.addGroup(group);
		}
		else{
			CityGroup cityGroup = new CityGroup(group);
			mCityMap.put(englishCityName, cityGroup);
		}
		mUncachedGeoPhotos.add(geoPhoto);
	}

	/**
	 * Call only while hasIncorrectLocaleCityNameGroup returns true, after
	 * calculateIncorrectLocaleCityNameGroupList has filled the queue.
	 */
	public void consumeIncorrectLocaleCityNameGroup(NameRetriever retriever,
			CityCacheDbHelper cityCacheDbHelper, Locale currentLocale) {
		String currentLocaleString = LocaleUtil.getLocaleString(currentLocale);
		LocationGroup group = mIncorrectLocaleCityNameGroupList.poll();
		LOG.D(TAG, "group need to update locale city name:" + group.getGroupName());
		GeoPhoto geoPhoto = group.getCenterPhoto();
		if (mEnglish2LocaleCityNameMap.containsKey(geoPhoto.getId())){
			LOG.D(TAG, "got benefit from caching city name map");
			String localeCityName = mEnglish2LocaleCityNameMap.get(geoPhoto.getId());
			geoPhoto.setName(localeCityName);
			geoPhoto.setCurrentLocale(currentLocaleString);
			group.setCity(localeCityName);
			cityCacheDbHelper.updateLocaleCity(geoPhoto.getPhotoUniqueId(), geoPhoto.getName(), currentLocaleString);

		}
		else{
			LOG.D(TAG, "update with current locale: "+ currentLocaleString);
			GroupRetrievedStatus retrievedStatus = retriever.retrieveLocaleCityName(group.getCenterPhoto(), mLocaleCityNameRetrieveHookAction);		
			group.setCity(group.getCenterPhoto().getName());
			// The cache row is updated unless the lookup failed outright.
			if (retrievedStatus != GroupRetrievedStatus.UNRETRIEVED)
				cityCacheDbHelper.updateLocaleCity(geoPhoto.getPhotoUniqueId(), geoPhoto.getName(), currentLocaleString);
			// Stores whatever name the center now holds, even after a failed lookup, so later
			// groups with the same English name reuse it from the map.
			mEnglish2LocaleCityNameMap.put(group.getCenterPhoto().getId(), group.getCenterPhoto().getName());
		}	
	}
	
	/**
	 * Rebuilt on every call: all unknown groups are merged into one extra CityGroup so they form a
	 * single collection, then everything is sorted by GroupSizeComparator.
	 */
	private List<CityGroup> getCityList(){
		LOG.D(TAG, ">>>>getCityGroupList");
		List<CityGroup> cityGroupList = new ArrayList<CityGroup>(mCityMap.values());
		
		if (mUnknownGroups.isEmpty()){
			sortGroupListBySize(cityGroupList);
			LOG.D(TAG, "<<<<getCityGroupList");
		}
		else{
			CityGroup unknownGroupSet = new CityGroup(mUnknownGroups.get(0));
			for (int i = 1; i < mUnknownGroups.size(); ++i){
				unknownGroupSet.addGroup(mUnknownGroups.get(i));
			}
			cityGroupList.add(unknownGroupSet);
			sortGroupListBySize(cityGroupList);
			LOG.D(TAG, "<<<<getCityGroupList");
		}
		return cityGroupList;
	}
	
	private void sortGroupListBySize(List<? extends Group> groupList){
		Collections.sort(groupList, new GroupSizeComparator());
	}
	
	public void calculateIncorrectLocaleCityNameGroupList(){
		// Both are rebuilt from scratch, so only names already in the current locale seed the
		// English-to-locale map.
		mEnglish2LocaleCityNameMap.clear();
		mIncorrectLocaleCityNameGroupList.clear();
		for (LocationGroup group : mGroupList){
			GeoPhoto centerPoint = group.getCenterPhoto();
			// For example, a center restored from cache with the English fallback is tagged with
			// Locale.ENGLISH and is queued whenever the current locale string differs from that
			// tag.
			if(!isCityNameNeedUpdate(Locale.getDefault(), group))
				mEnglish2LocaleCityNameMap.put(centerPoint.getId(), centerPoint.getName());
			else
				mIncorrectLocaleCityNameGroupList.offer(group);
		}
	}
	
	
	private boolean isCityNameNeedUpdate(Locale currentLocale, LocationGroup group){
		String currentLocaleString = LocaleUtil.getLocaleString(currentLocale);
		return !(currentLocaleString.equals(group.getCenterPhoto().getCurrentLocale()));
	}
	
	
	public void saveUncachedPoints(CityCacheDbHelper cityCachedDbHelper){
		// The list is cleared after inserting so a later call doesn't write the same photos twice.
		if (!mUncachedGeoPhotos.isEmpty()){
			List<GeoPhoto> localGeoPhoto = new ArrayList<GeoPhoto>();
			for (GeoPhoto geoPhoto : mUncachedGeoPhotos){
				localGeoPhoto.add(geoPhoto);
			}
			int insertedCount = cityCachedDbHelper.insertCityCacheList(localGeoPhoto);
			LOG.D(TAG, "inserted count="+insertedCount);
			mUncachedGeoPhotos.clear();
		}	
	}
	
	/**
	 * Each city, plus the merged unknown group if there is one, becomes one Collection whose
	 * bundle carries the where clause that selects its photos.
	 */
	public ArrayList<Collection> getCollectionList(){
		ArrayList<Collection> collectionList = new ArrayList<Collection>();
		List<CityGroup> cityGroupList = getCityList();     //get cityGroupList
		for (CityGroup cityGroup : cityGroupList){
			GeoPhoto centerPoint = cityGroup.getCenterPhoto();
			GeoPhoto coverPhoto = cityGroup.getLatestPhoto();
			Bundle bundle = new Bundle();
			bundle.putString("key_custom_files_where", cityGroup.getWhereClause());
			bundle.putDouble("Loc_latitude", centerPoint.getLatitude());
			bundle.putDouble("Loc_longitude", centerPoint.getLongitude());
			String collectionName;
			// Groups without a retrieved name show the localized unrecognized-location string
			// instead of the placeholder name.
			if(cityGroup.isNameRetrieved()){
				collectionName = centerPoint.getName();
			}
			else{
				collectionName = mContext.getString(R.string.mediamanager_unrecognized_location);
			} 
			Collection cityCollection = new Collection("collection_location_city", centerPoint.getId(),collectionName);
			cityCollection.setTime(coverPhoto.getPhotoTime());
			cityCollection.setSourceType(3);
			cityCollection.setLevel(4);
			cityCollection.setCoverMedia(coverPhoto.getCoverMediaObject());
			int containMediaType = 0;
			for (GeoPhoto geoPhoto : cityGroup.getPhotoList()){
				cityCollection.addCount(geoPhoto.getMediaType(), geoPhoto.getServiceType());
				// The media types are OR'd into one mask; for example, photos of types 1 and 2
				// give 3.
				containMediaType = containMediaType | geoPhoto.getMediaType();
			}
			cityCollection.setContainsMediaType(containMediaType);
			cityCollection.setBundleExtra(bundle);
			cityCollection.setLatitude((float)centerPoint.getLatitude());
			cityCollection.setLongitude((float)centerPoint.getLongitude());
			collectionList.add(cityCollection);
		}
		return collectionList;
	}

	@Override
	public void onCacheMatched(GeoPhoto geoPhoto, LocationCache cache) {
		setGeoPhotoByCache(geoPhoto, (CityCache)cache);
	}
	public void fixCachesWithIncorrectPhotoId(CityCacheDbHelper cityCacheDbHelper){
		mCacheFixer.fixCachesWithIncorrectPhotoId(mContext, cityCacheDbHelper);
	}
}
