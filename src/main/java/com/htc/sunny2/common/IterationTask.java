/*
 * Base lifecycle of a task run in steps: onTaskSetup, then onTaskIterate repeatedly until it
 * returns false, then onTaskEnd, or onTaskCancel instead. Each wrapper calls the subclass hook,
 * updates mStatus and notifies an optional listener. release returns the status to NOT_SETUP for
 * reuse.
 */
package com.htc.sunny2.common;

import android.os.Bundle;

import com.htc.opensense2.album.AlbumCommon.Constants;

public abstract class IterationTask {
	public interface TaskCallbackListener {
		public void onTaskStart(IterationTask task);
		public void onTaskEnd(Bundle bundle, IterationTask task);
		public void onTaskCancel(IterationTask task);
	};
	public enum TaskStatus {
		NOT_SETUP, SETUP, FINISH, CANCEL 
	}
	
	protected static final boolean DEBUG = Constants.DEBUG;
	private TaskCallbackListener mTaskCallbackListener = null;
	
	public void setCallbackListener(TaskCallbackListener TaskCallbackListener) {
		mTaskCallbackListener = TaskCallbackListener;
	}
	
	protected Bundle mBundle = null;
	protected TaskStatus mStatus = TaskStatus.NOT_SETUP;
	/**
	 * Status becomes SETUP before the hook runs, and the listener hears of the start only after
	 * it.
	 */
	public void onTaskSetup() {
		mStatus = TaskStatus.SETUP;
		onSetup();
		if (mTaskCallbackListener != null) {
			mTaskCallbackListener.onTaskStart(this);
		}
	}
	
	public boolean onTaskIterate() {
		return onIterate();
	}
	
	public void onTaskEnd() {
		// onEnd runs before the status becomes FINISH, so isTaskFinished() is still false inside
		// it; the listener receives mBundle, which stays null unless a subclass sets it.
		onEnd();
		mStatus = TaskStatus.FINISH;
		if (mTaskCallbackListener != null) {
			mTaskCallbackListener.onTaskEnd(mBundle, this);
		}
	}
	
	public void onTaskCancel() {
		onCancel();
		mStatus = TaskStatus.CANCEL;
		if (mTaskCallbackListener != null) {
			mTaskCallbackListener.onTaskCancel(this);
		}
	}

	public boolean isTaskFinished () {
		return mStatus == TaskStatus.FINISH;
	}

	public TaskStatus getTaskStatus() {
		return mStatus;
	}
	
	
	public void release() {
		mStatus = TaskStatus.NOT_SETUP;
	}
	
	/**
	 * -1 means the task has no index.
	 */
	protected int mIdx = -1;
	public void setTaskIndex(int idx){
		mIdx = idx;
	}
	
	public int getTaskIndex(){
		return mIdx;
	}
	
	
	public abstract void onSetup();
	public abstract boolean onIterate();
	public abstract void onEnd();
	public abstract void onCancel();
}
