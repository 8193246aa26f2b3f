// Stand-in for the common-controls fragment pager adapter: pages android.app.Fragments, adding each
// page's fragment when it is shown and removing it when it leaves.
package com.htc.lib1.cc.view.viewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

public abstract class HtcFragmentStatePagerAdapter extends HtcPagerAdapter {
    private final FragmentManager mManager;
    private FragmentTransaction mTransaction;

    public HtcFragmentStatePagerAdapter(FragmentManager manager) {
        mManager = manager;
    }

    public abstract Fragment getItem(int position);

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment f = getItem(position);
        if (mTransaction == null) mTransaction = mManager.beginTransaction();
        mTransaction.add(container.getId(), f);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mTransaction == null) mTransaction = mManager.beginTransaction();
        mTransaction.remove((Fragment) object);
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
