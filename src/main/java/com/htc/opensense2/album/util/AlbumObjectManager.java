/*
 * Builds SQLite WHERE and ORDER BY fragments for media-store queries, and sets or clears the
 * favorite flag on one media row. The public clause builders first check bits of media_filter and
 * turn a mime-type request into a filter through getSQLFilterMimeTypes. They then append a
 * category clause. The category clauses test single bits of the favorite and htc_type columns.
 * Most of them share getImageWhereDefaultFilterSQL, which drops cover-art style file names and
 * every bucket under TEMP_CONVERSION_FOLDER_PATH on each storage volume. Folders are excluded
 * through bucket ids from getIncludeFolderWhere, and all state is static, with the temp folder
 * path fixed once when the class loads.
 */
package com.htc.opensense2.album.util;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.ACCFlagManager;
import com.htc.album.helper.FileOperationHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

import java.io.File;
import java.util.ArrayList;

public class AlbumObjectManager {

    /**
     * Keeps a row when favorite is null, its bit 6 (value 64) is clear, or bits 6 and 7 are both
     * set, and in every case htc_type is null or its bit 1 (value 2) is clear. In SQLite, & and >>
     * share precedence and group left to right, so favorite&64>>6 yields bit 6 as 0 or 1.
     */
    public static final String SQL_IMAGE_WHERE_EXCLUDE_ZOE =
        " ("
            + "("
            + "( favorite IS NULL )"
            + " OR( favorite&64>>6=0 ) OR( favorite&64>>6=1 AND favorite&128>>7=1 )"
            + ") AND ( htc_type IS NULL OR htc_type&2>>1=0 )" + ") ";

    /**
     * Same test as SQL_IMAGE_WHERE_EXCLUDE_ZOE but without the bits-6-and-7 exception, so any row
     * with favorite bit 6 set is dropped.
     */
    public static final String SQL_IMAGE_WHERE_NO_ZOE =
        " ((( favorite IS NULL )" + " OR( favorite&64>>6=0 ))"
            + " AND ( htc_type IS NULL OR htc_type&2>>1=0 )" + ") ";

    /**
     * Relative folder path that DeviceStorageManager.getAllStoragePathByFolderPath joins to each
     * storage root; buckets under it are excluded from image and video queries.
     */
    public static String TEMP_CONVERSION_FOLDER_PATH = null;

    /**
     * Appended after the shared filter; matches rows with favorite bit 4 (value 16) set, whether
     * grouped or not.
     */
    private static String BURST_PHOTO_DEFAULT_WHERE_BASE = " AND ( favorite&16>>4=1 )";

    /**
     * Matches rows whose htc_type is non-null and has bit 11 (value 2048) set.
     */
    private static String SELFIE_DEFAULT_WHERE_BASE = " AND ( htc_type IS NOT NULL AND htc_type&2048>>11=1 )";

    static {
        // Picks one of two data folders depending on ACCFlagManager.isSenseGP(); this runs once,
        // before any method reads the path.
        if (ACCFlagManager.isSenseGP()) {
            TEMP_CONVERSION_FOLDER_PATH = "/Android/data/com.htc.albumgp/_tmp_cvt";
        } else {
            TEMP_CONVERSION_FOLDER_PATH = "/Android/data/com.htc.album/_tmp_cvt";
        }
    }

    /**
     * Default Where clause for photos in camera folders
     *
     * @return SQL for Where clause
     */
    public static String getCameraDefaultWhereSQL(Context context) {
        // Each path is opened here and closed by the next "%' OR _data like '" or by the final "%'
        // ) ". This gives prefix matches such as "( _data like '<camera path>%' OR _data like
        // '<dir>/dcim%' ) ".
        String where = "( _data like '" + DeviceStorageManager.getExternalStorageCameraPath();

        if (DeviceStorageManager.ENABLE_LIB1_STORAGE_HELPER) {
            File[] removableStorageDirs = DeviceStorageManager.getRemovableStorageDirs_lib1(context);
            if (null != removableStorageDirs) {
                for (File subdir : removableStorageDirs) {
                    // A null directory is logged and skipped, so it adds no term.
                    if (subdir == null) {
                        Log.w("AlbumObjectManager", "[getCameraDefaultWhereSQL]"
                                + "dir is null");
                    } else {
                        where += "%' OR _data like '" + subdir.getPath() + "/dcim";
                    }
                }
            }
        } else {
            // Without the lib1 helper, the removable and phone camera paths are each added only
            // when that storage is reported as supported.
            if (DeviceStorageManager.isSupportRemovableStorage_lib3()) {
                where += "%' OR _data like '"
                        + DeviceStorageManager.getRemovableStorageCameraPath_lib3();
            }
            if (DeviceStorageManager.isSupportPhoneStorage_lib3()) {
                where += "%' OR _data like '"
                        + DeviceStorageManager.getPhoneStorageCameraPath_lib3();
            }
        }
        where += "%' ) ";
        return where;
    }

