/*
 * Represents one user album as a Collection that is built up item by item. Callers feed each media
 * item to the update methods, which keep the latest time, the newest cover image and cover media,
 * and an OR-ed mask of contained media types. Albums sort by time, newest first. A static helper
 * builds the where clauses and args that select an album's images, videos and files by matching
 * its id inside the ';'-separated c_album column. Name search is a case-insensitive substring test
 * over several inputs.
 */
package com.htc.mediamanager.retriever.virtualalbum;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.CoverImage;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

public class VirtualAlbumCollection extends Collection {
    /**
     * The type string, source type, level and media type are the same for every instance; only the
     * id and name vary.
     */
    public VirtualAlbumCollection(String id, String name) {
        super("collection_album_user", id, name);
        mSourceType = 4;
        setLevel(7);
        setMediaType(1023);
    }

    /**
     * Keeps the largest item time seen. Equal or older times leave it unchanged, so the order in
     * which items are fed does not matter.
     */
    public void updateTimeInfo(long itemTime) {
        if (itemTime > getTime()) {
            setTime(itemTime);
        }
    }

    /**
     * Builds where clauses for the image, video and files queries, each limited to album c when c
     * is a user album. The image or video clause stays null when its media filter is null or
     * empty. A clause limited to the album binds the album id as its one selection arg.
     */
    public static Bundle getWhereParams(Context context, Collection c, int mediaType, Bundle bundle) {
        String collectionFilter = getCollectionFilter(c);
        // Both the pattern and the column are wrapped in ';', so only a whole entry matches. For
        // id 12, c_album "3;12" becomes ";3;12;", which matches "%;12;%", while "112" becomes
        // ";112;", which does not.
        String[] collectionArgs = collectionFilter != null ? new String[] {"%;" + c.getId() + ";%"} : null;
        String mediafilter_image = MPSQLDescriptions.getImageFilter_Local(mediaType);
        String mediafilter_video = MPSQLDescriptions.getVideoFilter_Local(mediaType);

        String customImageWhere = bundle != null? bundle.getString("key_custom_image_where") : null;
        String customVideoWhere = bundle != null? bundle.getString("key_custom_video_where") : null;
        String customFilesWhere = bundle != null? bundle.getString("key_custom_files_where") : null;

        String imageWhere = null;
        if (!(mediafilter_image == null || mediafilter_image.length() <= 0)) {
            imageWhere = MPSQLDescriptions.AND(new String[]{mediafilter_image, collectionFilter, customImageWhere, MPSQLDescriptions.getDefaultShowFilter_Local(context)});
        }

        String videoWhere = null;
        if (!(mediafilter_video == null || mediafilter_video.length() <= 0)) {
            videoWhere = MPSQLDescriptions.AND(new String[]{mediafilter_video, collectionFilter, customVideoWhere, MPSQLDescriptions.getDefaultShowFilter_Local(context)});
        }

        String mediafilter_files = null;
        String tempIWhere = null;
        String tempVWhere = null;
        // The files clause is an OR of an image branch on media_type=1 and a video branch on
        // media_type=3, each carrying its own media filter and custom where. The album filter,
        // custom files where and show filter are then ANDed over the whole.
        if (!(mediafilter_image == null || mediafilter_image.length() <= 0)) {
            tempIWhere = MPSQLDescriptions.AND(new String[]{"(media_type=1)", mediafilter_image, customImageWhere});
        }
        if (!(mediafilter_video == null || mediafilter_video.length() <= 0)) {
            tempVWhere = MPSQLDescriptions.AND(new String[]{"(media_type=3)", mediafilter_video, customVideoWhere});
        }
        mediafilter_files = MPSQLDescriptions.OR(tempIWhere, tempVWhere);
        // The album filter is added only when at least one branch exists. With both media filters
        // empty, the files where stays as OR returned it and its args stay null.
        if (!(mediafilter_files == null || mediafilter_files.length() <= 0)) {
            mediafilter_files = MPSQLDescriptions.AND(new String[]{mediafilter_files, collectionFilter, customFilesWhere, MPSQLDescriptions.getDefaultShowFilter_Local(context)});
        }

        Bundle returnBundle = new Bundle();
        returnBundle.putParcelable("key_image_uri", MediaManagerStore.Images.EXTERNAL_CONTENT_URI);
        returnBundle.putString("key_image_where", imageWhere);
        // collectionArgs is already null when there is no album filter, so a clause for a non-user
        // album never carries an arg it has no placeholder for.
        returnBundle.putStringArray("key_image_args", imageWhere != null ? collectionArgs : null);
        returnBundle.putParcelable("key_video_uri", MediaManagerStore.Video.EXTERNAL_CONTENT_URI);
        returnBundle.putString("key_video_where", videoWhere);
        returnBundle.putStringArray("key_video_args", videoWhere != null ? collectionArgs : null);
        returnBundle.putParcelable("key_files_uri", MediaManagerStore.Files.EXTERNAL_CONTENT_URI);
        returnBundle.putString("key_files_where", mediafilter_files);
        returnBundle.putStringArray("key_files_args", (mediafilter_files == null || mediafilter_files.length() <= 0) ? null : collectionArgs);
        return returnBundle;
    }

