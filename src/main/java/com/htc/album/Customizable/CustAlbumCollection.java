package com.htc.album.Customizable;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

/**
 * All logic about Album Collection.
 *
 */
public class CustAlbumCollection {
    /***
     * This definitor is for setting Album Collection 
     */
    public static enum ALBUM_COLLECTION{
    	/**
    	 * Invalid definitor
    	 */
    	UNKNOWN,		
    	/**
    	 * Folders
    	 */
    	FOLDERS,	
    	/**
    	 *  Timeline
    	 */
    	TIMELINE, 		
    	/**
    	 *  Location by city
    	 */
    	LOCATION_CITY,      
    	/**
    	 *  Tags
    	 */
    	TAGS,               
    	/**
    	 * Display by Dl or screenshot
    	 */
    	DLSCRSHOT          
    }
    
    
    /**
     * Preference key of the default Album Collection
     */
    private static final String KEY_ALBUM_COLLECTION    = "KEY_ALBUM_COLLECTION";
    
    /**
     * @param context
     * @return the stored Album Collection, timeline if none is stored.
     * @see #KEY_ALBUM_COLLECTION
     */
    public static ALBUM_COLLECTION getDefaultAlbumCollection(Context context) {
    	// TIMELINE is returned when nothing has been stored under the key.
    	return getAlbumCollection(context, KEY_ALBUM_COLLECTION, ALBUM_COLLECTION.TIMELINE);
    }

    /**
     * @param context
     * @param album_collection the new Album Collection
     * @see #KEY_ALBUM_COLLECTION
     */
    public static void setDefaultAlbumCollection(Context context, ALBUM_COLLECTION album_collection){
    	setAlbumCollection(context, KEY_ALBUM_COLLECTION, album_collection);
    }
    
    /**
     * All logic after getting the collection definitor 
     * @param context
     * @param PreferenceKey
     * @param defaultAlbumCollection
     * @return ALBUM_COLLECTION
     */
    private static ALBUM_COLLECTION getAlbumCollection(Context context, String PreferenceKey, ALBUM_COLLECTION defaultAlbumCollection){
    	// This placeholder is always replaced below, so UNKNOWN is never returned.
    	ALBUM_COLLECTION albumCol = ALBUM_COLLECTION.UNKNOWN; 
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The stored value is an enum ordinal, so reordering or inserting constants changes the
        // meaning of values already saved. A non-int value under this key makes getInt throw.
        int nIndex= prefs.getInt(PreferenceKey, defaultAlbumCollection.ordinal());
    	if(ALBUM_COLLECTION.FOLDERS.ordinal() == nIndex){
    		albumCol = ALBUM_COLLECTION.FOLDERS;
    	} else if(ALBUM_COLLECTION.TIMELINE.ordinal() == nIndex) {
    		albumCol = ALBUM_COLLECTION.TIMELINE;
    	} else if(ALBUM_COLLECTION.LOCATION_CITY.ordinal() == nIndex) {
    		albumCol = ALBUM_COLLECTION.LOCATION_CITY;
    	} else if(ALBUM_COLLECTION.TAGS.ordinal() == nIndex) {
    		albumCol = ALBUM_COLLECTION.TAGS;
    	} else if(ALBUM_COLLECTION.DLSCRSHOT.ordinal() == nIndex) {
    		albumCol = ALBUM_COLLECTION.DLSCRSHOT;
    	}else {
    		if(Constants.DEBUG)
        		Log.w("CustAlbumCollection", "[HTCAlbum][CustAlbumCollection][getAlbumCollection]: default timeline..."); 
    		albumCol = ALBUM_COLLECTION.TIMELINE;
    	}
    	if(Constants.DEBUG)
    		Log.d("CustAlbumCollection", "[HTCAlbum][CustAlbumCollection][getAlbumCollection]: "+albumCol);
        return albumCol;
    }
    
    /**
     * Stores the collection definitor
     * @param context
     * @param PreferenceKey
     * @param newAlbumCollection
     */
    private static void setAlbumCollection(Context context, String PreferenceKey, ALBUM_COLLECTION newAlbumCollection){
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Saving UNKNOWN stores 0, which reads back as TIMELINE.
        editor.putInt(PreferenceKey, newAlbumCollection.ordinal());
        // apply updates memory at once and writes to disk in the background, so an immediate get
        // already sees the new value.
        editor.apply();
        if(Constants.DEBUG)
    		Log.d("CustAlbumCollection", "[HTCAlbum][CustAlbumCollection][setAlbumCollection]: "+newAlbumCollection);
    }
}
