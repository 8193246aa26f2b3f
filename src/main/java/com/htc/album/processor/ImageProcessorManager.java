/*
 * Ties an image processor to a fragment's dialogs. The processor thread posts begin, progress and
 * end messages to MessageHandler, which runs them on the thread that built the manager: begin
 * shows the dialog chosen by getProcessBeginDialogStyle, and end dismisses the dialog whose id
 * mRunningDlgId holds, then maps the processor's result code to the storage-full dialog or a
 * cancel callback. Cancel paths stop and release the processor, notify OnImageProcessListener and
 * dismiss the given dialog. Subclasses change the begin dialog style and progress handling by
 * overriding the two hooks.
 */
package com.htc.album.processor;

import android.app.Dialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.HtcDialogManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;

public class ImageProcessorManager {

    //message for progress dialog
	public static final int MSG_PROCESS_BEGIN = 1000;
	/**
	 * arg1 carries the step count; FlattenBaseProcessor sends 1 for each finished file.
	 */
	public static final int MSG_UPDATE_PROGRESS = 1001;
	/**
	 * Posted by the processor's onProcessEnd after every run, whatever the result, as long as its
	 * handler is still set.
	 */
	public static final int MSG_PROCESS_END = 1002;
    
    /**
     * Being 200 or above, onCreateFragmentDialog marks it with RUNSINGLE false.
     */
    public static final int DLG_STORAGE_FULL = 301;
	
	private static final String LOG_TAG = ImageProcessorManager.class.getSimpleName();

	protected Fragment mFragment = null;
	
	protected MessageHandler mProcessorHandler = null;

	protected FlattenBaseProcessor mProcessor = null;

	protected Intent mSourceIntent = null;

	/**
	 * 100 is the default id; the storage-full dialog overwrites it and
	 * dismissRunningDialogFragment resets it.
	 */
	protected int mRunningDlgId = 100;
	
	public static interface OnImageProcessListener{

        public void OnProcessBegin();
		public void OnProcessEnd(ImageProcessorManager caller);

		public void OnCancelPirorProcess();
		public void OnCancelProcessing();
	}
	private OnImageProcessListener mOnImageProcessListener;
	protected BaseProcessor.OnProcessListener mProcessorListener = null;
		
	public ImageProcessorManager(Fragment fragment, OnImageProcessListener l) {
		super();
		mFragment = fragment;
		mOnImageProcessListener = l;
			
		if (null == mProcessorListener){
			mProcessorListener = new ProcessorListener();
		}
		if (null == mProcessorHandler){
			mProcessorHandler = new MessageHandler();
		}
	}
	

	/**
	 * Forwards processor events to the image process listener
	 */
	private class ProcessorListener implements BaseProcessor.OnProcessListener {

		@Override
		public void OnProcessBegin() {
			OnImageProcessListener l = mOnImageProcessListener;
			if (l != null) l.OnProcessBegin();
		}

		@Override
		public void OnProcessEnd(Object o) {
			OnImageProcessListener l = mOnImageProcessListener;
			// Passes the manager rather than the result, so the listener reads getResult and
			// getResultCode from it.
			if (l != null) l.OnProcessEnd(ImageProcessorManager.this);
		}

	}

	/**
	 * Created with no Looper argument, so the thread that constructs the manager must have a
	 * Looper, and messages are handled on that thread.
	 */
	private class MessageHandler extends Handler{

		@Override
		public void handleMessage(Message msg) {
			switch ( msg.what ){
    			case MSG_PROCESS_BEGIN:
    				int dlgStyle = getProcessBeginDialogStyle();
    				// 100 is the base default; it is only logged, and the fragment is still asked
    				// to show that style.
    				if(100 == dlgStyle)
    				    Log.d(LOG_TAG, "[HTCAlbum][handleMessage]MSG_PROCESS_BEGIN, get unknown dialogStyle");
    				if(mFragment != null && mFragment instanceof IFragmentDialog){                				   
                          ((IFragmentDialog)mFragment).showFragmentDialog(dlgStyle, null);
                      }
    				break;
    			case MSG_UPDATE_PROGRESS:
    				handleProcessUpdateMessage(msg.arg1);
    				break;
				case MSG_PROCESS_END:
					// Dismisses the dialog mRunningDlgId names before routing the result.
					if(mFragment != null && mFragment instanceof IFragmentDialog){
						((IFragmentDialog)mFragment).dismissFragmentDialog(mRunningDlgId);
					}
					handleProcessedResult();
					break;
				default:
					super.handleMessage(msg);
					break;
			}
		}

	}

	protected int getProcessBeginDialogStyle() {	
		return 100;
	}

	protected void handleProcessUpdateMessage(int updateIndex){
		return;
	}
      
