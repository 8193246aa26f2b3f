/*
 * Album collection for highlights. The context-only constructor passes collection_highlight for
 * all three string arguments, while the other constructor wraps an existing media manager
 * Collection.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;

import com.htc.lib1.mediamanager.Collection;

public class HighlightCollection extends AlbumCollection
{

    /**
     * Constructor of HighlightCollection
     */
    public HighlightCollection(Context context)
    {
        super(context, "collection_highlight", "collection_highlight", "collection_highlight");
    }

    public HighlightCollection(Context context, Collection collection)
    {
        super(context, collection);
    }
}
