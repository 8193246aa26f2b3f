/*
 * Drives a host pager fragment's tabs from outside: it adds specs, switches, stops and renames
 * tabs, shows or hides the footer and sets the tab bar height. Each tab operation fetches the
 * host's adapter and casts it to PagerTabAdapter, so the host's adapter must be of that type, as
 * in PagerTabBase. Every method does nothing, or returns null, when the host or the adapter is
 * null. Switching, reading, stopping and renaming also skip an adapter that has no pages.
 */
package com.htc.album.modules.ui.widget;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.lib1.cc.view.tabbar.TabBar;
import com.htc.lib1.cc.view.viewpager.HtcPagerFragment;
import com.htc.lib1.cc.widget.HtcFooter;

public class PagerTabHost {
	
	//==============================================================================================
	// Variable(s) 
	//==============================================================================================
	private HtcPagerFragment mHost = null;
	
	//==============================================================================================
	// Constructor(s) 
	//==============================================================================================	
	public PagerTabHost( HtcPagerFragment hostFragment ) {
		mHost = hostFragment;
	}
	
	//==============================================================================================
	// Public function(s) 
	//==============================================================================================		
	public void addTab( Context context , PagerTabSpecWrapper tabSpec ) {
		if( ( mHost != null ) && tabSpec != null ) {
			// The tab's tag is taken from the spec itself.
			PagerTabAdapter adapter = (PagerTabAdapter)mHost.getAdapter();
			
			if( adapter != null ) {
				adapter.addTab( tabSpec.getTabTag() , tabSpec );				
			}
		}
	}
	
	public void addTabs( Context context , PagerTabSpecWrapper[] tabSpecs ){
		if( (mHost != null) && ( tabSpecs != null ) ){
			int specSize = tabSpecs.length;
			
			if( specSize != 0 ){
				PagerTabAdapter tabAdapter = (PagerTabAdapter)mHost.getAdapter();
				
				if( tabAdapter != null ){
					for( int nIndex = 0 ; specSize > nIndex ; nIndex++ ){
						// A null element in the array throws at getTabTag, and the elements before
						// it stay added.
						PagerTabSpecWrapper spec = tabSpecs[nIndex];
						tabAdapter.addTab( spec.getTabTag() , spec );
					}
				}
			}
		}
	}
	
	/**
	 * Returns the fragment of the current tab, or null if there is no host
	 * or no page.
	 */
	public Fragment getCurrentTabFragment(){
		Fragment fragment = null;
		
		if( mHost != null ){
			PagerTabAdapter tabAdapter = (PagerTabAdapter)mHost.getAdapter();
			
			if( ( tabAdapter != null ) && tabAdapter.getCount() > 0 ){
				// Resolves the tag at the pager's current position, then asks the adapter for that
				// tag's fragment through its stored spec.
				fragment = tabAdapter.getItem( getCurrentTabTag() );
			}
		}
		
		return fragment;
	}
	
	public Fragment findTabFragmentByTag( String tag ){
		// Looks the tag up in the host's child fragment manager rather than through the adapter's
		// specs.
		return ( mHost == null ) ? null : mHost.getChildFragmentManager().findFragmentByTag(tag);
	}
	
	
	public void setCurrentTab( String tag ) {
		if( mHost != null ) {
			PagerTabAdapter adapter = (PagerTabAdapter)mHost.getAdapter();
			
			if( ( adapter != null ) && adapter.getCount() > 0 ) {				
				// The adapter maps the tag to a page index, and the pager then selects that index.
				mHost.getPager().setCurrentItem( adapter.getPagePosition( tag ) );
			}
		}
	}
	
	public String getCurrentTabTag() {
		String tag = null;
		
		if( mHost != null ) {
			PagerTabAdapter adapter = (PagerTabAdapter)mHost.getAdapter();
			
			if( ( adapter != null ) && adapter.getCount() > 0 ) {
				// Maps the pager's current index back to its tag; with no pages the result stays
				// null.
				tag = adapter.getPageTag( mHost.getPager().getCurrentItem() );
			}			
		}
		
		return tag;
	}
	
	public void stopTabByTag( String tag ) {
		if( mHost != null ) {
			PagerTabAdapter adapter = (PagerTabAdapter)mHost.getAdapter();
			
			if( ( adapter != null ) && adapter.getCount() > 0 ) {
				// Delegates to the adapter, which also clears the fragment stored on that tag's
				// spec.
				adapter.stopTab(tag);
			}			
		}		
	}
	
	public void setAlternativeTabName( String tag , String alterntiveName ) {
		if( mHost != null ) {
			PagerTabAdapter adapter = (PagerTabAdapter)mHost.getAdapter();
			if( adapter != null && adapter.getCount() > 0 ) {
				// Replaces the title shown for the tab with this tag.
				adapter.setTitle(tag, alterntiveName);				
			}
		}
	}
	
	public void setFooter( HtcFooter footer ) {
		if(mHost != null) {
			mHost.setFooter(footer);
		}
	}
	
	public void showFooter( boolean isShow ) {
		if( mHost != null ) {
			if( isShow == true ) {
				// Showing and hiding are delegated to the host's footer methods.
				mHost.showFooter();
			} else {
				mHost.hideFooter();
			}
		}
	}
	
	public void setBarHeight(int barHeight) {
		if( mHost != null ) {
			// If the host has no tab bar, the height is ignored.
			TabBar bar = mHost.getTabBar();
			if( bar != null ) {
				bar.setBarHeight(barHeight);							 
			}
		}		
	}	
}
