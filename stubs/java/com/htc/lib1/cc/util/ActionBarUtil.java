// Stand-in for the common-controls action bar helpers.
package com.htc.lib1.cc.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.view.ActionMode;
import android.view.View;

public class ActionBarUtil {
    /** The theme's action bar height in pixels; {@code statusBar} adds the status bar's height. */
    public static int getActionBarHeight(Context context, boolean statusBar) {
        TypedArray a = context.obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        int height = a.getDimensionPixelSize(0, 0);
        a.recycle();
        if (statusBar) {
            int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id != 0) height += context.getResources().getDimensionPixelSize(id);
        }
        return height;
    }

    /** Sets the background of the action mode's bar (the parent of its custom view, if it has one). */
    public static void setActionModeBackground(Context context, ActionMode mode, Drawable background) {
        View view = mode == null ? null : mode.getCustomView();
        if (view != null && view.getParent() instanceof View) ((View) view.getParent()).setBackground(background);
        else if (view != null) view.setBackground(background);
    }
}
