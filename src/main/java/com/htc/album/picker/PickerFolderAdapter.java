/*
 * Folder-list adapter for the picker: it filters collections by request extras, keeps its own
 * preload cache, and asks for the empty-folder dialog when the latest load finds nothing. The
 * cache lives under service "picker_local" with a UID derived from mMediaTypes; onLoadPreloadCache
 * reads it and onWritePreloadCache writes it, while the full cache is switched off in both
 * directions. requestWriteCache gates writes by the album filter and the cache-disable extra.
 * onBackgroundListReadyNotify prunes the background list in place after the base class has handled
 * it.
 */
package com.htc.album.picker;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.ObjectWriter.AlbumCacher;
import com.htc.album.TabPluginDevice.AdapterLocalFolder2D;
import com.htc.album.TabPluginDevice.AlbumCollection;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;

import java.util.ArrayList;

public class PickerFolderAdapter extends AdapterLocalFolder2D {

	private static final String TAG = "PickerFolderAdapter";
	@Override
	public String getIdentity() {
		return TAG;
	}
	
	public PickerFolderAdapter(Activity activity,
							   Handler helperHandler, 
							   int nSortType, 
							   int nMediaType, 
							   Bundle bundle,
							   CollectionManager<? extends AlbumCollection> collectionManager)
	{
		super(activity, helperHandler, nSortType, nMediaType, bundle, collectionManager);
	}
	
	@Override
	protected boolean enableVirtualAlbumsSeparator(){
		return true;
	}
	
	@Override
	protected void onLoadDataEnd(Integer integer) {
		
		// Captured before super.onLoadDataEnd runs and tested afterwards.
		SceneAdapter.RETRIEVER_MODE nLoadState = getLastLoadState();
		
		if(Constants.DEBUG)
		{
			Log.d2(TAG, "[onLoadDataEnd] mList = ", mList != null, ", LoadState = ",  nLoadState, ", mList.size = ",  (mList != null) ? mList.size() : mList );
		}
		
		super.onLoadDataEnd(integer);
		
		// Fires only for an empty list from a LATEST retrieval, so an empty list from any other
		// load state does not raise the dialog.
		if (mList != null && mList.size() == 0 && SceneAdapter.RETRIEVER_MODE.LATEST == nLoadState)
		{
			// ask for the empty-folder dialog
			onPostMessage(5026,
					mList.size(), 0);
			Log.d(TAG, "mList = 0, pop up folder dialog.");
		}
	}

	@Override
	public synchronized void onBackgroundListReadyNotify(ArrayList<AlbumCollection> list){
		
		super.onBackgroundListReadyNotify(list);
		
		if( list != null && mExtras != null ) {
			
			int nVirtualAlbum = mExtras.getInt("KEY_INTEGER_ALBUMS_FILTER", 0);
			boolean bExcludeVirtualAlbum = ( nVirtualAlbum == 1);
			// A missing key means true. With empty extras, the virtual filter is 0 and raw
			// exclusion is on, so only source-type-0 raw-photo collections are dropped.
			boolean bExcludeRawInfo = mExtras.getBoolean( "key_exclude_raw_info", true);
			boolean bDataChanged = bExcludeVirtualAlbum || bExcludeRawInfo;
			
			if( bDataChanged ) {

				// Matches are gathered first and removed afterwards, because removing inside the
				// for-each loop would throw ConcurrentModificationException.
				ArrayList<AlbumCollection> searchList = new ArrayList<AlbumCollection>(list.size());
				for(AlbumCollection collection : list) {
					if((collection != null)) {

						String strType = collection.getType();
						int nSourceType = collection.getSourceType();
						if((bExcludeVirtualAlbum && collection.isVirtual()) ||
								(bExcludeRawInfo && nSourceType == 0 && "COLLECTION_ALBUM_RAW_PHOTOS".equals(strType))){
							
							searchList.add(collection);
						}
					}
				}
				if(searchList.size() > 0) {
					list.removeAll(searchList);
				}
			}
		}
	}
	
