/*
 * Common view queries: first and last visible positions, child lookup by position, and a layout
 * scroll listener hook.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.view.View;
import android.widget.AbsListView;

public interface ICommonViewBase {
  int getFirstVisibleViewPosition();
  int getLastVisibleViewPosition();
  View getVisibleChildViewAt(int pos);
  void setOnLayoutScrollListener(AbsListView.OnScrollListener listener);
}
