/*
 * Runs a multi-select picker scene whose confirm action deletes, or removes, the picked media of
 * the bound collection and then finishes the host activity with a result. Binding the adapter
 * creates a DeleteManager that reports back to the inner listener. Confirming may first show a
 * cloud-delete dialog, then either hands the picked indexes straight to the manager or, for
 * burst-shot and selfie collections, runs a background check on them first. The listener and the
 * failed check post message codes 5024 or 5033, which onMessage turns into a RESULT_OK intent
 * before finishing the activity. The shared mStartDeleting flag blocks selection changes and the
 * base cancel while a delete is under way.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.BurstShotCollection;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

import java.util.ArrayList;

public class PickerDeleteScene extends PickerMultiItemBaseScene {
    /**
     * Created in onBindAdapter and released in onUnbindAdapter; stays null if the scene control or
     * adapter was missing at bind time, and onConfirm then does nothing.
     */
    private DeleteManager mDeleteMgr = null;
    /**
     * True from the start of deleteMedias until the listener reports end or cancel, or the burst
     * check fails; while true, item taps are ignored and onCancel skips the base cancel.
     */
    private boolean mStartDeleting = false;
    /**
     * Defaults to true only when no Bundle is given; a Bundle without the key yields false,
     * because getBoolean returns false for a missing key.
     */
    private boolean mIsShowBestIndicator = true;
    /**
     * Set only when a burst-shot or selfie delete starts; it makes the listener ask for an adapter
     * reload and makes the 5024 result carry the next cover id.
     */
    private boolean mIsBurstSelfieCollection = false;
    /**
     * Kept so onPause can cancel a showing confirmation; cleared on entry and when its positive
     * button is pressed.
     */
    private HtcAlertDialog mConfirmDialog;

    @Override
    public void onEnterScene (final Bundle args) 
    {
        if(args!=null){
            mIsShowBestIndicator = args.getBoolean("is_show_best_indicator");
        }
        mConfirmDialog = null;
        enableNoLimitForMaxPickCount();
        super.onEnterScene(args);

    }
    /**
     * Uses the burst-delete indicator for the burst-shot and selfie collection types, the plain
     * delete indicator for any other type, and UNKNOW while there is no adapter or collection.
     */
    @Override 
    protected IndicatorImage.INDICATOR_MODE getSceneIndicatorMode() {
        IndicatorImage.INDICATOR_MODE mode = IndicatorImage.INDICATOR_MODE.DELETE_PICKER;
        
        if(mAdapter != null && mAdapter.getCollection() != null) {
            String folderType = ((GalleryCollection)mAdapter.getCollection()).getType();
            if(("com.htc.HTCAlbum.BURST_SHOTS").equals(folderType) || ("com.htc.HTCAlbum.SELFIE").equals(folderType)){
                mode = IndicatorImage.INDICATOR_MODE.BURST_DELETE_PICKER;
            }
            else {
                mode = IndicatorImage.INDICATOR_MODE.DELETE_PICKER;
            }
        } else {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onBindAdapter]: mAdapter: "+mAdapter);
            mode = IndicatorImage.INDICATOR_MODE.UNKNOW;
        }
        return mode;
    }
    
    /**
     * Only the continuous-shot cover is focused, and only when the best indicator is enabled;
     * every other item is explicitly set to unfocused rather than left as it was.
     */
    @Override
    protected void onGridItem2DDataBindMedia(int arg0, IItemLayoutBinder view,GalleryMedia item) {
        super.onGridItem2DDataBindMedia(arg0, view, item);
        if(((GalleryMedia)item).isContinuousPhotoCover() && mIsShowBestIndicator){
            view.setFocused(true);
         }
        else{
            view.setFocused(false);
        }
    }
    @Override
    public void onBindAdapter() {
        super.onBindAdapter();
        if(mSceneControl == null || mAdapter == null) 
        {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onBindAdapter]: mSceneControl or mAdapter is null!");
            return;
        }
        final Fragment fragment = mSceneControl.mfragmentReference();
        // Rebuilt on every bind with the current fragment, collection and adapter, so deletes
        // always act on the adapter that is bound now.
        mDeleteMgr = new DeleteManager(fragment, mAdapter.getCollection(), mAdapter, new DeleteListener());
        invalidateControlBars();
    }

    @Override
    public void onUnbindAdapter() {
        // Stops any delete still in progress before the manager is released, then lets the base
        // unbind the adapter.
        if (mDeleteMgr!=null) {
            mDeleteMgr.cancelDeleteMedias();
            mDeleteMgr.release();
        }
        super.onUnbindAdapter();
    }

    @Override 
    public String sceneIdentity() {
        return "PickerDeleteScene";
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancel() rather than dismiss(), so the cancel listener set in onConfirm runs and unlocks
        // adapter updates.
        if (mConfirmDialog != null) {
            mConfirmDialog.cancel();
        }
    }
    
    /**
     * Returns the remove label for collections that support removal and the delete label
     * otherwise; an empty string when the activity, adapter or collection is missing.
     */
    @Override 
    protected String getConfirmText() {

        String bTitle = "";
        if(mSceneControl == null || mSceneControl.activityReference() == null) 
        {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onEnterScene]: mSceneControl or activity is null!");
            return bTitle;
        }
        MediaListAdapter adapter = mAdapter;
        if(adapter == null){
            Log.d("PickerDeleteScene", "[getConfirmText]: adapter is null");
            return bTitle;
        }
        
        GalleryCollection collection = adapter.getCollection();
        if(collection == null) {
            Log.d("PickerDeleteScene", "[getConfirmText]: collection is null");
            return bTitle;
        }
        
        bTitle = collection.supportRemove() ? mSceneControl.activityReference().getString(R.string.gallery_comm_va_remove) : mSceneControl.activityReference().getString(R.string.menu_delete);
        
        return bTitle;
    }
    @Override
    protected void onConfirm()
    {
        // Each guard returns before the adapter is locked, so bailing out here leaves updates
        // unlocked.
        if(mSceneControl == null || mAdapter == null || mDeleteMgr == null) 
        {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onConfirm]:mSceneControl or mAdapter or mDeleteMgr is null!");
            return;
        }
        
        final Activity activity = mSceneControl.activityReference();
        
        if  (activity ==null ||  activity.isFinishing()) {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onConfirm]:activity is null or finishing!");
            return;
        }
        GalleryCollection collection = mAdapter.getCollection();
        if (collection==null) {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onConfirm]: mAdapter.getCollection() is null!");
            return;
        }
        // Locks adapter updates for the delete; in this class only the dialog's cancel paths and
        // message 5033 unlock it again.
        mAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
        final PPManager ppMgr = new PPManager(activity);
        // The cloud-delete warning appears only for collections that delete rather than remove and
        // only when PPManager reports a login; otherwise deletion starts at once.
        if(!collection.supportRemove() 
                && ppMgr != null && true == ppMgr.isLogin())
        {
            mConfirmDialog = HtcAlertDialogHelper.create(false, new HtcAlertDialog.Builder(activity)
            .setTitle(R.string.gallery_cloud_delete_title)
            .setMessage(R.string.gallery_cloud_delete_message)
            .setPositiveButton(R.string.gallery_comm_dl_ok, new android.content.DialogInterface.OnClickListener() {
            public void onClick(DialogInterface arg0,
                    int arg1) {
                // Cleared before deleting so onPause finds no dialog to cancel.
                mConfirmDialog = null;
                deleteMedias();
            }
            })
            .setNegativeButton(R.string.gallery_comm_btn_cancel, new android.content.DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog,int whichButton) {
                MediaListAdapter adapter = (MediaListAdapter)mAdapter;
                if(adapter != null){
                    adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
                }   
                dialog.dismiss();
                }
            })
            .setOnCancelListener(new android.content.DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface arg0) {
                MediaListAdapter adapter = (MediaListAdapter)mAdapter;
                if(adapter != null){
                    adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
                }   
                }            })
            );
            if (mConfirmDialog!=null) {
                mConfirmDialog.show();
            }
        }
        else {
            deleteMedias();
        }
    }
    

    /**
     * Starts deleting the currently picked indexes. Burst-shot and selfie folders go through
     * CheckBestThread, which deletes only if the manager's continuous-shot check passes; any other
     * folder goes straight to the manager.
     */
    private void deleteMedias() {
        MediaListAdapter adapter = mAdapter;
        if(adapter == null) {
            Log.w("PickerDeleteScene", "[PickerDeleteScene][deleteMedias]: adapter is null!");
            return;
        }
        
        GalleryCollection collection = adapter.getCollection();
        if(collection == null) {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][deleteMedias]: collection is null!");
            return;
        }
        String folderType = ((GalleryCollection)collection).getType();
        ArrayList<Integer> pickList = getPickIndexList(true);
        // Set before either branch, so taps and cancel stay blocked while the background check
        // runs too.
        mStartDeleting = true;
        if(("com.htc.HTCAlbum.BURST_SHOTS").equals(folderType) || ("com.htc.HTCAlbum.SELFIE").equals(folderType)){
            mIsBurstSelfieCollection=true;
            CheckBestThread checkBest = new CheckBestThread(mDeleteMgr,this);
            checkBest.execute();
        }
        else{
            mDeleteMgr.deleteMedias(pickList);
        }
    }
    /**
     * Cancels the delete if the manager reports one running; the base cancel runs only when no
     * delete has been started.
     */
    @Override
    protected void onCancel() {
        if (mDeleteMgr != null && true == mDeleteMgr.isDeleting()) {
            mDeleteMgr.cancelDeleteMedias();
        }        
        if(!mStartDeleting) {
            super.onCancel();
        }
    }
    
    /**
     * Chooses the remove or delete prompt the same way getConfirmText chooses its label, falling
     * back to an empty title at each missing link.
     */
    @Override
    protected String getSceneActionBarTitle() {
        String bTitle = "";
        if(mSceneControl == null) 
        {
            Log.d("PickerDeleteScene", "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: sceneControl is null");
            return bTitle;
        }
        
        Activity activity = mSceneControl.activityReference();
        if(activity == null) 
        {
            Log.d("PickerDeleteScene", "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: activity is null");
            return bTitle;
        }
        
        MediaListAdapter adapter = mAdapter;
        if(adapter == null) 
        {
            Log.d("PickerDeleteScene", "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: adapter is null");
            return bTitle;
        }
        
        GalleryCollection collection = adapter.getCollection();
        if(collection == null) 
        {
            Log.d("PickerDeleteScene", "[HTCAlbum][PickerDeleteScene][onUpdateActionBarTitle]: collection is null");
            return bTitle;
        }
        bTitle = collection.supportRemove() ? activity.getString(R.string.choose_photo_to_remove) : activity.getString(R.string.choose_photo_to_delete);
        
        return bTitle;
    }

    /**
     * Handles a media disconnect exactly like a user cancel and reports the broadcast as handled.
     */
    @Override 
    public boolean onBroadcastMediaDisconnected(Context context, Intent intent) { 
        onCancel();
        return true; 
    }
    
    /**
     * Taps are ignored once a delete has started, so the pick list cannot change under it.
     */
    @Override
    protected void onItemSelected(final View view, final int position) {
        if(!mStartDeleting) {
            super.onItemSelected(view, position);
        }
        
    }

    /**
     * Runs the continuous-shot check off the UI thread, then on the UI thread either deletes the
     * picks or posts 5033. The pick list is read again in onPostExecute instead of being passed on
     * from the check.
     */
    private static class CheckBestThread extends AsyncTask<Boolean,Integer,Boolean>{
        DeleteManager mDeleteMgr;
        PickerDeleteScene mScene;
        public CheckBestThread(DeleteManager deleteMgr,PickerDeleteScene scene){
            mDeleteMgr = deleteMgr;
            mScene = scene;
        }
        @Override
        protected  Boolean doInBackground(final Boolean... arg0) {
            // Reads the pick list with the same true argument that deleteMedias uses.
            boolean bCanDelete = mDeleteMgr.checkDeleteContinuousShot(mScene.getPickIndexList(true));
            
            return bCanDelete;
        }

        @Override
        protected void onPostExecute(final Boolean result) {
            // Runs whatever the check returned, before any delete is started.
            mDeleteMgr.checkCommitChange();
            boolean bCanDelete = result;
            if(bCanDelete){
                mScene.mDeleteMgr.deleteMedias(mScene.getPickIndexList(true));
            }
            else{ //can't delete cover
                // The manager never started, so no listener callback will clear the flag; it is
                // cleared here, and 5033 finishes the activity with return_can_not_delete set.
                mScene.onPostMessage(5033, null, 0);
                mScene.mStartDeleting=false;
            }
        }
    }
    /**
     * Maps the manager's callbacks onto the shared flag and onMessage: end and cancel both post
     * 5024, so the activity finishes with a result either way, and only end clears the pick list
     * first.
     */
    private class DeleteListener implements DeleteManager.DeleteCallbackListener {
        @Override
        public void onDeleteStart() {
            mStartDeleting = true;
        }
        @Override
        public void onDeleteEnd() {
            mStartDeleting = false;
            clearPickList(true);
            onPostMessage(5024, null, 0);
        }
        @Override
        public void onDeleteCancel() { 
            mStartDeleting = false;
            onPostMessage(5024, null, 0);
        }
        @Override
        public void onDismissDeleteAll() {
        }
        @Override
        public boolean requestReloadAdapter() {
            // True only after a burst-shot or selfie delete, since deleteMedias is the only place
            // that sets the flag.
            return mIsBurstSelfieCollection;
        }
    }
    
    /**
     * The delete manager gets the first chance at the dialog id; the base scene handles it only
     * when the manager returns false or does not exist.
     */
    @Override
    public boolean onCreateFragmentDialog(int dialogId, Bundle dialogArgs) {
        boolean dlg = false;
        if(mDeleteMgr != null){
            dlg = mDeleteMgr.onCreateFragmentDialog(dialogId, dialogArgs);
        }
        return dlg?dlg:super.onCreateFragmentDialog(dialogId, dialogArgs);
    }

    /**
     * Same delegation order as onCreateFragmentDialog.
     */
    @Override
    public boolean onDismissFragmentDialog(int dialogId) {
        boolean dlg = false;
        if(mDeleteMgr != null){
            dlg = mDeleteMgr.onDismissFragmentDialog(dialogId);
        }
        return dlg?dlg:super.onDismissFragmentDialog(dialogId);
    }

    @Override
    public boolean onMessage(final Message msg) {

        // Without a scene control, fragment or activity there is nothing to finish, so the message
        // falls through to the base handler.
        if (mSceneControl==null) {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onMessage]: mSceneControl is null!");
            return super.onMessage(msg);
        }
        
        Fragment fragment = mSceneControl.mfragmentReference();
        if (fragment==null) {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onMessage]: fragment is null!");
            return super.onMessage(msg);
        }
        
        Activity activity = fragment.getActivity();
        if (activity==null) {
            Log.d("PickerDeleteScene", "[PickerDeleteScene][onMessage]: activity is null!");
            return super.onMessage(msg);
        }
        
        Intent resultIntent = new Intent();
        Bundle extras = new Bundle();
        MediaListAdapter adapter = mAdapter;
        
        switch (msg.what) {
            // Success result: return_can_not_delete false, the adapter's current item count, the
            // collection's deleted list under EXTRA_STREAM and, for burst or selfie deletes, the
            // next cover id.
            case 5024:
                extras.putBoolean("return_can_not_delete", false);
                if(mAdapter!=null) {
                    extras.putInt("return_delete_result", mAdapter.getCount());
                }

                GalleryCollection collection = adapter != null ? adapter.getCollection() : null;
                
                if (collection != null) {
                    // Return the deleted media list
                    ArrayList<GalleryMedia> deleteResult = collection.getDeletedList();
                    extras.putParcelableArrayList( Intent.EXTRA_STREAM, deleteResult);
                    // Return the id of the next cover image
                    if(mIsBurstSelfieCollection) {
                        // The cast holds only if every collection seen with
                        // mIsBurstSelfieCollection set is a BurstShotCollection; any other type
                        // throws ClassCastException here.
                        extras.putLong("continuous_shot_key_expanded_image_id", ((BurstShotCollection)collection).getNextCoverId());
                    }
                }
                          

                resultIntent.putExtras(extras);
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            return true;
            // Reached after a failed continuous-shot check: unlocks adapter updates and returns
            // RESULT_OK carrying only return_can_not_delete true.
            case 5033:
                if (adapter!=null) {
                    adapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, false);
                } 
                extras.putBoolean("return_can_not_delete", true);
                resultIntent.putExtras(extras);
                activity.setResult(Activity.RESULT_OK, resultIntent);
                activity.finish();
            return true;
        }
        // Any other message code is left to the base scene.
        return super.onMessage(msg);
    }
}
