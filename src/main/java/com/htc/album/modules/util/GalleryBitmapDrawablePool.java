/*
 * Holds up to a fixed number of reusable bitmap drawables that all share one width, height and
 * color depth, handing them out oldest first. pushBitmap admits a drawable only when it matches
 * those dimensions, is not already held and room remains, while getBitmap polls the oldest one.
 * clearBitmaps releases and removes every held drawable but leaves the pool usable; release does
 * the same and then drops the queue, after which pushes return -1 and gets return null. A
 * read-write lock serialises these steps on top of the queue's own thread safety.
 */
package com.htc.album.modules.util;

import com.htc.album.AlbumUtility.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class GalleryBitmapDrawablePool {
    private int                                     mCapacity       = 0;
    private int                                     mWidth          = 0;
    private int                                     mHeight         = 0;
    private int                                     mColorDepth     = -1;
    /**
     * Bounded by mCapacity at construction; LinkedBlockingQueue throws IllegalArgumentException
     * for a capacity of zero or less.
     */
    private LinkedBlockingQueue<GalleryBitmapDrawable> mBitmapPool = null;
    private final ReentrantReadWriteLock            readWriteLock   = new ReentrantReadWriteLock();
    private final Lock                              readLock        = readWriteLock.readLock();
    private final Lock                              writeLock       = readWriteLock.writeLock();

    public GalleryBitmapDrawablePool(int width, int height, int colorDepth, int capacity) {
        mWidth = width;
        mHeight = height;
        mColorDepth = colorDepth;
        mCapacity = capacity;
        mBitmapPool = new LinkedBlockingQueue<GalleryBitmapDrawable>(mCapacity);
    }

    public void clearBitmaps() {
	Log.d("GalleryBitmapDrawablePool","clearBitmaps");
        writeLock.lock();
        try {
            if (mBitmapPool == null) {
                return;
            }

            // The size is taken once to bound the loop, and a null poll ends it early if the queue
            // is already empty.
            final int itemCount = mBitmapPool.size();
            for (int counter = 0; counter < itemCount; counter++) {
                final GalleryBitmapDrawable bitmapDrawable = mBitmapPool.poll();
                if (bitmapDrawable == null) {
                    break;
                }
                bitmapDrawable.release();
            }
        } catch (Exception e) {            
        	Log.w("GalleryBitmapDrawablePool","[clearBitmaps] error:"+e.getMessage());
        } finally {
            // Clearing in finally empties the queue even after an exception, though drawables not
            // yet reached are dropped without being released.
            if (mBitmapPool != null) {
                mBitmapPool.clear();
            }
            writeLock.unlock();
        }
    }

    public void release() {
	Log.d("GalleryBitmapDrawablePool","release");
        writeLock.lock();
        try {
            if (mBitmapPool == null) {
                return;
            }

            final int itemCount = mBitmapPool.size();
            for (int counter = 0; counter < itemCount; counter++) {
                final GalleryBitmapDrawable bitmapDrawable = mBitmapPool.poll();
                if (bitmapDrawable == null) {
                    break;
                }
                bitmapDrawable.release();
            }
        } catch (Exception e) {
            Log.w("GalleryBitmapDrawablePool", "[release] error:" + e.getMessage());
        } finally {
            if (mBitmapPool != null) {
                mBitmapPool.clear();
                mBitmapPool = null;
            }
            writeLock.unlock();
        }
    }

    /**
     * The size is first checked under the read lock so an empty pool returns null without taking
     * the write lock.
     */
    public GalleryBitmapDrawable getBitmap() {
        readLock.lock();
        final int size;
        try {
            if (mBitmapPool == null) {
                return null;
            }
            size = mBitmapPool.size();
        } finally {
            readLock.unlock();
        }

        if (0 >= size) {
            return null;
        }

        writeLock.lock();
	GalleryBitmapDrawable bd=null;
        try {
            // The queue is checked again because release may have run between the two locks; poll
            // still returns null if another caller drained it.
            if (mBitmapPool == null) {
                return null;
            }
            bd = mBitmapPool.poll();
        } catch (Exception e) {
            Log.w("GalleryBitmapDrawablePool", "[getBitmap] error:" + e.getMessage());
        } finally {
            writeLock.unlock();
        }

        return bd;
    }

    /**
     * Returns 0 when queued, -2 when this drawable is already held (contains uses equals), and -1
     * for null, a size or depth mismatch, a released pool, a full pool or an exception. For
     * example, a pool of capacity 3 already holding 3 skips the offer and returns -1.
     */
    public int pushBitmap(GalleryBitmapDrawable bitmapDrawable) {
        int iRet = -1;
        if(bitmapDrawable == null) {
            return iRet;
        }

        if (bitmapDrawable.getBitmapWidth() != mWidth || bitmapDrawable.getBitmapHeight() != mHeight) {
            Log.w("GalleryBitmapDrawablePool","pushBitmap: push fail, size not match");
            return iRet;
        }

        if (bitmapDrawable.getBitmapColorDepth() != mColorDepth) {
            Log.w("GalleryBitmapDrawablePool","pushBitmap: push fail, color depth not match");
            return iRet;
        }
        boolean result = false;
        writeLock.lock();
        try {
            if (mBitmapPool == null) {
                return iRet;
            }
            if (mBitmapPool.contains(bitmapDrawable)) {
                Log.w("GalleryBitmapDrawablePool","pushBitmap: push fail, have same bitmap");
                return -2;
            }
            // Under the write lock the size check and offer cannot interleave with another push,
            // so the capacity is never exceeded.
            if (mBitmapPool.size() < mCapacity) {
                result = mBitmapPool.offer(bitmapDrawable);
            }
        } catch (Exception e) {
            Log.w("GalleryBitmapDrawablePool", "[pushBitmap] error:" + e.getMessage());
        } finally {
            writeLock.unlock();
        }
        
        if (true == result) {
            iRet = 0;
        }
        return iRet;
    }
}
