/*
 * Keeps the htc_type and favorite columns of ZOE capture rows in the MediaManagerStore files table
 * in line with the files that make up each capture. doZeoDBUpdateV2 pairs photo rows and video
 * rows by path without extension. It marks a photo found beside a video with htc_type 2 and resets
 * unpaired htc_type 2 rows to 0. doZeoDBUpdate groups IMAG…_ZOE rows by their shared path prefix
 * and passes each group to UpdateZoeDbValue or ClearZoeDbValue, which set or clear bits 0x40 and
 * 0x80 of favorite. The methods are static, share no state, and catch and log their own
 * exceptions.
 */
package com.htc.mediamanager.updatefavorite;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Holds only static helpers with no instance state, so callers use the class name directly.
 */
@TargetApi(11)
public class ZoeScanUtil {

    protected static String LOG_TAG = "ZoeScanUtil";

    /**
     * Runs three passes under storagePath. It reads every htc_type 2 row into a map keyed by path
     * without extension. It then walks rows with bit 1 of htc_type set, and either consumes the
     * matching map entry or promotes a .jpg or .jpeg found on disk beside the video. Finally it
     * resets whatever is left in the map to htc_type 0.
     */
    public static void doZeoDBUpdateV2(final Context context, final String storagePath) {
        try {
            LOG.D(LOG_TAG, "[updateImage]+");

            final Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            final String[] projection = new String[] {
                    "_id", "_data"
            };
            Cursor c1 = null;

            // Maps a path without its extension to its row id, e.g. /sdcard/DCIM/IMAG0001.jpg is
            // stored under /sdcard/DCIM/IMAG0001. Entries still present after the second pass are
            // photos with no matching video row.
            final HashMap<String, Long> sZoeJpgMap = new HashMap<String, Long>();

            try {
                // The LIKE on storagePath + "%" limits the scan to files under that storage root;
                // htc_type is bound as the string "2".
                c1 = context.getContentResolver().query(uri, projection,
                        "htc_type = ? AND _data LIKE ?",
                        new String[] {
                                String.valueOf(2L), storagePath + "%"
                        },
                        null);

                if (c1 != null && c1.getCount() > 0) {
                    while (c1.moveToNext()) {

                        String zoePath = c1.getString(1);

                        if (zoePath != null) {

                            int pos = zoePath.lastIndexOf('.');

                            sZoeJpgMap.put(zoePath.substring(0, pos), c1.getLong(0));
                        }
                    }

                    LOG.D(LOG_TAG, "[updateImage] Photo: " + sZoeJpgMap.size());
                }

            } finally {
                // c1 is reused for the second query, so it is closed and nulled before being
                // reassigned.
                if (c1 != null) {
                    c1.close();
                    c1 = null;
                }
            }

            final ContentValues cvalues = new ContentValues();
            int updateCount = 0;

            // Collects the paths whose rows are promoted to htc_type 2; it is cleared later and
            // reused for the ids to reset.
            final List<String> updateList = new ArrayList<String>();

            try {

                // SQLite binds & tighter than =, so this selects rows whose htc_type has bit 1
                // set, under the same storage root.
                c1 = context.getContentResolver().query(uri, new String[] {
                        "_data"
                },
                        "htc_type&1 = 1 AND _data LIKE ?", new String[] {
                                storagePath + "%"
                        }, null);

                if (c1 != null && c1.getCount() > 0) {
                    // Gets one LOWER(?) placeholder per entry in updateList, in the same order, so
                    // the IN list and the bound arguments line up.
                    final StringBuilder builder = new StringBuilder();

                    while (c1.moveToNext()) {

                        String zoeVideoPath = c1.getString(0);

                        if (zoeVideoPath != null) {

                            int pos = zoeVideoPath.lastIndexOf('.');
                            String  key = zoeVideoPath.substring(0, pos);
                            // Uses the same key as the first pass, so a video
                            // /sdcard/DCIM/IMAG0001.mp4 looks up /sdcard/DCIM/IMAG0001.
                            Long id = sZoeJpgMap.get(key);

                            // A photo row already paired with this video keeps htc_type 2;
                            // removing it from the map stops the last pass from resetting it.
                            if (id != null) {
                                sZoeJpgMap.remove(key);
                            }
                            else if (id == null) {
                               
                                // With no photo row for this base, the disk is checked for a
                                // sibling .jpg first, then .jpeg. pos still cuts at the base on
                                // the rebuilt path because both paths share the same prefix.
                                zoeVideoPath = zoeVideoPath.substring(0, pos) + ".jpg";

                                File jpgPath = new File(zoeVideoPath);

                                boolean jpgExist = jpgPath.exists();
                                if (!jpgExist) { // try finding ZOE JPEG photo with
                                                 // .jpeg extension
                                    zoeVideoPath = zoeVideoPath.substring(0, pos) + ".jpeg";
                                    jpgPath = new File(zoeVideoPath);
                                    jpgExist = jpgPath.exists();
                                }
                                // Only files that exist are queued, so a video with no photo on
                                // disk changes nothing.
                                if (jpgExist) {
                                    LOG.D(LOG_TAG, "[updateImage] jpg path exist, update record: " + zoeVideoPath);

                                    if (builder.length() != 0) {
                                        builder.append(",");
                                    }
                                    builder.append("LOWER(?)");

                                    // Lower-cased by SQLite like _data, so a row stored as
                                    // "IMAG0001.JPG" matches a ".jpg" file found on disk.
                                    updateList.add(zoeVideoPath);
                                }
                            }
                        }

                    }

                    // One update covers every queued path, so the count added may differ from
                    // updateList.size() when a path matches no row or several rows.
                    if (!updateList.isEmpty()) {
                        cvalues.clear();
                        cvalues.put("htc_type", Long.valueOf(2L));


                        final String[] temp = updateList.toArray(new String[updateList.size()]);
                        updateCount += context.getContentResolver().update(uri,
                                cvalues,
                                "LOWER(_data) IN(" + builder.toString() + ")",
                                temp);
                    }
                }

            } finally {
                if (c1 != null) {
                    c1.close();
                }
            }

            // In the last pass, each key left in the map is an htc_type 2 row whose base matched
            // no video row. All their ids are reset to htc_type 0 in one update with plain ?
            // placeholders against _id.
            final StringBuilder builder = new StringBuilder();
            updateList.clear();
            final Iterator<String> it = sZoeJpgMap.keySet().iterator();

            while (it.hasNext()) {
                final String key = it.next();

                final Long id = sZoeJpgMap.get(key);

                if (builder.length() != 0) {
                    builder.append(",");
                }
                builder.append("?");

                updateList.add(String.valueOf(id));

                LOG.D(LOG_TAG, "[updateImage] id: " + id);
            }

            if (!updateList.isEmpty()) {
                cvalues.clear();
                cvalues.put("htc_type", Integer.valueOf(0));

                final String[] temp = updateList.toArray(new String[updateList.size()]);
                updateCount += context.getContentResolver().update(uri,
                        cvalues,
                        "_id IN(" + builder.toString() + ")",
                        temp);
            }

            LOG.D(LOG_TAG, "[updateImage]-" + updateCount);

        } catch (final Exception ex) {
            // Any failure is logged and swallowed, and updates already applied by earlier steps
            // stay in place.
            LOG.W(LOG_TAG, "failed during doZeoDBUpdateV2");
            ex.printStackTrace();
        }
    }

