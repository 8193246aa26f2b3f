/*
 * Lays out one timeline list row: a separator header, an optional video-highlight item and a
 * thumbnail grid container. The three children are created once in the constructor, using flags
 * read from the shared TimelineLayoutManager. bindMedia must run before measuring, because it
 * records the row position, the current orientation and the visible thumbnail count that onMeasure
 * and onLayout depend on. Clicks and long presses from the children are passed to the
 * IRemoteSelector as row position, sub index and view identity. Bitmap callbacks reach the right
 * child through getSubView by cache sub index.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IRemoteSelector;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;
import com.htc.sunny2.widget2d.interfaces.ITimelineThumbnailsBinder;

public class TimelineItemRow extends ViewGroup implements View.OnClickListener,View.OnLongClickListener,
    IListViewLayoutBinder
{

    /**
     * Refreshed from the resource configuration in bindMedia. Until the first bind it stays true,
     * which selects the stacked portrait layout.
     */
    private boolean mPortrait = true;

    /**
     * Read once from the layout manager at construction. When true, the row itself is the click
     * target, and the separator and highlight get no click listeners of their own.
     */
    protected boolean mViewClickByTimeGrouping = false;
    private int mCommonSpacing = 0;
    private int mHighlightItemH = 0;
    private int mHighlightItemW = 0;
    private int mThumbnailsContainerH = 0;
    /**
     * Visible thumbnail count from the last bindMedia; onMeasure turns it into a grid row count.
     */
    private int mPhotoCount = 0;

    /**
     * List position of this row, set by bindMedia and sent as the first argument of every selector
     * callback. Position 0 also reserves the sticky menu height in measure and layout.
     */
    protected int mPosition = 0;

    protected TimelineLayoutManager mLayoutManager = null;
    protected MediaCacheManager<GalleryMedia> mCacheManager = null;

    protected TimelineSeparator mSeparator = null;
    protected TimelineVideoHighlightsItem mVideoHighlightViewItem = null;
    protected ITimelineThumbnailsBinder mThumbnailsContainer = null;
    /**
     * Loaded lazily the first time a click listener is attached. It is used both as the background
     * and drawn again over the children in dispatchDraw.
     */
    private Drawable mDrawableSelector = null;

    protected IRemoteSelector mViewSelector = null;
    private IStickyMenuCallback mStickyMenuCallback = null;
    public TimelineItemRow(Context context,IRemoteSelector viewSelector,TimelineLayoutManager layoutMgr,MediaCacheManager<GalleryMedia> mediaCacheMgr)
    {
        super(context);
        mViewSelector  = viewSelector;
        mLayoutManager = layoutMgr;
        mCacheManager  = mediaCacheMgr;
        // Children are created here, so the layout manager's enable flags must already be set when
        // the row is constructed.
        initDefaultComponents(context);
    }
    private void initDefaultComponents(Context context)
    {
        // Without a context or manager no children are created, and later measure, layout and bind
        // calls skip every child branch.
        if(context == null || mLayoutManager == null)return;
        // Must be read before the create methods below, because each of them checks it to decide
        // which listeners to attach.
        mViewClickByTimeGrouping = mLayoutManager.isEnableTimeGroupingClick(); // whole Timeline item handles the click
        if (mViewClickByTimeGrouping )
        {
            setClickable(true);
            setOnClickListener(this);
        } else
        {
            setClickable(false);
        }
        mCommonSpacing = LayoutConstants.getCommonGridSpacing(context);
        mSeparator = createSeparatorItem(context);
        if(mSeparator != null){
            mSeparator.setId(R.id.timelineview_header);
            addView(mSeparator);
        }
        
        mVideoHighlightViewItem = createVideoHighlightsItem(context);
        if(mVideoHighlightViewItem != null){
            mVideoHighlightViewItem.setId(R.id.timelineview_videohighlights);
            addView(mVideoHighlightViewItem);
        }

        mThumbnailsContainer = createThumbnailsContainer(context);
        if(mThumbnailsContainer != null){
            View item = mThumbnailsContainer.getMainView();
            item.setId(R.id.timelineview_thumbnails_container);
            addView(item);
        }
    }

    /**
     * The separator is always created. It listens for clicks only when row-level clicking is off,
     * and for long presses only if the manager also enables that.
     */
    protected TimelineSeparator createSeparatorItem(Context context)
    {
        final TimelineSeparator result = new TimelineSeparator(context);
        if (!mViewClickByTimeGrouping )
        {
            result.setOnClickListener(this);
            if (mLayoutManager != null && mLayoutManager.isEnableLongPressSeparator())
                result.setOnLongClickListener(this);
        }

        return result;
    }

    /**
     * Returns null unless the manager enables the highlight item, so every later use of
     * mVideoHighlightViewItem is null-checked.
     */
    protected TimelineVideoHighlightsItem createVideoHighlightsItem(Context context)
    {
        TimelineVideoHighlightsItem result = null;
        if (mLayoutManager != null && mLayoutManager.hasVHItem() )
        {
            result = new TimelineVideoHighlightsItem(context);
            if (!mViewClickByTimeGrouping )
                result.setOnClickListener(this);
        }

        return result;
    }

    /**
     * The grid container gets this row as its click listener whatever the grouping flag is.
     */
    protected ITimelineThumbnailsBinder createThumbnailsContainer(Context context)
    {
        final TimelineGridItem result = new TimelineGridItem(context,mLayoutManager,mCacheManager);
        result.setOnClickListener(this);
        return result;
    }
    public void setStickyMenuCallback(IStickyMenuCallback stickyMenuCallback)
    {
        mStickyMenuCallback = stickyMenuCallback;
    }
    @Override
    public void onClick(View v) {
        if (mViewSelector != null && v instanceof ILayoutBinder)
        {
            ILayoutBinder layoutBinder = (ILayoutBinder)v;
            int gridViewIndex = 0;
            int viewIdentity = layoutBinder.viewIdentity();
            // only thumbnail views report their own grid index; other items report the group position
            if(4 == viewIdentity || 5 == viewIdentity )
            {
                gridViewIndex = v.getId();
            }
            if( Constants.DEBUG )Log.d2("TimelineItemRow","[TimelineItemRow][onClick] index: ",mPosition,", sub index: ",gridViewIndex,", view: ",viewIdentity );
            mViewSelector.onViewSelected(mPosition,gridViewIndex,viewIdentity);
        }else
        {
            if( Constants.DEBUG )Log.d2("TimelineItemRow","[TimelineItemRow][onClick] : ",mPosition);
        }
    }
    @Override
    public void setOnClickListener(View.OnClickListener l) {

       // The background changes only when the listener state changes. Attaching the first listener
       // loads and applies the selector, and clearing an existing listener removes the background.
       // Replacing one listener with another leaves the background as it is.
       boolean selfTurnOnOff = hasOnClickListeners();
       if(selfTurnOnOff)
       {
           if(l == null)
           {
               setBackground(null);
           }
       }else
       {
           if(l != null)
           {
               if(mDrawableSelector == null)  mDrawableSelector = CustHtcStyleable.getDrawableGridViewSelector(getContext());
               setBackground(mDrawableSelector);
           }
       }
        super.setOnClickListener(l);
    }
    @Override
    public boolean onLongClick(View v) {
        boolean result = false;
        if (mViewSelector != null)
        {
            // Long presses are always reported with sub index 0, and return true only when a
            // selector is present to receive them.
            ILayoutBinder layoutBinder = (ILayoutBinder)v;
            int viewIdentity = layoutBinder.viewIdentity();
            mViewSelector.onViewLongPressed(mPosition,0,viewIdentity);
            result = true;
        }
        return result;
    }
    @Override
    protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec)
    {
        final Context context = getContext();
        if(context == null || mLayoutManager == null) return;
        // Only the parent's width is used; the height is built from the children instead of from
        // heightMeasureSpec.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        int separatorH = 0;
        int thumbnailW = 0;

        if(mSeparator != null){
            // A height spec of 0 is UNSPECIFIED with size 0, so the separator chooses its own
            // height.
            mSeparator.measure(widthMeasureSpec, 0);
            separatorH = mSeparator.getMeasuredHeight();
        }
        // These getters recompute the counts from the current configuration, so a rotation takes
        // effect on the next measure.
        final int MAX_COLUMN_COUNT = mLayoutManager.getColumnCount(context);
        final int MAX_ROW_COUNT = mLayoutManager.getRowCount(context);
        final int MAX_CELL_COUNT = mLayoutManager.CELL_COUNT;
        if(mVideoHighlightViewItem != null){
            // Portrait puts the highlight full-width above the grid; landscape gives it a fixed
            // width and height at the left.
            if(mPortrait){
                mHighlightItemH = LayoutConstants.getParamsTimelineHighlightItemHeightPort(context);
                mHighlightItemW = width;
            }else{
                mHighlightItemW = LayoutConstants.getParamsTimelineHighlightItemWidthLand(context);
                mHighlightItemH = LayoutConstants.getParamsTimelineHighlightItemHeightLand(context);
            }
            mVideoHighlightViewItem.measure(MeasureSpec.makeMeasureSpec(mHighlightItemW, MeasureSpec.EXACTLY),
                                            MeasureSpec.makeMeasureSpec(mHighlightItemH, MeasureSpec.EXACTLY));
        }

        if(mThumbnailsContainer != null){
            // Rows are rounded up and capped at the manager's row count. With 4 columns and 10
            // photos, remainder 2 gives 10/4+1 = 3 rows. 12 or more photos use the maximum row
            // count directly.
            final int remainder = (mPhotoCount % MAX_COLUMN_COUNT);
            final int offset = remainder > 0 ? 1 : 0;
            final int row = mPhotoCount >= MAX_CELL_COUNT ? MAX_ROW_COUNT : ( (mPhotoCount / MAX_COLUMN_COUNT) + offset);
            int itemW = 0;
            if(mPortrait){//Portrait Mode
                // Example: width 1080, spacing 6 and 4 columns give (1080-18)/4 = 265 per
                // thumbnail. For 3 rows the grid height is 271*3-6 = 807.
                thumbnailW = calculateThumbnailWidth(width, MAX_COLUMN_COUNT);
                mThumbnailsContainerH = calculateThumbnailsContainerHeight(thumbnailW, row);
                itemW = width;
                // The trailing mCommonSpacing is the gap that onLayout leaves between the
                // highlight and the grid.
                height = mHighlightItemH + separatorH + mThumbnailsContainerH + mCommonSpacing;
            }else{//Landscape Mode
                if(mVideoHighlightViewItem != null){
                    // In landscape the grid takes the width left beside the highlight item and its
                    // spacing gap.
                    itemW = width - mHighlightItemW - mCommonSpacing;
                }else{
                    itemW = width;
                }
                thumbnailW = calculateThumbnailWidth(itemW, MAX_COLUMN_COUNT);
                mThumbnailsContainerH = calculateThumbnailsContainerHeight(thumbnailW, row);
                if(mThumbnailsContainerH < mHighlightItemH){//at least as tall as the highlight item
                    mThumbnailsContainerH = mHighlightItemH;
                }
                // After the clamp above, the larger value is always the grid height, so the row is
                // the separator plus that height.
                height = separatorH + (mThumbnailsContainerH > mHighlightItemH ? mThumbnailsContainerH : mHighlightItemH);
            }

            // The container is told the thumbnail size before its own measure, so its cells match
            // the height computed here.
            mThumbnailsContainer.setThumbnailWidth(thumbnailW);

            View item = mThumbnailsContainer.getMainView();
            item.measure(MeasureSpec.makeMeasureSpec(itemW, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(mThumbnailsContainerH, MeasureSpec.EXACTLY));
        }
        // Reported only once per manager. The first measured row supplies separator plus highlight
        // height, and thumbnail plus spacing as one grid row's height. getFirstItemDecodeIndex
        // uses both values.
        if(mLayoutManager.NEED_SETUP_ITEM_HEIGHT)
            mLayoutManager.setUpItemHeightForDecode(
                mHighlightItemH + separatorH, mCommonSpacing + thumbnailW);
        // The first row also reserves space for the sticky menu, matching the top offset used in
        // onLayout.
        if(mPosition == 0 && mStickyMenuCallback != null )
        {
            height += mStickyMenuCallback.getMenuHeight();
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // Children are placed from the sizes stored during onMeasure, so a measure with the same
        // bound data must come first.
        final int w = r - l;
        int separatorH = 0;
        int offset = 0;
        int top = 0;
        int left = 0;
        
        if(mPosition == 0 && mStickyMenuCallback != null )
        {
            top += mStickyMenuCallback.getMenuHeight();// leave room for the sticky menu
            offset = top;
        }
        if(mSeparator != null){
            separatorH = mSeparator.getMeasuredHeight();
            mSeparator.layout(left, top, w, top + separatorH);
            offset += separatorH;
        }

        if(mVideoHighlightViewItem != null){
            // The highlight spans from the left edge to mHighlightItemW, directly under the
            // separator, in both orientations.
            mVideoHighlightViewItem.layout(left, offset, mHighlightItemW, offset + mHighlightItemH);
        }

        if(mThumbnailsContainer != null){
            top = offset;
            View item = mThumbnailsContainer.getMainView();
            // Portrait stacks the grid below the highlight plus one spacing. Landscape places it
            // beside the highlight at the same top, or below the separator plus a spacing when
            // there is no highlight.
            if(mPortrait){
                top = offset + mHighlightItemH + mCommonSpacing;
            }else{
                if(mVideoHighlightViewItem != null)
                    left = mHighlightItemW + mCommonSpacing;
                else
                    top = offset + mCommonSpacing;
            }
            item.layout(left, top, r, top + mThumbnailsContainerH);
        }
    }

    protected int calculateThumbnailWidth(int width,int columnNum){
        // The gaps between columns are subtracted before dividing; integer division drops the
        // leftover pixels.
        int tw = (width - (mCommonSpacing * (columnNum - 1))) / columnNum;
        return tw;
    }

    protected int calculateThumbnailsContainerHeight(int thumbnailW, int rowNumber){
        final int rowHeight = (thumbnailW + mCommonSpacing);
        // Each row adds its thumbnail plus one spacing, and the spacing after the last row is
        // taken off again.
        int th = (rowHeight * rowNumber) - mCommonSpacing;
        return th;
    }

    @Override
    public void removeAllViews()
    {
        // References are cleared so that later measure, layout and bind calls skip the removed
        // children.
        super.removeAllViews();
        mSeparator = null;
        mVideoHighlightViewItem = null;
        mThumbnailsContainer = null;
    }
    @Override
    public void bindMedia(Context context, int position, GalleryMedia info, GalleryBitmapDrawable gbd)
    {
        // The position is stored even when binding is skipped, so selector callbacks still carry
        // the new position.
        mPosition = position;
        if( mCacheManager != null && mLayoutManager != null && info != null && context != null)
        {
            // Orientation is captured here, not in onMeasure, so the layout follows the
            // configuration seen at bind time.
            mPortrait = (Configuration.ORIENTATION_PORTRAIT == context.getResources().getConfiguration().orientation);
            if (mSeparator != null) {
                mSeparator.bindMedia(context, position, info, null);
            }

            if(mLayoutManager.hasVHItem())
            {
                if(mVideoHighlightViewItem != null)
                {
                    final int index = 0;
                    // Sub index 0 is the highlight slot. With 13 cache slots per row (12 cells
                    // plus one), row 2 reads cache entry 26.
                    final int ptrIndex = mLayoutManager.convertToMediaCacheIndex(position, index);
                    GalleryBitmapDrawable drawable = mCacheManager.getBitmap(ptrIndex);
                    info.setGalleryBitmapDrawableState(drawable);
                    mVideoHighlightViewItem.bindMedia( context, position, info, drawable);
                }
            }

            if(mThumbnailsContainer != null){
                mThumbnailsContainer.bindMedia(context, position, info, null);
                // The count read back here sets the grid row count in the next onMeasure.
                mPhotoCount = mThumbnailsContainer.getVisibleThumbnailCount();
            }
        }else{
            Log.w2("TimelineItemRow","[HTCAlbum][TimelineItemRow][bindMedia]: CacheMgr isNULL(",mCacheManager == null,"), LayoutMgr isNULL(",mLayoutManager == null,"), Media isNULL(",info == null,")");
        }
    }

    @Override
    public void reset() {
        // Forwards to every existing child. removeFromParent and onBitmapReleased below reach only
        // the highlight and the grid.
        if(mSeparator != null){
            mSeparator.reset();
        }

        if(mVideoHighlightViewItem != null){
            mVideoHighlightViewItem.reset();
        }

        if(mThumbnailsContainer != null){
            mThumbnailsContainer.reset();
        }
    }

    @Override
    public void removeFromParent() {
        if(mVideoHighlightViewItem != null){
            mVideoHighlightViewItem.removeFromParent();
        }

        if(mThumbnailsContainer != null){
            mThumbnailsContainer.removeFromParent();
        }
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        return mViewClickByTimeGrouping? 8: -1;
    }

    @Override
    public void onBitmapUpdateAt(int index, GalleryBitmapDrawable gbd, GalleryMedia info, int quality)
    {
        // The index is a cache sub index: 0 is the highlight, and higher values go to the grid
        // through getSubView.
        View view = getSubView(index);
        if (view != null)
        {
            if(view instanceof IItemLayoutBinder){
                ((IItemLayoutBinder)view).onBitmapUpdate(info, gbd);
            }
        }
    }
    @Override
    public void onBitmapReleasedAt(int index)
    {
        View view = getSubView(index);
        if (view != null)
        {
            if(view instanceof IItemLayoutBinder){
                ((IItemLayoutBinder)view).onBitmapReleased();
            }
        }
    }

    @Override
    public void onBitmapReleased() {
        if(mVideoHighlightViewItem != null){
            mVideoHighlightViewItem.onBitmapReleased();
        }

        if(mThumbnailsContainer != null){
            mThumbnailsContainer.onBitmapReleased();
        }
    }

    @Override
    public View getSubView(int index)
    {
        View result = null;
        if (mLayoutManager == null) return result;
        // Sub index 0 always means the highlight, and gives null when the highlight is disabled.
        // Other indexes are shifted by the header count, so sub index 5 becomes grid cell 4.
        if (index == 0)
        {
            if(mLayoutManager.hasVHItem() && mVideoHighlightViewItem != null)
                result = (View)mVideoHighlightViewItem;
        } else
        {
            index -= mLayoutManager.getHeaderCount();
            if(mThumbnailsContainer != null)
                result = mThumbnailsContainer.getSubView(index);
        }
        return result;
    }
    
    public boolean inThumbnailContainerInitialRange(int position ){
        // every position is treated as in range
        return true;
    }
    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // The selector is drawn again after the children so it shows over them as well as behind
        // them.
        if(hasOnClickListeners() && mDrawableSelector != null)
        mDrawableSelector.draw(canvas);
    }
    @Override
    public void setBindMediaDataListener(IGridItem2DDataBindListener listener)
    {
        // Only the grid receives the listener; nothing happens if the container was never created
        // or has been removed.
        if(mThumbnailsContainer != null)
        {
            mThumbnailsContainer.setBindMediaDataListener(listener);
        }
    }
}
