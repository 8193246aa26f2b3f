/*
 * Builds media collections from user tags. Each tag's referenced local media ids are gathered,
 * then queried in chunks through a MediaLoader. The loaded objects are folded into a
 * CloudTagCollection's counts, cover and time info, and empty results become null. getCollection
 * wraps single-collection lookups in a device storage cache, while getCollectionList walks every
 * tag sorted by name and hands partial results to a listener. A static hidden album filter is
 * computed lazily by getMediaLoader and cleared by the callers after each load, so loads run one
 * after another through shared state.
 */
package com.htc.mediamanager.retriever.cloudtag;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.htc.lib1.mediamanager.CloudTagCollectionInfo;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.IOnCollectionPartialUpdateListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.cloudtag.CloudTagUtils.TAG_TYPE;
import com.htc.mediamanager.retriever.cloudtag.CloudTagUtils.TagStruct;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * All entry points are static; the only shared state is HIDED_ALBUM_FILTER, which lives between a
 * load and the reset that follows it.
 */
public class CloudTagRetriever {

    /**
     * Returns a tag collection for the given type and tag name, or null when the default path
     * finds no media. The quick flag in extra picks an empty collection that carries only names
     * and source type instead of loading any media.
     */
    public static Collection getCollection(Context container, String collection_type, String collection_id, Bundle extra) {
        Collection c = null;
        try {
            // The cache is generated before either path runs and released in the finally block, so
            // it is freed even if loading throws.
            DeviceStorageManagerEx.generateCache(container);

            // quick get collection. the data of collection is empty.
            final String KEY_QUICK_GET_COLLECTION = "quick_get_collection";
            boolean is_quick_get_collection = false;
            if (extra != null) {
                // A null extra, or a bundle without the key, leaves the full default load.
                is_quick_get_collection = extra.getBoolean(KEY_QUICK_GET_COLLECTION, false);
            }
            if (is_quick_get_collection) {
                c = getCollection_quick(container, collection_type, collection_id, extra);
            } else {
                c = getCollection_default(container, collection_type, collection_id, extra);
            }
        } finally {
            DeviceStorageManagerEx.releaseCache();
        }
        return c;
    }
    
    /**
     * Builds a collection without touching media: the tag serves as both id and name, counts stay
     * at their initial values, and only the source type is filled in.
     */
    private static Collection getCollection_quick(Context context, String collection_type, String tag, Bundle extra){
        CloudTagCollection targetC = new CloudTagCollection(collection_type, tag, tag);
        targetC.setTaggedType(getCollectionSourceType(context, collection_type, tag));
        return targetC;
    }

    /**
     * Service collections ask CloudTagUtils for the source type stored under the tag name; user
     * collections and any unrecognised type keep 4.
     */
    private static int getCollectionSourceType(Context context, String collection_type, String tagName) {
        int nSourceType = 4;
        if (collection_type.equalsIgnoreCase("collection_cloudtag_service")) {
            nSourceType = CloudTagUtils.querySourceTypeByCollectionID(context, tagName);
        } else if (collection_type.equalsIgnoreCase("collection_cloudtag_user")) {
            nSourceType = 4;
        }
        return nSourceType;
    }

    /**
     * Loads all matching media with distinct set, then folds them into a new collection. Returns
     * null when nothing loads or when the folded total count is zero.
     */
    private static Collection getCollection_default(Context container, String collection_type, String collection_id, Bundle extra){
        // 1023: all media types
        ArrayList<MediaObjectEx> moList = expand_internal(container, collection_type, collection_id, 1023, extra, true);
        if ((moList != null) && (moList.size() > 0)) {
            CloudTagCollection collection = new CloudTagCollection(collection_type, collection_id, collection_id);
            collection.setTaggedType(getCollectionSourceType(container, collection_type, collection_id));
            updateCollectionInfo(collection, moList);
            if (collection.getTotalCount() > 0) {
                return collection;
            }
        }
        return null;
    }
    
    /**
     * Uses the collection's name as the tag and its type to pick the loader, then copies the
     * MediaObjectEx results into a plain MediaObject list sorted newest first. Returns null for a
     * null context or collection, or when nothing loads; it never returns an empty list.
     */
    public static ArrayList<MediaObject> expand(Context container, Collection collection, int type, Bundle extra, boolean distinct) {
        ArrayList<MediaObject> list = null;
        do {
            if ((container == null) || (collection == null)) {
                break;
            }

            String tagName = collection.getName();
            String collType = collection.getCollectionType();
            
            ArrayList<MediaObjectEx> moList = expand_internal(container, collType, tagName, type, extra, distinct);
            if ((moList == null) || (moList.size() <= 0)) {
                break;
            }
            
            list = new ArrayList<MediaObject>();
            list.addAll(moList);
            Collections.sort(list, MediaObject.COMPARATOR_BY_TIME_DESC);
        } while (false);
        return list;
    }

