package com.htc.opensense2.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.R;

/**
 * Grid item view with no children that only paints status icons over an optional default image.
 * State setters only record changes in mIsDirty; the caller repaints through invalidateIfDirty().
 */
public class IndicatorImage extends ViewGroup {
    /**
     * Indicate the position of an icon displayed
     */
    public enum INDICATOR_LOCATION {
        TOP_LEFT, BOTTOM_LEFT, CENTER
    }

    /**
     * Indicate multiple mode of an IndicatorImage
     */
    public enum INDICATOR_MODE {
        /**
         * UNKNOW and NORMAL clear the selection in setViewMode. Only MULTI_PICKER, DELETE_PICKER
         * and BURST_DELETE_PICKER draw a selection in onDraw.
         */
        UNKNOW, NORMAL, SINGLE_PICKER, MULTI_PICKER, DELETE_PICKER, MIRROR, BURST_DELETE_PICKER
    }

    // indicator resources, shared by all instances
    private static Bitmap mBmpChecked = null;
    private static Bitmap mBmpPlayableSmall = null;
    private static Bitmap mBmpFileCorrupt = null;
    private static Bitmap mBmpVideoCorrupt = null;
    private static Bitmap mBmpPickerVideo = null;
    private static Bitmap mBmpSemiVideo = null;
    private static Bitmap mBmpDelete = null;

    protected Resources mRes = null;

    /**
     * if has setDefaultImage() , will set this drawable else ,it is NULL
     */
    private Drawable mDefaultImageDrawable = null;
    private int mDefaultImageResId = -1;

    /**
     * mode hold the view's mode, ex, multiple select mode, burst delete picker
     * mode
     */
    protected INDICATOR_MODE mViewMode = INDICATOR_MODE.UNKNOW;

    /**
     * hold if current grid view item isSelected
     */
    private boolean mIsSelected = false;

    /**
     * hold if current grid view item is the video type ;
     */
    protected boolean mIsVideo = false;

    /**
     * hold if current grid view item is an corrupt image;
     */
    protected boolean mIsCorrupt = false;

    /**
     * hold if current grid view item's token is expired ;
     */
    private boolean mIsTokenExpired = false;

    /**
     * Used by setEnabled: a disabled item is drawn at 30% opacity and an enabled one at full
     * opacity.
     */
    private final float DISABLE_ALPHA = 0.3f;
    private final float VISIBLE_ALPHA = 1f;
    private int mMarginIcon = 0;
    /**
     * Set by a setter only when its value really changes, and cleared in invalidateIfDirty(), so
     * unchanged rebinds cause no redraw.
     */
    protected boolean mIsDirty = false;

    public IndicatorImage(Context context) {
        super(context);
        init(context);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // no children to lay out
    }

    private void init(Context context) {
        // A ViewGroup skips onDraw by default; without this none of the indicators would be
        // painted.
        setWillNotDraw(false);
        mRes = context.getResources();
        // Inset used for TOP_LEFT and BOTTOM_LEFT icons in drawIndicator.
        mMarginIcon = LayoutConstants.getDimenM6(context);
    }

    /**
     * Reset all indicator states to their defaults and mark the view dirty.
     */
    public void resetAllState() {
        mIsSelected = false;
        mIsVideo = false;
        mIsCorrupt = false;
        mIsTokenExpired = false;
        setEnabled(true);
        // A value of 0 drops the default drawable and stores id 0.
        setDefaultImage(0);
        mViewMode = INDICATOR_MODE.UNKNOW;

        // Marked dirty even if every value was already at its default, so a reset item always
        // repaints once.
        mIsDirty = true;
    }

    /**
     * Set current view mode
     * @param mode view's mode
     */
    public void setViewMode(INDICATOR_MODE mode) {
        if (mViewMode != mode) {
            mIsDirty = true;
        }

        // The selection is cleared without marking dirty by itself; a redraw only follows if the
        // mode also changed.
        if (mode == INDICATOR_MODE.UNKNOW || mode == INDICATOR_MODE.NORMAL) {
            mIsSelected = false;
        }
        mViewMode = mode;
    }

