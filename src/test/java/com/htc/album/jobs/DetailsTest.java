/*
 * Drives the photo details dialog through the full-screen viewer, and DetailDlgActivity through
 * its launch intent, then checks the dialog's texts, the files on disk and the media store rows.
 * The viewer tests start the host with copied sample media, open a folder view and select the same
 * options item to bring up the dialog, then wait for it. renameInDetails bundles those steps with
 * typing a title and confirming. Results are judged by texts collected from the dialog, by toasts
 * read through waitToast, and by displayName's query of the external files table, which ties a
 * rename on disk to its row.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.view.Window;
import android.widget.EditText;

import com.htc.album.DetailDlgActivity;
import com.htc.album.host.Host;
import com.htc.album.host.ShadowHostGeocoder;

import java.io.File;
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
import org.robolectric.shadows.ShadowToast;

/** The details dialog of a photo (size, resolution, EXIF, location, rename) and DetailDlgActivity. */
@RunWith(RobolectricTestRunner.class)
public class DetailsTest {

    @Test
    public void detailsShowExifAndAddressAndRenameFileAndRow() throws Exception {
        // a geotagged photo taken by a known camera
        File dir = FullscreenTest.media("p2.jpg");
        // The tags are written into the copied file before FullscreenTest.startWithMedia runs, so
        // the photo carries them from the start.
        ExifInterface exif = new ExifInterface(new File(dir, "DCIM/Camera/p2.jpg").getPath());
        exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Cam 1");
        // Degrees, minutes and seconds as rationals: 25/1, 2/1, 0/1 is 25 + 2/60 = 25.0333…, which
        // the assertion below expects as 25.03333282470703. The longitude below is 121 + 33/60 =
        // 121.55.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "25/1,2/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "121/1,33/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
        exif.saveAttributes();
        ShadowHostGeocoder.place(25.033, 121.55, "Taipei", "TW", "Taiwan");
        FullscreenTest.startWithMedia(dir, 1);
        File p2 = new File(FullscreenTest.dataPath("p2.jpg"));
        ActivityController<? extends Activity> ctl = FullscreenTest.viewFolder("p2.jpg");
        FullscreenTest.loaded(ctl.get(), 1);
        ctl.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(11));
        AlertDialog details = (AlertDialog) FullscreenTest.waitDialog(null);
        // The address is waited for on its own, settling the host between checks, and only then
        // are the other texts read.
        AlbumGrid.waitFor(() -> Host.settle(10), () -> FullscreenTest.texts(details).contains("Taipei, Taiwan"));
        List<String> texts = FullscreenTest.texts(details);
        assertTrue(texts.toString(), texts.contains("320x240") && texts.contains("1.49 kB")
                && texts.contains("Maker") && texts.contains("Cam 1") && texts.contains("25.03333282470703"));
        // the address row (the geocoder's address line), right before the latitude row
        assertEquals(texts.toString(), texts.indexOf("Latitude") - 2, texts.indexOf("Location"));
        assertEquals(texts.toString(), "Taipei, Taiwan", texts.get(texts.indexOf("Location") + 1));

