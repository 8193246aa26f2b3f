// Stand-in for the common-controls pager fragment: a tab bar, a pager of the adapter's pages and a
// footer area, one above the other.
package com.htc.lib1.cc.view.viewpager;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.view.tabbar.TabBar;
import com.htc.lib1.cc.widget.HtcFooter;

public abstract class HtcPagerFragment extends Fragment {
    private TabBar mTabBar;
    private HtcViewPager mPager;
    private HtcPagerAdapter mAdapter;
    private FrameLayout mFooterArea;
    private boolean mEditable = true;

    protected abstract HtcPagerAdapter onCreateAdapter(Context context);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context ctx = inflater.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        mTabBar = new TabBar(ctx);
        mPager = new HtcViewPager(ctx);
        mPager.setId(View.generateViewId());
        mFooterArea = new FrameLayout(ctx);
        root.addView(mTabBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        root.addView(mPager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        root.addView(mFooterArea, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        mAdapter = onCreateAdapter(ctx);
        if (mAdapter != null) {
            mAdapter.mOnChanged = new Runnable() {
                public void run() {
                    fillTabBar();
                }
            };
            mPager.setAdapter(mAdapter);
            fillTabBar();
        }
        return root;
    }

    /** One label per page; the current page's label is bold, a tap on a label shows its page. */
    private void fillTabBar() {
        if (mTabBar == null) return;
        mTabBar.removeAllViews();
        int current = mPager.getCurrentItem();
        for (int i = 0; i < mAdapter.getCount(); i++) {
            TextView label = new TextView(mTabBar.getContext());
            label.setText(mAdapter.getPageTitle(i));
            label.setGravity(Gravity.CENTER);
            label.setTypeface(i == current ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
            final int page = i;
            label.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    mPager.setCurrentItem(page);
                }
            });
            mTabBar.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    public HtcViewPager getPager() {
        return mPager;
    }

    public HtcPagerAdapter getAdapter() {
        return mAdapter;
    }

    public TabBar getTabBar() {
        return mTabBar;
    }

    /** Whether the user may rearrange the tabs; a tab label's long press is taken only when editable. */
    public void setEditable(boolean editable) {
        mEditable = editable;
    }

    public void setFooter(HtcFooter footer) {
        mFooterArea.removeAllViews();
        if (footer != null) {
            if (footer.getParent() instanceof ViewGroup) ((ViewGroup) footer.getParent()).removeView(footer);
            mFooterArea.addView(footer);
        }
    }

    public void showFooter() {
        mFooterArea.setVisibility(View.VISIBLE);
    }

    public void hideFooter() {
        mFooterArea.setVisibility(View.GONE);
    }
}
