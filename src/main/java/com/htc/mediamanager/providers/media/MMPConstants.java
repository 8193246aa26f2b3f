/*
 * Declares static column-name arrays and a column type enum used when reading the media provider.
 * CustomizedColumns and CustomizedColumnsType are index-aligned: the type at position i describes
 * the column at position i, so both must be edited together. The private columns pair is also
 * parallel and currently empty.
 */
package com.htc.mediamanager.providers.media;

import android.provider.MediaStore;

public class MMPConstants {
    public static final String[] ID_PROJECTION = {
        "_id"
    };

    /**
     * Pairs the row id with the first deduplication hash column.
     */
    public static final String[] ID_HASH_PROJECTION = {
        "_id", "deduplicate_hash1"
    };

    public static final String[] MediaProviderColumns = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Video.Media.IS_DRM,
            MediaStore.Video.Media.DURATION,
    };

    /**
     * The same standard column list in the same order, with v_folder, c_album and favorite
     * appended at the end.
     */
    public static final String[] MediaProviderColumns_Migration = {
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DATA,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_ADDED,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.Files.FileColumns.MEDIA_TYPE,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.ORIENTATION,
            MediaStore.Images.Media.BUCKET_ID,
            MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
            MediaStore.Images.Media.DATE_TAKEN,
            MediaStore.Images.Media.LATITUDE,
            MediaStore.Images.Media.LONGITUDE,
            MediaStore.Video.Media.IS_DRM,
            MediaStore.Video.Media.DURATION,

            "v_folder",
            "c_album",
            "favorite"
    };

    /**
     * Both private arrays are empty, so any code looping over them does nothing until entries are
     * added to both in step.
     */
    public static final String[] MediaProviderPrivateColumns = {};

    public static final COLUMN_TYPE[] MediaProviderPrivateColumnsType = {};

    public static enum COLUMN_TYPE
    {
        TYPE_INTEGER, TYPE_TEXT, TYPE_LONG
    };


    public static final String[] CustomizedColumns = {
            "v_folder",
            "c_album",
            "favorite",
            "htc_filter",
            "htc_type",
            "date_user",
            "deduplicate_hash1",
            "deduplicate_hash2",
            "deduplicate_hash3",
            "whiteboard_value",
    };

    /**
     * Ten entries matching the ten names above, for example position 0 v_folder is TEXT, position
     * 5 date_user is LONG, and position 9 whiteboard_value is INTEGER.
     */
    public static final COLUMN_TYPE[] CustomizedColumnsType = {
            COLUMN_TYPE.TYPE_TEXT,
            COLUMN_TYPE.TYPE_TEXT,
            COLUMN_TYPE.TYPE_INTEGER,
            COLUMN_TYPE.TYPE_INTEGER,
            COLUMN_TYPE.TYPE_INTEGER,
            COLUMN_TYPE.TYPE_LONG,
            COLUMN_TYPE.TYPE_LONG,
            COLUMN_TYPE.TYPE_LONG,
            COLUMN_TYPE.TYPE_LONG,
            COLUMN_TYPE.TYPE_INTEGER,
    };
}
