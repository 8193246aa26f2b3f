package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Parcelable;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: item actions of the grid's menus; the intents for other apps are recorded. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    @Test
    public void shareFromTheGridMenu() throws Exception {
        File dir = AlbumGrid.album("Trip");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        AlbumGrid.startHost(2);
        Activity grid = AlbumGrid.openGrid(dir);
        AlbumGrid.menu(grid, 1);
        AlbumGrid.waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent share = shadowOf(grid).getNextStartedActivity();
        assertNotNull(share);
        // the share chooser is offered one and several images, to the plain and the vendor's targets
        assertEquals("com.htc.lib1.cc.app.HtcShareActivity", share.getComponent().getClassName());
        List<String> actions = new ArrayList<>();
        for (Parcelable p : share.getParcelableArrayExtra("EXTRA_INTENT_LIST")) {
            Intent i = (Intent) p;
            if ("image/*".equals(i.getType())) actions.add(i.getAction());  // the album holds photos only
        }
        assertTrue(actions.containsAll(Arrays.asList(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, "com.htc.zero.SHARE_VIA_COLLECTION")));
    }
}
