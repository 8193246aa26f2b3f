/*
 * Abstract base for picker fragments: it picks the first scene when the fragment builds its scenes
 * and maps scene identifiers to scene objects. onCreateScene reads the activity's intent extras
 * and checks storage. If storage is not ready it starts the error scene. Otherwise it resolves the
 * picker mode and media type, lets subclasses add query options through onCustomizeBundleData,
 * writes the bundle back into the intent and starts the scene named by mJumpToScene. Later, an
 * error report with a zero count can remove every scene and switch to the error scene. mPickerMode
 * and mMediaType are set only in the storage-ready branch of onCreateScene and are read by
 * onCustomizeBundleData and sceneFactory.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.FragmentCollectionManagerBase;
import com.htc.album.TabPluginDevice.SceneLocalError;
import com.htc.album.picker.tag.PickerTagScene;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public abstract class PickerFolderBaseFragment extends FragmentCollectionManagerBase
{

    /**
     * Returns false only when the picker mode resolves to 0, and then starts no scene. Both the
     * error path and the normal path return true.
     */
    @Override
    public final boolean onCreateScene() {
        Activity activity = this.getActivity();

        Intent intent = activity.getIntent();

        Bundle bundle = intent.getExtras();
        // An intent without extras gets an empty bundle, so the reads and puts below never run on
        // null.
        if(null == bundle)
        {
            bundle = new Bundle();
        }

        boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady(activity);

        Log.d(TAG,"[PickerFolderBaseFragment][onCreateScene]: "+ bIsStorageReady);
        if(!bIsStorageReady)
        {
            // The origin is written only when no non-empty value is already present. A value
            // passed in by the caller is kept; otherwise the scene that would have been started is
            // recorded.
            String previousScene = bundle.getString("goto_errorscene_from");
            if((null == previousScene)|| (0 == previousScene.length()))
            {
                previousScene = mJumpToScene;
                bundle.putString("goto_errorscene_from", previousScene);
            }
            // This branch runs before mPickerMode and mMediaType are set, so an error scene that
            // sceneFactory builds here gets the default media type 1023.
            gotoErrorScene(bundle);
        }
        else
        {
            mPickerMode = PickerUtil.getPickerMode(activity);
            // A mode of 0 stops creation without starting any scene.
            if(0 == mPickerMode)
            {
                return false;
            }

            int mediaType = PickerUtil.getMediaType(mPickerMode);
            mMediaType = mediaType;

            // Customization edits the local bundle before putExtras copies it into the intent, so
            // anything added here is also visible to later readers of the activity intent.
            onCustomizeBundleData(bundle);
            
            intent.putExtras(bundle);
            this.mContentView.startScene(bundle, this.mJumpToScene);
        }
        Log.d(TAG,"[PickerFolderBaseFragment][onCreateScene] start scene" + this.mJumpToScene);
        return true;
    }

    /**
     * True when a scene with the error ID exists in the content view, whether or not it is in the
     * foreground.
     */
    @Override
    public final boolean isInErrorScene() {
        String errorScene = this.getErrorSceneID();
        return this.mContentView.isSceneExist(errorScene);
    }

    @Override
    public final void gotoErrorScene(Bundle bundle) {
        String errorScene = this.getErrorSceneID();
        Log.d(TAG,"[PickerFolderBaseFragment][gotoErrorScene] "+ errorScene);
        this.mContentView.startScene(bundle, errorScene);
    }

    /**
     * Only a foreground SceneLocalError is refreshed; any other foreground scene is left alone.
     */
    @Override
    public final void onUpdateErrorScene() {
        ISunnyScene scene = this.mContentView.getForegroundScene();
        if(scene instanceof SceneLocalError)
        {
            ((SceneLocalError)scene).onUpdateErrorView();
        }
    }

    /**
     * Each branch matches either the same string reference or an equal string. Identifiers not
     * listed here are passed to the parent factory. The error scene is built with whatever
     * mMediaType holds at that moment.
     */
    @Override
    public ISunnyScene sceneFactory(String szSceneIdentity) {
        ISunnyScene newScene = null;
        if(("PickerFolderScene" == szSceneIdentity) || "PickerFolderScene".equals(szSceneIdentity)){
            newScene = new PickerFolderScene();
        } else if(("PickerTagScene" == szSceneIdentity) || "PickerTagScene".equals(szSceneIdentity)){
            newScene = new PickerTagScene();
        } else if((PickerFolderCreateScene.SCENE_IDENTITY == szSceneIdentity) || PickerFolderCreateScene.SCENE_IDENTITY.equals(szSceneIdentity)){
            newScene = new PickerFolderCreateScene();
        } else if (("PickerVirtualAlbumScene" == szSceneIdentity) || "PickerVirtualAlbumScene".equals(szSceneIdentity)){
            newScene = new PickerVirtualAlbumScene();
        } else if (("PickerErrorScene" == szSceneIdentity) || "PickerErrorScene".equals(szSceneIdentity)){
            newScene = new PickerErrorScene(mMediaType);
        } else {
            newScene = super.sceneFactory(szSceneIdentity);
        }

        return newScene;
    }

    /**
     * The do/while(false) block lets each check leave with break. A report is ignored when there
     * is no foreground scene or when it names a scene other than the foreground one.
     */
    @Override
    protected final void onHandleSceneErrorReport(Object data) {
        ISunnyScene scene = this.mContentView.getForegroundScene();

        do
        {
            if(scene==null)
            {
                Log.w(TAG,"[HTCAlbum][PickerFolderBaseFragment][onHandleSceneErrorReport]: exit 1");
                break;
            }

            // data is cast to Bundle without a check, so any other type throws ClassCastException.
            // getInt returns 0 for a missing key, so a report without a count acts like a zero
            // count.
            Bundle bundle = (Bundle)data;
            String szSceneIdentity = bundle.getString("scene_identifier");
            int nCount = bundle.getInt("scene_error_report");

            if(scene.sceneIdentity() == null || !scene.sceneIdentity().equals(szSceneIdentity))
            {
                Log.w(TAG,"[HTCAlbum][PickerFolderBaseFragment][onHandleSceneErrorReport]: exit 2");
                break;
            }

            Log.w(TAG,"[HTCAlbum][PickerFolderBaseFragment][onHandleSceneErrorReport]: " + szSceneIdentity + " : " + nCount);

            if((0 == nCount) && shouldGoToErrorScene(szSceneIdentity))
            {
                // The foreground scene's own data is reused. The error scene therefore starts with
                // that scene's parameters, plus the origin and the database-dirty flag copied from
                // the report.
                Bundle scenebundle = scene.getData();
                if(null == scenebundle)
                {
                   scenebundle = new Bundle();
                }

                scenebundle.putString("goto_errorscene_from", szSceneIdentity);
                boolean databaseDirty = bundle.getBoolean("scenelocalerror_db_dirty");
                scenebundle.putBoolean("scenelocalerror_db_dirty", databaseDirty);
                Log.w(TAG,"[HTCAlbum][PickerFolderBaseFragment][onHandleSceneErrorReport]: Remove all scene and goto ErrorScene.");
                // Every scene is removed first, so the error scene becomes the only scene.
                this.mContentView.removeAllScene();
                gotoErrorScene(scenebundle);
            }
        }while(false);
    }

    /**
     * By default only the folder and tag scenes switch to the error scene. A zero count from the
     * create or virtual album scene is only logged. Subclasses can override this set.
     */
    protected boolean shouldGoToErrorScene(String szSceneIdentity)
    {
        return ("PickerFolderScene" == szSceneIdentity) ||
                "PickerFolderScene".equals(szSceneIdentity) ||
                ("PickerTagScene" == szSceneIdentity) ||
                "PickerTagScene".equals(szSceneIdentity);
    }

    private final static String TAG = "PickerFolderBaseFragment";

    private int mPickerMode = 0;
    private int mMediaType = 1023;

    /**
     * Adds up to two query options. The custom where clause, which drops rows whose htc_type has
     * bit 2097152 set, is added only when all four conditions hold: the picker is not a delete
     * picker, mode bit 0x2000 is set, the bundle's exclusion flag is true or absent (it defaults
     * to true), and the device supports the feature. key_exclude_raw_info comes from
     * isExternalPicker only when the caller did not supply it, so an explicit value wins.
     */
    protected void onCustomizeBundleData(Bundle bundle)
    {
        if(null == bundle)
        {
            Log.w(TAG,"[HTCAlbum][PickerFolderBaseFragment][onCustomizeBundleData]null bundle");
        }
        else
        {
            final boolean isDeletePicker = PickerUtil.isDeletePicker(mPickerMode);
            final boolean isSemiVideoMode = (0 != (mPickerMode & 0x2000));
            final boolean excludeHLAndSemi = bundle.getBoolean("key_exclude_hyperlapse_semivideo", true);

            if (!isDeletePicker && isSemiVideoMode && excludeHLAndSemi
                    && CustFeatureItem.isSupportSemiVideo(getActivity())) {
                bundle.putString("key_custom_where",
                                 "( htc_type IS NULL OR htc_type & 2097152 = 0 ) ");
            }

            if(!bundle.containsKey("key_exclude_raw_info"))
            {
                final boolean isExternalPicker = PickerUtil.isExternalPicker(mPickerMode);
                bundle.putBoolean("key_exclude_raw_info", isExternalPicker);
            }
        }
    }

    /**
     * gotoErrorScene and isInErrorScene use this ID, so an override changes which scene they start
     * or look for.
     */
    protected String getErrorSceneID()
    {
        return "PickerErrorScene";
    }

    /**
     * Stays 0 until the storage-ready branch of onCreateScene has resolved the mode.
     */
    public final int getPickerMode() {
        return mPickerMode;
    }
}
