/*
 * Base scene adapter that turns media change events into refresh requests sent to an
 * IRefreshAdapterListener. Content-observer callbacks, collection changes and onDataChange all go
 * through onChange_internal. That method requests a refresh only for the first change after a
 * reload, and only when notification is enabled and no load is running; it always records the
 * change in mIsDBChanged. A recorded change is replayed by checkIfRefresh when a load ends or
 * updating stops. setLockUpdate suspends this: while locked, notifications are off, in-flight
 * loading is cancelled and loads are skipped, and a pending refresh is remembered for unlock.
 * mFlagLocker guards the change flags, and mObserverLocker guards observer registration.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.MediaObserver;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.common.SimpleThreadTask;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IMessenger;
import com.htc.sunny2.frameworks.base.interfaces.IRefreshAdapterListener;

public abstract class ObserverAdapter extends SceneAdapter implements MediaObserver.IContentObserverCallback, MediaManager.onCollectionChangeListener, IMessenger{
	
    private static final String TAG = "ObserverAdapter";

	/**
	 * Any mLock value other than LOCK_PURPOSE_NONE counts as locked in setLockUpdate and
	 * checkLocAndSetRefreshIfNecessary.
	 */
	public static int LOCK_PURPOSE_NONE = 1; // just update
	public static int LOCK_PURPOSE_LOCK = 2; // just lock
	/* important handlers */
	protected int 			mMediaTypes = 1023; 	// user custom view list only need specific media data
	protected int 			mServiceType = 31;
	/**
	 * Needed both to register the content observer and to post messages; while it is null, neither
	 * happens.
	 */
	protected Handler 		mHandler = null;
	
	/* Observer related params */
	private final Object 	mObserverLocker = new Object();
    private MediaObserver 	mObserver = null;
    private final Object 	mFlagLocker = new Object();
    protected boolean 		mEnableObserverNotify = false; // handle the event notification
    private boolean 		mIsDBChanged = false;   	  	   // data change came before notify
	protected boolean       mEnableObserver = true;        // if true, this adapter will be updated when data change
	
	/* lock */
	private int				mLock = LOCK_PURPOSE_NONE;
	/**
	 * Set when a load is skipped or cancelled under lock, and consumed by setLockUpdate when
	 * unlocking with bForceRefresh.
	 */
	private boolean			mRefreshAfterUnLock = false;
	
	/* Listener */
    private IRefreshAdapterListener mOnRefreshAdapterListener = null;
    
	public ObserverAdapter(Activity context, Handler handler, int serviceType, int mediaType) {
		super(context);
		this.mServiceType = serviceType;
		this.mMediaTypes  = mediaType;
    	this.mHandler = handler;
		this.mIsDBChanged = false;
		this.mEnableObserver = true;
		if(Constants.DEBUG) {
			Log.d2(TAG,"[ObserverAdapter][PickerMediaType] identity = ", getIdentity(),", mServiceType = ",mServiceType,", mMediaTypes = ", mMediaTypes);
		}
	}
	
    public void setRefreshAdapterListener( IRefreshAdapterListener l ){
    	this.mOnRefreshAdapterListener = l;
    }
	
	// Mark the observed data change.
	public void setObservedDataChange() {
		synchronized( mFlagLocker ) {
			mIsDBChanged = true;
		}
	}
	
	// For deciding whether to do forcerefresh.
	public boolean isObservedDataChange() {
		synchronized( mFlagLocker ) {
			return mIsDBChanged;
		}
	}
	
	// Set flag for enable support for forcerefresh.
	public void enableObserverNotify() {
		synchronized( mFlagLocker ) {
			mEnableObserverNotify = true;
			if(Constants.DEBUG) {
				Log.d(TAG,"[HTCAlbum][ObserverAdapter][enableObserverNotify] "+getIdentity());
			}
		}
	}

	// Set flag for disable support for forcerefresh.
	public void disableObserverNotify() {
		synchronized( mFlagLocker ) {
			mEnableObserverNotify = false;
			if(Constants.DEBUG) {
				Log.d(TAG,"[HTCAlbum][ObserverAdapter][disableObserverNotify] "+getIdentity());
			}
		}
	}
	
	// If true, this adapter will listen to data changing.
	public void setEnableObserver(boolean enabled) {
		synchronized(mFlagLocker ) {
			mEnableObserver = enabled;
			// Disabling also drops any recorded change, so a later checkIfRefresh will not refresh
			// for events seen before.
			if(!mEnableObserver) {
				mIsDBChanged = false;
			}
		}
	}
	
    // need to cover "try...catch" when calling registerObserver
    protected void registerObserver(){
    	synchronized(mObserverLocker) {
	    	// At most one observer is held; a repeat call only logs. With a null handler or
	    	// context, nothing is registered and mObserver stays null.
	    	if(mObserver != null){
				Log.w(TAG,"[HTCAlbum][ObserverAdapter][registerObserver]: already registered skip.. "+ getIdentity());
			}else{
		    	if(mHandler!=null&&mContext!=null){
		    		mObserver = MediaObserver.registerContentObserverHelper(mContext, mHandler, this);
			        Log.d(TAG,"[HTCAlbum][ObserverAdapter][registerObserver]: register new observer.. "+ getIdentity());
		    	}
			}
    	}
	}
	
	// need to cover "try...catch" when calling unregisterObserver
    protected void unregisterObserver() {
    	synchronized(mObserverLocker) {
	    	if(mObserver!=null&&mContext != null){
    			Log.w(TAG,"[HTCAlbum][ObserverAdapter][unregisterObserver]: unregister observer.. "+ getIdentity());
		    	MediaObserver.unregisterContentObserverHelper(mContext, mObserver);
		    	mObserver = null;
	    	}
    	}
	}
    
    /**
     * Stops any scheduled refresh and clears the change flag, because the reload itself picks up
     * the changed data.
     */
    protected void reloadData() {
        if(mOnRefreshAdapterListener != null) {
            mOnRefreshAdapterListener.onStopRefreshAdapter();
        }
		synchronized(mFlagLocker) {
			mIsDBChanged = false;
		}
    }
	
	@Override
	protected void onLoadDataBegin() {
        super.onLoadDataBegin();
        if(mOnRefreshAdapterListener != null) {
            mOnRefreshAdapterListener.onStopRefreshAdapter();
        }
		synchronized(mFlagLocker) {
			mIsDBChanged = false;
		}
	}
	
	@Override
	protected void onLoadDataCancelled() {
		// A cancellation while locked is recorded so the refresh happens on unlock.
		checkLocAndSetRefreshIfNecessary();
		super.onLoadDataCancelled();
	}
	
	@Override
	protected void onLoadDataEnd(Integer nTotalItems) {
		super.onLoadDataEnd(nTotalItems);
		// The check runs only when no further load is still running; otherwise the next load end
		// repeats it.
		if( !isLoadingInProgress() ){
			this.checkIfRefresh();
		}
	}
	
	@Override
	public void onNotifyUpdating(boolean isUpdating) {
		if(!isUpdating && !isLoadingInProgress() ){
			this.checkIfRefresh();
		}
		super.onNotifyUpdating(isUpdating);
	}

	private void checkIfRefresh(){
		boolean needRefresh = false;
		
		synchronized(mFlagLocker) {
			// Side effect: any call re-enables observation. A refresh needs both a recorded change
			// and enabled notifications.
			mEnableObserver = true;
			if (mIsDBChanged && mEnableObserverNotify){
				needRefresh = true;
			}
		}
		
		if(Constants.DEBUG) {
			Log.d(TAG,"[ObserverAdapter][checkIfRefresh]: "+getIdentity()+", mIsDBChanged = "+mIsDBChanged +", mEnableObserverNotify = "+mEnableObserverNotify);
		}
		
		if(true == needRefresh){
			forceRefresh();
		}
	}
	
	private void forceRefresh() {
		if(mOnRefreshAdapterListener != null) {
			if(Constants.DEBUG) {
				Log.d(TAG,"[HTCAlbum][ObserverAdapter][forceRefresh]: "+getIdentity());
			}
			// Uses the same arguments that onChange_internal uses for a non-empty adapter.
			mOnRefreshAdapterListener.onStartRefreshAdapter(2, null, 3000);
		}
	}
	
	protected final boolean checkLocAndSetRefreshIfNecessary() {
		boolean needWaitForMediaScanned = false;

		if(Constants.DEBUG) {				
			Log.w(TAG,"[HTCAlbum][ObserverAdapter][checkLocAndSetRefreshIfNecessary]: skip...mLock="+mLock+" "+getIdentity());
		}
	
		// Returns true whenever locked, and marks a refresh for unlock; onLoadData then skips
		// loading and observer registration.
		if( LOCK_PURPOSE_NONE != mLock ){
			mRefreshAfterUnLock = true;
			needWaitForMediaScanned = true;
		}
		
		return needWaitForMediaScanned;
	}
  
	public void setLockUpdate(int lock,boolean bForceRefresh){
		if(Constants.DEBUG) {	
			Log.w(TAG,"[HTCAlbum][ObserverAdapter][setLockUpdate]: set="+lock+" "+getIdentity());
		}
	
		mLock = lock;
		
		// Unlock path: the subclass hook runs first, then notifications are re-enabled. With
		// bForceRefresh, a refresh remembered from the lock fires unconditionally; otherwise it
		// fires only if a change was recorded. The remembered flag is cleared only when
		// bForceRefresh is true.
		if( LOCK_PURPOSE_NONE == mLock ){
			onBeforeUnlock();
			enableObserverNotify();
			
			if(true == bForceRefresh){
				if(true == mRefreshAfterUnLock){
					forceRefresh();
				}else{
					checkIfRefresh();
				}
				mRefreshAfterUnLock = false;
			}
		}else{
		    // Lock path: notifications are turned off, any scheduled refresh is stopped, and the
		    // running list task is cancelled.
		    disableObserverNotify();
		    if(mOnRefreshAdapterListener != null) {
		    	mOnRefreshAdapterListener.onStopRefreshAdapter();
		    }
		    // The field is read once into a local, so the null check and the cancel use the same
		    // task.
		    SimpleThreadTask<Integer, Integer> threadReqList = mThreadReqList;
		    if(threadReqList != null) {
		        threadReqList.cancelTask();
		    }
		}
	}
	
	protected int getLockState() {
	    return mLock;
	}
	
	/**
	 * Empty hook that subclasses can override to act just before notifications are re-enabled on
	 * unlock.
	 */
	protected void onBeforeUnlock(){
		
	}
	
	@Override
	public void onLoadData() {
		if(true != checkLocAndSetRefreshIfNecessary()){
	        super.onLoadData();
	        try {
                // Registration errors are logged and swallowed, so the load still proceeds without
                // observation.
                registerObserver();
            } catch (Exception e) {
                Log.w(TAG,"[ObserverAdapter][onLoadData]: "+e, e);
            }
		}

	}
	
	@Override
	public void onUnloadData() {
		try {
            // The observer is dropped before the base unload, so no change events arrive for
            // unloaded data.
            unregisterObserver();
        } catch (Exception e) {
            Log.w(TAG,"[HTCAlbum][ObserverAdapter][onUnloadData]: "+e, e);
        }

		super.onUnloadData();
	}

	private void onChange_internal() {
		// check whether to do forcerefresh or not.
		synchronized( mFlagLocker ) {
			// While observation is disabled, the event is ignored entirely and no change is
			// recorded.
			if(!mEnableObserver) {			
				if(Constants.DEBUG) {
					Log.d(TAG,"[ObserverAdapter][onChange_internal]: skip: "+getIdentity()+", mEnableObserver = "+mEnableObserver);
				}
				return;
			}
			boolean isLoadingInProgress = isLoadingInProgress();
			final int adapterCount = getCount();

			// A refresh is requested only if no change is pending yet. Example: with 10 items,
			// notifications on and no load running, the first event calls onStartRefreshAdapter(2,
			// null, 3000) and sets the flag. A second event before the reload finds the flag set
			// and requests nothing. An empty adapter passes 0 instead of 3000.
			if( true == mEnableObserverNotify && !isLoadingInProgress && !mIsDBChanged && mOnRefreshAdapterListener!= null) {
				if(Constants.DEBUG) {
					Log.d(TAG,"[ObserverAdapter][onChange_internal]: refresh: "+getIdentity()+" count: "+adapterCount);
				}
				if (adapterCount <= 0){
				    if(Constants.DEBUG) {
                        Log.d(TAG,"[ObserverAdapter][onChange_internal]: first update... ");
					}
					mOnRefreshAdapterListener.onStartRefreshAdapter(2, null, 0);
				}else{
					mOnRefreshAdapterListener.onStartRefreshAdapter(2, null, 3000);
				}
			} else if(Constants.DEBUG) {
				Log.d(TAG,"[ObserverAdapter][onChange_internal]: keep: "+getIdentity()+
					", mEnableObserverNotify = "+mEnableObserverNotify+
					", isLoadingInProgress = "+isLoadingInProgress+
					", mIsDBChanged = "+mIsDBChanged+
					", isNull(mOnRefreshAdapterListener) = "+(mOnRefreshAdapterListener == null));
			}
			// Set on every accepted event, whether or not a refresh was requested, so
			// checkIfRefresh can replay it later; reloadData and onLoadDataBegin clear it.
			mIsDBChanged = true;		
		}
	}
	
    @Override
    public void onCollectionChange() {
    	if(Constants.DEBUG) {
    		Log.d2(TAG, "[HTCAlbum][ObserverAdapter][onCollectionChange] identity = " + getIdentity(),", hashCode = ",hashCode());
    	}
    	
    	this.onChange_internal();
    }
    
	@Override
	public void onChange(boolean selfChange) {
		if (Constants.DEBUG) {
			Log.d2(TAG, "[HTCAlbum][ObserverAdapter][onChange] " + selfChange + ", identity = " + getIdentity(),", hashCode = ",hashCode());
		}
		this.onChange_internal();
	}

	public void onDataChange(Bundle bundle) {
		if (Constants.DEBUG) {
			Log.d2(TAG, "[HTCAlbum][ObserverAdapter][onDataChange] identity = " + getIdentity(),", hashCode = ",hashCode());
		}
		this.onChange_internal();
	}
	
	public void setHandler(Handler h) {
		this.mHandler = h;
	}
	
	@Override
	public boolean onMessage(Message msg) {
		boolean ret = true;
		// Only message id 124356 is handled, by calling notifyDataSetChanged; any other id returns
		// false so the caller can handle it.
		switch( msg.what )
		{
		case 124356 :
			notifyDataSetChanged();
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}
	
	@Override
	public void onPostMessage(int nMessageID, Object object, int nDelayTime){
		// Without a handler the message is dropped silently; the delay is passed directly to
		// sendMessageDelayed.
		if( mHandler != null ) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage( nMessageID, object), nDelayTime);
          }
	}
}
