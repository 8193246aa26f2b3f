/*
 * Decodes a preview image on a background thread and gives it to a container view as its initial
 * background, or holds it until a view is set. startDecode cancels any running worker and starts a
 * new DecodeImageThread. The worker reads the mime type and file path from the intent and picks a
 * source. It then either wraps a bitmap the caller already supplied or decodes the file at about
 * screen size. Worker and view meet under one lock: if setContentView ran first, the worker sets
 * the background itself; if decoding finished first, the drawable waits in mBitmap until
 * setContentView applies it. Failure paths turn off the view's initial background or set a failed
 * flag that setContentView checks later.
 */
package com.htc.album.TabPluginDevice;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.Customizable.CustFeatureItem;
import com.htc.album.helper.FastCameraImagePreviewHelper;
import com.htc.album.helper.ZoeInfoRetriever;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.IterationDecodeTask;
import com.htc.sunny2.frameworks.widgets.SunnyContainerView;
import com.htc.sunny2.view.SSurfaceView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

public class DecodePreViewImage {

    /**
     * Latest worker, kept so startDecode can cancel it and setContentView can ask whether it
     * failed.
     */
    private DecodeImageThread mThread = null;
    /**
     * Finished drawable waiting for a view; cleared once handed over and whenever a new decode
     * starts.
     */
    private BitmapDrawable mBitmap = null;
    private SunnyContainerView mContentView = null;
    /**
     * Read by the worker at hand-off; a null fragment, or one going to pause, makes the hand-off
     * count as failed.
     */
    private FragmentMainLocalBase mFragment =null;
    /**
     * Guards mBitmap, mContentView and the worker's cancel flag, so the worker's final hand-off
     * and setContentView do not overlap.
     */
    private final Object lock = new Object();

    public DecodePreViewImage(){
    }

    /**
     * When the worker has already finished, the stored drawable is applied and the reference
     * dropped, so it is handed over only once. When the worker reported failure, the initial
     * background is turned off. Otherwise the view is only stored, and the worker applies the
     * result itself when it finishes. A null view just clears the stored one.
     */
    public void setContentView(SunnyContainerView contentView) {
        synchronized (lock) {
            mContentView = contentView;
            if (mContentView != null) {
                if (mBitmap != null) {
                    mContentView.setInitBackgroundDrawable(mBitmap);
                    mBitmap = null;
                } else {
                    // A worker that is still running has set no flag yet, so nothing is done here
                    // and the worker handles the view later.
                    if (mThread != null && mThread.isFailed()) {
                        // decode failed in DecodeImageThread.
                        mContentView.setEnableInitBackground(false);
                    }
                }
            }
        }
    }

    public void setFragment(FragmentMainLocalBase fragment) {
        mFragment = fragment;
    }

    /**
     * Only called from inside the worker's block that already holds lock; Java monitors are
     * reentrant, so the nested synchronized does not block.
     */
    private void setBitmap(BitmapDrawable bitmap) {
        synchronized (lock){
            mBitmap = bitmap;
        }
    }

    // Cancel the old thread and start a new one
    public void startDecode(Activity activity, Intent intent, int type,DecodePreViewImageInfo decodePreViewImageInfo) {
        // Clearing both fields keeps an earlier result from reaching the next view, so callers set
        // the view after calling this. Cancelling only raises a flag: the old thread may finish
        // decoding, but it checks the flag under this same lock before delivering. That means it
        // cannot deliver after this block.
        synchronized (lock){
            mBitmap = null;
            mContentView = null;
            if (mThread != null && mThread.isAlive()) {
               mThread.cancel();
            }
            mThread = new DecodeImageThread(activity, intent, type,decodePreViewImageInfo);
            mThread.start();
        }
    }

