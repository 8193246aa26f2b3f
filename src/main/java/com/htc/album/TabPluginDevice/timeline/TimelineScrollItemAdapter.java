/*
 * Exposes up to CELL_COUNT covers of a CoverMediaList as list items and forwards view creation and
 * view-type queries to an IAdapterViewBinder. updateList stores the list and computes the capped
 * count, which getCount returns and getItem uses for its bounds check. Without a binder, getView
 * returns null and view types fall back to BaseAdapter's.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.CoverMediaList;
import com.htc.sunny2.widget2d.interfaces.IAdapterViewBinder;

public class TimelineScrollItemAdapter extends BaseAdapter {
    private static String LOG_TAG = "TimelineScrollItemAdapter";

    /**
     * Capped count from updateList; it stays 0 until updateList runs with a layout manager
     * present.
     */
    private int mVisiblePhotoCount = 0;
    private CoverMediaList mCoverList = null;
    private IAdapterViewBinder mAdapterViewBinder = null;
    private TimelineLayoutManager mLayoutManager = null;

    public TimelineScrollItemAdapter(Context context, TimelineLayoutManager layoutManager) {
        mLayoutManager = layoutManager;
    }

	public int getCount() {

		return mVisiblePhotoCount;
	}

	public CoverMedia getItem(int position) {
		CoverMedia comReturn = null;
		// Positions outside 0 to getCount() - 1 return null without touching the list.
		if(mCoverList != null && position >=0 && position < getCount()){
		    try{
		    	comReturn = mCoverList.getMediaAt(position);
		    }
		    catch (IndexOutOfBoundsException e){
	            if (Constants.DEBUG) {
	                Log.d2(LOG_TAG, "[HTCAlbum][TimelineScrollItemAdapter][getItem]: ", e);
	            }
		    }
		}
		return comReturn;
	}

    public long getItemId(int position) {
        return position;
    }
    
    public View getView(int position, View convertView, ViewGroup parent) {
    	
        View view = null;
        if (mAdapterViewBinder != null) {
            // With no binder, null is returned.
            view = mAdapterViewBinder.getView(position, convertView, parent);
        }
        return view;
    }

    public int getItemViewType(int position){
        return mAdapterViewBinder != null ? mAdapterViewBinder.getItemViewType(position) : super.getItemViewType(position);
    }
    
    public int getViewTypeCount(){
        return mAdapterViewBinder != null ? mAdapterViewBinder.getViewTypeCount() : super.getViewTypeCount();
    }
    
    public void setAdapterViewBinder(IAdapterViewBinder binder) {
        mAdapterViewBinder = binder;
    }

    //Visible count is capped at the layout manager's cell count.
    public void updateList(CoverMediaList list){
    	// With no layout manager the call is ignored, and neither the list nor the count changes.
    	if(mLayoutManager != null){
	        mCoverList = list;
	        int realCount = 0;
	        if(mCoverList != null){
	            realCount = mCoverList.getCount();
	        }
	        // With CELL_COUNT 8, a list of 12 shows 8, a list of 5 shows 5, and a null list shows
	        // 0.
	        int maxThumbCount = mLayoutManager.CELL_COUNT;
	        if(realCount > maxThumbCount){
	        	mVisiblePhotoCount = maxThumbCount;
	        }else{
	        	mVisiblePhotoCount = realCount;
	        }
    	}
    }

}
