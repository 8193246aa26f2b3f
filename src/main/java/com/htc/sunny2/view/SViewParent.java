/*
 * Declares what a parent of SViews must offer: the render thread, surface binding state, a global
 * background, context menu creation, overlapping round-corner blending and layout requests.
 */
package com.htc.sunny2.view;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.ContextMenu;

import com.htc.sunny2.RenderThread;

public interface SViewParent {
    public RenderThread getRenderThread();
    public boolean isBindedSurface();
    public void setGlobalBackgroundResource(int resId);
    public Drawable getGlobalBackgroundDrawable();
    public void createContextMenu(ContextMenu menu);
    public void enableOverlapRoundCorner(int cornerFlag, Rect blendArea);
    public void requestLayout();
}
