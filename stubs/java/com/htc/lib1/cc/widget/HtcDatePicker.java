// Stand-in for the common-controls date picker: a DatePicker.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.DatePicker;

public class HtcDatePicker extends DatePicker {
    public HtcDatePicker(Context context) {
        super(context);
    }

    public HtcDatePicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
