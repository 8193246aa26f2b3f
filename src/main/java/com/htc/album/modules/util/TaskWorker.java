/*
 * Runs one background job on whatever thread executes it. run() calls runTaskInBackground unless
 * cancel() came first and keeps the returned code in mResult. It then calls onTaskDone on the
 * listener, runs onPostProcessInBackground only when not cancelled, and finally calls
 * onPostTaskDone. mResult is 0 before running, 2 while running and 1 when cancelled before the
 * work starts.
 */
package com.htc.album.modules.util;

import android.os.Bundle;

public class TaskWorker<T> implements Task<T>, Runnable{
	protected int mResult = 0;
	private boolean mCancel=false;
	protected T mTask=null;
	protected Bundle mExtras=null;
    protected String mCacheKey=null;
	protected TaskListener<T> mListener;

    protected TaskWorker()
    {
    }

	public TaskWorker(TaskListener<T> listener) {
		mListener=listener;
	}
	
	public void setTaskListner(TaskListener<T> listener) {
		mListener=listener;
	}

	public void setExtras(Bundle Extras){
		mExtras=Extras;
	}
	
	public final void run()
	{
		// 2: in process, 1: cancelled
		mResult = 2;
		// A cancel before run starts skips the work and leaves the result at 1.
		if ( !mCancel )
		{
			mResult = runTaskInBackground();
		}else {
			mResult = 1;
		}
		
		if ( mListener != null )
			mListener.onTaskDone(this);
			
			// This runs whether or not a listener is set, between the two listener callbacks.
			if(!mCancel)
						onPostProcessInBackground();

        if ( mListener != null )
            mListener.onPostTaskDone(this);
	}
	
	protected void onPostProcessInBackground(){
		
	}

	public final void cancel()
	{
		mCancel = true;
		onCancel();
	}
	
	public final boolean isCancelled()
	{
		return mCancel;
	}

	protected void onCancel()
	{
		mResult = 1;
	}
	
	public final int getResult()
	{
		return mResult;
	}
	
	protected int runTaskInBackground()
	{
		return 0;
	}

	public T get() {
		return mTask;
	}

	public Bundle getExtras(){
		return mExtras;
	}

	@Override
	public void release() {	
	}
	
	public String getTaskID() {
		return null;
	}

    public String getCacheKey() {
        return mCacheKey;
    }

    public void setCacheKey(String cacheKey) {
        mCacheKey = cacheKey;
    }
}
