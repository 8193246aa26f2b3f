/*
 * Base list adapter that loads its data on a lazily started worker thread and fans change
 * notifications out to registered scenes, keyed by scene identity. onLoadData ORs in an update
 * flag and posts it to the thread. The thread's callbacks then call onLoadDataBegin,
 * onLoadDataInBackground, which subclasses override, and finally onLoadDataEnd or
 * onLoadDataCancelled. onLoadDataEnd uses bit 2 of the background result to choose between a full
 * data-set change and a plain update-complete notice. After onUnloadData, every listener
 * notification becomes a no-op, and platform adapter observers are notified only while a view
 * binder is set.
 */
package com.htc.sunny2.frameworks.base.adapters;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.common.SimpleThreadTask;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDataUpdateNotify;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.IAdapterViewBinder;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class SceneAdapter extends BaseAdapter implements IMediaList, ISceneAdapter, ISceneDataUpdateNotify {

    public static enum RETRIEVER_MODE{
        UNKNOWN,
        CACHE,
        FULLCACHE,
        GROUPING,
        LATEST,
        CONTINUE_ON
    }

	
	protected Context mContext = null;
	protected Bundle mDataBundle = null;
	
	/**
	 * Created and started on the first onLoadData, then reused; onUnloadData quits it and nulls it
	 * so a later load starts a fresh thread.
	 */
	protected SimpleThreadTask<Integer, Integer> mThreadReqList = null;
    
	// update flags: 0 = none, 1 = update all, 2 = soft update as change
	private int mFlagListUpdate = 0;
	/**
	 * mIsUnloaded is never cleared here, so once an adapter is unloaded its listener notifications
	 * stay suppressed even if it loads again.
	 */
	private boolean mIsLoadInProgress = false;
	private boolean mIsUnloaded = false;
	private boolean mIsDestroying = false;
	
	/**
	 * Keyed by scene identity, so only one listener per identity is kept; a second registration
	 * with the same identity is ignored.
	 */
	private HashMap< String, ISceneDataUpdateNotify > mSceneNotify = new HashMap< String, ISceneDataUpdateNotify >();
	private IAdapterViewBinder mAdapterViewBinder = null;	
	
	public SceneAdapter(Activity activity) {
		if( null != activity ){
			// The application context is kept rather than the activity; a null activity leaves
			// mContext null.
			mContext = activity.getApplicationContext();
		}		
	}
	
	public void addSceneDataChangeNotify( ISceneDataUpdateNotify f ) {
        // The listener must also be an ISunnyScene, or the cast throws ClassCastException; the
        // same holds in removeSceneDataChangeNotify.
        ISunnyScene i = (ISunnyScene)f;
        String szIdentity = i.sceneIdentity();

		if(!mSceneNotify.containsKey( szIdentity )){
			if(Constants.DEBUG) Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[addSceneDataChangeNotify]: " + szIdentity);
			mSceneNotify.put( szIdentity, f );
		}
	}

	public void removeSceneDataChangeNotify( ISceneDataUpdateNotify f ) {
        ISunnyScene i = (ISunnyScene)f;
        String szIdentity = i.sceneIdentity();
        
		// Removal matches by identity, so any listener reporting the same identity removes the one
		// registered under it.
		if(true==mSceneNotify.containsKey( szIdentity )){
			if(Constants.DEBUG) Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[removeSceneDataChangeNotify]: " + szIdentity);
			mSceneNotify.remove( szIdentity );
		}
	}
	
	public boolean enableBroadcastNotify() {
		return false;
	}

	
	public void notifyDestroyingAdapter(){
		mIsDestroying = true;
	}

	public boolean isDestroyingAdapter(){
		return mIsDestroying;
	}
	
	public void setDataBundle( Bundle dataBundle ) {
		// A null bundle is ignored and the previous bundle is kept.
		if(null != dataBundle) mDataBundle = dataBundle;	
		
	}

	public Bundle getDataBundle() {
		return mDataBundle;
	}
	
	public void onLoadData(){
		Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[onLoadData]: begin... " + getIdentity());
		appendUpdateFlag(1);
		
		if(mThreadReqList == null){
			mThreadReqList = new ThreadReqMediaList();
			mThreadReqList.setName("gstt_threadReqMediaList");
			mThreadReqList.start();
		}
		// The posted value is the accumulated flag, so it can carry bit 2 set earlier by
		// setIntermediateDataBundle as well as bit 1.
		mThreadReqList.postTask(getUpdateFlag());
		
		Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[onLoadData]: end... ");
	}

	public void onUnloadData(){	
		Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[onUnloadData]: begin..." + getIdentity());
		// The listeners are cleared and the thread is quit, so a load still in flight ends in
		// onLoadDataEnd's skip path and not in callbacks to dropped scenes.
		mIsUnloaded = true;
		mContext = null;
		mDataBundle = null;
		mSceneNotify.clear();
		
		if(mThreadReqList != null) mThreadReqList.quit();
		mThreadReqList = null;
		
		Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[onUnloadData]: end...");
	}

	public void setIntermediateDataBundle( Bundle dataBundle ) {
		if(null != dataBundle) mDataBundle = dataBundle;
		// Bit 2 is set before onLoadData adds bit 1, so the worker receives 3, not 1.
		appendUpdateFlag(2);
		onLoadData();
		
		if(Constants.DEBUG) Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[setIntermediateDataBundle]: " + getUpdateFlag() + " " + getIdentity());
	}
	
	@Override
	public abstract String getIdentity();
	

	/**
	 *  Worker thread that runs the adapter's load callbacks
	 */
    private final class ThreadReqMediaList extends  SimpleThreadTask<Integer, Integer>{

    	@Override
        protected void onPreExecute(Integer flagList) {
    		onLoadDataBegin();
        }


    	@Override
        protected Integer doInBackground(Integer flagList, Bundle miscData) {
    		return onLoadDataInBackground(flagList);
        }
    	

    	@Override
    	protected void onCancelled(Integer flagList) {
    		onLoadDataCancelled();
    	}


    	@Override
        protected void onPostExecute(Integer result, Bundle miscData ) {    		
    		onLoadDataEnd(result);
        }
   
    }
	
    public boolean isLoadingInProgress(){
    	return mIsLoadInProgress;
    }
    
	
	protected void onLoadDataBegin(){
		mIsLoadInProgress = true;
		onNotifyUpdating(true);
	}
	
	protected Integer onLoadDataInBackground(Integer flagList){
		// The default -1 has every bit set, so -1 & 2 == 2 and an adapter without an override
		// reports a full data-set change.
		return -1;
	}
	
	protected void onLoadDataCancelled(){
		appendUpdateFlag(0);
		onNotifyUpdating(false);
		mIsLoadInProgress = false;
	}
	
	protected void onLoadDataEnd(Integer result){
		// The flag and the progress state are reset before the unload check, so both are cleared
		// even when notifications are skipped.
		appendUpdateFlag(0);
		mIsLoadInProgress = false; 
		
		if(true==mIsUnloaded || true==mIsDestroying){
			Log.w("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[onLoadDataEnd]: skip...");
			return;		
		}
		
		// isLoadingInProgress was just set false, so this always tells listeners that loading has
		// stopped.
		onNotifyUpdating(isLoadingInProgress());

        // a result with bit 2 set requests a full data set change, anything else only completes the update
		if( null != result && (result.intValue()&2)==2){
			Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[onLoadDataEnd]: notifyDataSetChanged " + getIdentity());
			this.notifyDataSetChanged();
		}
        else {
			Log.d("SceneAdapter","[HTCAlbum]" + "[SceneAdapter]" + "[onLoadDataEnd]: onNotifyUpdateComplete " + getIdentity());
            onNotifyUpdateComplete();
		}
	}
	
	
	protected final void appendUpdateFlag(int flag){		
		// Passing 0 clears all bits; any other value is ORed in, so appending 2 and then 1 yields
		// 3.
		if(flag == 0) mFlagListUpdate = 0;
		mFlagListUpdate |= flag;
	}

	public final int getUpdateFlag(){
		return mFlagListUpdate;
	}

	@Override
	public void notifyDataSetInvalidated() {

		if(true!=mIsUnloaded){
			Set<Map.Entry< String, ISceneDataUpdateNotify >> ss = mSceneNotify.entrySet();   
			Iterator< Map.Entry< String, ISceneDataUpdateNotify >> iter = ss.iterator();   
			while(iter.hasNext()) {   
				Map.Entry< String, ISceneDataUpdateNotify > entry = iter.next();

				ISceneDataUpdateNotify f = entry.getValue();
				f.notifyDataSetInvalidated();  
			}   
			
			// Platform observers of this BaseAdapter are notified only while a view binder is set;
			// scene listeners are notified regardless.
			if(mAdapterViewBinder != null) super.notifyDataSetInvalidated();

		}
	}

	@Override
	public void notifyDataSetChanged() {

		if(true!=mIsUnloaded){
			Set<Map.Entry< String, ISceneDataUpdateNotify >> ss = mSceneNotify.entrySet();   
			Iterator< Map.Entry< String, ISceneDataUpdateNotify >> iter = ss.iterator();   
			while(iter.hasNext()) {   
				Map.Entry< String, ISceneDataUpdateNotify > entry = iter.next();

				ISceneDataUpdateNotify f = entry.getValue();
				f.notifyDataSetChanged(); 
			}   

			if(mAdapterViewBinder != null) super.notifyDataSetChanged();
		}
	}

	@Override
	public void notifyDataChangedAt(int index) {
		// Only scene listeners hear per-index changes; the platform adapter observers are not
		// told.
		if(true!=mIsUnloaded){
			Set<Map.Entry< String, ISceneDataUpdateNotify >> ss = mSceneNotify.entrySet();   
			Iterator< Map.Entry< String, ISceneDataUpdateNotify >> iter = ss.iterator();   
			while(iter.hasNext()) {   
				Map.Entry<  String, ISceneDataUpdateNotify > entry = iter.next();

                ISceneDataUpdateNotify f = entry.getValue();
				f.notifyDataChangedAt(index);  
			}   
		}
	}

	@Override
	public void onNotifyUpdating(boolean isLoading) {
		if(true!=mIsUnloaded){
			Set<Map.Entry< String, ISceneDataUpdateNotify >> ss = mSceneNotify.entrySet();   
			Iterator< Map.Entry< String, ISceneDataUpdateNotify >> iter = ss.iterator();   
			while(iter.hasNext()) {   
				Map.Entry<  String, ISceneDataUpdateNotify > entry = iter.next();

                ISceneDataUpdateNotify f = entry.getValue();
                f.onNotifyUpdating(isLoading);  
			}   
		}
	}


	@Override
    public void onNotifyUpdateComplete() {

		if(true!=mIsUnloaded){
			Set<Map.Entry< String, ISceneDataUpdateNotify >> ss = mSceneNotify.entrySet();   
			Iterator< Map.Entry< String, ISceneDataUpdateNotify >> iter = ss.iterator();   
			while(iter.hasNext()) {   
				Map.Entry<  String, ISceneDataUpdateNotify > entry = iter.next();

                ISceneDataUpdateNotify f = entry.getValue();
                f.onNotifyUpdateComplete();
			}   
		}
    }

	public void setAdapterViewBinder(IAdapterViewBinder i){
		mAdapterViewBinder = i;
	}
	
	/**
	 * Delegates to the IAdapterViewBinder, if one is set
	 */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	View v = null;
    	// Without a binder this returns null, and item view types and the type count fall back to
    	// the BaseAdapter defaults.
    	if(mAdapterViewBinder != null) v = mAdapterViewBinder.getView(position, convertView, parent);
        return v;
    }

    @Override
    public int getItemViewType(int position) {
        int iType;
        if(mAdapterViewBinder != null) iType = mAdapterViewBinder.getItemViewType(position);
        else iType = super.getItemViewType(position);
        return iType;
    }

    @Override
    public int getViewTypeCount() {
        int iCount;
        if(mAdapterViewBinder != null) iCount = mAdapterViewBinder.getViewTypeCount();
        else iCount = super.getViewTypeCount();
        return iCount;
    }

	@Override
	public long getItemId(int position) {
		// Every position reports id 0, so item ids cannot tell items apart.
		return 0;
	}
	
	/**
	 * Empty hooks that subclasses may override to react to scene animation start and end.
	 */
	public void onSceneAnimationBegin(){};
	public void onSceneAnimationEnd(){};	

}
