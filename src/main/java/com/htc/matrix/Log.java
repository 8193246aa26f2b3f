/*
 * Package-private wrappers over android.util.Log; callers still pass a tag on each call, and TAG
 * is the shared one.
 */
package com.htc.matrix;

/** Logging of the Matrix effect library under one tag. */
class Log {
    static final String TAG = "Matrix";

    static void d(String tag, String msg) {
        android.util.Log.d(tag, msg);
    }

    static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }
}
