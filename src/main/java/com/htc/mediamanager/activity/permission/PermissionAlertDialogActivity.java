/*
 * Shows a non-cancelable alert built from string resources, offering to close or to open this
 * app's details page in system settings. Both the close button and a return from settings end the
 * activity with RESULT_OK, so the caller must check permissions itself. Because it extends
 * HtcDialogActivity, the dialog is also rebuilt after a theme change.
 */
package com.htc.mediamanager.activity.permission;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;

import com.htc.lib1.cc.util.HtcCommonUtil;
import com.htc.lib1.cc.widget.HtcAlertDialog;
import com.htc.mediamanager.LOG;
import com.htc.mediamanager.R;
import com.htc.mediamanager.activity.HtcDialogActivity;

public class PermissionAlertDialogActivity extends HtcDialogActivity
{
    private final static String TAG = PermissionAlertDialogActivity.class.getSimpleName();
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        createHtcAlertDialog();
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    public void createHtcAlertDialog()
    {
        // The theme is initialised before the builder is created, on every rebuild, so the dialog
        // picks up the current theme.
        HtcCommonUtil.initTheme(this, 1);
        HtcAlertDialog.Builder alertDialogBuilder = new HtcAlertDialog.Builder(this);
        alertDialogBuilder.setTitle(this.getString(R.string.mediamanager_permission_dialog_title));
        // The content resource is a format template filled with two other strings, and the result
        // is parsed as HTML.
        alertDialogBuilder
                .setMessage(Html.fromHtml(String.format(this.getString(R.string.mediamanager_permission_dialog_content), this.getString(R.string.mediamanager_permission_dialog_storage), this.getString(R.string.mediamanager_permission_dialog_title))))
                .setCancelable(false)
                .setNegativeButton(this.getString(R.string.mediamanager_permission_dialog_button_close),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,int id) {
                                Intent intent = new Intent();
                                // RESULT_OK is sent even on close; GrantPermissionActivity decides
                                // the outcome by rechecking permissions.
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        });

        alertDialogBuilder.setPositiveButton(this.getString(R.string.menu_settings),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The package: scheme with this app's package name targets its own details page.
                Uri packageURI = Uri.parse("package:" + getPackageName());
                Intent sendIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                // Code 1001 marks the return from settings in onActivityResult.
                startActivityForResult(sendIntent, 1001);
            }
        });

        HtcAlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        LOG.D(TAG, "[onActivityResult] requestCode: " + requestCode + ", resultCode:" + resultCode);
        // Any result from the settings page is accepted, since its resultCode is not checked, and
        // it is reported as RESULT_OK.
        if (requestCode == 1001)
        {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
