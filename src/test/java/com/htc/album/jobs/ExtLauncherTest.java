/*
 * Verifies how ActivityMainExtLauncher routes outside intents: each intent is fed to a freshly
 * built launcher, and the activity it starts is taken from the application's started-activity
 * queue and checked for class and goto_scene. For the main actions that intent is also launched,
 * to see which scene actually comes to the foreground. A second test walks the DLNA_BROWSE_LOCAL
 * routing table and the unknown-action case without launching anything. route() must run before
 * shown() for each intent, since shown() replays what route() captured.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.htc.album.AlbumMain.ActivityMainExtLauncher;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.host.Host;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/** Other apps' actions reach ActivityMainExtLauncher, which hands them on to the screen with its goto_scene. */
@RunWith(RobolectricTestRunner.class)
public class ExtLauncherTest {

    /** Starts the launcher with the intent; returns the intent it started (checked to have finished). */
    private static Intent route(Intent ext) {
        // setup() runs the full create-start-resume sequence, during which the launcher starts its
        // target and finishes.
        ActivityMainExtLauncher launcher = Robolectric.buildActivity(ActivityMainExtLauncher.class, ext).setup().get();
        // The queue is consumed, so each call returns the activity this launcher started, provided
        // nothing else started one in between.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(launcher.isFinishing());
        return next;
    }

