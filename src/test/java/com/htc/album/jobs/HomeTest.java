/*
 * Covers the launcher's home screen. The first test grants storage permission, waits for both
 * photo thumbnails, and reads the drawer labels. It then picks Albums and checks that the choice
 * is saved and that a second launch opens the albums fragment. The second test denies the
 * permission twice: without a rationale a dialog leads to the app's settings page, and with the
 * rationale flag set the activity just finishes.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The launcher's home with the drawer and the photos; a collection chosen in the drawer opens on the next start. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    @Test
    public void launcherShowsPhotosAndRemembersDrawerChoice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        Host.startHost();
        // Both permissions are granted before the activity is built, so the launch is not held up
        // by a permission request.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        ActivityMainTabHost home = Robolectric.buildActivity(ActivityMainTabHost.class, launcher).setup().get();
        List<View> thumbs = new ArrayList<>();
        // Each pass settles the host for 50 ms and then collects the thumbnail views again. The
        // list is cleared first because it is reused across passes.
        AlbumGrid.waitFor(() -> Host.settle(50), () -> {
            thumbs.clear();
            find(home.getWindow().getDecorView(), "LocalThumbnailsItem2D", thumbs);
            return thumbs.size() >= 2;
        });
        // The wait stops at two or more, so this check also rules out extra thumbnails.
        assertEquals(2, thumbs.size()); // Timeline on a first start, with both photos

        home.toggleDrawer(); // the user opens the drawer
        AlbumGrid.waitFor(() -> ((ListView) home.findViewById(R.id.drawer_listview)).getAdapter().getCount() >= 6);
        ListView drawer = home.findViewById(R.id.drawer_listview);
        ListAdapter entries = drawer.getAdapter();
        List<String> labels = new ArrayList<>();
        int albums = -1;
        for (int i = 0; i < entries.getCount(); i++) {
            PagerTabSpecWrapper tab = (PagerTabSpecWrapper) entries.getItem(i);
            labels.add(tab.getTabTitle(home));
            // The Albums entry is found by its tab tag rather than by position or label.
            if ("FragmentMainLocalAlbums".equals(tab.getTabTag())) {
                albums = i;
            }
        }
        // Help only when the guide app (com.htc.guide) is installed
        assertEquals("[Timeline, Albums, Tags, Downloads and screenshots, SETTINGS, Settings]", labels.toString());

        // The same index is passed as both position and id.
        drawer.performItemClick(drawer, albums, albums);
        AlbumGrid.waitFor(() -> CustAlbumCollection.getDefaultAlbumCollection(app) == CustAlbumCollection.ALBUM_COLLECTION.FOLDERS);
        assertEquals(CustAlbumCollection.ALBUM_COLLECTION.FOLDERS, CustAlbumCollection.getDefaultAlbumCollection(app));

        // A second launch with the same launcher intent shows whether the drawer choice was kept.
        Activity again = Robolectric.buildActivity(ActivityMainTabHost.class, launcher).setup().get();
        List<String> shown = new ArrayList<>();
        AlbumGrid.waitFor(() -> {
            shown.clear();
            for (android.app.Fragment f : again.getFragmentManager().getFragments()) {
                shown.add(f.getClass().getSimpleName());
            }
            return shown.contains("FragmentMainLocalAlbums");
        });
        assertTrue(shown.toString(), shown.contains("FragmentMainLocalAlbums"));
    }

    @Test
    public void deniedStoragePermissionShowsSettingsDialog() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.startHost();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, ActivityMainTabHost.class);
        ActivityMainTabHost home = Robolectric.buildActivity(ActivityMainTabHost.class, launcher).setup().get();
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(home).getLastRequestedPermission();
        assertTrue(Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));
        // the user denies and Android will not ask again: the dialog leading to the app's settings
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied(asked));
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertFalse(home.isFinishing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent settings = Shadows.shadowOf(home).getNextStartedActivity();
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", settings.getAction());
        assertEquals("package:" + app.getPackageName(), settings.getDataString());
        assertTrue(home.isFinishing());

        // denied while Android still shows its rationale: the gallery just closes
        ActivityMainTabHost again = Robolectric.buildActivity(ActivityMainTabHost.class, launcher).setup().get();
        // The flag is set after the second launch but before its result is delivered, so it is in
        // place when the denial is handled. In the first half it is left unset.
        Shadows.shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        asked = Shadows.shadowOf(again).getLastRequestedPermission();
        again.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied(asked));
        assertTrue(again.isFinishing());
    }

    /**
     * Reports every requested permission as PERMISSION_DENIED, with one entry per requested
     * permission as the callback expects.
     */
    private static int[] denied(ShadowActivity.PermissionsRequest asked) {
        int[] results = new int[asked.requestedPermissions.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        return results;
    }

    /**
     * Collects every visible match in pre-order. Unlike Gallery.find, an invisible view cuts off
     * its whole subtree. Views are matched by simple class name, so classes that are not imported
     * can be searched for.
     */
    static void find(View view, String className, List<View> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view.getClass().getSimpleName().equals(className)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), className, found);
            }
        }
    }
}
