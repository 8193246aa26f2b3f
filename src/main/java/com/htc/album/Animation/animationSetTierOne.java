/*
 * Animates a whole ViewGroup between scene levels by fading and scaling it. onCreateAnimation
 * stores the state and returns a cleared bundle that subclasses tag with their level.
 * onPlayAnimation then reads the level, optional alpha and scale overrides and a pinch flag from
 * both scenes' bundles, and builds one ObjectAnimator through createAnimatorSet. States 0 and 1
 * bring the view in, fading to 1 and scaling to 1, while states 2 and 3 take it out, fading to 0
 * and scaling to 1.8 or 0.6. The scale direction comes from comparing the incoming and outgoing
 * levels, and the pivot is placed by onUpdateMainViewPivot before the animator starts.
 */
package com.htc.album.Animation;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.graphics.Point;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.modules.util.ScaleGestureManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.animation.animationSetBase;
import com.htc.sunny2.view.animation.SAnimationController;

import java.util.ArrayList;
import java.util.Collection;

public class animationSetTierOne extends animationSetBase<ViewGroup> {
    /**
     * Default holders, used whenever a bundle supplies no override; an entering view starts at
     * alpha 0.1, not 0.
     */
    private PropertyValuesHolder mPropertyInAlpha = animationUtils.propertyAlpha(0.1f, 1f);
    private PropertyValuesHolder mPropertyOutAlpha = animationUtils.propertyAlpha(1f, 0.0f);

    /**
     * Paired scales keep both scenes moving the same way: when the entering view grows from 0.6 to
     * 1, the leaving one grows from 1 to 1.8, and when the entering view shrinks from 1.8 to 1,
     * the leaving one shrinks from 1 to 0.6.
     */
    private PropertyValuesHolder mPropertyShrinkBigScaleX = animationUtils.propertyScaleX(1.8f, 1f);
    private PropertyValuesHolder mPropertyShrinkScaleX = animationUtils.propertyScaleX(1f, 0.6f);
    private PropertyValuesHolder mPropertyEnlargeBigScaleX = animationUtils.propertyScaleX(1f, 1.8f);
    private PropertyValuesHolder mPropertyEnlargeScaleX = animationUtils.propertyScaleX(0.6f, 1f);

    private PropertyValuesHolder mPropertyShrinkBigScaleY = animationUtils.propertyScaleY(1.8f, 1f);
    private PropertyValuesHolder mPropertyShrinkScaleY = animationUtils.propertyScaleY(1f, 0.6f);
    private PropertyValuesHolder mPropertyEnlargeBigScaleY = animationUtils.propertyScaleY(1f, 1.8f);
    private PropertyValuesHolder mPropertyEnlargeScaleY = animationUtils.propertyScaleY(0.6f, 1f);

    /**
     * X pivot is the midpoint of the given dimension, while the Y helper below returns the value
     * unchanged, so passing the screen height pins the pivot to the bottom edge.
     */
    private static final float animPivotX(final float dimem) {
        return dimem / 2.0f;
    }

    private static final float animPivotY(final float dimem) {
        return dimem;
    }

    /**
     * Example for a 1080 by 1920 screen: the pivot is either (540, 1920) or, using integer
     * division, (540, 1920 - 384 = 1536). Pinch IN puts a disappearing view at the bottom and an
     * appearing one at four fifths of the height, and pinch OUT does the reverse.
     */
    static public void onUpdateMainViewPivot(ScaleGestureManager.PINCH_STATE pinchState, ViewGroup mainview, boolean bIsNextScene) {
        final Point dim = LayoutConstants.getScreenDisplayDimension(mainview.getContext());
        if (ScaleGestureManager.PINCH_STATE.IN == pinchState) {
            if (!bIsNextScene) { // disappear case
                mainview.setPivotX(animPivotX(dim.x));
                mainview.setPivotY(animPivotY(dim.y));
            } else { // appear case
                mainview.setPivotX(animPivotX(dim.x));
                mainview.setPivotY(animPivotY(dim.y - (dim.y / 5)));
            }
        } else if (ScaleGestureManager.PINCH_STATE.OUT == pinchState) {
            if (!bIsNextScene) { // disappear case
                mainview.setPivotX(animPivotX(dim.x));
                mainview.setPivotY(animPivotY(dim.y - (dim.y / 5)));
            } else { // appear case
                mainview.setPivotX(animPivotX(dim.x));
                mainview.setPivotY(animPivotY(dim.y));
            }
        } else {
            // Any other state, including the UNKNOWN that createAnimatorSet always passes, uses
            // four fifths of the height.
            mainview.setPivotX(animPivotX(dim.x));
            mainview.setPivotY(animPivotY(dim.y - (dim.y / 5)));
        }
    }

