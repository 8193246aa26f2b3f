/*
 * Stacks a header frame above a GridView2D and switches between them by scrolling this whole
 * layout vertically: scrollY 0 shows the header, and scrollY equal to the grid's top shows the
 * grid alone. onMeasure stretches the layout to header height plus the available height plus the
 * gap, so the grid still fills the screen once the header is scrolled off. Touches go through
 * onInterceptTouchEvent to a GestureDetector; its onScroll drags the layout, and onFling or a
 * finger release calls onPageScroll, which snaps to one end with a Scroller that computeScroll
 * drives. mScrollPosition records which end is shown, and setting it to UNKNOWN makes the next
 * onLayout work it out again. Most other public methods forward to the grid.
 */
package com.htc.sunny2.widget2d.gridview;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Scroller;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.ICommonViewBase;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;
import com.htc.sunny2.widget2d.interfaces.IViewHook;

import java.util.ArrayList;

public class HeaderGridView extends RelativeLayout implements android.view.GestureDetector.OnGestureListener, MediaCacheManager.IBitmapRetrieverListener, ICommonViewBase, IViewHook {

    private static final String TAG = "HeaderGridView";

    /**
     * UNKNOWN makes onLayout recompute the position and makes isHeaderViewOnScreen measure the
     * header; HEADER means scrollY 0; GRIDVIEW means scrollY is at the grid's top.
     */
    private enum ScrollPosition {
        UNKNOWN,
        HEADER,
        GRIDVIEW
    }

    private ViewGroup mHost;
    private ISunnyScene<SceneAdapter> mScene;

    /**
     * isGridViewAtTop and isHeaderViewOnScreen both answer straight from this value whenever it is
     * known, so it must be updated whenever the scroll end changes.
     */
    private ScrollPosition mScrollPosition = ScrollPosition.UNKNOWN;
    /**
     * Starts from LayoutConstants, is replaced by the full measured height in landscape, and is
     * reset by onConfigMainViewLayout.
     */
    private int mHeaderHeight;
    /**
     * Gap between header and grid; it is written into the grid's layout params on every measure
     * pass, so change it only through setGridViewTopMargin.
     */
    private int mGridViewTopMargin;
    private int mOrientation;
    /**
     * While this scroller runs, dispatchTouchEvent drops every touch.
     */
    private Scroller mIntroAnimatScroller;
    private Scroller mPageScroller;
    private boolean mEnableIntroAnimation;
    /**
     * Holds the grid's isNeedRecoverSelection result from the previous layout pass; when it is
     * true, the next onLayout recomputes the scroll position.
     */
    private boolean mRecoverPosition = false;
    /**
     * Latches true once onScroll decides to drag this layout, so the rest of the gesture keeps
     * dragging; onDown clears it.
     */
    private boolean mIsInterceptTouchEvent = false;
    private GestureDetector mGestureDetector;

    private FrameLayout mHeaderView;
    private GridView2D mGridView;

    /**
     * Scroll states passed to invokeOnHeaderScrollListener; only IDLE reaches the listener.
     */
    public static int HEADER_SCROLL_STATE_IDLE = 0;
    public static int HEADER_SCROLL_STATE_SCROLL = 1;
    public static int HEADER_SCROLL_STATE_FLING = 2;
    private OnHeaderScrollListener mHeaderScrollListener;

    public static interface OnHeaderScrollListener {
        /**
         * Callback method to be invoked when the scrolling of the list has
         * stopped at either the header or the gridview.
         *
         * @param scrollToHeader whether the scroll position is on the header of the list
         */
        public void onHeaderScroll(boolean scrollToHeader);
    }

    /**
     * Whether the previous computeScroll pass advanced the page scroller; a change from true to
     * false signals that a snap has ended.
     */
    boolean mDoPageScroll = false;
    /**
     * Last state reported, so an idle callback fires only on the change into IDLE.
     */
    int mPageScrollState = HEADER_SCROLL_STATE_IDLE;

