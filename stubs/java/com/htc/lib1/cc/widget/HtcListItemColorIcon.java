// Stand-in for the common-controls colour icon of a list row: an ImageView.
package com.htc.lib1.cc.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class HtcListItemColorIcon extends ImageView {
    public HtcListItemColorIcon(Context context) {
        super(context);
    }

    public HtcListItemColorIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorIconImageBitmap(Bitmap bitmap) {
        setImageBitmap(bitmap);
    }

    public void setColorIconImageDrawable(Drawable drawable) {
        setImageDrawable(drawable);
    }

    public void setColorIconImageResource(int resId) {
        setImageResource(resId);
    }
}
