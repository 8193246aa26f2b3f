/*
 * Checks place names on the Events level. Two photos with dates and GPS are synced,
 * ShadowHostGeocoder is given a place for each coordinate, and events() switches the launcher to
 * the Events scene and waits for the location tips dialog. Accepting the tips turns automatic
 * retrieval on. After that the names must appear on screen and rows must land in the addresses
 * provider. cache() writes each row as name@lat*100,lon*100 rounded, so 48.85, 2.35 becomes
 * 4885,235.
 */
package com.htc.album.jobs;

import static com.htc.album.jobs.TimelineTest.photo;
import static com.htc.album.jobs.TimelineTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.database.Cursor;
import android.net.Uri;

import com.htc.album.R;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.host.Host;
import com.htc.album.host.ShadowHostGeocoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Event place names — the first-run tips on the Events level, names from the geocoder, cached. */
@RunWith(RobolectricTestRunner.class)
public class PlaceNamesTest {

    /** The launcher, switched to the Events level by its footer. */
    static Activity events() throws Exception {
        Activity home = TimelineTest.launcher();
        home.findViewById(R.id.sticky_menu_3).performClick();
        // Settles the host in 50 ms steps until the Events scene is in front and the tips
        // fragment's dialog is showing.
        AlbumGrid.waitFor(() -> Host.settle(50), () -> "EventsScene".equals(scene(home))
                && ((DialogFragment) home.getFragmentManager().findFragmentByTag("EventLocationTips")).getDialog().isShowing());
        return home;
    }

    static List<String> shown(Activity a) {
        // Collects the texts found under the decor view into a new list.
        return AlbumsTest.texts(a.getWindow().getDecorView(), new ArrayList<String>());
    }

    static List<String> cache() {
        List<String> rows = new ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://mediamanager/addresses"),
                new String[]{"display_name", "latitude", "longitude"}, null, null, null)) {
            while (c.moveToNext()) rows.add(c.getString(0) + "@" + Math.round(c.getDouble(1) * 100) + "," + Math.round(c.getDouble(2) * 100));
        }
        return rows;
    }

    @Test
    public void tipsThenNamesFetchedAndCached() throws Exception {
        photo("DCIM/Camera", "a.jpg", "2021:05:01 10:00:00", new double[]{48.85, 2.35});
        photo("Pictures/Trip", "c.jpg", "2022:08:15 09:00:00", new double[]{40.7, -74.0});
        TimelineTest.startHostAndSync(2);
        // The geocoder answers are registered after the sync and before the Events level opens.
        ShadowHostGeocoder.place(48.85, 2.35, "Paris", "FR", "France");
        ShadowHostGeocoder.place(40.7, -74.0, "New York", "US", "United States");
        Activity home = events();

        DialogFragment tips = (DialogFragment) home.getFragmentManager().findFragmentByTag("EventLocationTips");
        AlertDialog dialog = (AlertDialog) tips.getDialog();
        assertEquals(home.getString(R.string.dlg_title_tips), String.valueOf(Shadows.shadowOf(dialog).getTitle()));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();     // the box starts ticked
        // The auto-retrieve setting is saved asynchronously, so it is waited for before it is
        // checked.
        AlbumGrid.waitFor(() -> GallerySettingsHelper.isAutoRetrieveEnabled(home));
        assertTrue(GallerySettingsHelper.isAutoRetrieveEnabled(home));

        // Pumps frames until both names are on screen and both rows are cached, then checks each
        // with the full list in the failure message.
        AlbumGrid.waitFor(Gallery::frame, () -> shown(home).contains("Paris, France") && shown(home).contains("New York, United States")
                && cache().contains("Paris, France@4885,235") && cache().contains("New York, United States@4070,-7400"));
        List<String> texts = shown(home);
        assertTrue(texts.toString(), texts.contains("Paris, France"));
        assertTrue(texts.toString(), texts.contains("New York, United States"));
        List<String> rows = cache();
        assertTrue(rows.toString(), rows.contains("Paris, France@4885,235"));
        assertTrue(rows.toString(), rows.contains("New York, United States@4070,-7400"));
    }
}
