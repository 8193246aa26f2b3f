/*
 * Drives inline playback of Zoe clips, local videos and GIF previews inside the visible cells of a
 * scene's grid or list, for subclasses that switch it on through getEnablePlayerMode. onEnterScene
 * builds a PlayerManager with this scene as its callback, creates the players the mode asks for,
 * and hooks scroll and layout listeners on the main view. The manager then calls back into
 * getPlayList, onCreatePlayer, getPlayerIdentifierFromIndex, getZoeViewGroup and onPlayerStopped
 * to learn what to play and where. Lifecycle, tab and scroll events pause, resume, stop or restart
 * the manager. Pausing from onPause is delayed through a shared runnable, and the mResetPlayer
 * flag decides whether a later resume restarts the playlist or simply continues.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.player.GifPreviewDecodeWrapperImpl;
import com.htc.album.modules.player.IPlayer;
import com.htc.album.modules.player.PlayerManager;
import com.htc.album.modules.player.gifpreview.GifPreviewPlayer;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.opensense2.widget.DisplayImage;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ITabSceneControl;
import com.htc.sunny2.widget2d.gridview.HeaderGridView;
import com.htc.sunny2.widget2d.interfaces.ICommonViewBase;
import com.htc.sunny2.widget2d.interfaces.ICustomLayer;
import com.htc.sunny2.zoe.ZoePlayer;

import java.util.ArrayList;
import java.util.Random;

/**
 * The default hooks below return mode 0 and cache set id -1, so a subclass must override
 * getEnablePlayerMode, and for GIFs also getCacheSetIdForGifPreview, before anything plays.
 * Without them onEnterScene creates no PlayerManager, and the null checks in the later player
 * methods skip their work.
 */
