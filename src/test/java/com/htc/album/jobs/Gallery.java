/*
 * Builds the shared starting state for the gallery tests and gives them ways to drive the UI.
 * photos writes small JPEGs into a fresh temp directory and can geotag them, then hands the
 * directory to Host before starting it. launch starts the launcher activity on a chosen scene and
 * passes its result through allow, which answers any pending permission request. waitForGrid
 * alternates frame steps with a check on the first visible GridView until its adapter holds the
 * wanted count. find walks the view tree for that lookup.
 */
package com.htc.album.jobs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

/** The tests' common start: photos on the storage (path or path@lat,lng), the media manager's copy synced. */
final class Gallery {
    private Gallery() {
    }

    static void photos(String... paths) throws Exception {
        File dir = Files.createTempDirectory("media").toFile();
        int i = 0;
        for (String spec : paths) {
            String[] p = spec.split("@");
            // The red channel rises by 30 per photo (0, 30, 60, …), so each file gets a different
            // colour and different bytes.
            File file = AlbumGrid.jpeg(new File(dir, p[0]), 32, 24, Color.rgb(30 * i++, 100, 200));
            if (p.length > 1) {
                String[] ll = p[1].split(",");
                // The EXIF data is edited on the file that was just written, and saveAttributes
                // writes the tags back into that same file.
                ExifInterface exif = new ExifInterface(file.getPath());
                AlbumGrid.gps(exif, Double.parseDouble(ll[0]), Double.parseDouble(ll[1]));
                exif.saveAttributes();
            }
        }
        Host.copyMedia(dir);
        Host.startHost();
    }

    /** The launcher as the home screen starts it, on the given scene; the storage permission allowed. */
    static Activity launch(String scene) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(app, ActivityMainTabHost.class).putExtra("goto_scene", scene);
        // setup() takes the activity through create, start and resume, so any permission request
        // made at start-up is already recorded when allow looks for it.
        return allow(Robolectric.buildActivity(ActivityMainTabHost.class, intent).setup().get());
    }

    /**
     * Returns the activity unchanged when it asked for nothing. Otherwise it grants every
     * permission in the last request and then reports the result to the activity.
     */
    static <T extends Activity> T allow(T activity) {
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (request != null) {
            // The grant is recorded on the application first, so later permission checks agree
            // with the callback below.
            Shadows.shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
            // A new int array is all zeros, which equals PackageManager.PERMISSION_GRANTED, so
            // every requested permission is reported as granted.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                    new int[request.requestedPermissions.length]);
        }
        return activity;
    }

    static void frame() throws Exception {
        Host.settle(20);
        // Host.settle comes first so that work it releases can post to the main looper before
        // these 20 ms of that looper are run.
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS); // a frame: layout passes
    }

    /** Waits (bounded) until a grid on the screen has the given number of items. */
    static GridView waitForGrid(Activity activity, int count) throws Exception {
        AlbumGrid.waitFor(Gallery::frame, () -> find(activity.getWindow().getDecorView(), GridView.class).getAdapter().getCount() == count);
        // The grid is looked up again here because the lookup inside the condition is not kept.
        return find(activity.getWindow().getDecorView(), GridView.class);
    }

    /**
     * Depth-first, in pre-order, returning the first match or null. Only the view's own visibility
     * is checked: an invisible match is skipped but its children are still searched, and a visible
     * view under an invisible parent can still be returned.
     */
    static <T extends View> T find(View view, Class<T> cls) {
        if (cls.isInstance(view) && view.getVisibility() == View.VISIBLE) {
            return cls.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), cls);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