    public static String getSortOrder(int order){
        // Any value other than 1 sorts descending.
        String suffix = (order == 1) ? " ASC" : " DESC";
        // Rows with no datetaken (null or 0) fall back to date_modified, which MediaStore keeps in
        // seconds, so it is scaled by 1000 to match datetaken's milliseconds. _id then breaks ties
        // in the same direction. For example, order 1 gives "... else datetaken end ASC, _id ASC".
        String sortOrder = "case ifnull(datetaken,0) when 0 then date_modified*1000 else datetaken end"
                + suffix;
        sortOrder += ", _id" + suffix;
        return sortOrder;
    }

    private static String getImageWhereDefaultFilterSQL(Context context) {
        // exclude temp conversion folder for Image and Video
        ArrayList<String> excludeFolderPathList = new ArrayList<String>();
        excludeFolderPathList.addAll(DeviceStorageManager.getAllStoragePathByFolderPath(context,
                TEMP_CONVERSION_FOLDER_PATH));

        // Drops rows in any temp-conversion bucket. If no storage path is found,
        // getIncludeFolderWhere yields " TRUE " and this becomes "( NOT TRUE )".
        String exclueBucketWhere = "( NOT " + getIncludeFolderWhere(excludeFolderPathList)
                + " ) ";
        // The patterns use LIKE, so a trailing % matches any suffix, while 'front.jpg', 'back.jpg'
        // and 'CD.jpg' match whole names only.
        String whereClause= " ( ( NOT _display_name LIKE 'cover%' ) " +
                          "AND ( NOT _display_name LIKE 'front.jpg') " + // exclude front cover
                          "AND ( NOT _display_name LIKE 'back.jpg') " + // exclude back cover
                          "AND ( NOT _display_name LIKE 'CD.jpg') " + // exclude CD cover
                          "AND ( NOT _display_name LIKE '~htc%') " // exclude names starting with ~htc
                          + "AND ( NOT _display_name LIKE 'folder%') " // exclude folder
                          + "AND ( NOT _display_name LIKE 'AlbumArt%') " // exclude album art
                          + "AND "
                          + exclueBucketWhere + " ) ";
        return whereClause;
    }

    private static String getImageDefaultWhereSQL(Context context) {
        // Starts from the Zoe exclusion, then drops burst shots unless favorite bit 5 (value 32)
        // is also set, then adds the shared name and folder filter. The parts are joined by AND,
        // so every one must hold.
        String where = SQL_IMAGE_WHERE_EXCLUDE_ZOE;
        // exclude burst photo
        where += " AND ( "
                + "( favorite IS NULL )"
                + " OR( favorite&16>>4=0 ) "
                + "OR( favorite&16>>4=1 AND favorite&32>>5=1 )" // ignore grouped burst photo
                + " ) AND ";
        where += getImageWhereDefaultFilterSQL(context);
        return where;
    }

    private static String getBurstPhotoDefaultWhereSQL(Context context) {
        // Unlike the default image clause, this skips the Zoe and burst exclusions and only
        // narrows the shared filter to burst rows.
        String where = getImageWhereDefaultFilterSQL(context);
        where += BURST_PHOTO_DEFAULT_WHERE_BASE;
        return where;
    }

    private static String getSelfieDefaultWhereSQL(Context context) {
        // The shared name and folder filter, narrowed to rows with htc_type bit 11 set.
        String where = getImageWhereDefaultFilterSQL(context);
        where += SELFIE_DEFAULT_WHERE_BASE;
        return where;
    }

    private static String getVideoWhereExcludeZoeExtractionSQL(Context context){
        // exclude temp conversion folder for Image and Video
        ArrayList<String> excludeFolderPathList = new ArrayList<String>();
        excludeFolderPathList.addAll(DeviceStorageManager.getAllStoragePathByFolderPath(context,
                TEMP_CONVERSION_FOLDER_PATH));

        // Only the temp-conversion bucket exclusion; no file-name patterns apply to videos.
        String where = "( NOT " + getIncludeFolderWhere(excludeFolderPathList) + " ) ";
        return where;
    }

    private static String getVideoDefaultWhereSQL(Context context) {
        // Keeps videos whose favorite is null or whose bit 6 is not 1, then adds the temp-folder
        // exclusion.
        String where = "( ( favorite IS NULL ) OR( favorite&64>>6<>1 ) ) AND ";
        where += getVideoWhereExcludeZoeExtractionSQL(context);
        return where;
    }

    /**
     * Matches rows with a non-null htc_type whose bit 0 is clear.
     */
    public static final String SQL_VIDEO_WHERE_NO_ZOE_V2 =
            "( htc_type IS NOT NULL AND htc_type&1=0 )";