    /**
     * Shared loader for getCollection_default and expand. Only collection_cloudtag_user is
     * handled: the tag is looked up by name with the caller's filter state, and its media are
     * loaded with the caller's service type (default 1) and media type mask.
     */
    private static ArrayList<MediaObjectEx> expand_internal(Context container, String collType, String tagName, int type,
            Bundle extra, boolean distinct) {
        ArrayList<MediaObjectEx> list = null;
        do {
            if (container == null) {
                break;
            }

            if ("collection_cloudtag_user".equals(collType)) {
                // check calling extra param
                int nServiceType = 1;
                if (extra != null) {
                    nServiceType = extra.getInt("key_integer_service_type", 1);
                }

                int nFilterState = 0;
                if (extra != null) {
                    nFilterState = extra.getInt("key_integer_cloudtag_filter", 0);
                }

                TAG_TYPE tag_type = CloudTagUtils.TAG_TYPE.USER;
                TagStruct tag = CloudTagUtils.loadSpecificTag(container, tag_type, tagName, nFilterState);
                // A tag that is not found, has an empty name, or has no referenced ids stops here
                // with a null result.
                if (!checkTagAvaliable(tag)) {
                    break;
                }

                list = loadMediaObject(container, tag, type, nServiceType, distinct, extra);
                // Clears the hidden album filter cached by getMediaLoader, so the next load
                // computes it again.
                HIDED_ALBUM_FILTER = null;
            } else {
                LOG.W("CloudTagRetriever", "[expand], can't recognize collection type, ignore this operation");
                break;
            }

            // An empty list is turned into null, so callers only need a null test.
            if ((list == null) || (list.size() <= 0)) {
                list = null;
                break;
            }
        } while (false);
        return list;
    }


    /**
     * @param container
     *            A Context object
     * @param type
     *            The type of the media objects to be expanded.
     * @param extra
     *            The extra parameters
     * @param listener
     *            A callback for receiving partial result list
     * @param cancel
     *            Checked for cancellation while loading
     * @return all collections, or null if none was found or loading was cancelled
     */
    public static ArrayList<Collection> getCollectionList(
            Context container,
            int type,
            Bundle extra,
            IOnCollectionPartialUpdateListener listener,
            ICheckCancelListener cancel) {
        ArrayList<Collection> list = null;
        do {
            if (container == null) {
                LOG.W("CloudTagRetriever", "[getCollectionList] input context is null");
                break;
            }

            // check calling extra param
            int nServiceType = 1;
            if (extra != null) {
                nServiceType = extra.getInt("key_integer_service_type", 1);
            }

            int nFilterState = 0;
            if (extra != null) {
                nFilterState = extra.getInt("key_integer_cloudtag_filter", 0);
            }

            // default partial update size = 500, the listener is notified once more than 500 media objects were loaded
            int nUpdateBase = 500;
            if (extra != null) {
                nUpdateBase = extra.getInt("KEY_INTEGER_PARTIAL_LOAD_SIZE", 500);
            }

            // load all tag stuff from cloud tag service storage info table
            long nStart = System.currentTimeMillis();

            // The filter state and the cancel listener are handed through to the tag query.
            ArrayList<TagStruct> TagList = CloudTagUtils.loadAllTag(container, nFilterState, cancel);

            long nEnd = System.currentTimeMillis();
            LOG.I("CloudTagRetriever", "[getCollectionList], query tag info table: size = "
                    + ((TagList != null) ? TagList.size() : "0") + ", time cost = " + (nEnd - nStart));

            if ((TagList == null) || (TagList.size() <= 0)) {
                break;
            }
            
            // Cancellation before any media load ends with null through the final check below.
            if (checkCancel(cancel)) {
                break;
            }

            // sort all tag by COMPARATOR_BY_NAME_ASC
            Collections.sort(TagList, TagStruct.COMPARATOR_BY_NAME_ASC);

            // start to load each tag's contain media object
            list = new ArrayList<Collection>();
            int nPartialCount = 0;
            // Each tag is loaded with distinct set. Tags that fail checkTagAvaliable or load no
            // media are skipped without adding to the partial count.
            for (TagStruct tag : TagList) {
                if (!checkTagAvaliable(tag)) {
                    continue;
                }
                ArrayList<MediaObjectEx> moList = loadMediaObject(container, tag, type, nServiceType, true, extra);
                if ((moList == null) || (moList.size() <= 0)) {
                    continue;
                }

                // wrapper collection info
                CloudTagCollection subCollection = new CloudTagCollection(mappingCollectionTypeString(tag.getType()), tag
                        .getName(), tag.getName());
                // The collection type string comes from the tag type, so service tags get their
                // source type from CloudTagUtils and user tags get 4.
                subCollection.setTaggedType(getCollectionSourceType(container, mappingCollectionTypeString(tag.getType()), tag.getName()));
                updateCollectionInfo(subCollection, moList);

                // Cancellation is checked after each tag's media are folded in. Breaking here
                // still reaches the final check after the loop, which discards the whole list.
                if (checkCancel(cancel)) {
                    break;
                }

                // adding collection to list
                int nCount = subCollection.getTotalCount();
                if (nCount <= 0) {
                    continue;
                }
                // nPartialCount sums the totals added since the last listener update, not since
                // the start.
                nPartialCount += nCount;

                list.add(subCollection);

                // check listener
                if ((nPartialCount > nUpdateBase) && (listener != null)) {
                    // The listener is handed the live list, and later tags keep appending to that
                    // same object.
                    listener.onUpdate(list);
                    nPartialCount = 0;
                }
            }

            nEnd = System.currentTimeMillis();
            LOG.I("CloudTagRetriever", "[getCollectionList], total size = " + ((TagList != null) ? TagList.size() : "0")
                    + ", time cost = " + (nEnd - nStart));
            // Resets the cached hidden album filter after all tags are loaded.
            HIDED_ALBUM_FILTER = null;

        } while (false);

        // This runs after the do-while. A null list from an early break, an empty list, or a
        // cancellation seen at any point (including one raised after the loop ended) all produce
        // null, even if partial updates were already delivered.
        if ((list == null) || (list.size() <= 0) || checkCancel(cancel)) {
            list = null;
        }
        return list;
    }

