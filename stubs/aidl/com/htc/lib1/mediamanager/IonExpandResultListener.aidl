/** Stand-in for IonExpandResultListener of the media-manager client library: the expand callback that MMService calls back on the client (MediaManager implements its Stub). */
package com.htc.lib1.mediamanager;

import android.os.Bundle;
import com.htc.lib1.mediamanager.Collection;
import com.htc.lib1.mediamanager.MediaObject;

interface IonExpandResultListener {
    void onExpandResult(int taskId, in List<MediaObject> mediaObjects, int mode, in Bundle extras);
    void onExpandStatusChanged(int taskId, int state, in Bundle extras);
    void onCollectionUpdated(int taskId, in Collection collection, in Bundle extras);
}
