/*
 * Loads every address row once, at construction, into a map from location key to per-locale
 * display names, then answers lookups from memory. A later row with the same key and locale
 * overwrites the earlier name.
 */
package com.htc.mediamanager.retriever.timeline;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

import java.util.HashMap;

/**
 * the selection helper for items from mcp query
 */
public class MCPAddressHelper {	
	// Mapping { location key : {locale:address name} }
	HashMap<Long, HashMap<String, String>> mNameObjMap = new HashMap<Long, HashMap<String, String>>();
	
	MCPAddressHelper(Context context) {
		queryFromDB(context);
	}
	
	/**
	 * Any exception while querying or reading is printed and stops loading, leaving whatever rows
	 * were read before it in the map. The cursor is closed either way.
	 */
	private void queryFromDB(Context context) {
		mNameObjMap.clear();
		
		Cursor cursor = null;
		try
		{
			ContentResolver cr = context.getContentResolver();
			cursor = cr.query(MediaCollectionProvider.Addresses.getContentUri(), new String[] {"location_key","locale", "display_name"}, null, null, null);
			while ( cursor.moveToNext() ){
				Long key = cursor.getLong(0);
				String locale = cursor.getString(1);
				String name = cursor.getString(2);
				if (mNameObjMap.containsKey(key)) {
					HashMap<String, String> localeObject = mNameObjMap.get(key);
					localeObject.put(locale, name);
				} else {
					HashMap<String, String> localeObject = new HashMap<String, String>();
					localeObject.put(locale, name);
					mNameObjMap.put(key, localeObject);
				}
			}	
		}catch (Exception e){
			e.printStackTrace();	
		}finally{		
			if ( null != cursor ){
				cursor.close();
			}
		}				
	}

	/**
	 * 
	 * @param key from media collection provider
	 * @param localeStr current locale string    
	 * @output name(String)<br>
	 */
	public String getName(Long key, String localeStr)
	{
		// Returns null when the key is unknown or has no name for that exact locale string; there
		// is no fallback to another locale.
		String name = null;
		if (mNameObjMap != null) {
			HashMap<String, String> localeObject = mNameObjMap.get(key);
			if (localeObject != null) {
				name = localeObject.get(localeStr);
			}
		}
		return name;
	}
}
