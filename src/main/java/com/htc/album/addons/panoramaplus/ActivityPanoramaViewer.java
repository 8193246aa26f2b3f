/*
 * Shows a panorama image full screen in landscape inside a PanoSEGLSurfaceView and can save the
 * current view as a new JPEG next to the source image. onCreate builds the view, then
 * setupFileAndUI loads the image from a file path or URI, either at once or after permissions are
 * granted. When capture is enabled, onResume starts GetImageInfoTask to fill a shared CaptureItem
 * with the source's metadata and enables the capture button when it succeeds. A click asks the
 * view for a frame, PanoramaListener hands the bitmap to CaptureTask, and CaptureTask writes the
 * file and registers it in the media store. Failures and system bar auto-hide reach the UI through
 * mHandler and onMessage.
 */
package com.htc.album.addons.panoramaplus;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumMain.ActivityConfigurationBase;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.ActivityMainLocalFullscreen;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.MenuManager;
import com.htc.lib1.cc.widget.HtcIconButton;
import com.htc.lib1.panoviewer.PanoSEGLSurfaceView;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ActivityPanoramaViewer extends ActivityConfigurationBase{
	private static final boolean DEBUG = Constants.DEBUG;
	private final String LOG_TAG = "ActivityPanoramaViewer";
	/**
	 * Message codes handled by onMessage; MSG_HIDE_SYSTEM_BAR is removed before each resend so
	 * only one hide is pending.
	 */
	private static final int MSG_LOAD_FAIL = 0;
	private static final int MSG_CAPTURE_FAIL = 1;
	private static final int MSG_HIDE_SYSTEM_BAR = 20028;
	/**
	 * These codes are both CaptureTask results and the selectors toastResult uses to pick a
	 * message.
	 */
	private static final int RESULT_SAVE_OK = 427360;
	private static final int RESULT_SAVE_FAIL = 427361;
	private static final int RESULT_LAUNCH_ERROR = 427366;
	private static final int ONE_MB = 1024*1024;

	private static final String KEY_FILE_PATH= "filePath";
	private static final String KEY_ENABLE_FRAME_CAPTURE= "enable_frame_capture";
	private static final String KEY_NEED_RELAUNCH_GALLERY = "need_relaunch_gallery";
	private static final String KEY_GALLERY_EXTRAS = "key_gallery_extras";

	/**
	 * Read from the intent; capture is set up only when this is true and the image came with a
	 * target URI.
	 */
	private boolean mEnableFrameCapture = false;
	private PanoSEGLSurfaceView mPanoSurfaceView = null;
	PanoSEGLSurfaceView.ViewerCallbackListener mCallbackListener = null;
	private String mFilePath = null;
	private Uri mTargetUri = null;
	/**
	 * One instance is created per activity; GetImageInfoTask fills its metadata and
	 * onCaptureFrameEnd adds the bitmap just before saving.
	 */
	private CaptureItem mCaptureItem = null;
	private HtcIconButton mCaptureButton = null;
	private LinearLayout mCaptureButtonLayout = null;
	/**
	 * Set true on a capture click and cleared when CaptureTask finishes or a capture failure
	 * message arrives, so clicks in between are ignored.
	 */
	private boolean mIsSavingImage = false;
	private Context mContext = null;
	/**
	 * Start time of a capture, used only to log how long the frame took.
	 */
	private long mStart = 0;
	/**
	 * Reused so a new result replaces the text of the toast already shown instead of stacking
	 * toasts.
	 */
	private Toast mToast = null;
	/**
	 * Base right margin of the capture button; updateCaptureButtonLayout adds the navigation bar
	 * width to it.
	 */
	private int mButtonRightMargin = 0;
	/**
	 * When true, the window is secure and onPause finishes the activity.
	 */
	private boolean mIsCMCCRCSEnabled = false;
	/**
	 * Extras passed back to the gallery on Back; mIsNeedRelaunch stays true only when this bundle
	 * was supplied.
	 */
	private Bundle mRelaunchExtra = null;
	private boolean mIsNeedRelaunch = false;
	/**
	 * The handler binds to the thread that creates the activity, so onMessage runs there even when
	 * a message is posted from a viewer callback.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			onMessage(msg);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onCreate] + ");
		}
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this comes
		// first.
		setToFullscreenAndLandscape();
		mContext= getApplicationContext();
		if(mContext == null){
			Log.w(LOG_TAG, "[HTCAlbum][ActivityPanoramaViewer][onCreate] mContext is null !");
			finish();
		}
		else{
			// set content after toFullscreen
			setContentView(R.layout.main_gallery_panorama_viewer);
			RelativeLayout rLayoutParent = (RelativeLayout) findViewById(R.id.panorama_viewer);
			if (rLayoutParent == null) {
				Log.w(LOG_TAG, "[HTCAlbum][ActivityPanoramaViewer][onCreate] rLayoutParent is null !");
				toastResult(RESULT_LAUNCH_ERROR);
				finish();
			}else{
				rLayoutParent.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					@Override
					public void onSystemUiVisibilityChange(int visibility) {
						// Whenever the bars become visible, any pending hide is dropped and a
						// fresh 5 second hide is scheduled, so the timer restarts on each change.
						boolean isSystemBarsHiding = WindowHelper.isSystemBarHiding(visibility);
						// hide system bars after 5 seconds when it is not hidden at the beginning
						final Handler handler = mHandler;
						if (false == isSystemBarsHiding && null != handler) {
							handler.removeMessages(MSG_HIDE_SYSTEM_BAR);
							handler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_BAR, 5000/*AUTO_HIDE_SYSTEMBAR_TIMEOUT*/);
						}
					}
				});
                Intent intent = getIntent();
				if (intent == null) {
					Log.w(LOG_TAG, "[HTCAlbum][ActivityPanoramaViewer][onCreate] intent is null ! ");
					toastResult(RESULT_LAUNCH_ERROR);
					finish();
				}else{
					mFilePath = intent.getStringExtra(KEY_FILE_PATH);
					mTargetUri = intent.getData();
					mEnableFrameCapture = intent.getBooleanExtra(KEY_ENABLE_FRAME_CAPTURE, false);
					// The GL view is created in code and added to the parent layout rather than
					// inflated from XML.
					mPanoSurfaceView = new PanoSEGLSurfaceView(mContext);
					rLayoutParent.addView(mPanoSurfaceView);

					mPanoSurfaceView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							if(DEBUG) {
								Log.d(LOG_TAG, "[OnClick]");
							}
							toggleSystemBars();
						}
					});

					// With this feature on, the window and the GL surface are both marked secure,
					// which stops screenshots of the image.
					if(CustFeatureItem.isCMCCRCSEnabled(ActivityPanoramaViewer.this)){
						WindowHelper.setWindowSecure(this);
						mPanoSurfaceView.setSecure(true);
						mIsCMCCRCSEnabled = true;
						Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onCreate] CMCC RCS enabled");
					}
					mCallbackListener = new PanoramaListener();
					mPanoSurfaceView.setListener(mCallbackListener);
					int [] assets = {R.drawable.gallery_panorama_plus_indicator_base,
									R.drawable.gallery_panorama_plus_indicator_direction};
					mPanoSurfaceView.setAssets(mContext, assets);
					Resources res = mContext.getResources();
					if(res != null){
						int marginIndicatorTop = LayoutConstants.getDimenM1(mContext);
						int marginIndicatorLeft = (int)res.getDimension(R.dimen.gallery_M4x2);
						// for capture button is initialized later and its margin need to use real-time sw bar width
						mButtonRightMargin = LayoutConstants.getDimenM2(mContext);
						// 0 is base icon, 1 is direction icon
						mPanoSurfaceView.setAssetsMargin(0, marginIndicatorLeft, marginIndicatorTop, 0, 0);
						mPanoSurfaceView.setAssetsMargin(1, marginIndicatorLeft, marginIndicatorTop, 0, 0);
					}
					// Only the red, green and blue parts of the category color are passed to tint
					// the indicator; its alpha is dropped.
					int nSelectedItemColor = this.getColorForNormalCategory();
					mPanoSurfaceView.setAssetsOverlayColor(Color.red(nSelectedItemColor), Color.green(nSelectedItemColor), Color.blue(nSelectedItemColor));
					// Without the permissions the image is not loaded here;
					// onEssentialPermissionGranted calls setupFileAndUI once they are granted.
					if(isAllEssentialPermissionGranted()){
						setupFileAndUI(intent);
					}else{
						requestEssentialPermission();
					}
					if(DEBUG){
						Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onCreate] - ");
					}
				}
			}		
		}
	}

	/**
	 * Loads the image and sets up capture and relaunch state from the intent, or shows a launch
	 * error and finishes on failure.
	 */
	private void setupFileAndUI(Intent intent){
		// Stays -1 when the view is null or neither a path nor a URI was given, which sends the
		// code to the failure branch.
		int retLoadImg = -1;
		if(mPanoSurfaceView!=null){
			// A file path wins over the URI; the URI is used only when no path was passed.
			if(mFilePath!= null){
				if(DEBUG){
					Log.d(LOG_TAG,"[setupFileAndUI] load from filePath = "+ mFilePath);
				}
				retLoadImg = mPanoSurfaceView.loadFromFilePath(mFilePath);
			}else if(mTargetUri != null){ 
				if(DEBUG){
					Log.d(LOG_TAG,"[setupFileAndUI] load from URI = "+ mTargetUri);
				}
				retLoadImg = mPanoSurfaceView.loadFromUri(mContext, mTargetUri);
			}
		}else{
			if(DEBUG){
				Log.d(LOG_TAG,"[setupFileAndUI] PanoSurfaceView is null");
			}
		}
		if(retLoadImg == 0){
			// The capture button is only built for path-loaded images; initCaptureItemAndGetInfo
			// also needs a target URI, so both must be supplied for capture to work.
			if(mFilePath != null){
				initCaptureButton();
			}
			mIsNeedRelaunch = intent.getBooleanExtra(KEY_NEED_RELAUNCH_GALLERY, false);
			if(mIsNeedRelaunch){
				mRelaunchExtra = intent.getBundleExtra(KEY_GALLERY_EXTRAS);
				// Without the extras bundle there is nothing to relaunch with, so the flag is
				// turned back off.
				if(mRelaunchExtra==null){
					mIsNeedRelaunch = false;
				}
			}
		}else{
			Log.w(LOG_TAG,"[setupFileAndUI] load image fail retLoadImg = "+ retLoadImg); 
			toastResult(RESULT_LAUNCH_ERROR);
			finish();
		}
	}

	@Override
	protected void onEssentialPermissionGranted(){
		setupFileAndUI(getIntent());
	}
	
	private void setToFullscreenAndLandscape() {
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		WindowHelper.showFullscreen(this, true, false);
	}

	/**
	 * Passes the current hidden state as the show flag: hidden bars are shown (and scheduled to
	 * hide again), shown bars are hidden.
	 */
	private void toggleSystemBars() {
		View view = WindowHelper.getDecorView(this);
		if (view != null) {
			boolean isCurrentSystemBarsHiding = WindowHelper.isSystemBarHiding(view.getSystemUiVisibility());
			showSystemBarsAndAutoHide(view, isCurrentSystemBarsHiding);
		}
	}

	/**
	 * isShow true shows the bars and arms the 5 second auto-hide; false just hides them.
	 */
	private void showSystemBarsAndAutoHide(View view, boolean isShow) {
		WindowHelper.setupSystemBarByView(view, isShow);

		// hide system bars after 5 seconds when it is shown
		final Handler handler = mHandler;
		if (true == isShow && handler != null) {
			handler.removeMessages(MSG_HIDE_SYSTEM_BAR);
			handler.sendEmptyMessageDelayed(MSG_HIDE_SYSTEM_BAR, 5000/*AUTO_HIDE_SYSTEMBAR_TIMEOUT*/);
		}
	}

	@Override
	protected void onResume() {
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onResume] + ");
		}
		super.onResume();
		// The GL view is resumed alongside the activity, pairing with the onPause call below.
		if(mPanoSurfaceView!=null){
			mPanoSurfaceView.onResume();
		}
		View v = WindowHelper.getDecorView(this);
		if (null != v) {
			boolean isCurrentHide = WindowHelper.isSystemBarHiding(v.getSystemUiVisibility());
			// Bars that are visible on resume are hidden at once rather than waiting for the
			// timer.
			if (! isCurrentHide) {
				if (DEBUG) Log.d(LOG_TAG, "[onResume] Hide System Bars");
				showSystemBarsAndAutoHide(v, false);
			}
		}
		// Runs on each resume but does work only once, because mCaptureItem is non-null after the
		// first run.
		initCaptureItemAndGetInfo();
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onResume] - ");
		}		
	}

	private void initCaptureItemAndGetInfo(){
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][initCaptureItemAndGetInfo] + ");
		}
		// All three must hold: no item yet, a target URI to query, and capture enabled by the
		// intent.
		if(mCaptureItem==null && mTargetUri != null && mEnableFrameCapture){	
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onResume] new capture item.");
			}
			if(mCaptureButton!=null && mCaptureButtonLayout != null){
				mCaptureButtonLayout.setVisibility(View.VISIBLE);
				// The button stays disabled until GetImageInfoTask has filled the capture item, so
				// a click never saves with empty metadata.
				mCaptureButton.setEnabled(false);
				mCaptureItem = new CaptureItem();
				GetImageInfoTask getImageInfoTask = new GetImageInfoTask();
				getImageInfoTask.execute(mTargetUri);
			}
		}
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][initCaptureItemAndGetInfo] - ");
		}
	}

	/**
	 * Builds the first free name of the form base_frameN.jpg in targetFolder, counting N up from
	 * 1; the folder string is joined to the name as is, so it must end with a separator.
	 */
	private String getSavePanoramaPlusName(String targetFolder, String fileName){
		String resultName = null;
		File f = null;
		if( targetFolder != null && fileName != null ){
			int dotIndex = fileName.lastIndexOf(".");
			// Only the part after the last dot is dropped: "pano.v2.jpg" gives "pano.v2" and a
			// name with no dot is kept whole.
			String temp = dotIndex > -1 ? fileName.substring(0, dotIndex) : fileName;
			if(temp != null ){
				int count = 1;
				// For "pano.jpg", "pano_frame1.jpg" is tried first; if that file exists the next
				// try is "pano_frame2.jpg", and so on.
				do{
					resultName = temp + "_frame" + count + ".jpg";
					count++;
					f = new File(targetFolder + resultName);
				}while(f!= null && f.exists());
			}
		}else{
			Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][getSavePanoramaPlusName] illegal parameter");
		}
		return resultName;
	}

	@Override
	protected void onPause() {
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onPause] + ");
		}
		// The GL view is paused before the activity's own onPause.
		if(mPanoSurfaceView!=null){
			mPanoSurfaceView.onPause();
		}
		super.onPause();

		// In this mode the viewer does not stay in the background: it launches the messaging
		// service and closes itself.
		if(mIsCMCCRCSEnabled) {
			MenuManager.launchBurnMessageServiceForCMCCRCS(this);
			finish();
		}
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onPause] - ");
		}
	}

	@Override
	protected void onDestroy() {
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onDestroy] + ");
		}
		// The view is released before super.onDestroy and the field is nulled, so later code that
		// checks it sees no view.
		if (mPanoSurfaceView != null) {
			mPanoSurfaceView.release();
			mPanoSurfaceView = null;
		}
		super.onDestroy();

		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onDestroy] - ");
		}
	}

	/**
	 * Always returns true; unknown codes are ignored.
	 */
	public boolean onMessage(Message message) {
		switch (message.what) {
			case MSG_HIDE_SYSTEM_BAR:
				View v = WindowHelper.getDecorView(this);
				showSystemBarsAndAutoHide(v, false);
				break;
			case MSG_LOAD_FAIL:
				toastResult(RESULT_LAUNCH_ERROR);
				finish();
				break;
			case MSG_CAPTURE_FAIL:
				toastResult(RESULT_SAVE_FAIL);
				// Clearing the flag lets the user try capturing again after a failed frame.
				setSavingImageFlag(false);
				break;
			default:
				break;
			}
		return true;
	}

	/**
	 * Shorthand that sends the code with no object and no delay.
	 */
	public void postMessage(int nMessageID){
		postMessage(nMessageID, null, 0);
	}

	public void postMessage(int nMessgeID, Object obj, int delayMillis) {
		if (mHandler != null) {
			mHandler.sendMessageDelayed(mHandler.obtainMessage(nMessgeID, obj), delayMillis);
		}
	}

	private void initCaptureButton(){
		mCaptureButtonLayout = (LinearLayout) findViewById(R.id.panorama_viewer_capture_button_layout);		
		mCaptureButton = (HtcIconButton) findViewById(R.id.panorama_viewer_capture_button);
		if(mCaptureButton!=null && mCaptureButtonLayout != null){
			// Brought to front so the button draws above the GL surface added in onCreate.
			mCaptureButtonLayout.bringToFront();
			mCaptureButtonLayout.setFitsSystemWindows(true);
			mCaptureButton.setIconResource(R.drawable.icon_btn_camera_dark_xl);
			mCaptureButton.setBackgroundResource(R.drawable.camera_btn_base);

			mCaptureButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (mIsSavingImage) {
						if (DEBUG) Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onClick] is saving frame,return");
					}else{
						// The flag is set before the capture starts, so a second click during the
						// same capture returns early.
						setSavingImageFlag(true);
			 			if(mPanoSurfaceView == null){
							Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][initCaptureButton][onClick] mPanoSurfaceView is null");
						}else{
							mStart = SystemClock.elapsedRealtime();
							// The frame arrives later through PanoramaListener.onCaptureFrameEnd,
							// not through this return value, which is only logged.
							int ret = mPanoSurfaceView.asyncCaptureFrame();
							if(DEBUG){
								Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onClick] ret =  " + ret);
							}
						}
					}	
				}
			});
			updateCaptureButtonLayout();
		}else{
			Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][initCaptureButton] button or button layout is null");
		}	
	}

	/**
	 * Places the capture button clear of an on-screen navigation bar; also called on each change
	 * to landscape since the bar width may change.
	 */
	private void updateCaptureButtonLayout(){
		if(mCaptureButton != null && mCaptureButtonLayout != null){
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)mCaptureButtonLayout.getLayoutParams();
			ViewGroup.MarginLayoutParams buttonParams = (ViewGroup.MarginLayoutParams)mCaptureButton.getLayoutParams();
			if(params!=null && buttonParams != null){
				int swHeight = LayoutConstants.getSWNavBarWidthInLandScapeMode(mContext);
				// Only when a bar is present are the margin changes animated, using a transition
				// that animates CHANGING alone.
				if(swHeight > 0){ 
					// show available navigation bar, layout changes with animation on sw device
					mCaptureButtonLayout.setLayoutTransition(getLayoutTransitonChanging());
				}

				//measure button width
				final int widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				final int heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
				mCaptureButton.measure(widthMeasureSpec, heightMeasureSpec);
				int captureButtonWidth = mCaptureButton.getMeasuredWidth();

				// set margin
				params.width = mButtonRightMargin + captureButtonWidth + 2*swHeight;
				params.rightMargin = -1 * swHeight;
				buttonParams.rightMargin = mButtonRightMargin + swHeight;
				if(DEBUG){
					Log.d(LOG_TAG,"[updateCaptureButtonLayout]capture btn width,sw bar width,right margin = "+ captureButtonWidth +","+swHeight+","+mButtonRightMargin);
				}
			}else{
				Log.w(LOG_TAG,"[updateCaptureButtonLayout] layout params is null");
			}
		}else{
			Log.w(LOG_TAG,"[updateCaptureButtonLayout] button or button layout is null");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Only landscape triggers a relayout, matching the fixed landscape orientation set in
		// onCreate.
		if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
			updateCaptureButtonLayout();
		}
		if(DEBUG){
			Log.d(LOG_TAG,"[onConfigurationChanged] new orientation:"+ newConfig.orientation);
		}
	}

	private void setSavingImageFlag(boolean bIsSaving){
		mIsSavingImage = bIsSaving;
	}
	
	/**
	 * Maps a result code to a string and shows it; codes outside the three known ones show
	 * nothing.
	 */
	private void toastResult(int result){
		if(DEBUG){
			Log.d(LOG_TAG,"[HTCAlbum][toastResult] + ");
		}
		if(mContext == null){
			Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][toastResult] mContext is null");
		}else{
			String content = null;
			switch (result) {
				case RESULT_SAVE_OK:
					// With the specific folder feature, the message names the folder the frame
					// went to, matching where CaptureTask writes it.
					if (CustFeatureItem.enableSaveFrameToSpecificFolder(mContext)) {
						content = String.format(mContext.getString(R.string.gallery_non_htc_save_frame_success), 
												FileOperationHelper.SAVE_FRAME_SUCCESS_FOLDER_FOR_KK_WRITE_RESTRICTION);
					}else {
						content = mContext.getString(R.string.panorama_plus_saved_success);
					}
					break;

				case RESULT_SAVE_FAIL:
					content = mContext.getString(R.string.panorama_plus_saved_fail);
					break;

				case RESULT_LAUNCH_ERROR:
					content = mContext.getString(R.string.panorama_plus_launch_fail);
					break;
				default:
					break;
			}
			//toast
			if(content != null){
				if(mToast == null){
					mToast = Toast.makeText(mContext, content, Toast.LENGTH_SHORT);
					mToast.show();
				}else{
					mToast.setText(content);
					mToast.show();
				}
			}
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][toastResult] - ");
			}
		}		
	}


	/**
	 * Builds a transition where only CHANGING is enabled, so views that resize or move inside the
	 * layout animate over 300 ms while adding and removing views does not.
	 */
	private static LayoutTransition getLayoutTransitonChanging(){
		LayoutTransition lt = new LayoutTransition();
		lt.disableTransitionType(LayoutTransition.APPEARING);
		lt.disableTransitionType(LayoutTransition.DISAPPEARING);
		lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
		lt.enableTransitionType(LayoutTransition.CHANGING);
		lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);

		lt.setDuration(300L);
		return lt;
	}

	@Override
	public boolean enableStatusBarTranslucent() {
		// return false to always hide statusbar for Pano Viewer
		return false;
	}

	@Override
	public void onBackPressed(){
		// The default back handling runs when no relaunch is wanted or the relaunch throws.
		if(!mIsNeedRelaunch || !relaunchGallery()){
			super.onBackPressed();
		}
	}

	/**
	 * Opens the gallery activity explicitly with the saved extras and the image URI, finishing
	 * this activity on success; returns false if startActivity throws.
	 */
	private boolean relaunchGallery(){
		Intent newIntent = new Intent("com.htc.album.action.VIEW_FOLDER");
		newIntent.putExtras(mRelaunchExtra);
		if(mTargetUri != null){
			newIntent.setData(mTargetUri);
		}else{
			Log.w(LOG_TAG,"[relaunchGallery] mTargetUri is null");
		}
		// The extras are dropped once they are copied into the intent.
		mRelaunchExtra = null;

	    boolean bRet = true;
		newIntent.setClass(this, ActivityMainLocalFullscreen.class);
		try{
			startActivity(newIntent);
			finish();
	    }catch(Exception e) {
			Log.w(LOG_TAG,"[relaunchGallery] ActivityMainLocalFullscreen launch fail");
	        bRet = false;
	    }
	    return bRet;
	}

	/**
	 * Receives the viewer's results; failures are posted to mHandler so toasts and finish run
	 * through onMessage.
	 */
	private class PanoramaListener implements PanoSEGLSurfaceView.ViewerCallbackListener{
		@Override
		public void onCaptureFrameEnd(int errorCode, Bitmap frame){
			long end = SystemClock.elapsedRealtime();
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onCaptureFrameEnd] capture frame process time: "+(end-mStart));
			}
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onCaptureFrameEnd] +");
			}
			// A missing bitmap or a capture item that was never created counts as a capture
			// failure.
			if(mCaptureItem != null && frame != null){
				mCaptureItem.mBitmap= frame;
				// Saving is moved to a background task; mCaptureItem is the only argument and now
				// carries the frame.
				CaptureTask task = new CaptureTask();
				task.execute(mCaptureItem);
				if(DEBUG){
					Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onCaptureFrameEnd] -");
				}
			}else{
				postMessage(MSG_CAPTURE_FAIL);
			}		
		}

		@Override
		public void onLoadFail(int errorCode){
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onLoadFail] errorCode = "+ errorCode);
			}
			// A load error after start-up toasts a launch error and finishes, the same as a failed
			// load in setupFileAndUI.
			postMessage(MSG_LOAD_FAIL);
		}
	}

	/**
	 * Queries the media entry for the target URI in the background and fills mCaptureItem; the
	 * capture button is enabled only on success.
	 */
	private class GetImageInfoTask extends AsyncTask<Uri, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Uri... uris) {
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][doInBackground] +");
			}
			Boolean bResult = Boolean.FALSE;
			if (uris != null && uris.length > 0) {
				Uri uri = uris[0];
				// A one-entry list built from the URI; the cursor is closed on both the null-image
				// and the success paths.
				ImageManager.IImageList imageList = ImageManager.makeSingleImageList(uri, ActivityPanoramaViewer.this, 1);
				if (imageList == null){	
					Log.w(LOG_TAG, "[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][doInBackground] IImageList is null");
				}else{
					GalleryMedia image = imageList.getMediaAt(0);
					if (image == null) {
						Log.w(LOG_TAG, "[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][onPostExecute] image is null");
						imageList.closeCursor();
					}else{
						bResult = setInfoToCaptureItem(imageList, image);
						imageList.closeCursor();
						if(DEBUG && !bResult){
							Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][doInBackground] -");
						}
					}
				}
			}else{
				Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][doInBackground] uris is null");
			}		
			return bResult;
		}

		@Override
		protected void onPostExecute(Boolean bResult) {
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][onPostExecute] +");
			}
			// This reference check works because the boolean from setInfoToCaptureItem is
			// autoboxed to the cached Boolean.TRUE.
			if(bResult == Boolean.TRUE){
				if(mCaptureButton!= null){
					mCaptureButton.setEnabled(true);
				}
			}
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][onPostExecute] -");
			}
		}

		/**
		 * Writes all metadata to mCaptureItem only after the data path and its parent folder are
		 * both known, so the item is never left half filled.
		 */
		private boolean setInfoToCaptureItem(ImageManager.IImageList imageList, GalleryMedia image){
			boolean bResult = false;
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][setInfoToCaptureItem] +");
			}
			if (imageList == null || imageList.isReleased() || image == null) {
				Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][setInfoToCaptureItem] illegal parameters!");
			}else{
				String dataPath = image.getDataPath();
				if(dataPath == null){
					Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][setInfoToCaptureItem] dataPath is null!");
				}else{
					String folderPath = FileOperationHelper.getFileParent(dataPath);
					if(folderPath == null){
						Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][setInfoToCaptureItem] folderPath is null!");
					}else{
						mCaptureItem.mDataPath = dataPath;
						mCaptureItem.mFileName = image.getDisplayName();
						mCaptureItem.mLocation = getLocation(image.getLatitude(),image.getLongitude());
						// The date stored with the new image comes from getDateTaken.
						mCaptureItem.mDateSaveToDB= getDateTaken(image.getDateTaken(), image.getDateModified());
						mCaptureItem.mDateModified = image.getDateModified();
						mCaptureItem.mFolderPath = folderPath;
						mCaptureItem.mFullSizeImageId = image.Id();
						if(DEBUG){
							Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][GetImageInfoTask][setInfoToCaptureItem] -");
						}
						bResult = true;
					}		
				}
			}
			return bResult;
		}

		/**
		 * Uses the taken date when positive, else dateModified times 1000: taken 0 and modified
		 * 1500 gives 1500000, so modified is treated as seconds and the result is in milliseconds.
		 */
		private long getDateTaken(long datetaken, long dateModified){
			long mdDate = dateModified*1000L;
			long dtTaken = datetaken;
			long dateTaken = dtTaken > 0 ? dtTaken : mdDate;
			return dateTaken;
		}

		/**
		 * Returns null for coordinates ImageManager rejects, and that null is passed on when the
		 * frame is added to the media store.
		 */
		private Location getLocation(double latitude, double longitude){
			Location location = null;
			if(ImageManager.isValidateLatLng(latitude, longitude)){
				location = new Location("");// can use LocationProvider.Name ex:"gps"
				location.setLatitude(latitude);
				location.setLongitude(longitude);
			}else{
				Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][doInBackground] location is invalid. latitute = " + latitude +" longitude = " + longitude);
			}
			return location;
		}
	}

	/**
	 * Data the save needs: the source path, name and folder, its id, dates and location, plus the
	 * captured bitmap.
	 */
	private class CaptureItem{
		private String mDataPath= null;
		private String mFileName= null;
		private Bitmap mBitmap = null;
		private long mFullSizeImageId = 0L;
		private String mFolderPath= null;
		private long mDateSaveToDB= 0L;
		private long mDateModified = 0L;
		private Location mLocation= null;
		
		public CaptureItem(){
			
		}
	}

	/**
	 * Writes the captured frame as a JPEG, copies metadata from the source, adds it to the media
	 * store and returns a result code for the toast.
	 */
	private class CaptureTask extends AsyncTask<CaptureItem, Void, Integer> {
		@Override
		protected Integer doInBackground(CaptureItem... items) {
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][CaptureTask][doInBackground] +");
			}
			long start = SystemClock.elapsedRealtime();
			int result = RESULT_SAVE_FAIL;
			if(items != null && items.length > 0){
				CaptureItem item = items[0];
				String dataPath = item.mDataPath;
				String fileName= item.mFileName;
				String folderPath = item.mFolderPath;
				Bitmap bitmap = item.mBitmap;
				// Only the local variable keeps the bitmap now, so each exit path below recycles
				// it.
				item.mBitmap= null;// drop the item's reference to avoid OOM

				Activity activity = ActivityPanoramaViewer.this;
				ContentResolver resolver = activity.getContentResolver();

				if(dataPath == null || fileName == null || folderPath == null || bitmap == null || resolver== null){
					Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][doInBackground] dataPath,fileName,folderPath,bitmap,resolver is null");
				}else{
					boolean bRet = true;
					/// save to the specific frame folder when the feature is enabled
					if (CustFeatureItem.enableSaveFrameToSpecificFolder(activity)) {
						if (DeviceStorageManager.isExternalStorageReady(true)) {
							folderPath = FileOperationHelper.EXTERNAL_STORAGE_SAVE_FRAME_PATH_FOR_KK_WRITE_RESTRICTION;
							File newFolder = new File(folderPath);
							// if the folder is not exist, we need to create it
							if (!newFolder.exists()) {
								// The folder does not exist yet, so its length is 0 and the check
								// asks for 1 MB of free space before creating it.
								long remainFreeSpace = newFolder.length() + ONE_MB;
								if (FileOperationHelper.isStorageFull(activity, folderPath, remainFreeSpace)) {
									Log.w(LOG_TAG, "[ActivityPanoramaViewer] create new folder failed, remainFreeSpace should " + remainFreeSpace);
									bitmap.recycle();
									return result;
								}
								bRet = FileOperationHelper.createNewFolder(newFolder.getPath(), null);
							}
						}else {
							bRet = false;
						}
					} //end of enableSaveFrameToSpecificFolder

					// Reached with bRet false when the storage was not ready or the folder could
					// not be created.
					if (!bRet) {
						Log.w(LOG_TAG, "[HTCAlbum][ActivityPanoramaViewer][doInBackground] fail in non-HTC device");
						bitmap.recycle();
						return result;
					}

					String captureImgName = getSavePanoramaPlusName(folderPath, fileName);
					if(captureImgName == null ){
						Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][doInBackground] captureImgName is null");
						bitmap.recycle();
					}else{
						// keep 5 MB free besides the bitmap size
						long remainFreeSpace = bitmap.getAllocationByteCount() + 5 * ONE_MB;
						if (!FileOperationHelper.isStorageFull(activity, folderPath, remainFreeSpace)) {
							String dstFilePath = folderPath + captureImgName;
							if(compressBitmap(bitmap, dstFilePath) != RESULT_SAVE_OK) {
								Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][doInBackground] compressBitmap is fail");
								bitmap.recycle();
							}else{
								// Width and height are read before recycle, since the recycled
								// bitmap can no longer be used.
								int height = bitmap.getHeight();
								int wdith = bitmap.getWidth();
								bitmap.recycle();
 	    					    // Copies EXIF data from the source into the new file with the
 	    					    // frame's own size.
 	    					    FileOperationHelper.modifiedExifData(dataPath, dstFilePath, height, wdith);
 	    					    // The file's time is set to the source's modified time, converted
 	    					    // from seconds to milliseconds.
 	    					    FileOperationHelper.setLastModified (dstFilePath, item.mDateModified*1000L);
 	    					    folderPath = FileOperationHelper.getFolderPathWithoutLastSlash(folderPath);
 	    					    if(folderPath == null){
 	    					    	Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][doInBackground] savePath is null");
 	    					    }else{
 	    					    	// The title is the source name without extension; the new file
 	    					    	// name and trimmed folder give the stored path, and mTargetUri
 	    					    	// is passed along with it.
 	    					    	Uri uri= ImageManager.instance().addImage(activity, resolver, FileOperationHelper.getFileNameWithoutExtension(fileName), item.mDateSaveToDB, item.mLocation, 
 	    					    				  0, folderPath,captureImgName, mTargetUri);// location can use Location(LocationProvider.Name). ex:"gps" 
 	    					    	if (uri == null) {
				    					Log.w(LOG_TAG, "[HTCAlbum][ActivityPanoramaViewer][doInBackground] uri is null.");
          							}else{
          								// Success requires a media store URI; a file written
          								// without one still reports failure.
          								result = RESULT_SAVE_OK;
          								MediaProviderHelper.notifyChange(mContext);
          								long end = SystemClock.elapsedRealtime();
          								if(DEBUG){
          									Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][CaptureTask][doInBackground] - process time: "+(end-start));
          								}
 	    								}
 	    					    }
							}	
						}else{
							Log.w(LOG_TAG,"[ActivityPanoramaViewer] the storage is full, remainFreeSpace should " + remainFreeSpace);
							bitmap.recycle();
						}
					}
				}
			}else{
				Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][doInBackground] illegal parameters");
			}
			return result;
		}

		// Return 427360 on success and 427361 on failure.
		private int compressBitmap (Bitmap bitmap, String dstFilePath){
			int result = RESULT_SAVE_FAIL;
			if(bitmap == null || dstFilePath == null){
				Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][compressBitmap] illegal parameters");
			}else{
				try{
					OutputStream outputStream = new FileOutputStream(dstFilePath);
					// Saved as JPEG at quality 100; the result is success only when compress
					// returns true.
					if(bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)) {
						Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][compressBitmap] compress bitmap success");
						result = RESULT_SAVE_OK;
					}
					outputStream.close();
				}catch(IOException ex){
					Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][compressBitmap] got IOException " + ex);
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Integer result) {
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][CaptureTask][onPostExecute] +");
			}
			super.onPostExecute(result);
			// A null result is treated as a save failure so a toast is still shown.
			if(result == null) {
				Log.w(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][onPostExecute] result is null");
				result = RESULT_SAVE_FAIL;
			}
			toastResult(result);
			// Clearing the flag here ends the capture, so the next click is accepted.
			setSavingImageFlag(false);
			if(DEBUG){
				Log.d(LOG_TAG,"[HTCAlbum][ActivityPanoramaViewer][CaptureTask][onPostExecute] -");
			}
		}
		
	}
	
}
