// Stand-in for the common-controls grid view: a GridView that can fade out deleted cells.
package com.htc.lib1.cc.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import java.util.ArrayList;

public class HtcGridView extends GridView {
    public interface DeleteAnimationListener {
        void onAnimationStart();
        void onAnimationUpdate();
        void onAnimationEnd();
    }

    private DeleteAnimationListener mDeleteListener;
    private int mDisabledAnimations;
    private int mMode;

    public HtcGridView(Context context) {
        super(context);
    }

    public HtcGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtcGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void enableAnimation(int type, boolean enable) {
        if (enable) {
            mDisabledAnimations &= ~(1 << type);
        } else {
            mDisabledAnimations |= 1 << type;
            setLayoutAnimation(null);
            setLayoutTransition(null);
        }
    }

    /** Display mode of the grid (GridViewBase picks 2); kept for the view, nothing here depends on it. */
    public void setMode(int mode) {
        mMode = mode;
    }

    public void setDeleteAnimationListener(DeleteAnimationListener listener) {
        mDeleteListener = listener;
    }

    /** Fades out the cells at these adapter positions, reporting start, each step and end to the listener. */
    public void setDelPositionsList(ArrayList<Integer> positions) {
        final ArrayList<View> cells = new ArrayList<View>();
        int first = getFirstVisiblePosition();
        if (positions != null) {
            for (Integer p : positions) {
                View v = p == null ? null : getChildAt(p - first);
                if (v != null) cells.add(v);
            }
        }
        final DeleteAnimationListener listener = mDeleteListener;
        ValueAnimator anim = ValueAnimator.ofFloat(1f, 0f);
        anim.setDuration(cells.isEmpty() ? 0 : 250);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator a) {
                float alpha = (Float) a.getAnimatedValue();
                for (View v : cells) v.setAlpha(alpha);
                if (listener != null) listener.onAnimationUpdate();
            }
        });
        anim.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator a) {
                if (listener != null) listener.onAnimationStart();
            }
            public void onAnimationEnd(Animator a) {
                for (View v : cells) v.setAlpha(1f);
                if (listener != null) listener.onAnimationEnd();
            }
        });
        anim.start();
    }
}
