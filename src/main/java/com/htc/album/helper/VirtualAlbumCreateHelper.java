/*
 * Shows a dialog fragment that asks for an album name when a virtual album is created or renamed,
 * and reports which button was pressed through a callback. showVirtualAlbumCreateDialog builds the
 * fragment with newInstance, which stores the process type and default name in its arguments. It
 * then attaches the callback and shows the fragment. onCreate reads the arguments back, and
 * onCreateDialog puts the name into the edit field. A DialogEditTextWatcher enables the positive
 * button only while FileOperationHelper accepts the typed text. Either button reports to the
 * callback first and then dismisses the dialog.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.lib1.cc.app.OnActionModeChangedListener;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcAutoCompleteTextView;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.opensense2.album.util.HelperUtil;

public class VirtualAlbumCreateHelper {

	private static final String LOG_TAG = "VirtualAlbumCreateHelper";

	
	/**
	 * This interface is used to notify the button is clicked
	 */
	public static interface OnButtonClickCallback {
		/**
		 * notify the button is clicked
		 * @param resultCode The result of button: -1 for positive, 0 for negative
		 * @param data The data will be returned from button positive ex: Name
		 */
		public void onButtonClickResult(int resultCode, Bundle data);
	}
	
	/**
	 * To show virtual album create/rename dialog
	 * @param activity Current activity
	 * @param processType Current process type
	 * @param defaultName The default name will be display in the edit text
	 * @param buttonClickCallback The callback to get the result after button is clicked. 
	 * @return The dialog which is created. If failed to create dialog, return null.
	 */
	public static HtcDialogFragment showVirtualAlbumCreateDialog(final Activity activity, int processType, final String defaultName,
			OnButtonClickCallback buttonClickCallback) {
		// This stays null, and is returned as null, when there is no activity or no fragment
		// manager, so callers must check the result.
		DLG_CREATE_VIRTUAL_ALBUM createVirtualAlbumDlgFragment = null;
		if (activity == null) {
			Log.w(LOG_TAG, "[showVirtualAlbumCreaetDialog]can't show dialog due to activity is null");
		} else {
			FragmentManager fragM = activity.getFragmentManager();
			if (fragM == null) {
				Log.w(LOG_TAG, "[showVirtualAlbumCreaetDialog]can't show dialog due to fragment manager is null");
			} else {
				DLG_CREATE_VIRTUAL_ALBUM dialogFragment = DLG_CREATE_VIRTUAL_ALBUM.newInstance(processType, defaultName);
				// The callback is held only in a field of the fragment; the arguments Bundle
				// carries just the process type and the default name.
				dialogFragment.setClickCallback(buttonClickCallback);
				// The tag "DLG_CREATE_VIRTUAL_ALBUM" names this fragment in the fragment manager.
				dialogFragment.show(fragM, "DLG_CREATE_VIRTUAL_ALBUM");
				createVirtualAlbumDlgFragment = dialogFragment;
			}
		}
		return createVirtualAlbumDlgFragment;
	}

	/**
	 * Create album error message; currently only logs when activity is null
	 * @param activity Activity context
	 */
	public static void showErrorMessage(final Activity activity) {
		if (activity == null) {
			Log.w(LOG_TAG, "[showErrorDialog]can't show dialog due to activity is null");
		}
	}

	/**
	 * Show file added message
	 * @param activity Activity context
	 */
	public static void showFileAddedMessage(final Activity activity) {
		if (activity == null) {
			Log.w(LOG_TAG, "[showFileAddedMessage]can't show dialog due to activity is null");
		} else {
			Toast.makeText(activity, R.string.gallery_photos_added_to_album, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Uses the collection's display name, or the localized new-folder string when no collection is
	 * given. Illegal characters are then stripped by FileOperationHelper. The context is used only
	 * in the no-collection case.
	 */
	public static String getDefaultName(Context context, AlbumCollection selectedFolderInfo) {
		String newFolderName = null;
		if (selectedFolderInfo == null) {
			newFolderName = context.getString(R.string.file_operation_new_folder);
		} else {
            newFolderName = selectedFolderInfo.getDisplayName();
		}
		// A null display name skips the stripping and is returned as null.
		if (newFolderName != null) {
			newFolderName = FileOperationHelper.removeIllegalChars(newFolderName);
		}
		return newFolderName;
	}

    /**
     * A dialog fragment that is its own button listener for both buttons. Its fields are filled in
     * onCreate and onCreateDialog, and they are cleared in onDestroy.
     */
    public static class DLG_CREATE_VIRTUAL_ALBUM extends HtcDialogFragment implements DialogInterface.OnClickListener {

        /**
         * -1 means no arguments have been read; getDialogTitleResourceID treats it like any
         * non-rename value.
         */
        private int mProcessType = -1;
        private String mDefaultName = null;
        private OnButtonClickCallback mButtonClickCallback = null;
        /**
         * Set in onCreateDialog and read in onPositiveButtonClick to get the entered name.
         */
        private HtcAutoCompleteTextView mTextView = null;
        
        /**
         * To create the instance to display
         * @param processType The process type of current process 
         * @param defaultName The default name will be display in the edit text
         * @return The new dialog fragment
         */
        private static DLG_CREATE_VIRTUAL_ALBUM newInstance(int processType, String defaultName) {
        	DLG_CREATE_VIRTUAL_ALBUM fragment = new DLG_CREATE_VIRTUAL_ALBUM();
        	Bundle args = new Bundle();
        	// These keys must match the ones read back in onCreate.
        	args.putInt("data_process_type", processType);
        	args.putString("data_default_name", defaultName);
        	fragment.setArguments(args);
        	return fragment;
        }
        

        /**
         * To set button click callback to transfer the result of button
         * @param buttonClickCallback The callback to transfer the result of button
         */
        private void setClickCallback(OnButtonClickCallback buttonClickCallback) {
        	mButtonClickCallback = buttonClickCallback;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
			Bundle args = getArguments();
			if (args != null) {
				mProcessType = args.getInt("data_process_type");
				mDefaultName = args.getString("data_default_name");
				// A null default name from the caller becomes getDefaultName(activity, null), the
				// cleaned new-folder string.
				if (mDefaultName == null) {
					mDefaultName = VirtualAlbumCreateHelper.getDefaultName(getActivity(), null);
				}
			}
        }
        
        @Override
        public void onDestroy() {
        	super.onDestroy();
        	// Resetting the fields drops the references to the callback and the view once the
        	// fragment is gone.
        	mProcessType = -1;
        	mDefaultName = null;
        	mButtonClickCallback = null;
            mTextView = null;
        }
        
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			final Activity activity = getActivity();
			LayoutInflater layoutinflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout dialogview = (LinearLayout) layoutinflater.inflate(R.layout.specific_gallery_picker_folder_create, null);
			dialogview.setBackgroundResource(R.drawable.gallery_app_background);

			mTextView = (HtcAutoCompleteTextView) dialogview.findViewById(R.id.folder_name);
			// The selection highlight colour comes from the activity only if it implements
			// IDynamicThemeSupport. Otherwise the default colour stays and a warning is logged.
			if (activity instanceof IDynamicThemeSupport) {
				mTextView.setHighlightColor(((IDynamicThemeSupport) activity).getColorForTextSelection());
			} else { 
				Log.w("DLG_CREATE_VIRTUAL_ALBUM", "[HTCAlbum][VirtualAlbumCreateHelper][onCreateDialog]No IDynamicThemeSupport");
			}
			mTextView.setText(mDefaultName);
			// Selecting all on focus lets the first keystroke replace the default name.
			mTextView.setSelectAllOnFocus(true);
			
			HtcListItem storage = (HtcListItem) dialogview.findViewById(R.id.storage_button_listitem);
			// The inflated layout has a storage row that this dialog does not use, so it is
			// hidden.
			storage.setVisibility(View.GONE);

			HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(activity)
					.setTitle(activity.getString(getDialogTitleResourceID())).setView(dialogview)
					.setPositiveButton(R.string.gallery_comm_dl_ok, DLG_CREATE_VIRTUAL_ALBUM.this)
					.setNegativeButton(R.string.gallery_comm_btn_cancel, DLG_CREATE_VIRTUAL_ALBUM.this);
			
			HtcAlertDialog dialogInstance = HtcAlertDialogHelper.create(true, dialogBuilder);
			// When a text-selection action mode starts in the dialog, HelperUtil sets its
			// background for the current activity.
			dialogInstance.setOnActionModeChangedListener(new OnActionModeChangedListener() {
				@Override
				public void onActionModeStarted(ActionMode mode){
					HelperUtil.setActionModeBackground(DLG_CREATE_VIRTUAL_ALBUM.this.getActivity(), mode);
				}
			});
			// The watcher needs the created dialog to find the positive button, so it is attached
			// last. It reacts only to later edits, not to the default text already set.
			mTextView.addTextChangedListener(new DialogEditTextWatcher(dialogInstance));
			return dialogInstance;
		}
		
		private int getDialogTitleResourceID() {
			int dialogTitleId;
			// Only 10002 selects the rename-album title; every other value, including -1, gives
			// the create-album title.
			switch (mProcessType) {
			case 10002:
				dialogTitleId = R.string.file_operation_title_rename_album;
				break;
			default:
				dialogTitleId = R.string.create_album_folder;
				break;
			}
			return dialogTitleId;
		}
		
		private void onPositiveButtonClick() {			
			Activity activity = getActivity();
			// The keyboard is hidden before the text is read and reported.
			PickerFolderCreateHelper.hideIME(activity, mTextView);
			String folderDisplayName = mTextView.getText().toString();
			Log.d("DLG_CREATE_VIRTUAL_ALBUM", "[onPositiveButtonClick] folderDisplayName = "+folderDisplayName);

			
			Bundle bundle = new Bundle();
			// The name is reported as typed; illegal characters are not removed here.
			bundle.putString("data_result_name", folderDisplayName);
			if (mButtonClickCallback != null) {
				// BUTTON_POSITIVE is -1, which matches the "-1 for positive" contract of
				// OnButtonClickCallback.
				mButtonClickCallback.onButtonClickResult(DialogInterface.BUTTON_POSITIVE, bundle);
			}
			
		}

		private void onNegativeButtonClick() {
			if (mButtonClickCallback != null) {
				// Cancel reports 0 with null data, not BUTTON_NEGATIVE (-2).
				mButtonClickCallback.onButtonClickResult(0, null);
			}
		}
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// In both cases the callback runs before the dialog is dismissed.
			switch(which) {
			case DialogInterface.BUTTON_NEGATIVE:
				onNegativeButtonClick();
				dialog.dismiss();
				break;
			case DialogInterface.BUTTON_POSITIVE:
				onPositiveButtonClick();
				dialog.dismiss();
				break;
			default:
				Log.w("DLG_CREATE_VIRTUAL_ALBUM", "[onClick]unknown button "+which);
				break;
			}
		}
		
	}

	
	/**
	 * Handle the event when the text is changed in edit text
	 */
	public static class DialogEditTextWatcher implements TextWatcher {
		/**
		 * Holds the dialog whose positive button is switched on or off as the text changes.
		 */
		private HtcAlertDialog mDialog = null;
		
		public DialogEditTextWatcher(HtcAlertDialog dialog) {
			mDialog = dialog;
		}

		@Override
		public void afterTextChanged(Editable s) {
			if (mDialog == null) {
				Log.w("EditTextWatcher", "[afterTextChanged]dialog is null");
			} else {
				Button positiveButton = mDialog.getButton(DialogInterface.BUTTON_POSITIVE);
				if (positiveButton == null) {
					Log.w("EditTextWatcher", "[afterTextChanged]can't get positive button");
				} else {
					String text = s.toString();
					// For example, text that isStringAvailable rejects disables OK until the user
					// types acceptable text again.
					if (FileOperationHelper.isStringAvailable(text)) {
						positiveButton.setEnabled(true);
					} else {
						positiveButton.setEnabled(false);
					}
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
    
}
