/*
 * Error or empty-state scene for the tags view. It keeps the add-tags options menu, shows the tags
 * title only when the drawer is enabled, and on retry opens SceneLocalTagsFolder with cache
 * loading disabled. It reports the TAGS view when the bundle says the previous scene was the tag
 * folder. Its options menu offers the same add-tags, media-server, cloud and search items as the
 * folder scene, but only after it has checked the scene control, the activity, storage readiness
 * and picker mode.
 */
package com.htc.album.TabPluginDevice.tags;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.SceneLocalError;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class SceneTagError extends SceneLocalError{

    public static final String SCENE_NAME = "SceneTagError";
    private static final String LOG_TAG = SCENE_NAME;

    public SceneTagError(){
    	super();
    }
    
    @Override
    public String sceneIdentity(){
        return SCENE_NAME;
    }
    
    @Override
	public String onUpdateActionBarTitle() {
		// Stays empty unless an action bar exists and its drawer is enabled.
		String sceneTitle = "";
		final ISunnyActionBar bar = actionBar();
		if (bar != null && true == bar.isDrawerEnabled()) {
			final Activity activity = mSceneControl.activityReference();
			sceneTitle = activity.getResources().getString(R.string.gallery_drawer_tags);
		}
		return sceneTitle;
	}
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The base method still runs for its side effects, but the clear below discards any items
        // it added.
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        boolean ret = true;
        
        do
    	{
        	// The customized build returns true with an empty menu.
        	if (CustFeatureItem.enableChinaSenseCustomization()) {
        		return true;
			}

        	
        	// Each failed check breaks out with false and leaves the menu empty.
        	if(mSceneControl == null){
        		ret = false;
        		Log.w(LOG_TAG, "[onPrepareOptionsMenu] mSceneControl is null");
        		break;
        	}
        	
            final Activity activity = mSceneControl.activityReference();
            if(activity == null){
            	ret = false;
            	Log.w(LOG_TAG, "[onPrepareOptionsMenu] activity is null");
            	break;
            }
            // This requires all storage to be ready, which is stricter than the internal-storage
            // check in the folder scene.
            boolean bStorageReady = DeviceStorageManager.isAllStorageReady(activity);
            if(!bStorageReady){
            	Log.w(LOG_TAG, "[onPrepareOptionsMenu]: exits 1 ");
            	ret = false;
            	break;
            }
            
            Log.d(LOG_TAG, "[onPrepareOptionsMenu]... ");
            
            // In picker mode the menu stays empty.
            if(true == mSceneControl.activityIntent().getBooleanExtra("in_pickermode", false)){
				Log.w(LOG_TAG, "[onPrepareOptionsMenu]: picker mode skip...");
				ret = false;
				break;
            }
    		
        	// 101 matches the add-tags handler in onOptionsItemSelected.
        	menu.add(0, 101, 0, R.string.gallery_menu_add_tags);
            if (!CustFeatureItem.isDisableDLNA(activity) && !DeviceStorageManager.isInternalStorageStateError()){
            	menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 1, R.string.landing_page_DLNA);
    		}
            
            if(CustFeatureItem.isEnableVZWCloudService()){
                final Drawable vzwIcon = CustFeatureItem.getVZWCloudIcon(activity);
                if(vzwIcon != null){
                    MenuItem item = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel());
                    item.setIcon(vzwIcon);
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                }
            }

            MenuItem item = menu.add(0, 99 ,0, R.string.gallery_actionbar_search_hint);
            item.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
            ret = true;
    	}while(false);
    	
        return ret;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	
    	 boolean ret = false;
         // Assumes mSceneControl is non-null, unlike onPrepareOptionsMenu.
         final Activity activity = mSceneControl.activityReference();
         
         if(activity == null || item == null)
         	return false;
         
         final int itemId = item.getItemId();
         
         // Starts add-tags operation 10004 and returns false, as the folder scene does.
         if (101 == itemId) {
             VirtualAlbumOperationManager.startVirtualOperation(activity, 10004, null, null, null);           
         } 
         else {
             ret = super.onOptionsItemSelected(item);
         }
         
         return ret;
    }
    @Override
    protected void startOpeningScene(Intent sb){
    	if(mSceneControl == null){
    		Log.w(LOG_TAG, "[HTCAlbum][SceneTagError][startOpeningScene]: mSceneControl is null");
    	}else{
        	Bundle bundle = new Bundle();
        	// The flag asks the folder scene not to load cached data, so the retry reloads the
        	// tags.
        	bundle.putBoolean("disable_load_cache", true);
        	mSceneControl.gotoScene(bundle, SceneLocalTagsFolder.SCENE_NAME, true);
    	}
    }
    
    @Override
    protected CustAlbumCollection.ALBUM_COLLECTION getCurrentView(){
        CustAlbumCollection.ALBUM_COLLECTION collection;
        // The previous scene name comes from the scene bundle. A missing bundle or any other name
        // falls back to the base view.
        if(mSceneBundle != null && SceneLocalTagsFolder.SCENE_NAME.equals(mSceneBundle.getString("scenelocalerror_previous_scene"))){
        	collection = CustAlbumCollection.ALBUM_COLLECTION.TAGS;
        }else{
        	collection = super.getCurrentView();
        }
        return collection;
    }
    
	@Override
	public boolean requestFooterBar() {
		// This scene requests no footer bar.
		return false;
	}
}
