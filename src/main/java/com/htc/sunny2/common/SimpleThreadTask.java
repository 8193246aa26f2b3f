/*
 * Runs queued jobs one at a time on its own HandlerThread and hands the before and after callbacks
 * to a target Handler, by default one on the constructing thread. postTask queues a parameter and
 * starts processing when the worker looper is ready and nothing is pending. Each job then bounces
 * between threads: the worker dequeues it, the target runs onPreExecute, the worker runs
 * doInBackground, and the target runs onPostExecute or onCancelled before the worker dequeues the
 * next one. mLocker guards the queue and the current task that these runnables share.
 */
package com.htc.sunny2.common;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;

import com.htc.album.AlbumUtility.Log;

import java.util.LinkedList;
import java.util.Queue;

/**
 * Simple ThreadTask class
 */
public abstract class SimpleThreadTask<Params, Result> extends HandlerThread
{
	/**
	 * Guards mQueue and mCurrentTask, which postTask, cancelTask and the worker-side runnables all
	 * touch.
	 */
	private final Object 		mLocker        	= new Object();
	/**
	 * Raw queue that holds ThreadTask instances in post order; it is cast back when dequeued.
	 */
	private final Queue 		mQueue         	= new LinkedList(); 
	/**
	 * While true, mStartProcessTask skips dequeuing and leaves mCurrentTask unchanged.
	 */
	protected boolean			mPaused         = false;
	/**
	 * The task moving through the pre, background and finish stages; it becomes null only when
	 * mStartProcessTask finds the queue empty.
	 */
	private ThreadTask 			mCurrentTask    = null;    
	
	private Handler 			mTargetHandler  = null;
	/**
	 * Null until onLooperPrepared runs, so tasks posted before start() only wait in the queue.
	 */
	private Handler 			mThreadHandler  = null; 
	
	public SimpleThreadTask()
	{
	    this((Handler)null);
	}
	
	public SimpleThreadTask(Handler handler)
	{
		super("SimpleThreadTask");
	
		mTargetHandler = handler;
		if(mTargetHandler == null)
		{
			// The no-argument Handler binds to the calling thread's Looper, which is where the
			// pre, post and cancel callbacks will then run.
			mTargetHandler = new Handler();
		}
	
	}
	
	@Override
	protected void onLooperPrepared()
	{
		synchronized( mLocker )
		{
			mThreadHandler = new Handler(getLooper());
			// Picks up tasks that were posted before the looper existed.
			if(mCurrentTask == null && mQueue.size() > 0)
			{
				mThreadHandler.post(mStartProcessTask);
				Log.d("SimpleThreadTask", "[HTCAlbum]onLooperPrepared, start new task");
			}

		}
	}
   
    public void postTask(final Params param)
    {
        synchronized( mLocker )
        {
    		// Read before the add, so that only a post into an idle state starts the chain;
    		// otherwise the running chain will reach the new task through mDoFinish.
    		boolean isTaskInProgress = isTaskInProgress();                   // to enquery the status of task execution
    		mQueue.add(new ThreadTask( param ));
    		if( ( mThreadHandler != null ) && (isTaskInProgress == false ) ) // if is thread ready, start this task. Otherwise, only queue this task but don't process it.
    		{    			
                mThreadHandler.post( mStartProcessTask );
                Log.d("SimpleThreadTask", "[HTCAlbum]postTask, start new task");
    		}
        }
    }
    
	private boolean isTaskInProgress()
	{
        synchronized( mLocker )
        {
        	return mCurrentTask != null || mQueue.size() > 0? true : false;
        }
	}
	
    public boolean isCancelledTask() 
    {
        synchronized( mLocker )
        {
        	return mCurrentTask != null? mCurrentTask.isCanceled() : false;
        }
    }
    
    /**
     * Cancels only the current task, and does not interrupt doInBackground; it returns false if
     * there is no current task or if it is already finished or cancelled.
     */
    public boolean cancelTask() 
    {
        boolean result;
        synchronized( mLocker )
        {
    		result = mCurrentTask != null? mCurrentTask.cancel() : false;        
        }
        Log.d("SimpleThreadTask", "[HTCAlbum]cancelTask: result=" + result);
        return result;
    }
    
    @Override
    public boolean quit()
    {
        // Queued tasks are dropped before the looper quits, while a task already in progress is
        // not cancelled.
        removeAllTasks();
    	return super.quit();
    }
    
    public void removeAllTasks() 
    {
        synchronized( mLocker )
        {
		    try
		    {
		       mQueue.clear();       // remove all queued tasks
		       if( mThreadHandler != null) 
		       {
		           mThreadHandler.removeCallbacks(mStartProcessTask); // remove pending mStartProcessTask from mThreadHandler queue
		       }
		    } 
		    catch (Exception e)
		    {
		        Log.w("SimpleThreadTask", "[HTCAlbum]removeAllTasks: " + e.getMessage());
		    }		    
        }
    }
	
	
    protected abstract void onPreExecute( Params param );
	/**
	 * Runs on the worker thread; miscData is the per-task Bundle that is later passed to
	 * onPostExecute.
	 */
	protected abstract Result doInBackground( Params param, Bundle miscData );
    protected abstract void onPostExecute( Result result, Bundle miscData );
    protected abstract void onCancelled( Result result );
    
