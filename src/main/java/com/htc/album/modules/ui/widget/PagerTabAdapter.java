/*
 * Supplies fragments for the tabs of an HTC pager by keeping each tab spec under its tag. addTab
 * registers the spec with the base adapter and in a local map. getItem later asks the stored spec
 * for its fragment, and stopTab clears the fragment held by that spec. onTabChanged forwards tab
 * switches to the host fragment when that fragment implements IPagerTabHost.
 */
package com.htc.album.modules.ui.widget;

import android.app.Fragment;
import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.UIPlugin.PagerTabSpecWrapper;
import com.htc.lib1.cc.view.viewpager.HtcTabFragmentPagerAdapter;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.HashMap;

public class PagerTabAdapter extends HtcTabFragmentPagerAdapter {

    private IPagerTabHost mHost = null;    
    /**
     * Maps tag to spec; adding the same tag twice replaces the earlier spec in this map.
     */
    private HashMap<String,PagerTabSpecWrapper> mPagerTabs = new HashMap<String,PagerTabSpecWrapper>();
    private Context mContext = null;
    
    public PagerTabAdapter(Fragment host) {
        super(host);
        if( host instanceof IPagerTabHost ) {
            mHost = (IPagerTabHost)host;        
        }
        // Context handed to each spec when it builds its fragment; it is null if the host fragment
        // has no activity yet.
        mContext = host.getActivity();
    }

    @Override
    public void addTab( String tag , TabSpec spec ) {
        super.addTab(tag, spec);
        // The cast requires every spec to be a PagerTabSpecWrapper. Otherwise a ClassCastException
        // is thrown after the base adapter has already registered the tag.
        mPagerTabs.put(tag, (PagerTabSpecWrapper)spec);
        
        if( Constants.DEBUG ) {
        	Log.d2( "PagerTabAdapter", "[HTCAlbum][PagerTabAdapter][addTab]: " + tag ); 
        }
    }
    
    @Override    
    public void stopTab( String tag ) {
    	super.stopTab( tag );
    	PagerTabSpecWrapper tabspec = mPagerTabs.get(tag);
    	
    	if( tabspec != null ) {
    		// Drops the fragment held by the spec; tags that were never added are ignored.
    		tabspec.setTabFragment( null );    		
    		
    		if( Constants.DEBUG ) {
            	Log.d2( "PagerTabAdapter", "[HTCAlbum][PagerTabAdapter][stopTab]: " + tag ); 
            }
    	}
    }
    
    @Override
    public Fragment getItem( String tag ) {
    	PagerTabSpecWrapper tabspec = mPagerTabs.get(tag);
    	Fragment fragment = null;
    	
    	if( Constants.DEBUG ) {
        	Log.d2( "PagerTabAdapter", "[HTCAlbum][PagerTabAdapter][getItem]: " + tag ); 
        }
    	
    	if( tabspec == null ) {
    		if( Constants.DEBUG ) {
            	Log.w2( "PagerTabAdapter", "[HTCAlbum][PagerTabAdapter][getItem]: " + "empty fragment... " ); 
            }    		
    		
    		// An unknown tag yields a blank Fragment, so the pager never receives null.
    		fragment = new Fragment();
    	} else {
    		fragment = tabspec.getTabFragment( mContext );
    	}
    	
        return fragment;
    }
    
    @Override
    public void onTabChanged( String previousTag, String currentTag ) {
    	if( Constants.DEBUG ) {
        	Log.d2( "PagerTabAdapter", "[HTCAlbum][PagerTabAdapter][onTabChanged]: " + previousTag + " -> " + currentTag );						
    	}
		
		if( mHost != null ) {
			mHost.onCurrentTabChanged( previousTag , currentTag );
		}
    }

    @Override
    public boolean isCNMode() {
        // When China Sense customization is enabled, CN mode is forced on; otherwise the base
        // adapter decides.
        return (CustFeatureItem.enableChinaSenseCustomization() ? true : super.isCNMode());
    }
}
