/*
 * Defines the timeline's grid scene, which shows thumbnails as LocalThumbnailsItem2D views and
 * sits between FeedScene and EventsScene in pinch navigation. Pinching in leads to EventsScene,
 * and pinching out leads to FeedScene unless the feed view is disabled. When it resumes or comes
 * to the foreground with a non-empty adapter, it asks the hosting fragment to show the pinch
 * tooltip if the fragment supports one.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;

import com.htc.album.Animation.animationSetGrid;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.LocalThumbnailsItem2D;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class GridScene extends FeedGridBaseScene {

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();

		UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Timeline_Grid");
	}

	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		return new animationSetGrid(mMainView);
	}

	@Override
	public String sceneIdentity() {
		return "GridScene";
	}

	@Override
	public int getGroupLevel() {
		// Level 11 is the value that FragmentMainLocalTimeline maps to GridScene in onJumpToScene
		// and onGoToTimeline.
		return 11;
	}

	@Override
	public String getNextScene() {
		return "EventsScene";
	}

	@Override
	public String getPreviousScene() {
		// With the feed view disabled there is no previous scene, so a pinch out has no target
		// scene.
		return CustFeatureItem.isDisableFeedView() ? null : "FeedScene";
	}

	@Override
	protected int pickerScene() {
		return 32;
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		String  strTitle = null;

		if (getCurrentSenseMode()!=2 && mSceneControl != null) {
			Activity ref = mSceneControl.activityReference();
			if (ref != null) {
				Resources r = ref.getResources();
				if (r != null) {
					strTitle  = r.getString(R.string.gallery_timeline_grid);
				}
			}
		}
		return strTitle;
	}
	
    @Override
    public ILayoutBinder onCreateViewItem(int nIndex, int viewType) {
        Activity activity = mSceneControl.activityReference();
        ILayoutBinder pIPlaceHolder = null;
		// View type 1 wraps a thumbnail item in a sticky view group; unlike FeedScene, no height
		// ratio is set.
		if (viewType == 1) {
			TimelineStickyViewGroup stickLayout = new TimelineStickyViewGroup(activity, new LocalThumbnailsItem2D (activity),mStickyMenuCallback);
			pIPlaceHolder = stickLayout;
		}
		else {
			LocalThumbnailsItem2D gridLayout = new LocalThumbnailsItem2D(activity);
			pIPlaceHolder = gridLayout;
		}
        return pIPlaceHolder;
    }

    @Override
    public void onResume() {
    	super.onResume();

    	Fragment fragment = mSceneControl.mfragmentReference();
    	// The tooltip is offered only when the fragment implements the tooltip interface and the
    	// adapter holds at least one item.
    	if (fragment instanceof ScaleGestureManager.IPinchQuickTips
    	&& mAdapter != null && mAdapter.getCount() > 0) {
    		((ScaleGestureManager.IPinchQuickTips)fragment).onDisplayTooltip(mSceneControl.activityReference());
    	}
    }

    @Override
    public void onSendToForeground(Bundle extras) {
    	// Repeats the onResume check, so the tooltip is also offered when the scene is brought to
    	// the front.
    	super.onSendToForeground(extras);

    	Fragment fragment = mSceneControl.mfragmentReference();
    	if (fragment instanceof ScaleGestureManager.IPinchQuickTips
    	&& mAdapter != null && mAdapter.getCount() > 0) {
    		((ScaleGestureManager.IPinchQuickTips)fragment).onDisplayTooltip(mSceneControl.activityReference());
    	}
    }

}