    private class DecodeImageThread extends Thread {
        private Activity mActivity;
        private Intent mIntent;
        private int mType;
        private int mOrientation;
        private String mFilePath;
        private Uri mFileUri;
        /**
         * updateSourceType resets this to -1 and sets 2 once a file path is found; run dispatches
         * on it.
         */
        private int mSourceType; // -1 means can't find the source.
        /**
         * Passed to the drawable; starts at 0 or -1 by customization and is overridden for types
         * 4098 and 4100.
         */
        private int mTextureIndex;
        /**
         * Written under the outer lock by cancel(); run reads it before decoding and again inside
         * its locked hand-off.
         */
        boolean mCancel;
        boolean misFailed;
        /**
         * Set by run when the mime type is not JPEG but the intent marks a zoe quick view; the uri
         * decode then reads the existing cover image file instead.
         */
        private boolean mIsNewZoe;
        /**
         * Consumed once by getBitmapDrawableFromCameraIntent, which nulls it after reading.
         */
        private DecodePreViewImageInfo mDecodePreViewImageInfo = null;
        public DecodeImageThread(Activity activity, Intent intent, int type,DecodePreViewImageInfo decodePreViewImageInfo) {
            super("DecodeImageThread");
            mActivity = activity;
            mIntent = intent;
            mType = type;
            mOrientation = 0;
            mCancel = false;
            misFailed = false;
            mIsNewZoe = false;
            mTextureIndex = (CustFeatureItem.enableHeaderGridView() ? 0 : -1);
            if (mContentView != null)
                mContentView.setEnableInitBackground(true);

            mDecodePreViewImageInfo =decodePreViewImageInfo;
        }

        public boolean isFailed() {
            return misFailed;
        }

        public void cancel() {
            synchronized(DecodePreViewImage.this.lock){
                mCancel = true;
            }
        }

        /**
         * Resolves the file path by request type. Types 4097 and 4099 use the camera's last file
         * path. Panorama plus yields no source. For a non-cover burst shot, no source is used
         * unless it is the same collection, and a collapsed burst uses the latest grid photo path.
         * Type 4098 uses the cover image and texture 1. Type 4100 uses the last selfie index. Any
         * other type finds no path and keeps -1.
         */
        private void updateSourceType(Context ctx, Intent intent) {
            mSourceType = -1;
            String filePath = null;
            if (mType == 4097 || mType == 4099) {
                filePath = intent.getStringExtra("camera_last_file_path");
                boolean isPanoramaPlus = intent.getBooleanExtra("is_panorama_plus", false);
                if(isPanoramaPlus){
                    Log.d("DecodeImageThread", "[DecodePreViewImage][updateSourceType] is panoramaplus!");
                    mSourceType = -1;
                    mFileUri = null;
                    return;
                }
                // Burst shots other than the cover need the collection and expand checks below
                // before their path is used.
                if(filePath != null &&filePath.contains("BURST") && !filePath.contains("COVER")){
                    boolean isSameSet =
                            FastCameraImagePreviewHelper.instance().isSameCollection(mActivity, filePath);
                    if(!isSameSet){
                        mSourceType = -1;
                        mFileUri = null;
                        return;
                    }
                    boolean isExpand =FastCameraImagePreviewHelper.instance().isBurstShotExpand(mActivity);
                    if(!isExpand){
                        filePath = FastCameraImagePreviewHelper.instance().
                                getLatestGridPhotoPath(mActivity);
                    }
                }
            } else if (mType == 4098) {
                filePath = intent.getStringExtra("camera_last_file_path");
                if (filePath == null) {
                    // Returning here leaves mSourceType at -1, so run takes its failure branch.
                    return;
                }
                filePath = FastCameraImagePreviewHelper.instance().getCoverImageFilePath(filePath);
                mTextureIndex=1;
            } else if (mType == 4100) {
                filePath = intent.getStringExtra("camera_last_file_path");
                if (filePath == null) {
                    return;
                }
                int index = intent.getIntExtra("last_selfie_index", -1);
                if (index == -1) {
                    Log.w("DecodeImageThread", "[DecodePreViewImage][updateSourceType]did not have lastSelfieIndex from intent!");
                }
                // A missing extra is stored as -1 after the warning, not replaced.
                mTextureIndex = index;
            } else {
                intent.getData();
            }
            if (filePath != null) {
                mFilePath = filePath;
                mOrientation = intent.getIntExtra("quick_view_orientation", 0);
                mSourceType = 2;
                // A plain path such as "/storage/a.jpg" parses to a Uri with no scheme, so the uri
                // decode opens it through its uri.toString() branch.
                mFileUri = Uri.parse(filePath);

            }
        }

