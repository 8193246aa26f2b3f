/*
 * Binds a collection-manager interface that client processes use to list, change and search media
 * collections and to ask for runtime permissions. Each call is keyed by a client "identify"
 * string: listeners and running tasks sit in per-identify maps, so a client has at most one group,
 * expand, address and search task at a time. Background tasks report back through the callback
 * objects, which look up the client's listener, forward the state and, on completion, remove their
 * own map entry. Any call that changes collections ends with a permission-guarded broadcast.
 * clear() tears down a client's state and rebuilds dirty folders.
 */
package com.htc.mediamanager;

import android.app.Service;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.ResultReceiver;

import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.IMediaCollectionManager;
import com.htc.lib1.mediamanager.IonDisplayNameUpdateListener;
import com.htc.lib1.mediamanager.IonExpandResultListener;
import com.htc.lib1.mediamanager.IonGrantPermissionListener;
import com.htc.lib1.mediamanager.IonGroupInfoChangeListener;
import com.htc.lib1.mediamanager.IonSearchResultListener;
import com.htc.lib1.mediamanager.IonServiceStateListener;
import com.htc.lib1.mediamanager.IonShouldShowRationaleListener;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.activity.permission.GrantPermissionActivity;
import com.htc.mediamanager.activity.permission.QueryShouldShowRationaleActivity;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.AddressTask;
import com.htc.mediamanager.retriever.CollectionUtils;
import com.htc.mediamanager.retriever.ExpandTask;
import com.htc.mediamanager.retriever.GroupTask;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.album.AlbumRetriever;
import com.htc.mediamanager.retriever.album.AlbumUtils;
import com.htc.mediamanager.retriever.cloudtag.CloudTagCollection;
import com.htc.mediamanager.retriever.cloudtag.CloudTagRetriever;
import com.htc.mediamanager.retriever.cloudtag.CloudTagUtils;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.timeline.TimelineCollectionRetriever;
import com.htc.mediamanager.retriever.utils.BIHelper;
import com.htc.mediamanager.retriever.utils.DateTimeManager;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.retriever.utils.UserTimeHelper;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumRetriever;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumUtils;
import com.htc.mediamanager.search.SearchTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Every piece of state lives on the bound instance. Group, expand, address and search tasks are
 * created on binder threads and finish on executor threads, so the maps below are touched from
 * several threads.
 */
public class MMService extends Service {

	/**
	 * Search tasks run on this fixed pool of two threads, separate from the AsyncTask pool used
	 * for grouping and expanding. At most two searches run at once and further ones wait in the
	 * pool's queue.
	 */
	private static final Executor SEARCH_TASK_EXCUTOR = Executors.newFixedThreadPool(2);

	/**
	 * Listener maps, one entry per client identify. A set*Listener call with a null listener
	 * removes the entry, and clear() removes every entry for that identify.
	 */
	private final HashMap<String, IonDisplayNameUpdateListener> mDNUMap
	= new HashMap<String, IonDisplayNameUpdateListener>();
	private final HashMap<String, IonGroupInfoChangeListener> mGICMap
	= new HashMap<String, IonGroupInfoChangeListener>();
	private final HashMap<String, IonExpandResultListener> mERMap
	= new HashMap<String, IonExpandResultListener>();
	private final HashMap<String, IonSearchResultListener> mSRMap
    = new HashMap<String, IonSearchResultListener>();
	private final HashMap<String, IonGrantPermissionListener> mGPMap
	= new HashMap<String, IonGrantPermissionListener>();
	private final HashMap<String, IonShouldShowRationaleListener> mSHRMap
	= new HashMap<String, IonShouldShowRationaleListener>();

	/**
	 * Running tasks per identify. Starting a new task for an identify first cancels and removes
	 * the previous one, so each map holds at most one task per client.
	 */
	private final HashMap<String, GroupTask> mGroupTaskMap
	= new HashMap<String, GroupTask>();
	private final HashMap<String, ExpandTask> mExpandTaskMap
	= new HashMap<String, ExpandTask>();
	private final HashMap<String, AddressTask> mAddressTaskMap =
	        new HashMap<String, AddressTask>();
	private final HashMap<String, SearchTask> mSearchTaskMap
	= new HashMap<String, SearchTask>();

	/**
	 * Holds per-identify collection lists that grouping writes through the group callback and that
	 * requestUpdateCollectionName reads back.
	 */
	private final CacheHelper mCacheHelper = new CacheHelper();

	//all vFolder Dirty bit
	private boolean mVfolderDirtybit = false;

