/*
 * Checks the location flow from grouped cities down to a single photo. cities connects a
 * MediaManager, waits for its service, starts grouping and waits for a finishing status, keeping
 * the last collection list the listener delivers. The test places two cities in the host geocoder
 * and adds photos tagged with positions. It then finds the Paris collection, starts the location
 * tier with it, clicks the first thumbnail and builds the fullscreen activity from the intent the
 * tier starts.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.widget.GridView;

import com.htc.album.TabPluginDevice.location.ActivityMainLocationFullscreen;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationTier;
import com.htc.album.host.ShadowHostGeocoder;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** A city's photos in the location tier → fullscreen; cities named by the host's geocoder. */
@RunWith(RobolectricTestRunner.class)
public class LocationTest {

    /** The cities the media manager groups (source 3, level 4), as a location plugin asks for them. */
    static List<Collection> cities() throws Exception {
        final List<Collection> got = new ArrayList<Collection>();
        // The flags sit in an array so the anonymous listeners can set them: index 0 marks the
        // service connection, index 1 the end of grouping.
        final boolean[] done = {false, false};
        MediaManager mm = new MediaManager(RuntimeEnvironment.getApplication());
        mm.setMMServiceStatusListener(new MediaManager.onMMServiceStatusListener() {
            public void onServiceConnected() { done[0] = true; }
            public void onServiceDisconnected() { }
            public void onServiceConnectionError(String reason) { }
        });
        mm.setGroupInfoChangeListener(new MediaManager.onGroupInfoChangeListener() {
            public void onCollectionListUpdate(int taskId, ArrayList<Collection> list, int mode, int level, Bundle extras) {
                // Each update replaces the list, so the last one delivered is returned; access is
                // synchronized on the list itself.
                synchronized (got) { got.clear(); got.addAll(list); }
            }
            public void onGroupStatusChanged(int taskId, int status, int level, Bundle extras) {
                // Either status counts as the end of grouping.
                if (status == 2003 || status == 2004) done[1] = true;
            }
        });
        mm.connect();
        // Grouping must not start before the service is connected, so frames are pumped until the
        // connection flag is set or WAIT_MS runs out.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (!done[0]) && System.currentTimeMillis() < end; ) Gallery.frame();
        mm.startGrouping(3, 1023, 4, new Bundle());
        // On timeout the loop still ends, and whatever list was last received, possibly an empty
        // one, is returned.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (!done[1]) && System.currentTimeMillis() < end; ) Gallery.frame();
        return got;
    }

    @Test
    public void cityTierShowsThePlacesPhotosAndOpensFullscreen() throws Exception {
        ShadowHostGeocoder.place(48.8566, 2.3522, "Paris", "FR", "France");
        ShadowHostGeocoder.place(52.52, 13.405, "Berlin", "DE", "Germany");
        // The part after @ gives each file's latitude and longitude: two photos near Paris, one in
        // Berlin and one with no position.
        Gallery.photos("DCIM/Camera/p0.jpg@48.8566,2.3522", "DCIM/Camera/p1.jpg@48.857,2.353",
                "Download/b0.jpg@52.52,13.405", "DCIM/Camera/n0.jpg");
        Collection paris = null;
        // The last collection named Paris wins; if there is none, paris stays null and fails the
        // next check.
        for (Collection c : cities()) if ("Paris".equals(c.getName())) paris = c;
        assertNotNull(paris);

        Application app = RuntimeEnvironment.getApplication();
        // The chosen collection travels to the tier as the collection_data extra.
        Intent intent = new Intent("com.htc.album.action.LAUNCH_LOCATION_TIER").setClass(app, ActivityMainLocationTier.class)
                .putExtra("collection_data", paris);
        Activity tier = Gallery.allow(Robolectric.buildActivity(ActivityMainLocationTier.class, intent).setup().get());
        GridView grid = Gallery.waitForGrid(tier, 2);
        assertNotNull(grid);
        // Two thumbnails: both Paris photos, without the Berlin photo or the untagged one.
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Gallery.frame();
        Intent next = Shadows.shadowOf(tier).getNextStartedActivity();
        assertEquals(ActivityMainLocationFullscreen.class.getName(), next.getComponent().getClassName());
        assertEquals("SceneLocationFullscreen", next.getStringExtra("goto_scene"));
        // Either Paris photo may come first in the grid, so the path is matched against both
        // names.
        assertTrue(next.getStringExtra("itemfullpath"), next.getStringExtra("itemfullpath").matches(".*/DCIM/Camera/p[01]\\.jpg"));
        Activity fullscreen = Gallery.allow(Robolectric.buildActivity(ActivityMainLocationFullscreen.class, next).setup().get());
        Gallery.frame();
        // The fullscreen activity must survive setup and one frame when built from the tier's
        // intent.
        assertTrue(!fullscreen.isFinishing());
    }
}
