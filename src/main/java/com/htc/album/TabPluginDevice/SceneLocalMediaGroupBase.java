/*
 * Shared behaviour for scenes that page through a group of local media in a FullFilmView. It keeps
 * the selected index, the action-bar counter, the control bars and the thumbnail list in step with
 * what the view reports. The inner listener classes mostly turn view events into handler messages
 * (20028, 20040, 20041, 20045, 20303), and onMessage dispatches them, so later events can cancel
 * pending ones. Auto-hide posts 20028 with a delay and removes it whenever the user interacts
 * again. Subclasses supply showThumbnailList and may hook onEnterImageIHT.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

/**
 * Provide a base class for local media group scene to share functions for
 * dedicated local media group view scene.
 */
public abstract class SceneLocalMediaGroupBase extends CollectionBaseScene<FullFilmView> {

    private final boolean DEBUG = Constants.DEBUG;

    /**
     * Index of the current item. setPosition and onScrollStateIDLE write it, and the secondary
     * title reads it, so it can lag behind the view while a scroll is still running.
     */
    protected int mSelectedItem;
    /**
     * Set outside this class. When it is null, onDecodeExtremeQuality does nothing and
     * onEnterImageIRT skips its preparator reset.
     */
    protected ImageGetterPreparatorImpl mFullFilmViewPreparator = null;

    /**
     * Until this is true, onUpdateActionBarSecondaryTitle returns a single space instead of the
     * "n/total" counter.
     */
    protected boolean mIsBindAdapter = false;
    protected boolean mIsShowThumbListView = false;
  	/**
  	 * Stays -1 until the first onConfigurationChanged call stores the new orientation.
  	 */
  	protected int mOrientation = -1;
    /**
     * Optional. Hidden by gotoPrevious and gotoFullscreen before they switch scenes, and skipped
     * when null.
     */
    protected ViewGroup mHorizontalListViewParent = null;
    /**
     * gotoFullscreen takes the camera/PIN-bypass path only when both this flag and
     * mIsBypassPinCode are true.
     */
    protected boolean mIsComeFromCamera = false;
    protected boolean mIsBypassPinCode = false;

    /*******************************************
     * Public methods of CollectionBaseScene.
     */

    @Override
    public boolean enableProgressLoading() {
        return true;
    }

    @Override
    public void onNewAdapter(Bundle recoverData) {
        if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onNewAdapter] + ");

        super.onNewAdapter(recoverData);

        // notify adapter binding after a short delay
        onPostMessage(10020, null, 600);

        // The menu is invalidated only when a scene control is attached; otherwise a warning is
        // logged and nothing else happens.
        ISceneDisplayControl sceneControl = this.mSceneControl;
        if (null == sceneControl) {
            Log.w("SceneLocalMediaGroupBase", "[onNewAdapter]sceneControl is null");
        } else {
            sceneControl.invalidateOptionsMenuUponDataBind();
        }
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    @Override
    public boolean onBackPressed() {
        Log.d("SceneLocalMediaGroupBase", "onBackPressed");
        // While zoomed in fullscreen, back only unzooms and is consumed here. onPostBackPressed
        // runs only when the view is not zoomed. Both paths return true.
        if (mMainView.isFullScreenAndZoomed()) {
            Log.d("SceneLocalMediaGroupBase", "onBackPressed 0");
            mMainView.unzoomCenter();
            return true;
        };

        onPostBackPressed();
        return true;
    }

    protected void onPostBackPressed() {
        Log.d("SceneLocalMediaGroupBase", "onPostBackPressed");
        // Outside fullscreen, the transition animation is turned off before the back navigation
        // that follows.
        boolean bIsFullScreen = mMainView.isFullScreen();
        if (false == bIsFullScreen) {
            onDisableTransitionAnimation(true);
        }
    }


    @Override
    public void onConfigurationChanged(Configuration imNewConfig) {
        super.onConfigurationChanged(imNewConfig);

        this.mOrientation = imNewConfig.orientation;
        // Re-applies the visibility held in mIsShowThumbListView after the configuration change.
        this.showThumbnailList(this.mIsShowThumbListView);
  		    Log.d("SceneLocalMediaGroupBase", "[HTCAlbum][SceneLocalPhotoZoeFrames][onConfigurationChanged]: ...");
    }