    public void packageToBundle() {
        // nothing to package
    }

    /**
     * Between two albums, the later time sorts first. For example, with times 200 and 100, the 200
     * album compares as -1. Against any other Collection type, the base ordering applies.
     */
    @Override
    public int compareTo(Collection c) {
        int result = 0;
        if (c instanceof VirtualAlbumCollection) {
            VirtualAlbumCollection o = (VirtualAlbumCollection) c;
            result = mTime < o.getTime() ? 1 : (mTime > o.getTime() ? -1 : 0);
        } else {
            result = super.compareTo(c);
        }
        return result;
    }

    /**
     * Bits are only ever added, never cleared. Items that isZoe accepts also add the 0x11 bits.
     */
    public void updateContainMediaType(int mediaType, int favorite, int htcType) {
        mContainsMediaType |= mediaType;
        if (MPSQLDescriptions.isZoe(favorite, htcType)) {
            mContainsMediaType |= 0x11;
        }
    }

    /**
     * The cover is the item with the newest dateTime, and ties go to the lexicographically greater
     * data path, so the result does not depend on feed order. When times tie, dataPath must be
     * non-null. After the first item, the existing CoverImage is updated in place.
     */
    public void updateCoverInfo(int mediaType, String dataPath, long dateTime, String mimeType, int degreeRotated, long fileSize, long id, int favorite, int htcType) {
        if (mCoverImage == null) {
            mCoverImage = new CoverImage(id, favorite, htcType, mediaType, degreeRotated,dateTime, fileSize, dataPath, mimeType);
        } else if (dateTime > mCoverImage.getDateTime()
                || (dateTime == mCoverImage.getDateTime() && dataPath.compareTo(mCoverImage.getDataPath()) > 0)) {
            mCoverImage.update(id, favorite, htcType, mediaType, degreeRotated,dateTime, fileSize, dataPath, mimeType);
        }
    }

    /**
     * Null is ignored. Otherwise a new MediaObject is built from mo whenever there is no cover yet
     * or COMPARATOR_BY_TIME_ASC ranks mo after the current cover.
     */
    public void updateCoverMedia(MediaObject mo) {
        if (mo != null) {
            if (mCoverMedia == null) {
                mCoverMedia = new MediaObject(mo);
            } else if (MediaObject.COMPARATOR_BY_TIME_ASC.compare(mo, mCoverMedia) > 0) {
                mCoverMedia = new MediaObject(mo);
            }
        }
    }

    /**
     * A filter is returned only for a non-null collection of type collection_album_user with a
     * non-empty id. A null return leaves the queries unrestricted by album.
     */
    private static String getCollectionFilter(Collection c) {
        if (c == null) {
            return null;
        }
        String collectionType = c.getCollectionType();
        if (collectionType == null || !collectionType.equals("collection_album_user")) {
            return null;
        }

        String cAlbumId = c.getId();
        if (cAlbumId == null || cAlbumId.length() <= 0) {
            return null;
        }

        // c_album is a ';'-separated id list, so the id must match a whole entry
        return "(';' || c_album || ';' like ?)";
    }


    /**
     * Returns true when any non-empty input is a case-insensitive substring of the album name.
     * Empty inputs are skipped, and a null name never matches. For example, name "Beach Trip" with
     * inputs {"", "trip"} hits on the second input.
     */
    public boolean searchByString(String[] inputArray) {
        boolean bHit = false;
        if (inputArray != null && inputArray.length > 0) {
            String targetString = getName();
            LOG.D(TAG, "[search_String] name: " + targetString);
            for (String input : inputArray) {
                LOG.D(TAG, "[search_String] input string: " + input);
                if (TextUtils.isEmpty(input)) {
                    continue;
                }
                if (targetString != null) {
                    if (targetString.toLowerCase().contains(input.toLowerCase())) {
                        bHit = true;
                        break;
                    }
                }
            }
        } else {
            LOG.W(TAG, "[search_String] inputArray = null");
        }
        LOG.D(TAG, "[search_String] hit = " + bHit);
        return bHit;
    }

    private static final String TAG = "VirtualAlbumCollection";
}
