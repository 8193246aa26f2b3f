/*
 * Expands one media collection on a background thread and streams its media objects to a remote
 * client listener in batches. doInBackground reports states 2001 and 2002 through the callback,
 * then either expands cloud tags in one call (source type 5) or builds a MediaLoader for the
 * source type and drains it in loadMediaObject. Along the way, batchSend pushes media chunks and
 * callbackCollection pushes collection updates such as cover, time and counts. The task ends with
 * 2003 and onExpandComplete, or 2004 on error. batchSend and loadMediaObject share status codes: 0
 * for success, 1 for cancel, 2 for error. Once the task is cancelled, changeExpandState stops
 * reporting state changes.
 */
package com.htc.mediamanager.retriever;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.os.SystemClock;
import android.os.TransactionTooLargeException;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.IonExpandResultListener;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.cloudtag.CloudTagRetriever;
import com.htc.mediamanager.retriever.location.LocationCollectionRetriever;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ExpandTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = ExpandTask.class.getSimpleName();
    /**
     * Holds the last state passed to changeExpandState. It starts at 2000, before doInBackground
     * moves it to 2001.
     */
    private int mExpandState = 2000;
    private Context mContext;
    private int mTaskId;
    private String mIdentify;
    private Collection mCollection;
    private int mMediaType;
    private Bundle mExtras;
    private IExpandCollectionCallback mCallback;
    /**
     * Stays true until the first batchSend that finds a listener finishes. While it is true, the
     * first chunk of that send carries flag 0 instead of 1.
     */
    private boolean mFirstTimeCallback = true;
    /**
     * Counts media objects read from the local loader and is logged at the end; the cloud-tag path
     * does not add to it.
     */
    private int mTotalExpandCount = 0;
    long time = 0L;
    /**
     * When true, loadMediaObject sends no partial batches. It keeps every item, sorts the list by
     * shoebox rank, and leaves the whole list for doInBackground to send. getMediaLoader also
     * passes -1 instead of 0 to the loader in this mode.
     */
    private boolean mbSortByShoebox;

    private void LOG_V(String msg) {
        LOG.V(TAG, "[" + mTaskId + "] " + msg);
    }

    private void LOG_D(String msg) {
        LOG.D(TAG, "[" + mTaskId + "] " + msg);
    }

    private void LOG_I(String msg) {
        LOG.I(TAG, "[" + mTaskId + "] " + msg);
    }

    private void LOG_W(String msg) {
        LOG.W(TAG, "[" + mTaskId + "] " + msg);
    }

    /**
     * Throws IllegalArgumentException for a null context, collection or callback. extras may be
     * null, and every reader of mExtras then falls back to its default value.
     */
    public ExpandTask(final Context context, final int taskId, final String identify, final Collection collection,
            final int mediaType, final Bundle extras, IExpandCollectionCallback callback) {
        if (null == context) {
            throw new IllegalArgumentException("context should not be null, identify = " + identify);
        }
        if (null == collection) {
            throw new IllegalArgumentException("collection should not be null, identify = " + identify);
        }
        if (null == callback) {
            throw new IllegalArgumentException("callback should not be null, identify = " + identify);
        }
        mContext = context;
        mTaskId = taskId;
        mIdentify = identify;
        mCollection = collection;
        mMediaType = mediaType;
        mExtras = extras;
        mCallback = callback;
        // Shoebox ordering only applies to timeline collections (source type 1) with sort order 1
        mbSortByShoebox = collection.getSourceType() == 1
                && (null != mExtras) && (mExtras.getInt("KEY_INTEGER_EXPAND_SORTORDER", 0) == 1);
        LOG_D("[ExpandCollectionTask]: mIdentify = " + mIdentify);
        if (null != mCollection) {
            LOG_D("[ExpandCollectionTask]: Collection info:  type = " + mCollection.getCollectionType() + ", id = "
                    + mCollection.getId());
        } else {
            LOG_W("[ExpandCollectionTask]: input collection is null");
        }

    }

    public int getTaskId() {
        return mTaskId;
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        LOG_I("[onCancelled])");
    }

    /**
     * Wraps isCancelled with a debug log. All cancellation points go through it except the
     * cloud-tag cover update, which calls isCancelled directly.
     */
    private boolean checkCancel() {
        boolean bRet = isCancelled();
        LOG_D("[checkCancel], return " + bRet);
        return bRet;
    }

    /**
     * Once the task is cancelled, neither the field nor the client is updated, so no state is
     * reported after a cancel.
     */
    private void changeExpandState(int expandState) {
        if (!checkCancel()) {
            mExpandState = expandState;
            mCallback.onExpandStateChange(mIdentify, mTaskId, expandState, null);
        }
    }

    /**
     * The listener is looked up again on every batchSend and callbackCollection call rather than
     * cached in the task.
     */
    public interface IExpandCollectionCallback {
        public IonExpandResultListener getExpandResultListener(String identify);

        public void onExpandStateChange(String identify, int taskId, int expandState, Bundle extras);

        public void onExpandComplete(String identify, int taskId);
    }

    /**
     * Returns 0 for an empty or null list or a completed send, 1 if cancelled, and 2 when there is
     * no listener, a remote call fails, or chunks cannot be made small enough. Sorting by
     * descending time happens only when needSort is set.
     */
    private int batchSend(ArrayList<MediaObject> moList, boolean needSort) {
        LOG_V("[batchSend]: identify = " + mIdentify);
        LOG_V("[batchSend]: Media List size = " + ((null != moList) ? moList.size() : "null"));
        long timeStart = SystemClock.elapsedRealtime();
        int result = 0;
        if (null == moList || moList.size() <= 0) {
            LOG_D("[batchSend] moList.size = " + ((null != moList) ? moList.size() : "null"));
            result = 0; // nothing to send. return success.
        } else if (checkCancel()) {
            result = 1; // cancel
        } else {
            if (needSort) {
                Collections.sort(moList, MediaObject.COMPARATOR_BY_TIME_DESC);
            }

            int size = moList.size();
            IonExpandResultListener listener = mCallback.getExpandResultListener(mIdentify);
            if (null != listener) {
                // The first attempt sends the whole list as one chunk. nRows of 0 means no smaller
                // chunk size has been chosen yet.
                int nStart = 0;
                int nEnd = size - 1;
                int nRows = 0;
                boolean bSendCompleted = false;
                while (!bSendCompleted) {
                    try {
                        // The sublist view is copied into a new ArrayList, which is the list type
                        // handed to onExpandResult.
                        List<MediaObject> lSend = moList.subList(nStart, nEnd + 1);
                        ArrayList<MediaObject> alSend = new ArrayList<MediaObject>();
                        alSend.addAll(lSend);

                        Bundle bundle = new Bundle();
                        // Tells the client where this chunk sits in the batch. For example, with
                        // 1000 items and a chunk from 501 to 999, the bundle holds size 499, start
                        // 501, end 999 and total 1000.
                        bundle.putInt("key_int_row_size", nEnd - nStart + 1);
                        bundle.putInt("key_int_row_start", nStart);
                        bundle.putInt("key_int_row_end", nEnd);
                        bundle.putInt("key_int_row_total_size", size);

                        // Checked before each chunk, so a cancel stops the send between chunks and
                        // returns 1 without sending the rest.
                        if (checkCancel()) {
                            return 1;
                        }
                        long timeClientCost = System.currentTimeMillis();
                        // Flag 0 marks only the chunk at index 0 of the first batch this task
                        // sends. Every other chunk, including those in later batches, gets 1.
                        listener.onExpandResult(mTaskId, alSend,
                                mFirstTimeCallback && nStart == 0 ? 0 : 1, bundle);
                        LOG_D("[batchSend]  start " + nStart + " end " + nEnd + " rows " + nRows + " total " + size);
                        LOG_D("[batchSend]  callback to client cost: "
                                + (System.currentTimeMillis() - timeClientCost));
                        // Each next chunk starts after the last one and spans nRows+1 items,
                        // clipped to the last index. With size 1000 and nRows 500, chunk 0..500 is
                        // followed by 501..999.
                        if (nEnd == size - 1) {
                            bSendCompleted = true;
                        } else {
                            nStart = nEnd + 1;
                            nEnd = nStart + nRows;
                            if (nEnd >= size) {
                                nEnd = size - 1;
                            }
                        }
                    } catch (TransactionTooLargeException e) {
                        LOG_W("[batchSend] exception in due to data too large,  start " + nStart + " end " + nEnd
                                + " rows " + nRows);
                        // The first failure sets nRows to half the list size, and each later
                        // failure halves it again. For example, 1000 items give nRows of 500, then
                        // 250, then 125. When nRows reaches 0, for instance with a single-item
                        // list, the send stops with 2.
                        if (0 == nRows) {
                            nRows = size / 2;
                        } else {
                            nRows /= 2;
                        }
                        if (nRows == 0) {
                            LOG_W("[batchSend] no row can be send out");
                            result = 2;
                            break;
                        }
                        // Retries from the same nStart with the smaller chunk. Rows already
                        // delivered are not sent again.
                        nEnd = nStart + nRows;
                    } catch (Exception e) {
                        LOG_W("[batchSend] exception = " + e.getMessage());
                        e.printStackTrace();
                        result = 2;
                        break;
                    }
                    if (bSendCompleted) {
                        result = 0; // success.
                    }
                }
                LOG_D("[batchSend] return:" + result + "Time cost: " + (SystemClock.elapsedRealtime() - timeStart));
                // Cleared after the loop whether the send succeeded or not, so only the first
                // batch can ever carry flag 0.
                if (mFirstTimeCallback) {
                    mFirstTimeCallback = false;
                }
            } else {
                LOG_W("[batchSend] IonExpandResultListener is null");
                result = 2;
            }
        }
        return result;
    }

    /**
     * Sends the current state of mCollection to the client. Returns false when no listener is
     * available, the task is cancelled, or the remote call fails. The callers in this class ignore
     * the result.
     */
    private boolean callbackCollection() {
        boolean result = true;
        IonExpandResultListener listener = mCallback.getExpandResultListener(mIdentify);

        if ((null != listener) && (!checkCancel())) {
            try {
                listener.onCollectionUpdated(mTaskId, mCollection, null);
            } catch (RemoteException e) {
                LOG_W("[callbackCollection] Exception = " + e.getMessage());
                e.printStackTrace();
                result = false;
            }
        } else {
            result = false;
            LOG_W("[callbackCollection] can't get IonExpandResultListener.");
        }
        return result;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // The cache built here is released in the finally block, so it is freed on every exit,
        // including early returns and exceptions.
        DeviceStorageManagerEx.generateCache(mContext);
        try {
            // Both states are reported before any loading starts.
            changeExpandState(2001);
            changeExpandState(2002);
            int sourceType = mCollection.getSourceType();
            int serviceType = 1;
            LOG_D("[doInBackground]  sourceType " + CollectionUtils.getSourceTypePrintString(sourceType));
            LOG_D("[doInBackground]  mediaType " + CollectionUtils.getMediatypePrintString(mMediaType));
            LOG_D("[doInBackground]  serviceType " + CollectionUtils.getServiceTypePrintString(serviceType));
            ArrayList<MediaObject> moList = new ArrayList<MediaObject>();
            int result = 0;
            // Cloud-tag collections are expanded in one call and sent whole by the batchSend
            // further down. No count helper is used, and the cover and time come from the first
            // returned item.
            if (sourceType == 5) {
                moList = CloudTagRetriever.expand(mContext, mCollection, mMediaType, mExtras, true);
                LOG_D("[doInBackground], expand [cloud TAG] list size = " + ((moList != null) ? moList.size() : "0"));

                if ((moList != null) && (moList.size() > 0) && !isCancelled()) {
                    MediaObject fisrtMo = moList.get(0);
                    mCollection.setCover(new CoverImage(fisrtMo));
                    mCollection.setCoverMedia(new MediaObject(fisrtMo));
                    mCollection.setTime(fisrtMo.getDateTime());
                    callbackCollection();
                }
            } else {
                // Load local media
                boolean requestTotalCount;
                // Counting is on by default. Setting key_boolean_request_total_count to false
                // leaves countHelper null, so no counts are computed or pushed.
                if (mExtras != null) {
                    requestTotalCount = mExtras.getBoolean("key_boolean_request_total_count",
                            true);
                } else {
                    requestTotalCount = true;
                }
                CollectionMediaCountHelper countHelper = requestTotalCount ? new CollectionMediaCountHelper() : null;
                result = loadMediaObject(sourceType, serviceType, moList, countHelper);
                // A cancel (1) returns with no further state, while an error (2) reports 2004. In
                // both cases the final 2003 state and onExpandComplete are skipped.
                if (result != 0) {
                    if (result == 2) {
                        changeExpandState(2004);
                    }

                    return null;
                }

                // Exact counts are pushed only if the helper stayed available, meaning the
                // collection total differed from the loader's count, and the task was not
                // cancelled.
                if (null != countHelper && countHelper.isAvaliable && !checkCancel()) {
                    countHelper.updateCollection_final(mCollection);
                    callbackCollection();
                }
            }
            // Send the remaining media to the client
            if (null != moList && moList.size() > 0) {
                result = batchSend(moList, false);
                if (result != 0) {
                    if (result == 2) {
                        changeExpandState(2004);
                    }
                    return null;
                }
            }
            LOG_D("[doInBackground], mCollection.getTotalCount() = " + mCollection.getTotalCount());
            LOG_D("[doInBackground], expand total count = " + mTotalExpandCount);
            // onExpandComplete is called even if a late cancel made changeExpandState skip the
            // 2003 report.
            changeExpandState(2003);
            mCallback.onExpandComplete(mIdentify, mTaskId);
        } finally {
            DeviceStorageManagerEx.releaseCache();
        }
        return null;
    }

    /*
     * partial load * */
    private int loadMediaObject(int sourceType, int serviceType,
            ArrayList<MediaObject> out_mo_list, CollectionMediaCountHelper countHelper) {
        // Returns 0 when loading finishes, 1 on cancel, or the error code from batchSend. The
        // loader is closed in the finally block on every path.
        MediaLoader mediaLoader = null;
        try {
            mediaLoader = this.getMediaLoader(sourceType, serviceType);
            if (checkCancel()) {
                return 1;
            }

            // The first batch is sent after firstCallbackLimit items and each later batch after
            // callbackLimit items; both default to 500. With a first size of 100 and a partial
            // size of 500, batches go out at 100, 600, 1100 and so on.
            int callbackLimit = (mExtras != null) ? mExtras.getInt(
                    "KEY_INTEGER_PARTIAL_LOAD_SIZE",
                    500) : 500;
            int firstCallbackLimit = (mExtras != null) ? mExtras.getInt(
                    "KEY_INTEGER_FIRST_PARTIAL_LOAD_SIZE",
                    500) : 500;
            ArrayList<MediaObject> moList = new ArrayList<MediaObject>();
            int limit = firstCallbackLimit;
            int callbackCount = 0;
            boolean firstMediaObject = true;
            if (mediaLoader != null) {
                if (countHelper != null) {
                    // If the collection's stored total equals the loader's local total, the items
                    // are assumed unchanged and counting is switched off. Otherwise the tallies
                    // are reset and mTempLocal is seeded with the loader total.
                    int totalCountCurrent = mCollection.getTotalCount();
                    int cursorLocalCount = mediaLoader.getLocalTotalMediaCount();
                    if (totalCountCurrent == cursorLocalCount) {
                        //totalCount is same , and we assume the items are not changed also.
                        LOG_I("[loadMediaObject], count of collection is same as cursor. so sking doing count");
                        countHelper.isAvaliable = false;
                    } else {
                        countHelper.clear();
                        countHelper.mTempLocal = mediaLoader.getLocalTotalMediaCount();
                    }
                }
                MediaObject mo;
                while ((mo = mediaLoader.next()) != null) {
                    // A copy of each loader object is stored, and counting uses the media type of
                    // the loader's object.
                    moList.add(new MediaObject(mo));
                    mTotalExpandCount++;
                    callbackCount++;
                    if (countHelper != null && countHelper.isAvaliable) {
                        countHelper.addMedia(mo.getMediaType());
                    }
                    // The first item sets the cover, cover media and time, so the client gets an
                    // updated collection before any media batch arrives.
                    if (firstMediaObject) {
                        MediaObject fisrtMo = moList.get(0);
                        mCollection.setCover(new CoverImage(fisrtMo));
                        mCollection.setCoverMedia(
                                new MediaObject(fisrtMo));
                        mCollection.setTime(fisrtMo.getDateTime());
                        if (null != countHelper && countHelper.isAvaliable) {
                            countHelper.updateCollection_temp(mCollection);
                        }
                        callbackCollection();
                        firstMediaObject = false;
                    }
                    // In shoebox mode callbackCount is never reset, so this branch runs only once.
                    // With limit 500, it fires at item 500 and refreshes the temporary counts,
                    // while moList keeps growing.
                    if (callbackCount == limit) {
                        if (null != countHelper && countHelper.isAvaliable) {
                            countHelper.updateCollection_temp(mCollection);
                            callbackCollection();
                        }
                        if (!mbSortByShoebox) {
                            int result = this.batchSend(moList, false);
                            if (result != 0) {
                                return result; // error or cancel.
                            }
                            // Clearing the list and counter restarts the batch, and later batches
                            // use callbackLimit instead of the first-batch size.
                            moList.clear();
                            callbackCount = 0;
                            limit = callbackLimit;
                        }
                    }
                }
                // The remainder is handed to doInBackground through out_mo_list rather than sent
                // here. In shoebox mode this is the full list, sorted by shoebox rank.
                if (moList != null && moList.size() > 0) {
                    if (mbSortByShoebox) {
                        Collections.sort(moList, TimelineCollection.COMPARATOR_BY_SHOEBOX_RANK_DESC);
                    }
                    out_mo_list.addAll(moList);
                }
            }
        } finally {
            if (null != mediaLoader) {
                mediaLoader.close();
            }
        }
        return 0;
    }

    /**
     * Always returns a loader. For source types 0, 1, 3 and 4, the collection's where parameters
     * initialise its local query; any other type, or a missing bundle, leaves the local loader
     * uninitialised.
     */
    private MediaLoader getMediaLoader(int sourceType, int serviceType) {
        MediaLoader mediaLoader = null;


        // For source type 0, the four listed album collection types create the loader with
        // careAboutAllDownload false; all other cases pass true.
        boolean careAboutAllDownload = true;
        if (sourceType == 0) {
            String collectionType = mCollection.getCollectionType();
            if ("collection_camera_shots".equals(collectionType)
                    || "collection_regular_bucket".equals(collectionType)
                    || "collection_album_music".equals(collectionType)
                    || "collection_album_screenshot".equals(collectionType)) {
                careAboutAllDownload = false;
            }
        }

        // Have to force to sort image and video for query shoebox
        mediaLoader = new MediaLoader(mContext, mbSortByShoebox ? -1 : 0,
                careAboutAllDownload);

        Bundle bundle = null;
        if (sourceType == 0) {
            bundle = AlbumCollection.getWhereParams(mContext, mCollection, mMediaType, mExtras);
        } else if (sourceType == 1) {
            bundle = TimelineCollection.getWhereParams(mContext, mCollection, mMediaType, mExtras);
        } else if (sourceType == 4) {
            bundle = VirtualAlbumCollection.getWhereParams(mContext, mCollection, mMediaType, mExtras);
        } else if (sourceType == 3) {
            bundle = LocationCollectionRetriever.getWhereParams(mContext, mCollection, mMediaType, mExtras);
        }
        if (bundle != null) {
            Uri uri = (Uri) bundle.getParcelable("key_files_uri");
            String where = bundle.getString("key_files_where");
            String[] args = bundle.getStringArray("key_files_args");
            // Initialisation is skipped only when both uri and where are null; either one alone is
            // enough to load.
            if (null == uri && null == where) {
                LOG_W("[getMediaLoader] uri or where is null. skip load local media...");
            } else {
                mediaLoader.initLocalLoader(uri, where, args, mbSortByShoebox);
            }
        } else {
            LOG_W("[getMediaLoader] can't get where bundle from collection. skip load local media...");
        }

        return mediaLoader;
    }

    /**
     * Tallies counts per media type while loading. updateCollection_temp writes running estimates
     * after the first item and at each batch boundary, and updateCollection_final writes the exact
     * tallies once loading ends.
     */
    private class CollectionMediaCountHelper {
        int mLocalImage = 0;
        int mLocalDrmImage = 0;
        int mLocalVideo = 0;
        int mLocalDrmVideo = 0;

        int mCloudImage = 0;
        int mCloudVideo = 0;
        int mTempLocal = 0;
        int mTempCloud = 0;
        boolean isAvaliable = true;

        void clear() {
            mLocalImage = 0;
            mLocalDrmImage = 0;
            mLocalVideo = 0;
            mLocalDrmVideo = 0;

            mCloudImage = 0;
            mCloudVideo = 0;
            mTempLocal = 0;
            mTempCloud = 0;
        }

        /**
         * The image count comes from mTempLocal, which starts at the loader total and drops by one
         * for each non-plain-image local item. For example, a total of 100 with 10 videos and 2
         * DRM images seen so far shows 88 images.
         */
        void updateCollection_temp(Collection c) {
            if (null != c) {
                c.setImageCount(mTempLocal);
                c.setOnlineImageCount(mTempCloud);
                c.setVideoCount(mLocalVideo);
                c.setDrmImageCount(mLocalDrmImage);
                c.setDrmVideoCount(mLocalDrmVideo);
                c.setOnlineVideoCount(mCloudVideo);
            }
        }

        /**
         * Writes only the exact per-type tallies. The temporary estimates are not used here.
         */
        void updateCollection_final(Collection c) {
            if (null != c) {
                c.setImageCount(mLocalImage);
                c.setVideoCount(mLocalVideo);
                c.setDrmImageCount(mLocalDrmImage);
                c.setDrmVideoCount(mLocalDrmVideo);
                c.setOnlineImageCount(mCloudImage);
                c.setOnlineVideoCount(mCloudVideo);
            }
        }

        /**
         * Each listed code increments its own tally. The three local codes other than 1 also lower
         * mTempLocal, and code 512 also lowers mTempCloud. Codes not listed are ignored.
         */
        void addMedia(int mediaType) {
            switch (mediaType) {
            case 1:
                mLocalImage++;
                break;
            case 14:
                mLocalDrmImage++;
                mTempLocal--;
                break;
            case 16:
                mLocalVideo++;
                mTempLocal--;
                break;
            case 224:
                mLocalDrmVideo++;
                mTempLocal--;
                break;
            case 256:
                mCloudImage++;
                break;
            case 512:
                mCloudVideo++;
                mTempCloud--;
                break;
            default:
                break;
            }
        }
    }

}