    @Override
    public boolean onMessage(Message msg) {
        boolean bConsumed = true;
        switch (msg.what) {
        case 20055: // show the on-screen bar and hide it again later
            // Removing the pending 20040 and 20028 first leaves only the new 5-second 20028 to
            // hide the bars. showControlBar(false) then posts 20041 with arg1 1, which shows the
            // thumbnail list.
            if (!isControlBarShowing()) {
                onRemoveMessage(20040);
                onRemoveMessage(20028);
                onPostMessage(20028, null, 5000);
                showControlBar(false);
            } else {
                if (true == DEBUG) {
                    Log.d("SceneLocalMediaGroupBase", "[onMessage][REQUEST_SHOW_AUTOHIDE_ONSCREEN_BAR] ControlBar is showing, skip.");
                }
            }
            break;
        case 5021: // resume rendering
            RenderThread thread = this.mMainView.getRenderThread();
            // The render thread is resumed only when it exists and reports ready; otherwise the
            // message is consumed and ignored.
            if (null != thread && thread.isRenderThreadReady()) {
                thread.cancelForceDisableRenderingBeforeTimeMillis();
                thread.resumeThread();
            }
            break;
        case 20028: // hide control bars and thumbnail list
            hideControlBars();
            this.showThumbnailList(false);
            break;
        case 20040: // show thumbnail list
            this.showThumbnailList(true);
            break;
        case 20041: // show or hide thumbnail list according to arg1
            this.showThumbnailList(msg.arg1 == 1 ? true : false);
            break;
        case 20045: // decode the selected item in extreme quality
            // Without a scene control or activity, the message is dropped. Below full HD, no
            // extreme-quality decode is done.
            if(mSceneControl == null || mSceneControl.activityReference() == null) break;
            final Context context = mSceneControl.activityReference().getApplicationContext();
            if(LayoutConstants.isFULLHDOrHigher(context)) {
                onDecodeExtremeQuality(msg);
            }
            break;
        case 5022:
            gotoPrevious();
            break;
        case 5023:
            gotoFullscreen();
            break;
        case 20303: // scroll state changed
            onScrollStateChange(msg);
            break;
        default:
            // Any code not listed here, including the 10020 posted by onNewAdapter, goes to the
            // base class, whose answer decides whether the message is consumed.
            bConsumed = super.onMessage(msg);
            break;
        }
        return bConsumed;
    }

    protected void gotoPrevious() {
        ISceneDisplayControl sceneControl = this.mSceneControl;
        if (null != sceneControl) {
            // The horizontal list is hidden before the scene switch in gotoPrevious and also in
            // gotoFullscreen.
            if (this.mHorizontalListViewParent != null) {
                this.mHorizontalListViewParent.setVisibility(View.GONE);
            }
            sceneControl.gotoPreviousScene();
        }
    }

    protected void gotoFullscreen() {
        ISceneDisplayControl sceneControl = this.mSceneControl;
        if (null != sceneControl) {
            if (this.mHorizontalListViewParent != null) {
                this.mHorizontalListViewParent.setVisibility(View.GONE);
            }
            // The default target is SceneLocalPhotoFullscreen with a null bundle. If the activity
            // intent is null, that default is kept even in the bypass case.
            String scene = "SceneLocalPhotoFullscreen";
            Bundle bundle = null;
            if (mIsBypassPinCode && mIsComeFromCamera) {
                Intent startIntent = sceneControl.activityIntent();
                if (startIntent != null) {
                    // Rewrites the action of the activity's own start intent, then copies
                    // media_id_list from this scene's bundle into the new bundle.
                    // SceneLocalPhotoFullscreenRecent reads that list in doCreateAdapter.
                    startIntent.setAction("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE");
                    long[] photoList = mSceneBundle.getLongArray("media_id_list");
                    bundle = new Bundle();
                    bundle.putLongArray("media_id_list", photoList);
                    scene = "SceneLocalPhotoFullscreenRecent";
                }
            }
            sceneControl.gotoScene(bundle, scene, true);
        }
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String strSecondaryTitle = " ";
        MediaListAdapter adapter = this.mAdapter;
        // Returns null when there is no adapter, a single space before binding, and otherwise a
        // 1-based counter. For example, mSelectedItem 0 with 12 items gives "1/12".
        if (null == adapter) {
            Log.w("SceneLocalMediaGroupBase", "[onUpdateActionBarSecondaryTitle]adapter is null");
            return null;
        }

        if (this.mIsBindAdapter) {
            strSecondaryTitle = (mSelectedItem + 1) + "/" + adapter.getCount();
        }
        return strSecondaryTitle;
    }

    protected void setPosition(int position) {
        MediaListAdapter adapter = this.mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalMediaGroupBase", "[setPosition]adapter is null");
            return;
        }

        FullFilmView mainView = this.mMainView;
        if (null == mainView) {
            Log.w("SceneLocalMediaGroupBase", "[setPosition]mainView is null");
            return;
        }

