/*
 * Fullscreen DLNA adapter that syncs recent-list messages without the virtual more item.
 */
package com.htc.album.TabPluginDLNA;

import android.app.Activity;
import android.os.Message;

public class AdapterDlnaFullscreen extends AdapterDlnaMediumItem {
    private boolean bAddVirtualMoreItem = false;

    public AdapterDlnaFullscreen(Activity activity) {
        super(activity);

    }

    @Override
    public String getIdentity() {
        return "AdapterDlnaFullscreen";
    }

    @Override
    protected void onSyncRecentList(Message msg) {
        // Null payloads are ignored; otherwise the items merge first, completion is signalled,
        // then the view redraws.
        if (msg.obj != null) {
            syncListItem(msg.obj, bAddVirtualMoreItem);
            onNotifyUpdateComplete();
            notifyDataSetChanged();
        }
    }

}
