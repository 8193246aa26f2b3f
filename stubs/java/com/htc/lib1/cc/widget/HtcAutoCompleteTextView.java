// Stand-in for the common-controls auto-complete text field: an AutoCompleteTextView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AutoCompleteTextView;

public class HtcAutoCompleteTextView extends AutoCompleteTextView {
    public HtcAutoCompleteTextView(Context context) {
        super(context);
    }

    public HtcAutoCompleteTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
