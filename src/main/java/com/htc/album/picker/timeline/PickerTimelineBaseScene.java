/*
 * A picker-mode timeline scene that takes its supported service and media types from the launching
 * intent and hands item selection and activity results to PickerFolderHelper. onEnterScene reads
 * the picker mode and drop-down request from the scene bundle; these values later drive time-group
 * clicks and the secondary title. A pinch stores a one-shot skip flag in mSceneBundle, and
 * onShowHideProgressLoading consumes it so the next progress dialog is suppressed.
 * checkCollectionReady selects a collection at once if its exported bundle exists; otherwise it
 * builds the bundle on an AsyncTask, which onPause cancels.
 */
package com.htc.album.picker.timeline;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.AlbumMainChinaSense.ChinaSenseControlButtonHelper;
import com.htc.album.AlbumMainChinaSense.IChinaSenseControlButton;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.timeline.TimelineAdapter;
import com.htc.album.TabPluginDevice.timeline.TimelineCollection;
import com.htc.album.TabPluginDevice.timeline.TimelineScene2D;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.album.picker.PickerUtil;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

public abstract class PickerTimelineBaseScene extends TimelineScene2D {

    /**
     * Set only from the scene bundle in onEnterScene; when true, the secondary title shows the
     * timeline alias text.
     */
    private boolean mRequestDropDownList = false;
    /**
     * Picker mode from the scene bundle, 0 when absent; subclasses read it through getPickerMode.
     */
    private int mPickerMode = 0;
    /**
     * At most one worker is tracked: checkCollectionReady cancels the previous one before
     * replacing it, and onPause cancels it and clears the reference.
     */
    private CheckCollectionWorker mCheckCollectionWorker = null;
    
    @Override
    public String getNextScene() {
        return null;
    }

    @Override
    public String getPreviousScene() {
        return null;
    }

    @Override
    protected int getAdapterServiceType() {
        // Falls back to 31 when the launching intent carries no such extra.
        return mSceneControl.activityIntent()
                .getIntExtra("key_int_supported_service_types", 31);
    }

    @Override
    protected int getAdapterMediaType() {
        return mSceneControl.activityIntent()
                .getIntExtra("key_int_supported_media_types", 785);
    }

    @Override
    public String adapterIdentity() {
        return null;
    }

    @Override
    public void onEnterScene(Bundle bundle) {
        super.onEnterScene(bundle);

        // Reset before reading, so a re-entry with a null bundle does not keep the previous
        // entry's values.
        mRequestDropDownList = false;
        mPickerMode = 0;
        if (bundle != null) {
            mRequestDropDownList = bundle.getBoolean("request_dropdown_list", false);
            mPickerMode = bundle.getInt("picker_mode", 0);
        }

        //Allow to choose timeline item in folder mode, otherwise should disable
        if (PickerUtil.isFolderPicker(mPickerMode) && mLayoutManager != null) {
            mLayoutManager.setEnableTimeGroupingClick(true);
        }
    }   
    
    protected final int getPickerMode() {
        return mPickerMode;
    }

    @Override
    public void onNewAdapter(Bundle bundle) {
        // The picker parameters are copied from the intent into mSceneBundle before
        // super.onNewAdapter runs, so the bundle already holds them during that call.
        if (mSceneControl != null) {
            Intent intent = mSceneControl.activityIntent();
            if (mSceneBundle == null) {
                mSceneBundle = new Bundle();
            }
            
            PickerFolderHelper.restorePickerBundleParam(intent, mSceneBundle);
        }

        super.onNewAdapter(bundle);
    }

    @Override
    protected TimelineAdapter doCreateAdapter(Activity fromActivity) {
        return null;
    }

    @Override
    public boolean onItemSelected(int nIndex) {
        return PickerFolderHelper.onItemSelected(mSceneControl,mAdapter, nIndex);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PickerFolderHelper.onActivityResult(mSceneControl.activityReference(), requestCode, resultCode, data);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Inherited items are dropped after super prepares the menu; at most the China Sense
        // time-switch item is added back, and only when the fragment asks for it.
        menu.clear();
        if (true == CustFeatureItem.enableChinaSenseCustomization() && mSceneControl != null) {
            Fragment fragment = mSceneControl.mfragmentReference();

            if (fragment instanceof IChinaSenseControlButton
                    && ((IChinaSenseControlButton) fragment).shouldAddSwitchActionMenu()) {
                ChinaSenseControlButtonHelper.addTimeSceneSwitchMenu(menu, getGroupLevel());
            }
        }
        
        // Always true, so the menu is shown even when it is left empty.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = false;

        if (item != null && mSceneControl != null) {
            Activity activity = mSceneControl.activityReference();

            if (activity != null) {
                int nItemId = item.getItemId();
                
                // For item id 200 with China Sense on, the fragment is asked to pinch toward
                // getNextScene(), which is null in this class; super still handles the item
                // afterwards.
                if(CustFeatureItem.enableChinaSenseCustomization() && 200 == nItemId) {
                    Fragment fragment = mSceneControl.mfragmentReference();
                    
                    if(fragment instanceof ScaleGestureManager.IFingerGestureHost) {
                        ((ScaleGestureManager.IFingerGestureHost) fragment).onPinch(getNextScene());
                    }                   
                    
                    Log.d("PickerTimelineScene", "[PickerTimelineBaseScene][onOptionsItemSelected]: gTestx: " + getNextScene());
                }
                
                bRet = super.onOptionsItemSelected(item);
            }
        }

        // False when the item, scene control or activity is missing; otherwise super's result.
        return bRet;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        invalidateControlBars();
    }

