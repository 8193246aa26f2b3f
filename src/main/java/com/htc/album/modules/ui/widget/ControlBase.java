/*
 * Inflates a layout resource without a parent and keeps its root view, an id and the context for
 * subclasses. It offers lookup, text and visibility helpers that do nothing or return defaults
 * when the root is missing.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class ControlBase {

	protected int mID = 0;
	protected View mRoot = null;
	protected int mLayoutId = 0;
	protected Context mContext = null;
	protected View.OnClickListener mClickListener = null;

	public ControlBase(int nID, Context context,int nResourceID) {
		super();
		this.mContext = context;
		LayoutInflater inflater = LayoutInflater.from(this.mContext);
		this.mID = nID;
		this.mRoot = inflater.inflate(nResourceID, null);
		this.mLayoutId = nResourceID;
	}

	public View getRootView() {
		return this.mRoot;
	}

	/**
	 * The text is set only when the found view is a TextView. Missing ids and other view types are
	 * ignored.
	 */
	public void setText(int nID, String szText) {
		if (this.mRoot != null) {
			View view = this.mRoot.findViewById(nID);
			if ((view != null) && (view instanceof TextView)) {
				TextView tview = (TextView) view;
				tview.setText(szText);
			}
		}
	}

	public View getView(int nID) {
		View view = null;
		if (this.mRoot != null) {
			view = this.mRoot.findViewById(nID);
		}
		return view;
	}

	/**
	 * Returns INVISIBLE when there is no root, so callers never get GONE or VISIBLE for a control
	 * whose view does not exist.
	 */
	public int getVisibility() {
		int nValue = View.INVISIBLE;
		if (this.mRoot != null) {
			nValue = this.mRoot.getVisibility();
		}
		return nValue;
	}

	public void setVisibility(int nValue){
		if(this.mRoot != null){
			mRoot.setVisibility(nValue);			
		}
		
	}
}
