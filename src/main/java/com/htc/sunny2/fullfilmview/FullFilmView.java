/*
 * Presents a media list as a full-screen, swipeable and zoomable image strip. Android touch, scale
 * and key input drive a FullScreenViewScene, which is fed textures from a preparator, a tile
 * decoder thread and an animated GIF decoder thread. Most changes that touch the scene are wrapped
 * in RenderThreadEvent objects and pushed to the render thread. Callbacks from the preparator and
 * the decoders become texture notifications on the scene. A new media list is parked in a locked
 * holder and bound only on the next layout pass, so getSelectedItemPosition reports the requested
 * index until then. createResource must run before the render thread and scene are usable, and
 * freeResource tears everything down once.
 */
package com.htc.sunny2.fullfilmview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.DLNAMediumInfo;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.sunny.IMediaDataGallery;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaData;
import com.htc.sunny2.IMediaList;
import com.htc.sunny2.ObjectRecycler;
import com.htc.sunny2.Preparator;
import com.htc.sunny2.RenderThread;
import com.htc.sunny2.RenderThreadAction;
import com.htc.sunny2.RenderThreadEvent;
import com.htc.sunny2.RenderThreadTask;
import com.htc.sunny2.SceneNode;
import com.htc.sunny2.SunnyContext;
import com.htc.sunny2.Texture;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimationEndIRTListener;
import com.htc.sunny2.view.ISViewDataChangeHandler;
import com.htc.sunny2.view.SView;
import com.htc.sunny2.view.animation.SAnimationController;
import com.htc.sunny2.widget.fullfilmview.ImageGetterPreparatorImpl;

