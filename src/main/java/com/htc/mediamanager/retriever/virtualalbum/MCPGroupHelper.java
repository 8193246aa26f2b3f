/*
 * Loads every row of the group table from the media collection provider once, during construction,
 * into three in-memory lookups keyed by group id: name, visibility and the set of known ids. Later
 * calls only read those maps, so answers reflect the table as it stood when the helper was built.
 * Rows with a null or empty id are skipped, and a row counts as visible only when its filter
 * column equals VISIBLE_FILTER.
 */
package com.htc.mediamanager.retriever.virtualalbum;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.htc.mediamanager.providers.mediacollection.MediaCollectionProvider;

import java.util.HashMap;
import java.util.HashSet;

public class MCPGroupHelper {

    /**
     * Column order matters, because queryFromTable reads these columns by index 0, 1 and 2.
     */
    private static final String[] PROJECTION = new String[] {
            "group_id",
            "name",
            "filter",
        };

    private HashMap<String, Boolean> mVisibilityMap; // key: album_id, value: visibility, true: visible, false: invisible
    private HashMap<String, String> mNameMap;
    private HashSet<String> mIdSet;

    /**
     * The query runs synchronously here. With a null context the maps stay empty, so every lookup
     * falls back to its default.
     */
    MCPGroupHelper(Context context) {
        mVisibilityMap = new HashMap<String, Boolean>();
        mNameMap = new HashMap<String, String>();
        mIdSet = new HashSet<String>();

        queryFromTable(context);
    }


    /**
     * Null, empty or unknown ids report visible, so only a row whose filter is not VISIBLE_FILTER
     * hides an album. For example, an id absent from the table returns true.
     */
    public boolean getAlbumVisibility(String albumId) {
        return albumId != null &&
               albumId.length() > 0 && mVisibilityMap != null && mVisibilityMap.containsKey(albumId)
                ? mVisibilityMap.get(albumId).booleanValue()
                : true; // default is visible
    }

    /**
     * Returns null both for an id absent from the table and for a row whose name column is null.
     */
    public String getAlbumName(String albumId) {
        return albumId != null &&
               albumId.length() > 0 && mNameMap != null && mNameMap.containsKey(albumId)
                ? mNameMap.get(albumId)
                : null;
    }
    /**
     * This separates an id missing from the table from one that is present and visible, which
     * getAlbumVisibility alone cannot do.
     */
    public boolean isIdExisted(String id) {
        boolean bret = false;
        if (mIdSet != null && mIdSet.contains(id)) {
            bret = true;
        }
        return bret;
    }

    private void queryFromTable(Context context) {
        if (context == null) {
            return ;
        }

        ContentResolver cr = context.getContentResolver();
        Cursor cursor = null;
        // An exception during the query or the read is printed and swallowed, and any rows read
        // before it stay in the maps.
        try {
            cursor = cr.query(MediaCollectionProvider.Groups.getContentUri(),
                              PROJECTION,
                              null,
                              null, null);
            while(cursor.moveToNext()) {
                String cAlbumId = cursor.getString(0);
                String name = cursor.getString(1);
                int filter = cursor.getInt(2);

                if (cAlbumId != null && cAlbumId.length() > 0) {
                    mNameMap.put(cAlbumId, name);
                    // A filter of 0 gives visible. Any other value, for example 1, gives
                    // invisible.
                    boolean isVisible = filter == VISIBLE_FILTER ? true : false;
                    mVisibilityMap.put(cAlbumId, isVisible);
                    mIdSet.add(cAlbumId);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if(cursor != null) {
                cursor.close();
            }
        }
    }

    private static final int VISIBLE_FILTER = 0;
}
