// Stand-in for the HTC DLNA middle layer's controller (renderer session) callbacks, called by the
// HtcDLNAServiceManager stand-in. States: 0 stopped, 1 slideshow playing, 2 photo shown, 5 sending.
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;

public abstract class HtcDLNAControllerStatusListener {
    public abstract void onPlayStateChanged(int state);
    public abstract void onControllerInfoupdated(HtcDLNAServiceManager.ControllerInfo ctlInfo);
    public abstract void onError(String rendererID, int error, String reason);
    public abstract void onResponse(String rendererID, int errorID, String errorReason);
    public abstract void onItemDetailsUpdated(long itemID, DLNAContentItemDetails details);
    public abstract void onPlaybackCompleted(int state);
}
