/*
 * Feed-layout variant of the delete picker scene: it takes its column count and on-screen item
 * count from the feed layout and builds feed item views. Its cache manager registers two cache
 * sets per orientation: 134 and 135 for portrait, 136 and 137 for landscape. getCacheSetID maps
 * decode level 1 to the first set of each pair and level 2 to the second, so it must stay in step
 * with switchCacheSet.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.res.Configuration;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.TabPluginDevice.timeline.TimelineFeedSceneItem;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerFeedDeleteScene extends PickerDeleteScene{
    
    
    @Override
    public String sceneIdentity() {
        return "PickerFeedDeleteScene";
    }
    
	@Override
    protected int getNewColumnNum(Configuration c) {
        return LayoutConstants.getFeedViewNumColumns(c);
    }
	
	/**
	 * Adds both cache sets for the current orientation. Any orientation other than landscape,
	 * including a missing configuration or scene control, uses the portrait pair.
	 */
	private void switchCacheSet() {
        if(mCacheManager != null){
            int orientation = Configuration.ORIENTATION_PORTRAIT;
            if(mSceneControl != null){
                Configuration c = LayoutConstants.getConfig(mSceneControl.activityReference());
                if(c != null){
                    orientation = c.orientation;
                }
            }

            switch(orientation){
                default:
                    mCacheManager.addCacheSet(134);
                    mCacheManager.addCacheSet(135);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    mCacheManager.addCacheSet(136);
                    mCacheManager.addCacheSet(137);
                    break;
            }
        }
    }
    
    @Override
    protected void onCreateCacheManager(Activity activity) {
        mCacheManager = new MediaCacheManager<>(activity, this, this);
        // Both pools hold on-screen items times scan page size.
        mCacheManager.setLQPoolSize( getOnScreenItemSize() * getScanPageSize());
        mCacheManager.setHQPoolSize( getOnScreenItemSize() * getScanPageSize());
        switchCacheSet();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The base class handles the change first, then the cache sets for the new orientation are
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
    public int getCacheSetID(int index, int decodeLevel) {
        // Returns -1 for decode levels other than 1 or 2. It also returns -1 for an orientation
        // that is neither portrait nor landscape, whereas switchCacheSet treats such orientations
        // as portrait.
        int ret = -1;
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if(mSceneControl != null){
            Configuration c = LayoutConstants.getConfig(mSceneControl.activityReference());
            if(c != null){
                orientation = c.orientation;
            }
        }
        switch(decodeLevel){
            case 1:
                if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    ret = 134;
                }else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                    ret = 136;
                }
                break;
            case 2:
                if(orientation == Configuration.ORIENTATION_PORTRAIT){
                    ret = 135;
                }else if(orientation == Configuration.ORIENTATION_LANDSCAPE){
                    ret = 137;
                }
                break;
        }
        return ret;
    }
    
	@Override
	public ILayoutBinder onCreateViewItem(int index, int viewType) {
		// mSceneControl must be non-null here, unlike the null-checked paths above.
		Activity activity = mSceneControl.activityReference();
		return new TimelineFeedSceneItem(activity);
	}

}
