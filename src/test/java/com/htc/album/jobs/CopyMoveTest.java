/*
 * Copies one picked file from the Trip album grid into the Best album through the grid's two-step
 * picker flow. The grid's menu item starts an item picker, and that picker's result carries the
 * picked content uri and its grid index. The grid then starts a folder picker, whose result names
 * the target. Completion is read from the finish broadcast, and then the files and the
 * media-manager row of the copy are checked.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Copy picked items of an album's grid to another folder through FileOperationService. */
@RunWith(RobolectricTestRunner.class)
public class CopyMoveTest {

    /**
     * Looks up the row whose _data equals the file's path and appends its _id to
     * AlbumGrid.MM_FILES; the assert fails the test if the file has no row yet.
     */
    private static Uri uriOf(File f) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AlbumGrid.MM_FILES,
                new String[] {"_id"}, "_data = ?", new String[] {f.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(AlbumGrid.MM_FILES, c.getLong(0));
        }
    }

    /**
     * Scans every broadcast sent so far, oldest first, and returns the first one with the action,
     * or null so that waitFor can keep polling.
     */
    private static Intent broadcast(String action) {
        for (Intent in : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(in.getAction())) return in;
        }
        return null;
    }

    @Test
    public void copyPickedItemsToFolderThroughService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File target = AlbumGrid.album("Best");
        target.mkdirs();
        Activity grid = AlbumGrid.tripGrid();
        File a = new File(AlbumGrid.album("Trip"), "a.jpg");

        // Copy: the item picker is asked for the items ...
        AlbumGrid.menu(grid, 63);
        Intent pickItems = shadowOf(grid).getNextStartedActivity();
        assertNotNull(pickItems);
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(uriOf(a));
        ArrayList<Integer> index = new ArrayList<>();
        // The index is the adapter's last position, for example 2 when the grid holds 3 items.
        index.add(AlbumGrid.grid(grid).getAdapter().getCount() - 1);
        shadowOf(grid).receiveResult(pickItems, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked).putIntegerArrayListExtra("picker_index_list", index));
        // ... then the folder picker for the target, without the source folder
        Intent pickFolder = shadowOf(grid).getNextStartedActivity();
        assertNotNull(pickFolder);
        // The target folder path is passed with a trailing slash.
        shadowOf(grid).receiveResult(pickFolder, Activity.RESULT_OK,
                new Intent().putExtra("file_operation_target_folder_location", target.getPath() + "/"));

        File copy = new File(target, "a.jpg");
        assertTrue("no finish broadcast", AlbumGrid.waitFor(() -> broadcast("com.htc.intent.action.gallery_fileoperationfinish") != null));
        assertTrue(copy.exists());
        // The source still existing and both sizes matching is what tells a copy apart from a
        // move.
        assertTrue(a.exists());
        assertEquals(a.length(), copy.length());
        // The copy's media-manager row can appear after the file itself, so it is polled until
        // exactly one exists.
        assertTrue(AlbumGrid.waitFor(() -> AlbumGrid.rows("_data = ?", copy.getPath()) == 1));
    }
}
