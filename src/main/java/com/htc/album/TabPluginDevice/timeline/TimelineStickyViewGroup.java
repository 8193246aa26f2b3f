/*
 * Wraps one grid item view and reserves room above it for a sticky menu bar. onMeasure sizes the
 * wrapper to the given width and a child height of width times the height ratio, measures the
 * child at exactly that height, then adds the menu height reported by the callback. onLayout
 * places the child below that bar. Binder calls are forwarded to the wrapped item. bindMedia also
 * marks the layout stale when the callback's menu height differs from the one used in the last
 * measure.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.widget.IndicatorImage;
import com.htc.sunny2.widget2d.interfaces.ICustomLayer;
import com.htc.sunny2.widget2d.interfaces.IItemLayoutBinder;
import com.htc.sunny2.widget2d.interfaces.IStickyMenuCallback;

public class TimelineStickyViewGroup extends ViewGroup implements ICustomLayer, IItemLayoutBinder {
    
    private IStickyMenuCallback mStickyMenuCallback = null;
    private IItemLayoutBinder mGridItem = null;
    /**
     * Child height as a fraction of width; 1.0 gives a square item.
     */
    private float mHeightRatio = 1.0f;
    /**
     * Menu bar height from the last measure; -1 until the first measure, which makes bindMedia
     * skip its comparison.
     */
    private int mStickyBarHeight = -1;
    
    public TimelineStickyViewGroup(final Context context, IItemLayoutBinder itemBinder, final IStickyMenuCallback stickyMenuCallback) {
        super(context);
        mGridItem = itemBinder;
        mStickyMenuCallback = stickyMenuCallback;
        if (itemBinder != null) {
            addView(itemBinder.getMainView());
        }
        // Takes the wrapper out of focus traversal and the accessibility tree.
        disableTalkBackEvent();
    }

    public void setHeightRatio(float heightratio) {
        mHeightRatio = heightratio;
    }
    
    private void disableTalkBackEvent() {
        setFocusable(false);
        if (getImportantForAccessibility() != View.IMPORTANT_FOR_ACCESSIBILITY_NO) {
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // E.g. width 300 and ratio 0.75 give a 225 px child; with a 48 px menu the wrapper
        // measures 300 by 273.
        int height = (int)(width * mHeightRatio);
        if (mGridItem != null) {
            // The child gets the parent's width spec unchanged.
            int childWidthMeasureSpec = widthMeasureSpec;
            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
            mGridItem.getMainView().measure(childWidthMeasureSpec, childHeightMeasureSpec);
        }
        if (mStickyMenuCallback != null) {
            mStickyBarHeight = mStickyMenuCallback.getMenuHeight();
            height += mStickyBarHeight;
        } else {
            // With no callback there is no bar, so the child sits at the top.
            mStickyBarHeight = 0;
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if (mGridItem != null) {
            int height = bottom - top;
            int width = right - left;

            // The child starts below the bar and ends at the wrapper's bottom, so a 48 px bar in a
            // 273 px wrapper gives it 48 to 273, matching its measured 225 px.
            int newTop = mStickyBarHeight; 
            mGridItem.getMainView().layout(0, newTop, width, height);
        }
    }

    @Override
    public void bindMedia(final Context context, final int position, final GalleryMedia media,
                          final GalleryBitmapDrawable defaultDrawable) {
        if (mGridItem != null) {
            mGridItem.bindMedia(context, position, media, defaultDrawable);
        }
        // forceLayout only flags this view for a new layout; it does not schedule a pass itself.
        if (mStickyMenuCallback != null && -1 != mStickyBarHeight) {
            int menuHeight = mStickyMenuCallback.getMenuHeight();
            if (menuHeight != mStickyBarHeight) {
                forceLayout();
            }
        }
    }
    
    @Override
    public ViewGroup getCustomLayer() {
        // Exposes the wrapped item's custom layer when it has one, otherwise null.
        return (mGridItem != null && mGridItem instanceof ICustomLayer) ? ((ICustomLayer)mGridItem).getCustomLayer() : null;
    }

    @Override
    public void removeFromParent() {
        if (mGridItem != null) {
            mGridItem.removeFromParent();
        }
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        return 1;
    }

    @Override
    public void onBitmapReleased() {
        if (mGridItem != null) {
            mGridItem.onBitmapReleased();
        }
    }

    @Override
    public void reset() {
        if (mGridItem != null) {
            mGridItem.reset();
        }
    }

    @Override
    public void onBitmapUpdate(GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
        if (mGridItem != null) {
            mGridItem.onBitmapUpdate(media, bitmapDrawable);
        }
    }

    @Override
    public void setPosition(int position) {
        if (mGridItem != null) {
            mGridItem.setPosition(position);
        }
    }

    @Override
    public void setMode(IndicatorImage.INDICATOR_MODE mode) {
        if (mGridItem != null) {
            mGridItem.setMode(mode);
        }
    }

    @Override
    public void setViewItemExtraInfo(Bundle viewItemExtraInfo) {
        if (mGridItem != null) {
            mGridItem.setViewItemExtraInfo(viewItemExtraInfo);
        }
    }

    @Override
    public void setItemSelected(boolean isSelected) {
        if (mGridItem != null) {
            mGridItem.setItemSelected(isSelected);
        }
    }

    @Override
    public void setFocused(boolean isFocused) {
        if (mGridItem != null) {
            mGridItem.setFocused(isFocused);
        }
    }
}
