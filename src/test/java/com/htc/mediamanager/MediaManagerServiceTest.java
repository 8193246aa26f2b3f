/*
 * Exercises the client MediaManager against the service under Robolectric, on a media store that
 * Storage fills with the given file paths. Client records every listener callback. Grouping,
 * expand and search calls report their results through those callbacks, so each step clears the
 * matching Client field and waits with Storage.await for status 2003 before reading it. The tests
 * cover grouping, expanding, user albums (create, rename, hide, show), search, event-name
 * requests, and user albums whose ids are one inside the other.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Bundle;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CollectionName;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.retriever.virtualalbum.VirtualAlbumCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Collections through the client MediaManager bound to MMService. */
@RunWith(RobolectricTestRunner.class)
public class MediaManagerServiceTest {
    /** What the service reported to the client's listeners. */
    static class Client implements MediaManager.onMMServiceStatusListener, MediaManager.onGroupInfoChangeListener,
            MediaManager.onExpandResultListener, MediaManager.onSearchResultListener {
        /**
         * These fields are shared between the listener callbacks and the polling test, hence the
         * volatile flags and synchronized lists.
         */
        volatile boolean connected;
        final List<Collection> groups = Collections.synchronizedList(new ArrayList<Collection>());
        final List<MediaObject> items = Collections.synchronizedList(new ArrayList<MediaObject>());
        final List<Collection> found = Collections.synchronizedList(new ArrayList<Collection>());
        volatile int groupState, expandState, searchState;

        public void onServiceConnected() { connected = true; }
        public void onServiceDisconnected() { connected = false; }
        public void onServiceConnectionError(String reason) { }
        /**
         * Each update appends, so callers must clear groups before a new grouping or stale names
         * stay in the result.
         */
        public void onCollectionListUpdate(int t, ArrayList<Collection> l, int mode, int level, Bundle b) { groups.addAll(l); }
        public void onGroupStatusChanged(int t, int status, int level, Bundle b) { groupState = status; }
        public void onExpandResult(int t, ArrayList<MediaObject> l, int mode, Bundle b) { items.addAll(l); }
        public void onExpandStatusChanged(int t, int state, Bundle b) { expandState = state; }
        public void onCollectionUpdated(int t, Collection c, Bundle b) { }
        public void onSearchResult(int t, ArrayList<Collection> l, int mode, Bundle b) { found.addAll(l); }
        public void onSearchStatusChanged(int t, int status, Bundle b) { searchState = status; }
    }

    /**
     * Registers the Client for all four listener kinds before connect; idling the main looper
     * delivers the connection callback, so connected is true by the assert.
     */
    static MediaManager connect(Application app, Client client) {
        MediaManager mm = new MediaManager(app);
        mm.setMMServiceStatusListener(client);
        mm.setGroupInfoChangeListener(client);
        mm.setExpandResultListener(client);
        mm.setSearchResultListener(client);
        mm.connect();
        ShadowLooper.idleMainLooper();
        assertTrue(client.connected);
        return mm;
    }

    private static TreeSet<String> names(List<Collection> list) {
        TreeSet<String> names = new TreeSet<>();
        // Iterating a synchronized list must hold its lock, else a callback adding at the same
        // moment could break the loop.
        synchronized (list) {
            for (Collection c : list) names.add(c.getName());
        }
        return names;
    }

    /** The album list as the service groups it now (filter 0: shown albums only). */
    static TreeSet<String> albums(MediaManager mm, final Client client) throws Exception {
        // Both are reset first so the wait cannot pass on the 2003 left by an earlier grouping,
        // and the result holds only this run's albums.
        client.groups.clear();
        client.groupState = 0;
        mm.startGrouping(0, 1023, 7, null);
        Storage.await(() -> client.groupState == 2003);
        return names(client.groups);
    }

    /**
     * Returns the first collection with that name, or null when none matches.
     */
    static Collection named(List<Collection> list, String name) {
        synchronized (list) {
            for (Collection c : list) if (name.equals(c.getName())) return c;
        }
        return null;
    }

