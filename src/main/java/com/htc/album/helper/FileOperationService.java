/*
 * Runs gallery copy and move jobs as a started service and reports their progress through
 * notifications, toasts and a finish broadcast. A start intent brings the source collection, the
 * item URIs and indexes, the target path and the process type. These are stored in fields, handed
 * to a new FileOperationTask, and the task is executed with a UIUpdateListener attached.
 * FileOperationListener sends the finish broadcast and stops the service when the task ends. A
 * null intent means the system restarted the service, so RecoverTask rebuilds the same fields from
 * a cache and shared preferences and starts the task again. A cancel action or a storage broadcast
 * cancels the task that is running.
 */
package com.htc.album.helper;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.ObjectWriter.ObjectFormatter;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.MediaListCollectionManager;
import com.htc.album.helper.FileOperationManager.IFileOperationManagerCallBack;
import com.htc.album.helper.FileOperationManager.PROCESS_TYPE;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheStorage;
import com.htc.opensense2.album.util.HelperUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps at most one FileOperationTask at a time; the fields below hold the parameters of the
 * latest request and are read when a task is built.
 */
public class FileOperationService extends Service {
    /**
     * Holds the latest start id, so stopSelf(mServiceStartId) stops the service only if no newer
     * start request has arrived since.
     */
    private int mServiceStartId = -1;

    /* file operation task */
    private FileOperationTask mFileOPTask = null;
    /**
     * Created once in onCreate and passed to every task built by onNewCopyMoveTask; its end
     * callback is what stops the service.
     */
    private FileOperationListener mFileOperationListener = null;


    private Context mContext = null;
    private CollectionManager<? extends AlbumCollection> mCollectionManager = null;
    private GalleryCollection mSourceAlbumCollection = null;
    /**
     * Set either from the start intent or by RecoverTask from preferences; the recovery path fills
     * only URIs, not indexes.
     */
    private ArrayList<Uri> mDataSourceUriList = null;
    private ArrayList<Integer> mDataSourceIndexList = null;
    private String mDataTargetPath = null;
    /**
     * Stays TYPE_UNKNOWN until an intent or the recovered preference value sets it; with an
     * unknown type no progress notification is built.
     */
    private PROCESS_TYPE mCurrentProcessType = PROCESS_TYPE.TYPE_UNKNOWN;
    /**
     * The Zoe flag and frame index are forwarded to the task only when the flag is true and the
     * index is not negative.
     */
    private boolean mIsZoeMp4V2 = false;
    private int mSaveFrameIndex = 0 ;
    private int mNotificationColor = 0;
    /**
     * Set on the first storage broadcast while a task exists; nothing in this class clears it, so
     * the cancel in the receiver runs at most once per service instance.
     */
    private boolean mIsHandleStorageProblem = false;

    /**
     * Registered in onCreate and unregistered in onDestroy, so storage events are watched for the
     * whole life of the service.
     */
    private BroadcastReceiver mStorageDisconnectStatues = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started through intents; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        if (Constants.DEBUG) {
            Log.d("FileOperationService", "onCreate");
        }

