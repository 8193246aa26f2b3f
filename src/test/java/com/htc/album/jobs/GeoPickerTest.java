/*
 * Checks that the geo-photo picker lists only geotagged photos and returns the chosen one with its
 * coordinates. Three photos are written, two with EXIF GPS tags, and the host is started with
 * permissions granted. The test waits for a two-item grid, taps the Sydney photo wherever it
 * lands, and reads the picker's result intent.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.media.ExifInterface;
import android.widget.AdapterView;

import com.htc.album.picker.PickerGeoPhotoActivity;
import com.htc.opensense2.album.util.GalleryMedia;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** Pick a geotagged photo for another app. */
@RunWith(RobolectricTestRunner.class)
public class GeoPickerTest {

    /**
     * The values are EXIF rational triples "degrees/1,minutes/1,seconds/1", and the ref letters
     * give the sign. For example, "33/1,52/1,0/1" with "S" is -(33 + 52/60) = -33.8667.
     */
    private static void geotag(File jpeg, String lat, String latRef, String lng, String lngRef) throws Exception {
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, lat);
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, latRef);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, lng);
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lngRef);
        exif.saveAttributes();
    }

    @Test
    public void geotaggedPhotoComesBackWithItsPlace() throws Exception {
        geotag(PickerTest.jpeg("DCIM/Camera", "one.jpg", Color.RED), "48/1,51/1,0/1", "N", "2/1,21/1,0/1", "E");
        PickerTest.jpeg("DCIM/Camera", "two.jpg", Color.BLUE);
        geotag(PickerTest.jpeg("DCIM/Camera", "three.jpg", Color.GREEN), "33/1,52/1,0/1", "S", "151/1,12/1,0/1", "E");
        // Three photos are passed although the picker must show only two. two.jpg has no GPS tags,
        // so a grid of two shows that it is left out.
        AlbumGrid.startHostGranted(3);
        Activity activity = PickerTest.start(PickerGeoPhotoActivity.class, new Intent("com.htc.album.ACTION_PICK_GEO_PHOTO"));
        AdapterView<?> grid = PickerTest.grid(activity, 2);
        // The grid's order is not fixed by the test, so the Sydney index is found from the title
        // at position 0.
        int sydney = "three".equals(((GalleryMedia) grid.getItemAtPosition(0)).getTitle()) ? 0 : 1;
        PickerTest.tap(grid, sydney);
        PickerTest.awaitFinish(activity);
        Intent result = Shadows.shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
        assertEquals("three.jpg", new File(PickerTest.path(result.getData())).getName());
        // 151°12' E is 151 + 12/60 = 151.2. Both checks allow 1e-3 for rounding in the conversion
        // from rationals to decimals.
        assertEquals(-33.8667, result.getDoubleExtra("latitude", 0), 1e-3);
        assertEquals(151.2, result.getDoubleExtra("longitude", 0), 1e-3);
    }
}
