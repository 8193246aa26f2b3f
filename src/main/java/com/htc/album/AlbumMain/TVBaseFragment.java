/*
 * Tracks a gallery permission flag and can create an HtcTvDisplayHelper, but only when the
 * subclass supports media output and DLNA is not disabled. The helper's listener passes renderer
 * results to onDMRSelected and onNoDMRFound, and only while the fragment is resumed. The helper is
 * released in onDestroy.
 */
package com.htc.album.AlbumMain;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcTvDisplayHelper;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.interfaces.IGalleryPermission;

public abstract class TVBaseFragment extends Fragment implements IGalleryPermission{
	//TV output related
	protected HtcTvDisplayHelper mTVDisplayHelper = null;
	protected TVDisplayListener mTVDisplayListener = null;
	/**
	 * True outside the resumed state: onResume clears it and onPause sets it, so renderer
	 * callbacks that arrive while paused or before the first resume are dropped.
	 */
	private boolean mDropOutputRequest = true;
	/**
	 * Treated as granted until setGalleryPermission says otherwise.
	 */
	private boolean mIsPermissionGranted = true;

    public boolean isGalleryPermissionGranted() {
        return mIsPermissionGranted;
    }

    @Override
    public void setGalleryPermission(boolean granted) {
        mIsPermissionGranted = granted;
        if(Constants.DEBUG) {
            Log.d2("TVFragmentBase", "[GalleryPermission][setGalleryPermission] ",this," granted = ",granted);
        }
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		final boolean isMediaOutputEnabled = isMediaOutputEnabled(getActivity());
		Log.d2("TVFragmentBase", "[onCreate] isMediaOutputEnabled", isMediaOutputEnabled);
		// The listener and the helper are created only here, so both stay null in fragments
		// without media output and subclasses must check for null.
		if (isMediaOutputEnabled) {
			mTVDisplayListener = new TVDisplayListener();
			mTVDisplayHelper = new HtcTvDisplayHelper(getActivity().getApplicationContext(), mTVDisplayListener);
		}
	}

	@Override
    public void onResume() {
        super.onResume();
        mDropOutputRequest = false;
    }
    
	@Override
    public void onPause() {
    	mDropOutputRequest = true;
    	super.onPause();
    
    }
	@Override
	public void onDestroy() {
		if (mTVDisplayHelper != null) 
			mTVDisplayHelper.release();
		
		// Both fields are cleared even when no helper was created, so both are null after
		// onDestroy.
		mTVDisplayHelper = null;
		mTVDisplayListener = null;
		super.onDestroy();
	}
	
	protected final boolean isMediaOutputEnabled(Context context) {
		// Both conditions must hold: the subclass returns true from supportMediaOutput, and the
		// DLNA feature is not disabled for this context.
		return supportMediaOutput() && !CustFeatureItem.isDisableDLNA(context);
	}

	protected boolean supportMediaOutput() {
		return false;
	}
	
	protected void onDMRSelected(String rendererID, String rendererName, int filterType) {}
	protected void onNoDMRFound() {}
	
	//TV output listener
		public class TVDisplayListener extends HtcTvDisplayHelper.HtcTvDisplayListener {

			protected TVDisplayListener() {
				super();
			}

			@Override
			public void onDMRReadyToPlay(String rendererID, String rendererName, int filterType) {
				if (Constants.DEBUG) {
					Log.d2("TVFragmentBase", "[TVDisplayListener][onDMRReadyToPlay][DLNAMediaOutput] rendererID = ",
							rendererID,
							", rendererName = ",
							rendererName,
							", filterType = ",
							filterType,
							", mDropOutputRequest = ",
							mDropOutputRequest);
				}				
				// A ready renderer is passed on only while the fragment is resumed; otherwise the
				// result is logged in debug builds and dropped.
				if (!mDropOutputRequest) {
					onDMRSelected(rendererID, rendererName, filterType);
				}
			}

			@Override
			public void onNoDMRToPlay() {
				if (Constants.DEBUG) {
					Log.d2("TVFragmentBase", "[TVDisplayListener][onNoDMRToPlay][DLNAMediaOutput] mDropOutputRequest = ",
							mDropOutputRequest);
				}
				if (!mDropOutputRequest) {
					onNoDMRFound();
				}
			}
		}
}
