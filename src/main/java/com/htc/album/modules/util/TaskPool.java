package com.htc.album.modules.util;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Enables multiple threads to execute tasks. The pool can be paused and resumed.
 */
public class TaskPool {
    PausableThreadPoolExecutor mExecutor = null;
    private boolean mIsReleased = false;
    /**
     * Set initial thread count and thread name.
     *
     * @param poolSize The amount of the thread pool.
     * @param threadViewHolderThreadName The worker name of the thread pool.
     */
    public TaskPool(int poolSize, String threadViewHolderThreadName) {
        // Core and maximum sizes are equal and the queue is unbounded, so the pool never exceeds
        // poolSize threads and never rejects for capacity.
        mExecutor = new PausableThreadPoolExecutor(poolSize, poolSize, 10L,
                TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(),
                new WorkerThreadFactory(threadViewHolderThreadName, android.os.Process.THREAD_PRIORITY_BACKGROUND));
        // Idle workers, core ones included, exit after 10 seconds and are recreated on demand.
        mExecutor.allowCoreThreadTimeOut(true);
    }

    /**
     * Put the task into thread pool.
     *
     * @param  <T> use to verify the parameter types.
     * @param newTask the new task wait for execution.
     * @param listener call back listener.
     */
    public <T> void submitTask(TaskWorker<T> newTask, TaskListener<T> listener) {
        if (mExecutor != null && newTask != null && !mIsReleased && !mExecutor.isShutdown()) {
            // The listener is set before execute so it is in place before a worker can pick up the
            // task.
            newTask.setTaskListner(listener);
            try {
                mExecutor.execute(newTask);
            } catch (Exception ex) {
                // A rejection, such as one after shutdown, is logged and the task is dropped
                // without calling the listener here.
                Log.w("TaskPool",
                        "[submitTask]error:" + ex.getMessage());
            }
        }
    }

    /**
     * Clean all the waiting task.
     */
    public void clearWaitingTasks() {
        if (mExecutor != null) {
            BlockingQueue<Runnable> queue = mExecutor.getQueue();
            // Only queued tasks are dropped; running ones continue.
            queue.clear();
        }
    }

    /**
     * Remove a waiting task from the pool.
     *
     * @param deleteTask the task to remove.
     * @return boolean true if the task was removed.
     */
    public boolean removeTask(Runnable deleteTask) {
        boolean result = false;
        if (mExecutor != null && !mIsReleased && !mExecutor.isShutdown()) {
            try {
                // This succeeds only for a task still in the queue. A task that has already
                // started is not stopped.
                result = mExecutor.remove(deleteTask);
            } catch (Exception ex) {
                Log.w("TaskPool",
                        "[removeTask]error:" + ex.getMessage());
            }
        }
        return result;
    }

    /**
     * It would pause the pool before running further tasks.
     */
    public void pause() {
        if (mExecutor != null) {
            // Running tasks are not stopped. Each worker blocks before starting its next task.
            mExecutor.pause();
        }
    }

    /**
     * It would resume the pool.
     */
    public void resume() {
        if (mExecutor != null) {
            mExecutor.resume();
        }
    }

    /**
     * Release all the pool resource.
     */
    public void release() {
        mIsReleased = true;
        if (mExecutor != null) {
            // Order matters: drop queued tasks, wake workers waiting on the pause, then interrupt
            // and stop.
            clearWaitingTasks();
            mExecutor.resume();
            mExecutor.shutdownNow();
        }
        mExecutor = null;
    }

    private class PausableThreadPoolExecutor extends ThreadPoolExecutor {
        /**
         * Guarded by pauseLock.
         */
        private boolean isPaused;
        private ReentrantLock pauseLock = new ReentrantLock();
        private Condition unpaused = pauseLock.newCondition();
        /**
         * Maps a task ID to the task currently running under it. Several workers touch it, so it
         * is guarded by its own monitor.
         */
        private HashMap<String, Runnable> mRunningQueue = null;

