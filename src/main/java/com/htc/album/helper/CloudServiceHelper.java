/*
 * Fetches the list of cloud-linked services through an AlbumsCollectionManager on a background
 * AsyncTask and reports to the IAsyncTaskCallBack supplied at construction. The callback gets
 * onPreExecute before the fetch, then either onPostExecute with the list or onCancelled if the
 * task was cancelled. onResume starts a fetch and onPause cancels it. setServiceFiltered and
 * release pass straight through to the same manager, which this helper creates.
 */
package com.htc.album.helper;

import android.content.Context;
import android.os.AsyncTask;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumsCollectionManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.ServiceObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;

import java.util.ArrayList;

public class CloudServiceHelper {
	final private static String TAG = "CloudServiceHelper";
	private IAsyncTaskCallBack<ArrayList<ServiceObject>> mGetServicesCallBack = null;
	private GetCloudLinkedServicesTask mGetCloudLinkedServicesTask = null;
	AlbumsCollectionManager mCollectionMgr = null;
	
	public CloudServiceHelper(Context context, 
			IAsyncTaskCallBack<ArrayList<ServiceObject>> getServicesCallback) {
		mGetServicesCallBack = getServicesCallback;
		mCollectionMgr = new AlbumsCollectionManager(context);
	}
	
	/**
	 * Starts a task only when none exists, the last one finished, or it was cancelled. A call
	 * while a fetch is still pending or running is ignored, so the caller gets one result per
	 * running task.
	 */
	public void updateCloudLinkedServiceList() {
		if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][CloudServiceHelper][updateCloudLinkedServiceList]");
		//create a new task if needed
		if (null == mGetCloudLinkedServicesTask
				|| mGetCloudLinkedServicesTask.getStatus() == AsyncTask.Status.FINISHED
				|| mGetCloudLinkedServicesTask.isCancelled()) {
			mGetCloudLinkedServicesTask = new GetCloudLinkedServicesTask(mCollectionMgr, mGetServicesCallBack);
			mGetCloudLinkedServicesTask.execute();
		}
	}
	
	/**
	 * The reference is kept after cancelling; the next update call sees isCancelled and replaces
	 * it.
	 */
	public void cancelUpdateCloudLinkedServiceList() {
		if (mGetCloudLinkedServicesTask != null) {
			mGetCloudLinkedServicesTask.cancel(true);
		}
	}
	
	public void setServiceFiltered(int beShownServices,
									int beHiddenServices, 
									CollectionManager.OnServiceFilteredListener listener) {
		if (mCollectionMgr != null) {
			mCollectionMgr.setServiceFiltered(beShownServices, beHiddenServices, listener);
		}
	}
	
	public void onResume() {
		updateCloudLinkedServiceList();
	}
	
	public void onPause () {
		cancelUpdateCloudLinkedServiceList();
	}
	
	/**
	 * Frees the manager but does not cancel a running task, so call onPause first if a fetch may
	 * still be in flight.
	 */
	public void release() {
		if (mCollectionMgr != null) {
			mCollectionMgr.release();
		}
	}
	
	/**
	 * Static, so the task holds only the manager and the callback, not the helper itself.
	 */
	private static class GetCloudLinkedServicesTask extends AsyncTask<Void, Void, ArrayList<ServiceObject>> {
		private IAsyncTaskCallBack<ArrayList<ServiceObject>> mCallBack = null;
		AlbumsCollectionManager mMgr = null;
		
		public GetCloudLinkedServicesTask(AlbumsCollectionManager colMgr,
				IAsyncTaskCallBack<ArrayList<ServiceObject>> callback) {
			mMgr = colMgr;
			mCallBack = callback;
		}
		
		protected void onPreExecute() {
			if (mCallBack != null) {
				mCallBack.onPreExecute();
			}
		}

		@Override
		protected ArrayList<ServiceObject> doInBackground(Void... arg0) {
			ArrayList<ServiceObject> services = null;
			// A task cancelled before it began returns null at once; onCancelled, not
			// onPostExecute, then receives control.
			if (this.isCancelled()) {
				return services;
			}
			
			if (mMgr != null) {
				services = mMgr.getCloudLinkedServices();
			}
			
			return services;
		}

		@Override
        protected void onPostExecute(ArrayList<ServiceObject> services){
			if (Constants.DEBUG) {Log.d(TAG,"[HTCAlbum][CloudServiceHelper][GetCloudLinkedServicesTask]: onPostExecute");}
			if (mCallBack != null) {
				mCallBack.onPostExecute(services);
			}
		}
		
		@Override
        protected void onCancelled() {
			if (Constants.DEBUG) {Log.d(TAG,"[HTCAlbum][CloudServiceHelper][GetCloudLinkedServicesTask]: onCancelled");}
			if (mCallBack != null) {
				mCallBack.onCancelled();
			}
        }
	}
	
}
