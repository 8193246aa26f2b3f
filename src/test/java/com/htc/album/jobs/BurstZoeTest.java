package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import com.htc.album.AlbumMain.ActivityMainExtLauncher;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoBurstShot;
import com.htc.album.TabPluginDevice.SceneLocalPhotoZoeFrames;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneEnvironment;
import com.htc.album.host.Host;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Job 21: the burst viewer (best shot, delete the rest) and the Zoe-frames viewer (save a frame). */
@RunWith(RobolectricTestRunner.class)
public class BurstZoeTest {

    /** One test for the whole job: the app's storage root is fixed once per JVM (DeviceStorageManager). */
    @Test
    public void bestShotDeletesTheRestAndZoeFrameIsSavedAsAPhoto() throws Exception {
        FullscreenTest.startWithMedia("IMAG0001_BURST001_COVER.jpg", "IMAG0001_BURST002.jpg", "IMAG0001_BURST003.jpg",
                "IMAG0002_ZOE001_SHOT.jpg", "IMAG0002_ZOE002.jpg", "IMAG0002_ZOE003.jpg");
        String cover = FullscreenTest.dataPath("IMAG0001_BURST001_COVER.jpg");
        Intent camera = new Intent("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA")
                .putExtra("camera_last_file_path", cover)
                .putExtra("key_bucket_id", String.valueOf(new File(cover).getParent().toLowerCase().hashCode()));
        Robolectric.buildActivity(ActivityMainExtLauncher.class, camera).setup();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("SceneLocalPhotoBurstShot", next.getStringExtra("goto_scene"));
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        Activity activity = ctl.get();
        Host.settle(300);
        View decor = activity.getWindow().getDecorView();
        SunnyContainerView cv = FullscreenTest.container(decor);
        SceneLocalPhotoBurstShot scene = (SceneLocalPhotoBurstShot) cv.getForegroundScene();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(scene);
        for (int i = 0; i < 100 && adapter.getCount() < 3; i++) {
            Host.settle(10);
        }
        assertEquals(3, adapter.getCount());
        SunnySceneEnvironment env = FullscreenTest.find(decor, SunnySceneEnvironment.class);
        FullscreenTest.showSurface(env, 480, 800);
        FullscreenTest.settleFrames();
        // the user swipes to the second shot and keeps it as the best, deleting the rest
        FullscreenTest.swipe(env, 400, 80);
        FullscreenTest.settleFrames();
        assertTrue(adapter.getItem(scene.getMainView().getSelectedItemPosition()).getDataPath().endsWith("_BURST002.jpg"));
        FullscreenTest.control(decor, 53).performClick();
        AlertDialog confirm = (AlertDialog) FullscreenTest.waitDialog(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dir = new File(cover).getParentFile();
        for (int i = 0; i < 200 && new File(dir, "IMAG0001_BURST003.jpg").exists(); i++) {
            FullscreenTest.tick();
        }
        assertFalse(new File(cover).exists());
        assertTrue(new File(dir, "IMAG0001_BURST002.jpg").exists());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_data"}, "_data LIKE ?", new String[] {"%IMAG0001_BURST%"}, null)) {
            assertEquals(1, c.getCount());
        }
        ctl.pause().stop().destroy();
        zoeFrameIsSavedAsAPhoto();
    }

    private void zoeFrameIsSavedAsAPhoto() throws Exception {
        // the media manager's post-scan repair marks the Zoe group (cover bit 0x80)
        for (int i = 0; i < 200 && rows("favorite & 128 != 0") == 0; i++) {
            Host.settle(10);
        }
        ActivityController<? extends Activity> ctl = FullscreenTest.viewFolder("IMAG0002_ZOE001_SHOT.jpg");
        Host.settle(300);
        View decor = ctl.get().getWindow().getDecorView();
        SunnyContainerView cv = FullscreenTest.container(decor);
        SunnySceneEnvironment env = FullscreenTest.find(decor, SunnySceneEnvironment.class);
        FullscreenTest.showSurface(env, 480, 800);
        FullscreenTest.settleFrames();
        assertTrue(((MediaListAdapter) cv.sceneAdapter(cv.getForegroundScene())).getItem(0).isZoe());

        // the Zoe indicator opens the frames viewer; the user swipes to the second frame and saves it
        decor.findViewById(com.htc.album.R.id.fullscreen_button).performClick();
        FullscreenTest.settleFrames();
        SceneLocalPhotoZoeFrames frames = (SceneLocalPhotoZoeFrames) cv.getForegroundScene();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(frames);
        for (int i = 0; i < 100 && adapter.getCount() < 3; i++) {
            FullscreenTest.tick();
        }
        assertEquals(3, adapter.getCount());
        FullscreenTest.swipe(env, 400, 80);
        FullscreenTest.settleFrames();
        assertTrue(adapter.getItem(frames.getMainView().getSelectedItemPosition()).getDataPath().endsWith("_ZOE002.jpg"));
        File saved = new File(new File(adapter.getItem(0).getDataPath()).getParentFile(), "IMAG0002_ZOE_002_1.jpg");
        FullscreenTest.control(decor, 76).performClick();
        for (int i = 0; i < 300 && rows("_data='" + saved.getPath() + "'") == 0; i++) {
            FullscreenTest.tick();
        }
        // a plain photo (no Zoe name) of the frame's picture
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        android.graphics.BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals(FullscreenTest.widthOf("IMAG0002_ZOE002.jpg", "IMAG0001_BURST001_COVER.jpg", "IMAG0001_BURST002.jpg", "IMAG0001_BURST003.jpg",
                "IMAG0002_ZOE001_SHOT.jpg", "IMAG0002_ZOE002.jpg", "IMAG0002_ZOE003.jpg"), o.outWidth);
        assertEquals(240, o.outHeight);
    }

    static int rows(String where) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://mediamanager/media/external/file"), new String[] {"_data"}, where, null, null)) {
            return c == null ? 0 : c.getCount();
        }
    }
}