	public boolean onCreateFragmentDialog(int dlgID, Bundle args) {
	    boolean bCreate = false;
		if (mFragment != null) {
			// Ids below 200 are flagged run-single, so 150 gives true and 301 gives false.
			int RUNSINGLE = (dlgID < 200) ? 1 : 0;
			
			// The incoming args are replaced; the new bundle holds ID, IDS (null for every id
			// here) and RUNSINGLE.
			args = new Bundle();
			args.putInt("ID", dlgID);
			args.putIntArray("IDS", getDlgStringIds(dlgID));
			args.putBoolean("RUNSINGLE", RUNSINGLE>0);
			
			switch (dlgID) {
			    case DLG_STORAGE_FULL:
			    	args.putBoolean("STORAGE_FULL", true);				
			        // Kept in a field so onDismissFragmentDialog and StorageFullListener.onConfirm
			        // can reach it.
			        dlg_storage_full = new DLG_STORAGE_FULL(args, new StorageFullListener());
			        dlg_storage_full.show(mFragment.getFragmentManager(), "DLG_STYLE_STORAGE_FULL");
			        bCreate = true;
			        break;
			    default:
				break;
			}       
		}	   
       return bCreate;
    }
    
    public boolean onDismissFragmentDialog(int dlgID) {
        boolean bDismiss  = false;
        switch (dlgID) {               
        case DLG_STORAGE_FULL:
            // Reports true for the storage-full id even when no dialog was showing; a failing
            // dismiss is logged only in debug builds.
            if (null != dlg_storage_full) {
                try {
                    dlg_storage_full.dismiss();
                } catch (Exception e) {
                    if (Constants.DEBUG) Log.i(LOG_TAG, e.getMessage());
                }
            }
            dlg_storage_full = null;
             bDismiss = true;
            break;
        default:
           break;
        }
        return bDismiss;
    }  
  
	private DLG_STORAGE_FULL dlg_storage_full = null;
	/**
	 * Shows the low-storage alert. When mInfo is null, as after the no-arg constructor, or has no
	 * ID, onCreateDialog returns null.
	 */
	public static class DLG_STORAGE_FULL extends HtcDialogFragment {

		private Bundle mInfo = null;
		private HtcDialogManager.IDialogListener mCallback = null;
	
		public DLG_STORAGE_FULL() {
			super();
		}
	
		public DLG_STORAGE_FULL(Bundle info, HtcDialogManager.IDialogListener callback) {
			super();
			mInfo = info;
			mCallback = callback;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
		    if (mInfo == null)
		        return null;
		    int id = mInfo.getInt("ID", -1);
		    if (-1 == id) {
				return null;
			}

		    // The dialog cannot be cancelled, so its only exit is OK, which calls the callback's
		    // onConfirm.
		    HtcAlertDialog.Builder build = 
		    new HtcAlertDialog.Builder(getActivity())
                .setTitle(R.string.dialog_title_low_storage_space_title)
                .setMessage(R.string.dialog_title_low_storage_space_message)
                .setCancelable(false)
                .setNeutralButton(R.string.gallery_comm_dialog_button_ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton){
                                	if (mCallback != null) {
                        				mCallback.onConfirm();
                        			}
                                }  			              
                });    
		    Dialog dialog = HtcAlertDialogHelper.create(false, build);		    
			
			// Stores the dialog id in mRunningDlgId so MSG_PROCESS_END and
			// dismissRunningDialogFragment dismiss this dialog.
			if (mCallback != null && mCallback instanceof StorageFullListener) {
                ((StorageFullListener)mCallback).setRunningDialogID(id);
            }
			
