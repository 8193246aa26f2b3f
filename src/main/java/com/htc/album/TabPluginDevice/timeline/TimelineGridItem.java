/*
 * Keeps a fixed pool of square thumbnail cells, one per slot up to the layout manager's
 * CELL_COUNT, created once in the constructor and added as children. bindMedia takes a cover media
 * whose collection is a TimelineCollection. It sets the visible count to the smaller of the number
 * of day sub-collections and CELL_COUNT, fills each cell with that day's cover and cached bitmap,
 * and hides the unused cells. onMeasure and onLayout then size and place only the first
 * visible-count cells in rows, so setThumbnailWidth and bindMedia must run before a layout pass
 * gives the cells a size. Release, update and reset calls are forwarded to the cells, addressed by
 * cell index.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ITimelineThumbnailsBinder;

import java.util.ArrayList;

public class TimelineGridItem extends ViewGroup implements ITimelineThumbnailsBinder {

    /**
     * Number of leading cells that are measured and laid out. It is set only in bindMedia, so it
     * stays 0 until then and no cell is placed.
     */
    private int mVisiblePhotoCount = 0;
    /**
     * Side in pixels of each square cell, set through setThumbnailWidth; 0 until that call.
     */
    private int mItemWidth = 0;
    /**
     * Gap between neighbouring cells; added to the cell side to get the step from one cell to the
     * next.
     */
    private int mCommonSpacing = 0;

    private TimelineLayoutManager mLayoutManager = null;

    /**
     * Cells in index order, where the index equals the view id and the sub index passed to
     * listeners. It stays null when the constructor gets no context or manager, and then most
     * methods do nothing.
     */
    private ArrayList<TimelineThumbnailItem2D> mCellList = null;
    private MediaCacheManager<GalleryMedia> mCacheManager = null;

    private IGridItem2DDataBindListener<ILayoutBinder> mThumbnailDataBindListener = null;

    public TimelineGridItem(Context context, TimelineLayoutManager timelineManager, MediaCacheManager<GalleryMedia> cacheManager) {
        super(context);

        mCommonSpacing = LayoutConstants.getCommonGridSpacing(context);

        mLayoutManager = timelineManager;
        mCacheManager = cacheManager;

        createThumbnailItems(context);
    }

    private void createThumbnailItems(final Context context) {

        if ((context != null) && (mLayoutManager != null)) {

            // CELL_COUNT is read only here, so the pool never grows and days beyond it are never
            // shown.
            final int MAX_CELL_COUNT = mLayoutManager.CELL_COUNT;

            mCellList = new ArrayList<TimelineThumbnailItem2D>(MAX_CELL_COUNT);

            TimelineThumbnailItem2D item = null;

            for (int n = 0; n < MAX_CELL_COUNT; n++) {

                item = new TimelineThumbnailItem2D(context);

                // each cell's id is its index in the cell list
                item.setId(n);

                mCellList.add(item);

                addView(item);
            }
        }
    }

    @Override
    public void setThumbnailWidth(int w) {

        mItemWidth = w;
    }

    @Override
    public void setOnClickListener(OnClickListener l) {

        // The container drops its own click listener and gives l to every cell, so the clicked
        // view is always a cell and its id is its index.
        super.setOnClickListener(null);

        if (mCellList != null) {

            for (TimelineThumbnailItem2D thumbView : mCellList) {

                thumbView.setOnClickListener(l);
            }
        }
    }

    @Override
    public int getVisibleThumbnailCount() {

        return mVisiblePhotoCount;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int w = 0;
        int p = 0;
        int c = 0;

        int n = 0;

        w = mItemWidth;
        p = mCommonSpacing;
        c = w + p;

        n = 0;

        if ((mCellList == null) || (mLayoutManager == null)) {

            // do nothing
        } else {

            // The column count is fetched on every layout pass rather than cached.
            final int col = mLayoutManager.getColumnCount(getContext());

            // A zero column count would divide by zero in the position math below, so no cell is
            // placed.
            if (col == 0) {

                // column count is 0. Should not be happen
            } else {

                int h = 0;
                int v = 0;

                for (TimelineThumbnailItem2D view : mCellList) {

                    if (n < mVisiblePhotoCount) {

                        // Example: side 100, spacing 10 and 3 columns give a step of 110, so cell
                        // 4 sits in column 1, row 1 at (110, 110) and spans to (210, 210),
                        // relative to this view.
                        h = (n % col) * c;
                        v = (n / col) * c;

                        if (view != null) {

                            view.layout(h, v, h + w, v + w);
                        }

                        n++;
                    } else {
                        // Cells past the visible count keep their old bounds; bindMedia has
                        // already set them GONE.
                        break;
                    }
                }
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (mCellList != null) {

            // Each visible cell is measured exactly w by w, matching the square box onLayout gives
            // it.
            final int measure_w = MeasureSpec.makeMeasureSpec(mItemWidth, MeasureSpec.EXACTLY);

            View view = null;

            int n = 0;

            for (TimelineThumbnailItem2D item : mCellList) {

                view = item;

                if (n >= mVisiblePhotoCount) {

                    break;
                } else {
                    if (view != null) {
                        view.measure(measure_w, measure_w);
                    }
                    n++;
                }
            }

            // The group takes the sizes offered by the parent whatever their mode.
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
        }
    }

    @Override
    public void bindMedia(Context context, int index, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {

        // Input that is not a CoverMedia leaves every cell and the visible count unchanged.
        if ((mCacheManager != null) && (mLayoutManager != null) && (mCellList != null) && (media != null) && (media instanceof CoverMedia)) {

            final CoverMedia coverMedia = (CoverMedia) media;

            final GalleryCollection collection = coverMedia.getCollection();

            GalleryBitmapDrawable internalBitmapDrawable = null;

            int imageListSize = 0;

            // Step 1: get timeline collection list, day collection list
            if ((collection != null) && (collection instanceof TimelineCollection)) {
                final TimelineCollection timelineCollection = (TimelineCollection) collection;

                final ArrayList<TimelineCollection> dayCollectionList = timelineCollection.getSubCollectionList();

                // A null day list counts as zero days, so every cell is bound empty and hidden.
                imageListSize = (dayCollectionList != null) ? dayCollectionList.size() : 0;

                // Example: 7 days with CELL_COUNT 4 gives a visible count of 4, while 2 days gives
                // 2.
                final int MAX_THUMB_COUNT = mLayoutManager.CELL_COUNT;

                // Step 2: determine visible count
                mVisiblePhotoCount = (imageListSize > MAX_THUMB_COUNT) ? MAX_THUMB_COUNT : imageListSize;

                int n = 0;

                // The header count shifts each day index when it is turned into a cache index, so
                // day n is looked up at position n + headerCount of this row.
                final int headerCount = mLayoutManager.getHeaderCount();

                // Step 3: bind view item
                for (TimelineThumbnailItem2D view : mCellList) {

                    // /////////////////////////////////////////////////////////////////
                    // Prepare default view data
                    int visibleState = View.GONE;

                    // don't bind bitmap
                    internalBitmapDrawable = null;

                    // default type
                    view.setType(2);

                    int cacheIndex = 0;

                    // Stays null for cells past the last day and for null day entries, so those
                    // cells are bound with null media and a null bitmap.
                    CoverMedia subCoverMedia = null;

                    // The loop runs over every cell, not just the visible ones, so cells left over
                    // from an earlier, longer binding are cleared and set GONE.
                    if (n < imageListSize) {

                        // Step 3-1 : identification photo index is less than valid day collection list size
                        final TimelineCollection dayCollection = dayCollectionList.get(n);

                        if (dayCollection != null) {

                            visibleState = View.VISIBLE;

                            // dummy collections are shown disabled
                            if ("collection_timeline_dummy" != dayCollection.getType()
                                    && !"collection_timeline_dummy".equals(dayCollection.getType())) {

                                view.setEnabled(true);

                            } else {

                                view.setEnabled(false);
                            }

                            // convert to masterList's cacheIndex
                            cacheIndex = mLayoutManager.convertToMediaCacheIndex(index, n + headerCount);

                            // get bitmap from thumbnail manager
                            internalBitmapDrawable = mCacheManager.getBitmap(cacheIndex);

                            // setting primary text, get short display name
                            view.setPrimaryText(HtcConfigurationHelper.toUpperCase(context, dayCollection.getShortDisplayName()));

                            // get cover media
                            subCoverMedia = dayCollection.getCover();

                            // set gallery bitmap drawable information to cover media
                            if (subCoverMedia != null) {

                                // The cover gets the bitmap just read from the cache.
                                subCoverMedia.setGalleryBitmapDrawableState(internalBitmapDrawable);
                            }

                        }
                    }

                    // binder convert method
                    if (mThumbnailDataBindListener != null) {

                        // The listener gets the cell index, the cell and the cover, which may be
                        // null, before the cell binds its own data.
                        mThumbnailDataBindListener.onItemBindMediaData(n, view, subCoverMedia);
                    }

                    // bind media and set bitmap
                    view.bindMedia(context, n, subCoverMedia, internalBitmapDrawable);

                    if (visibleState != view.getVisibility()) {
                        // set visible state
                        view.setVisibility(visibleState);
                    }

                    // next one
                    n++;
                }
            }
        }
    }

    @Override
    public void removeFromParent(){
        // Only the cells are told to detach; the grid itself stays in its parent.
        if (mCellList != null) {

            for (TimelineThumbnailItem2D view : mCellList) {
                if (view != null){
                    view.removeFromParent();
                }
            }
        }
    }   
    

    @Override
    public View getMainView() {

        return this;
    }

    @Override
    public int viewIdentity() {

        return -1;
    }

    @Override
    public void reset() {

        if (mCellList != null) {

            for (TimelineThumbnailItem2D view : mCellList) {
                if (view != null){
                    view.reset();
                }
            }
        }
    }

    @Override
    public void onBitmapReleasedAt(int childIndex) {
        // Indices outside the cell list are ignored.
        if (mCellList != null && childIndex >= 0 && childIndex < mCellList.size()) {
            final TimelineThumbnailItem2D item = mCellList.get(childIndex);
            if (item != null) {
                item.onBitmapReleased();
            }
        }
    }

    @Override
    public TimelineThumbnailItem2D getSubView(int childIndex) {
        return (mCellList != null && childIndex >= 0 && childIndex < mCellList.size()) ? mCellList.get(childIndex) : null;
    }

    @Override
    public void onBitmapReleased() {

        if (mCellList != null) {

            for (TimelineThumbnailItem2D view : mCellList) {
                if (view != null){
                    view.onBitmapReleased();
                }
            }
        }
    }

    @Override
    public void onBitmapUpdateAt(int index, GalleryBitmapDrawable bitmapDrawable, GalleryMedia media, int quality) {

        if (mCellList != null) {

            if (index < mCellList.size()) {

                // The index is the cell index, as in bindMedia, and the update goes to that cell
                // whatever the visible count.
                final IItemLayoutBinder view = mCellList.get(index);

                if (view != null) {

                    view.onBitmapUpdate(media, bitmapDrawable);
                }
            }
        }
    }

    @Override
    public void setBindMediaDataListener(IGridItem2DDataBindListener listener) {
        
        // The listener is used from the next bindMedia call on; cells that are already bound are
        // not revisited.
        mThumbnailDataBindListener = listener;
    }
}
