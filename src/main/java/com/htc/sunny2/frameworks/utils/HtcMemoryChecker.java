/*
 * Compares the data partition's usable bytes with a needed amount, and an equal amount counts as
 * enough.
 */
package com.htc.sunny2.frameworks.utils;

import android.os.Environment;

/** Checks the free space of the internal (data) storage. */
public class HtcMemoryChecker {
    public static boolean isInternalStorageEnough(long bytesNeeded) {
        return Environment.getDataDirectory().getUsableSpace() >= bytesNeeded;
    }
}
