/*
 * Base HtcListView for sunny scenes that places itself in a scene container, relays scroll events
 * and routes touch input among a fast scroller, an optional pinch detector and the list itself.
 * attach adds the list to the host from ISceneDisplayControl and takes a scale gesture manager
 * from the fragment; detach removes it and release drops references. Scroll callbacks fan out to
 * the fast scroller, a layout scroll listener and the sticky menu callback, and state changes
 * remove the background while moving. An adapter data set observer, registered in setAdapter and
 * on window attach, marks fast scroller sections dirty when data changes.
 */
package com.htc.sunny2.widget2d.listview;

import android.app.Fragment;
import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.album.modules.util.pinchGestureDetector;
import com.htc.lib1.cc.widget.HtcListView;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.widget.GalleryFastScroller;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyScene;
import com.htc.sunny2.widget2d.interfaces.IAdapterViewBinder;
import com.htc.sunny2.widget2d.interfaces.ICommonViewBase;
import com.htc.sunny2.widget2d.interfaces.IGridItem2DDataBindListener;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinderPrototype;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;
import com.htc.sunny2.widget2d.interfaces.IViewHook;

/**
 * <h1>ListViewBase</h1>
 * This is the base ListView of all the sunny ListView
 */
public abstract class ListViewBase extends HtcListView implements 
IAdapterViewBinder,AbsListView.OnScrollListener,GalleryFastScroller.IScrollStateReportListener,ICommonViewBase,IViewHook{
  //>>Member variables declarations
  private RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
      RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
  // SceneView Group Container
  protected ViewGroup mHost = null;
  protected int mStartRowIndex = 0;
  protected int mRotateIndex = 0;
  /**
   * Stored by setContextMenuPosition; not read in this class.
   */
  protected int mContextMenuPosition = 0;
  
  //Layout Binder Prototype Reference
  protected ILayoutBinderPrototype mAdapterViewPrototype = null;
  /**
   * Receives each scroll callback forwarded from onScroll and onScrollStateChanged while non-null.
   */
  protected OnScrollListener mLayoutScrollListener = null;
  protected IGridItem2DDataBindListener<ILayoutBinder> mDataBindListener = null;
  /**
   * Obtained in attach only when the host fragment implements IFingerGestureHost; gestures stay
   * off while it is null.
   */
  protected ScaleGestureManager mScaleGestureManager = null;  
  /**
   * Created in setStickyMenuBarCallback only when the pinch feature is enabled; isGesturesEnabled
   * requires it.
   */
  private pinchGestureDetector mPinchGestureDetector = null;
  /**
   * Kept so onScrollStateChanged can restore the background after removing it during a scroll.
   */
  private Drawable mBackgroundDrawable = null;
  /**
   * Last scroll state applied; the background swap runs only when a new state differs from it.
   */
  private int mScrollState = OnScrollListener.SCROLL_STATE_IDLE;
  //>>Reference for the fast scroller
  GalleryFastScroller mGalleryFastScroller = null;
  private IStickyMenuCallback mStickyMenuCallback = null;  
  private ISceneDisplayControl mDisplayControl = null;
  /**
   * Last mode sent to the sticky menu callback. It changes only when a callback is present, so
   * without one it keeps its start value.
   */
  private int mStickyMenuMode = 4;
  /**
   * Observer currently registered on the adapter; onAttachedToWindow registers a new one only
   * while this is null.
   */
  private DataSetObserver mDataSetObserver = null;
  //>>Methods Definition
  public ListViewBase(Context context, ILayoutBinderPrototype prototype) {
    super(context);
    mAdapterViewPrototype = prototype;   
    initialize();
  }
  
  private void initialize(){
    // Fills the host RelativeLayout in both directions.
    setLayoutParams(mParams);
    // The list listens to its own scrolling so it can fan events out to the fast scroller, layout
    // listener and sticky menu.
    setOnScrollListener(this);    
    setVerticalScrollBarEnabled(false);
    setItemsCanFocus(true);
    // setDivider(null) resets the divider height to zero, so the height is set afterwards; rows
    // are then spaced by the grid spacing with nothing drawn between them.
    setDivider(null);
    setDividerHeight(LayoutConstants.getCommonGridSpacing(getContext()));
    mBackgroundDrawable = getResources().getDrawable(R.drawable.gallery_app_background);
    setBackground(mBackgroundDrawable);
    // A row moved to the scrap heap releases its bitmap if it is an ILayoutBinder, so recycled
    // rows do not hold images.
    setRecyclerListener(new RecyclerListener() {
      @Override
      public void onMovedToScrapHeap(View view) {
        if (null!= view && view instanceof ILayoutBinder){
          ((ILayoutBinder) view).onBitmapReleased();
        }
      }
    });

    
    // State changes from the scroller come back through reportScrollStateChange.
    mGalleryFastScroller = new GalleryFastScroller(this,this);
    mGalleryFastScroller.setEnabled(true);
    int paddingLeft = getPaddingLeft();
    int paddingTop = getPaddingTop();
    int paddingRight = getPaddingRight();
    int paddingBottom = getPaddingBottom();
    setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    
    int paddingLeft2 = getPaddingLeft();
    Log.d2("ListViewBase", "[ListViewBase][initialize][list.resolvePadding()] "); 
    // Recomputes the scroller layout once padding is in place.
    mGalleryFastScroller.updateLayout();
  }
  
  /**
   * Does nothing when displayControl is null. Index 0 makes the list the first child of the host,
   * so siblings added later draw above it.
   */
  public void attach(ISceneDisplayControl displayControl,ISunnyScene scene) {
    if (null != displayControl) {
      mHost = displayControl.sunnyHost();      
      mHost.addView(this, 0);
      Fragment fragment = displayControl.mfragmentReference();
      if (fragment instanceof ScaleGestureManager.IFingerGestureHost) {
        mScaleGestureManager = ((ScaleGestureManager.IFingerGestureHost) fragment).gestureReference();
      }
    }
  }

  /**
   * Guarded by mHost, so a second call, or one without attach, does nothing and release runs once
   * per attach.
   */
  @Override
  public void detach() {
    if (null != mHost) {
      mHost.removeView(this);
      mHost = null;
      release();
    }
  }
  
  /**
   * Drops the scroll listener and collaborator references; the fast scroller, display control and
   * adapter observer are left as they are.
   */
  protected void release(){
    setOnScrollListener(null);
    mAdapterViewPrototype = null;
    mLayoutScrollListener = null;
    mScaleGestureManager = null;
    mBackgroundDrawable = null;
    mDataBindListener = null;
    mStickyMenuCallback = null;
  }

  /**
   * The old adapter's observer is unregistered before the swap so it stops reporting here. The new
   * adapter gets this list as its view binder before super.setAdapter, so the binder is in place
   * when ListView starts using it. Sections are marked dirty even when adapter is null.
   */
  @Override
  public void setAdapter(SceneAdapter adapter) {
    ListAdapter oldAdapter = getAdapter();
    if (null != oldAdapter && null != mDataSetObserver){
      oldAdapter.unregisterDataSetObserver(mDataSetObserver);
    }
    if (adapter != null) {
      adapter.setAdapterViewBinder(this);
    }
    super.setAdapter(adapter);
    
    if (adapter != null) {
      mDataSetObserver = new AdapterDataSetObserver();
      adapter.registerDataSetObserver(mDataSetObserver);
    }
    setFastScrollerDirty();
  }

  /**
   * Base version supplies no view; with the next two methods it describes a single view type 0 out
   * of a count of 1.
   */
  @Override
  public View getView(int pos, View convertView, ViewGroup parent) {
    return null;
  }

  @Override
  public int getItemViewType(int position) {
    return 0;
  }

  @Override
  public int getViewTypeCount() {
    return 1;
  }
  
  /**
   * Also gives the fast scroller the menu height as extra top space. With the pinch feature
   * enabled, each call creates a new pinch detector that reports pinch state to cb.
   */
  public void setStickyMenuBarCallback(IStickyMenuCallback cb){
    mStickyMenuCallback = cb;
    if (null != mGalleryFastScroller){
      int stickyMenuHeight = getStickyMenuHeight();      
      mGalleryFastScroller.setExtraTop(stickyMenuHeight);
    }
    if (CustFeatureItem.enablePinchGesture()){
      mPinchGestureDetector = new pinchGestureDetector(pinchGestureDetector.VIEW_MODE.LISTVIEW);
      mPinchGestureDetector.setPinchStatusCallback(mStickyMenuCallback);
    }
  }
  
  public void setSceneDisplayControl(ISceneDisplayControl displayControl){
    mDisplayControl = displayControl;
  }
  
  /**
   * Returns 0 when no sticky menu callback is set.
   */
  protected final int getStickyMenuHeight(){
    int stickyMenuHeight = 0;
    if (null != mStickyMenuCallback){
      stickyMenuHeight = mStickyMenuCallback.getMenuHeight();
    }
    return stickyMenuHeight;
  }

  @Override
  public int getFirstVisibleViewPosition() {
    return getFirstVisiblePosition();
  }

  /**
   * Converts an adapter position to a child index: with first visible 10, position 12 gives child
   * 2. Positions outside the visible range yield null from getChildAt.
   */
  @Override
  public View getVisibleChildViewAt(int pos) {
    int first = getFirstVisiblePosition();
    int index = pos - first;
    return getChildAt(index);
  }

  @Override
  public int getLastVisibleViewPosition() {
    return getLastVisiblePosition();
  }

  @Override
  public void setOnLayoutScrollListener(OnScrollListener listener) {
    mLayoutScrollListener = listener;
  }
  
  public void setBindMediaDataListener(IGridItem2DDataBindListener dataBindListener){
    mDataBindListener = dataBindListener;
  }
  
  public void setContextMenuPosition(int position){
    mContextMenuPosition = position;
  }

  @Override
  public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
      int totalItemCount) {    
    // Order is fast scroller, layout listener, sticky menu; each is skipped when null.
    if (null != mGalleryFastScroller) {
      mGalleryFastScroller.onScroll(firstVisibleItem, visibleItemCount, totalItemCount);
    }
    if (null != mLayoutScrollListener) {
      mLayoutScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
    
    if (null != mStickyMenuCallback){
      mStickyMenuCallback.onStickyScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }
  }

  @Override
  public void onScrollStateChanged(AbsListView view, int scrollState) {
    // The background swap runs only on a real state change, while the listener and sticky menu are
    // told of every call, including repeats.
    if (mScrollState != scrollState) {
      if (scrollState == OnScrollListener.SCROLL_STATE_IDLE) {
        setBackground(mBackgroundDrawable);
      } else {
        setBackground(null);
      }
      mScrollState = scrollState;
    }
    //call down the layout scroller call back
    if (null != mLayoutScrollListener) {
      mLayoutScrollListener.onScrollStateChanged(view, scrollState);
    }
        
    if (null != mStickyMenuCallback){
      mStickyMenuCallback.onStickyScrollStateChanged(view, scrollState);
    }
  }
  
  public int getScrollState(){
    return mScrollState;
  }
  
  /**
   * Sends the mode only when it differs from the last one sent.
   */
  private void setStickyMenuMode(int mode){
    if (mode != mStickyMenuMode){
      if (null != mStickyMenuCallback){
        mStickyMenuCallback.setStickyUiFeature(mode, true, null);
        mStickyMenuMode = mode;
      }      
    }    
  }
  
  private void onUpdateStickyMenuEvent(MotionEvent event){
    if (null != mStickyMenuCallback){
      mStickyMenuCallback.onStickyTouchEvent(event);
    }
  }
  
  /**
   * isIntercept picks the scroller's intercept or touch handler. A handled event sets sticky mode
   * 8, otherwise 4; with no fast scroller the result is false and the mode is 4.
   */
  private boolean onHandleScrollerTouchEvent(boolean isIntercept,MotionEvent event){
    boolean bResult = false;
    if (isIntercept){
      if (null!=mGalleryFastScroller){        
        bResult = mGalleryFastScroller.onInterceptTouchEvent(event);
      }
    }else{
      if (null != mGalleryFastScroller){
        bResult = mGalleryFastScroller.onTouchEvent(event);        
      }
    }
    
    if (true== bResult){
      setStickyMenuMode(8);
    }else{
      setStickyMenuMode(4);
    }
    return bResult;
  }
  
  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean bResult = false;
    // While the display control is busy each event is consumed and nothing else runs, not even the
    // sticky menu update.
    if (isSceneBusy()){
      return true;
    }
    onUpdateStickyMenuEvent(event);
    switch(event.getAction()){
      // A cancel during a scroll forces the idle state, so the background returns and the
      // listeners hear idle.
      case MotionEvent.ACTION_CANCEL:{
        if (mScrollState != OnScrollListener.SCROLL_STATE_IDLE){
          if (Constants.DEBUG) Log.d("ListViewBase", "[ListViewBase][onTouchEvent]set idle scroll state");
          onScrollStateChanged(this, OnScrollListener.SCROLL_STATE_IDLE);           
        }
      }
      break;
    }
    
    // Without gestures the fast scroller sees the event first, and ListView only if the scroller
    // declines.
    if (!isGesturesEnabled()){
      //if the finger down position in the fast scroller area,
      if(true == onHandleScrollerTouchEvent(false, event)){
        bResult = true;
      }else{
        bResult = super.onTouchEvent(event);
      }
    }else{
      // With gestures the scale manager always gets the event; then the pinch detector, fast
      // scroller and ListView each get it only if the one before declined.
      mScaleGestureManager.updateTouchEvent(event);
      //scale gesture can handle by pinch gesture detector
      bResult = mPinchGestureDetector.onTouchEvent(event);
      if (!bResult) {
        //if the finger down position in the fast scroller area,
        if(onHandleScrollerTouchEvent(false, event)){
          bResult = true;
        }else{
          bResult = super.onTouchEvent(event);
        }
      }
    }
    return bResult;
  }

  
  /**
   * False when no display control is set.
   */
  private boolean isSceneBusy(){
    boolean bResult = false;
    if (null != mDisplayControl){
      bResult = mDisplayControl.isDisplayControlBusy();
    }    
    return bResult;
  }
  
  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    boolean bResult = false;
    
    if (isSceneBusy()){
      return true;
    }
    
    onUpdateStickyMenuEvent(event);
    if (!isGesturesEnabled()){
      //if the finger down position in the fast scroller area,
      if(true == onHandleScrollerTouchEvent(true, event)){
        bResult = true;
      }else{
        bResult = super.onInterceptTouchEvent(event);
      } 
    }else{      
      bResult = mPinchGestureDetector.onInterceptTouchEvent(event);
      if (!bResult) {
        //if the finger down position in the fast scroller area,
        if(onHandleScrollerTouchEvent(true, event)){
          bResult = true;
        }else{
          bResult = super.onInterceptTouchEvent(event);
        } 
      }
    }    
    return bResult;
  }
  
  /**
   * True only when the pinch detector exists, attach obtained a scale manager, and that manager
   * reports enabled.
   */
  private boolean isGesturesEnabled() {
    boolean bResult = false;
    if (null != mPinchGestureDetector && null!= mScaleGestureManager && mScaleGestureManager.isEnabled()){
      bResult = true;
    }    
    return bResult;
  }

  /**
   * Scroller state reports go through onScrollStateChanged, so they also swap the background and
   * reach the listeners.
   */
  @Override
  public void reportScrollStateChange(int newState) {
    onScrollStateChanged(this,newState);
  }
 
  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // Each layout pass gives the fast scroller the current adapter item count.
    super.onLayout(changed, l, t, r, b);
    if (mGalleryFastScroller != null && getAdapter() != null) {
      mGalleryFastScroller.onItemCountChanged(getAdapter().getCount()); 
    }
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    if (mGalleryFastScroller != null) {
      mGalleryFastScroller.onSizeChanged(w, h, oldw, oldh);
    }
  }
  
  @Override
  public void onRtlPropertiesChanged(int layoutDirection) {
    // Keeps the fast scroller on the same side as the vertical scrollbar after a layout direction
    // change.
    super.onRtlPropertiesChanged(layoutDirection);
    if (null != mGalleryFastScroller){
      mGalleryFastScroller.setScrollbarPosition(getVerticalScrollbarPosition());
    }
  }
  
  @Override
  public boolean onInterceptHoverEvent(MotionEvent event) {
    boolean result = false;
    // Hover events go to the fast scroller first; ListView intercepts only when the scroller does
    // not.
    if (null != mGalleryFastScroller && mGalleryFastScroller.onInterceptHoverEvent(event)) {
      result = true;
    } else {
      result = super.onInterceptHoverEvent(event);
    }
    return result;
  }
  /**
   * A change and an invalidation both mark the fast scroller sections dirty.
   */
  class AdapterDataSetObserver extends DataSetObserver{

    @Override
    public void onChanged() {
      super.onChanged();
      if (null != mGalleryFastScroller) {
        mGalleryFastScroller.onSectionsChanged();
      }
    }

    @Override
    public void onInvalidated() {
      super.onInvalidated();
      if (null != mGalleryFastScroller) {
        mGalleryFastScroller.onSectionsChanged();
      }
    }
    
  }
  
  public void setFastScrollerDirty() {
    if (null != mGalleryFastScroller) {
      mGalleryFastScroller.onSectionsChanged();
    }
  }
  
  /**
   * Call when the sticky menu height may have changed, so the fast scroller's extra top matches
   * it.
   */
  public void notifyStickyMenuVisibilityChanged(){
    if (null != mGalleryFastScroller){
      int stickyMenuHeight = getStickyMenuHeight();      
      mGalleryFastScroller.setExtraTop(stickyMenuHeight);
    }
  }
  
  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    ListAdapter baseAdapter = getAdapter();
    // Registers only while no observer is held: an observer from setAdapter is not doubled, and a
    // list detached earlier, which cleared it, registers again.
    if (null != baseAdapter && null == mDataSetObserver){
      mDataSetObserver = new AdapterDataSetObserver();
      baseAdapter.registerDataSetObserver(mDataSetObserver);
    }
  }
  
  @Override  
  protected void onDetachedFromWindow() {  
    super.onDetachedFromWindow();
    ListAdapter baseAdapter = getAdapter();
    // Unregisters and clears the observer so the next window attach registers a fresh one.
    if (null != baseAdapter && null != mDataSetObserver){
      baseAdapter.unregisterDataSetObserver(mDataSetObserver);
      mDataSetObserver = null;
    }
  }
}
