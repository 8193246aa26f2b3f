/*
 * Drives a timeline photo grid scene: it builds the timeline collection, binds it to a header grid
 * with a sticky menu taken from the host fragment, and routes pinch gestures through a pinch
 * animation helper to switch to another scene. Before a switch, saveVisibleFocusItem records the
 * item at the top of the grid (path, sort time, preload flag) into a bundle. On the next bind,
 * restoreVisibleFocusItem reads those keys back, scrolls to the match and removes them. A footer
 * flag is set on construction, on bind and on return to foreground, so the footer is rebuilt once
 * after each. Gesture state lives on the host fragment and is checked to swallow taps and context
 * menus that arrive while a pinch is in progress.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.View;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumMainChinaSense.ChinaSenseControlButtonHelper;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Animation.animationSetTierOne;
import com.htc.album.Animation.pinchAnimationHelper;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoThumbnail2D;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.FragmentSceneMainBase;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneLevel;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

/**
 * Subclasses supply getGroupLevel, which feeds the saved timeline group range, the sticky menu
 * focus and the China Sense switch button. onCreateScene must run before any pinch or
 * animation-end call, since those use the helper it creates.
 */
public abstract class FeedGridBaseScene extends SceneLocalPhotoThumbnail2D implements ScaleGestureManager.IFingerGestureCallback, ISceneLevel {
    /**
     * True when the next footer refresh must wipe the footer views and buttons first. The
     * constructor, onBindAdapter and onTabSendToForeground set it, and onRefreshFooterBar clears
     * it after one wipe.
     */
    private boolean mNeedForceCleanFooter;
    /**
     * Set in onCreateScene from the host fragment. It stays null when there is no host, and
     * saveVisibleFocusItem then counts the menu height as 0.
     */
    protected IStickyMenuCallback mStickyMenuCallback = null;
    /**
     * Created in onCreateScene; every pinch callback and onAnimationEnd delegates to it without a
     * null check.
     */
    private pinchAnimationHelper mPinchAnimHelper = null;


    public FeedGridBaseScene() {
        mNeedForceCleanFooter = true;
    }

    /**
     * Writes the item at the top of the grid into the bundle under itemfullpath,
     * timeline_collection_time and timeline_collection_in_preload_range, and returns the bundle
     * written to. With useClone the keys go into a new Bundle copied from the argument, so the
     * caller's bundle is left unchanged; otherwise the argument itself is changed and returned. A
     * null grid or adapter returns the argument untouched.
     */
    public static Bundle saveVisibleFocusItem(Bundle bundle, String sceneId, HeaderGridView gridView, final MediaListAdapter adapter, IStickyMenuCallback stickyMenuCallback, int columnNum, boolean useClone) {
        if (null == gridView || null == adapter) {
            Log.d("FeedGridBaseScene", "[HTCAlbum][saveVisibleFocusItem] fail, bundle or adapter is null");
            return bundle;
        }
        Bundle argBundle = bundle;
        if (true == useClone) {
            argBundle = new Bundle(bundle);
        }
        // The sticky menu covers the top of the grid only while it is visible, so its height is
        // subtracted only then.
        int stickyMenuHeight = 0;
        if (stickyMenuCallback != null && stickyMenuCallback.getVisibility() == View.VISIBLE) {
            stickyMenuHeight = stickyMenuCallback.getMenuHeight();
        }
        int focusIndex = gridView.getFirstVisiblePosition();
        View v = gridView.getVisibleChildViewAt(focusIndex);
        if (v != null) {
            final int stickyMenuHeight2 = stickyMenuHeight;
            final View view = v;
            // Skip to the next row when less than half of the first row is visible
            boolean useFirst = ((view.getBottom() - stickyMenuHeight2) > view.getHeight() * 5 / 10) ? true : false;
            if (false == useFirst) {
                focusIndex += columnNum;
            }
        }
        // If the adapter returns no item at the chosen index, nothing is written and the bundle is
        // returned as it was.
        GalleryMedia item = adapter.getItem(focusIndex);
        if (item != null) {
            Log.d("FeedGridBaseScene", "[HTCAlbum][saveVisibleFocusItem] focus index: " + focusIndex + ", save time: " + item.getSortBase());
            argBundle.putString("itemfullpath", item.getDataPath());
            argBundle.putLong("timeline_collection_time", item.getSortBase());
            // The preload flag is true only for focus indexes 0 through 7.
            argBundle.putBoolean("timeline_collection_in_preload_range", (8 > focusIndex));
        }
        return argBundle;
    }

