/*
 * Decodes image tiles on its own looper thread with a BitmapRegionDecoder. Callers pick a source
 * with a setupRegionDecoder overload, queue TileDecodeItems with addDecodeItem, and get each
 * result on the decoder thread through the completion listener. Each queued item is paired with
 * one DECODE_IMAGE message, and the handler takes the highest-priority item from the queue for it.
 * Tiles whose scaled size is 256x256 decode into bitmaps from a small reuse pool, which listeners
 * refill through addReuseBitmap. The thread must be started and initHandler called before items
 * are added, and release shuts it down.
 */
package com.htc.sunny2.fullfilmview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.htc.album.AlbumUtility.Log;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.TimeUnit;

public class TileDecoder extends HandlerThread {

    /**
     * Static, so region decoding and decoder replacement are serialized across all TileDecoder
     * instances, not only within one.
     */
    private static final Object LOCK = new Object();
    private String LOG_TAG = "TileDecoder";

    private BitmapRegionDecoder mBitmapRegionDecoder = null;
    private boolean             mValid = true;
    private Handler             mHandler = null;
    private TileDecodeCompleteListener mCallback = null;
    /**
     * Once set, new items, clears, pooled bitmaps and new decoder sources are all ignored.
     */
    private boolean      quitFlag = false;
    private PriorityBlockingQueue<TileDecodeItem> queue = null;
    /**
     * Holds at most BITMAP_REUSE_COUNT bitmaps; offer drops a bitmap without error when the pool
     * is full.
     */
    private ArrayBlockingQueue<Bitmap> bitmapReuseQueue = null;
    /**
     * Counts pooled bitmaps created on demand; once it reaches five, tile decoding waits on the
     * pool instead of allocating.
     */
    private int bitmapsCreatedForReuseQueue = 0;
    private final int BITMAP_REUSE_COUNT = 5;


    public interface TileDecodeCompleteListener {
        public void onTileDecodeComplete(TileDecodeItem di);
    }

    public void setTileDecodeCompleteCallback(TileDecodeCompleteListener callback) {
        mCallback = callback;
    }

    public void addDecodeItem(TileDecodeItem item) {
        if(!quitFlag) {
            if (queue != null) {
                queue.add(item);
            }
            // Each message makes the handler take one item, which keeps items and messages paired.
            // mHandler is built in initHandler, so calling this earlier throws a
            // NullPointerException.
            mHandler.sendEmptyMessage(DECODE_IMAGE);
        }
    }

    public void clearQueue() {
        if(!quitFlag) {
            // Pending messages go with the items, so no message is left waiting on an empty queue.
            mHandler.removeMessages(DECODE_IMAGE);
            if (queue != null) {
                queue.clear();
            }
        }
    }

    public void addReuseBitmap(Bitmap bitmap) {
        if (!quitFlag) {
            bitmapReuseQueue.offer(bitmap);
        }
    }

    /**
     * Called from release. The 1x1 bitmap wakes a handler blocked polling the pool, and because
     * quitFlag is already set, the handler recycles it and skips the decode.
     */
    private void addQuitBitmap() {
        quitFlag = true;
        Bitmap bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        bitmapReuseQueue.offer(bitmap);
    }

    public TileDecoder(String name) {
        super(name);
        queue = new PriorityBlockingQueue<TileDecodeItem>();
        bitmapReuseQueue = new ArrayBlockingQueue<Bitmap>(BITMAP_REUSE_COUNT);
    }

    static final int DECODE_IMAGE     = 50000;
    static final int RELEASE_DECODER  = 50001;

