/*
 * Builds the state for grid tests in a fixed order: photos are written into external storage, the
 * host is started so the media manager's copy holds them, and then ActivityMainLocalThumbnail is
 * opened on one folder. The view searches walk the window's decor view depth first and return the
 * first match. Every wait goes through waitFor, which repeats a step until a condition holds or
 * WAIT_MS of wall time pass. waitFor returns the condition instead of failing, so callers decide
 * whether to assert.
 */
package com.htc.album.jobs;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;

import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.host.Host;
import com.htc.album.modules.ui.widget.ControlButton;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowStatFs;

/** Photos made in storage, the host started, and an album's grid opened as the albums list opens it. */
final class AlbumGrid {
    /**
     * The media manager's file table, which rows reads and startHostGranted compares with the
     * expected number of files.
     */
    static final Uri MM_FILES = Uri.parse("content://mediamanager/media/external/file");

    private AlbumGrid() {
    }

    static File album(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Pictures/" + name);
    }

    static File jpeg(File dir, String name, int color) throws Exception {
        return jpeg(new File(dir, name), color);
    }

    static File jpeg(File f, int color) throws Exception {
        return jpeg(f, 64, 48, color);
    }

    /** Writes a one-colour JPEG of that size (its folders made). */
    static File jpeg(File f, int width, int height, int color) throws Exception {
        // Parent folders are made first, so a path inside a new album needs no other setup.
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** Tags the photo's EXIF with a GPS position (not yet saved). */
    static void gps(ExifInterface exif, double lat, double lng) {
        // Writes the absolute value of each coordinate and puts the sign into the N/S and E/W
        // reference tags; the caller still has to save the EXIF.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
    }

    private static String dms(double degrees) {
        // Degrees become one rational with zero minutes and seconds. For example, 51.5074 gives
        // 51507400/1000000,0/1,0/1, and -0.1278 gives 127800/1000000,0/1,0/1 with reference W.
        // Digits past the sixth decimal are rounded away.
        return Math.round(Math.abs(degrees) * 1000000) + "/1000000,0/1,0/1";
    }

    static int rows(String where, String... args) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MM_FILES, null, where, args, null)) {
            // -1 for a null cursor tells a failed query apart from an empty table, which gives 0.
            return c == null ? -1 : c.getCount();
        }
    }

    /** Starts the host with storage granted on a device with storage and memory; the media manager's copy holds {@code files} rows. */
    static void startHost(int files) throws Exception {
        startHostGranted(files);
        // Storage and memory are registered after the host has started, on the external storage
        // root.
        device(Environment.getExternalStorageDirectory());
    }

    /** Starts the host with storage (and the further permissions) granted; the media manager's copy holds {@code files} rows. */
    static void startHostGranted(int files, String... permissions) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shadowOf(app).grantPermissions(permissions);
        Host.startHost();
        // At least files rows are needed, not exactly that many. mediaScanFinished ends without
        // error when the copy lags, so this check is where a short copy fails the test.
        if (rows(null) < files) {
            throw new AssertionError("the media manager never held " + files + " items");
        }
    }

    /** The device's storage below that folder: 4 GB, half of it free; its memory: 2 GB (at most 1 GB makes copy / move run in the activity instead of the service). */
    static void device(File storage) {
        // Block count 1 << 20 (1,048,576), with 1 << 19 blocks free and available; at 4096-byte
        // blocks that is 4 GB in total and 2 GB free.
        ShadowStatFs.registerStats(storage, 1 << 20, 1 << 19, 1 << 19);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 2L << 30 is 2,147,483,648 bytes, above the 1 GB limit named in the method's description.
        memory.totalMem = 2L << 30;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setMemoryInfo(memory);
    }

    /** Album Trip holding a.jpg and b.jpg, the host started, Trip's grid open. */
    static Activity tripGrid() throws Exception {
        File dir = album("Trip");
        jpeg(dir, "a.jpg", Color.RED);
        jpeg(dir, "b.jpg", Color.GREEN);
        startHost(2);
        return openGrid(dir);
    }

    /** Starts (create to resume) the activity the intent names; one naming none is resolved as the system does. */
    static ActivityController<? extends Activity> launch(Intent intent) throws Exception {
        // An intent without a component is limited to this app's package and given the first
        // activity the package manager resolves; if nothing resolves, get(0) throws
        // IndexOutOfBoundsException.
        if (intent.getComponent() == null) {
            Application app = RuntimeEnvironment.getApplication();
            intent.setPackage(app.getPackageName());
            intent.setComponent(app.getPackageManager().queryIntentActivities(intent, 0).get(0).getComponentInfo().getComponentName());
        }
        // setup drives the activity through create, start, post-create, resume and visible before
        // the controller is returned.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
    }

    static String bucketId(File dir) {
        // The id is String.hashCode of the folder's lower-cased path, made locale-independent by
        // Locale.ROOT, so folders that differ only in letter case share an id.
        return String.valueOf(dir.getPath().toLowerCase(Locale.ROOT).hashCode());
    }

    /** The album's grid, opened with the collection_info the albums list hands over. */
    static Activity openGrid(File dir) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent in = new Intent(app, ActivityMainLocalThumbnail.class);
        in.putExtra("collection_info", CollectionMaker.makeCollection(app, 0, "collection_regular_bucket", bucketId(dir), dir.getName()));
        Activity a = Robolectric.buildActivity(ActivityMainLocalThumbnail.class, in).setup().get();
        AdapterView<?> grid = grid(a);
        // The grid view is captured once. The wait then runs the looper and started services in 20
        // ms steps until the grid has at least one child view, and fails the test if that never
        // happens within WAIT_MS.
        if (!waitFor(() -> grid.getChildCount() > 0)) {
            throw new AssertionError("the grid of " + dir + " never showed its items");
        }
        return a;
    }

    static AdapterView<?> grid(Activity a) {
        return (AdapterView<?>) find(a.getWindow().getDecorView(), "GridView2D", null);
    }

    static void tap(AdapterView<?> grid, int pos) {
        // Child views are numbered from the first visible position. For example, position 5 with
        // position 3 first on screen taps child 2, and the position also serves as the item id.
        grid.performItemClick(grid.getChildAt(pos - grid.getFirstVisiblePosition()), pos, pos);
    }

    /** An options-menu choice, dispatched as the window does (activity, then its fragments and their scene). */
    static boolean menu(Activity a, int id) {
        // Going through onMenuItemSelected runs the window's whole dispatch chain; the
        // RoboMenuItem carries only the id.
        return a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(id));
    }

    /** The first view of that simple class name (and text prefix, if given). */
    static View find(View v, String cls, String textPrefix) {
        // Matches the exact simple class name, so subclasses do not count. With a prefix, only a
        // TextView whose text starts with it matches, and the first match in depth-first order
        // wins.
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

    /** The first view (depth first) of that class, shown or not. */
    static <T> T find(View v, Class<T> cls) {
        // Unlike the search by name, isInstance also matches subclasses, and visibility is not
        // checked.
        if (cls.isInstance(v)) {
            return cls.cast(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view (of the control bar) that carries the ControlButton of that id. */
    static View control(View view, int id) {
        // Matches by the ControlButton held in the view's tag and that button's id, not by the
        // view's own id.
        if (view.getTag() instanceof ControlButton && ((ControlButton<?>) view.getTag()).getId() == id) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = control(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits (bounded) while the main looper and started services run. */
    static boolean waitFor(java.util.function.BooleanSupplier done) throws Exception {
        // Each step settles for 20 ms, running the main looper and the started services.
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
        // The condition is checked before each step, so a condition already true runs no step. The
        // final check is the result, so a condition met during the last step still counts.
        while (!holds(done) && System.currentTimeMillis() < end) {
            step.run();
        }
        return holds(done);
    }

    private static boolean holds(java.util.function.BooleanSupplier done) {
        // Only runtime exceptions count as not yet met; errors such as AssertionError pass
        // straight through to the caller.
        try {
            return done.getAsBoolean();
        } catch (RuntimeException notYet) {
            return false;
        }
    }
}
