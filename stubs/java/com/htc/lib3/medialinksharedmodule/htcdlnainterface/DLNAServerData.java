// Stand-in for the HTC DLNA middle layer's media server entry (reported by the HtcDLNAServiceManager stand-in).
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

public class DLNAServerData {
    private final String mId;
    private final String mName;
    private final String mThumbnailPath;

    public DLNAServerData(String id, String name, String thumbnailPath) {
        mId = id;
        mName = name;
        mThumbnailPath = thumbnailPath;
    }

    public String getServerId() {
        return mId;
    }

    public String getServerName() {
        return mName;
    }

    public String getThumbnailPath() {
        return mThumbnailPath;
    }
}
