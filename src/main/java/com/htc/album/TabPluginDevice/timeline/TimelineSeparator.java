/*
 * Renders a header row for a timeline collection: a two-line title view, plus a photo count drawn
 * straight onto the canvas at the right edge. bindMedia reads the title, the date text and the
 * count from a TimelineCollection carried by a CoverMedia. It formats the count string and
 * measures its width. onMeasure then narrows the title view by that width plus a margin. onDraw
 * places the count either centred vertically, when there is no date line, or on the primary
 * title's baseline. The count paint and its font metrics are built once at construction and shared
 * by bind, measure and draw.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.view.View;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.helper.IDynamicThemeSupport;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.cc.widget.HtcListItem;
import com.htc.lib1.cc.widget.HtcListItem2LineText;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.widget2d.interfaces.ILayoutBinder;

public class TimelineSeparator extends HtcListItem implements ILayoutBinder {

    private final static String TAG = "TimelineSeparator";
    /**
     * Child title view; it stays null if the constructor got a null context, and bindMedia and
     * onMeasure then skip their work.
     */
    private HtcListItem2LineText mSeparatorText = null;
    private int mMargin1 = 0;
    private int mMargin2 = 0;
    /**
     * Count string such as "42 >"; null before binding and after reset, empty when the count is
     * zero or less, and onDraw draws nothing in either case.
     */
    private String mCountText = null;
    /**
     * Full font height from top to bottom metric, used by onDraw to centre the count vertically.
     */
    private float mCountFontHeight = 0.0f;
    private float mCountTextMeasureWidth = 0.0f;
    private Paint.FontMetrics mCountFontMetrics = null;
    private TextPaint mCountPaint = null;
    /**
     * True when the date line is hidden, so the count is centred in the row instead of aligned
     * with the title baseline.
     */
    private boolean mBadgesVerticalCenter = false;
    /**
     * Selector background, created lazily on the first listener change and reused afterwards.
     */
    private Drawable mDrawableSelector = null;

    public TimelineSeparator(Context context) {
        super(context);
        initialize(context);
    }

    private void initialize(Context context) {
        if (context != null) {
            mSeparatorText = new HtcListItem2LineText(context);
            addView(mSeparatorText);

            mMargin1 = LayoutConstants.getDimenM1(context);
            mMargin2 = LayoutConstants.getDimenM2(context);
            mCountPaint = new TextPaint();
            HtcResUtil.setTextAppearance(context, R.style.fixed_notification_info_m, mCountPaint);
            if (context instanceof IDynamicThemeSupport) {
                mCountPaint.setColor(((IDynamicThemeSupport)context).getColorForLightCategory());
            }else{
                Log.w(TAG, "[HTCAlbum][TimelineSeparator][initialize]No IDynamicThemeSupport");
            }
            // Right alignment makes the x given to drawText the right end of the text, so onDraw
            // can pass the width minus the margin directly.
            mCountPaint.setTextAlign(Paint.Align.RIGHT);
            mCountPaint.setAntiAlias(true);
            mCountFontMetrics = mCountPaint.getFontMetrics();
            mCountFontHeight = mCountFontMetrics.bottom - mCountFontMetrics.top;
            // Without this the view group skips onDraw and the count never appears.
            setWillNotDraw(false);
        }
    }
    
    @Override
    public void setOnClickListener(OnClickListener l) {
        // The background changes only when a listener is added to a view that had none, or removed
        // from one that had one; swapping one listener for another leaves it as is.
        boolean hasClickListener = hasOnClickListeners();
        if (hasClickListener) {
            if (l ==  null) {
                setBackground(null);
            }
        } else {
            if (mDrawableSelector == null) {
                mDrawableSelector = CustHtcStyleable.getDrawableGridViewSelector(getContext());
            }
            if (l !=  null) {
                setBackground(mDrawableSelector);
            }
        }
        super.setOnClickListener(l);
    }

    @Override
    public void bindMedia(Context context, int index, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
        if (mSeparatorText != null) {
            GalleryCollection collection = null;
            // Only a CoverMedia wrapping a TimelineCollection updates the row; any other media
            // leaves the previous text and count in place.
            if (media instanceof CoverMedia) {
            	collection = ((CoverMedia)media).getCollection();
            }
            if (collection instanceof TimelineCollection) {
                TimelineCollection timeC = (TimelineCollection)collection;
                String primaryTitle = timeC.getDisplayName();
                String secondaryTitle = timeC.getDateDisplayName();

                mSeparatorText.setPrimaryText(primaryTitle);
                // A null or empty date hides the second line and switches the count to vertical
                // centering.
                if (secondaryTitle == null || secondaryTitle.equals("")) {
                    mSeparatorText.setSecondaryTextVisibility(View.GONE);
                    mBadgesVerticalCenter = true;
                } else {
                    mSeparatorText.setSecondaryTextVisibility(View.VISIBLE);
                    mSeparatorText.setSecondaryText(secondaryTitle);
                    mBadgesVerticalCenter = false;
                }

                int photoCount = timeC.getPhotoCount();
                // Counts are capped for display, e.g. 57 gives "57 >" and 1200 gives "999+ >"; the
                // measured width feeds the next onMeasure.
                if (photoCount <= 0) {
                    mCountText = "";
                    mCountTextMeasureWidth = 0;
                } else {
                    if (photoCount < 1000) {
                        mCountText = photoCount + " >";
                    } else {
                        mCountText = "999+" + " >";
                    }
                    mCountTextMeasureWidth = mCountPaint.measureText(mCountText);
                }
                // Redraws with the new count; a changed count width only narrows the title on the
                // next measure pass.
                invalidate();

                if (getVisibility() != View.VISIBLE) {
                    setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void removeFromParent() {
    }

    @Override
    public View getMainView() {
        return this;
    }

    @Override
    public int viewIdentity() {
        return 2;
    }

    @Override
    public void onBitmapReleased() {
    }

    @Override
    public void reset() {
        mCountText = null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // After the base measure, the title is re-measured at its own height and its width minus
        // the count width and the M2 margin, e.g. a 600 px title, a 60 px count and a 16 px margin
        // give 524 px.
        if (mSeparatorText != null && mCountTextMeasureWidth > 0) {
            int countMargin = (int) (mMargin2 + mCountTextMeasureWidth);
            mSeparatorText.measure(MeasureSpec.makeMeasureSpec(mSeparatorText.getMeasuredWidth() - countMargin, MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(mSeparatorText.getMeasuredHeight(), MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mCountText != null && !"".equals(mCountText)) {
            float textBaseY = 0;
            float textBaseX = 0;
            int viewH = getMeasuredHeight();
            int viewW = getMeasuredWidth();
            if (mBadgesVerticalCenter) {
                // Centres the font box: with a view height of 100 and a font height of 40 the box
                // spans 30 to 70, and subtracting the bottom metric from 70 gives the baseline.
                textBaseY = viewH - (viewH - mCountFontHeight) / 2 - mCountFontMetrics.bottom;
                textBaseX = viewW - mMargin1;
            } else {
                int primaryTextTop = 0;
                int primaryTextBaseLine = 0;
                TextView tv = mSeparatorText.getPrimaryTextView();
                if (tv != null) {
                    primaryTextTop = tv.getTop();
                    primaryTextBaseLine = tv.getBaseline();
                }
                // Adds the primary title view's top to its baseline offset, then subtracts the
                // count font's bottom metric; with no title view both stay 0.
                textBaseY = primaryTextTop + primaryTextBaseLine - mCountFontMetrics.bottom;
                textBaseX = viewW - mMargin1;
            }
            canvas.drawText(mCountText, 0, mCountText.length(), textBaseX, textBaseY, mCountPaint);
        }
    }
}
