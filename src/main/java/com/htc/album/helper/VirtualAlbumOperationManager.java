/*
 * Runs add-to, rename and tag operations on virtual albums in two stages. The static
 * startVirtualOperation puts the operation type and selected media into a bundle and opens a
 * picker or the tag editor activity. An instance's doOperation later does the work: add-to and
 * both tag types go straight to a background OperationTask, while rename first shows a name dialog
 * whose OK result reaches onButtonClickResult, merges into mResultData and starts the task. The
 * task reads mOperationType, mSourceCollection, mActivity and mCollectionManager from the outer
 * instance, splits media into local ids and cloud content ids, calls the collection manager, and
 * reports begin and end through IOperationCallback. Starting a task first cancels any running one,
 * and onPause cancels it too.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Handles user operations on virtual albums and tags - add-to, rename, add tag, rename tag.<br>
 */
public class VirtualAlbumOperationManager implements VirtualAlbumCreateHelper.OnButtonClickCallback {
    private static final String TAG = "VirtualAlbumOperationManager";

    /**
     * -1 means no operation is set; cleanData puts it back to -1, and doInBackground logs an
     * unknown type if a task runs with it.
     */
    private int mOperationType = -1;
    private Activity mActivity = null;
    /**
     * Static, so every manager instance in the process shares this one task slot, and
     * checkAndRunTask cancels whatever task it holds, whichever instance started it.
     */
    private static OperationTask mOperationTask = null;
    /**
     * Set to null by onDestroy; doRemove and doRenameTag test for null, while the add and rename
     * paths end up in their catch blocks and report failure.
     */
    private CollectionManager<? extends AlbumCollection> mCollectionManager = null;
    private IOperationCallback mOperationCallback = null;
    /**
     * Holds only the rename dialog from type 10002; onPause dismisses it while the activity is not
     * finishing.
     */
    private DialogFragment mDialogFragment = null;
    /**
     * Passed to every task as its only parameter. Dialog results merge into it without clearing,
     * so keys from earlier operations stay until a 10001 call, or a 10005 or 10006 call with a
     * non-null bundle, clears it.
     */
    private Bundle mResultData = null;

    //the source collection to add-to or rename
    private AlbumCollection mSourceCollection = null;

    /**
     * Both methods are called from doInBackground, so they run on the task's worker thread, not
     * the UI thread.
     */
    public interface IOperationCallback {
        void onOperationBegin(int type);
        /**
         * result is 1 for success, 2 for failure and 3 for cancelled; count is non-zero only for
         * type 10005, where it is the number of new plus existing tags applied.
         */
        void onOperationEnd(int type, int result, int count);
    }

    /**
     * The result bundle is created once here and reused by every later operation of this instance.
     */
    public VirtualAlbumOperationManager(Activity activity, CollectionManager<? extends AlbumCollection> manager) {
        mActivity = activity;
        mCollectionManager = manager;
        mResultData = new Bundle();
    }

    /**
     * After this a newly started task finds a null activity at the start of doInBackground and
     * returns failure without calling either callback.
     */
    public void onDestroy() {
        mActivity = null;
        mCollectionManager = null;
        mOperationCallback = null;
        cleanData();
    }

    /**
     * mActivity must still be set here, so this must run before onDestroy; cancelling the task
     * keeps an operation from going on after the screen is paused.
     */
    public void onPause() {
        if (!mActivity.isFinishing() && mDialogFragment != null) {
            mDialogFragment.dismiss();
        }
        checkAndStopTask();
    }

    /**
     * Only the type and source are reset; the callback, dialog and mResultData keep their values.
     */
    private void cleanData() {
        mOperationType = -1;
        mSourceCollection = null;
    }

