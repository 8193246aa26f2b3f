/*
 * Opens an album grid of photos, chooses the share entry of its menu and inspects the activities
 * the grid asks to start, which Robolectric records instead of launching. The first test checks
 * the intents offered to the share chooser. The second plays the chooser's answer back with
 * receiveResult and checks that the grid moves on to a picker. Both wait with AlbumGrid.waitFor
 * because the start is recorded some time after the menu call.
 */
package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Parcelable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/** Item actions of the grid's menus; the intents for other apps are recorded. */
@RunWith(RobolectricTestRunner.class)
public class ItemActionsTest {

    @Test
    public void shareFromTheGridMenu() throws Exception {
        File dir = AlbumGrid.album("Trip");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.jpeg(dir, "b.jpg", Color.GREEN);
        AlbumGrid.startHost(2);
        Activity grid = AlbumGrid.openGrid(dir);
        AlbumGrid.menu(grid, 1);
        // peek leaves the recorded intent in place, so the next line can take it with
        // getNextStartedActivity.
        AlbumGrid.waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent share = shadowOf(grid).getNextStartedActivity();
        assertNotNull(share);
        // the share chooser is offered one and several images, to the plain and the vendor's targets
        assertEquals("com.htc.lib1.cc.app.HtcShareActivity", share.getComponent().getClassName());
        List<String> actions = new ArrayList<>();
        for (Parcelable p : share.getParcelableArrayExtra("EXTRA_INTENT_LIST")) {
            Intent i = (Intent) p;
            if ("image/*".equals(i.getType())) actions.add(i.getAction());  // the album holds photos only
        }
        // containsAll tolerates extra actions and any order, so only the presence of single send,
        // multiple send and the collection share is checked.
        assertTrue(actions.containsAll(Arrays.asList(Intent.ACTION_SEND, Intent.ACTION_SEND_MULTIPLE, "com.htc.zero.SHARE_VIA_COLLECTION")));
    }

    /** The user picks a share target whose label is styled text: the grid goes on to pick the photos for it. */
    @Test
    public void shareToAnAppWithAStyledLabel() throws Exception {
        File dir = AlbumGrid.album("Trip");
        AlbumGrid.jpeg(dir, "a.jpg", Color.RED);
        AlbumGrid.startHost(1);
        // another app answering SEND for images, its label in bold
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Share");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        SpannableString label = new SpannableString("Notes");
        // A span over the whole text makes the label a styled CharSequence rather than a plain
        // String.
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, label.length(), 0);
        // addActivityIfNotPresent returns the activity's info, and its nonLocalizedLabel is set so
        // that the grid reads the styled label.
        pm.addActivityIfNotPresent(notes).nonLocalizedLabel = label;
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("image/*");
        // With this filter the package manager resolves SEND for images to the notes activity.
        pm.addIntentFilterForActivity(notes, filter);
        Activity grid = AlbumGrid.openGrid(dir);
        AlbumGrid.menu(grid, 1);
        AlbumGrid.waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent share = shadowOf(grid).getNextStartedActivity();
        // the chooser answers with the chosen app
        shadowOf(grid).receiveResult(share, Activity.RESULT_OK, new Intent().setComponent(notes));
        AlbumGrid.waitFor(() -> shadowOf(grid).peekNextStartedActivity() != null);
        Intent picker = shadowOf(grid).getNextStartedActivity();
        assertNotNull(picker);
        // The follow-up start is the single-item pick action, not a share sent straight to the
        // chosen app.
        assertEquals("com.htc.album.ACTION_PICK_NF_SINGLE_ITEM", picker.getAction());
    }
}
