/*
 * Defines the grid scene of the multi-item picker, which sits between the feed and event scenes.
 * It builds thumbnail items, wrapping them in a sticky view group for view type 1. It also asks
 * the host fragment to show a pinch tooltip whenever the scene resumes or is brought to the
 * foreground while the adapter holds items.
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

public class PickerGridMultiItemScene extends PickerFeedGridMultipleItemBaseScene {
    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        return new animationSetGrid(mMainView);
    }

    @Override
    public String sceneIdentity() {
        return "PickerGridMultiItemScene";
    }

    /**
     * Falls back to null when the feed view is disabled, so the grid becomes the first scene.
     */
    @Override
    public String getPreviousScene() {
        return CustFeatureItem.isDisableFeedView() ? null : "PickerFeedMultiItemScene";
    }

    @Override
    public String getNextScene() {
        return "PickerEventMultiItemScene";
    }

    @Override
    protected int getGroupLevel() {
        // Returns 11, while the feed scenes return 10.
        return 11;
    }

    @Override
    public ILayoutBinder onCreateViewItem(int index, int viewType) {

        Activity activity = mSceneControl.activityReference();
        ILayoutBinder layoutItem = null;
        // View type 1 wraps a thumbnail item in a sticky group tied to mStickyMenuCallback. Other
        // view types get the thumbnail alone.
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

        // The tooltip is requested only when the fragment implements IPinchQuickTips and the
        // adapter exists with at least one item. An empty grid shows nothing.
        if ((fragment instanceof ScaleGestureManager.IPinchQuickTips) && mAdapter != null && mAdapter.getCount() > 0) {
            ((ScaleGestureManager.IPinchQuickTips) fragment).onDisplayTooltip(mSceneControl.activityReference());
        }

    }

    @Override
    public void onSendToForeground(Bundle bundle) {
        super.onSendToForeground(bundle);

        Fragment fragment = mSceneControl.mfragmentReference();

        // Repeats the onResume check, so the tooltip can also appear when the scene returns to the
        // foreground without a resume.
        if ((fragment instanceof ScaleGestureManager.IPinchQuickTips) && mAdapter != null && mAdapter.getCount() > 0) {
            ((ScaleGestureManager.IPinchQuickTips) fragment).onDisplayTooltip(mSceneControl.activityReference());
        }

    }

}
