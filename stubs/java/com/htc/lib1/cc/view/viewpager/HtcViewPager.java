// Stand-in for the common-controls view pager: the support library's ViewPager.
package com.htc.lib1.cc.view.viewpager;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class HtcViewPager extends ViewPager {
    public HtcViewPager(Context context) {
        super(context);
    }

    public HtcViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
