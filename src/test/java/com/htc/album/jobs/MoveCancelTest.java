/*
 * Checks that cancelling a move from its progress dialog, after the move is queued but before it
 * runs, leaves the file and its media row where they were. MoveTest.askMove builds the request,
 * and FileOperationService is started with the AsyncTask executor swapped for a list, so the move
 * task is held back. The test then taps the positive button of the dialog's cancel fragment and
 * hands the started cancel intent to the same service controller. Only after that does it run the
 * held task. The cancel must reach the service before the task runs, so the task sees it from its
 * start.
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
import com.htc.album.host.Host;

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

/** The cancel dialog stops a move that the service has queued. */
@RunWith(RobolectricTestRunner.class)
public class MoveCancelTest {

    @Test
    public void cancelFromTheDialogStopsTheQueuedMove() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File target = AlbumGrid.album("Best");
        target.mkdirs();
        Activity grid = AlbumGrid.tripGrid();
        File a = new File(AlbumGrid.album("Trip"), "a.jpg");
        Intent request = MoveTest.askMove(grid, a, target);

        // the task is queued but has not run yet when the user cancels
        List<Runnable> queued = new ArrayList<>();
        // With the executor set to the list's add, execute() only stores the runnable and nothing
        // runs until the test calls it, which fixes the order of cancel and work.
        ShadowPausedAsyncTask.overrideExecutor(queued::add);
        ServiceController<FileOperationService> service = Robolectric.buildService(FileOperationService.class, request).create().startCommand(0, 1);
        // The single start command queued exactly one task.
        assertEquals(1, queued.size());

        // The dialog is opened with the same action that MoveTest finds in the progress
        // notification's content intent.
        Activity dialog = MoveTest.dialogFrom(new Intent("com.htc.intent.action.gallery_show_moving_file"));
        MoveTest.cancelDialog(dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isFinishing());
        // The positive button asks for a service start rather than acting directly, so the test
        // takes that intent off the shadow application's started-service queue.
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.htc.intent.action.gallery_fileoperationcancel", cancel.getAction());
        // Start id 2 goes to the already created service instance, so the cancel lands in the same
        // object whose task is still waiting in the list.
        service.withIntent(cancel).startCommand(0, 2);
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        // The held task runs only now, after the service has taken the cancel.
        queued.get(0).run();
        ShadowLooper.idleMainLooper();

        Intent finish = MoveTest.broadcast("com.htc.intent.action.gallery_fileoperationfinish");
        assertNotNull(finish);
        // A completed move in MoveTest reports 427360, so this different value marks the cancelled
        // outcome.
        assertEquals(427365, finish.getIntExtra("execute_result", 0));
        assertNull(notifications.getNotification(6));   // "cancelling" shown, then removed
        // The progress notification, id 1 in MoveTest, is not left behind either.
        assertNull(notifications.getNotification(1));
        // The source stays, no copy appears in the target, and the media store still has one row
        // for the original path.
        assertTrue(a.exists());
        assertFalse(new File(target, "a.jpg").exists());
        assertEquals(1, AlbumGrid.rows("_data = ?", a.getPath()));
    }
}
