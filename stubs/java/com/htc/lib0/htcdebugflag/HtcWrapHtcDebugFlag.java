// Stand-in for the vendor debug flag: on for debuggable platform builds.
package com.htc.lib0.htcdebugflag;

import android.os.Build;

public class HtcWrapHtcDebugFlag {
    public static final boolean Htc_DEBUG_flag = "eng".equals(Build.TYPE) || "userdebug".equals(Build.TYPE);
}
