/*
 * Search adapter that groups results into categories through a SearchCategorizationHelper and can
 * expand one category on request. A new search drops queued tasks and resets the helper before
 * posting. Each update feeds the whole buffer into the helper between putBegin and putEnd and
 * sends the helper's list onward. doMore posts a separate task that, on the loader thread, has the
 * helper append more items to one category and sends the result under code 124356, which onMessage
 * installs as the shown list.
 */
package com.htc.album.AlbumSearch;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;

import com.htc.album.AlbumUtility.ListViewItemLayoutMapper;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutMapper;

import java.util.ArrayList;

public class AdapterSearchCategory extends AdapterSearchBase implements IListViewLayoutMapper {
	
	private SearchCategorizationHelper mCategorizationHelper = null;
	
	public AdapterSearchCategory(Activity activity, Handler handlerUpdater, int serviceType, int mediaType, Bundle ext,
			CollectionManager<? extends AlbumCollection> collectionManager, AdapterSearchBase.ISearchCallback search_callback) {
		super(activity, handlerUpdater, serviceType, mediaType, ext, collectionManager, search_callback);
	}

	@Override
	public String getIdentity() {
		return "AdapterSearchCategory";
	}
	
	/**
	 * Without a helper, results pass through uncategorized and more-tasks send nothing.
	 */
	public void setSearchCategorizer(SearchCategorizationHelper cat_helper) {
		mCategorizationHelper = cat_helper;
	}
	
	@Override
	public boolean doSearch(String keyword, Bundle params) {
		// Queued tasks are removed and the helper is reset before posting, so the new search
		// starts from empty categories.
		if (mCollectionListLoader != null) {
			mCollectionListLoader.removeAllTasks();
		}
		
		if (mCategorizationHelper != null) {
			mCategorizationHelper.reset();
		}
		
		return super.doSearch(keyword, params);
	}
	
	/**
	 * Returns true once the task is posted; more_item travels in the bundle as a Parcelable, and
	 * the work happens in onLoadCollectionListInBackground.
	 */
	public boolean doMore(AlbumCollection more_item) {
		boolean bPost = false;
		Bundle ext = new Bundle();
		ext.putBoolean("key_search_more", true);
		ext.putParcelable("key_search_more_item", more_item);
		
		mCollectionListLoader.postTask(ext);
		bPost = true;
		
		return bPost;
	}
	@Override
	protected void onLoadCollectionListInBackground(Bundle task, Bundle callerCtx) {
		boolean isMore = false;
		if (task != null) {
			isMore = task.getBoolean("key_search_more", false);
		}
		
		if (isMore) {
			
			// Holding mBufferListLocker keeps the append from overlapping createFormatedSearchList
			// feeding the helper.
			synchronized (mBufferListLocker) {
				
				if (mCategorizationHelper != null) {
					final AlbumCollection more_item = (AlbumCollection) task.getParcelable("key_search_more_item");
					
					mCategorizationHelper.appendMore(more_item);
					final ArrayList<AlbumCollection> resultList = mCategorizationHelper.get();
					
					// prepare message
					final Message msg = Message.obtain();
					msg.what = 124356;
					msg.obj = resultList;
					
					// send message
					mAdapterHandler.sendMessage(msg);
				}
				
			}
		} else {
			super.onLoadCollectionListInBackground(task, callerCtx);
		}
		
	}
	
	@Override
	public boolean onMessage(Message msg) {
		boolean bResult = false;
		
		switch (msg.what) {
		case 124356:
			// The helper's list replaces mList directly before the view refreshes; this case
			// returns false, while other codes go to the base class.
			final ArrayList<AlbumCollection> resultList = (ArrayList) msg.obj;
			mList = resultList;
			notifyDataSetChanged();
			if (Constants.DEBUG) {
				Log.d2("AdapterSearchCategory", "[HTCAlbum][AdapterSearchCategory][onMessage]: MSG_COLLECTIOIN_LIST_MORE_UPDATE: ", resultList.size());
			}
			break;
		default:
			bResult = super.onMessage(msg);
			break;
		
		}
		
		return bResult;
	}

	@Override
	protected ArrayList<AlbumCollection> createFormatedSearchList(int state) {
		final ArrayList<AlbumCollection> result = new ArrayList<AlbumCollection>(mBufferList);
		if (mCategorizationHelper != null) {
			if (Constants.DEBUG) {
				Log.d2("AdapterSearchCategory", "[HTCAlbum][AdapterSearchCategory][createFormatedSearchList]: state: ", (state + " : " + result.size()));
			}	
			
			// putBegin receives true once partial loading has stopped, so the helper can tell
			// intermediate updates from the final one.
			mCategorizationHelper.putBegin(/*isFinished*/!isPartialLoading());
			for (AlbumCollection item : result) {
				mCategorizationHelper.put(item);
				if (Constants.DEBUG) {
					Log.d2("AdapterSearchCategory", "[HTCAlbum][AdapterSearchCategory][createFormatedSearchList]: add: ", (item.getSourceType() + " : " + item.getDisplayName()));
				}
			}
			mCategorizationHelper.putEnd();
			
			// With a helper, the returned list is the helper's output, not the copy.
			return mCategorizationHelper.get();
		}
		return result;
	}
	
    /** [Interface] IListViewLayoutMapper **/
	/**
	 * The data's count
	 * 
	 * @return The data's count
	 */
	public int getDataCount() {
		return super.getCount();
	}

	/**
	 * Converting Row Index to Item Index
	 * 
	 * @return Converting result
	 */
	public SparseArray<ListViewItemLayoutMapper.ItemIndexList> getRow2ItemIndexMapper() {
		// No row-to-item mapping is supplied; both mappers return null.
		return null;
	}

	/**
	 * Converting Item Index to Row Index
	 * @return Converting result
	 */
	public SparseArray<ListViewItemLayoutMapper.RowIndex> getItem2RowIndexMapper() {
		return null;
	}
	
	/**
	 * Get value of the LandScape mode
	 * 
	 * @return  If the current layout type is LandScape, it will return true. 
	 *          Conversely, if it is not in the LandScape, it will return false.
	 */
	public boolean isLandScape() {
		return false;
	}
	/**
	 * Set value of the LandScape mode
	 */
	public void setLandScape(boolean landScape) {
		
	}

	@Override
	public boolean isEnabled(int position) {
		final int itemIdx = position;
		final AlbumCollection collection = getItem(itemIdx);
		// Separator rows, whose type is collection_album_separator as set by
		// AlbumCategoryCollection, cannot be selected; every other row can.
		final boolean isEnabled = !"collection_album_separator".equals(collection.getType());
		
		return isEnabled;
	}
	
}
