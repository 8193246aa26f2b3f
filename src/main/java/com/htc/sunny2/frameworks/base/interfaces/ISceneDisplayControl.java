/*
 * Central controller contract for scenes. It combines Activity and fragment access and forwarding,
 * per-scene adapters, transition notices, Sunny environment views and tab fragments. On top of
 * these it adds navigation by scene name, lookup, counting, removal, error reporting, and busy and
 * in-progress queries. ISunnyScene.setSceneControl receives an object of this type, and
 * ISunnySceneFactory.getSceneDisplayControl returns one.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

public interface ISceneDisplayControl extends
        IActivityEnvironmentAccess,
        IActivityEnvironmentPass,
        IMFragmentEnvironmentAccess,
        IMFragmentEnvironmentPass,
        ISceneAdapterAccess,
        ISceneDisplayAnimation,
        ISunnyEnvironmentAccess,
        ITabFragmentDisplayControl {
    boolean isDisplayControlBusy();
    
    void setOnMoveEventListener(SunnyContainerView.OnMoveEventListener listener);

    boolean is3DEnvironmentEnabled();
    
    ISunnyScene getScene(String newSceneName);
    
    void gotoScene(Bundle requestData, String newSceneName, boolean result);
    void gotoPreviousScene();
    
    int getSceneCount();
    
    ISunnyScene getForegroundScene();
    
    void onNotifyErrorResult(String profile, Object object);

    boolean removeAllScene();
    void removeShareAdapterRef();

    boolean isSceneExist(String profile);
    
    boolean isSceneChangeInProgress();
}
