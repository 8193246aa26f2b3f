/*
 * Represents a cloud tag as a media collection whose id is the Base64 form of the tag name. As
 * items are fed in through the update methods, it keeps the latest time, the cover image, the
 * cover media and the OR of the media types it contains. getWhereParams turns the id back into the
 * tag name and looks up the media ids carrying that user tag. From those ids it builds where
 * clauses and arguments for the image, video and files content URIs. searchByString matches the
 * collection name against search terms, ignoring case.
 */
package com.htc.mediamanager.retriever.cloudtag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

import java.util.ArrayList;

public class CloudTagCollection extends Collection {

    private static final String TAG = "CloudTagCollection";

    /**
     * The raw tag name arrives as id and is Base64-encoded before reaching the superclass, so
     * getId returns the encoded form that decodeIDToTagName reverses. Source type, level and media
     * type are fixed values.
     */
    public CloudTagCollection(String urlVerb, String id, String title) {
        super(urlVerb, encodeTagNameToID(id), title);
        mSourceType = 5;
        setLevel(7);
        setMediaType(1023);
    }

    // when need update CollectionDate
    public void updateTimeInfo(long item_time) {
        // Only a strictly later time replaces the stored one. For example, a stored 100 stays 100
        // after 90 or 100 and becomes 150 after 150.
        if (item_time > getTime()) {
            setTime(item_time);
        }
    }

    public void updateCoverInfo(int item_mediaType, String item_dataPath, long item_dateTaken, String item_mimeType,
                                int item_orientation, long item_fileSize, long item_mediaId, int item_specialType,
                                int item_subType) {
        // The first item becomes the cover. After that the cover moves to a newer dateTaken, and
        // on a tie to the lexicographically greater data path. For example, at equal time 500,
        // "/b.jpg" replaces "/a.jpg". On such a tie item_dataPath must not be null, or compareTo
        // throws.
        if (mCoverImage == null) {
            mCoverImage = new CoverImage(item_mediaId, item_specialType, item_subType, item_mediaType, item_orientation, item_dateTaken, item_fileSize,
                    item_dataPath, item_mimeType);
        } else {
            if (item_dateTaken > mCoverImage.getDateTime()
                    || (item_dateTaken == mCoverImage.getDateTime() && item_dataPath.compareTo(mCoverImage.getDataPath()) > 0)) {
                mCoverImage.update(item_mediaId, item_specialType, item_subType, item_mediaType, item_orientation, item_dateTaken, item_fileSize,
                        item_dataPath, item_mimeType);
            }
        }
    }

    public void updateContainMediaType(int item_mediaType, int specialType, int subType) {
        // Type bits accumulate by OR, so a type reported once stays set. Zoe items add the extra
        // bits 0x11.
        mContainsMediaType |= item_mediaType;
        if (MPSQLDescriptions.isZoe(specialType, subType)) {
            mContainsMediaType |= 0x11;
        }
    }

    public void updateCoverMedia(MediaObject mo) {
        if (mo != null) {
            if (mCoverMedia == null) {
                mCoverMedia = new MediaObject(mo);
            } else {
                // A positive result means mo sorts after the current cover in ascending time
                // order. The cover therefore tracks the latest item, and ties keep the earlier
                // one.
                if (MediaObject.COMPARATOR_BY_TIME_ASC.compare(mo, mCoverMedia) > 0) {
                    mCoverMedia = new MediaObject(mo);
                }
            }
        }
    }

    // Falls back to the given id when it is not valid Base64
    public static String decodeIDToTagName(String collectinoID) {
        // A null id returns null. Text that is not valid Base64 makes decode throw
        // IllegalArgumentException, and the input is returned unchanged. Bytes become a String in
        // the default charset, matching getBytes in encodeTagNameToID.
        String decoded_tag_name = collectinoID;
        if (collectinoID != null) {
            try {
                decoded_tag_name = new String(Base64.decode(collectinoID, Base64.NO_WRAP));
            } catch (IllegalArgumentException e) {
            }
        }
        return decoded_tag_name;
    }

