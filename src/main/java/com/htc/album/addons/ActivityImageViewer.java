/*
 * Shows one image handed in by another app's view intent in a full-screen, untitled window, with
 * one viewer scene and no broadcast observation. checkCallerIntent accepts only view actions that
 * carry data. A view intent without data opens the main tab host instead and is rejected. A later
 * intent delivered to the running activity is relaunched as a new activity and this one finishes,
 * so each instance shows only the intent it was created with.
 */
package com.htc.album.addons;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.htc.album.AlbumMain.ActivityMainTabHost;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDevice.ActivityMainLocal;
import com.htc.album.TabPluginDevice.MediaListAdapter;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.WindowHelper;

public class ActivityImageViewer extends ActivityMainLocal
{
	private final static String CLASS_VIEWER = ViewerScene.class.getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Requested before super.onCreate because Android accepts window features only before
		// content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.onCreate(savedInstanceState);
		WindowHelper.showFullscreen(this, true, false);
		
		if (CustFeatureItem.isCMCCRCSEnabled(this)) {
			Intent intent = getIntent();
			if (intent == null) {
				Log.w("ActivityImageViewer", "[ActivityImageViewer][onCreate] CMCC RCS enabled but intent is null");
			} else {
				// The whole extras bundle is stored under one key so later code can read the RCS
				// extras as a single Bundle, and the window is made secure in this mode.
				intent.putExtra("key_rcs_extras", intent.getExtras());
				WindowHelper.setWindowSecure(this);
				Log.d("ActivityImageViewer", "[ActivityImageViewer][onCreate] CMCC RCS enabled");
			}
		}
	}
	
	@Override
	protected boolean checkCallerIntent(final Intent intent)
	{
		boolean result =  false;
		
		if (null != intent)
		{
			if(Intent.ACTION_VIEW.equals(intent.getAction())
				|| "com.htc.album.action.VIEW_WEB_PHOTO".equals(intent.getAction()))
			{
				result = true;
			}
			
			// A view action without data has nothing to display, so the main screen is started and
			// false is returned. A failed launch is only logged, and the result is still false.
			if(result && (null == intent.getData()))
			{
				Intent goMain = new Intent(Intent.ACTION_MAIN);
				goMain.setClass(this, ActivityMainTabHost.class);
				try
				{
					startActivity(goMain);
				}
				catch(Exception e)
				{
					Log.w("ActivityImageViewer", "[checkCallerIntent] exception: "+e);
				}
				if(Constants.DEBUG)
					Log.d2("ActivityImageViewer", "[ActivityImageViewer][checkCallerIntent] result = ", result, ", isNull(caller.getData) = ", (null == intent.getData()));
				
				// no data to view, the main screen has been launched instead
				result = false;
			}
		}
		
		return result;
	}
	
	@Override
	public boolean enableStatusBarTranslucent(){
		return false;
	}

	@Override
	public boolean enableBroadcastReceiver() {
		// If we are viewer, we have no need to observe any broadcast message
		return false;
	}
	
	@Override
	public boolean onCreateScene() {
		// The scene id is the class's simple name, the same key that sceneFactory compares with
		// CLASS_VIEWER.
		mContentView.startScene(null, ViewerScene.class.getSimpleName());
		return true;
	}

	@Override
	protected void onPause()
	{
		DrmManager.dismissDrmStateDlg();
		super.onPause();
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		try
		{
			// Relaunching and then finishing opens a fresh viewer instead of reusing this one. If
			// the launch throws, this activity still finishes.
			startActivity(intent);
		}
		catch(Exception e)
		{
			Log.w("ActivityImageViewer", "[onNewIntent] exception: "+e);
		}
		
		finish();
	}
	
	@Override
	public ISunnyScene sceneFactory(String id) {
		ISunnyScene<MediaListAdapter> scene = null;
		// Any other id gives null.
		if(CLASS_VIEWER.equals(id)) {
			scene = new ViewerScene();
		} 
		return scene;
	}

}
