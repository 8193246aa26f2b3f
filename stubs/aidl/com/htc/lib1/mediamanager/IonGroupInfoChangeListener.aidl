/** Stand-in for IonGroupInfoChangeListener of the media-manager client library: the grouping callback that MMService calls back on the client (MediaManager implements its Stub). */
package com.htc.lib1.mediamanager;

import android.os.Bundle;
import com.htc.lib1.mediamanager.Collection;

interface IonGroupInfoChangeListener {
    void onGroupUpdated(int taskId, in List<Collection> collections, int mode, int level, in Bundle extras);
    void onGroupStatusChanged(int taskId, int state, int level, in Bundle extras);
}
