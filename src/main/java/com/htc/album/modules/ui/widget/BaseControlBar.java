/*
 * Groups a set of control buttons on one root view group and keeps them in a sparse array keyed by
 * button id. Subclasses decide how many buttons fit and how each one is built. Buttons are created
 * through addButton. Each new button takes the bar's current click and state listeners, and
 * setButtonListener later pushes replacement listeners to every stored button. removeButton and
 * clear take button views out of the root view, and the other bulk operations (alpha,
 * configuration changes) are forwarded to each stored button.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.ViewGroup;

public abstract class BaseControlBar<HOST extends ViewGroup, BUTTON extends ControlButton<?>> {
	protected HOST mRootView = null;
	protected SparseArray<BUTTON> mButtons = new SparseArray<BUTTON>(5);
	protected ControlButton.OnControlButtonClickListener mButtonClickListener = null;
	protected ControlButton.OnButtonStateChangeListener mButtonStateChangeListener = null;
	protected int mId = -1;
	protected Bitmap mBmpSnapShot = null;
	protected Canvas mBmpCanvas = null;
	
	/**
	 * The cast to HOST is unchecked, so a layout whose root is not the expected view group type
	 * only fails when mRootView is first used as that type. The layout is inflated with no parent.
	 */
	@SuppressWarnings("unchecked")
	protected BaseControlBar(Context context,int resId){
		LayoutInflater inflater = LayoutInflater.from(context);
		this.mRootView =(HOST)inflater.inflate(resId, null);
	}
	
	public BaseControlBar(HOST root){
		this.mRootView = root;
	}
	
	/**
	 * Returns null without adding anything when the bar already holds getMaxButtonCount() buttons
	 * or when onNewButton returns null. A button id that is already stored is replaced in the
	 * array. The image, text and listeners are set only after the put, so the stored button always
	 * carries the bar's current listeners.
	 */
	public BUTTON addButton(Context context, int groupId, int buttonId, int imageId, int textResId) {
		BUTTON button = null;
		if (mButtons != null && mButtons.size() < getMaxButtonCount()) {
			button = onNewButton(context, groupId, buttonId, imageId, textResId);
			if(null == button)
				return null;
			mButtons.put(buttonId, button);
			button.setImageResource(imageId);
			button.setTextResource(textResId);
			button.setOnClickListener(mButtonClickListener);
			button.setOnStateChangeListener(mButtonStateChangeListener);
		}
		return button;
	}
	
	/**
	 * Delegates to addEmptyButton, so the button starts with image and text resource ids of 0.
	 */
	public BUTTON addDefaultButton(Context context, int groupId,int buttonId ){
		return addEmptyButton(context, groupId, buttonId);
	}
	
	public BUTTON addEmptyButton(Context context, int groupId,int buttonId ){
		return addButton(context,groupId,buttonId, 0, 0);
	}

	public SparseArray<BUTTON> getButtons(){
		return mButtons;
	}

	/**
	 * Removes both the button's view from the root and its array entry. An unknown id does
	 * nothing.
	 */
	public void removeButton(int buttonId){
		if(mButtons != null && mButtons.size() > 0){
			BUTTON button = mButtons.get(buttonId);
			if(button != null){
				mRootView.removeView(button.getButton());
				mButtons.remove(buttonId);
			}
		}
	}

	/**
	 * Returns null both when the array is empty and when buttonId is not present.
	 */
	public BUTTON findButton(int buttonId){
		BUTTON button = null;
		if(mButtons != null && mButtons.size() > 0){
			button = mButtons.get(buttonId);
			if(button == null)
				return null;
		}
		return button;
	}

	/**
	 * Each button's view is detached from the root and the button is cleared before the array is
	 * emptied. The count is read once, which works because nothing is removed from the array until
	 * after the loop.
	 */
	public void clear(){
		if(mButtons != null && mButtons.size() > 0){
			int count = mButtons.size();
			for(int i = 0;i < count;i++){
				BUTTON button = mButtons.valueAt(i);
				mRootView.removeView(button.getButton());
				button.clear();
			}
			mButtons.clear();
		}
	}

	public ViewGroup getRootView() {
		return mRootView;
	}

	public void setVisibility(int visibility){
		if (mRootView != null) {
			mRootView.setVisibility(visibility);
		}
	}
	
	/**
	 * Stores the listeners so that later addButton calls use them, then replaces the listeners on
	 * every button already present.
	 */
	public void setButtonListener(ControlButton.OnControlButtonClickListener function ,ControlButton.OnButtonStateChangeListener stateChange)
	{
		mButtonClickListener = function;
		mButtonStateChangeListener = stateChange;
		if(mButtons != null && mButtons.size() > 0){
			int count = mButtons.size();
			for(int i = 0;i < count;i++){
				BUTTON button = mButtons.valueAt(i);
				button.setOnClickListener(function);
				button.setOnStateChangeListener(stateChange);
			}
		}
	}

	// ----------------------------------------------------------------
	//
	// Override callbacks
	//
	// ----------------------------------------------------------------

	public void onConfigurationChange(Configuration newConfig)
	{
		if(mButtons != null && mButtons.size() > 0){
			int count = mButtons.size();
			for(int i = 0;i < count;i++){
				BUTTON button = mButtons.valueAt(i);
				button.onConfigurationChange(newConfig);
			}
		}
	}

	public abstract int getMaxButtonCount();
	public abstract BUTTON onNewButton(Context context, int groupId, int buttonId, int imageId, int textResId);

	// ----------------------------------------------------------------
	//
	// utilities
	//
	// ----------------------------------------------------------------

	void setId(int id)
	{
		this.mId = id;
	}
	
	/**
	 * Applies the same alpha to each button in array order. It does nothing when no buttons exist.
	 */
	public void setButtonAlpha(float alpha) {
		if(mButtons != null && mButtons.size() > 0){
			int count = mButtons.size();
			for(int i = 0;i < count;i++){
				BUTTON button = mButtons.valueAt(i);
				button.setAlpha(alpha);
			}
		}
	}

}
