/*
 * Keeps a capped list of CoverMedia items tied to one GalleryCollection. Each item is built
 * through the make override, and lookups are narrowed to CoverMedia. Copies share the same
 * collection, and clone(int) trims a copy down to a smaller size.
 */
package com.htc.opensense2.album.util;

import android.content.Context;

import com.htc.album.TabPluginDevice.timeline.TimelineLayoutManager;
import com.htc.album.modules.collection.CoverMedia;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.MediaObject;

public class CoverMediaList extends MediaList {

	public CoverMediaList(GalleryCollection collection, int iMaxElements)
	{
		super(iMaxElements);
		this.mCollection = collection;
	}

	public CoverMediaList(GalleryCollection collection,CoverMediaList list)
	{
		super(list);
		this.mCollection= collection;
	}

	public CoverMediaList(GalleryCollection collection)
	{
		// The cap comes from TimelineLayoutManager.getMaxTimelineEventCoverListSize().
		this(collection,TimelineLayoutManager.getMaxTimelineEventCoverListSize());
	}
	
	@Override
	protected GalleryMedia make(Context context, MediaObject mo) {
		return new CoverMedia(mCollection, mo); 
	}

	@Override
	public CoverMedia getMediaAt(int index) {
		GalleryMedia gm = super.getMediaAt(index);
		// Returns null for a missing entry or for one that is not a CoverMedia.
		if(gm != null && gm instanceof CoverMedia){
			CoverMedia cm = (CoverMedia)gm;
			return cm;
		}else{
			return null;
		}
	}

	@Override
	public CoverMediaList clone() {
		return new CoverMediaList(mCollection, this);
	}

	public CoverMediaList clone(int iSize) {
		CoverMediaList list = clone();
		int iPreSize = list.mCache.size();
		if (iSize < iPreSize) {
			// Drops items from the end. With 10 items and iSize 6, items 9 down to 6 each pass
			// through updateContentInfo with -1, then indices 6 to 9 are removed. A size that is
			// equal or larger returns the plain copy.
			for (int i = iPreSize-1; i > iSize-1; --i) {
				GalleryMedia modelRes = list.mCache.get(i);
				list.updateContentInfo(modelRes, -1);
			}
			list.mCache.subList(iSize, iPreSize).clear();
		}
		return list;
	}

	 /**
	  * Package-visible; set by every constructor and passed to each new CoverMedia.
	  */
	 GalleryCollection mCollection = null;
}
