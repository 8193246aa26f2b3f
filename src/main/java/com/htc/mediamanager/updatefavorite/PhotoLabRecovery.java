/*
 * Brings the raw-file bit 0x80000 of htc_type in line with the disk for image rows whose htc_type
 * has bit 32768 set. For each such row it swaps the file extension for ".dng", checks whether that
 * file exists, and if the bit disagrees it records a corrected htc_type keyed by _id. After the
 * cursor is closed, the collected values are written back as ContentProviderOperation updates in
 * batches of 10 on the "mediamanager" authority. Elapsed times for the query phase and the update
 * phase are logged.
 */
package com.htc.mediamanager.updatefavorite;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.LongSparseArray;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.io.File;
import java.util.ArrayList;

public class PhotoLabRecovery {

    public static void doPhotoLabRecovery(Context context) {
        if (context == null) {
            LOG.W("PhotoLabRecovery", "[doPhotoLabRecovery], input context is null");
            return;
        }
        ContentResolver cr = context.getContentResolver();
        Cursor cur = null;
        // Keyed by _id, so each row gets at most one pending update; updates are applied after the
        // cursor is closed.
        LongSparseArray<ContentValues> updateArray = new LongSparseArray<ContentValues>();
        long timeQuery = System.currentTimeMillis();
        try {
            // IFNULL turns a NULL htc_type into 0, so rows without a value never match the 32768
            // test.
            String where = MPSQLDescriptions.AND(new String[]{
                    "media_type=1",
                    "IFNULL(htc_type,0)&32768>0"
            });
            cur = cr.query(MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                    new String[]{
                            "_id",
                            "_data",
                            "htc_type"
                    },
                    where,
                    null,
                    null);
            LOG.V("PhotoLabRecovery", "[doPhotoLabRecovery], cursor count = " + (cur != null ? cur.getCount() : "null"));
            // A null cursor makes moveToNext throw here; the outer catch logs it, and the update
            // phase then finds nothing to write.
            while (cur.moveToNext()) {
                try {
                    long id = cur.getLong(0);
                    String path = cur.getString(1);
                    long htcType = cur.getInt(2);
                    // Bit 0x80000 is the stored claim that a raw companion file exists; it is
                    // compared with the file system below.
                    boolean rawExistedDBValue = (htcType & 0x80000L) > 0 ? true : false;

                    LOG.D("PhotoLabRecovery", "[doPhotoLabRecovery][Check raw file exist] Cursor path: " + path);
                    int index = path.lastIndexOf(".");
                    String rawFilePath = null;
                    // The extension is cut at the last dot, e.g. "/sdcard/DCIM/IMG_1.jpg" becomes
                    // "/sdcard/DCIM/IMG_1" and then "/sdcard/DCIM/IMG_1.dng". A path with no dot,
                    // or with its only dot at index 0, gets no raw path and is only logged.
                    if (index > 0) {
                        rawFilePath = path.substring(0, index);
                    }
                    LOG.D("PhotoLabRecovery", "[doPhotoLabRecovery][Check raw file exist] RawFilePath before append: " + rawFilePath);
                    if (!TextUtils.isEmpty(rawFilePath)) {
                        rawFilePath += ".dng";
                        LOG.D("PhotoLabRecovery", "++[doPhotoLabRecovery][Check raw file exist] RawFilePath: " + rawFilePath);
                        File rawFile = new File(rawFilePath);
                        boolean rawExisted = rawFile.exists();
                        LOG.D("PhotoLabRecovery", "--[doPhotoLabRecovery][Check raw file exist] Result: " + rawExisted);
                        // Only rows where the stored bit and the file check disagree are queued,
                        // e.g. htcType 0x8000 with an existing .dng becomes 0x88000.
                        if (rawExistedDBValue != rawExisted) {
                            long newHtcType;
                            if (rawExisted) {
                                newHtcType = htcType | 0x80000L;
                            } else {
                                newHtcType = htcType & ~0x80000L;
                            }

                            LOG.V("PhotoLabRecovery", "find difference, file path: " + path + ", raw existed = " + rawExisted);
                            LOG.V("PhotoLabRecovery", "\toriginal htcType = " + htcType);
                            LOG.V("PhotoLabRecovery", "\tnew htcType = " + newHtcType);
                            ContentValues cv = new ContentValues();
                            cv.put("htc_type", newHtcType);
                            updateArray.put(id, cv);
                        }
                    } else {
                        LOG.W("PhotoLabRecovery", "[doPhotoLabRecovery], cant analyse DNG path, file path = " + path);
                    }
                } catch (Exception e) {
                    // A failure on one row skips only that row; the remaining rows are still
                    // checked.
                    LOG.W("PhotoLabRecovery", "[doPhotoLabRecovery], Exception BUT CONTINUE: " + e.getMessage());
                    e.printStackTrace();
                    continue;
                }
            }
        } catch (Exception e) {
            LOG.W("PhotoLabRecovery", "Exception: " + e.getMessage());
            e.printStackTrace();
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // timeQuery changes here from a start timestamp to the elapsed milliseconds of the query
        // phase.
        timeQuery = System.currentTimeMillis() - timeQuery;
        LOG.V("PhotoLabRecovery", "[doPhotoLabRecovery], query and prepare date cost: " + timeQuery);
        long timeUpdate = System.currentTimeMillis();
        LOG.D("PhotoLabRecovery", "[doPhotoLabRecovery], do update: size = " + updateArray.size());
        if (updateArray.size() > 0) {
            ArrayList<ContentProviderOperation> updateOperations = new ArrayList<ContentProviderOperation>();
            // LongSparseArray keeps its keys sorted, so the updates are issued in ascending _id
            // order.
            for (int i = 0; i < updateArray.size(); i++) {
                long id = updateArray.keyAt(i);
                ContentValues cv = updateArray.get(id, null);
                if (cv != null) {
                    updateOperations.add(ContentProviderOperation.newUpdate(MediaManagerStore.Files.EXTERNAL_CONTENT_URI)
                            .withSelection("_id=" + id, null)
                            .withValues(cv)
                            .build());
                }
                // Batches are flushed at 10 operations and cleared in finally, so a failed batch
                // is dropped and not resent. For example, 23 updates go out as 10, 10 and then 3
                // after the loop.
                if (updateOperations.size() >= 10) {
                    try {
                        cr.applyBatch("mediamanager", updateOperations);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        updateOperations.clear();
                    }
                }
            }
            // Sends the remainder that did not fill a batch of 10.
            if (updateOperations.size() > 0) {
                try {
                    cr.applyBatch("mediamanager", updateOperations);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        timeUpdate = System.currentTimeMillis() - timeUpdate;
        LOG.V("PhotoLabRecovery", "[doPhotoLabRecovery], update database cost: " + timeUpdate);
        LOG.V("PhotoLabRecovery", "[doPhotoLabRecovery], total cost: " + (timeQuery + timeUpdate));
    }

}
