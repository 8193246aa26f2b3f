/*
 * Shows the frames of one Zoe item full screen in a FullFilmView, with a horizontal thumbnail
 * strip that draws its items from the same media adapter. onCreateScene builds the full-screen
 * view, its image preparator and the strip view; onBindAdapter then attaches the adapter, wraps it
 * in a HorizontalAdapter and creates the ZoeImageProcessorManager that print, set-as and share go
 * through. Thumbnails are decoded on a background IterationTaskThread, posted back to the UI
 * thread and kept in a soft-reference cache keyed by list position, with an identifier map used to
 * move cached bitmaps to their new positions after a data-set change. The footer offers save
 * frame, share and edit; a share target returned through onActivityResult is held in mShareData
 * and carried out by startShare on the next onResume. mSelectedItem ties the full view's position
 * to the strip's highlighted thumbnail.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.CommonLocalMenuID;
import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.TabPluginDevice.shoebox.ShoeboxHelper;
import com.htc.album.helper.AnimationHelper;
import com.htc.album.helper.FileOperationHelper;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.GalleryIntroduceHelper;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.helper.OnSaveInstanceHelper;
import com.htc.album.helper.ShareMenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.album.processor.ImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.lib1.cc.widget.HtcAdapterView2;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.SocialNetwork.IComparableRI;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.album.util.PrintUtil;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationDecodeTask;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.fullfilmview.TileDecoder;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SceneLocalPhotoZoeFrames extends SceneLocalMediaGroupBase {
	/**
	 * Copied from Constants.DEBUG once per instance; gates only the verbose entry and exit
	 * logging.
	 */
	private final boolean       DEBUG                            = Constants.DEBUG;
	
	/**
	 * Recomputed on each adapter creation; when true, every thumbnail is decoded from item 0 with
	 * a per-position Zoe index, and the full-film preparator cache is turned off.
	 */
	private boolean mIsZoeV2 = false;
    /**
     * Sets mIsZoeV2 only when the collection is a ZoeCollection; any other collection type leaves
     * the previous value in place. The cache switch is applied only if onCreateScene has already
     * built mFullFilmViewPreparator.
     */
    @Override
    protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        if (collection instanceof ZoeCollection) {
            if (((ZoeCollection)collection).getIsZoeV2()) {
                mIsZoeV2 = true;
            } else {
                mIsZoeV2 = false;
            }
        }
        
        if(mFullFilmViewPreparator != null) {
            mFullFilmViewPreparator.setCacheEnabled(!mIsZoeV2);
        }
        return new AdapterZoePhoto(mSceneControl.activityReference(),getHandler(),collection);
    }
    	
    /**
     * Stops the strip's decode thread before the base class tears down the shared adapter, so no
     * decode task keeps running against it.
     */
    @Override
    public void onDestroyAdapter() {
        if (mHorizontalAdapter != null) {
            mHorizontalAdapter.release();
        }
        super.onDestroyAdapter();
    }

    /**
     * Created once in onCreateScene and reused until onDestroyScene sets it to null; its container
     * is mHorizontalListViewParent, built in showThumbnailList.
     */
    private ZoeHorizontalView 			 mHorizontalListView	  			= null;
    /**
     * Built in onBindAdapter around mAdapter; onResume, onPause, notifyDataSetChanged and
     * resetListViewVisibleRange all go through it.
     */
    private HorizontalAdapter<IMediaData>                 mHorizontalAdapter                = null;
    /**
     * Background layer for the selected thumbnail, tinted with the theme color in onBindAdapter;
     * getView and mListListener set or clear it.
     */
    private Drawable                  mSelectedItemColor = null;
    /**
     * Second selection layer, taken from the pressed frame drawable and tinted with the same color
     * as mSelectedItemColor.
     */
    private Drawable                  mSelectedItemColor2 = null;

    private OnItemClickListener 	   mOnItemClickListener				= new OnItemClickListener();
    private OnKeyEventClickListener mOnKeyEventClickListener        = new OnKeyEventClickListener();
	/**
	 * Shows the set-as chooser in onSetAs; onPrint and onSetAs also treat a null value as a reason
	 * to stop.
	 */
	protected MenuManager mMenuMgr = new MenuManager();
	protected int mSWButtonState = 0;
    protected ShareMenuManager mShareManager  = new ShareMenuManager();
    /**
     * Created lazily by initFileOperationManager on the first save-frame or restore, and kept for
     * later saves; its callbacks arrive in FileOperationListener.
     */
    protected FileOperationManager  mFileOPMgr = null;
    private FullscreenZoomListener				 mFullscreenZoomListener			 = new FullscreenZoomListener();
    /**
     * Handed to doShareMultiMedia when request 8704 returns in onActivityResult.
     */
    protected Intent                mShareIntent = null;
    /**
     * Set to true only by onEdit's save-frame path, so that a successful save opens the saved JPEG
     * in the standard editor; the footer save button sets it to false.
     */
    private boolean                 mIsSaveFrameForEdit = false;
    
    /**
     * Built in onBindAdapter and released in onUnbindAdapter; print, set-as and Zoe share go
     * through it, and its results return to mZoeImageProcessorListener.
     */
    protected ZoeImageProcessorManager mZoeImageProcessorManager = null;
    /**
     * A single listener serves every request, so callers set its menu ID just before each request;
     * OnProcessEnd uses that ID to pick share, set-as or print.
     */
    protected ZoeImageProcessorListener mZoeImageProcessorListener = new ZoeImageProcessorListener();

    // Share target picked in onActivityResult, consumed by startShare on resume
    private Intent                  mShareData = null;

    	/**
    	 * Also used as the log tag and as the name onTaskEnd passes to getScene to check that this
    	 * scene is still registered.
    	 */
    	@Override
	public String sceneIdentity() {
		return "SceneLocalPhotoZoeFrames";
	}
	
	/**
	 * Returns null when the scene control, the activity or the launch intent is missing; in that
	 * case the preparator and strip are not created either. Otherwise the view, the
	 * ImageGetterPreparatorImpl and the strip are wired together here, before onBindAdapter
	 * supplies any data.
	 */
	@Override
	public FullFilmView onCreateScene() {

		if (DEBUG) {
			Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onCreateScene] + ");
		}
		Activity activity;
		FullFilmView fullfilmview = null;
		Intent intent;
		if (mSceneControl != null) {
			activity = mSceneControl.activityReference();
			if (activity == null) {
				Log.w(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onCreateScene] -: Activity is null");
			} else {
				intent = mSceneControl.activityIntent();
				if (intent == null) {
					Log.w(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onCreateScene] -: Intent is null");
				} else {
					String szAction = intent.getAction();
					// Only this exact action turns on mIsBypassPinCode, which later empties the
					// options menu and drops the footer; any other action leaves the flag
					// unchanged.
					if ("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(szAction)) {
						mIsBypassPinCode = true;
					} else {
						Log.w(sceneIdentity(), "[onCreateScene] activity action is null");
					}
					Context context = activity.getApplicationContext();
					GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
					fsvi.setFromSceneLocalPhotoZoeFrames(true);
					fullfilmview = new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
					// Configured through a Bundle of named limits; the file-cache size entry is
					// added only when isFileCachable() allows it, and the half-prefer-size flag
					// only on full-HD or larger screens.
					mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);
					Bundle inValue = new Bundle();
					inValue.putInt("TEXTURE_MAX_COUNT", 36);
					inValue.putInt("CACHE_SET", 12);
					inValue.putInt("FULL_MEM_CAHCE_SIZE", 3);

					if (isFileCachable()) {
						inValue.putInt("FULL_FILE_CAHCE_SIZE", 10);
					}
					inValue.putInt("FULL_FILM_FLAG", 1);
					if(LayoutConstants.isFULLHDOrHigher(context))
					    inValue.putBoolean("IS_ENABLE_HALF_PREFER_SIZE", true);
					mFullFilmViewPreparator.init(context, mSceneControl.sunnyContext(), inValue, (SSurfaceViewInitBackgroundCallback) null);
					// The link goes both ways: the preparator notifies the view of updates, and
					// the view pulls its images from the preparator.
					mFullFilmViewPreparator.setUpdateListener(fullfilmview);
					mFullFilmViewPreparator.setIsSceneLocalPhotoZoeFrames(true);
					fullfilmview.setPreparation(mFullFilmViewPreparator);

					//Controll Event
					mFullscreenZoomListener = new FullscreenZoomListener();

					// Pan/zoom, scroll, item-click and key listeners go to the full-screen view;
					// onDestroyScene clears the first three again.
					fullfilmview.setPanZoomListener(mFullscreenZoomListener);
					fullfilmview.setOnScrollListener(new ViewScrollStateChangedListener());
					fullfilmview.setOnItemClickListener(mOnItemClickListener);

					fullfilmview.setOnKeyEventClickListener(mOnKeyEventClickListener);

					// Guarded so that a repeated onCreateScene reuses the existing strip. The
					// selector is transparent because getView and mListListener draw the selection
					// through the bg layers instead.
					if (mHorizontalListView == null) {
						mHorizontalListView = new ZoeHorizontalView(activity);
						mHorizontalListView.setVerticalFadingEdgeEnabled(false);
						mHorizontalListView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
						mHorizontalListView.setOnItemClickListener(mListListener);
                        mHorizontalListView.setVerticalScrollBarEnabled(false);
                        mHorizontalListView.setHorizontalScrollBarEnabled(false);
                        mHorizontalListView.setSelector(android.R.color.transparent);
					}
					
					if (DEBUG) {
						Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onCreateScene] - ");
					}				
				}
			}
		}
		return fullfilmview;
	}
	
	/**
	 * Mirrors onPause: thumbnail decoding resumes only while the strip is visible, the tile
	 * decoder is marked valid again and the preparator restarts.
	 */
	@Override
    public void onResume() {
        super.onResume();
        // enable thumbnail decode if it's visible
        if (mHorizontalAdapter != null && mHorizontalListView.getVisibility() == View.VISIBLE) {
            mHorizontalAdapter.enableThumbnailDecode(true);
        }
        
        if (mMainView != null) {
            TileDecoder tile_decoder = mMainView.getTileDecoder();
            if (tile_decoder != null) {
                tile_decoder.setValid(true);
            }
            mMainView.resumePreparator(true);
            // On full-HD or larger screens, posts message 20045 with the current full-view
            // position.
            if(LayoutConstants.isFULLHDOrHigher(mMainView.getContext())) {
                onPostMessage(20045, Integer.valueOf(mMainView.getSelectedItemPosition()), 0);
            }
           
        }
        // Runs last so that a share target stored by onActivityResult while paused is sent once
        // the view and adapter are back.
        startShare();
    }
	
	/**
	 * Frees texture and tile-decoder memory while in the background and unzooms a zoomed
	 * full-screen image; onResume restores the decoder flag and the preparator.
	 */
	@Override
    public void onPause() {
	    super.onPause();
        if (mMainView != null) {
            mMainView.purgeTextureMapsForMemory(true);
            TileDecoder tile_decoder = mMainView.getTileDecoder();
            if (tile_decoder != null) {
                tile_decoder.setValid(false);
                tile_decoder.freeBitmapRegionDecoder();
            }
            mMainView.purgeTileTextures();
            if(mMainView.isFullScreenAndZoomed()){
                mMainView.unzoomCenter();
            }
        }
        if (mMainView != null) {
            mMainView.resumePreparator(false);
        }
        // Decoding is paused only when the strip is visible, matching the condition onResume uses
        // to resume it; cached bitmaps outside the visible range are dropped in either case.
        if (mHorizontalAdapter != null) {
            if (mHorizontalListView.getVisibility() == View.VISIBLE) {
                mHorizontalAdapter.enableThumbnailDecode(false);
            }
            mHorizontalAdapter.removeInvisibleCache();
        }
	}

	/**
	 * Detaches the listeners set in onCreateScene, then removes the strip and its container from
	 * their parents before nulling them, so the next onCreateScene and showThumbnailList build and
	 * attach fresh views.
	 */
	@Override
	public void onDestroyScene() {
        mMainView.setPanZoomListener(null);
        mMainView.setOnScrollListener(null);
        mMainView.setOnItemClickListener(null);
        
        if (mHorizontalListView != null) {
            ViewParent parent = mHorizontalListView.getParent();
            ViewGroup parentView = (ViewGroup)parent;
            if (parentView != null) {
                parentView.removeView(mHorizontalListView);
            }
            mHorizontalListView = null;
        }
        
        // The container is removed from the control view separately because showThumbnailList
        // added it there, not to the strip.
        if (mHorizontalListViewParent != null) {
            ViewParent parent = mHorizontalListViewParent.getParent();
            ViewGroup parentView = (ViewGroup)parent;
            if (parentView != null) {
                parentView.removeView(mHorizontalListViewParent);
            }
            mHorizontalListViewParent = null;
        }
        
		super.onDestroyScene();
	}

	/**
	 * Rebuilds the footer first, because showThumbnailList anchors the strip container to the
	 * footer's id.
	 */
	@Override
    public void onSendToForeground(Bundle oldSceneInfo) {
        super.onSendToForeground(oldSceneInfo);
        createFooterBar(1, defaultControlBarOn());
        showThumbnailList(true);
        resetListViewVisibleRange();
    }
	
	/**
	 * Needs an activity; otherwise only a warning is logged and nothing is bound. The initial
	 * selection is the cover index for an AdapterZoePhoto and 0 for any other adapter, and it is
	 * applied to both the full view and the strip.
	 */
	@Override
	public void onBindAdapter() {
		super.onBindAdapter();

		Activity activity;
		if (mSceneControl != null && mSceneControl.activityReference() != null) {
            Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onBindAdapter] count = " + mAdapter.getCount());
            mSelectedItem = 0;
            if(mAdapter instanceof AdapterZoePhoto) {
			    mSelectedItem = ((AdapterZoePhoto)mAdapter).getCoverIndex();
			}
			((FullFilmView) mMainView).setMediaListIHT(mAdapter, mSelectedItem);
			mIsBindAdapter = true;

			activity = mSceneControl.activityReference();
			Fragment fragment = mSceneControl.mfragmentReference();
			if(fragment==null) Log.e(sceneIdentity(),"[HTCAlbum]["+sceneIdentity()+"][onBindAdapter]fragment is null");

            if (DEBUG) {
                Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onBindAdapter]selectedItemIndex = " + mSelectedItem);
            }
            if (DEBUG) {
                Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onBindAdapter] - ");
            }
            
            // The HorizontalAdapter constructor throws if mAdapter is not an AdapterZoePhoto, so a
            // different adapter type fails here.
            mHorizontalAdapter = new HorizontalAdapter<IMediaData>(activity, mAdapter, mHorizontalListView);
			mHorizontalListView.setAdapter(mHorizontalAdapter);
			mHorizontalListView.setOnScrollListener(mHorizontalAdapter);
			// resetListViewVisibleRange runs right after, so the decode window is centered on the
			// selected item before the first thumbnails load.
			mHorizontalListView.setSelection(mSelectedItem);
			resetListViewVisibleRange();
				
			final Context context = activity.getApplicationContext();
			// If the activity does not implement IDynamicThemeSupport, the filter color stays 0
			// and both selection drawables are multiplied by that value.
			int filtercolor = 0;
			if (activity instanceof IDynamicThemeSupport) {
			    filtercolor = ((IDynamicThemeSupport) activity).getColorForNormalCategory();
			} else {
			    Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBindAdapter]No IDynamicThemeSupport");
			}

			mSelectedItemColor = context.getResources().getDrawable(R.drawable.common_preset_frame_rest);
        
	        mSelectedItemColor.setColorFilter(filtercolor,PorterDuff.Mode.MULTIPLY); 

	        mSelectedItemColor2 = context.getResources().getDrawable(R.drawable.common_preset_frame_pressed);
	        
	        mSelectedItemColor2.setColorFilter(filtercolor,PorterDuff.Mode.MULTIPLY); 
	        
	        // Created once per bind; onUnbindAdapter releases it.
	        mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(), fragment, mAdapter, mZoeImageProcessorListener);

            // Removes any pending message 10020, posts 10024 at once, and, when a render thread
            // exists, holds off rendering for 500 ms and posts 5021 after the same 500 ms.
            onRemoveMessage(10020);
            onPostMessage(10024, null, 0);
            RenderThread rt = mMainView.getRenderThread();
            if (rt != null) {
                rt.requestForceDisableRenderingBeforeTimeMillis(500);
                onPostMessage(5021, null, 500);
            }

            // Cached here for getView and ZoeHorizontalView.onDraw, which pick the portrait or
            // landscape styling from it.
            mOrientation = context.getResources().getConfiguration().orientation;
        } else {
            Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onBindAdapter] mSceneControl or activity is null");
        }
    }
    /**
     * Dialog ids are offered to the processor manager first; only ids it does not handle, or any
     * id before the manager exists, reach the base class.
     */
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle extras) {
        if(mZoeImageProcessorManager != null && mZoeImageProcessorManager.onCreateFragmentDialog(id, extras)) {
            return true;
        }else return super.onCreateFragmentDialog(id, extras);
    }
    
    /**
     * Same routing as onCreateFragmentDialog: the processor manager gets the first chance to
     * dismiss.
     */
    @Override
    public boolean onDismissFragmentDialog(int id) {
        if(mZoeImageProcessorManager != null && mZoeImageProcessorManager.onDismissFragmentDialog(id)) {
            return true;
        }else return super.onDismissFragmentDialog(id);
    }

    /**
     * Undoes onBindAdapter in reverse order: the strip loses its adapter, the full view gets a
     * null list, and the processor manager is released before the base class unbinds.
     */
    @Override
	public void onUnbindAdapter() {
		if (DEBUG) {
			Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onUnbindAdapter] +  ");
		}
		mHorizontalListView.setAdapter(null);
		mIsBindAdapter = false;
		if (mMainView != null) {
			((FullFilmView) mMainView).setMediaListIHT(null);
		}
        if(mZoeImageProcessorManager != null) mZoeImageProcessorManager.release();

		super.onUnbindAdapter();
		if (DEBUG) {
			Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onUnbindAdapter] - ");
		}

	}

	/**
	 * After the base refresh, rebuilds the control bars and the menu and remaps the strip's cache.
	 * An empty strip posts 5022, the same message that back navigation posts.
	 */
	@Override
	public void notifyDataSetChanged() {
	    super.notifyDataSetChanged();
	    
	    invalidateControlBars();
	    mSceneControl.invalidateOptionsMenu();
	    // Cancels queued decodes and moves cached bitmaps to their new positions.
	    mHorizontalAdapter.workaround_ZoeAdapterDataSetChanged();
	    if (mHorizontalAdapter.getCount() == 0) {
	        onPostMessage(5022, null, 0);
	    }
        // The view and adapter are captured in finals so the background thread works on this exact
        // pair even if the fields change meanwhile.
        final FullFilmView view = (FullFilmView)mMainView;
	    final MediaListAdapter adapter = (MediaListAdapter)mAdapter;
        // The wait blocks, so it runs on its own thread; releasing the old list cache before the
        // view has finished taking the new list is what the wait prevents.
        new Thread(new Runnable() {
            public void run() {
                // Wait until the view has finished taking the new media list before releasing the old list cache.
                Log.i(sceneIdentity(), "[notifyDataSetChanged] Start to wait: view: " + view);
                if(view != null)  view.checkSetMediaListComplete_block();

                Log.i(sceneIdentity(), "[notifyDataSetChanged] Start to release: " + adapter);
                if(adapter != null) adapter.releaseListDataCache();
            }
        }).start();
	}
    /**
     * Both back paths end in message 5022.
     */
    @Override
    protected void onPostBackPressed() {
        super.onPostBackPressed();
        onPostMessage(5022, null, 0);	
    }
    public void onBack(){	
    	Log.d(sceneIdentity(),"onBack");
        onPostMessage(5022, null, 0);   	
    }
 
    /**
     * Returns an empty title when the activity or the string lookup throws.
     */
    @Override
    public String onUpdateActionBarTitle() {
        String strHeader = "";
        try {
            strHeader = (String) mSceneControl.activityReference().getResources()
                    .getString(R.string.header_bar_zoe_frames);

        } catch (Exception e) {
            Log.e(sceneIdentity(), "[onUpdateActionBarTitle] Can not get activity!!");
        }

        return strHeader;
    }
    /**
     * Returning true tells the caller the back press is consumed after onBack posts its message.
     */
    @Override
    public boolean onActionBackPressedOverride() {
        onBack();
        return true;
    }

    /**
     * Clears whatever the base class added and then offers only Set as (id 7) and Print (id 18)
     * for the current item. In bypass-pin-code mode the menu stays empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.clear();
        if (!mIsBypassPinCode) {
            int i = this.mMainView.getSelectedItemPosition();
            GalleryMedia image = this.mAdapter.getItem(i);
            GalleryCollection collection = this.mAdapter.getCollection();
            Context context = mSceneControl.activityReference().getApplicationContext();
            int nFlag = makeMoreMenuExclusion(image, collection, context);
            // Bit 4 of the exclusion flag hides Set as and bit 0x40000 hides Print, matching the
            // bits makeMoreMenuExclusion sets.
            if ((nFlag & 4) == 0) {
                menu.add(0, 7, 0, R.string.footer_bar_setas);
            }
            if ((nFlag & 0x40000) == 0) {
                menu.add(0, 18, 0, R.string.gallery_menu_google_cloud_print);
            }
            
            // Called only when the menu items were built, with the same position that was used to
            // pick the item.
            doSimulateScreenTouched(i,true);
        }
        return false;
    }
    
    // [start] more menu
    protected int makeMoreMenuExclusion(GalleryMedia image, GalleryCollection collection, Context context) {
        // Starts at 0, which keeps both menu items; a null image returns 0. Example: a non-DRM Zoe
        // photo keeps Set as and keeps Print only if PrintUtil.isPrintExists reports a print
        // service, so it returns 0 or 0x40000.
        int flag = 0;
        if(image == null) {
            Log.w(sceneIdentity(), "[makeMoreMenuExclusion]image is null");
        }else {
            // Zoe items can report as video, so only a non-Zoe video counts as pure video and
            // loses Print.
            boolean isPureVideo = image.isVideo() && !image.isZoe();
            boolean isWMDrm = "video/x-wmv-drm".equals(image.getMimeType());
            ImageManager.DrmMedia drmfile = null;
            if (image.isDrm()) {
                drmfile = (ImageManager.DrmMedia) image;
            }
            // A WMV DRM MIME type counts as DRM even when image.isDrm() is false; its DRM type is
            // forced to 1 so Set as stays allowed.
            boolean isDRM = image.isDrm() || isWMDrm;
            int drmType = -1;
            boolean isDRMFL = false;
            if (isWMDrm) {
                drmType = 1;
            } else if(drmfile != null) {
                drmType = drmfile.getDrmType();
            }
            isDRMFL = drmType == 1;
            
            boolean canShowSetAs = false;
            boolean canShowPrint = false;
            
            // Set as is blocked only for DRM content whose type is not 1; for example a DrmMedia
            // with getDrmType() 2 gets bit 4.
            if (!isDRM) {
                canShowSetAs = true;
            }else if (isDRMFL) {
                canShowSetAs = true;
            }
            // Print needs non-DRM, non-pure-video media that is either Zoe or a MIME type
            // PrintUtil accepts.
            if (!isPureVideo && !image.isDrm() && !isWMDrm) {
                // Show Print only for zoe and printable pictures.
                canShowPrint = image.isZoe() || PrintUtil.isPrintSupport(image.getMimeType());
            }
            
            if (!canShowSetAs) {
                flag |= 4;
            }
            if (!canShowPrint) {
                flag |= 0x40000;
            }else { // Check Google Cloud Print status
                boolean isPrintExists = PrintUtil.isPrintExists(context);
                if(!isPrintExists) {
                    flag |= 0x40000;
                }
            }
        }
        return flag;
    }
    // [end] more menu

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Ids 7 and 18 match the items added in onPrepareOptionsMenu; every selection, handled or
        // not, returns true.
        super.onOptionsItemSelected(item);
        if (Constants.DEBUG) {
            Log.d(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onOptionsItemSelected]+");
        }
          switch (item.getItemId()) {
          case 7:
              onSetAs();
              break;
              
          case 18:
              onPrint();
              break;
              
          default:
              break;
          }
              
        return true;
    }
    
    /**
     * Fills a share-to-collection intent for the given media from the current album collection; it
     * returns without changes when the activity or image is null. The collection cast assumes the
     * adapter's collection is an AlbumCollection.
     */
    private void onPrepareShareMemory(Intent intent, GalleryMedia image){
         Activity activiy = mSceneControl.activityReference();
         if(activiy==null || image==null) return;         
         AlbumCollection acol = (AlbumCollection)mAdapter.getCollection();
         if(acol != null) {
             // A cover id of -1 is passed to fillShareToMemoryIntent every time.
             int coverId = -1;
             ShoeboxHelper.fillShareToMemoryIntent(intent, image, acol, coverId);
         }
        }

    /**
     * Only a Zoe item is sent to print, and only through the processor manager; a null or non-Zoe
     * item is just logged.
     */
    private void onPrint(){
        if (mMainView == null || mAdapter == null || mSceneControl == null || mSceneControl.activityReference() == null || mMenuMgr == null) {
            Log.e(SceneLocalPhotoZoeFrames.this.sceneIdentity(),
                    "[onPrint] MainView or Adapter or SceneControl or Activity or MenuMgr is null");
        } else {
            
            Intent tempIntent;    
            int pos = mMainView.getSelectedItemPosition();
            GalleryMedia image = mAdapter.getItem(pos);
            if (image != null && image.isZoe()) {
                tempIntent = new Intent();
                Uri uri = image.getUri();
                tempIntent.setDataAndType(uri, image.getMimeType());
                                                 
                if (mZoeImageProcessorManager != null) {
                    // The frame index and title ride on the intent; OnProcessEnd reads "filename"
                    // back from the source intent when it opens the print dialog.
                    tempIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", pos);
                    tempIntent.putExtra("filename", image.getTitle());
                    // The menu ID must be set before the request so that OnProcessEnd takes the
                    // print branch.
                    mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.PRINT);                    
                    mZoeImageProcessorManager.OnMenuItemSelected(9,
                            image, tempIntent);
                }
            }
            else {
                Log.w(SceneLocalPhotoZoeFrames.this.sceneIdentity(),
                        "[onPrint] image null at pos:" + pos);
            }
                
        }
    }

	/**
	 * Uses the same guards as onPrint. The listener from setupMenuItemSelectedListener routes the
	 * user's choice through the processor manager for the selected frame.
	 */
	protected void onSetAs() {        
	    if (mMainView == null || mAdapter == null || mSceneControl == null || mSceneControl.activityReference() == null || mMenuMgr == null) {
	        Log.e(SceneLocalPhotoZoeFrames.this.sceneIdentity(),
	                "[onSetAs] MainView or Adapter or SceneControl or Activity or MenuMgr is null");
	    } else {
	        
	        int pos = mMainView.getSelectedItemPosition();
	        GalleryMedia image = mAdapter.getItem(pos);
	        if (image == null) {
	            Log.w(sceneIdentity(),
	                    "[onSetAs] image null at pos:" + pos);
	        } else {
	            // The menu ID is set before the chooser appears, so any result from the processor
	            // reaches doSetAsSingleMedia.
	            MenuManager.OnMenuItemSelectedListener listener = MenuManager.setupMenuItemSelectedListener(image, mZoeImageProcessorManager, null, pos);                            
	            mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SETAS);
	            mMenuMgr.showSetAsMenu(mSceneControl.activityReference(), image, pos, false, pos, listener);
	        }
	        
        }
	}

	@Override
	public String adapterIdentity() {
		return "AdapterZoePhoto";
	};
	
    //Event processing methods
    @Override
    public void onControlButtonClick( final ControlButton<?> button) {        
        // Bails out when there is no scene control, no activity, the activity is finishing or the
        // lifecycle state is 7, or there is no adapter. Group 1 buttons are only logged; other
        // buttons dispatch by id: 10 edit, 1 share, 76 save frame, matching the footer built in
        // onRefreshFooterBar.
        if(mSceneControl==null){
               if(Constants.DEBUG) Log.w(sceneIdentity(), "[onControlButtonClick] can't get SceneControl");
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        if(activity==null){
              if(Constants.DEBUG) Log.w(sceneIdentity(), "[onControlButtonClick] can't get activity");
            return;
        }else if(activity.isFinishing() || mSceneControl.activityLifeCycle()==7){
            if(Constants.DEBUG) Log.w(sceneIdentity(), "[onControlButtonClick] the activity is Finishing or destroyed");
            return;
         }
        
        Context context = activity.getApplicationContext();
        MediaListAdapter adapter = mAdapter;
        if(adapter == null) {
              if(Constants.DEBUG) Log.w(sceneIdentity(), "[onControlButtonClick] can't get adapter");
            return;
        } 
        int selectedIndex = mMainView.getSelectedItemPosition();
        GalleryMedia image = adapter.getItem(selectedIndex);
        if(1 == button.getGroupId()){
            Log.d(sceneIdentity(),"[onControlButtonClick] should use share via activity");
            return;
        }else{
            switch (button.getId()) {
            case 10:
                onEdit(image);
                break;
            case 1:
                showShare(button, null);
                break;
            case 76:
                // Cleared so that a plain save does not open the editor when FileOperationListener
                // reports success.
                mIsSaveFrameForEdit = false;
                initFileOperationManager();
                MenuManager.doZoeSaveFrame(context, image, mFileOPMgr, selectedIndex);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Edits the item currently shown in the full view; the position comes from the view even
     * though the image is passed in.
     */
    private void onEdit(GalleryMedia image){
		if(mMainView==null||image==null) {
			Log.e(sceneIdentity(),"[" + sceneIdentity() + "][onEdit] -: image is null");
			return;
		}
		if (mSceneControl == null) {
			Log.e(sceneIdentity(),"[" + sceneIdentity() + "][onEdit] -: SceneControl is null");
			return;
		}
		Activity activity = mSceneControl.activityReference();
		if (activity == null) {
			Log.e(sceneIdentity(),"[" + sceneIdentity() + "][onEdit] -: Activity is null");
			return;
		}
		int pos = mMainView.getSelectedItemPosition();
		// When the standard editor is enabled, the frame is first saved as a file;
		// FileOperationListener opens the editor on that file after a successful save.
		if (CustFeatureItem.enableEditZoeByStandardEditor(activity)) {
		    mIsSaveFrameForEdit = true;
		    initFileOperationManager();
		    MenuManager.doZoeSaveFrame(activity, image, mFileOPMgr, pos);
		}else if (image.isVideo()&& image.isZoe()) {
			MenuManager.launchEnhancerMode(activity, image, pos, true);
		} else {
			MenuManager.launchEnhancerMode(activity, image);
		}
    }
	  /**
	   * Shares the item shown in the full view through a single-item share flow; a null button,
	   * scene control or activity, or a null item, only logs.
	   */
	  protected void showShare(ControlButton<?> shareBtn, Bundle extras){
          Log.d(sceneIdentity(),"[showShare] + " );
          if(shareBtn==null || mSceneControl==null||mSceneControl.activityReference()==null) {
              Log.e(sceneIdentity(),"[showShare]can't get context");
              return;
          }
          Activity activity = mSceneControl.activityReference();
          GalleryMedia image = mAdapter.getItem(mMainView.getSelectedItemPosition());
          if(image==null){
              Log.e(sceneIdentity(),"[showShare]can't get image");
              return;
          }
          // A bundle passed in by the caller is changed in place by the put below.
          if(extras == null) {
              extras = new Bundle();
          }
          // Every share from this scene carries support type 1 for Zoe content.
          extras.putInt("zoe_share_support_type", 1);

          mShareManager.launchLocalSingleShare(activity, image, extras);
          Log.d(sceneIdentity(),"[showShare] - " );
      }
      
      /**
       * Creates the manager at most once and keeps it. It stays null when the fragment or adapter
       * is missing, and doZoeSaveFrame then receives that null.
       */
      private void initFileOperationManager() {

          if (mSceneControl == null) {
              Log.d(sceneIdentity(),"[HTCAlbum]["+sceneIdentity()+"][initFileOperationManager] scene control is null.");
              return;
          }
          Fragment fragment = mSceneControl.mfragmentReference();
          // The manager works on the adapter's collection manager and reports back through a new
          // FileOperationListener.
          if (mFileOPMgr == null && fragment != null && mAdapter != null) {
              mFileOPMgr = new FileOperationManager(fragment, ((MediaListAdapter)mAdapter).getCollectionManager(), new FileOperationListener());
          }
      }
      
    /**
     * Clears and rebuilds the footer each time; the button ids 76, 1 and 10 are the ones
     * onControlButtonClick handles.
     */
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onRefreshFooterBar] + ");
        if (mSceneControl == null) {
            Log.w(sceneIdentity(),"[HTCAlbum]["+sceneIdentity()+"][onRefreshFooterBar]: mSceneControl is null");
            return;
        }

        ContextThemeWrapper themeContext = mSceneControl.activityReference();
        if (themeContext == null) {
            Log.w(sceneIdentity(),"[HTCAlbum]["+sceneIdentity()+"][onRefreshFooterBar]: activity is null");
            return;
        }

        // Clearing first keeps repeated refreshes from adding duplicate buttons.
        footer.clear();
        footer.setDividerEnabled(false);
      
        footer.addButton(themeContext, 0, 76  ,CustSkinnable.getDrawable_Save_Dark_Rest(), R.string.menu_save_frame);
        footer.addDefaultButton(themeContext, 0, 1);
        footer.addDefaultButton(themeContext, 0, 10);

    }

    /**
     * Sizes and anchors the strip container, attaches the strip on first use and switches its
     * visibility. A missing strip, scene control, activity, container or control view stops it
     * early.
     */
    @Override
    protected void showThumbnailList(boolean isShow) {
        if (mHorizontalListView == null) {
            if (Constants.DEBUG) {
                Log.d(sceneIdentity(), "[showThumbnailList] no mHorizontalListView or no mFrontView isShow=" + isShow);
            }
            return;
        }
        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][showThumbnailList] mSceneControl or  activityReference is null ");
            return;
        }
        if (Constants.DEBUG) {
            Log.d(sceneIdentity(), "[showThumbnailList] isShow=" + isShow);
        }
        Context context = mSceneControl.activityReference().getApplicationContext();
        if (context == null) {
            return;
        }
        // Orientation is read fresh here, unlike mOrientation, so the anchor rules follow the
        // current configuration.
        int ori = context.getResources().getConfiguration().orientation;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHorizontalListView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
        // Height is one thumbnail plus the vertical margin on each side; for example a 100 px grid
        // and 8 px margin give 116 px.
        lp.height = LayoutConstants.getContinuousShotDimensionGrid(context)
                + LayoutConstants.getContinuousShotVerticalMargin(context) * 2;

        // The container is built and added to the control view only once; onDestroyScene removes
        // it and sets it to null.
        if (mHorizontalListViewParent == null) {
            mHorizontalListViewParent = new RelativeLayout(context);
            if (mHorizontalListViewParent == null) {
                Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][showThumbnailList] mHorizontalListViewParent is null ");
                return;
            }
            // The automatic appearing animation is enabled only when the container is first built.
            AnimationHelper.enableAutomaticAppearingAnimation(context, mHorizontalListViewParent);
            if (mSceneControl.controlView() == null) {
                Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][showThumbnailList] mSceneControl.controlView() is null ");
                return;
            }
            mSceneControl.controlView().addView(mHorizontalListViewParent);
        }

        RelativeLayout.LayoutParams lpParent = (RelativeLayout.LayoutParams) mHorizontalListViewParent.getLayoutParams();
        if (lpParent == null) {
            Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][showThumbnailList] LayoutParams is null ");
            return;
        }

        // Portrait: strip sits above the footer bar. Landscape: strip sits left of the footer, at the bottom.
        ControlBarContainer footer = getFooterContainer();
        // Each branch sets the opposite orientation's rules to 0, because the same LayoutParams
        // object persists across rotations and would otherwise keep both sets of anchors.
        if (footer != null) {
            if (ori == Configuration.ORIENTATION_PORTRAIT) {
                lpParent.addRule(RelativeLayout.ABOVE, footer.getId());
                lpParent.addRule(RelativeLayout.LEFT_OF, 0);
                lpParent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
            } else {
                lpParent.addRule(RelativeLayout.LEFT_OF, footer.getId());
                lpParent.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                lpParent.addRule(RelativeLayout.ABOVE, 0);
            }
        }
        // Applies in both orientations and even when no footer container exists.
        lpParent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // First attach: the strip goes in hidden if requested and the control view follows isShow.
        // On later calls the strip only needs a new layout pass for the new height and anchors.
        if (mHorizontalListView.getParent() == null) {
            mHorizontalListViewParent.addView(mHorizontalListView);
            if (!isShow) {
                mHorizontalListView.setVisibility(View.GONE);
            }
            showControlView(isShow);
        } else {
            mHorizontalListView.requestLayout();
        }

        // Visibility changes only when the requested state differs from mIsShowThumbListView, so
        // repeated calls with the same value skip this block.
        if (isShow != mIsShowThumbListView) {
            int firstVisible = mHorizontalListView.getFirstVisiblePosition();
            int lastVisible = mHorizontalListView.getLastVisiblePosition();
            // When showing, the strip recenters only if the selection is outside the visible
            // positions; for example, selection 40 with visible 10 to 18 triggers a reset.
            if (true == isShow && (firstVisible > mSelectedItem || mSelectedItem > lastVisible)) {
                resetListViewVisibleRange();
            }
            if (true == isShow) {
                mHorizontalListView.setVisibility(View.VISIBLE);
            } else {
                mHorizontalListView.setVisibility(View.GONE);
            }
            showControlView(isShow);
            mIsShowThumbListView = isShow;
            // Invalidating makes the strip rebind its views, refreshing highlights and queuing
            // decodes for any missing thumbnails.
            if (mHorizontalAdapter != null) {
                mHorizontalAdapter.notifyDataSetInvalidated();
            }
        }
    }

    /**
     * Performs a share whose target was picked in the chooser, using the item shown in the full
     * view. Nothing happens when mShareData is null.
     */
    private void startShare() {
        if (mSceneControl == null) {
            Log.d(sceneIdentity(), "[" + sceneIdentity() + "][startShare] fail to share. mSceneControl=null");
            return;
        }
        Activity activity = mSceneControl.activityReference();
        if (mMainView == null || mAdapter == null || activity == null || mShareData == null) {
            Log.d(sceneIdentity(), "[" + sceneIdentity() + "][startShare] fail to share. activity=" + activity
                    + ", mShareData" + mShareData);
            return;
        }
        Intent data = mShareData;
        Log.d(sceneIdentity(), "[" + sceneIdentity() + "][startShare] share data=" + data);
        // Cleared once the first checks pass, so a later failure in this method does not retry on
        // the next resume.
        mShareData = null;

        int selectedItemPosition = mMainView.getSelectedItemPosition();
        GalleryMedia image = mAdapter.getItem(selectedItemPosition);
        if (image == null) {
            Log.e(sceneIdentity(), "[" + sceneIdentity() + "][startShare]: media is null !");
            return;
        }
        // The returned target must produce an intent; either being null ends the share.
        IComparableRI ri = mShareManager.convertRI(activity, data);
        if (ri == null) {
            Log.d(sceneIdentity(), "[" + sceneIdentity() + "][startShare] Can't share, ri=null");
            return;
        }
        Intent shareIntent = ri.createIntent();
        if (shareIntent == null) {
            Log.d(sceneIdentity(), "[" + sceneIdentity() + "][startShare] Can't share, shareIntent null, ri=" + ri.toString());
            return;
        }
        // The extras give the target package, conversion type 2 and the frame index for the
        // processor.
        shareIntent.putExtra("SharedAdapter.KEY_PACKAGE", ri.getResolveInfo().activityInfo.packageName);
        shareIntent.putExtra("zoe_convert_type", 2);
        shareIntent.putExtra("KEY_ZOE_EXTRACTION_INDEX", selectedItemPosition);

        // Zoe items go through the processor with the SHARE menu ID, except when the target is the
        // share-via-collection action; that action and non-Zoe items are shared directly.
        if (mZoeImageProcessorManager != null && image.isZoe()
                && !"com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
            mZoeImageProcessorListener.setCommonLocalMenuID(CommonLocalMenuID.SHARE);
            mZoeImageProcessorManager.OnMenuItemSelected(2, image, shareIntent);
        } else if (mSceneControl != null && mSceneControl.activityReference() != null) {
            // The collection action gets its extras from onPrepareShareMemory and is started
            // directly; a launch failure is only logged, and the intro preparation runs either
            // way.
            if ("com.htc.zero.SHARE_VIA_COLLECTION".equals(shareIntent.getAction())) {
                onPrepareShareMemory(shareIntent, image);
                try {
                    activity.startActivity(shareIntent);
                } catch (Exception e) {
                    Log.w(sceneIdentity(), "[onClickShareItemSelected] exception: " + e);
                }
                GalleryIntroduceHelper.prepareGalleryIntro(mSceneControl.activityReference(), 0, 1);
            } else {
                MenuManager.doShareSingleMedia(activity, shareIntent, image.getUri(), image.getMimeType());
            }
        } else {
            Log.e(sceneIdentity(), "[" + sceneIdentity() + "][onClickShareItemSelected]: SceneControl or Activity is null !");
        }
    }

    /**
     * Results other than RESULT_OK are ignored. Request 8704 shares at once, while 34819 is only
     * stored, because startShare needs the view and adapter that onResume guarantees.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onActivityResult] + ");
        if (resultCode != Activity.RESULT_OK || mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        Activity activity = mSceneControl.activityReference();
        switch (requestCode) {
        case 8704:
            MenuManager.doShareMultiMedia(activity, mShareIntent, data);
            break;
        case 34819:
            // shared on the next resume
            mShareData = data;
            break;
        default:
            break;
        }
        Log.d(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][RotateListener][onActivityResult] - ");
    }
    
    /**
     * Handles save-frame completions from mFileOPMgr. Results are ignored when the scene control
     * or activity is gone or the activity is finishing.
     */
    private class FileOperationListener implements FileOperationManager.IFileOperationManagerCallBack {

        @Override
        public void onFileOperationBegin(FileOperationManager.PROCESS_TYPE processType) {
        }

        @Override
        public void onFileOperationEnd(FileOperationManager.PROCESS_TYPE processType, int operationResult,Bundle extra) {
            if (Constants.DEBUG) {
                Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onFileOPEnd] "+operationResult);
            }

            if (mSceneControl == null) {
                return;
            }

            Activity activity = mSceneControl.activityReference();
            if (activity == null || true == activity.isFinishing()) {
                return;
            }

            switch (operationResult) {
            // 427361 first scans the failed files and then falls through to show the same error
            // dialog as 427362.
            case 427361:
                FileOperationHelper.scanErrorFiles(activity, extra, null);
                // fall through to the error dialog
            case 427362:
                HtcDialogManager.DLG_MESSAGE errDlg = mFileOPMgr.createFileOperationErrorDialog(activity, operationResult,
                        processType);
                errDlg.show(activity.getFragmentManager(), sceneIdentity());
                break;
            case 427365:
                Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onFileOPEnd] File operation cancelled.");
                break;
            // On success the result is shown, the editor opens when the save came from onEdit, and
            // the flag is always reset afterwards.
            case 427360:
                Log.d(sceneIdentity(), "[HTCAlbum][" + sceneIdentity() + "][onFileOPEnd] File operation success.");
                MenuManager.showZoeSaveFrameResult(processType, activity);
                if (mIsSaveFrameForEdit && mFileOPMgr!= null) {
                    String resultUri = mFileOPMgr.getSelectedItemUri();
                    if(resultUri != null){
                     MenuManager.launchStandardEdit(activity, Uri.parse(resultUri), "image/jpeg");
                    }
                }
                mIsSaveFrameForEdit = false;    
                
                // Marks the scene bundle so the list is reloaded to include the newly saved frame.
                if (mSceneBundle!=null) {
                    mSceneBundle.putBoolean("need_reload_list", true);
                }

                break;
            default:
                break;
            }
        }

    }
    /**
     * Presents the items of the wrapped AdapterZoePhoto as strip thumbnails; count and items come
     * straight from that adapter and an item's id is its position. Missing thumbnails are queued
     * as decode tasks on a private thread, and onTaskEnd stores the results and updates any
     * visible row.
     */
    private class HorizontalAdapter<IMediaDate>  extends BaseAdapter implements AbsCrabWalkView.OnScrollListener,IterationTask.TaskCallbackListener{
        private Context                                           mContext;
        private AdapterZoePhoto                                    mZoeAdapter;
        
        private AbsCrabWalkView 										mListView2;
        /**
         * Keyed by list position; the soft references let the VM reclaim bitmaps under memory
         * pressure, after which getView queues a new decode.
         */
        private SparseArray<SoftReference<Bitmap>>		mBitmapCache;		
        /**
         * Maps a media identifier to the position whose cache entry holds its bitmap, which lets
         * restoreNewCacheList find a bitmap after items move.
         */
        private HashMap<String, Integer> 			        mBitmapCacheIdentifier;
        /**
         * Started in the constructor, paused and resumed by enableThumbnailDecode, and shut down
         * by release().
         */
        private IterationTaskThread 								mIterationTaskThread;
		
        private LayoutInflater mInflater;
        
        /**
         * Throws a RuntimeException when the context or adapter is null or the adapter is not an
         * AdapterZoePhoto; otherwise the decode thread is already running when the constructor
         * returns.
         */
        HorizontalAdapter(Context context, MediaListAdapter adapter , AbsCrabWalkView parentView) {
            super();
            if (context == null || adapter == null || !(adapter instanceof AdapterZoePhoto)) {
                throw new RuntimeException("Can't init HorizontalAdapter: context=" + context + ", adapter=" + adapter);
            }
            mContext = context;
            mZoeAdapter = (AdapterZoePhoto)adapter;
            mListView2 = parentView;
            mBitmapCache = new SparseArray<SoftReference<Bitmap>>();
            mBitmapCacheIdentifier = new HashMap<String, Integer>();
            mIterationTaskThread = new IterationTaskThread("HorizontalAdapter");
            mIterationTaskThread.setPriority(Thread.NORM_PRIORITY);
            mIterationTaskThread.beginThread();
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        
        /**
         * Only pauses or resumes the decode thread; queued tasks and the cache are kept.
         */
        public void enableThumbnailDecode(boolean isEnable) {
            if (true == isEnable) {
                mIterationTaskThread.resumeThread();
            } else {
                mIterationTaskThread.pauseThread();
            }
        }
        
        public void release() {
            mIterationTaskThread.release();
        }
        
        /**
         * Queued tasks refer to old positions, so they are cancelled before the cache is remapped
         * to the new order.
         */
        public void workaround_ZoeAdapterDataSetChanged(){
            super.notifyDataSetChanged();
            // stop old iteration task. And restore cache list
            mIterationTaskThread.cancelAllTask();
            restoreNewCacheList();
        }
                
        /**
         * Joins the display path, date taken and size with underscores. Example: "/d/a_SHOT.jpg",
         * 1000, 2048 gives "/d/a.jpg_1000_2048". A null path appears as "null", as
         * StringBuffer.append writes it.
         */
        private String makeIdentifier(IMediaData media) {
            String path = media.getDisplayImageFilePath();
            // Removing "_SHOT" gives two files that differ only by that marker the same identifier
            // if their date and size also match.
            if (path != null && path.contains("_SHOT")) {
                path = path.replace("_SHOT", "");
            }
            String dateTaken = String.valueOf(media.getDateTaken());
            String size =  String.valueOf(media.getSize());
            StringBuffer sb = new StringBuffer();
            sb.append(path);
            sb.append("_");
            sb.append(dateTaken);
            sb.append("_");
            sb.append(size);
            String identifier = sb.toString();
            return identifier;
        }
        
        /**
         * Keeps only bitmaps for positions now visible, each moved to its item's new position.
         * Example: an item cached at position 5 that now sits at 3 has its bitmap moved to key 3.
         * Nothing changes if the adapter, the cache or the identifier map is empty.
         */
        private void restoreNewCacheList() {
            if(mZoeAdapter == null || mZoeAdapter.getCount() == 0) {
                return ;
            }
            
            if(mBitmapCache == null || mBitmapCache.size() == 0
                    || mBitmapCacheIdentifier == null || mBitmapCacheIdentifier.size() == 0
                    || mListView2 == null) {
                return ;
            }
            
            // Visible bounds are clamped to 0 and count - 1, because the list can still report
            // positions from before the change.
            int count = mZoeAdapter.getCount();
            int f = mListView2.getFirstVisiblePosition();
            int l = mListView2.getLastVisiblePosition();
            if(f < 0) {
                f = 0;
            }
            if(l > count - 1) {
                l = count - 1;
            }
            
            SparseArray<SoftReference<Bitmap>> newBitmapCache 
            = new SparseArray<SoftReference<Bitmap>>();
            
            HashMap<String, Integer> newBitmapCacheFilePath 
            = new HashMap<String, Integer>();
            
            for(int i = f; i <= l; i++) {
                GalleryMedia media = mZoeAdapter.getItem(i);
                if(media != null) {
                    String identifier = makeIdentifier(media);
                    Object value = mBitmapCacheIdentifier.get(identifier);
                    int cacheIndex;
                    if(value instanceof Integer) {
                        cacheIndex = ((Integer)value).intValue();
                        if(cacheIndex >= 0) {
                            SoftReference<Bitmap> sf = mBitmapCache.get(cacheIndex);
                            // SparseArray.append falls back to put when the key is not above every
                            // existing key, so both branches store the same entry.
                            if(cacheIndex >= newBitmapCacheFilePath.size()) {
                                newBitmapCache.append(i, sf);
                            }else {
                                newBitmapCache.put(i, sf);
                            }
                            newBitmapCacheFilePath.put(identifier, i);
                        }
                    }
                }
            }
            // Entries for positions outside the visible range are dropped by replacing both maps.
            mBitmapCache = newBitmapCache;
            mBitmapCacheIdentifier = newBitmapCacheFilePath;
            
        }

        @Override
        public int getCount() {
            return mZoeAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mZoeAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Lays out one strip cell: sizing is done once per newly inflated view, while padding,
         * frame, image, highlight and rotation are set on every call because recycled views carry
         * the previous position's state.
         */
        @Override
        public View getView(int position, View v, ViewGroup parent) {
            // The image, frame and highlight layers are one grid square; the two bg layers are
            // larger by the padding on each side so the selection border shows around the image.
            if (v == null) {
                v =  mInflater.inflate(R.layout.specific_gallery_burst_shot_image_item, null);
                int continuousShotPadding = LayoutConstants.getContinuousShotPadding(mContext);
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutConstants.getContinuousShotDimensionGrid(mContext), LayoutConstants.getContinuousShotDimensionGrid(mContext));
                
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutConstants.getContinuousShotDimensionGrid(mContext) + continuousShotPadding * 2,
                        LayoutConstants.getContinuousShotDimensionGrid(mContext) + continuousShotPadding * 2);

                ImageView imageViewBG = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview_bg);
                imageViewBG.setLayoutParams(lp2);

                ImageView imageViewBG2 = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview_bg2);
                imageViewBG2.setLayoutParams(lp2);

                ImageView imageViewFrame = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview_frame);
                imageViewFrame.setLayoutParams(lp);

                ImageView imageView = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview);
                imageView.setLayoutParams(lp);
                
                View imageViewHightlight =  v.findViewById(R.id.burst_shot_image_item_imageview_highlight);
                imageViewHightlight.setLayoutParams(lp);
                
                imageViewHightlight.setBackground(CustHtcStyleable.getDrawableGridViewSelector(mContext));

            }

            ImageView imageView = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview);
            ImageView imageViewFrame = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview_frame);
            ImageView imageViewBG = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview_bg);
            ImageView imageViewBG2 = (ImageView) v.findViewById(R.id.burst_shot_image_item_imageview_bg2);

            int continuousShotPadding = LayoutConstants.getContinuousShotPadding(mContext);
            // Example: a 20 px horizontal margin with 4 px padding gives 12 px. Every cell gets it
            // on the left and only the last cell on the right, so items are evenly spaced with a
            // closing margin.
            int horizontalMargin = LayoutConstants.getContinuousShotHorizontalMargin(mContext) - continuousShotPadding * 2;

            if (position == getCount() - 1) {
                v.setPadding(horizontalMargin, 0, horizontalMargin, 0);
            } else {
                v.setPadding(horizontalMargin, 0, 0, 0);
            }
            
            // The frame drawable appears only in landscape, using mOrientation as cached in
            // onBindAdapter.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                imageViewFrame.setBackground(null);
            } else {
                imageViewFrame.setBackgroundResource(R.drawable.gallery_burst_frame);
            }

            // A cached bitmap that the VM has not reclaimed is shown at once; otherwise a
            // placeholder is shown and a decode is queued.
            Bitmap bitmap = null;
            SoftReference<Bitmap> sf = mBitmapCache.get(position);
            if (sf != null) {
                bitmap = sf.get();
            }

            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(CustSkinnable.getDrawable_CommonPhotoFrame());

                IMediaData mediaItem;
                // In V2 every position decodes from item 0 and setZoeIndex picks the frame, so all
                // frames come from the one Zoe file.
                if (mIsZoeV2 == false) {
                    mediaItem = mZoeAdapter.getItem(position);
                }else{
                    mediaItem = mZoeAdapter.getItem(0);
                }
                
                if (mediaItem != null) {
                    // Target width and height are both the grid size; the identifier is what
                    // restoreNewCacheList later matches on.
                    CacheItem tempItem = new CacheItem(CacheItem.IOTYPE.PUSH, 10,mediaItem.getDisplayImageFilePath(), 
                                                        mediaItem.getDateModified(), (int) mediaItem.getSize(), position, null);
                    tempItem.mSubIndex = 0;
                    tempItem.mSourceType = mediaItem.getDecoderType();
                    tempItem.mimeType = mediaItem.getMediaMimeType();
                    tempItem.mInputStream = mediaItem.getDisplayImageInputStream();
                    tempItem.mParcelFileDescriptor = mediaItem.getDisplayImageParcelFileDescriptor();
                    tempItem.mUri = mediaItem.getDisplayImageUri();
                    tempItem.mSourceType = mediaItem.getDecoderType();
                    tempItem.mTargetHeight = LayoutConstants.getContinuousShotDimensionGrid(mContext);
                    tempItem.mTargetWidth = LayoutConstants.getContinuousShotDimensionGrid(mContext);
                    tempItem.mIsZoe = mediaItem.isZoe();
                    tempItem.mIsVideo = mediaItem.isVideo();
                    tempItem.mIdentifier = makeIdentifier(mediaItem);

                    IterationDecodeTask task = new IterationDecodeTask();
                    if(mIsZoeV2 == true) {
                        task.setZoeIndex(position);
                    }
                    task.setTaskIndex(position);
                    task.setCacheItem(tempItem);
                    task.setCallbackListener(this);

                    task.setDecodeFlag(20);
                    // A task is queued on each bind that finds no bitmap; the decode thread's
                    // visible range, set through setVisibleRange, bounds what it works on.
                    if (mIterationTaskThread != null && task != null) {
                        mIterationTaskThread.addTask(task);
                    }
                }
            }
            

            // Only the cell at mSelectedItem gets the tinted bg layers; every other cell has them
            // cleared, which resets recycled views.
            if (position == mSelectedItem) {
                imageViewBG.setBackground(mSelectedItemColor);
                imageViewBG2.setBackground(mSelectedItemColor2);
            } else {
                imageViewBG.setBackground(null);
                imageViewBG2.setBackground(null);
            }
            
            // Rotation comes from the scene's main adapter at the same position, so thumbnails
            // match the full view's orientation.
            if (mAdapter != null) {
                GalleryMedia image = (GalleryMedia)((MediaListAdapter)mAdapter).getItem(position);
                if (image != null && imageView!=null) {
                    imageView.setRotation(image.getDegreesRotated());
                }
            }


            return v;
        
        
        }
        
        /**
         * Drops bitmaps for positions outside the visible range; the identifier map is left as it
         * is. Keys are collected first and deleted afterwards, because deleting while walking
         * indexes would shift the remaining keys.
         */
        public void removeInvisibleCache() {
            if (mListView2 != null && mBitmapCache != null) {
                int f = mListView2.getFirstVisiblePosition();
                int l = mListView2.getLastVisiblePosition();
                ArrayList<Integer> listDeleteKey = new ArrayList<Integer>();


                int mBitmapCacheSize = mBitmapCache.size();
                for (int i = 0; i < mBitmapCacheSize; i++) {
                    int key = mBitmapCache.keyAt(i);
                    if (key >= f && key <= l) {
                        continue;
                    }else {
                        listDeleteKey.add(key);
                    }
                }

                int listDeleteKeySize = listDeleteKey.size();
                for (int i = 0; i < listDeleteKeySize; i++) {
                    int key = listDeleteKey.get(i);
                    mBitmapCache.delete(key);
                }


            }
        }
        
        @Override
        public void onTaskStart(IterationTask task) {
            
        }    

        /**
         * Called from the decode thread; the cache and views are changed inside a Runnable posted
         * to the strip, so they are only touched on the UI thread. Results are discarded when the
         * activity is finishing or this scene is no longer registered.
         */
        @Override
        public void onTaskEnd(Bundle params, IterationTask task) {
            if (task instanceof IterationDecodeTask) {
                final IterationDecodeTask oriTask = (IterationDecodeTask) task;

                if (oriTask != null && oriTask.getCacheItem() != null && mListView2 != null) {

                    mListView2.post(new Runnable() { 

                        @Override
                        public void run() {
                            if (mSceneControl != null && mSceneControl.activityReference() != null) {
                                Activity  activity = mSceneControl.activityReference();
                                if (activity == null || activity.isFinishing()) {
                                    Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onTaskEnd] activity is finishing.");
                                    return;
                                }

                                ISunnyScene<?>  scene = mSceneControl.getScene("SceneLocalPhotoZoeFrames");
                                if (scene == null)  {
                                    Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onTaskEnd] Scene 'SceneLocalPhotoZoeFrames'"
                                            + " is null." );
                                    return;
                                }

                                if (oriTask == null || oriTask.getCacheItem() == null) {
                                    Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onTaskEnd] Can't get cache item.");
                                    return;
                                }

                                int    idx = oriTask.getTaskIndex();
                                Bitmap bmp = oriTask.getCacheItem().mCacheBmp;
                                String identifier = oriTask.getCacheItem().mIdentifier;


                                // Stores the bitmap under the task's position and records its
                                // identifier, then, if that position is visible, sets it on the
                                // child at idx - first. Any exception here, such as a missing
                                // child view, is caught and logged.
                                try {
                                    if (idx >= HorizontalAdapter.this.mBitmapCache.size()) {
                                        HorizontalAdapter.this.mBitmapCache.append(idx, new SoftReference<Bitmap>(bmp));
                                    } else {
                                        HorizontalAdapter.this.mBitmapCache.put(idx, new SoftReference<Bitmap>(bmp));
                                    }
                                    HorizontalAdapter.this.mBitmapCacheIdentifier.put(identifier, idx);

                                    int f = HorizontalAdapter.this.mListView2.getFirstVisiblePosition();
                                    int l = HorizontalAdapter.this.mListView2.getLastVisiblePosition();
                                    if (f <= idx && idx <=l) {

                                        ImageView imageView = (ImageView)HorizontalAdapter.this.mListView2.getChildAt(idx - f).findViewById(R.id.burst_shot_image_item_imageview);
                                        imageView.setImageBitmap(bmp);
                                    }
                                }catch (Exception e) {
                                    Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onTaskEnd] error:" + e.getMessage() );
                                }

                            } else {
                                Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onTaskEnd] mSceneControl or activity is null.");
                            }
                        }

                    });

                } else {
                    Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onTaskEnd] Can't get cache item.");
                }
            }
                
        }

        @Override
        public void onTaskCancel(IterationTask task) {
            
        }

        @Override
        public void onScrollStateChanged(AbsCrabWalkView view, int scrollState) {
            
        }

        /**
         * Widens the decode window to 50 items before the first visible one and 100 beyond the
         * visible count, clamped to the list. Example: first 70, 6 visible, 120 total gives 20 to
         * 120.
         */
        @Override
        public void onScroll(AbsCrabWalkView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            
            // The start is clamped to 0 and the end to totalItemCount, not totalItemCount - 1.
            int temp_firstVisibleItem = firstVisibleItem - 50;
            if (temp_firstVisibleItem < 0) {
                temp_firstVisibleItem = 0;
            }
            int last = temp_firstVisibleItem + visibleItemCount + 100;
            if(totalItemCount < last) {
                last = totalItemCount;
            }
            setVisibleRange(temp_firstVisibleItem, last);


        }
        
        /**
         * Hands the range to the decode thread; nothing happens after the thread is gone.
         */
        public void setVisibleRange(int firstVisibleItem, int lastVisibleItem) {
            if(mIterationTaskThread != null) {
                mIterationTaskThread.setVisibleRange(firstVisibleItem, lastVisibleItem);
            }
        }
    
    }
    /**
     * Bridges the processor manager's callbacks to the scene: the adapter's observer is off while
     * processing runs, and the finished result is dispatched to share, set as or print according
     * to mCommonLocalMenuID.
     */
    protected class ZoeImageProcessorListener implements ImageProcessorManager.OnImageProcessListener {
        /**
         * -1 means no menu ID has been set yet; OnProcessEnd then only logs a warning for the
         * undefined ID.
         */
        int mCommonLocalMenuID = -1;
        
        public ZoeImageProcessorListener(){
            
        }
        
        public void setCommonLocalMenuID(int id){
            mCommonLocalMenuID = id;
        }
        
        /**
         * Turning the observer off keeps the adapter from reacting to media changes during
         * processing; OnProcessEnd turns it back on before any early return.
         */
        @Override
        public void OnProcessBegin() {
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter != null) {
                Log.i(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessBegin]adapter.unregisterObserver()");
                adapter.setEnableObserver(false);
            }

        }

        @Override
        public void OnCancelPirorProcess() {


        }

        @Override
        public void OnCancelProcessing() {


        }

        /**
         * Turns the observer back on first, then dispatches only when a manager, an activity and a
         * source intent exist and the result code is 0.
         */
        @Override
        public void OnProcessEnd(ImageProcessorManager processorMgr) {
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            if(adapter != null) {
                Log.i(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd]adapter.registerObserver()");
                adapter.setEnableObserver(true);
            }
            Log.d(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd]+");
            
            if(processorMgr == null){
                Log.w(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd]can't get processor manager");
                return;
            }
            Activity activity;
            ISceneDisplayControl sceneControl = mSceneControl;
            if(sceneControl == null || sceneControl.activityReference() == null){
                Log.w(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd]can't get activity");
                return;
            }
            activity = sceneControl.activityReference();

            Intent source = processorMgr.getSource();
            if(source == null) {
            	Log.w(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd]can't get source intent");
            	return;
            }
            @SuppressWarnings("unused")
            Uri sourceUri = source.getData();

            @SuppressWarnings("unused")
            String sourceType = source.getType();

            int resultCode = processorMgr.getResultCode();
            Log.d(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd]Result:"+resultCode);
            if(resultCode==0){
            	Intent result = processorMgr.getResult();
            	Uri resultUri = result.getData();
                // When the result has no data URI, the first EXTRA_STREAM entry is used, if there
                // is one.
                if (resultUri == null) {
                    // no data uri, take the first stream extra instead
                    ArrayList<Uri> ZoeList = result.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
                    if (ZoeList != null && ZoeList.size()>0) {
                        resultUri = ZoeList.get(0);
                    }
                }

            	String resultType = result.getType();

                Log.d(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd] Result Uri: " + resultUri);
                Log.d(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd] Result MimeType: " + resultType);
                
            	// The source intent is reused with the processed URI and type, so extras set
            	// earlier, such as "filename", remain available.
            	source.setDataAndType(resultUri, resultType);
            	
            	// Print is skipped when no result URI was found; share and set as pass the URI on
            	// even when it is null.
            	if(mCommonLocalMenuID == CommonLocalMenuID.SHARE  )
            	   MenuManager.doShareSingleMedia(activity, source, resultUri, resultType);                   
                else if(mCommonLocalMenuID == CommonLocalMenuID.SETAS)
                   MenuManager.doSetAsSingleMedia(activity, source, resultUri, resultType, false);                    
                else if(mCommonLocalMenuID == CommonLocalMenuID.PRINT){
                	if(resultUri !=null){
                		MenuManager.CallPrintDialog2(activity, resultUri.toString(), resultType, source.getStringExtra("filename"));
                	}
                } else {
                    Log.w(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd] undefine ID " + mCommonLocalMenuID);
                }
                
            }
            Log.d(sceneIdentity(), "[ZoeImageProcessorListener][OnProcessEnd]-");
        }    
    }

    /**
     * Draws the strip's background itself: in portrait a translucent black fill with a divider
     * line at the top, in landscape a nine-patch background over the lower band.
     */
    public class ZoeHorizontalView extends CrabWalkView {

        private Context 				mContext = null;
        private NinePatchDrawable 	npDivider = null;
        private NinePatchDrawable 	npBgLandscape = null;

        /**
         * Vertical padding equals the vertical margin minus the per-item padding; for example 8 -
         * 4 gives 4 px above and below.
         */
        private int 				horizontalListViewPadding = 0;

        /**
         * Drawables and padding are loaded once here; if the context or its resources are missing
         * they stay null and onDraw draws nothing.
         */
        public ZoeHorizontalView(Context context) {
            super(context);

            mContext = context;

            if (mContext != null && mContext.getResources() != null) {
                npDivider = (NinePatchDrawable) mContext.getResources().getDrawable(R.drawable.common_b_div);
                npBgLandscape = (NinePatchDrawable) mContext.getResources().getDrawable(
						CustSkinnable.getDrawable_App_Background_Down_Full());

                horizontalListViewPadding =  LayoutConstants.getContinuousShotVerticalMargin(mContext) - LayoutConstants.getContinuousShotPadding(mContext);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {

            // Returning early also skips super.onDraw, so the strip draws nothing without its
            // drawables.
            if (mContext == null || npDivider == null || npBgLandscape == null) {
                return;
            }

            int topDivider = LayoutConstants.getContinuousShotTopDivider(mContext);

            // Uses mOrientation from the scene, set in onBindAdapter, not the view's own
            // configuration.
            if (mOrientation == Configuration.ORIENTATION_PORTRAIT) {

                setBackgroundColor(0x99000000);

                npDivider.setBounds(0, 0, getWidth(), topDivider);

                // Alpha 153 equals the 0x99 alpha of the portrait background, so the divider
                // matches its translucency.
                npDivider.setAlpha(153);

                npDivider.draw(canvas);

            } else { 
                setBackgroundColor(0); // Transparent 

                // draw bg
                int listViewHeight = getHeight(); 
                // The background covers only the bottom band, one portrait footer high; for
                // example a 200 px view with a 144 px footer gets it from 56 to 200. Nothing is
                // drawn when that top is 0 or less.
                int listViewWidth = getWidth(); 
                int portraitFooterheight = LayoutConstants.getHtcFooterHeightPort(mContext); 
                int top = listViewHeight - portraitFooterheight; 

                if (top > 0 && listViewWidth > 0) {
                    npBgLandscape.setBounds(0, top, listViewWidth, listViewHeight);
                    npBgLandscape.draw(canvas);
                }
            } 

            // Padding is set again on each draw, before the list content draws.
            setPadding(0, horizontalListViewPadding, 0, horizontalListViewPadding);
            super.onDraw(canvas);
        }
    }
    
    @Override
    public boolean supportDLNA() {
        return true;
    }
    /**
     * The passed image and collection are not used; the source collection and Zoe video path
     * stored in the scene bundle are sent instead. Nothing happens without an activity or a scene
     * bundle.
     */
    @Override
    protected void doLaunchDMC(Activity activity, String clingId, GalleryMedia image, GalleryCollection collection) {
        if (activity == null || mSceneBundle == null) {
            return;
        }
        GalleryCollection collectionForDLNA = (GalleryCollection) mSceneBundle.getParcelable("key_source_collection");
        String pathForDLNA = mSceneBundle.getString("key_zoe_video_path");
        DLNAHelper.launchLocalVideoDMC(activity, clingId, pathForDLNA, collectionForDLNA
                , null);
    }
    /**
     * Centers a 100-item decode window on the selected thumbnail and scrolls the strip to it. Both
     * the adapter and the strip must exist.
     */
    public void resetListViewVisibleRange() {
        if (mHorizontalAdapter != null && mHorizontalListView != null) {
            // Half the currently visible span; for example, visible 0 to 8 gives 4.
            int visibleItem = (mHorizontalListView.getLastVisiblePosition() - mHorizontalListView.getFirstVisiblePosition()) / 2;
            int newfirst = mSelectedItem - visibleItem - 50;
            if (newfirst < 0) {
                newfirst = 0;
            }
            // Example: selection 80 with half-span 4 gives 26 to 126, which a 90-item list clamps
            // to 89.
            int newlast = newfirst + 100;
            if (newlast >= mHorizontalAdapter.getCount()) {
                newlast = mHorizontalAdapter.getCount() - 1;
            }
            mHorizontalAdapter.setVisibleRange(newfirst, newlast);
            mHorizontalListView.setSelection(mSelectedItem);
        }              
    }
    
    /**
     * Handles taps on strip thumbnails: moves the highlight from the old cell to the tapped one,
     * moves the full view and scrolls the strip.
     */
    private final HtcAdapterView2.OnItemClickListener mListListener = new HtcAdapterView2.OnItemClickListener() {
        @Override
        public void onItemClick(HtcAdapterView2<?> parent, View view, int position, long id) {
            // Tapping the already-selected thumbnail does nothing.
            if (position == mSelectedItem) {
                return;
            }
            if (mSceneControl == null || mSceneControl.activityReference() == null) {
                return;
            }
            // The old selection is converted to a child index; it is cleared only if that cell is
            // on screen, since off-screen cells get reset in getView.
            int visible_first = SceneLocalPhotoZoeFrames.this.mSelectedItem - parent.getFirstVisiblePosition() ;
            if(visible_first >= 0 && visible_first < parent.getChildCount()) {
                parent.getChildAt(visible_first).findViewById(R.id.burst_shot_image_item_imageview_bg).setBackground(null);
                parent.getChildAt(visible_first).findViewById(R.id.burst_shot_image_item_imageview_bg2).setBackground(null);
            }

            if (view != null) {
            	View v = view.findViewById(R.id.burst_shot_image_item_imageview_bg);
            	v.setBackground(mSelectedItemColor);
            	v = view.findViewById(R.id.burst_shot_image_item_imageview_bg2);
            	v.setBackground(mSelectedItemColor2);
			}
            
            // setSelectedItemToVisible reads mSelectedItem, so it runs after setPosition.
            setPosition(position);

            SceneLocalPhotoZoeFrames.this.setSelectedItemToVisible();

        }

    };
    
    /**
     * Scrolls the strip just enough to bring the selected cell fully into view; nothing happens if
     * the cell is off screen or the strip is missing.
     */
    private void setSelectedItemToVisible() {
        Log.d(sceneIdentity(), "[setSelectedItemToVisible] + ");
        if (mHorizontalListView == null) {
            Log.d(sceneIdentity(), "[setSelectedItemToVisible] mHorizontalListView is null ");
            return;
        }
        View view = mHorizontalListView.getChildAt(mSelectedItem - mHorizontalListView.getFirstVisiblePosition());
        if (view == null) {
            Log.d(sceneIdentity(), "[setSelectedItemToVisible] mSelectedItem is null ");
            return;
        }

        if (mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        Context context = mSceneControl.activityReference().getApplicationContext();
        
        int screen_width = getListViewWidth();
        
        // An item whose right edge passes the container width is moved so its left edge sits one
        // item width from the right; for example width 1080 and item 150 give 930.
        if (view.getRight() > screen_width) {
            mHorizontalListView
                    .setSelectionFromLeft(mSelectedItem, screen_width - LayoutConstants.getContinuousShotItemWidth(context));
        }
        // An item cut off on the left beyond the horizontal margin is aligned at minus that
        // margin, which cancels the cell's left padding.
        if (view.getLeft() < LayoutConstants.getContinuousShotHorizontalMargin(context) * -1) {
            mHorizontalListView.setSelectionFromLeft(mSelectedItem,
                    LayoutConstants.getContinuousShotHorizontalMargin(context) * -1);
        }
    }
    
    /**
     * Returns 0 until the container exists.
     */
    public int getListViewWidth() {
        int nWidth = 0;
        
        if (mHorizontalListViewParent != null) {
            nWidth = mHorizontalListViewParent.getWidth();
        }
        return nWidth;
    }
    /**
     * The "fileop_init" flag is written only when a file operation manager exists, so
     * onRestoreInstanceState knows whether to rebuild one.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        if (mFileOPMgr != null) {
            savedInstanceState.putBoolean("fileop_init", true);
            OnSaveInstanceHelper.onSaveFileOperationData(savedInstanceState, mFileOPMgr);
        }
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }
        // The manager is created before its data is restored; if the fragment or adapter is
        // missing, it stays null and that null is passed on.
        if(savedInstanceState.getBoolean("fileop_init", false)) {
            initFileOperationManager();
            OnSaveInstanceHelper.onRestoreFileOperationData(savedInstanceState, mFileOPMgr);
        }
    }

    /**
     * Bypass-pin-code mode never requests a footer; otherwise the base class decides.
     */
    @Override
    public boolean requestFooterBar() {
        return (true == mIsBypassPinCode) ? false : super.requestFooterBar();
    }
}
