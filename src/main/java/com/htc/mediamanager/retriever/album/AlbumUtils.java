/*
 * Sorts album collection type strings into groups (online, virtual, multi-folder, pinned to top)
 * by exact, case-sensitive match against fixed arrays, and writes each album's visibility into the
 * MediaCollectionProvider Albums table. setAlbumVisibility updates rows that already exist right
 * away. It builds rows for albums not yet in the table, taking the storage root and bucket path
 * from albumPathInfo, and writes them together in one bulk insert at the end. A filter value of 0
 * marks an album visible and 1 marks it hidden.
 */
package com.htc.mediamanager.retriever.album;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;

import java.util.ArrayList;

public class AlbumUtils
{

	/**
	 * isOnlineAlbum tests membership in this array, and supportOnlineContent also accepts these
	 * types.
	 */
	private static final String[] ONLINE_ALBUM_ARRAY = {
		"collection_online_facebook",
		"collection_online_dropbox",
		"collection_online_flickr",
		"collection_online_googledrive",
	};

	/**
	 * isVirtualAlbum and shouldFilterOutHidedAlbum test against these types, and
	 * supportOnlineContent accepts them as well.
	 */
	private static final String[] VIRTUAL_ALBUM_ARRAY = {
		"collection_all_media",
		"collection_all_photos",
		"collection_all_videos",
		"collection_highlight",
		"collection_album_selfie",
		"collection_album_white_board",
	};

	private static final String[] MULTIPLE_FOLDER_ALBUM_ARRAY = {
		"collection_all_downloads",
		"collection_camera_shots",
		"collection_album_music",
		"collection_album_screenshot",
		"collection_album_download_and_screenshots",
		"COLLECTION_ALBUM_MAGIC_THUMBS",
	};

	/**
	 * shouldPutInTop only checks membership in this array, so the order of the entries plays no
	 * part there.
	 */
	public static String[] ALBUM_SORT_ORDER_IN_TOP = new String[] {
		"collection_camera_shots",
		"collection_all_photos",
		"collection_all_videos",
		"collection_all_downloads",
		"COLLECTION_ALBUM_MAGIC_THUMBS",
		"COLLECTION_ALBUM_RAW_PHOTOS",
		"collection_album_selfie",
		"collection_highlight",
		"collection_album_screenshot",
		"collection_album_white_board",
		"collection_album_music"
	};

	public static boolean shouldPutInTop(String type){
		for( int i=0; i<ALBUM_SORT_ORDER_IN_TOP.length; i++){
			// Matching is exact and case-sensitive, so a null type, or one that differs only in
			// letter case, returns false.
			if( ALBUM_SORT_ORDER_IN_TOP[i].equals(type)){
				return true;
			}
		}
		return false;
	}

    public static boolean isOnlineAlbum(String type) {
		for (String ii : ONLINE_ALBUM_ARRAY) {
			if (ii != null && ii.equals(type)) {
				return true;
			}
		}
		return false;
	}

