/*
 * Checks and requests the storage-read permission the media manager needs, and asks the scan
 * service to rescan external storage. checkRequiredPermission decides whether permissions are
 * granted, and showNotification uses it to post a request notification only when one is missing.
 * compareRequiredPermission tests whether a list of permissions falls within the required set.
 */
package com.htc.mediamanager.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;

import com.htc.mediamanager.LOG;
import com.htc.mediamanager.notification.RequestPermissionNotification;
import com.htc.mediamanager.providers.media.MMPScanService;

public class PermissionUtils {

    static final String TAG = PermissionUtils.class.getSimpleName();
    public static final String[] MEDIAMANAGER_REQUIRED_PERMISSIONS = {
            android.Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Null context gives false. Before Android M permissions are granted at install, so true; from
     * M on, the first required permission not granted returns false at once.
     */
    public static boolean checkRequiredPermission(Context context){
        boolean result = false;
        if(context != null ){
            if(Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                for (int i =0; i < MEDIAMANAGER_REQUIRED_PERMISSIONS.length; i++) {
                    if (context.checkSelfPermission(MEDIAMANAGER_REQUIRED_PERMISSIONS[i]) != PackageManager.PERMISSION_GRANTED) {
                        return result;
                    }
                }
                result = true;
            }else{
                result = true;
            }
        }

        return result;
    }

    /**
     * Returns true only when a request notification was posted, after clearing any earlier one. A
     * caller-supplied bundle is changed in place by adding the request key.
     */
    public static boolean showNotification(Context context, Bundle extra) {

        boolean result = false;
        if(context != null )
        {
            if (!PermissionUtils.checkRequiredPermission(context)) {
                RequestPermissionNotification.clearNotification(context);

                if (extra == null) {
                    extra = new Bundle();
                }
                extra.putString("ACTION_REQUEST_PERMISSION_NOTIFICATION", "ACTION_REQUEST_PERMISSION_NOTIFICATION");
                RequestPermissionNotification notification = new RequestPermissionNotification(context);
                notification.showNotification(MEDIAMANAGER_REQUIRED_PERMISSIONS, extra);

                result = true;
            }
        }

        return result;
    }

    /**
     * True only if every entry matches some required permission, ignoring case, so
     * {"android.permission.read_external_storage"} gives true; a null or empty array gives false.
     */
    public static boolean compareRequiredPermission(String[] desiredPermission){
        boolean result = false;
        if(desiredPermission != null && desiredPermission.length != 0) {
            for (int i = 0; i < desiredPermission.length; i++) {
                boolean bHit = false;
                for (int j =0; j < MEDIAMANAGER_REQUIRED_PERMISSIONS.length; j++) {
                    if (desiredPermission[i].equalsIgnoreCase(MEDIAMANAGER_REQUIRED_PERMISSIONS[j])){
                        bHit = true;
                        break;
                    }
                }

                if( !bHit){
                    return result;
                }
            }
            result = true;
        }

        return result;
    }

    public static void forceSyncMP(Context context) {
        // asks the media scan service to rescan external storage
        if (context != null) {
            LOG.D(TAG, "[forceSyncMP]");
            Bundle extras = new Bundle();
            // Passes the action and the external storage root path as extras named action and
            // path.
            extras.putString("action", "android.intent.action.MEDIA_SCANNER_FINISHED");
            extras.putString("path", Environment.getExternalStorageDirectory().getPath());
            context.startService(new Intent(context, MMPScanService.class).putExtras(extras));
        }
    }

}
