/*
 * Fullscreen scene for a given list of recent media, reached from
 * SceneLocalMediaGroupBase.gotoFullscreen in the camera PIN-bypass case. Before the normal adapter
 * is built, it loads the media ids passed in media_id_list into a RecentCollection. It requests no
 * footer, titles itself from a string resource and clears the options menu.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.view.Menu;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.collection.GalleryCollection;

/**
 * Sub-class of SceneLocalPhotoFullscreen to be dedicated as fullscreen
 * of recent media in the bypass pin code case
 */
public class SceneLocalPhotoFullscreenRecent extends SceneLocalPhotoFullscreen {
	
	@Override
	public String sceneIdentity() {
		return "SceneLocalPhotoFullscreenRecent";
	}
	
    @Override
	protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        long photoList[] = this.mSceneBundle.getLongArray("media_id_list");
        // With a missing id list or a collection of the wrong type, it only logs a warning and
        // still delegates to super, so an adapter is created either way.
        if (collection instanceof RecentCollection) {
        	RecentCollection mCollection = (RecentCollection) collection;
  	        if (null != photoList) {
                mCollection.setMediaIdList(photoList);
            } else {
  	          Log.w("SceneLocalPhotoFullscreenRecent", "[doCreateAdapter] from camera media_id_list bundle is null for bypass pincode case");
  	        }
        } else {
  	      Log.w("SceneLocalPhotoFullscreenRecent", "[doCreateAdapter] wrong collection in bypass pincode case");
        }
        return super.doCreateAdapter(collection);
    }
    
    @Override
    public boolean requestFooterBar() {
        return false;
    }
    
    @Override
    public String onUpdateActionBarTitle() {
        String strHeader = "";
        Activity activity = null;
        try{
            // Any exception while resolving the activity or the string, such as a null scene
            // control or activity, is caught and leaves the title empty.
            activity = this.mSceneControl.activityReference();
            strHeader = activity.getResources().getString(R.string.header_bar_recent);
        }catch(Exception e){
            Log.e("SceneLocalPhotoFullscreenRecent","[onUpdateActionBarTitle] Can not get activity!!");
        }
        return strHeader;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
	      // Every time it is prepared, the menu is emptied.
	      menu.clear();
	      return false;
    }
}
