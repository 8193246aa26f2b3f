/*
 * Backs the tag list scene with collections from a TagsCollectionManager and stores them in two
 * file caches, a preload cache and a full cache. Every cache read, write and existence check uses
 * the keys from getCacheServiceID and getCacheUID, so a subclass that overrides both gets its own
 * cache files. The preload cache calls pass 7 where the full cache calls pass 6. The preload calls
 * also carry a header or an item limit.
 */
package com.htc.album.TabPluginDevice.tags;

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

import java.util.ArrayList;

/**
 * Tag-list adapter: it reuses the folder-grid adapter but replaces its collection source and cache
 * keys.
 */
public class AdapterTagBase extends AdapterLocalFolder2D{

    private static final String LOG_TAG = "AdapterTagBase";
    
    public AdapterTagBase(Activity activity, Handler sceneHandler, int nScene, int source, Bundle sceneBundle, CollectionManager<? extends AlbumCollection> _collectionManager) {
        super(activity, sceneHandler, nScene, source, sceneBundle, _collectionManager);
    }
    
    @Override
    protected CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context, Bundle bundle) {
    	// The bundle is ignored, and each call builds a fresh tag manager.
    	return new TagsCollectionManager(context);
    }

    @Override
    public String getIdentity() {
        return LOG_TAG;
    }
    
    @Override
    public ArrayList<AlbumCollection> onNewCollectionList() {
        return new ArrayList<AlbumCollection>();
    }

    @Override
    public int getLevel() {
        return 7;
    }
    
    @Override
    protected boolean showSceneLoadingDialog(){
    	// The loading dialog is shown only on a cold start: nothing is buffered yet and no preload
    	// cache file exists.
    	boolean res = false;
    	
		if(mBufferList==null){
			// Passes 7, the value the preload read and write use, so this checks the preload cache
			// and not the full one.
			boolean isTagPreloadCacheExist = AlbumCacher.isFileCacheExist(mContext, getCacheServiceID(), getCacheUID(), 7);
			res = !isTagPreloadCacheExist;
		}
		
		return res;
    }
    
    /**
     * Both keys are "tag". Changing either one leaves any cache already written under the old key
     * unread.
     */
    protected String getCacheServiceID(){
    	return "tag";
    }
    
    protected String getCacheUID(){
    	return "tag";
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ArrayList<AlbumCollection> onLoadPreloadCache(Context context,AlbumCacher.IFileCacheHeader cacheHeader) {
    	// The result is cast without a check, and a null result from readCache is returned as is.
    	// The debug log prints null in that case instead of a size.
    	ArrayList<AlbumCollection> resultList = (ArrayList<AlbumCollection>) AlbumCacher.readCache(mContext, getCacheServiceID(), getCacheUID(), 7, 13, true, cacheHeader);
    	if (Constants.DEBUG) {
    		Log.d2(LOG_TAG, "[onLoadPreloadCache] sizeof(resultList) = ", (resultList == null) ? null : resultList.size());
    	}
		return resultList;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected ArrayList<AlbumCollection> onLoadFullCache(Context context) {
    	// Same call as the preload read except for 6 in place of 7 and a null header.
    	ArrayList<AlbumCollection> resultList = (ArrayList<AlbumCollection>) AlbumCacher.readCache(mContext, getCacheServiceID(), getCacheUID(), 6, 13, true, null);
    	if (Constants.DEBUG) {
    		Log.d2(LOG_TAG, "[onLoadFullCache] sizeof(resultList) = ", (resultList != null) ? resultList.size() : null);
    	}
		return resultList;
    }

    @Override
    protected void onWritePreloadCache(Context context, ArrayList<AlbumCollection> list, int limit) {
    	if (Constants.DEBUG) {
    		Log.d2(LOG_TAG, "[onWritePreloadCache] sizeof(list) = ", (list == null) ? null : list.size(), ", limit = ", limit);
    	}
		// The limit goes to writeCache, so only part of the list may reach the preload cache. The
		// full cache write below takes no limit.
		AlbumCacher.writeCache(mContext, getCacheServiceID(), getCacheUID(), list, 7, 13, limit);		
    }

    @Override
    protected void onWriteFullCache(Context context, ArrayList<AlbumCollection> list) {
    	if (Constants.DEBUG) {
    		Log.d2(LOG_TAG, "[onWriteFullCache] sizeof(list) = ", (list != null) ? list.size() : null);
    	}
		AlbumCacher.writeCache(mContext, getCacheServiceID(), getCacheUID(), list, 6, 13);		
    }    

    
}
