/*
 * Runs a single render thread that drains three kinds of queued work (events, actions and
 * preparations) once per iteration and renders every registered window in two phases. Other
 * threads hand work over through the IHT methods: they wait until onThreadBegin() has created the
 * queues, enqueue under a per-kind ReentrantLock, then call resumeThread(). Inside iterate() the
 * interruption runs first, then events, then actions, then rendering without present, then
 * preparations within a time budget, then present. Tasks carry an isInRenderThreadQueue flag that
 * guards against double queueing and ensures each finish or cancel callback fires once per
 * enqueue. iterate() returns false when no processed task asked to keep running.
 */
package com.htc.sunny2;

import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Sunny;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Work is queued here and consumed by iterate(), which the IterationThread base drives; most queue
 * access from inside the thread is marked by the IRT suffix, cross-thread entry points by IHT.
 */
public class RenderThread extends IterationThread {

	/**
	 * Suffixed with the thread id in onThreadBegin(), so log lines from several render threads can
	 * be told apart.
	 */
	private String TAG = "SunnyRT";
	
    /**
     * Callbacks run on the render thread: start and stop bracket the thread's life,
     * onRenderToWindowIRT fires before each window is rendered, and onInterruptionEndIRT fires
     * after an interruption has been processed.
     */
    public interface EventListener {
        public boolean onRenderStartIRT();
        public void onRenderStopIRT();
        public void onRenderToWindowIRT(int windowHandle);
        public void onInterruptionEndIRT();
    }

    /**
     * May be null; each callback site checks for null first, and a null listener means
     * onThreadBegin() succeeds whenever the queues can be created.
     */
    private EventListener eventListener = null;

	public RenderThread(String threadName, EventListener eventListener) {
		super(threadName);
        this.eventListener = eventListener;
        // Seeded with the creation time so the 10-second idle check in iterate() measures from
        // construction until the first task asks to keep the thread running.
        lastTimeRequestRenderThreadRunning = SystemClock.elapsedRealtime();
	}

    /**
     * Called on the new thread before any iteration; it creates every queue and marks the thread
     * ready, so IHT callers waiting in waitForRenderThreadReady() are released only once the
     * queues exist.
     */
    @Override
    public boolean onThreadBegin() {
        boolean success = true;

        // Runs on the new thread, where getId() is this thread's own id.
        TAG += "-" + getId();
        try {
            setName(TAG);
        } catch(SecurityException e) {
            Log.e(TAG, "onThreadBegin() setName- exception:" + e);
        }

        Log.i(TAG, "RenderThread begin " + this);
        try {
            // The ToProcess and ToRestore queues are the working halves that the process methods
            // swap with the public queues.
            events = new Queue<RenderThreadEvent>("SunnyRT E");
            eventsToProcess = new Queue<RenderThreadEvent>("SunnyRT EP");

            actions = new Queue<RenderThreadAction>("SunnyRT A");
            actionsToProcess = new Queue<RenderThreadAction>("SunnyRT AP");
            actionsToRestore = new Queue<RenderThreadAction>("SunnyRT AR");

            preparations = new Queue<RenderThreadPreparation>("SunnyRT P");
            preparationsToProcess = new Queue<RenderThreadPreparation>("SunnyRT PP");
            preparationsToRestore = new Queue<RenderThreadPreparation>("SunnyRT PR");
        }
        catch(Exception e) {
            success = false;
            Log.e(TAG, "onThreadBegin() NG - exception");
        }

        // The listener can veto startup; returning false takes the same cleanup path as a failed
        // queue allocation.
        if (success && eventListener != null) {
            success = eventListener.onRenderStartIRT();
            if (!success) {
                Log.e(TAG, "onThreadBegin() NG - cancel");
            }
        }

        // Nulling the queues makes later push calls fail with a logged error, and setting expired
        // makes waitForRenderThreadReady() return false instead of spinning forever.
        if (!success) {
            events = null;
            eventsToProcess = null;

            actions = null;
            actionsToProcess = null;
            actionsToRestore = null;

            preparations = null;
            preparationsToProcess = null;
            preparationsToRestore = null;

            isRenderThreadExpired = true;
        }
        else {
            isRenderThreadReady = true;
        }

        return success;
    }

    /**
     * Marks the thread expired before cancelling tasks, so waiting callers stop, and releases a
     * pending interruption without running it.
     */
    @Override
    public void onThreadEnd() {
        Log.i(TAG, "onThreadEnd() +");
        isRenderThreadExpired = true;
        currentInterruption = null;
        // THREAD_END also nulls every queue under its lock, so pushes that arrive after this point
        // are rejected.
        doRemoveAllTaskIRT(RenderThreadTask.CANCEL_REASON.THREAD_END);
        if (eventListener != null) {
            eventListener.onRenderStopIRT();
        }
        Log.i(TAG, "onThreadEnd() -");
        Log.i(TAG, "RenderThread end " + this);
    }

    /**
     * Expired is set before delegating so threads spinning in waitForRenderThreadReady() or
     * runInterruptionIHT() stop waiting right away.
     */
    @Override
    public void endThread() {
        isRenderThreadExpired = true;
        super.endThread();
    }

    /**
     * Stays true after the thread ends; callers also need the expired state, which is what
     * waitForRenderThreadReady() checks.
     */
    public boolean isRenderThreadReady() {
        return isRenderThreadReady;
    }

