/*
 * A Handler-like message queue whose messages are dispatched by a render thread: it registers
 * itself as an action with one RenderThread, and each onDoActionIRT() pass runs due runnables,
 * passes due plain messages to handleMessage() and keeps later ones for the next pass. Messages
 * are pooled RenderThreadMessage objects. Senders add to mEvents, or to mQueued while a pass is
 * running, then resume the render thread. release() stops accepting messages, recycles the pending
 * ones and takes the handler off the render thread.
 */
package com.htc.sunny2;

import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class RenderThreadHandler extends RenderThreadAction {

    /**
     * Message record reused through a static pool of at most MAX_POOL_SIZE entries, linked through
     * next and guarded by mPoolSync.
     */
    public static class RenderThreadMessage {
        /**
         * User-defined message code so that the recipient can identify
         * what this message is about.
         */
        public int what;

        /**
         * Arbitrary object to send to the recipient.
         */
        public Object obj;

        // package visible field
        long when;
        /**
         * r, when set, is run instead of calling handleMessage(); target is the sending handler,
         * set by addMessage().
         */
        Runnable r;
        RenderThreadHandler target;

        // next message in the recycle pool
        private RenderThreadMessage next;

        private static RenderThreadMessage mPool;
        private static Object mPoolSync = new Object();
        private static int mPoolSize = 0;
        private static final int MAX_POOL_SIZE = 10;

        public static RenderThreadMessage obtain() {
            synchronized (mPoolSync) {
                if (mPool != null) {
                    RenderThreadMessage m = mPool;
                    mPool = m.next;
                    m.next = null;
                    mPoolSize--;
                    return m;
                }
            }
            return new RenderThreadMessage();
        }

        /**
         * Fields are always cleared, but the message is kept only while fewer than 10 are pooled;
         * past that it is left to the garbage collector.
         */
        public void recycle() {
            synchronized (mPoolSync) {
                clearForRecycle();
                if (mPoolSize < MAX_POOL_SIZE) {
                    next = mPool;
                    mPool = this;
                    mPoolSize++;
                }
            }
        }

        private void clearForRecycle() {
            what = 0;
            obj = null;
            when = 0;
            r = null;
            target = null;
        }
    }

    private final Object mThreadLocker = new Object();
    private RenderThread mRenderThread;
    /**
     * mEvents holds pending messages, mQueued those added during a pass, and mDelays future ones
     * set aside during a pass.
     */
    protected List<RenderThreadMessage> mEvents = Collections.synchronizedList(new LinkedList<RenderThreadMessage>());
    protected List<RenderThreadMessage> mQueued = Collections.synchronizedList(new LinkedList<RenderThreadMessage>());
    private final List<RenderThreadMessage> mDelays = Collections.synchronizedList(new ArrayList<RenderThreadMessage>());
    /**
     * mInProcess is true only while onDoActionIRT() is dispatching; mIsReleased turns adds and
     * removals into no-ops after release().
     */
    private boolean mInProcess;
    private boolean mIsReleased;


    public RenderThreadHandler(Object host, String name, RenderThread renderThread) {
        super(host, name);

        // Both flags start false; addMessage() sets the running flag once there is work.
        setAlwaysNeedRenderAfterProcess(false);

        mInProcess = false;
        setAlwaysRequestRenderThreadRunningAfterProcess(false);
        attachRenderThread(renderThread);
        mIsReleased = false;
    }

    public boolean onDoActionIRT(int frame, long time) {
        synchronized (mQueued) {
            // Messages added during the last pass go ahead of the kept delayed ones; holding the
            // mQueued lock stops senders from adding between the copy and the clear.
            mEvents.addAll(0, mQueued);
            mQueued.clear();
        }

        boolean r = mEvents.isEmpty();
        // With nothing pending, the flag set by addMessage() is cleared; delayed messages keep
        // mEvents non-empty, so it stays set while they wait.
        if (r) {
            setAlwaysRequestRenderThreadRunningAfterProcess(false);
        } else {
            mInProcess = true;

            // New sends during this loop go to mQueued, so a runnable that posts again runs on the
            // next pass and cannot keep this loop going.
            while (!mEvents.isEmpty()) {
                RenderThreadMessage m = mEvents.remove(0);

                long now = SystemClock.uptimeMillis();

                // a negative time discards the message
                if (m.when < 0) {
                    m.recycle();
                    continue;
                }

                // a runnable that is due is run directly
                if (m.r != null && m.when <= now) {
                    m.r.run();
                    mRenderThread.forceRenderOnce = true;
                    m.recycle();
                    continue;
                }

                // dispatch to the target when due, otherwise keep it for later
                if (m.when == 0 || m.when <= now) {
                    m.target.handleMessage(m);
                    mRenderThread.forceRenderOnce = true;
                    m.recycle();
                } else {
                    // Only future postAtTime() runnables get here, since sent messages have when
                    // 0; e.g. one due 500 ms ahead is set aside and checked again on each pass
                    // until then.
                    mDelays.add(m);
                }
            }

            // Set-aside messages go back to the end of mEvents for the next pass.
            mEvents.addAll(mDelays);
            mDelays.clear();
            mInProcess = false;

        }
        return true;
    }

    @Override
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancel) {
    }

    private void addMessage(RenderThreadMessage m) {
        if (true != mIsReleased) {
            m.target = this;
            if (!mInProcess) {
                mEvents.add(m);
            } else {
                mQueued.add(m);
            }
            // The render thread is resumed only from other threads, never by itself.
            setAlwaysRequestRenderThreadRunningAfterProcess(true);
            synchronized (mThreadLocker) {
                if (mRenderThread != null && Thread.currentThread() != mRenderThread) {
                    mRenderThread.resumeThread();
                }
            }
        }
    }

    private void removeMessage(List<RenderThreadMessage> delList) {
        if (true != mIsReleased) {
            // Callers have already taken these messages out of the lists; this repeats the
            // removal, then recycles every message even after release().
            mEvents.removeAll(delList);
            mQueued.removeAll(delList);

            setAlwaysRequestRenderThreadRunningAfterProcess(true);
            synchronized (mThreadLocker) {
                if (mRenderThread != null && Thread.currentThread() != mRenderThread) {
                    mRenderThread.resumeThread();
                }
            }
        }
        for (RenderThreadMessage m : delList) {
            m.recycle();
        }
    }

    /**
     * Called from onDoActionIRT() for each due message without a runnable; the default ignores it.
     */
    public void handleMessage(RenderThreadMessage msg) {
    }

    /**
     * Attaching null or the current thread does nothing, and a second, different thread throws.
     * The handler registers with pushActionIRT() when called on that thread and pushActionIHT()
     * otherwise.
     */
    public void attachRenderThread(RenderThread renderThread) {
        if (true == mIsReleased) {
            Log.w("RenderThreadHandler", "Can't attach RenderThread into released handler");
        }
        synchronized (mThreadLocker) {
            if (renderThread != mRenderThread && renderThread != null) {
                if (mRenderThread != null && renderThread != mRenderThread) {
                    throw new RuntimeException("Can't attach to another RenderThread");
                }

                mRenderThread = renderThread;

                if (Thread.currentThread() == renderThread) {
                    renderThread.pushActionIRT(this);
                } else {
                    renderThread.pushActionIHT(this);
                }

                mIsReleased = false;
            }
        }
    }

    /**
     * Looks only in mEvents, so a message sitting in mQueued, or moved into mDelays during a pass,
     * is not reported.
     */
    public boolean hasMessages(int what) {
        synchronized (mEvents) {
            for (RenderThreadMessage m : mEvents) {
                if (m != null && m.what == what) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The three remove methods take the mQueued, mEvents and mDelays locks in this same order.
     */
    public void removeMessages(int what) {
        ArrayList<RenderThreadMessage> delList = new ArrayList<RenderThreadMessage>();
        synchronized (mQueued) {
            synchronized (mEvents) {
                synchronized (mDelays) {
                    for (List<RenderThreadMessage> list : Arrays.asList(mQueued, mEvents, mDelays)) {
                        for (Iterator<RenderThreadMessage> it = list.iterator(); it.hasNext();) {
                            RenderThreadMessage m = it.next();
                            // Matching messages are taken from every list here, then recycled by
                            // removeMessage().
                            if (m != null && m.target == this && m.what == what) {
                                it.remove();
                                // A message can be in both mEvents and mDelays after
                                // onDoActionIRT() copies mDelays and before it clears it, so this
                                // keeps it from being recycled twice.
                                if (!delList.contains(m)) {
                                    delList.add(m);
                                }
                            }
                        }
                    }
                }
            }
        }
        removeMessage(delList);
    }

    /**
     * Matches by identity of both the runnable and the token; a null token matches only messages
     * posted with a null token.
     */
    public void removeCallbacks(Runnable what, Object obj) {
        ArrayList<RenderThreadMessage> delList = new ArrayList<RenderThreadMessage>();
        synchronized (mQueued) {
            synchronized (mEvents) {
                synchronized (mDelays) {
                    for (List<RenderThreadMessage> list : Arrays.asList(mQueued, mEvents, mDelays)) {
                        for (Iterator<RenderThreadMessage> it = list.iterator(); it.hasNext();) {
                            RenderThreadMessage m = it.next();
                            if (m != null && m.target == this && m.r == what && m.obj == obj) {
                                it.remove();
                                if (!delList.contains(m)) {
                                    delList.add(m);
                                }
                            }
                        }
                    }
                }
            }
        }
        removeMessage(delList);
    }

    public void removeCallbacks(Runnable what) {
        ArrayList<RenderThreadMessage> delList = new ArrayList<RenderThreadMessage>();
        synchronized (mQueued) {
            synchronized (mEvents) {
                synchronized (mDelays) {
                    for (List<RenderThreadMessage> list : Arrays.asList(mQueued, mEvents, mDelays)) {
                        for (Iterator<RenderThreadMessage> it = list.iterator(); it.hasNext();) {
                            RenderThreadMessage m = it.next();
                            if (m != null && m.target == this && m.r == what) {
                                it.remove();
                                if (!delList.contains(m)) {
                                    delList.add(m);
                                }
                            }
                        }
                    }
                }
            }
        }

        removeMessage(delList);
    }

    public void sendEmptyMessage(int what) {
        RenderThreadMessage m = RenderThreadMessage.obtain();
        m.what = what;
        addMessage(m);
    }

    public void sendEmptyMessage(int what, Object obj) {
        RenderThreadMessage m = RenderThreadMessage.obtain();
        m.what = what;
        m.obj = obj;
        addMessage(m);
    }

    /**
     * uptimeMillis is compared with SystemClock.uptimeMillis(); zero or a past time runs on the
     * next pass, and a negative time is dropped without running.
     */
    public void postAtTime(Runnable r, Object token, long uptimeMillis) {
        RenderThreadMessage m = RenderThreadMessage.obtain();
        m.r = r;
        m.obj = token;
        m.when = uptimeMillis;
        addMessage(m);
    }

    public void post(Runnable r) {
        RenderThreadMessage m = RenderThreadMessage.obtain();
        m.r = r;
        addMessage(m);
    }

    /**
     * Pending messages in mEvents are recycled. The action is removed directly when called on the
     * render thread; from other threads the removal is pushed as an event.
     */
    public void release() {
        mIsReleased = true;
        while (!mEvents.isEmpty()) {
            RenderThreadMessage m = mEvents.remove(0);
            m.recycle();
        }

        synchronized (mThreadLocker) {
            if (mRenderThread != null) {
                if (Thread.currentThread() == mRenderThread) {
                    mRenderThread.removeActionIRT(this);
                } else {
                    if (Constants.DEBUG) Log.w("RenderThreadHandler", "[RenderThreadHandler][release]Release handler in host thread");
                    mRenderThread.pushEventIHT(new RenderThreadEvent(this, "RenderThreadHandlerRelease") {

                        @Override
                        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancel) {
                        }

                        @Override
                        public void onProcessEventIRT() {
                            mRenderThread.removeActionIRT(RenderThreadHandler.this);
                        }

                    });
                }
            }
        }
    }
}
