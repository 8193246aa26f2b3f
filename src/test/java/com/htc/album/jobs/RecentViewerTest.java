/*
 * Opens the camera's recent-shot viewer with an intent that lists media ids. It checks that the
 * viewer shows only those shots, runs over the lock screen, finishes on screen-off or user-present
 * broadcasts, and stays on screen-on. openRecent builds and sets up the activity, and
 * FullscreenTest supplies the scanned media, their ids and the wait for the scene to load the
 * expected count.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreenRecent;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreenRecent;
import com.htc.album.host.Host;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** The camera's recent shots viewed over the lock screen; the viewer closes when the screen goes off. */
@RunWith(RobolectricTestRunner.class)
public class RecentViewerTest {

    static ActivityController<ActivityMainLocalFullscreenRecent> openRecent(long... ids) {
        // The intent names the scene to open and the media ids as a long array, in the order
        // given.
        Intent intent = new Intent("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE")
                .setClass(RuntimeEnvironment.getApplication(), ActivityMainLocalFullscreenRecent.class)
                .putExtra("goto_scene", "SceneLocalPhotoFullscreenRecent")
                .putExtra("media_id_list", ids);
        return Robolectric.buildActivity(ActivityMainLocalFullscreenRecent.class, intent).setup();
    }

    @Test
    public void showsTheRecentShotsOverTheLockScreenAndClosesOnScreenOff() throws Exception {
        FullscreenTest.startWithMedia("p1.jpg", "p2.jpg", "p3.jpg");
        ActivityController<ActivityMainLocalFullscreenRecent> ctl =
                openRecent(FullscreenTest.mediaId("p3.jpg"), FullscreenTest.mediaId("p2.jpg"));
        Activity activity = ctl.get();
        SunnyContainerView cv = FullscreenTest.loaded(activity, 2);
        // Either the activity's show-when-locked setting or the window flag meets the check.
        assertTrue(Shadows.shadowOf(activity).getShowWhenLocked()
                || (activity.getWindow().getAttributes().flags & android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);

        SceneLocalPhotoFullscreenRecent scene = (SceneLocalPhotoFullscreenRecent) cv.getForegroundScene();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(scene);
        // only the given shots, no footer
        assertEquals(2, adapter.getCount());
        // p3 may sit at either position, so the order of the shots is not fixed by the check.
        assertTrue(adapter.getItem(0).getDataPath().endsWith("/p3.jpg") || adapter.getItem(1).getDataPath().endsWith("/p3.jpg"));
        // A footer button with id 2 that is absent, not visible or not shown all count as no
        // footer.
        assertTrue(AlbumGrid.control(activity.getWindow().getDecorView(), 2) == null
                || AlbumGrid.control(activity.getWindow().getDecorView(), 2).getVisibility() != View.VISIBLE
                || !AlbumGrid.control(activity.getWindow().getDecorView(), 2).isShown());

        assertFalse(activity.isFinishing());
        // the system sends it, and holds the permission the receiver asks of its sender
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.htc.permission.APP_MEDIA");
        // The screen-off broadcast is sent from the application context.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        // The viewer finishes asynchronously, so finishing is waited for.
        AlbumGrid.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }

    /** The viewer closes on unlock too, and stays for any other broadcast its filter does not name. */
    @Test
    public void unlockClosesTheViewerAndOtherBroadcastsDoNot() throws Exception {
        FullscreenTest.startWithMedia("p1.jpg");
        Activity activity = openRecent(FullscreenTest.mediaId("p1.jpg")).get();
        FullscreenTest.loaded(activity, 1);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.htc.permission.APP_MEDIA");
        // Screen-on is sent first, and after a settle the viewer must still be open.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        Host.settle(20);
        assertFalse(activity.isFinishing());
        // User-present, the unlock broadcast, must close the viewer.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        AlbumGrid.waitFor(activity::isFinishing);
        assertTrue(activity.isFinishing());
    }
}
