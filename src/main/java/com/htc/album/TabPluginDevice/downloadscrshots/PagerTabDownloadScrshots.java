/*
 * Pager tab whose fragment is created lazily on the first getTabFragment call and then reused, so
 * every later call returns that same FragmentMainDownloadScrShots instance whatever context is
 * passed.
 */
package com.htc.album.TabPluginDevice.downloadscrshots;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabDownloadScrshots extends PagerTabSpecWrapper
{

    public PagerTabDownloadScrshots(Context context, String tag, String title, int order)
    {
        super(context, tag, title, order);
    }

    @Override
    public Fragment getTabFragment(Context context)
    {
        if (mTabFragment == null) {
            mTabFragment = new FragmentMainDownloadScrShots();
        }
        return mTabFragment;
    }

}
