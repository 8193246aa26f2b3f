/*
 * Shows one image full-screen on top of SceneLocalPhotoFullscreen, downloading it first when its
 * URI uses http or https, and can copy it to a folder named by the launching intent. On resume or
 * return to foreground, a downloader may be started with a progress dialog. Its listener then
 * points the adapter's first item at the downloaded file and redraws it. The footer's save button
 * checks storage and copies the item on a worker thread, which reports through handler messages 0
 * and 1 that onMessage shows as toasts. Pause and destroy dismiss dialogs, cancel downloads and
 * delete the temporary file, and mIsOnlineSynced decides the activity result.
 */
package com.htc.album.addons;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnlineViewerDownloader;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.fullfilmview.FullFilmView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Several overrides return fixed values. A footer bar is requested, while broadcast receiving,
 * observer notification, file caching and the action-bar back button are all turned off, and both
 * action-bar titles are empty.
 */
public class ViewerScene extends SceneLocalPhotoFullscreen {
    
    /**
     * Also returned as the scene identity and used as the fragment tag for every dialog shown
     * here.
     */
    private final static String LOG_TAG = ViewerScene.class.getSimpleName();

    /**
     * Set once the first item's scheme is found to be http or https; onBackPressed sets the
     * activity result only when this is true.
     */
    private boolean mViewOnlineImage = false;
    /**
     * Together with mLoadingWebPhoto, decides in doSimulateScreenTouched whether the simulated
     * touch is passed on to the superclass.
     */
    private boolean mViewWebPhoto = false;
    private boolean mLoadingWebPhoto = false;

    /**
     * A new instance is created by each requestDownloadIfNeed call that reaches the request step;
     * it is cleared in onDestroy after its temporary file is deleted.
     */
    private OnlineViewerDownloader mOnlineViewerDownloader = null;
    protected HtcDialogManager.DLG_PROGRESS_LOAD mDownloadingDialog = null;
    /**
     * Becomes true only in onOnlineSyncPhoto, after a successful download. Once true, it stops
     * further downloads, keeps the temporary file on pause, makes notifyDataSetChanged reapply the
     * downloaded path and turns the activity result into RESULT_OK.
     */
    private boolean mIsOnlineSynced = false;
    private FooterButton mSaveBtn;
    /**
     * Stays true after a successful save, so that onRefreshFooterBar disables the newly added save
     * button on every rebuild; a failed or unknown result sets it back to false.
     */
    private boolean mbHasSaved = false;
    /**
     * Written by saveImage on the calling thread and read by the copy thread that saveImage
     * starts.
     */
    private Uri imageUri;
    /**
     * Created lazily on the first save result and then reused, so later results only change its
     * text before showing it again.
     */
    private Toast toast;
    /**
     * Read from CustFeatureItem when the scene is created. When set, the footer is hidden and
     * every pause finishes the activity.
     */
    private boolean mIsCMCCRCSEnabled = false;
 
    @Override
    public boolean requestFooterBar() {
        return true;        
    }

    @Override
    public String sceneIdentity() {
        return LOG_TAG;
    }

    @Override
    public boolean onBroadcastMediaScanFinished(Context context, Intent intent) {
        return false;
    }

    @Override
    public void onExtBroadcastUpdate(Intent intent) {
    }

    @Override
    protected boolean enableObserverNotify() {
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        
        // Also called from onSendToForeground. The mIsOnlineSynced check inside it keeps a
        // successful download from being repeated.
        requestDownloadIfNeed();
    }

    @Override
    public void onPause() {
        // Dismisses the progress dialog and cancels any running download before the superclass
        // pause. The temporary file is kept when the sync already succeeded, because the first
        // item now reads its data from that path.
        dismissDownloadingDialog();
        if (mOnlineViewerDownloader != null) {
            mOnlineViewerDownloader.cancelDownload();
            if (!mIsOnlineSynced) {
                mOnlineViewerDownloader.deleteTempFile();
            }
        }
        
        super.onPause();
        // Runs after the superclass pause. When mIsCMCCRCSEnabled is set, this finishes the
        // activity on every pause.
        checkFinishActivityOrStartServiceForCMCCRCS();
    }
    
