/*
 * Tests adding, renaming, deduplicating and removing tags, checked through the cloud_tag_info and
 * cloud_tag_content tables. tagItem() drives the whole add flow: itemMenu() fakes a context-menu
 * choice on a grid cell, openAddTags() builds AddTagsActivity from the intent that choice started,
 * each name is typed and committed, and save() taps Save and waits for the screen to finish.
 * rows() reads a provider table back as text, so row counts and names can be asserted. SearchTest
 * reuses tagItem().
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.view.ContextMenu;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.host.Host;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

/** Tags added to an item from the album grid's item menu (AddTagsActivity). */
@RunWith(RobolectricTestRunner.class)
public class TagsTest {

    static List<String> rows(String table) {
        List<String> out = new ArrayList<>();
        // A null cursor leaves the list empty. Try-with-resources skips close on a null resource
        // and closes a real cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://mediamanager/" + table), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                StringBuilder sb = new StringBuilder();
                // Every column is read as a string, so numbers come out as text, and a null value
                // is appended as "null".
                for (int i = 0; i < c.getColumnCount(); i++) sb.append(c.getColumnName(i)).append('=').append(c.getString(i)).append(' ');
                out.add(sb.toString());
            }
        }
        return out;
    }

    static void itemMenu(Activity grid, int itemId, int pos) {
        AdapterView<?> view = AlbumGrid.grid(grid);
        // Menu info as a long-press on cell pos would give it. pos is also the child index, so the
        // cell must be among the grid's visible children.
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(view.getChildAt(pos), pos, view.getItemIdAtPosition(pos));
        // Overriding getMenuInfo hands the grid the fake menu info. Without it, the handler could
        // not tell which item the choice was for.
        grid.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** The grid item's menu "Add tag": AddTags opens with the item's tags; the names typed, then Save. */
    static Activity openAddTags(Activity grid, int pos) throws Exception {
        itemMenu(grid, CommonLocalMenuID.ADD_TAG, pos);
        // The grid only asks for AddTags. The test builds that activity itself from the captured
        // intent.
        Intent asked = shadowOf(grid).getNextStartedActivity();
        assertEquals(AddTagsActivity.class.getName(), asked.getComponent().getClassName());
        Activity tags = Robolectric.buildActivity(AddTagsActivity.class, asked).setup().get();
        Host.settle(100);
        return tags;
    }

    static void tagItem(Activity grid, int pos, String... names) throws Exception {
        Activity tags = openAddTags(grid, pos);
        TextView input = (TextView) AlbumGrid.find(tags.getWindow().getDecorView(), "HtcAutoCompleteTextView", null);
        for (String name : names) {
            input.setText(name);
            Host.settle(400);                                               // the list filter's debounce
            // DONE commits each name before the next one is typed. Several names end up as several
            // tags on the same item.
            input.onEditorAction(EditorInfo.IME_ACTION_DONE);
            Host.settle(50);
        }
        save(tags);
    }

    static void save(Activity tags) throws Exception {
        PickerTest.tapControl(tags.getWindow().getDecorView(), 4);          // Save
        // Save finishes AddTags, and the tables are only asserted after that.
        assertTrue("AddTags did not finish", AlbumGrid.waitFor(tags::isFinishing));
    }

    @Test
    public void addTagFromGridItemMenu() throws Exception {
        File dir = AlbumGrid.album("Trip");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        AlbumGrid.startHost(2);
        Activity grid = AlbumGrid.openGrid(dir);
        tagItem(grid, 0, "Sea");
        // Adding gives one tag name row and one content row, which links Sea to photo a.
        assertTrue(rows("cloud_tag_info").toString(), rows("cloud_tag_info").toString().contains("Sea"));
        assertEquals(rows("cloud_tag_content").toString(), 1, rows("cloud_tag_content").size());

        // browse: the Tags list shows the tag with its one photo; a tap opens the tag's grid
        Activity list = Gallery.launch("SceneLocalTagsFolder");
        AlbumsTest.waitForAlbum(list, "Sea", true);
        assertEquals(1, AlbumsTest.album(list, "Sea").getPhotoCount());
        AlbumsTest.row(list, "Sea").performClick();
        Gallery.frame();
        Intent open = shadowOf(list).getNextStartedActivity();
        // The started intent carries the tag as the "collection_info" parcelable, named after the
        // tag.
        assertEquals("Sea", ((com.htc.album.modules.collection.GalleryCollection) open.getParcelableExtra("collection_info")).getDisplayName());

        // rename: the row's menu opens AddTags in single mode; a typed name, confirmed
        AlbumsTest.contextItem(list, CommonLocalMenuID.RENAME_TAG, "Sea");
        Intent rename = shadowOf(list).getNextStartedActivity();
        // The rename opens AddTags with this fileop_type, which the test expects as the rename
        // request.
        assertEquals(10006, rename.getIntExtra("fileop_type", 0));
        Activity single = Robolectric.buildActivity(AddTagsActivity.class, rename).setup().get();
        Host.settle(100);
        TextView name = (TextView) AlbumGrid.find(single.getWindow().getDecorView(), "HtcAutoCompleteTextView", null);
        name.setText("Ocean");
        Host.settle(400);
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Committing the new name shows a dialog fragment tagged CONFIRM_DIALOG. The test waits
        // until its dialog exists and then presses the positive button.
        AlbumGrid.waitFor(() -> ((android.app.DialogFragment) single.getFragmentManager().findFragmentByTag("CONFIRM_DIALOG")).getDialog() != null);
        android.app.DialogFragment confirm = (android.app.DialogFragment) single.getFragmentManager().findFragmentByTag("CONFIRM_DIALOG");
        ((android.app.AlertDialog) confirm.getDialog()).getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue("rename did not finish", AlbumGrid.waitFor(single::isFinishing));
        assertTrue(rows("cloud_tag_info").toString(), rows("cloud_tag_info").toString().contains("tag_name=Ocean"));
        // The rename happens in place: there is still one tag name row, now with the new name.
        assertEquals(1, rows("cloud_tag_info").size());
    }

    /** An existing tag's name typed with a trailing space adds that tag, not a second one. */
    @Test
    public void nameWithTrailingSpaceAddsTheExistingTag() throws Exception {
        Activity grid = AlbumGrid.tripGrid();
        tagItem(grid, 0, "Sea");
        tagItem(grid, 1, "Sea ");
        // "Sea " matches the existing Sea, so there is still one tag row but now two content rows,
        // one for each photo.
        assertEquals(rows("cloud_tag_info").toString(), 1, rows("cloud_tag_info").size());
        assertEquals(rows("cloud_tag_content").toString(), 2, rows("cloud_tag_content").size());
    }

    /** The tag list's "Remove tag", confirmed, drops the tag's rows and its row in the list, not the photo or other tags. */
    @Test
    public void removeTagFromTagList() throws Exception {
        Activity grid = AlbumGrid.tripGrid();
        File a = new File(AlbumGrid.album("Trip"), "a.jpg");
        // Two names on one photo give one content row each.
        tagItem(grid, 0, "Sea", "Sun");
        assertEquals(rows("cloud_tag_content").toString(), 2, rows("cloud_tag_content").size());

        Activity list = Gallery.launch("SceneLocalTagsFolder");
        AlbumsTest.waitForAlbum(list, "Sea", true);
        AlbumsTest.contextItem(list, CommonLocalMenuID.REMOVE_TAG, "Sea");
        // The removal's confirm dialog comes from the fragment tagged "SceneLocalFolder2D".
        android.app.AlertDialog confirm = (android.app.AlertDialog) AlbumsTest.shownFragment(list, "SceneLocalFolder2D").getDialog();
        confirm.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        AlbumsTest.waitForAlbum(list, "Sea", false);
        assertNull(AlbumsTest.row(list, "Sea"));
        assertNotNull(AlbumsTest.row(list, "Sun"));
        assertFalse(rows("cloud_tag_info").toString(), rows("cloud_tag_info").toString().contains("tag_name=Sea"));
        assertEquals(rows("cloud_tag_content").toString(), 1, rows("cloud_tag_content").size());   // Sun's
        assertTrue(a.exists());                                              // the photo stays
        // The media rows for both photos remain after the tag is removed.
        assertEquals(2, AlbumGrid.rows(null));
    }
}
