/*
 * Lets a caller ask whether a scene has reached each life-cycle state, from entering through
 * adapter binding to leaving, or a state given by number.
 */
package com.htc.sunny2.frameworks.base.interfaces;

/** Scene life cycle whose states report whether they have been reached. */
public interface ISceneLifeCycleSecured extends ISceneLifeCycle {
    boolean isSecureEnterScene();
    boolean isSecureSendToForeground();
    boolean isSecureBindAdapter();
    boolean isSecureUnbindAdapter();
    boolean isSecureSendToBackground();
    boolean isSecureLeaveScene();
    boolean isSecureTo(int nState);
}
