/** Stand-in for IonServiceStateListener of the media-manager client library: the service-filter callback registered with MMService (MediaManager implements its Stub). */
package com.htc.lib1.mediamanager;

import android.os.Bundle;

interface IonServiceStateListener {
    void onFiltered(int shownServices, in Bundle extras);
}