    @Override
    protected MediaListAdapter createMediaListAdapter(GalleryCollection collection) {
        MediaListAdapter mlAdapter = super.createMediaListAdapter(collection);
        Fragment currentFrag = (null == mSceneControl) ? null : mSceneControl.mfragmentReference();
        boolean needMonitorOnCollectionChange = false;
        if (currentFrag instanceof FragmentSceneMainBase) {
            needMonitorOnCollectionChange = ((FragmentSceneMainBase) currentFrag).isFragmentControlDataChange();
        }
        // When the host fragment reports that it controls data changes, the adapter's own
        // collection-change monitoring is turned off. With no host, or a host of another type, the
        // base adapter is returned as built.
        if ((null != mlAdapter) && needMonitorOnCollectionChange) {
            mlAdapter.setEnableMonitorCollectionChange(false);
        }
        if (Constants.DEBUG) {
            Log.d2("FeedGridBaseScene", "[createMediaListAdapter][onCollectionChange] monitorOnCollectionChange = ",
                    ((mlAdapter != null) ? mlAdapter.needMonitorOnDataChangeListener() : null),
                    ", isNull(hostFragment) = ", (null == currentFrag));
        }
        return mlAdapter;
    }

    /**
     * Reverse of saveVisibleFocusItem: it scrolls the grid so the item matching the saved path and
     * sort time sits at the top. Any null argument makes it return without touching the bundle.
     */
    public static void restoreVisibleFocusItem(Bundle bundle, HeaderGridView gridView, MediaListAdapter adapter) {
        if ((null == bundle) || (null == gridView) || (null == adapter)) {
            Log.d("FeedGridBaseScene", "[HTCAlbum][restoreVisibleFocusItem] fail, bundle, mainView or adapter is null");
            return;
        }
        final String dataPath = bundle.getString("itemfullpath", "");
        final long time = bundle.getLong("timeline_collection_time", 0);
        // A time of 0 or less, including a missing key, skips the scroll, but the keys are still
        // removed below.
        if (time > 0) {
            // An anonymous GalleryMedia that answers only the path and sort time, used as the
            // search key for getMediaIndex.
            GalleryMedia media = new GalleryMedia() {
                @Override
                public String getDataPath() {
                    return dataPath;
                }

                @Override
                public long getSortBase() {
                    return time;
                }
            };
            int index = adapter.getMediaIndex(media);
            Log.d2("FeedGridBaseScene", "[HTCAlbum][restoreVisibleFocusItem] restore index: ", index, " time=", media.getSortBase());
            // A negative index encodes the insertion point
            index = (index < 0) ? ~index : index;
            gridView.setSelectionToGridTop(index);
        }
        // Removing the keys makes the restore one-shot, so a later bind with the same bundle does
        // not jump back to this item.
        bundle.remove("itemfullpath");
        bundle.remove("timeline_collection_time");
        bundle.remove("timeline_collection_in_preload_range");
    }

    @Override
    protected void changeSenseMode(int mode) {
        super.changeSenseMode(mode);
        // The drawer is hidden in sense mode 2 and shown in every other mode. setDrawer does
        // nothing unless the action bar already has its drawer enabled.
        if (getCurrentSenseMode() == 2)
            setDrawer(false);
        else
            setDrawer(true);
    }

