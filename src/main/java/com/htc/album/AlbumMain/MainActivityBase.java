/*
 * Requests an action bar window feature, wraps the platform action bar in a SunnyActionBar, and
 * supplies default answers to the action-bar callbacks that HtcPaneManager reads when the options
 * menu is prepared. It also passes memory-trim events to MemoryHelper, together with a level
 * chosen by the subclass.
 */
package com.htc.album.AlbumMain;

import android.app.ActionBar;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.htc.album.helper.MemoryHelper;
import com.htc.lib1.cc.widget.ActionBarSearch;
import com.htc.lib1.cc.widget.ListPopupWindow;
import com.htc.sunny2.common.HtcPaneManager;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.base.widgets.SunnyActionBar;

public class MainActivityBase extends ActivityConfigurationBase
{
	private ISunnyActionBar mActionBar = null;
	 
	/**
	 * Sends the action bar's back control to onActionBarBackPressed, which subclasses override.
	 */
	private View.OnClickListener mActionBarBackkeyListener = new View.OnClickListener(){
	@Override
		public void onClick(View v) {
			onActionBarBackPressed();
		}
	};
	@Override
	public void onCreate(Bundle savedInstance)
	{
		// The feature is requested before super.onCreate, because Android needs window features
		// requested before any content is added.
		if(onEnableActionBarOverlay()) requestWindowFeature(Window.FEATURE_ACTION_BAR_OVERLAY);
		else requestWindowFeature(Window.FEATURE_ACTION_BAR);
		super.onCreate(savedInstance);
		initActionBar();
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		super.onPrepareOptionsMenu(menu);
		// The menu is cleared on each preparation, then HtcPaneManager rebuilds the action bar
		// from this activity's callbacks.
		menu.clear();
		HtcPaneManager.onPrepareHtcActionBar(this, this, mActionBarBackkeyListener);
		return true;
	}
	
	@Override public ISunnyActionBar actionBar() {return mActionBar;}
	@Override
	public boolean onEnableActionBarOverlay() {return false;}
	@Override
	public ISunnyActionBar initActionBar()
	{
		// The wrapper is created once and the same instance is returned afterwards; it stays null
		// when the window has no action bar, so callers of actionBar must allow for null.
		if(mActionBar != null) return mActionBar;
		final ActionBar actionBar = getActionBar();
		if(actionBar != null) mActionBar = new SunnyActionBar(this, actionBar);
		return mActionBar;
	}
	@Override
	public String onUpdateActionBarTitle() {return "";}
	@Override
	public String onUpdateActionBarSecondaryTitle() {return "";}
	@Override
	public boolean onEnableActionBarBackButton() {return false;}
	@Override
	public void onActionBarBackPressed() {}
	@Override
	public boolean onEnableActionBarAppButton() {return false;}
	@Override
	public boolean onEnableActionBarSearch() {return false;}
	@Override
	public boolean onEnableActionBarUpdate() {return true;}
	@Override
	public void onInitDropdownList(ListPopupWindow popupWindow) {}
	@Override
	public void onInitSearch(ActionBarSearch searchBar) {}
	@Override
	public boolean onActionBackPressedOverride() {return false;}
	
	@Override
	public void onTrimMemory(int level)
	{
		MemoryHelper.doTrimMemory(this, level, getTrimMemoryLevel());
		super.onTrimMemory(level);
	}
	/**
	 * Level handed to MemoryHelper; the default is -1 unless a subclass overrides it.
	 */
	protected int getTrimMemoryLevel(){return -1;}
}
