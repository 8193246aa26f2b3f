/*
 * Turns media items passed in the intent's EXTRA_STREAM list into a still image (convert type 2)
 * or an MP4 video (convert type 3), writes each output into a conversion folder on the same
 * storage as its source, and registers it with the media provider. The constructor reads the
 * convert type and an optional frame index from the intent. onPreProcess builds mFileList through
 * getFileInfo, which queries each source row and calls generateFilePath to derive the output path.
 * processSingleFile produces each output and calls scanSingleFile to get its content URI.
 * onPostProcess collects those URIs and MIME types into the result intent.
 */
package com.htc.album.processor;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.AlbumUtility.MediaScannerRes;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.ZoeInfoRetriever;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.AlbumObjectManager;
import com.htc.sunny2.common.FilePerformanceUtil;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ZoeExtractionProcessor extends FlattenBaseProcessor {
    /**
     * Column names for a new image row in scanSingleFile, which reads them by position, so the
     * order must match the values it puts: modified time, taken time, latitude, longitude, then
     * orientation.
     */
    private static String[] mImageProjection = {
        "date_modified", "datetaken", "latitude", "longitude", "orientation",
    };
    /**
     * Column names for a new video row, read by position in scanSingleFile; the fifth entry is
     * htc_type instead of orientation.
     */
    private static String[] mVideoProjection = {
        "date_modified", "datetaken", "latitude", "longitude", "htc_type",
    };

    // 2 extracts an image, 3 extracts a video
    private int mType = 1;
    /**
     * Frame to extract in image mode; -1 means the intent named none, and generateFilePath then
     * uses the file's cover frame.
     */
    private int mExIndex = -1;

    public ZoeExtractionProcessor(Activity activity, Handler outsideHandler, Intent sourceIntent) {
        super(activity, outsideHandler, sourceIntent);

        // With a null intent the defaults stay: type 1, which no switch in this class handles, and
        // index -1.
        if (mSourceIntent != null) {
            mType = mSourceIntent.getIntExtra("zoe_convert_type", 1);
            mExIndex = mSourceIntent.getIntExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
        }

        Log.d("ZoeExtractionProcessor", "[ZoeExtractionProcessor]type " + mType + ", index " + mExIndex);
    }

    /**
     * Runs a whole conversion on the calling thread with no outside handler, so the listener is
     * the only way results come back; release follows run directly. Any null argument makes it
     * return without creating a processor.
     */
    public static void startProcess(Activity activity, Intent sourceIntent, OnProcessListener listener) {
        if (activity == null || sourceIntent == null || listener == null) {
            Log.w("ZoeExtractionProcessor", "[startProcess]illegal parameter, stop process");
            return;
        }

        ZoeExtractionProcessor zoe = new ZoeExtractionProcessor(activity, null, sourceIntent);
        zoe.setOnProcessListener(listener);
        zoe.run();
        zoe.release();
    }

    @Override
    protected String getLocalClassName() {
        return "ZoeExtractionProcessor";
    }

    /**
     * Adds one FileInfo to mFileList per source URI that getFileInfo can resolve and that is not
     * marked unsupported. Returns 0 on success, the base class's code if its own pre-step fails, 6
     * for a missing or empty URI list, 4 when stopped, and 5 when no URI yields a usable entry.
     */
    @Override
    protected int onPreProcess() {
        //build mFileList
        int value = super.onPreProcess();
        if (value != 0) {
            Log.w("ZoeExtractionProcessor", "[onPreProcess]er: " + value);
            return value;
        }

        ArrayList<Uri> sourceList = mSourceIntent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (sourceList == null || sourceList.size() <= 0) {
            Log.w("ZoeExtractionProcessor", "[onPreProcess]uri list is null or size < 0");
            return 6;
        }

        for (Uri sourceUri : sourceList) {
            // mStop is checked before each URI, so a stop request ends the loop between content
            // queries.
            if (mStop) {
                Log.w("ZoeExtractionProcessor", "[onPreProcess]stop processing");
                return 4;
            }

            FileInfo info = getFileInfo(sourceUri);
            // URIs that fail lookup are dropped quietly, so the list can be shorter than the
            // input; only the all-dropped case is an error.
            if (info != null && !info.mNotSupported) {
                mFileList.add(info);
            }
        }

        if (mFileList.size() == 0) {
            Log.w("ZoeExtractionProcessor", "[onPreProcess]File List size is 0");
            return 5;
        }

        return 0;
    }

    /**
     * Computes and stores the output path in info.mProcessedPath and returns it. Only video
     * sources in image mode touch the frame index; other source types keep whatever index FileInfo
     * already holds. A type outside 2 and 3 leaves the path unset.
     */
    @Override
    protected String generateFilePath(FileInfo info) {
        if (info == null || info.mNotSupported) {
            Log.w("ZoeExtractionProcessor", "[generateFilePath]can't generateFilePath");
            return null;
        }

        // The MIME check is case-insensitive, so "Video/mp4" and "video/mp4" both take this
        // branch.
        if (info.mSourceType != null && info.mSourceType.toLowerCase(Locale.US).startsWith("video")) {
            switch(mType) {
                case 2:
                    info.mExIndex = mExIndex;

                    if (info.mExIndex == -1 || info.mExIndex == -1) {
                        // The retriever reads the file's cover frame, so the cache name records
                        // the frame that will really be extracted rather than -1.
                        ZoeInfoRetriever zoeObj = new ZoeInfoRetriever();
                        zoeObj.setDataSource(info.mSourcePath);

                        info.mExIndex = zoeObj.getCoverIndex();
                        zoeObj.release();
                    }
                    break;
                case 3:
                    break;
                default:
                    Log.w("ZoeExtractionProcessor", "[generateFilePath]unknown process type " + mType);
                    break;
            }
        }

        // The cache key prefers the file path and falls back to the processed URI's text, then to
        // an empty string.
        String source = info.mSourcePath != null ? info.mSourcePath :
            (info.mProcessedUri != null ? info.mProcessedUri.toString() : "");

        // Image names include the frame index, so different frames of one source get separate
        // cache files; the video name has no index.
        if (mType == 2) {
            info.mProcessedPath = getZoeImageCache(source, info.mExIndex, info.mSourceDateModified, info.mSourceSize);
        } else if (mType == 3) {
            info.mProcessedPath = getZoeVideoCache(source, info.mSourceDateModified, info.mSourceSize);
        }
        Log.d("ZoeExtractionProcessor", "[generateFilePath] " + info.mProcessedPath);

        return info.mProcessedPath;
    }

    /**
     * For example, index 3 appends "_3" before the size and ends in ".jpg", so frames 3 and 5 of
     * one file never collide.
     */
    public String getZoeImageCache(String path, int index, long dateModified, long size) {
        return getCacheFileHash(path, "_" + String.valueOf(index), dateModified, size) + ".jpg";
    }

    public String getZoeVideoCache(String path, long dateModified, long size) {
        return getCacheFileHash(path, null, dateModified, size) + ".mp4";
    }

    /**
     * Builds "<cacheRoot>/<group>-<hash><index>-<size>" without an extension. For example, path
     * "/sdcard/a.mp4" with dateModified 1000 hashes "/sdcard/a.mp41000". The hash prints as eight
     * uppercase hex digits, with negative hashes shown in two's complement. With index "_3" and
     * size 2048, the result is "<root>/<group>-XXXXXXXX_3-2048".
     */
    private String getCacheFileHash(String path, String index, long dateModified, long size) {
        if (path == null) {
            Log.w("ZoeExtractionProcessor", "[getCacheFileHash]input path is null");
            return null;
        }

        // A missing group name becomes empty, so the name then starts with "-".
        String groupName = FileOperationHelper.getGroupNameForNewZoeOrRawFormat(path);
        if (groupName == null || groupName.isEmpty()) {
            if (Constants.DEBUG) Log.d("ZoeExtractionProcessor", "[getCacheFileHash] path: " + path);
            groupName = "";
        }

        // Mixing in the modified time gives an edited source a new hash, so an older cache file is
        // not matched.
        String sourcePath = (path + dateModified);
        String cacheRoot = getCacheFolderPath(path);
        int hash = sourcePath.hashCode();

        if (index != null) return String.format("%s/%s-%08X%s-%d", cacheRoot, groupName, hash, index, size);
        return String.format("%s/%s-%08X-%d", cacheRoot, groupName, hash, size);
    }

    /**
     * Produces one output file and returns 0 only when it is registered and has a MIME type.
     * Otherwise it returns 2 when free space is below getMinStorageSize and 6 for every other
     * failure. The path in info.mProcessedPath must already be set by generateFilePath.
     */
    @Override
    protected int processSingleFile(FileInfo info) {
        Activity activity = mActivity;
        if (activity == null) {
            Log.w("ZoeExtractionProcessor", "[processSingleFile]activity null");
            return 6;
        }

        if (info == null || info.mNotSupported) {
            Log.w("ZoeExtractionProcessor", "[processSingleFile]error:6");
            return 6;
        }

        // The free-space threshold depends on the type: 5 MiB for images, 15 MiB for videos.
        if (DeviceStorageManager.checkDefaultStorageFullWithSize(getMinStorageSize())) {
            Log.w("ZoeExtractionProcessor", "[processSingleFile]error:2");
            return 2;
        }

        if (info.mSourcePath == null || info.mSourceType == null) {
            Log.d("ZoeExtractionProcessor", "[processSingleFile]can't know source path/type");
            return 6;
        }

        // The conversion folder is created before any branch runs, even when the output turns out
        // to be the source file itself.
        String cacheFolderPath = getCacheFolderPath(info.mSourcePath);
        if (!FileOperationHelper.createNewFolder(cacheFolderPath, activity)) {
            Log.d("ZoeExtractionProcessor", "[processSingleFile]can't mkdir " + cacheFolderPath);
            return 6;
        }

        // A JPEG source needs no extraction: in image mode the photo itself is the result, and in
        // video mode the output is a companion file beside it.
        if ("image/jpeg".equals(info.mSourceType)) {// old zoe, jpg file
            Log.d("ZoeExtractionProcessor", "[generateFilePath]old zoe");
            switch (mType) {
                case 2 :
                    info.mProcessedPath = info.mSourcePath;
                    break;
                case 3 :
                    // For example, "/DCIM/IMAG0012_ZOE0003_SHOT.jpg" captures "/DCIM/IMAG0012_ZOE"
                    // and yields "/DCIM/IMAG0012_ZOEVIDEO.mp4". When there is no match, the path
                    // keeps the cache value from generateFilePath.
                    Pattern pattern = Pattern.compile("(.*IMAG\\d+_ZOE)\\d+(?:_SHOT)?.*");
                    Matcher m = pattern.matcher(info.mSourcePath);
                    if (m.find()) {
                        info.mProcessedPath = m.group(1) + "VIDEO.mp4";
                    } else {
                        Log.w("ZoeExtractionProcessor", "[generateFilePath]can't match pattern: " + info.mSourcePath + ", " + pattern);
                    }
                    break;
                default :
                    Log.w("ZoeExtractionProcessor", "[generateFilePath]unknown process type " + mType);
                    break;
            }
        } else {
            // Other source types are opened with the retriever, which must be released after the
            // switch.
            ZoeInfoRetriever zoeObj = new ZoeInfoRetriever();
            zoeObj.setDataSource(info.mSourcePath);
            boolean extractResult = false;

            switch (mType) {
                case 2 :
                    // For the cover frame, an existing cover image file is reused when the
                    // retriever reports one; only otherwise is the frame written to the cache
                    // path.
                    if (info.mExIndex == -1 || info.mExIndex == zoeObj.getCoverIndex()) {
                        String ret = ZoeInfoRetriever.getExistedZoeCoverImagePath(info.mSourcePath);
                        if (ret != null) {
                        	info.mProcessedPath = ret;
                        	extractResult = true;
                        } else {
                        	extractResult = zoeObj.extractPhotoByPhotoIndex(info.mExIndex, info.mProcessedPath);
                        }
                    } else {
                       	extractResult = zoeObj.extractPhotoByPhotoIndex(info.mExIndex, info.mProcessedPath);
                    }
                    break;
                case 3 :
                    // When bit 0x10 of htc_type is set, the source is used as the video output
                    // unchanged; otherwise it is compressed into the cache path.
                    if ((info.mSourceHtcType & 0x10L) == 0x10L) {
                        info.mProcessedPath = info.mSourcePath;
                        extractResult = true;
                    } else {
                        extractResult = zoeObj.compressZoe(info.mProcessedPath);
                    }
                    break;
                default :
                    Log.w("ZoeExtractionProcessor", "[processSingleFile]unknown process type " + mType);
                    return 6;
            }

            zoeObj.release();

            if (!extractResult) {
                Log.w("ZoeExtractionProcessor", "[processSingleFile]extract fail "
                        + info.mExIndex + ", " + info.mSourcePath + " -> " + info.mProcessedPath);
                return 6;
            }
        }

        // register the processed file with the media provider
        info.mProcessedUri = scanSingleFile(info);

        // Success needs both a content URI and a MIME type read back from it. A failed scan or an
        // empty or failed query falls through to return 6.
        if (info.mProcessedUri != null) {
            Cursor c = null;
            try {
                if (mType == 2) {
                    c = activity.getContentResolver().query(info.mProcessedUri, new String[] { "mime_type" }, null, null, null);
                } else if (mType == 3) {
                     c = activity.getContentResolver().query(info.mProcessedUri, new String[] { "mime_type" }, null, null, null);
                }

                if (c != null && c.moveToFirst()) {
                    info.mProcessedType = c.getString(0);
                }
            } catch (Exception e) {
                Log.w("ZoeExtractionProcessor", "[processSingleFile]Exception:" + e);
            } finally {
                if (c != null ) {
                    c.close();
                    c = null;
                }
            }

            if (info.mProcessedType != null) {
                if (Constants.DEBUG) Log.d("ZoeExtractionProcessor", "[processSingleFile]" + mType + ", " + info.mSourcePath + " -> "
                            + info.mProcessedPath + ", " + info.mProcessedType + ", " + info.mSourceHtcType);
                return 0;
            }
        }

        if (Constants.DEBUG) Log.d("ZoeExtractionProcessor", "[processSingleFile]" + mType + ", " + info.mSourcePath + " -> "
                    + info.mProcessedPath + ", " + info.mProcessedType + ", " + info.mSourceHtcType);

        return 6;
    }

    /**
     * On success only, fills the result intent with every processed URI, in mFileList order, under
     * EXTRA_STREAM, then lets the base class finish.
     */
    @Override
    protected void onPostProcess() {
        if (getResultCode() == 0) {//success
            ArrayList<FileInfo> list = mFileList;
            ArrayList<Uri> query = new ArrayList<Uri>(list.size());
            ArrayList<String> queryType = new ArrayList<String>(list.size());
            for (FileInfo item : list) {
                if (mStop) {
                    Log.w("ZoeExtractionProcessor", "[onPostProcess]stop processing");
                    return;
                }

                query.add(item.mProcessedUri);
                queryType.add(item.mProcessedType);

                Log.d("ZoeExtractionProcessor", "[onPostProcess] sourcePath " + item.mSourcePath
                        + "\n, resultUri " + item.mProcessedUri + ", resultType " + item.mProcessedType);
            }

            mProcessedResult.putExtra(Intent.EXTRA_STREAM, query);
            // The result intent carries a single type, taken from the first item, even when items
            // differ.
            if (queryType.size() > 0) {
                mProcessedResult.setType(queryType.get(0));
            }
        }

        super.onPostProcess();
    }

    /**
     * Picks the storage root that holds localPath and appends the shared temporary conversion
     * folder, so output stays on the source's volume. When no root matches, it falls back to
     * external storage; it returns null only for a null path, or when the lib1 helper is enabled
     * and there is no activity.
     */
    private String getCacheFolderPath(String localPath) {
        String root = null;

        if (localPath == null) {
            Log.w("ZoeExtractionProcessor", "[getCacheFolderPath]can't get file path");
            return null;
        }

        // With the lib1 helper enabled, any file not on external storage is resolved through the
        // removable-storage lookup.
        if(DeviceStorageManager.ENABLE_LIB1_STORAGE_HELPER){
                Activity activity = mActivity;
                if (activity == null) {
                    Log.w("ZoeExtractionProcessor", "[getCacheFolderPath]activity is null");
                    return null;
                }

                if (DeviceStorageManager.isFileOnExternalStorage(localPath)) {
                    root = DeviceStorageManager.getExternalStoragePath();
                }
                else{
                root = DeviceStorageManager.getRemovableStoragePathFromFilePath_lib1(activity, localPath);
                }
                if (root == null) {
                Log.w("ZoeExtractionProcessor", "[getCacheFolderPath]unknown storage root: " + localPath);
                    root = DeviceStorageManager.getExternalStoragePath();
                }
                return root + AlbumObjectManager.TEMP_CONVERSION_FOLDER_PATH;
        }
        // Otherwise the checks run in order: external, phone, removable, then USB. The first match
        // wins.
        if (DeviceStorageManager.isFileOnExternalStorage(localPath)) {
            root = DeviceStorageManager.getExternalStoragePath();
        } else if (DeviceStorageManager.isFileOnPhoneStorage_lib3(localPath)) {
            root = DeviceStorageManager.getPhoneStoragePath_lib3();
        } else if (DeviceStorageManager.isFileOnRemovableStorage_lib3(localPath)) {
            root = DeviceStorageManager.getRemovableStoragePath_lib3();
        } else if (DeviceStorageManager.isFileOnUsbStorage_lib3(localPath)) {            
            root = DeviceStorageManager.getUsbStoragePath_lib3();
        } else {
            Log.w("ZoeExtractionProcessor", "[getCacheFolderPath]unknown sotrage root: " + localPath);
            root = DeviceStorageManager.getExternalStoragePath();
        }
        return root + AlbumObjectManager.TEMP_CONVERSION_FOLDER_PATH;
    }

    /**
     * Free space needed before processing: 5 × 1024 × 1024 = 5242880 bytes for images and 15 ×
     * 1024 × 1024 = 15728640 bytes for videos. Unknown types use the image value.
     */
    @Override
    long getMinStorageSize(){
        switch(mType) {
            case 2 :
                return 5 * 1024 * 1024;
            case 3 :
                return 15 * 1024 * 1024;
            default :
                Log.w("ZoeExtractionProcessor", "[getMinStorageSize]unknown process type " + mType);
                break;
        }
        return 5 * 1024 * 1024;
    }

    /**
     * Returns the provider URI for the processed path. It reuses an existing row when the path is
     * already known and otherwise inserts a new image or video row. Insert errors are logged and
     * give null, which processSingleFile treats as failure.
     */
    @Override
    protected Uri scanSingleFile(FileInfo info) {
        Activity activity = mActivity;
        if ( activity == null || info == null) {
            Log.w("ZoeExtractionProcessor", "[scanSingleFile]illegal args");
            return null;
        }

        Uri result = MediaScannerRes.QueryUri(activity, info.mProcessedPath, null);

        if (result == null) {
            try {
                ContentValues values = new ContentValues();
                ContentResolver resolver = activity.getContentResolver();

                switch(mType) {
                    case 2:
                        values.put("_data", info.mProcessedPath);
                        // date_modified is set to the current time in seconds, while date taken
                        // and location are copied from the source row.
                        values.put(mImageProjection[0], System.currentTimeMillis() / 1000);
                        values.put(mImageProjection[1], info.mSourceDateTaken);
                        values.put(mImageProjection[2], info.mSourceLatitude);
                        values.put(mImageProjection[3], info.mSourceLongtitude);
                        values.put(mImageProjection[4], info.mSourceOrientation);

                        result = resolver.insert(MediaProviderHelper.EXTERNAL_IMAGE_CONTENT_URI, values);
                        break;
                    case 3:
                        values.put("_data", info.mProcessedPath);
                        values.put(mVideoProjection[0], System.currentTimeMillis() / 1000);
                        values.put(mVideoProjection[1], info.mSourceDateTaken);
                        values.put(mVideoProjection[2], info.mSourceLatitude);
                        values.put(mVideoProjection[3], info.mSourceLongtitude);
                        // New video rows always get bit 0x10 set in htc_type. findFileFromCache
                        // checks this bit and deletes cached video rows that lack it.
                        values.put(mVideoProjection[4], 0x10L | info.mSourceHtcType);

                        result = resolver.insert(MediaProviderHelper.EXTERNAL_VIDEO_CONTENT_URI, values);
                        break;
                    default:
                        Log.w("ZoeExtractionProcessor", "[scanSingleFile]unknown process type " + mType);
                        break;
                }
            } catch (Exception e) {
                Log.w("ZoeExtractionProcessor", "[scanSingleFile] Exception:" + e);
            }
        }

        return result;
    }

    /**
     * Queries the source row once and copies its columns into a new FileInfo by index, so the
     * projection order must match the getter indices. A null cursor or any query error yields
     * null. An empty cursor returns a FileInfo whose fields were never filled from a row.
     */
    protected FileInfo getFileInfo(Uri sourceUri) {
        Activity activity = mActivity;
        if (activity == null) {
            Log.w("ZoeExtractionProcessor", "[getFileInfo]activity null");
            return null;
        }

        if (sourceUri == null) {
            Log.w("ZoeExtractionProcessor", "[getFileInfo]uri null");
            return null;
        }

        Cursor c = null;
        FileInfo info = new FileInfo();
        try {
            ContentResolver resolver = activity.getContentResolver();
            c = resolver.query(sourceUri, new String[] {
                                           "_data",
                                           "mime_type",
                                           "date_modified",
                                           "datetaken",
                                           "latitude",
                                           "longitude",
                                           "_size",
                                           "htc_type"
                                       }, null, null, null);

            if (c.moveToFirst()) {
                info.mSourcePath = c.getString(0);
                info.mSourceType = c.getString(1);
                info.mSourceDateModified = c.getLong(2);
                info.mSourceDateTaken = c.getLong(3);
                info.mSourceLatitude = c.getDouble(4);
                info.mSourceLongtitude = c.getDouble(5);
                info.mSourceSize = c.getLong(6);
                info.mSourceHtcType = c.getLong(7);
                info.mSourceUri = sourceUri;
                info.mParcelFileDescriptor = null;
                info.mNotSupported = false;

                // The output path is fixed here, during pre-processing, so later steps find it
                // already set on the FileInfo.
                generateFilePath(info);
            }
        } catch (Exception e) {
            Log.w("ZoeExtractionProcessor", "[getFileInfo] Exception:" + e, e);
            info = null;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        if (info != null) {
            Log.d("ZoeExtractionProcessor", String.format("[getFileInfo]sourcePath:%s\nsourceType:%s\n" +
                    "sourceUri:%s\nindex:%d\nprocessPath:%s\n" +
                    "sourceHtcType:%s", info.mSourcePath, info.mSourceType,
                    sourceUri, info.mExIndex, info.mProcessedPath,
                    info.mSourceHtcType));
        }

        return info;
    }

    /**
     * Checks whether a cached output is usable. The file must exist and have a provider row. In
     * video mode, a row without bit 0x10 in htc_type has both its file and row deleted. Any
     * remaining row gets date_modified refreshed to now.
     */
    @Override
    protected boolean findFileFromCache(Activity activity, FileInfo info) {
        if (activity == null || info == null || info.mProcessedPath == null) {
            Log.w("ZoeExtractionProcessor", "[findFileFromCache]input param illegal");
            return false;
        }

        String path = info.mProcessedPath;
        File f = new File(path);
        if (!FilePerformanceUtil.exists(f, "ZoeExtractionProcessor")) {
            Log.d("ZoeExtractionProcessor", "[findFileFromCache]cache file not found: " + path);
            return false;
        }

        // The lookup passes the source MIME type, not the output's, while scanSingleFile passes
        // null.
        info.mProcessedUri = MediaScannerRes.QueryUri(mActivity, path, info.mSourceType);

        Uri uri = info.mProcessedUri;
        if (uri == null) {
            Log.d("ZoeExtractionProcessor", "[findFileFromCache]cache uri not found: " + path);
            return false;
        }

        ContentResolver resolver = activity.getContentResolver();

        if (mType == 3) {
            Cursor c = null;
            try {
                c = resolver.query(uri, new String[] { "htc_type" }, null, null, null);
                if (c.moveToFirst()) {
                    long type = c.getLong(0);
                    // Only outputs written by scanSingleFile carry this bit, so rows added another
                    // way for the same path are removed.
                    if ((0x10L & type) != 0x10L ) {
                        Log.d("ZoeExtractionProcessor", "[findFileFromCache]delete pure zoe video cache " + path);
                        FilePerformanceUtil.delete(f, "ZoeExtractionProcessor");
                        resolver.delete(uri, null, null);
                        uri = null;
                    }
                 }
            } catch (Exception e) {
                Log.w("ZoeExtractionProcessor", "[findFileFromCache]can't query cache uri " + uri, e);
            } finally {
                if (c != null) {
                    c.close();
                    c = null;
                }
            }
        }

        // Refreshing date_modified marks the cache entry as recently used; a failed update is only
        // logged.
        if (uri != null) {
            try {
                //update last modified to current time
                ContentValues values = new ContentValues();
                values.put("date_modified", System.currentTimeMillis() / 1000);
                resolver.update(uri, values, null, null);
            } catch(Exception e) {
                Log.d2("ZoeExtractionProcessor", "[findFileFromCache] e = " + e);
            }
        }
        Log.d("ZoeExtractionProcessor", "[findFileFromCache]path " + path + ", uri " + uri);
        return false;
    }
}
