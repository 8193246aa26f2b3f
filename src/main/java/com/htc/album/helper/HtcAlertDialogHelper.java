/*
 * Builds an HtcAlertDialog from a builder, optionally asking its window to bring up the soft
 * keyboard. A null builder logs a warning and returns null, so callers must check the result.
 */
package com.htc.album.helper;

import android.view.WindowManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.cc.widget.HtcAlertDialog;

public class HtcAlertDialogHelper {

    public static String LOG_TAG = HtcAlertDialogHelper.class.getSimpleName();

    public static HtcAlertDialog create(boolean enableAutoShowIME, HtcAlertDialog.Builder builder){
        HtcAlertDialog htcAlertDialog = null;

        if(builder==null){
            Log.w(LOG_TAG, "[create] builder is null");
        } else {
            htcAlertDialog = builder.create();
            if (enableAutoShowIME) {
                // SOFT_INPUT_STATE_VISIBLE requests the keyboard when the dialog window gains
                // focus; it is set here, before the dialog is shown.
                htcAlertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
        }

        return htcAlertDialog;
    }

}
