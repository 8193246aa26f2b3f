/*
 * Exercises virtual albums end to end: creating one from a grid item's "Add to album", adding a
 * second item through the picker, and removing an item again. addToAlbum checks the intent the
 * grid asks for and then runs the picker activity for real. createIn and the list click in
 * bestWithBoth each wait for the picker to finish before any provider rows are counted. Membership
 * is read straight from the media manager: group finds the album's id among the groups rows, and
 * members counts the files whose c_album contains that id.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Color;
import android.widget.AdapterView;
import android.widget.TextView;

import com.htc.album.R;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.host.Host;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.picker.PickerFolderActivity;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A virtual album made from the grid's "Add to album" and filled from the virtual-album picker. */
@RunWith(RobolectricTestRunner.class)
public class VirtualAlbumTest {

    /** The grid item's "Add to album": the virtual-album picker the manager starts, run for real. */
    static Activity addToAlbum(Activity grid, int pos) throws Exception {
        // Picks Add to album from the context menu of the item at pos. Only the picker's launch is
        // recorded, so the picker is started by hand below.
        TagsTest.itemMenu(grid, CommonLocalMenuID.ADD_TO_ALBUM, pos);
        Intent asked = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.htc.album.ACTION_PICK_VIRTUAL_ALBUM", asked.getAction());
        assertEquals(10001, asked.getIntExtra("fileop_type", 0));
        // The recorded intent is copied and redirected to PickerFolderActivity, so its action and
        // extras, including the fileop_type checked above, reach the picker unchanged.
        return PickerTest.start(PickerFolderActivity.class, new Intent(asked).setClass(RuntimeEnvironment.getApplication(), PickerFolderActivity.class));
    }

