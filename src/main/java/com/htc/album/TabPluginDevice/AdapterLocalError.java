/*
 * Error-state adapter that always reports zero items and returns null for every position. When no
 * collection manager is passed in, it builds its own and is then the only one that releases it and
 * registers or unregisters observers on it. A manager supplied by the caller is never released or
 * registered on here. One flag, set in the constructor, records which case applies.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.collection.CollectionManager;
import com.htc.sunny2.IMediaData;

public class AdapterLocalError extends ObserverAdapter {

    protected CollectionManager<? extends AlbumCollection> mCollectionManager = null;
    
    /**
     * True only when the constructor created the manager itself; it gates release and both
     * observer methods.
     */
    private boolean mIsSelfCreatedCollectionManager = false;
    
    public AdapterLocalError(Activity activity, Handler handler, int collectionType,
            int filter, Bundle externalParams,
            CollectionManager<? extends AlbumCollection> collectionManager) {
        super(activity, handler, collectionType, filter);

        if (null == collectionManager) {
            collectionManager = onNewCollectionManager(activity, externalParams);
            mIsSelfCreatedCollectionManager = true;
        }
        mCollectionManager = collectionManager;

        Log.d2("AdapterLocalError", "[AdapterLocalError] identity = ", getIdentity(), ", collectionManager = ",
                (mCollectionManager != null)? mCollectionManager.hashCode() : null,
                ", mIsSelfCreatedCollectionManager = ", mIsSelfCreatedCollectionManager);
    }

    /**
     * Called from the constructor when no manager is supplied; because it runs inside the
     * superclass constructor chain, an override cannot rely on its own subclass fields being
     * initialized yet.
     */
    protected CollectionManager<? extends AlbumCollection> onNewCollectionManager(Context context,
            Bundle externalParams) {
        return new AlbumsCollectionManager(context);
    }

    @Override
    public void onUnloadData() {
        // release the collection manager only if it was created here
        if (mIsSelfCreatedCollectionManager && null != mCollectionManager) {
            mCollectionManager.release();
        }
        super.onUnloadData();
    }
    
    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public IMediaData getItem(int position) {
        return null;
    }

    @Override
    public String getIdentity() {
        return "AdapterLocalError";
    }
    
    @Override
    public void registerObserver() {
        // only register observer when we created mCollectionManager for ourselves 
        if (mIsSelfCreatedCollectionManager) {
            // Base observers are registered before the manager listener, and unregisterObserver
            // undoes the two in reverse order.
            super.registerObserver();

            if (null != mCollectionManager) {
                mCollectionManager.registerOnCollectionChangeListener(this);
            }            
        }
    }
    
    @Override
    public void unregisterObserver() {
        if (mIsSelfCreatedCollectionManager) {
            if (null != mCollectionManager) {
                mCollectionManager.unRegisterOnCollectionChangeListener();
            }
            super.unregisterObserver();
        }
    }
}