    /**
     * Resolves one tag to media objects in two steps: collect the referenced ids, then query them
     * in chunks. Returns null only when the tag fails checkTagAvaliable; otherwise it returns a
     * list that may be empty.
     */
    private static ArrayList<MediaObjectEx> loadMediaObject(
            Context container,
            TagStruct tag,
            int nQueryMediaType,
            int nServiceType,
            boolean distinct,
            Bundle caller_extra) {
        ArrayList<MediaObjectEx> moList = null;
        do {
            // fast check tag struct
            if (!checkTagAvaliable(tag)) {
                LOG.W("CloudTagRetriever", "[loadMediaObject], input tag struct is not avaliable");
                break;
            }

            ////////////////////////////////////////////////////////////////////////////////////
            // First step, query for media reference ids
            ////////////////////////////////////////////////////////////////////////////////////

            ArrayList<String> local_mediaIdList = null;

            // create id list for local query; only user tags reference local media objects
            if ((nServiceType & 1) > 0) {
                // The id list is created only when the lowest bit of the service type is set and
                // the tag is a user tag. Otherwise it stays null, which makes the second step skip
                // the query.
                if (tag.getType() == CloudTagUtils.TAG_TYPE.USER) {
                    local_mediaIdList = new ArrayList<String>();
                }
            }

            // query referenced media id for specific tag
            CloudTagUtils.queryMediaIdByTag(container, local_mediaIdList, null, tag);

            ////////////////////////////////////////////////////////////////////////////////////
            // Second step, if there are any specific media id, start query for specific media objects
            ////////////////////////////////////////////////////////////////////////////////////

            ArrayList<MediaObjectEx> local_media_list = new ArrayList<MediaObjectEx>();
            if ((local_mediaIdList != null) && (local_mediaIdList.size() > 0)) {
                final boolean IS_LOCAL_SOURCE = true;
                doQueryMediaObject(
                        container, local_mediaIdList, IS_LOCAL_SOURCE,
                        local_media_list, nQueryMediaType, nServiceType, caller_extra);
            }

            // create merge list
            moList = new ArrayList<MediaObjectEx>();
            // merge local media
            moList.addAll(local_media_list);
        } while (false);
        return moList;
    }

