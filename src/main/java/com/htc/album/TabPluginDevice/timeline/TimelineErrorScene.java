/*
 * Error scene for the timeline. Its titles, menu, footer and navigation all follow
 * TimelineLayoutManager.getTimelineGroupRange, which is read fresh on each call, so they track the
 * current setting. The action-bar subtitle names the ranges: 0 events, 3 year, 10 feed, 11 grid.
 * startOpeningScene leaves for the scene of the current range and passes a bundle with cache
 * loading disabled. Pinch gestures step along Year, Events, Grid and Feed. The options menu and
 * footer "More" bubbles offer overlapping entries under the same ids, and the ChinaSense
 * customization switches from the first to the second.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.SceneLocalError;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class TimelineErrorScene extends SceneLocalError
                                 implements ScaleGestureManager.IFingerGestureCallback, ISceneLevel {
    @Override
    public String sceneIdentity() {
        return "TimelineErrorScene";
    }

    @Override
    public View onCreateScene() {
        // instanceof is false for a null fragment, so sticky feature 16 is set only when the
        // fragment implements IStickyMenuCallback; super builds the view afterwards.
        Fragment fragment = mSceneControl.mfragmentReference();
        if(fragment instanceof IStickyMenuCallback) {
            ((IStickyMenuCallback)fragment).setStickyUiFeature(16, true, null);
        }

        return super.onCreateScene();
    }

    @Override
    public String onUpdateActionBarTitle() {
        ISunnyActionBar actionBar = actionBar();
        // The title shows only when the action bar exists and its drawer is enabled; otherwise the
        // title is an empty string.
        if (null != actionBar && true ==  actionBar.isDrawerEnabled()) {
            Activity act = mSceneControl.activityReference();
            return act.getResources().getString(CustFeatureItem.textAliasTimeline());
        }
        return "";
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String secondaryTitle = null;
        Activity act = mSceneControl.activityReference();

        // For a range other than 0, 3, 10 or 11, the method logs a warning and returns null.
        final int groupRange = TimelineLayoutManager.getTimelineGroupRange(act);
        switch (groupRange) {
        case 0:
            secondaryTitle = act.getResources().getString(R.string.timeline_events);
            break;
        case 3:
            secondaryTitle = act.getResources().getString(R.string.timeline_year);
            break;
        case 10:
            secondaryTitle = act.getResources().getString(R.string.gallery_timeline_feed);
            break;
        case 11:
            secondaryTitle = act.getResources().getString(R.string.gallery_timeline_grid);
            break;
        default:
            Log.w("TimelineErrorScene", "[HTCAlbum][TimelineErrorScene][onUpdateActionBarSecondaryTitle] unknow group: " + groupRange);
            break;
        }

        return secondaryTitle;        
    }

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        boolean ret = true;

        // Super runs first and the menu is then cleared, so only the items added below remain.
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        // China Sense customization shows no options menu here
        if (CustFeatureItem.enableChinaSenseCustomization()) {
            // Returns true with the menu left empty; under ChinaSense the footer More button
            // carries these entries instead.
            return ret;
        }
        // Each early exit below returns false and leaves the menu empty: no scene control, no
        // activity, storage not ready, or picker mode.
        if (mSceneControl == null) {
            Log.w("TimelineErrorScene", "[onPrepareOptionsMenu] mSceneControl is null");
            return false;
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w("TimelineErrorScene", "[onPrepareOptionsMenu] activity is null");
            return false;
        }
        boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady(activity);
        if (bIsStorageReady == false) {
            Log.w("TimelineErrorScene", "[HTCAlbum][TimelineErrorScene][onPrepareOptionsMenu]: exits 1 ");
            return false;
        }
        Log.d("TimelineErrorScene", "[HTCAlbum][TimelineErrorScene][onPrepareOptionsMenu]... ");

        // Picker launches set in_pickermode in the intent; the error scene then offers no menu at
        // all.
        if (true == mSceneControl.activityIntent()
                .getBooleanExtra("in_pickermode", false)) {
            Log.w("TimelineErrorScene", "[HTCAlbum][TimelineErrorScene][onPrepareOptionsMenu]: picker mode skip...");
            return false;
        }
        // Show/hide albums is always added; DLNA needs DLNA enabled and no internal storage error;
        // the order values 0, 2 and 3 set their positions.
        menu.add(0, CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
        if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError()) {
            menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
        }

        if (CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isAlbumMapViewExist(activity)) {
            menu.add(0, 100, 3, R.string.footer_bar_show_on_map);
        }
        // VZW CLoud
        if (CustFeatureItem.isEnableVZWCloudService() && mSceneControl != null) {
            // The cloud item is added only when the icon resolves, and it is shown as an
            // always-visible action.
            Drawable cloudServiceIcon = CustFeatureItem.getVZWCloudIcon(activity);
            if (cloudServiceIcon != null) {
                MenuItem item = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel());
                item.setIcon(cloudServiceIcon);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        // The search item (id 99) is added on every path that reaches this point and is pinned to
        // the action bar; showMoreButton reuses id 99.
        MenuItem item = menu.add(0, 99, 0, R.string.gallery_actionbar_search_hint);
        item.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return ret;
    }



    @Override
    protected void startOpeningScene(final Intent bundle) {
        if (mSceneControl == null) {
            Log.w("TimelineErrorScene", "[HTCAlbum][TimelineErrorScene][startOpeningScene]: mSceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            return;
        }
        // The default case leaves this value unchanged, so an unknown range opens EventsScene.
        String targetScene = "EventsScene";

        final int groupRange = TimelineLayoutManager.getTimelineGroupRange(activity);
        switch (groupRange) {
        case 0:
            targetScene = "EventsScene";
            break;
        case 3:
            targetScene = "YearScene";
            break;
        case 10:
            targetScene = "FeedScene";
            break;
        case 11:
            targetScene = "GridScene";
            break;
        default:
            break;
        }

        if (targetScene != null) {
            // Only this path passes a bundle, with disable_load_cache set to true. Pinch
            // navigation passes null instead.
            Bundle errorSceneBundle = new Bundle();
            errorSceneBundle.putBoolean("disable_load_cache", true);
            gotoScene(errorSceneBundle, targetScene, true);
        }
    }

    /**
     * The error scene has no next or previous scene, so the scene-change hook does nothing and
     * both getters return null.
     */
    @Override
    public void onDoSceneChange(final String nextScene) {        
    }

    @Override
    public String getNextScene() {
        return null;
    }

    @Override
    public String getPreviousScene() {
        return null;
    }

    /**
     * Pinch in goes from Events (0) to Year, Grid (11) to Events and Feed (10) to Grid; Year (3)
     * has no target, so it returns false with no scene change.
     */
    @Override
    public boolean onPinchIn(final int nAnimState, final float scaleDist, final float scaleDiff) {
        boolean ret = false;
        Activity activity = mSceneControl.activityReference();
        if (activity != null) {
            String targetScene = null;
            final int groupRange = TimelineLayoutManager.getTimelineGroupRange(activity);
            switch (groupRange) {
            case 0:
                targetScene = "YearScene";
                break;
            case 11:
                targetScene = "EventsScene";
                break;
            case 10:
                targetScene = "GridScene";
                break;
            default:
                break;
            }

            if (targetScene != null) {
                gotoScene(null, targetScene, true);
            }
            // Returns true only when a scene change was requested, and false when the activity is
            // null.
            ret = (targetScene == null) ? false : true;
        }
        return ret;
    }

    /**
     * Pinch out reverses pinch in: Year (3) to Events, Events (0) to Grid, Grid (11) to Feed. Feed
     * (10) returns false. Example: in Grid, pinch out opens FeedScene and pinch in opens
     * EventsScene.
     */
    @Override
    public boolean onPinchOut(final int nAnimState, final float scaleDist, final float scaleDiff) {
        boolean ret = false;
        Activity activity = mSceneControl.activityReference();
        if (activity != null) {
            String targetScene = null;
            final int groupRange = TimelineLayoutManager.getTimelineGroupRange(activity);
            switch (groupRange) {
            case 0:
                targetScene = "GridScene";
                break;
            case 11:
                targetScene = "FeedScene";
                break;
            case 3:
                targetScene = "EventsScene";
                break;
            default:
                break;
            }

            if (targetScene != null) {
                gotoScene(null, targetScene, true);
            }
            ret = (targetScene == null) ? false : true;
        }
        return ret;
    }
     
    @Override
    public boolean onPinch(final String targetScene) {
        // Goes straight to the named scene; the result is true exactly when a name was given.
        if (targetScene != null) {
            gotoScene(null, targetScene, true);
        }
        return (targetScene == null) ? false : true;
    }

    @Override
    public void onPinchEnd(final int nAnimState, final ScaleGestureManager.PINCH_STATE pinchState, final float scaleDist, final float scaleDiff) {
    }

    @Override
    public void onRefreshFooterBar(final GalleryFooterBar footerBar) {
        // Super runs first, so an early return for a null footer or activity keeps whatever super
        // set up.
        super.onRefreshFooterBar(footerBar);
        if (footerBar == null) {
            Log.d("TimelineErrorScene", "[TimelineErrorScene][onRefreshFooterBar]: footer is null");
            return;
        }
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.d("TimelineErrorScene", "[TimelineErrorScene][onRefreshFooterBar]: SceneControl or Activity null");
            return;
        }
        // The footer is emptied and its divider is turned off, so it stays blank unless the
        // ChinaSense branch adds a button.
        footerBar.getRootView().removeAllViews();
        footerBar.clear();
        footerBar.setDividerEnabled(false);
        // IconSize holds a drawable resource id, which is passed as the button icon.
        final int IconSize = R.drawable.icon_btn_menu_light;
        final ContextThemeWrapper themeContext = mSceneControl.activityReference();
        if (true == CustFeatureItem.enableChinaSenseCustomization()) {
            TimelineLayoutManager.getTimelineGroupRange(themeContext);

            // Only under ChinaSense does the footer get a More button labelled footer_bar_more.
            footerBar.addButton(themeContext, 0, 17,
                        IconSize, R.string.footer_bar_more);
        }
    }

    @Override
    protected void showMoreButton(final ControlButton<?> moreBtn) {
        if (moreBtn == null || mSceneControl == null) {
            Log.i("TimelineErrorScene", "[showMore]can't get moreBtn or mSceneControl");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.i("TimelineErrorScene", "[showMore]can't get activity");
            return;
        }

        // Bubbles are cleared first so repeated calls rebuild the list instead of appending to it.
        moreBtn.clearBubble();
        // Search (99) is always offered, and DLNA follows the same test as in
        // onPrepareOptionsMenu; map (100) and help (201) appear only under ChinaSense, and help
        // also needs the ShowMe package.
        moreBtn.addBubble(99, 0, R.string.gallery_actionbar_search_hint);
        if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError()) {
            moreBtn.addBubble(CommonLocalMenuID.LANDING_MEDIA_SERVER, 0, R.string.landing_page_DLNA);
        }
        if (CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isAlbumMapViewExist(activity)) {
            moreBtn.addBubble(100, 0, R.string.footer_bar_show_on_map);
        }
        if (CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext()) == true) {
            moreBtn.addBubble(201, 0, R.string.landing_page_help);
        }
    }
}
