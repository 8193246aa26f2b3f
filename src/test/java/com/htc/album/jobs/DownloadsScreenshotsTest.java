/*
 * Checks that the downloads-and-screenshots smart album shows only files under Download and
 * Pictures/Screenshots, and that tapping its first cell starts the fullscreen activity with the
 * scene, folder type and path that screen needs. The started intent is then replayed into a real
 * fullscreen activity to prove it is accepted there and not finished at once.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The Downloads & screenshots smart album → fullscreen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsScreenshotsTest {

    @Test
    public void smartAlbumHoldsDownloadsAndScreenshotsAndOpensFullscreen() throws Exception {
        // Four photos, of which the camera one must be left out, so three cells are expected
        // below.
        Gallery.photos("Download/d0.jpg", "Download/d1.jpg", "Pictures/Screenshots/s0.jpg", "DCIM/Camera/c0.jpg");
        Activity activity = Gallery.launch("SceneDlScrShotThumbnail2D");
        GridView grid = Gallery.waitForGrid(activity, 3);
        assertNotNull(grid);
        assertEquals(3, grid.getAdapter().getCount());
        // Position 0 is expected to hold the screenshot, as the path check below asserts, with the
        // two downloads after it.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Gallery.frame();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMainLocalFullscreen.class.getName(), next.getComponent().getClassName());
        assertEquals("SceneDlScrShotFullscreen", next.getStringExtra("goto_scene"));
        assertEquals("collection_album_download_and_screenshots", next.getStringExtra("folder_type"));
        assertTrue(next.getStringExtra("itemfullpath"), next.getStringExtra("itemfullpath").endsWith("/Pictures/Screenshots/s0.jpg"));
        Activity fullscreen = Gallery.allow(Robolectric.buildActivity(ActivityMainLocalFullscreen.class, next).setup().get());
        Gallery.frame();
        assertTrue(!fullscreen.isFinishing());
    }
}
