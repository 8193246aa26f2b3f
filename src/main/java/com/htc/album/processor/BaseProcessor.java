/*
 * Runs a three-stage job on its own thread: obtainResult seeds the result, then onPreProcess,
 * onProcessing and onPostProcess run in that order, each guarded so any Exception or Error becomes
 * RESULT_FAILED. A non-success code skips onProcessing and sets mStop, which blocks the listener
 * callbacks, but onPostProcess and onProcessEnd still run. The base pre-stage lowers priority,
 * posts MSG_PROCESS_BEGIN and keeps the screen on, and onProcessEnd undoes both and drops the
 * handler and activity. cancel() from another thread sets mStop, which both the callbacks and
 * subclass loops check.
 */
package com.htc.album.processor;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.view.WindowManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;

public abstract class BaseProcessor<PR> extends Thread{

	/**
	 * Both callbacks are invoked on the worker thread, not the UI thread, and only while the run
	 * is neither failed nor stopped.
	 */
	public interface OnProcessListener{
		public void OnProcessBegin();
		public void OnProcessEnd(Object o);
	}
    protected Activity mActivity = null;
	protected Handler mHandler = null;
	protected PR mProcessedResult;
	/**
	 * Set by cancel() or by any stage that ends without RESULT_SUCCESS.
	 */
	protected boolean mStop = false;
	/**
	 * Stays -1 until run() reaches the pre-stage, so -1 from getResultCode means the run has not
	 * got that far.
	 */
	private int mResultCode = -1;
	private OnProcessListener mOnProcessListener = null;

	public BaseProcessor(Activity activity, Handler handler) {
		super();
        mActivity = activity;
		mHandler = handler;
		// Runs during the base constructor, before subclass field initializers, so
		// getLocalClassName must not rely on subclass fields.
		setName(getLocalClassName());
	}

    abstract protected String getLocalClassName();

	public void setOnProcessListener(OnProcessListener l) {
		mOnProcessListener = l;
	}

	public void run(){
		try{
			mProcessedResult = obtainResult();

			mResultCode = onPreProcess();
             Log.d("BaseProcessor", "[run]onPreProcess "+ mResultCode );

			// Read into a local so a release() on another thread cannot null the field between the
			// check and the call.
			OnProcessListener l = mOnProcessListener;
			if (!mStop && l != null && mResultCode == FlattenBaseProcessor.RESULT_SUCCESS) {
				l.OnProcessBegin();
			}
		}catch (Exception e) {
            Log.e("BaseProcessor", "[run][onPreProcess] Exception: " + e);
			mResultCode = FlattenBaseProcessor.RESULT_FAILED;
		}catch (Error e) {
            Log.e("BaseProcessor", "[run][onPreProcess] Error: " + e);
            mResultCode = FlattenBaseProcessor.RESULT_FAILED;
        }finally{
			// mStop becomes true for any non-success code, so later stages skip listener
			// callbacks. On success it is kept, so a cancel() made meanwhile still holds.
			mStop = (mResultCode == FlattenBaseProcessor.RESULT_SUCCESS)? mStop:true;
		}

		try{
			if (mResultCode == FlattenBaseProcessor.RESULT_SUCCESS) {
				mResultCode = onProcessing();
			}
              Log.d("BaseProcessor", "[run]onProcessing "+ mResultCode );
		}catch (Exception e) {
            Log.e("BaseProcessor", "[run][onProcessing] Exception: " + e, e);
			mResultCode = FlattenBaseProcessor.RESULT_FAILED;
		}catch (Error e) {
            Log.e("BaseProcessor", "[run][onProcessing] Error: " + e, e);
            mResultCode = FlattenBaseProcessor.RESULT_FAILED;
        }finally{
			mStop = (mResultCode == FlattenBaseProcessor.RESULT_SUCCESS)? mStop:true;
		}

		// Runs whatever the earlier result was; OnProcessEnd gets the result only if every stage
		// succeeded and no cancel happened.
		try{
			onPostProcess();
              Log.d("BaseProcessor", "[run]onPostProcess "+ mResultCode );
            OnProcessListener l = mOnProcessListener;
			if (!mStop && l != null && mResultCode == FlattenBaseProcessor.RESULT_SUCCESS) {
                l.OnProcessEnd(mProcessedResult);
			}
		}catch (Exception e) {
            Log.e("BaseProcessor", "[run][onPostProcess] Exception: " + e);
			mResultCode = FlattenBaseProcessor.RESULT_FAILED;
		}catch (Error e) {
            Log.e("BaseProcessor", "[run][onPostProcess] Error: " + e);
            mResultCode = FlattenBaseProcessor.RESULT_FAILED;
        }finally{
			// In finally so the screen flag is cleared and MSG_PROCESS_END posted even when the
			// post-stage throws.
			onProcessEnd();
		}
	}

    protected int onPreProcess(){
		setPriority(Thread.MIN_PRIORITY);
		Handler handler = mHandler;
		if (null != handler)
			handler.sendEmptyMessage(ImageProcessorManager.MSG_PROCESS_BEGIN);
                
		setKeepScreenOn(true);
		
		return FlattenBaseProcessor.RESULT_SUCCESS;
	}

	protected int onProcessing(){
		return FlattenBaseProcessor.RESULT_SUCCESS;
	}

	protected void onPostProcess(){

	}

	private void onProcessEnd(){
		setKeepScreenOn(false);

		Handler handler = mHandler;
		if (null != handler)
			handler.sendEmptyMessage(ImageProcessorManager.MSG_PROCESS_END);
		
		// Cleared after the end message is posted, so later setKeepScreenOn calls return at once.
		mHandler = null;
	    mActivity = null;
	}

	abstract protected PR obtainResult();

	public void cancel(){
		// Raises priority back to normal, undoing the MIN_PRIORITY set in onPreProcess, so the
		// thread reaches its stop checks sooner.
		setPriority(Thread.NORM_PRIORITY);
		mStop = true;
	}

	public int getResultCode(){
		return mResultCode;
	}
	
	public PR getResult(){
		return mProcessedResult;
	}

    /**
     * Returns null for a null FileInfo; otherwise scans mProcessedPath as a JPEG synchronously on
     * the calling thread.
     */
    protected Uri scanSingleFile(FileInfo fi){
        return  (fi == null)? null
                : MediaScannerRes.SyncScanSingleFile(mActivity, fi.mProcessedPath, "image/jpeg");
    }
   abstract protected String generateFilePath(FileInfo fi);

   /**
    * Window flags must be changed on the UI thread, hence runOnUiThread; does nothing once the
    * activity reference is gone.
    */
   protected void setKeepScreenOn(final boolean screenOn) {
         final Activity activity = mActivity;
        if(activity == null) return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                if (screenOn) {
                    activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                } else {
                    activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
            }
        });
   }
    /**
     * Only drops references; the thread keeps running, and with a null handler it posts no further
     * messages.
     */
    public void release() {
		mOnProcessListener = null;
		mProcessedResult = null;
		mActivity = null;
		mHandler = null;
	}
}