    /**
     * Both children must exist before initialize, which gives them ids and adds them.
     */
    public HeaderGridView(Context context) {
        super(context);
        mHeaderView = new FrameLayout(context);
        mGridView = new GridView2D(context);
        initialize();
    }

    private void initialize() {
        Context context = getContext();
        mGestureDetector = new GestureDetector(context, this);
        // Long press is turned off, so a held finger does not trigger onLongPress.
        mGestureDetector.setIsLongpressEnabled(false);
        mIntroAnimatScroller = new Scroller(context, new AccelerateInterpolator(1.2f));
        mPageScroller = new Scroller(context);
        mOrientation = Configuration.ORIENTATION_UNDEFINED;
        mEnableIntroAnimation = false;
        // The header starts GONE and the grid is placed BELOW its id, so the grid fills the view
        // until setHeader shows a header.
        mScrollPosition = ScrollPosition.UNKNOWN;
        // header grid view
        LayoutParams rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(rlp);
        // header view
        mHeaderView.setId(R.id.headergridview_header);
        mHeaderHeight = LayoutConstants.getHeaderGridViewHeadHeight(context);
        rlp = new LayoutParams(LayoutParams.MATCH_PARENT, mHeaderHeight);
        rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        mHeaderView.setVisibility(View.GONE);
        addView(mHeaderView, rlp);
        // grid view
        mGridView.setId(R.id.headergridview_gridview);
        rlp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        mGridViewTopMargin = 0;
        rlp.topMargin = mGridViewTopMargin;
        rlp.addRule(RelativeLayout.BELOW, R.id.headergridview_header);
        addView(mGridView, rlp);
    }

    /**
     * A non-null header is added to the frame without removing earlier ones; the frame is shown
     * only when the header feature is enabled. A null header clears the frame and pins the grid to
     * the top.
     */
    public void setHeader(View header) {
        if (null != header) {
            mHeaderView.addView(header);
            if (CustFeatureItem.enableHeaderGridView()) {
                mHeaderView.setVisibility(View.VISIBLE);
                setGridViewTopMargin(LayoutConstants.getHeaderGridViewHeadGap(getContext()));
                mScrollPosition = ScrollPosition.HEADER;
            }
        } else {
            mHeaderView.removeAllViews();
            mHeaderView.setVisibility(View.GONE);
            setGridViewTopMargin(0);
            mScrollPosition = ScrollPosition.GRIDVIEW;
        }
    }

    /**
     * Needs a visible header; the grid stays invisible until dispatchDraw starts or skips the
     * intro scroll.
     */
    public void enableIntroAnimation() {
        if (mHeaderView.getVisibility() == View.GONE) {
            Log.w(TAG, "[enableIntroAnimation]not set header yet!");
        } else {
            mEnableIntroAnimation = true;
            mGridView.setVisibility(View.INVISIBLE);
        }
    }

    public void setStickyMenuBarCallback(IStickyMenuCallback callback) {
        mGridView.setStickyMenuBarCallback(callback);
    }

    public void setSceneDisplayControl(ISceneDisplayControl control) {
        mGridView.setSceneDisplayControl(control);
    }

