/*
 * Refreshes an adapter through one queued handler message, 5007, which
 * SceneLocalCommonBase.onMessage handles. On resume or when sent to the foreground, an
 * ObserverAdapter gets this scene's handler and this scene as its refresh listener. If it reports
 * changed data, a forced refresh is posted, and then its change notifications are switched on.
 * Pause and going to the background switch notifications off before the superclass runs. Broadcast
 * updates and media-scan completion post refreshes that are not forced.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IRefreshAdapterListener;
import com.htc.sunny2.view.SView;

/**
 * Scene base class for local scenes whose adapter may observe data changes.
 */
public abstract class SceneLocalBase<VIEW extends SView, ADAPTER extends SceneAdapter> extends SceneLocalCommonBase<VIEW, ADAPTER> implements IRefreshAdapterListener
{
	//
	// Helper
	//

	protected void checkAdapterDataSetChange()
	{
		// Adapters that are not an ObserverAdapter skip both the change check and the listener
		// wiring.
		if (null != mAdapter && (mAdapter instanceof ObserverAdapter))
		{
			ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
			// The handler and listener are set before the dirty flag is read, so the adapter can
			// call back into this scene from then on.
			adapter2.setHandler(getHandler());
			adapter2.setRefreshAdapterListener(getRefreshAdapterListener());
			boolean isDataChanged = adapter2.isObservedDataChange();
			Log.d("SceneLocalBase", "[HTCAlbum][SceneLocalBase][checkAdapterDataSetChange]: dirty: " + isDataChanged);
			// The refresh passes Boolean true as its object, and onMessage reads that as a forced
			// update. The refresh therefore runs even while the scene is not resumed, not in the
			// foreground, or still loading.
			if (isDataChanged)
			{
				// Start refresh adapter.
				onStartRefreshAdapter(4, true, 0);
			}
		}
	}

	//
	// IRefreshAdapterListener
	//

	protected final IRefreshAdapterListener getRefreshAdapterListener()
	{
		return this;
	}

	@Override
	public void onStartRefreshAdapter(int nRefreshType, Object obj, int delayTime)
	{
		// nRefreshType is only logged here; just obj and delayTime travel with the message.
		Log.d2("SceneLocalBase", "onStartRefreshAdapter:", sceneIdentity()," type:",nRefreshType," delayTime:",delayTime," obj:",obj);
		// 5007: refresh current adapter message
		onRemoveMessage(5007);
		// Removing before posting keeps at most one refresh queued. A second call within the delay
		// replaces the first and restarts the timer.
		onPostMessage(5007, obj, delayTime);
	}

	@Override
	public void onStopRefreshAdapter()
	{
		onRemoveMessage(5007);
	}

	//
	// Notify observer
	//

	protected boolean enableObserverNotify()
	{
		return true;
	}

	//
	// Override Scene functions : state change
	//

	@Override
	public void onResume()
	{
		super.onResume();
		// Check data changed.
		checkAdapterDataSetChange();
		// Notifications turn on only after the pending-change check, and only while
		// enableObserverNotify() returns true, which subclasses can override.
		if (enableObserverNotify() && (mAdapter instanceof ObserverAdapter))
		{
			ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
			adapter2.enableObserverNotify();
		}
	}

	@Override
	public void onPause()
	{
		// Stop monitor data changed.
		if (mAdapter instanceof ObserverAdapter)
		{
			ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
			adapter2.disableObserverNotify();
		}
		super.onPause();
	}

	@Override
	public void onSendToForeground(android.os.Bundle bundle)
	{
		super.onSendToForeground(bundle);
		// Check data changed.
		checkAdapterDataSetChange();
		if (enableObserverNotify() && (mAdapter instanceof ObserverAdapter))
		{
			ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
			adapter2.enableObserverNotify();
		}
	}

	@Override
	public void onSendToBackground(android.os.Bundle bundle)
	{
		// Stop monitor data changed.
		if (mAdapter instanceof ObserverAdapter)
		{
			ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
			adapter2.disableObserverNotify();
		}
		super.onSendToBackground(bundle);
	}

	public void gotoFragment(android.os.Bundle bundle, String szIdentity, boolean isForceClose)
	{
		// When there is no scene control, the request is dropped silently.
		if(mSceneControl != null)
		  mSceneControl.gotoFragment(bundle, szIdentity, isForceClose);
	}
	
	//
    // Override Scene broadcast functions
    //
    @Override
    public boolean enableBroadcastReceiver()
    {
    	return true;
    }

    @Override
	public void onExtBroadcastUpdate(Intent intent)
	{				
		// broadcast update. refresh adapter
		Log.d("SceneLocalBase","[HTCAlbum][SceneLocalBase][onExtBroadcastUpdate]");
		// A null object means not forced, so the refresh is skipped unless the scene is resumed,
		// in the foreground and not already loading.
		onStartRefreshAdapter(1, null, 0);
	}
    
	@Override
	public boolean onBroadcastMediaScanFinished(Context context, Intent intent)
	{
		onStartRefreshAdapter(0, null, 0);
        return false;
	}
}
