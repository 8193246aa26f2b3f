/*
 * Pager tab whose fragment is a FragmentMainLocalAlbums, created on the first request and reused
 * from mTabFragment afterwards.
 */
package com.htc.album.TabPluginDevice;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabAlbums extends PagerTabSpecWrapper {

	public PagerTabAlbums(Context context, String tabId, String tabLabel, int iOrder) {
		super(context, tabId, tabLabel, iOrder);
	}
	
	@Override
	public Fragment getTabFragment(Context context) {
		if (mTabFragment == null) {
			mTabFragment = new FragmentMainLocalAlbums();
		}
		return mTabFragment;
	}
}
