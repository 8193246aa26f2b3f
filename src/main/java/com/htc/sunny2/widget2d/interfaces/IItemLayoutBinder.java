/*
 * Single-item layout binder that adds selection, focus, indicator mode, position and bitmap update
 * hooks, plus a Bundle for extra per-item info.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.os.Bundle;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;

public  interface IItemLayoutBinder extends ILayoutBinder {  
  void setItemSelected(boolean selected);
  void setMode(IndicatorImage.INDICATOR_MODE mode);
  void setPosition(int position);
  void onBitmapUpdate(GalleryMedia imageObj,GalleryBitmapDrawable bitmap);  
  void setFocused(boolean focused);
  /**
   * allow to pass extra info other than basic functions
   */
  void setViewItemExtraInfo(Bundle bundle);
}
