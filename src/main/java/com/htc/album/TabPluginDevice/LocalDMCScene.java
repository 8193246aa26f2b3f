/*
 * Base scene for sending local photos to a DMC renderer, generic over its photo adapter.
 * createAdapter(Bundle) builds the collection from the bundle, delegates to the subclass's
 * createAdapter(collection, bundle), and seeds the adapter with the startup photo ID that
 * onLoadData read from the caller. setDataSource hands the adapter's photo IDs to the DLNA
 * manager. playItemAt records the content ID and index it requests, onItemInfoChanged uses them to
 * filter controller updates, and previous/next clear them.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.DMCBaseScene;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib3.medialinksharedmodule.medialinkhd.HtcDLNAServiceManager;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;

public abstract class LocalDMCScene<ADAPTER extends LocalPhotoDMCAdapter> extends DMCBaseScene<ADAPTER>
{

    public LocalDMCScene(Context context)
    {
        super(context);
    }

    protected abstract ADAPTER createAdapter(GalleryCollection newCollection, Bundle bundle);

    /**
     * Created and sized in onBindAdapter, cleared and dropped in onUnbindAdapter.
     */
    private SparseArray<String> mOutputTable = null;
    private int mTotalImages = -1;
    /**
     * Content ID and index of the last play request; null and -1 mean no pending request.
     */
    private String mPlayingContentID = null;
    private int mCurPlayingIndex = -1;
    /**
     * Set from the caller's photoId extra in onLoadData and passed to setStartupPhotoID; stays -1
     * unless launched from the gallery.
     */
    protected int mStartUpIndex = -1;

    @Override
    protected synchronized int getStartupIndex()
    {
        int result = -1;

        try {
            result = ((LocalPhotoDMCAdapter) mAdapter).getStartupIndex();
            // Fallback order is the adapter's index, then the intent's itemIndex, then
            // mPlayingIndex; e.g. adapter -1, no extra, mPlayingIndex 4 gives 4. Writing it back
            // keeps later calls consistent, and any exception gives -1.
            if(result < 0){
                result = (int) mSceneControl.activityIntent().getIntExtra("itemIndex", (int)mPlayingIndex);
            }

            mSceneControl.activityIntent().putExtra("itemIndex", result);
        } catch(Exception e){
            result = -1;
        }

        return result;
    }
    
    @Override
    protected ADAPTER createAdapter(Bundle bundle)
    {
        Activity activity = mSceneControl.activityReference();
        GalleryCollection newCollection = CollectionMaker.createCollection(activity, bundle);
        if (newCollection != null) {
            // The collection is saved only when launched from the gallery.
            if ( mFromGallery ) {
                newCollection.saveToPerference();
            }
            newCollection.setSupportedMediaTypes(1);
        } else {
            Log.d("LocalDMCScene", "[LocalDMCScene][createAdapter] newCollection = null");
        }
        // A null collection is still passed on to the subclass.
        ADAPTER photoAdapter = createAdapter(newCollection, bundle);
        photoAdapter.setStartupPhotoID(mStartUpIndex);
        return photoAdapter;
    }

    @Override
    public void onBindAdapter()
    {
        // The count is read before super.onBindAdapter so the table exists when the base binding
        // runs.
        mTotalImages = ((LocalPhotoDMCAdapter) mAdapter).getCount();
        if(mOutputTable != null){
            mOutputTable.clear();
        }
        mOutputTable = new SparseArray<String>(mTotalImages);
        
        super.onBindAdapter();
    }

    @Override
    protected void setDataSource(int selectedIndex)
    {
        mDLNAManager.setDataSource(((LocalPhotoDMCAdapter)mAdapter).getPhotoIDs(), selectedIndex);
    }

    @Override
    public void onUnbindAdapter()
    {
        if(mOutputTable != null){
            mOutputTable.clear();
        }
        mOutputTable = null;
        
        super.onUnbindAdapter();
    }
    
    @Override
    protected void playItemAt(int index)
    {
        GalleryMedia image = ((LocalPhotoDMCAdapter)mAdapter).getItem(index);
        if (null == image)
        {
            Log.w("LocalDMCScene", "[playItemAt] image is null index = " + index);
        }
        else
        {
            mPlayingContentID = String.valueOf(image.Id()); 
            mCurPlayingIndex = index;
            mDLNAManager.play(index);
            if (Constants.DEBUG)
                Log.d("LocalDMCScene", "[playItemAt] index = " + index );
        }
    }

    @Override
    public String onUpdateActionBarTitle()
    {
        String szTitle = "";
        try
        {
            // Any failure leaves the empty title.
            szTitle=((LocalPhotoDMCAdapter) mAdapter).getCollection().getDisplayName();
        }
        catch(Exception e)
        {
            // ignore, keep the empty title
        }
        
        return szTitle;
    }

    @Override
    protected void onLoadData(Intent caller, SharedPreferences pref, boolean fromGallery)
    {
        if (fromGallery)
        {
            mStartUpIndex = caller.getIntExtra("photoId", -1);
        }
    }

    @Override
    protected void onSaveData(SharedPreferences.Editor editor)
    {
        GalleryCollection collection = ((LocalPhotoDMCAdapter) mAdapter).getCollection();
        collection.saveToPerference();
    }

    @Override
    protected Bundle getFullFilmViewExtras() 
    {
        Bundle inValue = new Bundle();
        inValue.putInt("TEXTURE_MAX_COUNT", 36);
        inValue.putInt("CACHE_SET", 12);
        inValue.putInt("FULL_MEM_CAHCE_SIZE", 3);
        inValue.putInt("FULL_FILE_CAHCE_SIZE", 10);
        // Building the extras also calls loadData.
        loadData();
        return inValue;
    }
    
    @Override
    protected void onItemInfoChanged(HtcDLNAServiceManager.ControllerInfo ctlInfo)
    {
        boolean sameContentID = true;
        boolean samePlayingIndex = true;
        // When not playing, only pass the info on if content ID and playing index
        // match the item that was requested.
        long nTitleIndex = ctlInfo.getIndex();
        // The controller index is shifted down by one before comparing, e.g. 3 becomes 2.
        int playingIndex = (int)(nTitleIndex - 1);

        // A null recorded ID counts as a match.
        if(mPlayingContentID != null && !mPlayingContentID.equals(ctlInfo.getCurContentID()))
        {
            sameContentID = false;
        }
        
        if (-1 != mCurPlayingIndex)
        {
            if (playingIndex != mCurPlayingIndex)
            {
                samePlayingIndex = false;
            }
        }
        
        // Example: index 2 requested, controller reports index 5 (playingIndex 4) while not
        // playing, so the update is dropped.
        if (mDLNAManager.isPlaying() || nTitleIndex < 0)
        {
            super.onItemInfoChanged(ctlInfo);
        }
        else if (sameContentID && samePlayingIndex)
        {
            super.onItemInfoChanged(ctlInfo);
        }
    }
    
    @Override
    protected void onPlayPrevious()
    {
        mPlayingContentID = null;// PlayPrevious reset contentID
        mCurPlayingIndex = -1;
        super.onPlayPrevious();
    }

    @Override
    protected void onPlayNext()
    {
        mPlayingContentID = null;// PlayNext reset contentID
        mCurPlayingIndex = -1;
        super.onPlayNext();
    }
    
}
