/*
 * Base list adapter for search results. doSearch posts the keyword as a task to the collection
 * list loader, and the background load clears the shared buffer list and passes the keyword to
 * SearchCollectionManager. Each update copies the buffer under its lock, lets
 * createFormatedSearchList reshape the copy and sends it to the adapter handler. Loading start and
 * end are reported through ISearchCallback, and every update replaces the whole list instead of
 * merging.
 */
package com.htc.album.AlbumSearch;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.CollectionListBaseAdapter;
import com.htc.album.modules.collection.CollectionManager;

import java.util.ArrayList;
import java.util.HashMap;

abstract public class AdapterSearchBase extends CollectionListBaseAdapter<AlbumCollection> {
	
	public interface ISearchCallback {
		public void onSearchStart();
		public void onSearchEnd();
	}
    private ISearchCallback mSearchCallback = null;

	public AdapterSearchBase(Activity activity, Handler handlerUpdater, int serviceType, int mediaType, Bundle ext,
			CollectionManager<? extends AlbumCollection> collectionManager
			, ISearchCallback search_callback) {
		super(activity, handlerUpdater, serviceType, mediaType, ext, collectionManager);
		mSearchCallback = search_callback;
	}
	
	@Override
	public boolean onMessage(Message msg) {
		final int what = msg.what;
		return super.onMessage(msg);
	}
	
	@Override
	public void onNotifyUpdating(boolean isUpdating) {
		// The callback runs before the base class handles the state change; with a null callback
		// the notifications are skipped.
		if(mSearchCallback!=null)
		{
			if(isUpdating) {
				mSearchCallback.onSearchStart();
			} else {
				mSearchCallback.onSearchEnd();
			}
		}
		
		super.onNotifyUpdating(isUpdating);
	}
	
	@Override
	public ArrayList<AlbumCollection> onNewCollectionList() {
		return new ArrayList<AlbumCollection>();
	}

	@Override
	public int getLevel() {
		return SearchCollectionManager.LEVEL_SEARCH;
	}

	@Override
	protected ArrayList<AlbumCollection> sortCollections(HashMap<String, AlbumCollection> collectionsPool) {
		// The pool's map iteration order is kept as is; nothing is sorted here.
		final ArrayList<AlbumCollection> finalList = new ArrayList<AlbumCollection>(collectionsPool.values());
		return finalList;
	}

	@Override
	protected CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context, Bundle arguments) {
		return new SearchCollectionManager(context);
	}

	@Override
	public void registerObserver() {

	}

	@Override
	public void unregisterObserver() {

	}

	/**
	 * Returns false and posts nothing when there is no loader; a null params bundle is replaced by
	 * a new one so the keyword always has a bundle to go into.
	 */
	public boolean doSearch(String keyword, Bundle params) {
		boolean bPost = false;
		if (mCollectionListLoader != null) {
			if (params == null)
				params = new Bundle();

			params.putString("key_search_keyword", keyword);
			mCollectionListLoader.postTask(params);
			bPost = true;
		}

		return bPost;
	}
	
	/**
	 * Subclasses override this to reformat results; the base returns a new list holding the
	 * buffer's items, so the handler never receives mBufferList itself.
	 */
	protected ArrayList<AlbumCollection> createFormatedSearchList(int state) {
		final ArrayList<AlbumCollection> result = new ArrayList<AlbumCollection>(mBufferList);
		return result;
	}
	
	@Override 
	protected void notifyUpdate(int what, int res, int size) {
		// The copy is made under mBufferListLocker so the background load cannot clear the buffer
		// mid-copy; the message carries the state in what, res in arg1 and size in arg2.
		synchronized (mBufferListLocker) {
			final ArrayList<AlbumCollection> formatedBufferList = createFormatedSearchList(what);
				
			final Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = res;
            msg.arg2 = size;
			msg.obj = formatedBufferList;
			
			mAdapterHandler.sendMessage(msg);
		}
		
	}

	@Override
	protected void onLoadCollectionListInBackground(Bundle task, Bundle callerCtx) {
		String searchKeyword = null;
		if (task != null) {
			searchKeyword = task.getString("key_search_keyword", null);
		}

		// A task without a keyword only logs; with a keyword, the old results are cleared before
		// the new search starts.
		if (searchKeyword != null) {

			// clear buffer list
			synchronized (mBufferListLocker) {
				if (mBufferList != null) {
					mBufferList.clear();
				}
				Log.d2("AdapterSearchBase", "[SearchFlow][AdapterSearchBase][PartialLoadFlow][do-search] clear mBufferList. ");
			}
			
			((SearchCollectionManager) mCollectionManager).search(searchKeyword, task);
		}
		Log.d2("AdapterSearchBase", "[SearchFlow] searchKeyword = ", searchKeyword, ", params = ", task);

	}
	
	@Override
    protected UpdateAction getMergeAction(int currentCloudMode, int newCloudMode) { 
        return UpdateAction.REPLACE_LIST;
    }
	

}
