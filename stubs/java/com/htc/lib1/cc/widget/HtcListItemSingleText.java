// Stand-in for the common-controls single text of a list row: a TextView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class HtcListItemSingleText extends TextView {
    public HtcListItemSingleText(Context context) {
        super(context);
    }

    public HtcListItemSingleText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
