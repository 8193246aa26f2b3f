/*
 * Decodes one image for a CacheTask, either from the cache or from its source, and records side
 * results on the task. These results are whether the image came from EXIF and how many GIF frames
 * it has. The source is picked by the task's source type: a parcel file descriptor, an input
 * stream, or a file path. Zoe videos take a separate path that runs an IterationDecodeTask to
 * completion. After a source decode, the cache write is turned off for EXIF-loaded images and the
 * GIF frame count is filled in. release then closes any descriptor or stream the decode left open.
 */
package com.htc.album.modules.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.ParcelFileDescriptor;

import com.htc.album.AlbumUtility.Log;
import com.htc.lib1.GIFImageParser;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.ImageDecoder;
import com.htc.sunny2.common.IterationDecodeTask;
import com.htc.sunny2.frameworks.cache.CacheClientMgr;
import com.htc.sunny2.frameworks.cache.CacheTask;

import java.io.IOException;
import java.io.InputStream;

public class ImageBitmapRetriever extends CacheBitmapRetriever {

    /**
     * Opened during decodeFromSource for source types 1 and 3 and held until release closes it.
     */
    protected ParcelFileDescriptor mParcelFileDescriptor = null;
    /**
     * Read by decodeFromSource for source type 2; nothing here assigns it, so it must be set
     * before decoding, or that decode returns null.
     */
    protected InputStream mInputStream = null;

    public ImageBitmapRetriever(Context context, CacheTask task) {
        super(context,task,null);
    }

    @Override
    protected Bitmap decodeFromCache() {
        Bitmap bitmap = null;
        bitmap = super.decodeFromCache();
        if (bitmap == null) {
            return null;
        }else {
            updateGifFrameCount();
            return bitmap;
        }
    }

