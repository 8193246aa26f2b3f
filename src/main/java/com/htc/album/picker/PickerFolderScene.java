/*
 * Shows the album-picker folder list as a variant of the local-folder scene with no footer,
 * context menu or options-menu items. Before the adapter is built, it copies picker filters from
 * the launch intent into the scene bundle, and the intent also supplies the adapter's service and
 * media types. A tap is handled through PickerFolderHelper. If the tapped collection has no
 * exported bundle yet, a background worker runs first and then hands the collection to the helper.
 * The activity result for the item picker is also passed to PickerFolderHelper. The scene title
 * can come from another package's string resource.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AdapterLocalFolder;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.AlbumItemRow;
import com.htc.album.TabPluginDevice.AlbumListItemSeparator;
import com.htc.album.TabPluginDevice.AlbumListViewSingleItem;
import com.htc.album.TabPluginDevice.SceneLocalFolder2D;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class PickerFolderScene extends SceneLocalFolder2D {

    private static final String TAG = "PickerFolderScene";

    /**
     * Runs getExportedBundle with the adapter's collection manager off the UI thread for a
     * collection that lacked an exported bundle. When it completes, it performs the selection that
     * onItemSelected deferred.
     */
    private class CheckCollectionWorker extends AsyncTask<Void, Void, Bundle> {
        AdapterLocalFolder mAdapter = null;
        AlbumCollection mCollection = null;

        public CheckCollectionWorker(AdapterLocalFolder adapter, AlbumCollection collection) {
            mAdapter = adapter;
            mCollection = collection;
        }

        @Override
        protected void onPreExecute() {
            // Message 10020 is posted here and removed in both onPostExecute and onCancelled, so
            // it is cleared whether the task completes or is cancelled.
            PickerFolderScene.this.onPostMessage(10020, null, 600);
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            Bundle collection = null;
            // With no adapter or collection, an empty bundle is returned in place of a lookup.
            if (null == mAdapter || mCollection == null) {
                collection = new Bundle();
            } else {
                collection = mCollection.getExportedBundle(mAdapter.getCollectionManager());
            }
            return collection;
        }

        @Override
        protected void onPostExecute(Bundle result) {
            PickerFolderScene.this.onRemoveMessage(10020);
            // The computed bundle is not passed along. The helper is given the collection itself,
            // just as a direct tap would give it.
            PickerFolderHelper.onItemSelected(mSceneControl, mCollection, null);
        }

        @Override
        protected void onCancelled(Bundle result) {
            PickerFolderScene.this.onRemoveMessage(10020);
            // Passes an empty bundle rather than null to the base handler.
            if (null == result) {
                result = new Bundle();
            }
            super.onCancelled(result);
        }
    }
    /**
     * Holds the most recent worker, so a new tap can cancel an earlier lookup still in flight. A
     * cancelled AsyncTask goes to onCancelled instead of onPostExecute, so the stale selection is
     * never performed.
     */
    CheckCollectionWorker mCheckCollectionWorker = null;

    public String sceneIdentity()
    {
        return "PickerFolderScene";
    }

    public String adapterIdentity()
    {
        return "PickerFolderAdapter";
    }

    @Override
    public boolean requestFooterBar() {
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        invalidateControlBars();
    }

    @Override
    public void onNewAdapter(Bundle data) {
        // The picker filters are written into mSceneBundle before super.onNewAdapter runs, so the
        // bundle already carries them when the base class continues. The bundle is created here if
        // it is null.
        if (null != mSceneControl) {
            Intent intent = mSceneControl.activityIntent();
            if (null == mSceneBundle) {
                mSceneBundle = new Bundle();
            }
            PickerFolderHelper.restorePickerBundleParam(intent, mSceneBundle);
        }
        super.onNewAdapter(data);
    }

    @Override
    protected AdapterLocalFolder doCreateAdapter(Activity activity) {
        // The filter is added to mSceneBundle, which is the same bundle handed to
        // PickerFolderAdapter below. This method relies on mSceneBundle being non-null.
        boolean filterVirtual = mSceneControl.activityIntent().getBooleanExtra("key_exclude_virtual_albums", false);
        if(filterVirtual)
            mSceneBundle.putInt("KEY_INTEGER_ALBUMS_FILTER", 1);
        return new PickerFolderAdapter(activity, getHandler(), getAdapterServiceType(), getAdapterMediaType(), mSceneBundle, getFragmentCollectionManager());
    }

    protected int getAdapterServiceType() {
        // The caller's extra or a fixed default. PickerFolderHelper later reads the same key from
        // the host intent.
        return mSceneControl.activityIntent().getIntExtra("key_int_supported_service_types", 31);
    }

    protected int getAdapterMediaType() {
        return mSceneControl.activityIntent().getIntExtra("key_int_supported_media_types",
                                                          785);
    }


    @Override
    public boolean onItemSelected(int position) {
        boolean result = true;
        // Performs the same screening as the helper's adapter overload, plus the worker path for
        // collections without an exported bundle. Every path returns true.
        if (null == mAdapter) {
            Log.d(TAG, "[onItemSelected]adapter = " + mAdapter);
            return result;
        }

        AlbumCollection collection = ((AdapterLocalFolder)mAdapter).getItem(position);
        if (null == collection) {
            Log.d(TAG, "[onItemSelected]collection=" + collection);
            return result;
        }
        if (collection.isSeparator()) {
            Log.d(TAG, "[onItemSelected]collection.isSeparator(\u200b)");
            return result;
        }

        if (null == collection.getId()) {
            Log.d(TAG, "[onItemSelected]getBucketId = " + collection.getId()
               + ", getDisplayName = " + collection.getDisplayName());
            return result;
        }

        if (collection.getExportedBundle() == null) {
            // Exported bundle is missing; load it in the background before selecting.
            if (mCheckCollectionWorker != null) {
                mCheckCollectionWorker.cancel(true);
            }
            // Returns at once. The selection happens later in onPostExecute, so a second tap
            // before then replaces this lookup.
            mCheckCollectionWorker = new CheckCollectionWorker(mAdapter, collection);
            mCheckCollectionWorker.execute();
            return true;
        }

        result = PickerFolderHelper.onItemSelected(mSceneControl, collection, null);
        return result;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Passes the activity, not the scene, so the helper can set the result and finish it.
        PickerFolderHelper.onActivityResult(mSceneControl.activityReference(), requestCode, resultCode, data);
    }

    public void onNotifyUpdating(boolean bIsLoading) {
        Log.d(TAG, "[HTCAlbum][PickerFolderScene2D][onNotifyUpdating]: "+bIsLoading);
        super.onNotifyUpdating(bIsLoading);
        onShowHideProgressLoading(bIsLoading);
    }
    /** update progress loading indicator according to the "status" of adapter */
    protected void onShowHideProgressLoading(boolean show) {
        // Showing is skipped when the adapter is already in latest mode. Hiding happens only when
        // the last load state is LATEST, so an intermediate load keeps the indicator visible.
        AdapterLocalFolder adapter = (AdapterLocalFolder)mAdapter;

        if(null==adapter) {
            Log.w(TAG,"[onShowHideProgressLoading]can't get adapter");
            return;
        }

        if(show) {
            if(adapter.isAdapterLatestMode()!=true) {
                onEnableProgressLoading(true);
            }

        } else {
            SceneAdapter.RETRIEVER_MODE state = adapter.getLastLoadState();
            Log.d(TAG, "[onShowHideProgressLoading]state " + state);
            if(SceneAdapter.RETRIEVER_MODE.LATEST==state) {
                onEnableProgressLoading(false);
            }
        }
    }

    /**
     * Left empty on purpose, so the base class's scene-loading step is replaced with nothing.
     */
    @Override
    protected void onSceneLoading() {}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clears whatever the base class added, so the picker shows no menu items. Returning true
        // still lets the menu be prepared.
        menu.clear();
        return true;
    }

    /** called when callee needs to update activity title */
    public String onUpdateActionBarTitle(){
        // Returns an empty title when the scene control is missing or the activity is finishing.
        if(null==mSceneControl){
            return "";
        }

        final Activity activity = mSceneControl.activityReference();
        if(null==activity || activity.isFinishing()){
            return "";
        }

        String title = null;

        final Intent intent = activity.getIntent();
        if (intent != null) {
            int resId = intent.getIntExtra("customize_album_title_string_id", 0);
            String customizeApk = intent.getStringExtra("customize_title_package_name");

            // A custom title needs both a positive resource id and a package name, and is looked
            // up in that package's resources. Any failure, such as a missing package or id, falls
            // back to the default title.
            if (resId > 0 && customizeApk != null) {
                try {
                    PackageManager pm = activity.getPackageManager();
                    Resources customizeResource = pm.getResourcesForApplication(customizeApk);
                    title = customizeResource.getString(resId);
                } catch (Exception e) {
                    title = null;
                    Log.w(TAG, "[onUpdateActionBarTitle] exception, string_id:" + resId + " pkg name: " + customizeApk);
                }
            }
        }

        if (title == null) {
            title = activity.getString(R.string.select_an_album);
        }

        return title;
    }

    /** called when callee needs to update activity sub title */
    public String onUpdateActionBarSecondaryTitle(){
        if(null==mSceneControl){
            return "";
        }

        final Activity activity = mSceneControl.activityReference();
        if(null==activity || activity.isFinishing()){
            return "";
        }

        return activity.getString(R.string.collections_view_title);
    }

    public boolean onEnableActionBarBackButton() {
        return false;
    }

    /**
     * Customized behavior when press back key.
     */
    public boolean onActionBackPressedOverride() {
        // Hands the back key to the activity and returns true. It returns false only when no
        // activity is reachable, which leaves the key unhandled.
        if (null != mSceneControl && null != mSceneControl.activityReference()) {
            mSceneControl.activityReference().onBackPressed();
        } else {
            Log.d(TAG, "[HTCAlbum][PickerFolderScene][onActionBackPressedOverride] skip...");
            return false;
        }
        return true;
    }

    public boolean enableProgressLoading() {
        return true;
    }

    public boolean enableContextMenu() { return false; }

    /**
     * Item type 1 builds a separator and type 2 a row. Any other type builds a single list item,
     * which also gets this scene as its reference.
     */
    public ILayoutBinder onCreateViewItem(int position, int itemType)
    {
        Activity activity = mSceneControl.activityReference();
        if(1==itemType) {
            return new AlbumListItemSeparator(activity);

        } else if(2==itemType) {
            return new AlbumItemRow(activity, this, true);

        } else {
            AlbumListViewSingleItem vRecycleItemSingle = new AlbumListViewSingleItem(activity, true);
            vRecycleItemSingle.setSunnySceneReference(this);
            return vRecycleItemSingle;
        }
    }
}
