/*
 * Marks one photo of the Trip album as favourite through the grid item's context menu, then checks
 * the media rows: the favorite flag of exactly that file's row turns to 1, and no other row has
 * it.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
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

/** Favourite from an item's context menu is stored in its row. */
@RunWith(RobolectricTestRunner.class)
public class FavouriteTest {

    @Test
    public void favouriteIsStoredInTheRow() throws Exception {
        Activity grid = AlbumGrid.tripGrid();
        File a = new File(AlbumGrid.album("Trip"), "a.jpg");
        // Starts from a row that isn't favourite, so the later count proves the menu set it.
        assertEquals(0, AlbumGrid.rows("_data = ? AND favorite = 1", a.getPath()));
        ItemAppsTest.contextItem(grid, ItemAppsTest.positionOf(grid, a), CommonLocalMenuID.FAVORITE);
        // The row may change only after the menu call returns, hence the bounded wait instead of a
        // direct count.
        assertTrue(AlbumGrid.waitFor(() -> AlbumGrid.rows("_data = ? AND favorite = 1", a.getPath()) == 1));
        assertEquals(0, AlbumGrid.rows("favorite = 1 AND _data != ?", a.getPath()));
    }
}
