/*
 * Adds an optional side drawer to an activity: subclasses opt in through enableDrawer and supply
 * the list adapter, divider controller and click handling through the hooks below. When the drawer
 * is enabled, onCreate builds it with a drop-down title bar and onPostCreate attaches it to the
 * activity. The list is filled the first time the drawer opens. A list click either keeps the
 * drawer open, when onDrawerItemFocused claims the item, or closes it and reports the click from
 * the close listener. Back closes an open drawer before anything else happens.
 */
package com.htc.album.AlbumMain;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcListViewStyle;
import com.htc.album.R;
import com.htc.album.modules.util.GallerySlideMenu;
import com.htc.lib1.cc.util.ActionBarUtil;
import com.htc.lib1.cc.widget.ActionBarContainer;
import com.htc.lib1.cc.widget.ActionBarDropDown;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.lib1.cc.widget.SlidingMenu;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IMPaneControl;

public class HtcDrawerActivity extends ActivityConfigurationBase implements IMPaneControl
{
	private static String LOG_TAG = "HtcDrawerActivity";
	private GallerySlideMenu mSlidingMenu = null;
	
	protected ActionBarDropDown mDropDown = null;
	/**
	 * Index of a clicked list item waiting to be passed to onDrawerItemClicked once the drawer
	 * closes; -1 means nothing is pending.
	 */
	private int mDrawerItemSelected = -1;
	/**
	 * True while a clicked item was claimed by onDrawerItemFocused and the drawer was left open;
	 * onStop reads it.
	 */
	private boolean mDrawerItemFocused = false;
	
	public boolean enableDrawer() {return false;}
	public boolean isDrawerShowing() {return mSlidingMenu == null ? false : mSlidingMenu.isMenuShowing();}
	public void showContent() {if (mSlidingMenu != null) mSlidingMenu.showContent();}
	
