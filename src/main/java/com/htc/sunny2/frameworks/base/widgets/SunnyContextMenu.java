package com.htc.sunny2.frameworks.base.widgets;

import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;

import com.htc.sunny2.frameworks.base.interfaces.IActivityEnvironmentPass;

/**
 * Lets the activity build the context menu and handle its clicks through IActivityEnvironmentPass.
 */
public class SunnyContextMenu 
implements 
MenuItem.OnMenuItemClickListener, 
View.OnCreateContextMenuListener {
	
	private final String LOG_TAG = SunnyContextMenu.class.getSimpleName();
	private IActivityEnvironmentPass mActivityAccess = null;
	
	/**
	 * @param activityAccess must implement the IActivityEnvironmentPass to receive callback
	 */
	public SunnyContextMenu(IActivityEnvironmentPass activityAccess) {
		mActivityAccess = activityAccess;
	}	
	
    /* View.OnCreateContextMenuListener */
	@Override
	public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		// Without an activity callback the menu stays empty.
		if (null==mActivityAccess) {
			return;
		}
		
		/* Activity itself should populate the menu items */
		mActivityAccess.onCreateContextMenu(contextMenu, view, menuInfo);
		
	    /* route item clicks to this listener */
        for (int nIndex = 0; contextMenu.size() > nIndex; nIndex++) {
            MenuItem item = contextMenu.getItem(nIndex);
            item.setOnMenuItemClickListener(this);
        }
	}
	
	/* Implements OnMenuItemClickListener */
	@Override
	public boolean onMenuItemClick(MenuItem item) {
		boolean bResult= false;
		
		if (null==mActivityAccess) {
			return bResult;
		}

		/* let the activity handle the selected item */
		bResult = mActivityAccess.onContextItemSelected(item);
		return bResult;
	}
}
