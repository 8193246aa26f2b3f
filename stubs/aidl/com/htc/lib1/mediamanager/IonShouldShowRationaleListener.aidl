/** Stand-in for IonShouldShowRationaleListener of the media-manager client library: the permission-rationale callback that MMService calls back on the client (MediaManager implements its Stub). */
package com.htc.lib1.mediamanager;

interface IonShouldShowRationaleListener {
    void onShouldShowRationaleResult(boolean show);
}
