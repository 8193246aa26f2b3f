/*
 * Turns raw touch events into smoothed pinch callbacks and runs a looping pinch hint popup. Touch
 * events passed to updateTouchEvent go to a ScaleGestureDetector, which calls back onScaleBegin,
 * onScale and onScaleEnd here. Each raw factor enters a six-sample moving average that is then
 * exponentially smoothed, and the smoothed value decides whether the host hears onPinchIn or
 * onPinchOut and what onPinchEnd reports. PinchQuickTips checks a stored preference off the UI
 * thread, shows a bubble over the anchor view only while a registered scene is in front, and
 * cycles three images through a Handler until dismissed.
 */
package com.htc.album.modules.util;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.GalleryQuickTipsHelper;
import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

import java.util.ArrayList;

/**
 * The ScaleGestureManager manages the pinch gesture.
 */
public class ScaleGestureManager implements ScaleGestureDetector.OnScaleGestureListener {
    /**
     * Created in the constructor and cleared by release; updateTouchEvent drops events once it is
     * null.
     */
    private ScaleGestureDetector mScaleGestureDetector = null;
    /**
     * Each callback site copies this into a local before the null check and calls through the
     * local.
     */
    private IFingerGestureHost mGestureCallback = null;
    private boolean mEnabled = true;
    /**
     * Last direction chosen by onScale; reset to UNKNOWN at each gesture start, and it stays
     * UNKNOWN if the smoothed factor never leaves exactly 1.0.
     */
    private PINCH_STATE mPinchState = PINCH_STATE.UNKNOWN;
    /**
     * Holds per-gesture smoothing state, so it must be reset at every gesture start, which
     * onScaleBegin does.
     */
    private scaleSampler mScaleSampler = new scaleSampler();

    /**
     * The enum PINCH_STATE is the state of the current pinch.
     */
    public enum PINCH_STATE {
        UNKNOWN, IN, OUT
    };

    /**
     * The interface IFingerGestureCallback receives the pinch callbacks.
     */
    public interface IFingerGestureCallback {
        /**
         * From this class the scaleFactor passed is the smoothed value rather than the detector's
         * raw one, and percent is always 0.
         */
        public boolean onPinchIn(int thumbnailType, float scaleFactor, float percent);

        public boolean onPinchOut(int thumbnailType, float scaleFactor, float percent);

        public boolean onPinch(String scenePath);

        public void onPinchEnd(int thumbnailType, PINCH_STATE state, float scaleFactor, float percent);

        public void onDoSceneChange(String scenePath);
    }

    /**
     * This interface IPinchQuickTips is the pinch quick tips.
     *<br> It holds a quicktips tooltip and with customized image.
     */
    public interface IPinchQuickTips {
        public void onDisplayTooltip(Activity activity);
        public void onDismissTooltip(boolean bDisable);
    }

    /**
     * The interface IFingerGestureAction is a normal action for ScaleGestureManager.
     */
    public interface IFingerGestureAction {
        public boolean isGestureInAction();
        public void gestureInAction(boolean action);
    }

    /**
     * The interface IFingerGestureHost is a host for container used.
     */
    public interface IFingerGestureHost extends IFingerGestureAction, IFingerGestureCallback {
        public boolean followFingerGesture();
        public ScaleGestureManager gestureReference();
    }

    /**
     * Constructor
     * @param context Context
     * @param callback accept call back.
     */
    public ScaleGestureManager(Context context, IFingerGestureHost callback) {
        mScaleGestureDetector = new ScaleGestureDetector(context, this);
        mGestureCallback = callback;
    }

    /**
     * Release Function
     */
    public void release() {
        mScaleGestureDetector = null;
        mGestureCallback = null;
    }

    /**
     * update the touch event
     * @param event The MotionEvent.
     */
    public void updateTouchEvent(MotionEvent event) {
        // Both checks let callers keep forwarding events after release without a
        // NullPointerException.
        if (null != mScaleGestureDetector && null != event)
            mScaleGestureDetector.onTouchEvent(event);
    }

    /**
     * To enable or disable the function of ScaleGesture manager.
     * @param enable Boolean
     */
    public void setEnabled(boolean enable) {
        if (Constants.DEBUG) {
            Log.d2("ScaleGestureManager", "[setEnabled] ", mEnabled, " -> ", enable);
        }
        mEnabled = enable;
    }

