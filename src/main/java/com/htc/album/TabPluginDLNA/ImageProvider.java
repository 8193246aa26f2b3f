/*
 * Fetches DLNA images through a content provider client and turns them into square thumbnail
 * bitmaps. Initialize acquires the provider client and, when enabled, a memory cache; Uninitialize
 * releases both, and without the client the file lookups return false or null. The forward methods
 * record an ImageCache entry per medium ID and ask ServiceManagerDLNA for a thumbnail or a full
 * photo. setPhotoDownload later stores the resulting URI, and the state methods check that the URI
 * still opens before reporting it. getImageBitmap tries the memory cache first, then decodes the
 * cached file, scales it by proportion and crops its center.
 */
package com.htc.album.TabPluginDLNA;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.RemoteException;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.opensense2.album.util.ImageManager;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ImageProvider {

    private static final String LOG_TAG = ImageProvider.class.getSimpleName();

    private Context mContext = null;
    private Handler mHandlerData = null;
    private WrapperCacheManager mMemCacheManager = null;
    private ContentProviderClient mContentProvider = null;
    /**
     * Per-medium download records: forward methods create them keyed by medium ID, and
     * setPhotoDownload and the state methods update them.
     */
    private Map<String, ImageCache> mImageCache = Collections.synchronizedMap(new HashMap<String, ImageCache>());

    private int mMemCacheSize = 0;
    private int mMaxDownloadBuffer = 0;
    private boolean mIsEnableMemCache = false;
    private int mUIScrollState = 20301;

    public boolean Initialize(Context context, boolean bIsEnableMemCache, int nMemCacheSize) {

        boolean bResult = false;

        mContext = context;
        Log.d(LOG_TAG, "[HTCAlbum][ImageProvider][Initialize]: ");

        mIsEnableMemCache = bIsEnableMemCache;
        mMemCacheSize = nMemCacheSize;

        // The cache is built only once and only when enabled; a later Initialize keeps the
        // existing cache even if the size changes.
        if ((mMemCacheManager == null) && (true == bIsEnableMemCache)) {
            mMemCacheManager = new WrapperCacheManager(mContext, nMemCacheSize);
            mMemCacheManager.resetMemoryCacheSize(5, nMemCacheSize, false);
        }

        
        // Acquired on every call; Uninitialize releases it.
        mContentProvider =
                context.getContentResolver().acquireContentProviderClient(ServiceManagerDLNA.getImageContentUri());
        
        
        return (bResult);
    }

    public void Uninitialize() {

        Log.d(LOG_TAG, "[HTCAlbum][ImageProvider][Uninitialize]: ");

        // The handler is cleared, then release drops every ImageCache entry and empties the memory
        // cache.
        setDataHandler(null);
        
        if(mContentProvider != null){
            mContentProvider.release();
        }
        mContentProvider = null;
        
        release();
    }

    public void resetCacheDownloadRequest() {
        mImageCache.clear();
    }

    public void release() {

        resetCacheDownloadRequest();

        if (mMemCacheManager != null) {
            mMemCacheManager.clear();
        }
    }

    public void setMaxDownloadBuffer(int nBuffer) {
        mMaxDownloadBuffer = nBuffer;
    }

    public int getMaxDownloadBuffer() {
        return (mMaxDownloadBuffer);
    }

    public boolean isCachedFileExist(String szUri) {
        boolean bResult = false;
        Uri uri = null;
        uri = Uri.parse(szUri);
        
        if(uri.getScheme() == null){
            uri =  Uri.parse("content://dlna" + szUri);
        }
        
        AssetFileDescriptor afDescriptor = null;
        if(mContentProvider == null) {
            bResult = false;
        } else {
            // Existence is probed by opening the file read-only and then closing it; any exception
            // leaves the descriptor null and the result false.
            try {
                afDescriptor = mContentProvider.openAssetFile(uri, "r");
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e1) {
                Log.e(LOG_TAG, "[HTCAlbum][ImageProvider][isCachedFileExist]: " + e1);
                e1.printStackTrace();
            }catch (Exception e1) {
                e1.printStackTrace();
            }
            
            if(afDescriptor == null) {
                bResult = false;
            } else {
                try {
                    afDescriptor.close();
                }catch (Exception e) {
                    e.printStackTrace();
                }
                bResult = true;
            }
        }
        
        return (bResult);
    }

    //return null on cache miss or on error opening the file
    
    public AssetFileDescriptor getCachedFile(String szUri) {
        // This method tests the authority rather than the scheme, so a URI that has a scheme but
        // no authority is also prefixed. The caller owns the returned descriptor and must close
        // it.
        Uri uri = Uri.parse(szUri);
        
        if(uri.getAuthority() == null){
            uri = Uri.parse("content://dlna" + szUri);
        }
        
        AssetFileDescriptor afDescriptor = null;
        if(mContentProvider != null) {
            try {
                afDescriptor = mContentProvider.openAssetFile(uri, "r");
            } catch (RemoteException e1) {
                e1.printStackTrace();
            } catch (FileNotFoundException e1) {
                Log.e(LOG_TAG, "[HTCAlbum][ImageProvider][getCachedFile]: " + e1);
                e1.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        return (afDescriptor);
    }
    
    
    /**
     * Ensures an entry exists for the medium, then passes 1 to requestItemPhoto. Returns -2 when
     * that call reports success and -1 otherwise, including when the manager or medium ID is null.
     */
    public int forwardThumbnailDownloadRequest(ServiceManagerDLNA serviceManager, int nIndex, String szServerID, String szMediumID) {

        int nIntegrity = -1;

        if ((serviceManager != null) && (szMediumID != null)) {

            String szKey = null;
            
            szKey = szMediumID;

            ImageCache imageCache = mImageCache.get(szKey);
            // An existing entry is reused as is, so repeated requests keep its stored URIs and
            // index.
            if (imageCache == null) {
                imageCache = new ImageCache();
                imageCache.mIndex = nIndex;
                imageCache.mUriThumb = null;
                imageCache.mUrlThumb = null;
                imageCache.mUri = null;
                imageCache.mUrl = null;

                mImageCache.put(szKey, imageCache);
            }

            if (serviceManager.requestItemPhoto(nIndex, null, szMediumID, 1)) {
                nIntegrity = -2;
            }

            if (Constants.DEBUG) {
                Log.d(LOG_TAG, "[HTCAlbum][ImageProvider][requestThumbnailDownload]: thumnail: " + nIndex + " : " + nIntegrity);
            }
        }
        return (nIntegrity);
    }

    /**
     * Same steps as the thumbnail request, but passes 2 and returns -4 when the request succeeds.
     */
    public int forwardFullDownloadRequest(ServiceManagerDLNA serviceManager, int nIndex, String szServerID, String szMediumID) {

        int nIntegrity = -1;

        if ((serviceManager != null) && (szMediumID != null)) {

            String szKey = null;

            szKey = szMediumID;

            ImageCache imageCache = mImageCache.get(szKey);
            if (imageCache == null) {

                imageCache = new ImageCache();
                imageCache.mIndex = nIndex;
                imageCache.mUriThumb = null;
                imageCache.mUrlThumb = null;
                imageCache.mUri = null;
                imageCache.mUrl = null;

                mImageCache.put(szKey, imageCache);
            }

            
            if (serviceManager.requestItemPhoto(nIndex, null, szMediumID, 2)) {
                nIntegrity = -4;
            }

            if (Constants.DEBUG) {
                Log.d(LOG_TAG, "[HTCAlbum][ImageProvider][requestFullPhotoDownload]: fullImage: " + nIndex + " : " + nIntegrity);
            }
        }
        return (nIntegrity);
    }

    /**
     * Returns 0 and copies the URI into mediumInfo only when the stored thumbnail URI still opens
     * through the provider. Otherwise it clears the entry's thumbnail fields and returns -1, so a
     * later check fails until a new URI is stored.
     */
    public int getThumbnailState(DLNAMediumInfo mediumInfo) {
        int nIntegrity = -1;

        if ((mImageCache != null) && (mediumInfo != null)) {
            String szKey = null;
            
            szKey = mediumInfo.mID;
            
            if(szKey != null){
                ImageCache imageCache = mImageCache.get(szKey);
                if (imageCache != null) {
                    String thumbUri = null;
                    if (imageCache.mUriThumb != null) {
                        thumbUri = imageCache.mUriThumb.toString();
                    }
                    if (thumbUri != null && isCachedFileExist(thumbUri)) {
                        mediumInfo.mUriThumb = thumbUri;
                        nIntegrity = 0;
                    } else {
                        imageCache.mUriThumb = null;
                        imageCache.mUrlThumb = null;
                    }
                }
            }
        }
        return (nIntegrity);
    }

    /**
     * Full-image counterpart of getThumbnailState: returns 1 and fills mediumInfo.mUri when the
     * stored full URI opens; otherwise it clears mUri and mUrl and returns -1.
     */
    public int getFullImageState(DLNAMediumInfo mediumInfo) {

        int nIntegrity = -1;

        if ((mImageCache != null) && (mediumInfo != null)) {

            String szKey = null;
            
            szKey = mediumInfo.mID;

            if(szKey != null){
                ImageCache imageCache = mImageCache.get(szKey);
                if (imageCache != null) {
                    String fullImgUri = null;
                    if (imageCache.mUri != null) {
                        fullImgUri = imageCache.mUri.toString();
                    }
                    if (fullImgUri != null && isCachedFileExist(fullImgUri)) {
                        mediumInfo.mUri = fullImgUri;
                        nIntegrity = 1;
                    } else {
                        imageCache.mUri = null;
                        imageCache.mUrl = null;
                    }
                }
            }
        }
        return (nIntegrity);
    }

    /**
     * The server ID takes precedence over the medium ID as the map key, and with both null nothing
     * happens. Integrity 0 with a URI stores the thumbnail URI, 1 with a URI stores the full URI,
     * and any other case marks the entry -3. Keys without an entry are ignored.
     */
    public boolean setPhotoDownload(int nIndex, String szServerID, String szMediumID, String uri, int nIntegrity) {

        boolean bResult = false;

        String szKey = null;
        
        if (szServerID != null) {
            szKey = szServerID;
        } else if (szMediumID != null) {
            szKey = szMediumID;
        }else{
            return bResult;
        }

        ImageCache imageCache = mImageCache.get(szKey);
        if (imageCache != null) {

            if ((nIntegrity == 0) && (uri != null)) {
                imageCache.mUriThumb = Uri.parse(uri);
                imageCache.mIntegrity = 0;
            } else if ((1 == nIntegrity) && (uri != null)) {
                imageCache.mUri = Uri.parse(uri);
                imageCache.mIntegrity = 1;
            } else {
                imageCache.mIntegrity = -3;
            }
        }

        return (bResult);
    }

    public Bitmap getImageBitmap(Context context, int nIndex, String szUri) {
        Bitmap bitmap = null;

        // Uses mMemCacheManager, which exists only when Initialize enabled the memory cache. A
        // recycled cached bitmap counts as a miss; on a miss the cached file is decoded, pushed to
        // the memory cache and its descriptor closed.
        if ((szUri != null) && (szUri.length() != 0)) {
            bitmap =
                    mMemCacheManager
                            .pull(szUri, nIndex, 0L, 0, mMemCacheManager.getDefaultCacheKey(), 1);

            if ((bitmap == null) || (bitmap.isRecycled())) {
                bitmap = null;
                AssetFileDescriptor afDescriptor = getCachedFile(szUri);

                if (afDescriptor != null) {
                    bitmap = doGetImageDecode(context, nIndex, szUri, afDescriptor.getFileDescriptor(), true);
                    if((bitmap != null) && bitmap.isRecycled()){
                        bitmap = null;
                    }

                    try {
                        afDescriptor.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return (bitmap);
    }

    private Bitmap doGetImageDecode(Context context, int nIndex, String szUri,
            FileDescriptor fDescriptor, boolean isToMemoryCache) {

        // Builds the square bitmap at the square-thumbnail size and, when asked, pushes it to the
        // memory cache under the URI.
        Bitmap bitmap = ImageProvider.createBitmapCube(context, nIndex, fDescriptor,
                LayoutConstants.getSqrThumbnailSize(context));

        if ((bitmap != null) && (true == isToMemoryCache)) {
            mMemCacheManager.push(bitmap, nIndex,
                    5, szUri, 0L, 0, 1);
        }

        return (bitmap);
    }

    public void setDataHandler(Handler hHandler) {
        mHandlerData = hHandler;
    }

    public static Bitmap createBitmapCube(Context context, int nIndex, FileDescriptor fDescriptor,
            int nDimension) {

        Bitmap bitmap = null;

        if (fDescriptor != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 1;
            // The first pass reads only the dimensions, so the sample size can be computed without
            // allocating pixels.
            options.inJustDecodeBounds = true;
            try{
                BitmapFactory.decodeFileDescriptor(fDescriptor, null, options);
            }catch(Exception e){
                Log.e(LOG_TAG, "[createBitmapCube] Unable to decodeFileDescriptor, " + e);
            }
            
            // Sampling targets the square thumbnail size rather than nDimension; the real decode
            // then uses RGB_565 without dithering.
            options.inSampleSize = ImageManager.computeSampleSize(options,
                    LayoutConstants.getSqrThumbnailSize(context));
            options.inJustDecodeBounds = false;
            options.inDither = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;

            Bitmap bitmapSourceOK = null;
            Bitmap bitmapReprotionOK = null;
            
            try{
                bitmapSourceOK = BitmapFactory.decodeFileDescriptor(fDescriptor, null, options);
            }catch(Exception e){
                Log.e(LOG_TAG, "[createBitmapCube] Unable to decodeFileDescriptor, " + e);
            }
            
            
            // Resize, then crop. Each step recycles its input when it produces a different bitmap,
            // and a null at any step makes the result null.
            if (bitmapSourceOK != null) {
                bitmapReprotionOK = bitmapResizeByProportion(bitmapSourceOK, nDimension);
            }

            if (bitmapReprotionOK != null) {
                bitmap = bitmapCropCenter(bitmapReprotionOK, nDimension, nDimension);
            }
        }

        return (bitmap);
    }

    /**
     * Scales so the shorter side equals nDimTarget and the longer side keeps the aspect ratio. For
     * example, 300x400 with target 100 gives a width of 100 and a height of 100*400/300 = 133,
     * because the division is done in integers before the float cast.
     */
    public static Bitmap bitmapResizeByProportion(Bitmap bitmapSrc, int nDimTarget) {

        Bitmap bitmapOK = null;
        float nXRatio = 1f, nYRatio = 1f;

        if (bitmapSrc == null) {
        } else {

            int nWidthSrc = bitmapSrc.getWidth();
            int nHeightSrc = bitmapSrc.getHeight();

            if (nWidthSrc < nHeightSrc) {
                nXRatio = (float)nDimTarget;
                nYRatio = (float)(nDimTarget * nHeightSrc / nWidthSrc);
            } else if (nWidthSrc > nHeightSrc) {
                nYRatio = (float)nDimTarget;
                nXRatio = (float)(nDimTarget * nWidthSrc / nHeightSrc);
            } else {
                nXRatio = (float)nDimTarget;
                nYRatio = (float)nDimTarget;
            }

            bitmapOK = bitmapResize(bitmapSrc, (int)(nXRatio), (int)(nYRatio));
        }

        return (bitmapOK);
    }

    /**
     * The source is recycled unless createBitmap returned that same object, including when an
     * OutOfMemoryError leaves the result null, so callers must not use bitmapSrc afterwards.
     */
    public static Bitmap bitmapResize(Bitmap bitmapSrc, int nWidth, int nHeight) {

        Bitmap bitmapOK = null;

        if (bitmapSrc == null) {
        } else {

            Matrix matrix = new Matrix();
            int nWidthSrc = bitmapSrc.getWidth();
            int nHeightSrc = bitmapSrc.getHeight();

            matrix.postScale((float) ((float) nWidth / (float) nWidthSrc), ((float) nHeight / (float) nHeightSrc));

            try{
                bitmapOK = Bitmap.createBitmap(bitmapSrc, 0, 0, nWidthSrc, nHeightSrc, matrix, true);
            }catch(OutOfMemoryError ex){
                Log.e(LOG_TAG, "[bitmapResize] OutOfMemoryError, " + ex);
            }
            if (!((Bitmap) bitmapSrc).equals(bitmapOK)) {
                bitmapSrc.recycle();
            }
        }

        return (bitmapOK);
    }

    /**
     * Takes a window of nWidthDest by nHeightDest centered in the source; for example, a 100x133
     * source cropped to 100x100 gets margins 0 and 16. An out-of-range window logs the error and
     * gives null, and the source is recycled unless it is returned as is.
     */
    public static Bitmap bitmapCropCenter(Bitmap bitmapSrc, int nWidthDest, int nHeightDest) {
        Bitmap bitmapOK = null;

        if (bitmapSrc == null) {
        } else {

            int nWidthSrc = bitmapSrc.getWidth();
            int nHeightSrc = bitmapSrc.getHeight();
            int nXMargin = 0;
            int nYMargin = 0;

            nXMargin = (nWidthSrc - nWidthDest) / 2;
            nYMargin = (nHeightSrc - nHeightDest) / 2;

            try{
                bitmapOK = Bitmap.createBitmap(bitmapSrc, nXMargin, nYMargin, nWidthDest, nHeightDest);
            }catch(Exception e){
                Log.e(LOG_TAG, "[HTCAlbum][ImageProvider][bitmapCropCenter]: " + e);
            }
            if (!bitmapSrc.equals(bitmapOK)) {
                bitmapSrc.recycle();
            }
        }

        return (bitmapOK);
    }
}
