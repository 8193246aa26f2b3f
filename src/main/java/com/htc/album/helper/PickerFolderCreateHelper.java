/*
 * Runs a create-folder flow for a picker and reports either RESULT_OK with the chosen folder path
 * or RESULT_CANCELED with null through IPickerFolderCreateResultCallback. showCreateFolderDialog
 * starts RequestNewFolderName, which lists storage roots in the background and fills a suggested
 * name for the first one. It then opens DLG_FOLDER_CREATE, which has a name field and, when there
 * are several roots, a DLG_STORAGE_SELECTOR. OK checks for illegal characters, builds the path and
 * runs CheckFolderExist. If the folder already exists, DLG_FOLDER_DUPLICATE_CONFIRM asks first.
 * The task and dialog fields are shared state: isRunning reads them and cancelRunningTask, onPause
 * and clear tear them down.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.Dialog;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.app.HtcProgressDialog;
import com.htc.lib1.cc.app.OnActionModeChangedListener;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.lib1.cc.widget.HtcAutoCompleteTextView;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItemSingleText;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.HtcRadioButton;
import com.htc.lib1.cc.widget.HtcRimButton;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.HelperUtil;

import java.util.ArrayList;

/**
 * Tracks one flow at a time. Each stage stores its task or dialog in a field here so that a later
 * stage, isRunning or a teardown method can reach it.
 */
public class PickerFolderCreateHelper {
    private static final String TAG = "PickerFolderCreateHelper";

    /**
     * Supplies strings and the fragment manager for every dialog this helper shows, and is the
     * context passed to RequestNewFolderName. clear sets it to null.
     */
    protected Activity mActivity = null;

    /**
     * Every call in this file passes either Activity.RESULT_OK with a folder path, or
     * Activity.RESULT_CANCELED with null as the location.
     */
    public interface IPickerFolderCreateResultCallback {
        void onResult(int resultCode, String targetFolderLocation);
    }
    /**
     * This callback is handed to DLG_FOLDER_CREATE and DLG_FOLDER_DUPLICATE_CONFIRM, which call it
     * directly. Everything else reaches it through sendBackResult. clear sets it to null, after
     * which results are only logged.
     */
    private IPickerFolderCreateResultCallback mResultCallback;
    public PickerFolderCreateHelper(Activity activity,
            IPickerFolderCreateResultCallback callback) {
        super();
        mActivity = activity;
        mResultCallback=callback;
    }

    /**
     * mAutoGenerateFileName stays null until searchUniquePicturesFolder fills it.
     * DLG_STORAGE_SELECTOR uses null to decide whether a name still has to be computed before the
     * storage can be reported as chosen.
     */
    protected class SupportStorageInfo extends StorageInfo {
        public String mAutoGenerateFileName = null;

        public SupportStorageInfo(String name, String path) {
            super(name, path);
        }
    }

    /**
     * The first stage of the flow. It turns the storage root list into SupportStorageInfo entries
     * off the UI thread, then either opens the create dialog or reports a cancel.
     */
    protected class RequestNewFolderName
            extends AsyncTask<Void, Void, ArrayList<SupportStorageInfo>> {
        Context mContext = null;
        /**
         * Forwarded to searchUniquePicturesFolder. It only matters when a default name is given;
         * true asks for a unique variant of that name, false uses the name unchanged.
         */
        boolean mFindUniqueName = true;
        String mSpecifyDefaultFolderName = null;

        public RequestNewFolderName(Context ctx, String specifyDefaultFolderName,
                boolean findUniqueName) {
            mContext = ctx;
            mFindUniqueName = findUniqueName;
            mSpecifyDefaultFolderName = specifyDefaultFolderName;
        }

        @Override
        protected ArrayList<SupportStorageInfo> doInBackground(Void... arg0) {
            ArrayList<SupportStorageInfo> supportStoragesList = new ArrayList<SupportStorageInfo>();
            if (mContext != null && !isCancelled()) {
                try {
                    ArrayList<StorageInfo> tmpResult = FileOperationHelper
                            .getDefaultStorageRootPaths(mActivity);
                    int nCount = tmpResult.size();
                    for (int nIndex = 0; nCount>nIndex;nIndex++ ) {

                        StorageInfo info = tmpResult.get(nIndex);
                        SupportStorageInfo tmp = new SupportStorageInfo(info.getName(),
                                info.getPath());
                        // only the first storage gets its default folder name up front
                        if (nIndex==0) {
                            searchUniquePicturesFolder(mContext, tmp,
                                    mSpecifyDefaultFolderName, mFindUniqueName);
                        }
                        supportStoragesList.add(tmp);
                    }
                } catch (Exception e) {
                    Log.d(TAG, "[RequestNewFolderName] NG = " + e);
                }
            } else {
                Log.w(TAG, "mContext = " + mContext);
            }
            return supportStoragesList;
        }

        @Override
        protected void onCancelled(ArrayList<SupportStorageInfo> result) {
            super.onCancelled(result);
            // Calls FileOperationHelper.cancel before reporting, so whatever that helper tracks is
            // stopped along with this task.
            FileOperationHelper.cancel();
            doCancel("RequestNewFolderName");
        }

        @Override
        protected void onPostExecute(ArrayList<SupportStorageInfo> result) {
            super.onPostExecute(result);
            if (result.isEmpty()) {
                doCancel("RequestNewFolderName");
            } else {
                popUpCreaetFolderDialog(result);
            }
            mContext = null;
        }

        /**
         * Only the RUNNING status counts. A PENDING or FINISHED task reads as idle for the
         * helper's isRunning check.
         */
        public boolean isRunning() {
            return AsyncTask.Status.RUNNING == getStatus();
        }
    }

