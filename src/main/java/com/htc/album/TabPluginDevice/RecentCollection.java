/*
 * Album collection restricted to media whose _id is in a list set through setMediaIdList;
 * getCustWhere turns that list into an SQL IN clause.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;

public class RecentCollection extends AlbumCollection{

	public static String LOG_TAG = "RecentCollection";
	
	/**
	 * Static, so every instance shares the most recent non-null list passed to setMediaIdList.
	 */
	private static long[] mMediaIdList = null;
	
	private static String mWhereString = null;
	
	public RecentCollection(Context context) {
		super(context, 
				"com.htc.HTCAlbum.RECENT", 
				"com.htc.HTCAlbum.RECENT", 
				"");
	}
	
	@Override
	protected void setProperties(Context context, String uri) {
		
		this.mSupportedServiceTypes = 1;
		
	}
	
	@Override
	protected String getCustWhere() {
		StringBuilder where = new StringBuilder(128);
		where.append(" ").append("_id").append(" IN (");
		int len;
		// Example: the list {5, 9, 12} gives " _id IN (5, 9, 12)". A null or empty list falls
		// through to " _id IN (0)".
		if(mMediaIdList != null && (len = mMediaIdList.length) > 0) {
			where.append(String.valueOf(mMediaIdList[0]));
			for (int i = 1; i < len; i++) {
				where.append(", " + mMediaIdList[i]);
			}
			where.append(")");
			mWhereString = where.toString();
		}else{
			Log.w(LOG_TAG, "[getCustWhere] mMediaIdList is null");
			where.append("0)");
			mWhereString = where.toString();
		}
		return mWhereString;
	}

	public void setMediaIdList(long[] list) {
		// A null list is ignored and the previous list kept; an empty array is accepted and
		// produces the IN (0) clause.
		if(list == null) {
			Log.w(LOG_TAG, "[setMediaIdList] list is null");
			return;
		} else {
			mMediaIdList = list;
			Log.d(LOG_TAG, "[setMediaIdList] mMediaIdList length is " + mMediaIdList.length);
		}
		
	}
}
