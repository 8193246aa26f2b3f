/*
 * Lets a caller ask, for each of the four animation steps (prepare, create, play, end), whether it
 * has run.
 */
package com.htc.sunny2.frameworks.base.interfaces;

/** Scene animation whose steps report whether they have run. */
public interface ISceneAnimationSecured extends ISceneAnimation {
    boolean isSecureAnimationPrepare();
    boolean isSecureAnimationCreate();
    boolean isSecureAnimationPlay();
    boolean isSecureAnimationEnd();
}
