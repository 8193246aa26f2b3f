// Stand-in for the HTC DLNA middle layer's status-bar data of a controller session (used by the
// HtcDLNAServiceManager stand-in for its notification, destroy broadcast and mirror filter).
package com.htc.lib3.medialinksharedmodule.htcdlnainterface;

public class DLNAStatusBarData {
    private String mActionLaunch;
    private String mAppName;
    private String mControllerName;
    private int mFilterType;

    public void setActionLaunch(String action) {
        mActionLaunch = action;
    }

    public void setAppName(String name) {
        mAppName = name;
    }

    public void setControllerName(String name) {
        mControllerName = name;
    }

    public void setFilterType(int type) {
        mFilterType = type;
    }

    public String getActionLaunch() {
        return mActionLaunch;
    }

    public String getAppName() {
        return mAppName;
    }

    public String getControllerName() {
        return mControllerName;
    }

    public int getFilterType() {
        return mFilterType;
    }
}