        mContext = getApplicationContext();
        // The internal storage path is set up before any task or recovery reads or writes cache
        // files.
        CacheStorage.initInternalStoragePath(mContext);
        mFileOperationListener = new FileOperationListener();
        registerStorageStatusListener();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Constants.DEBUG) {
            Log.d("FileOperationService", "onStartCommand intent = " + intent);
        }
        // Recorded before any branch, so every stopSelf call below uses the id of this request.
        mServiceStartId = startId;
        // With START_STICKY the system may restart the service with a null intent; in that case
        // any stale progress notifications (1 move, 3 copy) are removed and the last job is
        // rebuilt from saved state.
        if (intent == null || mContext == null) {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "onStartCommand intent or Context is null");
            }
            // clear the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
                notificationManager.cancel(3);
            }
            // The recovery work runs in the background, and this method returns at once without
            // reading any extras.
            RecoverTask recoverTask = new RecoverTask();
            recoverTask.execute(0, 0, 0);
            return START_STICKY;
        } else if ("com.htc.intent.action.gallery_fileoperationcancel".equals(intent.getAction())) {
            if (Constants.DEBUG) {
                Log.i("FileOperationService", "start action FILE_OPERATION_CANCEL");
            }
            if (mFileOPTask != null) {
                // show the cancelling notification
                updateNotificationBarCancel();

                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                    notificationManager.cancel(3);
                }
                FileOperationHelper.fileOperationTaskCancel();
                // cancel(false) does not interrupt the running work; the helper's cancel flag set
                // just above is what tells the copy loop to stop, so the task can still finish and
                // report its end.
                mFileOPTask.cancel(false);
            } else {
                Log.i("FileOperationService", "mFileOPTask is null stop self");

                // clear the notification
                NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (notificationManager != null) {
                    notificationManager.cancel(1);
                    notificationManager.cancel(3);
                }

                // No task is running, so nothing else will call stopSelf for this request.
                stopSelf(mServiceStartId);
            }

            return START_STICKY;
        } else {
            if (mFileOPTask != null) {
                if (Constants.DEBUG) {
                    Log.d("FileOperationService", "onStartCommand previous task is exist cancel it.");
                }
                // A new request replaces a running one; cancel(true) may interrupt its worker
                // thread, and the reference is dropped before the fields are overwritten.
                mFileOPTask.cancel(true);
                mFileOPTask = null;
            }
        }

        // Source Album Collection
        GalleryCollection sourceCollection = (GalleryCollection) intent.getParcelableExtra("SourceAlbumCollection");
        // A fresh collection of the same source type, type, id and name is built and then filled
        // from the parceled one with clone, so the task gets an object made by CollectionMaker and
        // not the parceled instance.
        mSourceAlbumCollection = CollectionMaker.makeCollection(mContext, sourceCollection.getSourceType(), sourceCollection.getType(), sourceCollection.getId(), sourceCollection.getDisplayName());
        mSourceAlbumCollection.clone(sourceCollection);
        mCollectionManager = new MediaListCollectionManager(mContext, mSourceAlbumCollection);
        mDataSourceUriList = intent.getParcelableArrayListExtra("DataSourceUriList");
        mDataSourceIndexList = intent.getIntegerArrayListExtra("DataSourceIndexList");
        mDataTargetPath = intent.getStringExtra("DataTargetPath");
        // The serialized enum decides which notification ids and messages are used through the
        // rest of the job.
        mCurrentProcessType = (PROCESS_TYPE) intent.getSerializableExtra("CurrentProcessType");
        mIsZoeMp4V2 = intent.getBooleanExtra("IsZoeMp4V2", false);
        mSaveFrameIndex = intent.getIntExtra("SaveFrameIndex", 0);
        mNotificationColor = intent.getIntExtra("NotificationColor", 0);

        // create new file operation task
        mFileOPTask = onNewCopyMoveTask();
        if (mFileOPTask == null) {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "New file opration task is null. Stop service.");
            }

            // clear the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
                notificationManager.cancel(3);
            }

            stopSelf(mServiceStartId);
            return START_STICKY;
        }

        // The UI listener must be registered before execute, or the start and progress callbacks
        // would have nobody to update the notification bar.
        UIUpdateListener updateListener = new UIUpdateListener();
        mFileOPTask.registerUIUpdateListener(updateListener);

        // Example: a save frame index of 0 with the flag set is forwarded; an index of -1 or a
        // false flag leaves the task at its defaults.
        if (mIsZoeMp4V2 && mSaveFrameIndex > -1) {
            mFileOPTask.setZoeSeekIndexAndIsMP4V2(mSaveFrameIndex, mIsZoeMp4V2);
        }

        // start Copy/Move Task
        mFileOPTask.execute(0, 0, 0);
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Constants.DEBUG) {
            Log.d("FileOperationService", "onDestroy");
        }

        // Unregistered first, so a late storage broadcast cannot touch a task while the service is
        // being torn down.
        unregisterStorageStatusListener();

        if (mFileOPTask != null) {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "onDestroy mFileOPTask is not null");
            }
            // Detaching the listener stops a task that outlives the service from posting
            // notifications through this destroyed service.
            mFileOPTask.unregisterUIUpdateListener();
            mFileOPTask = null;
        }

        if (mFileOperationListener != null) {
            mFileOperationListener = null;
        }
    }

    /**
     * Builds a task from the current fields; both the start path and RecoverTask call it after
     * filling those fields.
     */
    private FileOperationTask onNewCopyMoveTask() {
        return new FileOperationTask(mContext, mCollectionManager, mSourceAlbumCollection, mDataSourceUriList, mDataSourceIndexList, mDataTargetPath, mFileOperationListener, mCurrentProcessType, mNotificationColor);
    }

    /**
     * recover Task
     */
    public class RecoverTask extends AsyncTask<Integer, Integer, Integer> {

        /**
         * Rebuilds the last job from state saved outside the intent, so the work continues after
         * the system restarts the service.
         */
        @Override
        protected Integer doInBackground(Integer... val) {
            // The first cached entry becomes the source collection; if the cache is empty the
            // field keeps its previous value, which after a restart is null.
            List<? extends ObjectFormatter> collectionList = AlbumCacher.readCache(FileOperationService.this, "FileOperationCache", "1", 6, 13);
            if (collectionList != null && collectionList.size() > 0) {
                mSourceAlbumCollection = (GalleryCollection) collectionList.get(0);
            }

            // The manager is created even when no collection was recovered, in which case it
            // receives a null collection.
            mCollectionManager = new MediaListCollectionManager(mContext, mSourceAlbumCollection);

            // Every value below is read from this preference file; missing keys fall back to
            // defaults, for example an image_size of 0 gives an empty URI list.
            SharedPreferences sp = getSharedPreferences("com.htc.file_operation_preference_recover", 0);
            if (sp != null) {

                mDataSourceUriList = new ArrayList<Uri>();
                int recoverSize = sp.getInt("image_size", 0);
                if (Constants.DEBUG) {
                    Log.w("FileOperationService", "[RecoverTask] recover media count " + recoverSize);
                }

                // Keys are "URI0", "URI1" and so on up to image_size - 1; empty or missing entries
                // are skipped, so the list can be shorter than the stored count.
                for (int index = 0; index < recoverSize; index++) {
                    String media = sp.getString("URI" + index, null);
                    if (!TextUtils.isEmpty(media)) {
                        mDataSourceUriList.add(Uri.parse(media));
                    }
                }

                mDataTargetPath = sp.getString("FileOperationTask_TargetPath", "");

                // Stored value 2 maps to copy and 1 to move; any other value, including the
                // default -1, leaves mCurrentProcessType unchanged.
                int processType = sp.getInt("FileOperationTask", -1);
                if (processType == 2) {
                    mCurrentProcessType = FileOperationManager.PROCESS_TYPE.TYPE_COPY;
                } else if (processType == 1) {
                    mCurrentProcessType = FileOperationManager.PROCESS_TYPE.TYPE_MOVE;
                }
                mIsZoeMp4V2 = sp.getBoolean("Zoe_is_mp4v2", false);
                mSaveFrameIndex = sp.getInt("Zoe_Seek_Index", 0);
                mNotificationColor = sp.getInt("notification_color", 0);
                // create new file operation task
                mFileOPTask = onNewCopyMoveTask();
                if (mFileOPTask == null) {
                    if (Constants.DEBUG) {
                        Log.d("FileOperationService", "New file opration task is null. Stop service.");
                    }

                    // clear the notification
                    NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (notificationManager != null) {
                        notificationManager.cancel(1);
                        notificationManager.cancel(3);
                    }

                    // Stops with the start id of the null-intent restart that launched this
                    // recovery.
                    stopSelf(mServiceStartId);
                    return null;
                }

                UIUpdateListener updateListener = new UIUpdateListener();
                mFileOPTask.registerUIUpdateListener(updateListener);

                if (mIsZoeMp4V2 && mSaveFrameIndex > -1) {
                    mFileOPTask.setZoeSeekIndexAndIsMP4V2(mSaveFrameIndex, mIsZoeMp4V2);
                }

                // Marks the task as resumed work so it can act differently from a fresh request.
                mFileOPTask.setIsRecoverCopyMoveTask(true);
                // start Copy/Move Task
                mFileOPTask.execute(0, 0, 0);
            }

            return null;
        }
    }

    /**
     * Called by the task at the start and end of its work; only the end matters here, and the
     * start callback does nothing.
     */
    private class FileOperationListener implements IFileOperationManagerCallBack {

        @Override
        public void onFileOperationBegin(PROCESS_TYPE type) {
        }

        @Override
        public void onFileOperationEnd(PROCESS_TYPE taskType, int isExecuteSuccessful, Bundle errorData) {
            // Other components learn the outcome from this broadcast: the task type, the integer
            // result and any error bundle.
            Intent intent = new Intent("com.htc.intent.action.gallery_fileoperationfinish");
            intent.putExtra("taskType", taskType);
            intent.putExtra("execute_result", isExecuteSuccessful);
            intent.putExtra("error_data", errorData);
            sendBroadcast(intent);

            // clear the notification
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.cancel(1);
                notificationManager.cancel(3);
            }

            // Stopping here, after the broadcast and the notification cleanup, is how a finished
            // job ends the service.
            FileOperationService.this.stopSelf(mServiceStartId);
        }
    }

    /**
     * Turns the task's progress events into notifications and toasts; one instance serves one
     * task.
     */
    class UIUpdateListener implements FileOperationTask.IUIUpdateListener {
        /**
         * Built once when the operation starts and reused for every progress update, so updates
         * before the start callback are skipped.
         */
        private Notification.Builder mUpdatingBuilder = null;

        @Override
        public void cleanUI() {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "cleanUI ++ ");
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Removes every notification this app has posted, including completion and error
                // ones, not only the progress entries.
                notificationManager.cancelAll();
            }
        }

        @Override
        public void onUpdateUIWhenCancelTask() {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "onUpdateUIWhenCancelTask ++ ");
            }

            // cancel Notification Bar
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                // Removes the "processing" notification posted when the user asked to cancel.
                notificationManager.cancel(6);
            }
        }

        @Override
        public void onUpdateUIWhenStartFileOperation(PROCESS_TYPE taskType) {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "onUpdateUIWhenStartFileOperation ++ ");
            }
            // get notification manager
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            // prepare to show notification
            mUpdatingBuilder = createUpdatingBuilder(taskType);

            // Nothing is shown if the builder could not be made, for example when the process type
            // is neither move nor copy.
            if (notificationManager == null || mUpdatingBuilder == null) {
                Log.w("FileOperationService", "onUpdateUIWhenStartFileOperation ++ notificationManager or mUpdatingBuilder is null");
            } else {

                Notification notification = mUpdatingBuilder.build();

                // Move progress uses id 1 and copy uses id 3, the same ids that the cancel,
                // failure and end paths remove; the handler then shows a one-time toast with the
                // same message.
                if (taskType == PROCESS_TYPE.TYPE_MOVE) {
                    notificationManager.notify(1, notification);
                    // trigger the show up toast
                    if (mHandler != null) {
                        mHandler.removeMessages(10000);
                        mHandler.sendEmptyMessage(10000);
                    }
                } else if (taskType == PROCESS_TYPE.TYPE_COPY) {
                    notificationManager.notify(3, notification);
                    // trigger the show up toast
                    if (mHandler != null) {
                        mHandler.removeMessages(10001);
                        mHandler.sendEmptyMessage(10001);
                    }
                }
            }
        }

        @Override
        public void onUpdateUIWhenDoingFileOperation(PROCESS_TYPE taskType, int totalDataSize, int completeDataSize) {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "onUpdateUIWhenStartFileOperationCopingOrMoving ++ ");
            }
            // Progress reuses the builder from the start callback and only changes its percentage
            // and bar.
            updateNotificationBarMoving(taskType, totalDataSize, completeDataSize);
        }

        @Override
        public void onUpdateUIWhenEndFileOperation(PROCESS_TYPE taskType) {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "onUpdateUIWhenEndFileOperation ++ ");
            }
            updateNotificationBarMoveEnd(taskType);
        }

        @Override
        public void onUpdateUIWhenStorageFullorOperationFail(PROCESS_TYPE taskType, Integer result, Boolean needShowToast) {
            if (Constants.DEBUG) {
                Log.d("FileOperationService", "onUpdateUIWhenStorageFullorOperationFail ++ needShowToast = " + needShowToast + " , result = " + result);
            }
            // When a toast is wanted only a message is shown and the notifications are left alone;
            // otherwise they are replaced by an error notification.
            if (needShowToast) {
                if (mContext == null) {
                    Log.w("FileOperationService", "onUpdateUIWhenStorageFullorOperationFail context is null");
                    return;
                }
                if (taskType == PROCESS_TYPE.TYPE_MOVE) {
                    // A duration of 1 is Toast.LENGTH_LONG.
                    Toast.makeText(mContext, R.string.file_operation_error_storage_full_move_message, 1).show();
                } else if (taskType == PROCESS_TYPE.TYPE_COPY) {
                    Toast.makeText(mContext, R.string.file_operation_error_storage_full_copy_message, 1).show();
                }
            } else {
                // clear notification
                NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    // All current notifications are cleared first, so only the error notification
                    // is left.
                    mNotificationManager.cancelAll();
                }

                // update notification while storage full
                updateNotificationWhenStorageFullorOperationFail(taskType, result);
            }
        }

        /**
         * Returns null for a missing context or an unknown task type; callers check for null
         * before they post anything.
         */
        private Notification.Builder createUpdatingBuilder(PROCESS_TYPE taskType) {

            Context context = mContext;
            Notification.Builder builder = null;
            String message = "";
            String action = "";

            if (context == null) {
                Log.w("FileOperationService", "[createNotificationBar] context is null");
                return null;
            }

            String unKnownPath = "";

            // A null target path is shown as an empty string in the message rather than failing
            // the string format.
            String targetPath = (mDataTargetPath == null) ? unKnownPath : mDataTargetPath;
            if (taskType == PROCESS_TYPE.TYPE_MOVE) {
                message = getString(R.string.file_operation_progress_move_message, targetPath);
                action = "com.htc.intent.action.gallery_show_moving_file";
            } else if (taskType == PROCESS_TYPE.TYPE_COPY) {
                message = getString(R.string.file_operation_progress_copy_message, targetPath);
                action = "com.htc.intent.action.gallery_show_copying_file";

            } else {
                Log.w("FileOperationService", "[createNotificationBar] unknown type: " + taskType);
                return builder;
            }

            Intent statusintent = new Intent(action);
            // Tapping the ongoing notification launches whatever activity handles the move or copy
            // action, clearing any activities that sit on top of it.
            statusintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // setOngoing(true) keeps the progress entry from being swiped away; the same text
            // serves as both the ticker and the content.
            builder = new Notification.Builder(context).setTicker(message).setSmallIcon(R.drawable.stat_sys_network_sharing).setOngoing(true)
                    .setShowWhen(true).setContentTitle(getString(R.string.gallery_comm_nn_gallery)).setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, statusintent, PendingIntent.FLAG_UPDATE_CURRENT));

            HelperUtil.setNotificationVisibilityAndColor(builder, mNotificationColor);

            return builder;
        }

        /**
         * Notification Bar Moving or Copying
         */
        private void updateNotificationBarMoving(PROCESS_TYPE taskType, int totalDataSize, int moveCompeletDataSize) {

            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (notificationManager == null || mUpdatingBuilder == null) {
                Log.w("FileOperationService", "[updateNotificationBarMoving] notificationManager or mNotificationBuilderForTransfer is null");
                return;
            }

            String contentTxt = "0%";
            if (totalDataSize != 0) {
                // Computed in float so integer division does not truncate to 0: 3 of 8 done gives
                // 0.375 * 100 = 37.5, shown as "37%".
                int percentage = (int) (((float) moveCompeletDataSize / totalDataSize) * 100);
                contentTxt = "" + percentage + "%";
            } else {
                Log.d("FileOperationService", "Total count is 0");
            }
            // setProgress takes the raw counts, so the bar and the percent text come from the same
            // two numbers; a total of 0 shows "0%" with an empty bar.
            Notification notification = mUpdatingBuilder.setContentInfo(contentTxt).setProgress(totalDataSize, moveCompeletDataSize, false).build();

            if (taskType == PROCESS_TYPE.TYPE_MOVE) {
                notificationManager.notify(1, notification);
            } else if (taskType == PROCESS_TYPE.TYPE_COPY) {
                notificationManager.notify(3, notification);
            }
        }

        /**
         * Notification Bar Move or Copy End
         */
        private void updateNotificationBarMoveEnd(PROCESS_TYPE taskType) {

            Context context = mContext;
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            if (context == null || notificationManager == null) {
                Log.w("FileOperationService", "[updateNotificationBarMoveEnd]context or notificationManager is null");
                return;
            }

            String message = "";
            int id = -1;
            // Completion uses id 2 for move and 4 for copy, separate from the progress ids 1 and
            // 3, so it survives the clearing of ids 1 and 3 in FileOperationListener.
            if (taskType == PROCESS_TYPE.TYPE_MOVE) {
                message = getString(R.string.file_operation_move_complete);
                id = 2;
            } else if (taskType == PROCESS_TYPE.TYPE_COPY) {
                message = getString(R.string.file_operation_copy_complete);
                id = 4;
            } else {
                Log.w("FileOperationService", "[updateNotificationBarMoveEnd]task type is " + taskType);
                return;
            }

            // An empty Intent is used for the content intent, so the completion entry has no
            // specific target; auto cancel removes it when tapped.
            Notification.Builder builder = new Notification.Builder(context).setContentTitle(getString(R.string.gallery_comm_nn_gallery))
                    .setSmallIcon(R.drawable.stat_sys_upload_complete).setAutoCancel(true).setShowWhen(true).setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT));

            HelperUtil.setNotificationVisibilityAndColor(builder, mNotificationColor);
            Notification notification = builder.build();

            notificationManager.notify(id, notification);
        }

        /**
         * Notification Bar Storage Full Or Operation Fail
         */
        private void updateNotificationWhenStorageFullorOperationFail(PROCESS_TYPE taskType, Integer result) {

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            String message = "";

            Context context = mContext;
            if (context == null || mNotificationManager == null) {
                Log.w("FileOperationService", "[updateNotificationWhenStorageFullorOperationFail] context or notificationManager is null");
                return;
            }
            // The result code selects the message: 427362 picks the storage-full text and 427361
            // the storage-problem text; any other code leaves the message empty.
            if (taskType == PROCESS_TYPE.TYPE_MOVE) {
                if (result == 427362) {
                    message = getString(R.string.file_operation_error_storage_full_move_message);
                } else if (result == 427361) {
                    message = getString(R.string.file_operation_error_storage_problem_move_message);
                }
            } else if (taskType == PROCESS_TYPE.TYPE_COPY) {
                if (result == 427362) {
                    message = getString(R.string.file_operation_error_storage_full_copy_message);
                } else if (result == 427361) {
                    message = getString(R.string.file_operation_error_storage_problem_copy_message);
                }
            }

            // BigTextStyle lets the notification expand to show the full error text.
            Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.stat_notify_error).setAutoCancel(true)
                    .setShowWhen(true).setContentTitle(getString(R.string.gallery_comm_nn_gallery))
                    .setContentText(message)
                    .setContentIntent(PendingIntent.getActivity(context, 0, new Intent(), PendingIntent.FLAG_UPDATE_CURRENT))
                    .setStyle(new Notification.BigTextStyle().bigText(message));

            HelperUtil.setNotificationVisibilityAndColor(builder, mNotificationColor);
            Notification notification = builder.build();

            // Errors always use id 5, so a later failure replaces the earlier one instead of
            // stacking.
            mNotificationManager.notify(5, notification);
        }
    }

    private void registerStorageStatusListener() {

        // The null check keeps the receiver from being registered twice.
        if (mStorageDisconnectStatues == null) {
            mStorageDisconnectStatues = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent == null || context == null) {
                        return;
                    }
                    String action = intent.getAction();
                    if (Constants.DEBUG) {
                        Log.i("FileOperationService", "registerStorageStatusListener, intent action: " + action);
                    }

                    // Acts only while a task exists, and only on the first storage event; the same
                    // handling as a user cancel, plus a storage-problem mark on the task.
                    if (mFileOPTask != null && !mIsHandleStorageProblem) {
                        mIsHandleStorageProblem = true;
                        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                        if (notificationManager != null) {
                            notificationManager.cancelAll();
                        }
                        FileOperationHelper.fileOperationTaskCancel();
                        // Set before cancel so the task can report the failure as a storage
                        // problem rather than a plain user cancel.
                        mFileOPTask.setStorageProblemState();
                        mFileOPTask.cancel(false);
                    }
                }
            };

            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(android.content.Intent.ACTION_MEDIA_UNMOUNTABLE);
            iFilter.addAction(android.content.Intent.ACTION_MEDIA_BAD_REMOVAL);
            iFilter.addAction(android.content.Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(android.content.Intent.ACTION_MEDIA_NOFS);
            iFilter.addAction(android.content.Intent.ACTION_MEDIA_REMOVED);
            iFilter.addAction(android.content.Intent.ACTION_MEDIA_SHARED);
            // Media state broadcasts carry a file: URI as their data, and a filter without this
            // scheme would not match them.
            iFilter.addDataScheme("file");
            registerReceiver(mStorageDisconnectStatues, iFilter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    private void unregisterStorageStatusListener() {
        if (mStorageDisconnectStatues != null) {
            unregisterReceiver(mStorageDisconnectStatues);
            mStorageDisconnectStatues = null;
        }
    }

    /**
     * Update Notificaiton When Cancel Operation
     */
    private void updateNotificationBarCancel() {
        // Posts notification id 6 to show that a cancel is in progress; it is removed by
        // onUpdateUIWhenCancelTask.
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        Context context = mContext;

        if (notificationManager == null || context == null) {
            Log.w("FileOperationService", "[updateNotificationBarCancel] notificationManager or context is null");
            return;
        }

        Notification.Builder builder = new Notification.Builder(context).setSmallIcon(R.drawable.stat_sys_network_sharing)
                .setAutoCancel(true)
                .setShowWhen(true)
                .setContentTitle(getString(R.string.gallery_comm_nn_gallery))
                .setContentText(getString(R.string.gallery_comm_st_processing));

        HelperUtil.setNotificationVisibilityAndColor(builder, mNotificationColor);
        Notification notification = builder.build();
        notificationManager.notify(6, notification);
    }

    /**
     * Shows the start toasts; callers remove any pending message of the same kind before they send
     * one, so repeated starts queue only one toast.
     */
    private final Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 10000:
                    // Reads mDataTargetPath when the message is handled, so a new request that
                    // arrives in between changes the path shown.
                    Toast.makeText(mContext, getString(R.string.file_operation_progress_move_message, mDataTargetPath), Toast.LENGTH_LONG).show();
                    break;
                case 10001:
                    Toast.makeText(mContext, getString(R.string.file_operation_progress_copy_message, mDataTargetPath), Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };
}
