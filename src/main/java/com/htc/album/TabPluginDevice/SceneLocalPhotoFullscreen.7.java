package com.htc.album.TabPluginDevice;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.GalleryPlugin.PluginSpecWrapper;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.shoebox.MediaWeightHandler;
import com.htc.album.addons.SingleCollection;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.modules.ui.widget.FooterButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.DrmManager;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.widget.IImageAnimateListener;
import com.htc.opensense2.widget.ImageAnimateDispatcher;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;
import com.htc.sunny2.fullfilmview.FullFilmView;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport {

    private ImageAnimateDispatcher mAnimateDispatcher;
    private boolean mIsAnimateDispatcherSetListener;

	private long mViewDurationStartTicks;
	private boolean mIsForeground;
	private int mStartupIndex;
	protected boolean mIsLaunchPlayer;
    private GalleryMedia mCompareGalleryMedia;

	private int mZoomActionFocusIndex;
	private boolean mDoItemClickWhenBindAdapter;
	private boolean mDrmDecoded;
	private DrmFileNameBar mDrmFileNameBar;

	private DrmItemClickListener mDrmItemClickListener ;
	private AbsCrabWalkView.OnScrollListener mSlidingFooterScrollListener;
	private ArrayList<PluginSpecWrapper> mPluginList;

	/**
	 * Forwards dispatcher animation events to the scene's own handlers.
	 */
	private class ImageAnimationListener implements IImageAnimateListener {
		@Override
		public void onAnimateBegin() {
			onAnimationBegin();
		}

		@Override
		public void onAnimateEnd() {
			onAnimationEnd();
		}

		@Override
		public void onAnimateEndSwitched() {
			onAnimationSwitched();
		}
	}
	
	public int onEnterImageIHT(int indexPre, int index) {
		int nEnterIndex = indexPre;
		GalleryMedia image = null;

		if(mAdapter != null){
			image = mAdapter.getItem(index);

			if(image != null){
				boolean isWmdrm = "video/x-wmv-drm".equals(image.getMimeType());
				ImageManager.DrmMedia drmFile = image.isDrm()? (ImageManager.DrmMedia)image : null;
				boolean bIs_DRM = image.isDrm() || isWmdrm; 
				// A WMV-DRM mime type forces DRM type 1, and a non-DRM item gets -1.
				int mDRMType = isWmdrm ? 1 : drmFile != null ? drmFile.getDrmType() : -1;
				boolean isWMDrmFl = mDRMType == 1;
				boolean isDrmCDorSDcard = (image.isDrm() && 
						(image.getContentType() == 2 || image.getContentType() == 3));
				// GIF animation starts only when the scene control reports lifecycle state 3. It
				// never starts for DRM items of content type 2 or 3.
				boolean isResumeState = (mSceneControl != null && mSceneControl.activityLifeCycle() == 3);
				if(isResumeState && image.isGifPlayable()
					&& !isDrmCDorSDcard){                       
					lockAdapterIHT(4);
					mMainView.doAnimationGifDecodeIHT(index);
					if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[onEnterImageIHT]trigger animation gif,"+"index ="+index);
				}
				if(mDrmFileNameBar != null){
					if(bIs_DRM){
						String fileName = image.getDisplayName();

						mDrmFileNameBar.setText(R.id.onscreen_bar_drm_txt_1x1, fileName);
						// For type-1 or already decoded DRM, the name bar is shown only for type 1
						// while the control bar is up. Other DRM items always get it.
						if(isWMDrmFl || mDrmDecoded){
							if(isWMDrmFl && isControlBarShowing()){
								doShowDrmFileNameBar(true, false);
							}
						}else{
							showDrmFileNameBar(true, false);
						}
					}
				}
				if(!needToshowContentTypeIndicator(image)){
					showContentTypeIndicator(false);
				}
                
				// This lock is shared with onRefreshFooterBar, which updates the same object. The
				// field must be non-null before either runs.
				synchronized (mCompareGalleryMedia){
					mCompareGalleryMedia.update(image);
				}
			}

		}
		
		ISunnyActionBar actionBar = actionBar();
		
			if(actionBar != null){
				boolean isCloudImage = false;
				if(image != null){
					isCloudImage = image.isCloud();
				}
				// With no adapter or item, the cloud icon is cleared.
				actionBar.setCloudIcon(isCloudImage, false);
			}
		
		// The listener is attached only once, on the first entry.
		if(!mIsAnimateDispatcherSetListener){
			mAnimateDispatcher.setListener(new ImageAnimationListener());
			mIsAnimateDispatcherSetListener = true;
		}
		if (indexPre == index){
                if(Constants.DEBUG) {
                    Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: on the spot: mIndex: " + indexPre);
                }
		}else{
			nEnterIndex = index;
            if(Constants.DEBUG) {
                Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onEnterImageIHT]: mIndex = " + nEnterIndex);
            }
            if(mAnimateDispatcher != null){
                mAnimateDispatcher.setIndex(nEnterIndex);
            }


			mZoomActionFocusIndex = -1;
			Handler handler = getHandler();            
            // Dropping any pending 5034 first means a fast swipe across several items leaves only
            // the last index, delivered one second after the swipe settles.
            handler.removeMessages(5034);        
            // post the new index after one second
            Message msgSyncPlayerConfig = new Message();
            msgSyncPlayerConfig.what = 5034;
            msgSyncPlayerConfig.arg1 = nEnterIndex;
            handler.sendMessageDelayed(msgSyncPlayerConfig, 1000L);

            long viewPrevDurationEndElapsedRealtime = SystemClock.elapsedRealtime();
            // The view time runs from the previous index change (or whenever the start ticks were
            // last set) to now. The start ticks are then reset, so each item's time is counted
            // only once.
            long deltaDuration = viewPrevDurationEndElapsedRealtime - mViewDurationStartTicks;
            mViewDurationStartTicks = SystemClock.elapsedRealtime();

            // report how long the previous item was viewed, once it passes three seconds
            if(deltaDuration > 3000){                                                                
                GalleryMedia imagePrev = null;                
                if(mAdapter != null){            
                    // An indexPre of -1 means no item was entered before, so the item the scene
                    // started on is credited instead.
                    imagePrev = mAdapter.getItem((indexPre == -1) ? mStartupIndex : indexPre);                    
                }
                if(imagePrev!=null && image != null){
                    // The duration goes in as whole seconds, truncated; for example, 4700 ms is
                    // reported as 4.
                    MediaWeightHandler.pushAction((int)imagePrev.Id(), 13, image.isVideo(), (int)deltaDuration/1000, imagePrev.isCorrupted());
                }
            }
		}

		if (mIsForeground && mMainView.isFullScreen() && !mMainView.isFullScreenAndZoomed())
		{
			showContentTypeIndicator(true);
		}
        
		// Returns indexPre when the index did not change, otherwise the new index.
		return nEnterIndex;
	}


	public void onScrollStateIDLE() {	
		if(mSceneControl != null){
			mSceneControl.invalidateOptionsMenu();
		}
	}
	
	public void onScrollStateScroll() {
        hideControlBars();
        showDrmFileNameBar(false, true);
        // Any failure reading the selected item, such as a null entry, is logged and the scroll
        // continues.
        try{
	        GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());
	        boolean isWmdrm = "video/x-wmv-drm".equals(image.getMimeType());
			ImageManager.DrmMedia drmFile = image.isDrm()? (ImageManager.DrmMedia)image : null;
	        int mDRMType = isWmdrm ? 1 : drmFile != null ? drmFile.getDrmType() : -1;
			boolean isWMDrm = mDRMType == 1;
	        if(isWMDrm || mDrmDecoded)
	        	mMainView.hideDRMIndicator();
        }catch(Exception ex){
        	Log.d("SceneLocalPhotoFullscreen","[HtcAlbum][SceneLocalFullscreen][onScrollStateScroll]err "+ex.toString());
        }
	}
	
	protected void doSimulateScreenTouched(int index, boolean bIsFromOnPrepareOptionsMenu) {
		MediaListAdapter adapter = mAdapter;
		if(adapter == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]adapter is null");
			return;
		}
		GalleryMedia image = adapter.getItem(index);
		if(image == null){
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]image is null");
			return;
		}
		ISceneDisplayControl sceneControl = mSceneControl;
		if(sceneControl == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]sceneControl is null");
			return;
		}
		Activity activity = sceneControl.activityReference();
		if(activity == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]activity is null");
			return;
		}
		FullFilmView ffvMain = mMainView;
		if(ffvMain == null){
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenTouched]mainview is null");
			return;
		}
		
		boolean bIsShowSingle = adapter.getCollection() instanceof SingleCollection;
		boolean bIsControlBarShowing = isControlBarShowing();

		int nScreenCenteredX = ffvMain.getWidth() >> 1;
		int nScreenCenteredY = ffvMain.getHeight() >> 1;		
		MotionEvent motionEvent = ffvMain.getItemClickInfo().motionEvent;
		// With no recorded touch event the click falls on the view centre, so a synthetic tap
		// always lands inside the central hit box.
		int nClickPosX = nScreenCenteredX, nClickPosY = nScreenCenteredY;
		if(motionEvent != null){
			nClickPosX = (int)motionEvent.getX();
			nClickPosY = (int)motionEvent.getY();			
		}
		boolean bIsIndicatorClicked = false;
		// A click replayed while binding the adapter always counts as an indicator hit. A call
		// from onPrepareOptionsMenu never does.
		if(mDoItemClickWhenBindAdapter){
			bIsIndicatorClicked = true;
		}else if(!bIsFromOnPrepareOptionsMenu){
			bIsIndicatorClicked = isHitIndicator(nClickPosX, nClickPosY);
		}

		playOrLaunchMedia(index, bIsIndicatorClicked);
		// Once a player is launched, or during a bind-time click, the control bars and indicators
		// are left untouched.
		if (mIsLaunchPlayer || mDoItemClickWhenBindAdapter) {
			return;
		}
		
		onRemoveMessage(20028);
		// bIsControlBarShowing was read before the toggle below, so "not showing" means the bars
		// are about to appear. The 5-second 20028 message is re-armed only in that case.
		if (!bIsControlBarShowing) {
			onPostMessage(20028, null, 5000);
		}

		if(bIsFromOnPrepareOptionsMenu && sceneControl.isInvalidateOptionsMenu()){
			return;
		}
		
		if(image.isDrm()){    			
			if(!bIsShowSingle){
				if(bIsControlBarShowing || (mDoItemClickWhenBindAdapter && image.isDrm() && ((ImageManager.DrmMedia)image).getDrmType() == 1)){
					showDrmFileNameBar(false, false);
					ffvMain.hideDRMIndicator();
				}else{
					showDrmFileNameBar(true, false);
					ffvMain.showDRMIndicator(true);
				}
			}
		}
		if(!bIsFromOnPrepareOptionsMenu){
			toggleControlBarsVisibility();
		}

		// This branches on the state before the toggle. Bars that were hidden are now showing, so
		// the indicator is shown.
		if (!bIsControlBarShowing) {
			showContentTypeIndicator(true);
		}else{
			boolean bIsHideDCIM = doHideContentTypeIndicatorTemporary(activity);
			if(!bIsHideDCIM){
				if(ffvMain.isFullScreenAndZoomed()){    				
					showContentTypeIndicator(false);
				}else{    				
					showContentTypeIndicator(true);
				}
			}
		}	
	}
	
	private boolean isDRMPressed(int index) {
		boolean result = false;
		MediaListAdapter adapter = mAdapter;
		if (adapter == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]adapter is null");
			return false;
		}
		GalleryMedia image = adapter.getItem(index);
		if (image == null) {
			Log.e("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]image is null");
			return false;
		}
		FullFilmView ffvMain = mMainView;
		if (ffvMain == null) {
			Log.w("SceneLocalPhotoFullscreen", "[HTCAlbum][SceneLocalPhotoFullscreen][doSimulateScreenPressed]main view null");
			return false;
		}
		
		if (image.isDrm()) {
			int nScreenCenteredX = ffvMain.getWidth() >> 1;
			int nScreenCenteredY = ffvMain.getHeight() >> 1;		
			MotionEvent motionEvent = ffvMain.getItemClickInfo().motionEvent;
			int nClickPosX = nScreenCenteredX, nClickPosY = nScreenCenteredY;
			if(motionEvent != null){
				nClickPosX = (int)motionEvent.getX();
				nClickPosY = (int)motionEvent.getY();			
			}
			
			// Only DRM items can report a press, using the same rules as the touch handler.
			if(mDoItemClickWhenBindAdapter){
				return true;
			}else {
				return isHitIndicator(nClickPosX, nClickPosY);
			}
		}
		
		return result;
	}
	/**
	 * Returns true only when a dialog was scheduled: a DRM item, not yet decoded, whose DRM type
	 * is not 1.
	 */
	private boolean showDrmConsumeDialog(final int position, final GalleryMedia image) {		
		if(image != null && image.isDrm() && !mDrmDecoded && ((ImageManager.DrmMedia)image).getDrmType() != 1){
			((ImageManager.DrmMedia)image).setDrmStateToNonCheck();
			Activity activity = mSceneControl.activityReference();
			activity.runOnUiThread(new Runnable(){
				@Override
				public void run() {
					try {					
						// The item is fetched again by position on the UI thread, so the dialog
						// reflects whatever the adapter holds when the runnable runs. Any failure
						// there is only logged.
						GalleryMedia img = ((MediaListAdapter)mAdapter).getItem(position);					
						if(img != null && img.isDrm()){
							int nDrmState = ((ImageManager.DrmMedia)img).getDrmStateWithoutDialog();
							DrmManager.showMessage(mSceneControl.activityReference(), nDrmState, img, mDrmItemClickListener);
						}
					} catch (Exception ex) {
						Log.w("SceneLocalPhotoFullscreen", "[showDrmConsumeDialog] Exception: " + ex);
					}
				}
			});		
			return true;
		}
		return false;
	}	
	private boolean isHitIndicator(int nClickPosX , int nClickPosY){
		boolean result = false;
		FullFilmView ffvMain = mMainView;
		if(ffvMain == null){
			Log.w("SceneLocalPhotoFullscreen", "[SceneLocalPhotoFullscreen][isHitIndicator]main view null");
			return false;
		}		
		
		int nWidth = ffvMain.getWidth();
		int nHeight = ffvMain.getHeight();
		int nWidthSection = nWidth / 5;        
		int nHeightSection = nHeight / 5;        
		int nScreenCenteredX = nWidth >> 1;
		int nScreenCenteredY = nHeight >> 1;		
		int nScrollY = (int)ffvMain.getPosition().mY;
		int nScrollX = (int)ffvMain.getPosition().mX;
		
		// a tap within the central fifth of the view counts as an indicator hit
		boolean bIsHitIndicatorX = Math.abs(nClickPosX - nScrollX - nScreenCenteredX) < nWidthSection;
		// The hit box is measured from the view centre, shifted by the current scroll position. It
		// reaches one fifth of the width and height on each side; for example, on a 1080-wide view
		// a tap up to 215 px left or right of centre counts.
		boolean bIsHitIndicatorY = Math.abs(nClickPosY - nScrollY - nScreenCenteredY) < nHeightSection;
		boolean bIsHitDrmIndicator = false;
		boolean bIsDrmFile = false;
		try{
		// If the selected item can't be read, the file is treated as non-DRM and only the central
		// box can register a hit.
		bIsDrmFile = mAdapter.getItem(ffvMain.getSelectedItemPosition()).isDrm();			
		}catch(Exception ex){			
		}
	
        if(bIsDrmFile) 
        	bIsHitDrmIndicator = ffvMain.isHitDrmIndicator(nClickPosX, nClickPosY);
                    
		result = (bIsHitIndicatorX && bIsHitIndicatorY) || bIsHitDrmIndicator;
		return result;
	}

	@Override
	public GalleryFooterBar onCreateFooterBar(int footerId) {
		Log.w("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar] + ");
		ISceneDisplayControl sc = mSceneControl;
	    GalleryFooterBar footer = null;
	    
	    // Returns null when no activity is available.
	    if(sc == null || sc.activityReference() == null){
	        Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onCreateFooterBar]can't get context");
		}else{
	    	Context context = sc.activityReference();
	        // Style 3 is the scrolling footer. Its scroll listener is attached only when the
	        // container really is a CrabWalkView.
	        if(CustFeatureItem.enableScrollFooterBar()){
	            footer = GalleryFooterBar.makeFooter(context, 3);
	            
	            ViewGroup rootView = footer.getRootView();
	            if(rootView != null){
	                View viewContainer = rootView.findViewById(R.id.gallery_sliding_footer_container);
	                if(viewContainer != null && viewContainer instanceof CrabWalkView){
	                    ((CrabWalkView)viewContainer).setOnScrollListener(mSlidingFooterScrollListener);
	                }
	            }	            
	        }else{
	            footer = GalleryFooterBar.makeFooter(context, 1);
	        }    
	        footer.setBackgroundStyleMode(8);
		}
	    return footer;
	}
	
	@Override
	public void onRefreshFooterBar(GalleryFooterBar footer) {
		if (Constants.DEBUG) {
			Log.d("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar] + ");
		}
        ISceneDisplayControl sc = mSceneControl;
        MediaListAdapter adapter = mAdapter;
        if(adapter == null || sc == null || sc.activityReference() == null){
            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get context");
        }else{
        	ContextThemeWrapper context = sc.activityReference();
	        int selectedIndex = mMainView.getSelectedItemPosition();
	
	        GalleryMedia image = adapter.getItem(selectedIndex);
	
	        if (image == null) {
	            Log.e("SceneLocalPhotoFullscreen", "[HtcAlbum][SceneLocalPhotoFullScreen][onRefreshFooterBar]can't get image at index " + selectedIndex);
	        } else {
	        	synchronized (mCompareGalleryMedia){
					mCompareGalleryMedia.update(image);
				}
	            // The footer is rebuilt from scratch on each refresh. Buttons appear in the order
	            // they are added here.
	            footer.clear();
	            footer.setDividerEnabled(false);
	            
	
	            GalleryCollection collection = adapter.getCollection();
	            boolean isWmdrm = "video/x-wmv-drm".equals(image.getMimeType());
	            
	            boolean isDRM = image.isDrm() || isWmdrm;
	            boolean enableDelChinaSenseVersion = !image.isCloud();
	            boolean isCloudImage = image.isCloud();
	            boolean isTagPath = collection.isUserTag();
	            boolean enableDel = (isCloudImage == false);

	            // Corrupted items get only remove or delete, plus details.
	            if (image.isCorrupted()) {
	                boolean supportRemove = collection.supportRemove();
	                if (supportRemove || isTagPath) {
	                    footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(), R.string.gallery_comm_va_remove);
	                } else if (enableDel) {
	                    footer.addButton(context, 0, 2, CustSkinnable.getDrawable_Delete_Dark_Rest(), R.string.footer_bar_delete);
	                }
	
	                footer.addButton(context, 0, 11, CustSkinnable.getDrawable_Info_Dark_Rest(), R.string.footer_bar_details);
	            } else {
	                if (CustFeatureItem.enableChinaSenseCustomization()) {
	                    if (image.isSharable(context) && !isWmdrm) {
	                        footer.addDefaultButton(context, 0, 1);
	                    }
	                } 
	                boolean supportRemove = collection.supportRemove();
	                // Cloud items get no delete button unless the collection supports remove or is
	                // a user tag. In that case the label reads remove rather than delete.
	                if (enableDel || supportRemove || isTagPath) {
	                    FooterButton button = (FooterButton)footer.addDefaultButton(context, 0, 2);
	                    if ((supportRemove || isTagPath) && button != null) {
	                        button.setTextResource(R.string.gallery_comm_va_remove);
	                    } 
	                }

					// Trim is offered only for local, non-DRM, plain videos, and only when
					// trimming exists on the device.
					if (enableDelChinaSenseVersion && image.isVideo() && !(image.isZoe()) && !(image.isSemiVideo(context)) && !isDRM){
							boolean isTrimExists = CustFeatureItem.isTrimExists(context);
							if(isTrimExists){
								FooterButton button = (FooterButton)footer.addDefaultButton(context, 0, 14);
							}
					}					

					if(image.isCloud()){
		                footer.addButton(context, 0, 95, R.drawable.icon_btn_download_dark, R.string.gallery_download);
		            }
	                if (mPluginList != null) {
	                    // Plugin buttons follow the built-in ones, in list order, for each plugin
	                    // that accepts this media.
	                    for (PluginSpecWrapper item : mPluginList) {
	                        if (item.isPluginSupportedMedia(context, image)) {
	                        	FooterButton button = (FooterButton) footer.addButton(context, 0, item.getControlId(), 0, 0);
	                        	button.setImageDrawable(item.getIcon());
	                        	button.setTextString(item.getTitle());
	                        }
	                    }
	                }
	                // The more button is added last so it sits after every other button.
	                if (CustFeatureItem.enableChinaSenseCustomization()) {
	                	footer.addButton(context, 0, 17, R.drawable.icon_btn_menu_dark, R.string.footer_bar_more);
	                }
	                invalidateQuickTipsIfNeeded();   
	            }
	
	        }
        }
	}

	
	@Override
	public boolean requestFooterBar() {
		return true;
	}

}
