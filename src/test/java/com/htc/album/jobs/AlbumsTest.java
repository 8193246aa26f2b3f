/*
 * Tests the album list end to end. Photos are written into a temporary folder, copied into
 * external storage and the host started; then the scene is launched and driven through its menus,
 * dialogs and the activities it starts. Started activities are not launched by the framework: a
 * test builds each one from the intent the list recorded and hands its result back with
 * receiveResult. Assertions check the screen, the files in storage and the media manager's rows.
 * Waits are bounded by AlbumGrid.WAIT_MS and never fail on their own.
 */
package com.htc.album.jobs;

import static com.htc.album.jobs.Gallery.find;
import static com.htc.album.jobs.Gallery.frame;
import static com.htc.album.jobs.Gallery.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.Window;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.htc.album.R;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.CollectionSelectorActivity;
import com.htc.album.TabPluginDevice.LocalFolderView;
import com.htc.album.host.Host;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

/** The album list, album folders created / renamed / deleted, albums hidden and shown. */
@RunWith(RobolectricTestRunner.class)
public class AlbumsTest {

    /** Photos in several folders of the storage, the media manager's copy synced, as on a device before the gallery opens. */
    static void photos(String... pathsAndCounts) throws Exception {
        // Photos go into a temporary folder first and are copied over as one tree, so the host
        // starts with every file already in storage.
        File dir = Files.createTempDirectory("media").toFile();
        for (String pc : pathsAndCounts) {
            // Each argument is a relative folder and a count joined by a colon. For example,
            // "Pictures/Trip:3" writes IMG_0.jpg, IMG_1.jpg and IMG_2.jpg at 32 x 24 pixels into
            // Pictures/Trip, with red set to 40 times the index.
            String[] p = pc.split(":");
            for (int i = 0; i < Integer.parseInt(p[1]); i++) {
                AlbumGrid.jpeg(new File(dir, p[0] + "/IMG_" + i + ".jpg"), 32, 24, Color.rgb(40 * i, 100, 200));
            }
        }
        // Copying comes before startHost because the media store the host creates is filled from
        // storage at that moment.
        Host.copyMedia(dir);
        Host.startHost();
    }