        /**
         * Reads only the image bounds to learn the full source size. It then runs an
         * IterationDecodeTask to completion on this thread, targeting the full screen size, and
         * wraps the result. It returns null when the screen size is unknown.
         */
        private BitmapDrawable decode(Context ctx, String filePath, String mimeType) {
            BitmapDrawable drawable = null;

            Point screenSize = LayoutConstants.getRealScreenDisplayDimension(ctx);
            if (screenSize != null) {

                BitmapFactory.Options options= new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                // With inJustDecodeBounds set, only outWidth and outHeight are filled; no pixels
                // are allocated.
                BitmapFactory.decodeFile(filePath, options);
                int srcBitmapWidth = options.outWidth;
                int srcBitmapHeight = options.outHeight;
                int targetWidth = screenSize.x;
                int targetHeight = screenSize.y;
                CacheItem tempCacheItem = new CacheItem(CacheItem.IOTYPE.PUSH,
                                             12,
                                             filePath,
                                             0L,
                                             0,
                                             0,
                                             null);
                tempCacheItem.mSubIndex = 0;
                tempCacheItem.mSourceType = 0;
                tempCacheItem.mimeType = mimeType;
                tempCacheItem.mInputStream = null;
                tempCacheItem.mParcelFileDescriptor = null;
                tempCacheItem.mUri = null;
                tempCacheItem.mTargetWidth = targetWidth;
                tempCacheItem.mTargetHeight = targetHeight;
                IterationDecodeTask tempItDeTask = new IterationDecodeTask();
                tempItDeTask.setTaskIndex(0);
                tempItDeTask.setCacheItem(tempCacheItem);
                tempItDeTask.setDecodeFlag(2);
                tempItDeTask.onTaskSetup();
                // Drives the task synchronously until onTaskIterate reports no more work; the
                // result lands in the cache item.
                while (tempItDeTask.onTaskIterate()){;}
                tempItDeTask.onTaskEnd();
                tempItDeTask.release();
                Bitmap bitmap = tempCacheItem.mCacheBmp;
                drawable = new SSurfaceView.Global3DBitmapDrawable(
                    ctx.getResources(), bitmap, srcBitmapWidth, srcBitmapHeight, filePath, mOrientation,mTextureIndex);
            }

            return drawable;
        }

