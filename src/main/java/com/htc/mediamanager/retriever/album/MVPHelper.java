/*
 * Builds SQL selection clauses and arguments for media queries by album collection type, passing
 * most clause building to MPSQLDescriptions and hidden-album filters to HidedAlbumHelper. For the
 * regular-bucket type, getCollectionWhereFilter gives a clause with one placeholder that
 * getQueryArgs fills with the bucket id, so the two must be used as a pair.
 */
package com.htc.mediamanager.retriever.album;

import android.content.Context;

import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;

public class MVPHelper
{
    /**
     * Shared column list; adding or reordering entries shifts the index of every later column.
     */
    public static final String[] SC_PROJECTION = {
    	"_data", "date_modified", "date_added", "mime_type", "_size",
    	"datetaken", "bucket_id", "bucket_display_name", "orientation", "media_type", "_id", "favorite", "htc_type",
    	"is_drm"
    };

    /**
     * Tab 2 gets no filter and returns null; tab 0 asks HidedAlbumHelper with true and every other
     * tab asks with false.
     */
    public static String getUserHideAlbumFilter(Context context, int tabId, MCPAlbumHelper albumHelper) {
    	String where = null;
    	// no hidden-album filter for tab 2
    	if ( tabId != 2) {
    		where =  HidedAlbumHelper.getHidedAlbumFilter(context, tabId == 0);
    	}
    	return where;
    }

    public static String getImageQueryWhere(Context context, String collectionType, int mediaType) {
    	String where = null;
    	// For the all-videos album an image clause is produced only when mediaType has bit 0x1 or
    	// 0x10 set: mediaType 0x10 gives the fixed clause, while 0x2 gives null. Every other type
    	// uses the local image filter for mediaType.
    	if (collectionType.equals("collection_all_videos")) {
    		if( (mediaType & 1) != 0
    		 || (mediaType & 0x10) != 0){
    			where = MPSQLDescriptions.SQL_ZOE_V1_IMAGE_SHOT_ONLY_WHERE;
    	    }
    	} else {
    		where = MPSQLDescriptions.getImageFilter_Local(mediaType);
    	}
    	return where;
    }

    public static String getVideoQueryWhere(Context context, String collectionType, int mediaType) {
    	String where = null;
    	// This mirrors getImageQueryWhere: in the all-photos album a video clause exists only for
    	// bit 0x1 or 0x10, and otherwise the result is null.
    	if (collectionType.equals("collection_all_photos")) {
    		if( (mediaType & 1) != 0
    		 || (mediaType & 0x10) != 0 ){
    			where = MPSQLDescriptions.SQL_ZOE_V2_VIDEO_CONTENT_ONLY_DEFAULT_WHERE;
    		}
    	} else {
    		where = MPSQLDescriptions.getVideoFilter_Local(mediaType);
    	}
    	return where;
    }

	/**
	 * Unknown types return an empty string, while all-media, all-photos, all-videos and online
	 * albums return null, so callers get two different kinds of empty result.
	 */
	public static String getCollectionWhereFilter(Context context, String collectionType) {
		String where = "";
		// Types are compared exactly, in order. The highlight and selfie clauses match when the
		// tested bit is set, the raw-photo clause needs every bit of its mask, and the white-board
		// clause treats a null value as 0.
		if( "collection_camera_shots".equals(collectionType)){
			where = MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.CAMERA_SHOT);

		} else if( "collection_highlight".equals(collectionType)){
			// for favorite
			where = "(favorite & 1)";

		} else if( "collection_all_photos".equals(collectionType)){
			where = null;

		} else if( "collection_all_videos".equals(collectionType)){
			where = null;

		} else if( "collection_all_downloads".equals(collectionType)){
        	where = MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);

        } else if( "collection_album_screenshot".equals(collectionType)){
        	where = MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.SCREEN_SHOT);

        } else if( "collection_regular_bucket".equals(collectionType)){
        	where = "(bucket_id = ?)";

        } else if( "collection_album_music".equals(collectionType)){
        	where = MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.MUSIC);

        } else if( "collection_album_selfie".equals(collectionType)){
        	where = "(htc_type & 8192)";

        } else if ("collection_all_media".equals(collectionType)) {
        	where =  null;

        } else if ("collection_album_white_board".equals(collectionType)) {
        	where =  "(IFNULL(whiteboard_value,0)>0)";

        } else if (AlbumUtils.isOnlineAlbum(collectionType)){
        	where = null;

        } else if( "collection_album_download_and_screenshots".equals(collectionType)) {
        	// The combined album matches files in either the downloads folders or the screenshot
        	// folders by joining both folder clauses with OR.
        	String where1 = MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);
        	String where2 =  MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.SCREEN_SHOT);
        	where = MPSQLDescriptions.OR( where1, where2);

        } else if( "COLLECTION_ALBUM_MAGIC_THUMBS".equals(collectionType)){
        	where = MPSQLDescriptions.getVirtualFolderSQL(context, DeviceStorageManagerEx.FOLDER_TYPE.MAGIC_THUMB);

        } else if( "COLLECTION_ALBUM_RAW_PHOTOS".equals(collectionType)){
        	where = "(htc_type&557056=557056)";

        }
		return where;
	}

	/**
	 * Only the regular-bucket type gets an argument, the bucket id for the placeholder in its
	 * where clause; every other type returns null.
	 */
	public static String[] getQueryArgs(String collectionType, String bucketId, int mediaType) {
		String[] args = null;
		if( "collection_regular_bucket".equals(collectionType)){
			 args = new String[] { bucketId };
		}
		return args;
	}

}// MVPHelper()
