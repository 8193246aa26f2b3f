package com.htc.album.helper;

import android.animation.LayoutTransition;
import android.content.Context;
import android.view.ViewGroup;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;

/**
 * Animation helper
 * 
 */
public class AnimationHelper {

	
	/**
	 * Enable the appearing animation when adding child views on the parent;
	 * the other layout-changing animations are disabled.<br>
	 * Only applied when the device has a navigation bar.
	 *
	 * @param context
	 * @param viewParent
	 */
	public static void enableAutomaticAppearingAnimation(Context context, ViewGroup viewParent){
		// Does nothing on devices without a navigation bar. A null context or parent is only
		// logged, and only when a bar is present.
		if(LayoutConstants.hasNavigationBar(context)){
			if(context != null && viewParent != null) {
				// Only APPEARING stays on, so added children animate in. Removals and sibling
				// layout shifts apply without animation.
				LayoutTransition lt = new LayoutTransition();
				lt.enableTransitionType(LayoutTransition.APPEARING);
				
				lt.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
				lt.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
				lt.disableTransitionType(LayoutTransition.CHANGING);
				lt.disableTransitionType(LayoutTransition.DISAPPEARING);
				viewParent.setLayoutTransition(lt);
			} else {
				Log.w("AnimationHelper", "[enableAutomaticAppearingAnimation] skip");
			}
		}
	}

}
