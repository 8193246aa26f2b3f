/*
 * Decides when a local scene's adapter actually reloads. Message 5007 and onNotifyReload both
 * reach onRefreshAdapter. It marks an ObserverAdapter's observed data as changed, then asks
 * onHandleRefreshAdapter whether to reload. A refresh that is not forced needs a lifecycle value
 * below 4, a foreground scene and an idle adapter. A forced one skips those checks and reloads
 * even mid-load. The reload hands the adapter an intermediate data bundle: either the supplied one
 * or the adapter's current one.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Bundle;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.base.adapters.SceneAdapter;
import com.htc.sunny2.frameworks.base.interfaces.ISceneDisplayControl;
import com.htc.sunny2.scene.GalleryBaseScene;

/**
 * SceneLocalCommonBase
 * Common base class for local scenes backed by a SceneAdapter
 */
public abstract class SceneLocalCommonBase<VIEW, ADAPTER extends SceneAdapter> extends GalleryBaseScene<VIEW, ADAPTER> {

    //
    // Message process
    //

    @Override
    public boolean onMessage(Message msg)
    {
        boolean bValue = false;
        final ISceneDisplayControl sceneControl = mSceneControl;
        // With no scene control, or a lifecycle value of 7, every message is left unhandled and
        // returns false. That includes messages that would otherwise go to the superclass.
        if(null != sceneControl && 7 != sceneControl.activityLifeCycle())
        {
            switch(msg.what)
            {
                // refresh current adapter
                case 5007:
                {
                    boolean bForceUpdate = false;
                    // Only a Boolean payload can force an update. For example,
                    // onStartRefreshAdapter(4, true, 0) gives Boolean.TRUE, so the refresh is
                    // forced. A Bundle payload is not forced but is handed on as the reload
                    // bundle.
                    if(msg.obj instanceof Boolean)
                    {
                        bForceUpdate = ((Boolean)msg.obj).booleanValue();
                    }
                    onRefreshAdapter(bForceUpdate, msg.obj);
                    bValue = true;
                    break;
                }
                default:
                    bValue = super.onMessage(msg);
                    break;
            }
        }
        return bValue;
    }


    private void onRefreshAdapter(boolean bForceUpdate, Object obj)
    {
        Bundle bundle = null;
        if(obj instanceof Bundle)
        {
            bundle = (Bundle)obj;
        }
        if(mAdapter instanceof ObserverAdapter)
        {
            ObserverAdapter adapter2 = (ObserverAdapter)mAdapter;
            // The changed flag is set before the reload decision, so it stays set even when the
            // reload is skipped.
            adapter2.setObservedDataChange();
        }
        onHandleRefreshAdapter(bForceUpdate, bundle);
    }

    protected boolean onHandleRefreshAdapter(boolean bForceUpdate, Bundle bundle)
    {
        // Returns true only when a reload bundle was actually handed to the adapter. A missing
        // scene control or any skip condition returns false.
        boolean bLoad = false;

        final ISceneDisplayControl sceneControl = mSceneControl;
        if(null != sceneControl)
        {
            if(!bForceUpdate)
            {
                // check resume state
                if(sceneControl.activityLifeCycle() >= 4)
                {
                    Log.w("SceneLocalCommonBase", "[HTCAlbum][SceneLocalCommonBase][onHandleRefreshAdapter]: skip not resume: " + sceneIdentity());
                    return bLoad;
                }
                // check foreground
                if(!isSecureSendToForeground())
                {
                    Log.w("SceneLocalCommonBase", "[HTCAlbum][SceneLocalCommonBase][onHandleRefreshAdapter]: skip not fore: " + sceneIdentity());
                    return bLoad;
                }
            }
            if(null != mAdapter)
            {
                // a forced refresh loads even while the adapter is still loading
                if(!bForceUpdate && mAdapter.isLoadingInProgress())
                {
                    Log.w("SceneLocalCommonBase", "[HTCAlbum][SceneLocalCommonBase][onHandleRefreshAdapter]: skip in progress: : " + sceneIdentity());
                }
                else
                {
                    Log.d2("SceneLocalCommonBase", "[HTCAlbum][SceneLocalCommonBase][onHandleRefreshAdapter]: reload: ", sceneIdentity(), ", bForceUpdate = ", bForceUpdate);
                    // Without a supplied bundle, the adapter's own current data bundle is
                    // re-applied.
                    mAdapter.setIntermediateDataBundle(null == bundle ? mAdapter.getDataBundle() : bundle);
                    bLoad = true;
                }
            }
        }
        return bLoad;
    }

    @Override
    public final void onNotifyReload(int category, Bundle bundle)
    {
        final ISceneDisplayControl sceneControl = mSceneControl;
        if(null != sceneControl)
        {
            final Activity activity = mSceneControl.activityReference();
            if(null != activity)
            {
                boolean bForceUpdate = false;
                // if receiver is resumed, we can force update.
                int activityHash = activity.hashCode();
                // Both bits 1 and 2 must be set and a bundle must be present. Category 3
                // qualifies; 1 or 2 alone never forces.
                if(((category & 1) != 0) && bundle != null && (category & 2) != 0)
                {
                    // check the sender hashcode is the same with ours.
                    bForceUpdate = (isSecureSendToForeground() && activityHash == bundle.getInt("key_local_broadcast_sender_id") && sceneControl.activityLifeCycle() == 3);
                }
                if(Constants.DEBUG)
                {
                    Log.d2("SceneLocalCommonBase", "[HTCAlbum][SceneLocalCommonBase][onNotifyReload]: ", sceneIdentity(), " : ", activityHash, " : ", bForceUpdate);
                }
                // Any queued delayed refresh is cancelled, so this immediate refresh replaces it
                // rather than running twice.
                onRemoveMessage(5007);
                // This is a direct call, not a posted message, so the lifecycle-7 guard in
                // onMessage does not apply here.
                onRefreshAdapter(bForceUpdate, null);
            }
        }
    }

}