    /**
     * Polls by wall clock for up to AlbumGrid.WAIT_MS, settling the host and idling the main
     * looper each round, until a SunnyContainerView has a foreground scene; it returns that
     * scene's simple class name, or null on timeout. The activity is torn down afterwards so the
     * next intent starts a fresh one.
     */
    private static String shown(Intent next) throws Exception {
        ActivityController<? extends Activity> ctl = AlbumGrid.launch(next);
        String scene = null;
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (scene == null) && System.currentTimeMillis() < end; ) {
            Host.settle(20);
            org.robolectric.shadows.ShadowLooper.idleMainLooper(30, java.util.concurrent.TimeUnit.MILLISECONDS);
            SunnyContainerView cv = AlbumGrid.find(ctl.get().getWindow().getDecorView(), SunnyContainerView.class);
            // Both the container and its scene can be absent early in startup, so either being
            // null just means another round.
            if (cv != null && cv.getForegroundScene() != null) {
                scene = cv.getForegroundScene().getClass().getSimpleName();
            }
        }
        ctl.pause().stop().destroy();
        return scene;
    }

    @Test
    public void actionsOpenTheirScreens() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/IMG_1.jpg");
        // A real file is written so that camera_last_file_path points at an existing photo.
        AlbumGrid.jpeg(photo, 0xff884422);
        // Granted before the host starts and before any screen is launched.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.startHost();
        Uri uri = ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), 1);
        // Each row holds the action, the goto_scene the launcher must set, and the scene class
        // that actually shows; only VIEW_FOLDER's shown scene differs from the requested one,
        // appearing as SceneLocalPhotoFullscreenExt.
        String[][] expected = {
                {"com.htc.album.action.VIEW_PHOTO_FROM_CAMERA", "FeedGridFullscreenSceneExt", "FeedGridFullscreenSceneExt"},
                {"com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA", "SceneLocalPhotoBurstShot", "SceneLocalPhotoBurstShot"},
                {"com.htc.album.action.VIEW_SELFIE_FROM_CAMERA", "SceneLocalPhotoSelfie", "SceneLocalPhotoSelfie"},
                {"com.htc.album.action.VIEW_FOLDER", "SceneLocalPhotoFullscreen", "SceneLocalPhotoFullscreenExt"},
        };
        for (String[] e : expected) {
            Intent next = route(new Intent(e[0], uri).putExtra("camera_last_file_path", photo.getPath()));
            assertEquals(ActivityMainLocalFullscreen.class.getName(), next.getComponent().getClassName());
            assertEquals(e[1], next.getStringExtra("goto_scene"));
            assertEquals(e[2], shown(next));
        }
        Intent location = route(new Intent("com.htc.album.action.VIEW_LOCATION"));
        assertEquals(ActivityMainTabHost.class.getName(), location.getComponent().getClassName());
        assertEquals("Location_city", location.getStringExtra("goto_scene"));
        // no location tab plugin in this build: the home's timeline comes up instead
        assertEquals("GridScene", shown(location));
        // the burst DMC scene's way back to local browsing (the DMC session saved its collection as it does)
        com.htc.album.helper.CollectionMaker.makeSmartCollection(app, "collection_camera_shots").saveToPerference();
        Intent dlna = route(new Intent("com.htc.album.action.DLNA_BROWSE_LOCAL").putExtra("folder_type", "collection_camera_shots")
                .putExtra("key_bucket_id", "collection_camera_shots").putExtra("collection_source", 0).putExtra("browse_mode", true));
        assertEquals(ActivityMainLocalThumbnail.class.getName(), dlna.getComponent().getClassName());
        assertEquals("SceneLocalPhotoThumbnail2D", dlna.getStringExtra("goto_scene"));
        assertEquals("SceneLocalPhotoThumbnail2D", shown(dlna));
    }

    @Test
    public void dlnaBackRoutesByLaunchSceneThenFolderType() {
        String[][] rules = { // folder_type, launch scene id, target activity, goto_scene
                {"COLLECTION_TIMELINE_MEDIAS", null, "ActivityMainTabHost", null},
                {"collection_album_download_and_screenshots", null, "ActivityMainTabHost", "SceneDlScrShotThumbnail2D"},
                {"collection_timeline_event", null, "ActivityMainLocalThumbnail", "TimelineThumbnail2D"},
                {"collection_cloudtag_user", null, "ActivityMainLocalThumbnail", "SceneTagPhotoThumbnail2D"},
                {"collection_cloudtag_service", null, "ActivityMainLocalThumbnail", "SceneTagPhotoThumbnail2D"},
                {"collection_regular_bucket", null, "ActivityMainLocalThumbnail", "SceneLocalPhotoThumbnail2D"},
                {null, null, "ActivityMainLocalThumbnail", "SceneLocalPhotoThumbnail2D"},
                {"collection_timeline_event", "SceneLocalFolder2D", "ActivityMainTabHost", "SceneLocalFolder2D"},
        };
        // The caller's NEW_TASK flag is added to every intent to show that the launcher drops it.
        // A null folder_type is put as a null extra. The last row shows a launch scene id
        // overriding folder_type, which sends collection_timeline_event to the tab host instead of
        // the thumbnail activity.
        for (String[] r : rules) {
            Intent ext = new Intent("com.htc.album.action.DLNA_BROWSE_LOCAL").putExtra("folder_type", r[0])
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // The launch scene extra is added only when the row names one, so both the absent and
            // the present case stay covered.
            if (r[1] != null) {
                ext.putExtra("key_string_dmc_launch_scene_id", r[1]);
            }
            Intent next = route(ext);
            // Everything up to the last dot is stripped, leaving the simple class name to compare
            // with the table; the folder type labels any failure.
            assertEquals(r[0], r[2], next.getComponent().getShortClassName().replaceAll(".*\\.", ""));
            assertEquals(r[0], r[3], next.getStringExtra("goto_scene"));
            assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, next.getFlags()); // the caller's flags replaced
            // The folder type is passed on unchanged, including null.
            assertEquals(r[0], next.getStringExtra("folder_type"));
        }
        // an action it does not know: nothing started, and it stays
        ActivityMainExtLauncher stays = Robolectric.buildActivity(ActivityMainExtLauncher.class,
                new Intent("com.htc.album.action.VIEW_SOMETHING")).setup().get();
        // An unknown action starts nothing and the launcher doesn't finish; the queue is empty
        // here because every earlier route() drained its own entry.
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertFalse(stays.isFinishing());
    }
}
