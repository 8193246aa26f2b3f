/*
 * Hosts the picker scenes in a fragment: checkCallerIntent resolves the picker mode from the
 * caller intent or the activity and accepts only the listed pick actions, onCreateScene writes
 * default extras back into the activity intent, and onJumpToScene with sceneFactory turn the mode
 * into the first scene. Error reports from the foreground scene either replace all scenes with the
 * error scene or send a back press to the activity. The fragment also holds a view-stack entry for
 * as long as its view exists.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.picker.timeline.PickerFeedMultiItemScene;
import com.htc.album.picker.timeline.PickerFeedSingleItemScene;
import com.htc.album.picker.timeline.PickerGridMultiItemScene;
import com.htc.album.picker.timeline.PickerGridSingleItemScene;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class PickerItemFragment extends FragmentMainLocalBase {
    /**
     * Set in checkCallerIntent; it drives the scene choice, the error scene's media type and the
     * raw-info default.
     */
    private int mPickerMode = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rtnView = super.onCreateView(inflater, container, savedInstanceState);
        // Entered here and left in onDestroyView, so the view-stack entry matches the view's
        // lifetime.
        GalleryViewStack.getInstance().enterViewStack(this.getActivity(), "PickerItemFragment");
        return rtnView;
    }

    @Override
    public void onDestroyView() {
        GalleryViewStack.getInstance().leaveViewStack(this.getActivity(), "PickerItemFragment");
        super.onDestroyView();
    }

    @Override
    public boolean onCreateScene() {
        Activity intentActivity = getActivity();
        Intent intent = intentActivity.getIntent();
        // A missing extras bundle is replaced by an empty one so defaults can still be added; the
        // result is written back with putExtras, so later reads of the activity intent see it.
        Bundle data = intent.getExtras();
        if(data == null)
            data = new Bundle();

        onCustomizeBundleData(data);
        intent.putExtras(data);

        return super.onCreateScene();
    }

    @Override
    protected String onJumpToScene() {
        // Multi versus single is decided first, then feed is tested before grid, so a mode with
        // both picks the feed scene; e.g. a multi mode with neither gives PickerMultiItemScene.
        String szPickerSceneName = null;
        if(PickerUtil.isMultiPicker(mPickerMode)){
            if(PickerUtil.isFeedPicker(mPickerMode)){
                szPickerSceneName = "PickerFeedMultiItemScene";
            }else if(PickerUtil.isGridPicker(mPickerMode)){
                szPickerSceneName = "PickerGridMultiItemScene";
            }else
                szPickerSceneName = "PickerMultiItemScene";
        }
        else{
            if(PickerUtil.isFeedPicker(mPickerMode)){
                szPickerSceneName = "PickerFeedSingleItemScene";
            }else if(PickerUtil.isGridPicker(mPickerMode)){
                szPickerSceneName = "PickerGridSingleItemScene";
            }else
                szPickerSceneName = "PickerSingleItemScene";
        }
        return szPickerSceneName;
    }

    @Override
    public ISunnyScene sceneFactory(String szSceneIdentity) {
        // Each name from onJumpToScene maps to one scene; the error scene receives the media type
        // derived from the picker mode, and unknown names go to the base factory.
        ISunnyScene scene = null;
        if("PickerMultiItemScene".equals(szSceneIdentity))
            scene = new PickerMultiItemScene();
        else if("PickerSingleItemScene".equals(szSceneIdentity))
            scene = new PickerSingleItemScene();
        else if("PickerFeedSingleItemScene".equals(szSceneIdentity))
            scene = new PickerFeedSingleItemScene();
        else if("PickerFeedMultiItemScene".equals(szSceneIdentity))
            scene = new PickerFeedMultiItemScene();
        else if("PickerGridSingleItemScene".equals(szSceneIdentity))
            scene = new PickerGridSingleItemScene();
        else if("PickerGridMultiItemScene".equals(szSceneIdentity))
            scene = new PickerGridMultiItemScene();
        else if("PickerErrorScene".equals(szSceneIdentity))
            scene = new PickerErrorScene(PickerUtil.getMediaType(mPickerMode));
        else
            scene = super.sceneFactory(szSceneIdentity);

        return scene;
    }

    @Override
    protected boolean checkCallerIntent(Intent caller) {
        // Rejects a null caller or a detached fragment before reading anything.
        if(caller == null){
            Log.d("PickerItemFragment", "[HTCAlbum][PickerItemFragment][checkCallerIntent]: caller is null");
            return false;
        }
        Activity attach_activity = getActivity();
        if(attach_activity == null){
            Log.d("PickerItemFragment", "[HTCAlbum][PickerItemFragment][checkCallerIntent]: activity is null");
            return false;
        }
        String action = caller.getAction();
        if(Constants.DEBUG) Log.d("PickerItemFragment", "[HTCAlbum][PickerItemFragment][checkCallerIntent]: Caller action = " + action);

        // With no picker_mode in the caller, the mode comes from the activity and 0 there rejects
        // the caller; the picker_scene extra, default 33554432, is ORed in and the combined mode
        // is stored back as picker_mode.
        mPickerMode = caller.getIntExtra("picker_mode", 0);
        if(mPickerMode == 0){
            mPickerMode = PickerUtil.getPickerMode(attach_activity);
            if(mPickerMode == 0){
                Log.d("PickerItemFragment", "[HTCAlbum][PickerItemFragment][checkCallerIntent]: mPickerMode is PICKER_INVAILD");
                return false;
            }
            int externalSceneMaskType = caller.getIntExtra("picker_scene", 33554432);
            mPickerMode = mPickerMode | externalSceneMaskType;
            caller.putExtra("picker_mode", mPickerMode);
        }

        super.checkCallerIntent(caller);
        // Only these actions are accepted; any other action returns false even with a valid mode.
        if(Intent.ACTION_GET_CONTENT.equals(action) || Intent.ACTION_PICK.equals(action) || "com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(action)
                || "com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS".equals(action) || "com.htc.album.ACTION_PICK_NF_SINGLE_ITEM".equals(action)
                || "com.htc.album.ACTION_PICK_NF_MULTIPLE_ITEM".equals(action) || "com.htc.album.ACTION_PICK_GEO_PHOTO".equals(action))
            return true;
        return false;
    }

    protected void onCustomizeBundleData(Bundle data){
        if(data == null) {
            Log.w("PickerItemFragment", "[HTCAlbum][PickerItemFragment][onCustomizeBundleData]null bundle");
            return;
        }

        // A caller-supplied key_exclude_raw_info is kept; otherwise it defaults to true for
        // external pickers and false for the rest.
        if (!data.containsKey("key_exclude_raw_info")) {
            boolean bExcludeRAWInfo = PickerUtil.isExternalPicker(mPickerMode);
            data.putBoolean("key_exclude_raw_info", bExcludeRAWInfo);
        }
    }

    @Override
    protected void onHandleSceneErrorReport(Object data) {
        ISunnyScene scene =mContentView.getForegroundScene();
        // Ignored unless there is a foreground scene and the data is a Bundle.
        if(scene == null || !(data instanceof Bundle)){
            Log.w("PickerItemFragment", "[HTCAlbum][PickerItemFragment][onHandleSceneErrorReport]: exit 1");
            return;
        }
        Bundle bundle = (Bundle) data;
        String szSceneIdentity = bundle.getString("scene_identifier");
        // getInt gives 0 when the key is missing, so a report without a code counts as error 0.
        int nPhotoSceneError = bundle.getInt("scene_error_report");
        if(nPhotoSceneError == 0 && Constants.DEBUG){
            Log.d("PickerItemFragment", "[HTCAlbum][PickerItemFragment][onHandleSceneErrorReport]: " + szSceneIdentity + " : " + nPhotoSceneError);
        }
        // Reports from any scene other than the foreground one are dropped.
        if(scene.sceneIdentity()==null || !scene.sceneIdentity().equals(szSceneIdentity)){
            Log.w("PickerItemFragment", "[HTCAlbum][PickerItemFragment][onHandleSceneErrorReport]: exit 2");
            return;
        }
        // A nonzero error while all storage is ready is ignored; error 0, or any error with
        // storage not ready, goes on.
        if(0 != nPhotoSceneError && DeviceStorageManager.isAllStorageReady(getActivity())){
            return;
        }

        // When the item picker was launched directly, all scenes are replaced by the error scene,
        // which is told which scene failed and whether the database was dirty; otherwise the
        // activity gets a back press.
        if(PickerFolderHelper.isLaunchPickerItemDirectly(getActivity())){
            if(shouldGoToErrorScene(szSceneIdentity)){
                mContentView.removeAllScene();
                Bundle bundleDeliver = new Bundle();
                bundleDeliver.putString("goto_errorscene_from", szSceneIdentity);
                boolean dataBaseDirty = bundle.getBoolean("scenelocalerror_db_dirty");
                bundleDeliver.putBoolean("scenelocalerror_db_dirty",
                        dataBaseDirty);
                mContentView.startScene(bundleDeliver, getErrorSceneIdentify());
            }else{
                Log.d2("PickerItemFragment","[onHandleSceneErrorReport] szSceneIdentity = ",szSceneIdentity);
            }
        }else{
            Activity activity = getActivity();
            if(activity != null){
                activity.onBackPressed();
            }
        }
    }

    /**
     * Returns true unless the report comes from the error scene itself, which keeps the error
     * scene from restarting itself; a null error-scene name also gives true.
     */
    protected boolean shouldGoToErrorScene(String szSceneIdentity) {
        String errorScene = getErrorSceneIdentify();
        return  errorScene == null || !errorScene.equals(szSceneIdentity);
    }
    
    @Override
    protected String getErrorSceneIdentify() {
        return "PickerErrorScene";
    }
}
