/*
 * Builds a titled alert dialog builder whose list comes from the given adapter in single-choice
 * mode, with no item preselected (index -1) and each pick sent to the listener.
 */
package com.htc.album.Customizable;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListAdapter;

import com.htc.lib1.cc.widget.HtcAlertDialog;

public class CustHtcAlertDialog {

    public static HtcAlertDialog.Builder createAlertDialogBuilder(Context context, int nResId, ListAdapter adapter, DialogInterface.OnClickListener listener){
        return new HtcAlertDialog.Builder(context).setTitle(nResId).setSingleChoiceItems(adapter , -1, listener);
    }
}
