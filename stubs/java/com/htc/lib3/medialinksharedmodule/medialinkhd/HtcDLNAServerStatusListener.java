// Stand-in for the HTC DLNA middle layer's media server callbacks (called by the HtcDLNAServiceManager stand-in).
package com.htc.lib3.medialinksharedmodule.medialinkhd;

import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAContentItemDetails;
import com.htc.lib3.medialinksharedmodule.htcdlnainterface.DLNAServerData;

public abstract class HtcDLNAServerStatusListener {
    public abstract void onServerAdded(String uniqueID, String serverName);
    public abstract void serverListUpdateNotify(DLNAServerData[] serverList);
    public abstract void onServerRemoved(String uniqueID, int errorID, String errorReason);
    public abstract void onServerThumbnailUpdated(String uniqueID, String fileName);
    public abstract void onContentAdded(String serverID, String containerID, long startIndex, long lastIndex);
    public abstract void onContentBrowsingDone(String serverID, String containerID, long startIndex, long lastIndex, boolean isComplete);
    public abstract void onContentBrowsingError(String serverID, String containerID, long startIndex, int errorID, String errorReason);
    public abstract void onContentThumbnailUpdated(String serverID, String contentID, String filePath);
    public abstract void onImageDownloaded(String serverID, String contentID, String filePath);
    public abstract void onItemDetailsUpdated(String serverID, String contentID, DLNAContentItemDetails details);
}
