/*
 * Owns a collection manager that the subclass builds, and keeps it in step with media changes.
 * onCreate asks onNewCollectionManager for the manager and then registers a content observer and
 * the manager's change listener. onDestroy detaches both and releases the manager before the
 * superclass tears down. Content changes, collection changes and reload codes with the lowest bit
 * set all mark the manager dirty first. The first two then ask the content view to dispatch a data
 * change, so any reload that follows sees the manager already dirty.
 */
package com.htc.album.TabPluginDevice;

import android.content.Context;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.MediaObserver;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.album.modules.collection.IFragmentCollectionManager;
import com.htc.lib1.mediamanager.MediaManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;

abstract public class FragmentCollectionManagerBase
        extends FragmentMainLocalBase
        implements MediaObserver.IContentObserverCallback,
        IFragmentCollectionManager,
        MediaManager.onCollectionChangeListener
{
    /**
     * Created in onCreate by the subclass. It may be null if the subclass returns null, and every
     * use in this class checks for that.
     */
    protected CollectionManager<? extends AlbumCollection> mCollectionManager = null;
    /**
     * Null before registration and after unregistration. registerObserver relies on this to avoid
     * creating a second content observer.
     */
    private MediaObserver mMediaObserver = null;
    // region override Fragment interface
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Must run before registerObserver. Otherwise the manager would still be null there, and
        // no collection change listener would be attached.
        mCollectionManager = onNewCollectionManager(getActivity());
        Log.d2("FragmentMainMCMInterface", "[MMFlow][FragmentCollectionManagerBase][onCreate] collectionManager = ", mCollectionManager==null?null:mCollectionManager.hashCode());
        registerObserver();

    }

    // region override IFragmentCollectionManager interface

    public CollectionManager<? extends AlbumCollection> getCollectionManager()
    {
        return mCollectionManager;
    }

    /**
     * Called from onCreate with the hosting activity as the context. Each subclass returns the
     * manager type its scene needs.
     */
    public abstract CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context);

    // endregion override IFragmentCollectionManager interface

    @Override
    public void onDestroy()
    {
        // The observers are detached and the manager released before the superclass runs its own
        // teardown.
        unregisterObserver();
        Log.d2("FragmentMainMCMInterface", "[MMFlow][FragmentCollectionManagerBase][onDestroy] collectionManager = ", mCollectionManager==null?null:mCollectionManager.hashCode());
        super.onDestroy();
    }

    public boolean isFragmentControlDataChange() { return true; }

    // endregion override Fragment interface

    // region for Media Observer(MediaObserver, Collection Manager)
    protected void registerObserver()
    {
        // The content observer is registered with the handler from getHandler, and this fragment
        // is its callback.
        if(mMediaObserver == null) {
            // only create media content observer when needed
            mMediaObserver = MediaObserver.registerContentObserverHelper(getActivity(), getHandler(), this);

        }       
        if (mCollectionManager != null)
        {
            // Routes collection changes to onCollectionChange below.
            mCollectionManager.registerOnCollectionChangeListener(this);
        }
        Log.d2("FragmentMainMCMInterface", "[FragmentCollectionManagerBase][registerObserver]");
    }

    protected void unregisterObserver()
    {
        if (mCollectionManager != null)
        {
            mCollectionManager.unRegisterOnCollectionChangeListener();
            // Releasing here ties the manager's lifetime to the registration that onDestroy ends.
            mCollectionManager.release();
        }
        if (mMediaObserver != null)
        {
            MediaObserver.unregisterContentObserverHelper(getActivity(), mMediaObserver);
            // Reset so that a later registerObserver creates a fresh observer instead of skipping
            // creation.
            mMediaObserver = null;
        }
        Log.d2("FragmentMainMCMInterface", "[FragmentCollectionManagerBase][unregisterObserver]");
    }
    // endregion for Media Observer(MediaObserver, Collection Manager)

    // region MediaObserver.IContentObserverCallback
    @Override
    public void onChange(boolean self)
    {
        // setDirty must be called before onDataChange
        if (mCollectionManager != null)
        {
            mCollectionManager.setDirty();
        }
        // The view is read into a local once, so the null check and the dispatch use the same
        // view.
        SunnyContainerView containerView = mContentView;
        Log.d2("FragmentMainMCMInterface", "[onChange][FragmentCollectionManagerBase -> dispatchOnChange] collectionManager = ", mCollectionManager==null?null:mCollectionManager.hashCode(), ", isNull(containerView) = ", (containerView == null));
        if (containerView != null)
        {
            /**
             * dispatch DATA_CHANGED notification
             */
            containerView.dispatchOnDataChange(null);
        }
    }

    /**
     * Marks the manager dirty only when the lowest bit of notifyCode is set. For example, 3
     * (binary 11) marks it and 2 (binary 10) does not. The call is always forwarded to the
     * superclass.
     */
    @Override
    public void onNotifyReload(int notifyCode, Bundle reasonData)
    {
        // bit 1 marks a data change
        if ((notifyCode & 1) != 0)
        {
            CollectionManager<? extends AlbumCollection> collectionManager = getCollectionManager();
            if (collectionManager != null)
            {
                collectionManager.setDirty();
                if(Constants.DEBUG)
                {
                    Log.d2("FragmentMainMCMInterface", "[HTCAlbum][FragmentCollectionManagerBase][onNotifyReload] set collectionManager dirty");
                }
            }
        }

        // Runs after setDirty, so the superclass handles the reload with the manager already
        // marked dirty.
        super.onNotifyReload(notifyCode, reasonData);
    }
    // endregion MediaObserver.IContentObserverCallback

    // region for MediaManager.onCollectionChangeListener
    @Override
    public void onCollectionChange()
    {
    	// setDirty must be called before onDataChange
        if (mCollectionManager != null)
        {
            // Same order as onChange: the dirty flag is set first, then the data change is
            // dispatched.
            mCollectionManager.setDirty();
        }
        // Read once into a local, as in onChange, so the check and the dispatch see the same view.
        SunnyContainerView containerView = mContentView;
        Log.d2("FragmentMainMCMInterface", "[onCollectionChange][FragmentCollectionManagerBase -> dispatchOnCollectionChange] collectionManager = ", mCollectionManager==null?null:mCollectionManager.hashCode(), ", isNull(containerView) = ", (containerView == null));
        if (containerView != null)
        {
            /**
             * dispatch DATA_CHANGED notification
             */
            containerView.dispatchOnDataChange(null);
        }
    }
    // endregion for MediaManager.onCollectionChangeListener
}
