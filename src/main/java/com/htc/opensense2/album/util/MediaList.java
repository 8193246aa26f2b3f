/*
 * Keeps an in-memory list of gallery media built from media-manager objects, indexed by id in
 * separate local and cloud sparse maps, with running counts of images, videos, DRM, cloud and Zoe
 * items. appendMMMedia converts each MediaObject with make and passes it to appendMedia, which
 * adds new items or replaces existing ones in place; updateContentInfo keeps the maps and counters
 * in step. A merge pass runs between mergeStart and mergeEnd and stamps each appended item with
 * the pass id, and mergeEnd then drops every item the pass did not stamp. A positive target count
 * makes getCount report more items than are loaded, and a placeholder fills the unloaded
 * positions.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.LongSparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MediaList extends ImageManager.ImageListUber {
    /**
     * A value of -1 or any other non-positive value means no target. When it is positive, getCount
     * reports it while the cache is smaller, and isTargetAchieved compares it with mMergeCount.
     */
    int mTargetCount = -1;
    /**
     * Placeholder that getMediaAt returns for positions below getCount that the cache does not yet
     * hold.
     */
    GalleryMedia mFakeMedia = new GalleryMedia();

    /**
     * Id-keyed indexes for local and cloud items. They stay null until the first item of that kind
     * is added, and resetContentInfo sets them back to null. removeItem and getMediaById look
     * items up here.
     */
    LongSparseArray<GalleryMedia> mLocalMap = null;
    LongSparseArray<GalleryMedia> mCloudMap = null;

    /**
     * Stamp for the current merge pass. Every appended media gets this value, so mergeEnd can tell
     * which items the pass touched.
     */
    long mListId = Long.MIN_VALUE;
    /**
     * Counts each appendMedia call made while merging, replacements included.
     */
    int mMergeCount = 0;
    boolean mIsMerging = false;

    public MediaList() {
        mFakeMedia.setFake(true);
        mCache = new ArrayList<GalleryMedia>();
    }

    public MediaList(int initSize) {
        mFakeMedia.setFake(true);
        mCache = new ArrayList<GalleryMedia>();
        ensureCapacity(initSize);
    }

    /**
     * The cache list and the maps get their own backing storage, but the GalleryMedia objects are
     * shared, so a change to an item shows in both lists.
     */
    public MediaList(MediaList newlist) {
        mFakeMedia.setFake(true);
        setTargetCount(newlist.mTargetCount);
        mCache = (ArrayList<GalleryMedia>) newlist.mCache.clone();

        if (newlist.mLocalMap != null)
            mLocalMap = newlist.mLocalMap.clone();

        if (newlist.mCloudMap != null)
            mCloudMap = newlist.mCloudMap.clone();

        mCloudImageCount = newlist.mCloudImageCount;
        mCloudVideoCount = newlist.mCloudVideoCount;
        mImageCount = newlist.mImageCount;
        mVideoCount = newlist.mVideoCount;
        mDrmImageCount = newlist.mDrmImageCount;
        mDrmVideoCount = newlist.mDrmVideoCount;
        mDrmNonShareImageCount = newlist.mDrmNonShareImageCount;
        mDrmNonShareVideoCount = newlist.mDrmNonShareVideoCount;
        mZoeCount = newlist.mZoeCount;
        mIsMerging = newlist.mIsMerging;
        mListId = newlist.mListId;
        mMergeCount = newlist.mMergeCount;
    }

    /**
     * The fresh elapsed-realtime id makes items stamped by earlier passes no longer match, and
     * appends from here on count toward mMergeCount.
     */
    public void mergeStart() {
        mListId = SystemClock.elapsedRealtime();
        mMergeCount = 0;
        mIsMerging = true;
        Log.d2("MediaList", "[thumbupdate][mergeStart] #", mListId);
    }

    /**
     * Ends a merge pass and clears the target count. If nothing was appended, the cache and all
     * counters are emptied. Otherwise the touched items are sorted ahead of the stale ones, the
     * counters are brought in line, and the stale tail is cut off.
     */
    public void mergeEnd() {
        if (!mIsMerging) {
            Log.d2(
                "MediaList", 
                "[thumbupdate][mergeEnd] #", mListId, ", already merged!!"
            );
            return;
        }
        mIsMerging = false;
        int mergeCount = mMergeCount;
        mMergeCount = 0;
        int total = mCache.size();
        if (Constants.DEBUG) {
            long timeTotal = SystemClock.elapsedRealtime() - mListId;
            Log.d2(
                "MediaList", 
                "[thumbupdate][mergeEnd] #", mListId, ", total = ", total, ", merge = ", mergeCount, ", cost = ", timeTotal
            );
        }
        setTargetCount(-1);
        if (mergeCount == 0) {
            mCache = new ArrayList<GalleryMedia>();
            resetContentInfo();
            return;
        }

        // items touched by this merge are sorted to the front
        MediaListAliveComparator comparator = new MediaListAliveComparator();
        comparator.setListId(mListId);
        Collections.sort(mCache, comparator);
        int finalCount = total;
        // The walk that covers fewer items is chosen. For total 100 and merge 20, diff is 80, so
        // the counters are rebuilt from the first 20. For total 100 and merge 90, diff is 10, so
        // the 10 stale items at the end are subtracted. When diff is 0, the else branch stops at
        // the last item at once.
        int diff = Math.abs(total - mergeCount);
        if ((mergeCount <= diff) && diff != 0) {
            // rebuild the content info from the merged items
            resetContentInfo();
            for (int i = 0; i < total; i++) {
                GalleryMedia media = mCache.get(i);
                // The first unstamped item marks where the sorted touched block ends, and that
                // index becomes the new size.
                if (media.getListId() != mListId) {
                    finalCount = i;
                    break;
                }
                updateContentInfo(media, 1);
            }
        } else {
            // subtract the stale items from the end
            for (int i = total - 1; i >= 0; i--) {
                // The walk goes backwards until it meets the last stamped item. Each stale item
                // passed on the way is taken out of the maps and counters before the tail is
                // cleared.
                GalleryMedia media = mCache.get(i);
                if (media.getListId() == mListId) {
                    finalCount = i + 1;
                    break;
                }
                updateContentInfo(media, -1);
            }
        }

        // remove the items not touched by this merge
        if (finalCount < total)
            mCache.subList(finalCount, total).clear();
        if (Constants.DEBUG && finalCount != mergeCount)
            Log.d2(
                "MediaList", 
                "[thumbupdate][mergeEnd] #", mListId, ", final merge count = ", finalCount
            );
    }

    protected void resetContentInfo() {
        mLocalMap = null;
        mCloudMap = null;
        mImageCount = 0;
        mVideoCount = 0;
        mCloudVideoCount = 0;
        mCloudImageCount = 0;
        mDrmVideoCount = 0;
        mDrmImageCount = 0;
        mZoeCount = 0;
        mDrmNonShareImageCount = 0;
        mDrmNonShareVideoCount = 0;
    }

    /**
     * Null entries are skipped, and Zoe items are skipped when excludeZoe is set. Cloud items get
     * the localized cloud title as their display name. When a merge reaches its target, mergeEnd
     * does the ordering; otherwise the natural sort runs after the batch.
     */
    public void appendMMMedia(Context context, ArrayList<MediaObject> list, boolean excludeZoe) {
        if (list != null && list.size() > 0) {
            ensureCapacity(list.size());
            String cloudName = null;
            if (context != null)
                cloudName = context.getResources().getString(R.string.gallery_title_cloud_content);
            GalleryMedia media;
            for (MediaObject m : list) {
                if (m == null)
                    continue;
                if (excludeZoe) {
                    boolean isZoe = GalleryMedia.isZoe(m.getFavorite(), m.getHtcType());
                    if (isZoe)
                        continue;
                }
                media = appendMMMedia(context, m);
                if (media != null && media.isCloud())
                    media.setDisplayName(cloudName);
            }
            if (mIsMerging && isTargetAchieved())
                mergeEnd();
            else
                sort();
        }
    }

    /**
     * Returns null for a null item; otherwise returns the wrapped media after it has been stored.
     */
    public GalleryMedia appendMMMedia(Context context, MediaObject item) {
        GalleryMedia newmedia = null;
        if (item == null)
            return null;
        newmedia = make(context, item);
        appendMedia(newmedia);
        return newmedia;
    }

    /**
     * Stamps the media with the pass id and looks for an existing entry with the same id and
     * service type. A new entry is appended and counted with weight 1. An existing entry is
     * replaced at its position with weight 0, so the counts stay the same while the map points to
     * the new object.
     */
    public void appendMedia(GalleryMedia media) {
        if (media == null)
            return;        
        long id = media.Id();
        int serviceType = media.getServiceType();
        media.setListId(mListId);
        if (mIsMerging) // only do this on merge-ing
            mMergeCount++;
        GalleryMedia existMedia = getMediaById(id, serviceType);
        if (existMedia == null) {
            mCache.add(media);
            updateContentInfo(media, 1);
        } else {
            // If binarySearch gives a negative index, a linear scan that matches on Id alone finds
            // the position instead.
            int index = binarySearch(existMedia);

            if (index < 0) {
                int count = mCache.size();
                for (int i = 0; i < count; i++) {
                    GalleryMedia item = mCache.get(i);
                    if (item != null && item.Id() == id) {
                        Log.w2(
                            "MediaList", 
                            "[appendMedia] Found id = ", id, 
                            ", new index = ", i, 
                            ", wrong index = ", index,
                            ", path = ", item.mDataPath
                        );
                        index = i;
                        break;
                    }
                }
            }

            if (index >= 0) {
                mCache.set(index, media);
                updateContentInfo(media, 0);
            } else {
                // No position was found, so the new media is not stored and the counters are
                // unchanged.
                Log.w2(
                    "MediaList", 
                    "[appendMedia] Invalidate index = ", index, ", id = ", id, ", path = ", existMedia.mDataPath
                );
            }
        }
    }

    /**
     * A weight of -1 removes the entry from the map of its kind, 0 swaps in the new object if the
     * map exists, and 1 creates the map if needed and adds the entry. The weight is then added to
     * the counters; for example, weight 1 on a local DRM video raises mVideoCount and
     * mDrmVideoCount by one. Cloud items are never counted as DRM. Any other weight is logged and
     * changes nothing.
     */
    protected void updateContentInfo(GalleryMedia media, int weight) {
        if (media == null)
            return;
        long id = media.Id();
        if (media.isCloud()) {
            switch (weight) {
                case -1:
                    if (mCloudMap != null)
                        mCloudMap.remove(id);
                    break;
                case 0:
                    if (mCloudMap != null)
                        mCloudMap.put(id, media);
                    break;
                case 1:
                    if (mCloudMap == null)
                        mCloudMap = new LongSparseArray<GalleryMedia>(1000);
                    mCloudMap.append(id, media);
                    break;
                default:
                    Log.w2("MediaList", "[updateContentInfo] invalid weight = ", weight, ", cloud id = ", id);
                    return;
            }

            if (media.isVideo()) {
                mCloudVideoCount += weight;
                mVideoCount += weight;
            } else {
                mCloudImageCount += weight;
                mImageCount += weight;
            }
        } else {
            switch (weight) {
                case -1:
                    if (mLocalMap != null)
                        mLocalMap.remove(id);
                    break;
                case 0:
                    if (mLocalMap != null)
                        mLocalMap.put(id, media);
                    break;
                case 1:
                    if (mLocalMap == null)
                        mLocalMap = new LongSparseArray<GalleryMedia>(1000);
                    mLocalMap.append(id, media);
                    break;
                default:
                    Log.w2("MediaList", "[updateContentInfo] invalid weight = ", weight, ", local id = ", id);
                    return;
            }

            if (media.isVideo()) {
                mVideoCount += weight;
                if (media.isDrm())
                    mDrmVideoCount += weight;
            } else {
                mImageCount += weight;
                if (media.isDrm())
                    mDrmImageCount += weight;
            }
        }

        if (media.isZoe())
            mZoeCount += weight;

        // These counts are derived on every call. With 2 local DRM videos and 3 cloud videos, the
        // non-share video count is 5.
        mDrmNonShareImageCount = mDrmImageCount;
        mDrmNonShareVideoCount = mDrmVideoCount + mCloudVideoCount;
    }

    /**
     * Media types 14 and 224 are wrapped as the DRM image and DRM video inner classes of the
     * ImageManager singleton. Every other type becomes a plain GalleryMedia.
     */
    protected GalleryMedia make(Context context, MediaObject item) {
        if (item == null)
            return null;

        GalleryMedia gImg = null;
        @SuppressWarnings("unused")
        int type = item.getHtcType();
        int mediaType = item.getMediaType();
        if (mediaType == 14) {
            gImg = ImageManager.instance().new DrmImage(context, item);
        } else if (mediaType == 224) {
            gImg = ImageManager.instance().new DrmVideo(context, item);
        } else
            gImg = new GalleryMedia(item);
        return gImg;
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public void closeCursor() {
    }

    /**
     * With a target of 50 and 20 cached items, this returns 50; with 60 cached items, it returns
     * 60.
     */
    @Override
    public int getCount() {
        if (mTargetCount > 0) {
            if (mCache.size() < mTargetCount)
                return mTargetCount;
        }
        return mCache.size();
    }

    @Override
    public MediaList clone() {
        return new MediaList(this);
    }

    public void sort() {
        Collections.sort(mCache);
    }

    /**
     * Positions from the cache size up to getCount get the fake placeholder. An empty cache makes
     * the last-item request throw, and the catch turns that into null.
     */
    @Override
    public GalleryMedia getMediaAt(int i) {
        GalleryMedia ret = null;
        try {
            int count = mCache.size();
            // -111111 requests the last item
            if (i == -111111) {
                ret = mCache.get(count - 1);
            } else if (i >= 0 && i < count)
                ret = mCache.get(i);
            if (ret == null && i >= 0 && i < getCount())
                ret = mFakeMedia;
        } catch (Exception e) {
            ret = null;
        }
        return ret;
    }

    public void removeItems(ArrayList<GalleryMedia> itemlist) {
        if (itemlist == null)
            return;
        for (GalleryMedia item : itemlist) {
            removeItem(item);
        }
    }

    /**
     * The stored instance is found through the id map, not by the passed object. The counters are
     * updated first. The instance is then located with binarySearch, or, if that fails, by an
     * identity scan from the end. Returns the stored instance, or null when the id is not indexed.
     */
    public GalleryMedia removeItem(GalleryMedia item) {
        if (item == null)
            return null;

        GalleryMedia deleteItem = null;
        long id = item.Id();
        if (item.isCloud()) {
            if (mCloudMap != null)
                deleteItem = mCloudMap.get(id);
        } else {
            if (mLocalMap != null)
                deleteItem = mLocalMap.get(id);
        }

        if (deleteItem == null)
            return null;

        updateContentInfo(deleteItem, -1);
        int index = binarySearch(deleteItem);
        if (index < 0) {
            for (int i = mCache.size() - 1; i >= 0; i--) {
                if (mCache.get(i) == deleteItem) {
                    index = i;
                    break;
                }
            }
        }
        if (index >= 0)
            mCache.remove(index);
        return deleteItem;
    }

    @Override
    public void getImages(List<GalleryMedia> list) {
        if (list == null)
            return;
        list.addAll(mCache);
    }

    @Override
    public GalleryMedia getImageForUri(Uri uri) {
        if (uri == null)
            return null;
        // The scan runs up to getCount, so placeholder positions are visited too. If no URI
        // matches, the URI's path is tried as a file path.
        int count = getCount();
        GalleryMedia image;
        Uri imageUri;
        for (int i = 0; i < count; i++) {
            image = getMediaAt(i);
            if (image == null)
                continue;

            imageUri = image.getUri();
            if (imageUri == null) {
                continue;
            } else if (imageUri.equals(uri)) {
                return image;
            }
        }
        String filePath = uri.getPath();
        return filePath == null ? null : getImageForFilePath(filePath);
    }

    /**
     * Linear scan that compares data paths without regard to case and returns the first match.
     */
    @Override
    public GalleryMedia getImageForFilePath(String filepath) {
        int count = getCount();
        GalleryMedia image;
        String path;
        for (int i = 0; i < count; i++) {
            image = getMediaAt(i);
            if (image == null)
                continue;

            path = image.getDataPath();
            if (path == null) {
                continue;
            } else if (path.equalsIgnoreCase(filepath)) {
                return image;
            }
        }
        return null;
    }

    public void setTargetCount(int count) {
        mTargetCount = count;
    }

    /**
     * The preallocation is capped at 1000, so larger lists grow on demand.
     */
    public void ensureCapacity(int capacity) {
        capacity = capacity <= 1000 ? capacity : 1000;
        mCache.ensureCapacity(capacity);
    }

    /**
     * True when there is no positive target, or when the merge count exactly equals the target.
     */
    public boolean isTargetAchieved() {
        try {
            if (mTargetCount > 0 && mTargetCount != mMergeCount)
                return false;
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    public boolean isPartialLoading() {
        return mTargetCount > 0 ? true : false;
    }

    /**
     * Bit 0 of serviceType picks the local map; otherwise the cloud map is searched. A missing map
     * gives null.
     */
    public GalleryMedia getMediaById(long id, int serviceType) {
        GalleryMedia media = null;
        boolean isLocal = (serviceType & 1) != 0;
        if (isLocal) {
            if (mLocalMap != null)
                media = mLocalMap.get(id);
        } else {
            if (mCloudMap != null)
                media = mCloudMap.get(id);
        }
        return media;
    }

    /**
     * Items sharing the current pass id are ordered by ImageManager.compareImage. Items sharing an
     * older id are ordered by Id, descending. Items with different ids are ordered by list id,
     * with the direction set by whether SORT_DEFAULT_ORDER is 2.
     */
    private static class MediaListAliveComparator implements Comparator<GalleryMedia> {
        long mListId = Long.MIN_VALUE;

        public MediaListAliveComparator() {

        }

        public void setListId(long listId) {
            mListId = listId;
        }

        @Override
        public int compare(GalleryMedia lhs, GalleryMedia rhs) {
            long lhsListId = lhs.getListId();
            long rhsListId = rhs.getListId();
            int result = ImageManager.SORT_DEFAULT_ORDER;
            if (lhsListId == rhsListId) {
                if (mListId != lhsListId) {
                    long lhsId = lhs.Id();
                    long rhsId = rhs.Id();
                    result = lhsId > rhsId ? -1 : (lhsId < rhsId ? 1 : 0);
                } else {
                    result = ImageManager.compareImage(lhs, rhs, result);
                }
            } else {
                if (result == 2)
                    result = lhsListId > rhsListId ? -1 : 1;
                else
                    result = lhsListId > rhsListId ? 1 : -1;
            }
            return result;
        }
    }
}
