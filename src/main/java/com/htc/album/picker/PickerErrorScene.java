/*
 * Shows the picker's error state and routes the user away from it, based on the scene that sent
 * them here. onEnterScene reads that scene's identity from the scene bundle into mPreviousScene,
 * and every later decision depends on it: action bar titles, error text, where a refresh returns
 * to, and which scene a pinch opens. Until onEnterScene finds a bundle, mPreviousScene is null, so
 * those methods take their fallback paths. The adapter's service and media types come from
 * activity intent extras, and the constructor's media type is only the fallback.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.ErrorMsgProvider;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetTierOne;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AdapterLocalError;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.SceneLocalError;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class PickerErrorScene extends SceneLocalError implements 
															ScaleGestureManager.IFingerGestureCallback, ISceneLevel {

	/**
	 * Media type for this scene, replaced by the constructor. It is the fallback for the
	 * media-type extra and is passed straight to the error-message lookup.
	 */
	private int mMediaType = 1023;
	/**
	 * Identity string of the scene that routed here. It stays null until onEnterScene finds a
	 * bundle, and a later entry without a bundle keeps the old value.
	 */
	private String mPreviousScene = null;

    public PickerErrorScene(int iMediaType) {
        super();
        mMediaType = iMediaType;
    }

    @Override
    protected int getAdapterServiceType() {
        // picker service types
        int nDefaultTypes = 31;
        // Uses the caller's supported-service-types extra, or 31 when the intent lacks it.
        return mSceneControl.activityIntent().getIntExtra("key_int_supported_service_types", nDefaultTypes);
    }
    
	@Override
	protected int getAdapterMediaType() {
		int nDefaultTypes = mMediaType;
		// An intent extra overrides the constructor value here only; onUpdateErrorView still
		// passes mMediaType.
		return mSceneControl.activityIntent().getIntExtra("key_int_supported_media_types", nDefaultTypes);
	}

    @Override
	public View onCreateScene() {
    	Log.d("PickerErrorScene", "[PickerErrorScene][onCreateScene]");
		return super.onCreateScene();
	}
    
    @Override
    public void onEnterScene(Bundle bundle) {
        // The base entry runs first, then the source scene is read from mSceneBundle; without a
        // bundle, mPreviousScene is left unchanged.
        super.onEnterScene(bundle);
        if (mSceneBundle != null){
            mPreviousScene = mSceneBundle.getString("goto_errorscene_from");
        }
    }

    @Override
    public String sceneIdentity() {
        return "PickerErrorScene";
    }

    @Override
    public String getPreviousScene() {
        return null;
    }

    @Override
    public String getNextScene() {
        return null;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }
    
    @Override
    public boolean onActionBackPressedOverride() {
        // Hands the back press to the activity and reports it handled; returns false when there is
        // no scene control or activity, leaving it to the caller.
        if(mSceneControl != null && mSceneControl.activityReference() != null) {
            mSceneControl.activityReference().onBackPressed();
            return true;
        } else {
            if (Constants.DEBUG){
                Log.d("PickerErrorScene", "[HTCAlbum][PickerErrorScene][onActionBackPressedOverride] mSceneControl null");
            }
            return false;
        }
    }

    @Override
    public String onUpdateActionBarTitle() {
        // The title is resolved in two stages. First comes a caller-supplied string id, looked up
        // in another package's resources. Then comes a local default chosen by the source scene.
        // The result is empty when there is no activity or no branch matches.
        String strRes = "";
        if(mSceneControl != null){
        	  Activity activity = mSceneControl.activityReference();
        	  if(activity != null){
                  Intent intent = activity.getIntent();
        		  if(intent != null){
                  int res_id = 0;
                  // Package whose resources hold the customized title string.
                  String pkg = intent.getStringExtra("customize_title_package_name");
                  // equals decides each branch; a null mPreviousScene matches none, because a
                  // literal never equals null, so res_id stays 0.
                  if("PickerFolderScene" == mPreviousScene || "PickerFolderScene".equals(mPreviousScene)){
                      res_id = intent.getIntExtra("customize_album_title_string_id", 0);
                  }else if("PickerTagScene" == mPreviousScene || "PickerTagScene".equals(mPreviousScene)){
                      res_id = intent.getIntExtra("customize_tag_title_string_id", 0);
                  }else if("PickerYearScene" == mPreviousScene || "PickerYearScene".equals(mPreviousScene) || 
                          "PickerFeedSingleItemScene" == mPreviousScene || "PickerFeedSingleItemScene".equals(mPreviousScene) || 
                          "PickerGridSingleItemScene" == mPreviousScene || "PickerGridSingleItemScene".equals(mPreviousScene) || 
                          "PickerFeedMultiItemScene" == mPreviousScene || "PickerFeedMultiItemScene".equals(mPreviousScene) ||
                          "PickerGridMultiItemScene" == mPreviousScene || "PickerGridMultiItemScene".equals(mPreviousScene) ||
                          "PickerEventSingleItemScene" == mPreviousScene || "PickerEventSingleItemScene".equals(mPreviousScene) ||
                          "PickerEventMultiItemScene" == mPreviousScene || "PickerEventMultiItemScene".equals(mPreviousScene) ||
                          "PickerSingleItemScene" == mPreviousScene || "PickerSingleItemScene".equals(mPreviousScene) ||
                          "PickerMultiItemScene" == mPreviousScene || "PickerMultiItemScene".equals(mPreviousScene)){
                      // The year, feed, grid, event, single and multi scenes share the timeline
                      // title extra. Delete and download/screenshot sources get no custom title.
                      res_id = intent.getIntExtra("customize_timeline_title_string_id", 0);
                  }
                  // The custom title is tried only for a positive id with a package; an absent
                  // extra gives 0 and skips to the local default.
                  if(res_id > 0 && pkg != null){
                		  try {
                              PackageManager pm = activity.getPackageManager();
                              // Any failure here is caught and logged, such as a package with no
                              // resources or an id missing from them. The title then falls through
                              // to the local default.
                              Resources res = pm.getResourcesForApplication(pkg);
                              strRes = res.getString(res_id);
                              return strRes;
                          } catch (Exception e) {
                              Log.w("PickerErrorScene", "[onUpdateActionBarTitle] exception, string_id:" + res_id+" pkg name: "+pkg);
                          }
                  }
                  
        		  }
              // Local defaults apply even when the activity has no intent; folder and tag sources
              // both show the select-an-album text.
              if("PickerFolderScene" == mPreviousScene || "PickerFolderScene".equals(mPreviousScene)){
                  strRes = activity.getString(R.string.select_an_album);
              }else if("PickerTagScene" == mPreviousScene || "PickerTagScene".equals(mPreviousScene)){
                  strRes = activity.getString(R.string.select_an_album);
              }else if("PickerYearScene" == mPreviousScene || "PickerYearScene".equals(mPreviousScene) ||
                      "PickerFeedSingleItemScene" == mPreviousScene || 
            		  	"PickerFeedSingleItemScene".equals(mPreviousScene) || 
            		  	"PickerGridSingleItemScene" == mPreviousScene || 
            		  	"PickerGridSingleItemScene".equals(mPreviousScene) || 
            		  	"PickerEventSingleItemScene" == mPreviousScene || 
							"PickerEventSingleItemScene".equals(mPreviousScene) || 
							"PickerSingleItemScene" == mPreviousScene || 
							"PickerSingleItemScene".equals(mPreviousScene) ||
							"PickerSingleDlScrShotScene" == mPreviousScene || 
							"PickerSingleDlScrShotScene".equals(mPreviousScene)){
              	strRes = activity.getString(R.string.select_a_photo);
              	// A year source overrides the single-photo title set just above.
              	if("PickerYearScene" == mPreviousScene || "PickerYearScene".equals(mPreviousScene)){
              		strRes = activity.getString(R.string.gallery_select_a_year_or_month);
              	}
              }else if("PickerFeedMultiItemScene" == mPreviousScene || 
            		  "PickerFeedMultiItemScene".equals(mPreviousScene) || 
            		  "PickerGridMultiItemScene" == mPreviousScene || 
            		  "PickerGridMultiItemScene".equals(mPreviousScene) || 
            		  "PickerEventMultiItemScene" == mPreviousScene || 
            		  "PickerEventMultiItemScene".equals(mPreviousScene) ||
					  "PickerMultiItemScene" == mPreviousScene || 
					  "PickerMultiItemScene".equals(mPreviousScene) ||
					  "PickerMultiDlScrShotScene" == mPreviousScene || 
					  "PickerMultiDlScrShotScene".equals(mPreviousScene)) {
            	  strRes = activity.getString(R.string.select_photos);
              }else if("PickerDeleteScene" == mPreviousScene || "PickerDeleteScene".equals(mPreviousScene) ||
                      "PickerFeedDeleteScene" == mPreviousScene || "PickerFeedDeleteScene".equals(mPreviousScene)){
                  // Delete sources get the delete prompt. An unmatched or null source keeps the
                  // empty string.
                  strRes = activity.getString(R.string.choose_photo_to_delete);
              }
        	  }
        }
        return strRes;
    }
    
    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String strRes = "";
        if(mSceneControl != null){
        	  if(mSceneControl.activityReference() != null){
                  int sub_id = -1;

              if("PickerFolderScene" == mPreviousScene || "PickerFolderScene".equals(mPreviousScene)){
                  // no secondary title for albums
              }else if("PickerTagScene" == mPreviousScene || "PickerTagScene".equals(mPreviousScene)){
                  sub_id = 0;
                  strRes = mSceneControl.activityReference().getString(R.string.gallery_drawer_tags);
              }else if("PickerSingleDlScrShotScene" == mPreviousScene || "PickerSingleDlScrShotScene".equals(mPreviousScene) ||
                      "PickerMultiDlScrShotScene" == mPreviousScene || "PickerMultiDlScrShotScene".equals(mPreviousScene)){
                  sub_id = 0;
                  strRes = mSceneControl.activityReference().getString(R.string.gallery_drawer_download_scrshots);
              }else if("PickerDeleteScene" == mPreviousScene || "PickerDeleteScene".equals(mPreviousScene) ||
                      "PickerFeedDeleteScene" == mPreviousScene || "PickerFeedDeleteScene".equals(mPreviousScene)||
                      "PickerMultiItemScene" == mPreviousScene || "PickerMultiItemScene".equals(mPreviousScene) ||
                      "PickerFeedMultiItemScene" == mPreviousScene || "PickerFeedMultiItemScene".equals(mPreviousScene)||
                      "PickerGridMultiItemScene" == mPreviousScene || "PickerGridMultiItemScene".equals(mPreviousScene)){
                  // no secondary title for delete and multi-select scenes
              }else{
                  // Every source not listed above, including a null mPreviousScene or
                  // PickerYearScene, shows the timeline text chosen by CustFeatureItem.
                  sub_id = 0;
                  strRes = mSceneControl.activityReference().getString(CustFeatureItem.textAliasTimeline());
              }
                  
              if(sub_id > 0){
                  strRes = mSceneControl.activityReference().getString(sub_id);
              }
        	  }
        }
        return strRes;
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        // mMainView must be a ViewGroup, or this cast throws ClassCastException.
        return new animationSetTierOne((ViewGroup) mMainView);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // The menu is cleared after the base class has prepared it, so the error scene shows no
        // option items.
        menu.clear();
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Reports every item as handled without acting on it.
        return true;
    }

    @Override
    public void onUpdateErrorView() {
        if(("PickerDeleteScene" == mPreviousScene || "PickerDeleteScene".equals(mPreviousScene)) ||
                ("PickerFeedDeleteScene" == mPreviousScene || "PickerFeedDeleteScene".equals(mPreviousScene))){
            // Delete flows get a fixed no-files-to-delete message. Every other source gets the
            // message ErrorMsgProvider picks for mMediaType.
            mErrorViewManager.setErrorText(mSceneControl.activityReference(), R.string.gallery_no_available_files_to_delete);
        }else{
            ErrorMsgProvider.ErrorMsg errMsg = ErrorMsgProvider.getErrorState(mSceneControl.activityReference(), mMediaType, true);
            mErrorViewManager.setErrorText(mSceneControl.activityReference(), errMsg.getMsg());
        }
    }

    @Override
    protected boolean onHandleRefreshAdapter(boolean bForce, Bundle bundle) {
        if(mSceneControl == null){
            return false;
        }
        // A non-forced refresh is skipped when the activity lifecycle value is 4 or more; a forced
        // one always proceeds.
        if(!bForce && 4 <= mSceneControl.activityLifeCycle()) {
            Log.w("PickerErrorScene", "[HTCAlbum][PickerErrorScene][onHandleRefreshAdapter]: skip 1: " + sceneIdentity());
            return false;
        }
        if(mAdapter == null){
            return false;
        }

        // The adapter's refresh is stopped and its observer disabled before the scene switch
        // below.
        onStopRefreshAdapter();

        mAdapter.setEnableObserver(false);

        CollectionManager<? extends AlbumCollection> manager = getFragmentCollectionManager();
        if(manager != null){
            // Flags the fragment's collection as dirty before leaving this scene.
            manager.setDirty();
        }

        // If all storage is ready, it returns to the source scene, or to PickerFolderScene when
        // the source is unknown. Otherwise it re-enters this error scene. Either way it returns
        // true.
        boolean isAlive = DeviceStorageManager.isAllStorageReady(mSceneControl.activityReference());
        if(isAlive){
            if(mPreviousScene == null){
                mSceneControl.gotoScene(null, "PickerFolderScene", true);
            }else{
                mSceneControl.gotoScene(null, mPreviousScene, true);
            }
        }else{
            mSceneControl.gotoScene(null, "PickerErrorScene", true);
        }

        Log.w("PickerErrorScene", "[HTCAlbum][PickerErrorScene][onHandleRefreshAdapter]: " + isAlive);
        return true;
    }

	@Override
	public void setAdapter(AdapterLocalError adapter) { }

	@Override
	public boolean requestFooterBar() { return false; }

	/**
	 * Pinch in moves one step from the source: feed to grid, grid to event, event to year. For
	 * example, PickerGridMultiItemScene leads to PickerEventMultiItemScene. It returns true only
	 * when a target was found and navigation started.
	 */
	@Override
	public boolean onPinchIn(int nAnimState, float Distance, float prevDistance) {
		String strSceneAfterPinch = null;
		if(("PickerFeedSingleItemScene" == mPreviousScene || "PickerFeedSingleItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerGridSingleItemScene";
		}else if(("PickerFeedMultiItemScene" == mPreviousScene || "PickerFeedMultiItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerGridMultiItemScene";
		} else if(("PickerGridMultiItemScene" == mPreviousScene || "PickerGridMultiItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerEventMultiItemScene";
		} else if(("PickerGridSingleItemScene" == mPreviousScene || "PickerGridSingleItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerEventSingleItemScene";
		} else if(("PickerEventSingleItemScene" == mPreviousScene || "PickerEventSingleItemScene".equals(mPreviousScene)) ||
				("PickerEventMultiItemScene" == mPreviousScene || "PickerEventMultiItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerYearScene";
		}
		
		if(strSceneAfterPinch != null){
			gotoScene(null, strSceneAfterPinch, true);
		}
		
		return strSceneAfterPinch!=null;
	}

	@Override
	public boolean onPinchOut(int nAnimState, float Distance, float prevDistance) {
		String strSceneAfterPinch = null;
		if(("PickerGridSingleItemScene" == mPreviousScene || "PickerGridSingleItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerFeedSingleItemScene";
		}else if(("PickerGridMultiItemScene" == mPreviousScene || "PickerGridMultiItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerFeedMultiItemScene";
		} else if(("PickerEventMultiItemScene" == mPreviousScene || "PickerEventMultiItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerGridMultiItemScene";
		} else if(("PickerEventSingleItemScene" == mPreviousScene || "PickerEventSingleItemScene".equals(mPreviousScene))){
			strSceneAfterPinch = "PickerGridSingleItemScene";
		} else if(("PickerYearScene" == mPreviousScene || "PickerYearScene".equals(mPreviousScene))){
			// The picker_mode extra defaults to 0, and PickerUtil decides whether it means
			// multi-select, choosing the multi or single event scene.
			int mode = mSceneControl.activityIntent().getIntExtra("picker_mode", 0);
			if(PickerUtil.isMultiPicker(mode)){
				strSceneAfterPinch = "PickerEventMultiItemScene";
			}else{
				strSceneAfterPinch = "PickerEventSingleItemScene";
			}
		} 
		
		if(strSceneAfterPinch != null){
			gotoScene(null, strSceneAfterPinch, true);
		}
		
		return strSceneAfterPinch!=null;
	}

	@Override
	public boolean onPinch(String strSceneAfterPinch) {
		// Navigates straight to the named scene and reports whether a name was given.
		if(strSceneAfterPinch != null){
			gotoScene(null, strSceneAfterPinch, true);
		}
		
		return strSceneAfterPinch!=null;
	}

	@Override
	public void onDoSceneChange(String newScene) { }

	@Override
	public void onPinchEnd(int state, ScaleGestureManager.PINCH_STATE pinchSate, 
							float Distance, float prevDistance) { }
}
