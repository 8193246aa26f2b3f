package com.htc.album.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.host.Host;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;

/** Jobs 17-19: photos made in storage, the host started, and an album's grid opened as the albums list opens it. */
final class AlbumGrid {
    static final Uri MM_FILES = Uri.parse("content://mediamanager/media/external/file");

    private AlbumGrid() {
    }

    static File album(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
    }

    static File jpeg(File dir, String name, int color) throws Exception {
        dir.mkdirs();
        File f = new File(dir, name);
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    static int rows(String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MM_FILES, null, where, args, null)) {
            return c == null ? -1 : c.getCount();
        }
    }

    /** Starts the host with storage granted and waits until the media manager's copy holds {@code files} rows. */
    static void startHost(int files) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.startHost();
        // the device's storage: 4 GB, half of it free
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        // and its memory: 2 GB (at most 1 GB makes copy / move run in the activity instead of the service)
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.totalMem = 2L << 30;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        waitFor(() -> rows(null) >= files);
    }

    static String bucketId(File dir) {
        return String.valueOf(dir.getPath().toLowerCase(Locale.ROOT).hashCode());
    }

    /** The album's grid, opened with the collection_info the albums list hands over. */
    static Activity openGrid(File dir) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent in = new Intent(app, ActivityMainLocalThumbnail.class);
        in.putExtra("collection_info", CollectionMaker.makeCollection(app, 0, "collection_regular_bucket", bucketId(dir), dir.getName()));
        Activity a = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, in).setup().get();
        AdapterView<?> grid = grid(a);
        waitFor(() -> grid.getChildCount() > 0);
        return a;
    }

    static AdapterView<?> grid(Activity a) {
        return (AdapterView<?>) find(a.getWindow().getDecorView(), "GridView2D", null);
    }

    static void tap(AdapterView<?> grid, int pos) {
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
    }

    /** An options-menu choice, dispatched as the window does (activity, then its fragments and their scene). */
    static boolean menu(Activity a, int id) {
        return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /** The first view of that simple class name (and text prefix, if given). */
    static View find(View v, String cls, String textPrefix) {
        if (v.getClass().getSimpleName().equals(cls) && (textPrefix == null
                || (v instanceof android.widget.TextView && ((android.widget.TextView) v).getText().toString().startsWith(textPrefix)))) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), cls, textPrefix);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /** Waits (bounded) while the main looper and started services run. */
    static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        return waitFor(() -> Host.settle(20), done);
    }

    /** One step of a wait: the looper, services, the clock as the test needs them moved. */
    interface Step {
        void run() throws Exception;
    }

    /** Time a wait may take on a loaded machine before the condition counts as never met. */
    static final long WAIT_MS = 20000;

    /**
     * Repeats the step until the condition holds, for at most {@link #WAIT_MS} of wall time; returns the condition.
     * While waiting, a condition that throws (what it reads not there yet) counts as not met.
     */
    static boolean waitFor(Step step, java.util.function.BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + WAIT_MS;
        while (!holds(done) && System.currentTimeMillis() < end) {
            step.run();
        }
        return holds(done);
    }

    private static boolean holds(java.util.function.BooleanSupplier done) {
        try {
            return done.getAsBoolean();
        } catch (RuntimeException notYet) {
            return false;
        }
    }
}