    public animationSetTierOne(ViewGroup mainView) {
        super(mainView);
    }

    @Override
    public boolean onPrepareAnimation(int nAnimState) {
        // No preparation is needed, so every state reports ready.
        return true;
    }

    @Override
    public Bundle onCreateAnimation(int nAnimState) {
        // The same bundle object is returned on every call and cleared first, so a caller still
        // holding an earlier result sees it emptied.
        mAnimationState = nAnimState;
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mBundle.clear();
        return mBundle;
    }

    @Override
    public void onPlayAnimation(Bundle iAnimBundle, Bundle oAnimBundle, SAnimationController.AnimationListener mGlobeAnimListener) {
        // Only states 0 to 3 animate; any other state starts nothing.
        switch (mAnimationState) {
            case 0:
            case 1:
            case 2:
            case 3: {
                // A value of -1 means not supplied, so a null bundle leaves the defaults and the
                // fixed holders in place.
                int nAnimInLevel = -1, nAnimOutLevel = -1;
                float inAlpha = -1.0f, inScaleFactor = -1.0f;
                float outAlpha = -1.0f, outScaleFactor = -1.0f;
                boolean anim_in_pinching = false, anim_out_pinching = false;

                if (iAnimBundle != null) {
                    nAnimInLevel = iAnimBundle.getInt("anim_level_index", -1);
                    inAlpha = iAnimBundle.getFloat("anim_in_alpha", -1f);
                    inScaleFactor = iAnimBundle.getFloat("anim_in_scalefactor", -1f);
                    if(true == iAnimBundle.getBoolean("anim_pinching", false)) {
                    	anim_in_pinching = true;
                    }
                }
                if (oAnimBundle != null) {
                    nAnimOutLevel = oAnimBundle.getInt("anim_level_index", -1);
                    outAlpha = oAnimBundle.getFloat("anim_out_alpha", -1f);
                    outScaleFactor = oAnimBundle.getFloat("anim_out_scalefactor", -1f);
                    if(true == oAnimBundle.getBoolean("anim_pinching", false)) {
                    	anim_out_pinching = true;
                    }
                }
                long duration = getAnimationDuration();
                // A pinch flag in either bundle replaces the normal 300 with 340.
                if(anim_in_pinching || anim_out_pinching)
                {
                	duration = 340;
                }
                // China customization uses fixed in/out levels
                if(CustFeatureItem.enableChinaSenseCustomization()){
                	// With in level 1 and out level 0, the test in < out fails, so the incoming
                	// view shrinks from 1.8 and the outgoing one shrinks to 0.6.
                	nAnimInLevel = 1;
                	nAnimOutLevel = 0;
                }
                
                // For states 0 to 3 the collection holds exactly one animator, started as a set.
                Collection<Animator> peerObjs = createAnimatorSet(nAnimInLevel, nAnimOutLevel, inAlpha, inScaleFactor, 
                		outAlpha, outScaleFactor, duration, mGlobeAnimListener);
                AnimatorSet animSet = new AnimatorSet();
                animSet.playTogether(peerObjs);
                animSet.start();
            }
                break;
            default:
                break;
        }
    }