    static List<String> texts(View view, List<String> out) {
        // A view that is not VISIBLE hides its whole subtree, so gone or invisible rows add no
        // text, and empty texts are skipped.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                out.add(((TextView) view).getText().toString());
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts(((ViewGroup) view).getChildAt(i), out);
                }
            }
        }
        return out;
    }

    /** Waits (bounded) until the screen shows the text. */
    static List<String> waitFor(Activity activity, String text) throws Exception {
        // The wait's result is not checked; the texts on screen are returned either way, and
        // callers assert on that list.
        AlbumGrid.waitFor(Gallery::frame, () -> texts(activity.getWindow().getDecorView(), new ArrayList<String>()).contains(text));
        return texts(activity.getWindow().getDecorView(), new ArrayList<String>());
    }

    /** The album list's rows (an AdapterView of the scene), found on the screen. */
    static AdapterView<?> albumList(Activity activity) {
        // The scene's list is the first LocalFolderView anywhere in the window, or null while the
        // scene has not built it.
        return find(activity.getWindow().getDecorView(), LocalFolderView.class);
    }


    /** The row the user sees with the album's name. */
    static View row(Activity activity, String name) {
        // Checks only the child views on screen and compares the name with each row's content
        // description, so an album scrolled out of view gives null.
        AdapterView<?> list = albumList(activity);
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (name.contentEquals(String.valueOf(list.getChildAt(i).getContentDescription()))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static GalleryCollection album(Activity activity, String name) {
        AdapterView<?> list = albumList(activity);
        // Unlike row, this walks every adapter item by position, on screen or not, and compares
        // GalleryCollection display names.
        for (int i = 0; list != null && i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof GalleryCollection && name.equals(((GalleryCollection) item).getDisplayName())) {
                return (GalleryCollection) item;
            }
        }
        return null;
    }

    /** Waits (bounded) until the album list shows a row of that name (or, with present false, none). */
    static void waitForAlbum(Activity activity, String name, boolean present) throws Exception {
        // Repeats frames until the row's presence matches or WAIT_MS pass; it never fails, so the
        // test asserts afterwards.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; ((row(activity, name) != null) != present) && System.currentTimeMillis() < end; ) {
            frame();
        }
    }


    /** The albums of the storage's folders with their counts and covers; a tap opens the album's grid. */
    @Test
    public void albumListShowsFoldersAndOpensGrid() throws Exception {
        // Three folders: DCIM/Camera is listed under the name Camera shots, and the two Pictures
        // folders under their folder names.
        photos("DCIM/Camera:2", "Pictures/Trip:3", "Pictures/Pets:1");
        Activity activity = launch("SceneLocalFolder2D");
        waitForAlbum(activity, "Trip", true);
        assertNotNull(row(activity, "Camera shots"));
        assertNotNull(row(activity, "Pets"));
        GalleryCollection trip = album(activity, "Trip");
        assertEquals(3, trip.getPhotoCount());
        assertEquals(1, album(activity, "Pets").getPhotoCount());
        // The cover must be one of Trip's own photos, checked by its path, but which photo it is
        // stays open.
        assertTrue(trip.getCover().getDataPath(), trip.getCover().getDataPath().contains("/Pictures/Trip/IMG_"));

        // The tap only records the grid activity's start; the started intent is read back, not
        // launched.
        row(activity, "Trip").performClick();
        frame();
        Intent next = Shadows.shadowOf(activity).getNextStartedActivity();
        assertEquals(ActivityMainLocalThumbnail.class.getName(), next.getComponent().getClassName());
        GalleryCollection opened = next.getParcelableExtra("collection_info");
        assertEquals("Trip", opened.getDisplayName());
    }

    /** Picks or unpicks the selector's row of the album, as a tap does. */
    static void tapSelectorRow(Activity selector, String name) {
        // Assumes the list exists. The child index is the position minus the first visible one,
        // and the item id comes from the adapter.
        ListView list = find(selector.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getCount(); i++) {
            Object item = list.getItemAtPosition(i);
            if (item instanceof GalleryCollection && name.equals(((GalleryCollection) item).getDisplayName())) {
                list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getItemIdAtPosition(i));
                return;
            }
        }
        throw new AssertionError("no selector row " + name);
    }

    /** Opens "Show / hide albums" from the album list's menu, taps the album's row, confirms; the result goes back. */
    static void toggleInSelector(Activity albums, String name) throws Exception {
        // The menu click records a start for result, and the selector is built from that very
        // intent, so the result later delivered with receiveResult matches the request.
        Shadows.shadowOf(albums).clickMenuItem(CommonLocalMenuID.SHOW_HIDE_ALBUMS);
        Intent asked = Shadows.shadowOf(albums).getNextStartedActivityForResult().intent;
        assertEquals(CollectionSelectorActivity.class.getName(), asked.getComponent().getClassName());
        Activity selector = Robolectric.buildActivity(CollectionSelectorActivity.class, asked).setup().get();
        ListView list = null;
        // Waits until the selector's list shows at least three rows, the number of albums each
        // caller of this method made.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (((list = find(selector.getWindow().getDecorView(), ListView.class)) == null || list.getChildCount() < 3)) && System.currentTimeMillis() < end; ) {
            frame();
        }
        tapSelectorRow(selector, name);
        // Save is found by its visible text, so the lookup depends on that exact label.
        withText(selector.getWindow().getDecorView(), "Save").performClick();
        // The selector finishing shows the choice was saved; its result code and intent are then
        // passed back to the album list.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (!selector.isFinishing()) && System.currentTimeMillis() < end; ) {
            frame();
        }
        assertTrue(selector.isFinishing());
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(selector).getResultCode());
        Shadows.shadowOf(albums).receiveResult(asked, Shadows.shadowOf(selector).getResultCode(), Shadows.shadowOf(selector).getResultIntent());
    }

    static View withText(View view, String text) {
        // contentEquals compares the whole text exactly, so a label that differs in case or
        // spacing is not found.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** An album hidden in the selector leaves the list, shown again it comes back. */
    @Test
    public void hideAndShowAlbum() throws Exception {
        photos("DCIM/Camera:1", "Pictures/Trip:1", "Pictures/Pets:1");
        Activity activity = launch("SceneLocalFolder2D");
        waitForAlbum(activity, "Pets", true);
        // The same toggle hides the album the first time and shows it again the second time.
        toggleInSelector(activity, "Pets");
        waitForAlbum(activity, "Pets", false);
        assertNull(row(activity, "Pets"));
        assertNotNull(row(activity, "Trip"));
        toggleInSelector(activity, "Pets");
        waitForAlbum(activity, "Pets", true);
        assertNotNull(row(activity, "Pets"));
    }

    /** The album row's context menu: the user picks the item for the row at that position. */
    static void contextItem(Activity activity, int itemId, String album) {
        final View row = row(activity, album);
        AdapterView<?> list = albumList(activity);
        // The position comes from the row's view, and the id from the adapter at that position, as
        // a long press on the row would supply them.
        final int pos = list.getPositionForView(row);
        final AdapterView.AdapterContextMenuInfo info = new AdapterView.AdapterContextMenuInfo(row, pos, list.getItemIdAtPosition(pos));
        // getMenuInfo is overridden so the chosen item carries the row's info, as a real context
        // menu item does.
        activity.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, new RoboMenuItem(itemId) {
            @Override
            public ContextMenu.ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
    }

    /** The rename dialog's name check (a background task checking each text typed), while it waits for the next text. */
    static Thread parkedNameCheck() {
        for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] s = t.getValue();
            // A thread counts only when its top frame is Object.wait, so it is parked right now,
            // and a class in its stack ends in $FindExistedFolderTask; the first such thread found
            // is returned.
            boolean waiting = s.length > 0 && "java.lang.Object".equals(s[0].getClassName()) && "wait".equals(s[0].getMethodName());
            for (int i = 0; waiting && i < s.length; i++) {
                if (s[i].getClassName().endsWith("$FindExistedFolderTask")) {
                    return t.getKey();
                }
            }
        }
        return null;
    }

    /** How many times the thread has started waiting. */
    static long waits(Thread t) {
        // The ThreadMXBean waited count rises by one each time the thread starts waiting, so a
        // rise shows the check finished a round and parked again.
        return ManagementFactory.getThreadMXBean().getThreadInfo(t.getId()).getWaitedCount();
    }

    /** The dialog the scene shows (a dialog fragment), its name field typed in and OK pressed. */
    static AlertDialog answerDialog(Activity activity, String typed) throws Exception {
        frame();
        DialogFragment shown = shownFragment(activity, "SceneLocalFolder2D");
        AlertDialog dialog = (AlertDialog) shown.getDialog();
        // With null, nothing is typed and OK is pressed straight away, as for a confirmation
        // dialog.
        if (typed != null) {
            // OK takes the name check's last verdict: typed once the check of the current name is done, OK once the typed one's is
            AlbumGrid.waitFor(Gallery::frame, () -> parkedNameCheck() != null);
            Thread check = parkedNameCheck();
            assertNotNull("no name check", check);
            // The count is taken before typing. The second wait then needs the count to have risen
            // and the same thread to be parked again, which shows the typed name has been checked.
            long checked = waits(check);
            ((EditText) dialog.findViewById(R.id.file_operation_rename)).setText(typed);
            AlbumGrid.waitFor(Gallery::frame, () -> waits(check) > checked && parkedNameCheck() == check);
        }
        frame(); // the verdict reaches the dialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    static File storage(String path) {
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    static int rowsUnder(String folder) {
        // LIKE with the folder path plus /% matches rows at any depth below the folder, but not a
        // sibling whose name merely starts the same, such as Pictures/Trips for Pictures/Trip.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                null, "_data LIKE ?", new String[] {storage(folder).getPath() + "/%"}, null)) {
            return c.getCount();
        }
    }

    /** Renaming an album folder moves its files and rows; deleting one removes both. */
    @Test
    public void renameAndDeleteAlbumFolder() throws Exception {
        photos("DCIM/Camera:1", "Pictures/Trip:3", "Pictures/Pets:2");
        Activity activity = launch("SceneLocalFolder2D");
        waitForAlbum(activity, "Trip", true);

        contextItem(activity, CommonLocalMenuID.RENAME, "Trip");
        // The rename is checked on screen, in storage and in the media manager's rows: three files
        // and three rows move, and the old folder is gone.
        answerDialog(activity, "Holiday");
        waitForAlbum(activity, "Holiday", true);
        assertNotNull(row(activity, "Holiday"));
        assertNull(row(activity, "Trip"));
        assertEquals(3, storage("Pictures/Holiday").list().length);
        assertFalse(storage("Pictures/Trip").exists());
        assertEquals(3, rowsUnder("Pictures/Holiday"));
        assertEquals(0, rowsUnder("Pictures/Trip"));

        contextItem(activity, CommonLocalMenuID.DELETE, "Pets");
        // The delete dialog needs no name, so only OK is pressed.
        answerDialog(activity, null);
        waitForAlbum(activity, "Pets", false);
        assertNull(row(activity, "Pets"));
        assertFalse(storage("Pictures/Pets/IMG_0.jpg").exists());
        assertEquals(0, rowsUnder("Pictures/Pets"));
    }

    /** The message dialog the file operations show, by its title. */
    static String errorTitle(Activity activity, String expected) throws Exception {
        frame();
        // Reading the title throws while the fragment or its dialog is missing, and the wait
        // counts that as not yet met, so no null check is needed inside it.
        AlbumGrid.waitFor(Gallery::frame, () -> expected.equals(String.valueOf(Shadows.shadowOf((AlertDialog)
                ((DialogFragment) activity.getFragmentManager().findFragmentByTag("FileOperationDialogManager")).getDialog()).getTitle())));
        DialogFragment shown = (DialogFragment) activity.getFragmentManager().findFragmentByTag("FileOperationDialogManager");
        // After a wait that timed out, a missing fragment or dialog returns null, which fails the
        // caller's comparison.
        if (shown == null || shown.getDialog() == null) {
            return null;
        }
        return String.valueOf(Shadows.shadowOf((AlertDialog) shown.getDialog()).getTitle());
    }

    /** Rules of the rename: a name with illegal symbols, or one of an existing folder, is refused with its message; nothing moves. */
    @Test
    public void renameRefusesIllegalAndExistingNames() throws Exception {
        photos("DCIM/Camera:1", "Pictures/Trip:2", "Pictures/Pets:1");
        Activity activity = launch("SceneLocalFolder2D");
        waitForAlbum(activity, "Trip", true);
        Application app = RuntimeEnvironment.getApplication();

        contextItem(activity, CommonLocalMenuID.RENAME, "Trip");
        // Tr*ip contains an illegal symbol.
        answerDialog(activity, "Tr*ip");
        assertEquals(app.getString(R.string.illegal_symbols), errorTitle(activity, app.getString(R.string.illegal_symbols)));

        contextItem(activity, CommonLocalMenuID.RENAME, "Trip");
        // Pets is the name of a folder that already exists.
        answerDialog(activity, "Pets");
        assertEquals(app.getString(R.string.album_exists), errorTitle(activity, app.getString(R.string.album_exists)));

        // Twenty extra frames let any work started by the refused renames finish before the files
        // and rows are checked as unchanged.
        for (int i = 0; i < 20; i++) {
            frame();
        }
        assertEquals(2, storage("Pictures/Trip").list().length);
        assertEquals(1, storage("Pictures/Pets").list().length);
        assertEquals(2, rowsUnder("Pictures/Trip"));
        assertNotNull(row(activity, "Trip"));
    }

    static DialogFragment shownFragment(Activity activity, String tag) throws Exception {
        DialogFragment f = null;
        // Waits until the tagged fragment exists and has created its dialog; after a timeout, a
        // fragment without a dialog is still returned.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (((f = (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag)) == null || f.getDialog() == null)) && System.currentTimeMillis() < end; ) {
            frame();
        }
        assertNotNull("no dialog " + tag, f);
        return f;
    }

    static List<File> named(File dir, String name, List<File> out) {
        // Searches every folder below dir, at any depth, for folders of exactly that name; files
        // are ignored, and an unreadable folder adds nothing.
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory()) {
                if (children[i].getName().equals(name)) out.add(children[i]);
                named(children[i], name, out);
            }
        }
        return out;
    }

    /** The album list's "Create album": a name, copy or move, items picked in the item picker, copied there by the service. */
    @Test
    public void createAlbumCopiesPickedItems() throws Exception {
        photos("DCIM/Camera:2", "Pictures/Trip:1");
        Application app = RuntimeEnvironment.getApplication();
        // Registers the same storage and memory as AlbumGrid.device: 4 GB with 2 GB free, and 2 GB
        // of memory.
        org.robolectric.shadows.ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        android.app.ActivityManager.MemoryInfo memory = new android.app.ActivityManager.MemoryInfo();
        memory.totalMem = 2L << 30;   // a device's memory: copy / move run in the file-operation service
        Shadows.shadowOf(app.getSystemService(android.app.ActivityManager.class)).setMemoryInfo(memory);
        Activity activity = launch("SceneLocalFolder2D");
        waitForAlbum(activity, "Trip", true);

        Shadows.shadowOf(activity).clickMenuItem(CommonLocalMenuID.CREATE_ALBUM);
        AlertDialog name = (AlertDialog) shownFragment(activity, "DLG_FOLDER_CREATE").getDialog();
        ((TextView) name.findViewById(R.id.folder_name)).setText("Best");
        name.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The name dialog's OK leads to a copy-or-move choice, and choosing there makes the list
        // ask for items with a start for result.
        AlertDialog how = (AlertDialog) shownFragment(activity, "FileOperationManager").getDialog();
        how.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();          // Copy
        frame();
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(6001, asked.requestCode);

        // The request intent is copied and pointed at PickerFolderActivity, so the picker receives
        // the list's extras.
        Intent toPicker = new Intent(asked.intent).setClass(app, com.htc.album.picker.PickerFolderActivity.class);
        Activity picker = PickerTest.start(com.htc.album.picker.PickerFolderActivity.class, toPicker);
        AdapterView<?> grid = PickerTest.grid(picker, 3);
        String picked = null;
        // Only the first item under Pictures/Trip is picked, because the loop stops once picked is
        // set; that path is kept to check the source later.
        for (int i = 0; i < grid.getCount() && picked == null; i++) {
            String path = ((com.htc.opensense2.album.util.GalleryMedia) grid.getItemAtPosition(i)).getDataPath();
            if (path.contains("/Pictures/Trip/")) {
                picked = path;
                PickerTest.tap(grid, i);
            }
        }
        // A control is tapped and the picker's finish awaited; its result code and intent then go
        // back to the list under the original request intent.
        PickerTest.tapControl(picker.getWindow().getDecorView(), 4);
        PickerTest.awaitFinish(picker);
        Shadows.shadowOf(activity).receiveResult(asked.intent, Shadows.shadowOf(picker).getResultCode(), Shadows.shadowOf(picker).getResultIntent());

        waitForAlbum(activity, "Best", true);
        // Searching the whole storage finds the new album wherever it was made; exactly one Best
        // folder must exist, and it must hold only the copied IMG_0.jpg.
        List<File> made = named(Environment.getExternalStorageDirectory(), "Best", new ArrayList<File>());
        assertEquals(1, made.size());
        assertEquals("[IMG_0.jpg]", java.util.Arrays.toString(made.get(0).list()));
        assertTrue(new File(picked).exists());                            // copied, not moved
        assertNotNull(row(activity, "Best"));
        assertEquals(1, album(activity, "Best").getPhotoCount());
    }
}
