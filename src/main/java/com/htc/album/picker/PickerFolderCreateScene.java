/*
 * Folder picker scene for choosing or creating the target folder of a file operation. onEnterScene
 * reads the operation type and builds a PickerFolderCreateHelper with a FolderCreateCallback that
 * returns the chosen location to the activity. For operation types 63 and 62, on devices with the
 * external-only feature, it restricts the list to the external storage path. Tapping a folder
 * passes its path to the helper; menu item 64 or message 5026 opens the create dialog. Adapter
 * observer notifications are off while the dialog is open. The helper is paused in onPause and
 * cleared in onLeaveScene.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore.Files;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.helper.PickerFolderCreateHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class PickerFolderCreateScene extends PickerFolderScene
{

    @Override
    public String sceneIdentity() {
        return SCENE_IDENTITY;
    }


    @Override
    public String adapterIdentity() {
        return ADAPTER_IDENTITY;
    }
    
    /**
     * mFileOperationType defaults to 0 when the key is missing. That matches neither 63 nor 62, so
     * no external-storage filter is applied.
     */
    @Override
    public void onEnterScene(Bundle params) {
        super.onEnterScene(params);
        
        mFileOperationType = params.getInt("fileop_type", 0);
        mHelper = onNewPickerFolderCreateHelper();

        if (null == mSceneControl) {
            Log.w(TAG, "[onEnterScene] mSceneControl is null");
            return;
        }

        Activity activity = mSceneControl.activityReference();
        if (null == activity)
        {
            Log.w(TAG, "[onEnterScene] activity is null");
            return;
        }

        if (CustFeatureItem.enableOnlyeSelectExternalStorageFolder(activity))
        {
            if (mFileOperationType == 63 || mFileOperationType == 62)
            {
                String path = DeviceStorageManager.getExternalStoragePath();
                if (path != null)
                {
                    // Both keys go into params, the bundle the parent scene received. The
                    // condition matches any path starting with the external storage path. The
                    // toast is shown each time this restriction is applied.
                    String where = Files.FileColumns.DATA + " like '" + path + "%'";
                    params.putString("key_custom_files_where", where);
                    params.putBoolean("key_only_select_external_storage_folder", true);
                    showUnableToCopyMoveToSDcardToast(activity);
                }
            }
        }

        Intent intent = activity.getIntent();
        if (intent == null)
        {
            Log.w(TAG, "[onEnterScene] intent is null");
            return;
        }

        dump(intent);
    }

    /**
     * Returns without showing anything when the context or the resource string is null.
     */
    private void showUnableToCopyMoveToSDcardToast(Context context)
    {
        if (context == null)
        {
            Log.w(TAG, "[HTCAlbum][" + SCENE_IDENTITY + "][showUnableToCopyMoveToSDcardToast] context is null");
            return;
        }

        final String text = context.getString(R.string.gallery_non_htc_unable_copy_move_to_sd_card);
        if (text == null)
        {
            Log.w(TAG, "[HTCAlbum][" + SCENE_IDENTITY + "][showUnableToCopyMoveToSDcardToast] text is null");
            return;
        }

        Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Overridable factory. The callback is an inner class, so results act on this scene's
     * mSceneControl and mAdapter.
     */
    protected PickerFolderCreateHelper onNewPickerFolderCreateHelper()
    {
        return new PickerFolderCreateHelper(mSceneControl.activityReference(), new FolderCreateCallback());
    }

    /**
     * The parent fragment's filter_folder_bucketid argument is copied into mSceneBundle, which is
     * created if needed. That bundle is passed to the adapter as its data, so the adapter can drop
     * that folder. If the fragment has no arguments, mSceneBundle is passed as it is.
     */
    @Override
    protected AdapterLocalFolder doCreateAdapter(Activity activity) {

        // Get extras from the parent fragment.
        Fragment fragment = mSceneControl.mfragmentReference();
        Bundle data = fragment.getArguments();

        if(data != null) {
            String filterBucketID = data.getString("filter_folder_bucketid");
            if (null == mSceneBundle) {
                mSceneBundle = new Bundle();
            }
            mSceneBundle.putString("filter_folder_bucketid", filterBucketID);
        }

        return new PickerFolderCreateAdapter(activity,this.getHandler(), getAdapterServiceType(), this.getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
    }

    @Override
    protected int getAdapterServiceType()
    {
        return 1;
    }

    public static final String SCENE_IDENTITY = "PickerFolderCreateScene";
    public static final String ADAPTER_IDENTITY = "PickerFolderCreateAdapter";
    protected int mFileOperationType = 0;
    PickerFolderCreateHelper mHelper = null;
    private static final String TAG = SCENE_IDENTITY;

    /**
     * Clears whatever the parent added, leaving one always-shown item with ID 64, the same ID
     * onOptionsItemSelected handles.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        super.onPrepareOptionsMenu(menu);
        menu.clear();

        MenuItem mNewMenu = menu.add(Menu.NONE, 64, 0, R.string.gallery_comm_va_new);
        mNewMenu.setIcon(R.drawable.icon_btn_add_dark);
        mNewMenu.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return true;
    }

    /**
     * Returns false only when the scene control or its activity is missing. Otherwise it returns
     * true, even for items passed to the parent, whose result is not used.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if ((mSceneControl == null) || (mSceneControl.activityReference() == null))
        {
            Log.d(TAG, "[onOptionsItemSelected] mSceneControl = " + mSceneControl);
            return false;
        }

        switch(item.getItemId())
        {
            case 64:
            {
                showCreateDialog(this.mFileOperationType);
            }break;
            
            default:
            {
                super.onOptionsItemSelected(item);
            }
            break;
        }
        
        return result;
    }
    /**
     * Notifications are turned off before the dialog opens, so adapter changes do not refresh the
     * list while the dialog is up. FolderCreateCallback turns them back on when the dialog ends
     * without RESULT_OK and folders remain. Without a helper nothing happens.
     */
    protected void showCreateDialog(int fileOperationType) {
        if (null != mHelper)
        {
            if (mAdapter != null)
            {
                mAdapter.disableObserverNotify();
            }
            mHelper.showCreateFolderDialog(fileOperationType, null, true);
        }
    }
    
    /**
     * On RESULT_OK it puts the target location in a result intent, sets that as the activity
     * result and finishes. Otherwise it finishes if the adapter holds no folders. If folders
     * remain, it turns notifications back on and checks for data changes that arrived while they
     * were off.
     */
    private class FolderCreateCallback implements PickerFolderCreateHelper.IPickerFolderCreateResultCallback
    {
        @Override
        public void onResult(int resultCode, String targetFolderLocation)
        {
            if (resultCode == Activity.RESULT_OK)
            {
                if ((mSceneControl == null) || (mSceneControl.activityReference() == null))
                {
                    Log.w(TAG, "mSceneControl = " + mSceneControl);
                    return;
                }
                Intent resultIntent = new Intent();
                resultIntent.putExtra("file_operation_target_folder_location", targetFolderLocation);
                Log.d(TAG, "[sendBackResult] Constants.KEY_FILE_OPERATION_TARGET_FOLDER_LOCATION = " + targetFolderLocation);
                dump (resultIntent);
                mSceneControl.activityReference().setResult(Activity.RESULT_OK, resultIntent);
                mSceneControl.activityReference().finish();
            }
            else
            {
                if (((AdapterLocalFolder)mAdapter).getCount() == 0)
                {
                    mSceneControl.activityReference().finish();
                }
                else
                {
                    if (mAdapter != null)
                    {
                        ((AdapterLocalFolder)mAdapter).enableObserverNotify();
                    }
                    checkAdapterDataSetChange();
                }
            }
        }
    }

    /**
     * A null collection, a null type or a missing cover all return true without sending anything,
     * so the tap counts as handled either way. The path sent comes from the cover's data path
     * through getFolderPath.
     */
    @Override
    public boolean onItemSelected(int position) {
        AlbumCollection collection = ((AdapterLocalFolder)mAdapter).getItem(position);
        if (collection == null) {
            Log.w(TAG, "[onItemSelected]collection null");
            return true;
        }

        String folderType = collection.getType();
        if (folderType == null)
        {
            Log.w(TAG, "[onItemSelected] FolderType = " + folderType + ", collection.getDisplayName() = " + collection.getDisplayName());
            return true;
        }

        if (collection.getCover() != null)
        {
            if (mHelper != null)
            {
                mHelper.sendBackResult(Activity.RESULT_OK, PickerFolderCreateHelper.getFolderPath(mSceneControl.activityReference(), collection.getCover().getDataPath()));
            }
        }
        else
        {
            Log.w(TAG, "[onItemSelected] collection.getCoverImage() is null.");
        }

        return true;
    }

    /**
     * Returns false when there is no scene control or the activity is null or finishing. Message
     * 5026 opens the create dialog, and any other message goes to the parent.
     */
    @Override
    public boolean onMessage(Message msg)
    {
        if (mSceneControl == null)
        {
            Log.w(TAG, "[onMessage]mSceneControl null");
            return false;
        }

        Activity activity = mSceneControl.activityReference();
        if ((activity == null)||activity.isFinishing())
        {
            Log.w(TAG, "[onMessage]activity = " + (activity == null));
            return false;
        }

        boolean result = true;
        switch (msg.what)
        {
        case 5026:
            showCreateDialog(this.mFileOperationType);
            break;
        default:
            {
                result = super.onMessage(msg);
                Log.d(TAG, "[onMessage]message.what = " + msg.what);
            }
        }
        return result;
    }

    /**
     * The helper is cleared and set to null before the parent leaves. After that, showCreateDialog
     * does nothing and onShowHideProgressLoading always defers to the parent.
     */
    @Override
    public void onLeaveScene()
    {
        if (mHelper != null)
        {
            mHelper.clear();
            mHelper = null;
        }
        super.onLeaveScene();
    }
    
    @Override
    public void onPause() {
        if (mHelper != null)
        {
            mHelper.onPause();
        }
        super.onPause();
    }

    /**
     * Does its work only when Constants.DEBUG is true.
     */
    private void dump(Intent intent)
    {
        if(Constants.DEBUG)
        {
            Bundle bundle = intent.getExtras();
            String filterBucketID = bundle.getString("filter_folder_bucketid");
            int fileOperationType = bundle.getInt("fileop_type", 0);
            String selectedFile = bundle.getString("fileop_selected_file_name", null);
            String targetFolderLocation = bundle.getString("file_operation_target_folder_location");
            StringBuilder sb = new StringBuilder();
            sb.append("[dump] filterFolder = " + filterBucketID);
            sb.append(", fileOperationType = " + fileOperationType);
            sb.append(", selectedFile = " + selectedFile);
            sb.append(", targetFolderLocation = " + targetFolderLocation);
        }
    }
    
    @Override
    public String onUpdateActionBarTitle() {
        return mSceneControl.activityReference().getResources().getString(R.string.select_an_album);
    }
    /**
     * A request to show the loading indicator is dropped while the helper is running. Requests to
     * hide it always reach the parent.
     */
    @Override
    protected void onShowHideProgressLoading(boolean showProgress)
    {
        if ((true == showProgress) && (null != mHelper) && mHelper.isRunning())
        {
            return;
        }

        super.onShowHideProgressLoading(showProgress);
    }
}
