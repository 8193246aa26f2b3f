// Stand-in for the vendor usage-profiling manager: records each entry in the log, sends nothing.
package com.htc.lib1.upm;

import android.content.Context;
import android.util.Log;

import java.util.Arrays;

public class HtcUPManager {
    private static HtcUPManager sInstance;
    private boolean mDebug;

    public static synchronized HtcUPManager getInstance(Context context) {
        if (sInstance == null) sInstance = new HtcUPManager();
        return sInstance;
    }

    public void enableDebugLog(boolean enable) {
        mDebug = enable;
    }

    public void write(String app, String category, String key, String label, int value) {
        Log.i("HtcUPManager", app + "/" + category + " " + key + "=" + label + "," + value);
    }

    public void write(String app, String category, String key, String[] labels, String[] values) {
        Log.i("HtcUPManager", app + "/" + category + " " + key + " " + Arrays.toString(labels)
                + (mDebug ? "=" + Arrays.toString(values) : ""));
    }
}