	public final void toggleDrawer() {if(mSlidingMenu != null) mSlidingMenu.toggle();}
	public ListAdapter onCreateDrawerList() {return null;}
	public IDividerController onCreateDividerController() {return null;}
	public void onDrawerItemClicked(int nIndex) {}
	public boolean onDrawerItemFocused(int nIndex) {return false;}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		// The drawer exists only when enableDrawer returns true; otherwise mSlidingMenu stays null
		// and every drawer method here does nothing.
		if(enableDrawer()) initSlidingMenu();
	}
	
	@Override
	public void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);		
		if(mSlidingMenu != null) mSlidingMenu.attachToActivity(this, 0);
	}
	
	@Override
	protected void onStop() 
	{
		// When a focused item left the drawer open, stopping the activity toggles the drawer and
		// clears the flag, so the toggle happens once per focused click.
		if(true == mDrawerItemFocused)
		{
			mDrawerItemFocused = false;
			toggleDrawer();
		}
		super.onStop();
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		super.onConfigurationChanged(newConfig);
		if(enableDrawer()) setBehindWidthByOrientation(newConfig.orientation);
	}
	
	@Override
	public boolean onBackPressedOverride() {return false;}
	
	@Override
	public final void onBackPressed() 
	{
		// An open drawer takes the Back press and closes. Only when the drawer is closed does the
		// subclass get onBackPressedOverride, and only if that returns false does the default Back
		// run, with any exception logged instead of thrown.
		if(isDrawerShowing()) showContent();
		else 
		{
			if(!onBackPressedOverride())
			{
				try {super.onBackPressed();} 
				catch (Exception e) {Log.w(LOG_TAG, "[HTCAlbum][HtcDrawerActivity][onBackPressed]: " + e);}
			}
		}
	}
	
	protected void onInitDrawerTitle(ActionBarDropDown dropDown) {}
	
	/**
	 * Inflates the drawer layout and puts an ActionBarContainer in its title area, holding a
	 * drop-down as tall as the action bar. Subclasses then set up the drop-down through
	 * onInitDrawerTitle, and the layout is wrapped in the slide menu with open and close
	 * listeners. This assigns both mDropDown and mSlidingMenu.
	 */
	private void initSlidingMenu()
	{
		LayoutInflater inflater = getLayoutInflater();
		ViewGroup root = (ViewGroup)inflater.inflate(R.layout.specific_gallery_drawer_layout, null);
		
		//init mDropDown
		LinearLayout layoutDrawerTitle = (LinearLayout)root.findViewById(R.id.drawer_title);
		layoutDrawerTitle.setBackgroundResource( (R.color.gallery_common_drawer_header_color));
		
		ActionBarContainer container = new ActionBarContainer(this);
		container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		layoutDrawerTitle.addView(container);
		
		mDropDown = new ActionBarDropDown(this);
		int heightOfAction = ActionBarUtil.getActionBarHeight(this, false);		
		mDropDown.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, heightOfAction));
		
		container.addCenterView(mDropDown);
		onInitDrawerTitle(mDropDown);
		
		mSlidingMenu = new GallerySlideMenu(HtcDrawerActivity.this);
		mSlidingMenu.setMenu(root);
		
		setBehindWidthByOrientation(getResources().getConfiguration().orientation);
		mSlidingMenu.setMode(0);
		mSlidingMenu.setTouchModeAbove(0);
		mSlidingMenu.setOnOpenedListener(new SlidingMenu.OnOpenedListener() 
	    {
			@Override
			public void onOpened() 
			{
			    if(Constants.DEBUG) Log.d(LOG_TAG, "[HtcDrawerActivity][Drawer][onOpened]");
			    // Runs on every opening, but initSlidingMenuContent installs the adapter only the
			    // first time.
			    initSlidingMenuContent();
			    onDrawerMenuOpened();
			}
	    });
		
		mSlidingMenu.setOnClosedListener(new SlidingMenu.OnClosedListener()
		{
			@Override
			public void onClosed() 
			{
				if(Constants.DEBUG) Log.d(LOG_TAG, "[HtcDrawerActivity][Drawer][onClosed]");
				onDrawerMenuClosed();
			}
		});
	}
	
	protected void onDrawerMenuOpened() {}
	protected void onDrawerMenuClosed()
	{
		// Passes on a click stored by the item listener now that the drawer has closed, then
		// resets to -1 so a later close without a click reports nothing.
		if(-1 != mDrawerItemSelected)
		{
			onDrawerItemClicked(mDrawerItemSelected);
			mDrawerItemSelected = -1;
		}
	}
	
	protected void initSlidingMenuContent() 
	{
		HtcListView listView = (HtcListView)findViewById(R.id.drawer_listview);
		CustHtcListViewStyle.setStyle(HtcDrawerActivity.this, listView, false);
		
		// The adapter, divider controller and click listener are installed once; later openings
		// only reapply the list style.
		if(listView.getAdapter() == null) 
		{
			if(Constants.DEBUG) Log.d(LOG_TAG, "[HtcDrawerActivity][initSlidingMenuContent]setAdapter");
			listView.setAdapter(onCreateDrawerList());
			listView.setDividerController(onCreateDividerController());
			
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int nIndex, long id) 
				{
					// The index is stored first so onDrawerMenuClosed can deliver it if the drawer
					// closes. A subclass returning true from onDrawerItemFocused keeps the drawer
					// open and sets the flag that onStop checks.
					mDrawerItemSelected = nIndex;
					mDrawerItemFocused = false;
					if(!(mDrawerItemFocused = onDrawerItemFocused(nIndex))) 
						toggleDrawer();
				}
			});
		}
	}
	
	private void setBehindWidthByOrientation(int orientation)
	{
		if(mSlidingMenu != null)
		{
			// The width is 80% of the cached portrait screen width in either orientation; for
			// example, a 1080 px portrait width gives 864 px.
			mSlidingMenu.setBehindWidth((int)(getDevicePortraitWidth(getApplicationContext()) * 0.8));
		}
	}	
	
    private static int sDevicePortraitWidth = 0;
    public static int getDevicePortraitWidth(Context context)
    {
    	// The cache is a static field shared by all instances and is read from LayoutConstants
    	// only while it holds zero or less.
    	if(sDevicePortraitWidth <= 0) sDevicePortraitWidth = LayoutConstants.getScreenDisplayWidthPort(context);
    	return sDevicePortraitWidth;
    }
}
