/*
 * Tab fragment access plus navigation by name, taking the same arguments as
 * ISceneDisplayControl.gotoScene.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.app.Fragment;
import android.os.Bundle;

public interface ITabFragmentDisplayControl {
    Fragment tabFragmentReference();
    void gotoFragment(Bundle requestData, String newSceneName, boolean result);
}
