/*
 * Runs one background name-lookup job for a list of collections and pushes results back through a
 * listener looked up by the identify string. doInBackground first re-derives date names when
 * mReloadDateTime is set, then, for level 0 with network use allowed and available, resolves
 * location names through AddressRetriever, whose callbacks forward name batches and state changes
 * to the listener. Each forward looks the listener up again through IAddressTaskCallback, so if
 * the listener is removed mid-task the updates are logged and dropped. Cancellation comes from
 * AsyncTask's flag and is handed to AddressRetriever through onCheckCancel.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.os.AsyncTask;
import android.os.RemoteException;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CollectionName;
import com.htc.lib1.mediamanager.IonDisplayNameUpdateListener;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.utils.AddressRetriever;

import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public class AddressTask extends AsyncTask<Void, Void, Void> {

	private Context mContext;
	private String mIdentify;
	private int mTaskId;
	private ArrayList<Collection> mCollectionList = null;
	private int mLevel;
	private boolean mAllowNetWorkAccess = false;
	private boolean mReloadDateTime;
	private IAddressTaskCallback mCallback = null;

	/**
	 * Shared by every task, this pool runs at most two tasks at once, but only when a caller
	 * passes it to executeOnExecutor; plain execute does not use it.
	 */
	public static Executor ADDRESS_TASK_EXCUTOR = Executors
	.newFixedThreadPool(2);

	/**
	 * Callback used to notify collection update
	 */
	public interface IAddressTaskCallback {
		/**
		 * address task will call this function inner to get its callback
		 */
		IonDisplayNameUpdateListener getDisplayNameUpdateListener(String identify);
	}

	/**
	 * Only context is checked; a null list makes doInBackground do nothing, and a null callback
	 * turns every result into a logged warning.
	 */
	public AddressTask(Context context, String identify, int taskId,
			ArrayList<Collection> list, int level,
			boolean allowNetworkAccess, boolean reloadDateTime,IAddressTaskCallback callback) {
		if (null == context) {
			throw new IllegalArgumentException("context should not be null, identify = " + identify);
		}
		LOG.I("AddressTask", "[AddressTask] identify = " + identify + ", taskId = " + taskId + ", level = " + level + ", allowNetworkAccess = " + allowNetworkAccess);
		mContext = context;
		mIdentify = identify;
		mTaskId = taskId;
		mCollectionList = list;
		mAllowNetWorkAccess = allowNetworkAccess;
		mLevel = level;
		mReloadDateTime = reloadDateTime;
		mCallback = callback;
	}

	/**
	 * get the unique id of this task
	 */
	public int getTaskId () {
		return mTaskId;
	}

	private boolean checkCancel() {
		boolean bRet = this.isCancelled();
		LOG.D("AddressTask", "[AddressTask::checkCancel] identify = " + mIdentify + ", taskId = " + mTaskId + ", return " + bRet);
		return bRet;
	}

	@Override
	protected Void doInBackground(Void... params) {
		if (mCollectionList != null && mCollectionList.size() > 0) {

			// Date names are refreshed before any cancel check, so a task cancelled early still
			// runs this step.
			if (mReloadDateTime) {
				LOG.I("AddressTask", "[doInBackground]: system date format change, start retriever date name.");
				ArrayList<CollectionName> outputArray = AddressRetriever.retrieverDateName(mContext, mCollectionList);
				if (outputArray != null && outputArray.size() > 0) {
					callbackName(outputArray);
				}
			}

			// Because cancellation is tested first, a cancelled task never reaches the network;
			// e.g. level 0 with access allowed but no network available skips the location lookup
			// without any state callback.
			if (!checkCancel() && mLevel == 0 && mAllowNetWorkAccess && AddressRetriever.getNetworkAvaliable(mContext)) {
				LOG.I("AddressTask", "[doInBackground]: start retriever location name.");
				AddressRetriever.retrieverLocationName(mContext, mCollectionList, new AddressRetriever.AddressListener() {

					@Override
					public void onNameUpdate(ArrayList<CollectionName> outputArray) {
						if (outputArray != null && outputArray.size() > 0) {
							callbackName(outputArray);
						}
					}

					@Override
					public void onStateUpdate(int state) {
						callbackState(state);
					}

					@Override
					public boolean onCheckCancel() {
						return checkCancel();
					}
				});
			}
		}
		return null;
	}

	private void callbackName (ArrayList<CollectionName> outputArray) {
		LOG.I("AddressTask", "[callbackName]: identify = " + mIdentify
				+ ", mTaskId = " + mTaskId + ", mLevel = " + mLevel);
		// Fetched on every call rather than cached, so results go to whichever listener is
		// registered for mIdentify at that moment.
		IonDisplayNameUpdateListener l = mCallback != null ? mCallback.getDisplayNameUpdateListener(mIdentify) : null;
		if (l != null) {
			try {
				// The fourth argument is always null from this class.
				l.onDisplayNameUpdated(mTaskId, mLevel, outputArray, null);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			LOG.W("AddressTask", "[callbackName]: can't find listener from map, identify = " + mIdentify);
		}
	}

	private void callbackState (int state) {
		LOG.D("AddressTask", "[callbackState]: identify = " + mIdentify
				+ ", state = " + state);

		IonDisplayNameUpdateListener l = mCallback != null ? mCallback.getDisplayNameUpdateListener(mIdentify) : null;
		if (l != null) {
			try {
				l.onDisplayNameRetrieverStateChange(mTaskId,state);
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		} else {
			LOG.W("AddressTask", "[callbackState]: can't find listener from map, identify = " + mIdentify);
		}
	}
}