    /**
     * Holds only the most recent lookup task. cancelRunningTask cancels it and clear sets it to
     * null.
     */
    private RequestNewFolderName mRequestNewFolderNameTask = null;
    /**
     * Holds the current create dialog. isRunning checks whether it is showing, and
     * cancelRunningTask and onPause dismiss it.
     */
    protected DLG_FOLDER_CREATE mCreateFolderDialog = null;

    /**
     * The call is ignored entirely while any stage is active. Otherwise leftovers from an earlier
     * flow are torn down first. The operation type is stored before the task starts because
     * folderDuplicateConfirm reads it much later to choose the move or copy wording.
     * AsyncTask.execute marks the task RUNNING at once, so a second call made right after this one
     * is dropped.
     */
    public void showCreateFolderDialog(int fileOperationType,
            String specifyDefaultFolderName, boolean findUniqueFolderName) {
        if (!isRunning()) {
            cancelRunningTask();
            setFileOperationType(fileOperationType);
            mRequestNewFolderNameTask = new RequestNewFolderName(mActivity,
                    specifyDefaultFolderName, findUniqueFolderName);
            mRequestNewFolderNameTask.execute();
        }
    }

    /**
     * Expects a non-empty list, since DLG_FOLDER_CREATE takes its element 0 as the selected
     * storage. onPostExecute only calls this with a non-empty list. If there is no fragment
     * manager, the dialog is not shown and no result is sent.
     */
    protected void popUpCreaetFolderDialog(
            ArrayList<SupportStorageInfo> supportStoragesList) {
        mCreateFolderDialog = new DLG_FOLDER_CREATE(supportStoragesList,mResultCallback);
        mCreateFolderDialog
                .setPositiveButtonListener(new PositiveButtonListener());
        FragmentManager fm = mActivity.getFragmentManager();
        if (fm != null) {
            mCreateFolderDialog.show(fm, "DLG_FOLDER_CREATE");
        } else {
            Log.w(TAG, "[popUpCreaetFolderDialog] fm = " + fm);
        }
    }

    /**
     * This alert is not counted by isRunning and not closed by cancelRunningTask. Only onPause
     * dismisses it.
     */
    protected HtcDialogFragment mErrorAlertDialog = null;

    /**
     * Shows a message dialog about illegal symbols. After it appears, no result is sent to the
     * callback by this path.
     */
    private void showHasIllegalCharsDialog() {
        if (mActivity != null) {
            String errorTitle = mActivity
                    .getString(R.string.illegal_symbols);
            String errorContent = mActivity
                    .getString(R.string.file_operation_illegal_symbols_warning_message);
            mErrorAlertDialog = new HtcDialogManager.DLG_MESSAGE(errorTitle,
                    errorContent);
            FragmentManager fm = mActivity.getFragmentManager();
            if (fm != null) {
                mErrorAlertDialog.show(fm, "ErrorAlertDialog");
            } else {
                Log.w(TAG, "fm null!");
            }
        }
    }

    /**
     * Validates the typed name and moves the flow on to the existence check. needDismiss is never
     * changed, so the create dialog closes on every OK tap. In the illegal-characters case that
     * leaves only the error alert on screen.
     */
    private class PositiveButtonListener implements
            IPositiveButtonListener {
        @Override
        public boolean onClick(DialogInterface dialog, int whichButton,
                View dialogMainView, SupportStorageInfo supportStorageInfo) {
            boolean needDismiss = true;
            // The name field is looked up on the view the dialog passes in, which is the one
            // DLG_FOLDER_CREATE inflated in getMainView.
            HtcAutoCompleteTextView folderNameText = (HtcAutoCompleteTextView) dialogMainView
                    .findViewById(R.id.folder_name);
            // Closes the soft keyboard of the name field before any error or follow-up dialog
            // appears.
            hideIME(mActivity, folderNameText);
            String folderDisplayName = folderNameText.getText().toString();
            if (FileOperationHelper.hasIllegalChars(folderDisplayName)) {
                showHasIllegalCharsDialog();
            } else {
                // Joins the selected storage's path and the typed name. For example, prefix
                // "/mnt/a/" and name "Trip" give "/mnt/a/Trip/", which is the location later
                // reported to the callback.
                String targetFolderLocation = getFolderPath(
                        supportStorageInfo.getPath(), folderDisplayName);
                checkFolderExist(targetFolderLocation, folderDisplayName);
            }
            return needDismiss;
        }
    }

