/*
 * Adapter life-cycle hooks for a scene, typed to its adapter class: create from a Bundle, set,
 * bind, unbind, destroy, or cancel creation.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.os.Bundle;

public interface ISceneAdapterHook<ADAPTER extends ISceneAdapter> {
    String adapterIdentity();
    void onNewAdapter(Bundle data);
    void onDestroyAdapter();
    
    void setAdapter(ADAPTER adapter);
    void onBindAdapter();
    void onUnbindAdapter();
    
    void onCancelNewAdapter();
}
