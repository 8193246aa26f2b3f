/*
 * Drives a picker scene that shows timeline media in a header grid and lets the user pick several
 * items, working with the host fragment for pinch gestures and a sticky menu bar. onCreateScene
 * checks what the host can do: only when the fragment implements IStickyMenuCallback does the
 * scene keep that callback and build the pinchAnimationHelper that the pinch callbacks and
 * onAnimationEnd delegate to. onPlayAnimation copies pinch values from mSceneBundle into the
 * animation bundles. The first plain item tap hides the sticky bar, and onStickyBarDisabled then
 * relays out the top row and disables the gesture manager. onDoSceneChange records the visible
 * focus item before switching scenes.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;

import com.htc.album.AlbumMainChinaSense.ChinaSenseControlButtonHelper;
import com.htc.album.AlbumMainChinaSense.IChinaSenseControlButton;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetTierOne;
import com.htc.album.Animation.pinchAnimationHelper;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.timeline.FeedGridBaseScene;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.picker.PickerMultiItemScene;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class PickerFeedGridMultipleItemBaseScene extends PickerMultiItemScene
				implements ScaleGestureManager.IFingerGestureCallback, ISceneLevel {

	/**
	 * Set only in onCreateScene when the host fragment implements IStickyMenuCallback, otherwise
	 * null; the tap and bind paths check for null, while onDoSceneChange passes it on as is.
	 */
	protected IStickyMenuCallback mStickyMenuCallback = null;
	/**
	 * Becomes true at the end of onStickyBarDisabled; after that, item taps go straight to the
	 * superclass without touching the sticky bar.
	 */
	private boolean mHideStickyBar = false;
	
	/**
	 * Handed to setStickyUiFeature so that the end of the sticky bar animation runs
	 * onStickyBarDisabled.
	 */
	Animation.AnimationListener mAnimationListener = new Animation.AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			onStickyBarDisabled();
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {}
	};
	/**
	 * Created only on the sticky-menu path of onCreateScene; while it is null, onPinchIn and
	 * onPinchOut return false, and onPinch, onPinchEnd and onAnimationEnd skip it.
	 */
	private pinchAnimationHelper mPinchAnimHelper = null;

	@Override
	protected GalleryCollection onCreateCollection() {
		// mSceneControl is dereferenced without a check, so it must be set before the collection
		// is created.
		return CollectionMaker.makeCollection(mSceneControl.activityReference(),
				1,
				"COLLECTION_TIMELINE_MEDIAS",
				"COLLECTION_TIMELINE_MEDIAS",
				"COLLECTION_TIMELINE_MEDIAS");
	}
	
	@Override
	public ISceneAnimation onCreateSceneAnimation() {
		ISceneAnimation sceneAni = new animationSetTierOne(mMainView);
		return sceneAni;
	}
	
	@Override
	public boolean onPrepareAnimation(int nAnimState) {
		// Animations are prepared only during a pinch: if the host is not an IFingerGestureAction
		// or reports no gesture, false is returned and super is never asked.
		boolean bResult = false;
		Fragment fragmentHost = (Fragment)mSceneControl.mfragmentReference();
		
		if(fragmentHost instanceof ScaleGestureManager.IFingerGestureAction){
			if (((ScaleGestureManager.IFingerGestureAction)fragmentHost).isGestureInAction()) {
				bResult = super.onPrepareAnimation(nAnimState);
			}
		}
		return bResult;
	}
	
	@Override
	public Bundle onCreateAnimation(int nAnimState) {
		Bundle animationBundle = super.onCreateAnimation(nAnimState);
		// Notifies scene control that the bundle is ready right after super builds it and before
		// it is returned.
		mSceneControl.onNotifyAnimationReady();
		return animationBundle;
    }
	
	@Override
    public  void onPlayAnimation(Bundle animIn, Bundle animOut, SAnimationController.AnimationListener animLisn) {
        
        // Missing values arrive as defaults: an empty scene bundle gives alpha -1, scale -1 and
        // pinching false in the outgoing bundle.
        if(animOut != null){
            float alpha = mSceneBundle.getFloat("anim_out_alpha", -1f); //0~1
            float scale = mSceneBundle.getFloat("anim_out_scalefactor", -1f);
            boolean pinching= mSceneBundle.getBoolean("anim_pinching");
            animOut.putFloat("anim_out_alpha", alpha);
            animOut.putFloat("anim_out_scalefactor", scale);
            animOut.putBoolean("anim_pinching",pinching);
        }

        // Same copy for the incoming side, using the anim_in keys but the shared anim_pinching
        // flag.
        if(animIn != null){
            float alpha = mSceneBundle.getFloat("anim_in_alpha", -1f); //0~1
            float scale = mSceneBundle.getFloat("anim_in_scalefactor", -1f);
            boolean pinching= mSceneBundle.getBoolean("anim_pinching");
            animIn.putFloat("anim_in_alpha", alpha);
            animIn.putFloat("anim_in_scalefactor", scale);
            animIn.putBoolean("anim_pinching",pinching);
        }
       
        super.onPlayAnimation(animIn, animOut, animLisn);
    }
	
	@Override
    public void onAnimationEnd(int nAnimTypeState) {
		// Clears the helper's pinch values before super handles the end of the animation.
		if(mPinchAnimHelper != null){
        	mPinchAnimHelper.onResetAnimValue();
        }
		
		super.onAnimationEnd(nAnimTypeState);
    }

	@Override
	protected void onItemSelected(View view, int position) {
		// A tap during a gesture only clears the gesture flag and is not treated as a selection.
		if(gestureInAction()) {
			setGestureInAction(false);
		} else {
			// If the bar already reports not visible, onStickyBarDisabled is called right away
			// instead of waiting for the listener.
			if(!mHideStickyBar && mStickyMenuCallback != null) {
				mStickyMenuCallback.setStickyUiFeature(2, true, mAnimationListener);
				if (mStickyMenuCallback.getVisibility() != View.VISIBLE && mMainView != null) {
					onStickyBarDisabled();
				}
			}
			super.onItemSelected(view, position);
		}
	}
	
	/**
	 * When the grid shows its first position, forces layout on the first numColumns visible
	 * children (with 4 columns, children 0 to 3) so the top row is measured again, then notifies
	 * the grid that sticky menu visibility changed.
	 */
	private void onStickyBarDisabled() {
		HeaderGridView gv = mMainView;
		if(gv != null) {
			int fVisibleIdx = gv.getFirstVisiblePosition();
			if(fVisibleIdx == 0) {
				final int col = gv.getNumColumns();
				for(int i=0; i<col; i++) {
					View item = gv.getVisibleChildViewAt(i);
					if(item != null) {
						item.forceLayout();
						item.requestLayout();
					}
				}
			}
			gv.notifyStickyMenuVisibilityChanged();
		}
		
		// Turns off the host's ScaleGestureManager, so no further pinch gestures reach this scene.
		if(mSceneControl != null) {
			Fragment fragment = (Fragment)mSceneControl.mfragmentReference();
			if(fragment instanceof ScaleGestureManager.IFingerGestureHost) {
				ScaleGestureManager gestureHost = ((ScaleGestureManager.IFingerGestureHost)fragment).gestureReference();
				if(gestureHost != null) {
					gestureHost.setEnabled(false);
				}
			}
		}
		
		mHideStickyBar = true;
	}
	
	@Override
	public void onBindAdapter() {
		// After super binds, disables grid animation 4, restores the visible focus item recorded
		// in mSceneBundle and points the sticky menu focus at this scene's group level.
		super.onBindAdapter();
		
		if (mMainView != null){
			mMainView.enableGridViewAnimation(4, false);
		}
		
		FeedGridBaseScene.restoreVisibleFocusItem(mSceneBundle, mMainView, mAdapter);
		
		if(mStickyMenuCallback != null) {
			mStickyMenuCallback.setFocusMenu(getGroupLevel());
		}
	}
	
	@Override
	public HeaderGridView onCreateScene() {
		Fragment fragment = (Fragment)mSceneControl.mfragmentReference();
		// Any other host gets the plain superclass grid, with no sticky wiring and no pinch
		// helper.
		if(fragment instanceof IStickyMenuCallback) {
			mStickyMenuCallback = (IStickyMenuCallback) fragment;
			HeaderGridView gv = super.onCreateScene();
			gv.setStickyMenuBarCallback(mStickyMenuCallback);
			gv.setSceneDisplayControl(mSceneControl);
			mPinchAnimHelper = new pinchAnimationHelper(mSceneControl, this);
			return gv;
		} else {
			return super.onCreateScene();
		}
	}
	
	/**
	 * Passed to setFocusMenu and to the switch menu; subclasses may override it.
	 */
	protected int getGroupLevel() {
		return 7;
	}
	
	@Override
	public String getPreviousScene() {
		return null;
	}

	/**
	 * Returning null here means the options-menu switch passes null to the host's onPinch.
	 */
	@Override
	public String getNextScene() {
		return null;
	}
	
	@Override
	public boolean onPinchIn(int nAnimState, float scaleFactor, float lastFactor) {
		boolean bResult = false;
		if(mPinchAnimHelper != null){
			bResult = mPinchAnimHelper.onPinchIn(nAnimState, scaleFactor, lastFactor);
		}
		return bResult;
	}

	@Override
	public boolean onPinchOut(int nAnimState, float scaleFactor, float lastFactor) {
		boolean bResult = false;
		if(mPinchAnimHelper != null){
			bResult = mPinchAnimHelper.onPinchOut(nAnimState, scaleFactor, lastFactor);
		}
		return bResult;
	}
	
	@Override
	public boolean onPinch(String scene) {
		if(mPinchAnimHelper != null){
			mPinchAnimHelper.onPinch(scene);
		}	
		// The result depends only on whether a target scene was given, not on whether the helper
		// exists.
		return (scene != null);
	}

	@Override
	public void onPinchEnd(int nAnimState, ScaleGestureManager.PINCH_STATE pinchState, float scaleFactor, float lastFactor) {
		if(mPinchAnimHelper != null){
			mPinchAnimHelper.onPinchEnd( nAnimState, pinchState, scaleFactor, lastFactor);
		}	
	}
	
	@Override
	public void onDoSceneChange(String dstScene) {
		Bundle extra = null;
		
		Activity activity = (mSceneControl != null) ? mSceneControl.activityReference() : null;
		Resources res = null;
		if (activity != null)
		{
			res = activity.getResources();		
		}
		// The column count comes from the current configuration and stays 0 when the activity or
		// its resources are missing.
		int numCol = 0;
		if(null != res){
			numCol = getNewColumnNum(res.getConfiguration());
		}
		
		// A null target, or the scene already shown, needs no change.
		if(dstScene == null || dstScene.equals(sceneIdentity())){
			return;
		}	
		
		if(mMainView != null) {
			mMainView.setCacheManagerReference(null);
		}

		// A registered target gets the focus item written into its own data bundle (flag false);
		// otherwise it goes into this scene's bundle (flag true). Either result is passed to
		// gotoScene.
		ISunnyScene sceneRegestered = mSceneControl.getScene(dstScene);
		if(sceneRegestered != null) {
			extra = FeedGridBaseScene.saveVisibleFocusItem(sceneRegestered.getData(), 
					dstScene, mMainView, mAdapter, mStickyMenuCallback, numCol, false);
		} else {
			extra = FeedGridBaseScene.saveVisibleFocusItem(mSceneBundle, 
					dstScene, mMainView, mAdapter, mStickyMenuCallback, numCol, true);
		}
        Log.d("PickerFeedGridMultipleItemBaseScene", "[HTCAlbum][PickerFeedGridMultipleItemBaseScene][doSceneChange]: " + dstScene);
		gotoScene(extra, dstScene, false);
	}

	@Override
	public String onUpdateActionBarSecondaryTitle() {
		// Gives the timeline alias text only when a drop-down list is requested and the activity
		// exists and is not finishing; every other case gives an empty string.
		String ret = "";
		if (requestDropDownList()) {
			ret = "";
			if(mSceneControl == null){
				ret = "";
			}else{
				Activity activity = mSceneControl.activityReference();
				if(activity != null && !activity.isFinishing()){
					ret = activity.getString(CustFeatureItem.textAliasTimeline());
				}else{
					ret = "";
				}
			}
		}
		
		return ret;
	}
	
    protected boolean gestureInAction() {
		boolean bResult = false;
		// Unlike onPrepareAnimation, this checks the IFingerGestureHost interface; any other
		// fragment type counts as no gesture.
		Fragment fragmentHost = (Fragment)mSceneControl.mfragmentReference();
		if(fragmentHost instanceof ScaleGestureManager.IFingerGestureHost){
			if (((ScaleGestureManager.IFingerGestureHost)fragmentHost).isGestureInAction()) {
				bResult = true;
			}
		}
		return bResult;
	}
    
	protected void setGestureInAction(boolean fingerInAction) {
		Fragment fragmentHost = (Fragment)mSceneControl.mfragmentReference();
		if(fragmentHost instanceof ScaleGestureManager.IFingerGestureHost){
			// Ignored while a scene change is in progress, so the host's gesture flag is left
			// unchanged during a transition.
			if (!mSceneControl.isSceneChangeInProgress()) {
				((ScaleGestureManager.IFingerGestureHost)fragmentHost).gestureInAction(fingerInAction);
			}
		}
	}
	
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	super.onPrepareOptionsMenu(menu);
    	// The switch menu is added only with China Sense customization on and a host that
    	// implements IChinaSenseControlButton and asks for it; true is returned whatever super
    	// returned.
    	if(true == CustFeatureItem.enableChinaSenseCustomization() && mSceneControl != null){
	    	Fragment f = (Fragment)mSceneControl.mfragmentReference();
	        if(f instanceof IChinaSenseControlButton) {
	        	if(((IChinaSenseControlButton)f).shouldAddSwitchActionMenu()) {
	        		ChinaSenseControlButtonHelper.addTimeSceneSwitchMenu(menu, getGroupLevel()); 
	            }		
	        }
    	}
        return true;
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Without an item, scene control or activity, returns false and super is not called.
        if(item == null ||  mSceneControl == null){
		    return false;        	
        }
        
		Activity activity = mSceneControl.activityReference();
		if(activity == null){
		    return false;         
		}

        int nItemId = item.getItemId();
        // 200 is the scene switch menu item id
        if (true == CustFeatureItem.enableChinaSenseCustomization() && 
        	200 == nItemId) {
        	// Routes the switch to the host as a pinch toward getNextScene(); the log line and the
        	// call to super run whether or not the host is an IFingerGestureHost.
        	Fragment fragment = (Fragment) mSceneControl.mfragmentReference();
        	if (fragment instanceof ScaleGestureManager.IFingerGestureHost) {
        		((ScaleGestureManager.IFingerGestureHost) fragment).onPinch(this.getNextScene());
        	}
            Log.d("PickerFeedGridMultipleItemBaseScene", "[PickerFeedGridMultipleItemBaseScene][onOptionsItemSelected]: gTestx: " + this.getNextScene());
        }
        return super.onOptionsItemSelected(item);
    }
    

}
