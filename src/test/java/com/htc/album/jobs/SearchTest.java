/*
 * Runs a search end to end. The test sets up a fake geocoder place and a set of photos, types a
 * keyword, sends it, and reads the result list back as "type:name:source" strings with rows().
 * Those strings are compared with an expected grouping. search() builds the screen and submits the
 * keyword, and open() taps a result and starts the thumbnail screen its intent names. The steps
 * must run in order: place names cached first, the first search destroyed before a photo is
 * tagged, then a second search that shows the extra groups.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;

import com.htc.album.AlbumSearch.ActivityMainSearch;
import com.htc.album.TabPluginDevice.ActivityMainLocalThumbnail;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationThumbnail;
import com.htc.album.helper.GallerySettingsHelper;
import com.htc.album.host.ShadowHostGeocoder;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

/** Search by keyword, results grouped, "more", open a result. */
@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Flattens every adapter item into "type:displayName:sourceType", so a whole result list can
     * be compared as one string. Every item must be an AlbumCollection, or the cast throws
     * ClassCastException.
     */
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
        // Four album folders match "paris", but the first result shows only three, which leaves
        // one for "More albums" to reveal. Only p0.jpg has the geocoder place's coordinates after
        // "@", and n0.jpg has none.
        Gallery.photos("Pictures/Paris/a0.jpg", "Pictures/Paris 2/a1.jpg", "Pictures/Paris 3/a2.jpg", "Pictures/Paris 4/a3.jpg",
                "DCIM/Camera/p0.jpg@48.8566,2.3522", "DCIM/Camera/n0.jpg");
        LocationTest.cities(); // the places were named once (location views), as the search's location cache needs
        GallerySettingsHelper.setAutoRetrieveEnabled(RuntimeEnvironment.getApplication(), true); // the Events tips' "retrieve names" ticked
        ActivityController<ActivityMainSearch> searchCtl = search("paris");
        Activity search = searchCtl.get();
        // First result: the albums header, three matching albums and the "More albums" row (source
        // 0), then an untitled header and the city row (source 3). There are no timeline or tags
        // groups yet, since no event is named and nothing is tagged.
        String expected = "[collection_album_separator:ALBUMS:0, collection_regular_bucket:Paris:0, collection_regular_bucket:Paris 2:0,"
                + " collection_regular_bucket:Paris 3:0, collection_album_more:More albums:0, collection_album_separator::3,"
                + " collection_location_city:Paris:3]";
        // The list fills asynchronously, so frames are pumped until the rows match instead of
        // asserting at once. The ListView is looked up anew each time because it may not exist on
        // the first frames.
        AlbumGrid.waitFor(Gallery::frame, () -> expected.equals(rows(Gallery.find(search.getWindow().getDecorView(), ListView.class)).toString()));
        ListView list = Gallery.find(search.getWindow().getDecorView(), ListView.class);
        assertEquals(expected, rows(list).toString());
        // In the expected list, position 4 is the "More albums" row: 0 is the header and 1 to 3
        // are the albums.
        list.performItemClick(null, 4, 4); // "More albums"
        // Pumps frames until Paris 4 appears or WAIT_MS runs out. If the wait timed out, the
        // assertions below print the list.
        for (long end = System.currentTimeMillis() + AlbumGrid.WAIT_MS; (!rows(list).contains("collection_regular_bucket:Paris 4:0")) && System.currentTimeMillis() < end; ) Gallery.frame();
        List<String> all = rows(list);
        // Paris 4 takes position 4, where "More" was, and the list stays at seven rows. So the
        // more row is replaced rather than added to.
        assertEquals(all.toString(), "collection_regular_bucket:Paris 4:0", all.get(4));
        assertEquals(all.toString(), 7, all.size());
        // After the expansion, position 6 is the city row.
        list.performItemClick(null, 6, 6); // the place
        Gallery.frame();
        Intent next = Shadows.shadowOf(search).getNextStartedActivity();
        assertEquals(ActivityMainLocationThumbnail.class.getName(), next.getComponent().getClassName());
        assertEquals("SceneLocationThumbnail2D", next.getStringExtra("goto_scene"));
        // The place screen is built from the captured intent, and its grid should hold only the
        // one photo taken at that place.
        Activity place = Gallery.allow(Robolectric.buildActivity(ActivityMainLocationThumbnail.class, next).setup().get());
        assertEquals(1, Gallery.waitForGrid(place, 1).getAdapter().getCount());

        // the search named the event (its place, from the geocoder); a photo tagged "Paris trip"; a new search groups all four
        AlbumGrid.waitFor(Gallery::frame, () -> PlaceNamesTest.cache().contains("Paris, France@4886,235"));
        searchCtl.pause().stop().destroy();
        // Tags the first photo of Paris 4, so the next search has a user tag to find.
        Activity grid = AlbumGrid.openGrid(AlbumGrid.album("Paris 4"));
        TagsTest.tagItem(grid, 0, "Paris trip");
        VirtualAlbumTest.close(grid);
        Activity again = search("paris").get();
        // Albums and city are unchanged. New are a TIMELINE group (source 1) with the event named
        // after its place, and a TAGS group (source 5) with the user tag.
        String grouped = "[collection_album_separator:ALBUMS:0, collection_regular_bucket:Paris:0, collection_regular_bucket:Paris 2:0,"
                + " collection_regular_bucket:Paris 3:0, collection_album_more:More albums:0, collection_album_separator:TIMELINE:1,"
                + " collection_timeline_moment:Paris, France:1, collection_album_separator::3, collection_location_city:Paris:3,"
                + " collection_album_separator:TAGS:5, collection_cloudtag_user:Paris trip:5]";
        AlbumGrid.waitFor(Gallery::frame, () -> grouped.equals(rows(Gallery.find(again.getWindow().getDecorView(), ListView.class)).toString()));
        ListView found = Gallery.find(again.getWindow().getDecorView(), ListView.class);
        assertEquals(grouped, rows(found).toString());
        // Position 6 is the moment row: 0 ALBUMS, 1 to 3 albums, 4 more, 5 TIMELINE.
        Activity event = open(again, found, 6, "TimelineThumbnail2D");
        // The event grid holds six items, one for each photo created above.
        assertEquals(6, Gallery.waitForGrid(event, 6).getAdapter().getCount());
        VirtualAlbumTest.close(event);
        // Position 10 is the user tag row, and its grid holds only the one tagged photo.
        Activity tag = open(again, found, 10, "SceneTagPhotoThumbnail2D");
        assertEquals(1, Gallery.waitForGrid(tag, 1).getAdapter().getCount());
        VirtualAlbumTest.close(tag);
    }

    /** A search screen started, the keyword typed and sent from the keyboard. */
    static ActivityController<ActivityMainSearch> search(String keyword) throws Exception {
        Intent intent = new Intent().setClass(RuntimeEnvironment.getApplication(), ActivityMainSearch.class);
        // Builds the activity and runs it through its setup lifecycle. Allowing and one frame must
        // come before the search box is looked up.
        ActivityController<ActivityMainSearch> ctl = Robolectric.buildActivity(ActivityMainSearch.class, intent).setup();
        Gallery.allow(ctl.get());
        Gallery.frame();
        AutoCompleteTextView box = Gallery.find(ctl.get().getWindow().getDecorView(), AutoCompleteTextView.class);
        assertNotNull(box);
        box.setText(keyword);
        // Sends the editor action the keyboard's search key would send, after the text is in the
        // box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // Returns the controller, not the activity, so a caller can pause, stop and destroy it
        // before starting another search.
        return ctl;
    }

    /** A tap on a result: the thumbnail screen it asks for, started. */
    static Activity open(Activity search, ListView list, int pos, String scene) throws Exception {
        // The tap passes a null view and uses the position as the id too. The click has to be
        // followed by a frame before the started intent can be read.
        list.performItemClick(null, pos, pos);
        Gallery.frame();
        Intent next = Shadows.shadowOf(search).getNextStartedActivity();
        // Every result opened through here must go to the local thumbnail activity. The scene
        // extra tells which kind of grid it shows.
        assertEquals(ActivityMainLocalThumbnail.class.getName(), next.getComponent().getClassName());
        assertEquals(scene, next.getStringExtra("goto_scene"));
        return Gallery.allow(Robolectric.buildActivity(ActivityMainLocalThumbnail.class, next).setup().get());
    }
}
