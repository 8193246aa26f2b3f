// Stand-in for the common-controls tab pager adapter: one page per tab (a tag and a TabSpec with its
// title), each page an android.app.Fragment kept in the host fragment's child fragment manager under
// the tab's tag.
package com.htc.lib1.cc.view.viewpager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class HtcTabFragmentPagerAdapter extends HtcPagerAdapter {
    public static class TabSpec {
        String mTitle;

        public TabSpec(String title) {
            mTitle = title;
        }
    }

    private final Fragment mHost;
    private final ArrayList<String> mTags = new ArrayList<String>();
    private final HashMap<String, TabSpec> mSpecs = new HashMap<String, TabSpec>();
    private FragmentTransaction mTransaction;
    private String mCurrentTag;

    public HtcTabFragmentPagerAdapter(Fragment host) {
        mHost = host;
    }

    public abstract Fragment getItem(String tag);

    public void addTab(String tag, TabSpec spec) {
        if (!mTags.contains(tag)) mTags.add(tag);
        mSpecs.put(tag, spec);
        // told after the caller's addTab returns: a subclass records its own tab data after super.addTab
        new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                notifyDataSetChanged();
            }
        });
    }

    /** Removes the tab's fragment; the next time the tab is shown its fragment is got anew. */
    public void stopTab(String tag) {
        FragmentManager fm = mHost.getChildFragmentManager();
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            fm.beginTransaction().remove(f).commitAllowingStateLoss();
            fm.executePendingTransactions();
        }
    }

    public void setTitle(String tag, String title) {
        TabSpec spec = mSpecs.get(tag);
        if (spec != null) {
            spec.mTitle = title;
            notifyDataSetChanged();
        }
    }

    /** Whether the tabs follow the China layout; off unless a subclass says so. */
    public boolean isCNMode() {
        return false;
    }

    /** Called when another tab becomes the current page. */
    public void onTabChanged(String previousTag, String currentTag) {
    }

    public int getPagePosition(String tag) {
        return mTags.indexOf(tag);
    }

    public String getPageTag(int position) {
        return position >= 0 && position < mTags.size() ? mTags.get(position) : null;
    }

    @Override
    public int getCount() {
        return mTags.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        TabSpec spec = mSpecs.get(getPageTag(position));
        return spec == null ? null : spec.mTitle;
    }

    @Override
    public int getItemPosition(Object object) {
        int pos = mTags.indexOf(((Fragment) object).getTag());
        return pos < 0 ? POSITION_NONE : pos;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        String tag = mTags.get(position);
        FragmentManager fm = mHost.getChildFragmentManager();
        if (mTransaction == null) mTransaction = fm.beginTransaction();
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            mTransaction.attach(f);
        } else {
            f = getItem(tag);
            mTransaction.add(container.getId(), f, tag);
        }
        if (!tag.equals(mCurrentTag)) f.setMenuVisibility(false);
        return f;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mTransaction == null) mTransaction = mHost.getChildFragmentManager().beginTransaction();
        mTransaction.detach((Fragment) object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        String tag = getPageTag(position);
        if (tag != null && !tag.equals(mCurrentTag)) {
            String previous = mCurrentTag;
            mCurrentTag = tag;
            ((Fragment) object).setMenuVisibility(true);
            onTabChanged(previous, tag);
            if (mOnChanged != null) mOnChanged.run();
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mTransaction != null) {
            mTransaction.commitAllowingStateLoss();
            mTransaction = null;
            mHost.getChildFragmentManager().executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