public abstract class SceneLocalBase2DwithZoePlayer<VIEW, ADAPTER extends SceneAdapter>
    extends SceneLocalBase2D<VIEW, ADAPTER> implements PlayerManager.PlayerMgrCallback, ITabSceneControl, ZoePlayer.ZoePlayerCallback {

    private final static String TAG = "SceneLocalBase2DwithZoePlayer";
    /**
     * One ZoePlayer serves every Zoe or local video cell; onCreatePlayer moves it to a new cell
     * with updatePlayIndex instead of creating a new player.
     */
    private ZoePlayer mZoePlayer = null;
    /**
     * Non-null only between an onEnterScene with a non-zero mode on an ICommonViewBase main view
     * and the next onLeaveScene; most methods below test it before use.
     */
    private PlayerManager mPlayerMgr = null;
    private GifPreviewPlayer mGifPreviewPlayer = null;
    protected GifPreviewDecodeWrapperImpl mGifPreviewDecodeWrapperImpl = null;
    /**
     * One image view is shared by every GIF cell. It is detached from its current parent before
     * being added to another cell's container, because a view can have only one parent.
     */
    private DisplayImage mGifPreviewImage = null;
    
    /**
     * Starts at touch-scroll, so the first idle report counts as a change and starts playback.
     */
    protected int mLastScrollState = AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL;
    /**
     * Lets onScroll renew the playlist only when the first visible item changes, not on every
     * scroll callback.
     */
    private int mLastFirstVisibleItemIndex = 0;
    
    /**
     * Set by onPause and cleared by pauseZoePlayer. If resumeZoePlayer runs while it is still set,
     * meaning the delayed pause has not run yet, the playlist is restarted rather than resumed.
     */
    private boolean mResetPlayer = false;
    
    /**
     * Posted by onPause; resumeZoePlayer and pauseZoePlayer both remove it, so a resume inside the
     * delay cancels the pending pause.
     */
    private Runnable mPauseZoePlayerRunnable = new Runnable() {
        @Override
        public void run() {
            pauseZoePlayer();
        }
    };
    
    @Override
    public void onEnterScene(Bundle extra) {
        super.onEnterScene(extra);
        // Init Zoe or Video player
        final int playerMode = SceneLocalBase2DwithZoePlayer.this.getEnablePlayerMode(-2);
        if (playerMode != 0) {
            if (mMainView instanceof ICommonViewBase) {
                mPlayerMgr = new PlayerManager(this);
                
                if (2 == (playerMode&2)) { // Need Zoe player?
                    initZoePlayer();
                }
                
                if (1 == (playerMode&1)) { // Need Gif Preview player?
                    initGifPreviewPlayer();
                }
                
                ((ICommonViewBase)mMainView).setOnLayoutScrollListener(new MainViewOnScrollListener());
                // The layout listener needs a real View; an ICommonViewBase that is not a View
                // still gets the scroll listener.
                if (mMainView instanceof View) {
                    ((View)mMainView).addOnLayoutChangeListener(new MainViewOnLayoutChangeListener());
                }
            } else {
                Log.w(TAG, "MainView is not instance of ICommonViewBase ");
            };
        }
    }

    /**
     * Leaves mZoePlayer null and returns false when there is no scene control, the activity is
     * gone or finishing, or no application context is available. The player is given the scene
     * handler and this scene as its callback.
     */
    private boolean initZoePlayer() {
        boolean isSuccess = false;
        if (mSceneControl == null) {
            Log.w(TAG, "mSceneControl is null.");
        } else {
            Activity activity = mSceneControl.activityReference();
            if (activity == null || activity.isFinishing()) {
                Log.w(TAG, "Activity is null or is finishing.");
            } else {
                Context context = activity.getApplicationContext();
                if (context == null) {
                    Log.w(TAG, "Context is null.");
                } else {
                    mZoePlayer = new ZoePlayer(ZoePlayer.CropType.CENTERXY);
                    mZoePlayer.setMode(2);
                    mZoePlayer.setMaxZoePlayingTime(3500L);
                    mZoePlayer.init(context, getHandler());
                    mZoePlayer.setZoePlayerCallback(this); 
                    if (Constants.DEBUG) {
                        Log.d(TAG, "Playback Player created.");
                    }
                    isSuccess = true;
                }
            }
        }
        return isSuccess;
    }

    /**
     * The Zoe player is deinitialised before the manager stops, and both fields are nulled so that
     * later lifecycle calls find nothing to act on.
     */
    private void deinitZoePlayer() {
        if (mZoePlayer != null) {
            mZoePlayer.deinit();
        }
        mZoePlayer = null;
        if (mPlayerMgr != null) {
            mPlayerMgr.stop(true);
        }
        mPlayerMgr = null;
    }
    
    /**
     * Creates nothing when the activity is missing or finishing. The image gets the id
     * image_gif_preview, which onPlayerStopped uses to find it inside a cell container.
     */
    private void initGifPreviewPlayer() {
        if (mSceneControl != null) {
            Activity activity = mSceneControl.activityReference();
            if (activity != null && !activity.isFinishing()) {
                mGifPreviewImage = new DisplayImage(activity);
                mGifPreviewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mGifPreviewImage.setId(R.id.image_gif_preview);
                
                mGifPreviewDecodeWrapperImpl = new GifPreviewDecodeWrapperImpl(activity);
                
                mGifPreviewPlayer = new GifPreviewPlayer(activity);
                mGifPreviewPlayer.setDecodeWrapper(mGifPreviewDecodeWrapperImpl);
                mGifPreviewPlayer.setPreviewImage(mGifPreviewImage);
                // The timeout flag comes from the overridable enableGifPreparingTimeout hook,
                // which is true by default.
                mGifPreviewPlayer.setPreparingTimeout(enableGifPreparingTimeout());
            }
        }
    }
    
    /**
     * Releases the player before its decode wrapper and clears the shared image's drawable. Each
     * field is nulled so a second call does nothing.
     */
    private void deinitGifPreviewPlayer() {
        if (mGifPreviewPlayer != null) {
            mGifPreviewPlayer.release();
        }
        mGifPreviewPlayer = null;
        
        if (mGifPreviewDecodeWrapperImpl != null) {
            mGifPreviewDecodeWrapperImpl.release();
        }
        mGifPreviewDecodeWrapperImpl = null;
        
        if (mGifPreviewImage != null) {
            mGifPreviewImage.setImageDrawable(null);
        }
        mGifPreviewImage = null;
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // -1 means the subclass has no cache set, so the wrapper keeps its old id in that case.
        if (mGifPreviewDecodeWrapperImpl != null && getCacheSetIdForGifPreview() != -1) {
            mGifPreviewDecodeWrapperImpl.setCacheSetId(getCacheSetIdForGifPreview());
        }
    }
    
    @Override
    public void onLeaveScene() {
        deinitZoePlayer();
        deinitGifPreviewPlayer();
        super.onLeaveScene();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // The decode wrapper is resumed only when the scene is the foreground one, so a background
        // tab does not restart GIF decoding.
        resumeZoePlayer();
        
        if (isSecureSendToForeground() && mGifPreviewDecodeWrapperImpl != null) {
            mGifPreviewDecodeWrapperImpl.resume();
        }
    }

    @Override
    public void onPause() {
        mResetPlayer = true;
        // Pausing the player is delayed so that a quick resume can cancel it.
        int time = 500;
        
        Handler mHandler = getHandler();
        if (mHandler != null) {
            // Without a handler no delayed pause is scheduled here; onStop still pauses directly.
            mHandler.postDelayed(mPauseZoePlayerRunnable, time);
        }
        
        if (mGifPreviewDecodeWrapperImpl != null) {
            mGifPreviewDecodeWrapperImpl.pause();
        }
        super.onPause();
    }

    @Override
    public void onStop() {
        pauseZoePlayer();
        super.onStop();
    }
    
    /**
     * Cancels a pending delayed pause first, so playback started here is not paused right after.
     */
    protected void resumeZoePlayer() {
        Handler mHandler = getHandler();  
        if (mHandler != null) {
            mHandler.removeCallbacks(mPauseZoePlayerRunnable);
        }
        if (mResetPlayer) {
            resetPlaybackPlayer();
            mResetPlayer = false;
        } else if (mPlayerMgr != null) {
            mPlayerMgr.resume();
        }
    }
    
    /**
     * Clears mResetPlayer, so a resume after a completed pause continues through mPlayerMgr.resume
     * instead of resetting. Detaching the Zoe image view before pausing the manager leaves the
     * player bound to no cell.
     */
    protected final void pauseZoePlayer() {
        Handler mHandler = getHandler();  
        if (mHandler != null) {
            mHandler.removeCallbacks(mPauseZoePlayerRunnable);
        }
        mResetPlayer = false;
        if (mZoePlayer != null) {
            mZoePlayer.clearAttachedImageView();
        }
        if (mPlayerMgr != null) {
            mPlayerMgr.pause();
        }
    }

    @Override
    public void onSendToForeground(Bundle data) {
        super.onSendToForeground(data);
        resumeZoePlayer();
        
        if (mSceneControl != null &&
                mSceneControl.activityLifeCycle() == 3 &&
                mGifPreviewDecodeWrapperImpl != null) {
            mGifPreviewDecodeWrapperImpl.resume();
        }
    }
    
    @Override
    public void onSendToBackground(Bundle data) {
        if (mGifPreviewDecodeWrapperImpl != null) {
            mGifPreviewDecodeWrapperImpl.pause();
        }
        pauseZoePlayer();
        super.onSendToBackground(data);
    }
    
    /*Implement ITabSceneControl*/
    @Override
    public void onTabSendToForeground(Bundle data) {
        if (CustFeatureItem.enableChinaSenseCustomization()){
            invalidateControlBars();
        }
    }
    
    @Override
    public void onTabSendToBackground(Bundle data) {
        if (Constants.DEBUG) {
            Log.d(TAG, "[onTabSendToBackground]");
        }
        pauseZoePlayer();
    }
    /*Implement ITabSceneControl end*/
    
    private ViewTreeObserver getViewTreeObserverFromMainView() {
        // Only AdapterView and HeaderGridView main views have an observer here; for any other type
        // null is returned, and registerOnPreDrawListener logs it and registers nothing.
        ViewTreeObserver observer = null;
        if (mMainView instanceof AdapterView<?>) {
            AdapterView<?> adapterView = (AdapterView<?>) mMainView;
            observer = adapterView.getViewTreeObserver();
        } else if (mMainView instanceof HeaderGridView) {
            HeaderGridView headerView = (HeaderGridView) mMainView;
            observer = headerView.getViewTreeObserver();
        }
        return observer;
    }
    
    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
        registerOnPreDrawListener();
    }
    
    @Override
    public void onNotifyUpdateComplete() {
        super.onNotifyUpdateComplete();
        registerOnPreDrawListener();
    }

    /**
     * Does nothing and returns false without a PlayerManager or an observer. Each call adds its
     * own listener, and each listener removes itself after its first pre-draw.
     */
    protected boolean registerOnPreDrawListener() {
        boolean isReg = false;
        if (mPlayerMgr != null) {
            ViewTreeObserver observer = getViewTreeObserverFromMainView();
            if (observer == null) {
                Log.w(TAG, "Observer is null.");
            } else {
                if (Constants.DEBUG) {
                    Log.d(TAG, "registerOnPreDrawListener");
                }
                observer.addOnPreDrawListener(
                    new ViewTreeObserver.OnPreDrawListener() {
                        @Override
                        public boolean onPreDraw() {
                            if (Constants.DEBUG) {
                                Log.d(TAG, "onPreDraw");
                            }
                            
                            checkAdapterStatusAndRefreshPlayList();
                            
                            // The observer is fetched again from the main view instead of reusing
                            // the one that registered this listener.
                            ViewTreeObserver observer = getViewTreeObserverFromMainView();
                            if (observer != null) {
                                if (Constants.DEBUG) {
                                    Log.d(TAG, "unregisterOnPreDrawListener");
                                }
                                observer.removeOnPreDrawListener(this);
                            }
                            return true;
                        }
                    });
                isReg = true;
            }
        }
        return isReg;
    }

    /**
     * Acts only when the state actually changes. Reaching idle restarts playback with a renewed
     * playlist, and any other state stops the manager.
     */
    protected void onScrollStateChanged(int scrollState) {        
        if (scrollState != mLastScrollState) {
            if (mPlayerMgr != null) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    mPlayerMgr.playWithRenewPlaylist(3);
                } else {
                    mPlayerMgr.stop(false);
                }
            }
            mLastScrollState = scrollState;
        }
    }
    
    /**
     * Only the first visible position matters; the item counts are passed in but not consulted.
     */
    private void onScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount) {    
        if (mLastFirstVisibleItemIndex != firstVisibleItem) {
            if (mPlayerMgr != null) {
                mPlayerMgr.renewPlaylist();
            }
            mLastFirstVisibleItemIndex = firstVisibleItem;
        }
    }
    
    /**
     * Acts only after the adapter reports that loading is complete. It restarts playback, then
     * puts the shared GIF image into the current cell's container if the current player is the GIF
     * player, or detaches the Zoe image view if it is the Zoe player.
     */
    private void checkAdapterStatusAndRefreshPlayList() {
        if (mPlayerMgr != null && true == checkAdapterForDBLoadComplete(mAdapter)) {
            Log.d(TAG, "Adapter load DB complete, reset Playback Player");
            mPlayerMgr.playWithRenewPlaylist(2);
            PlayerManager.PlayerInfo currentPlayerInfo = mPlayerMgr.getCurrentPlayer();
            if (currentPlayerInfo != null && currentPlayerInfo.player != null) {
                if (currentPlayerInfo.player instanceof GifPreviewPlayer) {
                    ImageView imgView = this.mGifPreviewImage;
                    if (imgView != null) {
                        ViewParent parent = imgView.getParent();
                        if (parent != null) {
                            ((ViewGroup)parent).removeView(imgView);
                        }
                    }
                    GifPreviewPlayer player = (GifPreviewPlayer)currentPlayerInfo.player;
                    // Mode 1 is passed directly here instead of the value from
                    // getEnablePlayerMode.
                    ViewGroup gifContainer = getZoeViewGroup(currentPlayerInfo.index, 1, player);
                    if (gifContainer != null) {
                        gifContainer.addView(imgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    }
                } else if (currentPlayerInfo.player instanceof ZoePlayer){
                    ((ZoePlayer)currentPlayerInfo.player).clearAttachedImageView();
                }
            }
        }
    }
    
    // Decides whether the adapter has finished loading from the DB.
    private boolean checkAdapterForDBLoadComplete(ADAPTER adapter) {
        // Returns true only when the resolved state is LATEST. Partial loading or loading in
        // progress forces UNKNOWN, adapters of any other type count as LATEST at once, and a null
        // adapter gives false.
        boolean bLoadComplete = false;
        if(adapter != null) {
            SceneAdapter.RETRIEVER_MODE lastState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
            if (adapter instanceof AdapterLocalFolder) {
                AdapterLocalFolder adapterLocal = (AdapterLocalFolder)adapter;
                if(true == adapterLocal.isPartialLoading()) {
                    lastState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
                } else {
                    lastState = adapterLocal.getLastLoadState();
                }
            }
            else if (adapter instanceof MediaListAdapter) {
                MediaListAdapter adapterLocal = (MediaListAdapter)adapter;
                if(true == adapterLocal.isLoadingInProgress()) {
                    lastState = SceneAdapter.RETRIEVER_MODE.UNKNOWN;
                    if (Constants.DEBUG) {
                        Log.d(TAG, "[thumbupdate][checkAdapterForDBLoadComplete] partial loading...");
                    }
                } else {
                    lastState = adapterLocal.getLoadState();
                }
            } else {
                lastState = SceneAdapter.RETRIEVER_MODE.LATEST;
            }

            if( SceneAdapter.RETRIEVER_MODE.LATEST == lastState) {
                bLoadComplete = true;
            }
        }

        return bLoadComplete;
    }
    
    /**
     * Detaches the Zoe image view before restarting the playlist. Runs on a resume that follows an
     * unfinished pause and on every change of the main view's bounds.
     */
    protected final void resetPlaybackPlayer() {
        if (mZoePlayer != null) {
            if (Constants.DEBUG) {
                Log.d(TAG, "resetPlaybackPlayer");
            }
            mZoePlayer.clearAttachedImageView();
        }
        if (mPlayerMgr != null) {
            mPlayerMgr.playWithRenewPlaylist(1);
        }
    }
    
    /**
     * Acts only when the current player is the Zoe player. The manager is marked paused before the
     * player captures its screen and stops; a current GIF player is left untouched.
     */
    protected final void captureScreenAndStop() {
        if (mPlayerMgr != null) {
            PlayerManager.PlayerInfo currentPlayerInfo = mPlayerMgr.getCurrentPlayer();
            if (currentPlayerInfo != null && currentPlayerInfo.player != null) {
                if (currentPlayerInfo.player instanceof ZoePlayer) {
                    mPlayerMgr.setPause();
                    ((ZoePlayer)currentPlayerInfo.player).captureScreenAndStop();
                }
            }
        }
    }
    
    /**
     * Returns null when there is no adapter, or when the item at that index is null or not an
     * AlbumCollection.
     */
    public AlbumCollection getCollectionAt(int index) {
        AlbumCollection album = null;
        if (mAdapter != null) {
            Object object = mAdapter.getItem(index);
            if (object != null && object instanceof AlbumCollection) {
                album = (AlbumCollection)object;
            }
        }
        return album;
    }
    
    @Override
    public GalleryMedia getZoeMediaAt(int index) {
        return getMediaAt(index);
    }
    
    /**
     * Maps a view position to an adapter position for subclasses where the two differ; by default
     * view index 5 gives adapter index 5.
     */
    protected int getAadpterIndex(int viewIndex) {
        return viewIndex;
    }
    
    @Override
    public IPlayer onCreatePlayer(int index, IPlayer reusePlayer) {
        if (mSceneControl == null) {
            return null;
        }
        
        Activity activity = mSceneControl.activityReference();
        if (activity == null) {
            return null;
        }
        
        IPlayer player = null;
        final int playerMode = getEnablePlayerMode(index);
        if (Constants.DEBUG) {
            Log.d2(TAG, "[onCreatePlayer] index: ", index, ", mode: ", playerMode, ", ", this.sceneIdentity());
        }
        if (2 == (playerMode&2)) { // Need Zoe player?
            GalleryMedia media = getZoeMediaAt(index);
            if (media != null &&
                (media.isZoe() ||  // Case Zoe
                 (media.isVideo() &&
                  !media.isCloud() &&
                  !media.isSemiVideo(activity)))) { // Case local video 
                mZoePlayer.updatePlayIndex(index);
                player = mZoePlayer; 
            }
        } else if (1 == (playerMode&1)) { // Need Gif Preview player?
            // The GIF container is the cell's custom layer; without one, no player is created for
            // the index.
            ViewGroup gifContainer = getZoeViewGroup(index, playerMode, reusePlayer);
            if (gifContainer != null) {
                player = resetGifPreviewPlayer(index, gifContainer);
            }
        }
        
        return player;
    }
    
    protected boolean enableGifPreparingTimeout() {
        return true;
    }
    
    /**
     * Returns null when any step fails: no GIF player, no container or activity, no album or album
     * data, a cache set id of -1, or bindData refused. On success the collection is bound, the
     * cache set is applied, and the shared image fills the container.
     */
    protected IPlayer resetGifPreviewPlayer(int index, ViewGroup gifContainer) {
        if (mGifPreviewPlayer == null) {
            return null;
        }
        
        IPlayer player = null;
        
        Activity activity = mSceneControl.activityReference();
        
        if (gifContainer == null || activity == null) {
            return player;
        }
        
        AlbumCollection album = getCollectionAt(getAadpterIndex(index));
        if (album == null || album.getData() == null) {
            return player;
        }
        
        int cacheSetId = getCacheSetIdForGifPreview();
        if (cacheSetId == -1) {
            return player;
        }
        
        boolean isReady = prepareGifPreviewData(mGifPreviewPlayer, album);
        if (!isReady) {     
            return player;
        } 
        
        mGifPreviewDecodeWrapperImpl.setCacheSetId(cacheSetId);
        
        ImageView imgView = this.mGifPreviewImage;
        if (imgView != null) {
            ViewParent parent = imgView.getParent();
            if (parent != null) {
                ((ViewGroup)parent).removeView(imgView);
            }
            // The old drawable is cleared so the previous cell's frame does not show in the new
            // cell before decoding starts.
            imgView.setImageDrawable(null);
            gifContainer.addView(imgView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        
        player = mGifPreviewPlayer;
        
        return player;
    }

    /**
     * Binds the album's collection to the player, and reports false when the player, the album or
     * its data is null.
     */
    protected boolean prepareGifPreviewData(GifPreviewPlayer gifPreviewPlayer, GalleryCollection album) {
        boolean isReady = false;
        if(gifPreviewPlayer != null && album != null) {
            Collection collection = album.getData();
            if (collection != null) {
                gifPreviewPlayer.bindData(collection);
                isReady = true;
            } 
        }

        return isReady;
    }
    
    /**
     * -1 stands for no cache set; with this default resetGifPreviewPlayer returns null and no GIF
     * plays.
     */
    protected int getCacheSetIdForGifPreview() {
        return -1;
    }
    
    @Override
    public void onPlayerStopped(int index, IPlayer player, int mode) {
        
        final int playerMode = getEnablePlayerMode(index);
        if (1 == (playerMode&1) &&
            (player != null && player instanceof GifPreviewPlayer)) {
            ViewGroup gifContainer = getZoeViewGroup(index, playerMode, player);
            if (gifContainer != null) {
                View image = gifContainer.findViewById(R.id.image_gif_preview);
                if (image != null) {
                    ((ViewGroup)gifContainer).removeView(image);
                    ((ImageView) image).setImageDrawable(null);
                }
            }
        }
    }
    
    @Override
    public String getPlayerIdentifierFromIndex(int index) {
        String identify = null;
        final int playerMode = getEnablePlayerMode(index);
        if (2 == (playerMode&2)) { // Need Zoe player?
            GalleryMedia media = getZoeMediaAt(index);
            if (media != null) {
                if (true == media.isZoe()) {
                    identify = ImageManager.getZoeVideo(media.getDisplayImageFilePath());
                } else if (true == media.isVideo() && !media.isCloud()) {
                    identify = media.getDisplayImageFilePath();
                }
            }  
        } else if (1 == (playerMode&1)) { // Need Gif Preview player?
            AlbumCollection album = getCollectionAt(getAadpterIndex(index));
            if (album != null) {
                Collection collection = album.getData();
                if (collection != null) {
                    identify = collection.getId();
                } 
            }
        }
        return identify;
    }
    
    /**
     * The playlist is shuffled by default; a subclass can return false to keep visible order.
     */
    protected boolean enableShufflePlayList() {
        return true;
    }
    
    @Override
    public void getPlayList(int[] out_visibleRange, ArrayList<Integer> out_playlist) {
        if (mMainView != null && out_visibleRange != null && out_visibleRange.length >= 2 && out_playlist != null) {
            int firstVisibleIndex = -2;
            int lastVisibleIndex = -2;
            ArrayList<Integer> playlist = out_playlist;
            playlist.clear();
            
            int[] visibleRange = getVisibleRange();
            
            if (visibleRange == null) {
                out_visibleRange[0] = -2;
                out_visibleRange[1] = -2;
                Log.d(TAG, "[getPlayList] no visible range");
            } else {
                int firstIdx = visibleRange[0];
                int lastIdx = visibleRange[1];
                
                int firstZoeIdx = visibleRange[2];
                int lastZoeIdx = visibleRange[3];
                
                if (firstIdx <= lastIdx && firstIdx >= 0) {
                    firstVisibleIndex = Math.min(firstZoeIdx, lastZoeIdx);
                    lastVisibleIndex = Math.max(firstZoeIdx, lastZoeIdx);
                    
                    // A negative Zoe bound falls back to the plain visible range.
                    if (firstVisibleIndex < 0) {
                        firstVisibleIndex = firstIdx;
                        lastVisibleIndex = lastIdx;
                    } 
                    
                    int visibleSize = lastIdx - firstIdx + 1;
                    if (visibleSize > 0) {
                        for (int i = 0; i < visibleSize; i++) {
                            playlist.add(i + firstIdx);
                        }
                        
                        if (true == enableShufflePlayList()) {
                            // Fisher-Yates shuffle of the playlist
                            int count = playlist.size(); 
                            Random rnd = new Random();
                            // The loop visits every position from last to first, each time
                            // swapping with a random index at or below it; at i of 0 the swap is
                            // with itself.
                            for (int i = count - 1; i >= 0; i--) {
                                int randomI = rnd.nextInt(i + 1);
                                int temp = playlist.get(randomI);
                                playlist.set(randomI, playlist.get(i));
                                playlist.set(i, temp);
                            }
                        }
                    }
                } else {
                    // In this case the out range keeps its initial -2 values and the playlist
                    // stays empty.
                    Log.d2(TAG, "[getPlayList] Visible range incorrect. firstIdx ", firstIdx, ", lastIdx ", lastIdx);
                }
                
                out_visibleRange[0] = firstVisibleIndex;
                out_visibleRange[1] = lastVisibleIndex;
                
            }
        }
    }
    
    /**
     * Returns {firstVisible, lastVisible, firstZoe, lastZoe}, or null when the main view is not an
     * ICommonViewBase or no cell passes the threshold. The Zoe pair starts as the first and last
     * visible positions reported by the view.
     */
    private int[] getVisibleRange() {
        int[] visibleRange = null;
        
        if (!(mMainView instanceof ICommonViewBase)) {
            return null;
        }
        
        // An item counts as visible when more than 70% of its height is shown
        float threshold = 0.7f;
        int firstIdx = -2;
        int lastIdx = -2;
        
        ICommonViewBase commonCellViewBase = (ICommonViewBase)mMainView;
        int firstItemIdx = commonCellViewBase.getFirstVisibleViewPosition();
        int lastItemIdx = commonCellViewBase.getLastVisibleViewPosition();
        
        View mainView = (View)mMainView;
        int mainViewPaddingTop = mainView.getPaddingTop();
        int mainViewPaddingBottom = mainView.getPaddingBottom();
        int mainViewH;
        // For a HeaderGridView the usable height comes from its grid's visible height instead of
        // the view height.
        if (mMainView instanceof HeaderGridView) {
            mainViewH = ((HeaderGridView)mainView).getGridViewVisibleHeight() - mainViewPaddingBottom;
        } else {
            mainViewH = mainView.getHeight() - mainViewPaddingBottom;
        } 
        
        int firstZoeIdx = firstItemIdx;
        int lastZoeIdx = lastItemIdx;
        
        for (int i = firstItemIdx; i <= lastItemIdx; i++) {
            View childView = commonCellViewBase.getVisibleChildViewAt(i);
            if (childView == null) {
                Log.w(TAG, "[getVisibleRange] View item is null. index " + i);
            } else {
                int height = getChildViewHeight(childView);
                int viewTop = getChildViewTop(childView);
                
                // gapTop is how far the cell's bottom lies below the top padding, and gapBottom
                // how far its top lies above the bottom limit. Example: height 200 gives threshold
                // 140; with top -50, padding 0 and limit 1000, gapTop is 150 and gapBottom 1050,
                // so the cell counts.
                int gapTop = viewTop + height - mainViewPaddingTop;
                int gapBottom = mainViewH - viewTop;
                int thresholdH = (int)(height * threshold);
                if (gapTop > thresholdH && gapBottom > thresholdH) { // Check threshold
                    if (firstIdx == -2) {
                        firstIdx = i;
                    }
                    
                    if (lastIdx == -2 || i > lastIdx) {
                        lastIdx = i;
                    }
                }
                
                // A cell that is wholly above the top padding, or starts below the bottom limit,
                // narrows the Zoe range by one from that end.
                if (gapTop < 0) {  //out of screen top
                    firstZoeIdx = firstItemIdx + 1;
                }
                
                if (viewTop > mainViewH) {  //out of screen bottom
                    lastZoeIdx = lastItemIdx - 1;
                }
            }
            
        }
        
        if (firstIdx != -2 && lastIdx != -2) {
            if (Constants.DEBUG) {
                Log.d2(TAG, "[getVisibleRange] firstIdx ", firstIdx, ", lastIdx ", lastIdx, ", Range firstIdx ", firstZoeIdx, ", Range lastIdx ", lastZoeIdx);
            }
            visibleRange = new int[4];
            visibleRange[0] = firstIdx;
            visibleRange[1] = lastIdx;
            
            visibleRange[2] = firstZoeIdx;
            visibleRange[3] = lastZoeIdx;
        }
        
        return visibleRange;
    }
    
    @Override
    public ViewGroup getZoeViewGroup(int index, int mode, IPlayer player) {
        ViewGroup viewGroup = null;
        
        if (!(mMainView instanceof ICommonViewBase)) {
            return null;
        }
        
        ICommonViewBase commonCellViewBase = (ICommonViewBase)mMainView;
        View childView = commonCellViewBase.getVisibleChildViewAt(index);
        if (childView != null && childView instanceof ICustomLayer) {
            viewGroup = ((ICustomLayer)childView).getCustomLayer();
        }
        
        return viewGroup;
    }
    
    /**
     * Returns a bit set for each index: 2 for the Zoe player and 1 for the GIF preview; the
     * default of 0 disables both.
     */
    protected int getEnablePlayerMode(int index) {
        return 0;
    }
    
    /**
     * Hook for measuring a cell; the default is the view's height, or 0 for a null view.
     */
    protected int getChildViewHeight(View childView) {
        int height = 0;
        if (childView != null) {
            height = childView.getHeight();
        }
        return height;
    }

    /**
     * Hook for a cell's top edge; the default is the view's top, or 0 for a null view.
     */
    protected int getChildViewTop(View childView) {
        int top = 0;
        if (childView != null) {
            top = childView.getTop();
        }
        return top;
    }
    // Resets the playback player whenever the main view's bounds change
    private class MainViewOnLayoutChangeListener implements View.OnLayoutChangeListener {
        /**
         * Resets only when the bounds really changed, so a layout pass with the same bounds keeps
         * the current playback.
         */
        @Override
        public void onLayoutChange(View v, int left, int top, int right,
                int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
            if ((left != oldLeft) || (top != oldTop) || (right != oldRight) || (bottom != oldBottom)) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "onLayoutChange");
                }
                resetPlaybackPlayer();
            }
        }
    }
    
    /*Implementation of view.onScrollListener*/
    private class MainViewOnScrollListener implements AbsListView.OnScrollListener {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            // The view argument is not used; only the positions and the scroll state are forwarded
            // to the scene.
            SceneLocalBase2DwithZoePlayer.this.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            SceneLocalBase2DwithZoePlayer.this.onScrollStateChanged(scrollState);
        }
    }
}
