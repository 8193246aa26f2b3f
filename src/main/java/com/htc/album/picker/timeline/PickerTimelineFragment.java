/*
 * Hosts the picker's timeline scenes and routes between them. It sets up a shared media cache in
 * onCreate and checks the caller's intent to resolve the picker mode. From the stored group range
 * and that mode it picks the starting scene, and it builds each scene by name. Pinch gestures and
 * sticky-menu taps are forwarded to the foreground scene or to onPinch. A shared flag,
 * mGestureInAction, blocks menu-driven scene changes while a gesture runs. onDestroy releases the
 * cache, gesture manager and tooltips before the base class tears down.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.AbsListView;

import com.htc.album.AlbumMainChinaSense.IChinaSenseControlButton;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineCollectionManager;
import com.htc.album.TabPluginDevice.timeline.TimelineLayoutManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.ui.widget.StickyMenuBar;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.picker.PickerFolderBaseFragment;
import com.htc.album.picker.PickerUtil;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class PickerTimelineFragment extends PickerFolderBaseFragment
implements IChinaSenseControlButton, MediaCacheManager.IMediaCacheManagerHost, ScaleGestureManager.IFingerGestureHost, ScaleGestureManager.IPinchQuickTips, IStickyMenuCallback {

	private static final String TAG = "PickerTimelineFragment";

	@Override
	public boolean enableSceneRandomized(){
		return true;
	}

	/**
	 * Builds the cache only once, and only while attached to an activity. Six sets are always
	 * registered. Two more are added only for landscape, here if the fragment starts in landscape,
	 * otherwise later in onConfigurationChanged.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		Activity ctx = getActivity();
		if(null != ctx && null == mCacheManager){
			mCacheManager = new MediaCacheManager<GalleryMedia>(ctx, null, null);
			mCacheManager.setMaxDecodeLevel(5);
			mCacheManager.addCacheSet(126);
			mCacheManager.addCacheSet(127);
			mCacheManager.addCacheSet(117);
			mCacheManager.addCacheSet(123);
			mCacheManager.addCacheSet(130);
			mCacheManager.addCacheSet(131);
			
			Configuration conf = ctx.getResources().getConfiguration();
			int orient = conf.orientation;
			if(Configuration.ORIENTATION_LANDSCAPE == orient){
				
				// Clearing the flag first stops onConfigurationChanged from registering sets 128
				// and 129 a second time after a later rotation.
				mNeedAddLandscapeCacheSet = false;
				mCacheManager.addCacheSet(128);
				mCacheManager.addCacheSet(129);
			}
		}
	}
	
	private ScaleGestureManager mScaleGestureManager = null;
	private boolean mGestureInAction = false;
	
	protected MediaCacheManager<GalleryMedia> mCacheManager = null;

	/**
	 * Stays true until the landscape cache sets are added. It is never set back, so those sets are
	 * added at most once per fragment.
	 */
	private boolean mNeedAddLandscapeCacheSet = true;
	/**
	 * Zero means no valid mode, as checkCallerIntent treats it. Other values are interpreted by
	 * PickerUtil, for example isMultiPicker and isFolderPicker.
	 */
	protected int mPickerMode = 0;
	private StickyMenuBar mStickyMenuBar = null;

	/**
	 * The menu bar is created before the base setup runs and is attached only after it, once
	 * getView() returns a root. That root must be a ViewGroup or the cast throws.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		onCreateMenuBar();
		super.onActivityCreated(savedInstanceState);
		if(null != mStickyMenuBar){
			ViewGroup view = (ViewGroup)getView();
			if(null != view){
				view.addView(mStickyMenuBar);
			}
		}
	}

	/**
	 * No bar is built when China Sense customization is on. Every sticky-menu callback below then
	 * does nothing, and shouldAddSwitchActionMenu returns true instead, so the bar and the switch
	 * menu are mutually exclusive.
	 */
	public void onCreateMenuBar(){
		//create Menu bar for holding front view menu
		if(!CustFeatureItem.enableChinaSenseCustomization()){
			mStickyMenuBar = new StickyMenuBar(getActivity());
			mStickyMenuBar.setMenuClickListener(new StickyMenuBar.IStickyMenuSelector() {	
				@Override
				public void onMenuSelectedLevel(int selectedItemLevel) {
					onGoToTimeline(selectedItemLevel);	
				}
			});
		}
	}
	/**
	 * Catches the first rotation to landscape when the fragment was created in portrait. After
	 * that the flag stays false and later rotations add nothing.
	 */
	@Override
	public void onConfigurationChanged(Configuration config){
		super.onConfigurationChanged(config);
		if(mNeedAddLandscapeCacheSet && null!=mCacheManager){
			int orient = config.orientation;
			if(Configuration.ORIENTATION_LANDSCAPE == orient){
				mNeedAddLandscapeCacheSet = false;
				mCacheManager.addCacheSet(128);
				mCacheManager.addCacheSet(129);
			}
		}		
	}

	/**
	 * Returns false for a null intent, a detached fragment, or a picker mode that resolves to
	 * zero. Otherwise it rewrites the intent in place and returns true.
	 */
	@Override
	protected boolean checkCallerIntent(Intent intent) {
		final String TAG_CALLER_INTENT = "[HTCAlbum][" + TAG + "][checkCallerIntent]: ";
		
		boolean success = false;
		if( null == intent ){
			Log.d(TAG, TAG_CALLER_INTENT + "caller is null");
		}else{
			Activity act = getActivity();
			if( null==act ){
				Log.d(TAG, TAG_CALLER_INTENT + "activity is null");				
			}else{
				String action  = intent.getAction();
				Log.d(TAG, TAG_CALLER_INTENT + "Caller action = " + action);
				
				// to check pick mode
				mPickerMode = intent.getIntExtra("picker_mode", 0);
				// With no picker_mode extra, the mode falls back to PickerUtil.getPickerMode. The
				// resolved value is written back so later reads of picker_mode on this intent see
				// it.
				if(0 == mPickerMode){
					mPickerMode = PickerUtil.getPickerMode(act);
					if(0 == mPickerMode){
						Log.d(TAG, TAG_CALLER_INTENT + "mPickerMode is PICKER_INVAILD");	
						return false;
					}
					intent.putExtra("picker_mode", mPickerMode);
				}
				
				// The base check runs before the action is remapped, so it sees the caller's
				// original action.
				super.checkCallerIntent(intent);				
				if( "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(action) ){
					action = Intent.ACTION_GET_CONTENT;
				}
				// For example, ITEM_PICKER_FROM_COLLECTIONS becomes ACTION_GET_CONTENT, while any
				// other action, null included, is written back unchanged.
				intent.setAction(action);				

				// to mark the caller as an external picker
				intent.putExtra("external_picker", true);
				
				// to set whether the returned Uri should be native image uri,  or generated url.
				boolean req_native_uri = intent.getBooleanExtra("key_request_native_uri", true);
				// The value defaults to true and is written back so the extra is always present
				// from here on.
				intent.putExtra("key_request_native_uri", req_native_uri);

				// to request the dropdown list
				intent.putExtra("request_dropdown_list", true);
				
				success = true;
			}				
		}
		return success;
	}


	/**
	 * Maps the stored timeline group range to a starting scene. Year is the only scene shared by
	 * single and multi modes. Example: range 11 in a multi mode gives "PickerGridMultiItemScene".
	 * Any unlisted range returns null.
	 */
	@Override
	protected String onJumpToScene() {
		int nGroupLevel = TimelineLayoutManager.getTimelineGroupRange(getActivity());
		
		String jumpToScene=null;
		boolean isMultiPicker = PickerUtil.isMultiPicker(mPickerMode);
		switch(nGroupLevel){
			case 10:		
				jumpToScene = isMultiPicker ? "PickerFeedMultiItemScene" : "PickerFeedSingleItemScene";
				break;
			case 11:
				jumpToScene = isMultiPicker ? "PickerGridMultiItemScene" : "PickerGridSingleItemScene";
				break;				
			case 3:
				jumpToScene = "PickerYearScene";
				break;							
			case 0:
				jumpToScene = isMultiPicker ? "PickerEventMultiItemScene" : "PickerEventSingleItemScene";						
				break;			
			default:
				break;			
		}
		return jumpToScene;
	}
	
	/**
	 * Each call builds a new scene for one of the seven picker timeline names. The reference check
	 * is a shortcut before equals. Unknown names go to the base factory.
	 */
	@Override
	public ISunnyScene sceneFactory(String trigger) {
		ISunnyScene ret = null;
		if("PickerEventSingleItemScene" == trigger || "PickerEventSingleItemScene".equals(trigger)){
			ret = new PickerEventSingleItemScene();
		}else if("PickerEventMultiItemScene" == trigger || "PickerEventMultiItemScene".equals(trigger)){
			ret = new PickerEventMultiItemScene();			
		}else if("PickerYearScene" == trigger || "PickerYearScene".equals(trigger)){
			ret = new PickerYearScene();
		}else if("PickerGridSingleItemScene" == trigger || "PickerGridSingleItemScene".equals(trigger)){
			ret = new PickerGridSingleItemScene();
		}else if("PickerGridMultiItemScene" == trigger || "PickerGridMultiItemScene".equals(trigger)){
			ret = new PickerGridMultiItemScene();
		}else if("PickerFeedSingleItemScene" == trigger || "PickerFeedSingleItemScene".equals(trigger)){
			ret = new PickerFeedSingleItemScene();
		}else if("PickerFeedMultiItemScene" == trigger || "PickerFeedMultiItemScene".equals(trigger)){
			ret = new PickerFeedMultiItemScene();
		}else{
			ret = super.sceneFactory(trigger);
		}
		return ret;
	}
	
	/**
	 * The seven picker timeline scene names, compared by reference, report true. Everything else
	 * is decided by the base class.
	 */
	@Override
	protected boolean shouldGoToErrorScene(String trigger){
		boolean ret = false;
		if("PickerYearScene" == trigger
				|| "PickerGridSingleItemScene" == trigger
				|| "PickerFeedSingleItemScene" == trigger
				|| "PickerGridMultiItemScene" == trigger
				|| "PickerFeedMultiItemScene" == trigger
				|| "PickerEventSingleItemScene" == trigger
				|| "PickerEventMultiItemScene" == trigger){
			ret = true;
		}else{
			ret = super.shouldGoToErrorScene(trigger);
		}
		
		return ret;
	}
	
	
	@Override
	public CollectionManager <? extends AlbumCollection> onNewCollectionManager(Context context) {
		return new TimelineCollectionManager(context);
	}
	
	/**
	 * Each member is released before it is nulled. Clearing the fields means getMediaCacheManager
	 * returns null after this, and gestureReference would build a new manager.
	 */
	@Override
	public void onDestroy() {
		if(null != mCacheManager){
			mCacheManager.release();
			mCacheManager = null;
		}
		
		if( null != mScaleGestureManager ){
			mScaleGestureManager.release();
		}
		mScaleGestureManager = null;
		
		if( null != mQuickTips ){
			mQuickTips.onRelease();
		}
		mQuickTips = null;
		
		super.onDestroy();
	}	

	/**
	 * Lazily creates the manager, only when the pinch-gesture feature is on. With the feature off
	 * it returns null unless one was already made.
	 */
	@Override
	public ScaleGestureManager gestureReference() {
		if( CustFeatureItem.enablePinchGesture() && null == mScaleGestureManager ){
			Log.d(TAG, "[HTCAlbum][PickerTimelineFragment][gestureReference]:... ");
			mScaleGestureManager = new ScaleGestureManager(getActivity(), this);
		}
		return mScaleGestureManager;
	}

	/**
	 * The gesture flag is set before the scene handles the pinch, and it is not cleared here.
	 * onPinchEnd or an external gestureInAction(false) clears it. A handled pinch also dismisses
	 * and releases the tooltip.
	 */
	@Override
	public boolean onPinchOut(int scaleGesture, float velocityX, float velocityY) {
		boolean bResult = false ;
		if( null==mContentView ){ 
			return bResult;
		}		
		
		ISunnyScene foregroundScene = mContentView.getForegroundScene();
		if( foregroundScene instanceof ScaleGestureManager.IFingerGestureCallback ){
			gestureInAction(true);							
			bResult = ((ScaleGestureManager.IFingerGestureCallback)foregroundScene).onPinchOut(scaleGesture, velocityX, velocityY);
			Log.d(TAG, "[HTCAlbum][PickerTimelineFragment][onPinchOut]:... ");
		}
		
		if( bResult ){
			onDismissTooltip(true);
		}
		
		return bResult;		
	}

	/**
	 * Mirrors onPinchOut. It returns false when there is no content view or the foreground scene
	 * does not accept finger gestures.
	 */
	@Override
	public boolean onPinchIn(int scaleGesture, float velocityX, float velocityY) {
		boolean bResult = false ;
		if( null==mContentView ){ 
			return bResult;
		}		
		
		ISunnyScene foregroundScene = mContentView.getForegroundScene();
		if( foregroundScene instanceof ScaleGestureManager.IFingerGestureCallback ){
			gestureInAction(true);							
			bResult = ((ScaleGestureManager.IFingerGestureCallback)foregroundScene).onPinchIn(scaleGesture, velocityX, velocityY);
			Log.d(TAG, "[HTCAlbum][PickerTimelineFragment][onPinchIn]:... ");
		}
		
		if( bResult ){
			onDismissTooltip(true);
		}
		
		return bResult;
	}

	/**
	 * Used by pinches and menu taps to jump straight to a named scene. targetScene must be
	 * non-null. If the foreground scene already has that identity, nothing happens and false is
	 * returned. Unlike the pinch-in and pinch-out paths, it leaves the tooltip up.
	 */
	@Override
	public boolean onPinch(String targetScene) {
		boolean bResult = false ;
		if( null==mContentView ){ 
			return bResult;
		}		
		
		ISunnyScene foregroundScene = mContentView.getForegroundScene();
		if( null==foregroundScene ){ 
			return bResult;
		}
		
		if( targetScene.equals(foregroundScene.sceneIdentity()) ){
			Log.d(TAG, "[HTCAlbum][PickerTimelineFragment][onPinch]: already on target scene: " + targetScene);
			return bResult;
		}
		
		if( foregroundScene instanceof ScaleGestureManager.IFingerGestureCallback ){
			gestureInAction(true);	
			bResult = ((ScaleGestureManager.IFingerGestureCallback)foregroundScene).onPinch(targetScene);
			Log.d(TAG, "[HTCAlbum][PickerTimelineFragment][onPinch]: "+ targetScene);
		}
		
		return bResult;
	}	

	@Override
	public boolean followFingerGesture() {
		return true;
	}

	@Override
	public void onDoSceneChange(String nextScene) {
		
	}
	
	// for external call IFingerGestureCallback
	@Override
	public void gestureInAction(boolean bEnable){
		// set external call IFingerGestureCallback
		mGestureInAction = bEnable;
	}
	@Override
	public boolean isGestureInAction() {
		return mGestureInAction;
	}
	
	@Override
	public MediaCacheManager<GalleryMedia> getMediaCacheManager(){
		return mCacheManager;
	}

	
	/**
	 * Built on first display and kept across pauses. onDestroy releases it.
	 */
	private ScaleGestureManager.PinchQuickTips mQuickTips = null;
	/**
	 * The tips are tied to mContentView when first created, and show only for the two grid scenes.
	 * The anchor is reset on every call to the decor view of the activity passed in.
	 */
	@Override
	public void onDisplayTooltip(Activity activity){
		if( null!=activity && CustFeatureItem.enablePinchGesture() ){
			if( null==mQuickTips ){
				mQuickTips = new ScaleGestureManager.PinchQuickTips(mContentView);
				
				// add supported scenes
				mQuickTips.addSupportedSceneIds("PickerGridMultiItemScene");
				mQuickTips.addSupportedSceneIds("PickerGridSingleItemScene");				
			}
			mQuickTips.setAnchor(activity.getWindow().getDecorView());
			
			if( null!=mQuickTips ){
				mQuickTips.onDisplayTooltip(activity);
			}
		}
	}
	
	/**
	 * release=true, from a handled pinch, versus release=false, from onPause. The choice is passed
	 * straight to the tips and decided there.
	 */
	@Override
	public void onDismissTooltip(boolean bRelease){
		if( CustFeatureItem.enablePinchGesture() && null!=mQuickTips ){
			mQuickTips.onDismissTooltip(bRelease);
		}			
	}

	@Override
	public void onPause() {
		super.onPause();
		onDismissTooltip(false);
	}

	/**
	 * Pinch-in heads to the scene's next level, pinch-out to its previous one. The scene must also
	 * implement ISceneLevel or the cast throws. With a target, the flag is raised before the scene
	 * finishes the pinch. With no target, for example PickerYearScene pinched in without China
	 * Sense customization, it is cleared afterwards.
	 */
	@Override
	public void onPinchEnd(int scaleGesture, ScaleGestureManager.PINCH_STATE ps, float velocityX, float velocityY) {
		if( null==mContentView ){ 
			return ;
		}		
		
		ISunnyScene foregroundScene = mContentView.getForegroundScene();
		if( foregroundScene instanceof ScaleGestureManager.IFingerGestureCallback ){
			String targetScene = (ScaleGestureManager.PINCH_STATE.IN==ps) ? ((ISceneLevel)foregroundScene).getNextScene() : ((ISceneLevel)foregroundScene).getPreviousScene();
			Log.d(TAG, "[HTCAlbum][PickerTimelineFragment][onPinchEnd]: " + targetScene);
			
			if( null!=targetScene ){
				gestureInAction(true);	
			}
			
			((ScaleGestureManager.IFingerGestureCallback)foregroundScene).onPinchEnd(scaleGesture, ps, velocityX, velocityY);
			
			if( null==targetScene ){
				gestureInAction(false);	
			}
		}
	}

	/**
	 * This and the sticky-menu callbacks below forward to the bar when it exists. Without it they
	 * do nothing, and the height and visibility getters report 0 and GONE.
	 */
	@Override
	public void setFocusMenu(int level) {
		if(null != mStickyMenuBar)
			mStickyMenuBar.setFocusMenu(level);
	}

	@Override
	public void onStickyTouchEvent(MotionEvent ev) {
		if(null != mStickyMenuBar)
			mStickyMenuBar.onStickyTouchEvent(ev);
	}

	@Override
	public void onStickyScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		if(null != mStickyMenuBar)
			mStickyMenuBar.onStickyScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
	}

	@Override
	public void onStickyScrollStateChanged(AbsListView view, int scrollState) {
		if(null != mStickyMenuBar)
			mStickyMenuBar.onStickyScrollStateChanged(view, scrollState);
	}

	@Override
	public void setStickyUiFeature(int featureId, boolean animation,
			Animation.AnimationListener listener) {
		if(null != mStickyMenuBar)
			mStickyMenuBar.setStickyUiFeature(featureId, animation, listener);
	}

	@Override
	public int getMenuHeight() {
		int height = 0;
		if(null != mStickyMenuBar)
			height = mStickyMenuBar.getMenuHeight();
		return height;
	}

	@Override
	public int getVisibility() {
		int visible = View.GONE;
		if(null != mStickyMenuBar)
			visible = mStickyMenuBar.getVisibility();
		return visible;
	}

	@Override
	public void onPinchLock() {
		if(null != mStickyMenuBar)
			mStickyMenuBar.onPinchLock();
	}

	@Override
	public void onPinchUnlock() {
		if(null != mStickyMenuBar)
			mStickyMenuBar.onPinchUnlock();
	}

	@Override
	public boolean shouldAddSwitchActionMenu() {
		return CustFeatureItem.enableChinaSenseCustomization();
	}
	
	
	/**
	 * Menu taps are ignored while a gesture or a scene change is in progress. Levels map to the
	 * same scenes as onJumpToScene, routed through onPinch so tapping the current level does
	 * nothing. Example: level 0 in single mode pinches to "PickerEventSingleItemScene".
	 */
	private void onGoToTimeline(int selectedItemLevel){
		if(!isGestureInAction() && !mContentView.isSceneChangeInProgress()){
			boolean isMultiPicker = PickerUtil.isMultiPicker(mPickerMode);
			if(10 == selectedItemLevel){
				if(isMultiPicker){
					onPinch("PickerFeedMultiItemScene");
				}else{
					onPinch("PickerFeedSingleItemScene");
				}
			}else if(11 == selectedItemLevel){
				if(isMultiPicker){
					onPinch("PickerGridMultiItemScene");
				}else{
					onPinch("PickerGridSingleItemScene");
				}
			}else if(0 == selectedItemLevel){
				if(isMultiPicker){
					onPinch("PickerEventMultiItemScene");
				}else{
					onPinch("PickerEventSingleItemScene");
				}
			}else if(3 == selectedItemLevel){
				onPinch("PickerYearScene");
			}else{
				Log.w2(TAG, "[onGoToTimeline] Unknow item level: ", selectedItemLevel);
			}
		}
	}
	
}
