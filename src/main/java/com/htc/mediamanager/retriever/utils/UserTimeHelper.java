/*
 * Rewrites the user-set date of media items in the media manager's file table. One updateUserTime
 * overload shifts every item of a collection by the same offset. The other gives each listed item
 * a new date while keeping its own time of day. Both collect UpdateSet pairs, drop any pair whose
 * new time would lie after the moment the call started, and hand the rest to updateToDB, which
 * batches one update per local item. A call returns true only when no item was dropped, there was
 * at least one item, and the batch did not fail.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;

import java.util.ArrayList;
import java.util.Calendar;

public class UserTimeHelper {

	private static final String TAG = UserTimeHelper.class.getSimpleName();
	
	
	/**
	 * Logs an item that was left out because its new time would fall after the current time, with
	 * its old date and both compared values.
	 */
	private static void printUpdateTimeDebuglog(MediaObject mo, long curTime, long updateTime){
		LOG.D(TAG, "[printUpdateTimeDebuglog] ==================== ");
		LOG.D(TAG, "[printUpdateTimeDebuglog] mo.getDateTime(): " + mo.getDateTime());
		LOG.W(TAG, "[printUpdateTimeDebuglog] curTimeMillis: " + curTime);
		LOG.W(TAG, "[printUpdateTimeDebuglog] newTimeMillis: " + updateTime);
		LOG.D(TAG, "[printUpdateTimeDebuglog] ==================== ");
	}
	
	/**
	 * Builds a loader whose local query selects the collection's media, taking the where clause
	 * from the collection class that matches the source type (0 album, 1 timeline, 4 virtual
	 * album). Returns null only when context or collection is null. For any other source type, or
	 * when no query comes back, the loader is still returned but never initialized.
	 */
	private static MediaLoader getMediaLoader(Context context, Collection collection){
		MediaLoader loader = null;
		if(null != collection && null != context){
			loader = new MediaLoader(context);
		
			Bundle params = null;
			int sourceType = collection.getSourceType();
			if(sourceType == 0){
				params = AlbumCollection.getWhereParams(context, collection, 1023, null);
			}else if(sourceType == 1){
				params = TimelineCollection.getWhereParams(context, collection, 1023, null);
			}else if(sourceType == 4){
				params = VirtualAlbumCollection.getWhereParams(context, collection, 1023, null);
			}else{
				LOG.W(TAG, "[updateUserTime], not implement this source type(local) : " + sourceType);
			}
			
			if(null != params){
				Uri uri = (Uri) params.getParcelable("key_files_uri");
				String where = params.getString("key_files_where");
				String[] whereParams = params.getStringArray("key_files_args");
				// Loading is skipped only when both uri and where are null; either one alone is
				// enough to initialize the loader.
				if(null == uri && null == where){
					LOG.W(TAG, "[updateUserTime] uri or where is null. skip load local media...");
				}else{
					loader.initLocalLoader(uri, where, whereParams);
				}
			}else{
				LOG.W(TAG, "[updateUserTime] bundle is null, skip load local media...");
			}
		}
		
		return loader;
	}
	
	/**
	 * Moves a whole collection to a new date. The target is the collection's own time with year,
	 * month and day replaced, so its time of day is kept; month is zero-based as in Calendar. The
	 * difference between the old and new time is subtracted from every loaded item, which keeps
	 * the spacing between items. Example: the collection is on the 10th at 14:00 and the new day
	 * is the 5th, so the offset is five days; an item on the 10th at 09:00 becomes the 5th at
	 * 09:00.
	 */
	public static boolean updateUserTime(Context context, Collection collection, int year, int month, int day, Bundle options) {
		int nUpdateCount = 0;
		boolean bRet = false;
		
		MediaLoader loader = getMediaLoader(context, collection);
		if (null != loader) {
			
			ArrayList<UpdateSet> setList = new ArrayList<UpdateSet>();
		
			Calendar newCalender = Calendar.getInstance();
			newCalender.setTimeInMillis(collection.getTime());
			newCalender.set(year, month ,day);
			
			
			// check the media count in collection
			int nTotalCount = collection.getTotalCount();
			LOG.D(TAG, "[updateUserTime], count of collection = " + nTotalCount);
			// Positive when moving back in time and negative when moving forward; only forward
			// moves can push items past now.
			long timeOffset = collection.getTime() - newCalender.getTimeInMillis();
			LOG.D(TAG, "[updateUserTime], count of loader[local] = " + loader.getLocalTotalMediaCount());
			
			try {
				MediaObject mo = null;
				Calendar curCalendar = Calendar.getInstance();
				// Taken once before the loop, so every item is compared against the same instant.
				long curTimeMillis = curCalendar.getTimeInMillis();
				while ((mo = loader.next()) != null) {
					long newTimeMillis = mo.getDateTime() - timeOffset;
					// Items that would land after now are left out. Any such item makes the count
					// check below fail, yet the remaining items are still written.
					if (curTimeMillis >= newTimeMillis) {
						setList.add(new UpdateSet(newTimeMillis, mo));
					} else {
						printUpdateTimeDebuglog(mo, curTimeMillis, newTimeMillis);
					}
				}
				
				LOG.D(TAG, "[updateUserTime], count of update = "+ setList.size());
				nUpdateCount = setList.size();
			} catch (Exception e) {
				LOG.W(TAG, "[updateUserTime]: exception = " + e.getMessage());
				e.printStackTrace();
			} finally {
				// The loader is closed before the database write, so setList must already hold
				// every item.
				if (null != loader) {
					loader.close();
				}
			}
			
			// The total comes from the collection rather than from what the loader returned, so
			// any difference between the two counts gives false.
			if (updateToDB(context, setList) && nUpdateCount == nTotalCount && nUpdateCount > 0) {
				bRet = true;
			} else {
				bRet = false;
			}
		} else {
			LOG.W(TAG, "[updateUserTime], medialoader is null");
		}

		return bRet;
	}
	
	/**
	 * Gives each listed item the new year, month and day while keeping the hour, minute and second
	 * of its display calendar, then writes them the same way as the collection overload. A null
	 * array leaves setList null, which updateToDB rejects, and an empty array fails the count
	 * check, so both return false.
	 */
	public static boolean updateUserTime(Context context, MediaObject[] mos, int year, int month ,int day, Bundle options){
		ArrayList<UpdateSet> setList = null;
		int nUpdateCount = 0;
		int nTotalCount = 0;
		boolean bRet = false;
		if (null != mos) {
			nTotalCount = mos.length;
			LOG.D(TAG, "[updateUserTime], count of MOs = " + nTotalCount);
			Calendar curCalendar = Calendar.getInstance();
			for(MediaObject mo : mos){
				int hourOfDay = mo.getDisplayCalendar().get(Calendar.HOUR_OF_DAY);
				int minute = mo.getDisplayCalendar().get(Calendar.MINUTE);
				int second = mo.getDisplayCalendar().get(Calendar.SECOND);
				Calendar newCalendar = Calendar.getInstance();
				newCalendar.set(year, month, day, hourOfDay, minute, second);
				long lTime = newCalendar.getTimeInMillis();
				
				if (null == setList) {
					setList = new ArrayList<UpdateSet>();
				}
				
				// compareTo is non-negative when the new time is not after now; later items are
				// only logged.
				if (curCalendar.compareTo(newCalendar) >= 0) {
					nUpdateCount++;
					setList.add(new UpdateSet(lTime, mo));
				} else {
					
					printUpdateTimeDebuglog(mo, curCalendar.getTimeInMillis(), newCalendar.getTimeInMillis());
				}
			}
		}
		
		LOG.D(TAG, "[updateUserTime], count of update = " + nUpdateCount);
		if (updateToDB(context, setList) && nUpdateCount == nTotalCount && nUpdateCount > 0) {
			bRet = true;
		} else {
			bRet = false;
		}
		
		return bRet;
	}
	
	/**
	 * Reads back date_user and v_folder for each item from the file table and logs them. An
	 * exception on one item is ignored, so the remaining items are still printed and the update is
	 * not interrupted.
	 */
	private static void printDBInfo(Context context, ArrayList<UpdateSet> setList) {
		if (null != setList) {
			
			ContentResolver cr = context.getContentResolver();
			for (int i = 0; i < setList.size(); i++) {
				try {
					MediaObject mo = setList.get(i).getMediaObject();
					if (null != mo) {
						Uri uri = null;
						String[] proj = null;
						String where = null;
						String type = null;
						if (mo.getServiceType() == 1) {
							uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
							proj = new String[] {
								"_id",
								"date_user",
								"v_folder"
							};
							where = "_id is " + mo.getId();
							type = "[Local]";
						} 
						
						Cursor c = cr.query(uri, proj, where, null, null);
						if (null != c && c.moveToFirst()) {
							long id = c.getLong(0);
							long date_user = c.getLong(1);
							String v_folder = c.getString(2);
							
							LOG.D(TAG, "[printDBInfo] " + type + "[" + id + "]" + ": \t" + "dateUser = " + date_user + ", \tvFolder = " + v_folder );
						}
						if (null != c) {
							c.close();
						}
					}
				} catch (Exception e) {
					
				}
			}
		}
	}
	
	/**
	 * Returns true whenever context and list are non-null and applyBatch does not throw, even if
	 * every item is skipped. Success is really decided by the caller's count check.
	 */
	private static boolean updateToDB(Context context, ArrayList<UpdateSet> setList){
		boolean bRet = false;
		if (null != context && null != setList) {
			bRet = true;
			ArrayList<ContentProviderOperation> oplist_local = new ArrayList<ContentProviderOperation>();
			
			if (LOG.isDebug()) {
				LOG.I(TAG, "-----------------------Before Setting------------------------");
				printDBInfo(context, setList);
				LOG.I(TAG, "--------------------------Print End--------------------------");
			}
			
			Uri uri = null;
			for(int i = 0 ; i < setList.size(); i++){
				
				long timeStamp = -1;
				if(null != setList){
					timeStamp = setList.get(i).getTimeStamp();
				}
				
				MediaObject mo = null;
				if (null != setList) {
					mo = setList.get(i).getMediaObject();
				}
				
				// Only a positive timestamp paired with a media object is written; anything else
				// is logged and skipped.
				if(timeStamp > 0 && null != mo){
					
				} else {
					LOG.D(TAG, "[updateToDB] skip once, timeStamp = " + timeStamp + ", mo = " + mo);
					continue;
				}
				
				// Only service type 1 items get an operation: each is matched by _id, receives the
				// new date_user, and has its v_folder cleared.
				if(mo.getServiceType() == 1){
					ContentValues values = new ContentValues();
					values.put("date_user", timeStamp);
					values.putNull("v_folder");
					uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
					ContentProviderOperation.Builder builder = ContentProviderOperation.newUpdate(uri);
					String where = "_id=" + mo.getId();
					builder.withSelection(where, null);
					builder.withValues(values);
					oplist_local.add(builder.build());
				}
			}
			
			LOG.D(TAG, "[updateToDB] oplist_local size = " + oplist_local.size());
			if(oplist_local.size() > 0){
				try {
					// All operations go to the mediamanager authority in one batch. The summed row
					// counts are only logged and do not change the result.
					ContentProviderResult[] ret = context.getContentResolver().applyBatch("mediamanager", oplist_local);
					
					int nCount = 0;
					if (null != ret) {
						for (int i = 0; i < ret.length; i++) {
							nCount += ret[i].count.intValue();
						}
					}
					LOG.D(TAG, "[updateToDB] success count (local) : = " + nCount);
				} catch (Exception e) {
					LOG.W(TAG, "[updateToDB]: exception = " + e.getMessage());
					e.printStackTrace();
					bRet = false;
				}
			}
			
			if (LOG.isDebug()) {
				LOG.I(TAG, "------------------------After Setting------------------------");
				printDBInfo(context, setList);
				LOG.I(TAG, "--------------------------Print End--------------------------");
			}
		} else {
			LOG.W(TAG, "[updateToDB], input hash map is null or input Context is null");
		}
		
		return bRet;
	}
	
	/**
	 * Pairs a media object with the timestamp it should receive.
	 */
	private static class UpdateSet{
		private long mTimeStamp = 0;
		private MediaObject mMediaObject = null;

		UpdateSet(long lTimeStamp, MediaObject mo){
			this.mTimeStamp = lTimeStamp;
			this.mMediaObject = mo;
		}
		
		public long getTimeStamp(){
			return this.mTimeStamp;
		}
		
		public MediaObject getMediaObject(){
			return this.mMediaObject;
		}
	}
}
