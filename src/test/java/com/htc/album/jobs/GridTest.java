/*
 * Drives an album grid through its main flows. The first test checks the item count and the count
 * label, that a tap opens fullscreen, and that deletion through the delete picker removes both
 * files and media rows before the result goes back to the grid. The second test adds a photo while
 * the grid is open and checks that it appears after the media scan ends.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.widget.AdapterView;

import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen;
import com.htc.album.picker.PickerDeleteActivity;
import com.htc.album.host.Host;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** An album's grid shows its items, a tap opens fullscreen, several picked items are deleted. */
@RunWith(RobolectricTestRunner.class)
public class GridTest {

    @Test
    public void gridShowsTapOpensFullscreenAndPickedItemsAreDeleted() throws Exception {
        File dir = AlbumGrid.album("Trip");
        File a = AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        File b = AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        File c = AlbumGrid.jpeg(dir, "c.jpg", Color.BLUE);
        AlbumGrid.startHost(3);
        Activity grid = AlbumGrid.openGrid(dir);
        AdapterView<?> view = AlbumGrid.grid(grid);
        assertEquals(3, view.getAdapter().getCount());
        // "(3)" is looked for as a TextView's text, so the count label must match the three items.
        assertNotNull(AlbumGrid.find(grid.getWindow().getDecorView(), "TextView", "(3)"));

        // a tap opens the fullscreen viewer on the same album
        AlbumGrid.tap(view, 1);
        Intent full = shadowOf(grid).getNextStartedActivity();
        assertEquals(ActivityMainLocalFullscreen.class.getName(), full.getComponent().getClassName());
        assertEquals("SceneLocalPhotoFullscreen", full.getStringExtra("goto_scene"));

        // Delete from the menu opens the delete picker; pick two and delete them
        AlbumGrid.menu(grid, 2);
        Intent pick = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.htc.album.ACTION_PICK_DELETE", pick.getAction());
        // The started intent carries only an action, so a copy with an explicit component is built
        // to launch the picker. The copy keeps the original's extras.
        Intent toPicker = new Intent(pick).setComponent(new ComponentName(RuntimeEnvironment.getApplication(), PickerDeleteActivity.class));
        ActivityController<PickerDeleteActivity> picker = Robolectric.buildActivity(PickerDeleteActivity.class, toPicker).setup();
        Activity p = picker.get();
        AdapterView<?> pickGrid = AlbumGrid.grid(p);
        // Tapping waits until all three cells exist, since tap works on laid-out children.
        AlbumGrid.waitFor(() -> pickGrid.getChildCount() == 3);
        AlbumGrid.tap(pickGrid, 0);
        AlbumGrid.tap(pickGrid, 2);
        // The footer label shows the pick count, so "Delete (2)" appears only after both taps are
        // registered.
        AlbumGrid.waitFor(() -> AlbumGrid.find(p.getWindow().getDecorView(), "HtcFooterButton", "Delete (2)") != null);
        AlbumGrid.find(p.getWindow().getDecorView(), "HtcFooterButton", "Delete (2)").performClick();
        assertTrue("picker did not finish", AlbumGrid.waitFor(p::isFinishing));

        // The grid's order is not fixed, so the test counts the surviving files instead of naming
        // which file is left.
        int left = (a.exists() ? 1 : 0) + (b.exists() ? 1 : 0) + (c.exists() ? 1 : 0);
        assertEquals(1, left);
        // The media database must agree with the disk: exactly one row is left for the album's
        // bucket.
        assertEquals(1, AlbumGrid.rows("bucket_id = ?", AlbumGrid.bucketId(dir)));
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());

        // the grid takes the picker's result and shows what is left
        shadowOf(grid).receiveResult(pick, Activity.RESULT_OK, shadowOf(p).getResultIntent());
        assertTrue(AlbumGrid.waitFor(() -> view.getAdapter().getCount() == 1));
    }

    /** A photo saved into the album while its grid is open shows in the grid once the media scan has finished. */
    @Test
    public void photoSavedWhileTheGridIsOpenShowsAfterTheScan() throws Exception {
        File dir = AlbumGrid.album("Trip");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.startHost(1);
        Activity grid = AlbumGrid.openGrid(dir);
        AdapterView<?> view = AlbumGrid.grid(grid);
        assertEquals(1, view.getAdapter().getCount());

        File b = AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        // Scanning alone is not what the test relies on: Host.mediaScanFinished signals the end of
        // the scan, and the grid is expected to refresh only after that.
        MediaScannerConnection.scanFile(RuntimeEnvironment.getApplication(), new String[] {b.getPath()}, null, null);
        Host.mediaScanFinished();
        assertTrue(AlbumGrid.waitFor(() -> view.getAdapter().getCount() == 2));
        // The grid activity is closed at the end of this test.
        VirtualAlbumTest.close(grid);
    }
}