    // support local or cloud media object query
    private static void doQueryMediaObject(
            Context container, ArrayList<String> mediaIdList, boolean is_local,
            ArrayList<MediaObjectEx> out_media_list, int type, int nServiceType, Bundle caller_extra) {
        if (out_media_list == null) {
            return;
        }
        do {
            if ((mediaIdList == null) || (mediaIdList.size() <= 0)) {
                LOG.I("CloudTagRetriever", "[doQueryMedia] input mediaIdList was empty");
                break;
            }

            LOG.V("CloudTagRetriever", "[doQueryMedia], mediaIdList.size() = " + mediaIdList.size());

            final int ONE_LOAD_SIZE = 100;
            int nStart = 0;
            int nEnd = 0;
            int nTotalSize = mediaIdList.size();

            // The caller's custom where clauses apply only to local queries; the title flag is
            // read whatever the source.
            String custom_image_where = null;
            if ((caller_extra != null) && is_local) {
                custom_image_where = caller_extra.getString("key_custom_image_where");
            }

            String custom_video_where = null;
            if ((caller_extra != null) && is_local) {
                custom_video_where = caller_extra.getString("key_custom_video_where");
            }

            String custom_file_where = null;
            if ((caller_extra != null) && is_local) {
                custom_file_where = caller_extra.getString("key_custom_files_where");
            }

            boolean bRetrieveCloudMediaTitle = false;
            if (caller_extra != null) {
                bRetrieveCloudMediaTitle = caller_extra.getBoolean("KEY_BOOLEAN_RETRIEVE_CLOUD_MEDIAOBJECT_TITLE",
                        false);
            }

            boolean is_last_load = false;
            // With 250 ids the chunks are (0,100), (100,200) and (200,250). The third sets
            // is_last_load because nEnd reaches nTotalSize, which ends the loop. Exactly 100 ids
            // give a single chunk.
            do {
                nStart = nEnd;
                nEnd = nStart + ONE_LOAD_SIZE;
                if (nEnd > nTotalSize) {
                    nEnd = nTotalSize;
                }

                // The subList view is copied into a new list, so the loader gets its own list
                // rather than a view backed by mediaIdList.
                ArrayList<String> sublist = new ArrayList<String>(mediaIdList.subList(nStart, nEnd));
                LOG.V("CloudTagRetriever", "[doQueryMedia], (start, end) = (" + nStart + ", " + nEnd + ")");

                if (nEnd >= nTotalSize) {
                    is_last_load = true;
                }

                MediaLoader loader = getMediaLoader(container, sublist, is_local, type, nServiceType, custom_image_where,
                        custom_video_where, custom_file_where, bRetrieveCloudMediaTitle);
                // A null loader, as when every id in the chunk is empty, skips that chunk but the
                // loop continues with the next one.
                if (loader != null) {
                    try {
                        MediaObjectEx mo = null;
                        while ((mo = loader.next()) != null) {
                            out_media_list.add(mo);
                        }
                    } finally {
                        // close runs in finally, so the loader is closed even if next throws.
                        if (loader != null) {
                            loader.close();
                        }
                    }
                }
            } while (!is_last_load);
        } while (false);
        LOG.I("CloudTagRetriever", "[doQueryMedia] result size = "
                + ((out_media_list != null) ? out_media_list.size() : "0"));
    }

    /**
     * Feeds each object into the collection's cover, time, media type and count bookkeeping; which
     * object becomes the cover is decided inside CloudTagCollection. A null collection or list
     * changes nothing. An empty list leaves the totals unchanged, which the callers then treat as
     * an empty collection.
     */
    private static void updateCollectionInfo(CloudTagCollection c, ArrayList<MediaObjectEx> moList) {
        if ((c == null) || (moList == null)) {
            return;
        }

        for (MediaObjectEx mo : moList) {
            c.updateCoverInfo(mo.getMediaType(), mo.getDataPath(), mo.getDateTime(), mo.getMimeType(),
                    mo.getDegreeRotated(), mo.getFileSize(), mo.getId(), mo.getFavorite(), mo.getHtcType());
            c.updateTimeInfo(mo.getDateTime());
            c.updateContainMediaType(mo.getMediaType(), mo.getFavorite(), mo.getHtcType());
            c.addCount(mo.getMediaType(), mo.getServiceType());
            c.updateCoverMedia(new MediaObject(mo));
        }
    }

    // cached hidden album filter, reset after each load
    private static String HIDED_ALBUM_FILTER = null;

