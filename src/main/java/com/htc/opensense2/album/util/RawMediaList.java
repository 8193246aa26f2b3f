/*
 * Builds a fixed list of up to two variants of one raw capture and serves them by index. Index 0
 * holds a copy of the original, and the DNG media follows when getRawDNGMedia returns one. The URI
 * and path lookups return null, getImages adds nothing, and the Zoe count and sort base are 0.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class RawMediaList implements ImageManager.IImageList {
    ArrayList<GalleryMedia> mList = null;

    /**
     * The loop order fixes the list order: the original copy first, then the DNG. A null DNG
     * result leaves a list of one item.
     */
    public RawMediaList(Context context, GalleryMedia rawOriginal) {
        mList = new ArrayList<GalleryMedia>(2);
        GalleryMedia subMedia = null;
        // 0: original, 1: DNG
        int[] quarities = {0, 1};
        int len = quarities.length;
        for (int i = 0; i < len; i++) {
            subMedia = getSubMedia(context, rawOriginal, quarities[i]);
            if (subMedia != null)
                mList.add(subMedia);
        }
    }

    /**
     * Quality values other than 0 and 1 give null.
     */
    private GalleryMedia getSubMedia(Context context, GalleryMedia rawOriginal, int requestQuality) {
        GalleryMedia result = null;
        if (0 == requestQuality) {
            result = new GalleryMedia(rawOriginal);
        } else if (1 == requestQuality) {
            result = rawOriginal.getRawDNGMedia(context);
        }
        return result;
    }

    @Override
    public boolean isReleased() {
        return false;
    }

    @Override
    public void closeCursor() {

    }

    @Override
    public int getCount() {
        return (mList == null ? 0 : mList.size());
    }

    /**
     * An out-of-range index returns null instead of throwing.
     */
    @Override
    public GalleryMedia getMediaAt(int i) {
        GalleryMedia ret = null;
        if (null == mList) {
            return null;
        }
        int count = mList.size();
        if (i >= 0 && i < count) {
            ret = mList.get(i);
        }
        return ret;
    }

    @Override
    public void getImages(List<GalleryMedia> list) {

    }

    @Override
    public GalleryMedia getImageForUri(Uri uri) {
        return null;
    }

    @Override
    public GalleryMedia getImageForFilePath(String filepath) {
        return null;
    }

    @Override
    public int getZoeCount() {
        return 0;
    }

    @Override
    public int getSortBase() {
        return 0;
    }

}
