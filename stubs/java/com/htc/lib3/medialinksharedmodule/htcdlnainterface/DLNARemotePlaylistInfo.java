// Stand-in for the HTC DLNA middle layer's remote playlist: the items of a server container, index
// startIndex..endIndex, handed to a renderer by the HtcDLNAServiceManager stand-in.
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

public class DLNARemotePlaylistInfo {
    private String mServerID;
    private String mContentID;
    private String mContainerID;
    private int mFilterCapability;
    private int mDurationMillis;
    private long mStartIndex = -1;
    private long mEndIndex = -1;
    private int mDirection;

    public void setServerID(String id) {
        mServerID = id;
    }

    public void setContentID(String id) {
        mContentID = id;
    }

    public void setContainerID(String id) {
        mContainerID = id;
    }

    public void setFilterCapability(int filter) {
        mFilterCapability = filter;
    }

    public void setDurationMillis(int millis) {
        mDurationMillis = millis;
    }

    public void setStartIndex(long index) {
        mStartIndex = index;
    }

    public void setEndIndex(long index) {
        mEndIndex = index;
    }

    public void setDirection(int direction) {
        mDirection = direction;
    }

    public String getServerID() {
        return mServerID;
    }

    public String getContentID() {
        return mContentID;
    }

    public String getContainerID() {
        return mContainerID;
    }

    public int getFilterCapability() {
        return mFilterCapability;
    }

    public int getDurationMillis() {
        return mDurationMillis;
    }

    public long getStartIndex() {
        return mStartIndex;
    }

    public long getEndIndex() {
        return mEndIndex;
    }
}