        // rename: the user edits the title and confirms
        EditText title = details.findViewById(com.htc.album.R.id.details_image_title);
        // The title is typed without an extension, and the renamed file checked below keeps .jpg.
        title.requestFocus();
        title.setText("harbour");
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        File renamed = new File(p2.getParentFile(), "harbour.jpg");
        // Waits for both sides of the rename: the file moved within its folder and the media store
        // row showing harbour.jpg. Either one alone keeps the loop running.
        AlbumGrid.waitFor(() -> Host.settle(10), () -> renamed.exists() && !p2.exists() && "harbour.jpg".equals(displayName(renamed)));
        assertTrue(renamed.exists());
        assertFalse(p2.exists());
        // Queries the external files table by the new path; finding a row there shows that the
        // row's path followed the file.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_display_name"}, "_data=?", new String[] {renamed.getPath()}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("harbour.jpg", c.getString(0));
        }
    }

    /** After the media store has scanned both photos, each photo's details show its own camera model. */
    @Test
    public void eachPhotoShowsItsOwnCameraModel() throws Exception {
        File dir = FullscreenTest.media("p1.jpg", "p2.jpg");
        // Each photo gets its own model, Cam p1.jpg or Cam p2.jpg, so a dialog that mixed up the
        // photos would show the wrong model or both.
        for (String name : new String[] {"p1.jpg", "p2.jpg"}) {
            ExifInterface exif = new ExifInterface(new File(dir, "DCIM/Camera/" + name).getPath());
            exif.setAttribute(ExifInterface.TAG_MODEL, "Cam " + name);
            exif.saveAttributes();
        }
        FullscreenTest.startWithMedia(dir, 2);
        Dialog details = null;
        for (String name : new String[] {"p1.jpg", "p2.jpg"}) {
            ActivityController<? extends Activity> ctl = FullscreenTest.viewFolder(name);
            FullscreenTest.selected(ctl.get(), 2, name);
            ctl.get().onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(11));
            // The first round passes null and the second passes the dialog from the round before,
            // which has already been dismissed.
            details = FullscreenTest.waitDialog(details);
            List<String> texts = FullscreenTest.texts(details);
            // Exactly one text may start with "Cam ", which rules out the other photo's model
            // showing in this dialog.
            assertTrue(texts.toString(), texts.contains("Cam " + name) && texts.stream().filter(t -> t.startsWith("Cam ")).count() == 1);
            details.dismiss();
            // The viewer is torn down before the next round opens a new one on the other photo.
            ctl.pause().stop().destroy();
        }
    }

    @Test
    public void detailDlgActivityShowsTheDetailsGivenAsExtras() throws Exception {
        // CreateExtraParam builds the launch intent from seventeen positional strings; the ones
        // this test does not check are left empty.
        Intent intent = new com.htc.album.TabPluginDLNA.DetailDlgParams().CreateExtraParam("caller", "remote", "/server/photos/boat.jpg", "image",
                "2016-05-01", "2048", "640x480", "image/jpeg", "none", "Maker", "Cam 1", "", "", "", "", "boat.jpg", "");
        assertEquals("com.htc.album.action.LAUNCH_DetailsView", intent.getAction());
        // The intent only names an action, so the class is set to launch DetailDlgActivity
        // directly.
        intent.setClass(RuntimeEnvironment.getApplication(), DetailDlgActivity.class);
        Robolectric.buildActivity(DetailDlgActivity.class, intent).setup();
        Dialog d = FullscreenTest.waitDialog(null);
        List<String> texts = FullscreenTest.texts(d);
        assertTrue(texts.toString(), texts.contains("boat.jpg") && texts.contains("/server/photos/boat.jpg")
                && texts.contains("2016-05-01") && texts.contains("640x480"));
    }

    /** DetailDlgActivity given only some of the extras: the others count as unknown. */
    @Test
    public void detailDlgActivityShowsTheExtrasGivenWhenOthersAreMissing() throws Exception {
        // Only the source, path, mode and file name are supplied; the dialog must still open and
        // show the name and path.
        Intent intent = new Intent("com.htc.album.action.LAUNCH_DetailsView").putExtra("SOURCE", "remote")
                .putExtra("FILEPATH", "/server/photos/boat.jpg").putExtra("MODE", "image").putExtra("FILENAME", "boat.jpg")
                .setClass(RuntimeEnvironment.getApplication(), DetailDlgActivity.class);
        Robolectric.buildActivity(DetailDlgActivity.class, intent).setup();
        List<String> texts = FullscreenTest.texts(FullscreenTest.waitDialog(null));
        assertTrue(texts.toString(), texts.contains("boat.jpg") && texts.contains("/server/photos/boat.jpg"));
    }

    /** Rename rules: an empty name and the name of another file leave both files as they were. */
    @Test
    public void renameRefusesAnEmptyNameAndAnExistingName() throws Exception {
        FullscreenTest.startWithMedia("p1.jpg", "p2.jpg");
        File p1 = new File(FullscreenTest.dataPath("p1.jpg"));
        File p2 = new File(FullscreenTest.dataPath("p2.jpg"));
        long p1Size = p1.length();
        ActivityController<? extends Activity> ctl = FullscreenTest.viewFolder("p2.jpg");
        FullscreenTest.loaded(ctl.get(), 2);

        // A name made only of a space counts as empty: the toast asks for a name and p2 stays in
        // place.
        renameInDetails(ctl.get(), null, " ");
        assertEquals("Enter a name.", waitToast());
        assertTrue(p2.exists());

        // The dialog from the first attempt is passed in. p1 is the other photo's name, so the
        // rename must be refused rather than overwrite it, which the unchanged size of p1
        // confirms.
        renameInDetails(ctl.get(), ShadowDialog.getLatestDialog(), "p1");
        assertEquals("A file with this name already exists.", waitToast());
        assertTrue(p2.exists());
        assertEquals(p1Size, p1.length());
    }

    /** Rename of a photo that the media store and its copy list under another name leaves the photo in its folder. */
    @Test
    public void renameOfAPhotoListedUnderAnotherNameKeepsItInItsFolder() throws Exception {
        FullscreenTest.startWithMedia("p2.jpg");
        File p2 = new File(FullscreenTest.dataPath("p2.jpg"));
        android.content.ContentValues name = new android.content.ContentValues();
        name.put("_display_name", "holiday.jpg");
        // Both stores get the same display name for p2's path, so the photo is listed as
        // holiday.jpg while the file is still named p2.jpg.
        for (String store : new String[] {"content://media/external/file", "content://mediamanager/media/external/file"}) {
            RuntimeEnvironment.getApplication().getContentResolver().update(android.net.Uri.parse(store), name, "_data=?", new String[] {p2.getPath()});
        }
        ActivityController<? extends Activity> ctl = FullscreenTest.viewFolder("p2.jpg");
        FullscreenTest.loaded(ctl.get(), 1);

        renameInDetails(ctl.get(), null, "harbour");
        // The latest dialog is the rename's progress; once it is no longer showing, the rename has
        // finished one way or the other.
        AlbumGrid.waitFor(() -> Host.settle(10), () -> !ShadowDialog.getLatestDialog().isShowing());   // the rename's progress
        assertTrue(p2.exists());
        // The folder above p2's folder must list only Camera, so no other folder was created for
        // the photo.
        assertEquals(java.util.Arrays.asList("Camera"), java.util.Arrays.asList(p2.getParentFile().getParentFile().list()));
    }

    /** DetailDlgActivity: values marked unknown get no row, a video shows its duration; an unknown source closes the activity. */
    @Test
    public void detailDlgActivityLeavesOutUnknownValuesAndClosesOnUnknownSource() throws Exception {
        com.htc.album.TabPluginDLNA.DetailDlgParams params = new com.htc.album.TabPluginDLNA.DetailDlgParams();
        // One marker string stands in for every value meant to be unknown, and the assertions
        // below require it never to appear as text.
        String u = "unknown-03302ac8-7d1b-4e94-9e04-05acc17ddc9a";
        // 65 is the duration argument; the dialog shows it as 1:05, that is 65 seconds as minutes
        // and seconds.
        Intent video = params.CreateExtraParam("caller", "remote", "/server/clips/sea.mp4", "video", u, "4096", u, "video/mp4",
                u, u, u, "65", u, u, u, "sea.mp4", u).setClass(RuntimeEnvironment.getApplication(), DetailDlgActivity.class);
        Robolectric.buildActivity(DetailDlgActivity.class, video).setup();
        List<String> texts = FullscreenTest.texts(FullscreenTest.waitDialog(null));
        assertTrue(texts.toString(), texts.contains("sea.mp4") && texts.contains("1:05"));
        assertFalse(texts.toString(), texts.contains("Resolution") || texts.contains("Date") || texts.contains(u));

        // Same path, but the source is cloud and every other value unknown; the activity is
        // finishing right after setup.
        Intent other = params.CreateExtraParam("caller", "cloud", "/server/clips/sea.mp4", "video", u, u, u, u, u, u, u, u, u, u, u, u, u)
                .setClass(RuntimeEnvironment.getApplication(), DetailDlgActivity.class);
        assertTrue(Robolectric.buildActivity(DetailDlgActivity.class, other).setup().get().isFinishing());
    }

    /**
     * Opens the details dialog from the viewer's options menu, types the given name into the title
     * field and confirms. previous is the dialog from an earlier call, or null on the first call.
     */
    private static void renameInDetails(Activity activity, Dialog previous, String name) throws Exception {
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, new RoboMenuItem(11));
        AlertDialog details = (AlertDialog) FullscreenTest.waitDialog(previous);
        EditText title = details.findViewById(com.htc.album.R.id.details_image_title);
        title.requestFocus();
        title.setText(name);
        details.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    private static String displayName(File file) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Files.getContentUri("external"),
                new String[] {"_display_name"}, "_data=?", new String[] {file.getPath()}, null)) {
            // Returns null when no files row has this path, for example before the media store has
            // caught up with a rename.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static String waitToast() throws Exception {
        AlbumGrid.waitFor(() -> Host.settle(10), () -> ShadowToast.getTextOfLatestToast() != null);
        String text = ShadowToast.getTextOfLatestToast();
        // Clearing the toast record makes the next waitToast wait for a new toast instead of
        // returning this text again.
        ShadowToast.reset();
        return text;
    }
}