        /**
         * Uses the bitmap the caller passed in DecodePreViewImageInfo instead of decoding. A null
         * return makes run fall back to decoding mFileUri.
         */
        private BitmapDrawable getBitmapDrawableFromCameraIntent(){
            Activity activity = mActivity;
            String filePath = mFilePath;
            if(activity == null || filePath == null || mDecodePreViewImageInfo ==null){
                Log.w("DecodeImageThread", "[getBitmapDrawableFromCameraIntent] activity or filePath or mDecodePreViewImageInfo is null");
                return null;
            }
            Resources resources = activity.getResources();
            if(resources == null){
                Log.w("DecodeImageThread", "[getBitmapDrawableFromCameraIntent] res is null");
                return null;
            }
            int srcBmpWidth= mDecodePreViewImageInfo.sourceBitmapWidth;
            int srcBmpHeight = mDecodePreViewImageInfo.sourceBitmapHeight;
            Bitmap bitmap =mDecodePreViewImageInfo.bitmap;
            // Nulling the info means a second call stops at the guard above, so the supplied
            // bitmap is used at most once.
            mDecodePreViewImageInfo =null;
            // A portrait-shaped source with a 90 or 270 rotation is rejected; for example
            // 1080x1920 at 90 returns null and the file is decoded instead.
            if(srcBmpWidth < srcBmpHeight && (mOrientation ==90 ||mOrientation ==270)){
                if(Constants.DEBUG)
                    Log.e("DecodeImageThread", "[getBitmapDrawableFromCameraIntent] bitmap.Width < bitmap.Height , the orientation should not be 90 or 270");
                return null;
            }
            if(bitmap ==null || srcBmpWidth <=0 || srcBmpHeight <=0){
                if(Constants.DEBUG)
                    Log.d("DecodeImageThread", "[getBitmapDrawableFromCameraIntent]illegal values bmp,srcBmpW,srcBmpH =" + bitmap + "," + srcBmpWidth + "," + srcBmpHeight);
                return null;
            }
            if(Constants.DEBUG)
                Log.d("DecodeImageThread", "[getBitmapDrawableFromCameraIntent]source width,height,filePath,orientation,textureIndex = "+ srcBmpWidth +","
                               +srcBmpHeight+","+filePath+","+mOrientation+","+mTextureIndex);
            return new SSurfaceView.Global3DBitmapDrawable(resources, bitmap, srcBmpWidth, srcBmpHeight, filePath, mOrientation, mTextureIndex);
        }