    /**
     * Chooses holders from mAnimationState and the level order; equal levels, or -1 for both, take
     * the shrink branch. Example: feed (0) entering from grid (1) gives 0 < 1, so the incoming
     * view enlarges from 0.6 to 1.
     */
    private Collection<Animator> createAnimatorSet(int nAnimInLevel, int nAnimOutLevel,
    		float inAlpha, float inScaleFactor, float outAlpha, float outScaleFactor, long duration, SAnimationController.AnimationListener mGlobeAnimListener) {
    	
        Collection<Animator> animatorItems = new ArrayList<Animator>();
        switch (mAnimationState) {
        
        case 0:
        case 1: {
            if (Constants.DEBUG) {
            
                Log.d("animationSetTierOne", " [HTCAlbum][animationSetTierOne][createAnimatorSet]: transition: " + nAnimOutLevel + " -> " + nAnimInLevel);
            }
            
            PropertyValuesHolder propAlpha = mPropertyInAlpha;
            PropertyValuesHolder propScaleX;
            PropertyValuesHolder propScaleY;
            // The exact -1f sentinel is compared; an override changes only the starting alpha, and
            // the end stays 1.
            if(-1f != inAlpha) {
            	propAlpha = animationUtils.propertyAlpha(inAlpha, 1f);
            }
	        if (nAnimInLevel < nAnimOutLevel ) {
	            propScaleX = mPropertyEnlargeScaleX;
	            // An override replaces only the start scale and the target stays 1 in both
	            // branches, so the level comparison matters only without an override.
	            if(-1f != inScaleFactor) {
	            	propScaleX = animationUtils.propertyScaleX(inScaleFactor, 1f);
	            }
	            
	            propScaleY = mPropertyEnlargeScaleY;
	            if(-1f != inScaleFactor) {
	            	propScaleY = animationUtils.propertyScaleY(inScaleFactor, 1f);
	            }
	        } else {
	            propScaleX = mPropertyShrinkBigScaleX;
	            if(-1f != inScaleFactor) {
	            	propScaleX = animationUtils.propertyScaleX(inScaleFactor, 1f);
	            }
	            
	            propScaleY = mPropertyShrinkBigScaleY;
	            if(-1f != inScaleFactor) {
	            	propScaleY = animationUtils.propertyScaleY(inScaleFactor, 1f);
	            }
	        }
	        
    		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this.mMainView, propAlpha, propScaleX, propScaleY);
    		// Only the incoming animation decelerates; the outgoing one keeps the default
    		// interpolator.
    		animator.setInterpolator(new DecelerateInterpolator());
			animator.setDuration(duration);
			animator.addListener(mGlobeAnimListener);
			
			animatorItems.add(animator);
			// The pivot is set after the animator is built but before onPlayAnimation starts it,
			// so scaling runs around the bottom-centre area.
			onUpdateMainViewPivot(ScaleGestureManager.PINCH_STATE.UNKNOWN, mMainView, true);
        }
            break;
            
        case 2:
        case 3: {
        	PropertyValuesHolder propAlpha = mPropertyOutAlpha;
        	PropertyValuesHolder propScaleX;
            PropertyValuesHolder propScaleY;
        	if(-1f != outAlpha) {
        		// An out alpha override sets the starting value, and the fade still ends at 0.
        		propAlpha = animationUtils.propertyAlpha(outAlpha, 0f);
        	}
    		
    		
    		// The outgoing target stays 1.8 or 0.6 even with an override, so it matches the
    		// incoming view's branch.
    		if (nAnimInLevel < nAnimOutLevel) {
	            propScaleX = mPropertyEnlargeBigScaleX;
	            if(-1f != outScaleFactor) {
					propScaleX = animationUtils.propertyScaleX(outScaleFactor, 1.8f);
				}
	
	            propScaleY = mPropertyEnlargeBigScaleY;
	            if(-1f != outScaleFactor) {
					propScaleY = animationUtils.propertyScaleY(outScaleFactor, 1.8f);
				}
	        } else {
	            propScaleX = mPropertyShrinkScaleX;
	            if(-1f != outScaleFactor) {
					propScaleX = animationUtils.propertyScaleX(outScaleFactor, 0.6f);
				}
	            
	            propScaleY = mPropertyShrinkScaleY;
	            if(-1f != outScaleFactor) {
					propScaleY = animationUtils.propertyScaleY(outScaleFactor, 0.6f);
				}
	        }
    		
    		ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(this.mMainView,  propAlpha, propScaleX, propScaleY);
    		// Half the duration, rounded up: 300 gives 150, 340 gives 170, and 301 gives 151, so
    		// the outgoing view finishes before the incoming one.
    		long mDuration = (duration - (duration / 2));
			animator.setDuration(mDuration);
			animator.addListener(mGlobeAnimListener);
			
			animatorItems.add(animator);
			onUpdateMainViewPivot(ScaleGestureManager.PINCH_STATE.UNKNOWN, mMainView, false);
        }
            break;
        default:
            break;
        }
        return animatorItems;
    }
    
    @Override
	public int getAnimationDuration() {
		// Normal duration; onPlayAnimation replaces it with 340 while pinching.
		return 300;
	}

	@Override
	public void onAnimationEnd(int nAnimState) {
		
	}
	
}
