/*
 * An activity with no title bar that shows a cancel dialog while a copy or move is running.
 * onStart picks the operation type from the intent action, builds the dialog through a lazily
 * created FileOperationDialogManager and registers a receiver that dismisses it when a finish
 * broadcast arrives. onStop dismisses the dialog and unregisters the receiver. Every dialog
 * callback finishes the activity; only confirming first sends a cancel command to
 * FileOperationService.
 */
package com.htc.album.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class FileOperationCopyMoveDialog extends ActivityConfigurationBase {
    
    private FileOperationDialogManager mDialogMgr = null;
    
    /**
     * All three callbacks end the activity; only onConfirm asks the service to stop the running
     * operation first.
     */
    private FileOperationDialogManager.ICaneclDialogListener createCopyMoveDialogCallBack = new FileOperationDialogManager.ICaneclDialogListener() {
        
        @Override
        public void onDismiss() {
            finish();
        }
        
        @Override
        public void onConfirm() {

            Intent intent = new Intent("com.htc.intent.action.gallery_fileoperationcancel");
            // The explicit class sends the intent to this app's service, and the action string
            // tells it to cancel. If startService throws, the error is logged and the activity
            // still finishes.
            intent.setClass(FileOperationCopyMoveDialog.this, FileOperationService.class);
            try {
                if (intent != null) {
                    startService(intent);
                }
            } catch (Exception e) {
                Log.d("FileOperationCopyMoveDialog", "Can't start service, e=" + e);
            }
            finish();
        }
        
        @Override
        public void onCancel() {
            finish();
        }
    };
    
    /**
     * The dialog now on screen, kept so that onStop and the finish receiver can dismiss it; the
     * field is not cleared after dismissal.
     */
    HtcDialogFragment cancelDialog = null;  
    
    private FileOperationDialogManager getFileOperationDialogManager(){
        
        if(mDialogMgr == null){
            mDialogMgr = new FileOperationDialogManager();
        }
        
        return mDialogMgr;
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        super.onCreate(savedInstanceState);

        // Must run before any content is added to the window, so it stays right after
        // super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

    }
    
    @Override
    protected void onStart() {

        super.onStart();
                
        // Registered in onStart and removed in onStop, so the receiver lives only while the
        // activity is visible.
        registerFileOperationFinishListener();
        
        Intent it = getIntent();
        String action = it.getAction();

        
        // Other actions show no dialog. A new dialog is made on every onStart because onStop
        // dismisses the previous one.
        if ("com.htc.intent.action.gallery_show_moving_file".equals(action)) {
            cancelDialog = getFileOperationDialogManager().createCancelDialog(createCopyMoveDialogCallBack, FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
            if (cancelDialog != null)
                cancelDialog.show(getFragmentManager(), "CANCEL_FILE_OPERATION");
        } else if("com.htc.intent.action.gallery_show_copying_file".equals(action)) {
            cancelDialog = getFileOperationDialogManager().createCancelDialog(createCopyMoveDialogCallBack, FileOperationManager.PROCESS_TYPE.TYPE_COPY);
            if (cancelDialog != null)
                cancelDialog.show(getFragmentManager(), "CANCEL_FILE_OPERATION");
        }    
    }
    
    @Override
    protected void onStop() {

        super.onStop();
        if(cancelDialog!=null){
            cancelDialog.dismiss();
        }
        unregisterFileOperationFinishListener();
    }
    
    private void registerFileOperationFinishListener(){
        
        // The null check prevents registering twice; unregistering resets the field, so the next
        // onStart registers again.
        if(mFileOperationFinish == null) {
            mFileOperationFinish = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    if(intent == null || context == null){
                        return;
                    }

                    String action = intent.getAction();
                    if(Constants.DEBUG){
                        Log.i("FileOperationCopyMoveDialog", "registerFileOperationFinishListener, intent action: " + action);
                    }
                    if(action.equals("com.htc.intent.action.gallery_fileoperationfinish")) {
                        if(cancelDialog != null) {
                            cancelDialog.dismiss();
                        }
                    }
                }
                
            };

            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.htc.intent.action.gallery_fileoperationfinish");
            // Not exported to other apps, and senders must hold the named permission.
            registerReceiver(mFileOperationFinish, intentFilter, "com.htc.sense.permission.album.GENERAL", null, Context.RECEIVER_NOT_EXPORTED);
        }
        
        
    }
    
    private void unregisterFileOperationFinishListener(){
        
        if(mFileOperationFinish != null){
            
            if(Constants.DEBUG){
                Log.d("FileOperationCopyMoveDialog", "unregisterFileOperationFinishListener mFileOperationFinish ");
            }
            
            unregisterReceiver(mFileOperationFinish);
            mFileOperationFinish = null;
        }
        
    }
    
    /**
     * Null whenever no receiver is registered; it doubles as the registration flag.
     */
    private BroadcastReceiver mFileOperationFinish = null;
        
    @Override
    public boolean enableStatusBarTranslucent() {
        return false;
    }

}
