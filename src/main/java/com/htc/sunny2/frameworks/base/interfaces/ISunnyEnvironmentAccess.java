/*
 * Access to the SunnyContext and two ViewGroups: the host view and the control view.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.view.ViewGroup;

import com.htc.sunny2.SunnyContext;

public interface ISunnyEnvironmentAccess {
    SunnyContext sunnyContext();
    ViewGroup sunnyHost();
    ViewGroup controlView();
}
