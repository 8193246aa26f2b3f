/*
 * Activity for a location tier that fills in the launching intent before the base activity is
 * created. A collection may arrive as a GalleryCollection under collection_info or as raw
 * Collection data under collection_data. onCreate derives whichever of the two is missing, then
 * writes the collection's type, source type and id as separate extras. The fragment factory always
 * returns a new TabFragmentLocationTier.
 */
package com.htc.album.TabPluginDevice.location;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

public class ActivityMainLocationTier extends ActivityMediaOutputBase
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Intent intent = getIntent();
        if(intent != null){
            Collection collectionData = null;

            // collection_info takes precedence: when it is present, collection_data is overwritten
            // only if the GalleryCollection holds data, and collection_data is never used to
            // rebuild it.
            GalleryCollection collection = intent.getParcelableExtra("collection_info");
            if(collection != null){
                collectionData = collection.getData();
                if(collectionData != null){
                    Log.d2("ActivityMainLocationTier","Put collection for ui plugin");
                    intent.putExtra("collection_data", collectionData);
                }
            }else{
                // Example: an intent carrying only collection_data gets a GalleryCollection built
                // from that data and stored back under collection_info.
                collectionData = intent.getParcelableExtra("collection_data");
                if(collectionData != null){
                    collection = CollectionMaker.makeCollection(this, collectionData);
                    intent.putExtra("collection_info", collection);
                }
            }

            // Runs for either source; when neither extra is present, the intent is left unchanged.
            if(collection != null)
                updateCollectionDataToIntent(collection, intent);
        }

        // Called after the intent is filled in, so any extras the base class reads during creation
        // are already present.
        super.onCreate(savedInstanceState);
    }

    @Override
    public Fragment fragmentFactory(String mSceneID) {
        return new TabFragmentLocationTier();
    }

    private void updateCollectionDataToIntent(GalleryCollection collection, Intent intent){
        if(collection != null && intent != null){
            String type = collection.getType();
            intent.putExtra("collection_type", type);
            intent.putExtra("collection_source_type", collection.getSourceType());
            intent.putExtra("collection_id", collection.getId());
        }
    }

    @Override
    protected boolean requestRegisterFileOperationListener() {
        return true;
    }

    @Override
    protected boolean enableRegisterImageRotatedListener() {
        return true;
    }
}
