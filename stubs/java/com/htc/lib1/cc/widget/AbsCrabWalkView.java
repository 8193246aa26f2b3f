// Stand-in for the common-controls horizontal list base: lays the adapter's views out side by
// side, scrolls and flings them by touch, recycles views that leave the screen and reports item
// clicks and scrolling.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.OverScroller;

import java.util.ArrayList;

public abstract class AbsCrabWalkView extends HtcAdapterView2<ListAdapter> {

    public interface OnScrollListener {
        void onScrollStateChanged(AbsCrabWalkView view, int scrollState);

        void onScroll(AbsCrabWalkView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    public interface RecyclerListener {
        void onMovedToScrapHeap(View view);
    }

    public static class LayoutParams extends ViewGroup.LayoutParams {
        int viewType;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    private static final int STATE_IDLE = 0, STATE_TOUCH_SCROLL = 1, STATE_FLING = 2;

    protected ListAdapter mAdapter;
    protected int mDividerWidth;
    /** Left edge (in view coordinates) the first child takes at the next full layout. */
    protected int mFirstLeft;
    protected int mSelectedPosition = INVALID_POSITION;
    protected boolean mRebind = true;
    private Drawable mSelector;
    private OnScrollListener mOnScrollListener;
    private RecyclerListener mRecyclerListener;
    private final SparseArray<ArrayList<View>> mScrap = new SparseArray<ArrayList<View>>();
    private final OverScroller mScroller;
    private VelocityTracker mVelocityTracker;
    private final int mTouchSlop, mMinFling, mMaxFling;
    private int mScrollState = STATE_IDLE;
    private float mDownX, mLastX;
    private int mLastFlingX;
    private boolean mDragging;
    private int mMotionPosition = INVALID_POSITION;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            mRebind = true;
            requestLayout();
            invalidate();
        }

        @Override
        public void onInvalidated() {
            onChanged();
        }
    };

    public AbsCrabWalkView(Context context) {
        this(context, null);
    }

    public AbsCrabWalkView(Context context, AttributeSet attrs) {
        super(context, attrs);
        ViewConfiguration vc = ViewConfiguration.get(context);
        mTouchSlop = vc.getScaledTouchSlop();
        mMinFling = vc.getScaledMinimumFlingVelocity();
        mMaxFling = vc.getScaledMaximumFlingVelocity();
        mScroller = new OverScroller(context);
        setWillNotDraw(false);
        setClickable(true);
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (adapter != null) adapter.registerDataSetObserver(mObserver);
        mScrap.clear();
        mFirstPosition = 0;
        mFirstLeft = getPaddingLeft();
        mSelectedPosition = INVALID_POSITION;
        mRebind = true;
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return getChildAt(mSelectedPosition - mFirstPosition);
    }

    public void setSelector(int resID) {
        setSelector(getContext().getDrawable(resID));
    }

    /** The drawable is drawn behind the item being pressed. */
    public void setSelector(Drawable selector) {
        mSelector = selector;
        invalidate();
    }

    public void setOnScrollListener(OnScrollListener listener) {
        mOnScrollListener = listener;
        reportScroll();
    }

    public void setRecyclerListener(RecyclerListener listener) {
        mRecyclerListener = listener;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    // ---- views ----

    private View obtainView(int position) {
        int type = mAdapter.getItemViewType(position);
        ArrayList<View> scrap = type >= 0 ? mScrap.get(type) : null;
        View convert = scrap != null && !scrap.isEmpty() ? scrap.remove(scrap.size() - 1) : null;
        View child = mAdapter.getView(position, convert, this);
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        LayoutParams p = lp == null ? (LayoutParams) generateDefaultLayoutParams()
                : lp instanceof LayoutParams ? (LayoutParams) lp : new LayoutParams(lp);
        p.viewType = type;
        child.setLayoutParams(p);
        return child;
    }

    private void addScrap(View v) {
        int type = ((LayoutParams) v.getLayoutParams()).viewType;
        if (type >= 0) {
            ArrayList<View> list = mScrap.get(type);
            if (list == null) mScrap.put(type, list = new ArrayList<View>());
            list.add(v);
        }
        if (mRecyclerListener != null) mRecyclerListener.onMovedToScrapHeap(v);
    }

    private void recycleChildAt(int index) {
        View v = getChildAt(index);
        removeViewsInLayout(index, 1);
        addScrap(v);
    }

    private void measureItem(View child, int heightSpec) {
        ViewGroup.LayoutParams lp = child.getLayoutParams();
        int ws = lp.width >= 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
                : lp.width == ViewGroup.LayoutParams.MATCH_PARENT
                ? MeasureSpec.makeMeasureSpec(Math.max(0, getWidth() - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY)
                : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        child.measure(ws, getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), lp.height));
    }