    private static boolean isVirtualAlbum(String type) {
		for (String ii : VIRTUAL_ALBUM_ARRAY) {
			if (ii != null && ii.equals(type)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isMultiFolderAlbum(String type) {
		for (String ii : MULTIPLE_FOLDER_ALBUM_ARRAY) {
			if (ii != null && ii.equals(type)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true for every virtual album type plus the combined download-and-screenshots type
	 * and the raw-photos type; any other type, including null, gives false.
	 */
	public static boolean shouldFilterOutHidedAlbum(String collectionType){
		boolean ret = false;
		for (String ii : VIRTUAL_ALBUM_ARRAY) {
			if (ii != null && ii.equals(collectionType)) {
				ret = true;
				break;
			}
		}
		if(!ret){
			if("collection_album_download_and_screenshots".equals(collectionType) || "COLLECTION_ALBUM_RAW_PHOTOS".equals(collectionType)){
				ret = true;
	    	}
		}
		return ret;
	}
	/**
	 * True when the type is either virtual or online; a null type matches neither and returns
	 * false.
	 */
	public static boolean supportOnlineContent(String collectionType) {
		boolean ret = false;
		ret = isVirtualAlbum(collectionType);
		if(ret == false){
			ret = isOnlineAlbum(collectionType);
		}
		return ret;
	}

    /**
     * Returns the number of rows updated plus the number bulk-inserted; with a null context, a
     * null list or an empty list nothing is touched and 0 is returned. A collection whose Albums
     * row exists is updated at once, while missing ones are gathered and inserted in one batch
     * after the loop.
     */
    public static int setAlbumVisibility( Context context, ArrayList<Collection> collections, boolean value) {
        int totalRecord = 0;
    	if (context != null && collections != null && collections.size() > 0) {
            ContentResolver cr = context.getContentResolver();
            ArrayList<ContentValues> insertRows = new ArrayList<ContentValues>();
            for (int i = 0; i < collections.size(); ++i) {
            	Collection c = collections.get(i);
		    	if(c != null){
                    Cursor cursor = null;
		    		try {
			    		final String AND = " = ";
		    			String cWhere = "bucket_id" + AND + "?";
		    			String[] cWhereArgs = new String[] { String.valueOf(c.getId()) };

						// The lookup by bucket id decides between update and insert; a null cursor
						// counts as no row, so that album takes the insert path.
						cursor = cr.query(MediaCollectionProvider.Albums.getContentUri(), null, cWhere, cWhereArgs, null);
						if (cursor != null && cursor.getCount() != 0) {
		                    int row = 0;
		    				// update
		                    ContentValues cv = new ContentValues();
		                    // true means visible and is stored as filter 0, false stores 1, the
		                    // same encoding MCPAlbumHelper reads back.
		                    if (value == true) {
		                            cv.put("filter", 0);
		                    } else {
		                            cv.put("filter", 1);
		                    }
		                    // update returns how many rows matched, so several rows with one
		                    // bucket id are all changed and all counted.
		                    row = cr.update(MediaCollectionProvider.Albums.getContentUri(), cv, cWhere, cWhereArgs);
		                    totalRecord += row;
		    			}else{
		    				// insert
		    				ContentValues cv = new ContentValues();

		                    cv.put("bucket_id", c.getId());
		                    cv.put("type", c.getCollectionType());
		                    CoverImage ci = c.getCover();

		                    // add storage root and bucket path
		                    boolean getAlbumPathCorrectly = false;
		                    // Only a cover with a data path can supply the storage root and bucket
		                    // path; without a cover, or when albumPathInfo returns false, the
		                    // album is logged and left out of the insert.
		                    if( ci != null){
		                    	getAlbumPathCorrectly = albumPathInfo(context, c.getCover().getDataPath(), cv);
		                    }
		                    if(getAlbumPathCorrectly == false){
		                    	StringBuilder buffer = new StringBuilder("can't analysis path info, skip this record");
		                    	buffer.append("\n type = " + c.getCollectionType());
		                    	buffer.append("\n id = " + c.getId());
		                    	buffer.append("\n Cover = " + (ci==null ? "null": ci.getDataPath()) );
		                    	// The continue below still runs the finally block, so the cursor
		                    	// is closed before the next collection.
		                    	LOG.W( TAG, buffer.toString());
		                    	// skip this record
		                    	continue;
		                    }

		                    cv.put("media_type", c.getMediaType());

		                    if (value == true) {
		                            cv.put("filter", 0);
		                    } else {
		                            cv.put("filter", 1);
		                    }

		                    insertRows.add(cv);
		    			}// insert
		    		} catch (Exception ex) {
		    			// A failure on one collection is logged and the loop goes on, so earlier
		    			// updates stay in place and the remaining collections are still processed.
		    			LOG.W( TAG, "[setAlbumVisibility], exception." );
		    			ex.printStackTrace();
			    	} finally {
			    		if (cursor != null)
			    			cursor.close();
			    	}
		    	}
            }// for()
            if (insertRows.size() > 0) {
            	ContentValues[] cvSets = insertRows.toArray( new ContentValues[0] );
                try {
                    // If the bulk insert throws, the returned total holds only the update count.
                    int row = cr.bulkInsert(MediaCollectionProvider.Albums.getContentUri(), cvSets);
                    totalRecord += row;
                } catch ( Exception ex) {
        			LOG.W( TAG, "[setAlbumVisibility], exception in bulkInsert." );
        			ex.printStackTrace();
                }
            }
    	}
    	return totalRecord;
    }// setAlbumVisibility();

    /**
     * Puts storage_root and bucket_path from the cover's file path into retContentValues and
     * returns true; a null or empty path returns false and adds nothing. Example: with root
     * /storage/emulated/0 and path /storage/emulated/0/DCIM/Camera/a.jpg, storage_root is
     * /storage/emulated/0 and bucket_path is /DCIM/Camera.
     */
    static private boolean albumPathInfo(Context context, String dataPath, ContentValues retContentValues) {

    	if( dataPath != null && dataPath.length() > 0 ){
    		String retRootPath = null;
    		String retBucketPath = null;

    		ArrayList<String> roots = DeviceStorageManagerEx.getAllStorageRootPaths(context);
    		if( roots != null){
    			for( String rootPath: roots){
    				// The first root that is a prefix of the path wins, so when one root is a
    				// prefix of another the one listed earlier is taken.
    				if( TextUtils.isEmpty(rootPath)== false && dataPath.startsWith(rootPath)){
    					retRootPath = rootPath;
    					retBucketPath = new String(dataPath.substring(retRootPath.length(), dataPath.lastIndexOf("/")));
    					break;
    				}
    			}
    		}
    		// When no root matches, storage_root becomes the file's parent directory.
    		if( TextUtils.isEmpty(retRootPath)){
    			retRootPath = new String(dataPath.substring(0, dataPath.lastIndexOf("/")));
    		}
    		// The bucket path is also empty for a file sitting directly in a root; it then becomes
    		// the parent directory, e.g. /storage/emulated/0/a.jpg gives bucket_path
    		// /storage/emulated/0.
    		if( TextUtils.isEmpty(retBucketPath)){
    			retBucketPath = new String(dataPath.substring(0, dataPath.lastIndexOf("/")));
    		}

    		retContentValues.put("storage_root", retRootPath);
    		retContentValues.put("bucket_path", retBucketPath);

    		return true;
    	}
		return false;
    }// albumPathInfo();

	private static final String TAG = "AlbumUtils";
}
