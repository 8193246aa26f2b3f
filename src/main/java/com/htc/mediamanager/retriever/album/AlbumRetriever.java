package com.htc.mediamanager.retriever.album;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.CollectionUtils;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.IOnCollectionPartialUpdateListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.retriever.utils.IDGenerator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

public class AlbumRetriever{
	
	public static Collection getCollection(Context context, String collectionType, String collectionId, Bundle extraInfo){
		try{
			// The storage cache is released in the finally block, so every return path frees it,
			// including the two virtual collections returned without a query.
			DeviceStorageManagerEx.generateCache(context);
			
			// These two virtual collections are built directly, without loading or a visibility
			// check.
			if(collectionType != null && collectionType.equals("collection_all_media")){
				return new AlbumCollection("collection_all_media", "collection_all_media", null);
			}else if(collectionType != null && collectionType.equals("collection_album_download_and_screenshots")){
				String name = context.getString(R.string.mediamanager_download_and_screenshots);
				return new AlbumCollection("collection_album_download_and_screenshots", "collection_album_download_and_screenshots", name);
			}
			
			boolean bQuickPath = false;
			if(extraInfo != null){
				bQuickPath = extraInfo.getBoolean("quick_get_collection", false);
			}
			
			if(bQuickPath){
				return getCollection_quick(context, collectionType, collectionId, extraInfo);
			}else{
				return getCollection_default(context, collectionType, collectionId, extraInfo);
			}
		}finally{
			DeviceStorageManagerEx.releaseCache();
		}
	}
	
	/**
	 * quick-path, for {@link #getCollection(Context, String, String, Bundle)}
	 */
	private static Collection getCollection_quick(Context context, String collectionType, String collectionId, Bundle extraInfo){
		// The type is passed as the display name placeholder; it is replaced below by the bucket
		// name or the localized special-album name.
		Collection retC = doCreateCollection(collectionType, collectionId, collectionType);
		if(retC != null){
			String name = null;
			if(collectionType.equals("collection_regular_bucket")){
				// The external root bucket has no useful display name, so it gets the localized
				// "other" label instead of a query.
				if(collectionId.equals(IDGenerator.getExternalRootBucketId())){
					name = context.getResources().getString(R.string.mediamanager_other);
				}else{
					// get bucket name from cursor. We should have one and only one item in cursor.
					ContentResolver resolver = context.getContentResolver();
					Cursor cursor = resolver.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, 
													new String[]{"bucket_display_name"}, 
													"(bucket_id = ?)", 
													new String[]{collectionId}, null);
					if(cursor != null){
						if(cursor.moveToNext()){
							name = cursor.getString(0);
						}
						cursor.close();
					}
				}
				// If the bucket query finds no row, the placeholder name (the collection type) is
				// kept.
				if(name != null){
					retC.setName(name);
				}
			}else{
				setAlbumName(context, retC);
			}
		}
		
