/*
 * Pushes the photos of a local collection to a DLNA renderer and shows a burst-shot button for the
 * selected photo. Going to the background saves the playing index and disconnects; coming back
 * reconnects, and onRendererConnected then replays that index once. Burst state is read on a
 * worker thread and posted as message 2228608, which onMessage hands to onSyncItemBurstState to
 * create the button and set its visibility. The launching scene ID is restored in onLoadData,
 * saved in onSaveData and passed on by getBackIntent, whose action depends on the collection type.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.helper.MenuManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.ui.widget.BurstShotButton;
import com.htc.album.modules.ui.widget.ControlBarContainer;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.fullfilmview.TileDecoder;

/**
 *  Local Photo DMC scene. Getting a provider request from local photo bucket perform the
 *  request to DLNA remote and display the returning result to user.
 *
 */
public class LocalPhotoDMCScene extends LocalDMCScene<LocalPhotoDMCAdapter> {

    /**
     * Set by onSendToBackground and cleared on every foreground, so only a scene that really went
     * to the background reconnects and replays.
     */
    private boolean mSendToBackground = false;
    private BurstShotButton mBurstShotButton = null;
    /**
     * Read and cleared in onRendererConnected, so a forced replay happens at most once per
     * reconnect.
     */
    private boolean mForcePlay = false;
    /**
     * Stays -1 until the scene leaves the foreground or switches to the burst scene.
     */
    private int mLastPlayIndex = -1;
    /**
     * Launching scene ID, kept under the same preference key that onLoadData reads and onSaveData
     * writes.
     */
    protected String mFromSceneID = null;

    public LocalPhotoDMCScene(Context context) {
        super(context);
    }

    @Override
    public void onSendToForeground(Bundle argument) {
        super.onSendToForeground(argument);
        // On a first foreground this flag is false, so no reconnect or forced replay happens.
        if (mSendToBackground) {
            mForcePlay = true;
            connectDLNAService();
        }
        mSendToBackground = false;
        // The button was detached in onSendToBackground, so burst state is requested again to
        // rebuild it.
        onRequestItemBurstState();
    }

    @Override
    public void onSendToBackground(Bundle argument) {
        // Saved before disconnecting so that onRendererConnected can replay this index after the
        // next foreground.
        mLastPlayIndex = (int)mPlayingIndex;
        disconnectDLNAService();
        mSendToBackground = true;
        super.onSendToBackground(argument);    	
        mMainView.hideFullFilmView();
        // The button is detached and nulled here; onSyncItemBurstState creates a new one later.
        onRemoveBurstShotButton();
    }

    @Override
    public void onLeaveScene() {
        onRemoveBurstShotButton();
        super.onLeaveScene();
    }

    @Override
    protected LocalPhotoDMCAdapter createAdapter(GalleryCollection collection, Bundle argument) {
        Activity activity = mSceneControl.activityReference();
        return new LocalPhotoDMCAdapter(activity, getHandler() , collection);
    }

    @Override
    public String sceneIdentity() {
        return "LocalPhotoDMCScene";
    }

    @Override
    public String adapterIdentity() {
        return "LocalPhotoDMCAdapter";
    }

    @Override
    protected String getLaunchAction() {
        return "com.htc.album.action.LAUNCH_LOCAL_PHOTO_DMC";
    }
    
    @Override
    protected void onLoadData(Intent intent, SharedPreferences pref, boolean isRestoreFromLaunch) {
        super.onLoadData(intent,pref,isRestoreFromLaunch);
        // A restore from launch reads the ID from the intent extra; otherwise it reads the value
        // saved in preferences, which can be null.
        if (isRestoreFromLaunch) {
        	   mFromSceneID = intent.getStringExtra("key_string_dmc_launch_scene_id");
        } else {
        	   mFromSceneID = pref.getString("key_string_dmc_launch_scene_id" , null);
        }
        Log.d2("LocalPhotoDMCScene", "[DMCFlow][onLoadData] mFromTierOneScene = " , mFromSceneID , ", fromGallery = " , isRestoreFromLaunch);
    }

    @Override
    protected void onSaveData(SharedPreferences.Editor editor) {
        super.onSaveData(editor);
        editor.putString("key_string_dmc_launch_scene_id" , mFromSceneID);
        Log.d2("LocalPhotoDMCScene", "[DMCFlow][onSaveData] mFromTierOneScene = " , mFromSceneID);          
    }
    
