/*
 * Maps a folder category to the matching folder paths on every detected storage root, and tests
 * whether a file path lies under one of them. A static reference count shared by generateCache and
 * releaseCache keeps one StorageCache alive while at least one caller holds it, so each
 * generateCache call should be matched by one releaseCache. While the cache exists, lookups read
 * its snapshot of folders; otherwise each lookup rebuilds the list from the current storage roots.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.text.TextUtils;

import com.htc.mediamanager.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public class DeviceStorageManagerEx {
    /**
     * Each constant selects which folder names StorageCache appends to every storage root.
     */
    public enum FOLDER_TYPE {
        CAMERA_SHOT,
        ALL_DOWNLOAD,
        SCREEN_SHOT,
        MUSIC,
        TEMP_CVT,     //album's folder
        MAGIC_THUMB
    }

    private static StorageCache msCache = null;
    private static int mCacheInstanceCount = 0;

    public static synchronized void generateCache(Context context){
        mCacheInstanceCount++;
        // Only the first holder allocates; later calls just raise the count and share the existing
        // snapshot.
        if (mCacheInstanceCount > 0 && msCache == null) {
            LOG.D("DeviceStorageManagerEx", "[generateCache] do allocate cache");
            msCache = new StorageCache(context);
        }
        LOG.D("DeviceStorageManagerEx", "[generateCache] after, mCacheInstanceCount = : " + mCacheInstanceCount);
    }

    public static synchronized void releaseCache(){
        mCacheInstanceCount--;
        // Clamping to zero stops an extra release from leaving a negative count, which would keep
        // the next generateCache from reaching a count above zero and allocating.
        if (mCacheInstanceCount <= 0) {
            LOG.D("DeviceStorageManagerEx", "[releaseCache] do release cache");
            mCacheInstanceCount = 0;
            msCache = null;
        }
        LOG.D("DeviceStorageManagerEx", "[releaseCache] after, mCacheInstanceCount = : " + mCacheInstanceCount);
    }

    public static ArrayList<String> getAllStorageRootPaths(Context context) {
        return StorageCache.getAllRoot(context);
    }

    public static ArrayList<String> getVirtualFolderPaths(Context context, FOLDER_TYPE type) {
        // Without a held cache the folder list is computed afresh, so results stay correct but
        // storage is queried on every call.
        return msCache != null ? msCache.getVirtualFolderPaths(type) : StorageCache.getVirtualFolderPathsDisposable(context, type);
    }

    public static boolean isFileInVirtualFolder(Context context, String filePath, FOLDER_TYPE type) {
        boolean result = false;
        if (context != null && !TextUtils.isEmpty(filePath)) {
            ArrayList<String> folders = getVirtualFolderPaths(context, type);
            if (folders != null) {
                for (String folder : folders) {
                    // Stops at the first matching folder; a null folder list, null context or
                    // empty path yields false.
                    if (folder != null && isFileInRoot(folder, filePath, true)) {
                        result = true;
                        break;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Requires the character in filepath right after root to be '/', then prefix-tests the
     * lower-cased filepath against root as given, so root must already be lower-case to match.
     * With root "/sdcard/dcim", "/sdcard/DCIM/a.jpg" matches, "/sdcard/dcim2/a.jpg" fails the
     * boundary check, and "/sdcard/dcim" itself fails because it is not longer than root.
     */
    private static boolean isFileInRoot(final String root, final String filepath, boolean compareLowerCase) {
        boolean result = false;

        if (root != null && root.length() > 0
                && filepath != null && filepath.length() > 0) {
            int rootLength = root.length();
            int fileLength = filepath.length();

            if (rootLength < fileLength) {
                int encloureIndex = rootLength;
                char rootEncloure = root.charAt(rootLength - 1);
                // A root with a trailing slash such as "/x/" checks the same boundary position as
                // "/x", so the index points at the separator either way.
                if (rootEncloure == '/') {
                    encloureIndex--;
                }

                if (encloureIndex < fileLength) {
                    char pathEncolure = filepath.charAt(encloureIndex);
                    if (pathEncolure == '/') {
                        String path = filepath;
                        if (compareLowerCase) {
                            path = filepath.toLowerCase(Locale.US);
                        }
                        result = path.startsWith(root);
                    }
                }
            }
        }

        return result;
    }
}