	/**
	 * Binder stub returned from onBind. Methods marked synchronized here lock the stub object,
	 * while the service's private remove/start helpers lock the service instance.
	 */
	private final IMediaCollectionManager.Stub mBinder = new IMediaCollectionManager.Stub() {

		@Override
		public int showCollections(List<Collection> collectionList, Bundle extras)
				throws RemoteException {
			// Counts how many collections had their visibility changed; a null or empty list
			// returns 0 without touching storage or broadcasting.
			int successCount = 0;
			if (collectionList == null || collectionList.size() <= 0) return successCount;
			ArrayList<Collection> albumList = new ArrayList<Collection>();
			ArrayList<Collection> virtualAlbumList = new ArrayList<Collection>();
			for (int i = 0 ; i < collectionList.size(); i++) {
				Collection c = collectionList.get(i);
				if (c == null) continue;
				// Only source types 0 (album helpers) and 4 (virtual album helpers) are split out.
				// Other types and null entries are dropped, so for [type 0, type 4, type 1, null]
				// one collection goes to each helper and the type-1 entry is ignored.
				if (c.getSourceType() == 0)
					albumList.add(c);
				else if (c.getSourceType() == 4)
					virtualAlbumList.add(c);
			}
			if (albumList.size() > 0)
				successCount += AlbumUtils.setAlbumVisibility(getApplicationContext(),
				    albumList, true);
			if (virtualAlbumList.size() > 0)
				successCount += VirtualAlbumUtils.setCollectionVisibility(
						getContentResolver(), virtualAlbumList, true, extras);

			// The broadcast is sent only when at least one helper reported a change, e.g. 1 + 1 =
			// 2 sends it, while 0 + 0 = 0 does not.
			if (successCount > 0)
				sendCollectionChangeBroadcast(getApplicationContext());
			return successCount;
		}

		@Override
		public int hideCollections(List<Collection> collectionList, Bundle extras)
				throws RemoteException {
			// Same routing and counting as showCollections, but the helpers are called with
			// visibility false.
			int successCount = 0;
			if (collectionList == null || collectionList.size() <= 0) return successCount;
			ArrayList<Collection> albumList = new ArrayList<Collection>();
			ArrayList<Collection> virtualAlbumList = new ArrayList<Collection>();
			for (int i = 0 ; i < collectionList.size(); i++) {
				Collection c = collectionList.get(i);
				if (c == null) continue;
				if (c.getSourceType() == 0)
					albumList.add(c);
				else if (c.getSourceType() == 4)
					virtualAlbumList.add(c);
			}
			if (albumList.size() > 0)
				successCount += AlbumUtils.setAlbumVisibility(getApplicationContext(),
				    albumList, false);
			if (virtualAlbumList.size() > 0)
				successCount += VirtualAlbumUtils.setCollectionVisibility(
						getContentResolver(), virtualAlbumList, false, extras);

			if (successCount > 0)
				sendCollectionChangeBroadcast(getApplicationContext());
			return successCount;
		}

		@Override
		public int addToCollection(long[] media, Collection target, Bundle extra)
				throws RemoteException {
			int nRet = -1;

			// Returns -1 for any source type other than 4 or 5. A positive helper result triggers
			// the change broadcast.
			int sourceType = target.getSourceType();
			if (sourceType == 4) {
				nRet = VirtualAlbumUtils.addToCollection(getApplicationContext(),
                        media, target, extra);
			} else if (sourceType == 5) {

				// Source type 5 entries are addressed by the target's name rather than by its id.
				nRet = CloudTagUtils.addTag_local_content(getApplicationContext(),
                        media,
						target.getName(),
						extra);
			} else {
				LOG.I("MMService", "[addToCollection]: not support this sourceType = " + sourceType);
			}

			// send broadcast
			if (nRet > 0)
				sendCollectionChangeBroadcast(getApplicationContext());
			return nRet;
		}

		@Override
		public Collection createCollection(int sourceType,
				String collectionType, String name, int level, Bundle extras)
				throws RemoteException {
			LOG.D("MMService", "[createCollection]: sourceType = " + sourceType +
					", name = " + name);
			Collection collection = null;
			// Only types 4 and 5 produce a collection; any other type is logged and null is
			// returned.
			if (sourceType == 4) {
				collection = VirtualAlbumUtils.createCollection(getApplicationContext(),
                    name, extras);
			} else if (sourceType == 5) {
			    // For type 5 the collection is constructed directly from the type and name, with
			    // no helper call.
			    collection = new CloudTagCollection(collectionType, name, name);
			} else {
			    LOG.I("MMService", "[createCollection]: not support this souceType '" + sourceType +"'");
			}
			return collection;
		}

		@Override
		public int deleteCollection(Collection target, long[] media, Bundle extra)
				throws RemoteException {
			int nRet = -1;
			// Type-0 targets whose collection type the album helper reports as online are refused
			// with 0, meaning nothing was deleted, not -1.
			if (target != null &&
					target.getSourceType() == 0 &&
					AlbumUtils.isOnlineAlbum(target.getCollectionType())) {
				LOG.W("MMService", "[deleteCollection]: not support online album collection: collectionType = " +
						target.getCollectionType());
				nRet = 0;
			} else {
				ContentResolver cr = getContentResolver();
				if (target != null && cr != null) {
					// Where-clause parameters for all media of the collection (media type 1023)
					// give both the files URI and the filter used below.
					Bundle bWhere = getWhereParameters(target,
					        1023, null);
					Uri uri = (Uri)bWhere.getParcelable("key_files_uri");

					// When the caller names media ids, only those are deleted; otherwise every
					// file matching the collection's filter is deleted.
					if (media != null) {
						nRet = MMServiceUtil.deleteMediaFile(cr, uri, media);
					} else {
						// collect the ids of the files in this collection first
						String where = bWhere.getString("key_files_where");
						String[] args = bWhere.getStringArray("key_files_args");
						String[] proj = {"_id"};
						Cursor cursor = null;
						// Ids are gathered into a list before any delete so the cursor is closed
						// first. A failed query only logs, leaving the list empty and the result
						// -1.
						ArrayList<Integer> idList = new ArrayList<Integer>();
						try {
							cursor = cr.query(uri, proj, where, args, null);
							if (cursor != null && cursor.moveToFirst()) {
								do {
									idList.add(cursor.getInt(0));
								} while(cursor.moveToNext());
							}
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (cursor != null) {
								cursor.close();
							}
						}
						// convert to long[] from ArrayList
						if (idList.size() > 0) {
							// Widens the int ids to the long[] the delete helper expects, e.g. ids
							// [5, 9, 12] become a long[3] passed in one call.
							long[] idArr = new long[idList.size()];
							for (int i = 0; i < idArr.length; i++) {
								idArr[i] = idList.get(i);
							}
							nRet = MMServiceUtil.deleteMediaFile(cr, uri, idArr);
						}
					}
				}
			}
			if (nRet > 0)
				sendCollectionChangeBroadcast(getApplicationContext());
			return nRet;
		}

		@Override
		public Collection getCollection(int sourceType, String collectionType,
                String id, Bundle extra) throws RemoteException {
			LOG.D("MMService", "[getCollection]: sourceType = " + sourceType +
					", collectionType = " + collectionType + ", id = " + id);
			Collection c = null;
			// Routes by source type to the matching retriever. Unknown types, and type 0 or 3 with
			// a null or unmatched collection type, return null.
			if (sourceType == 0) {
				if (collectionType != null) {
					// A type-0 request with collection type "collection_album_user" is served by
					// the virtual album retriever instead of the album retriever.
					if (collectionType.equals("collection_album_user"))
						c = VirtualAlbumRetriever.getCollection
							(getApplicationContext(), id, extra);
					else
						c = AlbumRetriever.getCollection(getApplicationContext(),
								collectionType, id, extra);
				}
			} else if (sourceType == 1) {
              c = TimelineCollectionRetriever.getCollection(
                  getApplicationContext(), collectionType, id, extra);
			} else if (sourceType == 3) {
              if (collectionType != null) {
					if (collectionType.equals(
							"collection_location_city")) {
					    c = LocationCollectionRetriever.getCityCollection(
                            getApplicationContext(), id, extra);
					} else if (collectionType.equals(
							"collection_location_place")) {
						c = LocationCollectionRetriever.getPlaceCollection(
                            getApplicationContext(), id, extra);
					} else if (collectionType.equals(
							"collection_location_map")) {
					    c = LocationCollectionRetriever.getMapCollection(
                            getApplicationContext(), id, extra);
					}
				}
			} else if (sourceType == 4) {
                c = VirtualAlbumRetriever.getCollection(
                        getApplicationContext(), id, extra);
			} else if (sourceType == 5) {
				// Type-5 ids are decoded back into a tag name before lookup.
				c = CloudTagRetriever.getCollection(getApplicationContext(), collectionType,
						CloudTagCollection.decodeIDToTagName(id), extra);
			} else {
				LOG.W("MMService", "[getCollection] unknow source type");
			}
			return c;
		}

		@Override
		public boolean requestUpdateCollectionName(String identify,
				int sourceType, int level, Bundle extras) throws RemoteException {
			LOG.D("MMService", "[requestUpdateCollectionName] identify = " +
					identify + ", sourceType = " + sourceType + ", level = " + level);
			boolean bRet = false;
			// Only source type 1 is handled, and only when grouping has already cached a list for
			// this identify. Every other case returns false without starting anything.
			if (sourceType == 1) {
				if (mCacheHelper != null) {
					ArrayList<Collection> cacheList = mCacheHelper.loadCache(identify, sourceType);
					if (cacheList != null && cacheList.size() > 0) {
						// Whether the system date changed is passed on, so the address task can
						// also rebuild date names.
						boolean reloadDateName =
                                DateTimeManager.isSystemDateChanged(getApplicationContext());
						if (extras == null)
							extras = new Bundle();
						// Cover lists are switched off and name retrieval is switched on for the
						// merge; a null extras is replaced so these keys can be set.
						extras.putBoolean(
                            "key_boolean_enable_coverlist", false);
						extras.putBoolean("key_boolean_request_collection_name", true);
						// Cached base units are merged to the requested level before names are
						// resolved for them.
						cacheList = TimelineCollectionRetriever.mergeBaseUnit(
								getApplicationContext(),
								cacheList,
								level,
								extras);
						boolean allowNetWorkAccess = false;
						if (extras != null)
							allowNetWorkAccess = extras.getBoolean(
                                "key_boolean_allow_network_access",
	                            false);
						// The client's level is mapped to the retriever's level for this source
						// type before it reaches the address task.
						int nLevel = CollectionUtils.mappingLevel(sourceType, level);
						// Task id 0 is used here because this request has no caller-supplied id.
						// Starting the task cancels any address task this identify already had.
						startAddressTask(identify,
								0,
								cacheList,
								nLevel,
								allowNetWorkAccess,
								reloadDateName,
								mAddressTaskCallback);

						// True means an address task was started, not that any names were updated
						// yet; results arrive through the display-name listener.
						bRet = true;
					} else {
						LOG.D("MMService", "[requestUpdateCollectionName]: can't get list from cache");
					}
				} else {
					LOG.I("MMService", "[requestUpdateCollectionName]: mCacheHelper is null...");
				}
			}
			return bRet;
		}

		@Override
		public String[] queryCollectionID(int sourceType, int level,
				long[] mediaIds, Bundle extras) throws RemoteException {
			return null;
		}

        @Override
        public boolean isServiceAlive() throws RemoteException {
            boolean bRet = false;
            try {
                // Any exception from the binder check is swallowed and reported as not alive.
                bRet = isBinderAlive();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return bRet;
        }

		@Override
		public Bundle getWhereParameters(Collection c, int mediaType,
				Bundle extras) throws RemoteException {
			Bundle bundle = null;
			// A null collection or an unknown source type gives null, which callers such as
			// exportCollectionToBundle store as is.
			if (c != null) {
				int sourceType = c.getSourceType();
				if (sourceType == 0) {
				    bundle = AlbumCollection.getWhereParams(
                            getApplicationContext(), c, mediaType, extras);
				} else if (sourceType == 1) {
					bundle = TimelineCollection.getWhereParams(
                        getApplicationContext(), c, mediaType, extras);
				} else if (sourceType == 4) {
					bundle = VirtualAlbumCollection.getWhereParams(
                        getApplicationContext(), c, mediaType, extras);
				} else if (sourceType == 3) {
					bundle = LocationCollectionRetriever.getWhereParams(
                        getApplicationContext(), c, mediaType, extras);
				} else if (sourceType == 5) {
					bundle = CloudTagCollection.getWhereParams(
					        getApplicationContext(), c, mediaType, extras);
				} else {
				    LOG.W("MMService", "[getWhereParameters] unknow source type");
				}
			}
			return bundle;
		}

		@Override
		public Bundle exportCollectionToBundle(Collection c, int mediaType,
				Bundle extra) throws RemoteException {
			// Flattens the collection into a Bundle under fixed keys; readers must use exactly the
			// key strings written here.
			Bundle bundleCollection = new Bundle();
            bundleCollection.putInt("bkey_collection_source_type", c.getSourceType());
            bundleCollection.putString("bkey_collection_type", c.getCollectionType());
            bundleCollection.putString("bkey_collection_id", c.getId());
            bundleCollection.putString("bkey_collection_name", c.getName());
            bundleCollection.putString(
                "bkey_collection_date_name", c.getDateName());
            bundleCollection.putString(
                "bkey_collection_name_locale", c.getNameLocale());
            bundleCollection.putLong("bkey_collection_time", c.getTime());
            bundleCollection.putFloat(
                "bkey_collection_latitude", c.getLatitude());
            bundleCollection.putFloat(
                "bkey_collection_longitude", c.getLongitude());
            bundleCollection.putInt("bkey_collection_level", c.getLevel());
            bundleCollection.putInt(
                "bkey_collection_total_count", c.getTotalCount());
            bundleCollection.putInt(
                "bkey_collection_supported_media_type", c.getMediaType());

            // Where parameters for the requested media type are nested as a sub-bundle, null for
            // an unknown source type.
            Bundle whereparams = getWhereParameters(
                c, mediaType, extra);
            bundleCollection.putBundle(
                "bkey_collection_where_params", whereparams);

            // The cover sub-bundle is added only when the collection has a cover image, so readers
            // must allow it to be absent.
            CoverImage coverImage = c.getCover();
            if (coverImage != null) {
                Bundle bundleCover = new Bundle();
                bundleCover.putString(
                    "bkey_cover_data_path", coverImage.getDataPath());
                bundleCover.putLong(
                    "bkye_cover_date_time", coverImage.getDateTime());
                bundleCover.putInt(
                    "bkey_cover_degree_rotate", coverImage.getDegreeRotated());
                bundleCover.putInt(
                    "bkey_cover_favorite", coverImage.getFavorite());
                bundleCover.putLong(
                    "bkye_cover_size", coverImage.getFileSize());
                bundleCover.putInt(
                    "bkey_cover_htc_type", coverImage.getHtcType());
                bundleCover.putLong(
                    "bkey_cover_media_id", coverImage.getId());
                bundleCover.putInt(
                    "bkey_cover_media_type", coverImage.getMediaType());
                bundleCover.putString(
                    "bkey_cover_mime_type", coverImage.getMimeType());
                bundleCollection.putBundle("bkye_collection_cover_bundle", bundleCover);
			}
			return bundleCollection;
		}

		@Override
		public void enableCache(String identify, boolean isEnable)
				throws RemoteException {
			LOG.D("MMService", "[enableCache]: identify = " + identify + ", isEnable = " + isEnable);
			// Enables or disables caching for one identify; grouping checks this through
			// isCacheEnable before storing lists.
			if (mCacheHelper != null)
				mCacheHelper.setCacheEnable(identify, isEnable);
			else
				LOG.W("MMService", "[enableCache]: identify = " + identify + ", mCacheHelper is null");
		}

		@Override
		public void renameCollection(Collection collection, String name,
				Bundle extras) throws RemoteException {
			// Only source type 4 is renamed, but the change broadcast is sent for every call
			// whatever the type.
			if (collection.getSourceType() == 4){
				VirtualAlbumUtils.renameCollection(getApplicationContext(),
                                                   collection, name, extras);
			}
			sendCollectionChangeBroadcast(getApplicationContext());
		}

		// Returns the state of this identify's group task, or 2000 when no task is registered, for
		// example after it completed and removed itself.
		@Override
		public synchronized int getGroupingStatus(String inentify)
				throws RemoteException {
			int nRet = 2000;
			GroupTask task = mGroupTaskMap != null ? mGroupTaskMap.get(inentify) : null;
		    if (task != null) {
		    	nRet = task.getGroupStatus();
		    	LOG.I("MMService", "[getGroupingStatus]: identify = " + inentify + ", state = " + nRet);
		    }else {
		    	LOG.W("MMService", "[getGroupingStatus]: identify = " + inentify + ", task is null");
		    }
			return nRet;
		}

		// Starts grouping for one client and returns the task id it used, which later state
		// callbacks carry.
		@Override
		public synchronized int startGrouping(String identify, int sourceType,
				int mediaType, int level, Bundle extras) throws RemoteException {

			// Cancels any group task already registered for this identify, so its late callbacks
			// cannot overwrite the new task's map entry.
			removeGroupTask(identify);

			// The caller may supply its own id, e.g. key_int_task_id = 7 gives task 7; when the
			// key is absent getInt returns -1 and a time-based id is generated.
			int nTaskId = extras != null ? extras.getInt("key_int_task_id", -1) : -1;
			LOG.I("MMService", "[startGrouping]: input task id = " + nTaskId);
			if (nTaskId == -1)
				nTaskId = genTaskId(null);

			LOG.I("MMService", "[startGrouping]: identify = " + identify +
					", sourceType = " + sourceType + ", mediaType = " + mediaType +
					", level" + level + ", taskId = " + nTaskId);

			GroupTask task = new GroupTask(getApplicationContext(),
					nTaskId,
					identify,
					sourceType,
					mediaType,
					level,
					extras,
					mGroupTaskCallback);
			// Registered before execution starts, so a completion callback arriving quickly can
			// find and remove it.
			mGroupTaskMap.put(identify, task);

			// Grouping runs on the shared AsyncTask thread pool, so several identifies can group
			// in parallel.
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return nTaskId;
		}

		@Override
		public synchronized void stopGrouping(String identify)
				throws RemoteException {
			LOG.I("MMService", "[stopGrouping]: identify = " + identify);
			removeGroupTask(identify);
		}

		// Drops every listener registered under this identify and stops its address task. Group,
		// expand and search tasks are not stopped here; stopGrouping, cancelExpand and
		// cancelSearch handle those.
		@Override
		public void clear(String identify) throws RemoteException {
			LOG.I("MMService", "[clear]: identify = " + identify);
			if (identify != null) {
				if (mDNUMap != null)
					mDNUMap.remove(identify);
				if (mGICMap != null)
					mGICMap.remove(identify);
				if (mERMap != null)
					mERMap.remove(identify);
				if (mSRMap != null)
				    mSRMap.remove(identify);
                if (mGPMap != null)
                    mGPMap.remove(identify);
                if (mSHRMap != null)
                    mSHRMap.remove(identify);
				removeAddressTask(identify);
				// Resets the date format the search code keeps statically, so it is built again on
				// the next search.
				SearchTask.clearSystemDateFormat();

				// If a group task marked folders dirty, a full folder update is started in the
				// media intent service and the flag is reset, so one clear triggers it once.
				if (mVfolderDirtybit) {
					LOG.I("MMService", "[clear]: vfolder is dirty, start group service");

					// start to group service
					LOG.D("MMService", "[clear]: start group service by full update");
					Intent intent = new Intent(MMService.this, IntentServiceMedia.class);
					intent.setAction("com.htc.providers.mediamanager.Intent.ACTION_UPDATE_VFOLDER");
					getApplicationContext().startService(intent);
					mVfolderDirtybit = false;
				}
				// Removes the cached lists for this identify after the update has been scheduled.
				if (mCacheHelper != null)
					mCacheHelper.clear(identify);

				// Upload BI information
				BIHelper.upload_mediaCountInfo(getApplicationContext());

				// Dropping the search cache makes the next getSearchCacheCollectionList rebuild
				// every list.
				mSearchCache = null;
			}
		}

		@Override
		public int genTaskId(Bundle extras) throws RemoteException {
			// The id is the current time in milliseconds truncated to int, so it can be negative
			// and two calls in the same millisecond return the same id.
			int id = (int) System.currentTimeMillis();
			LOG.I("MMService", "[genTaskId] id = " + id);
			return id;
		}

		@Override
		public void setDisplayNameUpdateListener(String identify,
                IonDisplayNameUpdateListener listener) throws RemoteException {
			LOG.I("MMService", "[setDisplayNameUpdateListener] identify = " +
					identify + ", listener = " + listener);
			// A null identify is ignored; a null listener unregisters the current one.
			if (mDNUMap != null) {
				if (identify != null) {
					if (listener != null)
						mDNUMap.put(identify, listener);
					else
						mDNUMap.remove(identify);
				}
			} else {
				LOG.W("MMService", "[setDisplayNameUpdateListener] mDNUMap = null");
			}
		}

		@Override
		public void setGroupInfoChangeListener(String identify,
                IonGroupInfoChangeListener listener) throws RemoteException {
			LOG.I("MMService", "[setGroupInfoChangeListener] identify = " +
					identify + ", listener = " + listener);
			if (mGICMap != null) {
				if (identify != null) {
					if (listener != null)
						mGICMap.put(identify, listener);
					else
						mGICMap.remove(identify);

				}
			} else {
				LOG.W("MMService", "[setGroupInfoChangeListener] mGICMap = null");
			}
		}

		// Loads one row by _id from the external files table and wraps it. Returns null when the
		// row is missing or loading throws.
		@Override
		public MediaObject getMediaObjectById(long mediaId, Bundle extras)
				throws RemoteException {
			LOG.I("MMService", "[getMediaObjectById] mediaId = " + mediaId);
			MediaObjectEx moe = null;
			MediaLoader loader = new MediaLoader(getApplicationContext());
            try {
            	loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                        "_id = ?",
						new String[]{Long.toString(mediaId)});
				moe = loader.next();
            } catch (Exception e) {
            	LOG.W("MMService", "[getMediaObjectById] exception: " + e.getMessage());
                e.printStackTrace();
            } finally {
                // The loader is closed on every path, including after an exception in
                // initLocalLoader or next.
                if (loader != null) loader.close();
            }

            MediaObject mo = null;
            if (moe != null) {
                mo = new MediaObject(moe);
            } else {
            	LOG.W("MMService", "[getMediaObjectById] can't get media object");
            }
			return mo;
		}

		@Override
        public void setExpandResultListener(String identify,
                IonExpandResultListener listener)
                throws RemoteException {
			LOG.I("MMService", "[setExpandResultListener] identify = " +
					identify + ", listener = " + listener);
			if (mERMap != null) {
				if (identify != null) {
					if (listener != null)
						mERMap.put(identify, listener);
					else
						mERMap.remove(identify);
				}
			} else {
				LOG.W("MMService", "[setExpandResultListener] mERMap = null");
			}
		}

		// Expands a collection into its media for one client and returns the task id; follows the
		// same replace, id choice and register-then-execute order as startGrouping.
		@Override
        public synchronized int expand(String identify,
                Collection collection,
                int mediaType,
                Bundle extras)
				throws RemoteException {
			removeExpandTask(identify);
			int nTaskId = extras != null ? extras.getInt("key_int_task_id", -1) : -1;
			LOG.I("MMService", "[expand]: input task id = " + nTaskId);
			if (nTaskId == -1)
				nTaskId = genTaskId(null);

			LOG.I("MMService", "[expand]: identify = " + identify +
					", mediaType = " + mediaType + ", taskId = " + nTaskId);

			ExpandTask task = new ExpandTask(getApplicationContext(),
					nTaskId,
					identify,
					collection,
					mediaType,
					extras,
					mExpandTaskCallback);
			// Registered before execution so the completion callback can find it; removal checks
			// the id, so an older task's completion leaves this one in place.
			mExpandTaskMap.put(identify, task);

			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			return nTaskId;
		}

		@Override
		public synchronized void cancelExpand(String identify, Bundle extras)
				throws RemoteException {
			LOG.I("MMService", "[cancelExpand]: identify = " + identify);
			removeExpandTask(identify);
		}


		@Override
		public boolean setHome(double latitude, double longitude)
				throws RemoteException {
			return false;
		}

		@Override
		public void resetHome() throws RemoteException {

		}

		@Override
		public double getHomeLatitude() throws RemoteException {
			return 0;
		}

		@Override
		public double getHomeLongitude() throws RemoteException {
			return 0;
		}

		@Override
		public String getAlbumHideSQLWhereString(Bundle extras)
				throws RemoteException {
			// Combines the user-hidden album filter with the default local hide filter.
			String hide1 = HidedAlbumHelper.getHidedAlbumFilter(
                getApplicationContext(), false);
			String hide2 = MPSQLDescriptions.getDefaultHideFilter_Local(
                getApplicationContext());
			// Joins the two filters with OR, so a row matched by either filter is selected by the
			// result.
			String filter = MPSQLDescriptions.OR(new String[]{hide1, hide2});
			return filter;
		}

		// Replaces any running search for this identify, then starts a new one with a supplied or
		// generated task id and returns that id.
		@Override
		public synchronized int search(String identify, String key, Bundle extra)
				throws RemoteException {
			removeSearchTask(identify);

			int nTaskId = extra != null ?
                extra.getInt("key_int_task_id", -1) : -1;
			LOG.I("MMService", "[search]: input task id = " + nTaskId);
			if (nTaskId == -1)
				nTaskId = genTaskId(null);

			LOG.I("MMService", "[search]: identify = " + identify + ", key = " + key +
					", taskId = " + nTaskId);
			doSearch(identify, key, extra, nTaskId);
			return nTaskId;
		}

		@Override
		public synchronized void cancelSearch(String identify, int key, Bundle extra)
				throws RemoteException {
			// Stops the identify's current search whatever its id; the int key argument is not
			// used.
			removeSearchTask(identify);
		}

		@Override
		public void setSearchResultListener(String identify,
                IonSearchResultListener listener) throws RemoteException {
		    LOG.I("MMService", "[setSearchResultListener] identify = " +
		            identify + ", listener = " + listener);
            if (mSRMap != null) {
                if (identify != null) {
                    if (listener != null)
                        mSRMap.put(identify, listener);
                    else
                        mSRMap.remove(identify);
                }
            } else {
                LOG.W("MMService", "[setSearchResultListener] mSRMap = null");
            }
		}

		@Override
		public int getSupportedServiceTypes() throws RemoteException {
			return 1;
		}

		@Override
		public List<ServiceObject> getServices(int serviceType, Bundle extras)
				throws RemoteException {
			return null;
		}

		@Override
		public void setServiceFiltered(int beShownServices,
                int beHidedServices, Bundle extras) throws RemoteException {

		}

		@Override
		public void setServiceStateListener(String identify,
                IonServiceStateListener listener) throws RemoteException {

		}

		@Override
		public boolean updateCollectionDateTime(Collection collection,
                int year, int month, int day, Bundle extras) throws RemoteException {
			LOG.D("MMService", "[updateCollectionDateTime]");
			return UserTimeHelper.updateUserTime(getApplicationContext(),
                    collection, year, month, day, extras);
		}

		@Override
		public boolean updateMediaObjectDateTime(final MediaObject[] moArray,
                final int year, final int month, final int day, final Bundle extras)
				throws RemoteException {
			LOG.D("MMService", "[updateMediaObjectDateTime]");
			return UserTimeHelper.updateUserTime(getApplicationContext(),
                    moArray, year, month, day, extras);
		}

	    @Override
		public int removeFromCollection(long[] media, Collection target,
				Bundle extra) throws RemoteException {
			// Returns -1 for source types other than 4 and 5; type 5 targets are addressed by
			// name, as in addToCollection.
			int nRet = -1;
			int sourceType = target.getSourceType();
			LOG.D("MMService", "[removeFromCollection] sourceType = "+sourceType);
			if (sourceType == 4) {
				nRet = VirtualAlbumUtils.removeFromCollection(getApplicationContext(),
                        media, target, extra);
			}else if (sourceType == 5) {
				nRet = CloudTagUtils.removeFromCollection_local(getApplicationContext(),
                        media,
						target.getName(),
						extra);
			} else {
				LOG.W("MMService", "[removeFromCollection] not support this sourceType = " + sourceType);
			}

			// send broadcast
			if (nRet > 0)
				sendCollectionChangeBroadcast(getApplicationContext());
			return nRet;
		}

		@Override
		public int addToCollection_Cloud(String[] docIdArray, Collection target,
				Bundle extra) throws RemoteException {
			return -1;
		}

		@Override
		public int removeFromCollection_Cloud(String[] docIdArray,
				Collection target, Bundle extra) throws RemoteException {
			return -1;
		}

		@Override
		public String[] getVirtualAlbumSortList() throws RemoteException {
			return AlbumUtils.ALBUM_SORT_ORDER_IN_TOP;
		}

		@Override
		public List<ServiceObject> getDupServices(MediaObject mediaObject,
                Bundle extras) throws RemoteException {
			return null;
		}

		@Override
		public void connectPhotoPlatform(String identify) throws RemoteException {

		}

		@Override
		public void disConnectPhotoPlatform(String identify)
				throws RemoteException {

		}

		@Override
		public boolean isPPServiceConnected() {
			return false;
		}

		@Override
		public List<CloudTagCollectionInfo> getMediaTags(MediaObject mo,
                Bundle extras) throws RemoteException {
		   // Returns null for a null media object instead of calling the retriever.
		   if (mo == null) return null;
           return CloudTagRetriever.getMediaTags(getApplicationContext(), mo, extras);
		}

		@Override
		public boolean updateTagByCollection(Collection c, String tagName,
				Bundle extras) throws RemoteException {
			// update a tag (collection) to a tag(string)
			boolean bRet = false;

			// Step.1 we need to get all list from a tag (collection)
			if (extras == null)
				extras = new Bundle();
			// Service type 31 is written into extras, creating them if null, before every media
			// item on the tag is expanded.
			extras.putInt("key_integer_service_type", 31);
			ArrayList<MediaObject> moLost = CloudTagRetriever.expand(
                    getApplicationContext(),
                    c,
					1023,
					extras,
					false);

			// Step.2 if we get all MediaObject on this tag, then we can update a tag to new tag(string)
			if (moLost != null && moLost.size() != 0) {
				// Retags only when the expand found media; an empty or null result leaves bRet
				// false and changes nothing.
				bRet = CloudTagUtils.updateTagByMediaObjects(getApplicationContext(),
						moLost.toArray(new MediaObject[moLost.size()]),
						c.getName(),
						tagName);
			}
			return bRet;
		}

		@Override
		public boolean updateTagByMediaObjects(MediaObject[] list,
                String srcName, String tagName, Bundle extras) throws RemoteException {
			return CloudTagUtils.updateTagByMediaObjects(
                    getApplicationContext(), list, srcName, tagName);
		}

		@Override
		public List<MediaObject> getMediaObjectsByDocIds(String[] docs)
				throws RemoteException {
			return null;
		}

		@Override
        public void grantPermissions(String[] permissions)
                throws RemoteException {
		    LOG.D("MMService", "[grantPermissions]");
            // Without extras no show-setting-dialog flag is put on the intent; grantPermissionsEx
            // forwards the caller's choice.
            StartPermissionGrantActivity(permissions, null);
        }

		@Override
        public void setGrantPermissionListener(String identify,
                IonGrantPermissionListener listener) throws RemoteException {
		    LOG.I("MMService", "[setGrantPermissionListener] identify = " +
		            identify + ", listener = " + listener);
            if (mGPMap != null) {
                if (identify != null) {
                    if (listener != null)
                        mGPMap.put(identify, listener);
                    else
                        mGPMap.remove(identify);
                }
            } else {
                LOG.W("MMService", "[setGrantPermissionListener] mGPMap = null");
            }
        }

		@Override
        public void shouldShowRequestPermissionRationale()
                throws RemoteException {
            LOG.D("MMService", "[shouldShowRequestPermissionRationale]");
            StartQueryShouldShowRationaleActivity();
        }

		@Override
        public void setShouldShowRationaleListener(String identify,
                IonShouldShowRationaleListener listener) throws RemoteException {
            LOG.I("MMService", "[setShouldShowRationaleListener] identify = " +
                    identify + ", listener = " + listener);
            if (mSHRMap != null) {
                if (identify != null) {
                    if (listener != null)
                        mSHRMap.put(identify, listener);
                    else
                        mSHRMap.remove(identify);
                }
            } else {
                LOG.W("MMService", "[setShouldShowRationaleListener] mSHRMap = null");
            }
        }

		@Override
		public void grantPermissionsEx(final String[] permissions, Bundle extras)
		        throws RemoteException {
            LOG.D("MMService", "[grantPermissionsEx]");
            StartPermissionGrantActivity(permissions, extras);
        }
	};