    // build up a media loader for the given media ids
    private static MediaLoader getMediaLoader(
            Context container,
            ArrayList<String> mediaIdList,
            boolean is_local,
            int type,
            int nServiceType,
            String custom_image_where,
            String custom_video_where,
            String custom_file_where,
            boolean bRetrieveCloudMediaTitle_Fix_Facebook_Photo_Title) {
        // Builds an IN clause with one placeholder per non-empty id and binds the ids as
        // arguments, so ids never enter the SQL text. For example, ids "5", "" and "9" give (_id
        // in (?,?)) with args 5 and 9. Returns null when the list is null, empty, or holds only
        // empty ids.
        do {
            // if media id list was invalid, don't create media loader
            if ((mediaIdList == null) || (mediaIdList.size() <= 0)) {
                break;
            }

            MediaLoader loader = null;
            String ID_COLUMN_NAME = "_id";
            if (!is_local) {
                // Non-local ids are matched on _docid instead of _id.
                ID_COLUMN_NAME = "_docid";
            }

            loader = new MediaLoader(container);

            String query_where = null;
            ArrayList<String> list = new ArrayList<String>();
            for (String id : mediaIdList) {
                if (!TextUtils.isEmpty(id)) {
                    if (query_where == null) {
                        query_where = "(" + ID_COLUMN_NAME + " in (?";
                    } else {
                        query_where += ",?";
                    }
                    list.add(id);
                }
            }
            final String[] args = list.toArray(new String[list.size()]);

            if (!TextUtils.isEmpty(query_where)) {
                query_where += "))";
                // append specific filter for local query
                if (is_local) {
                    // construct type pre-filter
                    String typeFilter = MPSQLDescriptions.getMediaFileFilter_local(type, custom_image_where, custom_video_where,
                            custom_file_where);
                    // Only a non-empty type filter leads to initLocalLoader. The final where
                    // clause ANDs the id clause, the type filter, the hidden album filter and the
                    // default show filter.
                    if (!TextUtils.isEmpty(typeFilter)) {
                        // add hidden album filter
                        HIDED_ALBUM_FILTER = (HIDED_ALBUM_FILTER == null) ? HidedAlbumHelper.getHidedAlbumFilter(container, true)
                                : HIDED_ALBUM_FILTER;
                        query_where = MPSQLDescriptions.AND(query_where, typeFilter, HIDED_ALBUM_FILTER,
                                MPSQLDescriptions.getDefaultShowFilter_Local(container));
                        loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, query_where, args);
                        return loader;
                    }
                }
                return loader;
            }

        } while (false);
        return null;
    }

    /**
     * A null listener counts as never cancelled.
     */
    private static boolean checkCancel(ICheckCancelListener listener) {
        boolean bret = false;
        if (listener != null) {
            bret = listener.checkCancel();
        }
        if (bret) {
            LOG.W("CloudTagRetriever", "[checkCancel] cancel loading!!!");
        }
        return bret;
    }

    /**
     * A tag is usable only when it is non-null, with a non-empty name, a non-empty collection type
     * and a positive total id count. mappingCollectionTypeString never returns an empty string, so
     * the type test passes for any tag type.
     */
    private static boolean checkTagAvaliable(TagStruct tag) {
        boolean ret = true;
        do {
            if (tag == null) {
                ret = false;
                LOG.D("CloudTagRetriever", "[checkTagAvaliable] input tag is null");
                break;
            }

            String name = tag.getName();
            TAG_TYPE type = tag.getType();
            String collectionType = mappingCollectionTypeString(type);
            int idCount = tag.getTotalIdCount();

            LOG.D("CloudTagRetriever", "[checkTagAvaliable] tagName = " + name + ", collectionType = " + collectionType
                    + ", idCount = " + idCount);

            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(collectionType) || (idCount <= 0)) {
                ret = false;
                break;
            }
        } while (false);
        LOG.I("CloudTagRetriever", "[checkTagAvaliable] return " + ret);
        return ret;
    }
    
    /**
     * USER maps to collection_cloudtag_user; every other value, including null, maps to
     * collection_cloudtag_service.
     */
    private static String mappingCollectionTypeString(TAG_TYPE tag_type) {
        String coll_type = "collection_cloudtag_service";
        if (tag_type == CloudTagUtils.TAG_TYPE.USER) {
            coll_type = "collection_cloudtag_user";
        }
        return coll_type;
    }
    
    /**
     * Returns the tag infos that CloudTagUtils fills in for one media object; the returned list is
     * always non-null but may be empty.
     */
    public static List<CloudTagCollectionInfo> getMediaTags(Context context, MediaObject mediaObj, Bundle param) {
        do {
            List<CloudTagCollectionInfo> out_tag_list = new ArrayList<CloudTagCollectionInfo>();
            CloudTagUtils.doQueryCloudTagsByMediaObject(context, mediaObj, out_tag_list, param);
            return out_tag_list;
        } while (false);
    }


}
