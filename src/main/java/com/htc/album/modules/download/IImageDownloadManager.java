/*
 * Contract for an image downloader whose requests are keyed by an integer unique key, with
 * cancellation by index range or by URL map, cache and progress queries, and a scroll-state hint.
 */
package com.htc.album.modules.download;

import android.net.Uri;
import android.os.Bundle;

import java.io.InputStream;
import java.util.HashMap;

public interface IImageDownloadManager {

    void release();

    void cancelAll();


    void cancelInvisibleIndex(int first, int last);

    void cancelInvisibleUrl(HashMap<String, Integer> uriList);


    boolean download(int uniqueKey, String uriStr, Uri origUri, int targetSize, Bundle extraInfo);

    String getFilePath(int uniqueKey, Uri thumbnailUri);

    @Deprecated
    InputStream getInputStream(int uniqueKey, Uri thumbnailUri);

    boolean checkCacheExists(int uniqueKey, Uri originalUri);

    boolean isDownloading(int uniqueKey);

    void setScrollState(int state);

}
