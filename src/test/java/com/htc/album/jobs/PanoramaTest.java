/*
 * Opens the panorama viewer on a scanned photo with frame capture on, taps its capture button, and
 * checks that a new image row appears whose file has the panorama view's size. frameRows counts
 * image rows other than the source photo's, so 0 before capture and 1 after marks the saved frame.
 * StatFs figures for external storage are registered before the viewer starts.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;

import com.htc.album.R;
import com.htc.album.addons.panoramaplus.ActivityPanoramaViewer;
import com.htc.album.host.Host;
import com.htc.lib1.panoviewer.PanoSEGLSurfaceView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

/** The panorama viewer (as MenuManager.launchPanoramaViewer starts it) and its frame capture. */
@RunWith(RobolectricTestRunner.class)
public class PanoramaTest {

    /**
     * Counts image rows whose _id differs from the given one.
     */
    private static int frameRows(Uri store, long id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(store, new String[] {"_data"}, "_id<>?", new String[] {String.valueOf(id)}, null)) {
            return c.getCount();
        }
    }

    @Test
    public void capturedFrameBecomesANewPhoto() throws Exception {
        File pano = PickerTest.jpeg("DCIM/Camera", "pano.jpg", Color.BLUE);
        AlbumGrid.startHostGranted(1);
        // Registers block counts for the external storage directory so StatFs queries on it return
        // them: 1<<20 total, 1<<19 free and 1<<19 available.
        ShadowStatFs.registerStats(android.os.Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        Uri store = Uri.parse("content://media/external/images/media");
        long id;
        // After startHostGranted(1) the store holds one image, the panorama, and its _id is kept
        // to tell it from the captured frame.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(store, new String[] {"_id"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            id = c.getLong(0);
        }
        // The intent carries the photo's media URI and type, the capture switch and the file path.
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityPanoramaViewer.class)
                .setDataAndType(Uri.withAppendedPath(store, String.valueOf(id)), "image/jpeg")
                .putExtra("enable_frame_capture", true).putExtra("filePath", pano.getPath());
        Activity activity = PickerTest.start(ActivityPanoramaViewer.class, intent);
        assertNotNull("no panorama view", Gallery.find(activity.getWindow().getDecorView(), PanoSEGLSurfaceView.class));
        View capture = activity.findViewById(R.id.panorama_viewer_capture_button);
        // The capture button turns enabled only later, so the host settles in 20 ms steps until it
        // does or WAIT_MS passes.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (!capture.isEnabled()) && System.currentTimeMillis() < end; ) {
            Host.settle(20);
        }
        assertTrue("capture never enabled", capture.isEnabled());
        capture.performClick();
        // Waits for both the toast and the frame's row; the asserts below report which of them is
        // missing.
        AlbumGrid.waitFor(() -> ShadowToast.getLatestToast() != null && frameRows(store, id) == 1);
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Frame saved"));
        String frame = null;
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(store, new String[] {"_data"}, "_id<>?", new String[] {String.valueOf(id)}, null)) {
            assertEquals("no media row for the frame", 1, c.getCount());
            c.moveToFirst();
            frame = c.getString(0);
        }
        BitmapFactory.Options size = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decodeFile only fills outWidth and outHeight.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(frame, size);
        View view = Gallery.find(activity.getWindow().getDecorView(), PanoSEGLSurfaceView.class);
        // Comparing as "WxH" strings makes a failure show both sizes.
        assertEquals("the frame is the view's picture", view.getWidth() + "x" + view.getHeight(), size.outWidth + "x" + size.outHeight);
    }
}
