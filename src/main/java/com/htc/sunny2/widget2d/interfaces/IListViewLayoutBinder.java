/*
 * Binder for a list row holding several sub-views, with per-index bitmap update and release and a
 * media bind listener.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.view.View;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;

public interface IListViewLayoutBinder extends ILayoutBinder {
  public abstract View getSubView(int pos);
  public abstract void onBitmapReleasedAt(int index);
  public abstract void onBitmapUpdateAt(int index, GalleryBitmapDrawable bitmap,
      GalleryMedia imageObj, int rotateIndex);
  void setBindMediaDataListener(IGridItem2DDataBindListener listener);
}