    /**
     * Only the button handler installed in DLG_FOLDER_CREATE's onShow uses the return value: true
     * closes the dialog, false keeps it open.
     */
    public interface IPositiveButtonListener {
        boolean onClick(DialogInterface dialog, int whichButton, View dialogMainView,
                SupportStorageInfo supportStorageInfo);
    }

    /**
     * Each call replaces mCheckFolderExist with a new task. Only the latest task is the one that
     * isRunning and cancelRunningTask see.
     */
    public void checkFolderExist(String targetFolderLocation,
            String targetFolderDisplayName) {
        mCheckFolderExist = new CheckFolderExist(targetFolderLocation,
                targetFolderDisplayName, new FolderExistChecker());
        mCheckFolderExist.execute();
    }

    /**
     * Turns the check result into the next step. An existing folder leads to a confirmation
     * dialog; a missing one is reported as RESULT_OK right away, with no further prompt.
     */
    class FolderExistChecker implements ICheckFolderExist {

        @Override
        public void onResult(boolean isExist, String targetFolderLocation,
                String targetFolderDisplayName) {
            if (isExist) {
                folderDuplicateConfirm(targetFolderLocation,targetFolderDisplayName);
                Log.d(TAG, "folderExists");
            } else {
                sendBackResult(Activity.RESULT_OK, targetFolderLocation);
            }
        }

        @Override
        public void onCancel() {
            doCancel("CheckFolderExist");
        }
    }

    /**
     * Either onResult or onCancel is called for a check, matching AsyncTask's choice between
     * onPostExecute and onCancelled.
     */
    public interface ICheckFolderExist {
        void onResult(boolean isExist, String targetFolderLocation, String targetFolderDisplayName);
        void onCancel();
    }

