/*
 * Computes and caches where text sits inside timeline thumbnail tiles, and the text layouts drawn
 * there, for two tile kinds: an "event more" tile with a primary line above a secondary line, and
 * a year tile with a single line. The coordinate getters build a detached view tree (EVENT_MORE_UI
 * or YEAR_UI), measure and lay it out at the item size, then sum offsets up the parent chain to
 * get text positions, adding font-metric top and ascent from lazily created TextPaints.
 * StaticLayouts are cached per string in static maps. Paints and layouts persist until
 * resetAllText or resetTextLayout is called; the coordinate caches are never cleared.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.R;

import java.util.HashMap;

public class TimelineThumbnailItemUtil {

    /**
     * Event-more coordinates keyed by getCoordinateCacheKey(item_height, layer). item_width is not
     * part of the key, so a later call with the same height and layer but a different width gets
     * the coordinates computed for the first width.
     */
    static private SparseArray<Coordinates> mEventMoreCoordinateCache = new SparseArray<Coordinates>();
    /**
     * Returns the cached entry when present; otherwise lays out an EVENT_MORE_UI at exactly
     * item_width by item_height and reads both text views' positions and sizes plus both paints'
     * metrics. It never returns null.
     */
    static public Coordinates getEventMoreCoordinates(Context ctx, int item_width, int item_height, int layer) {
        Coordinates retval = null;

        int cache_key = getCoordinateCacheKey(item_height, layer);
        retval = mEventMoreCoordinateCache.get(cache_key);
        if (retval == null) {
            retval = new Coordinates();
            // The entry goes into the cache before its fields are set; it is the same object
            // filled below, so the cached entry receives those writes.
            mEventMoreCoordinateCache.put(cache_key, retval);

            // EXACTLY specs force the root to the item size, so the Gravity.CENTER placement of
            // the text container is computed against that size.
            int wSpec = View.MeasureSpec.makeMeasureSpec(item_width, View.MeasureSpec.EXACTLY);
            int hSpec = View.MeasureSpec.makeMeasureSpec(item_height, View.MeasureSpec.EXACTLY);

            EVENT_MORE_UI event_more_view = new EVENT_MORE_UI(ctx, item_width, item_height, layer);
            // The root is null only when ctx was null; then both text views are null too,
            // getX/getY return 0 and every position stays 0.
            if (event_more_view.mRelativeLayout != null) {
                event_more_view.mRelativeLayout.measure(wSpec, hSpec);
                event_more_view.mRelativeLayout.layout(0, 0, item_width, item_height);
            }

            int primary_top_math_floor = 0;
            int primary_ascent = 0;
            TextPaint primary_textpaint = getEventMorePrimaryTextPaint(ctx);
            // The paint is null only when createPaint had no TextAttr, which happens for a null
            // ctx; top and ascent then stay 0.
            if (primary_textpaint != null && primary_textpaint.getFontMetrics() != null) {
                // FontMetrics.top is negative (above the baseline), and floor moves it away from
                // zero: a top of -23.4 gives -24, while an ascent of -21.6 rounds to -22.
                primary_top_math_floor = (int)Math.floor(primary_textpaint.getFontMetrics().top);
                primary_ascent = Math.round(primary_textpaint.ascent());
            }
            retval.mPrimaryTop = primary_top_math_floor;
            retval.mPrimaryTextAscent = primary_ascent;

            // The summed offsets are relative to the detached root, which is laid out at (0,0), so
            // they are positions inside the item.
            int primary_text_x = getX(event_more_view.mPrimaryTextView);
            int primary_text_y = getY(event_more_view.mPrimaryTextView);

            retval.mPrimaryTextX = primary_text_x;
            retval.mPrimaryTextY = primary_text_y;

            if (event_more_view.mPrimaryTextView != null) {
                // No text is ever set on these views, so the width and height are those of an
                // empty single line in the style's text appearance.
                retval.mPrimaryTextWidth = event_more_view.mPrimaryTextView.getWidth();
                retval.mPrimaryTextHeight = event_more_view.mPrimaryTextView.getHeight();
            }

            int secondary_top_math_floor = 0;
            int secondary_ascent = 0;
            TextPaint secondary_textpaint = getEventMoreSecondaryTextPaint(ctx);
            if (secondary_textpaint != null && secondary_textpaint.getFontMetrics() != null) {
                secondary_top_math_floor = (int)Math.floor(secondary_textpaint.getFontMetrics().top);
                secondary_ascent = Math.round(secondary_textpaint.ascent());
            }
            retval.mSecondaryTop = secondary_top_math_floor;
            retval.mSecondaryTextAscent = secondary_ascent;

            int secondary_text_x = getX(event_more_view.mSecondaryTextView);
            int secondary_text_y = getY(event_more_view.mSecondaryTextView);

            retval.mSecondaryTextX = secondary_text_x;
            retval.mSecondaryTextY = secondary_text_y;

            if (event_more_view.mSecondaryTextView != null) {
                retval.mSecondaryTextWidth = event_more_view.mSecondaryTextView.getWidth();
                retval.mSecondaryTextHeight = event_more_view.mSecondaryTextView.getHeight();
            }
        }

        return retval;
    }

    static private SparseArray<Coordinates> mYearCoordinateCache = new SparseArray<Coordinates>();
    /**
     * Same flow as getEventMoreCoordinates, using a YEAR_UI and the year paint. Only the primary
     * fields are filled; the secondary fields stay 0.
     */
    static public Coordinates getYearCoordinates(Context ctx, int item_width, int item_height, int layer) {
        Coordinates retval = null;

        // The year tile uses a separate map from the event-more tile, so both can share a key
        // without clashing.
        int cache_key = getCoordinateCacheKey(item_height, layer);
        retval = mYearCoordinateCache.get(cache_key);
        if (retval == null) {
            retval = new Coordinates();
            mYearCoordinateCache.put(cache_key, retval);

            int wSpec = View.MeasureSpec.makeMeasureSpec(item_width, View.MeasureSpec.EXACTLY);
            int hSpec = View.MeasureSpec.makeMeasureSpec(item_height, View.MeasureSpec.EXACTLY);

            YEAR_UI year_view = new YEAR_UI(ctx, item_width, item_height, layer);
            if (year_view.mRelativeLayout != null) {
                year_view.mRelativeLayout.measure(wSpec, hSpec);
                year_view.mRelativeLayout.layout(0, 0, item_width, item_height);
            }

            int primary_top_math_floor = 0;
            int primary_ascent = 0;
            TextPaint primary_textpaint = getYearTextPaint(ctx);
            if (primary_textpaint != null && primary_textpaint.getFontMetrics() != null) {
                primary_top_math_floor = (int)Math.floor(primary_textpaint.getFontMetrics().top);
                primary_ascent = Math.round(primary_textpaint.ascent());
            }
            retval.mPrimaryTop = primary_top_math_floor;
            retval.mPrimaryTextAscent = primary_ascent;

            int primary_text_x = getX(year_view.mPrimaryTextView);
            int primary_text_y = getY(year_view.mPrimaryTextView);

            retval.mPrimaryTextX = primary_text_x;
            retval.mPrimaryTextY = primary_text_y;

            if (year_view.mPrimaryTextView != null) {
                retval.mPrimaryTextWidth = year_view.mPrimaryTextView.getWidth();
                retval.mPrimaryTextHeight = year_view.mPrimaryTextView.getHeight();
            }
        }

        return retval;
    }


    /**
     * The same style ids go to the measuring TextViews through setTextAppearance and to the paints
     * through getTextAttr, so the measured positions and the drawing paints use the same size and
     * font. The year-empty style is used only for a paint.
     */
    static private int mEventMorePrimaryTextStyle = R.style.fixed_video_highlight_04;
    static private int mEventMoreSecondaryTextStyle = R.style.fixed_video_highlight_05;
    static private int mYearTextStyle = R.style.fixed_info_primary_xl;
    static private int mYearEmptyTextStyle = R.style.fixed_gallery_04;
    /**
     * Layout caches keyed by text only; the text_width argument is not part of the key.
     */
    static private HashMap<String, StaticLayout> mPrimaryYearTextMap = null;
    static private HashMap<String, StaticLayout> mPrimaryYearEmptyTextMap = null;
    static private HashMap<String, StaticLayout> mPrimaryEventTextMap = null;
    /**
     * A single layout, not keyed by text.
     */
    static private StaticLayout mSecondaryEventMoreText = null;

    static private TextPaint mEventMorePrimaryTextPaint = null;
    static private TextPaint mEventMoreSecondaryTextPaint = null;
    static private TextPaint mYearTextPaint = null;
    static private TextPaint mYearEmptyTextPaint = null;

    /**
     * Clears both paints and layouts. A StaticLayout keeps the paint it was built with, so
     * dropping only the paints would leave cached layouts drawing with the old ones.
     */
    static public void resetAllText() {
        resetTextPaint();
        resetTextLayout();
    }
    static private void resetTextPaint() {
        mEventMorePrimaryTextPaint = null;
        mEventMoreSecondaryTextPaint = null;
        mYearTextPaint = null;
        mYearEmptyTextPaint = null;
    }
    /**
     * The maps are cleared and set to null, so the next getter allocates a fresh map. The
     * coordinate caches are not touched here.
     */
    static public void resetTextLayout() {
        if (mPrimaryYearTextMap != null) {
            mPrimaryYearTextMap.clear();
            mPrimaryYearTextMap = null;
        }
        if (mPrimaryYearEmptyTextMap != null) {
            mPrimaryYearEmptyTextMap.clear();
            mPrimaryYearEmptyTextMap = null;
        }
        if (mPrimaryEventTextMap != null) {
            mPrimaryEventTextMap.clear();
            mPrimaryEventTextMap = null;
        }
        mSecondaryEventMoreText = null;
    }

    /**
     * Lazy getter. If ctx is null, createPaint returns null and nothing is stored, so the next
     * call tries again.
     */
    static public TextPaint getEventMorePrimaryTextPaint(Context ctx) {
        if (mEventMorePrimaryTextPaint == null) {
            mEventMorePrimaryTextPaint = createPaint(ctx, mEventMorePrimaryTextStyle, Paint.Align.CENTER);
        }
        return mEventMorePrimaryTextPaint;
    }
    static public TextPaint getEventMoreSecondaryTextPaint(Context ctx) {
        if (mEventMoreSecondaryTextPaint == null) {
            mEventMoreSecondaryTextPaint = createPaint(ctx, mEventMoreSecondaryTextStyle, Paint.Align.CENTER);
        }
        return mEventMoreSecondaryTextPaint;
    }
    static public TextPaint getYearTextPaint(Context ctx) {
        if (mYearTextPaint == null) {
            mYearTextPaint = createPaint(ctx, mYearTextStyle, Paint.Align.CENTER);
        }
        return mYearTextPaint;
    }
    static public TextPaint getYearEmptyTextPaint(Context ctx) {
        if (mYearEmptyTextPaint == null) {
            mYearEmptyTextPaint = createPaint(ctx, mYearEmptyTextStyle, Paint.Align.CENTER);
        }
        return mYearEmptyTextPaint;
    }
    /**
     * Builds an anti-aliased paint from the style's size, color and typeface. All four callers
     * pass CENTER, so a draw x coordinate names the horizontal center of the text.
     */
    static private TextPaint createPaint(Context ctx, int style_id, Paint.Align align) {
        TextPaint retval = null;

        TextAttr text_attr = getTextAttr(ctx, style_id);
        if (text_attr != null) {
            retval = new TextPaint();
            retval.setColor(text_attr.mColor);
            retval.setAntiAlias(true);
            retval.setTextSize(text_attr.mSize);
            retval.setTypeface(text_attr.mTypeface);
            retval.setTextAlign(align);
        }

        return retval;
    }

    /**
     * Returns null for a null ctx or for null or empty text. Otherwise returns the cached layout
     * for this string, or builds one with the year paint and caches it. text_width, passed as the
     * ellipsized width, only takes effect the first time a string is seen.
     */
    static public StaticLayout getPrimaryYearTextLayout(Context ctx, String text, int text_width) {
        StaticLayout retval = null;

        if (ctx == null || text == null || text.length() == 0) {
            return retval;
        }

        // Right after a reset the map is only created and the lookup is skipped, since the new map
        // is empty.
        if (mPrimaryYearTextMap == null) {
            mPrimaryYearTextMap = new HashMap<String, StaticLayout>(12);
        } else {
            retval = mPrimaryYearTextMap.get(text);
        }
        if (retval == null) {
            TextPaint text_paint = getYearTextPaint(ctx);
            if (text_paint != null) {
                // The layout width is the text's own width rounded up: a desired width of 57.3
                // becomes 58. Truncating to 57 would make the layout narrower than the text.
                int actual_text_width = (int) Math.ceil(Layout.getDesiredWidth(text, text_paint));
                retval = new StaticLayout(text, 0, text.length(), text_paint,
                        actual_text_width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                        false, TextUtils.TruncateAt.END, text_width);
                // Stored only when a paint exists; with no paint the method returns null and
                // caches nothing.
                mPrimaryYearTextMap.put(text, retval);
            }
        }

        return retval;
    }

    /**
     * Same flow as getPrimaryYearTextLayout, but built with the year-empty paint and its own map.
     */
    static public StaticLayout getPrimaryYearEmptyTextLayout(Context ctx, String text, int text_width) {
        StaticLayout retval = null;

        if (ctx == null || text == null || text.length() == 0) {
            return retval;
        }

        if (mPrimaryYearEmptyTextMap == null) {
            mPrimaryYearEmptyTextMap = new HashMap<String, StaticLayout>(12);
        } else {
            retval = mPrimaryYearEmptyTextMap.get(text);
        }
        if (retval == null) {
            TextPaint text_paint = getYearEmptyTextPaint(ctx);
            if (text_paint != null) {
                int actual_text_width = (int) Math.ceil(Layout.getDesiredWidth(text, text_paint));
                retval = new StaticLayout(text, 0, text.length(), text_paint,
                                          actual_text_width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                                          false, TextUtils.TruncateAt.END, text_width);
                mPrimaryYearEmptyTextMap.put(text, retval);
            }
        }

        return retval;
    }

    /**
     * Same flow, built with the event-more primary paint and cached in mPrimaryEventTextMap.
     */
    static public StaticLayout getPrimaryEventTextLayout(Context ctx, String text, int text_width) {
        StaticLayout retval = null;

        if (ctx == null || text == null || text.length() == 0) {
            return retval;
        }

        if (mPrimaryEventTextMap == null) {
            mPrimaryEventTextMap = new HashMap<String, StaticLayout>(12);
        } else {
            retval = mPrimaryEventTextMap.get(text);
        }
        if (retval == null) {
            TextPaint text_paint = getEventMorePrimaryTextPaint(ctx);
            if (text_paint != null) {
                int actual_text_width = (int) Math.ceil(Layout.getDesiredWidth(text, text_paint));
                retval = new StaticLayout(text, 0, text.length(), text_paint,
                        actual_text_width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                        false, TextUtils.TruncateAt.END, text_width);
                mPrimaryEventTextMap.put(text, retval);
            }
        }

        return retval;
    }

    /**
     * The first non-empty text builds the only cached layout. Later calls with different text or
     * width return that first layout until resetTextLayout clears it.
     */
    static public StaticLayout getSecondaryMoreTextLayout(Context ctx, String text, int text_width) {
        StaticLayout retval = null;

        if (ctx == null || text == null || text.length() == 0) {
            return retval;
        }

        if (mSecondaryEventMoreText == null) {
            TextPaint text_paint = getEventMoreSecondaryTextPaint(ctx);
            if (text_paint != null) {
                int actual_text_width = (int) Math.ceil(Layout.getDesiredWidth(text, text_paint));
                mSecondaryEventMoreText = new StaticLayout(text, 0, text.length(), text_paint,
                        actual_text_width, Layout.Alignment.ALIGN_NORMAL, 1.0F, 0.0F,
                        false, TextUtils.TruncateAt.END, text_width);
            }
        }
        retval = mSecondaryEventMoreText;

        return retval;
    }

    /**
     * Reads size, color, style and font family from style_id as the default style, with no
     * attribute set. Missing values fall back to size 0, color 0, style 0 and a null family. The
     * TypedArray is recycled right after the reads, before the values are used.
     */
    static private TextAttr getTextAttr(Context ctx, int style_id) {
        TextAttr retval = null;

        if (ctx != null) {
            TypedArray typed_array = ctx.obtainStyledAttributes(null, R.styleable.gallery_TextAttr, 0, style_id);
            int textSize = typed_array.getDimensionPixelSize(R.styleable.gallery_TextAttr_android_textSize, 0);
            int textColor = typed_array.getColor(R.styleable.gallery_TextAttr_android_textColor, 0);
            int textStyle = typed_array.getInt(R.styleable.gallery_TextAttr_android_textStyle, 0);
            String fontFamily = typed_array.getString(R.styleable.gallery_TextAttr_android_fontFamily);
            typed_array.recycle();

            retval = new TextAttr(textSize, textColor, textStyle, fontFamily);
        }

        return retval;
    }

    /**
     * Concatenates layer and height as decimal text and hashes the result. Layer 1 with height 23
     * and layer 12 with height 3 both give "123", so they share one cache entry.
     */
    static private int getCoordinateCacheKey(int item_height, int layer) {
        //view's height and layers are the key
        String key_string = String.valueOf(layer) + String.valueOf(item_height);
        int retval = key_string.hashCode();
        return retval;
    }

    /**
     * Holds the values for one tile kind. X and Y are a text view's top-left inside the item,
     * width and height are its laid-out size, and Top and Ascent are negative font-metric values
     * taken from the matching paint.
     */
    static public class Coordinates {
        public int mPrimaryTop = 0;
        public int mPrimaryTextX = 0;
        public int mPrimaryTextY = 0;
        public int mPrimaryTextWidth = 0;
        public int mPrimaryTextHeight = 0;
        public int mPrimaryTextAscent = 0;
        public int mSecondaryTop = 0;
        public int mSecondaryTextX = 0;
        public int mSecondaryTextY = 0;
        public int mSecondaryTextWidth = 0;
        public int mSecondaryTextHeight = 0;
        public int mSecondaryTextAscent = 0;
        public Coordinates() {}
    }
    /**
     * Typeface.create with a null family gives the default family in the requested style.
     */
    static public class TextAttr {
        public int mSize = 0;
        public int mColor = 0;
        public Typeface mTypeface = null;
        public TextAttr(int size, int color, int text_style, String font_family) {
            mSize = size;
            mColor = color;
            mTypeface = Typeface.create(font_family, text_style);
        }
    }

    /**
     * Measuring tree for the event-more tile. The root centers a wrap-content container, which
     * places the primary line at its top and the secondary line below it, both centered
     * horizontally.
     */
    static public class EVENT_MORE_UI {
        public RelativeLayout mRelativeLayout = null;
        public RelativeLayout mTextViewContainer = null;
        public TextView mPrimaryTextView = null;
        public TextView mSecondaryTextView = null;
        public EVENT_MORE_UI(Context ctx, int width, int height, int layer) {
            if (ctx != null) {
                mRelativeLayout = new RelativeLayout(ctx);
                LinearLayout.LayoutParams item_param = new LinearLayout.LayoutParams(width, height);
                mRelativeLayout.setLayoutParams(item_param);
                mRelativeLayout.setGravity(Gravity.CENTER);

                mTextViewContainer = new RelativeLayout(ctx);
                RelativeLayout.LayoutParams container_param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mTextViewContainer.setLayoutParams(container_param);
                mRelativeLayout.addView(mTextViewContainer);

                mPrimaryTextView = new TextView(ctx);
                RelativeLayout.LayoutParams primary_param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                primary_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                primary_param.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                // The id lets the secondary view's BELOW rule refer to the primary view.
                mPrimaryTextView.setId(R.id.timelineview_more_primary_view);
                mPrimaryTextView.setLayoutParams(primary_param);
                mPrimaryTextView.setTextAppearance(ctx, mEventMorePrimaryTextStyle);
                mPrimaryTextView.setSingleLine();
                mTextViewContainer.addView(mPrimaryTextView);

                mSecondaryTextView = new TextView(ctx);
                RelativeLayout.LayoutParams secondary_param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                secondary_param.addRule(RelativeLayout.BELOW, R.id.timelineview_more_primary_view);
                secondary_param.addRule(RelativeLayout.CENTER_HORIZONTAL);
                mSecondaryTextView.setLayoutParams(secondary_param);
                mSecondaryTextView.setTextAppearance(ctx, mEventMoreSecondaryTextStyle);
                mSecondaryTextView.setSingleLine();
                mTextViewContainer.addView(mSecondaryTextView);
            }
        }
    }

    /**
     * Measuring tree for the year tile: a single-line text view centered by the root's gravity.
     */
    static public class YEAR_UI {
        public RelativeLayout mRelativeLayout = null;
        public TextView mPrimaryTextView = null;
        public YEAR_UI(Context ctx, int width, int height, int layer) {
            if (ctx != null) {
                mRelativeLayout = new RelativeLayout(ctx);
                LinearLayout.LayoutParams item_param = new LinearLayout.LayoutParams(width, height);
                mRelativeLayout.setLayoutParams(item_param);
                mRelativeLayout.setGravity(Gravity.CENTER);

                mPrimaryTextView = new TextView(ctx);
                RelativeLayout.LayoutParams primary_param = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                mPrimaryTextView.setLayoutParams(primary_param);
                mPrimaryTextView.setTextAppearance(ctx, mYearTextStyle);
                mPrimaryTextView.setSingleLine();
                mRelativeLayout.addView(mPrimaryTextView);
            }
        }
    }

    /**
     * Adds each view's getX (left plus translation) while walking up the parents until a parent is
     * null. For example, a container at 10 inside a root at 0, holding the primary view at 5,
     * gives 15. Every parent is cast to View, which holds for these detached trees.
     */
    static private int getX(View view) {
        int retval = 0;

        while (view != null) {
            retval += (int)view.getX();
            ViewParent parent = view.getParent();
            if (parent != null) {
                view = (View)parent;
            } else {
                view = null;
            }
        }

        return retval;
    }

    /**
     * Vertical counterpart of getX: it sums getY up the same parent chain, so a view at 8 inside a
     * container at 20 gives 28.
     */
    static private int getY(View view) {
        int retval = 0;

        while (view != null) {
            retval += (int)view.getY();
            ViewParent parent = view.getParent();
            if (parent != null) {
                view = (View)parent;
            } else {
                view = null;
            }
        }

        return retval;
    }

}
