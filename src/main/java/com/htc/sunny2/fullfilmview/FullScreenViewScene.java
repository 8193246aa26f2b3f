/*
 * Keeps a ring of five item frames that show the current media item and up to two neighbours on
 * each side, slides them horizontally under touch, and animates the centre frame back to x 0 once
 * a gesture ends. onDown, onScroll, onUp and onFling feed two scrollers and a three-slot ring of
 * pan records; onUp and onFling pick the next item, then move currentItemIndex and
 * centerFrameIndex together, and doCenterAlign queues an Align action that moves the centre frame
 * each render frame. layoutSceneAndBindItem is the shared step: it places every frame relative to
 * the centre frame's X and binds or unbinds items to match currentItemIndex. Expected call order
 * is setupRenderingEnvironment, setupScene, bindMediaList, then setCurrentItemIndex; gestures
 * dereference the scrollers and render thread directly, so they belong between setupScene and
 * clearScene.
 */
package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.RenderThreadAction;
import com.htc.sunny2.RenderThreadEvent;
import com.htc.sunny2.RenderThreadInterruption;
import com.htc.sunny2.RenderThreadTask;
import com.htc.sunny2.SceneNode;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimationEndIRTListener;
import com.htc.sunny2.view.IViewScroller;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.view.animation.SAnimationController;

public class FullScreenViewScene {
    
    private static final String TAG = "FullScreenViewScene";

    /**
     * Static, so it is shared by every scene and every Align action: the number of fake frames
     * Align advances per real frame, 1 normally and 2 after Align detects slow frames; the mode
     * carries over into later aligns.
     */
    private static int CenterAlignFrameStep = 1;
    
    /** Whether the current item index has been set. **/
    private boolean isCurrentIndexSet = false; 
    
    /** Set flag in on up to enter speedy fu after align end */
    private boolean bIsInSpeedyFu = false;
    
    /** Set flag to be true if the user starts scrolling on the first or last item **/
    private boolean bIsStartPanOnFirstLastItem = false;
    /**
     * Set only by disableZoom and never cleared; while true, onDoubleTap and onScaleBegin skip
     * zooming.
     */
    private boolean mDisableZoom = false ;
    private boolean mEnableZoe = true;
    
    /**
     * One-shot: layoutSceneAndBindItem restores the backed-up zoom when currentItemIndex equals
     * this value, then resets it to -1 on every call whether or not it matched.
     */
    private int mBackupIndex = -1; 
    
    /**
     * Runs indexChangeHandling for the previous centre item a couple of render frames after onUp
     * has already switched currentItemIndex, so the old frame is rebound while the new one starts
     * aligning. One instance is reused; onUp resets it before each push.
     */
    private class DelayedIndexChangeAction extends RenderThreadAction {
        private long DELAYED_FRAME = 2;
        private int currentItemIndex = -1;
        private int currentCenterFrameIndex = -1;
        private int nextItemIndex = -1;
        private int nextFrameIndex = -1;
        boolean bForceShowDrmIndicator = false;
        
        public DelayedIndexChangeAction(Object host, String name) {
            super(host, name);
        }
        
        public void setup(int currentItemIndex, int currentCenterFrameIndex,
                int nextItemIndex, int nextFrameIndex, boolean bForceShowDrmIndicator) {
            // Clears the base frame and time left over from a previous run of this reused
            // instance, because onDoActionIRT measures its delay from firstFrameIndex.
            super.firstFrameIndex = 0;
            super.firstFrameTimeMillis = 0;
            this.currentItemIndex = currentItemIndex;
            this.currentCenterFrameIndex = currentCenterFrameIndex;
            this.nextItemIndex = nextItemIndex;
            this.nextFrameIndex = nextFrameIndex;
            this.bForceShowDrmIndicator = bForceShowDrmIndicator;
        }
        