    /**
     * With a header shown, the height is enlarged so the grid below it gets exactly the available
     * height. Example: 1000 available, header 400, gap 20 gives 1420, and the grid gets 1420 - 400
     * - 20 = 1000. In landscape the header takes the whole available height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        RelativeLayout.LayoutParams glp = (RelativeLayout.LayoutParams) mGridView.getLayoutParams();
        glp.topMargin = mGridViewTopMargin;
        if (mHeaderView.getVisibility() == View.GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            int hMode = MeasureSpec.getMode(heightMeasureSpec);
            int maxHeight = MeasureSpec.getSize(heightMeasureSpec);
            ViewGroup.LayoutParams lp = mHeaderView.getLayoutParams();
            if (Configuration.ORIENTATION_LANDSCAPE == mOrientation) {
                mHeaderHeight = maxHeight;
            }
            // Only written on a change, so a layout param is not touched on every pass.
            if (lp.height != mHeaderHeight) {
                lp.height = mHeaderHeight;
            }

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(mHeaderHeight + maxHeight + mGridViewTopMargin, hMode);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Uses the flag from the previous pass before it is overwritten below.
        if (mRecoverPosition) {
            mScrollPosition = ScrollPosition.UNKNOWN;
        }
        mRecoverPosition = mGridView.isNeedRecoverSelection();
        Log.d(TAG, "[onLayout]+:" + mRecoverPosition + "," + changed);
        super.onLayout(changed, left, top, right, bottom);
        // stop the animation to avoid affecting new layout
        if (changed) {
            if (!mIntroAnimatScroller.isFinished()) {
                mIntroAnimatScroller.forceFinished(true);
                mGridView.setVisibility(View.VISIBLE);
            }
            if (!mPageScroller.isFinished()) {
                mPageScroller.forceFinished(true);
            }
        }
        // recover scroll position
        boolean reset = changed;
        if (ScrollPosition.UNKNOWN == mScrollPosition) {
            reset = true;
            int numCol = mGridView.getNumColumns();
            int fPos = mGridView.getFirstVisiblePosition();
            // Example: with 3 columns, a first visible position of 4 means the grid has scrolled
            // past its opening rows, so the grid end is kept; positions 0 to 3 fall to the test
            // below.
            if (fPos > numCol) {
                mScrollPosition = ScrollPosition.GRIDVIEW;
            } else {
                // show the header only if it is on screen and the grid is scrolled to its top
                mScrollPosition = (isHeaderViewOnScreen() && isGridViewAtTop()) ? ScrollPosition.HEADER : ScrollPosition.GRIDVIEW;
            }
        }
        // Reset after a size change or a recomputation: snap to the chosen end and report IDLE,
        // which reaches the listener only if the last state was not IDLE.
        if (reset) {
            if (ScrollPosition.HEADER == mScrollPosition) {
                setScrollY(0);
                invokeOnHeaderScrollListener(true, HEADER_SCROLL_STATE_IDLE);
            } else {
                setScrollY(mGridView.getTop());
                invokeOnHeaderScrollListener(false, HEADER_SCROLL_STATE_IDLE);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // Runs once, on the first draw after enableIntroAnimation.
        if (mEnableIntroAnimation) {
            mEnableIntroAnimation = false;

            // Only in landscape with the header shown; the layout then scrolls down by the grid's
            // maximum height plus the gap over 300 ms, and computeScroll shows the grid partway
            // through. In any other case the grid is shown at once.
            if ((mOrientation == Configuration.ORIENTATION_LANDSCAPE) && (mHeaderView.getVisibility() == View.VISIBLE) && (true == isHeaderViewOnScreen())) {
                int scrollDistance = LayoutConstants.getAlbumAllTabGridHeightMax(getContext());
                scrollDistance += mGridViewTopMargin;
                Log.d(TAG, "[dispatchDraw]intro animation:" + scrollDistance);
                mIntroAnimatScroller.startScroll(getScrollX(), getScrollY(), 0, scrollDistance, 300);
                invalidate();
            } else {
                mGridView.setVisibility(View.VISIBLE);
            }
        }

    }

    private void setGridViewTopMargin(int margin) {
        if (mGridViewTopMargin != margin) {
            Log.d(TAG, "[setGridViewTopMargin]" + margin);
            mGridViewTopMargin = margin;
            requestLayout();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        boolean ret = false;
        // Returning false while the intro scroll runs drops the whole gesture, including its
        // ACTION_DOWN.
        if (!mIntroAnimatScroller.isFinished()) {
            Log.d(TAG, "[dispatchTouchEvent]wait for intro animation finishing");
            ret = false;
        } else {
            ret = super.dispatchTouchEvent(ev);
        }
        return ret;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean isConsume = false;
        // Gestures are inspected only while a header exists and the grid is at its top; otherwise
        // the grid handles them.
        if ((mHeaderView.getVisibility() != View.GONE) && isGridViewAtTop()) {
            // The detector gets a copy with floored coordinates, so the original event reaches the
            // children unchanged.
            MotionEvent dummy = MotionEvent.obtain(ev);
            float x = (float) Math.floor(ev.getX());
            float y = (float) Math.floor(ev.getY());
            dummy.setLocation(x, y);
            Log.d(TAG, "[onInterceptTouchEvent]" + ev + "->" + dummy);
            // Intercepts when onScroll or onFling consumed the event, or when two fingers are down
            // while the header is shown.
            if ((isConsume = mGestureDetector.onTouchEvent(dummy)) || (isHeaderViewOnScreen() && 2 == ev.getPointerCount())) {
                isConsume = true;
            }
        }
        return isConsume;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean isConsume = false;
        // The detector's onDown returns false, so ACTION_DOWN reaches the switch and is claimed
        // there.
        if (isConsume = mGestureDetector.onTouchEvent(ev)) {
        } else {
            int action = ev.getActionMasked();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    isConsume = true;
                    Log.d(TAG, "[onTouchEvent]ACTION_DOWN");
                    break;
                case MotionEvent.ACTION_UP: // user stop dragging
                case MotionEvent.ACTION_CANCEL:
                    isConsume = true;
                    Log.d(TAG, "[onTouchEvent]" + action);
                    int curOffset = getScrollY();
                    // On release, snap by half the header height. Example: header 400, scrollY 250
                    // > 200 snaps to the grid; scrollY 150 snaps to the header.
                    int headerHeight = mHeaderHeight >> 1;
                    boolean isScrollContentUp = curOffset > headerHeight;
                    onPageScroll(isScrollContentUp);
                    break;
                default:
                    isConsume = super.onTouchEvent(ev);
                    Log.d(TAG, "[onTouchEvent]action " + action + ", handled " + isConsume);
                    break;
            }
        }
        return isConsume;
    }

    @Override
    public void computeScroll() {
        boolean curDoPageScroll = false;
        // The intro scroller takes precedence; the page scroller is advanced only when no intro is
        // running.
        if (mIntroAnimatScroller.computeScrollOffset()) {
            // The grid is shown 100 ms into the intro or at its end, whichever comes first.
            if (mIntroAnimatScroller.isFinished() || (mIntroAnimatScroller.timePassed() >= 100)) {
                mGridView.setVisibility(View.VISIBLE);
            }
            int x = mIntroAnimatScroller.getCurrX();
            int y = mIntroAnimatScroller.getCurrY();
            Log.d(TAG, "[computeScroll] mIntroAnimatScroller " + y);
            this.scrollTo(x, y);
            invalidate();
        } else if (mPageScroller.computeScrollOffset()) {
            int x = mPageScroller.getCurrX();
            int y = mPageScroller.getCurrY();
            Log.d(TAG, "[computeScroll] mPageScroller " + y);
            this.scrollTo(x, y);
            invalidate();
            curDoPageScroll = true;
        }

        /* Notify scrolling of the header transmits to idle */
        boolean isPageScrolled = false;
        // A snap has just ended: the previous pass scrolled and this one did not.
        // isHeaderViewOnScreen reflects the end onPageScroll chose.
        if (true == mDoPageScroll && false == curDoPageScroll) {
            isPageScrolled = true;
        }

