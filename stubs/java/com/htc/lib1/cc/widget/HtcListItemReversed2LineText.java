// Stand-in for the common-controls reversed two-line text: the secondary line above the primary one.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcListItemReversed2LineText extends HtcListItem2LineText {
    public HtcListItemReversed2LineText(Context context) {
        this(context, null);
    }

    public HtcListItemReversed2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void addLines() {
        addView(mSecondary);
        addView(mPrimary);
    }
}
