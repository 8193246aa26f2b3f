/*
 * Foreground and background notices for a tab, each carrying request data, like ISceneLifeCycle's
 * send pair.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

public interface ITabSceneControl {
    void onTabSendToForeground(Bundle requestData);
    void onTabSendToBackground(Bundle requestData);
}
