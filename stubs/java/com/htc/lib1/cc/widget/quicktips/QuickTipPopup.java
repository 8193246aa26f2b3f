// Stand-in for the common-controls quick tip: a bubble popup showing a tip text and an image.
package com.htc.lib1.cc.widget.quicktips;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.htc.lib1.cc.widget.PopupBubbleWindow;

public class QuickTipPopup extends PopupBubbleWindow {
    private final TextView mText;
    private final ImageView mImage;

    public QuickTipPopup(Context context) {
        super(context);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (12 * context.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad, pad, pad);
        mImage = new ImageView(context);
        mImage.setVisibility(ImageView.GONE);
        mText = new TextView(context);
        mText.setTextColor(Color.WHITE);
        content.addView(mImage);
        content.addView(mText);
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setText(CharSequence text) {
        mText.setText(text);
    }

    public void setImage(Drawable image) {
        mImage.setImageDrawable(image);
        mImage.setVisibility(image == null ? ImageView.GONE : ImageView.VISIBLE);
    }
}
