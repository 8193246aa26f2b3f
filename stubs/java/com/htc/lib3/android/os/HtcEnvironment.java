// Stand-in for the vendor environment: the platform's primary external storage is the phone storage
// when it is built in and the removable storage when it can be taken out; no USB host storage is known.
package com.htc.lib3.android.os;

import android.os.Environment;

import java.io.File;

public class HtcEnvironment {
    public static boolean hasPhoneStorage() {
        return !Environment.isExternalStorageRemovable();
    }

    public static boolean hasRemovableStorageSlot() {
        return Environment.isExternalStorageRemovable();
    }

    public static boolean hasUsbDeviceSlot() {
        return false;
    }

    public static File getPhoneStorageDirectory() {
        return hasPhoneStorage() ? Environment.getExternalStorageDirectory() : null;
    }

    public static File getRemovableStorageDirectory() {
        return hasRemovableStorageSlot() ? Environment.getExternalStorageDirectory() : null;
    }

    public static File getUsbDeviceDirectory() {
        return null;
    }

    public static String getPhoneStorageState() {
        return hasPhoneStorage() ? Environment.getExternalStorageState() : Environment.MEDIA_REMOVED;
    }

    public static String getRemovableStorageState() {
        return hasRemovableStorageSlot() ? Environment.getExternalStorageState() : Environment.MEDIA_REMOVED;
    }

    public static String getUsbDeviceState() {
        return Environment.MEDIA_REMOVED;
    }
}