	//========================================================================
	// private classes and methods
	//========================================================================
	
	private final class ThreadTask
	{
        Params 		mParam;
        Result 		mResult;
        Bundle     	mMiscData;        
        boolean 	mIsCancel;
        boolean 	mIsFinished;

        ThreadTask(Params param)
        {
            mParam 		= param;
            mMiscData 	= new Bundle();
            mIsCancel 	= false;
            mIsFinished = false;
        }
    	
        synchronized void setFinished()
    	{
    		mIsFinished = true;
    	}
    	
        synchronized boolean isCanceled() 
		{
		    return mIsCancel;
		}
        
        synchronized boolean cancel() 
		{
		    if (mIsFinished || mIsCancel)
		    {
		        return false;
		    }		    
		    mIsCancel = true;
		    return true;
		}
	}
	
	Runnable mDoPreExecute = new Runnable()
	{
	    public void run() 
	    {
	    	// Reads the task without the lock; the stages are chained by posts, so only one stage
	    	// works on a given task at a time.
	    	final ThreadTask curTask = mCurrentTask;
	    	if(curTask == null)
	    	{
	    		Log.d("SimpleThreadTask", "[onPreExecute]null task");
	    		return;
	    	}
			onPreExecute( curTask.mParam );
			
			// schedule doInBackground
			mThreadHandler.post( mDoInBackground );		
        }
	};

	Runnable mDoFinish = new Runnable()
	{
	    public void run() 
		{
	    	final ThreadTask curTask = mCurrentTask;
	    	if(curTask == null)
	    	{
	    		Log.d("SimpleThreadTask", "[mDoFinish] null task");
	    		return;
	    	}
	    	
	    	if(curTask != null)
	    	{
	    		// A task cancelled at any stage ends here with onCancelled instead of
	    		// onPostExecute.
	    		if(true == curTask.isCanceled())
				{
					onCancelled( curTask.mResult );            	            		
				}
				else
				{
					onPostExecute( curTask.mResult, curTask.mMiscData );
				}
	    	}           	            		

	    	curTask.setFinished();
			// Restarts the dequeue step, which either takes the next task or sets mCurrentTask to
			// null and ends the chain.
			mThreadHandler.post( mStartProcessTask ); // continue to process pending tasks
        }
	};
	
	Runnable  mDoInBackground = new Runnable()
	{
	    public void run() 
	    {
	    	final ThreadTask curTask = mCurrentTask;
	    	if(curTask == null)
	    	{
	    		Log.d("SimpleThreadTask", "[doInBackground]null task");
	    		return;
	    	}
	    	
	    	try 
	    	{
	    		// If this throws, mResult stays null and the finish stage still runs with it.
	    		curTask.mResult = doInBackground(curTask.mParam, curTask.mMiscData ); 
	    	} 
	    	catch (Exception e)
	    	{
	    	    Log.w("SimpleThreadTask", "[HTCAlbum]mDoInBackground: " + e.getMessage());
	    	}	    	
	    	Log.d("SimpleThreadTask", "[HTCAlbum]mDoInBackground: finish task:" + curTask);
	    	 
            // The finish stage is posted whether or not doInBackground threw.
            mTargetHandler.post(mDoFinish);        	
        }
	};
	
	private Runnable mStartProcessTask = new Runnable()
    {
        public void run()
        {            
        	synchronized( mLocker )
        	{
        		try
        		{
    	            if (!mPaused)
    	            {
    	                if (mQueue.size() > 0)
    	                {
    	                    mCurrentTask = (ThreadTask) mQueue.remove();
    	                }
    	                else
    	                {
    	                    mCurrentTask = null;
    	                }        
    	            }
        		}
        		catch (Exception e)
        		{
                    Log.w("SimpleThreadTask", "Can't process task");
        		    mCurrentTask = null;
        		}
        	}  
        	
    		Log.d("SimpleThreadTask", "[HTCAlbum]mStartProcessTask, mCurTask=" + mCurrentTask);
        	
            // start new or perform PostExecute 
            if (mCurrentTask != null)
            {
            	// A task cancelled between dequeue and this check skips onPreExecute and
            	// doInBackground and goes straight to finish with a null result.
            	if(!mCurrentTask.isCanceled()) // it will be processed. okay.
            	{
            		mTargetHandler.post(mDoPreExecute);   
            	}
            	else
            	{
            		mTargetHandler.post(mDoFinish);
            	}
            	
            }
        }
    };    
}
