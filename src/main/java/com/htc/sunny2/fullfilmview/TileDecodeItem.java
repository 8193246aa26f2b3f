/*
 * Describes one image tile to decode: its source path, index, level, the tile rectangle and a
 * bordered source rectangle, plus the decoded Bitmap or Texture and a priority. Items order by
 * priority and then by creation sequence, so a priority queue hands out lower priority values
 * first and equal ones in creation order.
 */
package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;

import com.htc.sunny2.Texture;

import java.util.concurrent.atomic.AtomicLong;

public class TileDecodeItem implements Comparable<TileDecodeItem> {
    public String pathName;
    public int      index;
    public int      level;
    // region
    public int      left;
    public int      top;
    public int      right;
    public int      bottom;
    // border
    public int      leftBorder;
    public int      topBorder;
    public int      rightBorder;
    public int      bottomBorder;
    //texture
    public Texture texture;
    public Bitmap bitmap;
    public boolean isBitmapReused;


    public int     priority;
    // used to keep same priority items in FIFO order
    static final AtomicLong seq = new AtomicLong();
    public long seqNum;

    public TileDecodeItem() {
        isBitmapReused = false;
        priority = 0;
        seqNum = seq.getAndIncrement();
    }

    public TileDecodeItem(String file, int index, int level, int left, int top, int right,
            int bottom) {
        this();
        this.pathName = file;
        this.index = index;
        this.level = level;
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public TileDecodeItem(String file, int index, int subIndex, int level, int left, int top,
            int right, int bottom, int leftBorder, int topBorder, int rightBorder,
            int bottomBorder) {
        this(file, index, level, left, top, right, bottom);
        this.leftBorder = leftBorder;
        this.topBorder = topBorder;
        this.rightBorder = rightBorder;
        this.bottomBorder = bottomBorder;
    }

    public String toString() {
        return String.format("%1$s_%2$s_%3$s_%4$s_%5$s", level, left, top, right, bottom);
    }

    /**
     * Parses the five underscore-separated fields that toString writes, e.g. "1_0_256_512_768"
     * gives level 1, left 0, top 256, right 512, bottom 768. Path, index and borders stay unset,
     * and a string with fewer than five fields throws.
     */
    public static TileDecodeItem fromString(String s) {
        TileDecodeItem ret = new TileDecodeItem();
        String[] splits = s.split("_");
        ret.level = Integer.parseInt(splits[0]);
        ret.left = Integer.parseInt(splits[1]);
        ret.top = Integer.parseInt(splits[2]);
        ret.right = Integer.parseInt(splits[3]);
        ret.bottom = Integer.parseInt(splits[4]);
        return ret;
    }

    @Override
    public int compareTo(TileDecodeItem arg0) {
        // A lower priority value sorts first, and on a tie the smaller seqNum does: priority 0
        // against 1 gives -1, and equal priorities with seqNum 3 against 7 also give -1, so the
        // older item is polled first.
        return (priority <= arg0.priority)?(priority==arg0.priority?(seqNum <= arg0.seqNum?(seqNum==arg0.seqNum?0:-1):1):-1):1;
    }
}
