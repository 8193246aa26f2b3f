package com.htc.sunny2.common;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IterationThread;

import java.util.LinkedList;

/**
 * Runs queued IterationTasks one at a time, one lifecycle step per iterate() call.
 */
public class IterationTaskThread extends IterationThread {

    protected static final boolean DEBUG = Constants.DEBUG;

    /**
     * constructor
     * @param threadName: the name of the thread to be created
     */
    public IterationTaskThread(String threadName) {
        super(threadName);
    }

    /**
     * the stuff done when the thread begins
     * (but in this class, there isn't anything to do)
     */
    @Override
    public boolean onThreadBegin() {
        if (DEBUG) Log.d("IterTThrd", "[onTBegin]");
        return true;
    }
    /*
     * the tasks which will be run on this thread
     */
    private LinkedList<IterationTask> mTaskList = new LinkedList<IterationTask>();

    // The task currently being run
    private IterationTask mTask = null;

    /**
     * the stuff done when the thread ends
     * cancel and release the current task and all queued tasks, then clear the task lists
     */
    @Override
    public void onThreadEnd() {
        if (DEBUG) Log.d("IterTThrd", "[onEnd]+");
        // Hooks are called directly here, so listeners get no onTaskCancel and the task status is
        // not updated.
        if (mTask != null) {
            mTask.onCancel();
            mTask.release();
            mTask = null;
        }
        for (IterationTask taskCache : mTaskList) {
            if (taskCache != null) {
                if (DEBUG) Log.d("IterTThrd", "[cancel] " + taskCache);
                taskCache.onCancel();
                taskCache.release();
            }
        }
        mTaskList.clear();
        mTaskListToCancel.clear();
        if (mPostReleaseListener != null) {
            mPostReleaseListener.postReleaseOnThreadEnd();
        }
        if (DEBUG) Log.d("IterTThrd", "[onEnd]-");
    }

    private LinkedList<IterationTask> mTaskListToCancel = new LinkedList<IterationTask>();
    private static final int
    TASK_SETUP = 0,
    TASK_ITERATE = 2,
    TASK_END = 3,
    TASK_CANCEL = 4,
    TASK_NONE = 5;
    /**
     * TASK_NONE means the current task has ended or been cancelled. The next call clears it.
     */
    private int mStatus = TASK_SETUP;

    /**
     * 1. If mTask is not assigned (still null), then dequeue a task assign to mTask and reset status to TASK_SETUP.
     * 2. If mTask in the list of tasks waiting for cancelling (TaskListToCancel), remove it from the list and mark mStatus to TASK_CANCEL.
     * 3. Switch on mStatus. Note that if mTask is just dequeued in (1) then TASK_SETUP is running.
     */
    @Override
    public boolean iterate() {
        boolean iterating = false;
        try {
            if (null == mTask) {
                synchronized(lock) {
                    if (mTaskList.isEmpty()) {
                        return false;
                    }
                    if (DEBUG) Log.d("IterTThrd", "Count " + mTaskList.size());
                    mTask = mTaskList.poll();
                }
                // A dequeued task outside the visible range is cancelled without setup. Returning
                // true lets the next task be polled at once. mTask must already be set, because
                // isInVisibleRange() reads it.
                if (mTask != null && !isInVisibleRange()) {
                    if (DEBUG) Log.d("IterTThrd", "Cancel task, idx " + mTask.mIdx);
                    synchronized(lock) {
                        mTaskListToCancel.remove(mTask);
                    }
                    mTask.onTaskCancel();
                    mTask = null;
                    return true;
                }
                mStatus = TASK_SETUP;
            }
            else {
                synchronized(lock) {
                    // Cancellation is checked on every step. A task already in TASK_NONE has been
                    // ended or cancelled, so it is not cancelled again.
                    if (mTaskListToCancel.remove(mTask)) {
                        // cancel unless the task has already ended
                        if (mStatus != TASK_NONE) mStatus = TASK_CANCEL;
                    }
                }

                switch (mStatus) {
                case TASK_SETUP:
                    mTask.onTaskSetup();
                    mStatus = TASK_ITERATE;
                    break;
                case TASK_ITERATE:
                    // A task that stops iterating needs two more calls: one to end it and one to
                    // clear it.
                    if (!mTask.onTaskIterate()) {
                        mStatus = TASK_END;
                    }
                    break;
                case TASK_END:
                    mTask.onTaskEnd();
                    mStatus = TASK_NONE;
                    break;
                case TASK_CANCEL:
                    if (DEBUG) Log.d("IterTThrd", "TASK_CANCEL " + mTask);
                    mTask.onTaskCancel();
                    mStatus = TASK_NONE;
                    break;
                case TASK_NONE:
                    mTask = null;
                    mStatus = TASK_SETUP;
                    break;
                }
            }

            iterating = true;
        } catch (Exception e) {
            Log.w("IterTThrd", "ThreadProcessFailed");
        }
        return iterating;
    }

