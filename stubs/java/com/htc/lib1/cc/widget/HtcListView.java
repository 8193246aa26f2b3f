// Stand-in for the common-controls list view: a ListView whose dividers an IDividerController picks.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

public class HtcListView extends ListView {
    private IDividerController mDividerController;
    private Drawable mRowDivider;
    private int mDisabledAnimations;

    public HtcListView(Context context) {
        super(context);
    }

    public HtcListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** From now on a divider is drawn under a row only where the controller asks for one. */
    public void setDividerController(IDividerController controller) {
        if (controller != null && mDividerController == null) {
            mRowDivider = getDivider();
            setDivider(null);
        } else if (controller == null && mDividerController != null) {
            setDivider(mRowDivider);
        }
        mDividerController = controller;
        invalidate();
    }

    /** Switches an item animation type on or off; switched-off types drop the layout animation. */
    public void enableAnimation(int type, boolean enable) {
        if (enable) {
            mDisabledAnimations &= ~(1 << type);
        } else {
            mDisabledAnimations |= 1 << type;
            setLayoutAnimation(null);
            setLayoutTransition(null);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mDividerController == null || mRowDivider == null) return;
        int first = getFirstVisiblePosition();
        int h = mRowDivider.getIntrinsicHeight() > 0 ? mRowDivider.getIntrinsicHeight() : 1;
        for (int i = 0; i < getChildCount(); i++) {
            if (mDividerController.getDividerType(first + i) == 0) continue;
            View child = getChildAt(i);
            mRowDivider.setBounds(getPaddingLeft(), child.getBottom() - h, getWidth() - getPaddingRight(), child.getBottom());
            mRowDivider.draw(canvas);
        }
    }
}
