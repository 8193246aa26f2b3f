package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.htc.album.AlbumSearch.ActivityMainSearch;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationThumbnail;
import com.htc.album.host.ShadowHostGeocoder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

/** Job 16: search by keyword, results grouped, "more", open a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    static List<String> rows(ListView list) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            AlbumCollection c = (AlbumCollection) list.getAdapter().getItem(i);
            out.add(c.getType() + ":" + c.getDisplayName() + ":" + c.getSourceType());
        }
        return out;
    }

    @Test
    public void keywordFindsGroupedResultsAndOpensOne() throws Exception {
        ShadowHostGeocoder.place(48.8566, 2.3522, "Paris", "FR", "France");
        Gallery.photos("Pictures/Paris/a0.jpg", "Pictures/Paris 2/a1.jpg", "Pictures/Paris 3/a2.jpg", "Pictures/Paris 4/a3.jpg",
                "DCIM/Camera/p0.jpg@48.8566,2.3522", "DCIM/Camera/n0.jpg");
        LocationTest.cities(); // the places were named once (location views), as the search's location cache needs
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityMainSearch.class);
        Activity search = Gallery.allow(Robolectric.buildActivity(ActivityMainSearch.class, intent).setup().get());
        Gallery.frame();
        AutoCompleteTextView box = Gallery.find(search.getWindow().getDecorView(), AutoCompleteTextView.class);
        assertNotNull(box);
        box.setText("paris");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        String expected = "[collection_album_separator:ALBUMS:0, collection_regular_bucket:Paris:0, collection_regular_bucket:Paris 2:0,"
                + " collection_regular_bucket:Paris 3:0, collection_album_more:More albums:0, collection_album_separator::3,"
                + " collection_location_city:Paris:3]";
        AlbumGrid.waitFor(Gallery::frame, () -> expected.equals(rows(Gallery.find(search.getWindow().getDecorView(), ListView.class)).toString()));
        ListView list = Gallery.find(search.getWindow().getDecorView(), ListView.class);
        assertEquals(expected, rows(list).toString());
        list.performItemClick(null, 4, 4); // "More albums"
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (!rows(list).contains("collection_regular_bucket:Paris 4:0")) && System.currentTimeMillis() < end; ) Gallery.frame();
        List<String> all = rows(list);
        assertEquals(all.toString(), "collection_regular_bucket:Paris 4:0", all.get(4));
        assertEquals(all.toString(), 7, all.size());
        list.performItemClick(null, 6, 6); // the place
        Gallery.frame();
        Intent next = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityMainLocationThumbnail.class.getName(), next.getComponent().getClassName());
        assertEquals("SceneLocationThumbnail2D", next.getStringExtra("goto_scene"));
        Activity place = Gallery.allow(Robolectric.buildActivity(ActivityMainLocationThumbnail.class, next).setup().get());
        assertEquals(1, Gallery.waitForGrid(place, 1).getAdapter().getCount());
    }
}
