/*
 * Shows tag folders as a picker list. The adapter is built from media and service types taken from
 * the intent, item taps and returned activity results go to PickerFolderHelper, and the title
 * comes from the caller when the caller supplies a resource. Before the base adapter setup runs,
 * onNewAdapter copies picker parameters from the activity intent into mSceneBundle, which
 * doCreateAdapter hands to PickerTagAdapter. The footer bar, context menu, options menu items and
 * default loading dialog are turned off. Progress is shown while loading and hidden once the
 * adapter reports its latest load.
 */
package com.htc.album.picker.tag;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumItemRow;
import com.htc.album.TabPluginDevice.AlbumListItemSeparator;
import com.htc.album.TabPluginDevice.AlbumListViewSingleItem;
import com.htc.album.TabPluginDevice.tags.SceneLocalTagsFolder;
import com.htc.album.picker.PickerFolderHelper;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerTagScene extends SceneLocalTagsFolder {

    private static final String TAG = "PickerTagScene";

    /**override super*/
    @Override
    protected PickerTagAdapter doCreateAdapter(Activity activity) {
        // mSceneBundle is passed as the travel bundle, so it carries whatever onNewAdapter
        // restored into it.
        PickerTagAdapter adapter = new PickerTagAdapter(activity,
                getHandler(),
                getAdapterServiceType(),
                getAdapterMediaType(),
                mSceneBundle,
                getFragmentCollectionManager());
        return adapter;
    }

    @Override
    public String sceneIdentity() {
        return "PickerTagScene";
    }

    @Override
    public String adapterIdentity() {
        // Matches PickerTagAdapter.getIdentity.
        return "PickerTagAdapter";
    }

    @Override
    public boolean requestFooterBar(){
        return false;
    }

    @Override
    public boolean onEnableActionBarBackButton() {
        return false;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        boolean bHandled = false;
        // Back goes straight to the activity; true is returned only when an activity was there to
        // receive it.
        if(mSceneControl != null
                && mSceneControl.activityReference() != null) {
            mSceneControl.activityReference().onBackPressed();
            bHandled = true;
        } else {
            Log.d(TAG, "[HTCAlbum][PickerTagScene][onActionBackPressedOverride] skip...");
        }
        return bHandled;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Runs after the base so anything the base added is removed; returning true still lets the
        // now-empty menu be shown.
        menu.clear(); //clear default value.
        return true;
    }

    @Override
    public boolean enableContextMenu(){
        return false;
    }

    @Override
    public String onUpdateActionBarTitle() {
        String szText = "";
        if (mSceneControl == null) {
            szText = "";
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null || activity.isFinishing()) {
                szText = "";
            } else {
                Intent intent = activity.getIntent();
                if (intent != null) {
                    // A caller can supply its own title as a string id plus the package that owns
                    // it. For example, an id of 0 or a missing package skips straight to the
                    // default title.
                    int iStringId = intent.getIntExtra(
                            "customize_tag_title_string_id", 0);
                    String szPkgName = intent.getStringExtra("customize_title_package_name");
                    if (iStringId > 0 && szPkgName != null) {
                        try {
                            PackageManager pkManager = activity.getPackageManager();
                            Resources resource = pkManager
                                    .getResourcesForApplication(szPkgName);
                            szText = resource.getString(iStringId);
                            // The early return keeps the resolved caller string from being
                            // overwritten by the default below.
                            return szText;
                        } catch (Exception e) {
                            Log.w(TAG, "[onUpdateActionBarTitle] exception, string_id:" + iStringId
                                        + " pkg name: " + szPkgName);
                        }
                    }
                }
                // Reached when the intent has no usable custom title or when resolving it threw.
                szText = activity.getString(R.string.select_an_album);
            }
        }
        return szText;
    }

    @Override
    public String onUpdateActionBarSecondaryTitle() {
        String szText = "";
        if (mSceneControl == null) {
            szText = "";
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity != null && !activity.isFinishing()) {
                szText = activity.getString(R.string.gallery_drawer_tags);
            } else {
                szText = "";
            }
        }
        return szText;
    }

    @Override
    public ILayoutBinder onCreateViewItem(int iPosition, int iType) {
        // Type 2 gives an album row, type 1 a separator, and every other type a single list item
        // wired back to this scene. The activity reference is used without a null check.
        Activity activity = mSceneControl.activityReference();
        ILayoutBinder layoutBinder = null;
        if (2 == iType) {
            layoutBinder = new AlbumItemRow(activity, this,
                    true);
        } else if (1 == iType) {
            layoutBinder = new AlbumListItemSeparator(activity);
        } else {
            layoutBinder = new AlbumListViewSingleItem(activity, true);
            ((AlbumListViewSingleItem) layoutBinder).setSunnySceneReference(this);
        }
        return layoutBinder;
    }

    @Override
    public boolean onItemSelected(int index) {
        // Selection is handled entirely by PickerFolderHelper, using this scene's control and
        // adapter.
        return PickerFolderHelper.onItemSelected(mSceneControl, mAdapter, index);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        PickerFolderHelper.onActivityResult(mSceneControl.activityReference(), requestCode, resultCode, data);
    }

    @Override
    protected int getAdapterMediaType() {
        // The caller's supported media types replace the fixed default 785 when the extra is
        // present.
        return mSceneControl.activityIntent().getIntExtra(
                "key_int_supported_media_types",
                785);
    }

    @Override
    protected int getAdapterServiceType() {
        // Same pattern for service types, with a default of 31.
        return mSceneControl.activityIntent().getIntExtra(
                "key_int_supported_service_types",
                31);
    }

    @Override
    protected void onShowHideProgressLoading(boolean show) {
        AdapterLocalFolder adapter = mAdapter;

        if (null == adapter) {
            Log.w(TAG, "[onShowHideProgressLoading]can't get adapter");
            return;
        }
        if (show) {
            // Showing is skipped once the adapter already has its latest data, so a finished load
            // does not bring the indicator back.
            if (false == adapter.isAdapterLatestMode()) {
                onEnableProgressLoading(true);
            }
        } else {
            SceneAdapter.RETRIEVER_MODE nLoadState = adapter.getLastLoadState();
            Log.d(TAG, "[onShowHideProgressLoading]state "
                        + nLoadState);
            // Hiding waits for the LATEST state, so intermediate load rounds leave the indicator
            // on.
            if (SceneAdapter.RETRIEVER_MODE.LATEST == nLoadState) {
                onEnableProgressLoading(false);
            }
        }
    }

    @Override
    public boolean enableProgressLoading() {
        return true;
    }

    @Override
    protected void onSceneLoading() {
        //disable default show progress loading dialog.
    }

    @Override
    public void onNotifyUpdating(boolean bIsLoading) {
        // The base update runs before the indicator is toggled with the same loading flag.
        Log.d(TAG, "[HTCAlbum][PickerTagScene][onNotifyUpdating]: "+bIsLoading);
        super.onNotifyUpdating(bIsLoading);
        onShowHideProgressLoading(bIsLoading);
    }

    @Override
    public void onNewAdapter(Bundle travelBundle) {
        if(mSceneControl != null){
            Intent intent = mSceneControl.activityIntent();
            // Created on demand so that restorePickerBundleParam always has a bundle to write
            // into.
            if(mSceneBundle == null){
                mSceneBundle = new Bundle();
            }
            PickerFolderHelper.restorePickerBundleParam(intent, mSceneBundle);
        }
        // The bundle is filled first, so it already holds the picker parameters when the base
        // adapter setup runs.
        super.onNewAdapter(travelBundle);
    }
}
