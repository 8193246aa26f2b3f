/*
 * Looks up one timeline collection by type and id: a moment, day, month or year group, or the
 * fixed "COLLECTION_TIMELINE_MEDIAS" entry. getCollection can return a date-only collection built
 * from the id by getCollection_quick and getTimeFromId. Otherwise it opens a MediaLoader limited
 * by a time-range filter and any custom where clauses, loads base units through
 * TimelineCollectionRetriever, merges them to the level for the type and picks the one whose id
 * matches. If nothing matches, fullSearch loads and merges every base unit. getLevelFromType
 * supplies the merge level to both paths.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.Context;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;
import java.util.Calendar;

class SingleCollectionRetriever {
	private static String LOG_TAG = "SingleCollectionRetriever";
	
	/**
	 * Returns null when type is null, when type is not one of the four timeline kinds, or when id
	 * is null. The timeline-medias entry is the only type that needs no id.
	 */
	public static Collection getCollection(Context context, String type, String id, Bundle extras) { 
		LOG.I(LOG_TAG, "[getCollection]: type = " + type+", id = " + id);
		if(type == null){
			return null;
		}
		
		
		Collection returnC = null;
		if (type.equals("COLLECTION_TIMELINE_MEDIAS")) {
			String title;
			if (Constants.isSupportChinaSenseFeature()) {
				title = context.getString(R.string.mediamanager_camera_shots);
			} else {
				title = context.getString(R.string.mediamanager_timeline_medias);
			}
			// Built directly with the same string as its type and id, with no media loaded.
			returnC = new TimelineCollection("COLLECTION_TIMELINE_MEDIAS", "COLLECTION_TIMELINE_MEDIAS", title, 7);
			return returnC;
		}
		long timeCost = System.currentTimeMillis();
		// From here on every path parses or matches id.
		if(type == null || id == null){
			return null;
		}
		
		boolean rightType = false;
		if(type.equals("collection_timeline_moment") || type.equals("collection_timeline_day")
				|| type.equals("collection_timeline_month") || type.equals("collection_timeline_year")) {
			rightType = true;
		}
		
		if (!rightType) {
			return null;
		}
		
		// prepare return collection
		Collection c = null;
		
		// quick get collection
		boolean quickGetCollection = false;
		if (extras != null) {
			quickGetCollection = extras.getBoolean("quick_get_collection", false);
		}
		// The quick path only fills in a date-based name and never reads media. It gives null for
		// moments, and then the loading path below runs.
		if (quickGetCollection) {
			c = getCollection_quick(context, type, id, extras);
			if (c != null) {
				return c;
			}
		}
		
		
		// load media objects from media database
		MediaLoader imageLoader = getMediaLoader(context, type, id, extras);
		if (imageLoader != null) {
			ArrayList<Collection> collectionList = new ArrayList<Collection>();
			try {
				TimelineCollectionRetriever.doLoadDataFromCursor(context, collectionList, imageLoader, extras, null, null);
			} catch(Exception ex) {
				LOG.E(LOG_TAG, "[getCollection] Exception = "+ex);
				ex.printStackTrace();
			} finally {
				// Closing in finally releases the loader even if loading throws; collectionList
				// keeps whatever was added before the failure.
				imageLoader.close();
			}
			ArrayList<Collection> cList = new ArrayList<Collection>();
			cList.addAll(collectionList);
			int level = getLevelFromType(type);
			// Groups the loaded base units into collections at the requested level (0 moment, 1
			// day, 2 month, 3 year). The result is null-checked before use.
			cList = TimelineCollectionRetriever.mergeBaseUnit(context, cList, level, extras);
			if (cList != null) {
				for (int i=0; i<cList.size(); i++) {
					Collection cc = cList.get(i);
					// The first collection with a matching id wins.
					if ((cc != null) && id.equals(cc.getId())) {
						c = cc;
						break;
					}
				}
			}
		}
		
		// Runs when the time-limited load found nothing or no matching id. It reads all base
		// units, so it costs more.
		if (c == null) {
			c = fullSearch(context, type, id, extras);
		}
		
		// The "NO_ADDRESS" name is cleared, so callers get a null name instead.
		if ( c != null && c.getName() != null && c.getName().equals("NO_ADDRESS") ){
			c.setName(null);
		}
		
		LOG.D(LOG_TAG, "[getCollection]: time cost: "+(System.currentTimeMillis()-timeCost));
		
		return c;
	}
	
	private static Collection getCollection_quick(Context context, String type, String id, Bundle extra) {
		LOG.I(LOG_TAG, "[getCollection_quick]: type = " + type+", id = " + id);
		
		long timeCost = System.currentTimeMillis();
		
		TimelineCollection c = null;
		boolean rightType = false;
		if(type.equals("collection_timeline_day")
				|| type.equals("collection_timeline_month")
				|| type.equals("collection_timeline_year")) {
			rightType = true;
		}
		if (rightType) {
			// The name starts as null; setDateName derives it from the time decoded from the id.
			c = new TimelineCollection(type, id, null, getLevelFromType(type));
			long time = getTimeFromId(type, id);
			c.setDateName(context, time);
		} else {
			LOG.W(LOG_TAG, "[getCollection_quick] not support this type: " + type);
		}
		
		LOG.D(LOG_TAG, "[getCollection_quick]: time cost = " + (System.currentTimeMillis()-timeCost)+", return "+c);
		
		return c;
	}
	
	/**
	 * Turns a numeric id into epoch millis for the first moment it names. For example, day id
	 * 12340506 gives day 6, month index 4 and year 1234. Month id 123405 gives year 1234, month
	 * index 4, day 1. A non-numeric id throws NumberFormatException.
	 */
	private static long getTimeFromId(String type, String id) {
		
		boolean rightType = false;
		int year = 0, month = 0, day = 0;
		
		if(type.equals("collection_timeline_day")
		|| type.equals("collection_timeline_month")
		|| type.equals("collection_timeline_year")) {
			rightType = true;
		}
		if (!rightType) {
			throw new IllegalArgumentException("not support this type " + type);
		}
		
		// id is encoded as yyyyMMdd, yyyyMM or yyyy depending on the type
		int idx = Integer.parseInt(id);
		if(type.equals("collection_timeline_day")) {
			day = idx%100;
			// Subtracts one because Calendar months are zero-based.
			month = (idx/100)%100 - 1;
			year = idx/10000;
		} else if(type.equals("collection_timeline_month")) {
			day = 1;
			month = idx%100 - 1;
			year = idx/100;
		} else if(type.equals("collection_timeline_year")) {
			day = 1;
			month = 0;
			year = idx;
		} else {
			throw new IllegalArgumentException("not support this type " + type);
		}
		LOG.I(LOG_TAG, "[getTimeFromId]: type = " + type+", id = " + id);
		LOG.D(LOG_TAG, "[getTimeFromId]: year = " + year+", month = " + month + ", day = " + day);
		Calendar instance = Calendar.getInstance();
		// Only year, month and day are set, so the hour, minute and second of the current clock
		// time stay in the result.
		instance.set(year, month, day);
		return instance.getTimeInMillis();
	}
	
	/**
	 * The where clause ANDs the time range, the media-type filter and the base timeline condition.
	 * If either the custom filter or the time filter is empty, the loader is returned without
	 * initLocalLoader being called.
	 */
	private static MediaLoader getMediaLoader(Context context, String type, String id, Bundle extra) {
		MediaLoader imageLoader = new MediaLoader(context);
		
		String custom_image_where = null;
		if (extra != null) {
			custom_image_where = extra.getString("key_custom_image_where");
		}
		
		String custom_video_where = null;
		if (extra != null) {
			custom_video_where = extra.getString("key_custom_video_where");
		}
		
		String custom_files_where = null;
		if (extra != null) {
			custom_files_where = extra.getString("key_custom_files_where");
		}
		
		String customWhere = MPSQLDescriptions.getMediaFileFilter_local(1023, 
				custom_image_where, custom_video_where, custom_files_where);
		
		String timeWhere = getTimeRangeFilter(context, type, id, extra, false);
		if (!TextUtils.isEmpty(customWhere) && !TextUtils.isEmpty(timeWhere)) {
			final String where = MPSQLDescriptions.AND(new String[]{ timeWhere, customWhere, MPDescriptions.getTimelneBaseWhereCondition_Local(context) });
			
			boolean needCoverListSortOption = false;
			
			boolean enable_key_boolean_enable_coverlist = false;
			if(extra != null) {
				enable_key_boolean_enable_coverlist = extra.getBoolean("key_boolean_enable_coverlist", false);
			}
			
			int key_integer_coverlist_size = 0;
			// The size is read only when the cover list is enabled; otherwise it stays 0 and the
			// sort option is never requested.
			if(enable_key_boolean_enable_coverlist && extra != null) {
				key_integer_coverlist_size = extra.getInt("key_integer_coverlist_size", 0);
			}
			
			// Defaults to 1. Only the value 2, with a positive cover-list size, turns on
			// needCoverListSortOption.
			int key_integer_coverlist_sortorder = 1;
			if(extra != null) {
				key_integer_coverlist_sortorder = extra.getInt("key_integer_coverlist_sortorder", 1);
			}
			
			if(key_integer_coverlist_size > 0) {
				if(key_integer_coverlist_sortorder == 2) {
					needCoverListSortOption = true;
				}
			}
			
			imageLoader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, null, needCoverListSortOption);
		} else {
			LOG.I(LOG_TAG, "[getMediaLoader]: can't init local loader");
		}
		
		return imageLoader;
	}
	
	/**
	 * Day, month and year ids go through Integer.valueOf, which throws on non-numeric text. An
	 * unknown type yields null, which makes getMediaLoader skip initialisation.
	 */
	private static String getTimeRangeFilter(Context context, String type, String id, Bundle extras, boolean bIsCloudDB) {
		String timeRangFilter = null;
		if(type.equals("collection_timeline_moment")) {
			timeRangFilter = getTimeRangeFilter_moment_local(context, id);
		} else if(type.equals("collection_timeline_day")) {
			timeRangFilter = MPDescriptions.getCollectionFilter_day(context, Integer.valueOf(id), bIsCloudDB);
		} else if(type.equals("collection_timeline_month")) {
			timeRangFilter = MPDescriptions.getCollectionFilter_month(context, Integer.valueOf(id), bIsCloudDB);
		} else if(type.equals("collection_timeline_year")) {
			timeRangFilter = MPDescriptions.getCollectionFilter_year(context, Integer.valueOf(id), bIsCloudDB);
		}
		return timeRangFilter;
	}
	
	/**
	 * Treats the moment id as a v_folder value and reads only the first matching item. It returns
	 * a window of one day (86,400,000 ms) on each side of that item's date. It returns null when
	 * no item is found or reading fails.
	 */
	private static String getTimeRangeFilter_moment_local(Context context, String id) {
		String timeRangeFiler = null;
		
		MediaLoader tempLoader = new MediaLoader(context);
		// The id is escaped with sqlEscapeString before it goes into the SQL text.
		tempLoader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, "v_folder is "+DatabaseUtils.sqlEscapeString(id), null);
		MediaObjectEx mo = null;
		try {
			mo = tempLoader.next();
		} catch(Exception ex) {
			LOG.W(LOG_TAG, "[getTimeRangeFilter_moment_local] exception = "+ex.getMessage());
			ex.printStackTrace();
		} finally {
			tempLoader.close();
		}
		if(mo == null) {
			LOG.W(LOG_TAG, "[getTimeRangeFilter_moment_local], mo is null");
		} else {
			long date = mo.getDateTime();
			timeRangeFiler = MPDescriptions.getTimeWhere(context, date - 60*60*24*1000, date + 60*60*24*1000, false);
		}
		
		return timeRangeFiler;
	}
	
	/**
	 * Loads every base unit, merges them to the level for the type, and scans the whole list for
	 * the id.
	 */
	private static Collection fullSearch(Context context, String collectionType, String id, Bundle extras){
		ArrayList<Collection> collectionList = TimelineCollectionRetriever.getTimelineBaseUnit(context, 1023, extras, null, null);
		int level = getLevelFromType(collectionType);
		collectionList = TimelineCollectionRetriever.mergeBaseUnit(context, collectionList, level, extras);
		Collection ret = null;
		if(collectionList != null){
			for(int i = 0;i < collectionList.size();i++){
				Collection c = collectionList.get(i);
				if(c == null){
					continue;
				}
				// There is no break, so when ids repeat, the last match is the one returned.
				if(id.equals(c.getId())){
					ret = c;
				}
			}
		}
		LOG.I(LOG_TAG, "[fullSearch]: return = " + ret);
		return ret;
	}
	
	/**
	 * Maps the four timeline types to merge levels 0 to 3 and throws IllegalArgumentException for
	 * anything else. Callers validate the type before calling it.
	 */
	private static int getLevelFromType(String type){
		int level = 0;
		if(type.equals("collection_timeline_moment")){
			level = 0;
		}else if(type.equals("collection_timeline_day")){
			level = 1;
		}else if(type.equals("collection_timeline_month")){
			level = 2;
		}else if(type.equals("collection_timeline_year")){
			level = 3;
		}else{
			throw new IllegalArgumentException("type '"+type+"' is not define in timeline");
		}
		return level;
	}
}
