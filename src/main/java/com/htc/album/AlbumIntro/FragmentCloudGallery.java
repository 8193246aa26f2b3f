/*
 * Builds the cloud gallery intro page entirely in code: onCreateView stacks an image, a title and
 * a description in a RelativeLayout, each placed below the previous one by id, and sets the window
 * background. If enableStandalone(true) was called before the view is created, it also adds an
 * HtcFooter at the bottom and fills it through onUpdateFooterButton; otherwise a host such as
 * PageViewer passes its own footer to that method. The left button turns the promotion off and
 * finishes the activity, and the right button starts setup through the PPManager created in
 * onCreate. On rotation, setThumbMode toggles footer thumb mode by orientation.
 */
package com.htc.album.AlbumIntro;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumIntro.widgets.PageFragment;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.R;
import com.htc.album.modules.util.pp.PPManager;
import com.htc.lib1.cc.widget.HtcFooter;
import com.htc.lib1.cc.widget.HtcFooterButton;

public class FragmentCloudGallery extends PageFragment {

    public static String PAGE_ID = "FragmentCloudGallery";
	/**
	 * Only read in onCreateView, so it must be set before the view is created; changing it later
	 * does not add or remove an existing footer.
	 */
	private boolean mEnableStandalone = false;	
	/**
	 * Created in onCreate and used by the Next button; onDestroy drops the reference.
	 */
	private PPManager mPPManager = null;
	private HtcFooter mFooter = null;
	private HtcFooterButton mLeftButton = null;
	private HtcFooterButton mRightButton = null;
	
	public void enableStandalone(boolean enable) {
		mEnableStandalone = enable;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		mPPManager = new PPManager(getActivity());
	}
	
	@Override 
	public void onDestroy() {
		if (mPPManager != null)
			mPPManager = null;
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		final Activity activity =getActivity();
		ViewGroup.LayoutParams vlp;
		RelativeLayout.LayoutParams rlp;

		RelativeLayout rlc = new RelativeLayout(activity);

		vlp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		rlc.setLayoutParams(vlp);
		// This sets the hosting activity's window background, not only this fragment's view, so it
		// affects the whole screen.
		activity.getWindow().setBackgroundDrawableResource(R.drawable.gallery_cloud_launch_bg);

//------------------------------------
// page_intro_image
//------------------------------------

		rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		rlp.topMargin = LayoutConstants.getAdjustedEvenDimen(activity, R.dimen.gallery_intro_main_icon_top_margin);
		rlp.bottomMargin = LayoutConstants.getAdjustedEvenDimen(activity, R.dimen.gallery_intro_main_icon_bot_margin);
		// The image is the top anchor of the chain; the title and text rules below refer to the
		// ids set with setId, so those ids and the BELOW rules must stay matched or the views
		// overlap.
		rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		rlp.addRule(RelativeLayout.CENTER_HORIZONTAL);

		ImageView iv = new ImageView(activity);
		iv.setId(R.id.page_intro_image1);
		iv.setBackgroundResource(R.drawable.gallery_cloud_albums);
		rlc.addView(iv, rlp);

//------------------------------------
// page_intro_title
//------------------------------------

		rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Resolves to the image view added above through the id it was given.
		rlp.addRule(RelativeLayout.BELOW, R.id.page_intro_image1);
		rlp.leftMargin = LayoutConstants.getDimenM1(activity);
		rlp.rightMargin = LayoutConstants.getDimenM1(activity);
		rlp.bottomMargin = LayoutConstants.getDimenM2(activity);
		TextView tv = new TextView(activity);
		tv.setId(R.id.page_intro_title);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextAppearance(activity, R.style.fixed_list_body_xl);

		tv.setText(R.string.gallery_title_one_gallery);

		rlc.addView(tv, rlp);

//------------------------------------
// page_intro_text
//------------------------------------

		rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Chains the description under the title by the title's id.
		rlp.addRule(RelativeLayout.BELOW, R.id.page_intro_title);
		rlp.leftMargin = LayoutConstants.getDimenM1(activity);
		rlp.rightMargin = LayoutConstants.getDimenM1(activity);
		tv = new TextView(activity);
		tv.setId(R.id.page_intro_text1);
		tv.setGravity(Gravity.CENTER_HORIZONTAL);
		tv.setTextAppearance(activity, R.style.fixed_title_secondary_xl);
		tv.setText(R.string.gallery_description_cloud_gallery_intro_text1);

		rlc.addView(tv, rlp);

//------------------------------------
// Footer 
//------------------------------------
		
		if (mEnableStandalone && enableFooterBar()) {
			rlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			rlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
	
			mFooter = new HtcFooter(activity);
			mFooter.setId(R.id.footer);
			mFooter.SetDisplayMode(2);
			// mFooter was just assigned, so the null check in setThumbMode passes and the current
			// orientation is applied once; later rotations arrive through onConfigurationChanged.
			setThumbMode(LayoutConstants.getConfig(activity));
			rlc.addView(mFooter, rlp);
			// Fills the footer this fragment owns, using the same method PageViewer calls on its
			// shared footer.
			this.onUpdateFooterButton(mFooter);
		}
		
		return rlc;
	}

	@Override 
	public boolean enableFooterBar() {
		// Returning true makes both the standalone branch in onCreateView and
		// PageViewer.setFocusedPage build and show a footer for this page.
		return true;
	}

	@Override 
	public void onUpdateFooterButton(HtcFooter footer) {
		final Activity activity = getActivity();
		
		mLeftButton = new HtcFooterButton(activity);
		mLeftButton.setText(R.string.gallery_button_no_thanks);
		mLeftButton.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View arg0) {
				// Same steps as the back press in ActivityCloudGalleryIntro: the promotion is
				// turned off and then the activity finishes.
				PPManager.setPromotionOff(activity);
				activity.finish();
			}
		});
		footer.addView(mLeftButton);
		
		mRightButton = new HtcFooterButton(activity);
		mRightButton.setText(R.string.gallery_button_next);
		mRightButton.setOnClickListener(new View.OnClickListener() {				
			public void onClick(View v) {			
				// Relies on mPPManager set in onCreate, which onDestroy clears, so a click is
				// expected only while the fragment is alive.
				mPPManager.launchSetup(activity);
			}
		});
		footer.addView(mRightButton);
	}	
	
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        setThumbMode(newConfig);
    }
    
    private void setThumbMode(Configuration config) {
        // Does nothing when there is no footer (not standalone) or the customization flag is off;
        // portrait enables thumb mode and any other orientation disables it.
        if (config != null && mFooter != null && CustFeatureItem.enableChinaSenseCustomization()) {
            if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
                mFooter.enableThumbMode(true);
            } else {
                mFooter.enableThumbMode(false);
            }
        }
    }
}
