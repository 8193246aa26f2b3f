/*
 * Describes one pager tab, either a plugin tab built from the bundle a plugin class returns or a
 * built-in tab given a tag, title and order. For plugin tabs, the bundle supplies the fragment's
 * package and class names and the sort order. The tab's fragment is built by TabPluginHelper on
 * first request unless one is handed in through setTabFragment. compareTo lets a list of tabs be
 * sorted by order.
 */
package com.htc.album.UIPlugin;

import android.app.Fragment;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.view.viewpager.HtcTabFragmentPagerAdapter;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class PagerTabSpecWrapper extends HtcTabFragmentPagerAdapter.TabSpec implements Comparable<PagerTabSpecWrapper> {

	protected Bundle mTabBundle = null;
	protected int mTabOrder = -1;
	private String mTabTag = null;
	private String mTabTitle = null;
	protected Fragment mTabFragment = null;
	private boolean mIsTabPlugin = false;
	private String mPackageName = null;
	private String mClassName = null;
	private int mDividerType = 1;
	private Drawable mItemDrawable = null;
	private String mTabSubTitle = null;
	private boolean mSupportDRM = false;
	private boolean mSupportCloud = false;
	private boolean mSupportZoe = false;
	private int mControlID = -1;

	/**
	 * A non-null bundle marks the tab as a plugin and supplies the fragment names; with a null
	 * bundle those names stay null, so getTabFragment cannot build a fragment.
	 */
	public PagerTabSpecWrapper(Context context, Bundle tabBundle, String tabBarTitle, String tagName) {
		super(tabBarTitle);

		mTabBundle = tabBundle;
		mTabTag = tagName;
		mTabTitle = tabBarTitle;

		if (tabBundle != null) {
			mIsTabPlugin = true;
			mClassName = tabBundle.getString("fragment_class_name");
			mPackageName = tabBundle.getString("package_name");
		}

		if (Constants.DEBUG) {
			if (tabBundle != null) {
				Log.d2("PagerTabSpecWrapper", "PackageName = ", mPackageName , ", TabBarTitle = ", tabBarTitle , ", FragmentClassName = ",mClassName , ", TagName = ",tagName);
			} else {
				Log.w("PagerTabSpecWrapper", "[PagerTabSpecWrapper][NG] bundle is NULL");
			}
		}

	}
	
	public PagerTabSpecWrapper(Context context, String tabTag, String tabTitle, int tabOrder) {
		super(tabTitle);
		setTabOrder(tabOrder);
		mTabTag = tabTag;
		mTabTitle = tabTitle;
	}

	public boolean isTabPlugin() {
		return mIsTabPlugin;
	}
 
	public int getTabOrder() {
		// While a bundle is present, its "tab_order" value, defaulting to 0, wins, and setTabOrder
		// has no visible effect.
		return (mTabBundle != null) ? (mTabBundle.getInt("tab_order", 0)) : mTabOrder;
	}

	public void setTabOrder(int tabOrder)
	{
		mTabOrder = tabOrder;
	}
	
	public String getTabTag() {
		return mTabTag;
	}

	public void setTabTag(String tag) {
		mTabTag = tag;
	}

	public Fragment getTabFragment(Context activity) {
		if (mTabFragment == null) {
			// The fragment is built once and then reused; if building fails this returns null and
			// the next call tries again.
			mTabFragment = TabPluginHelper.createPluginFragmentInstance(activity, mPackageName, mClassName);
		}
		return mTabFragment;
	}

	public Fragment getTabFragmentInstance() {
		return mTabFragment;
	}

	public void setTabFragment(Fragment frag) {
		if (frag != null) {
			Log.d("PagerTabSpecWrapper", "[HTCAlbum][PagerTabSpecWrapper][setTabFragment]: " + "ResultRecovery recover " + mTabTag);
		}

		mTabFragment = frag;
	}

	@Override
	public int compareTo(PagerTabSpecWrapper another) {
		if (another != null) {
			// Sorting is ascending by order: orders 3 and 5 compare as 3 - 5 = -2, so the first
			// tab goes first.
			return getTabOrder() - another.getTabOrder();
		}
		Log.w2("PagerTabSpecWrapper", "another = ",another);
		// With a null argument, the sign of this tab's own order is returned.
		return getTabOrder();
	}
	
	public String getTabTitle(Context context)
	{
		return mTabTitle;
	}
	
	public void setDividerType(int nDividerType) {
		mDividerType = nDividerType;
	}
	
	public int getDividerType() {
		return mDividerType;
	}
}
