/*
 * A tab fragment for a single location tier: the action bar title comes from the "collection_info"
 * argument, and the tabs are a city thumbnail tab plus any plugins registered for
 * "gallery_ui_tier_2", sorted together. The caller's intent action decides the starting tab and
 * how back behaves. For some callers, back reopens the top-level location view and finishes the
 * current activity. While the "Location_place" plugin tab is current, the options menu is replaced
 * by a single camera action.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.album.UIPlugin.TabPluginFragmentBase;
import com.htc.album.UIPlugin.TabPluginHelper;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.util.HelperUtil;

import java.util.ArrayList;
import java.util.Collections;

public class TabFragmentLocationTier extends TabPluginFragmentBase {
    public TabFragmentLocationTier() {
        super(TabFragmentLocationTier.class.getName());
    }

    @Override
    protected String getActionBarDefaultPrimaryText(Activity activity) {
    	// Stays null when there are no arguments or no collection in them, so no title is derived
    	// from this fragment in that case.
    	String displayName = null;
    	Bundle bundle = getArguments();
    	if(bundle != null){
    	    GalleryCollection collection = bundle.getParcelable("collection_info");
    	    if(collection != null)
    	    	displayName = collection.getDisplayName();
    	}
    	return displayName;
    }

    @Override
    public ArrayList<PagerTabSpecWrapper> onCreateTabInfo() {
        // Only a capacity hint; the list grows when more plugin tabs are added.
        final int tierTabDefaultCount = 2;
        ArrayList<PagerTabSpecWrapper> tabInfo = new ArrayList<PagerTabSpecWrapper>(tierTabDefaultCount);

        // Location tab spec
        PagerTabSpecWrapper tabSpec = new PagerTabLocationThumbnail(getActivity(), "LocationsFragmentCityThumbnail", getString(R.string.tab_all), 1);
        tabInfo.add(tabSpec);

        // Load tab plugin
        ArrayList<PagerTabSpecWrapper> pluginTabSpec = TabPluginHelper.getTabPlugins(getActivity(), "gallery_ui_tier_2");
        // Plugin tabs are appended only when the helper returns a non-empty list; a null or empty
        // result is just logged with its size.
        if (pluginTabSpec != null && pluginTabSpec.size() > 0){
            tabInfo.addAll(pluginTabSpec);
        } else
            Log.d2("TabFragmentLocationTier", "[TabFragmentLocationTier] pluginTabs = ", pluginTabSpec == null ? null : pluginTabSpec.size());
            
        // Sort the array
        Collections.sort(tabInfo);
        
        // Update the fragment object if the fragment has been created.
        if(tabInfo.size() > 0) {
            // Each spec is bound to whatever fragment the child manager already holds under its
            // tag, or to null when none exists, so fragments kept by the manager are reused rather
            // than duplicated.
            FragmentManager fragmentManager = getChildFragmentManager();        	
            if (fragmentManager != null){
                for (PagerTabSpecWrapper temp : tabInfo){
		            if (temp != null){
	            	    Fragment fragment = fragmentManager.findFragmentByTag(temp.getTabTag());
	            	    temp.setTabFragment(fragment);
		            }
		        }
            }
        }

        return tabInfo;
    }

    @Override
    public String targetTab(String targetScene) {
        // The targetScene argument is ignored; only a VIEW_PLACE caller starts on
        // "Location_place", and every other caller starts on the city thumbnail tab.
        String callerAction = HelperUtil.getCallerAction(getActivity());

        if ("com.htc.album.action.VIEW_PLACE".equals(callerAction)) {
            return "Location_place";
        }

        return "LocationsFragmentCityThumbnail";
    }

    @Override
    public String getDefaultTargetTab() {
        return "LocationsFragmentCityThumbnail";
    }
    
    @Override
    public boolean onEnableActionBarBackButton() {
        boolean bResult = false;
        // Whenever a plugin tab is current the back button is shown; otherwise the superclass
        // decides.
        String currPluginTagTab = getCurrentPluginTabtag();

        if (currPluginTagTab != null)
            bResult = true;
        else
            bResult = super.onEnableActionBarBackButton();

        return bResult;
    }

    @Override
    public boolean onActionBackPressedOverride() {
        // Action-bar back passes false, so VIEW_FOLDER callers are intercepted here but not by the
        // hardware back key.
        if (onBack(false)) {
            return true;
        }

        return super.onActionBackPressedOverride();
    }

    @Override
    public boolean onBackPressedOverride() {
        // don't intercept for else case
        if (!onBack(true))
            return super.onBackPressedOverride();
	
        return true;
    }

    /**
     * Returns true when it has started the location view and finished the activity. For example,
     * with caller VIEW_FOLDER the hardware key (true) is not intercepted, while the action-bar
     * arrow (false) reopens the location view.
     */
    private boolean onBack(boolean isBackKey) {
        boolean bIntercept = true;
        Activity activity = getActivity();
	
        String callerAction = HelperUtil.getCallerAction(activity);

        if ("com.htc.album.action.LAUNCH_LOCATION_TIER_FROM_DMC".equals(callerAction)
                || "com.htc.album.action.VIEW_PLACE".equals(callerAction)) {
            gotoLocationTabView(activity);
            // The location view is started first and the activity is finished afterwards, even if
            // the start failed and was only logged.
            activity.finish();
        } else if (!isBackKey && ("com.htc.album.action.VIEW_FOLDER".equals(callerAction)
                || "com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL".equals(callerAction))) {
            gotoLocationTabView(activity);
            activity.finish();
        } else {
            bIntercept = false;
        }
	
        return bIntercept;
    }

    private void gotoLocationTabView(Activity activity) {
        Intent intent = new Intent("com.htc.album.action.VIEW_LOCATION");
        // There is no data URI, only the wildcard MIME type, which is what the activity resolution
        // for VIEW_LOCATION matches against.
        intent.setDataAndType(null, "*/*");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        try {
            activity.startActivity(intent);
        } catch (Exception ex) {
            Log.w("TabFragmentLocationTier", "[gotoLocationTabView][NG] " + ex);
        }
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
	    String tabTag = getCurrentPluginTabtag();
	    // On the place tab every inherited item is dropped, leaving only the camera item with id
	    // 3, which onOptionsItemSelected handles.
	    if ("Location_place".equals(tabTag)) {
	        menu.clear();
	        MenuItem item = menu.add(0, 3, 0, com.htc.album.R.string.header_bar_camera);
	        item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
	        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	    }
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean ret = false;
  	
        switch (item.getItemId()) {
        // Id 3 is the camera item added in onPrepareOptionsMenu.
        case 3:
        	AlbumLauncher.gotoCamera(getActivity(), false);
        	ret = true;
        	break;
        default:
        	ret = super.onOptionsItemSelected(item);
        	break;
        }
        
        return ret;
    }
    
    @Override
    protected boolean isHeaderTab() {
        return false;  // LocationTierFragment always not allows displaying the header tabs.
    }
    
    @Override
    protected boolean isShowFooterByDefault() {
        return false;
    }
}
