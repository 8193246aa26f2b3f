/*
 * Runs one grouping job off the main thread: doInBackground picks retrievers by mSourceType, may
 * read or write a cache through IGroupTaskCallback, and pushes the resulting collections to the
 * client's IonGroupInfoChangeListener. Results go out through batchSend, which splits the list
 * into smaller chunks whenever the binder transaction is too large. Partial results from
 * retrievers reach the same send path through mPartialUpdateListner. State changes go through
 * changeGroupState, which records mGroupStatus and notifies the callback unless the task is
 * cancelled. Retrievers poll for cancellation through mCheckCancelLister, and the storage cache
 * built at the start of doInBackground is released in its finally block.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.IonGroupInfoChangeListener;
import com.htc.lib1.mediamanager.utils.GeoInfoHelper;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.providers.location.LocationBackupRestoreUtil;
import com.htc.mediamanager.retriever.album.AlbumRetriever;
import com.htc.mediamanager.retriever.cloudtag.CloudTagRetriever;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;
import com.htc.mediamanager.retriever.timeline.TimelineCollectionRetriever;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumRetriever;

import java.util.ArrayList;
import java.util.List;

public class GroupTask extends AsyncTask <Void, Void, Void> {
	private Context mContext;
	private IGroupTaskCallback mCallback;
	private int mTaskId;
	/**
	 * Reported by getGroupStatus until changeGroupState first runs; doInBackground then moves it
	 * through 2001 and 2002 before any retrieval.
	 */
	private int mGroupStatus = 2000;
	private String mIdentify;
	private int mSourceType;
	private int mMediaType;
	private int mLevel;
	private Bundle mExtras;

	private void LOG_D(String msg) {
		LOG.D("GroupTask", "[" + mTaskId + "] " + msg);
	}
	private void LOG_I(String msg) {
		LOG.I("GroupTask", "[" + mTaskId + "] " + msg);
	}
	private void LOG_W(String msg) {
		LOG.W("GroupTask", "[" + mTaskId + "] " + msg);
	}

	public GroupTask(Context context, int taskId, String identify, int sourceType,
			int meidaType, int level, Bundle extras, IGroupTaskCallback callback) {
		// parameter check
		if (context == null) {
			throw new IllegalArgumentException("context should not be null, identify = " + identify);
		}
		if (callback == null) {
			throw new IllegalArgumentException("callback should not be null, identify = " + identify);
		}

		mContext = context;
		mTaskId = taskId;
		mIdentify = identify;
		mSourceType = sourceType;
		mMediaType = meidaType;
		mExtras = extras;
		// The stored level is the value mapped for this source type, not the raw argument, and
		// this mapped value is what every callback and listener call receives.
		mLevel = CollectionUtils.mappingLevel(mSourceType, level);
		mCallback = callback;

		LOG_I("[GroupTask]: mIdentify = " + mIdentify);
	}

	/**
	 * Handed to every retriever so that long queries can stop early once the AsyncTask is
	 * cancelled.
	 */
	private ICheckCancelListener mCheckCancelLister = new ICheckCancelListener() {
		@Override
		public boolean checkCancel() {
			return GroupTask.this.checkCancel();
		}
	};

	private boolean checkCancel() {
		boolean bRet = isCancelled();
		LOG_D("[checkCancel] return " + bRet);
		return bRet;
	}

	public int getGroupStatus() {
		return mGroupStatus;
	}

	public int getTaskId() {
		return mTaskId;
	}

	/**
	 * Once the task is cancelled, neither mGroupStatus nor the callback is updated, so the last
	 * state reported before cancellation stands.
	 */
	private void changeGroupState(int groupState) {
		if (!checkCancel()) {
			LOG_D("[changeGroupState], state = " + groupState);
			mGroupStatus = groupState;
			mCallback.onGroupStateChange(mIdentify, mTaskId, groupState, mLevel);
		} else {
			LOG_D("[changeGroupState], task has been cancelled");
		}
	}

	/**
	 * Receives partial lists from retrievers while they run. Source types 0 and 5 forward the list
	 * unchanged. Type 1 first assigns IDs and merges base units at mLevel, as the final timeline
	 * result is. Any other type leaves alSend null, so nothing is sent.
	 */
	private IOnCollectionPartialUpdateListener mPartialUpdateListner = new IOnCollectionPartialUpdateListener () {
		@Override
		public void onUpdate(ArrayList<Collection> collectionList) {
			ArrayList<Collection> alSend = null;
			switch (mSourceType) {
			case 0:
			case 5:
				alSend = collectionList;
				break;
			case 1:
				TimelineCollectionRetriever.genID(mContext, collectionList, false, mCheckCancelLister);
				alSend = TimelineCollectionRetriever.mergeBaseUnit(mContext, collectionList, mLevel, mExtras);
				break;
			}

			LOG_D("[IOnCollectionPartialUpdateListener::onUpdate] partial update size = "
					+ ((alSend != null) ? alSend.size() : 0));
			if (alSend != null) {
				batchSend(alSend);
			}
		}
	};

	/**
	 * Streams partial results unless the cover list sort order in extras is 2; in that case no
	 * partial listener is passed and the client gets only the final list. Afterwards, a true
	 * BUNDLE_BOOLEAN_START_GROUP_SERVICE flag marks the vfolder dirty through the callback.
	 */
	private ArrayList<Collection> getTimelineBaseUnit() {
		boolean sortByShoebox = false;
		// check if using shoebox sortorder
		if (mExtras != null) {
			int sortorder = mExtras.getInt("key_integer_coverlist_sortorder", 1);
			sortByShoebox = sortorder == 2;
		}

		ArrayList<Collection> collectionList = TimelineCollectionRetriever.getTimelineBaseUnit(mContext,
				mMediaType, mExtras, mCheckCancelLister, sortByShoebox?null:mPartialUpdateListner);

		if (mExtras != null) {
			boolean souldStartGroupService = mExtras.getBoolean("BUNDLE_BOOLEAN_START_GROUP_SERVICE");

			LOG_D("[getTimelineBaseUnit]: vfolder dirty is " + souldStartGroupService);
			if (souldStartGroupService) {
				mCallback.onVfolderDirtyChange(true);
			}
		}

		return collectionList;
	}

	@Override
	protected Void doInBackground(Void... params) {
		LOG_D("[doInBackground] sourceType = " + mSourceType + ", mediaType = " + mMediaType);
		ArrayList<Collection> collectionList = null;

		// The storage cache is built before the try so that the finally block releases it on every
		// exit, including early returns after cancellation.
		DeviceStorageManagerEx.generateCache(mContext);
		try {
			boolean bEnableCache = mCallback.isCacheEnable(mIdentify);
			// Without extras, or without the key, reload is forced, so the cache is read only when
			// the caller sets key_boolean_force_reload to false.
			boolean bForceReload = true;
			if (mExtras != null) {
				bForceReload = mExtras.getBoolean("key_boolean_force_reload", true);
			}

			// Both states are reported before any retrieval; if the task is already cancelled,
			// changeGroupState drops them.
			changeGroupState(2001);
			changeGroupState(2002);

			if (mSourceType == 0) {
				// 1. Load from cache if allow and has cache existed and no force reload
				if (bEnableCache && !bForceReload) {
					collectionList = mCallback.loadCache(mIdentify, mSourceType);
					LOG_D("[doInBackground] : load from cache.  success = " + (collectionList != null));
				}

				// 2. Get collection by query if there is no cache during step 1.
				if (collectionList == null) {
					// 2-a Get AlbumCollection if needed.
					int albumsFilter = 0;
					if (mExtras != null) {
						albumsFilter = mExtras.getInt("KEY_INTEGER_ALBUMS_FILTER", 0);
					}
					LOG_D("[doInBackground] albumFilter = " + albumsFilter);

					Bundle bundle = null;
					// Filter 2 skips regular albums, filter 1 skips virtual albums, and any other
					// value loads both. The album retriever gets an empty Bundle when extras are
					// missing.
					if (albumsFilter == 2) {
						bundle = null;
					} else {
						if (mExtras != null)
							bundle = mExtras;
						else
							bundle = new Bundle();
					}

					ArrayList<Collection> list1 = null;
					if (albumsFilter != 2 && !checkCancel()) {
						list1 = AlbumRetriever.getCollectionList(mContext, mMediaType, bundle, 
								mCheckCancelLister, mPartialUpdateListner);
					}

					// 2-b Get Vertual AlbumCollection if needed.
					ArrayList<Collection> list2 = null;
					if (albumsFilter != 1 && !checkCancel()) {
						list2 = VirtualAlbumRetriever.getCollectionList(mContext, mMediaType, mExtras, 
								mCheckCancelLister);
					}

					if (checkCancel())
						return null;

					// 2-c merge AlbumCollection & Vertual AlbumCollection
					boolean needSort = false;
					// When both lists exist, list2 is appended into list1 itself, and only the
					// presence of list2 triggers the mixed sort.
					if (list1 != null) {
						collectionList = list1;
					}
					if (list2 != null) {
						needSort = true;
						if (collectionList == null)
							collectionList = list2;
						else
							collectionList.addAll(list2);
					}

					if (checkCancel())
						return null;

					// 2-d Sort collection if needed
					if (needSort) {
						collectionList = CollectionUtils.sortMixAlbumCollectionList(collectionList);
					}
				}

				// update cache only when this task is not cancelled
				if (bEnableCache && collectionList != null && !checkCancel()) {
					mCallback.onCacheUpdate(mIdentify, mSourceType, collectionList);
				}
			} else if (mSourceType == 4) {
				// Source type 4 loads virtual albums only, with no cache read or write.
				collectionList = VirtualAlbumRetriever.getCollectionList(mContext, mMediaType, mExtras, 
						mCheckCancelLister);
			} else if (mSourceType == 1) {
				// 1. load base unit from cache
				// if allow and has cache existed and no force reload
				if (bEnableCache && !bForceReload) {
					collectionList = mCallback.loadCache(mIdentify, mSourceType);
					LOG_D("[doInBackground] : load from cache.  success = " + (collectionList != null));
				}

				// 2. if failed to get cache , get collection by query
				if (collectionList == null) {
					collectionList = getTimelineBaseUnit();
				}

				// 3. update cache if need
				// do cache update only when this task is not cancelled
				if ((bEnableCache || mCallback.isVfolderDirty())
						&& collectionList != null && !checkCancel()) {
					// A dirty vfolder allows a cache write even when caching is disabled. A new
					// list is stored so the cache does not share the object that is handed to
					// mergeBaseUnit next.
					mCallback.onCacheUpdate(mIdentify, mSourceType, new ArrayList<Collection>(collectionList));
				}

				// 4. merge & create virtual folder for base unit if needed.
				collectionList =TimelineCollectionRetriever.mergeBaseUnit(mContext,
						collectionList, mLevel, mExtras);
			} else if (mSourceType == 3) {
				// Location grouping reports through this listener rather than the shared send
				// path. onUpdateEmpty sends an empty list and records its state; onUpdate always
				// sends the list but changes state only when needNotify is true.
				LocationCollectionRetriever.LocationListener mlistener = new LocationCollectionRetriever.LocationListener() {
					@Override
					public void onUpdateEmpty() {
						changeGroupState(sendEmptyList());
					}
					@Override
					public void onUpdate(ArrayList<Collection> list,
							boolean needNotify) {
						int state = batchSend(list);
						if (needNotify) {
							changeGroupState(state);
						}
					}
					@Override
					public boolean checkCanceled() {
						return checkCancel();
					}
				};

				// enable hidden caches if necessary
				LocationBackupRestoreUtil.enableHiddenCachesIfNecessary(mContext);
				LOG_D("[doInBackground] location level is:"+mLevel);
				// Only levels 4 and 5 group anything; for any other level nothing is sent and no
				// state is reported.
				if (mLevel == 4) {
					// group by city
					LocationCollectionRetriever.doCityGrouping(mContext, mMediaType, mExtras, mlistener);
				} else if (mLevel == 5) {
					// group by place
					LocationCollectionRetriever.doPlaceGrouping(mContext, mMediaType, mExtras, mlistener);
				}

				// Returns before the shared send and onGroupComplete steps, so a location run
				// never calls onGroupComplete; the finally block still releases the storage cache.
				return null;
			} else if (mSourceType == 5) {
				collectionList = CloudTagRetriever.getCollectionList(mContext, mMediaType, mExtras,
						mPartialUpdateListner, mCheckCancelLister);

			} else {
				// An unsupported source type reports 2004 and stops without calling
				// onGroupComplete.
				LOG_W("[doInBackground] unknow source type");
				changeGroupState(2004);
				return null;
			}

			if (checkCancel()) {
				return null;
			}

			// collect collections that still need an address lookup
			ArrayList<Collection> addressRetrieveList = new ArrayList<Collection>();
			// Only timeline results at level 0 are checked. A collection with no name but a valid
			// latitude and longitude is queued for address lookup. A name of NO_ADDRESS is cleared
			// to null before sending, and such an entry is not queued.
			if (mSourceType == 1 &&
					mLevel == 0) {
				if (collectionList != null) {
					for (Collection c : collectionList) {
						if (c != null) {
							String tName = c.getName();
							if (tName == null && GeoInfoHelper.isValidateLatLng(c.getLatitude(), c.getLongitude())) {
								addressRetrieveList.add(c);
							} else {
								if (tName != null && tName.equals("NO_ADDRESS"))
									c.setName(null);
							}
						}
					}
				}
			}

			// send messages to client
			changeGroupState(batchSend(collectionList));

			// trigger address task if needed
			LOG_D("[doInBackground] addressRetrieveList.size() = " + addressRetrieveList.size());
			// The lookup starts only when extras set both key_boolean_request_collection_name and
			// key_boolean_allow_network_access to true. Without extras both default to false and
			// the queued list goes unused.
			if (addressRetrieveList.size() > 0) {
				boolean bRequestName = false;
				if (mExtras != null) {
					bRequestName = mExtras.getBoolean("key_boolean_request_collection_name", false);
				}

				boolean bNetworkAvailable = false;
				if (mExtras != null) {
					bNetworkAvailable = mExtras.getBoolean("key_boolean_allow_network_access", false);
				}
				if (bNetworkAvailable && bRequestName && !checkCancel()) {
					mCallback.onStartAddressTask(mIdentify, mTaskId, mLevel, bNetworkAvailable,
							addressRetrieveList);
				}
			}

			// notify completion
			mCallback.onGroupComplete(mIdentify, mTaskId);
		} finally {
			DeviceStorageManagerEx.releaseCache();
		}
		return null;
	}

	/**
	 * Returns 2004 when no client listener is registered or the remote call throws, and 2003
	 * otherwise, including when cancellation skips the call.
	 */
	private int sendEmptyList() {
		// send empty list to client
		int groupResult = 2003;
		IonGroupInfoChangeListener listener = mCallback.getGroupInfoChangeListener(mIdentify);
		if (listener == null) {
			groupResult = 2004;
			LOG_W("[sendEmptyList] GroupInfoListener is null");
		} else {
			try {
				if (!checkCancel())
					listener.onGroupUpdated(mTaskId, new ArrayList<Collection>(), 0, mLevel, null);
				groupResult = 2003;
			} catch (RemoteException e) {
				groupResult = 2004;
				LOG_W("[sendEmptyList] exception = " + e.getMessage());
				e.printStackTrace();
			}
		}
		return groupResult;
	}

	/**
	 * send collection list to client, splitting it into smaller chunks
	 * when the transaction is too large
	 *
	 * @param collectionList
	 *            the collection list want to send to client.
	 * @return the state when this operation completed.
	 */
	private int batchSend(ArrayList<Collection> collectionList) {
		LOG_D("[batchSend] start");
		long timeStart = SystemClock.elapsedRealtime();
		int groupResult = 2003;
		// A null or empty list and a cancelled task both return 2003 without contacting the
		// client.
		if (collectionList == null || collectionList.size() <= 0) {
			groupResult = 2003;
			return groupResult;
		}

		if (checkCancel()) {
			return 2003;
		}

		// nRowSize stays 0 while the whole remainder fits in one transaction; each chunk spans
		// nRowSize + 1 rows, from nStartIndex to nEndIndex inclusive.
		int nRowSize = 0;
		int nStartIndex = 0;
		int nTotalSize = collectionList.size();
		int nEndIndex = nTotalSize - 1;

		IonGroupInfoChangeListener givServiceCallback = mCallback.getGroupInfoChangeListener(mIdentify);
		if (givServiceCallback == null) {
			LOG_W("[batchSend] GroupInfoListener is null");
			return 2004;
		}

		boolean bSendCompleted = false;
		while (bSendCompleted == false) {
			try {
				// The chunk is copied into its own ArrayList, and the bundle tells the client
				// where that chunk sits in the full list.
				List<Collection> lTmp = collectionList.subList(nStartIndex, nEndIndex + 1);

				ArrayList<Collection> alSend = new ArrayList<Collection>();
				alSend.addAll(lTmp);

				Bundle bundle = new Bundle();
				bundle.putInt("key_int_row_size", nEndIndex - nStartIndex + 1);
				bundle.putInt("key_int_row_start", nStartIndex);
				bundle.putInt("key_int_row_end", nEndIndex);
				bundle.putInt("key_int_row_total_size", nTotalSize);

				if (checkCancel())
					return 2003;
				// The third argument is 0 only for the chunk starting at index 0 and 1 for every
				// later chunk.
				givServiceCallback.onGroupUpdated(
						mTaskId,
						alSend,
						(nStartIndex == 0) ? 0 : 1,
						mLevel,
						bundle
				);
				LOG_D("[batchSend]  start " + nStartIndex + " end "
						+ nEndIndex + " rows " + nRowSize + " total " + nTotalSize);

				// Once a chunk fits, later chunks keep the same nRowSize. Example: with 10 rows,
				// after chunk 0..5 is sent the next chunk is 6..11, clamped to 6..9, and sending
				// it ends the loop.
				if (nEndIndex == nTotalSize - 1) {
					bSendCompleted = true;
				} else { // do next round
					nStartIndex = nEndIndex + 1;
					nEndIndex = nStartIndex + nRowSize;
					if (nEndIndex >= nTotalSize)
						nEndIndex = nTotalSize - 1;
				}

			} catch (TransactionTooLargeException e) {
				LOG_W("[batchSend] exception in due to data too large,  start " + nStartIndex
						+ " end " + nEndIndex + " rows " + nRowSize);
				// The first failure halves the whole list size; later failures halve the current
				// step; then the same start index is retried. Example: 10 rows failing at 0..9
				// give nRowSize 5 and a retry of 0..5; a second failure gives 2 and a retry of
				// 0..2.
				if (nRowSize == 0) {
					nRowSize = nTotalSize / 2;
				} else {
					nRowSize = nRowSize / 2;
				}

				// When the step reaches 0 the loop stops with 2004, so a failure at a step of 1,
				// or on a one-row list, is final.
				if (nRowSize == 0) {
					LOG_W("[batchSend] no row can be send out");
					groupResult = 2004;
					break;
				}
				nEndIndex = nStartIndex + nRowSize;
			} catch (Exception e) {
				groupResult = 2004;
				LOG_W("[batchSend] exception = " + e.getMessage());
				e.printStackTrace();
				break;
			}
		}
		long timeEnd = SystemClock.elapsedRealtime();
		LOG_D("[batchSend] Time cost: "+ (timeEnd - timeStart));
		LOG_D("[batchSend] return group state: " +groupResult);
		return groupResult;
	}

	/**
	 * callbacks used by the task to report its progress and results
	 */
	public interface IGroupTaskCallback {
		/**
		 * Asked once per run. When it returns false the cache is neither read nor written, except
		 * that timeline tasks still write it when isVfolderDirty returns true.
		 */
		public boolean isCacheEnable(String identify);
		/**
		 * A null return makes the task query the retrievers instead.
		 */
		public ArrayList<Collection> loadCache(String identify, int sourceType);
		public void onCacheUpdate(String identify, int sourceType, ArrayList<Collection> list);
		/**
		 * Receives every state that changeGroupState accepts, together with the mapped level.
		 */
		public void onGroupStateChange(String identify, int taskId, int groupState, int level);
		public void onGroupComplete(String identify, int taskId);
		public void onStartAddressTask(String identify, int taskId, int level,
				boolean bNetworkAvailable, ArrayList<Collection> list);
		public boolean isVfolderDirty();
		public void onVfolderDirtyChange(boolean isDirty);

		/**
		 * Looked up on each send; a null result makes batchSend and sendEmptyList return 2004.
		 */
		public IonGroupInfoChangeListener getGroupInfoChangeListener(String identify);
	}
}
