/*
 * Trims thumbnail folders under a storage's cache root. RemoveMAXThumbnails lists each requested
 * subfolder that stays inside the root and deletes at once every file without the kept suffix. It
 * gathers the remaining files across all folders, and if there are more than MAX it records their
 * modification times. It then sorts them newest first with SortByFileLastModifyTimeL2S and passes
 * them to DeleteFileOverMaxCount. That method first removes future-dated files and then deletes
 * everything past the first MAX entries.
 */
package com.htc.MediaCacheService;

import android.util.Log;

import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.cache.CacheStorage;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ThumbnailFile {

    /**
     * MAX is a limit on the total across all folders, not per folder. For example, folders a with
     * 2 kept files and b with 3, with MAX 4: five candidates are collected, sorted newest first,
     * and the single oldest is deleted.
     */
    public static MediaCacheScanRes.Code RemoveMAXThumbnails(CacheStorage.Storage whichStorage, String[] subFolders, int MAX) {

        if (null == subFolders) {
            return MediaCacheScanRes.E_NULL;
        }

        final long t1 = System.currentTimeMillis();
        // res changes only on the null-input return above; exceptions caught below still leave
        // S_OK.
        MediaCacheScanRes.Code res = MediaCacheScanRes.S_OK;
        try {
            int n = subFolders.length;
            String root = CacheStorage.GetCachThumbnailPath(whichStorage);

            List<String> arNames = new ArrayList<String>();
            ArrayList<Integer> arCount = new ArrayList<Integer>();
            // Names ending in this suffix become candidates; any other entry in a listed folder is
            // deleted immediately.
            final String thumbsuffix = "250.log";

            for (int i = 0; i < n; i++) {
                String path = root + "/" + subFolders[i];
                File folder = new File(path);
                // A subfolder name that resolves outside the root, for example through "..", gets
                // no listing and contributes a count of 0.
                String[] names = isInsideFolder(new File(root), folder) ? folder.list() : null;
                if (names != null) {
                    int nCount = 0;
                    for (int k = 0; k < names.length; k++) {
                        if (names[k] != null) {
                            if (!names[k].endsWith(thumbsuffix)) {
                                try {
                                    final File f1 = new File(path + "/" + names[k]);
                                    final boolean bres = f1.delete();
                                    // A failed delete is only logged when DEBUG is on; the file is
                                    // not counted as a candidate either way.
                                    if (!bres) {
                                        if (Constants.DEBUG)
                                            Log.d("ThumbnailFile", "[RemoveMAXThumbnails][del]0:"
                                                    + path + "/" + names[k]);
                                    }
                                } catch (Exception e) {
                                    Log.e("ThumbnailFile", "[RemoveMAXThumbnails]:" + e);
                                }
                            } else {
                                // arNames is one flat list across all folders, and arCount records
                                // how many of its entries each folder added, in subFolders order,
                                // so the second pass can rebuild each file's path.
                                arNames.add(names[k]);
                                nCount++;
                            }
                        }
                    }
                    arCount.add(Integer.valueOf(nCount));
                } else {
                    // keep arCount aligned with subFolders
                    arCount.add(Integer.valueOf(0));
                }
            }

            int count = arNames.size();
            if (count > MAX) {
                List<FilModifyTime> arFiles = new ArrayList<FilModifyTime>();
                int start = 0;
                for (int i = 0; i < arCount.size(); i++) {
                    int n1 = arCount.get(i).intValue();
                    String path = root + "/" + subFolders[i] + "/";
                    for (int j = 0; j < n1; j++) {
                        // start is the offset of folder i's first name in arNames. With counts
                        // [2,3], folder 0 reads indices 0 to 1 and folder 1 reads indices 2 to 4.
                        String name = arNames.get(start + j);
                        File f1 = new File(path + name);
                        // File.lastModified returns 0 for a file that no longer exists, so such an
                        // entry sorts as oldest.
                        arFiles.add(new FilModifyTime(f1.lastModified(), f1.getAbsolutePath()));
                    }

                    start += n1;
                }
                SortByFileLastModifyTimeL2S(arFiles);
                DeleteFileOverMaxCount(arFiles, MAX);
            }
        } catch (Exception e) {
            Log.e("ThumbnailFile", "[RemoveMAXThumbnails2]:", e);
        } finally {
            if (Constants.DEBUG)
                Log.d("ThumbnailFile", "CT:[RemoveMAXThumbnails2]-"
                        + (System.currentTimeMillis() - t1) + "ms");
        }

        return res;
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links. An exact match with the
     * base also counts as inside, and an IOException counts as outside.
     */
    private static boolean isInsideFolder(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            // The trailing separator keeps a sibling such as "/cache2" from matching the base
            // "/cache" by string prefix.
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.equals(basePath) || targetPath.startsWith(prefix);
        } catch (IOException e) {
            Log.e("ThumbnailFile", "[isInsideFolder]:" + e);
            return false;
        }
    }

    /**
     * Deletes entries whose recorded modification time is later than now and removes them from the
     * list. Entries that fail to delete stay in the list.
     */
    private static final void DeleteFileOverCurLastModifyTime(List<FilModifyTime> arr) {
        if (arr != null && arr.size() > 0) {
            try {
                int c = 0;
                int n = arr.size();
                long curTime = System.currentTimeMillis();
                final long firsttime = arr.get(0).mModifytime;
                final long lastttime = arr.get(n - 1).mModifytime;
                if (Constants.DEBUG)
                    Log.d("ThumbnailFile", "[DeleteFileOverCurLastModifyTime]+" + firsttime + ","
                            + lastttime + "," + curTime);
                for (int i = 0; i < n; i++) {
                    if (arr.get(i) != null) {
                        long lastModified = arr.get(i).mModifytime;
                        if (lastModified > curTime) {
                            try {
                                String s = arr.get(i).mPath;
                                if (s != null) {
                                    final File file = new File(s);
                                    final boolean b = file.delete();
                                    if (true == b) {
                                        c++;
                                        // After a removal, the next element shifts into slot i, so
                                        // i and n are both decremented to examine it and keep the
                                        // bound correct.
                                        arr.remove(i);
                                        i--;
                                        n--;
                                    }
                                    if (Constants.DEBUG)
                                        Log.d("ThumbnailFile",
                                                "[DeleteFileOverCurLastModifyTime]+" + s + ","
                                                        + b + "," + c);
                                }
                            } catch (Exception e1) {
                                Log.e("ThumbnailFile", "[DeleteFileOverCurLastModifyTime][delete]", e1);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Log.e("ThumbnailFile", "[DeleteFileOverCurLastModifyTime]:", e);
            }
        }
    }

    /**
     * from big to small
     */
    public static final void SortByFileLastModifyTimeL2S(List<FilModifyTime> arr) {
        // Sorts in place into descending modification time, so the newest file is at index 0. The
        // comparator treats a null entry as equal to anything, and a sort failure is only logged.
        final long t1 = System.currentTimeMillis();
        try {
            Collections.sort(arr, new Comparator() {
                @Override
                public int compare(Object object1, Object object2) {
                    final FilModifyTime f1 = (FilModifyTime) object1;
                    final FilModifyTime f2 = (FilModifyTime) object2;
                    int rv = 0;
                    if (f1 != null && f2 != null) {
                        final long l1 = f1.mModifytime;
                        final long l2 = f2.mModifytime;
                        if (l1 < l2) {
                            rv = 1;
                        } else if (l1 == l2) {
                            rv = 0;
                        } else {
                            rv = -1;
                        }
                    }
                    return rv;
                }
            });
        } catch (Exception e) {
            Log.e("ThumbnailFile", "[SortByFileLastModifyTimeL2S][SortTime]:" + e.toString());
        } finally {
            final long t2 = System.currentTimeMillis();
            if (Constants.DEBUG)
                Log.d("ThumbnailFile", "[SortByFileLastModifyTimeL2S][SortTime]:" + (t2 - t1)
                        + "ms");
        }
    }

    /**
     * Expects arr sorted newest first; entries at index MAX and beyond are the oldest and get
     * deleted.
     */
    public final static int DeleteFileOverMaxCount(List<FilModifyTime> arr, int MAX) {
        int nRes = 0;
        final long t1 = System.currentTimeMillis();
        long nCount = 0;
        try {
            // Future-dated files would otherwise sit at the front of the newest-first order and
            // take up the kept MAX slots, so they are removed first.
            DeleteFileOverCurLastModifyTime(arr);

            int n = arr.size();
            // For example, with 5 entries and MAX 3, indices 3 and 4, the two oldest, are deleted,
            // and nCount counts only the deletes that succeeded.
            for (int i = MAX; i < n; i++) {
                FilModifyTime f = arr.get(i);
                File file = new File(f.mPath);
                if (file.delete())
                    nCount++;
            }

            // Removing from the end backwards keeps the lower indices valid, and leaves at most
            // MAX entries in arr.
            for (int i = n - 1; i >= MAX; i--)
                arr.remove(i);

        } catch (Exception e) {
            Log.e("ThumbnailFile", "[DeleteFileOverMaxCount]", e);
        } finally {
            if (Constants.DEBUG) {
                StringBuilder sBuilder = new StringBuilder();
                sBuilder.append("[DeleteFileOverMaxCount]:");
                sBuilder.append(System.currentTimeMillis() - t1);
                sBuilder.append("ms, ");
                sBuilder.append(nCount);
                sBuilder.append(", Total:");
                sBuilder.append(arr.size());
                Log.d("ThumbnailFile", sBuilder.toString());
            }
        }
        // nRes is not changed anywhere, so the method returns 0; the number of deleted files
        // appears only in the DEBUG log.
        return nRes;
    }

    /**
     * Pairs an absolute path with the modification time read when the entry was built. Sorting and
     * the future-time check use this stored value, not a fresh read from disk.
     */
    public static class FilModifyTime {
        long mModifytime;
        String mPath;
        FilModifyTime(long modifytime, String path) {
            mModifytime = modifytime;
            mPath = path;
        }
    }
}
