/*
 * Runs copy, move, folder delete and the other album operations for a host fragment. Callers first
 * store the operation type, the source collection, the uri and index lists and a target folder
 * path, then call fileOperationStart, which picks a path by type. Folder deletion goes to a
 * DeleteManager and the other known types run in a FileOperationTask; copy and move run in that
 * task on low-memory devices and are otherwise packed into an Intent for FileOperationService.
 * Begin and end events reach the caller through IFileOperationManagerCallBack. A progress dialog,
 * created through a Handler from task updates, shows copy and move progress. A lazily built
 * folder-creation helper and dialog manager lead from a new album name through a confirm dialog to
 * a media picker.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

/**
 * <h3>FileOperationManager</h3>
 * <p>
 * This class manages the lifecycles of file operations including move,
 * copy and folder delete.
 * </p>
 */
public class FileOperationManager {
    public static boolean ENABLE_FILEOPERATION = true;

    /**
     * Receives lifecycle events from this manager, its DeleteListener and the task it builds; the
     * int result is a plain code, for example 427361 for every early exit in fileOperationStart.
     */
    public interface IFileOperationManagerCallBack {
        /**
         * This callback will be called when a file operation begins.
         * 
         * @param type is the type of the file operation.
         */
        void onFileOperationBegin(PROCESS_TYPE type);

        /**
         * This callback will be called when a file operation ends.
         * 
         * @param type is the type of the file operation.
         * @param result is the result of the file operation.
         * @param param is the output extra bundle after operation.
         */
        void onFileOperationEnd(PROCESS_TYPE type, int result, Bundle param);
    }

    /**
     * Move and copy get the service, preference, progress dialog and toast handling below, folder
     * delete goes through DeleteManager, and every other type except TYPE_UNKNOWN runs through the
     * task made by onNewTask.
     */
    public enum PROCESS_TYPE {
        TYPE_UNKNOWN, TYPE_MOVE, TYPE_COPY, TYPE_RENAME_FOLDER, TYPE_DELETE_FOLDER, TYPE_EVENT_MERGE, TYPE_EVENT_RENAME, TYPE_EVENT_SPLIT, TYPE_SAVE_FRAME, TYPE_CREATE_ALBUM,
    }

    /**
     * Host fragment whose activity supplies the context for the low-memory check, preferences,
     * dialogs, the service Intent and the picker; several paths check it or its activity for null
     * before use, but setAlbumCollection, startFileOperationService and initCreateAlbumHelper
     * dereference it directly.
     */
    protected Fragment mFragment = null;

    /**
     * Not used here except to hand to each new FileOperationTask.
     */
    protected CollectionManager<? extends AlbumCollection> mCollectionManager = null;

    /**
     * May be null; every call through it is guarded.
     */
    protected IFileOperationManagerCallBack mFileOPCallBack = null;

    /**
     * Built fresh for each folder delete; an existing one is cancelled and released before it is
     * replaced.
     */
    private DeleteManager mDeleteMgr = null;

    /**
     * The in-process task, if any; createTaskAndExecuteTask cancels and replaces it, and cancel
     * and release drop it, so getSelectedItemUri and setStorageProblemState then do nothing.
     */
    private FileOperationTask mFileOPTask = null;

    /**
     * Created on first use by getFileOperationDialogManager and dropped only by release.
     */
    private FileOperationDialogManager mDialogMgr = null;

    /**
     * Creates the manager and checks whether the device has low memory.
     * 
     * @param frag is the host fragment.
     * @param manager is the collection manager.
     * @param callBack receives the file operation begin and end events.
     */
    public FileOperationManager(Fragment frag, CollectionManager<? extends AlbumCollection> manager, IFileOperationManagerCallBack callBack) {
        mFileOPCallBack = callBack;
        mFragment = frag;
        mCollectionManager = manager;
        // With no fragment the low-memory flag stays false, so copy and move take the service
        // path.
        if (mFragment != null) {
            mIsDeviceWithLowMemory = FileOperationHelper.isDeviceWithLowMemory(mFragment.getActivity());
        }
    }

    /**
     * To release the file operation manager that means all of the managers will
     * be released.
     */
    public void release() {
        if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][release]");
        if (mFileOPTask != null) {
            // cancel also stops the delete manager, the dialog manager and the create-album
            // helper; the steps below then release and drop them as well.
            cancel();

            mFileOPTask = null;
        }