    /**
     * Selects rows flagged by favorite bit 6, htc_type bit 1 or htc_type bit 0. A null column
     * makes its own test null, so only a set bit in a non-null column matches.
     */
    private static final String SQL_ZOE_SET_DEFAULT_WHERE =
            " (( favorite&64>>6=1 ) OR ( htc_type&2>>1=1 ) OR ( htc_type&1=1)) ";

    public static String getSQLFilterMimeTypes(String mime_type) {
        final String MIMETYPE = "mime_type";
        if (Constants.DEBUG) {
            Log.d2("AlbumObjectManager", "[getSQLFilterMimeTypes] filter = ", mime_type);
        }
        // Four pseudo types map to fixed conditions. geo_only needs non-null coordinates that are
        // not both zero, and the other three test htc_type bit 8 (256), bit 9 (512) or both.
        if ("media/geo_only".equals(mime_type)) {
            mime_type = "(latitude NOT NULL) AND ("
                    + "longitude NOT NULL) AND (latitude <> 0"
                    + " OR longitude <> 0 )";
        } else if ("media/dual_lens_with_depthmap_and_face".equals(mime_type)) {
            mime_type = " (  ( htc_type & 256 <> 0 ) "
                    + " AND  ( htc_type & 512 <> 0 )  ) ";
        } else if ("media/dual_lens_with_depthmap_only".equals(mime_type)) {
            mime_type = " ( htc_type & 256 <> 0 ) ";
        } else if ("media/request_media_with_face_only".equals(mime_type)) {
            mime_type = " ( htc_type & 512 <> 0 ) ";
        } else if (null != mime_type && !mime_type.isEmpty()) {
            // The value is a semicolon-separated list, and video/mp4 is added when image/jpeg
            // appears without it. Both checks are substring tests. For example,
            // "image/jpeg;image/png" becomes "mime_type IN ('image/jpeg','image/png','video/mp4')
            // ".
            if (mime_type.contains("image/jpeg") && !mime_type.contains("video/mp4")) {
                mime_type += ";video/mp4";
            }
            // quotes are doubled so the types stay inside the SQL string literals
            mime_type = MIMETYPE + " IN ('" + mime_type.replace("'", "''").replace(";", "','") + "') ";
        } else {
            // Null or empty input returns null, which callers treat as no type filter.
            mime_type = null;
        }
        return mime_type;
    }

    private static String getSupportedMimeTypes(int media_filter, String mime_type) {
        // Filters by type only when bits 1–3 (mask 0xe) and bits 5–7 (mask 0xe0) of media_filter
        // are all clear; otherwise it returns null.
        if (0 == (media_filter & 0xe) && 0 == (media_filter & 0xe0)) {
            mime_type = getSQLFilterMimeTypes(mime_type);
        } else {
            mime_type = null;
        }
        return mime_type;
    }

    public static String getSupportedMediaFormatWhereClause(Context context, int media_filter, String mime_type) {
        // If any of those bits is set, the whole clause is just "is_drm = 1 ".
        if (0 == (media_filter & 0xe) && 0 == (media_filter & 0xe0)) {
            boolean geo_only = false;
            String mime_type_sql = null;

            // For geo_only, mime_type_sql stays null, so the type filter becomes empty and the
            // coordinate test is appended at the end instead.
            if (null != mime_type && "media/geo_only".equals(mime_type))
                geo_only = true;
            else
                mime_type_sql = getSupportedMimeTypes(media_filter, mime_type);

            // A non-empty type filter gets a trailing AND, and a null one collapses to "".
            if (null == mime_type_sql) mime_type_sql = "";
            else if (mime_type_sql.length() > 0) mime_type_sql += " AND ";

            // Mask 0x101 picks the image clause before mask 0x210 picks the video clause. A value
            // with bits from both masks therefore uses images, and a value with neither also
            // defaults to images. Every branch excludes rows with is_drm equal to 1.
            String ret = (0 != (media_filter & 0x101)) ?
                          mime_type_sql + " (is_drm != 1 OR is_drm IS NULL) AND " + getImageDefaultWhereSQL(context) +
                                (geo_only ? "AND (latitude NOT NULL) AND (longitude NOT NULL) AND (latitude <> 0 OR longitude <> 0 )" : "")  :
                            (0 != (media_filter & 0x210)) ?
                                mime_type_sql + " (is_drm != 1 OR is_drm IS NULL) AND " + getVideoDefaultWhereSQL(context) +
                                     (geo_only ? "AND (latitude NOT NULL) AND (longitude NOT NULL) AND (latitude <> 0 OR longitude <> 0 )" : "") :
                            mime_type_sql + " (is_drm != 1 OR is_drm IS NULL) AND " + getImageDefaultWhereSQL(context) +
                                    (geo_only ? "AND (latitude NOT NULL) AND (longitude NOT NULL) AND (latitude <> 0 OR longitude <> 0 )" : "");
            return ret;
        }
        return "is_drm = 1 ";
    }

