package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumMain.TabFragmentBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActionSelectorDialog;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.UIPlugin.PhotoSuitPluginHelper;
import com.htc.album.helper.CollectionRequeryTask;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.album.picker.PickerItemHelper;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcGridView;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

import java.util.ArrayList;

public class SceneLocalPhotoThumbnail2D extends LocalThumbnailBaseScene2D
{
    /**
     * Sentinel passed to onDataSetChange; the per-item cache refresh there is skipped for this
     * value only while a header view is shown.
     */
    private final int HEADER_INDEX = -1;
    /**
     * Sentinel for a whole-list change: onDataSetChange never refreshes a single cache entry when
     * given this value, which is what notifyDataSetChanged and onNotifyUpdateComplete pass.
     */
    private final int INVALID_INDEX = -2;

    /**
     * Mode 1 is normal browsing and mode 2 is the delete picker (changeSenseMode sets
     * DELETE_PICKER for 2). onDeleteSingle and onDeleteContinuousShot write 2 here directly,
     * without running the UI switch in changeSenseMode.
     */
    private int mCurrentSenseMode = 1;
    /**
     * True when picker mode was entered from a single context-menu delete; it keeps the collection
     * name as the title instead of the choose-to-delete prompt. Every changeSenseMode call clears
     * it, even a call for the mode already set.
     */
    private boolean mIsDeleteSingle = false;
    private DeleteManager mDeleteMgr = null;
    /**
     * Adapter positions handed to DeleteManager. prepareDeleteList rebuilds it from
     * mDelPickerList, single and continuous-shot deletes append to it directly, and
     * DeleteListener.onDeleteEnd reads and then empties it.
     */
    private ArrayList<Integer> mDelIdxPickerList = new ArrayList<Integer>();
    /**
     * Static cap on how many items may be picked; -1 means no cap, otherwise
     * showSelectAllInOptionsMenu uses the smaller of this and the item count.
     */
    private static int mMaxPickCount = -1;
    /**
     * Picked items as GalleryMedia copies rather than positions, so a pick follows its media when
     * the list shifts; contains and remove rely on GalleryMedia equality, and binarySearch maps
     * them back to positions.
     */
    private ArrayList<GalleryMedia> mDelPickerList = new ArrayList<GalleryMedia>();
    private boolean mIsDeleteAll = false;
    /**
     * True from the start to the end of the grid's delete animation; while set,
     * onGridItem2DDataBindMedia does not reapply selection marks to rebound cells.
     */
    private boolean mIsDeleteAnimation = false;
    /**
     * Set when a multi-delete is submitted and cleared only by changeSenseMode; while true the
     * footer cancel button and the action-bar back are ignored.
     */
    private boolean mIsDeleting = false;
    /**
     * Kept so onPause can dismiss a showing confirmation and leave picker mode, because dismiss()
     * does not trigger the dialog's OnCancelListener.
     */
    private HtcAlertDialog mDeleteContinuousShotDialog = null;

    protected ShareMenuManager mShareManager = new ShareMenuManager();
    protected MenuManager mMenuMgr = new MenuManager();
    /**
     * Share or set-as intent prepared before a picker is started; onActivityResult reuses it for
     * request codes 4352, 13056, 8704 and 17408, and it is saved and restored across instance
     * state.
     */
    protected Intent mShareIntent = null;
    /**
     * Created in onBindAdapter for each new adapter; used when the target item reports isZoe(),
     * with the shared listener below finishing the action.
     */
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    /**
     * One listener instance lives as long as the scene; callers set its menu ID right before each
     * processing request so OnProcessEnd knows which action to finish.
     */
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();
    /**
     * Created in onBindAdapter; handles items that report isCloud() the same way the other
     * processor handles isZoe() items.
     */
    protected OnlineImageProcessorManager mOnlineImageProcessorManager = null;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener = new OnlineImageProcessorListener();
    /**
     * Created lazily by initFileOperationManager, released in onDestroyScene, and recreated on
     * restore when the saved state carries "fileop_init".
     */
    protected FileOperationManager mFileOPMgr = null;
    private DimensionShareHelper mDimensionLinkHelper = new DimensionShareHelper();
    /**
     * Snapshot of the last long-pressed item, refreshed by onCreateContextMenu. Later steps look
     * it up with getMediaIndex to find the same media after the list has changed, and a negative
     * index means it is gone.
     */
    protected GalleryMedia mCompareGalleryMedia = new GalleryMedia();
    /**
     * Set by onEffects before a frame is saved through the file operation manager;
     * FileOperationListener then opens the standard editor on the saved file and clears the flag.
     */
    private boolean mIsSaveFrameForEdit = false;

    /**
     * Raised when a result handler has changed the collection; the next notifyDataSetChanged
     * lowers it and clears the adapter's intermediate data bundle once more after loading.
     */
    private boolean mDoReloadWhenLoadComplete = false;
    /**
     * Result of request 34819, held until onResume calls startShare, which clears it before doing
     * anything else so it is used at most once.
     */
    private Intent mShareData = null;
    /**
     * Starts as the initial value and is resolved exactly once by updateThumbImageStatus;
     * getStartupIndex jumps to the last item only for the turn-to-latest value.
     */
    private int mThumbImageStatus = _THUMB_IMAGE_STATUS_inital;
    private static final int _THUMB_IMAGE_STATUS_normal = 0, _THUMB_IMAGE_STATUS_turnToLastest = 1, _THUMB_IMAGE_STATUS_inital = -1;
    /**
     * Kept so onPause can dismiss the edit-date action selector if it is still showing.
     */
    private EditDateActionSelectorDialog mEditDateActionSelectorDialog = null;
    /**
     * True only while onNotifyUpdateComplete runs onDataSetChange, so that one pass skips
     * invalidateControlBars; the options menu is still invalidated.
     */
    private boolean mReduceinvalidateControlBar_workaround = false;

    protected final int getCurrentSenseMode() {
        return mCurrentSenseMode;
    }

