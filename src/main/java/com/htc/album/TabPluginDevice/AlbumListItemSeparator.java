/*
 * A list separator row: one single-line label, aligned to the bottom, that shows a collection's
 * display name. Its height is the separator height minus twice the grid spacing. It reports view
 * identity 2, and the removal and bitmap callbacks do nothing because it holds no image.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.R;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class AlbumListItemSeparator extends RelativeLayout implements ILayoutBinder
{
	private TextView mLeftText = null;

	public AlbumListItemSeparator(Context context)
	{
		super(context);
		initialize();
	}

	private void initialize()
	{
		final Context context = getContext();
		// With a null context nothing is built and mLeftText stays null, so bindMedia and reset do
		// nothing.
		if (context != null)
		{
			final int M1 = LayoutConstants.getDimenM1(context);
			final int M2 = LayoutConstants.getDimenM2(context);
			final int commonSpacing = LayoutConstants.getCommonGridSpacing(context);
			final LayoutParams leftTextParam = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
			leftTextParam.leftMargin = M1;
			leftTextParam.rightMargin = M1;
			// The bottom margin is reduced by one grid spacing.
			leftTextParam.bottomMargin = M2 - commonSpacing;

			mLeftText = new TextView(context);

			mLeftText.setSingleLine();
			mLeftText.setTextAppearance(R.style.fixed_separator_primary_m);
			addView(mLeftText, leftTextParam);

			final int realSeparatorH = LayoutConstants.getSeparatorHeight(context);
			// For example, a separator height of 60 with a spacing of 4 gives a row 52 pixels
			// tall.
			final int separatorH = realSeparatorH - commonSpacing * 2;

			// set layout params for this separator
			final AbsListView.LayoutParams separatorParam = new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT, separatorH);
			// AbsListView layout params are used because this view is handed to a list as a row.
			setLayoutParams(separatorParam);
			setGravity(Gravity.BOTTOM);
		}
	}

	// ---------------------------------------------
	// interface ILayoutBinder implementation
	@Override
	public void bindMedia(Context context, int position, GalleryMedia media, GalleryBitmapDrawable drawable)
	{
		if (mLeftText != null && media != null)
		{
			mLeftText.setText(media.getDisplayName());
		}
	}

	@Override
	public void reset()
	{
		if (mLeftText != null)
		{
			// The text is cleared so that a recycled separator does not show the previous name.
			mLeftText.setText(null);
		}
	}

	@Override
	public void removeFromParent()
	{
	}

	@Override
	public View getMainView()
	{
		return this;
	}

	@Override
	public int viewIdentity()
	{
		return 2;
	}

	@Override
	public void onBitmapReleased()
	{
	}
}
