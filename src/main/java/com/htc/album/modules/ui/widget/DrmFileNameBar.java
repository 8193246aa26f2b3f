/*
 * Holds a footer-style layout parameter set for a control built from a layout: full parent width,
 * height wrapping its content.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

public class DrmFileNameBar extends ControlBase{

	private RelativeLayout.LayoutParams mParams;
	
	public DrmFileNameBar(int nID, Context context,int layoutId) {
		super(nID, context, layoutId);

		mParams = new RelativeLayout.LayoutParams(
					 ViewGroup.LayoutParams.MATCH_PARENT,
					 ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	 /**
	  * Returns the same instance each call, so changes a caller makes to it are seen by later
	  * callers.
	  */
	 public RelativeLayout.LayoutParams getLayoutParams()
	 {
		 return mParams;
	 }
}
