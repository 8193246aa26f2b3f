package com.htc.album.TabPluginDevice;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.ContentUris;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AlphaAnimation;
import android.widget.RelativeLayout;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.CameraFeatureManager;
import com.htc.album.helper.DeleteManager;
import com.htc.album.helper.FileOperationManager;
import com.htc.album.helper.INfcSupport;
import com.htc.album.helper.MediaProviderHelper;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.album.modules.ui.widget.DrmFileNameBar;
import com.htc.album.processor.OnlineImageProcessorManager;
import com.htc.album.processor.ZoeImageProcessorManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;
import java.util.ArrayList;

public class SceneLocalPhotoFullscreen extends CollectionBaseScene<FullFilmView> implements
        CameraFeatureManager.CameraFeatureQueryCallback, INfcSupport{
    private final boolean DEBUG;
    private DrmFileNameBar mDrmFileNameBar;
    private boolean mDoItemClickWhenBindAdapter;
    protected MenuManager mMenuMgr;
    private DeleteListener mDeleteListener;
    private DeleteManager mDeleteMgr;
    private AlphaAnimation mIndicatorFadeInAnimation;
    private ImageGetterPreparatorImpl mFullFilmViewPreparator;
    private ViewGroup mContentTypeIndicator;
    private boolean mIsForeground;
    private int mStartupIndex;
    protected FileOperationManager mFileOPMgr;
    private long mNewBurstCoverId;
    private GalleryMedia mBrowsedBurstSelfieMedia;
    protected ZoeImageProcessorManager mZoeImageProcessorManager;
    protected ZoeImageProcessorListener mZoeImageProcessorListener;
    protected OnlineImageProcessorManager mOnlineImageProcessorManager;
    protected OnlineImageProcessorListener mOnlineImageProcessorListener;
    private LoadingController mLoadingController;
    private GalleryMedia mCompareGalleryMedia;
    private Uri mEffectedUri;
    boolean mDoReloadWhenLoadComplete;
    private int mLockAdapterPurpose;
    private CameraFeatureManager mCameraFeatureManager;
    private ControlBarContainer.IFooterVisibilityChangedListener mFooterVisibilityChangedListener;

    /**
     * This resumes GIF playback for the selected item. It does nothing when the view or adapter is
     * missing or the item is not a playable GIF.
     */
    private void doResumeAnimationGifPlayback(boolean isDBChange) {
        FullFilmView filmview = mMainView;
        MediaListAdapter adapter = mAdapter;
        if(filmview != null && adapter != null) {
            int currentIndex = filmview.getSelectedItemPosition();
            GalleryMedia media = (GalleryMedia)adapter.getItem(currentIndex);
            if(media != null && media.isGifPlayable()) {
                // Bits 4 and 2 both set means the adapter is already locked for GIF playback, so
                // decoding starts without locking again. A database-change resume that lacks that
                // lock returns without decoding. Any other resume takes lock purpose 4 first and
                // then decodes.
                if((mLockAdapterPurpose & 4) == 4
                    && (mLockAdapterPurpose & 2) == 2) {
                    filmview.doAnimationGifDecodeIHT(currentIndex);
                } else if(isDBChange){
                    Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] db change");
                    return;
                }else {
                    lockAdapterIHT(4);
                    filmview.doAnimationGifDecodeIHT(currentIndex);
                }
                if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback]done");
            } else {
                Log.w("SceneLocalPhotoFullscreen", "[doResumeAnimationGifPlayback] media is null or not gif");
            }
        } else {
            Log.w("SceneLocalPhotoFullscreen","[doResumeAnimationGifPlayback] fullfilmView or adapter is null");
        }
    }

    private ActionBar.OnMenuVisibilityListener mActionBarVisibilityListener;

    @Override
    public void onDestroyScene() {
        // Listeners are cleared before the base class destroys the scene, so no callbacks reach a
        // destroyed scene.
        mMainView.setPanZoomListener(null); //zoom
        mMainView.setOnScrollListener(null);
        mMainView.setOnItemClickListener(null);
        if (mSceneControl != null && mSceneControl.activityReference() != null) {
            ActionBar bar = mSceneControl.activityReference().getActionBar();
            if (bar != null) {
                bar.removeOnMenuVisibilityListener(mActionBarVisibilityListener);
            }
        }
        if (mFileOPMgr != null) {
            mFileOPMgr.release();
            mFileOPMgr = null;
        }
        if (this.mIndicatorFadeInAnimation != null) {
            this.mIndicatorFadeInAnimation.cancel();
            this.mIndicatorFadeInAnimation = null;
        }
    
        super.onDestroyScene();
    }

    public void onEnterScene(Bundle data) {
      Activity activity = mSceneControl.activityReference();  
      if(mCameraFeatureManager == null) {
            mCameraFeatureManager = new CameraFeatureManager();
        }
        // The query result arrives through onCameraFeatureQueryResult. The manager is created once
        // and reused on later entries.
        mCameraFeatureManager.doCameraFeatureQuery(activity, this);
        super.onEnterScene(data);
        createFooterBar(1, defaultControlBarOn());

        if (CustFeatureItem.enableNFCSupport()) {
             initNfcAdapter(activity);
        }

        if (activity != null) {
            Intent intent = activity.getIntent();
            if (intent != null) {
                String action = intent.getAction();
                ViewGroup controlContainer = (ViewGroup) mSceneControl.controlView();
                if (controlContainer != null) {
                    // The loading controller exists only when there is an activity, an intent and
                    // a control view. It also serves as the preparator's download state callback.
                    this.mLoadingController = new LoadingController(activity,action);
                    this.mLoadingController.registerMoveEvent();
                    this.updateLayoutParams(this.mLoadingController.getLayoutParams(), this.getConfigurationOrientation());
                    this.mLoadingController.attach(controlContainer);
                    if (mFullFilmViewPreparator != null) {
                        mFullFilmViewPreparator
                                .setDownloadStateCallback(this.mLoadingController);
                    }
                }
            }
        }

        loadCreatorPluginList();
        ControlBarContainer container = getFooterContainer();
        if(null != container) {
            container.addFooterVisibilityChangedListener(this.mFooterVisibilityChangedListener);
        } else {
            Log.w("SceneLocalPhotoFullscreen", "[onEnterScene] no available ControlBarContainer...");
        }
    }

    @Override
    public void onCameraFeatureQueryResult(Bundle bundle) {
        // The bundle is ignored; only the message is posted.
        onPostMessage(20063);
    }

	@Override
    public void onSendToForeground(Bundle data) {
		boolean isBecameNotBurst = false;
        mNewBurstCoverId = -1;
        if (data != null && data.getBoolean("need_reload_list", false)) {
            isBecameNotBurst = data.getBoolean("continuous_shot_key_became_not_burst", false);
            mNewBurstCoverId = data.getLong("continuous_shot_key_expanded_image_id", -1);
            final boolean deletedAll = data.getBoolean("continuous_shot_key_deleted_all", false);
            // This counts as "deleted all" only when the flag is set and no new cover id came
            // back, meaning the id is negative.
            final boolean bDeletedAll = (deletedAll && mNewBurstCoverId < 0);
            {
                final MediaListAdapter adapter = mAdapter;
				if(adapter != null){
	                adapter.setObservedDataChange();
                    GalleryMedia media = null;
                    long tmpCompareId = -1;

					// remember the browsed burst cover media & its id
                    if (mBrowsedBurstSelfieMedia != null) {
	                    media = new GalleryMedia(mBrowsedBurstSelfieMedia);
	                    tmpCompareId = media.Id();
					}

                    // tmpCompareId stays -1 when no burst cover was being browsed, so any
                    // non-negative new cover id triggers a reload. The same happens when the whole
                    // burst was deleted.
                    if ((mNewBurstCoverId >= 0 &&
                        tmpCompareId!=mNewBurstCoverId) || bDeletedAll) {
                        GalleryCollection collection = (GalleryCollection) adapter.getCollection();
	                    if (media != null) {
		                    ArrayList<GalleryMedia> oList = new ArrayList<GalleryMedia>(1);
		                    oList.add(media);
								// The browsed cover is reported to the collection as deleted. The
								// new cover is reported as added, so the list can swap one for the
								// other.
								collection.setDeleteResult(oList);
                        }
                        if (!bDeletedAll) {
                            // For example, a cover id of 42 becomes EXTERNAL_FILE_CONTENT_URI with
                            // /42 appended.
                            final Uri uri = ContentUris.withAppendedId(MediaProviderHelper.EXTERNAL_FILE_CONTENT_URI,
                                mNewBurstCoverId);
                            collection.setNewAddedUri(uri);
						}
						// This flag is consumed in notifyDataSetChanged, which then clears the
						// adapter's intermediate data bundle.
						mDoReloadWhenLoadComplete = true;
                    }
                    Log.w2("SceneLocalPhotoFullscreen", "[burstupdate] mNewBurstCoverId = ",
                        mNewBurstCoverId,", mCompareGalleryMedia = ",
                        tmpCompareId,", deletedAll = ",bDeletedAll);
                }
            }
        }
        // This is cleared on every return to the foreground, so the browsed cover is compared
        // against only once.
        mBrowsedBurstSelfieMedia = null;
        super.onSendToForeground(data);
        int selectedIndex = mMainView.getSelectedItemPosition();
        this.mIsForeground = true;
        // The flag is true only while this one getItem call runs.
        this.mDoItemClickWhenBindAdapter = true;
        final GalleryMedia img = mAdapter.getItem(selectedIndex);
        this.mDoItemClickWhenBindAdapter = false;
        // No indicator is shown when there is no item, or when the burst has become a single
        // photo.
        if (img == null || isBecameNotBurst) {
        } else {
        int orientation = getConfigurationOrientation();
            if (needToshowContentTypeIndicator(img)) {
                if (this.mContentTypeIndicator != null) {
                this.updateLayoutParams((RelativeLayout.LayoutParams)this.mContentTypeIndicator.getLayoutParams(), orientation);

                }
                this.showContentTypeIndicator_inUIThread(true);
            }
        }
    }

    @Override
    public void onSendToBackground(Bundle data) {
        super.onSendToBackground(data);
        this.mIsForeground = false;
        showContentTypeIndicator(false);
        mMainView.hideFullFilmView();
        if (mMainView != null) {
            mMainView.onResetFakeRotateIHT();
        }
    }

    public void onBindAdapter() {
        super.onBindAdapter();
        this.showDrmFileNameBar(false, true);
        this.mStartupIndex = getStartupIndex();
        if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] Start Index: "
                + mStartupIndex);
        ((FullFilmView) mMainView).setMediaListIHT(mAdapter,mStartupIndex);

        Fragment fragment =  mSceneControl.mfragmentReference();
        mDeleteListener = new DeleteListener();
        mDeleteMgr = new DeleteManager(fragment,mAdapter.getCollection(),mAdapter,mDeleteListener);
        mZoeImageProcessorManager = new ZoeImageProcessorManager(mSceneControl.activityReference(),fragment, mAdapter, mZoeImageProcessorListener);
        mOnlineImageProcessorManager = new OnlineImageProcessorManager(mSceneControl.activityReference(),fragment, mAdapter, mOnlineImageProcessorListener);
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onBindAdapter] - ");
        onRemoveMessage(10020);
        onPostMessage(10024, null, 0);

        // Move events registered in onEnterScene are dropped once an adapter is bound.
        if (mLoadingController != null) {
            mLoadingController.unregisterMoveEvent();
        }
    }

    public void onUnbindAdapter() {
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] +  ");
        onRemoveMessage(20028);

        // The view's list is cleared before the managers that share the adapter are released and
        // before the base class unbinds.
        if(mMainView!= null){
            ((FullFilmView) mMainView).setMediaListIHT(null);
        }

        if(mDeleteMgr != null) {
            mDeleteMgr.release();
        }
        mDeleteListener = null;

       if(mOnlineImageProcessorManager != null){
            mOnlineImageProcessorManager.release();
       }

       if(mZoeImageProcessorManager != null){
            mZoeImageProcessorManager.release();
       }


        super.onUnbindAdapter();
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onUnbindAdapter] - ");
    }

    public void onLeaveScene() {
        if(Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] + ");
        ControlBarContainer container = getFooterContainer();
        if(null != container) {
            container.removeFooterVisibilityChangedListener(this.mFooterVisibilityChangedListener);
        }
        this.showDrmFileNameBar(false, true);
        if (this.mDrmFileNameBar != null) {
            // The DRM name bar's root view is removed from its parent so it does not stay attached
            // after leaving.
            View v = this.mDrmFileNameBar.getRootView();
            ViewParent parent = v.getParent();
            if (parent != null && parent instanceof ViewGroup){
                ((ViewGroup)parent).removeView(v);
            }
        }
        if (this.mContentTypeIndicator != null) {
            removeContentTypeIndicatorViewFromParent(this.mContentTypeIndicator);
            this.mContentTypeIndicator = null;
        }
        // The download callback is cleared before the loading controller is detached, so it never
        // reports into a detached view.
        if (mFullFilmViewPreparator != null) {
            mFullFilmViewPreparator.setDownloadStateCallback(null);
        }
        // The loading controller is unregistered, hidden, detached and then dropped. A later
        // onEnterScene creates a new one.
        if (this.mLoadingController != null) {
            this.mLoadingController.unregisterMoveEvent();
            this.mLoadingController.setVisibility(View.GONE);
            this.mLoadingController.detach();
            this.mLoadingController = null;
        }
        checkAndStopTask();
        checkAndStopLaunchZoeV1VideoTask();
        super.onLeaveScene();
        // NFC push URIs are disabled only after the base class has left the scene, and only when
        // NFC support is enabled.
        if (mSceneControl != null){
            if(CustFeatureItem.enableNFCSupport()){
            disableNfcBeamPushUris(mSceneControl.activityReference());
        }
        }
        if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onLeaveScene] - ");
    }

    @Override
    public void notifyDataSetChanged() {
    	final MediaListAdapter adapter = mAdapter;
    	if (adapter == null) {
    		super.notifyDataSetChanged();
    	} else {
            boolean closeDialog = false;
            // Choosing the position after a reload has a fixed priority. A pending burst cover id
            // wins, then an effected URI, and otherwise the index of mCompareGalleryMedia. Each of
            // the first two values is consumed once.
            if (mNewBurstCoverId!=-1) {
                int tmpColdPos = mMainView.getSelectedItemPosition();
    			// The search starts from the current position. Only a result other than -1 moves
    			// the view and closes dialogs.
    			int result = seekImageIdInAdapter(mNewBurstCoverId,tmpColdPos,adapter);

        if (result != -1) {
            mMainView.setIsAfterEdit(true, result);
                    closeDialog = true;
        }

                if(Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] jump to 1: " + result);
                // This is reset whether or not the id was found, so the jump is attempted only
                // once.
                mNewBurstCoverId = -1;
            } else if (mEffectedUri != null) {
                Uri effectedUri = mEffectedUri;
                mEffectedUri = null;
                String colType = adapter.getCollection().getType();
                // Highlight collections keep their current position after an edit.
                if (!"collection_highlight".equals(colType)) {
                    final int current = mMainView.getSelectedItemPosition();
                    int position = adapter.getLocalMediaIndexByUri(effectedUri);
                    if (position >= 0) {
                        mMainView.setIsAfterEdit(true, position);
                    }
                    // Dialogs are closed whenever the edited item is not the one currently shown,
                    // and that includes a URI that was not found (position < 0).
                    closeDialog = (current != position);

                    if(Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] jump to 2: " + position);
                    if (null != mSceneControl) {
                        mSceneControl.invalidateOptionsMenu();
                    }
                }
            } else {
                mMainView.getSelectedItemPosition();
                int nCnt = adapter.getCount();
                int idx = nCnt-1; //pointed to the end
                synchronized (mCompareGalleryMedia) {
                    idx = adapter.getMediaIndex(mCompareGalleryMedia);
                    mCompareGalleryMedia.getDegreesRotated();
                }
                
                if (idx > -1) {
                    // This clamps idx into the range 0 to nCnt-1. For example, with nCnt = 5 an
                    // index of 7 becomes 4.
                    if (idx > (nCnt-1)) {
                        idx = nCnt-1;
                    } else if (idx < 0) {
                        idx = 0;
                    }
                    mMainView.setBackupIndex(idx);
                } else {
                    // The compared media is no longer in the list, so any open menu or detail
                    // dialog gets closed.
                    closeDialog = true;
                }
                if(Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] jump to 3: " + idx);
            }
            
            super.notifyDataSetChanged();
            // The reload flag is consumed only after the base class has applied the change.
            if(mDoReloadWhenLoadComplete) {
                mDoReloadWhenLoadComplete = false;
                mAdapter.setIntermediateDataBundle(null);
            }
            // resume download after setMediaListIHT
            final boolean innercloseDialog = closeDialog;
            final FullFilmView view = mMainView;
            // The new list is applied asynchronously and checkSetMediaListComplete_block waits for
            // it, so the wait runs on a worker thread rather than the UI thread. Only after it
            // returns are the preparator resumed, the failed video retried and the adapter's list
            // cache released. Menu and dialog work is posted back with runOnUiThread.
            new Thread(new Runnable() {
                public void run() {
                 try {
                    if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] Start to wait: view: "+view);
                    if (view != null) {
                        view.checkSetMediaListComplete_block();
                        view.resumePreparator(true);
                        view.pushRetryCurrentFailVideoEventIHT();
                    }
                    if (Constants.DEBUG) Log.i("SceneLocalPhotoFullscreen","[notifyDataSetChanged] Start to release: "+adapter);
                    if (adapter != null) {
                        adapter.releaseListDataCache();
            }

                    if (mSceneControl!=null && mSceneControl.activityReference() != null) {
                        Activity activity = mSceneControl.activityReference();
                        activity.runOnUiThread(new Runnable(){
                            public void run() {
                                // Menus are not refreshed while a delete is still running.
                                if (mSceneControl!=null && mDeleteListener!=null && !mDeleteListener.isDeleting()){
                                    mSceneControl.invalidateOptionsMenu();
                                    Activity activity = mSceneControl.activityReference();
                                    // Dialogs are closed only when the shown item changed and the
                                    // activity is not finishing.
                                    if (innercloseDialog && activity != null && !activity.isFinishing()) {
                                        invalidateControlBars();
                                        activity.closeOptionsMenu();
                                        if (mMenuMgr != null){
                                            mMenuMgr.dismissDetailDialog();
                                            mMenuMgr.dismissShowingDialog();
                                        }

                                    }
                                }
                            }
                        });
                    }
                 } catch (Exception e) {

                     Log.w("SceneLocalPhotoFullscreen","[notifyDataSetChanged]:"+e);
                 }
                }

            }).start();
        }
    }

    public void notifyDataChangedAt(int nIndex){
    	if(mMainView != null){
    		// The thumbnail texture for this index is expired before the base class handles the
    		// change.
    		mMainView.onThumbnailTextureExpired(nIndex);
    	}
    	super.notifyDataChangedAt(nIndex);
    }

    @Override
    public boolean onBackPressed() {
        // The adapter lock is released before anything else, even when back only unzooms.
        unlockAdapterIHT();

        boolean res = true;
        if (mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onBackPressed] mMainView is null");
            // This returns false only when there is no main view.
            res = false;
        } else {
            RenderThread renderThread = ((FullFilmView) mMainView).getRenderThread();
            if (renderThread != null) {
                renderThread.cancelForceDisableRenderingBeforeTimeMillis();
            }
            // While zoomed, back only unzooms and the scene stays. The method still returns true
            // in that case.
            if (mMainView.isFullScreenAndZoomed()) {
                ((FullFilmView) mMainView).unzoomCenter();
            } else {
                onPostBackPressed(true);
            }
        }
        return res;
    }

    protected void onPostBackPressed(boolean backKey) {
        if (mSceneControl == null) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] mSceneControl is null");
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null) {
                Log.w("SceneLocalPhotoFullscreen",
                "[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed] activity is null");
            } else {
                Intent intent = mSceneControl.activityIntent();
                String action = null;
                if (intent != null) {
                    action = intent.getAction();
                }
                boolean bIsFullScreen = mMainView.isFullScreen();
                if (!bIsFullScreen) {
                    // Leaving from a non-fullscreen state skips the transition animation.
                    onDisableTransitionAnimation(true);
                }
                onLastViewItemUpdate();

                int nBackStackCount = mSceneControl.mfragmentReference().getFragmentManager().getBackStackEntryCount();
                int nSceneCount = mSceneControl.getSceneCount();
                boolean bIsFromCamera = "com.htc.album.action.VIEW_PHOTO_FROM_CAMERA".equals(action);
                // When this is the only scene and the only back stack entry, the activity finishes
                // with no result set.
                if (1 == nSceneCount && 1 == nBackStackCount) {
                    if (Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 1");
                    activity.finish();
                } else {
                    Intent outData = new Intent();
                    // For a camera launch with a single scene, a result is set only for a restored
                    // activity, and it asks the caller to finish as well.
                    if (bIsFromCamera && 1 == nSceneCount) {
                        if (Constants.DEBUG)Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: exit 2");
                        if (intent != null && intent.getBooleanExtra("restore_is_activity_restore", false)) {
                            Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: activity is restore");
                            outData.setAction(action);
                            outData.putExtra("restore_finish_activity" , true);
                            activity.setResult(Activity.RESULT_OK, outData);
                        }
                        activity.finish();
                    } else {
                        if(Constants.DEBUG) Log.d("SceneLocalPhotoFullscreen","[HTCAlbum][SceneLocalPhotoFullscreen][onPostBackPressed]: " + nSceneCount + " : " + nBackStackCount);
                        if (null != intent) {
                            // The last viewed item is copied from the launch intent into the
                            // result.
                            onLastViewItemSyncIntent(intent , outData);
                        }
                        
                        activity.setResult(Activity.RESULT_OK, outData);
                        activity.finish();
                    }
                }
            }
        }
    }
    /**
     * The scene is chosen by collection type prefix, with the default scene id as the fallback for
     * null or unmatched types.
     */
    protected String getThumbnailSceneId(String collectionType) {
        String sceneId = getThumbnailSceneId();
        if (null != collectionType) {
            if (collectionType.startsWith("collection_timeline")) {
                sceneId = "TimelineThumbnail2D";
            } else if (collectionType.startsWith("com.htc.HTCAlbum.RECENT")
                    || collectionType.startsWith("COLLECTION_TIMELINE_MEDIAS")) {
                sceneId = "GridScene";
            }
        }
        return sceneId;
    }
    protected String getThumbnailSceneId() {
        return "SceneLocalPhotoThumbnail2D";
    }
    /**
     * This cancels any forced render disable, when a view exists, and then always continues to
     * onPostBack.
     */
    public void onBack() {
        if (mMainView == null) {
            Log.w("SceneLocalPhotoFullscreen",
                    "[HTCAlbum][SceneLocalPhotoFullscreen][onBack] mMainView is null");
        }else{
            RenderThread renderThread = ((FullFilmView) mMainView).getRenderThread();
            if(renderThread != null){
                renderThread.cancelForceDisableRenderingBeforeTimeMillis();
            }
        }
        onPostBack();
    }

}