    /**
     * Enable/Disable the item. A disabled item is drawn translucent.
     */
    @Override
    public void setEnabled(boolean enabled) {
        // Returning early avoids switching the layer type again when the state is unchanged.
        if (isEnabled() == enabled) {
            return;
        }
        if (true == enabled) {
            setLayerType(View.LAYER_TYPE_NONE, null);
            setAlpha(VISIBLE_ALPHA);
        } else {
            // The translucent look of a disabled item comes from the software layer plus
            // DISABLE_ALPHA.
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            setAlpha(DISABLE_ALPHA);
        }
        super.setEnabled(enabled);
    }

    /**
     * Draws the centered play icon only for a video that is intact, has a valid token and is not
     * in a picker mode. In picker modes drawGridViewIndicator marks videos instead.
     */
    protected void onDrawPlayable(Canvas canvas, int width, int height) {
        if (true == mIsCorrupt //Set as background
                || mIsTokenExpired //Set as background
                || mViewMode == INDICATOR_MODE.DELETE_PICKER
                || mViewMode == INDICATOR_MODE.MULTI_PICKER
                || mViewMode == INDICATOR_MODE.SINGLE_PICKER
                || false == mIsVideo) {
            return;
        }

        drawIndicator(canvas, width, height, 2, INDICATOR_LOCATION.CENTER);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();

        INDICATOR_MODE mode = mViewMode;

        // Paint order matters: default image, then bottom-left badge, then corrupt icon, then play
        // icon, then the selection overlay on top.
        if (mDefaultImageDrawable != null) { // set the default image if exists
            int newWidth = mDefaultImageDrawable.getIntrinsicWidth();
            int newHeight = mDefaultImageDrawable.getIntrinsicHeight();

            // The drawable is centered at its intrinsic size and never scaled. For example, a 200
            // x 200 view with a 48 x 48 drawable gives x = y = 100 - 24 = 76. A drawable larger
            // than the view gets negative offsets and is clipped.
            int x = (width / 2) - (newWidth / 2);
            int y = (height / 2) - (newHeight / 2);
            mDefaultImageDrawable.setBounds(x, y, x + newWidth, y + newHeight);
            mDefaultImageDrawable.draw(canvas);
        }

        // draw the state indicators
        drawGridViewIndicator(canvas, width, height);
        drawCorruptIcon(canvas);
        onDrawPlayable(canvas, width, height);

        // it start to draw selected view
        if (mode == INDICATOR_MODE.MULTI_PICKER) {
            if (true == mIsSelected) {
                drawIndicator(canvas, width, height, 0, INDICATOR_LOCATION.CENTER);
            }
        } else if (mode == INDICATOR_MODE.DELETE_PICKER || mViewMode == INDICATOR_MODE.BURST_DELETE_PICKER) {
            // A selected item in delete mode is dimmed with black at alpha 179 over everything
            // drawn so far, then gets the centered delete icon. If the icon fails to decode, there
            // is no dimming either.
            if (true == mIsSelected) {
                Bitmap bmpDelete = getIconBitmap(5); //Delete icon
                if (bmpDelete != null) {
                    int iconWidth = bmpDelete.getWidth();
                    int iconHeight = bmpDelete.getHeight();
                    int iconX = (width / 2) - (iconWidth / 2);
                    int iconY = (height / 2) - (iconHeight / 2);
                    // Set the background
                    canvas.drawARGB(179, 0, 0, 0);
                    canvas.drawBitmap(bmpDelete, iconX, iconY, null);
                }
            }
        }
    }

    /**
     * Draw the video/image corrupt icon on the center of view
     * @param canvas
     */
    protected void drawCorruptIcon(Canvas canvas) {
        if (true == mIsCorrupt || true == mIsTokenExpired) { // the image is
            // a corrupted
            // video or
            // corrupted
            // image, or
            // its access
            // token has
            // expired
            int iconType = (true == mIsVideo) ? 3 : 4;
            // Type 3 for a video and type 4 for any other item. The same icon is shown for an
            // expired token as for a corrupt file.
            drawIndicator(canvas, getWidth(), getHeight(), iconType, INDICATOR_LOCATION.CENTER);

        }
    }

