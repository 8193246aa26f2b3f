/*
 * Base for first-tier album list scenes: it creates a collection list adapter, binds it to the
 * main view, and on item selection either lets the collection handle the click or opens the
 * thumbnail scene with a bundle describing the collection. Media-scan broadcasts, adapter loading
 * notifications and lifecycle callbacks feed onHandleUpdatingState, which toggles the action bar's
 * data-source updating icon, and onShowHideProgressLoading, which toggles the loading indicator.
 * The optional cache manager is paused and resumed with the scene, and its entries are refreshed
 * or removed on screenshots, image rotation and data-set changes. The many casts of mAdapter
 * assume it was created by doCreateAdapter in onNewAdapter.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.cc.widget.IDividerController;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IDataSourceSwitchHost;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimation;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.IViewHook;

import java.util.ArrayList;

public abstract class SceneLocalTierOneBase<VIEW extends View, C extends AlbumCollection, ADAPTER extends CollectionListBaseAdapter<C>> extends SceneLocalBase2DwithZoePlayer<VIEW, ADAPTER> 
    implements MediaCacheManager.CacheDataProvider<GalleryMedia>, ILayoutBinderPrototype{
	
	/**
	 * Stays null in this class; every pause, resume, refresh and index call here checks for null,
	 * so a subclass that never assigns it skips all cache work.
	 */
	protected MediaCacheManager<GalleryMedia> mCacheManager = null;
	/**
	 * Read from the activity intent in onSendToForeground; onPostBackPressed uses it to decide
	 * whether back finishes the whole activity.
	 */
	protected boolean mIsFromOutside = false;
	
	/**
	 * Forwards divider queries to the overridable getDividerType, so subclasses change divider
	 * behaviour without replacing the listener.
	 */
	protected IDividerController mDividerControllerListener = new IDividerController(){
		@Override
		public int getDividerType(int nFirstVisiblePos) {
			return SceneLocalTierOneBase.this.getDividerType(nFirstVisiblePos);
		}	
	};
	protected int mAnimationState = -1;

	/**
	 * Default divider type is 0 for every first visible position.
	 */
	protected int getDividerType(int nFirstVisiblePos){
		return 0;
	}
	
	/**
	 * Returns false only when the adapter has no item at nIndex; with a null adapter it still
	 * returns true. If the collection's onFolderClicked returns true it has handled the click, so
	 * nothing is remembered and no scene opens.
	 */
	public boolean onItemSelected(int nIndex) {
		Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onItemSelected]: "+nIndex);
		boolean bIsForModalia = true;
		ADAPTER itsAdapter = (ADAPTER) mAdapter;
		if(itsAdapter != null){
			C anAlbum = itsAdapter.getItem(nIndex);
			if(anAlbum == null){
			    bIsForModalia=false;
			} else {
				Activity itsActivity = mSceneControl.activityReference();
				if (!anAlbum.onFolderClicked(itsActivity)) {
					mItemSelected = nIndex;
					final String sNextFragmentID = getThumbnailSceneId();
					gotoFragment(getBundleForNextFragment(anAlbum), sNextFragmentID, false);
				}
			}
		}
		return bIsForModalia;
	}

	/**
	 * The collection itself travels as a parcelable under collection_info, with this scene's
	 * identity under from_scene.
	 */
	protected Bundle getBundleForNextFragment(C antAlbum) {
		Bundle bundle = new Bundle();
		bundle.putParcelable("collection_info", antAlbum);
		bundle.putBoolean("call_MainActivity_from_collection", true);
		bundle.putString("from_scene", sceneIdentity());
		
		//Only start intro animation when pass to 2nd scene from 1st landscape scene.
		if (getOldOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			bundle.putBoolean("start_intro_animation", true);
		} else {
			bundle.putBoolean("start_intro_animation", false);
		}
		return bundle;
	}
	
    @Override
	public boolean onMessage(final Message amsg) {
    	// Messages are ignored when the scene control is gone or the activity is finishing, so a
    	// queued selection cannot navigate from a closing activity. The method returns false even
    	// for codes it handles.
    	if(mSceneControl!=null){
	    	Activity itsActivity = mSceneControl.activityReference();
	    	if(itsActivity!=null && !itsActivity.isFinishing()){
		    	switch(amsg.what){
		    	case 5020 :
		    		// The message object must be an Integer index; any other type fails the cast.
		    		onItemSelected( (Integer) amsg.obj );
		    		break;
				case 20125:
					forceUpdateAdapter();
					break;
				case 20038:
					onSceneLoading();
					break;
				default:
					super.onMessage(amsg);
					break;
				}
	    	}
    	}
    	return false;
	}
    
 	/*-----------------------------------------------------
	 * 	Progress Loading
	 *-----------------------------------------------------*/
    protected void onSceneLoading(){
    	// Turns the indicator on directly, bypassing the load-state and cache checks in
    	// onShowHideProgressLoading.
    	onEnableProgressLoading(true);
   	}
    
    protected void onShowHideProgressLoading(boolean bIsLoading){
    	// only show the loading indicator before anything was loaded and when no cache is written
    	if(bIsLoading){
    		// Showing is skipped once any load state other than UNKNOWN exists, or when the
    		// adapter writes a cache; hiding always passes through. Example: state LATEST with
    		// bIsLoading true returns without touching the indicator.
    		SceneAdapter.RETRIEVER_MODE nLoadState = ((CollectionListBaseAdapter<C>)mAdapter).getLastLoadState();
    		if(nLoadState != SceneAdapter.RETRIEVER_MODE.UNKNOWN)
    			return;
    		if(mAdapter instanceof CollectionListBaseAdapter<?>){
    			boolean bSupportCacheWroteMap = ((CollectionListBaseAdapter<C>)mAdapter).supportWriteCache();
    			if(bSupportCacheWroteMap)
    				return;
    		}
    	}
    	onEnableProgressLoading(bIsLoading);
    }
 
    /**
     * Passes null, so only the adapter's own data bundle is used.
     */
    protected void forceUpdateAdapter(){
    	forceUpdateAdapter(null);
    }
    
    protected void forceUpdateAdapter(Bundle adKeepData){
    	if(mAdapter!=null){
    		// During a scene change the refresh request is dropped, not deferred.
    		if (mSceneControl != null && mSceneControl.isSceneChangeInProgress()) {
				Log.d2("SceneLocalTierOneBase", "[forceUpdateAdapter] current scene is changing, skipUpdate.");
				return;
			}
    		// The adapter's bundle is the base and adKeepData overwrites matching keys, e.g.
    		// {a:1,b:2} plus {b:3} gives {a:1,b:3}; with no adapter bundle, adKeepData is used as
    		// is, possibly null.
    		Bundle adSaveData = ((CollectionListBaseAdapter<C>)mAdapter).getDataBundle();
	    	if(adSaveData!=null){
	    		if(adKeepData!=null)
	    			adSaveData.putAll(adKeepData);
	    	} else {
	    		adSaveData = adKeepData;
	    	}
	    	onStartRefreshAdapter(5, adSaveData, 0);
    	}
    }
    
    /**
     * Runs only when the scene is bound and either in the foreground or forced. Every caller in
     * this class passes bForceEnable true, so the icon simply follows bIsUpdating from those
     * calls.
     */
    private void onHandleUpdatingState(boolean bForceEnable, boolean bIsUpdating){
    	if(mSceneControl!=null && mIsBound && (isSecureSendToForeground()||bForceEnable)){
    		Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onHandleUpdatingState]: loading: "+bForceEnable+" : "+bIsUpdating);
    		IDataSourceSwitchHost itsActionBarHost = null;
    		Activity itsActivity = mSceneControl.activityReference();
    		if( itsActivity instanceof IDataSourceSwitchHost)
    			itsActionBarHost = (IDataSourceSwitchHost) itsActivity;
    		if(itsActionBarHost!=null && true!=itsActivity.isFinishing()){
				boolean bIsMediaScannerScanning = bIsUpdating;
				// Unforced, the icon is off unless the options menu may be prepared, and is on
				// whenever the system media scanner is running, whatever bIsUpdating says.
				if(!bForceEnable){
					if(!isSecureOnPrepareOptionsMenu()){
						bIsMediaScannerScanning = false;
					} else if(DeviceStorageManager.isMediaScannerScanning(itsActivity.getContentResolver())){
						bIsMediaScannerScanning = true;
					}
				} 
				
				// Subclasses return false from enableActionBarProgressLoadingIcon to leave the
				// icon untouched.
				if(enableActionBarProgressLoadingIcon())
					itsActionBarHost.enableDataSourceUpdating(bIsMediaScannerScanning);
    		} else
    			Log.w("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onHandleUpdatingState]: skip...");
    	}
    }

   	protected boolean enableActionBarProgressLoadingIcon() { return true; }
   	
   	/**
   	 * No-op hook, called after binding, after data-set changes and after a rotated cover's cache
   	 * entry is removed.
   	 */
   	protected void trigger2DDecode(){}
   	
   	/*-----------------------------------------------------
   	 * 	Media Scanning
   	 *-----------------------------------------------------*/
   	@Override
	public boolean onBroadcastMediaScanStarted(final Context acontext, final Intent aIntent) {
		Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onBroadcastMediaScanStarted]: ");
		// Scan start turns the updating icon on.
		onHandleUpdatingState(true,true);
		return true;
	}

	@Override
	public boolean onBroadcastMediaScanFinished(final Context acontext, final Intent aIntent) {
		Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onBroadcastMediaScanFinished]: ");
		// The adapter reload is requested before the icon is cleared.
		onStartRefreshAdapter(0, null, 0);
		onHandleUpdatingState(true,false);
		return true;
	}
	
	/*-----------------------------------------------------
	 * 	Screen capture
	 *-----------------------------------------------------*/
	@Override
	public boolean onBroadcastReceive(final Context acontext, final Intent data){
		// Non-screenshot broadcasts return true untouched; a screenshot with no cache manager
		// returns false. The saved path is passed to the cache as read, including null when the
		// extra is absent.
		boolean bIsForModalia = true;
		if(HelperUtil.isScreenshotSaved(data)) {
			Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onBroadcastReceive] ACTION_SCREENSHOT_SAVED");

			if (data != null && mCacheManager!=null) {
				String screenShotPathString = data.getStringExtra("file_location");
				mCacheManager.refresh(screenShotPathString, true);
			} else {
				bIsForModalia = false;
			}
		}
		
		return bIsForModalia;
	}
	
	/*-----------------------------------------------------
	 * 	Basic procedure
	 *-----------------------------------------------------*/
	 @Override
	 public boolean enableProgressLoading() { return true; }
	 
	 @Override
	 public String sceneIdentity() {
	    // Stored as from_scene in bundles built by getBundleForNextFragment.
	    return "SceneLocalTierOneBase";
	 }
	 
	@Override
	public void onEnterScene(final Bundle aSceneParams) {
		super.onEnterScene(aSceneParams);
	}
	@Override
	public void onLeaveScene() {
		if (Constants.DEBUG) {
			Log.d2("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onLeaveScene]: ...", sceneIdentity());
		}
		super.onLeaveScene();
	}
	@Override
	public void onDestroyScene() {
		// Only IViewHook views are detached and released here; other views are left to the parent.
		if (mMainView instanceof IViewHook) {
			((View) mMainView).setOnCreateContextMenuListener(null);
			((IViewHook) mMainView).detach();
			mMainView = null;
		}
		super.onDestroyScene();
	}
	
	@Override
	public void onSendToForeground(final Bundle aSceneParams) {
		Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onSendToForeground]: ...");

		super.onSendToForeground(aSceneParams);
		
		// Clears the index remembered by onItemSelected so it is not kept across a return to the
		// foreground.
		mItemSelected = -1;
		if(mCacheManager!=null)
			mCacheManager.resume();
		
		Activity itsActivity = mSceneControl.activityReference();
		if(itsActivity!=null){
			Intent itsNewIntent = itsActivity.getIntent();
			final String action = itsNewIntent.getAction();
			mIsFromOutside 		= itsNewIntent.getBooleanExtra("from_outside", false);
			// For these launch actions the intent action becomes ACTION_MAIN, so a later return to
			// the foreground no longer matches them, and the action bar is forced visible.
			// Combined with the from_outside extra, ACTION_MAIN makes onPostBackPressed finish the
			// activity.
			if( "com.htc.album.action.VIEW_THUMBNAILS_FROM_CAMERA".equals(action)		||
				"com.htc.album.action.VIEW_FOLDER_IN_THUMBNAIL".equals(action)||
				"com.htc.album.action.VIEW_FOLDER".equals(action)) {
				Log.w("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onSendToForeground]: action reset...");
				itsActivity.getIntent().setAction(Intent.ACTION_MAIN);
				ISunnyActionBar itsSunnyActionBar = actionBar();
				if(itsSunnyActionBar!=null)
					itsSunnyActionBar.setVisibility(View.VISIBLE);
			} else if (DLNAHelper.isFromDMC(itsNewIntent)) {
				mIsFromOutside = true;
				if(itsNewIntent!=null)
					itsNewIntent.setAction(Intent.ACTION_MAIN);
			}
			showHeaderlBar();
		}
	}
	
	@Override
	public void onSendToBackground(final Bundle aSceneParams) {
		if (Constants.DEBUG) {
			Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onSendToBackground]: ...");
		}
		// The cache is paused and the updating icon cleared before the parent handles the
		// background transition.
		if(mCacheManager!=null)
			mCacheManager.pause();
		onHandleUpdatingState(true,false);
		super.onSendToBackground(aSceneParams);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// onPause clears the icon, so it is restored here if the adapter is still loading.
		if(mAdapter!=null && ((CollectionListBaseAdapter<C>)mAdapter).isLoadingInProgress())
			onHandleUpdatingState(true,true);
		if(mCacheManager!=null)
			mCacheManager.resume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(mCacheManager!=null)
			mCacheManager.pause();
		onHandleUpdatingState(true,false);
	}
	
	@Override
	public boolean enableConfigurationChangedInBackground() {return true;}

	/*-----------------------------------------------------
	 * 	Adapter
	 *-----------------------------------------------------*/
	@Override
	public void onNewAdapter(final Bundle aSavedState){
		// Copies the media_connected intent extra (false when absent or when there is no intent)
		// into the scene bundle, then wires the new adapter: scene control, optional observer
		// notify, refresh listener and this scene as data-change listener. onLoadData runs last,
		// so loading starts only after every listener is attached.
		Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onNewAdapter]: ...");
		
		super.onNewAdapter(aSavedState);
		
		Intent intent = mSceneControl.activityIntent();
		boolean bIsMediaScanning = false;
		if (intent != null) {
			bIsMediaScanning = intent.getBooleanExtra("media_connected", false);
		}
		mSceneBundle.putBoolean("media_connected", bIsMediaScanning);

		Activity itsActivity = mSceneControl.activityReference();
		mAdapter = doCreateAdapter(itsActivity);
    	((CollectionListBaseAdapter<C>)mAdapter).setSceneDisplayControl(mSceneControl);
		
		if(enableObserverNotify())
			((CollectionListBaseAdapter<C>)mAdapter).enableObserverNotify();
		((CollectionListBaseAdapter<C>)mAdapter).setRefreshAdapterListener(getRefreshAdapterListener());
		((CollectionListBaseAdapter<C>)mAdapter).addSceneDataChangeNotify(this);
		((CollectionListBaseAdapter<C>)mAdapter).onLoadData();
		
	}
	/**
	 * The result must be a CollectionListBaseAdapter, since mAdapter is cast to it throughout this
	 * class.
	 */
	protected abstract ADAPTER doCreateAdapter(final Activity aActivity);
	
	protected int getAdapterServiceType(){ return 31; }
	protected int getAdapterMediaType(){ return 1023; }
	@Override
	public void onBindAdapter() {
		super.onBindAdapter();
		// Views that are not IViewHook receive no adapter here.
		if(mMainView instanceof IViewHook)
			((IViewHook) mMainView).setAdapter(mAdapter);
		trigger2DDecode();
		Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onBindAdapter]: ");
		invalidateControlBars();
	}

	@Override
	public void onUnbindAdapter() {
		super.onUnbindAdapter();
		// Clears the scene control given to the adapter in onNewAdapter.
		if(mAdapter!=null)
			((CollectionListBaseAdapter<C>)mAdapter).setSceneDisplayControl(null);
		if(Constants.DEBUG)
			Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onUnbindAdapter]: ");
	}
	@Override
	public boolean onDefaultFooterBarOn() { return CustFeatureItem.enableChinaSenseCustomization(); }
	
	@Override
	public boolean requestFooterBar(){ return CustFeatureItem.enableChinaSenseCustomization(); }

	/*-----------------------------------------------------
	 * 	AdapterDataObserver
	 *-----------------------------------------------------*/
	@Override
	public void onNotifyUpdating(boolean bIsLoading){
		// Drives both indicators: the action bar icon follows bIsLoading directly, the loading
		// indicator passes through the load-state and cache checks.
		super.onNotifyUpdating(bIsLoading);
		onHandleUpdatingState(true,bIsLoading);
		onShowHideProgressLoading(bIsLoading);
	}
	@Override
	public void notifyDataSetChanged(){
		// The cache index table is reset before the parent notifies, so later path lookups such as
		// getIndexMap in onImageRotated do not use album positions from the old data.
		if(mCacheManager!=null)
			mCacheManager.resetIndexTable();

		trigger2DDecode();
		super.notifyDataSetChanged();
		onShowHideProgressLoading(false);
	}
	@Override
	public void onNotifyUpdateComplete(){
		super.onNotifyUpdateComplete();
		onShowHideProgressLoading(false);
	}
	/*-----------------------------------------------------
	 * 	MediaError handling
	 *-----------------------------------------------------*/
	@Override
	public void onTriggerErrorReport(){
		// The error report is posted only when the last load state is LATEST; removing the pending
		// one first collapses repeated triggers into a single message.
		if(!isSecureUnbindAdapter() && mAdapter!=null){
			SceneAdapter.RETRIEVER_MODE nLoadState = ((CollectionListBaseAdapter<C>)mAdapter).getLastLoadState();
			if(SceneAdapter.RETRIEVER_MODE.LATEST == nLoadState ){
				onRemoveMessage(20036);
				onPostMessage(20036, 
								null, 
								0);
			}
		}
	}
	
	/*-----------------------------------------------------
	 *  Animation
	 *-----------------------------------------------------*/
	@Override
	public ISceneAnimation onCreateSceneAnimation(){
	    return null;
	}
	
	@Override
	public Bundle onCreateAnimation(int nAnimState){
		Bundle bundle = super.onCreateAnimation(nAnimState);	
		// Reports the animation as ready as soon as the parent has built its bundle.
		mSceneControl.onNotifyAnimationReady();
		return bundle;
	}
	
	/*-----------------------------------------------------
	 * 	Action bar functions
	 *-----------------------------------------------------*/
	@Override
	public String onUpdateActionBarTitle() { return ""; }
	@Override
	public String onUpdateActionBarSecondaryTitle() { return ""; }
	
	/*-----------------------------------------------------
	 * 	handle back
	 *-----------------------------------------------------*/
	@Override
	public boolean onBackPressed(){ return onPostBackPressed(true); }
	
	/**
	 * Returns true when back is handled here by finishing the activity, false to leave it to the
	 * caller. Example: one scene, two back-stack entries and not from outside gives false.
	 */
	protected boolean onPostBackPressed(final boolean bIsBackKey){
		if( mSceneControl == null){
			return false;
		}
	    
		boolean bIsForModalia = true;
		String action = null;
		Intent itsActivityIntent = mSceneControl.activityIntent();
		if (itsActivityIntent != null) {
			action = itsActivityIntent.getAction();
		}

		final boolean bFromOutSide = mIsFromOutside;
		if ( Intent.ACTION_MAIN.equals(action) && bFromOutSide) {
			mSceneControl.activityReference().finish();
		} else if(isSecureSendToForeground()){
			bIsForModalia = false;
		} else {
			int entryCount = 0;
			// entryCount stays 0 when the fragment or its manager is missing, so the first exit
			// rule cannot match.
			if(mSceneControl.mfragmentReference()!=null && mSceneControl.mfragmentReference().getFragmentManager()!=null)
				entryCount = mSceneControl.mfragmentReference().getFragmentManager().getBackStackEntryCount();
			int nSceneCount = mSceneControl.getSceneCount();
			
			if ( 1 == nSceneCount && 1 == entryCount) {
				Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onPostBackPressed]: exit 1");
				bIsForModalia = true;
				mSceneControl.activityReference().finish();
			} else if( bFromOutSide && 1 == nSceneCount ){
				Log.d("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onPostBackPressed]: exit 2");
				bIsForModalia = true;
				mSceneControl.activityReference().finish();
			} else {
				bIsForModalia = false;
			}
		}
		return bIsForModalia;
	}

	
	/*-----------------------------------------------------
	 * Options menu handler
	 *-----------------------------------------------------*/
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);
		return onUpdateOptionsMenu(menu);
	}
    
    /**
     * Default result for onPrepareOptionsMenu; subclasses adjust the menu here.
     */
    protected boolean onUpdateOptionsMenu(final android.view.Menu menu){
    	return false;
    }
    
    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean bResult = false;
    	// A null item or scene control returns false.
    	if( item == null || mSceneControl == null){
    		return bResult;
    	}
    	Activity itsActivity = mSceneControl.activityReference();
    	if(itsActivity==null)
    		return bResult;
    	
		int nItemId = item.getItemId();
		// Items handled locally still return false; only the parent's result is ever returned.
		if (99 == nItemId) {// Search
    		AlbumLauncher.gotoSearch(itsActivity);
		} else if (CommonLocalMenuID.LANDING_MEDIA_SERVER == nItemId) {//Media server
    		launchDMS(itsActivity);
		} else if (15 == nItemId) {// 15 Cloud
    		AlbumLauncher.launchVZWCloud(itsActivity);
		} else if (100 == nItemId) {// 100 Map view
    		AlbumLauncher.launchMapView(itsActivity);
		} else if (CommonLocalMenuID.PRINT_STUDIO == nItemId) {
    		launchPrintStudio(itsActivity);
		} else {
    		bResult = super.onOptionsItemSelected(item);
		}
		return bResult;
	}
    
    /**
     * No-op hook for the print studio item.
     */
    protected void launchPrintStudio(Activity activity){
    }
    
    /*------------------------------------
	 * 	Handle refresh adapter messages
	 *-----------------------------------*/
    @Override
	public void onImageRotated(Bundle adImage){
		if(Constants.DEBUG)
			Log.d2("SceneLocalTierOneBase", "[HTCAlbum][SceneLocalTierOneBase][onImageRotated]");
		
		// Albums whose cover is the rotated file are found through the cache index map and get the
		// new orientation; the file's cache entry is dropped. The cache is resumed even when the
		// path is missing, and decoding restarts only when removal returned true.
		if(adImage!=null){
			ADAPTER itsAdapter = (ADAPTER) mAdapter;
			MediaCacheManager<GalleryMedia> itsCacheMgr = mCacheManager;
			if(itsAdapter!=null && itsCacheMgr!=null){
				boolean bRemoveCache = false;
				String sImgFilePath = adImage.getString("key_notify_image_rotated_path");
				if(sImgFilePath!=null){
					ArrayList<Integer> anAlbumIndexMap = itsCacheMgr.getIndexMap(sImgFilePath);
					if(anAlbumIndexMap!=null){
						int nOrientation = adImage.getInt("key_notify_image_rotated_orientation");
						C itsAlbum;
						for(Integer nAlbumIndexNum:anAlbumIndexMap){
							if(nAlbumIndexNum!=null){
								itsAlbum = itsAdapter.getItem(nAlbumIndexNum);
								if(itsAlbum!=null)
									itsAlbum.setCoverOrientation(nOrientation);
							}
						}
					}
					bRemoveCache = itsCacheMgr.removeCache(sImgFilePath);
				}
				itsCacheMgr.resume();
				if(bRemoveCache)
					trigger2DDecode();
			}
		}
	}
    
    @Override
	public void onCollectionItemsRemoved(Bundle adCollectionItem){
		if(adCollectionItem!=null){
			ADAPTER itsAdapter = (ADAPTER) mAdapter;
			if(itsAdapter!=null){
				String sCollectionType = adCollectionItem.getString("key_collection_remove_type");
				String sCollectionID = adCollectionItem.getString("key_collection_remove_id");
				// With a non-empty type and id, the single item is removed locally; otherwise, for
				// example an empty id, the pending 5007 message is dropped and a full refresh is
				// requested.
				if(sCollectionID!=null && sCollectionID.length()>0 && sCollectionType!=null && sCollectionType.length()>0){
					itsAdapter.removeItem(sCollectionType, sCollectionID);
					itsAdapter.notifyDataSetChanged();
				} else {
					onRemoveMessage(5007);
					onHandleRefreshAdapter(true, null);
				}
			}
		}
	}
    
    /**
     * Scene that onItemSelected opens for a selected collection.
     */
    protected abstract String getThumbnailSceneId();
}
