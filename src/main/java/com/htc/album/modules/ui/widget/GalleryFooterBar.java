/*
 * Footer bars built on an HtcFooter, created from one of three layouts or by wrapping an existing
 * footer. Buttons are added through the base bar. Each one then has its bubble expand direction
 * locked from the footer's display mode. setDisplayMode re-applies that mapping to buttons already
 * present. Thumb mode follows orientation only when the China Sense customization is on, and it is
 * re-evaluated on configuration changes after the base class has handled them.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.util.SparseArray;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcFooter;

/** PRIVATE: Footer Bar, Wrap HTC Widget*/
public abstract class GalleryFooterBar<CTRLBTN extends ControlButton<?>>
                                 extends BaseControlBar<HtcFooter, CTRLBTN>
{ 
	static public final int FOOTER_LAYOUT = R.layout.common_gallery_htc_footer;
	static protected final int FOOTER_LAYOUT_PLAYBACK = R.layout.specific_gallery_playback_footer;
	static protected final int FOOTER_LAYOUT_SLIDING = R.layout.common_gallery_sliding_footer;
	protected int mBackgroundStyleMode = 0;
	
	// Creates a generic footer bar from a layout
	public static GalleryFooterBar< ? > makeFooter(Context context)
	{
		return new GenericFooterBar(context, FOOTER_LAYOUT);
	}
	
	// Wraps an existing footer in a generic footer bar
	public static GalleryFooterBar< ? > makeFooter(HtcFooter footer)
	{
		return new GenericFooterBar(footer);
	}
	
	// Creates a footer bar of the given style
	public static GalleryFooterBar< ? > makeFooter(Context context,int type)
	{
		// Type 2 gives the playback layout and 3 the sliding layout; any other value falls back to
		// the generic footer layout.
		switch(type){
		case 2:
			return new PlaybackFooterBar(context,FOOTER_LAYOUT_PLAYBACK);
		case 3:
			return new SlidingFooterBar(context,FOOTER_LAYOUT_SLIDING);
		default:
			return new GenericFooterBar(context,FOOTER_LAYOUT);
		}
	}

	protected GalleryFooterBar(Context context, int resId)
	{
		super(context, resId);
		// Sets the initial thumb mode from the current configuration as soon as the root view
		// exists.
		setThumbMode(LayoutConstants.getConfig(context));
		// The background style is switched to 9 only for the customization and only while no other
		// style mode has been recorded.
		if(CustFeatureItem.enableChinaSenseCustomization() && mBackgroundStyleMode == 0) {
			setBackgroundStyleMode(9);
		}
	}

	public GalleryFooterBar(HtcFooter footer)
	{
		super(footer);
		// A null footer skips the thumb and background setup, since there is no context to read
		// the configuration from.
		if(footer != null){
			setThumbMode(LayoutConstants.getConfig(footer.getContext()));
			if(CustFeatureItem.enableChinaSenseCustomization() && mBackgroundStyleMode == 0) {
				setBackgroundStyleMode(9);
			}
		}	
	}

	@Override
	public CTRLBTN addButton(Context context, int groupId, int id, int imgResId, int textResId)
	{
		CTRLBTN btn = super.addButton(context, groupId, id, imgResId, textResId);
		if(null != btn)
		{
			// Display mode 2 locks bubbles to direction 1, and 1 locks them to direction 3. Any
			// other value, including -1 when there is no root view, passes 0, which leaves the
			// button to pick a direction from the screen rotation each time its bubble opens.
			int mode = getDisplayMode();
			if (mode == 2)
			{
				btn.lockBubbleExpandDirection(1);
			}
			else if (mode == 1)
			{
				btn.lockBubbleExpandDirection(3);
			}
			else
			{
				btn.lockBubbleExpandDirection(0);
			}
		}
		return btn;
	}
	
	@Override
	public int getMaxButtonCount()
	{
		// Caps the bar at four buttons for the base class's limit checks.
		return 4;
	}
	
	@Override
	public CTRLBTN addDefaultButton(Context context, int groupId, int id)
	{
		// Known ids get their footer icon and label here, skinned where a CustSkinnable getter is
		// used; unknown ids are handled by the base bar. The result is cast back to CTRLBTN
		// unchecked.
		ControlButton<?> btn;
		switch (id)
		{
		case 1:
			btn = addButton(context, groupId, id, CustSkinnable.getDrawable_Share_Dark_Rest(), R.string.footer_bar_share);
			break;
		case 2:
			btn = addButton(context, groupId, id, CustSkinnable.getDrawable_Delete_Dark_Rest(), R.string.footer_bar_delete);
			break;
		case 10:
			btn = addButton(context, groupId, id, R.drawable.icon_btn_edit_dark, R.string.footer_bar_edit);
			break;
		case 11:
			btn = addButton(context, groupId, id, CustSkinnable.getDrawable_Info_Dark_Rest(), R.string.footer_bar_details);
			break;
		case 75:
			btn = addButton(context, groupId, id, CustSkinnable.getDrawable_Save_Dark_Rest(), R.string.crop_save_text);
			break;
		case 17:
			btn = addButton(context, groupId, id, R.drawable.icon_btn_more_dark, R.string.footer_bar_more);
			break;
		case 14:
			btn = addButton(context, groupId, id, R.drawable.icon_btn_video_trimming_dark, R.string.footer_bar_trim);
			break;
		case 12:			
			btn = addButton(context, groupId, id, R.drawable.icon_btn_more_dark , R.string.footer_bar_protection_info);
			break;
		default:
			btn = super.addDefaultButton(context, groupId, id);
			break;
		}
		return (CTRLBTN) btn;
	}

	private void setThumbMode(Configuration config)
	{
		// Without a configuration, or with the customization off, the footer's thumb mode is left
		// unchanged; otherwise portrait turns it on and other orientations turn it off.
		if (config != null && CustFeatureItem.enableChinaSenseCustomization())
		{
			if (config.orientation == Configuration.ORIENTATION_PORTRAIT)
				enableThumbMode(true);
			else
				enableThumbMode(false);
		}
	}
	
	public void setBackgroundStyleMode(int mode) {
		mBackgroundStyleMode = mode;

		HtcFooter footer = (HtcFooter) mRootView;
		if (footer != null) {
			footer.setBackgroundStyleMode(mode);
		}
	}

	public void setDisplayMode(int mode)
	{
		HtcFooter footer = (HtcFooter) mRootView;
		if (footer != null)
		{
			footer.SetDisplayMode(mode);
			
			SparseArray<CTRLBTN> buttons = mButtons;
			if(buttons!=null && buttons.size() > 0)
			{
				int direction = 0;
				// Reads the mode back from the footer, so the locked direction follows what the
				// footer reports rather than the value passed in.
				mode = getDisplayMode();
				if (mode == 2)
					direction = 1;
				else if (mode  == 1)
					direction = 3;
				
				int count = buttons.size();
				// Applies the same mode-to-direction mapping as addButton to the buttons stored
				// under keys 0 through size minus one.
				for (int i=0; i<count; ++i)
				{
					ControlButton<?> btn = buttons.get(i);
					if(null != btn)
					{
						btn.lockBubbleExpandDirection(direction);
					}
				}
			}
		}
	}
	
	public int getDisplayMode()
	{
		// Returns -1 when no root view is attached.
		return (mRootView != null) ? ((HtcFooter) mRootView).getDisplayMode() : -1;
	}
	
	public void enableThumbMode(boolean flag)
	{
		HtcFooter footer = (HtcFooter) mRootView;
		if (footer != null) footer.enableThumbMode(flag);
	}
	
	public void setDividerEnabled(boolean flag)
	{
		HtcFooter footer = (HtcFooter) mRootView;
		if (footer != null) footer.setDividerEnabled(flag);
	}
	
	public void onConfigurationChange(Configuration newConfig)
	{
		// Base handling runs first, then thumb mode is updated for the new orientation.
		super.onConfigurationChange(newConfig);
		setThumbMode(newConfig);
	}	
}
