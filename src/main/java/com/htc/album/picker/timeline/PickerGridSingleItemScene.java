/*
 * Defines the grid scene of the single-item picker, which links back to the single-item feed and
 * forward to the single-item event scene. It creates thumbnail items, sticky-wrapped for view type
 * 1. After onResume or onSendToForeground it asks a fragment that supports pinch quick tips to
 * show its tooltip, provided the adapter has items.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;

import com.htc.album.Animation.animationSetGrid;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.LocalThumbnailsItem2D;
import com.htc.album.TabPluginDevice.timeline.TimelineStickyViewGroup;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerGridSingleItemScene extends PickerFeedGridSingleItemBaseScene {

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        return new animationSetGrid(mMainView);
    }

    @Override
    public String sceneIdentity() {
        return "PickerGridSingleItemScene";
    }

    /**
     * Null is returned when the feed view is disabled, making this grid the earliest scene.
     */
    @Override
    public String getPreviousScene() {
        return CustFeatureItem.isDisableFeedView() ? null : "PickerFeedSingleItemScene";
    }

    @Override
    public String getNextScene() {
        return "PickerEventSingleItemScene";
    }

    @Override
    protected int getGroupLevel() {
        return 11;
    }

    @Override
    public ILayoutBinder onCreateViewItem(int index, int viewType) {

        Activity activity = mSceneControl.activityReference();
        ILayoutBinder layoutItem = null;
        // Only view type 1 gets the sticky group wrapping the thumbnail item.
        if (viewType == 1) {
            layoutItem = new TimelineStickyViewGroup(activity, new LocalThumbnailsItem2D(activity), mStickyMenuCallback);
        } else {
            layoutItem = new LocalThumbnailsItem2D(activity);
        }

        return layoutItem;
    }

    @Override
    public void onResume() {
        super.onResume();

        Fragment fragment = mSceneControl.mfragmentReference();

        // Requires the fragment to implement IPinchQuickTips and the adapter to be non-null with a
        // count above zero.
        if ((fragment instanceof ScaleGestureManager.IPinchQuickTips) && mAdapter != null && mAdapter.getCount() > 0) {
            ((ScaleGestureManager.IPinchQuickTips) fragment).onDisplayTooltip(mSceneControl.activityReference());
        }

    }

    @Override
    public void onSendToForeground(Bundle bundle) {
        super.onSendToForeground(bundle);

        Fragment fragment = mSceneControl.mfragmentReference();

        // Runs the same check after foregrounding, after super has run.
        if ((fragment instanceof ScaleGestureManager.IPinchQuickTips) && mAdapter != null && mAdapter.getCount() > 0) {
            ((ScaleGestureManager.IPinchQuickTips) fragment).onDisplayTooltip(mSceneControl.activityReference());
        }
    }

}
