// Stand-in for the common-controls action bar search box: a text field with a clear icon and a
// progress indicator.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ActionBarSearch extends LinearLayout {
    private final HtcAutoCompleteTextView mText;
    private final ImageView mClear;
    private final ProgressBar mProgress;

    public ActionBarSearch(Context context) {
        this(context, null);
    }

    public ActionBarSearch(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mText = new HtcAutoCompleteTextView(context);
        mText.setSingleLine(true);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(GONE);
        mClear = new ImageView(context);
        mClear.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        mClear.setVisibility(GONE);
        addView(mText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(mProgress);
        addView(mClear);
    }

    public HtcAutoCompleteTextView getAutoCompleteTextView() {
        return mText;
    }

    public void setClearIconOnClickListener(View.OnClickListener listener) {
        mClear.setOnClickListener(listener);
    }

    public void setClearIconVisibility(int visibility) {
        mClear.setVisibility(visibility);
    }

    public void setProgressVisibility(int visibility) {
        mProgress.setVisibility(visibility);
    }
}
