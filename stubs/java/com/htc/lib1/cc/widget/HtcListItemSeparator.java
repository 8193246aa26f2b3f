// Stand-in for the common-controls list separator: a header row with indexed text slots.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItemSeparator extends LinearLayout {
    public HtcListItemSeparator(Context context) {
        this(context, null);
    }

    public HtcListItemSeparator(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    /** Sets the text of slot {@code index}, creating the slots up to it. */
    public void setText(int index, String text) {
        while (getChildCount() <= index) {
            TextView tv = new TextView(getContext());
            tv.setTypeface(Typeface.DEFAULT_BOLD);
            tv.setLayoutParams(new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
            addView(tv);
        }
        ((TextView) getChildAt(index)).setText(text);
    }
}