        if (mDataSourceUriList != null) {
            mDataSourceUriList.clear();
            mDataSourceUriList = null;
        }
        if (mDataTargetPath != null) {
            mDataTargetPath = null;
        }

        if (mDeleteMgr != null) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.release();
            mDeleteMgr = null;
        }

        if (mDialogMgr != null) {
            mDialogMgr.cancel();
            mDialogMgr = null;
        }
        // The helper is cleared but kept, so a later initCreateAlbumHelper reuses the same object.
        if (mCreateAlbumHelper != null) {
            mCreateAlbumHelper.clear();
        }
        
        // This is the copy made in setAlbumCollection, owned by this manager, so it is released
        // here.
        if (mSourceAlbumCollection != null) {
            mSourceAlbumCollection.release();
            mSourceAlbumCollection = null;
        }

    }

    /**
     * Lazy creation means the dialog factory methods below work before any operation has started
     * and again after a cancel.
     */
    private FileOperationDialogManager getFileOperationDialogManager() {
        if (mDialogMgr == null) {
            mDialogMgr = new FileOperationDialogManager();
        }
        return mDialogMgr;

    }

    /**
     * Maps an error result and type to a dialog message through the dialog manager.
     */
    public HtcDialogManager.DLG_MESSAGE createFileOperationErrorDialog(Activity act, int errRet, PROCESS_TYPE type) {

        return getFileOperationDialogManager().createFileOperationErrorDialog(act, errRet, type);
    }

    public HtcDialogFragment createFolderRenameDialog(GalleryCollection albumCollection, FileOperationDialogManager.IDeleteRenameDialogListener callBack) {

        return getFileOperationDialogManager().createFolderRenameDialog(albumCollection, callBack);
    }

    public HtcDialogFragment createFolderDeleteDialog(GalleryCollection albumCollection, FileOperationDialogManager.IDeleteRenameDialogListener callBack) {

        return getFileOperationDialogManager().createFolderDeleteDialog(albumCollection, callBack);

    }

    /**
     * The helper is built from the fragment's activity; a confirmed folder comes back through
     * CreateAlbumCallback, which opens the copy/move dialog.
     */
    public void showCreateAlbumDialog(Context mContext) {
        initCreateAlbumHelper();
        if (mCreateAlbumHelper != null) {
            mCreateAlbumHelper.showCreateFolderDialog(0, null, true);
        }

    }

    /**
     * Builds the dialog that asks whether to copy or move into selectedPath; its confirm step is
     * handled by createCopyMoveDialogCallBack.
     */
    public HtcDialogFragment createCopyMoveDialog(String selectedPath, FileOperationDialogManager.IDeleteRenameDialogListener callBack) {

        return getFileOperationDialogManager().createCopyMoveDialog(selectedPath, callBack);
    }

    private static final String TAG = "FileOperationManager";

    /**
     * Filled by copying from the caller's list in setSourceUriList, then passed to the task or the
     * service Intent.
     */
    protected ArrayList<Uri> mDataSourceUriList = null;

    /**
     * Kept the same way as the uri list.
     */
    protected ArrayList<Integer> mDataSourceIndexList = null;

    /**
     * Must be non-null for every type except folder delete, or fileOperationStart reports an end
     * with code 427361.
     */
    protected String mDataTargetPath = null;

    /**
     * Required by every start path except TYPE_UNKNOWN.
     */
    protected GalleryCollection mSourceAlbumCollection = null;

    /**
     * Set through setOperationType and read back at fileOperationStart; the default TYPE_UNKNOWN
     * makes a start end at once.
     */
    protected PROCESS_TYPE mCurrentProcessType = PROCESS_TYPE.TYPE_UNKNOWN;

    /**
     * Forwarded to the service always, but to the in-process task only when mIsZoeMp4V2 is true.
     */
    private int mSaveFrameIndex = -1;

    private boolean mIsZoeMp4V2 = false;

    /**
     * Decided once in the constructor; when true, copy and move run in process instead of in
     * FileOperationService.
     */
    private boolean mIsDeviceWithLowMemory = false;

    /**
     * This method sets the source uri list.
     * 
     * @param source is the source uri list for file operation.
     */
    public void setSourceUriList(ArrayList<Uri> source) {
        // A null source keeps whatever list was stored before.
        if (source == null) {
            Log.w(TAG, "[HTCAlbum][FileOperationManager][setSourceUriList] no source...");
        } else {
            // The first call copies into a new list; later calls refill the same list, so
            // references from getSourceUriList see the new contents.
            if (mDataSourceUriList == null) {
                if (Constants.DEBUG) {
                    Log.w(TAG, "[HTCAlbum][FileOperationManager][setSourceUriList] source uri list is null.");
                }
                mDataSourceUriList = new ArrayList<Uri>(source);
            } else {
                mDataSourceUriList.clear();
                mDataSourceUriList.addAll(source);
            }
        }
    }

    /**
     * Returns the stored list itself, so a caller that changes it changes what the next operation
     * uses.
     */
    public ArrayList<Uri> getSourceUriList() {

        return mDataSourceUriList;

    }

    /**
     * This method sets the source index list.
     * 
     * @param source is the source index list for file operation.
     */
    public void setSourceIndexList(ArrayList<Integer> source) {
        // Same rules as setSourceUriList: null keeps the old list, and a non-null list is copied
        // in.
        if (source == null) {
            Log.w(TAG, "[HTCAlbum][FileOperationManager][setSourceIndexList] no source...");
        } else {
            if (mDataSourceIndexList == null) {
                if (Constants.DEBUG) {
                    Log.w(TAG, "[HTCAlbum][FileOperationManager][setSourceIndexList] source index list is null.");
                }
                mDataSourceIndexList = new ArrayList<Integer>(source);
            } else {
                mDataSourceIndexList.clear();
                mDataSourceIndexList.addAll(source);
            }
        }
    }

    /**
     * Returns the stored list itself, not a copy.
     */
    public ArrayList<Integer> getSourceIndexList() {

        return mDataSourceIndexList;

    }

    /**
     * This method sets the target file path.
     * 
     * @param target is the target file path for the file operation.
     */
    public void setTargetFolderPath(String target) {
        mDataTargetPath = target;
    }

    /**
     * This method gets the target file path.
     * 
     * @return The target file path for the file operation.
     */
    public String getTargetFilePath() {
        return mDataTargetPath;
    }

    /**
     * This method sets the album collection.
     * 
     * @param collection is the source media collection for file operation.
     */
    public void setAlbumCollection(GalleryCollection collection) {
        // Needs a non-null fragment and collection; a new collection is made from the source type,
        // type, id and display name, and clone then fills it from the given one.
        mSourceAlbumCollection = CollectionMaker.makeCollection(mFragment.getActivity(),
                                                                collection.getSourceType(),
                                                                collection.getType(),
                                                                collection.getId(),
                                                                collection.getDisplayName());
        mSourceAlbumCollection.clone(collection);

    }

    /**
     * This method gets the album collection.
     * 
     * @return The album collection for the file operation.
     */
    public GalleryCollection getAlbumCollection() {

        return mSourceAlbumCollection;

    }

    /**
     * Both values also go into the service Intent; for the in-process task they are applied in
     * createTaskAndExecuteTask.
     */
    public void setZoeSeekIndexAndisZoeMP4V2(int seekIndex, boolean isMP4V2) {
        mSaveFrameIndex = seekIndex;
        mIsZoeMp4V2 = isMP4V2;
    }

    public String getSelectedItemUri() {
        // Null when the operation went to the service, when no task was started or after cancel.
        return mFileOPTask != null ? mFileOPTask.getSelectItemUri() : null;
    }

    /**
     * This method starts the file operation: it deletes the folder, runs a task
     * or starts the file operation service, and reports through the callback.
     */

    public void fileOperationStart() {

        if (Constants.DEBUG) {
            Log.d(TAG, "[HTCAlbum][FileOperationManager][fileOperationStart] create file operation task.");
        }

        // The type comes from the field, so setOperationType must be called before starting.
        mCurrentProcessType = getOperationType();

        // No begin event is sent here; the caller gets only an end with code 427361.
        if (mCurrentProcessType == PROCESS_TYPE.TYPE_UNKNOWN) {
            if (mFileOPCallBack != null) mFileOPCallBack.onFileOperationEnd(mCurrentProcessType, 427361, null);
        } else {
            if (mCurrentProcessType == PROCESS_TYPE.TYPE_DELETE_FOLDER) {
                // do delete folder
                if (mSourceAlbumCollection == null) {
                    if (mFileOPCallBack != null) mFileOPCallBack.onFileOperationEnd(mCurrentProcessType, 427361, null);
                } else {
                    if (mDeleteMgr != null) {
                        mDeleteMgr.cancelDeleteMedias();
                        mDeleteMgr.release();
                        mDeleteMgr = null;
                    }
                    // The fresh DeleteListener turns delete start, end and cancel into callback
                    // events for TYPE_DELETE_FOLDER.
                    mDeleteMgr = new DeleteManager(mFragment, mSourceAlbumCollection, null, new DeleteListener());
                    Bundle bdl = new Bundle();
                    // The flag and the code 1179649 are handed to DeleteManager unchanged.
                    bdl.putBoolean("key_is_delete_folder", true);
                    // directly do the delete.
                    mDeleteMgr.doDelete(1179649, bdl);
                }

            } else {
                if (mCurrentProcessType == PROCESS_TYPE.TYPE_MOVE || mCurrentProcessType == PROCESS_TYPE.TYPE_COPY) { // check whether a file operation service is already running
                    // These two returns send neither a begin nor an end event, so callers get no
                    // callback for them.
                    if (mFragment == null || mFragment.getActivity() == null) {
                        Log.w(TAG, "[HTCAlbum][FileOperationManager][fileOperationStart] mFragment or mFragment.getActivity() is null");
                        return;
                    }
                    // When another FileOperationService is running, the check also shows a toast
                    // that fits the running and the requested kind.
                    if (isFileOperationServiceRunning(mFragment.getActivity(), mCurrentProcessType)) {
                        Log.w(TAG, "[HTCAlbum][FileOperationManager][fileOperationStart] There is a file operation service is running.");
                        return;
                    }

                }
                // Begin is sent before the inputs are checked, so missing inputs give a begin
                // followed by an end with 427361.
                if (mFileOPCallBack != null) {
                    mFileOPCallBack.onFileOperationBegin(mCurrentProcessType);
                }
                if (mSourceAlbumCollection == null || mDataTargetPath == null) {

                    Log.w(TAG, "[HTCAlbum][FileOperationManager][fileOperationStart] illegal input parameters");
                    if (mFileOPCallBack != null) {
                        mFileOPCallBack.onFileOperationEnd(mCurrentProcessType, 427361, null);
                    }
                } else {
                    // Other types such as rename, merge, split, save frame or create album always
                    // run in process.
                    if (mCurrentProcessType != PROCESS_TYPE.TYPE_MOVE && mCurrentProcessType != PROCESS_TYPE.TYPE_COPY) {
                        createTaskAndExecuteTask(mCurrentProcessType);
                    } else {
                        // The running kind is stored as 1 for move and 2 for copy, so a later
                        // isFileOperationServiceRunning can choose its toast; apply writes in the
                        // background.
                        SharedPreferences prefs = mFragment.getActivity().getSharedPreferences("com.htc.file_operation_preference", 0x4); // Context.MODE_MULTI_PROCESS
                        SharedPreferences.Editor editor = prefs.edit();
                        if (mCurrentProcessType == PROCESS_TYPE.TYPE_MOVE) {
                            editor.putInt("FileOperationTask", 1);
                        } else if (mCurrentProcessType == PROCESS_TYPE.TYPE_COPY) {
                            editor.putInt("FileOperationTask", 2);
                        }
                        editor.apply();
                        // Low-memory devices run the task in this process instead of starting the
                        // service.
                        if (mIsDeviceWithLowMemory) {
                            createTaskAndExecuteTask(mCurrentProcessType);
                        } else {
                            startFileOperationService();
                        }
                    }
                }
            }
        }
    }

    /**
     * Any earlier task is cancelled with interruption before the new one replaces it, so only one
     * in-process task runs per manager.
     */
    private void createTaskAndExecuteTask(PROCESS_TYPE type) {

        if (mFileOPTask != null) {
            mFileOPTask.cancel(true);
            mFileOPTask = null;
        }

        mFileOPTask = onNewTask();
        // Only move and copy get the listener, so only they show the progress dialog.
        if (type == PROCESS_TYPE.TYPE_MOVE || type == PROCESS_TYPE.TYPE_COPY) {
            DialogUIUpdateListener listener = new DialogUIUpdateListener();
            mFileOPTask.registerUIUpdateListener(listener);
        }
        // The frame index and flag reach the task only when the flag is true; the default index of
        // -1 meets the bound.
        if (mIsZoeMp4V2 && mSaveFrameIndex >= -1) {
            mFileOPTask.setZoeSeekIndexAndIsMP4V2(mSaveFrameIndex, mIsZoeMp4V2);
        }
        // Builds and shows the progress dialog; it is started by messages posted from
        // onUpdateUIWhenStartFileOperation.
        mFileOPTask.execute(0, 0, 0);
    }

    private GalleryProgressDialog mProgressDialog = null;

    /**
     * Any old dialog is dismissed first; the dialog cannot be cancelled by the user, and its
     * maximum of 100 matches the percentage sent in onUpdateUIWhenDoingFileOperation.
     */
    private void CreateFileOperationDialog(PROCESS_TYPE type) {
        cancelProgressDialog(mProgressDialog);
        if (mFragment != null && mFragment.getActivity() != null) {
            mProgressDialog = new GalleryProgressDialog(mFragment.getActivity());

            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.setTitle(getDialogTitleResID(type));
            mProgressDialog.setMessage(getDialogContentMessage(mFragment.getActivity(), type));
            mProgressDialog.initialProgresDialog();
            mProgressDialog.setExpandMaxCount(100);
            mProgressDialog.setProgress(0);
            mProgressDialog.show();
        }
    }

    /**
     * Returns 0 for every type except move and copy.
     */
    private int getDialogTitleResID(PROCESS_TYPE type) {
        int titleID = 0;
        switch (type) {
            case TYPE_MOVE:
                titleID = R.string.file_operation_title_move_message;
                break;
            case TYPE_COPY:
                titleID = R.string.file_operation_title_copy_message;
                break;
            default:
                break;
        }
        return titleID;
    }

    /**
     * Returns null for every type except move and copy; the message includes the target path.
     */
    private String getDialogContentMessage(Activity act, PROCESS_TYPE type) {
        String contentMessage = null;
        switch (type) {
            case TYPE_MOVE:
                contentMessage = act.getString(R.string.file_operation_progress_move_message, mDataTargetPath);
                break;
            case TYPE_COPY:
                contentMessage = act.getString(R.string.file_operation_progress_copy_message, mDataTargetPath);
                break;
            default:
                break;
        }
        return contentMessage;
    }

    /**
     * Dismisses and clears mProgressDialog when the argument is non-null; every caller passes
     * mProgressDialog itself.
     */
    private void cancelProgressDialog(GalleryProgressDialog dialog) {
        if (dialog != null) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread that builds this manager, so the
     * dialogs are created on that thread whatever thread the task reports from.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 10000 and 10001 are sent only by DialogUIUpdateListener, for move and copy.
                case 10000:
                    CreateFileOperationDialog(PROCESS_TYPE.TYPE_MOVE);
                    break;
                case 10001:
                    CreateFileOperationDialog(PROCESS_TYPE.TYPE_COPY);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Everything the operation needs is copied into extras, so the service works from the Intent
     * and not from this manager's fields.
     */
    private void startFileOperationService() {
        Activity activity = mFragment.getActivity();
        Intent intent = new Intent(activity, FileOperationService.class);
        intent.putExtra("SourceAlbumCollection", mSourceAlbumCollection);
        intent.putExtra("DataSourceUriList", mDataSourceUriList);
        intent.putExtra("DataSourceIndexList", mDataSourceIndexList);
        intent.putExtra("DataTargetPath", mDataTargetPath);
        intent.putExtra("CurrentProcessType", mCurrentProcessType);
        intent.putExtra("IsZoeMp4V2", mIsZoeMp4V2);
        intent.putExtra("SaveFrameIndex", mSaveFrameIndex);
        // Only activities that implement IDynamicThemeSupport supply a notification color;
        // otherwise the extra is left out.
        if (activity instanceof IDynamicThemeSupport) {
            intent.putExtra("NotificationColor", ((IDynamicThemeSupport) activity).getColorForMultiply());
        } else {
            Log.w(TAG, "[HTCAlbum][FileOperationManager][startFileOperationService]No IDynamicThemeSupport");
        }
        // A failed start is only logged, and no end event follows the begin that
        // fileOperationStart has already sent.
        try {
            activity.startService(intent);
        } catch (Exception e) {
            Log.d(TAG, "[startFileOperationService] Can't start service, e=" + e);
        }
    }

    /**
     * The method to create a new task; sub-classes can override it.
     * 
     * @return The file operation task.
     */
    protected FileOperationTask onNewTask() {
        // Subclasses can return their own task; the default passes the current field values, so
        // the fields must be set before fileOperationStart.
        return new FileOperationTask(mFragment, mCollectionManager, mSourceAlbumCollection, mDataSourceUriList, mDataSourceIndexList, mDataTargetPath, mFileOPCallBack, mCurrentProcessType);
    }

    /**
     * Besides storing the type, copy and move are counted in the user profiling log.
     */
    public void setOperationType(PROCESS_TYPE type) {
        mCurrentProcessType = type;
        if(PROCESS_TYPE.TYPE_COPY == type) {
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.FILE_OPERATION, "copy");
        }else if(PROCESS_TYPE.TYPE_MOVE == type) {
            UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.FILE_OPERATION, "move");
        }
    }

    public PROCESS_TYPE getOperationType() {
        return mCurrentProcessType;
    }

    /**
     * This method cancels the file operation.
     */
    public void cancel() {
        if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][cancel] +++");
        if (mFileOPTask != null) {
            // The helper's global cancel is raised first; the task is then cancelled without
            // interruption, the dialog dismissed and notifyWaitLock called before the reference is
            // dropped.
            FileOperationHelper.fileOperationTaskCancel();
            mFileOPTask.cancel(false);
            cancelProgressDialog(mProgressDialog);
            mFileOPTask.notifyWaitLock();
            mFileOPTask = null;
        }

        if (mDeleteMgr != null) {
            mDeleteMgr.cancelDeleteMedias();
        }
        if (mDialogMgr != null) {
            mDialogMgr.cancel();
        }
        if(mCreateAlbumHelper != null) {
            // The helper is only paused here; release clears it.
            mCreateAlbumHelper.onPause();
        }
        if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][cancel] ---");
    }

    /**
     * Reaches only an in-process task; a service-run operation is not affected.
     */
    public void setStorageProblemState() {
        if (mFileOPTask != null) {
            mFileOPTask.setStorageProblemState();
        }
    }

    /**
     * This method calls the file operation folder selector.
     */
    public void callFileOperationFolderSelector(Activity act,
                                                GalleryCollection galleryCollection,
                                                ArrayList<Uri> dataUriList,
                                                ArrayList<Integer> dataIndexList) {
        // All four arguments are required; a null one returns silently with nothing stored.
        if (act == null || dataUriList == null || dataIndexList == null || galleryCollection == null) {
            if (Constants.DEBUG) {
                Log.w(TAG, "[HTCAlbum][FileOperationManager][callFileOperationFolderSelector] illegal parameters");
            }
            return;
        }
        // The type must already be set; for any type but move or copy the sources are stored and
        // the method returns without opening the selector.
        PROCESS_TYPE type = getOperationType();
        setSourceUriList(dataUriList);
        setSourceIndexList(dataIndexList);
        setAlbumCollection(galleryCollection);

        int targetRequestCode = 0;

        // Move and copy get distinct request codes, 62 and 63, for the selector activity.
        switch (type) {
            case TYPE_MOVE:
                targetRequestCode = 62;
                break;
            case TYPE_COPY:
                targetRequestCode = 63;
                break;
            default:
                return;
        }

        // The source collection's id is passed as the folder to exclude.
        String excludeFolderID = galleryCollection.getId();
        MenuManager.callFileOperationFolderSelector(act, excludeFolderID, targetRequestCode);

    }

    /**
     * Sets the target and starts at once, so the type, sources and collection must already be
     * stored, for example by callFileOperationFolderSelector; a null name only logs.
     */
    public void doCopyMoveOperation(String newFolderName) {
        if (newFolderName != null) {
        	setTargetFolderPath(newFolderName);
            fileOperationStart();
        } else {
            if (Constants.DEBUG) Log.w(TAG, "[HTCAlbum][FileOperationManager][doFileOperationWithCreateNewFolder] newFolderName is null.");
        }
    }


    /**
     * On confirm, the chosen folder and type are stored and the multiple-item picker is opened
     * with request code 6001; nothing starts until a caller later calls fileOperationStart.
     */
    private FileOperationDialogManager.IDeleteRenameDialogListener createCopyMoveDialogCallBack = new FileOperationDialogManager.IDeleteRenameDialogListener() {
        @Override
        public void onConfirm(GalleryCollection sourceAlbumCollection, String newAlbumName, PROCESS_TYPE type) {
            // Without a fragment or activity the confirm does nothing, and neither the target nor
            // the type is stored.
            if(mFragment == null){
                return;
            }
            Activity act = mFragment.getActivity();
            if (act == null) {
                return;
            }
            setTargetFolderPath(newAlbumName);
            setOperationType(type);
            Intent intent = new Intent();
            intent.setAction("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS");
            intent.setType("*/*");
            intent.putExtra("key_request_collection", true);
            intent.putExtra("key_exclude_virtual_albums", true);
            intent.putExtra("disable_zoe_conversion", true);
            intent.putExtra("key_request_native_uri", false);
            intent.putExtra("key_int_supported_service_types", 1);
            intent.putExtra("key_exclude_raw_info", false);
            try {
                act.startActivityForResult(intent, 6001);
            } catch (Exception e) {
                Log.w(TAG,"[onConfirm] exception: "   + e);
            }
        }
        @Override
        public void onCancel() {
        }
        @Override
        public void onDismiss() {
        }
    };
    
    /**
     * Created on demand by initCreateAlbumHelper, paused by cancel and cleared but kept by
     * release.
     */
    PickerFolderCreateHelper mCreateAlbumHelper = null;

    /**
     * Needs a non-null fragment; once created, the same helper is returned on every later call.
     */
    public void initCreateAlbumHelper() {
        if (mCreateAlbumHelper == null) {
            mCreateAlbumHelper = new PickerFolderCreateHelper(mFragment.getActivity(), new CreateAlbumCallback());
        }
    }

    private class CreateAlbumCallback implements PickerFolderCreateHelper.IPickerFolderCreateResultCallback {

        @Override
        public void onResult(int resultCode, String targetFolderLocation) {
            // Any result other than RESULT_OK is ignored; on OK the copy/move dialog for the new
            // folder is shown through the fragment's manager.
            if (resultCode == Activity.RESULT_OK) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "[CreateAlbumCallback] targetFolderLocation = " + targetFolderLocation);
                }
                HtcDialogFragment dialogFrag = createCopyMoveDialog(targetFolderLocation, createCopyMoveDialogCallBack);
                if (dialogFrag != null) {
                    dialogFrag.show(mFragment.getFragmentManager(), "FileOperationManager");
                }
            }
        }
    }

    /**
     * Scans running services for FileOperationService by class name. If one is found, the stored
     * kind, 1 for move and 2 for copy, picks the toast, and true is returned even when the stored
     * value is 0 and no toast is shown. A null activity or a SecurityException returns false.
     */
    public static boolean isFileOperationServiceRunning(Activity activity, PROCESS_TYPE task) {
        if (activity != null) {
            ActivityManager mgr = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            String serviceName = FileOperationService.class.getName();
            try {
                for (ActivityManager.RunningServiceInfo info : mgr.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceName.equals(info.service.getClassName())) {
                        SharedPreferences prefs = activity.getSharedPreferences("com.htc.file_operation_preference", 0);
                        int task_type = prefs.getInt("FileOperationTask", 0);
                        if(task_type ==  1){
                            if (task == PROCESS_TYPE.TYPE_MOVE) {
                                Toast.makeText(activity, activity.getString(R.string.file_operation_choose_move_when_doing_move), Toast.LENGTH_LONG).show();
                            } else if (task == PROCESS_TYPE.TYPE_COPY) {
                                Toast.makeText(activity, activity.getString(R.string.file_operation_choose_copy_when_doing_move), Toast.LENGTH_LONG).show();
                            }
                        }else if(task_type ==  2){
                            if (task == PROCESS_TYPE.TYPE_MOVE) {
                                Toast.makeText(activity, activity.getString(R.string.file_operation_choose_move_when_doing_copy), Toast.LENGTH_LONG).show();
                            } else if (task == PROCESS_TYPE.TYPE_COPY) {
                                Toast.makeText(activity, activity.getString(R.string.file_operation_choose_copy_when_doing_copy), Toast.LENGTH_LONG).show();
                            }
                        }
                        return true;
                    }
                }
            } catch (SecurityException se) {
                Log.w(TAG, "[isFileOperationServiceRunning] getRunningServices has SecurityException");
            }
        }
        return false;
    }

    /**
     * Turns delete events into callback events for TYPE_DELETE_FOLDER: end is reported as 427360,
     * cancel as 427365, both with no bundle.
     */
    private class DeleteListener implements DeleteManager.DeleteCallbackListener {

        @Override
        public void onDeleteStart() {
            if (mFileOPCallBack != null) mFileOPCallBack.onFileOperationBegin(PROCESS_TYPE.TYPE_DELETE_FOLDER);

        }

        @Override
        public void onDeleteEnd() {
            if (mFileOPCallBack != null) mFileOPCallBack.onFileOperationEnd(PROCESS_TYPE.TYPE_DELETE_FOLDER, 427360, null);

        }

        @Override
        public void onDeleteCancel() {
            if (mFileOPCallBack != null) mFileOPCallBack.onFileOperationEnd(PROCESS_TYPE.TYPE_DELETE_FOLDER, 427365, null);
        }

        @Override
        public boolean requestReloadAdapter() {
            // Always asks DeleteManager to reload the adapter after a delete.
            return true;
        }

        @Override
        public void onDismissDeleteAll() {
        }

    }

    /**
     * Registered only on move and copy tasks; every end, cancel, cleanup or failure update
     * dismisses the progress dialog, and start posts the message that creates it.
     */
    class DialogUIUpdateListener implements FileOperationTask.IUIUpdateListener {
        @Override
        public void cleanUI() {
            if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][cleanUI]");           
            cancelProgressDialog(mProgressDialog);
        }

        @Override
        public void onUpdateUIWhenCancelTask() {
            if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][onUpdateUIWhenCancelTask]");
            cancelProgressDialog(mProgressDialog);
        }

        @Override
        public void onUpdateUIWhenStartFileOperation(PROCESS_TYPE mTaskType) {
            if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][onUpdateUIWhenStartFileOperation] mTaskType = " + mTaskType);
            switch (mTaskType) {
                case TYPE_MOVE:
                    if (mHandler != null) {
                        mHandler.removeMessages(10000);
                        mHandler.sendEmptyMessage(10000);
                    }                   
                    break;
                case TYPE_COPY:
                    if (mHandler != null) {
                        mHandler.removeMessages(10001);
                        mHandler.sendEmptyMessage(10001);
                    }
                    break;
                default:
                    break;

            }

        }

        @Override
        public void onUpdateUIWhenDoingFileOperation(PROCESS_TYPE mTaskType, int total, int done) {
            // Float division gives the percentage, for example 3 done of 12 gives 0.25 * 100 = 25.
            // A total of 0 does not throw, because 0/0 gives NaN, which casts to 0.
            int mCountProcess = (int) (((float) done / total) * 100);
            // Updates arriving before the Handler has built the dialog, or after it was dismissed,
            // are dropped.
            if(mProgressDialog != null){
                mProgressDialog.setProgress(mCountProcess);
            }
        }

        @Override
        public void onUpdateUIWhenEndFileOperation(PROCESS_TYPE mType) {
            if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][onUpdateUIWhenEndFileOperation]");
            cancelProgressDialog(mProgressDialog);

        }

        @Override
        public void onUpdateUIWhenStorageFullorOperationFail(PROCESS_TYPE type, Integer errorResult, Boolean processType) {
            if (Constants.DEBUG) Log.d(TAG, "[HTCAlbum][FileOperationManager][onUpdateUIWhenStorageFullorOperationFail] ");
            cancelProgressDialog(mProgressDialog);
        }           
    }
}
