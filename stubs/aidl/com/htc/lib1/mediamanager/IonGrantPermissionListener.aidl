/** Stand-in for IonGrantPermissionListener of the media-manager client library: the permission-grant callback that MMService calls back on the client (MediaManager implements its Stub). */
package com.htc.lib1.mediamanager;

interface IonGrantPermissionListener {
    void onGrantPermissionResult(in String[] permissions, in int[] grantResults);
}