    /**
     * Trigger add-to, rename or tag command
     * @param type - (ADD_TO, RENAME, ...)
     * @param collection - source collection to operation
     * @param callback
     * @param bundle - if needed, can give bundle
     */
    public synchronized void doOperation(int type, AlbumCollection collection, IOperationCallback callback, Bundle bundle) {
        // Rename needs the source collection both for the dialog title and later in doRename, so a
        // null one returns before any field changes.
        if (type == 10002 && collection == null) {
            Log.w(TAG, "[doOperation]source collection is null " + collection);
            return;
        }
        cleanData();
        mOperationType = type;
        mSourceCollection = collection;
        mOperationCallback = callback;
        Log.d(TAG, "[doOperation]type " + mOperationType);
        switch (mOperationType) {
        case 10001:
            // Add-to replaces the shared data with the caller's bundle, which has to carry
            // collection_info or key_target_name plus key_selected_media or the EXTRA_STREAM list
            // read by doAddTo.
            mResultData.clear();
            mResultData.putAll(bundle);
            checkAndRunTask();

            break;
        case 10002:
            String title = mSourceCollection.getDisplayName();
            // No task starts here; the work runs only when the dialog reports RESULT_OK with a
            // non-null bundle to onButtonClickResult.
            mDialogFragment = VirtualAlbumCreateHelper.showVirtualAlbumCreateDialog(mActivity,
                        mOperationType, title, this);

            break;
        case 10005:
        case 10006:
            // With a null bundle the tag operation runs on whatever mResultData still holds from
            // earlier calls.
            if (bundle != null) {
                mResultData.clear();
                mResultData.putAll(bundle);
                Log.d(TAG, "[doOperation] bundle " + bundle.toString());
            }
            checkAndRunTask();

            break;
        default:
            // The unknown type stays stored in mOperationType, but no dialog or task is started.
            Log.w(TAG, "[doOperation]unknown type " + mOperationType);
            break;
        }
    }

