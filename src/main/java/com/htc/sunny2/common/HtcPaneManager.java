/*
 * Applies an IActionBarControl's choices to its action bar: the back button with the given
 * listener, the dropdown list, search, and both title lines. Nothing happens when the control is
 * null, has updates disabled, or returns no action bar.
 */
package com.htc.sunny2.common;

import android.app.Activity;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;

public class HtcPaneManager {

	public static void onPrepareHtcActionBar(Activity activity, IActionBarControl control, View.OnClickListener listener) {
		if (control != null) {
			if (control.onEnableActionBarUpdate()) {
				ISunnyActionBar ab = control.actionBar();
				if (ab == null) {
					if(Constants.DEBUG){
						Log.d("HtcPaneManager", "[HTCAlbum][HtcPaneManager][onPrepareHtcActionBar]: the action bar is null ");
					}
					return;
				}

				// back button
				boolean enableAB = control.onEnableActionBarBackButton();
				ab.setBackUpEnabled(enableAB);
				if (enableAB) {
					ab.setBackUpOnClickListener(listener);
				}
				else {
					ab.setBackUpOnClickListener(null);
				}

				// dropdown list and search
				boolean enableApp = control.onEnableActionBarAppButton();
				boolean enableSearch = control.onEnableActionBarSearch();
				// The dropdown takes precedence over search: with app and search both true, search
				// is set disabled, but both onInitDropdownList and onInitSearch still run because
				// each checks only its own flag.
				ab.setDropdownListEnabled(enableApp);
				if (enableApp) {
					ab.setSearchEnabled(false);
				}
				else {
					ab.setSearchEnabled(enableSearch);
				}
				if (enableApp) {
					control.onInitDropdownList(ab.getDropdownListWindow());
				}
				if (enableSearch) {
					control.onInitSearch(ab.getActionBarSearch());
				}

				// title
				ab.setPrimaryText(control.onUpdateActionBarTitle());
				ab.setSecondaryText(control.onUpdateActionBarSecondaryTitle());
			}
		}
	}
}
