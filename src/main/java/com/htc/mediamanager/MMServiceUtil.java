/*
 * Any null argument or an empty id array returns 0 without touching the resolver; otherwise
 * MMPUtils.bulkDeleteHelper does the deleting and its count is returned.
 */
package com.htc.mediamanager;

import android.content.ContentResolver;
import android.net.Uri;

import com.htc.mediamanager.providers.media.MMPUtils;

/** Helpers of MMService. */
public final class MMServiceUtil {
    private MMServiceUtil() {
    }

    /** Deletes the rows (and through the media store their files) with the given ids; returns the count. */
    public static int deleteMediaFile(ContentResolver cr, Uri uri, long[] ids) {
        if (cr == null || uri == null || ids == null || ids.length == 0) {
            return 0;
        }
        return MMPUtils.bulkDeleteHelper(null, cr, uri, ids);
    }
}
