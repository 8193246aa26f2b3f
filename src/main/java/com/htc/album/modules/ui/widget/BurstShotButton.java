package com.htc.album.modules.ui.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.R;
import com.htc.lib1.cc.widget.HtcImageButton;

/**
 * Inflates the content-type indicator layout, shows an expand icon on its button and inserts it
 * above an anchor view in a RelativeLayout parent. The root starts hidden when attached, and
 * callers show it through ControlBase.setVisibility.
 */
public class BurstShotButton extends ControlBase {

	/**
	 * The same params object is reused on every attach. addRule overwrites the ABOVE rule with the
	 * newest anchor id.
	 */
	private RelativeLayout.LayoutParams mParams = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT,
			RelativeLayout.LayoutParams.WRAP_CONTENT);

	private View mIconView = null;
	
	public BurstShotButton(Context context) {
		// The layout resource id also serves as the control's id. The icon image is set only when
		// the found view is an HtcImageButton.
		super(R.layout.specific_gallery_fullscreen_content_type_indicator, context,
				R.layout.specific_gallery_fullscreen_content_type_indicator);
		if (mRoot != null) {
			mIconView = mRoot.findViewById(R.id.fullscreen_button);
			if(mIconView instanceof HtcImageButton){
				HtcImageButton imageButton = (HtcImageButton)mIconView;
				imageButton.setImageResource(R.drawable.icon_btn_expand_dark_l);
			}
		}
	}

	/**
	 * Hidden before insertion so the indicator does not show until a caller makes it visible. A
	 * null parent does nothing.
	 */
	public void attach(ViewGroup parent, int anchorId) {
		if (parent != null) {
			mRoot.setVisibility(View.GONE);
			mParams.addRule(RelativeLayout.ABOVE, anchorId);
			parent.addView(mRoot, mParams);
		}
	}

	public void detach() {
		ViewGroup vp = (ViewGroup) mRoot.getParent();
		if (vp != null)
			vp.removeView(mRoot);
	}

	public void setOnClickListener(View.OnClickListener listener) {
		if (mIconView != null) {
			mIconView.setOnClickListener(listener);
		}
	}

	/**
	 * Does nothing until both the root and the icon exist. The icon is made square, with width and
	 * height both taken from LayoutConstants.getContinuousShotIndicatorWidth, before the
	 * background is applied, so the background is drawn at that size.
	 */
	public void setBackgroundResId(int iBgResId) {
		if ( null == mRoot || null == mIconView ) {
			return;
		}		
		ViewGroup.LayoutParams bgParams = mIconView.getLayoutParams();
		if (bgParams != null) {
			int BurstWidthHeight = LayoutConstants.getContinuousShotIndicatorWidth(mContext);
			bgParams.width = BurstWidthHeight;
			bgParams.height = BurstWidthHeight;
		}
		mIconView.setBackgroundResource(iBgResId);
	}
}
