// Stand-in for the common-controls tab bar: a row of tab labels above a pager.
package com.htc.lib1.cc.view.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;

public class TabBar extends LinearLayout {
    public TabBar(Context context) {
        this(context, null);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setBarHeight(int height) {
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp == null) lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        lp.height = height;
        setLayoutParams(lp);
    }
}
