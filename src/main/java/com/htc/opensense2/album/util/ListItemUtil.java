/*
 * Works out pixel positions for a list item's primary text, secondary text and optional indicator
 * icon. It builds an off-screen RelativeLayout at the item's size, measures and lays it out, and
 * reads each child's position. The results go into a static cache keyed by view mode, size and,
 * for multi-line secondary text, the text's measured width, so a repeated request skips the layout
 * pass. Two TextPaint objects are built lazily from the same text styles the views use and are
 * shared statically; resetTextPaint drops them so the next getter rebuilds them. Smaller helpers
 * compute a context-menu icon rectangle and create a selector background view.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.TextPaint;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.Customizable.CustSkinnable;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcImageButton;

public class ListItemUtil {

    /**
     * Resolved text style values: size in pixels, color, and a Typeface built from the font family
     * name plus the style flags (bold/italic bits).
     */
    public static class TextAttr {
        public int mSize = 0;
        public int mColor = 0;
        public Typeface mTypeface = null;

        public TextAttr(int size, int color, int textStyle, String fontFamily) {
            this.mSize = size;
            this.mColor = color;
            this.mTypeface = Typeface.create(fontFamily, textStyle);
        }
    }

    /**
     * Reads size, color, style and font family from a style resource by passing it as the default
     * style with no AttributeSet. Attributes the style lacks come back as 0, or null for the
     * family, which Typeface.create treats as the default family. Returns null when the context is
     * null.
     */
    private static TextAttr getTextAttr(Context appContext, int resourceId) {
        if (appContext != null) {
            TypedArray arr = appContext.obtainStyledAttributes(null, R.styleable.gallery_TextAttr, 0, resourceId);

            int size = arr.getDimensionPixelSize(R.styleable.gallery_TextAttr_android_textSize, 0);
            int color = arr.getColor(R.styleable.gallery_TextAttr_android_textColor, 0);
            int style = arr.getInt(R.styleable.gallery_TextAttr_android_textStyle, 0);
            String family = arr.getString(R.styleable.gallery_TextAttr_android_fontFamily);

            // All values are copied out before recycle, because the TypedArray must not be read
            // after it is returned to the pool.
            arr.recycle();

            return new TextAttr(size, color, style, family);
		}

        return null;
    }

    /**
     * Shared across all callers once built; a context passed on later calls is ignored until
     * resetTextPaint clears these.
     */
    private static TextPaint mListPrimaryPaint = null;
    private static TextPaint mListSecondaryPaint = null;

    /**
     * Returns null only if the paint has not been built yet and the context is null; after the
     * first success it returns the same cached instance.
     */
    public static TextPaint getListPrimaryPaint(Context appContext) {
        if (null == mListPrimaryPaint) {
            TextAttr textAttr = getTextAttr(appContext, R.style.fixed_darklist_primary_s);
            if (null == textAttr) {
                return null;
            }

            mListPrimaryPaint = new TextPaint();
            mListPrimaryPaint.setColor(textAttr.mColor);
            mListPrimaryPaint.setAntiAlias(true);
            mListPrimaryPaint.setTextSize(textAttr.mSize);

            mListPrimaryPaint.setTypeface(textAttr.mTypeface);
        }

        return mListPrimaryPaint;
    }

    /**
     * Same lazy pattern as the primary paint, built from the info style that the secondary
     * TextView also uses, so measurements agree with the laid-out view.
     */
    public static TextPaint getListSecondaryPaint(Context appContext) {
        if (null == mListSecondaryPaint) {
            TextAttr textAttr = getTextAttr(appContext, R.style.fixed_info_primary_s);
            if (null == textAttr) {
                return null;
            }

            mListSecondaryPaint = new TextPaint();
            mListSecondaryPaint.setColor(textAttr.mColor);
            mListSecondaryPaint.setAntiAlias(true);
            mListSecondaryPaint.setTextSize(textAttr.mSize);

            mListSecondaryPaint.setTypeface(textAttr.mTypeface);
        }

        return mListSecondaryPaint;
    }

    /**
     * Only the paints are cleared; Coordinates already in mCoordinateCache stay and keep the font
     * metrics taken from the old paints.
     */
    public static void resetTextPaint() {
        mListPrimaryPaint = null;
        mListSecondaryPaint = null;
    }

    /**
     * Centres the icon horizontally inside a touch-area-wide strip flush with the item's right
     * edge, and places it one M5 margin above the bottom. Example: width 400, touch area 60, icon
     * 24 gives left = 400 - 84/2 = 358 and right = 382. With height 100, icon height 24 and M5 =
     * 8, top = 68 and bottom = 92. The division is integer, so an odd sum drops half a pixel.
     */
    public static Rect getContextMenuRect(Context appContext, int listItemWidth, int listItemHeight, int icon_width, int icon_height) {
        if (appContext != null) {
            Rect rect = new Rect();
            rect.left = listItemWidth - (LayoutConstants.getParamsListItemContextMenuTouchArea(appContext) + icon_width) / 2;
            rect.right = rect.left + icon_width;
            rect.top = listItemHeight - (icon_height) - LayoutConstants.getDimenM5(appContext);
            rect.bottom = rect.top + icon_height;
            return rect;
        }
        return null;
    }

    /**
     * Key is the hashCode of the string from getCoordinateCacheKey; entries are never removed by
     * this class.
     */
    private static SparseArray<Coordinates> mCoordinateCache = new SparseArray<Coordinates>();

    /**
     * Text positions are in pixels relative to the off-screen root layout. The Top and DateAscent
     * fields are font metrics measured from the baseline, so they are normally negative.
     */
    public static class Coordinates {
        public int mPrimaryTop = 0;
        public int mPrimaryTextX = 0;
        public int mPrimaryTextY = 0;
        public int mPrimaryTextWidth = 0;
        public int mPrimaryTextHeight = 0;
        public int mPrimaryTextDateAscent = 0;
        public int mSecondaryTop = 0;
        public int mSecondaryTextX = 0;
        public int mSecondaryTextY = 0;
        public int mSecondaryTextWidth = 0;
        public int mSecondaryTextHeight = 0;
        public int mSecondaryTextDateAscent = 0;

        /**
         * Stays all zero when the view mode has no indicator, because the size and position
         * helpers return 0 for a null view.
         */
        public Rect mIndicatorRect = new Rect();
    }

    /**
     * Off-screen replica of a list item's layout, used only to measure positions. Every field
     * stays null if the context is null.
     */
    public static class UI {
        public RelativeLayout mRelativeLayout = null;

        public HtcImageButton mIndicator = null;
        public TextView mPrimaryTextView = null;
        public TextView mSecondaryTextView = null;

        public UI(Context appContext, int listItemWidth, int listItemHeight, int viewMode, boolean enableMultilinedSecondaryText, String secondaryText) {
            if (appContext != null) {
                ViewGroup.LayoutParams layoutParams = null;
                RelativeLayout.LayoutParams relativeLayoutParam = null;

                RelativeLayout.LayoutParams primaryParam = null;
                RelativeLayout.LayoutParams secondaryParam = null;

                int leftMargin = LayoutConstants.getDimenM1(appContext);
                int bottomMargin = LayoutConstants.getDimenM2(appContext);
                int span = LayoutConstants.getDimenM3(appContext);

                mRelativeLayout = new RelativeLayout(appContext);
                layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                mRelativeLayout.setLayoutParams(layoutParams);

                // 1: virtual album, 2: service tag album; both show an indicator icon
                if (1 == viewMode || 2 == viewMode) {
                    // Indicator is pinned bottom-left and created first, with its id, because the
                    // secondary text's RIGHT_OF rule and the primary text's ABOVE rule both anchor
                    // on that id.
                    relativeLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    relativeLayoutParam.leftMargin = leftMargin;
                    relativeLayoutParam.bottomMargin = bottomMargin;

                    mIndicator = new HtcImageButton(appContext);
                    if (1 == viewMode) {
                        mIndicator.setIconDrawable(appContext.getResources().getDrawable(CustSkinnable.indicatorVirtualAlbum()));
                    } else {
                        mIndicator.setIconDrawable(appContext.getResources().getDrawable(CustSkinnable.indicatorServiceTagAlbum()));
                    }
                    mIndicator.setId(R.id.list_view_folder_indicator);
                    mRelativeLayout.addView(mIndicator, relativeLayoutParam);

                    relativeLayoutParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    relativeLayoutParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    relativeLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.list_view_folder_indicator);
                    relativeLayoutParam.addRule(RelativeLayout.CENTER_VERTICAL);
                    relativeLayoutParam.leftMargin = span;
                    relativeLayoutParam.bottomMargin = bottomMargin;

                    mSecondaryTextView = new TextView(appContext);
                    mSecondaryTextView.setTextAppearance(appContext, R.style.fixed_info_primary_s);
                    // In multi-line mode the real text is set so measurement wraps it to its true
                    // height. Otherwise the view stays empty and single-line, so its height is one
                    // line of the style.
                    if (enableMultilinedSecondaryText) {
                        if (null != secondaryText) {
                            mSecondaryTextView.setText(secondaryText);
                        }
                    }else {
                        mSecondaryTextView.setSingleLine();
                    }
                    mRelativeLayout.addView(mSecondaryTextView, relativeLayoutParam);

                    primaryParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    primaryParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    // Primary text sits above the indicator, not above the secondary text, so its
                    // vertical position depends on the icon's height.
                    primaryParam.addRule(RelativeLayout.ABOVE, R.id.list_view_folder_indicator);
                    primaryParam.leftMargin = leftMargin;

                    mPrimaryTextView = new TextView(appContext);
                    mPrimaryTextView.setTextAppearance(appContext, R.style.fixed_darklist_primary_s);
                    mPrimaryTextView.setSingleLine();
                    mRelativeLayout.addView(mPrimaryTextView, primaryParam);
                } else {
                    // Without an indicator the secondary text takes the bottom-left slot and gets
                    // its own id, so the primary text can be placed ABOVE it.
                    secondaryParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    secondaryParam.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    secondaryParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    secondaryParam.leftMargin = leftMargin;
                    secondaryParam.bottomMargin = bottomMargin;

                    mSecondaryTextView = new TextView(appContext);
                    mSecondaryTextView.setTextAppearance(appContext, R.style.fixed_info_primary_s);
                    if (enableMultilinedSecondaryText) {
                        if (null != secondaryText) {
                            mSecondaryTextView.setText(secondaryText);
                        }
                    }else {
                        mSecondaryTextView.setSingleLine();
                    }
                    mSecondaryTextView.setId(R.id.list_view_bottom_message_view);
                    mRelativeLayout.addView(mSecondaryTextView, secondaryParam);

                    primaryParam = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    primaryParam.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    primaryParam.addRule(RelativeLayout.ABOVE, R.id.list_view_bottom_message_view);
                    primaryParam.leftMargin = leftMargin;

                    mPrimaryTextView = new TextView(appContext);
                    mPrimaryTextView.setTextAppearance(appContext, R.style.fixed_darklist_primary_s);
                    mPrimaryTextView.setSingleLine();
                    mRelativeLayout.addView(mPrimaryTextView, primaryParam);
                }
            }
        }
    }

    /**
     * On a cache miss, builds a UI for these arguments, lays it out, and copies child bounds and
     * paint metrics into a new Coordinates. On a hit, returns the stored object without touching
     * views.
     */
    public static Coordinates getCoordinates(Context appContext, int listItemWidth, int listItemHeight, int viewMode, boolean enableMultilinedSecondaryText, String secondaryText) {

        int cacheKey = getCoordinateCacheKey(appContext, listItemWidth, listItemHeight, viewMode, enableMultilinedSecondaryText, secondaryText);
        Coordinates coordinates = mCoordinateCache.get(cacheKey);

        if (null == coordinates) {
            coordinates = new Coordinates();
            // The object is cached before it is filled and is the same instance handed to every
            // later caller with an equal key, so a caller that changes its fields changes them for
            // all later callers.
            mCoordinateCache.put(cacheKey, coordinates);

            UI ui = new UI(appContext, listItemWidth, listItemHeight, viewMode, enableMultilinedSecondaryText, secondaryText);

            // EXACTLY specs force the root to the item size; the layout call then assigns final
            // child positions, without which getX/getY would read 0.
            int measureWidthSpec = View.MeasureSpec.makeMeasureSpec(listItemWidth, View.MeasureSpec.EXACTLY);
            int measureHeightSpec = View.MeasureSpec.makeMeasureSpec(listItemHeight, View.MeasureSpec.EXACTLY);

            if (null != ui.mRelativeLayout) {
                ui.mRelativeLayout.measure(measureWidthSpec, measureHeightSpec);
                ui.mRelativeLayout.layout(0, 0, listItemWidth, listItemHeight);
            }

            int indicator_x = 0;
            int indicator_y = 0;
            int indicator_w = 0;
            int indicator_h = 0;
            indicator_x = getX(ui.mIndicator);
            indicator_y = getY(ui.mIndicator);
            indicator_w = getWidth(ui.mIndicator);
            indicator_h = getHeight(ui.mIndicator);
            coordinates.mIndicatorRect.left = indicator_x;
            coordinates.mIndicatorRect.right = indicator_x + indicator_w;
            coordinates.mIndicatorRect.top = indicator_y;
            coordinates.mIndicatorRect.bottom = indicator_y + indicator_h;

            TextPaint primaryPaint = getListPrimaryPaint(appContext);
            if (null != primaryPaint && null != primaryPaint.getFontMetrics()) {
                // floor moves the negative top further from zero, e.g. -23.4 becomes -24, so the
                // value covers the full glyph top. The ascent is rounded, e.g. -21.6 becomes -22.
                coordinates.mPrimaryTop = (int) Math.floor(primaryPaint.getFontMetrics().top);
                coordinates.mPrimaryTextDateAscent = Math.round(primaryPaint.ascent());
            }
            coordinates.mPrimaryTextX = getX(ui.mPrimaryTextView);
            coordinates.mPrimaryTextY = getY(ui.mPrimaryTextView);
            coordinates.mPrimaryTextWidth = getWidth(ui.mPrimaryTextView);
            coordinates.mPrimaryTextHeight = getHeight(ui.mPrimaryTextView);

            TextPaint secondaryPaint = getListSecondaryPaint(appContext);
            if (null != secondaryPaint && null != secondaryPaint.getFontMetrics()) {
                coordinates.mSecondaryTop = (int) Math.floor(secondaryPaint.getFontMetrics().top);
                coordinates.mSecondaryTextDateAscent = Math.round(secondaryPaint.ascent());
            }
            coordinates.mSecondaryTextX = getX(ui.mSecondaryTextView);
            coordinates.mSecondaryTextY = getY(ui.mSecondaryTextView);
            coordinates.mSecondaryTextWidth = getWidth(ui.mSecondaryTextView);
            coordinates.mSecondaryTextHeight = getHeight(ui.mSecondaryTextView);
        }

        return coordinates;
    }

    /**
     * Builds a string such as "1,400,100" from mode, width and height. When multi-line text and a
     * paint are both present, it appends the ceiling of the text's unwrapped width, e.g.
     * "0,400,100,137". Two texts with equal measured width therefore share one entry, and
     * single-line requests ignore the text entirely. Only the string's int hash is used as the
     * key.
     */
    private static int getCoordinateCacheKey(Context appContext, int listItemWidth, int listItemHeight, int viewMode, boolean enableMultilinedSecondaryText, String secondaryText) {
        StringBuffer keyBuffer = new StringBuffer();
        keyBuffer.append(viewMode).append(",").append(listItemWidth).append(",").append(listItemHeight);
        if (enableMultilinedSecondaryText && null != secondaryText) {
            TextPaint textPaint = getListSecondaryPaint(appContext);
            if (null != textPaint) {
                int actual_width = (int) Math.ceil(Layout.getDesiredWidth(secondaryText, textPaint));
                keyBuffer.append(",").append(actual_width);
            }
        }
        return keyBuffer.toString().hashCode();
    }

    /**
     * Adds the view's x (left plus translation) to each ancestor's, truncating each to int, until
     * it reaches a view with no parent. For the detached tree built here, that is the root
     * RelativeLayout, whose x is 0 after layout(0, 0, ...).
     */
    public static int getX(View view) {
        int x = 0;
        while (null != view) {
            x = x + (int) view.getX();
            ViewParent parent = view.getParent();
            if (null != parent) {
                view = (View) parent;
            } else {
                view = null;
            }
        }
        return x;
    }

    /**
     * Same ancestor walk as getX, summing vertical positions.
     */
    public static int getY(View view) {
        int y = 0;
        while (null != view) {
            y = y + (int) view.getY();
            ViewParent parent = view.getParent();
            if (null != parent) {
                view = (View) parent;
            } else {
                view = null;
            }
        }
        return y;
    }

    /**
     * Returns 0 for null, which is what leaves the indicator rectangle empty in modes without an
     * indicator.
     */
    public static int getWidth(View view) {
        return (null != view) ? view.getWidth() : 0;
    }

    public static int getHeight(View view) {
        return (null != view) ? view.getHeight() : 0;
    }

    /**
     * Returns a bare View whose background is the grid selector when gridSytle is true and the
     * light list selector otherwise. No layout params are set, so the caller sizes it when adding
     * it to a parent.
     */
    public static View getSelectorLayer(Context appContext, boolean gridSytle) {
        View layout = new View(appContext);
        if (gridSytle) {
            layout.setBackground(CustHtcStyleable.getDrawableGridViewSelector(appContext));
        } else {
            layout.setBackground(CustHtcStyleable.getDrawableListViewSelectorLight(appContext));
        }
        return layout;
    }
}
