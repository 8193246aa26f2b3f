/*
 * Produces video thumbnails for the cache and records the bitmap's dimensions on the CacheTask,
 * both on a cache hit and on a fresh decode. A decode takes one frame with MediaMetadataRetriever
 * and scales it to the cache set's target size. When the set uses decode type 4 without a custom
 * video size, ImageLib scales the frame into the bitmap of the task's existing drawable.
 * Otherwise, or if that fails, VideoDecodeItem makes a new bitmap, which is wrapped in a new
 * GalleryBitmapDrawable that takes over the old drawable's listener and cache-set ID.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;

import com.htc.album.AlbumUtility.Log;
import com.htc.album.imagelib.ImageLib;
import com.htc.sunny2.common.VideoDecodeItem;
import com.htc.sunny2.frameworks.cache.CacheTask;

public class VideoBitmapRetriever extends CacheBitmapRetriever {

    private static final String TAG = "VideoBitmapRetriever";

    public VideoBitmapRetriever(Context sysContext, CacheTask task) {
        super(sysContext, task, null);
    }
    
    @Override
    protected Bitmap decodeFromCache() { // override
        // A cache hit sets the source size to the cached bitmap's size, not to the video's size.
        Bitmap cacheBitmap = super.decodeFromCache();
        
        if(cacheBitmap != null){
            ((CacheTask) mTask).mSourceHeight = cacheBitmap.getHeight();
            ((CacheTask) mTask).mSourceWidth = cacheBitmap.getWidth();
        }
        
        return cacheBitmap;
    }

    @Override
    protected Bitmap decodeFromSource(MediaCacheManager.CacheSetInfo cacheSetInfo) {
        Bitmap resultBmp = null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(((CacheTask) mTask).mFilePath);
            // With a negative time, MediaMetadataRetriever returns a frame it considers
            // representative instead of one at a given position.
            Bitmap originBmp = retriever.getFrameAtTime(-1);
            if(originBmp != null){
                ((CacheTask) mTask).mSourceHeight = originBmp.getHeight();
                ((CacheTask) mTask).mSourceWidth = originBmp.getWidth();
                
                int targetW = cacheSetInfo.mWidth;
                int targetH = cacheSetInfo.mHeight;

                // The custom video size replaces the cache set's normal width and height.
                if(cacheSetInfo.mEnableVideoCustomSize){
                    targetW = cacheSetInfo.mVideoWidth;
                    targetH = cacheSetInfo.mVideoHeight;
                }
                int targetWidthForVideo = targetW;
                int targetHeightForVideo = targetH;
                // Decode type 4 is passed on as the maintain-scale flag and also selects the
                // ImageLib path below.
                boolean mIsMaintainScale = (cacheSetInfo.mDecodeType == 4);
                
                // we need swap the target width and height for video. ex: 480*640 for video size 640*480
                if (mIsMaintainScale == false && ((CacheTask) mTask).mSourceWidth < ((CacheTask) mTask).mSourceHeight) {
                    targetWidthForVideo = targetH;
                    targetHeightForVideo = targetW;
                }
                
                // The swap only happens for types other than 4, so the ImageLib path always gets
                // the unswapped target.
                boolean isDecodeSuccess = false;
                
                // Use ImageLib to scale bitmap, save memory! 
                if(cacheSetInfo.mEnableVideoCustomSize == false && mIsMaintainScale){
                    // The ImageLib path writes into an already allocated bitmap; without a
                    // drawable it logs and falls through to VideoDecodeItem.
                    if(((CacheTask) mTask).mBitmapDrawable != null){
                        Bitmap b = ((CacheTask) mTask).mBitmapDrawable.getBitmap();
                        isDecodeSuccess = doScaleAndCropByImageLib(originBmp, b, targetWidthForVideo, targetHeightForVideo);
                        if(isDecodeSuccess){
                            // The drawable's own bitmap is returned, so the task keeps its current
                            // drawable.
                            resultBmp = b;
                        }
                        else{
                            Log.w(TAG, "[decodeFromSource] doScaleAndCropByImageLib fail");
                        }
                    }
                    else{
                        Log.w(TAG, "[decodeFromSource] mTask.mBitmapDrawable is null");
                    }
                }
                
                // Reached when the ImageLib path was not taken or failed; VideoDecodeItem scales
                // from the full frame size.
                if(resultBmp == null){
                    resultBmp = VideoDecodeItem.getScaledBitmap(originBmp, 
                            ((CacheTask) mTask).mMimeType, 
                            originBmp.getWidth(), 
                            originBmp.getHeight(), 
                            targetWidthForVideo, 
                            targetHeightForVideo,
                            mIsMaintainScale);
                    
                    if (resultBmp != null) {
                        GalleryBitmapDrawable oldBitmapDrawable = ((CacheTask) mTask).mBitmapDrawable;
                        ((CacheTask) mTask).mBitmapDrawable = null;
                        
                        if (oldBitmapDrawable != null) {
                            // wrap the scaled bitmap in a new drawable that takes over the old drawable's listener
                            ((CacheTask) mTask).mBitmapDrawable = new GalleryBitmapDrawable(resultBmp);
                            
                            if (((CacheTask) mTask).mBitmapDrawable != null) {
                                ((CacheTask) mTask).mBitmapDrawable.setBitmapDrawableManagerListener(
                                        oldBitmapDrawable.getBitmapDrawableManagerListener(),
                                        oldBitmapDrawable.getCacheSetID());
                            }
                            // The old drawable is handed back for reuse only after its listener
                            // and cache-set ID have been copied.
                            oldBitmapDrawable.reuse();
                        }
                        
                        if(((CacheTask) mTask).mBitmapDrawable != null){
                            resultBmp = ((CacheTask) mTask).mBitmapDrawable.getBitmap();
                        }else{
                            // fail!!!
                            Log.w(TAG, "[decodeFromSource] decode success, but can't create GalleryBitmapDrawable!");
                            resultBmp = null;
                        }
                    }
                }
                else{
                    // ImageLib already wrote into the drawable's bitmap, the frame is no longer needed
                    originBmp.recycle();
                }
            }else{
                resultBmp = null;
            }
        } catch (Exception e) {
            Log.w(TAG, "[decodeFromSource] error:"+e.getMessage());
        }finally{
            try {
                // The retriever is released on every path, and an exception from release is
                // ignored.
                retriever.release();
            } catch (Exception ex) {
            }
        }
        return resultBmp;
    }
	
    /**
     * Drives ImageLib in order: begin, set size and scale type, load, iterate, end. Once a nonzero
     * handle exists, every exit calls decodeEnd, and only the success path passes outputBitmap to
     * it.
     */
    private boolean doScaleAndCropByImageLib(Bitmap inputBitmap, Bitmap outputBitmap, int preferWidth, int preferHeight) {
        boolean bIsSuccess = false;
        if (inputBitmap == null) {
            Log.w(TAG, "[getScaledBitmapByImageLib] inputBitmap is null");
            return bIsSuccess;
        }
        if (outputBitmap == null) {
            Log.w(TAG, "[getScaledBitmapByImageLib] outputBitmap is null");
            return bIsSuccess;
        }
        if (preferWidth <= 0 || preferHeight <= 0) {
            Log.w(TAG, "[getScaledBitmapByImageLib] prefer size is error");
            return bIsSuccess;
        }
        
        int handler = ImageLib.sInstance().decodeBegin();
        if (handler == 0) {
            Log.w(TAG, "[getScaledBitmapByImageLib] handle is 0");
            return bIsSuccess;
        }
        
        ImageLib.sInstance().setPreferSize(handler
                                          ,preferWidth
                                          ,preferHeight);
        ImageLib.sInstance().setScaleType(handler, 2);
        int ret = ImageLib.sInstance().loadFromBitmap(handler, inputBitmap);
        

        if (ret != 0) {
            Log.w(TAG, "[getScaledBitmapByImageLib] can't load from Bitmap! error=" + ret);
            ImageLib.sInstance().decodeEnd(handler, null);
            return bIsSuccess;
        }
        
        long timeout = 2000;
        // 0: more iterations needed, 1: done, anything else: failure
        while (true) {
            // The loop has no overall limit and repeats for as long as decodeIterate returns 0.
            ret = ImageLib.sInstance().decodeIterate(handler, timeout);
            
            if (0 == ret) {
                continue;
            } else if (1 == ret) {
                break;
            } else {
                Log.w(TAG, "[getScaledBitmapByImageLib] iterate fail! error=" + ret);
                ImageLib.sInstance().decodeEnd(handler, null);
                return bIsSuccess;
            }
        }
        // decodeEnd's own result decides success even after iteration has finished.
        bIsSuccess = ImageLib.sInstance().decodeEnd(handler, outputBitmap);
        return bIsSuccess;
    }

}
