/*
 * Plain holder for one DLNA server entry: public strings for its ID, name, thumbnail, a medium's
 * ID and name, and a location, plus three flags, all starting null or false.
 */
package com.htc.album.TabPluginDLNA;

public class DLNAServerInfo {

    public String mID;
    public String mName;
    public String mUriThumb;
    public String mMediumID;
    public String mMediumName;
    public String mLocation;
    public boolean mIsRefresh;
    public boolean mIsRemove;
    public boolean mRequestServer;

    public DLNAServerInfo() {
        mID = null;
        mName = null;
        mUriThumb = null;
        mMediumID = null;
        mMediumName = null;
        mLocation = null;
        mIsRefresh = false;
        mIsRemove = false;
        mRequestServer = false;
    }
}
