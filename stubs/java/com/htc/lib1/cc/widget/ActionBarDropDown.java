// Stand-in for the common-controls action bar drop-down: a primary and a secondary line with an arrow
// showing that a tap opens a list.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ActionBarDropDown extends LinearLayout {
    private final TextView mPrimary;
    private final TextView mSecondary;
    private final ImageView mArrow;

    public ActionBarDropDown(Context context) {
        this(context, null);
    }

    public ActionBarDropDown(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout lines = new LinearLayout(context);
        lines.setOrientation(VERTICAL);
        mPrimary = new TextView(context);
        mPrimary.setTextAppearance(context, android.R.style.TextAppearance_Medium);
        mPrimary.setSingleLine(true);
        mSecondary = new TextView(context);
        mSecondary.setTextAppearance(context, android.R.style.TextAppearance_Small);
        mSecondary.setSingleLine(true);
        lines.addView(mPrimary);
        lines.addView(mSecondary);
        mArrow = new ImageView(context);
        mArrow.setImageResource(android.R.drawable.arrow_down_float);
        mArrow.setVisibility(GONE);
        addView(lines, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mArrow);
    }

    public void setPrimaryText(CharSequence text) {
        mPrimary.setText(text);
    }

    public void setPrimaryText(int resId) {
        mPrimary.setText(resId);
    }

    public void setPrimaryVisibility(int visibility) {
        mPrimary.setVisibility(visibility);
    }

    public void setSecondaryText(CharSequence text) {
        mSecondary.setText(text);
    }

    public void setSecondaryText(int resId) {
        mSecondary.setText(resId);
    }

    public CharSequence getSecondaryText() {
        return mSecondary.getText();
    }

    public TextView getSecondaryView() {
        return mSecondary;
    }

    public void setSecondaryVisibility(int visibility) {
        mSecondary.setVisibility(visibility);
    }

    public int getSecondaryVisibility() {
        return mSecondary.getVisibility();
    }

    public void setArrowEnabled(boolean enabled) {
        mArrow.setVisibility(enabled ? VISIBLE : GONE);
    }
}
