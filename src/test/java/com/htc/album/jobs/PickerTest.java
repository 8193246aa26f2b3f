/*
 * Starts the gallery pickers as another app would and checks what each hands back. threePhotos
 * writes and scans three JPEGs into the camera folder. start builds the activity and waits for its
 * scene, grid waits for the adapter view to lay out the expected cells, and tap and tapControl
 * simulate item and footer taps. awaitFinish then waits for the end, and the shadow's result code
 * and intent give the answer. Other tests in the package reuse jpeg and start.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.picker.PickerDeleteActivity;
import com.htc.album.picker.PickerFolderActivity;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

/** The pickers another app starts. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {

    /** Writes a small JPEG into the emulated external storage. */
    static File jpeg(String dir, String name, int color) throws Exception {
        // Writes a 32 by 24 single-colour JPEG at dir/name under external storage; dir is a
        // relative path with forward slashes.
        return AlbumGrid.jpeg(new File(Environment.getExternalStorageDirectory(), dir + "/" + name), 32, 24, color);
    }

    /** The media of the picker tests: three photos in the camera folder, scanned. */
    static void threePhotos() throws Exception {
        jpeg("DCIM/Camera", "one.jpg", Color.RED);
        jpeg("DCIM/Camera", "two.jpg", Color.BLUE);
        jpeg("DCIM/Camera", "three.jpg", Color.GREEN);
        // The count given to the host matches the three files just written.
        AlbumGrid.startHostGranted(3);
    }

    /** Taps the control-bar button (footer) that carries the given ControlButton id. */
    static void tapControl(View view, int id) {
        // A null button fails with the id that was looked for.
        View button = AlbumGrid.control(view, id);
        assertNotNull("no control button " + id, button);
        button.performClick();
    }

    /** Runs the main looper until the activity finishes (its workers post back to it). */
    static void awaitFinish(Activity activity) throws Exception {
        // waitFor's own result is not used; the assert afterwards reports a picker that never
        // finished.
        AlbumGrid.waitFor(activity::isFinishing);
        assertTrue("the activity did not finish", activity.isFinishing());
    }

    /** The file a media store URI stands for. */
    static String path(Uri uri) {
        // The assert fails on a null cursor or no row instead of returning null.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, new String[] {"_data"}, null, null, null)) {
            assertTrue("no row for " + uri, c != null && c.moveToFirst());
            return c.getString(0);
        }
    }

    static Activity start(Class<? extends Activity> cls, Intent intent) throws Exception {
        // setup() takes the activity through create, start and resume before its scene is looked
        // for.
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // the activity's scene (where it has scenes) is up
        com.htc.sunny2.frameworks.widgets.SunnyContainerView scenes =
                Gallery.find(activity.getWindow().getDecorView(), com.htc.sunny2.frameworks.widgets.SunnyContainerView.class);
        // The container is looked up once; for activities without one, scenes is null and the wait
        // ends at once.
        AlbumGrid.waitFor(() -> scenes == null || scenes.getForegroundScene() != null);
        return activity;
    }

    static AdapterView<?> grid(Activity activity, int count) throws Exception {
        // Waits until at least count cells are laid out, then requires the adapter to hold exactly
        // count items, so extra items fail too.
        AlbumGrid.waitFor(() -> Gallery.find(activity.getWindow().getDecorView(), AdapterView.class).getChildCount() >= count);
        AdapterView<?> grid = Gallery.find(activity.getWindow().getDecorView(), AdapterView.class);
        assertNotNull("no grid", grid);
        assertEquals(count, grid.getCount());
        return grid;
    }

    static void tap(AdapterView<?> grid, int position) {
        // Uses position as both position and id and takes the child at that index, so the cells
        // tapped must be on screen from the first.
        grid.performItemClick(grid.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void getContentReturnsThePickedPhoto() throws Exception {
        threePhotos();
        Activity activity = start(PickerFolderActivity.class, new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"));
        AdapterView<?> grid = grid(activity, 3);
        // The title is read before the tap; the result must name it as filename, and the file
        // behind the returned URI must be the title plus ".jpg".
        String first = ((GalleryMedia) grid.getItemAtPosition(1)).getTitle();
        tap(grid, 1);
        awaitFinish(activity);
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("image/jpeg", result.getType());
        assertEquals(first, result.getStringExtra("filename"));
        assertEquals(new File(path(result.getData())).getName(), first + ".jpg");
        assertEquals("COLLECTION_TIMELINE_MEDIAS", result.getStringExtra("collection_type"));
    }

    @Test
    public void backCancelsThePick() throws Exception {
        threePhotos();
        Activity activity = start(PickerFolderActivity.class, new Intent(Intent.ACTION_PICK).setType("image/*"));
        grid(activity, 3);
        // Back with nothing picked must finish with RESULT_CANCELED.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, Shadows.shadowOf(activity).getResultCode());
    }

    @Test
    public void allowMultipleReturnsClipDataOfThePicked() throws Exception {
        threePhotos();
        Activity activity = start(PickerFolderActivity.class,
                new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        AdapterView<?> grid = grid(activity, 3);
        tap(grid, 0);
        tap(grid, 2);
        // In these tests the footer control with id 4 ends a multi-pick and makes the picker
        // answer.
        tapControl(activity.getWindow().getDecorView(), 4);
        awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        ClipData clip = Shadows.shadowOf(activity).getResultIntent().getClipData();
        assertEquals(2, clip.getItemCount());
        // The ClipData items follow the tap order, 0 then 2.
        assertEquals(((GalleryMedia) grid.getItemAtPosition(0)).getDataPath(), path(clip.getItemAt(0).getUri()));
        assertEquals(((GalleryMedia) grid.getItemAtPosition(2)).getDataPath(), path(clip.getItemAt(1).getUri()));
    }

    @Test
    public void selectAllAndTapsStopAtTheMaxCount() throws Exception {
        threePhotos();
        // With max_pick 2 and three photos, the third tap is refused, and select all must also
        // stop at two.
        Intent intent = new Intent("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS").setType("image/*").putExtra("max_pick", 2);
        Activity activity = start(PickerFolderActivity.class, intent);
        AdapterView<?> grid = grid(activity, 3);
        tap(grid, 0);
        tap(grid, 1);
        tap(grid, 2); // over the max: refused
        tapControl(activity.getWindow().getDecorView(), 4);
        awaitFinish(activity);
        ArrayList<Uri> picked = Shadows.shadowOf(activity).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, picked.size());

        // A second picker from a copy of the same intent checks the select-all path apart from the
        // taps.
        Activity second = start(PickerFolderActivity.class, new Intent(intent));
        grid = grid(second, 3);
        Shadows.shadowOf(second).clickMenuItem(CommonLocalMenuID.SELECT_ALL);
        tapControl(second.getWindow().getDecorView(), 4);
        awaitFinish(second);
        assertEquals(2, Shadows.shadowOf(second).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void reopenedWithTheReturnedRecordKeepsThePreselectedPicked() throws Exception {
        threePhotos();
        Intent intent = new Intent("com.htc.HTCAlbum.action.MULTIPLE_ITEMS_PICKER_FROM_COLLECTIONS").setType("image/*")
                .putExtra("key_request_cancel_result", true);
        Activity first = start(PickerFolderActivity.class, new Intent(intent));
        AdapterView<?> grid = grid(first, 3);
        GalleryMedia preselected = (GalleryMedia) grid.getItemAtPosition(0);
        tap(grid, 0);
        first.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(5222, Shadows.shadowOf(first).getResultCode());

        // the caller opens the picker again with the record it got back and its pre-selection
        ArrayList<Uri> preselect = new ArrayList<>();
        preselect.add(preselected.getUri());
        // The second picker gets the first one's result extras plus preselect_uris; nothing is
        // tapped, so its one picked item must be the preselected photo.
        Activity second = start(PickerFolderActivity.class, new Intent(intent)
                .putExtras(Shadows.shadowOf(first).getResultIntent())
                .putParcelableArrayListExtra("preselect_uris", preselect));
        grid(second, 3);
        tapControl(second.getWindow().getDecorView(), 4);
        awaitFinish(second);
        ArrayList<Uri> picked = Shadows.shadowOf(second).getResultIntent().getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, picked.size());
        assertEquals(preselected.getDataPath(), path(picked.get(0)));
    }

    @Test
    public void pickDeleteDeletesThePickedAndAnswers() throws Exception {
        threePhotos();
        Activity activity = start(PickerDeleteActivity.class, new Intent("com.htc.album.ACTION_PICK_DELETE"));
        AdapterView<?> grid = grid(activity, 3);
        String picked = ((GalleryMedia) grid.getItemAtPosition(1)).getDataPath();
        tap(grid, 1);
        tapControl(activity.getWindow().getDecorView(), 4);
        awaitFinish(activity);
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        // The default of true makes a missing extra fail the check as well.
        assertFalse(result.getBooleanExtra("return_can_not_delete", true));
        ArrayList<GalleryMedia> deleted = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(1, deleted.size());
        assertEquals(picked, deleted.get(0).getDataPath());
        // The picked photo must be gone from disk, not only from the result list.
        assertFalse(new File(picked).exists());
    }
}
