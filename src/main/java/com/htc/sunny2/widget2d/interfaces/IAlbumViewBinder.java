/*
 * List row binder that also accepts a sub-position and a single-item flag.
 */
package com.htc.sunny2.widget2d.interfaces;

public interface IAlbumViewBinder extends IListViewLayoutBinder {
  void setSubPosition(int subPosition, int rowPosition);
  void setSingleItem(boolean isSingle);
}
