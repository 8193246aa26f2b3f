/*
 * Keeps a translucent thumb drawable in the list's overlay and moves it along a vertical track.
 * The owner forwards its scroll, size, adapter and touch callbacks. onScroll and updateLayout
 * place the thumb from the first visible item, and a drag reverses this by turning the finger's
 * height into an item to select. mDragging is the shared switch: startDrag sets it, it stops
 * onScroll from moving the thumb and lets ACTION_MOVE act, and it brackets the touch-scroll and
 * idle reports sent to the listener.
 */
package com.htc.opensense2.widget;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;

/**
 * A fast-scroll thumb for a list or grid: drawn in the list's overlay along the scrollbar side,
 * it follows the scroll position and, when dragged, jumps the list to the matching item.
 */
public class GalleryFastScroller {

    public interface IScrollStateReportListener {
        void reportScrollStateChange(int newState);
    }

    private final AbsListView mList;
    private final IScrollStateReportListener mListener;
    /**
     * The thumb has no image: it is a plain fill drawn within its bounds.
     */
    private final Drawable mThumb = new ColorDrawable(Color.argb(0xAA, 0x80, 0x80, 0x80));
    private final int mThumbWidth;
    private final int mThumbHeight;
    private boolean mEnabled = false;
    private boolean mDragging = false;
    private int mExtraTop = 0;
    private int mScrollbarPosition = View.SCROLLBAR_POSITION_DEFAULT;
    private int mItemCount = 0;
    private int mFirstVisible = 0;
    private int mVisibleCount = 0;

    public GalleryFastScroller(AbsListView list, IScrollStateReportListener listener) {
        mList = list;
        mListener = listener;
        float density = list.getResources().getDisplayMetrics().density;
        // At density 2 the thumb is 16 px wide and 96 px tall; the cast truncates fractional
        // pixels.
        mThumbWidth = (int) (8 * density);
        mThumbHeight = (int) (48 * density);
    }

    public void setEnabled(boolean enabled) {
        // The early return keeps the drawable from being added to the overlay twice.
        if (mEnabled == enabled) return;
        mEnabled = enabled;
        if (enabled) {
            mList.getOverlay().add(mThumb);
            updateLayout();
        } else {
            mList.getOverlay().remove(mThumb);
        }
    }

    public void setExtraTop(int extraTop) {
        mExtraTop = extraTop;
        updateLayout();
    }

    public void setScrollbarPosition(int position) {
        mScrollbarPosition = position;
        updateLayout();
    }

    public void onSectionsChanged() {
        // No adapter counts as 0 items, which hides the thumb.
        onItemCountChanged(mList.getAdapter() != null ? mList.getAdapter().getCount() : 0);
    }

    public void onItemCountChanged(int count) {
        mItemCount = count;
        updateLayout();
    }

    public void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        mFirstVisible = firstVisibleItem;
        mVisibleCount = visibleItemCount;
        mItemCount = totalItemCount;
        // While dragging the finger places the thumb; scrolling caused by setSelection would
        // otherwise move it back.
        if (!mDragging) updateLayout();
    }

    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        updateLayout();
    }

    /** Places the thumb for the current scroll position; hidden when everything fits. */
    public void updateLayout() {
        // Both conditions together make the divisor below at least 1.
        boolean show = mEnabled && mItemCount > mVisibleCount && mVisibleCount > 0;
        mThumb.setVisible(show, false);
        if (!show) {
            // Empty bounds plus invisibility make isPointInThumb reject every point.
            mThumb.setBounds(0, 0, 0, 0);
            return;
        }
        // Example: 100 items, 10 visible, first visible 45 gives 45/90 = 0.5, so with a 400 px
        // range the thumb sits 200 px below the track top; min keeps it on the track if the first
        // index passes 90.
        float fraction = (float) mFirstVisible / (mItemCount - mVisibleCount);
        setThumbTop(trackTop() + (int) (Math.min(1f, fraction) * trackRange()));
    }

    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Claims the gesture only for a down inside the thumb, so the moves that follow reach
        // onTouchEvent.
        return ev.getActionMasked() == MotionEvent.ACTION_DOWN && isPointInThumb(ev.getX(), ev.getY())
                && startDrag();
    }

    public boolean onInterceptHoverEvent(MotionEvent ev) {
        return mEnabled && isPointInThumb(ev.getX(), ev.getY());
    }

    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                return isPointInThumb(ev.getX(), ev.getY()) && startDrag();
            case MotionEvent.ACTION_MOVE:
                if (!mDragging) return false;
                // Centres the thumb on the finger, clamped between the track top and the track top
                // plus the range.
                int top = Math.max(trackTop(), Math.min(trackTop() + trackRange(),
                        (int) ev.getY() - mThumbHeight / 2));
                setThumbTop(top);
                // A zero range gives 0 instead of dividing by zero. Example: range 400 and thumb
                // 300 px down give 0.75, which selects item 75 of 100; at the bottom, 1.0 gives
                // 100, capped to 99.
                float fraction = trackRange() > 0 ? (float) (top - trackTop()) / trackRange() : 0f;
                mList.setSelection(Math.min(mItemCount - 1, (int) (fraction * mItemCount)));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (!mDragging) return false;
                mDragging = false;
                // Only a drag in progress is ended and reported idle; other up and cancel events
                // are left to the list.
                mListener.reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
                return true;
        }
        return false;
    }

    private boolean startDrag() {
        mDragging = true;
        mListener.reportScrollStateChange(AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        return true;
    }

    private boolean isPointInThumb(float x, float y) {
        Rect r = mThumb.getBounds();
        // Horizontal slop of two thumb widths on each side: a 16 px thumb takes touches across 80
        // px, with no vertical slop.
        return mEnabled && mThumb.isVisible() && y >= r.top && y <= r.bottom
                && x >= r.left - mThumbWidth * 2 && x <= r.right + mThumbWidth * 2;
    }

    private int trackTop() {
        return mList.getPaddingTop() + mExtraTop;
    }

    private int trackRange() {
        // max keeps the range at 0 when the list is shorter than its padding plus the thumb.
        return Math.max(0, mList.getHeight() - mList.getPaddingBottom() - trackTop() - mThumbHeight);
    }

    private void setThumbTop(int top) {
        // Left side when set explicitly, or when the default side is used in a right-to-left
        // layout.
        boolean left = mScrollbarPosition == View.SCROLLBAR_POSITION_LEFT
                || (mScrollbarPosition == View.SCROLLBAR_POSITION_DEFAULT
                    && mList.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL);
        int x = left ? 0 : mList.getWidth() - mThumbWidth;
        mThumb.setBounds(x, top, x + mThumbWidth, top + mThumbHeight);
        // Redraw so the overlay shows the new bounds.
        mList.invalidate();
    }
}
