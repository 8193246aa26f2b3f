/*
 * Row binder whose thumbnail width can be set and which reports its visible thumbnail count.
 */
package com.htc.sunny2.widget2d.interfaces;

public interface ITimelineThumbnailsBinder extends IListViewLayoutBinder {
  void setThumbnailWidth(int width);
  int getVisibleThumbnailCount();
}
