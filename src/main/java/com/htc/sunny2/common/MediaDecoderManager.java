/*
 * Decodes MediaDecodeItems one at a time on a background thread and reports each to a listener.
 * Callers queue items with addTask. The thread takes them in FIFO order, decodes only those whose
 * position lies in the visible range, sets a status flag on each and then calls the listener from
 * the decoder thread. The queue's lock also serves as the monitor for idle waiting, pausing and
 * stopping. runMediaDecoder has to be called to start the thread.
 */
package com.htc.sunny2.common;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.LinkedList;
import java.util.Queue;

public class MediaDecoderManager {
    private static final String TAG = MediaDecoderManager.class.getSimpleName();

    public interface IMediaUpdateListener {
        /**
         * Called when a media item has been processed by the decoder thread.
         * mStatusFlag of the item is 1 when it was decoded, 2 when it was skipped (e.g. not in visible range).
         * @param mediaItem The processed item
         */
        public void onMediaDecodeEnd(MediaDecodeItem mediaItem);
    }

    private MediaDecoder mMediaDecoder = null;
    private IMediaUpdateListener mMediaUpdateListener = null;
    /**
     * Set by raisePriorityOnce and cleared by the decoder thread after the next item it processes,
     * at which point the default priority comes back.
     */
    private boolean mRaisePriorityOnce = false;
    private final int DEFAULT_PRIORITY = 1;
    private final int FIRST_VIDEO_DECODE_PRIORITY = 5;

    public MediaDecoderManager() {
        mMediaDecoder = new MediaDecoder();
        mMediaDecoder.setPriority(DEFAULT_PRIORITY);
    }

    public void raisePriorityOnce() {
        Log.i(TAG, "MediaUpdateListener raisePriorityOnce");
        mRaisePriorityOnce = true;
        // The raised priority lasts for one item: once that item is reported, the thread drops
        // back to priority 1.
        mMediaDecoder.setPriority(FIRST_VIDEO_DECODE_PRIORITY);
    }

    public void setMediaUpdateListener(IMediaUpdateListener mediaUpdateListener) {
        if (mediaUpdateListener == null) {
            Log.d(TAG, "MediaUpdateListener set to null");
        }
        mMediaUpdateListener = mediaUpdateListener;
    }

    public void runMediaDecoder() {
        // Starts the thread only if it is not already running.
        if (mMediaDecoder != null && !mMediaDecoder.isAlive()) {
            mMediaDecoder.start();
        }
    }

    public void addTask(MediaDecodeItem mediaDecodeItem) {
        if (mMediaDecoder != null) {
            mMediaDecoder.addTask(mediaDecodeItem);
        }
    }

    public void remvoeAllTask() {
        if (mMediaDecoder != null) {
            mMediaDecoder.removeAllTasks();
        }
    }

    public void release() {
        mMediaDecoder.cancel();
        mMediaUpdateListener = null;
        mMediaDecoder = null;
    }

    public void setVisibleRange(int top, int bottom) {
        // A negative top, or a top above bottom, is ignored and the previous range is kept.
        if (mMediaDecoder != null && top > -1 && top <= bottom) {
            mMediaDecoder.setVisibleRange(top, bottom);
        }
    }

    private void onMediaDecodeEnd(MediaDecodeItem mediaDecodeItem) {
        // Guard mediaItem and mediaUpdateListener
        IMediaUpdateListener mediaUpdateListener = mMediaUpdateListener;
        // Testing the local copy rather than the field keeps the check and the call on the same
        // listener, even if setMediaUpdateListener changes it from another thread.
        if (mediaUpdateListener == null || mediaDecodeItem == null) {
            Log.e(TAG, "MediaUpdateListener is null");
            return;
        }

        mediaUpdateListener.onMediaDecodeEnd(mediaDecodeItem);
    }

    private class MediaDecoder extends Thread {
        private boolean mStop = false;
        private boolean mPause = false;
        private Queue<MediaDecodeItem> mTasks = new LinkedList<MediaDecodeItem>();
        /**
         * The range starts as 0..0, so until setVisibleRange is called only the item at position 0
         * is decoded.
         */
        private int mTop = 0;
        private int mBottom = 0;

        /**
         * True from the moment an item is taken off the queue until it has been reported, so
         * getCount includes it.
         */
        private boolean mHasRunningTask = false;

        public MediaDecoder() {
            mStop = false;
        }

