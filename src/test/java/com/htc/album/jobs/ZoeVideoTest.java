package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.album.TabPluginDevice.SceneLocalPhotoZoeFrames;
import com.htc.album.processor.BaseProcessor;
import com.htc.album.processor.FlattenBaseProcessor;
import com.htc.album.processor.ZoeExtractionProcessor;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneEnvironment;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** A Zoe video's frame (a still stored in the MP4) saved as a photo. */
@RunWith(RobolectricTestRunner.class)
public class ZoeVideoTest {

    static byte[] box(String type, byte[]... parts) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(8 + body.size());
        d.writeBytes(type);
        d.write(body.toByteArray());
        return out.toByteArray();
    }

    static byte[] jpeg(int w, int h) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(0xff3366cc);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** A camera MP4 as the Zoe camera writes it: the video boxes plus its still frames (ZJPG) in moov/udta. */
    static File zoeVideo(File file, int... widths) throws Exception {
        byte[][] stills = new byte[widths.length][];
        for (int i = 0; i < widths.length; i++) {
            stills[i] = box("ZJPG", jpeg(widths[i], 240));
        }
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(box("ftyp", "isom\0\0\0\0isommp42".getBytes("ISO-8859-1")));
            out.write(box("moov", box("udta", stills)));
            out.write(box("mdat", new byte[64]));
        }
        return file;
    }

    /** A Zoe video of three stills in album "Zoe"; the album's grid, a tap on the video, the fullscreen viewer's content-type indicator: the frames viewer, once it holds the three frames. */
    private static ActivityController<? extends Activity> openFrames() throws Exception {
        File dir = AlbumGrid.album("Zoe");
        File clip = zoeVideo(new File(dir, "VIDEO0001.mp4"), 300, 310, 320);
        VideoTest.decodable(clip, 320, 240);
        AlbumGrid.startHost(1);
        Activity grid = AlbumGrid.openGrid(dir);
        AlbumGrid.tap(AlbumGrid.grid(grid), 0);
        Intent full = Shadows.shadowOf(grid).getNextStartedActivity();
        ActivityController<? extends Activity> ctl = Robolectric.buildActivity(
                Class.forName(full.getComponent().getClassName()).asSubclass(Activity.class), full).setup();
        View decor = ctl.get().getWindow().getDecorView();
        SunnyContainerView cv = FullscreenTest.loaded(ctl.get(), 1);
        FullscreenTest.showSurface(FullscreenTest.find(decor, SunnySceneEnvironment.class), 480, 800);
        FullscreenTest.settleFrames();
        MediaListAdapter videos = (MediaListAdapter) cv.sceneAdapter(cv.getForegroundScene());
        FullscreenTest.tickUntil(() -> videos.getItem(0).isZoe() && decor.findViewById(com.htc.album.R.id.fullscreen_button) != null);
        assertTrue(videos.getItem(0).isVideo() && videos.getItem(0).isZoe());
        decor.findViewById(com.htc.album.R.id.fullscreen_button).performClick();
        FullscreenTest.settleFrames();
        FullscreenTest.tickUntil(() -> cv.getForegroundScene() instanceof SceneLocalPhotoZoeFrames
                && cv.sceneAdapter(cv.getForegroundScene()) != null && cv.sceneAdapter(cv.getForegroundScene()).getCount() >= 3);
        return ctl;
    }

    @Test
    public void zoeVideoFrameIsSavedAsAPhoto() throws Exception {
        View decor = openFrames().get().getWindow().getDecorView();
        SunnyContainerView cv = FullscreenTest.container(decor);
        SunnySceneEnvironment env = FullscreenTest.find(decor, SunnySceneEnvironment.class);

        // the user swipes to the second frame and saves it
        SceneLocalPhotoZoeFrames frames = (SceneLocalPhotoZoeFrames) cv.getForegroundScene();
        assertEquals(3, cv.sceneAdapter(frames).getCount());
        FullscreenTest.swipe(env, 400, 80);
        FullscreenTest.settleFrames();
        FullscreenTest.tickUntil(() -> frames.getMainView().getSelectedItemPosition() == 1);
        assertEquals(1, frames.getMainView().getSelectedItemPosition());
        FullscreenTest.control(decor, 76).performClick();
        // the frame goes to the save-frame folder (enableSaveFrameToSpecificFolder) as a photo with its media row
        File saved = new File(AlbumGrid.album("HTCGallery"), "VIDEO0001_1.jpg");
        FullscreenTest.tickUntil(() -> AlbumGrid.rows("_data=? AND media_type=1", saved.getPath()) > 0);
        assertEquals(1, AlbumGrid.rows("_data=? AND media_type=1", saved.getPath()));

        // the photo is the MP4's second still
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), o);
        assertEquals(310, o.outWidth);
        assertEquals(240, o.outHeight);
    }

    /** Printing a Zoe video's frame registers the extracted photo; its modification date is in seconds, as the column's. */
    @Test
    public void printedZoeFrameIsRegisteredDatedNow() throws Exception {
        ActivityController<? extends Activity> ctl = openFrames();

        // print from the frames viewer's menu: the frame is extracted into the conversion cache and registered
        long before = System.currentTimeMillis() / 1000;
        AlbumGrid.menu(ctl.get(), 18);
        String cached = "%/_tmp_cvt/%";
        FullscreenTest.tickUntil(() -> AlbumGrid.rows("_data LIKE ?", cached) > 0);
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(AlbumGrid.MM_FILES,
                new String[] {"date_modified"}, "_data LIKE ?", new String[] {cached}, null)) {
            assertTrue(c.moveToFirst());
            long modified = c.getLong(0);
            assertTrue(String.valueOf(modified), modified >= before && modified <= System.currentTimeMillis() / 1000);
        }
    }

    /** A Zoe video shared as a photo, cancelled (as from the progress dialog) just as the preparation ends: no frame is extracted, the share does not go on. */
    @Test
    public void zoeExtractionCancelledWhilePreparingStops() throws Exception {
        File dir = AlbumGrid.album("Zoe");
        File clip = zoeVideo(new File(dir, "VIDEO0001.mp4"), 300, 310, 320);
        VideoTest.decodable(clip, 320, 240);
        AlbumGrid.startHost(1);
        Activity grid = AlbumGrid.openGrid(dir);
        GalleryMedia media = (GalleryMedia) AlbumGrid.grid(grid).getAdapter().getItem(0);
        Intent share = new Intent(Intent.ACTION_SEND).putExtra("zoe_convert_type", 2).putExtra("KEY_ZOE_EXTRACTION_INDEX", 1)
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(media.getUri())));
        ZoeExtractionProcessor p = new ZoeExtractionProcessor(grid, null, share);
        AtomicBoolean ended = new AtomicBoolean();
        p.setOnProcessListener(new BaseProcessor.OnProcessListener() {
            public void OnProcessBegin() { p.cancel(); }
            public void OnProcessEnd(Object o) { ended.set(true); }
        });
        p.run();
        assertEquals(FlattenBaseProcessor.RESULT_CANCEL, p.getResultCode());
        assertFalse(ended.get());
        assertEquals(0, AlbumGrid.rows("_data LIKE ?", "%/_tmp_cvt/%"));
    }
}
