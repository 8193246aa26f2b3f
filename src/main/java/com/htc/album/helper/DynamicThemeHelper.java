/*
 * Supplies theme colors and bar background drawables. Each value is read lazily from the theme of
 * a weakly held context and then cached in a field. A cached color of 0 counts as not loaded, so a
 * color that resolves to 0 is looked up again on each call. reset empties every cache so that the
 * next getters read the theme again. On API 24 and later, when the display density differs from
 * the device's stable density, textured backgrounds give way to a flat multiply color, or to null
 * for the tab bar.
 */
package com.htc.album.helper;

import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;
import com.htc.lib1.cc.util.HtcCommonUtil;

import java.lang.ref.WeakReference;

public class DynamicThemeHelper implements IDynamicThemeSupport {
    private static final String TAG = "DynamicThemeHelper";
    /**
     * A weak reference keeps the helper from holding the context alive. Once the context is
     * collected, getColor yields 0 and getTexture yields null.
     */
    private WeakReference<ContextThemeWrapper> mContextRef = null;
    /**
     * In these color caches, 0 means not yet loaded.
     */
    private int mColorCategoryLight = 0;
    private int mColorCategory = 0;
    private int mColorMultiply = 0;
    private int mColorOverlay = 0;
    private int mColorTextSelection = 0;

    private Drawable mTextureActionBarBackground = null;
    private Drawable mTextureStatusBarBackground = null;
    private Drawable mTextureTabBarBackground = null;

    public DynamicThemeHelper(ContextThemeWrapper context) {
        mContextRef = new WeakReference<ContextThemeWrapper>(context);
    }

    @Override
    public int getColorForLightCategory()
    {
        // If getColor returns 0 because no context is available, that 0 is stored and the next
        // call tries again.
        if (mColorCategoryLight == 0) {
            mColorCategoryLight = getColor(R.styleable.ThemeColor_light_category_color);
        }
        return mColorCategoryLight;
    }

    @Override
    public int getColorForNormalCategory() {
        if (mColorCategory == 0) {
            mColorCategory = getColor(R.styleable.ThemeColor_category_color);
        }
        return mColorCategory;
    }

    @Override
    public int getColorForMultiply() {
        if (mColorMultiply == 0) {
            mColorMultiply = getColor(R.styleable.ThemeColor_multiply_color);
        }
        return mColorMultiply;
    }

    @Override
    public int getColorForOverlay() {
        if (mColorOverlay == 0) {
            mColorOverlay = getColor(R.styleable.ThemeColor_overlay_color);
        }
        return mColorOverlay;
    }

    @Override
    public int getColorForTextSelection() {
        if (mColorTextSelection == 0) {
            mColorTextSelection = getColor(R.styleable.ThemeColor_text_selection_color);
        }
        return mColorTextSelection;
    }

    /**
     * Resolves the attribute from the live context through the theme library. If the reference or
     * the context is gone, it logs and returns 0.
     */
    private int getColor(int colorStyle)
    {
        int color = 0;
        if (mContextRef != null)
        {
            ContextThemeWrapper context = mContextRef.get();
            if (context != null)
            {
                color = HtcCommonUtil.getCommonThemeColor(context, colorStyle);
                return color;
            }
        }
        com.htc.album.AlbumUtility.Log.w2(TAG, "[HTCAlbum][DynamicThemeHelper][getColor]No context, style: ", colorStyle);
        return color;
    }
    
    /**
     * Shares the header texture cache with nothing else. The tab bar caches its own copy even when
     * it uses the same attribute.
     */
    private Drawable getTextureForActionBarBackground() {
        if (mTextureActionBarBackground == null) {
            mTextureActionBarBackground = getTexture(R.styleable.CommonTexture_android_headerBackground);
        }
        return mTextureActionBarBackground;
    }

    @Override
    public Drawable getBackgroundForActionBarPort()
    {
        Drawable backgroundDrawable = null;
        if (!isDensityDefault())
        {
            backgroundDrawable = new ColorDrawable(getColorForMultiply());
        }
        else
        {
            backgroundDrawable = getTextureForActionBarBackground();
            if (backgroundDrawable == null)
                backgroundDrawable = new ColorDrawable(getColorForMultiply());
        }
        return backgroundDrawable;
    }
    
    @Override
    public Drawable getBackgroundForActionBarLand() {
        return new ColorDrawable(getColorForMultiply());
    }
    
    @Override
    public Drawable getBackgroundForStatusBar() {
        Drawable backgroundDrawable = null;
        if (!isDensityDefault())
        {
            backgroundDrawable = new ColorDrawable(getColorForMultiply());
        }
        else
        {
            if (mTextureStatusBarBackground == null) {
                mTextureStatusBarBackground = getTexture(R.styleable.CommonTexture_android_windowBackground);
            }
            backgroundDrawable = mTextureStatusBarBackground;
        }    	
        return backgroundDrawable;
    }
    
    @Override
    public Drawable getBackgroundForTabBar(boolean blend) {
        Drawable drawable = null;
        
        if (!isDensityDefault()) // use default blend
        {
            drawable = null;
        }
        else
        {
            if (mTextureTabBarBackground == null)
            {
                if (blend)
                    mTextureTabBarBackground = getTexture(R.styleable.CommonTexture_android_headerBackground);
                else
                    mTextureTabBarBackground = getTexture(R.styleable.CommonTexture_android_panelBackground);
            }
            drawable = mTextureTabBarBackground;
        }
        
        return drawable;
    }    
    
    /**
     * Call this after the context's theme changes so that later getters read the new values
     * instead of the cached ones.
     */
    public void reset()
    {
        mColorCategoryLight = 0;
        mColorCategory = 0; 
        mColorMultiply = 0;
        mColorOverlay = 0;
        mColorTextSelection = 0;
        mTextureActionBarBackground = null;
        mTextureStatusBarBackground = null;
        mTextureTabBarBackground = null;
    }
    
	private Drawable getTexture(int style) {
        if (mContextRef != null)
        {
            ContextThemeWrapper context = mContextRef.get();
            if (context != null)
            {
                Drawable drawable = HtcCommonUtil.getCommonThemeTexture(context, style);
                return drawable;
            }
        }
        com.htc.album.AlbumUtility.Log.w2(TAG, "[HTCAlbum][DynamicThemeHelper][getTexture]No context, style: ", style);
        return null; 
    }
    
	/**
	 * On API 24 and later, this compares DENSITY_DEVICE_STABLE with the system's current
	 * densityDpi; any difference, as after a change to the display size setting, means the density
	 * is not default. Below API 24 it is always true.
	 */
	private static boolean isDensityDefault() {
	    		    
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
	        
            Resources.getSystem().getDisplayMetrics();
            int DENSITY_STABLE = DisplayMetrics.DENSITY_DEVICE_STABLE;
            int DENSITY_CURRENT = Resources.getSystem().getDisplayMetrics().densityDpi;
            
            if (DENSITY_STABLE != DENSITY_CURRENT)
            {
                return false;
            }
	    }  
	    return true;
	}
}
