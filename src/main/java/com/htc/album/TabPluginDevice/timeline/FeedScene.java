/*
 * Defines the timeline's feed scene, whose column count, on-screen item count and view items come
 * from LayoutConstants feed values. onCreateCacheManager builds its media cache manager. Both
 * pools are sized from the on-screen item count times the scan page size, and the cache sets for
 * the current orientation are registered. The sets are registered again after each configuration
 * change. getCacheSetID then maps a decode level and the current orientation to one of those same
 * set IDs. In pinch navigation it is the outermost level: the next scene is GridScene and there is
 * no previous scene.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Animation.animationSetFeed;
import com.htc.album.R;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class FeedScene extends FeedGridBaseScene {

	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		
		UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "Timeline_Feed");
	}
	
	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		return new animationSetFeed(mMainView);
	}
	
	@Override
	public String sceneIdentity() {
		return "FeedScene";
	}
	
	@Override
	public int getGroupLevel() {
		// Level 10 is the value that FragmentMainLocalTimeline maps to FeedScene in both
		// onJumpToScene and onGoToTimeline.
		return 10;
	}

	@Override
	protected int getNewColumnNum(Configuration config) {
		return LayoutConstants.getFeedViewNumColumns(config);
	}

	@Override
	public String getNextScene() {
		return "GridScene";
	}

	@Override
	public String getPreviousScene() {
		// Null leaves a pinch out with no target; FragmentMainLocalTimeline.onPinchEnd then clears
		// its gesture-in-action flag after the scene's own handling.
		return null;
	}

	@Override
	protected int pickerScene() {
		return 128;
	}
	
	// Registers the feed cache sets matching the current orientation
	private void switchCacheSet(){
		// Nothing is registered if no cache manager exists yet.
		if(null == mCacheManager){
			return;
		}
		
		// Portrait is the fallback when there is no scene control or no configuration, so the
		// portrait pair is registered then.
		int nOrientation = Configuration.ORIENTATION_PORTRAIT;
		if(null != mSceneControl){
			Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
			if(null != config){
				nOrientation = config.orientation;
			}
		}
		switch(nOrientation){
		case Configuration.ORIENTATION_LANDSCAPE:
			mCacheManager.addCacheSet(136);
			mCacheManager.addCacheSet(137);
			break;		
		// Undefined, square and any unrecognised orientation all share the portrait pair.
		case Configuration.ORIENTATION_UNDEFINED:
		case Configuration.ORIENTATION_PORTRAIT:
		case Configuration.ORIENTATION_SQUARE:
		default:
			mCacheManager.addCacheSet(134);
			mCacheManager.addCacheSet(135);
			break;			
		}		
	}
	
	@Override
	protected void onCreateCacheManager(Activity activity) {
		mCacheManager = new MediaCacheManager<>(activity, this, this);

		// Both pools get the same size, e.g. 12 on-screen items with a scan page size of 3 give 36
		// entries each.
		mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
		mCacheManager.setHQPoolSize(getOnScreenItemSize() * getScanPageSize());
		mCacheManager.catchAccessTokenExpiredError(true);		
		// Registration has to come after the manager is assigned, because switchCacheSet returns
		// early while mCacheManager is null.
		switchCacheSet();
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// The base class handles the change first; the sets for the new orientation are then
		// added.
		switchCacheSet();
	}
	
	@Override
	public int getOnScreenItemSize() {
		return LayoutConstants.getFeedOnScreenItemSize();
	}

	@Override
	public int getScanPageSize() {
		return LayoutConstants.GRIDVIEW_CACHE_PAGE_SIZE;
	}

	@Override
	public int getCacheSetID(int nSetIndex, int nDecodeLevel) {
		// Stays -1 for any decode level other than 1 or 2, and for any orientation other than
		// landscape or portrait.
		int nCacheSetID = -1;
		int nOrientation = Configuration.ORIENTATION_PORTRAIT;
		if(null != mSceneControl){
			Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
			if(null != config){
				nOrientation = config.orientation;
			}
		}
		// Example: decode level 2 gives 137 in landscape and 135 in portrait, matching the pairs
		// that switchCacheSet registers for those orientations.
		switch(nDecodeLevel){
		case 1:
			if(nOrientation == Configuration.ORIENTATION_LANDSCAPE){
				nCacheSetID = 136;				
			}else if(nOrientation == Configuration.ORIENTATION_PORTRAIT){
				nCacheSetID = 134;			
			}else{
				return nCacheSetID;
			}
			break;
		case 2:
			if(nOrientation == Configuration.ORIENTATION_LANDSCAPE){
				nCacheSetID = 137;			
			}else if(nOrientation == Configuration.ORIENTATION_PORTRAIT){
				nCacheSetID = 135;			
			}else{
				return nCacheSetID;
			}
			break;
		}
		return nCacheSetID;

	}

	@Override
	public ILayoutBinder onCreateViewItem(int nIndex, int viewType) {
		Activity activity = mSceneControl.activityReference();
		ILayoutBinder pIPlaceHolder = null;
		// View type 1 wraps a feed item in a sticky view group wired to the sticky menu callback
		// and given the feed height ratio; any other type is a bare feed item.
		if (viewType == 1) {
			TimelineStickyViewGroup stickLayout = new TimelineStickyViewGroup(activity, new TimelineFeedSceneItem(activity),mStickyMenuCallback);
			stickLayout.setHeightRatio(LayoutConstants.getTimelineFeedHeightRatio());
			pIPlaceHolder = stickLayout;
		}
		else { 
			TimelineFeedSceneItem feedLayout = new TimelineFeedSceneItem(activity);
			pIPlaceHolder = feedLayout;
		}

		return pIPlaceHolder;
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		String  strTitle = null;

		// Null is returned when getCurrentSenseMode() returns 2, or when the scene control,
		// activity or resources are missing.
		if (getCurrentSenseMode()!=2 && mSceneControl != null) {
			Activity ref = mSceneControl.activityReference();
			if (ref != null) {
				Resources r = ref.getResources();
				if (r != null) {
					strTitle  = r.getString(R.string.gallery_timeline_feed);
				}
			}
		}
		return strTitle;
	}
}
