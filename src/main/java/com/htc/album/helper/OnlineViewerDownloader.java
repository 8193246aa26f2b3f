/*
 * Downloads a URL into a temporary file in the app's external cache on a background thread, then
 * reports the outcome through IDownloadStatusListener. requestDownload parses the Uri and starts a
 * Downloader thread that holds the activity weakly. That thread copies the bytes into a new
 * "cache*.tmp" file under a "download" subdirectory. It then calls onDownloadSuccess with the file
 * path, or deletes the partial file and calls onDownloadFailed. cancelDownload, deleteTempFile and
 * getTempFilePath act on the most recently started Downloader, and deleting a file runs on its own
 * short-lived thread.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Process;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

public class OnlineViewerDownloader {
    /**
     * Deletes one file off the calling thread; a null path makes run do nothing, and the result of
     * the delete is only logged.
     */
    private static class DeleteTempFileThread extends Thread {
        private String mTempFilePath = null;

        DeleteTempFileThread(String deleteFilePath) {
            mTempFilePath = deleteFilePath;
        }

        @Override
        public void run() {
            if (mTempFilePath != null) {
                File tempFile = new File(mTempFilePath);
                boolean deleteResult = tempFile.delete();
                if (Constants.DEBUG) Log.d2("OnlineViewerDownloader", "[HTCAlbum][DeleteTempFileThread][Run]filePath=", mTempFilePath,
                        ",result=", deleteResult);
            }
        }
    }

    public interface IDownloadStatusListener {
        public void onDownloadFailed(URL sourceUrl);
        public void onDownloadSuccess(URL sourceUrl, String tempFilePath);
    }

    private static class Downloader extends Thread {
        IDownloadStatusListener mDownloadListener;
        private URL mUrl = null;
        /**
         * Set by cancelDownload from another thread and checked between buffer writes, so a cancel
         * stops the copy at the next 4 KB chunk rather than at once.
         */
        private boolean mIsCancelled = false;
        private String mTempFilePath = null;
        private int mPriority;
        /**
         * Held weakly so a pending download does not keep the activity alive; once it has been
         * collected, download returns false.
         */
        private WeakReference<Context> mContextRef;

        public Downloader(Context context, String name, int priority) {
            super(name);
            mContextRef = new WeakReference<Context>(context);
            mPriority = priority;
        }

        public void setDownloadListener(IDownloadStatusListener listener) {
            mDownloadListener = listener;
        }

        public void setUrl(URL url) {
            mUrl = url;
        }

        @Override
        public void run() {
            // Must run inside run because Process.setThreadPriority(int) changes the calling
            // thread, so this lowers the download thread itself.
            Process.setThreadPriority(mPriority);
            boolean result = download(mUrl);
            // Read once into a local because cancelDownload can null the field from another
            // thread; if the cancel comes before this read, no callback fires and no temp file is
            // deleted here.
            IDownloadStatusListener listener = mDownloadListener;
            if (listener != null) {
                if (!result) {
                    deleteTempFile();
                    listener.onDownloadFailed(mUrl);
                } else {
                    listener.onDownloadSuccess(mUrl, mTempFilePath);
                }
            }
        }

        /**
         * Returns true only when the whole stream was copied with no cancel and no exception; a
         * null or empty URL, an earlier cancel, a collected context or an unusable cache directory
         * give false before any file is created.
         */
        private boolean download(URL url) {
            if (url == null || url.toString().length() <= 0 ||
                    mIsCancelled) return false;
            if(mContextRef != null){
                Context context = mContextRef.get();
                if(context == null){
                    return false;
                }
                File rootDir = new File(context.getExternalCacheDir(),"download");
                if(!rootDir.isDirectory()){
                    rootDir.mkdirs();
                }
                // The result of mkdirs is not used; this second isDirectory check decides whether
                // the directory exists.
                if(!rootDir.isDirectory()){
                    Log.w("OnlineViewerDownloader","[HTCAlbum][OnlineViewerDownloader][download]fail to create: "+rootDir.getAbsolutePath());
                    return false;
                }
                if (Constants.DEBUG)
                    Log.d2("OnlineViewerDownloader","[HTCAlbum][OnlineViewerDownloader][download]url=", url);
                InputStream is = null;
                FileOutputStream tempOutSteam = null;
                try {
                    File tempFile = File.createTempFile("cache", ".tmp", rootDir);
                    // Stored before the streams open, so a failure while connecting or copying
                    // still leaves a path that deleteTempFile can remove.
                    mTempFilePath = tempFile.getAbsolutePath();
                    tempOutSteam = new FileOutputStream(tempFile);
                    is = url.openStream();
                    byte[] readBuffer = new byte[4096];
                    // Copies in 4096-byte chunks until read returns -1 or a cancel is seen; e.g. a
                    // 10,000-byte body read in full chunks takes writes of 4096, 4096 and 1808
                    // bytes.
                    int chars = is.read(readBuffer, 0, readBuffer.length);
                    while (chars > 0 && !mIsCancelled) {
                        tempOutSteam.write(readBuffer, 0, chars);
                        chars = is.read(readBuffer, 0, readBuffer.length);
                    }
                // A cancel during the copy gives false even though data was written; the finally
                // block still closes both streams.
                if (mIsCancelled) return false;
                } catch (Throwable e) {
                    Log.w("OnlineViewerDownloader","[HTCAlbum][OnlineViewerDownloader][download]fail to download" + e);
                    return false;
                } finally {
                    closeStream(is);
                    closeStream(tempOutSteam);
                }
                return true;
            }
            return false;
        }

        private void closeStream(Closeable st) {
            if (st != null) {
                try {
                    st.close();
                } catch (IOException e) {
                    Log.w("OnlineViewerDownloader","[HTCAlbum][OnlineViewerDownloader][closeStream]close fail ", e);
                }
            }
        }

        public void cancelDownload() {
            mIsCancelled = true;
            mDownloadListener = null;
        }

        public void deleteTempFile() {
            DeleteTempFileThread thread = new DeleteTempFileThread(mTempFilePath);
            thread.start();
        }

        public String getTempFilePath() {
            return mTempFilePath;
        }
    }

    /**
     * Replaced on every successful requestDownload without cancelling the earlier download, so the
     * methods below act only on the newest one.
     */
    private Downloader mDownloader = null;

    /**
     * Returns true once a thread has been started, not when it finishes; null arguments or a Uri
     * that cannot be made into a URL return false with no callback.
     */
    public boolean requestDownload(Activity activity, Uri uri, IDownloadStatusListener listener) {
        boolean result = false;
        if (activity != null && uri != null && listener != null) {
            URL url = null;
            try {
                URI sourceURI = new URI(uri.toString());
                url = sourceURI.toURL();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
            if (url == null) {
                Log.w("OnlineViewerDownloader","[HTCAlbum][OnlineViewerDownloader][requestDownload]can't get url,uri=" + uri.toString());
            } else {
                mDownloader = new Downloader(activity, "OnlineViewerDownloader", 10);
                mDownloader.setDownloadListener(listener);
                mDownloader.setUrl(url);
                mDownloader.start();
                result = true;
            }
        } else {
            Log.w("OnlineViewerDownloader","[HTCAlbum][OnlineViewerDownloader][requestDownload]skip ");
        }
        return result;
    }

    public void cancelDownload() {
        if (mDownloader != null) {
            mDownloader.cancelDownload();
        }
    }

    public void deleteTempFile() {
        if (mDownloader != null) {
            mDownloader.deleteTempFile();
        }
    }

    public String getTempFilePath() {
        // Null before any request, and also while the current download has not yet created its
        // temp file.
        return mDownloader != null ? mDownloader.getTempFilePath() : null;
    }
}
