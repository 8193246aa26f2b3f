/*
 * Receives the outcome of a download, identified by the caller's unique key and source URI string.
 */
package com.htc.album.modules.download;

import android.net.Uri;
import android.os.Bundle;

public interface IImageDownloadCallback {
    void onDownloadSuccess(int uniqueKey, String uriStr, int errCode, Uri decodedUri, Bundle extraInfo);
    void onDownloadError(int uniqueKey, String uriStr, int errorCode, Bundle extraInfo);
}
