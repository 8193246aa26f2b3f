/*
 * Control button that wraps an HtcIconButton for the playback footer and ignores its text, image
 * and alpha setters. PlaybackFooterBar.onNewButton sets the icon directly on the view instead.
 */
package com.htc.album.modules.ui.widget;

import com.htc.lib1.cc.widget.HtcIconButton;

public class PlayerControllerButton extends ControlButton<HtcIconButton> {

	//==============================================================================================
	// Constructor(s)
	//==============================================================================================
	protected PlayerControllerButton(HtcIconButton btn, int group, int id, int flags) {
		// The flags are passed through unchanged; PlaybackFooterBar passes 3.
		super(btn, group, id, flags);
	}
	
	
	//==============================================================================================
	// Override function(s)
	//==============================================================================================
	@Override
	public void setTextResource(int resId) {
		// do nothing
	}
	
	@Override
	public void setImageResource(int resId) {
		// do nothing
	}

	@Override
	public void setAlpha(float alpha) {
		// do nothing
	}
}
