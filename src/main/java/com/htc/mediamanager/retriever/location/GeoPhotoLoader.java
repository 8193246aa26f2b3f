/*
 * Loads geotagged local media from the content resolver as GeoPhoto lists, either for all photos
 * or for one collection. Both paths read the service type from the bundle and query only when its
 * local bit is set. They then get a URI, where clause and arguments from a helper, add a
 * media-type filter, and run queryGeoPhotos. queryGeoPhotos turns each cursor row into a GeoPhoto
 * through GeoPhotoQueryHelper. Every public path returns a list, never null, and that list is
 * empty when nothing is queried.
 */
package com.htc.mediamanager.retriever.location;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.Collection;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.album.AlbumCollection;
import com.htc.mediamanager.retriever.location.queryhelper.GeoPhotoQueryHelper;

import java.util.ArrayList;
import java.util.List;

public class GeoPhotoLoader {
    private static final String TAG = GeoPhotoLoader.class.getSimpleName();

    /**
     * Supplies the content resolver and is passed to the where-parameter helpers and the row
     * converter.
     */
    private final Context mContext;

    public GeoPhotoLoader(Context context){
        super();
        mContext = context;
    }

    /**
     * Copies the local results into a fresh list; only local media are collected.
     */
    public List<GeoPhoto> queryAllGeoPhotos(int searchMediaType, Bundle bundle) {
        List<GeoPhoto> pointList = new ArrayList<GeoPhoto>();
        List<GeoPhoto> localPoint = queryAllLocalGeoPhotos(searchMediaType, bundle);
        pointList.addAll(localPoint);
        LOG.D(TAG, "local photo size:" + pointList.size());
        return pointList;
    }

    private List<GeoPhoto> queryAllLocalGeoPhotos(int mediaType, Bundle bundle) {
        List<GeoPhoto> photoList;

        if (!isLocalServiceType(bundle)) {
            photoList = new ArrayList<GeoPhoto>();
        } else {

            // The returned bundle carries the files URI, the base where clause and its arguments
            // under the "key_files_*" keys read below.
            Bundle params = AlbumCollection.getWhereParams(mContext
                    , "collection_all_photos"
                    , "collection_all_photos"
                    , mediaType
                    , bundle);
            Uri uri = params.getParcelable("key_files_uri");
            String where = params.getString("key_files_where");
            // only photos with a valid, non-zero location
            where = "( latitude >= -90.0 AND latitude <= 90.0 AND longitude >= -180.0 AND longitude <= 180.0 AND NOT(latitude == 0.0 AND longitude == 0.0)) AND "
                    + where;

            // The prepended coordinate clause has no placeholders, so these arguments still line
            // up with the original where's markers.
            String[] whereArgs = params.getStringArray("key_files_args");
            where=constructLocalWhereClause(where, mediaType, bundle);

            // If the media-type filter came back empty, where is now null and queryGeoPhotos
            // returns an empty list without querying.
            photoList = queryGeoPhotos(uri, GeoPhotoQueryHelper.MMP_QUERY_HELPER, where, whereArgs, bundle);
        }

        return photoList;
    }

    /**
     * Tests bit 0 only: service type 3 counts as local, 2 does not.
     */
    private boolean isLocalServiceType(Bundle bundle) {
        int serviceType = getServiceType(bundle);
        return  (serviceType & 1) > 0;
    }

    /**
     * Defaults to 1, meaning local, when the bundle is null or lacks the key.
     */
    private int getServiceType(Bundle bundle) {
        return bundle != null
                ? bundle.getInt("key_integer_service_type", 1)
                : 1;
    }

    /**
     * Combines the incoming where with a media-type filter built from optional custom image, video
     * and files clauses in the bundle. When that filter is empty it returns null, not the incoming
     * where, so the caller runs no query.
     */
    private String constructLocalWhereClause(String where, int mediaType, Bundle bundle) {
        String imageFileWhere = bundle != null ? bundle.getString("key_custom_image_where") : null;
        String videoFileWhere = bundle != null ? bundle.getString("key_custom_video_where") : null;
        String mediapackWhere = bundle != null ? bundle.getString("key_custom_files_where") : null;
        String mediaTypeWhere = MPSQLDescriptions.getMediaFileFilter_local(mediaType, imageFileWhere, videoFileWhere, mediapackWhere);

        String result = null;
        if (!TextUtils.isEmpty(mediaTypeWhere)) {
            result = MPSQLDescriptions.AND(where, mediaTypeWhere);
        }
        return result;
    }

    /**
     * Runs the query with no sort order, then converts rows in cursor order through the query
     * helper.
     */
    private List<GeoPhoto> queryGeoPhotos(Uri uri, GeoPhotoQueryHelper queryHelper, String where, String[] whereArgs, Bundle bundle) {
        LOG.D(TAG, ">>>>queryGeoPoints");
        List<GeoPhoto> pointList = new ArrayList<GeoPhoto>();
        Cursor cursor = null;
        // A null or empty where skips the query entirely.
        if (!TextUtils.isEmpty(where)) {
            cursor = mContext.getContentResolver().query(uri, queryHelper.projection(), where, whereArgs, null);
            if (cursor != null) {
                try {
                    // An empty cursor returns the empty list at once; the finally block still runs
                    // on that return.
                    if (cursor.moveToFirst()) {
                        do {
                            GeoPhoto point = queryHelper.queryGeoPhoto(mContext, cursor);
                            pointList.add(point);
                        } while (cursor.moveToNext());
                        cursor.close();
                    } else {
                        cursor.close();
                        return pointList;
                    }
                } catch (Exception ex) {
                    // Rows converted before the exception stay in the returned list, so a failure
                    // can yield a partial result.
                    LOG.E(TAG, ex.getMessage());
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                LOG.D(TAG, "<<<<queryGeoPoints" + pointList.size());
            }
        }
        return pointList;
    }

    /**
     * A null collection gives an empty list and a warning rather than an exception.
     */
    public List<GeoPhoto> queryGeoPhotosInCollection(int mediaType, Bundle bundle, Collection item) {
        List<GeoPhoto> pointList = new ArrayList<GeoPhoto>();
        if (item == null) {
            LOG.W(TAG, "collection data is null");
        }else {
            List<GeoPhoto> localPoint = queryLocalGeoPhotoInCollection(item, mediaType, bundle);
            pointList.addAll(localPoint);
            LOG.D(TAG, "local photo size:" + pointList.size());
        }

        return pointList;
    }

    private List<GeoPhoto> queryLocalGeoPhotoInCollection(Collection item, int mediaType, Bundle bundle) {
        List<GeoPhoto> photoList;
        if (isLocalServiceType(bundle)) {
            // A null result from the collection helper means no query can be built, so an empty
            // list is returned.
            Bundle params = LocationCollectionRetriever.getWhereParams(mContext, item, mediaType, bundle);

            if (params == null) {
                LOG.W(TAG, "collection where bundle is null, can't query points");
                photoList = new ArrayList<GeoPhoto>();
            } else {
                Uri uri = params.getParcelable("key_files_uri");
                // Unlike queryAllLocalGeoPhotos, no coordinate-range clause is prepended here;
                // only the media-type filter is added.
                String where = params.getString("key_files_where");
                String[] whereArgs = params.getStringArray("key_files_args");
                where = constructLocalWhereClause(where, mediaType, bundle);

                photoList = queryGeoPhotos(uri, GeoPhotoQueryHelper.MMP_QUERY_HELPER, where, whereArgs, bundle);
            }
        } else {
            photoList = new ArrayList<GeoPhoto>();
        }
        return photoList;
    }
}
