package com.htc.mediamanager.retriever.location;

/**
 * Read-only view of a photo group: its newest photo, its size and whether its name was retrieved.
 */
public interface Group {
    GeoPhoto getLatestPhoto();

    int getPhotoCount();

    boolean isNameRetrieved();
}
