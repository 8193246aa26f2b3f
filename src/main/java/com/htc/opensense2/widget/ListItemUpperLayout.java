/*
 * Draws one list item's upper layer in dispatchDraw: a gradient pinned to the bottom edge, an
 * optional type indicator, and up to two text StaticLayouts. setText builds the text layouts using
 * ListItemUtil paints and a width budget. setType and onLayout place the indicator and the text
 * origins through ListItemUtil.getCoordinates, which needs a nonzero height. onSizeChanged forces
 * the text layouts to be rebuilt. mIsDirty gates the overridden invalidate so that a redraw
 * follows only a text change.
 */
package com.htc.opensense2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.opensense2.album.util.ListItemUtil;

/**
 * Upper layer of a list item. Draws the gradient background, the type
 * indicator (smart folder / cloud folder) and the primary and secondary text.
 * The text layouts are rebuilt automatically if the view's size changed.
 */
public class ListItemUpperLayout extends ViewGroup {
	/**
	 * Set by setText when either text changes and cleared by the overridden invalidate; while it
	 * is false, invalidate() does nothing.
	 */
	private boolean mIsDirty = false;
	private String mPrimaryText = null;
	private String mSecondaryText = null;
	private StaticLayout mPrimaryTextLayout = null;
	private StaticLayout mSecondaryTextLayout = null;
	private Point mPrimaryTextStartPoint = new Point();
	private Point mSecondaryTextStartPoint = new Point();
    /**
     * Added to the primary text's y when there is no secondary layout, so the primary text moves
     * down into the secondary slot.
     */
    private int mSecondaryTextHeight = 0;
    /**
     * Width subtracted from the list item width in setText to get the width at which text is
     * ellipsized.
     */
    private int mNoTextWidth = 0;
    private Drawable mDrawableUpperBackground = null;
    private boolean mEnableFooterShadow = false;
    /**
     * 1 selects the smart-folder indicator and 2 the cloud-folder one; any other value draws no
     * indicator.
     */
    private int mType = 0;
    private Drawable mDrawableSmartFolder = null;
    private Drawable mDrawableCloudFolder = null;
    /**
     * When true, the secondary text wraps at the text width limit instead of being cut to one
     * ellipsized line; it is also passed to getCoordinates.
     */
    private boolean mEnableMultilinedSecondaryText = false;
    /**
     * init reads this during construction, so only its initial value affects mNoTextWidth.
     */
    private boolean mEnableContextMenu = true;

    /**
	 * Create a new instance
	 * 
	 * @param context
	 */
	public ListItemUpperLayout(Context context) {
		super(context);
		init(context);
	}
	
	
	/**
	 * Takes effect only at the next onLayout call with changed set, because the background bounds
	 * are computed there.
	 */
	public void enableFooterShadow(boolean b) {
	    mEnableFooterShadow = b;
	}

	/**
	 * A configuration method used to initialize variables and base conditions.
	 * 
	 * @param context
	 *      - the application context
	 */
	private void init(Context context) {
	    // With a null context, mNoTextWidth stays 0 and there is no background, so dispatchDraw
	    // skips the gradient.
	    if (null == context) {
	        Log.w("ListItemUpperLayout", "[ListItemUpperLayout][init] : context null");
            return;
	    }

	    if (mEnableContextMenu) {
            // For example, with M1 = 16 and a 48 touch area, 64 pixels are reserved; without the
            // context menu it would be 32.
            mNoTextWidth = LayoutConstants.getDimenM1(context) + LayoutConstants.getParamsListItemContextMenuTouchArea(context);
        } else {
            mNoTextWidth = LayoutConstants.getDimenM1(context) * 2;
        }
        mDrawableUpperBackground = context.getResources().getDrawable(R.drawable.common_feed_gradient);
	}
	
	public void setType(int type) {
	    // Only a real change of type triggers placement; each indicator drawable is loaded on
	    // first use and then reused.
	    if (mType != type) {
	        mType = type;
	        setupLayout();
	    }
	}
	
