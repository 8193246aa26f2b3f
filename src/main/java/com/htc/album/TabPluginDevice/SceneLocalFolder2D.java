/*
 * Runs the local album (folder) list screen. It builds the list view and its adapter, feeds album
 * covers to a two-level media cache, and handles the footer bar, the options menu and the
 * per-album context menu. Rename and delete of real folders go through a FileOperationManager that
 * is created on first use; its callbacks show a progress dialog, pause the adapter's observer,
 * then update the row at mFileOperationIndex and schedule a refresh. Virtual albums are renamed
 * through VirtualAlbumOperationManager, whose results come back as handler messages. Sharing is a
 * chain of activity results keyed by request code, with mShareIntent carried between the steps and
 * across instance-state save and restore.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.ContextMenu;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.helper.FileOperationDialogManager;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.helper.UserProfilingLog;
import com.htc.album.helper.VirtualAlbumCreateHelper;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.ComparableRI;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ListItemUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutMapper;

import java.util.ArrayList;

/**
 * Scene for the folder list, with LocalFolderView as its main view, AlbumCollection as its item
 * type and AdapterLocalFolder as its adapter; much of its state lives in fields inherited from
 * SceneLocalTierOneBase (mSceneControl, mAdapter, mMainView, mCacheManager).
 */
public class SceneLocalFolder2D extends SceneLocalTierOneBase<LocalFolderView, AlbumCollection, AdapterLocalFolder>{
    //----dialog setting start---
    protected MenuManager mMenuMgr = new MenuManager();
    /**
     * Created once by initFileOperationManager, then reused for rename, delete and album creation;
     * released and nulled in onDestroyScene, and saved and restored with the instance state.
     */
    protected FileOperationManager mFileOPMgr = null;
    /**
     * Progress dialog for a rename or delete; it is set in onFileOperationBegin and is dismissed
     * and nulled in onFileOperationEnd or onDestroyScene.
     */
    protected HtcDialogManager.DLG_PROGRESS_LOAD mFileOPDialog = null;
    /**
     * Adapter position of the album the last context-menu item acted on; -1 until the first
     * selection. Both the file-operation end callback and the virtual-album result messages remove
     * or read the row at this position, so it has to stay valid until the operation finishes.
     */
    protected int mFileOperationIndex = -1;
    /**
     * Created on the first virtual-album rename and reused after that; it is paused in onPause and
     * destroyed in onDestroyScene.
     */
    private VirtualAlbumOperationManager mVirtualAlbumOperationManager = null;
    /**
     * Progress dialog for virtual-album operations; it is shown and dismissed only through the
     * 30001 message and the helper methods, each of which clears this field.
     */
    private DialogFragment mVirtualAlbumOperationDialog = null;
    private ShareMenuManager mShareManager = new ShareMenuManager();
    /**
     * Share intent built in one activity-result step and used by a later one (requests 21760,
     * 8704, 4352); it is saved in onSaveInstanceState so the chain can continue after the activity
     * is recreated.
     */
    private Intent mShareIntent = null;

    /**
     * Receives the begin and end callbacks of the folder operations started by mFileOPMgr and
     * keeps the progress dialog and the adapter in step with them.
     */
    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack{
        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE process_type) {
            Activity activity = mSceneControl.activityReference();

            // The dialog text is picked from the manager's current operation type, not from the
            // process_type argument.
            FileOperationManager.PROCESS_TYPE type = mFileOPMgr.getOperationType();
            HtcDialogManager.IDialogListener2 dialogListener = new HtcDialogManager.IDialogListener2() {
                @Override
                public void onDismiss() {}

                @Override
                public void onCancel() {}

                @Override
                public boolean onBackPressed() {
                    if(null != mFileOPMgr){
                        FileOperationManager.PROCESS_TYPE type = mFileOPMgr.getOperationType();
                        if(type == FileOperationManager.PROCESS_TYPE.TYPE_DELETE_FOLDER){
                            mFileOPMgr.cancel();
                        }
                    }

                    return true;
                }
            };


            String message;
            switch(type){
                case TYPE_RENAME_FOLDER :
                    message = activity.getString(R.string.please_wait_while_updating);
                    mFileOPDialog = new HtcDialogManager.DLG_PROGRESS_LOAD(dialogListener, message);
                    // The rename dialog cannot be cancelled, so it stays up until
                    // onFileOperationEnd dismisses it.
                    mFileOPDialog.setCancelable(false);
                    break;
                
                case TYPE_DELETE_FOLDER : {
                    
                    boolean doRemove = false;
                    
                    if (null != mFileOPMgr) {
                        GalleryCollection collection = mFileOPMgr.getAlbumCollection();
                        // Collections that support removal get the "removing" text and all others
                        // get "deleting"; the dialog built next is the same in both cases.
                        doRemove = collection.supportRemove();
                    }
                    
                    if (doRemove) {
                        message = activity.getString(R.string.removing);
                    } else {
                        message = activity.getString(R.string.deleting);
                    }
                    
                    mFileOPDialog = new HtcDialogManager.DLG_PROGRESS_LOAD(dialogListener, message);
                    break;
                }
                // Other operation types, such as album creation, get no progress dialog from this
                // callback.
                default:
                    break;
            }

            if(null != mFileOPDialog){
                mFileOPDialog.show(activity.getFragmentManager(), "SceneLocalFolder2D");
            }
            // Observer updates are switched off while folders change on disk, so the adapter does
            // not reload half-way through; onFileOperationEnd switches them back on.
            if(null != mAdapter){
                ((AdapterLocalFolder)mAdapter).setEnableObserver(false);
            }
            return;
        }

