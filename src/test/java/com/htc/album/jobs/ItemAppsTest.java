/*
 * Sends context-menu choices to an album grid and checks the intents it then starts for outside
 * apps. contextItem builds the menu info that a long press would attach and dispatches the item
 * through onMenuItemSelected. positionOf finds a file's adapter position, so each choice targets
 * that file. ItemOutsideAppsTest reuses both helpers. The single test writes a GPS position into
 * one photo's EXIF data before the host starts, so the map action has coordinates.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;

import android.view.ContextMenu;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/** Context-menu actions that go to other apps (editor, trim, maps) send the intents the code builds. */
@RunWith(RobolectricTestRunner.class)
public class ItemAppsTest {

    /** A choice of an item's context menu (long press on grid position pos), dispatched as the window does. */
    static void contextItem(Activity grid, int pos, int id) {
        AdapterView<?> view = AlbumGrid.grid(grid);
        // Child views are indexed from the first visible position, so a position scrolled out of
        // view gives a null child.
        View child = view.getChildAt(pos - view.getFirstVisiblePosition());
        // The grid position is passed as both the position and the id of the menu info.
        ContextMenu.ContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(child, pos, pos);
        // The anonymous item returns the prepared info from getMenuInfo, which the grid's handler
        // reads to know which item was pressed.
        RoboMenuItem item = new RoboMenuItem(id) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        };
        // Selecting with the context-menu feature id makes Activity route the item to
        // onContextItemSelected, as a real context menu would.
        grid.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
    }

    static int positionOf(Activity grid, File f) {
        AdapterView<?> view = AlbumGrid.grid(grid);
        for (int i = 0; i < view.getAdapter().getCount(); i++) {
            Object m = view.getAdapter().getItem(i);
            // Matches on the media's data path; adapter entries that are not GalleryMedia are
            // skipped.
            if (m instanceof com.htc.opensense2.album.util.GalleryMedia && f.getPath().equals(((com.htc.opensense2.album.util.GalleryMedia) m).getDataPath())) return i;
        }
        // Fails the test instead of returning a sentinel position.
        throw new AssertionError("not in the grid: " + f);
    }

    @Test
    public void editTrimAndMapGoToTheirApps() throws Exception {
        File dir = AlbumGrid.album("Trip");
        File a = AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        android.media.ExifInterface exif = new android.media.ExifInterface(a.getPath());
        // Latitude 48/1,51/1,0/1 in degrees, minutes and seconds is 48 + 51/60 = 48.85 north; the
        // longitude below is 2 + 21/60 = 2.35 east, the pair the map URL must carry.
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE, "48/1,51/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE, "2/1,21/1,0/1");
        exif.setAttribute(android.media.ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        // Writes the tags into a.jpg before the host starts, so the grid's media carries the
        // position.
        exif.saveAttributes();
        AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        AlbumGrid.startHost(2);
        Activity grid = AlbumGrid.openGrid(dir);

        // the grid sorts newest first; find a.jpg's position
        int pos = positionOf(grid, a);
        contextItem(grid, pos, CommonLocalMenuID.EDIT_PHOTO);
        // Each choice is read right after dispatch, so the start must be recorded during the menu
        // call itself.
        Intent edit = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.htc.photoenhancer.PhotoEnhancer", edit.getComponent().getClassName());
        assertEquals("image/jpeg", edit.getType());
        assertEquals(a.getPath(), edit.getStringExtra("filePath"));
        contextItem(grid, pos, CommonLocalMenuID.TRIM);
        Intent trim = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.htc.trimslow.intent.action.TRIM", trim.getAction());
        // Trim gets the same URI as the editor's data, passed as a string extra.
        assertEquals(edit.getData().toString(), trim.getStringExtra("data"));
        contextItem(grid, pos, CommonLocalMenuID.SHOW_ON_MAP);
        Intent map = shadowOf(grid).getNextStartedActivity();
        assertEquals("com.google.android.apps.maps", map.getComponent().getPackageName());
        assertEquals("http://maps.google.com/maps?f=q&q=(48.85,2.35)", map.getData().toString());
    }

}
