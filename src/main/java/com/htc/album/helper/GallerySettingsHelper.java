/*
 * Stores the auto-retrieve state and reads a terms flag in one SharedPreferences file, named after
 * the package plus "_multi_process_preferences" and opened with MODE_MULTI_PROCESS so the app's
 * other processes read the same file. Auto-retrieve is an int: setAutoRetrieveEnabled writes 1 or
 * 0, and isAutoRetrieveEnabled counts only 1 as enabled. Every method tolerates a null context,
 * returning null, 0 or false.
 */
package com.htc.album.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.htc.album.AlbumUtility.Log;

public class GallerySettingsHelper {

    public static SharedPreferences getMultiProcessSharedPreferences(Context context) {
        if (null == context) {
            return null;
        }

        return context.getSharedPreferences(context.getPackageName() + "_multi_process_preferences",
                Context.MODE_PRIVATE | Context.MODE_MULTI_PROCESS);
    }

    public static void setAutoRetrieveState(Context context, int state) {
        if (null == context) {
            return;
        }

        SharedPreferences preference = getMultiProcessSharedPreferences(context);
        if (null != preference) {
            SharedPreferences.Editor editor = preference.edit();
            editor.putInt("key_event_name_auto_retrieve_state", state);
            // apply() writes to disk asynchronously, so a read right after sees the value in
            // memory, but the file may not yet be written.
            editor.apply();
        }
    }

    public static int getAutoRetrieveEnableState(Context context){
        int state = 0;
        if (null == context) {
            return state;
        }

        SharedPreferences preference = getMultiProcessSharedPreferences(context);
        if (null != preference) {
            // Returns -1 when the key was never written, which is distinct from the explicit 0
            // stored for disabled; a null context yields 0 instead.
            state = preference.getInt("key_event_name_auto_retrieve_state", -1);
            Log.d("GallerySettingsHelper", "[getAutoRetrieveEnableState] State = " + state);
            return state;
        }

        return state;
    }

    public static boolean isAutoRetrieveEnabled(Context context) {
        if(null == context) {
            return false;
        }

        int status = getAutoRetrieveEnableState(context);
        // Both -1 (never set) and 0 count as disabled.
        if (1 == status) {
            return true;
        } else {
            return false;
        }
    }

    public static void setAutoRetrieveEnabled(Context context, final boolean enable) {
        Log.d("GallerySettingsHelper", "[setAutoRetrieveEnabled] set auto: " + enable);
        if(null != context) {
            setAutoRetrieveState(context, enable ? 1 : 0);
        }
        return;
    }

    public static boolean getTermsAndConditionsState(Context context) {
        if (null == context) {
            return false;
        }

        SharedPreferences preference = getMultiProcessSharedPreferences(context);
        if (null != preference) {
            // This class only reads this key; it defaults to false when absent.
            return preference.getBoolean("key_terms_and_conditions", false);
        }
        return false;
    }
}
