/*
 * Drives the image viewer activity with the intents another app would send, and checks what it
 * shows or saves. scene finds the foreground scene in the activity's view tree. shown reads that
 * scene's adapter by reflection to get the displayed media, and shownPath wraps it for use in wait
 * conditions. Each test first prepares files or a local HTTP server, then starts the host and the
 * viewer, and polls with AlbumGrid.waitFor until the scene has loaded before asserting.
 * saveAttachment is shared by the two save tests and leaves the latest toast for them to read.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;

import com.htc.album.addons.ActivityImageViewer;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** View an image another app hands over (VIEW / VIEW_WEB_PHOTO), save an attachment. */
@RunWith(RobolectricTestRunner.class)
public class ImageViewerTest {

    static ISunnyScene scene(Activity activity) {
        // Re-read on every call rather than cached, so each poll of a wait sees whichever scene is
        // in front at that moment.
        return Gallery.find(activity.getWindow().getDecorView(), SunnyContainerView.class).getForegroundScene();
    }

    /** The item the viewer scene shows (its adapter's first media). */
    static GalleryMedia shown(ISunnyScene scene) throws Exception {
        // Walks from the scene's own class up through its superclasses, because mAdapter may be
        // declared on any ancestor and getDeclaredField only sees fields of the class it is called
        // on.
        for (Class<?> c = scene.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField("mAdapter");
                f.setAccessible(true);
                SceneAdapter adapter = (SceneAdapter) f.get(scene);
                // Returns null both when the adapter is not set yet and when it holds no items, so
                // callers can treat null as not loaded; otherwise item 0 is the shown media.
                return adapter == null || adapter.getCount() == 0 ? null : (GalleryMedia) adapter.getItem(0);
            } catch (NoSuchFieldException e) {
                // up
            }
        }
        // Reached only when no class in the chain declares mAdapter.
        return null;
    }

    /** The path of the item shown, null while there is none. */
    private static String shownPath(ISunnyScene scene) {
        try {
            GalleryMedia item = shown(scene);
            // A loaded item with no data path also yields null, which keeps the wait conditions
            // polling.
            return item == null ? null : item.getDataPath();
        } catch (Exception e) {
            // Reflection failures become an unchecked exception, so callers of shownPath need no
            // throws clause.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void viewOfAFileShowsIt() throws Exception {
        File photo = PickerTest.jpeg("Download", "sent.jpg", Color.RED);
        AlbumGrid.startHostGranted(1);
        Activity activity = PickerTest.start(ActivityImageViewer.class,
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(photo), "image/jpeg"));
        // Waits for both conditions, since a matching scene identity alone says nothing about the
        // adapter having been filled.
        AlbumGrid.waitFor(() -> "ViewerScene".equals(scene(activity).sceneIdentity()) && shownPath(scene(activity)) != null);
        ISunnyScene scene = scene(activity);
        assertEquals("ViewerScene", scene.sceneIdentity());
        GalleryMedia item = shown(scene);
        assertNotNull("the viewer shows nothing", item);
        // The viewer must show the file itself: its data path equals the path the intent pointed
        // at.
        assertEquals(photo.getPath(), item.getDataPath());
    }

    @Test
    public void webPhotoIsDownloadedThenShown() throws Exception {
        File photo = PickerTest.jpeg("Download", "sent.jpg", Color.RED);
        byte[] bytes = java.nio.file.Files.readAllBytes(photo.toPath());
        AlbumGrid.startHostGranted(1);
        // Port 0 lets the system choose a free port on the loopback address; the URL below reads
        // the actual port back from getAddress.
        com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/p/web.jpg", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "image/jpeg");
            // The content length is sent up front with the same bytes as the local JPEG, so the
            // downloaded file can be compared byte for byte.
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            Uri url = Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/p/web.jpg");
            Activity activity = PickerTest.start(ActivityImageViewer.class,
                    new Intent("com.htc.album.action.VIEW_WEB_PHOTO").setDataAndType(url, "image/jpeg"));
            // Requires the shown path to exist as a regular file, so the wait ends only once the
            // download has landed on disk.
            AlbumGrid.waitFor(() -> shownPath(scene(activity)) != null && new File(shownPath(scene(activity))).isFile());
            GalleryMedia item = shown(scene(activity));
            assertNotNull(item);
            assertTrue("not downloaded: " + item.getDataPath(), item.getDataPath() != null && new File(item.getDataPath()).isFile());
            // Equal bytes show that the viewer stored the served image unchanged.
            assertTrue(java.util.Arrays.equals(bytes, java.nio.file.Files.readAllBytes(new File(item.getDataPath()).toPath())));
            activity.onBackPressed();
            // Leaving with back must report RESULT_OK to the app that sent the web photo.
            assertEquals(Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(activity).getResultCode());
        } finally {
            // Stopped with no delay in finally, so the server ends even when an assertion fails.
            server.stop(0);
        }
    }

    /** Opens the viewer on an attachment with saving enabled and taps the footer's save button (75). */
    private static Activity saveAttachment(File attachment, String name, File folder) throws Exception {
        org.robolectric.shadows.ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 100000, 50000, 50000); // free space
        // The three extras turn saving on and give the target name and folder; the name is passed
        // as given, which lets the second save test try a relative path.
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(attachment), "image/jpeg")
                .putExtra("enableSave", true).putExtra("saveFileName", name).putExtra("saveFileFolder", folder.getPath());
        Activity activity = PickerTest.start(ActivityImageViewer.class, intent);
        ((com.htc.sunny2.frameworks.base.widgets.SunnyScene) scene(activity)).onPostMessage(20055); // the bars shown, as a tap shows them
        // Control 75 only exists once the bars are up, so the tap waits until it can be found.
        AlbumGrid.waitFor(() -> AlbumGrid.control(activity.getWindow().getDecorView(), 75) != null);
        PickerTest.tapControl(activity.getWindow().getDecorView(), 75);
        // A toast ends both a successful and a refused save, so the caller can read its text right
        // after this returns.
        AlbumGrid.waitFor(() -> ShadowToast.getLatestToast() != null);
        return activity;
    }

    @Test
    public void savedAttachmentGoesToTheFolderAndTheMediaStore() throws Exception {
        File attachment = PickerTest.jpeg("Android/data/com.mail/cache", "att.jpg", Color.BLUE);
        AlbumGrid.startHostGranted(1);
        File folder = new File(android.os.Environment.getExternalStorageDirectory(), "Download/Mail");
        saveAttachment(attachment, "att.jpg", folder);
        assertEquals(RuntimeEnvironment.getApplication().getString(com.htc.album.R.string.save_attachment_successfully), ShadowToast.getTextOfLatestToast());
        File saved = new File(folder, "att.jpg");
        // The saved copy must match the attachment byte for byte.
        assertTrue(java.util.Arrays.equals(java.nio.file.Files.readAllBytes(attachment.toPath()), java.nio.file.Files.readAllBytes(saved.toPath())));
        // the viewer's save thread shows the toast first, then adds the media row
        assertTrue("no media row for the saved file", AlbumGrid.waitFor(() -> {
            try (android.database.Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    Uri.parse("content://media/external/file"), new String[] {"_id"}, "_data=?", new String[] {saved.getPath()}, null)) {
                // Exactly one row, so a duplicate insert would also fail the check.
                return c.getCount() == 1;
            }
        }));
    }

    @Test
    public void saveKeepsAnExistingFileAndRefusesPathsAsNames() throws Exception {
        File attachment = PickerTest.jpeg("Android/data/com.mail/cache", "att.jpg", Color.BLUE);
        // A different image already sits under the target name, so the save must not replace it.
        File existing = PickerTest.jpeg("Download/Mail", "att.jpg", Color.RED);
        AlbumGrid.startHostGranted(2);
        saveAttachment(attachment, "att.jpg", existing.getParentFile());
        byte[] sent = java.nio.file.Files.readAllBytes(attachment.toPath());
        File[] files = existing.getParentFile().listFiles();
        // The folder then holds the untouched original plus one new file under another name.
        assertEquals(2, files.length);
        // Whichever of the two is not named att.jpg is the copy; listFiles gives no fixed order.
        File copy = files[0].getName().equals("att.jpg") ? files[1] : files[0];
        assertTrue("the existing file was overwritten", !java.util.Arrays.equals(sent, java.nio.file.Files.readAllBytes(existing.toPath())));
        assertTrue(java.util.Arrays.equals(sent, java.nio.file.Files.readAllBytes(copy.toPath())));
        // Cleared so the next assertion reads the toast of the second save, not the first.
        ShadowToast.reset();
        saveAttachment(attachment, "../escape.jpg", existing.getParentFile());
        assertEquals(RuntimeEnvironment.getApplication().getString(com.htc.album.R.string.unable_save_attachment), ShadowToast.getTextOfLatestToast());
        // The file must not appear in the folder's parent, where the relative name would lead.
        assertTrue(!new File(existing.getParentFile().getParentFile(), "escape.jpg").exists());
    }
}
