/*
 * Checks that tapping a video's play button in the fullscreen viewer launches the video player
 * with the expected intent. The test writes a placeholder MP4 and registers fake decoder metadata
 * for it through decodable. It then starts the host, opens the album grid and follows the grid's
 * recorded intent into a real viewer activity, driving it with FullscreenTest's ticks, surface and
 * taps. The viewer needs a foreground scene with loaded items and a shown surface before the tap,
 * because the tap lands on the centre of the surface.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.view.View;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneEnvironment;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/** A video in the fullscreen viewer goes to the video player. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {

    /** The host's video decoder for {@code file}: its duration, size and the frame it gives. */
    static void decodable(File file, int w, int h) {
        // Robolectric's shadow retriever looks metadata up by data source, so these values reach
        // only a retriever whose source is this same path.
        DataSource ds = DataSource.toDataSource(file.getPath());
        // The duration is a fixed 3000 ms. Width and height are passed as strings because metadata
        // values are strings, so 320 becomes "320".
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "" + w);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "" + h);
        // One solid-colour frame, the same size as the registered width and height.
        Bitmap frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        frame.eraseColor(0xff808080);
        ShadowMediaMetadataRetriever.addFrame(ds, -1, frame);
    }

    @Test
    public void tapOnAVideoInFullscreenPlaysItInTheVideoPlayer() throws Exception {
        // The clip's 256 zero bytes are not a playable MP4, so everything the viewer learns about
        // it comes from decodable.
        File dir = AlbumGrid.album("Clips");
        dir.mkdirs();
        File clip = new File(dir, "clip.mp4");
        Files.write(clip.toPath(), new byte[256]);
        decodable(clip, 320, 240);
        // The argument matches the number of files in the album: one here, and two in the
        // two-photo tests.
        AlbumGrid.startHost(1);

        // the album's grid, a tap on the video: the fullscreen viewer it starts, with its window surface
        Activity grid = AlbumGrid.openGrid(dir);
        // Robolectric only records the viewer launch that the tap triggers, so the intent is read
        // back and started by hand.
        AlbumGrid.tap(AlbumGrid.grid(grid), 0);
        Intent full = Shadows.shadowOf(grid).getNextStartedActivity();
        // The viewer class comes from the recorded intent, so the test follows whichever activity
        // the grid chose. setup() takes it through create, start and resume.
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
                Class.forName(full.getComponent().getClassName()).asSubclass(Activity.class), full).setup();
        Activity viewer = ctl.get();
        View decor = viewer.getWindow().getDecorView();
        SunnyContainerView cv = FullscreenTest.container(decor);
        // Ticks at most 200 times, until a foreground scene exists and its adapter has items. If
        // loading never finishes the loop just ends, and the cast or assertion below fails.
        for (int i = 0; i < 200 && (cv.getForegroundScene() == null || cv.sceneAdapter(cv.getForegroundScene()).getCount() == 0); i++) {
            FullscreenTest.tick();
        }
        SunnySceneEnvironment env = FullscreenTest.find(decor, SunnySceneEnvironment.class);
        // The surface is shown at the environment's own size, so the later centre tap maps to the
        // middle of the item.
        FullscreenTest.showSurface(env, env.getWidth(), env.getHeight());
        FullscreenTest.settleFrames();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(cv.getForegroundScene());
        assertTrue(adapter.getItem(0).isVideo());
        // Emptying the for-result queue here means the read after the tap returns the player's
        // launch and not an earlier entry.
        while (Shadows.shadowOf(viewer).getNextStartedActivityForResult() != null) {
            // the grid's start of this viewer
        }

        // a tap on the play button in the middle of the video
        FullscreenTest.tap(env, env.getWidth() / 2, env.getHeight() / 2);
        FullscreenTest.settleFrames();
        ShadowActivity.IntentForResult play = Shadows.shadowOf(viewer).getNextStartedActivityForResult();
        assertNotNull(play);
        // The request code and the player component string are pinned exactly, so changing either
        // in the app breaks this test.
        assertEquals(5051, play.requestCode);
        Intent i = play.intent;
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("com.htc.video/com.htc.video.ViewVideo", i.getComponent().flattenToString());
        assertNotNull(i.getData());
        assertEquals(adapter.getItem(0).getUri(), i.getData());
        assertEquals("video/mp4", i.getType());
        // The -1 default makes a missing dmc_mode extra fail. The same guard on index_id expects 0
        // because the video is the only item, at position 0.
        assertEquals(0, i.getIntExtra("dmc_mode", -1));
        Bundle extras = i.getBundleExtra("Extras");
        assertEquals(0, extras.getInt("index_id", -1));
        // collection_info must be absent from the extras bundle altogether, not merely empty.
        assertFalse(extras.containsKey("collection_info"));
    }
}
