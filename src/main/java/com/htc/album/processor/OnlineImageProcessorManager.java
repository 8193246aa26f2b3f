/*
 * Runs a background extraction over online gallery media and drives its dialogs. A request arrives
 * through startProcessing, or through a menu selection that wraps one media item into an intent.
 * The STREAM list in that intent sets mCount, and the network check then decides whether
 * runProcessor starts an OnlineExtractionProcessor. Dialog style 400 is the progress dialog, sized
 * by mCount and advanced by update messages. Style 401 is the download-error dialog, requested
 * when the processor finishes with result code 7; other styles and results go to
 * ImageProcessorManager.
 */
package com.htc.album.processor;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.ObserverAdapter;
import com.htc.album.helper.GalleryProgressDialog;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MenuManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;

import java.util.ArrayList;

/**
 * Handles online media on top of ImageProcessorManager and receives menu selections so a single
 * item can be processed on demand.
 */
public class OnlineImageProcessorManager extends ImageProcessorManager implements MenuManager.OnMenuItemSelectedListener{    
	
	private Activity mActivity = null;
    private ObserverAdapter mAdapter = null;
    /**
     * Built lazily on the first style-401 request, reused while it exists and set back to null
     * when style 401 is dismissed.
     */
    private DLG_DOWNLOAD_ERROR mDlgDownloadError = null;
    /**
     * Item count from the last intent that carried a STREAM list; it keeps its old value when a
     * list is absent, and it sets both the progress maximum and the message wording.
     */
    private int mCount = 0;
    
    /**
     * Non-null only between showProgressDialog and dismissProgressDialog.
     */
    private OnlineGalleryProgressDialog mProgressDialog = null;
    
    /**
     * The adapter is needed only by OnMenuItemSelected(int, Intent), which looks up the selected
     * Uri in it.
     */
    public OnlineImageProcessorManager(Activity activity, Fragment targetFragment,
            ObserverAdapter mediaAdapter, OnImageProcessListener listener){
        super(targetFragment, listener);
        mActivity = activity;
        mAdapter = mediaAdapter;
    } 
    
    /**
     * mAdapter stays null here, so the Intent-based menu callback returns early; mActivity stays
     * null if the fragment is null.
     */
    public OnlineImageProcessorManager(Fragment targetFragment, OnImageProcessListener listener) {
        super(targetFragment, listener); 
        if (targetFragment != null) {
            mActivity = targetFragment.getActivity();
        }
    }
    
    private void showProgressDialog() {
        // Closing any previous dialog first keeps at most one progress dialog open.
        dismissProgressDialog();
        if (mActivity != null) {
            mProgressDialog = new OnlineGalleryProgressDialog(mActivity);
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // The cancel button passes this dialog to OnCancelProcessing; the back key and outside
            // touches cannot cancel it.
            mProgressDialog.setButton(Dialog.BUTTON_NEGATIVE, mActivity.getText(R.string.gallery_comm_btn_cancel), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    OnCancelProcessing(mProgressDialog);
                }
            });
            int title = R.string.gallery_dlg_converting_online_title;
            int message = R.string.gallery_dlg_converting_online_message_single;
            // With mCount 3 the multiple-item message is used; with 0 or 1 the single-item message
            // stays.
            if (mCount > 1) {
                message = R.string.gallery_dlg_converting_online_message_multiple;
            }

