/*
 * Registers a receiver for screen-off and user-present broadcasts in onCreate and drops it in
 * onDestroy; the receiver finishes the activity on either action.
 */
package com.htc.album.TabPluginDevice;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.utils.WindowHelper;

/* Fullscreen viewer shown over the lock screen; closes on screen off or unlock. */
public class ActivityMainLocalFullscreenRecent extends ActivityMainLocalFullscreen {

	private ScreenOffAndUnlockReceiver mScreenOffAndUnlockReceiver = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate so the window flag is in place before the base class's
		// creation runs.
		WindowHelper.setWindowShowWhenLocked(this);
		super.onCreate(savedInstanceState);
		
		IntentFilter i = new IntentFilter();
		i.addAction(Intent.ACTION_USER_PRESENT);
		i.addAction(Intent.ACTION_SCREEN_OFF);
		mScreenOffAndUnlockReceiver = new ScreenOffAndUnlockReceiver();
		
		// The permission argument limits delivery to broadcasters holding that permission.
		registerReceiver(mScreenOffAndUnlockReceiver, i , "com.htc.permission.APP_MEDIA", null);
	}
	
	@Override
	protected void onDestroy() {
		if(null != mScreenOffAndUnlockReceiver) {
			unregisterReceiver(mScreenOffAndUnlockReceiver);
			// Cleared so a repeated onDestroy does not unregister the receiver twice.
			mScreenOffAndUnlockReceiver = null;
		}
		
		super.onDestroy();
	}
	
	private class ScreenOffAndUnlockReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// A null intent or action is only logged; the activity stays open.
			if (null == intent) {
				Log.w("ActivityMainLocalFullscreenRecent", "[ScreenOffAndUnlockReceiver][onReceive] intent is null");
			} else {
				String action = intent.getAction();
				if (null == action) {
					Log.w("ActivityMainLocalFullscreenRecent", "[ScreenOffAndUnlockReceiver][onReceive] action is null");
				} else {
					if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_USER_PRESENT.equals(action)) {
						Log.i("ActivityMainLocalFullscreenRecent", "[ScreenOffAndUnlockReceiver][onReceive] Screen off or Unlock broadcast receive");
						finish();
					}
				}
			}
		}
		
	}
}