    /**
     * Handles are kept in insertion order, which is the order iterate() renders and presents them
     * in.
     */
    public boolean registerRenderWindowIRT(int renderWindowHandle) {     // This function can only be called in the same thread which run this render thread.

        boolean success = false;

        Log.i(TAG, "registerRenderWindowIRT " + renderWindowHandle);

        // Handle 0 is rejected, as is a handle already present; contains() compares by value, so a
        // handle registered once cannot be rendered twice per frame.
        if (renderWindowHandle == 0) {
            Log.e(TAG, "registerRenderWindow() NG - null window");
        }
        else if (renderWindows.contains(new Integer(renderWindowHandle))) {
            Log.e(TAG, "registerRenderWindow() NG - has window = " + renderWindowHandle);
        }
        else if (!renderWindows.add(new Integer(renderWindowHandle))) {
            Log.e(TAG, "registerRenderWindow() NG - add window");
        }
        else {
            success = true;
        }

        return success;
    }

    /**
     * Removes the first entry equal to the handle; because registration rejects duplicates there
     * is at most one.
     */
    public boolean unregisterRenderWindowIRT(int windowHandle) {     // This function can only be called in the same thread which run this render thread.

        boolean success = false;

        Log.i(TAG, "unregisterRenderWindowIRT " + windowHandle);

        if (windowHandle == 0) {
            Log.e(TAG, "unregisterRenderWindow() NG - null window");
            return success;
        }

        // Breaking right after remove(i) keeps the loop from running past the shortened list.
        int count = renderWindows.size();
        for(int i = 0; i < count; i++) {
            Integer wh = renderWindows.get(i);
            if (wh.intValue() == windowHandle) {
                renderWindows.remove(i);
                success = true;
                break;
            }
        }

        if (!success) {
            Log.e(TAG, "unregisterRenderWindow() NG - can not find the window");
        }

        return success;
    }

    // This function can only be called in the same thread which run this render thread.
    public boolean pushEventIRT(final RenderThreadEvent event) {

        Log.i(TAG, "pushEventIRT () " + event.GetName());

        boolean success = true;

        // No resumeThread() here: the caller is already the render thread, and the event is picked
        // up by the next processEvents() call.
        if (!pushEvent(event)) {
            Log.e(TAG, "pushEventIRT() NG");
            success = false;
        }

        return success;
    }

    // This function can only be called in the same thread which run this render thread.
    public boolean pushActionIRT(final RenderThreadAction action) {

        boolean success = true;

        // Called from processActions() through an action or PushActionEvent, the action lands in
        // the actions queue; processActions() appends such actions after the restored ones, so
        // they first run in the next iteration.
        if (!pushAction(action)) {
            Log.e(TAG, "pushActionIRT() NG");
            success = false;
        }

        return success;
    }

    // This function can only be called in the same thread which run this render thread.
	public boolean pushPreparationIRT(final RenderThreadPreparation preparation) {

        boolean success = true;

        // Same path as pushPreparationIHT() without the readiness wait or the wake-up.
        if (!pushPreparation(preparation)) {
            Log.e(TAG, "pushPreparationIRT() NG");
            success = false;
        }

        return success;
    }

    // This function can only be called in the same thread which run this render thread.
    public RenderThreadAction findActionInQueueIRT(Object actionHost, String actionName) {

        RenderThreadAction ret = null;

        if (actions != null) {
            // Matches by host identity (==) and by name equality, so two hosts with the same
            // action name are distinct.
            class ActionComparator implements Queue.ItemComparator<RenderThreadAction> {
                private Object host = null;
                private String name = "";

                public ActionComparator(Object actionHost, String actionName) {
                    host = actionHost;
                    name = actionName;
                }

                public boolean compare(RenderThreadAction itemInQueue) {
                    return (host == itemInQueue.GetHost()
                            && name.equals(itemInQueue.GetName()));
                }
            }

            ActionComparator actionComparator = new ActionComparator(actionHost, actionName);

            // Searches pending, in-process and to-restore queues in that order and returns the
            // first match; actions still wrapped in an unprocessed PushActionEvent are in none of
            // them and are not found.
            ret = actions.find(actionComparator);
            if (ret == null) {
                ret = actionsToProcess.find(actionComparator);
                if (ret == null) {
                    ret = actionsToRestore.find(actionComparator);
                    if (ret == null) {
                        ret = null;
                    }
                }
            }
        }

        return ret;
    }

    // This function can only be called in the same thread which run this render thread.
    public boolean removeActionIRT(final RenderThreadAction action) {

        boolean success = false;

        // Unlike removePreparationIRT(), this does not check the calling thread.
        if (action == null) {
            if (Constants.DEBUG) {
                Log.e(TAG, "removeActionIRT() NG - null action");
            }
        }
        else if (actions == null) {
            if (Constants.DEBUG) {
                Log.e(TAG, "removeActionIRT() NG - null actions queue");
            }
        }
        else if (action.isInRenderThreadQueue) {
            // Short-circuits on the first queue that held the action; the cancel callback with
            // MANUAL_REMOVE fires only if some queue actually removed it.
            if (actions.remove(action) || actionsToProcess.remove(action) || actionsToRestore.remove(action)) {
                doCancelTask(action, RenderThreadTask.CANCEL_REASON.MANUAL_REMOVE);
                success = true;
            }
        }

        return success;
    }

    // This function can only be called in the same thread which run this render thread.
    public boolean removeActionIRT(Object actionHost, String actionName) {

        boolean success = false;

        // Returns false both when no matching action is queued and when removal fails.
        RenderThreadAction action = findActionInQueueIRT(actionHost, actionName);
        if (action != null) {
            success = removeActionIRT(action);
        }

        return success;
    }

