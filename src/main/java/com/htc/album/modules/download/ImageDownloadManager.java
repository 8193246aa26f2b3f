/*
 * Schedules image downloads through a shared photo cache manager and tracks the ones in flight by
 * list index. Public calls such as download and the cancel methods only post messages to a private
 * HandlerThread worker, whose handler runs each message in order and starts, retries or stops
 * tasks. mTaskQueue maps each index to its ImageDownloadCallback, and the worker and the download
 * callbacks lock it while changing it. The scroll state gates the work: downloads start only while
 * idle, and a change to any state other than idle or touch scroll cancels everything. release
 * posts a final message that drops the cache manager and destroys its shared instance.
 */
package com.htc.album.modules.download;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.SparseArray;
import android.widget.AbsListView.OnScrollListener;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib2.photoplatformcachemanager.DownloadCallback;
import com.htc.lib2.photoplatformcachemanager.PhotoPlatformCacheManager;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class ImageDownloadManager implements IImageDownloadManager {

    // worker thread message types
    private static final int EVENT_DOWNLOAD = 10000;
    private static final int EVENT_DOWNLOAD_RETRY = 10001;
    private static final int EVENT_CANCEL_ALL = 10003;
    private static final int EVENT_RELEASE = 10004;
    /**
     * Cancels tasks whose URL is absent from a map of visible items.
     */
    private static final int EVENT_CANCEL_INVISIBLE_URL = 10005;
    /**
     * Cancels tasks whose index falls outside the last requested visible range, after a delay.
     */
    private static final int EVENT_CANCEL_INVISIBLE_INDEX = 10006;

    /**
     * Bundle keys that carry a request's url, uri and extra bundle from the posting thread to the
     * worker.
     */
    private final String KEY_URL = "url";
    private final String KEY_URI = "uri";
    private final String KEY_EXTRA = "extra";

    /**
     * Delay in milliseconds before an index-range cancel runs; calls inside this window only
     * update the range, so a burst of scroll updates yields one cancel pass.
     */
    private final long SCROLL_CANCEL_INTERVAL = 1000L;

    /**
     * In-flight tasks keyed by list index. It is also the lock object the worker and the callbacks
     * hold while changing it, so it is changed in place and never replaced.
     */
    private SparseArray<ImageDownloadCallback> mTaskQueue = null;
    /**
     * Listener for final results; each new task copies it at creation, so clearing it in release
     * does not reach tasks already started.
     */
    private IImageDownloadCallback mDownloadCallback = null;
    /**
     * Set to null by release; after that, download returns false and the cancel methods do
     * nothing.
     */
    private DownloadWorker mDownloadWorker = null;

    /**
     * Written on the caller's thread by setScrollState and read on the worker when a download
     * message is handled.
     */
    private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;

    /**
     * Shared cache manager from ImageDownloadHost; the worker's release step sets it to null,
     * after which getInputStream, getFilePath and the worker's download and cancel steps return
     * early.
     */
    private PhotoPlatformCacheManager mDownloadHost = null;

    public ImageDownloadManager(Context context, IImageDownloadCallback callback) {
        mDownloadHost = ImageDownloadHost.instance(context);
        mDownloadCallback = callback;
        mTaskQueue = new SparseArray<ImageDownloadCallback>();

        // start() returns before the looper is ready, so a download requested right after
        // construction may return false until onLooperPrepared has created the handler.
        mDownloadWorker = new DownloadWorker("DownloadWorker", 10);
        mDownloadWorker.start();
    }

    /**
     * Opens the cached data for uri and returns it only when available() reports bytes ready;
     * otherwise the stream is closed and null is returned. index is used only in log lines.
     */
    public InputStream getInputStream(int index, Uri uri) {
        InputStream is = null;

        // Copied to a local so a release on the worker between the check and the call cannot null
        // it mid-use.
        PhotoPlatformCacheManager downloadHost = mDownloadHost;
        if (downloadHost == null) {
            return is;
        }

        if (uri == null) {
            Log.w2("ImageDownloadMgr", "[getInputStream] invalid index: ", index , ", uri: " , uri);
            return is;
        }

        try {
            is = downloadHost.getInputStream(uri);
        }
        catch (Exception e) {
            Log.w2("ImageDownloadMgr", "[getInputStream] index: ", index , ", IOException(1): " + e);
        }

        // Null here means the lookup failed or threw, so there is nothing to close.
        if (is == null) {
            return is;
        }

        // A stream with zero available bytes, or one whose available() throws, is treated as
        // empty.
        boolean hasData = false;
        try {
            if (is.available() > 0) {
                hasData = true;
                // The finally block still runs but does nothing, because hasData is already true.
                return is;
            }
        }
        catch (IOException e) {
            Log.w2("ImageDownloadMgr", "[getInputStream] index: ", index , ", IOException(2): " + e);
        }
        finally {
            // Example: available() returns 0, so hasData stays false, the stream is closed here
            // and the method returns null.
            if (!hasData) {
                Log.e("ImageDownloadMgr", "[getInputStream] available size is zero... index: "
                    + index + ", uri: " + uri);
                try {
                    is.close();
                }
                catch (IOException e) {
                    if (Constants.DEBUG) {
                        Log.d("ImageDownloadMgr", "[getInputStream] close InputStream fail");
                    }
                }
                is = null;
            }
        }

        return is;
    }

    /**
     * Returns the cache manager's file path for uri, or null when released, when uri is null or
     * when the lookup throws.
     */
    public String getFilePath(int index, Uri uri) {
        String filePath = null;

        PhotoPlatformCacheManager downloadHost = mDownloadHost;
        if (downloadHost == null) {
            return filePath;
        }

        if (uri == null) {
            Log.w2("ImageDownloadMgr", "[getFilePath] invalid index: ", index , ", uri: ", uri);
            return filePath;
        }

        try {
            filePath = downloadHost.getFilePath(uri);
        }
        catch (Exception e) {
            Log.w2("ImageDownloadMgr", "[getFilePath] index: ", index , ", Exception: " + e);
        }

        return filePath;
    }

    /**
     * Only a change of state acts. Idle and touch scroll keep pending work; any other value, such
     * as a fling, queues a cancel of all tasks. Leaving idle also makes the worker drop any
     * download message it meets.
     */
    public void setScrollState(int nScrollState) {
        if (mScrollState != nScrollState) {
            mScrollState = nScrollState;
            switch (mScrollState) {
                case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case OnScrollListener.SCROLL_STATE_IDLE:
                    break;
                default:
                    cancelAll();
                    break;
            }
        }
    }

    // If this index is downloading, return true. Otherwise return false.
    public boolean isDownloading(int index) {
        // An index counts as downloading while its callback sits in mTaskQueue, from a successful
        // start through any retries until success, final error or cancel.
        boolean result = false;

        ImageDownloadCallback callback = null;
        try {
            callback = mTaskQueue.get(index);
        }
        catch (Exception e) {
            Log.w("ImageDownloadMgr", "[isDownloading] " + e);
        }
        if (callback != null) {
            result = true;
        }

        return result;
    }

    /**
     * True when getFilePath returns a non-empty path, so a released manager or a null uri always
     * reports false.
     */
    public boolean checkCacheExists(int index, Uri uri) {
        boolean result = false;

        String cachePath = getFilePath(index, uri);
        if (cachePath != null && cachePath.length() > 0) {
            result = true;
        }

        return result;
    }

    /**
     * Returns whether the request message was queued, not whether a download started; the worker
     * may still skip it when not idle or when the index already has a task.
     */
    public boolean download(int index, String url, Uri uri, int level, Bundle extra) {
        boolean result = false;

        if (mDownloadWorker != null) {
            result = mDownloadWorker.requestDownload(index, url, uri, level, extra);
        }

        return result;
    }

    /**
     * Cancels tasks whose URL is absent from visibleItems and re-keys the rest to the index mapped
     * to their URL; a null or empty map cancels everything.
     */
    public void cancelInvisibleUrl(HashMap<String, Integer> visibleItems) {
        if (mDownloadWorker != null) {
            mDownloadWorker.requestCancelInvisibleUrl(visibleItems);
        }
    }

    /**
     * Cancels tasks outside the inclusive range beginIndex..endIndex once SCROLL_CANCEL_INTERVAL
     * has passed.
     */
    public void cancelInvisibleIndex(int beginIndex, int endIndex) {
        if (mDownloadWorker != null) {
            mDownloadWorker.requestCancelInvisibleIndex(beginIndex, endIndex);
        }
    }

    public void cancelAll() {
        if (mDownloadWorker != null) {
            mDownloadWorker.requestCancelAll();
        }
    }

    /**
     * The worker handles its release message before quitting; mDownloadCallback is cleared here
     * only for tasks created later.
     */
    public void release() {
        if (mDownloadWorker != null) {
            mDownloadWorker.release();
            mDownloadWorker = null;
        }

        mDownloadCallback = null;
    }

    /**
     * HandlerThread whose handler runs every download and cancel step in message order, so those
     * steps never overlap one another.
     */
    private class DownloadWorker extends HandlerThread {
        private Handler mThreadHandler = null;
        /**
         * Latest visible range passed to requestCancelInvisibleIndex; the delayed cancel message
         * reads these fields when it runs, not the values at posting time.
         */
        private int mVisibleBeginIndex = -1;
        private int mVisibleEndIndex = -1;

        public DownloadWorker(String name, int priority) {
            super(name, priority);
        }

        @Override
        protected void onLooperPrepared() {
            super.onLooperPrepared();
            // Until this runs, mThreadHandler is null and every request method returns without
            // queuing anything.
            mThreadHandler = new Handler(this.getLooper(), mDownloadHandlerCallback);
        }

        /**
         * Pending starts and retries are dropped so no new task begins, then the release message
         * is queued behind any cancel already waiting. quitSafely lets messages already due run,
         * but a delayed index-range cancel still in the queue is discarded.
         */
        public void release() {
            if (mThreadHandler != null) {
                mThreadHandler.removeMessages(EVENT_DOWNLOAD);
                mThreadHandler.removeMessages(EVENT_DOWNLOAD_RETRY);
                mThreadHandler.sendEmptyMessage(EVENT_RELEASE);
            }
            quitSafely();
        }

        /**
         * Packs url, uri and extra into a fresh Bundle, with index and level in arg1 and arg2, and
         * returns the result of sendMessage.
         */
        public boolean requestDownload(int index, String url, Uri uri, int level, Bundle extra) {
            boolean result = false;
            if (mThreadHandler != null) {
                final Bundle data = new Bundle(3);
                data.putString(KEY_URL, url);
                data.putParcelable(KEY_URI, uri);
                data.putBundle(KEY_EXTRA, extra);

                Message msg = Message.obtain();
                msg.what = EVENT_DOWNLOAD;
                msg.arg1 = index;
                msg.arg2 = level;
                msg.setData(data);

                result = mThreadHandler.sendMessage(msg);
            }

            return result;
        }

        /**
         * Same packing as requestDownload but with the retry type, which the worker routes to
         * doDownloadRetry so it only reuses an existing task.
         */
        public boolean requestDownloadRetry(int index, String url, Uri uri, int level, Bundle extra) {
            boolean result = false;
            if (mThreadHandler != null) {
                final Bundle data = new Bundle(3);
                data.putString(KEY_URL, url);
                data.putParcelable(KEY_URI, uri);
                data.putBundle(KEY_EXTRA, extra);

                Message msg = Message.obtain();
                msg.what = EVENT_DOWNLOAD_RETRY;
                msg.arg1 = index;
                msg.arg2 = level;
                msg.setData(data);

                result = mThreadHandler.sendMessage(msg);
            }

            return result;
        }

        public void requestCancelInvisibleUrl(HashMap<String, Integer> visibleItems) {
            if (mThreadHandler == null) {
                return;
            }

            if (visibleItems == null || visibleItems.size() == 0) {
                requestCancelAll();
            }
            else {
                // The map itself travels as msg.obj, and the worker later removes matched URLs
                // from it, so the caller's map changes after this call.
                Message msg = Message.obtain(mThreadHandler, EVENT_CANCEL_INVISIBLE_URL, visibleItems);
                mThreadHandler.sendMessageDelayed(msg, 0);
            }
        }

        public void requestCancelInvisibleIndex(int beginIndex, int endIndex) {
            if (mThreadHandler == null) {
                return;
            }

            // A range with -1 at either end, or with begin after end, is ignored and leaves the
            // stored range unchanged.
            if (beginIndex == -1 || endIndex == -1 || beginIndex > endIndex) {
                return;
            }

            mVisibleBeginIndex = beginIndex;
            mVisibleEndIndex = endIndex;

            // At most one range cancel waits at a time. Example: (0,10) and then (5,15) 400 ms
            // later give a single pass about 1000 ms after the first call, which cancels tasks
            // outside 5..15.
            if (!mThreadHandler.hasMessages(EVENT_CANCEL_INVISIBLE_INDEX)) {
                Message msg = Message.obtain(mThreadHandler, EVENT_CANCEL_INVISIBLE_INDEX);
                mThreadHandler.sendMessageDelayed(msg, SCROLL_CANCEL_INTERVAL);
            }
        }

        /**
         * Removing queued starts and retries first means a download requested before this call
         * cannot start after the cancel; earlier cancel messages are covered by the full cancel.
         */
        public void requestCancelAll() {
            if (mThreadHandler != null) {
                mThreadHandler.removeMessages(EVENT_CANCEL_INVISIBLE_URL);
                mThreadHandler.removeMessages(EVENT_CANCEL_INVISIBLE_INDEX);
                mThreadHandler.removeMessages(EVENT_CANCEL_ALL);
                mThreadHandler.removeMessages(EVENT_DOWNLOAD);
                mThreadHandler.removeMessages(EVENT_DOWNLOAD_RETRY);
                mThreadHandler.sendEmptyMessage(EVENT_CANCEL_ALL);
            }
        }

        private Handler.Callback mDownloadHandlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // Returning true tells the Handler the message is consumed; unknown types return
                // false.
                boolean isHandled = true;
                switch(msg.what) {
                    case EVENT_DOWNLOAD: {
                        // only the idle state starts a download, otherwise the request is dropped
                        if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                            // peekData does not create an empty Bundle, so a message without data
                            // is simply ignored.
                            Bundle data = msg.peekData();
                            if (data != null) {
                                int index = msg.arg1;
                                int level = msg.arg2;
                                String url = data.getString(KEY_URL);
                                Uri uri = (Uri)data.getParcelable(KEY_URI);
                                Bundle extea = data.getBundle(KEY_EXTRA);
                                doDownload(index, url, uri, level, extea);
                            }
                        }
                        break;
                    }
                    case EVENT_DOWNLOAD_RETRY: {
                        // only the idle state starts a retry, otherwise the request is dropped
                        if (mScrollState == OnScrollListener.SCROLL_STATE_IDLE) {
                            Bundle data = msg.peekData();
                            if (data != null) {
                                int index = msg.arg1;
                                int level = msg.arg2;
                                String url = data.getString(KEY_URL);
                                Uri uri = (Uri)data.getParcelable(KEY_URI);
                                Bundle extea = data.getBundle(KEY_EXTRA);
                                doDownloadRetry(index, url, uri, level, extea);
                            }
                        }
                        break;
                    }
                    case EVENT_CANCEL_INVISIBLE_URL: {
                        Object objList = msg.obj;
                        // Only a HashMap payload is acted on; anything else is dropped.
                        if (objList != null && objList instanceof HashMap<?, ?>) {
                            @SuppressWarnings("unchecked")
                            HashMap<String, Integer> visibleItems = (HashMap<String, Integer>)objList;
                            doCancelInvisibleUrl(visibleItems);
                        }
                        break;
                    }
                    case EVENT_CANCEL_INVISIBLE_INDEX: {
                        // Reads the fields, not message arguments, so the range used is the newest
                        // one set before this message ran.
                        doCancelInvisibleIndex(mVisibleBeginIndex, mVisibleEndIndex);
                        break;
                    }
                    case EVENT_CANCEL_ALL: {
                        doCancelAll();
                        break;
                    }
                    case EVENT_RELEASE: {
                        doRelease();
                        break;
                    }
                    default:
                        isHandled = false;
                        break;
                }
                return isHandled;
            }
        };

        /**
         * Starts a task only when index has none; a second request for the same index is ignored
         * even if its url differs. The queue lock is held across downloadPhotoByUrl, so a callback
         * for the new task arriving on another thread waits for the lock and then finds the entry
         * in place.
         */
        private void doDownload(int index, String url, Uri uri, int level, Bundle extra) {
            if (mDownloadHost == null) {
                return;
            }

            int nTaskId = -1;
            synchronized(mTaskQueue) {
                ImageDownloadCallback callback = mTaskQueue.get(index);
                if (callback == null) {
                    boolean hasException = false;
                    callback = new ImageDownloadCallback(index, url, uri, level);
                    callback.mResultCallback = mDownloadCallback;
                    // Taken before the call, so the logged time covers the request itself; retries
                    // keep this first value.
                    long startTime = System.currentTimeMillis();
                    try {
                        nTaskId = mDownloadHost.downloadPhotoByUrl(uri, callback, extra);
                    }
                    catch (Exception e) {
                        Log.w2("ImageDownloadMgr", "[doDownload] index: ", index , ", TaskId: ", nTaskId, ", exception: ", e.toString());
                        hasException = true;
                    }
                    // A start that throws is not recorded, so the index stays free and a later
                    // download call can try again.
                    if (!hasException) {
                        callback.mStartTime = startTime;
                        callback.mTaskId = nTaskId;
                        mTaskQueue.put(index, callback);
                    }
                }
            }

            if (Constants.DEBUG) {
                if (nTaskId != -1) {
                    Log.d2("ImageDownloadMgr", "[doDownload] index: ", index , ", TaskId: ", nTaskId);
                }
            }
        }

        /**
         * Restarts an existing task only if the slot at index still holds a callback with the same
         * index and url; if the task was cancelled or its slot went to another url, the retry is
         * dropped. The same callback is reused, so its retry count and start time carry over.
         */
        private void doDownloadRetry(int index, String url, Uri uri, int level, Bundle extra) {
            if (mDownloadHost == null) {
                return;
            }

            int nTaskId = -1;
            int nOldTaskId = -1;
            synchronized(mTaskQueue) {
                ImageDownloadCallback callback = mTaskQueue.get(index);
                if (callback != null && index == callback.mIndex
                    && url != null && (url == callback.mUrl || url.equals(callback.mUrl))) {
                    nOldTaskId = callback.mTaskId;
                    boolean hasException = false;
                    try {
                        nTaskId = mDownloadHost.downloadPhotoByUrl(uri, callback, extra);
                    }
                    catch (Exception e) {
                        Log.w2("ImageDownloadMgr", "[doDownloadRetry] index: ", index , ", TaskId: ", nTaskId , ", retry: ", callback.mRetryCount, ", exception: ", e.toString());
                        hasException = true;
                    }
                    if (!hasException) {
                        // Only the task id changes; the put writes the same object back under the
                        // same key.
                        callback.mTaskId = nTaskId;
                        mTaskQueue.put(index, callback);
                    }
                }
            }

            if (Constants.DEBUG) {
                if (nTaskId != -1) {
                    Log.d2("ImageDownloadMgr", "[doDownloadRetry] index: ", index , ", new TaskId: ", nOldTaskId, " -> ", nTaskId);
                }
            }
        }

        /**
         * Rebuilds the queue from the visible map of URL to current index. Example: queue {3: A,
         * 4: B} with map {A: 7} leaves {7: A}, with A's mIndex set to 7, and B is stopped. A
         * matched URL is removed from the map, so a second task with that same URL is cancelled.
         */
        private void doCancelInvisibleUrl(HashMap<String, Integer> visibleItems) {
            if (mDownloadHost == null) {
                return;
            }

            SparseArray<ImageDownloadCallback> cancelList = null;
            synchronized(mTaskQueue) {
                SparseArray<ImageDownloadCallback> tempQueue = mTaskQueue;
                int size = tempQueue.size();
                if (size > 0) {
                    SparseArray<ImageDownloadCallback> newTaskQueue = new SparseArray<ImageDownloadCallback>(size);
                    for (int i = 0; i < size; i++) {
                        ImageDownloadCallback callback = tempQueue.valueAt(i);
                        if (callback != null) {
                            Integer nNewIndex = visibleItems.get(callback.mUrl);
                            if (nNewIndex != null) {
                                callback.mIndex = nNewIndex;
                                newTaskQueue.put(nNewIndex, callback);
                                visibleItems.remove(callback.mUrl);
                            }
                            else {
                                if (cancelList == null) {
                                    cancelList = new SparseArray<ImageDownloadCallback>(size);
                                }
                                // stopDownload reads only the values, so keying by the old index
                                // just keeps entries distinct.
                                cancelList.put(callback.mIndex, callback);
                            }
                        }
                    }
                    // Cleared and refilled in place rather than swapped for newTaskQueue, because
                    // mTaskQueue is the object every synchronized block locks on.
                    tempQueue.clear();
                    int newSize = newTaskQueue.size();
                    for (int i = 0; i < newSize; i++) {
                        tempQueue.put(newTaskQueue.keyAt(i), newTaskQueue.valueAt(i));
                    }
                }
            }

            // Stops run after the lock is released, so calls into the cache manager do not hold up
            // callbacks waiting on the queue.
            stopDownload(mDownloadHost, cancelList);
        }

        /**
         * Cancels every task whose index lies outside the inclusive range; with 5..15, tasks at 4
         * and 16 stop while those at 5 and 15 stay.
         */
        private void doCancelInvisibleIndex(int beginIndex, int endIndex) {
            if (mDownloadHost == null) {
                return;
            }

            SparseArray<ImageDownloadCallback> cancelList = null;
            synchronized(mTaskQueue) {
                SparseArray<ImageDownloadCallback> tempQueue = mTaskQueue;
                int size = tempQueue.size();
                if (size > 0) {
                    for (int i = 0; i < size; i++) {
                        ImageDownloadCallback callback = tempQueue.valueAt(i);
                        if (callback != null) {
                            int index = callback.mIndex;
                            if (index < beginIndex || index > endIndex) {
                                if (cancelList == null) {
                                    cancelList = new SparseArray<ImageDownloadCallback>(size);
                                }
                                cancelList.put(index, callback);
                            }
                        }
                    }

                    // Deleting in a second pass keeps the positional scan above from shifting
                    // while it runs.
                    if (cancelList != null) {
                        int sizeCancel = cancelList.size();
                        for (int i = 0; i < sizeCancel; i++) {
                            int index = cancelList.keyAt(i);
                            tempQueue.delete(index);
                        }
                    }
                }
            }

            stopDownload(mDownloadHost, cancelList);
        }

        private void doCancelAll() {
            if (mDownloadHost == null) {
                return;
            }

            SparseArray<ImageDownloadCallback> cancelList = null;
            synchronized(mTaskQueue) {
                int size = mTaskQueue.size();
                if (size > 0) {
                    // The clone keeps the tasks for stopping after the queue is emptied and the
                    // lock is released.
                    cancelList = mTaskQueue.clone();
                    mTaskQueue.clear();
                }
            }

            stopDownload(mDownloadHost, cancelList);
        }

        /**
         * Each callback is marked cancelled before its task is stopped, so a result the cache
         * manager still delivers for it is ignored. A failure to stop one task is logged and the
         * rest are still stopped; a null or empty list does nothing.
         */
        private void stopDownload(PhotoPlatformCacheManager downloadHost, SparseArray<ImageDownloadCallback> cancelList) {
            if (cancelList != null) {
                int sizeCancel = cancelList.size();
                if (sizeCancel > 0) {
                    for (int i = 0; i < sizeCancel; i++) {
                        ImageDownloadCallback callback = cancelList.valueAt(i);
                        if (callback != null) {
                            callback.cancel();
                            try {
                                downloadHost.stopDownloadPhotoByTaskId(callback.mTaskId);
                            }
                            catch (Exception e) {
                                Log.w2("ImageDownloadMgr", "[stopDownload] index: ", callback.mIndex , ", TaskId: ", callback.mTaskId, ", exception: ", e.toString());
                            }
                        }
                    }
                    cancelList.clear();
                }
            }
        }

        /**
         * Drops the manager field and destroys the shared ImageDownloadHost instance; a repeated
         * release message finds the field null and does nothing.
         */
        private void doRelease() {
            if (mDownloadHost != null) {
                mDownloadHost = null;
                ImageDownloadHost.destroyInstance();
            }
        }
    }

    /**
     * Per-task listener handed to the cache manager; it keeps the task's index, url, uri and
     * level, removes its own queue entry on success or final error, and forwards results to
     * mResultCallback.
     */
    private class ImageDownloadCallback implements DownloadCallback {
        private int mIndex = -1;
        private String mUrl = null;
        private Uri mUri = null;
        private int mLevel = -1;
        /**
         * -1 until a start call succeeds; each successful retry replaces it with the new id.
         */
        private int mTaskId = -1;
        private long mStartTime = -1;

        private IImageDownloadCallback mResultCallback = null;

        private final int DOWNLOAD_RETRY_MAX_COUNT = 3;
        /**
         * Counts retries already requested; with a maximum of 3, a task makes at most four
         * attempts.
         */
        private int mRetryCount = 0;

        /**
         * Set by stopDownload; once true, both result methods return without touching the queue or
         * reporting.
         */
        private boolean mIsCancelled = false;

        public ImageDownloadCallback(int index, String url, Uri uri, int level) {
            super();

            mIndex = index;
            mLevel = level;
            mUrl = url;
            mUri = uri;
        }

        public void cancel() {
            mIsCancelled = true;
        }

        @Override
        public void onDownloadSuccess(Uri uri, Bundle data) {
            if (mIsCancelled) {
                if (Constants.DEBUG) {
                    Log.d2("ImageDownloadMgr", "[onDownloadSuccess] cancelled task -> index: ",
                        mIndex, ", TaskId: ", mTaskId, ", uri: ", uri);
                }
                return;
            }

            // Stays -1 when the slot no longer holds this url, which affects only the debug log.
            long startTime = -1;
            long endTime = System.currentTimeMillis();
            synchronized(mTaskQueue) {
                // The entry is removed only if the slot at mIndex still holds this url, since a
                // re-key may have handed the slot to another task; success is reported either way.
                ImageDownloadCallback callback = mTaskQueue.get(mIndex);
                if (callback != null) {
                    if (mUrl != null && (mUrl == callback.mUrl || mUrl.equals(callback.mUrl))) {
                        startTime = callback.mStartTime;
                        mTaskQueue.delete(mIndex);
                    }
                }
            }

            if (Constants.DEBUG) {
                Log.d2("ImageDownloadMgr", "[onDownloadSuccess] index: ",
                    mIndex, ", TaskId: ", mTaskId, ", spent: ", (endTime - startTime), "ms, uri: ", uri);
            }

            if (mResultCallback != null) {
                mResultCallback.onDownloadSuccess(mIndex, mUrl, mLevel, uri, data);
            }
        }

        @Override
        public void onDownloadError(Exception e, Bundle data) {
            // The cache manager's error code, or -1 when the bundle lacks it.
            int errorCode = -1;
            if (data != null) {
                errorCode = data.getInt("PPCM_ERROR_CODE", -1);
            }

            if (mIsCancelled) {
                if (Constants.DEBUG) {
                    Log.d2("ImageDownloadMgr", "[onDownloadError] cancelled task -> index: ",
                        mIndex, ", TaskId: ", mTaskId, ", errorCode: ", errorCode, ", eMsg: ", e.toString());
                }
                return;
            }
            Log.w2("ImageDownloadMgr", "[onDownloadError] index: ",
                mIndex, ", TaskId: ", mTaskId, ", errorCode: ", errorCode, ", retry: ", mRetryCount, ", eMsg: ", e.toString());

            boolean requestErrorRetry = true;

            // No retry without a listener, once three retries have been used, or when the code
            // marks an expired token. Example: failures seen with count 0, 1 and 2 each post a
            // retry; the fourth failure sees count 3 and gives up.
            if (mResultCallback == null
                || mRetryCount >= DOWNLOAD_RETRY_MAX_COUNT
                || PPDownloadUtil.isTokenExpired(errorCode)) {
                requestErrorRetry = false;
            }

            if (requestErrorRetry) {
                // Counted before posting, so the limit still holds when posting fails.
                mRetryCount++;
                DownloadWorker downloadWorker = mDownloadWorker;
                if (downloadWorker != null) {
                    if (data != null) {
                        data.remove("PPCM_ERROR_CODE"); // the bundle is sent again with the retry, so drop the old error code
                    }
                    // If the worker is gone or sendMessage fails, requestErrorRetry becomes false
                    // and the error is handled as final below.
                    requestErrorRetry = downloadWorker.requestDownloadRetry(mIndex, mUrl, mUri, mLevel, data);
                }
            }

            // Final failure: the slot is freed only if it still holds this url, and then the
            // listener gets the error.
            if (!requestErrorRetry) {
                synchronized(mTaskQueue) {
                    ImageDownloadCallback callback = mTaskQueue.get(mIndex);
                    if (callback != null) {
                        if (mUrl != null && (mUrl == callback.mUrl || mUrl.equals(callback.mUrl))) {
                            mTaskQueue.delete(mIndex);
                        }
                    }
                }
                if (mResultCallback != null) {
                    mResultCallback.onDownloadError(mIndex, mUrl, mLevel, data);
                }
            }
        }
    }

}
