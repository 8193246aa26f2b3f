/*
 * Two-dimensional counterpart of the collection scene, built on the Zoe-player scene base, that
 * owns a MediaListAdapter for the collection described by the scene bundle. onNewAdapter gets a
 * collection from onCreateCollection and wraps it with createMediaListAdapter, and subclasses may
 * override both. It then registers the scene for change notices and starts the load. The adapter
 * resumes after the parent and pauses before it. A renderer change launches the local DLNA
 * controller for the chosen item, and onCamera decides between photo and video capture.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;

import com.htc.album.AlbumCommon.AlbumLauncher;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.DLNAHelper;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;

public abstract class CollectionBaseScene2D<VIEW> extends SceneLocalBase2DwithZoePlayer<VIEW, MediaListAdapter>
{

	@Override
	public void onSendToForeground(Bundle paramBundle)
	{
		// mAdapter may be null if no collection was built.
		super.onSendToForeground(paramBundle);
		if (mAdapter != null) {
			mAdapter.onResume();
		}
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		if (mAdapter != null) {
			mAdapter.onResume();
		}
	}
	
	@Override
	public void onPause()
	{
		// The adapter pauses before the parent, the reverse of the resume order.
		if (mAdapter != null) {
			mAdapter.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onNewAdapter(Bundle bundle) {
		super.onNewAdapter(bundle);
		// This replaces any earlier adapter; a null result skips listener and observer setup.
		mAdapter = createAdapter();
		if (mAdapter != null) {
			// Observer notification is opt-in through enableObserverNotify().
			if (enableObserverNotify()) {
				mAdapter.enableObserverNotify();
			}
			mAdapter.setRefreshAdapterListener(getRefreshAdapterListener());
		}
	}
	
	/**
	 * Subclasses can supply another collection; returning null makes createAdapter log a warning
	 * and return no adapter.
	 */
	protected GalleryCollection onCreateCollection() {
		return CollectionMaker.createCollection(mSceneControl.activityReference(),mSceneBundle);
	}
	
	private MediaListAdapter createAdapter()
	{
		if(Constants.DEBUG) Log.d2("CollectionBaseScene2D", "[CollectionBaseScene2D][createAdapter]");
		GalleryCollection c = onCreateCollection();
		if (c == null)
		{
			Log.w("CollectionBaseScene2D", "[HTCAlbum][CollectionBaseScene2D][createAdapter]: collection is null, skip");
			return null;
		}
		MediaListAdapter adapter = createMediaListAdapter(c);
		// The scene is registered for change notices before loading begins.
		adapter.addSceneDataChangeNotify(this);
		adapter.onLoadData();
		return adapter;
	}
	
	protected MediaListAdapter createMediaListAdapter(GalleryCollection collection) {
		return new MediaListAdapter(mSceneControl.activityReference(), getHandler(), collection, mSceneBundle);
	}
	
	@Override
	protected void onDMRChanged(String renderer, int position)
	{
		if (mAdapter == null || mSceneControl == null) return;
		Activity activity = mSceneControl.activityReference();
		if (activity == null) return;
		MediaListAdapter adapter = mAdapter;
		GalleryMedia image = adapter.getItem(position);
		// Stops for a missing item or one without DLNA support, so the parent handler is skipped
		// as well.
		if (image == null || !image.supportDLNA()) return;
		// The collection is captured before the parent handler runs and is passed unchanged to
		// doLaunchDMC.
		GalleryCollection priorCollection = adapter.getCollection();
		super.onDMRChanged(renderer, position);
		doLaunchDMC(activity, renderer, image, priorCollection);
	}
	
	protected void doLaunchDMC(Activity activity, String renderer, GalleryMedia image, GalleryCollection collection) {
		DLNAHelper.doLaunchLocalDMC(activity, 
									renderer, 
									image,
									collection, 
									isForwardActivityResultToDMC(),
									onDMCCusomizeBundle());
	}
	
	protected void onCamera()
	{
		if (mSceneControl == null || mSceneControl.activityReference() == null) {
			Log.d("CollectionBaseScene2D", "[HTCAlbum][CollectionBaseScene2D][onCamera]: skip");
			return;
		}
		
		Activity activity = mSceneControl.activityReference();
		// True only when there are no non-DRM images and at least one video. For example, 0 images
		// and 3 videos opens video capture, while 2 images and 3 videos does not. With no adapter
		// or list the value stays false.
		boolean bVideo = false;
		MediaListAdapter adapter = mAdapter;
		if(adapter != null) {
			ImageManager.ImageListUber imageListUber = adapter.getImageListUber();
			if (imageListUber!=null)
				bVideo = imageListUber.getNonDrmImageCount()<=0 && imageListUber.getVideoCount() > 0;
		}
		AlbumLauncher.gotoCamera(activity, bVideo);
		
	}
	
	@Override
	protected CollectionManager<? extends AlbumCollection> getFragmentCollectionManager()
	{
		// Null until onNewAdapter has produced an adapter.
		CollectionManager<? extends AlbumCollection> collectionManager = null;
		if( mAdapter!=null ){ 
			collectionManager = mAdapter.getCollectionManager();
		}
		
		return collectionManager;
	}
}
