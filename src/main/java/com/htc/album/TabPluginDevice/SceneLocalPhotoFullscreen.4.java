package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.tags.AddTagsActivity;
import com.htc.album.TabPluginDevice.timeline.EditDate.EditDateActivity;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.VirtualAlbumOperationManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.fullfilmview.FullFilmView;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView>
	implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport
{
	private final boolean DEBUG;
	private GalleryMedia mCompareGalleryMedia;
	private boolean mIsFromGridView;
	private boolean mSkipHideControlBarFlow;
	protected int mAnimationState;
	private DrmFileNameBar mDrmFileNameBar;
	protected FileOperationManager mFileOPMgr;

	@Override
	public String onUpdateActionBarTitle() {
		String title = null;
		if (mAdapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarTitle]adapter is null");
		} else {
			GalleryCollection collection = mAdapter.getCollection();
			if (collection != null) {
				title = collection.getDisplayName();
			}
		}
		return title;
	}
	
	@Override
	public String onUpdateActionBarSecondaryTitle() {
		String title = null;
		if (mAdapter == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullScreen][onUpdateActionBarSecondaryTitle]adapter is null");
		} else {
			GalleryCollection collection = mAdapter.getCollection();
			if (collection != null) {
				// The position is zero-based, so the first of 12 items shows "1/12".
				title = (mMainView.getSelectedItemPosition() + 1) + "/" + collection.getPhotoCount();
			}
		}
		return title;
	}
	
	@Override
	public boolean onEnableActionBarBackButton() {
		// onBack
		return true;
	}
	
	@Override
	public boolean onActionBackPressedOverride() {
		// The adapter is unlocked before leaving, and true is returned so the default back
		// handling does not run a second time.
		unlockAdapterIHT();
		onBack();
		return true; // Do not call onBackPressed
	}
	
	private void updateDrmFileNameBarLayoutParams(Configuration config) {
		if (mDrmFileNameBar != null && config != null) {
			boolean locate_above_footerbar = true;
			ControlBarContainer footerContainer = getFooterContainer();
			if (footerContainer != null) {
				GalleryFooterBar<?> footerBar = getFooterBar();
				if (footerBar != null) {
					int displayMode = footerBar.getDisplayMode();
					int orientation = config.orientation;
					try {
						// In portrait, only display mode 1 moves the bar beside the footer. In
						// landscape, modes 0 and 1 both do.
						if (orientation == Configuration.ORIENTATION_PORTRAIT) {
							if (displayMode == 1) {
								// locate DrmFileNameBar to above OptionBar
								locate_above_footerbar = false;
							}
						} else {
							if (displayMode == 0 || displayMode == 1) {
								// locate DrmFileNameBar to left hand side of OptionBar
								locate_above_footerbar = false;
							}
						}
						
						RelativeLayout.LayoutParams lp = mDrmFileNameBar.getLayoutParams();
						if (locate_above_footerbar) {
							// Each branch resets the rules of the other layout to 0, so switching
							// between them never leaves both ABOVE and LEFT_OF active.
							lp.addRule(RelativeLayout.ABOVE, footerContainer.getId());
							lp.addRule(RelativeLayout.LEFT_OF, 0);
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
						} else {
							lp.addRule(RelativeLayout.ABOVE, 0);
							lp.addRule(RelativeLayout.LEFT_OF, footerContainer.getId());
							lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						}
					} catch (Exception e) {
						Log.w("SceneLocalPhotoFullscreen", "[updateDrmFileNameBarLayoutParams] exception: " + e);
					}
				}
			}
		}
	}
		
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// The menu is rebuilt from scratch on every prepare. A SingleCollection gets no items at
		// all.
		menu.clear();
				
		if(mAdapter == null || !(mAdapter.getCollection() instanceof SingleCollection)) {
			if(CustFeatureItem.enableChinaSenseCustomization()){
				onPreparePhoneOptionsMenuForChinaSense(menu);
			} else {
				onPreparePhoneOptionsMenu(menu);
			}
		}
		
		// The DRM name bar follows the current selection, so its text is refreshed on each prepare
		// even when no menu items are added.
		if(mDrmFileNameBar != null && mAdapter != null && mMainView != null) {
			GalleryMedia item = (GalleryMedia)mAdapter.getItem(mMainView.getSelectedItemPosition());
			if (item != null && item.isDrm()) {
				String strfileName = item.getDisplayName();
				mDrmFileNameBar.setText( R.id.onscreen_bar_drm_txt_1x1,strfileName);
			}
		}
		return false;
	}
	
	protected void onPreparePhoneOptionsMenu(Menu menu) {
		if (mSceneControl == null || mSceneControl.activityReference() == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get context");
			return;
		}
		
		Activity activity = mSceneControl.activityReference();
		Context context = activity.getApplicationContext();
		MediaListAdapter adapter = mAdapter;
		if (adapter == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get adapter");
			return;
		}
		
		int index = mMainView.getSelectedItemPosition();
		GalleryMedia image = adapter.getItem(index);
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onPreparePhoneOptionsMenu]can't get image at index "
					+ index);
			return;
		}
		
		MenuItem item;
		// Share
		boolean shareable = true;
		// WMV DRM video is never offered for sharing, whatever isSharable reports.
		if ("video/x-wmv-drm".equals(image.getMimeType()) || !image.isSharable(activity)) {
			shareable = false;
		}
		if (shareable) {
			item = menu.add(0, 1, 0, R.string.footer_bar_share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(CustSkinnable.getDrawable_Share_Dark_Rest());
			}
		}
		
		// Camera
		item = menu.add(0, 3, 0, R.string.header_bar_camera);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
		}
		
		if (image.isCorrupted()) {
			return;
		}
		
		GalleryCollection collection = adapter.getCollection();
		if (collection == null) {
			return;
		}
		
		// The snapshot taken here is what onOptionsItemSelected maps back to an index. It is
		// updated only after the corrupted and null-collection returns above.
		synchronized (mCompareGalleryMedia) {
			mCompareGalleryMedia.update(image);
		}
		// add the menuItem; each bit of the mask hides one entry
        int mask = makeMoreMenuExclusion(image, collection, context);

		// Each bit of mask hides one entry. This test needs 0x40000 set and the photo branch below
		// needs it clear, so the media output button is added at most once. Videos get it only
		// through this path.
		if ((mask & 0x1) == 0x0 && (mask & 0x40000) != 0x0) {
			DLNAHelper.addMediaOutputButton(context, menu);
		}
				
	    if(MenuManager.canSetFavorite(activity, image, collection)) {
	        item = menu.add(0, 28, 0, R.string.gallery_menu_my_favorite);
	    }
				
		if(!image.isVideo() && ((mask & 0x4) == 0x0) && !image.isZoe()) {
			menu.add(0, 7, 0, R.string.footer_bar_setas); // SetAs
		}
		
		if((mask & 0x1000000) == 0x0) {
			menu.add(0, 71, 0, R.string.gallery_menu_add_to_album);
		}
		if((mask & 0x20000000) == 0x0) {
			menu.add(0, 101, 0, R.string.gallery_menu_add_tags);
		}

		if (image.supportVisualSearch(context)) {
			menu.add(0, 91, 0, R.string.gallery_menu_visual_search);
		}

		if(CustFeatureItem.enableEditDate() && ((mask & 0x10000000) == 0x0 )) {
			menu.add(0, 98, 0, R.string.gallery_edit_date);
		}
		
		if (image.isVideo()) {
			if ((mask & 0x100000) == 0x0) {
				menu.add(0, 62, 0, R.string.gallery_comm_va_move_to);
			}
			if ((mask & 0x200000) == 0x0) {
				menu.add(0, 63, 0, R.string.menu_copy_to);
			}
			if (((mask & 0x400) == 0x0) && image.hasLatLong()) {
				menu.add(0, 27, 0, R.string.footer_bar_show_on_map);
			}
			if ((mask & 0x40) == 0x0) {
				menu.add(0, 11, 0, R.string.footer_bar_details);
			}
		} else {
			if ((mask & 0x100000) == 0x0) {
				menu.add(0, 62, 0, R.string.gallery_comm_va_move_to);
			}
			if ((mask & 0x200000) == 0x0) {
				menu.add(0, 63, 0, R.string.menu_copy_to);
			}
			if ((mask & 0x40000) == 0x0) {
				if ((mask & 0x1) == 0x0) {
					DLNAHelper.addMediaOutputButton(context, menu);
				}
				menu.add(0, 18, 0, R.string.gallery_menu_google_cloud_print);
			}
			if ((mask & 0x400) == 0x0) {
				menu.add(0, 27, 0, R.string.footer_bar_show_on_map);
			}
			if ((mask & 0x20) == 0x0) {
				menu.add(0, 103, 0, R.string.meun_rotate);
			}
			if ((mask & 0x80) == 0x0) {
				menu.add(0, 12, 0, R.string.footer_bar_protection_info);
			}
			if ((mask & 0x40) == 0x0) {
				menu.add(0, 11, 0, R.string.footer_bar_details);
			}
		}
	}
	
	private void onPreparePhoneOptionsMenuForChinaSense(Menu menu) {
		if (mSceneControl == null || mSceneControl.activityReference() == null) {
			Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get context");
			return;
		}
		
		Activity activity = mSceneControl.activityReference();
		Context context = activity.getApplicationContext();
		MediaListAdapter adapter = mAdapter;
		if (adapter == null) {
			Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get adapter");
			return;
		}
		
		int index = mMainView.getSelectedItemPosition();
		GalleryMedia image = adapter.getItem(index);
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[onPreparePhoneOptionsMenuForChinaSense]can't get image at index " + index);
			return;
		}
		
		// Here the snapshot is updated before the camera item, so it is also set for corrupted
		// media.
		synchronized (mCompareGalleryMedia) {
			mCompareGalleryMedia.update(image);
		}
		
		// Camera
		MenuItem item = menu.add(0, 3, 0, R.string.header_bar_camera);
		if (item != null) {
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			item.setIcon(CustSkinnable.getDrawable_Camera_Dark_Rest());
		}
		
		if (image.isCorrupted()) {
			return;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		if (mSceneControl == null) {
			if(Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get SceneControl");
			return false;
		}
		
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			if(Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] can't get activity");
			return false;
		}
		
		// A life-cycle value of 7 is treated the same as a finishing activity: no action may
		// start.
		if(activity.isFinishing() || mSceneControl.activityLifeCycle() == 7){
			if(Constants.DEBUG) Log.w("SceneLocalPhotoFullscreen", "[onOptionsItemSelected] the activity is Finishing or destroyed");
			return false;
		}
		
		MediaListAdapter adapter = mAdapter;
		if (mMainView == null || adapter == null) {
			return false;
		}
		
		int index = mMainView.getSelectedItemPosition();
		GalleryMedia image = (GalleryMedia) adapter.getItem(index);
		
		// mCompareGalleryMedia holds the media the menu was built for. If the list has shifted
		// since then, its current index is used, so the action hits that media and not whatever
		// now sits at the selected position. When it is not found (-1), the selected position is
		// kept.
		synchronized (mCompareGalleryMedia) {
			int realIndex = adapter.getMediaIndex(mCompareGalleryMedia);
			if (realIndex > -1) {
				index = realIndex;
				image = (GalleryMedia) adapter.getItem(index);
			}
		}
		
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected]can't get image at index " + index);
			return false;
		}
		
		// Items in group 12345 are consumed here without any action.
		if(item.getGroupId() == 12345){
			Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onOptionsItemSelected] should use share via activity");
			return true;
		}
		
		// Every case id must match the id given to menu.add in the prepare methods; an item whose
		// id has no case does nothing but still returns true.
		int id = item.getItemId();
		switch (id) {
			case 1: { // Share
				onShare(activity, image);
				break;
			}
			case 7: { // SetAs
				onSetAs(index, image);
				break;
			}
			case 18: { // Print
				onPrint(index, image);
				break;
			}
			case 27: { // Show on map
				onShowOnMap( index,  image);
				break;
			}
			case 28: { // Favorite
				onHighlight(index, image); 
				break;
			}
			case 11: { // Details
				onDetails(index, image);
				break;
			}
			case 3: { // Camera
				onCamera();
				break;
			}
			case 78: { // Media output
			    onMediaOutput();
			    break;
			}
			case 12: { // Protection info
				onProtectionInfo(index, image);
				break;
			}
			case 71: { // Add to album
				startVirtualOperation(10001, (AlbumCollection) adapter.getCollection(), image);
				break;
			}
			case 101: { // Add tags
				onAddTag(image, activity);
				break;
			}
			// Copy and move return whether the folder selector was opened; all other items report
			// handled.
			case 63:{ // Copy to
				return onCopy(index, image);
			}
			case 62:{ // Move to
				return onMove(index, image);
			}
			case 91: { // Visual search
				AlbumLauncher.gotoVisualSearch(activity, image.getUri());
				break;
			}
			case 98: { // Edit date
				EditDateActivity.launch(activity, adapter.getCollection(), image, false, 5225);
				break;
			}
		}
		return true;
	}
	
	@Override
	public String adapterIdentity() {
		return "MediaListAdapter";
	}
	
	@Override
	protected boolean defaultControlBarOn() {
		// The control bars start hidden in this scene.
		return false;
	}
    
    @Override
    public boolean enableFullScreen() {
        return true;
    }
    
    @Override
    public final void onEnterFullscreenMode() {
        if (actionBar() != null && mControlBarMgr != null) {
            // The skip flag is one-shot: it suppresses a single hide and is cleared, so the next
            // entry into fullscreen hides the bars again.
            if (mSkipHideControlBarFlow) {
                mSkipHideControlBarFlow = false;
            } else {
                mControlBarMgr.hideControlBars();
            }
        }
    }

    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        boolean bResult = super.onPrepareAnimation(nAnimState);
        // The transition runs only when the thumbnail scene is still present to animate from;
        // otherwise false is returned and no animation is prepared.
        mIsFromGridView = mSceneControl.isSceneExist(getThumbnailSceneId());
        if (!mIsFromGridView) {
            bResult = false;
        }
        if (Constants.DEBUG) {
            Log.d("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onPrepareAnimation]2: " + sceneIdentity() + " : " + bResult);
        }                
        // Message 20028 is dropped when an animation is prepared, and again when states 0 and 1
        // end.
        onRemoveMessage(20028);
        return bResult;
    }

    @Override
    public Bundle onCreateAnimation(int nAnimState) {    	
    	Bundle animationBundle = super.onCreateAnimation(nAnimState);
		mAnimationState = nAnimState;
		final FullFilmView view = mMainView;
		final ISceneDisplayControl sceneControl = mSceneControl;
		if (view != null && sceneControl != null) {
			// The texture is read on the UI side first; only when it is missing does a worker
			// thread poll, so the common case notifies without a thread.
			final int idx = view.getSelectedItemPosition();
			if (view.queryItemImageTexture(idx) == null) {
				// wait up to about 256 ms for the texture before notifying
				new Thread(new Runnable() {
					@Override
					public void run() {
						int i = 0;
						// The loop polls every 16 ms while i is below 257, so i runs 0, 16, … 256:
						// at most 17 sleeps, about 272 ms. Readiness is notified whether or not
						// the texture ever arrives, so the animation is never held back for good.
						while (view.queryItemImageTexture(idx) == null && i < 257) {
							try {
								Thread.sleep(16);
							} catch (Exception e) {
							}
							i += 16;
						}
						sceneControl.onNotifyAnimationReady();
						// mMainView is read again here rather than the captured view, because the
						// scene may have dropped its view during the wait.
						FullFilmView mainView = (FullFilmView) mMainView;
						if (mainView != null) {
							mainView.resumePreparator(false);
						}

						if (Constants.DEBUG) {
							Log.i("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: " + i);
						}
					}
				}).start();
			} else {
				sceneControl.onNotifyAnimationReady();
				mMainView.resumePreparator(false);
				if (Constants.DEBUG) {
					Log.i("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen] [onCreateAnimation] wait texture ready time: " + 0);
				}
			}
			
			// Each message is removed before it is posted again, so at most one of each stays
			// pending.
			switch (nAnimState) {
			case 2:
				onRemoveMessage(20042);
				onPostMessage(20043,null, 0);
				
				onRemoveMessage(20047);
				onPostMessage(20048,	null, 0);
		        break;
			default:
				break;
			}
		} else {
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][onCreateAnimation] view or sceneControl is null ");
		}
        return animationBundle;
    }

    @Override
    public void onAnimationEnd(int nAnimState) {
        super.onAnimationEnd(nAnimState);
        switch (nAnimState) {
		case 0:
		case 1:
			// After the enter or exit animations end, the preparator resumes with true;
			// onCreateAnimation resumes it with false once the texture wait is over.
			mMainView.resumePreparator(true);
			onRemoveMessage(20028);
			break;
		default:
			break;
		}
    }
    
    private boolean onMove(int position, GalleryMedia image) {
		boolean ret = false;
		if (mSceneControl == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] mSceneControl=null");
			return ret;
		}
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onMove] activity=null");
			return ret;
		}

		// Nothing opens while a move is already running in the file operation service. The manager
		// is initialised lazily and may still be null, in which case false is returned.
		if (!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_MOVE)) {
			initFileOperationManager();			
			if (mFileOPMgr != null) {
				mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_MOVE);
				openFileOperationFolderSelector(activity, position, image);
				ret= true;
			}
		}
		return ret;
	}
    
    private boolean onCopy(int position, GalleryMedia image) {
		boolean ret = false;		
		if (mSceneControl == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] mSceneControl=null");
			return ret;
		}
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoThumbnail2D][onCopy] activity=null");
			return ret;
		}

		// Copy follows the same rule as move: only one copy at a time, and false when no manager
		// is available.
		if (!FileOperationManager.isFileOperationServiceRunning(activity, FileOperationManager.PROCESS_TYPE.TYPE_COPY)) {
			initFileOperationManager();	
			if (mFileOPMgr != null) {
				mFileOPMgr.setOperationType(FileOperationManager.PROCESS_TYPE.TYPE_COPY);
				openFileOperationFolderSelector(activity, position, image);
				ret = true;
			} 
		} 
		return ret;
	}
    
    private void onAddTag(GalleryMedia image, Activity activity) {
    	Bundle data = new Bundle();
    	// The tag picker allows several tags and preloads the tags the media already has.
    	data.putBoolean(AddTagsActivity.KEY_CHOOSE_SINGLE_TAG, false);
    	data.putBoolean(AddTagsActivity.KEY_SHOW_ORIGINAL_TAG, true);
    	data.putBoolean(AddTagsActivity.KEY_QUERY_ORIGINAL_TAG, true);
    	data.putParcelable(AddTagsActivity.KEY_ORIGINAL_TAG_SOURCE_MEDIA, image.getData());
		data.putParcelable("key_selected_media", image);
		// The collection is cast to AlbumCollection, so the adapter must be holding one when tags
		// are added.
		VirtualAlbumOperationManager.startVirtualOperation(activity, 10005, (AlbumCollection)mAdapter.getCollection(), image, data);
    }
        
    private void onRotateClockwiseIHT() 
    {    	    	
    	FullFilmView mainView = mMainView;
    	if (mainView == null) {
    		Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][onRotateClockwiseIHT] null mainview");
    		return;
    	}
    	
    	mainView.onFakeRotateClockwiseIHT();    
    }        

}
