/*
 * Fragment behind the delete picker. It checks the caller intent and folds the picker mode and
 * source scene into one mode value. That mode picks the feed or regular delete scene. sceneFactory
 * builds both delete scenes and the error scene, the latter from the media type of the activity's
 * picker mode. An error report from either delete scene with status 0, or with storage not ready,
 * replaces all scenes with the error scene. The fragment is on the gallery view stack while its
 * view exists.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDevice.FragmentMainLocalBase;
import com.htc.album.helper.GalleryViewStack;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

public class PickerDeleteMfFragment extends FragmentMainLocalBase
{

	/**
	 * Stays 0 until checkCallerIntent sets it; onJumpToScene reads it to choose between the feed
	 * and regular delete scene.
	 */
	private int mPickerMode = 0;
	@Override
	protected String onJumpToScene() {

		return PickerUtil.isFeedPicker(mPickerMode)?"PickerFeedDeleteScene":"PickerDeleteScene";
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Entered here and left in onDestroyView under the same key, so the stack stays balanced.
		GalleryViewStack.getInstance().enterViewStack(getActivity(), "PickerDeleteMfFragment");
		return view;
	}
	@Override
	public void onDestroyView() {
		GalleryViewStack.getInstance().leaveViewStack(getActivity(), "PickerDeleteMfFragment");
		super.onDestroyView();
	}
	@Override
	public boolean checkCallerIntent(Intent intentTracer)
	{
		if(null==intentTracer)
		{
			Log.d("PickerDeleteMfFragment","[HTCAlbum][PickerDeleteMfFragment][checkCallerIntent]: Null Intent found!!");
			return false;
		}
		Activity activity = getActivity();
        if(null==activity)
        {
            Log.d("PickerDeleteMfFragment","[HTCAlbum][PickerDeleteMfFragment][checkCallerIntent]:activity is null");
            return false;
        }
        
		mPickerMode = PickerUtil.getPickerMode(activity);
		// A mode of 0 from the activity rejects the intent before anything is written to it.
		if(mPickerMode == 0)
		{
		    return false;
		}
		
		// The source scene is OR-ed into the mode bits, with 33554432 used when the extra is
		// absent. The result is written back as picker_mode before the base check sees the intent.
		int fromScene = intentTracer.getIntExtra("picker_scene", 33554432);
		mPickerMode = mPickerMode | fromScene;
		intentTracer.putExtra("picker_mode", mPickerMode);
		
		super.checkCallerIntent(intentTracer);

		// Acceptance depends only on the action; the base check has already run whatever it
		// returned.
		return "com.htc.album.ACTION_PICK_DELETE".equals(intentTracer.getAction());
	}

	@Override
	public ISunnyScene sceneFactory(String szSceneIdentity) {
		ISunnyScene scene = null;

		if("PickerDeleteScene".equals(szSceneIdentity))
		{
			scene = new PickerDeleteScene();
		}
		else if("PickerFeedDeleteScene".equals(szSceneIdentity))
		{
			scene = new PickerFeedDeleteScene();
		}
		else if("PickerErrorScene" == szSceneIdentity || "PickerErrorScene".equals(szSceneIdentity))
		{
			// The mode is re-read from the activity; a 0 here is logged but still used to derive
			// the media type.
			int pickerMode = PickerUtil.getPickerMode(getActivity());
			if(pickerMode == 0)
            {
                Log.w("PickerDeleteMfFragment","[HTCAlbum][FragmentMainLocalBase][sceneFactory]: PICKER_INVAILD");
            }
			int mediaType = PickerUtil.getMediaType(pickerMode);
			scene = new PickerErrorScene(mediaType);
		}
		else
		{
			scene = super.sceneFactory(szSceneIdentity);
		}

		return scene;
	}
	@Override
	protected void onHandleSceneErrorReport(Object arg1) {
		ISunnyScene scene = mContentView.getForegroundScene();

		// With no foreground scene, the report is dropped.
		if(scene == null)
		{
			Log.w("PickerDeleteMfFragment","[HTCAlbum][PickerDeleteMfFragment][onHandleSceneErrorReport]: exit 1");
			return;
		}
		else
		{

			Bundle arg = (Bundle)arg1;
			String SceneIdentify = arg.getString("scene_identifier");
			int EventStatus = arg.getInt("scene_error_report");
			

			// Only reports from the two delete scenes are acted on; all others are ignored.
			if(("PickerDeleteScene" == SceneIdentify || "PickerDeleteScene".equals(SceneIdentify))
				|| ("PickerFeedDeleteScene" == SceneIdentify || "PickerFeedDeleteScene".equals(SceneIdentify)))   
			{

				// Status 0, or any storage not ready, switches to the error scene; other statuses
				// keep the current scene.
				if(EventStatus == 0
							|| !DeviceStorageManager.isAllStorageReady(getActivity()))
				{

					// All scenes are removed first so the error scene is the only one. The bundle
					// names the reporting scene and passes its database-dirty flag through.
					mContentView.removeAllScene();

					Bundle errorSceneBundle = new Bundle();
					errorSceneBundle.putString("goto_errorscene_from", SceneIdentify);
					errorSceneBundle.putBoolean("scenelocalerror_db_dirty", arg.getBoolean("scenelocalerror_db_dirty"));
					mContentView.startScene(errorSceneBundle,getErrorSceneIdentify());
				}
				
			}
			
			
		}
		
	}
	@Override
	protected String getErrorSceneIdentify() {
		return "PickerErrorScene";
	}
}