		    return dialog;
		}
		
		@Override
		public void onDismiss(DialogInterface dialog) {
            super.onDismiss(dialog);
        }
	}
    
    private class StorageFullListener implements HtcDialogManager.IDialogListener {
        public void setRunningDialogID(int dialogID) {
            mRunningDlgId = dialogID;
        }

        @Override
        public void onCancel() {
        }

        @Override
        public void onDismiss() {
        }

        /**
         * Pressing OK stops the processor, reports OnCancelProcessing and dismisses the underlying
         * Dialog, if one is showing.
         */
        @Override
        public void onConfirm() {
        	Dialog dialog = null;
			if (dlg_storage_full != null) {
				dialog = dlg_storage_full.getDialog();
			}
            OnCancelProcessing(dialog);
        }

    }
    
	/**
	 * No id has string ids yet, so this returns null for every dialog.
	 */
	private int[] getDlgStringIds(int dialogID) {
		switch (dialogID) {
		    default:
			    return null;
		}
	}


	/**
	 * Only records the intent and asks the fragment to show the dialog whose id is prcoessID; a
	 * null intent returns before any dialog is requested.
	 */
	public void startProcessing(int prcoessID, Intent intent){
		
		mSourceIntent = intent;
		
		if(null == mSourceIntent){
		    if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][ImageProcessorManager][startProcessing] mSourceIntent is null");
		    return;
		}

		boolean result = false;
		if(mFragment != null && mFragment instanceof IFragmentDialog){
			result = ((IFragmentDialog)mFragment).showFragmentDialog(prcoessID, null);
		}
		if(Constants.DEBUG) {
			Log.d(LOG_TAG, "[HTCAlbum][ImageProcessorManager][startProcessing]mFragment = " + mFragment + "hasDlg = "+ result);
		}
	}


	/**
	 * Stop processing
	 */
	private void stopProcessing(){
		// cancel() stops the run's loops, and release() clears the processor's handler and
		// listener, so the run drops later messages and callbacks.
		if(null != mProcessor){
			mProcessor.cancel();
			mProcessor.release();
		}		
		// With no processor, getResult falls back to the source intent and getResultCode returns
		// -1.
		mProcessor = null;
	}

	/**
	 * Call back function when cancel pressed when process waiting
	 */
	protected void OnCancelPirorProcess(Dialog dlg){
		OnImageProcessListener l = mOnImageProcessListener;
		// The listener hears of the cancel before the dialog is dismissed.
		if (l != null) l.OnCancelPirorProcess();
	
		if(null != dlg)
			dlg.dismiss();		
	}

	/**
	 * Call back function when cancel pressed when processing
	 */
	protected void OnCancelProcessing(Dialog dlg){
		stopProcessing();
		OnImageProcessListener l = mOnImageProcessListener;
		if (l != null) l.OnCancelProcessing();
		
		if(null != dlg)
			dlg.dismiss();		
	}

	public Intent getSource(){
		return mSourceIntent;
	}
	
	public Intent getResult() {
		Intent imageIntent = null;
		if(null != mProcessor){
			imageIntent = mProcessor.getResult();
		} else {
			imageIntent = mSourceIntent;
		}
		return imageIntent;		
	}
	
	public int getResultCode(){
		int code = -1;
		if(null != mProcessor){
			code = mProcessor.getResultCode();
		}
		return code;		
	}

    /**
     * Stops any processor, dismisses the tracked dialog, then resets the id to the default 100.
     */
    public void dismissRunningDialogFragment(){
        stopProcessing();
		if(mFragment != null && mFragment instanceof IFragmentDialog)
			((IFragmentDialog)mFragment).dismissFragmentDialog(mRunningDlgId);
        mRunningDlgId = 100;
	}

	/**
	 * Clears the intent, listeners and handler reference; mProcessor and mFragment stay as they
	 * are.
	 */
	public void release() {
        Log.d(LOG_TAG, "[release] +++");
	    mSourceIntent = null;
		mOnImageProcessListener = null;
		mProcessorListener = null;
		mProcessorHandler = null;
        Log.d(LOG_TAG, "[release] ---");
	}

	protected void handleProcessedResult() {
		FlattenBaseProcessor imgProcessor = mProcessor;
		
		Fragment currentfragment = mFragment;
		
		// Nothing to route without both a processor and a fragment.
		if (null == imgProcessor || null == currentfragment) {
			return;
		}
		
		int code = imgProcessor.getResultCode();
        if(Constants.DEBUG) Log.d(LOG_TAG, "[handleProcessedResult] Result Code = " + code);
		
		// Result code 2 (storage full) shows the storage-full dialog, code 3 takes the
		// prior-cancel path, and 4, 5 and 6 take the processing-cancel path; success (0) and any
		// other code do nothing here.
		switch(code) {
			case FlattenBaseProcessor.RESULT_STORAGE_FULL:
			    if(mFragment != null && mFragment instanceof IFragmentDialog)
			        ((IFragmentDialog)mFragment).showFragmentDialog(ImageProcessorManager.DLG_STORAGE_FULL, null);
			    break;
			    
			case 3:
				OnCancelPirorProcess(null);
				break;
				
			case FlattenBaseProcessor.RESULT_CANCEL:
			case 5:
			case FlattenBaseProcessor.RESULT_FAILED:
				OnCancelProcessing(null);
				break;
			default:
				break;
		}
		
		return;
		
	}

	/**
	 * Combines the dialog callbacks with radio-button state handling and adds a negative-button
	 * callback.
	 */
	protected interface ProcessDialogListener extends HtcDialogManager.IDialogListener,
			IRadioButtonCheckListener {
		public void onNegative();
	}

	private interface IRadioButtonCheckListener {
		public void fillRadioStatus(boolean applyAll);

		public void updateRadioStatus(int which, boolean applyAll);

		public boolean checkRadioStatus(int which);
	}

}
