// Stand-in for the common-controls footer bar: a LinearLayout of footer buttons, laid out in a row,
// or in a column on the side when its display mode asks for it.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class HtcFooter extends LinearLayout {
    private int mDisplayMode;

    public HtcFooter(Context context) {
        this(context, null);
    }

    public HtcFooter(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        SetDisplayMode(0);
    }

    /** 0 follows the orientation (a side column in landscape), 1 is always a column, 2 always a row. */
    public void SetDisplayMode(int mode) {
        mDisplayMode = mode;
        boolean land = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        setOrientation(mode == 1 || (mode == 0 && land) ? VERTICAL : HORIZONTAL);
    }

    public int getDisplayMode() {
        return mDisplayMode;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        SetDisplayMode(mDisplayMode);
    }

    /** 0 leaves the background transparent; other styles give a dark bar, more opaque as the style grows. */
    public void setBackgroundStyleMode(int style) {
        setBackground(style == 0 ? null : new ColorDrawable(Color.argb(Math.min(255, 0x80 + 0x10 * style), 0, 0, 0)));
    }

    public void setDividerEnabled(boolean enabled) {
        setShowDividers(enabled ? SHOW_DIVIDER_MIDDLE : SHOW_DIVIDER_NONE);
    }

    /** In thumb mode the buttons gather at the bar's end, within reach of the thumb. */
    public void enableThumbMode(boolean enable) {
        setGravity(enable ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
    }

    /** The footer's default thickness in pixels, for 0 portrait or 1 landscape: the theme's bar size. */
    public int getFooterDefaultProperty(int orientation) {
        TypedArray a = getContext().obtainStyledAttributes(new int[] {android.R.attr.actionBarSize});
        int size = a.getDimensionPixelSize(0, (int) (48 * getResources().getDisplayMetrics().density));
        a.recycle();
        return orientation == 1 ? size * 5 / 6 : size;
    }
}
