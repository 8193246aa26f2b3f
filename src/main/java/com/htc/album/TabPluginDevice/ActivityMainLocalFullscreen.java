/*
 * Fullscreen photo viewer activity that builds FragmentMainLocalFullScreen for any identity and
 * redirects location-city folder requests. Both onCreate and onNewIntent look for a VIEW_FOLDER
 * action with collection_type collection_location_city and hand off to SceneLocationFullscreen
 * through gotoFragment with finish set. Other new intents have their camera preview data pulled
 * out before the base class handles them, and are then checked for a preview decode. The status
 * bar stays visible in fullscreen for continuous-shot and selfie camera launches.
 */
package com.htc.album.TabPluginDevice;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class ActivityMainLocalFullscreen extends ActivityMediaOutputBase {
	@Override
	public Fragment fragmentFactory(String sceneIdentify) {
		return new FragmentMainLocalFullScreen();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
				Bundle b = intent.getExtras();
				if (b != null) {
					String type = b.getString("collection_type");
					if ("collection_location_city".equals(type)) {
						gotoFragment(savedInstanceState, "SceneLocationFullscreen", true);
					} 
				}
			}
		}

	}
	
	@Override
	public boolean onEnableActionBarOverlay() {
		return true;
	}
	@Override
	protected boolean requestRegisterFileOperationListener() {
		return true;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		if (intent!=null) {
			String action = intent.getAction();
			if ("com.htc.album.action.VIEW_FOLDER".equals(action)) {
				Bundle b = intent.getExtras();
				if (b != null) {
					String type = b.getString("collection_type");
					if ("collection_location_city".equals(type)) {
						// The new intent is stored as the activity's intent before the hand-off;
						// the early return skips the base class's onNewIntent and the preview
						// decode.
						convertUriForSecureShareIfNeed(intent);
						setIntent(intent);
						Log.d("ActivityMainLocalFullscreen", "[HTCAlbum][ActivityMainLocalFullscreen][onNewIntent] launch location fullscreen.");
						gotoFragment(null, "SceneLocationFullscreen", true);
						return ;
					} 
				}
			}
		}
		// Stays null when decoding is off; otherwise the preview data is read before
		// super.onNewIntent and the decode starts only after it.
		DecodePreViewImage.DecodePreViewImageInfo stDecodePreViewImageInfo = null;
		if (enableDecodePreviewImage()) {
			stDecodePreViewImageInfo = extractPreviewImageInfoFromIntent(intent);
		}
		super.onNewIntent(intent);
		checkIntentForDecodePreviewImage(intent, stDecodePreViewImageInfo);
	}
	
	@Override
	protected boolean enableDecodePreviewImage() {
		return true;
	}

	@Override
    public  boolean enablePostDataToShoebox() {
        return true;
    }
	
	@Override
	public void fullscreenMode(boolean enable) {
		// Set only for the continuous-shot and selfie camera actions and passed to WindowHelper as
		// the status-bar choice; a null intent or action leaves it false.
		boolean isNotHideStatusBar = false;
		Intent intent = getIntent();
		if (intent != null) {
			String action = intent.getAction();
			if (action != null && (action.equals("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA") || action.equals("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA"))) {
				isNotHideStatusBar = true;
			}
		}
		WindowHelper.showFullscreen(this, enable, isNotHideStatusBar);
		// Transparent status control is applied only when entering fullscreen, not when leaving
		// it.
		if (enable) {
			WindowHelper.enableTrasparentStatusControl(this);
		}
	}
	
	@Override
	public boolean enableStatusBarTranslucent() {
		return false;
	}
	@Override
	protected boolean enableRegisterImageRotatedListener() {
		return true;
	}
	@Override
	protected boolean enableRegisterReloadListener() {
		return true;
	}
}
