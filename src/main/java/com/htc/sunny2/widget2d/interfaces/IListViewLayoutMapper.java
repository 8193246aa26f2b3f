/*
 * Maps data items to list rows and rows back to items as sparse arrays, with an orientation flag
 * that can be forced.
 */
package com.htc.sunny2.widget2d.interfaces;

import android.util.SparseArray;

import com.htc.album.AlbumUtility.ListViewItemLayoutMapper;

public interface IListViewLayoutMapper {
  boolean isLandScape();
  int getDataCount();
  SparseArray<ListViewItemLayoutMapper.RowIndex> getItem2RowIndexMapper();
  SparseArray<ListViewItemLayoutMapper.ItemIndexList> getRow2ItemIndexMapper();
  void setLandScape(boolean forcelandScape);
}
