/*
 * Shared album constants: a two-column image projection of bucket id and bucket display name, plus
 * a debug flag.
 */
package com.htc.opensense2.album.AlbumCommon;

import android.provider.MediaStore.Images.Media;

import com.htc.lib0.htcdebugflag.HtcWrapHtcDebugFlag;

public class Constants {
    /**
     * The trailing index comments give each column's position in a cursor built from this
     * projection.
     */
    public static final String[] COLLECTIONS_PROJECTION 
        = new String[] {
                            Media.BUCKET_ID,                    // 0
                            Media.BUCKET_DISPLAY_NAME,          // 1
                       };
    
    /**
     * Read once when the class loads; it gates the debug logging in CompListUtil.
     */
    public static final boolean DEBUG = HtcWrapHtcDebugFlag.Htc_DEBUG_flag;
}
