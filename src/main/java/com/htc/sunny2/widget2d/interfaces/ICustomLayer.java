/*
 * Exposes a ViewGroup that serves as a custom layer.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.view.ViewGroup;

public interface ICustomLayer {
  ViewGroup getCustomLayer();
}
