/*
 * Keeps, for each item key, the adapter position and left offset of a strip's first visible child,
 * so a strip can go back to where it was. setScrollPosRecord creates or updates an entry,
 * getScrollPosRecord reads it, and reset trims the map to a given set of keys.
 */
package com.htc.album.TabPluginDevice.timeline;

import java.util.ArrayList;
import java.util.HashMap;

public class TimelineScrollPosRecorder {

    private HashMap<String, ScrollPosRecord> mScrollPosMap = new HashMap<String, ScrollPosRecord>();

    /**
     * Keeps only the listed keys; a listed key with no earlier record maps to null, which reads
     * the same as absent. A null or empty list clears everything. For example, {a, b} reset with
     * [b, c] becomes {b: old b, c: null}.
     */
    public void reset(ArrayList<String> visibleItemKeys) {
        if (visibleItemKeys != null && visibleItemKeys.size() > 0) {
            int size = visibleItemKeys.size();
            HashMap<String, ScrollPosRecord> newScrollPosMap = new HashMap<String, ScrollPosRecord>(size);

            for (int i = 0; i < size; i++) {
                String key = visibleItemKeys.get(i);
                ScrollPosRecord record = mScrollPosMap.get(key);
                newScrollPosMap.put(key, record);
            }
            mScrollPosMap = newScrollPosMap;
        } else {
            mScrollPosMap.clear();
        }
    }

    public ScrollPosRecord getScrollPosRecord(String key) {
        return mScrollPosMap.get(key);
    }

    /**
     * A null key is ignored. An existing record is updated in place, so any caller that holds it
     * sees the new values.
     */
    public void setScrollPosRecord(String key, int firstVisibleItemPos, int firstVisibleItemLeft) {
        if (key != null) {
            ScrollPosRecord record = mScrollPosMap.get(key);
            if (record == null) {
                record = new ScrollPosRecord(firstVisibleItemPos, firstVisibleItemLeft);
            } else {
                record.setFirstVisibleItemLeft(firstVisibleItemLeft);
                record.setFirstVisibleItemPos(firstVisibleItemPos);
            }
            mScrollPosMap.put(key, record);
        }
    }

    public void removeRecord(String key) {
        if (key != null) {
            mScrollPosMap.remove(key);
        }
    }

    /**
     * Mutable pair of an adapter position and the pixel left edge of the child at that position.
     */
    public static class ScrollPosRecord {
        private int mFirstVisibleItemPos = 0;
        private int mFirstVisibleItemLeft = 0;

        public ScrollPosRecord(int firstVisibleItemPos, int firstVisibleItemLeft) {
            mFirstVisibleItemPos = firstVisibleItemPos;
            mFirstVisibleItemLeft = firstVisibleItemLeft;
        }

        public void setFirstVisibleItemPos(int firstVisibleItemPos) {
            mFirstVisibleItemPos = firstVisibleItemPos;
        }

        public void setFirstVisibleItemLeft(int firstVisibleItemLeft) {
            mFirstVisibleItemLeft = firstVisibleItemLeft;
        }

        public int getFirstVisibleItemPos() {
            return mFirstVisibleItemPos;
        }

        public int getFirstVisibleItemLeft() {
            return mFirstVisibleItemLeft;
        }
    }

}
