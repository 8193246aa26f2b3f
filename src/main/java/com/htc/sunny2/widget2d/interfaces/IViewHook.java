/*
 * Lets a view be detached and given a SceneAdapter.
 */
package com.htc.sunny2.widget2d.interfaces;

import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

public interface IViewHook {
  public void detach();
  public void setAdapter(SceneAdapter adapter);
}
