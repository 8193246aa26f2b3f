/*
 * Keeps thumbnail cache files on disk and moves bitmaps into and out of them. push encodes a
 * task's Java Bitmap or native bitmap into a cache path that CacheClientMgr builds, and pull
 * decodes an existing cache file back into the task. Both make the task mRunningTask through
 * addNewTask, which first closes any ImageLib handle still open in mHandler and then applies the
 * size and colour depth that switchCacheSet stored for the task's cache set. execute then runs the
 * encoder or decoder in ITERATOR_BASE_COST slices until it finishes, fails or reaches the
 * deadline. When a job finishes, a record is queued on the GalleryDBWorker thread, which passes it
 * to CacheClientMgr. Only one task and one handle are tracked at a time, so starting a new push or
 * pull abandons the previous one.
 */
package com.htc.sunny2.frameworks.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.SparseIntArray;

import com.htc.album.AlbumCommon.LayoutConstants;
import com.htc.album.AlbumUtility.Log;
import com.htc.album.imagelib.ImageLib;
import com.htc.opensense2.album.AlbumCommon.Constants;
import com.htc.sunny2.common.CacheItem;
import com.htc.sunny2.common.FilePerformanceUtil;

import java.io.File;
import java.io.Serializable;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Easy version of iterator cache manager.
 * User can create a IteratorFileCacheManager instance to manage whole system
 * path cache store into. Or user can have a self manager to control cache set
 * by self.
 */
public class IteratorFileCacheManager implements Serializable { // TODO: Use Iface
    private static final String TAG_NAME = "IterFCMgr";
    /**
     * Static, so each constructor overwrites it for every instance; makeCacheTaskPath copies it
     * into task.mFactor before a cache path is built.
     */
    public static int mScreenLarge;
    /**
     * Time slice in milliseconds given to each encodeIterate or decodeIterate call; execute stops
     * looping once less than this remains before the deadline.
     */
    private static final long ITERATOR_BASE_COST = 20; // 20ms is cost for iterator each time. 
    /**
     * Only incremented and decremented inside Constants.DEBUG log expressions, so it counts native
     * bitmaps only when debugging is on.
     */
    private static int NATIVE_BITMAP_COUNT = 0;

    /**
     * Codes returned by push, pull and execute. CANCEL is also what execute returns when the
     * deadline runs out before the job ends; the handle then stays open and a later execute call
     * resumes it.
     */
    private static final int CACHE_RESULT_CANCEL = 2;
    private static final int CACHE_RESULT_ERROR = 3;
    private static final int CACHE_RESULT_FINISH = 4;

    /**
     * Per cache set id: the file cache size here and the colour depth in mColorDepthSet.
     * switchCacheSet fills them and addNewTask reads them.
     */
    private SparseIntArray mFileCacheSet = new SparseIntArray();
    private SparseIntArray mColorDepthSet = new SparseIntArray();
    /**
     * Task that owns mHandler; execute always works on this task, not on a task passed in.
     */
    private CacheTask mRunningTask;
    /**
     * ImageLib encode or decode handle of mRunningTask, where 0 means none is open. doEncode and
     * doDecode set it; cancelHandlerOfRunningTask and a finished execute reset it to 0.
     */
    private int mHandler; // [RunningTask]
    /**
     * Guards only the task assignment and its size and depth setup in addNewTask.
     */
    private Object mTaskLocker = new Object();
    private ReentrantLock mLock = new ReentrantLock(true);

    /**
     * Created on the first BitmapFactory decode and then reused, together with its 64 KB temp
     * buffer, for every later one.
     */
    private BitmapFactory.Options mBitmapOptions;
    private Context mContext = null;
    /**
     * Fallback file cache size, used for sets configured with a size of 0 or less, and for sets
     * never configured.
     */
    private int mCacheSize = -1;
    private CacheTask mDeleteTask = null;
    private GalleryDBWorker mGalleryDBWorker = null;

    /**
     * This method is for external call. In order to get the current cache task factor.
     * @param context Application context.
     * @return Current factor setting.
     */
    public final static int GetCacheTaskFactorParam(Context context) {
        // 1280 is returned when the screen lookup throws.
        int factor = 1280;
        try {
            factor = LayoutConstants.getScreenDisplayLong(context);
            if (Constants.DEBUG) {
                Log.d(TAG_NAME, "[GetCacheParam]factor=" + factor);
            }
        } catch (Exception ex) {
            factor = 1280;
            Log.e(TAG_NAME, "[GetCacheParam] Exception: " + ex);
        } finally {
            // Runs on both the success and the exception path.
            Log.d(TAG_NAME, "[noDB]");
        }
        return factor;
    }

