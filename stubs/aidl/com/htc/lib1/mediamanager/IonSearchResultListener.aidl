/** Stand-in for IonSearchResultListener of the media-manager client library: the search callback that MMService calls back on the client (MediaManager implements its Stub). */
package com.htc.lib1.mediamanager;

import android.os.Bundle;
import com.htc.lib1.mediamanager.Collection;

interface IonSearchResultListener {
    void onSearchResult(int taskId, in List<Collection> collections, int mode, in Bundle extras);
    void onSearchStatusChanged(int taskId, int state, in Bundle extras);
}
