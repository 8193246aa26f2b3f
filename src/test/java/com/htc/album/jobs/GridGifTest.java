/*
 * Checks that an animated GIF in an album's grid is seen as a GIF and gets its frame count. A
 * hand-built two-frame GIF is placed next to a JPEG, the album grid is opened, and the GIF's media
 * item is found by its position.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;

import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** An animated GIF in an album's grid is read through the GIF parser: its frame count marks it playable. */
@RunWith(RobolectricTestRunner.class)
public class GridGifTest {

    /** A 1x1 GIF89a of two frames (black, then white), 100 ms each. */
    static File gif(File dir, String name) throws Exception {
        // The three arrays are written back to back in this order, followed by one closing byte.
        byte[] head = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff};
        byte[] frame0 = {0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 0x01, 0};
        byte[] frame1 = {0x21, (byte) 0xf9, 4, 0, 10, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x4c, 0x01, 0};
        dir.mkdirs();
        File f = new File(dir, name);
        // try-with-resources closes the stream before the file is returned, so the file is
        // complete before the host reads it.
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(head);
            out.write(frame0);
            out.write(frame1);
            out.write(0x3b);
        }
        return f;
    }

    @Test
    public void animatedGifInTheGridGetsItsFrameCount() throws Exception {
        File dir = AlbumGrid.album("Trip");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        File g = gif(dir, "g.gif");
        AlbumGrid.startHost(2);
        Activity grid = AlbumGrid.openGrid(dir);
        // The GIF's grid position is looked up rather than assumed, since the order of the two
        // items is not fixed here.
        GalleryMedia media = (GalleryMedia) AlbumGrid.grid(grid).getAdapter().getItem(ItemAppsTest.positionOf(grid, g));
        assertTrue(media.isGif());
        // The frame count is polled rather than asserted at once. The failure message is built
        // before waitFor runs, so it shows the count from before the wait.
        assertTrue("frame count " + media.getGifFrameCount(), AlbumGrid.waitFor(() -> media.getGifFrameCount() == 2));
    }
}
