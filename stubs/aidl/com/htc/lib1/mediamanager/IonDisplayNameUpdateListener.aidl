/** Stand-in for IonDisplayNameUpdateListener of the media-manager client library: the display-name callback that MMService calls back on the client (MediaManager implements its Stub). */
package com.htc.lib1.mediamanager;

import android.os.Bundle;
import com.htc.lib1.mediamanager.CollectionName;

interface IonDisplayNameUpdateListener {
    void onDisplayNameUpdated(int taskId, int level, in List<CollectionName> names, in Bundle extras);
    void onDisplayNameRetrieverStateChange(int taskId, int state);
}
