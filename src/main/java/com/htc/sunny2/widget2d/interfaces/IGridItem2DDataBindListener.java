/*
 * Notified when a layout binder binds media at a given index.
 */
package com.htc.sunny2.widget2d.interfaces;

import com.htc.opensense2.album.util.GalleryMedia;

public interface IGridItem2DDataBindListener <L extends ILayoutBinder>{
  void onItemBindMediaData(int index,L binder,GalleryMedia imageObj);
}
