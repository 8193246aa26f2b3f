// Stand-in for the common-controls list row: a horizontal LinearLayout holding the row's components.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;

public class HtcListItem extends LinearLayout {
    private final int mIndent;

    public HtcListItem(Context context) {
        this(context, null);
    }

    public HtcListItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mIndent = (int) (16 * context.getResources().getDisplayMetrics().density);
    }

    /** Pushes the last component to the row's end. */
    public void setLastComponentAlign(boolean alignEnd) {
        setGravity((alignEnd ? Gravity.END : Gravity.START) | Gravity.CENTER_VERTICAL);
    }

    /** Indents the row's content from the start edge. */
    public void setLeftIndent(boolean indent) {
        setPaddingRelative(indent ? mIndent : 0, getPaddingTop(), getPaddingEnd(), getPaddingBottom());
    }
}
