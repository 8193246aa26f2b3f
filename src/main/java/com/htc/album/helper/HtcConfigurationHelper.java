/*
 * Static wrappers for theme setup, font-scale handling, activity recreation after a configuration
 * change, and locale-dependent upper-casing. The font-scale methods catch both Exception and
 * Error, so a failing wrapper call yields 0.0 or false instead of crashing the caller.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.util.res.HtcResUtil;
import com.htc.lib1.theme.ThemeFileUtil;
import com.htc.lib2.configuration.HtcWrapConfiguration;

public class HtcConfigurationHelper {
    public static int THEME_CATEGORY_DEFAULT = 3;

    public static void setTheme(Activity activity, int category, ThemeFileUtil.FileCallback fileCallback) {
        if (activity != null) {
            HtcCommonUtil.initTheme(activity, category, fileCallback);
        }
    }

    public static float updateHtcFontScale(Activity activity) {
        // 0.0 is returned only when applying or reading the scale failed, which also covers a null
        // activity.
        float returnValue = 0.0F;

        try {
            //apply new font scale
            HtcWrapConfiguration.applyHtcFontscale(activity);
            //get the font scale to check
            returnValue = activity.getResources().getConfiguration().fontScale;
        } catch (Exception e) {
            Log.w("HtcCustomizationHelper", "[HTCAlbum][HtcCustomizationHelper][updateHtcFontScale] Exception: " + e);
        } catch (Error err) {
            Log.w("HtcCustomizationHelper", "[HTCAlbum][HtcCustomizationHelper][updateHtcFontScale] Error: " + err);
        }

        return returnValue;
    }

    public static boolean checkHtcFontScaleChanged(Context context, float currentFontScale){
        boolean returnValue = false;

        try {
            if (HtcWrapConfiguration.checkHtcFontscaleChanged(context, currentFontScale)) {
                returnValue = true;
                Log.d("HtcCustomizationHelper", "[HTCAlbum][HtcCustomizationHelper][checkHtcFontScaleChanged] Font scale is changed: " + currentFontScale);
            }
        } catch (Exception e) {
            Log.w("HtcCustomizationHelper", "[HTCAlbum][HtcCustomizationHelper][checkHtcFontScaleChanged] Exception: " + e);
        } catch (Error err) {
            Log.w("HtcCustomizationHelper", "[HTCAlbum][HtcCustomizationHelper][checkHtcFontScaleChanged] Error: " + err);
        }
        return returnValue;
    }

    public static boolean postHtcChangedAction(final Activity activity) {
        boolean result = false;
        if(activity != null) {
            // True means only that recreation was scheduled; the runnable still skips it if the
            // activity is finishing by then.
            result = true;
            // postOnAnimation defers the work to the next animation frame, so recreate does not
            // run inside the current callback.
            activity.getWindow().getDecorView().postOnAnimation(new Runnable() {
                @Override
                public void run() {
                    if(activity != null && !activity.isFinishing()) {
                        Log.d("HtcCustomizationHelper", "[HTCAlbum][HtcCustomizationHelper][postHtcChangedAction] Recreate activity...");
                        HtcCommonUtil.notifyChange(activity, 4);
                        activity.recreate();
                    }
                }
            });
        }
        return result;
    }
    public static String toUpperCase(Context context, String str) {
        // Null or empty strings are returned unchanged.
        if (context != null && str != null && str.isEmpty() != true) {
            if (HtcResUtil.isInAllCapsLocale(context) == true) {
                // Plain toUpperCase uses the default locale and runs only when the context's
                // locale is all-caps.
                str = str.toUpperCase();
            }
        }
        return str;
    }
}
