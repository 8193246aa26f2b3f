/*
 * Routes every static MediaScannerConnection.scanFile call, with its paths, MIME types and
 * completion callback, to MediaStoreProvider.scanFile, so scanned files land in the media store
 * the host created.
 */
package com.htc.album.host;

import android.content.Context;
import android.media.MediaScannerConnection;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import hoststandin.MediaStoreProvider;

/** The host's media scanner: MediaScannerConnection.scanFile reaches the media store stand-in, as on a device. */
@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {
    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        MediaStoreProvider.scanFile(context, paths, mimeTypes, callback);
    }
}
