/*
 * Base scene that owns a MediaListAdapter built from the collection described by the scene bundle,
 * and keeps that adapter in step with the scene lifecycle. onNewAdapter replaces mAdapter by
 * building a collection through CollectionMaker and wrapping it with doCreateAdapter, which
 * subclasses may override. It then registers the scene for data-change notices and starts the
 * load. On resume and foreground the parent runs before the adapter, and on pause the adapter runs
 * before the parent. A renderer change launches the local DLNA controller for the item at that
 * position, and onCamera picks video mode from the adapter's counts.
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
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.opensense2.album.util.ImageManager;
import com.htc.sunny2.view.SView;

public abstract class CollectionBaseScene<VIEW extends SView> extends SceneLocalBase<VIEW, MediaListAdapter>
{
	@Override
	public void onSendToForeground(Bundle paramBundle)
	{
		// mAdapter can be null when no collection could be built.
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
		// The adapter pauses before the parent does, the reverse of the resume order.
		if (mAdapter != null) {
			mAdapter.onPause();
		}
		super.onPause();
	}
	
	@Override
	public void onNewAdapter(Bundle bundle) {
		super.onNewAdapter(bundle);
		// Any previous adapter is replaced; a null result leaves mAdapter null and skips the setup
		// below.
		mAdapter = createAdapter();
		if (mAdapter != null) {
			// Observer notification is enabled only when the subclass opts in through
			// enableObserverNotify().
			if (enableObserverNotify()) {
				mAdapter.enableObserverNotify();
			}
			mAdapter.setRefreshAdapterListener(getRefreshAdapterListener());
		}
	}
	
	private MediaListAdapter createAdapter() {
		final GalleryCollection c = CollectionMaker.createCollection(mSceneControl.activityReference(),mSceneBundle);
		// A null collection leaves the scene without an adapter, and later adapter calls are
		// skipped by their null checks.
		if (c == null)
		{
			Log.w("CollectionBaseScene", "[HTCAlbum][CollectionBaseScene2D][createAdapter]: collection is null, skip");
			return null;
		}
		MediaListAdapter adapter = doCreateAdapter(c);
		// The scene registers for data-change notices before the load starts.
		adapter.addSceneDataChangeNotify(this);
		adapter.onLoadData();
		return adapter;
	}
	
	protected MediaListAdapter doCreateAdapter(GalleryCollection collection) {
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
		// A missing or non-DLNA item stops here, so the parent handler is not called either.
		if (image == null || !image.supportDLNA()) return;
		// The collection is read before the parent's handler runs, and that reference is the one
		// passed to the controller launch.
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
			Log.d("CollectionBaseScene", "[HTCAlbum][CollectionBaseScene][onCamera]: skip");
			return;
		}
		
		// Video mode is on only with zero non-DRM images and at least one video. For example, 0
		// images and 2 videos gives true, and 1 image and 5 videos gives false. With no adapter or
		// no image list it stays false.
		boolean bVideo = false;
		MediaListAdapter adapter = mAdapter;
		if(adapter != null) {
			ImageManager.ImageListUber imageListUber = adapter.getImageListUber();
			if (imageListUber!=null)
				bVideo = imageListUber.getNonDrmImageCount()<=0 && imageListUber.getVideoCount() > 0;
		}
		Activity activity = mSceneControl.activityReference();
		AlbumLauncher.gotoCamera(activity, bVideo);
		
	}
	
	@Override
	protected CollectionManager<? extends AlbumCollection> getFragmentCollectionManager()
	{
		// Stays null until an adapter exists.
		CollectionManager<? extends AlbumCollection> collectionManager = null;
		if( mAdapter!=null ){ 
			collectionManager = mAdapter.getCollectionManager();
		}
		
		return collectionManager;
	}
}
