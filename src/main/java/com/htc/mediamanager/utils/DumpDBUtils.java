/*
 * Walks the context's database list and copies each file byte for byte into one folder on external
 * storage. A failure on one file is logged and the loop moves on; only a folder that can't be
 * created stops the whole dump.
 */
package com.htc.mediamanager.utils;

import android.content.Context;
import android.os.Environment;

import com.htc.mediamanager.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Debug aid: copies the app's databases to <external storage>/MediaManager_dbdump/. */
public final class DumpDBUtils {
    private DumpDBUtils() {
    }

    public static void dumpDBToSdcard(Context context) {
        if (context == null) {
            return;
        }
        File target = new File(Environment.getExternalStorageDirectory(), "MediaManager_dbdump");
        // The isDirectory check first keeps an existing folder from counting as a failure, since
        // mkdirs returns false when nothing was created.
        if (!target.isDirectory() && !target.mkdirs()) {
            LOG.W("DumpDBUtils", "[dumpDBToSdcard] can't create " + target);
            return;
        }
        for (String name : context.databaseList()) {
            File src = context.getDatabasePath(name);
            // try-with-resources closes both streams on every path; an earlier dump file with the
            // same name is overwritten.
            try (InputStream in = new FileInputStream(src);
                 OutputStream out = new FileOutputStream(new File(target, name))) {
                byte[] buf = new byte[8192];
                // read returns -1 at end of file, which ends the loop.
                for (int n; (n = in.read(buf)) > 0; ) {
                    out.write(buf, 0, n);
                }
                LOG.D("DumpDBUtils", "[dumpDBToSdcard] " + src + " -> " + target);
            } catch (IOException e) {
                LOG.W("DumpDBUtils", "[dumpDBToSdcard] " + src + ": " + e);
            }
        }
    }
}
