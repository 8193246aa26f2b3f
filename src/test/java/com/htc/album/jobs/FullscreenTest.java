/*
 * Drives the fullscreen photo viewer through the external launcher's VIEW_FOLDER action, with
 * photos written to a temporary tree and copied into the host, which indexes them before any
 * viewer starts. Time is simulated: tick() moves the system clock 16 ms and settles the host, and
 * gestures are MotionEvents dispatched to the scene environment view, which needs a surface from
 * showSurface() before it lays out. Waits are bounded through AlbumGrid.waitFor. Robolectric's
 * started-activity queue and latest-dialog record are shared between helpers, so launching,
 * waiting and reading must keep that order.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumMain.ActivityMainExtLauncher;
import com.htc.album.TabPluginDevice.SceneLocalPhotoFullscreen;
import com.htc.album.host.Host;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.frameworks.base.SunnyScene.SunnySceneEnvironment;

import java.io.File;
import java.nio.file.Files;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.Window;

import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.sunny2.fullfilmview.FullFilmView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

/** The fullscreen viewer opened from another app's VIEW_FOLDER. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenTest {

    /** The width media() gives the photo {@code name} among {@code names}. */
    static int widthOf(String name, String... names) {
        // Gives each name a distinct width from its index: p1, p2 and p3 get 320, 360 and 400, so
        // the details dialog can show 360x240 for p2; a name not in the list gets 280, since
        // indexOf returns -1.
        return 320 + 40 * Arrays.asList(names).indexOf(name);
    }

    static File media(String... names) throws Exception {
        // A fresh temporary directory per call, so repeated calls never share files.
        File dir = Files.createTempDirectory("media").toFile();
        for (int i = 0; i < names.length; i++) {
            NativeStandInsTest.writeJpeg(new File(dir, "DCIM/Camera/" + names[i]), widthOf(names[i], names), 240, null);
            // Modification times are one minute apart in argument order, which gives the photos a
            // fixed time order.
            new File(dir, "DCIM/Camera/" + names[i]).setLastModified(1600000000000L + i * 60000L);
        }
        return dir;
    }

    /** The user granted storage access (the gallery, a system app, also holds WRITE_MEDIA_STORAGE);
     *  the host holds the photos and the media manager's copy has them; the device has storage and memory. */
    static void startWithMedia(String... names) throws Exception {
        startWithMedia(media(names), names.length);
    }

    static void startWithMedia(File dir, int count) throws Exception {
        // The copy happens before the host starts, and the host is told to expect count items.
        Host.copyMedia(dir);
        AlbumGrid.startHostGranted(count, "android.permission.WRITE_MEDIA_STORAGE");
        AlbumGrid.device(new File("/"));
    }

    static String dataPath(String name) {
        // LIKE '%/name' matches any path ending in that file name; the first row wins, and the
        // assertion fails when none matches. A % or _ in the name would act as a wildcard.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {"_data"}, "_data LIKE ?", new String[] {"%/" + name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getString(0);
        }
    }

    static long mediaId(String name) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                MediaStore.Files.getContentUri("external"), new String[] {"_id"}, "_data LIKE ?", new String[] {"%/" + name}, null)) {
            assertTrue(c.moveToFirst());
            return c.getLong(0);
        }
    }

    /**
     * Depth-first search that checks a node before its children and returns the first
     * SunnyContainerView it meets, or null if the tree has none.
     */
    static SunnyContainerView container(View v) {
        if (v instanceof SunnyContainerView) {
            return (SunnyContainerView) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                SunnyContainerView found = container(((ViewGroup) v).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void opensTappedPhotoSwipesZoomsAndActs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        startWithMedia("p1.jpg", "p2.jpg", "p3.jpg");
        ActivityController<? extends Activity> ctl = viewFolder("p2.jpg");
        Activity activity = ctl.get();
        View decor = activity.getWindow().getDecorView();
        SunnyContainerView cv = loaded(activity, 3);
        SceneLocalPhotoFullscreen scene = (SceneLocalPhotoFullscreen) cv.getForegroundScene();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(scene);
        FullFilmView view = scene.getMainView();
        SunnySceneEnvironment env = find(decor, SunnySceneEnvironment.class);
        // With 480x800, taps at (240, 400) land in the centre and swipes along row 400 cross the
        // middle of the screen.
        showSurface(env, 480, 800);

        // opens on the tapped photo, decoded through ImageLib into the scene's texture
        tickUntil(() -> adapter.getItem(view.getSelectedItemPosition()).getDataPath().endsWith("/p2.jpg"));
        int start = view.getSelectedItemPosition();
        assertEquals(3, adapter.getCount());
        assertTrue(adapter.getItem(start).getDataPath().endsWith("/p2.jpg"));
        tickUntil(view::isCurrentFrameReady);
        assertTrue(view.isCurrentFrameReady());
        assertNotNull(view.queryItemImageTexture(start));

        // swipe to the next photo and back
        swipe(env, 400, 80);
        settleFrames();
        // The drag from x 400 to 80 moved the content left, which should select the next item; the
        // 80-to-400 drag below goes back.
        tickUntil(() -> view.getSelectedItemPosition() == start + 1);
        assertEquals(start + 1, view.getSelectedItemPosition());
        swipe(env, 80, 400);
        settleFrames();
        tickUntil(() -> view.getSelectedItemPosition() == start);
        assertEquals(start, view.getSelectedItemPosition());

        // a tap shows the control bars, the next hides them
        boolean shown = activity.getActionBar().isShowing();
        // The bar state read just above is the baseline, so the check works whether the bars start
        // shown or hidden.
        tap(env, 240, 400);
        settleFrames();
        tickUntil(() -> activity.getActionBar().isShowing() == !shown);
        assertEquals(!shown, activity.getActionBar().isShowing());
        tap(env, 240, 400);
        settleFrames();
        tickUntil(() -> activity.getActionBar().isShowing() == shown);
        assertEquals(shown, activity.getActionBar().isShowing());

        // double tap zooms in, again zooms out
        doubleTap(env);
        tickUntil(view::isFullScreenAndZoomed);
        assertTrue(view.isFullScreenAndZoomed());
        doubleTap(env);
        tickUntil(() -> !view.isFullScreenAndZoomed());
        assertFalse(view.isFullScreenAndZoomed());

        // share offers the photo to the share targets
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(1));
        // The send action is looked for inside the started intent's extras, not as that intent's
        // own action.
        Intent share = Shadows.shadowOf(app).getNextStartedActivity();
        assertNotNull(share);
        assertTrue(share.getExtras().toString(), share.getExtras().toString().contains(Intent.ACTION_SEND));

        // details show the photo's name and resolution
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(11));
        Dialog details = waitDialog(null);
        List<String> texts = texts(details);
        // p2 is the name without its extension; 360x240 comes from widthOf (index 1) and the fixed
        // height of 240 in media().
        assertTrue(texts.toString(), texts.contains("p2") && texts.contains("360x240"));
        details.dismiss();

        // delete from the footer, confirmed: the file and its row are gone
        if (!activity.getActionBar().isShowing()) {
            tap(env, 240, 400);
            settleFrames();
            tickUntil(() -> activity.getActionBar().isShowing());
        }
        // The path is taken before deleting, while start still points at p2.
        File p2 = new File(adapter.getItem(start).getDataPath());
        control(decor, 2).performClick();
        // Passing the details dialog keeps the wait from returning it, so only a new showing
        // dialog counts.
        AlertDialog confirm = (AlertDialog) waitDialog(details);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Both the file removal and the adapter shrinking to 2 are awaited, since either can lag
        // behind the confirm click.
        tickUntil(() -> !p2.exists() && adapter.getCount() == 2);
        assertFalse(p2.exists());
        assertEquals(2, adapter.getCount());
    }

    /** Start-index rules of VIEW_FOLDER: a file:// uri opens on that file; an id not in the store opens on the first photo. */
    @Test
    public void viewFolderStartsOnTheFileOfAFileUriAndOnTheFirstPhotoForAnUnknownId() throws Exception {
        startWithMedia("p1.jpg", "p2.jpg", "p3.jpg");
        // Uses p2's indexed path, so the uri points at the real file.
        Uri file = Uri.fromFile(new File(dataPath("p2.jpg")));
        assertTrue(openedOn(file, "/p2.jpg").endsWith("/p2.jpg"));
        Uri unknown = ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), 999);
        // The first photo is measured rather than assumed, and it must differ from p2 so the
        // unknown-id case can't pass by landing on p2.
        String first = firstPhoto();
        assertFalse(first.endsWith("/p2.jpg"));
        assertEquals(first, openedOn(unknown, first));
    }

    private static String firstPhoto() throws Exception {
        ActivityController<? extends Activity> ctl = viewFolder("p1.jpg");
        SunnyContainerView cv = loaded(ctl.get(), 3);
        // Item 0 of the adapter is what "first photo" means for the unknown-id rule.
        String first = ((MediaListAdapter) cv.sceneAdapter(cv.getForegroundScene())).getItem(0).getDataPath();
        ctl.pause().stop().destroy();
        return first;
    }

    /** Waits (bounded) until the activity's foreground scene holds at least {@code count} items. */
    static SunnyContainerView loaded(Activity activity, int count) throws Exception {
        SunnyContainerView cv = container(activity.getWindow().getDecorView());
        // Each part is null-checked because the scene and its adapter appear in stages during
        // startup.
        AlbumGrid.waitFor(() -> cv.getForegroundScene() != null && cv.sceneAdapter(cv.getForegroundScene()) != null
                && cv.sceneAdapter(cv.getForegroundScene()).getCount() >= count);
        return cv;
    }

    /** The path of the item the viewer opened on, once it is the expected one (bounded wait). */
    private static String openedOn(Uri data, String expected) throws Exception {
        // The launcher itself is left alive; only the activity it started is used, taken from the
        // queue right after.
        Robolectric.buildActivity(ActivityMainExtLauncher.class, new Intent("com.htc.album.action.VIEW_FOLDER", data)).setup();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        ActivityController<? extends Activity> ctl = AlbumGrid.launch(next);
        String path = selected(ctl.get(), 3, expected);
        ctl.pause().stop().destroy();
        return path;
    }

    /** The path of the item the fullscreen viewer shows, once it holds the items and shows the expected one (bounded wait). */
    static String selected(Activity activity, int count, String expected) throws Exception {
        SunnyContainerView cv = loaded(activity, count);
        SceneLocalPhotoFullscreen scene = (SceneLocalPhotoFullscreen) cv.getForegroundScene();
        MediaListAdapter adapter = (MediaListAdapter) cv.sceneAdapter(scene);
        // Waits until the selected item's path ends with expected, since the selection may move
        // after the items load; the path is then read again and returned.
        AlbumGrid.waitFor(() -> adapter.getItem(scene.getMainView().getSelectedItemPosition()).getDataPath().endsWith(expected));
        return adapter.getItem(scene.getMainView().getSelectedItemPosition()).getDataPath();
    }

    /** Another app views one photo of the folder: the launcher hands it to the fullscreen activity. */
    static ActivityController<? extends Activity> viewFolder(String name) throws Exception {
        // The content uri carries the photo's store id, so startWithMedia must have run for
        // mediaId to find it.
        Intent ext = new Intent("com.htc.album.action.VIEW_FOLDER",
                ContentUris.withAppendedId(Uri.parse("content://media/external/images/media"), mediaId(name)));
        Robolectric.buildActivity(ActivityMainExtLauncher.class, ext).setup();
        Intent next = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The launcher must ask for SceneLocalPhotoFullscreen; the returned controller's activity
        // is what the tests drive.
        assertEquals("SceneLocalPhotoFullscreen", next.getStringExtra("goto_scene"));
        return AlbumGrid.launch(next);
    }

    static Dialog waitDialog(Dialog previous) throws Exception {
        // Accepts only a showing dialog that is not previous, with Host.settle(10) between checks;
        // a timeout throws AssertionError instead of returning null.
        if (AlbumGrid.waitFor(() -> Host.settle(10), () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing())) {
            return ShadowDialog.getLatestDialog();
        }
        throw new AssertionError("no dialog");
    }

    /** Frames (the clock moved a frame a step) until the condition holds, bounded; returns the condition. */
    static boolean tickUntil(java.util.function.BooleanSupplier done) throws Exception {
        return AlbumGrid.waitFor(FullscreenTest::tick, done);
    }

    static List<String> texts(Dialog d) {
        List<String> out = new ArrayList<>();
        collectTexts(d.getWindow().getDecorView(), out);
        return out;
    }

    static void settleFrames() throws Exception {
        // 40 ticks of 16 ms, 640 ms of simulated time, so that time-driven work after a gesture
        // can run.
        for (int i = 0; i < 40; i++) {
            tick();
        }
    }

    static void doubleTap(View v) throws Exception {
        // Between the first release and the second press the clock moves 4 ticks, 64 ms: one from
        // tap() and three here.
        tap(v, 240, 400);
        tick();
        tick();
        tick();
        tap(v, 240, 400);
        settleFrames();
    }

    static void tick() throws Exception {
        // 16 ms per step, about one 60 Hz frame, after which the host is settled.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMillis(16));
        Host.settle(5);
    }

    static void showSurface(final SunnySceneEnvironment env, final int w, final int h) {
        // a valid window surface (an invalid one is refused by the scene, which then never lays out at its size)
        final android.view.Surface surface = android.media.ImageReader.newInstance(w, h, android.graphics.PixelFormat.RGBA_8888, 2).getSurface();
        // A dynamic proxy implements SurfaceHolder: getSurface returns the ImageReader's surface,
        // getSurfaceFrame a w x h rect, and every other method null.
        android.view.SurfaceHolder holder = (android.view.SurfaceHolder) java.lang.reflect.Proxy.newProxyInstance(
                FullscreenTest.class.getClassLoader(), new Class<?>[] {android.view.SurfaceHolder.class},
                (proxy, m, args) -> m.getName().equals("getSurface") ? surface : m.getName().equals("getSurfaceFrame") ? new android.graphics.Rect(0, 0, w, h) : null);
        // Created, then changed, in the order a real surface reports, so the scene learns its
        // size.
        env.surfaceCreated(holder);
        env.surfaceChanged(holder, android.graphics.PixelFormat.RGBA_8888, w, h);
    }

    static void touch(View v, int action, float x, float y, long down) {
        long now = android.os.SystemClock.uptimeMillis();
        // All events of a gesture share the down time, which ties the moves and the release to
        // their press; each event is recycled once dispatched.
        android.view.MotionEvent e = android.view.MotionEvent.obtain(down, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, float x, float y) throws Exception {
        long down = android.os.SystemClock.uptimeMillis();
        // Press and release are one tick apart, and a tick follows the release.
        touch(v, android.view.MotionEvent.ACTION_DOWN, x, y, down);
        tick();
        touch(v, android.view.MotionEvent.ACTION_UP, x, y, down);
        tick();
    }

    static void swipe(View v, float fromX, float toX) throws Exception {
        long down = android.os.SystemClock.uptimeMillis();
        touch(v, android.view.MotionEvent.ACTION_DOWN, fromX, 400, down);
        // Eight moves, one tick apart, each a fraction i/8 of the way: from 400 to 80 the first
        // lands at 360. The release at toX follows with no tick, so callers settle frames
        // afterwards.
        for (int i = 1; i <= 8; i++) {
            tick();
            touch(v, android.view.MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * i / 8, 400, down);
        }
        touch(v, android.view.MotionEvent.ACTION_UP, toX, 400, down);
    }

    static void collectTexts(View v, java.util.List<String> out) {
        // Only TextViews currently shown are collected, in depth-first order.
        if (v instanceof android.widget.TextView && v.isShown()) {
            out.add(((android.widget.TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collectTexts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    static View control(View view, int id) {
        return AlbumGrid.control(view, id);
    }

    static <T extends View> T find(View v, Class<T> cls) {
        return AlbumGrid.find(v, cls);
    }
}
