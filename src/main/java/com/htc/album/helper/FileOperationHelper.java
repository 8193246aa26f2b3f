/*
 * Static helpers behind the gallery's file operations: copying and moving media between storages,
 * choosing unused names for copies, folders and grouped shots (burst, selfie, Zoe, raw), listing
 * storage roots, and assorted path, media-store and name utilities. copy streams into a hidden
 * temp folder on the destination storage and then renames the result into place. move tries a
 * plain rename first and falls back to copy plus delete when the paths are on different storages.
 * Two static flags carry cancellation: one stops a running copy, the other stops the folder scans
 * that pick unique names. Group renaming runs convertToTargetMediaGroupList, then
 * newTargetMediaGroupList, then a collision resolver, and each chosen prefix is remembered in
 * SharedPreferences.
 */
package com.htc.album.helper;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.TextUtils;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.TabPluginDevice.BurstShotCollection;
import com.htc.album.TabPluginDevice.RawMediaCollection;
import com.htc.album.TabPluginDevice.SelfieCollection;
import com.htc.album.TabPluginDevice.ZoeCollection;
import com.htc.album.imagelib.ImageLib;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public class FileOperationHelper {
    /**
     * Pictures root of each storage, resolved once when the class loads. Each keeps a trailing
     * slash so callers and the temp paths below can append a name directly, e.g. root +
     * "IMAG0001.jpg".
     */
    private static final String PHONE_STORAGE_PATH_LIB3 =
        DeviceStorageManager.getPhoneStoragePicturesPath_lib3() + "/";
    private static final String EXTERNAL_STORAGE_PATH =
        DeviceStorageManager.getExternalStoragePicturesPath() + "/";
    private static final String REMOVABLE_STORAGE_PATH_LIB3 =
        DeviceStorageManager.getRemovableStoragePicturesPath_lib3() + "/";
    private static final String USB_STORAGE_PATH_LIB3 =
        DeviceStorageManager.getUsbStoragePicturesPath_lib3() + "/";
    /**
     * Hidden per-storage scratch folders used by copy. Each sits on the same storage as its root,
     * so the finished temp file can be renamed into place instead of being copied a second time.
     */
    private static final String PHONE_STORAGE_TEMP_PATH_LIB3 =
        PHONE_STORAGE_PATH_LIB3 + ".htcgallery_temp/";
    private static final String EXTERNAL_STORAGE_TEMP_PATH =
        EXTERNAL_STORAGE_PATH + ".htcgallery_temp/";
    /**
     * Folder for frames saved from videos, under the external pictures root. The success-folder
     * constant below is the same path under a second name.
     */
    public static final String EXTERNAL_STORAGE_SAVE_FRAME_PATH_FOR_KK_WRITE_RESTRICTION = EXTERNAL_STORAGE_PATH + "HTCGallery/";
    public static final String SAVE_FRAME_SUCCESS_FOLDER_FOR_KK_WRITE_RESTRICTION = EXTERNAL_STORAGE_SAVE_FRAME_PATH_FOR_KK_WRITE_RESTRICTION;
    private static final String REMOVABLE_STORAGE_TEMP_PATH_LIB3 =
        REMOVABLE_STORAGE_PATH_LIB3 + ".htcgallery_temp/";
    private static final String USB_STORAGE_TEMP_PATH_LIB3 =
        USB_STORAGE_PATH_LIB3 + ".htcgallery_temp/";
    /**
     * Set by cancel() and polled by the folder scans in createUniqueNameCount and
     * createUniqueBurstGroupName. Those scans clear it on entry, so a cancel only counts while a
     * scan is running.
     */
    private static boolean mCancel = false;
    /**
     * Set by fileOperationTaskCancel() and polled once per chunk by copy. copy clears it on entry
     * and again before returning, so it affects only the copy in progress.
     */
    private static boolean mFileOperationTaskCancel = false;

    /**
     * Copies srcFile to dstFile through a temp file of the same name in the destination storage's
     * scratch folder, and reports progress in KiB to task when task is non-null. It returns true
     * only when the copy loop finished, no cancel arrived, and the final rename into dstFile
     * succeeded; any leftover temp file is deleted before returning. Null arguments, an unknown
     * storage or a removable root that cannot be resolved give false before any stream is opened.
     */
    public static boolean copy(Context context, File srcFile, File dstFile, FileOperationTask task) {
        boolean bRes = false;
        if (srcFile != null && dstFile != null) {
            // Clearing the flag here discards any cancel raised before this call, so
            // fileOperationTaskCancel must be called while the loop below runs to stop it.
            mFileOperationTaskCancel = false;
            bRes = true;
            String dstFilePath = dstFile.getAbsolutePath();
            if (dstFilePath == null) {
                Log.w("FileOperationHelper", "[copy] dstFilePath is null");
                bRes = false;
            } else {
                String tempDir = null;

                // The scratch folder has to be chosen from the destination path, because
                // File.renameTo does not move data between file systems. A temp file on another
                // storage would make the final rename fail.
                if(DeviceStorageManager.ENABLE_LIB1_STORAGE_HELPER){
                    if(DeviceStorageManager.isFileOnExternalStorage(dstFilePath)){
                        tempDir = EXTERNAL_STORAGE_TEMP_PATH;
                    }else{
                        // The removable root is derived from dstFilePath itself. Null means the
                        // path matches no removable volume this helper knows, so the copy is
                        // abandoned.
                        String removableStorageRootPath = DeviceStorageManager.getRemovableStoragePathFromFilePath_lib1(context, dstFilePath);
                        if(removableStorageRootPath == null ){
                            Log.w("FileOperationHelper", "[copy] cant get root path. dstFilePath:" +dstFilePath);
                            return false;
                        }
                        // Builds <removable root>/<pictures folder name>/.htcgallery_temp/,
                        // mirroring the fixed scratch paths used for the other storages.
                        tempDir = removableStorageRootPath +
                                "/" + DeviceStorageManager.getAndroidDirectoryPicturesName() + "/" +
                                ".htcgallery_temp" + "/";
                    }
                } else {
                    // Checks run in a fixed order and the first storage that claims the path wins.
                    // A path claimed by none returns false before any file is opened.
                    if (DeviceStorageManager.isFileOnPhoneStorage_lib3(dstFilePath)) {
                        tempDir = PHONE_STORAGE_TEMP_PATH_LIB3;
                    } else if (DeviceStorageManager.isFileOnExternalStorage(dstFilePath)) {
                        tempDir = EXTERNAL_STORAGE_TEMP_PATH;
                    } else if (DeviceStorageManager.isFileOnRemovableStorage_lib3(dstFilePath)) {
                        tempDir = REMOVABLE_STORAGE_TEMP_PATH_LIB3;
                    } else if (DeviceStorageManager.isFileOnUsbStorage_lib3(dstFilePath)) {
                        tempDir = USB_STORAGE_TEMP_PATH_LIB3;
                    } else {
                        if (Constants.DEBUG) Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][copy] dstFile on unknown storage");
                        return false;
                    }
                }

                File tempFolder = new File(tempDir);
                // The mkdirs result is not checked. If the folder still cannot be made, opening
                // the output stream below throws, and the catch turns the result into false.
                if(!tempFolder.exists()) {
                    tempFolder.mkdirs();
                }

                // The temp file takes dstFile's own name, e.g. a dst of ".../Camera/IMAG0001.jpg"
                // on external storage becomes EXTERNAL_STORAGE_TEMP_PATH + "IMAG0001.jpg".
                String tempFile = tempDir + getFileName(dstFile.getAbsolutePath());

                File tempSaveFile = new File(tempFile);
                FileInputStream inputStream = null;
                FileOutputStream outputStream = null;
                BufferedInputStream bufferedIn = null;
                BufferedOutputStream bufferedOut = null;
                FileChannel channelIn = null;
                FileChannel channelOut = null;
                try {
                    inputStream = new FileInputStream(srcFile);
                    outputStream = new FileOutputStream(tempSaveFile);

                    // size is read once, up front. It chooses the copy strategy, and on the
                    // channel path it is counted down to zero as bytes are transferred.
                    long size = srcFile.length();
                    long bytesCopied = 0;
                    // Sources above 20 MiB (20,971,520 bytes) go through a 32 KiB buffered loop
                    // that checks the cancel flag before each read. Smaller sources use
                    // FileChannel.transferTo, which checks the flag between calls.
                    if (size > (20 * 1024 * 1024)){
                        bufferedIn = new BufferedInputStream(inputStream);
                        bufferedOut = new BufferedOutputStream(outputStream);
                        int read = 0;
                        byte[] buffer = new byte[32768];
                        while (!mFileOperationTaskCancel && (read = bufferedIn.read(buffer)) > 0) {
                            bufferedOut.write(buffer, 0, read);
                            if (task != null) {
                                // Progress is reported per chunk in whole KiB, truncated. A full
                                // 32768-byte read reports 32, while a final 700-byte read reports
                                // 0, so the reported total can fall slightly short of the file
                                // size.
                                int progress = (int) (read >> 10);
                                task.updateProgress(progress);
                            }
                        }
                        // Flushing pushes the last partial buffer into outputStream before the
                        // finally block closes everything.
                        bufferedOut.flush();
                    } else {
                        channelIn = inputStream.getChannel();
                        channelOut = outputStream.getChannel();
                        // Each request asks for at most 0x8000 (32768) bytes. A 10,000-byte file
                        // asks for all 10,000 at once. A 0-byte file makes one call that moves
                        // nothing, leaves size at 0 and exits, producing an empty temp file.
                        long transferCount = (size < 0x8000) ? size : 0x8000;
                        do {
                            // transferTo mechanism may transfer only a part of the source data and
                            // not the whole amount requested.
                            long doneCount = channelIn.transferTo(bytesCopied, transferCount, channelOut);
                            // bytesCopied is the absolute source position for the next transferTo
                            // call, so a short transfer resumes where it stopped. size holds the
                            // bytes still to go and ends the loop when it reaches 0.
                            bytesCopied += doneCount;
                            size -= doneCount;

                            if (task != null) {
                                int progress = (int) (doneCount >> 10);
                                task.updateProgress(progress);
                            }
                        } while (!mFileOperationTaskCancel && (size > 0));
                    }

                } catch (Exception e) {
                    // Any I/O failure, such as a missing source or an unwritable temp path, turns
                    // the result into false. A temp file left behind is removed further down.
                    if (Constants.DEBUG) Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy]" + e);
                    e.printStackTrace();
                    bRes = false;
                    mFileOperationTaskCancel = false;
                } finally {
                    // Each stream and channel is closed in its own try, so a failure closing one
                    // does not skip the rest. Wrappers are closed before the streams they wrap,
                    // which flushes any buffered data first.
                    if (bufferedOut != null) {
                        try {
                            bufferedOut.close();
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] error during bufferedOut.close(). " + e);
                            e.printStackTrace();
                        }
                    }
                    if (bufferedIn != null) {
                        try {
                            bufferedIn.close();
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] error during bufferedIn.close(). " + e);
                            e.printStackTrace();
                        }
                    }
                    if (channelOut != null) {
                        try {
                            channelOut.close();
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] error during channelOut.close(). " + e);
                            e.printStackTrace();
                        }
                    }
                    if (channelIn != null) {
                        try {
                            channelIn.close();
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] error during channelIn.close(). " + e);
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] error during outputStream.close(). " + e);
                            e.printStackTrace();
                        }
                    }
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception e) {
                            if(Constants.DEBUG)
                                Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] error during inputStream.close(). " + e);
                            e.printStackTrace();
                        }
                    }
                }

                // The flag is checked only after all handles are closed, so a cancelled copy still
                // releases its files before reporting false.
                if(mFileOperationTaskCancel) {
                    if (Constants.DEBUG) Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] mFileOperationTaskCancel is true");
                    bRes = false;
                }

                if (!mFileOperationTaskCancel && bRes) {
                    // The rename is the step that makes data appear at dstFile, so a failed or
                    // cancelled copy never leaves a partial file under the destination name. A
                    // failed rename makes the whole copy return false.
                    bRes = tempSaveFile.renameTo(dstFile);
                }
                // After a successful rename the temp file no longer exists, so this delete only
                // runs after a failure or a cancel.
                if(tempSaveFile.exists()) {
                    boolean deleteResult = tempSaveFile.delete();
                    if (Constants.DEBUG) Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] Delete tempFile result = " + deleteResult);
                }
                // Reset so that a cancel aimed at this copy does not carry over into the next one.
                mFileOperationTaskCancel = false;
            }
        } else {
            if (Constants.DEBUG) Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][copy] srcFile or dstFile is null");
            bRes = false;
        }
        return bRes;
    }

    /**
     * Moves a file by rename when possible, and otherwise copies then deletes. The copy fallback
     * is tried only when the two paths are on different storages; a rename that fails on the same
     * storage returns false with nothing changed. The result of deleting the source is not
     * checked, so true reports that the data reached fileTo.
     */
    public static boolean move(Context context, File fileFrom, File fileTo, FileOperationTask task) {
        boolean bRes = false;
        if (fileFrom != null && fileTo != null) {
            bRes = fileFrom.renameTo(fileTo);
            if (!bRes) {
                boolean bIsDifferent = DeviceStorageManager.isFileOnDifferenceStorage(context,
                        fileFrom.getAbsolutePath(), fileTo.getAbsolutePath());
                if (bIsDifferent) {
                    bRes = copy(context, fileFrom, fileTo, task);
                }
                if (bRes) {
                    fileFrom.delete();
                }
            } else {
                if (task != null) {
                    // A rename moves no bytes, so progress for the whole file is reported in one
                    // step, in KiB with a floor of 1. A 500-byte file reports 1, and a
                    // 3,000,000-byte file reports 2929.
                    int fileSize = (int) (fileTo.length() >> 10);
                    if (fileSize <= 0) {
                        fileSize = 1;
                    }
                    task.updateProgress(fileSize);
                }
            }
        } else {
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][move] fileFrom or fileTo is null");
            bRes = false;
        }
        return bRes;
    }

    /**
     * Ensures path exists as a directory, and returns true when it does afterwards, whether it was
     * just created or already there. A null path gives false. A plain file already at path is left
     * alone and gives false, since File.mkdirs fails on an existing path.
     */
    public static boolean createNewFolder(String path, Context context) {
        boolean bRes = false;
        if (path == null) {
            bRes = false;
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][createNewFolder] file path is null.");
        } else {
            if(context != null) {
                // called for its side effect of preparing the app's external storage directories
                context.getExternalFilesDirs(null);
            }
            File myFile = new File(path);
            try {
                if (!myFile.exists()) {
                    bRes = myFile.mkdirs();
                    if(!bRes) {
                        if (Constants.DEBUG) Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][createNewFolder] Folder not extist, and create folder failed.");
                    }
                } else {
                    if (!myFile.isDirectory()) {
                        bRes = myFile.mkdirs();
                        if(!bRes) {
                            if (Constants.DEBUG) Log.w("FileOperationHelper",
                                    "[HTCAlbum][FileOperationHelper][createNewFolder] Folder not extist, and create folder failed.");
                        }
                    } else {
                        bRes = true;
                    }
                }
            } catch (Exception e) {
                if (Constants.DEBUG) Log.w("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][createNewFolder] Can not create folder '."
                                + path + "', it is an exists file.");
                if (Constants.DEBUG) Log.w("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][createNewFolder] " + e);
                bRes = false;
            }
        }

        return bRes;
    }

    /**
     * Treats a device as low on memory when the total RAM reported by ActivityManager is at most 1
     * GiB (1 << 30 = 1,073,741,824 bytes). A null context or a missing service yields false rather
     * than an error.
     */
    public static boolean isDeviceWithLowMemory(Context context) {
        boolean isLowMemory = false;
        if(context != null) {
            ActivityManager activityManager =
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if(activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                long totalMemory = memoryInfo.totalMem;
                if (Constants.DEBUG) Log.d("FileOperationHelper", "[HTCAlbum][FileOperationHelper][isDeviceWithLowMemory] totalMemory = " + totalMemory);
                if (totalMemory <= (1 << 30)) {
                    isLowMemory = true;
                }
            }
        }
        return isLowMemory;
    }

    /**
     * Returns a file or folder name (not a full path) that does not clash with what already exists
     * beside filePath. A trailing slash marks a folder request. A file that does not exist keeps
     * its own name. An existing file gets "-n" before its extension, and a folder gets " n" after
     * its name. For example, with a.jpg, a-1.jpg and a-2.jpg present, "/sdcard/Pictures/a.jpg"
     * yields "a-3.jpg". Null input, or a counter at 99999 or above, gives null.
     */
    public static String createUniqueFileName(Context context, String filePath) {
        String uniqueName = null;
        if (context != null && filePath != null) {
            File file = new File(filePath);
            boolean isDirectory = false;
            if (filePath.endsWith("/")) {
                isDirectory = true;
            }
            // Folder requests are numbered even when no folder of that name exists yet. With no
            // numbered siblings the counter comes back 0, and the name becomes e.g. "New folder
            // 1".
            if (file.exists() || isDirectory) {
                String namePattern = isDirectory ? getFileName(filePath) : getFileNameWithoutExtension(filePath);
                if (namePattern != null) {
                    String extension = getFileExtension(filePath);
                    if (extension == null) {
                        extension = "";
                    }
                    // The counter is looked up for parent + "/" + base, plus a trailing slash for
                    // folders, e.g. "/sdcard/Pictures/a" for a.jpg. That trailing slash is what
                    // routes the lookup to the media-store search for folders.
                    String folderPath = file.getParent();
                    StringBuffer newPath = new StringBuffer(folderPath);
                    if (isDirectory) {
                        newPath.append("/").append(namePattern).append("/");
                    } else {
                        newPath.append("/").append(namePattern);
                    }

                    // maxCount is the highest number in the unbroken run from 1 that is already
                    // taken, so adding one picks the next free slot: a run of 1 and 2 gives 3.
                    int maxCount = createUniqueNameCount(context, newPath.toString());
                    if (maxCount == -1) {
                        StringBuffer fileNameBuff = new StringBuffer(namePattern);
                        uniqueName = fileNameBuff.append(extension).toString();
                    } else if (maxCount < 99999) {
                        maxCount += 1;
                        StringBuffer fileNameBuff = new StringBuffer(namePattern);
                        if (isDirectory) {
                            uniqueName = fileNameBuff.append(" ").append(maxCount).toString();
                        } else {
                            uniqueName = fileNameBuff.append("-").append(maxCount)
                                .append(extension).toString();
                        }
                    } else {
                        if (Constants.DEBUG) Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][createUniqueFileName] out of bound, can not create unique name for copies.");
                    }
                }
            } else {
                // A free name is returned as is, e.g. "b.jpg" for a non-existent
                // "/sdcard/Pictures/b.jpg".
                uniqueName = getFileName(filePath);
            }

        } else {
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][createUniqueFileName] filePath is null");
        }
        return uniqueName;
    }

    /**
     * Picks an unused folder name under path, using the localized default label as the base. path
     * is expected to end with '/', because the label is appended to it directly.
     */
    public static String createUniqueFolderName(Context context, String path) {
        String defaultFolderName = context.getString(R.string.file_operation_new_folder);
        String result = createUniqueFolderName(context, path, defaultFolderName);
        return result;
    }

    /**
     * Turns the folder into a folder request by adding a trailing slash, e.g. "/sdcard/Pictures/"
     * + "Album" + "/". Only the resulting name, such as "Album 1", is returned.
     */
    public static String createUniqueFolderName(Context context, String path, String defaultFolderName) {
        String result = path + defaultFolderName + "/";
        return createUniqueFileName(context, result);
    }

    /**
     * Returns the extension including its dot, taken from the last dot of the final path
     * component: "/a/b.tar.gz" gives ".gz". Folder paths (trailing '/') and names without a dot
     * give null. Dots in parent folders are ignored, because only the last component is searched.
     */
    public static String getFileExtension(String path) {
        String result = null;
        if (!path.endsWith("/")) {
            String fileName = getFileName(path);
            if (fileName != null) {
                int fromIndex = fileName.lastIndexOf(".");
                if (fromIndex != -1) {
                    result = fileName.substring(fromIndex);
                }
            }
        }
        return result;
    }

    /**
     * Requests that an in-progress unique-name folder scan stop. It has no effect on a running
     * copy.
     */
    public static void cancel() {
		Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][cancel]");
        mCancel = true;
    }

    /**
     * Requests that the running copy stop at its next chunk boundary. copy then reports false and
     * deletes its temp file.
     */
    public static void fileOperationTaskCancel() {
		Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][fileOperationTaskCancel]");
        mFileOperationTaskCancel = true;
    }

    /**
     * Returns how many consecutive copy numbers, starting at 1, are already used for path's base
     * name, so the caller can take the next one. Paths ending in '/' are handed to the media-store
     * search. Other paths are compared against the names in the parent folder, case-insensitively
     * and ignoring extensions, so "A-2.PNG" counts for base "a". Null arguments give 0.
     */
    private static int createUniqueNameCount(Context context, String path) {
        mCancel = false;
        int result = 0;
        if ( context == null || path == null ) {
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][createUniqueNameCount] path is null");
            result = 0;
        } else {
            boolean isDirectory = false;
            if ( path.endsWith("/") ) {
                result = createUniqueNameCountForDirectory( context, path );
            } else {
                File file = new File(path);
                // Lower-casing with Locale.US keeps the comparison independent of the device
                // language, for example of Turkish dotless-i rules.
                String inputFileName = getFileName(path).toLowerCase(Locale.US);
                File parentFile = file.getParentFile();
                File[] fileList = parentFile.listFiles();

                if (fileList != null) {
                    int countFilter = 1;
                    int size = fileList.length;
                    final String rule = "(\\d+)$";
                    final Pattern pattern = Pattern.compile(rule);
                    ArrayList<Integer> countList = new ArrayList<Integer>();
                    for (int i = 0; i < size; i++) {
                        // A cancel stops the scan early, and the partial result is then replaced
                        // by the cancel marker below.
                        if (mCancel) {
                            break;
                        }
                        File childFile = fileList[i];
                        if (childFile != null) {
                            if (isDirectory && !childFile.isDirectory()) {
                                continue;
                            }

                            String originalName = getFileNameWithoutExtension(childFile.getAbsolutePath());
                            if (originalName != null) {
                                String name = originalName.toLowerCase(Locale.US);
                                String patternName = null;
                                Matcher matcher = pattern.matcher(name);
                                // Names without trailing digits, such as "a" or "a-copy", cannot
                                // be numbered copies and are skipped.
                                if (!(matcher.find())) {
                                    patternName = null;
                                } else if (isDirectory) {
                                    int index = name.lastIndexOf(matcher.group());
                                    patternName = name.substring(0, index);
                                    if(patternName.length()==0){
                                        continue;
                                    }
                                    if (patternName.charAt(patternName.length() - 1) == ' ') {
                                        index = patternName.length() - 1;
                                    }
                                    patternName = patternName.substring(0, index);
                                } else {
                                    // For files the base is everything before the last '-', so
                                    // "trip-day-3" has base "trip-day" and counter 3. A name with
                                    // digits but no dash, like "img42", is skipped.
                                    int index = name.lastIndexOf("-");
                                    if (index != -1) {
                                        patternName = name.substring(0, index);
                                    }else{
                                        continue;
                                    }
                                }
                                if (patternName != null && patternName.equals(inputFileName)) {
                                    countList.add(getFileCount(name, countFilter, isDirectory));
                                }
                            }
                        }
                    }
                    // Sorting lets the loop below find the first gap. For counters [4, 1, 2] it
                    // counts 1 and 2, stops at 4 with count at 3, and gives a result of 2.
                    Collections.sort(countList);
                    // first number missing from the sequence 1, 2, 3, ...
                    int count = 1;
                    for (Integer integer : countList) {
                        if (count != integer) {
                            break;
                        }
                        count++;
                    }
                    // A cancelled scan discards the count and clears the flag, so the next caller
                    // starts fresh.
                    if (mCancel) {
                        count = -1;
                    }
                    mCancel = false;
                    result = count - 1;
                } else {
                    if (Constants.DEBUG) Log.w("FileOperationHelper",
                            "[HTCAlbum][FileOperationHelper][createUniqueNameCount] fileList is null");
                }
            }
        }
        return result;
    }

    /**
     * Finds the largest number already used as a suffix on sibling folders of path, by asking the
     * media store rather than listing the disk. It first resolves the parent folder's row id. It
     * then reads folder rows under that parent whose path starts with the base name, and parses
     * the text after the base name and one separator as an integer. It returns 0 when the parent
     * is unknown, a query fails, or no numeric suffix is found.
     */
    private static int createUniqueNameCountForDirectory(
            Context context, String path ) {

        int result = 0;
        if ( context == null || path == null ) {
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][createUniqueNameCountForDirectory] path is null");
            result = 0;
        } else {

            long timeStart = 0;
            if ( Constants.DEBUG ) timeStart = SystemClock.elapsedRealtime();

            // path ends with '/', so lastRootIdx is the index of that slash and defaultPath is the
            // folder path without it, e.g. "/sdcard/Pictures/New folder".
            int lastRootIdx = path.length() - 1;
            String defaultPath = path;
            if ( path.charAt(lastRootIdx) == '/' ) {
                defaultPath = path.substring(0, lastRootIdx);
            }

            if ( Constants.DEBUG )
                Log.d2("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][createUniqueNameCountForDirectory] path to compare, ", defaultPath);


            Cursor parentCursor = null;
            long parentID = 0;
            try {
                // The parent is everything before the last '/', e.g. "/sdcard/Pictures" for the
                // example above.
                int lastParentIdx = defaultPath.lastIndexOf( (int)'/' );
                String parentPath = defaultPath.substring(0, lastParentIdx);

                // The sort order carries "LIMIT 1", so the provider returns at most one row; only
                // its _id is needed.
                final String where = "_data is ?";
                ContentResolver resolver = context.getContentResolver();
                parentCursor = resolver.query(
                        MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI,
                        new String[]{ "_id" },
                        where,
                        new String[]{ parentPath },
                        "_id LIMIT 1" );
                // A null cursor returns 0 at once. The finally block still runs but has nothing to
                // close.
                if ( parentCursor == null ) {
                    return result;
                } else if ( parentCursor.moveToNext() ) {
                    parentID = parentCursor.getLong(0);
                }
            } catch ( Exception ex ) {
                Log.w("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][createUniqueNameCountForDirectory] Failed to query parent, " + ex);
            } finally {
                if ( parentCursor != null ) parentCursor.close();
            }


            // parentID stays 0 when no row matched or the query threw, and the search cannot
            // continue without it.
            if ( parentID == 0 ) return result;

            Cursor subCursor = null;
            try {

                // Folder rows have no media type (null or 0). LIKE with base + '%' also matches
                // names that merely start with the base, such as "New folders"; the integer parse
                // below filters those out.
                String where = "parent is ? AND (media_type is null OR media_type is 0) AND _data like ?";

                ContentResolver resolver = context.getContentResolver();

                subCursor = resolver.query(
                        MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI,
                        new String[]{ "_data" },
                        where,
                        new String[]{ String.valueOf( parentID ),
                                defaultPath + "%"
                                },
                        null );

                if ( subCursor == null ) {
                    return result;
                }

                int maxValue = result;
                // lastRootIdx now equals path's full length, which is the length of defaultPath
                // plus one. The substring therefore skips the base name and a single separator:
                // "/sdcard/Pictures/New folder 7" yields "7".
                lastRootIdx = lastRootIdx + 1;

                while ( subCursor.moveToNext() ) {
                    String subPath = subCursor.getString(0);
                    if ( subPath != null ) {
                        String pattern = subPath.substring(lastRootIdx);
                        try {
                            // Suffixes that are not integers are ignored, and the largest one
                            // wins, so siblings "New folder 2" and "New folder 5" give 5.
                            Integer pInt = Integer.valueOf(pattern);
                            if ( pInt.intValue() > maxValue )
                                maxValue = pInt.intValue();
                        } catch ( Exception e ) {}
                    }
                }
                result = maxValue;
            } catch ( Exception ex ) {
                Log.w("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][createUniqueNameCountForDirectory] Failed to query sub folder, " + ex);
            } finally {
                if ( subCursor != null ) subCursor.close();
            }

            if (Constants.DEBUG) {
                long timeCost = SystemClock.elapsedRealtime() - timeStart;
                Log.d2("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][createUniqueNameCountForDirectory] Time cost = ", timeCost );
            }


        }
        return result;
    }

    /**
     * Extracts the copy counter from a name. For folders the counter is the trailing run of
     * digits. For files it is the text between the last '-' and the last '.', e.g. "photo-12.jpg"
     * gives 12. Digits are summed by place value from the right; a non-digit is skipped but still
     * uses up a place, so "x-1a" gives 10. A subName shorter than filter gives 0. A name with no
     * dash, no trailing digits, or a counter of zero gives -1.
     */
    public static int getFileCount(String name, int filter, boolean isDirectory) {
        int count = -1;
        String subName = null;
        if (name != null) {
            if (isDirectory) {
                final String rule = "(\\d+)$";
                final Pattern pattern = Pattern.compile(rule);
                Matcher matcher = pattern.matcher(name);
                if (matcher.find()) {
                    subName = matcher.group();
                } else {
                    return count;
                }
            } else {
                int dashIndex = name.lastIndexOf("-");
                int dotIndex = name.lastIndexOf(".");
                if (dashIndex == -1)
                {
                    return count;
                }
                if (dotIndex == -1) {
                    subName = name.substring(dashIndex + 1);
                } else {
                    subName = name.substring(dashIndex + 1, dotIndex);
                }
            }
            count = 0;
            int length = subName.length();
            if (length >= filter) {
                // num is the place value of position i. With subName "305" the loop adds 5*1, 0*10
                // and 3*100, for a total of 305.
                int num = 1;
                for (int i = length - 1; i >= 0; i--) {
                    if (Character.isDigit(subName.charAt(i))) {
                        count += (subName.charAt(i) - '0') * num;
                    }
                    num = num * 10;
                }
                if (count == 0) {
                    count = -1;
                }
            }
        } else {
            Log.w("FileOperationHelper", "[HTCAlbum][FileOperationManager] the input path is null.");
        }

        return count;
    }

    /**
     * Converts a string made only of digits to its value, e.g. "0042" gives 42, using the same
     * place-value loop as getFileCount. Null or any non-digit character gives -1.
     */
    public static int convertStringToInt(String number) {
        int result = -1;
        if (number != null && isAllDigit(number)) {
            int length = number.length();
            int num = 1;
            int count = 0;
            for (int i = length - 1; i >= 0; i--) {
                if (Character.isDigit(number.charAt(i))) {
                    count += (number.charAt(i) - '0') * num;
                }
                num = num * 10;
            }
            result = count;
        } else {
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][convertStringToInt] number is null or not all digit");
        }
        return result;
    }

    /**
     * True when every character passes Character.isDigit. Null gives false.
     */
    public static boolean isAllDigit(String num) {
        boolean retval = false;
        if (num != null) {
            retval = true;
            for (int i = 0; i < num.length(); i++) {
                if (!Character.isDigit(num.charAt(i))) {
                    retval = false;
                    break;
                }
            }
        } else {
            retval = false;
        }
        return retval;
    }

    /**
     * True only when path exists and is a directory; a plain file at path gives false.
     */
    public static boolean isFolderExists(String path) {
        File file = new File(path);
        boolean retval = file.isDirectory();
        return retval;
    }

    /**
     * Returns the parent folder with a trailing slash: "/a/b/c.jpg" gives "/a/b/", and "/a/b/"
     * gives "/a/". A null path or "/" is returned unchanged after a warning.
     */
    public static String getFileParent(String path) {
        String filePath = path;
        if (path != null && !(path.equals("/"))) {
            if (path.endsWith("/")) {
                int slash = path.lastIndexOf("/");
                filePath = path.substring(0, slash);
            }
            filePath = filePath.substring(0, filePath.lastIndexOf("/") + 1);
            String parent = filePath;
            path = parent;
       } else {
           Log.w("FileOperationHelper","[HTCAlbum][FileOperationHelper][getFileParent] the input path is a root path!");
       }
        return path;
    }

    /**
     * Returns the last path component, ignoring one trailing slash: "/a/b/" gives "b" and
     * "/a/b.jpg" gives "b.jpg". A string with no slash comes back unchanged, and null stays null.
     */
    public static String getFileName(String path) {
        if (path != null) {
            int index;
            if (path.endsWith("/")) {
                index = path.lastIndexOf("/");
                path = path.substring(0, index);
            }
            int pathLength = path.length();
            for (index = pathLength - 1; index >= 0; index--) {
                if (path.charAt(index) == '/') {
                    path = path.substring(index + 1);
                    break;
                }
            }
        } else {
            path = null;
        }
        return path;
    }

    /**
     * Strips only the last extension from the file name: "/a/x.tar.gz" gives "x.tar", and "/a/x"
     * gives "x".
     */
    public static String getFileNameWithoutExtension(String path) {
        if (path == null) {
            return null;
        }
        String result = getFileName(path);
        int index = result.lastIndexOf(".");
        if (index != -1) {
            result = result.substring(0, index);
        }
        return result;
    }

    /**
     * Builds the list of storages the user can pick from, each a display label plus its pictures
     * root with a trailing slash. External storage comes first when it is ready. It is followed
     * either by each removable volume (lib1 mode) or by removable, phone and USB storage (lib3
     * mode). Paths already listed are not added twice. If nothing qualifies, a single fallback
     * entry is added, so the list is never empty.
     */
    public static ArrayList<StorageInfo> getDefaultStorageRootPaths(Context context) {
        String phoneStorage = context.getString(R.string.gallery_comm_nn_phone_storage);
        String storageCard = context.getString(R.string.gallery_comm_nn_sd_card);
        String usbStorage = context.getString(R.string.gallery_comm_nn_usb_storage);
        boolean isSupportPhoneStorage = DeviceStorageManager.isSupportPhoneStorage_lib3();
        final ArrayList<StorageInfo> supportStorageList = new ArrayList<StorageInfo>();

        if (DeviceStorageManager.isExternalStorageReady(true)) {
            StorageInfo storage = null;
            String name;
            // When the device has separate phone storage, the external volume is the card and is
            // labelled as one; otherwise it is the phone's own storage.
            if (isSupportPhoneStorage) {
                name = storageCard;
            } else {
                name = phoneStorage;
            }
            if (!isPathExist(supportStorageList, EXTERNAL_STORAGE_PATH)) {
                storage = new StorageInfo(name, EXTERNAL_STORAGE_PATH);
                supportStorageList.add(storage);
            }
        }

        if(DeviceStorageManager.ENABLE_LIB1_STORAGE_HELPER){
            File[] fileRemovableStorageDirs = DeviceStorageManager.getRemovableStorageDirs_lib1(context);
            if(fileRemovableStorageDirs!=null){
                int currentRemovableStorageNumber = 0;
                String storageName = context.getString(R.string.gallery_storage_name);
                String removablePicturesPath = null;

                for (File dir : fileRemovableStorageDirs) {
                    if(dir==null){
                        Log.w("FileOperationHelper","[getDefaultStorageRootPaths]dir is null!");
                        continue;
                    }

                    // Each removable volume's candidate root is <volume dir>/<pictures folder
                    // name>/, matching the layout of the fixed storage paths.
                    removablePicturesPath = dir.getPath() + "/" +
                            DeviceStorageManager.getAndroidDirectoryPicturesName() + "/";

                    if (!isPathExist(supportStorageList, removablePicturesPath)) {
                        // The first removable volume added is labelled as the SD card, and later
                        // ones use the numbered storage label starting at 1. Three new volumes
                        // therefore get the card label, then the label with "1", then the label
                        // with "2". Volumes skipped as duplicates do not advance the number.
                        if(currentRemovableStorageNumber==0){
                            supportStorageList.add(new StorageInfo(storageCard, removablePicturesPath));
                        }else{
                            supportStorageList.add(new StorageInfo(String.format(storageName,
                                    Integer.toString(currentRemovableStorageNumber)), removablePicturesPath));
                        }
                        currentRemovableStorageNumber++;
                    }
                }
            }

            // Fallback for lib1 mode, pointing at the external pictures root.
            if(supportStorageList.size()==0){
                StorageInfo storage = new StorageInfo(phoneStorage, EXTERNAL_STORAGE_PATH);
                supportStorageList.add(storage);
            }

        }else{
            // In lib3 mode each storage type is checked in turn and added when ready, in the order
            // card, phone, USB.
            if (DeviceStorageManager.isRemovableStorageReady_lib3(true)) {
                StorageInfo storage = null;
                if (!isPathExist(supportStorageList, REMOVABLE_STORAGE_PATH_LIB3)) {
                    storage = new StorageInfo(storageCard, REMOVABLE_STORAGE_PATH_LIB3);
                    supportStorageList.add(storage);
                }
            }

            if (DeviceStorageManager.isPhoneStorageReady_lib3(true)) {
                StorageInfo storage = null;
                if (!isPathExist(supportStorageList, PHONE_STORAGE_PATH_LIB3)) {
                    storage = new StorageInfo(phoneStorage, PHONE_STORAGE_PATH_LIB3);
                    supportStorageList.add(storage);
                }
            }

            if (DeviceStorageManager.isUsbStorageReady_lib3(true)) {
                StorageInfo storage = null;
                if (!isPathExist(supportStorageList, USB_STORAGE_PATH_LIB3)) {
                    storage = new StorageInfo(usbStorage, USB_STORAGE_PATH_LIB3);
                    supportStorageList.add(storage);
                }
            }
            // Fallback for lib3 mode, pointing at the phone pictures root.
            if (supportStorageList.size() == 0) {
                StorageInfo storage = new StorageInfo(phoneStorage, PHONE_STORAGE_PATH_LIB3);
                supportStorageList.add(storage);
            }
        }
        return supportStorageList;
    }

    /**
     * True when an entry in the list already has exactly this path string. Null arguments log a
     * warning and give false, which lets the caller add the entry.
     */
    private static boolean isPathExist(final ArrayList<StorageInfo> supportStorageList, String path) {
        boolean isExist = false;
        if (supportStorageList != null && path != null) {
            for (StorageInfo item : supportStorageList) {
                if (item != null && path.equals(item.getPath())) {
                    isExist = true;
                    break;
                }
            }
        } else {
            Log.w("FileOperationHelper", "[isPathExist] illegal input parameters");
        }
        return isExist;
    }

    /**
     * Recognises burst frames by file name alone, ignoring case and folder. The name must start
     * with "imag", contain "_burst", and end with "_cover.jpg" when checkCover is set or ".jpg"
     * otherwise. "IMAG0012_BURST003_COVER.jpg" passes both checks, while "IMAG0012_BURST003.jpg"
     * passes only the non-cover check.
     */
    public static boolean isNewBurstImage(String path ,boolean checkCover) {
        boolean bRes = false;
        if (path == null) {
            bRes = false;
        } else {
            String pathLow = path.toLowerCase(Locale.US);
            if ( checkCover ) {
                pathLow = getFileName(pathLow);
                if (pathLow != null &&
                    pathLow.startsWith("imag") &&
                    pathLow.contains("_burst") && pathLow.endsWith("_COVER.jpg".toLowerCase(Locale.US))) {
                    bRes = true;
                }
            } else {
                pathLow = getFileName(pathLow);
                if (pathLow != null &&
                    pathLow.startsWith("imag") &&
                    pathLow.contains("_burst") &&
                    pathLow.endsWith(".jpg")) {
                    bRes = true;
                }
            }
        }
        return bRes;
    }

    /**
     * Returns the eight characters that start just after the last "/imag" slash (found
     * case-insensitively), e.g. "IMAG0029" for the path below, clipped at the end of the string
     * when it is shorter. With no "/imag" the index is -1, and the first eight characters of
     * filePath are returned.
     */
    public static String getGroupName(String filePath) {
        String result = null;
        if (filePath == null) {
            result = null;
        } else {
           //  /mnt/emmc/DCIM/Camera/IMAG0029_ZOE003.jpg
           String gruopName = "IMAG0001";
           int index = filePath.toLowerCase(Locale.US).lastIndexOf("/imag");
           int finalLength = index + gruopName.length() + 1;
           int originalLength = filePath.length();
           if (finalLength > originalLength) {
               finalLength = originalLength;
           }
           gruopName = filePath.substring(index + 1, finalLength);
           result = gruopName;
       }
       return result;
    }

    /**
     * Returns the text from just after the last "/imag" up to the last occurrence of
     * mediaGroupPrefix. Both are searched in the lower-cased path, so the prefix must be given in
     * lower case. For example, "/DCIM/IMAG0029_SELFIE001.jpg" with "_selfie" gives "IMAG0029".
     */
    public static String getMediaGroupName(String filePath, String mediaGroupPrefix) {
        String result = null;
        if (filePath == null) {
            result = null;
        } else {
           String lowerSourceName = filePath.toLowerCase(Locale.US);
           int indexBegin = lowerSourceName.lastIndexOf("/imag");
           int indexEnd = lowerSourceName.lastIndexOf(mediaGroupPrefix);
           int originalLength = filePath.length();
           if (indexEnd > originalLength) {
               indexEnd = originalLength;
           }
           String gruopName = filePath.substring(indexBegin + 1, indexEnd);
           result = gruopName;
       }
       return result;
    }

    /**
     * Returns the file name between the last '/' and the last '.', keeping any duplicate marker,
     * e.g. "IMAG0029_(1)" for the path below.
     */
    public static String getGroupNameForNewZoeOrRawFormat(String filePath) {
        String result = null;
        if (filePath == null) {
            result = null;
        } else {
           //  /mnt/emmc/DCIM/Camera/IMAG0029_(1).jpg
           int firstIndex = filePath.lastIndexOf("/");
           int lastIndex = filePath.lastIndexOf(".");
           String gruopName = filePath.substring(firstIndex + 1, lastIndex);
           result = gruopName;
       }
       return result;
    }

    /**
     * Loads each member of the grouped shot that mediaGroup belongs to. The kind is tested in a
     * fixed order (burst, Zoe cover, selfie, raw), and the matching collection loads the list.
     * Plain media, bad input, a failed load or an empty list give null. An empty list has its
     * cursor closed here, while a returned list keeps its cursor open for the caller to close.
     */
    public static ImageManager.IImageList getMediaGroupImageList( Context context,
            CollectionManager<? extends AlbumCollection> collectionManager, GalleryMedia mediaGroup ) {
        ImageManager.IImageList imageList = null;

        if ( context == null || collectionManager == null || mediaGroup == null ) {
            Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][getMediaGroupImageList] illegal input parameters");
        } else {
            String filePath = mediaGroup.getDataPath();
            if ( filePath == null ) {
                Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][getMediaGroupImageList] filePath is null");
            } else {
                String sourceFolderPath = getFileParent(filePath);
                if (sourceFolderPath == null) {
                    Log.w("FileOperationHelper",
                            "[HTCAlbum][FileOperationHelper][getMediaGroupImageList] sourceFolderPath is null");
                } else {
                    // Bucket id of the source folder from genBucketID; only the burst collection
                    // takes it.
                    String bucketID = String.valueOf(genBucketID(sourceFolderPath));

                    GalleryCollection collection = null;
                    if (mediaGroup.isBurstPhoto()) {
                        collection = new BurstShotCollection(context, bucketID, filePath);
                    } else if (mediaGroup.isZoeCover()) {
                        collection = new ZoeCollection(context, filePath);
                    } else if (mediaGroup.isSelfie()) {
                        collection = new SelfieCollection(context, filePath);
                    } else if (mediaGroup.isRawShot()) {
                        collection = new RawMediaCollection(context,mediaGroup);//RAW_SHOT
                    } else {
                        Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][getMediaGroupImageList]not a mediaGroup  ");
                        return imageList;
                    }
                    imageList = collection.doLoadData(context, collectionManager,null);
                    if (imageList == null) {
                        Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][getMediaGroupImageList]get image list failed.");
                        imageList = null;
                    } else if (imageList.getCount() <= 0) {
                        Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][getMediaGroupImageList]count<=0 ,close cursor.");
                        imageList.closeCursor();
                        imageList = null;
                    }
                }
            }
        }
        return imageList;
    }


    /**
     * Maps each member of a grouped shot to the path it should get in targetFolderPath, which must
     * end with '/' because names are appended to it directly. Zoe, new burst, selfie, new Zoe and
     * raw groups start from newGroupName and let newTargetMediaGroupList resolve clashes. Old
     * bursts get a fresh IMAGnnnn number from the target folder. Returns null on bad input, an
     * empty list, a null first member, or when no group name can be made.
     */
    public static ArrayList<String> convertToTargetMediaGroupList(Context context,
            ImageManager.IImageList sourceImageList,
            GalleryMedia sourceImage,
            String targetFolderPath,
            String newGroupName,
            SharedPreferences sp) {
        ArrayList<String> arrayList = null;
        if ( context == null || sourceImageList == null || targetFolderPath == null || sourceImage == null || newGroupName == null ) {
            Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] illegal input parameters");
        } else {
            // An empty list is closed here; a non-empty list stays open and remains the caller's
            // to close.
            if (sourceImageList.getCount() < 1) {
                sourceImageList.closeCursor();
                Log.w("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] close cursor");
            } else {
                arrayList = new ArrayList<String>();
                GalleryMedia firstImage = sourceImageList.getMediaAt(0);
                if (firstImage == null) {
                    Log.w("FileOperationHelper",
                            "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] firstImage is null");
                    arrayList = null;
                } else {
                    String sourceImagePath = firstImage.getDataPath();
                    boolean isZoe = sourceImage.isZoeCover();

                    // A new-style Zoe is a Zoe item stored as a video.
                    boolean isNewZoe = (sourceImage.isZoe() && sourceImage.isVideo());

                    // A new-style burst is a burst photo whose own name has the
                    // _BURST..._COVER.jpg form.
                    boolean isNewBurst = (sourceImage.isBurstPhoto() && isNewBurstImage(sourceImage.getDataPath(),true));
                    boolean isSelfie = sourceImage.isSelfie();
                    boolean isRaw = sourceImage.isRawShot();

                    boolean isMediaGroupWithoutOldBurst = (isZoe || isNewBurst || isSelfie || isNewZoe || isRaw);
                    // if it is a zoe media or a new Burst Media , there is no need to create unique burst group name.
                    String groupName = null;
                    // Only old bursts need a brand-new IMAGnnnn number. The other kinds keep the
                    // caller's name and have collisions resolved later.
                    if (isMediaGroupWithoutOldBurst) {
                        groupName = newGroupName;
                    } else {
                        groupName = createUniqueBurstGroupName(targetFolderPath);
                    }
                    if (Constants.DEBUG) Log.d("FileOperationHelper",
                            "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] groupName = " + groupName);

                    if (groupName == null) {
                        Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] can not generate unique burst group name.");
                        if (isMediaGroupWithoutOldBurst && sourceImageList.getCount() > 0) {
                            Log.w("FileOperationHelper",
                                    "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] failed path: " + sourceImagePath);
                        } else {
                            Log.w("FileOperationHelper",
                                    "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] failed path: " + targetFolderPath);
                        }
                        arrayList = null;
                    } else {
                        // if current group is a new burst group
                        if (isNewBurst) {
                            // The last argument marks where each member's group-independent tail
                            // starts. "_BURST" keeps "_BURST003.jpg" from "IMAG0012_BURST003.jpg",
                            // and that tail is then prefixed with the resolved group name.
                            arrayList = newTargetMediaGroupList(context,
                                    sourceImageList,
                                    sourceImage,
                                    groupName,
                                    targetFolderPath,
                                    "_BURST",
                                    sp);
                            // if current group is a Selfie burstPhotos
                        }else if (isSelfie) {
                            arrayList = newTargetMediaGroupList(context,
                                    sourceImageList,
                                    sourceImage,
                                    groupName,
                                    targetFolderPath,
                                    "_SELFIE",
                                    sp);
                            // if current group is a zoe file
                        } else if (isZoe) {
                            // New Zoe and raw groups split at ".", so only the extension is kept.
                            // "IMAG0029.mp4" becomes "IMAG0029(1).mp4" when the resolved name is
                            // "IMAG0029(1)".
                            if (isNewZoe) {
                                arrayList = newTargetMediaGroupList(context,
                                        sourceImageList,
                                        sourceImage,
                                        groupName,
                                        targetFolderPath,
                                        ".",
                                        sp);
                            } else {
                                // Old Zoe members keep their "_ZOE..." tail, e.g. "_ZOE003.jpg" or
                                // "_ZOEVIDEO.mp4".
                                arrayList = newTargetMediaGroupList(context,
                                        sourceImageList,
                                        sourceImage,
                                        groupName,
                                        targetFolderPath,
                                        "_ZOE",
                                        sp);
                            }
                        } else if (isRaw) {
                            arrayList = newTargetMediaGroupList(context,
                                    sourceImageList,
                                    sourceImage,
                                    groupName,
                                    targetFolderPath,
                                    ".",
                                    sp);
                        } else {
                            // old burst photos
                            int count = sourceImageList.getCount();

                            // For old bursts, each member's display name loses its leading four
                            // characters (the length of "IMAG") and gains the new group plus
                            // "_BURST". With group "IMAG0007", a member "IMAG0012.jpg" becomes
                            // target + "IMAG0007_BURST0012.jpg". Null members are skipped, so the
                            // list may be shorter than the source.
                            StringBuilder newPath = new StringBuilder();
                            String imagPatten = "imag".toUpperCase(Locale.US);
                            groupName = groupName + "_burst".toUpperCase(Locale.US);
                            for (int i = 0; i < count; i++) {
                                GalleryMedia image = sourceImageList.getMediaAt(i);
                                if (image == null) {
                                    Log.w("FileOperationHelper",
                                            "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList]2 the " + i +
                                            " image is null");
                                } else {
                                    String imageName = image.getDisplayName();
                                    String imageSufiix = imageName.substring(imagPatten.length());
                                    newPath.delete(0, newPath.length());
                                    newPath.append(targetFolderPath)
                                        .append(groupName)
                                        .append(imageSufiix);
                                    arrayList.add(newPath.toString());
                                }
                            }
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Resolves the final prefix for a new-style group and builds one target path per member. A
     * prefix remembered in sp for this source path is reused as is, so repeating the operation for
     * the same source gives the same names. Otherwise bursts, selfies and old Zoe groups ask the
     * media store for clashes, and new Zoe and raw groups scan the folder. The prefix is then
     * stored back in sp, and each member's tail from lastIndexString onward is appended to it.
     */
    private static ArrayList<String> newTargetMediaGroupList(Context context,
            ImageManager.IImageList sourceImageList,
            GalleryMedia sourceImage,
            String groupName,
            String targetFolderPath,
            String lastIndexString,
            SharedPreferences sp) {
        String resolveGroupName = "";
        String recoverGroupName = "";
        String mediaDataPath = null;
        if(null != sourceImage){
            mediaDataPath = sourceImage.getDataPath();
        }
        if(sp != null && mediaDataPath != null){
            // The preference key is the source media's data path; the empty default means nothing
            // was remembered for it.
            recoverGroupName = sp.getString(mediaDataPath, "");
        }
        Log.i("FileOperationHelper", "[HTCAlbum][FileOperationHelper][newTargetBurstOrZoeList] sourceMedia.getDataPath() = "+mediaDataPath);
        ArrayList<String> arrayList = null;
        if (context == null || sourceImageList == null || sourceImage == null || groupName == null || targetFolderPath == null || lastIndexString == null) {
            Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList] illegal input parameters");
            arrayList = null;
        } else {
            // Closes an empty list before giving up, as convertToTargetMediaGroupList does.
            if (sourceImageList.getCount() <= 0) {
                sourceImageList.closeCursor();
                Log.w("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][convertToTargetMediaGroupList]count <=0,close cursor");
                arrayList = null;
            } else {
                boolean isZoe = sourceImage.isZoeCover();
                boolean isNewZoe = (sourceImage.isZoe() && sourceImage.isVideo());
                boolean isNewBurst = (sourceImage.isBurstPhoto() && isNewBurstImage(sourceImage.getDataPath(),true));
                boolean isSelfie = sourceImage.isSelfie();
                boolean isRaw = sourceImage.isRawShot();

                //Start to create the unique prefix name
                if(TextUtils.isEmpty(recoverGroupName)){
                    //New and old Burst Shot and zoe
                    if (isNewBurst || isSelfie) {
                        String KeySuffixStr;
                        if (isSelfie) {
                            KeySuffixStr = "_selfie".toUpperCase(Locale.US);
                        } else {
                            KeySuffixStr = "_burst".toUpperCase(Locale.US);
                        }
                        String[] projection = {"_data"};
                        // The arguments are media types 1 and 3, followed by GLOBs for the exact
                        // group. Target "/sdcard/DCIM/" with group "IMAG0012" gives
                        // "/sdcard/DCIM/IMAG0012_BURST[0-9][0-9][0-9].jpg" and its _COVER variant.
                        String[] selectionArgs = {String.valueOf(1), String.valueOf(3),
                                targetFolderPath + groupName + KeySuffixStr + "[0-9][0-9][0-9].jpg",
                                targetFolderPath + groupName + KeySuffixStr + "[0-9][0-9][0-9]_COVER.jpg"};

                        String GroupNameNotIncludeParenthesis;
                        try{
                            // The first eight characters ("IMAG" plus four digits) drop any "(n)"
                            // marker, so "IMAG0012(2)" becomes "IMAG0012". A shorter name throws
                            // and is used whole.
                            GroupNameNotIncludeParenthesis = groupName.substring(0, 8);
                        }catch(Exception e){
                            if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName][isNewBurst] Exception " + e);
                            GroupNameNotIncludeParenthesis = groupName;
                        }
                        if (Constants.DEBUG) Log.d("FileOperationHelper", "[FileOperationHelper][newTargetMediaGroupList] groupName = " + groupName + " , GroupNameNotIncludeParenthesis = " + GroupNameNotIncludeParenthesis);
                        // The '*' in these GLOBs lets them also match numbered variants such as
                        // "IMAG0012(3)_BURST001.jpg". createUniqueGroupName needs those to find
                        // the highest number in use.
                        String[] selectionArgsNew = {String.valueOf(1), String.valueOf(3),
                                targetFolderPath + GroupNameNotIncludeParenthesis + "*" + KeySuffixStr + "[0-9][0-9][0-9].jpg",
                                targetFolderPath + GroupNameNotIncludeParenthesis + "*" + KeySuffixStr + "[0-9][0-9][0-9]_COVER.jpg"};
                        // Captures the group name with its optional "(n)" from a full path, e.g.
                        // "IMAG0012(3)" from "/sdcard/DCIM/IMAG0012(3)_BURST001.jpg".
                        String patternOne = targetFolderPath+"(IMAG[0-9]{4}(\\(\\d+\\))?)"+KeySuffixStr+"[0-9]{3}(_COVER)?.jpg";
                        resolveGroupName = createUniqueGroupName(context,
                                projection,
                                "(media_type IN (?,?)) AND (_data GLOB ? OR _data GLOB ?)",
                                selectionArgs,
                                selectionArgsNew,
                                "_data ASC",
                                false,
                                patternOne,
                                null,
                                groupName);
                    } else if (isZoe) {
                        if (isNewZoe) {
                            //New Zoe
                            try  {
                                if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName][isNewZoe] groupName = " + groupName);
                                // New Zoe groups are files named group.jpg or group.mp4, so a
                                // folder scan for group(n) variants is enough.
                                resolveGroupName = checkZoeV2orRawFileExist(groupName,targetFolderPath);
                            } catch (Exception e) {
                                resolveGroupName = groupName;
                                if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName][isNewZoe] new Zoe excpetion " + e);
                            }
                        } else {
                            //Old Zoe
                            String[] projection = {"_data"};
                            String upperCaseKeySetPrefixStr = "_zoe".toUpperCase(Locale.US);
                            // Old Zoe groups have three member shapes: numbered stills, one
                            // VIDEO.mp4, and numbered _SHOT stills. Each shape needs its own GLOB.
                            String[] selectionArgs = {String.valueOf(1), String.valueOf(3),
                                    targetFolderPath + groupName + upperCaseKeySetPrefixStr + "[0-9][0-9][0-9].jpg",
                                    targetFolderPath + groupName + upperCaseKeySetPrefixStr + "VIDEO.mp4",
                                    targetFolderPath + groupName + upperCaseKeySetPrefixStr + "[0-9][0-9][0-9]_SHOT.jpg"};
                            String GroupNameNotIncludeParenthesis;
                            try{
                                GroupNameNotIncludeParenthesis = groupName.substring(0, 8);
                            }catch(Exception e){
                                if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName][isOldZoe] Exception " + e);
                                GroupNameNotIncludeParenthesis = groupName;
                            }
                            if (Constants.DEBUG) Log.d("FileOperationHelper", "[FileOperationHelper][newTargetMediaGroupList] groupName = " + groupName + " , GroupNameNotIncludeParenthesis = " + GroupNameNotIncludeParenthesis);
                            String[] selectionArgsNew = {String.valueOf(1), String.valueOf(3),
                                    targetFolderPath + GroupNameNotIncludeParenthesis+ "*" + upperCaseKeySetPrefixStr + "[0-9][0-9][0-9].jpg",
                                    targetFolderPath + GroupNameNotIncludeParenthesis+ "*" + upperCaseKeySetPrefixStr + "VIDEO.mp4",
                                    targetFolderPath + GroupNameNotIncludeParenthesis+ "*" + upperCaseKeySetPrefixStr + "[0-9][0-9][0-9]_SHOT.jpg"};
                            // Two patterns are needed because the video member does not end in
                            // digits plus .jpg. createUniqueGroupName tries the still pattern
                            // first, then the video one.
                            String patternOne = targetFolderPath+"(IMAG[0-9]{4}(\\(\\d+\\))?)"+upperCaseKeySetPrefixStr+"[0-9]{3}(_SHOT)?.jpg";
                            String patternTwo = targetFolderPath+"(IMAG[0-9]{4}(\\(\\d+\\))?)"+upperCaseKeySetPrefixStr+"VIDEO.mp4";
                            resolveGroupName = createUniqueGroupName(context,
                                    projection,
                                    "(media_type IN (?,?)) AND (_data GLOB ? OR _data GLOB ? OR _data GLOB ?)",
                                    selectionArgs,
                                    selectionArgsNew,
                                    "_data ASC",
                                    true,
                                    patternOne,
                                    patternTwo,
                                    groupName);
                        }
                    } else if(isRaw) {
                        try  {
                            if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName][isRaw] groupName = " + groupName);
                            resolveGroupName = checkZoeV2orRawFileExist(groupName,targetFolderPath);
                        } catch (Exception e) {
                            if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName][isRaw] raw excpetion " + e);
                            resolveGroupName = groupName;
                        }
                    }
                }else{
                    // Reusing the remembered prefix skips the clash check entirely.
                    resolveGroupName = recoverGroupName;
                }

                //End of create the unique prefix name

                if (Constants.DEBUG) Log.d("FileOperationHelper",
                        "[newTargetMediaGroupList] group name = " + resolveGroupName);
                // remember the resolved group name for this source media
                if(sp != null){
                    // apply() writes asynchronously. The key is the source path, so the next call
                    // for the same source finds this prefix.
                    SharedPreferences.Editor editor = sp.edit();
                    if(editor!=null&& sourceImage != null){
                        editor.putString(sourceImage.getDataPath(), resolveGroupName );
                        editor.apply();
                    }
                }
                int count = sourceImageList.getCount();
                arrayList = new ArrayList<String>();
                StringBuilder newPath = new StringBuilder();
                for (int i = 0; i < count; i++) {
                    GalleryMedia image = sourceImageList.getMediaAt(i);
                    if (image == null) {
                        Log.w("FileOperationHelper",
                                "[HTCAlbum][FileOperationHelper][newTargetMediaGroupList] the " + i +
                                " image is null");
                    } else {
                        String imageName = image.getDisplayName();
                        if (imageName == null) {
                            imageName = image.getDataPath();
                        }
                        if (imageName == null) {
                            Log.w("FileOperationHelper",
                                    "[HTCAlbum][FileOperationHelper][newTargetMediaGroupList] the " + i +
                                    " image has null name");
                        } else {
                            String UpperSourceName = imageName.toUpperCase(Locale.US);
                            // The marker is searched on an upper-cased copy, so lower-case names
                            // match too. The last occurrence is used, so an earlier match inside
                            // the group part is ignored.
                            int index = UpperSourceName.lastIndexOf(lastIndexString);
                            if (index < 0) {
                                Log.w("FileOperationHelper",
                                        "[HTCAlbum][FileOperationHelper][newTargetMediaGroupList] Current source image is fail");
                                // An empty string takes the place of a member whose name lacks the
                                // marker, so that member still occupies a slot in the list.
                                arrayList.add("");
                            } else {
                                imageName = resolveGroupName + imageName.substring(index);
                                newPath.delete(0, newPath.length());
                                newPath.append(targetFolderPath).append(imageName);
                                arrayList.add(newPath.toString());
                            }
                        }
                    }
                }
            }
        }
        return arrayList;
    }

    /**
     * Returns groupName unchanged when the first query finds no member of that exact group in the
     * target. Otherwise it queries all "(n)" variants, reads n from each path (no marker counts as
     * 0), and returns the base plus "(max + 1)". For example, existing IMAG0012_BURST001.jpg and
     * IMAG0012(2)_BURST001.jpg give numbers [0, 2] and the name "IMAG0012(3)". A null context
     * gives null, and a query failure keeps the incoming name.
     */
    private static String createUniqueGroupName(Context context,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String[] selectionArgsNew,
            String sortOrder,
            boolean isOldZoe,
            String patternOne,
            String patternTwo,
            String groupName){
        Cursor cursor = null;
        String resolveGroupName = groupName;
        if ( context == null ){
          resolveGroupName= null;
        } else{
            try {
                cursor = context.getContentResolver().query(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder);
                // The first query only answers whether the exact name is taken; its rows are not
                // read.
                if (cursor != null && cursor.getCount() != 0){
                    cursor.close();
                    cursor=null;
                    cursor = context.getContentResolver().query(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI,
                            projection,
                            selection,
                            selectionArgsNew,
                            sortOrder);
                    if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName] count = " + cursor.getCount());

                    if (cursor != null && cursor.moveToFirst()){
                        ArrayList<Integer> numberArray = new ArrayList<Integer>();
                        Matcher mTypeOne = null;
                        Matcher mTypeTwo = null;
                        // The second pattern is compiled only for old Zoe groups, whose video
                        // member has a different shape.
                        Pattern pattern1 = Pattern.compile(patternOne);
                        Pattern pattern2 = null;
                        if(isOldZoe){
                            pattern2 = Pattern.compile(patternTwo);
                        }
                        String subGroup;
                        String maxSpanGroup = "";
                        String partialStartString;

                        do {
                            subGroup = cursor.getString(0);
                            mTypeOne = pattern1.matcher(subGroup);
                            if(pattern2 != null){
                                mTypeTwo = pattern2.matcher(subGroup);
                            }
                            if(mTypeOne != null && mTypeOne.matches()){
                                maxSpanGroup = mTypeOne.group(1);
                            } else if(mTypeTwo != null && mTypeTwo.matches()){
                                maxSpanGroup = mTypeTwo.group(1);
                            }

                            int leftparenthesisindex;
                            int rightparenthesisindex;

                            // The text between the last '(' and ')' is the duplicate number. A
                            // group without brackets is the original and counts as 0.
                            leftparenthesisindex = maxSpanGroup.lastIndexOf("(");
                            rightparenthesisindex = maxSpanGroup.lastIndexOf(")");
                            if(leftparenthesisindex >= 0 && rightparenthesisindex >= 0) {
                                String getNumber = maxSpanGroup.substring(leftparenthesisindex + 1, rightparenthesisindex);
                                partialStartString = maxSpanGroup.substring(0, leftparenthesisindex);

                                try {
                                    int duplicateNumber = Integer.valueOf(getNumber);
                                    numberArray.add(duplicateNumber);
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                            } else {
                                //(1) No duplicate file yet
                                partialStartString = maxSpanGroup;
                                numberArray.add(0);
                            }
                        }while(cursor.moveToNext());

                        // After sorting, the last element is the largest number in use, and the
                        // new name takes the next one.
                        Collections.sort(numberArray);
                        int count = numberArray.get(numberArray.size() - 1) + 1;
                        resolveGroupName = partialStartString + "("+count+")";
                        if (Constants.DEBUG) Log.d("FileOperationHelper", "[createUniqueGroupName] TypeOne resolveGroupName = " + resolveGroupName);
                    }
                }
            } catch (Exception e) {
                Log.w("FileOperationHelper", e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }
            }
        }
        return resolveGroupName;
    }

    /**
     * Removes media-store rows whose _data equals filePath exactly, through
     * MediaProviderHelper.deleteData, and returns that call's result. Null arguments give false.
     */
    public static boolean deleteDataFromDB(Context context, String filePath) {
        boolean bRes = false;
        if (context == null || filePath == null) {
            bRes = false;
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][deleteDataFromDB]2 illegal input parameters");
        } else {
            String[] wheres = { filePath };
            bRes = MediaProviderHelper.deleteData(context,
                    "_data = ?",
                    wheres);
        }
        return bRes;
    }

    /**
     * Picks the lowest IMAGnnnn number not used by any burst frame in path's folder, or in its
     * parent when path is not a directory. Numbers come from names like "IMAG0003_BURST001.jpg",
     * read between the first four characters and "_burst". The result is zero-padded to four
     * digits: no bursts gives "IMAG0001", and numbers 1 to 9 in use give "IMAG0010". A null path,
     * an unreadable folder or a cancel gives null.
     */
    private static String createUniqueBurstGroupName(String path) {
        String result = null;
        if (path == null) {
            result = null;
            if (Constants.DEBUG) Log.w("FileOperationHelper",
                    "[HTCAlbum][FileOperationHelper][createUniqueBurstGroupName]path is null");
        } else {
            // Clears any earlier cancel, so only a cancel during this scan stops it.
            mCancel = false;
            File file = new File(path);
            if (!file.isDirectory()){
                file = file.getParentFile();
            }
            String[] childList = file.list();
            if (childList == null) {
                result = null;
                if (Constants.DEBUG) Log.w("FileOperationHelper",
                        "[HTCAlbum][FileOperationHelper][createUniqueBurstGroupName]childList is null");
            } else {
                String inputFileName = null;
                ArrayList<Integer> matchCounts = new ArrayList<Integer>();
                int length = childList.length;
                for (int i = 0; i < length && !mCancel; i++) {
                    String childName = childList[i];
                    if (isNewBurstImage(childName,false)) {
                        childName = childName.toLowerCase(Locale.US);
                        int burstKeyIndex = childName.lastIndexOf("_burst");
                        if (burstKeyIndex != -1) {
                            // "imag0003_burst001.jpg" gives "0003". Text that is not all digits is
                            // not counted.
                            inputFileName = childName.substring(4, burstKeyIndex);
                        } else {
                            inputFileName = null;
                        }
                        if (isAllDigit(inputFileName)) {
                            int digit = convertStringToInt(inputFileName);
                            // Duplicates are dropped so the run check below is not broken by the
                            // same number appearing twice.
                            if (!matchCounts.contains(digit)) {
                                matchCounts.add(digit);
                            }
                        }
                    }
                }
                if (mCancel) {
                    result = null;
                    mCancel = false;
                } else {
                    // count becomes the first gap in the sorted run from 1. digit tracks the width
                    // of count plus its padding: 4 for 1-9, 3 for 10-99, 2 for 100-999 and 1 for
                    // 1000-9999, which keeps the number four characters wide.
                    int count = 1;
                    int digit = 4;
                    Collections.sort(matchCounts);
                    for (Integer integer : matchCounts) {
                        if (count == integer) {
                            count++;
                            if (count >= 10 && count < 100) {
                                digit = 3;
                            } else if (count >= 10 && count < 1000) {
                                digit = 2;
                            } else if (count >= 100 && count < 10000) {
                                digit = 1;
                            }
                        } else {
                            break;
                        }
                    }
                    if (count <= 0 && count > 9999) {
                        result = null;
                    } else {
                        String zeros = "";
                        for (int i = 0; i < digit - 1; i++) {
                            zeros = zeros + "0";
                        }
                        StringBuilder newPath = new StringBuilder();
                        newPath.append("IMAG").append(zeros).append(count);
                        result = newPath.toString();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Derives a folder's bucket id as the hash code of its lower-cased path without a trailing
     * slash, so "/sdcard/DCIM/" and "/SDCARD/dcim" give the same id. Null gives -1. toLowerCase()
     * here uses the default locale.
     */
    public static long genBucketID( String folderPath ) {
        long bucketID = -1;
        if ( folderPath != null ) {
            String path = folderPath.endsWith("/") ? folderPath.substring(0, folderPath.length()-1) : folderPath;
            bucketID = path.toLowerCase().hashCode();
        }
        return bucketID;
    }

    /**
     * Returns true when DeviceStorageManager treats storage at targetPath as full for the
     * remainFreeSpace margin; a null path counts as full. The log states the margin in whole MB,
     * at least 1, so a margin of 5,000,000 bytes is logged as 4 MB.
     */
    public static boolean isStorageFull(Context context, String targetPath, long remainFreeSpace) {
        boolean bRes = false;
        if (targetPath == null) {
            bRes = true;
        } else {
            bRes = DeviceStorageManager.checkStorageFullWithPathAndSize(context, targetPath, 0, remainFreeSpace);
            if (bRes) {
                String message = "Storage: " + targetPath + "is full...";
                long allocate = remainFreeSpace / (1024 * 1024);
                if ( allocate < 1 ) allocate = 1;
                Log.w("FileOperationHelper","[HTCAlbum][FileOperationHelper][isStorageFull] " + message);
                Log.w("FileOperationHelper","[HTCAlbum][FileOperationHelper][isStorageFull] storage free space is smaller than " + allocate + " MB.");
            }
        }

        return bRes;
    }

    /**
     * Drops one trailing slash: "/a/b/" gives "/a/b", and "/a/b" is returned as is. Null or "/"
     * gives null.
     */
    public static String getFolderPathWithoutLastSlash(String targetFolderPath) {
        String name = null;
        if (targetFolderPath == null || targetFolderPath.equals("/")) {
            Log.w("FileOperationHelper", "[HTCAlbum][FileOperationHelper][getFolderPathWithoutLastSlash] illegal parameter!");
        } else {
            name = targetFolderPath;
            if (targetFolderPath.endsWith("/")) {
                int slash = targetFolderPath.lastIndexOf("/");
                name = targetFolderPath.substring(0, slash);
            }
        }
        return name;
    }

    /**
     * Chooses a free JPEG name for a frame saved from fileName. It drops the extension and appends
     * "_n.jpg" with n counting up from 1, so "clip.mp4" tries "clip_1.jpg", "clip_2.jpg" and so on
     * until no file of that name exists in targetFolder. targetFolder must end with '/', because
     * the name is appended to it directly. Null input gives null.
     */
    public static String getSaveFrameName(String targetFolder, String fileName) {
        String name = null;
        if (targetFolder == null || fileName == null) {
            Log.e("FileOperationHelper", "[HTCAlbum][FileOperationHelper][getZoeMP4SaveFrameName] illegal parameter");
        } else {
            int index = fileName.lastIndexOf(".");
            String subName = null;
            if(index > -1) {
                subName = fileName.substring(0,index);
            } else {
                subName = fileName;
            }

            name = fileName;
            if ( subName != null ) {
                int count = 1;
                do {
                    name = subName + "_" + count + ".jpg";
                    File f = new File(targetFolder + name);
                    count++;
                    if (f == null || !f.exists()) {
                        break;
                    }
                } while(true);
            }
        }
        return name;
    }

    /**
     * For Zoe stills named like "IMAG0029_ZOE004.jpg" or "IMAG0029_ZOE004_SHOT.jpg", returns the
     * first free "IMAG0029_ZOE_004_n.jpg" in targetFolder, counting n from 1. Any other name is
     * returned unchanged, and null input gives null.
     */
    public static String getSaveFrameCandidateName(String targetFolder, String fileName) {
        String name = null;
        if (targetFolder == null || fileName == null) {
            Log.e("FileOperationHelper", "[HTCAlbum][FileOperationHelper][getSaveFrameCandidateName] illegal parameter");
        } else {
            String subName = null;
            String prefix = null;
            String postfix = null;

            // Group 1 is everything up to and including "_ZOE", and group 2 is the three-digit
            // frame number. The whole name must match.
            Pattern p = Pattern.compile("(.*IMAG\\d{4}_ZOE)(\\d{3})(?:_SHOT)?.jpg");
            Matcher m = p.matcher(fileName);
            if(true == m.matches()) {
                prefix = m.group(1);
                postfix = m.group(2);
                subName = prefix + "_" + postfix + "_";
                name = fileName;

                if ( subName != null ) {
                    int count = 1;
                    do {
                        name = subName + count + ".jpg";
                        File f = new File(targetFolder + name);
                        count++;
                        if (f == null || !f.exists()) {
                            break;
                        }
                    } while(true);
                }
            } else {
                name = fileName;
            }
        }
        return name;
    }

    /**
     * After trimming, returns true when s is empty or contains any of ten characters: backslash,
     * slash, colon, star, question mark, double quote, less-than, greater-than, bar and dot. Null
     * gives false. For example, "album" gives false, while "a.b" and "   " give true.
     */
    public static boolean hasIllegalChars(String s) {
        boolean bRes = false;
        if (s != null) {
            s = s.trim();
            String illegalChars="\\/:*?\"<>|.";
            int length = illegalChars.length();
            bRes = false;
            for (int i = 0; i < length; i++) {
                String c = String.valueOf(illegalChars.charAt(i));
                if (s.contains(c) || s.length()<=0) {
                    bRes = true;
                    break;
                }
            }
        } else {
            bRes = false;
        }
        return bRes;
    }

    /**
     * Deletes every occurrence of the same ten characters and returns null when nothing remains:
     * "my.album" gives "myalbum" and "..." gives null. s must be non-null.
     */
    public static String removeIllegalChars(String s) {
        String result = s;

        String illegalChars="\\/:*?\"<>|.";
        int length = illegalChars.length();
        for (int i = 0; i < length; i++) {
            String c = String.valueOf(illegalChars.charAt(i));
            result = result.replace(c, "");
        }

        if (result != null && result.length() == 0) {
            result = null;
        }

        return result;
    }

    /**
     * True for a non-null, non-empty string.
     */
    public static boolean isStringAvailable(String s) {
        return !TextUtils.isEmpty(s);
    }

    /**
     * Asks the media scanner to rescan the paths stored under "key_scan_folder_data_path" in
     * errorData. It passes those paths, the optional MIME list from "key_scan_folder_mime_type"
     * (null when absent) and callback to MediaManager.scanFile. A missing context, bundle or path
     * list returns without scanning.
     */
    public static void scanErrorFiles(Context context, final Bundle errorData, MediaScannerConnection.OnScanCompletedListener callback) {
        if (context == null || errorData == null) {
            Log.w("FileOperationHelper", "[scanFolderStorage]can't get parameters");
            return;
        }

        String[] paths = null;
        if (errorData.containsKey("key_scan_folder_data_path")) {
            ArrayList<String> pathList = errorData.getStringArrayList("key_scan_folder_data_path");

            paths = new String[pathList.size()];
            pathList.toArray(paths);
        }
        String[] mimeTypes = null;
        if (errorData.containsKey("key_scan_folder_mime_type")) {
            ArrayList<String> mimeList = errorData.getStringArrayList("key_scan_folder_mime_type");

            mimeTypes = new String[mimeList.size()];
            mimeList.toArray(mimeTypes);
        }
        if ( paths==null ) {
           Log.d("FileOperationHelper", "[scanFolderStorage]can't find paths on bundle");
           return;
        }
        MediaManager.scanFile(context, paths, mimeTypes, callback);

    }

    /**
     * True when the media store lists nothing in path's bucket other than images, videos and
     * Thumbs.db, i.e. when the folder holds only media as far as the index knows. Bad input, a
     * failed query or no result give false.
     */
    public static boolean isPureFolder(Context context, String path) {
        boolean bRes = false;
        if ( context == null || path == null ) {
            Log.w("FileOperationHelper", "[isPureFolder] illegal input parameter");
        } else {
            // genBucketID makes the path match with or without a trailing slash.
            long bucketID = genBucketID(path);
            String thumbPath = null;
            if ( path.endsWith("/") ) {
                thumbPath = path + "Thumbs.db";
            } else {
                thumbPath = path + "/Thumbs.db";
            }
            Cursor cursor = null;
            try {
                final ContentResolver resolver = context.getContentResolver();
                String[] projection = { "COUNT (_id)" };
                String selection = "bucket_id = ? AND (NOT media_type IN (?,?)) AND (NOT _data = ?)";
                // media types 1 and 3: image and video
                String[] selectionArgs = { String.valueOf(bucketID),
                        String.valueOf(1),
                        String.valueOf(3),
                        thumbPath,  };
                cursor = resolver.query(MediaProviderHelper.EXTERNAL_NATIVE_FILE_CONTENT_URI,
                        projection,
                        selection,
                        selectionArgs,
                        null);
                if ( cursor != null && cursor.moveToFirst() ) {
                    if ( cursor.getInt(0) == 0 ) {
                        bRes = true;
                    } else {
                        bRes = false;
                    }
                }
            } catch (Exception e) {
                Log.w("FileOperationHelper", "[isPureFolder]" + e, e);
                bRes = false;
            } finally{
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return bRes;
    }

    /**
     * Returns groupName, or groupName plus "(n)" when files of that name already exist in
     * targetFolder. File.list is called only so that the filter can record the duplicate number of
     * each matching name; the returned array is not used. With IMAG0029.jpg and IMAG0029(1).mp4
     * present the numbers are [0, 1] and the result is "IMAG0029(2)". An empty folder leaves the
     * name unchanged.
     */
    private static String checkZoeV2orRawFileExist(String groupName,String targetFolder){
        String result = groupName;
        DuplicateZoeV2FileNameFilter duplicateZoeV2FileNameFilter = new DuplicateZoeV2FileNameFilter();
        if ( !duplicateZoeV2FileNameFilter.makePattern(groupName)) {
            Log.w("FileOperationHelper", "[HTCAlbum][FileOperationTask][checkZoeV2FileExist] make pattern fail: " + groupName);
        } else {
            File file = new File(targetFolder);
            file.list(duplicateZoeV2FileNameFilter);
            int number = duplicateZoeV2FileNameFilter.getUnusedNumber();
            if ( number > 0) {
                String newGroupName = groupName+"("+number+")";
                if (Constants.DEBUG) Log.i("FileOperationHelper", "[checkZoeV2FileExist] Unused number = " + number + " ,newGroupName = " + newGroupName);
                result = newGroupName;
            } else {
                if (Constants.DEBUG) Log.i("FileOperationHelper", "[checkZoeV2FileExist] return original file");
            }
        }

        return result;
    }

    /**
     * Use modified Exif mechanism.
     */
    public static void modifiedExifData(String src, String dst, int height, int width) {
        // Rewrites src's EXIF into dst, optionally replacing the image dimensions. A null path
        // returns before ImageLib is touched.
        if (src == null || dst == null) {
            Log.d("FileOperationHelper", "[FileOperationHelper][modifiedExifData] wrong parameter");
            return;
        }
        Log.d2("FileOperationHelper", "[FileOperationHelper][modifiedExifData] src = ", src, " dst = ", dst, " height = ", height, " width = ", width);
        // ImageLib edits EXIF through a handle: Begin opens src, the tag setters change the
        // handle, and End writes the result to dst, so End must follow each Begin. Height goes to
        // tag 0x0101 and width to 0x0100, and only when both are positive; otherwise no tags are
        // changed before End.
        int handle = ImageLib.sInstance().modifyExifDataBegin(src);
        if (width > 0 && height > 0) {
            ImageLib.sInstance().setExifTagInt(handle,0,0x0101, height);
            ImageLib.sInstance().setExifTagInt(handle,0,0x0100, width);
        }
        ImageLib.sInstance().modifyExifDataEnd(handle, dst);
    }
    /**
     * Use File setLastModified to assign Latest modified date.
     */
    public static void setLastModified(String filePath, long lastModified) {
        // Sets the file's modification time, skipping null paths, negative times and missing
        // files. The result of setLastModified is not checked.
        if ( filePath == null ) {
            Log.d("FileOperationHelper", "[FileOperationHelper][setLastModified] wrong parameter");
        } else {
            if ( lastModified < 0 ) {
                Log.d("FileOperationHelper", "[FileOperationHelper][setLastModified] return, lastModified =" + lastModified);
                return;
            }
            File f = new File(filePath);
            if (f.exists()) {
                Log.d("FileOperationHelper", "[FileOperationHelper][setLastModified] filePath = " + filePath + " lastModified = " + lastModified);
                f.setLastModified(lastModified);
            }
        }
    }

    /**
     * FilenameFilter used for its side effect: while File.list walks a folder, it records the
     * duplicate number of each name that matches the pattern from makePattern. State accumulates
     * in one instance, so a fresh filter is made for each scan.
     */
    static class DuplicateZoeV2FileNameFilter implements FilenameFilter {
        /**
         * Stays null until makePattern succeeds, and accept matches nothing while it is null.
         */
        Pattern mPattern = null;
        /**
         * Duplicate numbers seen so far; the bare name counts as 0.
         */
        ArrayList<Integer> mNumberList = new ArrayList<Integer>();
        /**
         * Number of the requested name itself, where 0 is the bare name. getUnusedNumber returns
         * it when no file uses it.
         */
        int mCurrentNumber = 0;

        /**
         * Builds a pattern for the name, an optional "(digits)" marker, a dot, and jpg or mp4.
         * Pattern.quote keeps characters such as '(' in the name literal. Matching is
         * case-sensitive: "IMAG0029" matches "IMAG0029.jpg" and "IMAG0029(3).mp4" but not
         * "IMAG0029.JPG".
         */
        public boolean makePattern(String fileName) {
            boolean result = true;
            String quoteFileName = Pattern.quote(fileName);
            try {
                mPattern = Pattern.compile( quoteFileName + "((\\(\\d+\\))?)" + Pattern.quote(".") + "(jpg|mp4)" );
            } catch ( PatternSyntaxException e ) {
                Log.w2("FileOperationHelper", "[HTCAlbum][DuplicateZoeV2FileNameFilter][makePattern]1: PatternSyntaxException: ", e);
                result = false;
            }
            if (Constants.DEBUG) Log.i("FileOperationHelper", "[makePattern] Pattern " + quoteFileName + "((\\(\\d+\\))?)" + Pattern.quote(".") + "(jpg|mp4)");
            return result;
        }
        /**
         *  According to input fileName, scan numbers
         *  exists currently, sort them, and generate next unused number
         */
        public int getUnusedNumber() {
            int unusedNum = 0;
            if ( mNumberList.size() <= 0 ) {
                unusedNum = -1;
            } else {
                Collections.sort(mNumberList); // Sort number from small to large
                if ( mNumberList.contains(mCurrentNumber) ) {
                    // If input fileName current number is not unused, get next number
                    int oldNumber = mNumberList.get(0);
                    for ( int i=1; i<mNumberList.size(); i++ ) {
                        if ( oldNumber+1 < mNumberList.get(i) ) {
                            unusedNum = oldNumber + 1;
                            break;
                        }
                        oldNumber = mNumberList.get(i);
                    }
                    if ( unusedNum == 0 ) {
                        unusedNum = oldNumber + 1;
                    }
                } else {
                    unusedNum = mCurrentNumber;
                }
            }
            return unusedNum;
        }

        /**
         * Records the number of each matching file name. Group 1 is "(n)" or empty, and an empty
         * marker or an unparsable number records 0. The return value tells File.list whether to
         * include the name.
         */
        @Override
        public boolean accept(File dir, String filename) {
            boolean result = false;
            if ( mPattern != null ) {
                final Matcher matcher = mPattern.matcher(filename);
                if ( matcher.matches() ) {
                    result = true;
                    String duplicateNumber = matcher.group(1);
                    int number = 0;
                    if ( duplicateNumber != null && duplicateNumber.length() > 0 ) {
                        int startIndex = duplicateNumber.indexOf("(");
                        if ( startIndex >= 0 ) {
                            int endIndex = duplicateNumber.indexOf(")");

                            if ( endIndex > 0 ) {
                                String strNumber = duplicateNumber.substring(startIndex+1, endIndex);
                                try {
                                    number = Integer.parseInt(strNumber);
                                } catch (NumberFormatException ex) {
                                    ex.printStackTrace();
                                }
                            }
                        }
                        mNumberList.add(number);
                    } else {
                        mNumberList.add(number); // original file without (1)
                    }
                    if (Constants.DEBUG) Log.i("FileOperationHelper", "[DuplicateZoeV2FileNameFilter] accept filename = " + filename + " , number = " + number);
                }
            }
            return result;
        }
    }
}
