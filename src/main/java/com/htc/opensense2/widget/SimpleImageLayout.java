package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ICustomLayer;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

/**
 * 
 * An abstract implementation that shows indicator, image and some special state.
 *
 * <p> Provided information:
 * <ul>
 * 	<li>Indicator image : let user easy to extend the indicator image</li>
 * 	<li>View Mode : let view to specify how user interact with this view</li>
 *  <li>Image : set static image in the image view</li>
 *  <li>Custom Layer : a layer, User can draw their own view if necessary</li>
 * </ul>
 *
 */
public abstract class SimpleImageLayout<INDICATOR_VIEW extends IndicatorImage> extends ViewGroup implements ICustomLayer, IItemLayoutBinder {
	
	/** Custom layer, a ViewGroup allow user/system to add components easily */
    protected RelativeLayout mCustomLayout = null;
    protected Rect mImageRect = new Rect();
    private Drawable mDrawableSelector = null;
    /** If not image in the view, we will show the default image. */
    protected Drawable mDrawableBackground = null;
    protected GalleryBitmapDrawable mDrawable = null;
    /** An Indicator View gives the ability to give the icon with the image itself */
    protected INDICATOR_VIEW mIndicatorView = null;
    /** An state which indicator view is used. */
	protected IndicatorImage.INDICATOR_MODE VIEW_MODE = IndicatorImage.INDICATOR_MODE.NORMAL;
    protected Bundle mViewItemExtraInfo = null;
    private boolean mImageDirty = false;
    protected int mPosition = 0;
	
	public SimpleImageLayout(Context context) {
		super(context);
		initDefaultComponents(context);
	}

	private void initDefaultComponents(Context context) {
		// With no context no drawables or children are made and drawing stays disabled, so onDraw
		// is not called.
		if (context == null) {
			return;
		}
		
		this.setWillNotDraw(false);
		
		mDrawableBackground = context.getResources().getDrawable(CustSkinnable.getDrawable_CommonPhotoFrame());
		// Init the CustomLayer if need	
		if( requestCustomLayer() ) {	
			mCustomLayout = new RelativeLayout( context );
			// Children are added with default params; onMeasure and onLayout size them to the full
			// view anyway.
			addView( mCustomLayout );
		}
		
		// Init the indicator image
		mIndicatorView = createIndicatorImage(context);
		if( mIndicatorView != null ) {
			addView( mIndicatorView );
		}
	}
	
	/**
	 * Create ImageIndicator for this image.
	 *
	 * @param context Current context.
	 *
	 * @return IndicatorImage
	 */
	public abstract INDICATOR_VIEW createIndicatorImage(Context context);
	
	/**
	 * Fixed implementation. Using custom layer
	 *
	 * @return true if always use a custom layer
	 */
	protected boolean requestCustomLayer() {
		// Called from the constructor. An override runs before the subclass's field initializers,
		// so it must not use subclass fields. The same applies to createIndicatorImage.
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ){
			// With no height constraint the view becomes square; a width of 240 gives an exact
			// height of 240.
			int mySize = MeasureSpec.getSize(widthMeasureSpec);	//Use width as height if nothing is specified
			heightMeasureSpec = MeasureSpec.makeMeasureSpec(mySize, MeasureSpec.EXACTLY);
		} else if ( MeasureSpec.getSize(heightMeasureSpec) == 0) {
			// A zero height takes the width spec, including its mode.
			heightMeasureSpec = widthMeasureSpec;
		}
		int childWidthSpec = widthMeasureSpec;
		int childHeightSpec = heightMeasureSpec;

		//---- layout Custom Layout ----
		if( mCustomLayout != null ) 
			mCustomLayout.measure( childWidthSpec, childHeightSpec );
		
		//---- layout Indicator Views ----
		if( null != mIndicatorView) {
			mIndicatorView.measure( childWidthSpec, childHeightSpec );
		}
		
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int h = bottom - top;
		int w = right - left;
		
		//Fixed position. all layout is at L0 T0
		//---- layout Custom Layout ----
		if( mCustomLayout != null ) 
			mCustomLayout.layout( 0, 0, w, h );
		