    public static String getBurstPhotoWhereClause(Context context, int media_filter,
            String mime_type) {
        // All three wrappers below handle this value the same way: a non-empty type filter is
        // joined by AND in front of the category clause, and null becomes "".
        String where = getSupportedMimeTypes(media_filter, mime_type);
        if (null == where)
            where = "";
        else if (where.length() > 0) where += " AND ";
        where += AlbumObjectManager.getBurstPhotoDefaultWhereSQL(context);
        return where;
    }

    public static String getSelfieWhereClause(Context context, int media_filter, String mime_type) {
        String where = getSupportedMimeTypes(media_filter, mime_type);
        if (null == where)
            where = "";
        else if (where.length() > 0) where += " AND ";
        where += AlbumObjectManager.getSelfieDefaultWhereSQL(context);
        return where;
    }

    public static String getZoeWhereClause(int media_filter, String mime_type) {
        String where = getSupportedMimeTypes(media_filter, mime_type);
        if (null == where)
            where = "";
        else if (where.length() > 0) where += " AND ";
        where += SQL_ZOE_SET_DEFAULT_WHERE;
        return where;
    }

    /**
     * Column 1 is read as the current flag word.
     */
    private static final String[] PROJECTION_FAVORITE = new String[] { "_id", "favorite" };

    public static boolean tagPhotoFavorite(Activity activity, Uri uriImage,
            boolean bIsEnable) {
        boolean bResult = true;

        // The do/while(false) lets the null check break straight to the return.
        do {
            if (null == activity || null == uriImage) {
                bResult = false;
                break;
            }

            Cursor cursor = null;
            int nFavorite = 0;
            ContentResolver cr = activity.getContentResolver();

            // If the query throws or finds no row, nFavorite stays 0, so the update below writes a
            // value with only bit 0 possibly set.
            try {
                cursor = cr.query(uriImage, PROJECTION_FAVORITE, null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    nFavorite = cursor.getInt(1);
                    Log.d("AlbumObjectManager", "[HTCAlbum][AlbumObjectManager][tagPhotoFavorite]: Orig: "
                            + nFavorite);
                }
            } catch (Exception e) {

            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // Only bit 0 changes and the other bits are kept. For example, 80 becomes 81 when
            // enabling, and 81 becomes 80 when disabling.
            if (true == bIsEnable) {
                nFavorite = nFavorite | 0x01;
            } else {
                nFavorite = nFavorite & (~0x01);
            }
            Log.d("AlbumObjectManager", "[HTCAlbum][AlbumObjectManager][tagPhotoFavorite]: New: " + nFavorite);

            ContentValues cvs = new ContentValues();
            cvs.put("favorite", nFavorite);

            try {
                // The method returns false only for a null argument or an exception here. An
                // update that matches no row still returns true.
                cr.update(uriImage, cvs, null, null);
            } catch (Exception ex) {
                Log.e("AlbumObjectManager", "[HTCAlbum][AlbumObjectManager][tagPhotoFavorite]: " + ex);
                bResult = false;
            }
        } while (false);

        return bResult;
    }

    /**
     * Turns each folder path into a bucket id with FileOperationHelper.genBucketID and returns "
     * bucket_id IN ('a', 'b') ". A null or empty list yields " TRUE ".
     */
    public static String getIncludeFolderWhere(ArrayList<String> paths) {

        String include = "";
        StringBuilder excludebBuilder = null;
        String excludeBucketID = null;
        String result = null;
        int excludePos = 0;
        if (null != paths && !paths.isEmpty()) {
            excludebBuilder = new StringBuilder(1024);
            excludebBuilder.append(" ").append("bucket_id")
                           .append(" IN ('");
            for (int i = 0, iCnt = paths.size(); i < iCnt; i++) {
                include = paths.get(i);
                excludeBucketID = String.valueOf(FileOperationHelper.genBucketID(include));
                excludebBuilder.append(excludeBucketID).append("', '");
            }
            // The loop leaves a trailing ", '", and cutting from its last position closes the
            // list. For example, ids 5 and 9 give " bucket_id IN ('5', '9', '", then " bucket_id
            // IN ('5', '9'", then " bucket_id IN ('5', '9') ".
            excludePos = excludebBuilder.lastIndexOf(", '");
            excludebBuilder.delete(excludePos, excludebBuilder.length());
            excludebBuilder.append(") ");
            result = excludebBuilder.toString();
        } else {
            Log.w("AlbumObjectManager", "[getExcludeFolderWhere]"
                    + "can't get folder path");
            result = " TRUE ";
        }
        return result;
    }

}
