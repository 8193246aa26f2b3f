/*
 * Builds in code a full-size panel with a title, a subtitle below it and a button below that, and
 * forwards button clicks to a listener that can be set later. attach() and detach() place and
 * remove the panel, remembering the host group so that detach() only removes it from the group it
 * was added to.
 */
package com.htc.album.AlbumSearch;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.R;
import com.htc.album.helper.HtcConfigurationHelper;
import com.htc.lib1.cc.widget.HtcRimButton;

public class SearchImageMatchView extends RelativeLayout {

	/**
	 * Group this view was added to by attach(); null while detached, and the only group detach()
	 * removes it from.
	 */
	private ViewGroup mHost = null;
	/**
	 * Can be set or replaced after construction, since the button handler reads it on every click;
	 * while it is null, clicks do nothing.
	 */
	private OnClickListener mClickListener = null;


	public SearchImageMatchView(Context context) {
		super(context);
		initialize();
	}

	public void setOnClickImageMatchListener(OnClickListener listener){
		mClickListener = listener;
	}

	/**
	 * Children are placed by ID rules: the subtitle is BELOW image_match_title and the button
	 * BELOW image_match_sub_title, so the setId calls must stay in step with those rules.
	 */
	private void initialize(){
		LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT ,
				LayoutParams.MATCH_PARENT);
		this.setLayoutParams(lp);
		this.setBackground(getResources().getDrawable(R.drawable.gallery_app_background));
		LayoutParams titleLp = new LayoutParams(LayoutParams.MATCH_PARENT ,
				LayoutParams.WRAP_CONTENT);
		titleLp.topMargin = LayoutConstants.getDimenM3(getContext());
		titleLp.leftMargin = LayoutConstants.getDimenM1(getContext());
		titleLp.rightMargin = LayoutConstants.getDimenM1(getContext());

		TextView title = new TextView(getContext());
		title.setId(R.id.image_match_title);
		title.setText(R.string.gallery_search_image_match_title);
		title.setTextAppearance(getContext(), R.style.list_primary_m);
		addView(title , titleLp);

		LayoutParams subTitleLp = new LayoutParams(LayoutParams.MATCH_PARENT ,
				LayoutParams.WRAP_CONTENT);
		subTitleLp.leftMargin = LayoutConstants.getDimenM1(getContext());
		subTitleLp.rightMargin = LayoutConstants.getDimenM1(getContext());
		// This bottom margin on the subtitle makes the gap above the button.
		subTitleLp.bottomMargin = getContext().getResources().getDimensionPixelSize( R.dimen.gallery_M4x2);
		subTitleLp.addRule(RelativeLayout.BELOW, R.id.image_match_title);
		TextView subTitle = new TextView(getContext());
		subTitle.setId(R.id.image_match_sub_title);
		subTitle.setText(R.string.gallery_search_image_match_subtitle);
		subTitle.setTextAppearance(getContext(), R.style.list_secondary_m);
		addView(subTitle , subTitleLp);

		HtcRimButton button = new HtcRimButton(getContext());
		LayoutParams btnLp = new LayoutParams(LayoutParams.MATCH_PARENT ,
				LayoutParams.WRAP_CONTENT);
		btnLp.leftMargin = LayoutConstants.getDimenM1(getContext());
		btnLp.rightMargin = LayoutConstants.getDimenM1(getContext());
		btnLp.addRule(RelativeLayout.BELOW, R.id.image_match_sub_title);
		String buttonText = HtcConfigurationHelper.toUpperCase(getContext(), getContext().getResources().getString
				(R.string.gallery_menu_visual_search));
		button.setText(buttonText);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mClickListener != null)
					mClickListener.onClick(v);
			}
		});
		addView(button , btnLp);
	}

	private void _attach(ViewGroup host) {
        // Adds the view only when host is non-null and the view has no parent, so a repeated
        // attach, or an attach while it sits in another parent, does nothing and leaves mHost
        // unchanged.
        if (host != null && getParent() == null) {
            host.addView(this);
            mHost = host;
        }
    }

	public final void attach(ViewGroup host) {
        _attach(host);
    }


    private void _detach() {
        // mHost is cleared even when it was already null, so a second detach() is a no-op.
        if ( mHost != null ) {
            mHost.removeView(this);
        }
        mHost = null;
    }

    public final void detach() {
        _detach();
    }
}