    /**
     * Set context and default file cache size.
     * Cache set should be selected by other API.
     *
     * @param context Using context.
     * @param fileCacheSize Default cache file size.
     */
    public IteratorFileCacheManager(Context context, int fileCacheSize) {
        mContext = context;
        mCacheSize = fileCacheSize;
        mDeleteTask = null; // Default as null and not delete task.
        // Needs mContext, so it must come after the assignment above.
        initializeThumbDB();
        mGalleryDBWorker = new GalleryDBWorker();
        // The worker's handler only exists after onLooperPrepared, which sleeps 1200 ms first; DB
        // messages sent before that are dropped by sendMessage.
        mGalleryDBWorker.start();
        // Overwrites the static factor shared by all instances.
        mScreenLarge = GetCacheTaskFactorParam(context);        
    }

    /**
     * Use factor instead of context.
     * @param factor factor from GetCacheTaskFactorParam
     */
    public IteratorFileCacheManager(int factor){
        // No context and no DB worker, so execute queues no DB records. A cache size of 0 means
        // tasks in unconfigured sets get size 0. The cache manager is not initialised here.
        mContext = null;
        mCacheSize = 0;
        mDeleteTask = new CacheTask();
        mGalleryDBWorker = null;
        mScreenLarge = factor;
    }
    
    /**
     * If fileCacheSize <= 0, use default value.
     * @param cacheSet Id of cache set.
     * @param fileCacheSize Cache file size need to cache.
     */
    public synchronized void switchCacheSet(int cacheSet, int fileCacheSize, int colorDepth) {
        // Replaces any earlier entry. For example, switchCacheSet(5, 0, 0) stores mCacheSize and
        // depth 16 for set 5, and switchCacheSet(5, 300, 32) stores 300 and 32.
        mFileCacheSet.delete(cacheSet);
        if (fileCacheSize > 0) {
            mFileCacheSet.put(cacheSet, fileCacheSize);
        } else {
            mFileCacheSet.put(cacheSet, mCacheSize);
        }
        
        mColorDepthSet.delete(cacheSet);
        // A depth of 32 later makes execute allocate ARGB_8888 decode bitmaps; every other value,
        // including the default 16, gives RGB_565.
        if (colorDepth > 0) {
        	mColorDepthSet.put(cacheSet, colorDepth);
        } else {
        	mColorDepthSet.put(cacheSet, 16);
        }
    }

    /**
     * Returns false only for a null task. Otherwise it closes the previous task's handle and makes
     * this task current with its set's size and depth.
     */
    private boolean addNewTask(CacheTask task) {
        boolean ret = true;
        if (task == null) {
            return false;
        }
        // Cancel unfinished task first.
        cancelHandlerOfRunningTask();
        // The old handle is already closed and mHandler is 0 at this point, so the new task starts
        // with no open handle.
        synchronized (mTaskLocker) {
            mRunningTask = task;
            // -1 marks a set that switchCacheSet never configured; that case and any stored value
            // of 0 or less fall back to mCacheSize.
            int fileCacheSize = mFileCacheSet.get(task.mCacheSet, -1);
            if (fileCacheSize > 0) {
                mRunningTask.mFileCacheSize = fileCacheSize;
            } else {
                mRunningTask.mFileCacheSize = mCacheSize;
            }
            // Same fallback for depth: an unconfigured set decodes at 16.
            int mColor = mColorDepthSet.get(task.mCacheSet, -1);
            if (mColor > 0) {
            	mRunningTask.mColorDepth = mColor;
            } else {
            	mRunningTask.mColorDepth = 16;
            }
        }
        return ret;
    }

    /**
     * Reads and then zeroes mHandler before closing it, so the same handle cannot be ended twice.
     * Nothing happens when no task or no handle is open.
     */
    private void cancelHandlerOfRunningTask() {
        CacheTask task = mRunningTask;
        int handler = mHandler;

        mHandler = 0;     
        if ((task != null) && (handler != 0)) {
            // Type 2 is treated as decode, as in execute; every other type is ended as an encode.
            if (task.mCacheType == 2) { // decode task
                if (!task.mUseNativeBitmap) {
                    ImageLib.sInstance().decodeEnd(handler, null);
                } else {
                    // Create new native bitmap because may something in using bitmap.
                    int nativeBitmapHandle = ImageLib.sInstance().createNativeBitmap();
                    // If no spare native bitmap can be created, the decode is ended with null, as
                    // for the Java Bitmap case.
                    if (nativeBitmapHandle != 0) {
                        if (Constants.DEBUG) {
                            Log.d("CacheTask", "++NATIVE_BMP_COUNT [addNewTask]" + ++NATIVE_BITMAP_COUNT + ", " + nativeBitmapHandle);
                        }

                        // The decoder writes into the spare handle, which is destroyed at once, so
                        // the task's own native bitmap is left unchanged.
                        ImageLib.sInstance().decodeEndForNativeBitmap(handler, nativeBitmapHandle);
                        ImageLib.sInstance().destroyNativeBitmap(nativeBitmapHandle);
                        if (Constants.DEBUG) {
                            Log.d("CacheTask", "--NATIVE_BMP_COUNT [addNewTask]" + --NATIVE_BITMAP_COUNT + ", " + nativeBitmapHandle);
                        }
                    } else {
                        ImageLib.sInstance().decodeEnd(handler, null);
                    }
                }

                Log.i(TAG_NAME, "[cancelRunningTask] decode task.handler = " + handler);
            } else {
                ImageLib.sInstance().encodeEnd(handler);
                Log.i(TAG_NAME, "[cancelRunningTask] encode task.handler = " + handler);
            }
        }
    }