    @Override
    public void onNotifyUpdating(boolean bIsLoading) {
        Log.d("PickerTimelineScene", "[PickerTimelineBaseScene][onNotifyUpdating]: " + bIsLoading);
        super.onNotifyUpdating(bIsLoading);
        
        onShowHideProgressLoading(bIsLoading);
    }

    /**
     * One-shot flag key: enableSkipLoadingDlg sets it and onShowHideProgressLoading reads and
     * removes it.
     */
    private String KEY_SKIP_LOADING_DLG = "skip_loading_dialog";
    
    @Override
    protected void onShowHideProgressLoading(boolean bShow) {
        // Local copy, so the null check and the later uses see the same adapter.
        TimelineAdapter adapter = mAdapter;
        if(adapter == null) {
            Log.w("PickerTimelineScene","[onShowHideProgressLoading]can't get adapter");
            
            
        } else {  //adapter exists
            if(bShow) {
                boolean skipDlg = false;
                if (mSceneBundle != null) {
                    // Read and then removed, so a flag suppresses only one show request. Example:
                    // a pinch sets it to true, and the next show call reads true and removes it; a
                    // later load with no pinch reads the default false and shows the dialog.
                    skipDlg = mSceneBundle.getBoolean(KEY_SKIP_LOADING_DLG, false);
                    mSceneBundle.remove(KEY_SKIP_LOADING_DLG);
                    
                }
                 
                // The dialog is shown only when the adapter is not already in latest mode and no
                // skip was requested.
                if (adapter.isAdapterLatestMode() == false && skipDlg == false) {
                     onEnableProgressLoading(true);
                }
            } else {
                //hide progress bar
                SceneAdapter.RETRIEVER_MODE nLoadState = adapter.getLastLoadState();
                Log.d("PickerTimelineScene","[PickerTimelineBaseScene][onShowHideProgressLoading]state "+nLoadState);
                // Hidden only once the last load state is LATEST; any other state leaves the
                // progress indicator as it is.
                if (SceneAdapter.RETRIEVER_MODE.LATEST == nLoadState) {
                    onEnableProgressLoading(false);
                }
            }
        }
    }

    @Override
    public String onUpdateActionBarTitle() {
        String strTitle = "";

        if (mSceneControl != null) {
            Activity activity = mSceneControl.activityReference();
            if (activity != null && activity.isFinishing() == false) {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    // A custom title needs both a positive string id and a package name; the
                    // string is looked up in that package's resources. Any failure is logged and
                    // the scene's own title is used.
                    int customize_stringId = intent.getIntExtra("customize_timeline_title_string_id", 0);
                    String customize_app = intent.getStringExtra("customize_title_package_name");
                    if (customize_stringId > 0 && customize_app != null) {
                        try {
                              PackageManager pm = activity.getPackageManager();
                              Resources res = pm.getResourcesForApplication(customize_app);
                              
                              strTitle = res.getString(customize_stringId);
                              return strTitle;
                        } catch (Exception err) {
                            Log.w("PickerTimelineScene", "[onUpdateActionBarTitle] exception, string_id:" + customize_stringId + " pkg name: " + customize_app);
                        } 
                    }
                }
                
                // Without an adapter the title stays empty.
                if (mAdapter != null) {
                    strTitle = getSceneActionBarTitle();
                }
            }
        }