    /**
     * Draw the state indicators of the grid view item, ex, the video mark
     * while picking
     * @param canvas
     * @param width
     * @param height
     */
    protected void drawGridViewIndicator(Canvas canvas, int width, int height) {
        // The video mark sits bottom-left only in picker modes, where onDrawPlayable draws no play
        // icon.
        if (true == mIsVideo && (mViewMode == INDICATOR_MODE.DELETE_PICKER
                || mViewMode == INDICATOR_MODE.MULTI_PICKER || mViewMode == INDICATOR_MODE.SINGLE_PICKER)) {
            // the video icon is displayed while picking video
            drawIndicator(canvas, width, height, 6, INDICATOR_LOCATION.BOTTOM_LEFT);
        }
    }

    /**
     * Return the icon's bitmap by passing iconType
     * @param iconType
     * @return icon's bitmap
     */
    protected Bitmap getIconBitmap(int iconType) {
        // The bitmaps are static and decoded on first request using the Resources of the instance
        // that asks first. They are then reused by every instance. An unknown type is logged and
        // returns null.
        Bitmap tempBmp = null;
        switch (iconType) {
            case 0: { // checked
                if (mBmpChecked == null) {
                    mBmpChecked = BitmapFactory.decodeResource(mRes, R.drawable.homepersonalize_icon_btn_selected_dark);
                }
                tempBmp = mBmpChecked;
            }
                break;
            case 2: { // play icon
                if (mBmpPlayableSmall == null) {
                    mBmpPlayableSmall = BitmapFactory.decodeResource(mRes, R.drawable.common_media_play_small);
                }
                tempBmp = mBmpPlayableSmall;
            }
                break;
            case 3: { //Video corrupt
                if (mBmpVideoCorrupt == null) {
                    mBmpVideoCorrupt = BitmapFactory.decodeResource(mRes, R.drawable.icon_default_video_corrupt_light);
                }
                tempBmp = mBmpVideoCorrupt;
            }
                break;
            case 4: { // File corrupt
                if (mBmpFileCorrupt == null) {
                    mBmpFileCorrupt = BitmapFactory.decodeResource(mRes, R.drawable.icon_default_warning_light);
                }
                tempBmp = mBmpFileCorrupt;
            }
                break;
            case 5: {  // Delete
                if (mBmpDelete == null) {
                    mBmpDelete = BitmapFactory.decodeResource(mRes, R.drawable.common_gridview_delete);
                }
                tempBmp = mBmpDelete;
            }
                break;
            case 6: { //Picker video
                if (mBmpPickerVideo == null) {
                    mBmpPickerVideo = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_video_l);
                }
                tempBmp = mBmpPickerVideo;
            }
                break;
            case 18: { //Hyperlapse
                if (mBmpSemiVideo == null) {
                    mBmpSemiVideo = BitmapFactory.decodeResource(mRes, R.drawable.icon_indicator_hyperlapse_l);
                }
                tempBmp = mBmpSemiVideo;
            }
                break;
            default: {
                Log.w("IndicatorImage", "[HTCAlbum][IndicatorImage][getIconBitmap]unknown type=" + iconType);
            }
                break;
        }

