/*
 * Adds one control that switches the timeline view. addTimeSceneSwitchMenu adds it as an
 * action-bar menu item with dark icons, and addTimeSceneSwitchButton adds it as a footer-bar
 * button with light icons. Both methods map the same three baseScene values (0, 3, 11) to the same
 * label strings and register the control under id 200.
 */
package com.htc.album.AlbumMainChinaSense;

import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;

import com.htc.album.R;
import com.htc.album.modules.ui.widget.GalleryFooterBar;

public class ChinaSenseControlButtonHelper {

	public static void addTimeSceneSwitchMenu(Menu menu, int baseScene) {
		int txtId = -1;
		int drawableId = -1;
		// baseScene 0 gets the events label, 3 the year label and 11 the grid label, each paired
		// with the dark icon variant shown in the action bar.
		switch (baseScene) {
		case 0:
			txtId = R.string.timeline_events;
			drawableId = R.drawable.icon_btn_event_dark_3rd;
			break;
		case 3:
			drawableId = R.drawable.icon_btn_calendar_dark;
			txtId = R.string.timeline_year;
			break;
		case 11:
			txtId = R.string.gallery_timeline_grid;
			drawableId = R.drawable.icon_btn_grid_view_dark_3rd;
			break;
		}

		if (menu != null) {
			MenuItem item = menu.add(Menu.NONE, 200, 0, txtId);
			item.setIcon(drawableId);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}
	
	public static void addTimeSceneSwitchButton(ContextThemeWrapper currentActivity, GalleryFooterBar footer, int baseScene) {
		int res_drawable = -1;
		int res_string = -1;
		switch(baseScene) {
        case 11:
            res_drawable = R.drawable.icon_btn_grid_view_light_3rd;
            res_string = R.string.gallery_timeline_grid;
            break;
		case 0:
            res_drawable = R.drawable.icon_btn_event_light;
            res_string = R.string.timeline_events;
            break;
		case 3:
            res_drawable = R.drawable.icon_btn_calendar_light;
            res_string = R.string.timeline_year;
            break;
		default:
			break;
		}
		
        // The button is added only when both the activity and the footer are present.
        if (currentActivity != null && footer != null)
            footer.addButton(currentActivity, 0, 200, res_drawable, res_string);
	}
}
