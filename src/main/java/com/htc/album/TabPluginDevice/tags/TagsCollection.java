/*
 * Tag-backed album collection. It reports itself as virtual and removable and disallows physical
 * management. The context-only constructor sets source type 5, the value TagsCollectionManager
 * reports.
 */
package com.htc.album.TabPluginDevice.tags;

import android.content.Context;

import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.lib1.mediamanager.Collection;

public class TagsCollection extends AlbumCollection {

	public TagsCollection(Context context) {
		super(context);
		// Only this constructor sets the source type. The other two take theirs from the wrapped
		// collection or from the sourceType argument.
		mSourceType = 5;
	}
	
	public TagsCollection(Context context, Collection c) {
		super(context, c);
	}
	
	public TagsCollection(Context ctx, int sourceType, String type, String id, String displayName) {
		super(ctx, sourceType, type, id, displayName);
    }
	
	@Override
	public boolean supportPhysicalManagement()
	{
		// Tags do not support physical management, but they do support removal.
		return false;
	}
	
	@Override
	public boolean supportRemove() {
		return true;
	}
	@Override
	public boolean isVirtual(){
	    return true;
	}
}
