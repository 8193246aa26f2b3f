/*
 * Tests the timeline's levels and its event rule. photo() writes a JPEG with an EXIF capture time
 * and optional GPS, and startHostAndSync() starts Host and checks the row count. launcher() opens
 * the tab host and waits for a scene and the footer, scene() reads the foreground scene's
 * identity, and footer() taps a level button until that scene is shown. The first test goes from
 * levels to an event grid and then to the fullscreen start. The second checks
 * TimelineCollection.inRange() directly.
 */
package com.htc.album.jobs;

import static com.htc.album.jobs.AlbumGrid.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.media.ExifInterface;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.timeline.TimelineSeparator;
import com.htc.album.host.Host;
import com.htc.mediamanager.retriever.timeline.TimelineCollection;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.widget2d.gridview.GridView2D;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** The timeline at its levels (footer), an event → its grid → the fullscreen start. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest {

    /** A small JPEG with EXIF DateTimeOriginal ("yyyy:MM:dd HH:mm:ss") and, if given, GPS tags. */
    static File photo(String folder, String name, String taken, double[] latLong) throws Exception {
        File f = AlbumGrid.jpeg(new File(Environment.getExternalStorageDirectory(), folder + "/" + name), 0xff336699);
        ExifInterface exif = new ExifInterface(f.getPath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, taken);
        if (latLong != null) {
            AlbumGrid.gps(exif, latLong[0], latLong[1]);
        }
        // Writes the new tags into the file. Without this the timeline would see the JPEG without
        // a capture time or location.
        exif.saveAttributes();
        return f;
    }

    /** The host's part: the system scan and the media manager's sync are done before the user opens the gallery. */
    static void startHostAndSync(int rows) throws Exception {
        Host.startHost();
        // The row count is checked before permissions are granted, so the host's scan is proven
        // done before the app may read storage.
        assertEquals(rows, AlbumGrid.rows(null));
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static Activity launcher() throws Exception {
        Activity a = Robolectric.buildActivity(ActivityMainTabHost.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // its first scene and the footer's level buttons are up
        AlbumGrid.waitFor(() -> Host.settle(50), () -> scene(a) != null && a.findViewById(R.id.sticky_menu_3) != null);
        return a;
    }

    static String scene(Activity a) {
        // Returns the identity string that footer() and the tests compare.
        return find(a.getWindow().getDecorView(), SunnyContainerView.class).getForegroundScene().sceneIdentity();
    }

    static List<String> texts(View v, Class<?> within, List<String> out) {
        // A view that is not VISIBLE prunes its whole subtree, so hidden rows never count.
        if (v.getVisibility() != View.VISIBLE) return out;
        // Only TextViews directly inside a within instance are collected, in depth-first order.
        // out is returned so calls can be chained.
        if (v instanceof TextView && within.isInstance(v.getParent())) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), within, out);
        }
        return out;
    }

    private static void footer(Activity a, int id, String expected) throws Exception {
        a.findViewById(id).performClick();
        AlbumGrid.waitFor(() -> Host.settle(50), () -> expected.equals(scene(a)));
        // Asserted again after the wait, so a timeout reports the scene that was actually shown.
        assertEquals(expected, scene(a));
    }

    @Test
    public void levelsThenEventGridFullscreen() throws Exception {
        // a and b share a day an hour apart, and only a is geotagged. c is in another year at a
        // distant place.
        photo("DCIM/Camera", "a.jpg", "2021:05:01 10:00:00", new double[]{48.85, 2.35});
        photo("DCIM/Camera", "b.jpg", "2021:05:01 11:00:00", null);
        photo("Pictures/Trip", "c.jpg", "2022:08:15 09:00:00", new double[]{40.7, -74.0});
        startHostAndSync(3);
        Activity a = launcher();
        AlbumGrid.waitFor(() -> "GridScene".equals(scene(a)));
        assertEquals("GridScene", scene(a));                  // default level 11

        // The year level lists years newest first.
        footer(a, R.id.sticky_menu_4, "YearScene");
        AlbumGrid.waitFor(() -> texts(a.getWindow().getDecorView(), com.htc.lib1.cc.widget.HtcListItem2LineText.class, new ArrayList<String>())
                .toString().equals("[2022, 2021]"));
        List<String> years = texts(a.getWindow().getDecorView(), com.htc.lib1.cc.widget.HtcListItem2LineText.class, new ArrayList<String>());
        assertEquals("[2022, 2021]", years.toString());
        footer(a, R.id.sticky_menu_1, "FeedScene");
        footer(a, R.id.sticky_menu_3, "EventsScene");
        // Waits until both event rows and a separator are built, since the separator is tapped
        // next.
        AlbumGrid.waitFor(() -> texts(a.getWindow().getDecorView(), com.htc.lib1.cc.widget.HtcListItem2LineText.class, new ArrayList<String>())
                .size() == 2 && find(a.getWindow().getDecorView(), TimelineSeparator.class) != null);
        // a and b (same day, an hour apart, b untagged) make one event; c another
        List<String> events = texts(a.getWindow().getDecorView(), com.htc.lib1.cc.widget.HtcListItem2LineText.class, new ArrayList<String>());
        assertEquals(2, events.size());

        find(a.getWindow().getDecorView(), TimelineSeparator.class).performClick();   // newest event: c
        AlbumGrid.waitFor(() -> Shadows.shadowOf(a).peekNextStartedActivity() != null);
        Intent grid = Shadows.shadowOf(a).getNextStartedActivity();
        assertEquals("TimelineThumbnail2D", grid.getStringExtra("goto_scene"));
        // The grid intent should show one item, c, the only photo in that event.
        Activity t = AlbumGrid.launch(grid).get();
        AlbumGrid.waitFor(() -> Host.settle(50), () -> find(t.getWindow().getDecorView(), GridView2D.class).getCount() == 1
                && find(t.getWindow().getDecorView(), GridView2D.class).getChildCount() > 0);
        AdapterView<?> view = find(t.getWindow().getDecorView(), GridView2D.class);
        assertEquals(1, view.getCount());
        // Tapping the only cell should start fullscreen with that photo's path and the moment
        // collection type.
        view.performItemClick(view.getChildAt(0), 0, view.getItemIdAtPosition(0));
        AlbumGrid.waitFor(() -> Shadows.shadowOf(t).peekNextStartedActivity() != null);
        Intent full = Shadows.shadowOf(t).getNextStartedActivity();
        assertNotNull(full);
        assertEquals("com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen", full.getComponent().getClassName());
        assertEquals("TimelineFullscreenScene", full.getStringExtra("goto_scene"));
        assertEquals("c.jpg", new File(full.getStringExtra("itemfullpath")).getName());
        assertEquals("collection_timeline_moment", full.getStringExtra("collection_type"));
    }

    /** The event rule: same day, within two hours before the event, and close by — an unset location (0, 0) counts as close. */
    @Test
    public void eventGrouping() {
        long t = 1619866800000L;                                  // 2021-05-01 11:00 UTC
        TimelineCollection ev = new TimelineCollection("collection_timeline_moment", null, null, 7);
        // Anchors the event at the given time and location. inRange measures candidates against
        // it.
        ev.initRange(t, 48.85F, 2.35F);
        // Going by the asserted results, inRange returns 0 for the same event, 1 for the same day
        // but too far in time or distance, and 2 for another day.
        assertEquals(0, ev.inRange(t - 3600_000L, null, 48.851F, 2.351F, true));   // close, an hour before
        assertEquals(0, ev.inRange(t - 3600_000L, null, 0F, 0F, true));             // no GPS: still the same event
        assertEquals(1, ev.inRange(t - 3600_000L, null, 40.7F, -74F, true));         // far away
        assertEquals(1, ev.inRange(t - 3 * 3600_000L, null, 48.85F, 2.35F, true));  // more than two hours before
        assertEquals(2, ev.inRange(t - 24 * 3600_000L, null, 48.85F, 2.35F, true));  // another day
        TimelineCollection noGps = new TimelineCollection("collection_timeline_moment", null, null, 7);
        noGps.initRange(t, 0F, 0F);
        // The rule works both ways: an event with no location accepts a photo that has one.
        assertEquals(0, noGps.inRange(t - 3600_000L, null, 48.85F, 2.35F, true));
    }
}
