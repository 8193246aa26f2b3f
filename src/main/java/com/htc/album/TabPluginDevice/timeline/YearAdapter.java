/*
 * TimelineAdapter variant at year granularity, with level 3 and cache key "year". It has one
 * fast-scroll section per adapter item, so sections and positions map one to one. createSections
 * builds a year label from each collection's time. It returns null rather than a partial array
 * when an item is null or an exception occurs.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.Adapter;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.DateTimeManager;

public class YearAdapter extends TimelineAdapter {
    public YearAdapter(Activity context, Handler uiHandler, int mode, int filterType,
            Bundle args, CollectionManager<? extends AlbumCollection> collectionMgr) {
        super(context, uiHandler, mode, filterType, args, collectionMgr);
    }

    @Override
    public String getIdentity() {
        return "YearAdapter";
    }

    @Override
    protected String getCacheUID() {
        return "year";
    }

    @Override
    public int getLevel() {
        return 3;
    }

    @Override
    public int getPositionForSection(int section) {
        // Identity mapping: section 4 is position 4, matching one label per item.
        return section;
    }

    @Override
    public int getSectionForPosition(int position) {
        return position;
    }

    @Override
    public Object[] getSections() {

        return createSections(mContext, this);
    }

    public static Object[] createSections(final Context cxt, final Adapter adapter){
        // Null context or adapter yields null sections.
        if (null == cxt || null == adapter) {
            return null;
        }

        String[] sections = null;

        int items = adapter.getCount();

        // Zero items leaves sections null, not an empty array.
        if (items > 0) {
            sections = new String[items];

            try {
                for (int i = 0; i < items; i++) {
                    GalleryCollection col = (GalleryCollection)adapter.getItem(i);
                    if (col != null) {
                        sections[i] = DateTimeManager.getYearString(cxt, col.getTime());
                    } else {
                        // A null item discards all labels, since a partial array would misalign
                        // sections with positions.
                        sections = null;
                        break;
                    }
                }
            } catch (Exception e) {
                // Also catches a ClassCastException when an item is not a GalleryCollection.
                Log.w("YearAdapter", "[createSections] Unexpected Exception" + e.getMessage(), e
                        .fillInStackTrace());
                sections = null;
            }
        }

        return sections;
    }
}
