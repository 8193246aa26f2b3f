// Stand-in for the common-controls check box: a CheckBox.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

public class HtcCheckBox extends CheckBox {
    public HtcCheckBox(Context context) {
        super(context);
    }

    public HtcCheckBox(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
