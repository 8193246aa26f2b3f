/*
 * Provides a full-screen empty or error view that sits beneath a container's other children and is
 * shown or hidden through its visibility. attachTo adds the view with match-parent params. When
 * the container exposes a fragment that acts as a gesture host, attachTo also takes that host's
 * scale gesture manager. While pinch is enabled, the touch handlers detect multi-finger mode from
 * changes in the masked action. In that mode they consume events and ask the parent not to
 * intercept. onDestroy drops the container and manager references.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.lib1.cc.widget.HtcEmptyView;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;

public class ErrorViewManager extends HtcEmptyView {
    private RelativeLayout.LayoutParams mParams = null;
    private ViewGroup mRootView = null;
    protected ScaleGestureManager mScaleGestureManager = null;

    public ErrorViewManager(Context context) {
        super(context);
        mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
    }

    public void initialize(Activity activity) {// NOPMD
        // The ID comes from the class hash, so every instance gets the same ID.
        setId(ErrorViewManager.class.hashCode());
        setMode(0);
    }

    public void onDestroy() {
        mRootView = null;
        mScaleGestureManager = null;
    }

    public void attachTo(ViewGroup container) {
        mRootView = container;

        // The view is added only when it has no parent. Index 0 draws it beneath the container's
        // other children.
        if (null == getParent()) {
            mRootView.addView(this, 0, mParams);
        }
        if (container instanceof ISceneDisplayControl) {
            Fragment fragment = ((ISceneDisplayControl) container).mfragmentReference();
            if (fragment instanceof ScaleGestureManager.IFingerGestureHost) {
                mScaleGestureManager = ((ScaleGestureManager.IFingerGestureHost) fragment).gestureReference();
            }
        }

        setBackgroundResource(R.drawable.gallery_app_background);
    }

    public void detach() {
        if (null != mRootView)
            mRootView.removeView(this);
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public void setErrorText(Context context, int resid) {
        setText(context.getResources().getString(resid));
    }

    // change touch event
    private static int ME_FINGER_DOWN = 0;
    /**
     * These values equal MotionEvent ACTION_DOWN (0), ACTION_UP (1) and ACTION_POINTER_DOWN (5),
     * and are compared against getActionMasked.
     */
    private static int ME_FINGER_UP = 1;
    private static int ME_MULTI_FINGER_DOWN = 5;
    /**
     * The last masked action seen by each handler. The logic reacts only when the action changes,
     * so a run of ACTION_MOVE events does nothing.
     */
    private int mTouchEventOld = -1;
    private int mTouchEventInterceptOld = -1;
    private boolean mIsMultiFingerMode = false;

    /**
     * Asking the parent chain not to intercept keeps a swiping parent, such as tabs, from taking
     * over the pinch.
     */
    private void disableTabSwitch() {
        ViewParent vpParent = getParent();
        if (null != vpParent)
            vpParent.requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Trace: DOWN passes to super, and POINTER_DOWN starts multi-finger mode, after which
        // events are consumed. A later UP ends the mode and sets bPerformAction, so that UP is
        // consumed too instead of being treated as a tap. POINTER_UP (6) does not end the mode.
        boolean result = true;
        if (!isGesturesEnabled()) {
            result = super.onTouchEvent(event);
        } else {
            // Every event reaches the manager before the local handling, so it sees the complete
            // gesture sequence.
            mScaleGestureManager.updateTouchEvent(event);

            int touchEvent = event.getActionMasked();
            boolean bPerformAction = false;
            if (mTouchEventOld != touchEvent) {
                mTouchEventOld = touchEvent;

                if (ME_MULTI_FINGER_DOWN == touchEvent) {
                    mIsMultiFingerMode = true;
                } else if (ME_FINGER_UP == touchEvent) {
                    if( true == mIsMultiFingerMode ){
                        bPerformAction = true;
                    }
                    mIsMultiFingerMode = false;
                }
            }
            if (mIsMultiFingerMode) {
                disableTabSwitch();
            } else if( !bPerformAction ) {
                result = super.onTouchEvent(event);
            }
        }
        return result;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        boolean result = true;
        if (!isGesturesEnabled()) {
            result = super.onInterceptTouchEvent(event);
        } else {
            int touchEvent = event.getActionMasked();
            if (mTouchEventInterceptOld != touchEvent) {
                // Multi-finger mode starts here only when POINTER_DOWN directly follows DOWN as
                // the next distinct action. DOWN, MOVE, POINTER_DOWN does not qualify, because the
                // previous change was MOVE. Any other change clears the mode, which is shared with
                // onTouchEvent.
                if (ME_FINGER_DOWN == mTouchEventInterceptOld && ME_MULTI_FINGER_DOWN == touchEvent)
                    mIsMultiFingerMode = true;
                else
                    mIsMultiFingerMode = false;

                mTouchEventInterceptOld = touchEvent;
            }

            if (mIsMultiFingerMode) {
                disableTabSwitch();
            } else {
                result = super.onInterceptTouchEvent(event);
            }
        }
        return result;
    }

    /**
     * Gestures count as enabled only when the pinch feature flag is on, a manager has been
     * attached, and that manager reports itself enabled.
     */
    private boolean isGesturesEnabled() {
        boolean result = false;
        if (CustFeatureItem.enablePinchGesture() && (null != mScaleGestureManager)) {
            result = mScaleGestureManager.isEnabled();
        }
        return result;
    }
}
