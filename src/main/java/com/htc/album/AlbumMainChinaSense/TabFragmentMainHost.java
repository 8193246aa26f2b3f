/*
 * Hosts the main album tabs: folders and timeline. It builds the tab list from DrawerAdapter and
 * attaches any fragments the child FragmentManager already holds. It also maps scene ids to tab
 * tags and stores whichever of the two tabs the user last picked as the default album collection,
 * which targetTab reads back for scenes it does not recognize. The tab bar is sized to the action
 * bar height and, in landscape, takes the activity's themed background.
 */
package com.htc.album.AlbumMainChinaSense;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumMain.DrawerAdapter;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustAlbumCollection;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.UIPlugin.TabPluginFragmentBase;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.lib1.cc.view.tabbar.TabBar;

import java.util.ArrayList;

public class TabFragmentMainHost extends TabPluginFragmentBase {

	public TabFragmentMainHost() {
		super("com.htc.album.AlbumMain.AlbumMainChinaSense.TabFragmentMainHost");
	}

	@Override
	public void onCurrentTabChanged(String oldTabTag, String newTabTag) {
		super.onCurrentTabChanged(oldTabTag, newTabTag);

		 // Both tags must be non-null, so the first selection, which has no previous tab, leaves
		 // the stored preference alone; switching to any tab other than these two also leaves it
		 // unchanged.
		 if (newTabTag != null && oldTabTag != null) {
		        if ("FragmentMainLocalAlbums".equals(newTabTag)) {
		            CustAlbumCollection.setDefaultAlbumCollection(getActivity(), CustAlbumCollection.ALBUM_COLLECTION.FOLDERS);
		        } else if ("FragmentMainLocalTimeline".equals(newTabTag)) {
		            CustAlbumCollection.setDefaultAlbumCollection(getActivity(), CustAlbumCollection.ALBUM_COLLECTION.TIMELINE);
		        }
		    }
	}

	@Override
	public String targetTab(String targetSceneId) {
		String targetTabTag = null;

		if ("SceneLocalFolder2D".equals(targetSceneId)) {
			targetTabTag = "FragmentMainLocalAlbums";
		} else if ("GridScene".equals(targetSceneId) ||
				"EventsScene".equals(targetSceneId) ||
				"YearScene".equals(targetSceneId)) {
		    targetTabTag = "FragmentMainLocalTimeline";
		} else {
		    // For an unknown or null scene id the stored collection decides: FOLDERS opens the
		    // albums tab, and any other value, TIMELINE included, opens the timeline.
		    CustAlbumCollection.ALBUM_COLLECTION albumCollectionSetting =
                    CustAlbumCollection.getDefaultAlbumCollection(getActivity());
            if (CustAlbumCollection.ALBUM_COLLECTION.FOLDERS == albumCollectionSetting) {
                targetTabTag = "FragmentMainLocalAlbums";
            } else {
                targetTabTag = "FragmentMainLocalTimeline";
            }
		}
		return targetTabTag;
	}

	@Override
	public String getDefaultTargetTab() {
	    return "FragmentMainLocalTimeline";
	}

	@Override
	public ArrayList<PagerTabSpecWrapper> onCreateTabInfo() {
		ArrayList<PagerTabSpecWrapper> localList = DrawerAdapter.onCreateTabInfo(getActivity());

		if (localList != null) {
			// find previous created fragments here
			int nSize = localList.size();
			if(nSize>0) {
				// Each tab tag is looked up in the child FragmentManager, so a spec can reuse a
				// fragment that was already created; when none is found, the spec gets null.
				FragmentManager fragmentManager = getChildFragmentManager();
				if(fragmentManager!=null) {
					for (PagerTabSpecWrapper pagerTabSpecWrapper : localList) {
						if(pagerTabSpecWrapper != null){
							Fragment tabFragment = fragmentManager.findFragmentByTag(pagerTabSpecWrapper.getTabTag());
							pagerTabSpecWrapper.setTabFragment(tabFragment);
						}
					}
				}
			}
		}
		return localList;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = super.onCreateView(inflater, container, savedInstanceState);
		if(mPanelHost != null) {
		    // Matches the tab bar height to the action bar size read through CustHtcStyleable.
		    mPanelHost.setBarHeight(CustHtcStyleable.getIntegerActionBarSize(getActivity(), 0));
		}
		return rootView;
	}

	@Override
	protected boolean isHeaderTab() {
		return true;
	}

	@Override
	protected boolean isShowFooterByDefault() {
		return true;
	}

	@Override
	protected void updateTabBarBackground() {
		super.updateTabBarBackground();
		Activity targetActivity = getActivity();
		// The themed landscape background is available only from activities that implement
		// IDynamicThemeSupport; other activities log a warning and keep the base background.
		if(!(targetActivity instanceof IDynamicThemeSupport)) {
			Log.w("TabFragmentMainHost", "[HTCAlbum][TabFragmentMainHost][updateTabBarBackground]No IDynamicThemeSupport");
		} else {
			TabBar targetTabBar = getTabBar();
			if(targetTabBar!=null) {
				int nOrientation = targetActivity.getResources().getConfiguration().orientation;
				// Only landscape replaces the background; in portrait, or when the theme returns
				// null, the background set by the base class stays.
				if(Configuration.ORIENTATION_LANDSCAPE==nOrientation) {
					Drawable bgDrawable = ((IDynamicThemeSupport)targetActivity).getBackgroundForActionBarLand();
					if(bgDrawable!=null) {
						targetTabBar.setBackground(bgDrawable);
					}
				}
			}
		}
	}

}
