/*
 * Holds the content provider's URIs and MIME types, and derives the authority from this class's
 * package name.
 */
package com.drarevio.mercury.provider;

import android.net.Uri;
import android.provider.BaseColumns;

public final class PhotoPlatformContract {
    public static final Uri AUTHORITY_URI = Uri.parse("content://"+ PhotoPlatformContract.class.getPackage()
            .getName());
    public static final String AUTHORITY = AUTHORITY_URI.getAuthority();

    /**
     * The private constructor keeps this holder of constants from being instantiated.
     */
    private PhotoPlatformContract() {

    }

    public static final class Tags implements BaseColumns {
        public static final Uri CONTENT_URI =
                Uri.withAppendedPath(PhotoPlatformContract.AUTHORITY_URI, "tags");
        public static final String CONTENT_TYPE =
                "vnd.android.cursor.dir/" + PhotoPlatformContract.AUTHORITY + ".tags";
        public static final String CONTENT_ITEM_TYPE =
                "vnd.android.cursor.item/" + PhotoPlatformContract.AUTHORITY + ".tags";
    }
}
