/*
 * Runs the device album tab: creation checks the launching intent and picks a start scene name,
 * either the subclass default or one forced by a camera action, and the first creation in the
 * process instantiates a set of scenes once on a low-priority background thread. onCreateScene
 * starts the error scene when storage is not ready; otherwise it starts the chosen scene, first
 * giving a preview-image holder the content view for fullscreen-style starts. sceneFactory turns
 * scene names into new scene objects. Error reports arrive through message 20131 or
 * onReportSceneErrorCheck, and both feed onHandleSceneErrorReport, which either swaps in the error
 * scene or returns to a tier-one scene. Back presses and tab visibility changes are passed on to
 * the foreground scene.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.DLNABaseFragment;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.downloadscrshots.SceneDlScrShotError;
import com.htc.album.TabPluginDevice.downloadscrshots.SceneDlScrShotFullscreen;
import com.htc.album.TabPluginDevice.downloadscrshots.SceneDlScrShotFullscreenExt;
import com.htc.album.TabPluginDevice.downloadscrshots.SceneDlScrShotThumbnail2D;
import com.htc.album.TabPluginDevice.tags.SceneLocalTagsFolder;
import com.htc.album.TabPluginDevice.tags.SceneTagError;
import com.htc.album.TabPluginDevice.tags.SceneTagPhotoFullscreen;
import com.htc.album.TabPluginDevice.tags.SceneTagPhotoFullscreenExt;
import com.htc.album.TabPluginDevice.tags.SceneTagPhotoThumbnail2D;
import com.htc.album.TabPluginDevice.timeline.EventsScene;
import com.htc.album.TabPluginDevice.timeline.FeedGridFullscreenScene;
import com.htc.album.TabPluginDevice.timeline.FeedGridFullscreenSceneExt;
import com.htc.album.TabPluginDevice.timeline.FeedScene;
import com.htc.album.TabPluginDevice.timeline.GridScene;
import com.htc.album.TabPluginDevice.timeline.TimelineErrorScene;
import com.htc.album.TabPluginDevice.timeline.TimelineFullscreenScene;
import com.htc.album.TabPluginDevice.timeline.TimelineFullscreenSceneExt;
import com.htc.album.TabPluginDevice.timeline.TimelineLayoutManager;
import com.htc.album.TabPluginDevice.timeline.TimelineThumbnail2D;
import com.htc.album.TabPluginDevice.timeline.YearScene;
import com.htc.album.modules.util.StatusBarUtil;
import com.htc.albumplugin.interfaces.ITabFragmentControl;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarConfig;
import com.htc.sunny2.frameworks.base.interfaces.ISceneErrorHost;
import com.htc.sunny2.frameworks.base.interfaces.IStatueBarConfig;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.base.interfaces.ITabSceneControl;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.scene.GalleryBaseScene;

/**
 * Subclasses must supply the default scene name through onJumpToScene. They may also override
 * onJumpSceneByCallerIntent to choose a scene from unrecognised actions, and getErrorSceneIdentify
 * to change the error scene.
 */
public abstract class FragmentMainLocalBase extends DLNABaseFragment implements ITabFragmentControl, ISceneErrorHost{
	private final String  LOG_TAG             = "FragmentMainLocalBase" ;
	/**
	 * Name of the scene that onCreateScene starts; it must match one of the names that
	 * sceneFactory accepts, or no scene is built.
	 */
	protected String mJumpToScene;

	/**
	 * True from onPause until the next onResume; read by others through isGotoPause.
	 */
	private boolean mGotoPause = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate so the field already holds the subclass default while the
		// superclass creation runs; checkCallerIntent may then replace it.
		mJumpToScene = onJumpToScene();
		super.onCreate(savedInstanceState) ;
		
        Activity act = getActivity() ;
        Intent intent = act.getIntent() ;

        // A false result (only a null intent) finishes the activity and returns early, so the
        // scene preloading below is skipped as well.
        boolean ret = checkCallerIntent(intent) ;
        if(!ret){
        	act.finish();
        	return ;
        }

