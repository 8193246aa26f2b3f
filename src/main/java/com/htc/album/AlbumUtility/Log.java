/*
 * Static wrappers that pass each call straight to android.util.Log with the caller's tag. The
 * private constructor keeps the class from being instantiated, and TAG is a shared tag that
 * callers may pass.
 */
package com.htc.album.AlbumUtility;

/**
 * The gallery's logger: hands each call on to android.util.Log.
 * d2 / w2 join their parts into one message only when the message is logged.
 */
public final class Log {
    public static final String TAG = "HTCAlbum";

    private Log() {
    }

    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    public static void d(String tag, String msg, Throwable tr) {
        android.util.Log.d(tag, msg, tr);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void i(String tag, String msg, Throwable tr) {
        android.util.Log.i(tag, msg, tr);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    public static void w(String tag, String msg, Throwable tr) {
        android.util.Log.w(tag, msg, tr);
    }

    /**
     * Logs only the throwable, with no message text.
     */
    public static void w(String tag, Throwable tr) {
        android.util.Log.w(tag, tr);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable tr) {
        android.util.Log.e(tag, msg, tr);
    }

    /**
     * Example: d2(tag, "count=", 3) logs "count=3".
     */
    public static void d2(String tag, Object... parts) {
        android.util.Log.d(tag, join(parts));
    }

    public static void w2(String tag, Object... parts) {
        android.util.Log.w(tag, join(parts));
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Appends each part through StringBuilder.append(Object), so a null part becomes "null" and a
     * null array gives an empty message.
     */
    private static String join(Object[] parts) {
        StringBuilder sb = new StringBuilder();
        if (parts != null) {
            for (Object part : parts) {
                sb.append(part);
            }
        }
        return sb.toString();
    }
}