    private void setDrawer(boolean enable) {
        ISunnyActionBar actionBar = actionBar();
        if (actionBar == null)
            return;
        if (true == actionBar.isDrawerEnabled())
            actionBar.setDrawerVisibility(enable);
    }

    @Override
    public HeaderGridView onCreateScene() {
        Fragment frag = mSceneControl.mfragmentReference();
        // A non-null host is cast without a check, so the host fragment must implement the sticky
        // menu interface. The callback is set before super.onCreateScene so it is ready when the
        // grid is configured just below.
        if (frag != null) mStickyMenuCallback = (IStickyMenuCallback) frag;
        HeaderGridView grid = super.onCreateScene();
        grid.setStickyMenuBarCallback(this.mStickyMenuCallback);
        grid.setSceneDisplayControl(mSceneControl);
        mPinchAnimHelper = new pinchAnimationHelper(mSceneControl, this);
        return grid;
    }

    @Override
    public String sceneIdentity() {
        return "FeedGridBaseScene";
    }

    @Override
    protected boolean isShowHeaderView() {
        return false;
    }

    @Override
    protected GalleryCollection onCreateCollection() {
        // Uses collection type 1, with the timeline media name passed for all three name
        // arguments.
        return CollectionMaker.makeCollection(mSceneControl.activityReference(), 1, "COLLECTION_TIMELINE_MEDIAS",
                "COLLECTION_TIMELINE_MEDIAS",
                "COLLECTION_TIMELINE_MEDIAS");
    }

    @Override
    public void onBindAdapter() {
        Activity activity = mSceneControl.activityReference();
        // The group range is stored only when an activity is attached.
        if (activity != null)
            TimelineLayoutManager.saveTimelineGroupRange(activity, getGroupLevel());
        mNeedForceCleanFooter = true; // Enforce update footer on bind adapter
        super.onBindAdapter();
        if (mMainView != null) {
            // Grid animation 4 is switched off after the base bind. The focus restore comes after
            // it so that it works on mMainView and mAdapter as they stand once binding is done.
            mMainView.enableGridViewAnimation(4, false);
        }
        restoreVisibleFocusItem(mSceneBundle, mMainView, mAdapter);
        if (mStickyMenuCallback != null) {
            // Highlights the sticky menu entry that matches this subclass's group level.
            mStickyMenuCallback.setFocusMenu(getGroupLevel());
        }
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        animationSetTierOne temp = new animationSetTierOne(mMainView);
        return temp;
    }

    @Override
    public boolean onPrepareAnimation(int animationState) {
        boolean bResult = false;

        // Animation is prepared only while the host fragment reports a gesture in progress. A host
        // without the gesture-action interface, or no gesture, returns false and skips the base
        // preparation.
        Fragment fragmentHost = mSceneControl.mfragmentReference();
        if (fragmentHost instanceof ScaleGestureManager.IFingerGestureAction) {
            ScaleGestureManager.IFingerGestureAction fingerHost = (ScaleGestureManager.IFingerGestureAction) fragmentHost;
            if (fingerHost.isGestureInAction()) {
                bResult = super.onPrepareAnimation(animationState);
            }
        }

        return bResult;
    }

    @Override
    public void onPlayAnimation(Bundle animateIn, Bundle animateOut, SAnimationController.AnimationListener listener) {

        if (null != animateOut) {
            // Copies the pinch state saved in the scene bundle into the animation bundles. Missing
            // values arrive as -1.0f for alpha and scale, and as false for pinching.
            animateOut.putFloat("anim_out_alpha", mSceneBundle.getFloat("anim_out_alpha", -1.0f));
            animateOut.putFloat("anim_out_scalefactor", mSceneBundle.getFloat("anim_out_scalefactor", -1.0f));
            animateOut.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching", false));
        }
        if (null != animateIn) {
            animateIn.putFloat("anim_in_alpha", mSceneBundle.getFloat("anim_in_alpha", -1.0f));
            animateIn.putFloat("anim_in_scalefactor", mSceneBundle.getFloat("anim_in_scalefactor", -1.0f));
            animateIn.putBoolean("anim_pinching", mSceneBundle.getBoolean("anim_pinching", false));
        }
        super.onPlayAnimation(animateIn, animateOut, listener);
    }

