/*
 * Transition animation hooks keyed by an int request id: build an animation Bundle, prepare, start
 * and end it. A separate hook plays a pair of from and to Bundles and reports through an
 * SAnimationController listener.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

import com.htc.sunny2.view.animation.SAnimationController;

public interface ISceneAnimation {
    /*
     * @see com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayAnimation
     */
    Bundle onCreateAnimation(int requestId);
    void onPlayAnimation(Bundle fromAni, Bundle toAni, SAnimationController.AnimationListener listener);

    void onStartAnimation(int requestId);
    void onAnimationEnd(int requestId);
    
    boolean onPrepareAnimation(int requestId);
}
