/*
 * Base view binder contract: an identity value, its main view, and calls to bind media with a
 * bitmap, release the bitmap, reset, or leave its parent.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.content.Context;
import android.view.View;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;

public interface ILayoutBinder {

  public int viewIdentity();
  
  public void onBitmapReleased();
  public void removeFromParent();
  public View getMainView();
  void reset();
  public abstract void bindMedia(Context context ,int index, GalleryMedia imageObj, GalleryBitmapDrawable bitmap);
}