    @Override
    protected Intent getBackIntent() {
        GalleryCollection collection = mAdapter.getCollection();
    	
        // Without a collection no back intent is built and null is returned.
        if (collection == null) {
        	return null;
        }
        
        String type = collection.getType();
        Intent intent;
        // The action depends on the type: "collection_location_city" gives the location tier,
        // place or map gives location photos, and any other type, including null, gives the DLNA
        // local browse.
        if ("collection_location_city".equals(type)) {
            intent = new Intent("com.htc.album.action.LAUNCH_LOCATION_TIER_FROM_DMC");
        } else if ("collection_location_place".equals(type)
                || "collection_location_map".equals(type)) {
            intent = new Intent("com.htc.album.action.LAUNCH_LOCATION_PHOTO_FROM_DMC");
        } else {
            intent = new Intent("com.htc.album.action.DLNA_BROWSE_LOCAL");
        }
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("Render", mRendererID);
        intent.putExtra("collection_source", collection.getSourceType());
        intent.putExtra("key_bucket_id", collection.getId());
        intent.putExtra("key_folder_name", collection.getDisplayName());
        intent.putExtra("folder_type", type);
        intent.putExtra("browse_mode", true);
        Bundle bundle = new Bundle();
        // Set on the collection before it is added to the bundle below.
        collection.setSupportedMediaTypes(1023);

        bundle.putParcelable("collection_info", collection);
        intent.putExtras(bundle);
        
        // The extra is added only when an ID is known, so the next scene sees no extra at all
        // otherwise.
        if (mFromSceneID != null) {
    	       intent.putExtra("key_string_dmc_launch_scene_id", mFromSceneID);
        }
        Log.d2("LocalPhotoDMCScene", "[DMCFlow][getBackIntent] mFromSceneID = " ,mFromSceneID);
        return intent;
    }    

    /**
     * Created lazily on the first details request and released in onPause.
     */
    MenuManager mMenuManager = null;

