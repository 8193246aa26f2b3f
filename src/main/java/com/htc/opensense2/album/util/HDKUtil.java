/*
 * Reports two device capabilities. One is whether the app holds the media-storage write
 * permission, checked once and cached in static fields. The other is whether HDKLib0Util reports
 * HDK library support. The permission result is cached only after a check made with a non-null
 * context.
 */
package com.htc.opensense2.album.util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib0.HDKLib0Util;

/**
 * Util to get HDK status
 *
 */
public class HDKUtil {

    private static int mIsStockUIDevice = -1;
    private static int mIsHEPDevice = -1;
    private static int mIsHTCDevice = -1;
    private static int mIsODMDevice = -1;
    
    /**
     * Once set, later calls answer from mWriteSecondStoragePermission without using a Context;
     * nothing in this class clears the cache.
     */
    private static boolean mHasCheckedWriteSecondStoragePermission = false;    
    private static int mWriteSecondStoragePermission = -1;
    
    /**
     * Check if the app holds the permission to write the secondary storage.
     * The result is cached after the first successful check.
     */
    public static boolean hasWriteSecondStoragePermission(Context context) {
        boolean bResult = true;
        if (mHasCheckedWriteSecondStoragePermission) {
            if (mWriteSecondStoragePermission != PackageManager.PERMISSION_GRANTED) {
                bResult = false;
            }
        } else {
            // A null context returns false without caching, so a later call with a context still
            // performs the real check.
            if (context == null) {
                Log.w("HDKUtil", "[hasWriteSecondStoragePermission] context is null");
                bResult = false;
            } else {
                mWriteSecondStoragePermission = context.checkCallingOrSelfPermission("android.permission.WRITE_MEDIA_STORAGE");
                mHasCheckedWriteSecondStoragePermission = true;
                if (mWriteSecondStoragePermission == PackageManager.PERMISSION_GRANTED) {
                    bResult = true;
                } else {
                    bResult = false;
                }
                Log.d("HDKUtil", "[CustFeatureItem][hasWriteSecondStoragePermission]Permission=" 
                        + bResult);
            }
        }
        return bResult;
    }

    /**
     * Check if the device supports HDK.
     *
     * @return True if the device support HDK
     */
    public static boolean checkSupportHDK() {
        boolean bSupportHDK = true;
        int isHDKLibSupported = HDKLib0Util.isHDKLib3SupportedInDevice();
        // Only the value 3 means unsupported; any other return value counts as supported.
        if (isHDKLibSupported == 3) {
            bSupportHDK = false;
            Log.w("HDKUtil", "[checkSupportHDK] not support HDK");
        }
        return bSupportHDK;
    }
}
