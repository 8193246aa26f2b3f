/*
 * Sends server or album photos to renderer r1 and drives the DMC screen that controls its
 * slideshow, checking the action bar, the play button, and the screen closing when the renderer is
 * taken. setUp creates the server root and a local Trip album, then names server s1 and renderer
 * r1 through system properties before the host starts. Time is moved by hand: idle and idleUntil
 * advance the main looper in 600 ms steps. step, until and startDmc run one looper task at a time
 * and, after each, wait for the DMC screen's render thread through renderDone. bar and texts
 * flatten views into bracketed text for the assertions.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.helper.CollectionMaker;
import com.htc.album.host.Host;
import com.htc.opensense2.widget.FragmentSceneMainBase;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.RenderThreadEvent;
import com.htc.sunny2.view.SView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/** Server or local photos sent to a renderer, whose slideshow the DMC screen controls. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("dms").toFile();
        AlbumGrid.jpeg(new File(root, "a.jpg"), Color.RED);
        AlbumGrid.jpeg(new File(root, "b.jpg"), Color.GREEN);
        // The local album sits under external storage's Pictures/Trip, the folder whose bucket the
        // last test turns into a collection.
        File trip = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        AlbumGrid.jpeg(new File(trip, "c.jpg"), Color.BLUE);
        AlbumGrid.jpeg(new File(trip, "d.jpg"), Color.YELLOW);
        new File(trip, "d.jpg").setLastModified(new File(trip, "c.jpg").lastModified() - 60000); // the album shows c, d
        System.setProperty("htc.dlna.servers", "s1|MyServer|" + root);
        // There is one renderer, id r1, named LivingTV; the bar later reports playback on
        // LivingTV.
        System.setProperty("htc.dlna.renderers", "r1|LivingTV");
        Host.startHost();
        Shadows.shadowOf(mApp).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /** The user has browsed the server's root (the middle layer holds its rows). */
    private static void browseServerRoot() throws Exception {
        Activity browser = AlbumGrid.launch(new Intent("com.htc.album.action.DLNA_ExpandableListview")).get();
        idle(3);
        idleUntil(() -> ((android.widget.ListView) browser.findViewById(com.htc.album.R.id.list)).getChildCount() > 0); // the server listed
        android.widget.ListView list = browser.findViewById(com.htc.album.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(2);
        idleUntil(() -> list.getCount() >= 3); // the server's rows
    }

    /**
     * Launches the DMC intent and runs 600 ms of looper time task by task, keeping the render
     * thread in step.
     */
    private static Activity startDmc(Intent intent) throws Exception {
        Activity a = AlbumGrid.launch(intent).get();
        step(a, 600);
        return a;
    }

    /** Lets the looper's clock run on by 600 ms steps. */
    static void idle(int steps) throws Exception {
        for (int k = 0; k < steps; k++) {
            // idleMainLooper advances the clock and runs whatever falls due; settling the host
            // after each step gives its side time to answer.
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            Host.settle(30);
        }
    }

    /**
     * Runs the main looper's tasks due within {@code ms} of looper time one by one; after each, the render thread of
     * the DMC screen works off what the task queued (the view's selection), as it keeps up within a frame on a device.
     */
    static void step(Activity a, long ms) throws Exception {
        ShadowLooper looper = Shadows.shadowOf(Looper.getMainLooper());
        long end = SystemClock.uptimeMillis() + ms;
        // A zero next-task time means the queue is empty. Otherwise tasks run one at a time while
        // they are due no later than end. For example, at uptime 1000 with ms 600, end is 1600: a
        // task due at 1200 runs, but one due at 1700 does not.
        while (!looper.getNextScheduledTaskTime().isZero() && looper.getNextScheduledTaskTime().toMillis() <= end) {
            looper.runOneTask();
            // A task may queue render-thread work, so the render thread is drained before the next
            // task runs.
            renderDone(a);
        }
        // Moves the clock the rest of the way to end even when no task was due; the max keeps the
        // amount from going negative.
        looper.idleFor(Math.max(0, end - SystemClock.uptimeMillis()), TimeUnit.MILLISECONDS);
    }

    /** Waits (bounded) until the render thread has processed the events queued so far. */
    private static void renderDone(Activity a) throws Exception {
        SView view = null;
        // If several fragments qualify, the last one whose foreground scene has an SView main view
        // wins.
        for (android.app.Fragment f : a.getFragmentManager().getFragments()) {
            com.htc.sunny2.scene.GalleryBaseScene<?, ?> scene = f instanceof FragmentSceneMainBase ? ((FragmentSceneMainBase) f).getForegroundScene() : null;
            if (scene != null && scene.getMainView() instanceof SView) view = (SView) scene.getMainView();
        }
        RenderThread rt = view == null ? null : view.getRenderThread();
        // With no view, or a render thread that is not ready, there is nothing to wait for and the
        // step goes on.
        if (rt == null || !rt.isRenderThreadReady()) return;
        AtomicBoolean done = new AtomicBoolean();
        // The marker counts as done whether it is processed or cancelled, so a cancel cannot hold
        // up the wait.
        RenderThreadEvent marker = new RenderThreadEvent(rt, "TestMarker") {
            @Override
            public void onProcessEventIRT() {
                done.set(true);
            }

            @Override
            public void onCancelIRT(CANCEL_REASON reason) {
                done.set(true);
            }
        };
        // If the push is refused there is no marker to wait for.
        if (!rt.pushEventIHT(marker)) return;
        // The wait is at most 2000 sleeps of 1 ms, about two seconds, after which the step goes on
        // regardless.
        for (int i = 0; i < 2000 && !done.get(); i++) Thread.sleep(1);
    }

    /** Steps the DMC screen (bounded, 50 ms of looper time a step) until its action bar shows {@code expected}. */
    static String until(Activity a, String expected) throws Exception {
        // Steps of 50 ms keep each bar check close to the moment a report lands.
        AlbumGrid.waitFor(() -> step(a, 50), () -> bar(a).startsWith(expected));
        return bar(a);
    }

    /** Lets the looper's clock run on by 600 ms steps until the condition holds (bounded). */
    static boolean idleUntil(java.util.function.BooleanSupplier done) throws Exception {
        return AlbumGrid.waitFor(() -> idle(1), done);
    }

    /** The texts of the action bar's title area (shown or hidden). */
    static String bar(Activity a) {
        // action_bar is looked up in the android package. Hidden views are included, so the title
        // is read even while the bar is hidden.
        return texts(a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_bar", "id", "android")), true);
    }

    static String texts(View v, boolean hidden) {
        // With hidden false, an invisible view adds nothing, and neither do its children.
        if (!hidden && v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder();
        // Every non-empty TextView adds its text in brackets, parent before children. For example,
        // a title a.jpg and a subtitle "1/2 - Playing on LivingTV" give [a.jpg][1/2 - Playing on
        // LivingTV].
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) s.append(texts(((ViewGroup) v).getChildAt(k), hidden));
        return s.toString();
    }

    private static View button(Activity a, String name) {
        // Looks the button up by resource name in the app's own package.
        return a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ArrayList rootDirectory() {
        // This is a raw list because it mixes strings with a nested list, and a new one is built
        // for each intent.
        return new ArrayList(Arrays.asList("0", "0", "MyServer", "0", new ArrayList<>(Arrays.asList("0", "0", "1", "1"))));
    }

    @Test
    public void serverPhotosPlayOnRendererUnderSlideshowControl() throws Exception {
        browseServerRoot();
        // what DLNAHelper.launchMediaServerDMC sends for the first photo and renderer r1
        Intent dmc = new Intent("com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC")
                .putExtra("server_name", "MyServer").putExtra("container", "0").putExtra("startIdx", 0L).putExtra("endIdx", 1L)
                .putExtra("direction", 0).putExtra("directory_info", rootDirectory()).putExtra("from_gallery", true)
                .putExtra("itemIndex", 0).putExtra("Render", "r1").putExtra("server_id", "s1").putExtra("content_id", "a.jpg");
        Activity a = startDmc(dmc);
        // the renderer's report: its name and the shown item, n/N
        assertEquals("[a.jpg][1/2 - Playing on LivingTV]", until(a, "[a.jpg][1/2 - Playing on LivingTV]"));
        button(a, "dark_button3").performClick(); // next
        assertEquals("[b.jpg][2/2 - Playing on LivingTV]", until(a, "[b.jpg][2/2 - Playing on LivingTV]"));
        button(a, "dark_button1").performClick(); // previous
        assertEquals("[a.jpg][1/2 - Playing on LivingTV]", until(a, "[a.jpg][1/2 - Playing on LivingTV]"));
        View play = button(a, "dark_button2");
        assertEquals("Play", play.getContentDescription());
        play.performClick(); // slideshow on: the renderer steps every 5 s
        step(a, 600);
        AlbumGrid.waitFor(() -> step(a, 50), () -> "Pause".equals(play.getContentDescription()));
        assertEquals("Pause", play.getContentDescription());
        // With the slideshow on, the renderer moves from a.jpg to b.jpg without any button press.
        assertTrue(until(a, "[b.jpg][2/2").startsWith("[b.jpg][2/2"));
        play.performClick(); // stop
        step(a, 600);
        AlbumGrid.waitFor(() -> step(a, 50), () -> "Play".equals(play.getContentDescription()));
        assertEquals("Play", play.getContentDescription());
        button(a, "dark_button1").performClick();
        // 6000 ms is longer than the 5 s slideshow interval, so a slideshow still running would
        // have moved on from a.jpg.
        step(a, 6000);
        assertTrue(bar(a), bar(a).startsWith("[a.jpg][1/2")); // no more steps once stopped
    }

    /** Another controller takes the renderer: the middle layer's destroy notice for this session closes the DMC screen. */
    @Test
    public void rendererTakenByAnotherControllerClosesTheDmc() throws Exception {
        browseServerRoot();
        Activity a = startDmc(new Intent("com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC")
                .putExtra("server_name", "MyServer").putExtra("container", "0").putExtra("startIdx", 0L).putExtra("endIdx", 1L)
                .putExtra("direction", 0).putExtra("directory_info", rootDirectory()).putExtra("from_gallery", true)
                .putExtra("itemIndex", 1).putExtra("Render", "r1").putExtra("server_id", "s1").putExtra("content_id", "b.jpg"));
        // Started at itemIndex 1, the screen shows b.jpg as 2 of 2.
        assertTrue(until(a, "[b.jpg][2/2").startsWith("[b.jpg][2/2"));
        // A second manager, separate from the DMC screen's own, connects and sets r1; the screen
        // must close in response.
        com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager other =
                new com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager(mApp, 3001, 2);
        other.connect();
        other.setRenderer("r1", new com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAStatusBarData());
        idleUntil(a::isFinishing);
        assertTrue(a.isFinishing());
        assertEquals(1, Shadows.shadowOf(a).getResultIntent().getIntExtra("itemIndex", -1)); // back to the caller on the shown item
    }

    /** An album's photos sent to the renderer as DLNAHelper.launchLocalPhotoDMC sends them. */
    @Test
    public void localAlbumPhotosPlayOnRenderer() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Pictures/Trip");
        // The collection is the Trip bucket on external storage, named Trip, and the bar shows
        // this name instead of a file name.
        com.htc.album.modules.collection.GalleryCollection album =
                CollectionMaker.makeCollection(mApp, 0, "collection_regular_bucket", AlbumGrid.bucketId(dir), "Trip");
        album.saveToPerference();
        // photoId picks c.jpg, which comes first in the album's order, so the bar starts at 1/2.
        Intent dmc = new Intent("com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC")
                .putExtra("collection_source", album.getSourceType()).putExtra("folder_type", album.getType())
                .putExtra("key_folder_name", album.getDisplayName()).putExtra("key_bucket_id", album.getId())
                .putExtra("collection_info", album).putExtra("from_gallery", true).putExtra("Render", "r1")
                .putExtra("photoId", photoId(new File(dir, "c.jpg")));
        Activity a = startDmc(dmc);
        // the renderer's reports: its name and the shown photo of the album, n/N
        assertEquals("[Trip][1/2 - Playing on LivingTV]", until(a, "[Trip][1/2 - Playing on LivingTV]"));
        button(a, "dark_button3").performClick(); // next
        assertEquals("[Trip][2/2 - Playing on LivingTV]", until(a, "[Trip][2/2 - Playing on LivingTV]"));
        button(a, "dark_button1").performClick(); // previous
        assertEquals("[Trip][1/2 - Playing on LivingTV]", until(a, "[Trip][1/2 - Playing on LivingTV]"));
        View play = button(a, "dark_button2");
        play.performClick(); // slideshow on
        step(a, 600);
        AlbumGrid.waitFor(() -> step(a, 50), () -> "Pause".equals(play.getContentDescription()));
        assertEquals("Pause", play.getContentDescription());
        // The slideshow moves from c.jpg to d.jpg, shown as 2 of 2, while the bar keeps the album
        // name.
        assertEquals("[Trip][2/2 - Playing on LivingTV]", until(a, "[Trip][2/2 - Playing on LivingTV]"));
        play.performClick(); // stop
        step(a, 600);
        AlbumGrid.waitFor(() -> step(a, 50), () -> "Play".equals(play.getContentDescription()));
        assertEquals("Play", play.getContentDescription());
    }

    /**
     * Looks up the image row's id by file path; returns -1 when the cursor is null or has no row.
     */
    private int photoId(File f) {
        try (android.database.Cursor c = mApp.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] {MediaStore.Images.Media._ID}, MediaStore.Images.Media.DATA + " = ?", new String[] {f.getPath()}, null)) {
            return c != null && c.moveToFirst() ? c.getInt(0) : -1;
        }
    }
}
