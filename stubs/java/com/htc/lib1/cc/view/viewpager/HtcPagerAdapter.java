// Stand-in for the common-controls pager adapter: a PagerAdapter that also tells its pager fragment
// when its pages change.
package com.htc.lib1.cc.view.viewpager;

import android.support.v4.view.PagerAdapter;

public abstract class HtcPagerAdapter extends PagerAdapter {
    Runnable mOnChanged;

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        if (mOnChanged != null) mOnChanged.run();
    }
}