    /**
     * Switches between browsing and delete-picker mode. A call with the mode already set only
     * logs. The new mode is stored before the null check, so without a scene control or main view
     * the field changes but the UI does not. With both present, entering mode 2 pauses playback,
     * shows the footer bar, marks cells for picking and locks tab switching; leaving it undoes
     * that and unlocks adapter updates. Both directions then relayout, drop all picks and rebind
     * the grid.
     */
    protected void changeSenseMode(int senseMode)
    {
        // Cleared on every call, so picker mode reached again by another path shows the
        // choose-to-delete title.
        mIsDeleteSingle = false;
        if (mCurrentSenseMode == senseMode) {
            Log.d2("SceneLocalPhotoThumbnail2D", "Change the same sense mode? from ", mCurrentSenseMode, " to ", mCurrentSenseMode);
        }
        else {
            Log.d2("SceneLocalPhotoThumbnail2D", "Change sense mode from ", mCurrentSenseMode, " to ", senseMode);
            mCurrentSenseMode = senseMode;

            if((null != mSceneControl) && (null != mMainView))
            {
                // The menu must be rebuilt because onPrepareOptionsMenu offers different items per
                // mode.
                mSceneControl.invalidateOptionsMenu();

                if (mCurrentSenseMode == 2) {
                    pauseZoePlayer();
                    // In mode 2 the footer's button 4 submits the deletion and button 5 cancels it
                    // (see onControlButtonClick).
                    mControlBarMgr.showFooterControlBar();
                    mMainView.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
                    mMainView.enableTabHorizontalSliding(false);
                    // Tab touch and sliding are disabled so the user cannot leave this tab while
                    // items are picked; only the current tab title stays visible.
                    Fragment fragment = mSceneControl.tabFragmentReference();
                    if (fragment instanceof TabFragmentBase) {
                        TabFragmentBase tabFragment = (TabFragmentBase) fragment;
                        tabFragment.enableTabTouch(false);
                        tabFragment.enableOnlyDisplayCurrentTabTitle(true);
                    }
                }
                else {
                    resetControlBarState();
                    mMainView.setMode(IndicatorImage.INDICATOR_MODE.NORMAL);
                    mMainView.enableTabHorizontalSliding(true);
                    Fragment fragment = mSceneControl.tabFragmentReference();
                    if (fragment instanceof TabFragmentBase) {
                        TabFragmentBase tabFragment = (TabFragmentBase) fragment;
                        tabFragment.enableTabTouch(true);
                        tabFragment.enableOnlyDisplayCurrentTabTitle(false);
                    }
                    resumeZoePlayer();

                    if (null != mAdapter) {
                        // Releases the update lock taken with LOCK_PURPOSE_LOCK when a deletion
                        // started, so the adapter may refresh again.
                        mAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, true);
                    }
                }

                // Layout is recomputed for the current activity configuration after the mode
                // change.
                onUpdateMainViewLayout(LayoutConstants.getConfig(mSceneControl.activityReference()), false);

                // Picks are dropped on every switch, so entering picker mode again starts with
                // nothing selected.
                mDelIdxPickerList.clear();
                mDelPickerList.clear();
                mIsDeleteAll = false;
                invalidateControlBars();
                mIsDeleting = false;
                // Rebinding every cell makes onGridItem2DDataBindMedia apply the new indicator
                // mode and clear selection marks.
                mAdapter.notifyDataSetChanged();
            }
            else {
                Log.w("SceneLocalPhotoThumbnail2D", "[changeSenseMode]scene control or main view is null");
            }
        }
    }

    /**
     * Offers the dialog id to the delete manager, then the online processor, then the Zoe
     * processor manager; the first that returns true owns it, and only if none does is the base
     * class asked.
     */
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle bundle) 
    {
        if((null != mDeleteMgr) && (true == mDeleteMgr.onCreateFragmentDialog(id, bundle))) {
            return true;
        }
        else if ((null != mOnlineImageProcessorManager) && (mOnlineImageProcessorManager.onCreateFragmentDialog(id, bundle))) {
            return true;
        }
        else if ((null != mZoeImageProcessorManager) && (mZoeImageProcessorManager.onCreateFragmentDialog(id, bundle))) {
            return true;
        }
        return super.onCreateFragmentDialog(id, bundle);
    }
    /**
     * Same ordering as onCreateFragmentDialog: delete manager, online processor, Zoe processor,
     * then the base class.
     */
    @Override
    public boolean onDismissFragmentDialog(int id) 
    {
        if((null != mDeleteMgr) && (true == mDeleteMgr.onDismissFragmentDialog(id))) {
            return true;
        }
        else if ((null != mOnlineImageProcessorManager) && (true == mOnlineImageProcessorManager.onDismissFragmentDialog(id))) {
            return true;
        }
        else if ((null != mZoeImageProcessorManager) && (true == mZoeImageProcessorManager.onDismissFragmentDialog(id))) {
            return true;
        }
        
          return super.onDismissFragmentDialog(id);
    }
    /**
     * Message 20702 is posted from the dimension-share dialog in onContextItemSelected with the
     * media as msg.obj; it closes that dialog and opens the normal single-item share menu. Without
     * a scene control or activity every message goes to the base class.
     */
    @Override
    public boolean onMessage(Message msg) 
    {
        boolean isProcessed = false;
        if(null == mSceneControl) {
            isProcessed = super.onMessage(msg);
        }
        else {
            Activity activity = mSceneControl.activityReference();
            if(null == activity) {
                isProcessed = super.onMessage(msg);
            }
            else {
                switch(msg.what) {
                case 20702:
                    if(null != mDimensionLinkHelper) {
                        mDimensionLinkHelper.dimissDimensionDialog();
                    }
                    if(msg != null) {
                        showShareMenu((GalleryMedia)msg.obj);
                    }
                    isProcessed = true;
                    break;

                default:
                    isProcessed = super.onMessage(msg);
                }
            }
        }
        return isProcessed;
    }
    /**
     * Launches the single-item share menu, but only when the activity exists, is not finishing and
     * a media item was given; each failed check just logs.
     */
    private void showShareMenu(GalleryMedia selectedImg)
    {
        ISceneDisplayControl sceneControl = mSceneControl;
        if(null == sceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[showShareMenu] sceneControl is null");
        }
        else
        {
            Activity activity = sceneControl.activityReference();
            if((null == activity) || (true == activity.isFinishing())) {
                Log.w("SceneLocalPhotoThumbnail2D", "[showShareMenu] activity is null or finishing");
            }
            else {
                if(null == selectedImg) {
                    Log.w("SceneLocalPhotoThumbnail2D", "[showShareMenu] selectedImg is null");
                }
                else {
                    mShareManager.launchLocalSingleShare(activity, selectedImg, null);
                }
            }
        }
    }
    /**
     * Routes results by request code. Codes 30464, 5224 and 5225 are handled for any result code;
     * all other codes only when the result is RESULT_OK, or also result code 2 when isChinaSku()
     * is true. Nothing runs without a scene control and activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult]: ");

        if ((null != mSceneControl) && ((null != mSceneControl.activityReference()))) {
            Activity activity = mSceneControl.activityReference();

            // 30464 is the code onShare uses for the share introduction; if the user backs out of
            // it, the regular folder share menu opens instead.
            if (30464 == requestCode) {
                if (Activity.RESULT_CANCELED == resultCode) {
                    showShare(null);
                }
            }
            else if (5224 == requestCode) {
                if (3 == resultCode || Activity.RESULT_CANCELED == resultCode) {
                    Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode
                            , ", requestCode = ", requestCode);
                }
                else {
                    String editDateCollectionType = (null == data) ? (null) : (data.getStringExtra("key_edit_date_result_collection_type"));
                    String editDateCollectionID = (null == data) ? (null) : (data.getStringExtra("key_edit_date_result_collection_id"));

                    if (null != editDateCollectionType && null != editDateCollectionID) {
                        notifyCollectionItemRemoved(activity, editDateCollectionType, editDateCollectionID);
                    }

                    if (null != activity && (activity instanceof ActivityMainTabHost)) {
                        final ActivityMainTabHost actMainTabHost = (ActivityMainTabHost) activity;

                        Bundle actBundle = new Bundle();
                        // The reload bundle carries the host's own hashCode under the sender-id
                        // key.
                        actBundle.putInt("key_local_broadcast_sender_id", actMainTabHost.hashCode());
                        actMainTabHost.onNotifyReload(0, actBundle);
                    }

                    // Leaves as an action-bar back would (isBackKey false), so onPostBackPressed
                    // navigates to the folder scene where the action requires it.
                    onPostBackPressed(false);
                    Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult][EDIT_DATE] simulate backkey to leave. isSuccess = ", resultCode
                            , ", requestCode = ", requestCode, ", editDateCollectionID = ", editDateCollectionID);
                }
            }
            else if (5225 == requestCode) {
                if (3 == resultCode || Activity.RESULT_CANCELED == resultCode) {
                    Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult] Pick future date or User Cancel. isSuccess = ", resultCode
                            , ", requestCode = ", requestCode);
                }
                else {
                    MediaListAdapter adapter = mAdapter;
                    GalleryCollection gCollection = null == adapter ? null : adapter.getCollection();
                    if (null == gCollection) {
                        Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult][EDIT_DATE] gCollection is Null.  isSuccess = ", resultCode
                                , ", requestCode = ", requestCode
                                , ", isNull(mAdapter) = ", (mAdapter == null));
                    }
                    else {
                        ArrayList<GalleryMedia> editDateResult = null;
                        if (Activity.RESULT_OK == resultCode) {
                            // On RESULT_OK the returned intent is expected to be present here.
                            editDateResult = data.getParcelableArrayListExtra("key_edit_date_result_gallery_medias");
                            if (null != editDateResult) {
                                gCollection.setRemoveResult(editDateResult);
                            }
                            mDoReloadWhenLoadComplete  = true;
                        }

                        // Marking the data changed and clearing the intermediate bundle makes the
                        // adapter load the collection again.
                        adapter.setObservedDataChange();
                        adapter.setIntermediateDataBundle(null);
                        Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][onActivityResult][EDIT_DATE] do-Reload  isSuccess = ", resultCode
                                , ", requestCode = ", requestCode
                                , ", editDateResult.size = ", (null == editDateResult) ? (null) : (editDateResult.size()));
                    }
                }
            }
            else if ( (ACCFlagManager.isChinaSku()) ? ( (resultCode == Activity.RESULT_OK) || (resultCode == 2) ) //only China needs to consider the MMP rotate result code
                                            : ( resultCode == Activity.RESULT_OK ) ){
                switch (requestCode) {
                    // Completes a single share using the mShareIntent prepared before the picker
                    // and the uri and type the picker returned.
                    case 4352: // share by package
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult][SHARE_SINGLE_ITEM_SHARE]data is null");
                            break;
                        }
                        MenuManager.doShareSingleMedia(activity, mShareIntent, data.getData(), data.getType());
                        break;

                    // 5009 is the delete picker started by onOptionsMenuDelete; the deleted items
                    // come back in EXTRA_STREAM, are recorded on the collection, a reload is
                    // flagged and the removal is broadcast.
                    case 5009: {
                        MediaListAdapter adapter = mAdapter;
                        if (null != adapter) {
                            adapter.setObservedDataChange();
                            ArrayList<GalleryMedia> deleteResult = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                            GalleryCollection collection = adapter.getCollection();
                            collection.setDeleteResult(deleteResult);
                            adapter.setIntermediateDataBundle(null);
                            mDoReloadWhenLoadComplete = true;
                            notifyCollectionItemRemoved(activity, null, null);
                        }
                        break;
                    }

                    // The DMR extra is forwarded to onDMRChanged only when present.
                    case 5016: { // pick DMR
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][MSG_PICK_DMR]data is null");
                            break;
                        }
                        String selectDMR = data.getStringExtra("DMR");
                        if (null != selectDMR) {
                            onDMRChanged(selectDMR);
                        }
                        break;
                    }

                    // 5025 returns from onShowHideAlbums; marking the data changed and clearing
                    // the intermediate bundle makes the list reload with the new visibility.
                    case 5025: {
                        MediaListAdapter adapter = mAdapter;
                        if (null != adapter) {
                            adapter.setObservedDataChange();
                            adapter.setIntermediateDataBundle(null);
                        }
                        break;
                    }

                    // 5037 copies last-viewed-item information from the result into the activity
                    // intent and then applies it, the same pair of calls used for 55536.
                    case 5037: {
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[SceneLocalPhotoThumbnail2D][onActivityResult][MSG_SYNC_UI_INFORMATION] data is null");
                        }
                        else {
                            Intent intent = mSceneControl.activityIntent();
                            if (null != intent) {
                                onLastViewItemSyncIntent(data, intent);
                                onLastViewItemSync();
                            }
                        }
                        break;
                    }

                    // Both codes return the new item's uri as a string in the "data" extra; it is
                    // parsed, recorded on the collection as newly added, and a reload is flagged.
                    case 5050:
                    case 5051: {
                        MediaListAdapter mlAdapter = mAdapter;
                        if (null == mlAdapter) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult] adapter is null");
                            break;
                        }

                        String strUri = data.getStringExtra("data");
                        if (null == strUri) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult]strUri is null");
                            break;
                        }

                        Uri newUri = Uri.parse(strUri);
                        GalleryCollection collection = mAdapter.getCollection();
                        collection.setNewAddedUri(newUri);
                        mlAdapter.setIntermediateDataBundle(null);
                        mDoReloadWhenLoadComplete = true;
                        break;
                    }

                    // 5207 returns from the multi-item picker started by onMove or onCopy, which
                    // already set the operation type on mFileOPMgr; the picked uris and positions
                    // go on to the folder selector.
                    case 5207: {
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][MSG_FILE_OPERATION_MULTI_ITEM_PICKER]data is null");
                            break;
                        }
                        ArrayList<Uri> imageUriList = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                        ArrayList<Integer> imageIndexList = data.getIntegerArrayListExtra("picker_index_list");
                        MediaListAdapter adapter = mAdapter;
                        // The collection is cast to AlbumCollection, so this path requires the
                        // adapter to hold one.
                        GalleryCollection collectionInfo = (AlbumCollection) adapter.getCollection();
                        openFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
                        break;
                    }

                    // 5208 returns the chosen target folder; mFileOPMgr then runs the copy or
                    // move, and completion arrives in FileOperationListener.onFileOperationEnd.
                    case 5208: {
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][MSG_FILE_OPERATION_FOLDER_PICKER]data is null");
                            break;
                        }
                        String targetLocation = data.getStringExtra("file_operation_target_folder_location");
                        if (null != mFileOPMgr) {
                            mFileOPMgr.doCopyMoveOperation(targetLocation);
                        }
                        break;
                    }

                    // Picker data is recorded with MediaWeightHandler before the multi-item share
                    // is sent with mShareIntent.
                    case 8704: {
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                            break;
                        }

                        MediaWeightHandler.pushActionsWithPickerData(mAdapter, data);
                        MenuManager.doShareMultiMedia(activity, mShareIntent, data);
                        break;
                    }

                    // The drm_content extra defaults to false when absent.
                    case 13056: // SET_AS
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult][SHARE_SINGLE_ITEM_SET_AS]data is null");
                            break;
                        }
                        MenuManager.doSetAsSingleMedia(activity, mShareIntent, data.getData(), data.getType(), data.getBooleanExtra("drm_content", false));
                        break;

                    case 17408: {
                        MenuManager.doSetAsMultiMedia(activity, mShareIntent, data);
                        break;
                    }

                    // A fresh intent holding only data, type and filename is built for printing
                    // instead of passing the picker's result intent on.
                    case 21760: {
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult][SHARE_PRINT]data is null");
                            break;
                        }
                        Intent intent = new Intent();
                        intent.setDataAndType(data.getData(), data.getType());
                        intent.putExtra("filename", data.getStringExtra("filename"));
                        mMenuMgr.preDoPrintSingleMedia(activity, intent, null);
                        break;
                    }

                    case 32512:
                        onActivityResult_CROP_NONE(resultCode, data);
                        break;

                    case 32520: {
                        onActivityResult_EFFECT(resultCode, data);
                        break;
                    }

                    // 34816 returns from the collage picker; when isChinaSku() is true its data
                    // goes to launchMTXX, whose own result arrives as 34817.
                    case 34816: {
                        if (ACCFlagManager.isChinaSku())
                            AlbumLauncher.launchMTXX(activity, data, 34817);
                        break;
                    }

                    // 34817 closes the collage chain; onCollageFinish reloads and opens the first
                    // item on success.
                    case 34817: {
                        if (ACCFlagManager.isChinaSku())
                            onCollageFinish(activity, data);
                        break;
                    }

                    // 34818 returns the chosen share target. It is turned into a resolve-info
                    // wrapper and a share intent carrying the package and target. The
                    // collection-share action is started directly, and only for an
                    // AlbumCollection; any other target opens the share picker at the first
                    // visible position, asking for "key_request_zoe_image_only" items when the
                    // target is the NFC package.
                    case 34818: {
                        if (null == data) {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][REQUEST_CODE_SHARE_VIA_MULTIPLE]data is null");
                            break;
                        }

                        IComparableRI ri = mShareManager.convertRI(activity, data);
                        if (ri == null) {
                            Log.d("SceneLocalPhotoThumbnail2D", "[onActivityResult] Can't share, ri null, act=" + data.getAction());
                            break;
                        }

                        mShareIntent = ri.createIntent();
                        if (mShareIntent == null) {
                            Log.d("SceneLocalPhotoThumbnail2D", "[onActivityResult] Can't share, mShareIntent null, ri=" + ri.toString());
                            break;
                        }

                        mShareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);
                        if (ri instanceof ComparableRI) {
                            mShareIntent.putExtra("SharedAdapter.KEY_SHARE_TO", (ComparableRI) ri);
                        }

                        if ( (mShareIntent != null) && ("com.htc.zero.SHARE_VIA_COLLECTION".equals(mShareIntent.getAction()))) {
                            if (mAdapter.getCollection() instanceof AlbumCollection) {
                                // Fills mShareIntent with the current collection before it is
                                // started; onPrepareShareMemory reads mShareIntent, so this order
                                // is required.
                                onPrepareShareMemory();

                                try {
                                    activity.startActivity(mShareIntent);
                                }
                                catch (Exception e) {
                                    Log.w("SceneLocalPhotoThumbnail2D", "[onActivityResult] exception: " + e);
                                }

                                GalleryIntroduceHelper.prepareGalleryIntro(activity, 0, 1);
                            }
                            break;
                        }

                        int pos = mMainView.getFirstVisiblePosition();
                        Bundle extras = new Bundle();
                        extras.putInt("photo_position", pos);
                        extras.putInt("picker_scene", pickerScene());

                        if ("com.android.nfc".equals(ri.getPackageName())) {
                            extras.putBoolean("key_request_zoe_image_only", true);
                        }

                        MenuManager.callSharePicker(activity, mAdapter.getCollection(), ri, extras);
                        GalleryIntroduceHelper.prepareGalleryIntro(activity, 0, 0);
                        break;
                    }

                    // 34819 is only stored here; onResume calls startShare, which runs once the
                    // scene is resumed and the adapter is available.
                    case 34819: {
                        mShareData = data;
                        break;
                    }

                    // 55536 syncs the last viewed item from the returned itemIndex, falling back
                    // to the first visible position when the extra is missing.
                    case 55536: {
                        if ((null != data) && (null != mMainView)) {
                            int itemIndex = data.getIntExtra("itemIndex", mMainView.getFirstVisiblePosition());

                            Intent intent = mSceneControl.activityIntent();
                            if (null != intent) {
                                onLastViewItemSyncIntent(itemIndex, intent);
                                onLastViewItemSync();
                            }

                            if (Constants.DEBUG) Log.d2("SceneLocalPhotoThumbnail2D", "[SceneLocalPhotoThumbnail2D][onActivityResult] index = ", itemIndex);
                        }
                        else {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail][onActivityResult][RESULT_PHOTO_DMC]data = " + data + ", mMainView = " + mMainView);
                        }
                        break;
                    }

                    default:
                        break;
                }
            }
        }
        else {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult]:can't get activity");
        }
    }

    /**
     * Sends the share deferred from request 34819. The long-pressed item is found again through
     * mCompareGalleryMedia, and nothing is shared if it has left the list. Items with isZoe()
     * (except for the collection-share action) and items with isCloud() go through their processor
     * manager first, with the listener's menu ID set to SHARE; the collection-share action fills
     * its intent and starts it; anything else is shared directly.
     */
    private void startShare() {
        if (null == mShareData) {
            Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. mShareData=null");
        }
        else if (null == mSceneControl) {
            Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. mSceneControl=null");
        }
        else {
            Activity activity = mSceneControl.activityReference();
            if (null == mMainView || null == mAdapter || null == activity) {
                Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. activity=" + activity);
            }
            else {
                Intent data = mShareData;
                Log.d("SceneLocalPhotoThumbnail2D", "[startShare] share data=" + data);
                // Cleared before any further check, so a failure below is not retried by a later
                // onResume.
                mShareData = null;

                GalleryMedia selectedImg = null;
                if (null != mCompareGalleryMedia) {
                    int newPos = mAdapter.getMediaIndex(mCompareGalleryMedia);
                    if(newPos > -1) {
                        selectedImg = mAdapter.getItem(newPos);
                    }
                }
                if(null == selectedImg) {
                    Log.d("SceneLocalPhotoThumbnail2D", "[startShare] fail to share. activity=" + activity + ", mShareData" + mShareData);
                }
                else {
                    IComparableRI ri = mShareManager.convertRI(activity, data);
                    if (ri == null) {
                        Log.d("SceneLocalPhotoThumbnail2D", "[startShare] Can't share, ri=null");
                    }
                    else {
                        Intent shareIntent = ri.createIntent();
                        if (shareIntent == null) {
                            Log.d("SceneLocalPhotoThumbnail2D", "[startShare] Can't share, shareIntent null, ri=" + ri.toString());
                        }
                        else {
                            shareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);
                            if ((null != mZoeImageProcessorManager) && (true == selectedImg.isZoe()) && !"com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
                                int dataType = ri.getSupportType();
                                if("com.android.nfc".equals(ri.getPackageName())) {
                                    // The NFC package gets the fixed data type 65537 in place of
                                    // the resolver's getSupportType() value.
                                    dataType = 65537;
                                }
                                mShareManager.onPrepareZoeShareIntent(shareIntent, -1, dataType);
                                // The menu ID must be set before processing starts so OnProcessEnd
                                // shares the processed result rather than running another action.
                                mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
                                mZoeImageProcessorManager.OnMenuItemSelected(2, selectedImg, shareIntent);
                            }
                            else if ((null != mOnlineImageProcessorManager) && (true == selectedImg.isCloud())) {
                                mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
                                mOnlineImageProcessorManager.OnMenuItemSelected(2, selectedImg, shareIntent);
                            }
                            else if("com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
                                ShoeboxHelper.fillShareToMemoryIntent(shareIntent, selectedImg, mAdapter.getCollection(), -1);
                                try {
                                    activity.startActivity(shareIntent);
                                }
                                catch (Exception e) {
                                    Log.w("SceneLocalPhotoThumbnail2D", "[onClickShareItemSelected] exception: " + e);
                                }
                                GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
                            }
                            else {
                                MenuManager.doShareSingleMedia(activity, shareIntent, selectedImg.getUri(), selectedImg.getMimeType());
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles an editor result. If the returned filePath is the long-pressed item's path, the edit
     * counts as a rotation of that item: the degrees are applied in place, only that cell is
     * refreshed and the rotation is broadcast with the item's sort base (-1 if it is gone). For
     * example, degree 90 for a matching path calls setDegreesRotated(90). A different path means a
     * new file whose uri is in the intent action; it is added to the collection and a reload is
     * flagged.
     */
    private void onActivityResult_EFFECT(int resultCode, Intent data) {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]mSceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]activity is null");
            return;
        }
        if (null == data) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]data is null");
            return;
        }

        Bundle extras = data.getExtras();
        if (null == extras) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]extras is null");
            return;
        }

        // "degree" defaults to 0 when the extra is missing.
        int degrees = data.getIntExtra("degree", 0);
        String dstFilePath = extras.getString("filePath");

        MediaListAdapter adapter = mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT] adapter is null");
        } else {
            if (null != dstFilePath && null != mCompareGalleryMedia) {
                if (dstFilePath.equals(mCompareGalleryMedia.getDataPath())) {
                    int newPos = adapter.getMediaIndex(mCompareGalleryMedia);
                    if (newPos > -1) {
                        long sortBase = -1;
                        GalleryMedia media = adapter.getItem(newPos);
                        if (null != media) {
                            media.setDegreesRotated(degrees);
                            sortBase = media.getSortBase();
                        } else {
                            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_EFFECT]media is null,path= " + dstFilePath);
                        }
                        adapter.notifyDataChangedAt(newPos);
                        notifyImageRotated(activity, dstFilePath, degrees, sortBase);
                    }
                } else {
                    String editUri = data.getAction();
                    Uri newUri = Uri.parse(editUri);
                    GalleryCollection collection = mAdapter.getCollection();
                    collection.setNewAddedUri(newUri);
                    adapter.setIntermediateDataBundle(null);
                    mDoReloadWhenLoadComplete = true;
                }
            }
            // The adapter is marked changed whenever it exists, even when no path or snapshot was
            // available.
            adapter.setObservedDataChange();
        }
    }

    /**
     * After a crop with no output target, the saved file is scanned synchronously as image/jpeg so
     * the media store picks it up; missing scene, activity, data or extras each return early.
     */
    private void onActivityResult_CROP_NONE(int resultCode, Intent data) {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]mSceneControl is null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]activity is null");
            return;
        }
        if (null == data) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]data is null");
            return;
        }

        Bundle extras = data.getExtras();
        if (null == extras) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onActivityResult_CROP_NONE]extras is null");
            return;
        }

        String dstFilePath = extras.getString("filePath");
        if (null != dstFilePath) {
            MediaScannerRes.SyncScanSingleFile(activity, dstFilePath, "image/jpeg");
        }
    }

    /**
     * True when every adapter item is DRM content: total count equals getDrmContentCount(). An
     * empty list with zero DRM items also gives true (0 == 0); a missing adapter or list gives
     * false.
     */
    private boolean isDRMOnlyCollection() {
        boolean isDRMOnlyCollection = false;

        MediaListAdapter adapter = mAdapter;
        if (null != adapter) {
            ImageManager.ImageListUber listUber = adapter.getImageListUber();
            if (null != listUber) {
                int totalCount = adapter.getCount();
                int drmCount = listUber.getDrmContentCount();
                if (totalCount == drmCount) {
                    isDRMOnlyCollection = true;
                }
            }
        }

        return isDRMOnlyCollection;
    }

    /**
     * Picks the item to send to a DLNA output: the first visible item if it supports DLNA,
     * otherwise the next one that does, scanning forward and wrapping once. With 5 items and first
     * visible 3 the scan checks 4, 0, 1, 2 and stops on reaching 3 again. If nothing matches,
     * startIndex is returned anyway; -1 means no view, a DRM-only collection or no item at
     * startIndex.
     */
    @Override
    protected int getDLNAOutputIndex() {
        if (null == mMainView) {
            Log.w("SceneLocalPhotoThumbnail2D", "[getDLNAOutputIndex] NG. mMainView is null");
            return -1;
        }
        if (isDRMOnlyCollection()) {
            Log.w("SceneLocalPhotoThumbnail2D", "[getDLNAOutputIndex] isDRMOnlyCollection NG.");
            return -1;
        }

        int startIndex = mMainView.getFirstVisiblePosition();

        GalleryMedia media = mAdapter.getItem(startIndex);
        if (null == media) {
            return -1;
        }

        if (!media.supportDLNA()) {
            int totalCount = mAdapter.getCount();
            int index = startIndex + 1;
            // walk the list once, wrapping around, looking for a DLNA capable item
            do {
                index %= totalCount;
                media = mAdapter.getItem(index);
                if (null != media && media.supportDLNA()) {
                    return index;
                }
            } while ((++index % totalCount) != startIndex);
        }

        return startIndex;
    }
        
    @Override
    public boolean supportDLNA() {
        return true;
    }

    @Override
    public boolean enableProgressLoading() {
        return true;
    }

    /**
     * Posts message 10020 with a 600 ms delay; onBindAdapter removes it, so it only fires if
     * binding has not happened within that time.
     */
    @Override
    public void onNewAdapter(Bundle extra) {
        super.onNewAdapter(extra);
        onPostMessage(10020, null, 600);
    }

    /**
     * Lets the new adapter check the launching intent's uri before it loads; this reads
     * mSceneControl without a null check.
     */
    @Override
    protected MediaListAdapter createMediaListAdapter(GalleryCollection collection) {
        MediaListAdapter adapter = super.createMediaListAdapter(collection);

        Activity act = mSceneControl.activityReference();
        if (null != adapter && null != act) {
            adapter.checkUriInMMPBeforeLoad(act.getIntent());
        }
        
        return adapter;
    }

    /**
     * The footer bar is built at once unless China customization is on, in which case it is on by
     * default (onDefaultFooterBarOn); invalidation on show is turned off.
     */
    @Override
    public void onEnterScene(Bundle arguments)
    {
        super.onEnterScene(arguments);
        if (!CustFeatureItem.enableChinaSenseCustomization()) {
            createFooterBarWithoutThreadCheck(1, false);
        }
        setEnableInvalidateWhenShow(false);
    }

    @Override
    public void onDestroyScene()
    {
        // The file operation manager is released and dropped before the base class tears the scene
        // down.
        if (null != mFileOPMgr) {
            mFileOPMgr.release();
            mFileOPMgr = null;
        }

        super.onDestroyScene();
    }

    /**
     * Resolves the startup scroll target once: while still initial, a camera-shots collection
     * without the header grid view becomes turn-to-latest, anything else normal. If the adapter or
     * collection is not ready on the first call it settles on normal for good, since later calls
     * see a non-initial value.
     */
    private void updateThumbImageStatus(){
        if(mThumbImageStatus == _THUMB_IMAGE_STATUS_inital){
            if( null != mAdapter && null != mAdapter.getCollection() ){
                if("collection_camera_shots".equals(mAdapter.getCollection().getType())){//scroll to the latest item
                    mThumbImageStatus = !CustFeatureItem.enableHeaderGridView() ? _THUMB_IMAGE_STATUS_turnToLastest : _THUMB_IMAGE_STATUS_normal;
                }else{
                    mThumbImageStatus = _THUMB_IMAGE_STATUS_normal;
                }
            }else{
                mThumbImageStatus = _THUMB_IMAGE_STATUS_normal;
            }
        }
    }

    /**
     * Invalidates the control bars on a later handler turn, after the base class has bound the
     * adapter. Each bind then creates new delete and image processor managers for the new adapter
     * and collection, cancels the delayed 10020 posted by onNewAdapter and posts 10024 at once.
     * Finally, if the activity intent has no "collection_data", the collection's data is stored
     * there; onPostBackPressed reads it later.
     */
    @Override
    public void onBindAdapter()
    {
        if (Constants.DEBUG)
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onBindAdapter]");
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                invalidateControlBarsWithoutThreadCheck();
            }
        });
        super.onBindAdapter();

        GalleryCollection acol = mAdapter.getCollection();
        Fragment fragment = mSceneControl.mfragmentReference();
        mDeleteMgr = new DeleteManager(fragment, acol, mAdapter, new DeleteListener());
        mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), fragment, mAdapter, mZoeImageProcessorListener);
        mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(), fragment, mAdapter, mOnlineImageProcessorListener);

        onRemoveMessage(10020);

        onPostMessage(10024, null, 0);

        Intent intent = mSceneControl.activityIntent();
        if(null != intent)
        {
            if(!intent.hasExtra("collection_data"))
            {
                Collection col = null;
                if(null != acol)
                {
                    col = acol.getData();
                }
                if(null != col)
                {
                    Log.d2("SceneLocalPhotoThumbnail2D", "Put collection for ui plugin");
                    intent.putExtra("collection_data", col);
                }
            }
        }
    }
    /**
     * Chooses the grid position to show first. A "last_viewed_photo_index" in the intent is
     * consumed (onLastViewItemReset) and returned only if it lies outside the visible range: with
     * items 10–25 visible, 40 is returned but 15 gives 0. Without it, turn-to-latest returns the
     * last index (119 for 120 items) and anything else 0.
     */
    @Override
    protected int getStartupIndex() {

        updateThumbImageStatus();
        
        int selectIdx = 0;
        int nPosition = -1;
        Intent intent = mSceneControl.activityIntent();
        if (null != intent) {
            nPosition = intent.getIntExtra("last_viewed_photo_index", -1);
            if( nPosition != -1 ) {
                onLastViewItemReset();
            }
        }

        if (-1 != nPosition && null != mMainView) {
            int nVisibleBegin = mMainView.getFirstVisiblePosition();
            int nVisibleEnd = mMainView.getLastVisiblePosition();
            if (nVisibleBegin > nPosition || nVisibleEnd < nPosition) {
                selectIdx = nPosition;
            }
        } else {
            if (mThumbImageStatus == _THUMB_IMAGE_STATUS_turnToLastest) {
                selectIdx = mAdapter.getCount() - 1;
            }
        }

        return selectIdx;
    }
    
    /**
     * Pending deletions are cancelled before the delete manager is released, then both processor
     * managers are released, and only then is the adapter unbound in the base class.
     */
    @Override
    public void onUnbindAdapter() 
    {
        if (null != mDeleteMgr) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.release();
        }

        if (null != mOnlineImageProcessorManager) {
            mOnlineImageProcessorManager.release();
        }

        if (null != mZoeImageProcessorManager) {
            mZoeImageProcessorManager.release();
        }

        super.onUnbindAdapter();
    }
    /**
     * Saves scroll state, the pending share intent and, if a file operation manager exists, its
     * data plus the "fileop_init" flag that tells restore to rebuild it.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        Bundle bundle = OnSaveInstanceHelper.getThumbnailInfo(mMainView);
        if(null != bundle) outState.putBundle("restore_thumbnails_bundle", bundle);
        if (null != mShareIntent) outState.putParcelable("share_intent", mShareIntent);
        if (null != mFileOPMgr) {
            outState.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(outState, mFileOPMgr);
        }
        super.onSaveInstanceState(outState);
    }
    /**
     * Restores the share intent and gives it this class's loader so custom parcelables in its
     * extras, such as the ComparableRI stored under KEY_SHARE_TO, can be read. The file operation
     * manager is recreated before its saved data is applied, because restore needs an instance.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) 
    {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            mShareIntent = (Intent) savedInstanceState.getParcelable("share_intent");
            if (null != mShareIntent) {
                mShareIntent.setExtrasClassLoader(getClass().getClassLoader());
            }
            if (savedInstanceState.getBoolean("fileop_init", false)) {
                initFileOperationManager();
                OnSaveInstanceHelper.onRestoreFileOperationData(savedInstanceState, mFileOPMgr);
            }
        }
    }
    /**
     * Closes every dialog this scene may own and cancels running deletions and file operations
     * before pausing. A visible continuous-shot dialog also sends the scene back to mode 1, since
     * dismiss() does not run its cancel listener.
     */
    @Override
    public void onPause() 
    {
        if(null != mDimensionLinkHelper) {
            mDimensionLinkHelper.dimissDimensionDialog();
        }
        if (null != mDeleteMgr) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.onCancelDeleteSingle();
            mDeleteMgr.onDismissAllFragmentDialog();
        }
        if ((null != mDeleteContinuousShotDialog) && (true == mDeleteContinuousShotDialog.isShowing())) {
            mDeleteContinuousShotDialog.dismiss();
            changeSenseMode(1);
        }
        if(null != mFileOPMgr) {
            mFileOPMgr.cancel();
        }
        if(null != mOnlineImageProcessorManager) {
            mOnlineImageProcessorManager.dismissRunningDialogFragment();
        }
        if(null != mZoeImageProcessorManager) {
            mZoeImageProcessorManager.dismissRunningDialogFragment();
        }

        if ((null != mEditDateActionSelectorDialog) && (true == mEditDateActionSelectorDialog.isShowing())) {
            mEditDateActionSelectorDialog.dismiss();
        }

        if(null != mMenuMgr)
        {
            mMenuMgr.onPause();
        }
        super.onPause();
    }

    /**
     * Returns null when no activity is available.
     */
    @Override
    public GalleryFooterBar onCreateFooterBar(int mode) {
        GalleryFooterBar footerBar = null;
        if(null != mSceneControl) {
            Context context = mSceneControl.activityReference();
            if(null != context) {
                footerBar = GalleryFooterBar.makeFooter(context);
            }
        }
        return footerBar;
    }

    /**
     * Applies only with China customization: the share button (id 1) is added once and shown only
     * when needShare allows it, and camera and more (id 17) are added if missing. Looking buttons
     * up by id first keeps repeated refreshes from adding duplicates.
     */
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footerBar) {
        MediaListAdapter adapter = mAdapter;
        if(null != adapter){
            ContextThemeWrapper contextThemeWrapper = mSceneControl.activityReference(); 
            if(null != contextThemeWrapper && CustFeatureItem.enableChinaSenseCustomization()) {
                footerBar.setDividerEnabled(false);
                FooterButton button = null;
                button = (FooterButton)footerBar.findButton(1);
                if(null == button) {
                    button = (FooterButton)footerBar.addButton(contextThemeWrapper, 0, 1, R.drawable.icon_btn_share_light, R.string.footer_bar_share);
                }
                
                boolean show = needShare(adapter);
                if(null != button) {
                    if(show) button.show();
                    else button.hide();
                }

                button = (FooterButton)footerBar.findButton(CommonLocalMenuID.CAMERA);
                if (null == button) {
                    footerBar.addButton(contextThemeWrapper, 0, CommonLocalMenuID.CAMERA, R.drawable.icon_btn_camera_light, R.string.header_bar_camera);
                }
                button = (FooterButton)footerBar.findButton(17);
                if (null == button) {
                    footerBar.addButton(contextThemeWrapper, 0, 17, R.drawable.icon_btn_menu_light, R.string.footer_bar_more);
                }

            }
        }
    }

    @Override
    public boolean onDefaultFooterBarOn() {
        if(CustFeatureItem.enableChinaSenseCustomization()) {
            return true;
        }
        return false;
    }
    
    /**
     * In picker mode the control bars are rebuilt after the configuration change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if (mCurrentSenseMode == 2) {
            invalidateControlBars();
        }
    }
    
    /**
     * Decides between the share introduction and the normal share menu. When ShoeboxHelper says
     * the introduction should show, mShareIntent becomes a launch-introduction intent filled with
     * the collection; if that target exists it starts with code 30464, and cancelling it opens the
     * share menu from onActivityResult. A failed launch or no introduction opens the share menu at
     * once.
     */
    private void onShare() {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onShare] mSceneControl parameter is null...");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onShare] activity is null...");
            return;
        }
        boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(activity);
        boolean isIntroductionExist = false;

        if (isShowIntroduction) {
            mShareIntent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
            onPrepareShareMemory();

            isIntroductionExist = ShoeboxHelper.checkShareIntroductionExist(activity, mShareIntent);
        }

        if ((isIntroductionExist) && (isShowIntroduction)) {
            boolean result = ShoeboxHelper.showShareIntroduction(activity, mShareIntent, 30464);

            if (!result) {
                showShare(null);//still show menu
            }
        }
        else {
            showShare(null);//for normal sharing
        }
    }
    
    /**
     * Opens the share picker in print mode for the whole collection; extras carry the first
     * visible position and picker scene.
     */
    private void onPrint(Bundle bundle) {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPrint] mSceneControl=null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPrint] activity=null");
            return;
        }
        if (null == mAdapter) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPrint] mAdapter=null");
            return;
        }

        MenuManager.callSharePickerForPrint(activity, mAdapter.getCollection(), bundle);
    }
    
    
    /**
     * Starts a move by picking items first. It returns false if a move service is already running.
     * The operation type is set on mFileOPMgr before the picker launches, because the 5207 and
     * 5208 results reuse it. True only when a manager exists to run the move.
     */
    private boolean onMove(Bundle bundle) {
        boolean result = false;
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onMove] mSceneControl=null");
            return result;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onMove] activity=null");
            return result;
        }

        if (FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)) {
            return result;
        }
        result = false;
        initFileOperationManager();
        if (null != mFileOPMgr) {
            mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
            MenuManager.callFileOperationMultiItemPicker(mSceneControl.activityReference(), mAdapter.getCollection(), bundle);
            result = true;
        }

        return result;
    }

    /**
     * Same flow as onMove with the copy type: no start while a copy service runs, type set before
     * the picker, true only when the manager exists.
     */
    private boolean onCopy(Bundle bundle ) {
        boolean result = false;
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] mSceneControl=null");
            return result;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] activity=null");
            return result;
        }
        if (FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)) {
            return result;
        }
        result = false;

        initFileOperationManager();
        if (null != mFileOPMgr) {
            mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
            MenuManager.callFileOperationMultiItemPicker(mSceneControl.activityReference(), mAdapter.getCollection(), bundle);
            result = true;
        }

        return result;
    }
    
    /**
     * Collections with source type 1 at level 0 get the action selector dialog (whole collection
     * or single picker); every other collection goes straight to the single picker with request
     * 5225.
     */
    private void onEditDate(Bundle bundle) {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onEditDate] mSceneControl=null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onEditDate] activity=null");
            return;
        }
        if (null == mAdapter) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onEditDate] mAdapter=null");
            return;
        }

        GalleryCollection gCollection = null;
        if (null != mAdapter) {
            gCollection = mAdapter.getCollection();
        }
        
        if (1 == gCollection.getSourceType() && gCollection.getLevel() == 0) {
            launchEditDateSelector(activity, gCollection, null);
        } else {
            EditDateActivity.launchWithSinglePicker(activity, 5225, gCollection, bundle);
        }
    }

    /**
     * Handles footer and bubble buttons. Group 1 is ignored here, as the log says. Extras carry
     * the first visible position and picker scene for any picker started. Button 4 deletes only in
     * mode 2 and only with at least one pick still in the list: adapter updates are locked and the
     * button disabled so it cannot be pressed twice. Most other ids match those in
     * onOptionsItemSelected.
     */
    @Override
    public void onControlButtonClick(ControlButton<?> controlButton)
    {
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onControlButtonClick] mSceneControl parameter is null...");
            return;
        }
        Activity activity = mSceneControl.activityReference();

        int groupID = controlButton.getGroupId();
        if (1 == groupID) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onControlButtonClick] should use share via activity");
            return;
        }

        int pos = 0;
        if (null != mMainView) {
            pos = mMainView.getFirstVisiblePosition();
        }

        Bundle extras = new Bundle();
        extras.putInt("photo_position", pos);
        extras.putInt("picker_scene", pickerScene());

        int buttonID = controlButton.getId();

        // Button 0 replaces this scene with the folder scene.
        if (buttonID == 0) {
            gotoFragment(null, getFolderSceneId(), true);
        }
        else if (5 == buttonID) {
            // Cancel is ignored while a deletion is running, so picks are not cleared under
            // DeleteManager.
            if (!mIsDeleting) {
                changeSenseMode(1);
            }
        }
        else if (4 == buttonID) {
            if (getCurrentSenseMode() == 2) {
                // Picks are turned into current positions just before deleting, because positions
                // may have shifted since they were made.
                ArrayList<Integer> deleteList = prepareDeleteList();
                if (deleteList.size() > 0) {
                    mIsDeleting = true;
                    mAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
                    mDeleteMgr.deleteMedias(deleteList);
                    controlButton.setEnabled(false);
                }
            }
        }
        else if (1 == buttonID) {
            onShare();
        }
        else if(17 == buttonID) {
            if(null != controlButton) {
                controlButton.clearBubble();
                // Any badge on the more button is cleared and its bubble entries are rebuilt on
                // every press.
                showMoreButton(activity.getApplicationContext(), controlButton);
            }
        }
        else if (18 == buttonID || CommonLocalMenuID.PRINT == buttonID) {
            onPrint(extras);
        }
        else if (CommonLocalMenuID.CAMERA == buttonID) {
            onCamera();
        }
        else if (100 == buttonID) {
            AlbumLauncher.launchMapView(activity);
        }
        else if (99 == buttonID) {
            AlbumLauncher.gotoSearch(activity);
        }
        else if (2 == buttonID) {
            onOptionsMenuDelete();
        }
        else if (CommonLocalMenuID.PRINT_STUDIO == buttonID) {
            AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity, "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", pickerScene(), getExportedBundle(), null, null, pos);
        }
        else if (62 == buttonID) {
            onMove(extras);
        }
        else if (63 == buttonID) {
            onCopy(extras);
        }
        else if (91 == buttonID) {
            AlbumLauncher.updateVisualSearch(activity, mAdapter.getCollection().getId());
        }
        else if (71 == buttonID) {
            startVirtualOperation(10001, (AlbumCollection) mAdapter.getCollection(), null, extras);
        }
        else if (98 == buttonID) {
            onEditDate(extras);
        }
        else if (84 == buttonID) {
            onPickerForCollage(activity, extras);
        }
        else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == buttonID) {
            launchDMS(activity);
        }
    }
    
    /**
     * Fills the more button's bubble list with the same choices as showMoreMenu, each gated by a
     * bit of the more-menu exclusion: 0x1000000 add to album, 0x20000000 add tags, 0x80000000
     * remove tag, 0x100000 move, 0x200000 copy, 0x10000000 edit date, 0x10 delete or remove,
     * 0x2000000 collage. The base makeMoreMenuExclusion sets 0x80000000 whenever collection and
     * list exist, so remove tag then stays hidden.
     */
    protected void showMoreButton(Context context, ControlButton<?> controlButton) {
        int moreMenuExclusion = makeMoreMenuExclusion(context, mAdapter);

        if(null == controlButton || null == mAdapter || null == mSceneControl)
            return;

        MediaListAdapter adapter = mAdapter;
        GalleryCollection collection = adapter.getCollection();
        Activity activity = mSceneControl.activityReference();

        if(enableActionBarSearch()){
            controlButton.addBubble( 99, 0, R.string.gallery_actionbar_search_hint);
        }
        // Visual search appears only for collections with source type 2 and when the feature is on
        // for this activity.
        if (CustFeatureItem.enableVisualSearch(activity) && (2 == collection.getSourceType())) {
            controlButton.addBubble( 91, 0, R.string.gallery_menu_visual_search);
        }

        if (0 == (0x1000000 & moreMenuExclusion)) {
            controlButton.addBubble( 71, 0, R.string.gallery_menu_add_to_album);
        }

        if(0 == (0x20000000 & moreMenuExclusion)){
            controlButton.addBubble( 101, 0, R.string.gallery_menu_add_tags);
        }

        if(0 == (0x80000000 & moreMenuExclusion)){
            controlButton.addBubble( 102, 0, R.string.gallery_menu_remove_tag);
        }

        if (0 == (0x100000 & moreMenuExclusion)) {
            controlButton.addBubble( 62, 0, R.string.gallery_comm_va_move_to);
        }
        
        if (0 == (0x200000 & moreMenuExclusion)) {
            controlButton.addBubble( 63, 0, R.string.menu_copy_to);
        }

        if (CustFeatureItem.enablePrintStudio() && hasPrintStudioEntry()) {
            String prtStudioTitle = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
            if (null != prtStudioTitle) {
                controlButton.addBubble( CommonLocalMenuID.PRINT_STUDIO, 0, prtStudioTitle);
            }
        }

        if (0 == (0x10000000 & moreMenuExclusion)) {
            if (CustFeatureItem.enableEditDate()) {
                controlButton.addBubble(98, 0, R.string.gallery_edit_date);
            }
        }

        // The label follows the collection: remove where supportRemove() holds, otherwise delete,
        // and for a cloud collection without remove no entry at all.
        if (0 == (0x10 & moreMenuExclusion)) {
            if (collection.supportRemove()) {
                controlButton.addBubble( 2, 0, R.string.gallery_comm_va_remove);
            } else if(!collection.isCloud()) {
                controlButton.addBubble( 2, 0, R.string.footer_bar_delete);
            }
        }

        if (0 == (0x2000000 & moreMenuExclusion)) {
            controlButton.addBubble( 84, 0, R.string.footer_bar_collage);
        }

        if (enableMeidaServerInMoreMenu() && !CustFeatureItem.isDisableDLNA(activity) && !DeviceStorageManager.isInternalStorageStateError()) {
            controlButton.addBubble( CommonLocalMenuID.LANDING_MEDIA_SERVER, 0, R.string.landing_page_DLNA);
        }
        if (enableActionBarMapView() && CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isAlbumMapViewExist(activity)) {
            controlButton.addBubble( 100, 0, R.string.footer_bar_show_on_map);
        }
    }

    /**
     * Opens the folder share menu with the sharable image and video counts. drmOnly is true when
     * the DRM count equals the total (drmCount - totalCount == 0), which includes an empty list.
     */
    protected void showShare(Bundle bundle) {
        Log.d("SceneLocalPhotoThumbnail2D", "[showShare] + ");
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[showShare]can't get context");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        MediaListAdapter adapter = mAdapter;
        ImageManager.ImageListUber listUber = adapter.getImageListUber();
        if (listUber == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[showShare]can't get imageListUber");
            return;
        }
    
        int totalCount = adapter.getCount();
        int drmCount = listUber.getDrmContentCount();
        boolean drmOnly = (drmCount - totalCount == 0) ? true : false;
        boolean result = mShareManager.launchLocalFolderShare(activity, listUber.getSharableImageCount(), listUber.getSharableVideoCount(), drmOnly, bundle);
        Log.e("SceneLocalPhotoThumbnail2D", "[showShare]result=" + result);
    }

    /**
     * Fills mShareIntent with the current collection for collection sharing; mShareIntent must be
     * assigned first, and the collection must be an AlbumCollection for the cast.
     */
    private void onPrepareShareMemory() {
        final AlbumCollection acol = (AlbumCollection) mAdapter.getCollection();
        if(null != acol) {
            ShoeboxHelper.fillShareToMemoryIntent(mShareIntent, null, acol, -1);
        }
    }

    /**
     * Decides where back leads. isBackKey is true for the hardware back key and false for the
     * action-bar back and after edit-date. A DLNA-control launch goes to the folder scene, or
     * returns false if there is none. From the camera, action-bar back goes to the folder scene
     * and the back key finishes. Outside the folder actions, picker mode is left first, otherwise
     * the activity finishes. Returns true in every other case.
     */
    protected boolean onPostBackPressed(boolean isBackKey) {
        boolean isSuccess = true;
        if (null != mSceneControl) {
            if (Constants.DEBUG) {
                Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: begin");
            }

            String action = null;
            Intent intent = mSceneControl.activityIntent();
            if (null != intent) {
                action = intent.getAction();
            }

            if (DLNAHelper.isFromDMC(intent)) {
                String folderScene = getFolderSceneId();
                if (folderScene == null) {
                    isSuccess = false;
                }
                else {
                    gotoFragment(null, folderScene, true);
                }
            }
            else {
                if ("com.htc.album.action.VIEW_THUMBNAILS_FROM_CAMERA".equals(action)) {
                    if (!isBackKey) {
                        gotoFragment(null, getFolderSceneId(), true);
                    }
                    else {
                        // When the activity was restored, a RESULT_OK result carrying
                        // "restore_finish_activity" is set before finishing.
                        if ((null != intent) && intent.getBooleanExtra("restore_is_activity_restore", false)) {
                            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: activity is restore");
                            Intent resultIntent = new Intent();
                            resultIntent.setAction(action);
                            resultIntent.putExtra("restore_finish_activity", true);
                            mSceneControl.activityReference().setResult(Activity.RESULT_OK, resultIntent);
                        }
                        mSceneControl.activityReference().finish();
                    }
                }
                else if (!"com.htc.album.action.VIEW_FOLDER".equals(action)
                        && !"com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL".equals(action)) {
                    // A back press in picker mode only leaves the mode; the next back press
                    // finishes.
                    if (mCurrentSenseMode != 1) {
                        changeSenseMode(1);
                        return isSuccess;
                    }
                    mSceneControl.activityReference().finish();
                }
                else {
                    if (Constants.DEBUG) {
                        Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: " + action);
                    }
                    if (!isBackKey) {
                        // Reads the collection that onBindAdapter stores in the intent; source
                        // types 0 and 1 lead to the folder scene, 3 to "Location_city", and any
                        // other type stays put while still returning true.
                        Collection collection = (Collection) intent.getParcelableExtra("collection_data");

                        if (null != collection) {
                            if (collection.getSourceType() == 0) {
                                if (Constants.DEBUG) {
                                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: launch Albums");
                                }
                                gotoFragment(null, getFolderSceneId(), true);
                            }
                            else if (collection.getSourceType() == 1) {
                                if (Constants.DEBUG) {
                                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: launch Timeline");
                                }
                                gotoFragment(null, getFolderSceneId(), true);
                            }
                            else if (collection.getSourceType() == 3) {
                                if (Constants.DEBUG) {
                                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: launch Location");
                                }
                                gotoFragment(null, "Location_city", true);
                            }
                        }
                        return isSuccess;
                    }
                    mSceneControl.activityReference().finish();
                }

                if (Constants.DEBUG) {
                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onPostBackPressed]: end");
                }
            }
        }

        return isSuccess;
    }

    @Override
    public boolean onBackPressed()
    {
        return onPostBackPressed(true);
    }

    protected String getFolderSceneId() {
        return "SceneLocalFolder2D";
    }

    /**
     * Returns the collection name normally. In multi-pick mode it returns the choose-to-remove
     * prompt when the collection supports remove, otherwise choose-to-delete. It returns null when
     * the scene control, adapter, collection or activity is missing.
     */
    @Override
    public String onUpdateActionBarTitle() {
        String szTitle = null;
        if (null == mSceneControl) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] mSceneControl is null.");
            return szTitle;
        }

        MediaListAdapter adapter = mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] adapter is null");
            return szTitle;
        }

        GalleryCollection collection = mAdapter.getCollection();
        if (null == collection) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] collection is null");
            return szTitle;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            return szTitle;
        }

        if (mIsDeleteSingle || (mCurrentSenseMode != 2)) {
            szTitle = collection.getDisplayName();
        }
        else {
            boolean doRemove = collection.supportRemove();
            if (doRemove) {
                szTitle = activity.getResources().getString(R.string.choose_photo_to_remove);
            }
            else {
                szTitle = activity.getResources().getString(R.string.choose_photo_to_delete);
            }
        }
        return szTitle;
    }

    /**
     * Returns the photo count in parentheses, such as "(42)"; null hides it in multi-pick mode or
     * when adapter or collection is missing.
     */
    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String s = null;
        if (!mIsDeleteSingle && (mCurrentSenseMode == 2)) {
            return s;
        }
        MediaListAdapter adapter = mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] adapter is null");
            return s;
        }

        GalleryCollection collection = adapter.getCollection();
        if (null == collection) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onUpdateActionBarTitle] collection is null");
            return s;
        }

        s = "(" + collection.getPhotoCount() + ")";

        return s;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return true;
    }

    /**
     * Always reports the action-bar back as handled; during a deletion it does nothing so the
     * picker stays in place.
     */
    @Override
    public boolean onActionBackPressedOverride(){
        if(!mIsDeleting)
            onPostBackPressed(false);
        return true;
    }
    /**
     * Clears the menu after the base class prepares it and rebuilds it for the mode: mode 1 gets
     * action and more items unless China customization puts them in the footer, and any other mode
     * gets select-all. Returns false only when, in mode 1 without that customization, the activity
     * is unavailable.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean isFinish = true;
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        if (getCurrentSenseMode() == 1) {
            if (!CustFeatureItem.enableChinaSenseCustomization()) {
                if (null != mSceneControl && null != mSceneControl.activityReference()) {
                    showMore(menu);
                }
                else {
                    return false;
                }
            }
        }
        else {
            showSelectAllInOptionsMenu(menu);
        }

        return isFinish;
    }
    /**
     * Caps the select-all bound by mMaxPickCount when set: 50 items and a cap of 20 give 20, a cap
     * of 80 leaves 50. The pick count is the size of mDelPickerList.
     */
    private void showSelectAllInOptionsMenu(Menu menu) {

        int PickUpperBound = mAdapter.getCount();
        if (-1 != mMaxPickCount) {
            if (mMaxPickCount <= PickUpperBound) {
                PickUpperBound = mMaxPickCount;
            }
        }

        int pickCount = mDelPickerList.size();

        PickerItemHelper.prepareSelectMenuItem(menu, PickUpperBound, pickCount);
    }
    
    /**
     * Handles option items once the activity is alive. Groups 12346 and 1 are consumed without
     * action. Extras carry the first visible position and picker scene for pickers. Only share and
     * the branches that set isFinish report the item as consumed; the rest return false after
     * running.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean isFinish = false;
        if (null == mSceneControl) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] can't get SceneControl");
            return false;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] can't get activity");
            return false;
        }
        else if ((true == activity.isFinishing()) || (mSceneControl.activityLifeCycle() == 7)) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] the activity is Finishing or destroyed");
            return false;
        }

        int id = item.getItemId();
        int groupID = item.getGroupId();
        if (12346 == groupID || 1 == groupID) {
            Log.d("SceneLocalPhotoThumbnail2D", "[onOptionsItemSelected] should use share via activity");
            return true;
        }

        int pos = 0;
        if (null != mMainView) {
            pos = mMainView.getFirstVisiblePosition();
        }
        Bundle extras = new Bundle();
        extras.putInt("photo_position", pos);
        extras.putInt("picker_scene", pickerScene());

        if (CommonLocalMenuID.PRINT == id) {
            onPrint(extras);
        }
        else if (1 == id) {
            onShare();
            return true;
        }
        else if (CommonLocalMenuID.CAMERA == id) {
            onCamera();
        }
        else if (15 == id) {
            AlbumLauncher.launchVZWCloud(activity);
        }
        else if (100 == id) {
            AlbumLauncher.launchMapView(activity);
        }
        else if (99 == id) {
            AlbumLauncher.gotoSearch(activity);
        }
        else if (2 == id) {
            onOptionsMenuDelete();
        }
        else if (4 == id) {
            // Like footer button 4: picks become current positions, adapter updates are locked and
            // the delete manager runs only when at least one position was found.
            ArrayList<Integer> deleteList = prepareDeleteList();
            if (deleteList.size() > 0) {
                mIsDeleting = true;
                mAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
                mDeleteMgr.deleteMedias(deleteList);
            }
        }
        else if (5 == id) {
            // Goes through onBackPressed, so in picker mode this cancel leaves the mode the same
            // way the back key does.
            onBackPressed();
        }
        else if (CommonLocalMenuID.SELECT_ALL == id) {
            ToggleSelectAll(true);
        }
        else if (CommonLocalMenuID.DESELECT_ALL == id) {
            ToggleSelectAll(false);
        }
        else if (CommonLocalMenuID.PRINT_STUDIO == id) {
            AlbumLauncher.launchPrintStudioWithMultiPickerInfo(activity, "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", pickerScene(), getExportedBundle(), null, null, pos);
        }
        else if (18 == id) {
            onPrint(extras);
            isFinish = true;
        }
        else if (62 == id) {
            isFinish = onMove(extras);
        }
        else if (63 == id) {
            isFinish = onCopy(extras);
        }
        else if (91 == id) {
            AlbumLauncher.updateVisualSearch(activity, mAdapter.getCollection().getId());
            isFinish = true;
        }
        else if (71 == id) {
            startVirtualOperation(10001, (AlbumCollection) mAdapter.getCollection(), null, extras);
        }
        else if (98 == id) {
            onEditDate(extras);
            isFinish = true;
        }
        else if (84 == id) {
            onPickerForCollage(activity, extras);
            isFinish = true;
        }
        else if (101 == item.getItemId()) {
            // Add tags uses virtual operation type 10003, while add to album (71) uses 10001.
            VirtualAlbumOperationManager.startVirtualOperation(activity, 10003, (AlbumCollection) mAdapter.getCollection(), null, extras);
            isFinish = true;
        }
        else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == id) {
            launchDMS(activity);
            isFinish = true;
        }
        else if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == id) {
            onShowHideAlbums(activity);
            isFinish = true;
        }
        else {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][LocalGridviewActivity][onMenuItemSelected] Unsupported...");
        }

        return isFinish;
    }

    /**
     * Opens the collection selector with request 5025. Non-physical albums are excluded unless the
     * current collection is the albums folder. Missing activity, adapter or collection returns
     * quietly.
     */
    protected void onShowHideAlbums(Activity activity) {
        if (null == activity) {
            return;
        }

        MediaListAdapter adapter = mAdapter;
        if (null == adapter) {
            return;
        }

        GalleryCollection collection = adapter.getCollection();
        if (null == collection) {
            return;
        }

        Intent showHideAlbums = new Intent();
        showHideAlbums.setClass(activity, CollectionSelectorActivity.class);
        showHideAlbums.putExtra("key_exclude_non_physical_albums", !collection.isAlbumsFolder());

        try {
            activity.startActivityForResult(showHideAlbums, 5025);
        }
        catch (Exception e) {
            Log.w("SceneLocalPhotoThumbnail2D", "[onShowHideAlbums] exception: " + e);
        }
    }

    /**
     * Returns the collection's exported bundle, or null without adapter or collection; print
     * studio launches pass it on.
     */
    protected Bundle getExportedBundle() {
        Bundle exportedBundle = null;

        if (null == mAdapter) {
            return exportedBundle;
        }

        GalleryCollection collection = mAdapter.getCollection();
        if (null == collection) {
            return exportedBundle;
        }

        exportedBundle = collection.getExportedBundle();
        return exportedBundle;
    }

    /**
     * Shows the edit-date action selector and keeps it in a field so onPause can dismiss it. The
     * callback uses the activity, collection and bundle the dialog hands back, not this method's
     * arguments. Action 5224 edits the whole collection and 5225 opens the single picker; both
     * results return to onActivityResult.
     */
    private void launchEditDateSelector(Activity activity, GalleryCollection gCollection, Bundle bundle) {
        if (null == activity || null == gCollection) {
            Log.w2("SceneLocalPhotoThumbnail2D", "[launchEditDateSelector] NG, isNull(activity) = "
                    , (null == activity)
                    , ", isNull(gCollection) = "
                    , (null == gCollection));
            return;
        }

        mEditDateActionSelectorDialog = new EditDateActionSelectorDialog(new EditDateActionSelectorDialog.IEditDateActionSelectorCallback() {

            @Override
            public void onSelectResult(boolean isSuccess, int action, Activity activity
                    , GalleryCollection gCollection, Bundle bundle)
            {
                Log.d2("SceneLocalPhotoThumbnail2D", "[EditDateFlow][EditDateActionSelectorDialog][onSelectResult] success = ", isSuccess
                        , ", action = ", action
                        , ", isNull(activity) = ", (null == activity)
                );
                if (!isSuccess || null == activity) {
                    return;
                }

                switch (action) {
                case 5224:
                    EditDateActivity.launch(activity, gCollection, 5224);
                    break;
                case 5225:
                    EditDateActivity.launchWithSinglePicker(activity, 5225, gCollection, bundle);
                    break;
                }
            }

        }, gCollection, null);
        mEditDateActionSelectorDialog.show(activity.getFragmentManager(), "EditDateActionSelectorDialog");
    }

    /**
     * Select all fills mDelPickerList with a copy of every non-null item; deselect leaves it
     * empty. Then the view and control bars are updated. Returns false without changing anything
     * if adapter or view is missing.
     */
    private boolean ToggleSelectAll(boolean isSelectAll) {
        boolean isSuccess = false;
        MediaListAdapter adapter = mAdapter;

        if ((null != adapter) && (null != mMainView)) {
            int totalItems = adapter.getCount();
            mDelPickerList.clear();

            if (isSelectAll) {
                GalleryMedia media;
                GalleryMedia cmpMedia;
                for (int i = 0; i < totalItems; i++) {
                    media = adapter.getItem(i);
                    if (null != media) {
                        cmpMedia = new GalleryMedia(media);
                        mDelPickerList.add(cmpMedia);
                    }
                }
            }
            mMainView.setPickerSelectAll(isSelectAll);
            invalidateControlBars();

            isSuccess = true;
        }
        return isSuccess;
    }

    /**
     * Starts the delete picker activity with request 5009 for the current collection. Virtual and
     * tag collections allow service types 31 and cloud videos; others allow type 1. Returns true
     * once the start was attempted, even if startActivityForResult threw and only logged.
     */
    protected boolean onOptionsMenuDelete() {
        boolean isSuccess = false;
        if (null == mSceneControl) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsMenuDelete] can't get SceneControl");
            return isSuccess;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsMenuDelete] can't get activity");
            return isSuccess;
        }

        int pos = 0;
        if (null != mMainView) {
            pos = mMainView.getFirstVisiblePosition();
        }

        Intent intent = new Intent("com.htc.album.ACTION_PICK_DELETE");
        Bundle bundle = new Bundle();

        bundle.putInt("photo_position", pos);
        bundle.putInt("picker_scene", pickerScene());

        GalleryCollection gCollection = mAdapter.getCollection();
        bundle.putParcelable("collection_info", gCollection);

        if (gCollection.isVirtual() || gCollection.isTag()) {
            bundle.putInt("key_int_supported_service_types", 31);
            bundle.putBoolean("key_boolean_picker_include_cloud_video", true);
        }
        else {
            bundle.putInt("key_int_supported_service_types", 1);
        }

        intent.putExtras(bundle);
        intent.setType("*/*");

        try {
            activity.startActivityForResult(intent, 5009);
        }
        catch (Exception e) {
            Log.w("SceneLocalPhotoThumbnail2D", "[onOptionsMenuDelete] exception: " + e);
        }
        isSuccess = true;

        return isSuccess;
    }

    @Override
    public boolean enableContextMenu() {
        return true;
    }
    /**
     * Builds the per-item context menu, except in picker mode or for fake items. The long-pressed
     * item is copied into mCompareGalleryMedia so onContextItemSelected can find it again if the
     * list changes while the menu is open. Trim is added for intact non-Zoe, non-semi, non-cloud
     * videos with a video/ mime type when the trim app exists; MenuManager adds the rest from the
     * exclusion mask.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("SceneLocalPhotoThumbnail2D", "[SceneLocalPhotoThumbnail2D][onCreateContextMenu]: skip1...");
        if ((getCurrentSenseMode() == 2) || (null == mAdapter)) {
            return;
        }
        MediaListAdapter adapter = mAdapter;
        if( !(menuInfo instanceof AdapterView.AdapterContextMenuInfo) ) 
        {
            return;
        }

        AdapterView.AdapterContextMenuInfo adapterMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        int position = adapterMenuInfo.position;
        GalleryMedia media = adapter.getItem(position);
        GalleryCollection collection = adapter.getCollection();

        if (null == media) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCreateContextMenu]: skip1...");
        }
        else if (true != media.isFake()) {
            mCompareGalleryMedia.update(media);
            
            Activity activity = mSceneControl.activityReference();
            Context context = activity.getApplicationContext();
            menu.setHeaderTitle(media.getDisplayName());

            boolean isCorrupted = media.isCorrupted();

            if (!isCorrupted) {
                if ((true == media.isVideo()) && (!media.isZoe())) {
                    boolean isSemiVideo = media.isSemiVideo(activity);
                    boolean isCloudItem = media.isCloud();
                    String mimeType = media.getMimeType();

                    if ( (!isSemiVideo) && (!isCloudItem) && (null != mimeType) && (true == mimeType.startsWith("video")) && (CustFeatureItem.isTrimExists(context))) {
                        menu.add(0, CommonLocalMenuID.TRIM, 17, R.string.menu_trim);
                    }
                }
            }

            int exclusion = makeContextMenuExclusion(context, adapter, media);
            boolean doRemove = collection.supportRemove();

            mMenuMgr.showPhotoMenu(context, mSceneControl.getMenuInflater(), menu, media, exclusion, doRemove);

            // The print studio entry takes its title from the plugin and is hidden when no title
            // comes back.
            if (CustFeatureItem.enablePrintStudio() && hasPrintStudioEntry() && HelperUtil.isAbleGotoCreatorPage(media)) {
                MenuItem prtStudio = menu.findItem(R.id.menu_print_studio);
                if (null != prtStudio) {
                    String prtStudio_text = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
                    prtStudio.setTitle(prtStudio_text);
                    prtStudio.setVisible((null != prtStudio_text) ? true : false);
                }
            }
        }
    }
    
    /**
     * Builds the context-menu exclusion mask for one item; 0 for null or fake media. A corrupted
     * item starts from all bits set and clears 0x10 and 0x40 (-1 ^ 0x10 ^ 0x40 = 0xFFFFFFAF). A
     * semi video also clears 0x800. Other items start from makeExclusion and add bits for
     * favorite, DRM, edit date, copy/move, cloud, print, tags and remove tag. Last, a cloud item
     * in a collection without remove always gets 0x10, whichever branch ran.
     */
    protected int makeContextMenuExclusion(Context context, MediaListAdapter adapter, GalleryMedia media) 
    {
        int exclusion = 0;
        if ((null == media) || (null == adapter)) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][makeContextMenuExclusion]: media: " + media + " adapter: " + adapter);
        }
        else if(true != media.isFake()) {
            GalleryCollection collection = adapter.getCollection();
    
            String mimeType = media.getMimeType();
            boolean isWMDrm = false;
            // The WMV DRM mime type is handled as DRM type 1 without casting to DrmMedia.
            if (true == "video/x-wmv-drm".equals(mimeType)) {
                isWMDrm = true;
            }
    
            if (media.isCorrupted()) {
                exclusion = -1;
                exclusion ^= 0x10;
                exclusion ^= 0x40;
            }
            else if (media.isSemiVideo(context)) {
                exclusion = -1;
                exclusion ^= 0x800;
                exclusion ^= 0x10;
                exclusion ^= 0x40;
            }
            else {
                exclusion = mMenuMgr.makeExclusion(context, media, false, false, 296);
    
                boolean canSetFavorite = MenuManager.canSetFavorite(context, media, collection);
                if (!canSetFavorite) {
                    exclusion |= 0x200;
                }
    
                if (media.isDrm() || isWMDrm) {
                    int drmType;
                    if(isWMDrm) {
                        drmType = 1;
                    }
                    else {
                        drmType = ((ImageManager.DrmMedia) media).getDrmType();
                    }
                    
                    // Bit 0x4 is set for any DRM type other than 1, and for every DRM item in the
                    // highlight collection.
                    if (drmType != 1) {
                        exclusion |= 0x4;
                    }
                    
                    String collect_type = mAdapter.getCollection().getType();
                    if(collect_type.equals("collection_highlight")) {
                        exclusion |= 0x4;
                    }
                }
                if (!CustFeatureItem.enableEditDate()) {
                    exclusion |= 0x10000000;
                }
                // Copy and move bits (0x200000 and 0x100000, the same bits showMoreMenu uses for
                // 63 and 62) are set for DRM, cloud items and collections without physical
                // management.
                if (media.isDrm() || isWMDrm || !collection.supportPhysicalManagement() || media.isCloud()) {
                    exclusion |= (0x200000 | 0x100000);
                }
                if(media.isCloud()){
                    exclusion |= 0x20000;
                }
                exclusion = MenuManager.exclusionPrint(context, exclusion, media, media.isDrm(), isWMDrm);
                exclusion |= (0x10000 | 0x80000);
    
                if(!CustFeatureItem.enableTags()){
                    exclusion |= 0x20000000;
                }
                exclusion |= 0x80000000;
                if (!collection.supportPhysicalManagement()) {
                    exclusion |= (0x200000 | 0x100000);
                }
            }
            if (media.isCloud() && !collection.supportRemove()) {
                exclusion |= 0x10;
            }
        }
    
        return exclusion;
    }

    /**
     * Builds the mode-1 options menu as two parts, action items then more items, each with its own
     * exclusion mask; returns early if activity, context or adapter is missing.
     */
    private void showMore(Menu menu) {
        Activity activity = mSceneControl.activityReference();
        if (activity == null)
            return;
        Context context = activity.getApplicationContext();
        if (context == null)
            return;
        MediaListAdapter adapter = mAdapter;
        if (adapter == null)
            return;

        int actionMenuExclusion = makeActionMenuExclusion(context, adapter);
        showActionMenu(activity, menu, actionMenuExclusion);

        int moreMenuExclusion = makeMoreMenuExclusion(context, adapter);
        showMoreMenu(menu, moreMenuExclusion);
    }

    /**
     * Bit 2 hides the share action when needShare says there is nothing to share.
     */
    protected int makeActionMenuExclusion(Context context, MediaListAdapter adapter) {
        int exclusion = 0;
        if (!needShare(adapter)) {
            exclusion |= 2;
        }
        return exclusion;
    }
    
    /**
     * Returns false only for a non-empty list with no sharable images and no sharable videos: 10
     * items with 0 of each gives false, an empty list gives true. A missing adapter or list also
     * gives true.
     */
    protected boolean needShare(MediaListAdapter adapter) {
        boolean needShare = true;
        if (null != adapter) {
            ImageManager.ImageListUber listUber = adapter.getImageListUber();
            if (null != listUber) {
                int totalCount = adapter.getCount();
                if ((totalCount != 0) && (listUber.getSharableImageCount() <= 0) && (listUber.getSharableVideoCount() <= 0)) {
                    needShare = false;
                }
            }
        }
        return needShare;
    }
    
    /**
     * Adds the action-bar items. The cloud item needs its hook, the service and an icon; map needs
     * its hook, China customization and the map app. Share is added unless bit 2 is set, then
     * search if its hook allows, otherwise camera. With the base hooks returning false this shows
     * share when needed and camera.
     */
    protected void showActionMenu(Context context, Menu menu, int actionMenuExclusion) {
        if(null == mSceneControl)
            return;
        Activity activity = mSceneControl.activityReference();
        if(null == activity)
            return;

        MenuItem item;
        if(enableActionBarVZWCloud() && CustFeatureItem.isEnableVZWCloudService()){
            Drawable icon = CustFeatureItem.getVZWCloudIcon(activity);
            if(null != icon) {
                String title = CustFeatureItem.getVZWCloudLabel();
                item = menu.add(0, 15, 0, title);
                item.setIcon(icon);
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
        }
        if(enableActionBarMapView() && CustFeatureItem.enableChinaSenseCustomization() && CustFeatureItem.isAlbumMapViewExist(activity)) {
            item = menu.add(0, 100, 3, R.string.footer_bar_show_on_map);
        }
        if( (actionMenuExclusion & 2) == 0 ) {
            item = menu.add(0, 1, 0, R.string.footer_bar_share);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            item.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());
        }
        if(enableActionBarSearch()){
            item = menu.add(0, 99, 0, R.string.gallery_actionbar_search_hint);
            item.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }else{
            item = menu.add(0, CommonLocalMenuID.CAMERA, 0, R.string.header_bar_camera);
            item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
    }
    
    /**
     * The base returns false; overriding these protected hooks adds search, the cloud entry or map
     * to the menus.
     */
    protected boolean enableActionBarSearch(){
        return false;
    }

    protected boolean enableActionBarVZWCloud(){
        return false;
    }
    
    protected boolean enableActionBarMapView() {
        return false;
    }
    
    /**
     * Computes the more-menu exclusion; it stays 0 when collection or list is missing. Move and
     * copy need at least one non-DRM item, physical management and a non-cloud collection. Print
     * (0x40000) needs a non-DRM photo and an installed print app. Collage (0x2000000) is allowed
     * only with isChinaSku() and checkMTXX, in the albums folder, outside virtual, highlight and
     * all-videos collections, and with a non-DRM photo. Remove tag (0x80000000) is always
     * excluded.
     */
    protected int makeMoreMenuExclusion(Context context, MediaListAdapter adapter) {
        int exclusion = 0;
        GalleryCollection collection = null;
        ImageManager.ImageListUber listUber = null;

        collection = adapter.getCollection();
        listUber = adapter.getImageListUber();

        if (null != collection && null != listUber) {
            int totalCount = adapter.getCount();
            int drmCount = listUber.getDrmContentCount();
            int nonDrmPhotoCount = listUber.getNonDrmImageCount();
            boolean showPrint = ((nonDrmPhotoCount > 0) ? true : false);
            // drmCount - totalCount is non-zero when at least one item is not DRM, which copy and
            // move require.
            boolean showFileOperationsMenuItem = (((drmCount - totalCount) != 0) && collection.supportPhysicalManagement() && !collection.isCloud()) ? true : false;
            if (!showFileOperationsMenuItem) {
                exclusion |= (0x100000
                    | 0x200000);
            }
            if (showPrint) {
                if (!PrintUtil.isPrintExists(context)) {
                    exclusion |= 0x40000;
                }
            } else {
                exclusion |= 0x40000;
            }
            if (ACCFlagManager.isChinaSku() && CustFeatureItem.checkMTXX(mSceneControl.activityReference())) {
                boolean isAlbumsView = collection.isAlbumsFolder();
                boolean isVirtualFolder = collection.isVirtual() ||  "collection_highlight".equals(collection.getType());
                boolean isAllVideos     = "collection_all_videos".equals(collection.getType());

                if (isAlbumsView) {
                    if ((isVirtualFolder || isAllVideos) || (nonDrmPhotoCount <= 0)) {
                        exclusion |= 0x2000000;
                    }
                }

                else {
                    exclusion |= 0x2000000;
                }
            } else {
                exclusion |= 0x2000000;

            }

            if(!CustFeatureItem.enableTags()){
                exclusion |= 0x20000000;
            }
            exclusion |= 0x80000000;
        }

        return exclusion;
    }

    /**
     * Adds the more items in a fixed order, with ids matching onOptionsItemSelected; each is shown
     * only when its exclusion bit is clear. Visual search needs source type 2; show/hide albums
     * and the media server entry also need their hooks to return true.
     */
    private void showMoreMenu(Menu menu, int moreMenuExclusion) {
        boolean show = false;
        if(null == menu || null == mAdapter || null == mSceneControl)
            return;

        MediaListAdapter adapter = mAdapter;
        GalleryCollection collection = adapter.getCollection();
        Activity activity = mSceneControl.activityReference();

        if (CustFeatureItem.enableVisualSearch(activity) && (2 == collection.getSourceType())) {
            menu.add(0, 91, 0, R.string.gallery_menu_visual_search);
        }

        show = (0 == (0x1000000 & moreMenuExclusion)) ? true : false;
        if (show) {
            menu.add(0, 71, 0, R.string.gallery_menu_add_to_album);
        }

        show = (0 == (0x20000000 & moreMenuExclusion)) ? true : false;
        if (show) {
            menu.add(0, 101, 0, R.string.gallery_menu_add_tags);
        }

        show = (0 == (0x80000000 & moreMenuExclusion)) ? true : false;
        if (show) {
            menu.add(0, 102, 0, R.string.gallery_menu_remove_tag);
        }

        show = (0 == (0x100000 & moreMenuExclusion)) ? true : false;
        if (show) {
            menu.add(0, 62, 0, R.string.gallery_comm_va_move_to);
        }

        show = (0 == (0x200000 & moreMenuExclusion)) ? true : false;
        if (show) {
            menu.add(0, 63, 0, R.string.menu_copy_to);
        }

        if (CustFeatureItem.enablePrintStudio() && hasPrintStudioEntry()) {
            String prtStudioTitle = PhotoSuitPluginHelper.getPrintStudioEntryText(activity);
            if (null != prtStudioTitle) {
                menu.add(0, CommonLocalMenuID.PRINT_STUDIO, 0, prtStudioTitle);
            }
        }

        if (0 == (0x10000000 & moreMenuExclusion)) {
            if (CustFeatureItem.enableEditDate()) {
                menu.add(0, 98, 0, R.string.gallery_edit_date);
            }
        }

        if (0 == (0x10 & moreMenuExclusion)) {
            if (collection.supportRemove()) {
                menu.add(0, 2, 0, R.string.gallery_comm_va_remove);
            } else if(!collection.isCloud()) {
                menu.add(0, 2, 0, R.string.footer_bar_delete);
            }
        }

        show = (0 == (0x2000000 & moreMenuExclusion)) ? true : false;
        if (show) {
            menu.add(0, 84, 0, R.string.footer_bar_collage);
        }

        if (enableShowHideAlbums()) {
            menu.add(0, CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
        }
        
        if (enableMeidaServerInMoreMenu() && !CustFeatureItem.isDisableDLNA(activity) && !DeviceStorageManager.isInternalStorageStateError()) {
            menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
        }

    }

    /**
     * The base returns false; overriding adds the show/hide albums and media server entries.
     */
    protected boolean enableShowHideAlbums() {
        return false;
    }

    protected boolean enableMeidaServerInMoreMenu() {
        return false;
    }

    /**
     * Runs a context-menu choice. The position from the menu info is replaced by the current index
     * of mCompareGalleryMedia when that item is still listed, since the list may have changed
     * while the menu was open. Returns false when the view, adapter, scene or activity is
     * unavailable, when the item is gone, or when a file operation cannot start.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean success = false;
        if ((null == mMainView) || (null == mAdapter)) {
            return success;
        }
        if (null == mSceneControl) {
            return success;
        }
        Activity activity = mSceneControl.activityReference();
        if (null == activity) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] can't get activity");
            return success;
        }
        else if ((true == activity.isFinishing()) || (mSceneControl.activityLifeCycle() == 7)) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] the activity is Finishing or destroyed");
            return success;
        }

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int position = info.position;

        MediaListAdapter adapter = mAdapter;
        if(null == adapter)
            return success;

        GalleryMedia selectedImg = adapter.getItem(position);
        GalleryCollection collectionInfo = adapter.getCollection();

        if (null != mCompareGalleryMedia) {
            int newPos = adapter.getMediaIndex(mCompareGalleryMedia);

            boolean isFileExists = (newPos > -1) ? (true) : (false);
            if(isFileExists) {
                position = newPos;
                selectedImg = adapter.getItem(newPos);
            }
        }

        if ((null == activity) || (null == selectedImg)) {
            return success;
        }

        MenuManager.OnMenuItemSelectedListener listener = null;

        int nItemId = item.getItemId();
        if (CommonLocalMenuID.VIEW_PHOTO == nItemId || CommonLocalMenuID.VIEW_VIDEO == nItemId) {
            success = true;
            onViewMediaContent(position, activity, selectedImg);
        }
        else if (CommonLocalMenuID.PRINT_STUDIO == nItemId) {
            success = true;
            Log.d("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] PRINT_STUDIO: " + position);
            onPrintStudio(activity, selectedImg);
        }
        else if (CommonLocalMenuID.EDIT_PHOTO == nItemId) {
            success = true;
            onEffects(position, activity, selectedImg);
            if(null != mSceneControl) {
                GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 1, 2);
            }
        }
        else if (CommonLocalMenuID.SHARE == nItemId) {
            success = true;
            GalleryMedia image = mAdapter.getItem(position);
            if(null == image) {
                Log.w("SceneLocalPhotoThumbnail2D", "[onContextItemSelected]: media is null");
                return false;
            }
            // 3D-macro items with the dimension share app get a chooser: the normal path posts
            // 20702 with the item to onMessage, the other launches dimension share and closes the
            // chooser.
            if((true == image.is3DMacro()) && (true == mDimensionLinkHelper.checkDimensionShareExist(activity))) {
                mDimensionLinkHelper.createDimensionShareDialog(activity, new DimensionShareHelper.DimensionDialogListener() {
                    
                    @Override
                    public void onLaunchShareMenu() {
                        onPostMessage(20702, image, 0);
                    }
                    
                    @Override
                    public void onLaunchDimensionShare() {
                        mDimensionLinkHelper.startDimensionShare(activity, image.getUri());
                        mDimensionLinkHelper.dimissDimensionDialog();
                    }
                });
            }
            else {
                showShareMenu(image);
            }
        }
        else if (CommonLocalMenuID.SETAS == nItemId) {
            // Zoe and cloud items get a listener tied to their processor manager, with the menu ID
            // set to SETAS so OnProcessEnd sets the processed file; other items pass a null
            // listener.
            success = true;
            boolean isOnlineMedia = selectedImg.isCloud();
            boolean isZoe = selectedImg.isZoe();
            if (isZoe && (null != mZoeImageProcessorListener)) {
                listener = MenuManager.setupMenuItemSelectedListener(selectedImg, mZoeImageProcessorManager, null, -1);
                mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
            }
            else if (isOnlineMedia && (null != mOnlineImageProcessorListener)) {
                listener = MenuManager.setupMenuItemSelectedListener(selectedImg, mOnlineImageProcessorManager, null, -1);
                mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
            }

            mMenuMgr.showSetAsMenu(activity, selectedImg, position, listener);
        }
        else if (CommonLocalMenuID.FAVORITE == nItemId) {
            success = true;
            // Only intact items record a weight action, so the corrupted flag passed here is
            // always false; setHighlight then runs for any item.
            if (!selectedImg.isCorrupted()) {
                MediaWeightHandler.pushAction((int) selectedImg.Id(), 8, selectedImg.isVideo(), 1, selectedImg.isCorrupted());
            }
            mMenuMgr.setHighlight(activity, selectedImg.getUri());
        }
        else if (CommonLocalMenuID.DELETE == nItemId) {
            success = true;
            GalleryCollection collection = adapter.getCollection();
            // A continuous-shot cover in a collection without remove gets the group confirmation
            // dialog; everything else takes the single-delete path.
            if (selectedImg.isContinuousPhotoCover() && (null != collection) && (!collection.supportRemove())) {
                onDeleteContinuousShot(position, selectedImg);
            } else {
                onDeleteSingle(position, selectedImg);
            }
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onContextItemSelected]: DELETE");
        }
        else if (CommonLocalMenuID.EDIT_DATE == nItemId) {
            EditDateActivity.launch(activity, collectionInfo, selectedImg, false, 5225);
            success = true;
        }
        else if (CommonLocalMenuID.PRINT == nItemId) {
            // The print intent holds the item's uri, mime type and title; Zoe and cloud items are
            // processed first and the menu ID is set to PRINT so OnProcessEnd prints the result.
            success = true;
            Log.d("SceneLocalPhotoThumbnail2D", "[onContextItemSelected][PRINT]");
            Intent intent = new Intent();
            intent.setDataAndType(selectedImg.getUri(), selectedImg.getMimeType());
            intent.putExtra("filename", selectedImg.getTitle());
            boolean isOnlineMedia = selectedImg.isCloud();
            boolean isZoe = selectedImg.isZoe();
            if (isZoe && (null != mZoeImageProcessorListener)) {
                listener = MenuManager.setupMenuItemSelectedListener(selectedImg, mZoeImageProcessorManager, intent, -1);
                mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
            }
            else if (isOnlineMedia && (null != mOnlineImageProcessorListener)) {
                listener = MenuManager.setupMenuItemSelectedListener(selectedImg, mOnlineImageProcessorManager, intent, -1);
                mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);
            }

            mMenuMgr.preDoPrintSingleMedia(activity, intent, listener);
        }
        else if (CommonLocalMenuID.TRIM == nItemId) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][LocalGridviewTemplate][onMainViewContextItemSelected][TRIM]:" + selectedImg.getUri() + "," + selectedImg.getMimeType());
            MenuManager.callTrimApplication(activity, selectedImg.getUri().toString());
            success = true;
        }
        else if (CommonLocalMenuID.SHOW_ON_MAP == nItemId) {
            MenuManager.showOnMap(activity, mAdapter.getItem(position));
            success = true;
        }
        else if(CommonLocalMenuID.PROTECTED_DETAILS == nItemId) {
            mMenuMgr.showProtectedInfo(activity, selectedImg);
            success = true;
        }
        else if(CommonLocalMenuID.DETAILS == nItemId) {
            mMenuMgr.showItemDetails(activity, position, selectedImg, mAdapter, false);
            success = true;
        }
        else if (CommonLocalMenuID.MOVE_TO == nItemId) {
            // success is set first, but the method still returns false when a move service is
            // running or no manager could be made. A single item goes straight to the folder
            // selector as one-element uri and position lists.
            success = true;        
            if (FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)) {
                return false;
            }
            
            ArrayList<Uri> imageUriList = new ArrayList<Uri>();
            imageUriList.add(selectedImg.getUri());
            ArrayList<Integer> imageIndexList = new ArrayList<Integer>();
            imageIndexList.add(position);

            initFileOperationManager();
            if (null == mFileOPMgr) {
                return false;
            }
            mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
            openFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
        }
        else if (CommonLocalMenuID.COPY_TO == nItemId) {
            // Same single-item flow as MOVE_TO with the copy type.
            success = true;
            if (FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)) {
                return false;
            }

            ArrayList<Uri> imageUriList = new ArrayList<Uri>();
            imageUriList.add(selectedImg.getUri());
            ArrayList<Integer> imageIndexList = new ArrayList<Integer>();
            imageIndexList.add(position);

            initFileOperationManager();
            if (null == mFileOPMgr) {
                return false;
            }
            mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
            openFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
        }
        else if (CommonLocalMenuID.ADD_TO_ALBUM == nItemId) {
            success = true;
            startVirtualOperation(10001, (AlbumCollection) mAdapter.getCollection(), selectedImg, null);
        }
        else if (CommonLocalMenuID.DOWNLOAD == nItemId) {
            PPDownloadUtil.requestPhysicalFileDownload(activity, position, selectedImg);
            success = true;
        }
        else if (CommonLocalMenuID.VISUAL_SEARCH == nItemId) {
            AlbumLauncher.gotoVisualSearch(activity, selectedImg.getUri());
            return true;
        }
        else if (CommonLocalMenuID.ADD_TAG == item.getItemId()) {
            // The tag picker is asked to allow several tags, to hide the original tags and to
            // query them from this item's data.
            success = true;

            Bundle bundle = new Bundle();
            bundle.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
            bundle.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, false);
            bundle.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, true);
            bundle.putParcelable(AddTagsActivity.KEY_ORIGINAL_TAG_SOURCE_MEDIA, selectedImg.getData());
            bundle.putParcelable("key_selected_media", selectedImg);

            VirtualAlbumOperationManager.startVirtualOperation(activity, 10005, (AlbumCollection) mAdapter.getCollection(), selectedImg, bundle);
        }
        else {
            // default behavior
            Log.d("SceneLocalPhotoThumbnail2D", "[onContextItemSelected] Unsupported context menu operation.");
            super.onContextItemSelected(item);
            success = true;
        }

        return success;
    }

    /**
     * Opens print studio for one item. Zoe and cloud items are processed first, with the menu ID
     * set to PRINT_STUDIO, and OnProcessEnd launches print studio with the processed uri. Other
     * items launch it right away with their own uri and mime type, starting the picker at the
     * first visible position.
     */
    private void onPrintStudio(Activity activity, GalleryMedia selectedImg) {
        if ((null == activity) || (null == selectedImg)) {
            return;
        }

        Uri uri = selectedImg.getUri();
        String mimeType = selectedImg.getMimeType();

        Intent intent = new Intent();
        intent.setDataAndType(uri, mimeType);
        intent.putExtra("filename", selectedImg.getTitle());

        boolean isOnlineMedia = selectedImg.isCloud();
        boolean isZoe = selectedImg.isZoe();
        MenuManager.OnMenuItemSelectedListener listener = null;
        if (isZoe) {
            if (null != mZoeImageProcessorListener) {
                listener = MenuManager.setupMenuItemSelectedListener(selectedImg, mZoeImageProcessorManager, intent, -1);
                mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT_STUDIO);
                listener.OnMenuItemSelected(0, selectedImg, intent);
            }
        }
        else if (isOnlineMedia) {
            if (null != mOnlineImageProcessorListener) {
                listener = MenuManager.setupMenuItemSelectedListener(selectedImg, mOnlineImageProcessorManager, intent, -1);
                mOnlineImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT_STUDIO);
                listener.OnMenuItemSelected(0, selectedImg, intent);
            }
        }
        else {
            int pos = 0;
            if (null != mMainView) {
                pos = mMainView.getFirstVisiblePosition();
            }
            AlbumLauncher.launchPrintStudioWithMultiPickerInfo(
                    activity,
                    "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM",
                    pickerScene(),
                    getExportedBundle(),
                    uri,
                    mimeType,
                    pos);
        }
    }

    /**
     * Opens the target-folder picker for the given items; it does nothing unless mFileOPMgr
     * already exists with its operation type set, since the 5208 result runs through it.
     */
    private void openFileOperationFolderSelector(Activity activity, GalleryCollection collectionInfo, ArrayList<Uri> imageUriList, ArrayList<Integer> imageIndexList) {
        if ((null == activity) || (null == collectionInfo) || (null == imageUriList)) {
            if (Constants.DEBUG)
                Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][openFileOperationFolderSelector] illegal input parameters");
            return;
        }

        if (null != mFileOPMgr) {
            mFileOPMgr.callFileOperationFolderSelector(activity, collectionInfo, imageUriList, imageIndexList);
        }
    }
    
    /**
     * Starts deleting one item. Adapter updates are locked before the delete manager runs. Mode 2
     * is set directly rather than through changeSenseMode, so tabs, footer and menus are not
     * switched, and mIsDeleteSingle keeps the collection name as title. The position and a copy
     * are recorded for onDeleteEnd's count check and cleanup.
     */
    protected void onDeleteSingle(int position, GalleryMedia selectedImg) 
    {
        MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        if(null == adapter)
            return;

        GalleryCollection collectionInfo = adapter.getCollection();
        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
        mDeleteMgr.deleteSingleMedia(position, selectedImg, collectionInfo);

        GalleryMedia media = new GalleryMedia(selectedImg);
        mCurrentSenseMode = 2;
        mIsDeleteSingle = true;
        mDelIdxPickerList.add(position);
        mDelPickerList.add(media);

        if (null != mMainView) {
            mMainView.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
            mMainView.setPickerSelected(position, true);
        }

        pauseZoePlayer();
    }
    
    /**
     * Asks before deleting a whole continuous shot. The message is formatted with the group size
     * (8 gives the count 8) and uses the cloud wording when PPManager reports a login. The cover
     * is picked as in a single delete and updates are locked. OK deletes the recorded position;
     * Cancel or back returns to mode 1. The cancel listener is attached after show().
     */
    private void onDeleteContinuousShot(int position, GalleryMedia selectedImg) {
        if (mSceneControl == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteContinuousShot] -: SceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteContinuousShot] -: Activity is null");
            return;
        }

        MediaListAdapter adapter = mAdapter;
        if (adapter == null) {
            return;
        }

        int totalCount = selectedImg.getGroupSize(activity);
        int strId = R.string.thumbnail_confirm_delete_all_continuous_shot;
        PPManager ppMgr = new PPManager(activity);

        if (true == ppMgr.isLogin()) {
            strId = R.string.gallery_thumbnail_confirm_cloud_delete_all_continuous_shot;
        }

        String msg = String.format(activity.getString(strId), totalCount);

        GalleryMedia media = new GalleryMedia(selectedImg);
        mCurrentSenseMode = 2;
        mDelIdxPickerList.add(position);
        mDelPickerList.add(media);

        if (null != mMainView) {
            mMainView.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
            mMainView.setPickerSelected(position, true);
        }

        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
        mDeleteContinuousShotDialog = HtcAlertDialogHelper.create(false,
        new HtcAlertDialog.Builder(activity)
        .setTitle(R.string.menu_delete)
        .setMessage(msg)
        .setPositiveButton(R.string.gallery_comm_dl_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                doDeleteContinuousShot();
            }
        })
        .setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                changeSenseMode(1);
            }
        }));

        if (null != mDeleteContinuousShotDialog) {
            mDeleteContinuousShotDialog.show();
            mDeleteContinuousShotDialog.setOnCancelListener(
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog){
                    changeSenseMode(1);
                }
            });
            pauseZoePlayer();
        }
    }

    /**
     * Deletes the positions recorded by onDeleteContinuousShot, which hold the cover's position;
     * completion reaches DeleteListener.
     */
    private void doDeleteContinuousShot() {
        if (mSceneControl == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][doDeleteContinuousShot] -: SceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.e("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][doDeleteContinuousShot] -: Activity is null");
            return;
        }
        mDeleteMgr.deleteMedias(mDelIdxPickerList);
    }

    /**
     * Opens an item for editing. A Zoe item, when the standard editor is enabled, first has a
     * frame saved through the file operation manager, and mIsSaveFrameForEdit makes
     * FileOperationListener open the editor on that file. A Zoe video opens the enhancer with its
     * extra arguments; anything else opens the enhancer plainly.
     */
    private void onEffects(int pos, Activity activity, GalleryMedia image) {
        if ((null == activity) || (null == image)) {
            return;
        }

        if (image.isZoe() && CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
            mIsSaveFrameForEdit = true;
            initFileOperationManager();
            MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, -1);
        }
        else if (image.isVideo() && image.isZoe()) {
            MenuManager.launchEnhancerMode(activity, image, -1, true);
        }
        else {
            MenuManager.launchEnhancerMode(activity, image);
        }
    }

    /**
     * Opens an item. If DLNA playback is running and the item supports it, the running renderer is
     * switched to this item. Otherwise a local video first has its screen captured and playback
     * stopped, then the fullscreen scene opens.
     */
    private void onViewMediaContent(int nIndex, Activity activity, GalleryMedia targetImg) {
        if(null == targetImg)
            return;

        GalleryCollection c = mAdapter.getCollection();
        Bundle bundle = getBundleForNextFragment(targetImg.Id(), targetImg.getDataPath(), nIndex, c);
        Context context = activity.getApplicationContext();

        if (targetImg.supportDLNA() && DLNAHelper.isDLNAPlaying(context)) {
            String dmr = DLNAHelper.getRunningDMR(context);
            onDMRChanged(dmr, nIndex);
        }
        else {
            if (targetImg.isVideo() && !targetImg.isCloud()) {
                captureScreenAndStop();
            }
            playImage(nIndex, activity, targetImg, bundle);
        }
    }

    /**
     * Builds the arguments for the next scene. The index is stored three ways: "itemIndex" and
     * "index_id" as ints and "position" as a string (7 gives "7"). Collection source, type, name
     * and id go with it, plus this scene's identity as "from_scene".
     */
    protected Bundle getBundleForNextFragment(long id, String path, int nIndex, GalleryCollection c)
    {
        Bundle bundle = new Bundle();
        bundle.putLong("itemID", id);
        bundle.putString("itemfullpath", path);
        bundle.putInt("itemIndex", nIndex);
        bundle.putInt("index_id", nIndex);
        bundle.putInt("collection_source", c.getSourceType());
        bundle.putString("folder_type", c.getType());
        bundle.putString("key_folder_name", c.getDisplayName());
        bundle.putString("key_bucket_id", c.getId());
        bundle.putString("position", Integer.toString(nIndex));
        bundle.putString("from_scene", sceneIdentity());

        return bundle;
    }
    /**
     * Opens the fullscreen scene for intact items only; the media itself is added to the bundle
     * under "key_source_image".
     */
    protected void playImage(int nIndex, Activity activity, GalleryMedia targetImg, Bundle bundle)
    {
        if(null != activity && null != targetImg)
        {
            if(!targetImg.isCorrupted()) {
                if(null != bundle) {
                    bundle.putParcelable("key_source_image", targetImg);
                }
                gotoFragment(bundle, getFullscreenSceneId(), false);
            }
        }
    }
    /**
     * Subclasses override this to open a different fullscreen scene; the base opens
     * "SceneLocalPhotoFullscreen".
     */
    protected String getFullscreenSceneId() {
        return "SceneLocalPhotoFullscreen";
    }

    @Override
    public String sceneIdentity() {
        return "SceneLocalPhotoThumbnail2D";
    }

    @Override
    public ISceneAnimation onCreateSceneAnimation() {
        return null;
    }

    @Override
    public Bundle onCreateAnimation(int nAnimState) {
        Bundle animationBundle = super.onCreateAnimation(nAnimState);

        // Reports the animation ready as soon as the base class has built its bundle.
        mSceneControl.onNotifyAnimationReady();

        return animationBundle;
    }

    @Override
    public void onAnimationEnd(int nAnimState) {
        super.onAnimationEnd(nAnimState);

        switch (nAnimState) {
            default:
                break;
        }
    }


    /**
     * Notify the adapter's data changed.
     */
    @Override
    public void notifyDataSetChanged()
    {
        // Runs with the whole-list sentinel so picks and bars are synced but no single cache entry
        // is refreshed.
        onDataSetChange(INVALID_INDEX);
        super.notifyDataSetChanged();

        MediaListAdapter adapter = mAdapter;
        if(null != adapter) {
            int count = adapter.getCount();
            // An empty collection is announced as removed using its type and id; a non-empty one
            // triggers a reload only when the adapter reports a changed cover.
            if (count == 0) {
                Activity act = null;
                if (null != mSceneControl) {
                    act = mSceneControl.activityReference();
                }

                GalleryCollection collection = adapter.getCollection();
                String cType = collection.getType();
                String cID = collection.getId();

                notifyCollectionItemRemoved(act, cType, cID);
            }
            else {
                boolean updateCover = adapter.isCoverChanged();
                if (updateCover) {
                    Activity act = null;
                    if (null != mSceneControl) {
                        act = mSceneControl.activityReference();
                    }

                    notifyReload(act);
                }
            }

            // If the long-pressed item is no longer listed, the context menu and any detail or
            // other dialog are closed so they cannot act on a missing item.
            if (null != mCompareGalleryMedia) {
                int position = adapter.getMediaIndex(mCompareGalleryMedia);
                if(position < 0) {
                    if((null != mSceneControl) && (null != mSceneControl.activityReference())) {
                        Activity activity = mSceneControl.activityReference();
                        activity.closeContextMenu();
                    }

                    if(null != mMenuMgr) {
                        mMenuMgr.dismissDetailDialog();
                        mMenuMgr.dismissShowingDialog();
                    }
                }
            }

            // The reload flag raised by a result handler is consumed here, clearing the
            // intermediate bundle once more now that loading has finished.
            if (mDoReloadWhenLoadComplete) {
                mDoReloadWhenLoadComplete = false;
                mAdapter.setIntermediateDataBundle(null);
            }

        }

    }

    @Override
    public void notifyDataChangedAt(int nIndex) {
        // Passing the real index makes onDataSetChange refresh that one cache entry.
        onDataSetChange(nIndex);
        super.notifyDataChangedAt(nIndex);
    }


    @Override
    public void onNotifyUpdateComplete() {
        // Resolves the startup status here as well, in case the adapter was not ready at the
        // earlier calls.
        updateThumbImageStatus();
        
        mReduceinvalidateControlBar_workaround = true; 
        onDataSetChange(INVALID_INDEX);
        mReduceinvalidateControlBar_workaround = false; 
        
        super.onNotifyUpdateComplete();
        
        if (Constants.DEBUG)
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onNotifyUpdateComplete]");
    }

    
    /**
     * Set after the base class moves the tab to the background and cleared before it returns to
     * the foreground; with China customization, onDataSetChange skips bar and menu invalidation
     * while this is true.
     */
    private boolean mIsTabInBackground = false;

    @Override
    public void onTabSendToForeground(Bundle extras)
    {
        mIsTabInBackground = false;
        super.onTabSendToForeground(extras);
    }

    @Override
    public void onTabSendToBackground(Bundle extras)
    {
        super.onTabSendToBackground(extras);
        mIsTabInBackground = true;
    }
    
    /**
     * Keeps UI in step with data. In picker mode, picks no longer in the list are dropped and the
     * bars refreshed when any were. Bars and menu are invalidated only while bound, and, under
     * China customization, only while the tab is in front. The cache entry is refreshed only for a
     * real index: onDeleteEnd passing 12 refreshes entry 12, while the whole-list sentinel
     * refreshes none.
     */
    private void onDataSetChange(int index) {
        if (mCurrentSenseMode == 2) {
            boolean update = updateDeleteList();
            if (update) {
                invalidateControlBars();
            }
        }

        if (!CustFeatureItem.enableChinaSenseCustomization() || !mIsTabInBackground) {
            ISceneDisplayControl sceneControl = mSceneControl;
    
            // update the scene only when it is bound
            if (true == mIsBound) {
                if (!mReduceinvalidateControlBar_workaround)
                    invalidateControlBars();

                // invalidate option menu
                if (null != sceneControl) {
                    sceneControl.invalidateOptionsMenu();
                }
            }
        }
        updateThumbImageStatus();

        if ((INVALID_INDEX != index) && !((isShowHeaderView()) && (HEADER_INDEX == index))) {
            if (null != mCacheManager) {
                mCacheManager.refresh(index, true);
            }
        }
    }

    @Override
    public boolean requestFooterBar() {
        return true;
    }

    /**
     * Every bound cell gets the indicator mode for the current sense mode. In picker mode, outside
     * a delete animation, its selection mark comes from whether a copy of its media is in
     * mDelPickerList, so marks follow media rather than positions.
     */
    @Override
    protected void onGridItem2DDataBindMedia(int dataIndex, IItemLayoutBinder view, GalleryMedia mediaData) {
        super.onGridItem2DDataBindMedia(dataIndex, view, mediaData);

        if (mCurrentSenseMode == 2) {
            view.setMode(IndicatorImage.INDICATOR_MODE.DELETE_PICKER);
        }
        else {
            view.setMode(IndicatorImage.INDICATOR_MODE.NORMAL);
        }

        if (!mIsDeleteAnimation && (mCurrentSenseMode == 2)) {
            MediaListAdapter adapter = mAdapter;
            if (adapter != null) {
                GalleryMedia image = adapter.getItem(dataIndex);
                GalleryMedia cmp = new GalleryMedia(image);
                boolean isSelected = mDelPickerList.contains(cmp);
                view.setItemSelected(isSelected);
            }
        }
    }

    /**
     * Handles a tap; null and fake items are ignored. In picker mode the tap toggles: remove()
     * returning true means the item was picked and is now unpicked, otherwise it is added. The
     * mark, menu and bars then update. In browsing mode the item opens.
     */
    @Override
    protected void onItemSelected(View view, int index) {
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onItemSelected]: " + index);
        }

        MediaListAdapter adapter = mAdapter;
        if (adapter != null) {
            GalleryMedia image = adapter.getItem(index);

            if(null == image)
                return;
            if(true == image.isFake())
                return;
            
            if (mCurrentSenseMode == 2) {
                GalleryMedia cmpImage = new GalleryMedia(image);

                boolean isSelected = mDelPickerList.remove(cmpImage) ? false : true;
                if (isSelected) {
                    mDelPickerList.add(cmpImage);
                }

                mMainView.setPickerSelected(index, isSelected);
                mIsDeleteAll = false;

                mSceneControl.invalidateOptionsMenu();
                invalidateControlBars();
            }
            else {
                Activity activity = mSceneControl.activityReference();
                if (activity != null) {
                    onViewMediaContent(index, activity, image);
                }
            }
        }
    }

    @Override
    public int getEnvironmentRenderOrder()
    {
        return 2;
    }

    // Delete manager
    private class DeleteListener implements DeleteManager.DeleteCallbackListener {
        /**
         * Item counts before and after a deletion; onDeleteEnd animates only when they differ by
         * exactly the number of positions deleted.
         */
        private int mAdapterCountBegin = 0;
        private int mAdapterCountEnd = 0;

        public DeleteListener() {
        }

        @Override
        public void onDeleteStart() {
            // Records the item count at the start, or 0 without an adapter, for onDeleteEnd's
            // comparison.
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;

            if (null != adapter) {
                mAdapterCountBegin = adapter.getCount();
            }
            else {
                mAdapterCountBegin = 0;
            }

            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteStart]: adapter: " + mAdapterCountBegin);
        }

        /**
         * Finishes a deletion. The collection is offered to shoebox first. With no recorded
         * positions the scene just returns to mode 1. Otherwise positions are copied, picks
         * cleared and the first deleted index refreshed. The animation runs only when the count
         * fell by exactly the positions deleted: 40 to 37 with 3 positions animates, 40 to 38
         * finishes at once. Both counters are then reset.
         */
        @Override
        public void onDeleteEnd() {
            MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (null != adapter) {
                GalleryCollection collection = adapter.getCollection();
                postDataToShoeboxIfNeed(collection);
            }

            int[] delete = null;

            int count = mDelIdxPickerList.size();
            int deleteCount = count;
            if (count == 0) {
                changeSenseMode(1);
            }
            else {
                delete = new int[count];
                int idx = 0;
                ArrayList<Integer> deleteArray = new ArrayList<Integer>(count);
                for (Integer i : mDelIdxPickerList) {
                    deleteArray.add(i);
                    delete[idx++] = i;
                }

                mDelIdxPickerList.clear();
                mDelPickerList.clear();

                if (delete != null)
                    onDataSetChange(delete[0]);


                if (null != adapter) {
                    mAdapterCountEnd = adapter.getCount();
                }
                else {
                    mAdapterCountEnd = 0;
                }

                Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteEnd]: adapter: " + mAdapterCountEnd);

                boolean bDoDeleteAnim = false;
                if ((mAdapterCountBegin - mAdapterCountEnd) == deleteCount) {
                    bDoDeleteAnim = true;
                }

                if (bDoDeleteAnim) {
                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteEnd]: doDeleteAnimation...");
                    doDeleteAnimation(deleteArray);
                }
                else {
                    Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onDeleteEnd]: onHandleAnimatioEnd...");
                    onHandleDeleteEnd();
                }

                mAdapterCountBegin = 0;
                mAdapterCountEnd = 0;
            }

        }

        @Override
        public boolean requestReloadAdapter() {
            return true;
        }

        /**
         * A cancelled deletion returns to mode 1 and reports errors with false.
         */
        @Override
        public void onDeleteCancel() {
            changeSenseMode(1);
            onHandleErrorReport(false);
        }

        /**
         * Closing the delete-all prompt returns to mode 1.
         */
        @Override
        public void onDismissDeleteAll() {
            changeSenseMode(1);

        }

        /**
         * The mode change is posted to the handler so it runs after the current callback, such as
         * the animation end, has returned; without a handler the mode stays. Playback resumes and
         * the removal is announced with null type and id.
         */
        private void onHandleDeleteEnd() {
            final Handler h = getHandler();
            if (null != h) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        changeSenseMode(1);
                    }
                });
            }

            resumeZoePlayer();
            onHandleErrorReport(false);

            if (null != mSceneControl) {
                notifyCollectionItemRemoved(mSceneControl.activityReference(), null, null);
            }
        }

        /**
         * Installs the animation listener on the grid, which must be a HeaderGridView, before
         * handing over the positions. Start sets mIsDeleteAnimation to stop selection marks being
         * reapplied, each update rebinds the adapter, and the end clears the flag and finishes the
         * deletion.
         */
        private void doDeleteAnimation(ArrayList<Integer> removeList) {
            ((HeaderGridView) mMainView).setDeleteAnimationListener(new HtcGridView.DeleteAnimationListener() {

                @Override
                public void onAnimationStart() {
                    int nCount = 0;
                    MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                    if (null != adapter) {
                        nCount = adapter.getCount();
                    }

                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onAnimationStart]: adapter: " + nCount);
                    mIsDeleteAnimation = true;
                }

                @Override
                public void onAnimationEnd() {
                    mIsDeleteAnimation = false;
                    onHandleDeleteEnd();
                }

                @Override
                public void onAnimationUpdate() {
                    MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            });

            ((HeaderGridView) mMainView).setDelPositionsList(removeList);
        }
    }

    /**
     * Maps each pick to its current position with listUber.binarySearch and skips picks not found:
     * 3 picks with one already gone give 2 positions. The result is returned and also replaces
     * mDelIdxPickerList. Without a list the result is empty and mDelIdxPickerList is left as it
     * was.
     */
    private ArrayList<Integer> prepareDeleteList() {
        ImageManager.ImageListUber listUber = null;
        MediaListAdapter adpater = mAdapter;
        if (null != adpater) {
            listUber = adpater.getImageListUber();
        }

        ArrayList<Integer> delList = new ArrayList<Integer>();
        if (listUber != null) {
            mDelIdxPickerList.clear();

            for (GalleryMedia media : mDelPickerList) {
                Integer idx = listUber.binarySearch(media);
                if (idx > -1) {
                    delList.add(idx);
                }
            }

            mDelIdxPickerList.addAll(delList);
        }
        return delList;
    }
    
    /**
     * Finds picks that binarySearch no longer locates and removes them together afterwards,
     * because removing inside the for-each loop would break the iteration. Returns true only if
     * something was removed.
     */
    private boolean updateDeleteList() {
        boolean update = false;
        ImageManager.ImageListUber listUber = null;
        MediaListAdapter adpater = mAdapter;
        if (null != adpater) {
            listUber = adpater.getImageListUber();
        }

        if (listUber != null) {
            ArrayList<GalleryMedia> removeList = new ArrayList<GalleryMedia>();
            for (GalleryMedia media : mDelPickerList) {
                Integer idx = listUber.binarySearch(media);
                if (idx < 0) {
                    removeList.add(media);
                }
            }

            if (!removeList.isEmpty()) {
                mDelPickerList.removeAll(removeList);
                update = true;
            }
        }

        return update;
    }

    @Override
    public void onResume() {
        // A share stored by request 34819 is sent once the base class has resumed.
        super.onResume();
        startShare();
    }

    private void onTickleScreenRender() {
        if(null == mMainView) {
        }
    }

    /**
     * Rewrites the intent action so back handling treats the scene as a thumbnail view:
     * VIEW_PHOTO_FROM_CAMERA becomes VIEW_THUMBNAILS_FROM_CAMERA and VIEW_FOLDER becomes
     * VIEW_FOLDER_IN_THUMBNAIL. The footer is then reset.
     */
    @Override
    public void onSendToForeground(Bundle extras) {
        super.onSendToForeground(extras);
        onTickleScreenRender();

        Intent intent = mSceneControl.activityIntent(); 
        if(intent != null){
            if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(intent.getAction())) {
                intent.setAction("com.htc.album.action.VIEW_THUMBNAILS_FROM_CAMERA");
                Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onSendToForeground]: action reset 1...");                 
            } else if ("com.htc.album.action.VIEW_FOLDER".equals(intent.getAction())) {
                intent.setAction("com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL");
                Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onSendToForeground]: action reset 2...");                                 
            }
        }

        resetControlBarState();
    }

    /**
     * Hides the footer except under China customization, where the footer stays on by default.
     */
    protected void resetControlBarState() {
        if (!CustFeatureItem.enableChinaSenseCustomization()) {
            mControlBarMgr.hideFooterControlBar();
        }
    }
    
    /**
     * Creates the file operation manager at most once, bound to the adapter's collection manager;
     * it needs a fragment and an adapter, and while either is missing mFileOPMgr stays null and
     * callers skip the operation.
     */
    private void initFileOperationManager() {
        
        if(mSceneControl == null) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][initFileOperationManager] scene control is null.");
        } else {
            Fragment fragment = mSceneControl.mfragmentReference();
            if ((null == mFileOPMgr) && (null != fragment) && (null != mAdapter)) {
                mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter) mAdapter).getCollectionManager(), new FileOperationListener());
            }
        }
    }

    @Override
    public void onSendToBackground(Bundle extras) {
        Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onSendToBackground]:");
        super.onSendToBackground(extras);
    }
    
    @Override
    public boolean onBroadcastReceive(Context context, Intent intent){
        // On storage disconnect the running file operation is marked as a storage problem before
        // it is cancelled; the broadcast is still passed to the base class.
        if (DeviceStorageManager.isStorageDisconnected(intent)) {
            Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onBroadcastReceive] ACTION_MEDIA_UNMOUNTED");  
            if (null != mFileOPMgr) {
                mFileOPMgr.setStorageProblemState();
                mFileOPMgr.cancel();
            }
        }
        return super.onBroadcastReceive(context, intent);
    }
    
    // File operation manager
    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack {

        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE process_type) {
        }

        /**
         * Finishes a copy, move or frame save once the activity is alive. A frame saved for
         * editing shows the save result and opens the standard editor on the saved uri, and the
         * flag is always cleared. The collection is requeried with a progress message for every
         * operation except a copy made outside the all-photos and all-videos collections. Result
         * 427361 scans the failed files and falls through to 427362, so both show the error
         * dialog.
         */
        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE type, int result, Bundle extra) {
            if (Constants.DEBUG) {
                Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onFileOPEnd] " + result);
            }
            if ((null == mSceneControl) || (null == mAdapter)) {
                return;
            }
            Activity activity = mSceneControl.activityReference();
            if ((null == activity) || (true == activity.isFinishing())) {
                return;
            }
            final MediaListAdapter adapter = (MediaListAdapter) mAdapter;
            if (null == adapter) {
                return;
            }

            boolean isInAllSmartFolder = false;
            GalleryCollection collection = adapter.getCollection();

            if (null != collection) {
                if ("collection_all_photos".equals(collection.getType()) || "collection_all_videos".equals(collection.getType())) {
                    isInAllSmartFolder = true;
                }
            }

            if (mIsSaveFrameForEdit && (null != mFileOPMgr)) {
                String resultUri = mFileOPMgr.getSelectedItemUri();
                if (null != resultUri) {
                    MenuManager.showZoeSaveFrameResult(type, activity);
                    MenuManager.launchStandardEdit(activity, Uri.parse(resultUri), "image/jpeg");
                }
            }
            mIsSaveFrameForEdit = false;

            if (type != FileOperationManager.PROCESS_TYPE.TYPE_COPY || isInAllSmartFolder) {
                CollectionRequeryTask.CollectionRequeryCallBack callback = new CollectionRequeryTask.CollectionRequeryCallBack() {
    
                    @Override
                    public void onBegin() {
                    }
    
                    @Override
                    public void onEnd() {
                        final MediaListAdapter adapter = (MediaListAdapter) mAdapter;
                        ISceneDisplayControl sceneControl = mSceneControl;
                        if ((null != sceneControl) && (null != adapter)) {
    
                            Activity activity = sceneControl.activityReference();
                            if ((null != activity) && (true != activity.isFinishing())) {
    
                                adapter.notifyDataSetChanged();
                                sceneControl.invalidateOptionsMenu();
                            }
                        }
                    }
                };
                CollectionRequeryTask requeryTask = new CollectionRequeryTask(activity, adapter, activity.getString(R.string.please_wait_while_updating), callback);
                requeryTask.execute();
            }

            switch (result) {
                case 427361:
                    FileOperationHelper.scanErrorFiles(activity, extra, null);
                case 427362:
                    HtcDialogManager.DLG_MESSAGE dialog = mFileOPMgr.createFileOperationErrorDialog(activity, result, type);
                    dialog.show(activity.getFragmentManager(), "SceneLocalPhotoThumbnail2D");
                    break;
                case 427360:
                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onFileOPEnd] File operation success.");
                    break;
                case 427365:
                    Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onFileOPEnd] File operation cancelled.");
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Starts a virtual album operation once scene, adapter and activity exist; otherwise it only
     * logs.
     */
    private void startVirtualOperation(int processType, AlbumCollection sourceCollection, GalleryMedia media,
            Bundle bundle) {

        if ((mSceneControl == null) || (mAdapter == null)) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SmartFolderScene2D][iniEventOperationManager] scene control/adapter is null");
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][SmartFolderScene2D][iniEventOperationManager] activity is null");
            } else {
                VirtualAlbumOperationManager.startVirtualOperation(activity, processType, sourceCollection, media,
                        bundle);
            }
        }
    }
    
    /**
     * Starts a multi-picker for a collage of 2 to 9 images from the current collection, passing
     * the position and picker scene from extras. Its result arrives as 34816, goes on to
     * launchMTXX and returns as 34817 to onCollageFinish.
     */
    private void onPickerForCollage(Activity act, Bundle extras) {

        if (null == mAdapter) {
            Log.d("SceneLocalPhotoThumbnail2D", "[onPickerForCollage]: adapter is null");
            return;
        }

        Intent collageIntent = new Intent();
        collageIntent.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
        collageIntent.setType("image/*");
        collageIntent.putExtra("min_pick", 2);
        collageIntent.putExtra("max_pick", 9);

        Bundle bundle = new Bundle();
        bundle.putParcelable("collection_info", mAdapter.getCollection());
        if (null != extras) {
            int pos = extras.getInt("photo_position", 0);
            bundle.putInt("photo_position", pos);
            bundle.putInt("picker_scene", extras.getInt("picker_scene"));
        }
        collageIntent.putExtras(bundle);

        try {
            act.startActivityForResult(collageIntent, 34816);
        }
        catch (Exception e) {
            Log.w("SceneLocalPhotoThumbnail2D", "[onPickerForCollage] exception: " + e);
        }
    }

    private void onCollageFinish(Activity activity, Intent data) {

        Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]:");

        if (null == activity) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]: activity is null");
            return;
        }

        MediaListAdapter adapter = mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]: adapter is null");
            return;
        }

        HeaderGridView mainView = mMainView;
        if (null == mainView) {
            Log.w("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]: mainView is null");
            return;
        }

        // Success requires extras with "isSucceed" equal to 1; anything else leaves the grid as it
        // is.
        if ((null == data) || (null == data.getExtras()) || (1 != data.getExtras().getInt("isSucceed"))) {
            // collage failed or was cancelled
            return;
        }

        Log.d("SceneLocalPhotoThumbnail2D", "[HTCAlbum][onCollageFinish]collage success");
        // The adapter reloads, commits and notifies before item 0 is selected and opened, so the
        // refreshed list is the one shown.
        adapter.reloadData();
        adapter.checkCommitChange();
        adapter.notifyDataSetChanged();

        int index = 0;
        mainView.setSelection(index);
        GalleryMedia image = adapter.getItem(index);
        onViewMediaContent(index, activity, image);
    }

    /**
     * Identifies this scene in every picker bundle under "picker_scene"; subclasses can override
     * it.
     */
    protected int pickerScene() {
        return 33554432;
    }

    /**
     * The base returns true; print studio entries appear only when this and enablePrintStudio both
     * allow it.
     */
    protected boolean hasPrintStudioEntry(){
        return true;
    }
    
    /**
     * Finishes an action after a Zoe item has been processed, picking the action from the menu ID
     * set just before the request; the ID is not reset afterwards. On result code 0 the processed
     * uri comes from the result's data, or else from the first EXTRA_STREAM uri. The source intent
     * is rewritten with it, then share, set-as, print or print studio runs.
     */
    protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener {
        protected String TAG = "ZoeImageProcessorListener";
        int mCommonLocalMenuID = -1;

        public ZoeImageProcessorListener() {
        }

        public void setCommonLocalMenuID(int id) {
            mCommonLocalMenuID = id;
        }

        @Override
        public void OnProcessBegin() {
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr) {
            Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]+");
            if (null == processorMgr) {
                Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]can't get processor manager");
            }
            else {  
                ISceneDisplayControl sceneControl = mSceneControl;
                if ((null != sceneControl) && (null != sceneControl.activityReference())) {
                    Activity activity = sceneControl.activityReference();
                    Intent source = processorMgr.getSource();
                    if (null == source) {
                        Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]can't get source intent");
                    }
                    else {
                        source.getData();
                        source.getType();
                        int resultCode = processorMgr.getResultCode();
                        Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]Result:" + resultCode);
                        if (0 == resultCode) {
                            Intent result = processorMgr.getResult();
                            Uri resultUri = result.getData();
                            if (null == resultUri) {
                                ArrayList<Uri> zoeList = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                                if (null != zoeList && zoeList.size() > 0) {
                                    resultUri = zoeList.get(0);
                                }
                            }
                            String resultType = result.getType();
                            Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd] Result Uri: " + resultUri);
                            Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd] Result MimeType: " + resultType);

                            source.setDataAndType(resultUri, resultType);
                            if (CommonLocalMenuID.SHARE == mCommonLocalMenuID) {
                                MenuManager.doShareSingleMedia(activity, source, resultUri, resultType);
                            }
                            else if (CommonLocalMenuID.SETAS == mCommonLocalMenuID) {
                                MenuManager.doSetAsSingleMedia(activity, source, resultUri, resultType, false);
                            }
                            else if (CommonLocalMenuID.PRINT == mCommonLocalMenuID) {
                                if (null != resultUri) {
                                    MenuManager.CallPrintDialog2(activity, resultUri.toString(), resultType, source.getStringExtra("filename"));
                                }
                            }
                            else if (CommonLocalMenuID.PRINT_STUDIO == mCommonLocalMenuID) {
                                int pos = (null == mMainView) ? 0 : ((HeaderGridView)mMainView).getFirstVisiblePosition();
                                AlbumLauncher.launchPrintStudioWithMultiPickerInfo(
                                        activity, 
                                        "com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", 
                                        pickerScene(),
                                        getExportedBundle(),
                                        resultUri,
                                        resultType,
                                        pos);
                            }else {
                                Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd] undefine ID " + mCommonLocalMenuID);
                            }
                        }
                        Log.d2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]-");
                    }
                }
                else {
                    Log.w2("SceneLocalPhotoThumbnail2D", TAG, "[OnProcessEnd]can't get activity");
                }
            }
        }

        @Override
        public void OnCancelPirorProcess() {
        }

        @Override
        public void OnCancelProcessing() {
        }
    }

    /**
     * Cloud variant of the listener: the media cache is paused while an item is processed and
     * resumed when it ends or is cancelled, but only when the activity lifecycle value is 3; the
     * same finishing logic then runs.
     */
    protected class OnlineImageProcessorListener extends ZoeImageProcessorListener {
        public OnlineImageProcessorListener() {
            super();
            // The log tag is replaced so log lines show which listener ran.
            TAG = "OnlineImageProcessorListener";
        }

        @Override
        public void OnProcessBegin() {
            IMediaCacheManager cacheMgr = mCacheManager;
            if (null != cacheMgr) {
                cacheMgr.pause();
            }
            super.OnProcessBegin();
        }

        private void resumeCacheManagerIfNecessary() {
            IMediaCacheManager cacheMgr = mCacheManager;
            ISceneDisplayControl sceneContorl = mSceneControl;

            if (null != cacheMgr) {
                if ((null != sceneContorl) && (3 == sceneContorl.activityLifeCycle())) {
                    cacheMgr.resume();
                }
            }
        }

        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr) {
            resumeCacheManagerIfNecessary();
            super.OnProcessEnd(processorMgr);
        }

        @Override
        public void OnCancelPirorProcess() {
            resumeCacheManagerIfNecessary();
            super.OnCancelPirorProcess();
        }

        @Override
        public void OnCancelProcessing() {
            resumeCacheManagerIfNecessary();
            super.OnCancelProcessing();
        }
    }
}