    /**
     * When a bundle is passed it is changed in place; the media and type written here are what the
     * tag editor and the pickers receive.
     */
    public static void startVirtualOperation(Activity activity, int type, AlbumCollection collection, GalleryMedia media, Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }
        bundle.putParcelable("key_selected_media", media);
        bundle.putInt("fileop_type", type);
        Log.w(TAG, "[startVirtualOperation] type " + type);
        switch (type) {
        case 10001:
            // A multi-selection is detected only by the presence of an EXTRA_STREAM list, not by
            // its size.
            boolean isMultiItemSelected = bundle.getParcelableArrayList(Intent.EXTRA_STREAM) != null;
            // With one media or a multi-selection already made, the user goes straight to choosing
            // a target album; otherwise the media picker opens first.
            if(media != null || isMultiItemSelected) {
                launchVirtualAlbumPicker(activity, collection, bundle);
            } else {
                launchMultiItemPicker(activity, collection, bundle);
            }
            // The profile count is logged only when no multi-selection was passed, so a
            // single-media or picker launch counts once.
            if(!isMultiItemSelected)
                UserProfilingLog.logUserAccessCount(UserProfilingLog.PROFILE.FILE_OPERATION, "add_to_album");

            break;
        case 10003:
            launchMultiItemPicker(activity, collection, bundle);

            break;
        case 10004:
            callAddTagMultiItemFolderPicker(activity, bundle);

            break;
        case 10005:
        case 10006:
            launchAddTagsActivity(activity, bundle);

            break;
        // Other types, 10002 included, start nothing here; rename runs only through doOperation.
        default:

            break;
        }
    }

    private static void launchMultiItemPicker(Activity activity, AlbumCollection collection, Bundle bundle) {
        // Both activity and collection are needed, since the collection is sent as
        // collection_info.
        if (activity == null || collection == null) {
            return;
        }
        Intent intent = new Intent();
        intent.putExtra("from_gallery", true);
        intent.setType("*/*");
        Bundle extraBundle = new Bundle();
        extraBundle.putParcelable("collection_info", collection);
        extraBundle.putBoolean("show_drm_all", true);
        extraBundle.putBoolean("disable_zoe_conversion", true);
        extraBundle.putBoolean("request_image_index", true);
        extraBundle.putBoolean("key_boolean_picker_include_cloud_video", true);
        // The caller's keys are copied over the defaults, so any default key the caller also sets,
        // collection_info included, takes the caller's value.
        if (bundle != null) {
            extraBundle.putAll(bundle);
            // Ensures picker_scene is always present as an int: an absent key reads as 0 and is
            // stored as 0.
            extraBundle.putInt("picker_scene", bundle.getInt("picker_scene"));
        }
        intent.putExtras(extraBundle);
        intent.setAction("com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM");
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[launchMultiItemPicker] exception: " + e);
        }
        Log.d(TAG, "[launchMultiItemPicker]");
    }

    private static void launchVirtualAlbumPicker(Activity activity, AlbumCollection collection, Bundle bundle) {
        Intent intent = new Intent();
        intent.setType("*/*");
        intent.setAction("com.htc.album.ACTION_PICK_VIRTUAL_ALBUM");
        intent.putExtra("from_gallery", true);
        // putExtras below copies the bundle, and the fileop_type that startVirtualOperation put in
        // it replaces this 71 in the intent.
        intent.putExtra("fileop_type", 71);
        intent.putExtra("key_boolean_picker_include_cloud_video", true);
        intent.putExtra("show_drm_all", true);
        // The id filter is added only for a virtual source collection; a null or non-virtual one
        // adds no filter.
        if (collection != null && collection.isVirtual()) {
            String id = collection.getId();
            intent.putExtra("filter_folder_bucketid", id);
        }
        if (bundle == null) {
            bundle = new Bundle();
        }
        // collection_info is stored even when the collection is null.
        bundle.putParcelable("collection_info", collection);
        intent.putExtras(bundle);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "[launchVirtualAlbumPicker] exception: " + e);
        }
        Log.d(TAG, "[launchVirtualAlbumPicker]");
    }

    @Override
    public void onButtonClickResult(int result, Bundle bundle) {
        switch (result) {
        case Activity.RESULT_OK:
            // An OK result without a bundle neither merges data nor starts a task.
            if (bundle != null) {
                // Merges without clearing, so keys from earlier operations remain; doRename reads
                // data_result_name from here.
                mResultData.putAll(bundle);
                checkAndRunTask();
            }

            break;
        case Activity.RESULT_CANCELED:

            break;
        default:
            Log.w(TAG, "[onButtonClickResult]unknown reuslt code " + result);
            break;
        }
    }

    /**
     * A non-static inner class: it reads the outer fields while running, so a doOperation call
     * made meanwhile changes the type and source it sees.
     */
    private class OperationTask extends AsyncTask<Bundle, Void, Integer> {
        private static final String TAG = "OperationTask";

        @Override
        protected Integer doInBackground(Bundle... params) {
            // 1 = success, 2 = failure, 3 = cancelled
            int result = 2;
            // Copying to a local keeps the null check and the isFinishing call on the same
            // reference even if onDestroy clears the field in between.
            Activity act = mActivity;//copy to local
            // This early return skips both callbacks, so the listener never hears of the attempt.
            if ( act == null || act.isFinishing()) {
                Log.w(TAG, "[doInBackground]activity is null or finish " + act);
                return result;
            }
            if (isCancelled()) {
                result = 3;
                return result;
            }
            if (mOperationCallback != null) {
                mOperationCallback.onOperationBegin(mOperationType);
            }
            long time = SystemClock.elapsedRealtime();

            // Type 10002 runs doRename; an unknown type leaves result at 2 but still reaches the
            // end callback.
            switch (mOperationType) {
            case 10001:
                result = doAddTo(params[0]) ? 1 : 2;

                break;
            case 10002:
                result = doRename(params[0]) ? 1 : 2;

                break;
            case 10005:
                result = doAddTag(params[0]) ? 1 : 2;

                break;
            case 10006:
                result = doRenameTag(params[0]) ? 1 : 2;
                break;
            default:
                Log.w(TAG, "[doInBackground]unknown type " + mOperationType);
                break;
            }
            Log.d(TAG, "[performance][doInBackground]total time " + (SystemClock.elapsedRealtime() - time));
            // A cancel that arrives after the work finished still reports 3, although changes may
            // already be saved.
            if (isCancelled()) {
                result = 3;
            }
            if (mOperationCallback != null) {
                int count = 0;
                // For example, 2 new tag names and 3 existing tags give a count of 5; removed tags
                // are not counted.
                if (mOperationType == 10005) {
                    if (params[0] != null) {
                        ArrayList<String> tagNew = params[0].getStringArrayList("key_selected_tags_new");
                        ArrayList<GalleryCollection> tagAdd = params[0].getParcelableArrayList("key_selected_tags_add");
                        if (tagNew != null) {
                            count += tagNew.size();
                        }
                        if (tagAdd != null) {
                            count += tagAdd.size();
                        }
                    }
                    Log.w(TAG, "[doInBackground] new/add tag count " + count);
                }
                mOperationCallback.onOperationEnd(mOperationType, result, count);
            }
            return result;
        }

        /**
         * New tags are created and filled first, then existing tags are filled, then tags are
         * removed. Results are ORed, so one successful add or remove makes the whole call true,
         * while a cancel between tags returns false even if earlier tags were already changed.
         */
        private boolean doAddTag(Bundle bundle) {
            boolean result = false;
            ArrayList<String> tagNewList = bundle.getStringArrayList("key_selected_tags_new");
            ArrayList<AlbumCollection> tagAddList = bundle.getParcelableArrayList("key_selected_tags_add");
            ArrayList<AlbumCollection> tagRemoveList = bundle.getParcelableArrayList("key_selected_tags_remove");
            GalleryMedia media = (GalleryMedia) bundle.getParcelable("key_selected_media");
            ArrayList<VirtualGalleryMedia> mediaListVirtual = bundle.getParcelableArrayList("key_selected_media_list");
            // The list from key_selected_media_list is copied as GalleryMedia so the same list
            // type serves the add and remove helpers.
            ArrayList<GalleryMedia> mediaList = mediaListVirtual != null ? new ArrayList<GalleryMedia>(mediaListVirtual) : null;
            int sizeNew = 0;
            if (tagNewList != null) {
                sizeNew = tagNewList.size() > 0 ? tagNewList.size() : 0;
            }
            int sizeAdd = 0;
            if (tagAddList != null) {
                sizeAdd = tagAddList.size();
            }
            int sizeRemove = 0;
            if (tagRemoveList != null) {
                sizeRemove = tagRemoveList.size();
            }
            // A media list takes precedence; the single media is used only when there is no list.
            // If neither is set, mediaList stays null and each add fails inside its catch block.
            if (mediaList == null && media != null) {
                mediaList = new ArrayList<>();
                mediaList.add(media);
            }
            for (int i = 0; i < sizeNew; i++) {
                if (isCancelled()) {
                    result = false;
                    return result;
                }
                // Each new tag name becomes a collection through createCollection with the
                // arguments 5 and collection_cloudtag_user before media is added to it.
                GalleryCollection newTag = mCollectionManager.createCollection(mActivity,
                        tagNewList.get(i), null, 5, "collection_cloudtag_user");
                result |= doAddTo(newTag, mediaList, bundle);
            }
            for (int i = 0; i < sizeAdd; i++) {
                if (isCancelled()) {
                    result = false;
                    return result;
                }
                result |= doAddTo(tagAddList.get(i), mediaList, bundle);
            }
            for (int i = 0; i < sizeRemove; i++) {
                if (isCancelled()) {
                    result = false;
                    return result;
                }
                result |= doRemove(tagRemoveList.get(i), mediaList, bundle);
            }
            return result;
        }

        /**
         * Returns the result of updateTagByCollection; the new name may be null when
         * key_selected_tag_rename is absent.
         */
        private boolean doRenameTag(Bundle bundle) {
            boolean result = false;
            String tagNew = bundle.getString("key_selected_tag_rename");
            GalleryCollection tagOld = (GalleryCollection) bundle.getParcelable("key_selected_collection");
            if (mCollectionManager != null && tagOld != null) {
                Collection data = tagOld.getData();
                // When the tag has no loaded data, updateCollection is called first, and getData
                // is then read again in the next call.
                if(data == null){
                    mCollectionManager.updateCollection(
                            tagOld,
                            tagOld.getSupportedMediaTypes(),
                            null);
                }
                result = mCollectionManager.updateTagByCollection(tagOld.getData(), tagNew, null);
            }
            return result;
        }

        /**
         * Starts as true and returns false only for a missing manager or a cancel; the remove
         * calls' outcomes do not change it.
         */
        private boolean doRemove(GalleryCollection collection, ArrayList<GalleryMedia> mediaList, Bundle bundle) {
            boolean result = true;
            if (mCollectionManager == null) {
                result = false;
                return result;
            }
            long[] mediaIDArray = null;
            String[] mediaCloudIDArray = null;
            boolean isLocalEmpty = false;
            boolean isCloudEmpty = false;
            int arraySize = 0;
            if (mediaList != null) {
                arraySize = mediaList.size();
            }
            if (arraySize > 0) {
                int id_index = 0;
                int cloud_index = 0;
                // Splits media into local ids and cloud content ids; each array is sized to the
                // full list and filled by its own index. For example, 5 entries with 2 cloud, 2
                // local and 1 null fill 2 slots in each array, which are then trimmed to length 2.
                for (int i = 0; i < arraySize; i++) {
                    GalleryMedia media = mediaList.get(i);
                    if (media == null) {
                        continue;
                    }
                    if (media.isCloud()) {
                        if (mediaCloudIDArray == null) {
                            mediaCloudIDArray = new String[arraySize];
                        }
                        mediaCloudIDArray[cloud_index++] = media.getContentId();
                    } else {
                        if (mediaIDArray == null) {
                            mediaIDArray = new long[arraySize];
                        }
                        mediaIDArray[id_index++] = media.Id();
                    }
                }
                if (isCancelled()) {
                    result = false;
                    return result;
                }
                isCloudEmpty = !(cloud_index > 0);
                if (!isCloudEmpty) {
                    if (isCancelled()) {
                        result = false;
                        return result;
                    }
                    // Trimming drops the unused tail slots so only real ids are passed on.
                    if (cloud_index != mediaCloudIDArray.length) {
                        String[] temp = new String[cloud_index];
                        System.arraycopy(mediaCloudIDArray, 0, temp, 0, cloud_index);
                        mediaCloudIDArray = temp;
                    }
                }
                isLocalEmpty = !(id_index > 0);
                if (!isLocalEmpty) {
                    if (id_index != mediaIDArray.length) {
                        long[] temp = new long[id_index];
                        System.arraycopy(mediaIDArray, 0, temp, 0, id_index);
                        mediaIDArray = temp;
                    }
                }
            }

            if (!isLocalEmpty) {
                mCollectionManager.removeFromCollection(mediaIDArray, collection, null);
            }
            if (!isCloudEmpty) {
                mCollectionManager.removeCloudFromCollection(mediaCloudIDArray, collection, null);
            }
            return result;
        }

        /**
         * The target is collection_info, or a new collection named by key_target_name from the
         * create dialog. Media is the single key_selected_media or else the EXTRA_STREAM list. Any
         * exception, such as a missing list, is logged and gives false.
         */
        private boolean doAddTo(Bundle bundle) {
            boolean result = false;
            try {
                GalleryCollection collection = (GalleryCollection) bundle.getParcelable("collection_info");
                if (collection == null) {
                    //means can't get from picker, need get target name from create dialog
                    String targetName = bundle.getString("key_target_name");
                    collection = mCollectionManager.createCollection(mActivity,
                            targetName, null, 4, "collection_album_user");
                }
                GalleryMedia single_media = (GalleryMedia) bundle.getParcelable("key_selected_media");
                ArrayList<GalleryMedia> mediaList = null;
                if (single_media == null) {
                    ArrayList<VirtualGalleryMedia> mediaListVirtual = bundle.getParcelableArrayList(Intent.EXTRA_STREAM);
                    // A null EXTRA_STREAM list makes this constructor throw, which the catch below
                    // turns into false.
                    mediaList = new ArrayList<>(mediaListVirtual);
                } else {
                    mediaList = new ArrayList<>(1);
                    mediaList.add(single_media);
                }
                result = doAddTo(collection, mediaList, bundle);
            } catch (Exception e) {
                Log.w(TAG, "[doAddTo]" + e.getMessage(), e);
            }
            return result;
        }

        /**
         * The result is the local outcome ORed with the cloud outcome, so it is true if either
         * part succeeded; null entries are skipped.
         */
        private boolean doAddTo(GalleryCollection collection, ArrayList<GalleryMedia> mediaList, Bundle bundle) {
            boolean result = false;
            long[] mediaIDArray = null;
            String[] mediaCloudIDArray = null;
            try {
                int arraySize = mediaList.size();
                int id_index = 0;
                int cloud_index = 0;
                for (int i = 0; i < arraySize; i++) {
                    GalleryMedia media = mediaList.get(i);
                    if (media == null) {
                        continue;
                    }
                    if (media.isCloud()) {
                        if (mediaCloudIDArray == null) {
                            mediaCloudIDArray = new String[arraySize];
                        }
                        mediaCloudIDArray[cloud_index++] = media.getContentId();
                    } else {
                        if (mediaIDArray == null) {
                            mediaIDArray = new long[arraySize];
                        }
                        mediaIDArray[id_index++] = media.Id();
                    }
                }
                if (isCancelled()) {
                    result = false;
                    return result;
                }
                boolean isLocalEmpty = true;
                if (id_index > 0) {
                    isLocalEmpty = false;
                }
                if (!isLocalEmpty) {
                    // For example, 5 entries with 3 local fill 3 of 5 slots, so the local array is
                    // cut to length 3 before adding.
                    if (id_index != mediaIDArray.length) {
                        long[] temp = new long[id_index];
                        System.arraycopy(mediaIDArray, 0, temp, 0, id_index);
                        mediaIDArray = temp;
                    }
                    result = doAddToLocal(collection, mediaIDArray, null);
                }
                boolean isCloudEmpty = true;
                if (cloud_index > 0) {
                    isCloudEmpty = false;
                }
                if (!isCloudEmpty) {
                    // A cancel here returns false even though local media may already have been
                    // added.
                    if (isCancelled()) {
                        result = false;
                        return result;
                    }
                    boolean cloudResult = false;
                    if (cloud_index != mediaCloudIDArray.length) {
                        String[] temp = new String[cloud_index];
                        System.arraycopy(mediaCloudIDArray, 0, temp, 0, cloud_index);
                        mediaCloudIDArray = temp;
                    }
                    cloudResult = doAddToCloud(collection, mediaCloudIDArray, null);
                    result |= cloudResult;
                }
            } catch (Exception e) {
                Log.w(TAG, "[doAddTo]" + e.getMessage(), e);
            }
            return result;
        }

        /**
         * Adds up to 30 ids in a single call and larger sets in batches of 30. For 75 ids the
         * batches start at 0, 30 and 60; the last has 15 ids, copied with copyOfRange. Exactly 60
         * ids give two full batches and end with current at 0.
         */
        private boolean doAddToLocal(GalleryCollection collection, long[] mediaIDArray, Bundle bundle) {
            boolean isSucess = false;
            try {
                int total_count = mediaIDArray.length;
                int current = total_count;
                int added_count = 0;
                long time = SystemClock.elapsedRealtime();
                if (total_count <= 30) {
                    added_count = mCollectionManager.addToCollection(mediaIDArray, collection, null);
                } else {
                    // add in batches of 30
                    int start = 0;
                    long[] mediaIDArray2 = new long[30];
                    // Cancellation is checked only between batches; stopping early still counts as
                    // success below.
                    while (!isCancelled() && current > 0) {
                        int to_add_count = 30;
                        if (current < 30) {
                            to_add_count = current;
                            mediaIDArray2 = Arrays.copyOfRange(mediaIDArray, start, total_count);
                        } else {
                            // Full batches reuse one 30-slot buffer; only the final partial batch
                            // gets a new, shorter array.
                            System.arraycopy(mediaIDArray, start, mediaIDArray2, 0, to_add_count);
                        }
                        int result_add = mCollectionManager.addToCollection(mediaIDArray2, collection, null);
                        added_count += result_add;
                        current = current - to_add_count;
                        start = start + to_add_count;
                    }
                }
                // Success means no exception was thrown; added_count is only logged, not compared
                // with total_count.
                isSucess = true;
                long time_spent = SystemClock.elapsedRealtime() - time;
                Log.d2(TAG, "[performance][doAddToLocal] time ", time_spent, ", result = ", isSucess, ", totalAddCount = ", added_count, ", totalMediaCount = ", total_count);
            } catch (Exception e) {
                isSucess = false;
            }
            return isSucess;
        }

        /**
         * Same batching as doAddToLocal, applied to cloud content ids with addCloudToCollection.
         */
        private boolean doAddToCloud(GalleryCollection collection, String[] mediaIDArray, Bundle bundle) {
            boolean isSucess = false;
            try {
                int total_count = mediaIDArray.length;
                int current = total_count;
                int added_count = 0;
                long time = SystemClock.elapsedRealtime();
                if (total_count <= 30) {
                    added_count = mCollectionManager.addCloudToCollection(mediaIDArray, collection, null);
                } else {
                    // add in batches of 30
                    int start = 0;
                    String[] mediaIDArray2 = new String[30];
                    while (!isCancelled() && current > 0) {
                        int to_add_count = 30;
                        if (current < 30) {
                            to_add_count = current;
                            mediaIDArray2 = Arrays.copyOfRange(mediaIDArray, start, total_count);
                        } else {
                            System.arraycopy(mediaIDArray, start, mediaIDArray2, 0, to_add_count);
                        }
                        int result_add = mCollectionManager.addCloudToCollection(mediaIDArray2, collection, null);
                        added_count += result_add;
                        current = current - to_add_count;
                        start = start + to_add_count;
                    }
                }
                isSucess = true;
                long time_spent = SystemClock.elapsedRealtime() - time;
                Log.d2(TAG, "[performance][doAddToCloud] time ", time_spent, ", result = ", isSucess, ", totalAddCount = ", added_count, ", totalMediaCount = ", total_count);
            } catch (Exception e) {
                isSucess = false;
            }
            return isSucess;
        }

        private boolean doRename(Bundle bundle) {
            boolean isSucess = false;
            try {
                //this function is only for renaming from create dialog!!
                long time = SystemClock.elapsedRealtime();
                // The new name comes from the dialog result merged into mResultData, and the
                // source is the collection stored by doOperation.
                String targetName = bundle.getString("data_result_name");
                Collection data = mSourceCollection.getData();
                // A source with no loaded data is refreshed through updateCollection before
                // renameCollection is called.
                if(data == null){
                    mCollectionManager.updateCollection(
                            mSourceCollection,
                            mSourceCollection.getSupportedMediaTypes(),
                            null);
                }
                mCollectionManager.renameCollection(mSourceCollection, targetName, null);
                isSucess = true;
                Log.d(TAG, "[performance][doRename] time " + (SystemClock.elapsedRealtime() - time));
                isSucess = true;
                Log.d2(TAG, "[doRename] mSourceName ", mSourceCollection.getDisplayName(), ", mSourceID ", mSourceCollection.getId(), ", targetName ", targetName);
            } catch (Exception e) {
                Log.w(TAG, "[doRename]" + e.getMessage(), e);
            }
            return isSucess;
        }
    }

    /**
     * The new task gets the same mResultData object, not a copy, so bundles merged later are
     * visible to a task that is still running.
     */
    private synchronized void checkAndRunTask() {
        checkAndStopTask();
        mOperationTask = new OperationTask();
        mOperationTask.execute(mResultData);
    }

    /**
     * cancel(true) may interrupt the worker thread; a task that is already cancelled is left in
     * the slot until the next run replaces it.
     */
    private synchronized void checkAndStopTask() {
        if (mOperationTask != null && !mOperationTask.isCancelled()) {
            mOperationTask.cancel(true);
            mOperationTask = null;
        }
    }

    /**
     * Every extra set here can be overridden by a key of the same name in the caller's bundle,
     * since putExtras is applied after them.
     */
    private static void callAddTagMultiItemFolderPicker(Activity activity, Bundle bundle) {
        if (activity == null) {
            Log.w(TAG, "[callAddTagMultiItemFolderPicker] illegal parameters");
            return;
        }
        Intent intentNewTag = new Intent();
        intentNewTag.setAction("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS");
        intentNewTag.setType("*/*");
        intentNewTag.putExtra("key_request_collection", true);
        intentNewTag.putExtra("disable_zoe_conversion", true);
        intentNewTag.putExtra("key_request_native_uri", false);
        intentNewTag.putExtra("key_boolean_picker_include_cloud_video", true);
        intentNewTag.putExtra("key_exclude_raw_info", false);

        intentNewTag.putExtras(bundle);
        try {
            activity.startActivity(intentNewTag);
        } catch (Exception e) {
            Log.w(TAG, "[callAddTagMultiItemFolderPicker] exception: " + e);
        }
    }

    /**
     * Opens the tag editor by explicit class name, passing the bundle that carries the media and
     * operation type.
     */
    private static void launchAddTagsActivity(Activity activity, Bundle bundle) {
        Intent intent = new Intent();
        intent.setClassName(activity, AddTagsActivity.class.getName());
        intent.putExtras(bundle);
        try {
            activity.startActivity(intent);
        } catch (Exception e) {
            Log.e(TAG, "[launchAddTagsActivity] null activity or launch fail!!", e);
        }
    }
}
