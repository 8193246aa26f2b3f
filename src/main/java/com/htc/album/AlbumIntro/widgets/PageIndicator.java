/*
 * Base for a row of page indicator images with at most one marked focused. Subclasses supply the
 * page count and the two drawables. setFocusedIndicator repaints every indicator with the normal
 * drawable and then the chosen one with the focused drawable. detach removes the view from its
 * host.
 */
package com.htc.album.AlbumIntro.widgets;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public abstract class PageIndicator extends RelativeLayout {

	private ViewGroup mHost = null;
	private ArrayList<ImageView> mIndicators = new ArrayList<ImageView>();
	private int mFocusedPage = -1;

	protected abstract int getPageCount();
	protected abstract int getDrawableResIndicator();
	protected abstract int getDrawableResFocusedIndicator();

	protected PageIndicator() {
		super(null);
	}

	public final void setFocusedIndicator(int nIndex) {
		// Out-of-range indexes and the index already focused are ignored; mFocusedPage starts at
		// -1, so the first valid call always repaints.
		if ((nIndex >= 0) && (mIndicators.size() > nIndex) && (nIndex != mFocusedPage)) {
			resetFocus();
			mIndicators.get(nIndex).setImageResource(getDrawableResFocusedIndicator());
			mFocusedPage = nIndex;
		}
	}

	private void resetFocus() {
		int nPageCount = mIndicators.size();
		for (int nIndex=0; nPageCount>nIndex; ++nIndex) {
			ImageView indicator = mIndicators.get(nIndex);
			indicator.setImageResource(getDrawableResIndicator());
		}
	}


	public final void detach() {
		// remove this indicator from its host
		if (mHost != null)
			mHost.removeView(this);
		mHost = null;
	}
}
