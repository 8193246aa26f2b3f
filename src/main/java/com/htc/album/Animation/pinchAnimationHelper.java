/*
 * Drives a crossfade between the current scene and a neighbouring scene while the user pinches,
 * then hands the final visual state over to the scene switch. ScaleGestureManager calls the pinch
 * callbacks. Pinch in works toward the scene named by getNextScene and pinch out toward
 * getPreviousScene, and each is looked up through the ISceneDisplayControl. While the hosting
 * fragment asks to follow the finger, onUpdatePinchView scales and fades both scenes' main views;
 * otherwise the switch is requested at once. At pinch end the views' alpha and scale are written
 * into each scene's data Bundle before the switch, and onResetAnimValue removes those entries
 * again.
 */
package com.htc.album.Animation;

import android.app.Fragment;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.modules.util.ScaleGestureManager.PINCH_STATE;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

/**
 * Keeps one current scene for its whole lifetime, while the target scene is looked up by name
 * again on every callback.
 */
public class pinchAnimationHelper implements ScaleGestureManager.IFingerGestureCallback {
    
    private ISunnyScene mScene = null;
    private ISceneDisplayControl mSceneControl = null;
    /**
     * The four mPinchEnd values stay at -1 until onHandlePinchEnd captures them, and
     * onResetAnimValue puts them back to -1.
     */
    private float mPinchEndOutAlpha = -1;
    private float mPinchEndOutScaleDist = -1;
    private float mPinchEndInAlpha = -1;
    private float mPinchEndInScaleDist = -1;
    /**
     * The target scene captured at pinch end, kept so that onResetAnimValue can also clear its
     * Bundle. It is null before any pinch end and after a reset.
     */
    private ISunnyScene mNextScene = null;
    
    public pinchAnimationHelper(ISceneDisplayControl sceneControl, ISunnyScene scene){
        mSceneControl = sceneControl;
        mScene = scene;
    }
    
    @Override
    public boolean onPinchIn(int nAnimState, float scaleDist, float scaleDiff) {
    	return onHandlePinchIn(nAnimState, scaleDist, scaleDiff);
    }

    @Override
    public boolean onPinchOut(int nAnimState, float scaleDist, float scaleDiff) {
    	return onHandlePinchOut(nAnimState, scaleDist, scaleDiff);
    }

    @Override
    public void onPinchEnd(int nAnimState, PINCH_STATE pinchState, float scaleDist, float scaleDiff) {
    	onHandlePinchEnd(nAnimState, pinchState, scaleDist, scaleDiff);
    }
    
    /**
     * The pinch-in crossfade window runs from scaleDist 0.75 to 0.85. Its width of 0.1 is the
     * divisor in both alpha formulas. Pinch out uses 1.15 to 1.25 in the same way.
     */
    private float PINCH_IN_RATIO_NEXT = 0.85f;
    private float PINCH_IN_RATIO_PREVIOUS = 0.75f;
    private float PINCH_OUT_RATIO_NEXT = 1.25f;
    private float PINCH_OUT_RATIO_PREVIOUS = 1.15f;
    private float MAX_ALPHA = 0.7F;
    
