// Stand-in for the HTC DLNA middle layer's renderer callbacks (called by the HtcDLNAServiceManager stand-in).
package com.htc.lib3.medialinksharedmodule.medialinkhd;

public abstract class HtcDLNARendererStatusListener {
    public abstract void onConnected(String uniqueID, String name);
    public abstract void onRendererRemoved(String uniqueID, int errorID, String errorReason);
}