    /*
     * other variables
     */
    private final Object lock = new Object();

    /**
     * add a task to the tail of the task list
     * and wake up the sleeping thread
     * @param iterationTask
     */
    public void addTask(IterationTask iterationTask) {
        synchronized(lock) {
            mTaskList.add(iterationTask);
        }

        resumeThread(1L);
    }

    /**
     * mark 'iterationTask' as cancelled (add 'iterationTask' to TaskListToCancel)
     * @param iterationTask
     */
    public void cancelTask(IterationTask iterationTask) {

        synchronized(lock) {
            if (DEBUG) Log.d("IterTThrd", "[cancelTask]");
            // This only marks the task. It is cancelled, without setup, on the first step after it
            // becomes the current task.
            mTaskListToCancel.add(iterationTask);
        }
    }

    /*
     * cancel all the tasks in the task list
     * mark mTask be also cancelled
     */
    public void cancelAllTask() {
        synchronized (lock) {
            Log.d("IterTThrd", "[cancelAllTask]");
            if (!mTaskList.isEmpty()) {
                for (IterationTask taskCache : mTaskList) {
                    if (taskCache != null) {
                        if (DEBUG) Log.d("IterTThrd", "[cancel] " + taskCache);
                        // The task is removed from the cancel list first so no entry remains for a
                        // task that has already been cancelled. These hooks run on the caller's
                        // thread without listener callbacks.
                        mTaskListToCancel.remove(taskCache);
                        taskCache.onCancel();
                        taskCache.release();
                    }
                }
                mTaskList.clear();
            }
                // The running task, possibly null, is cancelled on its next step.
                mTaskListToCancel.add(mTask);
        }
    }

    private int mBeginIdx = -1;
    private int mEndIdx = -1;

    /**
     * This locks on the thread object, not on lock.
     */
    public synchronized void setVisibleRange(int beginIdx, int endIdx) {
        mBeginIdx = beginIdx;
        mEndIdx = endIdx;
    }

    /**
     *
     * @return true if the index of the current task is in the range between mBeginIdx and mEndIdx (or any of them is unset), otherwise return false
     */
    public synchronized boolean isInVisibleRange() {
        int index = mTask.mIdx;
        // The range is inclusive, and -1 on either bound disables the check. For example, with
        // 10..20, index 20 passes and index 21 is cancelled.
        if (index == -1 || mBeginIdx == -1 || mEndIdx == -1
                || (index >= mBeginIdx && index <= mEndIdx))
            return true;
        if (DEBUG) Log.d("IterTThrd", "[isInVisibleRange] false");
        return false;
    }

    /**
     * release the thread
     */
    public void release() {
        if (DEBUG) Log.d("IterTThrd", "[release]");
        endThread(false);
    }

    public interface PostReleaseListener {
        public void postReleaseOnThreadEnd();
    }

    private PostReleaseListener mPostReleaseListener = null;

    public void setPostReleaseListener(PostReleaseListener postReleaseListener) {
        mPostReleaseListener = postReleaseListener;
    }
}
