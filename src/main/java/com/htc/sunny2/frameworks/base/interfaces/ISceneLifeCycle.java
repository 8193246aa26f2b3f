/*
 * Scene life-cycle callbacks: entering with request data, leaving, and moving to the foreground or
 * background, where both moves carry a Bundle.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

public interface ISceneLifeCycle {
    /*
     * @see com.htc.sunny2.frameworks.base.interfaces.ISceneLifeCycleSecured
     */
    void onEnterScene(Bundle requestData);
    void onLeaveScene();
    
    void onSendToForeground(Bundle requestData);
    void onSendToBackground(Bundle requestData);
}
