// Stand-in for the common-controls two-line text of a list row: a primary and a secondary TextView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

public class HtcListItem2LineText extends LinearLayout {
    protected final TextView mPrimary;
    protected final TextView mSecondary;

    public HtcListItem2LineText(Context context) {
        this(context, null);
    }

    public HtcListItem2LineText(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        mPrimary = new TextView(context);
        mSecondary = new TextView(context);
        mPrimary.setSingleLine(true);
        mPrimary.setEllipsize(TextUtils.TruncateAt.END);
        mSecondary.setSingleLine(true);
        mSecondary.setEllipsize(TextUtils.TruncateAt.END);
        addLines();
    }

    protected void addLines() {
        addView(mPrimary);
        addView(mSecondary);
    }

    public void setPrimaryText(CharSequence text) {
        mPrimary.setText(text);
    }

    public void setPrimaryText(int resId) {
        mPrimary.setText(resId);
    }

    public void setSecondaryText(CharSequence text) {
        mSecondary.setText(text);
    }

    public void setSecondaryText(int resId) {
        mSecondary.setText(resId);
    }

    public void setPrimaryTextVisibility(int visibility) {
        mPrimary.setVisibility(visibility);
    }

    public void setSecondaryTextVisibility(int visibility) {
        mSecondary.setVisibility(visibility);
    }

    public void setSecondaryTextSingleLine(boolean single) {
        mSecondary.setSingleLine(single);
        mSecondary.setEllipsize(single ? TextUtils.TruncateAt.END : null);
    }

    /** Applies a text appearance style to the primary line. */
    public void setPrimaryTextStyle(int style) {
        mPrimary.setTextAppearance(getContext(), style);
    }

    /** Shows the drawable at the end of the primary line; 0 removes it. */
    public void setIndicatorResource(int resId) {
        mPrimary.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, resId, 0);
    }

    public TextView getPrimaryTextView() {
        return mPrimary;
    }

    public TextView getSecondaryTextView() {
        return mSecondary;
    }
}
