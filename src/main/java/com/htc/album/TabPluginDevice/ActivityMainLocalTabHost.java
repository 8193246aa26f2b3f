/*
 * Base for the local album host activities: it pulls a camera preview bitmap and its size out of
 * the launch intent, starts a preview decode for camera view actions, and routes scene names to
 * the activity class that shows them. onCreate extracts the preview info before the base class's
 * creation and starts the decode after it, so the base sees the intent with those extras already
 * removed. Subclasses opt in through enableDecodePreviewImage and enablePostDataToShoebox, both
 * false here. The static gotoFragment works with any Activity and launches a copy of its intent
 * aimed at the mapped class.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumMain.ActivityMainHostBase;
import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationFullscreen;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationThumbnail;
import com.htc.album.TabPluginDevice.location.ActivityMainLocationTier;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;

public abstract class ActivityMainLocalTabHost extends ActivityMainHostBase {
	/**
	 * Built anew on each decode start; null until the first one.
	 */
	private DecodePreViewImage mDecodePreViewImage = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		Intent intent = this.getIntent();
		DecodePreViewImage.DecodePreViewImageInfo stDecodePreViewImageInfo = null;
		if (enableDecodePreviewImage()) {
			stDecodePreViewImageInfo = extractPreviewImageInfoFromIntent(intent);
		}
		super.onCreate(savedInstanceState);
		
		checkIntentForDecodePreviewImage(intent, stDecodePreViewImageInfo);
	}
	
	/**
	 * Returns null for a null intent; otherwise missing extras read as width and height 0 and a
	 * null bitmap. The three extras are removed afterwards, so a second call on the same intent
	 * finds them gone.
	 */
	protected DecodePreViewImage.DecodePreViewImageInfo extractPreviewImageInfoFromIntent (Intent intent) {
		DecodePreViewImage.DecodePreViewImageInfo stPreviewImageInfo = null;
		
		if (intent == null) {
			Log.w("ActivityMainLocalTabHost", "[extractPreviewImageInfoFromIntent] illegal parameters ");
			
		} else {				
			stPreviewImageInfo = new DecodePreViewImage.DecodePreViewImageInfo();
			 stPreviewImageInfo.sourceBitmapWidth = intent.getIntExtra("bitmap_srcW", 0); 
			 stPreviewImageInfo.sourceBitmapHeight = intent.getIntExtra("bitmap_srcH", 0); 
			 stPreviewImageInfo.bitmap = intent.getParcelableExtra("bitmap_data"); 
			 
			intent.removeExtra("bitmap_srcW"); 
			intent.removeExtra("bitmap_srcH"); 
			intent.removeExtra("bitmap_data"); 
		}
		
		return stPreviewImageInfo;
	}

	@Override
	protected void onDestroy() {
		// Subclasses that enable this post their actions to MediaWeightHandler before teardown.
		if(enablePostDataToShoebox()) {
			MediaWeightHandler.postActionsToEngine(this);
		}
		super.onDestroy();
	}
	/**
	 * Maps the camera action to a source type and starts the decode; for example,
	 * VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE gives 4100. Decoding disabled, a null intent, or a
	 * missing or other action returns without starting one.
	 */
	protected void checkIntentForDecodePreviewImage(Intent intent, DecodePreViewImage.DecodePreViewImageInfo stDecodePreViewImageInfo) {
		
		if (!enableDecodePreviewImage() || intent == null) {
			return;
		}

		String action = intent.getAction();
		if (null == action) {
			return;
		}

		int srcType;
		
		if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)||"com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
			srcType = 4099; // photo
		} else if ("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action)||"com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
			srcType = 4098; // continuous shot
		} else if("com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action)||"com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)) {
			srcType = 4100; // selfie
		}else {
			return;
		}
					
		startDecodePreViewImage(intent, srcType, stDecodePreViewImageInfo); 
	}
	
	DecodePreViewImage getDecodePreViewImage() {
		return mDecodePreViewImage;
	}
	private void startDecodePreViewImage(Intent intent, int srcType, DecodePreViewImage.DecodePreViewImageInfo stDecodePreViewImageInfo) {
		// Each call builds a fresh decoder, which getDecodePreViewImage then returns.
		mDecodePreViewImage = new DecodePreViewImage();
		mDecodePreViewImage.startDecode(this, intent, srcType, stDecodePreViewImageInfo);
	}
		
	protected boolean enableDecodePreviewImage() {
		return false;
	}
	
	@Override
	public void gotoFragment(Bundle bundle, String fragmentType, boolean finish) {
		gotoFragment(this, bundle, fragmentType, finish);
	}
	
	public static void gotoFragment(Activity act, Bundle bundle, String fragmentType, boolean finish) {
		Intent intent = null;
		
		Intent parentIntent = act.getIntent();
		if (parentIntent != null) {
			// The clone keeps the caller's action and extras, so a camera action, for example,
			// carries into the next activity.
			intent = (Intent)parentIntent.clone();
		} else {
			intent = new Intent();
		}
		
		// Folder, timeline-style list and location-city scenes all open in ActivityMainTabHost.
		if ("SceneLocalFolder2D".equals(fragmentType) || "SceneLocalTagsFolder".equals(fragmentType) ||
				"SceneDlScrShotThumbnail2D".equals(fragmentType) || "EventsScene".equals(fragmentType) ||
				"YearScene".equals(fragmentType) || "FeedScene".equals(fragmentType) || "GridScene".equals(fragmentType)
				 || "Location_city".equals(fragmentType)) {
			intent.setClass(act, ActivityMainTabHost.class);
		} else if ("SceneLocalPhotoThumbnail2D".equals(fragmentType) || "SceneTagPhotoThumbnail2D".equals(fragmentType)
				|| "TimelineThumbnail2D".equals(fragmentType)
				) {
			intent.setClass(act, ActivityMainLocalThumbnail.class);
		} else if ("SceneLocalPhotoFullscreen".equals(fragmentType)||
				"SceneTagPhotoFullscreen".equals(fragmentType)||
				"SceneDlScrShotFullscreen".equals(fragmentType) ||
				"SceneLocalPhotoBurstShot".equals(fragmentType) ||
				"TimelineFullscreenScene".equals(fragmentType)||
				"FeedGridFullscreenScene".equals(fragmentType)||
				"SceneLocalPhotoSelfie".equals(fragmentType)) {
			intent.setClass(act, ActivityMainLocalFullscreen.class);
		} else if ("SceneLocationThumbnail2D".equals(fragmentType)) {
			intent.setClass(act, ActivityMainLocationThumbnail.class);
		}else if ("SceneLocationThumbnail2D_City".equals(fragmentType)) {
			intent.setClass(act, ActivityMainLocationTier.class);
		}else if ("SceneLocationFullscreen".equals(fragmentType)) {
			intent.setClass(act, ActivityMainLocationFullscreen.class);
		} else if ("SceneLocalPhotoFullscreenRecent".equals(fragmentType)) {
			intent.setClass(act, ActivityMainLocalFullscreenRecent.class);
		}else {
			// Unknown types log and return before the finish step, so the current activity stays
			// open even when finish is true.
			Log.w("ActivityMainLocalTabHost", "[HTCAlbum][ActivityMainLocalTabHost][gotoFragment]: not supported: "+fragmentType);
			return;
		}
		
		// setFlags replaces any flags copied from the parent intent; CLEAR_TOP brings an existing
		// instance of the target forward and closes activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("goto_scene", fragmentType);
		
		if (bundle != null) {
			// Added after goto_scene, so a goto_scene key in bundle overrides it.
			intent.putExtras(bundle);
		}
		
		try {
			act.startActivityForResult(intent, 5037);
		} catch (ActivityNotFoundException e) {
			// A missing target is only logged; the finish step below still runs whether or not the
			// launch succeeded.
			Log.w("ActivityMainLocalTabHost", "[HTCAlbum][ActivityMainLocalTabHost][gotoFragment][ActivityNotFound]: " + intent.getClass());
		}
		
		if (finish) act.finish();
	}
	/**
	 * Off by default; onDestroy posts to MediaWeightHandler only when a subclass returns true.
	 */
	public  boolean enablePostDataToShoebox() {
		return false;
		
	}
}
