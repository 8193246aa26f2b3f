/*
 * Broadcast callbacks for a receiver delegate: a general handler, four handlers named for media
 * scan and media connection events, and a switch saying whether it wants broadcasts. Each handler
 * takes the Context and Intent and returns a boolean.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.content.Context;
import android.content.Intent;

public interface IBroadcastReceiver {
    boolean onBroadcastReceive(Context context, Intent intent);
    
    boolean onBroadcastMediaScanFinished(Context context, Intent intent);
    boolean onBroadcastMediaScanStarted(Context context, Intent intent);
    boolean onBroadcastMediaConnected(Context context, Intent intent);
    boolean onBroadcastMediaDisconnected(Context context, Intent intent);

    boolean enableBroadcastReceiver();
}