    @Override
    protected void onRequestDetails() {
        if(mMenuManager == null) {
            mMenuManager = new MenuManager();
        }
        mMenuManager.showItemDetails(
                mSceneControl.activityReference(),
                mMainView.getSelectedItemPosition(),
                mAdapter.getItem(mMainView.getSelectedItemPosition()),
                mAdapter,
                true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Released and set to null so that the next details request builds a new manager.
        if(mMenuManager != null) {
            mMenuManager.onPause();
            mMenuManager = null;
        }
    }

    @Override
    protected void requestPlay() {
        // Playback only starts when isSecureSendToForeground holds, and burst state is refreshed
        // first.
        if(isSecureSendToForeground() ){
            onRequestItemBurstState();
            super.requestPlay();
        }
    }

    /**
     * Used to retrieve message from local photo adapter.
     */
    @Override
    public boolean onMessage(Message message) {
        boolean bResult = false;
        // 2228608 is the message posted by onRequestItemBurstState; it returns false, while other
        // messages return the result of the superclass.
        switch (message.what) {
            case 2228608:
                onSyncItemBurstState((Bundle)message.obj);
                break;
            default:
                bResult = super.onMessage(message);
                break;
        }
        return bResult;
    }

    private void onShowContinuousShotIndicator(boolean show) {
        if (mBurstShotButton != null) {
            if (show) {
                mBurstShotButton.setVisibility(View.VISIBLE);
            } else {
                mBurstShotButton.setVisibility(View.GONE);
            }

            // When not in controlbar showing status, a switch statement has made
            // the controlbar visibility changed, So we need update controlbar
            // when
            // we want to hide the burstShot button to avoid controlbar showing
            // status changed unexpectly .
            if (show || !isControlBarShowing()) {
                // For example, show=false while the control bar is showing leaves the control view
                // as it is, while show=false with the bar hidden calls showControlView(false).
                showControlView(show);
            }
        }
    }

    /**
     *  Get image burst shot information from the adapter. 
     */
    private void onRequestItemBurstState() {
        // Local copies let the checks and the worker thread use fixed references even if the
        // fields change.
        final FullFilmView mainView = mMainView;
        final LocalPhotoDMCAdapter adapter = mAdapter;
        if (mainView == null || adapter == null) {
            Log.w("LocalPhotoDMCScene",
                    "[HTCAlbum][LocalPhotoDMCScene][onRequestItemBurstState]: "
                            + "mainView or adapter is null");
            return;
        }

        // The index is captured now and sent back with the result, so onSyncItemBurstState can
        // drop a result for a photo that is no longer selected.
        final int nSelected = mainView.getSelectedItemPosition();
        final GalleryMedia media = adapter.getItem(nSelected);
        if (media == null) {
            Log.w("LocalPhotoDMCScene",
                    "[HTCAlbum][LocalPhotoDMCScene][onRequestItemBurstState]: "
                            + "media is null");
            return;
        }

        // isContinuousPhotoCover runs on a new thread, and its result comes back through
        // onPostMessage rather than being applied here.
        new Thread(new Runnable() {
            public void run() {
                try {
                    Bundle bundle = new Bundle();
                    bundle.putInt("image_index", nSelected);
                    boolean bIsContinuousShot = media.isContinuousPhotoCover();
                    bundle.putBoolean("is_continuous_shot_image", bIsContinuousShot);
                    onPostMessage(2228608, bundle, 0);
                } catch (Exception e) {
                    Log.w("LocalPhotoDMCScene",
                            "[HTCAlbum][LocalPhotoDMCScene][onRequestItemBurstState]: "
                                    + "Exception: " + e);
                }
            }
        }).start();
    }

    /**
     *  Show burst shot button if the image is a burst shot image. 
     */
    private void onSetupBurstShotButton() {
        ViewGroup parent = mSceneControl.controlView();
        Activity activity = mSceneControl.activityReference();
        ControlBarContainer anchor = getFooterContainer();
        // Created only once, and only when both the footer anchor and the control parent exist;
        // otherwise the next sync tries again.
        if (mBurstShotButton == null && anchor != null && parent != null) {
            mBurstShotButton = new BurstShotButton(activity.getApplicationContext());
            mBurstShotButton.attach(parent, anchor.getId());
            mBurstShotButton.setBackgroundResId(CustSkinnable.getDrawable_GalleryBtnLeft());
            mBurstShotButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View arg0) {
                    switchToContinuousShot();
                }
            });
        }
    }

    /**
     * Can be called repeatedly; the field always ends up null.
     */
    private void onRemoveBurstShotButton() {
        if (mBurstShotButton != null) {
            mBurstShotButton.detach();
            mBurstShotButton.setOnClickListener(null);
        }
        mBurstShotButton = null;
    }

    private void onSyncItemBurstState(Bundle bundle) {
        try {
            if (bundle != null) {
                int nIndex = bundle.getInt("image_index");
                boolean bIsContinuousShot = bundle.getBoolean("is_continuous_shot_image");
                // The button is set up before the index check, so it exists even for a stale
                // result. Example: a result for index 3 arriving after the user moved to 4 leaves
                // visibility unchanged.
                onSetupBurstShotButton();

                final int nSelected = mMainView.getSelectedItemPosition();
                if (nIndex == nSelected) {
                    onShowContinuousShotIndicator(bIsContinuousShot);
                }
            }
        } catch (Exception ex) {
            // Any exception, such as a null main view, is only logged.
            Log.w("LocalPhotoDMCScene",
                    "[HTCAlbum][LocalPhotoDMCScene][onSyncItemBurstState]: "
                            + "Exception: " + ex);
        }
    }

    @Override
    protected void onScrollStateScroll() {
        super.onScrollStateScroll();
        // Hidden during a scroll; a later burst-state request decides whether it shows again.
        onShowContinuousShotIndicator(false);
    }

    /**
     * Switch Local photo scene to LocalBurstShotDMC scene
     */
    private void switchToContinuousShot() {
        // Saved as in onSendToBackground so that playback can resume at this index later.
        mLastPlayIndex = (int)mPlayingIndex;
        // Textures and the tile decoder are freed before entering the burst scene.
        mMainView.purgeTextureMapsForMemory(true);

        TileDecoder tileDecoder = mMainView.getTileDecoder();
        if (tileDecoder != null) {
            tileDecoder.freeBitmapRegionDecoder();
        }
        mMainView.purgeTileTextures();

        int nSelected = mMainView.getSelectedItemPosition();
        GalleryMedia media = mAdapter.getItem(nSelected);
        Bundle bundle = new Bundle();
        Context context = mSceneControl.activityReference().getApplicationContext();
        BurstShotCollection burstCollection = null;
        // Selfie media get a SelfieCollection built from the data path; other media get a
        // BurstShotCollection that also uses the bucket ID.
        if (media.isSelfie()) {
            burstCollection = new SelfieCollection(context, media.getDataPath());
        } else {
            burstCollection = new BurstShotCollection(context, media.getBucketId(),
            		media.getDataPath());
        }
        // The collection is saved to preferences before navigation.
        burstCollection.saveToPerference();

        bundle.putParcelable("collection_info", burstCollection);
        bundle.putBoolean("from_gallery", true);
        bundle.putInt("photoId", (int)media.Id());
        bundle.putString("Render", mRendererID);
        
        // The same bundle goes into the activity intent's extras and to gotoScene.
        mSceneControl.activityIntent().putExtras(bundle);
        mSceneControl.gotoScene(bundle, "LocalBurstShotDMCScene", false);
        // Disconnects only after the scene switch has been requested.
        disconnectDLNAService();
    }

    @Override
    public void onRendererConnected(String name) {
        super.onRendererConnected(name);
        if (mForcePlay) {
            setDataSource(mLastPlayIndex);
            playItemAt(mLastPlayIndex);
            if(Constants.DEBUG) 
            	Log.d(LocalPhotoDMCScene.class.getSimpleName(), "[GalleryDLNA][onRendererConnected] Force Play, index = " + mLastPlayIndex);
        }
        // Cleared on every connection, so later connections do not replay the saved index.
        mForcePlay = false;
    }

    @Override
    protected void doSimulateScreenTouched(final int ignore, boolean bChangeAnimation) {
        super.doSimulateScreenTouched(ignore,bChangeAnimation);
        // A simulated touch may change the visible controls, so burst state is requested again.
        onRequestItemBurstState();
    }

}
