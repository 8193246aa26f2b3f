/*
 * Reads and clears per-component quick-tip flags held in system settings through HtcWrapSettings,
 * keyed by a component name such as COMPNAME_TIPS_4_PINCH. Both methods catch and log any
 * exception; the reader then reports false, so a tip is not shown when the lookup fails.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.ContentResolver;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.settings.provider.HtcWrapSettings;

public class GalleryQuickTipsHelper {
    public static String COMPNAME_TIPS_4_PINCH  = "com.htc.album.TabPluginDevice.timeline.pinch";

    public static boolean shouldDisplayQuickTips(Activity cur_activity, String compname) {
        boolean bResult = false;
        try {
            // A null activity leaves the result false; a null component name is passed through to
            // the settings call.
            if (cur_activity != null) {
                ContentResolver cr = cur_activity.getContentResolver();
                bResult = HtcWrapSettings.System.getQuickTipFlag(cr, compname);
            }
        }
        catch (Exception e) {
            Log.d2("GalleryQuickTipsHelper", "[shouldDisplayQuickTips][NG] e = ", e);
            bResult = false;
        }
        return bResult;
    }

    public static void disableQuickTips(Activity cur_activity, String compname) {
        try {
            // Unlike the reader, a null component name is skipped here.
            if (cur_activity != null && compname != null) {
                ContentResolver cr = cur_activity.getContentResolver();
                HtcWrapSettings.System.disableQuickTipFlag(cr, compname);
            }
        }
        catch (Exception e) {
            Log.d2("GalleryQuickTipsHelper", "[disableQuickTips][NG] e = ", e);
        }
    }
}
