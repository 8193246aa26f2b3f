/*
 * Walks the media-server path end to end: the server list, the expanded server's rows, the media
 * grid for its root and a photo full screen. Each screen is launched from the intent the previous
 * one started. setUp builds a temporary server root with two photos and a Trip sub-folder and
 * names it as server s1 through system properties before the host starts. start() launches an
 * intent and lets the looper run on, and grid() finds the list view a grid activity shows. Texts
 * and the bar are read with DlnaRendererTest's helpers.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.AbsListView;
import android.widget.ListView;

import com.htc.album.R;
import com.htc.album.TabPluginDLNA.ActivityMainDLNAFullscreen;
import com.htc.album.TabPluginDLNA.ActivityMainMediaList;
import com.htc.album.TabPluginDLNA.DLNAExpandableItemInfo;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDLNA.DLNAMediumInfo;
import com.htc.album.host.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.io.File;
import java.nio.file.Files;

/** Find media servers, browse a server's folders, open a folder's grid and a photo fullscreen. */
@RunWith(RobolectricTestRunner.class)
public class DlnaBrowseTest {
    private Application mApp;

    @Before
    public void setUp() throws Exception {
        mApp = RuntimeEnvironment.getApplication();
        File root = Files.createTempDirectory("dms").toFile();
        AlbumGrid.jpeg(new File(root, "a.jpg"), Color.RED);
        AlbumGrid.jpeg(new File(root, "b.jpg"), Color.GREEN);
        AlbumGrid.jpeg(new File(root, "Trip/c.jpg"), Color.BLUE);
        // The server entry reads as id, name and root folder, and no renderers are configured;
        // both properties are set before Host.startHost().
        System.setProperty("htc.dlna.servers", "s1|MyServer|" + root);
        System.setProperty("htc.dlna.renderers", "");
        Host.startHost();
        Shadows.shadowOf(mApp).grantPermissions("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE");
    }

    /**
     * Launches through AlbumGrid, then runs three 600 ms looper steps so the screen's first load
     * can proceed.
     */
    private Activity start(Intent intent) throws Exception {
        Activity a = AlbumGrid.launch(intent).get();
        DlnaRendererTest.idle(3);
        return a;
    }

    /**
     * Depth-first search for the first AbsListView under v. It returns v itself if v is one, and
     * null if there is none.
     */
    private static AbsListView grid(android.view.View v) {
        if (v instanceof AbsListView) return (AbsListView) v;
        if (v instanceof android.view.ViewGroup) {
            for (int k = 0; k < ((android.view.ViewGroup) v).getChildCount(); k++) {
                AbsListView g = grid(((android.view.ViewGroup) v).getChildAt(k));
                if (g != null) return g;
            }
        }
        return null;
    }

    @Test
    public void serverFolderOpensAsGridAndPhotoFullscreen() throws Exception {
        Activity browser = start(new Intent("com.htc.album.action.DLNA_ExpandableListview"));
        ListView list = browser.findViewById(R.id.list);
        // Only visible texts count here; the collapsed list shows the server row and the section
        // header.
        DlnaRendererTest.idleUntil(() -> "[MyServer][Media servers]".equals(DlnaRendererTest.texts(browser.getWindow().getDecorView(), false)));
        assertEquals("[MyServer][Media servers]", DlnaRendererTest.texts(browser.getWindow().getDecorView(), false));
        list.performItemClick(list.getChildAt(0), 0, 0); // expand the server: its root's folders and its media
        DlnaRendererTest.idle(2);
        DlnaRendererTest.idleUntil(() -> "[MyServer][Trip][Browse][Media servers]".equals(DlnaRendererTest.texts(browser.getWindow().getDecorView(), false)));
        assertEquals("[MyServer][Trip][Browse][Media servers]", DlnaRendererTest.texts(browser.getWindow().getDecorView(), false));
        // Position 2 is the Browse row, after MyServer and Trip in the texts above; the test
        // checks its file type before clicking it.
        DLNAExpandableItemInfo media = (DLNAExpandableItemInfo) list.getItemAtPosition(2);
        assertEquals("2", media.GetFileType());
        list.performItemClick(list.getChildAt(2), 2, 0);
        Intent next = Shadows.shadowOf(browser).getNextStartedActivity();
        assertEquals(ActivityMainMediaList.class.getName(), next.getComponent().getClassName());
        // Opening the grid also finishes the browser.
        assertTrue(browser.isFinishing());

        Activity gridActivity = start(next);
        DlnaRendererTest.idle(5);
        // The grid fills as it loads, so the looper keeps running until two items are present.
        DlnaRendererTest.idleUntil(() -> grid(gridActivity.getWindow().getDecorView()).getCount() == 2);
        AbsListView grid = grid(gridActivity.getWindow().getDecorView());
        assertEquals(2, grid.getCount()); // the photos of the root, not its sub-folder
        // Position 1 is b.jpg, so the grid lists a.jpg and then b.jpg.
        assertEquals("b.jpg", ((DLNAMediumInfo) grid.getItemAtPosition(1)).mName);
        grid.performItemClick(null, 1, 0);
        DlnaRendererTest.idle(1);
        DlnaRendererTest.idleUntil(() -> Shadows.shadowOf(gridActivity).peekNextStartedActivity() != null);
        next = Shadows.shadowOf(gridActivity).getNextStartedActivity();
        assertEquals(ActivityMainDLNAFullscreen.class.getName(), next.getComponent().getClassName());
        // The full-screen intent names the clicked photo in its dlna_bundle.
        assertEquals("b.jpg", next.getBundleExtra("dlna_bundle").getString("DLNA_CONTENT"));

        Activity full = start(next);
        DlnaRendererTest.idle(5);
        DlnaRendererTest.idleUntil(() -> "[MyServer][2/2]".equals(DlnaRendererTest.bar(full)));
        // The bar shows the server name and the photo's place, 2 of 2, matching position 1 in the
        // grid.
        assertEquals("[MyServer][2/2]", DlnaRendererTest.bar(full));
    }

    /** A DMC start tells the other gallery screens to close (DLNAReceiver, registered for the app's own broadcast). */
    @Test
    public void galleryFinishNoticeClosesTheBrowser() throws Exception {
        Activity browser = start(new Intent("com.htc.album.action.DLNA_ExpandableListview"));
        DLNAHelper.notifyGalleryFinish(mApp);
        DlnaRendererTest.idleUntil(browser::isFinishing);
        assertTrue(browser.isFinishing());
    }
}
