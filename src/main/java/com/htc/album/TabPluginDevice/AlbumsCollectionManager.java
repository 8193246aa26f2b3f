/*
 * Builds album collections from media-library collections and applies album show/hide changes that
 * arrive in an Intent. applyShowHideAlbumChange reads the two parcelable lists from the intent and
 * strips them from it. It then hands each non-empty list to the inherited media manager, showing
 * first and hiding second, and times each call for debug logging.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.lib1.mediamanager.Collection;
import com.htc.opensense2.album.AlbumCommon.Constants;

import java.util.ArrayList;

public class AlbumsCollectionManager extends CollectionManager<AlbumCollection>
{
	public AlbumsCollectionManager(Context context)
	{
		super(context);
	}
	
	@Override
	protected int getDataSourceType() {
		return 0;
	}
	
	@Override
	protected AlbumCollection doCreateCollection(Context context, Collection mediaCollection)
	{
		// Construction is delegated to CollectionMaker, so the concrete AlbumCollection subtype is
		// whatever that helper builds for the given media collection.
		return CollectionMaker.makeCollection(context, mediaCollection);
	}
	
	public void applyShowHideAlbumChange(Intent intent)
	{
		// A null intent is a no-op.
		if(intent != null) {
			ArrayList<Collection> showList = intent.getParcelableArrayListExtra("collection_show_list");
			ArrayList<Collection> hideList = intent.getParcelableArrayListExtra("collection_hide_list");
			
			// clear list after changing data
			intent.removeExtra("collection_show_list");
			// Because both extras are removed before any show or hide call runs, a later call with
			// the same intent finds null lists and does nothing, even if one of the calls below
			// throws.
			intent.removeExtra("collection_hide_list");
			
			// A missing or empty list is skipped on its own, so a show-only intent never reaches
			// hideCollections.
			if(showList != null && showList.size() > 0) {
				if(Constants.DEBUG) Log.d2("AlbumsCollectionManager", "[onPreLoadCollectionList] Show albums, size = ", showList.size());
				// The timing always runs, and only the logging depends on DEBUG.
				final long timeStart = SystemClock.elapsedRealtime();
				mMediaManager.showCollections(showList, null);
				long timeCost = SystemClock.elapsedRealtime()-timeStart;
				if(Constants.DEBUG) Log.d2("AlbumsCollectionManager", "[onPreLoadCollectionList] Show albums, cost = ", timeCost);
			}
			
			if(hideList != null && hideList.size() > 0) {
				if(Constants.DEBUG) Log.d2("AlbumsCollectionManager", "[onPreLoadCollectionList] Hide albums, size = ", hideList.size());
				final long timeStart = SystemClock.elapsedRealtime();
				mMediaManager.hideCollections(hideList, null);
				long timeCost = SystemClock.elapsedRealtime()-timeStart;
				if(Constants.DEBUG) Log.d2("AlbumsCollectionManager", "[onPreLoadCollectionList] Hide albums, cost = ", timeCost);
			}
		}
	}
}
