/*
 * Base layout for a paged intro that keeps a pager, a page indicator and a shared footer in step
 * with the focused page. setFocusedPage looks up the page from the adapter set by setAdapter. For
 * a PageFragment page, it clears the footer and either lets the page refill it or hides it, then
 * moves the indicator and records the index. detach tears the children down before removing the
 * viewer from its host, and configuration changes toggle footer thumb mode by orientation.
 */
package com.htc.album.AlbumIntro.widgets;

import android.app.Fragment;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.Customizable.CustFeatureItem;
import com.htc.lib1.cc.view.viewpager.HtcFragmentStatePagerAdapter;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;
import com.htc.lib1.cc.widget.HtcFooter;

public abstract class PageViewer extends RelativeLayout {

	private HtcViewPager mViewPager = null;
	private int mFocusedPage = -1;
	private HtcFragmentStatePagerAdapter mAdapter = null;
	private PageIndicator mPageIndicator = null;
	private HtcFooter mFooter = null;
	private ViewGroup mHost = null;

	public final void setAdapter(HtcFragmentStatePagerAdapter adapter) {
		mAdapter = adapter;
	}

	public final void setFocusedPage(int nIndex) {
		// Without an adapter there is no page count, so the call does nothing.
		if (mAdapter == null) return;

		int nPageCount = mAdapter.getCount();
		// With 3 pages, for example, indexes -1 and 3 are ignored, and selecting the
		// already-focused page again does not rebuild the footer.
		if ((nIndex >= 0) && (nPageCount > nIndex) && (mFocusedPage != nIndex)) {
			Fragment fragment = mAdapter.getItem(nIndex);
			// Items that are not PageFragment leave the footer, the indicator and mFocusedPage
			// unchanged.
			if (fragment instanceof PageFragment) {
				PageFragment page = (PageFragment) fragment;
				if (mFooter != null) {
					// Clearing first keeps the previous page's buttons from staying next to the
					// new page's.
					mFooter.removeAllViews();

                    if (!page.enableFooterBar()) {
                        mFooter.setVisibility(View.INVISIBLE);
                    } else {
	                    page.onUpdateFooterButton(mFooter);
	                    // A page that enables the footer but adds no buttons leaves the footer's
	                    // visibility as it was.
	                    if (mFooter.getChildCount() > 0) {
	                        mFooter.setVisibility(View.VISIBLE);
	                    }
                    }
				}

				if (mPageIndicator != null) {
					mPageIndicator.setFocusedIndicator(nIndex);
				}
				mFocusedPage = nIndex;
			}
		}
	}

	public final void detach() {
		// Children are released first so the indicator and footer references are dropped even when
		// there is no host.
		detachChild();

		// remove this viewer from its host
		if (mHost != null) {
			mHost.removeView(this);
		}
		mHost = null;
	}

	private void detachChild() {
		if (mPageIndicator != null) {
			mPageIndicator.detach();
		}
		mPageIndicator = null;

		if (mFooter != null) {
			removeView(mFooter);
		}
		mFooter = null;

		if (mViewPager != null) {
			removeView(mViewPager);
		}
		mViewPager = null;
	}

	protected PageViewer(Context context) {
		super(context);
	}
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setThumbMode(newConfig);
    }
    
    private void setThumbMode(Configuration config) {
        if (config != null && mFooter != null && CustFeatureItem.enableChinaSenseCustomization()) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mFooter.enableThumbMode(true);
            } else {
                mFooter.enableThumbMode(false);
            }
        }
    }
}
