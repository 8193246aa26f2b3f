/*
 * Tests the general settings reached from the home drawer, and the cloud gallery's promotion and
 * intro for a user who never signed in. Every test gets a new AccessServer, whose url is published
 * in the "photoplatform.endpoint" system property by setUp and removed by tearDown. home() writes
 * one photo, grants storage permissions, starts Host and launches the tab host, and both tests
 * begin from it. settingsEntry() and findAll() locate views and entries the assertions need.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.album.AlbumIntro.ActivityCloudGalleryIntro;
import com.htc.album.AlbumMain.ActivityGeneralSettings;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.host.Host;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.HtcFooterButton;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import hoststandin.AccessServer;

/** General settings from the drawer; the cloud gallery's intro, promotion and drawer filter (never signed in). */
@RunWith(RobolectricTestRunner.class)
public class SettingsCloudTest {
    /**
     * A new instance for each test; tearDown stops it.
     */
    private AccessServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = new AccessServer(3600);
        // Set before any activity is built, since the request count checked later depends on the
        // server at this url.
        System.setProperty("photoplatform.endpoint", mServer.url());
    }

    @After
    public void tearDown() {
        mServer.stop();
        // Cleared so the endpoint does not carry over to later tests in the same JVM.
        System.clearProperty("photoplatform.endpoint");
    }

    private static ActivityMainTabHost home() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // One photo is written before Host starts, so the gallery has an item to show.
        AlbumGrid.jpeg(new File(android.os.Environment.getExternalStorageDirectory(), "DCIM/Camera/a.jpg"), 0xff336699);
        // Permissions are granted before the launch so the home screen can read storage while it
        // sets up.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.startHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        ActivityMainTabHost home = Robolectric.buildActivity(ActivityMainTabHost.class, launcher).setup().get();
        // Lets the host's background work settle before callers start asserting.
        Host.settle(200);
        return home;
    }

    @Test
    public void settingsFromDrawerStoresAutoRetrieveAndReturnsIt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTabHost home = home();
        home.toggleDrawer();
        // Drawer entries appear asynchronously, so the test waits until the settings entry exists
        // before reading its position.
        AlbumGrid.waitFor(() -> settingsEntry(home) >= 0);
        ListView drawer = home.findViewById(R.id.drawer_listview);
        int settings = settingsEntry(home);
        // The computed position is passed as the id as well, matching how the drawer reads its
        // click.
        drawer.performItemClick(drawer, settings, settings);
        ShadowActivity.IntentForResult started = Shadows.shadowOf(home).getNextStartedActivityForResult();
        // The drawer starts settings for a result with this request code. The code goes back to
        // home unchanged through receiveResult below.
        assertEquals(5220, started.requestCode);
        assertEquals(ActivityGeneralSettings.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<ActivityGeneralSettings> ctl = Robolectric.buildActivity(ActivityGeneralSettings.class, started.intent).setup().visible();
        ActivityGeneralSettings screen = ctl.get();
        ListView list = screen.findViewById(android.R.id.list);
        // never signed in and the access server refuses: no cloud-gallery account row, the auto-retrieve row alone
        assertEquals(1, list.getAdapter().getCount());
        // The single row's id is 300, and each tap below passes that id back.
        assertEquals(300, list.getAdapter().getItemId(0));
        View row = list.getChildAt(0);
        // The stored state has three values: -1 before any choice, 1 after the first tap, 0 after
        // the second.
        assertEquals(-1, GallerySettingsHelper.getAutoRetrieveEnableState(app));
        list.performItemClick(row, 0, 300);
        assertEquals(1, GallerySettingsHelper.getAutoRetrieveEnableState(app));
        // Each tap also sets the screen's result: RESULT_OK when the setting is turned on,
        // RESULT_CANCELED when it is turned off.
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(screen).getResultCode());
        list.performItemClick(row, 0, 300);
        assertEquals(0, GallerySettingsHelper.getAutoRetrieveEnableState(app));
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(screen).getResultCode());
        // A third tap turns it on again, so the result passed back is RESULT_OK.
        list.performItemClick(row, 0, 300);
        screen.onActionBarBackPressed();
        assertTrue(screen.isFinishing());
        // The settings screen's last result is delivered to home by hand, and home must not finish
        // because of it.
        Shadows.shadowOf(home).receiveResult(started.intent, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        Host.settle(100);
        assertFalse(home.isFinishing());
    }

    /** The drawer's position of the settings entry, -1 while there is none. */
    private static int settingsEntry(Activity home) {
        ListAdapter entries = ((ListView) home.findViewById(R.id.drawer_listview)).getAdapter();
        // Keeps the last matching position and stays at -1 while no entry has that tag. Every
        // adapter item is assumed to be a PagerTabSpecWrapper.
        int settings = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            if ("DrawerEntryGeneralSettings".equals(((PagerTabSpecWrapper) entries.getItem(i)).getTabTag())) {
                settings = i;
            }
        }
        return settings;
    }

    @Test
    public void cloudGalleryNeverSignedIn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityMainTabHost home = home();
        // the home's onResume asked the access server (refused): no promotion
        AlbumGrid.waitFor(() -> mServer.requests() > 0);
        // First waits for at least one request, then settles and checks that the count is exactly
        // one. That shows a refused request is not repeated.
        Host.settle(200); // and no second request follows
        AlbumGrid.waitFor(() -> AlbumGrid.find(home.getWindow().getDecorView(), ActionBarDropDown.class) != null);
        assertEquals(1, mServer.requests());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A refused server posts no promotion notification.
        assertEquals(0, Shadows.shadowOf(nm).size());
        // no linked cloud services: the drawer header's drop-down stays off
        ActionBarDropDown dropDown = AlbumGrid.find(home.getWindow().getDecorView(), ActionBarDropDown.class);
        assertNotNull(dropDown);
        assertFalse(dropDown.isClickable());
        assertEquals(View.GONE, dropDown.getSecondaryVisibility());

        // the promotion notification opens the intro
        PPManager.showPromotion(home);
        Notification n = Shadows.shadowOf(nm).getNotification(1000);
        assertEquals(app.getString(R.string.gallery_notification_title_cloud_gallery), Shadows.shadowOf(n).getContentTitle().toString());
        Intent tap = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(ActivityCloudGalleryIntro.class.getName(), tap.getComponent().getClassName());
        ActivityCloudGalleryIntro intro = Robolectric.buildActivity(ActivityCloudGalleryIntro.class, tap).setup().get();
        // Opening the intro cancels the promotion notification.
        assertNull(Shadows.shadowOf(nm).getNotification(1000));
        List<HtcFooterButton> buttons = new ArrayList<>();
        findAll(intro.getWindow().getDecorView(), HtcFooterButton.class, buttons);
        // Two footer buttons: index 1 is "Next" and index 0 is "No thanks".
        assertEquals(2, buttons.size());
        // "Next": the photo platform app's sign-in screen (the app is not installed: its store page)
        buttons.get(1).performClick();
        Intent setup = Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals("market://details?id=com.drarevio.mercury", setup.getDataString());
        // "Next" leaves the promotion allowed. Only "No thanks" turns it off.
        assertTrue(PPManager.isAllowPromotion(app));
        // "No thanks": the promotion is off, the intro closes
        buttons.get(0).performClick();
        assertFalse(PPManager.isAllowPromotion(app));
        assertTrue(intro.isFinishing());
    }

    /**
     * Depth-first, in pre-order, root included. Every view of the class is appended to found,
     * which the caller supplies.
     */
    static <T extends View> void findAll(View v, Class<T> cls, List<T> found) {
        if (cls.isInstance(v)) {
            found.add(cls.cast(v));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                findAll(((ViewGroup) v).getChildAt(i), cls, found);
            }
        }
    }
}