        public void run() {
            Log.d(TAG, "MediaDecoder run+");
            while (false == mStop) {
                MediaDecodeItem item = null;
                synchronized (mTasks) {
                    if (mTasks.isEmpty()) {
                        try {
                            if (Constants.DEBUG) {
                                Log.d(TAG, "MediaDecoder wait");
                            }
                            // Checking mStop under the lock before waiting lets a cancel that came
                            // earlier end the loop instead of putting the thread to sleep.
                            if (mStop) {
                                break;
                            }
                            mTasks.wait();
                        } catch (InterruptedException e) {
                            Log.d(TAG, "MediaDecoder awake because of " + e.getMessage());
                        }
                        // After any wake-up the loop starts over, so mStop and the queue are
                        // tested again.
                        continue;
                    }
                    item = mTasks.remove();
                    mHasRunningTask = true;
                }

                // Pausing is checked before decoding and again before the listener call.
                checkPauseAndWaitIfNecessary();

                if (true == isInVisibleRange(item)) {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "MediaDecoder do decode " + item.mFilePath);
                    }
                    item.decode();
                    // The flag is set before the listener runs, so the listener can read it.
                    item.mStatusFlag = 1;
                    checkPauseAndWaitIfNecessary();
                    onMediaDecodeEnd(item);
                } else {
                    if (Constants.DEBUG) {
                        Log.d(TAG, "MediaDecoder notify no decode " + item.mFilePath);
                    }
                    item.mStatusFlag = 2;
                    checkPauseAndWaitIfNecessary();
                    onMediaDecodeEnd(item);
                }

                mHasRunningTask = false;

                if (mRaisePriorityOnce) {
                    Log.i(TAG, "MediaDecoder thread priority set to DefaultPriority");
                    setPriority(DEFAULT_PRIORITY);
                    mRaisePriorityOnce = false;
                }
            }
            Log.d(TAG, "MediaDecoder run-");
        }

        private void checkPauseAndWaitIfNecessary() {
            synchronized (mTasks) {
                // Waits only once per call; any notify on mTasks, whether from requestResumeTask,
                // addTask or removeAllTasks, ends the wait.
                if (mPause && !mStop) {
                    try {
                        mTasks.wait();
                    } catch (InterruptedException ex) {}
                }
            }
        }

        public void requestResumeTask(boolean isResume) {
            synchronized (mTasks) {
                mPause = !isResume;
                // Wakes the decoder thread whether it is paused or idle; with isResume false, it
                // pauses at its next check.
                mTasks.notify();
            }
        }

        public void addTask(MediaDecodeItem item) {
            synchronized (mTasks) {
                mTasks.add(item);
                if (Constants.DEBUG) {
                    Log.d(TAG, "MediaDecoder awaked by addTask");
                }
                mTasks.notify();
            }
        }

        public void removeAllTasks() {
            synchronized (mTasks) {
                mTasks.clear();
                Log.d(TAG, "MediaDecoder awaked by removeAllTasks");
                // The notify wakes an idle thread so that it can see a stop set by cancel.
                mTasks.notify();
            }
        }

        public void cancel() {
            // The flag is set before removeAllTasks notifies, so the woken thread finds mStop true
            // and leaves run.
            mStop = true;
            removeAllTasks();
        }

        public synchronized void setVisibleRange(int top, int bottom) {
            mTop = top;
            mBottom = bottom;
        }

        private synchronized boolean isInVisibleRange(MediaDecodeItem item) {
            int pos = item.getPosistion();
            // Both bounds are inclusive, and position -1 is never in range; with a range of 5..10,
            // positions 5 and 10 are decoded and 11 is skipped.
            return (pos != -1) && (pos >= mTop) && (pos <= mBottom);
        }

        public int getCount() {
            int count = 0;
            synchronized (mTasks) {
                count = mTasks.size();
            }
            // Adds one for the item being worked on outside the queue; with 3 items queued and one
            // running, it returns 4.
            if (mHasRunningTask) {
                count += 1;
            }
            return count;
        }
    }

    public void requestResumeTask(boolean isResume) {
        if (mMediaDecoder != null) {
            mMediaDecoder.requestResumeTask(isResume);
        }
    }
    
    public int getCount() {
        int count = 0;
        if (mMediaDecoder != null) {
            count = mMediaDecoder.getCount();
        }
        return count;
    }
}
