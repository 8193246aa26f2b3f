/*
 * Wraps an HtcFooterButton in the ControlButton contract and keeps its own copy of text, image and
 * alpha. switchButton can then replay that state onto a replacement view, after the base class has
 * moved the tag, click listener, enabled state, description and visibility. Each setter records
 * the value first and touches the view only when one is attached, so calls made while no view is
 * attached still apply later.
 */
package com.htc.album.modules.ui.widget;

import android.graphics.drawable.Drawable;

import com.htc.lib1.cc.widget.HtcFooterButton;

/** PRIVATE: Footer Button, Wrap HTC Widget*/
public class FooterButton extends ControlButton<HtcFooterButton>
{
	/**
	 * A text resource and a text string are alternatives: setting one clears the other, and
	 * switchButton prefers the string.
	 */
	private int mTextResId = 0;
	private String mTextString = null;
	private int mImgResId = 0;
	/**
	 * A drawable and an image resource are likewise exclusive, with the drawable preferred on
	 * replay.
	 */
	private Drawable mImgDrawable = null;
	private boolean mIsColorOn = false;
	private float mAlpha = 1.0f;

	public FooterButton(HtcFooterButton btn, int groupId, int id, int style)
	{
		super(btn, groupId, id, style);
	}

	@Override
    public void setTextResource(int textId)
	{
		mTextResId = textId;
		mTextString = null;
		if(mButton != null) 
		{
			// Zero or a negative id means no text, so the label is emptied instead of resolving an
			// invalid resource.
			if(textId > 0)
			{
				mButton.setText(textId);
			}
			else
			{
				mButton.setText("");
			}
		}
	}
	
    public void setTextString(String textString)
	{
		mTextString = textString;
		mTextResId = 0;
		if(mButton != null) 
		{
			if(textString != null)
			{
				mButton.setText(textString);
			}
			else
			{
				mButton.setText("");
			}
		}
	}

	@Override
    public void setImageResource(int imgResId){
		mImgResId = imgResId;
		mImgDrawable = null;
        if(mButton != null){
        	// Zero or a negative id clears the image rather than loading a resource.
        	if(imgResId > 0)
			{
        		mButton.setImageResource(imgResId);
			}
        	else
        	{
        		mButton.setImageDrawable(null);
        	}
        }
    }
	
	public void setImageDrawable(Drawable drawable) {
		mImgDrawable = drawable;
		mImgResId = 0;
		if(mButton != null) {
			mButton.setImageDrawable(drawable);
		}
	}
	
	@Override
	public void setAlpha(float alpha) {
		mAlpha = alpha;
		if(mButton != null)
		{
			mButton.setAlpha(alpha);
		}
	}

	@Override
	public void switchButton(HtcFooterButton btn)
	{        
		// Runs first so mButton already refers to the new view when the saved appearance is
		// applied below.
		super.switchButton(btn);

		if(mButton != null)
		{
			// Example: after setTextString("Share"), mTextResId is 0 and this branch sets "Share";
			// with neither recorded, the label becomes empty.
			if(mTextString != null)
			{
				mButton.setText(mTextString);
			}
			else if(mTextResId > 0 )
			{
				mButton.setText(mTextResId);
			}
			else
			{
				mButton.setText("");
			}
			
			if (mImgDrawable != null)
			{
				mButton.setImageDrawable(mImgDrawable);
			}
			else if (mImgResId > 0)
			{
				mButton.setImageResource(mImgResId);
			}
			else
			{
				mButton.setImageDrawable(null);
			}
			mButton.enableColorFul(mIsColorOn);
			mButton.setAlpha(mAlpha);
		}		
	}    
}