    /** The picker's "New" (menu 64): the name typed in the virtual album dialog, OK. */
    static void createIn(Activity picker, String name) throws Exception {
        shadowOf(picker).clickMenuItem(64);
        // The create dialog is found by its fragment tag. It is cast to AlertDialog so that the
        // positive button can be pressed once the name is typed.
        AlertDialog dialog = (AlertDialog) AlbumsTest.shownFragment(picker, "DLG_CREATE_VIRTUAL_ALBUM").getDialog();
        ((TextView) dialog.findViewById(R.id.folder_name)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Waits for the picker to finish; from that point the new album and its first member are
        // expected in the provider.
        PickerTest.awaitFinish(picker);
    }

    /** The virtual album's group id (its row in content://mediamanager/groups), by name. */
    static String group(String name) {
        String found = null;
        // Each row is text made of space-separated key=value fields. Spaces are required on both
        // sides of " name=Best ", so "Best" cannot match "Best of".
        for (String row : TagsTest.rows("groups")) {
            if (row.contains(" name=" + name + " ")) {
                // A second match fails the test, so two albums with the same name are reported
                // instead of one being picked silently.
                assertEquals("two albums named " + name, null, found);
                // The regex keeps the non-space text after group_id=, so "... group_id=va1
                // name=Best ..." gives va1. If the row has no such field, replaceAll returns the
                // whole row unchanged.
                found = row.replaceAll(".*group_id=(\\S+) .*", "$1");
            }
        }
        assertNotNull("no album " + name, found);
        return found;
    }

    /** The media manager's files that are members of the group (its id in their c_album). */
    static int members(String groupId) {
        // c_album is matched as a substring, so a file counts whenever its c_album text contains
        // the id anywhere, however many albums it lists.
        return AlbumGrid.rows("c_album LIKE ?", "%" + groupId + "%");
    }

    /** "Best" made from the Trip grid's first item, the second added to it from the picker. */
    static String bestWithBoth(Activity grid) throws Exception {
        // The first item goes into a new album named Best, so exactly one member is expected.
        createIn(addToAlbum(grid, 0), "Best");
        String best = group("Best");
        assertEquals(1, members(best));

        // add: the second item, the existing virtual album tapped in the picker (the only one it lists)
        Activity picker = addToAlbum(grid, 1);
        AdapterView<?> list = PickerTest.grid(picker, 1);
        // Best is checked to be the first entry before that row is clicked, so the click cannot
        // land on another album.
        assertEquals("Best", ((GalleryCollection) list.getItemAtPosition(0)).getDisplayName());
        // getChildAt(0) is non-null only once the list is laid out. The click relies on the list's
        // own click handling to add the item.
        list.getChildAt(0).performClick();
        PickerTest.awaitFinish(picker);
        assertEquals(2, members(best));
        return best;
    }

    /** Back on a grid: the activity goes (its scene leaves the task's shared adapters, see SceneAdapterShareManager). */
    static void close(Activity grid) {
        grid.finish();
        // finish only marks the activity. Instrumentation then drives pause, stop and destroy, so
        // the teardown runs inside the test.
        Instrumentation ins = new Instrumentation();
        ins.callActivityOnPause(grid);
        ins.callActivityOnStop(grid);
        ins.callActivityOnDestroy(grid);
    }

    @Test
    public void createAndAddItems() throws Exception {
        File dir = AlbumGrid.album("Trip");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        // There are two files in the album, so the host is started with 2.
        AlbumGrid.startHost(2);
        Activity grid = AlbumGrid.openGrid(dir);
        bestWithBoth(grid);
        // A freshly launched album list must show Best with two photos.
        Activity albums = Gallery.launch("SceneLocalFolder2D");
        AlbumsTest.waitForAlbum(albums, "Best", true);
        assertEquals(2, AlbumsTest.album(albums, "Best").getPhotoCount());
        close(grid);
    }

    /**
     * Remove: the virtual album opened from the album list, an item's Delete asks to remove it from the album;
     * confirmed, the album has one member less and the file and its media row stay.
     */
    @Test
    public void removeItemFromVirtualAlbum() throws Exception {
        File dir = AlbumGrid.album("Trip");
        File a = AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        File b = AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        AlbumGrid.startHost(2);
        Activity trip = AlbumGrid.openGrid(dir);
        String best = bestWithBoth(trip);
        close(trip);    // a live album grid of the same task would lend the next grid its adapter

        Activity albums = Gallery.launch("SceneLocalFolder2D");
        AlbumsTest.waitForAlbum(albums, "Best", true);
        // Clicking the Best row only records the grid's intent. One frame is run, and the grid
        // activity is then built from that intent.
        AlbumsTest.row(albums, "Best").performClick();
        Gallery.frame();
        Activity grid = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, shadowOf(albums).getNextStartedActivity()).setup().get();
        AdapterView<?> view = AlbumGrid.grid(grid);
        // Polls until both members are grid children. The second item's name is kept for the
        // dialog text and for the final query.
        assertTrue(AlbumGrid.waitFor(() -> view.getChildCount() == 2));
        String name = ((GalleryMedia) view.getItemAtPosition(1)).getDisplayName();

        // In a virtual album's grid, Delete on position 1 must open a removal dialog. Its message
        // must equal the resource string formatted with the item name, then the album name.
        TagsTest.itemMenu(grid, CommonLocalMenuID.DELETE, 1);
        AlertDialog dialog = (AlertDialog) AlbumsTest.shownFragment(grid, "DIALOG_DELETE_SINGLE").getDialog();
        assertEquals(grid.getString(R.string.gallery_confirm_remove_virtual_album_message, name, "Best"),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // Removal may finish after the click returns, so the test waits on the member count.
        // Afterwards both media rows and both files must still exist, so only the membership
        // changed.
        assertTrue(AlbumGrid.waitFor(() -> members(best) == 1));
        assertEquals(2, AlbumGrid.rows(null));
        assertTrue(a.exists() && b.exists());
        assertTrue(AlbumGrid.waitFor(() -> view.getCount() == 1));
        // No row may remain whose path ends with the removed name and whose c_album still mentions
        // the group.
        assertEquals(0, AlbumGrid.rows("_data LIKE ? AND c_album LIKE ?", "%/" + name, "%" + best + "%"));
        close(grid);
    }
}
