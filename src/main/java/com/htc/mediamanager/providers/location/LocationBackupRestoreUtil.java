/*
 * Unhides cached location rows after a data transfer, and formats coordinates as strings.
 * enableHiddenCachesIfNecessary reads a flag from shared preferences and, when it is set, resets
 * photo id -1 to 0 in the city and place cache tables. It clears the flag only once a
 * restore-state content provider no longer reports a restore in progress. The preference file name
 * and key are repeated as literals in the reader and the writer, so both must change together.
 */
package com.htc.mediamanager.providers.location;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;

import com.htc.mediamanager.LOG;

import java.text.DecimalFormat;

public class LocationBackupRestoreUtil {

    private static final String TAG = LocationBackupRestoreUtil.class.getSimpleName();
    
    private LocationBackupRestoreUtil() {}
    
    public static void enableHiddenCachesIfNecessary(Context context) {
        if (context == null) { return; }
        // Enable all hidden LocationCaches if DNA Transfer is called before.
        if (isDataTransferCalledBefore(context)) {
            // Enabling comes before the reset below. While a restore is still running the flag
            // stays set, so the next call enables the caches again.
            enableAllHiddenLocationCaches(context);
        }
        // Reset flag "location_cache_content_modified" to false once DNA Transfer restore is not running.
        if (isDnaTransferRestoreStopped(context)) {
            setLocationCacheContentModified(context, false);
        }
    }

    public static void enableAllHiddenLocationCaches(Context context) {
        if (context == null) { return; }
        CityCacheDbHelper cityCacheDbHelper = new CityCacheDbHelper(context.getContentResolver());
        cityCacheDbHelper.enableMarkedCaches();
        PlaceCacheDbHelper placeCacheDbHelper = new PlaceCacheDbHelper(context.getContentResolver());
        placeCacheDbHelper.enableMarkedCaches();
    }

    private static boolean isDataTransferCalledBefore(Context context) {
        SharedPreferences mSharedPref = context.getSharedPreferences(
                "location_backup_restore_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        return mSharedPref.getBoolean("location_cache_content_modified", false);
    }

    public static boolean isDnaTransferRestoreStopped(Context context) {
        final Uri frisbee_restore_running_uri = Uri.parse(
                "content://com.htc.dnatransfer.public/is_frisbee_restoring");
        final String FRISBEE_RESTORE_RUNNING = "IS_FRISBEE_RESTORING";
        // Any state other than 1 counts as stopped, including the default 0 returned when the
        // provider gives no answer.
        return 1 != getDnaTransferState(context, frisbee_restore_running_uri, FRISBEE_RESTORE_RUNNING);
    }

    private static int getDnaTransferState(Context context, Uri uri, String key) {
        // Stays 0 when the cursor is null, has no rows, or reading from it throws; the exception
        // is only logged.
        int ret = 0;
        String[] args = new String[1];
        args[0] = key;
        Cursor cursor = context.getContentResolver().query(uri, args,
                /*where clause*/null, /*whereargs*/null, /*orderBy*/null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    ret = cursor.getInt(cursor.getColumnIndex(key));
                    LOG.V(TAG, "Dna transfer state: " + ret);
                }
            } catch (Exception e) {
                LOG.W(TAG, e.toString());
            } finally { if (cursor != null) { cursor.close(); } }
        }
        return ret;
    }
    
    public static void setLocationCacheContentModified(Context context, boolean isLocationCacheChanged) {
        SharedPreferences prefs = context.getSharedPreferences(
                "location_backup_restore_preferences", Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
            editor.putBoolean("location_cache_content_modified", isLocationCacheChanged);
            // apply() stores the value asynchronously, so a read made right after it in another
            // process may still see the old value.
            editor.apply();
        }
    }
    
    public static String normalizeCoordinateValue(String originCoordinateValue) {
        String normalizedValue = "";
        // Null, empty or unparsable input gives an empty string instead of throwing.
        if (originCoordinateValue == null || originCoordinateValue.isEmpty()) { return normalizedValue; }
        double originLatitude = 0;
        try {
            originLatitude = Double.parseDouble(originCoordinateValue);
            normalizedValue = normalizeCoordinateValue(originLatitude);
        } catch (NumberFormatException ex) {
            LOG.W(TAG, ex.getMessage());
            LOG.W(TAG, "Cannot normalize coordinate " + originCoordinateValue);
        }
        return normalizedValue;
    }
    
    public static String normalizeCoordinateValue(double originCoordinateValue) {
        String normalizedValue = "";
        try {
            // Prints up to 12 fraction digits with no trailing zeros, using the default locale's
            // symbols: 25.0330 gives "25.033", and 121.56543912345678 rounds to
            // "121.565439123457".
            DecimalFormat decimalFormat = new DecimalFormat("#.############");
            normalizedValue = decimalFormat.format(originCoordinateValue);
        } catch (ArithmeticException ex) { 
            LOG.W(TAG, ex.getMessage()); 
            LOG.W(TAG, "Cannot normalize coordinate " + originCoordinateValue);
        }
        return normalizedValue;
    }
    
}
