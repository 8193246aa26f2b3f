/*
 * Applies a fixed scroll style to a list view: both fading edges and the horizontal scroll bar are
 * always turned off.
 */
package com.htc.album.Customizable;

import android.content.Context;

import com.htc.lib1.cc.widget.HtcListView;

public class CustHtcListViewStyle {

    public static void setStyle(Context ctx, HtcListView listView, boolean bIncludeHorizontalScrollBar){

        listView.setVerticalFadingEdgeEnabled(false);
		// The vertical bar is shown only when the flag is false.
		if (bIncludeHorizontalScrollBar) {
	        listView.setVerticalScrollBarEnabled(false);
		} else {
            listView.setVerticalScrollBarEnabled(true);
		}
        listView.setHorizontalFadingEdgeEnabled(false);
        listView.setHorizontalScrollBarEnabled(false);
    }
}
