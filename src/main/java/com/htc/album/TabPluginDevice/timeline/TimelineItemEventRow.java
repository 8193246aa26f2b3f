/*
 * Timeline row whose thumbnail container is a TimelineScrollItem backed by a
 * TimelineScrollItemAdapter rather than a fixed grid. Thumbnail side and container height are both
 * the fixed scroll-view thumbnail side. Item taps are passed to the row's view selector with the
 * row position, the tapped sub position and the tapped view's identity.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.widget.HtcAdapterView2;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IRemoteSelector;
import com.htc.sunny2.widget2d.interfaces.ITimelineThumbnailsBinder;

public class TimelineItemEventRow extends TimelineItemRow implements HtcAdapterView2.OnItemClickListener {

    public TimelineItemEventRow(final Context context, IRemoteSelector viewSelector, TimelineLayoutManager timelineManager, MediaCacheManager<GalleryMedia> cacheManager) {
        super(context, viewSelector, timelineManager, cacheManager);

        // The superclass constructor must already have set mThumbnailsContainer; if it is null or
        // of another type, the instanceof check fails and the drawer mode stays off.
        enablePullingDrawerMode(true);
    }

    @Override
    public int viewIdentity() {

        // Returns 7 only when mViewClickByTimeGrouping is set, and -1 otherwise.
        return mViewClickByTimeGrouping ? 7 : -1;
    }

    private void enablePullingDrawerMode(boolean enable) {
        final ITimelineThumbnailsBinder container = mThumbnailsContainer;
        if (container instanceof TimelineScrollItem) {
            ((TimelineScrollItem) container).enablePullingDrawerMode(enable);
        }
    }

    @Override
    protected ITimelineThumbnailsBinder createThumbnailsContainer(final Context context) {
        final TimelineScrollItem thumbnails = new TimelineScrollItem(context, mLayoutManager, mCacheManager);
        final TimelineScrollItemAdapter adapter = new TimelineScrollItemAdapter(context, mLayoutManager);
        // The adapter and the scroll item are linked both ways: the adapter binds its views
        // through the scroll item, and the scroll item displays the adapter.
        adapter.setAdapterViewBinder(thumbnails);
        thumbnails.setAdapter(adapter);

        // With time grouping on, no click listeners are set on the container, so its taps do not
        // reach onItemClick.
        if (!mViewClickByTimeGrouping) {
            thumbnails.setOnClickListener(this);
            thumbnails.setOnItemClickListener(this);
        }
        return thumbnails;
    }

    @Override
    protected int calculateThumbnailWidth(final int gridItemW, final int columnCount) {
        // Both arguments are ignored; every thumbnail gets the same fixed side.
        return LayoutConstants.getScrollViewThumbnailSide(getContext());
    }

    @Override
    protected int calculateThumbnailsContainerHeight(final int gridCellW, final int rowCount) {
        // The container height equals the thumbnail side, so it holds one thumbnail in height.
        return LayoutConstants.getScrollViewThumbnailSide(getContext());
    }

    public void setScrollPosRecorder(ITimelineScrollPosRecorder scrollPosRecorder) {
        ITimelineThumbnailsBinder binder = mThumbnailsContainer;
        if (binder instanceof TimelineScrollItem) {
            ((TimelineScrollItem) binder).setScrollPosRecorder(scrollPosRecorder);
        }
    }

    @Override
    public boolean inThumbnailContainerInitialRange(int photoIndex) {
        // Defaults to true when the container is not a TimelineScrollItem, so every photo index
        // then counts as in range.
        boolean inRange = true;
        ITimelineThumbnailsBinder binder = mThumbnailsContainer;
        if (binder instanceof TimelineScrollItem) {
            inRange = ((TimelineScrollItem) binder).inInitialRange(photoIndex);
        }
        return inRange;
    }

    @Override
    public void onItemClick(HtcAdapterView2<?> parent, View view, int subPosition, long id) {
        // Only views that implement ILayoutBinder are reported, since their viewIdentity is passed
        // on as the selected type; other taps are only logged in debug builds.
        if (mViewSelector != null && view instanceof ILayoutBinder) {

            final ILayoutBinder binder = (ILayoutBinder) view;
            final int selectedType = binder.viewIdentity();

            if (Constants.DEBUG) {
                Log.d2("TimelineItemRow", "[TimelineItemEventRow][onItemClick] index: ", mPosition, ", sub index: ", subPosition, ", view: ",selectedType);
            }

            mViewSelector.onViewSelected(mPosition, subPosition, selectedType);
        } else {

            if (Constants.DEBUG) {
                Log.d2("TimelineItemRow", "[TimelineItemEventRow][onItemClick] : ", mPosition);
            }
        }
    }
}
