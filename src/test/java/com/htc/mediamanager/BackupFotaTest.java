/*
 * Checks two ways the media manager keeps its data. The first test inserts a group row, backs it
 * up with MCPBackupAgent into a Robolectric output, deletes all groups, and replays the captured
 * entities through onRestore, expecting the name back unchanged. The second binds
 * FotaMigrationService, places a database file under fota in the app's data directory and calls
 * onMigrate through the binder interface. It expects the file moved into databases, and a path
 * that escapes the data directory refused.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.backup.BackupDataInput;
import android.app.backup.BackupDataOutput;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;

import com.htc.album.host.Host;
import com.htc.htcmigration.IMigrationService;
import com.htc.mediamanager.backup.MCPBackupAgent;
import com.htc.sense.gallery.FotaMigrationService;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.BackupDataEntity;
import org.robolectric.shadows.BackupDataInputBuilder;
import org.robolectric.shadows.BackupDataOutputFactory;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Backup then restore by MCPBackupAgent; firmware-update migration by the bound FotaMigrationService. */
@RunWith(RobolectricTestRunner.class)
public class BackupFotaTest {
    private static final Uri GROUPS = Uri.parse("content://mediamanager/groups");

    static MCPBackupAgent agent(Application app) {
        MCPBackupAgent agent = new MCPBackupAgent();
        // attach is not public, hence the reflective call; it must come before onCreate.
        ReflectionHelpers.callInstanceMethod(agent, "attach", ClassParameter.from(Context.class, app)); // as the backup framework does
        agent.onCreate();
        return agent;
    }

    private static String name(ContentResolver cr, String groupId) {
        try (Cursor c = cr.query(GROUPS, new String[] {"name"}, "group_id=?", new String[] {groupId}, null)) {
            // Returns null when no group has that id, so a failed restore shows up as a mismatch
            // against null.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void backupThenRestoreGivesTheGroupsBack() throws Exception {
        Application app = Storage.start();
        ContentResolver cr = app.getContentResolver();
        ContentValues v = new ContentValues();
        v.put("group_id", "va1");
        // The name contains a space and an ampersand, so a restore that alters such characters
        // fails the comparison.
        v.put("name", "Best & worst");
        v.put("filter", 1);
        cr.insert(GROUPS, v);

        BackupDataOutput out = BackupDataOutputFactory.newInstance();
        // The old-state and new-state descriptors are null; the test only captures the data
        // entities.
        agent(app).onBackup(null, out, null);
        BackupDataInputBuilder in = BackupDataInputBuilder.newBuilder();
        // Every entity the backup wrote is replayed, in order, into the restore input.
        for (BackupDataEntity e : shadowOf(out).getEntities()) in.addEntity(e);

        // Deleting every group first means a name found afterwards can only come from the restore.
        // The 1 passed to onRestore is the app version code.
        cr.delete(GROUPS, null, null);
        agent(app).onRestore(in.build(), 1, null);
        assertEquals("Best & worst", name(cr, "va1"));
    }

    @Test
    public void migrationMovesTheTemplateDatabase() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.bindable(FotaMigrationService.class);
        final AtomicReference<IBinder> binder = new AtomicReference<>();
        app.bindService(new Intent().setComponent(new ComponentName(app, FotaMigrationService.class)), new ServiceConnection() {
            public void onServiceConnected(ComponentName name, IBinder service) { binder.set(service); }
            public void onServiceDisconnected(ComponentName name) { }
        }, Context.BIND_AUTO_CREATE);
        // The connection callback runs on the main looper, so the looper is idled before binder is
        // read.
        ShadowLooper.idleMainLooper();
        // The parent of filesDir is the app's data directory, the root against which fota and
        // databases are resolved.
        File root = app.getFilesDir().getParentFile();
        File template = new File(root, "fota/com.htc.providers.mediacollection/databases/mediacollection.db");
        template.getParentFile().mkdirs();
        Files.write(template.toPath(), "old db".getBytes());

        // onMigrate gets the template folder relative to that root and returns 0 on success. The
        // file must then be at databases/mediacollection.db, and the fota folder must be gone.
        assertEquals(0, IMigrationService.Stub.asInterface(binder.get()).onMigrate("fota"));
        assertEquals("old db", new String(Files.readAllBytes(new File(root, "databases/mediacollection.db").toPath())));
        assertFalse(new File(root, "fota").exists());
        // a template outside the app's data is refused
        assertEquals(-1, IMigrationService.Stub.asInterface(binder.get()).onMigrate("../x"));
        assertTrue(root.isDirectory());
    }
}