    /**
     * Returns true whenever the current scene names a next scene, whether the views were animated
     * or a switch was requested. It returns false when there is no control, the scene is not an
     * ISceneLevel, or no next scene is named.
     */
    private boolean onHandlePinchIn(int nAnimState, float scaleDist, float scaleDiff) {
        boolean ret = false;
        if (null != mSceneControl && mScene instanceof ISceneLevel) {
            boolean isFollowGesture = false;
            // Following the finger stays off unless the fragment is an IFingerGestureHost that
            // asks for it.
            Fragment frag =  mSceneControl.mfragmentReference();
            if (frag instanceof ScaleGestureManager.IFingerGestureHost) {
                isFollowGesture = ((ScaleGestureManager.IFingerGestureHost) frag).followFingerGesture();
            }
            String targetScene = ((ISceneLevel) mScene).getNextScene();            
            // With no target or no finger following, no view is touched and the else branch
            // requests the switch; onDoSceneChange ignores that request when the target is null.
            if (targetScene != null && isFollowGesture) {
                // nextScene may be null, in which case only the current scene is animated.
                ISunnyScene nextScene = mSceneControl.getScene(targetScene);
                float alpha = 0.0f;
                // inside the range the current scene fades out while the next scene fades in
                if (PINCH_IN_RATIO_NEXT >= scaleDist && PINCH_IN_RATIO_PREVIOUS <= scaleDist) {
                    if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchIn]: in range: " + scaleDist);
                    // A linear fade across the window, times MAX_ALPHA. At scaleDist 0.8 this
                    // gives (0.8-0.75)/0.1*0.7 = 0.35; it reaches 0.7 at 0.85 and 0 at 0.75.
                    alpha = (scaleDist - PINCH_IN_RATIO_PREVIOUS) / (PINCH_IN_RATIO_NEXT - PINCH_IN_RATIO_PREVIOUS) * MAX_ALPHA;
                    onUpdatePinchView(PINCH_STATE.IN, mScene, scaleDist, alpha, false);
                    
                    if (null != nextScene) {
                        // The next scene starts enlarged and shrinks along with the gesture:
                        // scaleDist 0.8 gives 1.8-0.2 = 1.6.
                        float nextScaleDist = 1.8f - (1 - scaleDist);
                        // Runs opposite to the current scene and divides by MAX_ALPHA. At 0.8 this
                        // gives (0.85-0.8)/0.1/0.7 ≈ 0.71, and at 0.75 about 1.43, which
                        // onUpdatePinchView passes to setAlpha unchanged.
                        alpha = (PINCH_IN_RATIO_NEXT - scaleDist) / (PINCH_IN_RATIO_NEXT - PINCH_IN_RATIO_PREVIOUS) / MAX_ALPHA;
                        onUpdatePinchView(PINCH_STATE.IN, nextScene, nextScaleDist, alpha, true);
                        if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchIn]: in range next: " + nextScene.sceneIdentity() + " : " + alpha);
                    }
                } else {
                    // Above the window the current scene is fully shown; below it the scene is
                    // fully hidden and set GONE by onUpdatePinchView. The next scene gets the
                    // opposite alpha in each case.
                    if (PINCH_IN_RATIO_NEXT < scaleDist) {
                        alpha = 1.0f;
                        onUpdatePinchView(PINCH_STATE.IN, mScene, scaleDist, alpha, false);
                    } else if (PINCH_IN_RATIO_PREVIOUS > scaleDist) {
                        alpha = 0.0f;
                        onUpdatePinchView(PINCH_STATE.IN, mScene, scaleDist, alpha, false);
                    }
                    
                    if (null != nextScene) {
                        float nextScaleDist = 1.8f - (1 - scaleDist);
                        if (PINCH_IN_RATIO_NEXT < scaleDist) {
                            alpha = 0.0f;
                            onUpdatePinchView(PINCH_STATE.IN, nextScene, nextScaleDist, alpha, true);
                            if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchIn]: out range1 next: " + nextScene.sceneIdentity() + " : " + alpha);
                        } else if (PINCH_IN_RATIO_PREVIOUS > scaleDist) {
                            alpha = 1.0f;
                            onUpdatePinchView(PINCH_STATE.IN, nextScene, nextScaleDist, alpha, true);
                            if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchIn]: out range1 next: " + nextScene.sceneIdentity() + " : " + 0.0f);
                        }
                    }
                }
            } else {
                onDoSceneChange(targetScene);
            }
            ret = (null != targetScene) ? true : false;
        }
        return ret;
    }
    
    /**
     * Mirrors onHandlePinchIn for spreading fingers, aiming at getPreviousScene with the 1.15 to
     * 1.25 window. It returns true whenever a previous scene is named.
     */
    private boolean onHandlePinchOut(int nAnimState, float scaleDist, float scaleDiff) {
        boolean ret = false;
        if (null != mSceneControl && mScene instanceof ISceneLevel) {
            boolean isFollowGesture = false;
            Fragment frag =  mSceneControl.mfragmentReference();
            if (frag instanceof ScaleGestureManager.IFingerGestureHost) {
                isFollowGesture = ((ScaleGestureManager.IFingerGestureHost) frag).followFingerGesture();            
            }            
            String targetScene = ((ISceneLevel) mScene).getPreviousScene();
            if (targetScene != null && isFollowGesture) {
                ISunnyScene previousScene = mSceneControl.getScene(targetScene);
                float alpha = 0.0f;
                if (PINCH_OUT_RATIO_PREVIOUS <= scaleDist && PINCH_OUT_RATIO_NEXT >= scaleDist) {
                    if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchOut]: in range: " + scaleDist);
                    // The current scene fades as the fingers spread: at scaleDist 1.2 this gives
                    // (1.25-1.2)/0.1*0.7 = 0.35.
                    alpha = (PINCH_OUT_RATIO_NEXT - scaleDist) / (PINCH_OUT_RATIO_NEXT - PINCH_OUT_RATIO_PREVIOUS) * MAX_ALPHA;
                    onUpdatePinchView(PINCH_STATE.OUT, mScene, scaleDist, alpha, false);
                    
                    if (null != previousScene) {
                        // The previous scene is drawn half a unit smaller and grows with the
                        // gesture, so 1.2 gives 0.7.
                        float previousScaleDist = 0.5f + scaleDist - 1;
                        // At 1.2 this gives (1.2-1.15)/0.1/0.7 ≈ 0.71, again divided rather than
                        // multiplied by MAX_ALPHA.
                        alpha = (scaleDist - PINCH_OUT_RATIO_PREVIOUS) / (PINCH_OUT_RATIO_NEXT - PINCH_OUT_RATIO_PREVIOUS) / MAX_ALPHA;
                        onUpdatePinchView(PINCH_STATE.OUT, previousScene, previousScaleDist, alpha, true);
                        if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchOut]: in range next: " + previousScene.sceneIdentity() + " : " + alpha);
                    }
                } else {
                    if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchOut]: out range: " + scaleDist);
                    // Below the window the current scene stays fully shown and the previous one
                    // hidden; above it the two swap.
                    if (PINCH_OUT_RATIO_PREVIOUS > scaleDist) {
                        alpha = 1.0f;
                        onUpdatePinchView(PINCH_STATE.OUT, mScene, scaleDist, alpha, false);
                    } else if (PINCH_OUT_RATIO_NEXT < scaleDist) {
                        alpha = 0.0f;
                        onUpdatePinchView(PINCH_STATE.OUT, mScene, scaleDist, alpha, false);
                    }
                    
                    if (null != previousScene) {
                        float previousScaleDist = 0.5f + scaleDist - 1;
                        if (PINCH_OUT_RATIO_PREVIOUS > scaleDist) {
                            alpha = 0.0f;
                            onUpdatePinchView(PINCH_STATE.OUT, previousScene, previousScaleDist, alpha,true);
                            if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchOut]: out range1 next: " + previousScene.sceneIdentity() + " : " + alpha);
                        } else if (PINCH_OUT_RATIO_NEXT < scaleDist) {
                            alpha = 1.0f;
                            onUpdatePinchView(PINCH_STATE.OUT, previousScene, previousScaleDist, alpha,true);
                            if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchOut]: out range2 next: " + previousScene.sceneIdentity() + " : " + alpha);
                        }
                    }                                     
                }
            } else {
                onDoSceneChange(targetScene);
            }
            ret = (null != targetScene) ? true : false;
        }
        return ret;
    }

    @Override
    public boolean onPinch(String targetScene) {
        boolean ret = false;
        if (null != mSceneControl && null != mScene) {
            onDoSceneChange(targetScene);
            ret = (null != targetScene) ? true : false;
        }
        return ret;
    }
    
    /**
     * Picks the target by pinch direction; any state other than IN is treated as pinch out.
     */
    private void onHandlePinchEnd(int nAnimState, PINCH_STATE pinchState, float scaleDist, float scaleDiff) {
        if (null != mSceneControl && mScene instanceof ISceneLevel) {
            String targetScene = null;
            if (PINCH_STATE.IN == pinchState) {
                 targetScene = ((ISceneLevel) mScene).getNextScene();
            } else {
                 targetScene = ((ISceneLevel) mScene).getPreviousScene();
            }
            if (null != targetScene) {
                ViewGroup mainView = (ViewGroup)mScene.getMainView();
                // Captures the alpha last set on the leaving view during the gesture, paired with
                // the gesture's scaleDist rather than the view's own scale.
                mPinchEndOutAlpha = mainView.getAlpha();
                mPinchEndOutScaleDist = scaleDist;
                // The leaving scene's Bundle receives the out keys and the arriving scene's Bundle
                // the in keys. anim_pinching marks each one as switched by a pinch. The switch is
                // requested only after both Bundles are written.
                Bundle bundle = mScene.getData();
                bundle.putFloat("anim_out_alpha", mPinchEndOutAlpha);
                bundle.putFloat("anim_out_scalefactor", mPinchEndOutScaleDist);
                bundle.putBoolean("anim_pinching", true);
                mNextScene = mSceneControl.getScene(targetScene);
                if (null != mNextScene) {
                    mainView = (ViewGroup)mNextScene.getMainView();
                    mPinchEndInAlpha = mainView.getAlpha();
                    // The arriving scale is read from scaleX, which onUpdatePinchView kept equal
                    // to scaleY.
                    mPinchEndInScaleDist = mainView.getScaleX();
                    bundle = mNextScene.getData();
                    bundle.putFloat("anim_in_alpha", mPinchEndInAlpha);
                    bundle.putFloat("anim_in_scalefactor", mPinchEndInScaleDist);
                    bundle.putBoolean("anim_pinching", true);
                }
                onDoSceneChange(targetScene);                
            } else {
                // With no target, the gesture ends by restoring the current view to scale 1 and
                // alpha 1.
                ViewGroup mainView = (ViewGroup)mScene.getMainView();
                mainView.setScaleX(1.0f);
                mainView.setScaleY(1.0f);
                mainView.setAlpha(1.0f);
            }
            if (com.htc.opensense2.album.AlbumCommon.Constants.DEBUG) Log.d("pinchAnimationHelper","[HTCAlbum][pinchAnimationHelper][onPinchEnd]: " + pinchState + " : " + mPinchEndOutAlpha + " : " + scaleDist);
        }
    }
    
    /**
     * Undoes the work of onHandlePinchEnd: the captured values return to -1, all five keys are
     * removed from both scenes' Bundles, and the target scene is forgotten. A second call clears
     * only the current scene's keys, because mNextScene is then null.
     */
    public void onResetAnimValue() {
        mPinchEndOutAlpha = -1;
        mPinchEndOutScaleDist = -1;
        mPinchEndInAlpha = -1;
        mPinchEndInScaleDist = -1;
        Bundle bundle = mScene.getData();
        bundle.remove("anim_out_alpha");
        bundle.remove("anim_out_scalefactor");
        bundle.remove("anim_in_alpha");
        bundle.remove("anim_in_scalefactor");
        bundle.remove("anim_pinching");
        if (null != mNextScene) {
            bundle = mNextScene.getData();
            bundle.remove("anim_out_alpha");
            bundle.remove("anim_out_scalefactor");
            bundle.remove("anim_in_alpha");
            bundle.remove("anim_in_scalefactor");
            bundle.remove("anim_pinching");
            mNextScene = null;
        }
    }
    
    private void onUpdatePinchView(PINCH_STATE pinchState, ISunnyScene scene, float scaleDist, float alpha, boolean isNextScene) {
        // Applies one gesture frame to a scene's main view.
        ViewGroup mainView = (ViewGroup)scene.getMainView();
        // The pivot call runs with the direction and the next-scene flag before the scale is set,
        // so it affects how the scale below is applied.
        animationSetTierOne.onUpdateMainViewPivot(pinchState, mainView, isNextScene);
        mainView.setScaleX(scaleDist);
        mainView.setScaleY(scaleDist);
        // The view receives the unclamped alpha.
        mainView.setAlpha(alpha);
        int visible = View.VISIBLE;
        // The clamped copy only decides visibility: alpha at or below 0 hides the view with GONE,
        // and anything above 0 shows it, so 1.43 stays VISIBLE.
        if (alpha >= 1.0f) {
            alpha = 1.0f;
        } else if (alpha <= 0.0f) {
            alpha = 0.0f;
        }
        if (0.0f == alpha) {
            visible = View.GONE;
        }            
        // setVisibility is called only when the value changes, rather than on every pinch frame.
        if (visible != mainView.getVisibility()) {
            mainView.setVisibility(visible);
        }
    }
    
    @Override
    public void onDoSceneChange(String scene) {
        // Forwards the request only when the name is non-null, differs from the current scene's
        // identity, and the current scene implements the callback; otherwise the request is
        // dropped with no effect.
        if (null != scene && !scene.equals(mScene.sceneIdentity()) && mScene instanceof ScaleGestureManager.IFingerGestureCallback) {
            ((ScaleGestureManager.IFingerGestureCallback)mScene).onDoSceneChange(scene);
        }
    }

}
