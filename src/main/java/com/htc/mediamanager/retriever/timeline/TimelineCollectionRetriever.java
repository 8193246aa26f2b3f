/*
 * Builds timeline collections of media items from the media store and merges them into coarser
 * timeline levels. getTimelineBaseUnit drives loading: loadCollectionFromSource builds a query
 * with getQueryWhere, and doLoadDataFromCursor passes each item to addTimelineCollection, which
 * groups items into moment collections by time, folder value and location.
 * checkAndFixDuplicateVfolder then clears folder values shared by several collections, and genID
 * assigns IDs and either writes folder values or reports that an update is needed. mergeBaseUnit
 * takes such a base list, merges it into moment, day, month or year collections, names them and
 * sorts their cover lists. Options arrive through Bundle keys, and cancellation is polled through
 * ICheckCancelListener.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.CollectionUtils;
import com.htc.mediamanager.retriever.Constants;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.IOnCollectionPartialUpdateListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.AddressRetriever;
import com.htc.mediamanager.retriever.utils.DateTimeManager;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;

/**
 * This class manage collections
 * 
 */
public class TimelineCollectionRetriever {
	private static final String TAG = "TimelineCollectionRetriever";
	
	/**
	 * Number of loaded items between cancellation checks in doLoadDataFromCursor. With 500, the
	 * check runs after the 500th item, the 1000th item, and so on.
	 */
	private static final int CHECK_INTERVAL = 500;

	/**
	 * Get a Collection given its ID
	 * 
	 * @param context
	 *            Context that creates the Collection
	 * @param collectionType
	 *            the collection type
	 * @param id
	 *            the collection ID
	 * @param extras
	 *            extra condition
	 * @return the collection
	 */
	public static Collection getCollection(
			final Context context, 
			final String collectionType, 
			final String id, 
			final Bundle extras){
		// The storage cache is built before the lookup and released in finally, so it is freed
		// even when the lookup throws.
		try {
			DeviceStorageManagerEx.generateCache(context);
			return SingleCollectionRetriever.getCollection(context, collectionType, id, extras);
		} finally {
			DeviceStorageManagerEx.releaseCache();
		}
	}
	
	/**
	 * Merges a base list into the collections of one timeline level, gives names when asked, marks
	 * the newest moment, packages each collection into its bundle and sorts its cover list. A null
	 * or empty base list is returned unchanged.
	 */
	public static ArrayList<Collection> mergeBaseUnit(
			final Context context, 
			final ArrayList<Collection> baseList, 
			final int timelineLevel,
			final Bundle extras){
		long timeStart = SystemClock.elapsedRealtime();
		
		boolean requestName = false;
		boolean enableSubList = false;
		boolean returnCoverList = false;
		int maxCoverListSize = 0;
		int coverListSortOrder = 1;
		
		// Without extras the defaults apply: no names, no sublists, cover size 0 and sort order 1.
		// The cover size is read only when a cover list is requested, so otherwise it stays 0.
		if (extras != null) {
			requestName = extras.getBoolean("key_boolean_request_collection_name", false);
			enableSubList = extras.getBoolean("KEY_BOOLEAN_ENABLE_SUBLIST", false);
			returnCoverList = extras.getBoolean("KEY_BOOLEAN_RETURN_COVERLIST", false);
			if (returnCoverList) {
				maxCoverListSize = extras.getInt("key_integer_coverlist_size", 0);
			}
			coverListSortOrder = extras.getInt(
					"key_integer_coverlist_sortorder", 
					1);
		}
		
		// Merging comes first, so names and bundles are produced for the merged collections and
		// not for the base units.
		ArrayList<Collection> collectionList = mergeCollection_internal(baseList, 
				timelineLevel, maxCoverListSize, coverListSortOrder, enableSubList);
		
		// The date formatter is reset before the loop calls setDateName, so names follow a changed
		// system date.
		if (requestName && DateTimeManager.isSystemDateChanged(context)) {
			DateTimeManager.resetEventDateFormater();
		}
		
		MCPAddressHelper addressHelper_tmp = null;
		String currentLocale_tmp = null;
		// Location names are looked up only at level 0 (moments). The address helper and the
		// locale string are created once and reused for every collection in the loop.
		if (requestName && timelineLevel == 0) {
			addressHelper_tmp = new MCPAddressHelper(context);
			currentLocale_tmp = AddressRetriever.getLocaleString();
		}
		Collection c = null;
		for (int i = 0; i < collectionList.size(); i++) {
			c = collectionList.get(i);
			// Entries that are not TimelineCollection get no names and no packaging here; only
			// their cover lists are sorted at the end.
			if (!(c instanceof TimelineCollection)) continue;

			if (requestName) {
				((TimelineCollection) c).setDateName(context, c.getTime());
				if(addressHelper_tmp != null && currentLocale_tmp != null){
					getLocationName(c, addressHelper_tmp, currentLocale_tmp);
				}
				// Sub-collections, such as the month entries under a year, receive date names but
				// no location names.
				if (c.getSubCollectionList() != null) {
					for (Collection sc : c.getSubCollectionList()) {
						if (sc != null && sc instanceof TimelineCollection) {
							((TimelineCollection)sc).setDateName(context, sc.getTime());
						}
					}
				}
			}
			
			// The list is sorted newest first by mergeCollection_internal, so only the newest
			// collection can be marked, and only when it is a moment.
			if (i == 0 && 
					c.getCollectionType().equals("collection_timeline_moment")) {
				((TimelineCollection) c).setLastSmartEvent();
			}
			
			((TimelineCollection) c).packageToBundle();
			((TimelineCollection) c).transferSubCollection();
		}
		
		// This recurses into sub-collections. With maxCoverListSize 0, every non-empty cover list
		// is cut to an empty list.
		sortCoverList(collectionList, coverListSortOrder, maxCoverListSize);

		LOG.D(TAG, "[mergeBaseUnit]"
				+ ", level = " + timelineLevel
				+ ", Time cost: " + (SystemClock.elapsedRealtime() - timeStart));

		return collectionList;
	}

