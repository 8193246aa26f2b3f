/*
 * Provides the same observer-driven refresh as SceneLocalBase, for scenes whose view type is
 * unconstrained, and adds an action-bar progress indicator that follows adapter loading. Binding
 * the adapter sets mIsAdapterBound, which gates every indicator change. Resume and foreground both
 * re-sync the indicator with the adapter's current loading state, and pause hides it. Loading
 * updates from onNotifyUpdating are mirrored into the indicator. It also resolves an adapter
 * position to a GalleryMedia and forwards navigation to the scene control.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.TabPluginDLNA.ActivityMainExpandBrowser;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.IActionBarControl;
import com.htc.sunny2.frameworks.base.interfaces.IRefreshAdapterListener;
import com.htc.sunny2.frameworks.base.interfaces.ISunnyActionBar;

/**
 * Scene base class for local 2D scenes whose adapter may observe data changes.
 */
public abstract class SceneLocalBase2D<VIEW, ADAPTER extends SceneAdapter> extends SceneLocalCommonBase<VIEW, ADAPTER> implements IRefreshAdapterListener
{
	//
	// Members
	//
    boolean mIsAdapterBound = false;

	//
	// Helper
	//

	protected void checkAdapterDataSetChange()
	{
		if (null != mAdapter && (mAdapter instanceof ObserverAdapter))
		{
			ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
			adapter2.setHandler(getHandler());
			adapter2.setRefreshAdapterListener(getRefreshAdapterListener());
			boolean isDataChanged = adapter2.isObservedDataChange();
			Log.d("SceneLocalBase2D", "[HTCAlbum][SceneLocalBase2D][checkAdapterDataSetChange]: dirty: " + isDataChanged);
			// Passing Boolean true makes onMessage treat the refresh as forced, which bypasses the
			// resume, foreground and in-progress checks.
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

    //
    // Override functions : Bind data
    //

	@Override
	public void onBindAdapter()
	{
		super.onBindAdapter();
		// Setting the flag after super.onBindAdapter() means any indicator update made during the
		// superclass bind is still ignored.
		mIsAdapterBound = true; // we have done adapter binding in this lifecycle
        if(CustFeatureItem.enableChinaSenseCustomization())
        { 
            invalidateControlBars();
        }
	}

	@Override
	public void onStartRefreshAdapter(int nRefreshType, Object obj, int delayTime)
	{
		Log.d2("SceneLocalBase2D", "onStartRefreshAdapter:", sceneIdentity()," type:",nRefreshType," delayTime:",delayTime," obj:",obj);
		// 5007: refresh current adapter message
		onRemoveMessage(5007);
		// Cancelling first collapses repeated requests into one pending refresh, which runs after
		// the latest delay.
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
		if (enableObserverNotify() && (mAdapter instanceof ObserverAdapter))
		{
			ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
			adapter2.enableObserverNotify();
		}
		// onPause hid the indicator, so resume shows it again if a load is still running or has
		// started meanwhile.
		boolean bIsLoading = mAdapter.isLoadingInProgress();
		showProgressLoading(bIsLoading);
	}

	@Override
	public void onPause()
	{
		// The indicator is hidden before observers are disabled and the superclass pauses.
		showProgressLoading(false);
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
		// This is the same re-sync as in onResume, because onPause or background handling may have
		// left the indicator out of step.
		boolean bIsLoading = mAdapter.isLoadingInProgress();
		showProgressLoading(bIsLoading);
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

	public void gotoScene(Bundle bundle, String szIdentity, boolean isForceClose)
	{
		// A null bundle is replaced with an empty one, so gotoScene on the scene control always
		// gets a Bundle.
		if (bundle == null)
		    bundle = new Bundle ();

		mSceneControl.gotoScene (bundle, szIdentity, isForceClose);
	}

	public void gotoFragment(android.os.Bundle bundle, String szIdentity, boolean isForceClose)
	{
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

    public GalleryMedia getMediaAt(int pos)
	{
		// Negative positions and a missing adapter return null without querying the adapter.
		if(null != mAdapter && pos >= 0)
		{
			Object obj = mAdapter.getItem(pos);
			if(obj instanceof GalleryMedia)
			{
				return (GalleryMedia)obj;
			}
			else if(obj instanceof AlbumCollection)
			{
			    // An album entry resolves to its cover media; any other item type falls through to
			    // null.
			    return ((AlbumCollection)obj).getCover();
			}
		}
		return null;
	}
    
    //
	// Launch remote
	//

	protected void launchDMS(Activity activity)
	{
		ActivityMainExpandBrowser.launchDMS(activity);
	}
	
    //
    // Override Scene broadcast functions
    //
	@Override
	public void onExtBroadcastUpdate(Intent intent)
	{				
		// broadcast update. refresh adapter
		Log.d("SceneLocalBase2D","[HTCAlbum][SceneLocalBase2D][onExtBroadcastUpdate]");
		onStartRefreshAdapter(1, null, 0);
	}
	
	@Override
	public boolean onBroadcastMediaScanFinished(Context context, Intent intent)
	{
		// A null object gives a refresh that is not forced, so the scene must be resumed, in the
		// foreground and idle for it to reload.
		onStartRefreshAdapter(0, null, 0);
        return false;
	}

    @Override
	public void onNotifyUpdating(boolean isLoading)
	{
		super.onNotifyUpdating(isLoading);
		// The indicator is updated after the superclass has processed the same loading state.
		showProgressLoading(isLoading);
	}

	public void showProgressLoading(boolean bShow)
	{
		if(mIsAdapterBound)
		{
			Activity activity = mSceneControl.activityReference();
			// The action bar is reached only through an activity that implements
			// IActionBarControl; otherwise, or when it has no action bar, the call does nothing.
			if(activity instanceof IActionBarControl)
			{
				ISunnyActionBar actionBar = ((IActionBarControl)activity).actionBar();
				if(actionBar != null)
				{
					// For example, true gives View.VISIBLE. False gives View.GONE, which hides the
					// indicator and takes it out of layout rather than leaving blank space.
					if(bShow)
				  	    actionBar.setProgressVisibility(View.VISIBLE); 
				  	else
				  	    actionBar.setProgressVisibility(View.GONE);
				}
			}
		}
	}

}
