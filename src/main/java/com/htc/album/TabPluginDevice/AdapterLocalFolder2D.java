/*
 * Two-dimensional variant of the local album adapter that adds a landscape layout. When the
 * background list is ready, it inserts a labelled separator before the first regular or cloud
 * album, unless that album comes first. After each load or removal it rebuilds the row mappings
 * from mList with ListViewItemLayoutMapper. In landscape, getCount returns rows instead of items,
 * and isEnabled maps a row to its first item to disable separator rows. The loading dialog shows
 * only when there is no buffered list and no preload cache file.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;

import com.htc.album.AlbumUtility.ListViewItemLayoutMapper;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.R;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutMapper;

import java.util.ArrayList;

public class AdapterLocalFolder2D extends AdapterLocalFolder implements IListViewLayoutMapper {

    private boolean mIsLandScape = false;
    private int mRowCountLandscape = 0;


    /**
     * The landscape row-to-item and item-to-row maps are replaced by clones on each
     * computeLayoutMapper run, and keep their old contents when the mapper returns null.
     */
    private SparseArray<ListViewItemLayoutMapper.ItemIndexList> mLandscapeRow2ItemIndexer = new SparseArray<ListViewItemLayoutMapper.ItemIndexList>();
    private SparseArray<ListViewItemLayoutMapper.RowIndex> mLandscapeItem2RowIndexer = new SparseArray<ListViewItemLayoutMapper.RowIndex>();

    public AdapterLocalFolder2D(Activity activity, Handler handler, int collectionType,
            int filter, Bundle externalParams,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(activity, handler, collectionType, filter, externalParams, collectionManager);
    }

    @Override
    protected CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context,
            Bundle externalParams) {
        return new AlbumsCollectionManager(context);
    }

    /**
     * The only work done here is the optional separator insertion; the inherited behaviour is not
     * invoked.
     */
    @Override
    public synchronized void onBackgroundListReadyNotify(ArrayList<AlbumCollection> backgroundList) {
        if (enableVirtualAlbumsSeparator()) {
            addVirtualAlbumsSeparator(backgroundList);
        }
    }
    
    @Override
    protected void onLoadDataEnd(Integer flags) {
        // The mapping is rebuilt before the base end-of-load handling runs, so that handling sees
        // the new row count.
        computeLayoutMapper();
        super.onLoadDataEnd(flags);
    }

    @Override
    public void removeItem(int pos) {
        super.removeItem(pos);
        // Runs after the parent has removed the item and any edge separator, so the rows match the
        // final list.
        computeLayoutMapper();
    }
    
    @Override
    public void removeItem(String targetCollectionType, String targetID) {
        super.removeItem(targetCollectionType, targetID);
        computeLayoutMapper();
    }
    
    private void computeLayoutMapper() {
        ListViewItemLayoutMapper headerMapper = new ListViewItemLayoutMapper();
        // Built from mList, the displayed list, not from mBufferList.
        headerMapper.setupLayout(mList, 1, 2);

        mRowCountLandscape = headerMapper.findRowCount(true);
        
        SparseArray<ListViewItemLayoutMapper.ItemIndexList> tmpSR = headerMapper.getLandscapeRow2ItemIndexer();

        if(tmpSR != null) {
            // clear() empties the old map before the field points at a clone, so anyone still
            // holding the previous reference sees an empty map.
            mLandscapeRow2ItemIndexer.clear();
            mLandscapeRow2ItemIndexer = tmpSR.clone();
        }

        SparseArray<ListViewItemLayoutMapper.RowIndex> tmpSR2 = headerMapper.getLandscapeItem2RowIndexer();

        if (tmpSR2 != null) {
            mLandscapeItem2RowIndexer.clear();
            mLandscapeItem2RowIndexer = tmpSR2.clone();
        }
    }

    protected boolean enableVirtualAlbumsSeparator() {
        return true;        
    }
    
    /**
     * Add the separator between the virtual albums collection and the regular albums
     * collection.
     */
    private void addVirtualAlbumsSeparator(ArrayList<AlbumCollection> backgroundList) {        
        if (backgroundList != null) {
            // Stops at the first album that counts as regular: source type 2 or 4, or source type
            // 0 that is a regular bucket or a cloud album. Everything before it is treated as the
            // virtual albums. Example: [Camera, Favorites, Holiday] with Holiday regular gets the
            // separator at index 2, and if no album matches, none is added.
            for (int i = 0, size = backgroundList.size() ; i < size; i++) {
                AlbumCollection ac = backgroundList.get(i);
                if (ac != null) {
                    String cType = ac.getDataCollectionType();
                    if (2 == ac.getSourceType()
                            || 4 == ac.getSourceType()
                            || (0 == ac.getSourceType()
                                    && ("collection_regular_bucket".equals(cType) || ac.isCloud()))) {
                        if (i == 0) {
                             /*
                              * If it's the first one, that means those are all the regular albums/cloud gallery.
                              * And there is no system gallery, so no need to separate them. 
                              */
                            return;
                        } else {
                            if (mContext != null) {
                                // Without a context nothing is inserted, but the method still
                                // returns after the first match.
                                AlbumSeparatorCollection albumSC = new AlbumSeparatorCollection(mContext);
                                String more = mContext.getResources().getString(R.string.virtual_albums_separator);
                                String upperMore = HtcConfigurationHelper.toUpperCase(mContext, more);
                                albumSC.setDisplayName(upperMore);
                                // Inserting shifts later items by one; the method returns right
                                // after, so the cached loop size is never used again.
                                backgroundList.add(i, albumSC);
                                
                            }
                            
                            return;
                        }
                    }
                }
            }
        }
    }
    
    @Override
    public boolean isEnabled(int position) {
        boolean isEnable = true;
        int dataIdx = position;
        // In portrait the position is already a data index. In landscape it is a row number,
        // mapped to the first item index of that row. Example: if row 3 holds items 5 and 6, item
        // 5 is checked. A row with no entry falls back to using the row number as the index.
        if (mIsLandScape) {
            ListViewItemLayoutMapper.ItemIndexList iil = null;
            SparseArray<ListViewItemLayoutMapper.ItemIndexList> mapper = getRow2ItemIndexMapper();
            if (mapper != null) {
                iil =  mapper.get(position);
            }
            if (iil != null) {
                dataIdx = iil.get(0);
            }
        }
                
        AlbumCollection obj = (AlbumCollection) getItem(dataIdx);
        
        if (obj instanceof AlbumSeparatorCollection) {
            isEnable = false;
        }

        return isEnable;
    }

    @Override
    public SparseArray<ListViewItemLayoutMapper.ItemIndexList> getRow2ItemIndexMapper() {
        return mLandscapeRow2ItemIndexer;
    }

    
    @Override
    public SparseArray<ListViewItemLayoutMapper.RowIndex> getItem2RowIndexMapper() {
        return mLandscapeItem2RowIndexer;
    }

    @Override
    public int getCount() {
        // In landscape the list shows rows, so getDataCount gives the real item count.
        return mIsLandScape ? mRowCountLandscape : super.getCount();
    }

    @Override
    public int getDataCount() {
        return super.getCount();
    }
    
    @Override
    public String getIdentity() {
        return "AdapterLocalFolder2D";
    }

    @Override
    public boolean isLandScape() {
        return mIsLandScape;
    }

    @Override
    public void setLandScape(boolean isLandScape) {
        mIsLandScape = isLandScape;
    }

    @Override
    protected boolean showSceneLoadingDialog() {
        boolean show = false;

        if (null == mBufferList) { // when using cache, mBufferList != null
            // Reached only without a buffered list; the dialog then shows only when the level-7
            // cache file, the one the preload cache uses, is absent.
            boolean isCacheExist = AlbumCacher.isFileCacheExist(mContext,
                    "local",
                    "local",
                    7);
            if (!isCacheExist) {
                show = true;
            }
        }
        return show;
    }
}