	@Override
	protected ArrayList<AlbumCollection> onLoadPreloadCache(Context context, AlbumCacher.IFileCacheHeader header) {
		
		ArrayList<AlbumCollection> list = null;
		
		// With the cache disabled, null is returned and no cache is read.
		if (PickerUtil.isDisableFileListCache(mExtras)) {
			
			Log.d2(TAG,"[onLoadPreloadCache] ignore read file cache.");
			
		} else {
			
			final String sService = "picker_local";
			final String sUID = PickerFolderHelper.getCacheUID(mMediaTypes);
			
			// Uses the same service and UID pair that onWritePreloadCache writes under.
			list = (ArrayList<AlbumCollection>) AlbumCacher.readCache(mContext,
				sService, sUID, 6, 
				13, true, null);
			
			if(Constants.DEBUG) 
			{
				Log.d2(TAG, "[onLoadPreloadCache] Load picker's cache. service = ",sService,", uid = ",sUID,", sizeof(list) = ",(list == null) ? null : list.size());
			}
			
			// An empty or absent picker cache falls back to the base cache. Collections that share
			// no media-type bit with mMediaTypes are then removed: a bitwise AND of 0 means
			// removal.
			if( list == null || list.size() == 0 ) {
				
				list = super.onLoadPreloadCache(context, header);
				
				if(list == null) {
					return list;
				}
	
				ArrayList<AlbumCollection> listRemoved = new ArrayList<AlbumCollection>();
				for (AlbumCollection c : list)
				{
					if (c != null)
					{
						if ((c.getContainedMediaTypes() & mMediaTypes) == 0)
						{
							listRemoved.add(c);
						
							if(Constants.DEBUG) 
							{
								Log.d2(TAG, "[onLoadPreloadCache][remove] ", c.getDisplayName(), ", ", c.getContainedMediaTypes(), ", mMediaTypes = ", mMediaTypes);
							}
							
						}
					}
				}
				
				if( listRemoved.size() != 0 ) {
					list.removeAll(listRemoved);
				}
			}
			
			if(Constants.DEBUG) 
			{
				Log.d2(TAG, "[onLoadPreloadCache] Load album's cache. sizeof(list) = ", (list == null) ? null : list.size());
			}
		}
			
		return list;
	}

	@Override
	protected ArrayList<AlbumCollection> onLoadFullCache(Context context) {
		
		// The full cache is not used here; onWriteFullCache is empty as well.
		return null;
	}

	@Override
	protected synchronized boolean requestWriteCache(ArrayList<AlbumCollection> list) {
		
		boolean bEnableWriteCache = true;
		
		if (mExtras != null)
		{
			int nVirtualAlbum = mExtras.getInt("KEY_INTEGER_ALBUMS_FILTER", 0);
			boolean bDisableCache = PickerUtil.isDisableFileListCache(mExtras);
			// Writing happens only with album filter 0 and the cache not disabled. Without extras,
			// writing is always allowed.
			bEnableWriteCache = ((nVirtualAlbum == 0) && !bDisableCache); 
		}
		
		boolean bResult = false; 
		
		if(bEnableWriteCache)
		{
			bResult = super.requestWriteCache(list);
		}
		else
		{
			Log.d2(TAG, "[requestWriteCache] ignore" );
		}
		
		return bResult;
	}
	
	@Override
	protected void onWritePreloadCache(Context context, ArrayList<AlbumCollection> list, int nMaxSize) {
		
		if(list != null)
		{
		 
			// Separators are removed from the passed list itself before it is stored.
			removeSeparatorFromList(list);  
			
			final String sService = "picker_local";
			final String sUID = PickerFolderHelper.getCacheUID(mMediaTypes);
			
			if(Constants.DEBUG) 
			{
				Log.d2(TAG, "[onWritePreloadCache] service = ", sService, ", uid = ",sUID,", sizeof(list) = ",(list == null) ? null : list.size());
			}
			
			AlbumCacher.writeCache(mContext, sService, sUID, list, 6, 13, getPreloadCacheSize());
		}
	}
	
	@Override
	protected void onWriteFullCache(Context context, ArrayList<AlbumCollection> list) {
		
		//do nothing
	}
	
	@Override
	protected boolean showSceneLoadingDialog() {
		return false;
	}

}
