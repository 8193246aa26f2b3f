/*
 * Hosts the cloud gallery introduction as a portrait-only activity with its action bar hidden.
 * onCreate adds a standalone FragmentCloudGallery to the container id returned by StatusBarUtil,
 * cancels any pending promotion through PPManager, and registers a local receiver. The receiver
 * finishes the activity when the setup-complete action arrives. onDestroy unregisters it, so the
 * receiver lives exactly as long as the activity. Pressing back turns the promotion off before
 * finishing.
 */
package com.htc.album.AlbumIntro;

import android.app.FragmentTransaction;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.ViewGroup;

import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.helper.LocalBroadcastHelper;
import com.htc.album.modules.util.StatusBarUtil;
import com.htc.album.modules.util.pp.PPManager;

public class ActivityCloudGalleryIntro extends ActivityConfigurationBase{	

	private IntroPage mIntroduction = null;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	
    	setContentView(R.layout.specific_gallery_intro);
    	
    	ViewGroup viewHost = (ViewGroup) this.findViewById(R.id.host_intro);
    	
    	int fragmentId = StatusBarUtil.getCustomFrameLayoutId(this);
    	FragmentCloudGallery cloudGalleryFragment = new FragmentCloudGallery();
    	// Standalone mode makes the fragment build its own footer with the No thanks and Next
    	// buttons, since no pager supplies one here.
    	cloudGalleryFragment.enableStandalone(true);
    	FragmentTransaction transaction = getFragmentManager().beginTransaction();
    	transaction.add(fragmentId, cloudGalleryFragment);
    	transaction.commit();
    	this.initStatusBar();
    	
    	getActionBar().hide();
    	// force to clear promotion flow when this activity is created
    	PPManager.cancelPromotion(getApplicationContext());

    	// Registered last in onCreate and unregistered first in onDestroy, so finish() from the
    	// receiver only runs while the activity is alive.
    	registerLocalBroadcastReceiver();
    }
    
    @Override
    public void onBackPressed() {
    	// set promotion off when press back to finish this activity
    	PPManager.setPromotionOff(getApplicationContext());
    	super.onBackPressed();
    }
    
    @Override 
    protected void onDestroy() {
    	unregisterLocalBroadcastReceiver();

    	if (mIntroduction != null)
    		mIntroduction.detach();
    	mIntroduction = null;

    	super.onDestroy();
    }
    
    @Override
    protected boolean requestMeasureActionBarHeight() {
    	return false;
    }
    
    @Override
    public boolean enableMultiLayerWindowBackground() {
    	return false;
    }
    
    private void registerLocalBroadcastReceiver() {
    	IntentFilter localIntentFilter = new IntentFilter();
    	localIntentFilter.addAction("com.htc.album.action.PP_SETUP_COMPLETE");
    	LocalBroadcastHelper.registerReceiver(this, mLocalBroadcastReceiver, localIntentFilter);
    }
    
    private void unregisterLocalBroadcastReceiver() {
    	LocalBroadcastHelper.unregisterReceiver(this, mLocalBroadcastReceiver);
    }
    
    private BroadcastReceiver mLocalBroadcastReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent is ignored rather than dereferenced.
			if (intent == null) {
				return;
			}
			
			String action = intent.getAction();
			// The literal is on the left so a null action cannot throw; it must match the action
			// added to the filter in registerLocalBroadcastReceiver.
			if ("com.htc.album.action.PP_SETUP_COMPLETE".equals(action)) {
				Log.d("ActivityCloudGalleryIntro", "[HTCAlbum][ActivityCloudGalleryIntro][onReceive]: ACTION_NOTIFY_PP_SETUP_COMPLETE");
				finish();
			}
		}
	};
}