	/**
	 * Bridges group tasks to this service's state: the dirty-folder flag, the per-identify cache
	 * and listeners, task removal, and starting address tasks.
	 */
	private GroupTask.IGroupTaskCallback mGroupTaskCallback = new GroupTask.IGroupTaskCallback() {

		@Override
		public void onVfolderDirtyChange(boolean ret) {
			// Set by a group task; clear() reads it to decide whether a full folder update must be
			// started.
			mVfolderDirtybit = ret;
		}

		@Override
		public boolean isVfolderDirty() {
			return mVfolderDirtybit;
		}

		@Override
		public void onGroupStateChange(String identify, int taskId, int groupState,
				int nLevel) {
			callbackGroupState(identify, taskId, groupState, nLevel);
		}

		@Override
		public boolean isCacheEnable(String identify) {
			// Reports caching as off when there is no cache helper, so the group task skips
			// onCacheUpdate.
			return mCacheHelper != null ? mCacheHelper.isCacheEnable(identify) : false;
		}

		@Override
		public void onCacheUpdate(String identify, int sourceType,
				ArrayList<Collection> cacheList) {
			if (mCacheHelper != null)
				mCacheHelper.setCache(identify, cacheList, sourceType);
		}

		@Override
		public ArrayList<Collection> loadCache(String identify, int sourceType) {
			return mCacheHelper != null ? mCacheHelper.loadCache(identify, sourceType) : null;
		}

		@Override
		public void onGroupComplete(String identify, int taskId) {
			// Removes the task only if its id still matches the registered one. If task 41
			// completes after task 42 replaced it, 42 stays registered.
			removeGroupTask(identify, taskId);
		}

		@Override
		public IonGroupInfoChangeListener getGroupInfoChangeListener(
				String identify) {
			return (mGICMap != null && identify != null) ? mGICMap.get(identify) : null;
		}

		@Override
		public void onStartAddressTask(String identify, int taskId, int level,
				boolean allowNetWorkAccess,
				ArrayList<Collection> addressRetrieveList) {
			// Addresses found during grouping are resolved without reloading date names; the
			// service's address callback supplies the display-name listener.
			startAddressTask(identify,
					taskId,
					addressRetrieveList,
					level,
					allowNetWorkAccess,
					false,
					mAddressTaskCallback);
		}

	};

