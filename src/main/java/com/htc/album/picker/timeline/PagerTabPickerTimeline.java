/*
 * Creates a picker-timeline tab whose PickerTimelineFragment is built on the first getTabFragment
 * call and then reused.
 */
package com.htc.album.picker.timeline;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabPickerTimeline extends PagerTabSpecWrapper{
	
	public PagerTabPickerTimeline(Context context, String tag, String title, int order) {
		super(context, tag, title, order);
	}

	@Override
	public Fragment getTabFragment(Context context){
		if(mTabFragment == null)
			mTabFragment = new PickerTimelineFragment();
		return mTabFragment;
	}

}
