/*
 * Lets the user pick several media items and returns them to the calling activity, converting some
 * of them first when needed. onConfirm either starts a virtual album or tag operation and finishes
 * right away, or starts a ResultWorker thread that builds the result Intent off the UI thread and
 * talks back through posted messages (11025 shows the progress dialog, 11026 dismisses it, 11024
 * hands over the result). prepareResultData then runs startConversion for zoe or online items, or
 * calls sendResultBack directly. A canceled conversion result starts a HandleCoversionResult
 * thread, which splices the converted URIs into the pick list by index and posts 11027; that step
 * may chain an online conversion after a zoe one. onStop stops both threads and sets mGoStop, so
 * conversion results that arrive late are dropped.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.frameworks.base.interfaces.IFragmentDialog;

import java.util.ArrayList;

public class PickerMultiItemScene extends PickerMultiItemBaseScene {

    /**
     * Created anew on each onConfirm that reaches the worker branch, and nulled in onStop; the
     * message handlers and prepareResultData read its output intents.
     */
    private ResultWorker mWorker;

    // Result built by the worker, kept for the conversion flow.
    private Intent mPickerResult = null;
    /**
     * Merges a canceled conversion's output into the pick list on its own thread; onStop stops it
     * and clears it, and the 11027 handler only acts while it is not stopped.
     */
    private HandleCoversionResult mHandleCoversionResult ;

    /**
     * True from onStop until the next onResume; onConversionResult ignores any result while it is
     * set.
     */
    private boolean mGoStop = false;
    /**
     * When true, the worker puts file paths (strings) under EXTRA_STREAM instead of URIs; here it
     * is only restored from saved state and otherwise stays false.
     */
    private boolean mRequestWithFilePath = false;
    /**
     * Held so onDismissFragmentDialog can dismiss the same dialog it showed; null when no progress
     * dialog is up.
     */
    private HtcDialogManager.DLG_PROGRESS_LOAD mProgressDlg = null;

    @Override
    public String sceneIdentity() {
        return "PickerMultiItemScene";
    }

    @Override
    public void onEnterScene(Bundle savedInstanceState) {
        super.onEnterScene(savedInstanceState);
        // The flag is only restored when there is a saved bundle; a fresh entry keeps the default
        // false.
        if (savedInstanceState != null) {
            mRequestWithFilePath = savedInstanceState.getBoolean("file_request_with_file_path", false);
        }
    }

    @Override
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode(){
        return IndicatorImage.INDICATOR_MODE.MULTI_PICKER;
    }


    @Override
    public boolean onCreateFragmentDialog(final int resId, Bundle args) {
        boolean bHandle = false;
        // Only dialog id 11025, the worker's progress dialog, is built here; any other id falls
        // through to the super call below.
        if (resId == 11025) {
            // Returns false without asking super, because the dialog needs an activity for its
            // text and fragment manager.
            if(mSceneControl == null || mSceneControl.activityReference() == null){
                Log.d("PickerMultiItemScene","[PickerMultiItemScene][onCreateFragmentDialog] mSceneControl or Activity is null");
                return bHandle;
            }
            Activity context = mSceneControl.activityReference();
            String waitText = context.getString(R.string.gallery_wait_msg);
            mProgressDlg = new HtcDialogManager.DLG_PROGRESS_LOAD(new HtcDialogManager.IDialogListener2() {
                @Override
                public void onDismiss() {
                }

                @Override
                public boolean onBackPressed() {
                    // Back on the progress dialog cancels the worker: stopLoading removes a
                    // pending show message, posts the dismiss message and sets the stop flag, so
                    // the later 11024 message produces no result.
                    if(mWorker != null && !mWorker.isStop()){
                        mWorker.stopLoading();
                    }
                    return false;
                }

                @Override
                public void onCancel() {
                }
            }, waitText);

            if (mProgressDlg != null) {

                mProgressDlg.show(context.getFragmentManager(), "PickerMultiItemScene");
            }
            bHandle = true;
        }

        // Only delegates when this scene did not handle the id itself.
        bHandle = bHandle ? bHandle : super.onCreateFragmentDialog(resId, args);

        return bHandle;
    }

    @Override
    public boolean onDismissFragmentDialog(int resId) {
        boolean bHandle = false;
        // Clearing the field after dismissing means the next show always builds a new dialog
        // instance.
        if (11025 == resId) {
            bHandle = true;
            if (mProgressDlg != null) {
                mProgressDlg.dismiss();
            }
            mProgressDlg = null;
        }

        bHandle = bHandle ? bHandle : super.onDismissFragmentDialog(resId);
        return bHandle;
    }

    @Override
    protected String getConfirmText() {
        String confirmStr = "";
        // Falls back to an empty label while the scene has no activity.
        if(mSceneControl == null || mSceneControl.activityReference() == null){
            Log.d("PickerMultiItemScene","[PickerMultiItemScene][getConfirmText]: mSceneControl or activity is null!");
            return confirmStr;
        }
        confirmStr = mSceneControl.activityReference().getString(R.string.gallery_comm_next);
        return confirmStr;
    }

    @Override
    protected void onConfirm() {
        if (mAdapter == null) {
            Log.d("PickerMultiItemScene", "[HTCAlbum][PickerMultiItemScene][onConfirm]: mAdapter is null");
        } else {
            // do x times widget update lock/unlock, and animation lock.
            mAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);

            Activity activity = mSceneControl.activityReference();
            Intent intent = activity.getIntent();
            // If the extra is missing, -1 selects neither special branch, so the normal worker
            // path runs.
            int fileOpType = intent.getIntExtra("fileop_type", -1);

            // For 10001 the picked items go under EXTRA_STREAM in the intent's extras, together
            // with the adapter's collection, and the activity finishes at once with RESULT_OK and
            // no data.
            if(fileOpType == 10001){
                AlbumCollection collection = (AlbumCollection)mAdapter.getCollection();
                Bundle bundle = intent.getExtras();
                bundle.putParcelableArrayList(Intent.EXTRA_STREAM, PickerItemHelper.parseVirtualGalleryMedia(getPickList(false)));
                VirtualAlbumOperationManager.startVirtualOperation(activity, fileOpType, collection, null, bundle);

                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            else if(fileOpType == 10003
                    || fileOpType == 10004){
                // Codes 10003 and 10004 both open operation 10005 with all three tag flags false
                // and the picked media under "key_selected_media_list".
                Bundle data = new Bundle();
                data.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
                data.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, false);
                data.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, false);
                data.putParcelableArrayList("key_selected_media_list", PickerItemHelper.parseVirtualGalleryMedia(getPickList(false)));
                VirtualAlbumOperationManager.startVirtualOperation(activity, 10005, null, null, data);
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
            else {
                // The adapter update lock taken above is released in sendResultBack once the
                // result is returned.
                mWorker = new ResultWorker(mRequestWithFilePath, this);
                mWorker.start();
            }
        }
    }

    @Override
    protected String getSceneActionBarTitle() {
        String title = "";

        if (mSceneControl == null) {
            Log.d("PickerMultiItemScene", "[HTCAlbum][PickerMultiItemScene][getSceneActionBarTitle]: sceneControl is null");
            return title;
        }

        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            Log.d("PickerMultiItemScene", "[HTCAlbum][PickerMultiItemScene][getSceneActionBarTitle]: activity is null");
            return title;
        }

        // For example, a minimum pick count of 2 gives the select_multiple_photos title, and 0 or
        // 1 gives select_photos.
        if (getMinPickCount() > 1) {
            title = activity.getString(R.string.select_multiple_photos);
        } else {
            title = activity.getString(R.string.select_photos);
        }

        return title;
    }

    @Override
    public boolean onMessage(Message msg) {
        boolean bHandled = false;

        // With no scene control or no fragment, every message, including this scene's own ids,
        // goes to super.
        if (mSceneControl == null) {
            return super.onMessage(msg);
        }
        // Get fragment reference.
        Fragment fragmentReference = mSceneControl.mfragmentReference();
        if (fragmentReference == null) {
            return super.onMessage(msg);
        }

        switch (msg.what) {

            // Posted by the worker at the end of run; the stop check skips runs that were canceled
            // or hit OutOfMemoryError, since both leave mStop true and no result built.
            case 11024:
                if (mWorker != null && !mWorker.isStop()) {
                    prepareResultData(fragmentReference);
                }
                break;


            // Posted by the worker with a 600 ms delay, so the dialog only appears when loading is
            // slow.
            case 11025:
                if (fragmentReference instanceof IFragmentDialog)
                    ((IFragmentDialog) fragmentReference).showFragmentDialog(11025, null);
                break;

            // Dismisses dialog id 11025; it is posted both when the worker finishes and from
            // stopLoading.
            case 11026:
                if (fragmentReference instanceof IFragmentDialog)
                    ((IFragmentDialog) fragmentReference).dismissFragmentDialog(11025);
                break;

            // Posted by HandleCoversionResult after merging. need_check_online is still true only
            // after a zoe pass (type 1) on a pick that also has online items, so the online
            // conversion follows; otherwise the merged result is returned.
            case 11027:
                if(mHandleCoversionResult != null && !mHandleCoversionResult.isStop()){
                    boolean needCheckOnline =     mHandleCoversionResult.getPickerResult().getBooleanExtra("need_check_online", false);
                    if(needCheckOnline){
                        startConversion(fragmentReference,
                                202,
                                mWorker.getOnlineConversionIntent(),
                                2);
                    }
                    else{
                        sendResultBack(mSceneControl.activityReference(), mHandleCoversionResult.getPickerResult());
                    }
                }
                break;

            default:
                bHandled = super.onMessage(msg);
                break;
        }
        return bHandled;
    }

    private void prepareResultData(Fragment sceneOwner) {
        // Kept in the field so onConversionResult can reach the same intent when the conversion
        // activity returns.
        mPickerResult = mWorker.getPickerResultIntent();

        Intent pickerResult = mPickerResult;
        boolean hasZoe = false;
        boolean hasOnline = false;
        final boolean bDisableZoe = isDisableZoeConversion();
        Intent zoeIntent = mWorker.getZoeConversionIntent();
        Intent onlineIntent = mWorker.getOnlineConversionIntent();

        // check online here
        if(pickerResult != null){
            // The worker only adds these index lists when they are non-empty, so a non-null list
            // means at least one item needs conversion.
            ArrayList<Integer> listZoeIndex = pickerResult.getIntegerArrayListExtra("zoe_image_index_list");
            if(listZoeIndex != null){
                hasZoe = true;
            }
            ArrayList<Integer> listOnlineIndex = pickerResult.getIntegerArrayListExtra("online_image_index_list");
            if(listOnlineIndex != null){
                hasOnline = true;
                // Marks the result so that an online conversion follows once any zoe conversion is
                // done, through either the 11027 path or the RESULT_OK path.
                pickerResult.putExtra("need_check_online", true);  //if has online, we will check
            }
        }


        //  if has online
        if(hasOnline){
            // Zoe conversion runs first when both kinds are present. For example, a pick of [zoe,
            // cloud, plain] starts a type 1 conversion, and the online pass comes later because of
            // the flag set above.
            if(hasZoe && !bDisableZoe){
                // Without a network connection, only the no-connection dialog is shown; nothing is
                // converted or returned, so the scene stays open.
                if ((mSceneControl != null) && !HelperUtil.isNetworkConnectionActive(mSceneControl.activityReference())) {
                    showDialogNoConnection(mSceneControl.activityReference());
                }
                else{
                    int context = PickerUtil.getZoeConvertDialogStyle(getPickMode(), getZoeConvertType());
                    startConversion(sceneOwner, context,zoeIntent, 1);
                }
            }
            else{
                // Online items only, or zoe conversion disabled: this goes straight to a type 2
                // online conversion with dialog style 203.
                startConversion(sceneOwner,
                        203,
                        onlineIntent, 2);
            }
        }
        else if(hasZoe && !bDisableZoe) {
            int context = PickerUtil.getZoeConvertDialogStyle((getPickMode()), getZoeConvertType());
            startConversion(sceneOwner, context, zoeIntent, 1);
        }
         else{
            // Reached when nothing needs converting, or zoe items are present with zoe conversion
            // disabled and no online items, in which case they are returned unconverted; a null
            // result finishes with RESULT_CANCELED.
            sendResultBack(mSceneControl.activityReference(), pickerResult);
        }
    }

    private void showDialogNoConnection(final Activity activity) {
        HtcDialogManager.DLG_NO_CONNECTION dlg = new HtcDialogManager.DLG_NO_CONNECTION(new HtcDialogManager.IDialogListener() {

            @Override
            public void onDismiss() {

            }

            @Override
            public void onConfirm() {
                // Confirming only opens the wireless settings; the pick is not returned, so the
                // user confirms again once connected.
                AlbumLauncher.gotoWirelessConnection(activity);
            }

            @Override
            public void onCancel() {

            }
        });
        dlg.show(activity.getFragmentManager(), "");
    }

    @Override
    public void onResume(){
        super.onResume();
        // Lets conversion results be accepted again after a stop and restart.
        mGoStop = false;
    }

    /**
     * Removing the delayed 11025 first stops the progress dialog from popping up after the pause;
     * any dialog already shown is dismissed directly.
     */
    @Override
    public void onPause() {
        // remove waiting message
        onRemoveMessage(11025);
        // try to hide dialog immediately if possible
        if (mSceneControl != null) {
            Fragment fragment = mSceneControl.mfragmentReference();
            if (fragment != null && fragment instanceof IFragmentDialog) {
                ((IFragmentDialog) fragment).dismissFragmentDialog(11025);
            }
        }

        super.onPause();
    }





    @Override
    public void onStop(){
        // Set before stopping the threads so that a conversion result arriving during teardown is
        // already ignored.
        mGoStop = true;
        if(mWorker != null){
            // Stopping the worker makes the pending 11024 handling skip prepareResultData; the
            // reference is dropped either way.
            mWorker.stopLoading();
        }
        mWorker = null;

        if(mHandleCoversionResult != null){
            mHandleCoversionResult.stopHandleConversionResult();
            mHandleCoversionResult = null;
        }

        super.onStop();
    }

    @Override
    protected void onConversionResult(Intent outputIntent, Intent intent, int resultCode, int convertType) {


        // Results are dropped while stopped, or when there is no worker result to merge into.
        if (outputIntent == null || mPickerResult == null | mGoStop) {

            Log.d("PickerMultiItemScene", "[PickerMultiItemScene][onConversionResult]: Result/mPickerResult intent is null or mGoStop is true");
            return;
        }

        // check scene
        if (mSceneControl == null) {

            Log.d("PickerMultiItemScene", "[PickerMultiItemScene][onConversionResult]: mSceneControl is null");
            return;
        }

        switch (resultCode) {

            case Activity.RESULT_CANCELED:

                // A canceled result code still carries converted items here, and they are merged
                // into mPickerResult on a background thread; mGoStop is false at this point
                // because of the check above.
                mHandleCoversionResult = new HandleCoversionResult(mPickerResult, outputIntent, mGoStop,this, convertType);
                mHandleCoversionResult.start();
                break;

            case Activity.RESULT_OK:
                Log.d("PickerMultiItemScene", "[PickerMultiItemBaseScene][onConversionResult] : result code unkown ");

                // On RESULT_OK nothing is merged; the flag on the returned intent decides between
                // starting the online conversion and returning mPickerResult as it is.
                boolean needCheckOnline = outputIntent.getBooleanExtra("need_check_online", false);
                if(needCheckOnline){
                    startConversion(mSceneControl.mfragmentReference(),
                            202,
                            mWorker.getOnlineConversionIntent(),
                            2);
                }
                else{

                    sendResultBack(mSceneControl.activityReference(), mPickerResult);
                }
                break;
        }
    }
    @Override
    protected void onCancelConversion() {

        if (mSceneControl == null) {

            Log.d("PickerMultiItemScene", "[PickerMultiItemScene][onCancelConversion]: mSceneControl is null");
            return;
        }

        // A null result makes sendResultBack set RESULT_CANCELED and finish.
        sendResultBack(mSceneControl.activityReference(), null);
    }
    private void sendResultBack(Activity activity, Intent result) {
        // With a null activity nothing happens at all: no result is set, the adapter lock is not
        // released and nothing finishes.
        if (activity != null) {

            MediaListAdapter adapter = mAdapter;

            if (result != null) {

                // Rewrites the result's URIs to their native form and grants read permission,
                // using the calling intent's type.
                if (isRequestNativeUri()) {

                    PickerItemHelper.convertToNativeUri(result);
                    PickerItemHelper.grantMultiReadUriPermission(result, activity.getIntent().getType());
                }

                // For collection return
                boolean requestCollection = activity.getIntent().getBooleanExtra("key_request_collection", false);
                boolean isReturnTimelineAllMedia = activity.getIntent().getBooleanExtra("key_request_timeline_all_media_collection", false);
                if (true == requestCollection) {

                    GalleryCollection collection = null;
                    // The timeline collection takes priority; the adapter's collection is only
                    // used when the timeline one was not requested.
                    if (true == isReturnTimelineAllMedia){
                        collection = CollectionMaker.makeCollection(activity, 1
                                , "COLLECTION_TIMELINE_MEDIAS"
                                , "COLLECTION_TIMELINE_MEDIAS"
                                , "COLLECTION_TIMELINE_MEDIAS");

                    }
                    else if(adapter != null) {
                        collection = adapter.getCollection();
                    }
                    if (null != collection) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("collection_info", collection);
                        result.putExtras(bundle);
                    }
                }

                // For callers matched by isGoogleMultiplePicker, the result is repackaged by
                // createResultForGoogleMultiplePicker before it is set.
                if (PickerUtil.isGoogleMultiplePicker(activity.getIntent())) {

                    activity.setResult(Activity.RESULT_OK, PickerUtil.createResultForGoogleMultiplePicker(result));
                } else {

                    activity.setResult(Activity.RESULT_OK, result);
                }
            } else {
                activity.setResult(Activity.RESULT_CANCELED);
            }

            if (adapter != null) {
                // Releases the lock taken in onConfirm, on both the success and the cancel path.
                adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
            }

            activity.finish();
        }
    }

    // Worker Class
    private static class ResultWorker extends Thread {

        // set stop=true to let the Result Worker loop stop, and go end.
        boolean mStop = false;

        /**
         * Outputs of run; they are only set when the loop completes, and are read on the UI thread
         * after 11024 arrives.
         */
        Intent mZoeConversionIntent = null;
        Intent mOnlineConversionIntent = null;
        Intent mPickerResult = null;
        boolean mRequestWithFilePath = false;

        PickerMultiItemScene mScene = null;

        /**
         * The scene reference is used to read the pick list and to post messages back to the
         * scene.
         */
        public ResultWorker(boolean requestWithFilePath, PickerMultiItemScene scene) {

            mStop = false;
            mRequestWithFilePath = requestWithFilePath;
            mScene = scene;
        }

        @Override
        public void run() {
            Log.d("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run]: run++");

            // Show the loading dialog only if loading takes longer than the delay.
            mScene.onPostMessage(11025, null, 600);

            // zoeIndexList and onlineIndexList hold positions in the pick list, so a later
            // conversion can replace those entries by index.
            ArrayList<Integer> zoeIndexList = new ArrayList<Integer>(20);
            ArrayList<Uri> zoeImageList = new ArrayList<Uri>(20);
            ArrayList<Integer> onlineIndexList = new ArrayList<Integer>();
            ArrayList<GalleryMedia> onlineMediaList = new ArrayList<GalleryMedia>();
            // Iterates over a copy of the pick list, so later changes to the selection do not
            // affect this loop.
            ArrayList<PickerItemMedia> list = new ArrayList<PickerItemMedia>(mScene.getPickList(false));
            ArrayList<Uri> result = new ArrayList<Uri>();
            ArrayList<String> resultPath = new ArrayList<String>(20);
            int resultResource = 0;

            // Bit flags OR-ed together: 1 means images, 2 means videos, 3 means both.
            final int FLAG_INITIAL = 0;
            final int FLAG_IMAGE = 1;
            final int FLAG_VIDEO = 2;
            boolean requestCloudUri = false;
            // Any exception while reading the caller's intent leaves requestCloudUri false, so
            // cloud items are then marked for online conversion.
            try {
                requestCloudUri = PickerUtil.isRequstCloudUri(mScene.getSceneControl().activityIntent());
            } catch (Exception e){

            }

            // Starts at -1 and is incremented before the null check, so each index matches the
            // item's position in the pick list.
            int index = -1;
            for (PickerItemMedia item : list) {
                if (mStop) {
                    break;
                }
                index++;
                if (item == null) {
                    continue;
                }

                try {
                    Uri uri = item.getUri();
                    int i = index;
                    // Zoe wins over cloud. Cloud items are only marked when the caller did not ask
                    // for cloud URIs, and both kinds are still added to the result so a later
                    // conversion can replace them in place.
                    if (item.isZoe()) {
                        Log.d("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run] add zoe. index:" + i);
                        zoeIndexList.add(i);
                        zoeImageList.add(uri);
                    }else if(!requestCloudUri && item.isCloud()){
                        Log.d("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run] add cloud. index:" + i);
                        onlineIndexList.add(i);
                        onlineMediaList.add(item);
                    }
                    boolean isVideo = item.isVideo();
                    // Converted here for every item; HandleCoversionResult converts replaced URIs
                    // the same way.
                    if (mScene.isRequestNativeUri()) {
                        uri = MediaProviderHelper.convertToMPUri(uri, isVideo);
                    }
                    result.add(uri);

                    if (mRequestWithFilePath) {
                        resultPath.add(item.getDataPath());
                    }

                    // track whether images and/or videos were picked, for the result mime type.
                    if (item.isZoe() == false) {
                        resultResource |= (isVideo ? FLAG_VIDEO : FLAG_IMAGE);
                    }
                } catch (OutOfMemoryError e) {
                    Log.d("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run] Error: " + e);
                    mStop = true;
                    break;
                }
            }

            // ResultIntent construction.
            if (!mStop) {

                Log.d("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run]: Load completed!!");

                // The two conversion intents are always created on a completed run, even when
                // empty, so their getters return non-null afterwards.
                mPickerResult = new Intent();
                mZoeConversionIntent = new Intent();
                mOnlineConversionIntent = new Intent();
                // Each list is added only when it is non-empty, which prepareResultData relies on
                // to detect what needs conversion.
                if(zoeIndexList.size() > 0){
                    mPickerResult.putIntegerArrayListExtra("zoe_image_index_list", zoeIndexList);
                }
                if(onlineIndexList.size() > 0){
                    mPickerResult.putIntegerArrayListExtra("online_image_index_list", onlineIndexList);
                }
                if(zoeImageList.size() > 0){
                    mZoeConversionIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, zoeImageList);
                }
                try{
                if(onlineMediaList.size() > 0){
                    mOnlineConversionIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, onlineMediaList);
                }
                }catch (ClassCastException e){
                    Log.w("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run]: online list ClassCastException "+ e);
                }

                // Also return the picked index list.
                ArrayList<Integer> arrayList = new ArrayList<Integer>(mScene.getPickIndexList(true));
                mPickerResult.putIntegerArrayListExtra("picker_index_list", arrayList);

                // EXTRA_STREAM holds either strings or URIs, depending on the request flag.
                if (mRequestWithFilePath) {

                    mPickerResult.putStringArrayListExtra(Intent.EXTRA_STREAM, resultPath);
                } else {

                    mPickerResult.putParcelableArrayListExtra(Intent.EXTRA_STREAM, result);
                }


                String type = (resultResource == FLAG_IMAGE ?
                        "image/*" :
                        (resultResource == FLAG_VIDEO ? "video/*" :
                                (resultResource == FLAG_INITIAL ? null : "*/*")));
                mPickerResult.setType(type);
            } else {
                Log.d("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run]: Loading canceled!!");
            }

            // Dropping the pending show and posting the dismiss before 11024 keeps the progress
            // dialog from appearing after the result is handled.
            mScene.onRemoveMessage(11025);
            mScene.onPostMessage(11026, null, 0);
            mScene.onPostMessage(11024, null, 0);

            Log.d("PickerMultiItemScene", "[PickerMultiItemScene][ResultWorker][run]: run--");
        }
        public Intent getZoeConversionIntent(){
            return mZoeConversionIntent;
        }
        public Intent getOnlineConversionIntent(){
            return mOnlineConversionIntent;
        }
        public Intent getPickerResultIntent(){
            return mPickerResult;
        }
        /**
         * Called on the UI thread; the loop checks mStop once per item, and the 11024 handler then
         * skips the result.
         */
        public void stopLoading() {
            mScene.onRemoveMessage(11025);
            mScene.onPostMessage(11026);
            mStop = true;
        }

        public boolean isStop() {
            return mStop;
        }
    }



    private static class HandleCoversionResult extends Thread {
        Intent mPickerResult = null;
        Intent mCoversionResult = null;
        boolean mStop = false;
        PickerMultiItemScene mScene = null;
        /**
         * 1 selects the zoe index list and 2 the online index list; both the merge and the
         * need_check_online reset depend on it.
         */
        int mConvertType;
        public HandleCoversionResult(Intent pickerResult, Intent converionResult, boolean stop,
        PickerMultiItemScene scene, int convertType){
            mPickerResult = pickerResult;
            mCoversionResult = converionResult;
            mStop = stop;
            mScene = scene;
            mConvertType = convertType;
        }

        public void run(){
            ArrayList<Integer> listConvertIndex = null;
            // Any other type leaves the index list null, so nothing is replaced.
            if (mConvertType == 1){
                listConvertIndex = mPickerResult.getIntegerArrayListExtra("zoe_image_index_list");
            }
            else if (mConvertType == 2){
                listConvertIndex = mPickerResult.getIntegerArrayListExtra("online_image_index_list");

            }
            int sizeConvert = 0;
            if(listConvertIndex != null){
                sizeConvert = listConvertIndex.size();
            }
            // Converted URIs are matched to indices by order. For example, indices [0, 2] with
            // converted [u0, u2] replace entries 0 and 2 and leave entry 1 untouched.
            ArrayList<Uri> listSelections = mPickerResult.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            ArrayList<Uri> listConverted = mCoversionResult.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            //replace listSelection uri by listConverted uri in right position
            for(int i= 0; i < sizeConvert; i++){
                int itemIndex = listConvertIndex.get(i);
                Uri uri = listConverted.get(i);
                if (mScene.isRequestNativeUri()) {
                    uri = MediaManager.convertURI_MMPtoMP(uri);
                }
                Log.d2("PickerMultiItemScene", "[HandleCoversionResult] set ",itemIndex,"->",uri);
                listSelections.set(itemIndex,uri); //replace
            }
            // The merged list is written back into the same picker result intent that the scene
            // holds in mPickerResult.
            mPickerResult.putExtra(Intent.EXTRA_STREAM, listSelections);

            if(mConvertType == 2){
                // Clearing the flag after the online pass ends the chain; after a zoe pass it
                // stays, so the 11027 handler starts the online conversion.
                mPickerResult.putExtra("need_check_online", false);
            }

            // When stopped, the mime type is left as it was, but 11027 is still posted; its
            // handler then ignores it through isStop.
            if (!mStop) {
                // to handle mixture mode
                String zoeResultType = mCoversionResult.getType();
                String originType = mPickerResult.getType();
                // getPickerListMimeType merges the picker's image/video type with the conversion's
                // type, since the worker left zoe items out of the mime flags.
                String type = PickerUtil.getPickerListMimeType(originType, zoeResultType);
                mPickerResult.setType(type);
            }
            mScene.onPostMessage(11027);
        }
        public void stopHandleConversionResult(){
            mStop = true;
        }
        public boolean isStop() {
            return mStop;
        }
        public Intent getPickerResult(){
            return mPickerResult;
        }
    }
}
