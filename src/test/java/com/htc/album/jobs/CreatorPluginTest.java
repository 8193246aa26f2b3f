/*
 * Checks that an activity from another package, registered for the create-view action on JPEG
 * data, shows up as a footer button in the full-screen viewer and is started on the photo when
 * tapped. install() registers the fake app with Robolectric's package manager, and both tests do
 * this before the host is started. tapCreator() then opens the photo, brings up the bars, clicks
 * the button and waits for a start, and each test reads the intent that was started. When a print
 * studio package is installed next to another creator, it takes the first button and gets picker
 * extras with a collection bundle instead of a plain view.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen;
import com.htc.album.host.Host;
import com.htc.sunny2.frameworks.base.widgets.SunnyScene;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPackageManager;

/** The creator plugins (other apps' activities answering com.htc.album.action.CREATE_VIEW) for a photo. */
@RunWith(RobolectricTestRunner.class)
public class CreatorPluginTest {

    /** Another app installed on the device with an activity answering CREATE_VIEW for JPEGs. */
    private static ComponentName install(String pkg, String cls) throws Exception {
        ComponentName creator = new ComponentName(pkg, cls);
        ShadowPackageManager pm = Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(creator);
        IntentFilter filter = new IntentFilter("com.htc.album.action.CREATE_VIEW");
        // startActivity adds CATEGORY_DEFAULT to implicit intents, so a filter without it would
        // never match such a start.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/jpeg");
        pm.addIntentFilterForActivity(creator, filter);
        return creator;
    }

    /** Opens the photo full screen, shows the bars and taps the footer button of the given plugin id (300 = first). */
    private static Activity tapCreator(File photo, int id) throws Exception {
        Intent view = new Intent("com.htc.album.action.VIEW_FOLDER").setDataAndType(Uri.fromFile(photo), "image/jpeg");
        Activity activity = PickerTest.start(ActivityMainLocalFullscreen.class, view);
        SunnyScene scene = (SunnyScene) ImageViewerTest.scene(activity);
        // Each round posts the message again and settles the host, and this repeats until a
        // control with the given id exists under the decor view.
        AlbumGrid.waitFor(() -> {
            scene.onPostMessage(20055); // the bars shown, as a tap shows them
            Host.settle(30);
        }, () -> AlbumGrid.control(activity.getWindow().getDecorView(), id) != null);
        View button = AlbumGrid.control(activity.getWindow().getDecorView(), id);
        assertNotNull("no creator button " + id, button);
        button.performClick();
        // peek leaves the intent queued, so the calling test's getNextStartedActivity still
        // returns it.
        AlbumGrid.waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return activity;
    }

    @Test
    public void installedCreatorIsOfferedAndStartsOnThePhoto() throws Exception {
        File photo = PickerTest.jpeg("DCIM/Camera", "one.jpg", Color.RED);
        ComponentName creator = install("com.example.collage", "com.example.collage.MakeCollage");
        AlbumGrid.startHostGranted(1);
        Activity activity = tapCreator(photo, 300);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertNotNull("nothing started", started);
        assertEquals("com.htc.album.action.CREATE_VIEW", started.getAction());
        assertEquals(creator, started.getComponent());
        assertEquals("image/jpeg", started.getType());
        // The data URI is turned back into a file path so it can be compared with the file the
        // test wrote.
        assertEquals(photo.getPath(), PickerTest.path(started.getData()));
    }

    @Test
    public void printStudioComesFirstAndGetsTheCollection() throws Exception {
        File photo = PickerTest.jpeg("DCIM/Camera", "one.jpg", Color.RED);
        install("com.example.collage", "com.example.collage.MakeCollage");
        // The print studio is installed second, yet the assertions below expect it on the first
        // button (id 300), so button order does not follow install order.
        ComponentName print = install("com.htc.printstudio", "com.htc.printstudio.Create");
        AlbumGrid.startHostGranted(1);
        Activity activity = tapCreator(photo, 300);
        Intent started = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(print, started.getComponent());
        // The print studio gets more than a bare view: the multi-pick picker action, a request for
        // native URIs in the gallery extras, and a collection bundle.
        assertEquals("com.htc.intent.action.HTCALBUM_THUMBNAIL_PICK_MULTIPLE_ITEM", started.getStringExtra("key_picker_action"));
        assertTrue(started.getBundleExtra("key_gallery_extras").getBoolean("key_request_native_uri"));
        assertNotNull(started.getBundleExtra("key_bundle_collection"));
    }
}
