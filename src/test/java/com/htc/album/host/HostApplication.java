/*
 * Gives the test process one external storage folder, named by the process id under the temporary
 * directory, so parallel test processes never share it. Each application start empties the folder
 * and points the environment at it, and a shutdown hook empties it when the JVM exits.
 */
package com.htc.album.host;

import android.app.Application;

import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

/**
 * The app's process as the host starts it: the device's external storage stays at one path for the whole process,
 * as on a device (the app keeps storage paths in static fields), and is emptied before each test.
 */
public class HostApplication extends Application {
    private static final File STORAGE = new File(System.getProperty("java.io.tmpdir"), "host-storage-" + ProcessHandle.current().pid());

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> clear(STORAGE)));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        clear(STORAGE);
        STORAGE.mkdirs();
        ShadowEnvironment.setExternalStorageDirectory(STORAGE.toPath());
    }

    /**
     * Deletes everything below dir depth first but keeps dir itself; a missing dir gives null and
     * nothing happens.
     */
    private static void clear(File dir) {
        File[] children = dir.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            clear(children[i]);
            children[i].delete();
        }
    }
}
