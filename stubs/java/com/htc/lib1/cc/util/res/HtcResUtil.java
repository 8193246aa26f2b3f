// Stand-in for the common-controls resource helpers.
package com.htc.lib1.cc.util.res;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.text.TextPaint;

import java.util.Locale;

public class HtcResUtil {
    /** Whether the current locale's titles are written in capitals (scripts that have case). */
    public static boolean isInAllCapsLocale(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String lang = locale == null ? "" : locale.getLanguage();
        return !(lang.equals("zh") || lang.equals("ja") || lang.equals("ko") || lang.equals("ar")
                || lang.equals("he") || lang.equals("iw") || lang.equals("th") || lang.equals("fa"));
    }

    /** Applies a text appearance style's size and colour to a paint. */
    public static void setTextAppearance(Context context, int style, TextPaint paint) {
        TypedArray a = context.obtainStyledAttributes(style, new int[] {android.R.attr.textSize, android.R.attr.textColor});
        paint.setTextSize(a.getDimension(0, paint.getTextSize()));
        ColorStateList colors = a.getColorStateList(1);
        if (colors != null) paint.setColor(colors.getDefaultColor());
        a.recycle();
    }
}
