/*
 * Keeps one process-wide PhotoPlatformCacheManager, shared by reference count under a single lock.
 * Each instance() call creates the manager if none exists and increments the count; each
 * destroyInstance() call decrements it. When the count reaches zero the reference is dropped, so
 * the next instance() call builds a new manager.
 */
package com.htc.album.modules.download;

import android.content.Context;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib2.photoplatformcachemanager.PhotoPlatformCacheManager;
import com.htc.opensense2.album.AlbumCommon.Constants;

public final class ImageDownloadHost {
    private static final Object LOCK = new Object();
    private static PhotoPlatformCacheManager mCacheManager = null;
    private static int mReferenceCount = 0;

    public static PhotoPlatformCacheManager instance(Context context){
        synchronized(LOCK){

            if(mCacheManager==null){
                try {
                    mCacheManager = PhotoPlatformCacheManager.init(context);
                    Log.w("ImageDownloadHost","[HTCAlbum][ImageDownloadHost][instance]: new... ");
                } catch (Exception e) {
                    mCacheManager = null;
                    Log.w("ImageDownloadHost","[HTCAlbum][ImageDownloadHost][instance]: "+e);
                }
            }
            ++mReferenceCount;
            if(Constants.DEBUG) Log.d("ImageDownloadHost","[HTCAlbum][ImageDownloadHost][instance]: "+mReferenceCount);
        } // LOCK
        return mCacheManager;
    }

    public static void destroyInstance(){
        synchronized(LOCK){
            --mReferenceCount;
            if(Constants.DEBUG) Log.d("ImageDownloadHost","[HTCAlbum][ImageDownloadHost][destroyInstance]: "+mReferenceCount);
            // Clamps the count to zero so that an unmatched destroyInstance call cannot leave it
            // negative.
            if(mReferenceCount<=0){
                mReferenceCount=0;
                if(mCacheManager!=null){
                    Log.w("ImageDownloadHost","[HTCAlbum][ImageDownloadHost][destroyInstance]: release...");
                    mCacheManager = null;
                }
            }
        } // LOCK
    }
}
