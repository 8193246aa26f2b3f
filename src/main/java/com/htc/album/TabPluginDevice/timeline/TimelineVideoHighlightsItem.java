/*
 * List row for the video highlights entry at the top of the timeline, built on ListViewItem. It
 * adds an edit button anchored to the row's bottom-right corner. When the debug-view feature is
 * on, it also adds a small label showing the bound position. The constructor adds the children,
 * onMeasure and onLayout position them, and bindMedia refreshes the accessibility description and
 * debug label for each bound media. A click listener set on the row is shared with the edit
 * button.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.Customizable.CustHtcStyleable;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.ListViewItem;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.HelperUtil;

public class TimelineVideoHighlightsItem extends ListViewItem {
    private TimelineZoeEditorButton mZoeEditorButton = null;
    /**
     * Button width and height are fixed at construction and reused by onLayout to anchor the
     * button to the bottom-right corner.
     */
    private int mZoeEditorWidth = 0;
    private int mZoeEditorHeight = 0;
    /**
     * Stays null unless the debug-view feature is enabled; every use checks for null first.
     */
    private TextView mDebugIndex = null;
    
    public TimelineVideoHighlightsItem(Context cxt) {
        super(cxt);
        
        if (null != mUpperLayout) {
            mUpperLayout.enableFooterShadow(true);
        }
        
        initial(cxt);
    }
    
    private void initial(Context cxt) {
        mZoeEditorButton = new TimelineZoeEditorButton(cxt);
        mZoeEditorButton.setIconResource(R.drawable.icon_btn_edit_dark);
        mZoeEditorButton.setContentDescription(cxt.getResources().getString(R.string.gallery_accessibility_description_edit));
        mZoeEditorWidth = LayoutConstants.getThumbnailZeroButtonWidth(cxt);
        mZoeEditorHeight = CustHtcStyleable.getIntegerActionBarSize(cxt, 0);
        ViewGroup.LayoutParams zoeEditorParam = new ViewGroup.LayoutParams(mZoeEditorWidth, mZoeEditorHeight);
        addView(mZoeEditorButton, zoeEditorParam);
        
        if (CustFeatureItem.enableDebugView()) {
            mDebugIndex = new TextView(getContext());
            mDebugIndex.setBackgroundColor(getContext().getResources().getColor(android.R.color.white));
            mDebugIndex.setTextAppearance(getContext(), R.style.fixed_list_secondary_xxs);
            mDebugIndex.setTextColor(getContext().getResources().getColor(android.R.color.black));
            addView(mDebugIndex);
        }
    }
    
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        
        if (null != mDebugIndex) {
            // Measure specs of 0 are UNSPECIFIED, so the label takes the size its text needs. It
            // is also laid out at the top-left here, because onLayout never positions it.
            mDebugIndex.measure(0, 0);
            mDebugIndex.layout(0, 0, mDebugIndex.getMeasuredWidth(), mDebugIndex.getMeasuredHeight());
        }
    }
    
    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        
        // Uses row-local coordinates. Example: l=0, t=100, r=720, b=500 with a 120x96 button gives
        // w=720 and h=400, so the button spans (600,304)-(720,400).
        if (changed && null != mZoeEditorButton) {
            final int h = b - t;
            final int w = r - l;
            mZoeEditorButton.layout(w - mZoeEditorWidth, h - mZoeEditorHeight, w, h);
        }
    }
    
    @Override
    public int viewIdentity() {
        // Identity 3 marks this row type among layout binders; the edit button itself reports 6.
        return 3;
    }
    
    @Override
    public void setOnClickListener(OnClickListener l) {
        // Row and edit button share one listener, which has to tell them apart by the View it
        // receives.
        super.setOnClickListener(l);
        
        if (null != mZoeEditorButton) {
            mZoeEditorButton.setOnClickListener(l);
        }
    }
    
    @Override
    public void bindMedia(Context cxt, int position, GalleryMedia media, GalleryBitmapDrawable bitmapDrawable) {
        super.bindMedia(cxt, position, media, bitmapDrawable);
        
        String contentDesc = HelperUtil.getTimelineVideoHighlightsItemContentDescription(cxt, media);
        
        // A null description leaves the previous one in place, and an unchanged one is not set
        // again.
        if (null != contentDesc && !contentDesc.equals(getContentDescription())) {
            setContentDescription(contentDesc);
        }
        
        if (null != mDebugIndex) {
            mDebugIndex.setText(Integer.toString(position));
        }
    }
}