    @Override
    public void onAnimationEnd(int animationState) {
        // Resets the helper's pinch values before the base end handling runs.
        mPinchAnimHelper.onResetAnimValue();
        super.onAnimationEnd(animationState);
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        // The back button appears only in sense mode 2, the same mode in which the drawer is
        // hidden.
        return (getCurrentSenseMode() == 2);
    }

    @Override
    public String onUpdateActionBarTitle() {
        String title = null;
        // Sense mode 2 keeps the base title. Other modes use the customised timeline name, or null
        // when no activity or resources are available.
        if (getCurrentSenseMode() == 2) {
            title = super.onUpdateActionBarTitle();
        } else {
            if (mSceneControl != null) {
                Activity act = mSceneControl.activityReference();
                if (null != act) {
                    Resources res = act.getResources();
                    if (null != res) {
                        title = res.getString(CustFeatureItem.textAliasTimeline());
                    }
                }
            }
        }
        return title;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        return null;
    }

    @Override
    public boolean onPinchIn(int animationState, float scaleDistance, float scaleFactor) {
        return mPinchAnimHelper.onPinchIn(animationState, scaleDistance, scaleFactor);
    }

    @Override
    public boolean onPinchOut(int animationState, float scaleDistance, float scaleFactor) {
        return mPinchAnimHelper.onPinchOut(animationState, scaleDistance, scaleFactor);
    }

    @Override
    public boolean onPinch(String targetScene) {
        mPinchAnimHelper.onPinch(targetScene);
        // The helper is always told of the pinch; the return value only reports whether a target
        // scene was given.
        return (null == targetScene) ? false : true;
    }

    @Override
    public void onPinchEnd(int animationState, ScaleGestureManager.PINCH_STATE pinchState, float scaleDistance, float scaleFactor) {
        mPinchAnimHelper.onPinchEnd(animationState, pinchState, scaleDistance, scaleFactor);
    }