    /**
     * Decode bitmap data from original source
     * @return Bitmap object
     */
    @Override
    protected Bitmap decodeFromSource(MediaCacheManager.CacheSetInfo cacheSet) {
        if (cacheSet == null) {
            return null;
        }
        int decodeFlag = cacheSet.mDecodeType;
        int targetWidth = cacheSet.mWidth;
        int targetHeight = cacheSet.mHeight;
        int preferWidth = targetWidth;
        int preferHeight = targetHeight;
        Bitmap bmp = null;
        ImageDecoder decoder = null;
        if (cacheSet.mReadFromExif){
            // When the cache set asks for EXIF reading, bit 0x10 is added to the decode flag
            // handed to both decoders.
            decodeFlag |= 0x10;
        }
                        
        int orientation = 0;
        // Rotation is applied by the ImageDecoder path only; the video-thumbnail path fixes its
        // item orientation at 0.
        if (cacheSet.mRotateByOrientation) {
            orientation = ((CacheTask) mTask).mOrientation;
        }
        boolean bDecodeVideoThumb = false;
        if (((CacheTask) mTask).mIsVideo && ((CacheTask) mTask).mIsZoe) {
            bDecodeVideoThumb = true;
        }
        // The middle expression is 1 exactly when the source type is not 3, so Zoe videos of any
        // other source type take the iteration-decode path.
        if(true == bDecodeVideoThumb && 1 == (3 != ((CacheTask) mTask).mSourceType ? 1 : 0)){                         

            // The temporary item carries the task's file path, MIME type, target size and drawable
            // into the IterationDecodeTask, which reads its input only through this item.
            CacheItem tempItem = new CacheItem(CacheItem.IOTYPE.PULL, -1, ((CacheTask) mTask).mFilePath, 0, 0, 0,null);
            tempItem.mSubIndex = 0;
            tempItem.mSourceType = ((CacheTask) mTask).mSourceType;
            if (3 == ((CacheTask) mTask).mSourceType || 1 == ((CacheTask) mTask).mSourceType) {
                // The descriptor stays on the temporary item rather than in mParcelFileDescriptor;
                // the item's own release at the end of this branch is what runs after the decode.
                if (mMediaContentGetter != null)
                    tempItem.mParcelFileDescriptor = mMediaContentGetter.getParcelFileDescriptor(mTask);
            }
            tempItem.mimeType = ((CacheTask) mTask).mMimeType;
            tempItem.mUri = null;
            tempItem.mTargetWidth = preferWidth;
            tempItem.mTargetHeight = preferHeight;
            tempItem.mOrientation = 0;
            tempItem.mColorDepth = cacheSet.mColorDepth;
            tempItem.mIsVideo = ((CacheTask) mTask).mIsVideo;
            tempItem.mIsZoe = ((CacheTask) mTask).mIsZoe;
            tempItem.mLoadFromExif = cacheSet.mReadFromExif;
            tempItem.mBitmapDrawable = ((CacheTask) mTask).mBitmapDrawable;
            
            IterationDecodeTask imgDecodeTask = new IterationDecodeTask();
            imgDecodeTask.setTaskIndex(0);
            imgDecodeTask.setDecodeFlag(decodeFlag);
            imgDecodeTask.setCacheItem(tempItem);
            // The setup, iterate, end and release calls run in this order, and onTaskIterate is
            // called until it returns false, so the bitmap is complete before it is taken out.
            imgDecodeTask.onTaskSetup();
            while (imgDecodeTask.onTaskIterate());
            imgDecodeTask.onTaskEnd();
            imgDecodeTask.release();
            
            
            // The bitmap, the drawable and the EXIF flag are copied out before tempItem.release,
            // because they are read from the item.
            bmp = tempItem.takeOutBitmap();
            ((CacheTask) mTask).mBitmapDrawable = tempItem.mBitmapDrawable;
            ((CacheTask) mTask).mLoadFromExif = tempItem.mLoadFromExif;

            tempItem.release();
        }else
        {                     
            decoder = new ImageDecoder();
            boolean loadSuccess = false;
            if (3 == ((CacheTask) mTask).mSourceType || 1 == ((CacheTask) mTask).mSourceType) {
                if (mMediaContentGetter == null)
                    return null;
                
                mParcelFileDescriptor = mMediaContentGetter.getParcelFileDescriptor(mTask);
                if (mParcelFileDescriptor == null){
                    return null;
                }
                
                loadSuccess = decoder.loadFromParcelFileDescriptorToBitmap(mParcelFileDescriptor, ((CacheTask) mTask).mBitmapDrawable, orientation, preferWidth, preferHeight, decodeFlag);
            }else if(2==((CacheTask) mTask).mSourceType){
                if(mInputStream==null)
                    return null;  
                
                loadSuccess = decoder.loadFromInputStreamToBitmap(mInputStream, ((CacheTask) mTask).mBitmapDrawable, orientation, preferWidth, preferHeight, decodeFlag);
            } else{
                String filePath = null;
                // Source type 6 resolves its path through the content getter and fails with null
                // when no path comes back; every other type uses the task's file path.
                if (6 == ((CacheTask) mTask).mSourceType) {
                    if(mMediaContentGetter!=null)
                        filePath = mMediaContentGetter.getFilePath(mTask);
                    
                    if(filePath==null)
                        return null;
                }
                else
                    filePath = ((CacheTask) mTask).mFilePath;

                loadSuccess = decoder.loadFromFilePathToBitmap(filePath, ((CacheTask) mTask).mBitmapDrawable, ((CacheTask) mTask).mMimeType, orientation, preferWidth, preferHeight, cacheSet.mColorDepth, decodeFlag);
            }
            if (loadSuccess) {
                while (decoder.iterate(2000L));
                bmp = decoder.takeOutBitmap();
            }
            ((CacheTask) mTask).mLoadFromExif = decoder.isLoadFromExif();
            decoder.release();
        }
      
        // Once false, mWriteToCache stays false; if it is true, it becomes false when the image
        // came from EXIF, so an EXIF-loaded bitmap is not written to the cache.
        mWriteToCache = mWriteToCache ? !((CacheTask) mTask).mLoadFromExif : mWriteToCache;
        // The frame count is set here on the source path, as decodeFromCache does on the cache
        // path, so a task gets it whichever path served it.
        updateGifFrameCount();
      
        if (Constants.DEBUG && bmp != null) {
            int outWidth = bmp.getWidth();
            int outHeight = bmp.getHeight();
            String cachePath = CacheClientMgr.GetMgr().GetCacheFullPath(mTask);
            String filePath = ((CacheTask) mTask).mFilePath;
            Log.d2("ImageBitmapRetriever", "[decodeFromSource] sourcePath = ", filePath + "\ncachePath = ",
                cachePath + "\nTargetWidth = ", targetWidth, ", TargetHeight = ",
                targetHeight + "\nPreferWidth = ", preferWidth, ", preferHeight = ",
                preferHeight + "\noutWidth = ", outWidth, ", outHeight = ", outHeight + "\nLoad from Exif = ",
                ((CacheTask) mTask).mLoadFromExif);
        }
        return bmp;
    }
    
