/*
 * A scrolling strip of thumbnail cells for one timeline collection that also supplies the getView
 * and view-type calls TimelineScrollItemAdapter forwards to its binder. bindMedia takes a
 * CoverMedia, keeps its collection's id, photo count and row index, and pushes the collection's
 * cover list into the adapter. getView then maps each adapter position through the
 * TimelineLayoutManager to a MediaCacheManager index and binds the cached bitmap to a
 * TimelineThumbnailItem2D. After a touch, scroll offsets are saved per collection id in an
 * ITimelineScrollPosRecorder, and they are restored in the first pre-draw pass after construction
 * or reset. Touch results can yield to the parent for time-grouping clicks and for drawer pulls
 * that start near the left edge.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.ListAdapter;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.widget2d.interfaces.IAdapterViewBinder;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ITimelineThumbnailsBinder;

public class TimelineScrollItem extends CrabWalkView implements IAdapterViewBinder, ITimelineThumbnailsBinder {
    private static String LOG_TAG = "TimelineScrollItem";

    /**
     * Id of the bound collection, used as the key for both saving and restoring the scroll
     * position; null until bindMedia sees a CoverMedia with a collection, so nothing is saved or
     * restored before then.
     */
    private String mKey = null;
    /**
     * True only while the latest touch action was DOWN, UP or MOVE; it is cleared by other actions
     * and by reset, and onScroll saves positions and restarts precaching only while it is set.
     */
    private boolean mIsTouchedBeforeScroll = false;
    private TimelineLayoutManager mLayoutManager = null;
    private MediaCacheManager<GalleryMedia> mCacheManager = null;
    /**
     * X of the last DOWN or MOVE in an armed drawer-margin gesture, in this view's coordinates,
     * compared with the next MOVE to detect rightward motion.
     */
    private float mOldScrollX = 0f;
    private boolean mPressDownInDrawerMarginThreshold = false;
    private boolean mEnablePullingDrawerMode = false;
    /**
     * Row index given to bindMedia, passed to convertToMediaCacheIndex in getView.
     */
    private int mIndex = 0;
    /**
     * Full photo count of the collection, which can exceed the cells shown; it feeds the "more"
     * label on the last cell.
     */
    private int mRealPhotoCount = 0;
    private ITimelineScrollPosRecorder mPosRecorder;
    private IGridItem2DDataBindListener<ILayoutBinder> mThumbnailDataBindListener = null;
    private TimelineScrollItemAdapter mAdapter = null;
    /**
     * First visible position at the last touched scroll; precaching restarts only when this
     * changes.
     */
    private int mFirstVisiblePosition = 0;
    private View.OnClickListener mOnClickListener = null;
    /**
     * Requests a one-time restore of the saved scroll position on the next pre-draw; set here and
     * by reset, cleared on detach and once the restore has been tried.
     */
    private boolean mNeedRecoverSelection = false;
    private ViewTreeObserver.OnPreDrawListener mOnPreDrawListener = null;

    public TimelineScrollItem(Context context, TimelineLayoutManager timelineManager, MediaCacheManager<GalleryMedia> cacheManager) {
        super(context);

        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setDividerWidth(LayoutConstants.getCommonGridSpacing(context));

        mLayoutManager = timelineManager;
        mCacheManager = cacheManager;
        // Makes the first pre-draw after attach try to restore the position saved for mKey.
        mNeedRecoverSelection = true;

        registerScrollListener();
        
        //Release bitmaps of views moved to the scrap heap.
        setRecyclerListener(new RecyclerListener(){
            public void onMovedToScrapHeap(View view) {
                if (view != null && view instanceof ILayoutBinder) {
                    ((ILayoutBinder) view).onBitmapReleased();
                }
            }
        });//setRecyclerListener(
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);

        // Only a TimelineScrollItemAdapter is kept; any other adapter leaves mAdapter as it was,
        // so with none kept bindMedia and getView skip binding.
        if (adapter instanceof TimelineScrollItemAdapter) {
            mAdapter = (TimelineScrollItemAdapter) adapter;
        }
    }
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewTreeObserver observer = getViewTreeObserver();
        if(observer != null) {
            mOnPreDrawListener = new ViewTreeObserver.OnPreDrawListener(){
                public boolean onPreDraw() {
                    boolean proceedCurrentDrawing = true; //continue to draw
                    // The flag is cleared before the lookup, so the restore is tried once per
                    // request; a missing key, recorder or record just lets the frame draw as it
                    // is.
                    if(mNeedRecoverSelection) {
                        mNeedRecoverSelection = false;
                        String key = mKey;
                        ITimelineScrollPosRecorder r = mPosRecorder;
                        if(key != null && r != null) {
                            TimelineScrollPosRecorder.ScrollPosRecord record = r.getScrollPosRecord(key);
                            if(record != null) {
                                setSelectionFromLeft(record.getFirstVisibleItemPos(), record.getFirstVisibleItemLeft());
                                // Returning false cancels this draw pass, so the frame is drawn
                                // again at the restored offset.
                                proceedCurrentDrawing = false; //cancel current drawing
                            }
                        }
                    }
                    return proceedCurrentDrawing;
                }
            };
            // addOnPreDrawListener throws IllegalStateException on an observer that is no longer
            // alive; the error is only logged, and in that case no restore runs.
            try {
                observer.addOnPreDrawListener(mOnPreDrawListener);
            } catch (IllegalStateException e) {
                Log.w(LOG_TAG, "[onAttachedToWindow] add PreDrawListener fail: "+e);
            }
        } //if(observer != null) {
    } //protected void onAttachedToWindow() {
    
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels a pending restore, so after a reattach no restore happens unless reset runs
        // again.
        mNeedRecoverSelection = false;
        if( mOnPreDrawListener != null ) {
            ViewTreeObserver observer = getViewTreeObserver();
            if(observer != null) {
                try {
                    observer.removeOnPreDrawListener(mOnPreDrawListener);
                } catch (IllegalStateException e) {
                    Log.w(LOG_TAG, "[onDetachedFromWindow] remove PreDrawListener fail: "+e);
                }
            }
            // Dropped whether or not removal succeeded; each attach builds a new listener.
            mOnPreDrawListener = null;
        } //if( mOnPreDrawListener != null ) {
    }

    public void setScrollPosRecorder(ITimelineScrollPosRecorder r) {
        mPosRecorder = r;
    }

    private void registerScrollListener() {
        setOnScrollListener(new OnScrollListener() {
            public void onScrollStateChanged(AbsCrabWalkView view, int scrollState) {
            }

            public void onScroll(AbsCrabWalkView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Only scrolls that follow a touch are recorded, so scroll callbacks with no touch
                // since reset leave the saved record alone.
                if (mIsTouchedBeforeScroll) {
                    View firstVisibleChild = view.getChildAt(0);
                    if (firstVisibleChild != null) {
                        int left = firstVisibleChild.getLeft();
                        ITimelineScrollPosRecorder r = mPosRecorder;
                        // Saves the adapter position and left edge of child 0; for example,
                        // position 3 at left -40 is saved as (3, -40) and later restored with
                        // setSelectionFromLeft(3, -40).
                        if(r!=null) r.setScrollPosRecord(mKey, firstVisibleItem, left);
                    }

                    //Update MediaCacheManage cache.
                    if(mCacheManager!=null && mFirstVisiblePosition!=firstVisibleItem){
                        // Precaching restarts only when the first visible position moves to
                        // another item, not on every pixel of scrolling.
                        mCacheManager.restartPrecache(true);
                        mFirstVisiblePosition = firstVisibleItem;
                    }
                }
            }
        });
    }

    @Override
    public void bindMedia(Context context, int index, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
        String contentDescription = HelperUtil.getTimelineScrollItemContentDescription(context, media);
        // The description is set only when it differs from the current one.
        if (contentDescription != null && !(contentDescription.equals(getContentDescription()))) {
            setContentDescription(contentDescription);
        }

        // The content description has already been updated here, so it changes even when the rest
        // of the binding is skipped.
        if (mAdapter == null || media == null || mCacheManager == null || mLayoutManager == null) {
            return;
        }

        // Only a CoverMedia with a collection rebinds the strip; any other media changes nothing
        // but the description.
        if (media instanceof CoverMedia){
            GalleryCollection collection = ((CoverMedia) media).getCollection();
            if (collection == null)
                return;
            mRealPhotoCount = collection.getPhotoCount();
            mKey = collection.getId();
            mIndex = index;
            CoverMediaList coverList = collection.getCoverList();
            // The adapter caps the list at CELL_COUNT cells, and notifyDataSetChanged makes the
            // strip call getView again for the new covers.
            mAdapter.updateList(coverList);
            mAdapter.notifyDataSetChanged();
        }
    }
    
    //--- Implement ITimelineThumbnailsBinder interface. ---
    public int getVisibleThumbnailCount() {
        // This is the adapter's capped count, not the collection's full photo count, and it is 0
        // with no adapter.
        int count = 0;
        if (mAdapter != null) {
            count = mAdapter.getCount();
        }//if (mAdapter != null) {
        return count;
    }
    
    /**
     * Passes the call on to every current child that is an IItemLayoutBinder.
     */
    public void removeFromParent() {
        int size = getChildCount();
        for (int i=0; i<size;i++) {
            View child = getChildAt(i);
            if (child!=null && child instanceof IItemLayoutBinder) {
                ((IItemLayoutBinder)child).removeFromParent();
            }
        }
    }

    public View getMainView() {
        return this;
    }

    public int viewIdentity() {
        return -1;
    }

    /**
     * Prepares for reuse: children are reset, the touch flag is cleared, and a restore is
     * requested for whatever mKey holds when the next pre-draw runs.
     */
    public void reset() {
        int size = getChildCount();
        for (int i=0; i<size;i++) {
            View child = getChildAt(i);
            if (child!=null && child instanceof IItemLayoutBinder) {
                ((IItemLayoutBinder)child).reset();
            }
        }
        mIsTouchedBeforeScroll = false;
        mNeedRecoverSelection = true;
    }

    /**
     * i is an adapter position and is turned into a child index by subtracting the first visible
     * position; with first visible 3, i = 5 is child 2. A position that is off screen gives no
     * child and does nothing.
     */
    public void onBitmapReleasedAt(int i) {
        if(i>=0) {
            int f = getFirstVisiblePosition();
            View mcell = getChildAt(i-f);
            if (mcell!=null && mcell instanceof IItemLayoutBinder) {
                ((IItemLayoutBinder)mcell).onBitmapReleased();
            }
        }
    }
    
    /**
     * Uses the same position-to-child mapping as onBitmapReleasedAt; it returns null when the
     * position is off screen or the child is not a TimelineThumbnailItem2D.
     */
    public TimelineThumbnailItem2D getSubView(int i) {
        TimelineThumbnailItem2D cell = null;
        if(i>=0) {
            int f = getFirstVisiblePosition();
            View mcell = getChildAt(i-f);
            if (mcell!=null && mcell instanceof TimelineThumbnailItem2D) {
                cell = (TimelineThumbnailItem2D)mcell;
            }
        }
        return cell;
    }    
    
    /**
     * Releases bitmaps of all current children, not of this view.
     */
    public void onBitmapReleased() {
        int size = getChildCount();
        for (int i=0; i<size;i++) {
            View child = getChildAt(i);
            if (child!=null && child instanceof IItemLayoutBinder) {
                ((IItemLayoutBinder)child).onBitmapReleased();
            }
        }
    }    
    
    public boolean onTouchEvent(MotionEvent ev) {
        int actionCode = ev.getAction();
        switch (actionCode) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_MOVE:
                // Marks a touch so the next onScroll callbacks save the position.
                mIsTouchedBeforeScroll = true;
                break;
            default:
                mIsTouchedBeforeScroll = false;
                break;
        }

        //Process touch event.
        boolean result = super.onTouchEvent(ev);
        
        //Note: Report the event as unhandled when enabling time grouping click.
        if (mLayoutManager != null && mLayoutManager.isEnableTimeGroupingClick()) {
            // super has already processed the event; only the value returned to the caller
            // changes.
            result = false;
        }

        // Runs after super on every event, so the drawer check sees the same events as the strip.
        checkNeedDisallowInterceptTouchEvent(ev);
        return result;
    }
    
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        boolean result = super.onInterceptTouchEvent(ev);
        
        //Never intercept when enabling time grouping click.
        if(mLayoutManager!=null && mLayoutManager.isEnableTimeGroupingClick()){
            // super still sees the event, but the strip never takes the gesture over from its
            // children.
            result = false;
        }

        checkNeedDisallowInterceptTouchEvent(ev);   
        return result;
    }

    /**
     * Acts only in pulling-drawer mode. A DOWN whose x in the parent's coordinates (event x plus
     * this view's left) is below the drawer margin arms the gesture; for example, with left 0 and
     * margin 30, a DOWN at x 20 arms it. A later MOVE to x 25 then lets the parent intercept. UP
     * and any action other than DOWN or MOVE disarm it.
     */
    private void checkNeedDisallowInterceptTouchEvent(MotionEvent ev) {
        if(mEnablePullingDrawerMode) {
            int actionCode = ev.getAction();
            switch (actionCode) {
                case MotionEvent.ACTION_DOWN:
                    float x = ev.getX()+getLeft(); //Need to add pos X in viewGroup. 
                    if( x < LayoutConstants.getDrawerMarginThreshold(getContext()) ){
                        mPressDownInDrawerMarginThreshold = true;
                        mOldScrollX = ev.getX();
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    mPressDownInDrawerMarginThreshold = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    //Let the parent intercept when moving right after pressing down in the drawer margin.
                    if(mPressDownInDrawerMarginThreshold){
                        float oldX = mOldScrollX ;
                        float newX = ev.getX();
                        mOldScrollX = newX;
                        // Only rightward motion releases the parent; a move left or in place keeps
                        // the current intercept state.
                        if(newX > oldX) {
                             ViewParent parent = getParent();
                             // Passing false lets the parent intercept this gesture again.
                             if(parent!=null) parent.requestDisallowInterceptTouchEvent(false);
                        }                   
                    }
                    break;
                default:
                    mPressDownInDrawerMarginThreshold = false;
                    break;
            }
        } //if(mEnablePullingDrawerMode) {
    } //private void checkNeedDisallowInterceptTouchEvent(MotionEvent ev) {
    
    @Override
    public void onBitmapUpdateAt(int i, GalleryBitmapDrawable bitmapDrawable, GalleryMedia media, int quality) {
        // Maps the adapter position to a visible child as onBitmapReleasedAt does; positions that
        // are off screen are ignored.
        if(i>=0) {
            int f = getFirstVisiblePosition();
            View mcell = getChildAt(i-f);
            if (mcell!=null && mcell instanceof IItemLayoutBinder) {
                ((IItemLayoutBinder)mcell).onBitmapUpdate(media, bitmapDrawable);
            }
        }
    }
    
    @Override
    public void setThumbnailWidth(int w) {
    }
    
    public void enablePullingDrawerMode(boolean enable) {
        mEnablePullingDrawerMode = enable;
    }
    
    //Whether the child at the given item index lies horizontally within this view.
    public boolean inInitialRange(int i) {
        boolean b = false;
        View view = getChildAt(i-getFirstVisiblePosition());
        // Any overlap counts: with width 400, a child from -50 to 30 is in range, and edges
        // touching 0 or the width also count.
        if(view != null && view.getLeft() <= getWidth() && view.getRight() >= 0) {
            b = true;
        }
        return b;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
        IItemLayoutBinder thumbnailItem;
        // A recycled cell is detached and reset before rebinding; only newly built cells get the
        // click listener, because recycled ones already have it.
        if (convertView != null && convertView instanceof IItemLayoutBinder) {
            thumbnailItem = (IItemLayoutBinder) convertView;
            thumbnailItem.removeFromParent();
            thumbnailItem.reset();
        } else {
            thumbnailItem = new TimelineThumbnailItem2D(this.getContext());
            convertView = thumbnailItem.getMainView();

            //Note: Set onClickListener only once.
            setChildViewOnClickListener(convertView, mOnClickListener);
        }
        // The view id is set to the adapter position.
        convertView.setId(position); 

        // If the adapter, cache or layout manager is missing, the cell is returned unbound.
        if (mAdapter!=null && mCacheManager != null && mLayoutManager != null) {

            GalleryMedia thumbnailMedia = mAdapter.getItem(position);
            if (thumbnailMedia == null) {
                Log.w(LOG_TAG, "[TimelineScrollItem][getView] : skip 2: " + position);
            } else {
                int headerCount = mLayoutManager.getHeaderCount();
                // The position is offset by the layout manager's header count before it is
                // converted to a cache index for this row.
                int mediaCacheIndex = mLayoutManager.convertToMediaCacheIndex(mIndex, position + headerCount);
                GalleryBitmapDrawable drawable = mCacheManager.getBitmap(mediaCacheIndex);

                // The media gets the cached drawable's state before the listener and the cell bind
                // it.
                thumbnailMedia.setGalleryBitmapDrawableState(drawable);
                updateItemText(position, convertView);
                
                if (mThumbnailDataBindListener != null) {
                    mThumbnailDataBindListener.onItemBindMediaData(position, thumbnailItem, thumbnailMedia);
                }
                thumbnailItem.bindMedia(this.getContext(), position, thumbnailMedia, drawable);
            }
        } else {
            Log.w(LOG_TAG, "[TimelineScrollItem][getView] : skip 1: " + position);
        }
        return convertView;
    }
    
    /**
     * The last cell (CELL_COUNT - 1) shows how many photos are not shown as other cells; with
     * CELL_COUNT 8 and 20 photos it reads (20 - 8) + 1 = 13, shown as "13+", and the number is
     * capped at 999. Every other cell is cleared back to a plain thumbnail, which matters for
     * recycled views.
     */
    private void updateItemText(int position, View view) {
        if (view instanceof TimelineThumbnailItem2D && mLayoutManager != null) {
            TimelineThumbnailItem2D thumbnail = (TimelineThumbnailItem2D) view;
            
            int lastCellIndex = mLayoutManager.CELL_COUNT - 1;
            if (position == lastCellIndex) {
                //Last cell shows the "more" item.
                thumbnail.setType(1);
                thumbnail.enableShadowImage(true);
                int count = (mRealPhotoCount - mLayoutManager.CELL_COUNT) + 1;
                if (count >= 1000) count = 999;
                thumbnail.setPrimaryText(count+"+");
                // The "more" label is upper-cased for the current configuration.
                thumbnail.setSecondaryText(HtcConfigurationHelper.toUpperCase(getContext(), getContext().getResources().getString(R.string.gallery_timeline_scroll_view_more)));
            } else {
                thumbnail.setType(0);
                thumbnail.enableShadowImage(false);
                thumbnail.setPrimaryText(null);
                thumbnail.setSecondaryText(null);
            }
        }
    }//private void updateItemText(int position, View view) {

    /**
     * There is a single cell type, so the adapter may recycle any cell for any position.
     */
    public int getItemViewType(int position) {
        return 0;
    }

    public int getViewTypeCount() {
        return 1;
    }

    public void setBindMediaDataListener(IGridItem2DDataBindListener listener) {
        mThumbnailDataBindListener = listener;
    }
    
    /**
     * super is not called, so the listener goes to the thumbnail cells rather than this view. It
     * is kept for cells built later in getView and applied to the visible ones now.
     */
    public void setOnClickListener(View.OnClickListener listener) {
        if (mOnClickListener != listener) {
            mOnClickListener = listener;

            //Note: set onClickListener for the visible children.
            int firstVisibleIndex = getFirstVisiblePosition();
            int lastVisibleIndex = getLastVisiblePosition();
            // Visible positions map to child indices 0 to visibleCount - 1; for example, positions
            // 4 to 7 cover children 0 to 3.
            final int visibleCount = lastVisibleIndex - firstVisibleIndex + 1;
            for (int i = 0; i < visibleCount; i++) {
                setChildViewOnClickListener(getChildAt(i), listener);
            }
        }
    }

    private void setChildViewOnClickListener(View childView, View.OnClickListener listener) {
        // A null child or listener is skipped, so a null listener leaves existing child listeners
        // in place.
        if (childView != null && listener != null) {
            childView.setOnClickListener(listener);
            // setOnClickListener makes a view clickable; this turns clickability back off after
            // the listener is attached.
            childView.setClickable(false);
        }
    }
    
}
