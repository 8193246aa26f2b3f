/*
 * Stacks several control bars in one RelativeLayout and keeps at most one of them focused and
 * visible. Bars are registered under an id. Each bar starts hidden and is given this container's
 * shared button listeners, which forward clicks and bubble events to a single
 * OnControlBarClickListener. switchControlBar hides the current bar and shows the requested one.
 * attachTo and detach add this container to an outer parent and take it back out, and detach also
 * clears every bar. Separate listeners are told when the container's own visibility changes.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ControlBarContainer extends RelativeLayout {
	private RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);
	/**
	 * Keyed by the resource id passed to addControlBar, which is also set as the bar's id.
	 */
	private SparseArray<BaseControlBar<?,?>> mControlBars = new SparseArray<BaseControlBar<?,?>>(1);
	private ViewGroup mRootView = null;
	/**
	 * A value of -1 means no bar has been shown yet, and getFocusedControlBar then returns null
	 * unless a bar was registered under -1.
	 */
	private int mFocusedBarId = -1;

	public ControlBarContainer(Context context, int id) {
		super(context);
		this.setId(id);
		
	}

	/**
	 * Registering a bar under an existing id replaces it in the map, but the old bar's view stays
	 * in this layout. The listeners handed over are the container's own forwarders, so
	 * setOnControlBarClickListener can be called before or after this.
	 */
	public void addControlBar(int resId, BaseControlBar<?,?> controlBar){
		this.mControlBars.put(resId, controlBar);
		controlBar.setId(resId);
		this.addView(controlBar.getRootView());
		controlBar.setVisibility(View.GONE);
		
		controlBar.setButtonListener(this.mOnButtonClickListener, this.mButtonStateChangeListener);
	}

	public int getFocusedBarId() {
		return mFocusedBarId;
	}

	public BaseControlBar<?, ?> getFocusedControlBar() {
		return mControlBars.get(mFocusedBarId);
	}

	public BaseControlBar<?,?> getControlBar(int id){
		return mControlBars.get(id);
	}

	/**
	 * The old bar is hidden even when id is unknown. In that case no bar stays visible, yet
	 * mFocusedBarId keeps the old id, so a later switch back to that id shows the bar again.
	 */
	public void switchControlBar(int id) {
		BaseControlBar<?,?> barOld = mControlBars.get(mFocusedBarId);
		if (barOld != null) {
			barOld.setVisibility(View.GONE);
		}
		BaseControlBar<?,?> barNew = mControlBars.get(id);
		if (barNew != null) {
			barNew.setVisibility(View.VISIBLE);
			mFocusedBarId = id;
		}
	}

	public void attachTo(ViewGroup viewGroup){
		if(viewGroup != null){
			this.mRootView = viewGroup;
			this.mRootView.addView(this, this.mParams);
		}
	}

	/**
	 * Clears every bar, which removes their buttons, and forgets all of them before this container
	 * leaves its parent. The container needs addControlBar again before reuse.
	 */
	public void detach(){
		if(mControlBars != null && mControlBars.size() > 0){
			int count = mControlBars.size();
			for(int i = 0;i < count;i++){
				BaseControlBar<?,?> controlbar = mControlBars.valueAt(i);
				controlbar.clear();
			}
			mControlBars.clear();
		}
		if(mRootView != null){
			mRootView.removeView(this);
		}
	}
	
	public int getCount(){
		return mControlBars.size();
	}

	// ----------------------------------------------------------------
	//
	// member
	//
	// ----------------------------------------------------------------

	private ControlButton.OnControlButtonClickListener mOnButtonClickListener = new ControlButton.OnControlButtonClickListener()
	{
		@Override
		public void onControlButtonClick(ControlButton<?> btn){
			OnControlBarClickListener listener = mControlBarClickListener;
			if (listener != null && btn != null) {
				listener.onControlButtonClick(btn);
			}
		}
	};
	private ControlButton.OnButtonStateChangeListener mButtonStateChangeListener = new ControlButton.OnButtonStateChangeListener() {
		@Override
		public void onBubblePopped(){
			OnControlBarClickListener listener = mControlBarClickListener;
			if (listener != null) {
				listener.onBubblePopped();
			}
		}
		@Override
		public void onBubbleDismissed(){
			OnControlBarClickListener listener = mControlBarClickListener;
			if (listener != null) {
				listener.onBubbleDismissed();
			}
		}
	};
	private OnControlBarClickListener mControlBarClickListener = null;
	/**
	 * Joins the button click and bubble state callbacks so that one object can receive everything
	 * this container forwards.
	 */
	public static interface OnControlBarClickListener extends ControlButton.OnButtonStateChangeListener,ControlButton.OnControlButtonClickListener{
		
	}
	
	public void setOnControlBarClickListener(OnControlBarClickListener ControlBClickListener)
	{
		this.mControlBarClickListener = ControlBClickListener;
	}
	
	// ----------------------------------------------------------------
	//
	// IFooterVisibilityChangedListener
	//
	// ----------------------------------------------------------------
	private ArrayList<IFooterVisibilityChangedListener> mFooterVisibilityChangedListenerList = new ArrayList<IFooterVisibilityChangedListener>();

	public static interface IFooterVisibilityChangedListener {
		public void onVisibilityChanged(View changedView, int visibility);
	}

	/**
	 * A listener that is already registered is not added twice.
	 */
	public void addFooterVisibilityChangedListener(IFooterVisibilityChangedListener listener) 
	{
		if(!mFooterVisibilityChangedListenerList.contains(listener)) {
			mFooterVisibilityChangedListenerList.add(listener);
		}
	}

	public void removeFooterVisibilityChangedListener(IFooterVisibilityChangedListener listener) 
	{
		if(mFooterVisibilityChangedListenerList.contains(listener)) {
			mFooterVisibilityChangedListenerList.remove(listener);
		}
	}

	/**
	 * Only changes to this container's own visibility are forwarded. Changes reported for
	 * ancestors are not passed on. Null entries are skipped.
	 */
	@Override
	protected void onVisibilityChanged(android.view.View changedView, int visibility)
	{
		super.onVisibilityChanged(changedView, visibility);
		if(mFooterVisibilityChangedListenerList.size() > 0 && changedView == this) {
			int count = mFooterVisibilityChangedListenerList.size();
			
			for(int i = 0; i < count; i++) {
				IFooterVisibilityChangedListener listener = mFooterVisibilityChangedListenerList.get(i);
				if(listener != null) {
					listener.onVisibilityChanged(changedView, visibility);
				}
			}
		}
	}
}