    protected void onInitGifParserData(GIFImageParser gifParser) {
        // The parser's data path is the task's file path for every source type; the parse errors
        // caught below are only logged, which leaves the parser without data.
        if (gifParser != null && ((CacheTask) mTask).mFilePath != null) {
            try {
                gifParser.setDataPath(((CacheTask) mTask).mFilePath);
            }
            catch (IllegalArgumentException e) {
                Log.w("ImageBitmapRetriever", "[onInitGifParserData] setDataPath " + e.getMessage());
            }
            catch (IllegalStateException e) {
                Log.w("ImageBitmapRetriever", "[onInitGifParserData] setDataPath " + e.getMessage());
            }
            catch (OutOfMemoryError e) {
                Log.w("ImageBitmapRetriever", "[onInitGifParserData] setDataPath " + e.getMessage());
            }
        }
    }
    
    protected void updateGifFrameCount() {
        // The count is computed only once per task: it requires the playable-update request, a
        // count still at -1, and source type 0 or 2.
        if (((CacheTask) mTask).mUpdateGifPlayable && -1 == ((CacheTask) mTask).mGifFrameCount
            && (((CacheTask) mTask).mSourceType == 0 || 2 == ((CacheTask) mTask).mSourceType)) {
            GIFImageParser gifParser = null;
            int nGifFrameCount = -1;
            try {
                gifParser = new GIFImageParser();
                onInitGifParserData(gifParser);
                // If frameCount throws IllegalStateException, nGifFrameCount stays -1 and that
                // value is stored, so a later call will try again.
                nGifFrameCount = gifParser.frameCount();
            }
            catch (IllegalStateException e) {
                Log.w("ImageBitmapRetriever", "[updateGifFrameCount] frameCount() " + e.getMessage());
            }
            finally {
                // The parser is released in finally, so it is freed whether or not counting
                // succeeded.
                if (gifParser != null) gifParser.release();
            }
           
            ((CacheTask) mTask).mGifFrameCount = nGifFrameCount;
        }
    }

    @Override
    public void release() {
        // The base class is released first, then the resources this class owns.
        super.release();
        
        if (mParcelFileDescriptor != null) {
            try {
                // A failed close is only logged in debug builds; the field is cleared anyway, so a
                // second release does not close it again.
                mParcelFileDescriptor.close();
            } catch (IOException e) {
                if (Constants.DEBUG)
                    Log.d("ImageBitmapRetriever", "[release] " + e);
            }
            
            mParcelFileDescriptor = null;
        }
        if (mInputStream != null) {
            try {                
                mInputStream.close();
            } catch (IOException e) {
                if (Constants.DEBUG)
                    Log.d("ImageBitmapRetriever", "[release] " + e);
            }
            // Clearing the field means the next type-2 decode returns null until a new stream is
            // set.
            mInputStream = null;
        }        
    }
}
