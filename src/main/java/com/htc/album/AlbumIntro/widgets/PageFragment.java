/*
 * Base for intro pages: by default a page shows no footer and adds no buttons.
 */
package com.htc.album.AlbumIntro.widgets;

import android.app.Fragment;

import com.htc.lib1.cc.widget.HtcFooter;

public abstract class PageFragment extends Fragment {
	
	public boolean enableFooterBar() {
		return false;
	}
	
	public void onUpdateFooterButton(HtcFooter footer) {}	
}
