/*
 * Adapts MediaCacheManager to the DecodeWrapper interface driven by GifPreviewPlayer.
 * onPlaylistReady wraps the incoming MediaObjects into GalleryMedia, and the cache manager reads
 * them back through the CacheDataProvider methods. Decoded frames return through onBitmapUpdate to
 * the registered DecodeWrapperCallback, or are pulled with getBitmap. onPlayStatusUpdate starts
 * precaching from position 0 or stops it. Corrupt or token-expired drawables become null on both
 * the push and pull paths.
 */
package com.htc.album.modules.player;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.modules.player.gifpreview.DecodeWrapper;
import com.htc.album.modules.player.gifpreview.DecodeWrapperCallback;
import com.htc.album.modules.player.gifpreview.GifPreviewPlayer;
import com.htc.album.modules.util.GalleryBitmapDrawable;
import com.htc.album.modules.util.MediaCacheManager;
import com.htc.lib1.mediamanager.MediaObject;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.GalleryMedia;

import java.util.ArrayList;

/**
 * Implementation of {@link DecodeWrapper}
 * <br> This implementation is used to works with GifPreviewPlayer
 */
public class GifPreviewDecodeWrapperImpl implements DecodeWrapper,
                                                    MediaCacheManager.CacheDataProvider<GalleryMedia>,
                                                    MediaCacheManager.IBitmapRetrieverListener{
    /**
     * Set by setDecodeCallBack and cleared by release; while it is null, decoded frames are
     * dropped.
     */
    private DecodeWrapperCallback mWrapperCallback = null;
    private ArrayList<GalleryMedia> mGalleryPlaylist = null;
    /**
     * Equals mGalleryPlaylist.size() after onPlaylistReady; getCount reports it and getMediaAt
     * uses it as a bound.
     */
    private int mPlaylistCount = 0;

    private MediaCacheManager<GalleryMedia> mCacheManager = null;
    /**
     * Stays -1 until setCacheSetId is called, and is returned for every position and decode level.
     */
    private int mCacheSetID = -1;
    /**
     * Sizes the playlist's initial capacity, the LQ pool and the reported on-screen item count.
     */
    private final int MAX_PLAYABLE_COUNT = GifPreviewPlayer.getMaxPlayableCount();
    /**
     * Constructor of {@code GifPreviewDecodeWrapperImpl}
     * @param context current {@code Context} is used for {@code MediaCacheManager}
     */
    public GifPreviewDecodeWrapperImpl(final Context context){
        // This instance serves as both the cache manager's data provider and its bitmap listener.
        mCacheManager = new MediaCacheManager<GalleryMedia>(context, this, this);
        mCacheManager.setMaxDecodeLevel(1);
        mCacheManager.setLQPoolSize(MAX_PLAYABLE_COUNT);
        mGalleryPlaylist = new ArrayList<GalleryMedia>(MAX_PLAYABLE_COUNT);
    }

    /**
     * Use the specific CacheSet ID as decoding source. <br>
     * use addCacheSet() in MediaCacheManager if the CacheSet ID is not added before.
     * @param cacheId the specific CacheSet Id
     */
    public void setCacheSetId(final int cacheId){
        // Only a changed id is registered, so repeating the same id does not add the cache set
        // twice.
        if(mCacheSetID != cacheId){
            mCacheSetID = cacheId;
            if(mCacheManager != null){
                mCacheManager.addCacheSet(cacheId);
            }
        }
    }

    public void resume(){
        if(mCacheManager != null){
            mCacheManager.resume();
        }
    }

    public void pause(){
        if(mCacheManager != null){
            mCacheManager.pause();
        }
    }

    public void release(){
        mPlaylistCount = 0;
        if(mGalleryPlaylist != null){
            mGalleryPlaylist.clear();
        }
        mWrapperCallback = null;
        // Once the manager is nulled, resume, pause, getBitmap and onPlayStatusUpdate do nothing,
        // and setCacheSetId only stores the id.
        if(mCacheManager != null){
            mCacheManager.release();
            mCacheManager = null;
        }
    }

    /**
     * This is internal function called by GifPreviewPlayer.
     * @see GifPreviewPlayer
     * @see MediaCacheManager.CacheDataProvider#getCacheSetID(int, int)
     */
    @Override
    public int getCacheSetID(int dataPosition, int curDecodeLevel) {
        return mCacheSetID;
    }

    @Override
    public int getCount() {
        return mPlaylistCount;
    }

    /**
     * This is internal function will called by MediaCacheManager. <br>
     * @see MediaCacheManager.CacheDataProvider#getMediaAt(int)
     */
    @Override
    public GalleryMedia getMediaAt(int index) {
        GalleryMedia media = null;
        // An index outside 0 to mPlaylistCount-1 yields null. Indexes that are too large fail this
        // check, and negative ones throw from get and are caught below.
        if(mGalleryPlaylist != null && index < mPlaylistCount){
            try{
                media = mGalleryPlaylist.get(index);
            }catch(Exception e){
                Log.w("GifPreviewDecodeWrapperImpl", "[getMediaAt] "+e);
            }
        }
        return media;
    }

    @Override
    public boolean allowParallelDecodeAt(int index) {
        // Parallel decoding is refused for every position.
        return false;
    }
    /**
     * This is internal function will called by MediaCacheManager. <br>
     * @see MediaCacheManager.CacheDataProvider#getScanPageSize()
     */
    @Override
    public int getScanPageSize() {
        return 1;
    }
    /**
     * This is internal function will called by MediaCacheManager. <br>
     * @see MediaCacheManager.CacheDataProvider#getOnScreenItemSize()
     */
    @Override
    public int getOnScreenItemSize() {
        return MAX_PLAYABLE_COUNT;
    }
    /**
     * This is internal function called by mediacachemanager if new frame decoded.
     * @see MediaCacheManager.IBitmapRetrieverListener#onBitmapUpdate(int, GalleryBitmapDrawable, int, int, int)
     */
    @Override
    public void onBitmapUpdate(int dataPosition, GalleryBitmapDrawable drawable, int cacheSetId, int updateLevel, int cacheIndex) {
        if(mWrapperCallback != null){
            // A corrupt or token-expired frame is passed on as null, so the callback still fires
            // for that position but gets no unusable bitmap.
            if(drawable != null && (drawable.isCorrupt() || drawable.isTokenExpired())){
                drawable = null;
            }
            mWrapperCallback.onBitmapDecoded(dataPosition, drawable);
        }
    }

    @Override
    public void onBitmapReleased(int dataPosition, int cacheIndex) {
    }

    @Override
    public void onPlayStatusUpdate(int code) {
        switch(code){
        // Code 1 starts precaching at position 0 only if the playlist has items. Code 0 stops
        // precaching and resets the index table.
        case 1 :
            if(mPlaylistCount >0 && mCacheManager != null){
                mCacheManager.startPrecacheAt(0, false);
            }
            break;
        case 0 :
            if(mCacheManager != null){
                mCacheManager.stopPreCache();
                mCacheManager.resetIndexTable();
            }
            break;
        default:
            Log.w("GifPreviewDecodeWrapperImpl", "[onPlayStatusUpdate] unknown code: "+code);
        }
    }

    @Override
    public void onPlaylistReady(ArrayList<MediaObject> playlist) {
        // Clearing first means a null or empty playlist leaves zero items rather than stale ones.
        mGalleryPlaylist.clear();
        if(playlist == null || playlist.size() == 0){
            Log.w("GifPreviewDecodeWrapperImpl", "[onPlaylistReady] playlist is "+(playlist == null ? "null": "empty"));
            mPlaylistCount = 0;
            return;
        }

        int size = playlist.size();
        MediaObject object = null;
        for(int i=0; i<size; i++){
            object = playlist.get(i);
            // Null entries are skipped, so positions are compacted. For example, [a, null, b]
            // becomes 0=a and 1=b, with a count of 2.
            if(object == null){
                continue;
            }
            mGalleryPlaylist.add(new GalleryMedia(object));
        }
        mPlaylistCount = mGalleryPlaylist.size();
        if(Constants.DEBUG){
            Log.d("GifPreviewDecodeWrapperImpl", "[onPlaylistReady] playlist count: "+mPlaylistCount);
        }
    }

    @Override
    public BitmapDrawable getBitmap(int dataPosition) {
        GalleryBitmapDrawable drawable = null;
        if(mCacheManager != null){
            drawable = mCacheManager.getBitmap(dataPosition);
            // Applies the same filter as onBitmapUpdate and also returns null when nothing is
            // cached yet for the position.
            if(drawable == null || drawable.isCorrupt() || drawable.isTokenExpired()){
                drawable = null;
            }
        }
        return drawable;
    }

    @Override
    public void setDecodeCallBack(DecodeWrapperCallback callback) {
        mWrapperCallback = callback;
    }
}
