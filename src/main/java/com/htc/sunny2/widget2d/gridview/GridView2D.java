/*
 * Builds and rebinds grid item views from a layout-binder prototype, supplying each item's media
 * and, when a cache manager is attached, its cached bitmap. Selection and scroll events forward
 * positions and scroll state to that cache manager for precaching. Bitmap-ready and
 * bitmap-released callbacks locate the on-screen child by subtracting the first visible position
 * and rebind or notify it. Picker and indicator-mode updates walk the visible range only, and the
 * first row gets its own view type.
 */
package com.htc.sunny2.widget2d.gridview;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.IMediaCacheManager;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;

public class GridView2D extends GridViewBase implements MediaCacheManager.IBitmapRetrieverListener{

    private final static String TAG = "GridView2D";

    /**
     * Optional; while null, views are bound with a null bitmap and no precache requests are made.
     * release() clears it.
     */
    private IMediaCacheManager mCacheManager = null;

    public GridView2D(Context context) {
        super(context);       
    }

    @Override
    public void setSelection(int position) {
        super.setSelection(position);

        if (mCacheManager != null){
            mCacheManager.startPrecacheAt(position, false);
        }
    }

    /** Caller should call this function if want the grid view to consume the cache items */
    public void setCacheManagerReference(IMediaCacheManager cacheManager){
        this.mCacheManager = cacheManager;
    }

    @Override
    public View getView(int index, View convertView, ViewGroup parent) {

        View mainView = null;

        ListAdapter adapter = getAdapter();

        // Without an adapter or prototype an empty placeholder View is returned so the grid still
        // gets a non-null view.
        if (adapter == null){
            Log.w(TAG, "[GridView2D][getView] : skip 1: index: " + index);
            mainView = new View(getContext());
            return mainView;
        }

        IGridItem2DDataBindListener<ILayoutBinder> listener = null;
        ILayoutBinderPrototype prototype = mAdapterViewPrototype;
        if(prototype == null) {
            Log.w(TAG, "[GridView2D][getView] : skip 2: index: " + index);
            mainView = new View(getContext());
            return mainView;
        }

        // Create view item
        ILayoutBinder itemLayout_result= null;

        // A recycled binder is detached and reset before rebinding; otherwise the prototype builds
        // a new item for this position's view type, so recycled views match the layout of their
        // row.
        if(convertView != null && convertView instanceof ILayoutBinder) {
            itemLayout_result = (ILayoutBinder) convertView;
            itemLayout_result.removeFromParent();
            itemLayout_result.reset();
        }
        else {
            itemLayout_result = prototype.onCreateViewItem(index, getItemViewType(index));
            convertView = itemLayout_result.getMainView();
        }

        // Get the GalleryMedia
        GalleryMedia item = prototype.getMediaAt(index);

        // With no media, the created or recycled view is returned unbound.
        if (item == null){
            Log.w(TAG, "[GridView2D][getView] : skip 3: index: " + index);
            return convertView;
        }

        listener = mDataBindListener;
        if (listener != null) {
            listener.onItemBindMediaData(index, itemLayout_result, item);
        }

        GalleryBitmapDrawable bitmap = null;
        // The bitmap stays null without a cache manager; it is still passed on so the item's
        // drawable state and the binder are updated either way.
        if (mCacheManager != null){
            bitmap = mCacheManager.getBitmap(index);
        }
        item.setGalleryBitmapDrawableState(bitmap);

        itemLayout_result.bindMedia(getContext(), index, item, bitmap);

        mainView = convertView;
        return mainView;
    }

    @Override
    protected void release() {
        super.release();
        this.mCacheManager = null;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);

        // Precaching is skipped for an empty grid or when nothing is visible.
        if (visibleItemCount > 0 && totalItemCount > 0){

            if (mCacheManager != null){
                mCacheManager.startPrecacheAt(firstVisibleItem, true);
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);

        if (mCacheManager != null){
            mCacheManager.setScrollState(scrollState);
        }
    }

    @Override
    public void onBitmapUpdate(int index, GalleryBitmapDrawable result, int boundW, int boundH, int quality) {
        ILayoutBinderPrototype prototype = mAdapterViewPrototype;

        if(prototype == null){
            Log.w(TAG, "[GridView2D][onBitmapUpdate] : skip 1: index: " + index);
            return;
        }

        GalleryMedia item = prototype.getMediaAt(index);

        if (item == null){
            Log.w(TAG, "[GridView2D][onBitmapUpdate] : skip 2: index: " + index);
        } else{
            item.setGalleryBitmapDrawableState(result);

            int firstItemPosition = this.getFirstVisiblePosition();
            // Adapter index to child index, e.g. index 12 with first visible 10 is child 2; for
            // off-screen items getChildAt returns null, so only the media state is updated.
            View targetView = this.getChildAt(index - firstItemPosition);

            if (targetView != null && targetView instanceof ILayoutBinder){
                ILayoutBinder itemLayout = (ILayoutBinder)targetView;
                itemLayout.bindMedia(getContext(), index, item, result);

            }
        }
    }
    
    @Override
    public void onBitmapReleased(int index, int quality){
        // Negative indexes are ignored; for the rest, the child lookup is the same as in
        // onBitmapUpdate.
        if (index >= 0) {
            int firstItemPosition = this.getFirstVisiblePosition();
            View targetView = this.getChildAt(index - firstItemPosition);

            if (targetView instanceof ILayoutBinder){
                ILayoutBinder binder = (ILayoutBinder)targetView;

                binder.onBitmapReleased();
            }
        }
    }

    public void setMode(IndicatorImage.INDICATOR_MODE mode){
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        // Only views in the visible adapter range are updated; views bound later get their state
        // from their own binding.
        for(int i=first; i<=last; i++){
            View pView = getVisibleChildViewAt(i);
            if (pView != null){
                if(pView instanceof IItemLayoutBinder) {
                    IItemLayoutBinder binder = (IItemLayoutBinder) pView;
                    binder.setMode(mode);
                }
            }
        }
    }

    public void setPickerSelectAll(boolean isPicked){
        int first = getFirstVisiblePosition();
        int last = getLastVisiblePosition();
        for(int i=first; i<=last; i++){
            View pView = getVisibleChildViewAt(i);
            if (pView != null) {
                if (pView instanceof IItemLayoutBinder) {
                    IItemLayoutBinder binder = (IItemLayoutBinder) pView;
                    binder.setItemSelected(isPicked);
                }
            }
        }
    }

    public void setPickerSelected(int index, boolean isPicked){
        // Only a view returned for this index and implementing IItemLayoutBinder is changed.
        View pView = getVisibleChildViewAt(index);
        if (pView != null){
            if(pView instanceof IItemLayoutBinder){
                IItemLayoutBinder binder = (IItemLayoutBinder)pView;
                binder.setItemSelected(isPicked);
            }
        }
    }

    // Items in the first row use view type 1, all others view type 0
    @Override
    public int getItemViewType(int position) {
        int viewType = 0;
        // E.g. with 4 columns, positions 0 to 3 are type 1 and position 4 onward are type 0.
        if(position < this.getNumColumns()) {
            viewType = 1;
        }
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // Must cover both values returned by getItemViewType.
        return 2;
    }
}