    /**
     * Does nothing unless mIsCMCCRCSEnabled is set. Otherwise, given a live scene control and
     * activity, it starts the burn-message service when mIsLaunchPlayer is false, and then always
     * finishes the activity.
     */
    private void checkFinishActivityOrStartServiceForCMCCRCS() {
        if (mIsCMCCRCSEnabled) {
            ISceneDisplayControl sceneControl = mSceneControl;
            if (sceneControl == null) {
                Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][checkFinishActivityOrStartServiceForCMCCRCS] sceneControl is null ");
                return;
            }
            
            Activity activity = sceneControl.activityReference();
            if (activity == null) {
                Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][checkFinishActivityOrStartServiceForCMCCRCS]activity is null ");
                return;
            }
            
            if (!mIsLaunchPlayer) {
                MenuManager.launchBurnMessageServiceForCMCCRCS(activity);
            }
            activity.finish();
        }
    }

    @Override
    public void onSendToForeground(Bundle bundle) {
        super.onSendToForeground(bundle);
        
        // Bringing the scene forward again repeats the download check, as onResume does.
        requestDownloadIfNeed();
    }

    @Override
    protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        MediaListAdapter adapter = super.doCreateAdapter(collection);
        // Turns on the adapter's data cache for this scene; setOnlineImagePath later edits the
        // item that this adapter returns at position 0.
        adapter.setEnableDataCache(true);
        return adapter;
    }

    @Override
    public FullFilmView onCreateScene() {
        FullFilmView fullFilmView = super.onCreateScene();
        
        // Reads the feature flag once per scene creation, after the superclass has built the view.
        // If mSceneControl is not yet set, the flag stays false.
        checkIsCMCCRCSEnabled();
        
        return fullFilmView;
    }
    
    private void checkIsCMCCRCSEnabled() {
        if (mSceneControl == null) {
            Log.w(LOG_TAG, "[HTCAlbum][checkIsCMCCRCSEnabled]mSceneControl is null");
            return;
        }
        
        if (CustFeatureItem.isCMCCRCSEnabled(mSceneControl.activityReference())) {
            mIsCMCCRCSEnabled = true;
        }
    }

    /**
     * Starts a download only when all of these hold: scene control and activity exist, the
     * collection is a SingleCollection, its first item is a UriImage, and that item's scheme is
     * http or https, compared case-insensitively so HTTPS also matches. In addition, no sync may
     * have succeeded yet. Without a network connection, the no-connection dialog is shown instead.
     * If the downloader refuses the request, the error dialog is shown.
     */
    private void requestDownloadIfNeed() {
        if (mSceneControl == null) {
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][requestDownloadIfNeed]skip ");
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][requestDownloadIfNeed]can't get activity");
            return;
        }
        
        MediaListAdapter adapter = mAdapter;
        if (adapter != null && adapter.getCollection() instanceof SingleCollection) {
            if (adapter.getCount() > 0 && adapter.getItem(0) instanceof ImageManager.SingleImageList.UriImage) {
                ImageManager.SingleImageList.UriImage img = (ImageManager.SingleImageList.UriImage)adapter.getItem(0);
                Uri uri = img.getUri();
                if (uri != null) {
                    String scheme = uri.getScheme();
                    if (scheme != null) {
                        if ((scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https")) && !mIsOnlineSynced) {
                            
                            // Set before the network check, so onBackPressed sets a result even
                            // when no download ever starts.
                            mViewOnlineImage = true;

                            Context appContext = activity.getApplicationContext();
                            if (!HelperUtil.isNetworkConnectionActive(appContext)) {
                                showNoConnectDialog(activity);
                            }
                            else {
                                // Each call that reaches this point replaces any earlier
                                // downloader with a new one.
                                mOnlineViewerDownloader = new OnlineViewerDownloader();
                                boolean requestResult = mOnlineViewerDownloader.requestDownload(activity, uri, new OnlineViewerDownloaderListener());
                                if (requestResult) {
                                    showDownloadingDialog(activity);
                                }
                                else {
                                    showDownloadErrorDialog(activity);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public void notifyDataSetChanged() {
        // After a successful sync, re-points the first item at the downloaded file before the
        // superclass refreshes, so that every later refresh sees the local path.
        if (mIsOnlineSynced && mOnlineViewerDownloader != null) {
            setOnlineImagePath(mOnlineViewerDownloader.getTempFilePath());
        }
        super.notifyDataSetChanged();
    }

    @Override
    public void onDestroy() {
        // Unlike onPause, this always deletes the temporary file, whether synced or not, and then
        // drops the downloader.
        dismissDownloadingDialog();
        if (mOnlineViewerDownloader != null) {
            mOnlineViewerDownloader.deleteTempFile();
        }
        mOnlineViewerDownloader = null;
        super.onDestroy();
    }

    /**
     * Maps mIsOnlineSynced to the activity result: RESULT_OK after a successful download,
     * RESULT_CANCELED otherwise. It is called just before the activity finishes on a back press or
     * when a dialog is dismissed.
     */
    private void setOnlineSyncResult(Activity activity) {
        if (activity == null) {
            Log.w(LOG_TAG, "[HtcAlbum][ViewerScene][setOnlineSyncResult]skip");
            return;
        }
    
        if (mIsOnlineSynced) {
            activity.setResult(Activity.RESULT_OK);
        }
        else {
            activity.setResult(Activity.RESULT_CANCELED);
        }
    }
    
    private void showNoConnectDialog(final Activity activity) {
        int scene_state = mSceneControl.activityLifeCycle();
        // only show the dialog while the activity life cycle is before state 4
        if (4 > scene_state) {
            final HtcDialogManager.DLG_NO_CONNECTION noConnectDialog = new HtcDialogManager.DLG_NO_CONNECTION();
            HtcDialogManager.IDialogListener dialogListener = new HtcDialogManager.IDialogListener() {

                @Override
                public void onConfirm() {
                    // Confirming calls AlbumLauncher.gotoWirelessConnection with the same
                    // activity.
                    AlbumLauncher.gotoWirelessConnection(activity);
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismiss() {
                    // Only a dismissal while the fragment is still resumed finishes the activity.
                    // The result set first is RESULT_CANCELED, since this dialog is shown only
                    // when no download has succeeded.
                    if (noConnectDialog.isResumed()) {
                        setOnlineSyncResult(activity);
                        activity.finish();
                    }
                }
                
            };

            noConnectDialog.setCallback(dialogListener);
            noConnectDialog.show(activity.getFragmentManager(), LOG_TAG);
        }
    }

    private void showDownloadingDialog(final Activity activity) {
        // The new dialog is kept in mDownloadingDialog, so that the download callbacks, onPause
        // and onDestroy can dismiss it.
        if (activity == null) {
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][showDownloadingDialog]skip ");
            return;
        }

        int scene_state = mSceneControl.activityLifeCycle();
        if (4 > scene_state) {
            HtcDialogManager.IDialogListener2 downloadingListener = new HtcDialogManager.IDialogListener2() {

                @Override
                public void onDismiss() {
                }
                
                @Override
                public boolean onBackPressed() {
                    setOnlineSyncResult(activity);
                    activity.finish();
                    return false;
                }
                
                @Override
                public void onCancel() {
                }
            };
            
            String message = activity.getString(R.string.gallery_wait_msg);
            mDownloadingDialog = new HtcDialogManager.DLG_PROGRESS_LOAD();
            mDownloadingDialog.setCallback(downloadingListener);
            mDownloadingDialog.setText(message);
            mDownloadingDialog.show(activity.getFragmentManager(), LOG_TAG);
        }
    }

    private void showDownloadErrorDialog(final Activity activity) {
        if (activity == null) {
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][showDownloadErrorDialog]skip ");
            return;
        }

        int scene_state = mSceneControl.activityLifeCycle();
        if (4 > scene_state) {
            final HtcDialogManager.DLG_CONNECTION_ERROR downloadErrorDialog = new HtcDialogManager.DLG_CONNECTION_ERROR();
            HtcDialogManager.IDialogListener dialogListener = new HtcDialogManager.IDialogListener() {

                @Override
                public void onConfirm() {
                }

                @Override
                public void onCancel() {
                }

                @Override
                public void onDismiss() {
                    // The download-failure dialog finishes the activity only when dismissed while
                    // resumed; the result is decided by mIsOnlineSynced.
                    if (downloadErrorDialog.isResumed()) {
                        setOnlineSyncResult(activity);
                        activity.finish();
                    }
                }
            };
            downloadErrorDialog.setCallback(dialogListener);
            downloadErrorDialog.show(activity.getFragmentManager(), LOG_TAG);
        }
    }
    
    /**
     * Clears the field after dismissing, so repeated calls from the callbacks, onPause and
     * onDestroy dismiss the dialog at most once.
     */
    private void dismissDownloadingDialog() {
        if (mDownloadingDialog != null) {
            mDownloadingDialog.dismiss();
            mDownloadingDialog = null;
        }
    }

    /**
     * Needs mMainView. Without it the sync is not recorded, so the temporary file is deleted on
     * the next pause. Otherwise the flag is set first, then the first item is re-pointed, and
     * position 0 is redrawn only if that succeeded.
     */
    private void onOnlineSyncPhoto(String downloadPath) {
        if (mMainView == null) {
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][onOnlineSyncPhoto]skip");
            return;
        }

        mIsOnlineSynced = true;
        if (setOnlineImagePath(downloadPath)) {
            mMainView.notifyMediaDataChange(0);            
        }
    }

    /**
     * Casts the adapter's item 0 to UriImage without a type check; requestDownloadIfNeed only
     * starts a download for such an item. It swaps in the local path and resets the item's
     * corrupted flag, returning false if there is no adapter or no item.
     */
    private boolean setOnlineImagePath(String downloadPath) {
        if (mAdapter == null) {
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][setOnlineImagePath]skip");
            return false;
        }
        
        ImageManager.SingleImageList.UriImage adapterImage = (ImageManager.SingleImageList.UriImage)mAdapter.getItem(0);
        if (adapterImage == null) {
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][setOnlineImagePath]adapter image is null");
            return false;
        }
        adapterImage.setDataPath(downloadPath);
        adapterImage.resetFileCorrupted();
        
        return true;
    }
    
    @Override
    public boolean onBackPressed() {
        // Only a scene that showed a remote image sets a result here; the method always returns
        // false.
        if (mViewOnlineImage) {
            if (mSceneControl == null) {
				Log.w(LOG_TAG,"[HtcAlbum][ViewerScene][onBackPressed]can't get mSceneControl");
            }else{
             Activity activity = mSceneControl.activityReference();
             setOnlineSyncResult(activity);
            }
        }
        return false;
    }

    @Override
    public boolean enableBroadcastReceiver() {
        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts on the item at the selected position, opening either details or protection info.
        // Returns true whenever the view and adapter exist, even for other item ids, and false
        // otherwise.
        int nItemId = item.getItemId();
        boolean result = false;

        MediaListAdapter adapter = mAdapter;
        FullFilmView mainView = mMainView;
        if (mainView == null || adapter == null) return result;
        
        int snPosition = mainView.getSelectedItemPosition();

        GalleryMedia gm = adapter.getItem(snPosition);

        if (CommonLocalMenuID.DETAILS == nItemId) {
                onDetails(snPosition, gm);
        }
        else if (CommonLocalMenuID.PROTECTED_DETAILS == nItemId) {
            onProtectionInfo(snPosition, gm);
        }
        result = true;
        return result;
    }
   
   @Override
   public boolean onMessage(Message msg) {
       // Codes 0 and 1 are the ones handleSaveResult posts. Any other message goes to the
       // superclass, and its result is returned.
       switch(msg.what) {
       case 0: // save succeeded
           showSaveResultToast(0);
           break;
       case 1: // save failed
           showSaveResultToast(1);
           break;
        default:
            return super.onMessage(msg);
        }
       
       return true;
   }

   /**
    * Needs a scene control with a live activity; the toast uses the application context. Result 0
    * shows success and disables the save button, result 1 shows failure, and any other value only
    * clears mbHasSaved.
    */
   private void showSaveResultToast(int iResult) {
       if (mSceneControl != null && mSceneControl.activityReference() != null) {
           Context context = mSceneControl.activityReference().getApplicationContext();
           if (context == null) {
               Log.e(LOG_TAG, "[HtcAlbum][SceneLocalPhotoFullScreen][showSaveResultToast] context is null.");
               return;
           }
           
           // The initial text set here is replaced below in both shown cases.
           if (null == toast) {
               toast = Toast.makeText(context, R.string.save_attachment_successfully, Toast.LENGTH_SHORT);
           }
         
           if (0 == iResult) {
               if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][showSaveResultToast] Show Save Successfully Toast");
               toast.setText(R.string.save_attachment_successfully);
               toast.show(); 
               mbHasSaved = true;
           }
           else if(1 == iResult){
               if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][showSaveResultToast] Show Save Fail Toast");
               toast.setText(R.string.unable_save_attachment);
               toast.show(); 
               mbHasSaved = false;
           }
           else{
               if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][showSaveResultToast] No show Toast, Undefined Result");
               mbHasSaved = false;               
           }       
           if (mbHasSaved) {
               if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][showSaveResultToast] Disable Save Button Due to File Has Been Saved.");
               if (mSaveBtn != null) mSaveBtn.setEnabled(false);
           }
       }
       else{
           Log.e(LOG_TAG,"[HtcAlbum][SceneLocalPhotoFullScreen][showSaveResultToast]can't get context");
       }
   }
      
   @Override
    public boolean isFileCachable() {
        return false;
    }


    @Override
    public String onUpdateActionBarTitle() {
        return "";
    }


    @Override
    public String onUpdateActionBarSecondaryTitle() {
        return "";
    }
    
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
    	// Rebuilds the footer for the selected item. The footer is hidden entirely when
    	// mIsCMCCRCSEnabled is set; otherwise it is cleared and refilled.
    	if(Constants.DEBUG)
    		Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar] + " );
    		
		if ((mSceneControl == null) || (mSceneControl.activityReference() == null)) {
		    Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar]can't get context");
		    return;
		}

		if (mIsCMCCRCSEnabled) {
		    footer.setVisibility(View.GONE);
		    return;
		}
		
		ContextThemeWrapper context = mSceneControl.activityReference();
		if (context == null) {
			Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar] context is null.");
			return;
		}
	
		// mAdapter and mMainView are dereferenced here without checks, so both must be set before
		// the footer is refreshed.
		GalleryMedia media = mAdapter.getItem(mMainView.getSelectedItemPosition());
		if (media == null) {
		    Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar]can't get image");
		    return;
		}

	    footer.clear();
        footer.setDividerEnabled(false);
        // An item counts as DRM when it reports so itself or has the WMV DRM MIME type; only then
        // is the protected-details button added ahead of the details button.
        boolean isWMDrm = "video/x-wmv-drm".equals(media.getMimeType());
        boolean isDRM = (media.isDrm() || isWMDrm);
        
        // button ids: 12 protected details, 11 details, 75 save
        if (isDRM) {
            footer.addDefaultButton(context, 0, 12);
        }
        footer.addDefaultButton(context, 0, 11);

        ISceneDisplayControl sceneControl = mSceneControl;
        Activity activity = sceneControl.activityReference();
        Intent intent = activity.getIntent();
        if(intent == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar] Intent is Null.");
            return;
        }
        // The save button appears only when the launching intent carries enableSave as true; a
        // missing extra counts as false.
        boolean bEnabeSave = intent.getBooleanExtra("enableSave", false);
        if(bEnabeSave){
            if(Constants.DEBUG)   Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar] Enable Save Button and Function");
            // The button is stored so that showSaveResultToast can disable it later; after an
            // earlier successful save, it is disabled at once.
            mSaveBtn = (FooterButton)footer.addDefaultButton(context, 0, 75);
            if (mbHasSaved) {
                if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar] Disable Save Button Due to File Has Been Saved.");                
                if (mSaveBtn != null) mSaveBtn.setEnabled(false);
        }
        }
        else{
            if(Constants.DEBUG)   Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][onRefreshFooterBar] Disable Save Button and Function");
        }
    }
    
    @Override
    public void onControlButtonClick(ControlButton<?> button) {
        if (button == null) {
            Log.e(LOG_TAG, "[HTCAlbum][ViewerScene][onControlButtonClick] button is null.");
            return;
        }
        
        if (Constants.DEBUG)    Log.d(LOG_TAG, "[HTCAlbum][ViewerScene][onControlButtonClick] button.getId() = " + button.getId());
        
        switch(button.getId()) {
        case 75: // save button
            // saveImage returns false only for problems found before the copy thread starts, and
            // those are reported here. The thread reports its own outcome through
            // handleSaveResult.
            if (!saveImage()) {
               Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][onControlButtonClick] saveImage Fail");
               handleSaveResult(false);
            }
            break;
        default:
            //let super to handle else button
            super.onControlButtonClick(button);
        }
    }
    
    /**
     * Copies the selected item to the folder and file name given by the intent extras
     * saveFileFolder and saveFileName. On the calling thread it checks that adapter, view, item,
     * scene control, activity, intent and URI exist, that the folder's storage is mounted and that
     * the name is plain. It returns true as soon as the copy thread starts; the copy result
     * arrives later as message 0 or 1.
     */
    private boolean saveImage(){
        boolean bRes = true;
        if(mAdapter == null || mMainView == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Adapter or MainView is Null.");
            return false;
        }
        
        final GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());            
        if(image == null || mSceneControl == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Image or SceneControl is Null.");
            return false;
        }
        
        if(mSceneControl == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] SceneControl is Null");
            return false;
        }
        
        final Activity activity = mSceneControl.activityReference();
        if(activity == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Acitity Reference is Null.");
            return false;
        }
        
        Intent intent = activity.getIntent();
        if(intent == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] intent is Null.");
            return false;
        }     
        
        imageUri = image.getUri();
        
        if(imageUri == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Image URI is Null.");
            return false;
        }     
        
        String sDstFileName    = intent.getStringExtra("saveFileName");          
        String sDstFileFolder = intent.getStringExtra("saveFileFolder");
        // The intent's MIME type, not the item's own type, is what is later passed to the media
        // scanner for the new file.
        final String sMimeType = intent.getType();        
        
        if (Constants.DEBUG) {
            Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] DstFileName   = " + sDstFileName);
            Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] DstFileFolder = " + sDstFileFolder);
            Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] MimeType      = " + sMimeType);            
        }
        
        boolean bIsMounted = true;
        // The mount check follows one of two storage helpers, chosen by a static switch. With the
        // first, a folder not on external storage is treated as removable and its root's state is
        // read, and a null root fails. With the second, the folder is matched against phone,
        // external, removable and USB storage in that order, and a folder matching none passes.
        if (DeviceStorageManager.ENABLE_LIB1_STORAGE_HELPER) {                
            if(DeviceStorageManager.isFileOnExternalStorage(sDstFileFolder)){ 
                if(!DeviceStorageManager.isExternalMediaMounted()){
                    Log.w(LOG_TAG, "[saveImage] ExternalStorage not Mounted");
                    bIsMounted = false;
                }
            }
            else{
                String rootPath = DeviceStorageManager.getRemovableStoragePathFromFilePath_lib1(activity, sDstFileFolder);
                if(rootPath == null || !DeviceStorageManager.isStorageMediaMounted(Environment.getExternalStorageState(new File(rootPath)))){
                    Log.w(LOG_TAG, "[saveImage] RemovableStorage not Mounted");
                    bIsMounted = false;
                }
            }
        }
        else {
            if(DeviceStorageManager.isFileOnPhoneStorage_lib3(sDstFileFolder)){  
                if(!DeviceStorageManager.isPhoneMediaMounted_lib3()){
                    Log.w(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] PhoneStorage not Mounted");
                    bIsMounted = false;
                }
            }
            else if(DeviceStorageManager.isFileOnExternalStorage(sDstFileFolder)){           
               if(!DeviceStorageManager.isExternalMediaMounted()){
                   Log.w(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] ExternalStorage not Mounted");
                   bIsMounted = false;
               }
            }
            else if(DeviceStorageManager.isFileOnRemovableStorage_lib3(sDstFileFolder)){
                if(!DeviceStorageManager.isRemovableMediaMounted_lib3()){
                    Log.w(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] RemovableStorage not Mounted");
                    bIsMounted = false;
                }
            }
            else if(DeviceStorageManager.isFileOnUsbStorage_lib3(sDstFileFolder)){
                if(!DeviceStorageManager.isUsbMediaMounted_lib3()){
                    Log.w(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] USBStorage not Mounted");
                    bIsMounted = false;
                }
            }          
        }
        
        if(!bIsMounted){
            return false;
        }        
        
        // A null name skips this check. Otherwise names that could leave the given folder are
        // refused before any thread starts.
        if (sDstFileName != null && !isPlainFileName(sDstFileName)) {
            Log.w(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] DstFileName is not a plain file name");
            return false;
        }
        
        // Final copies so the anonymous Runnable can read them.
        final String sLocalDstFileFolder = sDstFileFolder;
        final String sLocalDstFileName  = sDstFileName;
        
        // Start a thread to handle file operation
        Thread threadFileOperation = new Thread(new Runnable() { 
            @Override
            public void run() {
                InputStream in = null;
                FileOutputStream out = null;
                FileInputStream fin = null;
                try {
                    ContentResolver resolver = activity.getContentResolver();
                    //Open ContentProvider InputStream
                    in = resolver.openInputStream(imageUri);
                    // The space check uses the estimate returned by available() on the source
                    // stream, not a measured length.
                    long fileLen = in.available();
                    if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Source File Length = " + fileLen);
                    
                    File dstFolder = new File(sLocalDstFileFolder); 
                    // When the folder has to be created, 1 MB is added to the required space; a
                    // 3,000,000-byte source then needs 4,048,576 bytes free.
                    long extraMemory = 1048576;//1 MB
                    if(!dstFolder.exists()){
                        fileLen += extraMemory;
                        boolean bIsStorageFull;
                        bIsStorageFull = isStorageFull(sLocalDstFileFolder, fileLen);
                        if(bIsStorageFull){
                            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Storage is Full, Can't Create Folder");
                            handleSaveResult(false);
                            return;
                        }
                        // Create new folder if not exist
                        boolean bCreateFolderRes = FileOperationHelper.createNewFolder(dstFolder.getPath(), null);
                        if(!bCreateFolderRes){
                            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Create new folder failed.");
                            handleSaveResult(false);
                            return;
                        }
                        if (Constants.DEBUG) Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Create new folder Successfully = " + dstFolder.getPath());
                    }
                    else{
                        boolean bIsStorageFull;
                        bIsStorageFull = isStorageFull(sLocalDstFileFolder, fileLen);
                        if(bIsStorageFull){
                            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Storage is Full, Can't Copy File");
                            handleSaveResult(false);
                            return;
                        }
                    }
                    
                    String sDstFilePath = sLocalDstFileFolder + "/" + sLocalDstFileName;                   
                    // Create Unique Name
                    String sUniqueDstFileName = FileOperationHelper.createUniqueFileName(activity.getApplicationContext(), sDstFilePath);
                    if (Constants.DEBUG)    Log.d(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Unique File Name   = " + sUniqueDstFileName);                 
                    if(sUniqueDstFileName == null){
                        Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Unique File Name is Null");
                        handleSaveResult(false);
                        return;
                    }          
                    sDstFilePath = sLocalDstFileFolder + "/" + sUniqueDstFileName;
                        
                    // only file-backed streams are copied
                    if (!(in instanceof FileInputStream)) {
                        return;
                    }
                    fin = (FileInputStream) in;
                    out = new FileOutputStream(sDstFilePath);
                    // Copies in 8000-byte chunks until read returns -1. Success is posted only
                    // after the flush, and the new file is then scanned with the intent's MIME
                    // type.
                    byte[] buffer = new byte[8000];
                    int size = 0;
                    while ((size = fin.read(buffer)) != -1) {
                        out.write(buffer, 0, size);
                    }
                    out.flush();
                    handleSaveResult(true);
                    
                    if(activity != null){
                        MediaScannerRes.SyncScanSingleFile(activity, sDstFilePath, sMimeType); 
                    }
                } catch (Exception e) {
                    // Any exception while opening, checking or copying is logged and reported as a
                    // failure.
                    Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][saveImage] Copy IO Stream has Exception = " + e.getMessage());
                    handleSaveResult(false);
                } finally {
                    // The input side and the output stream are closed in separate blocks, so a
                    // close error on one is only logged and does not skip the other.
                    if (null != in) {
                        try {
                            if (null != fin) fin.close();
                            in.close();
                        } catch (IOException e) {
                            if(Constants.DEBUG) Log.d(LOG_TAG, "IOException caught while closing stream = "+e.getMessage());
                        }
                    }
                    if (null != out) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            if(Constants.DEBUG) Log.d(LOG_TAG, "IOException caught while closing stream = "+e.getMessage());
                        }
                    }
                }
            }        
        });
        threadFileOperation.start();

        return bRes;
    }
    
    /**
     * Refuses the empty name, "." and "..", and any name containing a forward slash, a backslash
     * or File.separatorChar. For example, photo.jpg passes, while sub/photo.jpg and ".." fail.
     */
    private boolean isPlainFileName(String name) {
        if (name.length() == 0 || ".".equals(name) || "..".equals(name)) {
            return false;
        }
        return name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf(File.separatorChar) < 0;
    }
    
    /**
     * May be called from the copy thread, and it posts to the handler from getHandler. Any pending
     * message with the same code is removed first, so at most one of each result is queued.
     * Without a handler, the result is only logged.
     */
    private void handleSaveResult(boolean bSaveResult){
        Handler handler = getHandler();
        if(handler == null){
            Log.e(LOG_TAG, "[HtcAlbum][ViewerScene][handleSaveResult] getHandler is Null");
        }
        else{
            // message 0: save succeeded, message 1: save failed
            if(bSaveResult){
                handler.removeMessages(0);
                handler.sendEmptyMessage(0);
            }
            else{
                handler.removeMessages(1);
                handler.sendEmptyMessage(1);
            }
        }
    }
    
    /**
     * Returns true, which stops the save, when the path, scene control or activity is missing.
     * Otherwise DeviceStorageManager decides using the required byte count. The warning rounds
     * that count down to whole megabytes with a minimum of 1, so 524,288 bytes logs 1 MB and
     * 5,242,880 bytes logs 5 MB.
     */
    private boolean isStorageFull(String targetPath, long remainFreeSpace){
        boolean bRes = false;
        if ( targetPath == null) {
            bRes = true;
            return bRes;
        }
        ISceneDisplayControl sceneControl = mSceneControl;
        if (sceneControl == null) {
            bRes = true;
            return bRes;
        }

        Activity activity = sceneControl.activityReference();
        if (activity == null) {
            bRes = true;
            return bRes;
        }
        
        bRes = DeviceStorageManager.checkStorageFullWithPathAndSize(activity, targetPath, 0, remainFreeSpace);
        if (bRes) {
            String message = "Storage: " + targetPath + "is full...";
            long reservedSize = remainFreeSpace / 1024 / 1024;
            if (reservedSize < 1) reservedSize = 1;
            
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][isStorageFull] " + message);
            Log.w(LOG_TAG, "[HTCAlbum][ViewerScene][isStorageFull] storage free space is smaller than " + reservedSize + " MB.");
        }
        
        return bRes;
    }
    
    @Override
    public boolean onEnableActionBarBackButton() {
        return false;
    }
    
    @Override
    protected void doSimulateScreenTouched(int position, boolean isFromOnPrepareOptionsMenu){
        // The superclass handles the simulated touch unless both mViewWebPhoto and
        // mLoadingWebPhoto are true.
        if ((!mViewWebPhoto) || (!mLoadingWebPhoto))
            super.doSimulateScreenTouched(position, isFromOnPrepareOptionsMenu);
    }
    
    @Override
    protected GalleryMedia getStartupImageForIndicator() {
           
        FullFilmView mainView = mMainView;
        MediaListAdapter adapter = mAdapter;

        if (adapter == null || mainView == null) return null;
        GalleryMedia media = adapter.getItem(mainView.getSelectedItemPosition());

        // Returns the selected item only when it is a panorama-plus image or a playable GIF;
        // otherwise it returns null, meaning no indicator.
        if (media == null || (!media.isPanoramaPlus() && !checkIsAnimationGif(media) )) {
            Log.w(LOG_TAG, "[ViewerScene][getStartupImageForIndicator] image is null or normal image without indicator");
            return null;
        }
        return media;
    }
    
    private boolean checkIsAnimationGif(final GalleryMedia image) {        
        if (image == null) {
            Log.w(LOG_TAG, "[HtcAlbum][ViewerScene][checkIsAnimationGif] image is null");
            return false;
        }        

        // A GIF counts only when it is also playable.
        if(image.isGif() && image.isGifPlayable())
            return true;
        else
            return false;
    }
   
    /**
     * Routes download outcomes, and both paths dismiss the progress dialog first. Success records
     * the sync and points the first item at the downloaded path. Failure shows the error dialog,
     * which finishes the activity when it is dismissed.
     */
    private class OnlineViewerDownloaderListener implements OnlineViewerDownloader.IDownloadStatusListener {

        @Override
        public void onDownloadSuccess(URL url, String downloadPath) {
            if (Constants.DEBUG) {
                Log.d2(LOG_TAG, "[HTCAlbum][OnlineViewerDownloaderListener][onDownloadSuccess]url=", url, ",path=", downloadPath);
            }
            dismissDownloadingDialog();
            onOnlineSyncPhoto(downloadPath);
        }

        @Override
        public void onDownloadFailed(URL url) {
            if (Constants.DEBUG) {
                Log.d2(LOG_TAG, "[HTCAlbum][OnlineViewerDownloaderListener][onDownloadFailed]url=", url);
            }
            dismissDownloadingDialog();

            if (mSceneControl != null) {
                showDownloadErrorDialog(mSceneControl.activityReference());
            }
        }
    }
    
    @Override
    protected void loadCreatorPluginList(){
    }
}