    /** Makes the view of a position and places it with its left (atEnd) or right edge at x. */
    private View addItem(int position, boolean atEnd, int x) {
        View child = obtainView(position);
        measureItem(child, MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY));
        int w = child.getMeasuredWidth();
        int left = atEnd ? x : x - w;
        addViewInLayout(child, atEnd ? -1 : 0, child.getLayoutParams(), true);
        child.layout(left, getPaddingTop(), left + w, getPaddingTop() + child.getMeasuredHeight());
        return child;
    }

    private void fillRight() {
        int count = mAdapter.getCount(), right = getWidth() - getPaddingRight();
        int n = getChildCount();
        int x = n > 0 ? getChildAt(n - 1).getRight() + mDividerWidth : mFirstLeft;
        for (int pos = mFirstPosition + n; pos < count && x < right; pos++) {
            x = addItem(pos, true, x).getRight() + mDividerWidth;
        }
    }

    private void fillLeft() {
        int left = getPaddingLeft();
        while (getChildCount() > 0 && mFirstPosition > 0 && getChildAt(0).getLeft() - mDividerWidth > left) {
            addItem(--mFirstPosition, false, getChildAt(0).getLeft() - mDividerWidth);
        }
    }

    private void offsetChildren(int dx) {
        for (int i = getChildCount() - 1; i >= 0; i--) getChildAt(i).offsetLeftAndRight(dx);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED
                ? getSuggestedMinimumWidth() : MeasureSpec.getSize(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec), h = MeasureSpec.getSize(heightMeasureSpec);
        if (hMode != MeasureSpec.EXACTLY) {
            int ch = 0;
            if (getChildCount() > 0) {
                ch = getChildAt(0).getMeasuredHeight();
            } else if (mAdapter != null && mAdapter.getCount() > 0) {
                View v = obtainView(0);
                measureItem(v, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                ch = v.getMeasuredHeight();
                addScrap(v);
            }
            int want = Math.max(ch + getPaddingTop() + getPaddingBottom(), getSuggestedMinimumHeight());
            h = hMode == MeasureSpec.AT_MOST ? Math.min(want, h) : want;
        }
        setMeasuredDimension(w, h);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutChildren();
    }

    protected void layoutChildren() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        if (mRebind || count == 0) {
            if (getChildCount() > 0) mFirstLeft = mRebind ? mFirstLeft : getChildAt(0).getLeft();
            while (getChildCount() > 0) recycleChildAt(getChildCount() - 1);
            mRebind = false;
        }
        if (count == 0) {
            mFirstPosition = 0;
            reportScroll();
            invalidate();
            return;
        }
        mFirstPosition = Math.max(0, Math.min(mFirstPosition, count - 1));
        int right = getWidth() - getPaddingRight(), left = getPaddingLeft();
        int heightSpec = MeasureSpec.makeMeasureSpec(getHeight(), MeasureSpec.EXACTLY);
        int x = getChildCount() > 0 ? getChildAt(0).getLeft() : mFirstLeft;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            measureItem(child, heightSpec);
            child.layout(x, getPaddingTop(), x + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            x = child.getRight() + mDividerWidth;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= right) {
            recycleChildAt(getChildCount() - 1);
        }
        fillRight();
        fillLeft();
        int n = getChildCount();
        if (mFirstPosition + n == count && getChildAt(n - 1).getRight() < right) {
            offsetChildren(right - getChildAt(n - 1).getRight());
            fillLeft();
        }
        if (mFirstPosition == 0 && getChildAt(0).getLeft() > left) {
            offsetChildren(left - getChildAt(0).getLeft());
            fillRight();
        }
        mFirstLeft = getChildAt(0).getLeft();
        reportScroll();
        invalidate();
    }

