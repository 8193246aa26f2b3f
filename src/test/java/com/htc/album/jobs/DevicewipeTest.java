package com.htc.album.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.helper.DevicewipeReceiver;

import hoststandin.DevicewipeSettingsProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device-wipe app's preference query, answered by DevicewipeReceiver. */
@RunWith(RobolectricTestRunner.class)
public class DevicewipeTest {
    /**
     * This must match the authority given to the provider in setUp, or rows() reaches no provider.
     */
    private static final Uri SETTINGS = Uri.parse("content://com.htc.devicewipe.provider.settings");
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.htc.devicewipe.provider.settings";
        // The provider is registered before each test, so the receiver's writes and the query in
        // rows() both reach it.
        Robolectric.buildContentProvider(DevicewipeSettingsProvider.class).create(info);
    }

    /**
     * Maps each row's preference name to its value for one query id. Every row must carry the
     * app's package name, and a name seen twice keeps its last value.
     */
    private Map<String, String> rows(String queryId) {
        Map<String, String> rows = new HashMap<>();
        try (Cursor c = mApp.getContentResolver().query(SETTINGS, null, "QUERY_ID=?", new String[] {queryId}, null)) {
            while (c.moveToNext()) {
                assertEquals(mApp.getPackageName(), c.getString(c.getColumnIndexOrThrow("PACKAGE_NAME")));
                rows.put(c.getString(c.getColumnIndexOrThrow("PREFERENCE_NAME")),
                        c.getString(c.getColumnIndexOrThrow("PREFERENCE_VALUE")));
            }
        }
        return rows;
    }

    /** The device carries no "Device_Wipe" customization, so Enabled_ADW keeps its default (off). */
    @Test
    public void queryOnDeviceWithoutAdwIsNotAnswered() {
        Bundle extras = new Bundle();
        extras.putStringArrayList("PACKAGE_LIST", new ArrayList<>(Arrays.asList("com.htc.other")));
        Intent query = new Intent("com.htc.devicewipe.action.QUERY_PREFERENCE_SETTINGS")
                .setPackage(mApp.getPackageName()).putExtra("QUERY_ID", "q1");
        // the query reaches the app's receiver (declared in the manifest)
        boolean reached = false;
        // This only checks the manifest registration; the ordered broadcast below is what runs the
        // receiver.
        for (BroadcastReceiver r : shadowOf(mApp).getReceiversForIntent(query)) {
            reached |= r instanceof DevicewipeReceiver;
        }
        assertTrue(reached);
        final AtomicReference<Bundle> result = new AtomicReference<>();
        // The final receiver reads the result extras after the app's receiver has run. The initial
        // extras carry the package list, which must come back unchanged.
        mApp.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result.set(getResultExtras(true));
            }
        }, null, Activity.RESULT_OK, null, extras);
        // Ordered broadcasts are delivered on the main looper, so it must be idled before the
        // result is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(result.get());
        assertEquals(Arrays.asList("com.htc.other"), result.get().getStringArrayList("PACKAGE_LIST"));
        // No rows exist under q1: without the customization the receiver writes nothing.
        assertEquals(0, rows("q1").size());
    }

    /** The rows the receiver writes for a query: stored preferences, else the getters' defaults. */
    @Test
    public void preferenceRowsCarryStoredValuesAndDefaults() {
        // commit() writes synchronously, so the row writer below sees these values.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putString("key_folder_name", "Camera")
                .putString("FastCameraImagePreviewHelper_key_lastest_file_path", "/x/y.jpg")
                .putInt("/x/y.jpg", 3)
                .putBoolean("showTag", false)
                .commit();
        ContentResolver resolver = mApp.getContentResolver();
        // Calls the row writer directly with query id q2, skipping the broadcast path the first
        // test uses.
        new DevicewipeReceiver().AddPrerferenceData(mApp, resolver, mApp.getPackageName(), "q2");

        Map<String, String> rows = rows("q2");
        assertEquals(24, rows.size());
        assertEquals("Camera", rows.get("key_folder_name"));
        // The last file path is joined with the int stored under that path as a key: /x/y.jpg and
        // 3 give /x/y.jpg,3.
        assertEquals("/x/y.jpg,3", rows.get("FastCameraImagePreviewHelper_key_lastest_file_path"));
        // Booleans come out as 0 or 1; showTag was stored as false.
        assertEquals("0", rows.get("showTag"));
        // This and the next two were never stored, so they hold the defaults: 1, -1 and the
        // TIMELINE ordinal.
        assertEquals("1", rows.get("first_launch_events"));
        assertEquals("-1", rows.get("intro_share"));
        assertEquals(String.valueOf(CustAlbumCollection.ALBUM_COLLECTION.TIMELINE.ordinal()),
                rows.get("KEY_ALBUM_COLLECTION"));
    }
}
