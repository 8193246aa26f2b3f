/*
 * Builds and tracks the confirmation dialogs for folder rename, folder delete or remove,
 * copy-or-move, cancelling a running operation, and operation errors. At most one of them is kept
 * in mDialog, and each create method first dismisses the previous one. Dialog buttons report back
 * through IDeleteRenameDialogListener or ICaneclDialogListener, and cancel and dismiss events go
 * to the same listener. When the rename dialog is built it starts FindExistedFolderTask,
 * EditTextWatcher feeds it each edited name, and the task posts a status code to the main thread,
 * which the dialog stores and reads when OK is pressed. Either code 148753 or 148754 leads to an
 * error dialog from createFileOperationErrorDialog instead of a rename request.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.FileOperationManager.PROCESS_TYPE;
import com.htc.album.helper.HtcDialogManager.DLG_MESSAGE;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.cc.app.OnActionModeChangedListener;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcAutoCompleteTextView;
import com.htc.opensense2.album.util.HelperUtil;

import java.io.File;

public class FileOperationDialogManager
{
	/**
	 * The one dialog currently handed out. Each create method dismisses the old one before
	 * replacing it, cancel clears it, and the task's handler reads it to find the rename dialog.
	 */
	private HtcDialogFragment mDialog = null;
	/**
	 * Background name checker for the open rename dialog. It is set in onInit and cleared in
	 * onDeinit of mFileExistedFolderListener, so onInit starts a new one only when none is held.
	 */
	private FindExistedFolderTask mFindExistedFolderTask = null;
	
	///////////////////////////////////////////////////////////////
	//DIALOG
	public static class DLG_FOLDER_RENAME extends HtcDialogFragment 
	{
		/**
		 * Collection being renamed, passed unchanged to onConfirm. mFolderPath is the parent of
		 * its cover file's data path.
		 */
		private GalleryCollection mCollection = null;
		private IDeleteRenameDialogListener mCallBack = null;
		private String mFolderPath = null;
		
		//For EditText Limitation
		private int TEXTVIEW_MAX_INPUT_WORDS = 255;
		// 148752: content ok
		private int mIllegalFlag = 148752;
		
		/**
		 * Set by the manager after construction. It starts the name-check task when the dialog is
		 * built and stops it on each way the dialog closes.
		 */
		private IFileExistedFolderListener	mFileExistCallback = null;
		private EditTextWatcher mEditTextWatcher = null;
		private IErrorMessageListener mErrorMessageCallback = null;
		
		/**
		 * Lets the dialog ask the manager to show an error for a rejected name; errorResult is the
		 * status code held in mIllegalFlag.
		 */
		public interface IErrorMessageListener
		{
			public void onShowErrorMessage(Activity activity, int errorResult);
		}
		
		/**
		 * No-argument constructor, which fragments need for re-creation by the framework; it
		 * leaves every field at its default.
		 */
		public DLG_FOLDER_RENAME() {	
			
		}
		
		/**
		 * Derives the folder path from the collection's cover, so the collection must have a cover
		 * with a data path.
		 */
		public DLG_FOLDER_RENAME(GalleryCollection collection, IDeleteRenameDialogListener callBack) {	
			mCollection = collection;
			mFolderPath = FileOperationHelper.getFileParent(collection.getCover().getDataPath());
			mCallBack = callBack;			
		}
		
		public void setFileExistCallback(IFileExistedFolderListener callback)
		{
			mFileExistCallback = callback;
		}
		
		public void setEditTextWatcher(EditTextWatcher watcher)
		{
			mEditTextWatcher = watcher;
		}
		
		public void setErrorMessageListener(IErrorMessageListener callback)
		{
			mErrorMessageCallback = callback;
		}
		
		/**
		 * Builds a name field prefilled with the current folder name, fully selected on focus and
		 * capped at TEXTVIEW_MAX_INPUT_WORDS characters. It wires up the name check and text
		 * watcher only after the dialog instance exists, because the watcher needs that dialog to
		 * reach its OK button.
		 */
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);			
			final Activity activity = getActivity();
			LayoutInflater Inflater = (LayoutInflater)
				activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout dialogView = (LinearLayout) Inflater.inflate(R.layout.specific_gallery_file_operation_rename, null);
			
			//Get Folder Name
			String folderName = FileOperationHelper.getFileName(mFolderPath);	
			final HtcAutoCompleteTextView folderNameText = (HtcAutoCompleteTextView)dialogView.findViewById(R.id.file_operation_rename);
			// The selection highlight follows the activity's theme colour when the activity offers
			// one; otherwise the default is kept and a warning is logged.
			if (activity instanceof IDynamicThemeSupport) {
                int highlightColor = ((IDynamicThemeSupport) activity).getColorForTextSelection();
                folderNameText.setHighlightColor(highlightColor);
            } else {
                Log.w("HtcDialogFragment", "[HTCAlbum][FileOperationDialogManager][onCreateDialog]No IDynamicThemeSupport");
            }
			if (folderName != null) {
				folderNameText.setText(folderName);
			}
			folderNameText.setSelectAllOnFocus(true);
			folderNameText.setFilters(new InputFilter[] {new InputFilter.LengthFilter(TEXTVIEW_MAX_INPUT_WORDS)});
			
			final HtcAlertDialog.Builder dialogBuilder =
			new HtcAlertDialog.Builder(activity)
			.setTitle(R.string.file_operation_title_rename_album)
			.setView(dialogView)
			.setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					
					// Stops the background name check before closing. onDeinit tolerates repeat
					// calls, since it clears the task reference after the first call.
					if (mFileExistCallback != null)
					{
						mFileExistCallback.onDeinit();
					}
					
					dialog.dismiss();										
					if (mCallBack != null)
					{						
						mCallBack.onCancel();
					}
				}
			})
			.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					// If the fragment has no activity, the whole handler is skipped, dismissal
					// included.
					Activity activity = getActivity();
					if (activity != null)
					{
						String newFolderName = folderNameText.getText().toString();
						String oldFolderName = FileOperationHelper.getFileName(mFolderPath);
						//Hide Keyboard
						InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
						// The keyboard is hidden before any follow-up error dialog can appear.
						imm.hideSoftInputFromWindow(folderNameText.getWindowToken(), 0);				
						
						//If the rename is the same as before, we only dismiss dialog
						if (oldFolderName != null && !oldFolderName.equals(newFolderName))
						{							
							// mIllegalFlag holds the last status the background task posted.
							// 148752 sends a rename request, 148753 and 148754 show an error
							// dialog, and any other value does nothing beyond closing.
							switch (mIllegalFlag)
							{
								case 148752:									
									
									if (mCallBack != null)
									{					
										String folderParent = FileOperationHelper.getFileParent(mFolderPath);
										// Example: with parent "/sdcard/DCIM/" and new name
										// "Trip", the requested path is "/sdcard/DCIM/Trip/". The
										// parent is joined directly to the name, so it must
										// already end with a separator.
										String newFolerPath = folderParent+newFolderName+"/";
										mCallBack.onConfirm(mCollection,newFolerPath,PROCESS_TYPE.TYPE_RENAME_FOLDER);
									}
									break;
									
								case 148753:
								case 148754:
									if (mErrorMessageCallback != null)
									{
										mErrorMessageCallback.onShowErrorMessage(activity,mIllegalFlag);										
									}
																	
									break;											
							}				
						}
						
						if (mFileExistCallback != null)
						{							
							mFileExistCallback.onDeinit();
						}					
						
						dialog.dismiss();			
					}				
				}
			});			
						
			HtcAlertDialog dialogInstance = HtcAlertDialogHelper.create(true, dialogBuilder);
			// Gives any text-selection action mode started in the name field the activity's
			// action-mode background.
			dialogInstance.setOnActionModeChangedListener(new OnActionModeChangedListener() {
	            @Override
	            public void onActionModeStarted(ActionMode mode) {
	                HelperUtil.setActionModeBackground(getActivity(), mode);
	            }
	        });
			
			// Starts the name check for the current folder. The task first checks the unedited
			// name, so if that is a directory it posts 148754 at once; OK ignores this while the
			// name is unchanged.
			if (mFileExistCallback != null)
			{
				mFileExistCallback.onInit(mFolderPath);
			}
			
			// The watcher needs the layout to find the name field, and the dialog to reach its OK
			// button.
			if (mEditTextWatcher != null)
			{				
				mEditTextWatcher.setView(dialogView);
				mEditTextWatcher.setDialog(dialogInstance);
				folderNameText.addTextChangedListener(mEditTextWatcher);
			}		
			
			return dialogInstance;
		}
		
		/**
		 * A cancel of the dialog stops the name check and reports onCancel. onDismiss also calls
		 * onDeinit, which its null check tolerates.
		 */
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			
			if (mFileExistCallback != null)
			{
				mFileExistCallback.onDeinit();
			}
			
			if (mCallBack != null)
			{			
				mCallBack.onCancel();
			}	
		}
		
		/**
		 * Runs on each close, including after the buttons' own dismiss calls, so the listener sees
		 * onDismiss even after onConfirm or onCancel.
		 */
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);			
			if (mFileExistCallback != null)
			{
				mFileExistCallback.onDeinit();
			}		
			if (mCallBack != null)
			{				
				mCallBack.onDismiss();
			}
						
		}
		
		/**
		 * Called on the main thread by the task's handler with the latest status code.
		 */
		public void setIllegalContentFlag(int flag)
		{
			mIllegalFlag = flag;
		}
	}
	
	/**
	 * Confirmation for deleting an album folder, or for removing a tag or removable album. In all
	 * three cases OK reports TYPE_DELETE_FOLDER with no path.
	 */
	public static class DLG_FOLDER_DELETE extends HtcDialogFragment {
		private IDeleteRenameDialogListener mCallBack = null;
		private String mFolderPath = null;
		private GalleryCollection mAlbumCollection = null;
		
		public DLG_FOLDER_DELETE() {
		
		}
		
		public DLG_FOLDER_DELETE(GalleryCollection albumCollection, IDeleteRenameDialogListener callBack) {
			mAlbumCollection = albumCollection;
			// Same derivation as the rename dialog: the folder is the parent of the cover's data
			// path.
			mFolderPath = FileOperationHelper.getFileParent(albumCollection.getCover().getDataPath());
			mCallBack = callBack;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			String folderName = null;
			// Only regular bucket albums are named by their folder; other collection types use
			// their display name.
			String folderType = mAlbumCollection.getType();
			if("collection_regular_bucket".equals(folderType)) {
				folderName = FileOperationHelper.getFileName(mFolderPath);
			} else {
				folderName = mAlbumCollection.getDisplayName();
			}
			
			boolean doRemove = mAlbumCollection.supportRemove();
			boolean doRemoveTag = mAlbumCollection.isTag();
			String title = null;
			String message = null;
			// Tag albums take precedence over supportRemove, and only collections with neither get
			// the delete-folder wording. The tag message's format receives the display name twice.
			if (doRemoveTag) {
				title = getString(R.string.gallery_confirm_remove_tag_album_title);
				message = getString(R.string.gallery_file_operation_confirm_remove_tag_album_message,
					mAlbumCollection.getDisplayName(), mAlbumCollection.getDisplayName());
			}
			else if (doRemove) {
				title = getString(R.string.gallery_comm_va_remove);
				message = getString(R.string.gallery_file_operation_confirm_remove_virtual_album_message,
					mAlbumCollection.getDisplayName());
			}
			else {
				title = getString(R.string.gallery_comm_va_delete);
				message = getString(R.string.file_operation_confirm_delete_folder_message, folderName);
			}
			
			HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(getActivity())
			.setTitle(title)
			.setMessage(message)
			.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {			
				public void onClick(DialogInterface dialog, int which) {			
					if (mCallBack != null) {
						mCallBack.onConfirm(mAlbumCollection, null, PROCESS_TYPE.TYPE_DELETE_FOLDER);
					}
					dialog.dismiss();
				}
			})
			.setNegativeButton(R.string.va_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCallBack != null)
						{
							mCallBack.onCancel();
						}
						dialog.dismiss();
					}
			});
			return HtcAlertDialogHelper.create(false, dialogBuilder);
		}	
	
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (mCallBack != null) {
				mCallBack.onCancel();
			}	
		}
		
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (mCallBack != null) {
				mCallBack.onDismiss();
			}
		}
	}
	
	/**
	 * Asks whether to move or copy files into the album at targetPath. Positive is move and
	 * neutral is copy; both report the path with a null collection.
	 */
	public static class DLG_COPY_MOVE extends HtcDialogFragment {
		private IDeleteRenameDialogListener mCallBack = null;
		private String mFolderPath = null;
		
		public DLG_COPY_MOVE() {
	
		}
		
		public DLG_COPY_MOVE(String targetPath, IDeleteRenameDialogListener callBack) {
			mFolderPath = targetPath;
			mCallBack = callBack;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			String folderName = FileOperationHelper.getFileName(mFolderPath);
			String title = getString(R.string.gallery_add_files_to_album);
			String message = getString (R.string.gallery_confirm_copy_move_to_new_album, folderName);
			
			HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(getActivity())
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton(R.string.file_operation_title_move_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// If the file operation service is already running a move, the click only
						// closes the dialog and no second move is requested.
						if (FileOperationManager.isFileOperationServiceRunning(getActivity(), PROCESS_TYPE.TYPE_MOVE)) {
							dialog.dismiss();
						} else {
							if (mCallBack != null) {
								mCallBack.onConfirm(null, mFolderPath, PROCESS_TYPE.TYPE_MOVE);
							}
							dialog.dismiss();
						}
					}
				})
				.setNeutralButton(R.string.file_operation_title_copy_message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The same guard applies to copy: a running copy service means no new copy
						// request.
						if (FileOperationManager.isFileOperationServiceRunning(getActivity(), PROCESS_TYPE.TYPE_COPY)) {
							dialog.dismiss();
						} else {
							if (mCallBack != null) {
								mCallBack.onConfirm(null, mFolderPath, PROCESS_TYPE.TYPE_COPY);
							}
							dialog.dismiss();
						}
					}
				})
				.setNegativeButton(R.string.va_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (mCallBack != null)
						{
							mCallBack.onCancel();
						}
						dialog.dismiss();
					}
				});		
			return HtcAlertDialogHelper.create(false, dialogBuilder);
		}	
	
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (mCallBack != null) {
				mCallBack.onCancel();
			}
		}
		
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (mCallBack != null) {
				mCallBack.onDismiss();
			}
		}
	}	
	
	/**
	 * Confirms cancelling a running operation. OK dismisses first and then calls the listener's
	 * onConfirm.
	 */
	public static class DLG_CANCEL extends HtcDialogFragment {
		private ICaneclDialogListener mCallBack = null;
		/**
		 * Selects the title; types other than TYPE_MOVE and TYPE_COPY leave the dialog untitled.
		 */
		private PROCESS_TYPE mTaskType = PROCESS_TYPE.TYPE_UNKNOWN;
		
		public DLG_CANCEL() {
		
		}
		
		public DLG_CANCEL(ICaneclDialogListener callBack, PROCESS_TYPE taskType) {
			mCallBack = callBack;
			mTaskType = taskType;
		}
		
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
																					
			HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(getActivity());
			if(mTaskType == PROCESS_TYPE.TYPE_MOVE) {
				dialogBuilder.setTitle(R.string.file_operation_title_move_message);
			}
			else if(mTaskType == PROCESS_TYPE.TYPE_COPY) {
				dialogBuilder.setTitle(R.string.file_operation_title_copy_message);
			}
			dialogBuilder.setMessage(R.string.file_operation_cancel)
			.setNegativeButton(R.string.gallery_comm_btn_cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {						
						dialog.dismiss();
						// Calls this fragment's own onCancel, so the Cancel button gives the
						// listener the same onCancel as a back-press.
						onCancel(dialog);										
					}
			})
			.setPositiveButton(R.string.va_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();						
						if (mCallBack != null)
						{							
							mCallBack.onConfirm();
						}						
					}
			});			
			return HtcAlertDialogHelper.create(false, dialogBuilder);			
		}	
	
		public void onCancel(DialogInterface dialog) {
			super.onCancel(dialog);
			if (mCallBack != null)
			{
				mCallBack.onCancel();
			}		
		}
		
		public void onDismiss(DialogInterface dialog) {
			super.onDismiss(dialog);
			if (mCallBack != null)
			{
				mCallBack.onDismiss();
			}	
		}
	}
	
	/**
	 * Dismisses any held dialog before storing the new one. The rename dialog also gets the shared
	 * name-check listener, a fresh text watcher and the error listener, all set before the
	 * fragment builds its dialog.
	 */
	public HtcDialogFragment createFolderRenameDialog(GalleryCollection albumCollection, IDeleteRenameDialogListener callBack) {
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}			
		
		DLG_FOLDER_RENAME dialog = new DLG_FOLDER_RENAME(albumCollection, callBack);
		dialog.setFileExistCallback(mFileExistedFolderListener);
		dialog.setEditTextWatcher(new EditTextWatcher());
		dialog.setErrorMessageListener(mErrorMessageListener);
		mDialog = dialog;
		return dialog;
	}
	
	/**
	 * Creating a dialog does not show it; the caller shows the returned fragment.
	 */
	public HtcDialogFragment createFolderDeleteDialog(GalleryCollection albumCollection, IDeleteRenameDialogListener callBack) {
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		DLG_FOLDER_DELETE dialog = new DLG_FOLDER_DELETE(albumCollection,callBack);
		mDialog = dialog;
		return dialog;
	}
	
	public HtcDialogFragment createCancelDialog(ICaneclDialogListener callBack, PROCESS_TYPE taskType) {
		if (mDialog != null)
		{
			mDialog.dismiss();
			mDialog = null;
		}
		DLG_CANCEL dialog = new DLG_CANCEL(callBack, taskType);
		mDialog = dialog;
	
		return dialog;
	}

	public HtcDialogFragment createCopyMoveDialog(String targetPath, IDeleteRenameDialogListener callBack) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		DLG_COPY_MOVE dialog = new DLG_COPY_MOVE(targetPath, callBack);
		mDialog = dialog;
		return dialog;
	}
	
	/**
	 * Maps a status code to a title and message. 148753 and 148754 come from the rename name check
	 * and do not read type. 427361 and 427362 pick the message by type, with event merge, split
	 * and rename sharing the move wording. Unknown codes are logged, and like types without a case
	 * they leave the texts null.
	 */
	public HtcDialogManager.DLG_MESSAGE createFileOperationErrorDialog(Activity activity, int errorResult, PROCESS_TYPE type) {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		String title = null;
		String message = null;
		
		switch (errorResult) {
			// illegal symbols
			case 148753:
				title = activity.getString(R.string.illegal_symbols);
				message = activity.getString(R.string.file_operation_illegal_symbols_warning_message);
				break;
			// album exists
			case 148754:
				title = activity.getString(R.string.album_exists);
				message = activity.getString(R.string.file_operation_folder_exists_warning_message);
				break;
			// storage problem
			case 427361:
				title = activity.getString(R.string.file_operation_title_storage_problem);
				switch (type) {
					//event
					case TYPE_EVENT_MERGE:
					case TYPE_EVENT_SPLIT:
					case TYPE_EVENT_RENAME:
					case TYPE_MOVE:
						message = activity.getString(R.string.file_operation_error_storage_problem_move_message);
						break;
					case TYPE_COPY:
						message = activity.getString(R.string.file_operation_error_storage_problem_copy_message);
						break;
					case TYPE_SAVE_FRAME:
						message = activity.getString(R.string.file_operation_error_storage_problem_save_frame_message);
						break;
					default:
						
						break;
				} // switch
				break;
			// storage full
			case 427362:
				title = activity.getString(R.string.gallery_comm_st_storage_full);
				switch (type) {
					//event
					case TYPE_EVENT_MERGE:
					case TYPE_EVENT_SPLIT:
					case TYPE_EVENT_RENAME:
					case TYPE_MOVE:
						message = activity.getString(R.string.file_operation_error_storage_full_move_message);
						break;									
					case TYPE_COPY:
						message = activity.getString(R.string.file_operation_error_storage_full_copy_message);
						break;
					case TYPE_SAVE_FRAME:
						message = activity.getString(R.string.file_operation_error_storage_full_save_frame_message);
						break;
					default:				
						break;
				} // switch
				break;
			default:
				Log.w2("FileOperationDialogManager", "[HTCAlbum][FileOperationDialogManager][createFileOperationErrorDialog] unknown result: ", errorResult, ", type: ", type);
				break;
		} // switch
		
		DLG_MESSAGE dialog = new DLG_MESSAGE(title, message);
		mDialog = dialog;
		return dialog;
	}
	
	///////////////////////////////////////////////////////////////
	//CALLBACK


	public interface IFileOperationDialogCallBack {
		/**
		 * Shared by the dialog listeners: onCancel for the Cancel button or a cancelled dialog,
		 * onDismiss on each close.
		 */
		void onCancel();
		void onDismiss();	
	}
	
	public interface IDeleteRenameDialogListener extends IFileOperationDialogCallBack {
		/**
		 * albumCollection is null for copy and move; folderPath is null for delete.
		 */
		void onConfirm(GalleryCollection albumCollection, String folderPath, PROCESS_TYPE taskType);
	}
	
	public interface ICaneclDialogListener extends IFileOperationDialogCallBack {
		void onConfirm();	
	}
	
	/**
	 * Starts the name check only when none is held, running it on the thread pool. The Integer
	 * arguments are not read by doInBackground.
	 */
	private IFileExistedFolderListener mFileExistedFolderListener = new IFileExistedFolderListener()
	{
		@Override
		public void onInit(String folderPath)
		{
			if(mFindExistedFolderTask == null)
			{
				mFindExistedFolderTask = new FindExistedFolderTask(folderPath);
				mFindExistedFolderTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Integer[]{0,0,0});
			}			
		}
		
		@Override
		public void onDeinit()
		{
			// Wakes the task so its loop ends, then drops the reference so the next rename dialog
			// can start a new one.
			if(mFindExistedFolderTask != null)
			{
				mFindExistedFolderTask.notifyComplete();
				mFindExistedFolderTask = null;
			}
		}
	};
	
	private interface IFileExistedFolderListener
	{
		void onInit(String folderPath);
		void onDeinit();
	}
	
	/**
	 * Forwards a rejected-name code to createFileOperationErrorDialog with no process type, which
	 * those codes do not read. It then shows the result with the activity's fragment manager.
	 */
	private DLG_FOLDER_RENAME.IErrorMessageListener mErrorMessageListener = new DLG_FOLDER_RENAME.IErrorMessageListener()
	{
		@Override
		public void onShowErrorMessage(Activity activity, int errorResult)
		{
			DLG_MESSAGE dialog = createFileOperationErrorDialog(activity, errorResult,null);
			if (dialog != null) 
			{
				dialog.show(activity.getFragmentManager(), "FileOperationDialogManager");
			}		
		}
	};
	
	/**
	 * Watches the rename field, enabling or disabling OK by whether the text is usable and passing
	 * each usable text to the running name-check task.
	 */
	private class EditTextWatcher implements TextWatcher
	{
		HtcAlertDialog mAlertDialog = null;
		Button	mButton = null;
		View mView = null;
		public EditTextWatcher()
		{
			
		}
		
		public void setView(View view)
		{
			mView = view;
		}
		
		public void setDialog(HtcAlertDialog dialog)
		{
			mAlertDialog = dialog;
		}
		
		public void setPositiveButtonEnable(boolean bEnable)
		{
			if (mButton != null)
			{
				mButton.setEnabled(bEnable);
			}
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			// The name field is looked up in the layout from setView; setView and setDialog must
			// both be called before the first change.
			final HtcAutoCompleteTextView text = (HtcAutoCompleteTextView) mView.findViewById(R.id.file_operation_rename);
			// The OK button is looked up on the first change and then cached.
			if (mButton == null)
			{
				mButton = mAlertDialog.getButton(Dialog.BUTTON_POSITIVE);
			}
			
			//If mFindExistedFolderTask is null, do nothing
			if (mFindExistedFolderTask != null)
			{
				String textString = text.getText().toString();
				// Text that isStringAvailable rejects disables OK and is not sent, so mIllegalFlag
				// keeps the status of the last accepted text.
				if (FileOperationHelper.isStringAvailable(textString))
				{
					setPositiveButtonEnable(true);
					// setText wakes the waiting task so it re-checks the new name.
					mFindExistedFolderTask.setText(text.getText().toString());
				}
				else
				{
					setPositiveButtonEnable(false);
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			
		}	
	}
	
	///////////////////////////////////////////
	//Background Thread
	private class FindExistedFolderTask extends AsyncTask<Integer, Integer, Integer> 
    {
		/**
		 * Message code for status results, handled by mHandler.
		 */
		private final int MSG_TASK_RESULT = 0x44230;
		
		/**
		 * mText is the name to check, joined directly to mStoragePath. Both start from the
		 * constructor's path, so the first check is of the folder's current name.
		 */
		private String mText = null;
		private String mStoragePath = null;
		/**
		 * Set by notifyComplete to end the loop, and reset to false after the loop exits.
		 */
		private boolean mComplete = false;
		/**
		 * Monitor the loop waits on between checks; setText and notifyComplete notify it.
		 */
		private Object mLocker = new Object();
		public FindExistedFolderTask(String path)
		{
			mStoragePath = FileOperationHelper.getFileParent(path);
			mText = FileOperationHelper.getFileName(path);
		}
		
		public void setText(String text)
		{
			mText = text;
			synchronized (mLocker)
			{
				mLocker.notify();
			}
		}
		
		public void notifyComplete()
		{
			synchronized (mLocker)
			{
				mComplete = true;
				mLocker.notify();
			}
		}
    	
        /**
         * Loops until completion. On each pass it checks the current name under the lock, posts
         * one status, then waits for the next setText or notifyComplete. The illegal-character
         * test comes first, so a flagged name posts 148753 even if such a directory exists. A name
         * matching an existing directory under the parent posts 148754, and anything else posts
         * 148752.
         */
        protected Integer doInBackground(Integer... values) 
        {
        	try
			{
        		while (!mComplete)
            	{
            		synchronized (mLocker)
            		{
            			StringBuilder filePath = new StringBuilder();
            			filePath.append(mStoragePath).append(mText);
            			File file = new File(filePath.toString());            					
            			// 148753: illegal symbols, 148754: album exists, 148752: content ok
            			if (FileOperationHelper.hasIllegalChars(mText))
            			{	            			
    	        			mHandler.sendMessage(Message.obtain(mHandler, MSG_TASK_RESULT, 148753));
            			}
            			else if(file.isDirectory())
            			{	            			
    	        			mHandler.sendMessage(Message.obtain(mHandler,MSG_TASK_RESULT, 148754));
            			}        			
            			else
            			{	            			
            				mHandler.sendMessage(Message.obtain(mHandler,MSG_TASK_RESULT, 148752));
            			}            			
            			// wait releases the lock so setText or notifyComplete can notify. An
            			// interrupt from cancel(true) makes it throw, and the empty catch then
            			// ends the loop.
            			mLocker.wait();
            		}       			
            	}
			}
			catch(Exception e)
			{

			}
			
			mComplete = false;
	        
	        return 0;        
        }
 
        @Override
        protected void onPostExecute(Integer result) 
        {
        	super.onPostExecute(result);
        	Log.d("FileOperationDialogManager","[HTCAlbum][SceneLocalFolder][FindExistedFolderTask][onPostExecute]");
        	// Drops the monitor once the task has finished.
        	mLocker = null;  
        }
        
        @Override
        protected void onCancelled()
        {
        	super.onCancelled();
        }
        
        /**
         * Built when the task is constructed in onInit on the thread creating the dialog, so
         * results are handled on that thread's looper. A status is applied only when the manager's
         * current dialog is a rename dialog.
         */
        private Handler mHandler = new Handler() 
    	{
    		@Override
    		public void handleMessage(Message msg) {
    			switch (msg.what) 
    			{
    				case MSG_TASK_RESULT: 
    				{
    					if (mDialog instanceof DLG_FOLDER_RENAME)
    					{
    						DLG_FOLDER_RENAME dialog = (DLG_FOLDER_RENAME) mDialog;  					
    						// msg.obj is the boxed code posted by doInBackground.
    						int flag = (int) msg.obj;    						
    						dialog.setIllegalContentFlag(flag);    						
    					}    					
    				}
    			}
    		}    		
    	};
    }
	
	/**
	 * Dismisses and forgets the held dialog, then cancels the name-check task with interruption so
	 * a waiting doInBackground stops.
	 */
	public void cancel() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}
		
		if (mFindExistedFolderTask != null) {
			mFindExistedFolderTask.cancel(true);
			mFindExistedFolderTask = null;
		}
	}
}
