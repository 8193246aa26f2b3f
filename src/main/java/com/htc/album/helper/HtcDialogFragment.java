/*
 * Base dialog fragment that can report whether its dialog is on screen and can be closed from one
 * of its dialog's listeners.
 */
package com.htc.album.helper;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;

/** The gallery's base dialog fragment. */
public class HtcDialogFragment extends DialogFragment {

    public boolean isShowing() {
        Dialog dialog = getDialog();
        // False before the dialog exists or after it is gone.
        return dialog != null && dialog.isShowing();
    }

    /** Closes this fragment from a listener of its dialog. */
    public void dismiss(DialogInterface dialog) {
        // dismissAllowingStateLoss also works after the activity saved its state; a detached
        // fragment only closes the dialog it was handed.
        if (isAdded()) {
            dismissAllowingStateLoss();
        } else if (dialog != null) {
            dialog.dismiss();
        }
    }
}
