/*
 * Mutable record of one DLNA medium's download state: URLs, URIs and flags held as public fields
 * that ImageProvider reads and writes directly.
 */
package com.htc.album.TabPluginDLNA;

import android.net.Uri;
import android.os.Handler;

public class ImageCache {

    public int mIndex = 0;
    public int mTaskID = 0;
    public String mName = null;
    public String mUID = null;

    public String mUrl = null;
    public Uri mUri = null;
    public String mUrlMedium = null;
    public Uri mUriMedium = null;
    public String mUrlThumb = null;
    public Uri mUriThumb = null;

    public boolean mIsVideo = false;
    public boolean mIsCandidate = false;
    public boolean mIsModified = false;
    public boolean mIsNotifyUpdate = false;

    public String mUrlHeader = null;
    public String mUrlThumbHeader = null;

    private Handler mHandlerData = null;

    public boolean mIsUri2MemCache = false;
    public boolean mIsUri2MemCacheThumb = false;

    /**
     * Stays -1 until setPhotoDownload sets 0 for a thumbnail, 1 for a full image, or -3 otherwise.
     */
    public int mIntegrity = -1;

    public int mWidth = 0;
    public int mHeight = 0;
}
