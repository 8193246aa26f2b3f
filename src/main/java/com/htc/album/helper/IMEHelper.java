/*
 * Shows or hides the soft keyboard for an activity, logging and returning early when the activity,
 * the view or the input method service is missing.
 */
package com.htc.album.helper;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.htc.album.AlbumUtility.Log;

public class IMEHelper {
    public static void toggleIME(boolean showOrHide, Activity activity, View view) {

        if (activity == null || view == null) {
            Log.d2("IMEHelper", "isNull(activity) = " + (activity == null)
                   + ", isNull(view) = " + (view == null));
            return;
        }

        InputMethodManager service = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (service == null) {
            Log.d2("IMEHelper", "isNull(service) = " + (service == null));
            return;
        }

        if (showOrHide) {

            // The keyboard is shown only when the given view already has focus; otherwise the
            // request is logged and skipped.
            if (view.isFocused()) {

                service.showSoftInput(view, 0);
            } else {

                Log.d2("IMEHelper", "view is not in focus");
            }
        } else {

            // Hiding ignores the passed view and uses the window token of whichever view currently
            // has focus in the activity.
            View currentFocus = activity.getCurrentFocus();

            if (currentFocus != null) {

                service.hideSoftInputFromWindow(currentFocus.getWindowToken(), 0);
            } else {

                Log.d2("IMEHelper", "currentFocus is null");
            }
        }
    }
}
