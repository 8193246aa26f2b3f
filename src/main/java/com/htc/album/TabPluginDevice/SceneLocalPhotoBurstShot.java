/*
 * Drives a full-screen viewer for one burst (continuous-shot) group. A FullFilmView shows the
 * selected photo, and a horizontal thumbnail strip beside the footer bar lets the user pick
 * another frame. Lifecycle callbacks create the view, bind the adapter, find the cover frame and
 * attach the strip. Footer buttons set a new cover or best shot, delete through a picker activity,
 * or expand the group; the slow cases run in AsyncTasks that lock the shared adapter and report
 * back through posted messages. Camera intent actions switch the scene into a reduced mode with
 * fewer buttons and a position indicator.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.SparseArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.helper.AnimationHelper;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.FastCameraImagePreviewHelper;
import com.htc.album.helper.HtcAlertDialogHelper;
import com.htc.album.helper.HtcDialogFragment;
import com.htc.album.helper.HtcDialogManager;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.ControlButton;
import com.htc.album.modules.ui.widget.GalleryFooterBar;
import com.htc.lib1.cc.widget.AbsCrabWalkView;
import com.htc.lib1.cc.widget.CrabWalkView;
import com.htc.lib1.cc.widget.HtcAdapterView2;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationDecodeTask;
import com.htc.sunny2.common.IterationTask;
import com.htc.sunny2.common.IterationTaskThread;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.frameworks.utils.DeviceStorageManager;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.GalleryFullScreenViewItem;
import com.htc.sunny2.fullfilmview.TileDecoder;
import com.htc.sunny2.view.SSurfaceViewInitBackgroundCallback;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;

public class SceneLocalPhotoBurstShot extends SceneLocalMediaGroupBase{

	/**
	 * Id of the cover frame found when the adapter was bound, or -1 until then. Being static, it
	 * is shared by every instance, and isBestShotChanged compares the current cover against it.
	 */
	public  static long 			mOldBestShot = -1;
    /**
     * Static guards raised while an expand or best-shot worker runs. The button handlers and both
     * back paths check them, so a second operation or a close cannot start mid-task. They are
     * static because the static nested worker classes clear them from onPostExecute.
     */
    private static boolean 			mIsExpanding = false;
    private static boolean          mIsSettingBestShot = false;
    /**
     * Kept after the first expand; supportDLNA returns false once it is non-null.
     */
    private ExpandWorker            mExpandWorker;
    private final boolean           DEBUG = Constants.DEBUG;

    private BurstHBouncingListView  mHorizontalListView = null;
    private HorizontalAdapter<IMediaData> mHorizontalAdapter = null;
    /**
     * Tinted frame drawables put behind the selected thumbnail's two background views. They are
     * built in onBindAdapter, so they are null before binding.
     */
    private Drawable		        mSelectedItemColor = null;
    private Drawable                mSelectedItemColor2 = null;

    /**
     * Set when the scene closes because the burst emptied or shrank to one frame;
     * isBestShotChanged then reports no change.
     */
    private boolean                 mIsDirectClose = false;

    private DeleteManager           mDeleteMgr = null;

    private OnItemClickListener     mOnItemClickListener = new OnItemClickListener();
    private OnKeyEventClickListener mOnKeyEventClickListener = new OnKeyEventClickListener();
    protected MenuManager			mMenuMgr = new MenuManager();
    protected int					mSWButtonState = 0;
    private FullscreenZoomListener	mFullscreenZoomListener = new FullscreenZoomListener();
    /**
     * Position indicator shown only for camera launches without the PIN-code bypass. It is created
     * lazily by showThumbnailList or updateContinuousIndicator and removed in onLeaveScene.
     */
    private ViewGroup               mContinuousIndicator = null;

    protected Intent                mShareIntent = null;
    private SharedPreferences       mPrefs = null;

    /**
     * One Toast reused by showUnableToEditToast, so repeated taps replace its text instead of
     * queueing new toasts. It is cancelled on pause and when the scene is sent to the background.
     */
    private Toast                   mToast = null;

    // selects a thumbnail in the horizontal list and moves the highlight to it
    private final HtcAdapterView2.OnItemClickListener mListListener = new HtcAdapterView2.OnItemClickListener() {
        @Override
        public void onItemClick(HtcAdapterView2<?> adapterView, View view, int position, long id) {
            // Tapping the frame that is already selected does nothing, and so does any tap after
            // the activity is gone.
            if(position == mSelectedItem || mSceneControl == null || mSceneControl.activityReference() == null) {
                return;
            }

            // The old selection's row view exists only if it is on screen. With first visible
            // position 8 and mSelectedItem 11, child 3 is cleared; an off-screen row gets no
            // highlight when getView rebinds it later.
            int oldIndex = mSelectedItem - adapterView.getFirstVisiblePosition();
            if(oldIndex >= 0 && oldIndex < adapterView.getChildCount()) {
                adapterView.getChildAt(oldIndex).findViewById(R.id.burst_shot_image_item_imageview_bg).setBackground(null);
                adapterView.getChildAt(oldIndex).findViewById(R.id.burst_shot_image_item_imageview_bg2).setBackground(null);
            }

            if(view != null) {
                View imageview = view.findViewById(R.id.burst_shot_image_item_imageview_bg);
                imageview.setBackground(mSelectedItemColor);
                imageview = view.findViewById(R.id.burst_shot_image_item_imageview_bg2);
                imageview.setBackground(mSelectedItemColor2);
            }

            // The new position must be stored before the strip is scrolled to it, because the
            // indicator text also reads mSelectedItem.
            setPosition(position);
            setSelectedItemToVisible();
            updateContinuousIndicator();
        }
    };

    @Override
    public	String sceneIdentity(){
        return "SceneLocalPhotoBurstShot";
    }
    
    /**
     * Gives the DeleteManager first claim on the dialog id and falls back to the base scene only
     * when it declines. mDeleteMgr is assigned only in onBindAdapter, so this expects binding to
     * have run.
     */
    @Override
    public boolean onCreateFragmentDialog(int id, Bundle arg) {
        boolean ret;
        
        ret = mDeleteMgr.onCreateFragmentDialog(id, arg);
        
        if(ret) {
            return true;
        } else {
            ret = super.onCreateFragmentDialog(id, arg);
        }
        
        return ret;
    }
    
    /**
     * Uses the same delegation order as onCreateFragmentDialog, for dismissal.
     */
    @Override
    public boolean onDismissFragmentDialog(int id) {
        boolean ret;
        
        ret = mDeleteMgr.onDismissFragmentDialog(id);
        
        if(ret) {
            return true;
        } else {
            ret = super.onDismissFragmentDialog(id);
        }
        
        return ret;
    }

    @Override
    protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
        // Each scene instance builds the burst-specific adapter on the current activity and the
        // scene's handler.
        return new AdapterBurstPhoto(this.mSceneControl.activityReference(), getHandler(), collection);
    }
    
    @Override
    public void	onDestroyAdapter(){
        // Stops the strip's decode thread before the base class tears down the main adapter that
        // the strip reads from.
        if(mHorizontalAdapter != null) {
            mHorizontalAdapter.release();
        }

        super.onDestroyAdapter();
    }
    
    /**
     * Builds the FullFilmView and its image preparator, takes the camera-launch flags from the
     * intent action, and creates the thumbnail strip once. Returns null when there is no scene
     * control or activity.
     */
    @Override
    public	FullFilmView onCreateScene() {
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onCreateScene] + ");
        }

        FullFilmView fullfilmview;
        
        fullfilmview = null;
        
        if(mSceneControl == null) {
            return null;
        }
        
        Activity activity = mSceneControl.activityReference();
        
        if(activity == null) {
            Log.e(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onCreateScene] -: Activity is null");
            return null;
        }
        
        Context context = activity.getApplicationContext();
        GalleryFullScreenViewItem fsvi = new GalleryFullScreenViewItem(context, mSceneControl.sunnyContext());
        fullfilmview= new FullFilmView(context, mSceneControl.sunnyContext(), fsvi);
 
        mFullFilmViewPreparator = new ImageGetterPreparatorImpl(context);

        // Cache and texture settings handed to the preparator's init below. The file cache entry
        // is added only when isFileCachable() allows it, and half preferred size only on full HD
        // or higher screens.
        Bundle inValue = new Bundle();
        inValue.putInt("TEXTURE_MAX_COUNT", 36);
        inValue.putInt("CACHE_SET", 12);
        inValue.putInt("FULL_MEM_CAHCE_SIZE", 3);
        if(isFileCachable()) inValue.putInt("FULL_FILE_CAHCE_SIZE", 10);
        inValue.putInt("FULL_FILM_FLAG", 1);
        
        if(LayoutConstants.isFULLHDOrHigher(context)){
        	inValue.putBoolean("IS_ENABLE_HALF_PREFER_SIZE", true);
        }

        String action = null;
        Intent intent = activity.getIntent();
        if(intent != null){
            action = intent.getAction();
            }

        // A plain photo from the camera only raises the preparator's priority once; it does not
        // set the camera flags.
        if("com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action))
        {
            mFullFilmViewPreparator.raisePriorityOnce();
        }

        SSurfaceViewInitBackgroundCallback sSurfaceViewInitBackgroundCallback = null;

        // Camera burst and selfie actions turn on camera mode with the PIN code required.
        // mIsComeFromCamera later hides the cover and expand buttons and the cover mark.
        // mIsBypassPinCode false enables the position indicator and the always-hidden control bar.
        if("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action))
        {
            mIsComeFromCamera = true;
            mIsBypassPinCode = false;

            if(this.mSceneControl instanceof SunnyContainerView)
            {
                sSurfaceViewInitBackgroundCallback = ((SunnyContainerView) this.mSceneControl).getInitBackgroundCallback();
            }
        }

        // The bypass variants, including the plain photo one, also set camera mode but mark the
        // PIN code as bypassed. This drops the footer bar through requestFooterBar and makes
        // onBack post 5023. Both branches fetch the container's init-background callback.
        if("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)
            || "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA_BYPASS_PIN_CODE".equals(action)
            || "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA_BYPASS_PIN_CODE".equals(action) )
        {
            mIsComeFromCamera = true;
            mIsBypassPinCode = true;

            if(this.mSceneControl instanceof SunnyContainerView)
            {
                sSurfaceViewInitBackgroundCallback = ((SunnyContainerView) this.mSceneControl).getInitBackgroundCallback();
            }
        }

        // Init runs after the action checks so that it receives the background callback, or null
        // for other launches.
        mFullFilmViewPreparator.init(context, this.mSceneControl.sunnyContext(), inValue, sSurfaceViewInitBackgroundCallback);

        mFullFilmViewPreparator.setUpdateListener(fullfilmview);
        mFullFilmViewPreparator.enableDecodeLQFromExif(true);

        fullfilmview.setPreparation(mFullFilmViewPreparator);
		// A fresh zoom listener replaces the one created at field initialisation, so each scene
		// view gets its own.
		mFullscreenZoomListener = new FullscreenZoomListener();
        fullfilmview.setPanZoomListener(mFullscreenZoomListener);
        fullfilmview.setOnScrollListener(new ViewScrollStateChangedListener());
        fullfilmview.setOnItemClickListener(mOnItemClickListener);
        fullfilmview.setOnKeyEventClickListener(mOnKeyEventClickListener);

        // The strip lives until onDestroyScene nulls it; only then is a new one built here. Its
        // adapter is attached later, in onBindAdapter.
        if(mHorizontalListView == null) {
            mHorizontalListView = new BurstHBouncingListView(activity);
            mHorizontalListView.setVerticalFadingEdgeEnabled(false);
            mHorizontalListView.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            mHorizontalListView.setOnItemClickListener(mListListener);
            mHorizontalListView.setVerticalScrollBarEnabled(false);
            mHorizontalListView.setHorizontalScrollBarEnabled(false);
            mHorizontalListView.setSelector(android.R.color.transparent);
        }
        
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onCreateScene] - ");
        }
        return fullfilmview;
    }
    
    /**
     * Camera launches turn off the stable system layout; every other launch keeps it.
     */
    @Override
    protected boolean enableSystemLayoutStable() {
        boolean enable = true;

        if(mIsComeFromCamera == true) {
            enable = false;
        }
        
        return enable;
    }
    
    /**
     * Reverses onPause. Decoding resumes only if the strip is visible, the tile decoder becomes
     * valid again and the preparator restarts. On full HD or larger screens, message 20045 is
     * posted with the current position as its object.
     */
    @Override
    public	void onResume(){
        super.onResume();

        if((mHorizontalAdapter != null) && (mHorizontalListView.getVisibility() == View.VISIBLE)) {
            mHorizontalAdapter.enableThumbnailDecode(true);
        }

        if(mMainView != null) {
            TileDecoder tileDecoder = mMainView.getTileDecoder();
            if (tileDecoder != null) {
                tileDecoder.setValid(true);
            }

            mMainView.resumePreparator(true);

            if(LayoutConstants.isFULLHDOrHigher(mMainView.getContext())){
                this.onPostMessage(20045, Integer.valueOf(mMainView.getSelectedItemPosition()), 0);
            }
        }
    }
    
    /**
     * Frees texture and decoder memory while paused: texture maps and tile textures are purged,
     * the region decoder is freed, and a zoomed view is unzoomed. Strip decoding is paused, and
     * cached thumbnails outside the visible rows are dropped.
     */
    @Override
    public void	onPause(){
        super.onPause();

        if(mMainView != null){
            mMainView.purgeTextureMapsForMemory(true);

            TileDecoder tileDecoder = mMainView.getTileDecoder();
            if (tileDecoder != null) {
                tileDecoder.setValid( false );
                tileDecoder.freeBitmapRegionDecoder();
            }

            mMainView.purgeTileTextures();
       
            if(mMainView.isFullScreenAndZoomed() == true) {
                mMainView.unzoomCenter();
            }
        }
        
        if (mMainView!=null) mMainView.resumePreparator(false);

        if(mHorizontalAdapter != null) {
            if((mHorizontalListView.getVisibility() == View.VISIBLE)) {
                mHorizontalAdapter.enableThumbnailDecode(false);
            }
            mHorizontalAdapter.removeInvisibleCache();
        }
        
        if(mToast != null){
        	mToast.cancel();
        }
        
    }
    
    @Override
    public void	onDestroyScene(){
        // Detaches listeners first so that no callback reaches a scene being destroyed. mMainView
        // is used directly, so this expects onCreateScene to have produced a view.
        mMainView.setPanZoomListener(null);
		mMainView.setOnScrollListener(null);
		mMainView.setOnItemClickListener(null);
		// The strip and its RelativeLayout parent are both removed from their parents and nulled.
		// The next onCreateScene and showThumbnailList then build fresh views rather than
		// re-adding ones that still have a parent.
		if (mHorizontalListView != null) {
			ViewGroup vparent = (ViewGroup) mHorizontalListView.getParent();
			if (vparent != null) {
				vparent.removeView(mHorizontalListView);
			}
			mHorizontalListView = null;
		}

		if (mHorizontalListViewParent != null) {
			ViewGroup vparent = (ViewGroup) mHorizontalListViewParent
					.getParent();
			if (vparent != null) {
				vparent.removeView(mHorizontalListViewParent);
			}
			mHorizontalListViewParent = null;
		}
        
        super.onDestroyScene();
        
    }
    
    @Override
	public void onEnterScene(Bundle data){
        super.onEnterScene(data);
        
        // A camera launch that still requires the PIN code keeps the control bar permanently
        // hidden.
        if((true == mIsComeFromCamera) && (false == mIsBypassPinCode)) {
            if(mControlBarMgr != null) {
                mControlBarMgr.setActionAsAlwaysHide();
            }
        }
    }
    
    /**
     * Each time the scene comes forward, the footer is rebuilt, the strip is shown, and the decode
     * window is recentred on the selection.
     */
    @Override
    public void onSendToForeground(Bundle data){
        super.onSendToForeground(data);

        createFooterBar(1, this.defaultControlBarOn());
        showThumbnailList(true);

        resetListViewVisibleRange();
    }

    @Override
    public void onSendToBackground(Bundle data){
        super.onSendToBackground(data);
        
        if(mToast != null){
        	mToast.cancel();
        }
    }
    
	
    /**
     * Selects the burst's cover, or position 0 when no frame is marked as cover, and records its
     * id in mOldBestShot for isBestShotChanged. It then creates the DeleteManager, attaches the
     * strip adapter and builds the tinted selection frames. mSelectedItem is set before the strip
     * adapter is attached because getView reads it.
     */
    @Override
    public void	onBindAdapter(){
        super.onBindAdapter();
		
        if(mSceneControl == null || mSceneControl.activityReference() == null){
            Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onBindAdapter] mSceneControl or activity is null");
            return;
        }

        mSelectedItem = 0;
        int count = mAdapter.getCount();

        // The scan stops at the first cover. For five frames with the cover at index 3,
        // mSelectedItem becomes 3 and the main view opens there.
        for (int i = 0; i < count; i++) {
            GalleryMedia media = (GalleryMedia)mAdapter.getItem(i);
            if ((media != null) && (media.isContinuousPhotoCover())) {
                mSelectedItem = i;
                mOldBestShot = media.Id();
                break;
            }
        }

        ((FullFilmView)mMainView).setMediaListIHT(mAdapter, mSelectedItem);
        mIsBindAdapter = true;
        Activity activity = mSceneControl.activityReference();

        Fragment fragment = mSceneControl.mfragmentReference();
        
        // The DeleteManager is built even when the fragment is null; that case is only logged.
        mDeleteMgr = new DeleteManager(fragment, mAdapter.getCollection(), mAdapter, new DeleteListener());
        
        if (fragment == null) {
            Log.e(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBindAdapter]fragment is null");
        }
        
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBindAdapter]selectedItemIndex = "
                                    + mSelectedItem);
        }
        
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBindAdapter] - ");
        }

        // The strip adapter wraps the same MediaListAdapter, so both views index frames
        // identically. It also serves as the strip's scroll listener, moving the decode window as
        // the strip scrolls.
        mHorizontalAdapter = new HorizontalAdapter<IMediaData>(activity, mAdapter, mHorizontalListView);
        mHorizontalListView.setAdapter(mHorizontalAdapter);
        mHorizontalListView.setOnScrollListener(mHorizontalAdapter);
        mHorizontalListView.setSelection(mSelectedItem);

        resetListViewVisibleRange();
        
        Context context = activity.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);

        int nSelectedItemColor = 0;

        // Theme colour used to tint the two frame drawables with MULTIPLY. Without
        // IDynamicThemeSupport the colour keeps its initial value.
        if(activity instanceof IDynamicThemeSupport) {
            nSelectedItemColor = ((IDynamicThemeSupport)activity).getColorForNormalCategory();
        } else {
            Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBindAdapter]No IDynamicThemeSupport");
        }                  

        mSelectedItemColor = context.getResources().getDrawable(R.drawable.common_preset_frame_rest);
        mSelectedItemColor.setColorFilter(nSelectedItemColor, PorterDuff.Mode.MULTIPLY);
        mSelectedItemColor2 = context.getResources().getDrawable(R.drawable.common_preset_frame_pressed);
        mSelectedItemColor2.setColorFilter(nSelectedItemColor, PorterDuff.Mode.MULTIPLY);
        
        // Cancels any pending 10020 and posts 10024, as the workers do when they finish. Rendering
        // is forced off for 500 ms, and message 5021 is posted with the same 500 ms delay.
        this.onRemoveMessage(10020);
        this.onPostMessage(10024, null, 0);
        RenderThread renderThread = mMainView.getRenderThread();
        if (renderThread != null){
            renderThread.requestForceDisableRenderingBeforeTimeMillis(500);
            this.onPostMessage(5021, null, 500);
        }
        
        // The orientation is cached for the strip's onDraw and for getView, which switch frame and
        // background by it.
        Configuration configuration = context.getResources().getConfiguration();
        mOrientation = configuration.orientation;
    }
    
    /**
     * Detaches the strip and the main view from the adapter before releasing the DeleteManager and
     * letting the base class unbind.
     */
    @Override
    public void onUnbindAdapter() {
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onUnbindAdapter] +  ");
        }
        
        mHorizontalListView.setAdapter(null);
        mIsBindAdapter = false;
        
        if(mMainView != null) {
            ((FullFilmView)mMainView).setMediaListIHT(null);
        }
        
        if(mDeleteMgr != null) {
            mDeleteMgr.release();
        }
        
        super.onUnbindAdapter();
        
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onUnbindAdapter] - ");
        }
    }
    
    @Override
    public  void onLeaveScene(){
        // Removes the camera position indicator, so a later showThumbnailList or
        // updateContinuousIndicator inflates a new one.
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onLeaveScene] + ");
        }

        if(mContinuousIndicator != null){
            ViewParent vparent = mContinuousIndicator.getParent();
            if(vparent != null &&  vparent instanceof ViewGroup){
                ((ViewGroup)vparent).removeView(mContinuousIndicator);
            }
            
            mContinuousIndicator = null;
        }
        
        super.onLeaveScene();
        
        if (DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onLeaveScene] - ");
        }
    }
    
    /* Adapter Change Notify Callback */
    @Override
    public void notifyDataSetChanged() {
        // Runs on each data change. It refreshes the control bars and the menu, rebuilds the strip
        // cache, clamps the selection and updates the indicator.
        super.notifyDataSetChanged();
        
        invalidateControlBars();
        
        mSceneControl.invalidateOptionsMenu();

        // refresh the thumbnail list and rebuild its bitmap cache
        mHorizontalAdapter.workaround_BurstAdapterDataSetChanged();
        // Clamping applies only when more than one frame remains: count 5 with selection 7 gives
        // 4, while with count 0 or 1 the index is left unchanged. An empty burst marks a direct
        // close and posts 5022.
        int nCount = mHorizontalAdapter.getCount();
        if ( mSelectedItem >= nCount) {
            if (nCount > 1) {
                mSelectedItem = nCount -1;
            }
        }
        if (nCount == 0) {
            mIsDirectClose = true;
            this.onPostMessage(5022, null, 0);
        }
        // The view and adapter are captured into finals so the thread works on the ones current at
        // this call. checkSetMediaListComplete_block blocks, so it runs on its own thread, and the
        // adapter's list data cache is released only after it returns.
        final FullFilmView view = mMainView;
        final MediaListAdapter adapter = mAdapter;
        Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Log.i(sceneIdentity(), "[notifyDataSetChanged] Start to wait: view: " + view);
                    if(view != null) {
                        view.checkSetMediaListComplete_block();
                    }
                    Log.i(sceneIdentity(), "[notifyDataSetChanged] Start to release: " + adapter);
                    if(adapter != null) {
                        adapter.releaseListDataCache();
                    }
                }
        });
        thread.start();
        
        updateContinuousIndicator();
    }

    /* Event Callback */
    @Override
    protected void onPostBackPressed() {
        // Back is ignored while an expand or best-shot task runs; otherwise 5022 is posted.
        super.onPostBackPressed();
        
        if(true == mIsExpanding) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onPostBackPressed]expanding...");
        } else if(true == mIsSettingBestShot) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onPostBackPressed]setting bestshot...");
        } else {
            this.onPostMessage(5022, null, 0);
        }
    }

    /**
     * Handles back from the action bar with the same guards as onPostBackPressed, but a camera
     * launch with PIN bypass posts 5023 instead of 5022.
     */
    public void onBack() {
        Log.d(sceneIdentity(), "onBack");
        if(true == mIsExpanding) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBack]expanding...");
        } else if(true == mIsSettingBestShot) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBack]setting bestshot...");
        } else {
            // from camera with pin code bypassed: go back to the camera
            if((true == mIsBypassPinCode) && (true == mIsComeFromCamera)) {
                this.onPostMessage(5023, null, 0);
            } else {
                this.onPostMessage(5022, null, 0);
            }
        }
    }
    
    /* update data information to footer */
	@Override
    public String onUpdateActionBarTitle(){
		
        // Returns an empty title when the activity or the resource lookup fails; the exception is
        // logged and swallowed.
        String strHeader = "";

        try{
            strHeader = mSceneControl.activityReference().getResources().getString(R.string.header_bar_burst_shots) ;
        }catch(Exception e){
            Log.e(sceneIdentity(), "[onUpdateActionBarTitle] Can not get activity!!");
            }

        return strHeader;

	}

    @Override
    public boolean onActionBackPressedOverride() {
        // Always consumes the action-bar back press and routes it through onBack.
        onBack();
        return true;
    }
    
    @Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		
		super.onPrepareOptionsMenu(menu); // there is still some logic in Scene Base
		// Every menu item is cleared, doSimulateScreenTouched is called for the current main-view
		// position, and false is returned.
		menu.clear();

		int position = mMainView.getSelectedItemPosition();

		doSimulateScreenTouched(position, true);
        return false;
	}
	
	@Override
	public String adapterIdentity(){
		
		return "AdapterBurstPhoto";
		
	}
	
    /**
     * Dispatches footer buttons by id; the ids match those added in onRefreshFooterBar. When the
     * customization disables burst editing and the burst is outside external storage, every
     * button, delete included, shows a toast instead.
     */
    @Override
    public void     onControlButtonClick(ControlButton<?> button) {
        
        if(mSceneControl == null) {
            Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][onControlButtonClick] mSceneControl is null ");
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        
        // if non-HTC settings are on, can not edit the item in non-external storage
        if(CustFeatureItem.disableContinuousShotFunction(activity) && this.isMediaNotInExternalStorage(mAdapter)) {
        	showUnableToEditToast(activity);
        	return;
        }
        
        switch(button.getId()){
        case 53: // best shot
            Log.d(sceneIdentity(), "onControlButtonClick:case ControlButtonID.BEST_SHOT");
            onBestShot();
            break;

        case 54: // cover
            Log.d(sceneIdentity(), "onControlButtonClick:case ControlButtonID.COVER");
            onCover();
            break;

        case 2: // delete
            if(activity == null) {
                Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onControlButtonClick] mSceneControl.activityReference() is null ");
                break;
            }
            if (Constants.DEBUG) {
                Log.d(sceneIdentity(), "onControlButtonClick:case ControlButtonID.DELETE " + mAdapter.getCount());
            }
            // Delete goes through a picker activity. The intent carries the collection, preselects
            // the URI of the frame at mSelectedItem, and asks for the best indicator unless
            // launched from the camera. The result returns as request 5009 in onActivityResult.
            Intent deleteBurst = new Intent("com.htc.album.ACTION_PICK_DELETE");
            Intent it = activity.getIntent();
            if(it != null) {
                String action = it.getAction();
                // Only the PIN-requiring camera actions add the background-kill extra; the bypass
                // actions do not.
                if("com.htc.album.action.VIEW_CONTINUOUS_SHOT_FROM_CAMERA".equals(action) || "com.htc.album.action.VIEW_SELFIE_FROM_CAMERA".equals(action)) {
                    deleteBurst.putExtra("key_enable_background_kill", true);
                }
            }

            Bundle bundle = new Bundle();
            bundle.putParcelable("collection_info", mAdapter.getCollection());

            GalleryMedia media = (GalleryMedia)mAdapter.getItem(mSelectedItem);
            if(media != null) {
                ArrayList<Uri> selectedList = new ArrayList<Uri>();
                selectedList.add(media.getUri());
                bundle.putParcelableArrayList("preselect_uris", selectedList);

            }

            bundle.putBoolean("is_show_best_indicator", !mIsComeFromCamera);
            deleteBurst.putExtras(bundle);
            deleteBurst.setType("*/*");
            try{
                activity.startActivityForResult(deleteBurst, 5009);
            }catch(Exception e){
                Log.w(sceneIdentity(), "[onControlButtonClick] exception: " + e);
            }

            // The fade transition is applied even if startActivityForResult threw, since that
            // exception is only logged.
            activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
            break;

        case 46: // expand
            Log.d(sceneIdentity(), "onControlButtonClick:case ControlButtonID.EXPAND");
            onExpandBurstShot();
            break;

        default:
            break;
        }
    }

    @Override
    public void onBubbleDismissed() {
        // Message 20028 is sent after a 2000 ms delay each time a bubble is dismissed.
        getHandler().sendEmptyMessageDelayed(20028, 2000);
    }

    /**
     * Best shot asks for confirmation first. OK runs doBestShot(true), which passes the
     * delete-others flag to the worker.
     */
    private void onBestShot() {
        Dialog dlg;
        
        if(true == mIsExpanding || true == mIsSettingBestShot) {
            Log.i(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onBestShot] expanding or setting best shot.");
            return;
        }
            
        dlg = showDialogBestShot();
        if(dlg != null) {
            dlg.show();
        }
    }
    
    /**
     * Set as cover skips the dialog and keeps the other frames by calling doBestShot(false).
     */
    private void onCover() {
        
        if(true == mIsExpanding || true == mIsSettingBestShot) {
            Log.i(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onCover] expanding or setting best shot.");
            return;
        }
            
        doBestShot(false);
    }
    
    /**
     * Returns null when the activity or the inflater is missing, so onBestShot then shows nothing.
     * The inflater is fetched only as a check; the dialog itself uses a plain message.
     */
    private Dialog showDialogBestShot() {
        Activity activity;
        HtcAlertDialog.Builder builder;
        HtcAlertDialog alertDialog;
        LayoutInflater inflater;
        
        alertDialog = null;
        
        if(mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][showDialogBestShot] mSceneControl or activityReference is null ");
            return null;
        }
        
        activity = mSceneControl.activityReference();
        
        builder = new HtcAlertDialog.Builder(activity);
        builder.setTitle(R.string.dialog_save_best_shot_title);
        
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if(inflater == null){
            Log.e(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][showDialogBestShot] Can't get LayoutInflater");
            return null;
        }
        
        builder.setMessage(R.string.dialog_save_best_shot_message);

        builder.setNegativeButton(
            R.string.gallery_comm_btn_cancel, 
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton){
                    dialog.dismiss();
                }
            });

        builder.setPositiveButton(
            R.string.gallery_comm_dl_ok, 
            new DialogInterface.OnClickListener(){
                @Override
                public void onClick(DialogInterface dialog, int whichButton){
                    doBestShot(true);
                    dialog.dismiss();
                }
            });

        alertDialog = HtcAlertDialogHelper.create(false, builder);
        return alertDialog;
    }

    /**
     * Starts SetBestWorker for the selected frame. Choosing the existing cover with bDeleteRest
     * false returns at once; with true it still runs, so the other frames can be removed.
     */
    private void doBestShot(boolean bDeleteRest) {
        GalleryMedia image = (GalleryMedia)mHorizontalAdapter.getItem(mSelectedItem);
        if(image == null) {
        	return;
        }

        if(true == image.isContinuousPhotoCover()) {
        	if(false == bDeleteRest) {                                   
        		// already the cover and the rest are kept: nothing to do
        		return;
        	}
        }

        if(true == mIsSettingBestShot) {
            if(DEBUG) {
                Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][doBestShot] is setting cover,return");
            }

            return;
        }

        // The flag is raised here on the calling thread, before execute, so a quick second tap is
        // rejected even before onPreExecute runs. SetBestWorker.onPostExecute clears it.
        mIsSettingBestShot = true;
        SetBestWorker setBest = new SetBestWorker(mAdapter, mHorizontalAdapter, this, mSceneControl, mSelectedItem);
        setBest.execute(new Boolean(bDeleteRest));
    }

    @Override
	protected void onScrollStateIDLE() {
		// Refreshes the camera position indicator whenever main-view scrolling settles.
		super.onScrollStateIDLE();
        
        updateContinuousIndicator();
	}

    /**
     * Rebuilds the footer. Best shot and delete are always added; cover and expand only when not
     * launched from the camera. The buttons are dimmed to alpha 0.4 under the same condition that
     * makes onControlButtonClick refuse them.
     */
    @Override
    public void onRefreshFooterBar(GalleryFooterBar footer) {
        Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onRefreshFooterBar] + ");

        if(mSceneControl == null) {
            Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onRefreshFooterBar]: mSceneControl is null");
            return;
        }

        ContextThemeWrapper themeContext = mSceneControl.activityReference();
        if(themeContext == null) {
            Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onRefreshFooterBar]: activity is null");
            return;
        }

        footer.clear();
        footer.setDividerEnabled(false);
        footer.addButton(themeContext, 0, 53, R.drawable.icon_btn_best_shot_dark, R.string.footer_bar_best_shot);
        if(!mIsComeFromCamera) {
            footer.addButton(themeContext, 0, 54, R.drawable.icon_btn_set_as_cover_dark, R.string.footer_bar_cover);
        }
        footer.addButton(themeContext, 0, 2, R.drawable.icon_btn_delete_dark, R.string.footer_bar_delete);
        if(!mIsComeFromCamera) {
            footer.addButton(themeContext, 0, 46, R.drawable.icon_btn_expand_dark, R.string.footer_bar_expand);
        }

        // dim the buttons when the burst can not be edited
        if(CustFeatureItem.disableContinuousShotFunction(themeContext) && this.isMediaNotInExternalStorage(mAdapter)) {
            footer.setButtonAlpha(0.4f);
        }
    }

    /**
     * Changes the burst's best shot off the UI thread. onPreExecute locks the adapter, and
     * doInBackground asks the burst list reached through frame 0 to check and apply the change,
     * then reloads the adapter. onPostExecute clears mIsSettingBestShot, commits the adapter
     * change, and then closes, refreshes the strip, or posts 5031.
     */
    private static class SetBestWorker extends AsyncTask<Boolean, Integer, Boolean> {

        long                  mBestFileId;
        boolean               mIsDeleteOther = false;
        MediaListAdapter      mAdapter;
        SceneLocalPhotoBurstShot           mScene;
        ISceneDisplayControl  mSceneControl;
        int                   mBestIndex;
        HorizontalAdapter     mHorizontalAdapter;

        public SetBestWorker(MediaListAdapter adapter, HorizontalAdapter horizontalAdapter, SceneLocalPhotoBurstShot scene, ISceneDisplayControl sceneControl, int index){
            mAdapter = adapter;
            mScene = scene;
            mSceneControl = sceneControl;
            mBestIndex = index;
            mHorizontalAdapter = horizontalAdapter;
        }

        @Override
        protected Boolean doInBackground(Boolean... params) {
            try {
                // The result is true except when checkSetBestShot refuses. A null adapter, frame
                // or container, or any exception, all end as true, so onPostExecute treats them as
                // success.
                mIsDeleteOther = params[0].booleanValue();

                if(mAdapter == null) {
                    Log.w("SceneLocalPhotoBurstShot", "[SetBestWorker]adapter is null.");
                    return true;
                }

                GalleryMedia image = (GalleryMedia)mAdapter.getItem(0);
                
                if(image == null) {
                    Log.w("SceneLocalPhotoBurstShot", "[SetBestWorker]image is null.");
                    return true;
                }

                ImageManager.BurstPhotoImageList burstPhotoImageList = (ImageManager.BurstPhotoImageList)image.getContainer();
                if(burstPhotoImageList == null) {   
                    Log.w("SceneLocalPhotoBurstShot", "[SetBestWorker]burstPhotoImageList is null.");
                    return true;
                }

                // mBestIndex is the selection captured at construction, so later taps on the strip
                // do not change which frame is applied.
                GalleryMedia newBestImage = (GalleryMedia)mAdapter.getItem(mBestIndex);

                if(false == burstPhotoImageList.checkSetBestShot(newBestImage, mIsDeleteOther)) {
                    return false;
                }

                // The id is stored before setBestShot so that onPostExecute can put it in the
                // scene bundle.
                mBestFileId = newBestImage.Id();

                burstPhotoImageList.setBestShot(newBestImage, mIsDeleteOther);

                if (mAdapter != null) {
                    mAdapter.reloadData();
                }

                if(mSceneControl != null) {
                    Context context = mSceneControl.activityReference();
                    if(context != null){
                        FastCameraImagePreviewHelper.instance().updateLastestInformation(context);
                    }
                }
            } catch(Exception e) {
                Log.e("SceneLocalPhotoBurstShot", "[SetBestWorker] fail: " + e.getMessage(), e);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Locks the adapter against updates while the burst list changes underneath it.
            mScene.lockAdapterIHT();
            mScene.onPostMessage(10020, 600);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // On success with delete-others, the adapter stays locked because the scene is leaving
            // via 5022. On success without it, the strip rebinds to show the new cover mark. On
            // refusal, 5031 opens the can-not-change-cover dialog through onMessage.
            boolean isSuccess = result;
            mScene.onRemoveMessage(10020);
            mScene.onPostMessage(10024);
            mIsSettingBestShot = false;
            boolean shouldDoUnlockAdapter = true;
            if (mAdapter != null) {
                mAdapter.checkCommitChange();
            }
            if(isSuccess) {
                // These entries tell the reader of mSceneBundle to reload its list and which image
                // id is now the best shot. The became-not-burst entry is added only when the other
                // frames were deleted.
                if(mScene.mSceneBundle != null) {
                    mScene.mSceneBundle.putBoolean("need_reload_list", true);
                    mScene.mSceneBundle.putLong("continuous_shot_key_expanded_image_id", mBestFileId);
                    }
                if(mIsDeleteOther) {
                    if(mScene.mSceneBundle != null) {
                        mScene.mSceneBundle.putBoolean("continuous_shot_key_became_not_burst", true);
                    }
                    mScene.onPostMessage(5022, null, 0);
                    shouldDoUnlockAdapter = false;
                } else {
                    mHorizontalAdapter.notifyDataSetInvalidated();
                }
            } else {
                mScene.onPostMessage(5031, null, 0);
            }
            if(shouldDoUnlockAdapter){
                mScene.unLockAdapterIHT();
            }
        }
    }

    /**
     * Splits the burst into separate photos off the UI thread, with the same lock, post and unlock
     * pattern as SetBestWorker. The best shot's id is read before expand() so it can be reported
     * afterwards. Success always posts 5022 and leaves the adapter locked; a refusal from
     * checkExpand posts 5032.
     */
    private static class ExpandWorker extends AsyncTask<Integer, Integer, Boolean> {

        MediaListAdapter      mAdapter;
        ISceneDisplayControl  mSceneControl;
        SceneLocalPhotoBurstShot           mScene;
        long                  mBestFileId;

        public ExpandWorker(MediaListAdapter adapter, ISceneDisplayControl sceneControl, SceneLocalPhotoBurstShot scene){
            mAdapter = adapter;
            mSceneControl = sceneControl;
            mScene = scene;
            mBestFileId = -1;
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            try {
                if(mAdapter == null) {
                    Log.w("SceneLocalPhotoBurstShot", "[expandBurstShot]adapter is null.");
                    return true;
                }

                GalleryMedia image = (GalleryMedia)mAdapter.getItem(0);
                if(image == null) {
                    Log.w("SceneLocalPhotoBurstShot", "[expandBurstShot]image is null.");
                    return true;
                }

                ImageManager.BurstPhotoImageList burstPhotoImageList = (ImageManager.BurstPhotoImageList)image.getContainer();
                if(burstPhotoImageList == null) {   
                    Log.w("SceneLocalPhotoBurstShot", "[expandBurstShot]burstPhotoImageList is null.");
                    return true;
                }

                if(false == burstPhotoImageList.checkExpand()) {
                    return false;
                }

                GalleryMedia img = burstPhotoImageList.getMediaAt(burstPhotoImageList.getBestShotIndex());
                if(img != null) {
                    mBestFileId = img.Id();
                }

                burstPhotoImageList.expand();

                if(mSceneControl != null) {
                    Context context = mSceneControl.activityReference();
                    if(context != null){
                        FastCameraImagePreviewHelper.instance().updateLastestInformation(context);
                    }
                }
            } catch(Exception e) {
                Log.e("SceneLocalPhotoBurstShot", "[expandBurstShot] fail: " + e.getMessage(), e);
            }
            return true;
        }

        @Override
        protected void onPreExecute() {
            // Raised in onPreExecute on the UI thread and cleared in onPostExecute, so the guard
            // covers the whole run.
            mIsExpanding = true;
            mScene.lockAdapterIHT();
            mScene.onPostMessage(10020, 600);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            boolean isSuccess = result;
            mScene.onRemoveMessage(10020);
            mScene.onPostMessage(10024);
            mIsExpanding = false;
            boolean shouldDoUnlockAdapter = true;
            if(isSuccess) {
                // Bundle entries are written only when a best-shot id was found. With mBestFileId
                // at -1 the scene still posts 5022 but passes no reload hints.
                if(mScene.mSceneBundle != null && mBestFileId != -1) {
                    mScene.mSceneBundle.putBoolean("continuous_shot_key_became_not_burst", true);
                    mScene.mSceneBundle.putLong("continuous_shot_key_expanded_image_id", mBestFileId);
                    mScene.mSceneBundle.putBoolean("need_reload_list", true);
                }
                mScene.onPostMessage(5022, null, 0);
                shouldDoUnlockAdapter = false;
            } else {
                mScene.onPostMessage(5032, null, 0);
            }
            if(shouldDoUnlockAdapter){
                mScene.unLockAdapterIHT();
            }
        }
    }

    /**
     * Asks for confirmation unless the user earlier ticked the do-not-ask box; the preference
     * defaults to asking.
     */
    private void onExpandBurstShot() {
        if(true == mIsExpanding || true == mIsSettingBestShot) {
            Log.i(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onExpandBurstShot] expanding or setting best shot.");
            return;
        }
        
        if(getAskExpand(true) == true) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onExpandBurstShot] Ask Expand");
            showDialogAskExpand();
        } else {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onExpandBurstShot] no Ask Expand");
            doExpand();
        }
    }

    /**
     * Both lock helpers only log, and change nothing, when there is no adapter.
     */
    private void lockAdapterIHT(){
        if(mAdapter == null){
            Log.w(sceneIdentity(), "[lockAdapterIHT] adapter is null");
            return;
        }

        mAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_LOCK, false);
        Log.d(sceneIdentity(), "[lockAdapterIHT]done");

    }
    private void unLockAdapterIHT(){
        if(mAdapter == null){
            Log.w(sceneIdentity(), "[unLockAdapterIHT] adapter is null");
            return;
        }

        mAdapter.setLockUpdate(MediaListAdapter.LOCK_PURPOSE_NONE, true);
        Log.d(sceneIdentity(), "[unLockAdapterIHT]done");

    }

   
    /**
     * Each call creates a new ExpandWorker, because an AsyncTask can execute only once.
     */
    private void doExpand() {
        Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][doExpand]+");

        if(mSceneControl == null || mAdapter == null) {
            Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][doExpand] mSceneControl or mAdapter is null ");
            return;
        }
        
        mExpandWorker = new ExpandWorker(mAdapter, mSceneControl, this);
        mExpandWorker.execute();
    }

    private boolean getAskExpand(boolean bDefault) {
        Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][getAskExpand]+");

        // Reads the stored choice, falling back to bDefault when the key has never been written.
        boolean bAsk = mPrefs.getBoolean("continuous_shot_ask_expand_setting", bDefault);

        if(Constants.DEBUG) {
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][getAskExpand] default:" + bAsk);
        }
        return bAsk;
    }

    private boolean putAskExpand(boolean value) {
        Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][putAskExpand]+");

        // apply() writes asynchronously, and the method always returns true.
        SharedPreferences.Editor editor = mPrefs.edit();
        editor.putBoolean("continuous_shot_ask_expand_setting", value);
        editor.apply();

        return true;
    }

    /**
     * Shows the expand confirmation with an unchecked checkbox. A single checkboxDialogListener
     * tracks the checkbox and handles the buttons, so onConfirm and onCancel see the tick state.
     */
    private void showDialogAskExpand() {
        Activity activity;
        
        if(mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][showDialogAskExpand] mSceneControl or activityReference is null ");
            return;
        }
        
        activity = mSceneControl.activityReference();
        
        HtcDialogManager.DLG_CUSTOM_VIEW dialog = new HtcDialogManager.DLG_CUSTOM_VIEW();
        checkboxDialogListener dialogListener = new checkboxDialogListener();

        dialog.setCheckbox(true, false,
                           activity.getResources().getString(R.string.dialog_continuous_shot_expand_no_ask_message),
                           dialogListener);

        dialog.setCallback(dialogListener);

        dialog.setTitle(activity.getResources().getString(R.string.dialog_continuous_shot_expand_title));
        dialog.enableConfirmButton(true);
        dialog.enableCancelButton(true);
        dialog.setMessageBody(R.string.dialog_continuous_shot_expand_message);

        dialog.show(activity.getFragmentManager(), "");
    }

    /**
     * Attaches the strip on first use, re-applies its layout for the current orientation on every
     * call, and toggles the strip, control view and camera indicator. The toggle part is skipped
     * when isShow equals mIsShowThumbListView, but layout and indicator text are refreshed every
     * time.
     */
    @Override
    protected void showThumbnailList(boolean isShow) {
        if(mHorizontalListView == null){
            if(Constants.DEBUG) {
                Log.d(sceneIdentity(), "[showThumbnailList] no mHorizontalListView isShow=" + isShow);
            }
            return;
        }

        if(mSceneControl == null || mSceneControl.activityReference() == null) {
            Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][showThumbnailList] mSceneControl or "
                                  + " activityReference is null ");
            return;
        }
        
        if(Constants.DEBUG) {
            Log.d(sceneIdentity(), "[showThumbnailList] isShow=" + isShow);
        }

        Context context = mSceneControl.activityReference().getApplicationContext();

        if(context == null) {
            return;
        }

        int ori = context.getResources().getConfiguration().orientation;
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) mHorizontalListView.getLayoutParams();
        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;

        // The height fits one thumbnail plus the vertical margin on both sides: grid 150 and
        // margin 12 give 174.
        lp.height = LayoutConstants.getContinuousShotDimensionGrid(context)
		+ LayoutConstants.getContinuousShotVerticalMargin(context) * 2;
            
        // apply relative layout to mHorizontalListView
        if (mHorizontalListViewParent == null) {
            // create HorizontalListViewParent because we need to use
            // relative layout
            mHorizontalListViewParent = new RelativeLayout(context);
            if (mHorizontalListViewParent == null) {
                Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][showThumbnailList] mHorizontalListViewParent is null ");
                return;
            }

            AnimationHelper.enableAutomaticAppearingAnimation(context, mHorizontalListViewParent);

            if (mSceneControl.controlView() == null) {
                Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][showThumbnailList] mSceneControl.controlView() is null ");
                return;
            }

            mSceneControl.controlView().addView(mHorizontalListViewParent);
        }

        RelativeLayout.LayoutParams lpParent = (RelativeLayout.LayoutParams) mHorizontalListViewParent.getLayoutParams();
        if (lpParent == null) {
            Log.w(sceneIdentity(), "[HtcAlbum][SceneLocalPhotoZoeFrames][showThumbnailList] LayoutParams is null ");
            return;
        }

        // place the list relative to the footer bar container
        ControlBarContainer footer;
        footer = getFooterContainer();
        if (footer != null) {
            // addRule with 0 removes a rule, so the rules of the other orientation are cleared.
            // Portrait stacks the strip above the footer; landscape puts it left of the footer and
            // pins it to the bottom.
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

        lpParent.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        // On first attachment the strip starts hidden if requested, and showControlView is called
        // right away. Later calls only relayout for the new rules.
        if (mHorizontalListView.getParent() == null) {
            mHorizontalListViewParent.addView(mHorizontalListView);
            if (isShow == false) {
                mHorizontalListView.setVisibility(View.GONE);
            }

            this.showControlView(isShow);
        } else {
            mHorizontalListView.requestLayout();
        }

            
            // PIN-requiring camera launches also get the position indicator at the control view's
            // top-left. Its text comes from onUpdateActionBarSecondaryTitle here and from
            // getSelectedPosSubtitle in updateContinuousIndicator.
            if((true == mIsComeFromCamera) && (false == mIsBypassPinCode)) {
                

                if(mSceneControl == null || mSceneControl.controlView() == null) {
                    Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][showThumbnailList] mSceneControl or controlView is null ");
                    return;
                }

                ViewGroup root = mSceneControl.controlView();
                if(mContinuousIndicator == null) {

                    mContinuousIndicator = (ViewGroup)mSceneControl.activityReference().getLayoutInflater().inflate(R.layout.specific_gallery_burst_indicator, root, false);
                    mContinuousIndicator.setClickable(true);
                }
                
                RelativeLayout.LayoutParams lpIndicator = (RelativeLayout.LayoutParams) mContinuousIndicator.getLayoutParams();
                lpIndicator.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                lpIndicator.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                if (mContinuousIndicator.getParent() == null) {
                    root.addView(mContinuousIndicator, lpIndicator);
                    if(isShow == false) {
                        mContinuousIndicator.setVisibility(View.GONE);
                    }
                } else {
                    mContinuousIndicator.requestLayout();
                }
                TextView textView = (TextView)mContinuousIndicator.findViewById(R.id.burst_indicator_textview);
                textView.setText(this.onUpdateActionBarSecondaryTitle());
            }

            if (isShow == mIsShowThumbListView)
                return;

            // check is in visible range
            int iFirstVisible = mHorizontalListView.getFirstVisiblePosition();
            int iLastVisible = mHorizontalListView.getLastVisiblePosition();
            // When showing, the decode window is recentred if the selection lies outside the
            // visible rows, for example visible rows 0 to 6 with selection 20.
            if ((true == isShow)
                && ((iFirstVisible > mSelectedItem) || (mSelectedItem > iLastVisible))) {
                this.resetListViewVisibleRange();
            }
            
            if (true == isShow) {
                mHorizontalListView.setVisibility(View.VISIBLE);
            } else {
                mHorizontalListView.setVisibility(View.GONE);
            }

            this.showControlView(isShow);
            
            if((true == mIsComeFromCamera) && (false == mIsBypassPinCode)) {
                if(mContinuousIndicator != null){
                    if(isShow == true) {
                        mContinuousIndicator.setVisibility(View.VISIBLE);
                    } else {
                        mContinuousIndicator.setVisibility(View.GONE);
                    }
                }
            }
            // The state is recorded before the strip rebinds; invalidating makes getView redraw
            // highlights and thumbnails for the new visibility.
            mIsShowThumbListView = isShow;
            if(mHorizontalAdapter != null) {
                mHorizontalAdapter.notifyDataSetInvalidated();
            }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onActivityResult] + ");

        // Only RESULT_OK results with a live activity are handled. Request 5009 is the delete
        // picker started from onControlButtonClick; 8704 is passed with mShareIntent to
        // MenuManager.doShareMultiMedia.
        if(resultCode != Activity.RESULT_OK) {
            return;
        }
        
        if(mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        
        Activity activity = mSceneControl.activityReference();
        
        switch(requestCode){
           // result of the delete picker: close the scene or reload the burst
           case 5009:{
               if(data != null) {
                    Bundle extra = data.getExtras();
                    if(extra != null) {
                        int messageID = 0;

                        boolean bCanNotDelete = extra.getBoolean("return_can_not_delete", false);
                        
                        // number of burst items left after deleting
                        int nCount = extra.getInt("return_delete_result", 0);

                        long	newCoverId = extra.getLong("continuous_shot_key_expanded_image_id",-1L);
                        // A refused delete posts the 5033 error dialog, and a camera launch posts
                        // 5022. One or no frame left gives a direct close with bundle hints and
                        // 5022, with deleted-all true for 0 and false for 1. Otherwise, for
                        // example with 3 left, no message is posted and the adapter is told to
                        // reload with the new cover id.
                        if(bCanNotDelete) {
                            messageID = 5033;
                        } else {
                            if(true == mIsComeFromCamera) {
                                messageID = 5022;
                            } else {
                                if(nCount <= 1) {
                                    mIsDirectClose = true;
                                    if(mSceneBundle != null) {
                                        mSceneBundle.putLong("continuous_shot_key_expanded_image_id", newCoverId);
                                        mSceneBundle.putBoolean("need_reload_list", true);
                                        mSceneBundle.putBoolean("continuous_shot_key_became_not_burst", true);
                                        mSceneBundle.putBoolean("continuous_shot_key_deleted_all", (nCount==0) ? true : false);
                                    }
                                    messageID = 5022;
                                }
                            }

                        }
                        Log.d2(sceneIdentity(),"[burstupdate] newCoverId after delete = ", newCoverId);

                        if(messageID != 0) {
                            this.onPostMessage(messageID, null, 0);
                        } else {
                            MediaListAdapter adapter = mAdapter;
                            if(adapter != null) {
                                mSceneBundle.putLong("continuous_shot_key_expanded_image_id", newCoverId);
                                mSceneBundle.putBoolean("need_reload_list", true);
                                adapter.setObservedDataChange();
                            }
                        }
                    }
                }
            }
            break;
            
            case 8704:
                {
                    MenuManager.doShareMultiMedia(activity, mShareIntent, data);
                }
                break;

            default:
                break;
        }
        
        Log.d(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][RotateListener][onActivityResult] - ");
    }
    
    @Override
    public boolean onMessage(Message message){
        // The three refusal codes open error dialogs; every other message goes to the base scene,
        // and its handled result is returned.
        boolean handled = true;
        
        switch(message.what) {
        
            case 5032: // can not expand
            {
                this.onShowErrorMessage(message);
                break;
            }
            
            case 5031: // can not change cover
            {
                this.onShowErrorMessage(message);
                break;
            }
            
            case 5033: // can not delete cover
            {
                this.onShowErrorMessage(message);
                break;
            }
            
            default: 
            {
                handled = super.onMessage(message);
                break;
            }
            
            
        }
        
        return handled;
    }
    
    /**
     * Maps each refusal code to a title and message string. An unknown code leaves both null and
     * shows nothing.
     */
    private void onShowErrorMessage(Message message) {
        Activity activity;
        Context context;
        HtcDialogFragment errorDialog;
        String errorTitle, errorMessage;
        
        if(message == null || mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        
        context = mSceneControl.activityReference();
        activity = mSceneControl.activityReference();
        errorTitle = null;
        errorMessage = null;
        
        switch(message.what) {
        
            case 5032:
            {
                errorTitle = context.getString(R.string.dialog_continuous_shot_error_title_can_not_expand);
                errorMessage = context.getString(R.string.dialog_continuous_shot_error_message_can_not_expand);
                break;
            }
                
            case 5031:
            {
                errorTitle = context.getString(R.string.dialog_continuous_shot_error_title_can_not_change_cover);
                errorMessage = context.getString(R.string.dialog_continuous_shot_error_message_can_not_change_cover);
                break;
            }
                
            case 5033:
            {
                errorTitle = context.getString(R.string.dialog_continuous_shot_error_title_can_not_delete_cover);
                errorMessage = context.getString(R.string.dialog_continuous_shot_error_messagee_can_not_delete_cover);
                break;
            }
            
            default:
            {
                break;
            }
            
        }
        
        if(errorTitle != null && errorMessage != null) {
            errorDialog = new HtcDialogManager.DLG_MESSAGE(errorTitle, errorMessage);
            if(errorDialog != null) {
                errorDialog.show(activity.getFragmentManager(), sceneIdentity());
            }
        }
    }

    @Override
    protected void doLaunchDMC(Activity activity, String renderer, GalleryMedia media, GalleryCollection collection){
        // Passes the frame id, cast to int, to the DLNA burst launcher, then leaves this scene.
        DLNAHelper.launchBurstShotDMC(activity, renderer, (int) media.Id(), collection);
        this.gotoPrevious();
    }
    
    /**
     * Centres a decode window of about 100 items on the selection and scrolls the strip to it.
     * With visible rows 10 to 16, half is 3: selection 60 gives first 7 and last 107, clamped to
     * 79 for 80 frames. Selection 20 gives first 0 and last 100.
     */
    public void resetListViewVisibleRange() {
        if(mHorizontalAdapter == null || mHorizontalListView == null) {
            return;
        }
        
        int half = (mHorizontalListView.getLastVisiblePosition() - mHorizontalListView.getFirstVisiblePosition()) / 2;
        int first = mSelectedItem - half - 50;
        
        if(first < 0) {
            first = 0;
        }
        
        int last = first + 100;
        
        if(last >= mHorizontalAdapter.getCount()) {
            last = mHorizontalAdapter.getCount() - 1;
        }
        
        mHorizontalAdapter.setVisibleRange(first, last);
        
        mHorizontalListView.setSelection(mSelectedItem);
    }
    
    /**
     * Scrolls just enough to bring the selected thumbnail fully in. A row past the right edge is
     * placed with its left at list width minus item width (1080 and 200 give 880). A row further
     * left than the negative horizontal margin is placed at that margin. A selection with no child
     * view is left alone.
     */
    private void setSelectedItemToVisible() {
        Log.d(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][setSelectedItemToVisible] + ");

        if(mHorizontalListView == null) {
            Log.d(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][setSelectedItemToVisible] mHorizontalListView is null ");
            return;
        }
        
        View view = mHorizontalListView.getChildAt(mSelectedItem - mHorizontalListView.getFirstVisiblePosition());
        
        if(view == null) {
            Log.d(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][setSelectedItemToVisible] mSelectedItem is null ");
            return;
        }
        
        if(mSceneControl == null || mSceneControl.activityReference() == null) {
            return;
        }
        
        Context context = mSceneControl.activityReference().getApplicationContext();
        
        int screen_width = getListViewWidth();
        
        if (view.getRight() > screen_width) {
            mHorizontalListView.setSelectionFromLeft(mSelectedItem, screen_width - LayoutConstants.getContinuousShotItemWidth(context));
        }

        if (view.getLeft() < LayoutConstants.getContinuousShotHorizontalMargin(context) * -1 ) {
            mHorizontalListView.setSelectionFromLeft(mSelectedItem, LayoutConstants.getContinuousShotHorizontalMargin(context) * -1);
        }
    }

    /**
     * Width of the strip's parent, or 0 until showThumbnailList has created it.
     */
    public int getListViewWidth() {
        int nWidth = 0;
        
        if (mHorizontalListViewParent != null) 
            nWidth = mHorizontalListViewParent.getWidth();
        
        return nWidth;
    }
    
    /**
     * Compares the current cover with mOldBestShot. No adapter or a direct close gives false, and
     * an unrecorded old id gives true. Otherwise the first cover in the adapter decides: the same
     * id gives false, another id true, and no cover at all true.
     */
    public boolean isBestShotChanged() {
        if(mAdapter == null) {
            return false;
        }
        
        if(mOldBestShot == -1) {
            return true;
        }
        
        boolean bBestShotChanged = true;
        
        if(mIsDirectClose == false) {
            int count = mAdapter.getCount();
            for (int i = 0; i < count; i++) {
                GalleryMedia media = (GalleryMedia)mAdapter.getItem(i);
                if ((media != null) && (media.isContinuousPhotoCover())) {
                    if (mOldBestShot == media.Id()) {
                        bBestShotChanged = false;
                    }

                    break;
                }
            }
        } else {
            return false;
        }
            
        return bBestShotChanged;
    }
    
    /**
     * When the cover changed, rendering is held off for 1000 ms before leaving, as in
     * gotoFullscreen.
     */
    @Override
    protected void  gotoPrevious(){
        if(isBestShotChanged() == true) {
            RenderThread renderThread = mMainView.getRenderThread();
            if (renderThread != null) {
                renderThread.requestForceDisableRenderingBeforeTimeMillis(1000);
            }
        }
        super.gotoPrevious();
    }

    @Override
    protected void gotoFullscreen() {
        if(isBestShotChanged() == true) {
            RenderThread renderThread = mMainView.getRenderThread();
            if (renderThread != null) {
                renderThread.requestForceDisableRenderingBeforeTimeMillis(1000);
            }
        }
        super.gotoFullscreen();
    }

    /**
     * Only PIN-requiring camera launches show the indicator, which is inflated and added on first
     * use. The text becomes position over photo count, for example 3/10 for selection 2 of ten
     * photos. Exceptions are logged.
     */
    public void updateContinuousIndicator(){
        if((mIsComeFromCamera == false) || (true == mIsBypassPinCode)) {
            return;
        }
        
        if(mSceneControl != null && mSceneControl.controlView() != null){
            try{
                
                ViewGroup root = mSceneControl.controlView();
                if(mContinuousIndicator == null){
                    mContinuousIndicator = (ViewGroup)mSceneControl.activityReference().getLayoutInflater().inflate(R.layout.specific_gallery_burst_indicator, root, false);
                    root.addView(mContinuousIndicator);
                }
                TextView textView = (TextView)mContinuousIndicator.findViewById(R.id.burst_indicator_textview);
                if(textView != null){
                    textView.setText(getSelectedPosSubtitle());
                }
            }catch(Exception e){
                Log.w(sceneIdentity(), "[HtcAlbum][" + sceneIdentity() + "][updateContinuousIndicator] error:" + e.getMessage());
            }
        }else{
            Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][updateContinuousIndicator] mSceneControl or "
                                  + " controlView is null ");
        }
    }
    
    /**
     * DLNA is offered only outside camera launches and only before any expand has been started.
     */
    @Override
    public boolean supportDLNA() {
        return !this.mIsComeFromCamera && mExpandWorker == null;
    }
    
    @Override
    public boolean requestFooterBar()
    {
        // not show footer bar for secure camera.
        return mIsBypassPinCode ? false:super.requestFooterBar();
    }

    /**
     * Thumbnail strip that paints its own background by orientation. Portrait gets a translucent
     * fill with a divider along the top; landscape gets a background band, as tall as the portrait
     * footer, along the bottom. Drawables and padding are loaded once in the constructor.
     */
    public class BurstHBouncingListView extends CrabWalkView {
        private Context mContext = null;
        private NinePatchDrawable npDivider = null;
        private NinePatchDrawable npBgLandscape = null;
        private int horizontalListViewPadding = 0;

        public BurstHBouncingListView(Context context) {
            super(context);
            mContext = context;

            if(mContext != null && mContext.getResources() != null) {
                npDivider = (NinePatchDrawable)mContext.getResources().getDrawable(R.drawable.common_b_div);
                npBgLandscape = (NinePatchDrawable)mContext.getResources().getDrawable(CustSkinnable.getDrawable_App_Background_Down_Full());

                // Top and bottom padding is the vertical margin minus the thumbnail padding; for
                // example, margin 12 and padding 4 give 8 above and below.
                horizontalListViewPadding = LayoutConstants.getContinuousShotVerticalMargin(mContext) - LayoutConstants.getContinuousShotPadding(mContext);
            }
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // If the drawables failed to load, nothing is drawn, not even super.onDraw.
            if(mContext != null && npDivider != null && npBgLandscape != null) {
                int nTopDivider = LayoutConstants.getContinuousShotTopDivider(mContext);

                if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    this.setBackgroundColor(Color.parseColor("#99000000"));
                    // The divider spans the full width from the top edge, with the height from
                    // getContinuousShotTopDivider, and is drawn at alpha 153 of 255.
                    npDivider.setBounds(0, 0, this.getWidth(), nTopDivider);
                    npDivider.setAlpha(153);
                    npDivider.draw(canvas);
                }
                else {
                    this.setBackgroundColor(Color.TRANSPARENT);
                    int listViewHeight = this.getHeight();
                    int listViewWidth = this.getWidth();
                    int portraitFooterheight = LayoutConstants.getHtcFooterHeightPort(mContext);

                    // The band starts one footer height above the bottom. A strip not taller than
                    // the footer height (top of 0 or less), or of zero width, gets no band.
                    int top = listViewHeight - portraitFooterheight;
                    if((top > 0) && (listViewWidth > 0)) {
                        npBgLandscape.setBounds(0, top, listViewWidth, listViewHeight);
                        npBgLandscape.draw(canvas);
                    }
                }

                // Padding is re-applied on each draw, before the list content is drawn.
                this.setPadding(0, horizontalListViewPadding, 0, horizontalListViewPadding);

                super.onDraw(canvas);
            }
        }
    }

    /**
     * Feeds the thumbnail strip from the scene's MediaListAdapter. Thumbnails come from a
     * position-keyed SoftReference cache; a miss shows a placeholder and queues a decode on a
     * private IterationTaskThread, whose onTaskEnd stores the bitmap. A second map from identifier
     * to position lets the cache follow frames when positions shift after a data change.
     */
    private class HorizontalAdapter<IMediaDate> extends BaseAdapter implements AbsCrabWalkView.OnScrollListener, IterationTask.TaskCallbackListener {
        private Context mContext;
        private MediaListAdapter mBurstAdapter;
        private AbsCrabWalkView mListView2;
        private SparseArray<SoftReference<Bitmap>> mBitmapCache;
        private HashMap<String, Integer> mBitmapCacheIdentifier;
        private IterationTaskThread mIterationTaskThread;
        private LayoutInflater mInflater;

        HorizontalAdapter(Context context, MediaListAdapter adapter, AbsCrabWalkView parentView) {
            if(context == null || adapter == null) {
                // Fails fast when the context or the source adapter is missing, because every
                // getter delegates to mBurstAdapter.
                throw new RuntimeException("Can't init HorizontalAdapter: context=" + context + ", adapter=" + adapter);
            }
            
            mContext = context;
            mBurstAdapter = adapter;
            mListView2 = parentView;
            mBitmapCache = new SparseArray<SoftReference<Bitmap>>();
            mBitmapCacheIdentifier = new HashMap<String, Integer>();
            mIterationTaskThread = new IterationTaskThread("HorizontalAdapter");
            
            // The decode thread starts as soon as the adapter exists and runs until release().
            mIterationTaskThread.setPriority(5);
            mIterationTaskThread.beginThread();

            mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * The scene pauses decoding in onPause and resumes it in onResume, in both cases only
         * while the strip is visible.
         */
        public void enableThumbnailDecode(boolean isEnable) {
            if(true == isEnable) {
                mIterationTaskThread.resumeThread();
            } else {
                mIterationTaskThread.pauseThread();                
            }
        }

        public void release() {
            mIterationTaskThread.release();
        }

        /**
         * Rows are invalidated first, then pending decodes are cancelled because they carry old
         * positions, and finally the cache is re-keyed to the new positions.
         */
        public void workaround_BurstAdapterDataSetChanged() {
            super.notifyDataSetChanged();
            
            mIterationTaskThread.cancelAllTask(); 
            restoreNewCacheList();
        }
        
        /**
         * The key joins path, date taken and size, with any _COVER marker removed, so a frame
         * keeps one key whether or not its file name carries the marker. For example, path
         * x_COVER.jpg, date 1000 and size 2048 give x.jpg_1000_2048.
         */
        private String makeIdentifier(IMediaData media) {
            String filepath = media.getDisplayImageFilePath();
            if(filepath != null && filepath.contains("_COVER")){
                filepath = filepath.replace("_COVER", "");
            }
            String dateTaken = String.valueOf(media.getDateTaken());
            String size = String.valueOf(media.getSize());
            
            StringBuffer sb = new StringBuffer();
            sb.append(filepath);
            sb.append("_");
            sb.append(dateTaken);
            sb.append("_");
            sb.append(size);
            
            String identifier = sb.toString();
            return identifier;
        }
        
        /**
         * Re-keys cached bitmaps to the new positions of the rows currently visible and drops all
         * others. If frame A was cached at position 5 and sits at 4 after a deletion, its bitmap
         * moves to key 4. Returns early, keeping the old cache, when the source, either map or the
         * list is missing or empty.
         */
        private void restoreNewCacheList() {
            if( (mBurstAdapter == null) || (mBurstAdapter.getCount() == 0) ||
                (mBitmapCache == null) || (mBitmapCache.size() == 0) ||
                (mBitmapCacheIdentifier == null) || (mBitmapCacheIdentifier.size() == 0) ||
                (mListView2 == null)){
                return;
            }
            
            int count = mBurstAdapter.getCount();
            int firstVisiblePosition = mListView2.getFirstVisiblePosition();
            int lastVisiblePosition = mListView2.getLastVisiblePosition();
            
            // The visible range is clamped to the new item count, which may have shrunk.
            if(firstVisiblePosition < 0){
                firstVisiblePosition = 0;
            }
            
            if(lastVisiblePosition > (count-1)) {
                lastVisiblePosition = count-1;
            }
            
            SparseArray<SoftReference<Bitmap>> newBitmapCache   = new SparseArray<SoftReference<Bitmap>>();
            HashMap<String, Integer> newBitmapCacheFilePath = new HashMap<String, Integer>();
            
            for(int i=firstVisiblePosition; i<=lastVisiblePosition; i++){
                GalleryMedia media = (GalleryMedia)mBurstAdapter.getItem(i);
                if(media == null){
                    continue;
                }
                
                String identifier = makeIdentifier(media);
                Object value = mBitmapCacheIdentifier.get(identifier);
                if(value instanceof Integer){
                    int cacheIndex = (Integer)value;
                    if(cacheIndex >= 0){
                        SoftReference<Bitmap> sf = mBitmapCache.get(cacheIndex);
                        if(cacheIndex >= newBitmapCacheFilePath.size()){
                            newBitmapCache.append(i, sf);
                        }
                        else{
                            newBitmapCache.put(i, sf);
                        }
                        
                        newBitmapCacheFilePath.put(identifier, i);
                    }
                }
            }
            
            mBitmapCache = newBitmapCache;
            mBitmapCacheIdentifier = newBitmapCacheFilePath;
        }

        @Override
        public int getCount() {
            return mBurstAdapter.getCount();
        }

        @Override
        public Object getItem(int position) {
            return mBurstAdapter.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // Positions double as ids, so an id follows the position, not the frame, across data
            // changes.
            return position;
        }

        /**
         * Builds or reuses a row, sizes its layers, sets spacing, picks a cached bitmap or queues
         * a decode, marks selection and cover, and applies rotation.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int continuousShotPadding = LayoutConstants.getContinuousShotPadding(mContext);
            
            // new a view
            if(convertView == null) {
                // Layer sizes are set only when a row is inflated; recycled rows keep them. The
                // two selection backgrounds are larger by twice the padding, so grid 150 and
                // padding 4 give 158.
                convertView = mInflater.inflate(R.layout.specific_gallery_burst_shot_image_item, null);

                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutConstants.getContinuousShotDimensionGrid(mContext),
                                                             LayoutConstants.getContinuousShotDimensionGrid(mContext));
                RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(LayoutConstants.getContinuousShotDimensionGrid(mContext) + continuousShotPadding * 2,
                                                              LayoutConstants.getContinuousShotDimensionGrid(mContext) + continuousShotPadding * 2);

                ImageView imageViewBG = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_bg);
                imageViewBG.setLayoutParams(lp2);

                ImageView imageViewBG2 = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_bg2);
                imageViewBG2.setLayoutParams(lp2);

                ImageView imageViewFrame = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_frame);
                imageViewFrame.setLayoutParams(lp);

                ImageView imageView = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview);
                imageView.setLayoutParams(lp);

                View imageViewHightlight = convertView.findViewById(R.id.burst_shot_image_item_imageview_highlight);
                imageViewHightlight.setLayoutParams(lp);
                imageViewHightlight.setBackground(CustHtcStyleable.getDrawableGridViewSelector(mContext));
            }

            // find views
            ImageView imageView = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview);
            ImageView imageViewFrame = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_frame);
            ImageView imageViewBG = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_bg);
            ImageView imageViewBG2 = (ImageView) convertView.findViewById(R.id.burst_shot_image_item_imageview_bg2);

            // calculate spacing for image view
            int continuousShotHorizontalMargin = LayoutConstants.getContinuousShotHorizontalMargin(mContext) - continuousShotPadding * 2;
            // Each row gets the margin minus twice the padding on its left, and the last row also
            // on its right, so the strip ends with the gap it starts with. Margin 16 and padding 4
            // give 8.
            if(position == (this.getCount() - 1)) {
                convertView.setPadding(continuousShotHorizontalMargin, 0, continuousShotHorizontalMargin, 0);
            } else {
                convertView.setPadding(continuousShotHorizontalMargin, 0, 0, 0);
            }

            // use frame background according to orientation
            if(mOrientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait rows have no frame; landscape rows use the burst frame drawable.
                imageViewFrame.setBackground(null);
            } else {
                imageViewFrame.setBackgroundResource(R.drawable.gallery_burst_frame);
            }

            // find cache bitmap 
            Bitmap bitmap = null;
            SoftReference<Bitmap> sf = mBitmapCache.get(position);

            if(sf != null) {
                bitmap = sf.get();
            }

            // if there is bitmap, use it, else show general default bitmap and add the image to queue in order to decode it
            if(bitmap != null) {
                imageView.setImageBitmap(bitmap);
            } else {
                // On a miss, the placeholder is shown and a push-type decode for this position is
                // queued. It is sized to the square grid and tagged with the identifier that
                // restoreNewCacheList looks up.
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                imageView.setImageResource(CustSkinnable.getDrawable_CommonPhotoFrame());
                IMediaData mediaItem = mBurstAdapter.getItem(position);
                if(mediaItem != null){
                    CacheItem tempItem = new CacheItem(CacheItem.IOTYPE.PUSH ,
                            10,
                            mediaItem.getDisplayImageFilePath(),
                            mediaItem.getDateModified(),
                            (int) mediaItem.getSize(),
                            position,
                            null);

                    tempItem.mSubIndex = 0;
                    tempItem.mSourceType = mediaItem.getDecoderType();
                    tempItem.mimeType = mediaItem.getMediaMimeType();
                    tempItem.mInputStream = mediaItem.getDisplayImageInputStream();
                    tempItem.mParcelFileDescriptor = mediaItem.getDisplayImageParcelFileDescriptor();
                    tempItem.mUri = mediaItem.getDisplayImageUri();
                    tempItem.mTargetHeight = LayoutConstants.getContinuousShotDimensionGrid(mContext);
                    tempItem.mTargetWidth = LayoutConstants.getContinuousShotDimensionGrid(mContext);
                    tempItem.mIdentifier = this.makeIdentifier(mediaItem);

                    IterationDecodeTask task = new IterationDecodeTask();
                    task.setTaskIndex(position);
                    task.setCacheItem(tempItem);
                    task.setCallbackListener(this);
                    task.setDecodeFlag(20);

                    if(mIterationTaskThread != null && task != null) {
                        mIterationTaskThread.addTask(task);
                    }
                }
            }
            
            // deal with selected item
            if(position == mSelectedItem) {
                // The highlight follows mSelectedItem, so rows recycled into view show the
                // selection even though the click handler updates only visible children.
                imageViewBG.setBackground(mSelectedItemColor);
                imageViewBG2.setBackground(mSelectedItemColor2);
            } else {
                imageViewBG.setBackground(null);
                imageViewBG2.setBackground(null);
            }

            // Rotation comes from the media's rotated degrees. The cover mark is shown or hidden
            // only when not launched from the camera; camera launches leave the indicator view as
            // inflated.
            GalleryMedia media = (GalleryMedia)((MediaListAdapter)mAdapter).getItem(position);
            if((media != null) && (imageView != null)) {
                imageView.setRotation(media.getDegreesRotated());
            }

            if((false == mIsComeFromCamera) ) {

                // add for indicator
                if ((media != null)
                    && (media.isContinuousPhotoCover())) {
                    imageView = (ImageView)convertView.findViewById(R.id.burst_shot_image_item_indicator);
                    imageView.setImageResource(R.drawable.icon_indicator_set_as_cover_l);
                    int padding = LayoutConstants.getDimenM6(mContext);
                    imageView.setPadding(padding, 0, 0, padding);
                    imageView.setVisibility(View.VISIBLE);
                } else {
                    ImageView iv=(ImageView) convertView.findViewById(R.id.burst_shot_image_item_indicator);
                    iv.setVisibility(View.GONE);
                }
            }
            return convertView;
        }

        @Override
        public void onScrollStateChanged(AbsCrabWalkView view, int scrollState) {
        }

        /**
         * Moves the decode window with scrolling. First visible 70 with 6 visible and 80 in total
         * gives 20 to 80, since 126 is capped at the total; near the start the window begins at 0.
         */
        @Override
        public void onScroll(AbsCrabWalkView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            int listViewFirstVisibleItemIndex = firstVisibleItem;

            int first = listViewFirstVisibleItemIndex - 50;
            if(first < 0) {
                first = 0;
            }

            int last = first + visibleItemCount + 100;
            if(totalItemCount < last){
                last = totalItemCount;
            }

            this.setVisibleRange(first, last);
        }

        public void setVisibleRange(int startIndex, int endIndex) {
            if(mIterationTaskThread != null) {
                mIterationTaskThread.setVisibleRange(startIndex, endIndex);
            }
        }

        /**
         * Keys to delete are collected first, because deleting from a SparseArray while walking it
         * by index would shift later entries.
         */
        public void removeInvisibleCache() {
            if(mListView2 == null || mBitmapCache == null) {
                return;
            }

            int first = mListView2.getFirstVisiblePosition();
            int last = mListView2.getLastVisiblePosition();

            ArrayList<Integer> listDeleteKey = new ArrayList<Integer>();

            int size = mBitmapCache.size();

            for(int i = 0; i < size; i++) {
                int key = mBitmapCache.keyAt(i);

                if(key < first || key > last) {
                    listDeleteKey.add(Integer.valueOf(key));
                }
            }

            int deleteSize = listDeleteKey.size();
            for(int i = 0; i < deleteSize; i++) {

                int deleteKey = listDeleteKey.get(i).intValue();
                mBitmapCache.delete(deleteKey);
            }
        }

        @Override
        public void onTaskStart(IterationTask task) {
        }

        /**
         * The work is posted to the strip, so the cache and views are touched on its UI thread.
         * Before storing the bitmap, the posted code re-checks that the activity is alive and the
         * scene is still registered.
         */
        @Override
        public void onTaskEnd(Bundle data, IterationTask task) {
            if(task instanceof IterationDecodeTask) {
                final IterationDecodeTask oriTask = (IterationDecodeTask)task;

                if(oriTask != null && oriTask.getCacheItem() != null && mListView2 != null) {
                    mListView2.post(new Runnable() {
                        @Override
                        public void run() {
                            if(mSceneControl == null || mSceneControl.activityReference() == null) {
                                Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onTaskEnd] mSceneControl or activity is null.");
                                return;
                            }
                            
                            Activity activity = mSceneControl.activityReference();
                            
                            if(activity == null || activity.isFinishing()) {
                                Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onTaskEnd] activity is finishing.");
                                return;
                            }
                            
                            ISunnyScene<?> scene = mSceneControl.getScene(sceneIdentity());

                            if(scene == null) {
                                Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onTaskEnd] Scene '" + sceneIdentity() + "' is null.");
                                return;
                            }

                            if(oriTask != null && oriTask.getCacheItem() != null) {
                                int idx = oriTask.getTaskIndex();
                                Bitmap bmp = oriTask.getCacheItem().mCacheBmp;
                                String identifier = oriTask.getCacheItem().mIdentifier;

                                try {
                                    // append is used when the index is at least the cache's
                                    // current size, put otherwise. The identifier map then records
                                    // where this frame's bitmap lives.
                                    if(idx >= mBitmapCache.size()) {
                                        mBitmapCache.append(idx, new SoftReference<Bitmap>(bmp));
                                    } else {
                                        mBitmapCache.put(idx, new SoftReference<Bitmap>(bmp));
                                    }

                                    mBitmapCacheIdentifier.put(identifier, idx);
                                    
                                    int f = mListView2.getFirstVisiblePosition();
                                    int l = mListView2.getLastVisiblePosition();

                                    // Only a row still on screen is updated directly; off-screen
                                    // rows take the bitmap from the cache in getView.
                                    if(f <= idx && idx <= l) {
                                        ImageView imageView = (ImageView) mListView2.getChildAt(idx - f).findViewById(R.id.burst_shot_image_item_imageview);
                                        imageView.setImageBitmap(bmp);
                                    }
                                } catch(Exception e) {
                                    Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onTaskEnd] error:" + e.getMessage());
                                }
                            } else {
                                Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onTaskEnd] Can't get cache item.");
                            }
                        }
                    });
                } else {
                    Log.w(sceneIdentity(), "[HtcAlbum]["+sceneIdentity()+"][onTaskEnd] Can't get cache item.");
                }
            }
        }

        @Override
        public void onTaskCancel(IterationTask task) {
        }
    }
    
    /**
     * Receives DeleteManager results and always requests a reload.
     */
    private class DeleteListener implements DeleteManager.DeleteCallbackListener{

        @Override
        public boolean requestReloadAdapter() {
            return true;
        }

        @Override
        public void onDeleteCancel() {
        }

        @Override
        public void onDeleteEnd() {
            // Camera launches mark a direct close and go back. Then an empty strip closes the
            // scene with direct close set, while a non-empty one goes through notifyDataSetChanged
            // to rebuild the strip and clamp the selection.
            Log.d(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][onDeleteEnd] +");

            // If item is from camera,when delete a image which is in the burst shot,
            // Just go back the camera.

            if(mIsComeFromCamera){
                mIsDirectClose = true;
                gotoPrevious();
            }

            // after deleting items, try to get the count of adapter.
            if (mHorizontalAdapter.getCount() == 0){
                invalidateControlBars();
                mIsDirectClose = true;
                gotoPrevious();
            }else{
                notifyDataSetChanged();
                invalidateControlBars();
            }
        }

        @Override
        public void onDeleteStart() {
        }

        @Override
        public void onDismissDeleteAll() {
        }
        
    }
    
    /**
     * Remembers the do-not-ask checkbox. A ticked box stores do-not-ask on either button, and only
     * confirm expands.
     */
    private class checkboxDialogListener implements CompoundButton.OnCheckedChangeListener , HtcDialogManager.IDialogListener {
        private boolean mIsChecked = false;

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            mIsChecked = isChecked;
        }

        @Override
        public void onConfirm() {
            if(true == mIsChecked) {
                SceneLocalPhotoBurstShot.this.putAskExpand(false);
            }
            
            SceneLocalPhotoBurstShot.this.doExpand();
        }

        @Override
        public void onCancel() {
            if(true == mIsChecked) {
                SceneLocalPhotoBurstShot.this.putAskExpand(false);
            }
        }

        @Override
        public void onDismiss() {
        }
        
    }

    /**
     * Judges the whole burst by frame 0's path, returning true only when that path does not start
     * with the external storage path. A missing adapter, frame, path or storage path gives false,
     * so editing stays enabled.
     */
    private boolean isMediaNotInExternalStorage(MediaListAdapter adapter) {
        boolean bRet = false;

        if(adapter == null) {
            Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][isMediaNotInExternalStorage]illegal parameters");
            return bRet;
        }

        IMediaData media = adapter.getItem(0);
        if(media == null) {
            Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][isMediaNotInExternalStorage]media is null");
            return bRet;
        }

        String path = media.getDisplayImageFilePath();
        if(path == null) {
            Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][isMediaNotInExternalStorage]path is null");
            return bRet;
        }

        String extPath = DeviceStorageManager.getExternalStoragePath();
        if(extPath == null) {
            Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][isMediaNotInExternalStorage]external StoragePath is null");
            return bRet;
        }

        if(!path.startsWith(extPath)) {
            bRet = true;
        }

        return bRet;
    }
    
    private void showUnableToEditToast(Context context){
    	
    	// Does nothing, apart from logging, when the context or the string is missing.
    	if(context == null){
    		Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][showUnableToEditToast] context is null");
    		return;
    	}
    	
    	String text = context.getString(R.string.gallery_non_htc_disable_burst);
    	if(text == null){
    		Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][showUnableToEditToast] text is null");
    		return;
    	}
    	
    	if(mToast == null){
    		Toast toast = Toast.makeText(context, text, Toast.LENGTH_SHORT);
    		toast.show();
    		mToast = toast;
    	}else{
    		mToast.setText(text);
    		mToast.show();
    	}	
    }
    
    /**
     * Returns null when the adapter is not a MediaListAdapter or has no collection. The total is
     * the collection's photo count, not the adapter size.
     */
    public String getSelectedPosSubtitle(){
        String s = null;
        if(mAdapter instanceof MediaListAdapter){
            MediaListAdapter adapter = (MediaListAdapter)mAdapter;
            GalleryCollection c = adapter.getCollection();
            if(c != null){
                s = (mSelectedItem + 1) + "/" + c.getPhotoCount();
            }
        }else{
        	Log.w(sceneIdentity(), "[HTCAlbum]["+sceneIdentity()+"][getSelectedPosSubtitle]adapter is null");
        }
        return s;
    }
    
}
