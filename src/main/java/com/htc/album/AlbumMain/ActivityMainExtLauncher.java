/*
 * Dispatches external gallery intents by action. It clones the received intent and points the
 * clone at ActivityMainLocalFullscreen, ActivityMainTabHost or ActivityMainLocalThumbnail. It adds
 * a scene name as the "goto_scene" extra, then hands off through launchActivity, which finishes
 * this activity. An unrecognized action, or a null intent, launches nothing and leaves the
 * activity open. onTrimMemory passes MemoryHelper a level chosen from the same action.
 */
package com.htc.album.AlbumMain;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.helper.MemoryHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class ActivityMainExtLauncher extends Activity {

    private static final String TAG = "ActivityMainExtLauncher";

    private static final String ACTION_VIEW_LOCATION = "com.htc.album.action.VIEW_LOCATION";
    private static final String ACTION_VIEW_PHOTO_FROM_CAMERA = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA";
    private static final String ACTION_VIEW_CONTINUOUS_SHOT_FROM_CAMERA = "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA";
    private static final String ACTION_VIEW_SELFIE_FROM_CAMERA = "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA";
    private static final String ACTION_VIEW_FOLDER = "com.htc.album.action.VIEW_FOLDER";
    private static final String ACTION_DLNA_BROWSE_LOCAL = "com.htc.album.action.DLNA_BROWSE_LOCAL";

    private static final String FOLDER_TYPE = "folder_type";
    private static final String DMC_LAUNCH_SCENE_ID = "key_string_dmc_launch_scene_id";

    private static final String COLLECTION_TIMELINE_MEDIAS = "COLLECTION_TIMELINE_MEDIAS";
    private static final String COLLECTION_ALBUM_DOWNLOAD_AND_SCREENSHOTS = "collection_album_download_and_screenshots";
    private static final String COLLECTION_TIMELINE = "collection_timeline";
    private static final String COLLECTION_CLOUDTAG_USER = "collection_cloudtag_user";
    private static final String COLLECTION_CLOUDTAG_SERVICE = "collection_cloudtag_service";

    private static final String SCENE_CAMERA_FULLSCREEN = "FeedGridFullscreenSceneExt";
    private static final String SCENE_CAMERA_BURST_SHOT = "SceneLocalPhotoBurstShot";
    private static final String SCENE_CAMERA_SELFIE = "SceneLocalPhotoSelfie";
    private static final String SCENE_FOLDER_VIEW = "SceneLocalPhotoFullscreen";
    private static final String SCENE_DL_SS_THUMB_2D = "SceneDlScrShotThumbnail2D";
    private static final String SCENE_TIMELINE_THUMBNAIL_2D = "TimelineThumbnail2D";
    private static final String SCENE_TAG_PHOTO_THUMBNAIL_2D = "SceneTagPhotoThumbnail2D";
    private static final String SCENE_LOCAL_THUMBNAIL_2D = "SceneLocalPhotoThumbnail2D";

    /**
     * The default level is used for every action except burst shot and selfie.
     */
    private static final int DEFAULT_TRIM_MEMORY_LEVEL = -1;
    private static final int TRIM_MEMORY_LEVEL_CAMERA_FULLSCREEN = 20;

    /**
     * The scene is added only when it is non-null, so the feeds branch sends no "goto_scene". This
     * activity finishes even when startActivity throws ActivityNotFoundException.
     */
    private void launchActivity(Intent it, Bundle bundle, String toTierZeroScene) {
        
        // setFlags replaces any flags copied from the caller's intent instead of adding to them.
        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);//clear the history
        if (null != toTierZeroScene) {            
            it.putExtra("goto_scene", toTierZeroScene);
        }         
        if (null != bundle) {
            it.putExtras(bundle);
        }
        
        try {
            startActivity(it);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "[HTCAlbum][ActivityMainExtLauncher][launchActivity] ActivityNotFoundException: " + it.getClass());
        }
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstance) {
       super.onCreate(savedInstance);

       if (Constants.DEBUG) {
           Log.d(TAG, "[HTCAlbum][ActivityMainExtLauncher][onCreate]: " );
       }
       
       Intent szIntent = getIntent();
       if (null == szIntent) {           
           Log.w(TAG, "[HTCAlbum][ActivityMainExtLauncher][onCreate] intent - NG");
       } else {
           final String szAction = szIntent.getAction();
           // Every action except location view makes this window fullscreen before the hand-off.
           if (!ACTION_VIEW_LOCATION.equals(szAction)) {
               final Window window = getWindow();
               if (null != window) {
                   window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
               }
           }           

           // The clone keeps the caller's action, data and extras, and only its target class is
           // changed below.
           Intent newIntent = (Intent)szIntent.clone();
           Bundle bundle = szIntent.getExtras();

           if (ACTION_VIEW_PHOTO_FROM_CAMERA.equals(szAction)) {
               newIntent.setClass(this, ActivityMainLocalFullscreen.class);
               launchActivity(newIntent, bundle, SCENE_CAMERA_FULLSCREEN);
           } else if (ACTION_VIEW_CONTINUOUS_SHOT_FROM_CAMERA.equals(szAction)) {
               newIntent.setClass(this, ActivityMainLocalFullscreen.class);
               launchActivity(newIntent, bundle, SCENE_CAMERA_BURST_SHOT);
           } else if (ACTION_VIEW_SELFIE_FROM_CAMERA.equals(szAction)) {
               newIntent.setClass(this, ActivityMainLocalFullscreen.class);
               launchActivity(newIntent, bundle, SCENE_CAMERA_SELFIE);               
           } else if (ACTION_VIEW_FOLDER.equals(szAction)) {
               newIntent.setClass(this, ActivityMainLocalFullscreen.class);
               launchActivity(newIntent, bundle, SCENE_FOLDER_VIEW);
           } else if (ACTION_DLNA_BROWSE_LOCAL.equals(szAction)) {
               String folderType = szIntent.getStringExtra(FOLDER_TYPE);
               String fromScene = szIntent.getStringExtra(DMC_LAUNCH_SCENE_ID);
               // The scene id comes from the caller, so it is removed from the clone and passed on
               // as "goto_scene" instead.
               if (null != fromScene) {
                   newIntent.removeExtra(DMC_LAUNCH_SCENE_ID);
                   newIntent.setClass(this, ActivityMainTabHost.class);
                   launchActivity(newIntent, bundle, fromScene);
                   if (Constants.DEBUG) {
                       Log.d(TAG, "[DMCFlow] ACTION_DLNA_BROWSE_LOCAL fromTierOneScene = " + fromScene);
                   }
               } else if (folderType != null && COLLECTION_TIMELINE_MEDIAS.equals(folderType)) { // feeds
                   newIntent.setClass(this, ActivityMainTabHost.class);
                   launchActivity(newIntent, bundle, null);
                   if (Constants.DEBUG) {
                       Log.d(TAG, "ACTION_DLNA_BROWSE_LOCAL FeedGrid");
                   }
               } else if (folderType != null && COLLECTION_ALBUM_DOWNLOAD_AND_SCREENSHOTS.equals(folderType)) { // Download & screenshot album
                   newIntent.setClass(this, ActivityMainTabHost.class);
                   launchActivity(newIntent, bundle, SCENE_DL_SS_THUMB_2D);
                   if (Constants.DEBUG) {
                       Log.d(TAG, "ACTION_DLNA_BROWSE_LOCAL SceneDlScrShotThumbnail2D");
                   }
               } else if (folderType != null && folderType.startsWith(COLLECTION_TIMELINE)) { // Timeline albums
                   newIntent.setClass(this, ActivityMainLocalThumbnail.class);
                   launchActivity(newIntent, bundle, SCENE_TIMELINE_THUMBNAIL_2D);
                   if (Constants.DEBUG) {
                       Log.d(TAG, "ACTION_DLNA_BROWSE_LOCAL TimelineThumbnail2D");
                   }
               } else if (folderType != null && (COLLECTION_CLOUDTAG_USER.equals(folderType) || COLLECTION_CLOUDTAG_SERVICE.equals(folderType)) ) {
                   newIntent.setClass(this, ActivityMainLocalThumbnail.class);
                   launchActivity(newIntent, bundle, SCENE_TAG_PHOTO_THUMBNAIL_2D);
                   if (Constants.DEBUG) {
                       Log.d(TAG, "ACTION_DLNA_BROWSE_LOCAL SceneTagPhotoThumbnail2D");
                   }
               } else {
                   newIntent.setClass(this, ActivityMainLocalThumbnail.class);
                   launchActivity(newIntent, bundle, SCENE_LOCAL_THUMBNAIL_2D);
                   if (Constants.DEBUG) {
                       Log.d(TAG, "ACTION_DLNA_BROWSE_LOCAL SceneLocalPhotoThumbnail2D");
                   }
               }
           } else if (ACTION_VIEW_LOCATION.equals(szAction)) {
               newIntent.setClass(this, ActivityMainTabHost.class);
               launchActivity(newIntent, bundle, "Location_city");
           }
       }
    }

    /**
     * The memory helper runs before the superclass handler, using the level derived from the
     * launch action.
     */
    @Override
    public void onTrimMemory(int level) {
        MemoryHelper.doTrimMemory(this, level, getTrimMemoryLevel());
        super.onTrimMemory(level);
    }

    /**
     * trim memory level
     */
    private int getTrimMemoryLevel() {
        // Example: a selfie intent yields 20 and a plain camera photo intent yields -1. A null
        // intent is treated as an empty action, so it also gets -1.
        int nLevel = DEFAULT_TRIM_MEMORY_LEVEL;

        Intent intent = getIntent();
        String strAction = null;

        if (null != intent) {
            strAction = intent.getAction();
        } else {
            strAction = "";
        }

        if (ACTION_VIEW_CONTINUOUS_SHOT_FROM_CAMERA.equals(strAction) || 
                ACTION_VIEW_SELFIE_FROM_CAMERA.equals(strAction)) {
            nLevel = TRIM_MEMORY_LEVEL_CAMERA_FULLSCREEN;
        }
        return nLevel;
    }
}
