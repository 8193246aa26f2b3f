/*
 * Picks which fullscreen photo scene to open, and adjusts the action bar and a shared view stack
 * for camera entry points. onJumpToScene maps the from_scene extra, and then the intent action, to
 * a scene name. onJumpSceneByCallerIntent maps the collection_type extra of a VIEW_FOLDER intent
 * to an Ext scene. onCreateView and onDestroyView enter and leave GalleryViewStack behind the same
 * intent check, which skips continuous-shot and selfie camera actions. onPrepareFullscreenMode
 * changes the action bar and fullscreen mode only for camera actions.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.GalleryViewStack;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class FragmentMainLocalFullScreen extends FragmentMainLocalBase
{
    // region override FragmentMainLocalBase interface

    @Override
    protected String onJumpToScene()
    {
        // Kept when the intent is null, carries no recognised from_scene and has neither of the
        // two camera actions.
        String jumpToScene = "SceneLocalPhotoFullscreen";

        // first check if intent has existed
        Intent scIntent = getActivity().getIntent();
        if (scIntent != null)
        {
            Bundle extras = scIntent.getExtras();
            String preScene = null;
            if (extras != null)
            {
                preScene = extras.getString("from_scene");
            }

            // match for Timeline's Fullscreen
           if("TimelineThumbnail2D".equals(preScene) ||

                   "EventsScene".equals(preScene)
                )
            {
                // from_scene is tested before the action. A camera intent whose from_scene is
                // EventsScene therefore opens TimelineFullscreenScene, not a camera scene.
                jumpToScene = "TimelineFullscreenScene";
            }
            // match for FeedGallery's FeedFullscreen
            else if ("GridScene".equals(preScene) ||
                    "FeedScene".equals(preScene))
            {
                jumpToScene = "FeedGridFullscreenScene";

            } else if ("SceneTagPhotoThumbnail2D".equals(preScene)) {
                jumpToScene = "SceneTagPhotoFullscreen";

            } else if ("SceneDlScrShotThumbnail2D".equals(preScene)) {
                jumpToScene = "SceneDlScrShotFullscreen";

            } // match for VIEW_PHOTO_FROM_CAMERA intent
            else if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(scIntent.getAction())) {
                // Reached only when from_scene matched none of the scene names above.
                jumpToScene = "FeedGridFullscreenSceneExt";

            } // match for VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE intent
            else if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(scIntent.getAction())) {
                jumpToScene = "SceneLocalPhotoFullscreenRecent";
            }
        }
        
        Log.d("FragmentMainLocalFullScreen", "[HTCAlbum][FragmentMainLocalFullScreen][onJumpToScene]: " + jumpToScene);
        return jumpToScene;
    }

    @Override
    protected String onJumpSceneByCallerIntent(Intent scIntent)
    {
        // Stays null for a null action or for any action other than VIEW_FOLDER.
        String sceneId = null;

        if (scIntent == null)
        {
            return null;
        }

        String action = scIntent.getAction();
        if (action != null)
        {
            if ("com.htc.album.action.VIEW_FOLDER".equals(action))
            {
                String collectionType = scIntent.getStringExtra("collection_type");

                // These are case-sensitive prefix tests tried in order. A value such as
                // collection_timeline_x selects the timeline scene, while
                // COLLECTION_TIMELINE_MEDIAS needs its own upper-case branch. A null or unmatched
                // collection_type falls through to SceneLocalPhotoFullscreenExt.
                if (collectionType != null && collectionType.startsWith("collection_timeline"))
                {
                    // for timeline
                    sceneId = "TimelineFullscreenSceneExt";

                }
                // match for FeedGallery
                else if (collectionType != null && collectionType.startsWith("COLLECTION_TIMELINE_MEDIAS"))
                {
                    // for Feed
                    sceneId = "FeedGridFullscreenSceneExt";

                }
                // for tags 
                else if (collectionType != null && (collectionType.startsWith("collection_cloudtag_service") || collectionType.startsWith("collection_cloudtag_user")))
                {
                    // for tag
                    sceneId = "SceneTagPhotoFullscreenExt";

                }
                else if(collectionType != null && collectionType.startsWith("collection_album_download_and_screenshots")){
                    sceneId = "SceneDlScrShotFullscreenExt";

                }
                else
                {
                    // for fullscreen
                    sceneId = "SceneLocalPhotoFullscreenExt";

                }
            }
        }
        return sceneId;
    }

    // endregion override FragmentMainLocalBase interface
    
    // region for enable 3D scene
    @Override
    public boolean enable3DScene()
    {
        return true;
    }
    // endregion for enable 3D scene

    private boolean needOperatingViewStack()
    {
        // Defaults to true, so a missing activity or intent still enters and leaves the stack.
        // Only the four continuous-shot and selfie camera actions turn it off.
        boolean needOP = true;

        Activity activity = getActivity();
        if(activity != null)
        {
            Intent intent = activity.getIntent();
            if(intent != null)
            {
                String action = intent.getAction();
                if( "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action) ||
                    "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action) ||
                    "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) ||
                    "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE".equals(action))
                {
                    needOP = false;
                }
            }
        }

        return needOP;
    }

    // region override Fragment interface
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle backupObjs)
    {
        View fragmentMainView = super.onCreateView(inflater, container, backupObjs);
        // Same check as in onDestroyView, so enter and leave stay matched as long as the
        // activity's intent action does not change in between.
        if(needOperatingViewStack())
        {
            GalleryViewStack.getInstance().enterViewStack(getActivity(), "FragmentMainLocalFullScreen");
        }
        return fragmentMainView;
    }

    @Override
    public void onDestroyView()
    {
        if(needOperatingViewStack())
        {
            GalleryViewStack.getInstance().leaveViewStack(getActivity(), "FragmentMainLocalFullScreen");
        }
        // The fragment leaves the stack before the superclass destroys the view.
        super.onDestroyView();
    }


    @Override
    public void onCreate(Bundle backupObjs)
    {
        // Scene state is restored under restore_id_fullscreen before super.onCreate, so base setup
        // runs with it already in place. On a first launch backupObjs is null and nothing is
        // restored.
        if(backupObjs!=null){
            OnSaveInstanceHelper.restoreSceneState(getActivity(), getArguments(), "restore_id_fullscreen", backupObjs);
        }
        super.onCreate(backupObjs);
    }
    // endregion override Fragment interface

    @Override
    public void onPrepareFullscreenMode(){
        // Without a content view there is no foreground scene to query, so the action bar and
        // fullscreen mode are left unchanged.
        if (mContentView == null)
        {
            return;
        }

        Activity activity = getActivity();
        Intent scIntent = activity.getIntent();
        String action    = scIntent.getAction();
        if (action != null){
            // A null action skips action bar handling entirely.
            onPrepareActionBar(action, false);
        }
    }
    
    protected void onPrepareActionBar(String action, boolean isCallerIntent) {
        boolean bIsCamera = ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) ||
                             "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action));

        boolean bIsCameraContinuous = ("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action) ||
                              "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action) ||
                              "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) ||
                              "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE".equals(action));

        // Any action outside the two camera groups leaves the action bar and fullscreen mode
        // untouched.
        if (bIsCamera || bIsCameraContinuous) {
            ISunnyScene scene = mContentView.getForegroundScene();
            ISunnyActionBar actionBar = SunnyActionBar.actionBar(getActivity());
            if (actionBar != null) {
                // With no foreground scene, both camera groups hide the bar and enter fullscreen.
                if (scene == null){
                    actionBar.setVisibility(View.GONE);
                    fullscreenMode(true);
                } else {
                    if (scene.enableFullScreen()){
                        // Continuous and selfie shots hide the bar directly, while single-photo
                        // camera views let the scene enter fullscreen itself. In both cases
                        // fullscreenMode(true) follows.
                        if (bIsCameraContinuous) {
                            actionBar.setVisibility(View.GONE);
                        } else {
                            scene.onEnterFullscreenMode();
                        }
                        fullscreenMode(true);
                    } else {
                        // A scene that does not enable fullscreen gets the bar shown and
                        // fullscreen turned off.
                        actionBar.setVisibility(View.VISIBLE);
								 
                        fullscreenMode(false);
                    }

                }
            }
        }

    }

    public void gotoErrorScene(Bundle bundle) {
        // Opens the scene held in mJumpToScene, whatever the bundle contains.
        startOpeningFragment(mJumpToScene);

    }
}
