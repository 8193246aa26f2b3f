/*
 * Wraps one LocalMediaLoader and works out the sort order once, in the constructor, from sortBy.
 * Sort 0 asks MPSQLDescriptions.getSortOrder_ByTime for mode 2 and sort 1 for mode 1. Any other
 * value leaves the order null, so the base loader falls back to ascending _id. initLocalLoader
 * must run before next() or getLocalTotalMediaCount(); until then they return null and 0.
 */
package com.htc.mediamanager.crawler;

import android.content.Context;
import android.net.Uri;

import com.htc.lib1.mediamanager.LOG;
import com.htc.mediamanager.retriever.MPSQLDescriptions;

public class MediaLoader {

    private Context mContext = null;
    private BaseMediaLoader mLocalLoader = null;
    /**
     * 0 or 1 selects a time order; any other value gives no explicit order.
     */
    int mSortCondition = 0;

    private String mDefaultSortOrderString_local = null;

    public MediaLoader(Context context) {
        initParameter(context, 0, true); // default value
    }

    public MediaLoader(Context context, int sortBy, boolean careAboudAllDownload) {
        initParameter(context, sortBy, careAboudAllDownload);
    }

    private void initParameter(Context context, int sortBy, boolean careAboudAllDownload) {
        mContext = context;
        mSortCondition = sortBy;

        mDefaultSortOrderString_local = getSortOrderString_local(mContext, mSortCondition, careAboudAllDownload);
    }

    public void initLocalLoader(Uri mediaUri, String where, String[] args) {
        initLocalLoader(mediaUri, where, args, false);
    }

    public void initLocalLoader(Uri mediaUri, String where, String[] args, boolean loadShoebox) {
        // Each call replaces the previous loader without closing it.
        mLocalLoader = new LocalMediaLoader(mContext, mediaUri, where, args, mDefaultSortOrderString_local, loadShoebox);
        // If the query fails, the loader is closed and dropped, so next() returns null and the
        // count is 0 from then on.
        try {
            mLocalLoader.startQuery();
        }
        catch (Exception e) {
            LOG.W("MediaLoader", "[initLocalLoader]: " + e.getMessage());
            e.printStackTrace();
            if (mLocalLoader != null) {
                mLocalLoader.close();
            }
            mLocalLoader = null;
        }
    }

    /**
     * The loader is kept after closing; its cursor is cleared, so later next() calls return null.
     */
    public void close() {
        if (mLocalLoader != null) {
            mLocalLoader.close();
        }
    }

    public MediaObjectEx next() {
        MediaObjectEx mo = null;

        if (mLocalLoader != null) {
            mo = mLocalLoader.next();
        }

        return mo;
    }

    public int getLocalTotalMediaCount() {
        int count = 0;

        if (mLocalLoader != null) {
            count = mLocalLoader.getCursorCount();
        }

        return count;
    }



    private static String getSortOrderString_local(Context context, int sortCondition, boolean careAboutAllDownload) {
        String sortOrderString = null;
        if (sortCondition == 0) { // by time
            sortOrderString = MPSQLDescriptions.getSortOrder_ByTime(context, 2, careAboutAllDownload);
        }else if (sortCondition == 1) { // by time in ascending
            sortOrderString = MPSQLDescriptions.getSortOrder_ByTime(context, 1, careAboutAllDownload);
        }
        return sortOrderString;
    }

}
