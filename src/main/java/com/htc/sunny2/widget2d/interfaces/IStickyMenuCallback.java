/*
 * Callback for a list's sticky menu: reports menu height and visibility, takes feature toggles,
 * focus, scroll and touch events, and through its parent type, pinch state.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.htc.album.modules.util.pinchGestureDetector;

public interface IStickyMenuCallback extends pinchGestureDetector.pinchStateListener {
  int getMenuHeight();
  int getVisibility();
  void setFocusMenu(int position);
  void setStickyUiFeature(int featureMask, boolean visisble, Animation.AnimationListener listener);
  void onStickyScrollStateChanged(AbsListView view,int scrollState);
  void onStickyScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount);
  void onStickyTouchEvent(MotionEvent event);
}
