/*
 * Shows gallery media in a list whose rows, in landscape, can hold more than one media item, and
 * feeds bitmaps into those rows from a media cache manager. In landscape, two sparse maps from the
 * adapter translate between list rows and data indices: row to item-index list, and item to row
 * plus child slot. In portrait, a row and a data index are the same number. getView binds media
 * into row views. The cache manager's update and release callbacks locate the visible row and cell
 * for a data index and push the bitmap into it. Scroll callbacks keep mStartRowIndex on the first
 * visible row and restart precaching there.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.htc.album.AlbumUtility.ListViewItemLayoutMapper;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.widget2d.interfaces.IAlbumViewBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutMapper;
import com.htc.sunny2.widget2d.listview.ListViewBase;

/**
 * Registers itself as the cache manager's bitmap listener, so bitmap callbacks arrive as data
 * indices that must be mapped back to visible rows.
 */
public class LocalFolderView extends ListViewBase implements MediaCacheManager.IBitmapRetrieverListener{
	/**
	 * Set by setAdapter. It is the only source of the orientation flag and the two index maps;
	 * when it is null, every mapping method falls back to identity.
	 */
	protected IListViewLayoutMapper     mAdapter     = null;
	/**
	 * Row position to the data indices shown in that row; read only when the adapter reports
	 * landscape or when getDataIndex is forced.
	 */
	protected SparseArray<ListViewItemLayoutMapper.ItemIndexList> mRow2ItemIndexMapper = null;
	/**
	 * Data index to its row position and child slot within the row; used for finding a visible
	 * cell and for isRightItem.
	 */
	protected SparseArray<ListViewItemLayoutMapper.RowIndex>		mItem2RowIndexMapper = null;
	protected IMediaCacheManager mCacheManager = null;
	
    public LocalFolderView(Context context, ILayoutBinderPrototype prototype) 
    {
        super(context, prototype);
    }
    
