/*
 * Checks and normalizes the intent that launched the picker, then routes to a single- or
 * multi-select downloads-and-screenshots scene. checkCallerIntent resolves the picker mode from
 * the intent or the activity, stores it in mPickerMode and rewrites intent extras. onJumpToScene
 * later reads mPickerMode to choose a scene identity, and sceneFactory turns that identity into a
 * scene object. No collection manager is supplied; each scene builds its own collection in
 * onCreateCollection.
 */
package com.htc.album.picker.downloadscrshots;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.picker.PickerFolderBaseFragment;
import com.htc.album.picker.PickerUtil;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

public class PickerDlScrShotFragment extends PickerFolderBaseFragment {
    private static final String TAG = "PickerDlScrShotFragment";

    /**
     * Picker mode resolved in checkCallerIntent; 0 means no usable mode and makes the check fail.
     */
    protected int mPickerMode = 0;

    @Override
    protected boolean checkCallerIntent(Intent intent) {
        boolean bCheckValid = false;
        if (null == intent) {
            Log.d(TAG, "[HTCAlbum][PickerDlScrShotFragment][checkCallerIntent]: caller is null");
        } else {
            Activity activity = getActivity();
            if (activity == null) {
                Log.d(TAG, "[HTCAlbum][PickerDlScrShotFragment][checkCallerIntent]: activity is null");
            } else {
                String szAction  = intent.getAction();
                Log.d(TAG, "[HTCAlbum][PickerDlScrShotFragment][checkCallerIntent]: Caller action = " + szAction);
                // An explicit picker_mode extra wins. Only when it is missing or 0 is the activity
                // asked, and a mode found there is written back so the intent carries it for later
                // readers.
                mPickerMode = intent.getIntExtra("picker_mode", 0);
                if (mPickerMode == 0) {
                    mPickerMode = PickerUtil.getPickerMode(activity);
                    if (mPickerMode == 0) {
                        Log.d(TAG, "[HTCAlbum][PickerDlScrShotFragment][checkCallerIntent]: mPickerMode is PICKER_INVAILD");
                        return bCheckValid;
                    }
                    intent.putExtra("picker_mode", mPickerMode);
                }
                // The base check sees the original action, because the collections action is
                // mapped to ACTION_GET_CONTENT only below; its return value is not used.
                super.checkCallerIntent(intent);

                if("com.htc.HTCAlbum.action.ITEM_PICKER_FROM_COLLECTIONS".equals(szAction)){
                    szAction = Intent.ACTION_GET_CONTENT;
                }
                intent.setAction(szAction);
                intent.putExtra("external_picker", true);

                // Defaults to true when absent and is written back, so after this the extra is
                // always present on the intent.
                boolean bRequestNativeUri = intent.getBooleanExtra("key_request_native_uri", true);
                intent.putExtra("key_request_native_uri", bRequestNativeUri);
                intent.putExtra("request_dropdown_list", true);
                bCheckValid = true;
            }
        }

        return bCheckValid;
    }

    @Override
    public CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context) {
        return null;
    }

    @Override
    public ISunnyScene sceneFactory(String szSceneIdentity) {
        ISunnyScene scene;
        // The reference test matches the constant itself and equals covers equal strings from
        // elsewhere; a null identity fails both and falls through to the base factory.
        if (PickerMultiDlScrShotScene.SCENE_IDENTITY == szSceneIdentity
                || PickerMultiDlScrShotScene.SCENE_IDENTITY.equals(szSceneIdentity)) {
            scene = new PickerMultiDlScrShotScene();
        } else if (PickerSingleDlScrShotScene.SCENE_IDENTITY == szSceneIdentity
                || PickerSingleDlScrShotScene.SCENE_IDENTITY.equals(szSceneIdentity)) {
            scene = new PickerSingleDlScrShotScene();
        } else {
            scene = super.sceneFactory(szSceneIdentity);
        }

        return scene;
    }

    @Override
    protected boolean shouldGoToErrorScene(String szSceneIdentity) {
        boolean bError = false;
        // Both scenes of this fragment answer true; any other identity is decided by the base
        // class.
        if (PickerMultiDlScrShotScene.SCENE_IDENTITY == szSceneIdentity
                || PickerMultiDlScrShotScene.SCENE_IDENTITY.equals(szSceneIdentity)) {
            bError = true;
        } else if (PickerSingleDlScrShotScene.SCENE_IDENTITY == szSceneIdentity
                || PickerSingleDlScrShotScene.SCENE_IDENTITY.equals(szSceneIdentity)) {
            bError = true;
        } else {
            bError = super.shouldGoToErrorScene(szSceneIdentity);
        }
        return bError;
    }

    @Override
    protected String onJumpToScene() {
        String szScene;
        // Depends on checkCallerIntent having stored the mode first; until then mPickerMode is 0.
        boolean bIsMultiPicker = PickerUtil.isMultiPicker(mPickerMode);
        if (true == bIsMultiPicker) {
            szScene = PickerMultiDlScrShotScene.SCENE_IDENTITY;
        } else {
            szScene = PickerSingleDlScrShotScene.SCENE_IDENTITY;
        }
        return szScene;
    }
}
