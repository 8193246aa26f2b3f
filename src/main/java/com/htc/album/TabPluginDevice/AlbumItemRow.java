/*
 * A row ViewGroup that places two AlbumListViewItem cells side by side, with the common grid
 * spacing between them; both cells are created at construction. As an IAlbumViewBinder it forwards
 * media binding, positions and bitmap callbacks to the cell at the given index, 0 or 1.
 * Single-item mode hides cell 1 and skips measuring and laying it out. After removeAllViews the
 * cell list is null, so measuring, layout and the null-checked callbacks do nothing.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.IAlbumViewBinder;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;

import java.util.ArrayList;

public class AlbumItemRow extends ViewGroup implements IAlbumViewBinder
{
	/**
	 * When true, cell 1 is neither measured nor laid out.
	 */
	private boolean mIsSingleItem = false;
	/**
	 * The pixel gap between the two cells, read once in initDefaultComponents.
	 */
	private int mCommonSpacing = 0;

	protected ArrayList<AlbumListViewItem> mCellList = null;
	/**
	 * This scene is handed to each cell so that clicks and context-menu requests can reach it.
	 */
	protected ISunnyScene<?> mScene = null;

	protected void initDefaultComponents(boolean isPickerRequest)
	{
		setHapticFeedbackEnabled(false);
		mCommonSpacing = LayoutConstants.getCommonGridSpacing(getContext());
		// The row always holds two cells; the rest of the class addresses them by index 0 and 1.
		final int itemCount = 2;
		mCellList = new ArrayList<AlbumListViewItem>(itemCount);
		for (int i = 0; i < itemCount; i++)
		{
			final AlbumListViewItem itemView = createItemView(isPickerRequest);
			mCellList.add(itemView);
			addView(itemView);
		}
	}

	@Override
	public void setSingleItem(boolean isSingleItem)
	{
		if (isSingleItem)
		{
			final AlbumListViewItem itemView = mCellList.get(1);
			if (itemView != null)
			{
				// checks the visibility of this row, not of the item
				final int visibility = getVisibility();
				if (View.GONE != visibility)
				{
					itemView.setVisibility(View.GONE);
				}
			}
		}
		mIsSingleItem = isSingleItem;
	}

	public AlbumItemRow(Context context)
	{
		super(context);

	}

	public AlbumItemRow(Context context, ISunnyScene<?> scene, boolean isPickerRequest)
	{
		// mScene must be assigned before initDefaultComponents runs, because createItemView passes
		// it to each new cell; swapping the order would give every cell a null scene.
		this(context);

		mScene = scene;

		initDefaultComponents(isPickerRequest);

	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The list is null only after removeAllViews.
		if (mCellList == null)
		{
			return;
		}
		int widthSize;
		int heightSize;
		int listItemWidth;
		int listItemHeight;
		final Context context = getContext();
		widthSize = MeasureSpec.getSize(widthMeasureSpec);
		listItemWidth = LayoutConstants.getParamsListItemWidthLand(context);
		listItemHeight = LayoutConstants.getParamsListItemHeightLand(context);
		// The row takes the full width from the spec but a fixed landscape item height, whatever
		// heightMeasureSpec asks for.
		heightSize = listItemHeight;
		setMeasuredDimension(widthSize, heightSize);
		// Both cells are measured at exactly the landscape item size; onLayout then gives each one
		// about half the row.
		final int measure_w = MeasureSpec.makeMeasureSpec(listItemWidth, MeasureSpec.EXACTLY);
		final int measure_h = MeasureSpec.makeMeasureSpec(listItemHeight, MeasureSpec.EXACTLY);
		AlbumListViewItem itemView = mCellList.get(0);
		if (itemView != null)
		{
			itemView.measure(measure_w, measure_h);
		}
		if (!mIsSingleItem)
		{
			itemView = mCellList.get(1);
			if (itemView != null)
			{
				itemView.measure(measure_w, measure_h);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		if (mCellList == null)
		{
			return;
		}
		final int w = right - left;
		final int h = bottom - top;
		AlbumListViewItem itemView = mCellList.get(0);
		if (itemView != null)
		{
			// For example, with w = 1000 and a spacing of 10, cell 0 spans 0 to 495 and cell 1
			// starts at 505.
			itemView.layout(0, 0, (w - mCommonSpacing) / 2, h);
		}
		if (!mIsSingleItem)
		{
			itemView = mCellList.get(1);
			if (itemView != null)
			{
				itemView.layout(((w + mCommonSpacing) / 2), 0, right, h);
			}
		}
	}

	public AlbumListViewItem getItem(int index)
	{
		// An index outside 0 to size-1, or a cleared list, yields null rather than an exception.
		if (mCellList == null || index < 0 || index >= mCellList.size())
		{
			return null;
		}

		return mCellList.get(index);
	}

	protected AlbumListViewItem createItemView(boolean isPickerRequest)
	{
		final AlbumListViewItem itemView = new AlbumListViewItem(getContext(), isPickerRequest);
		// The scene reference lets the cell post click messages and look up the list view for its
		// context menu.
		itemView.setSunnySceneReference(mScene);

		return itemView;
	}

	@Override
	public void removeAllViews()
	{
		super.removeAllViews();

		// Clearing the list makes getItem return null and turns measuring and layout into no-ops.
		if (mCellList != null)
		{
			mCellList.clear();
			mCellList = null;
		}
	}

	// ---------------------------------------------
	// interface IAlbumViewBinder implementation
	@Override
	public void bindMedia(Context context, int index, GalleryMedia media, GalleryBitmapDrawable drawable)
	{
		// Only the upper bound of the index is checked here.
		if (mCellList != null && index < mCellList.size())
		{
			final AlbumListViewItem item = mCellList.get(index);
			if (item != null)
			{
				item.bindMedia(context, index, media, drawable);
			}
			else
			{
				Log.w("AlbumItemRow", "[AlbumItemRow] : bindMedia fail, item is null");
			}
		}
	}

	@Override
	public void reset()
	{
		for (AlbumListViewItem item : mCellList)
		{
			if (item != null)
			{
				item.reset();
			}
		}
	}

	@Override
	public void removeFromParent()
	{
		for (AlbumListViewItem item : mCellList)
		{
			if (item != null)
			{
				item.removeFromParent();
			}
		}
	}

	@Override
	public View getMainView()
	{
		return this;
	}

	@Override
	public int viewIdentity()
	{
		// The row reports identity 0; the single-item cell reports 1 and the separator reports 2.
		return 0;
	}

	@Override
	public void onBitmapUpdateAt(int index, GalleryBitmapDrawable drawable, GalleryMedia gm, int resID)
	{
		AlbumListViewItem item = getItem(index);
		if (item != null)
		{
			item.onBitmapUpdate(gm, drawable);
		}
	}

	@Override
	public void onBitmapReleasedAt(int index)
	{
		if (mCellList != null)
		{
			final AlbumListViewItem item = mCellList.get(index);
			if (item != null)
			{
				item.onBitmapReleased();
			}
			else
			{
				Log.w("AlbumItemRow", "[AlbumItemRow] : onBitmapReleased fail, item is null");
			}
		}
	}

	@Override
	public void onBitmapReleased()
	{
		for (AlbumListViewItem item : mCellList)
		{
			if (item != null)
			{
				item.onBitmapReleased();
			}
		}
	}

	@Override
	public void setSubPosition(int index, int position)
	{
		if (mCellList != null)
		{
			final AlbumListViewItem item = mCellList.get(index);
			if (item != null)
			{
				item.setPosition(position);
			}
			else
			{
				Log.w("AlbumItemRow", "[AlbumItemRow] : setPosition fail, item is null");
			}
		}
	}

	@Override
	public void setBindMediaDataListener(IGridItem2DDataBindListener listener)
	{
	}

	@Override
	public View getSubView(int index)
	{
		View view = null;
		if (mCellList != null)
		{
			final AlbumListViewItem item = mCellList.get(index);
			if (item != null)
			{
				view = item.getMainView();
			}
		}
		return view;
	}

}
