/*
 * Drives image decoding, EXIF reading and the render thread through the app's own classes, which
 * load their native libraries with System.loadLibrary. writeJpeg makes a one-colour JPEG and can
 * set its orientation tag. The decode tests use ImageDecoder in the order load, iterate until it
 * returns false, succeeded, takeOutBitmap, then release. The last test finds the render thread
 * among all live threads and checks that destroy ends it.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.ExifInterface;

import com.htc.album.AlbumUtility.ExifUtil;
import com.htc.sunny2.common.ImageDecoder;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The codec and renderer stand-ins loaded by the code's own System.loadLibrary. */
@RunWith(RobolectricTestRunner.class)
public class NativeStandInsTest {

    /**
     * Writes a w by h JPEG through AlbumGrid.jpeg, then rewrites its EXIF orientation tag in
     * place; a null orientation leaves EXIF alone.
     */
    static File writeJpeg(File file, int w, int h, String orientation) throws Exception {
        AlbumGrid.jpeg(file, w, h, 0xff3366cc);
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    @Test
    public void decodesThroughImageLibAndReadsExif() throws Exception {
        File jpeg = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.jpg"), 400, 300, "6");

        ImageDecoder decoder = new ImageDecoder();
        // A 400 by 300 file is asked for at 200 by 150, and the asserts below check the bitmap
        // comes out at that size.
        assertTrue(decoder.loadFromFilePathToBitmap(jpeg.getPath(), null, "image/jpeg", 0, 200, 150, 32, 0));
        // iterate is called with 2000 until it reports false, which is when the decode has ended
        // either way.
        while (decoder.iterate(2000L)) {
        }
        assertTrue(decoder.succeeded());
        Bitmap bmp = decoder.takeOutBitmap();
        decoder.release();
        assertEquals(200, bmp.getWidth());
        assertEquals(150, bmp.getHeight());

        // The orientation "6" written by writeJpeg must be read back by ExifUtil.
        HashMap<String, String> exif = ExifUtil.getExifData(jpeg.getPath());
        assertEquals("6", exif.get(ExifInterface.TAG_ORIENTATION));
    }

    /** A file that is no image: the decode ends failed, with no bitmap handed out. */
    @Test
    public void decodeOfAFileThatIsNoImageFails() throws Exception {
        File text = new File(RuntimeEnvironment.getApplication().getCacheDir(), "b.jpg");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("not a picture".getBytes("UTF-8"));
        }
        ImageDecoder decoder = new ImageDecoder();
        // The load may refuse the file at once, so iteration runs only when it was accepted;
        // either way the decoder must end failed.
        if (decoder.loadFromFilePathToBitmap(text.getPath(), null, "image/jpeg", 0, 200, 150, 32, 0)) {
            while (decoder.iterate(2000L)) {
            }
        }
        assertFalse(decoder.succeeded());
        assertNull(decoder.takeOutBitmap());
        decoder.release();
    }

    /**
     * The timeout fails the test instead of hanging it if starting or destroying the environment
     * blocks.
     */
    @Test(timeout = 20000)
    public void sunnyEnvironmentStartsAndStopsItsRenderThread() {
        SunnySceneEnvironment env = new SunnySceneEnvironment(RuntimeEnvironment.getApplication());
        Thread render = renderThread();
        assertNotNull(render);
        assertTrue(render.isAlive());
        env.destroy();
        // Checking right after destroy returns requires that destroy returns only once the render
        // thread has ended.
        assertFalse(render.isAlive());
    }

    /**
     * Returns the first live RenderThread among all threads that have stack traces, or null when
     * there is none.
     */
    private static Thread renderThread() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof com.htc.sunny2.RenderThread && t.isAlive()) {
                return t;
            }
        }
        return null;
    }
}
