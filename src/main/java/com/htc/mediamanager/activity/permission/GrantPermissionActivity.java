/*
 * Asks the system for the runtime permissions named in the launching intent and reports the
 * outcome to the ResultReceiver carried in that intent. On create or a new intent,
 * showRequestPermissionDialog reads the extras, records each permission's rationale flag and
 * requests the ungranted ones with code 1000. onRequestPermissionsResult either forwards the
 * system's answers or, for a permission that was already blocked, opens
 * PermissionAlertDialogActivity for result. onActivityResult then rechecks the required set and
 * sends uniform results. Runs started from the notification also force a sync through
 * PermissionUtils once all required permissions are granted.
 */
package com.htc.mediamanager.activity.permission;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.ResultReceiver;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.notification.RequestPermissionNotification;
import com.htc.mediamanager.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GrantPermissionActivity extends Activity
{
    @SuppressWarnings("FieldCanBeLocal")
    final String TAG = GrantPermissionActivity.class.getSimpleName();
    /**
     * Permissions reported by sendFakeMessage. This is the intent's list, or PermissionUtils'
     * default required set when compareRequiredPermission rejects that list.
     */
    String[] mDesiredPermissions         = new String[]{};
    /**
     * The ungranted subset that is actually passed to the system request.
     */
    String[] mRequiredGrantedPermissions = new String[]{};
    /**
     * True when the current intent carries the notification extra.
     */
    private boolean mIsTriggerByNotification = false;
    /**
     * Read from the intent and true by default. When false, a blocked permission is reported as
     * denied instead of opening the alert.
     */
    private boolean mShouldShowSettingDialog = true;
    /**
     * Rationale flag for each permission, captured before the request so it can be compared with
     * the flag afterwards.
     */
    private HashMap<String, Boolean> mLastShouldShowRequestPermissionRationale = new HashMap<>();
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        showRequestPermissionDialog();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeping the stored intent means the permission list and receiver from the original
        // launch are read again. Any other intent replaces the stored one entirely.
        if(intent.getStringExtra("ACTION_REQUEST_PERMISSION_NOTIFICATION") != null)
        {
            // keep the current intent and only mark it as triggered by the notification
            getIntent().putExtra("ACTION_REQUEST_PERMISSION_NOTIFICATION",
                    "ACTION_REQUEST_PERMISSION_NOTIFICATION");
        }
        else {
            setIntent(intent);
        }
        showRequestPermissionDialog();
    }

    /**
     * Repeated names overwrite earlier entries. A null or empty array leaves the map unchanged.
     */
    private void getShouldShowRequestPermissionRationale(String[] permissions)
    {
        // remember the rationale flags before the grant dialog pops up to detect "Don't ask again"
        if(permissions == null ||permissions.length == 0)
        {
            return;
        }

        for(int i = 0; i < permissions.length; i++)
        {
            mLastShouldShowRequestPermissionRationale.put(permissions[i], shouldShowRequestPermissionRationale(permissions[i]));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        // Both arrays come back empty when the request is interrupted. Nothing is sent and the
        // activity stays open.
        if(permissions.length == 0 && grantResults.length == 0)
        {
            LOG.D(TAG, "[onRequestPermissionsResult] null result");
            return;
        }

        LOG.D(TAG, "[onRequestPermissionsResult], requestCode: " + requestCode + ", permissions: " + Arrays.toString(permissions) + ", grantResults: " + Arrays.toString(grantResults));

        switch (requestCode)
        {
            case 1000:
                if(mShouldShowSettingDialog)
                {
                    for (int i = 0;i < permissions.length; i++) {
                        // A denial whose rationale flag was false before the request and is still
                        // false means the system refused without prompting. Example: A was blocked
                        // earlier, so its flags are false before and false after, and the alert
                        // opens. B is denied for the first time, so its flags are false before and
                        // true after, and B is reported normally.
                        if ((grantResults[i] == PackageManager.PERMISSION_DENIED)
                                && (!shouldShowRequestPermissionRationale(permissions[i]))
                                && (!mLastShouldShowRequestPermissionRationale.get(permissions[i]))) {
                            StartPermissionAlertDialogActivity();
                            // Returns without sending or finishing; onActivityResult reports once
                            // the alert closes.
                            return;
                        }
                    }
                }
                // The sync is attempted first, and the system's real results are still sent
                // afterwards.
                if(mIsTriggerByNotification)
                    handleNotificationGrantPermission();
                sendMessage(permissions, grantResults);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        LOG.D(TAG, "[onActivityResult] requestCode: " + requestCode + ", resultCode:" + resultCode);
        super.onActivityResult(requestCode, resultCode, data);

        // 1000 is the code used to start the alert, which always returns RESULT_OK. Any other
        // resultCode leaves this activity open with nothing sent.
        if (requestCode == 1000)
        {
            if (resultCode == RESULT_OK)
            {
                // A fresh check replaces the system's answers, because the user may have changed
                // permissions in the settings page.
                if(PermissionUtils.checkRequiredPermission(this))
                {
                    LOG.D(TAG, "[onActivityResult], all permissions are granted");
                    RequestPermissionNotification.clearNotification(this);
                    // The notification path finishes without sending anything to the receiver.
                    if(mIsTriggerByNotification)
                    {
                        handleNotificationGrantPermission();
                        finish();
                        return;
                    }
                    sendFakeMessage(true);
                }
                else{
                    LOG.D(TAG, "[onActivityResult], some permissions are denied");
                    // Reports every desired permission as denied, even if only some were refused.
                    sendFakeMessage(false);
                }
                finish();
            }
        }
    }


    private void showRequestPermissionDialog()
    {
        if(getIntent() != null)
        {
            try {
                if(getIntent().getExtras() != null)
                {
                    // Read only when extras exist. Otherwise the values from the previous run, or
                    // the field defaults, remain.
                    mIsTriggerByNotification = (getIntent().getExtras().getString("ACTION_REQUEST_PERMISSION_NOTIFICATION") != null);
                    mShouldShowSettingDialog = getIntent().getBooleanExtra("PARAM_PERMISSION_SHOW_SETTING_DIALOG", true);
                }
                LOG.D(TAG, "[showRequestPermissionDialog] mIsTriggerByNotification " + mIsTriggerByNotification);
                LOG.D(TAG, "[showRequestPermissionDialog] mShouldShowSettingDialog " + mShouldShowSettingDialog);
                // A wrong extra type throws ClassCastException, which the catch below turns into a
                // denied result.
                String[] permissions = (String[]) getIntent().getSerializableExtra("PERMISSION_KEY_PERMISSIONS");
                if(permissions != null && permissions.length > 0) {
                    mDesiredPermissions = permissions;
                    // The system request still uses the intent's list; only the fake results
                    // switch to the default set.
                    if(!PermissionUtils.compareRequiredPermission(mDesiredPermissions))
                    {
                        LOG.D(TAG, "[showRequestPermissionDialog], compareRequiredPermission() return false, use default required permission");
                        mDesiredPermissions = PermissionUtils.MEDIAMANAGER_REQUIRED_PERMISSIONS;
                    }
                    getShouldShowRequestPermissionRationale(permissions);
                    showRequestPermissionDialog(permissions, 1000);
                } else {
                    // With no permissions, the receiver gets null arrays and the activity closes.
                    sendMessage(null, null);
                    finish();
                }
            }
            catch(Exception ex)
            {
                LOG.E(TAG, "[showRequestPermissionDialog] " + ex.toString());
                // Every desired permission is reported as denied; the activity is not finished
                // here.
                sendFakeMessage(false);
            }
        }
    }

    // reports the same result for every desired permission without asking the system
    private void sendFakeMessage(boolean bAllow)
    {
        LOG.D(TAG, "[sendFakeMessage] bAllow:" + bAllow);
        if( mDesiredPermissions == null || mDesiredPermissions.length == 0)
        {
            sendMessage(null, null);
        }
        // Example: three desired permissions with bAllow false give [DENIED, DENIED, DENIED],
        // paired with mDesiredPermissions by index.
        int[] fakePermissionResults = new int[mDesiredPermissions.length];
        for(int i = 0; i < fakePermissionResults.length; i++) {
            fakePermissionResults[i] = bAllow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        sendMessage(mDesiredPermissions, fakePermissionResults);
    }

    private void sendMessage(String[] permission, int[] result)
    {
        // The receiver is looked up on the current intent each time; without one, the result is
        // dropped after a log line.
        ResultReceiver receiver = getIntent().getParcelableExtra("PERMISSION_KEY_RECEIVER");
        if ( receiver == null) {
            LOG.D(TAG, "[sendMessage] receiver is null");
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("PERMISSION_KEY_RESULT_PERMISSION", permission);
        bundle.putSerializable("PERMISSION_KEY_RESULT_CODE"      , result);
        // Either array in the bundle may be null, as in the empty-list case.
        receiver.send(1000, bundle);
    }

    private void showRequestPermissionDialog(String[] permissionList, int requestCode) throws Exception
    {
        // A null list does nothing, so no request is made and nothing is sent.
        if (permissionList != null)
        {
            try {
                //check permission List is granted or not
                ArrayList<String> permissionArrayList = new ArrayList<String>();
                for (int i = 0; i < permissionList.length; i++) {
                    // Example: for [A, B, C] with B already granted, [A, C] is requested, so
                    // onRequestPermissionsResult sees only A and C.
                    if (checkSelfPermission(permissionList[i]) != PackageManager.PERMISSION_GRANTED) {  //not granted
                        permissionArrayList.add(permissionList[i]);
                    }
                }

                if (permissionArrayList.size() > 0)  // not all permissions granted
                {
                    mRequiredGrantedPermissions = permissionArrayList.toArray(new String[permissionArrayList.size()]);
                    requestPermissions(requestCode);
                } else {
                    LOG.D(TAG, "[showRequestPermissionDialog] all permissions are granted");
                    // Everything is already granted, so no system prompt is shown and success is
                    // reported immediately.
                    sendFakeMessage(true);
                    finish();
                }
            }
            catch(Exception ex)
            {
                throw ex;
            }
        }
    }

    private void requestPermissions(int requestCode)
    {
        // Calls the platform overload taking the array and request code.
        if (mRequiredGrantedPermissions.length > 0)
            requestPermissions(mRequiredGrantedPermissions, requestCode);
    }

    private void StartPermissionAlertDialogActivity() {
        Intent intent = new Intent(this, PermissionAlertDialogActivity.class);
        intent.setAction(Intent.ACTION_GET_CONTENT);
        // Uses code 1000, so onActivityResult rechecks permissions when the alert returns.
        startActivityForResult(intent, 1000);
    }

    private void handleNotificationGrantPermission()
    {
        LOG.D(TAG, "[handleNotificationGrantPermission]");
        // The sync runs only when the full required set is granted.
        if(PermissionUtils.checkRequiredPermission(this))
        {
            PermissionUtils.forceSyncMP(this);
        }
    }
}
