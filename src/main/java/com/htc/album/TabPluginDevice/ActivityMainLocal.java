/*
 * Hosts the local album's scene stack: it picks the first scene from the launch intent and the
 * storage state, builds scenes from identity strings, and swaps scenes when one reports it has
 * nothing left to show. checkCallerIntent sets mJumpToScene from the intent action, and
 * onCreateScene later reads that field to choose the starting scene, so the check must run first
 * for a new intent to take effect. Media connect and disconnect broadcasts stamp a media_connected
 * flag on the activity's intent before passing on to the content view. Error reports arrive either
 * as messages or as direct calls, and both end in one handler that acts only for the foreground
 * scene.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.downloadscrshots.SceneDlScrShotError;
import com.htc.album.TabPluginDevice.tags.SceneLocalTagsFolder;
import com.htc.album.TabPluginDevice.tags.SceneTagError;
import com.htc.album.TabPluginDevice.tags.SceneTagPhotoFullscreen;
import com.htc.album.TabPluginDevice.tags.SceneTagPhotoThumbnail2D;
import com.htc.album.TabPluginDevice.timeline.FeedGridFullscreenSceneExt;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.widget.ActivityMainBase;
import com.htc.sunny2.frameworks.base.interfaces.ISceneErrorHost;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class ActivityMainLocal extends ActivityMainBase implements ISceneErrorHost {
	@SuppressWarnings("hiding")
	private final String        LOG_TAG = "ActivityMainLocal";
	// 1: local folder, 2: DLNA from DMC, 3: view folder, 4: view photo from camera
	private int 				mJumpToScene;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Default to the local folder scene before the base class's creation runs.
		mJumpToScene = 1;
		super.onCreate(savedInstanceState);		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		Log.w(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onNewIntent]: Begin");
		// A null intent fails the check and closes the activity; any non-null intent passes and
		// also refreshes mJumpToScene before the base class and the content view see it.
		if (!checkCallerIntent(intent)) {
			finish();
		} else {
			super.onNewIntent(intent);
	        mContentView.onNewIntent(intent);
		}
	}

	@Override
	protected boolean checkCallerIntent(Intent intent) {
		// Only a null intent fails; unknown actions still pass and fall back to the folder scene.
		boolean bSuccess = true;
		
		if (intent == null) {
			bSuccess = false;
		} else {
			// Reset on every call so a value chosen for an earlier intent does not carry over.
			mJumpToScene = 1;
			String szAction = intent.getAction();
			// The DLNA check runs only when the action is non-null and matches neither album
			// action; for example, action VIEW_FOLDER yields 3, and onCreateScene then starts
			// SceneLocalPhotoFullscreen.
			if (szAction != null) {
				if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(szAction)) {
					mJumpToScene = 4;
				} else if ("com.htc.album.action.VIEW_FOLDER".equals(szAction)) {
					mJumpToScene = 3;	
				} else if(DLNAHelper.isFromDMC(intent)) {
					mJumpToScene = 2;	
				}
			}
		}
		
		return bSuccess;
	}

	@Override
	public boolean enableBroadcastReceiver() {
		return true;
	}
	
	@Override
	public boolean onBroadcastMediaConnected(Context context, Intent intent) {
		Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onBroadcastMediaConnected]: ");
		Intent act_intent = getIntent();
		// Re-running the check on the activity's own intent also recomputes mJumpToScene, so a
		// later onCreateScene picks the scene that intent asks for.
		if (!checkCallerIntent(act_intent)) {
			finish();
			
		} else {
			act_intent.putExtra("media_connected", true);
			mContentView.onBroadcastMediaConnected(context, intent);	
		}
		
		return true;
	}
	
	@Override
	public boolean onBroadcastMediaDisconnected(Context context, Intent intent) {
		Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onBroadcastMediaDisconnected]: ");
		Intent act_intent = getIntent();
		// No caller check here: the flag is cleared and the content view is told, whatever the
		// intent's action.
		act_intent.putExtra("media_connected", false);
		mContentView.onBroadcastMediaDisconnected(context, intent);
		
		return true;
	}
	
	@Override
	public boolean onCreateScene(Intent intent) {
		// Only a non-null intent replaces the activity's intent; mJumpToScene is not recomputed
		// here, so it keeps the value from the last checkCallerIntent.
		if (intent != null)
			setIntent(intent);
		return onCreateScene();
	}
	
	@Override
	public boolean onCreateScene() {
		boolean bDeviceReady = DeviceStorageManager.isAllStorageReady(this);
		if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onCreateScene]: "+bDeviceReady);
		
		// The activity's intent is marked as not in picker mode before any scene starts, on both
		// the ready and not-ready paths.
		getIntent().putExtra("in_pickermode", false);
		
		// Storage that is not ready wins over any requested scene, so even a camera launch shows
		// SceneLocalError.
		if (!bDeviceReady) {
			mContentView.startScene(null, "SceneLocalError");
			
		} else {
			switch (mJumpToScene) {
				case 2: 					
					mContentView.startScene(null, "SceneLocalPhotoThumbnail2D");
					break;
				case 3:
					mContentView.startScene(null, "SceneLocalPhotoFullscreen");
					break;	
				case 4:
					mContentView.startScene(null, "FeedGridFullscreenSceneExt");
					break;
				// Value 1 and any unexpected value both open the folder scene.
				case 1:
				default:		
					mContentView.startScene(null, "SceneLocalFolder2D");
					break;
			}
		}
		
		return true;
	}	
	
	@Override
	public void onActivityResult(int requestCode, int resultCodeStr, Intent data) {
		switch(requestCode) {
	    case 5008: {
			// Only a successful result for request 5008 acts; other results for that code are
			// dropped without reaching the base class.
			if (resultCodeStr == RESULT_OK) {
				Intent intent = getIntent();
				// Rewriting the activity's own intent means a later checkCallerIntent on it yields
				// 4, the camera view scene.
				intent.setAction("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA");
				intent.putExtra("goFinish", true);
				fullscreenMode(true);
				
				// The stack is emptied first so the camera scene becomes the only scene.
				mContentView.removeAllScene();
				mContentView.startScene(null, "FeedGridFullscreenSceneExt");
			}
			
			break;
		}	
			
		default:
		        super.onActivityResult(requestCode, resultCodeStr, data);
			break;
		}
	}
    
	@Override
	protected ViewGroup getLayoutHost() {
		return (ViewGroup) findViewById(R.id.mainview_root);
	}

	@Override
	public ISunnyScene sceneFactory(String szSceneIdentity) {
		if (Constants.DEBUG) Log.d(LOG_TAG, "[HTCAlbum][ActivityMainLocal][sceneFactory]: " + szSceneIdentity);
		ISunnyScene retScene = null;
		if ("SceneLocalFolder2D".equals(szSceneIdentity)) {
			retScene = new SceneLocalFolder2D();
			
		} else if ("SceneLocalTagsFolder".equals(szSceneIdentity)) {
			retScene = new SceneLocalTagsFolder();
			
		} else if ("SceneTagPhotoThumbnail2D".equals(szSceneIdentity)) {
			retScene = new SceneTagPhotoThumbnail2D();
			
		} else if ("SceneLocalPhotoThumbnail2D".equals(szSceneIdentity)) {
			retScene = new SceneLocalPhotoThumbnail2D();
			
		} else if ("SceneTagPhotoFullscreen".equals(szSceneIdentity)) {
			retScene = new SceneTagPhotoFullscreen();
			
		} else if ("SceneLocalPhotoFullscreen".equals(szSceneIdentity)) {
			retScene = new SceneLocalPhotoFullscreen();
			
		} else if ("FeedGridFullscreenSceneExt".equals(szSceneIdentity)) {
			retScene = new FeedGridFullscreenSceneExt();
			
		} else if ("SceneTagError".equals(szSceneIdentity)) {
			retScene = new SceneTagError();
			
		} else if ("SceneDlScrShotError".equals(szSceneIdentity)) {
			retScene = new SceneDlScrShotError();
			
		} else if ("SceneLocalError".equals(szSceneIdentity)) {
			retScene = new SceneLocalError();
			
		} else {
			Log.w(LOG_TAG, "[HTCAlbum][ActivityMainLocal][sceneFactory]: Unknown: "+ szSceneIdentity);
		}
		return retScene;
	}
	
	/**
	 * Expects obj to be a Bundle carrying scene_identifier and scene_error_report.
	 */
	private void onHandleSceneErrorReport(Object obj) {
		ISunnyScene fgScene = mContentView.getForegroundScene();
		if (fgScene == null)
			return;
		
		Bundle bundle = (Bundle)obj;
		String szSceneIdentity = bundle.getString("scene_identifier");
		int nReport = bundle.getInt("scene_error_report");
	
		// Reports from a scene that is no longer in the foreground are dropped, so a late report
		// cannot replace the scene the user now sees.
		if (fgScene.sceneIdentity() == null || !fgScene.sceneIdentity().equals(szSceneIdentity))
			return;
		Log.w(LOG_TAG, "[HTCAlbum][ActivityMainLocal][onHandleSceneErrorReport]: "+szSceneIdentity+" : "+nReport);
		
		// a report of 0 means the scene has nothing left to show
		if ("SceneLocalFolder2D".equals(szSceneIdentity)) {
			if (nReport == 0) {
				mContentView.removeAllScene();
				mContentView.startScene(null, "SceneLocalError");
			}
			
		} else if ("SceneLocalTagsFolder".equals(szSceneIdentity)) {
			// An empty tag folder list gets its own error scene rather than SceneLocalError.
			if (nReport == 0) {
				mContentView.removeAllScene();
				mContentView.startScene(null, "SceneTagError");
			}
			
		} else if ("SceneDlScrShotThumbnail2D".equals(szSceneIdentity) || 
				   "SceneDlScrShotFullscreen".equals(szSceneIdentity)) {
			if (nReport == 0) {
				mContentView.removeAllScene();
				mContentView.startScene(null, "SceneDlScrShotError");
			}
			
		} else if ("SceneLocalPhotoThumbnail2D".equals(szSceneIdentity) || 
				  "SceneLocalPhotoFullscreen".equals(szSceneIdentity)) {	
			// Emptied photo views fall back to their folder list rather than an error scene; for
			// example, a report of 0 from SceneLocalPhotoFullscreen clears the stack and opens
			// SceneLocalFolder2D.
			if (nReport == 0) {
				mContentView.removeAllScene();
				mContentView.startScene(null, "SceneLocalFolder2D");
			}
			
		} else if ("SceneTagPhotoThumbnail2D".equals(szSceneIdentity) || 
				  "SceneTagPhotoFullscreen".equals(szSceneIdentity)) {	
			// Tag photo views likewise fall back to the tags folder list.
			if (nReport == 0) {
				mContentView.removeAllScene();
				mContentView.startScene(null, "SceneLocalTagsFolder");
			}
		}	
	}

	@Override
	public boolean onMessage(Message msg) {
		// bRet is never changed, so onMessage returns false in both branches; message 20131
		// carries the report Bundle in obj.
		boolean bRet = false;
		switch (msg.what) {
		case 20131: // scene error report
			onHandleSceneErrorReport(msg.obj);
			break;
			
		default:
			super.onMessage(msg);
			break;
		}
		
		return bRet;
	}

	@Override
	public void onReportSceneErrorCheck(String szSceneIdentity, Object report) {
		// Builds the same Bundle shape the message path delivers; a report that is not a Bundle
		// leaves scene_error_report unset, which getInt reads as 0, so the scene is treated as
		// empty.
		Bundle bundle = new Bundle();
		bundle.putString("scene_identifier", szSceneIdentity);
		if (report instanceof Bundle) {
			bundle.putInt("scene_error_report", ((Bundle)report).getInt("scene_error_report"));
		}	
		
		onHandleSceneErrorReport(bundle);
	}

	@Override
	public boolean enableErrorScene() {
		return true;
	}

	@Override
	public boolean isInErrorScene() {
		// Only SceneLocalError counts here; the tag and screenshot error scenes do not.
		return mContentView.isSceneExist("SceneLocalError");
	}

	@Override
	public boolean enable3DScene() {
		return true;
	}

    @Override
    public boolean onEnableActionBarOverlay() {
    		return true;
    }
}