	/**
	 * A null listener counts as never cancelled. A cancel is logged each time it is detected.
	 */
	private static boolean checkCancel(ICheckCancelListener cancelListener) {
		boolean carnel = false;
		if (cancelListener != null) {
			carnel = cancelListener.checkCancel();
		}

		if (carnel) {
			LOG.W(TAG, "[checkCancel] cancel loading!!!");
		}
		
		return carnel;
	}

	/**
	 * Get timeline base units
	 * 
	 * @param context
	 *            The Context which creates the LoaderTask
	 * @param mimeTypes
	 *            media type for query
	 * @param extras
	 *            for handle extra query condition
	 * @param partialLoadingListener
	 *            for handle partial loading
	 * @return ArrayList<Collection>
	 */
	public static ArrayList<Collection> getTimelineBaseUnit(
			final Context context,
			final int mimeTypes, final Bundle extras, 
			final ICheckCancelListener cancelListener,
			final IOnCollectionPartialUpdateListener partialLoadingListener)
	{
		long timeStart = SystemClock.elapsedRealtime();
		
		ArrayList<Collection> collectionList = new ArrayList<Collection>();
		// Fills collectionList in place. Exceptions raised while reading are handled inside, so a
		// partly filled list can reach the next steps.
		loadCollectionFromSource(context, collectionList, mimeTypes, extras, 
				cancelListener,	partialLoadingListener);
		
		// A cancel turns the result into null, so callers must read null as "cancelled" and not as
		// "no media".
		if (checkCancel(cancelListener)) {
			collectionList = null;
		} else {
			boolean updataVfolder = false;
			boolean forceUpdate = false;
			
			if (extras != null) {
				// force_update makes genID write folder values at once instead of only reporting
				// that they need writing.
				forceUpdate = extras.getBoolean("force_update", false);
			}
			// genID returns true only when nothing was forced, no cancel occurred and at least one
			// collection needs its folder updated.
			updataVfolder = genID(context, collectionList, forceUpdate, cancelListener);			
			LOG.D("TimelineCollectionRetriever",
					"[getTimelineBaseUnit] sould start group service = " + updataVfolder);
			
			if (extras != null) {
				// The flag is written into the caller's own Bundle, which is how the result
				// reaches the caller besides the returned list.
				extras.putBoolean("BUNDLE_BOOLEAN_START_GROUP_SERVICE", updataVfolder);
			}
			
			// Checked again because genID can stop early on a cancel. The list is then dropped
			// even though IDs may already be set.
			if (checkCancel(cancelListener)) {
				collectionList = null;
			} else {
				LOG.D(TAG, "[getTimelineBaseUnit]"
						+ " Time cost: " + (SystemClock.elapsedRealtime() - timeStart));
			} 
		}
		
		return collectionList;
	}

