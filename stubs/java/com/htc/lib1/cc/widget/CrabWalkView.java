// Stand-in for the common-controls horizontal list: an AbsCrabWalkView with a gap between items
// and selection by adapter position.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.util.AttributeSet;

public class CrabWalkView extends AbsCrabWalkView {

    public CrabWalkView(Context context) {
        super(context);
    }

    public CrabWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Gap in pixels between two items. */
    public void setDividerWidth(int width) {
        mDividerWidth = width;
        requestLayout();
    }

    @Override
    public void setSelection(int position) {
        setSelectionFromLeft(position, 0);
    }

    /** Selects the position and lays it out x pixels from the left padding edge. */
    public void setSelectionFromLeft(int position, int x) {
        if (mAdapter == null) return;
        mSelectedPosition = position;
        mFirstPosition = position;
        mFirstLeft = getPaddingLeft() + x;
        mRebind = true;
        requestLayout();
    }
}