        public PausableThreadPoolExecutor(int corePoolSize, int maximumPoolSize,
                                          long keepAliveTime, TimeUnit unit,
                                          BlockingQueue<Runnable> workQueue,
                                          ThreadFactory threadFactory) {
            super(corePoolSize, maximumPoolSize, keepAliveTime,
                    unit, workQueue, threadFactory);

            mRunningQueue = new HashMap<String, Runnable>(4);
        }

        @Override
        protected void beforeExecute(Thread t, Runnable r) {
            super.beforeExecute(t, r);
            synchronized (mRunningQueue) {
                if (r instanceof TaskWorker<?>) {
                    TaskWorker<?> currentTask = (TaskWorker<?>) r;
                    // Deduplicate by ID. A task whose ID is already running is cancelled, and a
                    // task with no ID is always cancelled.
                    String key = currentTask.getTaskID();
                    if (null != key) {
                        Runnable preExeTask = mRunningQueue.get(key);
                        if (null == preExeTask) {
                            mRunningQueue.put(key, r);
                        } else {
                            // This is a duplicate task, can not run it.
                            ((TaskWorker<?>) r).cancel();
                            if (Constants.DEBUG)
                                Log.d2("PausableThreadPoolExecutor",
                                        "[beforeExecute] Duplicate runnable found, id = ",
                                        key);
                        }
                    } else
                        ((TaskWorker<?>) r).cancel();
                }
            }
            // The pause wait comes after registration, so a paused task still reserves its ID.
            pauseLock.lock();
            try {
                while (isPaused)
                    unpaused.await();
            } catch (InterruptedException ie) {
                // An interrupt ends the wait and restores the flag, and the task then runs even if
                // the pool is still paused.
                t.interrupt();
            } finally {
                pauseLock.unlock();
            }
        }

        @Override
        protected void afterExecute(Runnable r, Throwable t) {
            super.afterExecute(r, t);
            synchronized (mRunningQueue) {
                if (r instanceof TaskWorker<?>) {
                    TaskWorker<?> currentTask = (TaskWorker<?>) r;
                    String key = currentTask.getTaskID();
                    if (null != key) {
                        Object preExeTask = mRunningQueue.get(key);
                        // Remove the entry only if this same task owns it, so a cancelled
                        // duplicate finishing does not free the ID of the one still running.
                        if (preExeTask == currentTask)
                            mRunningQueue.remove(key);
                    }
                }
            }
        }

        public void pause() {
            pauseLock.lock();
            try {
                isPaused = true;
            } finally {
                pauseLock.unlock();
            }
        }

        public void resume() {
            pauseLock.lock();
            try {
                isPaused = false;
                // Wakes every worker blocked in beforeExecute.
                unpaused.signalAll();
            } finally {
                pauseLock.unlock();
            }
        }
    }

    /**
     * This is to set the thread priority of task. It would have different worker name.
     */
    public class WorkerThreadFactory implements ThreadFactory {
        private final AtomicInteger mNumber = new AtomicInteger();
        private final String mName;
        private final int mPriority;

        /**
         * holds the name and priority.
         *
         * @param aNamePrefix The name of worker name.
         * @param priority The priority of thread.
         */
        public WorkerThreadFactory(String aNamePrefix, int priority) {
            mName = aNamePrefix;
            mPriority = priority;
        }

        /**
         * Creates a numbered worker thread running at the configured priority.
         *
         * @param r The runnable of the thread.
         * @return The new thread.
         */
        public Thread newThread(Runnable r) {
            // Threads are named prefix-0, prefix-1 and so on.
            return new Thread(r, mName + '-' + mNumber.getAndIncrement()) {
                @Override
                public void run() {
                    // The priority is set inside run because setThreadPriority applies to the
                    // calling thread, which here is the new worker.
                    android.os.Process.setThreadPriority(mPriority);
                    super.run();
                }
            };
        }
    }
}
