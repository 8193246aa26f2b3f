/*
 * Drives two camera-linked viewers in one Robolectric test over one set of seeded burst and Zoe
 * files. First a camera intent to the launcher is followed to the burst scene. A swipe selects the
 * second shot, and the best-shot control with its confirm dialog deletes the other shots; files
 * and media store rows are then checked. After the burst activity is torn down, the Zoe folder is
 * opened and the Zoe indicator leads to the frames scene, where saving the second frame must give
 * a new plain photo with a media-manager row. rows and burstRows count the provider rows that the
 * waits poll.
 */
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

/** The burst viewer (best shot, delete the rest) and the Zoe-frames viewer (save a frame). */
@RunWith(RobolectricTestRunner.class)
public class BurstZoeTest {

    /** One test for both viewers: the app's storage root is fixed once per JVM (DeviceStorageManager). */
    @Test
    public void bestShotDeletesTheRestAndZoeFrameIsSavedAsAPhoto() throws Exception {
        FullscreenTest.startWithMedia("IMAG0001_BURST001_COVER.jpg", "IMAG0001_BURST002.jpg", "IMAG0001_BURST003.jpg",
                "IMAG0002_ZOE001_SHOT.jpg", "IMAG0002_ZOE002.jpg", "IMAG0002_ZOE003.jpg");
        String cover = FullscreenTest.dataPath("IMAG0001_BURST001_COVER.jpg");
        // The launcher finds the burst by the cover's path and by a bucket id, which is the
        // decimal string of the hashCode of the lower-cased parent folder path, so the id must be
        // built the same way from that same folder.
        Intent camera = new Intent("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA")
                .putExtra("camera_last_file_path", cover)
                .putExtra("key_bucket_id", String.valueOf(new File(cover).getParent().toLowerCase().hashCode()));
        Robolectric.buildActivity(ActivityMainExtLauncher.class, camera).setup();
        // The launcher only forwards: the intent it starts names the viewer class and the scene,
        // and that intent is then built and set up as a real activity.
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("SceneLocalPhotoBurstShot", next.getStringExtra("goto_scene"));
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
        Activity activity = ctl.get();
        View decor = activity.getWindow().getDecorView();
        // The 3 matches the three burst files seeded above, which the adapter count is then
        // checked against.
        SunnyContainerView cv = FullscreenTest.loaded(activity, 3);
        SceneLocalPhotoBurstShot scene = (SceneLocalPhotoBurstShot) cv.getForegroundScene();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(scene);
        assertEquals(3, adapter.getCount());
        SunnySceneEnvironment env = FullscreenTest.find(decor, SunnySceneEnvironment.class);
        FullscreenTest.showSurface(env, 480, 800);
        FullscreenTest.settleFrames();
        // the user swipes to the second shot and keeps it as the best, deleting the rest
        FullscreenTest.swipe(env, 400, 80);
        FullscreenTest.settleFrames();
        // The selection changes only after the swipe has been processed, so the test ticks until
        // the selected item's path ends with _BURST002.jpg, then asserts it so that a timeout
        // shows up as a failure.
        FullscreenTest.tickUntil(() -> adapter.getItem(scene.getMainView().getSelectedItemPosition()).getDataPath().endsWith("_BURST002.jpg"));
        assertTrue(adapter.getItem(scene.getMainView().getSelectedItemPosition()).getDataPath().endsWith("_BURST002.jpg"));
        // Clicking control 53 only opens the confirm dialog; nothing is deleted until its positive
        // button is clicked.
        FullscreenTest.control(decor, 53).performClick();
        AlertDialog confirm = (AlertDialog) FullscreenTest.waitDialog(null);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File dir = new File(cover).getParentFile();
        // The wait needs both removed files gone and exactly one burst row, because file deletion
        // and the media store update can finish at different times.
        FullscreenTest.tickUntil(() -> !new File(dir, "IMAG0001_BURST003.jpg").exists() && !new File(cover).exists() && burstRows() == 1);
        assertFalse(new File(cover).exists());
        assertTrue(new File(dir, "IMAG0001_BURST002.jpg").exists());
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_data"}, "_data LIKE ?", new String[] {"%IMAG0001_BURST%"}, null)) {
            assertEquals(1, c.getCount());
        }
        // The burst activity goes through pause, stop and destroy before the Zoe viewer is opened
        // in the same test.
        ctl.pause().stop().destroy();
        zoeFrameIsSavedAsAPhoto();
    }

    private void zoeFrameIsSavedAsAPhoto() throws Exception {
        // the media manager's post-scan repair marks the Zoe group (cover bit 0x80)
        AlbumGrid.waitFor(() -> Host.settle(10), () -> rows("favorite & 128 != 0") > 0);
        ActivityController<? extends Activity> ctl = FullscreenTest.viewFolder("IMAG0002_ZOE001_SHOT.jpg");
        View decor = ctl.get().getWindow().getDecorView();
        SunnyContainerView cv = FullscreenTest.loaded(ctl.get(), 1);
        SunnySceneEnvironment env = FullscreenTest.find(decor, SunnySceneEnvironment.class);
        FullscreenTest.showSurface(env, 480, 800);
        FullscreenTest.settleFrames();
        // The Zoe flag on the first item depends on the repaired row, so the adapter is polled
        // until the item reports it.
        FullscreenTest.tickUntil(() -> ((MediaListAdapter) cv.sceneAdapter(cv.getForegroundScene())).getItem(0).isZoe());
        assertTrue(((MediaListAdapter) cv.sceneAdapter(cv.getForegroundScene())).getItem(0).isZoe());

        // the Zoe indicator opens the frames viewer; the user swipes to the second frame and saves it
        decor.findViewById(com.htc.album.R.id.fullscreen_button).performClick();
        FullscreenTest.settleFrames();
        // The frames scene and its adapter appear only after the click has been handled, so both
        // the scene type and a count of at least 3 are polled before casting.
        FullscreenTest.tickUntil(() -> cv.getForegroundScene() instanceof SceneLocalPhotoZoeFrames
                && cv.sceneAdapter(cv.getForegroundScene()) != null && cv.sceneAdapter(cv.getForegroundScene()).getCount() >= 3);
        SceneLocalPhotoZoeFrames frames = (SceneLocalPhotoZoeFrames) cv.getForegroundScene();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(frames);
        assertEquals(3, adapter.getCount());
        FullscreenTest.swipe(env, 400, 80);
        FullscreenTest.settleFrames();
        FullscreenTest.tickUntil(() -> adapter.getItem(frames.getMainView().getSelectedItemPosition()).getDataPath().endsWith("_ZOE002.jpg"));
        assertTrue(adapter.getItem(frames.getMainView().getSelectedItemPosition()).getDataPath().endsWith("_ZOE002.jpg"));
        // The expected save name is built beside the first frame before the save, so the wait
        // below can poll for its media-manager row and a non-empty file.
        File saved = new File(new File(adapter.getItem(0).getDataPath()).getParentFile(), "IMAG0002_ZOE_002_1.jpg");
        FullscreenTest.control(decor, 76).performClick();
        FullscreenTest.tickUntil(() -> rows("_data='" + saved.getPath() + "'") > 0 && saved.length() > 0);
        // a plain photo (no Zoe name) of the frame's picture
        android.graphics.BitmapFactory.Options o = new android.graphics.BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, only width and height are read into o and no pixels are
        // decoded.
        android.graphics.BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals(FullscreenTest.widthOf("IMAG0002_ZOE002.jpg", "IMAG0001_BURST001_COVER.jpg", "IMAG0001_BURST002.jpg", "IMAG0001_BURST003.jpg",
                "IMAG0002_ZOE001_SHOT.jpg", "IMAG0002_ZOE002.jpg", "IMAG0002_ZOE003.jpg"), o.outWidth);
        assertEquals(240, o.outHeight);
    }

    /** The media store's rows of the burst group. */
    private static int burstRows() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_data"}, "_data LIKE ?", new String[] {"%IMAG0001_BURST%"}, null)) {
            // Every path containing IMAG0001_BURST counts, so after the best shot is kept the
            // single surviving BURST002 file gives 1.
            return c.getCount();
        }
    }

    /**
     * Counts rows in the media manager's own provider rather than MediaStore; where is used as
     * given, with no selection arguments.
     */
    static int rows(String where) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://mediamanager/media/external/file"), new String[] {"_data"}, where, null, null)) {
            // A null cursor, which a missing provider gives, counts as 0 rows, so the callers'
            // waits simply keep polling.
            return c == null ? 0 : c.getCount();
        }
    }
}