        if (true == isPageScrolled) {
            invokeOnHeaderScrollListener(isHeaderViewOnScreen(), HEADER_SCROLL_STATE_IDLE);
        }

        mDoPageScroll = curDoPageScroll;

        super.computeScroll();
    }

    /**
     * A new touch stops a running snap and reports IDLE for the end it was heading to. Returning
     * false keeps the detector from consuming ACTION_DOWN.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        Log.d(TAG, "[onDown]");
        mIsInterceptTouchEvent = false;
        if (!mPageScroller.isFinished()) {
            mPageScroller.forceFinished(true);
            invokeOnHeaderScrollListener(isHeaderViewOnScreen(), HEADER_SCROLL_STATE_IDLE);
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        Log.d(TAG, "[onShowPress]");
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        Log.d(TAG, "[onSingleTapUp]");
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        boolean isConsumed = false;
        // The detector's distanceY is positive when the finger moves up, so deltaY is positive
        // when the finger moves down, which lowers scrollY toward the header.
        int deltaY = (int) -distanceY;
        // The intercept decision is made on the first scroll of a gesture and kept until the next
        // onDown.
        if (!mIsInterceptTouchEvent) {
            mIsInterceptTouchEvent = isInterceptTouchEvent(deltaY);
            if (!mIsInterceptTouchEvent) {
                Log.d(TAG, "[onScroll]Don't intercept touch event");
                return isConsumed;
            }
        }

        int headerTop = mHeaderView.getTop();
        int gridTop = mGridView.getTop();
        int curOffset = getScrollY();
        int nextOffset = curOffset - deltaY;

        Log.d(TAG, "[onScroll]" + curOffset + "," + deltaY + "," + headerTop + "," + gridTop);
        // Nothing moves if there is no vertical motion, or if the finger moves up while already at
        // the grid's top; returning false leaves the motion to the grid.
        if ((0 == deltaY) || (deltaY < 0 && gridTop == curOffset)) {
            Log.d(TAG, "[onScroll]skip scrolling");
            isConsumed = false;
        } else if ((deltaY > 0 && headerTop >= curOffset) || (deltaY < 0 && isGridViewButtomOnScreen())) {
            isConsumed = true;
        } else {
            // Clamps at either end. Example: headerTop 0, scrollY 30, deltaY 50 gives nextOffset
            // -20, so the layout scrolls to 0 instead.
            if (deltaY > 0 && nextOffset < headerTop) {
                Log.d(TAG, "[onScroll]over scroll up");
                scrollTo(getScrollX(), headerTop);
                isConsumed = true;
            } else if (deltaY < 0 && nextOffset > gridTop) {
                Log.d(TAG, "[onScroll]over scroll down");
                scrollTo(getScrollX(), gridTop);
                isConsumed = true;
            } else {
                scrollBy(0, -deltaY);
                invokeOnHeaderScrollListener(isHeaderViewOnScreen(), HEADER_SCROLL_STATE_SCROLL);
                isConsumed = true;
            }
        }

        return isConsumed;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        Log.d(TAG, "[onLongPress]");
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // An upward fling with the grid's end on screen triggers no snap. The method returns true
        // in every case.
        if (velocityY < 0 && isGridViewButtomOnScreen()) {
            // don't do page scroll, let's normal linear fling(grid view)
        } else {
            int vOffset = 0;
            if (velocityY > 0) {
                vOffset = 1;
            } else if (velocityY < 0) {
                vOffset = -1;
            }

            // A downward fling (positive velocity) snaps to the header and an upward fling snaps
            // to the grid; with zero velocity the choice uses half of the header's current height.
            boolean isScrollContentUp = false;
            if (0 == vOffset) {
                int curOffset = getScrollY();
                int headerHeight = mHeaderView.getHeight() >> 1;
                isScrollContentUp = curOffset > headerHeight;
            } else {
                isScrollContentUp = vOffset < 0;
            }

            onPageScroll(isScrollContentUp);
        }
        return true;
    }

    /**
     * Returns true at once when the header end is shown. Otherwise it needs position 0 first with
     * its child at top 0; an empty grid counts as top 0.
     */
    private boolean isGridViewAtTop() {
        boolean isTop = true;
        if (mScrollPosition != ScrollPosition.HEADER) {
            int first = mGridView.getFirstVisiblePosition();
            View child = mGridView.getChildAt(0);
            int childTop = child != null ? child.getTop() : 0;
            Log.d(TAG, "[isGridViewAtTop]" + first + "," + childTop);
            isTop = (first == 0 && childTop == 0);
        }
        return isTop;
    }

    /**
     * Uses the child whose index equals the last visible position, and adds the header height and
     * gap to its bottom before comparing with the grid height. It returns true only when the last
     * adapter item is visible; a missing child gives 0 and passes the height check.
     */
    private boolean isGridViewButtomOnScreen() {
        boolean ret = false;

        int lastPos = mGridView.getLastVisiblePosition();
        int count = mGridView.getCount();

        View child = mGridView.getChildAt(lastPos);
        int abottom = (child != null ? (child.getBottom() + mHeaderHeight + mGridViewTopMargin) : 0);
        Log.d(TAG, "[isGridViewButtomOnScreen]" + lastPos + "," + (count - 1) + "," + abottom);
        if (lastPos == (count - 1) && abottom <= mGridView.getHeight()) {
            ret = true;
        }
        return ret;
    }

    /**
     * A known mScrollPosition decides directly. With UNKNOWN, the header counts as shown when its
     * bottom is positive and not above scrollY.
     */
    public boolean isHeaderViewOnScreen() {
        boolean ret = false;
        if (ScrollPosition.HEADER == mScrollPosition) {
            ret = true;
        } else if (ScrollPosition.GRIDVIEW == mScrollPosition) {
            ret = false;
        } else {
            int headerBottom = mHeaderView.getBottom();
            int screenTop = getScrollY();
            Log.d(TAG, "[isHeaderViewOnScreen]" + headerBottom + "," + screenTop);
            ret = (headerBottom > 0 && headerBottom >= screenTop);
        }
        return ret;
    }

    /**
     * Intercepts when the grid's top is still below the scroll offset (part of the header is
     * showing), or when the finger moves down with the layout exactly at the grid's top. distanceY
     * here receives onScroll's deltaY.
     */
    private boolean isInterceptTouchEvent(int distanceY) {
        boolean isIntercept = true;

        int headerTop = mHeaderView.getTop();
        int gridTop = mGridView.getTop();
        int curTop = getScrollY();
        int curBtm = curTop + mGridView.getHeight();
        Log.d(TAG, "[isInterceptTouchEvent]" + distanceY + "," + headerTop + "," + gridTop + "," + curTop + "," + curBtm);
        if (gridTop > curTop) {
            Log.d(TAG, "[isInterceptTouchEvent]intercept1");
        } else if (distanceY > 0 && gridTop == curTop) {
            Log.d(TAG, "[isInterceptTouchEvent]intercept2");
        } else {
            isIntercept = false;
        }
        return isIntercept;
    }

    /**
     * Sets mScrollPosition to the destination before scrolling, so later isHeaderViewOnScreen
     * calls report where the snap ends.
     */
    private void onPageScroll(boolean isScrollContentUp) {
        int startX = getScrollX();
        int startY = getScrollY();
        int dy = 0;
        if (isScrollContentUp) {
            dy = mGridView.getTop() - startY;
            mScrollPosition = ScrollPosition.GRIDVIEW;
        } else {
            dy = -startY;
            mScrollPosition = ScrollPosition.HEADER;
        }

        Log.d(TAG, "[onPageScroll]dy:" + dy + "," + isScrollContentUp);

        // Already at the target: report IDLE now. Otherwise start a default-length scroll and
        // report FLING; computeScroll reports IDLE when it ends.
        if (0 == dy) {
            invokeOnHeaderScrollListener(isHeaderViewOnScreen(), HEADER_SCROLL_STATE_IDLE);
        } else {
            mPageScroller.startScroll(startX, startY, 0, dy);
            invalidate();
            invokeOnHeaderScrollListener(isHeaderViewOnScreen(), HEADER_SCROLL_STATE_FLING);
        }
    }

    /**
     * The listener is called only on a change into IDLE, so repeated IDLE reports give one
     * callback; the state is recorded even with no listener.
     */
    private void invokeOnHeaderScrollListener(boolean isScrollToHeader, int state) {

        if (state == HEADER_SCROLL_STATE_IDLE) {
            if (mPageScrollState != state && mHeaderScrollListener != null) {
                mHeaderScrollListener.onHeaderScroll(isScrollToHeader);
            }
        }
        mPageScrollState = state;
    }

    /** Register a callback to be invoked when scrolling header and gridview.
     */
    public void setHeaderScrollListener(OnHeaderScrollListener listener) {
        mHeaderScrollListener = listener;
    }

    public void enableGridViewAnimation(int remaining, boolean isOrderMayBeChanged) {
        mGridView.enableAnimation(remaining, isOrderMayBeChanged);
    }

    /**
     * Example: grid 1000 tall, header 400, gap 20 gives 580 visible at the header end. UNKNOWN is
     * treated like GRIDVIEW.
     */
    public int getGridViewVisibleHeight() {
        int visibleHeight = mGridView.getHeight();

        switch (mScrollPosition) {
            case HEADER:
                visibleHeight -= mHeaderHeight + mGridViewTopMargin;
                break;
            case GRIDVIEW:
                break;
        }
        return visibleHeight;
    }

    @Override
    public void setOnCreateContextMenuListener(OnCreateContextMenuListener l) {
        mGridView.setOnCreateContextMenuListener(l);
    }

    public void setLayoutBinder(ILayoutBinderPrototype layoutFactory) {
        mGridView.setLayoutBinder(layoutFactory);
    }

    public int getNumColumns() {
        return mGridView.getNumColumns();
    }

    public int getFirstVisiblePosition() {
        return mGridView.getFirstVisiblePosition();
    }

    public int getLastVisiblePosition() {
        return mGridView.getLastVisiblePosition();
    }

    /**
     * The grid's scroll changes, so the next layout recomputes which end to show.
     */
    public void setSelection(int position) {
        mGridView.setSelection(position);
        mScrollPosition = ScrollPosition.UNKNOWN;
    }

    public void setSelectionToGridTop(int position) {
        mGridView.setSelectionToGridTop(position);
        mScrollPosition = ScrollPosition.UNKNOWN;
    }

    public void setCacheManagerReference(IMediaCacheManager mediaCache) {
        mGridView.setCacheManagerReference(mediaCache);
    }

    /**
     * mOrientation drives the landscape header sizing in onMeasure and the intro scroll; the
     * height read here is replaced by the full height on the next landscape measure.
     */
    public void onConfigMainViewLayout(Configuration newConfig, int numColumns) {
        Context context = getContext();
        if (newConfig != null && context != null) {
            mOrientation = newConfig.orientation;
            mHeaderHeight = LayoutConstants.getHeaderGridViewHeadHeight(context);
            mGridView.onConfigMainViewLayout(numColumns);
        } else {
            Log.w(TAG, "[onConfigMainViewLayout]can't get config/context");
        }
    }

    public void setNumColumns(int columns) {
        mGridView.setNumColumns(columns);
    }

    public void enableTabHorizontalSliding(boolean enable) {
        mGridView.enableTabHorizontalSliding(enable);
    }

    /**
     * Any mode change ends at the grid end. When a header exists and the feature is enabled,
     * DELETE_PICKER hides the header at scrollY 0; any other mode shows it and scrolls just past
     * it using the gap that was just set.
     */
    public void setMode(IndicatorImage.INDICATOR_MODE mode) {
        if (CustFeatureItem.enableHeaderGridView()) {
            if (mHeaderView.getChildCount() > 0) {
                if (IndicatorImage.INDICATOR_MODE.DELETE_PICKER == mode) {
                    mHeaderView.setVisibility(View.GONE);
                    setGridViewTopMargin(0);
                    setScrollY(0);
                } else {
                    mHeaderView.setVisibility(View.VISIBLE);
                    setGridViewTopMargin(LayoutConstants.getHeaderGridViewHeadGap(getContext()));
                    setScrollY(mHeaderHeight + mGridViewTopMargin);
                }
            }
        }
        mScrollPosition = ScrollPosition.GRIDVIEW;
        mGridView.setMode(mode);
    }

    public void setPickerSelected(int position, boolean isSelect) {
        mGridView.setPickerSelected(position, isSelect);
    }

    public void setPickerSelectAll(boolean isSelall) {
        mGridView.setPickerSelectAll(isSelall);
    }

    public void setDeleteAnimationListener(HtcGridView.DeleteAnimationListener listener) {
        mGridView.setDeleteAnimationListener(listener);
    }

    public void setDelPositionsList(ArrayList<Integer> delItemList) {
        mGridView.setDelPositionsList(delItemList);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mGridView.setOnItemClickListener(listener);
    }

    public int getSelectedItemPosition() {
        return mGridView.getSelectedItemPosition();
    }

    public void onLastViewItemSync(int index) {
        mGridView.onLastViewItemSync(index);
        mScrollPosition = ScrollPosition.UNKNOWN;
    }

    @Override
    public void onBitmapUpdate(int index, GalleryBitmapDrawable bitmap, int bmpWidth, int bmpHeight, int level) {
        mGridView.onBitmapUpdate(index, bitmap, bmpWidth, bmpHeight, level);
    }

    @Override
    public void onBitmapReleased(int index, int level) {
        mGridView.onBitmapReleased(index, level);
    }

    public void attach(ISceneDisplayControl host, ISunnyScene scene) {
        if (host != null && scene != null) {
            mHost = host.sunnyHost();
            // Inserted at index 0 of the host, so it is drawn below the host's other children.
            mHost.addView(this, 0);

            mScene = scene;
            Fragment fragment = host.mfragmentReference();
            // The grid gets a gesture reference only when the fragment implements
            // IFingerGestureHost.
            if (fragment instanceof ScaleGestureManager.IFingerGestureHost) {
                ScaleGestureManager.IFingerGestureHost gtureHost = (ScaleGestureManager.IFingerGestureHost) fragment;
                mGridView.setScaleGestureReference(gtureHost.gestureReference());
            }
        } else {
            Log.w(TAG, "[attach]can't attach to view");
        }
    }

    @Override
    public void detach() {
        // Works only after a successful attach, which set both mHost and mScene; it then releases
        // the grid.
        if (mHost != null && mScene != null) {
            mHost.removeView(this);
            mHost = null;
            mScene = null;
            mGridView.release();
        } else {
            Log.w(TAG, "[detach]can't detach from view");
        }
    }

    @Override
    public void setAdapter(SceneAdapter adapter) {
        mGridView.setAdapter(adapter);
    }

    @Override
    public int getFirstVisibleViewPosition() {
        return mGridView.getFirstVisiblePosition();
    }

    @Override
    public int getLastVisibleViewPosition() {
        return mGridView.getLastVisibleViewPosition();
    }

    @Override
    public View getVisibleChildViewAt(int position) {
        View view;
        // Position -1 returns the header's first child instead of a grid item.
        if (position == -1) {
            view = mHeaderView.getChildAt(0);
        } else {
            view = mGridView.getVisibleChildViewAt(position);
        }
        return view;
    }

    @Override
    public void setOnLayoutScrollListener(AbsListView.OnScrollListener listener) {
        mGridView.setOnLayoutScrollListener(listener);
    }

    public void setBindMediaDataListener(IGridItem2DDataBindListener listener) {
        mGridView.setBindMediaDataListener(listener);
    }

    /**
     * Marks the grid view's fast scroller as needing a position update.
     */
    public void setFastScrollerDirty(int startIndex) {
        if (mGridView != null) {
            mGridView.setFastScrollerDirty(startIndex);
        }
    }

    /**
     * Informs the grid view that the sticky menu visibility has changed.
     */
    public void notifyStickyMenuVisibilityChanged() {
        if (mGridView != null) {
            mGridView.notifyStickyMenuVisibilityChanged();
        }
    }
}
