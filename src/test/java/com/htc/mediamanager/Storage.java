/*
 * Shared setup for the media manager tests. start grants the permissions, writes the files and
 * starts the host. scanFinished repeats the scan-finished broadcast and waits for the program's
 * own MMP_SCAN_FINISHED. await is the polling loop that every asynchronous check uses.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.htc.album.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** The media manager tests' common start: storage permission granted, photos on the storage, the host's part running. */
final class Storage {
    private Storage() {
    }

    /** Writes small files (paths relative to the external root), then starts the host (its media store scans them). */
    static Application start(String... paths) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The permissions are granted before the files are written and Host.startHost runs, so the
        // host's scan and the receivers find them already held.
        shadowOf(app).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
        for (String path : paths) {
            file(path);
        }
        Host.startHost();
        return app;
    }

    /** The host's media-scan-finished broadcast of the external root again (as Host.startHost delivers it), then the media manager's scan-finished news. */
    static void scanFinished(Application app) throws Exception {
        Host.mediaScanFinished();
        await(() -> sent(app, "com.htc.intent.action.MMP_SCAN_FINISHED") != null);
    }

    static Intent sent(Application app, String action) {
        // Gives the first broadcast with that action, or null; the list holds every broadcast sent
        // so far, so one sent earlier also counts.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) return intent;
        }
        return null;
    }

    /** Waits (idling the main looper) until the work of the program's own threads is seen done. */
    static void await(Callable<Boolean> done) throws Exception {
        // Polls every 10 ms for up to 20000 ms and idles the main looper each round so posted
        // callbacks run. The final assertTrue calls done once more, so a condition that turns true
        // right at the deadline still passes.
        for (long end = System.currentTimeMillis() + 20000; (!done.call()) && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.call());
    }

    static File file(String path) throws IOException {
        // The path is relative to the external storage root; missing parent folders are created,
        // and an existing file is overwritten with the same four bytes.
        File f = new File(Environment.getExternalStorageDirectory(), path);
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(new byte[] {(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, (byte) 0xD9});
        }
        return f;
    }
}
