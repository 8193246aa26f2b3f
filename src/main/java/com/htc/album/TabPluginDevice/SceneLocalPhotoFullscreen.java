/*
 * Runs the full-screen viewer that pages through one media collection item by item. The scene
 * builds a FullFilmView with an image preparator and binds a MediaListAdapter whose start index
 * comes from the launching intent or the scene bundle. It then reacts to the view's enter, leave,
 * zoom, pan, scroll and tap callbacks, and routes much of its UI work through handler messages
 * handled in onMessage, such as 20028, which hides the control bars and is reposted with a 5000 ms
 * delay after many interactions. The shared mCompareGalleryMedia, updated under a lock on itself,
 * lets menus, footer buttons, share and edit results find the current item again after a reload.
 * mLockAdapterPurpose holds bit flags (1 delete, 2 DRM decode, 4 GIF playback) that keep the
 * adapter from updating until unlockAdapterIHT clears them all at once.
 */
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
import android.view.ViewParent;
import android.widget.RelativeLayout;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.sunny2.RenderThread;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.widget.ImageView;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.addons.SingleCollection;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import android.view.Menu;
import android.view.MenuItem;
import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import android.content.DialogInterface;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.opensense2.album.util.PrintUtil;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.widget.IImageAnimateListener;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import android.nfc.NdefMessage;
import android.nfc.NfcEvent;
import com.htc.album.processor.ZoeExtractionProcessor;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.util.SparseArray;
import com.htc.album.helper.UserProfilingLog;
import com.htc.galleryplugin.interfaces.IQuickTips;
import com.htc.galleryplugin.utility.HyperlapsePluginUtil;
import com.htc.lib1.cc.widget.PopupBubbleWindow;
import com.htc.sunny2.widget2d.interfaces.IAsyncTaskCallBack;
import android.view.KeyEvent;
import com.htc.album.GalleryPlugin.GalleryPluginHelper;
import com.htc.album.processor.BaseProcessor;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.lib1.mediamanager.MediaManager;
import java.lang.ref.WeakReference;
import android.os.Looper;
import com.htc.album.helper.CollectionRequeryTask;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.ui.widget.LoadingControl;
import com.htc.sunny2.fullfilmview.FullFilmViewPreparator;

