/*
 * Drives a full move of one photo from an album grid through FileOperationService. askMove walks
 * the grid's menu, the item picker and the folder picker, and returns the intent the grid sends to
 * the service without running it. dialogFrom opens the activity that the progress notification's
 * action resolves to. cancelDialog takes the AlertDialog out of that activity's fragment. The test
 * runs the service for real on its worker thread and polls notifications, broadcasts and the media
 * store until they settle. MoveCancelTest calls the same helpers in the same order.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;

import com.htc.album.helper.FileOperationCopyMoveDialog;
import com.htc.album.helper.FileOperationService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Move picked items of an album's grid through FileOperationService: progress notification, its dialog, finish. */
@RunWith(RobolectricTestRunner.class)
public class MoveTest {

    /**
     * Finds the media row whose _data equals the file's path and builds a content URI from its
     * _id; the assert fails the test when the file has no row in AlbumGrid.MM_FILES.
     */
    private static Uri uriOf(File f) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AlbumGrid.MM_FILES,
                new String[] {"_id"}, "_data = ?", new String[] {f.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            return ContentUris.withAppendedId(AlbumGrid.MM_FILES, c.getLong(0));
        }
    }

    /**
     * Scans every broadcast sent so far in send order and returns the first with the action, or
     * null when none was sent yet, which lets the waits use it as a poll.
     */
    static Intent broadcast(String action) {
        for (Intent in : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(in.getAction())) return in;
        }
        return null;
    }

    /** Move from the grid's menu: the items and the target folder are picked, the service is asked to move. */
    static Intent askMove(Activity grid, File item, File target) throws Exception {
        // The menu item starts the item picker, whose result the test then feeds back through
        // receiveResult.
        AlbumGrid.menu(grid, 62);
        Intent pickItems = shadowOf(grid).getNextStartedActivity();
        ArrayList<Uri> picked = new ArrayList<>();
        picked.add(uriOf(item));
        // The picker's result carries the chosen URIs and, in picker_index_list, their positions;
        // here one item at position 0.
        ArrayList<Integer> index = new ArrayList<>();
        index.add(0);
        shadowOf(grid).receiveResult(pickItems, Activity.RESULT_OK,
                new Intent().putParcelableArrayListExtra(Intent.EXTRA_STREAM, picked).putIntegerArrayListExtra("picker_index_list", index));
        Intent pickFolder = shadowOf(grid).getNextStartedActivity();
        // The folder picker's answer names the target path with a trailing slash, and the grid
        // then asks the service to move.
        shadowOf(grid).receiveResult(pickFolder, Activity.RESULT_OK,
                new Intent().putExtra("file_operation_target_folder_location", target.getPath() + "/"));
        // the request to the service (other started services run as Android would)
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
            if (next == null) {
                Thread.sleep(10);
            } else if (FileOperationService.class.getName().equals(next.getComponent().getClassName())) {
                return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            } else {
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
                Robolectric.buildService(Class.forName(next.getComponent().getClassName()).asSubclass(android.app.Service.class), next).create().startCommand(0, 1);
            }
        }
        // Reaching the deadline without a start of FileOperationService fails the test.
        throw new AssertionError("no start of FileOperationService");
    }

    static Activity dialogFrom(Intent shown) {
        Application app = RuntimeEnvironment.getApplication();
        // Resolves the action through the package manager and sets the resolved component on a
        // copy of the intent; the assert checks that the manifest routes the action to
        // FileOperationCopyMoveDialog.
        Intent toDialog = new Intent(shown).setComponent(app.getPackageManager().resolveActivity(shown, 0).activityInfo.getComponentName());
        assertEquals(FileOperationCopyMoveDialog.class.getName(), toDialog.getComponent().getClassName());
        ActivityController<FileOperationCopyMoveDialog> dialog = Robolectric.buildActivity(FileOperationCopyMoveDialog.class, toDialog).setup();
        // Idling runs the work posted during setup before callers look for the dialog's fragment.
        ShadowLooper.idleMainLooper();
        return dialog.get();
    }

    static AlertDialog cancelDialog(Activity dialog) {
        // If no fragment has this tag, f is null and the next line throws.
        DialogFragment f = (DialogFragment) dialog.getFragmentManager().findFragmentByTag("CANCEL_FILE_OPERATION");
        return (AlertDialog) f.getDialog();
    }

    @Test
    public void moveShowsProgressNotificationOpeningTheDialogAndFinishes() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File target = AlbumGrid.album("Best");
        target.mkdirs();
        Activity grid = AlbumGrid.tripGrid();
        File a = new File(AlbumGrid.album("Trip"), "a.jpg");
        long size = a.length();
        Intent request = askMove(grid, a, target);

        // the service moves on its worker thread and shows the ongoing progress notification meanwhile
        ServiceController<FileOperationService> service = Robolectric.buildService(FileOperationService.class, request).create().startCommand(0, 1);
        File moved = new File(target, "a.jpg");
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        Notification progress = null;
        // Polls for notification id 1 every 5 ms until WAIT_MS passes, idling the main looper each
        // round so the service's main-thread posts run.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS;
                (progress = notifications.getNotification(1)) == null && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        assertNotNull(progress);
        assertTrue((progress.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // The shadow of the PendingIntent gives back the intent it wraps, which is what a tap on
        // the notification would send.
        Intent shown = shadowOf(progress.contentIntent).getSavedIntent();
        assertEquals("com.htc.intent.action.gallery_show_moving_file", shown.getAction());

        // the notification opens the cancel dialog; the finish broadcast closes it (and the activity)
        Activity dialog = dialogFrom(shown);
        assertTrue("no finish broadcast", AlbumGrid.waitFor(() -> broadcast("com.htc.intent.action.gallery_fileoperationfinish") != null));
        Intent finish = broadcast("com.htc.intent.action.gallery_fileoperationfinish");
        // This value is the one compared against MoveCancelTest's 427365 for a cancelled move.
        assertEquals(427360, finish.getIntExtra("execute_result", 0));
        // The dialog finishing shows that the finish broadcast reached it.
        assertTrue(AlbumGrid.waitFor(dialog::isFinishing));
        assertTrue(moved.exists());
        assertFalse(a.exists());
        // The moved file keeps the byte length measured before the move.
        assertEquals(size, moved.length());
        assertNull(notifications.getNotification(1));
        assertNotNull(notifications.getNotification(2));   // "move complete"
        // the rows follow the file
        assertTrue(AlbumGrid.waitFor(() -> AlbumGrid.rows("_data = ?", moved.getPath()) == 1));
        assertEquals(0, AlbumGrid.rows("_data = ?", a.getPath()));
        service.destroy();
    }

}
