/*
 * Abstract list adapter for album collections that fills its list from two background sources: a
 * file cache read on a FileCacheController thread, and a fresh list requested from a
 * CollectionManager on a CollectionListLoader thread. Both sources go through updateList, which,
 * under mBufferListLocker, asks getMergeAction whether to replace, merge into or skip mBufferList,
 * based on the buffer's state code and the incoming one. notifyUpdate then copies the buffer and
 * posts the copy to mAdapterHandler, where onMessage swaps in mList and sets mLoadState. Removals
 * record the removed collection's type and id, so the buffer can drop it before the next request.
 * onLoadData creates both threads; onUnloadData stops them and marks the adapter released.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.SectionIndexer;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.common.SimpleThreadTask;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class CollectionListBaseAdapter<C extends AlbumCollection> extends ObserverAdapter implements SectionIndexer {
	/**
	 * Message codes for lists posted to mAdapterHandler: one carries a file-cache list, the other
	 * a collection-manager list; onMessage passes any other code to the superclass.
	 */
	private static final int MSG_CACHE_LIST_UPDATE = 124354;
	private static final int MSG_COLLECTIOIN_LIST_UPDATE = 124355;
	
	/**
	 * State code of the last list handled by onMessage, taken from msg.arg2; isPartialLoading is
	 * true for any value except 100 and 600.
	 */
	private int mNewListState = 100;
	
	protected ArrayList<C> mList = null;
	protected CollectionManager<C> mCollectionManager = null;
	protected Bundle mExtras = null;
	/**
	 * Source of the current mList: GROUPING while a load runs, CACHE or FULLCACHE after a
	 * file-cache message, LATEST after a collection-manager message, after which cache messages no
	 * longer replace mList.
	 */
	private SceneAdapter.RETRIEVER_MODE mLoadState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
	/**
	 * Set when the first collection-manager list is applied; nothing in this class resets it.
	 */
	private boolean mIsAdapterLatest = false;
	protected Handler mAdapterHandler = null;
    /**
     * Set by onNotifyUpdateComplete; getAdapterUpdatingFlag maps it to 2, otherwise 1, and
     * onLoadData reads the file cache only while the flag is 1.
     */
    private boolean mAdapterSet = false;
	/**
	 * Set by onUnloadData; afterwards onMessage handles nothing and requestWriteCache refuses new
	 * writes.
	 */
	private boolean mIsAdapterReleased = false;
    private FileCacheController mFileCacheController = null;
    protected CollectionListLoader mCollectionListLoader = null;
    /**
     * True only when the constructor had to build the manager itself; then this adapter registers
     * observers on it and releases it on unload, while a manager passed in is left alone.
     */
    private boolean mIsSelfCreatedCollectionManager = false;
    
    /**
     * State code of mBufferList, fed to getMergeAction. Besides incoming codes it can hold 500
     * after a file-cache merge and 700 after a full merge; starting at 100 makes the first update
     * a replace.
     */
    protected int mBufferListState = 100;
    /**
     * Working list built from background updates; guarded by mBufferListLocker, written in
     * updateList and copied in notifyUpdate, so the list handed to mList is a separate copy.
     */
    protected ArrayList<C> mBufferList = null;
    protected final Object mBufferListLocker = new Object();
	/**
	 * Type and id of the last collection removed by removeItem. While both are set, an incoming
	 * collection-manager list is not applied; removeBufferListCollection drops the match from
	 * mBufferList and clears them.
	 */
	private String mRemovedCollectionType = null;
	private String mRemovedCollectionID = null;
    /**
     * Bound to the manager in onBindCollectionMgr; turns manager callbacks into updateList calls.
     */
    private CollectionListUpdateHandler mListUpdateHandler = new CollectionListUpdateHandler();
    private IFileCacheListener mFileCacheOperationListener = null;

    public CollectionListBaseAdapter(Activity activity, Handler adapterHandler, int serviceType, int mediaTypes, Bundle extras, CollectionManager<? extends AlbumCollection> collectionManager) {
		super(activity, adapterHandler, serviceType, mediaTypes);
		
		// The subclass supplies the starting list; getCount and getItem treat a null list as
		// empty.
		mList = onNewCollectionList();
		mExtras = extras;
		
		// With no manager given, the subclass builds one and this adapter takes ownership; the
		// default onNewCollectionManager returns null, leaving mCollectionManager null.
		if(collectionManager == null) {
			collectionManager = onNewCollectionManager(activity, mExtras);
            mIsSelfCreatedCollectionManager = true;
		}
		
		// Unchecked cast: the caller must pass a manager whose collections are of type C.
		mCollectionManager = (CollectionManager<C>) collectionManager;
		
		if(Constants.DEBUG) {
			Log.d2("CollectionListBaseAdapter", "[CollectionListBaseAdapter] identity = ", getIdentity(), ", collectionManager = ", (mCollectionManager!=null ? mCollectionManager.hashCode() : null), ", mIsSelfCreatedCollectionManager = ", mIsSelfCreatedCollectionManager);
		}
		
		onBindCollectionMgr();
		// The no-argument Handler uses the constructing thread's looper, so onMessage, and every
		// replacement of mList by a load, runs on that thread while the worker threads only touch
		// the buffer.
		mAdapterHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (!onMessage(msg)) super.handleMessage(msg);
			}
		};			
	}

    public void onBindCollectionMgr() {
    	if (mCollectionManager != null) {
    		// The level tells the manager which list to report to mListUpdateHandler; getLevel is
    		// also passed to requestCollectionList.
    		mCollectionManager.bind(getLevel(), mListUpdateHandler);
    	}
    }
    
    /**
     * Items kept in the preload cache. writeCache also writes the full cache when a list is longer
     * than this, and loadCache reads the full cache when the preload header reports more, e.g. 40
     * > 24.
     */
    protected int getPreloadCacheSize() {
        return 24;
    }
    
    protected CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context, Bundle bundle) {
		return null;	
	}
    
    public CollectionManager<? extends AlbumCollection> getCollectionManager() {
		return mCollectionManager;	
	}
    
	@Override
	public boolean onMessage(Message msg) {
		boolean bRet = false;
		// Returning false once released lets the Handler fall back to its default handling.
		if(mIsAdapterReleased) {
			return bRet;
		}
		
		bRet = true;
		switch (msg.what) {
		case MSG_CACHE_LIST_UPDATE: {
			Log.w("CollectionListBaseAdapter", "[onMessage] file cache list update, mLoadState = " + mLoadState);
			// The state is stored before the LATEST check, so isPartialLoading follows even a
			// cache list that is then dropped.
			mNewListState = msg.arg2;
			
			// A cache list must not overwrite a list already received from the manager.
			if(mLoadState == SceneAdapter.RETRIEVER_MODE.LATEST) {
				break;
			}
			
			ArrayList<C> newList = (ArrayList<C>) msg.obj;
			mList = newList;
			// loadCache posts the preload list with arg1 1 (state 200) and the full list with arg1
			// 2 (state 300), so arg1 2 means FULLCACHE.
			mLoadState = ((2 == msg.arg1) ? SceneAdapter.RETRIEVER_MODE.FULLCACHE : SceneAdapter.RETRIEVER_MODE.CACHE);

			if(Constants.DEBUG) {
				Log.d2("CollectionListBaseAdapter", "[MMFlow][MSG_CACHE_LIST_UPDATE] mLoadState = ", mLoadState, ", mList = ", (mList==null ? null : mList.size()), ", mNewListState = ", mNewListState, ", isPartialLoading = ", this.isPartialLoading());
			}
			
			onLoadDataEnd(getAdapterUpdatingFlag());
			break;
		}
		case MSG_COLLECTIOIN_LIST_UPDATE: {
			Log.w("CollectionListBaseAdapter", "[onMessage] collection list update");
			mNewListState = msg.arg2;
			// A removal is still pending, so the incoming list may contain the removed item; mList
			// already lacks it. The observed-change mark makes the next onLoadData call setDirty
			// on the manager.
			boolean isBufferListDirty = isBufferListDirty();
			if(!isBufferListDirty) {
				ArrayList<C> newList = (ArrayList<C>) msg.obj;
				mList = newList;
			}
			else {
				// Removals are still pending; keep the current list
				setObservedDataChange();
			}
			
			mLoadState = SceneAdapter.RETRIEVER_MODE.LATEST;
			mIsAdapterLatest = true;
			
			if(Constants.DEBUG) {
				Log.d2("CollectionListBaseAdapter", "[MMFlow][MSG_COLLECTIOIN_LIST_UPDATE] mLoadState = ", mLoadState, ", mList = ", (mList==null ? null : mList.size()), ", isBufferListDirty = ", isBufferListDirty, ", mNewListState = ", mNewListState, ", isPartialLoading = ", this.isPartialLoading());
			}

			onLoadDataEnd(getAdapterUpdatingFlag());
			// Only a 600 list turns updating off; a partial 400 list leaves it running.
			if(600 == msg.arg2) {
				this.onNotifyUpdating(false);
			}
			break;
		}
		default:
			bRet = super.onMessage(msg);
			break;
		}
		
		return bRet;
	}
	
	public boolean isPartialLoading() {
		// True for partial or cache states such as 200, 300 or 400; used by isLoadingInProgress.
		if((mNewListState != 600) && (mNewListState != 100)) {
			return true;
		}
		
		return false;
	}

    @Override
    public void onNotifyUpdateComplete() {
        mAdapterSet = true;
        super.onNotifyUpdateComplete();
    }

	@Override
	public int getCount() {
		int retval = 0;
		if (null != mList && mList.size()>=0) {retval = mList.size();}
		return retval;
	}
	
	@Override
	public C getItem(int position) {
		// Returns null for a null list or an out-of-range position instead of throwing.
		C retData = null;
		if(mList != null) {
			try {
				retData = mList.get(position);
			}
			catch(IndexOutOfBoundsException e) {
				if(Constants.DEBUG) Log.d2("CollectionListBaseAdapter", "[getItem]: ", e);
			}
		}
		return retData;	
	}
	
	@Override
	public void onLoadData() {
		// When the superclass reports a lock and arranges a refresh, this load is skipped.
		boolean isLockAndRefresh = checkLocAndSetRefreshIfNecessary();
		if(true == isLockAndRefresh) { 
			return; 
		}
		
		// The flag is read before appendUpdateFlag changes anything; it is 1 until the first
		// completed update and 2 afterwards.
		int updatingFlag = getAdapterUpdatingFlag();
		appendUpdateFlag(0);
		appendUpdateFlag(updatingFlag);
		
		try { registerObserver(); }
		catch(Exception e) { Log.w("CollectionListBaseAdapter", "[onLoadData]: " + e, e); }

        // A change observed since the last load is passed on to the manager before its list is
        // requested.
        if (isObservedDataChange()) {
            mCollectionManager.setDirty();
        }

		onLoadDataBegin();
		
		boolean isDisableLoadCache = false;
		// The flag is one-shot: it is removed after reading, so only this load skips the cache.
		if(mExtras != null) {
			isDisableLoadCache = mExtras.getBoolean("disable_load_cache");
			mExtras.remove("disable_load_cache");
		}
		
		if(isDisableLoadCache) {
			// The loader thread posts the same message when showSceneLoadingDialog returns true.
			onPostMessage(20038, null, 0);
		}
		
		mLoadState = SceneAdapter.RETRIEVER_MODE.GROUPING;
		
		// Both threads are created on first use and reused by later loads; onUnloadData quits and
		// clears them.
		if(mFileCacheController == null) {
		    mFileCacheController = new FileCacheController(); 
		    mFileCacheController.start();
		}
		
		// The cache is read only before the first completed update; later reloads go straight to
		// the manager.
		if(1 == updatingFlag && !isDisableLoadCache) {
			FileCacheTask task = new FileCacheTask();
			task.type = FileCacheTask.TASK_TYPE_LOAD_CACHE;
			mFileCacheController.postTask(task);
			Log.w("CollectionListBaseAdapter", "[onLoadData] Start file cache loader");
		}
		
		if(mCollectionListLoader == null) {
			mCollectionListLoader = new CollectionListLoader();
			mCollectionListLoader.start();
		}
		
	    // The task argument is null; the loader calls onLoadCollectionListInBackground whatever it
	    // receives.
	    mCollectionListLoader.postTask(null);
        Log.w("CollectionListBaseAdapter", "[onLoadData] Start collection list loader");
	}
	
	protected boolean showSceneLoadingDialog() { 
		return false;
	}
	
	@Override
	public void setIntermediateDataBundle(Bundle extras) {
		super.setIntermediateDataBundle(extras);
		// A null bundle keeps the previous extras.
		if(extras != null ) mExtras = extras;
	}
	
	@Override
    protected void onLoadDataCancelled() {
		// Only sets a flag that loadCache checks before posting; messages already sent are not
		// withdrawn.
		if(mFileCacheController != null) mFileCacheController.cancelLoadCache();		
        super.onLoadDataCancelled();
    }
   
	@Override
	public void onUnloadData() {
		// Marked first, so handler messages that arrive during or after teardown are ignored.
		mIsAdapterReleased = true;
		if(mCollectionListLoader != null) {
			mCollectionListLoader.quit();
			mCollectionListLoader = null;
		}
		
		if(mFileCacheController != null) {
			mFileCacheController.quitSafely();
			mFileCacheController = null;
		}
		
		// A manager that was passed in belongs to someone else and is not released.
		if(mIsSelfCreatedCollectionManager && mCollectionManager != null) {
			mCollectionManager.release();
		}
		
		super.onUnloadData();
	}
	
	/**
	 * Called from notifyUpdate, under mBufferListLocker, with the copy about to be posted; the
	 * default does nothing.
	 */
	public synchronized void onBackgroundListReadyNotify(ArrayList<C> list) {
		
	}
	
	public SceneAdapter.RETRIEVER_MODE getLastLoadState() {
		return mLoadState;
	}
	
	private boolean isBufferListDirty(){
		
		// Dirty means a removal has been recorded but not yet applied to mBufferList.
		boolean isDirty = false;
		if (mRemovedCollectionType != null && mRemovedCollectionID != null){
			isDirty = true;
		}
		
		if(Constants.DEBUG) Log.d2("CollectionListBaseAdapter", "[CollectionListBaseAdapter][PartialLoadFlow][removeItem] bufferList isDirty = ", isDirty);
		
		return isDirty;
	}
	
	public void removeItem(int position) {
		
		try	{
			// Removes from mList itself. A bad position or a null list is caught and logged, and
			// the removal is recorded only when both type and id are non-null.
			C data = mList.remove(position);   
			String collectionType = (data == null ? null : data.getType());
			String collectionID = (data == null ? null : data.getId());
			
			if (collectionID != null && collectionType != null){
				mRemovedCollectionType = collectionType;
				mRemovedCollectionID = collectionID;
			}
			
			if(Constants.DEBUG) Log.d2("CollectionListBaseAdapter", "[CollectionListBaseAdapter][removeItem] collectionType = ", collectionType, ", collectionID = ", collectionID, ", index = ", position);

		} catch (Exception ex) {
			Log.d2("CollectionListBaseAdapter", "[removeItem] ex, ", ex, " index ", position);
		}
	
		// Once the list is empty, requestWriteCache queues a write of the empty list.
		if (getCount() == 0)
			requestWriteCache();
	}
	
	public void removeItem(String collectionType, String collectionID) {
		
		ArrayList<C> source = mList;
		// Null arguments or an empty list do nothing.
		if(collectionType == null || collectionID == null || (source == null || source.size() <= 0) ) {
			return;
		}
		
		C removeCollection = null;
		for (AlbumCollection data : source) {
			if(data == null) continue;
			
			String type = data.getType();
			String id = data.getId();
			
			// Matches on both type and id; only the first match is removed and recorded.
			if (collectionType.equals(type) && collectionID.equals(id)) {
				removeCollection = (C) data;
				break;
			}
		}
		
		if(removeCollection != null) {
			try {
				boolean removeRes = source.remove(removeCollection);
				
				mRemovedCollectionType = collectionType;
				mRemovedCollectionID = collectionID;

				if(Constants.DEBUG) Log.d2("CollectionListBaseAdapter", "[CollectionListBaseAdapter][removeItem] targetCollectionType = ", collectionType, ", targetID = ", collectionID, ", removeRes = ", removeRes);
				
			} catch (Exception ex) {
				Log.d2("CollectionListBaseAdapter", "[removeItem] ex, ", ex, ", targetCollectionType = ", collectionType, ", targetID ", collectionID);
			}
			
			if (getCount() == 0)
				requestWriteCache();
		}
	}
	
	public void setSceneDisplayControl(ISceneDisplayControl dataChangeListener) {
	}
	
	@Override
	public Bundle getDataBundle() {
		return mExtras;
	}
	
	@Override
	public boolean enableBroadcastNotify() {
		return true;
	}
	
	@Override
	public int getPositionForSection(int section) {
		return 0;
	}
	
	@Override
	public int getSectionForPosition(int position) {
		return 0;
	}
	
	@Override
	public Object[] getSections() {
		return new String[] {" "};
	}
	
	/**
	 * Work item for the cache thread: type picks load or write, and sourceList is used only for
	 * writes.
	 */
	private class FileCacheTask {
		public static final int TASK_TYPE_LOAD_CACHE = 100;
		public static final int TASK_TYPE_WRITE_CACHE = 101;
		
		public ArrayList<C> sourceList = null;
		public int type = -1;
		
		public FileCacheTask() {
			sourceList = null;
			type = -1;
		}
	}
	
	public interface IFileCacheListener {
		public void onFileCacheOperationEnd();
	}

	/**
	 * Runs cache loads and writes in the background. The requestFullCache and cancelLoadCache
	 * flags are shared with callers on other threads.
	 */
	private class FileCacheController extends SimpleThreadTask<FileCacheTask, Boolean> {
		boolean requestFullCache = false;
		boolean cancelLoadCache = false;
		
		public FileCacheController() {
			super();
			this.setName("FileCacheController");
		}
		
		@Override
		public void postTask(FileCacheTask param) {
			// Queued tasks are dropped first, so only the newest request waits, e.g. a write
			// posted before a queued load starts replaces that load.
			removeAllTasks();
			super.postTask(param);
		}

		@Override
		protected void onPreExecute(FileCacheTask params) {
		}

		@Override
		protected Boolean doInBackground(FileCacheTask params, Bundle arg1) {
			Boolean retVal = false;
			// A null task returns false; any non-null task returns true even if its type matches
			// neither case.
			if(params == null) return retVal;
			
			if(params.type == FileCacheTask.TASK_TYPE_LOAD_CACHE) loadCache();
			else if(params.type == FileCacheTask.TASK_TYPE_WRITE_CACHE) writeCache(params.sourceList);
			
			retVal = true;
			return retVal;
		}

		@Override
		protected void onCancelled(Boolean result) {
		}

		@Override
		protected void onPostExecute(Boolean result, Bundle extra) {
			// Called after each finished task, whether it was a load or a write.
			if(mFileCacheOperationListener != null) 
				mFileCacheOperationListener.onFileCacheOperationEnd();
		}

		public void cancelLoadCache() {
			cancelLoadCache = true;
			Log.w("CollectionListBaseAdapter", "[FileCacheController][cancelLoadCache] cancel file cache");
		}
		
		private void loadCache() {
			try {
				Log.w("CollectionListBaseAdapter", "[FileCacheController][loadCache] ++ ");
				// Both flags are reset, so an earlier cancel or full-cache request does not carry
				// into this run.
				requestFullCache = false;
				cancelLoadCache = false;
				
				ArrayList<C> cacheList = null;
				Context context = mContext;
				
				if(requestPreloadCache()) {
					// The cache header reports its item count; more than getPreloadCacheSize
					// switches on the full-cache read below, e.g. 40 against the default 24.
					AlbumCacher.IFileCacheHeader headerInfo = new AlbumCacher.IFileCacheHeader() {
						
						@Override
						public void onMaxCount(int nMaxCount) {
							if(nMaxCount > CollectionListBaseAdapter.this.getPreloadCacheSize()) {
								Log.w("CollectionListBaseAdapter", "[FileCacheController][loadCache]: enable full size: " + nMaxCount);
								requestFullCache = true;
							}
						}
					};
					cacheList = onLoadPreloadCache(context, headerInfo);
					if(cacheList != null && cacheList.size() > 0 && allowPreloadCacheUpdate(cacheList)) {
						Log.i("CollectionListBaseAdapter", "[FileCacheController][loadCache] load from preload cache: " + cacheList.size());
						
						// A cancel arriving after the read drops the preload result and also skips
						// the full-cache stage.
						if(cancelLoadCache) return;
						updateList(MSG_CACHE_LIST_UPDATE, 1, 200, cacheList);
					}
				}
				
				if(!cancelLoadCache)  {
					cacheList = null;
					// The full cache is read when the header asked for it or when the subclass
					// always wants it.
					if(requestFullCache || requestFullCache()) {
						cacheList = onLoadFullCache(context);
					}
					
					if(cacheList != null && cacheList.size() > 0) {
						Log.i("CollectionListBaseAdapter", "[FileCacheController][loadCache] load from full cache: " + cacheList.size()); 												
						
						if(!cancelLoadCache) updateList(MSG_CACHE_LIST_UPDATE, 2, 300, cacheList);
					}
				}
			
			}
			catch(Exception ex) {
				Log.w2("CollectionListBaseAdapter", "[FileCacheController][loadCache] e, ", ex);
			}
		}
		
		private boolean writeCache(ArrayList<C> sourceList) {
			boolean result = false;
			
			if(sourceList == null) {
				return result;
			}
			
			try {
				Log.d2("CollectionListBaseAdapter", "[FileCacheController][writeCache] ++");
				int nPreloadSize = CollectionListBaseAdapter.this.getPreloadCacheSize();
				// e.g. 30 items with a preload size of 24 writes both caches; 24 or fewer writes
				// only the preload cache, which is given the size limit.
				boolean reqesutFullCache = nPreloadSize < sourceList.size();
					
				onWritePreloadCache(mContext, sourceList, nPreloadSize);
				if(reqesutFullCache) {
					onWriteFullCache(mContext, sourceList);
				}
				
				Log.d2("CollectionListBaseAdapter", "[FileCacheController][writeCache] --, reqesutFullCache = ", reqesutFullCache);
				result = true;
			}
			catch(Exception ex) {
				Log.w2("CollectionListBaseAdapter", "[FileCacheController][writeCache] e, ", ex);
			}
			
			return result;
		}
	}
	
	/**
	 * The base hooks load nothing, so without overrides the cache stage posts no list.
	 */
	protected ArrayList<C> onLoadPreloadCache(Context context, AlbumCacher.IFileCacheHeader headerInfo) {
		ArrayList<C> retVal = null;
		return retVal;
	}
	protected ArrayList<C> onLoadFullCache(Context context) { 
		ArrayList<C> retVal = null;
		return retVal;
	}
	
	protected void onWritePreloadCache(Context context, ArrayList<C> sourceList, int nPreloadSize) {}
	protected void onWriteFullCache(Context context, ArrayList<C> sourceList) {}
	
	protected boolean requestWriteCache() {
		// Writes the current mList rather than the buffer.
		return requestWriteCache(mList);
	}
	
	protected synchronized boolean requestWriteCache(ArrayList<C> listSource) {
		boolean result = false;
		// Returns false when released, when the source is null, or before onLoadData has created
		// the cache thread.
		if(mIsAdapterReleased || listSource == null || mFileCacheController == null) return result;
		ArrayList<C> newList = onNewCollectionList();
		if (newList == null) return result;
		
		try {
			int size = listSource.size();
			Log.d2("CollectionListBaseAdapter", "[requestWriteCache] list size = ", size);
			// The copy goes into a fresh list, so the cache thread's list is unaffected by later
			// changes to the caller's list.
			newList.addAll(listSource);
			
			FileCacheTask task = new FileCacheTask();
			task.type = FileCacheTask.TASK_TYPE_WRITE_CACHE;
			task.sourceList = newList;
			
			// Any cache load in progress is cancelled, so it cannot post an older cached list over
			// what is being written.
			mFileCacheController.cancelLoadCache();
			mFileCacheController.postTask(task);
		}
		catch(Exception ex) {
			Log.d2("CollectionListBaseAdapter", "[requestWriteCache] ex, ", ex);
		}
		
		// Returns true once a list was built, even if the copy or the post threw.
		result = true;
		return result;
	}
	
	private void updateEmptyCollectionList() {
		// Queued cache lists are dropped so they cannot follow the empty list.
		mAdapterHandler.removeMessages(MSG_CACHE_LIST_UPDATE);
		
		ArrayList<C> newList = onNewCollectionList();
		// State 100 makes getMergeAction choose REPLACE_LIST for every buffer state, and
		// notifyUpdate also writes the empty list to the cache.
		updateList(MSG_COLLECTIOIN_LIST_UPDATE, 0, 100, newList);
	}
	
	public void setFileCacheListener(IFileCacheListener listener) {
		mFileCacheOperationListener = listener;
	}
	
	/**
	 * Each posted task runs onLoadCollectionListInBackground; results come back through the
	 * manager's listener, not onPostExecute.
	 */
	public class CollectionListLoader extends SimpleThreadTask<Bundle, Void> {
		
		public CollectionListLoader() {
			super();
			this.setName("CollectionListLoader");
		}
		
		@Override
		protected void onPreExecute(Bundle params) {
		}

		@Override
		protected Void doInBackground(Bundle params, Bundle extra) {
			if(CollectionListBaseAdapter.this.showSceneLoadingDialog())  {
				onPostMessage(20038, null, 0);
			}
			
			onLoadCollectionListInBackground(params, extra);
			
			return null;
		}

		@Override
		protected void onCancelled(Void result) {			
		}

		@Override
		protected void onPostExecute(Void result, Bundle extra) {
		}
	}

	protected boolean requestPreloadCache() {
        return true;
    }
	
	protected boolean requestFullCache() {
        return false;
    }
	
	protected boolean allowPreloadCacheUpdate(ArrayList<C> cacheList) {
	    return true;
	}
        
    protected void onLoadCollectionListInBackground(Bundle bundle, Bundle extra) {
    	// If storage is not ready, an empty list is published instead of querying the manager.
    	if (!DeviceStorageManager.isAllStorageReady(mContext)) {
			Log.w("CollectionListBaseAdapter", "[CollectionListLoader][run] Storage not ready, skip background load DB!!");
			updateEmptyCollectionList();
			return;
		}
    	
    	// Any pending removal is applied to the buffer before requesting, so merged results do not
    	// reinstate the removed item.
    	removeBufferListCollection();
    	mCollectionManager.requestCollectionList(mServiceType, mMediaTypes, getLevel(), mExtras);
		
	}
    
    private boolean removeBufferListCollection() {
		boolean retval = false;
		
		// The fields are read into locals once; the recorded removal is cleared whether or not a
		// match is found, and also on an exception.
		String removedCollectionType = mRemovedCollectionType;
		String removedCollectionID = mRemovedCollectionID;
		
		if (removedCollectionType == null || removedCollectionID == null) {
			Log.d2("CollectionListBaseAdapter", "[CollectionListBaseAdapter][removeItem] removedCollectionType = ", removedCollectionType, ", removedCollectionID = ", removedCollectionID);
            return retval;
        }
		
		try	{
			int removeIndex =-1;
			C removeCollection =null;
			synchronized(mBufferListLocker) {
				ArrayList<C> list = mBufferList;
				int size = (list == null) ? 0 : list.size();
	
				for (int index=0; index<size; ++index) {
					C collection = list.get(index); 
					
					String collectionType = null;
					String collectionID = null;
					if(collection != null) {
						collectionType = collection.getType();
						collectionID = collection.getId();
					}
					
					if (collectionType != null && collectionID != null && removedCollectionType.equals(collectionType) && removedCollectionID.equals(collectionID)) {
						removeIndex = index;
						break;
					}
				}
				
				// Only the first match is removed; the result is true only when an item was
				// actually taken out.
				if (removeIndex >= 0) {
					removeCollection = mBufferList.remove(removeIndex);
					retval = (removeCollection != null);
				}
				
				if(Constants.DEBUG) Log.d2("CollectionListBaseAdapter", "[CollectionListBaseAdapter][removeItem] mBufferList removed. name = ", removeCollection == null ? null : removeCollection.getDisplayName(), ", removedCollectionType = ", removedCollectionType, ", removedCollectionID = ", removedCollectionID, ", retval = ", retval);
			}
			
			mRemovedCollectionType = null;
			mRemovedCollectionID = null;
			
		} 	
		catch (Exception ex) {
			Log.d2("CollectionListBaseAdapter", "[CollectionListBaseAdapter][removeItem] mBufferList removed. e = ",ex);
			mRemovedCollectionType = null;
			mRemovedCollectionID = null;
		}
		
		return retval;
	}

	@Override
	public void registerObserver() {
		// Observers are registered only for a manager this adapter owns; for a shared one, neither
		// the superclass nor the manager registration happens.
		if(mIsSelfCreatedCollectionManager) {
			super.registerObserver();
			if (mCollectionManager != null) 
				mCollectionManager.registerOnCollectionChangeListener(CollectionListBaseAdapter.this);
		}
				
	}
	
	@Override
	public void unregisterObserver() {
		if(mIsSelfCreatedCollectionManager) {
			if(mCollectionManager != null) 
				mCollectionManager.unRegisterOnCollectionChangeListener();
			super.unregisterObserver();
		}
	}
	
	private class CollectionListUpdateHandler implements CollectionManager.OnCollectionListUpdateListener<C> {

		@Override
		public void onUpdateStart() {
		}

		@Override
		public boolean onUpdate(int collectionListState, ArrayList<C> collectionList) {
			// For a 600 list, queued cache messages are removed first so a cache list cannot land
			// after it. A 400 list is forwarded only if the subclass accepts it, and other states
			// are ignored.
			if(600 == collectionListState) {
				mAdapterHandler.removeMessages(MSG_CACHE_LIST_UPDATE	);
				updateList(MSG_COLLECTIOIN_LIST_UPDATE, 0, collectionListState, collectionList);
			}
			else if(400 == collectionListState && isSatisfyPartialLoadCondition(collectionList)) {
				updateList(MSG_COLLECTIOIN_LIST_UPDATE, 0, collectionListState, collectionList);
			}
			
			return true;
		}
		
		@Override
		public void onUpdateError() {
			// A manager error publishes an empty list.
			updateEmptyCollectionList();
		}
	}
	
	public boolean isAdapterLatestMode() {
		return mIsAdapterLatest;
	}
	
	private int getAdapterUpdatingFlag() {
		return mAdapterSet ? 2 : 1;
	}
	
	/**
	 * Called from the worker threads. Example: a 200 preload buffer followed by a 400 list merges
	 * into state 500; a later 600 replaces it and becomes state 600. A SKIP_UPDATE returns without
	 * posting anything. The message carries the incoming arg2, not the merged buffer state.
	 */
	public void updateList(int what, int arg1, int arg2, ArrayList<C> newList) {
		synchronized(mBufferListLocker) {
			UpdateAction action = getMergeAction(mBufferListState, arg2);
			if(action == UpdateAction.FILE_CACHE_MERGE) {
				mBufferList = doMerge(mBufferList, newList);
				mBufferListState = 500;
			}
			else if(action == UpdateAction.MEDIAMANAGER_FULL_MERGE) {
				mBufferList = doMerge(mBufferList, newList);
				mBufferListState = 700;
			}
			else if(action == UpdateAction.REPLACE_LIST) {
				mBufferList = newList;
				mBufferListState = arg2;
			}
			else if(action == UpdateAction.SKIP_UPDATE) {
				if(Constants.DEBUG) {
					int h = this.hashCode();
					Log.d2("CollectionListBaseAdapter", "[PartialLoadFlow][updateList][", this.getIdentity(), "_", h, "] Action = ", action, ", newBufferListState = ", mBufferListState, ", size(mBufferList) = ", (mBufferList == null ? null : mBufferList.size()), ", size(newList) = ", (newList == null ? null : newList.size()), ", what = ", what, ", arg1 = ", arg1);
					int i = 0;
					
					for(C c : mBufferList) { 
						if(c != null) {
							Log.d2("CollectionListBaseAdapter", "PLF, ", h, " C[", i++, "]=\t", c.getDisplayName(), "\t", getCollectionUID(c));
						}
					}
				}
				
				return;
			}
			
			if(Constants.DEBUG) {
				int h = this.hashCode();
				Log.d2("CollectionListBaseAdapter", "[PartialLoadFlow][updateList][", this.getIdentity(), "_", h, "] Action = ", action, ", newBufferListState = ", mBufferListState, ", size(mBufferList) = ", (mBufferList == null ? null : mBufferList.size()), ", size(newList) = ", (newList == null ? null : newList.size()), ", what = ", what, ", arg1 = ", arg1);
				int i = 0;
				for(C c : mBufferList) if(c != null) {
					Log.d2("CollectionListBaseAdapter", "PLF, ", h, " C[", i++, "]=\t", c.getDisplayName(), "\t", getCollectionUID(c));
				}
			}
			
			notifyUpdate(what, arg1, arg2);
			return;
		}
	}
	
	protected void notifyUpdate(int what, int arg1, int arg2) {
		synchronized(mBufferListLocker) {
			onPreNotifyUpdate();
			// The posted list is a copy of the buffer, so mList on the handler thread and
			// mBufferList on the workers are separate lists.
			ArrayList<C> newList = new ArrayList<C>(mBufferList);
			onBackgroundListReadyNotify(newList);
			
			// Only 100 and 600 lists are written to the cache; cache and partial lists are not.
			if(600 == arg2 || 100 == arg2) {
				requestWriteCache(newList);
			}
			
			Message msg = Message.obtain();
			msg.what = what;
			msg.arg1 = arg1;
			msg.arg2 = arg2;
			msg.obj = newList;
			
			mAdapterHandler.sendMessage(msg);
		}
	}
	
	protected void onPreNotifyUpdate() {
	}
	
	protected ArrayList<C> doMerge(ArrayList<C> with, ArrayList<C> merged) {

		// If either list is null the other is returned as it is, without sorting.
		if(merged == null) return with;
		if(with == null) return merged;

		HashMap<String, C> collectionsPool = new HashMap<String, C>(with.size()+merged.size());
		ArrayList<C> result = null;
		String collectionID = null;

		// Entries are keyed by getCollectionUID; items whose key is null are logged and dropped
		// from the result.
		for(C c : with) if(c != null) {
			collectionID = getCollectionUID(c);
			if(collectionID != null) collectionsPool.put(collectionID, c);
			else Log.d2("CollectionListBaseAdapter", "[PartialLoadFlow][doMerge][sourceList] collectionID is Null -> ", c.getDisplayName());
		}

		if(Constants.DEBUG) Log.d2("CollectionListBaseAdapter", "[PartialLoadFlow][doMerge][sourceList] collectionsPool.size() = ", collectionsPool.size());

		for(C c : merged) if(c != null) {
			collectionID = getCollectionUID(c);
			if(collectionID != null) {
				C existingC = collectionsPool.get(collectionID);
				
				if(existingC != null) {
					// For an item in both lists, the newer object is kept after merging in the
					// older one, e.g. with A(1), B(2) and merged A'(1), C(3) gives A'(merged with
					// A), B and C.
					c.merge(existingC);
				}

				collectionsPool.put(collectionID, c);
			}
			else Log.d2("CollectionListBaseAdapter", "[PartialLoadFlow][doMerge][mergeList] collectionID is Null -> ", c.getDisplayName());
		}

		if(Constants.DEBUG) Log.d2("CollectionListBaseAdapter", "[PartialLoadFlow][doMerge][mergeList] collectionsPool.size() = ", collectionsPool.size());

		// The result order comes only from the subclass's sortCollections.
		result = sortCollections(collectionsPool);
		
		return result;
	}
	
	/**
	 * Receives the merged collections keyed by UID and returns them in the adapter's display
	 * order.
	 */
	protected abstract ArrayList<C> sortCollections(HashMap<String, C> collectionsMap);
		
	/**
	 * Outcomes of getMergeAction; updateList replaces, merges into (states 500 or 700) or leaves
	 * mBufferList.
	 */
	public static enum UpdateAction {
		FILE_CACHE_MERGE,
		REPLACE_LIST,
		SKIP_UPDATE,
		MEDIAMANAGER_FULL_MERGE
	}
	
	/**
	 * A null buffer, a 100 buffer, or an incoming 100 or 600 list always replaces. A 200 list
	 * replaces only a 200 buffer, a 300 list only a 200 or 300 buffer; otherwise both are skipped.
	 * A 400 list merges into 200, 300 or 500 buffers (result 500), replaces a 400 buffer, and
	 * full-merges into 600 or 700 (result 700).
	 */
	protected UpdateAction getMergeAction(int currentListState, int newListState) {
		
		if(Constants.DEBUG) {
			Log.d2("CollectionListBaseAdapter", "[PartialLoadFlow][getMergeAction][" + this.getIdentity() + "_" + hashCode() + "] currentListState = ", currentListState, ", newListState = ", newListState);
		}
		
	      	if(mBufferList == null) return UpdateAction.REPLACE_LIST;
	  	    if(100 == currentListState) return UpdateAction.REPLACE_LIST;
	  	    else if(200 == currentListState) {
	  	    	switch(newListState) {
	  	    	case 100:
	  	    	case 200:
	  	    	case 300:
	  	    	case 600:
	  	    		return UpdateAction.REPLACE_LIST;
	  	    	
	  	    	case 400:
	  	    		return UpdateAction.FILE_CACHE_MERGE;
	  	    		
	  	    	default:
	  	    		break;
	  	    	}
	  	    }
	  	    else if(300 == currentListState) {
	  	    	switch(newListState) {
	  	    	case 100:
	  	    	case 300:
	  	    	case 600:
	  	    		return UpdateAction.REPLACE_LIST;
	  	    		
	  	        case 200:
	  	    		return UpdateAction.SKIP_UPDATE;
	  	    		
	  	        case 400:
	  	    		return UpdateAction.FILE_CACHE_MERGE;
	  	    		
	  	    	default:
	  	    		break;
	  	    	}
	  	    }
	  	    else if(500 == currentListState) {
	  	    	switch(newListState) {
	  	    	case 100:
	  	    	case 600:
	  	    		return UpdateAction.REPLACE_LIST;
	  	    		
	  	        case 200:
	  	        case 300:
	  	    		return UpdateAction.SKIP_UPDATE;
	  	    		
	  	        case 400:
	  	    		return UpdateAction.FILE_CACHE_MERGE;
	  	    		
	  	    	default:
	  	    		break;
	  	    	}
	  	    }
	  	    else if(400 == currentListState) {
	  	    	switch(newListState) {
	  	    	case 100:
	  	    	case 400:
	  	    	case 600:
	  	    		return UpdateAction.REPLACE_LIST;
	  	    		
	  	        case 200:
	  	        case 300:
	  	    		return UpdateAction.SKIP_UPDATE;
	  	    		
	  	    	default:
	  	    		break;
	  	    	}
	  	    }
	  	    else if(600 == currentListState) {
	  	    	switch(newListState) {
	  	    	case 100:
	  	    	case 600:
	  	    		return UpdateAction.REPLACE_LIST;
	  	    		
	  	        case 200:
	  	        case 300:
	  	    		return UpdateAction.SKIP_UPDATE;
	  	    		
	  	        case 400:
	  	    		return UpdateAction.MEDIAMANAGER_FULL_MERGE;
	  	    		
	  	    	default:
	  	    		break;
	  	    	}
	  	    }
	  	    else if(700 == currentListState) {
	  	    	switch(newListState) {
	  	    	case 100:
	  	    	case 600:
	  	    		return UpdateAction.REPLACE_LIST;
	  	    		
	  	        case 200:
	  	        case 300:
	  	    		return UpdateAction.SKIP_UPDATE;
	  	    		
	  	        case 400:
	  	    		return UpdateAction.MEDIAMANAGER_FULL_MERGE;
	  	    		
	  	    	default:
	  	    		break;
	  	    	}
	  	    }

		// Unlisted state codes fall through to a full replace.
		return UpdateAction.REPLACE_LIST;
	}
	
	@Override
	public boolean isLoadingInProgress() {
		boolean retVal = super.isLoadingInProgress(); 
		
		// Partial loading keeps reporting in progress even after the superclass has finished.
		if(this.isPartialLoading()) retVal = true;
		
		return retVal;
	}

	protected boolean isSatisfyPartialLoadCondition(ArrayList<C> collectionList) {
		// The default accepts every partial list.
		return true;
	}

	protected static String getCollectionUID(GalleryCollection gCollection) {
		int sourceType = gCollection.getSourceType();
		// Source type 5 collections are keyed by type and id, others by id alone; e.g. type "a"
		// with id "7" gives "a:7".
		if(5 == sourceType) return getCollectionUID(gCollection.getType(), gCollection.getId());
		
		return gCollection.getId();
	}
	
	protected static String getCollectionUID(String collectionType, String collectionID) {
		// String concatenation turns a null part into "null", e.g. (null, "7") gives "null:7".
		return collectionType + ":" + collectionID;
	}
	
	public abstract int getLevel();
	
 	/**
 	 * Used for the starting list, for each empty-list update, and as the target list that
 	 * requestWriteCache copies into.
 	 */
 	public abstract ArrayList<C> onNewCollectionList();
 	
 	public boolean supportWriteCache() {
 		return true;
 	}

}
