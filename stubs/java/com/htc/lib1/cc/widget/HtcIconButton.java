// Stand-in for the common-controls icon button: an image button showing one icon.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class HtcIconButton extends HtcImageButton {
    public HtcIconButton(Context context) {
        super(context);
    }

    public HtcIconButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
