package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.RelativeLayout;

import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ICustomLayer;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;

/**
 * 
 * An abstract implementation that shows indicator, image and some special state on grid view.
 *
 * <p> Provided information:
 * <ul>
 * 	<li>Indicator icons on image</li>
 * 	<li>Thumbnail image</li>
 * 	<li>Selected state</li>
 * </ul>
 * 
 * <p>Call reset() to return the view to its default state before reusing it.
  */
public abstract class SimpleGridLayout<INDICATOR_VIEW extends IndicatorImage> extends ViewGroup implements ICustomLayer, IItemLayoutBinder {
	
	/** Custom layer, a ViewGroup allow user/system to add components easily */
    protected RelativeLayout mCustomLayout = null;
    /** An Indicator View gives the ability to give the icon with the image itself */
    protected INDICATOR_VIEW mIndicatorView = null;
    /** An state which indicator view is used. */
	protected IndicatorImage.INDICATOR_MODE VIEW_MODE = IndicatorImage.INDICATOR_MODE.NORMAL;
    protected Bundle mViewItemExtraInfo = null;
    protected GalleryBitmapDrawable mDrawableImage = null;
    protected Drawable mDrawableBackground = null;
    protected Rect mImageRect = new Rect();
    /**
     * Records a change made with invalidate=false, so a later call with true still repaints.
     */
    private boolean mImageDirty = false;
	
	public SimpleGridLayout(Context context) {
		super(context);
		
		initDefaultComponents(context);
	}

	private void initDefaultComponents(Context context) {
		// A ViewGroup skips onDraw unless this is cleared. The image and frame are drawn there.
		this.setWillNotDraw(false);
		
		mDrawableBackground = context.getResources().getDrawable(CustSkinnable.getDrawable_CommonPhotoFrame());
			
		// Init the CustomLayer if need
		if( requestCustomLayer() ) {
			RelativeLayout.LayoutParams customLayoutParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			
			mCustomLayout = new RelativeLayout( context );
			addView( mCustomLayout, customLayoutParam );
		}
		
		
		// Init the indicator image
		mIndicatorView = createIndicatorImage(context);
		if( mIndicatorView != null ) {
			RelativeLayout.LayoutParams indicatorImagetParam = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			addView( mIndicatorView, indicatorImagetParam );
		}
		
		// Fill the whole list cell.
		AbsListView.LayoutParams mainLayoutParam = new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT );
		// Makes the item fill the whole list cell.
		this.setLayoutParams(mainLayoutParam);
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
		// Called from the constructor. An override runs before the subclass's own fields are
		// initialized, so it must not depend on them. The same applies to createIndicatorImage.
		return false;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if ( MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED ){
			// With no height constraint the cell becomes square; a width of 300 gives an exact
			// height of 300.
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
		if( mIndicatorView != null ) 
			mIndicatorView.measure(childWidthSpec, childHeightSpec );
		
		// Content measure spec need to fulfill our container ,means that the layout set to match parent.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(width, height );
	}
	
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int h = bottom - top;
		int w = right - left;
		
		//Fixed position. all layout is at L0 T0
		//---- layout Custom Layout ----
		if( mCustomLayout != null ) 
			mCustomLayout.layout( 0, 0, w, h );
		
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

    /**
     * IMPORTANT: this implementation manage the usage of GalleryBitmapDrawable for drawing. 
     * That means, once bounded by the view, this version of view is responsible to release it back.
     * 
     * @param bd
     * @param invalidate
     */
    public void setGalleryBitmapDrawable( GalleryBitmapDrawable bd, boolean invalidate ) {
        GalleryBitmapDrawable prev = null;
        // Passing the drawable already held changes nothing. The new one is marked bound before
        // the old one is released.
        if ( mDrawableImage != bd ) { // belong to a different image.
            prev = mDrawableImage; // For later use
            mImageDirty = true;
            mDrawableImage = bd;
            if ( mDrawableImage != null ) {
                mDrawableImage.setBound(true);	// Mark the new image as bound to this view
            }
            if ( prev != null ) {// if previous is exist, release it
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
	protected void onDraw( Canvas canvas ) {
		super.onDraw(canvas);
		if ( canvas == null )
			return;
		// The frame stands in for a missing, corrupt or expired image.
		if ( mDrawableImage == null || mDrawableImage.isCorrupt() || mDrawableImage.isTokenExpired() ) {
			if(null != mDrawableBackground)
				mDrawableBackground.draw(canvas);
		} else {
			mDrawableImage.draw(canvas, mImageRect);
		}
	}
	@Override
	public void removeFromParent() {
	}

	@Override
	public void bindMedia(Context context, int position,
			GalleryMedia dataToBeBound, GalleryBitmapDrawable designatedDrawable) {
	
	}

	@Override
	public View getMainView() {
		return this;
	}
	
	@Override
	public void reset(){
		VIEW_MODE = IndicatorImage.INDICATOR_MODE.NORMAL;
		if ( null != mIndicatorView ) {
			mIndicatorView.resetAllState();
		}
		// Releases any held drawable without repainting.
		setGalleryBitmapDrawable(null, false);
	}

	@Override
	public int viewIdentity() {
		return -1;
	}

	/**
	 * Reset the state, because the thumbnail is recycled!
	 */
	@Override
	public void onBitmapReleased() {
		setGalleryBitmapDrawable(null, false);
	}

	@Override
	public void setMode( IndicatorImage.INDICATOR_MODE mode ) {
		// Setting the same mode again is a no-op. The indicator repaints only if it reports itself
		// dirty.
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
	public void onBitmapUpdate(GalleryMedia dataBinded,
			GalleryBitmapDrawable drawable) {
	}

	@Override
	public void setPosition(int position) {
	}

	@Override
	public void setFocused(boolean hasFocus) {
	}

	@Override
	public ViewGroup getCustomLayer() {
		ViewGroup customLayer = null;
		// Null whenever no custom layer was requested, even if one was created.
		if( requestCustomLayer() ) {
			customLayer = mCustomLayout;
		}
		return customLayer;
	}
}