        @Override
        public boolean onDoActionIRT(int frameIndex, long timeMillis) {
            // Returning true keeps the action queued; with firstFrameIndex 10 it waits on frames
            // 10 and 11 and does its work on frame 12.
            if (frameIndex - firstFrameIndex < DELAYED_FRAME) {
                return true;
            }
            // Acts once, then returns false so the action leaves the queue.
            indexChangeHandling(currentItemIndex, currentCenterFrameIndex, nextItemIndex, nextFrameIndex, bForceShowDrmIndicator);
            return false;
        }
        
        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
        }
        
    }
    
    /**
     * Notifies that the old item is being left, then binds the frame that held it to its own media
     * data again, and finally updates the DRM indicator of that frame's item. The old indices are
     * passed in rather than read from fields because callers have already moved, or are about to
     * move, currentItemIndex and centerFrameIndex to the new item.
     */
    private void indexChangeHandling(
            int currentItemIndex, int currentCenterFrameIndex, int nextItemIndex, int nextFrameIndex, boolean bForceShowDrmIndicator) {
        // Handling item leaving
        onCurrentItemLeaving(currentItemIndex, currentCenterFrameIndex, nextItemIndex, nextFrameIndex);
        // With no media list the rebind is skipped, but the DRM indicator call below still runs.
        if (mediaList != null) {
            IMediaData mediaData = (IMediaData) mediaList.getItem(currentItemIndex);
            if (mediaData != null) {
                // Read before bindItem and applied again afterwards, so a non-zero fake rotation
                // of the old frame survives the rebind; 0 means nothing is reapplied.
                int keepFakeRotateDegrees = frames[currentCenterFrameIndex].getItemFakeRotateDegrees();

                frames[currentCenterFrameIndex].bindItem(currentItemIndex, mediaData);
                
                if (keepFakeRotateDegrees != 0) {
                    frames[currentCenterFrameIndex].onFakeRotateClockwiseIRT(keepFakeRotateDegrees, true);
                }
            }
        }

        // Any exception here, including one from a frame with no item, is only logged so the index
        // change itself is not aborted.
        try {
            frames[currentCenterFrameIndex].getItem().showDRMIndicator(bForceShowDrmIndicator);
        } catch (Exception e) {
            Log.e(TAG, "[HTCAlbum][DelayedIndexChangeAction][showDRMIndicator] NG");
        }
    }
    
    /**
     * Single reused instance; onUp resets and re-pushes it for each item change, and onFling looks
     * it up by this name to remove it.
     */
    private DelayedIndexChangeAction mDelayedIndexChangeAction = new DelayedIndexChangeAction(this, "DelayedIndexChangeAction");
    
    /**
     * After a two-frame delay, unzooms every frame except the one at the stored centre index, so
     * side frames return to fit size once a page turn has begun.
     */
    private class DelayedUnZoomAction extends RenderThreadAction {
        private long DELAYED_FRAME = 2;
        private int centerFrameIndex = -1;
        
        public DelayedUnZoomAction(Object host, String name) {
            super(host, name);
        }
        
        /**
         * Resets the inherited base frame and time along with the index, since this instance is
         * reused by every onUp.
         */
        public void setCenterFrameIndex(int centerFrameIndex) {
            super.firstFrameIndex = 0;
            super.firstFrameTimeMillis = 0;
            this.centerFrameIndex = centerFrameIndex;
        }
        
        @Override
        public boolean onDoActionIRT(int frameIndex, long timeMillis) {
            if (frameIndex - firstFrameIndex < DELAYED_FRAME) {
                return true;
            }
            for (int i = 0; i < frames.length; i++) {
                if (i != centerFrameIndex) {
                    frames[i].unzoom();
                }
            }
            return false;
        }
        
        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
        }
    }
    
    private DelayedUnZoomAction mDelayedUnZoomAction = new DelayedUnZoomAction(this, "DelayedUnZoomAction");

    /**
     * Implemented by the FullFilmView passed to the constructor: begin fires on the first frame of
     * an Align, scroll on each accepted onScroll with its distanceX, end when an Align reaches its
     * target.
     */
    public interface ScrollListener {
        void onFullScreenViewScrollBeginIRT();
        void onFullScreenViewScrollIRT(float dx);
        void onFullScreenViewScrollEndIRT();
    }

    /**
     * One touch from onDown to onUp, stored in the three-slot panRecords ring; shouldEnterSpeedyFu
     * compares the two most recent and onUp reads panFrameDistance to pick the next item.
     */
    private class PanRecord {
    	public long panBeginTime = 0;
    	public long panEndTime = 0;
    	public long panDuration = 0;
    	public int panBeginItemIndex = 0;
    	public float panBeginPosition = 0; // in screen coordinates
    	public float panDistance = 0; // in screen coordinates
    	public float panVelocity = 0;
    	/**
    	 * Centre frame X at touch down; CancelAligningAction overwrites it with the X where it
    	 * stopped the align, so the frame distance is measured from there.
    	 */
    	public float panBeginFramePosition = 0;
    	/**
    	 * Frame movement in pixels that also counts item switches during the pan; computed in
    	 * recordPanEnd.
    	 */
    	public float panFrameDistance = 0;
    }

    protected ScrollListener scrollListener = null;

    /**
     * Told the new value each time doCenterAlign decides speedy fu, each time onScroll drops it,
     * and when an Align finishes.
     */
    public interface FullScreeenViewSpeedyFuStateListener {
        void onSpeedyFuStateChange(boolean bInFu);
    }

    protected FullScreeenViewSpeedyFuStateListener mSpeedyFuStateListener = null;

    private FullFilmView fullFilmView3D = null;
    private RenderThread renderThread = null;
    
    private int viewportWidth = 0;
    private int viewportHeight = 0;
    /**
     * Gap between neighbouring frames; one item step is viewportWidth + itemInterval.
     */
    private int itemInterval = 0;
    private IMediaList mediaList = null;
    /**
     * Snapshot of mediaList.getCount() taken in bindMediaList; later list size changes are not
     * seen until the list is bound again.
     */
    private int itemsCount = 0;
    /**
     * Position in mediaList shown by frames[centerFrameIndex]; always changed together with
     * centerFrameIndex.
     */
    private int currentItemIndex = 0;
    private boolean visible = true;
    
    /**
     * 0 means no rendering environment; layoutSceneAndBindItem refuses to run while it is 0.
     */
    private int sunnyEnvironment = 0;
    
    private SceneNode viewRootSceneNode = null;
    /**
     * Ring buffer of frames: frames[(centerFrameIndex + k) mod 5] shows item currentItemIndex + k
     * for k from -2 to 2. Turning a page moves centerFrameIndex instead of moving frame objects,
     * so already bound neighbours keep their content.
     */
    private FullScreenViewItemFrame[] frames = new FullScreenViewItemFrame[5];
    private int centerFrameIndex = 0;
    private FullScreenViewItem itemPrototype = null;
    
    private FullFilmView.IImagePanAndZoomListener imagePanAndZoomListener = null;
    /**
     * Created by setupScene and nulled by clearScene; the touch handlers use them without checks.
     */
    private FullScreenViewScroller scroller_x = null;
    private FullScreenViewScroller scroller_y = null;

    /**
     * Ring of three pan records; panRecordIndexToAdd is the slot being filled by the current
     * touch, and the slots just behind it hold the completed pans.
     */
    private PanRecord[] panRecords = new PanRecord[3];
    /**
     * True between recordPanBegin and recordPanEnd, so an onUp whose onDown did not record
     * (current index out of range) writes nothing and does not advance the ring.
     */
    private boolean recordPanBegin = false;
    private int panRecordIndexToAdd = 0;
    
    private SunnyContext mSunnyContext = null;
    
    private Context mContext;  

    /**
     * Frames and pan records are created eagerly here and live for the scene's whole lifetime; the
     * pinch animator, click info getter and pan action are also created once and reused. The view
     * is registered as both scroll and speedy fu listener.
     */
    public FullScreenViewScene(Context context, SunnyContext sunnyContext, FullFilmView fullFilmView3D) {
        mContext = context;
    	this.fullFilmView3D = fullFilmView3D;
    	mSunnyContext = sunnyContext;
    	scrollListener = fullFilmView3D;
    	mSpeedyFuStateListener = fullFilmView3D;
        for (int i = 0; i < frames.length; i++) {
            frames[i] = new FullScreenViewItemFrame(context, sunnyContext, this.fullFilmView3D, this);
        }
        for (int i = 0; i < panRecords.length; i++) {
        	panRecords[i] = new PanRecord();
        }
        pinchZoomAnimator = new FullScreenViewAnimation.PinchZoomAnimator(this, "PinchZoomAnimator");
        itemClickInfoGetter = new ItemClickInfoGetter(this, "ItemClickInfoGetter");
        panAction = new PanAction(this, "FullScreenPan");
    }

    /**
     * Removes a queued action owned by this scene under the name "WaitAction", if there is one.
     */
    private void onLeaveImage() {
        if (renderThread != null) {
            RenderThreadAction waitAction = renderThread.findActionInQueueIRT(this, "WaitAction");
            if (waitAction != null) {
                renderThread.removeActionIRT(waitAction);
            }
        }
        
        
    }
    
    /***************************************************************************
     * Basic
     ***************************************************************************/

    public void setupRenderingEnvironment(RenderThread renderThread, int sunnyEnv) {
        // Must run before setupScene, which copies sunnyEnvironment into the prototype, and before
        // any layout, which is rejected while renderThread is null or sunnyEnvironment is 0.
        Log.i(TAG, "setupRenderingEnvironment()");
        this.renderThread = renderThread;
        sunnyEnvironment = sunnyEnv;
        for (int i = 0; i < frames.length; i++) {
            frames[i].setupRenderingEnvironment(this.renderThread, this.sunnyEnvironment);
        }
    }

    public void clearRenderingEnvironment() {
        // From here on layoutSceneAndBindItem rejects every call until setupRenderingEnvironment
        // runs again.
        Log.i(TAG, "clearRenderingEnvironment()");
        this.renderThread = null;
        sunnyEnvironment = 0;
        for (int i = 0; i < frames.length; i++) {
            frames[i].clearRenderingEnvironment();
        }
    }
    
    /**
     * Stored and passed to every frame; doCurrentFrameHoming passes it to the centre frame again
     * after each align.
     */
    public void setImagePanAndZoomListener(FullFilmView.IImagePanAndZoomListener imagePanAndZoomListener) {
        this.imagePanAndZoomListener = imagePanAndZoomListener;
        for (int i = 0; i < frames.length; i++) {
            frames[i].setImagePanAndZoomListener(this.imagePanAndZoomListener);
        }
    }

    /**
     * Builds the scene under parentSceneNode from scratch: on any failure everything already
     * created is torn down again and false is returned. itemInterval is not validated, so 0 gives
     * frames with no gap.
     */
    public boolean setupScene(SceneNode parentSceneNode, FullScreenViewItem itemPrototype, int viewportWidth, int viewportHeight, int itemInterval) {
        if (itemPrototype == null || viewportWidth == 0 || viewportHeight == 0) {
            Log.e(TAG, "setupScene() NG - zero param");
            return false;
        }

        // Releases any previous scene first; this also unbinds the media list, so bindMediaList
        // has to follow a successful setup.
        clearScene(parentSceneNode);

        this.viewportWidth = viewportWidth;
        this.viewportHeight = viewportHeight;
        this.itemInterval = itemInterval;

        this.itemPrototype = itemPrototype;
        // Takes the environment set by setupRenderingEnvironment, which is why that call must come
        // first.
        this.itemPrototype.sunnyEnvironment = this.sunnyEnvironment;
        this.itemPrototype.allocateShareResources();

        viewRootSceneNode = SceneNode.obtain(mSunnyContext);
        // A node id of 0 marks a node that could not be created.
        if (viewRootSceneNode.getNodeId() == 0) {
            Log.e(TAG, "setupScene() NG - failed to create scene node");
            clearScene(parentSceneNode);
            return false;
        }
        viewRootSceneNode.setVisibility(true);
        parentSceneNode.addSceneNode(viewRootSceneNode);

        for (int i = 0; i < frames.length; i++) {
            if (!frames[i].addToScene(this.viewportWidth, this.viewportHeight, viewRootSceneNode, this.itemPrototype)) {
                Log.e(TAG, "setupScene() NG - failed to create frame");
                clearScene(parentSceneNode);
                return false;
            }
            // The view serves as tile and animated GIF decoder for every frame's item.
            frames[i].getItem().setTileDecodeHelper(fullFilmView3D);
            frames[i].getItem().setAnimationGifDecodeHelper(fullFilmView3D);
        }
        for (int i = 0; i < frames.length; i++) {
            frames[i].setPosition(0.0f, 0.0f, 0.0f);
        }
        centerFrameIndex = 0;
        
        layoutSceneAndBindItem();

        // New scrollers on each setup; clearScene deinitializes and drops the previous pair, both
        // use centre alignment.
        scroller_x = new FullScreenViewScroller();
        scroller_y = new FullScreenViewScroller();
        scroller_x.init(IViewScroller.ITEM_ALIGN_MODE.CENTER, new IViewScroller.ItemInfoGetter() {
            
        });
        scroller_y.init(IViewScroller.ITEM_ALIGN_MODE.CENTER, new IViewScroller.ItemInfoGetter() {
        	
        });

        return true;
    }

    /**
     * Tears down in dependency order: media list first, then scrollers, then each frame is
     * unbound, stripped of shadow tiles and removed from the root node before that node is
     * detached and released, and the prototype's shared resources are freed last. Safe to call
     * repeatedly: the root node and prototype steps are skipped once they are null.
     */
    public void clearScene(SceneNode parentSceneNode) {
        unbindMediaList();

        if (scroller_y != null) {
            scroller_y.deInit();
            scroller_y = null;
        }
        if (scroller_x != null) {
            scroller_x.deInit();
            scroller_x = null;
        }

        for (int i = 0; i < frames.length; i++) {
            frames[i].unbindItem();
            frames[i].purgeShadowTiles();
            frames[i].removeFromScene(viewRootSceneNode);
        }

        if (viewRootSceneNode != null) {
            parentSceneNode.removeSceneNode(viewRootSceneNode);
            viewRootSceneNode.release();
            viewRootSceneNode = null;
        }

        if (itemPrototype != null) {
            itemPrototype.freeShareResources();
            itemPrototype = null;
        }

        viewportWidth = 0;
        viewportHeight  = 0;
        itemInterval = 0;
        centerFrameIndex = 0;
    }

    /**
     * Replaces the bound list and resets currentItemIndex to 0. With isBackup the centre frame's
     * zoom state is saved first and no layout is posted, so the caller is expected to set the
     * index afterwards; otherwise a layout event is pushed to the render thread, which must
     * therefore be set. A null list only unbinds and returns false.
     */
    boolean bindMediaList(IMediaList mediaList, boolean isBackup) {
        if (isBackup && mediaList != null) {
            frames[centerFrameIndex].getBackupZoomInfo().backupItemInfo();
        }
        // Active tiles of the current centre item become shadow tiles before unbinding;
        // layoutSceneAndBindItem moves them back to active for whatever item ends up in the
        // centre.
        GalleryFullScreenViewItem item = frames[centerFrameIndex].getItem();
        if (item != null)
            item.moveActiveTilesToShadow();
        unbindMediaList();
        
        if (mediaList != null) {
            Log.i(TAG, "bindMediaList " + mediaList);
            this.mediaList = mediaList;
            itemsCount = this.mediaList.getCount();
            currentItemIndex = 0;
            
            isCurrentIndexSet = false;
            if (Constants.DEBUG) Log.d(TAG, "[HtcAlbum][FullScreenViewScene][bindMediaList]isCurrentIndexSet = " + isCurrentIndexSet);
            
            if(!isBackup) {
                // Layout is deferred to the render thread as an event instead of running on the
                // calling thread.
                this.renderThread.pushEventIRT(new LayoutSceneAndBindItemRenderThreadEvent());
            }

            return true;
        }

        return false;
    }

    /**
     * No-op when no list is bound; otherwise every frame is unbound and the index state reset.
     */
    void unbindMediaList() {
        if (mediaList != null) {
        	Log.i(TAG, "unbindMediaList" + mediaList);
            for (int i = 0; i < frames.length; i++) {
                frames[i].unbindItem();
            }
            mediaList = null;
            itemsCount = 0;
            currentItemIndex = 0;
            isCurrentIndexSet = false;
            if (Constants.DEBUG) Log.d(TAG, "[HtcAlbum][FullScreenViewScene][unbindMediaList]isCurrentIndexSet = " + isCurrentIndexSet);
        }
    }

    /**
     * No range check on index: it is stored, the centre frame is put back at x 0, layout binds it
     * and its neighbours, and the view is told. isCurrentIndexSet is set last, which lets
     * doCurrentFrameHoming report onEnterImageIRT from now on.
     */
    public boolean setCurrentItemIndex(final int index) {
        currentItemIndex = index;
        frames[centerFrameIndex].setPosition(0.0f, 0.0f, 0.0f);
        layoutSceneAndBindItem();
        fullFilmView3D.onSetCurrentIndex(currentItemIndex);
        
        isCurrentIndexSet = true;
        return true;
    }
    
    /**
     * Stored even without a root node; note setupScene always makes a new root node visible
     * regardless of this flag.
     */
    public void setVisible(boolean bVisible) {
        visible = bVisible;
        if (viewRootSceneNode != null) {
            viewRootSceneNode.setVisibility(visible);
        }
    }

    /**
     * Resizes all frames, lays them out again at the new item step and then runs homing, which
     * unzooms the side frames and refreshes listeners.
     */
    public void onLayout(int newViewportWidth, int newViewportHeight) {
        viewportWidth = newViewportWidth;
        viewportHeight = newViewportHeight;
        for (int i = 0; i < frames.length; i++) {
            frames[i].setFrameSize(viewportWidth, viewportHeight);
        }

        layoutSceneAndBindItem();
        doCurrentFrameHoming();
    }
    
    /**
     * Items outside the five-item window get frame index -1 and are ignored; a real texture with
     * non-zero quality also lifts any forced rendering pause on the render thread.
     */
    public void notifiedItemTextureReady(int itemIndex, Texture newTexture, int quality) {
        int frameIndex = getFrameIndexFromItemIndex(itemIndex);
        if (frameIndex >= 0) {
            frames[frameIndex].notifiedItemTextureReady(itemIndex, newTexture, quality);
            if (newTexture != null && quality != 0) renderThread.cancelForceDisableRenderingBeforeTimeMillis();
        }
    }

    /**
     * Same window mapping as above; expiries for items not in the ring are dropped.
     */
    public void notifiedItemTextureExpired(int itemIndex) {
        int frameIndex = getFrameIndexFromItemIndex(itemIndex);
    	if (frameIndex >= 0) {
    		frames[frameIndex].notifiedItemTextureExpired(itemIndex);
    	}
    }
    
    /***************************************************************************
     * Getter
     ***************************************************************************/

    public boolean getCurrentItemInfoIHT(FullFilmView.ItemInfo itemInfoOut) {
        // Stricter than getCurrentItemInfo: besides the range and frame checks, the frame's
        // reported index must equal currentItemIndex. Every failure leaves index -1 in itemInfoOut
        // and returns false.
        if (itemInfoOut != null) {
            if (currentItemIndex < 0 || currentItemIndex >= itemsCount) {
                itemInfoOut.index = -1;
                return false;
            }
            if (!frames[centerFrameIndex].getItemInfo(itemInfoOut)) {
                itemInfoOut.index = -1;
                return false;
            }
            if (currentItemIndex != itemInfoOut.index) {
                Log.e(TAG, "getCurrentItemInfoIHT NG - index error " + currentItemIndex + " " + itemInfoOut.index);
                itemInfoOut.index = -1;
                return false;
            } else if (itemInfoOut.index != -1) {
                return true;
            }
        }
        return false;
    }
    
    public boolean getCurrentItemInfo(FullFilmView.ItemInfo itemInfoOut) {
        // Returns true when the index is in range and the centre frame fills the info; unlike the
        // IHT variant it neither checks the reported index nor sets it to -1 on failure.
        if (itemInfoOut != null) {
            if (currentItemIndex < 0 || currentItemIndex >= itemsCount) {
            	return false;
            }
            if (!frames[centerFrameIndex].getItemInfo(itemInfoOut)) {
            	return false;
            }
            return true;
        }
        return false;
    }
  
    /***************************************************************************
     * Touch
     ***************************************************************************/
    
    // Collects the click info of the current item
    private ItemClickInfoGetter itemClickInfoGetter = null;

    /**
     * Render-thread interruption that fills itemClickInfo, when one has been assigned, with the
     * current index, the centre frame's X offset and its zoom factor; an out-of-range current
     * index yields index -1 and leaves the other fields untouched.
     */
    class ItemClickInfoGetter extends RenderThreadInterruption {
        public ItemClickInfoGetter(Object host, String name) {
            super(host, name);
        }

        public FullFilmView.ItemClickInfo itemClickInfo = null;
        @Override
        public void onProcessInterruptionIRT() {
            if (itemClickInfo != null) {
                if (currentItemIndex < 0 || currentItemIndex >= itemsCount) {
                    itemClickInfo.index = -1;
                } else {
                    itemClickInfo.index = currentItemIndex;
                    itemClickInfo.positionOffset = frames[centerFrameIndex].getPositionX();
                    itemClickInfo.zoomFactor = frames[centerFrameIndex].getZoomFactor();
                }
            }
        }
        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
                
        }
    };

    /**
     * Starts a touch: ends any pan still in progress, stops the centre frame's fling, feeds the
     * scrollers and opens a new pan record with the current item and centre frame X. The queued
     * CancelAligningAction stops a running align only if the finger stays down 50 ms; onScroll and
     * onUp remove it earlier.
     */
    public void onDown(MotionEvent e) {
    	if (mIsPanning) {
            frames[centerFrameIndex].panEnd();
            renderThread.removeActionIRT(panAction);
            panAction.resetHadProcessedMovement();
            mIsPanning = false;
        }

    	float eventX, eventY;
        eventX = e.getX();
        eventY = e.getY();

        frames[centerFrameIndex].cancelFling();

        scroller_x.onTouchDown((int) (eventX));
        scroller_y.onTouchDown((int) (eventY));

    	recordPanBegin(currentItemIndex, e.getX(), frames[centerFrameIndex].getPositionX());

        // Looked up by name so repeated downs never queue a second cancel action.
        if (renderThread.findActionInQueueIRT(this, "FullScreenCancelAligning") == null) {
            renderThread.pushActionIRT(new CancelAligningAction(this, "FullScreenCancelAligning"));
        }
    }

    protected OnFullScreenViewAlignEndListener mOnFullScreenViewAlignEndListener;

    /** Align status at the previous touch up, used to detect a touch that stopped speedy fu.
     * @see #onUp(MotionEvent) */
    private boolean bWasAligning = false;

    /** Direction of the last two pans when speedy fu was detected. */
    private float mSpeedyFuDirection;

    /** Item index before onUp changed it; onFling compares against it to know whether the page was turned. */
    private int mItemIndexBeforeOnUp;

    /**
     * Ends a touch and decides which item the centre frame aligns to. Order matters: the pan
     * record is closed first, speedy fu stop is detected from the align state of this and the
     * previous up, the pan is ended, the next item is chosen, indices are switched and delayed
     * actions queued, and doCenterAlign runs last against the new centre frame.
     */
    public void onUp(MotionEvent e) {
    	// scroll stop
        boolean bScrollStopped = false;

        // An Align still in the queue means this touch happened while an align was animating.
        RenderThreadAction alignAction = renderThread.findActionInQueueIRT(FullScreenViewScene.this, "Align");
        // align started
        boolean bAligning = false;
        if (alignAction != null) {
            bAligning = true;
        }

        recordPanEnd(currentItemIndex, e.getX(), frames[centerFrameIndex].getPositionX());
    	// An align that was running at the previous up but is gone now, while speedy fu was on,
    	// means this touch stopped the speedy fu scroll.
    	if (bWasAligning && !bAligning) {
            if (bIsInSpeedyFu) {
                bScrollStopped = true;
            }
        }

        bWasAligning = bAligning;	// update align status

        if (mIsPanning) {
            mIsPanning = false;
            frames[centerFrameIndex].panEnd();
            // A pan whose action never moved anything, on an unzoomed image, still has its event
            // distance applied by PanGestureCompensator before aligning, so a short quick drag is
            // not lost.
            if (!panAction.hadProcessedMovement() && frames[centerFrameIndex].getZoomFactor() == 1.0f) {
                PanRecord lastPanRecord = getLastPanRecord();
                int panDistance = (int) lastPanRecord.panDistance;
                renderThread.pushEventIRT(new PanGestureCompensator(this, "PanGestureCompensator", panDistance));
            }
            renderThread.removeActionIRT(panAction);
            panAction.resetHadProcessedMovement();
        }

        // Update starts on first or last item flag for speedyFu check
        bIsStartPanOnFirstLastItem = false;
        // A pan that ends at or beyond the start of the first item, or the end of the last, blocks
        // speedy fu in the next doCenterAlign.
        if (currentItemIndex == 0 && frames[centerFrameIndex].getPositionX() >= 0.0f) {
            bIsStartPanOnFirstLastItem = true;
        } else if (currentItemIndex == itemsCount - 1 && frames[centerFrameIndex].getPositionX() <= 0.0f) {
            bIsStartPanOnFirstLastItem = true;
        }

        // Removed so a quick tap or drag does not cancel the running align.
        renderThread.removeActionIRT(this, "FullScreenCancelAligning");

        scroller_x.onTouchUp((int) e.getX());
        scroller_y.onTouchUp((int) e.getY());

        float nextPositionX = frames[centerFrameIndex].getPositionX();
        int nextItemIndex = currentItemIndex;
        // Keep current index, so that we could check page turning
        mItemIndexBeforeOnUp = nextItemIndex;

    	// Pick the item nearest to the screen center if speedy fu was stopped by this touch
        if (bScrollStopped) {
    		int nearestItemIndex = -1;
    		float nearestItemOffset = Float.MAX_VALUE;
    		int sideFramesCount = frames.length / 2;
    		for (int idx = -sideFramesCount; idx <= sideFramesCount; idx++) {
    			int checkFrameIndex = centerFrameIndex + idx;
                // Wraps the ring offset; centre 0 with offset -2 checks frame 3, centre 4 with
                // offset +1 checks frame 0.
                if (checkFrameIndex < 0) {
                    checkFrameIndex += frames.length;
                }
                if (checkFrameIndex >= frames.length) {
                    checkFrameIndex -= frames.length;
                }
                if (checkFrameIndex < 0 || checkFrameIndex >= frames.length) {
                    continue;
                }
  			    int checkItemIndex = frames[checkFrameIndex].getItemIndex();
    			float checkItemOffset = frames[checkFrameIndex].getPositionX();
    			if(Math.abs(checkItemOffset) < Math.abs(nearestItemOffset))	{
    				nearestItemOffset = checkItemOffset;
    				nearestItemIndex = checkItemIndex;
    			}
    		}

            // -1 appears when the nearest frame has no item bound, and then the current item is
            // kept.
            if (-1 != nearestItemIndex) {
    			nextItemIndex = nearestItemIndex;
                if (nearestItemOffset < 0.0f && mSpeedyFuDirection < 0.0f) {
                    if (nextItemIndex < itemsCount - 1)	{
                        ++nextItemIndex;
                    }
    			}
    			else if (nearestItemOffset > 0.0f && mSpeedyFuDirection > 0.0f) {
    				if (nextItemIndex > 0) {
                        --nextItemIndex;
                    }
    			}
    		}
    	} else {
	        // Position-based choice. While an align runs and the pan began within 500 ms, the
	        // pan's frame distance with threshold 0 decides; otherwise the centre X decides once
	        // it is past viewportWidth/2.5, and only if the pan moved. Each loop step moves one
	        // item and takes one item step off.
	        float scroll_x_width = viewportWidth + itemInterval;
	        float threshold = 0;
	        float focusOverThreshold = viewportWidth / 2.5f;
			float absVelocity = 0;
	
	        float panDistance = getLastPanRecord().panFrameDistance;
	        long panTime = SystemClock.elapsedRealtime() - getLastPanRecord().panBeginTime;
			
			// limit the position range to be not more than 1.75 times viewport width 
			float limitRange = viewportWidth * 1.75f;
			// Past 1.75 viewport widths, e.g. 1890 px at width 1080, the current item is kept.
			boolean isOutOfLimitRange = (nextPositionX >= limitRange || nextPositionX <= -limitRange);
			if (!isOutOfLimitRange) {
				if (lastStatus != 0 && panTime <= 500) {
					// go with the pan distance while aligning
					if (lastStatus == 1){
						absVelocity = panDistance;
						threshold = threshold;
					}
				} else {
					// by position
					if (panDistance != 0) {
						absVelocity = nextPositionX;
						threshold = focusOverThreshold;
					}
				}
	
				// No page change while a pinch zoom animation is queued.
				boolean IsPinchZooming = (renderThread.findActionInQueueIRT(this, "PinchZoomAnimator") != null);
                if (!IsPinchZooming) {
    				// Example with width 1080, interval 40: by position, X 500 exceeds 432, so the
    				// previous item is chosen and 500-1120 stops the loop, while X 300 keeps the
    				// item; while aligning, a frame distance of 1200 goes back two items (1200,
    				// then 80, then -1040).
    				if (absVelocity > threshold) {
    					while (absVelocity > threshold && nextItemIndex > 0) {
    						--nextItemIndex;
    						absVelocity -= scroll_x_width;
    					}
    				} else if (absVelocity < -threshold) {
    					while (absVelocity < -threshold && nextItemIndex < itemsCount - 1) {
    						++nextItemIndex;
    						absVelocity += scroll_x_width;
    					}
    				}
                }
			}
    	}

        // Same ring arithmetic as the window mapping: centre 4, item 10 to item 11 gives 5,
        // wrapped to frame 0.
        int nextFrameIndex = centerFrameIndex + (nextItemIndex - currentItemIndex);
        while (nextFrameIndex >= frames.length) {
            nextFrameIndex -= frames.length;
        }
        while (nextFrameIndex < 0) {
            nextFrameIndex += frames.length;
        }

        boolean bCurrentItemChanged = (nextItemIndex != currentItemIndex ? true : false);
        if (bCurrentItemChanged) {
        	if (Constants.DEBUG) Log.i(TAG, "onUp CurrentItemChange " + currentItemIndex + "," + centerFrameIndex + " -> " + nextItemIndex + "," + nextFrameIndex);
        	
    		// handle unbind/bind timing
    		mDelayedIndexChangeAction.reset(this, "DelayedIndexChangeAction");
    		mDelayedIndexChangeAction.setup(currentItemIndex, centerFrameIndex, nextItemIndex, nextFrameIndex, false);
    		renderThread.pushActionIRT(mDelayedIndexChangeAction);
    		
            currentItemIndex = nextItemIndex;
            centerFrameIndex = nextFrameIndex;

            fullFilmView3D.onSetCurrentIndex(currentItemIndex);
        }
        // Passed on every up, true or false, so the view's preparator knows whether the index
        // moved.
        fullFilmView3D.setPreparatorIndexChangeFlag(bCurrentItemChanged);

        // Side frames are unzoomed after the same short delay whether or not the item changed.
        mDelayedUnZoomAction.reset(this, "DelayedUnZoomAction");
        mDelayedUnZoomAction.setCenterFrameIndex(centerFrameIndex);
        renderThread.pushActionIRT(mDelayedUnZoomAction);

        doCenterAlign();
    }

    /**
     * Key-driven page change, taken only while the centre frame rests exactly at x 0. The ring
     * arithmetic lands on a frame bound to index only when index is within two of
     * currentItemIndex; the old item is released right away rather than delayed, side frames
     * unzoom immediately, and the align brings the new frame to the centre.
     */
    public void KeyUpMotion(int index) {
        if(frames[centerFrameIndex].getPositionX()==0)
        {
            int nextItemIndex = index;
            int nextFrameIndex = centerFrameIndex + (nextItemIndex - currentItemIndex);
            while (nextFrameIndex >= frames.length) {
                nextFrameIndex -= frames.length;
            }
            while (nextFrameIndex < 0) {
                nextFrameIndex += frames.length;
            }

            boolean bCurrentItemChanged = (nextItemIndex != currentItemIndex ? true : false);
            if (bCurrentItemChanged) {
            	if (Constants.DEBUG) Log.i(TAG, "KeyUpMotion CurrentItemChange " + currentItemIndex + "," + centerFrameIndex + " -> " + nextItemIndex + "," + nextFrameIndex);
            	
            	indexChangeHandling(currentItemIndex, centerFrameIndex, nextItemIndex, nextFrameIndex, false);
    			
                currentItemIndex = nextItemIndex;
                centerFrameIndex = nextFrameIndex;
                fullFilmView3D.onSetCurrentIndex(currentItemIndex);
            }
            fullFilmView3D.setPreparatorIndexChangeFlag(bCurrentItemChanged);
            for (int i = 0; i < frames.length; i++) {
                if (i != centerFrameIndex) {
                    frames[i].unzoom();
                }
            }

            doCenterAlign();
        }
    }

    public void onSingleTapUp(MotionEvent e) {
    }

	/**
	 * True from the first accepted onScroll until onDown, onUp or onScaleBegin ends the pan.
	 */
	private boolean mIsPanning = false;

    /**
     * Per-frame pan step while either scroller reports PANNING and a list is bound; once neither
     * pans it returns false and leaves the queue, and onScroll pushes it again. X movement is
     * offered to the centre frame first, and only what it does not eat slides the ring.
     */
    private class PanAction extends RenderThreadAction {
        private boolean hadProcessedMovement = false;

        public PanAction(Object host, String name) {
            super(host, name);
        }

        @Override
        public boolean onDoActionIRT(int frameIndex, long timeMillis) {
            boolean status = false;
            if (scroller_x != null && scroller_y != null
                    && (scroller_x.getStatus() == IViewScroller.STATUS.PANNING || scroller_y.getStatus() == IViewScroller.STATUS.PANNING)
                    && mediaList != null) {

                boolean pannedOnX = false;
                boolean pannedOnY = false;

                if (scroller_x.getStatus() == IViewScroller.STATUS.PANNING) {
                    scroller_x.update();
                    
                    int movementX = scroller_x.getRelativeMovement();
                    // The centre frame consumes what it can, for example while zoomed; movement 30
                    // with 20 eaten slides all frames by 10.
                    float panXEaten = frames[centerFrameIndex].panX(movementX);
                    
                    float offsetX = movementX - panXEaten;
                    if (offsetX != 0) pannedOnX = true;
                    
                    doFramesOffset(offsetX);
                }
                if (scroller_y.getStatus() == IViewScroller.STATUS.PANNING) {
                    scroller_y.update();

                    // Vertical movement only pans inside the centre frame and is passed with the
                    // opposite sign of the scroller's value; it never moves the ring.
                    int movementY = -scroller_y.getRelativeMovement();
                    
                    if (movementY != 0) pannedOnY = true;
                    
                    frames[centerFrameIndex].panY(movementY);
                }

                // Latched: once any movement was applied it stays true until
                // resetHadProcessedMovement, which onUp, onDown and onScaleBegin call when a pan
                // ends.
                if (!hadProcessedMovement) {
                    hadProcessedMovement = pannedOnX || pannedOnY;
                }

                status = true;
            }
            return status;
        }

        public void resetHadProcessedMovement() {
            hadProcessedMovement = false;
        }

        public boolean hadProcessedMovement() {
            return hadProcessedMovement;
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
        }
    }

    /**
     * Single instance; onScroll pushes it only when no action named "FullScreenPan" is queued.
     */
    private PanAction panAction = null;
    /**
     * True while an Align animates or a child frame zoom is in progress.
     */
    private boolean mInTransition = false ;
    /**
     * Set to 1 when an Align is constructed and back to 0 when one finishes or doCenterAlign finds
     * the frame already centred; a cancelled Align leaves it at 1, which is what lets onUp use the
     * pan distance after a touch stopped an align.
     */
    private int lastStatus = 0;

    /**
     * Applies a pan distance that the pan action did not process, then aligns.
     */
    private class PanGestureCompensator extends RenderThreadEvent {
        /**
         * Event distance of the last pan record, truncated to whole pixels in onUp.
         */
        private int compensateDistance = 0;
        public PanGestureCompensator(Object host, String name) {
            super(host, name);
        }

        public PanGestureCompensator(Object host, String name, int distance) {
            this(host, name);
            compensateDistance = distance;
        }

        @Override
        public void onProcessEventIRT() {
            doFramesOffset(compensateDistance);
            doCenterAlign();
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
        }
    }

    /**
     * Handles each drag step. During a speedy fu align, a drag that starts within 70 ms and keeps
     * the speedy fu direction only re-arms the cancel action, so the align keeps running unless
     * the finger stays down. Any other drag ends speedy fu, stops the align and pans the frames.
     */
    public void onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        
        renderThread.removeActionIRT(this, "FullScreenCancelAligning");
        boolean isAligning = true;
        
        RenderThreadAction alignAction = renderThread.findActionInQueueIRT(FullScreenViewScene.this, "Align");
        if (alignAction == null) {
            isAligning = false;
        }

        boolean panFingerDelayed = false;
        // The slot being filled holds the record opened by onDown, so this measures time since
        // touch down.
        PanRecord lastRecord = panRecords[panRecordIndexToAdd];
        long currTime = SystemClock.elapsedRealtime();
        if ( ( currTime - lastRecord.panBeginTime) > 70) {
        	panFingerDelayed = true;
        }
        
        if ( isAligning && !panFingerDelayed &&
        	 bIsInSpeedyFu && 
        	 -Math.signum(distanceX) == mSpeedyFuDirection ) {
            renderThread.pushActionIRT(new CancelAligningAction(this, "FullScreenCancelAligning"));
        } else {
            bIsInSpeedyFu = false;
            if (mSpeedyFuStateListener != null) {
                mSpeedyFuStateListener.onSpeedyFuStateChange(bIsInSpeedyFu);
            }
            // Stop aligning before panning
            if (imagePanAndZoomListener != null) {
                // onAlignEndIRT fires only if an Align was actually removed.
                if (renderThread.removeActionIRT(this, "Align")) {
                    imagePanAndZoomListener.onAlignEndIRT();
                }
            }
            if (!mIsPanning) {
            	// The scroller's touch-down point is put at most 5 px back along the last move, so
            	// the first move it sees is small. Example: distanceX 20, distanceY 0 gives ratio
            	// 0.25 and a start 5 px from e2; moves under 5 px use ratio 1, starting at the
            	// previous point.
            	float diagLength = (float) Math.sqrt(distanceX * distanceX + distanceY * distanceY);
            	// Start the scrollers at most 5 pixels behind the current point
            	float forwardratio = (5 / diagLength) < 1.0 ? (5 / diagLength) : 1.0f;
                frames[centerFrameIndex].panBegin();
                scroller_x.onTouchDown((int) (e2.getX() + (distanceX  * forwardratio)));
                scroller_y.onTouchDown((int) (e2.getY() + (distanceY  * forwardratio)));
                mIsPanning = true;
            }

            scroller_x.onTouchMove((int) e2.getX());
            scroller_y.onTouchMove((int) e2.getY());

            // While a pinch zoom bounces back, scrollers still track the finger but no pan is
            // applied and listeners are not told.
            if (!pinchZoomAnimator.isOnBounceBack()) {
                if (scroller_x.getStatus() == IViewScroller.STATUS.PANNING || scroller_y.getStatus() == IViewScroller.STATUS.PANNING) {
                	if (renderThread.findActionInQueueIRT(this, "FullScreenPan") == null) {
                        renderThread.pushActionIRT(panAction);
                	}
                }

            	if(scrollListener != null) {
                	scrollListener.onFullScreenViewScrollIRT(distanceX);
                }
            }
        }
    }

    /**
     * Fling after onUp: the centre frame gets the fling first, for example for a zoomed image, and
     * only if it declines and speed exceeds 500 px/s does the scene turn the page. The choice
     * starts again from the item saved by onUp, so onUp's pick is replaced.
     */
    public void onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        renderThread.removeActionIRT(panAction);

        if (frames[centerFrameIndex].onFlingIRT(e1, e2, velocityX, velocityY)) {
        	return;
        } else {
        	if (velocityX > 500.0f || velocityX < -500.0f) {
                float nextPositionX = frames[centerFrameIndex].getPositionX();
                float nextValidPositionArea = viewportWidth * 1.75f;
                int nextItemIndex = mItemIndexBeforeOnUp;
                // When velocity is opposite to previous pan movement and page has turned,
                // only cancel align animation. Ex, previous pan move is to next page, but fling to previous
                int focusFrameIdBeforeOnUp = getFrameIndexFromItemIndex(mItemIndexBeforeOnUp);
                // Negative when the pre-up item has left the five-frame window; the fling is then
                // dropped.
                if (focusFrameIdBeforeOnUp < 0) {
                    Log.e(TAG, "[HTCAlbum][FullScreenViewScene][onFling] NG " + focusFrameIdBeforeOnUp + "/" + frames.length);
                    return;
                }
                else {
                    float focusFramePositionXBeforeOnUp = frames[ focusFrameIdBeforeOnUp ].getPositionX();
                    // Fling against the side where the pre-up item now sits, such as that item at
                    // X +300 and a leftward fling, returns to it: indices revert and the delayed
                    // unzoom and index change queued by onUp are removed, so nothing is released.
                    if ( !bIsInSpeedyFu && (velocityX < 0.0f && focusFramePositionXBeforeOnUp > 0.0f || velocityX > 0.0f && focusFramePositionXBeforeOnUp < 0.0f) ) {
                        // Go back to the item before onUp and drop the pending delayed actions
                        currentItemIndex = mItemIndexBeforeOnUp;
                        centerFrameIndex = focusFrameIdBeforeOnUp;

                        RenderThreadAction unzoomAction = renderThread.findActionInQueueIRT(FullScreenViewScene.this, "DelayedUnZoomAction");
                        if (unzoomAction != null) {
                            renderThread.removeActionIRT(unzoomAction);
                        }

                        RenderThreadAction indexChangeAction = renderThread.findActionInQueueIRT(FullScreenViewScene.this, "DelayedIndexChangeAction");
                        if (indexChangeAction != null) {
                            renderThread.removeActionIRT(indexChangeAction);
                        }
                    }
                    else if ( nextPositionX < nextValidPositionArea && nextPositionX > -nextValidPositionArea )
                    {
                        if (velocityX > 0.0f) {
                            if (nextItemIndex > 0) {
                                --nextItemIndex;
                            }
                        } else if (velocityX < 0.0f) {
                            if (nextItemIndex < itemsCount - 1) {
                                ++nextItemIndex;
                            }
                        }
                    }
                }

                int nextFrameIndex = centerFrameIndex + (nextItemIndex - currentItemIndex);
                while (nextFrameIndex >= frames.length) {
                    nextFrameIndex -= frames.length;
                }
                while (nextFrameIndex < 0) {
                    nextFrameIndex += frames.length;
                }

                boolean bCurrentItemChanged = (nextItemIndex != currentItemIndex ? true : false);
                if (bCurrentItemChanged) {
                	if (Constants.DEBUG) Log.i(TAG, "onFling CurrentItemChange " + currentItemIndex + "," + centerFrameIndex + " -> " + nextItemIndex + "," + nextFrameIndex);

                	// Unlike onUp, the old item is released immediately and the side frames unzoom
                	// right away.
                	indexChangeHandling(currentItemIndex, centerFrameIndex, nextItemIndex, nextFrameIndex, false);
        			
                    currentItemIndex = nextItemIndex;
                    centerFrameIndex = nextFrameIndex;

                    fullFilmView3D.onSetCurrentIndex(currentItemIndex);
                }
                fullFilmView3D.setPreparatorIndexChangeFlag(bCurrentItemChanged);

                for (int i = 0; i < frames.length; i++) {
                    if (i != centerFrameIndex) {
                        frames[i].unzoom();
                    }
                }

                // The last completed pan gets the fling velocity, and a zero distance is estimated
                // from it, e.g. 200 ms at 1500 px/s gives 300 px, so shouldEnterSpeedyFu in the
                // align below can count this pan.
                PanRecord pr = getLastPanRecord(1);
                if (pr != null) {
                    if (pr.panDistance == 0) {
                        pr.panDistance = (pr.panDuration * velocityX) / 1000;
                    }
                    pr.panVelocity = velocityX;
                }

                doCenterAlign();
            }
        }
    }

    /**
     * Asks the view for extreme quality of the current item before the centre frame zooms. Always
     * returns false.
     */
    public boolean onDoubleTap(MotionEvent e) {
        if(currentItemIndex >=0 && currentItemIndex < itemsCount){
        	if (!mDisableZoom){
			fullFilmView3D.setExtremeQualityItemIndex(currentItemIndex);
        	frames[centerFrameIndex].onDoubleTap(e);
        	}
        } else {
        	Log.e(TAG, "onDoubleTap() NG - error idnex " + currentItemIndex + "/" + itemsCount);
        }
        return false;
    }

    /***************************************************************************
     * Pinch Zoom
     ***************************************************************************/

    // Pinch zoom animator for the center frame
    private FullScreenViewAnimation.PinchZoomAnimator pinchZoomAnimator = null;

    /**
     * Returns true even when refusing, which happens without a render thread, when the centre
     * frame is more than itemInterval off centre (X 60 with interval 40), when the item cannot
     * zoom, when zoom is disabled, or during a bounce-back. The animator starts only if it could
     * be queued, and any pan is ended so dragging stops during the pinch.
     */
    public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
        if (renderThread == null ||
            frames[centerFrameIndex].getPositionX() > itemInterval ||
            frames[centerFrameIndex].getPositionX() < -itemInterval ||
            !frames[centerFrameIndex].isItemZoomable() ||
            (mDisableZoom) || pinchZoomAnimator.isOnBounceBack()) {
            return true;
        }
        if (renderThread.pushActionIRT(pinchZoomAnimator)) {
            pinchZoomAnimator.onScaleBeginIRT(frames[centerFrameIndex], scaleGestureDetector);
        }
        if (mIsPanning) {
            frames[centerFrameIndex].panEnd();
            renderThread.removeActionIRT(panAction);
            panAction.resetHadProcessedMovement();
            mIsPanning = false;
        }
        return true;
    }

    public boolean onScale(ScaleGestureDetector scaleGestureDetector) {
		// Stamps the render-thread time of the first move once, when the other stamp is set and
		// this one is still 0, and turns on feedback time logging.
		if(renderThread.firstUTMoveEventInputTime != 0 && renderThread.firstRTMoveEventInputTime == 0) {
			long time = SystemClock.elapsedRealtime();
			renderThread.firstRTMoveEventInputTime = time;
			renderThread.logFeedbackTime = true;
		}
		fullFilmView3D.setExtremeQualityItemIndex(currentItemIndex);
        pinchZoomAnimator.onScaleIRT(scaleGestureDetector, true);
        return true;
    }

    public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {
        pinchZoomAnimator.onScaleEndIRT(scaleGestureDetector);
    }

    /**
     * Consumed by the next layoutSceneAndBindItem, which restores zoom only if the current item
     * matches it.
     */
    void setBackupIndex(int backupIndex) {
        mBackupIndex = backupIndex;
    }

    /***************************************************************************
     * Layout / Frame
     ***************************************************************************/

    private boolean layoutSceneAndBindItem() {
        // Places and binds the five frames around the centre frame's current X; run on every pan
        // and align step. Every guard returns false without changes. A frame is rebound only when
        // its item differs, so repeated calls are cheap, and frames past either list end are
        // unbound.
        if (renderThread == null || sunnyEnvironment == 0) {
        	Log.i(TAG, "layoutSceneAndBindItem() Rejected - render not setup");
            return false;
        }
        if (viewRootSceneNode == null || viewRootSceneNode.getNodeId() == 0) {
        	Log.i(TAG, "layoutSceneAndBindItem() Rejected - scene not setup");
            return false;
        }
        if (viewportWidth == 0 || viewportHeight == 0) {
        	Log.i(TAG, "layoutSceneAndBindItem() Rejected - zero viewport");
            return false;
        }
        if (mediaList == null) {
        	Log.i(TAG, "layoutSceneAndBindItem() Rejected - zero mediaList");
            return false;
        }

        if (centerFrameIndex < 0 || centerFrameIndex >= frames.length) {
            Log.e(TAG, "layoutSceneAndBindItem() NG - error centerFrameIndex " + centerFrameIndex);
            return false;
        }
        float centerFrameOffsetX = frames[centerFrameIndex].getPositionX();

        boolean currentItemMightNeedZoomBackup = false;
        // The restore is flagged before mBackupIndex is reset, and the reset happens on every
        // call.
        if ( currentItemIndex == mBackupIndex){
            currentItemMightNeedZoomBackup = true;            
        }      
        mBackupIndex = -1;
        FullScreenViewItemFrame.ZoomBackupInfo zoomInfo = frames[centerFrameIndex].getBackupZoomInfo();
        // Makes sure backup info exists when a restore is due but bindMediaList did not capture
        // one.
        if(true == currentItemMightNeedZoomBackup && zoomInfo != null){
            if (!zoomInfo.isBackupItemInfo())
            {
                frames[centerFrameIndex].getBackupZoomInfo().backupItemInfo();
            }
        }        

        int sideFramesCount = frames.length / 2;
        for (int idx = -sideFramesCount; idx <= sideFramesCount; idx++) {
            int itemIndexToBind = currentItemIndex + idx;
            boolean bindItem = (itemIndexToBind >= 0 && itemIndexToBind < itemsCount) ? true : false;

            int frameIndexToBind = centerFrameIndex + idx;
            if (frameIndexToBind < 0) {
                frameIndexToBind += frames.length;
            }
            if (frameIndexToBind >= frames.length) {
                frameIndexToBind -= frames.length;
            }

            // After a single wrap the index is always inside the ring, so this else branch only
            // logs.
            if (frameIndexToBind >= 0 && frameIndexToBind < frames.length) {

                int currentItemIndexOfFrame = frames[frameIndexToBind].getItemIndex();
                if (bindItem) {
                    if (currentItemIndexOfFrame != itemIndexToBind) {
                        IMediaData mediaData = null;
                        if (mediaList != null) {
                        	mediaData = (IMediaData) mediaList.getItem(itemIndexToBind);
                        }
                        frames[frameIndexToBind].bindItem(itemIndexToBind, mediaData);
                    }
                } else {
                    if (currentItemIndexOfFrame != -1) {
                        frames[frameIndexToBind].unbindItem();
                        frames[frameIndexToBind].purgeShadowTiles();
                    }
                }

                // Example with width 1080, interval 40 and centre X -200: frames for offsets -2 to
                // 2 land at -2440, -1320, -200, 920 and 2040.
                float targetFrameOffsetX = centerFrameOffsetX + (viewportWidth + itemInterval) * idx;
                frames[frameIndexToBind].setPosition(targetFrameOffsetX, 0.0f, 0.0f);

            } else {
                Log.e(TAG, "layoutSceneAndBindItem() NG " + frameIndexToBind + "/" + frames.length);
            }
        }
        
        // Returns the tiles moved to shadow by bindMediaList to the item now in the centre.
        GalleryFullScreenViewItem centerFrameItem = frames[centerFrameIndex].getItem();       
        if (centerFrameItem != null)
            centerFrameItem.moveShadowedTilesToActive(currentItemMightNeedZoomBackup);
        // Rotation is restored before zoom and the backup is cleared afterwards, so the restore
        // happens once.
        if( currentItemMightNeedZoomBackup){
            FullScreenViewItemFrame.ZoomBackupInfo zoomBak = frames[centerFrameIndex].getBackupZoomInfo();
            frames[centerFrameIndex].onFakeRotateClockwiseIRT(zoomBak._fakeRotateDegrees,
                    zoomBak._zoomFactor == 1.0f);
            frames[centerFrameIndex].doZoomInOneStep(zoomBak._zoomFactor, zoomBak._displayImageCenterX, zoomBak._displayImageCenterY);        
            zoomBak.clearBackupInfo();
        }
        
        return true;
    }

    /**
     * Settles the scene once the centre frame is at rest: side frames lose fake rotation and zoom,
     * the align end listener is told, and entering the image is reported only after
     * setCurrentItemIndex has run. The centre frame then gets the pan and zoom listener again and
     * reports its info to it.
     */
    private void doCurrentFrameHoming() {
        for (int i = 0; i < frames.length; i++) {
            if (i != centerFrameIndex) {
            	frames[i].onResetFakeRotateIRT();
                frames[i].unzoom();
            }
        }

        if (mOnFullScreenViewAlignEndListener != null) {
        	mOnFullScreenViewAlignEndListener.onFullScreenViewAlignEnd();
        }
        
        if (imagePanAndZoomListener != null && isCurrentIndexSet) {
            imagePanAndZoomListener.onEnterImageIRT(currentItemIndex);
            if (frames != null && frames[centerFrameIndex] != null && frames[centerFrameIndex].getItem() != null) {
                frames[centerFrameIndex].getItem().onEnterItemIRT();
            }
        }
        if (frames != null && frames[centerFrameIndex] != null) {
        	frames[centerFrameIndex].setImagePanAndZoomListener(imagePanAndZoomListener);
        	// send the center frame info to the pan and zoom listener
        	frames[centerFrameIndex].sendInfoToImagePanAndZoomListener();
        }
    }

    @SuppressWarnings("unused")
	private void onCurrentItemLeaving(int currentItemIndex, int currentCenterFrameIndex, int nextItemIndex, int nextFrameIndex) {
        if (imagePanAndZoomListener != null) {
            imagePanAndZoomListener.onLeaveImageIRT(currentItemIndex, nextItemIndex);
        }
        if (frames != null && currentCenterFrameIndex >= 0 && currentCenterFrameIndex < frames.length && frames[currentCenterFrameIndex] != null && frames[currentCenterFrameIndex].getItem() != null) {
            frames[currentCenterFrameIndex].getItem().onLeaveItemIRT();
            frames[currentCenterFrameIndex].getItem().purgeShadowTiles();
        }
        onLeaveImage();
        if (fullFilmView3D != null) {
            fullFilmView3D.purgeTextureEQ();
            fullFilmView3D.purgeTextureAnimationGifIRT();
        }
    }

    /**
     * Only the centre frame is moved; layout then repositions the others around it and rebinds.
     * Centre at -200 with offset -50 ends at -250.
     */
    private void doFramesOffset(float offset) {
    	float centerFrameOffsetX = frames[centerFrameIndex].getPositionX();
    	centerFrameOffsetX += offset;
        frames[centerFrameIndex].setPosition(centerFrameOffsetX, 0.0f, 0.0f);
    	if (!layoutSceneAndBindItem()) {
            Log.e(TAG, "doFramesOffset() NG - layoutSceneAndBindItem");
    	}
    }

    boolean isInTransition() {
        return mInTransition;
    }

    /**
     * Animates the centre frame's X from xBegin to xEnd over frameDuration fake frames, normally
     * 46, halved to 23 for moves under 250 px. Normal aligns follow easeFunction; speedy fu aligns
     * move movementConstant pixels per fake frame, one twelfth of viewportWidth, for example 90 at
     * width 1080.
     */
    class Align extends RenderThreadAction {
    	private float xBegin = 0;
    	private float xEnd = 0;
    	private boolean isInSpeedyFu = false;

    	private long frameDuration = 46;
    	private long mLastTimeMills = 0; // for fps detect
    	private int mFakeFrameIndex = 0; // for control Align speed
    	private int mCounterToNormalFPS = 0;
    	private int mCounterToLowFPS = 0;
        private int movementConstant; // for speedyFu movement

        public Align(Object host, String name, float xBegin, float xEnd) {
    		super(host, name);
    		this.xBegin = xBegin;
    		this.xEnd = xEnd;
            if (Math.abs(this.xBegin - this.xEnd) < 250) {
                this.frameDuration /= 2;
            }
            if (imagePanAndZoomListener != null) {
                imagePanAndZoomListener.onAlignBeginIRT();
            }
        	// Marks an align in progress for onUp's item choice.
        	lastStatus = 1;
            // In speedy Fu, align moves a twelfth of the viewport width per frame
            if (viewportWidth >= viewportHeight) {
                movementConstant = viewportWidth / 12;
            } else {
                movementConstant = viewportWidth / 12;
            }
        }
        
        /**
         * Retargets an align already in the queue, which doCenterAlign does instead of queuing a
         * second one. Speedy fu duration is |xBegin|/movementConstant + 1 fake frames, e.g. 500/90
         * gives 6, since doCenterAlign always targets 0. A normal align gets 46, halved when the
         * replaced move was longer than one item step. The animation then restarts from the new
         * start.
         */
        public void overrideParameters(float xBegin, float xEnd, boolean isInSpeedyFu) {
        	float oldDistance = Math.abs(this.xBegin - this.xEnd);
        	
        	this.xBegin = xBegin;
        	this.xEnd = xEnd;
        	this.isInSpeedyFu = isInSpeedyFu;
            if (this.isInSpeedyFu) {
                this.frameDuration = (long) ( Math.abs(xBegin) / movementConstant ) + 1;
            }
            else {
                this.frameDuration = 46;
            }
        	if (!this.isInSpeedyFu && oldDistance > viewportWidth + itemInterval) {
        		this.frameDuration /= 2;
        	}

        	firstFrameIndex = 0;
    		firstFrameTimeMillis = 0;
        }
        
        /**
         * Quintic ease-out, b times 1-(1-u)^5 with u = t/d: 0 at the start, b at u = 1, fast
         * first. At u = 0.5 with b -500 it gives about -484.
         */
        private float easeFunction(float t, float b, float d) {
            float ts = (t/=d)*t;
            float tc = ts*t;
            return b*(1f*tc*ts + -5f*ts*ts + 10f*tc + -10f*ts + 5f*t);
        }
        
        @Override
		public boolean onDoActionIRT(int frameIndex, long timeMillis) {
    		// First frame: the fake frame counter starts at the real frame, the frame timing
    		// counters reset, the view's scroll state changes and scroll listeners hear the start.
    		if (frameIndex == firstFrameIndex) {
    			mFakeFrameIndex = frameIndex;
    			mCounterToLowFPS = 0;
    			mCounterToNormalFPS = 0;
    			mLastTimeMills = timeMillis;
	            fullFilmView3D.changeScrollStateOnUiThread(fullFilmView3D, 3);
	            if (scrollListener != null) {
	            	scrollListener.onFullScreenViewScrollBeginIRT();
	            }
            }

    		//
            // When consecutive frames come too slowly or quickly, switch the Align frame step
            // between 1 (normal FPS) and 2 (low FPS).
			//
            float x;
			long diffTimeMills = timeMillis - mLastTimeMills;
			// More than 10 consecutive frames over 30 ms apart switch to step 2, which halves the
			// real frames the align needs; more than 6 consecutive frames under 25 ms switch back.
			if (CenterAlignFrameStep == 1) {
				// switch to slow if more than 10 consecutive frames' time diff exceed 30ms
				if (diffTimeMills > 30) {
					mCounterToLowFPS++;
				} else {
					mCounterToLowFPS = 0;
				}
				if (mCounterToLowFPS > 10) {
					CenterAlignFrameStep = 2;
					Log.i(TAG, "[doCenterAlign] Change to slow fps mode");
					mCounterToLowFPS = 0;
					mCounterToNormalFPS = 0;
				}
			} else {
				// switch to normal if more than 6 consecutive frames' time diff less than 25ms
				if (diffTimeMills < 25) {
					mCounterToNormalFPS++;
				} else {
					mCounterToNormalFPS = 0;
				}
				if (mCounterToNormalFPS > 6) {
					CenterAlignFrameStep = 1;
					Log.i(TAG, "[doCenterAlign] Change to normal fps mode");
					mCounterToLowFPS = 0;
					mCounterToNormalFPS = 0;
				}
			}
    		mLastTimeMills = timeMillis;

    		// Advanced before the first position is computed, so the first frame is already one
    		// step into the animation.
    		mFakeFrameIndex += CenterAlignFrameStep;
            if (mFakeFrameIndex > (firstFrameIndex + frameDuration)) {
                x = xEnd;
            } else {
                // Linear speedy fu move clamped to the target: from -500 to 0 at 90 per fake frame
                // gives -410, -320 and so on, with the sixth step, 40, clamped to 0.
                if (isInSpeedyFu) {
                    float align_dir = Math.signum(xEnd - xBegin);
                    x = xBegin + ( (mFakeFrameIndex - firstFrameIndex) * align_dir * movementConstant );
                    if ( ( align_dir > 0.0f && x > xEnd ) || ( align_dir < 0.0f && x < xEnd ) ) {
                        x = xEnd;
                    }
                }
                else {
                    x = xBegin + easeFunction((float)(mFakeFrameIndex - firstFrameIndex), xEnd - xBegin, (float)frameDuration);
                }
                // Whole pixels, so the frame stops exactly on xEnd instead of creeping toward it.
                x = (int) x;
    		}
	        
    		frames[centerFrameIndex].setPosition(x, 0.0f, 0.0f);

    		if (!layoutSceneAndBindItem()) {
                Log.e(TAG, "Align NG - layoutSceneAndBindItem");
    		}
            
	        // Ends when the fake frames run out or the target is reached: homing, scroll state
	        // back, lastStatus 0, speedy fu off with notification, then scroll end and align end;
	        // returning false removes the action.
	        if ( mFakeFrameIndex > (firstFrameIndex + frameDuration) || x == xEnd ) {
		        doCurrentFrameHoming();
	            fullFilmView3D.changeScrollStateOnUiThread(fullFilmView3D, 0);
	            lastStatus = 0;
	        	mInTransition = false;
                // Speedy fu ends with the align
                bIsInSpeedyFu = false;
                if (mSpeedyFuStateListener != null) {
                    mSpeedyFuStateListener.onSpeedyFuStateChange(bIsInSpeedyFu);
                }
	            if (scrollListener != null) {
	            	scrollListener.onFullScreenViewScrollEndIRT();
	            }
	            if (imagePanAndZoomListener != null) {
	                imagePanAndZoomListener.onAlignEndIRT();
	            }
    	        return false;
	        }

	        mInTransition = true;
	        return true;
		}
		
        @Override
		public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
        	// Only the transition flag is reset; lastStatus stays 1 and speedy fu is untouched,
        	// and whoever removes the align reports align end itself.
        	mInTransition = false ;
	    }
    }

    // Align the center frame back to the screen center
    void doCenterAlign() {
        // Decide speedy fu state for this align and notify the listener
        bIsInSpeedyFu = !bIsStartPanOnFirstLastItem && shouldEnterSpeedyFu();

        // Speedy fu is decided from the last two pans unless the pan ended at a list edge, and the
        // listener hears the result on every call.
        if (mSpeedyFuStateListener != null) {
            mSpeedyFuStateListener.onSpeedyFuStateChange(bIsInSpeedyFu);
        }

        float centerFrameOffsetX = frames[centerFrameIndex].getPositionX();
        
        // A displaced centre frame gets an Align toward 0, or the queued one is retargeted; a
        // frame already at 0 gets a deferred layout and, when an align end listener is set, the
        // align end and enter notifications at once.
        if (centerFrameOffsetX != 0.0f && renderThread != null) {
            mInTransition = true ;
			RenderThreadAction alignAction = renderThread.findActionInQueueIRT(this, "Align");
			if (alignAction == null) {
				renderThread.pushActionIRT(new Align(this, "Align", centerFrameOffsetX, 0.0f));
			} else if (alignAction instanceof Align) {
				((Align) alignAction).overrideParameters(centerFrameOffsetX, 0.0f, bIsInSpeedyFu);
			}
        } else if(centerFrameOffsetX == 0.0f && renderThread != null) {
            renderThread.pushEventIRT(new LayoutSceneAndBindItemRenderThreadEvent());
            
            // already aligned, report align end
            if (mOnFullScreenViewAlignEndListener != null) {
                mOnFullScreenViewAlignEndListener.onFullScreenViewAlignEnd();
            	if (imagePanAndZoomListener != null) {
                    // A stale Align is removed and reported so listeners see its end before the
                    // enter event.
                    if (renderThread.removeActionIRT(FullScreenViewScene.this, "Align")) {
                        imagePanAndZoomListener.onAlignEndIRT();
                    }
                    imagePanAndZoomListener.onEnterImageIRT(currentItemIndex);
                    frames[centerFrameIndex].getItem().onEnterItemIRT();
            	}
                lastStatus = 0;
            }

            // reset fake rotation of the side frames
            for(int i = 0; i < frames.length; i++){
                if( i != centerFrameIndex){
                    frames[i].onResetFakeRotateIRT();	
                }
            }
        }
    }

    /**
     * Checks the last two pan records, see {@link #recordPanBegin(int, float, float)} and
     * {@link #recordPanEnd(int, float, float)}.
     *
     * @return true if both pans began within the last 600ms, each moved at least 10 pixels,
     *         and both went in the same direction
     */
    private boolean shouldEnterSpeedyFu() {

        // Reads the two most recently completed pans. Example: one began 300 ms ago with -80 px
        // and one 550 ms ago with -60 px gives true and direction -1; mSpeedyFuDirection changes
        // only when the result is true.
        long time = SystemClock.elapsedRealtime();
        boolean result = false;
        PanRecord curr = getLastPanRecord(1);
        PanRecord prev = getLastPanRecord(2);
        boolean bSameDirection = false;
        if ( curr != null && prev != null &&
             time <= curr.panBeginTime + 600 &&
             time <= prev.panBeginTime + 600 &&
             10.0f <= Math.abs(curr.panDistance) &&
             10.0f <= Math.abs(prev.panDistance) )
        {
            if (Math.signum(curr.panDistance) * Math.signum(prev.panDistance) > 0) {
                bSameDirection = true;
                mSpeedyFuDirection = Math.signum( curr.panDistance );
            }
            result = bSameDirection;
        }
        return result;
    }

    private void recordPanBegin(int currentItemIndex, float currentEventPosition, float currentFramePosition) {
        // Nothing is recorded when the index is out of range, including an empty list, so the
        // matching recordPanEnd is skipped.
        if (currentItemIndex >= 0 && currentItemIndex < itemsCount) {
        	PanRecord pr = panRecords[panRecordIndexToAdd];
        	pr.panBeginTime = SystemClock.elapsedRealtime();
        	pr.panBeginItemIndex = currentItemIndex;
        	pr.panBeginPosition = currentEventPosition;
            pr.panBeginFramePosition = currentFramePosition;
        	recordPanBegin = true;
        }
    }

    private void recordPanEnd(int currentItemIndex, float currentEventPosition, float currentFramePosition) {
        // Closes the open record and advances the ring. The frame distance adds one item step per
        // item switched during the pan: began on item 5 at X 0, ended on item 6 at X 300 with step
        // 1120 gives 300 - 1120 = -820.
        if (recordPanBegin) {
        	PanRecord pr = panRecords[panRecordIndexToAdd];
        	pr.panEndTime = SystemClock.elapsedRealtime();
        	pr.panDuration = pr.panEndTime - pr.panBeginTime;
        	pr.panDistance = currentEventPosition - pr.panBeginPosition;
            pr.panVelocity = (pr.panDistance * 1000) / pr.panDuration;
            pr.panFrameDistance = (currentFramePosition - pr.panBeginFramePosition) + (pr.panBeginItemIndex - currentItemIndex) * (viewportWidth + itemInterval);
            recordPanBegin = false;
            ++panRecordIndexToAdd;
            if (panRecordIndexToAdd >= panRecords.length) {
            	panRecordIndexToAdd = 0;
            }
        }
    }

    private PanRecord getLastPanRecord() {
    	// Slot just behind the one being filled: with panRecordIndexToAdd 0 this is slot 2, which
    	// holds zeros until three pans have completed.
    	int indexToGet = panRecordIndexToAdd - 1;
    	if (indexToGet < 0) {
    		indexToGet = panRecords.length - 1;
    	}
    	return panRecords[indexToGet];
    }

    private PanRecord getLastPanRecord(int countBegin) {
    	// countBegin steps back from the slot being filled: with panRecordIndexToAdd 1, count 1
    	// gives slot 0 and count 2 gives slot 2; counts outside 1 to 3 return null.
    	if (countBegin > 0 && countBegin <= panRecords.length) {
        	int indexToGet = panRecordIndexToAdd;
            for (int i = 0; i < countBegin; i++) {
            	indexToGet--;
            	if (indexToGet < 0) {
            		indexToGet = panRecords.length - 1;
            	}
            }
            return panRecords[indexToGet];
    	}
    	return null;
    }

    /**
     * Get corresponded frame index of item index.
     *
     * @param itemIndex
     * @return return <0 if item index is out of index range
     */
    private int getFrameIndexFromItemIndex(int itemIndex) {
        // Only items within two of currentItemIndex map to a frame. With current 10 and centre 1,
        // item 8 maps to -1 + 5 = 4 and item 13 gives -1.
        int halfFrameAmount = frames.length / 2;
        int diffBetweenCurrentIndex = itemIndex - currentItemIndex;
        if (diffBetweenCurrentIndex > halfFrameAmount || diffBetweenCurrentIndex < -halfFrameAmount) {
            return -1;
        }
        int wantedFrameIndex = centerFrameIndex + diffBetweenCurrentIndex;
        if (wantedFrameIndex < 0) {
            wantedFrameIndex += frames.length;
        } else if (wantedFrameIndex >= frames.length) {
            wantedFrameIndex -= frames.length;
        }
        if (wantedFrameIndex < 0 || wantedFrameIndex >= frames.length) {
            Log.e(TAG, "[HTCAlbum][FullScreenViewScene][getFrameIndexFromItemIndex] index error! itemIndex = " + itemIndex + " currentItemIndex = " + currentItemIndex + " centerFrameIndex = " + centerFrameIndex);
            return -1;
        }
        return wantedFrameIndex;
    }

    public void setOnFullScreenViewAlignEndListener(OnFullScreenViewAlignEndListener l) {
    	mOnFullScreenViewAlignEndListener = l;
    }

    public interface OnFullScreenViewAlignEndListener {
    	void onFullScreenViewAlignEnd();
    }

    /**
     * Rebinds the frame showing the given item with its current media data.
     *
     * @param index item index in mediaList
     */
    public void notifyMediaDataChangeIRTLock(int index) {
        // Ignored for items outside the five-frame window or when no list is bound.
        int frameIndex = getFrameIndexFromItemIndex( index );
        if (frameIndex < 0 || mediaList == null) {
            return;
        }
        IMediaData mediaData = (IMediaData)mediaList.getItem( index );
        frames[frameIndex].bindItem( index, mediaData );
    }

    /***************************************************************************
     * Delete
     ***************************************************************************/

    /**
     * @return Returns the position of the currently selected item.
     */
    public int getSelectedItemPosition() {
        return currentItemIndex;
    }

    public void onMediaItemRefreshIRT(int index) {
        // An index inside the window but outside the list, such as one past the last item, unbinds
        // its frame instead of rebinding it.
        boolean bindItem = (index >= 0 && index < itemsCount) ? true : false;

        int frameIndexToBind = getFrameIndexFromItemIndex( index );

        if (frameIndexToBind < 0) {
        	Log.e(TAG, "onMediaItemRefreshIRT() NG " + frameIndexToBind + "/" + frames.length);
        } else {
            if (bindItem) {
                IMediaData mediaData = null;
                if (mediaList != null) {
                    mediaData = (IMediaData) mediaList.getItem(index);
                }
                frames[frameIndexToBind].bindItem(index, mediaData);
            } else {
                frames[frameIndexToBind].unbindItem();
                frames[frameIndexToBind].purgeShadowTiles();
            }
        }
    }

    public void onMediaItemSetConsumeRightFlagIRT(int index) {
        // Applied only to the centre frame; a valid index on a side frame is logged and skipped.
        boolean bindItem = (index >= 0 && index < itemsCount) ? true : false;

        int frameIndexToBind = getFrameIndexFromItemIndex(index);

        if (frameIndexToBind < 0) {
            Log.e(TAG, "onMediaItemSetConsumeRightFlagIRT() NG " + frameIndexToBind + "/" + frames.length);
        } else {
            if (bindItem && frameIndexToBind == centerFrameIndex) {
                frames[frameIndexToBind].setMediaItemConsumeRightFlag(index);
            } else {
                Log.e(TAG, "onMediaItemConsumeRightIRT() NG, item index is invalid or item is not center frame");
            }
        }
    }

    /***************************************************************************
     * Zoom
     ***************************************************************************/

    void onChildFrameZoomBegin(float zoomFactor) {
        // Scroll state changes only when zooming starts from factor 1.
        mInTransition = true;
        if (zoomFactor == 1.0f) {
            fullFilmView3D.changeScrollStateOnUiThread(fullFilmView3D, 3);
        }
    }

    void onChildFrameZooming(float zoomFactor) {}

    /**
     * Ends the transition, resets scroll state and lays out again around the centre frame's
     * current X.
     */
    void onChildFrameZoomEnd(float zoomFactor) {
        mInTransition = false;
        fullFilmView3D.changeScrollStateOnUiThread(fullFilmView3D, 0, true);
        layoutSceneAndBindItem();
    }

    void unzoomCenter() {
        if (frames[centerFrameIndex] != null) {
            frames[centerFrameIndex].unzoom();
        }
    }

    boolean isZoomed() {
        // Strictly above 1, so a frame exactly at fit size is not zoomed.
        return frames[centerFrameIndex] != null && frames[centerFrameIndex].getZoomFactor() > 1.0f;
    }

    /***************************************************************************
     * Misc
     ***************************************************************************/

    private class CancelAligningAction extends RenderThreadAction {
        private long DELAYED_TIME = 50;
        private long pushedTime = 0;

        public CancelAligningAction(Object host, String name) {
            super(host, name);
            pushedTime = SystemClock.elapsedRealtime();
            setAlwaysNeedRenderAfterProcess(false);
        }

        @Override
		public boolean onDoActionIRT(int frameIndex, long timeMillis) {
        	if (timeMillis - pushedTime < DELAYED_TIME) {
                return true;
            }

            if (imagePanAndZoomListener != null) {
                if (renderThread.removeActionIRT(FullScreenViewScene.this, "Align")) {
                    imagePanAndZoomListener.onAlignEndIRT();
                }
            }

            PanRecord mCurrentPanRecord = panRecords[panRecordIndexToAdd];
            mCurrentPanRecord.panBeginFramePosition = frames[centerFrameIndex].getPositionX();

            return false;
        }
        
        @Override
		public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
            // When this runs after onUp's recordPanEnd, the just-ended pan gets frame distance 0,
            // so onUp's distance-based choice keeps the current item.
            PanRecord lastPanRecord = getLastPanRecord();
            lastPanRecord.panFrameDistance = 0;
            lastPanRecord.panBeginFramePosition = frames[centerFrameIndex].getPositionX();
        }
    }

    public void setConfigurationChanged() {}

    /**
     * Moves the centre item between two rectangles over ani_duration milliseconds, scaling size
     * and position linearly and fading alpha. Both setScale and setTransition must have been
     * called, and the item must be ready or DRM, otherwise the action ends at once and reports the
     * end.
     */
    private class ScaleTransitionAnimation extends RenderThreadAction {
        private long ani_duration = 11;
        private final float ALPHA_ADJUST = 0.6f;

        private GalleryFullScreenViewItem mItem = null;
        private float mFromScaleX = 1.0f;
        private float mFromScaleY = 1.0f;
        private float mToScaleX = 1.0f;
        private float mToScaleY = 1.0f;
        private float mFromX = 0;
        private float mFromY = 0;
        private float mToX = 0;
        private float mToY = 0;
        private long mStartTime = 0;
        private long mEndTime = 0;
        private long mCurrentTime = 0;
        private boolean mFirst = true;
        private boolean mScale;
        private boolean mTransition;
        private SAnimationController.AnimationListener mListener;
        private SView mViewRoot = null;
        private FullScreenViewItemFrame mFrame = null;
        private boolean mIsIn = false;
        private int mTouchedGridViewItemIndex = -1;
        private ISceneAnimationEndIRTListener mEndListener = null;

        public ScaleTransitionAnimation(
                Object host, String name,
                GalleryFullScreenViewItem item,
                SAnimationController.AnimationListener listener,
                SView viewRoot,
                FullScreenViewItemFrame frame,
                boolean isin,
                int duration,
                int touchedGridViewItemIndex,
                ISceneAnimationEndIRTListener EndListener) {
            super(host, name);

            mItem = item;
            mListener = listener;
            mCurrentTime = 0;
            mScale = false;
            mTransition = false;
            mViewRoot = viewRoot;
            mFrame = frame;
            mIsIn = isin;
            ani_duration = duration;
            mTouchedGridViewItemIndex = touchedGridViewItemIndex;
            mEndListener = EndListener;
        }

        public void setScale(float fromScaleX, float fromScaleY, float toScaleX, float toScaleY) {
            mFromScaleX = fromScaleX;
            mFromScaleY = fromScaleY;
            mToScaleX = toScaleX;
            mToScaleY = toScaleY;
            mScale = true;
        }

        public void setTransition(int fromX, int fromY, int toX, int toY) {
            mFromX = fromX;
            mFromY = fromY;
            mToX = toX;
            mToY = toY;
            mTransition = true;
        }

        @Override
        public boolean onDoActionIRT(int frameIndex, long timeMillis) {

            if (!mScale || !mTransition) {
                if (null != mListener)
                    mListener.onAnimationEnd();
                return false;
            }

            if (mItem == null || (!mItem.isReady() && !mItem.mIsDrm)) {
                if (null != mListener)
                    mListener.onAnimationEnd();
                return false;
            }

            // First frame: times are fixed, zero sizes mean the fit-to-screen size, and non-zero
            // positions are shifted by half the frame: x minus half the width, y plus half the
            // height. With a 1080x1920 frame, X 700 becomes 160 and Y -300 becomes 660; zero stays
            // zero.
            if (mFirst) {
                mStartTime = timeMillis;
                mCurrentTime = timeMillis;
                mEndTime = mStartTime + ani_duration;

                // Zero input means fit to screen.
                if (Float.compare(mToScaleX, 0.0f) == 0)
                    mToScaleX = mFrame.getFitToScreenImageWidth();
                if (Float.compare(mToScaleY, 0.0f) == 0)
                    mToScaleY = mFrame.getFitToScreenImageHeight();
                if (Float.compare(mFromScaleX, 0.0f) == 0)
                    mFromScaleX = mFrame.getFitToScreenImageWidth();
                if (Float.compare(mFromScaleY, 0.0f) == 0)
                    mFromScaleY = mFrame.getFitToScreenImageHeight();

                int screenW = (int) (mFrame.getFrameWidth());
                int screenH = (int) (mFrame.getFrameHeight());

                int adjustW = screenW / 2;
                int adjustH = screenH / 2;

                if (Float.compare(mFromX, 0.0f) == 0) {
                } else {
                    mFromX -= adjustW;
                }

                if (Float.compare(mFromY, 0.0f) == 0) {
                } else {
                    mFromY += adjustH;
                }

                if (Float.compare(mToX, 0.0f) == 0) {
                } else {
                    mToX -= adjustW;
                }

                if (Float.compare(mToY, 0.0f) == 0) {
                } else {
                    mToY += adjustH;
                }

                mItem.mIsAniamtion = true;
                mItem.setIndicatorSpriteVisibility(false);

                if (null != mListener)
                    mListener.onAnimationStart();

                if (mViewRoot != null) {
                    mViewRoot.setVisibility(true);
                }

                mFirst = false;
            } else {
                mCurrentTime = timeMillis;
            }

            // Clamped so the last frame lands exactly on the target and the end check below
            // matches.
            if (mCurrentTime > mEndTime) {
                mCurrentTime = mEndTime;
            }

            long offset = mCurrentTime - mStartTime;
            float currentWidth = stepEaseInOutFunction(offset, mFromScaleX,
                    (mToScaleX - mFromScaleX), ani_duration);
            float currentHeight = stepEaseInOutFunction(offset, mFromScaleY,
                    (mToScaleY - mFromScaleY), ani_duration);
            float currentX = stepEaseInOutFunction(offset, mFromX, (mToX - mFromX), ani_duration);
            float currentY = stepEaseInOutFunction(offset, mFromY, (mToY - mFromY), ani_duration);
            // The aspect ratio comes from the target for an in animation and from the source for
            // an out one.
            float currentW2HRatio = 1f;
            if (mIsIn) {
                currentW2HRatio = mToScaleX / mToScaleY;
            } else {
                currentW2HRatio = mFromScaleX / mFromScaleY;
            }
            mItem.onImageGeometryUpdateWithUVAdjust(currentW2HRatio, currentWidth, currentHeight,
                    currentX, currentY);

            // In starts at 0.6 and reaches 1 at 40% of the duration; out stays at 1 until 60% and
            // falls to 0.6, then is set to 0 at the end. At 150 of 300 ms both give 1.
            float currentAlpha = 1;
            if (mIsIn) {
                currentAlpha = ALPHA_ADJUST + ((float) offset / (float) ani_duration);
            } else {
                currentAlpha = (1 + ALPHA_ADJUST) - ((float) offset / (float) ani_duration);
            }

            if (currentAlpha > 1)
                currentAlpha = 1;

            mItem.onSetImageAlpha(currentAlpha);
            if (mCurrentTime == mEndTime) {
                mItem.mIsAniamtion = false;

                // Hide the image at the end of the out animation.
                if (!mIsIn) {
                    mItem.onSetImageAlpha(0);
                }

                if (mIsIn) {
                    mItem.setIndicatorSpriteVisibility(true);
                }
                if (null != mListener)
                    mListener.onAnimationEnd();

                // The grid index is reported only when one was given, i.e. not -1.
                if (-1 != mTouchedGridViewItemIndex && null != mEndListener) {
                    mEndListener.onSceneAnimationEndIRT(mTouchedGridViewItemIndex);
                }

                return false;
            }
            return true;
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
            // Only a manual removal snaps the item to its target geometry and reports the end;
            // other cancel reasons leave it as it is.
            if (cancelReason == RenderThreadTask.CANCEL_REASON.MANUAL_REMOVE) {
                mItem.mIsAniamtion = false;
                mItem.setIndicatorSpriteVisibility(true);
                mItem.onImageGeometryUpdate(mToScaleX, mToScaleY, mToX, mToY);
                if (null != mListener)
                    mListener.onAnimationEnd();
            }

        }

        /**
         * Straight line despite the name: b 100, c 200, d 300, t 150 gives 200; a zero duration
         * returns 0.
         */
        private float stepEaseInOutFunction(float t, float b, float c, float d) {
            float res = 0;
            if (0 != d) {
                res = c / d * t + b;
            }
            return res;
        }
    }

    private class LayoutSceneAndBindItemRenderThreadEvent extends RenderThreadEvent {
        public LayoutSceneAndBindItemRenderThreadEvent() {
            // Registered under this name, not the class name, so lookups by name must use this
            // string.
            super(FullScreenViewScene.this, "onForcePreparatorLoadVisibleItemsFromCache");
        }

        @Override
        public void onProcessEventIRT() {
            layoutSceneAndBindItem();
        }

        @Override
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {
        }
    }

    /**
     * Builds but does not queue the in/out animation for the centre item. A missing bundle, frame
     * or item returns null after still reporting the end and making the view root visible. Missing
     * sizes default to the fit-to-screen size, positions to 0 and duration to 300 ms; state 0
     * plays in, and 2 or any other value plays out.
     */
    public RenderThreadAction getInOutAnimation(Bundle bundle,
            SAnimationController.AnimationListener listener,
            SView viewRoot,
            int touchedGridViewItemIndex,
            ISceneAnimationEndIRTListener endListener) {
        if (null == bundle) {
            Log.e(TAG, "Bundle is null");

            if (null != listener) {
                listener.onAnimationEnd();
            }

            if (null != viewRoot) {
                viewRoot.setVisibility(true);
            }
            return null;
        }

        FullScreenViewItemFrame frame = frames[centerFrameIndex];
        if (null == frame) {
            Log.e(TAG, "[FullScreenViewScene][animationInIRT] Fullscreen frame is null");

            if (null != listener) {
                listener.onAnimationEnd();
            }

            if (null != viewRoot) {
                viewRoot.setVisibility(true);
            }
            return null;
        }

        GalleryFullScreenViewItem item = frame.getItem();
        if (null == item) {
            Log.e(TAG, "[FullScreenViewScene][animationInIRT] Fullscreen item is null");

            if (null != listener) {
                listener.onAnimationEnd();
            }

            if (null != viewRoot) {
                viewRoot.setVisibility(true);
            }

            return null;
        }

        float toWidth = bundle.getFloat("TO_WIDTH", frame.getFitToScreenImageWidth());
        float toHeight = bundle.getFloat("TO_HEIGHT", frame.getFitToScreenImageHeight());

        float fromWidth = bundle.getFloat("FROM_WIDTH", frame.getFitToScreenImageWidth());
        float fromHeight = bundle.getFloat("FROM_HEIGHT", frame.getFitToScreenImageHeight());

        int fromX = bundle.getInt("FROM_X");
        int fromY = bundle.getInt("FROM_Y");

        int toX = bundle.getInt("TO_X", 0);
        int toY = bundle.getInt("TO_Y", 0);

        int state = bundle.getInt("ANIMATION_STATE");

        boolean isIn = false;

        switch (state) {
            case 0:
                isIn = true;
                break;
            case 2:
                isIn = false;
                break;
            default:
                break;
        }

        int duration = bundle.getInt("DURATION", 300);

        ScaleTransitionAnimation anim = new ScaleTransitionAnimation(this, "FullscreenviewScene",
                item, listener, viewRoot, frame, isIn, duration, touchedGridViewItemIndex, endListener);
        anim.setScale(fromWidth, fromHeight, toWidth, toHeight);
        anim.setTransition(fromX, fromY, toX, toY);

        return anim;
    }
    
    public void disableZoom()
    {
        mDisableZoom = true;
    }
    
    /**
     * Any exception, including one from a missing item, is only logged.
     */
    public void showDRMIndicator(boolean bForce)
    {
        try {
            frames[centerFrameIndex].getItem().showDRMIndicator(bForce);
        } catch (Exception e) {
            Log.e(TAG, "[HTCAlbum][FullScreenViewScene][showDRMIndicator] NG");
        }    
        
    }
    
    public void hideDRMIndicator()
    {
        try {
            frames[centerFrameIndex].getItem().hideDRMIndicator();
        } catch (Exception e) {
            Log.e(TAG, "[HTCAlbum][FullScreenViewScene][hideDRMIndicator] NG");
        }
    }
    
    /**
     * mark it pressed , or not press if the value is false.
     */
    public void onDRMPressed(boolean bPress)
    {
        try {
            frames[centerFrameIndex].getItem().onDRMPressed(bPress);
        } catch (Exception e) {
            Log.e(TAG, "[HTCAlbum][FullScreenViewScene][onDRMPressed] NG");
        }
    }

    public void clearAnimationGifResources() {
        for (int i = 0; i < frames.length; i++) {
            frames[i].clearAnimationGifResources();
        }
    }
    
    /**
     * Only the current item is decoded; other indices are logged and ignored.
     */
    public void doAnimationGifDecode(int itemIndex) {
        if (itemIndex < 0) {
            Log.w(TAG,"[doAnimationGifDecode]item index=" + itemIndex);
            return;
        }else if (itemIndex != currentItemIndex) {
            Log.w(TAG,"[doAnimationGifDecode]item index=" + itemIndex +",current index="+currentItemIndex);
            return;
        }
        frames[centerFrameIndex].getItem().doAnimationGifDecodeExceptNonFLDrm();
        if (Constants.DEBUG) Log.d(TAG,"[doAnimationGifDecode]index " + itemIndex + ",frame " + centerFrameIndex);
    }
    
    /**
     * Routed by the decode item's own index; tiles for items outside the window are dropped.
     */
    public void onTileTextureReadyIRT(TileDecodeItem decodeItem) {
        int frameIndex = getFrameIndexFromItemIndex(decodeItem.index);
        if(frameIndex >= 0) {
            frames[frameIndex].onTileTextureReadyIRT(decodeItem);
        }
    }

    public boolean isCurrentFrameReady() {
        FullScreenViewItemFrame currentFrame = frames[centerFrameIndex];
        if (null != currentFrame) {
            GalleryFullScreenViewItem currentItem = currentFrame.getItem();
            if (null != currentItem) {
                return currentItem.isReady();
            }
        }
        return false;
    }
    
    public void onDoubleTapZoomBeginIRT() {
        if (fullFilmView3D != null)
            fullFilmView3D.setIsDoubleTapZooming(true);
    }

    public void onDoubleTapZoomEndIRT() {
        if (fullFilmView3D != null)
            fullFilmView3D.setIsDoubleTapZooming(false);
    }
    
    public void purgeTileTexturesAndShadowTiles() {
        if (frames == null ||
            frames[centerFrameIndex] == null) {
            return;
        }
        
        frames[centerFrameIndex].purgeTileTexturesAndShadowTiles();
    }
    
    /**
     * To know there is speedy fu action occurring or not     
     */
    public boolean isInSpeedFu() {
        return bIsInSpeedyFu;
    }
    
    /**
     * Set to enable or disable Zoe
     * @param flag
     */
    public void setEnableZoe( boolean flag ) {
        mEnableZoe = flag;
    }
    
    public boolean isEnableZoe() {
        return mEnableZoe;
    }
    
    /**
     * False when the centre frame or its item is missing.
     */
    public boolean isHitDrmIndicator(int x, int y) {
        boolean isHit = false;
        if(null != frames
            && centerFrameIndex >= 0
            && null != frames[centerFrameIndex]) {
            GalleryFullScreenViewItem fsv = frames[centerFrameIndex].getItem();
            if(null != fsv) {
                isHit = fsv.isHitDrmIndicator(x, y);
            }
        }
        
        return isHit;
    }

    public void onFakeRotateClockwiseIRT(){
        if (frames != null && centerFrameIndex >= 0 && centerFrameIndex < frames.length
                && frames[centerFrameIndex] != null) {
            FullScreenViewItemFrame centerFrame = frames[centerFrameIndex];
            if (centerFrame != null) {
                // Each call adds 90 degrees clockwise to the centre frame's fake rotation.
                centerFrame.onFakeRotateClockwiseIRT(90, true);
            }
        }
    }
    
    public void onResetFakeRotateIRT(){
        if (frames != null && centerFrameIndex >= 0 && centerFrameIndex < frames.length
                && frames[centerFrameIndex] != null) {
            FullScreenViewItemFrame centerFrame = frames[centerFrameIndex];
            if (centerFrame != null) {
                centerFrame.onResetFakeRotateIRT();
            }
        }
    }
}
