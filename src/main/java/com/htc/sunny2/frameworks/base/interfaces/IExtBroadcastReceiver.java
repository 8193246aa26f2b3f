/*
 * Single callback handed an Intent; unlike IBroadcastReceiver's handlers, it gets no Context.
 */
package com.htc.sunny2.frameworks.base.interfaces;

import android.content.Intent;

public interface IExtBroadcastReceiver {
    void onExtBroadcastReceive(Intent intent);
}