        /**
         * Opens the source, reads its bounds, computes a power-of-two sample size against a capped
         * target, reopens the source and decodes it. Returns null for a null uri, a missing zoe
         * cover, an unknown screen size or any exception.
         */
        private BitmapDrawable decode(Context ctx, Uri uri, String filePath) {
            BitmapDrawable drawable = null;
            if(Constants.DEBUG)
                Log.d("DecodeImageThread", "JUMP_ID_FULLSCREENVIEW -> decode image uri=" + uri);
            if (uri == null) return null;

            Resources resources = ctx.getResources();
            ContentResolver resolver = ctx.getContentResolver();
            InputStream inputStream = null;
            Bitmap bitmap = null;

            Point screenSize = LayoutConstants.getRealScreenDisplayDimension(ctx);
            if (screenSize != null) {
                try {
                    int width = screenSize.x;
                    int height = screenSize.y;
                    int orientation = resources.getConfiguration().orientation;
                    // Caps the target: a 1080x1920 portrait screen becomes 540x960, a 1920x1080
                    // landscape screen becomes 960x540, and a 480x800 portrait screen is kept as
                    // is.
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        if (width > 540) {
                            width = 540;
                            height = 960;
                        }
                    } else {
                        if (width > 960) {
                            width = 960;
                            height = 540;
                        }
                    }

                    String scheme = null;
                    String zoeFilePath = null;

                    // Get the input stream from the given content resolver or file
                    boolean isZoePhotoExist = false;
                    // Zoe items decode their cover image file; with no cover on disk there is
                    // nothing to show.
                    if (mIsNewZoe) {
                        zoeFilePath = ZoeInfoRetriever.getExistedZoeCoverImagePath(filePath);
                        if (zoeFilePath == null) {
                            return null;
                        } else {
                            isZoePhotoExist = true;
                            inputStream = new FileInputStream(zoeFilePath);
                        }
                    } else {
                        scheme = uri.getScheme();
                        // content uris go through the resolver; file uris use their path part;
                        // anything else, including the scheme-less paths from updateSourceType, is
                        // opened as a plain path.
                        if (scheme != null && true == scheme.startsWith("content")) {
                            inputStream = resolver.openInputStream(uri);
                        } else if (scheme != null && true == scheme.startsWith("file")) {
                            String strPath = uri.getEncodedSchemeSpecificPart();
                            inputStream = new FileInputStream(strPath);
                        } else {
                            inputStream = new FileInputStream(uri.toString());
                        }
                    }

                    if (inputStream != null) {
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;

                        // first time we just decode the bounds
                        BitmapFactory.decodeStream(inputStream, null, options);

                        int srcBitmapWidth  = options.outWidth;
                        int srcBitmapHeight = options.outHeight;
                        int originalWidth = srcBitmapWidth;
                        int originalHeight = srcBitmapHeight;

                        int downloadSize = 1;
                        // Halves while both sides exceed the target. For example 4000x3000 against
                        // 540x960 gives 2000x1500 at 2, then 1000x750 at 4, where 750 fits, so
                        // inSampleSize is 4. When only one side exceeds the target, the loop never
                        // runs and the size stays 1.
                        if ((originalWidth > width) || (originalHeight > height)) {
                            while (originalWidth > width && originalHeight > height) {
                                downloadSize <<= 1;
                                originalWidth >>= 1;
                                originalHeight >>= 1;
                            }
                            options.inSampleSize = downloadSize;
                        }
                        // The bounds pass consumed the stream, so it is closed and the same source
                        // reopened below for the pixel pass.
                        inputStream.close(); // always need to close inputStream

                        if (mIsNewZoe) {
                            if (isZoePhotoExist) {
                                inputStream = new FileInputStream(zoeFilePath);
                            }
                        } else {
                            if (scheme != null && true == scheme.startsWith("content")) {
                                inputStream = resolver.openInputStream(uri);
                            } else if (scheme != null && true == scheme.startsWith("file")) {
                                String strPath = uri.getEncodedSchemeSpecificPart();
                                inputStream = new FileInputStream(strPath);
                            } else {
                                inputStream = new FileInputStream(uri.toString());
                            }
                        }

                        options.inJustDecodeBounds = false;
                        if(Constants.DEBUG)
                            Log.d("DecodeImageThread", "[decode] downsample size = " + options.inSampleSize + " original "
                                    + srcBitmapWidth + " " + srcBitmapHeight);
                        // The drawable receives the full-size srcBitmapWidth and srcBitmapHeight
                        // even though the bitmap itself is sampled down.
                        bitmap = BitmapFactory.decodeStream(inputStream, null, options);

                        if (bitmap != null) {
                            drawable = new SSurfaceView.Global3DBitmapDrawable(resources,
                                bitmap, srcBitmapWidth, srcBitmapHeight, filePath, mOrientation,mTextureIndex);
                        } else if (true == Constants.DEBUG) {
                            Log.e("DecodeImageThread", "Can't decode bmp from " + uri);
                        }
                    }
                } catch (Exception e) {
                    Log.e("DecodeImageThread", e.getMessage(), e);
                } catch (OutOfMemoryError e) {
                    Log.e("DecodeImageThread", e.getMessage(), e);
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                } finally {
                    // Closes whichever stream is open last, including the first one if an
                    // exception came before it was closed above.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException ioError) {
                            ioError.printStackTrace();
                        }
                    }

                }
            }

            return drawable;
        }

        @Override
        public void run() {
            setPriority(Thread.MAX_PRIORITY);
            Intent intent = mIntent;
            Activity activity = mActivity;
            if (intent == null || activity == null) {
                if (mContentView != null) {
                    mContentView.setEnableInitBackground(false);
                    // null intent or context, decode failed
                }
                misFailed = true;
                return;
            }
            try {
                String mimeType = intent.getStringExtra("camera_last_file_mime");
                if (mimeType == null) {
                    mimeType = intent.getType();
                }
                if (mimeType == null) {
                    // skip decode full screen preview photo
                    if (mContentView != null) {
                        mContentView.setEnableInitBackground(false);
                        // mimeType is null, decode failed.
                    }
                    misFailed = true;
                    Log.d("DecodeImageThread", "skip decode full screen preview photo, mimeType=null");
                    return;
                }
                // Only mime types starting with "image/jp", such as image/jpeg, are decoded,
                // unless the intent marks a zoe quick view.
                if (!mimeType.toLowerCase(Locale.US).startsWith("image/jp")) {
                    String webAlbumQuickViewType =
                                    intent.getStringExtra("quick_view_type");
                    if (!"zoe".equals(webAlbumQuickViewType)) {
                        if (mContentView != null) {
                            mContentView.setEnableInitBackground(false);
                            // mimeType is illegal and not ZOE pkg, decode
                            // failed.
                        }
                        misFailed = true;
                        Log.d("DecodeImageThread", "skip decode full screen preview photo, mimeType="
                                        + mimeType);
                        return;
                    }
                    mIsNewZoe = true;
                }

                updateSourceType(activity, intent);

                // Checked before decoding so a superseded worker skips the costly work.
                if (mCancel) {
                    misFailed = true;
                    if (Constants.DEBUG) {
                        Log.i("DecodeImageThread", "Thread is cancelled, so skip decode");
                    }
                    return;
                }

                long delay = SystemClock.elapsedRealtime();
                BitmapDrawable drawable = null;
                switch (mSourceType) {
                    case 0:
                        drawable = decode(activity, mFilePath, mimeType);
                        break;
                    case 2:
                        // A bitmap supplied by the caller is preferred; the file decode is only
                        // the fallback.
                        drawable = getBitmapDrawableFromCameraIntent();
                        if(drawable == null)
                            drawable = decode(activity, mFileUri, mFilePath);
                        break;
                    default:
                        if (mContentView != null) {
                            mContentView.setEnableInitBackground(false);
                            // mSourceType is illegal, decode failed.
                        }
                        misFailed = true;
                        if (Constants.DEBUG) {
                            Log.i("DecodeImageThread", "Can't find correct SourceType="
                                            + mSourceType);
                        }
                        return;
                }
                if (Constants.DEBUG) {
                    Log.i("DecodeImageThread", "Decode time = "
                            + (SystemClock.elapsedRealtime() - delay));
                }

                // Hand the decoded image to the content view, or keep it until one is set
                synchronized (DecodePreViewImage.this.lock) {
                    // Checked again under the lock that startDecode also holds while cancelling,
                    // so a cancelled worker never writes into the new decode's state.
                    if (mCancel) {
                        misFailed = true;
                        if (Constants.DEBUG) {
                            Log.i("DecodeImageThread",
                                    "Thread is cancelled, so skip setBitmap or set ContentView Background");
                        }
                        return;
                    }

                    // No view yet: the result waits for setContentView. A null result is stored
                    // too, and misFailed tells setContentView to turn the background off.
                    if (mContentView == null) {
                        setBitmap(drawable);
                        if (drawable == null) {
                            misFailed = true;
                        }
                    } else {
                        // The background is not set when there is nothing to show, the activity is
                        // finishing, or the fragment is absent or pausing.
                        if(drawable == null || activity.isFinishing() ||
                                mFragment == null || mFragment.isGotoPause()){
                            mContentView.setEnableInitBackground(false);
                            // nothing to show or the page is going away, decode failed
                            misFailed = true;
                            return;
                        }
                        // Setting this drops the local reference, so the view owns the drawable
                        // from here on.
                        mContentView.setInitBackgroundDrawable(drawable);
                        drawable= null;
                        if (Constants.DEBUG) {
                            Log.d("DecodeImageThread", "mContentView.setInitBackgroundDrawable() drawable=" + drawable);
                        }
                    }
                }
            } catch (Exception e) {
                if (Constants.DEBUG)
                    Log.d("DecodeImageThread", "Can't finish decode QuickView: " + e);
            } finally {
                FastCameraImagePreviewHelper.instance().updateLastestInformation(activity);
            }
        }

    }

    /**
     * Input for getBitmapDrawableFromCameraIntent: a ready bitmap plus the full size of its source
     * image. The bitmap must be non-null and both sizes positive, or the worker decodes the file
     * instead.
     */
    public  static class DecodePreViewImageInfo{
        public int sourceBitmapWidth = 0;
        public int sourceBitmapHeight = 0;
        public Bitmap bitmap = null;
        public DecodePreViewImageInfo(){}
    }

}
