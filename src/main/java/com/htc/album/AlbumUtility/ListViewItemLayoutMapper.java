/*
 * Arranges a flat list of items into grid rows of a fixed maximum width, for both portrait and
 * landscape, and keeps each AlbumSeparatorCollection item alone on its own row. For each
 * orientation it builds two lookups: one from row index to the item indexes on that row, and one
 * from item index to its row and its position within the row. The public setupLayout clears all
 * state, then lays out portrait and then landscape from the same list; findRowCount and the
 * landscape getters read the result. With maximum 2 and the list [separator, a, b, c, separator,
 * d], the rows are {0}, {1,2}, {3}, {4}, {5}, five in all, and item 2 maps to row 1, position 1.
 */
package com.htc.album.AlbumUtility;

import android.util.SparseArray;

import com.htc.album.TabPluginDevice.AlbumSeparatorCollection;

import java.util.ArrayList;
import java.util.List;

public class ListViewItemLayoutMapper {
    private int mRowCountPortrait = 0;
    private int mRowCountLandscape = 0;
    /**
     * These lookups are replaced, not refilled, by each layout pass, so a reference taken from a
     * getter before a later setupLayout keeps pointing at the old layout.
     */
    protected SparseArray<ItemIndexList> mPortraitRow2ItemIndexer = new SparseArray<ItemIndexList>();
    protected SparseArray<ListViewItemLayoutMapper.RowIndex> mPortraitItem2RowIndexer = new SparseArray<ListViewItemLayoutMapper.RowIndex>();
    protected SparseArray<ItemIndexList> mLandscapeRow2ItemIndexer = new SparseArray<ItemIndexList>();
    protected SparseArray<ListViewItemLayoutMapper.RowIndex> mLandscapeItem2RowIndexer = new SparseArray<ListViewItemLayoutMapper.RowIndex>();
    
    /**
     * Where an item sits: mViewIndex is its row, and mChildViewIndex is its position, counted from
     * 0, within that row.
     */
    public class RowIndex {
        public int mViewIndex = -1;
        public int mChildViewIndex = 0;
        
        RowIndex (int viewIndex, int childViewIndex) {
            mViewIndex = viewIndex;
            mChildViewIndex = childViewIndex;
        }
    }
    
    /**
     * Item indexes on one row, in list order.
     */
    public class ItemIndexList {
        private List<Integer> mItemIndexes = null;
        
        ItemIndexList (List<Integer> itemIndexes) {
            mItemIndexes = itemIndexes;
        }
        
        /**
         * Returns 0 and logs a warning when the list is null or the index lies outside 0 to
         * size-1.
         */
        public int get (int index) {
            int idx = 0;
            if (mItemIndexes != null && index >= 0 && index < mItemIndexes.size()) {
                idx = mItemIndexes.get(index).intValue();
            } else { 
                Log.w("ListViewItemLayoutMapper", "[ListViewItemLayoutMapper][ItemIndexList][get] : list is null or index out of bounds");
            }
            return idx;
        }
        
        public int size () {
            int size = 0;
            if (mItemIndexes != null) {
                size = mItemIndexes.size();
            }
            return size;
        }
    }
    
    /**
     * Both orientations are rebuilt on every call. A null or empty list leaves both counts at 0
     * and all lookups empty after the reset.
     */
    public void setupLayout (List<?> list, int maxItemNumInPortraitRow, int maxItemNumInLandscapeRow) {
        reset();
        setupLayout(list, maxItemNumInPortraitRow, false);
        setupLayout(list, maxItemNumInLandscapeRow, true);
    }
    
    private final void reset () {
        mRowCountPortrait = 0;
        mRowCountLandscape = 0;
        mPortraitRow2ItemIndexer.clear();
        mPortraitItem2RowIndexer.clear();
        mLandscapeRow2ItemIndexer.clear();
        mLandscapeItem2RowIndexer.clear();
    }
    
    public SparseArray<ItemIndexList> getLandscapeRow2ItemIndexer () {
        return mLandscapeRow2ItemIndexer;
    }
    
