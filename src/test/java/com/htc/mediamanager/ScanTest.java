/*
 * Covers the receivers that turn system and program broadcasts into service starts. favorites
 * reads the provider's own copy into a map from file name to favorite value, so the tests can
 * check per-file tags after the asynchronous work is done. The first test runs the whole chain
 * from a finished scan. The others call onReceive on new receiver instances and inspect the shadow
 * application's queue of started services without running them.
 */
package com.htc.mediamanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.os.BatteryManager;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.htc.mediamanager.providers.media.MMPReceiver;
import com.htc.mediamanager.providers.media.MMPScanService;
import com.htc.mediamanager.providers.media.MMReceiver;

import com.htc.album.host.Host;
import com.htc.lib1.mediamanager.MediaManagerStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Media scan finished → MMPReceiver → MMPScanService; MMP_SCAN_FINISHED → MMReceiver → IntentServiceMedia. */
@RunWith(RobolectricTestRunner.class)
public class ScanTest {

    /**
     * The keys are the file names after the last slash; the tests use distinct names, so each file
     * keeps its own entry.
     */
    private static Map<String, Integer> favorites(Application app) {
        Map<String, Integer> rows = new HashMap<>();
        try (Cursor c = app.getContentResolver().query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                new String[] {"_data", "favorite"}, null, null, null)) {
            while (c.moveToNext()) {
                String path = c.getString(0);
                rows.put(path.substring(path.lastIndexOf('/') + 1), c.getInt(1));
            }
        }
        return rows;
    }

    @Test
    public void scanFinishedSyncsTheCopyAndTagsBursts() throws Exception {
        final Application app = Storage.start("DCIM/Camera/IMG_1.jpg",
                "DCIM/100BURST/IMAG0001/IMAG0001_BURST001_COVER.jpg", "DCIM/100BURST/IMAG0001/IMAG0001_BURST002.jpg");
        Storage.scanFinished(app);
        Map<String, Integer> rows = favorites(app);
        // The map's text is the failure message, so a mismatch shows which files were copied.
        assertEquals(rows.toString(), 3, rows.size());

        Intent finished = Storage.sent(app, "com.htc.intent.action.MMP_SCAN_FINISHED");
        // the manifest's MMReceiver and the one the provider registers take it
        assertEquals(2, shadowOf(app).getReceiversForIntent(finished).size());
        // the receivers start IntentServiceMedia as the broadcast reaches them: run it then, as Android does
        Storage.await(() -> {
            Host.runStartedServices();
            // Started services keep running until the plain burst frame has a non-zero favorite;
            // if its row were missing, unboxing the null would throw instead.
            return favorites(app).get("IMAG0001_BURST002.jpg") != 0;
        });
        rows = favorites(app);
        // The cover and the other burst frame get different non-zero values, while the ordinary
        // photo stays 0.
        assertEquals(0x30, (int) rows.get("IMAG0001_BURST001_COVER.jpg"));
        assertEquals(0x10, (int) rows.get("IMAG0001_BURST002.jpg"));
        assertEquals(0, (int) rows.get("IMG_1.jpg"));
    }

    /** Without the storage permission nothing is scanned and the notification asks for it; power off USB is a scan-finished of the root, off AC nothing. */
    @Test
    public void receiversGateOnPermissionAndPowerSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A fresh application has no storage permission, so the scan-finished broadcast starts no
        // service and posts exactly one notification instead.
        new MMPReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
        assertNull(shadowOf(app).getNextStartedService());
        assertEquals(1, shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        new MMPReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC));
        assertNull(shadowOf(app).getNextStartedService());
        // Only a USB power source leads to a start, and that start is MMPScanService with the
        // scan-finished action and the external root as extras.
        new MMPReceiver().onReceive(app, new Intent(Intent.ACTION_POWER_DISCONNECTED)
                .putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
        Intent scan = shadowOf(app).getNextStartedService();
        assertEquals(MMPScanService.class.getName(), scan.getComponent().getClassName());
        assertEquals(Intent.ACTION_MEDIA_SCANNER_FINISHED, scan.getStringExtra("action"));
        assertEquals(Environment.getExternalStorageDirectory().getPath(), scan.getStringExtra("path"));
    }

    /** A recovery request after a Sense 5.5 restore also moves v_folder to c_album, once; tags are restored on every request. */
    @Test
    public void recoveryAfterSense55RestoreConvertsOnce() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // The preference is set before both requests. The expected list shows the v_folder
        // conversion only after the first request, so the first request changes what the second
        // one sees.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("PREFS_KEY_BACKUP_SENSE", 1).commit();
        Intent recover = new Intent("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST").putExtra("filePath", "/sd");
        new MMReceiver().onReceive(app, recover);
        new MMReceiver().onReceive(app, recover);
        List<String> started = new ArrayList<>();
        // Drains the shadow's queue of started services in order and collects each intent's
        // action.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) started.add(i.getAction());
        assertEquals(Arrays.asList("com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST",
                "com.htc.providers.mediamanager.Intent.ACTION_VFOLDER_TO_CALBUM",
                "com.htc.providers.mediamanager.Intent.ACTION_RESOTRE_TAG",
                "com.htc.mediamanager.ACTION_RECOVER_ZOE_BURST",
                "com.htc.providers.mediamanager.Intent.ACTION_RESOTRE_TAG"), started);
    }
}