    @Test
    public void albumsExpandRenameHideShowSearch() throws Exception {
        Application app = Storage.start("DCIM/Camera/IMG_1.jpg", "DCIM/Camera/IMG_2.jpg", "Pictures/Trip/beach.jpg");
        Storage.scanFinished(app);
        final Client client = new Client();
        MediaManager mm = connect(app, client);

        // The DCIM/Camera folder is listed as Camera shots, and the Pictures/Trip folder by its
        // own name.
        assertEquals(new TreeSet<>(Arrays.asList("Camera shots", "Trip")), albums(mm, client));
        Collection trip = named(client.groups, "Trip");

        mm.expand(trip, 1023, null);
        Storage.await(() -> client.expandState == 2003);
        assertEquals(1, client.items.size());
        assertTrue(client.items.get(0).getDataPath().endsWith("Pictures/Trip/beach.jpg"));

        // a user album of the trip's photo, renamed
        Collection picks = mm.createCollection(4, null, "Picks", 7, null);
        // Returns 1 for the single photo id passed, beach.jpg.
        assertEquals(1, mm.addToCollection(new long[] {client.items.get(0).getId()}, picks, null));
        mm.renameCollection(picks, "Best", null);
        assertEquals(new TreeSet<>(Arrays.asList("Best", "Camera shots", "Trip")), albums(mm, client));

        // hidden with its folder, the photo leaves the user album too, which then is empty and not listed
        assertEquals(1, mm.hideCollections(Arrays.asList(trip), null));
        assertEquals(new TreeSet<>(Arrays.asList("Camera shots")), albums(mm, client));
        // Showing the folder again brings back both Trip and the Best album holding its photo.
        assertEquals(1, mm.showCollections(Arrays.asList(trip), null));
        assertEquals(new TreeSet<>(Arrays.asList("Best", "Camera shots", "Trip")), albums(mm, client));

        // The partial name Tri matches Trip only.
        mm.search("Tri", null);
        Storage.await(() -> client.searchState == 2003);
        assertEquals(new TreeSet<>(Arrays.asList("Trip")), names(client.found));
    }

    /** After a timeline grouping the client asks for the event names, with no extras as for the other calls. */
    @Test
    public void eventNamesRequestedWithoutExtras() throws Exception {
        Application app = Storage.start("DCIM/Camera/IMG_1.jpg");
        Storage.scanFinished(app);
        final Client client = new Client();
        MediaManager mm = connect(app, client);
        // The cache is enabled and a timeline grouping (type 1) has finished before the event
        // names for it are asked for with a null extras bundle.
        mm.enableCache(true);
        mm.startGrouping(1, 1023, 0, null);
        Storage.await(() -> client.groupState == 2003);
        assertTrue(mm.requestUpdateCollectionName(1, 0, null));
    }

    /** User albums whose ids (restored or migrated ones) are one inside the other: each shows and takes its own photos only. */
    @Test
    public void userAlbumWithAnIdInsideAnothersKeepsItsOwnItems() throws Exception {
        Application app = Storage.start("Pictures/Trip/a.jpg", "Pictures/Trip/b.jpg");
        Storage.scanFinished(app);
        final Client client = new Client();
        MediaManager mm = connect(app, client);
        albums(mm, client);
        mm.expand(named(client.groups, "Trip"), 1023, null);
        Storage.await(() -> client.expandState == 2003);
        // a and b are the Trip photos' ids, in the order the expansion reported them.
        long a = client.items.get(0).getId(), b = client.items.get(1).getId();
        // Group rows with ids 17 and 7 are written straight to the groups provider, then a goes
        // into 17 and b into 7, so one id's text lies inside the other's.
        for (String[] g : new String[][] {{"17", "Seventeen"}, {"7", "Seven"}}) {
            ContentValues v = new ContentValues();
            v.put("group_id", g[0]);
            v.put("name", g[1]);
            app.getContentResolver().insert(Uri.parse("content://mediamanager/groups"), v);
            assertEquals(1, mm.addToCollection(new long[] {g[0].equals("17") ? a : b}, new VirtualAlbumCollection(g[0], g[1]), null));
        }

        albums(mm, client);
        Collection seven = named(client.groups, "Seven");
        // Cleared so the wait sees this expansion end, not the 2003 of the earlier Trip expansion,
        // and so items holds only Seven's photos.
        client.items.clear();
        client.expandState = 0;
        mm.expand(seven, 1023, null);
        Storage.await(() -> client.expandState == 2003);
        // Seven must hold b alone: if its id matched 17 as well, a would show up too and the size
        // would be 2.
        assertEquals(1, client.items.size());
        assertEquals(b, client.items.get(0).getId());
        // the photo of "17" is added to "7" too
        assertEquals(1, mm.addToCollection(new long[] {a}, seven, null));
    }
}
