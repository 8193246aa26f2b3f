package com.htc.album.Animation;

import android.animation.PropertyValuesHolder;

/**
 * Builds float PropertyValuesHolder objects for a view's alpha, scaleX and scaleY properties, each
 * animating from the first argument to the second.
 */
public final class animationUtils {
    public static PropertyValuesHolder propertyAlpha(float from, float to) {
        return PropertyValuesHolder.ofFloat("alpha", from, to);
    }
    
    public static PropertyValuesHolder propertyScaleX(float from, float to) {
        return PropertyValuesHolder.ofFloat("scaleX", from, to);
    }
    
    public static PropertyValuesHolder propertyScaleY(float from, float to) {
        return PropertyValuesHolder.ofFloat("scaleY", from, to);
    }
}
