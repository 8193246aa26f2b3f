package com.htc.sunny2.frameworks.utils;

import android.os.Environment;

import java.io.File;

/** Checks the free space of the internal (data) storage. */
public class HtcMemoryChecker {
    public static boolean isInternalStorageEnough(long bytesNeeded) {
        // the partition that holds the data folder (its nearest existing folder)
        File dir = Environment.getDataDirectory();
        while (dir != null && !dir.exists()) {
            dir = dir.getParentFile();
        }
        return dir != null && dir.getUsableSpace() >= bytesNeeded;
    }
}
