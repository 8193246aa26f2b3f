// Stand-in for the common-controls footer button: a Button with its icon above its text.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

public class HtcFooterButton extends Button {
    private boolean mColorful;

    public HtcFooterButton(Context context) {
        this(context, null);
    }

    public HtcFooterButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        setBackground(null);
        setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT, 1f));
    }

    public void setImageDrawable(Drawable icon) {
        setCompoundDrawablesWithIntrinsicBounds(null, icon, null, null);
        enableColorFul(mColorful);
    }

    public void setImageResource(int resId) {
        setImageDrawable(resId == 0 ? null : getContext().getDrawable(resId));
    }

    /** A colourful icon keeps its own colours; otherwise it is tinted with the text colour. */
    public void enableColorFul(boolean colorful) {
        mColorful = colorful;
        Drawable icon = getCompoundDrawables()[1];
        if (icon != null) {
            icon.mutate().setTintList(colorful ? null : getTextColors());
        }
    }
}
