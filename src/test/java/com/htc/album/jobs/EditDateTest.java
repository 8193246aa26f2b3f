/*
 * Drives the date editor end to end: a long press on an event header or the grid item menu makes
 * the app start an EditDate activity for a result, and the test resolves and launches that
 * activity, picks a date in its date picker dialog and confirms. The outcome is read back from the
 * activity's result and from each row's date_user column in the media manager provider. Photos
 * must be added and the host synced first, because the event header and the grid only appear once
 * the rows exist.
 */
package com.htc.album.jobs;

import static com.htc.album.jobs.AlbumGrid.find;
import static com.htc.album.jobs.TimelineTest.photo;
import static com.htc.album.jobs.TimelineTest.scene;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;

import com.htc.album.R;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.TabPluginDevice.timeline.TimelineSeparator;
import com.htc.album.host.Host;
import com.htc.lib1.cc.widget.HtcDatePickerDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/** An event's date changed through EditDateActivity (action com.htc.album.action.EditDate), from a long press on the event header. */
@RunWith(RobolectricTestRunner.class)
public class EditDateTest {

    /**
     * Maps each row's display name to its date_user, keeping SQL NULL as null so an untouched row
     * is told apart from a zero timestamp; rows sharing a display name overwrite one another and
     * the last one wins.
     */
    private static Map<String, Long> dateUser() {
        Map<String, Long> m = new HashMap<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                Uri.parse("content://mediamanager/media/external/file"), new String[]{"_display_name", "date_user"}, null, null, null)) {
            while (c.moveToNext()) m.put(c.getString(0), c.isNull(1) ? null : c.getLong(1));
        }
        return m;
    }

    /** Long-presses the newest event's header, starts the activity the app asked for, picks y/m/d; returns the finished activity. */
    private static Activity editNewestEvent(int y, int m, int d) throws Exception {
        // Switches with sticky_menu_3 and waits until the EventsScene shows at least one
        // TimelineSeparator, since the header only exists once the events are built.
        Activity home = TimelineTest.launcher();
        home.findViewById(R.id.sticky_menu_3).performClick();
        AlbumGrid.waitFor(() -> Host.settle(50), () -> "EventsScene".equals(scene(home))
                && find(home.getWindow().getDecorView(), TimelineSeparator.class) != null);
        find(home.getWindow().getDecorView(), TimelineSeparator.class).performLongClick();
        // The header route is expected to ask for type 5224, unlike the grid menu's 5225.
        return editDate(home, 5224, y, m, d);
    }

    /** Starts the EditDate activity (of that type) the app asked for; its dialog starts at the 2022 date; picks y/m/d; returns the finished activity. */
    private static Activity editDate(Activity from, int type, int y, int m, int d) throws Exception {
        // Pops the request the app made for a result; only its action is set, so the target class
        // is looked up through the package manager before launching.
        ShadowActivity.IntentForResult req = Shadows.shadowOf(from).getNextStartedActivityForResult();
        assertEquals("com.htc.album.action.EditDate", req.intent.getAction());
        // Defaults to 0, so a missing type extra fails the check rather than passing it.
        assertEquals(type, req.intent.getIntExtra("key_int_edit_date_type", 0));
        ResolveInfo ri = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(req.intent, 0);
        Activity edit = AlbumGrid.launch(new Intent(req.intent).setClassName(from, ri.activityInfo.name)).get();
        HtcDatePickerDialog dialog = (HtcDatePickerDialog) ShadowDialog.getLatestDialog();
        assertEquals(2022, dialog.getDatePicker().getYear());      // starts at the event's / the photo's own date
        // The month is zero-based as in Calendar: (2020, 2, 10) means 10 March 2020.
        dialog.getDatePicker().updateDate(y, m, d);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The wait settles the host until the activity finishes itself after the confirm; the
        // assertion then fails if it never did within the bound.
        AlbumGrid.waitFor(() -> Host.settle(50), edit::isFinishing);
        assertTrue(edit.isFinishing());
        return edit;
    }

    @Test
    public void eventDateMovesTheEventsRows() throws Exception {
        photo("DCIM/Camera", "a.jpg", "2021:05:01 10:00:00", null);
        photo("Pictures/Trip", "c.jpg", "2022:08:15 09:00:00", null);
        TimelineTest.startHostAndSync(2);
        // Of the two events the 2022 one is newest, so it is the one edited; month 2 is March.
        Activity edit = editNewestEvent(2020, 2, 10);
        ShadowActivity sa = Shadows.shadowOf(edit);
        assertEquals(Activity.RESULT_OK, sa.getResultCode());
        assertEquals("collection_timeline_moment", sa.getResultIntent().getStringExtra("key_edit_date_result_collection_type"));
        Map<String, Long> rows = dateUser();
        assertEquals(null, rows.get("a.jpg"));                      // the other event is untouched
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(rows.get("c.jpg"));                    // the day changes, the time of day stays
        assertEquals(2020, cal.get(Calendar.YEAR));
        assertEquals(2, cal.get(Calendar.MONTH));
        assertEquals(10, cal.get(Calendar.DAY_OF_MONTH));
        assertEquals(9, cal.get(Calendar.HOUR_OF_DAY));
    }

    @Test
    public void futureDateIsRefused() throws Exception {
        photo("Pictures/Trip", "c.jpg", "2022:08:15 09:00:00", null);
        TimelineTest.startHostAndSync(1);
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        // Tomorrow, taken from the real clock when the test runs, is always in the future, so the
        // editor must refuse it.
        Activity edit = editNewestEvent(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        // The refusal is reported with result code 3 instead of RESULT_OK, and the row's date_user
        // stays unset.
        assertEquals(3, Shadows.shadowOf(edit).getResultCode());
        assertEquals(null, dateUser().get("c.jpg"));
    }

    /** The album grid's item menu "Edit date" (5225) moves that photo's date only. */
    @Test
    public void photoDateFromGridItemMenu() throws Exception {
        photo("Pictures/Trip", "a.jpg", "2021:05:01 10:00:00", null);
        photo("Pictures/Trip", "b.jpg", "2022:08:15 09:00:00", null);
        TimelineTest.startHostAndSync(2);
        Activity grid = AlbumGrid.openGrid(AlbumGrid.album("Trip"));
        android.widget.AdapterView<?> view = AlbumGrid.grid(grid);
        // The grid order of the two photos isn't fixed by the test, so b.jpg's position is found
        // from item 0's name; with two items it is 0 or 1.
        int pos = "b.jpg".equals(((com.htc.opensense2.album.util.GalleryMedia) view.getItemAtPosition(0)).getDisplayName()) ? 0 : 1;
        final android.widget.AdapterView.AdapterContextMenuInfo info =
                new android.widget.AdapterView.AdapterContextMenuInfo(view.getChildAt(pos), pos, view.getItemIdAtPosition(pos));
        // The context menu path is given the prepared ContextMenuInfo through this override, since
        // a plain RoboMenuItem carries none.
        grid.onMenuItemSelected(android.view.Window.FEATURE_CONTEXT_MENU, new org.robolectric.fakes.RoboMenuItem(CommonLocalMenuID.EDIT_DATE) {
            @Override
            public android.view.ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        // (2019, 0, 20) is 20 January 2019; a.jpg must keep a null date_user.
        Activity edit = editDate(grid, 5225, 2019, 0, 20);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(edit).getResultCode());
        Map<String, Long> rows = dateUser();
        assertEquals(null, rows.get("a.jpg"));
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(rows.get("b.jpg"));
        assertEquals(2019, cal.get(Calendar.YEAR));
        assertEquals(0, cal.get(Calendar.MONTH));
        assertEquals(20, cal.get(Calendar.DAY_OF_MONTH));
    }
}
