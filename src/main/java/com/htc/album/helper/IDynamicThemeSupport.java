package com.htc.album.helper;

import android.graphics.drawable.Drawable;

/**
 * Interface of dynamic theme support comand and data.
 */
public interface IDynamicThemeSupport {

    /**
     * Get Drawable for actionbar (portrait)
     *
     * @return Drawable
     */
    public Drawable getBackgroundForActionBarPort();

    /**
     * Get Drawable for actionbar (landscape)
     *
     * @return Drawable
     */
    public Drawable getBackgroundForActionBarLand();

    /**
     * Get Drawable for staus bar
     *
     * @return Drawable
     */
    public Drawable getBackgroundForStatusBar();

    /**
     * Get Drawable for tab bar
     *
     * @return Drawable
     */
    public Drawable getBackgroundForTabBar(boolean isRecommend);

    /**
     * Get Color for Overlay
     *
     * @return Color ID
     */
    public int getColorForOverlay();

    /**
     * Get Color for Text Selection
     *
     * @return Color ID
     */
    public int getColorForTextSelection();

    /**
     * Get Color for Multiply
     *
     * @return Color ID
     */
    public int getColorForMultiply();

    /**
     * Get Color for Normal Category
     *
     * @return Color ID
     */
    public int getColorForNormalCategory();

    /**
     * Get Color for Light Category
     *
     * @return Color ID
     */
    public int getColorForLightCategory();
}
