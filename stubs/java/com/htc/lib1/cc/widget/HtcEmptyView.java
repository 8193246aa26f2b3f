// Stand-in for the common-controls empty view: a frame showing a text where there is no content.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class HtcEmptyView extends FrameLayout {
    private final TextView mText;

    public HtcEmptyView(Context context) {
        this(context, null);
    }

    public HtcEmptyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mText = new TextView(context);
        mText.setGravity(Gravity.CENTER);
        addView(mText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setMode(0);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setText(int resId) {
        mText.setText(resId);
    }

    /** 0 centres the text in the view, any other mode puts it at the top. */
    public void setMode(int mode) {
        ((LayoutParams) mText.getLayoutParams()).gravity = mode == 0 ? Gravity.CENTER : Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        mText.requestLayout();
    }
}
