/*
 * Thumbnail item for the timeline feed; it forces its height to its width times the layout's feed
 * height ratio and sets an accessibility description.
 */
package com.htc.album.TabPluginDevice.timeline;

import android.content.Context;
import android.view.View;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.R;
import com.htc.album.TabPluginDevice.LocalThumbnailsItem2D;

public class TimelineFeedSceneItem extends LocalThumbnailsItem2D {

    public TimelineFeedSceneItem(Context context) {
        super(context);
        setContentDescription(context.getString(R.string.gallery_accessibility_description_button));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = View.MeasureSpec.getSize(widthMeasureSpec);
        final int height = (int) (width * LayoutConstants.getTimelineFeedHeightRatio());
        // The incoming height spec is replaced by an EXACTLY spec, so the parent's height limit is
        // ignored. Example: with a ratio of 0.5, a width of 1080 gives a height of exactly 540.
        heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
