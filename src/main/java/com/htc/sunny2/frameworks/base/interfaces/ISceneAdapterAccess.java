package com.htc.sunny2.frameworks.base.interfaces;

/**
 * Gets or replaces the adapter tied to a given scene.
 */
public interface ISceneAdapterAccess {
    ISceneAdapter sceneAdapter(ISunnyScene scene);
    void setNewAdapter(ISunnyScene scene, ISceneAdapter adapter);
}