    /**
     * Carries the location and display name through the background check unchanged, so the
     * callback can build its message and result without any outside state.
     */
    public static class CheckFolderExist extends
            AsyncTask<Void, Void, Boolean> {
        Context mContext = null;

        private String mTargetFolderLocation = null;
        private String mTargetFolderDisplayName = null;
        private ICheckFolderExist mCallback = null;

        public CheckFolderExist(String targetFolderLocation, String targetFolderDisplayName,
                ICheckFolderExist callback) {
            mTargetFolderLocation = targetFolderLocation;
            mTargetFolderDisplayName = targetFolderDisplayName;
            mCallback = callback;
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {
            // Runs off the UI thread. The Boolean it returns is passed to onPostExecute, or to
            // onCancelled if the task was cancelled.
            return FileOperationHelper.isFolderExists(mTargetFolderLocation);
        }

        @Override
        protected void onPostExecute(Boolean isFolderExists) {
            if (mCallback != null) {
                mCallback.onResult(isFolderExists, mTargetFolderLocation, mTargetFolderDisplayName);
            } else {
                Log.d(TAG, "null mCallback");
            }
        }

        @Override
        protected void onCancelled(Boolean isFolderExists) {
            super.onCancelled(isFolderExists);
            FileOperationHelper.cancel();
            if (mCallback != null) {
                mCallback.onCancel();
            }
        }

        public boolean isRunning() {
            return AsyncTask.Status.RUNNING == getStatus();
        }
    }

    /**
     * The type passed to showCreateFolderDialog. It starts at 0 and clear resets it to 0. In
     * folderDuplicateConfirm only 62 picks the move wording; every other value picks the copy
     * wording.
     */
    protected int mFileOperationType = 0;
    private CheckFolderExist mCheckFolderExist = null;
    private DLG_FOLDER_DUPLICATE_CONFIRM mFolderDuplicateConfirmDialog = null;

    /**
     * Builds the confirmation text with the display name inserted. For example, type 62 and name
     * "Trip" produce the move-exists message formatted with "Trip", and any other type produces
     * the copy version. Without a fragment manager the dialog is skipped and no result is sent.
     */
    public void folderDuplicateConfirm(String targetFolderLocation,
            String targetFolderDisplayName) {
        String message;
        // 62: move operation
        if (mFileOperationType == 62) {
            message = mActivity.getString(
                    R.string.file_operation_move_folder_exist_confirm_message,
                    targetFolderDisplayName);
        } else {
            message = mActivity.getString(
                    R.string.file_operation_copy_folder_exist_confirm_message,
                    targetFolderDisplayName);
        }
        mFolderDuplicateConfirmDialog = new DLG_FOLDER_DUPLICATE_CONFIRM(
                targetFolderLocation, message ,mResultCallback);
        FragmentManager fm = mActivity.getFragmentManager();
        if (fm != null) {
            mFolderDuplicateConfirmDialog.show(fm,
                    "DLG_FOLDER_DUPLICATE_CONFIRM");
        } else {
            Log.w(TAG, "[folderDuplicateConfirm] fm = " + fm);
        }
    }

    /**
     * Asks whether to go ahead with a folder that already exists. When built with the no-arg
     * constructor, all fields are null, so both buttons only dismiss and report nothing.
     */
    public static class DLG_FOLDER_DUPLICATE_CONFIRM extends HtcDialogFragment {
        private IPickerFolderCreateResultCallback mCallback = null;
        private String mTargetFolderLocation = null;
        private String mMessage = null;

        public DLG_FOLDER_DUPLICATE_CONFIRM() {
        }

        public DLG_FOLDER_DUPLICATE_CONFIRM(String targetFolderLocation, String message,
                IPickerFolderCreateResultCallback callback) {
            mTargetFolderLocation = targetFolderLocation;
            mMessage = message;
            mCallback = callback;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            HtcAlertDialog.Builder builder = new HtcAlertDialog.Builder(
                    getActivity())
                    .setTitle(R.string.album_exists)
                    .setMessage(mMessage)
                    .setPositiveButton(R.string.gallery_comm_dl_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    if (mCallback != null) {
                                        // OK accepts the existing folder as the target and reports
                                        // RESULT_OK with its path.
                                        mCallback.onResult(Activity.RESULT_OK,
                                                mTargetFolderLocation);
                                    }
                                    dialog.dismiss();

                                }
                            })
                    .setNegativeButton(R.string.gallery_comm_btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    if (mCallback != null) {
                                        mCallback.onResult(Activity.RESULT_CANCELED, null);
                                    }
                                    Log.d("HtcDialogFragment",
                                            "[cancel] Action has cancelled, DLG_FOLDER_DUPLICATE_CONFIRM");
                                    dialog.dismiss();
                                }
                            });
            HtcAlertDialog dialogInstance = HtcAlertDialogHelper.create(false, builder);
            return dialogInstance;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mCallback != null) {
                mCallback.onResult(Activity.RESULT_CANCELED, null);
            }
            Log.d("HtcDialogFragment", "[onCancel] Action has cancelled, DLG_FOLDER_DUPLICATE_CONFIRM");
            super.onCancel(dialog);
        }
    }

    /**
     * Exceptions thrown by the callback are caught and logged, so they do not propagate into the
     * AsyncTask or dialog callback that triggered the result.
     */
    public void sendBackResult(int resultCode, String targetFolderLocation) {
        if (mResultCallback != null) {
            try {
                mResultCallback.onResult(resultCode, targetFolderLocation);
            } catch (Exception e) {
                Log.d(TAG, "[sendBackResult] mCallback.onResult ex = " + e);
            }
        } else {
            Log.d(TAG, "[sendBackResult]mCallback null");
        }
    }

    /**
     * Ends the flow as RESULT_CANCELED with a null location. The hint only labels the debug log.
     */
    public void doCancel(String hint) {
        sendBackResult(Activity.RESULT_CANCELED, null);
        if (Constants.DEBUG) {
            Log.d(TAG, "[doCancel] Action has canelled, " + hint);
        }
    }

    private void setFileOperationType(int fileOperationType) {
        mFileOperationType = fileOperationType;
    }

    /**
     * True while any of the four stages is active: lookup task running, create dialog showing,
     * existence check running, or duplicate dialog showing. The illegal-characters alert is not
     * included.
     */
    public boolean isRunning() {
        return (mRequestNewFolderNameTask != null && mRequestNewFolderNameTask
                .isRunning())
                || (mCreateFolderDialog != null && mCreateFolderDialog
                        .isShowing())
                || (mCheckFolderExist != null && mCheckFolderExist.isRunning())
                || (mFolderDuplicateConfirmDialog != null && mFolderDuplicateConfirmDialog
                        .isShowing());
    }

    /**
     * Tasks are cancelled no matter what state the activity is in. Dialogs are dismissed only
     * while the activity is not finishing. Cancelling a task that is still running makes its
     * onCancelled report RESULT_CANCELED later, on the UI thread.
     */
    public void cancelRunningTask() {
        FileOperationHelper.cancel();
        if (mRequestNewFolderNameTask != null) {
            mRequestNewFolderNameTask.cancel(true);
        }
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mCreateFolderDialog != null) {
                mCreateFolderDialog.dismiss();
            }
            if (mFolderDuplicateConfirmDialog != null) {
                mFolderDuplicateConfirmDialog.dismiss();
            }
        }

        if (mCheckFolderExist != null) {
            mCheckFolderExist.cancel(true);
        }
    }

    /**
     * Tears down every stage and then drops all references, including the callback and the
     * activity. Results that arrive afterwards are only logged by sendBackResult.
     */
    public void clear() {
        cancelRunningTask();
        mRequestNewFolderNameTask = null;
        mCreateFolderDialog = null;
        mCheckFolderExist = null;
        mFolderDuplicateConfirmDialog = null;
        mFileOperationType = 0;
        mResultCallback = null;
        mActivity = null;
    }

    /**
     * Closes all three dialogs, including the error alert, but leaves running tasks alone. A
     * lookup or check that finishes afterwards still runs its onPostExecute.
     */
    public void onPause() {
        if (mActivity != null && !mActivity.isFinishing()) {
            if (mCreateFolderDialog != null) {
                mCreateFolderDialog.dismiss();
            }
            if (mErrorAlertDialog != null) {
                mErrorAlertDialog.dismiss();
            }
            if (mFolderDuplicateConfirmDialog != null) {
                mFolderDuplicateConfirmDialog.dismiss();
            }
        }
    }

    /**
     * nResult is RESULT_OK with the chosen storage, or RESULT_CANCELED with null.
     */
    protected interface IStorageSelectorResultCallback {
        void onResult(int nResult, SupportStorageInfo selectedStorage);
    }

    /**
     * The name-entry dialog. It keeps the selected storage, shows a storage button only for
     * multiple roots, and hands OK taps to the IPositiveButtonListener together with the current
     * selection.
     */
    public static class DLG_FOLDER_CREATE
            extends HtcDialogFragment {
        private IPickerFolderCreateResultCallback mCallback = null;
        private IPositiveButtonListener mPositiveButtonListener = null;
        protected ArrayList<SupportStorageInfo> mSupportStoragesList = null;
        protected SupportStorageInfo mSelectedStorage = null;
        protected LinearLayout mDialogMainView = null;
        protected HtcDialogFragment mStorageSelectorDialog = null;
        protected StorageSelectorResultCallback mStorageSelectorCallback = null;

        public DLG_FOLDER_CREATE() {
        }

        /**
         * Starts with element 0 selected. That is the entry RequestNewFolderName gave a suggested
         * name, so the field opens with that suggestion.
         */
        public DLG_FOLDER_CREATE(
                ArrayList<SupportStorageInfo> supportStoragesList,
                IPickerFolderCreateResultCallback callback) {
            mSupportStoragesList = supportStoragesList;
            mSelectedStorage = supportStoragesList.get(0);
            mCallback = callback;
        }

        public void setPositiveButtonListener(
                IPositiveButtonListener listener) {
            mPositiveButtonListener = listener;
        }

        /**
         * Fills the name field with the selected storage's suggested name, or with the generic
         * new-folder string when there is none. It also sets up the storage button when more than
         * one root exists.
         */
        protected LinearLayout getMainView(Activity activity) {
            LayoutInflater inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout dialogview = (LinearLayout) inflater
                    .inflate(
                            R.layout.specific_gallery_picker_folder_create,
                            null);
            dialogview
                    .setBackgroundResource(R.drawable.gallery_app_background);
            HtcAutoCompleteTextView folderNameText = (HtcAutoCompleteTextView) dialogview
                    .findViewById(R.id.folder_name);
            if (folderNameText != null) {
                if (activity instanceof IDynamicThemeSupport) {
                    folderNameText
                            .setHighlightColor(((IDynamicThemeSupport) activity)
                                    .getColorForTextSelection());
                } else {
                    Log.w("HtcDialogFragment", "[HTCAlbum][PickerFolderCreateHelper][getMainView]" +
                            "No IDynamicThemeSupport");
                }
                if (mSelectedStorage != null
                        && mSelectedStorage.mAutoGenerateFileName != null) {
                    folderNameText
                            .setText(mSelectedStorage.mAutoGenerateFileName);
                } else {
                    folderNameText
                            .setText(activity
                                    .getString(R.string.file_operation_new_folder));
                }
                // Caps typed names at 255 characters.
                folderNameText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(
                        255) });
                // The whole suggestion is selected when the field gains focus, so typing replaces
                // it instead of appending to it.
                folderNameText.setSelectAllOnFocus(true);
            }
            // storage selector is only offered when there is more than one storage
            if (mSupportStoragesList.size() > 1) {
                HtcListItem listitem = (HtcListItem) dialogview
                        .findViewById(R.id.storage_button_listitem);
                listitem.setVisibility(View.VISIBLE);
                HtcRimButton rimButton = (HtcRimButton) dialogview
                        .findViewById(R.id.storage_button);
                // Created once for each main view. Its mIsTextHasChanged flag therefore persists
                // across repeated openings of the storage selector within this dialog.
                mStorageSelectorCallback = new StorageSelectorResultCallback();
                rimButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popUpStorageSelector(mSupportStoragesList,
                                mSelectedStorage, mStorageSelectorCallback);
                    }
                });
                if (mSelectedStorage != null) {
                    rimButton.setText(mSelectedStorage.getName());
                }
            }

            return dialogview;
        }

        /**
         * Overridable title resource for the dialog built in onCreateDialog.
         */
        protected int getDialogTitleResourceID() {
            return R.string.create_album_folder;
        }

        /**
         * With no storage list, as happens after construction with the no-arg constructor, the
         * fragment turns off showing a dialog and returns null instead of building an empty one.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            HtcAlertDialog dialogInstance;
            if (mSupportStoragesList == null) {
                if (Constants.DEBUG) {
                    Log.d("HtcDialogFragment", "[HTCAlbum][DLG_FOLDER_CREATE][onCreateDialog]skip");
                }
                setShowsDialog(false);
                dialogInstance = null;
            } else {
                Activity activity = getActivity();
                mDialogMainView = getMainView(activity);
                HtcAutoCompleteTextView folderNameText = (HtcAutoCompleteTextView) mDialogMainView
                        .findViewById(R.id.folder_name);
                HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(
                        activity)
                        .setTitle(getDialogTitleResourceID())
                        .setView(mDialogMainView)
                        .setNegativeButton(R.string.gallery_comm_btn_cancel,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        if (mCallback != null) {
                                            // Reports the cancel through the callback directly,
                                            // not through sendBackResult.
                                            mCallback.onResult(Activity.RESULT_CANCELED,
                                                    null);
                                        }
                                        Log.d("HtcDialogFragment",
                                                "[cancel] Action has cancelled, DLG_FOLDER_CREATE");
                                        dialog.dismiss();
                                    }
                                })
                        .setPositiveButton(R.string.gallery_comm_dl_ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {
                                        // The return value is ignored here. The handler installed
                                        // in onShow below is the one that respects it.
                                        if (mPositiveButtonListener != null) {
                                            mPositiveButtonListener.onClick(dialog,
                                                    whichButton,
                                                    mDialogMainView, mSelectedStorage);
                                        }
                                    }
                                });
                dialogInstance = HtcAlertDialogHelper.create(true, dialogBuilder);
                // Styles any action mode started in this dialog, such as text selection in the
                // name field, through HelperUtil.
                dialogInstance
                        .setOnActionModeChangedListener(new OnActionModeChangedListener() {
                            @Override
                            public void onActionModeStarted(ActionMode mode) {
                                HelperUtil.setActionModeBackground(getActivity(),
                                        mode);
                            }
                        });
                final HtcAlertDialog alertDialog = dialogInstance;
                // replace the positive button handler so the dialog only closes when the listener allows it
                dialogInstance
                        .setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                Button PositiveButton = alertDialog
                                        .getButton(HtcAlertDialog.BUTTON_POSITIVE);
                                if (PositiveButton != null) {
                                    PositiveButton
                                            .setOnClickListener(new Button.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    // Starts as false, so with no listener set the
                                                    // dialog stays open when OK is tapped.
                                                    boolean needDismiss = false;
                                                    if (mPositiveButtonListener != null) {
                                                        needDismiss = mPositiveButtonListener
                                                                .onClick(
                                                                        alertDialog,
                                                                        HtcAlertDialog.BUTTON_POSITIVE,
                                                                        mDialogMainView,
                                                                        mSelectedStorage);
                                                    }
                                                    if (needDismiss) {
                                                        alertDialog.dismiss();
                                                    } else {
                                                        Log.d("HtcDialogFragment",
                                                                "onPositiveButtonClick return fail");
                                                    }
                                                }
                                            });
                                }
                            }
                        });
                // Enables the OK button only while the name passes
                // FileOperationHelper.isStringAvailable. The check runs only after an edit, not
                // for the initial text.
                folderNameText.addTextChangedListener(new EditTextWatcher(
                        mDialogMainView, dialogInstance));
            }
            return dialogInstance;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mCallback != null) {
                mCallback.onResult(Activity.RESULT_CANCELED, null);
            }
            Log.d("HtcDialogFragment", "[onCancel] Action has cancelled, DLG_FOLDER_CREATE");
            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (mStorageSelectorDialog != null
                    && mStorageSelectorDialog.isShowing()) {
                mStorageSelectorDialog.dismiss();
            }
            super.onDismiss(dialog);
        }

        /**
         * Applies a new storage choice: it updates the selection and the button label, and swaps
         * the suggested name only while the user has not edited it.
         */
        class StorageSelectorResultCallback implements
                IStorageSelectorResultCallback {
            protected boolean mIsTextHasChanged = false;

            @Override
            public void onResult(int nResult,
                    SupportStorageInfo newSelectedStorageInfo) {
                if (nResult == Activity.RESULT_OK
                        && newSelectedStorageInfo != null) {

                    SupportStorageInfo oldSelectedStorage = mSelectedStorage;
                    mSelectedStorage = newSelectedStorageInfo;
                    HtcRimButton rimButton = (HtcRimButton) mDialogMainView
                            .findViewById(R.id.storage_button);
                    if (rimButton != null) {
                        rimButton.setText(mSelectedStorage.getName());
                    }

                    // keep the user's own text; only swap in the generated name if it was untouched
                    HtcAutoCompleteTextView text = (HtcAutoCompleteTextView) mDialogMainView
                            .findViewById(R.id.folder_name);
                    if (text != null) {
                        CharSequence lastText = text.getText();
                        // Example: the old storage suggested "Pics" and the field still reads
                        // "Pics", so the field becomes the new storage's suggestion. If the field
                        // reads "Trip", or the old suggestion is null, the flag is set, and from
                        // then on no switch overwrites the text.
                        if (mIsTextHasChanged
                                || lastText == null
                                || !lastText.toString().equals(
                                        oldSelectedStorage.mAutoGenerateFileName)) {
                            mIsTextHasChanged = true;
                        } else {
                            text.setText(mSelectedStorage.mAutoGenerateFileName);
                        }
                    }
                    if (Constants.DEBUG) {
                        Log.d("HtcDialogFragment", mSelectedStorage.getName() + " : "
                                + mSelectedStorage.getPath());
                    }
                } else {
                    Log.d("HtcDialogFragment", "[StorageSelectorResultCallback]"
                            + " resultCode = " + nResult + ", storageInfo = "
                            + newSelectedStorageInfo);
                }
            }
        }

        /**
         * Does nothing when there is no activity or a selector is already showing. This prevents a
         * second selector from stacking on repeated taps.
         */
        private void popUpStorageSelector(
                ArrayList<SupportStorageInfo> supportStorages,
                SupportStorageInfo selectedStorage,
                IStorageSelectorResultCallback callback) {
            Activity activity = getActivity();
            if (activity != null
                    && (mStorageSelectorDialog == null || !mStorageSelectorDialog
                            .isShowing())) {
                mStorageSelectorDialog = new DLG_STORAGE_SELECTOR(activity,
                        supportStorages, selectedStorage, callback);
                FragmentManager fm = activity.getFragmentManager();
                if (fm != null) {
                    mStorageSelectorDialog.show(fm, "DLG_STORAGE_SELECTOR");
                } else {
                    Log.w("HtcDialogFragment", "[popUpCreaetFolderDialog] fm = " + fm);
                }
            }
        }
    }

    /**
     * Lists the storages with a radio mark. Picking one reports it at once when its name is
     * already known; otherwise the name is computed first. The list view and adapter are created
     * in the constructor, using the context passed in.
     */
    public static class DLG_STORAGE_SELECTOR extends HtcDialogFragment {
        private ArrayList<SupportStorageInfo> mSupportStorages = null;
        private SupportStorageInfo mSelectedStorage = null;
        private HtcListView mMainView = null;
        private StorageAdapter mAdapter = null;
        private IStorageSelectorResultCallback mCallBack = null;

        public DLG_STORAGE_SELECTOR() {
            super();
        }

        public DLG_STORAGE_SELECTOR(Context context,
                ArrayList<SupportStorageInfo> supportStorages,
                SupportStorageInfo selectedStorage,
                IStorageSelectorResultCallback callback) {
            mSupportStorages = supportStorages;
            mSelectedStorage = selectedStorage;
            mCallBack = callback;
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mMainView = (HtcListView) inflater
                    .inflate(
                            R.layout.common_gallery_picker_storage_selector_listview,
                            null);
            mMainView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent,
                        final View view, final int pos, final long id) {
                    // Updates the selection and redraws the radio marks before deciding the next
                    // step, so the new mark shows even while a name is being computed.
                    SupportStorageInfo info = (SupportStorageInfo) mAdapter
                            .getItem(pos);
                    mSelectedStorage = info;
                    mAdapter.notifyDataSetChanged();
                    if (info.mAutoGenerateFileName != null) {
                        if (mCallBack != null) {
                            mCallBack.onResult(Activity.RESULT_OK, info);
                        }
                        dismiss();
                    } else {
                        onHandleNewStorageSelected(info);
                    }
                }
            });
            mAdapter = new StorageAdapter(inflater);
            mMainView.setAdapter(mAdapter);
        }

        // generates a unique folder name for the newly chosen storage off the UI thread
        private void onHandleNewStorageSelected(
                SupportStorageInfo storageInfo) {
            final Activity activity = getActivity();
            final SupportStorageInfo info = storageInfo;
            if (activity != null && info != null) {
                final HtcProgressDialog dialog = HtcProgressDialog.show(
                        activity,
                        null,
                        activity.getResources().getString(
                                R.string.gallery_wait_msg), true, false);
                Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        searchUniquePicturesFolder(activity, info, null,
                                true);
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCallBack != null) {
                                    mCallBack.onResult(Activity.RESULT_OK,
                                            info);
                                }
                                dismiss();
                                dialog.dismiss();
                            }

                        });
                    }
                });
                t.start();
            }
        }

        /**
         * Adapts the selector's storage list to rows. Item ids are the row positions.
         */
        class StorageAdapter extends BaseAdapter {
            LayoutInflater mInflater = null;

            public StorageAdapter(LayoutInflater inflater) {
                super();
                mInflater = inflater;
            }

            @Override
            public int getCount() {
                return mSupportStorages.size();
            }

            @Override
            public Object getItem(int position) {
                return mSupportStorages.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Rows are inflated only when there is no view to reuse. A recycled row has its
                // text and radio state reset below.
                if (convertView == null) {
                    convertView = mInflater
                            .inflate(
                                    R.layout.common_gallery_picker_storage_selector_listitem,
                                    null);
                    convertView.setClickable(false);
                }
                StorageInfo info = (StorageInfo) getItem(position);
                HtcListItemSingleText singleText = (HtcListItemSingleText) convertView
                        .findViewById(R.id.text);
                singleText.setText(info.getName());
                singleText.setClickable(false);
                HtcRadioButton radioButton = (HtcRadioButton) convertView
                        .findViewById(R.id.radio_btn);
                // The row controls are made non-clickable and non-focusable so taps reach the
                // list's item click listener.
                radioButton.setClickable(false);
                radioButton.setFocusable(false);
                // Selection is compared by path, not by object identity, so an equal entry still
                // shows as checked.
                if (mSelectedStorage.getPath().equals(info.getPath())) {
                    radioButton.setChecked(true);
                } else {
                    radioButton.setChecked(false);
                }

                return convertView;
            }
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (mCallBack != null) {
                mCallBack.onResult(Activity.RESULT_CANCELED, null);
            }
            super.onCancel(dialog);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            HtcAlertDialog dialogInstance;
            HtcAlertDialog.Builder dialogBuilder = new HtcAlertDialog.Builder(
                    getActivity()).setTitle(R.string.file_operation_select_storage)
                    .setView(mMainView)
                    .setNegativeButton(R.string.gallery_comm_btn_cancel,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                        int whichButton) {
                                    if (mCallBack != null) {
                                        mCallBack
                                                .onResult(
                                                        Activity.RESULT_CANCELED,
                                                        null);
                                    }
                                    dialog.dismiss();
                                }
                            });
            dialogInstance = HtcAlertDialogHelper.create(false, dialogBuilder);
            return dialogInstance;
        }
    }

    /**
     * Sets mAutoGenerateFileName in one of three ways. With no default name, it gets a unique name
     * under the storage path. With a default name and findUniqueName true, it gets a unique
     * variant of that name. With findUniqueName false, it uses the default name as is. A null
     * context or storage leaves the field unchanged.
     */
    private static void searchUniquePicturesFolder(Context context,
            SupportStorageInfo storageInfo, String defaultFolderName,
            boolean findUniqueName) {
        if (context != null && storageInfo != null) {
            if (defaultFolderName == null) {
                storageInfo.mAutoGenerateFileName = FileOperationHelper
                        .createUniqueFolderName(context, storageInfo.getPath());
                if (Constants.DEBUG) {
                    Log.d(TAG, "[HTCAlbum][PickerFolderCreateHelper][searchUniquePicturesFolder]: "
                                            + storageInfo.mAutoGenerateFileName);
                }
            } else {
                if (findUniqueName) {
                    storageInfo.mAutoGenerateFileName = FileOperationHelper
                            .createUniqueFolderName(context,
                                    storageInfo.getPath(), defaultFolderName);
                } else {
                    storageInfo.mAutoGenerateFileName = defaultFolderName;
                }
            }

        }
    }

    /**
     * Enables or disables the dialog's OK button after each edit of the name field.
     */
    private static class EditTextWatcher implements TextWatcher {

        HtcAlertDialog mDialog = null;
        View mView = null;

        public EditTextWatcher(View view, HtcAlertDialog dialog) {
            super();
            mDialog = dialog;
            mView = view;
        }

        @Override
        public void afterTextChanged(Editable s) {
            HtcAutoCompleteTextView text = (HtcAutoCompleteTextView) mView
                    .findViewById(R.id.folder_name);
            String name = text.getText().toString();
            Button button = mDialog
                    .getButton(HtcAlertDialog.BUTTON_POSITIVE);
            if (button != null) {
                if (FileOperationHelper.isStringAvailable(name)) {
                    button.setEnabled(true);
                } else {
                    button.setEnabled(false);
                }
            } else {
                Log.w(TAG, "button null");
            }

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
            // do nothing
        }
    }

    /**
     * With a non-null context, view must be non-null, because its window token is read. The flags
     * value 0 is passed to hideSoftInputFromWindow.
     */
    public static void hideIME(Context context, View view) {
        if (context != null) {
            InputMethodManager imm = (InputMethodManager) context
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            } else {
                Log.w(TAG, "imm = " + imm);
            }
        } else {
            Log.w(TAG, "mActivity = " + context);
        }
    }

    /**
     * Returns the first storage root's path, or "/" when the list is empty.
     */
    private static String getDefaultPath(Context context) {
        ArrayList<StorageInfo> storageInfo = FileOperationHelper
                .getDefaultStorageRootPaths(context);
        String path;
        if (storageInfo.size() > 0) {
            path = storageInfo.get(0).getPath();
        } else {
            path = "/";
            Log.w(TAG, "FileOperationHelper.getDefaultStorageRootPaths return size 0");
        }
        return path;
    }

    /**
     * Keeps everything up to and including the last slash. For example, "/mnt/a/b.jpg" gives
     * "/mnt/a/" and "/x.jpg" gives "/". A null path, or one without a slash such as "b.jpg", falls
     * back to getDefaultPath.
     */
    public static String getFolderPath(Context context, String filepath) {
        String folderPath = null;
        if (filepath != null) {
            int lastSlash = filepath.lastIndexOf('/');
            if (-1 != lastSlash) {
                folderPath = filepath.substring(0, lastSlash + 1);
            } else {
                Log.w(TAG, "[getFolderPath] collection.getCoverImage().mFilePath "
                                        + filepath + " not a path");
            }
        } else {
            Log.w(TAG, "[getFolderPath] collection.getCoverImage().mFilePath is null. ");
        }

        if (folderPath == null || folderPath.length() == 0) {
            folderPath = getDefaultPath(context);
        }
        return folderPath;
    }

    /**
     * Plain concatenation that adds only a trailing slash. Any separator between prefix and name
     * must already be at the end of prefix; "/mnt/a/" and "Trip" give "/mnt/a/Trip/".
     */
    public static String getFolderPath(String prefix, String newCreateFolder) {
        return prefix + newCreateFolder + "/";
    }
}
