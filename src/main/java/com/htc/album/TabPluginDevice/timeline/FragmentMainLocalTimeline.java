/*
 * Hosts the timeline tab's scenes in a fragment and owns what they share: a media cache manager,
 * an optional sticky menu bar, a pinch gesture manager and a pinch tooltip. onCreate builds the
 * cache manager with a base list of cache sets. A landscape pair is added at once when the
 * activity starts in landscape, or else on the first landscape configuration change. onJumpToScene
 * picks the first scene from the launch intent or the stored timeline group range. Pinch callbacks
 * go to the foreground scene when it takes finger gestures. Each forwarded pinch sets a
 * gesture-in-action flag, and menu selections are ignored while that flag is set.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.FragmentMainLocalBaseTierOne;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.ui.widget.StickyMenuBar;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class FragmentMainLocalTimeline extends FragmentMainLocalBaseTierOne
		implements MediaCacheManager.IMediaCacheManagerHost, ScaleGestureManager.IFingerGestureHost, ScaleGestureManager.IPinchQuickTips, IStickyMenuCallback {
	/**
	 * Built in onCreate, then released and nulled in onDestroy; scenes reach it through
	 * getMediaCacheManager.
	 */
	protected MediaCacheManager<GalleryMedia> mCacheManager = null;

	/**
	 * Cleared once the landscape cache sets are added, so onConfigurationChanged does not add them
	 * a second time.
	 */
	private boolean mNeedAddLandscapeCacheSet = true;
	private StickyMenuBar mStickyMenuBar = null;
	private com.htc.album.modules.util.ScaleGestureManager mScaleGestureManager = null;
	/**
	 * Set true whenever a pinch is forwarded to a scene; read by onGoToTimeline to ignore menu
	 * selections while it holds.
	 */
	private boolean mGestureInAction = false;
	private ScaleGestureManager.PinchQuickTips mQuickTips = null;

	@Override
	public boolean enableSceneRandomized() {
		return true;
	}
	
	@Override
	public boolean enableStrictMemoryMode() {
		return true;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The bar is created before the base setup and attached only afterwards, once getView()
		// can return the root; that root is cast to ViewGroup, so it must be one.
		onCreateMenuBar();
		super.onActivityCreated(savedInstanceState);
		if (mStickyMenuBar != null) {
			View view = getView();
			if (view != null)
				((ViewGroup) view).addView(mStickyMenuBar);
		}
	}

	// Landscape cache sets are only added once, on the first switch to landscape
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Without a cache manager the flag stays set, so a later landscape change tries again.
		if (mNeedAddLandscapeCacheSet && mCacheManager != null && newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			mNeedAddLandscapeCacheSet = false;
			mCacheManager.addCacheSet(128);
			mCacheManager.addCacheSet(129);
		}
	}

	/**
	 * Turns an item index into a scene tag and requests it through onPinch, e.g. 86 leads to
	 * FeedScene; unknown indices are only logged.
	 */
	private void onItemPinch(int nIndex) {
		switch (nIndex) {
		case 83:
			onPinch("YearScene");
			break;
		case 80:
			onPinch("EventsScene");
			break;
		case 85:
			onPinch("GridScene");
			break;
		case 86:
			onPinch("FeedScene");
			break;
		default:
			Log.w2("FragmentMainLocalTimeline", "[onItemPinch] Unknow item index: ", nIndex);
			break;
		}
	}

	@Override
	public boolean onCreateScene() {
		// Removing the camera extra after base scene creation means later reads of the intent in
		// onJumpToScene no longer see it and fall back to the stored group range.
		final boolean ret = super.onCreateScene();

		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = activity.getIntent();
			if (intent != null && intent.hasExtra("key_fullscreenext_from_camera")) {
				intent.removeExtra("key_fullscreenext_from_camera");
			}
		}

		return ret;		
	}	

	@Override
	protected String onJumpToScene() {
		String scene_tag = null;

		Activity activity = getActivity();
		if (activity != null) {
			Intent intent = activity.getIntent();
			if (intent != null) {
				String action = intent.getAction();
				// A camera view action or the camera extra both force GridScene; only without them
				// does the stored group range decide.
				if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) {
					scene_tag = "GridScene";
				} else if (intent.getBooleanExtra(
						"key_fullscreenext_from_camera", false)) {
					scene_tag = "GridScene";
				}
			}
		}
		if (scene_tag == null) {
			// Ranges 10 and 11 match the getGroupLevel values of FeedScene and GridScene; any
			// unrecognised range falls back to GridScene.
			switch (TimelineLayoutManager.getTimelineGroupRange(getActivity())) {
			case 3:
				scene_tag = "YearScene";
				break;
			case 0:
				scene_tag = "EventsScene";
				break;
			case 10:
				scene_tag = "FeedScene";
				break;
			case 11:
			default:
				scene_tag = "GridScene";
				break;
			}
		}

		return scene_tag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Activity owner = getActivity();
		// The manager is built only if none exists and an activity is attached; the decode level
		// cap and base sets are set before any landscape pair.
		if(null != owner && null == mCacheManager){
			mCacheManager = new MediaCacheManager<GalleryMedia>(owner, null, null);
			mCacheManager.setMaxDecodeLevel(5);			

			mCacheManager.addCacheSet(126);
			mCacheManager.addCacheSet(127);
			mCacheManager.addCacheSet(117);
			mCacheManager.addCacheSet(123);
			mCacheManager.addCacheSet(130);
			mCacheManager.addCacheSet(131);
			Resources resource = owner.getResources();
			// Orientation 2 is Configuration.ORIENTATION_LANDSCAPE; starting in landscape adds the
			// pair now and clears the flag.
			if(2 == resource.getConfiguration().orientation){
				mNeedAddLandscapeCacheSet = false;
				mCacheManager.addCacheSet(128);
				mCacheManager.addCacheSet(129);
			}			
		}				
	}
	
	@Override	
	public void onDestroy() {
		// Each helper is released and nulled before the base teardown, so a later gestureReference
		// or onDisplayTooltip call builds a fresh one.
		if(null != mCacheManager){
			mCacheManager.release();
			mCacheManager = null;
		}
		
		if(null !=  mScaleGestureManager){
			 mScaleGestureManager.release();
		}
		mScaleGestureManager = null;

		if (mQuickTips != null) {
			mQuickTips.onRelease();
		}
		mQuickTips = null;
		
		super.onDestroy();
	}	
	
	@Override
	public CollectionManager<? extends AlbumCollection> onNewCollectionManager(final Context context) {
        return new TimelineCollectionManager(context);
    }
	
	@Override
	protected String getErrorSceneIdentify(){
		return "TimelineErrorScene";
	}
	
	///////////////////////////////
	// IMediaCacheManagerHost
	/////////////////////////////
	@Override
	public MediaCacheManager<GalleryMedia> getMediaCacheManager() {
		return mCacheManager;
	}
	///////////////////////////////
	// IMediaCacheManagerHost -end
	///////////////////////////////
	
	///////////////////////////////
	// IFingerGestureHost
	///////////////////////////////
	@Override
	public ScaleGestureManager gestureReference() {
		// Built lazily on first request and only while the pinch gesture feature is enabled;
		// otherwise null is returned.
		if (CustFeatureItem.enablePinchGesture() && mScaleGestureManager == null) {
			Log.d("FragmentMainLocalTimeline", "[HTCAlbum][FragmentMainLocalTimeline][gestureReference]:... ");
			mScaleGestureManager = new ScaleGestureManager(getActivity(), this);
		}		
		return mScaleGestureManager;
	}

	@Override
	public boolean followFingerGesture() {
		return true;
	}
	///////////////////////////////
	// IFingerGestureHost -end
	///////////////////////////////		

	///////////////////////////////
	// IPinchQuickTips ScaleGesture interface
	/////////////////////  /////////////////
	@Override
	public void onDisplayTooltip(Activity actHost) {
		
		if (actHost != null && CustFeatureItem.enablePinchGesture()) {
			if (mQuickTips == null) {
				// Created once and limited to GridScene; the anchor is reset to the current decor
				// view on every call before showing.
				mQuickTips = new ScaleGestureManager.PinchQuickTips(mContentView);
				mQuickTips.addSupportedSceneIds("GridScene");
			}
			mQuickTips.setAnchor(actHost.getWindow().getDecorView());
			if (mQuickTips != null)
				mQuickTips.onDisplayTooltip(actHost);
		}
	}
	
	@Override
	public void onDismissTooltip(boolean isSuccess) {
		if (CustFeatureItem.enablePinchGesture() && mQuickTips != null) {
			mQuickTips.onDismissTooltip(isSuccess);
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();

		// A pause always dismisses any tooltip as unsuccessful.
		onDismissTooltip(false);
	}

	///////////////////////////////
	// IPinchQuickTips ScaleGesture interface - end
	///////////////////////////////
	
	///////////////////////////////
	// Pinch gesture callbacks
	///////////////////////////////
	@Override
	public void onDoSceneChange(String strSceneTag) {

	}
	
	@Override
	public boolean onPinchOut(int nUiState, float fPinchDiff,float fDegree) {
		// False when there is no content view or the foreground scene does not take finger
		// gestures; a handled pinch dismisses the tooltip as successful.
		if (mContentView == null) {
			return false;
		}

		boolean ret = false;
		ISunnyScene scene = mContentView.getForegroundScene();
		if (scene instanceof ScaleGestureManager.IFingerGestureCallback) {
			// The flag is set before forwarding, whether or not the scene then handles the pinch.
			gestureInAction(true);
			ret = ((ScaleGestureManager.IFingerGestureCallback)scene).onPinchOut(nUiState, fPinchDiff, fDegree);
			Log.d("FragmentMainLocalTimeline", "[HTCAlbum][FragmentMainLocalTimeline][onPinchOut]:... ");
		}

		if (ret) {
			onDismissTooltip(true);
		}
		return ret;
	}

	@Override
	public boolean onPinchIn(int nUiState, float fPinchDiff,float fDegree) {
		// Follows the same steps as onPinchOut, for the inward direction.
		if (mContentView == null) {
			return false;
		}

		boolean ret = false;
		ISunnyScene scene = mContentView.getForegroundScene();
		if (scene instanceof ScaleGestureManager.IFingerGestureCallback) {
			gestureInAction(true);
			ret = ((ScaleGestureManager.IFingerGestureCallback)scene).onPinchIn(nUiState, fPinchDiff, fDegree);
			Log.d("FragmentMainLocalTimeline", "[HTCAlbum][FragmentMainLocalTimeline][onPinchIn]:... ");
		}

		if (ret) {
			onDismissTooltip(true);
		}

		return ret;
	}

	@Override
	public boolean onPinch(String strScene) {
		if (mContentView == null || strScene == null) {
			return false;
		}

		ISunnyScene scene = mContentView.getForegroundScene();
		if (scene == null) {
			return false;
		}
		
		boolean ret = false;
		// A request for the scene already in front is only logged and returns false, leaving the
		// gesture flag unchanged.
		if (strScene.equals(scene.sceneIdentity())) {
			Log.d("FragmentMainLocalTimeline", "[HTCAlbum][FragmentMainLocalTimeline][onPinch]: already on target scene: " + strScene);
		}
		else if (scene instanceof ScaleGestureManager.IFingerGestureCallback) {
			gestureInAction(true);
			ret = ((ScaleGestureManager.IFingerGestureCallback)scene).onPinch(strScene);
			Log.d("FragmentMainLocalTimeline", "[HTCAlbum][FragmentMainLocalTimeline][onPinch]: " + strScene);
		}
		return ret;
	}
	
	@Override
	public void onPinchEnd(int nUiState, ScaleGestureManager.PINCH_STATE eState, float fPinchDiff, float fDegree) {
		if (mContentView == null) {			
			return;
		}
		
		ISunnyScene scene = mContentView.getForegroundScene();
		if (scene instanceof ScaleGestureManager.IFingerGestureCallback) {
			String strTargetScene = null;
			// Pinch in targets the scene's next scene and pinch out its previous one. A non-null
			// target sets the flag before the scene's onPinchEnd. A null target, such as pinching
			// out on FeedScene, clears the flag afterwards.
			if (ScaleGestureManager.PINCH_STATE.IN == eState) {
				strTargetScene = ((ISceneLevel)scene).getNextScene();
			}
			else {
				strTargetScene = ((ISceneLevel)scene).getPreviousScene();
			}
			Log.d("FragmentMainLocalTimeline", "[HTCAlbum][FragmentMainLocalTimeline][onPinchEnd]: " + strTargetScene);
			if(null != strTargetScene){
				gestureInAction(true);
			}
			((ScaleGestureManager.IFingerGestureCallback)scene).onPinchEnd(nUiState, eState, fPinchDiff, fDegree);
			if(null == strTargetScene){
				gestureInAction(false);
			}
		}
	}	


	///////////////////////////////
	// Pinch gesture callbacks - end
	///////////////////////////////
	@Override
	public void gestureInAction(boolean inAction) {
		mGestureInAction = inAction;
	}

	@Override
	public boolean isGestureInAction() {
		return mGestureInAction;
	}
	///////////////////////////////
	// IStickyMenuCallback
	///////////////////////////////
	@Override
	public void setFocusMenu(int level) {
		// This and the sticky callbacks below forward to the menu bar and do nothing when no bar
		// was created.
		if (mStickyMenuBar != null){
			mStickyMenuBar.setFocusMenu(level);
		}
	}
	@Override
	public void onStickyTouchEvent(MotionEvent ev) {
		if (mStickyMenuBar != null)
			mStickyMenuBar.onStickyTouchEvent(ev);
	}

	@Override
	public void onStickyScroll(AbsListView varview, int first, int visible, int total) {
		if (mStickyMenuBar != null)
			mStickyMenuBar.onStickyScroll(varview, first, visible, total);
	}

	@Override
	public void onStickyScrollStateChanged(AbsListView varview, int scrollState) {
		if (mStickyMenuBar != null)
			mStickyMenuBar.onStickyScrollStateChanged(varview, scrollState);
	}

	@Override
	public void setStickyUiFeature(int uiFeature, boolean animate, Animation.AnimationListener listener) {
		if (mStickyMenuBar != null) 
			mStickyMenuBar.setStickyUiFeature(uiFeature, animate, listener);

	}

	@Override
	public int getMenuHeight() {
		// Height is 0 when there is no menu bar.
		int height = 0;
		if (mStickyMenuBar != null)
			height = mStickyMenuBar.getMenuHeight();
		return height;
	}

	@Override
	public int getVisibility() {
		// GONE is reported when there is no menu bar.
		int visibility = ViewGroup.GONE; 
		if(mStickyMenuBar != null){
			visibility = mStickyMenuBar.getVisibility();
		}
		return visibility;
	}

	@Override
	public void onPinchLock() {
		if (mStickyMenuBar != null)
			mStickyMenuBar.onPinchLock();
	}

	@Override
	public void onPinchUnlock() {
		if (mStickyMenuBar != null)
			mStickyMenuBar.onPinchUnlock();
	}

	public void onCreateMenuBar() {
		// When the customization flag is on no bar is built and mStickyMenuBar stays null; a menu
		// selection passes its level to onGoToTimeline.
		if (!CustFeatureItem.enableChinaSenseCustomization()) {
			mStickyMenuBar = new StickyMenuBar(getActivity());
			mStickyMenuBar.setMenuClickListener(new StickyMenuBar.IStickyMenuSelector() {
				@Override
				public void onMenuSelectedLevel(int level) {
					onGoToTimeline(level);
				}
			});
		}
	}
	
	// Maps a timeline group level to the matching pinch target
	private void onGoToTimeline(int level) {
		// Ignored while a gesture is in action or a scene change is running; levels other than 10,
		// 11, 0 and 3 do nothing.
		if(!isGestureInAction() && !mContentView.isSceneChangeInProgress())	{
			if(10 == level){
				onItemPinch(86);

			}else if(11 == level)	{
				onItemPinch(85);

			}else if(0 == level)	{
				onItemPinch(80);

			}else if(3 == level){
				onItemPinch(83);
			}
		}

	}

}
