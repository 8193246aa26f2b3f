// Stand-in for the vendor configuration wrapper: the font scale comes from Settings.System.FONT_SCALE.
package com.htc.lib2.configuration;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.provider.Settings;

public class HtcWrapConfiguration {
    private static float systemFontScale(Context context, float current) {
        return Settings.System.getFloat(context.getContentResolver(), Settings.System.FONT_SCALE, current);
    }

    /** Applies the system font scale to the activity's resources; true when it changed them. */
    public static boolean applyHtcFontscale(Activity activity) {
        Resources res = activity.getResources();
        Configuration config = new Configuration(res.getConfiguration());
        float scale = systemFontScale(activity, config.fontScale);
        if (scale == config.fontScale) return false;
        config.fontScale = scale;
        res.updateConfiguration(config, res.getDisplayMetrics());
        return true;
    }

    public static boolean checkHtcFontscaleChanged(Context context, float currentFontScale) {
        return systemFontScale(context, currentFontScale) != currentFontScale;
    }
}
