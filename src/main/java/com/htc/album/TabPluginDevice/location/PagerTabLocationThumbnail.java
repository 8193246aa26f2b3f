/*
 * Pager tab for location thumbnails that creates a LocationsFragmentCityThumbnail on the first
 * getTabFragment call and returns that same instance on every later call; the context argument is
 * not used.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;

public class PagerTabLocationThumbnail extends PagerTabSpecWrapper
{

    public PagerTabLocationThumbnail(Context context, String tag, String title, int order)
    {
        super(context, tag, title, order);
    }

    @Override
    public Fragment getTabFragment(Context context)
    {
        if (mTabFragment == null) {
            mTabFragment = new LocationsFragmentCityThumbnail();
        }
        return mTabFragment;
    }

}
