/*
 * Base for DLNA output screens that, for the activity's lifetime, listens for the DLNA service
 * broadcast through a DLNAHelper receiver registered after the tab host is created.
 */
package com.htc.album.TabPluginDLNA;

import android.content.IntentFilter;
import android.os.Bundle;

import com.htc.album.TabPluginDevice.ActivityMainLocalTabHost;

public abstract class ActivityMediaOutputBase extends ActivityMainLocalTabHost {

    DLNAHelper.DLNAReceiver mDLNAReceiver = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDLNAReceiver = new DLNAHelper.DLNAReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.htc.album.DLNA_SERVICE_ACTIVITY");
        // Only senders holding the album permission are accepted, and the receiver is not exported
        // to other apps.
        registerReceiver(mDLNAReceiver, filter,
                "com.htc.sense.permission.album.GENERAL", null, RECEIVER_NOT_EXPORTED);
    }
    
    @Override
    protected void onDestroy() {
        // Skips unregistering when no receiver exists, then clears the field before the parent
        // teardown.
        if (mDLNAReceiver != null) {
            unregisterReceiver(mDLNAReceiver);	
        }
        mDLNAReceiver = null;
        super.onDestroy();
    }
}
