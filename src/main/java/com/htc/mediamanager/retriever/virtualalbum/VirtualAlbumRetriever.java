/*
 * Builds user albums from the media store by scanning file rows whose c_album column is set and
 * splitting that column on ';', so one item can count toward several albums. getCollectionList
 * scans all such rows, drops albums that are absent from the group table or whose visibility does
 * not match the requested filter, and names the rest from that table. getCollection either returns
 * an album filled only from the group table (quick mode) or scans just that album's rows, with the
 * device storage cache generated before and released after. Cancellation is polled through the
 * listener at several checkpoints.
 */
package com.htc.mediamanager.retriever.virtualalbum;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;

import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaManagerStore;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.crawler.MediaLoader;
import com.htc.mediamanager.crawler.MediaObjectEx;
import com.htc.mediamanager.retriever.HidedAlbumHelper;
import com.htc.mediamanager.retriever.ICheckCancelListener;
import com.htc.mediamanager.retriever.MPSQLDescriptions;
import com.htc.mediamanager.retriever.utils.DeviceStorageManagerEx;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * for virtual album
 */
public class VirtualAlbumRetriever {
    /**
     * The finally block releases the cache whichever path runs, even when that path throws.
     */
    public static Collection getCollection(Context context, String id, Bundle bundle) {
        try {
            DeviceStorageManagerEx.generateCache(context);

            boolean isQuick = false;
            if (bundle != null) {
                isQuick = bundle.getBoolean("quick_get_collection", false);
            }

            return isQuick ? getCollection_quick(context, id, bundle) : getCollection_default(context, id, bundle);
        } finally {
            DeviceStorageManagerEx.releaseCache();
        }
    }

    /**
     * No media is queried, so count, cover and time keep their initial values. The name is null
     * and visibility is true when the id is not in the group table.
     */
    private static Collection getCollection_quick(Context context, String id, Bundle bundle) {
        VirtualAlbumCollection targetC = new VirtualAlbumCollection(id, "");
        MCPGroupHelper groupHelper = new MCPGroupHelper(context);
        targetC.setName(groupHelper.getAlbumName(id));
        targetC.setVisibility(groupHelper.getAlbumVisibility(id));
        return targetC;
    }

    /**
     * A null or empty id returns null. The single-album files clause from getWhereParams limits
     * loading to rows tagged with this id. If no files clause is produced, the loader is left
     * uninitialized.
     */
    private static Collection getCollection_default(Context context, String id, Bundle bundle) {
        VirtualAlbumCollection targetC = null;

        if (id == null || id.length() <= 0) {
            return targetC;
        }

        VirtualAlbumCollection c = new VirtualAlbumCollection(id, "");
        MediaLoader loader = new MediaLoader(context);

        Bundle mediaBundle = VirtualAlbumCollection.getWhereParams(context, c, 1023, bundle);
        if (mediaBundle != null) {
            String where = mediaBundle.getString("key_files_where");
            String[] args = mediaBundle.getStringArray("key_files_args");
            if (where != null) {
                loader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, args);
            }
        }

        // Rows of this album can also list other album ids, so the map may hold several albums,
        // and only the requested one is kept.
        HashMap<String, VirtualAlbumCollection> tempList = new HashMap<String, VirtualAlbumCollection>();
        try {
            doLoadDataFromCursor(context, tempList, loader, null);
        } catch (Exception e) {
            LOG.E(TAG, "exception in getCollection()");
            e.printStackTrace();
        } finally {
            if (loader != null) {
                loader.close();
            }
        }

        if (tempList != null) {
            targetC = tempList.get(id);
        }

        // The result stays null when no loaded row carried the id, so an album with no items is
        // not returned even if the group table lists it.
        if (targetC != null) {
            targetC.packageToBundle();
            MCPGroupHelper groupHelper = new MCPGroupHelper(context);
            targetC.setName(groupHelper.getAlbumName(targetC.getId()));
            targetC.setVisibility(groupHelper.getAlbumVisibility(targetC.getId()));
        }

