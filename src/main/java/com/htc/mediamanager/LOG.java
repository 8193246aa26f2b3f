/*
 * Static wrappers over android.util.Log; the protected constructor still allows subclassing.
 * isDebug checks the level of the fixed "MediaManager" tag, whatever tag callers pass to D.
 */
package com.htc.mediamanager;

/** The media manager's logger: hands each call on to android.util.Log. */
public class LOG {
    protected LOG() {
    }

    public static boolean isDebug() {
        return android.util.Log.isLoggable("MediaManager", android.util.Log.DEBUG);
    }

    /** Where the caller stands: class, method and line, for dumps. */
    public static String getLineInfo() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length < 2) {
            return "";
        }
        StackTraceElement caller = stack[1];
        return caller.getClassName() + "." + caller.getMethodName() + ":" + caller.getLineNumber();
    }

    public static void V(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void D(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void I(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void W(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void W(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    public static void E(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void E(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }
}
