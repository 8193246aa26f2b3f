/*
 * Pager fragment that hosts the album's tabs. It creates a PagerTabAdapter bound to itself, so tab
 * switches come back through onCurrentTabChanged, which only logs them. Callers reach the tabs
 * through the PagerTabHost returned by getPagerHost. That helper is created lazily, so
 * setDefaultTab does nothing and getCurrentTabFragment returns null until getPagerHost has been
 * called once. Once the activity exists, a page listener closes any open context menu when a drag
 * begins.
 */
package com.htc.album.modules.ui.widget;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.view.viewpager.HtcPagerAdapter;
import com.htc.lib1.cc.view.viewpager.HtcPagerFragment;
import com.htc.lib1.cc.view.viewpager.HtcViewPager;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class PagerTabBase extends HtcPagerFragment implements IPagerTabHost {
    
	//==============================================================================================
    // Variable(s) 
	//==============================================================================================	
    private PagerTabHost mPageHost = null;
	    
    //==============================================================================================
    // Constructor(s) 
	//==============================================================================================		
    public PagerTabBase() {
    }

    //==============================================================================================
    // Override function(s) 
	//==============================================================================================		
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Users cannot edit the tabs.
        setEditable(false);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pager is read after super.onActivityCreated, which must already have built it; a
        // null pager here would throw.
        HtcViewPager pager = getPager();
        pager.setOnPageChangeListener(new HtcViewPager.OnPageChangeListener() {			
			@Override
			public void onPageSelected(int position) {
				if(Constants.DEBUG) {
					Log.d2("PagerTabBase", "[HTCAlbum][PagerTabBase][onActivityCreated]: onPageSelected: " + position );					
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				// Close any open context menu once the user starts dragging
				if( 1 == state ) {
					// The fragment can lose its activity while a scroll is in progress, so a null
					// activity is skipped.
					Activity mActivity = getActivity();
					
					if( null != mActivity )
						mActivity.closeContextMenu();
				}
			}
		});
    }
    
    @Override
	protected HtcPagerAdapter onCreateAdapter(Context context) {
		if(Constants.DEBUG) {
			Log.d2("PagerTabBase", "[HTCAlbum][PagerTabBase][onCreaetAdapter]: ...");
		}
		
    	// Passing this makes the adapter forward tab changes to onCurrentTabChanged below, because
    	// this class implements IPagerTabHost.
    	return (new PagerTabAdapter(this));
    }
    
    //==============================================================================================
    // Public function(s) 
	//==============================================================================================			
    public PagerTabHost getPagerHost() {
    	// Created on the first request and reused afterwards, with this fragment as its host.
    	if( mPageHost == null ) {
    		mPageHost = new PagerTabHost( this );
    	}
    	
    	return mPageHost;
    }
    
    public void setDefaultTab( String tag ) {
    	// Does nothing until getPagerHost has created the helper.
    	if( mPageHost != null ) {
    		mPageHost.setCurrentTab( tag );
    	}
    }

    /**
     * Call back for current tab was changed.
     * @param previousTabTag Previous tab tag.
     * @param currentTabTag Current tab tag.
     */
	@Override
	public void onCurrentTabChanged( String previousTabTag, String currentTabTag ) {
		if( Constants.DEBUG ) {
			Log.d2( "PagerTabBase", "[HTCAlbum][PagerTabBase][onCurrentTabChanged]: " + previousTabTag + " -> " + currentTabTag );
		}
	}

	
	public Fragment getCurrentTabFragment(){
		// Returns null until getPagerHost has run.
		return (mPageHost == null) ? null : mPageHost.getCurrentTabFragment();
	}
    
}
