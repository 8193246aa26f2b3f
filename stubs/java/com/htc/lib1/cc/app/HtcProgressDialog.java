// Stand-in for the common-controls progress dialog: a ProgressDialog whose horizontal layout carries
// the ids "progress" and "progress_percent" of the app package, as its callers look them up by name.
package com.htc.lib1.cc.app;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

public class HtcProgressDialog extends ProgressDialog {
    public HtcProgressDialog(Context context) {
        super(context);
    }

    public static HtcProgressDialog show(Context context, CharSequence title, CharSequence message,
            boolean indeterminate, boolean cancelable) {
        HtcProgressDialog dialog = new HtcProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(indeterminate);
        dialog.setCancelable(cancelable);
        dialog.show();
        return dialog;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        relabel("progress");
        relabel("progress_percent");
    }

    private void relabel(String name) {
        Context ctx = getContext();
        int appId = ctx.getResources().getIdentifier(name, "id", ctx.getPackageName());
        int sysId = ctx.getResources().getIdentifier(name, "id", "android");
        View v = sysId == 0 ? null : findViewById(sysId);
        if (v != null && appId != 0) v.setId(appId);
    }
}
