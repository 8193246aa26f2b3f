/** Stand-in for IMMPScanService of the media-manager client library: the binder interface of the media manager's scan service (MMPService implements its Stub). */
package com.htc.lib1.mediamanager;

interface IMMPScanService {
    int requestScanFile(in long[] fileIds);
}
