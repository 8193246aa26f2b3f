/*
 * Data change notices for a scene: a change or invalidation of the whole set, a change at one
 * index, completion, and an updating flag.
 */
package com.htc.sunny2.frameworks.base.interfaces;

public interface ISceneDataUpdateNotify {
    void notifyDataSetChanged();
    void notifyDataSetInvalidated();
    void notifyDataChangedAt(int index);
    void onNotifyUpdateComplete();
    void onNotifyUpdating(boolean updating);
}
