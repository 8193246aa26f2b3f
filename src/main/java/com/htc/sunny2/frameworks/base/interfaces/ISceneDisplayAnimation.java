/*
 * Notices about animating from one scene to another: a begin notice naming both scenes, plus ready
 * and end notices that take no arguments.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface ISceneDisplayAnimation {
    /*
     * @see com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation
     */
    void onNotifyAnimationBegin(ISunnyScene fromScene, ISunnyScene toScene);
    void onNotifyAnimationEnd();
    void onNotifyAnimationReady();
}
