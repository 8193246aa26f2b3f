// Stand-in for the common-controls one-line centred text of a list row (with an optional second line).
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

public class HtcListItem1LineCenteredText extends HtcListItem2LineText {
    public HtcListItem1LineCenteredText(Context context) {
        this(context, null);
    }

    public HtcListItem1LineCenteredText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER_VERTICAL);
        mSecondary.setVisibility(GONE);
    }

    public void setText(CharSequence text) {
        setPrimaryText(text);
    }

    public void setText(int resId) {
        setPrimaryText(resId);
    }

    public void setHighlightColor(int color) {
        mPrimary.setHighlightColor(color);
    }

    public void setGravityCenterHorizontal(boolean center) {
        setGravity((center ? Gravity.CENTER_HORIZONTAL : Gravity.START) | Gravity.CENTER_VERTICAL);
        mPrimary.setGravity(center ? Gravity.CENTER_HORIZONTAL : Gravity.START);
        mSecondary.setGravity(center ? Gravity.CENTER_HORIZONTAL : Gravity.START);
    }
}
