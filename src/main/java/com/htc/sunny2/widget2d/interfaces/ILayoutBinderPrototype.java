/*
 * Creates layout binders for an index and identity, and supplies the media at an index.
 */
package com.htc.sunny2.widget2d.interfaces;

import com.htc.opensense2.album.util.GalleryMedia;

public interface ILayoutBinderPrototype {
  public ILayoutBinder onCreateViewItem(int viewIndex, int viewIdentity);
  public GalleryMedia getMediaAt(int index);
}
