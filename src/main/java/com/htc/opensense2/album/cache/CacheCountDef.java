/*
 * Names the cache subfolders used for each view kind, each list paired with a count taken from its
 * own length. Every count comes from an array's length, so editing a list updates its count. The
 * arrays and counts are fixed once the class loads. The one value that changes is the thumbnail
 * root path, which starts as null. Callers can read everything statically; the class has no
 * methods and no instance state.
 */
package com.htc.opensense2.album.cache;

import com.htc.sunny2.frameworks.utils.DeviceStorageManager;

/**
 * Thumbnail cache folder names per view, each with its number of folders.
 */
public class CacheCountDef {

    //FolderView
    public static final String[] FOLDERVIEW_ARR_FOLDER = { "2001", "2002", "2003", };
    /**
     * Taken from the array length, so it is 3 here; valid indexes into the array run 0 to 2, and
     * the count follows any name added or removed.
     */
    public static final int FOLDERVIEW_MAX_VIEWFOLDER = FOLDERVIEW_ARR_FOLDER.length;

    //ThumbnailView
    public static final String[] THUMBNAIL_VIEW_ARR_FOLDER = { "00", "01", "02", "03", "04", "05", "06", "07", "08", "09", };
    /**
     * Ten names, "00" through "09", so this count is 10; every name here is two characters wide.
     */
    public static final int THUMBNAIL_VIEW_MAX_VIEWFOLDER = THUMBNAIL_VIEW_ARR_FOLDER.length;

    //FilmStripView
    public static final String[] FILMSTRIP_VIEW_ARR_FOLDER = { "11", };
    /**
     * A one-name view like this gets a count of 1, so index 0 is its only valid slot.
     */
    public static final int FILMSTRIP_VIEW_MAX_VIEWFOLDER = FILMSTRIP_VIEW_ARR_FOLDER.length;

    //FullscreenView
    public static final String[] FULLSCREEN_VIEW_ARR_FOLDER = { "12", };
    public static final int FULLSCREEN_VIEW_MAX_VIEWFOLDER = FULLSCREEN_VIEW_ARR_FOLDER.length;

    //DMC FullScreen 720
    public static final String[] DMC_720_ARR_FOLDER = { "12_720", };
    /**
     * The 720 and 1080 entries are separate folder names from the plain fullscreen "12", so each
     * keeps its own count of 1.
     */
    public static final int DMC_720_MAX_VIEWFOLDER = DMC_720_ARR_FOLDER.length;

    //DMC FullScreen 1080
    public static final String[] DMC_1080_ARR_FOLDER = { "12_1080", };
    public static final int DMC_1080_MAX_VIEWFOLDER = DMC_1080_ARR_FOLDER.length;

    //EVENT
    public static final String[] EVENT_ARR_FOLDER = { "13", };
    public static final int EVENT_MAX_VIEWFOLDER = EVENT_ARR_FOLDER.length;

    //EVENTDETAIL
    public static final String[] EVENTDETAIL_ARR_FOLDER = { "1501", "1502", "1503", };
    public static final int EVENTDETAIL_MAX_VIEWFOLDER = EVENTDETAIL_ARR_FOLDER.length;

    //EVENTMAP
    public static final String[] EVENTMAP_ARR_FOLDER = { "1601", };
    public static final int EVENTMAP_MAX_VIEWFOLDER = EVENTMAP_ARR_FOLDER.length;

    //EVENTDETAIL_GRID
    public static final String[] EVENTDETAIL_GRID_ARR_FOLDER = { "1701", "1702", "1703", };
    public static final int EVENTDETAIL_GRID_MAX_VIEWFOLDER = EVENTDETAIL_GRID_ARR_FOLDER.length;

    //SENSEONTV_GRID
    public static final String[] SENSEONTV_GRID_ARR_FOLDER = { "1801", "1802", "1803", "1804", "1805", "1806", "1807", "1808", "1809", "1810", };
    /**
     * Ten names from "1801" to "1810", giving a count of 10.
     */
    public static final int SENSEONTV_GRID_MAX_VIEWFOLDER = SENSEONTV_GRID_ARR_FOLDER.length;

    //ENCRYPTED
    public static final String[] ENCRYPTED_ARR_FOLDER = { "1901", };
    public static final int ENCRYPTED_MAX_VIEWFOLDER = ENCRYPTED_ARR_FOLDER.length;

    //EVENTDETAIL HIHGLIGHTS LOW
    public static final String[] EVENTDETAIL_HIHGLIGHTS_LOW_ARR_FOLDER = { "2201", };
    public static final int EVENTDETAIL_HIHGLIGHTS_LOW_MAX_VIEWFOLDER = EVENTDETAIL_HIHGLIGHTS_LOW_ARR_FOLDER.length;

    //FOLDERVIEW LOW
    public static final String[] FOLDER_VIEW_LOW_ARR_FOLDER = { "2301", };
    public static final int FOLDER_VIEW_LOW_MAX_VIEWFOLDER = FOLDER_VIEW_LOW_ARR_FOLDER.length;

    //FOLDERVIEW HIGH
    public static final String[] FOLDER_VIEW_HIGH_ARR_FOLDER = { "2401", };
    public static final int FOLDER_VIEW_HIGH_MAX_VIEWFOLDER = FOLDER_VIEW_HIGH_ARR_FOLDER.length;
    
    //Cache Set Small Square
    public static final String[] CACHE_SET_SMALL_SQUARE_ARR_FOLDER = { "2501", };
    /**
     * Named with MAX_FOLDER rather than MAX_VIEWFOLDER, but derived the same way, giving 1.
     */
    public static final int CACHE_SET_SMALL_SQUARE_MAX_FOLDER = CACHE_SET_SMALL_SQUARE_ARR_FOLDER.length;

    //TIMELINE HIGHLIGHTS PORTRAIT
    public static final String[] TIMELINE_HIGHLIGHTS_PORT_ARR_FOLDER = { "2801",};
    public static final int TIMELINE_HIGHLIGHTS_PORT_MAX_VIEWFOLDER = TIMELINE_HIGHLIGHTS_PORT_ARR_FOLDER.length;
    
    //TIMELINE HIGHLIGHTS LANDSCAPE
    public static final String[] TIMELINE_HIGHLIGHTS_LAND_ARR_FOLDER = { "3301",};
    public static final int TIMELINE_HIGHLIGHTS_LAND_MAX_VIEWFOLDER = TIMELINE_HIGHLIGHTS_LAND_ARR_FOLDER.length;
        
    //Thumbnail Header High
    public static final String[] THUMBNAIL_HEADER_HIGH_ARR_FOLDER = { "3601",};
    public static final int THUMBNAIL_HEADER_HIGH_MAX_VIEWFOLDER = THUMBNAIL_HEADER_HIGH_ARR_FOLDER.length;

    /**
     * Not final and starts as null; nothing in this class assigns it, so any read before another
     * assignment yields null.
     */
    public static String INTERNAL_THUMB_ROOT = null;
    /**
     * Copies the thumbnail folder name from DeviceStorageManager so it can be read through this
     * class next to the cache folder names.
     */
    public static final String FOLDER_THUMBNAIL = DeviceStorageManager.FOLDER_THUMBNAIL;
}
