/*
 * Reports whether any of PermissionUtils' required permissions should show a rationale, then
 * finishes at once without UI. The answer is true as soon as one flag is true, and false when none
 * is, including an empty list. It goes to the intent's ResultReceiver with code 1001.
 */
package com.htc.mediamanager.activity.permission;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.utils.PermissionUtils;

public class QueryShouldShowRationaleActivity extends Activity
{
    @SuppressWarnings("FieldCanBeLocal")
    final String TAG = QueryShouldShowRationaleActivity.class.getSimpleName();
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        shouldShowRequestPermissionRationale();
        finish();
    }

    private void shouldShowRequestPermissionRationale()
    {
        // Stops at the first permission whose rationale flag is true.
        for (int i = 0; i < PermissionUtils.MEDIAMANAGER_REQUIRED_PERMISSIONS.length; i++) {
            if ( shouldShowRequestPermissionRationale(PermissionUtils.MEDIAMANAGER_REQUIRED_PERMISSIONS[i]) )
            {
                sendMessage(true);
                return;
            }
        }
        sendMessage(false);
    }

    private void sendMessage(boolean result)
    {
        // Without a receiver nothing is sent, but onCreate still finishes the activity.
        ResultReceiver receiver = getIntent().getParcelableExtra("PERMISSION_KEY_RECEIVER");
        if ( receiver == null ) {
            LOG.D(TAG, "[sendMessage] receiver is null");
            return;
        }
        LOG.D(TAG, "[sendMessage] result: " + result);
        Bundle bundle = new Bundle();
        bundle.putBoolean("PERMISSION_KEY_RESULT_SHOULD_SHOW_RATIONALE", result);
        // Code 1001 differs from the 1000 used by GrantPermissionActivity's reply.
        receiver.send(1001, bundle);
    }
}
