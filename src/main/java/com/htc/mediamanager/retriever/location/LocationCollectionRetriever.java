/*
 * Builds the location collections (cities, and places within a city) from geotagged photos, and
 * serves a cached combined list for search. doCityGrouping groups photos into cities in several
 * passes, reporting progress through a LocationListener and stopping at any pass once the listener
 * reports cancellation; doPlaceGrouping does the same in one pass for the places of one city.
 * getCollectionList returns a static combined list (city collections followed by place
 * collections) and starts at most one background GroupingForSearchTask at a time to refresh it.
 * UPDATE_CACHE_LOCK guards the three cached lists, and IS_GROUPING_LOCK guards the running flag.
 */
package com.htc.mediamanager.retriever.location;

import android.content.Context;
import android.location.Geocoder;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.location.CityCache;
import com.htc.mediamanager.providers.location.CityCacheDbHelper;
import com.htc.mediamanager.providers.location.MapCacheDbHelper;
import com.htc.mediamanager.providers.location.PlaceCache;
import com.htc.mediamanager.providers.location.PlaceCacheDbHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.album.AlbumCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LocationCollectionRetriever {
	private static final String TAG = LocationCollectionRetriever.class.getSimpleName();
	/**
	 * Held whenever any of the three cached lists is read or replaced, so readers never see the
	 * city and place lists from different refreshes.
	 */
	private static final Object UPDATE_CACHE_LOCK = new Object();
	private static final Object IS_GROUPING_LOCK = new Object();
	/**
	 * True while a GroupingForSearchTask is running; read and written only under IS_GROUPING_LOCK.
	 */
	private static Boolean sIsGrouping = false;
	/**
	 * Stays null until the first getCollectionList call builds it; updateLocationCollectionCache
	 * always replaces it with a new list.
	 */
	private static ArrayList<Collection> sLocationCacheCollectionList = null;
	private static ArrayList<Collection> sCityCacheCollectionList = new ArrayList<Collection>();
	private static ArrayList<Collection> sPlaceCacheCollectionList = new ArrayList<Collection>();

	private static void updateLocationCollectionCache() {
		 // Builds a fresh list instead of editing the old one, so a list already returned by
		 // getCollectionList is never changed by a later refresh.
		 sLocationCacheCollectionList = new ArrayList<Collection>(sCityCacheCollectionList);
		 sLocationCacheCollectionList.addAll(sPlaceCacheCollectionList);
	}
	
	/**
	 * Every step is skipped when locationListener is null. Every checkCanceled hit returns early,
	 * and only the first name loop saves uncached points before returning.
	 */
	public static void doCityGrouping(Context context, int mimeType, Bundle filterBundle, LocationListener locationListener) {
		LOG.D(TAG, ">>>>doCityGrouping");
		if (locationListener != null) {
			List<GeoPhoto> photoList = queryAllGeoPhoto(context, mimeType, filterBundle);
			// An empty photo list is reported through onUpdateEmpty, and onUpdate is never called.
			if (photoList.isEmpty()) {
				locationListener.onUpdateEmpty();
				return;
			}
			if (locationListener.checkCanceled()) {
				return;
			}
			CityManager cityManager = new CityManager(context, photoList);
			CityCacheDbHelper cityCacheDbHelper = new CityCacheDbHelper(context.getContentResolver());
			List<CityCache> cityCacheList = cityCacheDbHelper.getCityCacheList();
			if (locationListener.checkCanceled()) {
				return;
			}
			// Cached groups are rebuilt before near-location grouping, so only photos the cache
			// doesn't cover are grouped again.
			cityManager.buildGroupsFromCache(cityCacheList);
			if (locationListener.checkCanceled()) {
				return;
			}
			cityManager.doNearLocationGrouping();
			if (locationListener.checkCanceled()) {
				return;
			}
			// The first result has no newly looked-up names and is sent with isFinished false, so
			// callers can show groups at once.
			locationListener.onUpdate(cityManager.getCollectionList(), false);
			Timer timer = new Timer();
			Locale locale = Locale.getDefault();
			// One geocoder always uses English and the other uses the device locale; both go to
			// the name retriever together with the locale string.
			Geocoder defaultGeocoder = new Geocoder(context, Locale.ENGLISH);
			Geocoder localeGeocoder = new Geocoder(context, locale);
			NameRetriever nameRetriever = new CityNameRetriever(context, defaultGeocoder, localeGeocoder, locale.toString());
			while(cityManager.hasUnretrievedGroup()) {
				if (locationListener.checkCanceled()) {
					cityManager.saveUncachedPoints(cityCacheDbHelper);
					return;
				}
				cityManager.consumeUnretrievedGroup(nameRetriever, locale);
				// Progress updates during name lookup are sent only when the timer expires, not
				// after every group.
				if (timer.isExceed()) {
					locationListener.onUpdate(cityManager.getCollectionList(), false);
					timer.reset();
				}	
			}
			// Newly resolved points are written to the city cache before the second pass starts.
			cityManager.saveUncachedPoints(cityCacheDbHelper);
			// The second pass looks up groups whose cached city name does not match the current
			// locale, again sending updates on the timer.
			cityManager.calculateIncorrectLocaleCityNameGroupList();
			timer.reset();
			while (cityManager.hasIncorrectLocaleCityNameGroup()) {
				if (locationListener.checkCanceled()) {
					return;
				}
				cityManager.consumeIncorrectLocaleCityNameGroup(nameRetriever, cityCacheDbHelper, locale);
				if(timer.isExceed()) {
					locationListener.onUpdate(cityManager.getCollectionList(), false);
					timer.reset();
				}
			}
			// isFinished is true only here, after both passes. The cache repair runs after this
			// final update.
			locationListener.onUpdate(cityManager.getCollectionList(), true);
			LOG.D(TAG, "<<<<doCityGrouping");
			cityManager.fixCachesWithIncorrectPhotoId(cityCacheDbHelper);
		}
	}

	private static List<GeoPhoto> queryAllGeoPhoto(Context context, int mimeType, Bundle filterBundle) {
		return new GeoPhotoLoader(context).queryAllGeoPhotos(mimeType, filterBundle);
	}

	private static List<GeoPhoto> queryGeoPhotoInCityCollection(Context context, int mimeType, Bundle filterBundle, Collection cityCollection) {
		return new GeoPhotoLoader(context).queryGeoPhotosInCollection(mimeType, filterBundle, cityCollection);
	}

	/**
	 * filterBundle must not be null, because "city_id" is read from it before any check. A
	 * "collection_data" parcelable in the bundle is used instead of rebuilding the city list.
	 */
	public static void doPlaceGrouping(Context context, int mimeType, Bundle filterBundle, LocationListener locationListener) {
		LOG.D(TAG, ">>>>doPlaceGrouping");
		if (locationListener == null || locationListener.checkCanceled()) {
			return;
		}
		
		String cityId = filterBundle.getString("city_id");
		Collection cityCollection = filterBundle.getParcelable("collection_data");
		if (cityCollection == null) {
			// Rebuilds city groups from the cache without looking up names, then picks the one
			// whose id is cityId.
			cityCollection = getCityCollection(context, cityId, filterBundle);
		}
		if (cityCollection == null) {
			locationListener.onUpdateEmpty();
			return;
		}
		
		if (locationListener.checkCanceled()) {
			return;
		}
		List<GeoPhoto> photoList = queryGeoPhotoInCityCollection(context, mimeType, filterBundle, cityCollection);
		if (photoList.isEmpty()) {
			locationListener.onUpdateEmpty();
			return;
		}
		
		PlaceManager placeManager = new PlaceManager(context, photoList, cityCollection.getId());
		if (locationListener.checkCanceled()) {
			return;
		}
		
		PlaceCacheDbHelper dbHelper = new PlaceCacheDbHelper(context.getContentResolver());
		// The place cache is read by the bundle's cityId, while PlaceManager gets
		// cityCollection.getId(); these are the same when the collection came from
		// getCityCollection.
		List<PlaceCache> placeCacheList = dbHelper.getPlaceCacheList(cityId);
		placeManager.buildGroupsFromPlaceCache(placeCacheList);
		if (locationListener.checkCanceled()) {
			return;
		}
		placeManager.doSameDateGrouping();
		// Place grouping makes no name lookups, so a single update marks it finished.
		locationListener.onUpdate(placeManager.getCollectionList(), true);
		placeManager.fixIncorrectPlaceCaches(dbHelper);
		
		LOG.D(TAG, "<<<<doPlaceGrouping");
	}
	
	/**
	 * Combines the all-photos where clauses with the location collection's
	 * "key_custom_files_where" clause. When that clause is empty, params come back as
	 * AlbumCollection returned them, without the added parentheses.
	 */
	public static Bundle getWhereParams(Context context, Collection locatioCollection, int mimeType, Bundle filterBundle) {
		// First, get params of ALL_PHOTOS
		Bundle params = AlbumCollection.getWhereParams(context, //
				"collection_all_photos", //
				"collection_all_photos", mimeType, filterBundle);

		// Then, add the params of location 
		String imageWhere = encloseParenthesis(params.getString("key_image_where"));
		// Each clause is wrapped in parentheses before joining, so any OR inside it cannot bind
		// across the AND.
		String videoWhere = encloseParenthesis(params.getString("key_video_where"));
		String filesWhere = encloseParenthesis(params.getString("key_files_where"));
		String locationWhere = locatioCollection.getBundleExtra().getString("key_custom_files_where");
		if (TextUtils.isEmpty(locationWhere)) {
			LOG.D(TAG, "no where clause in location collection");
		} else {
			locationWhere = encloseParenthesis(locationWhere);
			// The same location clause is ANDed into the image, video and files clauses, so all
			// three queries are limited to the same set of files.
			imageWhere = MPSQLDescriptions.AND(locationWhere, imageWhere);
			params.putString("key_image_where", imageWhere);
			videoWhere = MPSQLDescriptions.AND(locationWhere, videoWhere);
			params.putString("key_video_where", videoWhere);
			filesWhere = MPSQLDescriptions.AND(locationWhere, filesWhere);
			params.putString("key_files_where", filesWhere);
		}
		return params;
	}

	private static String encloseParenthesis(final String param) {
		return " ( " + param + " ) ";
	}

	/**
	 * Return the city collection which is inside of the cache list
	 * */
	public static Collection getCityCollection(Context context, String cityId, Bundle filterBundle) {
		// The city list is rebuilt from photos and cache on every call; nothing is read from the
		// static cache.
		List<Collection> cityCollectionList = getCityCollectionList(context, filterBundle);
		return findCollectionById(cityCollectionList, cityId);
	}

	/**
	 * Linear scan that returns the first collection whose id equals cityId, or null when none
	 * matches.
	 */
	private static Collection findCollectionById(List<Collection> collectionList, String cityId) {
		for (Collection collection : collectionList) {
			if (collection.getId().equals(cityId)) {
				return collection;
			}
		}
		return null;
	}
	
	private static ArrayList<Collection> getCityCollectionList(Context context, Bundle filterBundle) {
		// Uses mime type 1023, not the caller's mime type.
		List<GeoPhoto> photoList = queryAllGeoPhoto(context, 1023, filterBundle);
		if (photoList.isEmpty()) {
			return new ArrayList<Collection>();
		}	
		
		CityManager cityManager = new CityManager(context, photoList);
		CityCacheDbHelper cacheDbHelper = new CityCacheDbHelper(context.getContentResolver());
		List<CityCache> lastCityCacheList = cacheDbHelper.getCityCacheList();
		cityManager.buildGroupsFromCache(lastCityCacheList);
		// Runs only cache and near-location grouping, with no geocoder lookups, so groups not in
		// the cache may have no name yet.
		cityManager.doNearLocationGrouping();
		return cityManager.getCollectionList();
	}
	
	private static ArrayList<Collection> getAllPlaceCollectionList(Context context, int mimeType, Bundle filterBundle) {
		PlaceCacheDbHelper cacheDbHelper = new PlaceCacheDbHelper(context.getContentResolver());
		List<GeoPhoto> photoList = queryAllGeoPhoto(context, mimeType, filterBundle);
		// Unlike the other builders, this one does not return early when the photo list is empty.
		PlaceManager placeManager = new PlaceManager(context, photoList);
		List<PlaceCache> placeCacheList = cacheDbHelper.getAllPlaceCacheList();
		return placeManager.getAllPlaceCollectionList(placeCacheList);
	}
	
	/**
	 * @return the place collection which is inside of the cache list
	 * */
	public static Collection getPlaceCollection(Context context, String secondLevelId, Bundle filterBundle) {
		// The city id is parsed out of the place id, so a place can be found only through its
		// parent city.
		String cityId = PlaceManager.parseCityIdFrom(secondLevelId);
		LOG.D(TAG, "parse city id:" + cityId);
		if (TextUtils.isEmpty(cityId)) {
			return null;
		}
		Collection cityCollection = getCityCollection(context, cityId, filterBundle);
		if (cityCollection == null) {
			LOG.D(TAG, "no city collection found for cityId");
			return null;
		}
		List<Collection> placeCollectionList = getPlaceCollectionList(context, cityCollection, filterBundle);
		return findCollectionById(placeCollectionList, secondLevelId);
	}
	
	/**
	 * Works like getCityCollectionList at place level: cache rebuild plus same-date grouping, with
	 * mime type 1023.
	 */
	private static ArrayList<Collection> getPlaceCollectionList(Context context, Collection cityCollection, Bundle filterBundle) {
		List<GeoPhoto> photoList = queryGeoPhotoInCityCollection(context, 1023, filterBundle, cityCollection);
		if (photoList.isEmpty()) {
			return new ArrayList<Collection>();
		}
		
		PlaceManager placeManager = new PlaceManager(context, photoList, cityCollection.getId());
		PlaceCacheDbHelper placeCacheDbHelper = new PlaceCacheDbHelper(context.getContentResolver());
		List<PlaceCache> placeCacheList = placeCacheDbHelper.getPlaceCacheList(cityCollection.getId());
		placeManager.buildGroupsFromPlaceCache(placeCacheList);
		placeManager.doSameDateGrouping();
		return placeManager.getCollectionList();
	}
	
	public static Collection getMapCollection(Context context, String collectionId, Bundle filterBundle) {
		MapCacheDbHelper mapCacheDbHelper = new MapCacheDbHelper(context);
		return mapCacheDbHelper.queryMapCollection(collectionId);
	}

	public static ArrayList<Collection> getCollectionList(Context context, int mimeType, Bundle filterBundle) {
		synchronized(UPDATE_CACHE_LOCK) {
			// The first call builds both lists synchronously on the caller's thread. Later calls
			// return whatever the background task last stored.
			if (sLocationCacheCollectionList == null) {
				sCityCacheCollectionList = getCityCollectionList(context, filterBundle);
				sPlaceCacheCollectionList = getAllPlaceCollectionList(context, mimeType, filterBundle);
				updateLocationCollectionCache();
			}
		}
		boolean toStartGrouping = false; 
        synchronized(IS_GROUPING_LOCK) {
            // The flag is checked and set under one lock, so two callers cannot both start a task.
            if (!sIsGrouping) {
            	sIsGrouping = true;
            	toStartGrouping = true;
            } 
        }
        if (toStartGrouping) {
			LOG.D(TAG, "start grouping");
			// Creates a new single-thread executor on every start; only one task runs at a time
			// because of sIsGrouping.
			ExecutorService executor = Executors.newSingleThreadExecutor();
	        executor.execute(new GroupingForSearchTask(context, mimeType, filterBundle));
        } else {
        	LOG.D(TAG, "no need to start grouping");
        }
		synchronized(UPDATE_CACHE_LOCK) {
			// Returns the list current at this moment; a later refresh swaps in a new list rather
			// than changing this one.
			return sLocationCacheCollectionList;
		}
	}
	
	private static class GroupingForSearchTask implements Runnable {
		private final Context mContext;
		private final int mMimeType;
		private final Bundle mFilterBundle;
		
		GroupingForSearchTask(Context context, int mimeType, Bundle filterBundle) {
			mContext = context;
			mMimeType = mimeType;
			mFilterBundle = filterBundle;
		}
		
		@Override
		public void run() {
			// The running flag is cleared only inside this branch, after both refreshes finish.
			if (mContext != null) {
				// do place grouping
				ArrayList<Collection> placeCacheCollectinList = getAllPlaceCollectionList(mContext, mMimeType, mFilterBundle);
				// Places are refreshed first and published before city grouping starts, so search
				// sees new places sooner.
				synchronized(UPDATE_CACHE_LOCK) {
					sPlaceCacheCollectionList = placeCacheCollectinList;
					updateLocationCollectionCache();
				}
				
				// do city grouping
				doCityGrouping(mContext, mMimeType, mFilterBundle, new UpdateCityCollectionCacheAdapter());
				
				// reset grouping flag
				synchronized(IS_GROUPING_LOCK) {
					sIsGrouping = false;
				}
			}
		}	
	}
	
	/**
	 * Listener for the background task. It never cancels, and every progress update replaces the
	 * cached city list.
	 */
	private static class UpdateCityCollectionCacheAdapter implements LocationListener {
		@Override
		public boolean checkCanceled() {
			return false;
		}

		@Override
		public void onUpdate(ArrayList<Collection> collectionList, boolean isFinished) {
			LOG.D(TAG, ">>>>onUpdate :" + collectionList.size());
			synchronized(UPDATE_CACHE_LOCK) {
				sCityCacheCollectionList = collectionList;
				updateLocationCollectionCache();
			}
		}

		@Override
		public void onUpdateEmpty() {

		}
	}

	/**
	 * True when any non-empty search word occurs in the collection name, ignoring case. For
	 * example, "Taipei City" with words {"", "tai"} matches on "tai". A null or empty word array,
	 * a null collection or an empty name all give false.
	 */
	public static boolean isCollectionStringMatched(Collection collection, String[] searchWords) {
		if (searchWords == null || searchWords.length <= 0) {
			LOG.W(TAG, "input array is null");
			return false;
		}
		if (collection == null) {
			LOG.W(TAG, "collection is null");
			return false;
		}
		
		String collectionName = collection.getName();
	    if (TextUtils.isEmpty(collectionName)) {
	    	LOG.W(TAG, "collection name is null");
	    	return false;
	    } else {
	    	LOG.D(TAG, "collection name:" + collectionName);
	    }
	    
	    for (String word : searchWords) {
	    	if (TextUtils.isEmpty(word)) {
	    		LOG.W(TAG, "word is empty");
	    		continue;
	    	}
	    	if (isCollectionNameMatched(collectionName, word)) {
	    		return true;
	    	}
	    }
	    return false;
	}
	
	private static boolean isCollectionNameMatched(String collectionName, String word) {
		    // Both strings are lowercased in the default locale before the substring test.
		    if (collectionName.toLowerCase().contains(word.toLowerCase())) {
		        return true;
		    } else {
		        return false;
		    }
	}
	
	/**
	 * checkCanceled is polled between grouping steps. onUpdate may be called several times with
	 * isFinished false before a final call with true, and onUpdateEmpty is called when there are
	 * no photos.
	 */
	public static interface LocationListener {
		public boolean checkCanceled();
		public void onUpdate(ArrayList<Collection> collectionList, boolean isFinished);
		public void onUpdateEmpty();
	}
}
