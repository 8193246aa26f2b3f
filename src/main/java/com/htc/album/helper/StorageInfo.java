/*
 * Immutable pair of a storage root's display name and folder path, returned unchanged by the
 * getters.
 */
package com.htc.album.helper;

/** A storage root offered to the user: its display name and its folder path. */
public class StorageInfo {
    private final String mName;
    private final String mPath;

    public StorageInfo(String name, String path) {
        mName = name;
        mPath = path;
    }

    public String getName() {
        return mName;
    }

    public String getPath() {
        return mPath;
    }
}