    /**
     * Returns the result of doZoeDBUpdate2 for paths under zoepath, or false after logging an
     * exception it throws.
     */
    public static boolean doZeoDBUpdate(Context ctx, String zoepath) {
        boolean bRet = false;
        try {
            bRet = doZoeDBUpdate2(ctx, zoepath);
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][doZeoDBUpdate][excep]" + e.toString());
        } finally {
            LOG.D(LOG_TAG, "[MediaCacheService][doZeoDBUpdate]-");
        }
        return bRet;
    }

    /**
     * Returns the name up to and including its last "ZOE", or null when "ZOE" is absent or at
     * index 0. E.g. .../IMAG0012_ZOE001.jpg, .../IMAG0012_ZOE001_SHOT.jpg and
     * .../IMAG0012_ZOEVIDEO.mp4 all give .../IMAG0012_ZOE, the key that groups one capture.
     */
    private static String GetZoePrefix(String sDisplayName) {
        String sPre = null;
        int i = sDisplayName.lastIndexOf("ZOE");
        if (i <= 0)
            return null;
        sPre = sDisplayName.substring(0, i + "ZOE".length());
        return sPre;
    }

    /**
     * Scans ZOE photos, shot photos and ZOE videos under zoepath, grouping consecutive rows by
     * GetZoePrefix. For each group it records the distinct favorite values and the first _SHOT.jpg
     * as cover. It passes the group to UpdateZoeDbValue when a cover exists, or to ClearZoeDbValue
     * when none does. Errors are logged, not thrown.
     */
    private static boolean doZoeDBUpdate2(Context ctx, String zoepath) {
        Cursor cur = null;

        try {
            String projection[] = new String[] {
                    "_id", "_data", "favorite"
            };
            String where = "(_data glob ?)  or  (_data glob ?) or  (_data glob ?)";
            // GLOB is case-sensitive in SQLite, so only lower-case .jpg and .mp4 names match here;
            // the * after zoepath lets files at any depth below it match.
            String[] whereArgs = new String[] {
                    zoepath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9].jpg",
                    zoepath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9]_SHOT.jpg",
                    zoepath + "*/IMAG[0-9][0-9][0-9][0-9]*_ZOEVIDEO.mp4"
            };

            Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
            // Sorting by _data places rows with the same prefix next to each other. The grouping
            // below needs this, because a group is flushed as soon as the prefix changes.
            cur = ctx.getContentResolver().query(uri, projection, where, whereArgs, "_data ASC");
            if (cur == null)
                return false;

            // Holds the distinct favorite values seen in the current group; each value drives one
            // update in the flush methods.
            final HashSet<Long> arrFavorite = new HashSet<Long>();
            long id = 0;
            long favorite = 0;
            String data = null;

            String sZoePrefix = null;
            String sTargetZoePrefix = null;
            // lCoverId 0 means no cover has been found yet, so the group is cleared rather than
            // updated when it ends.
            long lCoverId = 0;
            long lCoverFavorite = 0;
            String sCover = null;
            while (cur.moveToNext()) {
                id = cur.getLong(0);
                data = cur.getString(1);
                favorite = cur.getLong(2);

                sZoePrefix = GetZoePrefix(data);
                // On a prefix change, the finished group is flushed before this row starts a new
                // one. equalsIgnoreCase keeps rows that differ only in case in one group, and a
                // null prefix here always counts as a change.
                if (sTargetZoePrefix != null && !sTargetZoePrefix.equalsIgnoreCase(sZoePrefix)) {
                    if (lCoverId != 0) {
                        UpdateZoeDbValue(ctx, arrFavorite, lCoverId, lCoverFavorite, sTargetZoePrefix, sCover);
                    } else {
                        ClearZoeDbValue(ctx, arrFavorite, sTargetZoePrefix);
                    }

                    lCoverId = 0;
                    lCoverFavorite = 0;
                    sCover = null;
                    arrFavorite.clear();

                    // Starts the new group with the current row, which can itself be the cover
                    // because lCoverId was just reset.
                    sTargetZoePrefix = sZoePrefix;
                    arrFavorite.add(favorite);
                    if (lCoverId == 0) {
                        if (data.endsWith("_SHOT.jpg")) {
                            lCoverId = id;
                            lCoverFavorite = favorite;
                            sCover = data;
                            LOG.D(LOG_TAG, "[MediaCacheService][doZoeDBUpdate2]cover1:" + sCover);
                        }
                    }

                } else {

                    // On the first row, its prefix is adopted without a flush, since no group
                    // exists yet.
                    if (sTargetZoePrefix == null)
                        sTargetZoePrefix = sZoePrefix;

                    if (!(arrFavorite.contains(favorite))) {
                        arrFavorite.add(favorite);
                    }
                    if (lCoverId == 0) {
                        if (data.endsWith("_SHOT.jpg")) {
                            lCoverId = id;
                            lCoverFavorite = favorite;
                            sCover = data;
                            LOG.D(LOG_TAG, "[MediaCacheService][doBrustDBUpdate2]cover1:" + sCover);
                        }
                    }

                }

            }

            // Flushes the last group. With no rows, sTargetZoePrefix stays null and the set is
            // empty, so ClearZoeDbValue makes no update.
            if (lCoverId != 0) {
                UpdateZoeDbValue(ctx, arrFavorite, lCoverId, lCoverFavorite, sTargetZoePrefix, sCover);
                arrFavorite.clear();
            } else {

                ClearZoeDbValue(ctx, arrFavorite, sTargetZoePrefix);
            }

            return false;
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][doZoeDBUpdate2]" + e);

        } finally {
            if (cur != null)
                cur.close();
        }

        return false;
    }

    /**
     * For each distinct favorite value in the group that lacks bit 0x40, sets that bit on every
     * non-cover ZOE photo and video under the prefix that still holds that exact value. Then it
     * gives the cover both 0x40 and 0x80. Errors are logged, and the method returns true either
     * way.
     */
    private static boolean UpdateZoeDbValue(Context ctx, HashSet<Long> arrFavorite, long lCoverId, long lCoverFavorite, String strZoePrefix, String strCover) {

        int n;
        try {
            Iterator<Long> ite = arrFavorite.iterator();
            String strsql;
            String[] arrStr;

            long favorite;
            if (ite != null) {
                while (ite.hasNext()) {
                    favorite = ite.next();
                    // Values that already carry 0x40 need no change, so their rows are skipped.
                    if ((favorite & 0x0040) != 0)
                        continue;
                    strsql = "(_data like ? ) AND (_id is not " + Long.toString(lCoverId) + ")";
                    arrStr = new String[] {
                            strZoePrefix + '%'
                    };
                    Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
                    // Value 0 also matches rows whose favorite is null, which favorite = 0 alone
                    // would miss.
                    if (favorite == 0)
                        strsql += " AND ((favorite is 0) OR (favorite is null))";
                    else
                        strsql = strsql + " AND (favorite = " + favorite + ")";

                    // These name globs leave out _SHOT files, so shot photos other than the cover
                    // keep their favorite.
                    strsql += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9].[Jj][Pp][Gg]' OR _display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOEVIDEO.[Mm][Pp]4')";

                    // Adding 64 sets bit 0x40 without touching the other bits because it was
                    // clear: 1 becomes 65, and 0 becomes 64.
                    if ((favorite & 0x0040) == 0)
                        favorite += 64;
                    ContentValues cv = new ContentValues();
                    cv.put("favorite", favorite);
                    n = ctx.getContentResolver().update(uri, cv, strsql, arrStr);
                    LOG.D(LOG_TAG, "[MediaCacheService][UpdateZoeDbValue][ZOE]-" + strZoePrefix + "," + n + "," + favorite);
                }
            }

            // update cover id
            if ((lCoverFavorite & 0x0040) == 0 || (lCoverFavorite & 0x0080) == 0) {

                // Reached only when the cover lacks one of the two bits, and each missing bit is
                // added: 0 becomes 192, and 64 becomes 192. A cover already at 192 gets no update.
                arrStr = new String[] {
                        Long.toString(lCoverId)
                };
                Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;
                if ((lCoverFavorite & 0x0040) == 0)
                    lCoverFavorite += 64;
                if ((lCoverFavorite & 0x0080) == 0)
                    lCoverFavorite += 128;
                ContentValues cv = new ContentValues();
                cv.put("favorite", lCoverFavorite);
                n = ctx.getContentResolver().update(uri, cv, "_id = ? ", arrStr);
                LOG.D(LOG_TAG, "[MediaCacheService][UpdateZoeDbValue][cover]-" + strCover + "," + n + "," + lCoverId + "," + lCoverFavorite);
            }
            return true;
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][UpdateZoeDbValue]" + e);

        }

        return true;

    }

    /**
     * Reverses the marks for a group that has no cover. For each distinct favorite value carrying
     * 0x40 or 0x80, rows under the prefix with that exact value and a ZOE photo or video name lose
     * both bits, e.g. 193 becomes 1 and 64 becomes 0. Errors are logged, and the method returns
     * true either way.
     */
    private static boolean ClearZoeDbValue(Context ctx, HashSet<Long> arrFavorite, String strZoePrefix) {

        int n;
        try {
            Iterator<Long> ite = arrFavorite.iterator();
            String strsql;
            String[] arrStr;
            long favorite;

            if (ite != null) {
                while (ite.hasNext()) {

                    favorite = ite.next();

                    // Values with neither bit set have nothing to clear.
                    if ((favorite & 0x0040) != 64 && (favorite & 0x0080) != 128)
                        continue;

                    strsql = "(_data like ? )";
                    arrStr = new String[] {
                            strZoePrefix + '%'
                    };
                    Uri uri = MediaManagerStore.Files.EXTERNAL_CONTENT_URI;

                    // Matches the exact stored value, so a row whose favorite changed since
                    // doZoeDBUpdate2 read it is not touched.
                    strsql = strsql + " AND (favorite = " + favorite + ")";

                    strsql += " AND (_display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOE[0-9][0-9][0-9].[Jj][Pp][Gg]' OR _display_name GLOB 'IMAG[0-9][0-9][0-9][0-9]*_ZOEVIDEO.[Mm][Pp]4')";

                    if ((favorite & 0x0040) == 64)
                        favorite -= 64;

                    if ((favorite & 0x0080) == 128)
                        favorite -= 128;

                    ContentValues cv = new ContentValues();
                    cv.put("favorite", favorite);
                    n = ctx.getContentResolver().update(uri, cv, strsql, arrStr);
                    LOG.D(LOG_TAG, "[MediaCacheService][ClearZoeDbValue][Zoe]-" + strZoePrefix + "," + n + "," + favorite);
                }
            }

            return true;
        } catch (Exception e) {
            LOG.E(LOG_TAG, "[MediaCacheService][ClearZoeDbValue]" + e);

        }

        return true;

    }

}
