/*
 * Runs one search on an AsyncTask worker thread against the collection list that MMService caches
 * for this caller's identify, and reports back only through ISearchTaskCallback. doInBackground
 * fetches the list, turns the key into words and date candidates with SearchRule, tests each
 * collection with getSearchIsMatched, and hands matches to the callback in batches or all at once.
 * The device date format is held in a static field that every task shares until
 * clearSystemDateFormat resets it. setSearchTaskCallback and setUpdatePeriod must be called before
 * the task executes, because doInBackground reads those fields.
 */
package com.htc.mediamanager.search;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.MMService;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.cloudtag.CloudTagCollection;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class SearchTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Every method here is called from doInBackground, so it runs on the worker thread, not the UI
	 * thread.
	 */
	public interface ISearchTaskCallback {
		public void onSearchTaskStateChange(final String searchIdentify, final int taskId,final int event,final String searchKey);  
		public void onGetSearchResult(final String searchIdentify, final int taskId,final int updateMode,final String searchKey,ArrayList<Collection> searchResultList);
		public void onSearchTaskComplete(final String searchIdentify, final int taskId);
	}
	
	private static final String TAG = "SearchTask";
	private String mIdentify;
	private int mTaskID;
	/**
	 * Batch size for partial results; 0 means all matches arrive in one final onGetSearchResult
	 * call.
	 */
	private int mUpdatePeriod = 0;
	private int mUpdateMode = 0;
	private String mSearchKey;
	private SoftReference<MMService> mMMServiceRef;
	private ISearchTaskCallback mISearchTaskCallback;
	private Context mContext;
	private Bundle mExtras = null;
	/**
	 * Read lazily from Settings on the first search and reused by later tasks, so a date-format
	 * change is only seen after clearSystemDateFormat.
	 */
	private static String sSystemDateFormat = null;
	
	public static void clearSystemDateFormat() {
		sSystemDateFormat = null;
	}

	public SearchTask(Context context, int taskId, String identify, MMService mmService,String searchKey,Bundle extras) {
		mContext = context;
		mTaskID = taskId;
		mIdentify = identify;
		// If the service is collected under memory pressure, getCollectionFromMMServiceCache
		// returns null and the search is skipped, though the end events are still sent.
		mMMServiceRef = new SoftReference<MMService>(mmService);
		mSearchKey = searchKey;
		mExtras = extras;
	}
	
	public int getTaskId() {
		return mTaskID;
	}
	
	public void setSearchTaskCallback(ISearchTaskCallback searchTaskCallback) {
		mISearchTaskCallback = searchTaskCallback;
	}
	
	public void setUpdatePeriod(int updatePeriod) {
		mUpdatePeriod = updatePeriod;
		// Only a positive period switches the mode to 1; a later call with 0 clears the period but
		// leaves the mode at 1.
		if(mUpdatePeriod > 0) {
			// continuous update mode
			mUpdateMode = 1;			
		}
	}
	
	public void stopTask() {
		LOG.D(TAG, "[stopTask]");
		// The loop in doInBackground checks isCancelled for each item, so cancelling stops
		// matching and makes the final state event 2005 instead of 2003.
		this.cancel(true);
	}

	@Override
	protected Void doInBackground(Void... params) {
		LOG.D(TAG, "[doInBackground] mSearchKey:" + mSearchKey);
		
		if(mISearchTaskCallback != null) {
			mISearchTaskCallback.onSearchTaskStateChange(mIdentify, mTaskID, 2001, mSearchKey);
		}
		
		final ArrayList<Collection> list = getCollectionFromMMServiceCache();
		if(null == sSystemDateFormat) {
			sSystemDateFormat = Settings.System.getString(mContext.getContentResolver(), Settings.System.DATE_FORMAT);
		}
		
		// A null key or a null or empty list skips matching but still falls through to the end
		// events below.
		if((mSearchKey != null) && (list != null) && (list.size() > 0) && false == isCancelled()) {
			if (mISearchTaskCallback != null) {
				mISearchTaskCallback.onSearchTaskStateChange(mIdentify, mTaskID, 2002, mSearchKey);
			}

			ArrayList<Collection> searchResultList = new ArrayList<Collection>();			
			SearchRule searchRule = new SearchRule(sSystemDateFormat);
			ArrayList<String> allSearchKeyWords = searchRule.getPossibleSearchStrs(mSearchKey);		
			ArrayList<SearchDate> allPossibleSearchDates = searchRule.getSearchDateList(allSearchKeyWords);
			
			for(Collection collectionItem : list) {
				if(isCancelled()) {
					break;
				}
				
				boolean isMatch = getSearchIsMatched(allSearchKeyWords, allPossibleSearchDates, collectionItem);
				if(isMatch) {
					searchResultList.add(collectionItem);
				}
				
				int resultSize = searchResultList.size();
				// A fresh list is made after each delivery, so the callback keeps the one it got.
				// Example: 12 matches with period 5 give batches of 5 and 5 here, then the last 2
				// below. The resultSize > 0 test stops an empty list from being sent right after a
				// reset.
				if(mISearchTaskCallback != null && mUpdatePeriod > 0 && resultSize > 0 && resultSize%mUpdatePeriod == 0 && !isCancelled()) {
					mISearchTaskCallback.onGetSearchResult(mIdentify, mTaskID, mUpdateMode, mSearchKey, searchResultList);
					searchResultList = new ArrayList<Collection>();
				}
			}
			
			// Delivers the remainder, or every match when no period is set; nothing is sent if
			// cancelled.
			if (mISearchTaskCallback != null && !isCancelled() && searchResultList != null && searchResultList.size() > 0) {
				mISearchTaskCallback.onGetSearchResult(mIdentify, mTaskID, mUpdateMode, mSearchKey, searchResultList);
			}
		}
		
		// onSearchTaskComplete is always the last callback, after the final state event.
		if (mISearchTaskCallback != null) {
			if(isCancelled()) {
				mISearchTaskCallback.onSearchTaskStateChange(mIdentify, mTaskID, 2005, mSearchKey);
				
			} else {
				mISearchTaskCallback.onSearchTaskStateChange(mIdentify, mTaskID, 2003, mSearchKey);
			}
			
			mISearchTaskCallback.onSearchTaskComplete(mIdentify, mTaskID);
		}
		
		LOG.D(TAG, "[doInBackground] Search Done");
		return null;
	}
	
	/*
	 * This function will check if the search key words or dates match this collection. If they do, return true, otherwise return false.
	 */
	private boolean getSearchIsMatched(ArrayList<String> allSearchKeyWords, ArrayList<SearchDate> allPossibleSearchDates, Collection collectionItem) {
		boolean isMatch = false;

		// Only timeline collections try the date candidates, and only when no word matched. The
		// source-type check comes before the CloudTagCollection check, so a cloud tag collection
		// with source type 3 is matched by the location rule. Any other collection never matches.
		if(collectionItem instanceof TimelineCollection) {
			TimelineCollection timelineCollection = (TimelineCollection)collectionItem;
			isMatch = timelineCollection.searchByString(allSearchKeyWords.toArray(new String[allSearchKeyWords.size()]));
			LOG.D(TAG, "TimelineCollection searchByString isMatch: " + isMatch);
			if(!isMatch) {
				isMatch = timelineCollection.searchByDate(allPossibleSearchDates.toArray(new SearchDate[allPossibleSearchDates.size()]));
				LOG.D(TAG, "TimelineCollection searchByDate isMatch: " + isMatch);
			}
			
		} else if (collectionItem instanceof AlbumCollection) {
			AlbumCollection ac = (AlbumCollection)collectionItem;
			isMatch = ac.searchByString(allSearchKeyWords.toArray(new String[allSearchKeyWords.size()]));
			LOG.D(TAG, "AlbumCollection searchByString isMatch: " + isMatch);
			
		} else if(collectionItem instanceof VirtualAlbumCollection) {
			VirtualAlbumCollection vc = (VirtualAlbumCollection)collectionItem;
			isMatch = vc.searchByString(allSearchKeyWords.toArray(new String[allSearchKeyWords.size()]));
			LOG.D(TAG, "VirtualAlbumCollection searchByString isMatch: " + isMatch);
			
		} else if(collectionItem.getSourceType() == 3) {
			// location source
			isMatch = LocationCollectionRetriever.isCollectionStringMatched(collectionItem, allSearchKeyWords.toArray(new String[allSearchKeyWords.size()]));
			
		} else if(collectionItem instanceof CloudTagCollection) {
			CloudTagCollection ctc = (CloudTagCollection)collectionItem;
			isMatch = ctc.searchByString(allSearchKeyWords.toArray(new String[allSearchKeyWords.size()]));
			LOG.D(TAG, "CloudTagCollection searchByString isMatch: " + isMatch);
		}
		
		return isMatch;
	}
	
	private ArrayList<Collection> getCollectionFromMMServiceCache() {
		ArrayList<Collection> list = null;
		try {
			MMService mmService = mMMServiceRef.get();
			if(mmService != null) {
				boolean allowNetworkAccess = false;
				// Locking on the class object makes all tasks read the service cache one at a
				// time.
				synchronized (SearchTask.class) {
					if((null != mExtras)) {
						// Network access stays off when extras are absent or the key is missing.
						allowNetworkAccess = mExtras.getBoolean("key_boolean_allow_network_access", false);
					}
					
					list = mmService.getSearchCacheCollectionList(mIdentify, allowNetworkAccess);
				}
			}
		} catch (Exception e) {
			// Any failure leaves list null, which doInBackground handles like an empty cache.
			LOG.W(TAG, "[getCollectionFromMMServiceCache]: exception = " + e.getMessage());
			e.printStackTrace();
		}
		return list;
	}
}
