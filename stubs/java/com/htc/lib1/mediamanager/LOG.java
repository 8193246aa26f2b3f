package com.htc.lib1.mediamanager;

/** Stand-in for the media-manager client library's logger (outside code): logs as the media manager does. */
public class LOG extends com.htc.mediamanager.LOG {
    private LOG() {
    }
}
