package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Parcelable;

/**
 * Parcelable callback taking an animation id, so it can be carried inside a Bundle or Intent.
 */
public interface ISceneAnimationEndIRTListener extends Parcelable {
    void onSceneAnimationEndIRT(int animateId);
}