	protected static void loadCollectionFromSource(
			final Context context, 
			final ArrayList<Collection> collectionList,
			final int mimeTypes, Bundle extras, 
			final ICheckCancelListener cancelListener,
			final IOnCollectionPartialUpdateListener partialLoadingListener)
	{
		// A null context or list is logged and the method returns without loading anything.
		if (context == null || collectionList == null) {
			LOG.W(TAG, "[loadCollectionFromSource] Error, "
					+ "context = " + context
					+ ", collectionList = " + collectionList);
			return;
		}
		LOG.I(TAG, "[loadCollectionFromSource] query ++"
				+ ", mediaType = " + CollectionUtils.getMediatypePrintString(mimeTypes));

		long startTime = SystemClock.elapsedRealtime();
		// A fresh empty Bundle makes every later option read fall back to its default.
		if (extras == null) {
			extras = new Bundle();
		}

		MediaLoader loader = new MediaLoader(context);
		// A null selection means no media filter applied, and the loader is then left without a
		// query.
		String selection_local = getQueryWhere(context, mimeTypes, extras);

		// init data loader
		if (selection_local != null) {
			boolean enableCoverList = false;
			int maxCoverListSize = 0;
			int coverlistSortOrder = 1;
			
			if (extras != null) {
				enableCoverList = extras.getBoolean(
						"key_boolean_enable_coverlist", false);
			}
			
			if (enableCoverList) {
				if (extras != null) {
					maxCoverListSize = extras.getInt(
							"key_integer_coverlist_size", 0);
				}
			}
			
			if (extras != null) {
				coverlistSortOrder = extras.getInt(
						"key_integer_coverlist_sortorder", 
						1);
			}
			
			// The loader sorts cover candidates by rank only when a positive cover size is
			// requested and the sort order is 2. For example, size 4 with order 2 gives true,
			// while size 0 with order 2 gives false.
			boolean sortCoverlistByRank = 
					(maxCoverListSize > 0) 
					&& (coverlistSortOrder == 2);
			
			loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, selection_local,
					null, sortCoverlistByRank);
						
		}

		// Exceptions are logged and swallowed so that collections built before the failure are
		// kept. The loader is closed in every case.
		try {
			doLoadDataFromCursor(context, collectionList, loader, extras,
					cancelListener, partialLoadingListener);
		} catch (Exception ex) {
			LOG.E(TAG, "[localCollectionFromSource] Exception2 = " + ex);
			ex.printStackTrace();
		} finally {
			if (loader != null) {
				loader.close();
			}
		}
		long endTime = SystemClock.elapsedRealtime() - startTime;