        // Only 0 <= position < count is accepted. With 5 items, position 5 logs an error and
        // leaves mSelectedItem and the view unchanged.
        if (position >= 0 && position < adapter.getCount()) {
            mSelectedItem = position;
            mainView.setSelection(mSelectedItem);
            ISceneDisplayControl sceneControl = this.mSceneControl;
            if (null != sceneControl) {
                sceneControl.invalidateOptionsMenu();
            }
        } else {
            Log.e("SceneLocalMediaGroupBase", "[setPosition]out of bound");
        }
    }

    protected void showControlBar(boolean isPopbubble) {
        // toggleControlBarsVisibility flips the bars, and 20041 carries arg1 = 0 when isPopbubble
        // is true, else 1. onMessage shows the thumbnail list only for arg1 1. Any queued 20041 is
        // removed first so only the newest request applies.
        toggleControlBarsVisibility();
        Handler h = getHandler();
        h.removeMessages(20041);
        h.sendMessage(h.obtainMessage(20041, isPopbubble ? 0 : 1, 0));
    }

    protected void doSimulateScreenTouched(int gridPosition, boolean isFromOnPrepareOptionsMenu) {
        // Cancels any pending auto-hide. Passing the current bar state means visible bars become
        // hidden along with the thumbnail list, and hidden bars become shown with it. When called
        // from options-menu preparation, only the cancel happens.
        onRemoveMessage(20028);
        if (!isFromOnPrepareOptionsMenu) {
            showControlBar(isControlBarShowing());
        }
    }

    @Override
    protected boolean defaultControlBarOn() {
        return true;
    }

    @Override
    public boolean enableFullScreen() {
        return true;
    }

    @Override
    public void onBubblePopped() {
        Handler handler = this.getHandler();
        // Cancels the pending 20028 so the bars are not auto-hidden after a bubble pops.
        handler.removeMessages(20028);
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    /*******************************************
     * Protected methods of this class.
     */

    protected abstract void showThumbnailList(boolean isShow);

    /**
     * A callback function for derived class when an image is entered.
     */
    protected int onEnterImageIHT(int indexPrev, int indexCurr) {
        if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onEnterImageIHT]: begin");
        // Returns indexPrev unchanged, so FullscreenZoomListener.mIndex keeps its old value (-1 at
        // start) unless a subclass returns something else.
        return indexPrev;
    }

    protected void onScrollStateChange(Message msg) {
        // msg.obj is the boxed scroll state posted by ViewScrollStateChangedListener. Only 0 and 2
        // are acted on; any other value, such as 1, is ignored.
        int state = (Integer) msg.obj;
        if (state == 0) {
            onScrollStateIDLE();
        } else if (state == 2) {
            onScrollStateScroll();
        }
    }

    protected void onScrollStateScroll() {
        if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onScrollStateScroll] + ");

        // Drops a queued 20040 so the list does not reappear mid-scroll, and hides the bars and
        // list at once.
        onRemoveMessage(20040);
        onPostMessage(20028, null, 0);

        if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onScrollStateScroll] - ");
    }

    protected void onScrollStateIDLE() {
        if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onScrollStateIDLE] + ");

        ISceneDisplayControl sceneControl = this.mSceneControl;
        if (null != sceneControl) {
            sceneControl.invalidateOptionsMenu();
        }

        FullFilmView mainView = this.mMainView;
        if (null != mainView) {
            // Reads the view's own selection instead of keeping a running count during the scroll.
            int position = mainView.getSelectedItemPosition();

            // Keep mSelectedItem in sync once scrolling is idle.
            mSelectedItem = position;
        }

        if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onScrollStateIDLE] - ");
    }

    @Override
    public int getEnvironmentRenderOrder() {
        return 5;
    }

    @Override
    public void onDMRSelected(String deviceId, String desc, int deviceFlag) {
        if (DLNAHelper.isSupportedDLNARenderer(deviceFlag)) {
            onDMRChanged(deviceId);
        }
    }

    @Override
    protected boolean isForwardActivityResultToDMC() {
        return true;
    }

    protected boolean isFileCachable() {
        return true;
    }

    protected void onDecodeExtremeQuality(Message msg) {
        FullFilmView mainView = this.mMainView;
        ImageGetterPreparatorImpl preparator = this.mFullFilmViewPreparator;
        if (mainView == null || preparator == null) {
            return;
        }

        // Drops stale requests. The index posted by onEnterImageIRT is decoded only if that item
        // is still selected when the message is handled.
        int index = (Integer) msg.obj;
        if (index != mainView.getSelectedItemPosition()) {
            return;
        }

        if (!preparator.setExtremeQualityItemIndex(index)) {
            Log.w("SceneLocalMediaGroupBase", "[onDecodeExtremeQuality] setExtremeQualityItemIndex fail.");
        }
    }

    @Override
    public GalleryFooterBar onCreateFooterBar(int footerType) {
        Log.w("SceneLocalMediaGroupBase", "[onCreateFooterBar] + ");

        GalleryFooterBar footerBar = null;

        ISceneDisplayControl sceneControl = this.mSceneControl;
        if (sceneControl == null) {
            Log.w("SceneLocalMediaGroupBase", "[onCreateFooterBar]: sceneControl is null");
            return null;
        }

        Activity activity = sceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalMediaGroupBase", "[onCreateFooterBar]: activity is null");
            return null;
        }

        // Returns null when the scene control or its activity is missing; otherwise a new footer
        // from makeFooter.
        footerBar = GalleryFooterBar.makeFooter(activity, 1);
        footerBar.setBackgroundStyleMode(8);

        return footerBar;
    }

    @Override
    protected int getDLNAOutputIndex() {
        // Uses the view's live selection rather than mSelectedItem, which updates only when
        // scrolling goes idle.
        return mMainView.getSelectedItemPosition();
    }

    /*******************************************
     * Protected inner classes.
     */

    protected class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener {
        @Override
        public void onKeyEventClickIRT(int keyCode, int itemPosition) {
        }

        @Override
        public void handleKeyEventIHT(int keyCode) {
            // Only DPAD up and down act here, and only when the bars are hidden. The pending
            // auto-hide is cancelled even when the bars are already visible. No new 20028 is
            // posted, so bars shown this way are not auto-hidden by this path.
            if( (keyCode == KeyEvent.KEYCODE_DPAD_UP) || (keyCode == KeyEvent.KEYCODE_DPAD_DOWN))
            {
                onRemoveMessage(20028);
                if (isControlBarShowing())
                    return;
                Handler h = getHandler();
                if (null != h)
                    h.removeMessages(20041);
                showThumbnailList(true);
                toggleControlBarsVisibility();
            }
        }
    }

    protected class OnItemClickListener implements FullFilmView.OnItemClickListener {
        @Override
        public void onItemClick(SView parent, int position) {
            doSimulateScreenTouched(position, false);
        }
    }

    protected class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {

        /**
         * Written only inside the runOnUiThread runnable, from onEnterImageIHT's return value.
         */
        private int mIndex = -1;

        @Override
        public void onEnterImageIRT(final int index) {
            if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onEnterImageIRT] + ");
            final int nIndex = index;
            ISceneDisplayControl sceneControl = mSceneControl;
            if (null == sceneControl) {
                return;
            }

            final Activity activity = sceneControl.activityReference();
            // Stops when there is no scene control or the activity is null or finishing, so
            // neither the callback nor the decode request is issued.
            if (null == activity || activity.isFinishing()) {
                return;
            }

            // onEnterImageIHT runs through runOnUiThread, while the rest of this method continues
            // in the calling context without waiting for it.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mIndex = onEnterImageIHT(mIndex, nIndex);
                }});

            ImageGetterPreparatorImpl preparator = mFullFilmViewPreparator;
            // The reset is done only when the preparator is also a FullFilmViewPreparator.
            if (preparator != null
                    && preparator instanceof FullFilmViewPreparator) {
                preparator.resetStopHQDecodeSincePurge();
            }

            if(LayoutConstants.isFULLHDOrHigher(activity)) {
                // Posts 20045 with the entered index so onDecodeExtremeQuality can check that the
                // item is still selected.
                onPostMessage(20045, Integer.valueOf(index), 0);
            }
            if (DEBUG) Log.d("SceneLocalMediaGroupBase", "[onEnterImageIRT] - ");
        }

        @Override
        public void onLeaveImageIRT(int leaveIndex, int currentIndex) {
            onRemoveMessage(20040);
            // Leaving an image cancels a queued 20040 and hides the bars and thumbnail list
            // immediately.
            onPostMessage(20028, null, 0);
        }

        @Override
        public void onAlignBeginIRT() {}

        @Override
        public void onAlignEndIRT() {}

        @Override
        public void onImageBoundsUpdateIRT(int itemIndex, int left, int top, int width, int height, float zoomFactor) {}

        @Override
        public void onFlingBeginIRT() {}

        @Override
        public void onFlingEndIRT() {}

        @Override
        public void onPanBeginIRT() {
        }

        @Override
        public void onPanEndIRT() {}

        @Override
        public void onZoomBeginIRT(boolean isRecover) {
            // Only a zoom that is not a recovery hides the bars and list.
            if(true != isRecover)
            {
                onRemoveMessage(20040);
                onPostMessage(20028, null, 0);
                Log.d("SceneLocalMediaGroupBase", "[HtcAlbum][FullscreenZoomListener][onZoomBeginIRT]:  ");
            }
        }

        @Override
        public void onZoomEndIRT(boolean isRecover) {}
    }

    protected class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {

        @Override
        public void onScroll(FullFilmView view, int currentIndex) {
        }

        @Override
        public void onScrollStateChanged(FullFilmView view, int scrollState) {
            // Forwards the raw state as 20303, so onScrollStateChange handles it through
            // onMessage.
            onPostMessage(20303, Integer.valueOf(scrollState), 0);
        }
    }
}
