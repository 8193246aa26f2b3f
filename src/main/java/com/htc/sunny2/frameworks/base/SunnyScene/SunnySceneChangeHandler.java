/*
 * Drives one scene change from a current scene to a next scene as a chain of states. Some states
 * are called directly; others are posted as numbered messages to a Handler and come back through
 * onMessage. prepareSceneChange stores both scenes, the bundle and the force-close flag, then
 * checks or creates the next scene's adapter. It picks a change type (0 first load, 1 forward, 2
 * backward or exit), binds the adapter, and runs or skips the animation. It then sends the scenes
 * to foreground and background before telling the listener the change ended. Two lock flags record
 * whether it is waiting for a new adapter or inside the animation, and the inner listener counts
 * running animations to know when all have ended.
 */
package com.htc.sunny2.frameworks.base.SunnyScene;

import android.animation.Animator;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IMessengerHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.view.animation.SAnimationController;

public class SunnySceneChangeHandler implements IMessengerHost
{
    private final String                                LOG_TAG = SunnySceneChangeHandler.class.getSimpleName();
    private ISceneDisplayControl                        mSceneControl = null;
    private ISceneChangeListener                        mChangeListener = null;
    private ISunnyScene                                 mSceneCurrent = null;
    private ISunnyScene                                 mSceneNext = null;
    private Bundle                                      mBundle = null;
    private boolean                                     mIsSceneForceClose = false;
    /**
     * True while the next scene's adapter is being created. doSceneChange and onStateAdapterCheck
     * set it; onStateAdapterReady clears it, and so does message 22 after its 1200 ms delay.
     */
    private boolean                                     mNewAdapterLock = false;
    /**
     * True from the point the adapter is ready until onStateSceneChangeEnd; sceneChangeEnterLock
     * reports it.
     */
    private boolean                                     mAnimationLock = false;
    /**
     * When true, onCreateAnimation skips the animation; onStateSceneChangeEnd sets it back to
     * false after every change.
     */
    private boolean                                     mIsDisableAnimation = false;
    private SunnySceneChangeAnimationHandler            mScAnimHandler = new SunnySceneChangeAnimationHandler();
    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * creates this object, and every posted state runs on that thread.
     */
    private Handler                                     mHandler = new Handler() {
                                                            @Override
                                                            public void handleMessage(final Message msg) {
                                                                onMessage(msg);
                                                            }
                                                        };
    private sceneAnimationListener                      mAnimationListener = new sceneAnimationListener();
    /**
     * Callbacks for the owner: begin is sent from prepareSceneChange, end from
     * onStateSceneChangeEnd with the change type (0, 1 or 2), and cancelled only from
     * cancelSceneChange; sceneChangeInProgress reports isSceneChanging.
     */
    public interface ISceneChangeListener
    {
        void onSceneChangeBegin();
        void onSceneChangeEnd(final int sceneChangeType);
        void onSceneChangeCancelled();
        boolean isSceneChanging();
    }
    public void setChangeListener(final ISceneChangeListener l)
    {
        mChangeListener = l;
    }
    /*
     * do scene change function
     */
    public int sceneChangeEnterLock()
    {
        // Returns 1300 when neither lock is held. The new-adapter lock is checked first, so it
        // gives 1301 even when the animation lock is also set.
        int nLock = 1300;
        if (isNewAdapterLocked()) {
            nLock = 1301;
        } else if (isAnimationLocked()) {
            nLock = 1302;
        }
        return nLock;
    }
    public boolean sceneChangeInProgress()
    {
        boolean bResult = false;
        if (mChangeListener != null) {
            bResult = mChangeListener.isSceneChanging();
        }
        return bResult;
    }
    public void cancelSceneChange()
    {
        if (mChangeListener != null) {
            mChangeListener.onSceneChangeCancelled();
        }
    }
    public boolean isSceneForceClose()
    {
        return mIsSceneForceClose;
    }
    /**
     * Always returns true. The chain starts synchronously here, so states reached without a posted
     * message run before this returns, and exceptions thrown for scenes that skip their super call
     * propagate to the caller.
     */
    public boolean prepareSceneChange(final ISceneDisplayControl sceneControl,
                                      final ISunnyScene sceneCurrent,
                                      final ISunnyScene sceneNext,
                                      final Bundle bundle,
                                      final boolean bIsFoceClose)
    {
        mIsSceneForceClose = bIsFoceClose;
        mSceneControl = sceneControl;
        mSceneCurrent = sceneCurrent;
        mSceneNext = sceneNext;
        mBundle = bundle;
        if (mChangeListener != null) {
            mChangeListener.onSceneChangeBegin();
        }
        doSceneChange();
        return true;
    }
    /**
     * Clears the scenes, listener and both locks but not mIsDisableAnimation or queued messages;
     * messages already queued are then ignored because onMessage does nothing while mSceneControl
     * is null.
     */
    public void reset()
    {
        mSceneControl = null;
        mChangeListener = null;
        mSceneCurrent = null;
        mSceneNext = null;
        mBundle = null;
        mIsSceneForceClose = false;
        mNewAdapterLock = false;
        mAnimationLock = false;
    }
    
