// Stand-in for the common-controls tile image of a list row: a frame holding one ImageView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Outline;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

public class HtcListItemTileImage extends FrameLayout {
    private final ImageView mTile;

    public HtcListItemTileImage(Context context) {
        this(context, null);
    }

    public HtcListItemTileImage(Context context, AttributeSet attrs) {
        super(context, attrs);
        mTile = new ImageView(context);
        addView(mTile, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public ImageView getTileImage() {
        return mTile;
    }

    public Drawable getTileImageDrawable() {
        return mTile.getDrawable();
    }

    public void setTileImageBitmap(Bitmap bitmap) {
        mTile.setImageBitmap(bitmap);
    }

    public void setTileImageDrawable(Drawable drawable) {
        mTile.setImageDrawable(drawable);
    }

    public void setTileImageResource(int resId) {
        mTile.setImageResource(resId);
    }

    public void setScaleType(ImageView.ScaleType type) {
        mTile.setScaleType(type);
    }

    /** With round size on, the tile is clipped to rounded corners. */
    public void enableRoundSize(boolean round) {
        mTile.setClipToOutline(round);
        mTile.setOutlineProvider(!round ? ViewOutlineProvider.BACKGROUND : new ViewOutlineProvider() {
            public void getOutline(View view, Outline outline) {
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), view.getWidth() / 10f);
            }
        });
    }
}
