package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.GalleryPlugin.PluginSpecWrapper;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.download.PPDownloadUtil;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.frameworks.utils.WindowHelper;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.TileDecoder;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> 
    	implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

	protected ShareMenuManager mShareManager = null;
	
	private ArrayList<PluginSpecWrapper> mPluginList;
	
	protected FileOperationManager mFileOPMgr = null;
	
	protected OnlineImageProcessorManager mOnlineImageProcessorManager;
	protected OnlineImageProcessorListener mOnlineImageProcessorListener;
	protected ZoeImageProcessorManager mZoeImageProcessorManager;
	protected ZoeImageProcessorListener mZoeImageProcessorListener;

	private GalleryMedia mCompareGalleryMedia = null;
	private boolean mIsBypassPinCode = false;
	private GalleryMedia mBrowsedBurstSelfieMedia = null;
	
	@Override
	public void onControlButtonClick ( ControlButton<?> button)
	{
		if ( mSceneControl == null )
		{
			if( Constants.DEBUG )
				Log.w( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] can't get SceneControl" ) ;
			return ;
		}

		Activity activity = (Activity)mSceneControl.activityReference() ;
		if( activity == null )
		{
			if( Constants.DEBUG )
				Log.w( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] can't get activity" ) ;
			return ;
		}
		
		// A life-cycle state of 7 is handled the same as a finishing activity, and no action is
		// started.
		if ( activity.isFinishing() || mSceneControl.activityLifeCycle() == 7 ) {
			if(Constants.DEBUG)
				Log.w("SceneLocalPhotoFullscreen", "[onControlButtonClick] the activity is Finishing or destroyed");
			return;
		}
		MediaListAdapter adapter = mAdapter;
		FullFilmView mainView = mMainView;
		if ((mainView == null) || (adapter == null)) {
			return;
		}
		int position = mainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia) adapter.getItem(position);
		
		// When mCompareGalleryMedia is still in the adapter, it replaces the film view's
		// selection, so the action below targets that item and its index.
		synchronized (mCompareGalleryMedia) {
			int index = adapter.getMediaIndex(mCompareGalleryMedia);
			if( index > -1 ) {
				position = index;
				image = (GalleryMedia) adapter.getItem(index);
			}
		}
			
		if( image == null ) {
			Log.d( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] image is null" ) ;
			return;
		}
		
		// Buttons in group 1 are ignored here; sharing for that group goes through the share
		// activity.
		if ( 1 == button.getGroupId() ) {
			Log.d( "SceneLocalPhotoFullscreen" , "[onControlButtonClick] should use share via activity" ) ;
			return ;
		}
		// Each case maps a fixed button id to its action. Ids without a case reach the default
		// branch, which only acts on creator-plugin ids.
		switch ( button.getId() )
		{
			case 1:
				onShare(activity, image);
				break;

			case 11:
				onDetails(position, image) ;
				break ;

			case 12:
				onProtectionInfo(position, image);
				break;

			case 2:
				onDelete(position, image);
				break ;
								
			case 3:				
				onCamera() ;
				break ;
				
			case 17:
				if (button != null) {
					button.clearBubble();
					showMoreButton(activity.getApplicationContext(), image, adapter.getCollection(), button);
				}
				break;
				
			case 10:
				showEdit(button, position, image);
                if (mSceneControl != null)
                    GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 1, 2);
				break ;

			case 14:
				onTrim(position, image);
				break;
				
			case 27:
				onShowOnMap(position, image);
				break ;
				
			case 28:
				onHighlight(position, image);
				break ;
				
			case 95:
				// A result of -1L means the download request was not made, so the system UI is
				// shown only when a request went out.
				if( -1L != PPDownloadUtil.requestPhysicalFileDownload(activity, position,image) ){
					WindowHelper.showSystemUI(activity);
				}
				break;
				
			case 71:
				startVirtualOperation(10001, (AlbumCollection)adapter.getCollection(),  image);
				break;
				
			case 7:
				onSetAs(position,image);
				break;
				
			case 103:
				onRotateClockwiseIHT();
				break;
			case 98:
				EditDateActivity.launch(activity,adapter.getCollection(),image,false,5225);
                break;
			case 18:
				onPrint(position, image);
                break;
			case 91:
                AlbumLauncher.gotoVisualSearch(activity, image.getUri());
             	break;
			case 78:
				onMediaOutput();
				break;
			case 62:
				onMove(position, image);
				break;
			case 63:
				onCopy(position, image);
				break;
			default:
				if (isCreateViewControlButtonID(button.getId()))
					handleCreatorPackage(button.getId(), image, adapter);
				break;
		}
	}
	
	/**
	 * Opens the selected item in a creator plugin whose control id matches buttonId. If several
	 * plugins share that id, the first one in mPluginList is used. Null input, a missing uri or
	 * mime type, or no matching plugin only logs and returns.
	 */
	private void handleCreatorPackage(int buttonId ,GalleryMedia image, MediaListAdapter adapter)
	{
		if ((image == null) || adapter == null)
		{
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: parameter is null" );
			return ;
		}
		
		Uri uri = image.getUri();
		String mimeType = image.getMimeType();
		if (uri == null|| mimeType == null)
		{
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage] uri or type is null" );
			return ;
		}
		
		PluginSpecWrapper item = null;
		if (mPluginList != null) {
			for (PluginSpecWrapper plugin : mPluginList) {
				if (plugin != null && buttonId == plugin.getControlId()) {
					item = plugin;
					break;
				}
			}
		}
		if (item == null) {
			Log.w("SceneLocalPhotoFullscreen", "[handleCreatorPackage]: item is null");
			return;
		}

		Intent tempIntent = new Intent();
    	tempIntent.setDataAndType(uri, mimeType);
    	int degrees = image.getDegreesRotated();
		tempIntent.putExtra("degree", degrees);
		
		// The cloud check runs before the Zoe check, so a cloud Zoe item sent to a plugin without
		// cloud support takes the online path. Each processor manager is created on first use and
		// reused after that. The listener gets the button id and plugin spec before the request,
		// so the processed result can be routed to this plugin.
		if (!item.isSupportCloudImage() && image.isCloud() ) { 
			if (mOnlineImageProcessorManager == null) {
				mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(), mSceneControl.mfragmentReference(), mAdapter, mOnlineImageProcessorListener);
			}
			mOnlineImageProcessorListener.setControlButtonIDAndSpec(buttonId, item);  
			mOnlineImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);
			return;
			
		} else if (!item.isSupportZoe() && image.isZoe()) { 			
			if (mZoeImageProcessorManager == null) {					
				mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), mSceneControl.mfragmentReference(), mAdapter, mZoeImageProcessorListener);
			}
			tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", -1);
			tempIntent.putExtra("zoe_convert_type", 2);
			mZoeImageProcessorListener.setControlButtonIDAndSpec(buttonId, item); 			
			mZoeImageProcessorManager.OnMenuItemSelected(2, image, tempIntent);				
			return;	
		}
		
		// Only items the plugin can take directly reach this point. The rotation goes both into
		// the intent above and into bundleOut.
		GalleryCollection collection = adapter.getCollection();
		
		Bundle bundle = null;
		if (collection != null)
			bundle = collection.getExportedBundle();
		
		Bundle bundleOut = new Bundle();
		bundleOut.putInt("degree", degrees);
		bundleOut.putBoolean("is_raw_shot", image.isRawShot());

		gotoCreator(uri, mimeType, item, bundle, bundleOut);
	}
	
	/**
	 * Fills the "more" button with one bubble per allowed action. A set bit in exBitMap removes
	 * its entry. Null input only logs and returns.
	 */
	private void showMoreButton(Context context, GalleryMedia image, GalleryCollection collection, ControlButton<?> ctrlBtn) {
		
		if (context == null || image == null || collection == null || ctrlBtn == null) {
			Log.w("SceneLocalPhotoFullscreen", "[showMoreButton] parameter is null");
			return ;
		}
		
		// each bit set in exBitMap hides one menu item
		int exBitMap = makeMoreMenuExclusion(image, collection, context) ;
        // This adds media output to ctrlBtn itself and applies to videos too. The photo branch
        // below adds it only when bit 0x40000 is clear, so the two paths never both add it.
        if(	(exBitMap & 0x1) == 0 && (exBitMap & 0x40000) != 0 ){
            DLNAHelper.addMediaOutputButton(context, ctrlBtn);
        }

		// menu is the same object as ctrlBtn, so bubbles added through either name land on one
		// button.
		ControlButton<?> menu = ctrlBtn;
		boolean coverIt = MenuManager.canSetFavorite(context, image, collection);
		if(coverIt) {
			menu.addBubble(28, 0, R.string.gallery_menu_my_favorite);
		}
	
		// Set-as is never offered for videos or Zoe items, whatever exBitMap holds.
		if ( !image.isVideo() && (exBitMap & 0x4) == 0 && !image.isZoe()){
			menu.addBubble(7, 0, R.string.footer_bar_setas);
		}
	
		if ( (exBitMap & 0x1000000) == 0 ){
			menu.addBubble(71, 0, R.string.gallery_menu_add_to_album);
		}
		
		if( (exBitMap & 0x20000000) == 0 ) {
			menu.addBubble(101, 0, R.string.gallery_menu_add_tags);
		}
		
		if ( image.supportVisualSearch(context) )
				menu.addBubble(91, 0, R.string.gallery_menu_visual_search);
		
		if (CustFeatureItem.enableEditDate() && (exBitMap & 0x10000000) == 0) {
				menu.addBubble(98, 0, R.string.gallery_edit_date);
		}
		
		// Videos get no print, rotate or protection-info entries. Show-on-map for a video also
		// needs stored coordinates; for a photo only the exclusion bit is checked.
		if (image.isVideo()) {
			if ((exBitMap & 0x100000) == 0) {
				menu.addBubble(62, 0, R.string.gallery_comm_va_move_to);
			}

			if ((exBitMap & 0x200000) == 0) {
				menu.addBubble(63, 0, R.string.menu_copy_to);
			}

		    if( (exBitMap & 0x400) == 0 && image.hasLatLong() ){
		        menu.addBubble(27, 0, R.string.footer_bar_show_on_map);
		    }	
		    if ( (exBitMap & 0x40) == 0 ) {
				menu.addBubble(11, 0, R.string.footer_bar_details);
		    }
			
		} else {
			if ((exBitMap & 0x100000) == 0) {
				menu.addBubble(62, 0, R.string.gallery_comm_va_move_to);
			}

			if ((exBitMap & 0x200000) == 0) {
				menu.addBubble(63, 0, R.string.menu_copy_to);
			}

            if(	(exBitMap & 0x40000) == 0 ){
            	if( (exBitMap & 0x1) == 0 ) {
            		DLNAHelper.addMediaOutputButton(context, menu);
	           }

            	menu.addBubble(18, 0, R.string.gallery_menu_google_cloud_print);
            	
            }
            
		    if( (exBitMap & 0x400) == 0 ){
		        menu.addBubble(27, 0, R.string.footer_bar_show_on_map);
		    }
			
		    if( (exBitMap & 0x20) == 0 )	{			
				menu.addBubble(103, 0, R.string.meun_rotate);
		    }		 
		    
			if ((exBitMap & 0x80) == 0) {
				menu.addBubble(12, 0, R.string.footer_bar_protection_info);
		    }	    

		    if ( (exBitMap & 0x40) == 0 )	{			
				menu.addBubble(11, 0, R.string.footer_bar_details);
		    }	
		}		
	}

	/**
	 * Builds one-element uri and index lists, so entry 0 of each refers to the same item. Nothing
	 * happens until initFileOperationManager has created mFileOPMgr.
	 */
	private void openFileOperationFolderSelector(Activity activity, final int pos, final GalleryMedia selectedImg) {
		if (activity == null) {
			if (Constants.DEBUG) {
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the activity refernece is null.");
			}
			return;
		}
		if (selectedImg == null) {
			if (Constants.DEBUG) {
				Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][openFileOperationFolderSelector] the selected image is null.");
			}
			return;
		}
		ArrayList<Uri> selectedUriList = new ArrayList<Uri>();
		selectedUriList.add(selectedImg.getUri());
		
		ArrayList<Integer> selectedImgIndexList = new ArrayList<Integer>();
		selectedImgIndexList.add(pos);
		
		MediaListAdapter adapter = mAdapter;
		GalleryCollection collectionInfo = (AlbumCollection)adapter.getCollection();
		
		if (mFileOPMgr != null) {
			mFileOPMgr.callFileOperationFolderSelector(activity, 
										   collectionInfo,
										   selectedUriList, 
										   selectedImgIndexList);
		}
	}
	
	/**
	 * Creates mFileOPMgr once. It needs both a fragment and an adapter; if either is missing,
	 * mFileOPMgr stays null and a later call can try again.
	 */
	private void initFileOperationManager() {
		if (mSceneControl == null) {
			Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][initFileOperationManager] scene control is null.");
			return;
		}
			
		Fragment fragment = (Fragment) mSceneControl.mfragmentReference();
		if (mFileOPMgr == null && fragment != null && mAdapter != null) {
			mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter)mAdapter).getCollectionManager(), new FileOperationListener());
		}
	}

	/**
	 * bundle and existCollection are not used here. The method is protected, so a subclass can
	 * override it and use them.
	 */
	protected GalleryCollection prepareswitchToBurst(Context context, String bucketId,
			String dataPath, Bundle bundle, GalleryCollection existCollection) {
		BurstShotCollection burstCollection =  new BurstShotCollection(context, bucketId, dataPath);
		return burstCollection;
	}

	protected GalleryCollection prepareswitchToSelfie(Context context, String dataPath,
			Bundle bundle, GalleryCollection existCollection) {
		SelfieCollection burstCollection =  new SelfieCollection(context, dataPath);
		return burstCollection;
	}
	
	/**
	 * Tags the given bundle with the Zoe folder type before the collection is built.
	 */
	protected GalleryCollection prepareSwitchToZoe(Context context, String dataPath, Bundle bundle, GalleryCollection existCollection) {
		Bundle newBundle = bundle;
		if (newBundle == null) {
			newBundle = new Bundle();
		}
		newBundle.putString("folder_type", "com.htc.HTCAlbum.ZOE");
		ZoeCollection zoeCollection =  new ZoeCollection(context, dataPath);
		return zoeCollection;
	}

	protected String getBurstShotSceneId() {
		return "SceneLocalPhotoBurstShot";
	}

	protected String getSelfieSceneId() {
		return "SceneLocalPhotoSelfie";
	}
	
	protected String getZoeFramesSceneId() {
		return "SceneLocalPhotoZoeFrames";
	}
	
	/**
	 * Only a continuous-shot cover leads to a switch. Burst is checked before selfie. Textures,
	 * the region decoder and the zoom are released before gotoScene, so the memory is freed before
	 * the next scene loads its images.
	 */
	private void switchToContinuousShot() {
		Log.d( "SceneLocalPhotoFullscreen", "[switchToContinuousShot] + " ) ;
		Context context = (Context)mSceneControl.activityReference();
		if (context == null) {
			return;
		}
		
		GalleryCollection existCollection = (GalleryCollection)mAdapter.getCollection();
		int position = (int)mMainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia)mAdapter.getItem(position);
		if ( image == null || !image.isContinuousPhotoCover()){
			return;
		}
		
		String bucketId = image.getBucketId();
		Log.d( "SceneLocalPhotoFullscreen", "[switchToBurst]" + bucketId ) ;
		
		String dataPath = image.getDataPath();
		
		Bundle bundle = new Bundle();
		GalleryCollection collection = null;
		String sceneId = null;
		if( image.isBurstPhoto() ){
			collection = prepareswitchToBurst(context, bucketId, dataPath, bundle, existCollection);
			sceneId = getBurstShotSceneId();
		}else if(image.isSelfie()){
			collection = prepareswitchToSelfie(context, dataPath, bundle, existCollection);
			sceneId = getSelfieSceneId();
		}
		
		bundle.putParcelable("collection_info", collection);
		mMainView.purgeTextureMapsForMemory(true);
		TileDecoder tileDecoder = mMainView.getTileDecoder();
		if (tileDecoder != null)  {
			tileDecoder.freeBitmapRegionDecoder();			
		}		
		mMainView.purgeTileTextures();
		if (mMainView.isFullScreenAndZoomed() == true)
			mMainView.unzoomCenter();
		
		// Keeps a separate GalleryMedia built from the cover that was opened.
		mBrowsedBurstSelfieMedia = new GalleryMedia(image);
		
		mSceneControl.gotoScene(bundle, sceneId, false);
		
		Log.d( "SceneLocalPhotoFullscreen", "[switchToContinuousShot] - " ) ;
	}
	
	/**
	 * Opens the frames scene for the selected Zoe item. Items that are not Zoe are ignored.
	 */
	private void switchToZoe() {
		Log.d( "SceneLocalPhotoFullscreen", "[switchToZoe] + " ) ;
		if ((mSceneControl == null) || (mAdapter == null) || (mMainView == null)) {			
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] mSceneControl / mAdapter / mMainView is null.");
			return;
		}
		Context context = (Context)mSceneControl.activityReference();
		if (context == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][switchToZoe] context is null.");
			return;
		}
		
		GalleryCollection existCollection = (GalleryCollection)mAdapter.getCollection();
		int position = (int)mMainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia)mAdapter.getItem(position);
		if ( image == null || !(image.isZoe())){
			return;
		}
		
		boolean isZoeV2Video = image.isVideo();

		Log.d( "SceneLocalPhotoFullscreen", "[switchToZoe]" ) ;
		
		String dataPath = image.getDataPath();
		Bundle bundle = new Bundle();
		bundle.putParcelable("key_source_collection", existCollection);
		String vDataPath = dataPath;
		// A Zoe photo has its video path looked up from the photo path. A Zoe video passes its own
		// path.
		if(!image.isVideo() && image.isZoe()){
			vDataPath = ImageManager.getZoeVideo(dataPath);
		}
		bundle.putString("key_zoe_video_path", vDataPath);
		
		GalleryCollection collection = prepareSwitchToZoe(context, dataPath, bundle, existCollection);
		// The photo-only and video-only flags are always set opposite to each other, based on
		// whether the item is a video. They are applied only when the prepared collection is a
		// ZoeCollection.
		if (collection instanceof ZoeCollection) {
			((ZoeCollection)collection).setIsZoeV2(isZoeV2Video);
			if (isZoeV2Video == false) {
				((ZoeCollection)collection).setZoePhotoOnly(true);
				((ZoeCollection)collection).setZoeVideoOnly(false);
			} else {
				((ZoeCollection)collection).setZoeVideoOnly(true);
				((ZoeCollection)collection).setZoePhotoOnly(false);
			}
		}
		
		bundle.putParcelable("collection_info", collection);

		mMainView.purgeTextureMapsForMemory(true);
		TileDecoder tileDecoder = mMainView.getTileDecoder();
		if (tileDecoder != null)  {
			tileDecoder.freeBitmapRegionDecoder();			
		}		
		mMainView.purgeTileTextures();
		if (mMainView.isFullScreenAndZoomed() == true) {
			mMainView.unzoomCenter();
		}
		mSceneControl.gotoScene(bundle, getZoeFramesSceneId(), false);
		
		Log.d( "SceneLocalPhotoFullscreen", "[switchToZoe] - " ) ;
	}
	
	/**
	 * Only dual-lens and raw images open the enhancer from the indicator; any other image logs and
	 * returns. Dual lens is checked first, so an image that is both skips the automatic raw
	 * processing.
	 */
	private void launchEditorFromIndicator() { 
		if (Constants.DEBUG) Log.d( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator] + " ) ;
		if( mSceneControl == null ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator]null sceneControl" ) ;
			return ;
		}

		Activity activity = (Activity)mSceneControl.activityReference() ;
		if(activity == null || activity.isFinishing() ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator]null activity or activity finishing" ) ;
			return ;
		}
		
		MediaListAdapter adapter = mAdapter;
		FullFilmView mainView = mMainView;
		if ((mainView == null) || (adapter == null)) {
			return;
		}

		int position = mainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia) adapter.getItem(position);
		if (image == null) {
			return ;
		}
		
		Bundle bundle = null;
		if (image.isDualLens()) {
			bundle = new Bundle();
			bundle.putBoolean("com_htc_photoenhancer_key_redirect", true);
			bundle.putBoolean("com_htc_photoenhancer_key_show_category", false);
			
		} else if(image.isRawShot()) {
			bundle = new Bundle();
			bundle.putBoolean("com_htc_photoenhancer_key_redirect", true);
			bundle.putBoolean("com_htc_photoenhancer_key_show_category", false);
			bundle.putBoolean("com_htc_photoenhancer_auto_raw_process", true);
		} else {
			Log.w( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator]not supported image: " + image.getDataPath() ) ;
			return;
		}
		// With the pin code bypassed, relaunch data is added to the bundle so the editor can
		// return to the gallery.
		if (mIsBypassPinCode) {
			bundle = appendRelaunchGalleryData(bundle) ;
		}
		
		MenuManager.launchEnhancerMode(activity, image.getUri(), image.getMimeType(), image.getDataPath(),  image.getDegreesRotated(), bundle);
		if (Constants.DEBUG) Log.d( "SceneLocalPhotoFullscreen" , "[launchEditorFromIndicator] - " ) ;
	}
	
	/**
	 * The do_nothing bundle is passed unchanged to the share manager.
	 */
	protected void showShare( Bundle do_nothing, GalleryMedia image ) {
		Log.d( "SceneLocalPhotoFullscreen", "[showShare] + " ) ;
		
		if( mSceneControl == null ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[showShareMenu] sceneControl is null" ) ;
			return ;
		}

		Activity activity = (Activity)mSceneControl.activityReference() ;
		if(activity == null || activity.isFinishing() ) {
			Log.w( "SceneLocalPhotoFullscreen" , "[showShareMenu] activity is null or finishing" ) ;
			return ;
		}
		
		MediaListAdapter adapter = mAdapter;
		FullFilmView mainView = mMainView;
		if ((mainView == null) || (adapter == null)) {
			Log.w( "SceneLocalPhotoFullscreen" , "[showShareMenu] adapter/mainView is null" ) ;
			return;
		}

		if (image == null) {
			Log.e( "SceneLocalPhotoFullscreen" , "[showShare]can't get image" ) ;
			return;
		}
		
		mShareManager.launchLocalSingleShare( activity , image , do_nothing );
		
		Log.d( "SceneLocalPhotoFullscreen", "[showShare] - " ) ;
	}
	
    private void onPrepareShareMemory(Intent do_nothing, GalleryMedia image) {
    	Activity activity = (Activity)mSceneControl.activityReference();
    	if (activity == null|| image == null)
    		return;
    	AlbumCollection acol = (AlbumCollection)mAdapter.getCollection();
    	if (acol == null)
    		return;
    	// -1 is passed as the cover id. The intent is filled in place, and the method returns
    	// nothing.
    	int coverId = -1;
    	ShoeboxHelper.fillShareToMemoryIntent(do_nothing,  image, acol, coverId);
    }
}
