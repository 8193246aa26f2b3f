/*
 * Host side of broadcasts: a dispatcher taking each Context and Intent, plus register and
 * unregister calls for the receiver.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.content.Context;
import android.content.Intent;

public interface IBroadcastReceiverHost {
    boolean onBroadcastReceiveDispatcher(Context context, Intent intent);

    void registerBroadcastReceiver();
    void unregisterBroadcastReceiver();
}