        @Override
        public void onFileOperationEnd(
                FileOperationManager.PROCESS_TYPE process_type, int result, Bundle extra) {
            // After onDestroyScene has nulled the manager, or when there is no adapter, the result
            // is dropped; the dialog was already dismissed on destroy.
            if(null == mFileOPMgr || null == mAdapter){
                return;
            }

            Activity activity = null;
            if(mSceneControl != null){
                activity = mSceneControl.activityReference();
            }

            // The dialog is closed first; the adapter observer is then re-enabled and the missed
            // change flagged, before the result is applied below.
            if (null != mFileOPDialog) {
                mFileOPDialog.dismiss();
                mFileOPDialog = null;
            }

            ((AdapterLocalFolder)mAdapter).setEnableObserver(true);
            ((AdapterLocalFolder)mAdapter).setObservedDataChange();

            FileOperationManager.PROCESS_TYPE type = mFileOPMgr.getOperationType();
            // Result 427360 is logged as success; 427361 and 427365 are logged as failed or
            // cancelled; any other value only leads to the refresh at the end.
            switch (result) {
                case 427360:
                    Log.d("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onFileOPEnd] File operation success.");

                    switch(type){
                        // For a rename, the old row at mFileOperationIndex is dropped at once; the
                        // refresh scheduled after the switch reloads the list.
                        case TYPE_RENAME_FOLDER:
                            ((AdapterLocalFolder)mAdapter).removeItem(mFileOperationIndex);
                            ((AdapterLocalFolder)mAdapter).notifyDataSetChanged();
                            break;
                        
                      case TYPE_DELETE_FOLDER:
                          // Looks up the deleted album by the position recorded when the context
                          // menu item was chosen.
                          GalleryCollection collection = ((AdapterLocalFolder)mAdapter).getItem(mFileOperationIndex);
                          if (collection != null) {
                              postDataToShoeboxIfNeed(collection);
                              boolean remove = true;

                              Collection c = collection.getData();

                              // The all-photos and all-videos collections keep their row if online
                              // items remain. For example, 0 online images plus 2 online videos
                              // gives 2 > 0, so remove becomes false and only the notify runs.
                              if(("collection_all_photos".equals(collection.getType())
                                  || "collection_all_videos".equals(collection.getType()))
                                  && c != null){
                                  if(c.getOnlineImageCount()   + c.getOnlineVideoCount() > 0){
                                      remove = false;
                                  }
                              }

                              if(true == remove) {
                                  ((AdapterLocalFolder)mAdapter).removeItem(mFileOperationIndex);
                              }
                          }

                          ((AdapterLocalFolder)mAdapter).notifyDataSetChanged();
                          break;
                      default:
                        break;
                    }

                    break ;

                case 427361:
                case 427365:
                    Log.d("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onFileOPEnd] File operation failed/cancelled."+ result);

                    //scan errorFiles
                    if (type == FileOperationManager.PROCESS_TYPE.TYPE_RENAME_FOLDER) {
                        FileOperationHelper.scanErrorFiles(activity, extra, null);
                    }

                    break;
                default:
                    break;
            }

            // A refresh of type 1 is scheduled with a 1000 delay after every result, success or
            // not.
            onStartRefreshAdapter(1, null, 1000);
        }

    }
    //----dialog setting end---

    @Override
    public void onBindAdapter() {
        // Access counting happens only when the scene identity equals this class's simple name, so
        // a subclass that returns another identity is not counted.
        super.onBindAdapter();
        if(SceneLocalFolder2D.class.getSimpleName().equals(sceneIdentity())){
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.ALBUM_LAYER, "FragmentMainLocalAlbums");
        }
    }

    @Override
    public LocalFolderView onCreateScene() {
        Activity activity = mSceneControl.activityReference();

        // The cache manager is built once per scene. Cache sets 110 and 111 match decode levels 1
        // and 2 in getCacheSetID, and both pools hold on-screen items times scan page size, i.e.
        // FOLDER_ON_SCREEN_SIZE * FOLDER_CACHE_PAGE_SIZE entries.
        if (null == mCacheManager) {
            mCacheManager = new MediaCacheManager<GalleryMedia>(activity, null, this);
            mCacheManager.addCacheSet(110);
            mCacheManager.addCacheSet(111);
            mCacheManager.setLQPoolSize(getOnScreenItemSize() * (getScanPageSize()));
            mCacheManager.setHQPoolSize(getOnScreenItemSize() * (getScanPageSize()));
        }

        // The shared text paint is reset before the new view is built.
        ListItemUtil.resetTextPaint();

        LocalFolderView mainView = new LocalFolderView(activity, this);
        // The view gets the cache reference before it is attached to the scene control.
        mainView.setCacheManagerReference(mCacheManager);
        mainView.attach(mSceneControl, this);
        mainView.setDividerController(mDividerControllerListener);
        return mainView;
    }

    @Override
    public boolean enableContextMenu() {
        // True only when file operations are enabled and the scene identity is this class's simple
        // name; this class always returns that name, so here the result follows
        // ENABLE_FILEOPERATION alone, while a subclass with another identity gets no context menu.
        boolean enable = false;
        if (FileOperationManager.ENABLE_FILEOPERATION) {
            if(SceneLocalFolder2D.class.getSimpleName().equals(sceneIdentity())){
                enable = true && FileOperationManager.ENABLE_FILEOPERATION;
            }else{
                enable = false;
            }
        }
        return enable;
    }
    
    /**
     * Init the FileOperationManager to start for rename or delete folder
     */
    private void initFileOperationManager() {
        // Needs both the scene control and its fragment; if either is missing, mFileOPMgr stays
        // null and every caller has to check it.
        if (mSceneControl == null) {
            Log.d("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][initFileOperationManager] scene control is null.");
            return;
        }
        
        Fragment fragment = mSceneControl.mfragmentReference();
        
        //only create for once time
        if (fragment != null && null == mFileOPMgr) {
            mFileOPMgr = new FileOperationManager(fragment, getFragmentCollectionManager(), new FileOperationListener());
        }
    }
    
    /**
     * Show the dialog for do rename/delete operation <br>
     * 1. Please make sure the activity and SceneControl are not null
     * 2. Please make sure the album and type are not null
     * 3. Please make sure album has cover
     * @param activity The activity
     * @param album The source album for rename/delete
     * @param type The type for rename/delete<br>
     *  For rename, pls. set PROCESS_TYPE.TYPE_RENAME_FOLDER<br>
     *  For delete, pls. set PROCESS_TYPE.TYPE_DELETE_FOLDER
     * @return boolean If show the dialog sucessfully, return true, otherwise false.
     */
    protected boolean showFileOperationDialog(Activity activity, GalleryCollection album, FileOperationManager.PROCESS_TYPE type) {
        // Null arguments and albums without a cover give false with no dialog; types other than
        // rename and delete also return false.
        boolean bRes = false;
        if (null == activity || null == album || null == type) {
            return bRes;
        }
        
        FileOperationDialogManager.IDeleteRenameDialogListener dialogCallBack;
        HtcDialogFragment dialog = null;
        initFileOperationManager();
                
        if (null != album.getCover()) {
            dialogCallBack = new FileOperationDialogManager.IDeleteRenameDialogListener () {

                @Override
                public void onConfirm(GalleryCollection sourceAlbum,
                        String newPath, FileOperationManager.PROCESS_TYPE type) {
                    // Confirming the dialog hands the album, the new path (used only for rename)
                    // and the type to doFileOperations, which starts the operation.
                    doFileOperations(sourceAlbum, newPath, type);
                }

                @Override
                public void onCancel() {}

                @Override
                public void onDismiss() {}             
            };
            
            switch (type) {
                case TYPE_RENAME_FOLDER:
                    if (null != mFileOPMgr) {
                        dialog = mFileOPMgr.createFolderRenameDialog(album, dialogCallBack);
                    }
                    break;
                case TYPE_DELETE_FOLDER:
                    if (null != mFileOPMgr) {
                        dialog = mFileOPMgr.createFolderDeleteDialog(album, dialogCallBack);
                    }
                    break;
                default :
                    return bRes;
            }
            
            if (null != dialog) {
                dialog.show(activity.getFragmentManager(), "SceneLocalFolder2D");
            }
            
            bRes = true;
        }
        
        return bRes;
    }
    
    /**
     * Show create album folder dialog
     * @param activity The activity
     * @param type The operation type
     */
    private void showCreateAlbumDialog(Activity activity, FileOperationManager.PROCESS_TYPE type) {
        // The type argument is only checked for null; the manager is always switched to album
        // creation before its create dialog is shown.
        if (null == activity || null == type) {
            return;
        }
        
        initFileOperationManager();
        
        if (null != mFileOPMgr) {
            // The operation type is set before the dialog opens, so a later start of the operation
            // (such as the 6001 activity result) runs it as album creation.
            mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_CREATE_ALBUM);
            mFileOPMgr.showCreateAlbumDialog(activity);
        }
    }
    
    /**
     * Do the file operations, affect rename & delete
     * @param sourceAlbum The source collection
     * @param newPath new the new path name
     * @param type the operation type
     */
    private void doFileOperations(GalleryCollection sourceAlbum, String newPath, FileOperationManager.PROCESS_TYPE type) {

        // Reached from the confirm callback of a dialog built by mFileOPMgr, so the manager exists
        // when valid arguments arrive.
        if (null == sourceAlbum || null == type) {
            if(Constants.DEBUG){
            Log.d("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][doFileOperations]: illegal input parameters");
            }
            return;
        }

        // The source album is set before the type checks, so a rename without a path still leaves
        // this album on the manager.
        mFileOPMgr.setAlbumCollection(sourceAlbum);
                
        //set all necessary parameters according to operation type
        switch (type) {
            case TYPE_RENAME_FOLDER:
                // A rename with no new path returns here, before the operation type is set or the
                // operation is started.
                if (null != newPath) {
                    mFileOPMgr.setTargetFolderPath(newPath);
                } else {
                    return;
                }
                break;
            case TYPE_DELETE_FOLDER:
                break;
            default:
                break;
        }
                
        // The type is set last; fileOperationStart then triggers onFileOperationBegin, which reads
        // this type to pick the dialog.
        mFileOPMgr.setOperationType(type);
        mFileOPMgr.fileOperationStart();
    }

      @Override
      protected String getThumbnailSceneId() {
          // Tapping a folder opens the scene with this identity.
          return "SceneLocalPhotoThumbnail2D";
     }

    @Override
    protected void trigger2DDecode() {
        // Decoding is skipped while there is no scene control or the activity is missing or
        // finishing.
        if(mSceneControl != null) {
            Activity activity = mSceneControl.activityReference();
            if (activity == null || activity.isFinishing()) {
                return;
            }
            if(mMainView != null) {
                // The index mapper is reset before precaching, so the first visible position is
                // read from the current layout.
                mMainView.resetIndexMapper();
                if(mCacheManager != null) {
                    int firstIndex = mMainView.getFirstVisibleViewPosition();
                    mCacheManager.startPrecacheAt(firstIndex, false);
                }
            }
        }
    }

    @Override
    protected int getCacheSetIdForGifPreview() {
        // GIF previews use cache set 142, kept apart from the 110 and 111 sets used for cover
        // decoding.
        return 142;
    }

    @Override
    protected int getChildViewHeight(View childView) {
        int height = 0;
        if(childView != null) {
            ViewParent viewParent = childView.getParent();
            if(viewParent instanceof AlbumItemRow) {
                height = ((View)viewParent).getHeight();
            }else {
                height = childView.getHeight();
            }
        }
        return height;
    }

    @Override
    protected int getChildViewTop(View childView) {
        // Same rule as getChildViewHeight: a child inside an AlbumItemRow reports the row's top,
        // and a null child gives 0.
        int top = 0;
        if(childView != null) {
            ViewParent parent = childView.getParent();
            if(parent instanceof AlbumItemRow) {
                top = ((View)parent).getTop();
            }else {
                top = childView.getTop();
            }
        }
        return top;
    }

    @Override
    public String sceneIdentity() {
        // Several checks (onBindAdapter, enableContextMenu, onHandleErrorReport) compare against
        // this value, so subclasses that override it change those paths.
        return SceneLocalFolder2D.class.getSimpleName();
    }

    @Override
    public void onDestroyScene() {
        // The cache, the file manager and its dialog, and the virtual-album manager are each
        // released and nulled; a late file-operation callback then returns early because
        // mFileOPMgr is null.
        super.onDestroyScene();

        if (null != mCacheManager) {
            mCacheManager.release();
            mCacheManager = null;
        }

        if(null != mFileOPMgr){
            mFileOPMgr.release();
            mFileOPMgr = null;
        }

        if(null != mFileOPDialog){
            mFileOPDialog.dismiss();
            mFileOPDialog = null;
        }

        if(null != mVirtualAlbumOperationManager){
            mVirtualAlbumOperationManager.onDestroy();
            mVirtualAlbumOperationManager = null;
        }
    }

    @Override
    public void onPause() {
        // Pausing cancels any running folder operation and drops a pending 30001 message, so the
        // virtual-album progress dialog is not shown after pause; any such dialog already showing
        // is dismissed.
        super.onPause();
        if (null != mFileOPMgr) {
            mFileOPMgr.cancel();
        }
        onRemoveMessage(30001);
        dismissVirtualAlbumOperationDialog();
        if(null != mVirtualAlbumOperationManager){
            mVirtualAlbumOperationManager.onPause();
        }
    }
    
    @Override
    protected void onConfigMainViewLayout(Configuration newConfig) {
        // The adapter's landscape flag is set on every configuration change, but the main view is
        // laid out again only when the orientation differs from getOldOrientation.
        super.onConfigMainViewLayout(newConfig);

        if(mAdapter instanceof IListViewLayoutMapper){
            if(Configuration.ORIENTATION_LANDSCAPE == newConfig.orientation){
                ((IListViewLayoutMapper) mAdapter).setLandScape(true);
            }else{
                ((IListViewLayoutMapper) mAdapter).setLandScape(false);
            }
        }

        if(newConfig.orientation != getOldOrientation() && mMainView != null) {
            mMainView.onConfigMainViewLayout(newConfig);
        }
    }

    @Override
    public String adapterIdentity() {
        // The identity names the 2D adapter that doCreateAdapter builds, not the base
        // AdapterLocalFolder type.
        return AdapterLocalFolder2D.class.getSimpleName();
    }

    @Override
    protected AdapterLocalFolder doCreateAdapter(Activity activity) {
        // The adapter shares the scene's handler and collection manager and gets the scene bundle.
        AdapterLocalFolder2D adapter = new AdapterLocalFolder2D(activity, getHandler(),getAdapterServiceType(), getAdapterMediaType(), mSceneBundle,getFragmentCollectionManager());
        return adapter;
    }

    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        // A null footer or missing activity leaves the footer as it was; otherwise it is emptied
        // first.
        if (null == footer) {
            Log.d("SceneLocalFolder2D", "[SceneLocalFolder2D][onRefreshFooterBar]: footer is null");
            return;
        }

        if(null == mSceneControl || null == mSceneControl.activityReference()){
            Log.d("SceneLocalFolder2D", "[SceneLocalFolder2D][onRefreshFooterBar]: SceneControl or Activity null");
            return;
        }
        
        footer.getRootView().removeAllViews();
        footer.clear();
        footer.setDividerEnabled(false);
        
        ContextThemeWrapper themeContext = mSceneControl.activityReference();
        
        // Buttons are added only under the CustFeatureItem customization flag; otherwise the
        // footer stays empty. The ids 1 (share), CREATE_ALBUM and 17 (more) are the ones
        // onControlButtonClick checks.
        if (CustFeatureItem.enableChinaSenseCustomization()) {
            footer.addButton(themeContext, 0,
                    1, R.drawable.icon_btn_share_light, R.string.footer_bar_share);
            footer.addButton(themeContext, 0,
                    CommonLocalMenuID.CREATE_ALBUM, R.drawable.icon_btn_new_album_light_3rd, R.string.create_album_folder);
            footer.addButton(themeContext, 0,
                    17, R.drawable.icon_btn_menu_light, R.string.footer_bar_more);
        }
    }

    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        // Every button id is handled only under the same customization flag that filled the
        // footer; ids 99, 201, SHOW_HIDE_ALBUMS and LANDING_MEDIA_SERVER arrive from the bubbles
        // that showMore adds.
        if (mSceneControl == null) {
            Log.w("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onControlButtonClick] mSceneControl is null...");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onControlButtonClick] activity is null...");
            return;
        }

        if (CustFeatureItem.enableChinaSenseCustomization()) {
            if (CommonLocalMenuID.CREATE_ALBUM == button.getId()) {
                showCreateAlbumDialog(activity, FileOperationManager.PROCESS_TYPE.TYPE_CREATE_ALBUM);
            } else if (1 == button.getId()) {
                // The share introduction is launched only when it should be shown and its intent
                // resolves; mShareIntent, built here with the adapter's exported bundle, is kept
                // for the later activity results. If the introduction cannot be shown, or its
                // launch returns false, the plain share flow runs instead.
                boolean isShowIntroduction = ShoeboxHelper.isShowShareIntroduction(activity);
                //to verify if introduction exists
                boolean isIntroductionExist = false;
                if (isShowIntroduction) {
                    mShareIntent = new Intent("com.htc.zero.LAUNCH_INTRODUCTION");
                    mShareIntent.putExtra("key_bundle_collection", mAdapter.getMediaExportedBundle());
                    isIntroductionExist = ShoeboxHelper.checkShareIntroductionExist(activity, mShareIntent);
                }

                if (isIntroductionExist && isShowIntroduction) {
                    boolean result = ShoeboxHelper.showShareIntroduction(activity, mShareIntent, 30464);
                    if (!result) {
                        showShare(null);
                    }
                } else {
                    showShare(null);
                }
            } else if (17 == button.getId()) {
                showMore(button);
            } else if (201 == button.getId()
                    && CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext())) {
                AlbumLauncher.gotoShowMe(activity);
            } else if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == button.getId()) {
                // The selector's result comes back as request 5025, which forces an adapter update
                // when it is RESULT_OK.
                Intent hideShowAlbum = new Intent();
                hideShowAlbum.setClass(activity, CollectionSelectorActivity.class);
                try {
                    activity.startActivityForResult(hideShowAlbum, 5025);
                } catch (Exception e) {
                    Log.w("SceneLocalFolder2D", "[onOptionsItemSelected] exception: " + e);
                }
            } else if (CommonLocalMenuID.CREATE_ALBUM == button.getId()) {
                showCreateAlbumDialog(activity, FileOperationManager.PROCESS_TYPE.TYPE_CREATE_ALBUM);
            } else if (99 == button.getId()) {
                AlbumLauncher.gotoSearch(activity);
            } else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == button.getId()) {
                launchDMS(activity);
            }
        }
    }

    /**
     * Passes the adapter's share counts to the share manager, with a null bundle from the footer
     * path.
     */
    private void showShare(Bundle bundle) {
        Log.d("SceneLocalFolder2D", "[showShare] + ");
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.e("SceneLocalFolder2D", "[showShare]can't get context");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        AdapterLocalFolder adapter = mAdapter;
        if (adapter == null) {
            Log.d("SceneLocalFolder2D", "[showShare]: adapter is null");
            return;
        }
        int sharableImageCount = adapter.getSharableImageCount();
        int sharableVideoCount = adapter.getSharableVideoCount();
        int drmContentCount = adapter.getDrmContentCount();
        // isAllDrm is true only when nothing is sharable but some DRM items exist. For example, 0
        // images + 0 videos with 3 DRM items gives true, while 1 image and 3 DRM items gives
        // false.
        boolean isAllDrm = sharableImageCount + sharableVideoCount == 0 && drmContentCount > 0;
        boolean result = mShareManager.launchLocalFolderShare(
                activity, sharableImageCount, sharableVideoCount, isAllDrm, bundle);
        Log.d("SceneLocalFolder2D", "[showShare]result=" + result);
    }

    /**
     * The bubble list is rebuilt on each press: search and show/hide are always present, DLNA only
     * when it is enabled and storage is fine, and help only under the customization flag with the
     * ShowMe package installed.
     */
    private void showMore(ControlButton<?> moreBtn) {
        if (moreBtn == null || mSceneControl == null
                || mSceneControl.activityReference() == null) {
            Log.e("SceneLocalFolder2D", "[showMore]can't get context");
            return;
        }

        moreBtn.clearBubble();
        //"Search"
        moreBtn.addBubble(99, 0,
                R.string.gallery_actionbar_search_hint);
        //"Show/Hide album"
        moreBtn.addBubble(CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0,
                R.string.menu_show_hide_album);
        
        if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError()) {
            moreBtn.addBubble(CommonLocalMenuID.LANDING_MEDIA_SERVER, 0,
                    R.string.landing_page_DLNA);
        }

        //Help
        Activity activity = mSceneControl.activityReference();
        if (!CustFeatureItem.enableChinaSenseCustomization()
                || !CustFeatureItem.isShowMePackageInstalled(activity.getApplicationContext())) {
            return;
        }
        moreBtn.addBubble(201, 0,
                R.string.landing_page_help);
    }

    @Override
    public void onCreateContextMenu(ContextMenu cm, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.d("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onCreateContextMenu]: ");

        CollectionListBaseAdapter<AlbumCollection> adapter = (CollectionListBaseAdapter<AlbumCollection>)mAdapter;
        //Judge if the menuInfo imported is valid
        if ( null == adapter || null == mSceneControl || !(menuInfo instanceof AdapterView.AdapterContextMenuInfo)) {
            return;
        }

        int position = ((AdapterView.AdapterContextMenuInfo)menuInfo).position;
        AlbumCollection anAlbum = adapter.getItem(position);        

        //check if item valid or not
        if (null == anAlbum) {
            Log.w("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onCreateContextMenu] Collection is NULL, position: "+position);
            return;
        }

        //No menu for separator item
        if (anAlbum instanceof AlbumSeparatorCollection) {
            return;
        }
        
        String albumType = anAlbum.getType();
        String albumDisplayName = anAlbum.getDisplayName();
        // The separator type string is checked in addition to the AlbumSeparatorCollection check
        // above, so both kinds of separator rows are skipped.
        if (null == albumDisplayName || 0 == albumDisplayName.length() || "collection_album_separator".equals(albumType)) {
            if(Constants.DEBUG){
                Log.w("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onCreateContextMenu] the illegal display name or press the seperator collection.");
            }
            return;
        }
        
        cm.setHeaderTitle(albumDisplayName);
        Context context = mSceneControl.activityReference().getApplicationContext();
        //init for menu
        mMenuMgr.showFolderMenu(context, mSceneControl.getMenuInflater(), cm, anAlbum, makeContextMenuExclusion(anAlbum));
    }

    /**
     * Sets the two top bits, giving 0xC0000000 for every album regardless of the argument;
     * subclasses can override it to build a mask per album.
     */
    protected int makeContextMenuExclusion(AlbumCollection anAlbum) {
        int exclusion = 0;
        exclusion |= 0x40000000;
        exclusion |= 0x80000000;
      
        return exclusion;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean bRes = false;
        
        if (null == mMainView || null == mAdapter || null == mSceneControl) {
            return bRes;
        }
        
        Activity activity = mSceneControl.activityReference();
        int position = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position;
        mFileOperationIndex = position;
        
        int nItemId = item.getItemId();
        
        if ( CommonLocalMenuID.VIEW_FOLDER == nItemId) {
            bRes = onItemSelected(position);
        } else {

            CollectionListBaseAdapter<AlbumCollection> adapter = (CollectionListBaseAdapter<AlbumCollection>)mAdapter;
            AlbumCollection anAlbum = adapter.getItem(position);
            
            //check if item valid or not
            if (null == anAlbum) {
                Log.w2("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onContextItemSelected] collection is NULL, pos: ", position, ", item ID: ", nItemId);
                return bRes;
            }
            
            //Make the change to the item according to ItemID
            if (CommonLocalMenuID.RENAME == nItemId) {
                // Virtual albums are renamed through the virtual-album manager with type 10002,
                // the value onMessage checks before it removes the row; real folders use the
                // rename dialog.
                if (anAlbum.isVirtual()) {
                    startVirtualOperation(10002, anAlbum, position);
                    bRes = true;
                } else {
                    bRes = showFileOperationDialog(activity, anAlbum, FileOperationManager.PROCESS_TYPE.TYPE_RENAME_FOLDER);
                }
            } else if(CommonLocalMenuID.DELETE == nItemId) {
                // Delete always uses the file-operation dialog, whether or not the album is
                // virtual.
                bRes = showFileOperationDialog(activity, anAlbum, FileOperationManager.PROCESS_TYPE.TYPE_DELETE_FOLDER);
            } 
        }
        
        return bRes;
    }

    @Override
    public boolean onMessage(Message message) {

        if(mSceneControl == null){
            return super.onMessage(message);
        }

        Activity activity = mSceneControl.activityReference();
        if(activity == null){
            return super.onMessage(message);
        }

        switch(message.what){
            case 30001 :
                // While the activity is finishing and its lifecycle value is above 3, the show
                // request is consumed without showing the dialog.
                if (activity.isFinishing() && mSceneControl.activityLifeCycle() > 3) {
                    return true;
                }   
                showVirtualAlbumOperationDialog();
                break;
                
            case 30003 :
                // Failure shows an error and then shares the cleanup below; it is posted with a
                // null obj, so no row is removed.
                VirtualAlbumCreateHelper.showErrorMessage(activity);
                // fall through
            case 30002:
            case 30004:
                // Only a success message carries the operation type as an Integer; 30002 is posted
                // with no obj, so only a success of type 10002 removes the row at
                // mFileOperationIndex.
                if (message.obj instanceof Integer) {
                    Integer type = (Integer)message.obj;
                    
                    CollectionListBaseAdapter<AlbumCollection> adapter = (CollectionListBaseAdapter<AlbumCollection>)mAdapter;
                    if (null != adapter) {
                        if (type.intValue() == 10002) {
                            adapter.removeItem(mFileOperationIndex);
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                dismissVirtualAlbumOperationDialog();
                break;
                
            default :
                return super.onMessage(message);
        }
        
        return true;
    }


    @Override
    protected boolean onUpdateOptionsMenu(Menu menu) {
        boolean bResult = false;
        menu.clear();
        
        if(CustFeatureItem.enableChinaSenseCustomization()){
            return true;
        }
        
        if (DeviceStorageManager.isInternalStorageStateError()) {
            Log.w("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onUpdateOptionsMenu]: InternalStorageStateError");
        } else {
            bResult = true;
    
            menu.add(0, CommonLocalMenuID.CREATE_ALBUM, 0, R.string.create_album_folder);
    
            menu.add(0, CommonLocalMenuID.SHOW_HIDE_ALBUMS, 0, R.string.menu_show_hide_album);
            
            if (!CustFeatureItem.isDisableDLNA(mSceneControl.activityReference()) && !DeviceStorageManager.isInternalStorageStateError()) {
                menu.add(0, CommonLocalMenuID.LANDING_MEDIA_SERVER, 2, R.string.landing_page_DLNA);
            }
            
            // The cloud item (id 15) is added only when the feature is on and an icon is found;
            // search (id 99) is always shown as an action.
            MenuItem itemOutput = null;
            if(CustFeatureItem.isEnableVZWCloudService() && mSceneControl != null){
                Activity activity = mSceneControl.activityReference();
                Drawable appIcon = CustFeatureItem.getVZWCloudIcon(activity);
                if (appIcon != null) {
                    itemOutput = menu.add(0, 15, 0, CustFeatureItem.getVZWCloudLabel() );
                    itemOutput.setIcon(appIcon);
                    itemOutput.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS );
                }
            }
            
            itemOutput = menu.add(0, 99, 0, R.string.gallery_actionbar_search_hint);
            itemOutput.setIcon(CustSkinnable.getDrawable_Search_Dark_Rest());
            itemOutput.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        
        return bResult;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Activity activity = mSceneControl.activityReference();     
        if (null == activity || null == item) {
            return false;
        }        
        
        int nItemId = item.getItemId();
        
        boolean handled = false;
                
        if (CommonLocalMenuID.SHOW_HIDE_ALBUMS == nItemId) {
            Intent hideShowAlbum = new Intent();
            hideShowAlbum.setClass(activity, CollectionSelectorActivity.class);
            try {
                activity.startActivityForResult(hideShowAlbum, 5025);
            } catch (Exception e) {
                Log.w("SceneLocalFolder2D", "[onOptionsItemSelected] exception: " + e);
            }
        } else if (CommonLocalMenuID.CREATE_ALBUM == nItemId ){
            showCreateAlbumDialog(activity, FileOperationManager.PROCESS_TYPE.TYPE_CREATE_ALBUM);
        } else {
            handled = super.onOptionsItemSelected(item);
        }
                
        return handled;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        if(Constants.DEBUG){
            Log.d("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onActivityResult]: " + requestCode);
        }
        
        switch (requestCode) {
            case 5025:
                if(resultCode ==Activity.RESULT_OK && mAdapter != null){
                    forceUpdateAdapter(null);
                }
                break;
                
            // The picker result fills the manager with the target collection, the chosen URIs and
            // their indices, then starts it; the operation type is not set here, so the one last
            // set on the manager (album creation, from showCreateAlbumDialog) is used.
            case 6001:
                if (resultCode != Activity.RESULT_OK || null == data) {
                    return;
                }

                initFileOperationManager();
                
                if(null != mFileOPMgr){
                    GalleryCollection collection = (GalleryCollection) data.getParcelableExtra("collection_info");
                    mFileOPMgr.setAlbumCollection(collection);
                    ArrayList<Uri> contents  = data.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    mFileOPMgr.setSourceUriList(contents);
                    ArrayList<Integer> imageIndexList = data.getIntegerArrayListExtra("picker_index_list");
                    mFileOPMgr.setSourceIndexList(imageIndexList);
                    mFileOPMgr.fileOperationStart();
                }
                
                 break;

            case 8704:
                if (data == null) {
                    Log.w("SceneLocalFolder2D","[HTCAlbum][SceneLocalFolder2D][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                    return;
                }

                if (null == mSceneControl || null == mSceneControl.activityReference()) {
                    Log.w("SceneLocalFolder2D","[SceneLocalFolder2D][onActivityResult]: mSceneControl = " + mSceneControl);
                    break;
                }

                Activity activity = mSceneControl.activityReference();
                // Multi-item share reuses the intent kept in mShareIntent together with the
                // returned data.
                MenuManager.doShareMultiMedia(activity, mShareIntent, data);
                break;
            // The result of the folder picker started from the 34818 branch; the picked bundle is
            // put into mShareIntent and the KEY_SHARE_TO extra removed before the intent is
            // launched.
            case 21760: {
                if (data == null) {
                    Log.w("SceneLocalFolder2D","[HTCAlbum][SceneLocalFolder2D][onActivityResult][SHARE_MULTIPLE_ITEM_SHARE]data is null");
                    return;
                }

                Bundle exportedBundle = data.getBundleExtra("key_bundle_collection");
                mShareIntent.putExtra("key_bundle_collection", exportedBundle);
                mShareIntent.removeExtra("SharedAdapter.KEY_SHARE_TO");
                try {
                    getSceneControl().activityReference().startActivity(mShareIntent);
                } catch (Exception e) {
                    Log.w("SceneLocalFolder2D", "[onActivityResult] exception: " + e);
                }
                break;
            }
            // Turns the chosen share target into an intent, stores it in mShareIntent and tags it
            // with the target package and, for a ComparableRI, the target itself; the flow then
            // goes one of two ways.
            case 34818:
                if(data == null){
                    Log.d("SceneLocalFolder2D", "[onActivityResult] Can't share, data null");
                    break;
                }
                if (null == mSceneControl || null == mSceneControl.activityReference()) {
                    Log.w("SceneLocalFolder2D","[SceneLocalFolder2D][onActivityResult]: mSceneControl = " + mSceneControl);
                    break;
                }
                Activity activityForCollection = mSceneControl.activityReference();
                IComparableRI ri = mShareManager.convertRI(activityForCollection, data);
                if (ri == null) {
                    Log.d("SceneLocalFolder2D", "[onActivityResult] Can't share, ri null, act=" + data.getAction());
                    break;
                }
                mShareIntent = ri.createIntent();
                String packageName = null;
                if (null != mShareIntent) {
                    packageName = ri.getResolveInfo().activityInfo.packageName;
                    mShareIntent.putExtra("SharedAdapter.KEY_PACKAGE", packageName);
                    if (ri instanceof ComparableRI) {
                        mShareIntent.putExtra("SharedAdapter.KEY_SHARE_TO", (ComparableRI)ri);
                    }
                } else {
                    Log.d("SceneLocalFolder2D",
                            "[onActivityResult] Can't share, mShareIntent null, ri=" + ri.toString());
                    break;
                }
                // share via collection: launch the folder picker from collections
                if (null != mShareIntent && "com.htc.zero.SHARE_VIA_COLLECTION".equals(mShareIntent.getAction())) {
                    Intent share = new Intent();
                    share.putExtra("from_gallery", true);
                    share.setAction("com.htc.HTCAlbum.action.FOLDER_PICKER_FROM_COLLECTIONS");
                    share.setType("*/*");
                    share.putExtra("show_drm_shareable", false);
                    try {
                        activityForCollection.startActivityForResult(share, 21760);
                    } catch (Exception e) {
                        Log.w("SceneLocalFolder2D", "[onActivityResult] Can't share. exception: " + e);
                    }
                    //to trigger the gallery intro for it
                    GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(),0, 1);
                    break;
                }
                // otherwise pick the images through the share picker
                int pos = this.mMainView.getFirstVisiblePosition();
                Bundle bundle = new Bundle();
                bundle.putInt("photo_position", pos);
                bundle.putInt("picker_scene", 2048);
                //For NFC share, only share zoe images.
                if("com.android.nfc".equals(ri.getPackageName())){
                    bundle.putBoolean("key_request_zoe_image_only", true);
                }
                MenuManager.callSharePicker(activityForCollection, ((AdapterLocalFolder)mAdapter).getItem(0), ri, bundle);
                //to trigger the gallery intro for it
                GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(),0, 0);
                break;
            case 4352:
                if (data == null) {
                    Log.w("SceneLocalFolder2D","[HTCAlbum][SceneLocalFolder2D][onActivityResult][SHARE_SINGLE_ITEM_SHARE]data is null");
                    return;
                }

                if (null == mSceneControl || null == mSceneControl.activityReference()) {
                    Log.w("SceneLocalFolder2D","[SceneLocalFolder2D][onActivityResult]: mSceneControl = " + mSceneControl);
                    break;
                }

                Activity activity2 = mSceneControl.activityReference();
                // Single-item share passes the returned URI and MIME type along with mShareIntent.
                MenuManager.doShareSingleMedia(activity2, mShareIntent, data.getData(), data.getType());
                break;

            default:
                break;
        }
    }


    @Override
    public boolean onBroadcastReceive(Context context, Intent broadcastIntent) {
        if (DeviceStorageManager.isStorageDisconnected(broadcastIntent)) {
            Log.d("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onBroadcastReceive] ACTION_MEDIA_UNMOUNTED");
            if(null != mFileOPMgr) {
                mFileOPMgr.cancel();
            }
        }
        
        return super.onBroadcastReceive(context, broadcastIntent);
    }

    @Override
    public int getCacheSetID(int index, int decodeLevel) {
        int cacheSetId = -1;

        GalleryMedia media = getMediaAt(index);
        if (null == media) {
            return cacheSetId;
        }

        switch (decodeLevel) {
        case 1:
            cacheSetId = 110;
            break;
        case 2:
            cacheSetId = 111;
            break;
        default :
            break;
        }
        return cacheSetId;
    }

    @Override
    public int getCount() {
        int count = 0;
        if(mAdapter instanceof IListViewLayoutMapper){
            count = ((IListViewLayoutMapper) mAdapter).getDataCount();
        }
        return count;
    }

    @Override
    public GalleryMedia getMediaAt(int index) {
        CoverMedia media = null;
        if (null != mAdapter && 0 <= index) {
            AlbumCollection albumCollection = ((AdapterLocalFolder)mAdapter).getItem(index);
            if (null != albumCollection) {
                media = albumCollection.getCover();
            }
        }
        return media;
    }

    @Override
    public int getOnScreenItemSize() {
        return LayoutConstants.FOLDER_ON_SCREEN_SIZE;
    }

    @Override
    public int getScanPageSize() {
        return LayoutConstants.FOLDER_CACHE_PAGE_SIZE;
    }

    @Override
    public boolean allowParallelDecodeAt(int index) {
        return false;
    }

    @Override
    public ILayoutBinder onCreateViewItem(int index, int viewType) {
        Activity activity = mSceneControl.activityReference();
        ILayoutBinder view = null;
        if(2 == viewType){
            view = new AlbumItemRow(activity, this,false);

        }else if(1 == viewType){
            view = new AlbumListItemSeparator(activity);
        }else{
            AlbumListViewSingleItem itemView = (new AlbumListViewSingleItem(activity,false));
            itemView.setSunnySceneReference(this);
            view = itemView;
        }

        return view;
    }

    @Override
    public String onUpdateActionBarTitle() {
        String title = "";
        ISunnyActionBar actionBar = this.actionBar();

        if(null != actionBar && true == actionBar.isDrawerEnabled()) {
            Activity activity = mSceneControl.activityReference();
            title = activity.getResources().getString(R.string.collections_view_title);
        }else {
            title = super.onUpdateActionBarTitle();
        }

        return title;
    }
    
    /**
     * Listener for the virtual-album progress dialog; its back handler returns false, where the
     * file-operation dialog's returns true.
     */
    public class progressDialogListener implements HtcDialogManager.IDialogListener2 {

        @Override
        public void onDismiss() {

        }

        @Override
        public void onCancel() {

        }

        @Override
        public boolean onBackPressed() {
            return false;
        }
    }

    /**
     * Any current dialog is dismissed first, so the field is null and a new dialog is always
     * built; an IllegalStateException thrown after the fragment state is saved is logged instead
     * of crashing.
     */
    private void showVirtualAlbumOperationDialog() {
        Activity activity = mSceneControl.activityReference();
        if (null == activity || activity.isFinishing()) {
            Log.w("SceneLocalFolder2D", "[showVirtualAlbumOperationDialog] activity is null or finish "+activity);
            return;
        }
        
        try {
            dismissVirtualAlbumOperationDialog();
            if (mVirtualAlbumOperationDialog == null) {
                mVirtualAlbumOperationDialog = new HtcDialogManager.DLG_PROGRESS_LOAD(new progressDialogListener(), activity.getString(R.string.please_wait_while_updating));
            }
            mVirtualAlbumOperationDialog.show(activity.getFragmentManager(), "SceneLocalFolder2D");
        }catch (IllegalStateException ex){
            Log.w("SceneLocalFolder2D", "[showVirtualAlbumOperationDialog]Trying to change fragment status after onSaveInstance "+ex);
        }
    }
    
    private void dismissVirtualAlbumOperationDialog() {
        // The field is cleared even when dismiss throws, so the next show starts fresh.
        if (mVirtualAlbumOperationDialog != null) {
            try {
                mVirtualAlbumOperationDialog.dismiss();
            } catch (IllegalStateException ex) {
                Log.w("SceneLocalFolder2D",
                        "[dismissVirtualAlbumOperationDialog]Trying to change fragment status after onSaveInstance "
                                + ex);
            }
            mVirtualAlbumOperationDialog = null;
        }
    }
    
    /**
     * Turns virtual-album progress into handler messages; pending 30001 messages are removed
     * before each post, so at most one show request is queued.
     */
    private class VirtualAlbumOperationListener implements VirtualAlbumOperationManager.IOperationCallback {

        @Override
        public void onOperationBegin(int type) {
            if (mAdapter != null) {
                ((AdapterLocalFolder)mAdapter).setEnableObserver(false);
            }

            onRemoveMessage(30001);
            onPostMessage(30001,null,0);
        }

        @Override
        public void onOperationEnd(int type, int result, int count) {
            // Refresh type 3 is scheduled after 1000 no matter what the result is.
            onStartRefreshAdapter(3, null, 1000);

            // Removing a still-pending 30001 means an operation that ends before its show request
            // runs never shows the dialog.
            onRemoveMessage(30001);

            // Result 1 posts 30004 with the type, 2 posts 30003 with no object, 3 posts 30002, and
            // any other value only logs.
            switch(result){
                case 1:
                    Log.d("SceneLocalFolder2D", "[onOperationEnd] result ok : type = "+type);
                    onPostMessage(30004,type,0);
                    break;
                case 2:
                    Log.d("SceneLocalFolder2D", "[onOperationEnd] result fail : type = "+type);
                    onPostMessage(30003,null,0);
                    break;
                case 3:
                    Log.d("SceneLocalFolder2D", "[onOperationEnd] cancel : type = "+type);
                    onPostMessage(30002);
                    break;
                default:
                    Log.w("SceneLocalFolder2D", "[onOperationEnd]unknown result "+result);
                    break;
            }
        }
    }
    
    /**
     * Needs the scene control, the adapter and the activity; the manager is built once from the
     * adapter's collection manager and then reused.
     */
    private void startVirtualOperation(int processType,AlbumCollection sourceCollection,int sourceIndex){
        if(null == mSceneControl || null == mAdapter){
            Log.w("SceneLocalFolder2D", "[startVirtualOperation] scene control/adapter is null");
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        if(null == activity){
            Log.w("SceneLocalFolder2D", "[startVirtualOperation] activity is null");
            return;
        }
        
        if(null == mVirtualAlbumOperationManager){
            mVirtualAlbumOperationManager = new VirtualAlbumOperationManager(activity, ((AdapterLocalFolder)mAdapter).getCollectionManager());
        }
        
        mVirtualAlbumOperationManager.doOperation(processType, sourceCollection, new VirtualAlbumOperationListener(), null);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (null != mShareIntent) {
            savedInstanceState.putParcelable("share_intent", mShareIntent);
        }
        //save for file operation
        if (null != mFileOPMgr) {
            savedInstanceState.putBoolean("fileop_init",true);
            OnSaveInstanceHelper.onSaveFileOperationData(savedInstanceState, mFileOPMgr);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (null != savedInstanceState) {
            mShareIntent = (Intent) savedInstanceState.getParcelable("share_intent");
            if (null != mShareIntent) {
                mShareIntent.setExtrasClassLoader(getClass().getClassLoader());
            }
            //restore file operation
            boolean fileopIsInit = savedInstanceState.getBoolean("fileop_init",false);
            if(fileopIsInit){
                initFileOperationManager();
                OnSaveInstanceHelper.onRestoreFileOperationData(savedInstanceState, mFileOPMgr);
            }
        }
    }
    
    @Override
    protected void onHandleErrorReport(boolean checkAdapterRefresh) {
        if (("SceneLocalFolder2D" == sceneIdentity() || "SceneLocalFolder2D".equals(sceneIdentity()))
                && null != mAdapter && 2 == mAdapter.getUpdateFlag()) {
            
            Log.d2("SceneLocalFolder2D", "[HTCAlbum][SceneLocalFolder2D][onHandleErrorReport]: adapter reload, skip scene: ", sceneIdentity());
            
        } else {
            super.onHandleErrorReport(checkAdapterRefresh);
        }
    }
}