		//Collection found. It's OK to return.
		return retC;
	}
	
	/**
	 * default, for {@link #getCollection(Context, String, String, Bundle)}
	 */
	private static Collection getCollection_default(Context context, String collectionType, String collectionId, Bundle extraInfo) {
		MCPAlbumHelper mcphHelper = new MCPAlbumHelper(context);
		
		//Hidden album: do not return it.
		if(mcphHelper != null && !mcphHelper.getAlbumVisibility(collectionId, true)){
			return null;
		}
		
		//Prepare collection that should loaded
		Collection retC = doCreateCollection(collectionType, collectionId, collectionType);
		if(retC == null){
			return null;
		}
		
		//Get collection
		MediaLoader loader = new MediaLoader(context);
		//filtered by collectionType & source
		int source = 1023;
		// The where clause is built for just this collection. The whole result is still grouped by
		// doLoadDataFromCursor, and the entry whose key equals collectionId is picked afterwards.
		Bundle whereParams = AlbumCollection.getWhereParams(context, collectionType, collectionId, source, extraInfo);
		String where = whereParams.getString("key_files_where");
		String[] whereArgu = whereParams.getStringArray("key_files_args");
		// With no where clause the loader is never initialised, and no collection is expected to
		// be found.
		if(where != null){
			loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, whereArgu);
		}
		
		//Load files from cursor
		HashMap<String, AlbumCollection> tempList = new HashMap<String, AlbumCollection>();
		try {
			// This call passes filter 0 and no cancel or partial listeners; the visibility is
			// applied separately below.
			doLoadDataFromCursor(context, tempList, loader, extraInfo, mcphHelper, 0, null, null);
		} catch (Exception e) {
			LOG.E("AlbumRetriever", "exception in getCollection()");
			e.printStackTrace();
		}finally{
			if(loader != null){
				loader.close();
			}
		}
		
		//Pick proper collection from map
		if(tempList != null){
			// For special collections the id must equal the type string, because that is the key
			// they are stored under.
			retC = tempList.get(collectionId);//It should be an AlbumCollection, covered by doLoadDataFromCursor()
		}else{
			retC = null;//Should not happen
		}
		
		//Set the localized name of special albums
		if(retC != null){
			setAlbumName(context, retC);
		}
		
		//set visibility
		if(retC != null){
			// The per-type default visibility is used when no user setting exists for this album.
			boolean defaultShow = mcphHelper != null ? mcphHelper.getAlbumVisibility(retC.getId(), AlbumCollection.getDefaultVisibility(retC.getCollectionType())) : true;
			retC.setVisibility(defaultShow);
		}
		
		//Collection found. It's OK to return.
		return retC;
	}
	
	/**
	 * set the localized name of special albums
	 * @param context application context
	 * @param c collection to rename
	 */
	private static void setAlbumName(Context context, Collection c){
		if(c != null){
			String name = null;
			if("collection_all_downloads".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_all_downloads);
			}else if("collection_all_photos".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_all_photo);
			}else if("collection_all_videos".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_all_video);
			}else if("collection_camera_shots".equals(c.getCollectionType())){
                name = context.getResources().getString(R.string.mediamanager_camera_shots);
            }else if("collection_highlight".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_highlights);
			}else if("collection_album_screenshot".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_screen_shot);
			}else if("collection_album_music".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_music);
			}else if("collection_regular_bucket".equals(c.getCollectionType()) && IDGenerator.getExternalRootBucketId().equals(c.getId())){
				name = context.getResources().getString(R.string.mediamanager_other);
			}else if("collection_online_googledrive".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_googledriver);
			}else if("collection_online_facebook".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_facebook);
			}else if("collection_online_flickr".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_flickr);
			}else if("collection_online_dropbox".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_dropbox);
			}else if("collection_album_selfie".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_selfie);
			}else if("collection_album_white_board".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_white_board);
			}else if("COLLECTION_ALBUM_MAGIC_THUMBS".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_magicthumb_gallery);
			}else if("COLLECTION_ALBUM_RAW_PHOTOS".equals(c.getCollectionType())){
				name = context.getResources().getString(R.string.mediamanager_raw_photos);
			}
			
			if(name != null){
				c.setName(name);
			}
		}
	}
	
	/**
	 * check if need to cancel the loading process
	 * @param cancelListener listener (nullable) for cancel the loading
	 * @return true if the loading should be canceled
	 */
	private static boolean checkCancel(ICheckCancelListener cancelListener){
		boolean PARAM_CHECK_CANCEL_RET = false;
		if(cancelListener != null){
			PARAM_CHECK_CANCEL_RET = cancelListener.checkCancel();
		}
		if(PARAM_CHECK_CANCEL_RET){
			LOG.W("AlbumRetriever", "[checkCancel] cancel loading!!!");
		}
		return PARAM_CHECK_CANCEL_RET;
	}
	
	/**
	 * @param context	application content
	 * @param datasource	datasource type
	 * @param extraInfo	extra bundle, containing arguments. <i>null</i> allowed.
	 * @param cancelListener listener (nullable) for cancel the loading
	 * @param partialLoadListener listener (nullable) for partial update
	 * @return	null if the loading is canceled
	 */
	public static ArrayList<Collection> getCollectionList(Context context, int datasource, Bundle extraInfo, ICheckCancelListener cancelListener, IOnCollectionPartialUpdateListener partialLoadListener) {

		ArrayList<Collection> collectionList = getCollectionListInternal(context, datasource, extraInfo, cancelListener, partialLoadListener);
		
		return collectionList;
	}
	
	/**
	 * Implementation for {@link AlbumRetriever#getCollectionList(Context, int, Bundle, ICheckCancelListener, IOnCollectionPartialUpdateListener)}.
	 * @param context		context
	 * @param datasource	datasource type
	 * @param extraInfo		extra bundle, containing arguments. <i>null</i> allowed.
	 * @param cancelListener	listener for cancel loading
	 * @param partialLoadListener listener for partial update
	 * @return	null if the loading is canceled
	 */
	private static ArrayList<Collection> getCollectionListInternal(Context context, int datasource, Bundle extraInfo, 
																   ICheckCancelListener cancelListener, IOnCollectionPartialUpdateListener partialLoadListener){
		HashMap<String, AlbumCollection> tempList = new HashMap<String, AlbumCollection>();

		//1. LOAD
		MCPAlbumHelper mcpHelper = new MCPAlbumHelper(context);
		// 0 keeps shown albums only, 1 keeps hidden albums only, and 2 keeps all. The same value
		// also shapes the SQL filter used while loading.
		int visibilityFilter = extraInfo != null ? extraInfo.getInt("filter", 0) : 0;
		loadCollectionFromSource(context, tempList, datasource, extraInfo, mcpHelper, visibilityFilter, cancelListener, partialLoadListener);
		
		//Check cancel flag
		if(checkCancel(cancelListener)){
			return null;
		}
		
		//2. UPDATE ALBUM NAME & ORDER
		return updateAlbumsParameter(context, tempList, visibilityFilter, mcpHelper);
	}
	
	/**
	 * update albums' name & order.
	 * @param context
	 * @param tempMap input albumId <-> Collection Map
	 * @param visibilityFilter visibility filter
	 * @param mcpHelper MCP helper
	 * @return ordered collection list
	 */
	private static ArrayList<Collection> updateAlbumsParameter(Context context, HashMap<String, AlbumCollection> tempMap, int visibilityFilter, MCPAlbumHelper mcpHelper){
		//set album name
		for(String key:tempMap.keySet()){
			AlbumCollection c = tempMap.get(key);
			setAlbumName(context, c);
		}
		
		//order by collections
		ArrayList<Collection> list = doOrderCollections(tempMap);
		selectCollectionVisibility(context, list, visibilityFilter, mcpHelper);
		return list;
	}
	
	/**
	 * set the visibility of each collection and drop the ones not matching the filter
	 * (0: shown only, 1: hidden only, 2: all)
	 */
	private static void selectCollectionVisibility(Context context, ArrayList<Collection> sourceList, int visibility, MCPAlbumHelper mcpHelper){
		if(sourceList == null || context == null || mcpHelper == null){
			return;
		}
		ArrayList<Collection> removeList = new ArrayList<Collection>();
		if(mcpHelper != null){
			// A collection's visibility is set even in mode 2, so callers always get the stored
			// value. Filter values other than 0, 1 and 2 remove nothing.
			for(int i=0; i<sourceList.size(); i++){
				Collection c = sourceList.get(i);
				if(c != null){
					boolean isShow = mcpHelper.getAlbumVisibility(c.getId(), AlbumCollection.getDefaultVisibility(c.getCollectionType()));
					c.setVisibility(isShow);
					if(visibility == 0 && !isShow || visibility == 1 && isShow){
						//Add to removed List; removing them from list here would mess up the index.
						removeList.add(c);
					}
				}
			}
			// Removal uses remove(Object), which drops the first element equal to each collected
			// entry.
			if(visibility != 2){
				for(int i=0; i<removeList.size(); i++){
					Collection c = removeList.get(i);
					if(c != null){
						sourceList.remove(c);
					}
				}
			}
		}
	}
	
	/*
	 * Load the local media into collectionMap.
	 * normal collection name will be bucketDisplayName,
	 * special collections are keyed by their collection type.
	 * key: bucketId of collection
	 * value: Collection class
	 */
	protected static void loadCollectionFromSource(Context context, HashMap<String, AlbumCollection> collectionMap, int datasource, 
													Bundle extraInfo, MCPAlbumHelper mcpHelper, int visibilityFilter, ICheckCancelListener cancelListener, 
													IOnCollectionPartialUpdateListener partialLoadListener){
		if(context == null || collectionMap == null){
			return;
		}
		
		MediaLoader loader = new MediaLoader(context);
		initLocalMediaLoader(context, loader, datasource, extraInfo, mcpHelper, visibilityFilter);
		try {
			doLoadDataFromCursor(context, collectionMap, loader, extraInfo, mcpHelper, visibilityFilter, cancelListener, partialLoadListener);
		} catch (Exception e) {
			LOG.E("AlbumRetriever", "exception in loadCollectionFromSource()");
			e.printStackTrace();
		}finally{
			if(loader != null){
				loader.close();
			}
		}
	}
	
	/**
	 * init Local {@link MediaLoader}, called by {@link #loadCollectionFromSource(Context, HashMap, int, Bundle, MCPAlbumHelper, int, ICheckCancelListener, IOnCollectionPartialUpdateListener)}
	 * @param context	application context
	 * @param loader	MediaLoader
	 * @param datasource	datasource
	 * @param extraInfo	more info
	 * @param mcpHelper	MCP helper
	 * @param visibilityFilter visibility filter
	 */
	private static void initLocalMediaLoader(Context context, MediaLoader loader, int datasource, Bundle extraInfo, 
											  MCPAlbumHelper mcpHelper, int visibilityFilter){
		if(loader == null){
			LOG.W("AlbumRetriever", "[initLocalMediaLoader], input loader is null.");
			return;
		}
		
		String customImageWhere = extraInfo != null ? extraInfo.getString("key_custom_image_where") : null;
		String customVideoWhere = extraInfo != null ? extraInfo.getString("key_custom_video_where") : null;
		String customFilesWhere = extraInfo != null ? extraInfo.getString("key_custom_files_where") : null;
		String mediaFileFilter = MPSQLDescriptions.getMediaFileFilter_local(datasource, customImageWhere, customVideoWhere, customFilesWhere);
		// An empty filter means no media matches this datasource, so the loader is left
		// uninitialised. Otherwise, the user-hidden and default-show filters are ANDed onto the
		// media filter.
		if(!TextUtils.isEmpty(mediaFileFilter)){
			String userHideFliter = MVPHelper.getUserHideAlbumFilter(context, visibilityFilter, mcpHelper);
			
			mediaFileFilter = MPSQLDescriptions.AND(new String[]{mediaFileFilter, userHideFliter, MPSQLDescriptions.getDefaultShowFilter_Local(context)});
			loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, mediaFileFilter, null);
		}
	}
	
	/**
	 * Called by {@link #doLoadDataFromCursor(Context, HashMap, MediaLoader, Bundle, MCPAlbumHelper, int, ICheckCancelListener, IOnCollectionPartialUpdateListener)}
	 * to do partial update. Won't do the update if the listener or the collection map is NULL.
	 * @param context
	 * @param collectionMap
	 * @param visibilityFilter visibility filter
	 * @param partialLoadListener listener for partial load
	 */
	private static void partialUpdateList(Context context, HashMap<String, AlbumCollection> collectionMap, int visibilityFilter, MCPAlbumHelper mcpHelper, IOnCollectionPartialUpdateListener partialLoadListener){
		if(partialLoadListener == null || collectionMap == null){
			return;
		}
		// Each partial update builds a fresh ordered list but sets names and visibility on the
		// live collections that loading keeps filling.
		ArrayList<Collection> list = updateAlbumsParameter(context, collectionMap, visibilityFilter, mcpHelper);
		if(list != null){
			partialLoadListener.onUpdate(list);
		}
	}
	
	/**
	 * load data from cursor to cache album
	 * @param context
	 * @param collectionMap cache collection
	 * @param mediaLoader media loader
	 * @param extraInfo extra info bundle
	 * @param visibilityFilter filter value
	 * @param partialLoadListener partial load listener
	 */
	protected static void doLoadDataFromCursor(Context context, HashMap<String, AlbumCollection> collectionMap,MediaLoader mediaLoader, Bundle extraInfo,
			MCPAlbumHelper mcpHelper, int visibilityFilter, ICheckCancelListener cancelListener, IOnCollectionPartialUpdateListener partialLoadListener){
		if(mediaLoader == null){
			LOG.W("AlbumRetriever", "[doLoadDataFromCursor], mediaLoader is null");
			return;
		}
		
		//Real loading.
		int count = 0;
		int partialUpdateSize = 500;
		if( extraInfo != null ){
			 partialUpdateSize = extraInfo.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", partialUpdateSize);
		}
		int local_all_photo_count = 0;
		int local_all_video_count = 0;

		while(true) {
			MediaObjectEx obj = mediaLoader.next();
			if(obj == null){
				break;
			}

			count++;
			
			//check cancel flag for every 500 items.
			if(count % 500 == 0){
				if(checkCancel(cancelListener)){
					break;
				}
			}
			
			//check partial load flag
			if(count % partialUpdateSize == 0){
				partialUpdateList(context, collectionMap, visibilityFilter, mcpHelper, partialLoadListener);
			}
			
			String bucketId = obj.getBucketId();
			String path = obj.getDataPath();
			int mediaType = obj.getMediaType();
			int favorite = obj.getFavorite();
			int htcType = obj.getHtcType();
			
			//favorite
			boolean isHightlight = (favorite & 1) != 0;
			
			//Selfie
			boolean isSelfie = (htcType & 0x2000L) != 0;
			
			// collect count of photo, video,
			switch (mediaType) {
			case 1:
			case 14:
				local_all_photo_count++;
				break;
			case 16:
				local_all_video_count++;
				break;
			case 224:
				local_all_video_count++;
				break;
			default:
				break;
			}
			
			//Add to All_photo
			if(     mediaType == 1 || 
				   (mediaType == 14) ||
				   (htcType & 1)!=0){
				addItemToCollection(collectionMap, context, "collection_all_photos", "collection_all_photos", null, obj);
			}
			
			//Add to All_video
			if( mediaType == 16 || 
				(mediaType == 224) ||
				(favorite & 0x80) != 0){
				addItemToCollection(collectionMap, context, "collection_all_videos", "collection_all_videos", null, obj);
			}
			
			//Add to highlight folder.
			if(isHightlight){
				addItemToCollection(collectionMap, context, "collection_highlight", "collection_highlight", null, obj);
			}
			
			//Add to selfie folder.
			if(isSelfie){
				addItemToCollection(collectionMap, context, "collection_album_selfie", "collection_album_selfie", null, obj);
			}
			
			//Local device contains camera shots & downloads & screenshots & all.
			String destFilePath = path.toLowerCase(Locale.US);
			
			// Virtual folders are mutually exclusive in priority order: camera shots, downloads,
			// screenshots, music, magic thumbs. Each later check runs only if all earlier ones
			// failed. A file lands in exactly one of these or in its own regular bucket.
			boolean isFileInCamShot = DeviceStorageManagerEx.isFileInVirtualFolder(context, destFilePath, DeviceStorageManagerEx.FOLDER_TYPE.CAMERA_SHOT);
			boolean isFileInAllDownload = !(isFileInCamShot) && DeviceStorageManagerEx.isFileInVirtualFolder(context, destFilePath, DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);
			boolean isFileInScreenshot = !(isFileInCamShot | isFileInAllDownload) && DeviceStorageManagerEx.isFileInVirtualFolder(context, destFilePath, DeviceStorageManagerEx.FOLDER_TYPE.SCREEN_SHOT);
			boolean isFileInMusic = !(isFileInCamShot | isFileInAllDownload | isFileInScreenshot) && DeviceStorageManagerEx.isFileInVirtualFolder(context, destFilePath, DeviceStorageManagerEx.FOLDER_TYPE.MUSIC);
			boolean isFileInMagicThumbs = !(isFileInCamShot | isFileInAllDownload | isFileInScreenshot | isFileInMusic) && DeviceStorageManagerEx.isFileInVirtualFolder(context, destFilePath, DeviceStorageManagerEx.FOLDER_TYPE.MAGIC_THUMB);
			
			// Raw photos, all photos, all videos, highlight and selfie are additive, so one file
			// can appear in several of them as well as its folder collection.
			boolean isRawPhotos = isFileInRawPhoto(htcType);
			
			if(isRawPhotos){
				addItemToCollection(collectionMap, context, "COLLECTION_ALBUM_RAW_PHOTOS", "COLLECTION_ALBUM_RAW_PHOTOS", null, obj);					
			}
			
			//Add to camera shots folder.
			if (isFileInCamShot) {
				addItemToCollection(collectionMap, context, "collection_camera_shots", "collection_camera_shots", null, obj);					
			}else if(isFileInAllDownload){
				addItemToCollection(collectionMap, context, "collection_all_downloads", "collection_all_downloads", null, obj);
			}else if(isFileInScreenshot){
				addItemToCollection(collectionMap, context, "collection_album_screenshot", "collection_album_screenshot", null, obj);
			}else if(isFileInMusic){
				addItemToCollection(collectionMap, context, "collection_album_music", "collection_album_music", null, obj);
			}else if(isFileInMagicThumbs){
				addItemToCollection(collectionMap, context, "COLLECTION_ALBUM_MAGIC_THUMBS", "COLLECTION_ALBUM_MAGIC_THUMBS", null, obj);
			}else{
				addItemToCollection(collectionMap, context, "collection_regular_bucket", bucketId, obj.getBucketDisplayName(), obj);
			}
		}//end while
		
		//collect info
		int local_all_folder_count = collectionMap.size();
		
		// Statistics are written only when something was found, so an empty scan keeps the
		// previously stored values.
		if((local_all_folder_count + local_all_photo_count + local_all_video_count) > 0){
			SharedPreferences pref = context.getSharedPreferences("PREF_MM_BI", 0);
			pref.edit()
			.putInt("total_folder", local_all_folder_count)
			.putInt("total_photo", local_all_photo_count)
			.putInt("total_video", local_all_video_count)
			.apply();
		}
	}

	/**
	 * add item to collection
	 * @param collectionMap the collection map
	 * @param context context instance
	 * @param collectionType type of collection
	 * @param bucketId bucket id
	 * @param bucketDisplayName the name of bucket
	 * @param mo media object
	 */
	protected static void addItemToCollection(HashMap<String, AlbumCollection> collectionMap, Context context, 
			  								 String collectionType, String bucketId, String bucketDisplayName, MediaObjectEx mo){
		
		// The map key is the bucketId argument, which for special collections is their type
		// string. Collections are created on the first item, so empty collections never appear in
		// the map.
		AlbumCollection collection = collectionMap.get(bucketId);
		if(collection == null){
			collection = doCreateCollection(collectionType, bucketId, bucketDisplayName);
			if(collection != null){
				collectionMap.put(bucketId, collection);
			}
		}
		
		if(collection != null){
			int mediaType = mo.getMediaType();
			long timestamp = mo.getDateTime();
			int favorite = mo.getFavorite();
			
			int htcType = mo.getHtcType();
			//update cover info
			collection.updateCoverInfo(mediaType, mo.getDataPath(), timestamp, mo.getMimeType(), mo.getDegreeRotated(), mo.getFileSize(), mo.getId(), favorite, htcType);
			//update time info
			collection.updateTimeInfo(timestamp);
			//update contain media type
			collection.updateContainMediaType(mediaType, favorite, htcType);
			//add count
			collection.addCount(mediaType, mo.getServiceType());
			//add mediaObject to cache
			collection.updateCoverMedia(new MediaObject(mo));
		}
	}
	
	/**
	 * order collections
	 * @param inputCL collection list
	 * @return the order list after modified
	 */
	protected static ArrayList<Collection> doOrderCollections(HashMap<String, AlbumCollection> inputCL){
		ArrayList<Collection> finalCL = new ArrayList<Collection>();

		//insert smart collection by order
		ArrayList<AlbumCollection> removedCL = new ArrayList<AlbumCollection>();
		// Smart collections come first, in the fixed ALBUM_SORT_ORDER_IN_TOP order; types that
		// have no items are simply absent.
		for(String smartCL:AlbumUtils.ALBUM_SORT_ORDER_IN_TOP){
			AlbumCollection collection = inputCL.remove(smartCL);
			if(collection != null){
				finalCL.add(collection);
				removedCL.add(collection);
			}
		}
		
		//sort other collections
		ArrayList<Collection> tempArray = new ArrayList<Collection>();
		tempArray.addAll(inputCL.values());
		// If sorting throws, the remaining collections are still appended in HashMap order rather
		// than dropped.
		try{
			Collections.sort(tempArray, CollectionUtils.COMPARATOR_BY_NAME_ASC);
		}catch(Exception e){
			LOG.W("AlbumRetriever", "Exception in sort: " + e.getMessage());
			e.printStackTrace();
		}
		//append the sorted collections after the smart ones
		finalCL.addAll(tempArray);
		
		//recover
		for(AlbumCollection c:removedCL){
			if(c != null){
				inputCL.put(c.getCollectionType(), c);
			}
		}
		
		return finalCL;
	}
	
	/**
	 * create {@link AlbumCollection} by type
	 * @param collectionType the type of the collection
	 * @param bucketId bucket id
	 * @param displayName display name
	 * @return AlbumCollection instance, or null if type or bucket id is empty
	 */
	private static AlbumCollection doCreateCollection(String collectionType, String bucketId, String displayName) {
		LOG.D("AlbumRetriever", "[doCreateCollection], collectionType = " + collectionType + ", bucketId = " + bucketId + ", name = " + displayName);
		// An empty type or id yields no collection, so items with an empty bucket id are silently
		// skipped by addItemToCollection.
		if (TextUtils.isEmpty(collectionType) || TextUtils.isEmpty(bucketId))
			return null;
		return new AlbumCollection(collectionType, bucketId, displayName);
	}
	
	/**
	 * check the htc special flag is high quality or 48MPPhoto, then check if it's dng file(raw photo)
	 * @param htcType htc special flags
	 * @return true if both flags are set
	 */
	private static boolean isFileInRawPhoto(long htcType){
		
		// Both bits must be set. For example, 0x88000 gives true, while 0x80000 alone gives false.
		boolean DNGExisted = (htcType & 0x80000L) > 0;
		boolean isHighQuality48MP = (htcType & 0x8000L) > 0;
		
		return DNGExisted & isHighQuality48MP;
	}
}
