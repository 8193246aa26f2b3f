/*
 * Lists local albums and runs a virtual album operation, either into an album the user taps or
 * into a new album named in a create dialog. Both paths meet in doVirtualOperation, which reads
 * the operation type and the source collection from the activity's intent extras and passes them
 * to a lazily created VirtualAlbumOperationManager. The operation reports back through
 * VirtualAlbumOperationListener, which posts scene messages. onMessage turns those messages into
 * showing or dismissing the progress dialog and, when the operation ends, a toast-style message
 * and finishing the activity. The adapter's observer is turned off while the create dialog is open
 * or an operation is running.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.SceneLocalFolder2D;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.PickerFolderCreateHelper;
import com.htc.album.helper.VirtualAlbumCreateHelper;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;

public class PickerVirtualAlbumScene extends PickerFolderCreateScene implements VirtualAlbumCreateHelper.OnButtonClickCallback {
    /**
     * The open create-album dialog, or null. It is dismissed and cleared in onPause.
     */
    private HtcDialogFragment mCreateDialog = null;
    /**
     * Created on the first operation from the adapter's collection manager, then reused. It
     * receives onPause and onDestroy from this scene.
     */
    private VirtualAlbumOperationManager mVirtualAlbumOperationManager = null;
    /**
     * The progress dialog shown while an operation runs. It is null whenever no progress dialog is
     * showing.
     */
    private DialogFragment mProgressDialog = null;

    @Override
    public String sceneIdentity() {
        return "PickerVirtualAlbumScene";
    }

    @Override
    protected AdapterLocalFolder doCreateAdapter(Activity activity) {
        // The album filter is written into the scene bundle before the base class builds the
        // adapter, creating the bundle first if there is none.
        if (this.mSceneBundle == null) {
            this.mSceneBundle = new Bundle();
        }
        this.mSceneBundle.putInt("KEY_INTEGER_ALBUMS_FILTER", 2);
        return super.doCreateAdapter(activity);
    }

    @Override
    protected int getAdapterServiceType() {
        return 31;
    }

    @Override
    protected PickerFolderCreateHelper onNewPickerFolderCreateHelper() {
        // Returns no helper. Creating an album in this scene goes through showCreateDialog and
        // onButtonClickResult instead.
        return null;
    }

    @Override
    public void onPause() {
        if (this.mCreateDialog != null) {
            this.mCreateDialog.dismiss();
            this.mCreateDialog = null;
        }
        // The pending show-progress message is removed so the progress dialog cannot appear after
        // the scene has paused.
        onRemoveMessage(30001);
        dismissProgressDialog();
        if (mVirtualAlbumOperationManager != null) {
            mVirtualAlbumOperationManager.onPause();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (mVirtualAlbumOperationManager != null) {
            mVirtualAlbumOperationManager.onDestroy();
        }
        super.onDestroy();
    }

    @Override
    public boolean onItemSelected(int index) {
        // Taps always return true. A valid album with a type and a live activity becomes the
        // operation target, with no new name.
        AlbumCollection item = ((AdapterLocalFolder) this.mAdapter).getItem(index);
        if (item == null) {
            Log.w("PickerVirtualAlbumScene", "[onItemSelected]collection null");
        } else {
            String folderType = item.getType();
            if (folderType == null) {
                Log.w("PickerVirtualAlbumScene", "[onItemSelected] FolderType = " + folderType + ", collection.getDisplayName() = " + item.getDisplayName());
            } else if (this.mSceneControl == null || this.mSceneControl.activityReference() == null) {
                Log.w("PickerVirtualAlbumScene", "[showCreateDialog] mSceneControl = " + this.mSceneControl);
            } else {
                doVirtualOperation(item, null);
            }
        }
        return true;
    }

    @Override
    protected void showCreateDialog(int fileOpType) {
        if (this.mSceneControl == null || this.mSceneControl.activityReference() == null || this.mAdapter == null) {
            Log.w("PickerVirtualAlbumScene", "[showCreateDialog] mSceneControl = " + this.mSceneControl + ", isNull(mAdapter) = " + (this.mAdapter == null));
        } else if (this.mSceneControl.activityLifeCycle() < 4) {
            if (this.mCreateDialog == null || !this.mCreateDialog.isShowing()) {
                this.mAdapter.disableObserverNotify();
                Activity activity = this.mSceneControl.activityReference();
                this.mCreateDialog = VirtualAlbumCreateHelper.showVirtualAlbumCreateDialog(activity, this.mFileOperationType, VirtualAlbumCreateHelper.getDefaultName(activity, null), this);
                return;
            }
            Log.d("PickerVirtualAlbumScene", "[PickerVirtualAlbumScene][showCreateDialog] dialog is showing.");
        }
    }

    @Override
    public void onButtonClickResult(int dialogResult, Bundle data) {
        if (this.mSceneControl == null || this.mAdapter == null) {
            Log.w("PickerVirtualAlbumScene", "[onButtonClickResult] mSceneControl" + this.mSceneControl + ", mAdapter = " + this.mAdapter);
            return;
        }
        Activity activity = this.mSceneControl.activityReference();
        if (activity == null) {
            Log.w("PickerVirtualAlbumScene", "[onButtonClickResult] activity" + activity);
            return;
        }
        String name = null;
        // A name is read only for result -1 with data. Any other result, or a null or empty name,
        // is treated as a cancel.
        if (dialogResult == -1 && data != null) {
            name = data.getString("data_result_name");
        }
        if (name == null || name.length() <= 0) {
            // A cancel with no albums in the list ends the picker with result 0, since there is
            // nothing else to pick.
            if (this.mAdapter.getCount() == 0) {
                activity.setResult(0);
                activity.finish();
                return;
            }
            this.mAdapter.enableObserverNotify();
            checkAdapterDataSetChange();
        } else {
            doVirtualOperation(null, name);
        }
    }

    @Override
    protected void onShowHideProgressLoading(boolean show) {
        // A show request is dropped while the create dialog is visible. Hide requests always pass
        // through to the base class.
        if (true != show || this.mCreateDialog == null || !this.mCreateDialog.isShowing()) {
            super.onShowHideProgressLoading(show);
        }
    }

    @Override
    public boolean onMessage(Message msg) {
        if (this.mSceneControl == null) {
            return super.onMessage(msg);
        }
        Activity activity = this.mSceneControl.activityReference();
        if (activity == null) {
            return super.onMessage(msg);
        }
        boolean ret = true;
        switch (msg.what) {
            case 30001:
                // The progress dialog is skipped only when the activity is finishing and its
                // lifecycle value is above 3.
                if (activity.isFinishing() && this.mSceneControl.activityLifeCycle() > 3) {
                    break;
                }
                showProgressDialog();
                break;
            // Cancel (30002), failure (30003) and success (30004) all dismiss the progress dialog
            // and finish the activity. Only success with arg1 10001 shows the files-added message,
            // and only failure shows the error message.
            case 30002:
            case 30003:
            case 30004:
                dismissProgressDialog();
                int msgArg1 = msg.arg1;
                if (30004 == msg.what && 10001 == msgArg1) {
                    VirtualAlbumCreateHelper.showFileAddedMessage(activity);
                } else {
                    if (30003 == msg.what) {
                        VirtualAlbumCreateHelper.showErrorMessage(activity);
                    }
                }
                activity.finish();
                break;
            default:
                ret = super.onMessage(msg);
                break;
        }
        return ret;
    }

    /**
     * Any earlier dialog is dismissed first, which sets the field to null, so a new progress
     * fragment is created on each call. IllegalStateException, which the fragment manager throws
     * after state is saved, is logged and not rethrown.
     */
    private void showProgressDialog() {
        Activity activity = this.mSceneControl.activityReference();
        if (activity == null || activity.isFinishing()) {
            Log.w("PickerVirtualAlbumScene", "[showProgressDialog]activity is null or finish " + activity);
            return;
        }
        try {
            dismissProgressDialog();
            if (this.mProgressDialog == null) {
                this.mProgressDialog = new HtcDialogManager.DLG_PROGRESS_LOAD(new SceneLocalFolder2D.progressDialogListener(), activity.getString(R.string.please_wait_while_updating));
            }
            this.mProgressDialog.show(activity.getFragmentManager(), "PickerVirtualAlbumScene");
        } catch (IllegalStateException e) {
            Log.w("PickerVirtualAlbumScene", "[showProgressDialog]Trying to change fragment status after onSaveInstance " + e);
        }
    }

    private void dismissProgressDialog() {
        if (this.mProgressDialog != null) {
            try {
                this.mProgressDialog.dismiss();
            } catch (IllegalStateException e) {
                Log.w("PickerVirtualAlbumScene", "[dismissProgressDialog]Trying to change fragment status after onSaveInstance " + e);
            }
            // The field is cleared even if dismiss threw, so the next call does not try the same
            // fragment again.
            this.mProgressDialog = null;
        }
    }

    /**
     * Callers pass either a target album or a new name, never both. Returns false only when both
     * are null, there is no activity, or no collection manager can be found to build the operation
     * manager.
     */
    private boolean doVirtualOperation(AlbumCollection collection, String name) {
        if (collection == null && name == null) {
            return false;
        }
        Activity activity = null;
        if (this.mSceneControl != null) {
            activity = this.mSceneControl.activityReference();
        }
        if (activity == null) {
            return false;
        }
        if (this.mVirtualAlbumOperationManager == null) {
            CollectionManager<?> collectionManager = null;
            if (this.mAdapter != null) {
                collectionManager = ((AdapterLocalFolder) this.mAdapter).getCollectionManager();
            }
            if (collectionManager == null) {
                return false;
            }
            this.mVirtualAlbumOperationManager = new VirtualAlbumOperationManager(activity, collectionManager);
        }
        Intent intent = activity.getIntent();
        Bundle bundle = intent.getExtras();
        // The source collection is read from collection_info before that key is overwritten with
        // the target two lines later, so this order must be kept.
        int fileopType = bundle.getInt("fileop_type");
        GalleryCollection galleryCollection = (GalleryCollection) bundle.getParcelable("collection_info");
        boolean ret = true;
        AlbumCollection sourceCollection = CollectionMaker.makeCollection(activity, galleryCollection);
        bundle.putParcelable("collection_info", collection);
        bundle.putString("key_target_name", name);
        this.mVirtualAlbumOperationManager.doOperation(fileopType, sourceCollection, new VirtualAlbumOperationListener(), bundle);
        return ret;
    }

    /**
     * Links the operation manager to the scene's message queue. Begin and end toggle the adapter's
     * observer, and the end result is mapped to a message code.
     */
    private class VirtualAlbumOperationListener implements VirtualAlbumOperationManager.IOperationCallback {
        @Override
        public void onOperationBegin(int opType) {
            if (PickerVirtualAlbumScene.this.mAdapter != null) {
                ((AdapterLocalFolder) PickerVirtualAlbumScene.this.mAdapter).setEnableObserver(false);
            }
            // Removing before posting leaves at most one pending show-progress message.
            PickerVirtualAlbumScene.this.onRemoveMessage(30001);
            PickerVirtualAlbumScene.this.onPostMessage(30001, null, 0);
        }

        @Override
        public void onOperationEnd(int opType, int resultCode, int count) {
            if (PickerVirtualAlbumScene.this.mAdapter != null) {
                ((AdapterLocalFolder) PickerVirtualAlbumScene.this.mAdapter).setEnableObserver(true);
            }
            // Removing the pending show-progress message stops a progress dialog from opening
            // after a quick operation has already ended.
            PickerVirtualAlbumScene.this.onRemoveMessage(30001);
            switch (resultCode) {
                case 1:
                    Log.d("PickerVirtualAlbumScene", "[onOperationEnd] result ok : type = " + opType);
                    // The operation type is sent as arg1, which onMessage compares with 10001 to
                    // decide on the files-added message.
                    PickerVirtualAlbumScene.this.onPostMessage(30004, opType, 0, null, 0);
                    return;
                case 2:
                    Log.d("PickerVirtualAlbumScene", "[onOperationEnd] result fail : type = " + opType);
                    PickerVirtualAlbumScene.this.onPostMessage(30003, null, 0);
                    return;
                case 3:
                    Log.d("PickerVirtualAlbumScene", "[onOperationEnd] cancel : type = " + opType);
                    PickerVirtualAlbumScene.this.onPostMessage(30002, null, 0);
                    return;
                default:
                    // An unknown result code is only logged. No message is posted, so the progress
                    // dialog stays and the activity is not finished.
                    Log.w("PickerVirtualAlbumScene", "[onOperationEnd]unknown result " + resultCode);
                    return;
            }
        }
    }
}