    /**
     * Must run after start(), because the Handler is built on this thread's looper. The Options
     * object is shared by every message and used only on this thread.
     */
    public void initHandler() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        options.inPreferQualityOverSpeed = true;
        options.inMutable = true;
        mHandler = new Handler(getLooper()) {
            public void handleMessage(Message msg) {
                try {
                    switch (msg.what) {
                        case DECODE_IMAGE:
                            // Waits up to a day for an item and returns null only on timeout.
                            TileDecodeItem DI = queue.poll(1, TimeUnit.DAYS);
                            if (DI == null) {
                                Log.e(LOG_TAG, "[HTCAlbum][TileDecoder][handleMessage][DECODE_IMAGE]DI is null");
                            } else {
                                options.inBitmap = null;
                                // Source rectangle size scaled by the level. For example, borders
                                // 0..1024 at level 2 give 1024 >> 2 = 256, which selects a pooled
                                // 256x256 bitmap; other sizes decode into a fresh bitmap.
                                int region_width = ((DI.rightBorder - DI.leftBorder) >> DI.level);
                                int region_height = ((DI.bottomBorder - DI.topBorder) >> DI.level);
                                if (region_width == 256 && region_height == 256) {
                                    Bitmap b = null;
                                    // Pooled bitmaps are created lazily, up to five, while the
                                    // pool is empty. After that the handler blocks until a
                                    // listener or release returns one.
                                    if (bitmapsCreatedForReuseQueue < BITMAP_REUSE_COUNT && bitmapReuseQueue.isEmpty()) {
                                        b = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
                                        bitmapsCreatedForReuseQueue++;
                                    }
                                    else
                                        b = bitmapReuseQueue.poll(1, TimeUnit.DAYS);
                                    options.inBitmap = b;
                                }
                                // Set by release while this message was waiting, so the bitmap it
                                // took is recycled instead of decoded into.
                                if (quitFlag) {
                                    if (options.inBitmap != null) {
                                        options.inBitmap.recycle();
                                    }
                                    break;
                                }

                                // Subsamples by 2^level. At level 2 every fourth pixel is read, so
                                // a 1024-pixel border span yields 256 pixels.
                                options.inSampleSize = 1 << DI.level;
                                synchronized (LOCK) {
                                    // A null mPathName means the source is a stream or descriptor,
                                    // and any item is accepted. Otherwise, items for another path
                                    // are dropped without a callback and their bitmap goes back to
                                    // the pool.
                                    if (mPathName == null || mPathName.equals(DI.pathName)) {
                                        // With no decoder set, decoding is skipped and the
                                        // listener still runs with DI.bitmap unchanged.
                                        if (mBitmapRegionDecoder != null) {
                                            boolean b_adj = true;
                                            try {
                                                DI.bitmap = mBitmapRegionDecoder.decodeRegion(
                                                                    new Rect(DI.leftBorder,
                                                                             DI.topBorder,
                                                                             DI.rightBorder,
                                                                             DI.bottomBorder),
                                                                              options);
                                            } catch(IllegalArgumentException e) {
                                                // A rejected region drops the item without calling
                                                // the listener.
                                                b_adj = false;
                                                if (options.inBitmap != null) {
                                                    addReuseBitmap(options.inBitmap);
                                                }
                                                Log.w(LOG_TAG, "[HTCAlbum][TileDecoder][handleMessage][DECODE_IMAGE]illegal argument when decodeRegion");
                                            }
                                            if (b_adj == false)
                                                break;
                                        }
                                    } else {
                                        if (options.inBitmap != null) {
                                            addReuseBitmap(options.inBitmap);
                                        }
                                        Log.w(LOG_TAG, "[HTCAlbum][TileDecoder][handleMessage][DECODE_IMAGE]inconsistent identifier");
                                        break;
                                    }
                                }
                                // decodeRegion returned the pooled bitmap, so it now belongs to
                                // the listener and the handler does not return it. The pool only
                                // gets it back through addReuseBitmap.
                                if (options.inBitmap == DI.bitmap) { // Bitmap reuse bitmap back
                                    DI.isBitmapReused = true;
                                } else {
                                    DI.isBitmapReused = false;
                                    // A different bitmap came back, so the unused pooled one is
                                    // returned to the pool.
                                    if (options.inBitmap != null) {
                                        addReuseBitmap(options.inBitmap); //Recycle reuse bitmap
                                    }
                                    options.inBitmap = null;
                                }
                                if (mCallback != null) {
                                    mCallback.onTileDecodeComplete(DI);
                                }
                            }
                            break;
                        // Recycles the decoder, drops both queues, then quit stops the looper so
                        // no further messages run.
                        case RELEASE_DECODER:
                            synchronized (LOCK) {
                                if (mBitmapRegionDecoder != null) {
                                    mBitmapRegionDecoder.recycle();
                                    mBitmapRegionDecoder = null;
                                }
                            }
                            queue = null;
                            if (bitmapReuseQueue != null) {
                                bitmapReuseQueue.clear();
                                bitmapReuseQueue = null;
                            }
                            quit();
                            break;
                        default:
                            super.handleMessage(msg);
                    }

                } catch (Exception e) {
                    // Also catches InterruptedException from the blocking polls, so one failing
                    // message does not end the thread.
                    Log.e(LOG_TAG, "[HTCAlbum][TileDecoder][handleMessage]exception");
                }
            }
        };
    }

    private String mPathName = null;
    private InputStream mIS = null;
    private FileDescriptor mFD = null;
    private byte[] mData = null;

    public void setupRegionDecoder(String pathName) {
        // A path equal to the current one is skipped. Otherwise the old decoder is freed, which
        // also clears pending items, before the new one opens. On IOException the decoder stays
        // null and mPathName stays unset.
        if (!quitFlag && pathName != null && (mPathName == null || !mPathName.equals(pathName))) {
            try {
                freeBitmapRegionDecoder();
                synchronized (LOCK) {
                    mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(pathName, false);
                    mPathName = pathName;
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "[HTCAlbum][TileDecoder][initRegionDecoder]can't get BitmapRegionDecoder");
            }
        }
    }

    public void setupRegionDecoder(InputStream is) {
        // InputStream does not override equals, so only the same object is skipped. The free
        // resets mPathName, so afterwards the handler accepts items with any path.
        if (!quitFlag && is != null && (mIS == null || !mIS.equals(is))) {
            try {
                freeBitmapRegionDecoder();
                synchronized (LOCK) {
                    mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(is, false);
                    mIS = is;
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "[HTCAlbum][TileDecoder][initRegionDecoder]can't get BitmapRegionDecoder");
            }
        }
    }

    public void setupRegionDecoder(FileDescriptor fd) {
        // Same rule as the stream overload, keyed on the descriptor object.
        if (!quitFlag && fd != null && (mFD == null || !mFD.equals(fd))) {
            try {
                freeBitmapRegionDecoder();
                synchronized (LOCK) {
                    mBitmapRegionDecoder = BitmapRegionDecoder.newInstance(fd, false);
                    mFD = fd;
                }
            } catch (IOException e) {
                Log.e(LOG_TAG, "[HTCAlbum][TileDecoder][initRegionDecoder]can't get BitmapRegionDecoder");
            }
        }
    }

    /**
     * Clears queued items and their messages first so none decode against the decoder being
     * recycled. Closes a stream source and resets all three source keys, so the next setup call
     * always opens a new decoder.
     */
    public void freeBitmapRegionDecoder() {
        clearQueue();
        synchronized (LOCK) {
            mPathName = null;
            if (mIS != null) {
                try {
                    mIS.close();
                } catch (IOException e) {
                    Log.w(LOG_TAG, "[HTCAlbum][TileDecoder][freeBitmapRegionDecoder]can't get BitmapRegionDecoder");
                }
            }
            mIS = null;
            mFD = null;
            mData = null;
            if (mBitmapRegionDecoder != null) {
                mBitmapRegionDecoder.recycle();
                mBitmapRegionDecoder = null;
            }
        }
    }

    /**
     * Order matters: pending work is cleared, the quit flag is raised and a wake-up bitmap is
     * pooled so a handler blocked on the pool can finish, and only then is RELEASE_DECODER queued
     * behind it.
     */
    public void release() {
        clearQueue();
        addQuitBitmap();
        mHandler.sendEmptyMessage(RELEASE_DECODER);
    }

    /**
     * Only stored and read here; decoding does not check it.
     */
    public void setValid(boolean isValid) {
        mValid = isValid;
    }

    public boolean isValid() {
        return mValid;
    }
}
