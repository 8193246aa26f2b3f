// Stand-in for the common-controls action bar item: an image button showing an icon.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class ActionBarItemView extends ImageButton {
    public ActionBarItemView(Context context) {
        this(context, null);
    }

    public ActionBarItemView(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.actionButtonStyle);
    }

    public void setIcon(int resId) {
        setImageResource(resId);
    }

    public void setIcon(Drawable icon) {
        setImageDrawable(icon);
    }

    /** 0 shows the item as an icon button; any other mode also lets it take the bar's full height. */
    public void setSupportMode(int mode) {
        setScaleType(mode == 0 ? ScaleType.CENTER_INSIDE : ScaleType.CENTER);
        setMinimumHeight(0);
    }
}