    /** Moves the items by dx pixels (positive: to the right) as far as the ends allow. */
    protected boolean trackMotion(int dx) {
        int n = getChildCount();
        if (n == 0 || mAdapter == null) return false;
        int count = mAdapter.getCount(), left = getPaddingLeft(), right = getWidth() - getPaddingRight();
        if (mFirstPosition == 0) dx = Math.min(dx, Math.max(0, left - getChildAt(0).getLeft()));
        if (mFirstPosition + n == count) dx = Math.max(dx, Math.min(0, right - getChildAt(n - 1).getRight()));
        if (dx == 0) return false;
        offsetChildren(dx);
        while (getChildCount() > 1 && getChildAt(0).getRight() <= left) {
            recycleChildAt(0);
            mFirstPosition++;
        }
        while (getChildCount() > 1 && getChildAt(getChildCount() - 1).getLeft() >= right) {
            recycleChildAt(getChildCount() - 1);
        }
        fillRight();
        fillLeft();
        mFirstLeft = getChildAt(0).getLeft();
        reportScroll();
        invalidate();
        return true;
    }

    private void reportScroll() {
        if (mOnScrollListener != null) {
            mOnScrollListener.onScroll(this, mFirstPosition, getChildCount(), mAdapter == null ? 0 : mAdapter.getCount());
        }
    }

    private void setScrollState(int state) {
        if (state != mScrollState) {
            mScrollState = state;
            if (mOnScrollListener != null) mOnScrollListener.onScrollStateChanged(this, state);
        }
    }

    // ---- touch ----

    private int pointToIndex(float x) {
        for (int i = 0; i < getChildCount(); i++) {
            View c = getChildAt(i);
            if (x >= c.getLeft() && x < c.getRight()) return i;
        }
        return -1;
    }

    private void startDrag() {
        mDragging = true;
        setPressedIndex(-1);
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        setScrollState(STATE_TOUCH_SCROLL);
    }

    private void setPressedIndex(int index) {
        View old = getChildAt(mMotionPosition - mFirstPosition);
        if (old != null) old.setPressed(false);
        mMotionPosition = index < 0 ? INVALID_POSITION : mFirstPosition + index;
        if (index >= 0) getChildAt(index).setPressed(true);
        invalidate();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = mLastX = ev.getX();
                mDragging = !mScroller.isFinished();
                mScroller.abortAnimation();
                return mDragging;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(ev.getX() - mDownX) > mTouchSlop) {
                    mLastX = ev.getX();
                    startDrag();
                }
                return mDragging;
            default:
                mDragging = false;
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) return false;
        if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
        mVelocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mScroller.abortAnimation();
                mDownX = mLastX = x;
                mDragging = false;
                setPressedIndex(pointToIndex(x));
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!mDragging && Math.abs(x - mDownX) > mTouchSlop) startDrag();
                if (mDragging) trackMotion((int) (x - mLastX));
                mLastX = x;
                return true;
            case MotionEvent.ACTION_UP:
                if (mDragging) {
                    mVelocityTracker.computeCurrentVelocity(1000, mMaxFling);
                    int v = (int) mVelocityTracker.getXVelocity();
                    if (Math.abs(v) > mMinFling) {
                        mLastFlingX = 0;
                        mScroller.fling(0, 0, v, 0, Integer.MIN_VALUE, Integer.MAX_VALUE, 0, 0);
                        setScrollState(STATE_FLING);
                        postInvalidateOnAnimation();
                    } else {
                        setScrollState(STATE_IDLE);
                    }
                } else {
                    int pos = mMotionPosition;
                    View child = getChildAt(pos - mFirstPosition);
                    if (child != null && mAdapter != null && pos < mAdapter.getCount()) {
                        performItemClick(child, pos, mAdapter.getItemId(pos));
                    }
                }
                endTouch();
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) setScrollState(STATE_IDLE);
                endTouch();
                return true;
        }
        return true;
    }

    private void endTouch() {
        mDragging = false;
        setPressedIndex(-1);
        if (mVelocityTracker != null) {
            mVelocityTracker.recycle();
            mVelocityTracker = null;
        }
    }

    @Override
    public void computeScroll() {
        if (mScrollState == STATE_FLING) {
            if (mScroller.computeScrollOffset()) {
                int cx = mScroller.getCurrX();
                boolean moved = trackMotion(cx - mLastFlingX);
                mLastFlingX = cx;
                if (moved && !mScroller.isFinished()) {
                    postInvalidateOnAnimation();
                    return;
                }
            }
            mScroller.abortAnimation();
            setScrollState(STATE_IDLE);
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        View pressed = getChildAt(mMotionPosition - mFirstPosition);
        if (mSelector != null && pressed != null && mMotionPosition != INVALID_POSITION) {
            mSelector.setBounds(pressed.getLeft(), pressed.getTop(), pressed.getRight(), pressed.getBottom());
            mSelector.draw(canvas);
        }
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mScroller.abortAnimation();
        setScrollState(STATE_IDLE);
    }
}
