/*
 * Pager tab entry that supplies the tags fragment. It creates the fragment lazily once and reuses
 * it afterwards.
 */
package com.htc.album.TabPluginDevice.tags;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabTags extends PagerTabSpecWrapper{

    public PagerTabTags(Context context, String tag, String title, int iTabOrder) {
        super(context, tag, title, iTabOrder);
    }

    @Override
    public Fragment getTabFragment(Context context) {
        // The fragment is cached in mTabFragment, so repeated calls return the same instance.
        if (mTabFragment == null) {
            mTabFragment = new FragmentMainLocalTags(); 
        }
        return mTabFragment;
    }
}
