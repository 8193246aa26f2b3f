package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Job 33: server or local photos sent to a renderer, whose slideshow the DMC screen controls. */
@RunWith(RobolectricTestRunner.class)
public class DlnaRendererTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("dms").toFile();
        jpeg(new File(root, "a.jpg"), Color.RED);
        jpeg(new File(root, "b.jpg"), Color.GREEN);
        System.setProperty("htc.dlna.servers", "s1|MyServer|" + root);
        System.setProperty("htc.dlna.renderers", "r1|LivingTV");
        Host.startHost();
        Shadows.shadowOf(mApp).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    static void jpeg(File f, int color) throws Exception {
        f.getParentFile().mkdirs();
        Bitmap b = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
    }

    private Activity start(Intent intent) throws Exception {
        intent.setPackage(mApp.getPackageName());
        intent.setComponent(mApp.getPackageManager().queryIntentActivities(intent, 0).get(0).getComponentInfo().getComponentName());
        Activity a = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        idle(3);
        return a;
    }

    /** Lets the looper's clock run on by 600 ms steps. */
    static void idle(int steps) throws Exception {
        for (int k = 0; k < steps; k++) {
            ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
            Host.settle(30);
        }
    }

    /** The texts of the action bar's title area (shown or hidden). */
    static String bar(Activity a) {
        return texts(a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier("action_bar", "id", "android")), true);
    }

    static String texts(View v, boolean hidden) {
        if (!hidden && v.getVisibility() != View.VISIBLE) return "";
        StringBuilder s = new StringBuilder();
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) s.append('[').append(((TextView) v).getText()).append(']');
        if (v instanceof ViewGroup) for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) s.append(texts(((ViewGroup) v).getChildAt(k), hidden));
        return s.toString();
    }

    private static View button(Activity a, String name) {
        return a.getWindow().getDecorView().findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static ArrayList rootDirectory() {
        return new ArrayList(Arrays.asList("0", "0", "MyServer", "0", new ArrayList<>(Arrays.asList("0", "0", "1", "1"))));
    }

    @Test
    public void serverPhotosPlayOnRendererUnderSlideshowControl() throws Exception {
        // the user has browsed the server's root (the middle layer holds its rows)
        Activity browser = start(new Intent("com.htc.album.action.DLNA_ExpandableListview"));
        android.widget.ListView list = (android.widget.ListView) browser.findViewById(com.htc.album.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(2);
        // what DLNAHelper.launchMediaServerDMC sends for the first photo and renderer r1
        Intent dmc = new Intent("com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC")
                .putExtra("server_name", "MyServer").putExtra("container", "0").putExtra("startIdx", 0L).putExtra("endIdx", 1L)
                .putExtra("direction", 0).putExtra("directory_info", rootDirectory()).putExtra("from_gallery", true)
                .putExtra("itemIndex", 0).putExtra("Render", "r1").putExtra("server_id", "s1").putExtra("content_id", "a.jpg");
        Activity a = start(dmc);
        // the renderer's report: its name and the shown item, n/N
        assertEquals("[a.jpg][1/2 - Playing on LivingTV]", bar(a));
        button(a, "dark_button3").performClick(); // next
        idle(2);
        assertEquals("[b.jpg][2/2 - Playing on LivingTV]", bar(a));
        button(a, "dark_button1").performClick(); // previous
        idle(2);
        assertTrue(bar(a), bar(a).startsWith("[a.jpg][1/2"));
        View play = button(a, "dark_button2");
        assertEquals("Play", play.getContentDescription());
        play.performClick(); // slideshow on: the renderer steps every 5 s
        idle(1);
        assertEquals("Pause", play.getContentDescription());
        idle(8);
        assertTrue(bar(a), bar(a).startsWith("[b.jpg][2/2"));
        play.performClick(); // stop
        idle(1);
        assertEquals("Play", play.getContentDescription());
        button(a, "dark_button1").performClick();
        idle(10);
        assertTrue(bar(a), bar(a).startsWith("[a.jpg][1/2")); // no more steps once stopped
    }

    /** Another controller takes the renderer: the middle layer's destroy notice for this session closes the DMC screen. */
    @Test
    public void rendererTakenByAnotherControllerClosesTheDmc() throws Exception {
        Activity browser = start(new Intent("com.htc.album.action.DLNA_ExpandableListview"));
        android.widget.ListView list = (android.widget.ListView) browser.findViewById(com.htc.album.R.id.list);
        list.performItemClick(list.getChildAt(0), 0, 0);
        idle(2);
        Activity a = start(new Intent("com.htc.album.action.LAUNCH_MEDIASERVER_PHOTO_DMC")
                .putExtra("server_name", "MyServer").putExtra("container", "0").putExtra("startIdx", 0L).putExtra("endIdx", 1L)
                .putExtra("direction", 0).putExtra("directory_info", rootDirectory()).putExtra("from_gallery", true)
                .putExtra("itemIndex", 1).putExtra("Render", "r1").putExtra("server_id", "s1").putExtra("content_id", "b.jpg"));
        assertTrue(bar(a), bar(a).startsWith("[b.jpg][2/2"));
        com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager other =
                new com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager(mApp, 3001, 2);
        other.connect();
        other.setRenderer("r1", new com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAStatusBarData());
        idle(1);
        assertTrue(a.isFinishing());
        assertEquals(1, Shadows.shadowOf(a).getResultIntent().getIntExtra("itemIndex", -1)); // back to the caller on the shown item
    }
}
