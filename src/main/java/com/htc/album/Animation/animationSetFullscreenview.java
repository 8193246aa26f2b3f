/*
 * Animates a FullFilmView into and out of a thumbnail-sized rectangle whose side is the album grid
 * width. onPrepareAnimation sets visibility, and onCreateAnimation stores the state and fills one
 * reused bundle with size, origin and a 90 DURATION. onPlayAnimation then adds the touched
 * thumbnail position, taken from the other scene's bundle, and hands both bundles to
 * playAnimationIHT. State 0 hides the film content until onAnimationEnd shows it again, and state
 * 2 swaps the bundle roles. onCreateAnimation must run before onPlayAnimation, because the play
 * step switches on the state it stored.
 */
package com.htc.album.Animation;

import android.os.Bundle;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.sunny2.frameworks.animation.animationSetBase;
import com.htc.sunny2.frameworks.base.interfaces.ISceneAnimationEndIRTListener;
import com.htc.sunny2.fullfilmview.FullFilmView;
import com.htc.sunny2.view.Vector3F;
import com.htc.sunny2.view.animation.SAnimationController;

public class animationSetFullscreenview extends animationSetBase<FullFilmView> {
	
	/**
	 * Grid item to return to in state 2, or -1 for none; it is passed to playAnimationIHT together
	 * with listener.
	 */
	private int touchedGridViewItemIndex = -1;
	private ISceneAnimationEndIRTListener listener = null;
	public animationSetFullscreenview(FullFilmView MainView) {
		super(MainView);
	}
	
	/**
	 * Returns true only for states 0 and 2; state 0 starts hidden, and every other state leaves
	 * the view visible and returns false.
	 */
	@Override
	public boolean onPrepareAnimation(int nAnimState) {
		boolean ret = false;
        switch(nAnimState)
        {
        	case 0:
        		mMainView.setVisibility(false);
        		ret = true;
        		break;
        	case 2:
        		mMainView.setVisibility(true);
                ret = true;
                break;
        	default:
        		mMainView.setVisibility(true);
        		break;
        }
        
        return ret;
	}

	@Override
	public Bundle onCreateAnimation(int nAnimState) {
		mAnimationState = nAnimState;
        // The bundle is created once and cleared on every call, so keys from the previous state,
        // such as TO_WIDTH written in onPlayAnimation, never carry over.
        if(mBundle==null) {
            mBundle = new Bundle();
        }
        mBundle.clear();
        
        switch(mAnimationState)
        {
        	case 0:
        		// The grid width is used for both width and height, so the start rectangle is
        		// square; state 0 ends at origin 0,0.
        		mBundle.putFloat("FROM_WIDTH", LayoutConstants.getAlbumAllTabGridWidth(mMainView.getContext()));
        		mBundle.putFloat("FROM_HEIGHT", LayoutConstants.getAlbumAllTabGridWidth(mMainView.getContext()));
                mBundle.putInt("TO_X", 0);
                mBundle.putInt("TO_Y", 0);
                mBundle.putInt("ANIMATION_STATE", mAnimationState);
                mBundle.putInt("DURATION", 90);
                // The film content stays hidden during state 0 and reappears only in
                // onAnimationEnd.
                mMainView.hideFullFilmView();
                break;
        	case 2:
        		mBundle.putFloat("TO_WIDTH", LayoutConstants.getAlbumAllTabGridWidth(mMainView.getContext()));
        		mBundle.putFloat("TO_HEIGHT", LayoutConstants.getAlbumAllTabGridWidth(mMainView.getContext()));
                mBundle.putInt("FROM_X", 0);
                mBundle.putInt("FROM_Y", 0);
                mBundle.putInt("ANIMATION_STATE", mAnimationState);
                mBundle.putInt("DURATION", 90);
        		break;
        	default:
        		break;
        }
		return mBundle;
	}

	@Override
	public void onPlayAnimation(Bundle iAnimBundle, Bundle oAnimBundle, SAnimationController.AnimationListener mGlobeAnimListener) {
		// Relies on mAnimationState stored by the latest onCreateAnimation; states other than 0
		// and 2 play nothing.
		switch(mAnimationState){
		case 0:
		{
			if(oAnimBundle != null && iAnimBundle != null)
			{
				// In state 0 the click position comes from the other scene's bundle and becomes
				// this animation's start point; the float coordinates are truncated to int, so
				// 120.9 becomes 120.
				final Vector3F cp = (Vector3F) oAnimBundle.getParcelable("thumb_animation_click_pos");
		    	if(cp != null)
		    	{
		    		iAnimBundle.putInt("FROM_X", (int)cp.mX);
		    		iAnimBundle.putInt("FROM_Y", (int)cp.mY);
		    	}
			}
	    	// No grid index or end listener applies when entering, so -1 and null are passed.
	    	mMainView.playAnimationIHT(iAnimBundle, oAnimBundle, mGlobeAnimListener, -1, null);
		}
			break;
			
		case 2:
			touchedGridViewItemIndex = -1;
			listener = null;
			if(oAnimBundle != null && iAnimBundle != null)
			{
				// In state 2 the position is read from iAnimBundle instead, and the call below
				// passes the bundles in reversed order relative to state 0.
				final Vector3F cp = (Vector3F) iAnimBundle.getParcelable("thumb_animation_click_pos");
		    	// The thumbnail target is used only when the clicked index still equals the item
		    	// now shown, for example after no swiping; otherwise the view would shrink into
		    	// the wrong cell.
		    	if(cp != null &&  iAnimBundle.getInt("thumb_animation_click_index") == mMainView.getSelectedItemPosition())
		    	{
		    		oAnimBundle.putInt("TO_X", (int)cp.mX);
		    		oAnimBundle.putInt("TO_Y", (int)cp.mY);
		    		// These fields are set only in this branch and are reset before each back
		    		// transition, so a later mismatch passes the defaults.
		    		touchedGridViewItemIndex = iAnimBundle.getInt("GRID_VIEW_ITEM_INDEX", -1);
		    		listener = (ISceneAnimationEndIRTListener) iAnimBundle.getParcelable("SCENE_ANIMATION_END_IRT_LISTENER");
		    	}
		    	else
		    	{
		    		// On a mismatch the target size in this set's own bundle drops to 1 by 1
		    		// instead of the grid width, and no TO_X or TO_Y is written.
		    		mBundle.putFloat("TO_WIDTH", 1f);
		    		mBundle.putFloat("TO_HEIGHT", 1f);
		    	}
			}
		    mMainView.playAnimationIHT(oAnimBundle, iAnimBundle, mGlobeAnimListener, touchedGridViewItemIndex, listener);
			break;
		default:
			break;
		}
	}
	
	@Override
	public int getAnimationDuration() {
		// Framework-level duration; the bundles built above separately carry DURATION 90.
		return 700;
	}
	
	@Override
	public void onAnimationEnd(int nAnimState) {
		mMainView.showFullFilmView();
	}
	
}