    public SparseArray<ListViewItemLayoutMapper.RowIndex> getLandscapeItem2RowIndexer () {
        return mLandscapeItem2RowIndexer;
    }
    
    /**
     * When a row holds one item or fewer, each item is its own row, so only the count is set to
     * the item count and both lookups stay empty from the reset. Otherwise the list is walked
     * once: each pass starts a row at the current item, then pulls following items into it until
     * the row is full, the list ends or a separator comes next.
     */
    @SuppressWarnings("unused")
    private final void setupLayout (List<?> list, int maxItemInRow, boolean isLandscape) {
        if (list == null || list.size() <= 0) {
            Log.w("ListViewItemLayoutMapper", "[ListViewItemLayoutMapper][setupLayout] : No list");
            return;
        }
        int nItemSum = list.size();
        if (1 >=  maxItemInRow) {
            Log.d("ListViewItemLayoutMapper", "[HTCAlbum][ListViewItemLayoutMapper][setupLayout] : No need to setup layout...");
            if (isLandscape) {
                mRowCountLandscape = nItemSum;
            } else {
                mRowCountPortrait = nItemSum;
            }
            return;
        }
        
        SparseArray<ItemIndexList> row2ItemIndexer = new SparseArray<ItemIndexList>();
        SparseArray<ListViewItemLayoutMapper.RowIndex> item2RowIndexer = new SparseArray<ListViewItemLayoutMapper.RowIndex>();
        int rowIndex            = 0;
        int itemIndex           = 0;
        int rowChildIndex       = 0;
        int newItemIndex        = 0;
        int remainItemSumInRow  = 0;
        
        for (itemIndex = 0; itemIndex < nItemSum; itemIndex ++) {
            List<Integer> itemIndexList = new ArrayList<Integer>();
            // A separator always occupies a row of its own
            if (list.get(itemIndex) instanceof AlbumSeparatorCollection) {
                rowChildIndex = 0;
                itemIndexList.add(itemIndex);
                item2RowIndexer.append(itemIndex, new RowIndex(rowIndex, rowChildIndex));
                row2ItemIndexer.append(rowIndex, new ItemIndexList(itemIndexList));
                rowIndex ++;
                continue;
            }
            
            rowChildIndex = 0;
            itemIndexList.add(itemIndex);
            item2RowIndexer.append(itemIndex, new RowIndex(rowIndex, rowChildIndex));
            // The row's first item is already placed, so up to maxItemInRow - 1 more are added.
            // The inner loop advances itemIndex itself, and the outer loop's increment then moves
            // past the last item placed.
            remainItemSumInRow = maxItemInRow - 1;
            for (rowChildIndex = 0; rowChildIndex < remainItemSumInRow; rowChildIndex ++) {
                newItemIndex = itemIndex + 1;
                // Stopping before a separator leaves the row short; in the example above, item c
                // ends up alone on row 2.
                if ((newItemIndex >= nItemSum) || (list.get(newItemIndex) instanceof AlbumSeparatorCollection)) {
                    break;
                }
                
                itemIndex = newItemIndex;
                itemIndexList.add(itemIndex);
                item2RowIndexer.append(itemIndex, new RowIndex(rowIndex, rowChildIndex+1));
            }
            row2ItemIndexer.append(rowIndex, new ItemIndexList(itemIndexList));
            rowIndex ++;
        }
        
        // Count and lookups are stored together at the end, for the orientation just built.
        if (isLandscape) {
            mRowCountLandscape = rowIndex;
            mLandscapeRow2ItemIndexer = row2ItemIndexer;
            mLandscapeItem2RowIndexer = item2RowIndexer;
        } else {
            mRowCountPortrait = rowIndex;
            mPortraitRow2ItemIndexer = row2ItemIndexer;
            mPortraitItem2RowIndexer = item2RowIndexer;
        }
    }
    
    /**
     * Returns the number of rows built by the last setupLayout, or the item count when that
     * orientation has at most one item per row.
     */
    public int findRowCount (boolean isLandScape) {
        return (isLandScape ? mRowCountLandscape : mRowCountPortrait);
    }
 
}
