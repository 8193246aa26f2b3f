/*
 * Configures the feed scene of the single-item picker in the same way as the multi-item feed
 * scene, but on the single-item base class and linked to the single-item grid. A MediaCacheManager
 * is created with equal pool sizes, and its cache sets are picked by orientation when it is
 * created and again on each configuration change. getCacheSetID returns ids that match what
 * switchCacheSet registered, given the decode level and the orientation at the time of the call.
 * onCreateViewItem builds feed items, adding a sticky header wrapper for view type 1.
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

public class PickerFeedSingleItemScene extends PickerFeedGridSingleItemBaseScene {

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        return new animationSetFeed(this.mMainView);
    }

    @Override
    public String sceneIdentity() {
        return "PickerFeedSingleItemScene";
    }

    @Override
    protected int getNewColumnNum(Configuration config) {
        return LayoutConstants.getFeedViewNumColumns(config);
    }

    /**
     * Null means no earlier scene. PickerGridSingleItemScene points back here unless the feed view
     * is disabled.
     */
    @Override
    public String getPreviousScene() {
        return null;
    }

    @Override
    public String getNextScene() {
        return "PickerGridSingleItemScene";
    }

    @Override
    protected int getGroupLevel() {
        return 10;
    }

    /**
     * Chooses 136/137 in landscape and 134/135 otherwise, including when the orientation is
     * undefined. A missing scene control or configuration counts as portrait. A null manager makes
     * the call a no-op.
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
        // Pool size is on-screen items times scan page size, for example 12 × 3 = 36, applied to
        // both pools.
        mCacheManager.setLQPoolSize(getOnScreenItemSize() * getScanPageSize());
        mCacheManager.setHQPoolSize(getOnScreenItemSize() * getScanPageSize());
        mCacheManager.catchAccessTokenExpiredError(true);
        // Adds the cache sets only after the manager exists, because switchCacheSet skips a null
        // manager.
        switchCacheSet();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Runs after super so the base class processes the new configuration first. The
        // orientation is then re-read to register the matching sets.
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
     * Gives -1 for a decode level other than 1 or 2, and for an orientation other than portrait or
     * landscape. For example, level 2 in landscape returns 137. The index argument is not
     * consulted.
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

        // mSceneControl is dereferenced directly, so it must already be set.
        Activity activity = mSceneControl.activityReference();
        ILayoutBinder layoutItem = null;
        // Only view type 1 gets the sticky wrapper with the callback and the feed height ratio.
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