        // sLoadedScenes is static, so this preload runs at most once per process, however many
        // fragments are created. The flag is set as soon as the thread starts, not when it ends,
        // so a preload that throws is never retried.
        if(!sLoadedScenes){
            // The HandlerThread is used as a one-shot worker: onLooperPrepared runs on the new
            // thread, builds each scene once, sets its TV display listener, and then quits.
            HandlerThread OneShot = new HandlerThread(LOG_TAG)
            {
                @Override
                protected void onLooperPrepared()
                {
                    // Lowest thread priority, so this warm-up work does not compete with the UI
                    // thread.
                    setPriority(Thread.MIN_PRIORITY) ;
                    try
                    {
                        new EventsScene() .setTVDisplayListener(mTVDisplayListener) ;
                        new YearScene() .setTVDisplayListener(mTVDisplayListener) ;
                        new FeedScene() .setTVDisplayListener(mTVDisplayListener) ;
                        new GridScene() .setTVDisplayListener(mTVDisplayListener) ;
                        new SceneLocalFolder2D() .setTVDisplayListener(mTVDisplayListener) ;
                        new SceneLocalTagsFolder() .setTVDisplayListener(mTVDisplayListener) ;
                        new SceneLocalPhotoThumbnail2D() .setTVDisplayListener(mTVDisplayListener) ;
                        new TimelineThumbnail2D() .setTVDisplayListener(mTVDisplayListener) ;
                        new SceneTagPhotoThumbnail2D() .setTVDisplayListener(mTVDisplayListener) ;
                    }
                    catch(Exception e)
                    {
                        // The first exception stops the remaining constructions, and it is logged
                        // only in debug builds.
                        if(Constants.DEBUG) Log.i(LOG_TAG , "Can't load Scense(s) at beggining:" + e.getMessage()) ;
                    }

                    // Quitting the looper lets the thread end after this single pass instead of
                    // idling.
                    this.quit();
                }

            };

            OneShot .start() ;

            sLoadedScenes = true ;
        }
        
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = super.onCreateView(inflater, container, savedInstanceState);
		// The context menu is registered only in the 2D case, when enable3DScene returns false.
		if(! enable3DScene())	
		{
			registerForContextMenu(v);
		}
		return v;
	}
	@Override
	public void onResume() {
		// Cleared before super.onResume, so code reached from the resume chain already sees the
		// fragment as not pausing.
		mGotoPause = false;
		super.onResume();
	}
	@Override
	public void onPause() {
		mGotoPause = true;
		super.onPause();
	}
	
	public boolean isGotoPause()
	{
		return mGotoPause;
	}
	
    @Override
    protected boolean checkCallerIntent(Intent intent)
    {
    	// A null intent returns false, and onCreate then finishes the activity.
    	if( intent == null )
    	{
    		return false;
    	}
    	// Reset to the subclass default on every call, so a scene picked for an earlier intent
    	// action does not carry over. For example, action VIEW_SELFIE_FROM_CAMERA gives
    	// "SceneLocalPhotoSelfie", while a later ACTION_MAIN falls back to the default or to
    	// onJumpSceneByCallerIntent.
    	mJumpToScene = onJumpToScene();
		String action = intent.getAction();
		
		// With a null action the default stays, and onJumpSceneByCallerIntent is not consulted.
		if( action != null )
		{
			if ( "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) )
			{
				mJumpToScene = "FeedGridFullscreenSceneExt";
			}
			else if ( "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) )
			{
				mJumpToScene = "SceneLocalPhotoFullscreenRecent";
			}
			
			else if ( "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action) //
					|| "com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) )
			{
				mJumpToScene = "SceneLocalPhotoBurstShot";
			}

			else if ( "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action) //
					|| "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) )
			{
				mJumpToScene = "SceneLocalPhotoSelfie";
			}
			else
			{
				// Only actions not matched above reach the subclass hook, and a null result keeps
				// the default.
				String jumpScene = onJumpSceneByCallerIntent(intent);
				if( jumpScene != null ) mJumpToScene = jumpScene;
			}
		}
    	
        return true;
    }
    
    protected String onJumpSceneByCallerIntent(Intent intent)
    {
    	// Subclasses may override to choose the start scene from the caller intent.
		return null;
    }
    
	/**
	 * Looks up the fragment in the container whose id StatusBarUtil derives from the activity,
	 * passing null when the activity is not an IStatueBarConfig. It returns that fragment's
	 * arguments, or null when no fragment is found or it has none.
	 */
	private Bundle getMainFragmentBundle()
	{
		IStatueBarConfig ibar = null;

        Activity activity = getActivity();
        if( activity != null && activity instanceof IStatueBarConfig ) ibar = (IStatueBarConfig) activity ;

        Fragment main = getFragmentManager().findFragmentById( StatusBarUtil.getCustomFrameLayoutId(ibar) );

		Bundle bundle = null;
		if(main != null)
		{
			bundle = main.getArguments();
		}

        return bundle;
	}

	@Override
	public boolean onCreateScene()
	{
		// When storage is not ready, the error scene starts in place of mJumpToScene.
		boolean bIsStorageReady = DeviceStorageManager.isAllStorageReady( getActivity() );
		
		Bundle bundle = getMainFragmentBundle();
        // The fallback empty Bundle means startScene below never receives null parameters.
        if(bundle == null) bundle = new Bundle();

		Log.d( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][onCreateScene]: " + bIsStorageReady );
		if( !bIsStorageReady )
		{
			// The error path ignores both the bundle and mJumpToScene.
			gotoErrorScene(null);
		}
		else
		{
			Activity activity = getActivity();
			DecodePreViewImage savedImage = null;

			// A preview image is only available when the host is ActivityMainLocalTabHost; with
			// any other host, savedImage stays null and the setup below is skipped.
			if( activity != null && activity instanceof ActivityMainLocalTabHost )
			{
				savedImage = ((ActivityMainLocalTabHost)activity).getDecodePreViewImage();
			}
			// Each listed fullscreen, burst, Zoe, selfie or screenshot scene name gets the same
			// steps: bind the preview image to this fragment, enable the initial background, and
			// hand over the content view. Any other name, such as "SceneLocalFolder2D", skips
			// these steps and starts directly.
			if( "SceneLocalPhotoFullscreen".equals(mJumpToScene) //
					|| "FeedGridFullscreenSceneExt".equals(mJumpToScene) //
					|| "SceneLocalPhotoFullscreenRecent".equals(mJumpToScene) //
					)
			{
                if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			else if( "SceneTagPhotoFullscreen".equals(mJumpToScene) )
			{
                if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			else if( "SceneLocalPhotoBurstShot".equals(mJumpToScene) )
			{
                if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			else if( "SceneLocalPhotoZoeFrames".equals(mJumpToScene) )
			{
                if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			else if( "SceneLocalPhotoFullscreenExt".equals(mJumpToScene) )
			{
				if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			else if( "SceneTagPhotoFullscreenExt".equals(mJumpToScene) )
			{
				if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			else if( "SceneDlScrShotFullscreenExt".equals(mJumpToScene) )
			{
				if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			else if( "SceneLocalPhotoSelfie".equals(mJumpToScene) )
			{
				if( savedImage != null )
                {
                	savedImage.setFragment(this);

                	mContentView.setEnableInitBackground(true) ;
					savedImage.setContentView(mContentView);
                }
			}
			// The chosen scene starts whether or not a preview image was bound.
			mContentView.startScene(bundle, mJumpToScene);
		}

		// Always true, including when the error scene was started.
		return true;
	}

	@Override
	public ISunnyScene sceneFactory(String szSceneIdentity)
	{
		if(Constants.DEBUG) Log.d( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][sceneFactory]: " + szSceneIdentity );

        ISunnyScene scene = null;
        
        // Each branch first tries a reference comparison, which matches when the caller passed the
        // same literal, and then equals for other strings with the same text. A null name fails
        // both tests in every branch and ends in the unknown case.
        if     ("SceneLocalFolder2D" == szSceneIdentity || "SceneLocalFolder2D".equals(szSceneIdentity)) scene = new SceneLocalFolder2D()      ;
        else if("SceneLocalTagsFolder" == szSceneIdentity || "SceneLocalTagsFolder".equals(szSceneIdentity)) scene = new SceneLocalTagsFolder() ;
        else if("SceneTagPhotoThumbnail2D" == szSceneIdentity || "SceneTagPhotoThumbnail2D".equals(szSceneIdentity)) scene = new SceneTagPhotoThumbnail2D() ;
        else if("SceneLocalPhotoThumbnail2D" == szSceneIdentity || "SceneLocalPhotoThumbnail2D".equals(szSceneIdentity)) scene = new SceneLocalPhotoThumbnail2D() ;
        else if("SceneTagPhotoFullscreen" == szSceneIdentity || "SceneTagPhotoFullscreen".equals(szSceneIdentity)) scene = new SceneTagPhotoFullscreen() ;
        else if("SceneTagPhotoFullscreenExt" == szSceneIdentity || "SceneTagPhotoFullscreenExt".equals(szSceneIdentity)) scene = new SceneTagPhotoFullscreenExt() ;
        else if("SceneLocalPhotoFullscreen" == szSceneIdentity || "SceneLocalPhotoFullscreen".equals(szSceneIdentity)) scene = new SceneLocalPhotoFullscreen();
        else if("SceneLocalPhotoFullscreenRecent" == szSceneIdentity || "SceneLocalPhotoFullscreenRecent".equals(szSceneIdentity)) scene = new SceneLocalPhotoFullscreenRecent();

        else if("SceneDlScrShotThumbnail2D" == szSceneIdentity || "SceneDlScrShotThumbnail2D".equals(szSceneIdentity)) scene = new SceneDlScrShotThumbnail2D() ;
        else if("SceneDlScrShotFullscreen" == szSceneIdentity || "SceneDlScrShotFullscreen".equals(szSceneIdentity)) scene = new SceneDlScrShotFullscreen() ;
        else if("SceneDlScrShotFullscreenExt" == szSceneIdentity || "SceneDlScrShotFullscreenExt".equals(szSceneIdentity)) scene = new SceneDlScrShotFullscreenExt() ;
        else if("SceneLocalPhotoFullscreenExt" == szSceneIdentity || "SceneLocalPhotoFullscreenExt".equals(szSceneIdentity)) scene = new SceneLocalPhotoFullscreenExt() ;
        else if("SceneLocalPhotoBurstShot" == szSceneIdentity || "SceneLocalPhotoBurstShot".equals(szSceneIdentity)) scene = new SceneLocalPhotoBurstShot();
        else if("SceneLocalPhotoSelfie" == szSceneIdentity || "SceneLocalPhotoSelfie".equals(szSceneIdentity)) scene = new SceneLocalPhotoSelfie();
        else if("SceneLocalPhotoZoeFrames" == szSceneIdentity || "SceneLocalPhotoZoeFrames".equals(szSceneIdentity)) scene = new SceneLocalPhotoZoeFrames() ;
        else if("EventsScene" == szSceneIdentity || "EventsScene".equals(szSceneIdentity)) scene = new EventsScene() ;
        else if("YearScene" == szSceneIdentity || "YearScene".equals(szSceneIdentity)) scene = new YearScene() ;
        else if("GridScene" == szSceneIdentity || "GridScene".equals(szSceneIdentity)) scene = new GridScene() ;
        else if("FeedScene" == szSceneIdentity || "FeedScene".equals(szSceneIdentity)) scene = new FeedScene() ;
        else if("FeedGridFullscreenScene" == szSceneIdentity || "FeedGridFullscreenScene".equals(szSceneIdentity)) scene = new FeedGridFullscreenScene() ;
        else if("FeedGridFullscreenSceneExt" == szSceneIdentity || "FeedGridFullscreenSceneExt".equals(szSceneIdentity)) scene = new FeedGridFullscreenSceneExt() ;
        else if("TimelineThumbnail2D" == szSceneIdentity || "TimelineThumbnail2D".equals(szSceneIdentity)) scene = new TimelineThumbnail2D() ;
        else if("TimelineFullscreenScene" == szSceneIdentity || "TimelineFullscreenScene".equals(szSceneIdentity)) scene = new TimelineFullscreenScene() ;
        else if("TimelineFullscreenSceneExt" == szSceneIdentity || "TimelineFullscreenSceneExt".equals(szSceneIdentity)) scene = new TimelineFullscreenSceneExt() ;
        else if("SceneTagError" == szSceneIdentity || "SceneTagError".equals(szSceneIdentity)) scene = new SceneTagError() ;
        else if("SceneDlScrShotError" == szSceneIdentity || "SceneDlScrShotError".equals(szSceneIdentity)) scene = new SceneDlScrShotError() ;
        else if("SceneLocalError" == szSceneIdentity || "SceneLocalError".equals(szSceneIdentity)) scene = new SceneLocalError() ;
        else if("TimelineErrorScene" == szSceneIdentity || "TimelineErrorScene".equals(szSceneIdentity)) scene = new TimelineErrorScene();
        else {
        	// Unknown names leave scene null, so the caller receives null.
        	Log.w( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][sceneFactory]: Unknown: " + szSceneIdentity );
        }
        
    	// Only GalleryBaseScene instances get the TV display listener; a null scene fails
    	// instanceof and is returned unchanged.
    	if(scene instanceof GalleryBaseScene )
        {
    	    GalleryBaseScene gallery_scene = (GalleryBaseScene)scene;
    	    gallery_scene .setTVDisplayListener(mTVDisplayListener);
        }
    	
        return scene ;
	}

    // Moves to the error scene or back to a tier-one scene when the foreground scene reports no content or storage is gone.
    protected void onHandleSceneErrorReport(Object obj){
    	// With no foreground scene the report is dropped.
    	ISunnyScene scene = mContentView.getForegroundScene() ;
    	if(scene == null){
        	Log.w( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][onHandleSceneErrorReport]: exit 1" );
    		return ;
    	}

    	String szSceneIdentity ;
    	int nCount ;
    	// obj must be a Bundle carrying "scene_identifier", "scene_error_report" and
    	// "scenelocalerror_db_dirty", as onReportSceneErrorCheck builds it. A missing count reads
    	// as 0 through Bundle.getInt, which counts as an empty scene.
    	Bundle bundle = (Bundle) obj ;
        String szId = bundle.getString("scene_identifier");
        szSceneIdentity = szId ;
        nCount = bundle.getInt("scene_error_report") ;
        
        // Reports from any scene other than the foreground one are ignored, so a scene left behind
        // cannot switch the view.
        if(scene.sceneIdentity() == null || ! scene.sceneIdentity().equals(szSceneIdentity)){
        	Log.w( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][onHandleSceneErrorReport]: exit 2" );
    		return ;
    	}

        if(nCount == 0 && Constants.DEBUG)
        	Log.w( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][onHandleSceneErrorReport]: " + szSceneIdentity + " : " + nCount);

        Bundle params = null;
        // Tier-one scenes: a count of 0 or storage that is not ready clears the whole scene stack
        // and starts the error scene. It passes along the reporting scene and the db-dirty flag. A
        // non-zero count with ready storage does nothing.
        if("SceneLocalFolder2D".equals(szSceneIdentity) //
        	|| "SceneLocalTagsFolder".equals(szSceneIdentity) //
        	|| "SceneDlScrShotThumbnail2D".equals(szSceneIdentity) //
        	
        	|| "EventsScene".equals(szSceneIdentity) //
        	|| "YearScene".equals(szSceneIdentity) //
        	|| "FeedScene".equals(szSceneIdentity) //
        	|| "GridScene".equals(szSceneIdentity) //
        	)
        {
	    	if(nCount == 0 || ! DeviceStorageManager.isAllStorageReady( getActivity() ))
	        {
	    		mContentView.removeAllScene() ;
	    		params = new Bundle() ;
		        params.putString("scenelocalerror_previous_scene", szSceneIdentity) ;
		        params.putBoolean("scenelocalerror_db_dirty", bundle.getBoolean("scenelocalerror_db_dirty")) ;
		        mContentView.startScene(params, getErrorSceneIdentify()) ;
	        }
        }
        else if(("SceneLocalPhotoThumbnail2D".equals(szSceneIdentity) //
        		|| "SceneTagPhotoThumbnail2D".equals(szSceneIdentity) //
        		|| "SceneLocalPhotoFullscreen".equals(szSceneIdentity) //
        		|| "SceneLocalPhotoFullscreenExt".equals(szSceneIdentity) //
        		|| "SceneTagPhotoFullscreen".equals(szSceneIdentity) //
        		|| "SceneTagPhotoFullscreenExt".equals(szSceneIdentity) //
        		|| "SceneDlScrShotFullscreen".equals(szSceneIdentity) //
        		|| "SceneDlScrShotFullscreenExt".equals(szSceneIdentity) //
        		
        		|| "TimelineFullscreenScene".equals(szSceneIdentity) //
        		|| "TimelineFullscreenSceneExt".equals(szSceneIdentity) //
        		|| "TimelineThumbnail2D".equals(szSceneIdentity) //
        		|| "FeedGridFullscreenScene".equals(szSceneIdentity) //
        		|| "FeedGridFullscreenSceneExt".equals(szSceneIdentity) //
        		)
        		&& (nCount == 0 || ! DeviceStorageManager.isAllStorageReady(getActivity())))
        {
        	startOpeningFragment(szSceneIdentity);
        }
        
    }
    
	protected void startOpeningFragment(String szSceneIdentity)
	{
		// The caller action is read before resetTierOneActionIfFromCamera can change the intent
		// action to ACTION_MAIN, so the camera check further down still sees the original action.
		String action = HelperUtil.getCallerAction( getActivity() );
		String entryFrom = HelperUtil.getCallerEntryFrom( getActivity() );
		
		if(Constants.DEBUG)
		{
			Log.d( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][startOpeningFragment]: action: " + action + " entryFrom: " + entryFrom );
		}
		
		// Maps the leaving scene to its tier-one target. Timeline scenes go to the scene id from
		// TimelineLayoutManager, FeedGridFullscreenSceneExt goes to "GridScene", tag scenes go to
		// "SceneLocalTagsFolder", and SceneDlScrShotFullscreen goes to
		// "SceneDlScrShotThumbnail2D". Everything else, including SceneDlScrShotFullscreenExt,
		// goes to "SceneLocalFolder2D".
		if( "TimelineFullscreenScene".equals(szSceneIdentity) //
				|| "TimelineThumbnail2D".equals(szSceneIdentity) //
				|| "FeedGridFullscreenScene".equals(szSceneIdentity) //
				)
		{
			resetTierOneActionIfFromCamera( TimelineLayoutManager.getTimelineSceneId(), szSceneIdentity );
	    	mContentView.gotoFragment(null, TimelineLayoutManager.getTimelineSceneId(), true);
		}
		else if( "FeedGridFullscreenSceneExt".equals(szSceneIdentity) )
		{
			Bundle bundleToFeedGrid = null;
			// The camera flag is set only for the plain VIEW_PHOTO_FROM_CAMERA action; with any
			// other action, gotoFragment receives a null bundle.
			if( "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action) )
			{
				bundleToFeedGrid = new Bundle();
				bundleToFeedGrid.putBoolean("key_fullscreenext_from_camera", true);
			}
			resetTierOneActionIfFromCamera( "GridScene", szSceneIdentity );
			mContentView.gotoFragment(bundleToFeedGrid, "GridScene", true);
		}
		else if( "SceneTagPhotoThumbnail2D".equals(szSceneIdentity) //
				|| "SceneTagPhotoFullscreen".equals(szSceneIdentity) //
				)
		{
			resetTierOneActionIfFromCamera( "SceneLocalTagsFolder", szSceneIdentity );
			mContentView.gotoFragment(null, "SceneLocalTagsFolder", true);
		}
		else if( "SceneDlScrShotFullscreen".equals(szSceneIdentity) )
		{
			resetTierOneActionIfFromCamera( "SceneDlScrShotThumbnail2D", szSceneIdentity );
	        mContentView .gotoFragment(null, "SceneDlScrShotThumbnail2D", true) ;
		}
		else{
			resetTierOneActionIfFromCamera( "SceneLocalFolder2D", szSceneIdentity );
	        mContentView .gotoFragment(null, "SceneLocalFolder2D", true) ;
		}
	}

    /**
     * Replaces the caller's "view photo from camera" action with the main action,
     * so the same launch action is not handled again.
     *
     * @param startScene start scene
     * @param leaveScene leave scene
     */
    private void resetTierOneActionIfFromCamera(String startScene, String leaveScene) {
	    Activity activity = getActivity();
	    if (activity != null) {
		    Intent intent = activity.getIntent();
		    if (intent != null) {
		    	String action = intent.getAction() ;
			    // Only the plain camera photo action is replaced; the bypass-PIN, burst and selfie
			    // camera actions keep their values.
			    if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action)) {
			    	// Changes the activity's own intent, so a later checkCallerIntent on it no
			    	// longer maps the action to "FeedGridFullscreenSceneExt".
			    	intent.setAction(Intent.ACTION_MAIN) ;
				    if (Constants.DEBUG) {
					    Log.d2( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][resetTierOneActionIfFromCamera] launch ", startScene, ", from ", leaveScene);
				    }
			    }
		    }
	    }
    }
  
	@Override
	public boolean onMessage(Message msg) {
		boolean bResult = false ;
		
		// Message 20131 carries a scene error report Bundle in msg.obj; every other message goes
		// to the superclass.
		switch(msg.what) {
			case 20131:
				onHandleSceneErrorReport(msg.obj) ;
				break ;
			default:
				super.onMessage(msg) ;
		}
		
		// Always false, even when the message was handled, because the superclass result is
		// discarded.
		return bResult;
	}

	@Override
	public void onReportSceneErrorCheck(String szSceneIdentity, Object id) {
		// Builds the same keys that onHandleSceneErrorReport reads. When id is not a Bundle, only
		// the identifier is set, so the count reads as 0 and the scene is treated as empty.
		Bundle bundle = new Bundle() ;
		bundle.putString("scene_identifier", szSceneIdentity) ;
		if(id instanceof Bundle)
		{
			Bundle bundle2 = (Bundle) id ;
			bundle.putInt("scene_error_report", bundle2.getInt("scene_error_report")) ;
			bundle.putBoolean("scenelocalerror_db_dirty", bundle2.getBoolean("scenelocalerror_db_dirty")) ;
		}

		onHandleSceneErrorReport(bundle) ;
	}

	@Override
	public boolean enableErrorScene() {
		return true ;
	}

	@Override
	public boolean isInErrorScene() {
		// True while the error scene named by getErrorSceneIdentify exists in the content view's
		// scenes.
		return mContentView.isSceneExist(getErrorSceneIdentify());
	}

	@Override
	public void gotoErrorScene(Bundle bundle) {
        // Starts the error scene with null parameters, so it gets no previous scene name or
        // db-dirty flag, unlike the start in onHandleSceneErrorReport.
        mContentView.startScene(null, getErrorSceneIdentify()) ;
	}
	

	@Override
	public void onUpdateErrorScene() {
		ISunnyScene scene = mContentView.getForegroundScene() ;
		
		// Only a SceneLocalError in the foreground is refreshed; any other foreground scene is
		// left alone.
		if(scene instanceof SceneLocalError){
			SceneLocalError error_scene;
			error_scene = ((SceneLocalError)scene) ;
			error_scene.onUpdateErrorView() ;		
		}

	}

	@Override
	public boolean onBackPressedOverride() {
		boolean ret = false;
		
		Activity act = getActivity() ;
		
		if( mContentView != null )
		{
			ISunnyScene scene = mContentView.getForegroundScene() ;
			if( scene != null )
			{
				// act is used without a null check, so this path relies on the fragment being
				// attached.
				boolean launchFromDMC = DLNAHelper.isFromDMC(act.getIntent());
			    boolean isSelectionBurstShot = false;
				boolean isSelectionZoe = false;
				if( "SceneLocalPhotoBurstShot".equals(scene.sceneIdentity()) //
						|| "SceneLocalPhotoSelfie".equals(scene.sceneIdentity()) //
						)
				{
					isSelectionBurstShot = true;
				}
				else if( "SceneLocalPhotoZoeFrames".equals(scene.sceneIdentity()) )
				{
					isSelectionZoe = true;
				}

				// For DMC launches and for burst, selfie or Zoe selection scenes, the scene
				// handles back itself. If that leaves no scenes, false is returned so the press
				// counts as unhandled here.
				if( true == launchFromDMC || true == isSelectionBurstShot || isSelectionZoe)
				{
			        ret = scene.onBackPressed();
			        if( mContentView.getSceneCount() == 0 ) ret = false;
				}
				else
				{
					ret = super.onBackPressedOverride();
				}
			}
			else
			{
				ret = super.onBackPressedOverride();
			}
		}
		else
		{
			ret = super.onBackPressedOverride();
		}

		return ret;
	}

	@Override
	public boolean onActionBackPressedOverride() {
		boolean bOverride = false;
		// Action-bar back is handled only by a foreground scene that implements IActionBarConfig;
		// otherwise it returns false.
		if (mContentView != null){
			ISunnyScene scene = mContentView.getForegroundScene();
			if ( scene != null && scene instanceof IActionBarConfig )
			{
				bOverride = ((IActionBarConfig)scene).onActionBackPressedOverride();
			}
		}
		return bOverride;
	}

	/**
	 * Shared by all instances; it is set from onCreate once the preload thread has started.
	 */
	private static boolean sLoadedScenes = false ;

	/**
	 * Default start scene name, read in onCreate and again on each checkCallerIntent.
	 */
	abstract protected String onJumpToScene();
	
	/**
	 * Used by isInErrorScene, gotoErrorScene and onHandleSceneErrorReport, so an override changes
	 * the error scene on every error path.
	 */
	protected String getErrorSceneIdentify() {
		return "SceneLocalError";
	}
	

	@Override
    public void onTabSendToBackground()
    {
        if(Constants.DEBUG) Log.d( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][onTabSendToBackground]" + this.getClass().getSimpleName() );
		// Passes the background event to the foreground scene only when it implements
		// ITabSceneControl, with a null argument.
		if (mContentView != null){
			ISunnyScene currentScene = mContentView.getForegroundScene();
			if (currentScene instanceof ITabSceneControl){
				((ITabSceneControl)currentScene).onTabSendToBackground(null);
			}
		}
    }

    @Override
    public void onTabSendToForeground()
    {
        if(Constants.DEBUG) Log.d( LOG_TAG, "[HTCAlbum][" + LOG_TAG + "][onTabSendToForeground] " + this.getClass().getSimpleName() );
		// Same forwarding for the foreground event; nothing happens before the content view
		// exists.
		if (mContentView != null){
			ISunnyScene currentScene = mContentView.getForegroundScene();
			if (currentScene instanceof ITabSceneControl){
				((ITabSceneControl)currentScene).onTabSendToForeground(null);
			}
		}
    }
}
