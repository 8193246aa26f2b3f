/*
 * Exchanges window insets: it accepts an inset Rect, returns one, and takes the status bar height
 * as an int.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.graphics.Rect;

public interface IFitSystemWindowParams {
    void keepFitSystemWindows(Rect in);
    Rect getWindowInsets();
    void setStatusBarHeight(int height);
}
