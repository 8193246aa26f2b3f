/*
 * Loads the MediaCollectionProvider Albums table once, at construction, into an in-memory list and
 * a map from bucket id to visibility, and answers visibility lookups from that snapshot. An
 * existing instance does not see later changes to the table.
 */
package com.htc.mediamanager.retriever.album;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * This class provides handling for MediaCollectionProvider.Albums table
 */
public class MCPAlbumHelper {
	
	private static final String TAG = "MCPAlbumHelper"; 
	
	/**
	 * queryFromTable reads columns by position 0, 1 and 2, so the order here must stay bucket_id,
	 * type, filter.
	 */
	private static final String[] ALBUM_TABLE_PROJECTION = { 
		"bucket_id",
		"type",
		"filter",
	};
	
	/** This class store information of Albums table. */
	class AlbumItem {
		public String mCollectionType = null;
		public String mBucketId = null;
		public boolean mVisibility = true;
		

		/** Constructor */
		public AlbumItem(String type, String id, boolean filter){
			mCollectionType = type;
			mBucketId = id;
			mVisibility = filter;			
		}
	}
	
	private ArrayList<AlbumItem> mAlbumList = new ArrayList<AlbumItem>();
	
	
	/**
	 * Keyed by bucket id; if the table holds several rows with one id, the last row read wins.
	 */
	private HashMap<String, Boolean> mVisibilityMap = new HashMap<String, Boolean>();
	
	/** Constructor */
	public MCPAlbumHelper(Context context){
		// construct from db table
		queryFromTable(context);		
	}
	
	/**
	 * Returns the stored visibility for the bucket id, or defValue when no row for it was loaded,
	 * which includes a query that failed.
	 */
	public boolean getAlbumVisibility(String id, boolean defValue){
		if( mVisibilityMap != null && mVisibilityMap.containsKey(id)){
			return mVisibilityMap.get(id);
		}
		return defValue;
	}
	
	/** Query table and construct in-memory collections.*/
	private void queryFromTable(Context context){
		if(mAlbumList != null){
			mAlbumList.clear();
		}
		if(mVisibilityMap != null){
			mVisibilityMap.clear();
		}
		
		Cursor cursor = null;
		ContentResolver cr = null; 
		
		cr = context.getContentResolver();
        try {
        	cursor = cr.query(MediaCollectionProvider.Albums.getContentUri(), ALBUM_TABLE_PROJECTION, null, null, null);
        	
		    if (cursor != null) {		    	
		        while (cursor.moveToNext()) {		        	
		        	
		        	String bucketId = cursor.getString(0);
		            String type = cursor.getString(1);		            
		            int filterId = cursor.getInt(2);		            
		            
		            // filter 0 means visible and any other value means hidden, matching what
		            // AlbumUtils.setAlbumVisibility writes.
		            boolean isVisibile = ( filterId == 0 ? true: false);
		        	
		        	AlbumItem newItem = new AlbumItem(type, bucketId, isVisibile);
		        	mAlbumList.add(newItem);
		        	mVisibilityMap.put(bucketId, isVisibile);
		        }		    	
		    }// if()
        } catch(Exception ex){
	    	// A query failure is logged and keeps whatever rows were read before it.
	    	LOG.W(TAG, "Exception in " + "queryFromTable");
	    	ex.printStackTrace();
	    } finally {
	    	if (cursor != null) {
	    		cursor.close();
	    	}
	    }		
	}// queryFromTable();
	

}// MCPAlbumHelper{};