    /**
     * Push one bitmap into CACHE set.
     *
     * @param task Cache task waitting to be processed.
     * @return Result of bitmap push. CACHE_RESULT defines.
     */
    public int push(CacheTask task, long deadline) {
        // ERROR is returned for a null task, when there is no bitmap, no source path or no storage
        // space, and whenever doEncode fails.
        int nRet = CACHE_RESULT_ERROR;
        if (task == null) {
            Log.w(TAG_NAME, "Push by empty cahce task.");
        } else {
            // The type is set before addNewTask so that, if this task is later cancelled,
            // cancelHandlerOfRunningTask ends it with encodeEnd.
            task.mCacheType = FileCacheTask.FILE_CACHE_ENCODE;
            // to check null if bitmap is pass by object or pass by id of native bitmap
            if ((task.mCacheBmp != null) || (task.getNativeBitmapHandleWithoutNew() != 0)) {
                // Checked before the task becomes current, so a full disk leaves the previous
                // running task untouched.
                boolean isNoSpace = !isStorageSpaceAvailable(task);
                if ((task.mFilePath != null) && (!isNoSpace)) {
                    boolean isAddRet = addNewTask(task);
                    if (isAddRet) {
                        task.mFactor = mScreenLarge;
                        if (task.mFilePath != null) {
                            File f0 = new File(task.mFilePath);
                            if (FilePerformanceUtil.exists(f0, TAG_NAME + "[push]")) {
                                // Source file size is recorded on the task only when the source
                                // exists; otherwise the field keeps its earlier value.
                                task.mFileSize = f0.length();
                            }
                        }
                        
                        task.mCacheOutputPath = makeCacheTaskPath(task);
                        
                        File f1 = null;
                        // For cache set 12 with a non-zero mFlag the encoder writes to a ".tmp"
                        // file, and execute renames it to the final path when it finishes;
                        // doEncode chooses the same path with the same test.
                        if( task.mFlag == 0 || task.mCacheSet != 12){
                	        f1 = new File(task.mCacheOutputPath);
                    	}else{
                	        f1 = new File(task.mCacheOutputPath + ".tmp");
                	    }
                        // Delete made cache item if it is exist.
                        if (FilePerformanceUtil.exists(f1, TAG_NAME + "[push]")) {
                            FilePerformanceUtil.delete(f1, TAG_NAME + "[push]");
                        }
                        // Starts the encode and runs it until it finishes, fails or reaches the
                        // deadline.
                        nRet = doEncode(task, deadline);
                    }
                } else {
                    Log.e(TAG_NAME, "[push] Error caused by mFilePath = " +
                            task.mFilePath + " or No space = " + isNoSpace);
                }
            } else {
            	Log.w(TAG_NAME, "[push]task.mCacheBmp = " + task.mCacheBmp + ", task.mNativeBitmapHandle" +
                        task.getNativeBitmapHandleWithoutNew());
            }
        }
        return nRet;
    }

    /**
     * Start to do encode action.
     * @ingroup Internal
     */
    protected int doEncode(CacheTask task, long deadline) {
        // Switch mode so need to init.
        int cacheRet = CACHE_RESULT_ERROR;
        // The encoder's target path; doEncode adds the same ".tmp" suffix as push for set 12 with
        // a non-zero mFlag.
        String path = task.mCacheOutputPath;

        if(task.mFlag != 0 && task.mCacheSet == 12) {
        	path += ".tmp";    	
        }
        
        Bitmap bitmap = task.mCacheBmp;
        
        int tempNativeBitmapHandler = 0;
        int nativeBitmapHandle = 0;
        
        // Under the task's lock the task's native bitmap is swapped into a new handle, so encoding
        // reads from that handle. If no handle can be created, the native source is skipped.
        synchronized (task.getLOCK()) {
            nativeBitmapHandle = task.getNativeBitmapHandleWithoutNew();
            if (nativeBitmapHandle != 0) {
                tempNativeBitmapHandler = ImageLib.sInstance().createNativeBitmap();
                if (tempNativeBitmapHandler != 0) {
                    ImageLib.sInstance().swapNativeBitmap(tempNativeBitmapHandler, nativeBitmapHandle);
                }
            }
        }
        
        // A Java Bitmap takes priority when the task has both kinds of source.
        if (bitmap != null) {
            mHandler = ImageLib.sInstance().encodeBegin(bitmap, path, 0, bitmap.getWidth(), bitmap.getHeight());
        } else if (tempNativeBitmapHandler != 0) {
            mHandler = ImageLib.sInstance().encodeBeginByNativeBitmap(tempNativeBitmapHandler, true, path, 0, ImageLib.sInstance().getNativeBitmapWidth(tempNativeBitmapHandler), ImageLib.sInstance().getNativeBitmapHeight(tempNativeBitmapHandler));
        }
        // The temporary handle is destroyed as soon as encodeBegin has been called.
        if (tempNativeBitmapHandler != 0) {
            ImageLib.sInstance().destroyNativeBitmap(tempNativeBitmapHandler);
        }
        
        // When neither source opened an encoder, ERROR is returned, execute is not run and
        // mHandler stays 0.
        if (mHandler != 0) {
            if (Constants.DEBUG) {
                Log.d(TAG_NAME, "doEnc");
            }
            cacheRet = execute(deadline);
        }
        return cacheRet;
    }