    // This function can only be called in the same thread which run this render thread.
    public boolean removePreparationIRT(final RenderThreadPreparation preparation) {

        boolean success = false;

        // Enforced at runtime because the preparation queues are also touched outside the lock by
        // processPreparations().
        if (Thread.currentThread() != this) {
            throw new RuntimeException("You can't call removePreparationIRT in non-RenderThread!");
        }

        if (preparation == null) {
            Log.e(TAG, "removePreparationIRT() NG - null action");
        }
        else if (preparation.isInRenderThreadQueue) {
            // As with actions, the cancel callbacks run only when one of the three queues actually
            // held the item.
            if (preparations.remove(preparation) || preparationsToProcess.remove(preparation) || preparationsToRestore.remove(preparation)) {
                doCancelTask(preparation, RenderThreadTask.CANCEL_REASON.MANUAL_REMOVE);
                success = true;
            }
        }

        return success;
    }

    /**
     * Polls every millisecond until onThreadBegin() sets ready or the thread expires; returns true
     * only when ready and not expired.
     */
    public boolean waitForRenderThreadReady() {

        boolean success = true;

        // Fast path for the common case after startup, avoiding the log lines and the loop.
        if (isRenderThreadReady && !isRenderThreadExpired) {
            return success;
        }

        Log.i(TAG, "waitForRenderThreadReady() +");

        // A thread that failed in onThreadBegin() sets expired without ever setting ready, so the
        // expiry check after each sleep is what ends the wait in that case.
        for(;;) {
            if (isRenderThreadReady) {
                if (isRenderThreadExpired) {
                    success = false;
                    Log.i(TAG, "waitForRenderThreadReady() - expired");
                }
                else {
                    Log.i(TAG, "waitForRenderThreadReady() -");
                }
                break;
            }

            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                // ignore
            }

            if (isRenderThreadExpired) {
                success = false;
                Log.i(TAG, "waitForRenderThreadReady() - expired");
                break;
            }
        }

