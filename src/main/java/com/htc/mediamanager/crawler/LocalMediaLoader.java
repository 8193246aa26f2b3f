/*
 * Maps media rows into MediaObjectEx, choosing a display date, an internal media type code and an
 * optional shoebox rank for each row. query() builds the DeviceStorageManagerEx cache before the
 * base query runs, and close() releases it after the base close. The shoebox helper is created
 * only when rank loading was requested and the query found rows.
 */
package com.htc.mediamanager.crawler;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;
import com.htc.mediamanager.retriever.utils.ShoeboxRankHelper;

class LocalMediaLoader extends BaseMediaLoader {

    /**
     * getMediaObjectFromCursor reads columns by these indexes, so reordering or inserting an entry
     * shifts every read after it.
     */
    private static final String[] PROJECTION = new String[] {
            "_id", // 0
            "_data", // 1
            "_size", // 2
            "datetaken", // 3
            "date_modified", // 4
            "date_added", // 5
            "mime_type", // 6
            "orientation", // 7
            "latitude", // 8
            "longitude", // 9
            "media_type", // 10
            "is_drm", // 11
            "favorite", // 12
            "htc_type", // 13
            "width", // 14
            "height", // 15
            "title", // 16
            "_display_name", // 17
            "bucket_id", // 18
            "bucket_display_name", // 19
            "v_folder", // 20
            "c_album", // 21
            "duration", // 22
            "htc_filter", // 23
            "date_user", // 24
            "deduplicate_hash1", // 25
            };

    private boolean mLoadShoeboxRank = false;
    private ShoeboxRankHelper mShoeboxHelper = null;

    public LocalMediaLoader(Context context, Uri mediaUri, String where, String[] args, String orderBy, boolean loadShoebox) {
        super(context, mediaUri, where, args, orderBy);
        mLoadShoeboxRank = loadShoebox;
    }

    @Override
    protected String getTag() {
        return LocalMediaLoader.class.getSimpleName();
    }

    @Override
    protected String[] getProjection() {
        return PROJECTION;
    }

    @Override
    protected void query() {

        // Runs on every query() call; it is paired with releaseCache() in close().
        DeviceStorageManagerEx.generateCache(mContext);
        super.query();

        // Load shoebox
        if (getCursorCount() > 0 && mLoadShoeboxRank) {
            mShoeboxHelper = new ShoeboxRankHelper(mContext);
        }
    }

    @Override
    public void close() {
        super.close();
        DeviceStorageManagerEx.releaseCache();
    }

    @Override
    protected MediaObjectEx getMediaObjectFromCursor(Cursor cursor) {
        MediaObjectEx line = null;

        if (cursor != null) {
            long id = cursor.getLong(0);
            String path = cursor.getString(1);
            long size = cursor.getLong(2);
            long takenTime = cursor.getLong(3);
            long modifyTime = cursor.getLong(4);
            long dateAdded = cursor.getLong(5);
            long dateUser = cursor.getLong(24);
            // date_user wins when positive. Otherwise, items in the all-downloads folder prefer
            // modified, then added, then taken time, and other items prefer taken, then modified,
            // then added time. Taken time is used as read, while the modified and added values are
            // multiplied by 1000 (MediaStore seconds to milliseconds). Example: taken 0, modified
            // 1500, not in downloads gives date 1500000.
            long date = dateUser;
            if(date <= 0){
                boolean isInAllDownloads = DeviceStorageManagerEx.isFileInVirtualFolder(mContext, path, DeviceStorageManagerEx.FOLDER_TYPE.ALL_DOWNLOAD);
                if(isInAllDownloads){
                    if(modifyTime > 0){
                        date = modifyTime*1000;
                    } else if(dateAdded > 0){
                        date = dateAdded*1000;
                    } else {
                        date = takenTime*1000;
                    }
                } else {
                    if(takenTime > 0){
                        date = takenTime;
                    } else if (modifyTime > 0) {
                        date = modifyTime*1000;
                    } else {
                        date = dateAdded*1000;
                    }
                }
            }
            final String momoType = cursor.getString(6);

            final float latitude = cursor.getFloat(8);
            final float longitude = cursor.getFloat(9);

            final int mediaType = cursor.getInt(10);
            final int isDRM = cursor.getInt(11);

            // videos (media type 3) carry no orientation
            final int orientation = (mediaType == 3) ?
                    0 : cursor.getInt(7);
            final int htcMediaType;
            // The code comes from media_type and is_drm: type 3 with is_drm 1 gives 224 and type 3
            // without it gives 16; any other type gives 14 with DRM and 1 without. Any is_drm
            // value other than 1 counts as non-DRM.
            if (mediaType == 3) {
                if (isDRM == 1) {
                    htcMediaType = 224;
                }
                else {
                    htcMediaType = 16;
                }
            }
            else {
                if (isDRM == 1) {
                    htcMediaType = 14;
                }
                else {
                    htcMediaType = 1;
                }
            }

            final int favorite = cursor.getInt(12);
            final int duplicateType = cursor.getInt(13);

            final int width = cursor.getInt(14);
            final int height = cursor.getInt(15);
            final String title = cursor.getString(16);
            final String displayName = cursor.getString(17);
            final String bucketId = cursor.getString(18);
            final String bucketDisplayName = cursor.getString(19);
            final String vFolder = cursor.getString(20);
            final String cAlbum = cursor.getString(21);
            final long duration = cursor.getLong(22);
            // Local rows always carry an empty stream id.
            final String streamId = "";
            final int htcFilter = cursor.getInt(23);
            final long hashValue = cursor.getLong(25);
            // Read shoebox
            float rankValue = 0;
            if (mShoeboxHelper != null) {
                rankValue = mShoeboxHelper.getRankValue(path);
            }

            // The constructor takes neither the duplicate hash nor the rank, so both are set just
            // after it.
            line = new MediaObjectEx(
                    id, favorite, duplicateType, htcMediaType, orientation,
                    date, size, path, momoType, 1, null, /* null = no thumb */
                    width, height, latitude, longitude, title, displayName, duration,
                    streamId, bucketId, bucketDisplayName, vFolder, cAlbum,
                    htcFilter, takenTime, modifyTime, dateAdded, dateUser);
            line.setDupHash1(hashValue);
            line.setShoeboxRank(rankValue);
        }
        return line;
    }
}
