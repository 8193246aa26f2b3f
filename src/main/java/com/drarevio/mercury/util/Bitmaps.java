/*
 * Recycles a bitmap, ignoring null input and swallowing any exception that recycle throws.
 */
package com.drarevio.mercury.util;

import android.graphics.Bitmap;

public class Bitmaps {

    public static void recycleQuietly(Bitmap bitmap) {
        if (bitmap != null) {
            try {
                bitmap.recycle();
            } catch (Exception ignored) {

            }
        }
    }

}
