/*
 * Media list adapter for a zoe collection, with two paths. For a version-two collection, the photo
 * count and cover index come from a retriever that reads the first item's display file; they are
 * kept in fields and reloaded after notifyDataSetChanged marks them dirty. For other zoe
 * collections, the base count is used and the cover is the first item flagged as a cover. A
 * collection that is not a zoe collection gives zero items and cover 0.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.os.Handler;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.helper.ZoeInfoRetriever;
import com.htc.album.modules.collection.GalleryCollection;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;
import com.htc.sunny2.IMediaData;

public class AdapterZoePhoto extends MediaListAdapter {

    /**
     * Both fields are -1 until loaded; -1 is reported as 0 by getCount and getCoverIndex and
     * triggers another load on the next call.
     */
    private int mZoePhotoCount = -1;
    private int mCoverIndex = -1;
    /**
     * Set by notifyDataSetChanged and cleared at the end of each loadZoeInfo, so the retriever
     * reruns at most once per change.
     */
    private boolean mIsDirty = false;

    public AdapterZoePhoto(Activity activity, Handler handler, GalleryCollection collection){
        super(activity, handler, collection, false, true);
    }
    
    @Override
    public String getIdentity() {
        return "AdapterZoePhoto";
    }

    @Override
    public int getCount() {
        if(mCollection instanceof ZoeCollection) {
            if(((ZoeCollection)mCollection).getIsZoeV2())
            {
                if(mZoePhotoCount < 0 || mIsDirty) {
                    loadZoeInfo();
                }                
                return mZoePhotoCount < 0 ? 0 : mZoePhotoCount;
            }
            return super.getCount();
        }        
               
        return 0;
    }
    
    @Override
    public GalleryMedia getItem(int position) {
        // When the base returns null for a position, the first item is returned instead, so a
        // version-two count larger than the base list still yields an image.
        GalleryMedia image = super.getItem(position);
        if (image == null) {
            image = super.getItem(0);
        }
        return image;
    }
    
    public int getCoverIndex() {
        if (mCollection instanceof ZoeCollection) {
            if (((ZoeCollection)mCollection).getIsZoeV2()) {
                if(mZoePhotoCount < 0 || mIsDirty) {
                    loadZoeInfo();
                }
                return mCoverIndex < 0 ? 0 : mCoverIndex;
            }
            else if (mCoverIndex < 0) {
                // The scan runs only while no cover has been found; if none is flagged, each later
                // call scans again and 0 is returned.
                for (int i=0; i<getCount(); i++) {
                    GalleryMedia image = (GalleryMedia)getItem(i);
                    if (image != null && image.isZoeCover()) {
                        mCoverIndex = i;
                        break;
                    }
                }
            }
            return mCoverIndex < 0 ? 0 : mCoverIndex;
        } else {
            return 0;
        }
    }
    
    private void loadZoeInfo() {
        if(mCollection instanceof ZoeCollection) {
            if (((ZoeCollection)mCollection).getIsZoeV2()) {
                // Reads the first item's file; the retriever is released right after both values
                // are taken.
                IMediaData mediaData = getItem(0);
                
                if(mediaData != null) {
                    ZoeInfoRetriever zir = new ZoeInfoRetriever();
                    zir.setDataSource(mediaData.getDisplayImageFilePath());
                    mZoePhotoCount = zir.getPhotoCount();
                    mCoverIndex = zir.getCoverIndex();
                    zir.release();
                } else {
                    if (Constants.DEBUG) {
                        Log.w("AdapterZoePhoto", "[HtcAlbum][AdapterZoePhoto][loadZoeInfo] mediaData is null");
                    }
                    // Resetting to -1 makes the next getCount or getCoverIndex call try the load
                    // again.
                    mZoePhotoCount = -1;
                    mCoverIndex = -1;
                }
            }
        }
        
        // Cleared even for collections that are not version two and after a failed load.
        mIsDirty = false;
    }
    
    @Override
    public void notifyDataSetChanged() {
        // Marks the cached zoe info stale before the base notifies, so counts read during the
        // refresh trigger a reload.
        mIsDirty = true;
        super.notifyDataSetChanged();
    }
}