    /**
     * Passing null leaves the old manager unaware of this view; it still holds this view as its
     * listener.
     */
    public void setCacheManagerReference(IMediaCacheManager cacheManager){
    	mCacheManager = cacheManager;
    	if(mCacheManager!=null)
    		mCacheManager.setOnBitmapRetrieverListener(this);
    }
    
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = getContext();
		ILayoutBinderPrototype prototype = mAdapterViewPrototype;
        if (null == prototype) { //defensive code
            Log.w2("LocalFolderView", "[HTCAlbum][LocalFolderView][getView] skip 1: ", position);
            return new View(context);
        }
        // based on list layout
        View view = convertView;
        // Type 1 is a separator row holding a single media item; types 0 and 2 are media rows that
        // may hold several cells.
        int viewType = this.getItemViewType(position);
        int mediaIndex = this.getDataIndex(position);
        if(viewType!=1){
        	IAlbumViewBinder albumViewBinder;
        	// A recycled view is detached and reset before rebinding, so stale media from its
        	// previous row does not remain.
        	if (convertView != null && convertView instanceof IAlbumViewBinder){
        		albumViewBinder = (IAlbumViewBinder)convertView;
        		albumViewBinder.removeFromParent();
        		albumViewBinder.reset();
        	}else{
        		albumViewBinder = (IAlbumViewBinder)prototype.onCreateViewItem(position,viewType);
        		view = albumViewBinder.getMainView();
        	}
        	// Cells are filled from consecutive data indices starting at the row's first index.
        	// For a row mapped to [4,5], cell 0 gets item 4 and cell 1 gets item 5.
        	int rowCellCount = getRowCellCount(position);
        	albumViewBinder.setSingleItem(rowCellCount==1);
        	for(int i=0;i<rowCellCount;i++){
        		if(i>0)
        			mediaIndex += 1;
        		int indexInList = mediaIndex;
        		GalleryMedia media = prototype.getMediaAt(indexInList);
                if (null != media) {
                	GalleryBitmapDrawable gbd = null;
                	// Without a cache manager the media is bound with a null drawable, and the
                	// bitmap can only arrive later through onBitmapUpdate.
                	if(mCacheManager != null){
                		gbd = mCacheManager.getBitmap(indexInList);
                	}
                	media.setGalleryBitmapDrawableState(gbd);
                	albumViewBinder.setSubPosition(i, indexInList);
                	albumViewBinder.bindMedia(context,i, media,gbd);
                }
        	}
        } else{
        	ILayoutBinder itemRow;
        	if (convertView != null && convertView instanceof ILayoutBinder){
        		itemRow = (ILayoutBinder)convertView;
        		itemRow.removeFromParent();
        		itemRow.reset();
        	}else{
        		itemRow = prototype.onCreateViewItem(position,viewType);
        		view = itemRow.getMainView();
        	}
        	
        	GalleryMedia media = prototype.getMediaAt(mediaIndex);
            if (null != media) {
            	// A separator is bound with the row position instead of a cell index, and without
            	// a drawable.
            	itemRow.bindMedia(context, position, media, null);
            }
        	
        }
		return view;
	}

    @Override
    public void setAdapter(SceneAdapter sceneAdapter) {
        super.setAdapter(sceneAdapter);
  
        // The adapter must implement IListViewLayoutMapper, or this cast throws.
        if(sceneAdapter!=null)
        	mAdapter = (IListViewLayoutMapper)sceneAdapter;
        else
        	mAdapter = null;

        if(mAdapter!=null) {
        	mRow2ItemIndexMapper = mAdapter.getRow2ItemIndexMapper();
        	mItem2RowIndexMapper = mAdapter.getItem2RowIndexMapper();
        }
	}
    
    /**
     * Call this after the adapter rebuilds its row maps, so this view does not keep reading the
     * old map instances.
     */
    public void resetIndexMapper(){
    	if(mAdapter!=null) {
        	mRow2ItemIndexMapper = mAdapter.getRow2ItemIndexMapper();
        	mItem2RowIndexMapper = mAdapter.getItem2RowIndexMapper();
        }
    }
    

	/**
	 * Re-setting the adapter forces the list to rebuild its rows for the new layout.
	 * mStartRowIndex then changes meaning with the orientation: in landscape a stored data index
	 * becomes a row position, and in portrait a row becomes its first data index.
	 */
	public void onConfigMainViewLayout(Configuration config) {
		if(mAdapter instanceof BaseAdapter){
			super.setAdapter((BaseAdapter)mAdapter);
		}
		
        if (Configuration.ORIENTATION_LANDSCAPE == config.orientation) {
            mStartRowIndex = getListItemPosition(mStartRowIndex);
            if(mCacheManager != null) {
            	// Forced lookup turns the new landscape row back into its first data index, so
            	// precaching starts at the item actually shown at the top.
            	int index = getDataIndex(mStartRowIndex, true);
            	mCacheManager.startPrecacheAt(index, false);
            }
        } else { //ORIENTATION_PORTRAIT
            // Forced lookup reads the landscape row map even though the adapter now reports
            // portrait. Without it, the old row number would be used unchanged as a data index.
            mStartRowIndex = getDataIndex(mStartRowIndex,true);
        }
		setSelection(mStartRowIndex);
	}
	
	@Override
	public int getFirstVisibleViewPosition(){
		int ret = 0;
		if(mAdapter==null)
			return 0;
        int pos = getFirstVisiblePosition();
        // Returns the first data index of the first visible row, not the row position itself.
        ret = getDataIndex(pos);
        
        return ret;
	}

	@Override
	public int getLastVisibleViewPosition(){
		if(mAdapter==null)
			return 0;
		int ret = 0;
		int pos = getLastVisiblePosition();
		ret = getDataIndex(pos);
		// The index is increased by only one, so a visible last row [8,9] yields 9. This matches
		// rows of at most two cells.
		if(getRowCellCount(pos)>1){
			ret++;
		}
		return ret;
	}
	
	@Override
	public View getVisibleChildViewAt(int position){
		View ret = null;
		if (null == mAdapter || position < 0)
        {
			return null;
        }
		// The data index becomes a row position, then a child index relative to the first visible
		// row. Data index 7 in row 3, with row 2 first visible, gives child 1.
		int index = getListItemPosition(position);
        int indexInList = index - getFirstVisiblePosition();
        View v = getChildAt(indexInList);
        if(v instanceof ILayoutBinder){
            ILayoutBinder itemRow = (ILayoutBinder)v;
        	if(itemRow!=null){
        		int identity = itemRow.viewIdentity();

        		// Identity 2 rows are returned whole. Otherwise, if the row implements
        		// IListViewLayoutBinder, the left or right sub view is chosen by the item's slot
        		// in the row.
        		if(2 == identity){
        			ret = itemRow.getMainView();
        		}
        		else {
        			if(itemRow instanceof IListViewLayoutBinder)
		        		ret = (isRightItem(position))? ((IListViewLayoutBinder)itemRow).getSubView(1):((IListViewLayoutBinder)itemRow).getSubView(0);
        		}
        	}
        }
		

        return ret;
	}
    
	@Override
	public void onBitmapUpdate(int position, GalleryBitmapDrawable draw,
			int deviceWidth, int deviceHeight,int quality) {
        if (null == mAdapter || position < 0)
        {
            return;
        }
        // Rows that are not currently visible give a child index out of range, and the null or
        // type check below then drops the update.
        int index = getListItemPosition(position);
        int indexInList = index - getFirstVisiblePosition();
        View v = getChildAt(indexInList);
        if(v!=null && (v instanceof IListViewLayoutBinder) ){
        	IListViewLayoutBinder itemRowView = (IListViewLayoutBinder)v;
        	ILayoutBinderPrototype prototype = mAdapterViewPrototype;
        	if (prototype == null) {
				Log.w("LocalFolderView", "[HTCAlbum][LocalFolderView][onBitmapUpdate] skip 1: "+position);
				return;
			}
        	GalleryMedia media = prototype.getMediaAt(position);
        	if (media == null) {
				return;
			}
            // The media keeps the drawable state, so a later getView rebind reflects it.
            media.setGalleryBitmapDrawableState(draw);
            int subPosition = 0;
            // For identity 0 rows the cell is 0 or 1 from the item's slot. Identity 1 rows take
            // the raw data index as their sub position. Any other identity uses cell 0.
            if(itemRowView.viewIdentity()==0)
	        {
	            if(isRightItem(position)) {
	                subPosition = 1;
	            } else {
	                subPosition = 0;
	            }
	        }
            else if(1 == itemRowView.viewIdentity())
            {
            	subPosition = position;
            }
            itemRowView.onBitmapUpdateAt(subPosition,draw,media,quality);	
        }

	}

	

	@Override
	public void onBitmapReleased(int position,int quality) {
		// Uses the same row, child and cell lookup as onBitmapUpdate, without touching the media
		// object.
		if (null == mAdapter || position < 0)
	    {
	        return;
	    }
	    int index = getListItemPosition(position);
	    int indexInList = index - getFirstVisiblePosition();
	    View v = getChildAt(indexInList);
	    if(v!=null && (v instanceof IListViewLayoutBinder) ){
	    	IListViewLayoutBinder itemRowView = (IListViewLayoutBinder)v;
            int subPosition = 0;
            if(itemRowView.viewIdentity()==0)
	        {
	            if(isRightItem(position)) {
	                subPosition = 1;
	            } else {
	                subPosition = 0;
	            }
	        }
	        else if(1 == itemRowView.viewIdentity())
	        {
                subPosition = position;
	        }
	        itemRowView.onBitmapReleasedAt(subPosition);
	    }		
	}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    	super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

    	// Precaching restarts only when the first visible row changes, not on every scroll frame
    	// within a row.
    	if(mStartRowIndex !=firstVisibleItem){
    		// Converts the row to its first data index, because the cache manager works in data
    		// indices.
    		int index = getDataIndex(firstVisibleItem);
    		if(mCacheManager != null){
    			mCacheManager.startPrecacheAt(index, true);
    		}
    		
    		mStartRowIndex = firstVisibleItem;
    	}
    }

    @Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
		if(mCacheManager!=null)
			mCacheManager.setScrollState(scrollState);
	}
    
    
    @Override
    protected void release(){
    	super.release();
    	// Drops the reference only; the cache manager still holds this view as its listener.
    	mCacheManager = null;
    }

	@Override
	protected ContextMenu.ContextMenuInfo getContextMenuInfo() {
		// The menu info carries the stored menu position with an id of 0.
		return new AdapterView.AdapterContextMenuInfo(this, mContextMenuPosition, 0);
	}
	
	/**
	 * In landscape a row maps to its first data index, falling back to the row number when the row
	 * has no entry. Otherwise the position is returned unchanged.
	 */
	protected int getDataIndex(int itemPosition){
		if(mAdapter!=null){			
			if ((mAdapter.isLandScape()) ) {
		        ListViewItemLayoutMapper.ItemIndexList list = mRow2ItemIndexMapper.get(itemPosition);
		        if(list!=null){	        	
		        		return list.get(0);
		        }
		        else
		        	return itemPosition;
			}
			else
				return itemPosition;
		}
        return itemPosition;
	}
	
	/**
	 * With force set, the row map is read even when the adapter reports portrait. Without force,
	 * this behaves like the single-argument overload.
	 */
	public int getDataIndex(int itemPosition,boolean force){
		int ret = itemPosition;
		if(mAdapter!=null){
			if(force){
				ListViewItemLayoutMapper.ItemIndexList list = mRow2ItemIndexMapper.get(itemPosition);
				if(list!=null){	        	
		        	return list.get(0);
		        }
		        else
			        ret = itemPosition;
			}
			else 
				ret = getDataIndex(itemPosition);
		}
		return ret;
	}
	
	/**
	 * Gives the number of items in a landscape row. Portrait rows, unmapped rows and a missing
	 * adapter all count as 1.
	 */
	public int getRowCellCount(int itemPosition){
		int ret = 1;
		if(mAdapter!=null){
			if ((mAdapter.isLandScape()) ) {
		        ListViewItemLayoutMapper.ItemIndexList list = mRow2ItemIndexMapper.get(itemPosition);
		        if(list!=null)	        	
		        	return list.size();
		        else
		        	return ret;
			}
			else
				return ret;
		}
		return ret;
	}
	
	/**
	 * The inverse of getDataIndex: a data index becomes the row holding it in landscape. Unmapped
	 * indices are returned unchanged.
	 */
	public int getListItemPosition(int dataIndex){
		if(mAdapter!=null){
			if ((mAdapter.isLandScape()) ) {
		        ListViewItemLayoutMapper.RowIndex rowIndex = mItem2RowIndexMapper.get(dataIndex);
		        if(rowIndex!=null)
		        	return rowIndex.mViewIndex;
			}
		}
		return dataIndex;
	}
	
	/**
	 * True only in landscape, for items whose child slot in their row is greater than 0.
	 */
	public boolean isRightItem(int dataIndex){
		boolean ret = false;
		if(mAdapter!=null){
			if ((mAdapter.isLandScape()) ) {
				ListViewItemLayoutMapper.RowIndex rowIndex = mItem2RowIndexMapper.get(dataIndex);
		        if(rowIndex!=null)
		        	return rowIndex.mChildViewIndex>0;
			}
		}
		return ret;
	}
	
	@Override
	public int getItemViewType(int position) {
		int ret = 0;
		if(mAdapter!=null){			
			if ((mAdapter.isLandScape()) ) {
				ret = 2;
			}
			
		}
		// The type is decided by the row's first media item. A separator cover overrides both 0
		// and 2.
		int index = getDataIndex(position);
        ILayoutBinderPrototype prototype = mAdapterViewPrototype;
        if (null == prototype) { //defensive code
            return ret;
        }
        GalleryMedia media = prototype.getMediaAt(index);
        if(media!=null&&media instanceof CoverMedia){
        	GalleryCollection collection = ((CoverMedia)media).getCollection();
        	if(collection!=null&&collection instanceof AlbumSeparatorCollection){
        		ret = 1;
        	}
        }
		return ret;
	}
	
	
	@Override
	public int getViewTypeCount() {
		return 3;
	}

}
