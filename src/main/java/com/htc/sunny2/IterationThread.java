/*
 * Runs a repeating work loop on its own looper thread: a single runnable calls iterate() and
 * re-posts itself while iterate() returns true and no pause is pending, otherwise it stops and
 * marks itself paused. pauseThread() and resumeThread() switch the loop from other threads under
 * modeChangeLock, and a joining pause waits on mPauseChecker for the runnable's report.
 * beginThread() must come first; endThread() pauses, quits the looper and can wait for run() to
 * finish.
 */
package com.htc.sunny2;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.concurrent.locks.ReentrantLock;

public class IterationThread extends HandlerThread {
    private String name = "ITERATION_THREAD";

    private final ReentrantLock modeChangeLock = new ReentrantLock();
    private boolean hasThreadBegun = false;
    private boolean hasThreadEnded = false;
    /**
     * mPause means a pause was asked for or the loop has stopped; mIsPaused is set once the
     * runnable has really stopped; mResumeRequest keeps an iteration in progress running.
     */
    private boolean mPause = false;
    private boolean mResumeRequest = false;
    private boolean mIsPaused = false;
    private final Object mPauseChecker = new Object();

    private Runnable mIterateRunnable = new IterateRunnable();
    private Handler mHandler = null;

    public IterationThread(String threadName) {
        super(threadName);
        name = threadName;
    }

    public void beginThread() {
        Log.i(name, "beginThread");
        start();

        Log.i(name, "Wait for thread begin. +");
        // Busy-waits in 1 ms steps, and an interrupt does not end the wait, so this blocks until
        // run() starts.
        while(!hasThreadBegun) {
            try {
                Thread.sleep(1);
            } catch(InterruptedException e) {
                // do nothing.
            }
        }
        Log.i(name, "Wait for thread begin. -");
    }

    public void endThread() {
        endThread(true);
    }

    public void endThread(boolean bJoinThread) {
        Log.i(name, "endThread + " + bJoinThread);

        // With bJoinThread true, this waits for the iteration in progress to stop before the
        // looper is asked to quit.
        pauseThread(bJoinThread);

        Log.i(name, "Send end thread request.");
        quit();

        long waitStartTime = SystemClock.elapsedRealtime();
        if(true == bJoinThread && false == hasThreadEnded) {
            Log.i(name, "Wait for thread end. +");
            // Polls every 10 ms until run() has finished, including onThreadEnd(), or at once when
            // the thread was never started; interrupts do not end the wait.
            while(false == hasThreadEnded && isAlive()) {
                try {
                    Thread.sleep(10);
                } catch(InterruptedException e) {
                    // do nothing
                }

                // Periodically re-notify the thread while waiting for it to end
                if(SystemClock.elapsedRealtime() > waitStartTime + 200) {
                    Log.w(name, "Re-notify thread in endThread()");
                    synchronized(this) {
                        this.notify();
                    }

                    waitStartTime = SystemClock.elapsedRealtime();
                }
            }
            Log.i(name, "Wait for thread end. -");
        }
        name = null;

        Log.i(name, "endThread -");
    }

    /**
     * Returning false ends run() before the looper starts, so iterate() never runs.
     */
    public boolean onThreadBegin() {
        return true;
    }

    public void onThreadEnd() {
    }

    /**
     * Called over and over on the thread; return true to be called again, false to stop until
     * resumeThread().
     */
    public boolean iterate() {
        if(Constants.DEBUG) {
            Log.i(name, "default iterate");
        }
        return false;
    }

    public void pauseThread() {
        pauseThread(true);
    }

    public void pauseThread(boolean bJoinThread) {
        if(Constants.DEBUG) {
            Log.i(name, "pauseThread + " + bJoinThread);
        }

        modeChangeLock.lock();
        try {
            mPause = true;
        } finally {
            modeChangeLock.unlock();
        }

        // The thread itself must not wait here: mIsPaused is set by the runnable on this same
        // thread, which could not run while it waits.
        if(true == bJoinThread && Thread.currentThread() != this) {
            synchronized(mPauseChecker) {
                try {
                    // Wakes at least every 10 ms, and also ends if a resume clears mPause first or
                    // the thread is not alive (not started, or ended since onThreadBegin() failed).
                    while(false == mIsPaused && true == mPause && isAlive()) {
                        mPauseChecker.wait(10);
                    }
                } catch(InterruptedException ite) {
                    if(Constants.DEBUG) {
                        Log.w(name, "pauseThread: mIsPaused="+mIsPaused, ite);
                    }
                }
            }
        }

        if(Constants.DEBUG) {
            Log.i(name, "pauseThread -");
        }
    }

    public void resumeThread() {
        resumeThread(0);
    }

    public void resumeThread(long delayedTimeMillis) {
        modeChangeLock.lock();
        try {
            // Only a stopped or pausing loop needs a new post; while it is still running,
            // mResumeRequest alone keeps it going.
            if(mPause) {
                if(Constants.DEBUG) {
                    Log.i(name, "resumeThread");
                }
                mPause = false;
                // Not paused from here on, so a pauseThread(true) before the posted runnable runs
                // waits for it.
                mIsPaused = false;

                if (delayedTimeMillis != 0) {
                    mHandler.postDelayed(mIterateRunnable, delayedTimeMillis);
                } else {
                    mHandler.post(mIterateRunnable);
                }
            }
            // Set even when no pause was pending, so the next runnable pass continues even if
            // iterate() returns false; that pass clears it.
            mResumeRequest = true;

        } finally {
            modeChangeLock.unlock();
        }
    }

    @Override
    protected void onLooperPrepared() {
        // Built here, on the looper thread, so its posts run on this thread; the first iteration
        // starts without any resume.
        mHandler = new Handler();
        mHandler.post(mIterateRunnable);
    }

    public void run() {
        name += "-" + getId();

        hasThreadBegun = true;
        Log.i(name, "run begin " + this);
        if(!onThreadBegin()) {
            Log.e(name, "run end due to cancel");
            hasThreadEnded = true;
            return;
        }

        super.run();

        onThreadEnd();
        Log.i(name, "run end " + this);
        hasThreadEnded = true;
    }

    private class IterateRunnable implements Runnable {
        @Override
        public void run() {
            // iterate() runs outside the lock, so pause and resume calls are not held up by a long
            // iteration.
            boolean continueToRun = iterate();
            modeChangeLock.lock();
            try {
                // A resume that arrived during iterate() overrides a false result, unless a pause
                // came after it.
                if(mResumeRequest && !mPause) {
                    continueToRun = true;
                }
                mResumeRequest = false;

                if(mPause || false == continueToRun) {
                    // Drops any copy already posted by resumeThread(), and mPause stays true so
                    // the next resumeThread() posts again.
                    mHandler.removeCallbacks(this);
                    mPause = true;
                    mIsPaused = true;
                    synchronized(mPauseChecker) {
                        mPauseChecker.notify();
                    }
                } else {
                    mHandler.post(this);
                    mIsPaused = false;
                }
            } finally {
                modeChangeLock.unlock();
            }
        }
    }
}
