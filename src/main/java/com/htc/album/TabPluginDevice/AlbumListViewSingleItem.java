/*
 * An album cell that acts as its own IAlbumViewBinder, with identity 1: every per-index call
 * ignores the index and applies to this cell. Its height is always forced to the portrait
 * list-item height.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.view.View;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.IAlbumViewBinder;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;

public class AlbumListViewSingleItem extends AlbumListViewItem implements IAlbumViewBinder
{
	private int mListItemHeightPort = 0;
	
	public AlbumListViewSingleItem(Context context, boolean isPickerRequest)
	{
		super(context, isPickerRequest);
		
		mListItemHeightPort = LayoutConstants.getParamsListItemHeightPort(getContext());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Only the height spec is replaced; the width spec passes through unchanged.
		super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(mListItemHeightPort, MeasureSpec.EXACTLY));
	}
	
	@Override
	public void setSingleItem(boolean isSingleItem)
	{
		
		
	}

	@Override
	public int viewIdentity()
	{
		return 1;
	}
	
	@Override
	public void onBitmapUpdateAt(int index, GalleryBitmapDrawable drawable, GalleryMedia gm, int resID)
	{
		// The index and resID are ignored.
		onBitmapUpdate(gm, drawable);
		
	}
	
	@Override
	public void setBindMediaDataListener(IGridItem2DDataBindListener listener)
	{

	}

	@Override
	public void onBitmapReleasedAt(int index)
	{
		onBitmapReleased();
	}

	@Override
	public void setSubPosition(int index, int position)
	{
		setPosition(position);
		
	}

	@Override
	public View getSubView(int index)
	{
		 
		// Every index returns this cell's main view.
		return getMainView();
	}
}
