/*
 * Downloads shared online images into a local cache folder and publishes them as local media-store
 * images, so a share intent that carried remote media ends up carrying local content URIs.
 * onPreProcess turns each usable item of the intent's EXTRA_STREAM list into a FileInfo in
 * mFileList, giving it a cache path and the URI returned by CollectionManager.getBestFitShareUri.
 * processSingleFile fills one FileInfo, either from a stream the download manager already has or
 * by requesting a download and blocking on mLock until a callback or release() wakes it. The
 * stream is then copied to the cache path and registered through scanSingleFile, and onPostProcess
 * puts the resulting URIs back into mProcessedResult.
 */
package com.htc.album.processor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.download.IImageDownloadCallback;
import com.htc.album.modules.download.IImageDownloadManager;
import com.htc.album.modules.download.ImageDownloadManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.common.FilePerformanceUtil;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class OnlineExtractionProcessor extends FlattenBaseProcessor {

    final private static String TAG = "OnlineExtractionProcessor";
    /**
     * Monitor that processSingleFile waits on after requesting a download; both download callbacks
     * and release() notify it.
     */
    final private Object mLock = new Object();
    /**
     * Set to null by release(), so readers copy it into a local before use.
     */
    private IImageDownloadManager mImageDownloadMgr = null;
    /**
     * Both callbacks only record the outcome and wake the waiting processSingleFile; the waiter
     * decides success by whether mSourceUri was set.
     */
    private IImageDownloadCallback mImageDownloadCallback = new IImageDownloadCallback() {

        @Override
        public void onDownloadSuccess(int index, String url, int hashId,
                Uri uri, Bundle bundle) {
            Log.d2(TAG, "onDownloadSuccess index:", index, " url:", url,
                    " uri:", uri, " data:", bundle);
            // Matches on mIndex, the item's position in the intent's original list, so skipped
            // null entries do not shift the match.
            for (FileInfo info : mFileList) {
                if (info.mIndex == index) {
                    info.mSourceUri = uri;
                    break;
                }
            }
            releaseLock();
        }

        @Override
        public void onDownloadError(int index, String url, int hashId,
                Bundle bundle) {
            Log.d2(TAG, "onDownloadError index:", index, " url:", url,
                    " data:", bundle);
            // mSourceUri stays null here, which makes the waiting processSingleFile return 7.
            releaseLock();
        }
    };

    public OnlineExtractionProcessor(Activity activity, Handler handler,
            Intent intent) {
        super(activity, handler, intent);
        mImageDownloadMgr = new ImageDownloadManager(activity,
                mImageDownloadCallback);
    }

    @Override
    protected String getLocalClassName() {
        return TAG;
    }

    @Override
    protected String generateFilePath(FileInfo info) {
        // Stores the path without an extension; getFileInfo then replaces mProcessedPath with this
        // value plus ".jpg".
        info.mProcessedPath = getCacheFileHash(info.mSourceService,
                info.mSourceDateModified, info.mSourceDisplayName);
        Log.d(TAG, "[generateFilePath] " + info.mProcessedPath);
        return info.mProcessedPath;
    }

    private String getCacheFileHash(String service, long dateModified, String name) {
        // Only the cleaned name is used both in the hash and in the file name.
        if (FileOperationHelper.hasIllegalChars(name)) {
            name = FileOperationHelper.removeIllegalChars(name);
        }

        // The hash covers service and name only; dateModified is appended separately, so a changed
        // source modification time yields a new cache file instead of reusing the old one.
        String hash = service + name;
        String cacheFolderPath = getCacheFolderPath();
        int hashCode = hash.hashCode();
        // With folder "/x", name "pic", a hashCode of 255 and dateModified 42 this gives
        // "/x/pic-000000FF-42"; %08X pads to eight hex digits and shows a negative hash in two's
        // complement.
        String result = String.format("%s/%s-%08X-%d", cacheFolderPath, name,
                hashCode, dateModified);
        return result;
    }

    private String getCacheFolderPath() {
        String externalPath = DeviceStorageManager.getExternalStoragePath();
        return externalPath + AlbumObjectManager.TEMP_CONVERSION_FOLDER_PATH;
    }

    /**
     * Returns 0 only when every step succeeds; a stop request returns 4, and the other failures
     * here return 6 or the base class's own code.
     */
    protected int onPreProcess() {
        Log.w(TAG, "onPreProcess+");
        int result = super.onPreProcess();
        if (result != 0) {
            Log.w(TAG, "[onPreProcess]error: " + result);
            return result;
        }

        if (mSourceIntent == null) {
            Log.w(TAG, "[onPreProcess] mSourceIntent is null");
            return 6;
        }
        @SuppressWarnings("unchecked")
        ArrayList<GalleryMedia> onlineList = mSourceIntent
                .getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (onlineList == null || onlineList.size() <= 0) {
            Log.w(TAG, "[onPreProcess] list is null or size < 0");
            return 6;
        }
        int size = onlineList.size();
        ArrayList<MediaObject> bestFitInputUriList = new ArrayList<MediaObject>(
                size);
        for (int i = 0; i < size; i++) {
            GalleryMedia galleryMedia = onlineList.get(i);

            // Checked per item so a cancel during a long list stops before the best-fit lookup.
            if (mStop) {
                Log.w(TAG, "[onPreProcess]stop processing");
                return 4;
            }

            // Null items and items without data are dropped, but i keeps counting, so mIndex stays
            // the original list position.
            if (galleryMedia == null || galleryMedia.getData() == null) {
                continue;
            }

            FileInfo info = getFileInfo(galleryMedia);

            if (info != null) {
                info.mIndex = i;
                // mFileList and bestFitInputUriList grow together, keeping position k in each
                // about the same item.
                mFileList.add(info);
                bestFitInputUriList.add(galleryMedia.getData());
            }
        }

        if (mFileList.size() == 0) {
            Log.w(TAG, "[onPreProcess]File List size is 0");
            return 6;
        }

        // get best fit share uri
        int width = 1080;
        // Requested target size passed to the best-fit lookup.
        int height = 1920;
        ArrayList<Uri> bestFitShareUriList = CollectionManager
                .getBestFitShareUri(mActivity, bestFitInputUriList, width,
                        height);

        // The result is matched to mFileList by position, so any count mismatch aborts; for
        // example three files but two URIs returns 6 rather than pairing items wrongly.
        if (bestFitShareUriList == null
                || bestFitShareUriList.size() != mFileList.size()) {
            Log.w(TAG, "[onPreProcess] bestFitShareUriMapping null or not match. onlineSize = "
                    + bestFitInputUriList.size()
                    + ", bestFitSize = "
                    + (bestFitShareUriList == null ? null
                            : bestFitShareUriList.size()) + ", mFileList.size = "
                    + mFileList.size());
            return 6;
        }

        int fileListSize = mFileList.size();
        for (int i = 0; i < fileListSize; i++) {
            FileInfo info = mFileList.get(i);
            // Position i of the best-fit list is assumed to belong to position i of mFileList, as
            // the size check above requires.
            info.mSourceUrl = (Uri) bestFitShareUriList.get(i);
        }

        result = 0;
        return result;
    }

    /**
     * Copies the item's metadata into a new FileInfo; mSourceUri starts null and is only filled by
     * a successful download callback.
     */
    private FileInfo getFileInfo(GalleryMedia galleryMedia) {
        FileInfo info = new FileInfo();
        info.mSourceUri = null;
        info.mSourceType = galleryMedia.getMimeType();
        info.mSourceService = galleryMedia.getContentId();
        info.mSourceDateModified = galleryMedia.getDateModified();
        info.mSourceDateTaken = galleryMedia.getDateTaken();
        info.mSourceLatitude = galleryMedia.getLatitude();
        info.mSourceLongtitude = galleryMedia.getLongitude();
        info.mSourceOrientation = galleryMedia.getDegreesRotated();
        info.mSourceDisplayName = galleryMedia.getDisplayName();
        // The final cache path always ends in ".jpg", whatever the source MIME type.
        info.mProcessedPath = generateFilePath(info) + ".jpg";
        return info;
    }

    /**
     * Returns true only when the cache file already exists, and in that case also resolves or
     * creates its media-store URI so the download can be skipped.
     */
    protected boolean findFileFromCache(Activity context, FileInfo info) {
        Log.d(TAG, "findFileFromCache +");
        boolean result = false;
        if (context == null || info == null || info.mProcessedPath == null) {
            Log.w(TAG, "[findFileFromCache]input param illegal");
            return result;
        }

        String path = info.mProcessedPath;
        File file = new File(path);
        if (FilePerformanceUtil.exists(file, TAG)) {
            Log.d(TAG, "[findFileFromCache] convert cache file found: " + path);
            // A null URI from scanSingleFile still counts as a cache hit here.
            info.mProcessedUri = scanSingleFile(info);
            result = true;
        }

        return result;
    }

    /**
     * Returns 0 on success, 2 when storage is full, 4 when stopped during the download wait, 7
     * when no downloaded data is available, and 6 for the other failures.
     */
    protected int processSingleFile(FileInfo info) {
        Log.w(TAG, "processSingleFile+");
        if (mActivity == null) {
            Log.w(TAG, "[processSingleFile]activity null");
            return 6;
        }

        // Checked before creating folders or downloading so a full device fails early.
        if (DeviceStorageManager.checkDefaultStorageFullWithSize(getMinStorageSize())) {
            Log.w(TAG, "[processSingleFile] storage full 1 error:" + 2);
            return 2;
        }

        // Make sure the cache folder exists
        String cachePath = getCacheFolderPath();
        if (!FileOperationHelper.createNewFolder(cachePath, mActivity)) {
            Log.w(TAG, "[processSingleFile]can't mkdir : " + cachePath);
            return 6;
        }

        int result = 6;

        if (info.mSourceUrl == null) {
            Log.w(TAG, "[processSingleFile]best sharable url is null");
            return result;
        }

        // Trigger download.
        InputStream inputStream = null;
        boolean needTriggerDownload = false;
        // Local copy because release() may null the field while this method runs.
        final IImageDownloadManager imageDowndoadMgr = mImageDownloadMgr;
        final Uri donwloadUri = info.mSourceUrl;
        if (imageDowndoadMgr != null) {
            // Tries the share URL first; a non-null stream means no download request is needed.
            inputStream = imageDowndoadMgr.getInputStream(info.mIndex,
                    donwloadUri);
            if (inputStream == null) {
                needTriggerDownload = true;
            }
        } else {
            needTriggerDownload = true;
        }
        if (needTriggerDownload) {
            Log.d(TAG, "[processSingleFile] needTriggerDownload");
            // The request and the wait happen under one lock, so a callback's notifyAll, which
            // also needs mLock, cannot run until wait() has released the monitor.
            synchronized (mLock) {
                boolean isTriggerDownloadSuccess = requestDownload(
                        info.mIndex,
                        1,
                        info.mSourceUrl.toString(),
                        donwloadUri);
                if (isTriggerDownloadSuccess) {
                    try {
                        // A single wait with no timeout; it returns after a callback, after
                        // release(), or on interruption, which is only logged.
                        mLock.wait();
                    } catch (InterruptedException ex) {
                        Log.w(TAG, "[processSingleFile] InterruptedException during lock. "
                                + ex);
                    }
                }
            }

            // Checked after waking so that a cancel that woke this thread is not reported as a
            // download failure.
            if (mStop) {
                Log.w(TAG, "[processSingleFile] process cancel during trigger download. ");
                return 4;
            }
            if (info.mSourceUri == null) {
                Log.w(TAG, "[processSingleFile] uri is null after download. ");
                return 7;
            }
            // get inputstream
            if (imageDowndoadMgr != null) {
                // After a download the stream is opened from the URI the success callback stored,
                // not from the share URL.
                inputStream = imageDowndoadMgr.getInputStream(info.mIndex,
                        info.mSourceUri);
            }
            if (inputStream == null) {
                Log.w(TAG, "[processSingleFile] InputStream is null");
                return 7;
            }
        }

        // Checked again just before writing because the download may have used space.
        boolean storageFull = DeviceStorageManager.checkDefaultStorageFullWithSize(getMinStorageSize());
        boolean copyResult = false;
        if (!storageFull) {
            File targetFile = new File(info.mProcessedPath);
            copyResult = copy(inputStream, targetFile);
        }

        // close inputstream
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                if (Constants.DEBUG) {
                    Log.w(TAG, "[processSingleFile] inputStream.close(). " + e);
                }
            }
        }

        // check result
        if (storageFull) {
            Log.w(TAG, "[processSingleFile] storage full 2 error:" + 2);
            return 2;
        }
        if (!copyResult) {
            Log.w(TAG, "[processSingleFile] copy file failed");
            // Deletes any partly written file so a later findFileFromCache cannot mistake it for a
            // finished copy.
            new File(info.mProcessedPath).delete();
            return result;
        }

        info.mProcessedUri = scanSingleFile(info);
        result = 0;
        return result;
    }

    // Buffer size used by copy()
    final private int COPY_BUFFER_SIZE = 1024 * 32;

    /**
     * Reuses an existing media-store row for the path if QueryUri finds one; otherwise inserts a
     * new image row built from the source metadata, and returns null on any failure.
     */
    protected Uri scanSingleFile(FileInfo info) {
        Uri insertedUri = null;
        if (mActivity == null || info == null) {
            Log.w(TAG, "[scanSingleFile]illegal args");
            return insertedUri;
        }

        insertedUri = MediaScannerRes.QueryUri(mActivity, info.mProcessedPath,
                null);
        if (insertedUri == null) {
            try {
                ContentValues values = new ContentValues();
                ContentResolver cr = mActivity.getContentResolver();
                values.put("_data", info.mProcessedPath);
                values.put(
                        "date_modified",
                        Long.valueOf(System.currentTimeMillis() / 1000));
                values.put("datetaken", info.mSourceDateTaken);
                values.put("latitude", info.mSourceLatitude);
                values.put("longitude", info.mSourceLongtitude);
                values.put("orientation",
                        info.mSourceOrientation);
                // Any exception from the insert is caught and turns into a null URI rather than
                // failing the whole process.
                insertedUri = cr.insert(
                        MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI,
                        values);
            } catch (Exception e) {
                Log.w(TAG, "[scanSingleFile] Exception:" + e);
                insertedUri = null;
            }
        }
        return insertedUri;
    }

    protected void onPostProcess() {
        Log.d(TAG, "onPostProcess+");
        // The original online list is removed from the source intent whether or not processing
        // succeeded.
        if (mSourceIntent != null) {
            mSourceIntent.removeExtra(Intent.EXTRA_STREAM);
        }

        if (getResultCode() == 0) {
            ArrayList<FileInfo> fileList = mFileList;
            ArrayList<Uri> resultList = new ArrayList<Uri>(fileList.size());
            ArrayList<String> resultTypeList = new ArrayList<String>(
                    fileList.size());

            // Result URIs keep the order of mFileList, which is the intent's order minus skipped
            // items.
            for (FileInfo info : fileList) {

                // Returning here also skips super.onPostProcess.
                if (mStop) {
                    Log.w(TAG, "[onPostProcess]stop processing");
                    return;
                }

                resultList.add(info.mProcessedUri);
                resultTypeList.add(info.mProcessedType);
                Log.d2(TAG, "[onPostProcess] sourceUrl: ", info.mSourceUrl,
                        " resultUri:", info.mProcessedUri, " resultType:",
                        info.mProcessedType);
            }

            if (mProcessedResult != null) {
                mProcessedResult.putExtra(Intent.EXTRA_STREAM, resultList);
                if (resultTypeList.size() > 0) {
                    // The result intent takes the type of the first item only.
                    mProcessedResult.setType(resultTypeList.get(0));
                }
            }
        }
        super.onPostProcess();
    }

    /**
     * Wakes every thread waiting on mLock; harmless when nobody waits.
     */
    private void releaseLock() {
        synchronized (mLock) {
            mLock.notifyAll();
        }
    }

    /**
     * Returns false without requesting anything when the manager has been released or the URL is
     * null or empty; otherwise returns whatever download() reports.
     */
    private boolean requestDownload(int nIndex, int nQuality, String szThumbURL,
            Uri uri) {
        boolean isTriggerDownloadSuccess = false;
        final IImageDownloadManager imageDownloadMgr = mImageDownloadMgr;
        if (imageDownloadMgr != null) {
            if (szThumbURL == null || szThumbURL.length() == 0) {
                Log.w2(TAG, "[requestDownload] invalid thumb url: ", szThumbURL, " index:", nIndex);
                return isTriggerDownloadSuccess;
            } else {
                if (Constants.DEBUG) {
                    Log.d2(TAG, "[requestDownload] url:", szThumbURL, " index: ", nIndex, ", quality: ",
                            Integer.valueOf(nQuality));
                }
                // The same URI is passed as the URI and, as a string, as the URL; nQuality is
                // passed through unchanged.
                isTriggerDownloadSuccess = imageDownloadMgr.download(nIndex,
                        szThumbURL, uri, nQuality, null);
            }
        }
        return isTriggerDownloadSuccess;
    }

    /**
     * Stops all downloads in the manager before the base class handles the cancel.
     */
    public void cancel() {

        IImageDownloadManager imageDownloadMgr = mImageDownloadMgr;
        if (imageDownloadMgr != null) {
            imageDownloadMgr.cancelAll();
        }

        super.cancel();
    }

    /**
     * Frees the manager, then wakes any thread still blocked in processSingleFile so it can notice
     * the change and return.
     */
    public void release() {
        if (mImageDownloadMgr != null) {
            mImageDownloadMgr.release();
            mImageDownloadMgr = null;
        }

        releaseLock();
        super.release();
    }

    /**
     * Returns true only when both arguments are non-null and the whole input was written without
     * an exception; the streams it opens are closed in every case.
     */
    public boolean copy(InputStream inputStream, File targetFile) {
        boolean result = true;
        FileOutputStream fileOutputStream = null;
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        if (inputStream != null && targetFile != null) {
            try {
                // Creates or truncates the target, so a failed copy can leave a partial file that
                // the caller must delete.
                fileOutputStream = new FileOutputStream(targetFile);
                bufferedInputStream = new BufferedInputStream(inputStream);
                bufferedOutputStream = new BufferedOutputStream(
                        fileOutputStream);

                byte[] buff = new byte[COPY_BUFFER_SIZE];
                int read = 0;
                // The loop ends when read returns -1 at end of stream, or on a zero-byte read.
                while ((read = bufferedInputStream.read(buff)) > 0) {
                    bufferedOutputStream.write(buff, 0, read);
                }
                bufferedOutputStream.flush();
            } catch (Exception ex) {
                if (Constants.DEBUG) {
                    Log.w(TAG, "copy failed. " + ex);
                }
                result = false;
            } finally {
                // The buffered output is closed first so its remaining bytes reach the file before
                // the file stream is closed.
                if (bufferedOutputStream != null) {
                    try {
                        bufferedOutputStream.close();
                    } catch (Exception ex) {
                        if (Constants.DEBUG) {
                            Log.w(TAG, "copy error during bufferedOut.close(). " + ex);
                        }
                    }
                }
                if (bufferedInputStream != null) {
                    try {
                        bufferedInputStream.close();
                    } catch (Exception ex) {
                        if (Constants.DEBUG) {
                            Log.w(TAG, "copy error during bufferedIn.close(). " + ex);
                        }
                    }
                }
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (Exception ex) {
                        if (Constants.DEBUG) {
                            Log.w(TAG, "copy error during outputStream.close(). " + ex);
                        }
                    }
                }
            }
        } else {
            if (Constants.DEBUG) {
                Log.w(TAG, "copy: inputStream or dstFile is null");
            }
            result = false;
        }
        return result;
    }
}
