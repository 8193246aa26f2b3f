package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.DimensionShareHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.opensense2.widget.ImageAnimateDispatcher;
import com.htc.sunny2.fullfilmview.FullFilmView;
import java.util.ArrayList;

/**
 * Fullscreen scene for local media. It handles the menu actions and, while a delete is pending,
 * holds back adapter updates so the list does not change under the item being shown.
 */
public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {
    private int mOrientation;
    private boolean mDrmDecoded;
    private boolean mOrientationHasChanged;
    private DeleteManager mDeleteMgr;
    protected MenuManager mMenuMgr;
    private boolean mSkipRefreshAdapter;
    private ImageAnimateDispatcher mAnimateDispatcher;
    private FullscreenZoomListener mFullscreenZoomListener;
    private ViewGroup mContentTypeIndicator;
    private HtcAlertDialog mDeleteContinuousShotDialog;
    protected FileOperationManager mFileOPMgr;
    private boolean mIsSaveFrameForEdit;
    private DimensionShareHelper mDimensionLinkHelper;
    protected ZoeImageProcessorManager mZoeImageProcessorManager;
    protected ZoeImageProcessorListener mZoeImageProcessorListener;
    protected OnlineImageProcessorManager mOnlineImageProcessorManager;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener;
    private LoadingController mLoadingController;
    private int mLockAdapterPurpose;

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
        int categoryId = 0;
        if (null == mediaItem) {
            Log.w("SceneLocalPhotoFullscreen", "[makeMoreMenuExclusion]image is null");
            // With no item the mask is 0, so nothing is hidden.
            return categoryId;
        }

        if (mediaItem.isSemiVideo(context)) {
            // 0xFFFFFFFF ^ 0x40 = 0xFFFFFFBF, which sets every bit except 0x40. A semi-video
            // therefore hides all items except the one for bit 0x40, and the checks below are
            // skipped.
            return (0xFFFFFFFF ^ 0x40);
        }

        boolean bCurrentPureVideo = mediaItem.isVideo() && !mediaItem.isZoe();
        boolean bCurrentWMDrm = ("video/x-wmv-drm".equals(mediaItem.getMimeType()));
        // The cast assumes every item reporting isDrm() is an ImageManager.DrmMedia. Non-DRM items
        // get null here.
        ImageManager.DrmMedia currentDrm = (mediaItem.isDrm()) ? (ImageManager.DrmMedia) mediaItem : null;
        boolean bCurrentDrm = mediaItem.isDrm() || bCurrentWMDrm;
        // True for WMV DRM, or for a DrmMedia whose getDrmType() is 1. A non-DRM item falls to -1
        // and gives false.
        boolean bCurrentDRMFL = (bCurrentWMDrm ? 1 : (currentDrm != null ? currentDrm
                .getDrmType() : -1)) == 1;
        // Set As is always allowed for non-DRM items. DRM items allow it only when bCurrentDRMFL
        // holds.
        boolean bCanShownSetAs = bCurrentDrm ? bCurrentDRMFL : true;
        boolean bCanShownPrint = !bCurrentPureVideo && !mediaItem.isDrm() && !bCurrentWMDrm &&
                (mediaItem.isZoe() || PrintUtil.isPrintSupport(mediaItem.getMimeType())) &&
                !mediaItem.isVideo() &&
                !mediaItem.isZoe();
        // collection is used without a null check, so callers must pass one. Cloud and DRM items
        // never get physical file operations.
        boolean bCanShownPhysicalOps = !bCurrentDrm && !bCurrentWMDrm && collection.supportPhysicalManagement() && !mediaItem.isCloud();

        if (mediaItem.isCloud()) {
            categoryId |= 0x1;
        }

        boolean bhasLatLong = mediaItem.hasLatLong();
        if (!bhasLatLong || MenuManager.DISABLE_GEOCODE_RELEATE_FUNCTION) {
            categoryId |= 0x400;
        }

        // Videos use their own Set As bit (0x200). Images use 0x4 for the same purpose.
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
            // Bit 0x40000 is set both when the item cannot be printed and when no print service
            // exists. isPrintExists is only queried when printing is otherwise allowed.
            if (!bCanShownPrint) {
                categoryId |= 0x40000;
            } else {
                boolean bPrintExists = PrintUtil.isPrintExists(context);
                if (!bPrintExists) {
                    categoryId |= 0x40000;
                }
            }
            // Bit 0x80 is set for every non-DRM item, so that item only shows for DRM media.
            if (!bCurrentDrm) {
                categoryId |= 0x80;
            }
            boolean bEnableMoreActionBtn = CustFeatureItem.enableChinaSenseCustomization() &&
                    !mediaItem.isDrm() &&
                    !bCurrentPureVideo;
            if (!bEnableMoreActionBtn) {
                categoryId |= 0x20;
            }
        }

        return categoryId;
    }

    @Override
    public void onBubblePopped() {
        // A popped bubble cancels the pending 20028 message.
        onRemoveMessage(20028);
    }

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
        // For 3D macro images with the dimension share available, the pending 20028 message is
        // cancelled before the dialog opens. Picking the normal share menu in that dialog posts
        // 20702 with the image at once.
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
        // Zoe takes precedence over cloud. When neither applies, or its listener is null,
        // showSetAsMenu gets a null listener.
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

    private void onHighlight(int position, GalleryMedia image) {
        if (null == image || null == mSceneControl || null == mSceneControl.activityReference()) {
            return;
        }
        // Records the highlight action for the item before the menu manager marks it as
        // highlighted.
        MediaWeightHandler.pushAction((int) image.Id(), 8, image.isVideo(), 1, image.isCorrupted());
        mMenuMgr.setHighlight(mSceneControl.activityReference(), image, true);
        // Removing before posting restarts the 5000 ms 20028 timer rather than queuing a second
        // one.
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

        // A continuous-shot cover goes through the confirmation dialog only when the collection
        // cannot remove items. Every other item is deleted directly.
        if (selectedImg.isContinuousPhotoCover() && c != null && !c.supportRemove()) {
            onDeleteContinuousShot(position, selectedImg);
        } else {
            if (null == mDeleteMgr) {
                Log.w("SceneLocalPhotoFullscreen",
                        "[HTCAlbum][SceneLocalPhotoFullscreen][onDelete] mDeleteMgr is null");
                return;
            }
            mDeleteMgr.deleteSingleMedia(position, selectedImg, adapter.getCollection());
            // Locks the adapter after the delete so the list is not refreshed under the fullscreen
            // view. onLeaveImageIHT releases the lock.
            lockAdapterIHT(1);
        }
    }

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
        // A logged-in PP account gets the cloud wording of the confirmation.
        if (true == ppMgr.isLogin()) {
            id = R.string.gallery_fullscreen_confirm_cloud_delete_all_continuous_shot;
        }

        // The group size fills the format argument. With 5 shots, the message is built with 5.
        final String message = String.format(activity.getString(id), groupSize);
        // The lock is taken before the dialog shows. Cancel and back release it. The OK path keeps
        // it, and it is released from onLeaveImageIHT.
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

        // The dialog is shown only when the helper returned one.
        if (mDeleteContinuousShotDialog != null) {
            mDeleteContinuousShotDialog.show();
        }
    }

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

        // deleteMedias takes a list of positions. Here it holds only the cover's position.
        final ArrayList<Integer> deletedItems = new ArrayList<Integer>();
        deletedItems.add(position);
        mDeleteMgr.deleteMedias(deletedItems);
    }

    @Deprecated
    private void onEffects(int position, Activity activity, GalleryMedia image) {
        if (null == activity || null == image) {
            return;
        }
        // Before editing a Zoe item in the standard editor, a frame is saved first.
        // mIsSaveFrameForEdit marks that save as being for editing, and mFileOPMgr must exist
        // before doZoeSaveFrame uses it.
        if (image.isZoe() && CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
            mIsSaveFrameForEdit = true;
            initFileOperationManager();
            MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, -1);
        } else {
            // Zoe videos take the -1/true overload of launchEnhancerMode. All other media use the
            // default overload.
            if (image.isVideo() && image.isZoe()) {
                MenuManager.launchEnhancerMode(activity, image, -1, true);
            } else {
                MenuManager.launchEnhancerMode(activity, image);
            }
        }
    }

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
        // Printing is routed in order: Zoe processor, then online processor, then the local print
        // dialog. Each branch returns, so only one runs.
        if (null != this.mZoeImageProcessorManager &&
                image.isZoe()) {
            // -1 is passed as the Zoe extraction index, with the title as the file name.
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
            // A null URI reaches CallPrintDialog2 as a null string.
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

    protected void onDetails(int position, final GalleryMedia oriImage) {
        if (null == mAdapter || null == mMainView || null == mSceneControl || null == mMenuMgr) {
            Log.w("SceneLocalPhotoFullscreen", "[onDetails] Adapter or MainView or SceneControl or MenuMgr is null.");
            return;
        }

        Bundle bundle = null;
        Intent intent = mSceneControl.activityIntent();
        if (intent != null) {
            bundle = new Bundle();
            // When the launching intent has no "show_file_path" extra, the default is true.
            // Without an intent, the bundle stays null.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // The new orientation is stored before the layouts below are recomputed from it.
        mOrientation = newConfig.orientation;
        int newOrientation = mOrientation;
        mOrientationHasChanged = true;
        // mFullscreenZoomListener is used under the mAnimateDispatcher check, so the two are
        // expected to be set together.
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

    private void onLeaveImageIHT(int leavingIndex, int nextIndex) {
        hideControlBars();
        if (mLoadingController != null) {
            mLoadingController.onDownloadCancel(leavingIndex);
        }
        if (mDrmDecoded) {
            mDrmDecoded = false;
        }

        // A pending lock is kept only when the next item is a playable GIF and is not DRM content
        // type 2 or 3. In every other case, including a missing adapter or item, the adapter is
        // unlocked.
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
     * Purposes are OR-ed into mLockAdapterPurpose, so locking with 1 twice still leaves 1. With no
     * adapter, nothing is recorded.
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

    private void unlockAdapterIHT() {
        // Clears every purpose at once, before the adapter check, so the flag resets even when
        // there is no adapter.
        mLockAdapterPurpose = 0;
        MediaListAdapter adapter = this.mAdapter;
        if (null == adapter) {
            Log.w("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]adapter is null");
            return;
        }
        adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, true);
        Log.d("SceneLocalPhotoFullscreen", "[unlockAdapterIHT]unlock adapter");
    }
}
