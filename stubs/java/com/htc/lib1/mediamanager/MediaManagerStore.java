package com.htc.lib1.mediamanager;

import android.net.Uri;

/**
 * Stand-in for the media-manager client library's MediaManagerStore: the content URIs of the
 * project's own provider (authority "mediamanager", MediaManagerProvider). The media tables mirror
 * the MediaStore paths under "media/"; the cloud table lives under "cloud/".
 */
public final class MediaManagerStore {
    private static final String BASE = "content://mediamanager/";

    /** The media scanner state, answered from MediaStore's scanner URI. */
    public static final Uri SCAN_STATE_URI = Uri.parse(BASE + "media/scanner");
    /** The newest camera shot. */
    public static final Uri LAST_SHOT_URI = Uri.parse(BASE + "media/last_shot");

    private MediaManagerStore() {
    }

    public static final class Files {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "media/external/file");
    }

    public static final class Images {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "media/external/images/media");
    }

    public static final class Video {
        public static final Uri EXTERNAL_CONTENT_URI = Uri.parse(BASE + "media/external/video/media");
    }

    public static final class MediaManagerCloudContract {
        public static final class Files {
            /** The table name of the cloud files mirror (and its path under "cloud/"). */
            public static final String TAG = "files";

            public static Uri getContentUri() {
                return Uri.parse(BASE + "cloud/" + TAG);
            }
        }
    }
}
