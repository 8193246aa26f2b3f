/*
 * Creates scenes by name and reports 3D and error-scene support. It also hands out the
 * ISceneDisplayControl and offers scene creation with or without an Intent.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.content.Intent;

public interface ISunnySceneFactory {
    ISunnyScene sceneFactory(String sceneName);
    boolean enable3DScene();
    
    boolean enableErrorScene();
    boolean isInErrorScene();
    void onUpdateErrorScene();
    
    ISceneDisplayControl getSceneDisplayControl();

    boolean onCreateScene();
    boolean onCreateScene(Intent intent);
}