		LOG.I(TAG, "[loadCollectionFromSource] query --"
				+ ", total " + collectionList.size() + " collections"
				+ ", time used " + endTime);
	}

	/**
	 * Combines the media type filter and the optional custom where strings from extras, then ANDs
	 * in the timeline base condition. An empty media filter yields null instead of a bare base
	 * condition.
	 */
	protected static String getQueryWhere(final Context context,
			final int mimeTypes, final Bundle extras) {
		String selection_local = "";
		String imageFilter = null;
		String videoFilter = null;
		String filesFilter = null;

		if (extras != null) {
			imageFilter = extras.getString("key_custom_image_where");
			videoFilter = extras.getString("key_custom_video_where");
			filesFilter = extras.getString("key_custom_files_where");
		}

		selection_local = MPSQLDescriptions.getMediaFileFilter_local(mimeTypes,
				imageFilter, videoFilter, filesFilter);

		String timelineBaseWhere = "";
		if (!TextUtils.isEmpty(selection_local)) {
			timelineBaseWhere = MPDescriptions
					.getTimelneBaseWhereCondition_Local(context);
			selection_local = MPSQLDescriptions.AND(selection_local,
					timelineBaseWhere);
		} else {
			selection_local = null;
		}

		return selection_local;
	}

	/**
	 * Reads every item from the loader and adds it to a collection. After the loop it clears
	 * folder values that ended up as the ID of more than one collection.
	 */
	protected static void doLoadDataFromCursor(final Context context,
			final ArrayList<Collection> collectionList,
			final MediaLoader localLoader, final Bundle extras,
			final ICheckCancelListener cancelListener,
			IOnCollectionPartialUpdateListener partialLoadingListener) {
		boolean enableCoverList = false;
		int maxCoverListSize = 0;
		int coverListSortOrder = 1;
		// Default number of items between partial updates; it is overridden by
		// KEY_INTEGER_PARTIAL_LOAD_SIZE.
		int partialLoadingSize = 500;

		if (extras != null) {
			enableCoverList = extras
					.getBoolean("key_boolean_enable_coverlist", false);
		}
		if (enableCoverList) {
			if (extras != null) {
				maxCoverListSize = extras
						.getInt("key_integer_coverlist_size", 0);
			}		
		}
		
		if (extras != null) {
			coverListSortOrder = extras
					.getInt("key_integer_coverlist_sortorder",
							1);
		}
		
		if (extras != null) {
			partialLoadingSize = extras.getInt(
					"KEY_INTEGER_PARTIAL_LOAD_SIZE", 
					500);
		}

		int count = 0;
		MediaObjectEx mo = null;
		// existIDSet holds folder values already used as collection IDs during this load.
		// clearIDSet receives any value met a second time, meaning two collections would share it.
		HashSet<String> existIDSet = new HashSet<String>();
		HashSet<String> clearIDSet = new HashSet<String>();

		while ((mo = localLoader.next()) != null) {
			count++;
			// On a cancel the method returns at once, so the duplicate-folder fix below does not
			// run.
			if (count % CHECK_INTERVAL == 0) {
				LOG.D(TAG, "count = " + count);
				if (checkCancel(cancelListener)) {
					return;
				}
			}
			
			// The listener receives the same growing list every partialLoadingSize items, for
			// example after items 500 and 1000 with the default. A size of 0 makes the modulo
			// throw ArithmeticException.
			if (count % partialLoadingSize == 0 && partialLoadingListener != null) {
				partialLoadingListener.onUpdate(collectionList);
			}
			
			addTimelineCollection(collectionList, context, mo, 
					maxCoverListSize, coverListSortOrder,
					existIDSet, clearIDSet);
		}

		checkAndFixDuplicateVfolder(context, collectionList, clearIDSet);
	}
	
	/**
	 * Puts one media item into the newest matching moment collection, or into a new one. It also
	 * keeps track of folder values that become collection IDs more than once.
	 */
	private static void addTimelineCollection(
			final ArrayList<Collection> collectionList, final Context context,
			final MediaObjectEx mo, final int maxCoverListSize,
			final int coverListSortOrder, 
			final HashSet<String> existIDSet, final HashSet<String> clearIDSet) {
		if (mo != null) {
			long time = mo.getDateTime();
			float lat = mo.getLatitude();
			float lng = mo.getLongitude();
			String vfolder = mo.getVfoler();
			int mediaType = mo.getMediaType();
			int favorite = mo.getFavorite();
			int htcType = mo.getHtcType();

			TimelineCollection smartC = null;
			int size = collectionList.size();
			int hitReault;
			// Scans from the most recently added collection backwards. An inRange result of 0
			// joins the item and stops the scan, 1 moves to the next older collection, and 2 stops
			// the scan with no match.
			for (int i = size - 1; i >= 0; i--) {
				Collection tempC = collectionList.get(i);
				if (tempC == null || !(tempC instanceof TimelineCollection)) continue;

				hitReault = ((TimelineCollection)tempC).inRange(time, vfolder, lat, lng, true);
				if ( hitReault == 0 ){
					smartC = (TimelineCollection) tempC;
					// The third argument is true when the item is newer than the collection's
					// current time.
					smartC.updateLocationInfo(lng, lat, (time > smartC.getTime()));
					smartC.updateTimeInfo(time);
					
					// The first non-empty folder value that joins a collection without an ID
					// becomes its ID. If that value is already in existIDSet, it goes into
					// clearIDSet for later removal.
					if (!TextUtils.isEmpty(vfolder) && smartC.getId() == null){
						smartC.setId(vfolder);
						smartC.addToVfolderList(vfolder);
						if (existIDSet != null){
							if (existIDSet.contains(vfolder)){
								if (clearIDSet != null){
									clearIDSet.add(vfolder);
								}
							} else {
								existIDSet.add(vfolder);
							}
						}
					}
					
					break; // break when total hit
				} else if ( hitReault == 1 ){
					continue;
				} else if (hitReault == 2 ) {
					break; //since it has in time order and can break at the first time out of date
				}
			}
			
			// No match was found, so a new moment collection is started with the item's folder
			// value as its ID, which may be null or empty. Its range begins at the item's time and
			// location.
			if (smartC == null) {
				smartC = new TimelineCollection("collection_timeline_moment",
						vfolder, null, 7);
				if(smartC!=null){
					smartC.initRange(time, lat, lng);
					collectionList.add(smartC);
					
					// Uses the same duplicate tracking as the join path, so a folder value that
					// starts two collections is queued for clearing.
					if (!TextUtils.isEmpty(vfolder) && existIDSet != null) {
						if (existIDSet.contains(vfolder)) {
							if (clearIDSet != null) {
								clearIDSet.add(vfolder);
							}
						} else {
							existIDSet.add(vfolder);
						}
					}
				}
			}
			// Cover, cover list, media-type flags and counts are updated for every item, whether
			// it joined a collection or started one.
			if (smartC != null) {
				smartC.updateCover(mo, coverListSortOrder);
				smartC.updateCoverMediaList(mo, maxCoverListSize,
						coverListSortOrder);
				smartC.updateContainMediaType(mediaType, favorite, htcType);
				smartC.addCount(mediaType, mo.getServiceType());
				// if contain null vfolder item, this collection can not update Vfolder
				if (vfolder == null || vfolder.length() == 0 || vfolder.equalsIgnoreCase("null")){
					smartC.setIsContainNullVfloder();
				}
			}
		}
	}
	
	/**
	 * clear duplicated vfolder values from the collections and reset them in DB
	 * @param context context to update media item to DB
	 * @param collectionList result
	 * @param clearID duplicated vfolder values to be cleared
	 */
	private static void checkAndFixDuplicateVfolder(final Context context, final ArrayList<Collection> collectionList, final HashSet<String> clearID)
	{
		// clean collection info				
		int totolClearedCount = 0;
		// Collections whose ID is a duplicated folder value lose their ID and folder list and are
		// marked as holding a null folder, so genID later gives each of them a generated ID.
		if (clearID != null && clearID.size() > 0) {
			for (Collection c : collectionList) {
				String id = null;
				if (c != null) {
					id = c.getId();
				}
				// Every entry in this list comes from addTimelineCollection, which is what the
				// TimelineCollection casts below rely on.
				if (!TextUtils.isEmpty(id)){
					if (clearID.contains(id)){
						((TimelineCollection)c).clearVfolderList();
						c.setId(null);
						((TimelineCollection)c).setIsContainNullVfloder();
					}
				}
			}
			
			String where = null;
			String[] values = clearID.toArray(new String[clearID.size()]);
			
			// Adds one placeholder per value, so two values give "v_folder IN (?,?)". The values
			// array binds to the placeholders in the same order.
			for (int index = 0; index < clearID.size(); index ++) {
				if (where == null) {
					where = "v_folder IN (?";
				} else {
					where += ",?";
				}
			}
			if (where != null) {
				where += ")";
				try {
					// sync to DB
					ContentValues contentValues = new ContentValues();
					{
						contentValues.putNull("v_folder");
					}
					// Every stored item that has a cleared folder value gets v_folder set to NULL.
					// The returned row count only feeds the log, and on failure the in-memory
					// reset stays in place.
					int cnt = context.getContentResolver().update(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, contentValues, where, values);
					{
						totolClearedCount+=cnt;
					}
				} catch (Exception e) {
					LOG.W(TAG, "[fix vfolder process] exception: " + e.getMessage());
					e.printStackTrace();
				}
			}
			
			LOG.I(TAG, "[fix vfolder process] success count = " + totolClearedCount);
		}
	}

	/**
	 * generate VFolder for each TimelineCollection
	 * @param context context
	 * @param collectionList loaded result from raw DB
	 * @param updateNow update VFolder now
	 * @param cancelListener for cancel process
	 * @return value for group service to decide do update operation or not
	 */
	public static boolean genID(
			final Context context, 
			final ArrayList<Collection> collectionList, 
			final boolean updateNow, 
			final ICheckCancelListener cancelListener) {
		// Gives each collection without an ID a time-based ID. Then it either writes folder values
		// now (updateNow) or reports whether any collection needs them written.
		long costTime = System.currentTimeMillis();
		boolean updateVfolder = false;
		int cnt = 0;
		int threshold = 100;
		
		// Seeded with every existing non-empty ID so that generated IDs never repeat one already
		// in the list.
		HashSet<String> existIDSet = new HashSet<String>();
		if (collectionList != null) {
			for (Collection tempC : collectionList) {
				if (tempC != null && tempC.getId() != null && tempC.getId().length() > 0){
					existIDSet.add(tempC.getId());
				}
			}
			
			for (Collection tempC : collectionList) {
				if (tempC == null || 
						!(tempC instanceof TimelineCollection)) continue;
				// The check runs before the 1st, 101st, 201st, and so on, TimelineCollection. A
				// cancel returns false at once.
				if (cnt % threshold == 0) {
					if (checkCancel(cancelListener)) {
						return false;
					}
				}
				cnt++;
				
				// The new ID comes from the collection's time and is added to the set at once, so
				// a later collection with the same time gets a different ID.
				if (tempC.getId() == null || tempC.getId().length() == 0) {
					String newId = IDGenerator.genTimebaseID(existIDSet,
							tempC.getTime());
					tempC.setId(newId);
					((TimelineCollection)tempC).addToVfolderList(newId);
					
					existIDSet.add(newId);
				}
				if (updateNow) {
					((TimelineCollection)tempC).updateVfoler(context);
				} else {
					// Once any collection reports that it needs an update, updateVfolder stays
					// true for the rest of the loop.
					if (!((TimelineCollection)tempC).shouldUpdateVfolder() && updateVfolder==false) {
						updateVfolder = false;
					} else {
						updateVfolder=true;
					}
				}
			}
		}
		
		boolean result = false;
		// A cancel during or just after the loop makes the result false and skips the writing step
		// for items with a null folder.
		if (checkCancel(cancelListener)) {
			result = false;
		} else {
			LOG.D(TAG, "[genID]" 
					+ " : cost time : " + (System.currentTimeMillis() - costTime));

			if (updateNow) {
				// Only on an immediate update do stored items with a null folder get an ID
				// assigned.
				genIdForNullVfolderMedia(context, collectionList, existIDSet);
			}
			// not update and haven't cancel
			result = updateNow == false && updateVfolder;
		}
		
		return result;
	}

	/**
	 * gen time based vfolder for media items without vfolder
	 * @param context  context for query and update media item
	 * @param collectionList latest timelineCollection array
	 * @param existIDSet exist id pool
	 */
	private static void genIdForNullVfolderMedia(
			final Context context, 
			final ArrayList<Collection> collectionList,
			final HashSet<String> existIDSet) {
		LOG.D(TAG, "[genIdForNullVfolderMedia]");
		MediaObjectEx mo = null;
		// Maps each target folder ID to the items that will receive it.
		HashMap<String, ArrayList<MediaObjectEx>> mapData = new HashMap<String, ArrayList<MediaObjectEx>>();
		MediaLoader mediaLoader = new MediaLoader(context);
		
		try {
			// Selects items that match the media filter and the timeline base condition and have a
			// null v_folder. If the media filter is empty, the loader gets no query.
			String selection_local = MPSQLDescriptions.getMediaFileFilter_local(
					1023, null, null, null);
			if (!TextUtils.isEmpty(selection_local)) {
				selection_local = MPSQLDescriptions.AND(selection_local, MPDescriptions.getTimelneBaseWhereCondition_Local(context), "(v_folder IS NULL)");
				mediaLoader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
						selection_local, null);
			}
			while ((mo = mediaLoader.next()) != null){
				long time = mo.getDateTime();
				String vfolder = mo.getVfoler();
				
				if (TextUtils.isEmpty(vfolder)) {
					String findCollectionID = null;
					// have to find coresponding collection!!
					for (Collection c: collectionList) {
						if (!(c instanceof TimelineCollection)) {
							continue;
						}
						
						// An item goes to the first TimelineCollection whose start-to-end range
						// includes its time and whose ID is not empty.
						boolean inTimeRange = (((TimelineCollection) c).mTimeStart <= time && ((TimelineCollection) c).mTimeEnd >= time);
						if (inTimeRange) {
							findCollectionID = c.getId();
							if (!TextUtils.isEmpty(findCollectionID)) {
								ArrayList<MediaObjectEx> moList = mapData.get(findCollectionID);
								if (moList == null) {
									moList = new ArrayList<MediaObjectEx>();
									moList.add(mo);
									mapData.put(findCollectionID, moList);
								} else {
									moList.add(mo);
								}
								break;
							}
						}
					}
					// An item inside no collection's range gets its own new time-based ID. The ID
					// is added to existIDSet so the next unmatched item gets a different one.
					if (findCollectionID == null ) {
						String newId = IDGenerator.genTimebaseID(existIDSet, time);
						existIDSet.add(newId);
						ArrayList<MediaObjectEx> moList = new ArrayList<MediaObjectEx>();
						moList.add(mo);
						mapData.put(newId, moList);
					}
				}
			}
		} catch (Exception e) { 
			LOG.W(TAG, "[genIdForNullVfolderMedia] : Exception = " + e.getMessage());
			e.printStackTrace();
		} finally {
			if (mediaLoader != null) {
				mediaLoader.close();
			}
		}
		// Builds one update per folder ID, selecting its items by _id. Only items with service
		// type 1 are included, so for IDs 5 and 9 the selection is "_id in ('5', '9')". An ID with
		// no such items produces no operation.
		if (mapData.size()>0) {
			ArrayList<ContentProviderOperation> opList_local = new ArrayList<ContentProviderOperation>();
			String selection_local = null;
			ContentProviderOperation.Builder builder = null;
			ContentValues contentValues = null;
				for (Map.Entry<String,ArrayList<MediaObjectEx>> entry : mapData.entrySet()) {
				String newId = entry.getKey();
				selection_local = null;
				ArrayList<MediaObjectEx> moList = entry.getValue();
				if (moList != null && moList.size()>0) {
					for (MediaObjectEx moItem  : moList) {
						if (moItem != null) {
							if (moItem.getServiceType() == 1) {
								if (selection_local == null) {
									selection_local = "_id in ('" + moItem.getId()+ "'";
								} else {
									selection_local += ", '" + moItem.getId() + "'";
								}
							}
						}
					}
					if (selection_local != null) {
						selection_local += ")";
					}
				}
				
				if (selection_local != null) {// only local items are updated
					builder = ContentProviderOperation
							.newUpdate(MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
					builder.withSelection(selection_local, null);
					contentValues = new ContentValues();
					contentValues.put("v_folder", newId);
					builder.withValues(contentValues);
					opList_local.add(builder.build());
				}
			}
			if (opList_local.size() > 0) {
				try {
					// All updates go in a single batch. A failure is logged and nothing is
					// returned to the caller.
					context.getContentResolver().applyBatch("mediamanager", opList_local);
				} catch (Exception e) { 
					LOG.W(TAG, "[genIdForNullVfolderMedia] : Exception = " + e.getMessage());
					e.printStackTrace();
				}
			}		
		}
	}

	/**
	 * Level 0 merges into moments and levels 1 to 3 into day, month or year collections. An
	 * undefined level gives an empty list. The result is sorted newest first, while a null or
	 * empty input is returned as is.
	 */
	private static ArrayList<Collection> mergeCollection_internal(
			final ArrayList<Collection> collectionList, final int timelineLevel,
			final int maxCoverList, final int coverListSortOrder,
			final boolean enableSubList) {
		ArrayList<Collection> finalResult = collectionList;

		if (collectionList != null && collectionList.size() > 0) {
			finalResult = new ArrayList<Collection>();
			switch (timelineLevel) {
			case 0: {
				finalResult = mergeCollection_moment(collectionList,
						maxCoverList, coverListSortOrder);
			}
				break;

			case 1:
			case 2:
			case 3: {
				finalResult = mergeCollection_time(collectionList,
						timelineLevel, maxCoverList, coverListSortOrder,
						enableSubList);
			}
				break;

			default:
				LOG.W(TAG,
						"[mergeCollection_internal], level not define, level = "
								+ timelineLevel);
				break;
			}

			Collections
					.sort(finalResult, Collection.COMPARATOR_BY_TIME_DESC);
		}

		return finalResult;
	}

	private static ArrayList<Collection> mergeCollection_time(
			final ArrayList<Collection> baseList, final int timelineLevel,
			final int maxCoverList, final int coverListSortOrder,
			final boolean enableSubList) {
		// Holds one merged collection per day, month or year label. Any level other than 1 or 2,
		// which here means 3, groups by year.
		HashMap<Integer, Collection> cMap = new HashMap<Integer, Collection>();
		Collection tmpC = null;
		Collection timeC = null;
		for (int i = 0; i < baseList.size(); i++) {
			tmpC = baseList.get(i);
			if (tmpC == null || !(tmpC instanceof TimelineCollection)) continue;

			int timeLableID = -1;
			if (timelineLevel == 1) {
				timeLableID = ((TimelineCollection) tmpC).getDayID();
			} else if (timelineLevel == 2) {
				timeLableID = ((TimelineCollection) tmpC).getMonthID();
			} else {
				timeLableID = ((TimelineCollection) tmpC).getYearID();
			}
			
			timeC = cMap.get(timeLableID);
			if (timeC == null) {
				String timelineCollectionType = (timelineLevel == 1) ? "collection_timeline_day"
						: (timelineLevel == 2) ? "collection_timeline_month"
								: "collection_timeline_year";
				// The merged collection's ID is the label number as a string. The third mergeEvent
				// argument is true only for the first base unit merged into a new collection.
				timeC = new TimelineCollection(timelineCollectionType, String
						.valueOf(timeLableID), null, timelineLevel);

				((TimelineCollection) timeC).mergeEvent(
						((TimelineCollection) tmpC), false, true);
				cMap.put(timeLableID, timeC);
			} else {
				((TimelineCollection) timeC).mergeEvent(
						((TimelineCollection) tmpC), false, false);
			}
			
			((TimelineCollection) timeC).mergeCoverMediaList(tmpC
					.getCoverMediaList(null), maxCoverList, coverListSortOrder);

			// At year level with sublists enabled, each year also gets month sub-collections keyed
			// by month ID, built the same way as the year itself.
			if (enableSubList && timelineLevel == 3
					) {
				String subID = String
						.valueOf(((TimelineCollection) tmpC).getMonthID());

				TimelineCollection subC = null;

				ArrayList<Collection> subList = timeC.getSubCollectionList();
				// The labeled block lets the search end as soon as a month sub-collection with the
				// matching ID is found.
				CHECK: if (subList != null) {
					for (Collection sC : subList) {
						if (sC == null) continue;
						if (sC.getId() == null || !sC.getId().equals(subID)) continue;
						if (!(sC instanceof TimelineCollection)) continue;
						
						subC = (TimelineCollection) sC;
						break CHECK;
					}
				}
				
				if (subC == null) {
					subC = new TimelineCollection(
							"collection_timeline_month", subID, null,
							2);
					subC.mergeEvent((TimelineCollection) tmpC, false,
							true);

					((TimelineCollection) timeC).addCollectionToSubList(subC);
				} else {
					subC.mergeEvent((TimelineCollection) tmpC, false,
							false);
				}
				subC.mergeCoverMediaList(tmpC.getCoverMediaList(null),
						maxCoverList, coverListSortOrder);
			}
		}

		// HashMap values come back in no defined order; mergeCollection_internal sorts the result
		// afterwards.
		ArrayList<Collection> newList = new ArrayList<Collection>();
		newList.addAll(cMap.values());
		return newList;
	}

	/**
	 * 將base list合併成新的list
	 * 
	 * @param baseList
	 *            基本單位的List
	 * @return 合併過的新List
	 */
	private static ArrayList<Collection> mergeCollection_moment(
			final ArrayList<Collection> baseList, final int maxCoverList,
			final int coverListSortOrder) {
		// Sorts the caller's base list in place, newest first. Each base unit is either merged
		// into a moment already built or copied as a new moment.
		ArrayList<Collection> newList = new ArrayList<Collection>();

		Collections.sort(baseList, Collection.COMPARATOR_BY_TIME_DESC);

		Collection oldC = null;

		oldC = baseList.get(0);
		newList.add(new TimelineCollection((TimelineCollection) oldC));

		Collection newC = null;
		double dayDifference;
		double range = 1;
		int result;
		for (int i = 1; i < baseList.size(); i++) {
			result = 1;
			oldC = baseList.get(i);
			if (oldC == null || !(oldC instanceof TimelineCollection)) continue;
			
			for (int j = newList.size() - 1; j >= 0; j--) {
				newC = newList.get(j);
				if (newC == null || !(newC instanceof TimelineCollection)) continue;
				// The time gap in days decides the step. For example, 12 hours gives 0.5, which is
				// under 1, so inRange is checked. A gap over 1 day stops the scan, and a gap of
				// exactly 1 day skips to the next candidate.
				dayDifference = Math.abs(newC.getTime() - oldC.getTime())
						/ (1000.0 * 60 * 60 * 24);
				if (dayDifference < range) {
					// The base unit's end time and location are tested with no folder value, so
					// folder IDs play no part in moment merging.
					result = ((TimelineCollection) newC).inRange(
							((TimelineCollection) oldC).mTimeEnd, null,
							oldC.getLatitude(), oldC.getLongitude(), false);
					if (result == 0) {
						((TimelineCollection) newC).mergeEvent(
								((TimelineCollection) oldC), false, false);
						((TimelineCollection) newC)
								.mergeCoverMediaList(oldC.getCoverMediaList(null), 
										maxCoverList, coverListSortOrder);
						break;
					}
				} else if (dayDifference > range) {
					break;
				} else {
					continue;
				}
			}

			// result stays 1 when no candidate was close enough, and it stays 1 or 2 when inRange
			// refused. Any non-zero value adds a copy of the base unit as a new moment.
			if (result != 0) {
				newList.add(new TimelineCollection(
						(TimelineCollection) oldC));
			}
		}

		// / set Level = 0 for each collection
		Collection c = null;
		// Copies keep the level of their base unit, so each merged moment is set to level 0 here.
		for (int i = 0; i < newList.size(); i++) {
			c = newList.get(i);
			if (c != null) {
				c.setLevel(0);
			}
		}

		return newList;
	}
	
	/**
	 * Sort order 2 sorts covers by rank, highest first, and any other value sorts by time, newest
	 * first. A list longer than maxCoverListSize is replaced by a copy of its first entries.
	 * Sub-collections are handled recursively with the same settings.
	 */
	private static void sortCoverList(
			final ArrayList<Collection> collectionList,
			final int coverListSortOrder, 
			final int maxCoverListSize){
		if (collectionList != null) {
			for (int i = 0; i < collectionList.size(); i++) {
				Collection c = collectionList.get(i);
				if (c != null) {
					ArrayList<MediaObject> coverList = c.getCoverMediaList(null);
					if (coverList != null) {
						if (coverListSortOrder == 2) {
							Collections.sort(coverList,
									TimelineCollection.COMPARATOR_BY_SHOEBOX_RANK_DESC);
						} else {
							Collections.sort(coverList, MediaObject.COMPARATOR_BY_TIME_DESC);
						}
						
						if (coverList.size() > maxCoverListSize) {
							c.setCoverMediaList(new ArrayList<MediaObject>(coverList.subList(0,
									maxCoverListSize)));
						}
					}
					
					ArrayList<Collection> sebCollection = c.getSubCollectionList();
					if (sebCollection != null) {
						sortCoverList(sebCollection, coverListSortOrder, maxCoverListSize);
					}
				}
			}
		}
	}
	
	/**
	 * Names a collection after its location only when its latitude and longitude are valid. When
	 * no name exists in the current locale and the device is in the China region, the China locale
	 * is tried. Name and locale are set only when a name is found.
	 */
	private static void getLocationName(final Collection c,
			final MCPAddressHelper addressHelper, final String currentLocale) {
		if(c==null){
			return;
		}
		if(!(addressHelper!=null && currentLocale!=null)){
			return;
		}
		if(GeoInfoHelper.isValidateLatLng(c.getLatitude(),c.getLongitude())){
			String name = addressHelper.getName(c.getLocationKey(), currentLocale);
			if (name == null && Constants.isChinaRegion()) {
				name = addressHelper.getName(c.getLocationKey(), Locale.CHINA.toString());
			}
			if (name != null) {
				c.setName(name);
				c.setNameLocale(currentLocale);
			}
		}
	}
}
