// Stand-in for the vendor photo-platform cache/download service. No account is signed in here, so the
// cache holds nothing and every download is reported through its callback as impossible.
package com.htc.lib2.photoplatformcachemanager;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import java.io.InputStream;

public class PhotoPlatformCacheManager {
    private final Handler mHandler;
    private final SparseArray<Runnable> mTasks = new SparseArray<Runnable>();
    private int mNextTaskId = 1;

    private PhotoPlatformCacheManager() {
        HandlerThread thread = new HandlerThread("PhotoPlatformCacheManager");
        thread.start();
        mHandler = new Handler(thread.getLooper());
    }

    public static PhotoPlatformCacheManager init(Context context) {
        return new PhotoPlatformCacheManager();
    }

    /** Nothing has been downloaded, so nothing is cached. */
    public InputStream getInputStream(Uri uri) {
        return null;
    }

    public String getFilePath(Uri uri) {
        return null;
    }

    /** Returns the task id; the callback hears on the service's thread that the download failed. */
    public int downloadPhotoByUrl(final Uri uri, final DownloadCallback callback, final Bundle extra) {
        synchronized (mTasks) {
            final int taskId = mNextTaskId++;
            Runnable report = new Runnable() {
                public void run() {
                    synchronized (mTasks) {
                        mTasks.remove(taskId);
                    }
                    callback.onDownloadError(new IllegalStateException("not signed in to the photo platform: " + uri), extra);
                }
            };
            mTasks.put(taskId, report);
            mHandler.post(report);
            return taskId;
        }
    }

    public void stopDownloadPhotoByTaskId(int taskId) {
        synchronized (mTasks) {
            Runnable report = mTasks.get(taskId);
            if (report != null) {
                mHandler.removeCallbacks(report);
                mTasks.remove(taskId);
            }
        }
    }
}
