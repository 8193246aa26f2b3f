// Stand-in for the common-controls sliding menu: a frame that holds a drawer (menu) view behind the
// activity's content, slides the content aside to open it, and tells its listeners.
package com.htc.lib1.cc.widget;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public interface OnOpenedListener {
        void onOpened();
    }

    public interface OnClosedListener {
        void onClosed();
    }

    private View mMenu;
    private View mContent;
    private int mBehindWidth;
    private int mMode;
    private int mTouchModeAbove;
    private boolean mShowing;
    private float mDownX;
    private boolean mTracking;
    private OnOpenedListener mOpened;
    private OnClosedListener mClosed;

    public SlidingMenu(Context context) {
        this(context, null);
    }

    public SlidingMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
        mBehindWidth = context.getResources().getDisplayMetrics().widthPixels * 4 / 5;
    }

    public void setMenu(View menu) {
        if (mMenu != null) removeView(mMenu);
        mMenu = menu;
        menu.setVisibility(mShowing ? VISIBLE : INVISIBLE);
        addView(menu, 0, new LayoutParams(mBehindWidth, ViewGroup.LayoutParams.MATCH_PARENT, menuGravity()));
    }

    /** 0 puts the menu at the left edge, 1 at the right edge. */
    public void setMode(int mode) {
        mMode = mode;
        if (mMenu != null) ((LayoutParams) mMenu.getLayoutParams()).gravity = menuGravity();
        requestLayout();
    }

    /** 0 opens by a drag from the edge margin, 1 by a drag anywhere, 2 not by dragging. */
    public void setTouchModeAbove(int mode) {
        mTouchModeAbove = mode;
    }

    public void setBehindWidth(int width) {
        mBehindWidth = width;
        if (mMenu != null) {
            mMenu.getLayoutParams().width = width;
            mMenu.requestLayout();
        }
        if (mShowing && mContent != null) mContent.setTranslationX(offset());
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        mOpened = listener;
    }

    public void setOnClosedListener(OnClosedListener listener) {
        mClosed = listener;
    }

    /** Moves the activity's window content (style 0) or its content view (style 1) into this menu. */
    public void attachToActivity(Activity activity, int slideStyle) {
        ViewGroup host = slideStyle == 0 ? (ViewGroup) activity.getWindow().getDecorView()
                : activity.findViewById(android.R.id.content);
        View content = host.getChildAt(0);
        if (content == null || content == this) return;
        host.removeView(content);
        host.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        if (mContent != null) removeView(mContent);
        mContent = content;
        addView(content, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    public boolean isMenuShowing() {
        return mShowing;
    }

    public void toggle() {
        if (mShowing) showContent();
        else showMenu();
    }

    public void showMenu() {
        if (mShowing || mMenu == null) return;
        mShowing = true;
        mMenu.setVisibility(VISIBLE);
        if (mContent != null) mContent.setTranslationX(offset());
        if (mOpened != null) mOpened.onOpened();
    }

    public void showContent() {
        if (!mShowing) return;
        mShowing = false;
        if (mContent != null) mContent.setTranslationX(0);
        if (mMenu != null) mMenu.setVisibility(INVISIBLE);
        if (mClosed != null) mClosed.onClosed();
    }

    private int offset() {
        return mMode == 1 ? -mBehindWidth : mBehindWidth;
    }

    private int menuGravity() {
        return mMode == 1 ? Gravity.END : Gravity.START;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = x;
                float margin = 20 * getResources().getDisplayMetrics().density;
                boolean atEdge = mMode == 1 ? x > getWidth() - margin : x < margin;
                mTracking = mShowing ? isOverContent(x)
                        : mTouchModeAbove == 1 || (mTouchModeAbove == 0 && atEdge);
                return false;
            case MotionEvent.ACTION_MOVE:
                float dx = (x - mDownX) * (mMode == 1 ? -1 : 1);
                return mTracking && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            case MotionEvent.ACTION_UP:
                return mTracking && mShowing && isOverContent(x);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!mTracking) return false;
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_MOVE || action == MotionEvent.ACTION_UP) {
            float dx = (ev.getX() - mDownX) * (mMode == 1 ? -1 : 1);
            if (!mShowing && dx > 0) showMenu();
            else if (mShowing && (dx < 0 || action == MotionEvent.ACTION_UP)) showContent();
            if (action == MotionEvent.ACTION_UP) mTracking = false;
        }
        return true;
    }

    private boolean isOverContent(float x) {
        return mMode == 1 ? x < getWidth() - mBehindWidth : x > mBehindWidth;
    }
}