	/**
	 * Lets address tasks find the client's display-name listener at report time, so a listener set
	 * or cleared after the task started is honoured.
	 */
	private AddressTask.IAddressTaskCallback mAddressTaskCallback =
            new AddressTask.IAddressTaskCallback() {

		@Override
		public IonDisplayNameUpdateListener getDisplayNameUpdateListener(
				String identify) {
			return (mDNUMap != null && identify != null) ? mDNUMap.get(identify) : null;
		}
	};

	/**
	 * Forwards expand states to the client's listener and removes the task on completion, guarded
	 * by task id.
	 */
	private ExpandTask.IExpandCollectionCallback mExpandTaskCallback =
	        new ExpandTask.IExpandCollectionCallback() {

		@Override
		public void onExpandComplete(String identify, int taskId) {
			removeExpandTask(identify, taskId);
		}

		@Override
		public void onExpandStateChange(String identify, int taskId, int state,
				Bundle bundle) {
			callbackExpandState(identify, taskId, state, bundle);
		}

		@Override
		public IonExpandResultListener getExpandResultListener(String identify) {
			return (mERMap != null && identify != null) ? mERMap.get(identify) : null;
		}

	};

	/**
	 * Forwards search results and states to the client's listener with the search key in a bundle
	 * under key_search_string; a missing listener drops the report.
	 */
	private SearchTask.ISearchTaskCallback mSearchTaskCallback =
	        new SearchTask.ISearchTaskCallback() {

		@Override
		public void onGetSearchResult(String identify, int taskId, int mode, String key, ArrayList<Collection> result) {
			// The map is read again for the call; a RemoteException from a dead client is only
			// logged.
			if (mSRMap != null && mSRMap.get(identify) != null) {
    			try {
    				Bundle bundle = new Bundle();
                    bundle.putString("key_search_string", key);
    				mSRMap.get(identify).onSearchResult(taskId, result, mode, bundle);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
    		}
		}

		@Override
		public void onSearchTaskStateChange(String identify, int taskId, int taskState, String key) {

		    if (mSRMap != null && mSRMap.get(identify) != null) {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putString("key_search_string", key);
                    mSRMap.get(identify).onSearchStatusChanged(
                            taskId, taskState, bundle);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public void onSearchTaskComplete(String identify, int taskId) {
            // Removal is guarded by task id, so a superseded search finishing late leaves the
            // newer search registered.
            removeSearchTask(identify, taskId);
        }

	};

	/**
	 * Built lazily by getSearchCacheCollectionList and shared by every identify until clear() sets
	 * it to null.
	 */
	private SearchCache mSearchCache = null;

	/**
	 * Passed to the permission activities so they can report results back to this service.
	 */
	private MessageReceiver mMessageReceiver = new MessageReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Every bind returns the same stub, so all clients share the maps and caches above.
		return mBinder;
	}

	/**
	 * Id -1 means remove whatever task is registered for the identify.
	 */
	protected synchronized void removeGroupTask(String identify) {
		removeGroupTask(identify, -1);
	}

	/**
	 * Removes and cancels this identify's group task. With a specific id, nothing happens unless
	 * it matches the saved task's id.
	 */
	protected synchronized void removeGroupTask(String identify, int specificTaskId) {
		GroupTask rm = mGroupTaskMap.get(identify);
	    if (rm != null) {

	    	int savedTaskId = rm.getTaskId();
	    	LOG.I("MMService", "[removeGroupTask]: identiffy = " + identify +
	    			", savedTaskId = " + savedTaskId +
	    			", specificTaskId = " + specificTaskId );
	    	// For example, saved id 42 with specificTaskId -1 or 42 removes the task, while 41
	    	// leaves it registered.
	    	if (specificTaskId == -1 ||
	    			specificTaskId == savedTaskId) {
		    	mGroupTaskMap.remove(identify);
		    	// A finished task is only unregistered; cancel(true) is used only for tasks still
		    	// pending or running, and may interrupt the running thread.
		    	if (rm.getStatus() != Status.FINISHED)
		    		rm.cancel(true);
		        LOG.V("MMService", "[removeGroupTask]:\n "
                        + "----------------stack trace["
	    				+ savedTaskId + "]--------------" + "\n"
						+ LOG.getLineInfo() + "\n"
						+ "----------------End----------------------");
	    	}
   	    }
	}

	protected synchronized void removeExpandTask(String identify) {
		removeExpandTask(identify, -1);
	}

	/**
	 * Same id-guarded removal and cancellation as removeGroupTask, applied to the expand map.
	 */
	protected synchronized void removeExpandTask(String identify, int specificTaskId) {
		ExpandTask rm = mExpandTaskMap.get(identify);
	    if (rm != null) {
	    	int savedTaskId = rm.getTaskId();
	    	LOG.I("MMService", "[removeExpandTask]: identiffy = " + identify +
	    			", savedTaskId = " + savedTaskId +
	    			", specificTaskId = " + specificTaskId );
	    	if (specificTaskId == -1 ||
	    			specificTaskId == savedTaskId) {
	    		mExpandTaskMap.remove(identify);
	    		if (rm.getStatus() != Status.FINISHED)
	    			rm.cancel(true);
		        LOG.V("MMService", "[removeExpandTask]:\n "
                        + "----------------stack trace["
	    				+ savedTaskId + "]--------------" + "\n"
						+ LOG.getLineInfo() + "\n"
						+ "----------------End----------------------");
	    	}
	    }
	}

	/**
	 * Replaces this identify's address task with a new one on the address task executor. The
	 * callback may be null, as the search cache passes.
	 */
	private synchronized void startAddressTask(String identify, int taskId,
			ArrayList<Collection> collectionList, int level, boolean allowNetwork,
			boolean reloadDateTime,
			AddressTask.IAddressTaskCallback listener) {
		removeAddressTask(identify);

		AddressTask task = new AddressTask(getApplicationContext(),
				identify,
				taskId,
				collectionList,
				level,
				allowNetwork,
				reloadDateTime,
				listener);
		mAddressTaskMap.put(identify, task);
		// Address tasks use their own executor rather than the AsyncTask pool used by grouping and
		// expanding.
		task.executeOnExecutor(AddressTask.ADDRESS_TASK_EXCUTOR);
	}

	/**
	 * Unlike the group and expand helpers there is no task-id guard: whatever task is registered
	 * for the identify is removed.
	 */
	private synchronized void removeAddressTask(String identify) {
		AddressTask rm = mAddressTaskMap != null ? mAddressTaskMap.get(identify) : null;
		if (rm != null) {
			int taskId = rm.getTaskId();
			LOG.I("MMService", "[removeAddressTask]: remove task identiffy = " + identify
					+ ", taskid = " + taskId);
			mAddressTaskMap.remove(identify);
			if (rm.getStatus() != Status.FINISHED)
				rm.cancel(true);
		}
	}

	/**
	 * Builds a search task that receives this service itself, applies an optional partial-update
	 * size, registers it, and queues it on the two-thread search pool.
	 */
	private synchronized void doSearch(String identify, String key, Bundle extra, int taskId) {
        SearchTask task = new SearchTask(getApplicationContext(),
        		taskId,
        		identify,
        		this,
        		key,
        		extra);

        if (extra != null) {
			// getInt returns 0 for a missing key, so only a positive size, e.g. 20, changes the
			// task's update period.
			int updatePeriod = extra.getInt("key_search_partial_update_size");
			if (updatePeriod > 0) {
				task.setUpdatePeriod(updatePeriod);
			}
		}

        task.setSearchTaskCallback(mSearchTaskCallback);

        // Registered before execution so the task-id guard in removeSearchTask can find it on
        // completion.
        mSearchTaskMap.put(identify, task);
        task.executeOnExecutor(SEARCH_TASK_EXCUTOR);
    }

    private synchronized void removeSearchTask(String identify) {
        removeSearchTask(identify, -1);
    }

    /**
     * Same id guard as removeGroupTask, but an unfinished search is stopped through stopTask
     * instead of AsyncTask cancel.
     */
    private synchronized void removeSearchTask(String identify, int specificTaskId) {
        SearchTask bRemovedTask = mSearchTaskMap != null ? mSearchTaskMap.get(identify) : null;
        if (bRemovedTask != null) {
            int savedTaskId = bRemovedTask.getTaskId();

            LOG.I("MMService", "[removeSearchTask]: identiffy = " + identify +
                    ", savedTaskId = " + savedTaskId +
                    ", specificTaskId = " + specificTaskId );
            if (specificTaskId == -1 ||
                    specificTaskId == savedTaskId) {
                mSearchTaskMap.remove(identify);
                if (bRemovedTask.getStatus() != Status.FINISHED)
                    bRemovedTask.stopTask();
                LOG.V("MMService", "[removeSearchTask]:\n "
                        + "----------------stack trace["
	    				+ savedTaskId + "]--------------" + "\n"
						+ LOG.getLineInfo() + "\n"
						+ "----------------End----------------------");
            }
        }
    }

	/**
	 * Reports a group state to the identify's listener with a null bundle; a missing listener or a
	 * RemoteException is only logged.
	 */
	private void callbackGroupState(String identify, int taskId, int groupState, int level) {
		LOG.I("MMService", "[callbackGroupState]: callback to app, taskId = " + taskId +
				", identify = " + identify + ", groupState = " + groupState + ", level = " + level);
		try {
			if (mGICMap != null) {
				IonGroupInfoChangeListener listener = mGICMap.get(identify);
				if (listener != null) {
					listener.onGroupStatusChanged(taskId, groupState, level, null);
				} else {
					LOG.W("MMService", "[callbackGroupState] listener is null");
				}
			} else {
				LOG.W("MMService", "[callbackGroupState] mGICMap is null");
			}
		} catch (RemoteException e) {
			LOG.W("MMService", "[callbackGroupState] exception = " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Static so code outside the stub can announce collection changes. Failures are logged rather
	 * than thrown, so a broadcast error never fails the caller's operation.
	 */
	public static void sendCollectionChangeBroadcast(Context context) {
		try {
            Intent intent =
                new Intent("com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED");
		    // Only receivers that hold this permission get the broadcast.
		    context.sendBroadcast(intent,
		        "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
            LOG.D("MMService", "[sendCollectionChangeBroadcast] finished");
		} catch (Exception e) {
            LOG.W("MMService", "[sendCollectionChangeBroadcast], Exception = "
                + e.getMessage());
            e.printStackTrace();
		}
	}


	/**
	 * Forwards the expand state and its bundle to the identify's listener; failures are logged,
	 * not thrown to the task.
	 */
	private void callbackExpandState(String identify,
            int taskId,
            int state,
            Bundle bundle) {
		LOG.I("MMService", "[callbackExpandState]:taskId = " + taskId +
				", identify = " + identify + ", state = " + state);
		try {
			if (mERMap != null) {
				IonExpandResultListener listener = mERMap.get(identify);
				if (listener != null)
					listener.onExpandStatusChanged(taskId, state, bundle);
				else
					LOG.W("MMService", "[onExpandStateChange] can't get listener from map");
			} else {
				LOG.W("MMService", "[onExpandStateChange] mERMap is null");
			}
		} catch (RemoteException e) {
			LOG.W("MMService", "[onExpandStateChange] exception = " + e.getMessage());
			e.printStackTrace();
		}
	}

	/**
	 * Skips null lists, so a category whose retriever returned null, or location when it is not
	 * loaded, adds nothing.
	 */
	private void addToFinalList(ArrayList<Collection> finalList,
			ArrayList<Collection> targetList) {
		if (finalList != null && targetList != null)
			finalList.addAll(targetList);
	}

	/**
	 * Returns every collection category as one flat list for searching. The lists are built on
	 * first use after a clear and reused by later calls.
	 */
	public ArrayList<Collection> getSearchCacheCollectionList(String identify,
			boolean startAddressTask) {
		if (mSearchCache == null || !mSearchCache.mInited) {
            // The storage cache is generated before all retrievers run and released after, so it
            // covers the whole build.
            DeviceStorageManagerEx.generateCache(getApplicationContext());
			mSearchCache = new SearchCache();
			// One shared bundle drives every retriever: names requested, no cover lists, filter 0
			// and service type 31.
			Bundle bundle = new Bundle();
            bundle.putBoolean(
                    "key_boolean_request_collection_name", true);
            bundle.putBoolean(
                    "key_boolean_enable_coverlist", false);
            bundle.putInt("filter", 0);
			bundle.putInt(
			        "key_integer_service_type",
					31);

            mSearchCache.mAlbum = AlbumRetriever.getCollectionList(
                    getApplicationContext(),
                    1023,
                    bundle,
                    null,
                    null);

            mSearchCache.mVirtualAlbum = VirtualAlbumRetriever.getCollectionList(
                    getApplicationContext(),
                    1023,
                    bundle,
                    null);

            // Timeline
            ArrayList<Collection> timelineBase =
                    TimelineCollectionRetriever.getTimelineBaseUnit(
                            getApplicationContext(),
                            1023,
                            bundle,
                            null,
                            null);
            // Moments, months and years are all merged from the same timeline base units, at
            // levels 0, 2 and 3.
            mSearchCache.mMoment =
                    TimelineCollectionRetriever.mergeBaseUnit(
                            getApplicationContext(),
                            timelineBase,
                            0,
                            bundle);

            // Only moments with a valid latitude and longitude are considered for address lookup.
            if (startAddressTask && mSearchCache.mMoment != null) {
                ArrayList<Collection> addressRetrieveList = new ArrayList<Collection>();
                for (Collection c : mSearchCache.mMoment) {
                    if (c == null) continue;
                    // A null name queues the moment for lookup; the name "NO_ADDRESS" is cleared
                    // to null without queueing, and other names are kept.
                    if (GeoInfoHelper.isValidateLatLng(c.getLatitude(), c.getLongitude())) {
                        String name =c.getName();
                        if (name == null)
                            addressRetrieveList.add(c);
                        else if (name.equals("NO_ADDRESS"))
                            c.setName(null);
                    }
                }
                // Started with a null callback, so no display-name listener is notified for these
                // lookups.
                if (addressRetrieveList.size() > 0)
                    startAddressTask(identify,
                            0,
                            addressRetrieveList,
                            0,
                            true,
                            false,
                            null);
            }

            mSearchCache.mMonth =
                    TimelineCollectionRetriever.mergeBaseUnit(
                            getApplicationContext(),
                            timelineBase,
                            2,
                            bundle);
            mSearchCache.mYear =
                    TimelineCollectionRetriever.mergeBaseUnit(
                            getApplicationContext(),
                            timelineBase,
                            3,
                            bundle);

            // When the feature check returns true, mLocation stays null and addToFinalList skips
            // it.
            if (!com.htc.mediamanager.retriever.Constants.isSupportChinaSenseFeature()) {
                mSearchCache.mLocation =
                    LocationCollectionRetriever.getCollectionList(
                            getApplicationContext(),
                            1023,
                            bundle);
            }
            mSearchCache.mCloudTag =
                    CloudTagRetriever.getCollectionList(
                            getApplicationContext(),
                            1023,
                            bundle,
                            null,
                            null);


			// Marked only after every list is built, so a build that throws leaves the cache
			// uninitialised and the next call rebuilds it.
			mSearchCache.mInited = true;

            DeviceStorageManagerEx.releaseCache();

		}

		// A fresh list is returned each time, ordered album, virtual album, moment, month, year,
		// location, cloud tag; the cached lists themselves are shared.
		ArrayList<Collection> finalList = new ArrayList<Collection>();
		addToFinalList(finalList, mSearchCache.mAlbum);
		addToFinalList(finalList, mSearchCache.mVirtualAlbum);
		addToFinalList(finalList, mSearchCache.mMoment);
		addToFinalList(finalList, mSearchCache.mMonth);
		addToFinalList(finalList, mSearchCache.mYear);
		addToFinalList(finalList, mSearchCache.mLocation);
		addToFinalList(finalList, mSearchCache.mCloudTag);

		return finalList;
	}

	/**
	 * Launches the grant activity with the receiver and the requested permissions; results come
	 * back through MessageReceiver with code 1000.
	 */
	private void StartPermissionGrantActivity(String[] permissions, Bundle extras) {
        Intent intent = new Intent(getApplicationContext(), GrantPermissionActivity.class);
        intent.putExtra(
            "PERMISSION_KEY_RECEIVER", mMessageReceiver);
        intent.putExtra(
            "PERMISSION_KEY_PERMISSIONS", permissions);

        // When extras are given but the key is absent, the dialog flag defaults to true.
        if (extras != null) {
            intent.putExtra(
                "PARAM_PERMISSION_SHOW_SETTING_DIALOG",
                extras.getBoolean(
                    "PARAM_PERMISSION_SHOW_SETTING_DIALOG",
                    true));
        }
        // NEW_TASK is required because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Results come back to MessageReceiver with code 1001.
     */
    private void StartQueryShouldShowRationaleActivity() {
        Intent intent = new Intent(getApplicationContext(), QueryShouldShowRationaleActivity.class);
        intent.putExtra(
            "PERMISSION_KEY_RECEIVER", mMessageReceiver);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Turns activity results into listener callbacks: code 1000 carries permission grants, 1001
     * the rationale flag, and any other code is ignored.
     */
    class MessageReceiver extends ResultReceiver {
        public MessageReceiver() {
            // With no Handler, results run on whichever thread delivers them, not on a looper.
            super(null);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // If reading the arrays throws, e.g. a null bundle or a wrong type, listeners still
            // get a callback, with nulls.
            if (resultCode == 1000) {
                try {
                    String[] permission = (String[])resultData.getSerializable("PERMISSION_KEY_RESULT_PERMISSION");
                    int[] result = (int[])resultData.getSerializable("PERMISSION_KEY_RESULT_CODE");
                    callbackGrantPermissionState(permission, result);
                } catch(Exception e) {
                    callbackGrantPermissionState(null, null);
                    e.printStackTrace();
                }
            } else if (resultCode == 1001) {
                // The rationale flag defaults to false when absent, and any exception also reports
                // false.
                try {
                    boolean result = resultData.getBoolean("PERMISSION_KEY_RESULT_SHOULD_SHOW_RATIONALE", false);
                    callbackShouldShowRequestPermissionRationale(result);
                } catch(Exception e) {
                    callbackShouldShowRequestPermissionRationale(false);
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Sends one permission result to every registered grant listener, then clears the map, so each
     * registration receives only one result.
     */
    private void callbackGrantPermissionState(String[] permission, int[] result) {
        try {
            if (mGPMap != null) {
                LOG.W("MMService", "[callbackShouldShowRequestPermissionRationale] mGPMap.size()" + mGPMap.size());
                Set<String> listenerIds = mGPMap.keySet();
                for(String listenerId : listenerIds) {
                    IonGrantPermissionListener listener = mGPMap.get(listenerId);
                    if (listener != null) {
                        try {
                            listener.onGrantPermissionResult(permission, result);
                        } catch (RemoteException e) {
                            LOG.W("MMService", "[callbackGrantPermissionState] exception = " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        LOG.W("MMService", "[callbackGrantPermissionState] can't get listener from map");
                    }
                }
                // Cleared after the loop so listeners that threw are also dropped, and the next
                // request needs new registrations.
                mGPMap.clear();
            } else {
                LOG.W("MMService", "[callbackGrantPermissionState] mGPMap is null");
            }
        } catch (Exception e) {
            LOG.W("MMService", "[callbackGrantPermissionState] exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Same one-shot fan-out as callbackGrantPermissionState, for the rationale listeners.
     */
    private void callbackShouldShowRequestPermissionRationale(boolean result) {
        try {
            if (mSHRMap != null) {
                LOG.W("MMService", "[callbackShouldShowRequestPermissionRationale] mSHRMap.size()" + mSHRMap.size());
                Set<String> listenerIds = mSHRMap.keySet();
                for(String listenerId : listenerIds) {
                    IonShouldShowRationaleListener listener = mSHRMap.get(listenerId);
                    if (listener != null) {
                        try {
                            listener.onShouldShowRationaleResult(result);
                        } catch (RemoteException e) {
                            LOG.W("MMService", "[callbackShouldShowRequestPermissionRationale] exception = " + e.getMessage());
                            e.printStackTrace();
                        }
                    } else {
                        LOG.W("MMService", "[callbackShouldShowRequestPermissionRationale] can't get listener from map");
                    }
                }
                mSHRMap.clear();
            } else {
                LOG.W("MMService", "[callbackShouldShowRequestPermissionRationale] mSHRMap is null");
            }
        } catch (Exception e) {
            LOG.W("MMService", "[callbackShouldShowRequestPermissionRationale] exception = " + e.getMessage());
            e.printStackTrace();
        }
    }

	/**
	 * Lists held by the search cache, one per collection category; getSearchCacheCollectionList
	 * fills them together and copies them into its result.
	 */
	private class SearchCache {
		// only one copy, if you need, please copy it yourself
		private boolean mInited = false;
		private ArrayList<Collection> mAlbum = null;
		private ArrayList<Collection> mMoment = null;
		private ArrayList<Collection> mMonth = null;
		private ArrayList<Collection> mYear = null;
		private ArrayList<Collection> mVirtualAlbum = null;
		private ArrayList<Collection> mLocation = null;
		private ArrayList<Collection> mCloudTag = null;
	}

}