        return tempBmp;
    }

    /**
     * Draw the indicator
     * @param canvas
     * @param width view's width
     * @param height view's height
     * @param iconType icon's type
     * @param location draw the icon on passing location
     */
    protected void drawIndicator(Canvas canvas, int width, int height, int iconType, INDICATOR_LOCATION location) {
        // Nothing is drawn when the canvas is null or the type yields no bitmap.
        Bitmap bmpGrid = getIconBitmap(iconType);
        if (canvas == null
                || bmpGrid == null) {
            Log.w("IndicatorImage", "[IndicatorImage][drawIndicator] illegal parameters ,iconType=" + iconType);
            return;
        }
        int marginForGrid = mMarginIcon;
        int left = 0;
        int top = 0;
        int iconWidth = 0;
        int iconHeight = 0;
        Bitmap tempBmp = null;
        switch (location) {
            case TOP_LEFT: {
                tempBmp = bmpGrid;
                iconWidth = tempBmp.getWidth();
                iconHeight = tempBmp.getHeight();

                left = marginForGrid;
                top = marginForGrid;
            }
                break;
            case BOTTOM_LEFT: {
                tempBmp = bmpGrid;
                iconWidth = tempBmp.getWidth();
                iconHeight = tempBmp.getHeight();

                left = marginForGrid;
                // For example, height 200, margin 12 and icon height 40 give top = 200 - 52 = 148.
                top = (height - (marginForGrid + iconHeight));
            }
                break;
            case CENTER: {
                tempBmp = bmpGrid;
                iconWidth = tempBmp.getWidth();
                iconHeight = tempBmp.getHeight();

                // Same centering as the default image. A 48-pixel icon in a 200-pixel view lands
                // at 76.
                left = (width / 2) - (iconWidth / 2);
                top = (height / 2) - (iconHeight / 2);
            }
            default: {
            }
                break;
        }

        if (tempBmp != null) {
            canvas.drawBitmap(tempBmp, left, top, null);
        }

    }

    /*
     * The plug-in can call these functions to change the data this view
     * holds, for update UI.
     */
    /**
     * Call this function to set current IndicatorImage item is selected or not
     * @param bValue true is selected, otherwise is not selected
     */
    public void setIsSelected(boolean bValue) {
        if (mIsSelected != bValue) {
            mIsDirty = true;
        }
        mIsSelected = bValue;
    }

    /**
     * Call this function to set whether or not the view contains video file
     * @param isVideo true mean the view contains video file, otherwise is not
     */
    public void setIsVideo(boolean isVideo) {
        if (mIsVideo != isVideo) {
            mIsDirty = true;
        }
        mIsVideo = isVideo;
    }

    /**
     * Mark the view is an corrupted image
     * @param isCorrupt true is corrupted, otherwise is not
     */
    public void setIsCorrupt(boolean isCorrupt) {
        if (mIsCorrupt != isCorrupt) {
            mIsDirty = true;
        }
        mIsCorrupt = isCorrupt;
    }

    /**
     * set the current view's access token is expired
     * @param isTokenExpired
     */
    public void setAccessTokenExpired(boolean isTokenExpired) {
        if (mIsTokenExpired != isTokenExpired ){
            mIsDirty = true;
        }
        mIsTokenExpired = isTokenExpired;
    }

    /**
     * Setup the default image is needed if view contains no bitmap
     * @param defaultImageResId The resource id of the default image. A value
     *            of 0 or less means to remove the default image
     */
    public void setDefaultImage(int defaultImageResId) {
        // The dirty check compares raw ids. Since any non-positive id is stored as 0, a later call
        // with 0 counts as no change.
        if (mDefaultImageResId != defaultImageResId ){
            mIsDirty = true;
        }

        if (defaultImageResId > 0) {
            // The drawable is loaded only when the id differs, so repeated calls with the same id
            // reuse it.
            if (mDefaultImageResId != defaultImageResId) {
                mDefaultImageDrawable = mRes.getDrawable(defaultImageResId);
                mDefaultImageResId = defaultImageResId;
            }
        } else { // if defaultImage resource is invalid
            mDefaultImageDrawable = null;
            mDefaultImageResId = 0;
        }

    }

    /**
     * Lets a caller apply several setters and then repaint once.
     */
    public void invalidateIfDirty() {
        if (mIsDirty) {
            // The flag is cleared before invalidate(), so state set during the draw marks the view
            // dirty again.
            mIsDirty = false;
            invalidate();
        }
    }
}