/**
 * Fullscreen scene for browsing local photos.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    /**
     * Reuses the whole Zoe listener flow for online items; only the TAG used in its log lines
     * differs. Having a separate instance keeps the pending menu id or plugin of an online
     * conversion apart from one that the Zoe processor may be running at the same time.
     */
    protected class OnlineImageProcessorListener extends ZoeImageProcessorListener {
        public OnlineImageProcessorListener() {
            TAG = "OnlineImageProcessorListener";
        }
    }

    private final boolean DEBUG = false;

    /**
     * Created in onCreateScene and handed to the view as its preparation. onEnterScene sets the
     * loading controller as its download state callback and onLeaveScene clears it again, so
     * download progress only reaches the overlay while the scene is entered.
     */
    private ImageGetterPreparatorImpl mFullFilmViewPreparator = null;

    /**
     * Last orientation reported to onConfigurationChanged; it stays -1 until the first
     * configuration change arrives.
     */
    private int mOrientation = -1;
    /**
     * Set once the user accepts the DRM consume dialog for the current item. It is cleared when
     * leaving an item, after a delete ends and before a DRM video is launched. While it is true, a
     * hide request for the DRM file name bar always takes effect, and scrolling hides the view's
     * DRM indicator.
     */
    private boolean mDrmDecoded = false;
    private DrmFileNameBar mDrmFileNameBar = null;
    /**
     * Set on each configuration change so the next onImageBoundsUpdateIRT stores the bounds even
     * when they equal the cached ones; that call clears it again.
     */
    private boolean mOrientationHasChanged = false;

    /**
     * Builds the single-item share menu in showShare and, in startShare, turns the activity picked
     * in the chooser back into a share intent.
     */
    protected ShareMenuManager mShareManager = new ShareMenuManager();
    /**
     * The delete listener and manager are created together in onBindAdapter against the bound
     * adapter's collection, and the listener is dropped in onUnbindAdapter, so delete actions need
     * a bound adapter.
     */
    private DeleteListener mDeleteListener = null;
    private DeleteManager mDeleteMgr = null;

    /**
     * These listeners are created once with the scene and registered on the view in onCreateScene;
     * the DRM listener is passed to the DRM dialog instead of the view.
     */
    private OnItemClickListener mOnItemClickListener = new OnItemClickListener();
    private OnItemTouchedListener mOnItemTouchedListener = new OnItemTouchedListener();
    private DrmItemClickListener mDrmItemClickListener = new DrmItemClickListener();
    private OnKeyEventClickListener mOnKeyEventClickListener = new OnKeyEventClickListener();
    /**
     * Shows the set as menu, details, protection info and highlight actions; onPause forwards to
     * it and notifyDataSetChanged closes its dialogs when the shown item changes.
     */
    protected MenuManager mMenuMgr = new MenuManager();

    /**
     * True only around the getItem call in onSendToForeground. While it is set,
     * doSimulateScreenTouched and isDRMPressed treat any tap as a hit on the indicator, and
     * doSimulateScreenTouched returns right after playOrLaunchMedia without touching the bars.
     */
    private boolean mDoItemClickWhenBindAdapter = false;
    /**
     * Index of the item for which a zoom weight action was last pushed. onEnterImageIHT resets it
     * to -1 on every item change, so only the first zoom on each item is reported.
     */
    private int mZoomActionFocusIndex = -1;
    /**
     * elapsedRealtime at which the current item started to show; onEnterImageIHT subtracts it from
     * the time of the next item change to get the viewing duration of the previous item.
     */
    private long mViewDurationStartTicks = 0;
    /**
     * Set when the activity was launched with VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE. Launchers
     * for the panorama viewer, the editor, semi videos and the player then add the relaunch data
     * from appendRelaunchGalleryData to their bundle.
     */
    private boolean mIsBypassPinCode = false;
    /**
     * Set when returning from the effect editor (request 32520) so the next onEnterFullscreenMode
     * leaves the bars visible once instead of hiding them; that call clears it.
     */
    private boolean mSkipHideControlBarFlow = false;
    /**
     * While true, checkAdapterDataSetChange skips the base class check; onBubbleDismissed sets it
     * back to false.
     */
    private boolean mSkipRefreshAdapter = false;
    /**
     * Receives begin and end events from zoom, pan, align, fling and rotation. Its listener, an
     * ImageAnimationListener set once in onEnterImageIHT, shows or hides the content type
     * indicator around those animations.
     */
    private ImageAnimateDispatcher mAnimateDispatcher = new ImageAnimateDispatcher();
    /**
     * Guards the one-time setListener call in onEnterImageIHT.
     */
    private boolean mIsAnimateDispatcherSetListener = false;
    /**
     * Replaced with a fresh instance in onCreateScene before it is registered on the view; onPause
     * and onConfigurationChanged reset its remembered index.
     */
    private FullscreenZoomListener mFullscreenZoomListener = new FullscreenZoomListener();
    /**
     * Whether the thumbnail scene exists in the scene stack, checked in onPrepareAnimation;
     * without it the transition animation is refused.
     */
    private boolean mIsFromGridView = false;
    /**
     * Created in onCreateScene to tie the action bar's overflow menu to the auto-hide timer, and
     * removed from the action bar in onDestroyScene.
     */
    private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener = null;
    /**
     * Inflated lazily by initIndicatorLayout on the first show request and added to the control
     * view; onLeaveScene removes it from its parent and nulls it so the next entry inflates a new
     * one.
     */
    private ViewGroup mContentTypeIndicator = null;
    private HtcImageButton mContentTypeButton1 = null;
    /**
     * Set when the indicator is hidden for a moment in portrait; the next 20042 message plays the
     * 150 ms fade-in once and clears it, and a 20043 hide message clears it without fading.
     */
    private boolean mNeedContentTypeIndicatorFadeIn = false;
    private AlphaAnimation mIndicatorFadeInAnimation = null;
    /**
     * True between onSendToForeground and onSendToBackground; the indicator is only brought back
     * after item changes and animations while it is set.
     */
    private boolean mIsForeground = false;
    /**
     * Start position computed in onBindAdapter. getStartupImageForIndicator uses it once and then
     * resets it to -1, and onEnterImageIHT uses it as the previous item when the previous index is
     * -1.
     */
    private int mStartupIndex = -1;
    /**
     * Confirm dialog for deleting a whole continuous shot group; onPause dismisses it if showing
     * and unlocks the adapter itself.
     */
    private HtcAlertDialog mDeleteContinuousShotDialog = null;
    /**
     * Created lazily by initFileOperationManager for move, copy and Zoe frame saving. It is
     * cancelled on pause and when storage disconnects, released in onDestroyScene, and recreated
     * on restore when the saved state holds fileop_init.
     */
    protected FileOperationManager mFileOPMgr = null;
    /**
     * Id of the cover image reported by a burst or selfie scene when coming back, or -1.
     * notifyDataSetChanged looks it up in the reloaded list, jumps there and resets it.
     */
    private long mNewBurstCoverId = -1L;
    /**
     * Copy of the cover item opened by switchToContinuousShot. onSendToForeground compares its id
     * with the returned cover id to decide whether the list must be patched, then clears it.
     */
    private GalleryMedia mBrowsedBurstSelfieMedia = null;

    private NfcAdapter mNfcAdapter = null;
    /**
     * Uris offered to Android Beam. They are set synchronously for plain items in createBeamUris,
     * or later by NfcZoeExtractionProcessListener once a Zoe extraction finishes.
     */
    private Uri[] mUrisForNFC = null;
    /**
     * Created on the first Zoe beam and reused for later ones.
     */
    private NfcZoeExtractionProcessListener mNfcZoeExtractionProcessListener = null;

    /**
     * Set when editing a Zoe item first saves one of its frames. A successful file operation then
     * opens the standard editor on the saved file and clears the flag.
     */
    private boolean mIsSaveFrameForEdit = false;
    /**
     * Reset by playOrLaunchMedia on each call and set when the tap started a player, viewer or DRM
     * dialog; doSimulateScreenTouched then stops before toggling the bars.
     */
    protected boolean mIsLaunchPlayer = false;

    // the helper of dimension dialog
    private DimensionShareHelper mDimensionLinkHelper = new DimensionShareHelper();
  // Zoe and online image processors
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    /**
     * The managers are created in onBindAdapter, or lazily in handleCreatorPackage, and convert
     * Zoe or online items before share, set as, print or a plugin launch. Each listener remembers
     * which of those actions to finish when conversion ends.
     */
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();
    protected OnlineImageProcessorManager mOnlineImageProcessorManager = null;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener = new OnlineImageProcessorListener();
    /**
     * Loading overlay attached to the control view in onEnterScene and detached in onLeaveScene;
     * it also receives the preparator's download callbacks.
     */
    private LoadingController mLoadingController = null;
    /**
     * Copy of the item last shown or used by a menu. It is read and updated only inside
     * synchronized blocks on itself, because the scroll callback, menus, footer refresh and result
     * handlers all touch it. getMediaIndex on it finds the same item after a reload even if its
     * position moved.
     */
    private GalleryMedia mCompareGalleryMedia = new GalleryMedia();
  // Indicate URI after effect operation.
    private Uri mEffectedUri = null;
    /**
     * When true, notifyDataSetChanged clears the adapter's intermediate data bundle after the base
     * update and resets the flag; result handlers set it together with a new or removed uri on the
     * collection.
     */
    boolean mDoReloadWhenLoadComplete = false;
    /**
     * Bit flags for why the adapter is locked: 1 for a delete, 2 for DRM decoding, 4 for GIF
     * playback. lockAdapterIHT ORs bits in and unlockAdapterIHT clears them all.
     */
    private int mLockAdapterPurpose = 0;

    /**
     * Set in onPause when GIF playback held the adapter lock; onResume restarts decoding for the
     * current item through doResumeAnimationGifPlayback and clears it.
     */
    private boolean mShouldResumeAnimationGifPlayback = false;

    /**
     * Result of the share chooser (request 34819). It is kept until onResume calls startShare,
     * which takes it and sets this field back to null.
     */
    private Intent mShareData;

    /**
     * Click listeners for the indicator button, created lazily the first time each item type is
     * shown and reused afterwards.
     */
    private View.OnClickListener mBurstOnClickListener = null;
    private View.OnClickListener mZoePhotoOnClickListener = null;
    private View.OnClickListener mDuoLensPhotoOnClickListener = null;
    private View.OnClickListener mRawPhotoOnClickListener = null;
    /**
     * Created on the first onEnterScene; its query result enables the dual lens indicator and the
     * clickable RAW indicator.
     */
    private CameraFeatureManager mCameraFeatureManager = null;
    /**
     * Last animation state passed to onCreateAnimation.
     */
    protected int mAnimationState = 0;

    /**
     * While the sliding footer scrolls, the auto-hide message is cancelled; when the scroll state
     * returns to 0 it is posted again with a 5000 ms delay, so the bars never hide in the middle
     * of a scroll.
     */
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
            onRemoveMessage(20028);
            // restart the hide timer once scrolling becomes idle
            if (scrollState == 0) {
                onPostMessage(20028, null, 5000);
            }
        }
    };

    /**
     * At most one task runs at a time: checkAndStopLaunchZoeV1VideoTask cancels the previous one
     * before a new one starts and when the scene is left.
     */
    private LaunchZoeV1VideoTask mLaunchZoeV1VideoTask = null;
    // plugin
    private ArrayList<PluginSpecWrapper> mPluginList = new ArrayList<>();
    /**
     * Cancelled by checkAndStopTask before a new load starts and when the scene is left.
     */
    private GetPluginListTask mGetPluginListTask = null;
    /**
     * Ids of buttons whose quick tip was already shown in this scene, so each tip shows at most
     * once; invalidateQuickTipsIfNeeded removes the last id so that tip may appear again on a
     * rebuilt footer.
     */
    private ArrayList<Integer> mQuickTipsShownButtonId = new ArrayList<>();
    /**
     * At most one tip popup is open; prepareQuickTips dismisses it before showing another.
     */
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
        // Offers the dialog id to the delete, online and Zoe managers in turn. The || chain stops
        // at the first manager that creates the dialog, and the base class is asked only when none
        // of them does; a null manager is skipped.
        boolean consume =
                (null != mDeleteMgr && mDeleteMgr.onCreateFragmentDialog(id, bundle)) ||
                        (null != mOnlineImageProcessorManager && mOnlineImageProcessorManager.onCreateFragmentDialog(id, bundle)) ||
                        (null != mZoeImageProcessorManager && mZoeImageProcessorManager.onCreateFragmentDialog(id, bundle));

        return consume ? true : super.onCreateFragmentDialog(id, bundle);
    }

    @Override
    public boolean onDismissFragmentDialog(int id) {
        // Same first-taker order as onCreateFragmentDialog: delete, online, Zoe, then the base
        // class.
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
        // Returns false only for the VIEW_PHOTO_FROM_CAMERA action. Any failure while reading the
        // intent, for example a null activity, is swallowed and leaves the default of true.
        boolean bResult = true;
        String szAction = null;

        Activity activity = mSceneControl.activityReference();

        try {
            Intent intent = activity.getIntent();
            szAction = intent.getAction();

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
        // Message 10020 is posted 600 ms later; onBindAdapter removes it, so if binding finishes
        // within 600 ms it is never handled.
        super.onNewAdapter(savedInstanceState);

        onPostMessage(10020, null, 600);
    }

    @Override
    protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        // After the base adapter is built, tells it which item to wait for before loading: the
        // camera's last file path for both camera actions, or for VIEW_FOLDER the media id of a
        // content uri or the path of a file uri.
        MediaListAdapter adapter = super.doCreateAdapter(collection);

        if (null != mSceneControl) {
            Activity activity = mSceneControl.activityReference();
            if (null != activity) {
                Intent intent = activity.getIntent();
                if (null != intent) {

                    adapter.checkUriInMMPBeforeLoad(intent);

                    String action = intent.getAction();

                    if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                        String lastShotPath = intent.getStringExtra("camera_last_file_path");
                        adapter.setAwaitingFilePath(lastShotPath);
                    } else if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
                        Uri targetUri = intent.getData();
                        if (null != targetUri) {
                            String scheme = targetUri.getScheme();
                            String authority = targetUri.getAuthority();

                            // Only content uris from the media or mediamanager authority carry an
                            // id to parse; file uris give a path, and any other uri sets nothing
                            // so the adapter loads without waiting for an item.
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

        // Stays null when there is no activity, so the scene then has no main view.
        FullFilmView view = null;

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onCreateScene] -: Activity is null");
        } else {
            Context context = activity.getApplicationContext();

            GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());


            view = new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
            mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);

            // Settings read by the preparator's init. The file cache size is only added when
            // isFileCachable returns true, which it does here but subclasses may override.
            Bundle inValue = new Bundle();
            inValue.putInt("TEXTURE_MAX_COUNT", 36);
            inValue.putInt("CACHE_SET", 12);
            inValue.putInt("FULL_MEM_CAHCE_SIZE", 3);

            if (isFileCachable()) {
                inValue.putInt("FULL_FILE_CAHCE_SIZE", 10);
            }

            inValue.putInt("FULL_FILM_FLAG", 0x0001);

            // Full HD or higher screens also enable the half prefer size option.
            if (LayoutConstants.isFULLHDOrHigher(context)) {
                inValue.putBoolean("IS_ENABLE_HALF_PREFER_SIZE", true);
            }

            String action = null;
            Intent intent = activity.getIntent();
            if (intent != null) {
                action = intent.getAction();
            }

            // Remembered for later launches, which then append relaunch data.
            if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                mIsBypassPinCode = true;
            }

            // Both camera actions raise the preparator's priority once; when the scene control is
            // a SunnyContainerView they also pass its init background callback to init.
            if ((true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                mFullFilmViewPreparator.raisePriorityOnce();
            }

            if (mSceneControl instanceof SunnyContainerView && ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action))) {
                mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue, ((SunnyContainerView) mSceneControl).getInitBackgroundCallback());
            } else {
                mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue);
            }

            // Wired both ways: the preparator reports updates to the view, and the view uses the
            // preparator as its source of images.
            mFullFilmViewPreparator.setUpdateListener(view);
            view.setPreparation(mFullFilmViewPreparator);

            // A fresh zoom listener replaces the one from the field initializer each time the
            // scene is created.
            mFullscreenZoomListener = new FullscreenZoomListener();
            view.setPanZoomListener(mFullscreenZoomListener);
            view.setOnScrollListener(new ViewScrollStateChangedListener());
            view.setOnItemClickListener(mOnItemClickListener);
            view.setOnItemTouchedListener(mOnItemTouchedListener);
            view.setOnKeyEventClickListener(mOnKeyEventClickListener);

            if (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) ||
                    true == "com.htc.album.action.VIEW_FOLDER".equals(action) ||
                    true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {

                // The extra is put on the activity's own intent, so later getIntent reads in this
                // activity see from_outside as true for these three launch actions.
                if (null != intent) {
                    intent.putExtra("from_outside", true);
                }
            }

            // Opening the action bar's overflow menu cancels the auto-hide timer through
            // onBubblePopped; closing it restarts the timer through onBubbleDismissed.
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

            // The menu listener, NFC setup, view duration start and fade animation are only set up
            // when the action bar exists; with no action bar the view is still returned.
            ActionBar actionBar = mSceneControl.activityReference().getActionBar();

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

                // Starts timing the first item for the view duration report in onEnterImageIHT.
                mViewDurationStartTicks = SystemClock.elapsedRealtime();

                // 150 ms fade from fully transparent to opaque, played by message 20042 when
                // mNeedContentTypeIndicatorFadeIn is set.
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
        // Sampled before super.onResume runs; doResumeAnimationGifPlayback skips restarting
        // playback when it is true and no lock was kept.
        boolean isObservedDataChange = null != adapter ? adapter.isObservedDataChange() : false;

        super.onResume();

        FullFilmView view = mMainView;
        if (null != view) {

            // Mirrors onPause, which invalidated the decoder so zooming stayed off while paused.
            TileDecoder tileDecoder = view.getTileDecoder();
            if (tileDecoder != null) {
                tileDecoder.setValid(true);
            }

            // Only when onPause found GIF playback holding the adapter lock.
            if (mShouldResumeAnimationGifPlayback) {
                doResumeAnimationGifPlayback(isObservedDataChange);

                mShouldResumeAnimationGifPlayback = false;
            }

            // Undoes resumePreparator(false) from onPause.
            view.resumePreparator(true);

            view.pushRetryCurrentFailVideoEventIHT();

            // On full HD or higher screens, message 20045 asks the view to decode the current item
            // at extreme quality; onDecodeExtremeQuality ignores it if the selection changed
            // meanwhile.
            if (LayoutConstants.isFULLHDOrHigher(view.getContext())) {
                onPostMessage(20045, Integer.valueOf(view.getSelectedItemPosition()), 0);
            }
        }

        if (null != adapter) {
            Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onResume]adapter.registerObserver()");

            // Turns the adapter observer back on; the processor listeners turn it off while a
            // conversion runs.
            adapter.setEnableObserver(true);
        }
        // Performs a share picked in the chooser, whose result was only stored by
        // onActivityResult.
        startShare();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the full-screen position so a recreated activity can reopen the same item;
        // getStartupIndex reads it back from the intent.
        Bundle fullScreenInfo = OnSaveInstanceHelper.getFullScreenInfo(mMainView, mAdapter, mSceneControl);
        if (fullScreenInfo != null) {
            outState.putBundle("restore_fullscreen_bundle", fullScreenInfo);
        }

        //open file operation
        if (mFileOPMgr != null) {
            // The fileop_init flag tells onRestoreInstanceState to recreate the manager before
            // restoring its data.
            outState.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(outState, mFileOPMgr);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        //open file operation
        if (savedInstanceState != null) {
            boolean isFileOPInit = savedInstanceState.getBoolean("fileop_init", false);
            if (isFileOPInit) {
                // initFileOperationManager only creates the manager when a fragment and an adapter
                // exist.
                initFileOperationManager();
                OnSaveInstanceHelper.onRestoreFileOperationData(savedInstanceState, mFileOPMgr);
            }
        }
    }

    /**
     * Frees decoding memory and cancels pending work before the base pause: textures and the
     * region decoder are released, zoom is undone, GIF resources are cleared, dialogs from the
     * managers and fragment dialog 10094 are dismissed, deletes and file operations are cancelled,
     * and the adapter lock is settled.
     */
    @Override
    public void onPause() {
        if (null != mDimensionLinkHelper) {
            mDimensionLinkHelper.dimissDimensionDialog();
        }

        if (null != mMainView) {
            // Paired with resumePreparator and setValid(true) in onResume.
            mMainView.purgeTextureMapsForMemory(true);

            // disable the TileDecoder so it no longer accepts ZOOM operations
            TileDecoder tileDecoder = mMainView.getTileDecoder();
            if (tileDecoder != null) {
                tileDecoder.setValid(false);
                tileDecoder.freeBitmapRegionDecoder();
            }

            mMainView.purgeTileTextures();

            if (mMainView.isFullScreenAndZoomed()) {
                // Unzooms so the item comes back unzoomed after resume.
                mMainView.unzoomCenter();
            }

            mMainView.clearAnimationGifResourcesIHT();
        }

        if (null != mMainView) {
            mMainView.resumePreparator(false);
        }

        // The next onEnterImageIRT then passes -1 as the previous index, which onEnterImageIHT
        // treats as a fresh entry.
        mFullscreenZoomListener.resetCurrentIndex();

        if (null != mSceneControl) {
            Fragment fragment = mSceneControl.mfragmentReference();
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

        if (null != mDeleteMgr) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.onCancelDeleteSingle();
            mDeleteMgr.onDismissAllFragmentDialog();
        }

        // Dismissing does not run the dialog's cancel listener, which is where the adapter would
        // otherwise be unlocked, so the unlock is done here instead.
        boolean unlockAdapter = false;
        if (null != mDeleteContinuousShotDialog && mDeleteContinuousShotDialog.isShowing()) {
            mDeleteContinuousShotDialog.dismiss();
            unlockAdapter = true;
        }

        // resume the paused animation gif playback when onResume is called.
        mShouldResumeAnimationGifPlayback = false;
        // GIF playback (bit 4) is to be resumed; the adapter is unlocked unless DRM decoding (bit
        // 2) also holds it. Example: purpose 4 unlocks and onResume relocks with 4, while purpose
        // 6 keeps the lock and onResume decodes at once.
        if ((mLockAdapterPurpose & 4) == 4) {
            if ((mLockAdapterPurpose & 2) != 2) {
                unlockAdapter = true;
            }
            mShouldResumeAnimationGifPlayback = true;
        }

        if (unlockAdapter) {
            unlockAdapterIHT();
        }

        if (null != mFileOPMgr) {
            mFileOPMgr.cancel();
        }

        if (mMenuMgr != null) {
            mMenuMgr.onPause();
        }

        super.onPause();
    }

    /**
     * Footer visibility changes decide whether quick tips can be shown next to the footer buttons.
     */
    private ControlBarContainer.IFooterVisibilityChangedListener mFooterVisibilityChangedListener = new ControlBarContainer.IFooterVisibilityChangedListener() {
        @Override
        public void onVisibilityChanged(View changedView, final int visibility) {
            // Posted rather than run inline, so prepareQuickTips runs on a later pass of the
            // handler's queue.
            getHandler().post(new Runnable() {
                @Override
                public void run() {
                    prepareQuickTips(visibility);
                }
            });
        }
    };

    /**
     * Scroll state changes go through message 20303 so onScrollStateChange runs on the handler;
     * position changes update mCompareGalleryMedia directly through onScroll.
     */
    private class ViewScrollStateChangedListener implements FullFilmView.OnScrollListener {
        @Override
        public void onScrollStateChanged(FullFilmView view, int state) {
            onPostMessage(20303, Integer.valueOf(state), 0);
        }

        @Override
        public void onScroll(FullFilmView view, int currentIndex) {
            SceneLocalPhotoFullscreen.this.onScroll(currentIndex);
        }
    }

    /**
     * A click on the item is handled like a simulated screen touch that may hit the indicator.
     */
    private class OnItemClickListener implements FullFilmView.OnItemClickListener {
        @Override
        public void onItemClick(final SView view, final int position) {
            doSimulateScreenTouched(position, false);
        }
    }

    /**
     * For a playable GIF at the current position there are three cases: both bits 4 and 2 still
     * set (lock kept in onPause) decodes at once; otherwise a data change seen before resume skips
     * playback; otherwise the adapter is locked for GIF playback (4) and decoding starts.
     */
    private void doResumeAnimationGifPlayback(boolean isDBChange) {
        FullFilmView filmview = mMainView;
        MediaListAdapter adapter = mAdapter;
        if(filmview != null && adapter != null) {
            int currentIndex = filmview.getSelectedItemPosition();
            GalleryMedia media = (GalleryMedia)adapter.getItem(currentIndex);
            if(media != null && media.isGifPlayable()) {
                if((mLockAdapterPurpose & 4) == 4
                    && (mLockAdapterPurpose & 2) == 2) {
                    filmview.doAnimationGifDecodeIHT(currentIndex);
                } else if(isDBChange){
                    Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] db change");
                    return;
                }else {
                    lockAdapterIHT(4);
                    filmview.doAnimationGifDecodeIHT(currentIndex);
                }
                if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback]done");
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] media is null or not gif");
            }
        } else {
            Log.w("SceneLocalPhotoFullscreen","[doResumeAnimationGifPlayback] fullfilmView or adapter is null");
        }
    }

    /**
     * Detaches the view's listeners and the action bar menu listener, then releases the file
     * manager and the fade animation before the base class tears down the scene.
     */
    @Override
    public void onDestroyScene() {
        mMainView.setPanZoomListener(null); //zoom
        mMainView.setOnScrollListener(null);
        mMainView.setOnItemClickListener(null);
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            ActionBar bar = mSceneControl.activityReference().getActionBar();
            if (bar != null) {
                bar.removeOnMenuVisibilityListener(mActionBarVisibilityListener);
            }
        }
        if (mFileOPMgr != null) {
            mFileOPMgr.release();
            mFileOPMgr = null;
        }
        if (this.mIndicatorFadeInAnimation != null) {
            this.mIndicatorFadeInAnimation.cancel();
            this.mIndicatorFadeInAnimation = null;
        }
    
        super.onDestroyScene();
    }

    /**
     * Order of entry: the camera feature query starts first (its result posts 20063), then base
     * entry, the footer bar with bars hidden by default, NFC, the loading controller on the
     * control view, the background plugin load, and finally the footer visibility listener for
     * quick tips.
     */
    public void onEnterScene(Bundle data) {
      Activity activity = mSceneControl.activityReference();  
      if(mCameraFeatureManager == null) {
            mCameraFeatureManager = new CameraFeatureManager();
        }
        mCameraFeatureManager.doCameraFeatureQuery(activity, this);
        super.onEnterScene(data);
        createFooterBar(1, defaultControlBarOn());

        if (CustFeatureItem.enableNFCSupport()) {
             initNfcAdapter(activity);
        }

        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                ViewGroup controlContainer = (ViewGroup) mSceneControl.controlView();
                if (controlContainer != null) {
                    // The loading controller listens for move events only for camera launches;
                    // registerMoveEvent does nothing otherwise.
                    this.mLoadingController = new LoadingController(activity,action);
                    this.mLoadingController.registerMoveEvent();
                    // Placed above the footer or at the parent bottom for the current orientation
                    // before it is attached.
                    this.updateLayoutParams(this.mLoadingController.getLayoutParams(), this.getConfigurationOrientation());
                    this.mLoadingController.attach(controlContainer);
                    // Null when onCreateScene had no activity, in which case downloads report to
                    // nothing.
                    if (mFullFilmViewPreparator != null) {
                        mFullFilmViewPreparator
                                .setDownloadStateCallback(this.mLoadingController);
                    }
                }
            }
        }

        // Plugins load asynchronously; GetPluginListCallBack refreshes the control bars when they
        // arrive.
        loadCreatorPluginList();
        ControlBarContainer container = getFooterContainer();
        if(null != container) {
            container.addFooterVisibilityChangedListener(this.mFooterVisibilityChangedListener);
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[onEnterScene] no available ControlBarContainer...");
        }
    }

    /**
     * Only posts 20063; the handler then calls invalidateIndicatorForCameraFeature, which can show
     * the indicator for dual lens or RAW items once the camera's capabilities are known.
     */
    @Override
    public void onCameraFeatureQueryResult(Bundle bundle) {
        onPostMessage(20063);
    }

	/**
	 * Coming back from a burst or selfie scene may bring reload info; when it does, the collection
	 * is patched so the old cover disappears and the new cover is added before the base class
	 * resumes. Afterwards the content type indicator is shown for the current item if it uses one.
	 */
	@Override
    public void onSendToForeground(Bundle data) {
		boolean isBecameNotBurst = false;
        mNewBurstCoverId = -1;
        // Without need_reload_list, isBecameNotBurst stays false and mNewBurstCoverId stays -1.
        if (data != null && data.getBoolean("need_reload_list", false)) {
            isBecameNotBurst = data.getBoolean("continuous_shot_key_became_not_burst", false);
            mNewBurstCoverId = data.getLong("continuous_shot_key_expanded_image_id", -1);
            final boolean deletedAll = data.getBoolean("continuous_shot_key_deleted_all", false);
            // True when every shot of the group was deleted and no new cover id came back.
            final boolean bDeletedAll = (deletedAll && mNewBurstCoverId < 0);
            {
                final MediaListAdapter adapter = mAdapter;
				if(adapter != null){
	                adapter.setObservedDataChange();
                    GalleryMedia media = null;
                    long tmpCompareId = -1;

					// remember the browsed burst cover media & its id
                    if (mBrowsedBurstSelfieMedia != null) {
	                    media = new GalleryMedia(mBrowsedBurstSelfieMedia);
	                    tmpCompareId = media.Id();
					}

                    // Reload when the cover changed or everything was deleted. Example: browsed
                    // cover id 50 and returned id 52 marks 50 deleted and adds 52's uri; returned
                    // id 50 changes nothing; deletedAll with id -1 only records the delete.
                    if ((mNewBurstCoverId >= 0 &&
                        tmpCompareId!=mNewBurstCoverId) || bDeletedAll) {
                        GalleryCollection collection = (GalleryCollection) adapter.getCollection();
	                    if (media != null) {
		                    ArrayList<GalleryMedia> oList = new ArrayList<GalleryMedia>(1);
		                    oList.add(media);
								collection.setDeleteResult(oList);
                        }
                        if (!bDeletedAll) {
                            final Uri uri = ContentUris.withAppendedId(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI,
                                mNewBurstCoverId);
                            collection.setNewAddedUri(uri);
						}
						// notifyDataSetChanged then clears the intermediate data after the reload.
						mDoReloadWhenLoadComplete = true;
                    }
                    Log.w2("SceneLocalPhotoFullscreen", "[burstupdate] mNewBurstCoverId = ",
                        mNewBurstCoverId,", mCompareGalleryMedia = ",
                        tmpCompareId,", deletedAll = ",bDeletedAll);
                }
            }
        }
        mBrowsedBurstSelfieMedia = null;
        super.onSendToForeground(data);
        int selectedIndex = mMainView.getSelectedItemPosition();
        this.mIsForeground = true;
        // Set only around getItem so a click replayed while fetching is treated as an indicator
        // hit; see doSimulateScreenTouched.
        this.mDoItemClickWhenBindAdapter = true;
        final GalleryMedia img = mAdapter.getItem(selectedIndex);
        this.mDoItemClickWhenBindAdapter = false;
        // No indicator when there is no item or the shot stopped being a burst.
        if (img == null || isBecameNotBurst) {
        } else {
        int orientation = getConfigurationOrientation();
            if (needToshowContentTypeIndicator(img)) {
                if (this.mContentTypeIndicator != null) {
                // Re-laid out first because the footer's position may differ from when the
                // indicator was last shown.
                this.updateLayoutParams((RelativeLayout.LayoutParams)this.mContentTypeIndicator.getLayoutParams(), orientation);

                }
                this.showContentTypeIndicator_inUIThread(true);
            }
        }
    }

    /**
     * Hides the indicator through a posted message, hides the view and undoes any pending fake
     * rotation.
     */
    @Override
    public void onSendToBackground(Bundle data) {
        super.onSendToBackground(data);
        this.mIsForeground = false;
        showContentTypeIndicator(false);
        mMainView.hideFullFilmView();
        if (mMainView != null) {
            mMainView.onResetFakeRotateIHT();
        }
    }

    /**
     * Order matters: the start index is computed first and passed to the view, then the delete and
     * processor managers that need the bound adapter are built, and finally the 10020 message
     * posted by onNewAdapter is replaced by 10024.
     */
    public void onBindAdapter() {
        super.onBindAdapter();
        // Forced hide so a DRM bar from a previous list does not stay visible.
        this.showDrmFileNameBar(false, true);
        this.mStartupIndex = getStartupIndex();
        if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] Start Index: "
                + mStartupIndex);
        ((FullFilmView) mMainView).setMediaListIHT(mAdapter,mStartupIndex);

        Fragment fragment =  mSceneControl.mfragmentReference();
        mDeleteListener = new DeleteListener();
        mDeleteMgr = new DeleteManager(fragment,mAdapter.getCollection(),mAdapter,mDeleteListener);
        mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(),fragment, mAdapter, mZoeImageProcessorListener);
        mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(),fragment, mAdapter, mOnlineImageProcessorListener);
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] - ");
        onRemoveMessage(10020);
        onPostMessage(10024, null, 0);

        // Once an adapter is bound, the loading controller stops listening for move events from
        // the scene control.
        if (mLoadingController != null) {
            mLoadingController.unregisterMoveEvent();
        }
    }

    /**
     * Cancels the auto-hide timer, empties the view's list and releases the delete and processor
     * managers before the base unbind.
     */
    public void onUnbindAdapter() {
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] +  ");
        onRemoveMessage(20028);

        if(mMainView!= null){
            ((FullFilmView) mMainView).setMediaListIHT(null);
        }

        if(mDeleteMgr != null) {
            mDeleteMgr.release();
        }
        mDeleteListener = null;

       if(mOnlineImageProcessorManager != null){
            mOnlineImageProcessorManager.release();
       }

       if(mZoeImageProcessorManager != null){
            mZoeImageProcessorManager.release();
       }


        super.onUnbindAdapter();
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] - ");
    }

    public void onLeaveScene() {
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] + ");
        ControlBarContainer container = getFooterContainer();
        if(null != container) {
            container.removeFooterVisibilityChangedListener(this.mFooterVisibilityChangedListener);
        }
        // Forced hide, then the bar's root view is removed from its parent.
        this.showDrmFileNameBar(false, true);
        if (this.mDrmFileNameBar != null) {
            View v = this.mDrmFileNameBar.getRootView();
            ViewParent parent = v.getParent();
            if (parent != null && parent instanceof ViewGroup){
                ((ViewGroup)parent).removeView(v);
            }
        }
        if (this.mContentTypeIndicator != null) {
            removeContentTypeIndicatorViewFromParent(this.mContentTypeIndicator);
            this.mContentTypeIndicator = null;
        }
        // Stops download callbacks before the controller is detached and dropped below.
        if (mFullFilmViewPreparator != null) {
            mFullFilmViewPreparator.setDownloadStateCallback(null);
        }
        if (this.mLoadingController != null) {
            this.mLoadingController.unregisterMoveEvent();
            this.mLoadingController.setVisibility(View.GONE);
            this.mLoadingController.detach();
            this.mLoadingController = null;
        }
        // Background tasks are cancelled before the base class leaves the scene.
        checkAndStopTask();
        checkAndStopLaunchZoeV1VideoTask();
        super.onLeaveScene();
        if (mSceneControl != null){
            // Resets Android Beam to the default message so nothing from this scene is offered
            // afterwards.
            if(CustFeatureItem.enableNFCSupport()){
            disableNfcBeamPushUris(mSceneControl.activityReference());
        }
        }
        if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] - ");
    }

    /**
     * Before handing the change to the base class, decides which item the view should show after
     * the reload, in priority order: a new burst cover id, an effected uri, then the remembered
     * mCompareGalleryMedia. closeDialog records whether the shown item changed, so menus and
     * dialogs for the old item are closed once the view has the new list.
     */
    @Override
    public void notifyDataSetChanged() {
    	final MediaListAdapter adapter = mAdapter;
    	if (adapter == null) {
    		super.notifyDataSetChanged();
    	} else {
            boolean closeDialog = false;
            if (mNewBurstCoverId!=-1) {
                int tmpColdPos = mMainView.getSelectedItemPosition();
    			// The search starts at the current position and wraps around.
    			int result = seekImageIdInAdapter(mNewBurstCoverId,tmpColdPos,adapter);

        // seekImageIdInAdapter returns -1 only for an empty list; otherwise it gives a found index
        // or the start position, so for any non-empty list the view jumps and dialogs close.
        if (result != -1) {
            mMainView.setIsAfterEdit(true, result);
                    closeDialog = true;
        }

                if(Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] jump to 1: " + result);
                mNewBurstCoverId = -1;
            } else if (mEffectedUri != null) {
                Uri effectedUri = mEffectedUri;
                mEffectedUri = null;
                String colType = adapter.getCollection().getType();
                // Highlight collections skip the jump, the dialog close and the menu refresh, but
                // the effected uri is still consumed above.
                if (!"collection_highlight".equals(colType)) {
                    final int current = mMainView.getSelectedItemPosition();
                    int position = adapter.getLocalMediaIndexByUri(effectedUri);
                    if (position >= 0) {
                        mMainView.setIsAfterEdit(true, position);
                    }
                    // Also true when the uri was not found (position -1) while something was
                    // selected.
                    closeDialog = (current != position);

                    if(Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] jump to 2: " + position);
                    if (null != mSceneControl) {
                        mSceneControl.invalidateOptionsMenu();
                    }
                }
            } else {
                mMainView.getSelectedItemPosition();
                int nCnt = adapter.getCount();
                int idx = nCnt-1; //pointed to the end
                synchronized (mCompareGalleryMedia) {
                    // getMediaIndex returns -1 when the remembered item is gone; then no backup
                    // index is set and dialogs close.
                    idx = adapter.getMediaIndex(mCompareGalleryMedia);
                    mCompareGalleryMedia.getDegreesRotated();
                }
                
                // Only the upper clamp can apply since idx is at least 0 here; for example idx 12
                // with 10 items becomes 9.
                if (idx > -1) {
                    if (idx > (nCnt-1)) {
                        idx = nCnt-1;
                    } else if (idx < 0) {
                        idx = 0;
                    }
                    mMainView.setBackupIndex(idx);
                } else {
                    closeDialog = true;
                }
                if(Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] jump to 3: " + idx);
            }
            
            // The base update must run before the flag below clears the intermediate data and
            // before the worker thread waits on the view.
            super.notifyDataSetChanged();
            if(mDoReloadWhenLoadComplete) {
                mDoReloadWhenLoadComplete = false;
                mAdapter.setIntermediateDataBundle(null);
            }
            // resume download after setMediaListIHT
            final boolean innercloseDialog = closeDialog;
            final FullFilmView view = mMainView;
            // The worker blocks until the view has applied the new list, then resumes the
            // preparator, retries failed videos and frees the adapter's list cache; any UI change
            // goes back through runOnUiThread. Exceptions are logged and dropped.
            new Thread(new Runnable() {
                public void run() {
                 try {
                    if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] Start to wait: view: "+view);
                    if (view != null) {
                        view.checkSetMediaListComplete_block();
                        view.resumePreparator(true);
                        view.pushRetryCurrentFailVideoEventIHT();
                    }
                    if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] Start to release: "+adapter);
                    if (adapter != null) {
                        adapter.releaseListDataCache();
            }

                    if (mSceneControl!=null && mSceneControl.activityReference() != null) {
                        Activity activity = mSceneControl.activityReference();
                        activity.runOnUiThread(new Runnable(){
                            public void run() {
                                // Menus are refreshed only when no delete is running; if the shown
                                // item changed, the bars are refreshed and the options menu and
                                // the menu manager's detail and other dialogs are closed.
                                if (mSceneControl!=null && mDeleteListener!=null && !mDeleteListener.isDeleting()){
                                    mSceneControl.invalidateOptionsMenu();
                                    Activity activity = mSceneControl.activityReference();
                                    if (innercloseDialog && activity != null && !activity.isFinishing()) {
                                        invalidateControlBars();
                                        activity.closeOptionsMenu();
                                        if (mMenuMgr != null){
                                            mMenuMgr.dismissDetailDialog();
                                            mMenuMgr.dismissShowingDialog();
                                        }

                                    }
                                }
                            }
                        });
                    }
                 } catch (Exception e) {

                     Log.w("SceneLocalPhotoFullscreen","[notifyDataSetChanged]:"+e);
                 }
                }

            }).start();
        }
    }

    /**
     * Expires the view's thumbnail texture for the index before the base class handles the change.
     */
    public void notifyDataChangedAt(int nIndex){
    	if(mMainView != null){
    		mMainView.onThumbnailTextureExpired(nIndex);
    	}
    	super.notifyDataChangedAt(nIndex);
    }

    /**
     * Unlocks the adapter first. A zoomed item is unzoomed and the press is consumed there;
     * otherwise onPostBackPressed leaves. Returns false only when there is no main view.
     */
    @Override
    public boolean onBackPressed() {
        unlockAdapterIHT();

        boolean res = true;
        if (mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onBackPressed] mMainView is null");
            res = false;
        } else {
            RenderThread renderThread = ((FullFilmView) mMainView).getRenderThread();
            if (renderThread != null) {
                // Same call as in onBack, made before either path.
                renderThread.cancelForceDisableRenderingBeforeTimeMillis();
            }
            if (mMainView.isFullScreenAndZoomed()) {
                ((FullFilmView) mMainView).unzoomCenter();
            } else {
                onPostBackPressed(true);
            }
        }
        return res;
    }

    /**
     * Three exits: the only scene with one back stack entry just finishes; a camera launch with
     * one scene finishes and, when the activity was restored, returns restore_finish_activity with
     * RESULT_OK; any other case copies the last viewed item into the result and finishes.
     */
    protected void onPostBackPressed(boolean backKey) {
        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] mSceneControl is null");
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.w("SceneLocalPhotoFullscreen",
                "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] activity is null");
            } else {
                Intent intent = mSceneControl.activityIntent();
                String action = null;
                if (intent != null) {
                    action = intent.getAction();
                }
                boolean bIsFullScreen = mMainView.isFullScreen();
                if (!bIsFullScreen) {
                    // When not full screen the transition animation is turned off before leaving.
                    onDisableTransitionAnimation(true);
                }
                onLastViewItemUpdate();

                int nBackStackCount = mSceneControl.mfragmentReference().getFragmentManager().getBackStackEntryCount();
                int nSceneCount = mSceneControl.getSceneCount();
                boolean bIsFromCamera = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action);
                if (1 == nSceneCount && 1 == nBackStackCount) {
                    if (Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 1");
                    activity.finish();
                } else {
                    Intent outData = new Intent();
                    if (bIsFromCamera && 1 == nSceneCount) {
                        if (Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 2");
                        if (intent != null && intent.getBooleanExtra("restore_is_activity_restore", false)) {
                            Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: activity is restore");
                            outData.setAction(action);
                            outData.putExtra("restore_finish_activity" , true);
                            activity.setResult(Activity.RESULT_OK, outData);
                        }
                        activity.finish();
                    } else {
                        if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: " + nSceneCount + " : " + nBackStackCount);
                        if (null != intent) {
                            onLastViewItemSyncIntent(intent , outData);
                        }
                        
                        activity.setResult(Activity.RESULT_OK, outData);
                        activity.finish();
                    }
                }
            }
        }
    }
    /**
     * Prefix match on the collection type; a null or unmatched type keeps the default thumbnail
     * scene.
     */
    protected String getThumbnailSceneId(String collectionType) {
        String sceneId = getThumbnailSceneId();
        if (null != collectionType) {
            if (collectionType.startsWith("collection_timeline")) {
                sceneId = "TimelineThumbnail2D";
            } else if (collectionType.startsWith("com.htc.HTCAlbum.RECENT")
                    || collectionType.startsWith("COLLECTION_TIMELINE_MEDIAS")) {
                sceneId = "GridScene";
            }
        }
        return sceneId;
    }
    protected String getThumbnailSceneId() {
        return "SceneLocalPhotoThumbnail2D";
    }
    /**
     * Used for the action bar back button; unlike onBackPressed it never unzooms first.
     */
    public void onBack() {
        if (mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onBack] mMainView is null");
        }else{
            RenderThread renderThread = ((FullFilmView) mMainView).getRenderThread();
            if(renderThread != null){
                renderThread.cancelForceDisableRenderingBeforeTimeMillis();
            }
        }
        onPostBack();
    }
    /**
     * For outside launches (camera, bypass or VIEW_FOLDER) goes to a thumbnail scene for the
     * current collection instead of finishing; the bypass action is rewritten to
     * VIEW_PHOTO_FROM_CAMERA on the activity's intent first. Other launches finish with the last
     * viewed item in the result.
     */
    protected void onPostBack() {
        this.onLastViewItemUpdate();
        if (mSceneControl != null) {
            String action = null;
            Intent intent = mSceneControl.activityIntent();
            if (intent != null) {
                action = intent.getAction();
            }
            if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) 
                    || "com.htc.album.action.VIEW_FOLDER".equals(action) 
                    || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) ) {
                if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
                    intent.setAction("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA");
                }
                Bundle bundle = null;
                String sceneId = getThumbnailSceneId();
                if (mAdapter != null) {
                    GalleryCollection gcoll = mAdapter.getCollection();
                    Collection coll = gcoll != null ? gcoll.getData() : null;
                    if (coll != null) {
                        Log.d2("SceneLocalPhotoFullscreen", "Put collection for ui plugin");
                        bundle = new Bundle();
                        bundle.putParcelable("collection_data", coll);
                        // One-based position; the intro animation is requested only in landscape
                        // for the first five items. Example: selected index 4 gives 5, so true in
                        // landscape; index 5 gives 6, so false.
                        int selectedItemPosition = (mMainView.getSelectedItemPosition()+1);
                        if ((this.getOldOrientation() == Configuration.ORIENTATION_LANDSCAPE) && (selectedItemPosition <= 5)) {
                            bundle.putBoolean("start_intro_animation", true);
                        } else {
                            bundle.putBoolean("start_intro_animation", false);
                        }
                        // The collection type picks the timeline, grid or default thumbnail scene.
                        sceneId = getThumbnailSceneId(coll.getCollectionType());
                    }
                }
                gotoFragment(bundle, sceneId, true);
            } else {
                Intent resultIntent = new Intent();
                if (intent != null) {
                    onLastViewItemSyncIntent(intent, resultIntent);
                }
                mSceneControl.activityReference().setResult(Activity.RESULT_OK, resultIntent);
                mSceneControl.activityReference().finish();
            }
        }
    }
    /**
     * Removing the opposite message first means only the latest request of a quick show and hide
     * pair is handled.
     */
    private void showContentTypeIndicator(boolean bIsShow) {
        // Cancel the opposite pending message and post the requested one
        int removeMssageId = 20042;
        int sendMssageId = 20043;
        if (bIsShow) { 
            removeMssageId = 20043;
            sendMssageId = 20042;
        }
        this.onRemoveMessage(removeMssageId);
        this.onPostMessage(sendMssageId, null, 0);
    }
    /**
     * Places the view above the footer when the footer sits at the bottom, otherwise aligns it to
     * the parent bottom. The footer counts as not at the bottom for display mode 1 in portrait and
     * modes 0 or 1 in landscape. A rule value of 0 clears that rule.
     */
    private void updateLayoutParams(RelativeLayout.LayoutParams layoutParams, int orientation) {
        if (layoutParams != null) {
            View footerContainer = getFooterContainer();
            if (footerContainer == null) {
                Log.w("SceneLocalPhotoFullscreen","[HtcAlbum][SceneLocalPhotoFullScreen][updateLayoutParams]footer is null");
                return;
            }
            GalleryFooterBar<?> footerBar = getFooterBar();
            if (footerBar != null) {
                int footerDisplayMode = footerBar.getDisplayMode();
                boolean isFooterBarInTheBotttom = true;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (footerDisplayMode == 1) {
                        isFooterBarInTheBotttom = false;
                    }
                } else {
                    if ( (footerDisplayMode == 0) || (footerDisplayMode == 1) ) {
                        isFooterBarInTheBotttom = false;
                    }
                }
                if (isFooterBarInTheBotttom) {
                    layoutParams.addRule(RelativeLayout.ABOVE, footerContainer.getId());
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
                } else {
                    layoutParams.addRule(RelativeLayout.ABOVE, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                }
            }
        }
    }
    /**
     * Falls back to portrait when the scene control, activity, resources or configuration is
     * missing.
     */
    private int getConfigurationOrientation() {
        int orientation = Configuration.ORIENTATION_PORTRAIT;
        if (mSceneControl == null) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] mSceneControl is null ");
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] activity is null " );
            } else {
                Resources res = activity.getResources();
                if (res == null) {
                    Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] resources is null " );
                } else {
                    Configuration config = res.getConfiguration();
                    if (config == null) {
                        Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getConfigurationOrientation] configuration is null ");
                    } else {
                        orientation = config.orientation;
                    }
                }
            }
        }
        return orientation;
    }
    private void removeContentTypeIndicatorViewFromParent(ViewGroup view) {
        if (view != null) {
            final ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        }
    }
    /**
     * Opens the panorama viewer for the selected item only when it is a panorama plus image; frame
     * capture is disabled when viewing a single-item collection.
     */
    private void launchPanoramaViewer() {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] + ") ;
        if ((mSceneControl != null) && (mMainView != null) && (mAdapter != null)) {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] activity is null! ");
            } else {
                Intent intent = activity.getIntent();
                if (intent == null) {
                    Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] intent is null! ");
                } else {
                    int pos = mMainView.getSelectedItemPosition();
                    GalleryMedia image = mAdapter.getItem(pos);
                    if (image == null || !image.isPanoramaPlus()) {
                        Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] image is null or image is not isPanoramaPlus ");
                    } else {
                        boolean enableFrameCapture = true;
                        if (mAdapter.getCollection() instanceof SingleCollection) {
                            enableFrameCapture = false;
                        }
                        Bundle bundle = new Bundle();
                        if (mIsBypassPinCode) {
                            bundle = appendRelaunchGalleryData(bundle);
                        } 
                        MenuManager.launchPanoramaViewer(activity, image, enableFrameCapture, bundle);
                        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] -") ;
                    }
                }
            }
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launchPanoramaViewer] illegal parameter ! ");
        }
    }
    /**
     * Opens the 3D macro viewer for the selected item only when is3DMacro is true.
     */
    private void launch3DMacroViewer() {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] + ") ;
        if ((mSceneControl != null) && (mMainView != null) && (mAdapter != null)) {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] activity is null! ");
            } else {
                int pos = mMainView.getSelectedItemPosition();
                GalleryMedia image = mAdapter.getItem(pos);
                if (image == null || !image.is3DMacro()) {
                    Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] image is null or image is not is3DMacro ");
                } else {
                    MenuManager.launch3DMacroViewer(activity, image);
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] -") ;
                }
            }
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][launch3DMacroViewer] illegal parameter ! ");
        }
    }
    /**
     * Runs after the camera feature query; dual lens and RAW items are the ones whose indicator
     * depends on camera features. It shows only when not zoomed or while the bars are showing, and
     * it uses up mStartupIndex through getStartupImageForIndicator.
     */
    private void invalidateIndicatorForCameraFeature() {
        GalleryMedia image = getStartupImageForIndicator();
        if (image == null) {
            return;
        }
        if ( (image.isDualLens() || (image.isRawShot())) // dual lens, RAW_JPG
                && ((mMainView != null && !mMainView.isFullScreenAndZoomed()) || isControlBarShowing())) {
            showContentTypeIndicator_inUIThread(true, image);
        }
    }
    private void showContentTypeIndicator_inUIThread(boolean bIsShow) {
        GalleryMedia image = getStartupImageForIndicator();
        showContentTypeIndicator_inUIThread(bIsShow, image);
    }
    /**
     * Chooses the indicator's icon and action from the item's flags in priority order: burst or
     * selfie, Zoe, dual lens, RAW, slow motion, surround sound. Only the first four can be
     * clickable, RAW only when RAW processing is enabled and the camera supports RAW capture.
     * Showing also shows the control view.
     */
    private void showContentTypeIndicator_inUIThread(boolean bIsShow, GalleryMedia image) {
        // A hide request with no indicator yet does nothing; a show request may inflate it below.
        if (!bIsShow && mContentTypeIndicator == null) {
            return;
        }
        boolean isBurstPhoto = false;
        boolean isSlowMotion = false;
        boolean isZoePhoto = false;
        boolean isSelfie = false;
        boolean isRawJpgWithDng = false;
        boolean isDuoLens = false;
        boolean isSurroundSound = false;
        if (image == null) {
            bIsShow = false;
        } else {
            isBurstPhoto = image.isBurstPhoto();
            isSlowMotion = image.isSlowMotion();
            isZoePhoto = image.isZoe();
            isSelfie = image.isSelfie();
            isRawJpgWithDng = image.isRawShot();
            isDuoLens = image.isDualLens();
            isSurroundSound = image.isSurroundSound();
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][showContentTypeIndicator_inUIThread][isSurroundSound]:" + 
                    isSurroundSound);
        }
        if (!needToshowContentTypeIndicator(image)) {
            bIsShow = false;
        }
        // Forces the indicator visible for that subclass after the checks above, even with no
        // image.
        if ((this instanceof SceneLocalPhotoFullscreenRecent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][needToshowIndicator]  is SceneLocalPhotoFullscreenRecent");
            bIsShow = true;
        }
        HtcImageButton contentTypeButton = null;
        ISceneDisplayControl sceneControl = mSceneControl;
        ViewGroup viewerIndicator = mContentTypeIndicator;
        // First show: inflate and keep the layout and its button.
        if (bIsShow && viewerIndicator == null) {
            viewerIndicator = initIndicatorLayout(sceneControl);
            mContentTypeIndicator = viewerIndicator;
            if (mContentTypeIndicator != null) {
                mContentTypeButton1 = (HtcImageButton) viewerIndicator.findViewById(R.id.fullscreen_button);
            }
        }
        contentTypeButton = mContentTypeButton1;
        int btnResId = 0;
        boolean isBtnClickable = true;
        boolean needBackgroundResource = true;
        boolean needColorOn = false;
        View.OnClickListener viewOnClickListener = null;
        // Each clickable listener hides the indicator after switching away or launching the
        // editor.
        if (isBurstPhoto || isSelfie) {
            if (mBurstOnClickListener == null) {
                mBurstOnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switchToContinuousShot();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }
            viewOnClickListener = mBurstOnClickListener;
            btnResId = R.drawable.icon_btn_expand_dark_l; // Burst to continuous shot
        } else if (isZoePhoto) {
            if (mZoePhotoOnClickListener == null) {
                mZoePhotoOnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        switchToZoe();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }
            viewOnClickListener = mZoePhotoOnClickListener;
            btnResId = R.drawable.icon_btn_expand_dark_l; // Zoe photo
        } else if (isDuoLens) {
            if (mDuoLensPhotoOnClickListener == null) {
                mDuoLensPhotoOnClickListener = new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        launchEditorFromIndicator();
                        if (mContentTypeIndicator != null) {
                            mContentTypeIndicator.setVisibility(View.GONE);
                        }
                    }
                };
            }
            viewOnClickListener = mDuoLensPhotoOnClickListener;
            btnResId = R.drawable.icon_btn_duo_cam_dark_l; // Two lens photo to editor
        } else if (isRawJpgWithDng) {
            // RAW items without RAW processing support keep the RAW icon but lose the background
            // and clicks.
            if (CustFeatureItem.isEnableRAWProcessing()
                    && mCameraFeatureManager != null
                    && mCameraFeatureManager.isCameraSupportRAWCapture()) {
                if (mRawPhotoOnClickListener == null) {
                    mRawPhotoOnClickListener = new View.OnClickListener() {

                        @Override
                        public void onClick(View view) {
                            launchEditorFromIndicator();
                            if (mContentTypeIndicator != null) {
                                mContentTypeIndicator.setVisibility(View.GONE);
                            }
                        }
                    };
                }
                viewOnClickListener = mRawPhotoOnClickListener;
            } else {
                needBackgroundResource = false;
                isBtnClickable = false;
            }
            btnResId = R.drawable.icon_indicator_raw_xl; 
        } else if(isSlowMotion) {
            //slow motion photo without click
            needBackgroundResource = false;
            isBtnClickable = false;
            btnResId = R.drawable.icon_indicator_slow_motion_xl;
        } else if(isSurroundSound){
            //surround sound photo without click
            needBackgroundResource = false;
            isBtnClickable = false;
            btnResId = R.drawable.icon_indicator_surround_sound_xl;
        } else {
            needBackgroundResource = false;
            isBtnClickable = false;
        }

        // Only configured when showing; a hide keeps the last icon and listener on the button.
        if (bIsShow) {
            initContentTypeButton(
                    contentTypeButton,
                    viewOnClickListener,
                    needBackgroundResource, // needBackgroundResource
                    needColorOn, // needColorOn
                    isBtnClickable, // isBtnClickable
                    btnResId // btnImageResId
                    );
        }
        if (viewerIndicator != null) {
            updateLayoutParams((RelativeLayout.LayoutParams) viewerIndicator.getLayoutParams(), getConfigurationOrientation());
        }
        if (viewerIndicator != null) {
            // Showing the indicator also shows the control view; hiding it hides the control view
            // only when the bars are hidden and no other overlay (loading view or DRM bar) is
            // visible.
            if (true == bIsShow) {
                viewerIndicator.setVisibility(View.VISIBLE);
                showControlView(bIsShow);
            } else {
                viewerIndicator.setVisibility(View.GONE);
                if ( !isControlBarShowing() && shouldHideControlViewWhileHidingControlBars() ) {
                    showControlView(bIsShow);
                }
            }
        }
    }

    /**
     * When to show the Gallery Content Type Indicator.
     * #1: Continuous photo cover
     * #2: Slow motion
     * #3: Zoe photo
     * #4: Raw jpg photo
     * #5: Surround sound
     * #6: Dual lens photo, when the camera supports dual lens mode
     * @param img --- Media item
     * @retval true --- show the indicator view
     * @retval false --- hide the indicator view
     */
    private boolean needToshowContentTypeIndicator(GalleryMedia img) {
        if (img == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][needToshowIndicator] img is null ");
            return false;
        }
        Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][needToshowContentTypeIndicator][img.isSurroundSound()]:" + 
                img.isSurroundSound());
        return (img.isContinuousPhotoCover() 
                || img.isSlowMotion() 
                || img.isZoe()
                || img.isRawShot()
                || img.isSurroundSound()
                || (img.isDualLens() && 
                        mCameraFeatureManager != null  
                        && mCameraFeatureManager.isCameraModeSwitchDuoLens()));
    }

    /**
     * Inflates without attaching (false), sizes the button to a square of the continuous shot
     * indicator width, then adds the layout to the control view; returns null when the scene
     * control, activity, control view or inflater is missing.
     */
    private ViewGroup initIndicatorLayout(ISceneDisplayControl sceneDisplayControl) {
        ViewGroup viewerIndicator = null;
        if ( sceneDisplayControl == null ) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] illegal parameters");
        } else {
            ISceneDisplayControl sceneControl = sceneDisplayControl;
            ViewGroup root = sceneControl.controlView();
            Activity activityRef = sceneControl.activityReference();
            if (activityRef == null || root == null) {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] activityRef or root is null ");
            } else {
                LayoutInflater inflater = activityRef.getLayoutInflater();
                if (inflater == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initIndicatorLayout] inflater is null ");
                } else {
                    viewerIndicator = (ViewGroup) inflater.inflate(R.layout.specific_gallery_fullscreen_content_type_indicator, root, false);
                    HtcImageButton indicatorButton1 = null;
                    ViewGroup.LayoutParams indicatorButtonParam = null;
                    int width = LayoutConstants.getContinuousShotIndicatorWidth(activityRef);
                    int height = width;
                    indicatorButton1 = (HtcImageButton) viewerIndicator.findViewById(R.id.fullscreen_button);
                    if (indicatorButton1 != null) {
                        indicatorButtonParam = indicatorButton1.getLayoutParams();
                        if (indicatorButtonParam != null) {
                            indicatorButtonParam.width = width;
                            indicatorButtonParam.height = height;
                        }
                    }
                    root.addView(viewerIndicator);
                }
            }
        }
        return viewerIndicator;
    }

    /**
     * Background resource 0 removes the background for non-clickable indicators. A null listener
     * leaves any earlier listener in place, but setClickable(false) keeps it from firing.
     */
    private static void initContentTypeButton( HtcImageButton contentTypeButton, View.OnClickListener viewOnClickListener,
            boolean needBackgroundResource, boolean needColorOn, boolean isBtnClickable, int btnImageResId ) {
        if ( contentTypeButton == null ) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreenView][initContentTypeButton] illegal parameters");
        } else {
            contentTypeButton.setClickable(isBtnClickable);
            contentTypeButton.setFocusable(isBtnClickable);
            contentTypeButton.setImageResource(btnImageResId);
            if (needBackgroundResource) {
                contentTypeButton.setBackgroundResource(CustSkinnable.getDrawable_GalleryBtnLeft());
            } else {
                contentTypeButton.setBackgroundResource(0);
            }
            if (viewOnClickListener != null) {
                contentTypeButton.setOnClickListener(viewOnClickListener);
            }
            contentTypeButton.setColorOn(needColorOn);
        }
    }

    /**
     * Returns null for single-item collections, so they never get an indicator. The first call
     * after binding uses the start index and resets it to -1; later calls use the selected
     * position.
     */
    protected GalleryMedia getStartupImageForIndicator() {
        GalleryMedia image = null;
        MediaListAdapter adapter = mAdapter;
        FullFilmView mainView = mMainView;
        if (adapter == null || mainView == null || adapter.getCollection() instanceof SingleCollection) {
            return image;
        }
        if (mStartupIndex != -1) {
            image = adapter.getItem(mStartupIndex);
            mStartupIndex = -1;
        } else {
            image = adapter.getItem(mainView.getSelectedItemPosition());
        }
        return image;
    }
    /**
     * Posts the change to the handler instead of applying it inline.
     */
    private void showDrmFileNameBar(final boolean bIsShow, final boolean bForce) {
        this.getHandler().post(new Runnable() {
            @Override
            public void run() {
                doShowDrmFileNameBar(bIsShow, bForce);
            }
        });
    }

    /**
     * Creates the bar on first use and adds it to the control view. It is shown for a DRM item
     * when asked; a hide request only takes effect if the item was decoded, has DRM type 1, or
     * bForce is set. Non-DRM items always hide it.
     */
    private void doShowDrmFileNameBar(boolean bIsShow, boolean bForce) {
        if (mDrmFileNameBar == null) {
            if (mSceneControl == null) return;
            Activity activityRef = mSceneControl.activityReference();
            if (activityRef == null) return;
            mDrmFileNameBar = new DrmFileNameBar(3
                    , activityRef
                    , R.layout.specific_gallery_onscreen_bar_drm);
            ImageView topBarDivider = (ImageView) mDrmFileNameBar.getView(R.id.onscreen_bar_drm_top_divider);
            if (topBarDivider != null) {
                topBarDivider.setBackgroundResource(R.drawable.common_b_div);
            }
            ViewGroup root = mSceneControl.controlView();
            if (root != null) {
                updateDrmFileNameBarLayoutParams(activityRef.getResources().getConfiguration());
                root.addView(mDrmFileNameBar.getRootView(), mDrmFileNameBar.getLayoutParams());
            }
        }
        if (mDrmFileNameBar != null && mAdapter != null) {
            GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());
            if ((image != null) && image.isDrm()) {
                if (bIsShow) {
                    mDrmFileNameBar.setVisibility(View.VISIBLE);
                } else {
                    boolean drmFlag = (((ImageManager.DrmMedia) image).getDrmType() == 1) ? true: false;
                    if (mDrmDecoded || drmFlag || bForce) {
                        mDrmFileNameBar.setVisibility(View.GONE);
                    }
                }
            } else {
                mDrmFileNameBar.setVisibility(View.GONE);
            }
        }
    }

	@Override
	public String onUpdateActionBarTitle() {
		String title = null;
		if (mAdapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarTitle]adapter is null");
		} else {
			GalleryCollection collection = mAdapter.getCollection();
			if (collection != null) {
				title = collection.getDisplayName();
			}
		}
		return title;
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle() {
		String title = null;
		if (mAdapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarSecondaryTitle]adapter is null");
		} else {
			GalleryCollection collection = mAdapter.getCollection();
			if (collection != null) {
				// One-based position over the collection's photo count, for example index 0 of 12
				// gives 1/12.
				title = (mMainView.getSelectedItemPosition() + 1) + "/" + collection.getPhotoCount();
			}
		}
		return title;
	}
	
	@Override
	public boolean onEnableActionBarBackButton() {
		// onBack
		return true;
	}
	
	/**
	 * Unlocks first, then handles like the action bar back button through onBack; returning true
	 * keeps onBackPressed from running as well.
	 */
	@Override
	public boolean onActionBackPressedOverride() {
		unlockAdapterIHT();
		onBack();
		return true; // Do not call onBackPressed
	}
	
	/**
	 * Same footer placement rule as updateLayoutParams, but when the footer is not at the bottom
	 * the bar goes to its left and aligns to the parent bottom. Exceptions from the layout params
	 * are logged and ignored.
	 */
	private void updateDrmFileNameBarLayoutParams(Configuration config) {
		if (mDrmFileNameBar != null && config != null) {
			boolean locate_above_footerbar = true;
			ControlBarContainer footerContainer = getFooterContainer();
			if (footerContainer != null) {
				GalleryFooterBar<?> footerBar = getFooterBar();
				if (footerBar != null) {
					int displayMode = footerBar.getDisplayMode();
					int orientation = config.orientation;
					try {
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							if (displayMode == 1) {
								// locate DrmFileNameBar to above OptionBar
								locate_above_footerbar = false;
							}
						} else {
							if (displayMode == 0 || displayMode == 1) {
								// locate DrmFileNameBar to left hand side of OptionBar
								locate_above_footerbar = false;
							}
						}
						
						RelativeLayout.LayoutParams lp = mDrmFileNameBar.getLayoutParams();
						if (locate_above_footerbar) {
							lp.addRule(RelativeLayout.ABOVE, footerContainer.getId());
							lp.addRule(RelativeLayout.LEFT_OF, 0);
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						} else {
							lp.addRule(RelativeLayout.ABOVE, 0);
							lp.addRule(RelativeLayout.LEFT_OF, footerContainer.getId());
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
					} catch (Exception e) {
						Log.w("SceneLocalPhotoFullscreen", "[updateDrmFileNameBarLayoutParams] exception: " + e);
					}
				}
			}
		}
	}
		
	/**
	 * Rebuilds the menu from scratch each time; single-item collections get no items at all. Also
	 * refreshes the DRM bar's file name for the current item. Returns false after building.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		menu.clear();
				
		if(mAdapter == null || !(mAdapter.getCollection() instanceof SingleCollection)) {
			if(CustFeatureItem.enableChinaSenseCustomization()){
				onPreparePhoneOptionsMenuForChinaSense(menu);
			} else {
				onPreparePhoneOptionsMenu(menu);
			}
		}
		
		if(mDrmFileNameBar != null && mAdapter != null && mMainView != null) {
			GalleryMedia item = (GalleryMedia)mAdapter.getItem(mMainView.getSelectedItemPosition());
			if (item != null && item.isDrm()) {
				String strfileName = item.getDisplayName();
				mDrmFileNameBar.setText( R.id.onscreen_bar_drm_txt_1x1,strfileName);
			}
		}
		return false;
	}
	
	/**
	 * Share and Camera are action items and the rest go to the overflow, filtered by
	 * makeMoreMenuExclusion. Corrupted items stop after Camera. The item is stored in
	 * mCompareGalleryMedia so onOptionsItemSelected acts on it even if the adapter reloads in
	 * between.
	 */
	protected void onPreparePhoneOptionsMenu(Menu menu) {
		if (mSceneControl == null || mSceneControl.activityReference() == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get context");
			return;
		}
		
		Activity activity = mSceneControl.activityReference();
		Context context = activity.getApplicationContext();
		MediaListAdapter adapter = mAdapter;
		if (adapter == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get adapter");
			return;
		}
		
		int index = mMainView.getSelectedItemPosition();
		GalleryMedia image = adapter.getItem(index);
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get image at index "
					+ index);
			return;
		}
		
		MenuItem item;
		// Share
		boolean shareable = true;
		// WMV DRM items and items the activity cannot share get no Share item.
		if ("video/x-wmv-drm".equals(image.getMimeType()) || !image.isSharable(activity)) {
			shareable = false;
		}
		if (shareable) {
			item = menu.add(0, 1, 0, R.string.footer_bar_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());
			}
		}
		
		// Camera
		item = menu.add(0, 3, 0, R.string.header_bar_camera);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
		}
		
		if (image.isCorrupted()) {
			return;
		}
		
		GalleryCollection collection = adapter.getCollection();
		if (collection == null) {
			return;
		}
		
		synchronized (mCompareGalleryMedia) {
			mCompareGalleryMedia.update(image);
		}
		// add the menuItem; each bit of the mask hides one entry
        int mask = makeMoreMenuExclusion(image, collection, context);

		// Media output appears here only when printing is excluded (bit 0x40000) and the item is
		// not online (bit 0x1 clear); when printing is allowed it is added further down together
		// with print.
		if ((mask & 0x1) == 0x0 && (mask & 0x40000) != 0x0) {
			DLNAHelper.addMediaOutputButton(context, menu);
		}
				
	    if(MenuManager.canSetFavorite(activity, image, collection)) {
	        item = menu.add(0, 28, 0, R.string.gallery_menu_my_favorite);
	    }
				
		// Set as is offered only for still images that are not Zoe and not excluded by bit 0x4.
		if(!image.isVideo() && ((mask & 0x4) == 0x0) && !image.isZoe()) {
			menu.add(0, 7, 0, R.string.footer_bar_setas); // SetAs
		}
		
		if((mask & 0x1000000) == 0x0) {
			menu.add(0, 71, 0, R.string.gallery_menu_add_to_album);
		}
		if((mask & 0x20000000) == 0x0) {
			menu.add(0, 101, 0, R.string.gallery_menu_add_tags);
		}

		if (image.supportVisualSearch(context)) {
			menu.add(0, 91, 0, R.string.gallery_menu_visual_search);
		}

		if(CustFeatureItem.enableEditDate() && ((mask & 0x10000000) == 0x0 )) {
			menu.add(0, 98, 0, R.string.gallery_edit_date);
		}
		
		// Videos get move, copy, map (only with a location) and details; images also get print,
		// rotate and protection info.
		if (image.isVideo()) {
			if ((mask & 0x100000) == 0x0) {
				menu.add(0, 62, 0, R.string.gallery_comm_va_move_to);
			}
			if ((mask & 0x200000) == 0x0) {
				menu.add(0, 63, 0, R.string.menu_copy_to);
			}
			if (((mask & 0x400) == 0x0) && image.hasLatLong()) {
				menu.add(0, 27, 0, R.string.footer_bar_show_on_map);
			}
			if ((mask & 0x40) == 0x0) {
				menu.add(0, 11, 0, R.string.footer_bar_details);
			}
		} else {
			if ((mask & 0x100000) == 0x0) {
				menu.add(0, 62, 0, R.string.gallery_comm_va_move_to);
			}
			if ((mask & 0x200000) == 0x0) {
				menu.add(0, 63, 0, R.string.menu_copy_to);
			}
			if ((mask & 0x40000) == 0x0) {
				if ((mask & 0x1) == 0x0) {
					DLNAHelper.addMediaOutputButton(context, menu);
				}
				menu.add(0, 18, 0, R.string.gallery_menu_google_cloud_print);
			}
			if ((mask & 0x400) == 0x0) {
				menu.add(0, 27, 0, R.string.footer_bar_show_on_map);
			}
			if ((mask & 0x20) == 0x0) {
				menu.add(0, 103, 0, R.string.meun_rotate);
			}
			if ((mask & 0x80) == 0x0) {
				menu.add(0, 12, 0, R.string.footer_bar_protection_info);
			}
			if ((mask & 0x40) == 0x0) {
				menu.add(0, 11, 0, R.string.footer_bar_details);
			}
		}
	}
	
	/**
	 * Variant for the enableChinaSenseCustomization flag: only the Camera action item is added,
	 * and the item is still stored for later lookups.
	 */
	private void onPreparePhoneOptionsMenuForChinaSense(Menu menu) {
		if (mSceneControl == null || mSceneControl.activityReference() == null) {
			Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get context");
			return;
		}
		
		Activity activity = mSceneControl.activityReference();
		Context context = activity.getApplicationContext();
		MediaListAdapter adapter = mAdapter;
		if (adapter == null) {
			Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get adapter");
			return;
		}
		
		int index = mMainView.getSelectedItemPosition();
		GalleryMedia image = adapter.getItem(index);
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get image at index " + index);
			return;
		}
		
		synchronized (mCompareGalleryMedia) {
			mCompareGalleryMedia.update(image);
		}
		
		// Camera
		MenuItem item = menu.add(0, 3, 0, R.string.header_bar_camera);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
		}
		
		if (image.isCorrupted()) {
			return;
		}
	}

	/**
	 * Acts on the item from mCompareGalleryMedia when it can still be found, falling back to the
	 * selected position. Returns false when the activity is finishing or its life cycle state is
	 * 7. Move and copy return their own result; every other id returns true.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (mSceneControl == null) {
			if(Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get SceneControl");
			return false;
		}
		
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			if(Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get activity");
			return false;
		}
		
		if(activity.isFinishing() || mSceneControl.activityLifeCycle() == 7){
			if(Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] the activity is Finishing or destroyed");
			return false;
		}
		
		MediaListAdapter adapter = mAdapter;
		if (mMainView == null || adapter == null) {
			return false;
		}
		
		int index = mMainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia) adapter.getItem(index);
		
		synchronized (mCompareGalleryMedia) {
			int realIndex = adapter.getMediaIndex(mCompareGalleryMedia);
			if (realIndex > -1) {
				index = realIndex;
				image = (GalleryMedia) adapter.getItem(index);
			}
		}
		
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected]can't get image at index " + index);
			return false;
		}
		
		// Group 12345 items are handled elsewhere; returning true just consumes the click.
		if(item.getGroupId() == 12345){
			Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected] should use share via activity");
			return true;
		}
		
		int id = item.getItemId();
		switch (id) {
			case 1: { // Share
				onShare(activity, image);
				break;
			}
			case 7: { // SetAs
				onSetAs(index, image);
				break;
			}
			case 18: { // Print
				onPrint(index, image);
				break;
			}
			case 27: { // Show on map
				onShowOnMap( index,  image);
				break;
			}
			case 28: { // Favorite
				onHighlight(index, image); 
				break;
			}
			case 11: { // Details
				onDetails(index, image);
				break;
			}
			case 3: { // Camera
				onCamera();
				break;
			}
			case 78: { // Media output
			    onMediaOutput();
			    break;
			}
			case 12: { // Protection info
				onProtectionInfo(index, image);
				break;
			}
			case 71: { // Add to album
				// The collection is cast to AlbumCollection for the virtual album operation.
				startVirtualOperation(10001, (AlbumCollection) adapter.getCollection(), image);
				break;
			}
			case 101: { // Add tags
				onAddTag(image, activity);
				break;
			}
			case 63:{ // Copy to
				return onCopy(index, image);
			}
			case 62:{ // Move to
				return onMove(index, image);
			}
			case 91: { // Visual search
				AlbumLauncher.gotoVisualSearch(activity, image.getUri());
				break;
			}
			case 98: { // Edit date
				EditDateActivity.launch(activity, adapter.getCollection(), image, false, 5225);
				break;
			}
		}
		return true;
	}
	
	@Override
	public String adapterIdentity() {
		return "MediaListAdapter";
	}
	
	@Override
	protected boolean defaultControlBarOn() {
		return false;
	}
    
    /**
     * Always true for this scene.
     */
    @Override
    public boolean enableFullScreen() {
        return true;
    }
    
    /**
     * When entering full screen the bars are hidden, except once after returning from the effect
     * editor.
     */
    @Override
    public final void onEnterFullscreenMode() {
        if (actionBar() != null && mControlBarMgr != null) {
            if (mSkipHideControlBarFlow) {
                mSkipHideControlBarFlow = false;
            } else {
                mControlBarMgr.hideControlBars();
            }
        }
    }

    /**
     * The transition animation is refused unless the thumbnail scene exists below; either way the
     * auto-hide timer is cancelled.
     */
    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        boolean bResult = super.onPrepareAnimation(nAnimState);
        mIsFromGridView = mSceneControl.isSceneExist(getThumbnailSceneId());
        if (!mIsFromGridView) {
            bResult = false;
        }
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPrepareAnimation]2: " + sceneIdentity() + " : " + bResult);
        }                
        onRemoveMessage(20028);
        return bResult;
    }

    /**
     * Tells the scene control the animation is ready once the current item has a texture, polling
     * every 16 ms on a worker thread. The loop sleeps at most 17 times (i from 0 to 256), about
     * 272 ms, then notifies anyway. State 2 also posts the indicator hide message 20043 and
     * message 20048.
     */
    @Override
    public Bundle onCreateAnimation(int nAnimState) {    	
    	Bundle animationBundle = super.onCreateAnimation(nAnimState);
		mAnimationState = nAnimState;
		final FullFilmView view = mMainView;
		final ISceneDisplayControl sceneControl = mSceneControl;
		if (view != null && sceneControl != null) {
			final int idx = view.getSelectedItemPosition();
			if (view.queryItemImageTexture(idx) == null) {
				// wait up to about 256 ms for the texture before notifying
				new Thread(new Runnable() {
					@Override
					public void run() {
						int i = 0;
						while (view.queryItemImageTexture(idx) == null && i < 257) {
							try {
								Thread.sleep(16);
							} catch (Exception e) {
							}
							i += 16;
						}
						sceneControl.onNotifyAnimationReady();
						FullFilmView mainView = (FullFilmView) mMainView;
						if (mainView != null) {
							mainView.resumePreparator(false);
						}

						if (Constants.DEBUG) {
							Log.i("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: " + i);
						}
					}
				}).start();
			} else {
				sceneControl.onNotifyAnimationReady();
				mMainView.resumePreparator(false);
				if (Constants.DEBUG) {
					Log.i("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: " + 0);
				}
			}
			
			switch (nAnimState) {
			case 2:
				onRemoveMessage(20042);
				onPostMessage(20043,null, 0);
				
				onRemoveMessage(20047);
				onPostMessage(20048,	null, 0);
		        break;
			default:
				break;
			}
		} else {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][onCreateAnimation] view or sceneControl is null ");
		}
        return animationBundle;
    }

    /**
     * After states 0 and 1 the preparator resumes and the auto-hide timer is cancelled.
     */
    @Override
    public void onAnimationEnd(int nAnimState) {
        super.onAnimationEnd(nAnimState);
        switch (nAnimState) {
		case 0:
		case 1:
			mMainView.resumePreparator(true);
			onRemoveMessage(20028);
			break;
		default:
			break;
		}
    }
    
    /**
     * Starts only when no move service is running, and returns true when the folder picker was
     * requested. The picked folder comes back as request 5208, which runs doCopyMoveOperation.
     */
    private boolean onMove(int position, GalleryMedia image) {
		boolean ret = false;
		if (mSceneControl == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] mSceneControl=null");
			return ret;
		}
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] activity=null");
			return ret;
		}

		if (!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)) {
			initFileOperationManager();			
			if (mFileOPMgr != null) {
				mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
				openFileOperationFolderSelector(activity, position, image);
				ret= true;
			}
		}
		return ret;
	}
    
    /**
     * Same flow as onMove with the copy type.
     */
    private boolean onCopy(int position, GalleryMedia image) {
		boolean ret = false;		
		if (mSceneControl == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] mSceneControl=null");
			return ret;
		}
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] activity=null");
			return ret;
		}

		if (!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)) {
			initFileOperationManager();	
			if (mFileOPMgr != null) {
				mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
				openFileOperationFolderSelector(activity, position, image);
				ret = true;
			} 
		} 
		return ret;
	}
    
    /**
     * Opens the tag operation with the item's current tags shown and queried, allowing several
     * tags.
     */
    private void onAddTag(GalleryMedia image, Activity activity) {
    	Bundle data = new Bundle();
    	data.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
    	data.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, true);
    	data.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, true);
    	data.putParcelable(AddTagsActivity.KEY_ORIGINAL_TAG_SOURCE_MEDIA, image.getData());
		data.putParcelable("key_selected_media", image);
		VirtualAlbumOperationManager.startVirtualOperation(activity, 10005, (AlbumCollection)mAdapter.getCollection(), image, data);
    }
        
    /**
     * Rotation is handed to the view's fake clockwise rotation; onSendToBackground resets it.
     */
    private void onRotateClockwiseIHT() 
    {    	    	
    	FullFilmView mainView = mMainView;
    	if (mainView == null) {
    		Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onRotateClockwiseIHT] null mainview");
    		return;
    	}
    	
    	mainView.onFakeRotateClockwiseIHT();    
    }        
	
	/**
	 * Footer and bubble buttons share the options menu ids, plus delete (2), edit (10), trim (14),
	 * download (95), rotate (103) and more (17). Ids 300 to 400 belong to creator plugins. The
	 * item comes from mCompareGalleryMedia when it can still be found.
	 */
	@Override
	public void onControlButtonClick ( ControlButton<?> button)
	{
		if ( mSceneControl == null )
		{
			if( Constants.DEBUG )
				Log.w( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] can't get SceneControl" ) ;
			return ;
		}

		Activity activity = (Activity)mSceneControl.activityReference() ;
		if( activity == null )
		{
			if( Constants.DEBUG )
				Log.w( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] can't get activity" ) ;
			return ;
		}
		
		if ( activity.isFinishing() || mSceneControl.activityLifeCycle() == 7 ) {
			if(Constants.DEBUG)
				Log.w("SceneLocalPhotoFullscreen", "[onControlButtonClick] the activity is Finishing or destroyed");
			return;
		}
		MediaListAdapter adapter = mAdapter;
		FullFilmView mainView = mMainView;
		if ((mainView == null) || (adapter == null)) {
			return;
		}
		int position = mainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia) adapter.getItem(position);
		
		synchronized (mCompareGalleryMedia) {
			int index = adapter.getMediaIndex(mCompareGalleryMedia);
			if( index > -1 ) {
				position = index;
				image = (GalleryMedia) adapter.getItem(index);
			}
		}
			
		if( image == null ) {
			Log.d( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] image is null" ) ;
			return;
		}
		
		// Group 1 buttons are handled elsewhere and ignored here.
		if ( 1 == button.getGroupId() ) {
			Log.d( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] should use share via activity" ) ;
			return ;
		}
		switch ( button.getId() )
		{
			case 1:
				onShare(activity, image);
				break;

			case 11:
				onDetails(position, image) ;
				break ;

			case 12:
				onProtectionInfo(position, image);
				break;

			case 2:
				onDelete(position, image);
				break ;
								
			case 3:				
				onCamera() ;
				break ;
				
			// The more button clears its old bubble entries and refills them for the current item.
			case 17:
				if (button != null) {
					button.clearBubble();
					showMoreButton(activity.getApplicationContext(), image, adapter.getCollection(), button);
				}
				break;
				
			case 10:
				showEdit(button, position, image);
                if (mSceneControl != null)
                    GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 1, 2);
				break ;

			case 14:
				onTrim(position, image);
				break;
				
			case 27:
				onShowOnMap(position, image);
				break ;
				
			case 28:
				onHighlight(position, image);
				break ;
				
			case 95:
				// requestPhysicalFileDownload returns -1 when no download started; otherwise the
				// system UI is shown.
				if( -1L != PPDownloadUtil.requestPhysicalFileDownload(activity, position,image) ){
					WindowHelper.showSystemUI(activity);
				}
				break;
				
			case 71:
				startVirtualOperation(10001, (AlbumCollection)adapter.getCollection(),  image);
				break;
				
			case 7:
				onSetAs(position,image);
				break;
				
			case 103:
				onRotateClockwiseIHT();
				break;
			case 98:
				EditDateActivity.launch(activity,adapter.getCollection(),image,false,5225);
                break;
			case 18:
				onPrint(position, image);
                break;
			case 91:
                AlbumLauncher.gotoVisualSearch(activity, image.getUri());
             	break;
			case 78:
				onMediaOutput();
				break;
			case 62:
				onMove(position, image);
				break;
			case 63:
				onCopy(position, image);
				break;
			default:
				if (isCreateViewControlButtonID(button.getId()))
					handleCreatorPackage(button.getId(), image, adapter);
				break;
		}
	}
	
	/**
	 * Finds the plugin by control id and launches it on the item. If the plugin cannot take online
	 * or Zoe items, the item goes through the matching processor first, and the listener launches
	 * the plugin with the converted uri in OnProcessEnd.
	 */
	private void handleCreatorPackage(int buttonId ,GalleryMedia image, MediaListAdapter adapter)
	{
		if ((image == null) || adapter == null)
		{
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: parameter is null" );
			return ;
		}
		
		Uri uri = image.getUri();
		String mimeType = image.getMimeType();
		if (uri == null|| mimeType == null)
		{
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage] uri or type is null" );
			return ;
		}
		
		PluginSpecWrapper item = null;
		if (mPluginList != null) {
			for (PluginSpecWrapper plugin : mPluginList) {
				if (plugin != null && buttonId == plugin.getControlId()) {
					item = plugin;
					break;
				}
			}
		}
		if (item == null) {
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: item is null");
			return;
		}

		Intent tempIntent = new Intent();
    	tempIntent.setDataAndType(uri, mimeType);
    	int degrees = image.getDegreesRotated();
		tempIntent.putExtra("degree", degrees);
		
		// The listener must know the button and plugin before the processor starts, because
		// OnProcessEnd launches from them.
		if (!item.isSupportCloudImage() && image.isCloud() ) { 
			if (mOnlineImageProcessorManager == null) {
				mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(), mSceneControl.mfragmentReference(), mAdapter, mOnlineImageProcessorListener);
			}
			mOnlineImageProcessorListener.setControlButtonIDAndSpec(buttonId, item);  
			mOnlineImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);
			return;
			
		} else if (!item.isSupportZoe() && image.isZoe()) { 			
			if (mZoeImageProcessorManager == null) {					
				mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), mSceneControl.mfragmentReference(), mAdapter, mZoeImageProcessorListener);
			}
			// -1 as extraction index and convert type 2 are passed as given to the Zoe processor.
			tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
			tempIntent.putExtra("zoe_convert_type", 2);
			mZoeImageProcessorListener.setControlButtonIDAndSpec(buttonId, item); 			
			mZoeImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);				
			return;	
		}
		
		GalleryCollection collection = adapter.getCollection();
		
		Bundle bundle = null;
		if (collection != null)
			bundle = collection.getExportedBundle();
		
		Bundle bundleOut = new Bundle();
		bundleOut.putInt("degree", degrees);
		bundleOut.putBoolean("is_raw_shot", image.isRawShot());

		// gotoCreator skips the launch when the collection has no exported bundle.
		gotoCreator(uri, mimeType, item, bundle, bundleOut);
	}
	
	/**
	 * Fills the more button's bubble with the same items and mask rules as
	 * onPreparePhoneOptionsMenu, so both menus stay in step; keep changes to one in the other.
	 */
	private void showMoreButton(Context context, GalleryMedia image, GalleryCollection collection, ControlButton<?> ctrlBtn) {
		
		if (context == null || image == null || collection == null || ctrlBtn == null) {
			Log.w("SceneLocalPhotoFullscreen", "[showMoreButton] parameter is null");
			return ;
		}
		
		// each bit set in exBitMap hides one menu item
		int exBitMap = makeMoreMenuExclusion(image, collection, context) ;
        // Media output is added here only when print is excluded and the item is not online, as in
        // the options menu.
        if(	(exBitMap & 0x1) == 0 && (exBitMap & 0x40000) != 0 ){
            DLNAHelper.addMediaOutputButton(context, ctrlBtn);
        }

		ControlButton<?> menu = ctrlBtn;
		boolean coverIt = MenuManager.canSetFavorite(context, image, collection);
		if(coverIt) {
			menu.addBubble(28, 0, R.string.gallery_menu_my_favorite);
		}
	
		if ( !image.isVideo() && (exBitMap & 0x4) == 0 && !image.isZoe()){
			menu.addBubble(7, 0, R.string.footer_bar_setas);
		}
	
		if ( (exBitMap & 0x1000000) == 0 ){
			menu.addBubble(71, 0, R.string.gallery_menu_add_to_album);
		}
		
		if( (exBitMap & 0x20000000) == 0 ) {
			menu.addBubble(101, 0, R.string.gallery_menu_add_tags);
		}
		
		if ( image.supportVisualSearch(context) )
				menu.addBubble(91, 0, R.string.gallery_menu_visual_search);
		
		if (CustFeatureItem.enableEditDate() && (exBitMap & 0x10000000) == 0) {
				menu.addBubble(98, 0, R.string.gallery_edit_date);
		}
		
		if (image.isVideo()) {
			if ((exBitMap & 0x100000) == 0) {
				menu.addBubble(62, 0, R.string.gallery_comm_va_move_to);
			}

			if ((exBitMap & 0x200000) == 0) {
				menu.addBubble(63, 0, R.string.menu_copy_to);
			}

		    if( (exBitMap & 0x400) == 0 && image.hasLatLong() ){
		        menu.addBubble(27, 0, R.string.footer_bar_show_on_map);
		    }	
		    if ( (exBitMap & 0x40) == 0 ) {
				menu.addBubble(11, 0, R.string.footer_bar_details);
		    }
			
		} else {
			if ((exBitMap & 0x100000) == 0) {
				menu.addBubble(62, 0, R.string.gallery_comm_va_move_to);
			}

			if ((exBitMap & 0x200000) == 0) {
				menu.addBubble(63, 0, R.string.menu_copy_to);
			}

            if(	(exBitMap & 0x40000) == 0 ){
            	if( (exBitMap & 0x1) == 0 ) {
            		DLNAHelper.addMediaOutputButton(context, menu);
	           }

            	menu.addBubble(18, 0, R.string.gallery_menu_google_cloud_print);
            	
            }
            
		    if( (exBitMap & 0x400) == 0 ){
		        menu.addBubble(27, 0, R.string.footer_bar_show_on_map);
		    }
			
		    if( (exBitMap & 0x20) == 0 )	{			
				menu.addBubble(103, 0, R.string.meun_rotate);
		    }		 
		    
			if ((exBitMap & 0x80) == 0) {
				menu.addBubble(12, 0, R.string.footer_bar_protection_info);
		    }	    

		    if ( (exBitMap & 0x40) == 0 )	{			
				menu.addBubble(11, 0, R.string.footer_bar_details);
		    }	
		}		
	}

	/**
	 * Passes the single item's uri and position to the manager's folder picker.
	 */
	private void openFileOperationFolderSelector(Activity activity, final int pos, final GalleryMedia selectedImg) {
		if (activity == null) {
			if (Constants.DEBUG) {
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the activity refernece is null.");
			}
			return;
		}
		if (selectedImg == null) {
			if (Constants.DEBUG) {
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the selected image is null.");
			}
			return;
		}
		ArrayList<Uri> selectedUriList = new ArrayList<Uri>();
		selectedUriList.add(selectedImg.getUri());
		
		ArrayList<Integer> selectedImgIndexList = new ArrayList<Integer>();
		selectedImgIndexList.add(pos);
		
		MediaListAdapter adapter = mAdapter;
		GalleryCollection collectionInfo = (AlbumCollection)adapter.getCollection();
		
		if (mFileOPMgr != null) {
			mFileOPMgr.callFileOperationFolderSelector(activity, 
										   collectionInfo,
										   selectedUriList, 
										   selectedImgIndexList);
		}
	}
	
	/**
	 * Creates at most one manager; it needs the fragment and a bound adapter, otherwise mFileOPMgr
	 * stays as it was.
	 */
	private void initFileOperationManager() {
		if (mSceneControl == null) {
			Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initFileOperationManager] scene control is null.");
			return;
		}
			
		Fragment fragment = (Fragment) mSceneControl.mfragmentReference();
		if (mFileOPMgr == null && fragment != null && mAdapter != null) {
			mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter)mAdapter).getCollectionManager(), new FileOperationListener());
		}
	}

	/**
	 * Hooks that subclasses override to build other collection types for the burst and selfie
	 * scenes.
	 */
	protected GalleryCollection prepareswitchToBurst(Context context, String bucketId,
			String dataPath, Bundle bundle, GalleryCollection existCollection) {
		BurstShotCollection burstCollection =  new BurstShotCollection(context, bucketId, dataPath);
		return burstCollection;
	}

	protected GalleryCollection prepareswitchToSelfie(Context context, String dataPath,
			Bundle bundle, GalleryCollection existCollection) {
		SelfieCollection burstCollection =  new SelfieCollection(context, dataPath);
		return burstCollection;
	}
	
	/**
	 * Writes folder_type into the caller's bundle when one is given.
	 */
	protected GalleryCollection prepareSwitchToZoe(Context context, String dataPath, Bundle bundle, GalleryCollection existCollection) {
		Bundle newBundle = bundle;
		if (newBundle == null) {
			newBundle = new Bundle();
		}
		newBundle.putString("folder_type", "com.htc.HTCAlbum.ZOE");
		ZoeCollection zoeCollection =  new ZoeCollection(context, dataPath);
		return zoeCollection;
	}

	/**
	 * Scene ids returned by these hooks are passed to gotoScene; subclasses can point to their own
	 * scenes.
	 */
	protected String getBurstShotSceneId() {
		return "SceneLocalPhotoBurstShot";
	}

	protected String getSelfieSceneId() {
		return "SceneLocalPhotoSelfie";
	}
	
	protected String getZoeFramesSceneId() {
		return "SceneLocalPhotoZoeFrames";
	}
	
	/**
	 * Only for continuous shot covers. Frees textures and the region decoder and unzooms before
	 * leaving, and remembers the cover so onSendToForeground can detect a changed cover.
	 */
	private void switchToContinuousShot() {
		Log.d( "SceneLocalPhotoFullscreen", "[switchToContinuousShot] + " ) ;
		Context context = (Context)mSceneControl.activityReference();
		if (context == null) {
			return;
		}
		
		GalleryCollection existCollection = (GalleryCollection)mAdapter.getCollection();
		int position = (int)mMainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia)mAdapter.getItem(position);
		if ( image == null || !image.isContinuousPhotoCover()){
			return;
		}
		
		String bucketId = image.getBucketId();
		Log.d( "SceneLocalPhotoFullscreen", "[switchToBurst]" + bucketId ) ;
		
		String dataPath = image.getDataPath();
		
		Bundle bundle = new Bundle();
		GalleryCollection collection = null;
		String sceneId = null;
		if( image.isBurstPhoto() ){
			collection = prepareswitchToBurst(context, bucketId, dataPath, bundle, existCollection);
			sceneId = getBurstShotSceneId();
		}else if(image.isSelfie()){
			collection = prepareswitchToSelfie(context, dataPath, bundle, existCollection);
			sceneId = getSelfieSceneId();
		}
		
		bundle.putParcelable("collection_info", collection);
		mMainView.purgeTextureMapsForMemory(true);
		TileDecoder tileDecoder = mMainView.getTileDecoder();
		if (tileDecoder != null)  {
			tileDecoder.freeBitmapRegionDecoder();			
		}		
		mMainView.purgeTileTextures();
		if (mMainView.isFullScreenAndZoomed() == true)
			mMainView.unzoomCenter();
		
		mBrowsedBurstSelfieMedia = new GalleryMedia(image);
		
		mSceneControl.gotoScene(bundle, sceneId, false);
		
		Log.d( "SceneLocalPhotoFullscreen", "[switchToContinuousShot] - " ) ;
	}
	
	/**
	 * A photo-type Zoe item points the new scene at its companion video path from
	 * ImageManager.getZoeVideo, while a video-type one uses its own path. The ZoeCollection is
	 * limited to photos or videos to match, and textures are freed before the scene changes.
	 */
	private void switchToZoe() {
		Log.d( "SceneLocalPhotoFullscreen", "[switchToZoe] + " ) ;
		if ((mSceneControl == null) || (mAdapter == null) || (mMainView == null)) {			
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] mSceneControl / mAdapter / mMainView is null.");
			return;
		}
		Context context = (Context)mSceneControl.activityReference();
		if (context == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] context is null.");
			return;
		}
		
		GalleryCollection existCollection = (GalleryCollection)mAdapter.getCollection();
		int position = (int)mMainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia)mAdapter.getItem(position);
		if ( image == null || !(image.isZoe())){
			return;
		}
		
		boolean isZoeV2Video = image.isVideo();

		Log.d( "SceneLocalPhotoFullscreen", "[switchToZoe]" ) ;
		
		String dataPath = image.getDataPath();
		Bundle bundle = new Bundle();
		bundle.putParcelable("key_source_collection", existCollection);
		String vDataPath = dataPath;
		if(!image.isVideo() && image.isZoe()){
			vDataPath = ImageManager.getZoeVideo(dataPath);
		}
		bundle.putString("key_zoe_video_path", vDataPath);
		
		GalleryCollection collection = prepareSwitchToZoe(context, dataPath, bundle, existCollection);
		if (collection instanceof ZoeCollection) {
			((ZoeCollection)collection).setIsZoeV2(isZoeV2Video);
			if (isZoeV2Video == false) {
				((ZoeCollection)collection).setZoePhotoOnly(true);
				((ZoeCollection)collection).setZoeVideoOnly(false);
			} else {
				((ZoeCollection)collection).setZoeVideoOnly(true);
				((ZoeCollection)collection).setZoePhotoOnly(false);
			}
		}
		
		bundle.putParcelable("collection_info", collection);

		mMainView.purgeTextureMapsForMemory(true);
		TileDecoder tileDecoder = mMainView.getTileDecoder();
		if (tileDecoder != null)  {
			tileDecoder.freeBitmapRegionDecoder();			
		}		
		mMainView.purgeTileTextures();
		if (mMainView.isFullScreenAndZoomed() == true) {
			mMainView.unzoomCenter();
		}
		mSceneControl.gotoScene(bundle, getZoeFramesSceneId(), false);
		
		Log.d( "SceneLocalPhotoFullscreen", "[switchToZoe] - " ) ;
	}
	
	/**
	 * Launches the enhancer from the indicator for dual lens or RAW items only; RAW items also ask
	 * for automatic raw processing. Any other item is logged and ignored.
	 */
	private void launchEditorFromIndicator() { 
		if (Constants.DEBUG) Log.d( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator] + " ) ;
		if( mSceneControl == null ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator]null sceneControl" ) ;
			return ;
		}

		Activity activity = (Activity)mSceneControl.activityReference() ;
		if(activity == null || activity.isFinishing() ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator]null activity or activity finishing" ) ;
			return ;
		}
		
		MediaListAdapter adapter = mAdapter;
		FullFilmView mainView = mMainView;
		if ((mainView == null) || (adapter == null)) {
			return;
		}

		int position = mainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia) adapter.getItem(position);
		if (image == null) {
			return ;
		}
		
		Bundle bundle = null;
		if (image.isDualLens()) {
			bundle = new Bundle();
			bundle.putBoolean("com_htc_photoenhancer_key_redirect", true);
			bundle.putBoolean("com_htc_photoenhancer_key_show_category", false);
			
		} else if(image.isRawShot()) {
			bundle = new Bundle();
			bundle.putBoolean("com_htc_photoenhancer_key_redirect", true);
			bundle.putBoolean("com_htc_photoenhancer_key_show_category", false);
			bundle.putBoolean("com_htc_photoenhancer_auto_raw_process", true);
		} else {
			Log.w( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator]not supported image: " + image.getDataPath() ) ;
			return;
		}
		if (mIsBypassPinCode) {
			bundle = appendRelaunchGalleryData(bundle) ;
		}
		
		MenuManager.launchEnhancerMode(activity, image.getUri(), image.getMimeType(), image.getDataPath(),  image.getDegreesRotated(), bundle);
		if (Constants.DEBUG) Log.d( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator] - " ) ;
	}
	
	/**
	 * The Bundle argument is passed straight to launchLocalSingleShare.
	 */
	protected void showShare( Bundle do_nothing, GalleryMedia image ) {
		Log.d( "SceneLocalPhotoFullscreen", "[showShare] + " ) ;
		
		if( mSceneControl == null ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[showShareMenu] sceneControl is null" ) ;
			return ;
		}

		Activity activity = (Activity)mSceneControl.activityReference() ;
		if(activity == null || activity.isFinishing() ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[showShareMenu] activity is null or finishing" ) ;
			return ;
		}
		
		MediaListAdapter adapter = mAdapter;
		FullFilmView mainView = mMainView;
		if ((mainView == null) || (adapter == null)) {
			Log.w( "SceneLocalPhotoFullscreen" , "[showShareMenu] adapter/mainView is null" ) ;
			return;
		}

		if (image == null) {
			Log.e( "SceneLocalPhotoFullscreen" , "[showShare]can't get image" ) ;
			return;
		}
		
		mShareManager.launchLocalSingleShare( activity , image , do_nothing );
		
		Log.d( "SceneLocalPhotoFullscreen", "[showShare] - " ) ;
	}
	
    /**
     * Fills the share intent for sharing into a collection with cover id -1.
     */
    private void onPrepareShareMemory(Intent do_nothing, GalleryMedia image) {
    	Activity activity = (Activity)mSceneControl.activityReference();
    	if (activity == null|| image == null)
    		return;
    	AlbumCollection acol = (AlbumCollection)mAdapter.getCollection();
    	if (acol == null)
    		return;
    	int coverId = -1;
    	ShoeboxHelper.fillShareToMemoryIntent(do_nothing,  image, acol, coverId);
    }

    /**
     * Clears the edit button's bubble and starts editing through onEffects.
     */
    private void showEdit(ControlButton<?> editBtn, int pos, GalleryMedia image) {
        Log.w("SceneLocalPhotoFullscreen", "[showEdit] + ");
        if (null == editBtn || null == mSceneControl || null == mSceneControl.activityReference()) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] Can't get Activity.");
            return;
        }
        if (null == mMainView || null == mAdapter) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] MainView or Adapter is null.");
            return;
        }

        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[showEdit] Can't get image.");
            return;
        }

        editBtn.clearBubble();
        onEffects(pos, mSceneControl.activityReference(), image);
    }

    // Builds the bit mask of "more" menu items to hide for the given media.
    protected int makeMoreMenuExclusion(GalleryMedia mediaItem, GalleryCollection collection, Context context) {
        // Each set bit hides one entry: 0x1 online item, 0x4 set as, 0x20 rotate, 0x40 details,
        // 0x80 protection info, 0x400 map, 0x40000 print, 0x100000 move, 0x200000 copy, 0x20000000
        // tags. Example: a local non-DRM JPEG without a location, in a collection that supports
        // physical management, with tags on, print available and the flag off, gives 0x400 | 0x80
        // | 0x20 = 0x4A0.
        int categoryId = 0;
        if (null == mediaItem) {
            Log.w("SceneLocalPhotoFullscreen", "[makeMoreMenuExclusion]image is null");
            return categoryId;
        }

        // Semi videos exclude everything but details: every bit set except 0x40.
        if (mediaItem.isSemiVideo(context)) {
            return (0xFFFFFFFF ^ 0x40);
        }

        boolean bCurrentPureVideo = mediaItem.isVideo() && !mediaItem.isZoe();
        boolean bCurrentWMDrm = ("video/x-wmv-drm".equals(mediaItem.getMimeType()));
        ImageManager.DrmMedia currentDrm = (mediaItem.isDrm()) ? (ImageManager.DrmMedia) mediaItem : null;
        boolean bCurrentDrm = mediaItem.isDrm() || bCurrentWMDrm;
        // WMV DRM counts as type 1, other DRM items use their own type and non-DRM items give -1;
        // set as is allowed for DRM items only with type 1.
        boolean bCurrentDRMFL = (bCurrentWMDrm ? 1 : (currentDrm != null ? currentDrm
                .getDrmType() : -1)) == 1;
        boolean bCanShownSetAs = bCurrentDrm ? bCurrentDRMFL : true;
        // Print needs a non-DRM still image whose mime type PrintUtil supports; the !isZoe term
        // means Zoe items never qualify.
        boolean bCanShownPrint = !bCurrentPureVideo && !mediaItem.isDrm() && !bCurrentWMDrm &&
                (mediaItem.isZoe() || PrintUtil.isPrintSupport(mediaItem.getMimeType())) &&
                !mediaItem.isVideo() &&
                !mediaItem.isZoe();
        // Move and copy need a non-DRM, non-online item in a collection that supports physical
        // management.
        boolean bCanShownPhysicalOps = !bCurrentDrm && !bCurrentWMDrm && collection.supportPhysicalManagement() && !mediaItem.isCloud();

        if (mediaItem.isCloud()) {
            categoryId |= 0x1;
        }

        boolean bhasLatLong = mediaItem.hasLatLong();
        if (!bhasLatLong || MenuManager.DISABLE_GEOCODE_RELEATE_FUNCTION) {
            categoryId |= 0x400;
        }

        // Videos use bit 0x200 for set as instead of 0x4.
        if (bCurrentPureVideo) {
            if (!bCanShownPhysicalOps) {
                categoryId |= 0x100000;
                categoryId |= 0x200000;
            }
            if (!bCanShownSetAs) {
                categoryId |= 0x200;
            }
            if (!CustFeatureItem.enableTags()) {
                categoryId |= 0x20000000;
            }
        } else {
            if (!bCanShownSetAs) {
                categoryId |= 0x4;
            }
            if (!CustFeatureItem.enableTags()) {
                categoryId |= 0x20000000;
            }
            if (!bCanShownPhysicalOps) {
                categoryId |= 0x100000;
                categoryId |= 0x200000;
            }
            if (!bCanShownPrint) {
                categoryId |= 0x40000;
            } else {
                // Even a printable item loses print when no print service exists.
                boolean bPrintExists = PrintUtil.isPrintExists(context);
                if (!bPrintExists) {
                    categoryId |= 0x40000;
                }
            }
            if (!bCurrentDrm) {
                categoryId |= 0x80;
            }
            // Rotate stays hidden unless the enableChinaSenseCustomization flag is on and the item
            // is not DRM.
            boolean bEnableMoreActionBtn = CustFeatureItem.enableChinaSenseCustomization() &&
                    !mediaItem.isDrm() &&
                    !bCurrentPureVideo;
            if (!bEnableMoreActionBtn) {
                categoryId |= 0x20;
            }
        }

        return categoryId;
    }

    /**
     * Any popped bubble stops the bars from hiding under it.
     */
    @Override
    public void onBubblePopped() {
        onRemoveMessage(20028);
    }

    /**
     * Restarts the 5000 ms auto-hide unless the foreground scene identifies as
     * SceneLocalPhotoZoeFrames, and lets adapter refreshes run again.
     */
    @Override
    public void onBubbleDismissed() {
        if (null != mSceneControl && null != mSceneControl.getForegroundScene() &&
                mSceneControl.getForegroundScene().sceneIdentity() != "SceneLocalPhotoZoeFrames") {
            onPostMessage(20028, null, 5000);
            mSkipRefreshAdapter = false;
        }
    }

    // Offers the 3D share dialog for 3D macro images, otherwise shows the normal share menu.
    private void onShare(final Activity activity, final GalleryMedia image) {
        if (null == image) {
            Log.w("SceneLocalPhotoFullscreen", "[onShare]: image is null");
            return;
        }
        // The 3D share dialog comes first when available; choosing the normal menu goes through
        // message 20702, which dismisses the dialog before showing the share menu.
        if (image.is3DMacro() && mDimensionLinkHelper.checkDimensionShareExist(activity)) {
            onRemoveMessage(20028);
            mDimensionLinkHelper
                    .createDimensionShareDialog(activity,
                            new DimensionShareHelper.DimensionDialogListener() {
                                @Override
                                public void onLaunchDimensionShare() {
                                    mDimensionLinkHelper.startDimensionShare(activity, image.getUri());
                                    mDimensionLinkHelper.dimissDimensionDialog();
                                }

                                @Override
                                public void onLaunchShareMenu() {
                                    onPostMessage(20702, image, 0);
                                }
                            });
            return;
        }
        showShare(null, image);
    }

    /**
     * Zoe and online items get a listener that sends the picked target through the matching
     * processor, which ends in doSetAsSingleMedia in OnProcessEnd; other items use the menu
     * manager directly.
     */
    protected void onSetAs(int position, GalleryMedia image) {
        if (null == mMainView || null == mAdapter || null == mSceneControl || null == mSceneControl
                .activityReference() || null == mMenuMgr) {
            Log.e("SceneLocalPhotoFullscreen",
                    "[onSetAs] MainView or Adapter or SceneControl or Activity or MenuMgr is null");
            return;
        }

        if (null == image) {
            Log.w("SceneLocalPhotoFullscreen", "[onSetAs] image null at pos:" + position);
            return;
        }
        boolean isOnlineMedia = image.isCloud();
        boolean isZoe = image.isZoe();
        MenuManager.OnMenuItemSelectedListener onMenuItemSelectedListener = null;
        if (isZoe && null != mZoeImageProcessorListener) {
            onMenuItemSelectedListener = MenuManager
                    .setupMenuItemSelectedListener(image, mZoeImageProcessorManager, null, -1);
            mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        } else if (isOnlineMedia && null != mOnlineImageProcessorListener) {
            onMenuItemSelectedListener = MenuManager
                    .setupMenuItemSelectedListener(image, mOnlineImageProcessorManager, null, -1);
            mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
        }

        mMenuMgr.showSetAsMenu(mSceneControl.activityReference(), image, position, false, position,
                onMenuItemSelectedListener);
    }

    /**
     * Pushes a weight action, marks the item as highlight and restarts the auto-hide timer.
     */
    private void onHighlight(int position, GalleryMedia image) {
        if (null == image || null == mSceneControl || null == mSceneControl.activityReference()) {
            return;
        }
        MediaWeightHandler.pushAction((int) image.Id(), 8, image.isVideo(), 1, image.isCorrupted());
        mMenuMgr.setHighlight(mSceneControl.activityReference(), image, true);
        onRemoveMessage(20028);
        onPostMessage(20028, null, 5000);
    }

    private void onTrim(int position, GalleryMedia image) {
        if (null == image || null == image.getUri()) {
            return;
        }

        Activity act = mSceneControl.activityReference();
        MenuManager.callTrimApplication(act, image.getUri().toString());
    }

    /**
     * Continuous shot covers in collections that cannot remove items go through a confirm dialog
     * that deletes the whole group; other items go to DeleteManager with the adapter locked (bit
     * 1) until DeleteListener unlocks it.
     */
    protected void onDelete(int position, GalleryMedia selectedImg) {
        final MediaListAdapter adapter = this.mAdapter;
        if (null == mMainView || null == adapter) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] mMainView or mAdapter is null");
            return;
        }
        if (null == selectedImg) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] selectedImg is null");
            return;
        }
        GalleryCollection c = adapter.getCollection();

        if (selectedImg.isContinuousPhotoCover() && c != null && !c.supportRemove()) {
            onDeleteContinuousShot(position, selectedImg);
        } else {
            if (null == mDeleteMgr) {
                Log.w("SceneLocalPhotoFullscreen",
                        "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] mDeleteMgr is null");
                return;
            }
            mDeleteMgr.deleteSingleMedia(position, selectedImg, adapter.getCollection());
            lockAdapterIHT(1);
        }
    }

    /**
     * The message shows the group size and uses a cloud wording when the user is logged in. The
     * adapter is locked before the dialog shows; the negative button, cancel or onPause unlock it,
     * while OK leaves the lock for the delete callbacks.
     */
    private void onDeleteContinuousShot(final int position, final GalleryMedia selectedImg) {
        if (null == mSceneControl) {
            Log.e("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: SceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: Activity is null");
            return;
        }

        MediaListAdapter adapter = this.mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: adapter is null");
            return;
        }
        if (null == selectedImg) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: selectedImg is null");
            return;
        }

        int groupSize = selectedImg.getGroupSize(activity);
        int id = R.string.fullscreen_confirm_delete_all_continuous_shot;
        PPManager ppMgr = new PPManager(activity);
        if (true == ppMgr.isLogin()) {
            id = R.string.gallery_fullscreen_confirm_cloud_delete_all_continuous_shot;
        }

        final String message = String.format(activity.getString(id), groupSize);
        lockAdapterIHT(1);
        mDeleteContinuousShotDialog = HtcAlertDialogHelper.create(false, new HtcAlertDialog.Builder(activity)
                .setTitle(R.string.menu_delete)
                .setMessage(message)
                .setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        doDeleteContinuousShot(position, selectedImg);
                    }
                })
                .setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        unlockAdapterIHT();
                        dialog.dismiss();
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        unlockAdapterIHT();
                    }
                }));

        if (mDeleteContinuousShotDialog != null) {
            mDeleteContinuousShotDialog.show();
        }
    }

    /**
     * Deletes by position through DeleteManager; the delete callbacks unlock the adapter when they
     * end.
     */
    private void doDeleteContinuousShot(int position, GalleryMedia selectedImg) {
        if (null == mSceneControl) {
            Log.e("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][doDeleteContinuousShot] -: SceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: Activity is null");
            return;
        }

        if (null == selectedImg) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onDeleteContinuousShot] -: selectedImg is null");
            return;
        }

        final ArrayList<Integer> deletedItems = new ArrayList<Integer>();
        deletedItems.add(position);
        mDeleteMgr.deleteMedias(deletedItems);
    }

    /**
     * Zoe items with standard editing enabled save a frame first and open the editor after the
     * file operation; Zoe videos and other items open the enhancer directly.
     */
    @Deprecated
    private void onEffects(int position, Activity activity, GalleryMedia image) {
        if (null == activity || null == image) {
            return;
        }
        if (image.isZoe() && CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
            mIsSaveFrameForEdit = true;
            initFileOperationManager();
            MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, -1);
        } else {
            if (image.isVideo() && image.isZoe()) {
                MenuManager.launchEnhancerMode(activity, image, -1, true);
            } else {
                MenuManager.launchEnhancerMode(activity, image);
            }
        }
    }

    /**
     * Zoe items are extracted and online items fetched through their processors, which then open
     * the print dialog; other items open it directly with the uri and title.
     */
    private void onPrint(int position, final GalleryMedia oriImage) {
        if (null == mMainView || null == mAdapter) {
            Log.e("SceneLocalPhotoFullscreen", "[onPrint] MainView or Adapter is null.");
            return;
        }

        final GalleryMedia image = oriImage;
        if (null == image) {
            Log.e("SceneLocalPhotoFullscreen", "[onPrint] media is null.");
            return;
        }
        Intent tempIntent = new Intent();
        Uri uri = image.getUri();
        tempIntent.setDataAndType(uri, image.getMimeType());
        if (null != this.mZoeImageProcessorManager &&
                image.isZoe()) {
            tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
            tempIntent.putExtra("filename", image.getTitle());
            mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
            mZoeImageProcessorManager.OnMenuItemSelected(9, image, tempIntent);
            return;
        } else if (null != this.mOnlineImageProcessorManager
                && image.isCloud()) {
            mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
            mOnlineImageProcessorManager.OnMenuItemSelected(9, image, tempIntent);
            return;
        } else if (mSceneControl != null && mSceneControl.activityIntent() != null) {
            String strUri = null;
            if (uri != null) {
                strUri = uri.toString();
            }
            MenuManager.CallPrintDialog2(mSceneControl.activityReference(), strUri, image.getMimeType(), image.getTitle());
            return;
        } else {
            Log.e("SceneLocalPhotoFullscreen", "[onPrint] SceneControl or Activity is null.");
            return;
        }
    }

    private void onShowOnMap(int position, GalleryMedia image) {
        Activity activity = this.mSceneControl.activityReference();
        MenuManager.showOnMap(activity, image);
    }

    /**
     * show_file_path defaults to true when the launching intent does not set it.
     */
    protected void onDetails(int position, final GalleryMedia oriImage) {
        if (null == mAdapter || null == mMainView || null == mSceneControl || null == mMenuMgr) {
            Log.w("SceneLocalPhotoFullscreen", "[onDetails] Adapter or MainView or SceneControl or MenuMgr is null.");
            return;
        }

        Bundle bundle = null;
        Intent intent = mSceneControl.activityIntent();
        if (intent != null) {
            bundle = new Bundle();
            bundle.putBoolean("show_file_path",
                    intent.getBooleanExtra("show_file_path", true));
        }

        boolean isViewSingle = false;
        if (mAdapter.getCollection() instanceof SingleCollection) {
            isViewSingle = true;
        } else {
            isViewSingle = false;
        }
        final GalleryMedia image = oriImage;

        mMenuMgr.showItemDetails(mSceneControl.activityReference(), position, image, mAdapter, isViewSingle, bundle);
    }

    protected void onProtectionInfo(int position, final GalleryMedia image) {
        mMenuMgr.showProtectedInfo(mSceneControl.activityReference(), image);
    }

    /**
     * Records the orientation, signals a rotation start to the dispatcher and re-lays out the
     * indicator, loading view and DRM bar for the new orientation before telling the view.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        mOrientation = newConfig.orientation;
        int newOrientation = mOrientation;
        mOrientationHasChanged = true;
        if (mAnimateDispatcher != null) {
            mFullscreenZoomListener.resetCurrentIndex();
            mAnimateDispatcher.setScreenRotateBegin();
            mAnimateDispatcher.doDispatch();
        }
        if (mContentTypeIndicator != null) {
            updateLayoutParams((RelativeLayout.LayoutParams) mContentTypeIndicator.getLayoutParams(), newOrientation);
        }
        if (mLoadingController != null) {
            updateLayoutParams(mLoadingController.getLayoutParams(), newOrientation);
        }

        updateDrmFileNameBarLayoutParams(newConfig);

        if (mMainView != null) {
            mMainView.onConfigurationChanged();
        }
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onConfigurationChanged]: ...");
    }

    /**
     * Hides the bars and cancels the leaving item's loading state. When the adapter is locked, the
     * lock is kept only if the next item is a playable GIF that is not DRM content type 2 or 3;
     * any other case, or a missing adapter or item, unlocks.
     */
    private void onLeaveImageIHT(int leavingIndex, int nextIndex) {
        hideControlBars();
        if (mLoadingController != null) {
            mLoadingController.onDownloadCancel(leavingIndex);
        }
        if (mDrmDecoded) {
            mDrmDecoded = false;
        }

        if (mLockAdapterPurpose != 0) {
            MediaListAdapter adapter = mAdapter;
            if (null == adapter) {
                Log.w("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]adapter is null");
                unlockAdapterIHT();
                return;
            }

            GalleryMedia nextItem = adapter.getItem(nextIndex);
            if (null == nextItem) {
                Log.w("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]item is null,index=" + nextIndex);
                unlockAdapterIHT();
                return;
            }

            boolean bIsCDorSDDrm = false;
            if (nextItem.isDrm()) {
                int contentType = nextItem.getContentType();
                if (contentType == 2 || contentType == 3) {
                    bIsCDorSDDrm = true;
                }
            }

            if (!nextItem.isGifPlayable() || bIsCDorSDDrm) {
                unlockAdapterIHT();
            }
        }

        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[onLeaveImageIHT]leaving " + leavingIndex + ",next " + nextIndex);
        }
    }

    /**
     * Purposes accumulate with OR, so locking 1 and then 4 leaves 5; the adapter lock itself is
     * set on every call.
     */
    private void lockAdapterIHT(int purpose) {
        MediaListAdapter adapter = this.mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoFullscreen", "[lockAdapterIHT]adapter is null");
            return;
        }

        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
        mLockAdapterPurpose |= purpose;
        Log.d("SceneLocalPhotoFullscreen", "[lockAdapterIHT]lock adapter,purpose=" + purpose);
    }

    /**
     * Clears every purpose at once, even when no adapter is bound.
     */
    private void unlockAdapterIHT() {
        mLockAdapterPurpose = 0;
        MediaListAdapter adapter = this.mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]adapter is null");
            return;
        }
        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, true);
        Log.d("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]unlock adapter");
    }

	/**
	 * Forwards the dispatcher's events to the scene's onAnimationBegin, onAnimationEnd and
	 * onAnimationSwitched.
	 */
	private class ImageAnimationListener implements IImageAnimateListener {
		@Override
		public void onAnimateBegin() {
			onAnimationBegin();
		}

		@Override
		public void onAnimateEnd() {
			onAnimationEnd();
		}

		@Override
		public void onAnimateEndSwitched() {
			onAnimationSwitched();
		}
	}
	
	/**
	 * Returns the index to remember as current: the new index, or indexPre when unchanged. It
	 * starts GIF decoding under a lock only while the activity life cycle is 3 and the item is not
	 * DRM content type 2 or 3, and updates the DRM bar, the cloud icon and mCompareGalleryMedia.
	 */
	public int onEnterImageIHT(int indexPre, int index) {
		int nEnterIndex = indexPre;
		GalleryMedia image = null;

		if(mAdapter != null){
			image = mAdapter.getItem(index);

			if(image != null){
				boolean isWmdrm = "video/x-wmv-drm".equals(image.getMimeType());
				ImageManager.DrmMedia drmFile = image.isDrm()? (ImageManager.DrmMedia)image : null;
				boolean bIs_DRM = image.isDrm() || isWmdrm; 
				// Same DRM type rule as makeMoreMenuExclusion: WMV DRM counts as 1, non-DRM gives
				// -1.
				int mDRMType = isWmdrm ? 1 : drmFile != null ? drmFile.getDrmType() : -1;
				boolean isWMDrmFl = mDRMType == 1;
				boolean isDrmCDorSDcard = (image.isDrm() && 
						(image.getContentType() == 2 || image.getContentType() == 3));
				boolean isResumeState = (mSceneControl != null && mSceneControl.activityLifeCycle() == 3);
				if(isResumeState && image.isGifPlayable()
					&& !isDrmCDorSDcard){                       
					lockAdapterIHT(4);
					mMainView.doAnimationGifDecodeIHT(index);
					if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[onEnterImageIHT]trigger animation gif,"+"index ="+index);
				}
				if(mDrmFileNameBar != null){
					if(bIs_DRM){
						String fileName = image.getDisplayName();

						mDrmFileNameBar.setText(R.id.onscreen_bar_drm_txt_1x1, fileName);
						// For type 1 or already decoded DRM items the bar is shown right away only
						// while the bars show; other DRM items get a posted show.
						if(isWMDrmFl || mDrmDecoded){
							if(isWMDrmFl && isControlBarShowing()){
								doShowDrmFileNameBar(true, false);
							}
						}else{
							showDrmFileNameBar(true, false);
						}
					}
				}
				if(!needToshowContentTypeIndicator(image)){
					showContentTypeIndicator(false);
				}
                
				synchronized (mCompareGalleryMedia){
					mCompareGalleryMedia.update(image);
				}
			}

		}
		
		ISunnyActionBar actionBar = actionBar();
		
			if(actionBar != null){
				boolean isCloudImage = false;
				if(image != null){
					isCloudImage = image.isCloud();
				}
				actionBar.setCloudIcon(isCloudImage, false);
			}
		
		if(!mIsAnimateDispatcherSetListener){
			// Set once on the first item entry and kept for the scene's life.
			mAnimateDispatcher.setListener(new ImageAnimationListener());
			mIsAnimateDispatcherSetListener = true;
		}
		if (indexPre == index){
                if(Constants.DEBUG) {
                    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: on the spot: mIndex: " + indexPre);
                }
		}else{
			nEnterIndex = index;
            if(Constants.DEBUG) {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: mIndex = " + nEnterIndex);
            }
            if(mAnimateDispatcher != null){
                mAnimateDispatcher.setIndex(nEnterIndex);
            }


			mZoomActionFocusIndex = -1;
			Handler handler = getHandler();            
            // Removing the pending message first means quick flicking only reports the item where
            // the user stays for a full second.
            handler.removeMessages(5034);        
            // post the new index after one second
            Message msgSyncPlayerConfig = new Message();
            msgSyncPlayerConfig.what = 5034;
            msgSyncPlayerConfig.arg1 = nEnterIndex;
            handler.sendMessageDelayed(msgSyncPlayerConfig, 1000L);

            long viewPrevDurationEndElapsedRealtime = SystemClock.elapsedRealtime();
            // Example: entered at 10000 ms and left at 14500 ms gives 4500, over 3000, so the
            // previous item is reported with 4 seconds after integer division.
            long deltaDuration = viewPrevDurationEndElapsedRealtime - mViewDurationStartTicks;
            mViewDurationStartTicks = SystemClock.elapsedRealtime();

            // report how long the previous item was viewed, once it passes three seconds
            if(deltaDuration > 3000){                                                                
                GalleryMedia imagePrev = null;                
                if(mAdapter != null){            
                    // An index of -1 means this is the first change, so the start item is the one
                    // being left.
                    imagePrev = mAdapter.getItem((indexPre == -1) ? mStartupIndex : indexPre);                    
                }
                if(imagePrev!=null && image != null){
                    MediaWeightHandler.pushAction((int)imagePrev.Id(), 13, image.isVideo(), (int)deltaDuration/1000, imagePrev.isCorrupted());
                }
            }
		}

		// The indicator returns only in the foreground, full screen and unzoomed.
		if (mIsForeground && mMainView.isFullScreen() && !mMainView.isFullScreenAndZoomed())
		{
			showContentTypeIndicator(true);
		}
        
		return nEnterIndex;
	}


	/**
	 * A stopped scroll refreshes the menu for the item now shown.
	 */
	public void onScrollStateIDLE() {	
		if(mSceneControl != null){
			mSceneControl.invalidateOptionsMenu();
		}
	}
	
	/**
	 * Any failure reading the item, such as a null item, is logged and ignored.
	 */
	public void onScrollStateScroll() {
        hideControlBars();
        showDrmFileNameBar(false, true);
        try{
	        GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());
	        boolean isWmdrm = "video/x-wmv-drm".equals(image.getMimeType());
			ImageManager.DrmMedia drmFile = image.isDrm()? (ImageManager.DrmMedia)image : null;
	        int mDRMType = isWmdrm ? 1 : drmFile != null ? drmFile.getDrmType() : -1;
			boolean isWMDrm = mDRMType == 1;
	        if(isWMDrm || mDrmDecoded)
	        	mMainView.hideDRMIndicator();
        }catch(Exception ex){
        	Log.d("SceneLocalPhotoFullscreen","[HtcAlbum][SceneLocalFullscreen][onScrollStateScroll]err "+ex.toString());
        }
	}
	
	/**
	 * Handles a tap on the current item: a tap near the center or on the DRM indicator plays or
	 * launches it, otherwise the bars are toggled and the DRM bar and content type indicator
	 * follow. With bIsFromOnPrepareOptionsMenu the hit test and the toggle are skipped.
	 */
	protected void doSimulateScreenTouched(int index, boolean bIsFromOnPrepareOptionsMenu) {
		MediaListAdapter adapter = mAdapter;
		if(adapter == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]adapter is null");
			return;
		}
		GalleryMedia image = adapter.getItem(index);
		if(image == null){
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]image is null");
			return;
		}
		ISceneDisplayControl sceneControl = mSceneControl;
		if(sceneControl == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]sceneControl is null");
			return;
		}
		Activity activity = sceneControl.activityReference();
		if(activity == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]activity is null");
			return;
		}
		FullFilmView ffvMain = mMainView;
		if(ffvMain == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]mainview is null");
			return;
		}
		
		boolean bIsShowSingle = adapter.getCollection() instanceof SingleCollection;
		boolean bIsControlBarShowing = isControlBarShowing();

		// Halving by shift; a 1080 by 1920 view gives a center of 540, 960, used when the click
		// had no motion event.
		int nScreenCenteredX = ffvMain.getWidth() >> 1;
		int nScreenCenteredY = ffvMain.getHeight() >> 1;		
		MotionEvent motionEvent = ffvMain.getItemClickInfo().motionEvent;
		int nClickPosX = nScreenCenteredX, nClickPosY = nScreenCenteredY;
		if(motionEvent != null){
			nClickPosX = (int)motionEvent.getX();
			nClickPosY = (int)motionEvent.getY();			
		}
		boolean bIsIndicatorClicked = false;
		if(mDoItemClickWhenBindAdapter){
			bIsIndicatorClicked = true;
		}else if(!bIsFromOnPrepareOptionsMenu){
			bIsIndicatorClicked = isHitIndicator(nClickPosX, nClickPosY);
		}

		playOrLaunchMedia(index, bIsIndicatorClicked);
		// A started player or a replayed bind click leaves the bars as they are.
		if (mIsLaunchPlayer || mDoItemClickWhenBindAdapter) {
			return;
		}
		
		onRemoveMessage(20028);
		// The timer restarts only when the bars were hidden, because the toggle below is about to
		// show them.
		if (!bIsControlBarShowing) {
			onPostMessage(20028, null, 5000);
		}

		if(bIsFromOnPrepareOptionsMenu && sceneControl.isInvalidateOptionsMenu()){
			return;
		}
		
		if(image.isDrm()){    			
			if(!bIsShowSingle){
				// Bars being hidden by the toggle hide the DRM bar; bars being shown show it with
				// the indicator.
				if(bIsControlBarShowing || (mDoItemClickWhenBindAdapter && image.isDrm() && ((ImageManager.DrmMedia)image).getDrmType() == 1)){
					showDrmFileNameBar(false, false);
					ffvMain.hideDRMIndicator();
				}else{
					showDrmFileNameBar(true, false);
					ffvMain.showDRMIndicator(true);
				}
			}
		}
		if(!bIsFromOnPrepareOptionsMenu){
			toggleControlBarsVisibility();
		}

		// Bars were hidden and are now shown, so the indicator shows; when the bars were showing,
		// portrait hides it briefly and fades it back, otherwise it follows the zoom state.
		if (!bIsControlBarShowing) {
			showContentTypeIndicator(true);
		}else{
			boolean bIsHideDCIM = doHideContentTypeIndicatorTemporary(activity);
			if(!bIsHideDCIM){
				if(ffvMain.isFullScreenAndZoomed()){    				
					showContentTypeIndicator(false);
				}else{    				
					showContentTypeIndicator(true);
				}
			}
		}	
	}
	
	/**
	 * Only DRM items can be pressed; the hit test is the same one doSimulateScreenTouched uses.
	 */
	private boolean isDRMPressed(int index) {
		boolean result = false;
		MediaListAdapter adapter = mAdapter;
		if (adapter == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]adapter is null");
			return false;
		}
		GalleryMedia image = adapter.getItem(index);
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]image is null");
			return false;
		}
		FullFilmView ffvMain = mMainView;
		if (ffvMain == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]main view null");
			return false;
		}
		
		if (image.isDrm()) {
			int nScreenCenteredX = ffvMain.getWidth() >> 1;
			int nScreenCenteredY = ffvMain.getHeight() >> 1;		
			MotionEvent motionEvent = ffvMain.getItemClickInfo().motionEvent;
			int nClickPosX = nScreenCenteredX, nClickPosY = nScreenCenteredY;
			if(motionEvent != null){
				nClickPosX = (int)motionEvent.getX();
				nClickPosY = (int)motionEvent.getY();			
			}
			
			if(mDoItemClickWhenBindAdapter){
				return true;
			}else {
				return isHitIndicator(nClickPosX, nClickPosY);
			}
		}
		
		return result;
	}
	/**
	 * Only for DRM items not yet decoded and not type 1. The state is set to non-check first, and
	 * the dialog runs on the UI thread for whatever item sits at the position then. Returns true
	 * when the dialog was requested.
	 */
	private boolean showDrmConsumeDialog(final int position, final GalleryMedia image) {		
		if(image != null && image.isDrm() && !mDrmDecoded && ((ImageManager.DrmMedia)image).getDrmType() != 1){
			((ImageManager.DrmMedia)image).setDrmStateToNonCheck();
			Activity activity = mSceneControl.activityReference();
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {					
						GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(position);					
						if(img != null && img.isDrm()){
							int nDrmState = ((ImageManager.DrmMedia)img).getDrmStateWithoutDialog();
							DrmManager.showMessage(mSceneControl.activityReference(), nDrmState, img, mDrmItemClickListener);
						}
					} catch (Exception ex) {
						Log.w("SceneLocalPhotoFullscreen", "[showDrmConsumeDialog] Exception: " + ex);
					}
				}
			});		
			return true;
		}
		return false;
	}	
	/**
	 * Example: a 1080 by 1920 view with no scroll has sections 216 and 384 around (540, 960); a
	 * tap at (700, 1200) differs by 160 and 240, both below, so it hits. The view's position
	 * offsets shift the center.
	 */
	private boolean isHitIndicator(int nClickPosX , int nClickPosY){
		boolean result = false;
		FullFilmView ffvMain = mMainView;
		if(ffvMain == null){
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][isHitIndicator]main view null");
			return false;
		}		
		
		int nWidth = ffvMain.getWidth();
		int nHeight = ffvMain.getHeight();
		int nWidthSection = nWidth / 5;        
		int nHeightSection = nHeight / 5;        
		int nScreenCenteredX = nWidth >> 1;
		int nScreenCenteredY = nHeight >> 1;		
		int nScrollY = (int)ffvMain.getPosition().mY;
		int nScrollX = (int)ffvMain.getPosition().mX;
		
		// a tap within the central fifth of the view counts as an indicator hit
		boolean bIsHitIndicatorX = Math.abs(nClickPosX - nScrollX - nScreenCenteredX) < nWidthSection;
		boolean bIsHitIndicatorY = Math.abs(nClickPosY - nScrollY - nScreenCenteredY) < nHeightSection;
		boolean bIsHitDrmIndicator = false;
		boolean bIsDrmFile = false;
		try{
		// Any failure, such as no item, leaves the DRM flag false.
		bIsDrmFile = mAdapter.getItem(ffvMain.getSelectedItemPosition()).isDrm();			
		}catch(Exception ex){			
		}
	
        if(bIsDrmFile) 
        	bIsHitDrmIndicator = ffvMain.isHitDrmIndicator(nClickPosX, nClickPosY);
                    
		result = (bIsHitIndicatorX && bIsHitIndicatorY) || bIsHitDrmIndicator;
		return result;
	}

	/**
	 * With the scroll footer feature, the sliding container gets the listener that pauses
	 * auto-hide during scrolling.
	 */
	@Override
	public GalleryFooterBar onCreateFooterBar(int footerId) {
		Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar] + ");
		ISceneDisplayControl sc = mSceneControl;
	    GalleryFooterBar footer = null;
	    
	    if(sc == null || sc.activityReference() == null){
	        Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar]can't get context");
		}else{
	    	Context context = sc.activityReference();
	        if(CustFeatureItem.enableScrollFooterBar()){
	            footer = GalleryFooterBar.makeFooter(context, 3);
	            
	            ViewGroup rootView = footer.getRootView();
	            if(rootView != null){
	                View viewContainer = rootView.findViewById(R.id.gallery_sliding_footer_container);
	                if(viewContainer != null && viewContainer instanceof CrabWalkView){
	                    ((CrabWalkView)viewContainer).setOnScrollListener(mSlidingFooterScrollListener);
	                }
	            }	            
	        }else{
	            footer = GalleryFooterBar.makeFooter(context, 1);
	        }    
	        // Background style 8 is set for both footer kinds.
	        footer.setBackgroundStyleMode(8);
		}
	    return footer;
	}
	
	/**
	 * Rebuilds buttons for the current item: corrupted items get only remove or delete and
	 * details; others get share (flag), delete or remove, trim for local non-DRM plain videos when
	 * a trim app exists, download for online items, one button per plugin that supports the item,
	 * and more (flag). Any open quick tip is then re-placed.
	 */
	@Override
	public void onRefreshFooterBar(GalleryFooterBar footer) {
		if (Constants.DEBUG) {
			Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar] + ");
		}
        ISceneDisplayControl sc = mSceneControl;
        MediaListAdapter adapter = mAdapter;
        if(adapter == null || sc == null || sc.activityReference() == null){
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get context");
        }else{
        	ContextThemeWrapper context = sc.activityReference();
	        int selectedIndex = mMainView.getSelectedItemPosition();
	
	        GalleryMedia image = adapter.getItem(selectedIndex);
	
	        if (image == null) {
	            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get image at index " + selectedIndex);
	        } else {
	        	synchronized (mCompareGalleryMedia){
					mCompareGalleryMedia.update(image);
				}
	            footer.clear();
	            footer.setDividerEnabled(false);
	            
	
	            GalleryCollection collection = adapter.getCollection();
	            boolean isWmdrm = "video/x-wmv-drm".equals(image.getMimeType());
	            
	            boolean isDRM = image.isDrm() || isWmdrm;
	            boolean enableDelChinaSenseVersion = !image.isCloud();
	            boolean isCloudImage = image.isCloud();
	            boolean isTagPath = collection.isUserTag();
	            // Online items cannot be deleted, but collections that support remove, and tag
	            // collections, still get a remove button.
	            boolean enableDel = (isCloudImage == false);

	            if (image.isCorrupted()) {
	                boolean supportRemove = collection.supportRemove();
	                if (supportRemove || isTagPath) {
	                    footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(), R.string.gallery_comm_va_remove);
	                } else if (enableDel) {
	                    footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(), R.string.footer_bar_delete);
	                }
	
	                footer.addButton(context, 0, 11, CustSkinnable.getDrawable_Info_Dark_Rest(), R.string.footer_bar_details);
	            } else {
	                if (CustFeatureItem.enableChinaSenseCustomization()) {
	                    if (image.isSharable(context) && !isWmdrm) {
	                        footer.addDefaultButton(context, 0, 1);
	                    }
	                } 
	                boolean supportRemove = collection.supportRemove();
	                if (enableDel || supportRemove || isTagPath) {
	                    FooterButton button = (FooterButton)footer.addDefaultButton(context, 0, 2);
	                    if ((supportRemove || isTagPath) && button != null) {
	                        button.setTextResource(R.string.gallery_comm_va_remove);
	                    } 
	                }

					if (enableDelChinaSenseVersion && image.isVideo() && !(image.isZoe()) && !(image.isSemiVideo(context)) && !isDRM){
							boolean isTrimExists = CustFeatureItem.isTrimExists(context);
							if(isTrimExists){
								FooterButton button = (FooterButton)footer.addDefaultButton(context, 0, 14);
							}
					}					

					if(image.isCloud()){
		                footer.addButton(context, 0, 95, R.drawable.icon_btn_download_dark, R.string.gallery_download);
		            }
	                if (mPluginList != null) {
	                    for (PluginSpecWrapper item : mPluginList) {
	                        if (item.isPluginSupportedMedia(context, image)) {
	                        	FooterButton button = (FooterButton) footer.addButton(context, 0, item.getControlId(), 0, 0);
	                        	button.setImageDrawable(item.getIcon());
	                        	button.setTextString(item.getTitle());
	                        }
	                    }
	                }
	                if (CustFeatureItem.enableChinaSenseCustomization()) {
	                	footer.addButton(context, 0, 17, R.drawable.icon_btn_menu_dark, R.string.footer_bar_more);
	                }
	                // The footer was rebuilt, so a tip anchored to an old button is moved to the
	                // new one.
	                invalidateQuickTipsIfNeeded();   
	            }
	
	        }
        }
	}

	
	@Override
	public boolean requestFooterBar() {
		return true;
	}

  /**
   * Requests handled: 32520 effect, 5225 edit date, 5050 and 5051 results with a uri string, 5052
   * plugins, 5208 folder picker, 32512 crop, 34819 share chooser, 55536 DMC. Except 32520's bar
   * handling and 5225, only RESULT_OK is acted on.
   */
  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult] + ");
    Activity activity = (mSceneControl == null) ? null : mSceneControl.activityReference();

    // Runs for any result code; the effect itself is handled below only when the result is OK.
    if (requestCode == 32520) {
      // back from effect: show control bars and hide them again after 5 secs
      mSkipHideControlBarFlow = true;
      onRemoveMessage(20028);
      showControlBars();
      onPostMessage(20028, null, 5000);
    }

    if (requestCode == 5225) {
      // Result 3 and RESULT_CANCELED are both treated as no change; the log calls them a future
      // date pick or a cancel.
      if (3 != resultCode && Activity.RESULT_CANCELED != resultCode) {
        if (activity != null && activity instanceof ActivityMainTabHost) {
          ActivityMainTabHost actMainTabHost = (ActivityMainTabHost) activity;

          Bundle bundle = new Bundle();
          // The host's hashCode goes out as key_local_broadcast_sender_id with the reload request.
          bundle.putInt("key_local_broadcast_sender_id", actMainTabHost.hashCode());
          actMainTabHost.onNotifyReload(0, bundle);
        }

        // OK leaves the viewer; other results mark the adapter changed and clear its intermediate
        // data so it reloads.
        if (Activity.RESULT_OK == resultCode) {
          onPostBack();
          Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] simulate backkey to leave. isSuccess = ", resultCode, ", requestCode = ", requestCode);
        } else {
          MediaListAdapter adapter = mAdapter;
          GalleryCollection gCollection = (adapter == null) ? null : adapter.getCollection();

          if (null == gCollection) {
            Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] gCollection is Null.  isSuccess = ", resultCode, ", requestCode = ", requestCode, ", isNull(mAdapter) = ", (null == mAdapter));
          } else {
            adapter.setObservedDataChange(); // for synchronize adapter and backend collection system
            adapter.setIntermediateDataBundle(null);
            Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult][EDIT_DATE] do-Reload  isSuccess = ", resultCode, ", requestCode = ", requestCode);
          }
        }
      } else {
        Log.d2("SceneLocalPhotoFullscreen", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode, ", requestCode = ", requestCode);
      }
    } else if (Activity.RESULT_OK == resultCode) {
      switch (requestCode) {
        case 5050:
        case 5051:
          MediaListAdapter adapter = mAdapter;
          if (null == data || null == adapter) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]data or adapter is null");
          } else {
            // The new item's uri comes as a string extra named data; it is set on the collection
            // and consumed by notifyDataSetChanged.
            String strUri = data.getStringExtra("data");
            if (strUri==null) {
              Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult]strUri is null");
            } else {
            mEffectedUri = Uri.parse(strUri);

            GalleryCollection collection = mAdapter.getCollection();
            collection.setNewAddedUri(mEffectedUri);
            adapter.setIntermediateDataBundle(null);
            mDoReloadWhenLoadComplete = true;
          }
          }
          break;

        case 5052:
          onActivityResult_GalleryPlugin(data);
          break;

        case 5208:
          if(null == data){
          Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][MSG_FILE_OPERATION_FOLDER_PICKER]data is null");
          }else{
          String targetLocation = data.getStringExtra("file_operation_target_folder_location");
          if (mFileOPMgr != null) {
            mFileOPMgr.doCopyMoveOperation(targetLocation);
          }
          }
          break;

        case 32512:
          onActivityResult_CROP_NONE(resultCode, data);
          break;

        case 32520:
          onActivityResult_EFFECT(resultCode, data);
          break;

        // Stored only; startShare acts on it in onResume.
        case 34819:
          mShareData = data;
          break;

        case 55536:
          if(null == data){
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult][RESULT_PHOTO_DMC]data is null");
            break;
          }
          // Syncs the index reported back, or the current one, into the activity intent before
          // going to the thumbnail scene.
          int newIndex = data.getIntExtra("itemIndex", mMainView.getSelectedItemPosition());
          onLastViewItemSyncIntent(newIndex, mSceneControl.activityIntent());
          gotoFragment(null, getThumbnailSceneId(), true);
          break;

        default:
          break;
      }

      Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][RotateListener][onActivityResult] - ");
    }
  }

  /**
   * Routes a chooser result: Zoe items go through extraction and online items through download,
   * each ending in the listener's share; a collection share fills the memory intent and starts it
   * directly; anything else shares the item's uri as is.
   */
  private void startShare() {
    if(null == mSceneControl){
      Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. mSceneControl=null");
      return;
    }
    Activity activity = mSceneControl.activityReference();
    if ((mMainView != null) && (mAdapter != null) && (activity != null) && (mShareData != null)) {
      Intent data = mShareData;
      Log.d("SceneLocalPhotoFullscreen", "[startShare] share data=" + data);
      mShareData = null;

      int selectedPos = mMainView.getSelectedItemPosition();
      GalleryMedia image = mAdapter.getItem(selectedPos);
      synchronized (mCompareGalleryMedia) {
        // The remembered item wins over the selected position when it can still be found.
        int newPos = mAdapter.getMediaIndex(mCompareGalleryMedia);
        if (newPos > -1) {
          image = mAdapter.getItem(newPos);
        }
      }

      if (image == null) {
        Log.d("SceneLocalPhotoFullscreen", "[startShare] can't share: media is null!");
        return;
      }

      IComparableRI ri = mShareManager.convertRI(activity, data);
      if (ri == null) {
        Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, ri=null");
        return;
      }

      Intent shareIntent = ri.createIntent();
      if (shareIntent == null) {
        Log.d("SceneLocalPhotoFullscreen", "[startShare] Can't share, shareIntent null, ri=" + ri.toString());
        return;
      }

      // The target package name is put on the intent under SharedAdapter.KEY_PACKAGE.
      shareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);

      boolean isShareMemory = ("com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) ? true : false;

      if ((mZoeImageProcessorManager != null) && (image.isZoe() == true) && (true != isShareMemory)) {
        int shareType = ri.getSupportType();
        if ("com.android.nfc".equals(ri.getPackageName())) {
          // The nfc package gets share type 65537 instead of its own.
          shareType = 65537;
        }
        mShareManager.onPrepareZoeShareIntent(shareIntent, -1, shareType);

        mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
        mZoeImageProcessorManager.OnMenuItemSelected(2, image, shareIntent);
      } else if ((mOnlineImageProcessorManager != null) && (image.isCloud() == true) && (true != isShareMemory)) {
        mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
        mOnlineImageProcessorManager.OnMenuItemSelected(2, image, shareIntent);
      } else if (true == isShareMemory) {
        onPrepareShareMemory(shareIntent, image);
        try {
          activity.startActivity(shareIntent);
        } catch (Exception e) {
          Log.w("SceneLocalPhotoFullscreen", "[onClickShareItemSelected] exception: " + e);
        }
        GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
      } else {
        MenuManager.doShareSingleMedia(activity, shareIntent, image.getUri(), image.getMimeType());
      }

    } else {
      Log.d("SceneLocalPhotoFullscreen", "[startShare] fail to share. activity="+activity+", mShareData"+mShareData);
    }
  }

  /**
   * Scans the cropped file when the result carries a filePath, so the media store sees it.
   */
  protected void onActivityResult_CROP_NONE(int resultCode, Intent data) {
    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE] + ");

    if (mSceneControl == null) {
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE]mSceneControl is null");
      return;
    }
    Activity activity = mSceneControl.activityReference() ;
    if(activity == null){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE]activity is null");
      return;
    }
    if(null == data){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE]data is null");
      return;
    }

    Bundle extras = data.getExtras();
    String dst_file_path = (extras == null) ? null : extras.getString("filePath");
    if (dst_file_path != null) {
      MediaScannerRes.SyncScanSingleFile(activity, dst_file_path, "image/jpeg");
    }

    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult_CROP_NONE] - ");
  }

  /**
   * A save over the same path is a rotation and is applied in place; a different path means a new
   * item, whose uri comes in the result's action and is jumped to after the reload.
   */
  protected void onActivityResult_EFFECT(int resultCode, Intent data) {
    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT] + ");

    if (mSceneControl == null) {
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]mSceneControl is null");
      return;
    }
    Activity activity = mSceneControl.activityReference() ;
    if(activity == null){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]activity is null");
      return;
    }
    if(null == data){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]data is null");
      return;
    }

    Bundle extras = data.getExtras();
    if(extras == null){
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]extras is null");
      return;
    }
    // Orientation of saved path has been changed.
    int orientation = data.getIntExtra("degree", 0);
    String dst_file_path = extras.getString("filePath");

    MediaListAdapter adapter = mAdapter;
    if (adapter == null) {
      Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT] adapter is null");
      return;
    }
    // compare the saved path to find the post-effect media item
    if (dst_file_path != null && mCompareGalleryMedia != null) {
      boolean bIsTheSamePath = false;
      int newPos = -1;
      synchronized (mCompareGalleryMedia) {
        if (dst_file_path != null && dst_file_path.equals(mCompareGalleryMedia.getDataPath())) {
          bIsTheSamePath = true;
        }
        newPos = adapter.getMediaIndex(mCompareGalleryMedia);
      }

      if (bIsTheSamePath) {
        if (newPos > -1) {
          GalleryMedia media = adapter.getItem(newPos);
          updateMainViewAndAdapterForImageRotate(adapter, orientation, newPos, true);
          long sortBase = -1;
          if (media != null) {
            sortBase = media.getSortBase();
          } else {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onActivityResult_EFFECT]media is null,index= " + newPos);
          }
          notifyImageRotated(activity, dst_file_path, orientation, sortBase);
        }
      } else {
        // cross one image(pre-edit) to the other(post-edit)
        String newUri = data.getAction();
        mEffectedUri = Uri.parse(newUri);
        GalleryCollection collection = mAdapter.getCollection();
        collection.setNewAddedUri(mEffectedUri);
        adapter.setIntermediateDataBundle(null);
        mDoReloadWhenLoadComplete = true;
      }
    }

    // notify adapter that the observed content has changed
    adapter.setObservedDataChange();
  }

  /**
   * Applies a plugin's result: the first deleted uri is removed from the collection, the first
   * added uri is added, and the target uri becomes mEffectedUri for the jump after the reload.
   * Extra uris in either list are only logged.
   */
  protected void onActivityResult_GalleryPlugin(Intent data) {
    MediaListAdapter adapter = mAdapter;
    if (null == data || null == adapter) {
      Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] data or adapter is null");
    } else {
      GalleryCollection collection = adapter.getCollection();
      if (collection == null) {
        Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] collection is null");
        return;
      }

      Bundle bundle = data.getExtras();
      if (bundle == null) {
        Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] extras is null");
        return;
      }

      Uri targetUri = (Uri) bundle.getParcelable("key_result_target");
      Uri delUri = null;
      Uri addUri = null;
      int count = 0;
      ArrayList<Uri> delUriArray = bundle.getParcelableArrayList("key_result_delete");
      ArrayList<Uri> addUriArray = bundle.getParcelableArrayList("key_result_add");
      if (delUriArray != null) {
        count = delUriArray.size();
        if (count > 0) {
          delUri = delUriArray.get(0);
          if (count > 1) {
            Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delete uri count is " + count);
          }
        }
      }
      if (addUriArray != null) {
        count = addUriArray.size();
        if (count > 0) {
          addUri = addUriArray.get(0);
          if (count > 1) {
            Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] add uri count is " + count);
          }
        }
      }

      if (delUri != null) {
        int pos = adapter.getLocalMediaIndexByUri(delUri);
        if (pos >= 0) {
          GalleryMedia galleryMedia = adapter.getItem(pos);
          if (galleryMedia != null) {
            ArrayList<GalleryMedia> arrayList = new ArrayList<GalleryMedia>(1);
            arrayList.add(galleryMedia);
            collection.setRemoveResult(arrayList);
          }
        } else {
          Log.w("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delUri position not found.");
        }
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delUri is " + delUri);
      } else {
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] delUri is null");
      }

      if (addUri != null) {
        collection.setNewAddedUri(addUri);
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] addUri is " + addUri);
      } else {
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] addUri is null");
      }

      if (targetUri != null) {
        mEffectedUri = targetUri;
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] targetUri is " + targetUri);
      } else {
        Log.d("SceneLocalPhotoFullscreen", "[onActivityResult_GalleryPlugin] targetUri is null");
      }

      adapter.setIntermediateDataBundle(null);
      mDoReloadWhenLoadComplete = true;
    }
  }

  @Override
  public int getEnvironmentRenderOrder() {
    return 3;
  }

  /**
   * Hides the system UI on the UI thread unless the activity is finishing.
   */
  private void onHideDownloadStatus() {
    if (null == mSceneControl) {
      // that means scene is not available
      return;
    }
    final Activity activity = mSceneControl.activityReference();
    if (activity != null) {
      if (!activity.isFinishing()) {
        
        activity.runOnUiThread(new Runnable() {
          @Override
          public void run() {
            WindowHelper.hideSystemUI(activity);
          }
        });
      }
    }
  }
  
  
  /**
   * Hiding the bars also hides the system UI.
   */
  @Override
  protected void hideControlBars() {
    super.hideControlBars();
    onHideDownloadStatus();
  }
  
  /**
   * Hiding through the toggle also hides the system UI.
   */
  @Override
  protected void toggleControlBarsVisibility() {
    if(mControlBarMgr != null) {    
      boolean isShowing = mControlBarMgr.isControlBarShowing();
      if (true == isShowing) {
        onHideDownloadStatus(); 
      }
    }
    super.toggleControlBarsVisibility();
  }
  
  /**
   * Returns false without handling anything when the activity is gone or finishing; unknown ids go
   * to the base class.
   */
  @Override
  public boolean onMessage(Message message) {
    boolean returnValue = true;

    if (mSceneControl == null) {
      return false;
    }
    Activity activity = mSceneControl.activityReference();
    if (activity == null || activity.isFinishing()) {
      return false;
    }

    switch (message.what) {
      case 5034:
        // Sent one second after an item is entered; corrupted items get no weight action.
        GalleryMedia img = mAdapter.getItem(message.arg1);
        if (img != null && !img.isCorrupted()) {
          MediaWeightHandler.pushAction((int) img.Id(), 12, img.isVideo(), 1, img.isCorrupted());
        }
        break;
      case 20702:
        if (mDimensionLinkHelper != null) {
          mDimensionLinkHelper.dimissDimensionDialog();
        }
        showShare(null, (GalleryMedia) message.obj);
        break;
      // Hides the bars, DRM bar and DRM indicator. The indicator is hidden here only when zoomed
      // and it was not already hidden for a moment in portrait.
      case 20028:
        if (!doHideContentTypeIndicatorTemporary(activity))
          if (mMainView.isFullScreenAndZoomed())
            showContentTypeIndicator_inUIThread(false);
        hideControlBars();
        showDrmFileNameBar(false, false);
        mMainView.hideDRMIndicator();

        onHideDownloadStatus();
        break;
      case 20040:
        break;
      case 20042:
        // The fade runs only once after a temporary hide.
        if (mNeedContentTypeIndicatorFadeIn && mIndicatorFadeInAnimation != null) {
          mIndicatorFadeInAnimation.cancel();
          mIndicatorFadeInAnimation.reset();
          if (mContentTypeIndicator instanceof View)
            mContentTypeIndicator.startAnimation(mIndicatorFadeInAnimation);
          mNeedContentTypeIndicatorFadeIn = false;
        }
        showContentTypeIndicator_inUIThread(true);
        break;
      case 20043:
        mNeedContentTypeIndicatorFadeIn = false;
        if (mIndicatorFadeInAnimation != null) {
          mIndicatorFadeInAnimation.cancel();
          mIndicatorFadeInAnimation.reset();
        }
        showContentTypeIndicator_inUIThread(false);
        break;
      case 20045:
        if (LayoutConstants.isFULLHDOrHigher(activity.getApplicationContext())) {
          onDecodeExtremeQuality(message);
        }
        break;
      // Shows the bars, the indicator and, for DRM items outside single-item collections, the DRM
      // bar and indicator.
      case 20055:
        // hide the control bars again if the screen is untouched for 5 secs
        onRemoveMessage(20028);
        onPostMessage(20028, null, 5000);

        showContentTypeIndicator_inUIThread(true);
        showControlBars();

        MediaListAdapter adapter = mAdapter;
        if (adapter != null) {
          boolean isSingleCollection = (adapter != null && adapter.getCollection() instanceof SingleCollection) ? true : false;
          boolean isCurrentMediaDRM = false;
          FullFilmView mainView = mMainView;
          if (mainView != null) {
            // retrieve current media item
            GalleryMedia mediaData = adapter.getItem(mainView.getSelectedItemPosition());
            if (mediaData != null) {
              isCurrentMediaDRM = mediaData.isDrm();
            }
            if (isSingleCollection == false && isCurrentMediaDRM == true) {
              showDrmFileNameBar(true, false);
              mainView.showDRMIndicator(true);
            }
          }
        }
        break;
      case 20063:
        invalidateIndicatorForCameraFeature();
        break;
      case 20303:
        onScrollStateChange(message);
        break;
      default:
        returnValue = super.onMessage(message);
    }
    return returnValue;
  }
  
  /**
   * Only acts when the posted index is still the selected one, so a late message after paging is
   * ignored.
   */
  private void onDecodeExtremeQuality(Message message) {
    if(mMainView != null) {
      int itemIndex  = (Integer) message.obj;
      int selectedItemPosition = mMainView.getSelectedItemPosition();
      if(itemIndex == selectedItemPosition) {
        if(!mMainView.setExtremeQualityItemIndex(itemIndex)) {
          Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onDecodeExtremeQuality] setExtremeQualityItemIndex fail.");
        }
      }
    }
  }

    private void onScrollStateChange(Message message) {
        int state = (Integer) message.obj;
        // 0: idle, 2: scrolling
        if (state == 0) {
            onScrollStateIDLE();
        } else if (state == 2) {
            onScrollStateScroll();
        }
    }

    /**
     * The lock matches every other reader of mCompareGalleryMedia; a failure is logged and the old
     * value kept.
     */
    private void onScroll(int pos) {
        synchronized (mCompareGalleryMedia) {
            try {
                mCompareGalleryMedia.update(mAdapter.getItem(pos));
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "onScroll fail", e);
            }
        }
    }

    @Override
    protected int getDLNAOutputIndex() {
        if (mAdapter != null && mMainView != null) {
            return mMainView.getSelectedItemPosition();
        }
        return -1;
    }

    /**
     * Resolution order: VIEW_FOLDER queries by uri; a camera launch with empty or "null" data, or
     * whose newest item is not the camera file, queries by the camera file; otherwise the scene
     * bundle's itemIndex, corrected by key_source_image. A restored activity then overrides with
     * the saved path, sort base and index. The result is clamped to 0..count-1, so an empty
     * adapter gives -1.
     */
    private int getStartupIndex() {
        Intent intent = mSceneControl.activityIntent();
        if (intent == null || mAdapter == null) {
            return 0;
        }
        String action = intent.getAction();
        Uri uri = intent.getData();
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]: " + action);

        String curPath = intent.getStringExtra("camera_last_file_path");
        // The camera path is turned into a file uri for queryPosByUri.
        Uri cameraFileUri = (curPath == null) ? null : Uri.parse("file://" + curPath);
        GalleryMedia latestPhoto = mAdapter.getItem(0);
        String latestPhotoPath = (latestPhoto == null) ? null : latestPhoto.getDataPath();

        // Also equal when both paths are null.
        boolean isLatestPathEqualsToCameraPath =
                (latestPhotoPath != null && latestPhotoPath.equals(curPath))
                        || (latestPhotoPath == null && curPath == null);

        int pos = 0;
        if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
            pos = mAdapter.queryPosByUriFromFileManager(uri);
        } else if (true == "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)
                && (true == Uri.EMPTY.equals(uri) || true == Uri.parse("null").equals(uri)
                || !isLatestPathEqualsToCameraPath)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]start query");
            long queryTime = SystemClock.elapsedRealtime();
            pos = mAdapter.queryPosByUri(cameraFileUri);
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]find pos= " + pos + ",query time ="
                    + (SystemClock.elapsedRealtime() - queryTime));
        } else if (mSceneBundle == null) {
            pos = 0;
        } else {
            pos = mSceneBundle.getInt("itemIndex", 0);
            GalleryMedia sourceMedia = mSceneBundle
                    .<GalleryMedia> getParcelable("key_source_image");
            // The index may be stale after a reload, so the source item is searched and wins when
            // found.
            if (sourceMedia != null && !sourceMedia.equals(mAdapter.getItem(pos))) {
                int searchPos = mAdapter.getMediaIndex(sourceMedia);
                if (searchPos > -1)
                    pos = searchPos;
            }
        }

        // restore the fullscreen position saved in the intent
        if (intent.getBooleanExtra("restore_is_activity_restore", false)) {
            int restorePhotoLeavingFullScreenIndex = intent.getIntExtra(
                    "restore_leaving_fullscreen_photo_index", -1);
            String restorePhotoLeavingFullScreenPath = intent
                    .getStringExtra("restore_leaving_fullscreen_photo_path");
            long restorePhotoLeavingFullScreenSortBase = intent.getLongExtra(
                    "restore_leaving_fullscreen_photo_sort_base", -1);
            if (-1 != restorePhotoLeavingFullScreenIndex
                    && null != restorePhotoLeavingFullScreenPath && -1 != restorePhotoLeavingFullScreenSortBase) {
                pos = getMatchedAdapterItemIndex(restorePhotoLeavingFullScreenPath,
                        restorePhotoLeavingFullScreenSortBase,
                        restorePhotoLeavingFullScreenIndex);
            }

            // When the saved item cannot be matched the saved index itself is used.
            if (0 > pos) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]can't get matched adapter item index. ");
                pos = restorePhotoLeavingFullScreenIndex;
            }

            // we should remove the intent's restore info, or it will
            // be restored again
            OnSaveInstanceHelper.removeRestoreFullScreenInfoFromIntent(intent);
        }

        if (pos < 0) {
            pos = 0;
        }

        int count = mAdapter.getCount();
        if (count <= pos) {
            Log.w("SceneLocalPhotoFullscreen", "Item count : " + count + " current pos: " + pos + ", need reset pos.");
            pos = count - 1;
        }

        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][getStartupIndex]: " + pos);

        // Writes the resolved index back to the scene bundle and drops key_source_image, so a
        // re-bind starts at the same item without searching again.
        if (mSceneBundle != null) {
            GalleryMedia image = mAdapter.getItem(pos);
            if (image != null) {
                synchronized (mCompareGalleryMedia) {
                    mCompareGalleryMedia.update(image);
                }
            }
            mSceneBundle.putInt("itemIndex", pos);
            mSceneBundle.remove("key_source_image");
        }
        return pos;
    }

    public boolean isFileCachable() {
        return true;
    }

    /**
     * The indicator hides at the start of an animation while the item is unzoomed.
     */
    public void onAnimationBegin() {
        mMainView.getSelectedItemPosition();
        if (true == mIsForeground && mMainView.isFullScreenAndZoomed() == false) {
            showContentTypeIndicator(false);
        }
    }

    /**
     * The indicator returns at the end of an animation only in full screen and unzoomed.
     */
    public void onAnimationEnd() {
        mMainView.getSelectedItemPosition();
        if (true == mIsForeground
                && mMainView.isFullScreen() == true
                && mMainView.isFullScreenAndZoomed() == false) {
            showContentTypeIndicator(true);
        }
    }

    public void onAnimationSwitched() {
        mMainView.getSelectedItemPosition();
    }

    @Override
    public boolean supportDLNA() {
        return true;
    }

    /**
     * DRM items are never sent to a renderer; otherwise only supported renderer models switch
     * output.
     */
    @Override
    public void onDMRSelected(String rendererID, String rendererName, int modelIndex) {
        if (mAdapter == null || mMainView == null) {
            Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] mAdapter = ", (mAdapter == null), ", mMainView = ", (mMainView == null));
            return;
        }

        GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());
        if (image != null && image.isDrm()) {
            Log.d2("SceneLocalPhotoFullscreen", "[onDMRSelected] image.isDrm() = true");
            return;
        }

        if (DLNAHelper.isSupportedDLNARenderer(modelIndex)) {
            onDMRChanged(rendererID);
        }
    }

    /**
     * A disconnected storage cancels file operations with a storage problem state; a saved
     * screenshot refreshes the adapter. Returns false only when a screenshot arrives without an
     * adapter.
     */
    @Override
    public boolean onBroadcastReceive(Context context, Intent intent) {

        if (DeviceStorageManager.isStorageDisconnected(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBroadcastReceive] ACTION_MEDIA_UNMOUNTED");
            if (mFileOPMgr != null) {
                mFileOPMgr.setStorageProblemState();
                mFileOPMgr.cancel();
            }
        }

        if (HelperUtil.isScreenshotSaved(intent)) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onBroadcastReceive] ACTION_SCREENSHOT_SAVED");
            if (mAdapter == null) {
                return false;
            }
            mAdapter.notifyDataSetChanged();
        }

        return true;
    }

    /**
     * Using the given image id to seek whether it is in the adapter or not.
     *
     * @param imageID the image id of the image that you want to seek.
     * @param seekBeginPos the position is the begin to seek.
     * @param adapter the adapter to seek in.
     * @return if it is found in the adapter, it will return the position of the image in the adapter,
     *         -1 if the adapter is empty, else seekBeginPos.
     */
    private int seekImageIdInAdapter(long imageID, int seekBeginPos, MediaListAdapter adapter) {
        if (0 > imageID) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter]imageID=" + imageID
                    + ",return seekBeginPos=" + seekBeginPos);
            return seekBeginPos;
        }
        if (null == adapter) {
            Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter]null adapter, return seekBeginPos="
                    + seekBeginPos);
            return seekBeginPos;
        }

        int count = adapter.getCount();

        if (0 >= count) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter]count <= 0");
            return -1;
        }

        ImageManager.IImageList imageList = adapter.getImageList();

        if (null == imageList) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][seekImageIdInAdapter] no image list...");
            return seekBeginPos;
        }

        // Wraps around: searches from seekBeginPos to the end, then from 0 up to seekBeginPos.
        // Example: 10 items, start 7: checks 7, 8, 9, then 0 through 6.
        for (int searchingOffset = seekBeginPos; searchingOffset < count; searchingOffset++) {
            GalleryMedia image = imageList.getMediaAt(searchingOffset);
            if (null != image && imageID == image.Id()) {
                return searchingOffset;
            }
        }

        for (int searchingOffset = 0; searchingOffset < seekBeginPos; searchingOffset++) {
            GalleryMedia image = imageList.getMediaAt(searchingOffset);
            if (null != image && imageID == image.Id()) {
                return searchingOffset;
            }
        }

        return seekBeginPos;
    }

    /*
     * Implement INfcSupport interface for NFC
     */
    public void initNfcAdapter(Activity activity) {
        Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter]");
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] activity is null");
            return;
        }

        mNfcAdapter = NfcAdapter.getDefaultAdapter(activity);
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initNfcAfapter] could not get NFC adapter");
            return;
        }

        NfcAdapter.CreateBeamUrisCallback cbk = new NfcAdapter.CreateBeamUrisCallback() {

            @Override
            public Uri[] createBeamUris(NfcEvent event) {
                // Falls back to the default launch message whenever no item can be sent: no view,
                // adapter or activity, a finishing activity, DRM or corrupted items, or no uri.
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris]");
                Uri[] uris = null;
                if (mNfcAdapter == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] Nfc adapter is null");
                    return uris;
                }
                if (mMainView == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mMainView is null");
                    return uris;
                }
                if (mAdapter == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] mAdapter is null");
                    return uris;
                }
                if (mSceneControl == null || mSceneControl.activityReference() == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] mSceneControl or mSceneControl.activityReference() is null");
                    return uris;
                }
                Activity activity = mSceneControl.activityReference();
                if (activity.isFinishing()) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][createBeamUris] activity is finishing");
                    return uris;
                }
                int index = ((FullFilmView) mMainView).getSelectedItemPosition();
                GalleryMedia image = ((MediaListAdapter) mAdapter).getItem(index);
                if (image == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] image is null, use default behavior!");
                    setNfcNdefPushMessage(activity);
                    return uris;
                }
                if (image.isDrm() || image.isCorrupted()) {
                    Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] Do not support drm, burst, corrupted image, use default behavior!");
                    setNfcNdefPushMessage(activity);
                    return uris;
                }
                Uri imageUri = image.getUri();
                if (imageUri == null) {
                    Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                            + "[createBeamUris] imageUri is null, use default behavior!");
                    setNfcNdefPushMessage(activity);
                    return uris;
                }
                boolean isNewZoe = image.isZoe() & image.isVideo();
                mUrisForNFC = null;
                // Extraction finishes in NfcZoeExtractionProcessListener, which fills mUrisForNFC;
                // in this call mUrisForNFC is still null, so the default message is set and null
                // is returned.
                if (isNewZoe) {
                    // a Zoe has to be extracted first, hand it to the extraction processor
                    if (mNfcZoeExtractionProcessListener == null) {
                        mNfcZoeExtractionProcessListener = new NfcZoeExtractionProcessListener();
                    }
                    Intent intent = new Intent();
                    intent.setDataAndType(imageUri, image.getMimeType());
                    intent.putExtra("zoe_convert_type", 2);
                    ArrayList<Uri> uriList = new ArrayList<Uri>(1);
                    uriList.add(imageUri);
                    intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
                    ZoeExtractionProcessor.startProcess(activity, intent,
                            mNfcZoeExtractionProcessListener);
                } else {
                    // only send files that the media provider knows, or use
                    // the default behavior instead
                    imageUri = MediaProviderHelper.convertToMPUri(imageUri, image.isVideo());

                    if (imageUri == null) {
                        Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen]"
                                +
                                "[createBeamUris] can't convert to MP, use default behavior!");
                        setNfcNdefPushMessage(activity);
                        return uris;
                    }
                    String scheme = imageUri.getScheme();
                    // Only file and content uris are offered.
                    if ("file".equals(scheme)
                            || "content".equals(scheme)) {
                        mUrisForNFC = new Uri[] {
                            imageUri
                        };
                    }
                }
                if (mUrisForNFC != null) {
                    uris = mUrisForNFC;
                } else {
                    setNfcNdefPushMessage(activity);
                }

                return uris;
            }
        };
        mNfcAdapter.setBeamPushUrisCallback(cbk, activity);
    }

    /**
     * Clears beam uris and pushes LAUNCH_ALBUM_MESSAGE; initNfcAdapter is tried again when the
     * adapter is missing.
     */
    public void setNfcNdefPushMessage(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] activity is null");
            return;
        }
        if (mNfcAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][setNfcNdefPushMessage] Nfc adapter is null");
            initNfcAdapter(activity);
        }
        if (mNfcAdapter != null) {
            NdefMessage message = INfcSupport.LAUNCH_ALBUM_MESSAGE;
            // When no images need to be sent
            mNfcAdapter.setBeamPushUris(null, activity);
            mNfcAdapter.setNdefPushMessage(message, activity);
        }

    }

    public void disableNfcBeamPushUris(Activity activity) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris]");
        }
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][disableBeamPushUris] activity is null");
            return;
        }
        setNfcNdefPushMessage(activity);
    }

    /**
     * Adapter refreshes are skipped while mSkipRefreshAdapter is true.
     */
    @Override
    protected void checkAdapterDataSetChange() {
        if (mSkipRefreshAdapter) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][checkAdapterDataSetChange]skip check...");
        } else {
            super.checkAdapterDataSetChange();
        }
    }
    
	/**
	 * Builds the player bundle for the current collection, then only when the tap hit the
	 * indicator launches by type in order: online video, semi video, plain video, Zoe, DRM consume
	 * dialog, panorama, 3D macro. mIsLaunchPlayer is reset first and set for plain video, Zoe, the
	 * DRM dialog, panorama and 3D macro.
	 */
	private void playOrLaunchMedia(int position, boolean bTapOnIndicator) {
        MediaListAdapter adapter = mAdapter;
        if (adapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "adapter is null");
			return;
		}
		
		GalleryMedia image = adapter.getItem(position);
        if (image == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "image is null");
			return;
		}
           
		ISceneDisplayControl usc = mSceneControl;
		if (usc == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "sceneControl is null");
			return;
		}
			
		Activity activity = usc.activityReference();
		if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][playVideoORGif]" + "activity is null");
			return;
		}

		GalleryCollection c = adapter.getCollection();
		Bundle bundle = new Bundle();
		bundle.putInt("index_id", position);
		bundle.putInt("collection_source", c.getSourceType());
		bundle.putString("folder_type", c.getType());
		bundle.putString("key_folder_name", c.getDisplayName());
		bundle.putString("key_bucket_id", c.getId());
		bundle.putString("position", String.valueOf(position));
		if (mIsBypassPinCode) {
			bundle = appendRelaunchGalleryData(bundle);
		}

		mIsLaunchPlayer = false;
		if (!bTapOnIndicator) {
			return;
		}

		if (image.isCloud() && image.isVideo()) {
			PPManager ppMgr = new PPManager(activity);
			ppMgr.playVideo(activity, image);
		} else if (image.isSemiVideo(activity)) {
			String mime = image.getMimeType();
			Uri mpImageUri = MediaProviderHelper.convertToMPUri(image.getUri(), mime);
			if (mpImageUri == null || mime == null) {
				Log.w("SceneLocalPhotoFullscreen", "[playOrLaunchMedia] semi video uri: " + mpImageUri + " mime: " + mime);
				return;
			}
			Intent intentSemiVideo = new Intent();
			intentSemiVideo.setDataAndType(mpImageUri, mime);
			// Bypass launches start the semi video player in a new cleared task and finish this
			// activity afterwards.
			if (mIsBypassPinCode) {
				intentSemiVideo.putExtra("key_gallery_extras", bundle.getBundle("key_gallery_extras"));
				intentSemiVideo.putExtra("need_relaunch_gallery", true);
				intentSemiVideo.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			try {
				//For Semi-Video
				HyperlapsePluginUtil.launchForSemiVideo(activity, intentSemiVideo, 5052);
			} catch (Exception e) {
				Log.w("SceneLocalPhotoFullscreen", "[playOrLaunchMedia] launch fail for semi-video: "+e);
			}
			if (mIsBypassPinCode) {
				activity.finish();
			}
		} else if (image.isVideo() && !image.isZoe()) {
			if (image.isDrm()) {
				mDrmDecoded = false;
			}
			mIsLaunchPlayer = true;
			MenuManager.launchVideo(activity, image, (AlbumCollection)c, bundle);
		} else if (image.isZoe()) {
		 	mIsLaunchPlayer = true;
			// Photo-type Zoe items play their companion video, resolved in a background task;
			// video-type ones play directly.
			if (!image.isVideo()) { // open Zoe video
				String zoeVideoPath = ImageManager.getZoeVideo(image.getDataPath());
				if (zoeVideoPath != null) {
					launchZoeV1Video(activity, zoeVideoPath, (AlbumCollection)c, bundle);
			    }
			} else { // open the video directly
				MenuManager.launchVideo(activity, image, (AlbumCollection)c, bundle);
			}
		} else if (showDrmConsumeDialog(position, image)) {
			mIsLaunchPlayer = true;
		} else {
			if (image.isPanoramaPlus()) {
				mIsLaunchPlayer = true;
				launchPanoramaViewer();
			} else if (image.is3DMacro()) {
				mIsLaunchPlayer = true;
				launch3DMacroViewer();
			}
		}
	}
	private void launchZoeV1Video(Activity activity, String zoeVideoPath, AlbumCollection c, Bundle bundle) {
		if(Constants.DEBUG){
			Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][launchZoeV1Video]");
		}
		checkAndStopLaunchZoeV1VideoTask();
		mLaunchZoeV1VideoTask = new LaunchZoeV1VideoTask(activity, zoeVideoPath, c, bundle);
		mLaunchZoeV1VideoTask.execute();

	}
	
	/**
	 * Cancels and forgets the task unless it is both cancelled and finished.
	 */
	private synchronized void checkAndStopLaunchZoeV1VideoTask() {
		if (mLaunchZoeV1VideoTask != null && (!mLaunchZoeV1VideoTask.isCancelled() || mLaunchZoeV1VideoTask.getStatus() != AsyncTask.Status.FINISHED)) {
			mLaunchZoeV1VideoTask.cancel(true);
			mLaunchZoeV1VideoTask = null;
		}
	}
	
	/**
	 * Looks up the MediaStore files row whose DATA equals the path and returns the external files
	 * uri with its id; null when not found or on error, and the cursor is always closed.
	 */
	private static Uri getContentUri(Context context, String filePath) {
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(
					MediaStore.Files.getContentUri("external"), new String[] { MediaStore.Files.FileColumns._ID }, MediaStore.Files.FileColumns.DATA + "=? ", new String[] { filePath }, null);
			if (cursor != null && cursor.moveToFirst()) {
				int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));
				Uri baseUri = MediaStore.Files.getContentUri("external");
				return Uri.withAppendedPath(baseUri, "" + id);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) { cursor.close(); }
		}
		return null;
	}
	
	@Override
	protected boolean isForwardActivityResultToDMC() {
		return true;
	}
	
    private void startVirtualOperation(int processType, final AlbumCollection sourceCollection, final GalleryMedia media) {
        if (mSceneControl == null || mAdapter == null) {
            Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] scene control/adapter is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalPhotoFullscreen", "[startVirtualOperation] activity is null");
            return;
        }
        
        VirtualAlbumOperationManager.startVirtualOperation(activity, processType, sourceCollection, media, null);
    }
    
    /**
     * Only in portrait and only for items that use the indicator: hides it and, when not zoomed,
     * schedules the 250 ms delayed fade-in. Returns true when it hid the indicator; landscape or
     * any failure returns false.
     */
    private boolean doHideContentTypeIndicatorTemporary(Activity activity) {
        boolean bIsContentTypeIndicatorHidden = false;

        if(activity == null || activity.isFinishing() || mMainView == null || mAdapter == null) {
            return bIsContentTypeIndicatorHidden;
        }

        int selectedItemPosition = mMainView.getSelectedItemPosition();
        GalleryMedia image = mAdapter.getItem(selectedItemPosition);
        if (!needToshowContentTypeIndicator(image)) {
            return bIsContentTypeIndicatorHidden;
        }

        int orientation;
        try {
            Context context = activity.getApplicationContext();
            orientation = context.getResources().getConfiguration().orientation;
        }catch (Exception e) {
            Log.w("SceneLocalPhotoFullscreen", "[setSystemLayoutStable] Can't get orientation.");
            return bIsContentTypeIndicatorHidden;
        }

        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            bIsContentTypeIndicatorHidden = true;
            showContentTypeIndicator(false);
            if (!mMainView.isFullScreenAndZoomed()) {
                mNeedContentTypeIndicatorFadeIn = true;
                // message 20042: fade the content type indicator back in
                onRemoveMessage(20042);
                onPostMessage(20042, 250);
            }
        }
        
        return bIsContentTypeIndicatorHidden;
    }

    /**
     * The control view may hide with the bars only when no indicator, loading view or DRM bar is
     * visible.
     */
    @Override
    protected boolean shouldHideControlViewWhileHidingControlBars() {
        boolean bContentTypeIndicatorVisible = (mContentTypeIndicator != null && mContentTypeIndicator.getVisibility() == View.VISIBLE);
        boolean bLoadingControlVisible = (mLoadingController != null && mLoadingController.getVisibility() == View.VISIBLE);
        boolean bDrmFileNameBarVisible = (mDrmFileNameBar != null && mDrmFileNameBar.getVisibility() == View.VISIBLE);
        return (!bContentTypeIndicatorVisible && !bLoadingControlVisible && !bDrmFileNameBarVisible);
    }

	/**
	 * Matches the rotated file by path and sort base from index 0 and updates that item's degrees
	 * in place; missing path or sort base is logged.
	 */
	@Override
	public void onImageRotated(Bundle bundle) {
        if (null != bundle) {
            int orientation = bundle.getInt("key_notify_image_rotated_orientation");
            long sortBase = bundle.getLong("key_notify_image_rotated_sort_base", -1L);
            String path = bundle.getString("key_notify_image_rotated_path");
            
            if (null != path && -1 != sortBase) {
                int indexUpdated = getMatchedAdapterItemIndex(path, sortBase, 0);
                if (indexUpdated >= 0) {
                    updateMainViewAndAdapterForImageRotate(mAdapter, orientation, indexUpdated, true);
                }
                Log.i("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] orientation/path/sortBase/index= "
                        +orientation + ","+path+","+sortBase+","+indexUpdated );
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onImageRotated] illegal parameter");
            }
        }
	}

    /**
     * bFlag picks the adapter's own notify; false uses the scene's, which also expires the
     * thumbnail texture.
     */
    private void updateMainViewAndAdapterForImageRotate(MediaListAdapter adapter, int orientation, int updatedIndex, boolean bFlag) {
        FullFilmView ffv = mMainView;
        if (null != adapter && null != ffv) {
            GalleryMedia mi = adapter.getItem(updatedIndex);
            if (null != mi) {
                mi.setDegreesRotated(orientation);
            }
            final int flagNone = 0;
            ffv.onMediaItemRefreshIHT(updatedIndex, flagNone);
            if (true == bFlag) {
                adapter.notifyDataChangedAt(updatedIndex);
            } else {
                notifyDataChangedAt(updatedIndex);
            }            
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][updateImageRotate] illegal parameter");
        }
    }

    /**
     * Cancels any running load and starts a new one with the application context.
     */
    protected void loadCreatorPluginList() {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: mSceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: Activity is null");
            return;
        }

        Context context = activity.getApplicationContext();
        if (null == context) {
            Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: context is null");
            return;
        }
        checkAndStopTask();
        mGetPluginListTask = new GetPluginListTask(context, new GetPluginListCallBack());
        mGetPluginListTask.execute();
    }

    private class GetPluginListCallBack implements IAsyncTaskCallBack<ArrayList<PluginSpecWrapper>> {
        @Override
        public void onPreExecute() {

        }

        /**
         * An empty or failed load keeps the previous list.
         */
        @Override
        public void onPostExecute(ArrayList<PluginSpecWrapper> data) {
            if (null != data && data.size() > 0) {
                mPluginList = data;
                invalidateControlBars();
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[loadCreatorPluginList] -: no plugins available");
            }
        }

        @Override
        public void onCancelled() {

        }
    }
    
    private synchronized void checkAndStopTask() {
        if (mGetPluginListTask != null && (!mGetPluginListTask.isCancelled() || mGetPluginListTask.getStatus() != AsyncTask.Status.FINISHED)) {
            mGetPluginListTask.cancel(true);
            mGetPluginListTask = null;
        }
    }

    /**
     * Creator plugin ids run from 300 to 400 inclusive, 101 ids in all.
     */
    private boolean isCreateViewControlButtonID(int buttonId) {
        boolean bIsValidCreatorButtonId = false;
        // creator plugin buttons use ids 300..400
        if (buttonId >= 300 && buttonId <= 400) {
            bIsValidCreatorButtonId = true;
        }
        return bIsValidCreatorButtonId;
    }

    /**
     * Launches with request 5052 by default. print_studio adds picker extras and the collection
     * bundle; photo_enhancer uses 32520 and passes degree and the caller package, turning redirect
     * off for RAW items. A launch failure is logged, and usage is still counted when the plugin's
     * BI tag is set and not "unknown".
     */
    private void gotoCreator(Uri source, String mimeType, PluginSpecWrapper wrapper, Bundle collectionData, Bundle extraBundle) {
        if (null == source || null == mimeType || null == wrapper || null == collectionData) {
        	Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: parameter is null. Skip");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
        	Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: activity is null. Skip");
            return;
        }

        final Uri uri = MediaProviderHelper.convertToMPUri(source, mimeType);
        Intent intent = new Intent();
        intent.setDataAndType(uri, mimeType);
        
        int requestCode = 5052;
        String feature = wrapper.getFeature();
        if ("print_studio".equals(feature)) {
            int initialSize = 1;
            Bundle bundle = new Bundle(initialSize);
            bundle.putBoolean("key_request_native_uri", true);
            intent.putExtra("key_gallery_extras", bundle);
            intent.putExtra("key_picker_action", "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM");

            if (null != collectionData) {
                intent.putExtra("key_bundle_collection",collectionData);
            }
        } else if ("photo_enhancer".equals(feature)) {
            requestCode = 32520;
            int degree = 0;
            boolean isRAWShot = false;
            if (null != extraBundle) {
                degree = extraBundle.getInt("degree", 0);
                isRAWShot = extraBundle.getBoolean("is_raw_shot", false);
            }
            intent.putExtra("degree", degree);
            intent.putExtra("com_htc_photoenhancer_key_caller_package", activity.getPackageName());
            if(isRAWShot) {
                intent.putExtra("com_htc_photoenhancer_key_redirect", false);
            }
        }

        try {
            wrapper.launch(activity, intent, requestCode);
        } catch (Exception e) {
        	Log.w("SceneLocalPhotoFullscreen", "[gotoCreator]: exception : ", e);
        }

        String biTag = wrapper.getBITag();
        if (null != biTag && !biTag.equals("unknown")) {
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.CREATE_VIEW, biTag);
        }
    }
    
  /**
   * Dismisses any open tip, then, only while the footer is visible, shows the first not-yet-shown
   * tip among creator plugin buttons whose IQuickTips can show. The entry is found by id minus
   * 300, e.g. button 302 maps to entry 2. Showing a tip cancels the auto-hide timer.
   */
  private void prepareQuickTips(int visibility) {
      if (null == mSceneControl) {
          return;
      }
      
      Activity activity = mSceneControl.activityReference();
      if (null == activity) {
          return;
      }
      
      if (null != mQuickTipPopup) {
          mQuickTipPopup.dismiss();
          mQuickTipPopup = null;
      }
      
      if (View.VISIBLE != visibility) {
          return;
      }
      
      GalleryFooterBar<FooterButton> footerBar = (GalleryFooterBar<FooterButton>) getFooterBar();
      if (null == footerBar) {
          return;
      }
      
      SparseArray<FooterButton> buttons = footerBar.getButtons();
      if (null == buttons || buttons.size() == 0) {
          return;
      }
      
      int createSize = 0;
      if (null != mPluginList) {
          createSize = mPluginList.size();
      }
      
      final int size = buttons.size();
      for (int i = 0; i < size; i ++) {
          FooterButton fb = buttons.valueAt(i);
          if (null == fb || null == fb.getButton()) {
              continue;
          }
          
          View buttonView = fb.getButton();
          String viewText = null;
          IQuickTips quickTipsInfo = null;
          int buttonId = fb.getId();

          if (mQuickTipsShownButtonId.contains(buttonId)) {
              continue;
          }

          if (isCreateViewControlButtonID(buttonId)) {

              if (0 == createSize) {
                  continue;
              }

              int creatorPluginButtonIdOffset = 300;
              int idx = buttonId - creatorPluginButtonIdOffset;

              if (idx < 0 || idx >= createSize) {
                  continue;
              }

              PluginSpecWrapper wrapper = mPluginList.get(idx);
              if (null != wrapper) {
                  viewText = wrapper.getTitle();
                  quickTipsInfo = wrapper.getQuickTipsCallback();
              }
          } 

          if (null == quickTipsInfo || !quickTipsInfo.canShow()) {
              continue;
          }
          
          mQuickTipPopup = showQuickTipPopup(activity, quickTipsInfo, buttonView, viewText);
          mQuickTipsShownButtonId.add(buttonId);
          onRemoveMessage(20028);
          break;
      }
  }
  
  /**
   * The popup gets two listeners: a user dismiss reports true and may chain to the next tip, and
   * any dismiss reports false.
   */
  private QuickTipPopup showQuickTipPopup(Activity activity, IQuickTips quickTipsInfo, View buttonView, String viewText) {
      QuickTipPopup quickTips = new QuickTipPopup(activity);
      quickTips.setText(quickTipsInfo.getText());
      quickTips.setImage(quickTipsInfo.getImage());
      QuickTipsUserDismissListener cancelListener = new QuickTipsUserDismissListener();
      cancelListener.setDismissCallback(quickTipsInfo, viewText);
      quickTips.setOnUserDismissListener(cancelListener);
      QuickTipsDismissListener dismissListener = new QuickTipsDismissListener();
      dismissListener.setDismissCallback(quickTipsInfo);
      quickTips.setOnDismissListener(dismissListener);
      quickTips.showAsDropDown(buttonView);
      quickTipsInfo.onShown();
      return quickTips;
  }

  /**
   * A user dismiss reports true, restarts the auto-hide timer and looks for the next tip.
   */
  private class QuickTipsUserDismissListener implements PopupBubbleWindow.OnUserDismissListener {
      private IQuickTips mQuickTipUserDismissCallback = null;
      private String mViewText = null;

      public void setDismissCallback(IQuickTips quickTipsInfo, String viewText) {
          mQuickTipUserDismissCallback = quickTipsInfo;
          mViewText = viewText;
      }

      @Override
      public void onDismiss() {
          if (Constants.DEBUG)
              Log.d2("SceneLocalPhotoFullscreen", "[QuickTipsUserDismissListener][onDismiss]: ",
                      mViewText, ", ", (mQuickTipUserDismissCallback != null));
          if (mQuickTipUserDismissCallback != null) {
              mQuickTipUserDismissCallback.onDismissed(true);
              onPostMessage(20028, null, 5000);
              prepareQuickTips(View.VISIBLE);
          }
          mQuickTipUserDismissCallback = null;
      }
  }
  
  /**
   * Reports false for any dismiss; the reference is cleared so it reports at most once.
   */
  private class QuickTipsDismissListener implements PopupBubbleWindow.OnDismissListener {
      private IQuickTips mQuickTipDismissCallback = null;

      public void setDismissCallback(IQuickTips quickTipsInfo) {
          mQuickTipDismissCallback = quickTipsInfo;
      }

      @Override
      public void onDismiss() {
          if (mQuickTipDismissCallback != null) {
              mQuickTipDismissCallback.onDismissed(false);
          }
          mQuickTipDismissCallback = null;
      }
  }

  /**
     * invalidate quick tips if needed
     */
    private void invalidateQuickTipsIfNeeded() {
        // Listeners are removed before dismissing so no callback fires; the last shown id is
        // removed so the same tip may show again on the rebuilt button.
        if (null == mQuickTipPopup) {    
            return;
        }
        mQuickTipPopup.setOnUserDismissListener(null);
        mQuickTipPopup.setOnDismissListener(null);
        mQuickTipPopup.dismiss();
        mQuickTipPopup = null;
        
        if (mQuickTipsShownButtonId.size() > 0) {
			mQuickTipsShownButtonId.remove(mQuickTipsShownButtonId.size() - 1);
        }
        
        onPostMessage(20028, null, 5000);
        prepareQuickTips(View.VISIBLE);
    }

    /**
     * Adds extras that make the launched app relaunch the gallery on the timeline collection; a
     * null bundle gets a new one.
     */
    private Bundle appendRelaunchGalleryData(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        Bundle extras = new Bundle();
        extras.putInt("collection_source", 1);
        extras.putString("collection_type", "COLLECTION_TIMELINE_MEDIAS");
        extras.putString("collection_id", "COLLECTION_TIMELINE_MEDIAS");
        bundle.putBundle("key_gallery_extras", extras);
        bundle.putBoolean("need_relaunch_gallery", true);
        return bundle;
    }
    /**
     * Holds only a weak reference to the context, so a pending task does not keep it alive; the
     * plugin list is loaded and given ids in the background.
     */
    private static class GetPluginListTask extends AsyncTask<Void, Void, ArrayList<PluginSpecWrapper>>{

        private IAsyncTaskCallBack<ArrayList<PluginSpecWrapper>> mCallBack = null;
        private WeakReference<Context> mContextRef;

        public GetPluginListTask(Context context, IAsyncTaskCallBack<ArrayList<PluginSpecWrapper>> callback) {
            mContextRef = new WeakReference<Context>(context);
            mCallBack = callback;
        }

        @Override
        protected void onPreExecute(){
            if(mCallBack != null)
                mCallBack.onPreExecute();
        }
        
        @Override
        protected ArrayList<PluginSpecWrapper> doInBackground(Void... params){
            ArrayList<PluginSpecWrapper> allPlugin = null;
            if(!isCancelled() && mContextRef != null){
                Context context = mContextRef.get();
                if(context != null){
                     allPlugin = GalleryPluginHelper.loadCreatorPlugins(context);
                     prepareControlID(allPlugin);
                }
            }
            
            return allPlugin;
        }

        @Override
        protected void onPostExecute(ArrayList<PluginSpecWrapper> result){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onPostExecute");
            if(mCallBack != null)
                mCallBack.onPostExecute(result);
        }

        @Override
        protected void onCancelled(){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[GetPluginListTask]: onCancelled");
            
            if(mCallBack != null)
                mCallBack.onCancelled();
        }

        // Plugin control IDs are reserved in the range 300..400
        private void prepareControlID(final ArrayList<PluginSpecWrapper> list){
            if(list == null || list.size() == 0){
                Log.d("SceneLocalPhotoFullscreen", "[prepareControlID]: empty list");
                return;
            }

            int count = 0;
            for(PluginSpecWrapper item : list){
                if(item == null)
                    continue;
                
                String packageName = item.getPackageName();
                String className = item.getClassName();
                int TlbButtonId = 300 + count;
                if(TlbButtonId > 400){
                    Log.w("SceneLocalPhotoFullscreen", "[prepareControlID]: plugin list count > plugin reserve buffer count, return. plugin info:"+packageName+" "+className);
                    return;
                }
                item.setControlId(TlbButtonId);
                count++;
            }
        }
    }
    private static class LaunchZoeV1VideoTask extends AsyncTask<Void, Void, Uri>{
        private String mZoeVideoPath = null;
        private AlbumCollection mCollection = null;
        private Bundle mBundle = null;
        private WeakReference<Activity> mActivityRef;

        public LaunchZoeV1VideoTask(Activity activity, String path, AlbumCollection c, Bundle bundle){
            mActivityRef = new WeakReference<Activity>(activity);
            mZoeVideoPath = path;
            mCollection = c;
            mBundle = bundle;
        }

        @Override
        protected void onPreExecute(){}
        
        @Override
        protected Uri doInBackground(Void... params){
            Uri mmpUri = null;
            if(!isCancelled() && mZoeVideoPath != null && mActivityRef != null){
                Activity activity = mActivityRef.get();
                if(activity != null){
                    Uri uri = getContentUri(activity, mZoeVideoPath);
                    mmpUri = MediaManager.convertURI_MPtoMMP(uri);
                    if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][LaunchZoeV1VideoTask]: doInBackground, path=" + mZoeVideoPath + ",uri = " + mmpUri);
                }
            }
            return mmpUri;
        }

        @Override
        protected void onPostExecute(Uri result){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][LaunchZoeV1VideoTask]: onPostExecute");
            if(mCollection == null || result == null || mBundle == null || mActivityRef == null)
                return;

            MenuManager.launchVideo(mActivityRef.get(), result, "video/*", mCollection, mBundle);
        }

        @Override
        protected void onCancelled(){
            if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][LaunchZoeV1VideoTask]: onCancelled");
        }
    }
    /**
     * Stores the first extracted uri, converted back to a media provider uri, for the next beam.
     */
    class NfcZoeExtractionProcessListener implements BaseProcessor.OnProcessListener{
        public void OnProcessBegin(){}

        public void OnProcessEnd(Object data){
            if(data instanceof Intent){
                Intent intent = (Intent) data;
                ArrayList<Uri> zoeList = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                if(zoeList != null && zoeList.size() > 0){
                    Uri uri = zoeList.get(0);
                    uri = MediaManager.convertURI_MMPtoMP(uri);
                    if(uri != null){
                        String scheme = uri.getScheme();
                        if("file".equals(scheme) || "content".equals(scheme)){
                            mUrisForNFC = new Uri[]{ uri };
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][OnProcessEnd] uri="+uri);
                        }
                    }
                }
            }
        }
    }

    /**
     * Press and release feedback for the DRM indicator; only DRM items get the release.
     */
    private class OnItemTouchedListener implements FullFilmView.OnItemTouchedListener{
        public void onItemDown(SView parent, int position)
        {
            FullFilmView ffv = (FullFilmView)mMainView;
            if(ffv == null)
            {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemDown]main view null");
                return;
            }
            if(isDRMPressed(position))
                ffv.onDRMPressed(true);
        }
        public void onItemUp(SView parent, int position)
        {
            MediaListAdapter a = (MediaListAdapter)mAdapter;
            if(a == null){
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]adapter is null");
                return;
            }
            GalleryMedia image = a.getItem(position);
            if(image == null){
                Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]image is null");
                return;
            }
            if(!image.isDrm())
                return;

            FullFilmView ffv = (FullFilmView)mMainView;
            if(ffv == null)
            {
                Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onItemClick]main view null");
                return;
            }
            ffv.onDRMPressed(false);
        }
    }

    /**
     * DPAD up or down while the bars are hidden shows them, moving focus down first for non-Zoe
     * items in a SunnyContainerView; Enter or center plays or launches the selected item.
     */
    private class OnKeyEventClickListener implements FullFilmView.OnKeyEventClickListener{
        @Override
        public void handleKeyEventIHT(int keyCode){
            if((keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN) && mSceneControl != null && mMainView != null && mAdapter != null){
                int position = ((FullFilmView)mMainView).getSelectedItemPosition();
                MediaListAdapter ma = (MediaListAdapter)mAdapter;
                GalleryMedia gm = ma.getItem(position);
                if(gm != null){
                    onRemoveMessage(20028);
                    if(!isControlBarShowing()){
                        if(!gm.isZoe() && mSceneControl instanceof SunnyContainerView){
                            SunnyContainerView scv = (SunnyContainerView)mSceneControl;
                            scv.set3DViewNextFocus(View.FOCUS_DOWN, View.NO_ID);
                        }
                        toggleControlBarsVisibility();
                    }
                }
            }
        }

        @Override
        public void onKeyEventClickIRT(int keyCode, int selectedItemIndex){
            if(keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER){
                playOrLaunchMedia(selectedItemIndex, true);
            }
        }
    }

    /**
     * Each setter clears the previous request first, so only one pending action, a menu id or a
     * plugin, is ever set. OnProcessEnd finishes it with the converted uri and resets; cancels
     * also reset.
     */
    protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener{
        protected String TAG = "ZoeImageProcessorListener";

        int mCommonLocalMenuID = -1;
        int mControlButtonID = -1;

        private PluginSpecWrapper mSpec = null;

        public ZoeImageProcessorListener(){}

        public void setCommonLocalMenuID(final int commonLocalMenuID){
            resetParameter();
            mCommonLocalMenuID = commonLocalMenuID;
        }

        public void setControlButtonIDAndSpec(final int controlButtonID, final PluginSpecWrapper spec){
            resetParameter();
            mControlButtonID = controlButtonID;
            mSpec = spec;
        }

        private void resetParameter(){
            mCommonLocalMenuID = -1;
            mControlButtonID = -1;
            mSpec = null;
        }
        
        @Override
        public void OnProcessBegin(){
            // The adapter stops observing while the processor writes files, and starts again at
            // the end.
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter!=null){
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessBegin]adapter.unregisterObserver()");
                adapter.setEnableObserver(false);
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr){
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter!=null){
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]adapter.registerObserver()");
                adapter.setEnableObserver(true);
            }
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]+");
            
            if(processorMgr == null){
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get processor manager");
                resetParameter();
                return;
            }

            ISceneDisplayControl sceneControl = mSceneControl;
            if(sceneControl == null || sceneControl.activityReference() == null){
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get activity");
                resetParameter();
                return;
            }
            Activity activity = sceneControl.activityReference();

            Intent source = processorMgr.getSource();
            if(source == null){
                Log.w2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]can't get source intent");
                resetParameter();
                return;
            }
            source.getData();
            source.getType();

            int resultCode = processorMgr.getResultCode();
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]Result:" + resultCode);
            // Only result code 0 continues with the action; other codes just reset.
            if(resultCode==0){
                Intent result = processorMgr.getResult();
                Uri uri = result.getData();
                // Falls back to the first stream uri when the result has no data uri.
                if(uri == null){
                    ArrayList<Uri> zoeList = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if(zoeList != null && zoeList.size() > 0){
                        uri = zoeList.get(0);
                    }
                }
                String mimeType = result.getType();
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result Uri: " + uri);
                Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd] Result MimeType: " + mimeType);
                source.setDataAndType(uri, mimeType);
                if(CommonLocalMenuID.SHARE==mCommonLocalMenuID){
                	MenuManager.doShareSingleMedia(activity, source, uri,mimeType);
                }else if(CommonLocalMenuID.SETAS==mCommonLocalMenuID){
                	MenuManager.doSetAsSingleMedia(activity, source, uri, mimeType, false);
                }else if(CommonLocalMenuID.PRINT==mCommonLocalMenuID){
                	if(uri!=null)
                		MenuManager.CallPrintDialog2(activity, uri.toString(), mimeType,source.getStringExtra("filename"));
                }else if(isCreateViewControlButtonID(mControlButtonID)){
                    int degree = source.getIntExtra("degree",0);
                    GalleryCollection mc = adapter.getCollection();
                    Bundle collectionBundle = null;
                    if(mc!=null)
                        collectionBundle = mc.getExportedBundle();
                    
                    Bundle extraInfo = new Bundle();
                    extraInfo.putInt("degree", degree);
                    gotoCreator(uri, mimeType, mSpec, collectionBundle, extraInfo);
                }
            }
            
            resetParameter();
            Log.d2("SceneLocalPhotoFullscreen", TAG, "[OnProcessEnd]-");
        }
        
        @Override
        public void OnCancelPirorProcess(){
            resetParameter();
        }
        
        @Override
        public void OnCancelProcessing(){
            resetParameter();
        }
    }

    /**
     * After the user accepts, videos replay the click to start playback; images lock the adapter
     * (6 for a multi-frame GIF, 2 otherwise) and refresh the item with flag 16.
     */
    class DrmItemClickListener implements DrmManager.OnDrmItemClickListener{
        @Override
        public boolean onCancel()
        {
            return true;
        }

        @Override
        public void onDrmItemClick(int clickedListItem){
            FullFilmView ffv = (FullFilmView)mMainView;
            int position = ffv.getSelectedItemPosition();
            MediaListAdapter a = (MediaListAdapter)mAdapter;
            GalleryMedia gm = null;
            if(a != null){
                gm = a.getItem(position);
                if(gm == null || !gm.isDrm())
                    return;
                if(gm.isVideo()){
                    if(mOnItemClickListener != null){
                        mDrmDecoded = true;
                        showDrmFileNameBar(!mDrmDecoded, false);
                        mOnItemClickListener.onItemClick((SView)mMainView, position);
                    }
                }else{
                    mDrmDecoded = true;
                        
                        // animated GIFs need an extra lock purpose
                        if("image/gif".equals(gm.getMimeType())&& ((ImageManager.DrmMedia)gm).getFrameCount()>1)
                            lockAdapterIHT(6);
                        else{
                            lockAdapterIHT(2);
                        }
                    showDrmFileNameBar(!mDrmDecoded, false);
                    ffv.onMediaItemRefreshIHT(position, 16);
                }
            }
        }

    }
	
    /**
     * Loading view for downloads of the current item; it also shows on move events for camera
     * launches until the adapter is bound.
     */
    private class LoadingController extends LoadingControl implements ILoadingStatusCallback,
        SunnyContainerView.OnMoveEventListener {
        boolean mMonitorMoveEvent = false;

        public LoadingController(Context context, String appLaunchAction) {
            super(context);
            // Only camera launches register for move events.
            if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(appLaunchAction)
                || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(appLaunchAction)) {
                mMonitorMoveEvent = true; 
            }
        }   
        
        public void registerMoveEvent() {
            if (mSceneControl != null) { 
                if(mMonitorMoveEvent) {
                    mSceneControl.setOnMoveEventListener(this);
                }
            }   
        }   
        
        public void unregisterMoveEvent() {
            if (mSceneControl != null) { 
                if(mMonitorMoveEvent) {
                    mSceneControl.setOnMoveEventListener(null);
                }
            }   
        }   
        
        /**
         * Showing also shows the control view; hiding hides the control view only when the bars
         * are hidden and no other overlay is visible.
         */
        private void updateDownloadState(int index, String resourceIdentifier, boolean showLoading) {
            if(showLoading) {
                if(getVisibility() != View.VISIBLE) {
                    if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] show: " + index);
                    setVisibility(View.VISIBLE);
                    showControlView(true);
                }
            } else {
                if(getVisibility() != View.GONE) {
                    if (Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[updateDownloadState] hide: " + index);
                    setVisibility(View.GONE); 
                    if(!isControlBarShowing() && shouldHideControlViewWhileHidingControlBars()) {
                        showControlView(false);
                    }
               }
            }   
        }   
        
        /**
         * Shows the loading view on move events until isSecureBindAdapter is true, and reports the
         * event handled.
         */
        @Override
        public boolean onActionMoveEvent() {
            boolean handled = false;
            
            if(false == isSecureBindAdapter()) {
                if(getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
                handled = true;
            }
            return handled;
        }   
        
        @Override
        public void onDownloadSuccess(int index, String resourceIdentifier, int error, Uri uri, Bundle data) {
            if (mMainView != null) {
                mMainView.pushResetFailTextureIHT(index);
                if(mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, resourceIdentifier, false);
                }
            }
        }   
        
        @Override
        public void onDownloadError(int index, String resourceIdentifier, int error, Bundle data) {
            if (mMainView != null) {
                // An expired token shows the corrupt texture for that index.
                if(PPDownloadUtil.isTokenExpired(data)) {
                    mMainView.pushDisplayCorruptTextureEventIHT(index);
                }
                if(mMainView.getSelectedItemPosition() == index) {
                    updateDownloadStateOnUiThread(index, resourceIdentifier, false);
                }
            }
        }   

        @Override
        public void onDownloadStart(int index, String resourceIdentifier) {
            // Only the selected item whose frame is not ready shows the loading view.
            if (mMainView != null && mMainView.getSelectedItemPosition() == index
                && !mMainView.isCurrentFrameReady()) {
                updateDownloadStateOnUiThread(index, resourceIdentifier, true);
            }
        }

        @Override
        public void onDownloadCancel(int index) {
            updateDownloadStateOnUiThread(index, null, false);
        }

        /**
         * Runs directly on the main looper; otherwise posts to the activity's UI thread.
         */
        public void updateDownloadStateOnUiThread(final int index, final String resourceIdentifier,
            final boolean showLoading) {
            if (mSceneControl != null) {
                Activity activity = mSceneControl.activityReference();
                if (activity != null) {
                    if(Looper.getMainLooper() == Looper.myLooper()) {
                        updateDownloadState(index, resourceIdentifier, showLoading);
                    } else {
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateDownloadState(index, resourceIdentifier, showLoading);
                            }
                        });
                    }
                }
            }
        }
    }

    /**
     * Adds cancel and start events to the download callback.
     */
    public interface ILoadingStatusCallback extends IImageDownloadCallback {
        public void onDownloadCancel(int index);
        public void onDownloadStart(int index, String resourceIdentifier);
    }

    /**
     * Tracks whether a delete is running and which highlight item it removes, so the end can
     * report a weight action and menus are not refreshed mid-delete.
     */
    private class DeleteListener implements DeleteManager.DeleteCallbackListener {
        private int mImgID = -1;
        private boolean mIsVideo = false;
        private boolean mIsDeleting = false;

        @Override
        public void onDismissDeleteAll() {
        }

        @Override
        public boolean requestReloadAdapter() {
            return true;
        }

        @Override
        public void onDeleteCancel() {
            // adapter was locked for deletion
            if(1 == mLockAdapterPurpose){
                unlockAdapterIHT();
            }
            if (!mIsDeleting) {
                Log.w("SceneLocalPhotoFullscreen", "[onDeleteCancel] mIsDeleting = false , return");
            } else {
                if(mAdapter != null)
                    ((MediaListAdapter) mAdapter).notifyDataSetChanged();
                mIsDeleting = false;
            }
        }

        /**
         * Resets DRM state, unlocks, refreshes the adapter, reports a deleted highlight, and posts
         * the change for the collection.
         */
        @Override
        public void onDeleteEnd() {
            mDrmDecoded = false;
            doShowDrmFileNameBar(false, true); //hide DRM file name bar
            unlockAdapterIHT();
            GalleryCollection collection = null;
            if (null != mAdapter) {
                collection = ((MediaListAdapter) mAdapter).getCollection();
                ((MediaListAdapter) mAdapter).notifyDataSetChanged();
            }
            if (mImgID != -1) {
                MediaWeightHandler.pushAction(mImgID, 8, mIsVideo, 0, false);
                mImgID = -1;
            }
            postDataToShoeboxIfNeed(collection);
            mIsDeleting = false;
        }

        /**
         * A highlighted current item is remembered for the weight action in onDeleteEnd.
         */
        @Override
        public void onDeleteStart()  {
            mIsDeleting = true;

            if (mMainView != null && mAdapter != null) {
                int position = mMainView.getSelectedItemPosition();
                GalleryMedia img = (GalleryMedia) ((MediaListAdapter) mAdapter).getItem(position);
                if (img != null && img.isHighlight()) {
                    mImgID = (int) img.Id();
                    mIsVideo = img.isVideo();
                }
            }
        }

        public boolean isDeleting() {
            return mIsDeleting;
        }
    }

    /**
     * Receives the view's pan, zoom, fling and bounds callbacks and forwards begin and end events
     * to the dispatcher on the UI thread.
     */
    private class FullscreenZoomListener implements FullFilmView.IImagePanAndZoomListener {
        private int mItemIndex = -1;
        private int mLeft = 0;
        private int mTop = 0;
        private int mWidth = 0;
        private int mHeight = 0;
        private float mZoomFactor = 0.0f;
        private int mIndex = -1;

        public void resetCurrentIndex() {
            mIndex = -1;
        }
        
        /**
         * mIndex holds the last entered index and is only written on the UI thread by the posted
         * runnable.
         */
        @Override
        public void onEnterImageIRT(final int itemIndex) {
            if(mSceneControl != null){
                Activity act = (Activity) mSceneControl.activityReference();
                if(act != null && !act.isFinishing()) {
                    final int nIndex = itemIndex;
                    boolean isCrashHappen = false;
                    try {
                        act.runOnUiThread(new Runnable() {
                            public void run() {
                                mIndex = onEnterImageIHT(mIndex, nIndex);
                            }
                        });
                        if (LayoutConstants.isFULLHDOrHigher(act.getApplicationContext())) {
                            // posts the entered index on full HD or higher screens
                            onPostMessage(20045, Integer.valueOf(itemIndex), 0);
                        }
                    } catch (Exception e) {
                        isCrashHappen = true;
                        Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIRT]e = " + e);
                    }
                    // After a successful entry the preparator's stop-HQ-decode state is reset when
                    // it is a FullFilmViewPreparator.
                    if(!isCrashHappen && mFullFilmViewPreparator != null) {
                        if(mFullFilmViewPreparator instanceof FullFilmViewPreparator) {
                            ((FullFilmViewPreparator)mFullFilmViewPreparator).resetStopHQDecodeSincePurge();
                        }
                    }
                }
            }
        }

        @Override
        public void onLeaveImageIRT(final int leaveIndex, final int nextIndex) {
            boolean isCrashHappen = false;
            try {
                if(mMainView == null || mSceneControl == null || mSceneControl.activityReference() == null)
                    return;
                mSceneControl.activityReference().runOnUiThread(new Runnable() {
                    public void run() {
                        onLeaveImageIHT(leaveIndex, nextIndex);
                    }
                });
            } catch (Exception e) {
                isCrashHappen = true;
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onLeaveImageIRT]e = " + e);
            }
            // After a successful post the DRM bar and indicator are hidden for the leaving item.
            if(!isCrashHappen) {
                showDrmFileNameBar(false, true);
                showContentTypeIndicator(false);
            }
        }

        @Override
        public void onZoomBeginIRT(final boolean isRecover) {
            // Recover zooms are ignored; a user zoom hides the indicator, bars and DRM indicator
            // and reports one weight action per item.
            if(true != isRecover) {
                showContentTypeIndicator(false);
                hideControlBars();
                getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        showDrmFileNameBar(false, false);
                        int curIndex = mMainView.getSelectedItemPosition();
                        if(mZoomActionFocusIndex != curIndex) {
                            mZoomActionFocusIndex = curIndex;
                            if(mAdapter != null) {
                                GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(curIndex);
                                // corrupted media get no weight action
                                if(img != null && !img.isCorrupted()) {
                                    MediaWeightHandler.pushAction((int)img.Id(),
                                            6, img.isVideo(),
                                            1, img.isCorrupted());
                                }
                            }
                        }
                    }
                });
                mMainView.hideDRMIndicator();
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomBeginIRT]:  ");
                onAnimationBeginIRT();
            }
        }
    
        @Override
        public void onZoomEndIRT(final boolean isRecover) {
            if(true != isRecover) {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onZoomEndIRT]:  ");
                onAnimationEndIRT();
            }
        }
    
        @Override
        public void onPanBeginIRT() {
            onAnimationBeginIRT();
        }
    
        @Override
        public void onPanEndIRT() {
            onAnimationEndIRT();
        }
    
        @Override
        public void onAlignBeginIRT() {
            onAnimationBeginIRT();
        }
    
        @Override
        public void onAlignEndIRT() {
            onAnimationEndIRT();
        }

        @Override
        public void onImageBoundsUpdateIRT(int itemIndex, int left, int top, int width, int height, float zoomFactor) {
            // Identical bounds for the same item are ignored unless the orientation changed.
            if(!mOrientationHasChanged && mItemIndex == itemIndex && mLeft == left && mTop == top && mWidth == width && mHeight == height && mZoomFactor == zoomFactor){
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][FullscreenZoomListener][onImageBoundsUpdateIRT] - returned ");
                return;
            }
            mOrientationHasChanged = false;
            mItemIndex = itemIndex;
            mLeft = left;
            mTop = top;
            mWidth = width;
            mHeight = height;
            mZoomFactor = zoomFactor;
        }
    
        @Override
        public void onFlingBeginIRT() {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingBeginIRT]:  ");
            onAnimationBeginIRT();
        }

        @Override
        public void onFlingEndIRT() {
            Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][FullscreenZoomListener][onFlingEndIRT]:  ");
            onAnimationEndIRT();
        }
    
        /**
         * Posts the begin event to the dispatcher; failures are logged.
         */
        public void onAnimationBeginIRT(){
            try {
                if (mSceneControl == null || mSceneControl.activityReference() == null)
                    return;
                mSceneControl.activityReference().runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        if(mAnimateDispatcher != null) {
                            mAnimateDispatcher.setAnimateBegin();
                            mAnimateDispatcher.doDispatch();
                        }       
                    }
                });
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationBeginIRT]e = " + e);
            }            
        }
    
        public void onAnimationEndIRT(){
            try {
                if (mSceneControl == null || mSceneControl.activityReference() == null)
                    return;
                mSceneControl.activityReference().runOnUiThread(new Runnable() {
                    @Override
                    public void run(){
                        if(mAnimateDispatcher != null) {
                            mAnimateDispatcher.setAnimateEnd();
                            mAnimateDispatcher.doDispatch();
                        }       
                    }
                });
            } catch (Exception e) {
                Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onAnimationEndIRT]e = " + e);
            }            
        }
    
    }

    /**
     * Result codes, as the log lines name them: 427360 success, 427365 cancel, 427361 and 427362
     * errors, where 427361 also rescans the failed files. Errors show the manager's error dialog.
     */
    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack {

        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE processType) {
        }

        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE processType, int result, Bundle detailMessage) {
            if (Constants.DEBUG) {
                Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onFileOPEnd] " + result);
            }

            if(mSceneControl!=null){
                Activity activity = (Activity)mSceneControl.activityReference();
                if(activity!=null && true!=activity.isFinishing()){
                    boolean errorResult = false;
                    switch (result) {
                        case 427365:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation cancelled.");
                            break;
                        case 427361:
                            FileOperationHelper.scanErrorFiles(activity, detailMessage, null);
                            errorResult = true;
                            break;
                        case 427362:
                            errorResult = true;
                            break;
                        case 427360:
                            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onFileOPEnd] File operation success.");
                            if (null != mAdapter) {
                                GalleryCollection colletion = ((MediaListAdapter)mAdapter).getCollection();
                                boolean isInAllSmartFolder = ((colletion != null)
                                        && ("collection_all_photos".equals(colletion.getType())
                                        || "collection_all_videos".equals(colletion.getType())));
                                // A saved Zoe frame opens in the standard editor.
                                if(mIsSaveFrameForEdit && mFileOPMgr!=null){
                                    String resultUri = mFileOPMgr.getSelectedItemUri();
                                    if(resultUri != null){
                                        MenuManager.showZoeSaveFrameResult(processType, activity);
                                        MenuManager.launchStandardEdit(activity, Uri.parse(resultUri), "image/jpeg");
                                    }
                                }
                                mIsSaveFrameForEdit = false;
                                // a copy only requeries the all photos or all videos collection
                                if( (processType == FileOperationManager.PROCESS_TYPE.TYPE_COPY && !isInAllSmartFolder)){
                                    break;
                                }
                                CollectionRequeryTask requeryTask = new CollectionRequeryTask(activity,
                                        (MediaListAdapter)mAdapter,
                                        activity.getString(R.string.please_wait_while_updating), new CollectionRequeryTask.CollectionRequeryCallBack(){
                                    @Override
                                    public void onBegin() {  }

                                    @Override
                                    public void onEnd() {
                                        if(mSceneControl!=null){
                                            Activity activity = (Activity)mSceneControl.activityReference();
                                            if(activity!=null && true!=activity.isFinishing()){
                                                notifyDataSetChanged();
                                            }
                                        }
                                    }
                                });
                                requeryTask.execute();

                            }
                            break;
                    }
                    if (errorResult) {
                        HtcDialogManager.DLG_MESSAGE errDlg = mFileOPMgr.createFileOperationErrorDialog(activity, result, processType);
                        errDlg.show(activity.getFragmentManager(), "SceneLocalPhotoFullscreen");
                    }
                }
            }
        }

    }
}