    @Override
    public void onDoSceneChange(String targetScene) {
        // Stays 0 when the activity or resources are missing. It is the row step in
        // saveVisibleFocusItem, so 0 keeps the focus on a half-hidden first row.
        int newNumColumn = 0;
        if (mSceneControl != null) {
            if (mSceneControl.activityReference() != null) {
                Resources res = mSceneControl.activityReference().getResources();
                if (null != res) {
                    newNumColumn = getNewColumnNum(res.getConfiguration());
                }
            }
        }

        // A null target, or this scene's own identity, does nothing.
        if ((null != targetScene) && (false == targetScene.equals(sceneIdentity()))) {
            // Releases the grid's cache manager reference before leaving this scene.
            if (null != mMainView) mMainView.setCacheManagerReference(null);

            ISunnyScene nextScene = mSceneControl.getScene(targetScene);
            // When the target scene already exists, the focus keys go straight into its data
            // bundle. Otherwise a copy of this scene's bundle is used, which leaves mSceneBundle
            // unchanged.
            Bundle argBundle = (null != nextScene)
                    ? saveVisibleFocusItem(nextScene.getData(), targetScene, mMainView, mAdapter, mStickyMenuCallback, newNumColumn, false)
                    : saveVisibleFocusItem(mSceneBundle, targetScene, mMainView, mAdapter, mStickyMenuCallback, newNumColumn, true);
            Log.d("FeedGridBaseScene", "[HTCAlbum][FeedGridBaseScene][onDoSceneChange]: " + targetScene);
            gotoScene(argBundle, targetScene, false);
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // While a gesture is in progress the event is swallowed and the host's flag is cleared, so
        // the following event goes through normally.
        if (gestureInAction()) {
            setGestureInAction(false);
            return;
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    protected void onItemSelected(View view, int position) {
        // Same rule as the context menu: a tap during a gesture only clears the flag.
        if (gestureInAction()) {
            setGestureInAction(false);
            return;
        }
        super.onItemSelected(view, position);
    }

    /**
     * Returns false when the host fragment lacks the gesture-host interface. This is a different
     * interface from the gesture-action one checked in onPrepareAnimation.
     */
    private boolean gestureInAction() {
        Fragment fragmentHost = mSceneControl.mfragmentReference();
        boolean bResult = false;

        if (fragmentHost instanceof ScaleGestureManager.IFingerGestureHost) {
            bResult = ((ScaleGestureManager.IFingerGestureHost) fragmentHost).isGestureInAction();
        }

        return bResult;
    }

    /**
     * Does nothing when the host lacks the gesture-host interface.
     */
    private void setGestureInAction(boolean inAction) {
        Fragment fragmentHost = mSceneControl.mfragmentReference();

        if (fragmentHost instanceof ScaleGestureManager.IFingerGestureHost) {
            ((ScaleGestureManager.IFingerGestureHost) fragmentHost).gestureInAction(inAction);
        }

        return;
    }

    @Override
    protected String getFullscreenSceneId() {
        return "FeedGridFullscreenScene";
    }

    @Override
    protected boolean enableActionBarVZWCloud() {
        return true;
    }

    @Override
    protected boolean enableActionBarMapView() {
        return true;
    }

    @Override
    protected boolean enableActionBarSearch() {
        return true;
    }

    @Override
    protected boolean enableMeidaServerInMoreMenu() {
        return true;
    }

    @Override
    protected int makeMoreMenuExclusion(Context context, MediaListAdapter adapter) {
        int exclusion = super.makeMoreMenuExclusion(context, adapter);
        return makeFeedGridMenuExclusion(exclusion);
    }

    @Override
    protected int makeContextMenuExclusion(Context context, MediaListAdapter adapter, GalleryMedia media) {
        int exclusion = super.makeContextMenuExclusion(context, adapter, media);
        return makeFeedGridMenuExclusion(exclusion);
    }

    private int makeFeedGridMenuExclusion(int exclusion) {
        // ORs two fixed bits onto the base mask, for both the more menu and the context menu; bits
        // the base already set stay set.
        exclusion |= 0x200000 | 0x100000;
        return exclusion;
    }

    @Override
    protected Bundle onDMCCusomizeBundle() {
        Bundle bundle = new Bundle();
        bundle.putString("key_string_dmc_launch_scene_id", sceneIdentity());
        Log.d2("FeedGridBaseScene", "[DMCFlow] sceneIdentity = ", sceneIdentity());
        return bundle;
    }

    @Override
    protected int getEnablePlayerMode(int position) {
        int enablePlayerMode = 0;
        // Returns 2 for position -2, or for any position of 0 and up, when the ZOE feature is on.
        // Every other case, including other negative positions, returns 0.
        if (-2 == position) {
            if (CustFeatureItem.enablePlayZOE())
                enablePlayerMode = 2;
        } else if (0 <= position) {
            if (CustFeatureItem.enablePlayZOE())
                enablePlayerMode = 2;
        }
        return enablePlayerMode;
    }

    @Override
    protected String getFolderSceneId() {
        return null;
    }

    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        if (null == footer) {
            Log.d("FeedGridBaseScene", "[FeedGridBaseScene][onRefreshFooterBar]: footer is null");
            return;
        }
        if ((null == mSceneControl) || (null == mSceneControl.activityReference())) {
            Log.d("FeedGridBaseScene", "[FeedGridBaseScene][onRefreshFooterBar]: SceneControl or Activity null");
            return;
        }

        // The wipe happens once after construction, bind or return to foreground. Later refreshes
        // keep the existing buttons and only add missing ones, so repeated calls do not create
        // duplicates.
        if (true == mNeedForceCleanFooter) {
            footer.getRootView().removeAllViews();
            footer.clear();
            mNeedForceCleanFooter = false;
        }
        footer.setDividerEnabled(false);
        ContextThemeWrapper context = mSceneControl.activityReference();
        // Outside China Sense the footer is only wiped and has its divider turned off; no buttons
        // are added.
        if (true == CustFeatureItem.enableChinaSenseCustomization()) {
            FooterButton shareBtn = (FooterButton) footer.findButton(1);
            if (null == shareBtn) {
                shareBtn = (FooterButton) footer.addButton(context, 0,
                        1, R.drawable.icon_btn_share_light,
                        R.string.footer_bar_share);
            }
            // The share button's visibility is recomputed on every refresh from needShare on the
            // current adapter.
            boolean needShare = needShare(mAdapter);
            if (null != shareBtn) {
                if (needShare) {
                    shareBtn.show();
                } else {
                    shareBtn.hide();
                }
            }
            FooterButton switchBtn = (FooterButton) footer.findButton(200);
            if (null == switchBtn) {
                // Button id 200 is handled in onControlButtonClick as a pinch to the next scene.
                ChinaSenseControlButtonHelper.addTimeSceneSwitchButton(context, footer, getGroupLevel());
            }
            FooterButton moreBtn = (FooterButton) footer.findButton(17);
            if (null == moreBtn) {
                moreBtn = (FooterButton) footer.addButton(context, 0,
                        17, R.drawable.icon_btn_menu_light,
                        R.string.footer_bar_more);
            }
        }
    }

    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        if (null == mSceneControl) {
            Log.w("FeedGridBaseScene", "[HTCAlbum][FeedGridBaseScene][onControlButtonClick] mSceneControl is null...");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("FeedGridBaseScene", "[HTCAlbum][FeedGridBaseScene][onControlButtonClick] activity is null...");
            return;
        }
        if (CustFeatureItem.enableChinaSenseCustomization()) {
            // Id 200 asks the host fragment to pinch to getNextScene, the same path a pinch
            // gesture takes. Id 201 launches through AlbumLauncher.gotoShowMe only when its
            // package is installed; otherwise the click falls through to the base handler.
            if (200 == button.getId()) {
                Fragment currentFrag = mSceneControl.mfragmentReference();
                if (currentFrag instanceof ScaleGestureManager.IFingerGestureHost) {
                    ((ScaleGestureManager.IFingerGestureHost) currentFrag).onPinch(getNextScene());
                }
                Log.d("FeedGridBaseScene", "[FeedGridBaseScene][onControlButtonClick]: gTestx: " + getNextScene());
            } else if (201 == button.getId()
                    && CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext())) {
                AlbumLauncher.gotoShowMe(activity);
            } else {
                super.onControlButtonClick(button);
            }
        } else {
            super.onControlButtonClick(button);
        }
    }

    @Override
    protected void showMoreButton(Context context, ControlButton<?> button) {
        super.showMoreButton(context, button);
        if (null != button) {
            // Bubble 201 is added under the same two conditions that make onControlButtonClick
            // handle id 201.
            if (CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isShowMePackageInstalled(context)) {
                button.addBubble(201, 0, R.string.landing_page_help);
            }
        }
    }

    @Override
    public void onTabSendToForeground(Bundle bundle) {
        // Forces the next footer refresh to rebuild the footer from scratch.
        mNeedForceCleanFooter = true;
        super.onTabSendToForeground(bundle);
    }

    @Override
    protected boolean enableShowHideAlbums() {
        return true;
    }

    /**
     * Timeline grouping level of the concrete scene.
     */
    public abstract int getGroupLevel();
}
