// Stand-in for the common-controls list popup: android.widget.ListPopupWindow taking the bubble
// dismiss listener.
package com.htc.lib1.cc.widget;

import android.content.Context;

public class ListPopupWindow extends android.widget.ListPopupWindow {
    /** @param defStyleAttr a style attribute for the popup, 0 for the theme's list popup style. */
    public ListPopupWindow(Context context, int defStyleAttr) {
        super(context, null, defStyleAttr != 0 ? defStyleAttr : android.R.attr.listPopupWindowStyle);
        setModal(true);
    }

    public void setOnDismissListener(PopupBubbleWindow.OnDismissListener listener) {
        super.setOnDismissListener(listener);
    }
}
