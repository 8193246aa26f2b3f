/*
 * Static helpers for cloud-hosted gallery media. One asks a content provider to download the full
 * file and returns the download id. Another finds a cached thumbnail URI and records it on the
 * media. The last reads an error code from a decoded bundle and checks whether it means an expired
 * token.
 */
package com.htc.album.modules.download;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.drarevio.mercury.provider.PhotoPlatformContract;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;

public class PPDownloadUtil {

    /**
     * Returns -1 if the activity or media is null, or if there is no active network (after the
     * no-connection dialog is shown). It also returns -1 if the media has no data path, or if the
     * provider call throws or returns null. Otherwise it returns the result's "download_id" and
     * shows a short toast.
     */
    public static long requestPhysicalFileDownload(final Activity activity, final int index, final GalleryMedia galleryMedia) {
        long downloadId = -1;
        if (activity == null || galleryMedia == null) {
            return downloadId;
        }

        boolean connected = true;
        if(!HelperUtil.isNetworkConnectionActive(activity)){
            OnlineImageProcessorManager.showDialogNoConnection(activity);
            connected = false;
        }
        if (!connected) {
            return downloadId;
        }

        final String path = galleryMedia.getDataPath();
        if (path == null) {
            return downloadId;
        }

        final Uri uri = Uri.parse(path);
        final String targetDir = "One Gallery";
        // The capacity of 1 is only an initial size hint; the bundle grows to hold both entries.
        Bundle bundle = new Bundle(1);
        bundle.putParcelable("uri", uri);
        bundle.putString("targetDir", targetDir);

        Bundle result = null;

        try {
            result = activity.getContentResolver().call(PhotoPlatformContract.AUTHORITY_URI, "downloadImage", null, bundle);
        } catch (Exception e) {
            Log.w2("PPDownloadUtil", "[requestPhysicalFileDownload] index: ", index, ", exception: ", e);
        }
        if (result != null) {
            // Bundle.getLong returns 0 when the key is absent, so a result without this key yields
            // 0 rather than -1.
            downloadId = result.getLong("download_id");
            Toast.makeText(activity, R.string.gallery_toast_cloud_content_downloading, Toast.LENGTH_SHORT).show();
        } else {
            Log.w2("PPDownloadUtil", "[requestPhysicalFileDownload] index: ", index, ", no result...");
        }

        return downloadId;
    }

    /**
     * Returns the cache URI already saved on the media if there is one. Otherwise, if the manager
     * reports the plain thumbnail URI as cached for this index, it saves that URI on the media and
     * returns it. Returns null if either argument is null or nothing is cached.
     */
    public static Uri getAndSaveAvailableCacheUri(final IImageDownloadManager downloadMgr, final int index, final GalleryMedia galleryMedia) {
        Uri cacheUri = null;
        if (galleryMedia != null && downloadMgr != null) {
            cacheUri = galleryMedia.getCacheThumbnailUri();
            if (cacheUri == null) {
                Uri thumbUri = galleryMedia.getThumbnailUri();
                if (downloadMgr.checkCacheExists(index, thumbUri)) {
                    cacheUri = thumbUri;
                    galleryMedia.setCacheThumbnailUri(cacheUri);
                }
            }
        }
        return cacheUri;
    }

    public static boolean isTokenExpired(final Bundle bundleAfterDecode) {
        boolean isTokenExpired = false;
        if (bundleAfterDecode != null) {
            // A missing key yields -1, which the switch maps to false.
            int errorCode = bundleAfterDecode.getInt("PPCM_ERROR_CODE", -1);
            isTokenExpired = isTokenExpired(errorCode);
        }
        return isTokenExpired;
    }

    public static boolean isTokenExpired(final int errorCode) {
        boolean isTokenExpired = false;
        // error codes for an expired token
        switch (errorCode) {
        // For example, errorCode 7 or 9 gives true; any other value, including the -1 default,
        // gives false.
        case 7:
        case 9:
            isTokenExpired = true;
        }
        return isTokenExpired;
    }

}