    /**
     * Pull one bitmap with file full path.
     * Dangling or NULL argument may cause some error.
     *
     * @param task Cache task waitting to be processed.
     * @return Result of bitmap pull. CACHE_RESULT defines.
     */
    public int pull(CacheTask task, long deadline) {
        // ERROR is also the result when no cache file exists, so callers see a cache miss as an
        // error.
        int ret = CACHE_RESULT_ERROR;
        if ((task == null) || (task.mFilePath == null)) {
            Log.w(TAG_NAME, "Pull by empty filename");
        } else {
            // The task becomes current even when the cache file is missing later, which closes any
            // earlier job.
            boolean nRet = addNewTask(task);
            if (nRet) {
                task.mFactor = mScreenLarge;
                // Set before doDecode so that execute and cancelHandlerOfRunningTask treat this
                // task as a decode.
                task.mCacheType = FileCacheTask.FILE_CACHE_DECODE;
                if (task.mFilePath != null) {
                    File f1 = new File(task.mFilePath);
                    if (FilePerformanceUtil.exists(f1, TAG_NAME + "[push]")) {
                        task.mFileSize = f1.length();
                    }
                }
                task.mCacheOutputPath = makeCacheTaskPath(task, task.mUseCacheService);
                File f0 = new File(task.mCacheOutputPath);
                // No decoder is opened unless the cache file exists.
                if (FilePerformanceUtil.exists(f0, TAG_NAME + "[pull]")) {
                    // A zero-length cache file is deleted and ERROR returned, so the next push for
                    // this source writes a new one.
                    if (f0.length() <= 0) {
                         Log.w2(TAG_NAME, "Invalid cache size. (", f0.length(),
                             ") task path ", task.mFilePath,
                             ", cache path ", task.mCacheOutputPath);                      
                            
                        FilePerformanceUtil.delete(f0, TAG_NAME + "[pull]");
                    } else {
                        ret = doDecode(task, deadline);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Start to do decode action.
     * @ingroup Internal
     */
    protected int doDecode(CacheTask task, long deadline) {
        int ret = CACHE_RESULT_ERROR;
        // Switch mode so need to init.
        if (!task.mIsSkiaDecodeBitmap) { 
            mHandler = ImageLib.sInstance().decodeBegin();
            // If no decoder can be opened, ERROR is returned without running execute.
            if (mHandler == 0) {
                return ret;
            }

            if (task.mUseNativeBitmap) {
                ImageLib.sInstance().setUseNativeBitmap(mHandler);
            }

            // mRunningTask is the task that addNewTask just installed, so this is the depth
            // configured for the task's cache set.
            int mColor = mRunningTask.mColorDepth;
            ImageLib.sInstance().setBitmapColorDepth(mHandler, mColor);
            ImageLib.sInstance().setPreferSize(mHandler, -1, -1);
            ImageLib.sInstance().setScaleType(mHandler, 1);
            // Decodes the cache file, not the original source file.
            ImageLib.sInstance().loadFromFilePath(mHandler, mRunningTask.mCacheOutputPath);

            if (Constants.DEBUG) {
                Log.d(TAG_NAME, "doDec");
            }
        }
        // Runs the decode until it finishes, fails or reaches the deadline.
        ret = execute(deadline);
        return ret;
    }

    /**
     * Get current task for client usage.
     * @return Currently running task.
     */
    public CacheTask getCacheTask() {
        return mRunningTask;
    }

    /**
     * The deadline is an absolute SystemClock.elapsedRealtime time in milliseconds: 0 means no
     * limit and a negative value cancels. The job is always mRunningTask with the handle in
     * mHandler.
     */
    public int execute(long deadline) {
        int cacheRet = CACHE_RESULT_ERROR;
        if (mRunningTask == null) {
            cacheRet = CACHE_RESULT_ERROR;
        } else if (deadline < 0) {
            cancelHandlerOfRunningTask();
            CacheTask curTask = mRunningTask;
            if (curTask != null) {
                curTask.release();
            } else {
                Log.i(TAG_NAME, "[execute]task is null!");
            }

            return CACHE_RESULT_CANCEL;
        } else {
            // The loop tests its condition before the first step. With deadline = now + 50, steps
            // run at 50 ms spare; if one takes 25 ms, another runs at 25 ms; at about 0 ms spare
            // it stops and returns CANCEL. A non-zero deadline under 20 ms away runs no step at
            // all.
            long current = SystemClock.elapsedRealtime();
            long start = current;
            long spare = deadline - current;
            boolean isDecode = (mRunningTask.mCacheType == 2);
            cacheRet = CACHE_RESULT_CANCEL;

            // Local copies, so the loop keeps using this handle and task even if the fields are
            // reassigned elsewhere.
            int handler = mHandler;     
            CacheTask task = mRunningTask;     
            Bitmap skBitmap = null;
            if ((handler != 0) || task.mIsSkiaDecodeBitmap) {
                while (((deadline == 0) || (spare >= ITERATOR_BASE_COST)) && cacheRet == CACHE_RESULT_CANCEL) {
                    int handlerRet = 0;
                    if (isDecode) {                        
                        if (true == task.mIsSkiaDecodeBitmap) {
                            // Decode options are RGB_565, dithered, at full size (sample size 1).
                            BitmapFactory.Options options = mBitmapOptions;
                            if (options == null) {
                                options = new BitmapFactory.Options();
                                options.inDither = true;
                                options.inPreferredConfig = Bitmap.Config.RGB_565;
                                options.inSampleSize = 1;
                                options.inTempStorage = new byte[64 * 1024];
                                mBitmapOptions = options;
                            }
                            // For a CacheItem, a bitmap of the item's target size from
                            // CacheItem.getCacheBitmap is offered for reuse; other tasks decode
                            // into a new bitmap.
                            if (task instanceof CacheItem) {
                                CacheItem item = (CacheItem) task;
                                Bitmap bmp = CacheItem.getCacheBitmap(item.mTargetWidth, item.mTargetHeight);
                                options.inBitmap = bmp;
                            } else {
                                options.inBitmap = null;
                            }
                            try {
                                skBitmap = BitmapFactory.decodeFile(task.mCacheOutputPath, options);
                                // If the decoder returned a different bitmap, or null, the offered
                                // bitmap is recycled and cleared. A null result therefore leads to
                                // a retry below with no inBitmap.
                                if (options.inBitmap != null && options.inBitmap != skBitmap) {
                                    // we use a new bitmap, so recycle the inBitmap
                                    CacheItem.recycleBitmap(options.inBitmap);
                                    options.inBitmap = null;
                                }
                                if (skBitmap == null) {
                                    if (Constants.DEBUG) {
                                        Log.d(TAG_NAME, "Can't decode from inBitmap, (null)" + ", file=" + task.mCacheOutputPath);
                                    }
                                    skBitmap = BitmapFactory.decodeFile(task.mCacheOutputPath, options);
                                }
                            } catch (IllegalArgumentException ex) {
                                CacheItem.recycleBitmap(options.inBitmap);
                                options.inBitmap = null;
                                if (Constants.DEBUG) {
                                    Log.d(TAG_NAME, "Can't decode from inBitmap, (exception)" + ", file=" + task.mCacheOutputPath);
                                }
                                skBitmap = BitmapFactory.decodeFile(task.mCacheOutputPath, options);
                            }
                            // A BitmapFactory decode ends in one pass: 1 finishes the loop and -1
                            // makes it fail.
                            if (skBitmap != null) {
                                handlerRet = 1;
                            } else {
                                handlerRet = -1;
                            }
                        } else {
                            handlerRet = ImageLib.sInstance().decodeIterate(handler, ITERATOR_BASE_COST);
                        }
                    } else {
                        handlerRet = ImageLib.sInstance().encodeIterate(handler, ITERATOR_BASE_COST);
                    }
                    
                    // 0 keeps the loop running, 1 or 2 finishes it and any other value is an
                    // error; either of the last two ends the loop.
                    switch (handlerRet) {
                        case 0: // Continue
                            cacheRet = CACHE_RESULT_CANCEL;
                            break;
                            
                        case 1: // Finish              
                        case 2:              
                            cacheRet = CACHE_RESULT_FINISH;
                            break;
                            
                        default: // Failed, including skia decoder failure (-1)
                            cacheRet = CACHE_RESULT_ERROR;
                            break;
                    }

                    current = SystemClock.elapsedRealtime();
                    // With a deadline of 0, spare turns negative but the deadline == 0 test keeps
                    // the loop going until a finish or an error.
                    spare = deadline - current;
                }
            } else {
                // No handle and no Skia decode means nothing to run, so ERROR is returned and the
                // task state is left as it is.
                return CACHE_RESULT_ERROR;
            }
            // Only a finished or failed job is closed. A CANCEL leaves mHandler and its handle
            // open for a later execute call.
            if (cacheRet != CACHE_RESULT_CANCEL) {
                int nativeBitmapHandle = 0;
                // Cleared before the handle is ended so that cancelHandlerOfRunningTask does not
                // end it a second time.
                mHandler = 0;
                if (isDecode) {
                    Bitmap bitmap = null;
                        
                    if (true == task.mIsSkiaDecodeBitmap) {
                        bitmap = skBitmap;
                    } else if (!task.mUseNativeBitmap) {
                        // Without a drawable, a target bitmap is allocated at the decoder's width
                        // and height. If allocation throws, mCacheBmp keeps its earlier value and
                        // that is passed to decodeEnd.
                        if (task.mBitmapDrawable == null) {
                            int width = ImageLib.sInstance().getDecodeWidth(handler);
                            int height = ImageLib.sInstance().getDecodeHeight(handler);
                            try {
                                task.mCacheBmp = Bitmap.createBitmap(width, height, (task.mColorDepth == 32) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
                            } catch (Exception e) {
                                Log.w(TAG_NAME, "doDecode() NG e:" + e.getMessage());
                            }
                        } else {
                            task.mCacheBmp = task.mBitmapDrawable.getBitmap();
                        }

                        // The handle is ended for errors too, closing the decoder; a false result
                        // turns FINISH into ERROR.
                        if (!ImageLib.sInstance().decodeEnd(handler, task.mCacheBmp)) {
                            Log.w(TAG_NAME, "[execute] decodeEnd fail");
                            cacheRet = CACHE_RESULT_ERROR;
                        }
                    } else {
                        // Native decodes end into a fresh native bitmap, which is moved into the
                        // task below only on FINISH.
                        nativeBitmapHandle = ImageLib.sInstance().createNativeBitmap();
                        if (nativeBitmapHandle != 0) {
                            if (Constants.DEBUG) {
                                Log.d("CacheTask", "++NATIVE_BMP[execute]" + ++NATIVE_BITMAP_COUNT + "," + nativeBitmapHandle);
                            }

                            ImageLib.sInstance().decodeEndForNativeBitmap(handler, nativeBitmapHandle);
                        }
                    }
                    // The result still reads FINISH only when both the iteration and the decode
                    // end succeeded.
                    if (cacheRet == CACHE_RESULT_FINISH) {
                        if (true == task.mIsSkiaDecodeBitmap) {
                            task.mCacheBmp = bitmap;
                        } else if (task.mUseNativeBitmap) {
                            if (nativeBitmapHandle != 0) {
                                // The decoded pixels are swapped into the task's own native bitmap
                                // under its lock, and the temporary handle is then destroyed.
                                synchronized (task.getLOCK()) {
                                    ImageLib.sInstance().swapNativeBitmap(task.getNativeBitmapHandle(), nativeBitmapHandle);
                                    ImageLib.sInstance().destroyNativeBitmap(nativeBitmapHandle);
                                }

                                if (Constants.DEBUG) {
                                    Log.d("CacheTask", "--NATIVE_BMP[execute]" + --NATIVE_BITMAP_COUNT + "," + nativeBitmapHandle);
                                }
                            }
                        }

                        // On a cache hit, the source's access time is updated on the DB worker
                        // thread.
                        if (mGalleryDBWorker != null) {
                            mGalleryDBWorker.sendMessage(MSG_UPDATE_ACCESS_TIME,
                                    mGalleryDBWorker.new Parameter(task.mFilePath, task.mCacheOutputPath, task.mCacheSet, task.mFileCacheSize));
                        }
                    } else {
                        // On failure, a bitmap allocated here is recycled. A bitmap that belongs
                        // to the task's drawable is kept.
                        if (task.mBitmapDrawable == null && task.mCacheBmp != null) {
                            task.mCacheBmp.recycle();
                            task.mCacheBmp = null;
                        }

                        if (nativeBitmapHandle != 0) {
                            ImageLib.sInstance().destroyNativeBitmap(nativeBitmapHandle);
                            if (Constants.DEBUG) {
                                Log.d("CacheTask", "--NATIVE_BMP_COUNT [execute]" + --NATIVE_BITMAP_COUNT + ", " + nativeBitmapHandle);
                            }
                        }
                    }
                } else {
                    // The encoder is ended for both results, which closes the handle.
                    ImageLib.sInstance().encodeEnd(handler);
                    if (cacheRet == CACHE_RESULT_FINISH) {                          

                           File f3 = new File(task.mCacheOutputPath);
                           if (FilePerformanceUtil.exists(f3, TAG_NAME + "[pull]")) {
                               // A zero-length output file is deleted so that pull does not later
                               // treat it as a valid cache.
                               if (f3.length() <= 0) {
                                   Log.w2(TAG_NAME, "[CACHE_RESULT_FINISH]Encode failed. (", f3.length(),
                                           ") task path ", task.mFilePath,
                                           ", cache path ", task.mCacheOutputPath);
                                   FilePerformanceUtil.delete(f3, TAG_NAME + "[pull]");
                               }           
                           }

                  		 try {
                  	    	 // Only for set 12 with a non-zero mFlag: the ".tmp" file is renamed
                  	    	 // to the final path and an EXIF orientation is written. mOrientation
                  	    	 // 270 gives 270/90%4 = 3, which is ROTATE_270, and 450 gives 1, which
                  	    	 // is ROTATE_90. A result outside 0 to 3 is written as the number
                  	    	 // itself.
                  	    	 if(task.mFlag != 0 && task.mCacheSet == 12){
                	    		 File f = new File(task.mCacheOutputPath + ".tmp");
                	    	     if(f.exists()) {
                	    	    	 f.renameTo(new File(task.mCacheOutputPath));
                	    	     }
                  	    	 
                	    	     int deg = task.mOrientation/90%4;
                	    	     int orit = deg;
                	    	     
                	    	     if(deg == 0) {
                	    	    	 orit = ExifInterface.ORIENTATION_NORMAL;
                	    	     }
                	    	     else if(deg == 1) {
                	    		     orit = ExifInterface.ORIENTATION_ROTATE_90;
                	    	     }
                	    	     else if(deg == 2) {
                	    		     orit = ExifInterface.ORIENTATION_ROTATE_180;
                	    	     }
                	    	     else if(deg == 3) {
                	    		     orit = ExifInterface.ORIENTATION_ROTATE_270;
                	    	     }
                  	    	 
                                 // Reads and rewrites the EXIF data of the renamed final file.
                                 ExifInterface exif = new ExifInterface(task.mCacheOutputPath);         
                            
                             	 exif.setAttribute(ExifInterface.TAG_ORIENTATION , 
                                           Integer.toString(orit));

                                 exif.saveAttributes();
                                 
                                 if (Constants.DEBUG) {
                             	    int rot = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                             	    if (Constants.DEBUG) Log.d(TAG_NAME, "[DMCCache][rotate]:" + task.mCacheOutputPath + "," + rot + "," + task.mOrientation + "," + orit);                                	   
                                 	
                                 	if (Constants.DEBUG) Log.d(TAG_NAME, "[DMCCache][rotate][filepath]:" + task.mFilePath);
                                 }
                	    	 }
                		} catch (Exception e) {
                			Log.e(TAG_NAME, "[DMCCache][Rename]:" + task.mCacheOutputPath + ".tmp,"+e);
                		}

                          // Write record into DB
                        if (mGalleryDBWorker != null) {
                            // Records the new cache file with its cache set and size on the DB
                            // worker thread.
                            mGalleryDBWorker.sendMessage(MSG_INSERT,  mGalleryDBWorker.new Parameter(task.mFilePath, task.mCacheOutputPath, task.mCacheSet, task.mFileCacheSize));
                        }
                    }
                }
            }
            current = SystemClock.elapsedRealtime();

            if (Constants.DEBUG) {
                long interval = current - deadline;  
				// With a deadline of 0, interval equals the current time, so this timing log
				// always fires in debug builds.
				if (interval > 5) {
                    long spent = current - start;
                    if (Constants.DEBUG) {
                        Log.d2(TAG_NAME, spent, ",doDec=", isDecode ? 1 : 0);
                    }
                }
            }
        }
        return cacheRet;
    }

    /**
     * Deletes the cache file at the path this task maps to, using the current factor. No DB record
     * is changed.
     */
    public void remove(CacheTask task) {
        if (task != null) {
            String fullPath = makeCacheTaskPath(task);
            if (Constants.DEBUG) {
                Log.i(TAG_NAME, "[remove] Cache path: " + fullPath);
            }
            File f0 = new File(fullPath);
            if (FilePerformanceUtil.exists(f0, TAG_NAME + "[remove]")) {
                FilePerformanceUtil.delete(f0, TAG_NAME + "[remove]");
            }
        }
    }

    /**
     * Release sources.
     * If you want to operate file cache manager again, please create new instance.
     */
    public void release() {
        Log.i(TAG_NAME, "[release] Release now...");
        // Installing an empty task through addNewTask closes any handle still open for the running
        // task. That empty task stays as mRunningTask.
        addNewTask(new CacheTask("", 0L, 0L, 0));
        try {
            // mContext is null for instances made with the factor constructor.
            CacheClientMgr.GetMgr().deInitCacheMgr(mContext);
            if (mGalleryDBWorker != null) {
                // HandlerThread.quit stops the looper without handling queued messages, so DB
                // writes not yet processed are dropped.
                mGalleryDBWorker.quit();
                mGalleryDBWorker = null;
            }
        } catch (Exception ex) {
            Log.e(TAG_NAME, "[release] Exception: " + ex);
        }
        
        // After this, every cache set falls back to mCacheSize and depth 16.
        mFileCacheSet.clear();
        mColorDepthSet.clear();
        mContext = null;
        Log.v(TAG_NAME, "[release] --");
    }

    /**
     * This method is used to create the full path to access cache item.
     * @param task The cache task.
     * @return Full path of the cache item.
     */
    protected String makeCacheTaskPath(CacheTask task) {
        return makeCacheTaskPath(task, false);
    }

    /**
     * This method is used to create the full path to access cache item.
     * @param task The cache task.
     * @param queryByService query by service or not
     * @return Full path of the cache item.
     */
    protected String makeCacheTaskPath(CacheTask task, boolean queryByService) {
	
        // The factor is stored on the task first because CacheClientMgr builds the path from the
        // task, so a change of factor changes the path.
        task.mFactor = mScreenLarge;
        return CacheClientMgr.GetMgr().GetCacheFullPath(task);
    }

    /**
     * Check storage space whether available or not.
     * If no, app should do some action to guarantee user disk free.
     *
     * @param task Cache task need to test toward available default path.
     * @return Whether available or not.
     */
    private boolean isStorageSpaceAvailable(CacheTask task) {
        // Delegates the free-space check for this task's cache location to CacheClientMgr.
        return CacheClientMgr.GetMgr().isStorageSpaceAvailable(task);
    }

    private void initializeThumbDB() {
        // Uses mContext, so it must be called after the constructor assigns it.
        CacheClientMgr.GetMgr().initCacheMgr(mContext);
    }

    private void closeThumnDB() {
    }

    /**
     * Runs on the DB worker thread; failures are only logged, so a missed access-time update never
     * reaches the caller.
     */
    private void updateDBAccessTime(String filePath, String cachePath, int cacheSet) {
        try {
            CacheClientMgr.GetMgr().asynUpdateCache(filePath, cachePath, cacheSet, mContext);
        } catch (Exception ex) {
            Log.e(TAG_NAME, "[asynUpdateCache]:", ex);
        }
    }

    /**
     * Runs on the DB worker thread; exceptions are logged and swallowed.
     */
    private void insertThumbDB(String filePath, String cachePath, int cacheSet, int cacheSize) {
        try {
            CacheClientMgr.GetMgr().asynAddCache(filePath, cachePath, cacheSet, cacheSize, mContext);
        } catch (Exception ex) {
            Log.e(TAG_NAME, "[asynUpdateCache]:", ex);
        }
    }

    /**
     * Message codes handled by GalleryDBWorker's handler.
     */
    private static final int MSG_INSERT = 2;
    private static final int MSG_UPDATE_ACCESS_TIME = 3;

    /**
     * Lowest-priority thread that performs the cache-record writes queued by execute, keeping them
     * off the calling thread. As an inner class it calls the enclosing instance's insert and
     * update methods.
     */
    private class GalleryDBWorker extends HandlerThread {

        /**
         * Arguments carried in a message; type holds the cache set id.
         */
        class Parameter {
            String filePath;
            String cachePath;
            int type;
            int cacheSize;
            public Parameter(String filePath, String cachePath, int type, int cacheSize){
                this.filePath = filePath;
                this.cachePath = cachePath;
                this.type = type;
                this.cacheSize = cacheSize;
            }
        }

        public GalleryDBWorker() {
            // Runs at the lowest process thread priority.
            super("FileCacheMonitor", android.os.Process.THREAD_PRIORITY_LOWEST);
        }

        /**
         * Null until onLooperPrepared has run; until then sendMessage drops messages.
         */
        private Handler mdbHandler = null;

        /**
         * Posts an insert or access-time update to the worker; a message sent before the handler
         * exists is lost, not queued.
         */
        void sendMessage(int type, Object obj) {
            if (mdbHandler != null) {
                mdbHandler.sendMessage(mdbHandler.obtainMessage(type, obj));
            }
        }

        @Override
        protected void onLooperPrepared() {

            // Delays handler creation by 1200 ms after the thread starts; an interruption just
            // ends the wait early.
            try {
                Thread.sleep(1200);    
            } catch (Exception ex0) {

            }
            // Bound to this thread's looper, so handleMessage runs on the worker thread.
            mdbHandler = new Handler(getLooper()) {
                public void handleMessage(Message msg) {
                    switch (msg.what) {
                        case MSG_INSERT:
                            // A missing or wrong-typed payload is ignored.
                            if (msg.obj != null && (msg.obj instanceof Parameter)) {
                                try {
                                    Parameter param = (Parameter) msg.obj;
                                    insertThumbDB(param.filePath, param.cachePath, param.type, param.cacheSize);
                                } catch (Exception e) {
                                    Log.w("FileCacheMonitor", "fail to insert db", e);
                                }
                            }
                            break;

                        case MSG_UPDATE_ACCESS_TIME:
                            if (msg.obj != null && (msg.obj instanceof Parameter)) {
                                try {
                                    Parameter param = (Parameter) msg.obj;
                                    // Access-time updates do not use cacheSize.
                                    updateDBAccessTime(param.filePath, param.cachePath, param.type);
                                } catch (Exception e) {
                                    Log.w("FileCacheMonitor", "fail to update db", e);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            };
        }

        @Override
        public void run() {
            // super.run returns only after the looper quits, and closeThumnDB then runs on this
            // thread.
            super.run();
            closeThumnDB();
        }

    }
    
}