public class FullFilmView
  extends SView
  implements GestureDetector.OnDoubleTapListener, GestureDetector.OnGestureListener, ScaleGestureDetector.OnScaleGestureListener, Preparator.UpdateListener, AnimationGifDecoder.AnimationGifDecodeReadyListener, FullFilmViewPreparator.AnimationGifTextureReadyListener, FullFilmViewPreparator.TileTextureReadyListener, FullScreenViewItem.IImageTextureProvider, FullScreenViewScene.FullScreeenViewSpeedyFuStateListener, FullScreenViewScene.OnFullScreenViewAlignEndListener, FullScreenViewScene.ScrollListener, GalleryFullScreenViewItem.AnimationGifDecodeHelper, GalleryFullScreenViewItem.TileDecodeHelper, TileDecoder.TileDecodeCompleteListener, ISViewDataChangeHandler
{
  private final boolean DEBUG = false;
  /**
   * Obtained from getRenderThread in createResource and null before that; many methods check it,
   * and its readiness, before pushing events.
   */
  private RenderThread mRenderThread;
  protected SceneNode mRootNode;
  protected IMediaList mMediaList;
  private FullScreenViewItem mFullScreenViewItem = null;
  private FullScreenViewScene mFullScreenView = null;
  private IImagePanAndZoomListener mImagePanAndZoomListener = null;
  private OnScrollListener mOnScrollListener = null;
  /**
   * Typed as Preparator; the richer calls cast it to FullFilmViewPreparator or
   * ImageGetterPreparatorImpl, usually after an instanceof check.
   */
  private Preparator mThumbPreparator = null;
  private TileDecoder mTileDecoder = null;
  private AnimationGifDecoder mAnimationGifDecoder = null;
  private GestureDetector mGestureDetector;
  /**
   * Single instances reused on every call: itemClickInfo keeps the last MotionEvent handed to a
   * click or down listener, and itemInfo is overwritten by each getCurrentItemInfo call, so
   * callers should not hold either across events.
   */
  private FullFilmView.ItemClickInfo itemClickInfo = new FullFilmView.ItemClickInfo();
  private FullFilmView.ItemInfo itemInfo = new FullFilmView.ItemInfo();
  /**
   * Set true in the constructor; together with mDisableGesture it decides whether onTouchEvent
   * feeds the ScaleGestureDetector.
   */
  private boolean supportMultitouch = false;
  protected OnItemClickListener mOnItemClickListener = null;
  protected OnItemTouchedListener mOnItemTouchedListener = null;
  private boolean mZoomGesture = false;
  /**
   * Pool of MediaItemRefresh events. When the pool is empty, obtain gives null and
   * ObtainMediaItemRefresh allocates a new event; events come back here through onRemovedIRT.
   */
  private ObjectRecycler<MediaItemRefresh> MediaItemRefreshRecycler = new ObjectRecycler<>("MediaItemRefresh");
  /**
   * After-edit state, set by setIsAfterEdit and setBackupIndex, then consumed and reset by the
   * next notifyMediaDataChange.
   */
  private boolean mIsAfterEdit = false;
  private int mAfterEditIndex = -1;
  private boolean mDisableGesture = false;
  private long recordOnDownTime = -1L;
  /**
   * mIsScrollEnd is set from onSystemUiVisibilityChange; on the next move it makes onTouchEvent
   * cancel the gesture and set mIsSkipUntilOnUp, which swallows moves until an up or cancel
   * arrives.
   */
  private boolean mIsSkipUntilOnUp = false;
  private boolean mIsScrollEnd = false;
  private int mBackupIndex = -1;
  /**
   * Makes freeResource run its teardown once; any later call returns at once.
   */
  private boolean mIsFreed = false;
  private final FullFilmView.Workaround mWorkaround = new FullFilmView.Workaround();
  private ObjectRecycler<SetSelection> SetSelectionRecycler = new ObjectRecycler<>("SetSelection");
  /**
   * Last scroll state sent to the listener by changeScrollStateOnUiThread; it starts at 0 so an
   * identical state is not sent twice in a row.
   */
  private int mScrollState = 0;
  /**
   * Shared by every Notify event pushed from notifyMediaDataChange(int); when processed it passes
   * the changed index to both the scene and the preparator, skipping either one that is null.
   */
  Notify.ChangeListener mChangeListener = new Notify.ChangeListener()
  {
    public void notifyMediaDataChangeIRTLock(int index)
    {
      if (FullFilmView.this.mFullScreenView != null) {
        FullFilmView.this.mFullScreenView.notifyMediaDataChangeIRTLock(index);
      }
      if (FullFilmView.this.mThumbPreparator != null) {
        FullFilmView.this.mThumbPreparator.notifyDataItemChanged(0, index);
      }
    }
  };
  private OnKeyEventClickListener mOnKeyEventClickListener = null;
  /**
   * Set by on3DViewFocusChange and cleared by the first key up or by a D-pad up or down, so that
   * first key up is swallowed.
   */
  private boolean mIsFirstFocused = false;
  /**
   * Single reused event instances: each push sends the same object, so DoAnimationGifDecodeEvent
   * carries whatever index was last set before it is processed.
   */
  private final DoAnimationGifDecodeEvent mDoAnimationGifDecodeEvent = new DoAnimationGifDecodeEvent();
  private final SomeTextureReadyNotifyEvent mSomeTextureReadyNotifyEvent = new SomeTextureReadyNotifyEvent(this, "SomeTextureReadyNotifyEvent");
  private ScaleGestureDetector mScaleGestureDetector;
  /**
   * Set by onConfigurationChanged and consumed by the next onLayout with a nonzero size.
   */
  private boolean mIsConfigurationChanged = false;
  private RetryCurrentFailVideo mRetryCurrentFailVideo = new RetryCurrentFailVideo();
  
  public FullFilmView(Context context, SunnyContext sunnyContext, FullScreenViewItem fullScreenViewItem)
  {
    super(context, sunnyContext);
    this.supportMultitouch = true;
    this.mFullScreenView = new FullScreenViewScene(context, this.mSunnyContext, this);
    this.mFullScreenView.setOnFullScreenViewAlignEndListener(this);
    this.mFullScreenViewItem = fullScreenViewItem;
    // Each decoder is started before initHandler is called and before its completion callback is
    // set; results come back through onTileDecodeComplete and onAnimationGifDecodeReady.
    this.mTileDecoder = new TileDecoder("FullFilmViewTileDecoder");
    this.mTileDecoder.setPriority(1);
    this.mTileDecoder.start();
    this.mTileDecoder.initHandler();
    this.mTileDecoder.setTileDecodeCompleteCallback(this);
    this.mAnimationGifDecoder = new AnimationGifDecoder("FullFilmViewAnimationGifDecoder");
    this.mAnimationGifDecoder.setPriority(5);
    this.mAnimationGifDecoder.start();
    this.mAnimationGifDecoder.initHandler();
    this.mAnimationGifDecoder.setAnimationGifDecodeReadyCallback(this);
    if (context != null)
    {
      // When the context is null or no size is returned, setScreenSize is not called at all.
      Point realScreenSize = LayoutConstants.getRealScreenDisplayDimension(context);
      if (realScreenSize != null)
      {
        // the decoder always gets the long side first
        if (realScreenSize.x > realScreenSize.y) {
          this.mAnimationGifDecoder.setScreenSize(realScreenSize.x, realScreenSize.y);
        } else {
          this.mAnimationGifDecoder.setScreenSize(realScreenSize.y, realScreenSize.x);
        }
      }
    }
  }
  
  public void disableZoom()
  {
    if (this.mFullScreenView != null) {
      this.mFullScreenView.disableZoom();
    }
  }
  
  /**
   * Resuming also resumes the render thread, while pausing leaves the render thread running.
   * Nothing happens when no preparator is set.
   */
  public void resumePreparator(boolean resume)
  {
    if (this.mThumbPreparator != null) {
      if (true == resume)
      {
        this.mThumbPreparator.resumePreparator();
        if (this.mRenderThread != null) {
          this.mRenderThread.resumeThread();
        }
      }
      else
      {
        this.mThumbPreparator.pausePreparator();
      }
    }
  }
  
  /**
   * When the render thread is ready, the preparator is pushed to it at once and a null argument is
   * ignored, so the current preparator stays. Otherwise it is only stored, even if null, and
   * createResource pushes it later. Either way, a FullFilmViewPreparator is then set to report
   * tile and animated GIF textures back to this view.
   */
  public void setPreparation(ImageGetterPreparatorImpl preparator)
  {
    if ((this.mRenderThread != null) && (this.mRenderThread.isRenderThreadReady()))
    {
      if (preparator != null)
      {
        this.mRenderThread.pushPreparationIHT(preparator);
        this.mThumbPreparator = preparator;
      }
    }
    else
    {
      this.mThumbPreparator = preparator;
    }
    if ((this.mThumbPreparator instanceof FullFilmViewPreparator))
    {
      ((FullFilmViewPreparator)this.mThumbPreparator).setTileTextureReadyListener(this);
      ((FullFilmViewPreparator)this.mThumbPreparator).setAnimationGifTextureReadyListener(this);
    }
  }
  
  /**
   * Builds the scene: creates the root node, binds the stored preparator to the current list and
   * pushes it to the render thread, creates each gesture detector only if it is missing, and sets
   * up the scene with the item interval from LayoutConstants. The scene becomes visible only when
   * setupScene succeeds; a failure is just logged.
   */
  public void createResource()
  {
    super.createResource();
    this.mRootNode = SceneNode.obtain(this.mSunnyContext);
    addSceneNode(this.mRootNode);
    this.mRenderThread = getRenderThread();
    if (this.mThumbPreparator != null)
    {
      this.mThumbPreparator.bind(0, this.mMediaList, 0);
      if (this.mRenderThread != null) {
        this.mRenderThread.pushPreparationIRT(this.mThumbPreparator);
      } else {
        Log.w("FullFilmView", "FSV null render thread, can't push preparator");
      }
    }
    if (this.mGestureDetector == null)
    {
      this.mGestureDetector = new GestureDetector(this.mContext, this);
      this.mGestureDetector.setOnDoubleTapListener(this);
    }
    if (this.mScaleGestureDetector == null)
    {
      this.mScaleGestureDetector = new ScaleGestureDetector(this.mContext, this);
      // Quick scale is turned off so a double tap followed by a drag does not start a scale
      // gesture; double taps go to onDoubleTap instead.
      this.mScaleGestureDetector.setQuickScaleEnabled(false);
    }
    this.mFullScreenView.setupRenderingEnvironment(this.mRenderThread, this.mSunnyContext.getSunnyEnvironment());
    if (!this.mFullScreenView.setupScene(this.mRootNode, this.mFullScreenViewItem, 600, 400, LayoutConstants.getFullscreenItemInterval(this.mContext))) {
      Log.e("FullFilmView", "FSV setupScene NG");
    } else {
      this.mFullScreenView.setVisible(true);
    }
  }
  
  /**
   * Tears down in dependency order. The scene is unbound and cleared while the root node still
   * exists. The preparator is removed from the render thread before it is unbound and
   * deinitialised. Both decoders are then released, and the root node is removed and released
   * before the superclass frees its own resources.
   */
  public void freeResource()
  {
    if (Constants.DEBUG) {
      Log.d("FullFilmView", "freeResource + " + this);
    }
    if (this.mIsFreed)
    {
      if (Constants.DEBUG) {
        Log.d("FullFilmView", "freeResource - , already freed");
      }
      return;
    }
    this.mFullScreenView.unbindMediaList();
    if (this.mRootNode != null) {
      this.mFullScreenView.clearScene(this.mRootNode);
    }
    this.mFullScreenView.clearRenderingEnvironment();
    // Only the scale detector is dropped; the GestureDetector is kept, and createResource rebuilds
    // the scale detector because it checks for null.
    this.mScaleGestureDetector = null;
    if (this.mThumbPreparator != null)
    {
      this.mRenderThread.removePreparationIRT(this.mThumbPreparator);
      this.mThumbPreparator.unbind(0);
      this.mThumbPreparator.deInit();
    }
    if (this.mTileDecoder != null)
    {
      this.mTileDecoder.release();
      this.mTileDecoder = null;
    }
    if (this.mAnimationGifDecoder != null)
    {
      this.mAnimationGifDecoder.release();
      this.mAnimationGifDecoder = null;
    }
    if (this.mRootNode != null)
    {
      removeSceneNode(this.mRootNode);
      this.mRootNode.release();
      this.mRootNode = null;
    }
    super.freeResource();
    this.mIsFreed = true;
    if (Constants.DEBUG) {
      Log.d("FullFilmView", "freeResource - ");
    }
  }
  
  /**
   * Gaining focus resumes the preparator and losing it pauses it, so the preparator does no work
   * while the view lacks focus.
   */
  protected void onRenderOrderChanged(boolean hasFocus)
  {
    super.onRenderOrderChanged(hasFocus);
    if (this.mThumbPreparator != null)
    {
      if (true == hasFocus) {
        this.mThumbPreparator.resumePreparator();
      } else {
        this.mThumbPreparator.pausePreparator();
      }
    }
  }
  
  /**
   * Layouts with a zero width or height are ignored entirely, and any pending media list and
   * configuration flag are left for a later pass. Otherwise the pending list is bound under the
   * holder's lock before the scene lays out, so the scene lays out the new list. An exception in
   * these steps is only printed, and the configuration flag is cleared either way.
   */
  public void onLayout(boolean changed, float x, float y, float z, int width, int height)
  {
    if ((width >= 1) && (height >= 1))
    {
      super.onLayout(changed, x, y, z, width, height);
      synchronized (this.mWorkaround)
      {
        try
        {
          this.mWorkaround.setMediaListIRT_Workaround();
          if (this.mIsConfigurationChanged) {
            this.mFullScreenView.setConfigurationChanged();
          }
          this.mFullScreenView.onLayout(width, height);
        }
        catch (Exception e)
        {
          e.printStackTrace();
        }
      }
      this.mIsConfigurationChanged = false;
    }
  }
  
  /**
   * Blocks the caller until the next layout has bound the pending list or the view has no parent.
   * Nothing here notifies the holder, so each wait times out after 100 ms and the state is checked
   * again; exceptions, interruptions included, are swallowed and the loop continues.
   */
  public void checkSetMediaListComplete_block()
  {
    while (true) {
      synchronized (this.mWorkaround)
      {
        try
        {
          if ((this.mParentView == null) || (this.mWorkaround.isComplete())) {
            return;
          }
          this.mWorkaround.wait(100L);
        }
        catch (Exception e) {}
      }
    }
  }
  
  public void setMediaListIHT(IMediaList<? extends IMediaData> list)
  {
    setMediaListIHT(list, -1);
  }
  
  public void setMediaListIHT(IMediaList<? extends IMediaData> list, int selectedIndex)
  {
    setMediaListIHT(list, selectedIndex, -1);
  }
  
  /**
   * Only records the list and indexes under the lock and requests a layout; onLayout does the
   * binding. A second call before that layout replaces the first, so only the latest list is
   * bound.
   */
  private void setMediaListIHT(IMediaList<? extends IMediaData> list, int selectedIndex, int backupIndex)
  {
    synchronized (this.mWorkaround)
    {
      this.mWorkaround.set(list, selectedIndex, backupIndex);
    }
    requestLayout();
  }
  
  /**
   * Runs from onLayout. Any region decoder is freed because it was opened for the previous list.
   * The preparator is bound when there was no old list, refreshed when one list replaces another,
   * and unbound when the new list is null. A negative selectedIndex falls back to item 0. A
   * backupIndex of zero or more turns on the scene's bind flag and is also passed on as a value.
   */
  private void setMediaList(IMediaList<? extends IMediaData> list, int selectedIndex, int backupIndex)
  {
    if (Constants.DEBUG) {
      Log.d("FullFilmView", "[HTCAlbum][FullFilmView][setMediaList] + ");
    }
    IMediaList oldList = this.mMediaList;
    this.mMediaList = list;
    TileDecoder tileDecoder = getTileDecoder();
    if (tileDecoder != null) {
      tileDecoder.freeBitmapRegionDecoder();
    }
    if (this.mThumbPreparator != null)
    {
      if (oldList == null) {
        this.mThumbPreparator.bind(0, this.mMediaList, 0);
      } else if (this.mMediaList != null) {
        if ((this.mThumbPreparator instanceof FullFilmViewPreparator)) {
          ((FullFilmViewPreparator)this.mThumbPreparator).refresh(0, this.mMediaList, 0, true, false, false, -1, null, selectedIndex);
        } else {
          this.mThumbPreparator.refresh(0, this.mMediaList, 0, true);
        }
      } else {
        this.mThumbPreparator.unbind(0);
      }
    }
    this.mFullScreenView.bindMediaList(list, backupIndex >= 0);
    this.mFullScreenView.setBackupIndex(backupIndex);
    if (selectedIndex >= 0) {
      this.mFullScreenView.setCurrentItemIndex(selectedIndex);
    } else {
      this.mFullScreenView.setCurrentItemIndex(0);
    }
    if (Constants.DEBUG) {
      Log.d("FullFilmView", "[HTCAlbum][FullFilmView][setMediaList] - ");
    }
  }
  
  public void setPanZoomListener(IImagePanAndZoomListener imagePanAndZoomListener)
  {
    this.mImagePanAndZoomListener = imagePanAndZoomListener;
    this.mFullScreenView.setImagePanAndZoomListener(this.mImagePanAndZoomListener);
  }
  
  public boolean onDown(MotionEvent e)
  {
    this.mFullScreenView.onDown(e);
    return true;
  }
  
  public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
  {
    if (this.mThumbPreparator != null) {
      // Decode direction is the sign of the negated horizontal velocity: a fling at -1500 gives 1,
      // one at 800 gives -1, and zero velocity gives 0.
      this.mThumbPreparator.setDecodeDirection((int)Math.signum(-velocityX));
    }
    this.mFullScreenView.onFling(e1, e2, velocityX, velocityY);
    // State 3 is reported, but changeScrollStateOnUiThread drops it while the image is zoomed.
    changeScrollStateOnUiThread(this, 3);
    return true;
  }
  
  public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
  {
    this.mFullScreenView.onScroll(e1, e2, distanceX, distanceY);
    this.mFullScreenView.getCurrentItemInfo(this.itemInfo);
    changeScrollStateOnUiThread(this, 2);
    return true;
  }
  
  public void onLongPress(MotionEvent e) {}
  
  public void onShowPress(MotionEvent e) {}
  
  public boolean onSingleTapUp(MotionEvent e)
  {
    this.mFullScreenView.onSingleTapUp(e);
    return true;
  }
  
  /**
   * Called for an up or cancel and for a cancelled move. State 0 is reported here only when the
   * scene is not in a transition; otherwise onFullScreenViewAlignEnd reports it when alignment
   * ends.
   */
  public void onScrollEnd(MotionEvent e)
  {
    this.mFullScreenView.onUp(e);
    if (!this.mFullScreenView.isInTransition()) {
      changeScrollStateOnUiThread(this, 0);
    }
  }
  
  public ItemClickInfo getItemClickInfo()
  {
    return this.itemClickInfo;
  }
  
  public boolean onScale(ScaleGestureDetector detector)
  {
    if (this.mFullScreenView != null) {
      this.mFullScreenView.onScale(detector);
    }
    return true;
  }
  
  /**
   * mZoomGesture stops onTouchEvent from feeding the GestureDetector during a pinch, so a pinch
   * does not also scroll or fling.
   */
  public boolean onScaleBegin(ScaleGestureDetector detector)
  {
    this.mZoomGesture = true;
    this.mFullScreenView.onScaleBegin(detector);
    return true;
  }
  
  public void onScaleEnd(ScaleGestureDetector detector)
  {
    this.mFullScreenView.onScaleEnd(detector);
    this.mZoomGesture = false;
  }
  
  /**
   * While gestures are disabled the double tap is reported as unhandled.
   */
  public boolean onDoubleTap(MotionEvent e)
  {
    if (this.mDisableGesture) {
      return false;
    }
    this.mFullScreenView.onDoubleTap(e);
    return true;
  }
  
  public boolean onDoubleTapEvent(MotionEvent e)
  {
    return false;
  }
  
  /**
   * Clicks arrive only once the detector confirms a single tap rather than a double tap. With no
   * listener the tap is reported unhandled. With an index of -1 nothing is sent, but the tap is
   * still consumed. The MotionEvent is stored in itemClickInfo for the listener to read through
   * getItemClickInfo.
   */
  public boolean onSingleTapConfirmed(MotionEvent e)
  {
    if (this.mOnItemClickListener == null)
    {
      Log.d("FullFilmView", "[HTCAlbum][FullFilmView][onSingleTapConfirmed]mOnItemClickListener is null - ");
      return false;
    }
    int index = getSelectedItemPosition();
    if (index != -1)
    {
      this.itemClickInfo.motionEvent = e;
      this.mOnItemClickListener.onItemClick(this, index);
    }
    return true;
  }
  
  public void setIsDoubleTapZooming(boolean isDoubleTapZooming)
  {
    if ((this.mThumbPreparator != null) && ((this.mThumbPreparator instanceof FullFilmViewPreparator))) {
      ((FullFilmViewPreparator)this.mThumbPreparator).setIsDoubleTapZooming(isDoubleTapZooming);
    }
  }
  
  /**
   * The scene is not changed here: a pooled SetSelection event is queued and applies the index on
   * the render thread. The request is dropped with an error log when the render thread is missing
   * or not ready, or refuses the event.
   */
  public void setSelection(int position)
  {
    if ((this.mRenderThread == null) || (!this.mRenderThread.isRenderThreadReady()))
    {
      Log.e("FullFilmView", "mContext: " + this.mHostContextName + ", setSelection NG - null render thread");
      return;
    }
    if (!this.mRenderThread.pushEventIHT(ObtainSetSelection(position))) {
      Log.e("FullFilmView", "mContext: " + this.mHostContextName + ", setSelection NG - pushEventIHT");
    }
  }
  
  /**
   * Reuses a recycled SetSelection when one is available and resets its owner, name and position;
   * otherwise a new one is allocated.
   */
  private SetSelection ObtainSetSelection(int position)
  {
    SetSelection setSelection = this.SetSelectionRecycler.obtain();
    if (setSelection == null) {
      setSelection = new SetSelection(position);
    } else {
      setSelection.reset(position);
    }
    return setSelection;
  }
  
  private void RecycleSetSelection(SetSelection setSelection)
  {
    if (setSelection != null)
    {
      setSelection.free();
      this.SetSelectionRecycler.recycle(setSelection);
    }
  }
  
  /**
   * Returns 0 when there is no scene.
   */
  public int getSelectedItemPosition()
  {
    if (this.mFullScreenView == null) {
      return 0;
    }
    // a pending media list is not bound yet, so report its requested index
    if (this.mWorkaround.isComplete()) {
      return this.mFullScreenView.getSelectedItemPosition();
    }
    return this.mWorkaround.getSelectedIndex();
  }
  
  void changeScrollStateOnUiThread(FullFilmView parent, int state)
  {
    changeScrollStateOnUiThread(parent, state, false);
  }
  
  /**
   * Unless force is set, changes are dropped while the current item's zoom factor is anything
   * other than 1.0. A state equal to the last one reported is also dropped, so the listener sees
   * each change once. A listener exception is logged and does not stop the preparator update.
   * Reaching state 0 also resets the decode direction to 0.
   */
  void changeScrollStateOnUiThread(FullFilmView parent, int state, boolean force)
  {
    if ((this.mContext != null) && (this.mOnScrollListener != null))
    {
      if (!force)
      {
        this.mFullScreenView.getCurrentItemInfo(this.itemInfo);
        if (this.itemInfo.zoomFactor != 1.0F) {
          return;
        }
      }
      if (this.mScrollState != state)
      {
        this.mScrollState = state;
        try
        {
          if (this.mOnScrollListener != null) {
            this.mOnScrollListener.onScrollStateChanged(parent, this.mScrollState);
          }
        }
        catch (Exception ex)
        {
          Log.e("FullFilmView", "[changeScrollStateOnUiThread] Exception: " + ex);
        }
        if (this.mThumbPreparator != null)
        {
          ((FullFilmViewPreparator)this.mThumbPreparator).setScrollState(state);
          if (state == 0) {
            this.mThumbPreparator.setDecodeDirection(0);
          }
        }
      }
    }
  }
  
  /**
   * Chooses the texture level for the scene. textureEQ is used at level 2 when present and the
   * display is full HD or larger or the scene is zoomed; otherwise textureHQ at level 1; otherwise
   * the base texture at level 0. Showing EQ or HQ clears the global background, and the base
   * texture is only shown while no background is set. With only HQ ready on a zoomed view, level 1
   * is used.
   */
  public void onThumbnailTextureReady(int contentIndex)
  {
    ImageGetterPreparatorImpl preparator = (ImageGetterPreparatorImpl)this.mThumbPreparator;
    if (preparator != null)
    {
      Texture texture = preparator.queryItemImageTexture(contentIndex);
      Texture textureHQ = preparator.queryItemImageTexture(contentIndex, 1);
      Texture textureEQ = preparator.queryItemImageTexture(contentIndex, 2);
      if ((textureEQ != null) && ((LayoutConstants.isFULLHDOrHigher(this.mContext)) || (this.mFullScreenView.isZoomed())))
      {
        this.mFullScreenView.notifiedItemTextureReady(contentIndex, textureEQ, 2);
        Drawable background = getGlobalBackgroundDrawable();
        if (background != null) {
          setGlobalBackgroundResource(0);
        }
      }
      else if (textureHQ != null)
      {
        this.mFullScreenView.notifiedItemTextureReady(contentIndex, textureHQ, 1);
        Drawable background = getGlobalBackgroundDrawable();
        if (background != null) {
          setGlobalBackgroundResource(0);
        }
      }
      else
      {
        Drawable background = getGlobalBackgroundDrawable();
        if (background == null) {
          this.mFullScreenView.notifiedItemTextureReady(contentIndex, texture, 0);
        }
      }
      // If forceRenderOnce is already true, the shared notify event is pushed to the render
      // thread; otherwise only the flag is set.
      if (this.mRenderThread != null)
      {
        if (true == this.mRenderThread.forceRenderOnce)
        {
          if (!this.mRenderThread.pushEventIRT(this.mSomeTextureReadyNotifyEvent)) {
            Log.w("FullFilmView", "[onThumbnailTextureReady] PushAction mSomeTextureReadyNotifyEvent NG.");
          }
        }
        else
        {
          this.mRenderThread.forceRenderOnce = true;
        }
      }
    }
  }
  
  public void onThumbnailTextureExpired(int contentIndex)
  {
    this.mFullScreenView.notifiedItemTextureExpired(contentIndex);
  }
  
  /**
   * Returns null when there is no preparator or it is not an ImageGetterPreparatorImpl.
   */
  public Texture queryItemImageTexture(int itemIndex)
  {
    Texture texture = null;
    if (this.mThumbPreparator != null)
    {
      if ((this.mThumbPreparator instanceof ImageGetterPreparatorImpl)) {
        texture = ((ImageGetterPreparatorImpl)this.mThumbPreparator).queryItemImageTexture(itemIndex);
      } else {
        Log.d("FullFilmView", "[HTCAlbum][FullFilmView][queryItemImageTexture] Unsupported thumbpreparator ");
      }
    }
    return texture;
  }
  
  /**
   * Same rules as the one-argument form, with quality passed through to the preparator;
   * onThumbnailTextureReady uses 1 for HQ and 2 for EQ.
   */
  public Texture queryItemImageTexture(int itemIndex, int quality)
  {
    Texture texture = null;
    if (this.mThumbPreparator != null)
    {
      if ((this.mThumbPreparator instanceof ImageGetterPreparatorImpl)) {
        texture = ((ImageGetterPreparatorImpl)this.mThumbPreparator).queryItemImageTexture(itemIndex, quality);
      } else {
        Log.d("FullFilmView", "[HTCAlbum][FullFilmView][queryItemImageTexture] Unsupported thumbpreparator ");
      }
    }
    return texture;
  }
  
  /**
   * Narrows the preparator's visible range to just the new current item and reports the index to
   * the scroll listener. The listener is read into a local once, so the check and the call use the
   * same reference.
   */
  public void onSetCurrentIndex(int currentItemIndex)
  {
    if (this.mThumbPreparator != null) {
      this.mThumbPreparator.setVisibleRange(0, currentItemIndex, currentItemIndex);
    }
    OnScrollListener listener = this.mOnScrollListener;
    if (listener != null) {
      listener.onScroll(this, currentItemIndex);
    }
  }
  
  public void onFullScreenViewAlignEnd()
  {
    changeScrollStateOnUiThread(this, 0);
  }
  
  public void onFullScreenViewScrollBeginIRT() {}
  
  /**
   * Decode direction follows the sign of dx: 12.5 gives 1, -3 gives -1 and 0 gives 0.
   */
  public void onFullScreenViewScrollIRT(float dx)
  {
    if (this.mThumbPreparator != null) {
      this.mThumbPreparator.setDecodeDirection((int)Math.signum(dx));
    }
  }
  
  /**
   * State 4 goes straight to the listener; mScrollState is not updated and the zoom check in
   * changeScrollStateOnUiThread is skipped.
   */
  public void onFullScreenViewScrollEndIRT()
  {
    if (this.mThumbPreparator != null) {
      this.mThumbPreparator.setDecodeDirection(0);
    }
    if (this.mOnScrollListener != null) {
      this.mOnScrollListener.onScrollStateChanged(this, 4);
    }
  }
  
  public boolean isFullScreen()
  {
    return this.mFullScreenView != null;
  }
  
  /**
   * Refreshes itemInfo through getCurrentItemInfoIHT and reports zoomed only for a factor strictly
   * above 1.0.
   */
  public boolean isFullScreenAndZoomed()
  {
    boolean bool = false;
    if (this.mFullScreenView != null)
    {
      this.mFullScreenView.getCurrentItemInfoIHT(this.itemInfo);
      if (this.itemInfo.zoomFactor > 1.0F) {
        bool = true;
      }
    }
    return bool;
  }
  
  /**
   * Runs directly when already on the render thread; from any other thread the unzoom is queued as
   * an event. It is skipped with an error log when the render thread is missing or not ready.
   */
  public void unzoomCenter()
  {
    if (this.mFullScreenView != null)
    {
      if ((this.mRenderThread == null) || (!this.mRenderThread.isRenderThreadReady()))
      {
        Log.e("FullFilmView", "RenderThread is null or not ready");
        return;
      }
      if (Thread.currentThread() == this.mRenderThread)
      {
        this.mFullScreenView.unzoomCenter();
      }
      else if (!this.mRenderThread.pushEventIHT(new RenderThreadEvent(this, "unzoomCenter")
        {
          public void onProcessEventIRT()
          {
            if (FullFilmView.this.mFullScreenView != null) {
              FullFilmView.this.mFullScreenView.unzoomCenter();
            }
          }
          
          public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
        }))
      {
        Log.e("FullFilmView", "[unzoomCenter] mContext: " + this.mHostContextName + ", renderThread pushEventIHT NG ");
      }
    }
  }
  
  public boolean isCurrentFrameReady()
  {
    boolean bool = false;
    if (this.mFullScreenView != null) {
      bool = this.mFullScreenView.isCurrentFrameReady();
    }
    return bool;
  }
  
  /**
   * Rebinds the current list through the deferred path, with the position clamped to the list:
   * with 5 items, 7 becomes 4 and -1 becomes 0. On an empty list, 0 becomes -1, which setMediaList
   * turns into index 0. After an edit, the position is replaced by mAfterEditIndex, or by the last
   * index when that is -1. The backup index is passed along and all after-edit state is reset.
   */
  public void notifyMediaDataChange()
  {
    if (this.mMediaList != null)
    {
      Log.d("FullFilmView", "[HTCAlbum][FullFilmView][notifyMediaDataChange] + ");
      int oldPos = getSelectedItemPosition();
      int count = this.mMediaList.getCount();
      if (oldPos < 0) {
        oldPos = 0;
      } else if (oldPos > count - 1) {
        oldPos = count - 1;
      }
      int backupIndex = -1;
      if (this.mIsAfterEdit)
      {
        if (this.mAfterEditIndex != -1) {
          oldPos = this.mAfterEditIndex;
        } else {
          oldPos = count - 1;
        }
        backupIndex = this.mBackupIndex;
        this.mIsAfterEdit = false;
        this.mAfterEditIndex = -1;
        this.mBackupIndex = -1;
      }
      setMediaListIHT(this.mMediaList, oldPos, backupIndex);
      Log.d("FullFilmView", "[HTCAlbum][FullFilmView][notifyMediaDataChange] - ");
    }
  }
  
  /**
   * Queues a pooled Notify carrying mChangeListener; nothing is queued when there is no render
   * thread, and the push result is not checked.
   */
  public void notifyMediaDataChange(int index)
  {
    if (this.mRenderThread != null) {
      this.mRenderThread.pushEventIHT(Notify.obtain(index, this.mChangeListener));
    }
  }
  
  public void setOnItemClickListener(OnItemClickListener listener)
  {
    this.mOnItemClickListener = listener;
  }
  
  public void setOnKeyEventClickListener(OnKeyEventClickListener listener)
  {
    this.mOnKeyEventClickListener = listener;
  }
  
  public void setOnItemTouchedListener(OnItemTouchedListener listener)
  {
    this.mOnItemTouchedListener = listener;
  }
  
  /**
   * Setting a listener at once tries to report state 0 to it, which happens only if the last
   * recorded state differs and the item is not zoomed.
   */
  public void setOnScrollListener(OnScrollListener listener)
  {
    this.mOnScrollListener = listener;
    onFullScreenViewAlignEnd();
  }
  
  /**
   * When the preparator accepts the index, the render thread is resumed. False means there is no
   * preparator, it is of an unsupported type, or it refused the index.
   */
  public boolean setExtremeQualityItemIndex(int index)
  {
    boolean bool = false;
    if (this.mThumbPreparator != null) {
      if ((this.mThumbPreparator instanceof ImageGetterPreparatorImpl))
      {
        bool = ((ImageGetterPreparatorImpl)this.mThumbPreparator).setExtremeQualityItemIndex(index);
        if ((true == bool) && (this.mRenderThread != null)) {
          this.mRenderThread.resumeThread();
        }
      }
      else
      {
        Log.d("FullFilmView", "[HTCAlbum][FullFilmView][setExtremeQualityItemIndex] Unsupported thumbpreparator ");
      }
    }
    return bool;
  }
  
  /**
   * Returns true once the purge has run on the render thread or has been handed to pushEventIHT.
   * Returns false when the preparator is missing or not an ImageGetterPreparatorImpl, or the
   * render thread is not ready.
   */
  public boolean purgeTextureEQ()
  {
    boolean bool = false;
    if ((this.mThumbPreparator != null) && ((this.mThumbPreparator instanceof ImageGetterPreparatorImpl)))
    {
      if ((this.mRenderThread == null) || (!this.mRenderThread.isRenderThreadReady()))
      {
        Log.e("FullFilmView", "[HTCAlbum][FullFilmView][purgeTextureEQ] RenderThread is null or not ready");
      }
      else if (Thread.currentThread() == this.mRenderThread)
      {
        if (this.mThumbPreparator != null)
        {
          ((ImageGetterPreparatorImpl)this.mThumbPreparator).purgeTextureEQ();
          bool = true;
        }
      }
      else
      {
        if (!this.mRenderThread.pushEventIHT(new RenderThreadEvent(this, "purgeTextureEQ")
        {
          public void onProcessEventIRT()
          {
            if (FullFilmView.this.mThumbPreparator != null) {
              ((ImageGetterPreparatorImpl)FullFilmView.this.mThumbPreparator).purgeTextureEQ();
            }
          }
          
          public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
        })) {
          Log.e("FullFilmView", "[HTCAlbum][FullFilmView][purgeTextureEQ] mContext: " + this.mHostContextName + ", renderThread pushEventIHT NG ");
        }
        bool = true;
      }
    }
    return bool;
  }
  
  /**
   * Always queued, even when called on the render thread, and the selected position is read when
   * the event runs rather than when it is queued. The low-quality map is purged only when
   * needPurgeLQ is true; the HQ map and the EQ texture are purged every time.
   */
  public boolean purgeTextureMapsForMemory(final boolean needPurgeLQ)
  {
    boolean bool = false;
    if ((this.mThumbPreparator != null) && ((this.mThumbPreparator instanceof ImageGetterPreparatorImpl)))
    {
      if ((this.mRenderThread == null) || (!this.mRenderThread.isRenderThreadReady()))
      {
        Log.e("FullFilmView", "[HTCAlbum][FullFilmView][purgeTextureMapsForMemory] RenderThread is null or not ready");
      }
      else
      {
        if (!this.mRenderThread.pushEventIHT(new RenderThreadEvent(this, "purgeTextureMapsForMemory")
        {
          public void onProcessEventIRT()
          {
            if (FullFilmView.this.mThumbPreparator != null)
            {
              int selectedPosition = FullFilmView.this.getSelectedItemPosition();
              if (needPurgeLQ) {
                ((ImageGetterPreparatorImpl)FullFilmView.this.mThumbPreparator).purgeTextureMap(selectedPosition);
              }
              ((ImageGetterPreparatorImpl)FullFilmView.this.mThumbPreparator).purgeTextureMapHQ(selectedPosition);
              ((ImageGetterPreparatorImpl)FullFilmView.this.mThumbPreparator).purgeTextureEQ();
            }
          }
          
          public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
        })) {
          Log.e("FullFilmView", "[HTCAlbum][FullFilmView][purgeTextureMapsForMemory] mContext: " + this.mHostContextName + ", renderThread pushEventIHT NG ");
        }
        bool = true;
      }
    }
    return bool;
  }
  
  /**
   * Queues a pooled MediaItemRefresh that later runs onMediaItemRefreshIRT; only a null render
   * thread is checked before the push.
   */
  public void onMediaItemRefreshIHT(int index, int flags)
  {
    if (this.mRenderThread == null) {
      Log.e("FullFilmView", "mContext: " + this.mHostContextName + ", onMediaItemRefresh NG - null render thread");
    } else if (!this.mRenderThread.pushEventIHT(ObtainMediaItemRefresh(index, flags))) {
      Log.e("FullFilmView", "mContext: " + this.mHostContextName + ", onMediaItemRefresh NG - pushEventIHT");
    }
  }
  
  /**
   * Flag value 16 updates the scene's consume-right state and then notifies the preparator. Every
   * other flag notifies the preparator, resets an IMediaDataGallery item's display dimensions to
   * -1 by -1, and then refreshes the item in the scene. Neither branch runs without a scene, a
   * list and a preparator.
   */
  private void onMediaItemRefreshIRT(int index, int flags)
  {
    if ((this.mFullScreenView != null) && (this.mMediaList != null)) {
      switch (flags)
      {
      default: 
        if (this.mThumbPreparator != null)
        {
          this.mThumbPreparator.notifyDataItemChanged(0, index);
          IMediaData mediaData = (IMediaData)this.mMediaList.getItem(index);
          if ((mediaData instanceof IMediaDataGallery)) {
            ((IMediaDataGallery)mediaData).setDisplayImageDimension(-1, -1);
          }
          if (this.mFullScreenView != null) {
            this.mFullScreenView.onMediaItemRefreshIRT(index);
          }
        }
        break;
      case 16: 
        if (this.mThumbPreparator != null)
        {
          if (this.mFullScreenView != null) {
            this.mFullScreenView.onMediaItemSetConsumeRightFlagIRT(index);
          }
          this.mThumbPreparator.notifyDataItemChanged(0, index);
        }
        break;
      }
    }
  }
  
  private MediaItemRefresh ObtainMediaItemRefresh(int index, int flags)
  {
    MediaItemRefresh mediaItemRefresh = this.MediaItemRefreshRecycler.obtain();
    if (mediaItemRefresh == null) {
      mediaItemRefresh = new MediaItemRefresh(index, flags);
    } else {
      mediaItemRefresh.reset(index, flags);
    }
    return mediaItemRefresh;
  }
  
  private void RecycleMediaItemRefresh(MediaItemRefresh mediaItemRefresh)
  {
    if (mediaItemRefresh != null)
    {
      mediaItemRefresh.free();
      this.MediaItemRefreshRecycler.recycle(mediaItemRefresh);
    }
  }
  
  /**
   * Switches on the standard MotionEvent actions 0 (down), 1 (up), 2 (move) and 3 (cancel). Down
   * clears the scroll-end and zoom flags and reports onItemDown. Up or cancel either ends a skip
   * phase or ends the scroll and reports onItemUp. Events not swallowed go to the GestureDetector
   * unless a pinch is active, and to the ScaleGestureDetector when multitouch is on and gestures
   * are enabled.
   */
  public boolean onTouchEvent(MotionEvent event, int hitSpriteId)
  {
    int actionCode = event.getAction();
    int index;
    switch (actionCode)
    {
    case 0: 
      this.mIsScrollEnd = false;
      this.mZoomGesture = false;
      index = getSelectedItemPosition();
      if ((index != -1) && (this.mOnItemTouchedListener != null))
      {
        this.itemClickInfo.motionEvent = event;
        this.mOnItemTouchedListener.onItemDown(this, index);
      }
      break;
    case 1: 
    case 3: 
      // The up or cancel that ends a skipped gesture is also swallowed, and it clears the skip
      // flag so the next gesture is handled normally.
      if (this.mIsSkipUntilOnUp)
      {
        if (Constants.DEBUG) {
          Log.d("FullFilmView", "[onTouchEvent][For ImmersiveMode] Action_up or Cancel Skip");
        }
        this.mIsSkipUntilOnUp = false;
        return true;
      }
      if (this.mRenderThread != null) {
        onScrollEnd(event);
      }
      index = getSelectedItemPosition();
      if ((index != -1) && (this.mOnItemTouchedListener != null)) {
        this.mOnItemTouchedListener.onItemUp(this, index);
      }
      break;
    case 2: 
      if (this.mIsSkipUntilOnUp)
      {
        if (Constants.DEBUG) {
          Log.d("FullFilmView", "[onTouchEvent][For ImmersiveMode] Action_move Skip");
        }
        return true;
      }
      if (this.mIsScrollEnd)
      {
        if (Constants.DEBUG) {
          Log.d("FullFilmView", "[onTouchEvent][For ImmersiveMode] Action_move ScrollEnd and Cancel Event.");
        }
        if (this.mRenderThread != null) {
          onScrollEnd(event);
        }
        // feed a cancel to the detectors and ignore the rest of this gesture
        MotionEvent cancelEvent = MotionEvent.obtain(event);
        cancelEvent.setAction(3);
        if ((!this.mZoomGesture) && (this.mGestureDetector != null)) {
          this.mGestureDetector.onTouchEvent(cancelEvent);
        }
        if ((!this.mDisableGesture) && (this.supportMultitouch) && (this.mScaleGestureDetector != null)) {
          this.mScaleGestureDetector.onTouchEvent(cancelEvent);
        }
        cancelEvent.recycle();
        // Skip mode starts here and lasts until the next up or cancel, so the rest of the gesture
        // never reaches either detector.
        this.mIsScrollEnd = false;
        this.mIsSkipUntilOnUp = true;
        return true;
      }
      break;
    default: 
      break;
    }
    if ((!this.mZoomGesture) && (this.mGestureDetector != null)) {
      this.mGestureDetector.onTouchEvent(event);
    }
    if ((!this.mDisableGesture) && (this.supportMultitouch) && (this.mScaleGestureDetector != null)) {
      this.mScaleGestureDetector.onTouchEvent(event);
    }
    return true;
  }
  
  /**
   * Uses the standard key codes 21 (D-pad left), 22 (D-pad right), 23 (D-pad center) and 66
   * (enter). The first key up after on3DViewFocusChange(true) is swallowed and returns false. Left
   * and right move to the neighbouring index only when it exists, yet still return true at the
   * edges: at index 0, left does nothing but is reported handled. Other keys and an empty list
   * return false.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event)
  {
    boolean bool = false;
    if (this.mMediaList != null)
    {
      if (this.mIsFirstFocused)
      {
        this.mIsFirstFocused = false;
      }
      else
      {
        int focusId = getSelectedItemPosition();
        int totalCount = this.mMediaList.getCount();
        if (totalCount != 0)
        {
          bool = true;
          switch (keyCode)
          {
          case 21: 
            if ((focusId - 1 > -1) && (this.mFullScreenView != null)) {
              this.mFullScreenView.KeyUpMotion(focusId - 1);
            }
            break;
          case 22: 
            if ((focusId + 1 < totalCount) && (this.mFullScreenView != null)) {
              this.mFullScreenView.KeyUpMotion(focusId + 1);
            }
            break;
          case 23: 
          case 66: 
            if (this.mOnKeyEventClickListener != null) {
              this.mOnKeyEventClickListener.onKeyEventClickIRT(keyCode, focusId);
            }
            break;
          default: 
            bool = false;
            break;
          }
        }
      }
    }
    return bool;
  }
  
  /**
   * The switch has only a default branch, so this returns false for every key.
   */
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean bool = false;
    switch (keyCode)
    {
    default: 
      return bool;
    }
  }
  
  /**
   * A DLNAMediumInfo item that loads is marked not corrupt. A GalleryMedia item flagged corrupted,
   * with a decoder type other than 5 or 6, returns early, so the scene is not given the texture.
   * Otherwise the scene is notified, and the visibility key in the bundle is removed after it
   * makes the view visible, so it takes effect once.
   */
  public void onReady(int mediaListIndex, int itemIndex, Bundle inValue)
  {
    if (this.mMediaList != null)
    {
      IMediaData mediaItem = (IMediaData)this.mMediaList.getItem(itemIndex);
      if ((mediaItem != null) && ((mediaItem instanceof DLNAMediumInfo)))
      {
        ((DLNAMediumInfo)mediaItem).setIsCorrupt(false);
      }
      else if ((mediaItem != null) && ((mediaItem instanceof GalleryMedia)) && (mediaItem.getDecoderType() != 5) && (mediaItem.getDecoderType() != 6) && (true == ((GalleryMedia)mediaItem).isCorrupted()))
      {
        Log.e("FullFilmView", "[onReady] reset image to normal, index " + itemIndex + ", filePath " + mediaItem.getDisplayImageFilePath());
        return;
      }
    }
    onThumbnailTextureReady(itemIndex);
    if ((inValue != null) && (inValue.getBoolean("key_set_fullfilm_view_visible_for_fake_image", false)))
    {
      if (Constants.DEBUG) {
        Log.d("FullFilmView", "[HTCAlbum][FullFilmView][onReady] set fullfilm view visible ");
      }
      setVisibility(true);
      inValue.remove("key_set_fullfilm_view_visible_for_fake_image");
    }
  }
  
  /**
   * Gallery items under DRM return without any texture notification. A GalleryMedia whose decoder
   * type is neither 5 nor 6 is marked corrupted, and a DLNAMediumInfo with media quality 1 is
   * marked corrupt. In every non-DRM case the scene is then told to pick up whatever texture the
   * preparator holds.
   */
  public void onFailed(int mediaListIndex, int itemIndex, Bundle inValue)
  {
    if (this.mMediaList != null)
    {
      IMediaData mediaItem = (IMediaData)this.mMediaList.getItem(itemIndex);
      if ((mediaItem != null) && ((mediaItem instanceof IMediaDataGallery)))
      {
        if (((IMediaDataGallery)mediaItem).isDrm()) {
          return;
        }
        if (((mediaItem instanceof GalleryMedia)) && (mediaItem.getDecoderType() != 5) && (mediaItem.getDecoderType() != 6))
        {
          Log.e("FullFilmView", "[onFailed] set image corrupted, index " + itemIndex + ", filePath " + mediaItem.getDisplayImageFilePath());
          ((GalleryMedia)mediaItem).fileCorrupted();
        }
        else if (((mediaItem instanceof DLNAMediumInfo)) && (((DLNAMediumInfo)mediaItem).getMediaQuality() == 1))
        {
          ((DLNAMediumInfo)mediaItem).setIsCorrupt(true);
        }
      }
    }
    onThumbnailTextureReady(itemIndex);
  }
  
  public void onExpired(int mediaListIndex, int itemIndex, Bundle inValue)
  {
    onThumbnailTextureExpired(itemIndex);
  }
  
  /**
   * The scene's GIF state is cleared before the preparator's GIF textures are purged.
   */
  private void clearAnimationGifResourcesIRT()
  {
    if (this.mFullScreenView != null) {
      this.mFullScreenView.clearAnimationGifResources();
    }
    purgeTextureAnimationGifIRT();
    if (Constants.DEBUG) {
      Log.d("FullFilmView", "clearAnimationGifResourcesIRT done ");
    }
  }
  
  public void purgeTextureAnimationGifIRT()
  {
    if ((this.mThumbPreparator != null) && ((this.mThumbPreparator instanceof ImageGetterPreparatorImpl))) {
      ((ImageGetterPreparatorImpl)this.mThumbPreparator).purgeTextureAnimationGif();
    }
  }
  
  /**
   * Queues a new ClearAnimationGifResourcesEvent; a warning is logged when the render thread is
   * missing or not ready, or refuses the event.
   */
  public void clearAnimationGifResourcesIHT()
  {
    RenderThread renderThread = this.mRenderThread;
    if ((renderThread == null) || (!renderThread.isRenderThreadReady())) {
      Log.w("FullFilmView", "mContext: " + this.mHostContextName + ", clearAnimationGifResourcesIHT NG - null render thread");
    } else if (!renderThread.pushEventIHT(new ClearAnimationGifResourcesEvent())) {
      Log.w("FullFilmView", "mContext: " + this.mHostContextName + ", clearAnimationGifResourcesIHT NG - pushEventIHT");
    }
  }
  
  public AnimationGifDecoder getAnimationGifDecoder()
  {
    return this.mAnimationGifDecoder;
  }
  
  /**
   * Called when the GIF decoder finishes an item. The item is handed to a FullFilmViewPreparator
   * as a task; with any other preparator type it is not queued, but the render thread is still
   * resumed.
   */
  public void onAnimationGifDecodeReady(AnimationGifDecodeItem item)
  {
    if (item == null)
    {
      Log.w("FullFilmView", "[onAnimationGifDecodeReady] item is null");
      return;
    }
    if ((this.mThumbPreparator instanceof FullFilmViewPreparator)) {
      ((FullFilmViewPreparator)this.mThumbPreparator).addAnimationGifTask(item);
    }
    this.mRenderThread.resumeThread();
  }
  
  /**
   * The item's bitmap goes back to the decoder's reuse pool and the item's reference is cleared
   * before the texture is shown at level 5, so the pooled bitmap is not still held by the item.
   * The shared notify event is then pushed.
   */
  public void onAnimationGifTextureReadyIRT(AnimationGifDecodeItem item)
  {
    if (item == null)
    {
      Log.w("FullFilmView", "[onAnimationGifTextureReadyIRT] item is null");
      return;
    }
    if (this.mAnimationGifDecoder != null) {
      this.mAnimationGifDecoder.addReusedBitmap(item.bitmap);
    }
    item.bitmap = null;
    this.mFullScreenView.notifiedItemTextureReady(item.currentIndex, item.texture, 5);
    this.mRenderThread.pushEventIRT(this.mSomeTextureReadyNotifyEvent);
  }
  
  /**
   * The same event object is used for every call: its index is overwritten before each push and
   * read when the event is processed.
   */
  public void doAnimationGifDecodeIHT(int itemIndex)
  {
    RenderThread renderThread = this.mRenderThread;
    if ((renderThread == null) || (!renderThread.isRenderThreadReady()))
    {
      Log.w("FullFilmView", "mContext: " + this.mHostContextName + ", doAnimationGifDecodeIHT NG - null render thread");
      return;
    }
    this.mDoAnimationGifDecodeEvent.setItemIndex(itemIndex);
    if (!renderThread.pushEventIHT(this.mDoAnimationGifDecodeEvent)) {
      Log.w("FullFilmView", "mContext: " + this.mHostContextName + ", doAnimationGifDecodeIHT NG - pushEventIHT");
    }
  }
  
  /**
   * A new event is built for each call; when processed it runs onFailed for the position with a
   * null bundle.
   */
  public void pushDisplayCorruptTextureEventIHT(int position)
  {
    RenderThread renderThread = this.mRenderThread;
    if ((renderThread == null) || (!renderThread.isRenderThreadReady())) {
      Log.w2("FullFilmView", "mContext: ", this.mHostContextName, ", DisplayCorruptTextureEvent NG - null render thread, pos: ", position);
    } else if (!renderThread.pushEventIHT(new DisplayCorruptTextureEvent(position))) {
      Log.w2("FullFilmView", "mContext: ", this.mHostContextName, ", DisplayCorruptTextureEvent NG - pushEventIHT, pos: ", position);
    }
  }
  
  /**
   * Completed tiles are queued on a FullFilmViewPreparator, and the render thread is resumed
   * whatever the preparator type.
   */
  public void onTileDecodeComplete(TileDecodeItem item)
  {
    if ((this.mThumbPreparator instanceof FullFilmViewPreparator)) {
      ((FullFilmViewPreparator)this.mThumbPreparator).addTileTask(item);
    }
    this.mRenderThread.resumeThread();
  }
  
  /**
   * Only bitmaps marked as reused go back to the tile decoder's pool; the item's bitmap reference
   * is dropped either way before the scene takes the tile.
   */
  public void onTileTextureReadyIRT(TileDecodeItem item)
  {
    if (item.isBitmapReused) {
      this.mTileDecoder.addReuseBitmap(item.bitmap);
    }
    item.bitmap = null;
    this.mFullScreenView.onTileTextureReadyIRT(item);
    this.mRenderThread.pushEventIRT(this.mSomeTextureReadyNotifyEvent);
  }
  
  /**
   * Runs directly on the render thread and is queued from any other thread; it is skipped with an
   * error log when the render thread is missing or not ready.
   */
  public void purgeTileTextures()
  {
    if ((this.mRenderThread == null) || (!this.mRenderThread.isRenderThreadReady()))
    {
      Log.e("FullFilmView", "[HTCAlbum][FullFilmView][purgeTileTextures] RenderThread is null or not ready");
      return;
    }
    if (Thread.currentThread() == this.mRenderThread)
    {
      if (this.mFullScreenView != null) {
        this.mFullScreenView.purgeTileTexturesAndShadowTiles();
      }
    }
    else if (!this.mRenderThread.pushEventIHT(new RenderThreadEvent(this, "purgeTileTextures")
      {
        public void onProcessEventIRT()
        {
          if (FullFilmView.this.mFullScreenView != null) {
            FullFilmView.this.mFullScreenView.purgeTileTexturesAndShadowTiles();
          }
        }
        
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
      }))
    {
      Log.e("FullFilmView", "[HTCAlbum][FullFilmView][purgeTileTextures] mContext: " + this.mHostContextName + ", renderThread pushEventIHT NG ");
    }
  }
  
  public void onSpeedyFuStateChange(boolean isInSpeedyFu)
  {
    if ((this.mThumbPreparator != null) && ((this.mThumbPreparator instanceof FullFilmViewPreparator))) {
      ((FullFilmViewPreparator)this.mThumbPreparator).setFullScreenViewSpeedyFuFlag(isInSpeedyFu);
    }
  }
  
  /**
   * Uses getSelectedItemPosition, so while a list is pending this compares against the requested
   * index.
   */
  public boolean isItemBeingViewed(int index)
  {
    return getSelectedItemPosition() == index;
  }
  
  public TileDecoder getTileDecoder()
  {
    return this.mTileDecoder;
  }
  
  public void setPreparatorIndexChangeFlag(boolean flag)
  {
    if ((this.mThumbPreparator != null) && ((this.mThumbPreparator instanceof FullFilmViewPreparator))) {
      ((FullFilmViewPreparator)this.mThumbPreparator).setPreparatorIndexChangeFlag(flag);
    }
  }
  
  public boolean isInSpeedyFu()
  {
    if (this.mFullScreenView == null) {
      return false;
    }
    return this.mFullScreenView.isInSpeedFu();
  }
  
  public void setEnableZoe(boolean enable)
  {
    if (this.mFullScreenView != null) {
      this.mFullScreenView.setEnableZoe(enable);
    }
  }
  
  /**
   * Returns true when the render thread was ready and a push was tried, even if pushEventIHT
   * refused it. Returns false when the preparator is missing or not an ImageGetterPreparatorImpl,
   * or the render thread is not ready. The event frees itself when cancelled or removed.
   */
  public boolean pushResetFailTextureIHT(final int index)
  {
    boolean bool = true;
    if ((this.mThumbPreparator != null) && ((this.mThumbPreparator instanceof ImageGetterPreparatorImpl)))
    {
      if ((this.mRenderThread != null) && (this.mRenderThread.isRenderThreadReady()))
      {
        if (!this.mRenderThread.pushEventIHT(new RenderThreadEvent(this, "resetFailTexture")
        {
          public void onProcessEventIRT()
          {
            // The selected position is read when the event is processed, not when it is queued.
            if (FullFilmView.this.mThumbPreparator != null) {
              ((FullFilmViewPreparator)FullFilmView.this.mThumbPreparator).resetFailTexture(FullFilmView.this.getSelectedItemPosition(), index);
            }
          }
          
          public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason)
          {
            free();
          }
          
          public void onRemovedIRT()
          {
            free();
          }
        })) {
          Log.w2("FullFilmView", "[pushResetFailTextureIHT] index: ", index, "mContext: ", this.mHostContextName, ", renderThread pushEventIHT NG ");
        }
      }
      else
      {
        Log.w2("FullFilmView", "[pushResetFailTextureIHT] index: ", index, "RenderThread is", this.mRenderThread == null ? " NULL" : " not ready");
        bool = false;
      }
    }
    else
    {
      bool = false;
    }
    return bool;
  }
  
  public void onConfigurationChanged()
  {
    this.mIsConfigurationChanged = true;
  }
  
  public boolean isHitDrmIndicator(int posX, int posY)
  {
    if (this.mFullScreenView == null) {
      return false;
    }
    return this.mFullScreenView.isHitDrmIndicator(posX, posY);
  }
  
  /**
   * If the render thread or scene is not available, the animation is skipped: the listener is told
   * it ended and the view is made visible, so callers waiting for the end still go on. Otherwise
   * the scene builds the in/out animation on the render thread, and it is pushed as an action only
   * when non-null.
   */
  public void playAnimationIHT(Bundle animSelf, Bundle animOther, final SAnimationController.AnimationListener listener, final int touchedGridViewItemIndex, final ISceneAnimationEndIRTListener endListener)
  {
    if ((this.mRenderThread == null) || (!this.mRenderThread.isRenderThreadReady()) || (this.mFullScreenView == null))
    {
      if (listener != null) {
        listener.onAnimationEnd();
      }
      setVisibility(true);
      return;
    }
    final Bundle selfAnimation = animSelf;
    final FullFilmView view = this;
    this.mRenderThread.pushEventIHT(new RenderThreadEvent(this, "PlayAnimationIn")
    {
      public void onProcessEventIRT()
      {
        RenderThreadAction animation = FullFilmView.this.mFullScreenView.getInOutAnimation(selfAnimation, listener, (SView)view, touchedGridViewItemIndex, endListener);
        if (animation != null) {
          FullFilmView.this.mRenderThread.pushActionIRT(animation);
        }
      }
      
      public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
    });
  }
  
  /**
   * The flag and index stay until notifyMediaDataChange consumes them; an index of -1 there means
   * select the last item.
   */
  public void setIsAfterEdit(boolean isAfterEdit, int index)
  {
    this.mIsAfterEdit = isAfterEdit;
    this.mAfterEditIndex = index;
  }
  
  /**
   * Also turns on after-edit mode with the same index, so the next notifyMediaDataChange selects
   * this index and passes it as the backup index.
   */
  public void setBackupIndex(int index)
  {
    setIsAfterEdit(true, index);
    this.mBackupIndex = index;
  }
  
  /**
   * The change is posted to mSViewHandler rather than applied on the calling thread.
   */
  public void hideFullFilmView()
  {
    this.mSViewHandler.post(new Runnable()
    {
      public void run()
      {
        FullFilmView.this.setVisibility(false);
      }
    });
  }
  
  /**
   * Posted to mSViewHandler like hideFullFilmView.
   */
  public void showFullFilmView()
  {
    this.mSViewHandler.post(new Runnable()
    {
      public void run()
      {
        FullFilmView.this.setVisibility(true);
      }
    });
  }
  
  /**
   * Off the render thread the change is posted to mSViewHandler; on the render thread the scene is
   * updated directly, one render is forced and the thread is resumed.
   */
  public void showDRMIndicator(final boolean force)
  {
    if (Thread.currentThread() != this.mRenderThread)
    {
      this.mSViewHandler.post(new Runnable()
      {
        public void run()
        {
          FullFilmView.this.mFullScreenView.showDRMIndicator(force);
        }
      });
    }
    else
    {
      this.mFullScreenView.showDRMIndicator(force);
      this.mRenderThread.forceRenderOnce = true;
      this.mRenderThread.resumeThread();
    }
  }
  
  /**
   * Same thread split as showDRMIndicator.
   */
  public void hideDRMIndicator()
  {
    if (Thread.currentThread() != this.mRenderThread)
    {
      this.mSViewHandler.post(new Runnable()
      {
        public void run()
        {
          FullFilmView.this.mFullScreenView.hideDRMIndicator();
        }
      });
    }
    else
    {
      this.mFullScreenView.hideDRMIndicator();
      this.mRenderThread.forceRenderOnce = true;
      this.mRenderThread.resumeThread();
    }
  }
  
  /**
   * Always posted to mSViewHandler, whichever thread calls it.
   */
  public void onDRMPressed(final boolean pressed)
  {
    this.mSViewHandler.post(new Runnable()
    {
      public void run()
      {
        FullFilmView.this.mFullScreenView.onDRMPressed(pressed);
      }
    });
  }
  
  /**
   * Queued for the render thread; the scene is read again when the event runs, so a null scene
   * then is skipped.
   */
  public void onFakeRotateClockwiseIHT()
  {
    RenderThread renderThread = this.mRenderThread;
    if (renderThread == null) {
      Log.w("FullFilmView", "[onFakeRotateClockwiseIHT]null renderThread");
    } else if (!renderThread.pushEventIHT(new RenderThreadEvent(this, "onFakeRotateClockwiseEvent")
      {
        public void onProcessEventIRT()
        {
          FullScreenViewScene fullScreenViewScene = FullFilmView.this.mFullScreenView;
          if (fullScreenViewScene != null) {
            fullScreenViewScene.onFakeRotateClockwiseIRT();
          }
        }
        
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
      })) {
      Log.w("FullFilmView", "[onFakeRotateClockwiseIHT]event push failed");
    }
  }
  
  /**
   * Queued like onFakeRotateClockwiseIHT, with the same null check when the event runs.
   */
  public void onResetFakeRotateIHT()
  {
    RenderThread renderThread = this.mRenderThread;
    if (renderThread == null) {
      Log.w("FullFilmView", "[onResetFakeRotateIHT]null renderThread");
    } else if (!renderThread.pushEventIHT(new RenderThreadEvent(this, "onResetFakeRotateEvent")
      {
        public void onProcessEventIRT()
        {
          FullScreenViewScene fullScreenViewScene = FullFilmView.this.mFullScreenView;
          if (fullScreenViewScene != null) {
            fullScreenViewScene.onResetFakeRotateIRT();
          }
        }
        
        public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
      })) {
      Log.w("FullFilmView", "[onResetFakeRotateIHT]event push failed");
    }
  }
  
  /**
   * D-pad up (19) and down (20) are forwarded to the key listener, clear the first-focus flag and
   * return false; every other key returns true.
   */
  public boolean isHandleKeyEventAndShowControlBarIHT(int keyCode)
  {
    boolean bool = true;
    if ((keyCode == 19) || (keyCode == 20))
    {
      if (this.mOnKeyEventClickListener != null) {
        this.mOnKeyEventClickListener.handleKeyEventIHT(keyCode);
      }
      this.mIsFirstFocused = false;
      bool = false;
    }
    return bool;
  }
  
  /**
   * A true value makes onKeyUp swallow the next key up.
   */
  public void on3DViewFocusChange(boolean focusable)
  {
    this.mIsFirstFocused = focusable;
  }
  
  /**
   * A visible system UI (isHide false) sets mIsScrollEnd, so the next move in onTouchEvent cancels
   * the current gesture.
   */
  public void onSystemUiVisibilityChange(boolean isHide)
  {
    this.mIsScrollEnd = !isHide;
  }
  
  /**
   * Pushes the single shared RetryCurrentFailVideo event; a warning is logged when the render
   * thread is missing or not ready, or refuses it.
   */
  public void pushRetryCurrentFailVideoEventIHT()
  {
    RenderThread renderThread = this.mRenderThread;
    if ((renderThread == null) || (!renderThread.isRenderThreadReady())) {
      Log.w("FullFilmView", "mContext: " + this.mHostContextName + ", pushRetryCurrentFailVideoEventIHT NG - null render thread");
    } else if (!renderThread.pushEventIHT(this.mRetryCurrentFailVideo)) {
      Log.w("FullFilmView", "mContext: " + this.mHostContextName + ", pushRetryCurrentFailVideoEventIHT NG - pushEventIHT");
    }
  }
  
  /**
   * Allocated for each push and freed on cancel or removal.
   */
  private class DisplayCorruptTextureEvent
    extends RenderThreadEvent
  {
    private int mCorruptPosition = -1;
    
    public DisplayCorruptTextureEvent(int position)
    {
      super(FullFilmView.this, "DisplayCorruptTextureEvent");
      this.mCorruptPosition = position;
    }
    
    public void onProcessEventIRT()
    {
      FullFilmView.this.onFailed(0, this.mCorruptPosition, null);
    }
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason)
    {
      free();
    }
    
    public void onRemovedIRT()
    {
      free();
    }
  }
  
  /**
   * Handed to the scene by setPanZoomListener; this class never calls it itself.
   */
  public static abstract interface IImagePanAndZoomListener
  {
    public abstract void onAlignBeginIRT();
    
    public abstract void onAlignEndIRT();
    
    public abstract void onEnterImageIRT(int index);
    
    public abstract void onFlingBeginIRT();
    
    public abstract void onFlingEndIRT();
    
    public abstract void onImageBoundsUpdateIRT(int index, int left, int top, int width, int height, float zoomFactor);
    
    public abstract void onLeaveImageIRT(int index, int direction);
    
    public abstract void onPanBeginIRT();
    
    public abstract void onPanEndIRT();
    
    public abstract void onZoomBeginIRT(boolean zoomIn);
    
    public abstract void onZoomEndIRT(boolean zoomIn);
  }
  
  /**
   * Only motionEvent is written in this class; the other fields keep their defaults.
   */
  public class ItemClickInfo
  {
    public int index = -1;
    public float positionOffset = 0.0F;
    public float zoomFactor = 1.0F;
    public MotionEvent motionEvent = null;
    
    public ItemClickInfo() {}
  }
  
  /**
   * Filled by the scene's getCurrentItemInfo calls; zoomFactor drives the zoom checks in
   * changeScrollStateOnUiThread and isFullScreenAndZoomed.
   */
  public class ItemInfo
  {
    public int index = -1;
    public float positionOffset = 0.0F;
    public float zoomFactor = 1.0F;
    public int imageLeft = 0;
    public int imageTop = 0;
    public int imageWidth = 0;
    public int imageHeight = 0;
    
    public ItemInfo() {}
  }
  
  public static abstract interface OnItemClickListener
  {
    public abstract void onItemClick(SView view, int index);
  }
  
  public static abstract interface OnItemTouchedListener
  {
    public abstract void onItemDown(SView view, int index);
    
    public abstract void onItemUp(SView view, int index);
  }
  
  public static abstract interface OnKeyEventClickListener
  {
    public abstract void handleKeyEventIHT(int keyCode);
    
    public abstract void onKeyEventClickIRT(int keyCode, int index);
  }
  
  /**
   * States come from changeScrollStateOnUiThread (0, 2 and 3) and from
   * onFullScreenViewScrollEndIRT (4).
   */
  public static abstract interface OnScrollListener
  {
    public abstract void onScroll(FullFilmView view, int index);
    
    public abstract void onScrollStateChanged(FullFilmView view, int state);
  }
  
  /**
   * Pooled: after leaving the queue, onRemovedIRT returns it to SetSelectionRecycler. Processing
   * applies the index and then requests a layout.
   */
  private class SetSelection
    extends RenderThreadEvent
  {
    int mPosition = 0;
    
    public SetSelection(int position)
    {
      super(FullFilmView.this, "SetSelection");
      this.mPosition = position;
    }
    
    /**
     * Resets the base event's owner and name as well, so a recycled instance can be queued again.
     */
    public void reset(int position)
    {
      reset(FullFilmView.this, "SetSelection");
      this.mPosition = position;
    }
    
    public void onProcessEventIRT()
    {
      if (FullFilmView.this.mFullScreenView != null) {
        FullFilmView.this.mFullScreenView.setCurrentItemIndex(this.mPosition);
      }
      FullFilmView.this.requestLayout();
    }
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
    
    public void onRemovedIRT()
    {
      FullFilmView.this.RecycleSetSelection(this);
    }
  }
  
  /**
   * One instance per view, pushed again for each retry request.
   */
  private class RetryCurrentFailVideo
    extends RenderThreadEvent
  {
    public RetryCurrentFailVideo()
    {
      super(FullFilmView.this, "RetryCurrentFailVideo");
    }
    
    public void onProcessEventIRT()
    {
      Preparator preparator = FullFilmView.this.mThumbPreparator;
      if ((preparator instanceof FullFilmViewPreparator)) {
        ((FullFilmViewPreparator)preparator).retryCurrentFailVideo();
      }
    }
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
  }
  
  /**
   * Processing does nothing; pushing it only places an event on the render thread's queue after a
   * texture becomes ready.
   */
  private class SomeTextureReadyNotifyEvent
    extends RenderThreadEvent
  {
    public SomeTextureReadyNotifyEvent(Object owner, String name)
    {
      super(owner, name);
    }
    
    public void onProcessEventIRT() {}
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
  }
  
  // holds a media list handed over from another thread until the next layout binds it
  private class Workaround
  {
    private IMediaList<? extends IMediaData> list;
    private boolean isSet = false;
    /**
     * Returned by getSelectedItemPosition while a list is pending.
     */
    private int selectedIndex = 0;
    private int backupIndex = -1;
    
    Workaround() {}
    
    public int getSelectedIndex()
    {
      return this.selectedIndex;
    }
    
    public void set(IMediaList<? extends IMediaData> list, int selectedIndex, int backupIndex)
    {
      this.list = list;
      this.selectedIndex = selectedIndex;
      this.backupIndex = backupIndex;
      this.isSet = true;
    }

    /**
     * True when no list is waiting to be bound; a fresh holder counts as complete.
     */
    public boolean isComplete()
    {
      return this.isSet ^ true;
    }
    
    /**
     * Binds the pending list through setMediaList and then clears the pending flag; onLayout calls
     * it while holding the holder's lock.
     */
    public void setMediaListIRT_Workaround()
    {
      if (this.isSet)
      {
        FullFilmView.this.setMediaList(this.list, this.selectedIndex, this.backupIndex);
        this.isSet = false;
      }
    }
  }
  
  /**
   * Pooled through its own static free list, shared by every FullFilmView. obtain pops the head,
   * or allocates when the list is empty; onRemovedIRT clears the event and pushes it back. Both
   * steps run under LOCK, and the list has no size limit.
   */
  private static class Notify
    extends RenderThreadEvent
  {
    private static final Object LOCK = new Object();
    private static Notify sHead = null;
    private int index;
    private Notify next;
    private ChangeListener listener;
    
    static Notify obtain(int index, ChangeListener changeListener)
    {
      synchronized (LOCK)
      {
        Notify notify;
        if (sHead == null)
        {
          notify = new Notify(index, changeListener);
        }
        else
        {
          notify = sHead;
          sHead = sHead.next;
          notify.next = null;
          notify.index = index;
          notify.listener = changeListener;
        }
        return notify;
      }
    }
    
    private Notify(int index, ChangeListener changeListener)
    {
      // The owner and name are plain strings, because a static class has no enclosing view to
      // pass.
      super("NotifyDataChange", "NotifyDataChange");
      this.index = index;
      this.next = null;
      this.listener = changeListener;
    }
    
    public void onProcessEventIRT()
    {
      if (this.listener != null) {
        this.listener.notifyMediaDataChangeIRTLock(this.index);
      }
    }
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
    
    /**
     * Clearing index and listener drops the reference to the view's change listener while the
     * event waits in the pool.
     */
    public void onRemovedIRT()
    {
      synchronized (LOCK)
      {
        this.index = -1;
        this.listener = null;
        this.next = sHead;
        sHead = this;
      }
    }
    
    static abstract interface ChangeListener
    {
      public abstract void notifyMediaDataChangeIRTLock(int index);
    }
  }
  
  /**
   * Pooled through MediaItemRefreshRecycler and returned there by onRemovedIRT.
   */
  private class MediaItemRefresh
    extends RenderThreadEvent
  {
    int index = 0;
    int flags = 0;
    
    public MediaItemRefresh(int index, int flags)
    {
      super(FullFilmView.this, "onMediaItemRefresh");
      this.index = index;
      this.flags = flags;
    }
    
    public void reset(int index, int flags)
    {
      super.reset(FullFilmView.this, "onMediaItemRefresh");
      this.index = index;
      this.flags = flags;
    }
    
    public void onProcessEventIRT()
    {
      FullFilmView.this.onMediaItemRefreshIRT(this.index, this.flags);
    }
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
    
    public void onRemovedIRT()
    {
      FullFilmView.this.RecycleMediaItemRefresh(this);
    }
  }
  
  /**
   * A new instance is built for each push from clearAnimationGifResourcesIHT.
   */
  private class ClearAnimationGifResourcesEvent
    extends RenderThreadEvent
  {
    public ClearAnimationGifResourcesEvent()
    {
      super(FullFilmView.this, "ClearAnimationGifResourcesEvent");
    }
    
    public void onProcessEventIRT()
    {
      FullFilmView.this.clearAnimationGifResourcesIRT();
      if (Constants.DEBUG) {
        Log.d("FullFilmView", "ClearAnimationGifResourcesEvent done ");
      }
    }
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
  }
  
  /**
   * One instance per view; mItemIndex is read when the event is processed, so it reflects the last
   * setItemIndex call before then.
   */
  private class DoAnimationGifDecodeEvent
    extends RenderThreadEvent
  {
    private int mItemIndex = -1;
    
    public DoAnimationGifDecodeEvent()
    {
      super(FullFilmView.this, "DoAnimationGifDecodeEvent");
    }
    
    public void setItemIndex(int index)
    {
      this.mItemIndex = index;
      if (Constants.DEBUG) {
        Log.d("FullFilmView", "setItemIndex index= " + this.mItemIndex);
      }
    }
    
    public void onProcessEventIRT()
    {
      if (FullFilmView.this.mFullScreenView != null)
      {
        FullFilmView.this.mFullScreenView.doAnimationGifDecode(this.mItemIndex);
        if (Constants.DEBUG) {
          Log.d("FullFilmView", "DoAnimationGifDecodeEvent index= " + this.mItemIndex);
        }
      }
    }
    
    public void onCancelIRT(RenderThreadTask.CANCEL_REASON cancelReason) {}
  }
}
