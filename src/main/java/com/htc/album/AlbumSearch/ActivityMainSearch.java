/*
 * Search activity whose fragment factory returns a FragmentMainLocalSearch for every layout type,
 * and which ignores data-source updating requests.
 */
package com.htc.album.AlbumSearch;

import android.app.Fragment;

import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;

public class ActivityMainSearch extends ActivityMediaOutputBase {
	
	@Override
    public Fragment fragmentFactory(String layoutType) {
        return new FragmentMainLocalSearch();
    }
	
	@Override
	public void enableDataSourceUpdating(boolean enable) {
	}
	
}