    public static String encodeTagNameToID(String tag_name) {
        // NO_WRAP keeps the id on one line. For example, "cat" encodes to "Y2F0". A null tag_name
        // throws.
        return Base64.encodeToString(tag_name.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Returns null unless the collection type is "collection_cloudtag_user" and the tag yields at
     * least one non-empty media id. The data bundle may be null, and then no custom where parts
     * are added.
     */
    public static Bundle getWhereParams(Context context, Collection collection, int mediaType, Bundle data) {
        String collection_type = collection.getCollectionType();
        String col_id = collection.getId();
        String tag_name = null;
        Bundle query_params = null;

        int cloudtag_type_filter = 2;
        tag_name = decodeIDToTagName(col_id);
        final String hidedAlbumFilter = HidedAlbumHelper.getHidedAlbumFilter(context, true);


        if (!TextUtils.isEmpty(collection_type) && collection_type.equals("collection_cloudtag_user")) {
            ArrayList<String> res_id_list = new ArrayList<String>();
            ArrayList<String> duplicate_res_id_list;
            // Fills res_id_list with the media ids tagged with the decoded tag name. The id list
            // passed as null is not filled here.
            CloudTagUtils.queryMediaIdByTag(context, res_id_list, null,
                    CloudTagUtils.loadSpecificTag(context, CloudTagUtils.TAG_TYPE.USER, tag_name, cloudtag_type_filter));
            duplicate_res_id_list = new ArrayList<String>(res_id_list);

            String basicSelection = null;
            ArrayList<String> args = new ArrayList<String>();
            String[] selectionArgs = null;

            // One placeholder is added per non-empty id, and empty ids are skipped, so
            // placeholders and args stay in step. For example, ids ["12","","40"] give "(_id in
            // (?,?" with args ["12","40"], which is closed to "(_id in (?,?))" below.
            for (String item_res_id : duplicate_res_id_list) {
                if (!TextUtils.isEmpty(item_res_id)) {
                    if (null == basicSelection) {
                        basicSelection = "(_id in (?";
                    } else {
                        basicSelection += ",?";
                    }
                    args.add(item_res_id);
                }
            }

            if (null != args && args.size() > 0) {
                // With no usable ids, selectionArgs stays null and basicSelection stays null, so
                // the else branch logs and null is returned.
                selectionArgs = args.toArray(new String[args.size()]);
            }
            if (!TextUtils.isEmpty(basicSelection)) {
                basicSelection += "))";

                final String where_image_local = MPSQLDescriptions.getImageFilter_Local(mediaType);
                final String where_video_local = MPSQLDescriptions.getVideoFilter_Local(mediaType);

                final String where_custom_image = (null != data) ? data.getString("key_custom_image_where") : null;
                final String where_custom_video = (null != data) ? data.getString("key_custom_video_where") : null;
                final String where_custom_files = (null != data) ? data.getString("key_custom_files_where") : null;

                String where_image = null;
                String where_video = null;
                String where_files = null;

                // A media table query is only set up when the local filter for that media type is
                // non-empty. Its where adds the tagged-id set, the caller's custom clause, the
                // hidden-album filter and the default show filter.
                if (!TextUtils.isEmpty(where_image_local)) {
                    where_image = MPSQLDescriptions.AND(where_image_local, basicSelection, where_custom_image, hidedAlbumFilter,
                            MPSQLDescriptions.getDefaultShowFilter_Local(context));
                }
                if (!TextUtils.isEmpty(where_video_local)) {
                    where_video = MPSQLDescriptions.AND(where_video_local, basicSelection, where_custom_video, hidedAlbumFilter,
                            MPSQLDescriptions.getDefaultShowFilter_Local(context));
                }
                //- Files DB
                String where_image_media_type = null;
                String where_video_media_type = null;
                // The files table holds both kinds of media, so each branch pairs its media_type
                // value with the matching local filter and custom clause.
                if (!TextUtils.isEmpty(where_image_local)) {
                    where_image_media_type = MPSQLDescriptions.AND(
                            "(media_type=1)"
                            , where_image_local
                            , where_custom_image
                    );
                }
                if (!TextUtils.isEmpty(where_video_local)) {
                    where_video_media_type = MPSQLDescriptions.AND(
                            "(media_type=3)"
                            , where_video_local
                            , where_custom_video
                    );
                }
                // Both branches are ORed first and then ANDed with the id set and the shared
                // filters, so those filters apply to image and video rows alike.
                where_files = MPSQLDescriptions.OR(
                        where_image_media_type
                        , where_video_media_type
                );
                if (!TextUtils.isEmpty(where_files)) {
                    where_files = MPSQLDescriptions.AND(
                            where_files
                            , basicSelection
                            , where_custom_files
                            , hidedAlbumFilter
                            , MPSQLDescriptions.getDefaultShowFilter_Local(context));
                }

                // All three queries reuse one argument array, which fills the placeholders that
                // basicSelection contributes to each where clause.
                query_params = new Bundle();
                query_params.putParcelable("key_image_uri", MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
                query_params.putString("key_image_where", where_image);
                query_params.putStringArray("key_image_args", selectionArgs);
                query_params.putParcelable("key_video_uri", MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
                query_params.putString("key_video_where", where_video);
                query_params.putStringArray("key_video_args", selectionArgs);
                query_params.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
                query_params.putString("key_files_where", where_files);
                query_params.putStringArray("key_files_args", selectionArgs);
            } else {
                LOG.W(TAG, "[getWhereParams], basicSelection is null: can't get media id list from tag");
            }
        } else {
            LOG.W(TAG, "[getWhereParams], collection type not support getWhereParams: " + collection_type);
        }

        return query_params;
    }

    /**
     * Returns true at the first non-empty term found inside the name, ignoring case. For example,
     * name "Beach Trip" with terms ["", "trip"] is a hit. A null or empty array, or a null name,
     * gives false.
     */
    public boolean searchByString(String[] str) {
        boolean hit = false;
        if (str != null && str.length > 0) {
            String content = getName();
            LOG.D(TAG, "[search_String] name: " + content);
            for (String input_str : str) {
                LOG.D(TAG, "[search_String] input string: " + input_str);
                if (!TextUtils.isEmpty(input_str)) {
                    if (content != null && content.toLowerCase().contains(input_str.toLowerCase())) {
                        hit = true;
                        break;
                    }
                }
            }
        } else {
            LOG.W(TAG, "[search_String] inputArray = null");
        }
        LOG.D(TAG, "[search_String] hit = " + hit);
        return hit;
    }
}
