package com.htc.album.AlbumCommon;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.util.TypedValue;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.opensense2.album.AlbumCommon.Constants;

/**
 * General UI layout parameters
 */
public class LayoutConstants {
    /**
     * Every value here lives in a static field that is filled on first use and shared across the
     * process. Fields that start at -1 count any value of 0 or more as computed, so a 0 from a
     * failed lookup stays cached. Fields that start at 0 count 0 as not yet computed, so they
     * retry on every call until a nonzero value comes back.
     */
    private static final String TAG = "LayoutConstants";

    public static int GRIDVIEW_CACHE_PAGE_SIZE = 5;
    public static int FOLDER_CACHE_PAGE_SIZE = 3;
    public static int FOLDER_ON_SCREEN_SIZE = 8;
    public static int TIMELINE_CACHE_PAGE_SIZE = 3;
    public static int COLLECTION_SELECTOR_CACHE_PAGE_SIZE= 3;
    public static int COLLECTION_SELECTOR_ON_SCREEN_SIZE = 10;
    private static int mCommonGridSpacing = 0;
    private static int mAlbumAllTabGridWidthPort = 0;
    private static int mAlbumAllTabGridWidthLand = 0;
    private static int mAlbumAllTabWithFooterGridWidthLand = 0;
    private static int mAlbumAllTabGridWidthMax = 0;
    /**
     * Three-state cache: -1 means not yet determined, 0 means false, 1 means true.
     */
    private static int mHasNavigationBar = -1;
    private static int mListItemButtonTouchArea = 0;
    /**
     * Same three-state convention as mHasNavigationBar.
     */
    private static int mIsFullHDOrHigher = -1;
    private static int mDrawerMarginThreshold = 0;
    private static int mM1 = -1;
    private static int mM2 = -1;
    private static int mM3 = -1;
    private static int mM4 = -1;
    private static int mM5 = -1;
    private static int mM6 = -1;
    private static int mDensityDpi = -1;
    /**
     * The screen-size getters return this on failure, so callers get 0 rather than null and cannot
     * tell a failure from a zero size.
     */
    private final static int POINT_SCREEN_SIZE_ERROR = 0;

    private static int mListItemWidthLand = -1;
    private static int mListItemWidthPort = -1;
    private static int mListItemHeightLand = -1;
    private static int mListItemHeightPort = -1;
    
    private static int mTimelineHighlightItemHeightPort = -1;
    private static int mTimelineHighlightItemWidthLand  = -1;
    private static int mTimelineHighlightItemHeightLand = -1;

    private static int mScrollViewThumbnailSidePort = -1;
    private static int mScrollViewThumbnailSideLand = -1;

    private static int mThumbnailZeroButtonWidth = 0;
    private static int mFooterHeightLand = 0;
    private static int mFooterHeightPort = 0;
    private static int HEADER_GRID_VIEW_HEAD_HEIGHT_PORT = 0;

