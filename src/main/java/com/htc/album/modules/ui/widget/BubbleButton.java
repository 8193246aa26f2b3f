/*
 * Fills a list-item view with one icon and one line of primary text on behalf of a control button.
 * Text and image values can be set before loadDataToView runs; while the child views are still
 * unknown, they are only stored. loadDataToView finds the icon and text children, hides the
 * secondary line and applies the stored values. After that, each setter writes straight to the
 * view. For text, a stored string wins over a resource id. For the image, a drawable wins over a
 * bitmap, and a bitmap wins over a resource id.
 */
package com.htc.album.modules.ui.widget;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.lib1.cc.widget.HtcListItemColorIcon;

public class BubbleButton extends ControlButton<HtcListItem> {
	private static final String LOG_TAG = BubbleButton.class.getSimpleName();

	private HtcListItemColorIcon mImage = null;
	private HtcListItem2LineText mText = null;
	
	private String mTextString = null;
	private int mTextResource = 0;
	
	private int mImageResource = 0;
	private Drawable mImageDrawable = null;
	private Bitmap mImageBitmap = null;
	
	protected BubbleButton(HtcListItem btn, int groupId, int buttonId, int textResId) {
		super(btn, groupId, buttonId, textResId);
	}

	/**
	 * Must run before the setters can touch the views. Until it does, the setters only record
	 * their values. The tag set on the view points back to this button, so code that holds the
	 * view can recover the button.
	 */
	public void loadDataToView(HtcListItem view) 
	{
		mImage = (HtcListItemColorIcon) view.findViewById(R.id.bubble_icon);
		mText = (HtcListItem2LineText)view.findViewById(R.id.bubble_text);
		mText.setSecondaryTextVisibility(View.GONE);
		mText.setPrimaryTextStyle(R.style.darklist_primary_m);		
		
		if (mTextString != null) {
			mText.setPrimaryText(mTextString);
		} else {
			mText.setPrimaryText(mTextResource);
		}
		
		if (mImageDrawable != null) {
			setImageDrawable(mImageDrawable);
		} else if (mImageBitmap != null) {
			setImageBitmap(mImageBitmap);
		} else {
			setImageResource(mImageResource);
		}
		view.setTag(this);
	}
	
	/**
	 * Ids of 0 or below are ignored, so addEmptyButton's textResId of 0 leaves any earlier text
	 * unchanged. Before binding, a string set through setTextString still takes priority over this
	 * id.
	 */
	public void setTextResource(int textResId) 
	{
		if(textResId > 0) {
			if (mText == null) {
				mTextResource = textResId;
			} else {
				mText.setPrimaryText(textResId);
			}
		}
	}
	
	public void setTextString(String textString) {
		if (mText == null) {
			mTextString = textString;
		} else {
			mText.setPrimaryText(textString);
		}
	}

	@Override
	public void setAlpha(float alpha) {
	}
	
	/**
	 * The id is always recorded. Once bound, a value of 0 or below hides the icon instead of
	 * clearing it, so an empty button shows text only.
	 */
	public void setImageResource(int resid) 
	{
		mImageResource = resid;
		if (mImage != null) {
			if(resid > 0) {
				mImage.setColorIconImageResource(resid);
				mImage.setVisibility(View.VISIBLE);
			} else {
				mImage.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * A null bitmap hides the icon when bound. When unbound, loadDataToView then falls back to the
	 * resource id.
	 */
	public void setImageBitmap(Bitmap bitmap) 
	{
		mImageBitmap = bitmap;
		if (mImage != null) {
			if(bitmap != null) {
				mImage.setColorIconImageBitmap(bitmap);
				mImage.setVisibility(View.VISIBLE);
			} else {
				mImage.setVisibility(View.GONE);
			}
		}
	}
	
	public void setImageDrawable(Drawable drawable) 
	{
		mImageDrawable = drawable;
		if (mImage != null) {
			if(drawable != null) {
				mImage.setColorIconImageDrawable(drawable);
				mImage.setVisibility(View.VISIBLE);
			} else {
				mImage.setVisibility(View.GONE);
			}
		}
	}

}