    /**
     * Returns the scene that was current when prepareSceneChange was called, that is, the one
     * being left.
     */
    public ISunnyScene getPreviousScene() {
        return mSceneCurrent;
    }
    
    public ISunnyScene getNextScene() {
        return mSceneNext;
    }
    
    private boolean isNewAdapterLocked()
    {
        return mNewAdapterLock;
    }
    private boolean isAnimationLocked()
    {
        return mAnimationLock;
    }
    /**
     * With no next scene there is no adapter to check, so it goes straight to adapter-ready with
     * the animation lock set, and onStateChangeStart then picks type 2 when a current scene
     * exists.
     */
    private void doSceneChange()
    {
        if (mSceneNext != null) {
            mNewAdapterLock = true;
            onStateAdapterCheck();
        } else {
            mAnimationLock = true;
            onStateAdapterReady();
        }
    }
    private void onStateAdapterCheck()
    {
        if (mSceneControl == null) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeHandler][onStateAdapterCheck]: null scene control");
        } else if (mSceneNext == null) {
            Log.w(LOG_TAG, "[HTCAlbum][SunnySceneChangeHandler][onStateAdapterCheck]: null next scene");
        } else {
            // Asks the display control for an adapter already held for the next scene; only when
            // none exists must the scene build one.
            final SceneAdapter adapterNext = (SceneAdapter)mSceneControl.sceneAdapter(mSceneNext);
            if (adapterNext == null) {
                mNewAdapterLock = true;
                // The scene is expected to create its adapter here and to call its super method.
                mSceneNext.onNewAdapter(mBundle);
                // isSecureOnNewAdapter reports whether that super call happened; if it did not,
                // the change aborts with an exception. On success nothing continues the chain from
                // here. It resumes when onStateAdapterReady is called or message 23 arrives.
                // Meanwhile message 22, posted 1200 ms out, clears the new-adapter lock if neither
                // happens.
                if (mSceneNext.isSecureOnNewAdapter() == false) {
                    throw new SunnyExceptionSuperNotCalled("onNewAdapter: " + mSceneNext.adapterIdentity());
                } else {
                    // wait for call onUnlockNewAdapter ...
                    onPostMessage(22, null, 1200);
                }
            } else {
                mAnimationLock = true;
                onStateAdapterReady();
            }
        }
    }
    /**
     * Public entry that resumes the chain after onStateAdapterCheck waited for a new adapter; it
     * is also reached directly when the adapter already existed. It swaps the new-adapter lock for
     * the animation lock.
     */
    public void onStateAdapterReady()
    {
        mNewAdapterLock = false;
        mAnimationLock = true;
        if (mSceneCurrent == null) {
            // Initial Scene, unlock new adapter directly
            onStateUnlockNewAdapter();
        } else {
            // remove pending unlock timeout
            onRemoveMessage(22);
        }
        onStateChangeStart();
    }
    private void onStateChangeStart()
    {
        // Example: current id 3 and next id 5 give type 1 (forward), and next id 2 gives type 2
        // (backward). Equal ids count as forward, and leaving with no next scene is also type 2.
        if (mSceneCurrent == null) {
            // initial first scene, load only, no animation
            onPrepareAnimation(0);
        } else if (mSceneNext == null) {
            // onExit scene from current scene
            onPrepareAnimation(2);
        } else if (mSceneNext.getId() >= mSceneCurrent.getId()) {
            onPrepareAnimation(1);
        } else {
            onPrepareAnimation(2);
        }
    }
    private void onPrepareAnimation(final Object object)
    {
        // The type arrives as Object so the same method serves message 12, whose obj must carry an
        // Integer.
        final int nSceneChangeType = (Integer)object;
        if (nSceneChangeType == 0) {
            final ISceneAnimation sceneIn = (ISceneAnimation)mSceneNext;
            mScAnimHandler.prepareSceneAnimation(mAnimationListener, sceneIn, null, nSceneChangeType, mIsSceneForceClose);
            onStateBindAdapter();
        } else {
            final ISceneAnimation sceneIn = (ISceneAnimation)mSceneNext;
            final ISceneAnimation sceneOut = (ISceneAnimation)mSceneCurrent;
            mScAnimHandler.prepareSceneAnimation(mAnimationListener, sceneIn, sceneOut, nSceneChangeType, mIsSceneForceClose);
            // Forward changes bind the next adapter now. Backward changes skip binding and post
            // message 14, which creates the animation on a later handler turn.
            if (1 == nSceneChangeType) {
                onStateBindAdapter();
            } else if (2 == nSceneChangeType) {
                onPostMessage(14, null, 0);
            }
        }
    }
    private void onStateBindAdapter()
    {
        final SceneAdapter adapter = (SceneAdapter)mSceneControl.sceneAdapter(mSceneNext);
        // setSecuredSetAdapter reports a rejected adapter by returning error text, which is
        // thrown; null means the adapter was accepted.
        final String szException = mSceneNext.setSecuredSetAdapter(adapter);
        if (szException != null) {
            throw new SunnyExceptionInvalidSceneAdapter("setAdapter: "+ szException);
        }
        mSceneNext.onBindAdapter();
        if (mSceneNext.isSecureBindAdapter() == false) {
            throw new SunnyExceptionSuperNotCalled("onBindAdapter: " + mSceneNext.sceneIdentity());
        } else {
            onCreateAnimation(null);
        }
    }
    private void onCreateAnimation(final Object object)
    {
        mScAnimHandler.getReferences();
        // With no animation references, or with animation disabled, the begin notice is still sent
        // so the display control gets a matching begin and end, and onExitAnimation then runs at
        // once.
        if (mScAnimHandler.getReferences() == 0||  mIsDisableAnimation == true) {
            /*
             * Scene Animation NOT READY ... 
             * direct change from current scene to next scene without animation
             */
            mSceneControl.onNotifyAnimationBegin(mSceneCurrent, mSceneNext);
            onExitAnimation();
        }
        else {
            // createAnimation receives this handler. Playback reports through mAnimationListener,
            // whose start and end callbacks move the chain on.
            mScAnimHandler.createAnimation(getHandler());
            onPlayAnimation();
        }
    }
    @Deprecated
    public void onStateAnimationReady()
    {
    }
    private void onPlayAnimation()
    {
        mSceneControl.onNotifyAnimationBegin(mSceneCurrent, mSceneNext);
        mScAnimHandler.playAnimation();
    }
    private void onStartAnimation()
    {
        mScAnimHandler.startAnimation();
    }
    /**
     * Ends the animation and notifies the control, then hands off. A first load (type 0) goes to
     * foreground at once. Other changes post 18 so the next scene goes to foreground on a later
     * turn. An exit with no next scene goes straight to background (19).
     */
    private void onExitAnimation()
    {
        mScAnimHandler.endAnimation();
        mSceneControl.onNotifyAnimationEnd();
        if (mSceneNext != null) {
            if (mScAnimHandler.getSceneChangeType() == 0) {
                Log.d(LOG_TAG, "[HTCAlbum][SunnySceneChangeHandler][onExitAnimation]: onStateSendForeground ");
                onStateSendForeground();
            } else {
                onPostMessage(18, null, 0);
            }
        } else {
            onPostMessage(19, null, 0);
        }
    }
    /**
     * Calls the next scene's onSendToForeground with the bundle and requires the super call. A
     * first load ends the change here because no previous scene needs backgrounding; other types
     * continue with message 19.
     */
    private void onStateSendForeground()
    {
        if (mScAnimHandler != null && mSceneNext != null) {
            final String szSceneIdentity = mSceneNext.sceneIdentity();
            mSceneNext.onSendToForeground(mBundle);
            if (mSceneNext.isSecureSendToForeground() == false) {
                throw new SunnyExceptionSuperNotCalled("onSendToForeground: " + szSceneIdentity);
            } else {
                if (mScAnimHandler.getSceneChangeType() == 0) {
                    onStateSceneChangeEnd();
                } else {
                    onPostMessage(19, null, 0);
                }
            }
        }
    }
    /**
     * Example: for a forward change (type 1) the old scene keeps its adapter bound and the change
     * ends with message 21, unless force-close was requested, in which case message 20 unbinds it
     * first. A backward change (type 2) always unbinds the old scene.
     */
    private void onStateSendBackground()
    {
        if (mScAnimHandler != null && mSceneCurrent != null) {
            final String szSceneIdentity = mSceneCurrent.sceneIdentity();
            mSceneCurrent.onSendToBackground(mBundle);
            if (mSceneCurrent.isSecureSendToBackground() == false) {
                throw new SunnyExceptionSuperNotCalled("onSendToBackground: " + szSceneIdentity);
            } else {
                if (1 == mScAnimHandler.getSceneChangeType()) {
                    if (isSceneForceClose() == true) {
                        onPostMessage(20, null, 0);
                    } else {
                        onPostMessage(21, null, 0);
                    }
                } else if (2 == mScAnimHandler.getSceneChangeType()) {
                    onPostMessage(20, null, 0);
                }
            }
        }
    }
    /**
     * After unbinding the old scene's adapter and checking its super call, the chain ends with
     * message 21.
     */
    private void onStateUnbindAdapter()
    {
        if (mScAnimHandler != null && mSceneCurrent != null) {
            final String szSceneIdentity = mSceneCurrent.sceneIdentity();
            mSceneCurrent.onUnbindAdapter();
            if (mSceneCurrent.isSecureUnbindAdapter() == false) {
                throw new SunnyExceptionSuperNotCalled("onUnbindAdapter: " + szSceneIdentity);
            } else {
                onPostMessage(21, null, 0);
            }
        }
    }
    /**
     * Last state: reports the change type to the listener and releases the animation lock, so
     * sceneChangeEnterLock returns 1300 again unless a new adapter is pending.
     */
    private void onStateSceneChangeEnd()
    {
        if (mChangeListener != null && mScAnimHandler != null) {
            mChangeListener.onSceneChangeEnd((mScAnimHandler.getSceneChangeType()));
        }
        mAnimationLock = false;
        mIsDisableAnimation = false;
    }
    // unlock new adapter
    private void onStateUnlockNewAdapter()
    {
        mNewAdapterLock = false;
    }
    /*
     * Handler + Message 
     */
    public Handler getHandler()
    {
        return mHandler;
    }
    @Override
    public boolean onMessage(final Message message)
    {
        boolean bResult = false;
        if (mSceneControl != null) {
            switch (message.what) {
                case 10:
                    onStateAdapterCheck();
                    break;
                case 11:
                    onStateChangeStart();
                    break;
                case 12:
                    onPrepareAnimation(message.obj);
                    break;
                case 13:
                    onStateBindAdapter();
                    break;
                case 14:
                    onCreateAnimation(message.obj);
                    break;
                case 15:
                    onPlayAnimation();
                    break;
                case 16:
                    onStartAnimation();
                    break;
                case 17:
                    onExitAnimation();
                    break;
                case 18:
                    onStateSendForeground();
                    break;
                case 19:
                    onStateSendBackground();
                    break;
                case 20:
                    onStateUnbindAdapter();
                    break;
                case 21:
                    onStateSceneChangeEnd();
                    break;
                case 22:
                    onStateUnlockNewAdapter();
                    break;
                case 23:
                    onStateAdapterReady();
                    break;
                default:
                    break;
            }
        }
        return bResult;
    }
    @Override
    public void onPostMessage(final int nMessageID, final Object obj, final int delayMillis)
    {
        if ( mHandler != null ) {
            mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, obj), delayMillis);
        }
    }
    /**
     * Removes only messages of this id that are still waiting in the queue.
     */
    public void onRemoveMessage(final int nMessageID)
    {
        if ( mHandler != null ) {
            mHandler.removeMessages(nMessageID);
        }
    }
    /**
     * Shared by every animation of a change. increment raises the count, the first start callback
     * triggers startAnimation once, and each end callback lowers the count; at zero, message 17
     * runs onExitAnimation.
     */
    public final class sceneAnimationListener implements SAnimationController.AnimationListener
    {
        /**
         * Stops the start callbacks of several animations from calling startAnimation more than
         * once; only reset clears it.
         */
        private boolean mIsAnimating = false;
        private int mAnimationReference = 0;
        public void reset()
        {
            mIsAnimating = false;
            mAnimationReference = 0;
        }
        public void increment()
        {
            ++mAnimationReference;
        }
        private void decrement()
        {
            --mAnimationReference;
        }
        @Override
        public void onAnimationStart()
        {
            sceneAnimationStart();
        }
        @Override
        public void onAnimationEnd()
        {
            sceneAnimationEnd();
        }
        @Override
        public void onAnimationStart(Animator animation)
        {
            sceneAnimationStart();
        }
        @Override
        public void onAnimationEnd(Animator animation)
        {
            sceneAnimationEnd();
        }
        @Override
        public void onAnimationRepeat(Animator animation)
        {
        }
        @Override
        public void onAnimationCancel(Animator animation)
        {
        }
        private void sceneAnimationStart()
        {
            if (mIsAnimating == false) {
                mIsAnimating = true;
                onStartAnimation();
            }
        }
        /**
         * Example: with a count of 2, the first end leaves 1 and nothing happens; the second
         * leaves 0 and posts message 17, so the exit runs on a later handler turn rather than
         * inside the animator callback.
         */
        private void sceneAnimationEnd()
        {
            decrement();
            if (Constants.DEBUG) {
                Log.d(LOG_TAG, "[HTCAlbum][SunnySceneChangeHandler][onAnimationEnd]: " + mAnimationReference);
            }
            if (mAnimationReference == 0) {
                onPostMessage(17, null, 0);
            }
        }
    }
}
