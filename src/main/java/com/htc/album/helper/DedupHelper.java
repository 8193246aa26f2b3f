/*
 * Asks the media provider, through ContentResolver.call on a new thread, to start a dedup pass
 * with an argument that marks it as requested by the app. The caller returns as soon as the thread
 * starts and gets no result back. The outcome, including whether the provider returned a Bundle,
 * is only logged.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.mediamanager.MediaManagerStore;

public class DedupHelper {
    /**
     * A null activity or a null resolver means nothing is called, only logged. Any exception from
     * the call is caught and logged inside the thread.
     */
    public static void doDedupByApp(final Activity activity) {
        Thread threadDoDedup = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    ContentResolver contentResolver = null;
                    if (activity != null) {
                        contentResolver = activity.getContentResolver();
                    }
                    if (contentResolver == null) {
                        Log.d2("DedupHelper", "[doDedupByApp][NG] isNull(activity) = ", (activity == null), ", isNull(contentResolver) = ", (contentResolver == null));
                    } else {
                        Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
                        String method = "MMP_CALL_COMMAND_START_MISSED_DEDUP";
                        String arg = "MMP_CALL_COMMAND_PARAM_DEDUP_BY_APP";
                        Bundle extras = null;
                        // No extras are sent, and the returned Bundle is only checked for null in
                        // the log line.
                        Bundle result = contentResolver.call(uri, method, arg, extras);
                        Log.d2("DedupHelper", "[doDedupByApp] isNull(result) = ", (result == null));
                    }
                } catch (Exception e) {
                    Log.d2("DedupHelper", "[doDedupByApp][NG] e = ", e);
                }
            }
        });
        threadDoDedup.start();
    }
}
