/*
 * Draws one icon drawable centred in this view and tints it from the view's pressed and selected
 * drawable state. The tint colors are read once, at construction, from the context when that
 * context implements IDynamicThemeSupport. Otherwise both colors stay 0 and a warning is logged.
 * drawableStateChanged records the state flags and requests a redraw only when a flag changes, and
 * onDraw picks the color filter from those flags.
 */
package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.IDynamicThemeSupport;

public class ColorThemeIcon extends ViewGroup {
	private Drawable mIconDrawable = null;

	private boolean mSelected = false;
	private int mSelectedColor = 0;
	private boolean mPressed = false;
	private int mPressedColor = 0;
	

	public ColorThemeIcon(Context context) {
		super(context);

		// A ViewGroup skips onDraw by default, so this flag is needed for the icon to be painted.
		setWillNotDraw(false);
		if (context instanceof IDynamicThemeSupport) {
			IDynamicThemeSupport iThemeSupport = (IDynamicThemeSupport) context;
			mSelectedColor = iThemeSupport.getColorForNormalCategory();
			mPressedColor = iThemeSupport.getColorForOverlay();
		}
		else {
			Log.w("ColorThemeIcon", "[HTCAlbum][ColorThemeIcon]No IDynamicThemeSupport");
		}
	}
	
	
	/**
	 * Sets the icon's resource ID.  Setting an id of 0 will remove any icon.
	 * 
	 * @param resId The drawable resource id of the icon.
	 */
	public void setIconResId(int resId){
		// Bounds are set here from the current size and again in onLayout when the size
		// changes. A redraw is requested so the new icon is shown.
		if(resId > 0){
			mIconDrawable = this.getContext().getResources().getDrawable(resId);
			final int drawableW = mIconDrawable.getIntrinsicWidth();
			final int drawableH = mIconDrawable.getIntrinsicHeight();
			// Centres the icon using integer division. For example, a 100x60 view with a 40x40
			// drawable gives bounds (30,10)-(70,50). If the view has not been laid out yet, the
			// width is 0 and the offsets go negative until onLayout recomputes them.
			final int iconleft = (getWidth() - drawableW)/2;
			final int icontop = (getHeight() - drawableH)/2;
			mIconDrawable.setBounds(iconleft, icontop, iconleft + drawableW, icontop + drawableH);
		}else{
			mIconDrawable = null;
		}
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		// Bounds are recalculated only when the layout actually changed. This view does not lay
		// out children.
		if(changed && mIconDrawable != null)
		{
			final int width = right - left;
			final int height = bottom - top;
			final int drawableW = mIconDrawable.getIntrinsicWidth();
			final int drawableH = mIconDrawable.getIntrinsicHeight();


			int iconleft = (width-drawableW)/2;
			int icontop = (height - drawableH)/2;
			int iconright = iconleft + drawableW;
			int iconbottom = icontop + drawableH;
			mIconDrawable.setBounds(iconleft, icontop, iconright, iconbottom);
		}
	}


	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		if (mIconDrawable != null) {
			// Selected takes priority over pressed. With neither flag set, a transparent DST
			// filter leaves the drawable's own pixels unchanged.
			if (mSelected) {
				mIconDrawable.setColorFilter(mSelectedColor, PorterDuff.Mode.SRC_ATOP);
			} 
			else if (mPressed) {
				mIconDrawable.setColorFilter(mPressedColor, PorterDuff.Mode.SRC_ATOP);
			} 
			else {
				mIconDrawable.setColorFilter(Color.TRANSPARENT, PorterDuff.Mode.DST);
			}
			
			mIconDrawable.draw(canvas);
		}
	}

	@Override
	protected void  drawableStateChanged() 
	{
		super.drawableStateChanged();
	
		// The flags are reset and then rebuilt from the current state array, so a state that has
		// been cleared turns the flag off again.
		final boolean oldPressed = mPressed;
		final boolean oldSelected = mSelected;
		mPressed = false;
		mSelected = false;
	
		int[] state = this.getDrawableState();
		final int N = state.length;
		for(int i=0;i<N; i++){
			if(state[i] == android.R.attr.state_pressed){
				mPressed = true;
			}
			else if(state[i] == android.R.attr.state_selected)
			{
				mSelected  = true;
			}
		}
	
		if(oldPressed != mPressed || oldSelected != mSelected)
		{
			invalidate();
		}
	}
}
