/*
 * Reads a depth-of-field feature bitmask and a RAW capture flag from the camera's features content
 * provider on a background thread and caches them for quick checks. doCameraFeatureQuery cancels
 * any earlier query and starts a CameraFeatureQueryTask on the thread pool. doInBackground copies
 * the first row into a Bundle, and onPostExecute stores both values in this manager's fields
 * before handing the Bundle to the caller's callback. Until a query succeeds both fields stay -1,
 * so both checks return false.
 */
package com.htc.album.helper;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class CameraFeatureManager {

    private static final String LOG_TAG = CameraFeatureManager.class.getName();
    private CameraFeatureQueryTask mCameraFeatureQueryTask = null;
    
    /**
     * Stays -1 until a query succeeds. After that it holds the long from the provider's first
     * column, written on the main thread by onPostExecute.
     */
    private long mCameraDOFFeatures = -1;
    /**
     * Also -1 until loaded; only the exact value 1 counts as RAW support.
     */
    private int mCameraRAWFeatures = -1;
    
    //column names of the camera features provider
    private static final String    RAW_CAPTURE_SUPPORT_STATE_KEY = "raw_capture_support_state";
    private static final String    DOF_FEATURES_STATE_KEY = "dof_features_state";

    /**
     * Needs a loaded value with bits 0x1, 0x20 and 0x100 all set: 0x123 & 0x121 equals 0x121 and
     * passes, while 0x101 & 0x121 gives 0x101 and fails.
     */
    public boolean isCameraModeSwitchDuoLens(){
        //all required DOF feature bits must be set
        return ((-1 == mCameraDOFFeatures)? false : ((mCameraDOFFeatures & 0x121L) == 0x121L));
    }

	public boolean isCameraSupportRAWCapture(){
	   return (1 == mCameraRAWFeatures);
	}

    public interface CameraFeatureQueryCallback {
    	public abstract void onCameraFeatureQueryResult(Bundle result);
    }
    
    private class CameraFeatureQueryTask extends AsyncTask<Integer, Integer, Bundle> {
    	private Context mContext = null;
    	private CameraFeatureQueryCallback mCallback = null;
    	
    	public CameraFeatureQueryTask(Context context, CameraFeatureQueryCallback callback) {
    		mContext = context;
    		mCallback = callback;
    	}
    	
		@Override  
		protected Bundle doInBackground(Integer... params) {
			if (Constants.DEBUG) { Log.d(LOG_TAG, "[CameraFeatureQueryTask][doInBackground] + " ); }
			Bundle result = null;
			Uri uri = null;
			if(ACCFlagManager.isSenseGP()) {
				uri = Uri.parse("content://com.htc.camera2/features");
			} else {
				uri = Uri.parse("content://com.htc.camera/features");
			}
			
			// The outer try covers getContentResolver; the inner one covers the query and the
			// reads, and always closes the cursor.
			try {
				ContentResolver cr = mContext.getContentResolver();
				if (null != cr) {
					Cursor cursor = null;
					try {
						if (Constants.DEBUG) { Log.d(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]cr.query + " ); }
						
						long beginTime = SystemClock.elapsedRealtime();
						cursor = cr.query(uri,
		                        new String[] {DOF_FEATURES_STATE_KEY,RAW_CAPTURE_SUPPORT_STATE_KEY },  //columns to read
		                        null,  	//no where clause
		                        null,    //no query with parameters
		                        null   //default sort order
		                        );
		                
		                long endTime = SystemClock.elapsedRealtime();
		                if (Constants.DEBUG) { Log.d2(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]cr.query - , ", (endTime - beginTime), " ms"); }
		                if (null == cursor) {
		                	Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]null cursor");
		                } else if (cursor.moveToNext()) {
		                	long dofData = cursor.getLong(0);
		                	int rawData = cursor.getInt(1);
		                	result = new Bundle(2);
		                	result.putLong(DOF_FEATURES_STATE_KEY, dofData);
		                	result.putInt(RAW_CAPTURE_SUPPORT_STATE_KEY, rawData);
		                	if (Constants.DEBUG) { Log.d2(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]DOF = ", dofData, ", RAW = ", rawData); }
		                } else {
		                	Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]cursor has no next row");
		                }
					} catch (Exception e) {
						Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]Exception: " + e);
					} finally {
						if (cursor != null) {
			    			cursor.close();
			    			cursor = null;
			    		}
					}
				}
				
			} catch (Exception e) {
				Log.w(LOG_TAG, "[CameraFeatureQueryTask][doInBackground]Exception: " + e);
			}
			
			if (Constants.DEBUG) { Log.d(LOG_TAG, "[CameraFeatureQueryTask][doInBackground] - " ); }

		    return result;
		}  
		  
		@Override  
		protected void onPostExecute(Bundle result) {
			if (null == result) {
				Log.w(LOG_TAG, "[CameraFeatureQueryTask][onPostExecute]null result");
			} else {
				mCameraDOFFeatures = result.getLong(DOF_FEATURES_STATE_KEY, -1);
				mCameraRAWFeatures = result.getInt(RAW_CAPTURE_SUPPORT_STATE_KEY, -1);
				if (mCallback != null) {
					mCallback.onCameraFeatureQueryResult(result);
				}
			}
			
		}
    }

    /**
     * A null context is ignored and leaves any running task alone. Otherwise the older task is
     * cancelled first, so only the newest query updates the fields.
     */
    public void doCameraFeatureQuery(Context context, CameraFeatureQueryCallback callback) {
    	if (null == context) {
    		Log.w(LOG_TAG, "[doCameraFeatureQuery]null context");
    	} else {
        	checkAndStopQueryTask();
        	
        	mCameraFeatureQueryTask = new CameraFeatureQueryTask(context, callback);
        	mCameraFeatureQueryTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    	}
    }

    /**
     * Cancels and forgets the task in every case except one that is both cancelled and finished,
     * whose reference is kept until the next assignment.
     */
    private synchronized void checkAndStopQueryTask() {
    	if (null == mCameraFeatureQueryTask) {
    		//no task yet
    	} else if (!mCameraFeatureQueryTask.isCancelled() || (mCameraFeatureQueryTask.getStatus() != AsyncTask.Status.FINISHED)) {
    		mCameraFeatureQueryTask.cancel(true);
    		mCameraFeatureQueryTask = null;
    	}
    }
    

}
