/*
 * Keeps two intent extras in step before the base activity starts: a parcelable gallery collection
 * under "collection_info" and its raw collection data under "collection_data". Whichever of the
 * two arrives, the other is derived from it and written back into the same intent. The
 * collection's type, source type and id are then copied into three more extras. Only after this
 * does super.onCreate run. The remaining overrides return fixed values that opt this screen into
 * the file-operation, reload and rotation listeners and into data posting.
 */
package com.htc.album.TabPluginDevice;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.TabPluginDLNA.ActivityMediaOutputBase;
import com.htc.album.helper.CollectionMaker;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.lib1.mediamanager.Collection;

public class ActivityMainLocalThumbnail extends ActivityMediaOutputBase {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // With a null intent nothing is written, and the base onCreate still runs.
        if (null != intent){
            GalleryCollection folderCollection = (GalleryCollection) intent.getParcelableExtra("collection_info");
            if (null != folderCollection ) {
                // Put collection data to intent for UI plugin
                Collection collection = folderCollection.getData();
                if (null != collection ) {
                    Log.d2("ActivityMainLocalThumbnail", "Put collection for ui plugin");
                    intent.putExtra("collection_data", collection);
                }
            }
            else {
                // Parcelable collection data from UI plugin
                Collection collection = intent.getParcelableExtra("collection_data");
                if ( null != collection ) {
                    // Reached only when no gallery collection was passed; the rebuilt one is also
                    // stored back, so later reads of "collection_info" find it.
                    folderCollection = CollectionMaker.makeCollection(this, collection );
                    intent.putExtra("collection_info", folderCollection);
                }
            }
            // Still null when neither extra was present, and then no type, source type or id
            // extras are added.
            if(null != folderCollection){
                updateCollectionDataToIntent(folderCollection, intent);
            }
        }
        
        // Must stay after the intent edits, so that any reading of the intent during or after base
        // creation sees the added extras.
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public Fragment fragmentFactory(String cate) {
        // The category argument is ignored; each call builds a new fragment.
        return new FragmentMainLocalThumbnail();
    }
    
    @Override
    protected boolean requestRegisterFileOperationListener(){    
        return true;
    }

    private void updateCollectionDataToIntent(GalleryCollection collection, Intent intent) {
        if ( null != collection  && null != intent) {
            intent.putExtra("collection_type", collection.getType());
            intent.putExtra("collection_source_type", collection.getSourceType());
            intent.putExtra("collection_id", collection.getId());
        }
    }

    @Override
    public boolean enablePostDataToShoebox(){
        return true;
    }
    
    @Override
    protected boolean enableRegisterReloadListener() {
        return true;
    }
    
    @Override
    protected boolean enableRegisterImageRotatedListener(){
        return true;
    }

}
