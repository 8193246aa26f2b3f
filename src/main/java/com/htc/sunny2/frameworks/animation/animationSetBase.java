/*
 * Provides a scene animation whose hooks all do nothing. onPrepareAnimation returns false, so
 * SunnySceneChangeAnimationHandler never counts it or calls its create, play or start hooks.
 * onCreateAnimation hands back the per-instance Bundle made in the constructor, and
 * getAnimationDuration reports zero.
 */
package com.htc.sunny2.frameworks.animation;

import android.os.Bundle;

import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.view.animation.SAnimationController;

public class animationSetBase<VIEW> implements ISceneAnimation {

    protected VIEW                  mMainView = null;
    protected Bundle                mBundle = null;
    protected int                   mAnimationState = 0;

    public animationSetBase(VIEW view ){
        mMainView = view;
        mBundle = new Bundle(); 
    }

    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        return false;
    }

    @Override
    public Bundle onCreateAnimation(int nAnimState) {
        return mBundle;
    }

    @Override
    public void onPlayAnimation(Bundle animInBundle, Bundle animOutBundle, SAnimationController.AnimationListener animListener) {
    }

    @Override
    public void onStartAnimation(int nAnimState) {
    }

    @Override
    public void onAnimationEnd(int nAnimState) {
    }
    
    public int getAnimationDuration() {
        return 0;
    }
}