    /**
     * Get current enable status
     * @return Boolean true: is enabled.
     */
    public boolean isEnabled(){
        return mEnabled;
    }

    /**
     * When scaling.
     */
    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        float scaleFactor = detector.getScaleFactor();
        float percent = 0.0f;
        // The raw factor joins a window of at most six samples, and calibrate folds the window
        // average into the smoothed factor.
        mScaleSampler.add(scaleFactor);
        mScaleSampler.calibrate();
        float g4testfactor = mScaleSampler.scaleFactor();
        if (Constants.DEBUG)
            Log.d("ScaleGestureManager","[HTCAlbum][scaleSampler][onScale]2: g4Test: "+scaleFactor+ " -> " + g4testfactor);
        // A smoothed value of exactly 1.0 matches neither branch, so the state keeps its previous
        // direction. Example: raw 0.9 as the first sample averages (1 + 0.9) / 2 = 0.95 and
        // smooths to 1.0 * 0.6 + 0.95 * 0.4 = 0.98, which is a pinch in.
        if (1.0f > g4testfactor) {
            // Pinch in
            mPinchState = PINCH_STATE.IN;
            IFingerGestureCallback gestureCallback = mGestureCallback;
            if (null != gestureCallback) {
                // This class passes 1 as thumbnailType for in and 3 for out; the boolean the
                // callback returns is not read.
                gestureCallback.onPinchIn(1,(float) g4testfactor, percent);
            }
        } else if (1.0f < g4testfactor) {
            // Pinch out
            mPinchState = PINCH_STATE.OUT;
            IFingerGestureCallback gestureCallback = mGestureCallback;
            if (null != gestureCallback) {
                gestureCallback.onPinchOut(3,(float) g4testfactor, percent);
            }
        }
        // Returning false tells the detector the step was not handled, so it keeps measuring from
        // the last handled point, which makes each raw factor relative to the gesture start rather
        // than the previous event.
        return false;
    }

    /**
     * Onscale begin.
     */
    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        if (Constants.DEBUG) {
            Log.d("ScaleGestureManager", "[HTCAlbum][ScaleGestureManager][onScaleBegin]:");
        }
        // Clearing the sampler stops the previous gesture's samples and smoothed value from
        // biasing the new gesture.
        mScaleSampler.reset();
        mPinchState = PINCH_STATE.UNKNOWN;
        // Returning true lets the detector go on to send onScale and onScaleEnd for this gesture.
        return true;
    }

    /**
     * Onscale release
     */
    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        IFingerGestureCallback gestureCallback = mGestureCallback;
        if (null != gestureCallback) {
            // Only IN reports 1; the else branch sends 3 both for OUT and for UNKNOWN, so a
            // gesture whose smoothed factor never moved off 1.0 is reported with type 3.
            if (PINCH_STATE.IN == mPinchState) {
                float g4testfactor = mScaleSampler.scaleFactor();
                gestureCallback.onPinchEnd(1, mPinchState, g4testfactor, 0.0f);
                if (Constants.DEBUG) {
                    Log.d("ScaleGestureManager", "[HTCAlbum][ScaleGestureManager][onScaleEnd]: g4Test "  + g4testfactor);
                }
            } else {
                float g4testfactor = mScaleSampler.scaleFactor();
                gestureCallback.onPinchEnd(3, mPinchState,g4testfactor, 0.0f);
                if (Constants.DEBUG) {
                    Log.d("ScaleGestureManager", "[HTCAlbum][ScaleGestureManager][onScaleEnd]: g4Test " + g4testfactor);
                }
            }
        }
    }



    /**
     * The Class representing the scale sample
     *<br>it focus on to the pinch drawing.
     */
    private class scaleSampler {
        /**
         * Exponentially smoothed factor; it starts at 1.0, so the first calibrate moves it only 40
         * percent of the way toward the first average.
         */
        private float mScaleFactor = 1.0f;
        /**
         * Sliding window of the latest raw factors, capped at six entries by add.
         */
        private ArrayList<Float> mSamples = new ArrayList<Float>();

        /**
         * use to reset the calibrate.
         */
        public void reset() {
            mSamples.clear();
            mScaleFactor = 1.0f;
        }

        /**
         * @param fValue The float.
         */
        public void add(float fValue) {
            // Example: with six samples held, adding a seventh drops the oldest, so the window
            // covers only the latest six.
            if (6 <= mSamples.size()) {
                mSamples.remove(0);
            }
            mSamples.add(Float.valueOf(fValue));
        }

        /**
         * use to calibrate into scale factor.
         */
        public void calibrate() {
            int nSize = mSamples.size();
            // Starting at 1.0 acts as an extra neutral sample, which is why the divisor is nSize +
            // 1; an empty window gives 1.0 / 1 = 1.0 rather than a division by zero.
            float fCollect = 1.0f;
            for (int nIndex = 0; nSize > nIndex; nIndex++) {
                Float fSample = (Float) mSamples.get(nIndex);
                fCollect += fSample.floatValue();
            }
            float fAdjust = fCollect / (nSize + 1);
            // Clamping to the range 0.6 to 1.8 limits how far a burst of extreme samples can pull
            // the result.
            fAdjust = Math.max(0.6f, Math.min(fAdjust, 1.8f));
            // Example: previous 1.0 with samples 1.2 and 1.2 gives fCollect 3.4, average 3.4 / 3 ≈
            // 1.133, and a new factor of 1.0 * 0.6 + 1.133 * 0.4 ≈ 1.053.
            mScaleFactor = mScaleFactor * 0.6f + fAdjust * 0.4f;
        }

        /**
         * use to get the change the scale Factor
         * @return float The float of scale factor.
         */
        public float scaleFactor() {
            return mScaleFactor;
        }
    }

    /**
     * Set Quick Tips for Pinch first time Launch.
     */
    static public class PinchQuickTips implements IPinchQuickTips{
        private SunnyContainerView mSunnyContainerView = null;
        private View mAnchorHost = null;
        private ArrayList<String> mIdentifiers = new ArrayList<String>();
        private QuickTipPopup mQuickTips = null;
        private PopupBubbleWindow.OnUserDismissListener mQuickTipsDismiss = null;
        /**
         * True from a successful show until initiateTipsAnim(false); it blocks a second show while
         * the animation loop runs.
         */
        private boolean mQuickTipsShown = false;
        /**
         * 0 steps the image index upward, 1 steps it downward.
         */
        private int mTipsToggle = 0;
        private int mTipsDrawableIndex = 0;
        /**
         * Frames cycled by onLoopTipsAnim; the index stays within 0 to length - 1 because both
         * directions clamp it.
         */
        private int[] mTipsDrawables = {R.drawable.gallery_pinch_in_01, R.drawable.gallery_pinch_in_02, R.drawable.gallery_pinch_in_03};
        private static final int MESSAGE_QUICKTIPS_ANIM = 1000;
        /**
         * Set by the public onDisplayTooltip and cleared by initiateTipsAnim(false); the private
         * show and the animation loop do nothing while it is null.
         */
        private Activity mActivity = null;
        /**
         * Built without a Looper argument, so its messages are handled on the thread that
         * constructs PinchQuickTips.
         */
        private Handler mHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                onMessage(message);
            }
        };
        public PinchQuickTips(SunnyContainerView container) {
            mSunnyContainerView = container;
        }
        /**
         * It may have the anchor to show.
         * @param anchor
         */
        public void setAnchor(View anchor){
            // Used as the parent view by showAtLocation, so it has to be set before a tip is
            // shown.
            mAnchorHost = anchor;
        }
        /**
         * add a supported scene id.
         * @param sceneid
         */
        public void addSupportedSceneIds(String sceneid){
            // Scene identities matched by isSupportedScene; the tip can show only while one of
            // these scenes is in front or transitioning in.
            mIdentifiers.add(sceneid);
        }
        /**
         * show the pinch quicktip now.
         * @param activity
         */
        public void onDisplayTooltip(Activity activity){
            if ( null == activity ) {
                return;
            }
            mActivity = activity;
            // The stored-preference check runs on a new thread, and both outcomes switch back to
            // the UI thread before touching the popup.
            Thread threadChkQuickTips = new Thread(new Runnable() {
                public void run() {
                    boolean bShouldShow = GalleryQuickTipsHelper.shouldDisplayQuickTips(activity,GalleryQuickTipsHelper.COMPNAME_TIPS_4_PINCH);
                    if ( true == bShouldShow )
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                onDisplayTooltip();
                            }});
                     else
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // When the tip should not show, an open popup is dismissed and the
                                // loop stopped without disabling the preference.
                                onDismissTooltip(false);
                            }});
                }
            });
            threadChkQuickTips.start();
        }

        private void onDisplayTooltip(){
            if ( null == mActivity )
                return;
            // The popup and its dismiss listener are built once and reused on later calls until
            // onRelease drops them.
            if ( null == mQuickTips ) {
                mQuickTips = new QuickTipPopup(mActivity);
                mQuickTips.setText(mActivity.getText(R.string.gallery_tooltip_pinch_to_change));
                mQuickTips.getContentView().setAccessibilityDelegate(new QuickTipAccessibilityDelegate());
                mQuickTips.getContentView().setContentDescription(mActivity.getText(R.string.gallery_tooltip_pinch_to_change));
                mQuickTipsDismiss = new PopupBubbleWindow.OnUserDismissListener() {
                    @Override
                    public void onDismiss() {
                        // The helper call comes before stopping the loop because stopping clears
                        // mActivity, which the helper needs.
                        GalleryQuickTipsHelper.disableQuickTips(mActivity,GalleryQuickTipsHelper.COMPNAME_TIPS_4_PINCH);
                        initiateTipsAnim(false);
                    }};
                mQuickTips.setOnUserDismissListener(mQuickTipsDismiss);
                mQuickTips.setImage(mActivity.getResources().getDrawable(mTipsDrawables[mTipsDrawableIndex]));
            }
            boolean bShowForTransition = false;
            // A scene still transitioning in also counts; any exception here, such as a null
            // container after onRelease, just suppresses the tip.
            try {
                ISunnyScene foreground = mSunnyContainerView.getForegroundScene();
                bShowForTransition = isSupportedScene(foreground);
                if ( false == bShowForTransition ) {
                    bShowForTransition = isSupportedScene(mSunnyContainerView.getForegroundSceneInProgress());
                }
            } catch ( Exception ex ) {
                bShowForTransition = false;
            }
            // mQuickTipsShown stays true until dismissal, so repeated calls while the tip is up do
            // nothing.
            if ( false == mQuickTipsShown && false == mQuickTips.isShowing() && true == bShowForTransition ) {
                mQuickTips.showAtLocation(mAnchorHost, Gravity.CENTER, 0, 0);
                mQuickTips.getContentView().sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
                // Sets mQuickTipsShown and posts the first animation frame with no delay.
                initiateTipsAnim(true);
                if ( Constants.DEBUG )
                    Log.d("ScaleGestureManager","[HTCAlbum][PinchQuickTips][onDisplayTooltip]:... ");
            }
        }

        /**
         * dismiss the pinch quicktip now.
         * @param bDisable
         */
        public void onDismissTooltip(boolean bDisable){
            // Passing true reuses the user-dismiss listener, so the preference is disabled as
            // well; in every path the loop stops and mActivity is cleared.
            if ( null != mQuickTips && mQuickTips.isShowing() ) {
                mQuickTips.dismiss();
                if ( true == bDisable ) {
                    mQuickTipsDismiss.onDismiss();
                } else {
                    initiateTipsAnim(false);
                }
            } else {
                // Stopping even when nothing is showing removes any pending frame and clears
                // mActivity.
                initiateTipsAnim(false);
            }
        }
        /**
         * release the pinch quicktips anim.
         *
         */
        public void onRelease(){
            // Dismisses while mQuickTips is still set, then drops the references; the final
            // initiateTipsAnim repeats the stop so no frame message stays queued.
            onDismissTooltip(false);
            mSunnyContainerView = null;
            mAnchorHost = null;
            mIdentifiers.clear();
            mQuickTips = null;
            mQuickTipsDismiss = null;
            initiateTipsAnim(false);
        }

        /**
         * Linear search over the registered ids; a null scene or an empty list gives false.
         */
        private boolean isSupportedScene(ISunnyScene scene){
            boolean bResult = false;
            if (null != scene) {
                int nIndex = 0;
                while ( mIdentifiers.size() > nIndex ){
                    String strSceneId = mIdentifiers.get(nIndex);
                    if ( scene.sceneIdentity().equals(strSceneId) ){
                        bResult = true;
                        break;
                    }
                    nIndex++;
                }
            }
            return bResult;
        }

        /**
         * Starting posts a frame with zero delay; stopping removes queued frames and clears
         * mActivity, which makes a frame already being handled return at once.
         */
        private void initiateTipsAnim(boolean bShown){
            mQuickTipsShown = bShown;
            if ( true == mQuickTipsShown ){
                postMessage(MESSAGE_QUICKTIPS_ANIM, null, 0);
            } else {
                removeMessage(MESSAGE_QUICKTIPS_ANIM);
            }
            if ( false == bShown ){
                mActivity = null;
            }
        }

        /**
         * Each frame draws the current image, then moves the index and schedules the next frame.
         * With three images going up, index 0 waits 400 ms, 1 waits 200 ms, and 2 flips direction
         * with 0 ms; going down, 2 waits 400 ms, 1 waits 200 ms, and 0 flips back with 0 ms, so
         * each end frame is drawn twice.
         */
        private void onLoopTipsAnim(){
            if ( null == mActivity )
                return;
            // Once onRelease has cleared the popup, no further frame is posted and the loop ends.
            if ( null != mQuickTips ) {
                mQuickTips.setImage(mActivity.getResources().getDrawable(mTipsDrawables[mTipsDrawableIndex]));
                int nDelay = 200; // 5 frames per sec
                if ( 0 == mTipsToggle ) {
                    if ( 0 == mTipsDrawableIndex ) {
                        nDelay *= 2;
                    } else if ( mTipsDrawables.length-1 <= mTipsDrawableIndex ) {
                        mTipsToggle = 1;
                        nDelay = 0;
                    }
                    mTipsDrawableIndex++;
                    if ( mTipsDrawables.length <= mTipsDrawableIndex )
                        mTipsDrawableIndex = mTipsDrawables.length-1;
                } else {
                    if ( mTipsDrawables.length-1 == mTipsDrawableIndex ) {
                        nDelay *= 2;
                    } else if ( 0 >= mTipsDrawableIndex ) {
                        mTipsToggle = 0;
                        nDelay = 0;
                    }
                    mTipsDrawableIndex--;
                    if ( 0 >= mTipsDrawableIndex )
                        mTipsDrawableIndex = 0;
                }
                postMessage(MESSAGE_QUICKTIPS_ANIM, null, nDelay);
            }
        }

        /**
         * Unknown message ids are consumed and ignored.
         */
        private boolean onMessage(Message message){
            switch (message.what) {
                case MESSAGE_QUICKTIPS_ANIM:
                    onLoopTipsAnim();
                    break;

                default:
                    break;
            }
            return true;
        }

        private void postMessage(int nMessageID, Object obj, int nDelayInMillis) {
            if (null != mHandler) {
                mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessageID, obj), nDelayInMillis);
            }
        }

        private void removeMessage(int nMessageID) {
            if (null != mHandler) {
                mHandler.removeMessages(nMessageID);
            }
        }
    }

    /**
     * Adds the tooltip text to the content view's accessibility events and node info so
     * accessibility services receive the bubble's message.
     */
    private static class QuickTipAccessibilityDelegate extends View.AccessibilityDelegate {
        @Override
        public void onPopulateAccessibilityEvent(View host, AccessibilityEvent event) {
            super.onPopulateAccessibilityEvent(host, event);
            if (event != null && host != null) {
                Context context = host.getContext();
                if (context != null) {
                    event.getText().add(context.getText(R.string.gallery_tooltip_pinch_to_change));
                }
            }
        }

        @Override
        public void onInitializeAccessibilityNodeInfo(View host, AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(host, info);
            if (info != null && host != null) {
                Context context = host.getContext();
                if (context != null) {
                    info.setText(context.getText(R.string.gallery_tooltip_pinch_to_change));
                }
            }
        }
    }
}