	private void setupLayout() {
	    Context context = getContext();
	    // Before the first layout the height is 0, so placement waits until onLayout calls this
	    // again with real bounds.
	    if (null == context || 0 == getHeight()) {
	        return;
	    }
        ListItemUtil.Coordinates coordinates = ListItemUtil.getCoordinates(context, getWidth(), getHeight(), mType, mEnableMultilinedSecondaryText, mSecondaryText);
        mPrimaryTextStartPoint.x = coordinates.mPrimaryTextX;
        // The text y is shifted by the difference between the ascent and top values from
        // coordinates, because a StaticLayout draws from its top line.
        mPrimaryTextStartPoint.y = coordinates.mPrimaryTextY + (coordinates.mPrimaryTextDateAscent - coordinates.mPrimaryTop);
        mSecondaryTextStartPoint.x = coordinates.mSecondaryTextX;
        mSecondaryTextStartPoint.y = coordinates.mSecondaryTextY + (coordinates.mSecondaryTextDateAscent - coordinates.mSecondaryTop);
        mSecondaryTextHeight = coordinates.mSecondaryTextHeight;
        if (1 == mType) {
            if (null == mDrawableSmartFolder) {
                mDrawableSmartFolder = context.getResources().getDrawable(CustSkinnable.indicatorVirtualAlbum());
            }
            mDrawableSmartFolder.setBounds(coordinates.mIndicatorRect);
        } else if (2 == mType) {
            if (null == mDrawableCloudFolder) {
                mDrawableCloudFolder = context.getResources().getDrawable(CustSkinnable.indicatorServiceTagAlbum());
            }
            mDrawableCloudFolder.setBounds(coordinates.mIndicatorRect);
        }
	}


	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Accepts the parent's sizes whatever the mode; no children are measured because
		// everything is drawn here.
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);

		setMeasuredDimension(w, h);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Coordinates and background bounds are recomputed only when the bounds changed.
        if (changed) {
            setupLayout();

            // measure the background size
            if (null == mDrawableUpperBackground) {
                return;
            }
            final int w = right - left;
            final int h = bottom - top;
            // The gradient is anchored to the bottom. For example, with h = 300 and a 100-pixel
            // gradient height, the bounds run from y = 200 to 300.
            if (mEnableFooterShadow) {
                int footerBarHeight = LayoutConstants.getHtcFooterHeightPort(getContext());
                mDrawableUpperBackground.setBounds(0, h - footerBarHeight, w, h);
            } else {
                int drawableHeight = mDrawableUpperBackground.getMinimumHeight();
                mDrawableUpperBackground.setBounds(0, h - drawableHeight, w, h);
            }
        }
	}

	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		
		if(w != oldw || h != oldh){
			// Passing true rebuilds every non-null text even if it is unchanged. The width limit
			// comes from LayoutConstants, not from w.
			setText(mPrimaryText, mSecondaryText, true);
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
	    // 1. draw upper background
        if (null != mDrawableUpperBackground) {
            mDrawableUpperBackground.draw(canvas);
        }
        // 2. draw type image
        if (1 == mType) {
            if (null != mDrawableSmartFolder) {
                mDrawableSmartFolder.draw(canvas);
            }
        } else if (2 == mType) {
            if (null != mDrawableCloudFolder) {
                mDrawableCloudFolder.draw(canvas);
            }
        }
        // 3. draw primary text
		if(mPrimaryTextLayout != null){
			canvas.save();
			if (null == mSecondaryTextLayout) {
				canvas.translate(mPrimaryTextStartPoint.x, mPrimaryTextStartPoint.y + mSecondaryTextHeight);
			} else {
				canvas.translate(mPrimaryTextStartPoint.x, mPrimaryTextStartPoint.y);
			}
			mPrimaryTextLayout.draw(canvas);
			canvas.restore();
		}
		// 4. draw secondary text
		if(mSecondaryTextLayout != null){
			canvas.save();
			canvas.translate(mSecondaryTextStartPoint.x, mSecondaryTextStartPoint.y);
			mSecondaryTextLayout.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Setting up the texts that need to be rendered on the layer.
	 * 
	 * @param primaryText
	 *            - the primary text
	 * @param secondaryText
	 *            - the secondary text
	 */
	public void setText(String primaryText, String secondaryText) {
		setText(primaryText, secondaryText, false);
	}
	
	/**
	 * A text is rebuilt when it differs from the stored one (by reference or by equals), or when a
	 * size change forces it and the text is non-null.
	 */
	private void setText(String primaryText, String secondaryText, boolean isViewSizeChanged){
		int w = LayoutConstants.getParamsListItemWidth(getContext());
		// For example, an item width of 720 with 64 reserved gives an ellipsize width of 656.
		int textMaxWidth = w - mNoTextWidth;
		if ((isViewSizeChanged && null != primaryText)
		        || primaryText != mPrimaryText || (null != mPrimaryText && !mPrimaryText.equals(primaryText))) {
			mPrimaryText = primaryText;
			mIsDirty = true;
			
			if (mPrimaryText != null){
				final TextPaint textPaint = ListItemUtil.getListPrimaryPaint(getContext());
				final int actual_width = (int) Math.ceil(Layout.getDesiredWidth(mPrimaryText, textPaint));
				// The layout width is the natural text width rounded up. TruncateAt.END with
				// textMaxWidth cuts longer text to one line ending in an ellipsis.
				mPrimaryTextLayout = new StaticLayout(mPrimaryText, 0, mPrimaryText.length(), textPaint, actual_width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false, TextUtils.TruncateAt.END, textMaxWidth);
			}else{
				mPrimaryTextLayout = null;
			}
        }
		if ((isViewSizeChanged && null != secondaryText)
		        || secondaryText != mSecondaryText || (null != mSecondaryText && !mSecondaryText.equals(secondaryText))) {
            mSecondaryText = secondaryText;
            mIsDirty = true;
            
            if (mSecondaryText != null) {
                final TextPaint textPaint = ListItemUtil.getListSecondaryPaint(getContext());
                final int actual_width = (int) Math.ceil(Layout.getDesiredWidth(mSecondaryText, textPaint));
                if (mEnableMultilinedSecondaryText) {
                    // The multiline form wraps at textMaxWidth and is not ellipsized.
                    mSecondaryTextLayout = new StaticLayout(mSecondaryText, 0, mSecondaryText.length(), textPaint,
                            textMaxWidth, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
                } else {
                    mSecondaryTextLayout = new StaticLayout(mSecondaryText, 0, mSecondaryText.length(), textPaint,
                            actual_width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false, TextUtils.TruncateAt.END,
                            textMaxWidth);
                }
            } else {
                mSecondaryTextLayout = null;
            }
        }
		// Through the override, this repaints only if a text actually changed above.
		invalidate();
	}
	
	/**
	 * Clears the texts and layouts without invalidating or touching mIsDirty. Because the stored
	 * texts are null, the next non-null setText rebuilds its layout.
	 */
	public void reset() {
		mPrimaryText = null;
		mSecondaryText = null;
		mPrimaryTextLayout = null;
		mSecondaryTextLayout = null;
	}
	
	@Override
	public void invalidate() {
		// Any invalidate() call repaints only after setText has marked a change; otherwise it is
		// dropped.
		if(true == mIsDirty){
			mIsDirty = false;
			super.invalidate();
		}
	}
}
