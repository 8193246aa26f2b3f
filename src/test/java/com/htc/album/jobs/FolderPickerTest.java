/*
 * Exercises the folder picker that a copy or move uses to choose its target: open() fills three
 * albums and starts the host and the picker, and each test then either taps an album or creates a
 * folder through the New dialog. Dialogs are found by their fragment tags and waited for until
 * they show. The chosen path comes back as the file_operation_target_folder_location extra of a
 * RESULT_OK result, under Pictures and with a trailing slash in the tested cases.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.widget.AdapterView;
import android.widget.TextView;

import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.host.Host;
import com.htc.album.picker.PickerFolderActivity;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** Pick or create the target folder of a copy / move (ACTION_PICK_FOLDER_CREATE, as MenuManager sends it). */
@RunWith(RobolectricTestRunner.class)
public class FolderPickerTest {

    private static Activity open() throws Exception {
        // Three albums, one in DCIM/Camera and two under Pictures, so the list can be checked to
        // leave the camera album out.
        PickerTest.jpeg("DCIM/Camera", "one.jpg", Color.RED);
        PickerTest.jpeg("Pictures/Trips", "two.jpg", Color.BLUE);
        PickerTest.jpeg("Pictures/New album 1", "three.jpg", Color.GREEN);
        AlbumGrid.startHostGranted(3);
        Intent intent = new Intent("com.htc.album.ACTION_PICK_FOLDER_CREATE").setType("*/*")
                .putExtra("from_gallery", true).putExtra("fileop_type", 63);
        return PickerTest.start(PickerFolderActivity.class, intent);
    }

    /** Taps "New" (menu 64) and waits for the create dialog the helper shows after finding the storages. */
    private static AlertDialog newFolderDialog(Activity activity) throws Exception {
        Shadows.shadowOf(activity).clickMenuItem(64);
        return dialog(activity, "DLG_FOLDER_CREATE");
    }

    /**
     * Returns the fragment's dialog once it is showing, or null if the bounded wait runs out, so
     * callers assert non-null themselves.
     */
    private static AlertDialog dialog(Activity activity, String tag) throws Exception {
        if (AlbumGrid.waitFor(() -> ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog().isShowing())) {
            return (AlertDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)).getDialog();
        }
        return null;
    }

    private static void enter(Activity activity, AlertDialog dialog, String name) throws Exception {
        ((TextView) dialog.findViewById(R.id.folder_name)).setText(name);
        // Host.settle gives the picker time to act on the name before the caller looks for a
        // result or a dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle(100);
    }

    private static String result(Activity activity) throws Exception {
        // Waits for the activity to finish first, since the result code and extra are only final
        // then.
        PickerTest.awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        return Shadows.shadowOf(activity).getResultIntent().getStringExtra("file_operation_target_folder_location");
    }

    private static String pictures() {
        // Ends with a slash, matching returned locations such as pictures() + "Trips/".
        return Environment.getExternalStorageDirectory().getPath() + "/" + Environment.DIRECTORY_PICTURES + "/";
    }

    @Test
    public void tappedAlbumComesBackAsItsFolder() throws Exception {
        Activity activity = open();
        AdapterView<?> list = PickerTest.grid(activity, 2); // only regular folders: the camera album is left out
        // The list order isn't assumed: with two rows, Trips is at 0 or 1.
        int trips = "Trips".equals(((AlbumCollection) list.getItemAtPosition(0)).getDisplayName()) ? 0 : 1;
        assertEquals("Trips", ((AlbumCollection) list.getItemAtPosition(trips)).getDisplayName());
        list.getChildAt(trips).performClick(); // the row's own click (AlbumListViewItem → message 5020 → onItemSelected)
        ShadowLooper.idleMainLooper();
        assertEquals(pictures() + "Trips/", result(activity));
    }

    @Test
    public void newFolderComesBackAsPathUnderPictures() throws Exception {
        Activity activity = open();
        AlertDialog dialog = newFolderDialog(activity);
        assertNotNull("no create dialog", dialog);
        enter(activity, dialog, "Summer");
        assertEquals(pictures() + "Summer/", result(activity));
    }

    @Test
    public void namesWithIllegalSymbolsOrBlankAreRefused() throws Exception {
        Activity activity = open();
        // A dot, a slash, a question mark and blanks only, each expected to raise ErrorAlertDialog
        // while the picker stays open.
        for (String name : new String[] {"a.b", "x/y", "what?", "   "}) {
            AlertDialog dialog = newFolderDialog(activity);
            enter(activity, dialog, name);
            assertNotNull(name + ": no illegal-symbols alert", dialog(activity, "ErrorAlertDialog"));
            assertFalse(name, activity.isFinishing());
            ((DialogFragment) activity.getFragmentManager().findFragmentByTag("ErrorAlertDialog")).dismiss();
            // Dismissing the alert and idling the looper lets the next round's wait find a new
            // dialog rather than this one.
            ShadowLooper.idleMainLooper();
        }
        // A fresh dialog: an empty name must disable OK before any click, and one character
        // re-enables it.
        AlertDialog dialog = newFolderDialog(activity);
        ((TextView) dialog.findViewById(R.id.folder_name)).setText("");
        assertFalse("OK stays enabled for an empty name", dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        ((TextView) dialog.findViewById(R.id.folder_name)).setText("x");
        assertTrue(dialog.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    }

    @Test
    public void existingFolderNameAsksBeforeUsingIt() throws Exception {
        Activity activity = open();
        // Trips already exists under Pictures, so confirming the duplicate prompt reuses that
        // folder's path instead of creating another.
        enter(activity, newFolderDialog(activity), "Trips");
        AlertDialog confirm = dialog(activity, "DLG_FOLDER_DUPLICATE_CONFIRM");
        assertNotNull("no album-exists prompt", confirm);
        assertFalse(activity.isFinishing());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(pictures() + "Trips/", result(activity));
    }
}
