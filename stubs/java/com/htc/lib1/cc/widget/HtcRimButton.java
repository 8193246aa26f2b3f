// Stand-in for the common-controls rim button: a Button drawing its text inside a rounded rim.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

public class HtcRimButton extends Button {
    private final GradientDrawable mRim = new GradientDrawable();
    private boolean mDark;

    public HtcRimButton(Context context) {
        this(context, null);
    }

    public HtcRimButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        float d = context.getResources().getDisplayMetrics().density;
        mRim.setCornerRadius(4 * d);
        setBackground(mRim);
        setColorOn(false);
    }

    /** @param mode the rim's look; 1 draws a light rim for dark backgrounds. */
    public HtcRimButton(Context context, int mode, boolean colorOn) {
        this(context, null);
        mDark = mode == 1;
        setColorOn(colorOn);
    }

    /** With colour on, rim and text take the theme's accent colour. */
    public void setColorOn(boolean on) {
        int color = mDark ? Color.WHITE : Color.DKGRAY;
        TypedValue tv = new TypedValue();
        if (on && getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, tv, true)) {
            color = tv.data;
        }
        mRim.setStroke(Math.max(1, (int) getResources().getDisplayMetrics().density), color);
        setTextColor(color);
        invalidate();
    }
}
