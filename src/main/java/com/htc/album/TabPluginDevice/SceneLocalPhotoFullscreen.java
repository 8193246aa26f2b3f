package com.htc.album.TabPluginDevice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.GalleryPlugin.PluginSpecWrapper;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcImageButton;
import com.htc.lib1.cc.widget.quicktips.QuickTipPopup;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.ImageAnimateDispatcher;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.fullfilmview.TileDecoder;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;
import java.util.ArrayList;

/**
 * Fullscreen scene for browsing local photos.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    protected class OnlineImageProcessorListener extends ZoeImageProcessorListener {
        public OnlineImageProcessorListener() {
            // Overrides the inherited TAG so log output tells this listener apart from the zoe
            // one.
            TAG = "OnlineImageProcessorListener";
        }
    }

    private final boolean DEBUG = false;

    private ImageGetterPreparatorImpl mFullFilmViewPreparator = null;

    private int mOrientation = -1;
    private boolean mDrmDecoded = false;
    private DrmFileNameBar mDrmFileNameBar = null;
    private boolean mOrientationHasChanged = false;

    protected ShareMenuManager mShareManager = new ShareMenuManager();
    private DeleteListener mDeleteListener = null;
    private DeleteManager mDeleteMgr = null;

    private OnItemClickListener mOnItemClickListener = new OnItemClickListener();
    private OnItemTouchedListener mOnItemTouchedListener = new OnItemTouchedListener();
    private DrmItemClickListener mDrmItemClickListener = new DrmItemClickListener();
    private OnKeyEventClickListener mOnKeyEventClickListener = new OnKeyEventClickListener();
    protected MenuManager mMenuMgr = new MenuManager();

    private boolean mDoItemClickWhenBindAdapter = false;
    private int mZoomActionFocusIndex = -1;
    private long mViewDurationStartTicks = 0;
    private boolean mIsBypassPinCode = false;
    private boolean mSkipHideControlBarFlow = false;
    private boolean mSkipRefreshAdapter = false;
    private ImageAnimateDispatcher mAnimateDispatcher = new ImageAnimateDispatcher();
    private boolean mIsAnimateDispatcherSetListener = false;
    private FullscreenZoomListener mFullscreenZoomListener = new FullscreenZoomListener();
    private boolean mIsFromGridView = false;
    private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener = null;
    private ViewGroup mContentTypeIndicator = null;
    private HtcImageButton mContentTypeButton1 = null;
    private boolean mNeedContentTypeIndicatorFadeIn = false;
    private AlphaAnimation mIndicatorFadeInAnimation = null;
    private boolean mIsForeground = false;
    private int mStartupIndex = -1;
    private HtcAlertDialog mDeleteContinuousShotDialog = null;
    protected FileOperationManager mFileOPMgr = null;
    private long mNewBurstCoverId = -1L;
    private GalleryMedia mBrowsedBurstSelfieMedia = null;

    private NfcAdapter mNfcAdapter = null;
    private Uri[] mUrisForNFC = null;
    private NfcZoeExtractionProcessListener mNfcZoeExtractionProcessListener = null;

    private boolean mIsSaveFrameForEdit = false;
    protected boolean mIsLaunchPlayer = false;

    // the helper of dimension dialog
    private DimensionShareHelper mDimensionLinkHelper = new DimensionShareHelper();
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();
    protected OnlineImageProcessorManager mOnlineImageProcessorManager = null;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener = new OnlineImageProcessorListener();
    private LoadingController mLoadingController = null;
    private GalleryMedia mCompareGalleryMedia = new GalleryMedia();
    private Uri mEffectedUri = null;
    boolean mDoReloadWhenLoadComplete = false;
    private int mLockAdapterPurpose = 0;

    private boolean mShouldResumeAnimationGifPlayback = false;

    private Intent mShareData;

    private View.OnClickListener mBurstOnClickListener = null;
    private View.OnClickListener mZoePhotoOnClickListener = null;
    private View.OnClickListener mDuoLensPhotoOnClickListener = null;
    private View.OnClickListener mRawPhotoOnClickListener = null;
    private CameraFeatureManager mCameraFeatureManager = null;
    protected int mAnimationState = 0;

    private AbsCrabWalkView.OnScrollListener mSlidingFooterScrollListener =
            new AbsCrabWalkView.OnScrollListener() {

        @Override
        public void onScroll(AbsCrabWalkView container,
                             int firstVisibleItem,
                             int visibleItemCount,
                             int totalItemCount) {
        }

        @Override
        public void onScrollStateChanged(AbsCrabWalkView container, int scrollState) {
            // Every scroll state change cancels any pending 20028 first, so the message cannot
            // fire while the footer is moving.
            onRemoveMessage(20028);
            // restart the hide timer once scrolling becomes idle
            if (scrollState == 0) {
                onPostMessage(20028, null, 5000);
            }
        }
    };

    private LaunchZoeV1VideoTask mLaunchZoeV1VideoTask = null;
    private ArrayList<PluginSpecWrapper> mPluginList = new ArrayList<>();
    private GetPluginListTask mGetPluginListTask = null;
    private ArrayList<Integer> mQuickTipsShownButtonId = new ArrayList<>();
    private QuickTipPopup mQuickTipPopup = null;

    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoFullscreen";
    }

    /*--------------------------------------------------------------------------------------------
     * Dialog call back
     *------------------------------------------------------------------------------------------*/
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle bundle) {
        // The || chain short-circuits, so the first manager that consumes the id wins. Order is
        // delete, online, then zoe. The base class sees the id only when none of them consumes it,
        // and a null manager is skipped.
        boolean consume =
                (null != mDeleteMgr && mDeleteMgr.onCreateFragmentDialog(id, bundle)) ||
                        (null != mOnlineImageProcessorManager && mOnlineImageProcessorManager.onCreateFragmentDialog(id, bundle)) ||
                        (null != mZoeImageProcessorManager && mZoeImageProcessorManager.onCreateFragmentDialog(id, bundle));

        return consume ? true : super.onCreateFragmentDialog(id, bundle);
    }

    @Override
    public boolean onDismissFragmentDialog(int id) {
        // Same order and short-circuit rule as onCreateFragmentDialog, so a dialog is dismissed by
        // the manager that created it.
        boolean consume =
                (null != mDeleteMgr && mDeleteMgr.onDismissFragmentDialog(id)) ||
                        (null != mOnlineImageProcessorManager && mOnlineImageProcessorManager.onDismissFragmentDialog(id)) ||
                        (null != mZoeImageProcessorManager && mZoeImageProcessorManager.onDismissFragmentDialog(id));


        return consume ? true : super.onDismissFragmentDialog(id);
    }

    /*--------------------------------------------------------------------------------------------
     * create adapter and scene
     *------------------------------------------------------------------------------------------*/
    @Override
    public boolean enableProgressLoading() {
        boolean bResult = true;
        String szAction = null;

        Activity activity = mSceneControl.activityReference();

        try {
            Intent intent = activity.getIntent();
            szAction = intent.getAction();

            // Only the exact camera action turns loading off. The bypass-pin variant keeps it on,
            // and any exception, such as a null activity or intent, falls back to true.
            if (("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction))) {
                bResult = false;
            }
        } catch (Exception ex) {
            // do nothing ~ use default ~
        }

        return bResult;
    }

    @Override
    public void onNewAdapter(Bundle savedInstanceState) {
        super.onNewAdapter(savedInstanceState);

        // Message 10020 is posted 600 ms after a new adapter is created.
        onPostMessage(10020, null, 600);
    }

    @Override
    protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        MediaListAdapter adapter = super.doCreateAdapter(collection);

        if (null != mSceneControl) {
            Activity activity = mSceneControl.activityReference();
            if (null != activity) {
                Intent intent = activity.getIntent();
                if (null != intent) {

                    adapter.checkUriInMMPBeforeLoad(intent);

                    String action = intent.getAction();

                    // Both camera actions wait for the file the camera last wrote, taken from the
                    // camera_last_file_path extra.
                    if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                        String lastShotPath = intent.getStringExtra("camera_last_file_path");
                        adapter.setAwaitingFilePath(lastShotPath);
                    } else if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
                        Uri targetUri = intent.getData();
                        if (null != targetUri) {
                            String scheme = targetUri.getScheme();
                            String authority = targetUri.getAuthority();

                            // Only media or mediamanager content URIs carry an id here.
                            // ContentUris.parseId throws NumberFormatException if the last path
                            // segment is not numeric. Other schemes leave nothing awaited.
                            if ("content".equals(scheme) && ("media".equals(authority) || "mediamanager".equals(authority))) {
                                long id = ContentUris.parseId(targetUri);
                                adapter.setAwaitingMediaId(id);
                            } else if ("file".equals(scheme)) {
                                String path = targetUri.getPath();
                                adapter.setAwaitingFilePath(path);
                            }
                        }
                    }
                }
            }
        }

        return adapter;
    }

    @Override
    public FullFilmView onCreateScene() {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] + ");
        }

        FullFilmView view = null;

        Activity activity = mSceneControl.activityReference();
        // With no activity the scene is not built and null is returned.
        if (null == activity) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] -: Activity is null");
        } else {
            Context context = activity.getApplicationContext();

            GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());


            view = new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
            mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);

            Bundle inValue = new Bundle();
            inValue.putInt("TEXTURE_MAX_COUNT", 36);
            inValue.putInt("CACHE_SET", 12);
            inValue.putInt("FULL_MEM_CAHCE_SIZE", 3);

            // The file cache size is written only when file caching is possible. Otherwise the
            // preparator gets no FULL_FILE_CAHCE_SIZE key.
            if (isFileCachable()) {
                inValue.putInt("FULL_FILE_CAHCE_SIZE", 10);
            }

            inValue.putInt("FULL_FILM_FLAG", 0x0001);

            if (LayoutConstants.isFULLHDOrHigher(context)) {
                inValue.putBoolean("IS_ENABLE_HALF_PREFER_SIZE", true);
            }

            String action = null;
            Intent intent = activity.getIntent();
            if (intent != null) {
                action = intent.getAction();
            }

            if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                mIsBypassPinCode = true;
            }

            if ((true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                mFullFilmViewPreparator.raisePriorityOnce();
            }

            // The init background callback is used only when the scene control is a
            // SunnyContainerView and the launch came from the camera. Every other case takes the
            // plain init.
            if (mSceneControl instanceof SunnyContainerView && ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action))) {
                mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue, ((SunnyContainerView) mSceneControl).getInitBackgroundCallback());
            } else {
                mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue);
            }

            mFullFilmViewPreparator.setUpdateListener(view);
            view.setPreparation(mFullFilmViewPreparator);

            // Replaces the instance created at field initialization, so each created scene gets
            // its own zoom listener.
            mFullscreenZoomListener = new FullscreenZoomListener();
            view.setPanZoomListener(mFullscreenZoomListener);
            view.setOnScrollListener(new ViewScrollStateChangedListener());
            view.setOnItemClickListener(mOnItemClickListener);
            view.setOnItemTouchedListener(mOnItemTouchedListener);
            view.setOnKeyEventClickListener(mOnKeyEventClickListener);

            // This changes the activity's own intent, so later getIntent() readers see
            // from_outside for these three external entry actions.
            if (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) ||
                    true == "com.htc.album.action.VIEW_FOLDER".equals(action) ||
                    true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {

                if (null != intent) {
                    intent.putExtra("from_outside", true);
                }
            }

            mActionBarVisibilityListener = new ActionBar.OnMenuVisibilityListener() {
                @Override
                public void onMenuVisibilityChanged(boolean isVisible) {
                    if (isVisible) {
                        onBubblePopped();
                    } else {
                        onBubbleDismissed();
                    }
                }
            };

            ActionBar actionBar = mSceneControl.activityReference().getActionBar();

            // Without an action bar, NFC setup, the view-duration start tick and the indicator
            // fade animation are all skipped, and mIndicatorFadeInAnimation stays null.
            if (null == actionBar) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] -: ActionBar is null");
            } else {
                actionBar.addOnMenuVisibilityListener(mActionBarVisibilityListener);

                if (CustFeatureItem.enableNFCSupport()) {
                    initNfcAdapter(activity);
                }

                if (Constants.DEBUG) {
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] - ");
                }

                // elapsedRealtime is monotonic and keeps counting through sleep, so durations
                // measured from it are not disturbed by wall-clock changes.
                mViewDurationStartTicks = SystemClock.elapsedRealtime();

                // The content type indicator fades from fully transparent to opaque over 150 ms.
                mIndicatorFadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
                mIndicatorFadeInAnimation.setDuration(150);
            }
        }

        return view;
    }

    @Override
    public void onResume() {

        // check resume with adapter data change and was PAUSED before or not
        MediaListAdapter adapter = mAdapter;
        // Read before super.onResume() runs, so the flag passed to doResumeAnimationGifPlayback is
        // the adapter's value from before the base resume.
        boolean isObservedDataChange = null != adapter ? adapter.isObservedDataChange() : false;

        super.onResume();

        FullFilmView view = mMainView;
        if (null != view) {

            TileDecoder tileDecoder = view.getTileDecoder();
            if (tileDecoder != null) {
                // Paired with setValid(false) in onPause, so zoom decoding is accepted again only
                // after resume.
                tileDecoder.setValid(true);
            }

            if (mShouldResumeAnimationGifPlayback) {
                doResumeAnimationGifPlayback(isObservedDataChange);

                mShouldResumeAnimationGifPlayback = false;
            }

            // Counterpart of resumePreparator(false) in onPause.
            view.resumePreparator(true);

            view.pushRetryCurrentFailVideoEventIHT();

            if (LayoutConstants.isFULLHDOrHigher(view.getContext())) {
                // Sent only on full HD or larger screens, carrying the currently selected
                // position.
                onPostMessage(20045, Integer.valueOf(view.getSelectedItemPosition()), 0);
            }
        }

        if (null != adapter) {
            Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onResume]adapter.registerObserver()");

            // The observer is re-enabled after the view and preparator are resumed, then sharing
            // starts.
            adapter.setEnableObserver(true);
        }
        startShare();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle fullScreenInfo = OnSaveInstanceHelper.getFullScreenInfo(mMainView, mAdapter, mSceneControl);
        // The restore bundle is written only when the helper returns one, so restore code must
        // handle its absence.
        if (fullScreenInfo != null) {
            outState.putBundle("restore_fullscreen_bundle", fullScreenInfo);
        }

        //open file operation
        if (mFileOPMgr != null) {
            // This flag tells onRestoreInstanceState to rebuild mFileOPMgr before restoring its
            // data.
            outState.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(outState, mFileOPMgr);
        }
        // Own keys are added before the base class saves its state.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //open file operation
        if (savedInstanceState != null) {
            boolean isFileOPInit = savedInstanceState.getBoolean("fileop_init", false);
            if (isFileOPInit) {
                // The manager must exist before its saved data can be restored into it.
                initFileOperationManager();
                OnSaveInstanceHelper.onRestoreFileOperationData(savedInstanceState, mFileOPMgr);
            }
        }
    }

    @Override
    public void onPause() {
        if (null != mDimensionLinkHelper) {
            mDimensionLinkHelper.dimissDimensionDialog();
        }

        if (null != mMainView) {
            // Texture memory is released while paused. onResume re-enables decoding but does not
            // reload here.
            mMainView.purgeTextureMapsForMemory(true);

            // disable the TileDecoder so it no longer accepts ZOOM operations
            TileDecoder tileDecoder = mMainView.getTileDecoder();
            if (tileDecoder != null) {
                // The decoder is invalidated before its region decoder is freed, so no zoom
                // request is accepted against a freed decoder.
                tileDecoder.setValid(false);
                tileDecoder.freeBitmapRegionDecoder();
            }

            mMainView.purgeTileTextures();

            // A zoomed view is reset to unzoomed before pausing.
            if (mMainView.isFullScreenAndZoomed()) {
                mMainView.unzoomCenter();
            }

            mMainView.clearAnimationGifResourcesIHT();
        }

        if (null != mMainView) {
            mMainView.resumePreparator(false);
        }

        mFullscreenZoomListener.resetCurrentIndex();

        if (null != mSceneControl) {
            Fragment fragment = mSceneControl.mfragmentReference();
            // Dialog 10094 is dismissed only if the hosting fragment implements IFragmentDialog.
            if (fragment instanceof IFragmentDialog) {
                ((IFragmentDialog) fragment).dismissFragmentDialog(10094);
            }
        }

        if (null != mOnlineImageProcessorManager) {
            mOnlineImageProcessorManager.dismissRunningDialogFragment();
        }

        if (null != mZoeImageProcessorManager) {
            mZoeImageProcessorManager.dismissRunningDialogFragment();
        }

        // Pending deletes are cancelled and their dialogs closed, so none of them survive into the
        // paused state.
        if (null != mDeleteMgr) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.onCancelDeleteSingle();
            mDeleteMgr.onDismissAllFragmentDialog();
        }

        boolean unlockAdapter = false;
        // Dismissing this dialog while it shows also releases the adapter lock below.
        if (null != mDeleteContinuousShotDialog && mDeleteContinuousShotDialog.isShowing()) {
            mDeleteContinuousShotDialog.dismiss();
            unlockAdapter = true;
        }

        // resume the paused animation gif playback when onResume is called.
        mShouldResumeAnimationGifPlayback = false;
        // Bit 4 of mLockAdapterPurpose sets up a resume of gif playback. It also unlocks the
        // adapter, unless bit 2 is set as well. For example, a purpose of 4 unlocks, while 6 (4|2)
        // leaves the lock in place. A showing continuous-shot dialog still unlocks on its own.
        if ((mLockAdapterPurpose & 4) == 4) {
            if ((mLockAdapterPurpose & 2) != 2) {
                unlockAdapter = true;
            }
            mShouldResumeAnimationGifPlayback = true;
        }

        if (unlockAdapter) {
            unlockAdapterIHT();
        }

        // Any running file operation is cancelled on pause. Its saved data can still be restored
        // through onSaveInstanceState.
        if (null != mFileOPMgr) {
            mFileOPMgr.cancel();
        }

        if (mMenuMgr != null) {
            mMenuMgr.onPause();
        }

        // The base pause runs last, after every helper has released its work.
        super.onPause();
    }

    private ControlBarContainer.IFooterVisibilityChangedListener mFooterVisibilityChangedListener = new ControlBarContainer.IFooterVisibilityChangedListener() {
        @Override
        public void onVisibilityChanged(View changedView, final int visibility) {
            // Posted to the handler, so prepareQuickTips runs on a later message loop turn, after
            // the visibility change has been applied.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    prepareQuickTips(visibility);
                }
            });
        }
    };

    private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {
        @Override
        public void onScrollStateChanged(FullFilmView view, int state) {
            // The scroll state is forwarded as a message, not handled inline.
            onPostMessage(20303, Integer.valueOf(state), 0);
        }

        @Override
        public void onScroll(FullFilmView view, int currentIndex) {
            SceneLocalPhotoFullscreen.this.onScroll(currentIndex);
        }
    }

    private class OnItemClickListener implements FullFilmView.OnItemClickListener {
        @Override
        public void onItemClick(final SView view, final int position) {
            // A tap on an item is handled as a simulated screen touch at that position.
            doSimulateScreenTouched(position, false);
        }
    }
}
