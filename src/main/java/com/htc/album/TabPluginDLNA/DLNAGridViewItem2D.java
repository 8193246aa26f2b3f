/*
 * Draws one grid cell that shows either a DLNA medium's thumbnail or a "load more" arrow with a
 * caption, which bindMedia picks for any other media type. For a DLNA medium with no usable
 * bitmap, the upper-cased display name is shown in its place. The constructor adds both child
 * views. onMeasure and onLayout size them to the cell width and center them vertically. bindMedia
 * sets which one is visible for each bound item and passes the bitmap to the parent through
 * setGalleryBitmapDrawable.
 */
package com.htc.album.TabPluginDLNA;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.opensense2.widget.SimpleGridLayout;

public class DLNAGridViewItem2D extends SimpleGridLayout<IndicatorImage> {

	public DLNAGridViewItem2D(Context context) {
		super(context);
		initDLNAGridViewItem2DComponents(context);
	}
	
	@Override
	public IndicatorImage createIndicatorImage(Context context) { return null; }
	
	@Override
	public void setFocused (boolean focused) {}
	
	/**
	 * Must run before any measure or bind, because onMeasure, onLayout and bindMedia reach the two
	 * children only through the protected fields set here.
	 */
	protected void initDLNAGridViewItem2DComponents(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);		
		Resources resource = context.getResources();
		
		RelativeLayout.LayoutParams centerTextViewParams = new RelativeLayout.LayoutParams(
	    		LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		centerTextViewParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		// Inflated with a null root, so layout attributes on the XML root are not applied;
		// centerTextViewParams supplies the layout instead.
		mCenterTextView = (TextView)inflater.inflate(R.layout.specific_gallery_dlna_thumbnail_text, null);
		if(Constants.DEBUG)
			mCenterTextView.setText("DEFAULT_ITEM");
    	addView(mCenterTextView, centerTextViewParams);
    	
		// Added with default parameters; its real position comes from onLayout.
		mArrowDownContainer = getArrowDownLayout(context, inflater, resource);
		addView(mArrowDownContainer);
		
	}
	
	@Override
	protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int width = getMeasuredWidth();
        // Each child is measured at exactly the cell width and at most that width in height. For a
        // 200px cell, the children are 200 wide and up to 200 tall.
        int w = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
        if (mCenterTextView != null) {
        	mCenterTextView.measure(w, h);
        }
        if (mArrowDownContainer != null) {
        	mArrowDownContainer.measure(w, h);
        }
	}
	
	@Override
	protected void onLayout (boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		int height = bottom - top;
		int width = right - left;

		if (mCenterTextView != null) {
			int mtHeight = mCenterTextView.getMeasuredHeight();
			// Centers the label vertically across the full width. For a 200px-high cell and a 40px
			// label, mTop is 80, so the label spans 80 to 120.
			int mTop = (height - mtHeight) / 2;
			mCenterTextView.layout(0, mTop, width, mTop + mtHeight);
		}
		if (mArrowDownContainer != null) {
			int mArrowDHeight = mArrowDownContainer.getMeasuredHeight();
			int mArrowDTop = (height - mArrowDHeight) / 2;
			mArrowDownContainer.layout(0, mArrowDTop, width, mArrowDTop + mArrowDHeight);
		}		
	}
	
	@Override
	public void bindMedia(Context context, int index, GalleryMedia media, GalleryBitmapDrawable obj) {
		String cd = HelperUtil.getThumbnailContentDescription(context, media);
    	// The description is set only when it differs from the current one, which avoids repeated
    	// updates on rebind.
    	if (cd != null && !cd.equals(getContentDescription())) setContentDescription(cd);
    	
		if (context != null && media != null) {
			if (media instanceof DLNAMediumInfo.GalleryMediaDLNAMediumInfo) {
				DLNAMediumInfo.GalleryMediaDLNAMediumInfo dlnaElement = (DLNAMediumInfo.GalleryMediaDLNAMediumInfo)media;
				
				if (mArrowDownContainer.getVisibility() != View.GONE) {mArrowDownContainer.setVisibility(View.GONE);}
				// The name label is shown only when there is no bitmap or it is corrupt; otherwise
				// the thumbnail stands alone.
				if (obj == null || obj.isCorrupt()) {
					if (mCenterTextView.getVisibility() != View.VISIBLE) {mCenterTextView.setVisibility(View.VISIBLE);}
					mCenterTextView.setText(HtcConfigurationHelper.toUpperCase(context, dlnaElement.getDisplayName()));
				} else {
					if (mCenterTextView.getVisibility() != View.GONE) {
						mCenterTextView.setVisibility(View.GONE);
					}
			    }

			} else {
				// Media that is not a DLNA medium is drawn as the load-more cell: the arrow is
				// shown and the label is hidden.
				if (mArrowDownContainer.getVisibility() != View.VISIBLE) {
					mArrowDownContainer.setVisibility(View.VISIBLE);
				}
				if (mCenterTextView.getVisibility() != View.GONE) {mCenterTextView.setVisibility(View.GONE);}
			}
			
			// The drawable is passed even when it is null or corrupt.
			setGalleryBitmapDrawable(obj, true);
	    } else {
	    	Log.d2("SimpleGridLayout", "[DLNAGridViewItem2D][NG] media = ", media);
	    }
	}
	
	/**
	 * Builds an icon with a caption placed below it. The icon must carry dlna_arrowdown_id so the
	 * caption's BELOW rule can find it. With null resources, the icon is centered in the container
	 * with no bottom margin.
	 */
	protected RelativeLayout getArrowDownLayout(Context context, LayoutInflater inflater, Resources resource) {
		RelativeLayout downContainer = new RelativeLayout(context);
    	RelativeLayout.LayoutParams paramsDownButton = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        if (resource != null) {
        	paramsDownButton.bottomMargin = resource.getDimensionPixelSize(R.dimen.margin_xs);
        	paramsDownButton.addRule(RelativeLayout.CENTER_HORIZONTAL);
        } else {
        	paramsDownButton.addRule(RelativeLayout.CENTER_IN_PARENT);
        }

		ImageView imgDownButton = new ImageView(context);
		imgDownButton.setImageResource(R.drawable.icon_default_load_more);
        imgDownButton.setId(R.id.dlna_arrowdown_id);
        downContainer.addView(imgDownButton,paramsDownButton);
        
        RelativeLayout.LayoutParams paramsDownText = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        paramsDownText.addRule(RelativeLayout.CENTER_HORIZONTAL);
        paramsDownText.addRule(RelativeLayout.BELOW, R.id.dlna_arrowdown_id);
        
        TextView bottonTextView = (TextView)inflater.inflate(R.layout.specific_gallery_dlna_thumbnail_text, null);
        // The caption is the load-more string, upper-cased the same way as the DLNA display names.
        bottonTextView.setText(HtcConfigurationHelper.toUpperCase(context, context.getString(R.string.dlna_load_more_page2)));
        bottonTextView.setId(R.id.dlna_bottom_text_id);
        downContainer.addView(bottonTextView,paramsDownText);         	
        return downContainer;
	}
	
	/**
	 * Both stay null until initDLNAGridViewItem2DComponents runs; onMeasure and onLayout check for
	 * null before using them.
	 */
	protected TextView mCenterTextView = null;
	protected RelativeLayout mArrowDownContainer = null;
}