        return strTitle;
    }
    
    protected String getSceneActionBarTitle() {
        String strTitle = "";

        if (mSceneControl == null) {
            strTitle = "";
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                strTitle = "";
            } else {
                // Default title; subclasses may override getSceneActionBarTitle to supply their
                // own.
                strTitle = activity.getString(R.string.gallery_select_an_item);
            }
        }

        return strTitle;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String strTitle = "";

        if (mSceneControl == null) {
            strTitle = "";

        } else if (mRequestDropDownList) {
            Activity activity = mSceneControl.activityReference();
            if (activity == null || activity.isFinishing()) {
                strTitle = "";
            } else {
                strTitle = activity.getString(CustFeatureItem.textAliasTimeline());
            }
        }

        return strTitle;
    }
    
    @Override
    public boolean onEnableActionBarBackButton() {
        return false;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        boolean bRet = false;
        
        // Returns true only when the back press was forwarded to the activity.
        if(mSceneControl != null && mSceneControl.activityReference() != null) {
            mSceneControl.activityReference().onBackPressed();
            bRet = true;
        } else {
            Log.d("PickerTimelineScene","[HTCAlbum][PickerTimelineBaseScene][onActionBackPressedOverride] skip...");
        }

        return bRet;
    }
    
    @Override
    public boolean requestFooterBar() {
        return false;
    }

    @Override
    public boolean enableProgressLoading() {
        return true;
    }   

    @Override
    public boolean enableContextMenu() {
        return false;
    }

    @Override
    public boolean onDefaultFooterBarOn() {
        return false;
    }
    
    /**
     * Creates the bundle if needed, so the flag always has a place to live.
     */
    private void enableSkipLoadingDlg(){
        if (mSceneBundle == null) {
            mSceneBundle = new Bundle();
        }     
        mSceneBundle.putBoolean(KEY_SKIP_LOADING_DLG, true);
    }

    @Override
    public boolean onPinchIn(int nLevel, float nRaw, float nScale) {
        
        // The flag is set before super runs, so a progress-show request raised by the pinch finds
        // it and skips the dialog.
        enableSkipLoadingDlg();
        return super.onPinchIn(nLevel, nRaw, nScale);
    }

    @Override
    public boolean onPinchOut(int nLevel, float nRaw, float nScale) {

        enableSkipLoadingDlg();
        return super.onPinchOut(nLevel, nRaw, nScale);
    }

    @Override
    public boolean onPinch(String szNextScene) {
 
        enableSkipLoadingDlg();
        return super.onPinch(szNextScene);
    }
    
    /**
     * Builds a collection's exported bundle off the UI thread, then selects the collection through
     * PickerFolderHelper on the UI thread.
     */
    private class CheckCollectionWorker extends AsyncTask<Void, Void, Bundle> {

        TimelineAdapter mAdapter = null;
        TimelineCollection mCollection = null;
        
        public CheckCollectionWorker(TimelineAdapter adapter, TimelineCollection coll) {
            mAdapter = adapter;
            mCollection = coll;
        }
        
        @Override
        protected void onPreExecute() {
            // Message 10020 is posted before the work starts and removed in both onPostExecute and
            // onCancelled, so it does not outlive the task.
            onPostMessage(10020, null, 600);
        }
        
        @Override
        protected Bundle doInBackground(Void... params) {
            
            // Uses the adapter's collection manager; if the adapter or collection is null, an
            // empty bundle is returned instead.
            Bundle bundle = ((mAdapter != null && mCollection != null) ? 
                              mCollection.getExportedBundle(mAdapter.getCollectionManager()) 
                                : new Bundle());
            
            return bundle;
        }
        
        @Override
        protected void onPostExecute(Bundle bundle) {
            onRemoveMessage(10020);
            
            // Selection passes the collection itself; the returned bundle is not handed on.
            PickerFolderHelper.onItemSelected(mSceneControl, mCollection, null);
        }
        
        @Override
        protected void onCancelled(Bundle bundle) {
            onRemoveMessage(10020);
            
            // A null result is replaced with an empty bundle before super is called.
            super.onCancelled((bundle == null ? new Bundle() : bundle));
        }
    }
    
    protected void checkCollectionReady(TimelineCollection coll) {
        
        // A null collection is only logged; nothing is selected.
        if(coll == null) {
            Log.d("PickerTimelineScene", "[PickerTimelineBaseScene][checkCollectionReady]: collection is null");
            return;
        }
        
        // The exported bundle is not ready, so any earlier worker is cancelled first. A cancelled
        // AsyncTask skips onPostExecute, so only the latest collection gets selected.
        if (coll.getExportedBundle() == null) {
            if (mCheckCollectionWorker != null) {
                mCheckCollectionWorker.cancel(true);
            }
            
            mCheckCollectionWorker = new CheckCollectionWorker(mAdapter, coll);
            mCheckCollectionWorker.execute();
        } else {
            // The bundle already exists, so selection happens synchronously with no worker.
            PickerFolderHelper.onItemSelected(mSceneControl, coll, null);
        }
    }
    
    @Override
    public void onPause() {
        // Cancelling here stops a pending selection from firing after the scene is paused; the
        // reference is cleared whether or not a worker existed.
        if(mCheckCollectionWorker != null) {
            mCheckCollectionWorker.cancel(true);
        }
        
        mCheckCollectionWorker = null;
        
        super.onPause();
    }
    
    @Override
    protected boolean saveGroupRange() {
        return false;
    }
}