    public static int getInteger(Resources resources, int id) {
        // Returns 0 both for null resources and for a missing id, so a result of 0 cannot be told
        // apart from a stored zero.
        int reault = 0;
        if (resources == null) {
            Log.w(TAG, "[LayoutConstants][getInteger]Resources null!");
        } else {
            try {
                reault = resources.getInteger(id);
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "[LayoutConstants][getInteger] Resource.NotFoundException: " + id);
            }
        }
        return reault;
    }

    public static float getFloat(Resources resources, int id) {
        float result = 0;
        if (resources == null) {
            Log.w(TAG, "[LayoutConstants][getFloat]Resources null!");
        } else {
            try {
                // The value is stored as a string resource and parsed here. It returns 0 for null
                // resources or a missing id.
                result = Float.parseFloat(resources.getString(id));
            } catch (Resources.NotFoundException e) {
                Log.w(TAG, "[LayoutConstants][getFloat] Resource.NotFoundException: " + id);
            }
        }
        return result;
    }

    /**
     * Get the value whether screen resolution is full HD or higher.
     * @param context Context
     */
    public static boolean isFULLHDOrHigher(final Context context) {
        boolean bIsFULLHDOrHigher = false;

        // Only a successful size read is cached. If the size cannot be read, the call returns
        // false and the next call tries again.
        if (mIsFullHDOrHigher != -1) {
            bIsFULLHDOrHigher = (mIsFullHDOrHigher == 1);
        } else {
            int screenLongSide = 0, screenShortSide = 0;
            Point ptScreenSize = getRealScreenDisplayDimension(context);

            //Compare screen resolution
            if (ptScreenSize == null) {
                Log.w(TAG, "[isFULLHDOrHigher]can't get screen size");
                bIsFULLHDOrHigher = false; //Give the default value
            } else {
                // Comparing sides instead of x and y makes the result independent of orientation.
                // Both 1080 x 1920 and 1920 x 1080 qualify; 1080 x 1800 does not. The real size,
                // which includes any navigation bar area, is used.
                screenLongSide = (ptScreenSize.x > ptScreenSize.y) ? ptScreenSize.x : ptScreenSize.y;
                screenShortSide = (ptScreenSize.x > ptScreenSize.y) ? ptScreenSize.y : ptScreenSize.x;

                if (screenLongSide >= 1920 && screenShortSide >= 1080) {
                    mIsFullHDOrHigher = 1;
                } else {
                    mIsFullHDOrHigher = 0;
                }

                if (Constants.DEBUG) {
                    Log.d(TAG, "[isFULLHDOrHigher] screenLongSide = " + screenLongSide + ", screenShortSide = " + screenShortSide);
                }
                bIsFULLHDOrHigher = (mIsFullHDOrHigher == 1);
            }
        }
        return bIsFULLHDOrHigher;
    }

    /**
     * Get a dimension resource value of even number, adjusted from the received
     * str. For example, I'll return 4 for 3.2 if I received
     * @param context
     * @param dimenIdRes
     * @return
     */
    public static int getAdjustedEvenDimen(Context context, int dimenIdRes) {
        int dimensionPixelSize = 0;
        float fTmp = 0;
        
        if (null != context) {
            try {
                // getDimension is used rather than getDimensionPixelSize so that the even rounding
                // works on the unrounded pixel value.
                fTmp = context.getResources().getDimension(dimenIdRes);
            } catch (Resources.NotFoundException e) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "[HTCAlbum][LayoutConstants][getAdjustedEvenDimen] Resources.NotFoundException: " + dimenIdRes);
                }
            }
            
            // A missing resource, a null context and a zero dimension all give 0.
            if (0 != fTmp) {
                dimensionPixelSize = adjustUIDimenToEven(fTmp);
            }
        }
        return dimensionPixelSize;
    }

    private static int adjustUIDimenToEven(float f) {
        // Rounds to the nearest even integer, and a remainder of exactly 1 rounds up. For example,
        // 3.2 has remainder 1.2 and becomes 4, 4.6 has remainder 0.6 and becomes 4, and 5.0
        // becomes 6.
        float f2 = 0.0f;
        // Java's float remainder keeps the sign of the dividend. So -3.2 gives a remainder of -1.2
        // and becomes -2.
        float f3 = f % 2.0f;

        if (f3 >= 1.0f) {
            f2 = f - f3 + 2.0f;
        } else {
            f2 = f - f3;
        }
        // Any positive value below 1 would round down to 0, so it is forced to 2 instead; for
        // example, 0.4 gives 2. An input of exactly 0 still returns 0.
        if (0 == f2 && f3 > 0) {
            f2 = 2;
        }

        return (int) f2;

    }

    private static int getDimen(Context context, int dimenIdRes) {
        int dimensionPixelSize = 0;
        if (null != context) {
            try {
                // getDimensionPixelSize rounds to whole pixels. It returns 0 for a null context or
                // a missing resource.
                dimensionPixelSize = context.getResources().getDimensionPixelSize(dimenIdRes);
            } catch (Resources.NotFoundException e) {
                if (Constants.DEBUG) {
                    Log.d(TAG, "[HTCAlbum][LayoutConstants][getDimen] Resources.NotFoundException: " + dimenIdRes);
                }
            }
        }
        return dimensionPixelSize;
    }

    public static int getDimenM1(Context context) {
        // The value is cached on the first call. A failed lookup returns 0, which is not below 0,
        // so that 0 stays cached for good.
        if (mM1 < 0) {
            mM1 = getDimen(context, R.dimen.gallery_M1);
        }
        return mM1;
    }

    public static int getDimenM2(Context context) {
        if (mM2 < 0) {
            mM2 = getDimen(context, R.dimen.gallery_M2);
        }
        return mM2;
    }

    public static int getDimenM3(Context context) {
        if (mM3 < 0) {
            mM3 = getDimen(context, R.dimen.gallery_M3);
        }
        return mM3;
    }

    public static int getDimenM5(Context context) {
        if (mM5 < 0) {
            mM5 = getDimen(context, R.dimen.gallery_M5);
        }
        return mM5;
    }

    public static int getDimenM6(Context context) {
        if (mM6 < 0) {
            mM6 = getDimen(context, R.dimen.gallery_M6);
        }
        return mM6;
    }

    public static int getFullscreenItemInterval(Context context) {
        return getDimen(context, R.dimen.gallery_fullscreen_item_interval);
    }

    public static int getSeparatorHeight(Context context) {
        // Rounded to an even number of pixels.
        return getAdjustedEvenDimen(context, R.dimen.gallery_height_of_separator);
    }

    public static int getDrmThumbnailSize(Context context) {
        // The grid width for the current orientation, without a footer.
        return getAlbumAllTabGridWidth(context);
    }

    public static int getSystemBarHeightDimen(Context context) {
        return getDimen(context, R.dimen.gallery_system_bar_height);
    }

    public static int getSqrThumbnailSize(Context context) {
        return getAdjustedEvenDimen(context, R.dimen.gallery_sqr_thumbnail_size);
    }

    public static int getPlaybackFooterRimbuttonSize(Context context) {
        return getAdjustedEvenDimen(context, R.dimen.gallery_playback_footer_rimbutton_size);
    }

    public static int getPlaybackFooterMiddleRimbuttonSize(Context context) {
        return getAdjustedEvenDimen(context, R.dimen.gallery_playback_footer_middle_rimbutton_size);
    }

    public static int getContinuousShotVerticalMargin(Context context) {
        return getDimen(context, R.dimen.gallery_continuous_shot_vertical_margin);
    }

    public static int getContinuousShotHorizontalMargin(Context context) {
        return getDimen(context, R.dimen.gallery_continuous_shot_horizontal_margin);
    }

    public static int getContinuousShotTopDivider(Context context) {
        return getDimen(context, R.dimen.gallery_continuous_shot_top_divider);
    }

    public static int getContinuousShotPadding(Context context) {
        return getDimen(context, R.dimen.gallery_continuous_shot_padding);
    }

    public static int getContinuousShotDimensionGrid(Context context) {
        // The even grid size minus two divider heights.
        return getAdjustedEvenDimen(context, R.dimen.gallery_continuous_shot_dimension_grid) - getDimen(context,
                R.dimen.gallery_height_of_divider) * 2;
    }

    public static int getContinuousShotItemWidth(Context context) {
        // The grid, plus padding on both sides, plus one horizontal margin.
        return getContinuousShotDimensionGrid(context) + getContinuousShotPadding(context) * 2
                + getContinuousShotHorizontalMargin(context);
    }

    public static int getContinuousShotIndicatorWidth(Context context) {
        return getAdjustedEvenDimen(context, R.dimen.gallery_continuous_shot_indicator_width) + getDimen(context,
                R.dimen.gallery_M3x2);
    }

    public static int getCacheManagerMaxMemBufferListview(Context context) {
        // context must not be null, because it is dereferenced directly.
        return getInteger(context.getResources(), R.integer.gallery_cache_manager_max_mem_buffer_listview);
    }

    /**
     * Used for List item builder (item_params.xml)
     * 
     * @param context
     */
    public static void updateParamsListItems(Context context) {
        // When density changes, this clears only the list, timeline highlight and scroll-view
        // thumbnail caches. Grid widths, footer heights, the M dimensions, grid spacing, the touch
        // area, the drawer threshold and the header head height all keep their old values.
        // mDensityDpi starts at -1, so the first call with a valid context always clears.
        if (null != context && null != context.getResources() && null != context.getResources().getConfiguration()) {
            int densityDpi = context.getResources().getConfiguration().densityDpi;
            if (mDensityDpi != densityDpi) {
                Log.i(TAG, "[updateParamsListItems] dpi changed from " + mDensityDpi + " to " + densityDpi);
                mListItemWidthLand = -1;
                mListItemWidthPort = -1;
                mListItemHeightLand = -1;
                mListItemHeightPort = -1;
                mTimelineHighlightItemHeightPort = -1;
                mTimelineHighlightItemWidthLand  = -1;
                mTimelineHighlightItemHeightLand = -1;
                mScrollViewThumbnailSidePort = -1;
                mScrollViewThumbnailSideLand = -1;
                
                mDensityDpi = densityDpi;
            }
        }
    }
    /**
     * Get List items width.
     * 
     * @param context
     */
    public static int getParamsListItemWidth(Context context) {
        int width = 0;
        // Picks by the current orientation. The port and land values themselves come from the
        // short and long screen sides, not from the current width.
        if (null == context) {
            return width;
        }
        Resources res = context.getResources();
        if (Configuration.ORIENTATION_LANDSCAPE == res.getConfiguration().orientation) {
            width = getParamsListItemWidthLand(context);
        } else {
            width = getParamsListItemWidthPort(context);
        }

        return width;
    }

    public static int getParamsListItemWidthPort(Context context) {
        if (mListItemWidthPort < 0) {
            // The full short side of the screen, for example 1080.
            mListItemWidthPort = getScreenDisplayWidthPort(context);
        }
        return mListItemWidthPort;
    }

    public static int getParamsListItemWidthLand(Context context) {
        if (mListItemWidthLand < 0) {
            // Two items per row with one spacing gap between them. A long side of 1920 with
            // spacing 12 gives (1920 - 12) / 2 = 954.
            mListItemWidthLand = (getScreenDisplayWidthLand(context) - getCommonGridSpacing(context)) / 2;
        }
        return mListItemWidthLand;
    }

    public static int getParamsListItemHeightLand(Context context) {
        if (mListItemHeightLand < 0) {
            // Keeps the portrait aspect ratio. A portrait item of 1080 x 720 gives a ratio of
            // 0.667, so a landscape width of 954 gets a height of 636. If the portrait height is
            // 0, the ratio stays 1 and the item is square.
            float width = getParamsListItemWidthPort(context);
            float height = getParamsListItemHeightPort(context);
            float ratio = 1.0f;
            if (Float.compare(0.0f, height) != 0) {
                ratio = height / width;
            }
            mListItemHeightLand = (int) (getParamsListItemWidthLand(context) * ratio);
        }
        return mListItemHeightLand;
    }

    public static int getParamsListItemHeightPort(Context context) {
        if (mListItemHeightPort < 0) {
            // This is the only list size read from resources; the other list sizes come from the
            // screen.
            mListItemHeightPort = getAdjustedEvenDimen(context, R.dimen.gallery_params_list_item_port_height);
        }
        return mListItemHeightPort;
    }
    
    /**
     * Get Timeline highlight item width & height
     */
    public static int getParamsTimelineHighlightItemHeightPort(Context context) {
        if (mTimelineHighlightItemHeightPort < 0) {
            // A 16:9 shape based on the short side: 9 * 1080 / 16 = 607 after integer division.
            mTimelineHighlightItemHeightPort = (9 * getScreenDisplayWidthPort(context))/16;
        }
        return mTimelineHighlightItemHeightPort;
    }
    
    public static int getParamsTimelineHighlightItemWidthLand(Context context) {
        if (mTimelineHighlightItemWidthLand < 0) {
            //The width of timeline highlight item = screen width * 0.6
            mTimelineHighlightItemWidthLand = (int) ((getScreenDisplayWidthPort(context)*0.6));
        }
        return mTimelineHighlightItemWidthLand;
    }
    
    public static int getParamsTimelineHighlightItemHeightLand(Context context) {
        if (mTimelineHighlightItemHeightLand < 0) {
            // 0.6 of the portrait height: 607 * 0.6 = 364.
            mTimelineHighlightItemHeightLand = (int) (getParamsTimelineHighlightItemHeightPort(context) * 0.6);
        }
        return mTimelineHighlightItemHeightLand;
    }
    
    /*
     * Touch area of the context menu button, derived from the portrait list item width.
     */
    public static int getParamsListItemContextMenuTouchArea(Context context) {
        // The check is <= 0, so a 0 result is recomputed on the next call. The value is 14.7 % of
        // the portrait width: 1080 * 0.147 = 158. A density change does not clear it.
        if (mListItemButtonTouchArea <= 0) {
            mListItemButtonTouchArea = (int) (getParamsListItemWidthPort(context) * 0.147);
        }
        return mListItemButtonTouchArea;
    }

    public static int getScrollViewThumbnailSidePort(Context context) {
        // A null context returns 0 and leaves the cache alone.
        if (null == context) {
            return 0;
        }
        if (mScrollViewThumbnailSidePort < 0) {
            mScrollViewThumbnailSidePort = context.getResources().getDimensionPixelOffset(R.dimen.gallery_event_scroll_view_thumbnail_port_height);
        }
        return mScrollViewThumbnailSidePort;
    }
    
    public static int getScrollViewThumbnailSideLand(Context context) {
        // Same value as the landscape timeline highlight height, so a density change clears both
        // together.
        if (mScrollViewThumbnailSideLand < 0) {
            // The thumbnail size in level1 photoset view depends on the display orientation.
            mScrollViewThumbnailSideLand = getParamsTimelineHighlightItemHeightLand(context);
        }
        return mScrollViewThumbnailSideLand;
    }

    public static int getScrollViewThumbnailSide(Context context) {
        int result = 0;
        // Returns 0 when the configuration is unavailable.
        Configuration cfg = getConfig(context);
        if (null == cfg) {
            Log.w(TAG, "[getScrollViewThumbnailSide] Config is null");
        } else {
            if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                result = getScrollViewThumbnailSideLand(context);
            } else {
                result = getScrollViewThumbnailSidePort(context);
            }
        }

        return result;
    }
    
    public static float getTimelineFeedHeightRatio() {
        // 0.5625 is 9 / 16, the same ratio used for the portrait timeline highlight height.
        return 0.5625f;
    }

    /**
     * Get the value for padding and grid space
     * 
     * @param context
     *            Context
     * @return The HtcGridView padding and grid space
     */
    public static int getCommonGridSpacing(Context context) {
        // A null context returns whatever is cached, which may be 0. Since 0 means not loaded, a
        // configured spacing of 0 is read again on every call.
        if (null == context) {
            return mCommonGridSpacing;
        }
        if (0 == mCommonGridSpacing) {
            mCommonGridSpacing = CustHtcStyleable.getIntegerGridViewSpacing(context, 0);
        }
        return mCommonGridSpacing;
    }

    /**
     * 
     * @return
     *         <ul><li>Configuration of display settings
     *         <li>{@code null} if there is any retrieving failed.
     */
    public static Configuration getConfig(Context context) {

        // Returns null if the context, resources or configuration is missing; callers then fall
        // back to their defaults.
        if (context == null) {
            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][LayoutConstants][getConfig] : Context is null");
            }
            return null;
        }
        Resources resources = context.getResources();
        if (resources == null) {
            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][LayoutConstants][getConfig] : Resources is null");
            }
            return null;
        }
        Configuration config = resources.getConfiguration();
        if (config == null) {
            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][LayoutConstants][getConfig] : Configuration is null");
            }
            return null;
        }
        return config;
    }

    /**
     * Get screen TOTAL display width (in portrait mode)
     * 
     * @param Context
     * @return screen TOTAL display width (in portrait mode)
     */
    public static int getScreenDisplayWidthPort(Context context) {
        // The short side whatever the current orientation, taken from the app-usable size. Returns
        // 0 on failure.
        return getScreenDisplayShort(context);
    }

    /**
     * Get screen TOTAL display width (in landscape mode)
     * 
     * @param Context
     * @return screen TOTAL display width (in landscape mode)
     */
    public static int getScreenDisplayWidthLand(Context context) {
        // The long side whatever the current orientation. Returns 0 on failure.
        return getScreenDisplayLong(context);
    }

    /**
     * Get screen TOTAL display height
     * 
     * @param Context
     * @return screen TOTAL display height
     */
    public static int getScreenDisplayHeight(Context context) {
        // Unlike the long and short getters, this follows the current orientation.
        int result = 0;

        Point ptScreenSize = getScreenDisplayDimension(context);
        if (ptScreenSize == null) {
            result = POINT_SCREEN_SIZE_ERROR;
        } else {
            result = ptScreenSize.y;
        }
        return result;
    }

    /**
     * Get longer edge of screen TOTAL display.
     * 
     * @param Context
     * @return longer edge of screen TOTAL display.
     */
    public static int getScreenDisplayLong(Context context) {
        int result = 0;

        Point ptScreenSize = getScreenDisplayDimension(context);
        if (ptScreenSize == null) {
            result = POINT_SCREEN_SIZE_ERROR;
        } else {
            result = (ptScreenSize.y > ptScreenSize.x) ? ptScreenSize.y : ptScreenSize.x;
        }
        return result;
    }

    /**
     * Get shorter edge of screen TOTAL display.
     * 
     * @param Context
     * @return shorter edge of screen TOTAL display.
     */
    public static int getScreenDisplayShort(Context context) {
        int result = 0;

        Point ptScreenSize = getScreenDisplayDimension(context);
        if (ptScreenSize == null) {
            result = POINT_SCREEN_SIZE_ERROR;
        } else {
            result = (ptScreenSize.y < ptScreenSize.x) ? ptScreenSize.y : ptScreenSize.x;
        }
        return result;
    }

    /**
     * Get album all tab grid width.
     * 
     * @param Context
     * @return appropriate album all grid width.
     */
    public static int getAlbumAllTabGridWidth(Context context) {
        return getAlbumAllTabGridWidth(context, false);
    }

    /**
     * Get album all tab grid width.
     * 
     * @param isFooterExist
     *            {@code true} if footer exists; {@code false} otherwise.
     * @param Context
     * @return appropriate album all grid width.
     */
    public static int getAlbumAllTabGridWidth(Context context, boolean isFooterExist) {
        Configuration cfg = getConfig(context);
        if (null == cfg) {
            return POINT_SCREEN_SIZE_ERROR;
        }

        int itemWidth = 0;

        if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
            itemWidth = getAlbumAllTabGridWidthLand(context, isFooterExist);
        } else {
            itemWidth = getAlbumAllTabGridWidthPort(context);
        }
        return itemWidth;
    }

    /**
     * Get album all tab grid width in portrait mode.
     * 
     * @param Context
     * @return appropriate album all grid width in portrait mode.
     */
    public static int getAlbumAllTabGridWidthPort(Context context) {

        // Cached once nonzero. Three columns with two gaps: (1080 - 2 * 12) / 3 = 352.
        if (mAlbumAllTabGridWidthPort != 0) {
            return mAlbumAllTabGridWidthPort;
        }

        int result = 0;

        int widthPort = getScreenDisplayWidthPort(context);
        result = (widthPort - getCommonGridSpacing(context) * 2) / 3;
        mAlbumAllTabGridWidthPort = result;
        return result;
    }

    /**
     * Get the number of columns when calling
     * {@link HtcGridView#setNumColumns(int)}
     * 
     * @param cfg
     *            device configuration.
     * @return 3 if in portrait mode; 5 if in landscape.
     */
    public static int getGridViewNumColumns(Configuration cfg) {
        // These counts must match the divisors used in getAlbumAllTabGridWidthPort (3) and
        // getAlbumAllTabGridWidthLand (5). A null configuration gives the portrait count.
        int result = 3;

        if (cfg == null) {
            if (Constants.DEBUG) {
                Log.w(TAG, "[HTCAlbum][LayoutConstants][getGridViewNumColumns] : skip");
            }
        } else {
            if (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation) {
                result = 5;
            }
        }
        return result;
    }
    
    /**
     * Get the number of columns of the feed view.
     * 
     * @param cfg
     *            device configuration.
     * @return 1 if in portrait mode; 2 if in landscape.
     */
    public static int getFeedViewNumColumns(Configuration cfg) {
        // A null configuration gives the portrait count of 1.
        int result = 1;

        if (cfg == null) {
            Log.w(TAG, "[HTCAlbum][LayoutConstants][getFeedViewNumColumns] : skip");
        } else {
            if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                result = 2;
            }
        }
        return result;
    }

    /**
     * Get album all tab grid width in landscape mode.
     * 
     * @param Context
     * @return appropriate album all grid width in landscape mode.
     */
    public static int getAlbumAllTabGridWidthLand(Context context) {
        return getAlbumAllTabGridWidthLand(context, false);
    }

    /**
     * Get album all tab grid width in landscape mode.
     * 
     * @param isFooterExist
     *            {@code true} if footer exists; {@code false} otherwise.
     * @param Context
     * @return appropriate album all grid width in landscape mode.
     */
    public static int getAlbumAllTabGridWidthLand(Context context, boolean isFooterExist) {

        // The with-footer and without-footer widths are cached separately, each once it is
        // nonzero.
        if ((!isFooterExist && mAlbumAllTabGridWidthLand != 0)
                || (isFooterExist && mAlbumAllTabWithFooterGridWidthLand != 0)) {
            return isFooterExist ? mAlbumAllTabWithFooterGridWidthLand : mAlbumAllTabGridWidthLand;
        }

        int result = 0;
        int widthLand = getScreenDisplayWidthLand(context);
        if (isFooterExist) {
            // The footer height for the current orientation is taken off the long side before
            // splitting. A long side of 1920, a footer of 144 and spacing 12 give (1776 - 48) / 5
            // = 345.
            widthLand -= getFooterBarHeight(context);
            result = (widthLand - getCommonGridSpacing(context) * 4) / 5;
            mAlbumAllTabWithFooterGridWidthLand = result;
        } else {
            // Five columns with four gaps: (1920 - 48) / 5 = 374.
            result = (widthLand - getCommonGridSpacing(context) * 4) / 5;
            mAlbumAllTabGridWidthLand = result;
        }
        return result;
    }

    /**
     * Get album all tab grid max width, e.g. album_all_item.xml.
     * 
     * @param Context
     * @return result The biggest album all grid width in the orientation.
     */
    public static int getAlbumAllTabGridWidthMax(Context context) {
        // Uses the landscape width without a footer and is cached once nonzero. With the numbers
        // above, max(374, 352) = 374.
        if (mAlbumAllTabGridWidthMax == 0) {
            int result = 0;
            int widthLand = getAlbumAllTabGridWidthLand(context);
            int widthPort = getAlbumAllTabGridWidthPort(context);
            if (widthLand > widthPort) {
                result = widthLand;
            } else {
                result = widthPort;
            }
            mAlbumAllTabGridWidthMax = result;
        }
        return mAlbumAllTabGridWidthMax;
    }

    /**
     * Get album all tab grid max height, e.g. album_all_item.xml.
     * <p>
     * Be "SQUARE", width and height are the same.
     * @param Context
     * @return result The biggest album all grid height
     */
    public static int getAlbumAllTabGridHeightMax(Context context) {
        // Items are square, so the height equals the width.
        return getAlbumAllTabGridWidthMax(context);
    }

    /**
     * Get the SW Navigation bar status.
     * 
     * @param context
     *            Android context.
     * @return <li>{@code true} if SW navigation bar exists; {@code false} otherwise.
     *         <li>{@code false} if any error happen.
     */
    public static boolean hasNavigationBar(Context context) {
        boolean swNAVBarState = false;
        // Only a successful comparison is cached. A null context or an unreadable size returns
        // false and is tried again next time.
        if (mHasNavigationBar != -1) {
            swNAVBarState = (mHasNavigationBar == 1);
        } else if (null == context) {
            Log.w(TAG, "[HTCAlbum][LayoutConstants][hasNavigationBar] : Can't get context");
            swNAVBarState = false;
        } else {
            Point ptSizeIgnoreNavBar = getScreenDisplayDimension(context);
            if (ptSizeIgnoreNavBar == null) {
                swNAVBarState = false;
            } else {
                Point ptRealSize = getRealScreenDisplayDimension(context);
                if (ptRealSize == null) {
                    swNAVBarState = false;
                } else {
                    // The app-usable size differs from the real size when a navigation bar takes
                    // up screen space. Both axes are compared.
                    if (ptSizeIgnoreNavBar.equals(ptRealSize)) {
                        mHasNavigationBar = 0;
                    } else {
                        mHasNavigationBar = 1;
                    }
                    swNAVBarState = (mHasNavigationBar == 1);
                }
            }
        }
        return swNAVBarState;
    }

    public static Point getScreenDisplayDimension(Context context) {
        return getScreenDisplayDimension(context, false);
    }

    public static Point getRealScreenDisplayDimension(Context context) {
        return getScreenDisplayDimension(context, true);
    }

    /**
     * Get the size of total screen display.
     * <p>
     * @return <li>{@link Point} the size of total screen display.
     *         <li>{@code null} if any error occurs.
     */
    private static Point getScreenDisplayDimension(Context context, boolean bIgnoreSWNAVBar) {

        Point ptScreenSize = null;

        if (null == context) {
            Log.w(TAG, "[getScreenDisplayDimension] Context is null.");
            return ptScreenSize;
        }
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display == null) {
            Log.w(TAG, "[getScreenDisplayDimension] DefaultDisplay is null.");
            return ptScreenSize;
        }

        // Get screen total display size with/without SW nav bar
        ptScreenSize = new Point();
        // true reads getRealSize, which gives the full display; false reads getSize, which gives
        // the area available to the app.
        if (true == bIgnoreSWNAVBar) {
            display.getRealSize(ptScreenSize);
        } else {
            display.getSize(ptScreenSize);
        }

        if (Constants.DEBUG) {
            Log.d2(TAG, "[getScreenDisplayDimension] w: ", ptScreenSize.x, ", h: ", ptScreenSize.y, ", ignoreSWNAVBar ", bIgnoreSWNAVBar);
        }

        // A zero width or height counts as a failure and becomes null, so callers see the same
        // result as for a missing display.
        if ((ptScreenSize.x == 0) || (ptScreenSize.y == 0)) {
            Log.w(TAG, "[getRealScreenDisplayDimension] Get Screen size error. w or h is 0.");
            ptScreenSize = null;
        }

        return ptScreenSize;
    }

    /**
     * Get SW Nav bar width in landscape mode.
     * @param context An Android context.
     * @return  <li>SW Nav bar width in landscape mode.
     *          <li>0 if any error occurs or no SW Nav bar gets displayed.
     */
    public static int getSWNavBarWidthInLandScapeMode(Context context) {
        Point ptScreenSize;
        Point ptRealSize;

        int navBarWidth = 0;

        if (null == context) {
            Log.w(TAG, "[getLandscapeSWNavBarWidth] Context is null.");
        } else {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            if (display == null) {
                Log.w(TAG, "[getLandscapeSWNavBarWidth] DefaultDisplay is null.");
            } else {

                // Get screen total display size with/without SW nav bar
                ptScreenSize = new Point();
                ptRealSize = new Point();
                display.getSize(ptScreenSize);
                display.getRealSize(ptRealSize);

                // For landscape mode, the width difference is the SW nav bar width.
                int wDiff = ptRealSize.x - ptScreenSize.x;
                // hDiff is only logged.
                int hDiff = ptRealSize.y - ptScreenSize.y;

                if (Constants.DEBUG) {
                    Log.d(TAG, "[getLandscapeSWNavBarWidth] w,h = " + wDiff + "," + hDiff);
                }

                // Only the x difference is returned, whatever the current orientation. A negative
                // difference is clamped to 0.
                navBarWidth = ((wDiff >= 0) ? wDiff : 0);
            }
        }

        return navBarWidth;
    }

    /**
     * Get margin threshold in pixel.
     * @param context Android context.
     * @return  Margin threshold.
     */
    public static int getDrawerMarginThreshold(final Context context) {
        if (mDrawerMarginThreshold != 0) {
            return mDrawerMarginThreshold;
        }
        if (null != context) {
            // 48 dp converted to pixels, for example 144 at a density factor of 3.0. Cached once
            // nonzero; a null context returns 0 and caches nothing.
            mDrawerMarginThreshold = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48, context
                    .getResources().getDisplayMetrics());
        }
        return mDrawerMarginThreshold;
    }
    
    public static int getThumbnailZeroButtonWidth(Context context) {
        if (mThumbnailZeroButtonWidth > 0)
            return mThumbnailZeroButtonWidth;
        
        // Uses the same 0.147 ratio as the context menu touch area but has its own cache. It is
        // recomputed while the result is 0.
        mThumbnailZeroButtonWidth = (int) (getScreenDisplayWidthPort(context) * 0.147);
        return mThumbnailZeroButtonWidth;
        
    }
    
    public static float getFullscreenItemMaxZoomRatio(Context context){
        // context must not be null.
        return LayoutConstants.getFloat(context.getResources(), R.string.fullscreen_item_max_zoom_ratio);
    }

    /**
     * Get the height of the footer. The height may differ in orientation.
     * 
     * @param context
     * @return
     */
    public static int getFooterBarHeight(final Context context) {
        int height = 0;
        Configuration cfg = getConfig(context);
        if (null == cfg) {
            if (Constants.DEBUG) {
                Log.d(TAG, "[HTCAlbum][LayoutConstants][getFooterBarHeight] : Configuration is null");
            }
            return height;
        }

        boolean isLand = (Configuration.ORIENTATION_LANDSCAPE == cfg.orientation);
        if (isLand) {
            height = getHtcFooterHeightLand(context);
        } else {
            height = getHtcFooterHeightPort(context);
        }

        return height;
    }
    
    /**
     * Get HTC footer default height in port.
     * @param context
     * @return  the height of the footer.
     */
    public static int getHtcFooterHeightPort(final Context context) {
        int height = 0;  
        if (context != null) {
            if (mFooterHeightPort == 0) {
                // A footer is created only to read its default height; argument 0 is used here for
                // portrait and 1 for landscape. Cached once nonzero. A null context returns 0.
                HtcFooter footer = new HtcFooter(context);
                mFooterHeightPort = footer.getFooterDefaultProperty(0);
            }
            height = mFooterHeightPort;
        }
        return height;
    }
    
    /**
     * Get HTC footer default height in land.
     * @param context
     * @return  the height of the footer.
     */
    private static int getHtcFooterHeightLand(final Context context) {
        int height = 0;  
        if (context != null) {
            // Same caching as the portrait height, using argument 1.
            if (mFooterHeightLand == 0) {
                HtcFooter footer = new HtcFooter(context);
                mFooterHeightLand = footer.getFooterDefaultProperty(1);
            }
            height = mFooterHeightLand;
        }
        return height;
    }
    
    /**
     * Get the size of on screen items for ThumbnailGridView.
     *
     * @param none
     * @return the size of on screen items.
     */
    public static int getThumbnailOnScreenItemSize() {
        return 20;
    }

    /**
     * Get the size of on screen items for FeedView.
     *
     * @param none
     * @return the size of on screen items.
     */
    public static int getFeedOnScreenItemSize() {
        return 6;
    }
    
    public static int getHeaderGridViewHeadGap(final Context context){
        return getCommonGridSpacing(context);
    }
    
    /**
     * @return Returns MATCH_PARENT if in landscape, otherwise the head height in portrait mode
     */
    public static int getHeaderGridViewHeadHeight(final Context context){
        int headHeight = 0;  
        Configuration cfg = getConfig(context);
        if (null == cfg) {
            Log.w(TAG, "[getHeaderGridViewHeadHeight] Config is null");
        } else {
            // MATCH_PARENT is a layout flag (-1), not a pixel size, so callers must not do
            // arithmetic with the landscape result. A null configuration returns 0.
            if (cfg.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape mode, the image will be matched to the screen
                // size so the height could be
                // different and decided in UI proces s(post(Runnable)).
                headHeight = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                headHeight = getHeaderGridViewHeadHeightPort(context);
            }
        }
        return headHeight;
    }
    /**
     * @return Returns the head height in portrait mode
     */
    public static int getHeaderGridViewHeadHeightPort(final Context context){
        // Cached separately from the timeline highlight value and not cleared on a density change.
        // It can therefore keep an old value after that cache is reset.
        if (HEADER_GRID_VIEW_HEAD_HEIGHT_PORT == 0) {
            // Use the height of the new Timeline item.
            HEADER_GRID_VIEW_HEAD_HEIGHT_PORT = getParamsTimelineHighlightItemHeightPort(context);
        }
        return HEADER_GRID_VIEW_HEAD_HEIGHT_PORT;
    }
    
}
