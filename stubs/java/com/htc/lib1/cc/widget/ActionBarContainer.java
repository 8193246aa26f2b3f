// Stand-in for the common-controls action bar container: a row with an optional back-up arrow, start
// views, a stretching centre area and a progress indicator.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class ActionBarContainer extends LinearLayout {
    private final ImageView mBackUp;
    private final LinearLayout mStart;
    private final FrameLayout mCenter;
    private final ProgressBar mProgress;

    public ActionBarContainer(Context context) {
        this(context, null);
    }

    public ActionBarContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        mBackUp = new ImageView(context);
        mBackUp.setImageResource(android.R.drawable.ic_menu_revert);
        mBackUp.setVisibility(GONE);
        mStart = new LinearLayout(context);
        mCenter = new FrameLayout(context);
        mProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        mProgress.setVisibility(GONE);
        addView(mBackUp);
        addView(mStart);
        addView(mCenter, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
        addView(mProgress);
    }

    public void setBackUpEnabled(boolean enabled) {
        mBackUp.setVisibility(enabled ? VISIBLE : GONE);
    }

    public void setBackUpOnClickListener(View.OnClickListener listener) {
        mBackUp.setOnClickListener(listener);
    }

    public void addStartView(View view) {
        mStart.addView(view);
    }

    public void addCenterView(View view) {
        mCenter.addView(view);
    }

    @Override
    public void removeView(View view) {
        if (view.getParent() == mStart) mStart.removeView(view);
        else if (view.getParent() == mCenter) mCenter.removeView(view);
        else super.removeView(view);
    }

    public void setProgressVisibility(int visibility) {
        mProgress.setVisibility(visibility);
    }
}