        return targetC;
    }

    /**
     * Time cost is logged only when a list is returned, not when the load was cancelled.
     */
    public static ArrayList<Collection> getCollectionList(Context context, int mediaType, Bundle bundle, ICheckCancelListener listener) {
        long start = SystemClock.elapsedRealtime();
        ArrayList<Collection> cList = getCollection_internal(context, mediaType, bundle, listener);
        if (cList != null) {
            LOG.D(TAG, "[getCollection_internal] Time cost: " + (SystemClock.elapsedRealtime() - start));
        }
        return cList;
    }

    private static boolean checkCancel(ICheckCancelListener listener) {
        boolean bret = false;
        if (listener != null) {
            bret = listener.checkCancel();
        }
        if (bret) {
            LOG.W(TAG, "[checkCancel] cancel loading!!!");
        }
        return bret;
    }

    /**
     * Returns null as soon as any checkpoint sees cancellation, so a caller never receives a
     * partial list.
     */
    private static ArrayList<Collection> getCollection_internal(Context context, int mediaType, Bundle bundle, ICheckCancelListener listener) {
        HashMap<String, VirtualAlbumCollection> collectionMap = new HashMap<String, VirtualAlbumCollection>();
        loadCollectionFromSource(context, collectionMap, mediaType, bundle, listener);

        if (checkCancel(listener)) {
            return null;
        }

        // convert hashmap to a array list
        ArrayList<Collection> cList = null;
        if (checkCancel(listener)) {
            cList = null;
        } else {
            cList = new ArrayList<Collection>();
            cList.addAll(collectionMap.values());
            if (checkCancel(listener)) {
                cList = null;
            } else {
                MCPGroupHelper groupHelper = new MCPGroupHelper(context);
                // A missing bundle or a missing key both mean 0. Any value other than 0 or 1 keeps
                // albums of both visibilities.
                int filter = bundle != null ? bundle.getInt("filter", 0) : 0;
                setAlbumParam(cList, groupHelper, filter);
                if (checkCancel(listener)) {
                    cList = null;
                }
            }
        }
        return cList;
    }

    /**
     * Removals are collected during the loop and applied after it, so the indices used while
     * iterating stay valid. Albums not found in the group table are dropped regardless of filter.
     * For example, filter 2 keeps exactly the albums present in the table, each renamed from it.
     */
    private static void setAlbumParam(ArrayList<Collection> cList, MCPGroupHelper groupHelper, int filter) {
        if (cList == null || cList.size() <= 0 || groupHelper == null) {
            return;
        }

        ArrayList<Collection> removeList = new ArrayList<Collection>();
        for (int i = 0; i < cList.size(); i++) {
            Collection c = cList.get(i);
            if (c == null) {
                continue;
            }

            String id = c.getId();
            boolean visibility = groupHelper.getAlbumVisibility(id);
            // filter 0: visible albums only, filter 1: invisible albums only
            boolean remove = filter == 0 && visibility == false
                    || filter == 1 && visibility == true
                    || !groupHelper.isIdExisted(id);

            if (remove) {
                removeList.add(c);
            } else {
                String name = groupHelper.getAlbumName(id);
                c.setName(name);
            }
        }

        int removeListSize = removeList.size();
        if (removeListSize > 0) {
            for (int i = 0; i < removeListSize; i++) {
                Collection c = removeList.get(i);
                if (c != null) {
                    cList.remove(c);
                }
            }
        }
    }

    /**
     * A null bundle is replaced by an empty one, so no custom where clauses apply. The map is
     * filled in place, and on an exception it keeps whatever albums were built before the failure.
     */
    private static void loadCollectionFromSource(Context context, HashMap<String, VirtualAlbumCollection> collectionList, int mediaType, Bundle bundle, ICheckCancelListener listener) {
        if (context == null || collectionList == null) {
            LOG.W(TAG, "[loadCollectionFromSource] Error, context = " + context + ", collectionList = " + collectionList);
            return;
        }

        LOG.I(TAG, "[loadCollectionFromSource] query ++, mediaType = " + mediaType);
        long start = SystemClock.elapsedRealtime();
        if (bundle == null) {
            bundle = new Bundle();
        }

        MediaLoader mediaLoader = new MediaLoader(context);

        // init the local mediaLoader
        initLocalMediaLoader(context, mediaLoader, mediaType, bundle);

        try {
            doLoadDataFromCursor(context, collectionList, mediaLoader, listener);
        } catch (Exception e) {
            LOG.E(TAG, "[localCollectionFromSource] Exception2 = " + e);
            e.printStackTrace();
        } finally {
            if (mediaLoader != null) {
                mediaLoader.close();
            }
        }

        long used = SystemClock.elapsedRealtime() - start;
        LOG.I(TAG, "[loadCollectionFromSource] query --, total " + collectionList.size() + " collections, time used " + used);
    }

    /**
     * A null where, which comes from a null media filter, leaves the loader uninitialized.
     */
    private static void initLocalMediaLoader(Context context, MediaLoader mediaLoader, int mediaType, Bundle bundle) {
        if (mediaLoader == null) {
            LOG.W(TAG, "[initLocalMediaLoader], input loader is null.");
            return;
        }

        String where = getQueryWhere(context, mediaType, bundle);
        if (where != null) {
            mediaLoader.initLocalLoader(MediaManagerStore.Files.EXTERNAL_CONTENT_URI, where, null);
        }
    }

    /**
     * ANDs the media-type filter, which carries the custom image, video and files clauses, with a
     * non-null c_album, the hidden-album filter and the default show filter. Returns null when the
     * media filter is null.
     */
    protected static String getQueryWhere(Context context, int mediaType, Bundle bundle) {
        String customImgWhere = bundle != null ? bundle.getString("key_custom_image_where") : null;
        String customVideoWhere = bundle != null ? bundle.getString("key_custom_video_where") : null;
        String customFileWhere = bundle != null ? bundle.getString("key_custom_files_where") : null;
        String mediafilter = MPSQLDescriptions.getMediaFileFilter_local(mediaType, customImgWhere, customVideoWhere, customFileWhere);
        String result = null;
        if (mediafilter != null) {
            String validFilter = "(c_album is not NULL)";
            String hidedAlbumFilter = HidedAlbumHelper.getHidedAlbumFilter(context);
            result = MPSQLDescriptions.AND(new String[]{mediafilter, validFilter, hidedAlbumFilter, MPSQLDescriptions.getDefaultShowFilter_Local(context)});
            LOG.D(TAG, "[getQueryWhere] result = " + result);
        }
        return result;
    }

    /**
     * Reads until next() returns null. Cancellation is polled on items 0, 10, 20 and so on, so up
     * to nine more items can be folded in after cancellation is requested, and the map keeps what
     * was read.
     */
    protected static void doLoadDataFromCursor(Context context, HashMap<String, VirtualAlbumCollection> collectionList, MediaLoader mediaLoader, ICheckCancelListener listener) {
        if (mediaLoader == null) {
            LOG.W(TAG, "[doLoadDataFromCursor], mediaLoader is null");
            return;
        }

        // package the mediaItemEx to mediaItem
        int index = 0;
        while (true) {
            MediaObjectEx mo = mediaLoader.next();
            if (mo == null) {
                // reach the end of cursor
                break;
            }
            if (index % 10 == 0) {
                if (checkCancel(listener)) {
                    break;
                }
            }
            index++;

            String cAlbumIds = mo.getCAlbum();
            if (cAlbumIds == null || cAlbumIds.length() <= 0) {
                LOG.W(TAG, "cAlbumIds from MP is null");
            } else {
                // For example, "3;12" splits to ["3","12"], and ";3;" splits to ["","3"] because
                // split drops trailing empties. The leading empty entry is skipped below.
                String[] idArray = cAlbumIds.split(";");
                if (idArray == null) {
                    LOG.W(TAG, "idArray splited from cAlbumIds is null");
                    continue;
                }
                // ...add the collection info...
                for (int i = 0; i < idArray.length; i++) {
                    String id = idArray[i];
                    if (id != null && id.length() > 0) {
                        addToCollection(collectionList, id, mo);
                    } else {
                        LOG.W(TAG, "id is null");
                    }
                }
            }

        }
    }

    /**
     * The first sight of an id creates its album with a null name. Each item is then folded in as
     * cover image, latest time, media-type mask, per-type count and cover media.
     */
    private static void addToCollection(HashMap<String, VirtualAlbumCollection> collectionList, String id, MediaObjectEx mo) {
        VirtualAlbumCollection newC = collectionList.get(id);
        if (newC == null) {
            newC = new VirtualAlbumCollection(id, null);
            collectionList.put(id, newC);
        }

        if (newC != null) {
            newC.updateCoverInfo(mo.getMediaType(), mo.getDataPath(), mo.getDateTime(), mo.getMimeType(), mo.getDegreeRotated(), mo.getFileSize(), mo.getId(), mo.getFavorite(), mo.getHtcType());
            newC.updateTimeInfo(mo.getDateTime());
            newC.updateContainMediaType(mo.getMediaType(), mo.getFavorite(), mo.getHtcType());
            newC.addCount(mo.getMediaType(), mo.getServiceType());
            newC.updateCoverMedia(new MediaObject(mo));
        }
    }

    private static final String TAG = "VirtualAlbumRetriever";
}
