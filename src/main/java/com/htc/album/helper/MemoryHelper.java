/*
 * Finishes the activity when a trim-memory level reaches a caller-given threshold; a threshold of
 * zero or less never finishes.
 */
package com.htc.album.helper;

import android.app.Activity;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;

public class MemoryHelper {
    public final static void doTrimMemory(Activity context, int level, int specificLevel) {
        if(context == null) {
            return;
        }
        if(Constants.DEBUG) {
            Log.d("MemoryHelper", "[Gallery][onTrimMemory] level = "+level+", criteria = "+specificLevel);
        }
        // E.g. threshold 60 finishes at level 80 but not at 40.
        if(specificLevel > 0 && level >= specificLevel) {
            context.finish();
            return;
        }
    }
}
