/*
 * Full scene contract, typed to its adapter. It joins forwarded Activity callbacks, the Activity
 * life cycle, broadcasts, fragment dialogs, messages, secured adapter hooks, data update notices
 * and the secured scene life cycle. It adds identity, an int id, a link to its
 * ISceneDisplayControl, scene data, configuration changes, render order, full-screen steps and 3D
 * focus. ISunnySceneFactory.sceneFactory builds these by name.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.content.res.Configuration;
import android.os.Bundle;

public interface ISunnyScene<ADAPTER extends ISceneAdapter> extends
IActivityEnvironmentPassSecured, IActivityLifeCycle, IBroadcastReceiver, 
IMFragmentEnvironmentPass, IMessengerHost, ISceneAdapterHookSecured<ADAPTER>, 
ISceneDataUpdateNotify, ISceneLifeCycleSecured {

    boolean enableContextMenu();

    String sceneIdentity();
    
    void setId(int rid);
    int getId();
    void setSceneControl(ISceneDisplayControl displayControl);
    void dispatchOnDataChange(Bundle sceneData);
    Bundle getData();
    
    void onTriggerErrorReport();
    void onConfigurationChanged(Configuration newConfig);
    
    boolean enableConfigurationChangedInBackground();
    
    int getEnvironmentRenderOrder();
    
    boolean enableFullScreen();
    void onPrepareEnterFullscreenMode();
    void onPrepareLeaveFullscreenMode();
    void onEnterFullscreenMode();
    
    boolean requestFocusFor3DScene();
    Object getMainView();
}
