/*
 * Configures the feed scene of the multi-item picker. It supplies the feed animation, column
 * count, on-screen item count and scene links, and it owns a MediaCacheManager whose cache sets
 * follow screen orientation. onCreateCacheManager builds and sizes the manager and then calls
 * switchCacheSet. onConfigurationChanged calls switchCacheSet again after the base class has
 * handled the change. getCacheSetID maps a decode level plus the current orientation onto the ids
 * switchCacheSet registers: 134/135 in portrait and 136/137 in landscape.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.content.res.Configuration;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Animation.animationSetFeed;
import com.htc.album.TabPluginDevice.timeline.TimelineFeedSceneItem;
import com.htc.album.TabPluginDevice.timeline.TimelineStickyViewGroup;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerFeedMultiItemScene extends PickerFeedGridMultipleItemBaseScene {

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        return new animationSetFeed(this.mMainView);
    }

    @Override
    public String sceneIdentity() {
        return "PickerFeedMultiItemScene";
    }

    @Override
    protected int getNewColumnNum(Configuration config) {
        return LayoutConstants.getFeedViewNumColumns(config);
    }

    /**
     * Returns null, so nothing comes before this scene. PickerGridMultiItemScene names this scene
     * as its previous one unless the feed view is disabled.
     */
    @Override
    public String getPreviousScene() {
        return null;
    }

    @Override
    public String getNextScene() {
        return "PickerGridMultiItemScene";
    }

    @Override
    protected int getGroupLevel() {
        return 10;
    }

    /**
     * Registers the pair of cache ids for the current orientation. Orientation falls back to
     * portrait when the scene control or its configuration is null. Any value other than landscape
     * also adds the portrait pair. Because the manager is null-checked, a configuration change
     * that arrives before onCreateCacheManager does nothing.
     */
    private void switchCacheSet() {
        if (mCacheManager != null) {
            int orientation = Configuration.ORIENTATION_PORTRAIT;
            if (mSceneControl != null) {
                Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
                if (config != null)
                    orientation = config.orientation;
            }
            switch (orientation) {
                case Configuration.ORIENTATION_LANDSCAPE:
                    mCacheManager.addCacheSet(136);
                    mCacheManager.addCacheSet(137);
                    break;
                case Configuration.ORIENTATION_PORTRAIT:
                    mCacheManager.addCacheSet(134);
                    mCacheManager.addCacheSet(135);
                    break;
                default:
                    mCacheManager.addCacheSet(134);
                    mCacheManager.addCacheSet(135);
                    break;
            }
        }
    }

    @Override
    protected void onCreateCacheManager(Activity activity) {
        mCacheManager = new MediaCacheManager<>(activity, this, this);
        // Both pools get on-screen item count times scan page size. For example, 12 items and a
        // page size of 3 give 36.
        mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
        mCacheManager.setHQPoolSize(getOnScreenItemSize() * getScanPageSize());
        mCacheManager.catchAccessTokenExpiredError(true);
        // Registers the orientation's cache sets once the manager has been built and sized.
        switchCacheSet();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Re-registers the sets for the new orientation. For example, after rotating to landscape
        // this adds 136 and 137.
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

    /**
     * Resolves orientation the same way switchCacheSet does. Level 1 gives 134 in portrait or 136
     * in landscape, and level 2 gives 135 or 137. Any other level, or an orientation that is
     * neither portrait nor landscape, returns -1. The index argument is ignored.
     */
    @Override
    public int getCacheSetID(int index, int decodeLevel) {
        int id = -1;
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if (mSceneControl != null) {
            Configuration config = LayoutConstants.getConfig(mSceneControl.activityReference());
            if (config != null)
                orientation = config.orientation;
        }
        switch (decodeLevel) {
            case 1:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    id = 134;
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    id = 136;
                }
                break;
            case 2:
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    id = 135;
                } else if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    id = 137;
                }
                break;
        }
        return id;
    }

    @Override
    public ILayoutBinder onCreateViewItem(int index, int viewType) {

        // Requires mSceneControl to be set, since unlike the cache methods this path has no null
        // check.
        Activity activity = mSceneControl.activityReference();
        ILayoutBinder layoutItem = null;
        // View type 1 wraps a feed item in a sticky view group that reports to mStickyMenuCallback
        // and uses the feed height ratio. Every other view type gets a bare feed item.
        if (viewType == 1) {
            TimelineStickyViewGroup item = new TimelineStickyViewGroup(activity, new TimelineFeedSceneItem(activity),
                    mStickyMenuCallback);
            item.setHeightRatio(LayoutConstants.getTimelineFeedHeightRatio());
            layoutItem = item;
        } else {

            layoutItem = new TimelineFeedSceneItem(activity);
        }

        return layoutItem;
    }

}
