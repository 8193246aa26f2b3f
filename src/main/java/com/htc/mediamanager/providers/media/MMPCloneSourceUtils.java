/*
 * Copies one media item's metadata onto a list of target items through content providers. The
 * public clone method first turns the source into a provider URI: a URI under the "mediamanager"
 * authority is used as is, a "media" URI is converted, and a file path is looked up in the
 * external files table. It then reads the source's folder, album, type, favorite and user-date
 * fields, its image tag rows, city row, place row and cloud tag rows through the private query
 * helpers. It writes them to every target with update or bulkInsert, and a Bundle of options can
 * exclude single categories. The provider's reported database version decides which extra columns
 * and steps are used, and a permission-guarded broadcast goes out when a copy step reports
 * success.
 */
package com.htc.mediamanager.providers.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.htc.lib1.mediamanager.MediaManager;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.mediamanager.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public class MMPCloneSourceUtils {
    /**
     * Holds the per-item fields read from the source row. Null strings and zero numbers mean "not
     * set", and the clone step skips values left at those defaults.
     */
    private static class htc_customize {
        String v_folder = null;
        String c_album = null;
        int htc_type = 0;
        long date_user = 0;
        int favorite = 0;
    }

    /**
     * One row of the city table, keyed by the photo id. All fields are copied verbatim to each
     * target, and only photo_id is replaced.
     */
    private static class City {
        final static Uri CITY_CONTENT_URI = Uri
                .parse("content://mediamanager/location_city");

        String city_id;
        String city_name;

        double latitude;
        double longitude;

        long file_size;
        String current_locale;

        String country_code;

        City() {

        }
    };

    /**
     * One row of the place table. user_local_addaed is filled from the column user_local_added and
     * written back under that column name.
     */
    private static class Poi {
        final static Uri PLACE_CONTENT_URI = Uri
                .parse("content://mediamanager/location_place");

        String place_id;
        String city_id;
        String place_name;
        int user_local_addaed;

        double latitude;
        double longitude;

        double photo_latitude;
        double photo_longitude;

        long file_size;
    }

    /**
     * Holds only the URI of the cloud tag table, whose rows link an mp_id to a tag_id.
     */
    private static class CloudTag {
        final static Uri CloudTag_CONTENT_URI = Uri
                .parse("content://mediamanager/cloud_tag_content");
    }

    /**
     * Selects the city row whose photo_id equals the last path segment of uri, so ".../42" selects
     * photo_id=42, and returns only the first match. It returns null for a null uri, a null
     * cursor, or a query with no rows.
     */
    private static City queryCityDatabase(ContentResolver cr, Uri uri) {
        City city = null;

        if (null == uri) {
            LOG.V("MMPCloneSourceUtils", "uri is null wher querying place");
        } else {
            Cursor cursor = null;
            String[] id = new String[] {
                uri.getLastPathSegment()
            };
            LOG.D("MMPCloneSourceUtils", "last segment:" + uri.getLastPathSegment());

            String[] proj = new String[] {
                "real_city",
                "locale_real_city",
                "current_locale",
                "country_code",
                "latitude",
                "longitude",
                MediaStore.MediaColumns.SIZE,
            };

            String selectClause = "photo_id" + "=?";
            LOG.D("MMPCloneSourceUtils", "selection id:" + id[0]);
            cursor = cr.query(City.CITY_CONTENT_URI,
                    proj, selectClause, id, null);
            // The finally block closes the cursor on every return path, including the early null
            // return inside the try.
            try {
                if (cursor == null || cursor.getCount() <= 0) {
                    return null;
                } else {
                    if (cursor.moveToFirst()) {
                        city = new City();

                        city.city_id = cursor.getString(
                                cursor.getColumnIndex("real_city"));
                        city.city_name = cursor.getString(
                                cursor.getColumnIndex("locale_real_city"));

                        city.current_locale = cursor.getString(
                                cursor.getColumnIndex("current_locale"));

                        city.country_code = cursor.getString(
                                cursor.getColumnIndex("country_code"));

                        city.latitude = cursor.getDouble(
                                cursor.getColumnIndex("latitude"));

                        city.longitude = cursor.getDouble(
                                cursor.getColumnIndex("longitude"));

                        city.file_size = cursor.getLong(
                                cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));

                        return city;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

            }
        }
        // Reached when uri is null or moveToFirst fails on a non-empty count.
        return null;
    }

    /**
     * Same lookup as the city query, against the place table and keyed by the same photo_id
     * column. Only the first matching row is returned, and null covers a null uri, a null cursor
     * or no rows.
     */
    private static Poi queryPlaceDatabase(ContentResolver cr, Uri uri) {
        Poi poi = null;

        if (null == uri) {
            LOG.V("MMPCloneSourceUtils", "uri is null wher querying place");
        } else {
            Cursor cursor = null;
            String[] id = new String[] {
                uri.getLastPathSegment()
            };
            String[] proj = new String[] {
                    "place_id",
                    "city_id",
                    "place_name",
                    "user_local_added",
                    "latitude",
                    MediaStore.Images.Media.LONGITUDE,
                    "longitude",
                    "photo_latitude",
                    "photo_longitude",
                    MediaStore.MediaColumns.SIZE
            };
            String selectClause = "photo_id" + "=?";
            cursor = cr.query(Poi.PLACE_CONTENT_URI, proj, selectClause, id, null);

            try {
                if (cursor == null || cursor.getCount() <= 0) {
                    return null;
                } else {
                    if (cursor.moveToFirst()) {
                        poi = new Poi();

                        poi.place_id = cursor.getString(
                                cursor.getColumnIndex("place_id"));

                        poi.city_id = cursor.getString(
                                cursor.getColumnIndex("city_id"));

                        poi.place_name = cursor.getString(
                                cursor.getColumnIndex("place_name"));

                        poi.user_local_addaed = cursor.getInt(
                                cursor.getColumnIndex("user_local_added"));

                        poi.latitude = cursor.getDouble(
                                cursor.getColumnIndex("latitude"));

                        poi.longitude = cursor.getDouble(
                                cursor.getColumnIndex("longitude"));

                        poi.photo_latitude = cursor.getDouble(
                                cursor.getColumnIndex("photo_latitude"));

                        poi.photo_longitude = cursor.getDouble(
                                cursor.getColumnIndex("photo_longitude"));

                        poi.file_size = cursor.getLong(
                                cursor.getColumnIndex(MediaStore.MediaColumns.SIZE));

                        return poi;
                    }
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                    cursor = null;
                }

            }
        }
        return null;
    }

    /**
     * Gathers the tag_id of every cloud tag row whose mp_id equals the uri's last segment. It
     * returns an empty list when no rows match. It returns null when uri is null, when the query
     * returns a null cursor, or when an exception is thrown, which is logged and swallowed.
     */
    private static ArrayList<String> queryCloudTagDatabase(ContentResolver cr, Uri uri) {
        if (null == uri) {
            LOG.I("MMPCloneSourceUtils", " [CloudTagDatabase] uri is null when querying");
        } else {
            Cursor cursor = null;
            String[] proj = new String[] {
                "mp_id",
                "tag_id"
            };

            try {
                String[] id = new String[] {
                    uri.getLastPathSegment()
                };

                ArrayList<String> cloudTags = new ArrayList<String>();
                String selectClause = "mp_id" + "=?";

                LOG.D("MMPCloneSourceUtils", "[CloudTagDatabase] selection id:" + id[0]);
                cursor = cr.query(CloudTag.CloudTag_CONTENT_URI, proj, selectClause, id, null);
                if (cursor == null) {
                    LOG.W("MMPCloneSourceUtils", "[CloudTagDatabase] query failed");
                } else {
                    if (cursor.moveToFirst()) {
                        do {
                            // Index 1 is tag_id because the projection lists mp_id first;
                            // reordering the projection would break this.
                            String tag_id = cursor.getString(1);
                            LOG.D("MMPCloneSourceUtils", "[CloudTagDatabase] tag_id:" + tag_id);
                            cloudTags.add(tag_id);

                        } while (cursor.moveToNext());
                    }

                    return cloudTags;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return null;
    }

    /**
     * Finds the external files row whose data path equals filePath as an exact string and appends
     * its _id to the base URI, so id 17 gives the base URI plus "/17". It returns null when
     * nothing matches or the query throws.
     */
    private static Uri getContentUri(Context context, String filePath) {
        Cursor cursor = null;
        Uri baseUri = MediaStore.Files.getContentUri("external");

        try {
            cursor = context.getContentResolver().query(baseUri, new String[] {MediaStore.Files.FileColumns._ID},
                    MediaStore.Files.FileColumns.DATA + "=? ",
                    new String[] {filePath}, null);

            if (cursor != null && cursor.moveToFirst()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID));

                return Uri.withAppendedPath(baseUri, "" + id);
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Returns null for a null source. For a content URI it passes "mediamanager" through
     * unchanged, converts "media" with convertURI_MPtoMMP, and leaves any other authority at null.
     * Any non-content scheme, including none, is treated as a file path.
     */
    private static Uri convertToMMP(Context context, Uri sourceUri) {
        Uri mmpUri = null;
        if (null == sourceUri) {
            return mmpUri;
        }

        String scheme = sourceUri.getScheme();
        if (null != scheme && scheme.equals(ContentResolver.SCHEME_CONTENT)) {
            String domain = sourceUri.getAuthority();
            if (null != domain) {
                if (domain.equals("mediamanager")) {
                    LOG.D("MMPCloneSourceUtils", "MMP mode");
                    mmpUri = sourceUri;
                } else if (domain.equals("media")) {
                    LOG.D("MMPCloneSourceUtils", "MP mode");
                    mmpUri = MediaManager.convertURI_MPtoMMP(sourceUri);
                }
            }
        } else {
            LOG.D("MMPCloneSourceUtils", "File mode");
            String filepath = sourceUri.getPath();
            try {
                File file = new File(filepath);

                // A path with no file on disk yields null before any provider lookup is made.
                if (!file.exists()) {
                    LOG.I("MMPCloneSourceUtils", "[convertToMMP] File is not exist");
                    return mmpUri;
                }
                // The canonical form resolves relative parts and links, so the exact string
                // comparison in getContentUri is made against a normalized path.
                filepath = file.getCanonicalPath();

                mmpUri = MediaManager.convertURI_MPtoMMP(getContentUri(context, filepath));
            } catch (Exception exception) {
                LOG.I("MMPCloneSourceUtils", "[convertToMMP] failed;");
                return mmpUri;
            }
        }
        LOG.D("MMPCloneSourceUtils", "[convertToMMP] MMPUri: " + mmpUri);
        return mmpUri;
    }

    /**
     * Queries uri itself and reads the first row by column position. From version 3 the wider
     * projection adds date_user and favorite at positions 3 and 4, and position 0 to 2 reads must
     * stay aligned with both projections. It returns null only for a null uri. A null cursor or a
     * caught exception returns the all-default object, and the caller copies none of its fields.
     */
    private final static htc_customize queryFromDatabase(ContentResolver cr, Uri uri, int mmpVersion) {
        htc_customize htc_data = new htc_customize();
        if (null == uri) {
            return null;
        } else {
            Cursor cursor = null;
            try {
                String selection = null;
                String[] selectionArgs = null;
                String[] projection = new String[] {
                        "v_folder",
                        "c_album",
                        "htc_type"
                };
                String[] projection_cloud = new String[] {
                        "v_folder",
                        "c_album",
                        "htc_type",
                        "date_user",
                        "favorite"
                };


                // A version below 3 leaves date_user and favorite at 0, which keeps both out of
                // the copy.
                if (mmpVersion >= 3)
                    cursor = cr.query(uri, projection_cloud, selection, selectionArgs, null);
                else
                    cursor = cr.query(uri, projection, selection, selectionArgs, null);


                if (cursor == null) {
                    LOG.W("MMPCloneSourceUtils", "query failed");
                } else {
                    cursor.moveToFirst();

                    String v_folder = cursor.getString(0);
                    String c_album = cursor.getString(1);
                    int htc_type = cursor.getInt(2);

                    htc_data.v_folder = v_folder;
                    htc_data.c_album = c_album;
                    htc_data.htc_type = htc_type;
                    if (mmpVersion >= 3) {
                        long date_user = cursor.getLong(3);
                        int favorite = cursor.getInt(4);
                        htc_data.date_user = date_user;
                        htc_data.favorite = favorite;

                    }
                    return htc_data;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        // Reached after a null cursor or a caught exception, and still returns the default-filled
        // object rather than null.
        return htc_data;
    }

    /**
     * Reads Tag_id from every image-tag row whose Media_Provider_image_id equals the uri's last
     * segment, into an array sized by getCount. It returns null when there are no rows or an
     * exception is thrown, and closes the cursor in finally.
     */
    private static long[] queryTagDatabase(ContentResolver cr, Uri uri) {
        Cursor cursor = null;
        try {
            String[] id_str = new String[] {
                uri.getLastPathSegment()
            };
            String[] projection = new String[] {
                    "Tag_id"
            };
            String selection = "Media_Provider_image_id" + "=?";
            Uri URI_TGCP_IMGINFO_ADDRESS = Uri.parse("content://mediamanager/Image_tab_Table");

            cursor = cr.query(URI_TGCP_IMGINFO_ADDRESS, projection, selection, id_str,
                    null);
            if (cursor != null && cursor.getCount() <= 0) {
                return null;
            } else {
                long ls[] = new long[cursor.getCount()];

                int i = 0;
                // The cursor starts before the first row, so the first moveToNext lands on row 0
                // and i ends equal to the row count.
                while (cursor.moveToNext()) {
                    ls[i] = cursor.getLong(0);
                    i++;
                }
                return ls;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Only receivers holding the given permission get the broadcast. A failure is logged and not
     * passed to the caller.
     */
    private static void sendCollectionChangeBroadcast(Context context) {
        try
        {
            Intent intent = new Intent("com.htc.mediamanager.Intent.ACTION_GROUP_UPDATE_COMPLETED");

            context.sendBroadcast(intent, "com.htc.sense.permission.MEDIAMANAGER.ACCESS_MM");
            LOG.D("MMPCloneSourceUtils", "[sendCollectionChangeBroadcast] finished");
        } catch (Exception ex)
        {
            LOG.W("MMPCloneSourceUtils", "[sendCollectionChangeBroadcast], Exception = " + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Returns false without writing when sourceUri or targetUris is null, the source cannot be
     * converted, or the target list is empty. Otherwise it runs independent steps in order: field
     * update, image tags, city, place, cloud tags. It returns true if the field update, image tag,
     * place or cloud tag step wrote something. Each target's last path segment is used as its id
     * in the inserted rows.
     */
    public static boolean MMPCloneSources(Context context, Uri sourceUri, ArrayList<Uri> targetUris,
                                                                    Bundle op) {
        LOG.D("MMPCloneSourceUtils", "cloneSources");
        boolean bRet = false;
        if (null == sourceUri) {
            LOG.W("MMPCloneSourceUtils", "cloneSources : sourceUri is invalid");
            bRet = false;
        } else if (null == targetUris) {
            LOG.W("MMPCloneSourceUtils", "cloneSources : targetUris is invalid");
            bRet = false;
        } else {
            Uri uri = convertToMMP(context, sourceUri);
            if (null == uri) {
                LOG.W("MMPCloneSourceUtils",
                        "cloneSources : sourceUri is invalid and couldn't convert to MMP Uri");
                bRet = false;
            } else if (0 == targetUris.size()) {
                LOG.W("MMPCloneSourceUtils", "cloneSources : No uri in targetUris");
                bRet = false;
            } else {

                // With no op Bundle every category is copied except favorite, whose exclusion flag
                // defaults to true. Favorite is copied only when the caller sets
                // key_boolean_exclude_favorite to false.
                boolean bIgnorevfoldercalbum = false;
                boolean bIgnorevfolderonly = false;
                boolean bIgnorecalbumonly = false;
                boolean bIgnoreimagetag = false;
                boolean bIgnorecloudtag = false;
                boolean bIgnorefavorite = true;
                if (op != null) {
                    bIgnorevfoldercalbum = op.getBoolean("key_boolean_exclude_vfolder_calbum", false);
                    bIgnorevfolderonly = op.getBoolean("key_boolean_exclude_vfolder_only", false);
                    bIgnorecalbumonly = op.getBoolean("key_boolean_exclude_calbum_only", false);
                    bIgnoreimagetag = op.getBoolean("key_boolean_exclude_imagetag", false);
                    bIgnorecloudtag = op.getBoolean("key_boolean_exclude_cloudtag", false);
                    bIgnorefavorite = op.getBoolean("key_boolean_exclude_favorite", true);
                }

                // These values are shared by all targets, so the code issues one identical update
                // per target.
                ContentValues cv = new ContentValues();

                ContentResolver cr = context.getContentResolver();

                Bundle mmpRet = null;
                if (cr != null) {

                    // The version comes from a provider call. A null resolver or a null reply
                    // keeps version 1, which turns off date_user, favorite and the cloud tag step.
                    // Bundle.getInt returns 0 for a missing key, and 0 is also treated as below 3.
                    mmpRet = cr.call(
                            MediaManagerStore.Files.EXTERNAL_CONTENT_URI,
                            "MMP_CALL_COMMAND_GET_MMPDB_VERSION",
                            null, null);
                    }

                    int MMPVersion = 1;
                    if (mmpRet != null) {
                        MMPVersion = mmpRet.getInt("MMP_CALL_COMMAND_GET_MMPDB_VERSION");
                        LOG.D("MMPCloneSourceUtils", "cloneSources MMP DB Version is:" + MMPVersion);
                    }
                    htc_customize htc_data = queryFromDatabase(cr, uri, MMPVersion);

                    if (null != htc_data) {
                        // The combined flag drops folder, album and favorite together, while each
                        // single flag drops only its own column. Favorite is written only when it
                        // is nonzero.
                        if (!bIgnorevfoldercalbum) {
                            if (null != htc_data.v_folder && !bIgnorevfolderonly) {
                                cv.put("v_folder", htc_data.v_folder);
                                }

                            if (null != htc_data.c_album && !bIgnorecalbumonly) {
                                cv.put("c_album", htc_data.c_album);
                            }

                            if (0 != htc_data.favorite && !bIgnorefavorite) {
                                cv.put("favorite", htc_data.favorite);
                            }
                        }

                        // Bundle.getInt yields 0 when the key is absent, and 0 matches neither
                        // branch below, so the type is then not copied.
                        int clone_type = 0;
                        if (op != null) {
                            clone_type = op.getInt("key_int_clone_htc_type");
                        }


                        // A zero source type is never copied. Clone type 3001 copies it unchanged,
                        // and 3002 clears the bit of value 4: 6 becomes 2, 5 becomes 1, and 3
                        // stays 3. Any other clone type leaves it out.
                        if (0 != htc_data.htc_type) {
                            if (clone_type == 3001) {
                                cv.put("htc_type", htc_data.htc_type);
                            } else if (clone_type == 3002) {
                                // copy the type without the 0x4 flag
                                int htc_type_old = htc_data.htc_type;
                                int htc_type_new = htc_type_old & ~4;
                                LOG.D("MMPCloneSourceUtils", "htc_type_old: " + htc_type_old + "  htc_type_new: "
                                    + htc_type_new);
                                cv.put("htc_type", htc_type_new);
                            }
                        }


                        // date_user ignores the exclusion flags and is written only when positive
                        // and the version is at least 3.
                        if (MMPVersion >= 3 && htc_data.date_user > 0)
                            cv.put("date_user", htc_data.date_user);

                        // The update count is not checked, so success is reported even if a target
                        // matched no row.
                        if (cv.size() > 0) {
                            Iterator<Uri> iter = targetUris.iterator();
                            while (iter.hasNext()) {
                                Uri each = iter.next();

                                cr.update(each, cv, null,
                                        null);
                            }
                            bRet = true;
                        }

                    }
                if (!bIgnoreimagetag) {
                    // Builds one row per pair of tag and target, filled tag by tag in a flat array
                    // of targets times tags. With 2 tags and 3 targets the array holds 6 rows and
                    // iter runs from 0 to 5.
                    long Tagid[] = queryTagDatabase(cr, uri);
                    if (null != Tagid) {

                        int iter = 0;
                        ContentValues cv_arr[] = new ContentValues[targetUris.size()
                            * Tagid.length];
                        for (int i = 0; i < Tagid.length; i++) {

                            Iterator<Uri> iter1 = targetUris.iterator();
                            while (iter1.hasNext()) {
                                Uri each = iter1.next();

                                ContentValues tagcv = new ContentValues();
                                tagcv.put("Media_Provider_image_id",
                                        each.getLastPathSegment());
                                tagcv.put("Tag_id", Tagid[i]);
                                cv_arr[iter] = tagcv;
                                iter++;
                            }
                        }

                        // insert into the content provider
                        Uri URI_TGCP_IMGINFO_ADDRESS = Uri.parse("content://mediamanager/Image_tab_Table");
                        cr.bulkInsert(URI_TGCP_IMGINFO_ADDRESS, cv_arr);

                        bRet = true;
                    }
                }
                // The source city row is copied to every target with photo_id set to the target
                // id. This step does not change the return value.
                City city = queryCityDatabase(cr, uri);
                if (null != city) {
                    ContentValues[] tagcvs = new ContentValues[targetUris.size()];


                    for (int index = 0; index < targetUris.size(); index++) {
                        ContentValues tagcv = new ContentValues();
                        tagcv.put("real_city", city.city_id);
                        tagcv.put("locale_real_city", city.city_name);
                        tagcv.put("photo_id",
                                targetUris.get(index).getLastPathSegment());
                        tagcv.put("current_locale", city.current_locale);
                        tagcv.put("country_code", city.country_code);
                        tagcv.put("latitude", city.latitude);
                        tagcv.put("longitude", city.longitude);
                        tagcv.put(MediaStore.MediaColumns.SIZE,
                                city.file_size);
                        tagcvs[index] = tagcv;
                    }

                    cr.bulkInsert(City.CITY_CONTENT_URI, tagcvs);
                }

                // The place row is copied the same way, and a found row marks the clone as
                // successful.
                Poi poi = queryPlaceDatabase(cr, uri);
                if (null != poi) {
                    ContentValues[] tagcvs = new ContentValues[targetUris.size()];

                    for (int index = 0; index < targetUris.size(); index++) {
                        ContentValues tagcv = new ContentValues();
                        tagcv.put("place_id", poi.place_id);
                        tagcv.put("city_id", poi.city_id);
                        tagcv.put("photo_id", targetUris.get(index).getLastPathSegment());
                        tagcv.put("user_local_added", poi.user_local_addaed);
                        tagcv.put("place_name", poi.place_name);
                        tagcv.put("latitude", poi.latitude);
                        tagcv.put("longitude", poi.longitude);
                        tagcv.put("photo_latitude", poi.photo_latitude);
                        tagcv.put("photo_longitude", poi.photo_longitude);
                        tagcv.put(MediaStore.MediaColumns.SIZE,
                                        poi.file_size);
                        tagcvs[index] = tagcv;
                    }
                    cr.bulkInsert(Poi.PLACE_CONTENT_URI, tagcvs);
                    bRet = true;
                }
                // Runs only from version 3 and when not excluded, producing one row per target for
                // each tag, target by target. With 2 targets and 3 tags that makes 6 rows. A
                // target whose last segment is not a number makes parseLong throw, and the catch
                // then skips the whole cloud tag insert for every target.
                if (MMPVersion >= 3 && !bIgnorecloudtag) {

                    ArrayList<String> cloudtagList = queryCloudTagDatabase(cr, uri);

                    if (null != cloudtagList) {
                        try {
                            ArrayList<ContentValues> valueList = new ArrayList<ContentValues>();
                            for (int index = 0; index < targetUris.size(); index++) {
                                long target_mpId = Long.parseLong(targetUris.get(index).getLastPathSegment());
                                for (int list = 0; list < cloudtagList.size(); list++) {
                                    ContentValues tagcv = new ContentValues();
                                    tagcv.put("mp_id", target_mpId);
                                    tagcv.put("tag_id", cloudtagList.get(list));
                                    valueList.add(tagcv);
                                }
                            }
                            // An empty list here means the source had no cloud tags, so nothing is
                            // inserted and the result is unchanged.
                            if (valueList.size() != 0) {
                                ContentValues[] tagcvs = valueList.toArray(new ContentValues[valueList.size()]);
                                cr.bulkInsert(CloudTag.CloudTag_CONTENT_URI, tagcvs);
                                bRet = true;
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
                // The broadcast is sent only when some step set the result to true.
                if (bRet) {
                    sendCollectionChangeBroadcast(context);
                }
            }
        }

        return bRet;
    }
}
