/*
 * Hosts the DLNA media list screen and chooses between a 2D grid scene and a fullscreen scene,
 * based on the intent stored under "dlna_intent" in the fragment arguments. getSceneIdentity turns
 * that intent into a scene number, and getIntentBundle extracts the browse data from it.
 * onCreateScene combines the two and starts the scene on mContentView, using the same identity
 * strings that sceneFactory maps to scene objects. When there are no arguments, the bundle is null
 * and the hosting activity is finished instead. Back presses after a DMC launch go to the
 * foreground scene; all other launches use the base fragment behaviour.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;

public class FragmentMainMediaList extends DLNABaseFragment {

    private final String LOG_TAG = "FragmentMainMediaList";
    /**
     * Scene numbers returned by getSceneIdentity; enable3DScene returns true only for
     * DLNA_FULLSCREENVIEW.
     */
    private final int DLNA_FULLSCREENVIEW = 1;
    private final int DLNA_GRIDVIEW2D = 2;
    /**
     * Holds the goto_scene extra from the most recent getSceneIdentity call, which overwrites it
     * each time a dlna_intent is present.
     */
    private String mGotoScene = null;

    @Override
    public boolean enable3DScene() {
        int sceneId = getSceneIdentity();
        boolean retval = false;
        switch (sceneId) {
            case DLNA_FULLSCREENVIEW:
                retval = true;
                break;
            case DLNA_GRIDVIEW2D:
                retval = false;
                break;
            default:
                break;
        }
        return retval;
    }
    
    @Override
    public ISunnyScene sceneFactory(String szSceneIdentity) {
        Log.d(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][sceneFactory]: " + szSceneIdentity);
        // Any identity other than the two scene names is logged and gives null. The grid scene
        // receives the TV display listener and the fullscreen scene does not.
        ISunnyScene<AdapterDlnaMediumItem> scene = null;
        if ("SceneDlnaGridview2D".equals(szSceneIdentity)) {
            scene = new SceneDlnaGridview2D(this.mTVDisplayListener);
        } else if ("SceneDlnaFullscreen".equals(szSceneIdentity)) {
            scene = new SceneDlnaFullscreen();
        } else {
            Log.w(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][sceneFactory]: Unknown: " + szSceneIdentity);
        }
        return scene;
    }

    @Override
    public boolean onCreateScene() {
        Log.w(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onCreateScene]...");
        int sceneId = this.getSceneIdentity();
        Log.d(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onCreateScene]" + "sceneId: " + sceneId);
        Bundle bundle = this.getIntentBundle();
        
        boolean bIntentValid = true;
        
        // Without browse data no scene can be started, so the activity is closed and false reports
        // that the intent was unusable.
        if (bundle == null) {
            this.getActivity().finish();
            Log.w(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onCreateScene]: skip...");
            bIntentValid = false;
        } else if (sceneId == DLNA_FULLSCREENVIEW) {
            this.mContentView.startScene(bundle, "SceneDlnaFullscreen");
        } else {
            this.mContentView.startScene(bundle, "SceneDlnaGridview2D");
        }
        
        return bIntentValid;
    }
    
    /**
     * Defaults to the grid (2). A goto_scene extra naming the fullscreen scene gives 1, while an
     * unknown name is only logged and keeps 2. With no goto_scene extra, the DMS browse action
     * also yields 2.
     */
    protected int getSceneIdentity() {
        int sceneId = DLNA_GRIDVIEW2D;//default: 2D grid view.
        
        Bundle bundleArg = this.getArguments();
        
        if (bundleArg != null) {
            Intent intentArg = bundleArg.getParcelable("dlna_intent");
            
            if (intentArg != null) {
                mGotoScene = intentArg.getStringExtra("goto_scene");
                if (mGotoScene != null) {
                    if (mGotoScene.equals("SceneDlnaFullscreen"))
                        sceneId = DLNA_FULLSCREENVIEW;
                    else if ("SceneDlnaGridview2D".equals(mGotoScene)){
                        sceneId = DLNA_GRIDVIEW2D;
                    }
                    else
                        Log.w(LOG_TAG, "[FragmentMainMediaList] mGotoScene = " + mGotoScene);
                }else{
                    String action = intentArg.getAction();
                    if("com.htc.album.action.DLNA_BROWSE_DMS".equals(action)){
                        sceneId = DLNA_GRIDVIEW2D;
                    }
                }
            }else{
                sceneId = DLNA_GRIDVIEW2D;
            }
        }
        
        return sceneId;
    }
    
    /**
     * Chooses the browse data in this order: the browse_info bundle inside dlna_bundle, then
     * dlna_bundle itself, then a browse_info extra on the intent. Without a dlna_intent it falls
     * back to browse_info in the arguments; without arguments it returns null.
     */
    protected Bundle getIntentBundle() {
        Bundle bundleReturn = null;
        Bundle bundleArg = this.getArguments();
        
        if (bundleArg == null) {
            ;//nothing to return, onCreateScene finishes the activity.
        } else {
            Intent intentArg = bundleArg.getParcelable("dlna_intent");
            
            if (intentArg != null) {
                Bundle bundle = intentArg.getBundleExtra("dlna_bundle");
                if(bundle != null){
                    bundleReturn = intentArg.getBundleExtra("dlna_bundle");
                
                    Bundle bundleBrowzInfo = bundleReturn.<Bundle>getParcelable("browse_info");
                    if (bundleBrowzInfo != null) {
                        bundleReturn = bundleBrowzInfo;
                    }
                }else{
                    Bundle bundleBrowzInfo = intentArg.getBundleExtra("browse_info");
                    if(bundleBrowzInfo != null){
                        bundleReturn = bundleBrowzInfo;
                    }
                }
            } else {
                // Writes the DLNA_CONTENT argument into the browse_info bundle taken from the
                // arguments, so the returned bundle carries that value too.
                bundleReturn = bundleArg.<Bundle>getParcelable("browse_info");
                if (bundleReturn != null) {
                    bundleReturn.putString("DLNA_CONTENT", 
                            bundleArg.getString("DLNA_CONTENT"));
                }
            }
        }
        
        return bundleReturn;
    }

    @Override
    public boolean onBackPressedOverride() {
        Log.d(LOG_TAG, "[HTCAlbum][FragmentMainMediaList][onBackPressedOverride]...");
        boolean bResult = false;
        Activity acitivity = this.getActivity();
        // Only DMC launches are handled here.
        boolean isLaunchFromDMC = DLNAHelper.isFromDMC(acitivity.getIntent());
        if(isLaunchFromDMC){
            if(null == mContentView){
                Log.w(LOG_TAG, "[HTCAlbum][onBackPressedOverride]: mContentView null");
                bResult =  false;//return false
            }else if(this.mContentView.isSceneChangeLocked()){
                Log.w(LOG_TAG, "[HTCAlbum][onBackPressedOverride]: locked...");
                bResult = true;//return true, skip...
            }else{
                ISunnyScene scene = this.mContentView.getForegroundScene();
                if (scene != null) {
                    bResult = scene.onBackPressed();
                } else {
                    Log.w(LOG_TAG, "getForegroundScene null");
                }
                
                // Once no scene remains, the result is forced to false whatever the scene
                // returned, so the press is not treated as consumed.
                if (this.mContentView.getSceneCount() == 0) {
                    bResult = false;
                }
            }
        }else{
            bResult = super.onBackPressedOverride();
        }
        return bResult;
    }
    
}
