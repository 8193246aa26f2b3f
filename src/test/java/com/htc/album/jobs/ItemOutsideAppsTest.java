/*
 * Exercises set-as, print and details on one photo through the grid's context menu, using
 * ItemAppsTest's helpers to dispatch choices at the photo's position. Before the host starts, the
 * fake package manager gets two targets: a wallpaper activity that accepts ATTACH_DATA for images,
 * and an installed cloud print package. Set-as is followed through its chooser dialog, print
 * through the job that ShadowHostPrintManager records, and details through the texts of the dialog
 * it opens.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.print.PrintDocumentInfo;

import com.htc.album.host.ShadowHostPrintManager;
import android.view.Window;
import android.widget.ListView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Set as, print and details from an item's context menu of the grid. */
@RunWith(RobolectricTestRunner.class)
public class ItemOutsideAppsTest {

    @Test
    public void setAsPrintAndDetailsFromTheItemMenu() throws Exception {
        File dir = AlbumGrid.album("Trip");
        File a = AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        // other installed apps: a wallpaper app taking ATTACH_DATA for images, and the cloud print app
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        ComponentName wallpaper = new ComponentName("org.example.walls", "org.example.walls.SetWallpaper");
        pm.addActivityIfNotPresent(wallpaper);
        IntentFilter attach = new IntentFilter(Intent.ACTION_ATTACH_DATA);
        attach.addCategory(Intent.CATEGORY_DEFAULT);
        attach.addDataType("image/*");
        pm.addIntentFilterForActivity(wallpaper, attach);
        PackageInfo print = new PackageInfo();
        print.packageName = "com.google.android.apps.cloudprint";
        // Only the package needs to be present; no activity or filter is declared for it.
        pm.installPackage(print);
        AlbumGrid.startHost(2);
        Activity grid = AlbumGrid.openGrid(dir);
        int pos = ItemAppsTest.positionOf(grid, a);

        // set as: the chooser lists the installed target; picking it hands the photo over
        ItemAppsTest.contextItem(grid, pos, CommonLocalMenuID.SETAS);
        // The set-as chooser opens as a dialog, not as a started activity.
        Dialog chooser = FullscreenTest.waitDialog(null);
        ListView list = (ListView) AlbumGrid.find(chooser.getWindow().getDecorView(), "ListView", null);
        // One row, because the wallpaper activity is the only ATTACH_DATA target for images.
        assertEquals(1, list.getAdapter().getCount());
        // Clicking row 0 picks that target and makes the grid start the intent read next.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent setAs = shadowOf(grid).getNextStartedActivity();
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        assertEquals(wallpaper, setAs.getComponent());
        assertEquals("image/jpeg", setAs.getType());
        // The photo is handed over as a media store images URI rather than a file URI.
        assertTrue(setAs.getData().toString(), setAs.getData().toString().startsWith("content://media/external/images/media/"));

        // print: the options menu finds the print app; the photo goes to the platform's print manager
        grid.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, new RoboMenu(grid));
        // Creating and then preparing the options panel runs the menu code before the print choice
        // is dispatched.
        grid.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, new RoboMenu(grid));
        ItemAppsTest.contextItem(grid, pos, CommonLocalMenuID.PRINT);
        // Exactly one job, so the print choice starts printing once.
        assertEquals(1, ShadowHostPrintManager.JOBS.size());
        ShadowHostPrintManager.Job job = ShadowHostPrintManager.JOBS.get(0);
        // The job is named after the file without its extension.
        assertEquals("a", job.name);
        assertEquals(PrintDocumentInfo.CONTENT_TYPE_PHOTO, job.info.getContentType());
        // A photo document of one page.
        assertEquals(1, job.info.getPageCount());


        // details: the dialog names the file
        ItemAppsTest.contextItem(grid, pos, CommonLocalMenuID.DETAILS);
        Dialog details = FullscreenTest.waitDialog(chooser);
        List<String> texts = FullscreenTest.texts(details);
        // The texts must include the bare name, the folder path, the pixel size and the MIME type;
        // the whole list serves as the failure message.
        assertTrue(texts.toString(), texts.contains("a") && texts.contains(dir.getPath()) && texts.contains("64x48") && texts.contains("image/jpeg"));
    }
}
