/*
 * Callbacks for three local broadcast events: collection items removed, image rotated, and reload.
 */
package com.htc.album.helper;

import android.os.Bundle;

public interface ILocalBroadcastHandler {

    public void onCollectionItemsRemoved(Bundle extras);
    public void onImageRotated(Bundle extras);
    public void onNotifyReload(int reloadCode, Bundle reloadOption);

}