		// The indicator, frame bounds and image rect update only when the bounds change; the
		// custom layer on every pass.
		if ( changed ) {
			//---- layout Indicator Views ----
			if( mIndicatorView != null ) 
				mIndicatorView.layout(0, 0, w, h );
			
			if (mDrawableBackground != null) {
                mDrawableBackground.setBounds(0, 0, w, h);
            }
			
			mImageRect.set(0, 0, w, h);
		}
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A missing, corrupt or expired image falls back to the default frame.
		if ( null != mDrawable && !mDrawable.isCorrupt() && !mDrawable.isTokenExpired()) {
			mDrawable.draw(canvas, mImageRect);
		} else {
			drawDefaultBackground(canvas);
		}
	}
	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the selector lies above them, and only while a click
		// listener is set.
		super.dispatchDraw(canvas);
		if ( this.hasOnClickListeners() ) {
			if (  mDrawableSelector != null )
				mDrawableSelector.draw(canvas);
		}
	}
	
	@Override
	public void setOnClickListener(OnClickListener l) {
		// Read before super.setOnClickListener, so this is the state before the call. Only adding
		// the first listener or removing the last one changes the background.
		final boolean hasClickListener = this.hasOnClickListeners();
		if ( hasClickListener ) {
			if ( l == null )
				setBackground(null);
		} else {
			if ( l != null ) {
				// Created once and reused for later listeners.
				if ( mDrawableSelector == null )
					mDrawableSelector = CustHtcStyleable.getDrawableGridViewSelector(getContext());
				setBackground(mDrawableSelector);
			}
		}
		super.setOnClickListener(l);
	}
	
	/**
	 * Subclasses may override this to draw their own placeholder.
	 */
	protected void drawDefaultBackground(Canvas canvas) {
		if( null != mDrawableBackground) 
			mDrawableBackground.draw(canvas);
	}
	
	@Override
	public void bindMedia(Context context, int position, GalleryMedia dataToBeBound, GalleryBitmapDrawable designatedDrawable) {
	}

	@Override
	public View getMainView() {
		return this;
	}

	@Override
	public int viewIdentity() {
		return -1;
	}

	@Override
	public void reset() {
		VIEW_MODE = IndicatorImage.INDICATOR_MODE.NORMAL;
		if ( null != mIndicatorView)
			mIndicatorView.resetAllState();
		setGalleryBitmapDrawable(null, false);
	}

	@Override
	public void removeFromParent() {
	}

	@Override
	public void onBitmapUpdate(GalleryMedia dataBinded, GalleryBitmapDrawable drawable) {
	}

	@Override
	public void onBitmapReleased() {
		setGalleryBitmapDrawable(null, false);
	}

	/**
     * IMPORTANT: this implementation manage the usage of GalleryBitmapDrawable for drawing. 
     * That means, once bounded by the view, this version of view is responsible to release it back.
     * 
     * @param bd
     * @param invalidate
     */
    public void setGalleryBitmapDrawable( GalleryBitmapDrawable bd, boolean invalidate ) {
        GalleryBitmapDrawable prev = null;
        // Passing the drawable already held does nothing. The new one is marked bound before the
        // previous one is released, so the view owns exactly one at a time.
        if ( mDrawable != bd ) { // belong to a different image.
            prev = mDrawable; // For later use
            mImageDirty = true;
            if ( null != bd ) {
                bd.setBound(true);	// Mark the new image as bound to this view
            }
            mDrawable = bd;
            if ( null != prev ) {
                prev.setBound(false);
            }
        }
        // With invalidate=false the repaint is postponed, not lost.
        if ( invalidate && mImageDirty ) {
            mImageDirty = false;
            invalidate();	//only invalidate view if set thumbnail to this instance already.
        }
    }

	@Override
	public void setPosition( int position ) {
		// Stored for subclasses only; this class never reads it.
		mPosition = position;
	}

	@Override
	public void setMode( IndicatorImage.INDICATOR_MODE mode ) {
		if ( VIEW_MODE != mode ) {
			VIEW_MODE = mode;
			if ( null != mIndicatorView ) {
				mIndicatorView.setViewMode(mode);
				mIndicatorView.invalidateIfDirty();
			}
		}
	}

	@Override
	public void setViewItemExtraInfo( Bundle viewItemExtraInfo ) {
		mViewItemExtraInfo = viewItemExtraInfo;
	}

	@Override
	public void setItemSelected( boolean isSelected ) {
		if ( null != mIndicatorView ) {
			mIndicatorView.setIsSelected( isSelected );
			mIndicatorView.invalidateIfDirty();
		}
	}

	@Override
	public void setFocused(boolean hasFocus) {
	}

	@Override
	public ViewGroup getCustomLayer() {
		ViewGroup customLayer = null;
		if( requestCustomLayer() ) {
			customLayer = mCustomLayout;
		}
		return customLayer;
	}
}