        return success;
    }

    // Blocks the calling thread until the render thread has processed the interruption.
    public boolean runInterruptionIHT(final RenderThreadInterruption interruption) {
        boolean success = true;

        // The monitor serialises callers, so at most one interruption is pending at a time; a
        // second caller blocks on the monitor rather than failing.
        synchronized (runInterruptionLocker) {
            if (!waitForRenderThreadReady()) {
                success = false;
                Log.e(TAG, "runInterruptionIHT() NG - render thread expired.");
            }
            else if (currentInterruption != null) {
                success = false;
                Log.e(TAG, "runInterruptionIHT() NG - already has interruption.");
            }
            else {
                Log.i(TAG, "Run interruptionIHT in RenderThread - current thread:" + Thread.currentThread());
                currentInterruption = interruption;
                // Wakes the thread so iterate() runs and processes currentInterruption even if the
                // thread had paused.
                resumeThread();
                Log.i(TAG, "Wait for interruption finish. +  RenderThread:" + this);
                // The loop ends only when iterate() clears the field or the thread expires, so the
                // caller must be a thread other than the one running iterate().
                while (true) {
                    if (currentInterruption == null) {
                        break;
                    }
                    if (isRenderThreadExpired) {
                        success = false;
                        Log.e(TAG, "runInterruptionIHT() NG - render thread expired.");
                        break;
                    }
                    try {
                        Thread.sleep(1);
                    } catch (Exception e) {
                    }
                }
                Log.i(TAG, "Wait for interruption finish. -  RenderThread:" + this);
            }
        }
        return success;
    }

    // You can call this API in any thread, include UI thread main thread, render thread.
    public boolean pushEventIHT(final RenderThreadEvent event) {
        boolean success = true;

        // Safe from any thread: the queue lock guards the add, and resumeThread() wakes the loop
        // so the event is processed promptly.
        if (!waitForRenderThreadReady()) {
            Log.e(TAG, "pushEventIHT() NG - render thread expired.");
            success = false;
        }
        else if (!pushEvent(event)) {
            Log.e(TAG, "pushEventIHT() NG");
            success = false;
        }
        else {
            resumeThread();
        }

        return success;
    }

    // You can call this API in any thread, include UI thread main thread, render thread.
    public boolean pushActionIHT(final RenderThreadAction action) {
        boolean success = true;

        if (!waitForRenderThreadReady()) {
            Log.e(TAG, "pushActionIHT() NG - render thread expired.");
            success = false;
        }
        else {
            // The action is not queued directly but wrapped in a recycled PushActionEvent; the
            // actions queue is then filled on the render thread when that event is processed, so
            // the action's isInRenderThreadQueue flag is only set at that point.
            PushActionEvent pushActionEvent = ObtainPushActionEvent(this, "PUSH_ACTION_EVENT");
            pushActionEvent.setAction(action);
            pushEventIHT(pushActionEvent);
            resumeThread();
        }

        return success;
    }

    // You can call this API in any thread, include UI thread main thread, render thread.
    public boolean pushPreparationIHT(final RenderThreadPreparation preparation) {
        boolean success = true;

        // Preparations, unlike actions, are added to their queue directly from the calling thread
        // under preparationsLocker.
        if (!waitForRenderThreadReady()) {
            Log.e(TAG, "pushPreparationIHT() NG - render thread expired.");
            success = false;
        }
        else if (!pushPreparation(preparation)) {
            Log.e(TAG, "pushPreparationIHT() NG");
            success = false;
        }
        else {
            resumeThread();
        }

        return success;
    }

    /**
     * Only suppresses rendering and presenting; events, actions and preparations keep being
     * processed while paused.
     */
    public void pauseRender() {
        pauseRenderFlag = true;
    }

    public void resumeRender() {
        pauseRenderFlag = false;
    }

    /**
     * Shared by the IRT and IHT event paths; a task that is already queued is rejected, so one
     * event object can't be in the queue twice.
     */
    private boolean pushEvent(final RenderThreadEvent event) {
		boolean success = false;

        if (event == null) {
            Log.e(TAG, "pushEvent() NG - null");
        }
        else if (event.isInRenderThreadQueue) {
            Log.e(TAG, "pushEvent() NG - already in queue");
        }
        else {
            // The null check sits inside the lock because doRemoveAllTaskIRT() nulls the queue
            // under the same lock at thread end.
            eventsLocker.lock();
            try {
                if (events != null) {
                    if (events.add(event)) {
                        success = true;
                    }
                }
                else {
                    Log.e(TAG, "pushEvent() NG - events null");
                }
            } finally {
                eventsLocker.unlock();
            }
            // The flag is set only after a successful add, and doFinishTask()/doCancelTask() clear
            // it, which lets the same object be pushed again once it has been handled.
            if (success) {
                event.isInRenderThreadQueue = true;
            }
            else {
                Log.e(TAG, "pushEvent() NG");
            }
        }

        return success;
	}

    /**
     * Shared by pushActionIRT() and PushActionEvent; the first-frame fields are reset so
     * processActions() stamps them on the action's first run.
     */
    private boolean pushAction(final RenderThreadAction action) {
        boolean success = false;

        if (action == null) {
            Log.e(TAG, "pushAction() NG - null");
        }
        else if (action.isInRenderThreadQueue) {
            Log.e(TAG, "pushAction() NG - already in queue, action=" + action.GetName());
        }
        else {
            actionsLocker.lock();
            try {
                if (actions != null) {
                    if (actions.add(action)) {
                        success = true;
                        // Zero in both fields is the marker meaning the action has not run yet.
                        action.firstFrameIndex = 0;
                        action.firstFrameTimeMillis = 0;
                    }
                }
                else {
                    Log.e(TAG, "pushAction() NG - null actions");
                }
            } finally {
                actionsLocker.unlock();
            }
            if (success) {
                action.isInRenderThreadQueue = true;
            }
            else {
                Log.e(TAG, "pushAction() NG");
            }
        }

        return success;
    }

    /**
     * Same rules as pushEvent(): null and already-queued preparations are rejected, and the add
     * happens under preparationsLocker.
     */
    private boolean pushPreparation(final RenderThreadPreparation preparation) {
        boolean success = false;

        if (preparation == null) {
            Log.e(TAG, "pushPreparation() NG - null");
        }
        else if (preparation.isInRenderThreadQueue) {
            Log.e(TAG, "pushPreparation() NG - already in queue");
        }
        else {
            preparationsLocker.lock();
            try {
                if (preparations != null) {
                    if (preparations.add(preparation)) {
                        success = true;
                    }
                }
                else {
                    Log.e(TAG, "pushPreparation() NG - null preparations.");
                }
            } finally {
                preparationsLocker.unlock();
            }
            if (success) {
                preparation.isInRenderThreadQueue = true;
            }
            else {
                Log.e(TAG, "pushPreparation() NG");
            }
        }

        return success;
    }

    /**
     * Returns false only when nothing was queued; otherwise every event is processed exactly once
     * and then finished, since events are never restored.
     */
    private boolean processEvents() {

        boolean success = true;

        // Unlocked peek as a cheap emptiness check; an event that arrives just after it is handled
        // next iteration.
        if (events.peek() == null) {
            return false;
        }

        eventsLocker.lock();
        // Swapping under the lock moves the pending events into eventsToProcess, so producers can
        // keep adding to events while this thread drains the other queue without holding the lock.
        eventsToProcess.swapWith(events);
        eventsLocker.unlock();

        for(;;) {
            RenderThreadEvent event = eventsToProcess.poll();
            if (event == null) {
                break;
            }
            // An event may push further events; those go to events and wait for the next iteration
            // instead of being processed in this loop.
            event.onProcessEventIRT();
            if (event.alwaysNeedRenderAfterProcess) {
                needRenderDueToEvent = true;
            }
            if (event.alwaysRequestRenderThreadRunningAfterProcess) {
                taskRequestRenderThreadRunning = true;
            }
            doFinishTask(event);
        }

        return success;
    }

    /**
     * frameIndex and frameTimeMillis are the values iterate() computed for this frame; every
     * action polled this round sees the same pair.
     */
    private boolean processActions(int frameIndex, long frameTimeMillis) {
        boolean success = true;

        RenderThreadAction actionToProcess = actions.peek();

        if (actionToProcess == null) {
            return false;
        }

        actionsLocker.lock();
        actionsToProcess.swapWith(actions);
        actionsLocker.unlock();

        for(;;) {
            actionToProcess = actionsToProcess.poll();
            if (actionToProcess == null) {
                break;
            }
            // Stamps the frame of the action's first run; for example, an action first processed
            // at frame 42 and time 5000 keeps those values on every later run while it stays
            // queued.
            if (actionToProcess.firstFrameIndex == 0 && actionToProcess.firstFrameTimeMillis == 0) {
                actionToProcess.firstFrameIndex = frameIndex;
                actionToProcess.firstFrameTimeMillis = frameTimeMillis;
            }

            // A true return means the action wants to run again next iteration, so it is kept in
            // actionsToRestore instead of being finished.
            boolean needRestore = actionToProcess.onDoActionIRT(frameIndex, frameTimeMillis);
            if (actionToProcess.alwaysNeedRenderAfterProcess) {
                needRenderDueToAction = true;
            }
            if (actionToProcess.alwaysRequestRenderThreadRunningAfterProcess) {
                taskRequestRenderThreadRunning = true;
            }
            if (actionToProcess.isRequestIgnorePreparationOnce()) {
                needIgnorePreparationOnceDueToAction = true;
            }
            if (!needRestore) {
                doFinishTask(actionToProcess);
            } else {
                // If the restore queue rejects the action it is cancelled with
                // QUEUE_OPERATION_ERROR, so its callbacks still fire once.
                if (!actionsToRestore.add(actionToProcess)) {
                    Log.e(TAG, "Save action to restore NG");
                    doCancelTask(actionToProcess, RenderThreadTask.CANCEL_REASON.QUEUE_OPERATION_ERROR);
                }
            }
        }

        // Put the actions which need to run again back into the queue.
        actionsLocker.lock();
        try {
            // After the swap, actions holds the restored actions and actionsToRestore holds
            // anything pushed during processing, which is then appended; for example if A asks to
            // restore and B pushes C, actions ends up as A then C.
            actions.swapWith(actionsToRestore);
            for(;;) {
                actionToProcess = actionsToRestore.poll();
                if (actionToProcess == null) {
                    break;
                }
                if (!actions.add(actionToProcess)) {
                    Log.e(TAG, "Restore action NG.");
                    doCancelTask(actionToProcess, RenderThreadTask.CANCEL_REASON.QUEUE_OPERATION_ERROR);
                }
            }
        } finally{
            actionsLocker.unlock();
        }

        return success;
    }

    /**
     * timeLimit is an absolute elapsedRealtime deadline passed to each preparation; iterate() sets
     * it 13 ms past the frame time when rendering and 16 ms otherwise.
     */
    private boolean processPreparations(long timeLimit) {
        boolean success = true;
        RenderThreadPreparation preparationToProcess = preparations.peek();

        if (preparationToProcess == null) {
            return false;
        }

        preparationsLocker.lock();
        preparationsToProcess.swapWith(preparations);
        preparationsLocker.unlock();

        for(;;) {
            preparationToProcess = preparationsToProcess.poll();
            if (preparationToProcess == null) {
                break;
            }
            // Each preparation receives the same deadline, so later ones in the queue get whatever
            // time remains; a true return keeps it for the next iteration.
            boolean needRestore = preparationToProcess.onProcessPreparationIRT(timeLimit);
            if (preparationToProcess.alwaysRequestRenderThreadRunningAfterProcess) {
                taskRequestRenderThreadRunning = true;
            }
            if (!needRestore) {
                doFinishTask(preparationToProcess);
            } else {
                if (!preparationsToRestore.add(preparationToProcess)) {
                    Log.e(TAG, "Save preparation to restore NG");
                    doCancelTask(preparationToProcess, RenderThreadTask.CANCEL_REASON.QUEUE_OPERATION_ERROR);
                }
            }
        }

        // Put the preparations which need to run again back into the queue.
        preparationsLocker.lock();
        try {
            // Same merge as in processActions(): preparations restored for another run come first,
            // then preparations pushed during this round.
            preparations.swapWith(preparationsToRestore);
            for(;;) {
                preparationToProcess = preparationsToRestore.poll();
                if (preparationToProcess == null) {
                    break;
                }
                if (!preparations.add(preparationToProcess)) {
                    Log.e(TAG, "Restore preparation NG.");
                    doCancelTask(preparationToProcess, RenderThreadTask.CANCEL_REASON.QUEUE_OPERATION_ERROR);
                }
            }
        } finally{
            preparationsLocker.unlock();
        }

        return success;
    }

    /**
     * The isInRenderThreadQueue guard makes a second finish or a finish after a cancel a no-op, so
     * onRemovedIRT() runs once per enqueue.
     */
    private void doFinishTask(RenderThreadTask task) {
        if (task == null || !task.isInRenderThreadQueue) {
            return;
        }
        task.onRemovedIRT();
        task.isInRenderThreadQueue = false;
    }

    /**
     * Calls onCancelIRT() before onRemovedIRT(); the shared guard means a task already finished or
     * cancelled is skipped.
     */
    private void doCancelTask(RenderThreadTask task, RenderThreadTask.CANCEL_REASON cancelReason) {
        if (task == null || !task.isInRenderThreadQueue) {
            return;
        }
        task.onCancelIRT(cancelReason);
        task.onRemovedIRT();
        task.isInRenderThreadQueue = false;
    }

    /**
     * Cancels everything still pending in the main and ToProcess queues, one kind at a time and
     * each under its own lock; the ToRestore queues are drained by the process methods before they
     * return.
     */
    private void doRemoveAllTaskIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
        Log.i(TAG, "Clear events");
        eventsLocker.lock();
        try {
            for(;;) {
                if (events == null) {
                    break;
                }
                RenderThreadEvent event = events.poll();
                if (event == null) {
                    break;
                }
                doCancelTask(event, cancelReason);
            }
            for(;;) {
                if (eventsToProcess == null) {
                    break;
                }
                RenderThreadEvent event = eventsToProcess.poll();
                if (event == null) {
                    break;
                }
                doCancelTask(event, cancelReason);
            }
        } finally {
            // Done in finally so the queues are nulled at thread end even if a cancel callback
            // throws.
            if(cancelReason == RenderThreadTask.CANCEL_REASON.THREAD_END) {
                events = null;
                eventsToProcess = null;
            }
            eventsLocker.unlock();
        }

        Log.i(TAG, "Clear actions");
        actionsLocker.lock();
        try {
            for(;;) {
                if (actions == null) {
                    break;
                }
                RenderThreadAction action = actions.poll();
                if (action == null) {
                    break;
                }
                doCancelTask(action, cancelReason);
            }
            for(;;) {
                if (actionsToProcess == null) {
                    break;
                }
                RenderThreadAction action = actionsToProcess.poll();
                if (action == null) {
                    break;
                }
                doCancelTask(action, cancelReason);
            }
        } finally {
            if(cancelReason == RenderThreadTask.CANCEL_REASON.THREAD_END) {
                actions = null;
                actionsToProcess = null;
                actionsToRestore = null;
            }
            actionsLocker.unlock();
        }

        Log.i(TAG, "Clear preparations");
        preparationsLocker.lock();
        try {
            for(;;) {
                if (preparations == null) {
                    break;
                }
                RenderThreadPreparation preparation = preparations.poll();
                if (preparation == null) {
                    break;
                }
                doCancelTask(preparation, cancelReason);
            }
            for(;;) {
                if (preparationsToProcess == null) {
                    break;
                }
                RenderThreadPreparation preparation = preparationsToProcess.poll();
                if (preparation == null) {
                    break;
                }
                doCancelTask(preparation, cancelReason);
            }
        } finally {
            if(cancelReason == RenderThreadTask.CANCEL_REASON.THREAD_END) {
                preparations = null;
                preparationsToProcess = null;
                preparationsToRestore = null;
            }
            preparationsLocker.unlock();
        }
    }

    /**
     * One frame. The pending interruption runs first, then events and actions decide whether to
     * render, windows render without present, preparations use the remaining frame budget, windows
     * present, and an idle frame waits up to about 16 ms. The return value is false when no task
     * asked to keep the thread running.
     */
    @Override
    public boolean iterate() {
        if (holdIterateBeforeTimeMillisForFeedbackTime != 0) {
            holdIterateBeforeTimeMillisForFeedbackTime = 0;
        }
        // Snapshot used only by the feedback-time log at the end, so the log refers to the touch
        // input seen when this frame started.
        lastUTTouchEventInputTimeBeforeThisIterate = lastUTTouchEventInputTime;

        // Reset each iteration; only tasks processed in this iteration can set it again and keep
        // the thread iterating.
        taskRequestRenderThreadRunning = false;
        needRenderDueToInterruption = false;

        // Clearing the field after processing is what releases the caller spinning in
        // runInterruptionIHT().
        if (currentInterruption != null) {
            currentInterruption.onProcessInterruptionIRT();
            if (currentInterruption.alwaysNeedRenderAfterProcess) {
                needRenderDueToInterruption = true;
            }
            if (currentInterruption.alwaysRequestRenderThreadRunningAfterProcess) {
                taskRequestRenderThreadRunning = true;
            }
            currentInterruption = null;
            if (eventListener != null) {
                eventListener.onInterruptionEndIRT();
            }
        }

        long currentFrameTimeMillis = SystemClock.elapsedRealtime();
        // Frames closer than 5 ms to the last present reuse that present time; for example, with
        // the last present at 1000 and now at 1003, the frame time becomes 1000.
        if (currentFrameTimeMillis < lastPresentTimeMillis + 5) {
            currentFrameTimeMillis = lastPresentTimeMillis;
        }

        needRenderDueToEvent = false;
        processEvents();
        // Records when event processing finished, but only once touch input has been seen; the
        // idle wait below compares later touch input against it.
        if (lastUTTouchEventInputTime != 0) {
            lastEventProcessFinishTime = SystemClock.elapsedRealtime();
        }

        // **************
        // Do actions
        // **************
        needRenderDueToAction = false;
        needIgnorePreparationOnceDueToAction = false;
        processActions(frameIndex, currentFrameTimeMillis);

        boolean needRender = false;
        boolean hasRequestOfForceRenderOnce = false;
        boolean hasWindowPresented = false;
        
        // forceRender renders every frame; forceRenderOnce renders one frame and is cleared only
        // after a present.
        if (needRenderDueToInterruption || needRenderDueToEvent || needRenderDueToAction || forceRenderOnce || forceRender) {
            needRender = true;
        }
        
        hasRequestOfForceRenderOnce = forceRenderOnce;
        // Capturing forceRenderOnce before the pause check means a pending one-shot request
        // survives a pause and fires after resumeRender().
        if (pauseRenderFlag) {
        	needRender = false;
        	hasRequestOfForceRenderOnce = false;
        }
        
        // Once the deadline passes, the cancel sets forceRenderOnce; this frame's needRender is
        // already decided, so the forced frame comes in this iteration if it renders, otherwise in
        // the next.
        if (forceDisableRenderingTimeMillis>0) {
        	if (currentFrameTimeMillis > forceDisableRenderingTimeMillis) {
        		cancelForceDisableRenderingBeforeTimeMillis();
        	} else {
        		needRender = false;
        	}
        }
        
        // **************
        // First phase: render to every window handles.
        // **************
        if (needRender) {
            // First phase renders into every window before any present, leaving preparations to
            // run between rendering and presenting.
            for(int w : renderWindows) {
                int windowHandle = (int) w;
                if (eventListener != null) {
                    eventListener.onRenderToWindowIRT(windowHandle);
                }
                Sunny.Window_RenderWithoutPresent(windowHandle);
            }
        }
        
        // **************
        // Process preparations.
        // **************
        if (true != needIgnorePreparationOnceDueToAction) {
            // Skipped for one iteration when an action asked to ignore preparations; the deadline
            // is 13 ms past the frame time when a frame was rendered and 16 ms when idle, leaving
            // less time when a present is still to come.
            long processPrepTimeLimit = 0;
            if (needRender) {
                processPrepTimeLimit = currentFrameTimeMillis + 13;
            } else {
                processPrepTimeLimit = currentFrameTimeMillis + 16;
            }
            processPreparations(processPrepTimeLimit);
        }
        
        // **************
        // Second phase: do the Present of every window which has been rendered.
        // **************
        if (needRender) {
            // Presents every window in the same order as rendering; mLatestCurrentWindow ends up
            // as the last handle in renderWindows.
            for(int w : renderWindows) {
                int windowHandle = (int) w;
                Sunny.Window_Present(windowHandle);
                hasWindowPresented = true;
                mLatestCurrentWindow = windowHandle;
            }
            // Cleared only when the request was seen before rendering, so a request made during
            // this frame still triggers the next one.
            if (true == hasRequestOfForceRenderOnce) {
            	forceRenderOnce = false;
            }
            // Counts presented frames only, so idle iterations do not advance the index that
            // actions see.
            frameIndex += 1;
        }

        // Idle frames wait until about 16 ms after the frame time so the loop does not spin; for
        // example, with frame time 2000 the wait ends by 2016.
        if (!hasWindowPresented) {
            long nextPresentTimeMillis = currentFrameTimeMillis + 16;
            int sleeps = 0; // also bounds the wait by the sleeps, for a clock that does not move
            do {
                long currentTime = SystemClock.elapsedRealtime();
                if (currentTime >= nextPresentTimeMillis) {
                    break;
                }
                // Breaks early when touch input has arrived at or after the last event processing,
                // so the next iteration can react to it.
                if (lastEventProcessFinishTime > 0 && lastUTTouchEventInputTime >= lastEventProcessFinishTime) {
                    break;
                }
                // A deadline more than 67 ms ahead means the clock moved backwards; the count caps
                // the wait at 16 one-millisecond sleeps.
                if (nextPresentTimeMillis > currentTime + 67 || sleeps++ >= 16) {
                    // Force process next frame in case of the system time is bad.
                    break;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    // ignore
                }
            } while (true);
        } else {
            renderCount += 1;
        }

        // Measured after the present or the idle wait, so the next frame's 5 ms clamp compares
        // against when this one ended.
        lastPresentTimeMillis = SystemClock.elapsedRealtime();
        // Only refreshed by a running request; the idle check below compares the frame time
        // against this.
        if (taskRequestRenderThreadRunning) {
            lastTimeRequestRenderThreadRunning = currentFrameTimeMillis;
        }

        boolean continueIterate = true;
        iterationCount++;
        // Every 300 iterations the render count is logged and reset, and the thread stops if no
        // task has asked to keep it running for over 10 s; for example, frame time 25000 against a
        // last request at 14000 gives false.
        if (iterationCount % 300 == 0) {
            if (Constants.DEBUG) {
                Log.i(TAG, "RenderThread is running " + renderWindows.size() + " " + renderCount + " " + this);
            }
            renderCount = 0;
            if (currentFrameTimeMillis > lastTimeRequestRenderThreadRunning + 10000) {
                continueIterate = false;
                Log.i(TAG, "RenderThread decides to pause.");
            }
        }

        // An iteration in which no processed task set the flag also returns false, as the log
        // reports.
        if (!taskRequestRenderThreadRunning) {
            continueIterate = false;
            Log.i(TAG, "RenderThread: No running request.");
        }

        // Prints the touch-to-render feedback latency once per request, then clears the request
        // flag.
        if (logFeedbackTime) {
            long currentTime = SystemClock.elapsedRealtime();
            if (Constants.DEBUG) {
                Log.d(TAG, "FI: FeedbaeckTime RT ("
                        + (firstRTMoveEventInputTime - firstUTMoveEventInputTime)
                        + "+"
                        + (currentTime - firstRTMoveEventInputTime)
                        + "="
                        + (currentTime - firstUTMoveEventInputTime)
                        + ") "
                        + (currentTime - lastUTTouchEventInputTimeBeforeThisIterate));
            }
            logFeedbackTime = false;
        }

        return continueIterate;
    }


    /**
     * Stores an absolute elapsedRealtime deadline; until it passes, iterate() keeps needRender
     * false.
     */
    public void requestForceDisableRenderingBeforeTimeMillis(long timeInMillis) {
    	
    	if (Constants.DEBUG) {
    		Log.i(TAG, "requestForceDisableRenderingBeforeTimeMillis() +");
    	}
    	
    	forceDisableRenderingTimeMillis = SystemClock.elapsedRealtime() + timeInMillis;
    }
    
    /**
     * Zero disables the deadline check, and forceRenderOnce makes up for the frames skipped while
     * rendering was disabled.
     */
    public void cancelForceDisableRenderingBeforeTimeMillis() {
    	
    	if (Constants.DEBUG) {
    		Log.i(TAG, "cancelForceDisableRenderingBeforeTimeMillis() +");
    	}
    	
    	forceDisableRenderingTimeMillis = 0;   
    	forceRenderOnce = true;
    }
    
    // **************
	// Member variables
	// **************

	// setup variables
    private boolean isRenderThreadReady = false;  // for internal use only.
    /**
     * Volatile because other threads poll it in the wait loops while the render thread sets it.
     */
    private volatile boolean isRenderThreadExpired = false;

    // resource variables
    private ArrayList<Integer> renderWindows = new ArrayList<Integer>();

	// iteration var
    private int frameIndex = 0;

	// interruption var
    private volatile RenderThreadInterruption currentInterruption = null;
    /**
     * Used only as the monitor that serialises runInterruptionIHT() callers.
     */
    private Integer runInterruptionLocker = new Integer(0);

	// event var
    private Queue<RenderThreadEvent> events = null;
    /**
     * Working half of the event queue, touched only by the render thread except when nulled or
     * drained at thread end.
     */
    private Queue<RenderThreadEvent> eventsToProcess = null;
    private ReentrantLock eventsLocker = new ReentrantLock();

	// action var
    private Queue<RenderThreadAction> actions = null;
    /**
     * Swapped with actions each iteration; actionsToRestore holds actions whose onDoActionIRT()
     * returned true.
     */
    private Queue<RenderThreadAction> actionsToProcess = null;
    private Queue<RenderThreadAction> actionsToRestore = null;
    private ReentrantLock actionsLocker = new ReentrantLock();

	// preparation var
    private Queue<RenderThreadPreparation> preparations = null;
    /**
     * Same roles as the action working queues, for preparations.
     */
    private Queue<RenderThreadPreparation> preparationsToProcess = null;
    private Queue<RenderThreadPreparation> preparationsToRestore = null;
    /**
     * Guards preparations against concurrent pushPreparationIHT() callers during swaps and
     * restores.
     */
    private ReentrantLock preparationsLocker = new ReentrantLock();

    // control var
	private long lastPresentTimeMillis = 0;
    private boolean needRenderDueToInterruption = false;
    private boolean needRenderDueToEvent = false;
    private boolean needRenderDueToAction = false;
    private boolean needIgnorePreparationOnceDueToAction = false;
	/**
	 * Public flags read once per iteration; forceRenderOnce is cleared after one presented frame,
	 * forceRender is never cleared here.
	 */
	public boolean forceRenderOnce = false;
	public boolean forceRender = false;

	/**
	 * Set by any processed task whose alwaysRequestRenderThreadRunningAfterProcess is true;
	 * decides iterate()'s return.
	 */
	private boolean taskRequestRenderThreadRunning = false;
	private long lastTimeRequestRenderThreadRunning = 0;

	private int iterationCount = 0;
	private int renderCount = 0;

    // Set by pauseRender()/resumeRender() to suppress rendering.
    private boolean pauseRenderFlag = false;

	/**
	 * Zero means rendering is not being held off; otherwise an elapsedRealtime deadline.
	 */
	private long forceDisableRenderingTimeMillis = 0;
	private int mLatestCurrentWindow = 0;

    /**
     * Pool for the wrapper events that pushActionIHT() creates, reused after each event is
     * removed.
     */
    private ObjectRecycler<PushActionEvent> mPushActionEventRecycler = new ObjectRecycler<PushActionEvent>("PUSH_ACTION_EVENT");
    /**
     * Carries an action from another thread into the render thread; the action is queued only when
     * this event is processed.
     */
    protected class PushActionEvent extends RenderThreadEvent {
        private RenderThreadAction mAction = null;

        public PushActionEvent(Object host, String name) {
            super(host, name);
            alwaysNeedRenderAfterProcess = false;
        }

        public void setAction(RenderThreadAction action) {
            mAction = action;
        }

        /**
         * Clearing mAction after the push marks the hand-off as done, so the removal callback
         * below does not touch an action that now lives in the actions queue.
         */
        @Override
        public void onProcessEventIRT() {
            if (mAction != null) {
                pushActionIRT(mAction);
                mAction = null;
            }
        }

        /**
         * If the event is cancelled before processing, the carried action is cancelled too, since
         * it never reached a queue.
         */
        @Override
        public void onCancelIRT(CANCEL_REASON cancelReason) {
            if (mAction != null) {
                mAction.onCancelIRT(cancelReason);
            }
        }

        /**
         * Removal is the event's last callback, so it goes back to the pool here; a still-held
         * action gets its own removal callback first.
         */
        @Override
        public void onRemovedIRT() {
            if (mAction != null) {
                mAction.onRemovedIRT();
            }
            super.onRemovedIRT();
            RecyclePushActionEvent(this);
        }

        @Override
        public void free() {
            mAction = null;
            super.free();
        }
    }

    /**
     * Reuses a pooled event when one is available and resets its host and name; otherwise
     * allocates a new one.
     */
    private PushActionEvent ObtainPushActionEvent(Object host, String name) {
        PushActionEvent object = mPushActionEventRecycler.obtain();
        if (object == null) {
            object = new PushActionEvent(host, name);
        } else {
            object.reset(host, name);
        }
        return object;
    }

    /**
     * free() drops the action reference before pooling, so a reused event never carries a previous
     * action.
     */
    private void RecyclePushActionEvent(PushActionEvent object) {
        if (object != null) {
            object.free();
            mPushActionEventRecycler.recycle(object);
        }
    }


	// feedback time var
    public long lastUTTouchEventInputTime = 0;
    /**
     * Public input timestamps written from outside and read only by the feedback-time log in
     * iterate().
     */
    public long firstUTMoveEventInputTime = 0;
    public long firstRTMoveEventInputTime = 0;
    public boolean logFeedbackTime = false;

	private long holdIterateBeforeTimeMillisForFeedbackTime = 0;
    /**
     * Zero until touch input is seen; the idle wait uses it only when positive.
     */
    private long lastEventProcessFinishTime = 0;
    /**
     * Copy of lastUTTouchEventInputTime taken at the start of each iterate().
     */
    private long lastUTTouchEventInputTimeBeforeThisIterate = 0;
}