            mProgressDialog.setTitle(String.format(mActivity.getResources().getString(title)));
            mProgressDialog.setMessage(String.format(mActivity.getResources().getString(message)));
            mProgressDialog.initialProgresDialog();
            // Both maxima equal mCount and progress starts at 0, so each update from
            // handleProcessUpdateMessage counts toward that total.
            mProgressDialog.setExpandMaxCount(mCount);
            mProgressDialog.setGeneralMaxCount(mCount);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        }
    }
    
    private void dismissProgressDialog(){
        if (mProgressDialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }
    
    
    /**
     * Returns true for styles 400 and 401; for any other style the result comes from the
     * superclass.
     */
    public boolean onCreateFragmentDialog(int style, Bundle args){
        
        boolean isCreated = true;
        // 400: online processing progress, 401: download error
        if (style == 400) {
            showProgressDialog();
            mRunningDlgId = style;
        } else if(style == 401){
            // Reuses the existing fragment rather than building a second one.
            if (mDlgDownloadError == null) {
                mDlgDownloadError = new DLG_DOWNLOAD_ERROR(new DownloadErrorListener());
            }
            // Needs mFragment to be non-null, because the fragment manager comes from the target
            // fragment.
            mDlgDownloadError.show(mFragment.getFragmentManager(), "DLG_STYLE_DOWNLOAD_ERROR");
            mRunningDlgId = style;
        } else {
            isCreated = super.onCreateFragmentDialog(style, args);
        }
        return isCreated;
    }

    public boolean onDismissFragmentDialog(int style){
        boolean isDismissed = true;
        if (style == 400) {
            dismissProgressDialog();
        } else if(style == 401){
            if (mDlgDownloadError != null) {
                // Any exception thrown while dismissing is only logged, and only in debug builds.
                try {
                    mDlgDownloadError.dismiss();
                } catch (Exception e) {
                    if(Constants.DEBUG) Log.i("OnlineImageProcessorManager",e.getMessage());
                }
            }           
            // Cleared even if dismiss failed, so the next style-401 request builds a new dialog.
            mDlgDownloadError = null;
        } else {
            isDismissed = super.onDismissFragmentDialog(style);
        }
        return isDismissed;
    }
    
    @Override
    public void startProcessing(int type, Intent intent) {
        // Stored for runProcessor, which reads it rather than taking a parameter.
        mSourceIntent = intent;
        if (mSourceIntent == null) {
            if (Constants.DEBUG) Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][startProcessing] mSourceIntent is null");
            return;
        }
        
        final ArrayList<GalleryMedia> onlineList = mSourceIntent.getParcelableArrayListExtra("android.intent.extra.STREAM");
        if (onlineList != null) {
            mCount = onlineList.size();
            Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][startProcessing] count:" + mCount);
        }
        
        // Type 202 does nothing when the network is down, while type 203 shows the no-connection
        // dialog instead; any other type only records the intent and count.
        if (type == 202) {
            if (HelperUtil.isNetworkConnectionActive(mActivity)) {
                runProcessor();
            }
        } else if (type == 203) {
            if (HelperUtil.isNetworkConnectionActive(mActivity) == false) {
                showDialogNoConnection(mActivity);
            } else {
                runProcessor();
            }
        }
    }
    @Override
    public void OnMenuItemSelected(int featureID, Intent intent) {
        if (intent == null) {
            Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][OnMenuItemSelected] pickerResult is null.");
            return;
        }
        
        if (mAdapter == null) {
            Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][OnMenuItemSelected] adapter is null.");
            return;
        }
        
        int pos = -1;
        Uri mediaUri = intent.getData();
        GalleryMedia gMedia = null;
        if (mediaUri != null) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                gMedia = (GalleryMedia) mAdapter.getItem(i);
                if (gMedia != null && gMedia.getUri().equals(mediaUri)) {
                    pos = i;
                    break;
                }
            }
        }
        
        if (pos == -1) {
            Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][OnMenuItemSelected] pos = -1!");
            return;
        }
        
        // gMedia still holds the matched item, because the loop breaks right at the match.
        OnMenuItemSelected(featureID, gMedia, intent);
    }

    @Override
    public void OnMenuItemSelected(int featureID, GalleryMedia gMedia, Intent targetIntent) {
        if (targetIntent == null) {
            Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][OnMenuItemSelected] targetIntent is null");
            return;
        } else if (gMedia == null) {
            Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][OnMenuItemSelected] GalleryMedia is null.");
            return;
        }
        
        ArrayList<GalleryMedia> onlineList = new ArrayList<GalleryMedia>(1);
        onlineList.add(gMedia);
        try {
            targetIntent.putParcelableArrayListExtra("android.intent.extra.STREAM", onlineList);
            startProcessing(203, targetIntent);
        } catch (ClassCastException e) {
            // A ClassCastException from either call is only logged.
            Log.w("OnlineImageProcessorManager", "[HTCAlbum][OnlineImageProcessorManager][OnMenuItemSelected] online media ClassCastException." + e);
        }
    }
    
    private void runProcessor(){
        // Nothing starts if there is no fragment or activity, or if the activity is finishing.
        if (mFragment == null || mActivity == null || mActivity.isFinishing()) {
            if (Constants.DEBUG) Log.w("OnlineImageProcessorManager", "[OnlineImageProcessorManager][runProcessor]activity/fragment is null");
            return;
        }
        // A processor that is still running is cancelled and released first, so only one
        // extraction runs at a time.
        if ( mProcessor != null && mProcessor.isAlive()) {
            mProcessor.cancel();
            mProcessor.release();
        }
        final Intent intent = mSourceIntent;
        if(intent == null){
            Log.w("OnlineImageProcessorManager", "[runZoeProcessor]source intent null");
            return;
        }
        // The processor reports back through the inherited mProcessorHandler and
        // mProcessorListener, which lead to the update and result handlers below.
        mProcessor = new OnlineExtractionProcessor(mFragment.getActivity(), mProcessorHandler, intent);
        mProcessor.setOnProcessListener(mProcessorListener);
        mProcessor.start();
       
    }

    @Override
    protected int getProcessBeginDialogStyle() {
        // Returns 400, the style that onCreateFragmentDialog maps to the online progress dialog.
        return 400;
    }    
   
    @Override
    protected void handleProcessUpdateMessage(int countValue){
        
        if(mProgressDialog != null){ 
            mProgressDialog.incrementProgressPercentBy(countValue);
            mProgressDialog.incrementProgressNumberBy(countValue);
            
        }
    }
    @Override
    protected void handleProcessedResult() {
        // Local snapshots are checked once for null, so a missing processor or fragment ends
        // handling quietly.
        FlattenBaseProcessor processor = mProcessor;
        Fragment fragment = mFragment;
        if (processor == null || fragment == null) {
            return;
        }
        // result code 7: download failed
        if (processor.getResultCode() == 7) {
            // The error dialog appears only if the fragment implements IFragmentDialog; otherwise
            // result code 7 shows nothing.
            if (mFragment != null && mFragment instanceof IFragmentDialog) {
                ((IFragmentDialog) mFragment).showFragmentDialog(401, null);
            }
        } else {
            super.handleProcessedResult(); 
        }
    }
    

    /**
     * The confirm button calls AlbumLauncher.gotoWirelessConnection with the given activity;
     * cancel and dismiss do nothing. The activity must be non-null for its fragment manager.
     */
    public static void showDialogNoConnection(final Activity activity)    {
        HtcDialogManager.IDialogListener listener = new HtcDialogManager.IDialogListener() {
            @Override
            public void onConfirm() {
                AlbumLauncher.gotoWirelessConnection(activity);
            }
            @Override
            public void onCancel() {
            }
            @Override
            public void onDismiss() {
            }
        };
        HtcDialogManager.DLG_NO_CONNECTION dialog = new HtcDialogManager.DLG_NO_CONNECTION(listener);
        dialog.show(activity.getFragmentManager(),"");
    }
    
    /**
     * Its OK handler dismisses the Dialog held by the current mDlgDownloadError but leaves the
     * field set; only onDismissFragmentDialog(401) clears it.
     */
    private class DownloadErrorListener implements HtcDialogManager.IDialogListener {
   
        @Override
        public void onConfirm() {
            Dialog dlg = null;
            if (mDlgDownloadError != null) {
                dlg = mDlgDownloadError.getDialog();
            }
            if (dlg != null) {
                dlg.dismiss();
            }
        }

        @Override
        public void onCancel() {        
        }

        @Override
        public void onDismiss() {            
        }
    }
    
    /**
     * When shown, it makes the progress-number view visible and resets it to 0, so the count
     * display starts fresh.
     */
    class OnlineGalleryProgressDialog extends GalleryProgressDialog {
        public OnlineGalleryProgressDialog(Context context) {
            super(context);
        }
        
        @Override
        protected void onProgressDialogShow(){
            super.onProgressDialogShow();
            mProgressNumber.setVisibility(View.VISIBLE);
            setProgressNumber(0);
        }
       
    }
    
    /**
     * The public no-argument constructor lets the framework recreate this fragment; an instance
     * made that way has no callback, so its OK button triggers nothing.
     */
    public static class DLG_DOWNLOAD_ERROR extends HtcDialogFragment {
        private HtcDialogManager.IDialogListener mCallback = null;
     
        public DLG_DOWNLOAD_ERROR() {
        }
        
        public DLG_DOWNLOAD_ERROR(HtcDialogManager.IDialogListener callback) {
            mCallback = callback;
        }
        
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
         
            Activity activity = getActivity();
            if (activity == null) {
                // A fragment that is no longer attached has no activity to build the dialog with.
                return null;
            }
            final HtcAlertDialog.Builder ad = new HtcAlertDialog.Builder(activity)
            .setTitle( R.string.gallery_dlg_converting_online_download_error_title)
            .setMessage(R.string.gallery_dlg_converting_online_download_error_message)   
            .setCancelable(false)
            .setNeutralButton(R.string.gallery_comm_dialog_button_ok, new  DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (mCallback != null) {
                        mCallback.onConfirm();
                    }
                }
            })
            ;
            // The dialog cannot be cancelled, so the OK button is its only way out.
            return HtcAlertDialogHelper.create(false, ad);
        }
        
     
    }   
}
