// Stand-in for the vendor settings wrapper: quick-tip flags kept in Settings.System, one per component
// (shown until disabled).
package com.htc.lib1.settings.provider;

import android.content.ContentResolver;

public class HtcWrapSettings {
    public static class System {
        private static String key(String component) {
            return "quick_tip_" + component;
        }

        public static boolean getQuickTipFlag(ContentResolver cr, String component) {
            return android.provider.Settings.System.getInt(cr, key(component), 1) != 0;
        }

        public static boolean disableQuickTipFlag(ContentResolver cr, String component) {
            return android.provider.Settings.System.putInt(cr, key(component), 0);
        }
    }
}
