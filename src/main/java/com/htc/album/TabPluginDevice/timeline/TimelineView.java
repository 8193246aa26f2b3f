/*
 * ListView of timeline rows in which each list item holds several media thumbnails.
 * TimelineLayoutManager converts between flat media indexes and list-item/thumbnail positions.
 * getView recycles or creates row binders from the prototype and binds the row's first media. Once
 * attached through setCacheManagerReference, the cache manager pushes decoded or released bitmaps
 * back through onBitmapUpdate and onBitmapReleased, which route them to the visible row. Scrolling
 * computes a decode start index and asks the cache to precache from it. Both references are set
 * after construction.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.IListViewLayoutBinder;
import com.htc.sunny2.widget2d.listview.ListViewBase;

public class TimelineView extends ListViewBase implements
        MediaCacheManager.IBitmapRetrieverListener {
    private static final String TAG = "TimelineView";
	private TimelineLayoutManager mLayoutManager = null;
    private IMediaCacheManager mCacheManager = null;
    /**
     * Last precache start index; -1 lets the first scroll with a non-negative decode index trigger
     * precaching.
     */
    private int mDecodeIndex = -1;
    
    public TimelineView(Context context, ILayoutBinderPrototype layoutBinderPrototype) {
        super(context, layoutBinderPrototype);
        
        setSelector(new ColorDrawable(context.getResources().getColor(R.color.gallery_translucent_background)));
    }
    
    public void setCacheManagerReference(IMediaCacheManager cacheMgr) {
        mCacheManager = cacheMgr;
        
        if (null != mCacheManager) {
            // Registers this view so the cache delivers bitmaps to onBitmapUpdate and
            // onBitmapReleased.
            mCacheManager.setOnBitmapRetrieverListener(this);
        }
    }
	
    public void setTimelineLayoutManagerReference(TimelineLayoutManager mgr) {
		mLayoutManager = mgr;
	}
	
	@Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if(mLayoutManager!=null){
        	// A size change flags the layout manager to recompute row item heights.
        	mLayoutManager.NEED_SETUP_ITEM_HEIGHT = true;
        }
    }
	
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Context cxt = this.getContext();
        ILayoutBinderPrototype prototype = mAdapterViewPrototype;
        View finalView = null;

        if (null == prototype) {
            Log.w(TAG, "[HTCAlbum][TimelineView][getView] prototype null : " + position);

            finalView = new View(cxt);
        } else {
            IListViewLayoutBinder spriteView = null;

            // A recycled binder is detached and reset before reuse so it shows no stale media.
            if (convertView != null && convertView instanceof IListViewLayoutBinder) {
                spriteView = (IListViewLayoutBinder) convertView;
                spriteView.removeFromParent();
                spriteView.reset();
            } else {
                // Created by view type, so position 0 gets the video highlights layout.
                spriteView = (IListViewLayoutBinder) prototype.onCreateViewItem(
                        position,
                        getItemViewType(position));
                convertView = spriteView.getMainView();
            }
            
            if(mLayoutManager==null){
            	Log.w2(TAG, "[HTCAlbum][TimelineView][getView] TimelineLayoutManager null : ",position);
            	finalView = convertView;
            }else{
	            // The row's first media index is TOTAL_CELL_COUNT times the position; with 4
	            // cells, position 3 starts at media 12. Only that first media is passed to
	            // bindMedia.
	            GalleryMedia firstMedia = prototype.getMediaAt(mLayoutManager.TOTAL_CELL_COUNT*position);
	            
	            // With no media the row is returned unbound, already reset if it was recycled.
	            if (null == firstMedia) {
	                Log.w2(TAG, "[HTCAlbum][TimelineView][getView] media null : ", position);
	                finalView = convertView;
	            } else {
	                spriteView.setBindMediaDataListener(mDataBindListener);
	                spriteView.bindMedia(cxt, position, firstMedia, null);
	                finalView = convertView;
	            }
            }
        }

        return finalView;
    }
    
    public void onBitmapUpdate(int mediaIndex,GalleryBitmapDrawable bitmapDrawable, int thumbnailWidth, int thumbnailHeight, int cacheState) {
        if (mediaIndex >= 0) {
            TimelineLayoutManager layoutMgr = mLayoutManager;
            if(layoutMgr!=null){
            int listItemIndex = layoutMgr.convertToListItemIndex(mediaIndex);
            int thumbnailIndex = layoutMgr.convertToThumbnailIndex(mediaIndex);
            int first = this.getFirstVisiblePosition();
            int last = this.getLastVisiblePosition();

            // Bitmaps for rows outside the visible window are ignored. Child indexes are relative
            // to the first visible row: first=5 and listItemIndex=7 give child 2.
            if (listItemIndex >= first && listItemIndex <= last) {
                View v = this.getChildAt(listItemIndex - first);

                if (v != null && v instanceof IListViewLayoutBinder) {
                    ILayoutBinderPrototype prototype = mAdapterViewPrototype;

                    if (null != prototype) {
                        GalleryMedia media = prototype.getMediaAt(mediaIndex);

                        if (null != media) {
                            // The drawable is stored on the media object before the row is
                            // updated.
                            media.setGalleryBitmapDrawableState(bitmapDrawable);
                            ((IListViewLayoutBinder) v).onBitmapUpdateAt(thumbnailIndex, bitmapDrawable,
                                    media, cacheState);
                        }
                    }
                }
            }}
        }
    }

    public void onBitmapReleased(int mediaIndex, int cacheState) {
        if (mediaIndex >= 0) {
            TimelineLayoutManager layoutMgr = mLayoutManager;
            if(layoutMgr!=null){
                int listItemIndex = layoutMgr.convertToListItemIndex(mediaIndex);
                int first = this.getFirstVisiblePosition();
                // getChildAt returns null for an index outside the attached children, which the
                // check below covers. The row receives the flat media index, not a thumbnail
                // index.
                View v = this.getChildAt(listItemIndex - first);

                if (v != null && v instanceof IListViewLayoutBinder) {
                    ((IListViewLayoutBinder) v).onBitmapReleasedAt(mediaIndex);
                }
            }
        }
    }
	
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, 
    		int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        int topPos = 0;

        if (firstVisibleItem == 0) {
            // Only the top row's offset includes the sticky menu height.
            topPos += this.getStickyMenuHeight();
        }
        // Returns after super, so base scroll handling still runs without a layout manager.
        if (mLayoutManager == null)
        	return;
        
        View childView = getChildAt(0);
        if (childView != null) {
        	topPos += childView.getTop();
        }
    	

        // topPos is the sticky height (first row only) plus the first child's top. For example, a
        // 100 px header and top -40 give 60.
        int decodeIndex = mLayoutManager.getFirstItemDecodeIndex(firstVisibleItem, topPos);
        
        // Precaching restarts only when the decode index changes, not on every scroll event.
        // mStartRowIndex is updated only together with it.
        if (decodeIndex != mDecodeIndex) {
            if (null != mCacheManager) {
                mCacheManager.startPrecacheAt(decodeIndex, true);
            }
            mDecodeIndex = decodeIndex;
            mStartRowIndex = firstVisibleItem;
        }
    }
    
	@Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
		super.onScrollStateChanged(view, scrollState);
        if (null != mCacheManager) {
        	mCacheManager.setScrollState(scrollState);
        }
	}
    
	@Override
    protected void release() {
        super.release();
        // After release, onScroll and onScrollStateChanged skip cache calls because of their null
        // checks.
        mCacheManager = null;
    }
	
	@Override
	public int getFirstVisibleViewPosition() {
		// First visible row at cell 0 maps to a media index; the last uses CELL_COUNT. Both return
		// 0 without a layout manager.
		return mLayoutManager==null? 0 : mLayoutManager.convertToMediaCacheIndex(
				getFirstVisiblePosition(), 0);
	}
	
	@Override
	public int getLastVisibleViewPosition() {
		return mLayoutManager==null? 0 : mLayoutManager.convertToMediaCacheIndex(
				getLastVisiblePosition(), mLayoutManager.CELL_COUNT);
	}
	
	/**
	 * Returns the thumbnail view for a flat media index. It returns null for a negative index, a
	 * missing layout manager, or a row that is not attached.
	 */
	public View getVisibleChildViewAt(int index) {
	    View view = null;
	    if(index>=0){
	        TimelineLayoutManager layoutMgr = mLayoutManager;
	        if (null != layoutMgr) {

	            int listItemIndex = layoutMgr.convertToListItemIndex(index);
	            int first = getFirstVisiblePosition();
	            View v = this.getChildAt(listItemIndex - first);

	            if (null != v && v instanceof IListViewLayoutBinder) {
	                int subIndex = layoutMgr.convertToThumbnailIndex(index);
	                view = ((IListViewLayoutBinder) v).getSubView(subIndex);
	            }
	        }

	    }
        return view;
	}

    /**
     * Picks the middle visible row. With an odd count, rows 10..14 (5 rows) give focus 2, so item
     * 12. With an even count, rows 10..13 give focus 1, which moves to 2 if that row's top plus
     * its header bottom is above 0.
     */
    public int getFocusItemIndex() {
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        
        int child = last - first + 1;
        int focus = 0;
        if (child % 2 == 0) {
            focus = child / 2 - 1;
            
            View view = getChildAt(focus);
            
            if (null != view) {
                int offset = 0;
                
                // Since the item will have add another sticky header layer
                // We will calculate to get the real offset
                int top = view.getTop();
                View header = view.findViewById(R.id.timelineview_header);
                if (null != header) {
                    // Should validate the top including the header
                    offset = header.getBottom();
                }
                // See if the view is in the middle scrolling
                if ((top + offset) < 0) {
                    // Choose next index
                    focus = focus + 1;
                }
            } else {
                Log.w(TAG, "[HTCAlbum][TimelineView][getFocusItemIndex] focus view not found: " + (first + focus));
                // A missing child falls back to the first visible row.
                focus = 0;
            }
            
        } else {
            focus = child / 2;
        }
        
        int focusItem = first + focus;
        
        if (Constants.DEBUG) {
            Log.d2(TAG, "[HTCAlbum][TimelineView][getFocusItemIndex] First: ",
                    first, ", Last: ", last,
                    ", Focus: ", focusItem);
        }
        
        return focusItem;
    }

    public boolean inThumbnailContainerInitialRange(int viewIndex, int thumbnailIndex) {
        // Defaults to true, so rows that are not attached or are not TimelineItemRow count as in
        // range.
        boolean inRange = true;
        int first = getFirstVisiblePosition();
        int index = viewIndex - first;
        View v = getChildAt(index);
        if (null != v && v instanceof TimelineItemRow) {
            inRange = ((TimelineItemRow)v).inThumbnailContainerInitialRange(thumbnailIndex);
        }
        
        return inRange;
    }
    
    public boolean inVisibleRange(int viewIndex) {
        boolean visible = (viewIndex >= getFirstVisiblePosition() &&
                viewIndex <= getLastVisiblePosition());
        
        return visible;
    }

    @Override
    public int getItemViewType(int position) {
        // Special for the first row, that's the video highlights
        if (0 == position) {
            // Only row 0 uses type 1; the values must stay below getViewTypeCount's 2.
            return 1;
        }
        return 0;
    }


    @Override
    public int getViewTypeCount() {
        // Define two item view type,
        // One is default
        // The other one is video highlights
        return 2;
    }

    /**
     * Has no effect when the resolved view is not a TimelineThumbnailItem2D, for example when it
     * is off screen and null.
     */
    public void setItemSelected(int listIndex, int thumbnailIndex, boolean selected) {
        TimelineLayoutManager layoutMgr = mLayoutManager;
        int index = layoutMgr.convertToMediaCacheIndex(listIndex, thumbnailIndex + 1);
        View view = getVisibleChildViewAt(index);
        if (view instanceof TimelineThumbnailItem2D) {
            TimelineThumbnailItem2D localView = (TimelineThumbnailItem2D) view;
            localView.setItemSelected(selected);
        }
    }
}
