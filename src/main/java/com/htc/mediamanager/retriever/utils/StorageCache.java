/*
 * Collects storage root paths from HtcStorageHelper, phone storage first and removable volumes
 * after, all lower-cased with Locale.US, and derives folder paths for each category by appending
 * fixed folder names to each root. An instance snapshots the roots and the folder lists for every
 * FOLDER_TYPE at construction, for DeviceStorageManagerEx to reuse.
 * getVirtualFolderPathsDisposable recomputes the same lists on each call. Empty results are
 * reported as null rather than as empty lists throughout.
 */
package com.htc.mediamanager.retriever.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.htc.lib1.htcstoragehelper.HtcStorageHelper;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

class StorageCache {
    /**
     * Environment.DIRECTORY_PICTURES is "Pictures", so this yields "/pictures/screenshots".
     * Lower-casing keeps it matchable, because DeviceStorageManagerEx.isFileInRoot lower-cases
     * only the file path and not the root.
     */
    private final static String FOLDER_SCREENSHOTS = "/" + Environment.DIRECTORY_PICTURES.toLowerCase(Locale.US) + "/screenshots";
    /**
     * Built from getPackageName during class initialisation, and all lower-case like the other
     * suffixes.
     */
    private final static String FOLDER_TMP_CVT = "/android/data/" + getPackageName() + "/_tmp_cvt";

    /**
     * Roots captured once in the constructor; null when no root was found.
     */
    private ArrayList<String> mStorageRootPaths = null;
    /**
     * A category with no paths is left out of the map, and the map itself is null when there are
     * no roots, so getVirtualFolderPaths returns null in both cases.
     */
    private HashMap<DeviceStorageManagerEx.FOLDER_TYPE, ArrayList<String>> mVirtualFolderMap = null;

    public StorageCache(Context context) {
        mStorageRootPaths = getAllRoot(context);
        if (mStorageRootPaths != null && mStorageRootPaths.size() != 0) {
            mVirtualFolderMap = new HashMap<DeviceStorageManagerEx.FOLDER_TYPE, ArrayList<String>>();

            for (DeviceStorageManagerEx.FOLDER_TYPE type : DeviceStorageManagerEx.FOLDER_TYPE.values()) {
                ArrayList<String> temp = appendFolderNameToRoots(mStorageRootPaths, type);
                if (temp != null && temp.size() > 0) {
                    mVirtualFolderMap.put(type, temp);
                }
            }
        }
    }

    public ArrayList<String> getVirtualFolderPaths(DeviceStorageManagerEx.FOLDER_TYPE type) {
        return mVirtualFolderMap != null ? mVirtualFolderMap.get(type) : null;
    }

    public static ArrayList<String> getVirtualFolderPathsDisposable(Context context, DeviceStorageManagerEx.FOLDER_TYPE type) {
        ArrayList<String> rootList = getAllRoot(context);
        return appendFolderNameToRoots(rootList, type);
    }

    /**
     * The phone root comes first, followed by the removable roots in the order HtcStorageHelper
     * reports them. Returns null instead of an empty list when neither is available.
     */
    public static ArrayList<String> getAllRoot(Context context) {
        ArrayList<String> rootList = new ArrayList<String>();
        String phoneRoot = getPhoneStorageRoot(context);
        if (!TextUtils.isEmpty(phoneRoot)) {
            rootList.add(phoneRoot);
        }

        ArrayList<String> removableRoots = getRemovableStorageRoot(context);
        if (removableRoots != null) {
            rootList.addAll(removableRoots);
        }

        if (rootList.size() <= 0) {
            rootList = null;
        }

        return rootList;
    }

    /**
     * Each non-empty root gets one or two suffixes depending on type. For example, roots
     * "/storage/a" and "/storage/b" with ALL_DOWNLOAD give four paths: "/storage/a/download",
     * "/storage/a/downloads", "/storage/b/download" and "/storage/b/downloads". Null input, or no
     * usable root, gives null.
     */
    private static ArrayList<String> appendFolderNameToRoots(final ArrayList<String> rootPath, final DeviceStorageManagerEx.FOLDER_TYPE type) {
        ArrayList<String> list = null;
        if (rootPath != null) {
            ArrayList<String> temp = new ArrayList<String>();

            for (final String root : rootPath) {
                if (!TextUtils.isEmpty(root)) {
                    switch (type) {
                        case CAMERA_SHOT:
                            temp.add(root + "/dcim");
                            break;
                        case ALL_DOWNLOAD:
                            temp.add(root + "/download");
                            temp.add(root + "/downloads");
                            break;
                        case SCREEN_SHOT:
                            temp.add(root + FOLDER_SCREENSHOTS);
                            break;
                        case MUSIC:
                            temp.add(root + "/music");
                            temp.add(root + "/my music");
                            break;
                        case TEMP_CVT:
                            temp.add(root + FOLDER_TMP_CVT);
                            break;
                        case MAGIC_THUMB:
                            temp.add(root + "/one gallery");
                            break;
                    }
                }
            }

            if (temp.size() <= 0) {
                temp = null;
            }

            list = temp;
        }
        return list;
    }

    /**
     * A missing directory or any exception is logged and turned into null, so getAllRoot simply
     * leaves the phone root out.
     */
    private static String getPhoneStorageRoot(Context context) {
        try {
            File phoneRootFile = HtcStorageHelper.getPhoneStorageDir(context);
            if (phoneRootFile != null) {
                String s = phoneRootFile.getPath().toLowerCase(Locale.US);
                LOG.V("DeviceStorageManagerEx", "[getPhoneStorageRoot] phone root:"+s);
                return s;
            } else {
                LOG.W("DeviceStorageManagerEx", "[getPhoneStorageRoot] can't get phone root");
            }
        } catch (Exception e) {
            LOG.W("DeviceStorageManagerEx", "[getPhoneStorageRoot] got exception");
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Null entries are skipped and the list is created lazily, so the result is null when no entry
     * is usable. If an exception occurs partway through the loop, the roots gathered so far are
     * still returned.
     */
    private static ArrayList<String> getRemovableStorageRoot(Context context) {
        ArrayList<String> removableRoots = null;
        try {
            File[] rootFiles = HtcStorageHelper.getRemovableStorageDirs(context);
            if (rootFiles == null) {
                LOG.W("DeviceStorageManagerEx", "[getRemovableStorageRoot] can't get removable roots");
            } else {
                for (final File rootFile : rootFiles) {
                    if (rootFile != null) {
                        String rootPath = rootFile.getPath().toLowerCase(Locale.US);
                        LOG.V("DeviceStorageManagerEx", "[getRemovableStorageRoot] removable root:"+rootPath);

                        if (removableRoots == null) {
                            removableRoots = new ArrayList<String>();
                        }
                        removableRoots.add(rootPath);
                    }
                }
            }
        } catch (Exception e) {
            LOG.W("DeviceStorageManagerEx", "[getRemovableStorageRoot] got exception");
            e.printStackTrace();
        }

        return removableRoots;
    }

    /**
     * Supplies the package segment used in FOLDER_TMP_CVT.
     */
    private static String getPackageName() {
        return "com.htc.albumgp";
    }
}
