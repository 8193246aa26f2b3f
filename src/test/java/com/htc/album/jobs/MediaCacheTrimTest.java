/*
 * Drives MediaCacheService through the delete-thumbs intent that CacheInfoUtil.sendDeleteIntent
 * builds, under Robolectric. Each test takes that intent back from the application's
 * started-service queue and builds the service from it, so the service sees exactly what the
 * client packed. The first test lays out cache files with chosen modification times, starts the
 * command, polls for the scan-finish broadcast, then checks which files survived. The second test
 * stalls the service's worker looper on its first message so a second start arrives mid-run, then
 * checks the service stops with the later start id.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.htc.MediaCacheService.MediaCacheService;
import com.htc.opensense2.album.cache.CacheInfoUtil;
import com.htc.opensense2.album.cache.CacheStorage;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The delete-thumbs intent CacheInfoUtil sends, handled by MediaCacheService on a filled cache. */
@RunWith(RobolectricTestRunner.class)
public class MediaCacheTrimTest {
    private static final String ACTION = "com.htc.mediacacheservice.ACTION_DELETE_THUMBS";

    /**
     * Creates the parent folders, then a new empty file with the given modification time; the
     * assertTrue fails the test if the file already exists, so each name is used once per run.
     */
    private static File file(File dir, String name, long modified) throws IOException {
        dir.mkdirs();
        File f = new File(dir, name);
        assertTrue(f.createNewFile());
        f.setLastModified(modified);
        return f;
    }

    @Test
    public void deleteThumbsTrimsFoldersToTheNewestMax() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Asks for at most 3 thumbnails across folders 00, 01 and ../../victim, with message id
        // 11002 and prefix XX-, which the finish broadcast must echo back.
        CacheInfoUtil.sendDeleteIntent(app, CacheStorage.INTERNAL, "XX-", ACTION, 3,
                new String[] {"00", "01", "../../victim"}, 11002);
        Intent sent = shadowOf(app).getNextStartedService();
        assertEquals(MediaCacheService.class.getName(), sent.getComponent().getClassName());

        ServiceController<MediaCacheService> service = Robolectric.buildService(MediaCacheService.class, sent).create();
        File root = new File(CacheStorage.getInternalThumbVersionPath());      // .../thumbnails/250
        long now = System.currentTimeMillis(), h = 3600_000L;
        // Times relative to now decide the survivors: among the thumbnails in 00 and 01, b (-1h),
        // d (-2h) and c (-3h) are the three newest, so a (-4h) goes, while e, dated a day ahead,
        // and the non-thumbnail partial.tmp are expected gone whatever their age.
        File oldVersion = file(new File(root.getParentFile(), "240"), "x_240.log", now);
        File obsolete = file(new File(root, "13"), "y_250.log", now);         // an obsolete sub-folder
        File other = file(new File(root, "11"), "z_250.log", now - 9 * h);   // not asked for
        File notThumb = file(new File(root, "00"), "partial.tmp", now);
        File a = file(new File(root, "00"), "a_250.log", now - 4 * h);
        File b = file(new File(root, "00"), "b_250.log", now - 1 * h);
        File c = file(new File(root, "01"), "c_250.log", now - 3 * h);
        File d = file(new File(root, "01"), "d_250.log", now - 2 * h);
        File future = file(new File(root, "01"), "e_250.log", now + 24 * h);
        File victim = file(new File(root, "../../victim"), "v.tmp", now);

        // The loop polls the broadcasts every 20 ms for up to AlbumGrid.WAIT_MS until the
        // scan-finish intent appears; without this wait the file checks could run before the
        // service is done.
        service.startCommand(0, 1);
        Intent finished = null;
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (finished == null) && System.currentTimeMillis() < end; ) {
            for (Intent in : shadowOf(app).getBroadcastIntents()) {
                if ("com.htc.mediacacheservice.Action_SCANFINISH".equals(in.getAction())) finished = in;
            }
            Thread.sleep(20);
        }
        assertNotNull("no finish broadcast", finished);
        assertEquals(11002, finished.getIntExtra("msgid", 0));
        assertEquals("XX-", finished.getStringExtra("thumbnail"));
        service.destroy();

        assertFalse(oldVersion.getParentFile().exists());
        assertFalse(obsolete.getParentFile().exists());
        assertTrue(other.exists());
        assertFalse(notThumb.exists());
        assertFalse(future.exists());
        // the three newest of both folders together stay
        assertTrue(b.exists() && c.exists() && d.exists());
        assertFalse(a.exists());
        // a folder name leading out of the cache is not touched
        assertTrue(victim.exists());
    }

    @Test
    public void aSecondRequestWithTheSameIdWhileTheFirstRunsIsStillStopped() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CacheInfoUtil.sendDeleteIntent(app, CacheStorage.INTERNAL, "XX-", ACTION, 3, new String[] {"00"}, 11002);
        ServiceController<MediaCacheService> service = Robolectric.buildService(MediaCacheService.class,
                shadowOf(app).getNextStartedService()).create();
        // Reads the private looper field by reflection and spins until the service has set it,
        // since the printer below can only be installed on an existing looper.
        Field f = MediaCacheService.class.getDeclaredField("mServiceLooper");
        f.setAccessible(true);
        Looper looper;
        while ((looper = (Looper) f.get(service.get())) == null) Thread.sleep(10);
        // the worker holds the first request, taken off the queue, until the second has come
        CountDownLatch running = new CountDownLatch(1), second = new CountDownLatch(1);
        // Looper logs a line starting with >>>>> before it dispatches each message; on the first
        // one this printer signals running, then blocks the worker until second is released or
        // WAIT_MS passes, keeping request 1 in progress.
        looper.setMessageLogging(line -> {
            if (line.startsWith(">>>>>") && running.getCount() > 0) {
                running.countDown();
                try {
                    second.await(AlbumGrid.WAIT_MS, TimeUnit.MILLISECONDS);
                } catch (InterruptedException e) {
                    // go on
                }
            }
        });
        service.startCommand(0, 1);
        assertTrue(running.await(AlbumGrid.WAIT_MS, TimeUnit.MILLISECONDS));
        // Start id 2 is queued while request 1 is held; releasing second lets both run, and the
        // loop below waits for stopSelf to be called with id 2.
        service.startCommand(0, 2);
        second.countDown();

        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; shadowOf(service.get()).getStopSelfId() != 2 && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        assertEquals(2, shadowOf(service.get()).getStopSelfId());
        service.destroy();
    }
}
