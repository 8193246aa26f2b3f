/*
 * Provides an abstract grid widget that shows a scene's items and coordinates a fast scroller, an
 * optional sticky menu and pinch gestures. A caller attaches it to a scene's host container and
 * sets an adapter. Before attaching elsewhere, the caller detaches it, which releases listeners
 * and child bitmaps. Scroll callbacks arrive at this view and go on to the fast scroller, an
 * optional upper-layer scroll listener and the sticky menu callback. Column count and first
 * visible position are remembered by setSelection or onConfigMainViewLayout and restored after
 * layout. When the target row is off screen, the restore is deferred to a one-shot pre-draw
 * listener. Touch events pass through a busy check, the sticky menu, the pinch detector and the
 * fast scroller before the grid's own handling.
 */
package com.htc.sunny2.widget2d.gridview;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.modules.util.pinchGestureDetector;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.widget.GalleryFastScroller;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.IAdapterViewBinder;
import com.htc.sunny2.widget2d.interfaces.ICommonViewBase;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;
import com.htc.sunny2.widget2d.interfaces.IViewHook;

/**
 * Registers itself as its own scroll listener, so scroll events from the framework, from the fast
 * scroller and from a forced cancel all flow through the same onScrollStateChanged and onScroll.
 */
public abstract class GridViewBase extends HtcGridView implements
        ViewTreeObserver.OnPreDrawListener, AbsListView.OnScrollListener,
        GalleryFastScroller.IScrollStateReportListener, IAdapterViewBinder,
        ICommonViewBase, IViewHook {
    private static final String TAG = "GridViewBase";

    /**
     * Container the view was added to in attach; non-null means attached, and detach uses it as
     * its guard.
     */
    protected ViewGroup mHost = null;

    protected ISunnyScene mScene = null;

    /**
     * Adapter position to restore after the next layout; onLayout clamps it to 0..count-1 before
     * use.
     */
    protected int mRecoverSelectionIndex = 0;

    /**
     * Set by setSelection and onConfigMainViewLayout. Cleared by onLayout once handled, or by any
     * non-idle scroll state so the next layout skips the restore.
     */
    private boolean mNeedRecoverSelection = false;

    /**
     * Column count applied by updateNumColumnsAndSelection; -1 means unset, and setSelection fills
     * it from the grid or falls back to 3.
     */
    protected int mRecoverNumColumn = -1;

    /**
     * Upper-layer scroll listener; scroll events reach it after the fast scroller and before the
     * sticky menu.
     */
    protected AbsListView.OnScrollListener mLayoutScrollListener = null;

    protected ILayoutBinderPrototype mAdapterViewPrototype = null;

    protected IGridItem2DDataBindListener<ILayoutBinder> mDataBindListener = null;

    /**
     * Background restored when scrolling goes idle and removed while scrolling; release nulls it
     * and attach reloads it.
     */
    private Drawable mBackgroundDrawable = null;

    /**
     * Last scroll state seen, so the background is swapped only on a real change. It also gates
     * dispatchDraw and the cancel handling in onTouchEvent.
     */
    private int mScrollState = AbsListView.OnScrollListener.SCROLL_STATE_IDLE;

    private GalleryFastScroller mGalleryFastScroller = null;

    // enable re-position while go out/in activity
    private boolean mScrollToGridTop = false;

    /**
     * Created once a non-null sticky menu callback is set; dispatchDraw fills the strip behind the
     * menu with it.
     */
    private Paint mPaintAppBackground = null;

    private IStickyMenuCallback mStickyMenuCallback = null;
    /**
     * Last mode pushed to the sticky menu, starting at 4; setStickyMenuMode calls the callback
     * only when the requested mode differs.
     */
    private int mStickyMenuMode = 4;

    /**
     * Kept so it can be unregistered from the old adapter in setAdapter and on window detach; null
     * means none is registered.
     */
    private DataSetObserver mDataSetObserver = null;

    /**
     * When false, touches skip the busy check, sticky menu and gestures, and the parent is asked
     * not to intercept; release resets it to true.
     */
    private boolean mEnableTabHorizontalSliding = true;

    /**
     * Pinch handling needs both of these non-null and the manager enabled; see isGesturesEnabled.
     */
    private ScaleGestureManager mScaleGestureManager = null;
    private pinchGestureDetector mPinchGestureDetector = null;


    /**
     * Fired from onPreDraw after the remembered columns and selection have been applied.
     */
    static public interface ISizeChangedLayoutListener {
        void onLayoutReady();
    }

    /**
     * Queried by isSceneBusy; while it reports busy, both touch handlers return true without
     * further handling.
     */
    private ISceneDisplayControl mDisplayControl = null;

    private ISizeChangedLayoutListener mSizeChangedLayoutListener = null;

    /**
     * Runs initialize, so the fast scroller and recycler hook exist before any adapter is set.
     */
    public GridViewBase(Context context) {
        super(context);
        initialize();
    }

    private void initialize() {
        setMode(2);
        setLayoutParams(new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Routes scroll events to this class; attach registers again because release clears it.
        setOnScrollListener(this);
        setVerticalScrollBarEnabled(false);
        setSelector(CustHtcStyleable.getDrawableGridViewSelector(this.getContext()));
        // Kept off until setAdapter turns the same animation id back on.
        enableAnimation(4, false);
        mBackgroundDrawable = getResources().getDrawable(
                R.drawable.gallery_app_background);
        setBackground(mBackgroundDrawable);
        // When the grid moves a child to its scrap heap, the child's bitmap is released so
        // off-screen items do not hold images; non-binder views are ignored.
        setRecyclerListener(new AbsListView.RecyclerListener() {
            @Override
            public void onMovedToScrapHeap(View view) {
                if (view == null || !(view instanceof ILayoutBinder)) {
                    return;
                }
                ILayoutBinder layoutbinder = (ILayoutBinder) view;
                layoutbinder.onBitmapReleased();
            }
        });

        // Passes this view both as the list the scroller works on and as its
        // IScrollStateReportListener, which receives reportScrollStateChange.
        mGalleryFastScroller = new GalleryFastScroller(this, this);
        mGalleryFastScroller.setEnabled(true);

        int left = getPaddingLeft();
        int top = getPaddingTop();
        int right = getPaddingRight();
        int bottom = getPaddingBottom();
        setPadding(left, top, right, bottom);
        left = getPaddingLeft();
        Log.d2(TAG, "[GridViewBase][initialize][list.resolvePadding()] ");

        mGalleryFastScroller.updateLayout();
    }

    public void setLayoutBinder(ILayoutBinderPrototype adapterItemLayoutFactory) {
        mAdapterViewPrototype = adapterItemLayoutFactory;
    }

    /**
     * Pushes the menu height to the fast scroller as extra top space and creates the background
     * paint on the first non-null callback. With the pinch feature on, it builds a new detector on
     * every call and reports pinch status to this callback.
     */
    public void setStickyMenuBarCallback(IStickyMenuCallback callback) {
        mStickyMenuCallback = callback;
        if (mGalleryFastScroller != null) {
            // Height is 0 when callback is null, which resets the scroller's extra top.
            int stickyHeight = getStickyMenuHeight();
            mGalleryFastScroller.setExtraTop(stickyHeight);
        }
        if(callback != null && mPaintAppBackground == null) {
            mPaintAppBackground = new Paint();
            mPaintAppBackground.setColor(getContext().getResources()
                    .getColor(R.color.gallery_common_app_background_color));
        }
        if(CustFeatureItem.enablePinchGesture()) {
            mPinchGestureDetector = new pinchGestureDetector(pinchGestureDetector.VIEW_MODE.GRIDVIEW);
            mPinchGestureDetector.setPinchStatusCallback(callback);
        }
    }

    /***
     * Save ScaleGestureManager that used for gesture controller to update
     * touched event to it
     * 
     * @param gesturemgr
     */
    public void setScaleGestureReference(ScaleGestureManager gesturemgr) {
        mScaleGestureManager = gesturemgr;
    }

    /***
     * Save ISceneDisplayControl controller that used for reporting busy status
     * to it
     * 
     * @param displayControl
     */
    public void setSceneDisplayControl(ISceneDisplayControl displayControl) {
        mDisplayControl = displayControl;
    }

    /**
     * Returns 0 without a callback, so callers can hand the value straight to the scroller.
     */
    protected final int getStickyMenuHeight() {
        int stickyHeight = 0;
        if (mStickyMenuCallback != null) {
            stickyHeight = mStickyMenuCallback.getMenuHeight();
        }
        return stickyHeight;
    }

    /***
     * @param displayControl
     *            UI components use to add self to the specific container, if
     *            plans to switch to another container(new layout), must detach
     *            from old one first and then attach to new one. One adapterview
     *            just be able to attach to one container at a time.
     * @param dataSource
     *            the scene this view belongs to.
     */
    public void attach(ISceneDisplayControl displayControl,
            ISunnyScene dataSource) {
        // Null arguments make attach a no-op and leave any previous host in place.
        if (displayControl == null || dataSource == null) {
            return;
        }
        mHost = displayControl.sunnyHost();
        // Per the contract above, the view must already be detached from any previous host.
        mHost.addView(this);
        mScene = dataSource;
        // Re-registers the scroll listener and reloads the background, both of which release
        // cleared.
        setOnScrollListener(this);
        if (mBackgroundDrawable == null) {
            mBackgroundDrawable = getResources().getDrawable(
                    R.drawable.gallery_app_background);
        }
    }

    /***
     * detach from scene, must detach from old host before attaching to new one.
     */
    @Override
    public void detach() {
        // Does nothing unless attached. release runs only from here, and a later attach call
        // registers the scroll listener and background drawable again.
        if (mHost != null) {
            mHost.removeView(this);
            mHost = null;
            mScene = null;
            release();
        }
    }

    /**
     * Clears listeners and callbacks and frees the bitmaps of current children. The display
     * control, pinch detector and data set observer are left in place.
     */
    protected void release() {
        setOnScrollListener(null);
        mLayoutScrollListener = null;
        mAdapterViewPrototype = null;
        mDataBindListener = null;
        mSizeChangedLayoutListener = null;
        freeAttachedBitmap();
        mBackgroundDrawable = null;
        mStickyMenuCallback = null;
        // Restores the default, so a reused view starts with horizontal tab sliding enabled.
        mEnableTabHorizontalSliding = true;
        mScaleGestureManager = null;
    }

    public void enableTabHorizontalSliding(boolean enable) {
        mEnableTabHorizontalSliding = enable;
    }

    // release the bitmaps held by the attached children
    private final void freeAttachedBitmap() {
        // Visits only attached children; views already moved to the scrap heap were released by
        // the recycler listener.
        int total_count = getChildCount();
        for (int i = 0; i < total_count; ++i) {
            View child = getChildAt(i);
            if (!(child instanceof ILayoutBinder))
                continue;
            ILayoutBinder binder = (ILayoutBinder) child;
            binder.onBitmapReleased();
        }
    }

    /**
     * Moves the data set observer: it is unregistered from the old adapter before the super call
     * replaces it, then a fresh one is registered on the new adapter so data changes rebuild fast
     * scroller sections.
     */
    @Override
    public void setAdapter(SceneAdapter adapter) {
        ListAdapter old_adapter = getAdapter();
        if(old_adapter != null && mDataSetObserver != null) {
            old_adapter.unregisterDataSetObserver(mDataSetObserver);
        }

        // Lets the adapter call back into this view as its binder; the check is false for a null
        // adapter.
        if (adapter instanceof SceneAdapter) {
            adapter.setAdapterViewBinder(this);
        }

        super.setAdapter(adapter);
        // Re-enables the animation that initialize switched off.
        enableAnimation(4, true);

        if(adapter != null) {
            mDataSetObserver = new AdapterDataSetObserver();
            adapter.registerDataSetObserver(mDataSetObserver);
        }

        // Sections are rebuilt for the new data, even when the adapter is null.
        if (mGalleryFastScroller != null) {
            mGalleryFastScroller.onSectionsChanged();
        }

    }

    /**
     * Fans one scroll event out in a fixed order: fast scroller thumb, upper-layer listener, then
     * sticky menu.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        if (mGalleryFastScroller != null) {
            mGalleryFastScroller.onScroll(firstVisibleItem, visibleItemCount,
                    totalItemCount);
        }
        if (mLayoutScrollListener != null) {
            mLayoutScrollListener.onScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }

        // sticky menu
        if (mStickyMenuCallback != null) {
            mStickyMenuCallback.onStickyScroll(view, firstVisibleItem,
                    visibleItemCount, totalItemCount);
        }
    }

    /**
     * Called by the framework, by reportScrollStateChange and by the cancel path in onTouchEvent,
     * so all three sources share the background and recovery logic.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Example: going from SCROLL_STATE_IDLE to SCROLL_STATE_TOUCH_SCROLL removes the
        // background. A repeated TOUCH_SCROLL does nothing here, and returning to IDLE restores
        // mBackgroundDrawable.
        if (mScrollState != scrollState) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                // set background back
                setBackground(mBackgroundDrawable);
            } else {
                // drop the background while scrolling
                setBackground(null);
            }
            mScrollState = scrollState;
        }

        // disable recover selection while scrolling
        if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // Any pending restore is dropped, so the next onLayout leaves the scrolled position
            // alone.
            mNeedRecoverSelection = false;
        }

        // forward to upper layer
        if (mLayoutScrollListener != null) {
            mLayoutScrollListener.onScrollStateChanged(view, scrollState);
        }

        // sticky menu
        if (mStickyMenuCallback != null) {
            mStickyMenuCallback.onStickyScrollStateChanged(view, scrollState);
        }
    }

    /** not used here, always returns null. **/
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /** related to getView, implementation could be dummy. **/
    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    /** related to getView, implementation could be dummy. **/
    @Override
    public int getViewTypeCount() {
        return 1;
    }

    @Override
    public int getFirstVisibleViewPosition() {
        return getFirstVisiblePosition();
    }

    @Override
    public int getLastVisibleViewPosition() {
        return getLastVisiblePosition();
    }

    /**
     * Converts an adapter position to a child index, e.g. first visible 20 and position 23 give
     * child 3. For indices outside the child range, ViewGroup.getChildAt returns null.
     */
    @Override
    public View getVisibleChildViewAt(int position) {
        int firstVisble = getFirstVisiblePosition();
        return getChildAt(position - firstVisble);
    }

    @Override
    public void setOnLayoutScrollListener(
            android.widget.AbsListView.OnScrollListener l) {
        mLayoutScrollListener = l;
    }

    /**
     * Stored for item binding; release clears it.
     */
    public void setBindMediaDataListener(
            IGridItem2DDataBindListener listener) {
        mDataBindListener = listener;
    }

    /**
     * One-shot: consumes mScrollToGridTop, then moves the content toward the top by the sticky
     * menu height so the remembered row is not under the menu. It stops if the menu is absent or
     * hidden, its height is not positive, or item 0 is already first. Example: a 120 px menu with
     * first visible 15 calls scrollListBy(-120).
     */
    private void scrollFromGridTop(final int firstVisibleItem,
            final int lastVisibleItem, final int totalItemCount) {
        if (!mScrollToGridTop) {
            return;
        }
        // Cleared before any early return, so one request yields at most one scroll attempt.
        mScrollToGridTop = false;
        if (mStickyMenuCallback == null
                || mStickyMenuCallback.getVisibility() != View.VISIBLE) {
            return;
        }
        int distanceY = mStickyMenuCallback.getMenuHeight();
        if (distanceY <= 0 || firstVisibleItem == 0) {
            return;
        }
        // at the end of the list, only scroll when the first child is fully shown
        if (lastVisibleItem == totalItemCount - 1) {
            View v = getChildAt(0);
            if (v == null || v.getTop() < 0)
                return;
        }
        scrollListBy(-distanceY);
    }

    /*
     * restores the first visible position with the new column count
     */
    public void onConfigMainViewLayout(int idealDimension) {
        mNeedRecoverSelection = true;
        mRecoverSelectionIndex = getFirstVisibleViewPosition();
        mRecoverNumColumn = idealDimension;
        updateNumColumnsAndSelection();
        setFastScrollerDirty(idealDimension);
    }

    /**
     * One-shot listener added by onLayout when the remembered position is off screen. It reapplies
     * columns and selection, notifies the size listener and unregisters itself. Returning false
     * cancels this frame, so the next pass draws the corrected layout.
     */
    @Override
    public boolean onPreDraw() {
        updateNumColumnsAndSelection();
        if (mSizeChangedLayoutListener != null) {
            mSizeChangedLayoutListener.onLayoutReady();
        }
        ViewTreeObserver vto = getViewTreeObserver();
        if (vto != null) {
            vto.removeOnPreDrawListener(this);
        }
        return false;
    }

    public void setOnSizeChangedLayoutListener(ISizeChangedLayoutListener listener) {
        mSizeChangedLayoutListener = listener;
    }

    /*
     * remember the requested position so it can be recovered after the next
     * layout
     */
    @Override
    public void setSelection(int position) {
        // The rest of this method records the position for onLayout to verify after the framework
        // has laid out.
        super.setSelection(position);
        mNeedRecoverSelection = true;
        mRecoverSelectionIndex = position;

        // Filled only when unset: a grid already showing 4 columns stores 4, while a grid with no
        // positive column count stores 3.
        if (mRecoverNumColumn <= 0) {
            int col = getNumColumns();
            if (col > 0) {
                mRecoverNumColumn = col;
            } else {
                Log.w(TAG, "[setSelection]use portrait columns as default");
                mRecoverNumColumn = 3;
            }
        }
    }

    /*
     * simulate setSelection(0) could scroll to grid top after back from
     * viewdetail
     */
    public void setSelectionToGridTop(int position) {
        setSelection(position);
        // Set after setSelection, so the next in-range onLayout applies the sticky menu offset.
        mScrollToGridTop = true;
    }

    /*
     * apply the remembered column count and selection
     */
    private void updateNumColumnsAndSelection() {
        setNumColumns(mRecoverNumColumn);
        super.setSelection(mRecoverSelectionIndex);
        // Arms the sticky menu offset for the next in-range layout.
        mScrollToGridTop = true;
    }

    /**
     * sometimes we should care the last view item not obstructed.
     *
     * @param nPosition item position
     */
    public void onLastViewItemSync(int nPosition) {
        int nVisibleBegin = getFirstVisibleViewPosition();
        int nVisibleEnd = getLastVisibleViewPosition();
        if (nVisibleBegin > nPosition ||  nVisibleEnd < nPosition) {
            setSelection(nPosition);
        }
    }

    // check and set correct selection
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (mNeedRecoverSelection) {
            mNeedRecoverSelection = false;
            // Clamps to 0..count-1; with an empty adapter count-1 is -1, so the index ends at -1.
            mRecoverSelectionIndex = Math.max(0, mRecoverSelectionIndex);
            mRecoverSelectionIndex = Math.min(mRecoverSelectionIndex,
                    getCount() - 1);
            int firstVisibleItem = getFirstVisiblePosition();
            int lastVisibleItem = getLastVisiblePosition();
            // If the target is already on screen, only the sticky menu offset is applied.
            // Otherwise a pre-draw listener reapplies columns and selection before the next frame.
            if (mRecoverSelectionIndex >= firstVisibleItem
                    && mRecoverSelectionIndex <= lastVisibleItem) {
                final int count = getCount();
                scrollFromGridTop(firstVisibleItem, lastVisibleItem, count);
            } else {
                Log.d(TAG, "[onLayout]recover selection");
                ViewTreeObserver observer = getViewTreeObserver();
                if (observer == null) {
                    Log.w(TAG, "[onLayout] Observer is null.");
                    return;
                }
                observer.addOnPreDrawListener(this);
            }
        }

        // Runs on every layout, not only during a restore, so the scroller follows item count
        // changes.
        if (mGalleryFastScroller != null && getAdapter() != null) {
            mGalleryFastScroller.onItemCountChanged(getAdapter().getCount());
        }
    }

    boolean isNeedRecoverSelection() {
        return mNeedRecoverSelection;
    }

    /**
     * Without a callback the mode is not recorded, so the first call after a callback is set still
     * reaches it.
     */
    protected void setStickyMenuMode(int mode) {
        if (mode != mStickyMenuMode) {
            if (mStickyMenuCallback != null) {
                mStickyMenuCallback.setStickyUiFeature(mode, true, null);
                mStickyMenuMode = mode;
            }
        }
    }

    // update sticky menu event
    private void onUpdateStickyMenuEvent(MotionEvent ev) {
        if (mStickyMenuCallback != null) {
            mStickyMenuCallback.onStickyTouchEvent(ev);
        }
    }

    /**
     * Routes the event to the scroller's intercept or touch handler and returns false when there
     * is no scroller. When the scroller consumes the event, the sticky menu is set to mode 8;
     * otherwise it goes back to 4.
     */
    private boolean onHandleScrollerTouchEvent(boolean bIntercept,
            MotionEvent ev) {
        boolean bResult = false;
        if (bIntercept) {
            if (mGalleryFastScroller != null) {
                bResult = mGalleryFastScroller.onInterceptTouchEvent(ev);
            }
        } else {
            if (mGalleryFastScroller != null) {
                bResult = mGalleryFastScroller.onTouchEvent(ev);
            }
        }
        if (true == bResult) {
            setStickyMenuMode(8);
        } else {
            setStickyMenuMode(4);
        }
        return bResult;
    }

    /**
     * get scene busy status.
     * Ex, launching another activity or no data ..., they would cause scene
     * unavailable.
     */
    private boolean isSceneBusy() {
        boolean isBusy = false;
        if (mDisplayControl != null) {
            isBusy = mDisplayControl.isDisplayControlBusy();
        }
        return isBusy;
    }

    // should interact with upper layer if need
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean bResult = false;
        // With tab sliding disabled, the parent is told not to intercept this gesture and the grid
        // handles it directly. There is no busy check, sticky menu update or gesture handling.
        if (mEnableTabHorizontalSliding == false) {
            ViewParent parent = getParent();
            if (parent != null) {
                parent.requestDisallowInterceptTouchEvent(true);
            }
            bResult = super.onTouchEvent(ev);
            return bResult;
        }

        // While the scene is busy, every event is consumed and dropped.
        if (isSceneBusy()) {
            return true;
        }

        onUpdateStickyMenuEvent(ev);

        switch (ev.getAction()) {
        // A cancel while not idle forces the idle state through onScrollStateChanged, restoring
        // the background and notifying listeners.
        case MotionEvent.ACTION_CANCEL:
            if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (Constants.DEBUG) {
                    Log.d(TAG,
                            "[GridViewBase][onTouchEvent]set idle scroll state");
                }
                onScrollStateChanged(this, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
            }
            break;
        }
        // The chain runs pinch detector first when gestures are enabled, then the fast scroller,
        // then the grid; the first to return true ends it. In the gesture branch the scale manager
        // sees every event, whoever consumes it.
        if (isGesturesEnabled() == false) {
            if (onHandleScrollerTouchEvent(false, ev)) {
                bResult = true;
            } else {
            	bResult = super.onTouchEvent(ev);
            }
       } else {
            mScaleGestureManager.updateTouchEvent(ev);
            bResult = mPinchGestureDetector.onTouchEvent(ev);
            if (bResult == false) {
                if (onHandleScrollerTouchEvent(false, ev)) {
                    bResult = true;
                } else {
                    bResult = super.onTouchEvent(ev);
                }
            }
        }
        return bResult;
    }

    /**
     * Mirrors onTouchEvent for interception, but does not update the scale manager or run cancel
     * handling. A busy scene intercepts everything, which routes events to onTouchEvent, where
     * they are consumed.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean bResult = false;

        if (mEnableTabHorizontalSliding == false) {
            bResult = super.onInterceptTouchEvent(ev);
            return bResult;
        }
        if (isSceneBusy()) {
            return true;
        }

        onUpdateStickyMenuEvent(ev);

        if (isGesturesEnabled() == false) {
            if (onHandleScrollerTouchEvent(true, ev)) {
                bResult = true;
            } else {
            	bResult = super.onInterceptTouchEvent(ev);
            }
        } else {
            bResult = mPinchGestureDetector.onInterceptTouchEvent(ev);
            if (bResult == false) {
                if (onHandleScrollerTouchEvent(true, ev)) {
                    bResult = true;
                } else {
                    bResult = super.onInterceptTouchEvent(ev);
                }
            }
        }

        return bResult;
    }

    /**
     * Needs a pinch detector, which exists only after setStickyMenuBarCallback with the feature
     * on, and an enabled scale manager. A true result lets the touch handlers call both directly.
     */
    private boolean isGesturesEnabled() {
        boolean bResult = false;
        if (mPinchGestureDetector != null && mScaleGestureManager != null &&
                mScaleGestureManager.isEnabled()) {
            bResult = true;
        }
        return bResult;
    }

    @Override
    public void reportScrollStateChange(int newState) {
        // for GalleryFastScroller
        onScrollStateChanged(this, newState);
    }

    // override for GalleryFastScroller
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mGalleryFastScroller != null) {
            mGalleryFastScroller.onSizeChanged(w, h, oldw, oldh);
        }
    }

    // override for GalleryFastScroller
    @Override
    public void onRtlPropertiesChanged(int layoutDirection) {
        super.onRtlPropertiesChanged(layoutDirection);
        if (mGalleryFastScroller != null) {
            mGalleryFastScroller
                    .setScrollbarPosition(getVerticalScrollbarPosition());
        }
    }

    // override for GalleryFastScroller
    @Override
    public boolean onInterceptHoverEvent(MotionEvent event) {
        if (mGalleryFastScroller != null
                && mGalleryFastScroller.onInterceptHoverEvent(event)) {
            return true;
        }
        return super.onInterceptHoverEvent(event);
    }

    /**
     * Gives a MediaListAdapter the column count used for sections, then has the scroller rebuild
     * them; other adapter types get only the rebuild.
     */
    public void setFastScrollerDirty(int numColumn) {
        ListAdapter listAdapter = getAdapter();
        if(listAdapter != null && listAdapter instanceof MediaListAdapter) {
            ((MediaListAdapter)listAdapter).setSectionColumnNumber(numColumn);
        }
        if(mGalleryFastScroller != null) {
            mGalleryFastScroller.onSectionsChanged();
        }
    }

    /**
     * Intended for use after the sticky menu changes visibility, so the scroller's extra top
     * matches the current menu height.
     */
    public void notifyStickyMenuVisibilityChanged() {
        // re-set top
        if(mGalleryFastScroller != null) {
            int stickyHeight = getStickyMenuHeight();
            mGalleryFastScroller.setExtraTop(stickyHeight);
        }
    }

    /**
     * Pairs with onDetachedFromWindow, which unregisters and nulls the observer. The null check
     * avoids a second registration when setAdapter already added one.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        ListAdapter adapter = getAdapter();
        if(adapter != null && mDataSetObserver == null) {
            mDataSetObserver = new AdapterDataSetObserver();
            adapter.registerDataSetObserver(mDataSetObserver);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        ListAdapter adapter = getAdapter();
        if(adapter != null && mDataSetObserver != null) {
            adapter.unregisterDataSetObserver(mDataSetObserver);
            mDataSetObserver = null;
        }

    }

    /**
     * Inner class so it can reach mGalleryFastScroller; both change and invalidation rebuild the
     * sections.
     */
    class AdapterDataSetObserver extends DataSetObserver {
        @Override
        public void onChanged() {
            super.onChanged();

            if(mGalleryFastScroller != null) {
                mGalleryFastScroller.onSectionsChanged();
            }
        }

        @Override
        public void onInvalidated() {
            super.onInvalidated();

            if(mGalleryFastScroller != null) {
                mGalleryFastScroller.onSectionsChanged();
            }

        }
    } // end of AdapterDataSetObserver

    /**
     * Draws after the children, so the fill covers item content behind the menu strip. It draws
     * only when idle, at item 0, and with a visible menu of positive height.
     */
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            return;
        }
        if (getFirstVisiblePosition() != 0) {
            return;
        }
        if (mStickyMenuCallback == null
                || mStickyMenuCallback.getVisibility() != View.VISIBLE) {
            return;
        }
        int stickyMenuHeight = mStickyMenuCallback.getMenuHeight();
        if (stickyMenuHeight <= 0) {
            return;
        }

        // paint the area covered by the sticky menu with the app background
        // color, measured from the first non-null child in the top row
        final int column = getNumColumns();
        for(int index=0; index<column; index++) {
            View firstView = getChildAt(index);
            if(firstView == null) continue;
            int firstViewTop = firstView.getTop();

            // Example: a top-row child at y = -30 with a 120 px menu fills 0..90, while a child at
            // -150 gives -30 and nothing is drawn.
            int preDrawBottom = firstViewTop + stickyMenuHeight;
            if (preDrawBottom > 0) {
                canvas.drawRect(0, 0, getWidth(), preDrawBottom, mPaintAppBackground);
            }
            // Only the first non-null child in the top row is measured; the loop ends after it.
            return;
        }
    }

}
