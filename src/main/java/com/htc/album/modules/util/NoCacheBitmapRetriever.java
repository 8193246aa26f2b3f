/*
 * Bitmap retriever whose constructor turns off both reading from and writing to the cache.
 */
package com.htc.album.modules.util;

import android.content.Context;

import com.htc.sunny2.frameworks.cache.CacheTask;

public class NoCacheBitmapRetriever extends ImageBitmapRetriever {
    public NoCacheBitmapRetriever(Context context, CacheTask asyncTask) {
        super(context, asyncTask);
        mReadFromCache = false;
        mWriteToCache = false;
    }
}
