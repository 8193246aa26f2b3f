// Stand-in for the common-controls image button: an ImageButton whose icon can be tinted "on".
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class HtcImageButton extends ImageButton {
    public HtcImageButton(Context context) {
        super(context);
    }

    public HtcImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIconResource(int resId) {
        setImageResource(resId);
    }

    public void setIconDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    /** With colour on, the icon is tinted with the theme's accent colour. */
    public void setColorOn(boolean on) {
        if (!on) {
            setImageTintList(null);
            return;
        }
        TypedValue tv = new TypedValue();
        if (getContext().getTheme().resolveAttribute(android.R.attr.colorAccent, tv, true)) {
            setImageTintList(ColorStateList.valueOf(tv.data));
        }
    }

    /** Fixes the button's width in pixels. */
    public void setWidth(int width) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) lp = new ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.width = width;
        setLayoutParams(lp);
    }

    /** Fixes the button's height in pixels. */
    public void setHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height);
        lp.height = height;
        setLayoutParams(lp);
    }
}
