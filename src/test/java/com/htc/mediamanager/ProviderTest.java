/*
 * Exercises the mediamanager provider through the application's ContentResolver, after
 * Storage.start has granted the permissions and started the host. The first test takes one media
 * row and one group row through insert, query, update and delete, then runs two of the provider's
 * call commands. The second test inserts into the own copy alone and checks that an unknown path
 * is refused.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManagerStore;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider "mediamanager" through the ContentResolver. */
@RunWith(RobolectricTestRunner.class)
public class ProviderTest {

    @Test
    public void mediaAndCollectionRowsThroughTheResolver() throws Exception {
        Application app = Storage.start();
        ContentResolver cr = app.getContentResolver();
        File photo = Storage.file("DCIM/Camera/IMG_1.jpg");

        // media: the row goes to the media store first, then into the own copy with the own columns
        ContentValues v = new ContentValues();
        v.put("_data", photo.getPath());
        v.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        v.put("mime_type", "image/jpeg");
        v.put("favorite", 1);
        Uri row = cr.insert(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, v);
        assertNotNull(row);
        // The id taken from the returned uri is the one the own copy answers to in the _id query
        // below.
        long id = ContentUris.parseId(row);
        try (Cursor c = cr.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, new String[] {"_data", "favorite"},
                "_id=?", new String[] {String.valueOf(id)}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(photo.getPath(), c.getString(0));
            assertEquals(1, c.getInt(1));
        }
        ContentValues fav = new ContentValues();
        fav.put("favorite", 0);
        // Updating through the row uri, with no selection, changes exactly that one row.
        assertEquals(1, cr.update(row, fav, null, null));
        try (Cursor c = cr.query(row, new String[] {"favorite"}, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(0, c.getInt(0));
        }
        assertEquals(1, cr.delete(row, null, null));
        // After the delete, no row with that id is left.
        try (Cursor c = cr.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, null, "_id=" + id, null, null)) {
            assertEquals(0, c.getCount());
        }

        // collections: a user album row in "groups"
        Uri groups = Uri.parse("content://mediamanager/groups");
        ContentValues g = new ContentValues();
        // group_id is the key the later query selects on; the update through the returned uri
        // changes that row's name to Holiday.
        g.put("group_id", "g1");
        g.put("name", "Trip");
        g.put("filter", 0);
        Uri group = cr.insert(groups, g);
        assertNotNull(group);
        g.put("name", "Holiday");
        assertEquals(1, cr.update(group, g, null, null));
        try (Cursor c = cr.query(groups, new String[] {"name"}, "group_id=?", new String[] {"g1"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Holiday", c.getString(0));
        }
        assertEquals(1, cr.delete(group, null, null));

        // call
        Bundle version = cr.call(Uri.parse("content://mediamanager"), "MMP_CALL_COMMAND_GET_VERSION", null, null);
        // The version comes back as a float stored under the command's own name, compared with
        // zero tolerance.
        assertEquals(1.6f, version.getFloat("MMP_CALL_COMMAND_GET_VERSION"), 0f);
        Bundle lost = cr.call(Uri.parse("content://mediamanager"), "MMP_CALL_COMMAND_GET_LOST_PERMISSION", null, null);
        // With the storage permission granted by Storage.start, the lost-permission list is
        // present and empty.
        assertEquals(0, lost.getStringArrayList("MMP_CALL_COMMAND_GET_LOST_PERMISSION_RESULT").size());
    }

    /** insertdata=false writes the own copy only, the media store stays untouched; an unknown table is refused. */
    @Test
    public void ownCopyOnlyInsertAndUnknownTable() throws Exception {
        ContentResolver cr = Storage.start().getContentResolver();
        ContentValues v = new ContentValues();
        // The id is given explicitly, and the returned uri carries the same 77 back.
        v.put("_id", 77);
        v.put("_data", "/sd/x.jpg");
        v.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        Uri row = cr.insert(MediaManagerStore.Files.EXTERNAL_CONTENT_URI.buildUpon()
                .appendQueryParameter("insertdata", "false").build(), v);
        assertEquals(77, ContentUris.parseId(row));
        // The check goes through the platform's own files uri, not through the provider's.
        try (Cursor c = cr.query(Uri.parse("content://media/external/file"), null, "_data=?", new String[] {"/sd/x.jpg"}, null)) {
            assertEquals(0, c.getCount());
        }
        try {
            // The provider throws IllegalStateException for a path it doesn't know, and here the
            // resolver passes that exception on to the caller.
            cr.query(Uri.parse("content://mediamanager/nothing"), null, null, null, null);
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
