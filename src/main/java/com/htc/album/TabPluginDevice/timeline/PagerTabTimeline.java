/*
 * Supplies the timeline pager tab, creating its FragmentMainLocalTimeline on the first
 * getTabFragment call and returning that same instance on later calls.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabTimeline extends PagerTabSpecWrapper {
	public PagerTabTimeline(Context context, String tag, String label, int index) {
		super(context, tag, label, index);
	}

	@Override
	public Fragment getTabFragment(Context context) {
		if (mTabFragment == null) {
			mTabFragment = new FragmentMainLocalTimeline();
		}		
		return mTabFragment;
	}
}
